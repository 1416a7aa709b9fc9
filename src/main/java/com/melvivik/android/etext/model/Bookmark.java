/*
 * Maps a bookmarkreport element's page number, page order and last-modified attributes to one
 * bookmark; the page number is kept as text while the order is an int.
 */
package com.melvivik.android.etext.model;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "bookmarkreport")
public class Bookmark extends XmlDerivedObject {

	@Attribute(name = "pagenumber")
	private String pageNumber;
	@Attribute(name = "pageorder")
	private int pageOrder;
	@Attribute(name = "lastmodifieddate")
	private long lastModifiedDate;
	/**
	 * Not annotated, so parsing never sets it; it is 0 until setCourseUserId is called.
	 */
	private long courseUserId;
	
	/**
	 * Wrapper whose public list receives inline Bookmark children and stays null until parsing
	 * fills it; it has no accessors.
	 */
	@Root
	public static class BookmarkList extends XmlDerivedObject {
		@ElementList(inline = true)
		public List<Bookmark> bookmarks;
	}
	
	public String getPageNumber() {
		return pageNumber;
	}

	public void setPageNumber(String pageNumber) {
		this.pageNumber = pageNumber;
	}

	public int getPageOrder() {
		return pageOrder;
	}

	public void setPageOrder(int pageOrder) {
		this.pageOrder = pageOrder;
	}

	public long getLastModifiedDate() {
		return lastModifiedDate;
	}

	public void setLastModifiedDate(long lastModifiedDate) {
		this.lastModifiedDate = lastModifiedDate;
	}

	public long getCourseUserId() {
		return courseUserId;
	}

	public void setCourseUserId(long courseUserId) {
		this.courseUserId = courseUserId;
	}	
}
