/*
 * Maps a chapter element's id, name, start and end page ids, start and end page orders, and two
 * size attributes. ChapterList groups chapters under a chapters root. Each attribute is required
 * by Simple XML's default, so a chapter element missing any of them fails to parse.
 */
package com.melvivik.android.etext.model;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class Chapter extends XmlDerivedObject {

	@Attribute(name = "chapterid")
	private int chapterId;
	@Attribute(name = "name")
	private String name;
	/**
	 * Start and end are given both as page ids and as page orders; the class stores the two pairs
	 * independently without relating them.
	 */
	@Attribute(name = "startpageid")
	private int startPageId;
	@Attribute(name = "endpageid")
	private int endPageId;
	@Attribute(name = "startpageorder")
	private int startPageOrder;
	@Attribute(name = "endpageorder")
	private int endPageOrder;
	@Attribute(name = "mediasize")
	private int mediaSize;
	@Attribute(name = "pagepdfsize")
	private int pagePdfSize;
	
	@Root(name = "chapters")
	public static class ChapterList extends XmlDerivedObject {
		
		/**
		 * Starts empty so addChapter works on a fresh list; after setChapters(null), addChapter
		 * would throw, while hasChapters returns false for both a null and an empty list.
		 */
		@ElementList(inline = true)
		private List<Chapter> chapters = new ArrayList<Chapter>();

		public List<Chapter> getChapters() {
			return chapters;
		}

		public void setChapters(List<Chapter> chapters) {
			this.chapters = chapters;
		}
		
		public void addChapter(Chapter chapter) {
			this.chapters.add(chapter);
		}
		
		public boolean hasChapters() {
			return chapters != null && !chapters.isEmpty();
		}
	}
	
	public int getChapterId() {
		return chapterId;
	}

	public void setChapterId(int chapterId) {
		this.chapterId = chapterId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getStartPageId() {
		return startPageId;
	}

	public void setStartPageId(int startPageId) {
		this.startPageId = startPageId;
	}

	public int getEndPageId() {
		return endPageId;
	}

	public void setEndPageId(int endPageId) {
		this.endPageId = endPageId;
	}

	public int getStartPageOrder() {
		return startPageOrder;
	}

	public void setStartPageOrder(int startPageOrder) {
		this.startPageOrder = startPageOrder;
	}

	public int getEndPageOrder() {
		return endPageOrder;
	}

	public void setEndPageOrder(int endPageOrder) {
		this.endPageOrder = endPageOrder;
	}

	public int getMediaSize() {
		return mediaSize;
	}

	public void setMediaSize(int mediaSize) {
		this.mediaSize = mediaSize;
	}

	public int getPagePdfSize() {
		return pagePdfSize;
	}

	public void setPagePdfSize(int pagePdfSize) {
		this.pagePdfSize = pagePdfSize;
	}
}
