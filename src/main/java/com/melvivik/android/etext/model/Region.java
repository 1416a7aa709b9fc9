/*
 * Maps a region XML element onto a page region with its position and size, icon, link, media,
 * glossary and download data. Every attribute is declared required, so Simple XML fails to read a
 * region element missing any one of them. getLinkUrl builds a link from linkUrl, adding
 * linkTypeLocation in front of relative values. getFullyQualifiedLinkUrl takes that result and,
 * when it is still relative, adds a book path chosen by linkTypeId before escaping spaces.
 * RegionList wraps the inline list of regions.
 */
package com.melvivik.android.etext.model;

import android.text.TextUtils;

import com.melvivik.android.etext.datastore.DataStoreBook;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "region")
public class Region extends XmlDerivedObject {
	/**
	 * Tested with startsWith, so "https" values and any value starting with these four letters
	 * also count as absolute.
	 */
	private static final String HTTP_SCHEME = "http";

	@Attribute(name = "regionid")
	private String regionId;

	@Attribute(name = "globalbookid")
	private String globalBookId;

	@Attribute(name = "regiontypeid")
	private int regionTypeId;

	@Attribute(name = "guid")
	private String guid;

	@Attribute(name = "roletypeid")
	private int roleTypeId;

	/**
	 * isIcon and setIcon convert this string to and from a boolean through the inherited yes/no
	 * helpers.
	 */
	@Attribute(name = "isicon")
	private String isIcon;// xml value is yes or no

	@Attribute(name = "icontypeid")
	private int iconTypeId;

	@Attribute(name = "pagenumber")
	private String pageNumber;

	@Attribute(name = "x")
	private float regionX;

	@Attribute(name = "y")
	private float regionY;

	@Attribute(name = "width")
	private float regionWidth;

	@Attribute(name = "height")
	private float regionHeight;

	@Attribute(name = "name")
	private String name;

	@Attribute(name = "linktypeid")
	private int linkTypeId;

	@Attribute(name = "linktypelocation")
	private String linkTypeLocation;

	@Attribute(name = "linkvalue")
	private String linkUrl;

	@Attribute(name = "linkx")
	private float linkX;

	@Attribute(name = "linky")
	private float linkY;

	@Attribute(name = "linkwidth")
	private float linkWidth;

	@Attribute(name = "linkheight")
	private float linkHeight;

	@Attribute(name = "mediawidth")
	private float mediaWidth;

	@Attribute(name = "mediaheight")
	private float mediaHeight;

	@Attribute(name = "glossaryentryid")
	private String glossaryEntryId;

	@Attribute(name = "platformid")
	private int platformId;

	/**
	 * The initializer only applies to regions built in code; when reading XML the attribute is
	 * still required.
	 */
	@Attribute(name = "transparent")
	private boolean transparent = false;

	@Attribute(name = "isbrowserview")
	private String isBrowserView;

	@Attribute(name = "downloadurl")
	private String downloadUrl;

	@Attribute(name = "downloadable")
	private String downloadable;

	/**
	 * Root element whose region children sit directly under it. regions stays null until set or
	 * read from XML.
	 */
	@Root
	public static class RegionList extends XmlDerivedObject {

		@ElementList(inline = true)
		public List<Region> regions;
	}

	public String getRegionId() {
		return regionId;
	}

	public void setRegionId(String regionId) {
		this.regionId = regionId;
	}

	public String getGlobalBookId() {
		return globalBookId;
	}

	public void setGlobalBookId(String globalBookId) {
		this.globalBookId = globalBookId;
	}

	public int getRegionTypeId() {
		return regionTypeId;
	}

	public void setRegionTypeId(int regionTypeId) {
		this.regionTypeId = regionTypeId;
	}

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public int getRoleTypeId() {
		return roleTypeId;
	}

	public void setRoleTypeId(int roleTypeId) {
		this.roleTypeId = roleTypeId;
	}

	public boolean isIcon() {
		return yesNoBooleanStringToBoolean(isIcon);
	}

	public void setIcon(boolean isIcon) {
		this.isIcon = booleanToYesNoBooleanString(isIcon);
	}

	public int getIconTypeId() {
		return iconTypeId;
	}

	public void setIconTypeId(int iconTypeId) {
		this.iconTypeId = iconTypeId;
	}

	public String getPageNumber() {
		return pageNumber;
	}

	public void setPageNumber(String pageNumber) {
		this.pageNumber = pageNumber;
	}

	public float getRegionX() {
		return regionX;
	}

	public void setRegionX(float regionX) {
		this.regionX = regionX;
	}

	public float getRegionY() {
		return regionY;
	}

	public void setRegionY(float regionY) {
		this.regionY = regionY;
	}

	public float getRegionWidth() {
		return regionWidth;
	}

	public void setRegionWidth(float regionWidth) {
		this.regionWidth = regionWidth;
	}

