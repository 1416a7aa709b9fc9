/*
 * Models one book entry for a user, read by Simple XML from a userbook element. It carries ids,
 * subscription flags, download switches, modified dates, an optional nested book, and author and
 * ISBN lists. Most members are plain accessors, but a few derive values: author display strings
 * are built on first request and then cached, the subscription status is folded from two flags,
 * and the asset and thumbnail URLs are composed from the server URL and the nested book. Several
 * yes/no flags are kept as strings and converted with helpers inherited from XmlDerivedObject.
 */
package com.melvivik.android.etext.model;

import com.melvivik.android.etext.datastore.DataStoreBook;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name="userbook")
public class UserBook extends XmlDerivedObject {
	
	/**
	 * The three int constants are the values that getSubscriptionStatus returns.
	 */
	public static final String SUBSCRIPTION_STATUS = "SubscriptionStatus";
	public static final int SUBSCRIPTION_STATUS_OKAY = 0;
	public static final int SUBSCRIPTION_STATUS_EXPIRING = 1;
	public static final int SUBSCRIPTION_STATUS_EXPIRED = 2;
	public static final String SUBSCRIPTION_URL = "SubscriptionUrl";

	@Attribute(name="userbookid")
	private int userBookId;
	
	/**
	 * This attribute is optional. When it is absent the field stays 0, which
	 * getLastAccessedCourseId turns into -1.
	 */
	@Attribute(name="lastaccessedcourseid", required=false)
	private int lastAccessedCourseId;	
	
	@Attribute(name="roletypeid")
	private int roleTypeId;
	
	@Attribute(name="istrial")
	private boolean trial;
	
	@Attribute(name="isexpiringwithinwarningperiod")
	private boolean expiringWithinWarningPeriod;
	
	@Attribute(name="isexpired")
	private boolean expired;
	
	@Attribute(name="subscriptionurl", required=false)
	private String subscriptionUrl;
	
	@Attribute(name="registrationurl")
	private String registrationUrl;
	
	/**
	 * This field and noLimit keep the raw attribute text. isDownloadable and hasNoLimit convert it
	 * through the inherited yes/no helpers, and the setters convert back, so the XML form is
	 * preserved.
	 */
	@Attribute(name="isdownloadable")
	private String downloadable;
	
	@Attribute(name="isnolimit")
	private String noLimit;

	@Attribute(name="noofdownloadblechapters")
	private int noOfDownloadbleChapters;
	
	@Attribute(name="expirationdate")
	private String expirationdate;
	
	/**
	 * Neither cache has an XML annotation. Both start null and are filled only by their getters or
	 * their setters.
	 */
	private String authorsString;
	private String fullAuthorsString;
	
	@Attribute(name="lastmodifieddate")
	private String lastModifiedDate;
	
	@Attribute(name="userbooklastmodifieddate")
	private String userBookLastModifiedDate;
	
	@Attribute(name="userbookscenariolastmodifieddate")
	private String userBookScenarioLastModifiedDate;
	
	/**
	 * This nested book is optional, and the URL builders below return null while it is absent.
	 */
	@Element(required=false)
	DataStoreBook book;
	
	@ElementList(required = false)
	private List<Author> authors;
	
	@ElementList(required = false)
	private List<Isbn> isbns;
	
	@Attribute(name="bookserverurl", required=false)
	private String bookServerUrl;

	@Attribute(name="localsessionid", required=false)
	private String localSessionId;
	
	/**
	 * This field is not mapped to XML, so it stays 0 until setBookServerUserBookId is called.
	 */
	private int bookServerUserBookId;
	
	@Attribute(name="isAssetsDownloadable")
	private String isAssetsDownloadable;

	public int getUserBookId() {
		return userBookId;
	}

	public void setUserBookId(int userBookId) {
		this.userBookId = userBookId;
	}

	/**
	 * Calling this has a side effect: the -1 is written back into the field, so later reads and
	 * any serialization see -1 instead of 0.
	 */
	public int getLastAccessedCourseId() {
		// An unset course id (0) is reported as -1
		if (lastAccessedCourseId == 0)
			setLastAccessedCourseId(-1);
		return lastAccessedCourseId;
	}

