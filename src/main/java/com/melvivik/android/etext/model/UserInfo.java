/*
 * A user id, a local user id and a login read from optional attributes of the userinfo element; a
 * missing id stays 0.
 */
package com.melvivik.android.etext.model;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/** A user's identity on a book server or through single sign-on. */
@Root(name = "userinfo")
public class UserInfo extends XmlDerivedObject {
	@Attribute(name = "userid", required = false)
	private int userId;

	@Attribute(name = "localuserid", required = false)
	private int localUserId;

	@Attribute(name = "userlogin", required = false)
	private String userLogin;

	public int getUserId() {
		return userId;
	}

	public int getLocalUserId() {
		return localUserId;
	}

	public String getUserLogin() {
		return userLogin;
	}

	@Override
	public String toString() {
		// For example, ids 7 and 3 with login abc give userinfo userid=7 localuserid=3
		// userlogin=abc; a missing login prints null.
		return "userinfo userid=" + userId + " localuserid=" + localUserId + " userlogin=" + userLogin;
	}
}
