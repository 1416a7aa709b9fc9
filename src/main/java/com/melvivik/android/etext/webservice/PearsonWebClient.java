package com.melvivik.android.etext.webservice;

// The web service over HTTP: every command is a GET built with PearsonUrl, whose base, login and
// logout URLs the application sets; answers are <response status="success"><ROOT …/></response>,
// decoded with XmlDerivedObject (any error answer gives null, false or an unsuccessful result).
// - Sign-in: GET <login url>?username=&password=&appversion= (PowerSchool: getusersessioninfo?userid=&userlogin=&appversion=)
//   answers <usersession authkey="…"><usercontext …/></usersession>; then getapplicationconfig gives <appconfig>.
// - Calls to a book's own server carry its local session id as authkey and the local user id as userid.
// - Arguments of saves are named after the model's XML attributes.

import android.graphics.drawable.Drawable;

import com.melvivik.android.etext.PearsonException;
import com.melvivik.android.etext.datastore.DataStoreBook;
import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.model.Annotation;
import com.melvivik.android.etext.model.ApplicationConfiguration;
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
import com.melvivik.android.etext.model.UserSessionInfo;
import com.melvivik.android.etext.model.XmlDerivedObject;
import com.melvivik.android.etext.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class PearsonWebClient implements PearsonWebService {
	private static final String TAG = "PearsonWebClient";

	/** An answer handed back undecoded. */
	public static class RequestResult {
		public Reader contents;
	}

	// Android's own org.apache.http.conn.ssl classes shadow httpclient's, whose SSLConnectionSocketFactory
	// can't load beside them: TLS sockets come from the platform's factory instead.
	private static final Registry<ConnectionSocketFactory> SOCKETS = RegistryBuilder.<ConnectionSocketFactory>create()
			.register("http", PlainConnectionSocketFactory.getSocketFactory())
			.register("https", new PlatformTlsSocketFactory()).build();

	/**
	 * Hands out a plain socket, connects it, then layers TLS over it on the same host and port.
	 */
	private static class PlatformTlsSocketFactory implements LayeredConnectionSocketFactory {
		public Socket createSocket(HttpContext context) {
			return new Socket();
		}

		public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress,
				InetSocketAddress localAddress, HttpContext context) throws IOException {
			if (localAddress != null) {
				socket.bind(localAddress);
			}
			socket.connect(remoteAddress, connectTimeout);
			return createLayeredSocket(socket, host.getHostName(), remoteAddress.getPort(), context);
		}

		public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
			// With autoClose true, closing the TLS socket also closes the connected plain socket
			// under it.
			SSLSocket ssl = (SSLSocket) ((javax.net.ssl.SSLSocketFactory) javax.net.ssl.SSLSocketFactory.getDefault())
					.createSocket(socket, target, port, true);
			ssl.startHandshake();
			// The platform factory checks the certificate chain, not the host name, so the name is
			// checked here. This can only happen after the handshake, because the session is
			// needed.
			if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(target, ssl.getSession())) {
				ssl.close();
				throw new SSLPeerUnverifiedException("Certificate does not match " + target);
			}
			return ssl;
		}
	}

	/**
	 * Each client has its own connection pool. Only http shares the cookie store that getCookies
	 * exposes.
	 */
	private final BasicCookieStore cookies = new BasicCookieStore();
	private final HttpClient http = HttpClients.custom().setConnectionManager(new PoolingHttpClientConnectionManager(SOCKETS))
			.setDefaultCookieStore(cookies).build();
	private final HttpClient isolatedHttp = HttpClients.custom().setConnectionManager(new PoolingHttpClientConnectionManager(SOCKETS))
			.disableCookieManagement().disableRedirectHandling().build();

	private UserSession session;
	private ApplicationConfiguration configuration;
	// Recorded for the application; the server's address is the one it gives PearsonUrl.
	private boolean rumba;
	private boolean production;

	public void setRumba(boolean rumba) {
		this.rumba = rumba;
	}

	public void setProduction(boolean production) {
		this.production = production;
	}

	public ApplicationConfiguration getConfiguration() {
		return configuration;
	}

	public boolean isLoggedIn() {
		return session != null;
	}

	public Session getCurrentSession() {
		return session;
	}

	public BasicCookieStore getCookies() {
		return cookies;
	}

	// Sign-in and session

	public LoginResult login(String username, String password, String licenseCode) throws PearsonException {
		PearsonUrl url = PearsonUrl.newUrl(PearsonUrl.CLIENT_Login);
		url.addArgument("username", username);
		url.addArgument("password", password);
		url.addArgument("appversion", licenseCode);
		return startSession(url);
	}

	/** eCollege: the global user and the site id sign in as user name and password. */
	public LoginResult login(String username, String password, String appVersion, UserInfo userInfo) throws PearsonException {
		return login(username, password, appVersion);
	}

	/** PowerSchool: the user was identified by single sign-on. */
	public LoginResult login(String appVersion, UserInfo userInfo) throws PearsonException {
		PearsonUrl url = PearsonUrl.newUrl(PearsonUrl.CLIENT_GetUserSessionInfo);
		url.addArgument("userid", userInfo.getUserId());
		url.addArgument("userlogin", userInfo.getUserLogin());
		url.addArgument("appversion", appVersion);
		return startSession(url);
	}

	private LoginResult startSession(PearsonUrl url) {
		try {
			String answer = query(url);
			// The answer is read twice: once into UserSessionInfo, and once for the authkey
			// attribute.
			UserSessionInfo info = XmlDerivedObject.readFromXml(UserSessionInfo.class, new StringReader(answer));
			String authKey = attribute(answer, "usersession", "authkey");
			if (info == null || authKey == null) {
				throw new PearsonException("No session in the sign-in answer");
			}
			// The session is set before the configuration request because url() adds the session's
			// arguments to it.
			session = new UserSession(authKey, info);
			configuration = XmlDerivedObject.readFromXml(ApplicationConfiguration.class,
					new StringReader(query(url(PearsonUrl.CLIENT_GetApplicationConfig))));
			if (configuration == null) {
				throw new PearsonException("No application configuration");
			}
			return new LoginResult(true, null, null, this);
		} catch (HttpResponseException e) {
			return new LoginResult(false, e.getMessage(), null, null);
		} catch (IOException e) {
			// Unreachable server: the caller signs in offline
			return new LoginResult(false, e.getMessage(), e, null);
		} catch (Exception e) {
			// Refused or unreadable answer
			return new LoginResult(false, e.getMessage(), null, null);
		}
	}

	public void keepAlive() {
		succeeded(url(PearsonUrl.CLIENT_UpdateIpadUserSession));
	}

	/**
	 * The session is dropped even when the server doesn't confirm the logout.
	 */
	public LogoutResult logout() {
		LogoutResult result = new LogoutResult();
		PearsonUrl url = PearsonUrl.newUrl(PearsonUrl.CLIENT_Logout);
		url.addSessionArguments(session);
		result.success = succeeded(url);
		if (!result.success) {
			result.error = "Logout failed";
		}
		session = null;
		return result;
	}

	/**
	 * The answer is returned undecoded. A failed connection or a non-200 status gives null.
	 */
	public RequestResult getEcollegeCredentials(String ssokey, String siteid) {
		PearsonUrl url = PearsonUrl.newUrl(PearsonUrl.CLIENT_GetCredentials);
		url.addArgument("ssokey", ssokey);
		url.addArgument("siteid", siteid);
		try {
			RequestResult result = new RequestResult();
			result.contents = new StringReader(query(url));
			return result;
		} catch (IOException e) {
			Log.e(TAG, "Could not fetch eCollege credentials", e);
			return null;
		}
	}

	/**
	 * This needs a signed-in session. It asks the server only when the book has its own server and
	 * no local session id is stored for it yet.
	 */
	public void loadLocalSessionId(UserBook userBook) {
		if (userBook.getBookServerUrl() != null && session.getLocalSessionId(userBook.getBook().getBookId()) == null) {
			loadLocalSessionIdAndReturnUserBook(userBook);
		}
	}

	/**
	 * Decodes the first user book of the answer and returns null without touching the session when
	 * there is none. The local user id is fetched once per server and then kept in the session.
	 */
	public UserBook loadLocalSessionIdAndReturnUserBook(UserBook userBook) {
		UserBook.UserBookList list = getBookInfo(userBook);
		if (list == null || list.getUserBooks() == null || list.getUserBooks().isEmpty()) {
			return null;
		}
		UserBook info = list.getUserBooks().get(0);
		// The local session id is stored before the local user is fetched, so that request already
		// carries it as authkey.
		session.addLocalSessionId(userBook.getBook().getBookId(), info.getLocalSessionId());
		String server = userBook.getBookServerUrl();
		if (server != null && session.getLocalUserId(server) == null) {
			UserInfo localUser = get(UserInfo.class, url(PearsonUrl.CLIENT_GetLocalUserId, userBook));
			if (localUser != null) {
				session.addLocalUserId(server, localUser);
			}
		}
		return info;
	}

	// Bookshelf, courses and roster (main server)

	public UserBook.UserBookList fetchBookshelf() {
		return get(UserBook.UserBookList.class, url(PearsonUrl.CLIENT_GetBookShelf));
	}

	public UserBook.UserBookList getBookInfo(UserBook userBook) {
		return get(UserBook.UserBookList.class, withBook(url(PearsonUrl.CLIENT_GetBookInfo), userBook));
	}

	public Course.CourseList fetchMyCourses(UserBook userBook) {
		PearsonUrl url = url(PearsonUrl.CLIENT_GetMyCourses);
		url.addUserBookId(userBook);
		return get(Course.CourseList.class, url);
	}

	public Course.CourseList getMyCourses(UserBook userBook) {
		return fetchMyCourses(userBook);
	}

	/**
	 * Fetches the whole course list on every call. It gives null when the list can't be fetched,
	 * otherwise whatever getCourseForId finds.
	 */
	public Course getCourse(UserBook userBook, int courseId) {
		Course.CourseList courses = fetchMyCourses(userBook);
		return (courses == null) ? null : courses.getCourseForId(courseId);
	}

	public Course.CourseList searchPublicCourses(UserBook userBook, int roleId, String search) {
		PearsonUrl url = url(PearsonUrl.CLIENT_SearchPublicCourses);
		url.addUserBookId(userBook);
		url.addArgument("searchtype", roleId);
		url.addArgument("searchtext", search);
		return get(Course.CourseList.class, url);
	}

	public Course.CourseList saveCourse(Course course, ActiveBook activeBook) {
		PearsonUrl url = url(PearsonUrl.CLIENT_SaveCourse);
		url.addUserBookId(activeBook.getUserBook());
		url.addArgument("courseid", course.getCourseId());
		url.addArgument("copiedfromcourseid", course.getCopiedFromCourseId());
		url.addArgument("coursename", course.getCourseName());
		url.addArgument("sectionname", course.getSectionName());
		url.addArgument("isavailable", course.isAvailable());
		url.addArgument("passwordneeded", course.isPasswordNeeded());
		// The password is only sent when the course has one.
		if (course.getPassword() != null) {
			url.addArgument("password", course.getPassword());
		}
		return get(Course.CourseList.class, url);
	}

	public JoinCourseResponse joinCourse(ActiveBook activeBook, Course course) {
		PearsonUrl url = url(PearsonUrl.CLIENT_JoinCourse);
		url.addUserBookId(activeBook.getUserBook());
		url.addArgument("courseid", course.getCourseId());
		return get(JoinCourseResponse.class, url);
	}

	public CourseRoster.CourseRosterList getCourseRoster(ActiveBook activeBook, Course course) {
		PearsonUrl url = url(PearsonUrl.CLIENT_GetBookCourseRoster);
		url.addUserBookId(activeBook.getUserBook());
		url.addArgument("courseid", course.getCourseId());
		return get(CourseRoster.CourseRosterList.class, url);
	}

	/**
	 * Sends one request per student. Failures neither stop the loop nor are retried. The count is
	 * only the removals answered with success, and it is 0 for an empty list.
	 */
	public Integer removeStudentsFromRoster(ActiveBook activeBook, Course course, ArrayList<CourseRoster> studentsToRemove) {
		int removed = 0;
		for (CourseRoster student : studentsToRemove) {
			PearsonUrl url = url(PearsonUrl.CLIENT_RemoveCourseUser);
			url.addArgument("courseid", course.getCourseId());
			url.addArgument("courseuserid", student.getUserId());
			if (succeeded(url)) {
				removed++;
			}
		}
		return removed;
	}

	// Book contents (the book's server)

	public BookFeatures getBookFeatures(UserBook userBook) {
		return get(BookFeatures.class, withBook(url(PearsonUrl.CLIENT_GetBookFeatures, userBook), userBook));
	}

	public DataStoreBook fetchLaunchBook(UserBook userBook) {
		return get(DataStoreBook.class, withBook(url(PearsonUrl.CLIENT_LaunchBook, userBook), userBook));
	}

	public Chapter.ChapterList fetchChapters(UserBook userBook) {
		PearsonUrl url = withBook(url(PearsonUrl.CLIENT_GetChapters, userBook), userBook);
		url.addArgument("bookeditionid", userBook.getBook().getBookEditionId());
		return get(Chapter.ChapterList.class, url);
	}

	/**
	 * The map's entries follow the session's arguments, in the map's iteration order. A null map
	 * adds none.
	 */
	public <T extends XmlDerivedObject> T fetchWhatever(Class<T> type, String command, UserBook userBook, Map<String, String> argumentWords) {
		PearsonUrl url = url(command, userBook);
		if (argumentWords != null) {
			for (Map.Entry<String, String> argument : argumentWords.entrySet()) {
				url.addArgument(argument.getKey(), argument.getValue());
			}
		}
		return get(type, url);
	}

	public Page.PageList fetchPages(ActiveBook activeBook, String pageOrder) {
		PearsonUrl url = bookUrl(PearsonUrl.CLIENT_GetPageByPageOrder, activeBook);
		url.addArgument("pageorder", pageOrder);
		return get(Page.PageList.class, url);
	}

	public Page fetchPage(ActiveBook activeBook, int pageOrder) {
		return firstPage(fetchPages(activeBook, Integer.toString(pageOrder)));
	}

	public Page fetchPage(ActiveBook activeBook, String bookPageNumber) {
		PearsonUrl url = bookUrl(PearsonUrl.CLIENT_GetPageByBookPageNumber, activeBook);
		url.addArgument("bookpagenumber", bookPageNumber);
		return firstPage(get(Page.PageList.class, url));
	}

	/**
	 * Gives the first page of the answer, or null when there is no list or it is empty.
	 */
	private static Page firstPage(Page.PageList pages) {
		return (pages == null || pages.getPages() == null || pages.getPages().isEmpty()) ? null : pages.getPages().get(0);
	}

	public Page.PageList hasAudioOnPage(UserBook userBook, Page page) {
		PearsonUrl url = withBook(url(PearsonUrl.CLIENT_FetchPageAudioStatus, userBook), userBook);
		url.addArgument("pageorder", page.getAbsolutePageNumber());
		return get(Page.PageList.class, url);
	}

	/**
	 * The answer is decoded as a single Page and wrapped, or null.
	 */
	public FlowContainer getTextToSpeechData(ActiveBook activeBook, String pageOrders) {
		PearsonUrl url = bookUrl(PearsonUrl.CLIENT_GetTextToSpeechData, activeBook);
		url.addArgument("pagenumber", pageOrders);
		Page page = get(Page.class, url);
		return (page == null) ? null : new FlowContainer(page);
	}

	public List<Region> fetchLinks(ActiveBook activeBook, long pageOrder) {
		return fetchLinksForChapter(activeBook, Long.toString(pageOrder));
	}

	public List<Region> fetchLinksForChapter(ActiveBook activeBook, String chapterId) {
		PearsonUrl url = bookUrl(PearsonUrl.CLIENT_GetRegionsByPageOrder, activeBook);
		url.addArgument("pageorder", chapterId);
		Region.RegionList regions = get(Region.RegionList.class, url);
		return (regions == null) ? null : regions.regions;
	}

	public BookIconList fetchBookIconList(ActiveBook activeBook) {
		return get(BookIconList.class, bookUrl(PearsonUrl.CLIENT_GetBookIcons, activeBook));
	}

	public AudioTextSetting.AudioTextSettingsList getAudioTextSettings(ActiveBook activeBook) {
		return get(AudioTextSetting.AudioTextSettingsList.class, bookUrl(PearsonUrl.CLIENT_FetchBookAudioSettings, activeBook));
	}

	public BookSettings getBookSettings(UserBook userBook) {
		return get(BookSettings.class, withBook(url(PearsonUrl.CLIENT_GetUserBookSettings, userBook), userBook));
	}

	public Boolean saveBookSettings(UserBook userBook, String jsonStringToPost) {
		PearsonUrl url = withBook(url(PearsonUrl.CLIENT_SaveUserBookSettings, userBook), userBook);
		url.addArgument("defaulthighlightcolor", jsonStringToPost);
		return succeeded(url);
	}

	public Language.LanguageList fetchGlossaryLanguage(UserBook userBook, String csus) {
		PearsonUrl url = withBook(url(PearsonUrl.CLIENT_GetGlossaryLanguage, userBook), userBook);
		url.addArgument("lang", csus);
		return get(Language.LanguageList.class, url);
	}

	public GlossaryTerm fetchGlossaryTerm(ActiveBook activeBook, String languageId, String title) {
		PearsonUrl url = bookUrl(PearsonUrl.CLIENT_GetGlossary, activeBook);
		url.addArgument("glossaryentryid", languageId);
		url.addArgument("lang", title);
		return get(GlossaryTerm.class, url);
	}

	public SearchTextResult.SearchTextResultList fetchSearchTextResults(ActiveBook activeBook, String pageNumber) {
		PearsonUrl url = bookUrl(PearsonUrl.CLIENT_SearchBook, activeBook);
		url.addArgument("searchtext", pageNumber);
		return get(SearchTextResult.SearchTextResultList.class, url);
	}

	public Basket.BasketCollection fetchTopLevelBasketCollection(UserBook userBook, int sortDirection) {
		PearsonUrl url = withBook(url(PearsonUrl.CLIENT_GetBasket, userBook), userBook);
		url.addArgument("courseid", sortDirection);
		return get(Basket.BasketCollection.class, url);
	}

	public Basket.BasketCollection fetchBasketContents(ActiveBook activeBook, long parentNodeId, String sortByTitle) {
		PearsonUrl url = bookUrl(PearsonUrl.CLIENT_GetManageBasketInfo, activeBook);
		url.addArgument("basketid", parentNodeId);
		url.addArgument("lang", sortByTitle);
		return get(Basket.BasketCollection.class, url);
	}

	// Annotations (the book's server)

	public List<Highlight> fetchHighlights(ActiveBook activeBook, int chapterId) {
		PearsonUrl url = bookUrl(PearsonUrl.CLIENT_GetUserHighlightsByPageOrder, activeBook);
		url.addArgument("pageorder", chapterId);
		Highlight.HighlightList highlights = get(Highlight.HighlightList.class, url);
		return (highlights == null) ? null : highlights.highlights;
	}

	// DataStore passes (chapter id, course id) into the interface's (pageNumber, chapterId)
	public Highlight.HighlightList getHighlightsByChapterId(UserBook userBook, int chapterId, int courseId) {
		PearsonUrl url = withBook(url(PearsonUrl.CLIENT_GetUserHighlightsByChapterId, userBook), userBook);
		url.addArgument("chapterid", chapterId);
		url.addArgument("courseid", courseId);
		return get(Highlight.HighlightList.class, url);
	}

	public Highlight saveHighlight(UserBook userBook, Highlight highlightToSave) {
		PearsonUrl url = annotationUrl(PearsonUrl.CLIENT_SaveUserHighlight, userBook, highlightToSave);
		url.addArgument("highlightid", highlightToSave.getHighlightId());
		// Sizes go as Float.toString text, for example 12.5f gives "12.5".
		url.addArgument("width", Float.toString(highlightToSave.getWidth()));
		url.addArgument("height", Float.toString(highlightToSave.getHeight()));
		url.addArgument("colorcode", highlightToSave.getColorCode());
		return get(Highlight.class, url);
	}

	public boolean deleteHighlight(UserBook userBook, Highlight highlightToDelete) {
		PearsonUrl url = withBook(url(PearsonUrl.CLIENT_DeleteUserHighlight, userBook), userBook);
		url.addArgument("highlightid", highlightToDelete.getHighlightId());
		return succeeded(url);
	}

	public Note.NoteList fetchNotes(ActiveBook activeBook, int pageOrder) {
		PearsonUrl url = bookUrl(PearsonUrl.CLIENT_GetNotesByPageOrder, activeBook);
		url.addArgument("pageorder", pageOrder);
		return get(Note.NoteList.class, url);
	}

	public Note.NoteList fetchNotesReport(ActiveBook activeBook) {
		return get(Note.NoteList.class, bookUrl(PearsonUrl.CLIENT_GetNotesReport, activeBook));
	}

	public Note.NoteList searchNotes(HashMap<String, String> searchCriteria, ActiveBook activeBook) {
		PearsonUrl url = bookUrl(PearsonUrl.CLIENT_SearchNotes, activeBook);
		for (Map.Entry<String, String> criterion : searchCriteria.entrySet()) {
			url.addArgument(criterion.getKey(), criterion.getValue());
		}
		return get(Note.NoteList.class, url);
	}

	public Note.NoteList searchNotesByChapterId(UserBook userBook, int notesSearchKey, int searchChapterId) {
		PearsonUrl url = withBook(url(PearsonUrl.CLIENT_SearchNotes, userBook), userBook);
		url.addArgument("fromchapterid", notesSearchKey);
		url.addArgument("tochapterid", notesSearchKey);
		url.addArgument("courseid", searchChapterId);
		return get(Note.NoteList.class, url);
	}

	public Note saveNote(UserBook userBook, Note noteToSave) {
		PearsonUrl url = annotationUrl(PearsonUrl.CLIENT_SaveNote, userBook, noteToSave);
		url.addArgument("noteid", noteToSave.getNoteId());
		url.addArgument("desc", noteToSave.getDesc());
		url.addArgument("notetype", noteToSave.getNoteType());
		if (noteToSave.getShareWithStudents() != null) {
			url.addArgument("sharewithstudents", noteToSave.getShareWithStudents());
		}
		return get(Note.class, url);
	}

	public boolean deleteNote(UserBook userBook, Note noteToDelete) {
		PearsonUrl url = withBook(url(PearsonUrl.CLIENT_DeleteNote, userBook), userBook);
		url.addArgument("noteid", noteToDelete.getNoteId());
		return succeeded(url);
	}

	public List<Bookmark> fetchBookmarks(ActiveBook activeBook) {
		Bookmark.BookmarkList bookmarks = get(Bookmark.BookmarkList.class, bookUrl(PearsonUrl.CLIENT_GetBookmarks, activeBook));
		return (bookmarks == null) ? null : bookmarks.bookmarks;
	}

	/**
	 * Passing false sends the remove-bookmark command instead.
	 */
	public boolean setBookmark(boolean insertNotUpdate, ActiveBook activeBook, Page pageToTag) {
		PearsonUrl url = bookUrl(insertNotUpdate ? PearsonUrl.CLIENT_SetBookmark : PearsonUrl.CLIENT_RemoveBookmark, activeBook);
		url.addArgument("pageorder", pageToTag.getAbsolutePageNumber());
		url.addArgument("pagenumber", pageToTag.getPrintedPageNumber());
		return succeeded(url);
	}

	// Assets

	public StreamRequestResult fetchPdfForPage(ActiveBook activeBook, Page page) {
		// Needs the configuration from sign-in. For example, folder "pdf" and path "p12.pdf" give
		// "/pdf/p12.pdf" after the book's assets URL.
		return fetchAsset(activeBook, "/" + configuration.getPdfFolderName() + "/" + page.getPdfPath());
	}

	public StreamRequestResult fetchThumbnailForPage(ActiveBook activeBook, Page page) {
		return fetchAsset(activeBook, "/" + configuration.getThumbnailFolderName() + "/" + page.getThumbnailPath());
	}

	public StreamRequestResult fetchCoverArt(ActiveBook activeBook) {
		// The relative URL is appended exactly as stored, with no slash added.
		return fetchAsset(activeBook, activeBook.getUserBook().getBook().getCoverArtRelativeURL());
	}

	private StreamRequestResult fetchAsset(ActiveBook activeBook, String path) {
		return webQuery(new HttpGet(activeBook.getUserBook().getEbookAssetsUrl() + path));
	}

	/**
	 * The stream is closed in every case so its connection returns to the pool.
	 */
	public Drawable fetchThumbnailImageForBook(Book book) {
		InputStream in = fetchFileAtUrl(configuration.getContentUrl() + book.getThumbnailArtRelativeURL());
		if (in == null) {
			return null;
		}
		try {
			return Drawable.createFromStream(in, book.getTitle());
		} finally {
			try {
				in.close(); // give the connection back to the pool
			} catch (IOException e) {
				Log.e(TAG, "Could not close thumbnail stream", e);
			}
		}
	}

	/**
	 * The caller owns the returned stream and must close it. On a failed connection or a non-200
	 * status it gets null.
	 */
	public InputStream fetchFileAtUrl(String iconUrl) {
		StreamRequestResult result = webQuery(new HttpGet(iconUrl));
		if (!result.success && result.response != null) {
			EntityUtils.consumeQuietly(result.response.getEntity()); // give the connection back to the pool
		}
		return result.success ? result.contents : null;
	}

	/** With the session's cookies, following redirects. */
	public StreamRequestResult webQuery(HttpUriRequest request) {
		return stream(http, request);
	}

	/** Without the session's cookies and without following redirects. */
	public StreamRequestResult isolatedWebQuery(HttpUriRequest request) {
		return stream(isolatedHttp, request);
	}

	/**
	 * Success means status 200 only. The body is left open for the caller. On an IOException,
	 * success stays false, and response and contents stay null.
	 */
	private static StreamRequestResult stream(HttpClient client, HttpUriRequest request) {
		StreamRequestResult result = new StreamRequestResult();
		result.request = request;
		try {
			result.response = client.execute(request);
			HttpEntity entity = result.response.getEntity();
			result.contents = (entity == null) ? null : entity.getContent();
			result.success = result.response.getStatusLine().getStatusCode() == HttpStatus.SC_OK;
		} catch (IOException e) {
			Log.e(TAG, "Request failed: " + request.getURI(), e);
			result.exception = e;
		}
		return result;
	}

	// Requests

	/** A command to the main server, with the session's arguments. */
	private PearsonUrl url(String command) {
		return url(command, null);
	}

	/** A command to the book's server (the main server when it has none), with the session's arguments. */
	private PearsonUrl url(String command, UserBook userBook) {
		String server = (userBook == null) ? null : userBook.getBookServerUrl();
		PearsonUrl url = PearsonUrl.newUrl(command, server);
		if (server != null) {
			String localSessionId = session.getLocalSessionId(userBook.getBook().getBookId());
			if (localSessionId != null) {
				url.addArgument("authkey", localSessionId);
			}
			UserInfo localUser = session.getLocalUserId(server);
			if (localUser != null) {
				url.addArgument("userid", localUser.getLocalUserId());
			}
		}
		url.addSessionArguments(session);
		return url;
	}

	/**
	 * Adds the user book id and the book id.
	 */
	private static PearsonUrl withBook(PearsonUrl url, UserBook userBook) {
		url.addUserBookId(userBook);
		url.addArgument("bookid", userBook.getBook().getBookId());
		return url;
	}

	private PearsonUrl bookUrl(String command, ActiveBook activeBook) {
		return withBook(url(command, activeBook.getUserBook()), activeBook.getUserBook());
	}

	private PearsonUrl annotationUrl(String command, UserBook userBook, Annotation annotation) {
		PearsonUrl url = withBook(url(command, userBook), userBook);
		url.addArgument("courseid", annotation.getCourseId());
		url.addArgument("pageid", annotation.getPageId());
		url.addArgument("pageorder", annotation.getPageOrder());
		url.addArgument("bookpagenumber", annotation.getPageNumber());
		url.addArgument("xcoord", annotation.getX());
		url.addArgument("ycoord", annotation.getY());
		return url;
	}

	/** GETs the command and decodes its answer as a T; null on any failure or error answer. */
	private <T extends XmlDerivedObject> T get(Class<T> type, PearsonUrl url) {
		try {
			return XmlDerivedObject.readFromXml(type, new StringReader(query(url)));
		} catch (Exception e) {
			Log.e(TAG, "Web query failed: " + url, e);
			return null;
		}
	}

	/** GETs the command; true when it answered with status success. */
	private boolean succeeded(PearsonUrl url) {
		try {
			return "success".equals(attribute(query(url), "response", "status"));
		} catch (Exception e) {
			Log.e(TAG, "Web query failed: " + url, e);
			return false;
		}
	}

	/**
	 * The body is read in full before the status is checked, so the connection is released even on
	 * an error.
	 */
	private String query(PearsonUrl url) throws IOException {
		HttpResponse response = http.execute(url.getRequest());
		String body = EntityUtils.toString(response.getEntity(), "UTF-8");
		if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
			throw new HttpResponseException(response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase());
		}
		return body;
	}

	/** An attribute of the first element of that name in an answer, or null. */
	private static String attribute(String xml, String element, String name) throws Exception {
		XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
		parser.setInput(new StringReader(xml));
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event == XmlPullParser.START_TAG && element.equals(parser.getName())) {
				return parser.getAttributeValue(null, name);
			}
		}
		return null;
	}
}
