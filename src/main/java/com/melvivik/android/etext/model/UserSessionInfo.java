/*
 * Maps a usersession element whose usercontext child carries the user's login, id, names,
 * scenario, role and platform settings. The outer class only forwards: each accessor reads or
 * writes a field of the nested Info object. Context must therefore be set, either by XML reading
 * or by setupTestUserSessionInfo, before any accessor is used. setupTestUserSessionInfo fills a
 * fresh context with the given user's id and names plus fixed test values.
 */
package com.melvivik.android.etext.model;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "usersession")
public class UserSessionInfo extends XmlDerivedObject {

	/**
	 * This field is public and required. While it is null, every accessor below throws a
	 * NullPointerException.
	 */
	@Element(name = "usercontext")
	public Info context;
	
	public static class Info extends XmlDerivedObject {
		@Attribute(name = "userlogin")
		private String userLogin;
		
		@Attribute(name = "userid")
		private int userId;
		
		@Attribute(name = "firstname")
		private String firstName;
		
		@Attribute(name = "lastname")
		private String lastName;
		
		@Attribute(name = "userinfolastmodifieddate")
		private String userInfoLastModifiedDate; 
		
		@Attribute(name = "scenario")
		private int scenario;
		
		@Attribute(name = "userrole")
		private String role;
		
		/**
		 * This field is not mapped to XML, so it stays 0 after reading until setUserRoleId sets
		 * it. The role text attribute is stored separately and has no accessor.
		 */
		private int roleId;
		
		@Attribute(name = "usesecurityviolationcheck")
		private boolean useSecurityViolationCheck;
		
		@Attribute(name = "languageid")
		private int languageId;
		
		@Attribute(name = "platformid")
		private int platformId;
	}
	
	public void setupTestUserSessionInfo(User testUser) {
		// This line must come first because every setter below writes through context. Any earlier
		// context is discarded.
		context = new Info();
		setUserLogin("all_scenarios_edu");
		setUserId(testUser.getId());
		setFirstName(testUser.getFirstName());
		setLastName(testUser.getLastName());
		setScenario(14);
		setSecurityViolationCheckInUse(false);
		setLanguageId(1);
		setPlatformId(0);
	}
	
	public String getUserLogin() {
		return context.userLogin;	
	}
	
	public void setUserLogin(String userLogin) {
		context.userLogin = userLogin;
	}
	
	public int getUserId() {
		return context.userId;	
	}
	
	public void setUserId(int userId) {
		context.userId = userId;
	}
	
	public String getFirstName() {
		return context.firstName;
	}
	
	public void setFirstName(String firstName) {
		context.firstName = firstName;
	}
	
	public String getLastName() {
		return context.lastName;
	}
	
	public void setLastName(String lastName) {
		context.lastName = lastName;
	}
	
	public int getScenario() {
		return context.scenario;
	}
	
	public void setScenario(int scenario) {
		context.scenario = scenario;
	}
	
	public boolean securityViolationCheckInUse() {
		return context.useSecurityViolationCheck;
	}

	public void setSecurityViolationCheckInUse(boolean useSecurityViolationCheck) {
		context.useSecurityViolationCheck = useSecurityViolationCheck;
	}
	
	public int getLanguageId() {
		return context.languageId;
	}
	
	public void setLanguageId(int languageId) {
		context.languageId = languageId;
	}
	
	public int getPlatformId() {
		return context.platformId;
	}
	
	public void setPlatformId(int platformId) {
		context.platformId = platformId;
	}
	
	public int getUserRoleId() {
		return context.roleId;
	}
	
	public void setUserRoleId(int roleId) {
		context.roleId = roleId;
	}
	
	public String getUserInfoLastModifiedDate() {
		return context.userInfoLastModifiedDate;
	}
	
	public void setUserInfoLastModifiedDate(String value) {
		context.userInfoLastModifiedDate = value;
	}
}