	public void setLastAccessedCourseId(int lastAccessedCourseId) {
		this.lastAccessedCourseId = lastAccessedCourseId;
	}

	public int getRoleTypeId() {
		return roleTypeId;
	}

	public void setRoleTypeId(int roleTypeId) {
		this.roleTypeId = roleTypeId;
	}

	public boolean isTrial() {
		return trial;
	}

	public void setTrial(boolean trial) {
		this.trial = trial;
	}

	public boolean isExpiringWithinWarningPeriod() {
		return expiringWithinWarningPeriod;
	}

	public void setExpiringWithinWarningPeriod(boolean expiringWithinWarningPeriod) {
		this.expiringWithinWarningPeriod = expiringWithinWarningPeriod;
	}

	public boolean isExpired() {
		return expired;
	}

	public void setExpired(boolean expired) {
		this.expired = expired;
	}

	public String getSubscriptionUrl() {
		return subscriptionUrl;
	}

	public void setSubscriptionUrl(String subscriptionUrl) {
		this.subscriptionUrl = subscriptionUrl;
	}
	
	public String getRegistrationUrl() {
		return registrationUrl;
	}

	public void setRegistrationURL(String registrationURL) {
		this.registrationUrl = registrationURL;
	}
	
	public boolean isDownloadable() {
		return yesNoBooleanStringToBoolean(downloadable);
	}
	
	public void setDownloadable(boolean value) {
		this.downloadable = booleanToYesNoBooleanString(value);
	}
	
	public boolean hasNoLimit() {
		return yesNoBooleanStringToBoolean(noLimit);
	}
	
	public void setNoLimit(boolean value) {
		this.noLimit = booleanToYesNoBooleanString(value);
	}

	public int getNoOfDownloadbleChapters() {
		return noOfDownloadbleChapters;
	}

	public void setNoOfDownloadbleChapters(int noOfDownloadbleChapters) {
		this.noOfDownloadbleChapters = noOfDownloadbleChapters;
	}

	public DataStoreBook getBook() {
		return book;
	}

	public void setBook(DataStoreBook book) {
		this.book = book;
	}
	
	public void setAuthors(List<Author> value)
	{
		authors = value;
	}

	public List<Author> getAuthors() {
		return authors;
	}

	public String getAuthorsString()
	{
		// Once built, the cached string is returned. setAuthors does not reset it; only
		// setAuthorsString replaces it.
		if (authorsString != null) return authorsString;
		
		authorsString = "";
		// Only the first author is shown: last name, then a comma and the first name, then a
		// marker when more authors follow. For example, authors Smith/John and Doe/Jane give
		// "Smith, John; ...". A null or empty list caches an empty string.
		if ((authors != null) && (authors.size() > 0))
		{
			Author author = authors.get(0);
			if ((author != null) && (!author.getLastName().equals("")))
				authorsString += author.getLastName();
			if (!author.getFirstName().equals(""))
				authorsString += ", " + author.getFirstName();
			if (authors.size() > 1)
				authorsString += "; ...";
		}

		return authorsString;
	}
	
	public String getFullAuthorsString()
	{
		// This string is cached the same way as in getAuthorsString, and setAuthors does not reset
		// it either.
		if (fullAuthorsString != null) return fullAuthorsString;
		
		fullAuthorsString = "";
		if ((authors != null) && (authors.size() > 0))
		{
			StringBuilder fullAuthorsBuilder = new StringBuilder();
			boolean isFirst = true;
			// Each author is written as the trimmed first name, a space and the trimmed last name,
			// and authors are joined by a comma and a space. For example, John Smith and Jane Doe
			// give "John Smith, Jane Doe".
			for (Author author : authors)
			{
				if(!isFirst) {
					fullAuthorsBuilder.append(", ");
				}
				fullAuthorsBuilder.append(author.getFirstName().trim() + " " + author.getLastName().trim());
				isFirst = false;
			}
			
			fullAuthorsString = fullAuthorsBuilder.toString();
		}
		
		return fullAuthorsString;
	}

