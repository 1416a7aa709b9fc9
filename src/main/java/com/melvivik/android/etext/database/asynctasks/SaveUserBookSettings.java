/*
 * Sends the default color setting for the active book's user book to the web service on a
 * background thread; the result is only logged, as no callback or onSuccess is defined.
 */
package com.melvivik.android.etext.database.asynctasks;

import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.util.Log;
import com.melvivik.android.etext.webservice.PearsonWebService;

import roboguice.util.RoboAsyncTask;

public class SaveUserBookSettings extends RoboAsyncTask<Boolean> {
	private static final String TAG = "Datastore: Save User Book Settings";
	private PearsonWebService webService;
	private ActiveBook activeBook;
	private String defaultColor;
	
	public SaveUserBookSettings(PearsonWebService ws, ActiveBook ab, String defaultColor) {
		webService = ws;
		activeBook = ab;
		this.defaultColor = defaultColor;
	}

	public Boolean call() throws Exception {
		Boolean success = webService.saveBookSettings(activeBook.getUserBook(), defaultColor);
		// A false result is logged as an error and still returned.
		if (!success) Log.e(TAG, "Saving book settings failed");
		return success;
	}
}
