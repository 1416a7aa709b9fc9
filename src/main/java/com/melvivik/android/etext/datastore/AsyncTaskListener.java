package com.melvivik.android.etext.datastore;

/**
 * A callback-adapter object for classes interested in an AsyncTask's status.
 */
public class AsyncTaskListener {

	/**
	 * Called when the task begins.
	 */
	public void taskStarted() { }

	/**
	 * Called when the task ends.
	 */
	public void taskCompleted() { }

}
