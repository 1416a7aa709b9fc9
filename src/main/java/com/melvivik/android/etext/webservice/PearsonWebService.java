/*
 * Declares the client contract for the e-book web service: login, logout and session state,
 * followed by fetch and save calls that return model objects such as book lists, pages, notes,
 * highlights, bookmarks, courses and baskets. Three nested classes carry outcomes that one model
 * object cannot hold: login and logout results, and raw stream responses, which fetchPdfForPage,
 * fetchCoverArt, fetchThumbnailForPage and the two web query methods return.
 */
package com.melvivik.android.etext.webservice;

import android.graphics.drawable.Drawable;

import com.melvivik.android.etext.PearsonException;
import com.melvivik.android.etext.datastore.DataStoreBook;
import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.model.AudioTextSetting;
import com.melvivik.android.etext.model.Basket;
import com.melvivik.android.etext.model.Book;
import com.melvivik.android.etext.model.BookFeatures;
import com.melvivik.android.etext.model.BookIconList;
import com.melvivik.android.etext.model.BookSettings;
import com.melvivik.android.etext.model.Bookmark;
import com.melvivik.android.etext.model.Chapter;
import com.melvivik.android.etext.model.Course;
import com.melvivik.android.etext.model.CourseRoster;
import com.melvivik.android.etext.model.FlowContainer;
import com.melvivik.android.etext.model.GlossaryTerm;
import com.melvivik.android.etext.model.Highlight;
import com.melvivik.android.etext.model.JoinCourseResponse;
import com.melvivik.android.etext.model.Language;
import com.melvivik.android.etext.model.Note;
import com.melvivik.android.etext.model.Page;
import com.melvivik.android.etext.model.Region;
import com.melvivik.android.etext.model.SearchTextResult;
import com.melvivik.android.etext.model.UserBook;
import com.melvivik.android.etext.model.UserInfo;
import com.melvivik.android.etext.model.XmlDerivedObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.BasicCookieStore;

public interface PearsonWebService {

	/**
	 * Outcome of a login: success starts false, error and exception describe a failure, and client
	 * carries a PearsonWebService reference along with the result.
	 */
	public static class LoginResult {
		public boolean success = false;
		public String error;
		public Exception exception;
		public PearsonWebService client;
		/**
		 * Leaves success false and error, exception and client null.
		 */
		public LoginResult() { }
		public LoginResult(boolean success, String err, Exception ex, PearsonWebService client) {
			this.success = success; this.error = err; this.exception = ex; this.client = client;
		}
	};

	public static class LogoutResult {
		public boolean success = false;
		public String error;
	}
	
	/**
	 * Holds the Apache request and response next to the body stream, so a caller can read status
	 * and headers as well as contents; success starts false and every other field starts null.
	 */
	public static class StreamRequestResult {
		public boolean success = false;
		public Exception exception;
		public HttpRequest request;
		public HttpResponse response;
		public InputStream contents;
	}

	boolean isLoggedIn();

	void loadLocalSessionId(UserBook userBook);

	/**
	 * Takes the same input as loadLocalSessionId but also returns a UserBook.
	 */
	UserBook loadLocalSessionIdAndReturnUserBook(UserBook userBook);

	Session getCurrentSession();
	
	/**
	 * Cookies are exposed as an Apache HttpClient BasicCookieStore.
	 */
	BasicCookieStore getCookies();
	
	// Fetch functions
	public LoginResult login(String username, String password, String licenseCode) throws PearsonException;
	/**
	 * Overload that takes a UserInfo instead of a password and license code; both login forms
	 * declare PearsonException.
	 */
	public LoginResult login(String username, UserInfo userInfo) throws PearsonException;
	public void keepAlive();
	public LogoutResult logout();
	public UserBook.UserBookList fetchBookshelf();
	public Course.CourseList fetchMyCourses(UserBook userBook);
	public Course.CourseList getMyCourses(UserBook userBook);
	public UserBook.UserBookList getBookInfo(UserBook userBook);
	public BookFeatures getBookFeatures(UserBook userBook);
	public DataStoreBook fetchLaunchBook(UserBook userBook);
	public Chapter.ChapterList fetchChapters(UserBook userBook);
	public Page.PageList hasAudioOnPage(UserBook userBook, Page page);
	public BookSettings getBookSettings(UserBook userBook);
	public boolean deleteHighlight(UserBook userBook, Highlight highlightToDelete);
	public Course.CourseList searchPublicCourses(UserBook userBook, int roleId, String search);
	public Course.CourseList saveCourse(Course course, ActiveBook activeBook);
	public JoinCourseResponse joinCourse(ActiveBook activeBook, Course course);
	public Note.NoteList fetchNotesReport(ActiveBook activeBook);
	public boolean deleteNote(UserBook userBook, Note noteToDelete);