	public int getSubscriptionStatus()
	{
		int subStat = SUBSCRIPTION_STATUS_OKAY;
		// Expired is checked first, so a book flagged both expired and expiring reports
		// SUBSCRIPTION_STATUS_EXPIRED (2). A book with neither flag reports
		// SUBSCRIPTION_STATUS_OKAY (0).
		if (isExpired())
			subStat = SUBSCRIPTION_STATUS_EXPIRED;
		else if (isExpiringWithinWarningPeriod())
			subStat = SUBSCRIPTION_STATUS_EXPIRING;
		
		return subStat;
	}

	public void setAuthorsString(String authorsString) {
		this.authorsString = authorsString;
	}
	
	public void setFullAuthorsString(String string) {
		fullAuthorsString = string;
	}
	
	public String getLastModifiedDate() {
		return lastModifiedDate;
	}
	
	public void setLastModifiedDate(String date) {
		lastModifiedDate = date;
	}

	public String getUserBookLastModifiedDate() {
		return userBookLastModifiedDate;
	}
	
	public void setUserBookLastModifiedDate(String date) {
		userBookLastModifiedDate = date;
	}
	
	public String getUserBookScenarioLastModifiedDate() {
		return userBookScenarioLastModifiedDate;
	}
	
	public void setUserBookScenarioLastModifiedDate(String date) {
		userBookScenarioLastModifiedDate = date;
	}
	
	public String getExpirationdate() {
		return expirationdate;
	}

	public void setExpirationdate(String expirationdate) {
		this.expirationdate = expirationdate;
	}
	
	public String getBookServerUrl() {
		return bookServerUrl;
	}
	
	public void setBookServerUrl(String url) {
		bookServerUrl = url;
	}
	/**
	 * If any of the three parts is missing, the result is null rather than a partial URL.
	 */
	public String getEbookAssetsUrl(){
		// <bookServerUrl>/ebookassets/ebook<globalBookId>
		if (bookServerUrl != null && book != null && book.getGlobalBookId() != null) {
			return bookServerUrl + "/ebookassets/ebook" + book.getGlobalBookId();
		}
		
		return null;
	}
	
	public String getEbookThumbnailUrl(){
		String ebookAssetUrl = getEbookAssetsUrl();
		// A non-null assets URL implies that book is non-null, so reading the thumbnail path here
		// cannot hit a null book. The relative path is appended with no separator added.
		if (ebookAssetUrl != null && book.getThumbnailArtRelativeURL() != null) {
			return ebookAssetUrl + book.getThumbnailArtRelativeURL();
		}
		
		return null;
	}

	public String getLocalSessionId() {
		return localSessionId;
	}

	public void setLocalSessionId(String localSessionId) {
		this.localSessionId = localSessionId;
	}

	public int getBookServerUserBookId() {
		return bookServerUserBookId;
	}

	public void setBookServerUserBookId(int bookServerUserBookId) {
		this.bookServerUserBookId = bookServerUserBookId;
	}
	
	/**
	 * This returns the raw yes/no attribute text, while isAssetsDownloadable returns the converted
	 * boolean.
	 */
	public String getIsAssetsDownloadable() {
		return isAssetsDownloadable;
	}

	public void setIsAssetsDownloadable(Boolean isAssetsDownloadable) {
		this.isAssetsDownloadable = booleanToYesNoBooleanString(isAssetsDownloadable);
	}
	
	public boolean isAssetsDownloadable() {
		return yesNoBooleanStringToBoolean(isAssetsDownloadable);
	}

    /**
     * Wraps a userbooklist root whose userbook children are read inline, with no intermediate list
     * element.
     */
    @Root(name="userbooklist")
    public static class UserBookList extends XmlDerivedObject {
    	@ElementList(inline = true)
    	private List<UserBook> userBooks;

		public List<UserBook> getUserBooks() {
			return userBooks;
		}

		public void setUserBooks(List<UserBook> userBooks) {
			this.userBooks = userBooks;
		}
    	
    }
    
	/**
	 * Maps one isbn element's three required string attributes. The class declares no accessors.
	 */
	@Root(name="isbn")
	public static class Isbn extends XmlDerivedObject {

		@Attribute(name="isbntypeid")
		private String isbnTypeId;
		
		@Attribute
		private String type;
		
		@Attribute(name="displayisbn")
		private String displayIsbn;
		
	}

}
