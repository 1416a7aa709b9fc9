/*
 * Logs the user out on a background thread and reports a LogoutResult to the callback: the server
 * result when it reports success, otherwise a result built locally and marked successful.
 */
package com.melvivik.android.etext.database.asynctasks;

import com.melvivik.android.etext.util.Log;
import com.melvivik.android.etext.webservice.PearsonWebService;
import com.melvivik.android.etext.webservice.callbacks.LogoutUserCallback;

import roboguice.util.RoboAsyncTask;

public class LogoutUser extends RoboAsyncTask<PearsonWebService.LogoutResult> {
	private static final String TAG = "Datastore: Logout User";
	private PearsonWebService webService;
	private LogoutUserCallback callback;
	private boolean offline;
	
	public LogoutUser(PearsonWebService ws, LogoutUserCallback clc, boolean offline) {
		webService = ws;
		callback = clc;
		this.offline = offline;
	}

	public PearsonWebService.LogoutResult call() throws Exception {
		Log.d(TAG, "Started logout process");
		PearsonWebService.LogoutResult data = null;
		
		// Skips the server call when offline or when no web service was given, which leaves data
		// null.
		if (webService != null && !offline) {
			data = webService.logout();
		} 
		
		if (data != null) {
			// A successful server result is returned as is; an unsuccessful one has its error
			// logged and is replaced below.
			if (data.success) {
				return data;
			}
			Log.d(TAG, "Logout Error: " + data.error);
		}
		// Offline or failed server logout still counts as a completed local logout
		webService = null;
		data = new PearsonWebService.LogoutResult();
		data.success = true;
		return data;
	}

	@Override
	protected void onSuccess(PearsonWebService.LogoutResult result) {
		if (result.success) {			
			webService = null;
		}
		callback.logoutCompleted(result);
	}

}
