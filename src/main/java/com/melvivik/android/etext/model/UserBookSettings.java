/*
 * Holds per-book reader settings that Simple XML maps from one element's attributes: relaunch
 * behaviour, registration URL, trial and expiry flags, and two highlight colors. Every attribute
 * is optional, so absent booleans read as false and absent strings as null.
 */
package com.melvivik.android.etext.model;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root
public class UserBookSettings extends XmlDerivedObject {

	/**
	 * This setting is stored as yes/no text and converted in launchesToLastPageVisited and its
	 * setter through the inherited helpers. What an absent value converts to depends on those
	 * helpers.
	 */
	@Attribute(name = "relaunchbooktolastpagevisited", required = false)
	private String launchesToLastPageVisited;

	@Attribute(name = "registrationurl", required = false)
	private String registrationUrl;
	
	@Attribute(name = "istrial", required = false)
	private boolean trial;

	@Attribute(name = "isexpiringwithinwarningperiod", required = false)
	private boolean expiringWithinWarningPeriod;

	@Attribute(name = "isexpired", required = false)
	private boolean expired;

	/**
	 * Colors are kept as unparsed strings and returned exactly as read.
	 */
	@Attribute(name = "defaulthighlightcolor", required = false)
	private String defaultHighlightColor;

	@Attribute(name = "highlightcolor1", required = false)
	private String highlightColor1;
	
	/**
	 * Boolean getters in this class use a get prefix rather than is.
	 */
	public boolean getTrial() {
		return trial;
	}

	public void setTrial(boolean trial) {
		this.trial = trial;
	}
	
	public boolean getExpiringWithinWarningPeriod() {
		return expiringWithinWarningPeriod;
	}

	public void setExpiringWithinWarningPeriod(boolean expiringWithinWarningPeriod) {
		this.expiringWithinWarningPeriod = expiringWithinWarningPeriod;
	}

	public boolean getExpired() {
		return expired;
	}
	
	public void setExpired(boolean value) {
		expired = value;
	}
	
	public String getRegistrationUrl() {
		return registrationUrl;
	}
	
	public void setRegistrationUrl(String registrationUrl) {
		this.registrationUrl = registrationUrl;
	}
	
	public boolean launchesToLastPageVisited() {
		return yesNoBooleanStringToBoolean(launchesToLastPageVisited);
	}

	public void setLaunchesToLastPageVisited(boolean value) {
		launchesToLastPageVisited = booleanToYesNoBooleanString(value);
	}
	
	public String getDefaultHighlightColor() {
		return defaultHighlightColor;
	}
	
	public void setDefaultHighlightColor(String value) {
		defaultHighlightColor = value;
	}
	
	public String getHighlightColor1() {
		return highlightColor1;
	}
	
	public void setHighlightColor1(String value) {
		highlightColor1 = value;
	}
}
