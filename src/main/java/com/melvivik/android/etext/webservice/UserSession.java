package com.melvivik.android.etext.webservice;

import com.melvivik.android.etext.model.User;
import com.melvivik.android.etext.model.UserInfo;
import com.melvivik.android.etext.model.UserSessionInfo;

import java.util.HashMap;

/**
 * The signed-in session, built from the sign-in's usersession answer and its authkey.
 * It also keeps the local session id of each book and the local user id of each book server.
 */
public class UserSession extends Session {

	private String authKey;
	private UserSessionInfo sessionInfo;
	private User user;
	private HashMap<Long, String> localSessionIds = new HashMap<Long, String>();
	private HashMap<String, UserInfo> localUserIds = new HashMap<String, UserInfo>();

	public UserSession(String authKey, UserSessionInfo sessionInfo) {
		this.authKey = authKey;
		this.sessionInfo = sessionInfo;
		// The session answer has no e-mail address; the user login stands in for it.
		this.user = new User(sessionInfo.getUserId(), sessionInfo.getFirstName(), sessionInfo.getLastName(), sessionInfo.getUserLogin());
	}

	@Override
	public String getId() {
		return authKey;
	}

	@Override
	public int getLanguageId() {
		return sessionInfo.getLanguageId();
	}

	@Override
	public int getScenario() {
		return sessionInfo.getScenario();
	}

	@Override
	public User getUser() {
		return user;
	}

	@Override
	public int getPlatformId() {
		return sessionInfo.getPlatformId();
	}

	@Override
	public boolean securityViolationCheckInUse() {
		return sessionInfo.securityViolationCheckInUse();
	}

	@Override
	public void addLocalSessionId(long resourceId, String postResult) {
		localSessionIds.put(resourceId, postResult);
	}

	@Override
	public String getLocalSessionId(long resourceId) {
		return localSessionIds.get(resourceId);
	}

	@Override
	public UserInfo getLocalUserId(String resourceId) {
		return localUserIds.get(resourceId);
	}

	@Override
	public void addLocalUserId(String resourceId, UserInfo userInfo) {
		localUserIds.put(resourceId, userInfo);
	}

	@Override
	public UserSessionInfo getSessionInfo() {
		return sessionInfo;
	}
}
