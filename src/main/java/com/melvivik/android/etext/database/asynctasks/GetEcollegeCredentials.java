/*
 * Requests credentials for a single sign-on key and site id with a new web client and parses the
 * XML reply into UserDetails. The login callback gets the parsed details, or null when there is no
 * result or call throws.
 */
package com.melvivik.android.etext.database.asynctasks;

import com.melvivik.android.etext.controller.LoginActivity;
import com.melvivik.android.etext.model.UserDetails;
import com.melvivik.android.etext.webservice.PearsonWebClient;

import roboguice.util.RoboAsyncTask;

public class GetEcollegeCredentials extends RoboAsyncTask<UserDetails> {

	private String ssokey;
	private String siteid;
	private LoginActivity.LoginEcollegeCredentialsCallback callback;
	
	public GetEcollegeCredentials(String ssokey, String siteid, LoginActivity.LoginEcollegeCredentialsCallback callback) {
		this.ssokey = ssokey;
		this.siteid = siteid;
		this.callback = callback;
	}

	@Override
	public UserDetails call() throws Exception {
		UserDetails userDetails = null;
		PearsonWebClient pwc = new PearsonWebClient();
		PearsonWebClient.RequestResult r = pwc.getEcollegeCredentials(ssokey, siteid);
		// With no request result, userDetails stays null and onSuccess reports null.
		if (r != null) {
			userDetails = UserDetails.readFromXml(UserDetails.class, r.contents);
		}	
		return userDetails;
	}

	@Override
	protected void onSuccess(UserDetails userDetails) throws Exception {
		super.onSuccess(userDetails);
		callback.credentialsFetched(userDetails);
	}

	@Override
	protected void onException(Exception e) throws RuntimeException {
		super.onException(e);
		// Reports null when call throws, so the callback hears back on both paths.
		callback.credentialsFetched(null);
	}

}
