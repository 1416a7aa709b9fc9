/*
 * Abstract session state for the web-service client: PearsonUrl.addSessionArguments reads getId,
 * getLanguageId, getScenario and getUser to build the authkey, languageid, scenario and userid
 * arguments, and subclasses also keep local session ids and user info keyed by resource id.
 */
package com.melvivik.android.etext.webservice;

import com.melvivik.android.etext.model.User;
import com.melvivik.android.etext.model.UserInfo;
import com.melvivik.android.etext.model.UserSessionInfo;

public abstract class Session {
	
	public abstract String getId();

	public abstract int getLanguageId();

	public abstract int getScenario();

	public abstract User getUser();

	public abstract int getPlatformId();
	
	public abstract boolean securityViolationCheckInUse();

	public abstract void addLocalSessionId(long resourceId, String postResult);

	public abstract String getLocalSessionId(long resourceId);
	
	public abstract UserInfo getLocalUserId(String resourceId);
	
	public abstract void addLocalUserId(String resourceId, UserInfo userInfo);
	
	public abstract UserSessionInfo getSessionInfo();
}
