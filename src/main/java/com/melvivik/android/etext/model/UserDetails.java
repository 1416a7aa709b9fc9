/*
 * A login and password taken from the optional userlogin and password attributes of the
 * userdetails element; either stays null when its attribute is missing.
 */
package com.melvivik.android.etext.model;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/** eCollege single sign-on credentials. */
@Root(name = "userdetails")
public class UserDetails extends XmlDerivedObject {
	@Attribute(name = "userlogin", required = false)
	private String userLogin;

	@Attribute(name = "password", required = false)
	private String password;

	public String getUserLogin() {
		return userLogin;
	}

	public String getPassword() {
		return password;
	}
}
