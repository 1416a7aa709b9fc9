package com.melvivik.android.etext.model;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "page")
public class Page extends XmlDerivedObject {

	@Attribute(name = "pageid", required = false)
	private int pageId;

	@Attribute(name = "bookid", required = false)
	private long bookId;

	@Attribute(name = "pagenumber", required = false)
	private String printedPageNumber;

	@Attribute(name = "thumbnailpath", required = false)
	private String thumbnailPath;

	@Attribute(name = "pageorder", required = false)
	private int absolutePageNumber;

	@Attribute(name = "bookeditionid", required = false)
	private int bookEditionId;

	@Attribute(name = "chaptername", required = false)
	private String chapterName;

	@Attribute(name = "chapterid", required = false)
	private int chapterId;

	@Attribute(name = "isbookmark", required = false)
	private String bookmark;// xml value is yes or no

	@Attribute(name = "pdfpath", required = false)
	private String pdfPath;

	@Attribute(name = "hasaudio", required = false)
	private boolean hasAudio;

	@Attribute(name = "logicalpagenumber", required = false)
	private String logicalPageNumber;

	@ElementList(inline = true)
	private List<Flow> flows;

	public int getPageId() {
		return pageId;
	}

	public void setPageId(int pageId) {
		this.pageId = pageId;
	}

	/**
	 * @return the bookId
	 */
	public long getBookId() {
		return bookId;
	}

	/**
	 * @param bookId
	 *            the bookId to set
	 */
	public void setBookId(long bookId) {
		this.bookId = bookId;
	}

	/**
	 * @return the printed page number (i.e. 8, viii)
	 */
	public String getPrintedPageNumber() {
		return printedPageNumber;
	}

	/**
	 * @param printedPageNumber
	 *            the printed page number (i.e. 8, viii)
	 */
	public void setPrintedPageNumber(String printedPageNumber) {
		this.printedPageNumber = printedPageNumber;
	}

	/**
	 * @return the thumbnailPath
	 */
	public String getThumbnailPath() {
		return thumbnailPath;
	}

	/**
	 * @param thumbnailPath
	 *            the thumbnailPath to set
	 */
	public void setThumbnailPath(String thumbnailPath) {
		this.thumbnailPath = thumbnailPath;
	}

	/**
	 * @return the logical page order
	 */
	public int getAbsolutePageNumber() {
		return absolutePageNumber;
	}

	/**
	 * @param absolutePageNumber
	 *            the absolutePageNumber and page order (i.e. 9)
	 */
	public void setAbsolutePageNumber(int absolutePageNumber) {
		this.absolutePageNumber = absolutePageNumber;
	}

	/**
	 * @return the book edition id
	 */
	public int getBookEditionId() {
		return bookEditionId;
	}

	/**
	 * @param bookEditionId
	 *            the book edition id (i.e. 3)
	 */
	public void setBookEditionId(int bookEditionId) {
		this.bookEditionId = bookEditionId;
	}

	/**
	 * @return the chapter name
	 */
	public String getChapterName() {
		return chapterName;
	}

	/**
	 * @param chapterName
	 *            the chapter name (i.e. Chapter 9 Stress)
	 */
	public void setChapterName(String chapterName) {
		this.chapterName = chapterName;
	}

	/**
	 * @return the chapterId
	 */
	public int getChapterId() {
		return chapterId;
	}

	/**
	 * @param chapterId
	 *            the chapterId to set
	 */
	public void setChapterId(int chapterId) {
		this.chapterId = chapterId;
	}

	public boolean isBookmark() {
		return yesNoBooleanStringToBoolean(bookmark);
	}

	public void setBookmark(boolean bookmark) {
		this.bookmark = booleanToYesNoBooleanString(bookmark);
	}

	/**
	 * @return the path to the pdf page (i.e.
	 *         xml/9780133569667/25222/xml/product_data/9780133569667/pages/9)
	 */
	public String getPdfPath() {
		return pdfPath;
	}

	/**
	 * @param pdfPath
	 *            the path to the pdf page
	 */
	public void setPdfPath(String pdfPath) {
		this.pdfPath = pdfPath;
	}

	/**
	 * @return the hasAudio
	 */
	public boolean hasAudio() {
		return hasAudio;
	}

	/**
	 * @param hasAudio
	 *            the hasAudio to set
	 */
	public void setHasAudio(boolean hasAudio) {
		this.hasAudio = hasAudio;
	}

	public String getLogicalPageNumber() {
		return logicalPageNumber;
	}

	public void setLogicalPageNumber(String logicalPageNumber) {
		this.logicalPageNumber = logicalPageNumber;
	}

	public List<Flow> getFlows() {
		return flows;
	}

	public void setFlows(List<Flow> flows) {
		this.flows = flows;
	}

	@Root
	public static class PageList extends XmlDerivedObject {

		@ElementList(inline = true)
		private List<Page> pages;

		public List<Page> getPages() {
			return pages;
		}

		public void setPages(List<Page> pages) {
			this.pages = pages;
		}

	}
}
