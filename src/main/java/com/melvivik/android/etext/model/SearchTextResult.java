package com.melvivik.android.etext.model;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

/**
 * Maps one <searchtextresult> element. Simple XML treats attributes and elements as required by
 * default, so a missing one fails the whole parse rather than leaving a field unset.
 */
@Root(name = "searchtextresult")
public class SearchTextResult extends XmlDerivedObject {

	@Element(name = "besttextsnippet")
	private BestTextSnippet bestTextSnippet;

	@Element(name = "textsnippet")
	private TextSnippet textSnippet;

	@Attribute(name = "pageid")
	private long pageid;

	@Attribute(name = "bookid")
	private long bookId;

	@Attribute(name = "bookeditionid")
	private long bookEditionId;

	@Attribute(name = "pdfpagenumber")
	private long pdfPageNumber;

	@Attribute(name = "bookpagenumber")
	private String bookPageNumber;

	@Attribute(name = "pageorder")
	private int pageOrder;

	@Attribute(name = "thumbnailfilepath")
	private String thumbnailFilepath;

	@Attribute(name = "swffilepath")
	private String swfFilepath;

	@Attribute(name = "pdffilepath")
	private String pdfFilepath;

	@Attribute(name = "searchtext")
	private String searchText;

	@Attribute(name = "chaptername")
	private String chapterName;

	@Attribute(name = "luceneorder")
	private String luceneOrder;

	public long getPageid() {
		return pageid;
	}

	public void setPageid(long pageid) {
		this.pageid = pageid;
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
	 * @return the bookEditionId
	 */
	public long getBookEditionId() {
		return bookEditionId;
	}

	/**
	 * @param bookEditionId
	 *            the bookEditionId to set
	 */
	public void setBookEditionId(long bookEditionId) {
		this.bookEditionId = bookEditionId;
	}

	/**
	 * @return the pdfPageNumber
	 */
	public long getPdfPageNumber() {
		return pdfPageNumber;
	}

	/**
	 * @param pdfPageNumber
	 *            the pdfPageNumber to set
	 */
	public void setPdfPageNumber(long pdfPageNumber) {
		this.pdfPageNumber = pdfPageNumber;
	}

	/**
	 * @return the bookPageNumber
	 */
	public String getBookPageNumber() {
		return bookPageNumber;
	}

	/**
	 * @param bookPageNumber
	 *            the bookPageNumber to set
	 */
	public void setBookPageNumber(String bookPageNumber) {
		this.bookPageNumber = bookPageNumber;
	}

	/**
	 * @return the pageOrder
	 */
	public int getPageOrder() {
		return pageOrder;
	}

	/**
	 * @param pageOrder
	 *            the pageOrder to set
	 */
	public void setPageOrder(int pageOrder) {
		this.pageOrder = pageOrder;
	}

	/**
	 * @return the thumbnailFilepath
	 */
	public String getThumbnailFilepath() {
		return thumbnailFilepath;
	}

	/**
	 * @param thumbnailFilepath
	 *            the thumbnailFilepath to set
	 */
	public void setThumbnailFilepath(String thumbnailFilepath) {
		this.thumbnailFilepath = thumbnailFilepath;
	}

	/**
	 * @return the swfFilepath
	 */
	public String getSwfFilepath() {
		return swfFilepath;
	}

	/**
	 * @param swfFilepath
	 *            the swfFilepath to set
	 */
	public void setSwfFilepath(String swfFilepath) {
		this.swfFilepath = swfFilepath;
	}

	/**
	 * @return the pdfFilepath
	 */
	public String getPdfFilepath() {
		return pdfFilepath;
	}

	/**
	 * @param pdfFilepath
	 *            the pdfFilepath to set
	 */
	public void setPdfFilepath(String pdfFilepath) {
		this.pdfFilepath = pdfFilepath;
	}

	/**
	 * @return the searchText with all whitespace removed
	 */
	public String getSearchText() {
		// Strips every whitespace character, not just the ends, so "heat  transfer" comes back as
		// "hettransfer"-style joined text ("heattransfer"). A null searchText throws
		// NullPointerException here.
		return searchText.replaceAll("\\s", "");
	}

	/**
	 * @param searchText
	 *            the searchText to set
	 */
	public void setSearchText(String searchText) {
		this.searchText = searchText;
	}

	/**
	 * @return the chapterName
	 */
	public String getChapterName() {
		return chapterName;
	}

	/**
	 * @param chapterName
	 *            the chapterName to set
	 */
	public void setChapterName(String chapterName) {
		this.chapterName = chapterName;
	}

	/**
	 * 
	 * @return LuceneOrder field
	 */
	public String getLuceneOrder() {
		return luceneOrder;
	}

	/**
	 * 
	 * @param luceneOrder
	 *            the luceneOrder to set
	 */
	public void setLuceneOrder(String luceneOrder) {
		this.luceneOrder = luceneOrder;
	}

	/**
	 * Returns the best text snippet
	 * 
	 * @return String containing the snippet text
	 */
	public String getBestTextSnippet() {
		// Reads through the parsed holder object, so this throws NullPointerException if no
		// besttextsnippet element was ever bound.
		return bestTextSnippet.snippet;
	}

	/**
	 * 
	 * @param snippet
	 *            Text to set for the snippet text
	 */
	public void setBestTextSnippet(String snippet) {
		// Writes into the existing holder and never creates one, so it needs a parsed
		// besttextsnippet element first.
		bestTextSnippet.snippet = snippet;
	}

	/**
	 * 
	 * @return Text snippet string
	 */
	public String getTextSnippet() {
		return textSnippet.snippet;
	}

	/**
	 * 
	 * @param snippet
	 *            String to set for the text snippet
	 */
	public void setTextSnippet(String snippet) {
		// Like setBestTextSnippet, this writes into the existing holder only.
		textSnippet.snippet = snippet;
	}

	@Root
	public static class SearchTextResultList extends XmlDerivedObject {

		/**
		 * Inline means each searchtextresult sits directly under the root, with no wrapping list
		 * element.
		 */
		@ElementList(inline = true)
		public List<SearchTextResult> searchResults;

		/**
		 * Uses the first result's whitespace-stripped search text as the term for the whole list.
		 * An empty list gives "" rather than failing.
		 */
		public String getSearchTerm() {
			if (searchResults.size() != 0)
				return searchResults.get(0).getSearchText();
			else
				return "";
		}
	}

	@Root(name = "textsnippet")
	public static class TextSnippet extends XmlDerivedObject {
		/**
		 * The element's text content becomes the snippet string.
		 */
		@Text
		public String snippet;
	}

	@Root(name = "besttextsnippet")
	public static class BestTextSnippet extends XmlDerivedObject {
		@Text
		public String snippet;
	}
}