	public float getRegionHeight() {
		return regionHeight;
	}

	public void setRegionHeight(float regionHeight) {
		this.regionHeight = regionHeight;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getLinkTypeId() {
		return linkTypeId;
	}

	public void setLinkTypeId(int linkTypeId) {
		this.linkTypeId = linkTypeId;
	}

	public String getLinkTypeLocation() {
		return linkTypeLocation;
	}

	public void setLinkTypeLocation(String linkTypeLocation) {
		this.linkTypeLocation = linkTypeLocation;
	}

	public String getLinkUrl() {
		// linkUrl must be non-null, since startsWith is called on it directly.
		String url = linkUrl;
		String linkLocation = getLinkTypeLocation();

		/*
		 * Relative link values are prefixed with the link type location,
		 * except for link type 11.
		 */
		if (!linkUrl.startsWith(HTTP_SCHEME)) {
			// With an empty or null location, or link type 11, the relative value is returned
			// unchanged. Example: location "media" and linkUrl "a.mp3" give "media/a.mp3".
			if (!TextUtils.isEmpty(linkLocation) && linkTypeId != 11) {
				// A slash is added only when neither side already supplies one at the join.
				if (!linkLocation.endsWith("/") && !linkUrl.startsWith("/")) {
					linkLocation += "/";
				}
				url = linkLocation + linkUrl;
			}
		}

		return url;
	}

	public void setLinkUrl(String linkUrl) {
		this.linkUrl = linkUrl;
	}

	/**
	 * Starts from getLinkUrl, so any linkTypeLocation prefix is applied before the book path. book
	 * is only dereferenced when the link is still relative and linkTypeId hits a switch case.
	 */
	public String getFullyQualifiedLinkUrl(DataStoreBook book) {
		String url = getLinkUrl();

		if (!url.startsWith(HTTP_SCHEME)) {
			String baseUrl = null;
			// Picks the book base path by link type, with types 4 and 12 sharing the mp3 path. Any
			// other type, including 11, leaves baseUrl null and the URL relative.
			switch (linkTypeId) {
			case 1:
				baseUrl = book.getImagePath();
				break;
			case 2:
				baseUrl = book.getFlvPath();
				break;
			case 4:
			case 12:
				baseUrl = book.getMp3Path();
				break;
			case 6:
				baseUrl = book.getSwfAssetPath();
				break;
			case 7:
				baseUrl = book.getUrlPath();
				break;
			case 9:
				baseUrl = book.getVirtualLearningAssetPath();
				break;
			case 13:
				baseUrl = book.getH264Path();
				break;
			case 15:
				baseUrl = book.getChromelessUrlPath();
				break;
			default:
				// Just use linkTypeLocation
				break;
			}

			// A null book path also leaves the URL as built so far.
			if (baseUrl != null) {
				if (baseUrl.endsWith("/")) {
					baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
				}
				if (url.startsWith("/")) {
					url = url.substring(1);
				}

				url = TextUtils.join("/", new String[] { baseUrl, url });
			}
		}

		// Replace spaces with %20
		return url.replace(" ", "%20");
	}

	public float getLinkX() {
		return linkX;
	}

	public void setLinkX(float linkX) {
		this.linkX = linkX;
	}

	public float getLinkY() {
		return linkY;
	}

	public void setLinkY(float linkY) {
		this.linkY = linkY;
	}

	public float getLinkWidth() {
		return linkWidth;
	}

	public void setLinkWidth(float linkWidth) {
		this.linkWidth = linkWidth;
	}

	public float getLinkHeight() {
		return linkHeight;
	}

	public void setLinkHeight(float linkHeight) {
		this.linkHeight = linkHeight;
	}

	public float getMediaWidth() {
		return mediaWidth;
	}

	public void setMediaWidth(float mediaWidth) {
		this.mediaWidth = mediaWidth;
	}

	public float getMediaHeight() {
		return mediaHeight;
	}

	public void setMediaHeight(float mediaHeight) {
		this.mediaHeight = mediaHeight;
	}

	public String getGlossaryEntryId() {
		return glossaryEntryId;
	}

	public void setGlossaryEntryId(String glossaryEntryId) {
		this.glossaryEntryId = glossaryEntryId;
	}

	public int getPlatformId() {
		return platformId;
	}

	public void setPlatformId(int platformId) {
		this.platformId = platformId;
	}

	public boolean isTransparent() {
		return transparent;
	}

	public void setTransparent(boolean transparent) {
		this.transparent = transparent;
	}

	public String getIsBrowserView() {
		return isBrowserView;
	}

	public void setIsBrowserView(String isBrowserView) {
		this.isBrowserView = isBrowserView;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public String getDownloadable() {
		return downloadable;
	}

	public void setDownloadable(String downloadable) {
		this.downloadable = downloadable;
	}

}
