/*
 * Plain data holder for one book's catalogue record: identifiers, art and media paths, feature
 * switches, status, locale, dates, ISBNs and authors. Each value sits in a private field behind a
 * getter and setter that store and return it unchanged. Nothing here validates or converts input,
 * so primitives start at 0 or false and references at null until a caller sets them. Unlike the
 * other model classes it extends nothing and carries no XML annotations. Only its nested BookList
 * is mapped by Simple XML, and that list holds DataStoreBook entries rather than Book.
 */
package com.melvivik.android.etext.model;

import com.melvivik.android.etext.datastore.DataStoreBook;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

public class Book {
	/**
	 * Status value that this class labels as locked; getStatusId returns whatever was last set,
	 * which is 0 for a fresh object, so a Book only matches this constant after setStatusId(6).
	 */
	public static final int STATUS_ID_LOCKED = 6;
	/**
	 * String key named after the statusId property; nothing in this class reads or writes it.
	 */
	public static final String STATUS_ID = "StatusId";	
	
	/**
	 * The numeric id is kept as a long, globalBookId as a separate string and bookEditionId as an
	 * int; none of them is derived from another.
	 */
	private long bookId;
	private String title;
	/**
	 * Art locations are stored exactly as given; no base is joined to these strings here, so any
	 * resolution happens in the caller.
	 */
	private String thumbnailArtRelativeURL;
	private String coverArtRelativeURL;
	private String navigationArtRelativeURL;
	/**
	 * Page count as set; zero means either it was never set or the source gave zero, since no
	 * default or range check applies.
	 */
	private int numberOfPages;
	private String globalBookId;
	private int bookEditionId;
	/**
	 * The edition number is a String, separate from the int bookEditionId; the two are set
	 * independently and never cross-checked.
	 */
	private String bookEditionNumber;
	private boolean enableAudioText;
	/**
	 * Feature switches default to false, so a Book built without calling these setters reports
	 * every feature as disabled.
	 */
	private boolean enableCourseManagement;
	private boolean enableGlossary;
	private boolean enableNotesManager;
	private boolean enableSearch;
	private boolean enableShowLinks;
	private int editionTypeId;
	private boolean defaultBook;
	private boolean twoPageLayoutLeft;	
	/**
	 * Media and asset locations are plain strings with no format check; each getter returns null
	 * for any path never set.
	 */
	private String imagePath;	
	private String flvPath;
	private String mp3Path;
	private String swfAssetPath;
	private String chromelessUrlPath;
	private String h264Path;
	private String audioTextPath;
	private String urlPath;	
	private int statusId;
	private String version;
	private int languageId;
	private int skinId;
	private int viewerHelpId;
	private String virtualLearningAssetPath;
	private boolean hasPearsonForArialFont;
	/**
	 * Both dates are kept as raw long values with no unit conversion or clock read here;
	 * currentDate is only what the last setter call stored.
	 */
	private long lastModifiedDate;
	private long currentDate;	
	private String ipadHelpURL;	
	/**
	 * Lists are held by reference: the setters keep the caller's list and the getters hand back
	 * that same object, so changes through either side are shared, and both return null until set.
	 */
	private List<UserBook.Isbn> isbns;	
	private List<Author> authors;
	
	
	/**
	 * Mapping for a booklist root, with the same annotations and members as the top-level BookList
	 * class; its children are read into DataStoreBook objects, not Book.
	 */
	@Root(name = "booklist")
	public static class BookList extends XmlDerivedObject {
		/**
		 * inline = true means the DataStoreBook elements sit directly under booklist with no
		 * wrapping element; the field stays null until deserialization or setBooks fills it.
		 */
		@ElementList(inline = true)
		private List<DataStoreBook> books;

		public List<DataStoreBook> getBooks() {
			return books;
		}

		public void setBooks(List<DataStoreBook> books) {
			this.books = books;
		}
	}
	
	public long getBookId() {
		return bookId;
	}