	public StreamRequestResult fetchPdfForPage(ActiveBook activeBook, Page page);

	/**
	 * Generic fetch: the caller picks the result class, bounded by XmlDerivedObject, and supplies
	 * the command string and a map of string arguments.
	 */
	public <T extends XmlDerivedObject> T fetchWhatever(Class<T> type, String command, UserBook userBook, Map<String,String> argumentWords);

	public FlowContainer getTextToSpeechData(ActiveBook activeBook, String pageOrders);

	public Page.PageList fetchPages(ActiveBook activeBook, String pageOrder);

	public Page fetchPage(ActiveBook activeBook, String bookPageNumber);

	public Page fetchPage(ActiveBook activeBook, int pageOrder);

	public StreamRequestResult fetchCoverArt(ActiveBook activeBook);

	public StreamRequestResult fetchThumbnailForPage(ActiveBook activeBook, Page page);

	public List<Region> fetchLinks(ActiveBook activeBook, long pageOrder);

	public List<Bookmark> fetchBookmarks(ActiveBook activeBook);

	public Note saveNote(UserBook userBook, Note noteToSave);
	
	/**
	 * Takes one course and the roster entries to remove from it, and returns a boxed Integer.
	 */
	public Integer removeStudentsFromRoster(ActiveBook activeBook, Course course, ArrayList<CourseRoster> studentsToRemove);

	public Note.NoteList searchNotes(HashMap<String, String> searchCriteria, ActiveBook activeBook);

	public List<Highlight> fetchHighlights(ActiveBook activeBook, int chapterId);

	public boolean setBookmark(boolean insertNotUpdate, ActiveBook activeBook, Page pageToTag);

	public GlossaryTerm fetchGlossaryTerm(ActiveBook activeBook, String languageId, String title);

	public Language.LanguageList fetchGlossaryLanguage(UserBook userBook, String csus);

	public StreamRequestResult webQuery(HttpUriRequest request);

	public StreamRequestResult isolatedWebQuery(HttpUriRequest request);

	public SearchTextResult.SearchTextResultList fetchSearchTextResults(ActiveBook activeBook, String pageNumber);

	public InputStream fetchFileAtUrl(String iconUrl);

	public Note.NoteList fetchNotes(ActiveBook activeBook, int pageOrder);

	public Highlight.HighlightList getHighlightsByChapterId(UserBook userBook, int pageNumber, int chapterId);

	public Note.NoteList searchNotesByChapterId(UserBook userBook, int notesSearchKey, int searchChapterId);

	public List<Region> fetchLinksForChapter(ActiveBook activeBook, String chapterId);

	public Drawable fetchThumbnailImageForBook(Book book);

	Basket.BasketCollection fetchTopLevelBasketCollection(UserBook userBook, int sortDirection);

	Basket.BasketCollection fetchBasketContents(ActiveBook activeBook, long parentNodeId, String sortByTitle);

	CourseRoster.CourseRosterList getCourseRoster(ActiveBook activeBook, Course course);

	Course getCourse(UserBook userBook, int courseId);

	BookIconList fetchBookIconList(ActiveBook activeBook);

	AudioTextSetting.AudioTextSettingsList getAudioTextSettings(ActiveBook activeBook);

	/**
	 * Settings are passed as a string named as JSON, and the result is a boxed Boolean.
	 */
	Boolean saveBookSettings(UserBook userBook, String jsonStringToPost);

	Highlight saveHighlight(UserBook userBook, Highlight highlightToSave);

	void setRumba(boolean rumba);

}
