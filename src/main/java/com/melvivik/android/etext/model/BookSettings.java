/*
 * Maps the attributes of a settings element: trial and expiry flags, registration and subscription
 * links, the relaunch preference and highlight colors. toXmlString writes them back out as a
 * single booksettings tag. The relaunch preference is stored as text and converted to and from
 * boolean by helpers inherited from XmlDerivedObject.
 */
package com.melvivik.android.etext.model;

import java.lang.reflect.Field;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root
public class BookSettings extends XmlDerivedObject {

	@Attribute(name = "istrial")
	private boolean isTrial;
	@Attribute(name = "isexpiringwithinwarningperiod")
	private boolean expiringWithingWarningPeriod;
	@Attribute(name = "isexpired")
	private boolean expired;
	@Attribute(name = "registrationurl")
	private String registrationUrl;
	/**
	 * Held as the raw attribute string; the boolean view exists only through
	 * relaunchesBookToLastPageVisited and its setter, which convert with the inherited yes/no
	 * helpers.
	 */
	@Attribute(name = "relaunchbooktolastpagevisited")
	private String shouldRelaunchBookToLastPageVisited;
	@Attribute(name = "defaulthighlightcolor")
	private String defaultHighlightColor;
	@Attribute(name = "highlightcolor1")
	private String highlightColor1;
	@Attribute(name = "highlightcolor2")
	private String highlightColor2;
	@Attribute(name = "highlightcolor3")
	private String highlightColor3;
	/**
	 * The only optional attribute; when absent it stays null and toXmlString leaves it out.
	 */
	@Attribute(name = "subscriptionurl", required = false)
	private String subscriptionUrl;
	
	public boolean isTrial() {
		return isTrial;
	}

	public void setTrial(boolean isTrial) {
		this.isTrial = isTrial;
	}

	public boolean isExpiringWithingWarningPeriod() {
		return expiringWithingWarningPeriod;
	}

	public void setExpiringWithingWarningPeriod(boolean expiringWithingWarningPeriod) {
		this.expiringWithingWarningPeriod = expiringWithingWarningPeriod;
	}

	public boolean isExpired() {
		return expired;
	}

	public void setExpired(boolean expired) {
		this.expired = expired;
	}

	public String getRegistrationUrl() {
		return registrationUrl;
	}

	public void setRegistrationUrl(String registrationUrl) {
		this.registrationUrl = registrationUrl;
	}

	public boolean relaunchesBookToLastPageVisited() {
		return yesNoBooleanStringToBoolean(this.shouldRelaunchBookToLastPageVisited);
	}

	public void setRelaunchesBookToLastPageVisited(boolean shouldRelaunchesBookToLastPageVisited) {
		shouldRelaunchBookToLastPageVisited = booleanToYesNoBooleanString(shouldRelaunchesBookToLastPageVisited);
	}

	public String getDefaultHighlightColor() {
		// Lazy fallback: a read with no default but a first color copies highlightColor1 into the
		// field, so later reads and toXmlString see it too. For example, a null default with
		// color1 "#FFFF00" returns "#FFFF00" from then on.
		if (defaultHighlightColor == null && highlightColor1 != null) {
			defaultHighlightColor = highlightColor1;
		}
		
		return defaultHighlightColor;
	}

	public void setDefaultHighlightColor(String defaultHighlightColor) {
		this.defaultHighlightColor = defaultHighlightColor;
	}
	
	public String getHighlightColor1() {
		return highlightColor1;
	}
	
	public void setHighlightColor1(String highlightColor1) {
		this.highlightColor1 = highlightColor1;
	}
	
	public String getHighlightColor2() {
		return highlightColor2;
	}
	
	public void setHighlightColor2(String highlightColor2) {
		this.highlightColor2 = highlightColor2;
	}
	
	public String getHighlightColor3() {
		return highlightColor3;
	}
	
	public void setHighlightColor3(String highlightColor3) {
		this.highlightColor3 = highlightColor3;
	}

	public String getSubscriptionUrl() {
		return subscriptionUrl;
	}

	public void setSubscriptionUrl(String subscriptionUrl) {
		this.subscriptionUrl = subscriptionUrl;
	}
	
	@Override
	public String toXmlString() {
		StringBuilder copy = new StringBuilder(32);
		copy.append("<booksettings ");
		
		Attribute attr = null;
		Object value = null;
		// Writes one name="value" pair for each @Attribute field whose value is not null, in the
		// order getDeclaredFields returns, which Java does not guarantee.
		for (Field f : this.getClass().getDeclaredFields()) {
			
			attr = f.getAnnotation(Attribute.class);
			
			if (attr != null) {
				
				value = null;
				
				try {
					// Primitive booleans box to Boolean and are never null, so the three flags are
					// always written as true or false, while unset strings are skipped.
					value = f.get(this);
				} catch (IllegalArgumentException e1) {
					// On a reflection failure the trace is printed and value stays null, so only
					// that attribute is omitted.
					e1.printStackTrace();
				} catch (IllegalAccessException e1) {
					e1.printStackTrace();
				}
				
				if (value != null) {
					copy.append(attr.name());
					copy.append("=\"");
					// Escape the value so it stays a well-formed attribute
					copy.append(String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"));
					copy.append("\" ");
				}		
			}		
		}
		
		// Every pair ends with a space, so the tag closes as " />"; for example, registrationUrl
		// a&b is written as registrationurl="a&amp;b" followed by a space.
		copy.append("/>");
		
		return copy.toString();
	}
}