	public void setBookId(long bookId) {
		this.bookId = bookId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getThumbnailArtRelativeURL() {
		return thumbnailArtRelativeURL;
	}

	public void setThumbnailArtRelativeURL(String thumbnailArtRelativeURL) {
		this.thumbnailArtRelativeURL = thumbnailArtRelativeURL;
	}
	
	public String getCoverArtRelativeURL() {
		return coverArtRelativeURL;
	}

	public void setCoverArtRelativeURL(String coverArtRelativeURL) {
		this.coverArtRelativeURL = coverArtRelativeURL;
	}
	
	public String getNavigationArtRelativeURL() {
		return navigationArtRelativeURL;
	}

	public void setNavigationArtRelativeURL(String navigationArtRelativeURL) {
		this.navigationArtRelativeURL = navigationArtRelativeURL;
	}	

	public int getNumberOfPages() {
		return numberOfPages;
	}

	public void setNumberOfPages(int numberOfPages) {
		this.numberOfPages = numberOfPages;
	}

	public String getGlobalBookId() {
		return globalBookId;
	}

	public void setGlobalBookId(String globalBookId) {
		this.globalBookId = globalBookId;
	}

	public int getBookEditionId() {
		return bookEditionId;
	}

	public void setBookEditionId(int bookEditionId) {
		this.bookEditionId = bookEditionId;
	}

	public String getBookEditionNumber() {
		return bookEditionNumber;
	}

	public void setBookEditionNumber(String bookEditionNumber) {
		this.bookEditionNumber = bookEditionNumber;
	}

	public boolean isEnableAudioText() {
		return enableAudioText;
	}

	public void setEnableAudioText(boolean enableAudioText) {
		this.enableAudioText = enableAudioText;
	}

	public boolean isEnableCourseManagement() {
		return enableCourseManagement;
	}

	public void setEnableCourseManagement(boolean enableCourseManagement) {
		this.enableCourseManagement = enableCourseManagement;
	}

	public boolean isEnableGlossary() {
		return enableGlossary;
	}

	public void setEnableGlossary(boolean enableGlossary) {
		this.enableGlossary = enableGlossary;
	}

	public boolean isEnableNotesManager() {
		return enableNotesManager;
	}

	public void setEnableNotesManager(boolean enableNotesManager) {
		this.enableNotesManager = enableNotesManager;
	}

	public boolean isEnableSearch() {
		return enableSearch;
	}

	public void setEnableSearch(boolean enableSearch) {
		this.enableSearch = enableSearch;
	}

	public boolean isEnableShowLinks() {
		return enableShowLinks;
	}

	public void setEnableShowLinks(boolean enableShowLinks) {
		this.enableShowLinks = enableShowLinks;
	}

	public int getEditionTypeId() {
		return editionTypeId;
	}

	public void setEditionTypeId(int editionTypeId) {
		this.editionTypeId = editionTypeId;
	}

	public boolean isDefaultBook() {
		return defaultBook;
	}

	public void setDefaultBook(boolean defaultBook) {
		this.defaultBook = defaultBook;
	}	
	
	public boolean isTwoPageLayoutLeft() {
		return twoPageLayoutLeft;
	}

	public void setTwoPageLayoutLeft(boolean twoPageLayoutLeft) {
		this.twoPageLayoutLeft = twoPageLayoutLeft;
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public String getFlvPath() {
		return flvPath;
	}

	public void setFlvPath(String flvPath) {
		this.flvPath = flvPath;
	}

	public String getMp3Path() {
		return mp3Path;
	}

	public void setMp3Path(String mp3Path) {
		this.mp3Path = mp3Path;
	}

	public String getSwfAssetPath() {
		return swfAssetPath;
	}

	public void setSwfAssetPath(String swfAssetPath) {
		this.swfAssetPath = swfAssetPath;
	}

	public String getChromelessUrlPath() {
		return chromelessUrlPath;
	}

	public void setChromelessUrlPath(String chromelessUrlPath) {
		this.chromelessUrlPath = chromelessUrlPath;
	}

	public String getH264Path() {
		return h264Path;
	}

	public void setH264Path(String h264Path) {
		this.h264Path = h264Path;
	}
	
	public String getAudioTextPath() {
		return audioTextPath;
	}

	public void setAudioTextPath(String audioTextPath) {
		this.audioTextPath = audioTextPath;
	}

	public String getUrlPath() {
		return urlPath;
	}

	public void setUrlPath(String urlPath) {
		this.urlPath = urlPath;
	}
	
	public int getStatusId() {
		return statusId;
	}

	public void setStatusId(int statusId) {
		this.statusId = statusId;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public int getLanguageId() {
		return languageId;
	}

	public void setLanguageId(int languageId) {
		this.languageId = languageId;
	}

	public int getSkinId() {
		return skinId;
	}

	public void setSkinId(int skinId) {
		this.skinId = skinId;
	}

	public int getViewerHelpId() {
		return viewerHelpId;
	}

	public void setViewerHelpId(int viewerHelpId) {
		this.viewerHelpId = viewerHelpId;
	}

	public String getVirtualLearningAssetPath() {
		return virtualLearningAssetPath;
	}

	public void setVirtualLearningAssetPath(String virtualLearningAssetPath) {
		this.virtualLearningAssetPath = virtualLearningAssetPath;
	}

	public boolean isHasPearsonForArialFont() {
		return hasPearsonForArialFont;
	}

	public void setHasPearsonForArialFont(boolean hasPearsonForArialFont) {
		this.hasPearsonForArialFont = hasPearsonForArialFont;
	}

	public long getLastModifiedDate() {
		return lastModifiedDate;
	}

	public void setLastModifiedDate(long lastModifiedDate) {
		this.lastModifiedDate = lastModifiedDate;
	}
	
	public long getCurrentDate() {
		return currentDate;
	}

	public void setCurrentDate(long currentDate) {
		this.currentDate = currentDate;
	}	
	
	public String getIpadHelpURL() {
		return ipadHelpURL;
	}

	public void setIpadHelpURL(String ipadHelpURL) {
		this.ipadHelpURL = ipadHelpURL;
	}
	
	public List<Author> getAuthors() {
		return authors;
	}

	public void setAuthors(List<Author> authors) {
		this.authors = authors;
	}	
	
	public List<UserBook.Isbn> getIsbns() {
		return isbns;
	}

	public void setIsbns(List<UserBook.Isbn> isbns) {
		this.isbns = isbns;
	}
}
