/*
 * Holds the tablet reader's feature switches and hotspot styling, which Simple XML reads from one
 * element's attributes and exposes through plain getter and setter pairs. Every attribute uses
 * Simple XML's default required setting, so reading XML that lacks any of them fails instead of
 * falling back to a default. The field initializers therefore matter only for instances built in
 * code. In that case the two view flags start true, the colors start as hex strings and the
 * remaining booleans start false.
 */
package com.melvivik.android.etext.model;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * No name is given, so the element name comes from Simple XML's own default for this class.
 */
@Root
public class TabletFeatures extends XmlDerivedObject {

	@Attribute(name="hasnotesmanager")
	private boolean hasNotesManager;
	@Attribute(name="hasglossarybutton")
	private boolean hasGlossaryButton;
	
	@Attribute(name="hascoursemanagement")
	private boolean hasCourseManagement;
	
	@Attribute(name="hassearchbutton")
	private boolean hasSearchButton;
	
	@Attribute(name="hasshowlinksbutton")
	private boolean hasShowLinksButton;
	
	@Attribute(name="hasshowmyprofile")
	private boolean hasShowMyProfileButton;
	
	@Attribute(name="hasaudiosyncbutton")
	private boolean hasAudioSyncButton;
	
	/**
	 * This defaults to true, unlike the other feature flags, as does the portrait flag below. An
	 * instance created in code therefore allows both views until a setter turns them off.
	 */
	@Attribute(name="hastwopageview")
	private boolean hasTwoPageView = true;

	@Attribute(name="hasportraitview")
	private boolean hasPortraitView = true;
	
	@Attribute(name="underlinehotspot")
	private boolean underlineHotspot;
	
	/**
	 * Alpha and thickness are plain ints, and their setters accept any value without a range
	 * check.
	 */
	@Attribute(name="regionhotspotalpha")
	private int regionHotspotAlpha = 30;
	
	/**
	 * Colors are kept as hex strings of the form #RRGGBB. Nothing here parses or validates them,
	 * so the setters accept any text.
	 */
	@Attribute(name="underlinehotspotcolor")
	private String underlineHotspotColor = "#0000FF"; //blue

	@Attribute(name="underlinehotspotthickness")
	private int underlineHotspotThickness = 2;
	
	@Attribute(name="hotspotcolor")
	private String hotspotColor = "#FF9932"; // yellow/orange

	/**
	 * Each getter returns its stored field unchanged and each setter overwrites it. No pair
	 * validates or derives anything.
	 */
	public boolean hasNotesManager() {
		return hasNotesManager;
	}

	public void setHasNotesManager(boolean hasNotesManager) {
		this.hasNotesManager = hasNotesManager;
	}

	public boolean hasGlossaryButton() {
		return hasGlossaryButton;
	}

	public void setHasGlossaryButton(boolean hasGlossaryButton) {
		this.hasGlossaryButton = hasGlossaryButton;
	}

	public boolean hasCourseManagement() {
		return hasCourseManagement;
	}

	public void setHasCourseManagement(boolean hasCourseManagement) {
		this.hasCourseManagement = hasCourseManagement;
	}

	public boolean hasSearchButton() {
		return hasSearchButton;
	}

	public void setHasSearchButton(boolean hasSearchButton) {
		this.hasSearchButton = hasSearchButton;
	}

	public boolean hasShowLinksButton() {
		return hasShowLinksButton;
	}

	public void setHasShowLinksButton(boolean hasShowLinksButton) {
		this.hasShowLinksButton = hasShowLinksButton;
	}

	public boolean hasShowMyProfileButton() {
		return hasShowMyProfileButton;
	}

	public void setHasShowMyProfileButton(boolean hasShowMyProfileButton) {
		this.hasShowMyProfileButton = hasShowMyProfileButton;
	}

	public boolean hasAudioSyncButton() {
		return hasAudioSyncButton;
	}

	public void setHasAudioSyncButton(boolean hasAudioSyncButton) {
		this.hasAudioSyncButton = hasAudioSyncButton;
	}

	public boolean hasTwoPageView() {
		return hasTwoPageView;
	}

	public void setHasTwoPageView(boolean hasTwoPageView) {
		this.hasTwoPageView = hasTwoPageView;
	}

	public boolean hasPortraitView() {
		return hasPortraitView;
	}

	public void setHasPortraitView(boolean hasPortraitView) {
		this.hasPortraitView = hasPortraitView;
	}

	public boolean isUnderlineHotspot() {
		return underlineHotspot;
	}

	public void setUnderlineHotspot(boolean underlineHotspot) {
		this.underlineHotspot = underlineHotspot;
	}

	public int getRegionHotspotAlpha() {
		return regionHotspotAlpha;
	}

	public void setRegionHotspotAlpha(int regionHotspotAlpha) {
		this.regionHotspotAlpha = regionHotspotAlpha;
	}

	public String getUnderlineHotspotColor() {
		return underlineHotspotColor;
	}

	public void setUnderlineHotspotColor(String underlineHotspotColor) {
		this.underlineHotspotColor = underlineHotspotColor;
	}

	public int getUnderlineHotspotThickness() {
		return underlineHotspotThickness;
	}

	public void setUnderlineHotspotThickness(int underlineHotspotThickness) {
		this.underlineHotspotThickness = underlineHotspotThickness;
	}

	public String getHotspotColor() {
		return hotspotColor;
	}

	public void setHotspotColor(String hotspotColor) {
		this.hotspotColor = hotspotColor;
	}
}
