/*
 * Lets DSCursorWrapper notify a listener when requery starts, passing itself.
 */
package com.melvivik.android.etext.datastore;

public interface DSCursorCallback {

	public void onRequery(DSCursorWrapper cursor);
	
}
