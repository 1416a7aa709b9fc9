package com.melvivik.android.etext.datastore;

import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import com.google.inject.Singleton;
import com.melvivik.android.etext.PearsonException;
import com.melvivik.android.etext.R;
import com.melvivik.android.etext.analytics.GAManager;
import com.melvivik.android.etext.controller.AssetDownloadCompletion;
import com.melvivik.android.etext.controller.BookPagePdfFetchCompletion;
import com.melvivik.android.etext.controller.DocumentDownloadCompletion;
import com.melvivik.android.etext.controller.GlossaryActivity;
import com.melvivik.android.etext.controller.LoginActivity;
import com.melvivik.android.etext.controller.PearsonApplication;
import com.melvivik.android.etext.controller.SetBookmarkCompletion;
import com.melvivik.android.etext.controller.notesmanager.NotesManagerSearchResult;
import com.melvivik.android.etext.controller.search.SearchControllerFragment;
import com.melvivik.android.etext.controller.settings.JoinCourseFragment;
import com.melvivik.android.etext.controller.settings.SettingsActivity;
import com.melvivik.android.etext.controller.settings.StudentRosterFragment;
import com.melvivik.android.etext.database.asynctasks.FetchCourseRoster;
import com.melvivik.android.etext.database.asynctasks.FetchMyCourses;
import com.melvivik.android.etext.database.asynctasks.FetchNotesReport;
import com.melvivik.android.etext.database.asynctasks.GetEcollegeCredentials;
import com.melvivik.android.etext.database.asynctasks.JoinCourse;
import com.melvivik.android.etext.database.asynctasks.LogoutUser;
import com.melvivik.android.etext.database.asynctasks.RemoveStudentFromCourse;
import com.melvivik.android.etext.database.asynctasks.SaveCourse;
import com.melvivik.android.etext.database.asynctasks.SaveUserBookSettings;
import com.melvivik.android.etext.database.asynctasks.SearchNotes;
import com.melvivik.android.etext.database.asynctasks.SearchPublicCourses;
import com.melvivik.android.etext.database.auth.AuthenticationDataOpenHelper;
import com.melvivik.android.etext.database.author.AuthorDataOpenHelper;
import com.melvivik.android.etext.database.user.UserDataOpenHelper;
import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.model.ActivePage;
import com.melvivik.android.etext.model.Basket;
import com.melvivik.android.etext.model.BasketEntry;
import com.melvivik.android.etext.model.BookFeatures;
import com.melvivik.android.etext.model.BookIcon;
import com.melvivik.android.etext.model.BookIconList;
import com.melvivik.android.etext.model.BookSettings;
import com.melvivik.android.etext.model.Bookmark;
import com.melvivik.android.etext.model.CanadianProxy;
import com.melvivik.android.etext.model.Chapter.ChapterList;
import com.melvivik.android.etext.model.Chapter;
import com.melvivik.android.etext.model.Course;
import com.melvivik.android.etext.model.CourseRoster;
import com.melvivik.android.etext.model.GlossaryTerm;
import com.melvivik.android.etext.model.Highlight;
import com.melvivik.android.etext.model.Language;
import com.melvivik.android.etext.model.Note;
import com.melvivik.android.etext.model.Page.PageList;
import com.melvivik.android.etext.model.Page;
import com.melvivik.android.etext.model.Region;
import com.melvivik.android.etext.model.SearchTextResult;
import com.melvivik.android.etext.model.TabletFeatures;
import com.melvivik.android.etext.model.UserBook;
import com.melvivik.android.etext.model.UserInfo;
import com.melvivik.android.etext.model.XmlDerivedObject;
import com.melvivik.android.etext.util.Log;
import com.melvivik.android.etext.webservice.PearsonWebClient;
import com.melvivik.android.etext.webservice.PearsonWebService.LoginResult;
import com.melvivik.android.etext.webservice.PearsonWebService.StreamRequestResult;
import com.melvivik.android.etext.webservice.PearsonWebService;
import com.melvivik.android.etext.webservice.callbacks.ActiveCourseCallback;
import com.melvivik.android.etext.webservice.callbacks.BasketEntriesFetchCallback;
import com.melvivik.android.etext.webservice.callbacks.BookMoreInfoCallback;
import com.melvivik.android.etext.webservice.callbacks.BookmarkFetchCallback;
import com.melvivik.android.etext.webservice.callbacks.ChapterFetchCallback;
import com.melvivik.android.etext.webservice.callbacks.CourseListCallback;
import com.melvivik.android.etext.webservice.callbacks.LanguagesFetchCallback;
import com.melvivik.android.etext.webservice.callbacks.LoginProcessCallback;
import com.melvivik.android.etext.webservice.callbacks.LogoutUserCallback;
import com.melvivik.android.etext.webservice.callbacks.MainCollectionFetchCallback;
import com.melvivik.android.etext.webservice.callbacks.NotesReportCallback;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfProcess.PDFPage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.URISyntaxException;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import roboguice.util.RoboAsyncTask;

/**
 * Local data storage and retrieval class. This class handles the database and file I/O for storing and
 * retrieving information such as the chapter structure, courses and offline media.
 * Fetches and caches book data from the web service, the database and the file system.
 */
//Guice Singleton
@Singleton
public class DataStore {

    /**
     * Each operation sets the pendingstate column: MarkForDeletion 4, MarkForCreation 1,
     * MarkForUpdate 3, and both completed operations 0. Delete removes the row. The same numbers
     * drive the syncNotes and syncHighlights queries.
     */
    protected enum DBOperation {
        /**
         * Mark the note as deleted. It will be deleted from the local database after a
         * successful web service call to delete from the server.
         */
        MarkForDeletion,
        /**
         * Delete the note's row from the local database.
         */
        Delete,

        /**
         * Replace an existing note in the local database, save it in the local database and mark it
         * for creation on the server.
         */
        MarkForCreation,

        /**
         * The note was created on the server, so its pending row is replaced by one that is no
         * longer pending.
         */
        MarkCreateCompleted,
        /**
         * Set the note in the database as needing to be updated on the server.
         */
        MarkForUpdate,

        /**
         * The note was updated on the server, so its row is no longer pending.
         */
        MarkUpdateCompleted
    }
    
    /**
     * Enumeration representing the permissible Offline statuses.
     *
     */
    public enum OfflineStatus {
        /**
         * The ordinal of each constant (0, 1, 2) is what the offlinechapter and offlinemedia
         * tables store. Reordering or inserting constants changes the meaning of rows already
         * saved.
         */
        NotDownloaded,
        PartiallyDownloaded,
        FullyDownloaded
    }
    
    /**
     * A listener interface that can be used to supply progress updates for long running 
     * operations such as downloading chapters.
     *
     */
    public interface ProgressListener {
        /**
         * Called periodically during execution of long running operations.  Allows the 
         * consumer of the method that's taking a long time to publish progress to the user.
         * @param percent   An integer representing the percent completeness.
         * @return  Should return false if the long running operation being executed should be canceled.  Otherwise,
         * this method should return true and the operation should continue as normal.
         */
        boolean onProgress(int percent);
    }
    
    /**
     * Polled by downloadMediaAssets after every read buffer. Returning true stops the download and
     * makes it return false.
     */
    public interface RunningTaskChecker
    {
    	boolean IsTaskCancelled();
    }
	
	private static final String TAG = "EText DataStore";

			
	/**
	 * Same name as the preferences file the credential methods open with a literal string.
	 */
	public static final String CREDENTIALS = "PearsonLoginCredentials";

	private static final String CACHE_DB_FILE = "pagecache.sqlite";
	private static final String PDF_CACHE_DIR = "pages";
	private static final String FILE_CACHE_DIR = "files";
	private static final String PROTECTED_ASSETS_CACHE_DIR = "protected_assets";

	/**
	 * -2 and -3 are the values FetchPageProcess tests literally for "before the first page" and
	 * "after the last page".
	 */
	private static final int PAGE_BEFOREFIRST	= -2;
	private static final int PAGE_PRINTED		= -1;
	private static final int PAGE_AFTERLAST 	= -3;
	

	
    /** Used to access the WebService via PearsonApplication. */
	private PearsonApplication application;
	
	/**
	 * Null until setUserId runs, so every method that reads userDatabase needs a user set first.
	 */
	private SQLiteDatabase userDatabase;
	
	private SQLiteDatabase userAuthDatabase;
	private SQLiteDatabase authorDatabase;
	
	
	
	private Note newNote = null;
	private boolean interstitialLaunch = false;
	private String coverArtLoaded = "COVER_ART_LOADED";
	private int interstitialCourseId = -3;
	private String interstitialAbsolutePage = null;
	private String interstitialPrintedPage = null;
	private long interstitialBookId = -1L;
	/**
	 * -99 means no pending id. changeInECollegeCourseId is true only when an id was set and it
	 * differs from the old one.
	 */
	private int newCourseIdFromeCollege = -99;
	private int newPageIdFromInterstitial = -99;
	private String cryptoPass = "CRYPTO_PASS_PLACEHOLDER";
	public boolean isInterstitialLaunch() {
		return interstitialLaunch;
	}

	public void setInterstitialLaunch(boolean interstitialLaunch) {
		this.interstitialLaunch = interstitialLaunch;
	}

	public Note getNewNote(){
		return newNote;
	}

	public void setNewNote(Note newNote){
		this.newNote = newNote;
	}
	
	public String getCoverArtLoaded() {
		return coverArtLoaded;
	}
	
	public long getInterstitialBookId() {
		return interstitialBookId;
	}

	public void setInterstitialBookId(long interstitialBookId) {
		this.interstitialBookId = interstitialBookId;
	}

	public int getInterstitialCourseId() {
		return interstitialCourseId;
	}

	public void setInterstitialCourseId(int interstitialCourseId) {
		this.interstitialCourseId = interstitialCourseId;
	}

	public String getInterstitialAbsolutePage() {
		return interstitialAbsolutePage;
	}

	public void setInterstitialAbsolutePage(
			String interstitialAbsolutePage) {
		this.interstitialAbsolutePage = interstitialAbsolutePage;
	}

	public String getInterstitialPrintedPage() {
		return interstitialPrintedPage;
	}

	public void setInterstitialPrintedPage(
			String interstitialPrintedPage) {
		this.interstitialPrintedPage = interstitialPrintedPage;
	}

	public void setCoverArtLoaded(String coverArtLoaded) {
		this.coverArtLoaded = coverArtLoaded;
	}

	
	public int getNewCourseIdFromeCollege() {
		return newCourseIdFromeCollege;
	}

	public boolean changeInECollegeCourseId(int oldCourseId) {
		if(newCourseIdFromeCollege != -99 && newCourseIdFromeCollege != oldCourseId)
			return true;
		else
			return false;
	}
	
	public boolean changeInInterstitialPageId(){
		if(newPageIdFromInterstitial != -99)
			return true;
		else
			return false;
	}
		
	public void resetNewCourseIdFromeCollege(){
		newCourseIdFromeCollege = -99;
	}
	
	public void resetNewInterstitialPageId(){
		newPageIdFromInterstitial = -99;
	}
	

	public void setNewCourseIdFromeCollege(int newCourseIdFromeCollege) {
		this.newCourseIdFromeCollege = newCourseIdFromeCollege;
	}

	public int getNewPageIdFromInterstitial() {
		return newPageIdFromInterstitial;
	}

	public void setNewPageIdFromInterstitial(int newPageIdFromInterstitial) {
		this.newPageIdFromInterstitial = newPageIdFromInterstitial;
	}

	private static String[] smsMediaServerURLs = {
		"login.publisher-us.example",		// US domain
		"login.publisher-ca.example",		// CA domain
		"media.publisher-ca.example",		// CA media
		"media.publisher-us.example"		// US media
	};

	private static char[] hexChars = "0123456789ABCDEF".toCharArray();

	private boolean offline = false;
	
	public DataStore(PearsonApplication application){
        this.application = application;
		// The file named CACHE_DB_FILE is deleted on every construction, so nothing in it survives
		// a restart.
		application.deleteDatabase(CACHE_DB_FILE);

		this.bitmaps = new HashMap<Integer, Map<Integer,Bitmap>>();

		authorDatabase = AuthorDataOpenHelper.newInstance(application).getWritableDatabase();
		userAuthDatabase = AuthenticationDataOpenHelper.newInstance(application).getWritableDatabase();
	}

	public void setUserId(int userId) {
		if ( ! UserDataOpenHelper.isDatabaseForUser(userDatabase, userId) ) {
			// switch database
			SQLiteDatabase temp = userDatabase;
			// The new database is opened before the old one is closed, so userDatabase never
			// becomes null during the switch.
			userDatabase = UserDataOpenHelper.newInstance(application, userId).getWritableDatabase();
			if ( null != temp ) {
				temp.close();
			}
		} else {
			Log.i(TAG,"userDatabase exists, setUserId called with the same userId, no need to switch");
		}
	}
	
	public SQLiteDatabase getAuthorDatabase(){
		return authorDatabase;
	}
	
	public SQLiteDatabase getUserDatabase(){
		return userDatabase;
	}
	
	@Override
	protected void finalize() throws Throwable {
		if (userDatabase != null)
			userDatabase.close();
		
		super.finalize();
	}

	
	private static long CACHE_TIMEOUT = 50000;
	
	private static final int SCENARIO_S11 = 11;
	private static final int SCENARIO_S88 = 88;
		
	
	/**
	 * The same limit appears as the literal 19 in saveUserSearchHistory.
	 */
	private static final int SEARCH_HISTORY_LIMIT = 19;

	private Map<Integer, Map<Integer, Bitmap>> bitmaps;

	/**
	 * The preference methods build their keys from literal text equal to these constants, so both
	 * must change together.
	 */
	private static final String PREFS_LASTPAGE = "last visited page for book: ";
	private static final String PREFS_TWO_PAGE_VIEW = "viewing two page layout for book: ";
	private static final String PREFS_ANNOTATION_NOTES_VISIBLE = "notes visible for book: ";
	private static final String PREFS_ANNOTATION_LINKS_VISIBLE = "links visible for book: ";
	private static final String PREFS_ANNOTATION_HIGHLIGHTS_VISIBLE = "highlights visible for book: ";
	private static final String PREFS_LAUNCH_URI = "launch uri"; 


	public ActiveBook getActiveBook(int userBookId) {
		String[] 	columns = null;
		String		selection	= "_id = ?";
		String[]	selectionArgs	= {userBookId + ""};

		return getActiveBook(columns, selection, selectionArgs);
	}
	
	public ActiveBook getActiveBookByBookId(long bookId) {
		String[] 	columns = null;
		String		selection	= "bookid = ?";
		String[]	selectionArgs	= {Long.toString(bookId)};

		return getActiveBook(columns, selection, selectionArgs);
	}
	protected ActiveBook getActiveBook(String[] columns, String selection, String[] selectionArgs) {
		String	table 		= "userbook";
		Cursor c = userDatabase.query(table, columns, selection, selectionArgs, null, null, null);
		
		UserBook userBook = null;
		BookSettings settings = null;
		boolean hasTwoPageView = true;
		boolean hasPortraitView = true;
		boolean underlineHotspot = false;
		boolean showhidelink = false;
		int regionHotspotAlpha= 128;
		String underlineHotspotColor = "#0000FF";
		int underlineHotspotThickness = 3;
		String hotspotColor = "#FFCC99";

		if (c.moveToFirst()) {
			Log.d(TAG, "bookshelf *is* already in the database!!!");

			int index1 = c.getColumnIndex("launchbook_xml");
			String xml1 = c.getString(index1);

			int index2 = c.getColumnIndex("getbookinfo_xml");
			String xml2 = c.getString(index2);


			try {
				// Launch XML is preferred over book info XML, and the table columns are used only
				// when neither parses.
				if ((xml1 != null) && (!xml1.isEmpty())) {
					Log.d(TAG, "Launch book xml present in cache");
					userBook = UserBook.readFromXml(UserBook.class, new StringReader(xml1));
				}

				if ((userBook == null) && (xml2 != null) && (!xml2.isEmpty())) {
					Log.d(TAG, "book info xml present in cache");
					userBook = UserBook.readFromXml(UserBook.class, new StringReader(xml2));
				}
			} catch (Exception e) {
				Log.e(TAG, "Could not parse UserBook from cached XML", e);
				userBook = null;
			}

			// No cached XML could be parsed: build the book from the table columns
			if ( userBook == null ) {
				userBook = new UserBook();
				userBook.setUserBookId(c.getInt(c.getColumnIndex("_id")));
				if (!c.isNull(c.getColumnIndex("bookserveruserbookid"))) {
					userBook.setBookServerUserBookId(c.getInt(c.getColumnIndex("bookserveruserbookid")));
				}

				userBook.setLastAccessedCourseId(c.getInt(c.getColumnIndex("lastaccessedcourseid")));
				userBook.setRoleTypeId(getInt(c, "roletypeid"));

				DataStoreBook book = new DataStoreBook();
				book.setBookId(c.getLong(c.getColumnIndex("bookid")));
				book.setBookEditionId(c.getInt(c.getColumnIndex("bookeditionid")));
				book.setBookEditionNumber(c.getString(c.getColumnIndex("bookeditionnumber")));
				book.setGlobalBookId(c.getString(c.getColumnIndex("globalbookid")));
				book.setVersion(c.getString(c.getColumnIndex("version")));
				book.setTitle(c.getString(c.getColumnIndex("title")));
				book.setNumberOfPages(c.getInt(c.getColumnIndex("numberofpages")));
				book.setThumbnailArtRelativeURL(c.getString(c.getColumnIndex("thumbnailpath")));
				book.setStatusId(c.getInt(c.getColumnIndex("statusid")));
				// These two columns hold the text "true" or "false". A missing hasaudio means no
				// audio button; a missing enableaudio means audio is enabled.
				if (c.isNull(c.getColumnIndex("hasaudio")))
					book.setHasAudioSyncButton(false);
				else
					book.setHasAudioSyncButton(Boolean.parseBoolean(c.getString(c.getColumnIndex("hasaudio"))));
				if (c.isNull(c.getColumnIndex("enableaudio")))
					book.setAudioTextEnabled(true);
				else
					book.setAudioTextEnabled(Boolean.parseBoolean(c.getString(c.getColumnIndex("enableaudio"))));
	
				userBook.setAuthorsString(c.getString(c.getColumnIndex("authorshort")));

				userBook.setFullAuthorsString(c.getString(c.getColumnIndex("authorlong")));

				int launchtimeFieldsAvailable = c.getInt(c.getColumnIndex("launchtimefieldsavailable"));
				// Launch-time paths are read only when saveLaunchtimeBookFields stored a non-zero
				// flag.
				if ( launchtimeFieldsAvailable != 0 ) {
					book.setLaunchTimeFieldsAvailable(true);
	
					book.setImagePath(c.getString(c.getColumnIndex("imagepath")));
					book.setFlvPath(c.getString(c.getColumnIndex("flvpath")));
					book.setMp3Path(c.getString(c.getColumnIndex("mp3path")));
					book.setSwfAssetPath(c.getString(c.getColumnIndex("swfassetpath")));
					book.setChromelessUrlPath(c.getString(c.getColumnIndex("chromelessurlpath")));
					book.setH264Path(c.getString(c.getColumnIndex("h264path")));
					book.setAudioTextPath(c.getString(c.getColumnIndex("audiotextpath")));
					book.setUrlPath(c.getString(c.getColumnIndex("urlpath")));
					book.setVirtualLearningAssetPath(c.getString(c.getColumnIndex("virtuallearningassetpath")));
				}
	
				book.setCoverArtRelativeURL(getString(c, "coverarturl"));
	
				userBook.setBook(book);
	
				userBook.setExpiringWithinWarningPeriod(getBoolean(c, "isexpiringwithinwarningperiod"));
				userBook.setExpirationdate(getString(c, "expirationdate"));
				userBook.setDownloadable(getBoolean(c, "isdownloadable"));
				userBook.setIsAssetsDownloadable(getBoolean(c, "isAssetsDownloadable"));
				userBook.setNoOfDownloadbleChapters(getInt(c, "numdownloadablechapters"));
				userBook.setLastModifiedDate(getString(c, "lastmodifieddate"));

				String bookServerUrl = getString(c, "bookserverurl");

				// An unmapped server URL is kept as is rather than dropped.
				if (application.isCanadian()) {
					// mapping is for canadian only
					String mappedBookServerUrl = CanadianProxy.UrlMapping.get(bookServerUrl);
					if ( mappedBookServerUrl != null ) {
						Log.v(TAG, "Mapped url: " + mappedBookServerUrl);
						userBook.setBookServerUrl(mappedBookServerUrl);
					} else {
						Log.e(TAG, "Couldn't map " + bookServerUrl + ", defaulting to unmapped.");
						userBook.setBookServerUrl(bookServerUrl);
					}
				} else {
					userBook.setBookServerUrl(bookServerUrl);
				}

				userBook.setUserBookLastModifiedDate(getString(c, "userbooklastmodifieddate"));
				userBook.setUserBookScenarioLastModifiedDate(getString(c, "userbookscenariolastmodifieddate"));
			}
			
			// Set book settings... if the XML string is null, leave settings as null
			String settingsString = c.getString(c.getColumnIndex("booksettings_xml"));
			if ( settingsString != null ) {
				try {
					settings = BookSettings.readFromXml(BookSettings.class, new StringReader(settingsString), false);
					// Settings without a first highlight color are treated as absent.
					if (TextUtils.isEmpty(settings.getHighlightColor1()))
						settings = null;
				} catch (Exception e) {
					Log.e(TAG, "Could not get BookSettings from cached XML", e);
					settings = null;
				}
			}
			
			// tablet features hastwopageview
			if (!c.isNull(c.getColumnIndex("hastwopageview")))
				hasTwoPageView = getBoolean(c, "hastwopageview");

			// tablet features hasportraitview
			if (!c.isNull(c.getColumnIndex("hasportraitview")))
				hasPortraitView = getBoolean(c, "hasportraitview");
	
			// tablet features underlinehotspot
			if (!c.isNull(c.getColumnIndex("underlinehotspot")))
				underlineHotspot	= getBoolean(c, "underlinehotspot");
	
			// tablet features regionhotspotalpha
			if (!c.isNull(c.getColumnIndex("regionhospotalpha")))
				regionHotspotAlpha = getInt(c, "regionhospotalpha");
	
			// tablet features underlinehotspotcolor
			if (!c.isNull(c.getColumnIndex("underlinehotspotcolor")))
				underlineHotspotColor = getString(c, "underlinehotspotcolor");
	
			// tablet features underlinehotspotthickness
			if (!c.isNull(c.getColumnIndex("underlinehotspotthickness")))
				underlineHotspotThickness = getInt(c, "underlinehotspotthickness");
	
			// tablet features hotspotcolor
			if (!c.isNull(c.getColumnIndex("hotspotcolor")))	
				hotspotColor = getString(c, "hotspotcolor");
	
			// tablet features show/hide link
			if (!c.isNull(c.getColumnIndex("showhidelink")))	
				showhidelink = getBoolean(c, "showhidelink");
		}

		c.close();
		ActiveBook activeBook;
		if (userBook == null)
			activeBook = null;
		else {
			int lastAccessedCourseId = userBook.getLastAccessedCourseId();
			Course course = new Course();
			course.setCourseId(lastAccessedCourseId);
			
			activeBook = new ActiveBook(userBook, course, settings);
			// Older settings get their first highlight color copied as the default, and the
			// settings are saved to the server synchronously on the calling thread.
			if (settings != null && settings.getDefaultHighlightColor() == null && settings.getHighlightColor1() != null) {
				settings.setDefaultHighlightColor(settings.getHighlightColor1());
				saveUserBookSettings(false, activeBook, settings.getDefaultHighlightColor());
			}
			// These flags come from 1/0 columns read with getBoolean. A NULL column keeps the
			// defaults set at the top; the alpha column is spelled regionhospotalpha.
			activeBook.setHasTwoPageView(hasTwoPageView);
			activeBook.setHasPortraitView(hasPortraitView);
			activeBook.setUnderlineHotspot(underlineHotspot);
			activeBook.setRegionHotspotAlpha(regionHotspotAlpha);
			activeBook.setUnderlineHotspotColor(underlineHotspotColor);
			activeBook.setUnderlineHotspotThickness(underlineHotspotThickness);	
			activeBook.setHotspotColor(hotspotColor);
			activeBook.setHasshowlinksbutton(showhidelink);
		}

		return activeBook;
	}
		
	private void loadLocalSessionId(UserBook userBook){
		if ( application.getWebService() != null ) {
			application.getWebService().loadLocalSessionId(userBook);
		}
	}
	
	public void fetchEcollegeCredentials(String ssokey, String siteid, LoginActivity.LoginEcollegeCredentialsCallback callback) {
		if ( callback != null ) {
			GetEcollegeCredentials task = new GetEcollegeCredentials(ssokey,siteid,callback);
			task.execute();
		}
	}
	
	
	public void downloadBookSettings(ActiveBook activeBook){
		int userBookId = activeBook.getUserBook().getUserBookId();
		// Network call on the calling thread. The cached XML is overwritten only when the server
		// returns settings.
		BookSettings settings =  application.getWebService().getBookSettings(activeBook.getUserBook());
        if (settings != null) {
            ContentValues values = new ContentValues();
            values.put("booksettings_xml", settings.toXmlString());

            String   table    = "userbook";
            String   selection    = "_id = ?";
            String[] selectionArgs   = {userBookId + ""};

            userDatabase.update(table, values, selection, selectionArgs);
            activeBook.setSettings(settings);
        }
	}	
	
	public void saveUserBookSettings(boolean useAsyncTask, ActiveBook activeBook, String defaultColor) {
		if ( null != activeBook ) {
			if(useAsyncTask) {
				SaveUserBookSettings subs = new SaveUserBookSettings(application.getWebService(), activeBook, defaultColor);
				subs.execute();
			} else {
				Boolean saved = application.getWebService().saveBookSettings(activeBook.getUserBook(), defaultColor);
				if (!saved) {
					Log.e(TAG, "Saving book settings failed");
				}
			}
		}
	}
	
	public void saveAudioTextPath(int userBookId, String audioTextPath){
		String   table        = "userbook";
		String   whereClause  = "_id = ?";
		String[] whereArgs    = {userBookId + ""};

		ContentValues values = new ContentValues(1);
		values.put("audiotextpath", audioTextPath);

		userDatabase.update(table, values, whereClause, whereArgs);
	}
	
	public void setBookAudioEnabled(boolean enableAudio){

		application.getCurrentBook().getUserBook().getBook().setAudioTextEnabled(enableAudio);

		String   table        = "userbook";
		String   whereClause  = "_id = ?";
		String[] whereArgs    = {application.getCurrentBook().getUserBook().getUserBookId() + ""};

		ContentValues values = new ContentValues(1);
		
		values.put("enableaudio", Boolean.toString(enableAudio));
		
		userDatabase.update(table, values, whereClause, whereArgs);
	}
	
	public void setBookHasAudio(int userBookId, boolean hasAudio){

		String   table        = "userbook";
		String   whereClause  = "_id = ?";
		String[] whereArgs    = {userBookId + ""};

		ContentValues values = new ContentValues(1);
		// Stored as "true"/"false" text, matching the parseBoolean read in getActiveBook.
		values.put("hasaudio", Boolean.toString(hasAudio));

		userDatabase.update(table, values, whereClause, whereArgs);

	}
	
	public void setBookHasShowHideOption (int userBookId, boolean hasshowhide) {

		String   table        = "userbook";
		String   whereClause  = "_id = ?";
		String[] whereArgs    = {userBookId + ""};

		ContentValues values = new ContentValues(1);
		// Stored as 1/0, matching getBoolean in getActiveBook.
		values.put("showhidelink", hasshowhide ? 1 : 0);

		userDatabase.update(table, values, whereClause, whereArgs);

	}
	
	public void setBookHotspotSettings(int userBookId, TabletFeatures tabletFeatures) {

		String   table        = "userbook";
		String   whereClause  = "_id = ?";
		String[] whereArgs    = {userBookId + ""};

		ContentValues values = new ContentValues(5);
		
		values.put("underlinehotspot", tabletFeatures.isUnderlineHotspot() ? 1 : 0);
		values.put("regionhospotalpha", tabletFeatures.getRegionHotspotAlpha());
		values.put("underlinehotspotcolor", tabletFeatures.getUnderlineHotspotColor());
		values.put("underlinehotspotthickness", tabletFeatures.getUnderlineHotspotThickness());
		values.put("hotspotcolor", tabletFeatures.getHotspotColor());

		userDatabase.update(table, values, whereClause, whereArgs);
	
	}

	public void setLastAccessedCourseId(long bookId, int lastAccessedCourseId) {
		String   table        = "userbook";
		// Matches every edition of the book.
		String   whereClause  = "bookid = ?";
		String[] whereArgs    = {bookId + ""};

		ContentValues values = new ContentValues(1);
		values.put("lastaccessedcourseid", lastAccessedCourseId);

		int result = userDatabase.update(table, values, whereClause, whereArgs);
		Log.d(TAG, "result: " + result);

	}
	
	public void saveLaunchtimeBookFields(UserBook userBook) {
		DataStoreBook book = userBook.getBook();

		String[] columnNames = { "imagepath",
				"flvpath",
				"mp3path",
				"swfassetpath",
				"chromelessurlpath",
				"h264path",
				"audiotextpath",
				"urlpath",
				"virtuallearningassetpath"};

		String[] columnValues = { book.getImagePath(),
				book.getFlvPath(),
				book.getMp3Path(),
				book.getSwfAssetPath(),
				book.getChromelessUrlPath(),
				book.getH264Path(),
				book.getAudioTextPath(),
				book.getUrlPath(),
				book.getVirtualLearningAssetPath() };
		saveLaunchtimeBookFields(userBook, columnNames, columnValues);
	}
	
	// Saves launchtime book fields in the local database
	private void saveLaunchtimeBookFields(UserBook userBook, String[] columnNames, String[] fieldValues) {
		int userBookId = userBook.getUserBookId();
		
		// Names and values are paired by index. A null value is stored as "", so these columns
		// read back non-null.
		if (columnNames.length == fieldValues.length) {
			String table = "userbook";
			String whereClause = "_id = ?";
			String[] whereArgs = {"" + userBookId};
			ContentValues values = new ContentValues(columnNames.length + 1);
			for (int i = 0; i < columnNames.length; i++) {
				if (fieldValues[i] != null) {
					values.put(columnNames[i], fieldValues[i]);
				} else {
					values.put(columnNames[i], "");
				}
			}
			values.put("launchtimefieldsavailable", (userBook.getBook().launchTimeFieldsAvailable())? 1 : 0);
			userDatabase.update(table, values, whereClause, whereArgs);
		} else {
			Log.e("Pearson DataStore", "Trying to save extra book info fields, but column name/value arrays don't match.");
		}
	}

	public void downloadBookThumbnail(UserBook userBook, Object tag, SimpleImageDownloader.ImageReceiver receiver) {
		String urlString = userBook.getEbookThumbnailUrl();
		if (urlString != null) {
			SimpleImageDownloader.ImageRequest request = new SimpleImageDownloader.ImageRequest(urlString, true, tag, receiver);
			SimpleImageDownloader.getInstance().downloadImage(request);
		}
	}

	/*
	 * User's current page in a book
	 */

	// Saves the last accessed absolute page number for a book in the shared preferences database
	public void saveLastAccessedAbsolutePageNumberForBook(ActiveBook ab, int page) {

		if (ab != null) {
			int userId = application.getUserId();
			int userBookId = ab.getUserBook().getUserBookId();
			SharedPreferences prefs;
			int courseId;
			Course activeCourse = ab.getActiveCourse();

			if (activeCourse == null) {
				Log.e("Pearson DataStore", "Launched book had no course; could not save last accessed page.");
			} else {
				courseId = ab.getActiveCourse().getCourseId();
				// Preferences file named after the user id, with the key "last visited page for
				// book: <userBookId>:<courseId>". For user 42, user book 7 and course 3, that is
				// file "42" and key "...7:3".
				prefs = application.getSharedPreferences(Integer.toString(userId), Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("last visited page for book: " + userBookId + ":" + courseId, page);
				editor.commit();
				Log.d("Pearson DataStore", "Saved last accessed page (" + page + ") for book ID " + ab.getUserBook().getUserBookId());
			}
		}
	}

	// Retrieves the last accessed absolute page number for a book from the shared preferences database
	// If no value exists, a default page number is returned (-1)
	public int getLastAccessedAbsolutePageNumberForBook(ActiveBook ab) {
		int page = -1;
		if (ab != null) {
			int userId = application.getUserId();
			int userBookId = ab.getUserBook().getUserBookId();
			SharedPreferences prefs;
			int courseId;
			Course activeCourse = ab.getActiveCourse();
			if (activeCourse == null) {
				Log.e("Pearson DataStore", "Launched book had no course; could not get last accessed page.");
			} else {
				courseId = ab.getActiveCourse().getCourseId();
				prefs = application.getSharedPreferences(Integer.toString(userId), Context.MODE_PRIVATE);
				page = prefs.getInt("last visited page for book: " + userBookId + ":" + courseId, -1);
				Log.d("Pearson DataStore", "Retrieved last accessed page (" + page + ") for book ID " + userBookId);

				// Absolute pages start at 1, so a stored 0 is returned as -1, which shows the
				// cover.
				if (page == 0) {
					Log.e("Pearson DataStore", "Zero is not a valid absolute page number; returning -1 to show cover page");
					page = -1;
				}
			}
		}
		return page;
	}

	// Saves the two-page viewing setting for a book in the shared preferences database
	public void saveTwoPageViewingSettingForBook(ActiveBook ab, boolean isViewingTwoPageLayout) {
		
		if (ab != null) {
			int userId = application.getUserId();
			int userBookId = ab.getUserBook().getUserBookId();
			SharedPreferences prefs;
			int courseId;
			Course activeCourse = ab.getActiveCourse();

			if (activeCourse == null) {
				Log.e("Pearson DataStore", "Launched book had no course; could not save two-page viewing setting.");
			} else {
				courseId = ab.getActiveCourse().getCourseId();
				prefs = application.getSharedPreferences(Integer.toString(userId), Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("viewing two page layout for book: " + userBookId + ":" + courseId, isViewingTwoPageLayout);
				editor.commit();
				Log.d("Pearson DataStore", "Saved two page viewing (" + isViewingTwoPageLayout + ") for book ID " + userBookId);
			}

		}
	}

	// Retrieves the two-page viewing setting for a book from the shared preferences database
	// If no value exists, a default is returned (false)
	public boolean restoreTwoPageViewingSettingForBook(ActiveBook ab) {
		int userId;
		int userBookId;
		int courseId;
		boolean isViewingTwoPageLayout = false;
		SharedPreferences prefs;
		if (ab != null) {
			userId = application.getUserId();
			userBookId = ab.getUserBook().getUserBookId();
			Course activeCourse = ab.getActiveCourse();

			if (activeCourse == null) {
				Log.e("Pearson DataStore", "Launched book had no course; could not restore two-page viewing setting.");
			} else {
				courseId = ab.getActiveCourse().getCourseId();
				prefs = application.getSharedPreferences(Integer.toString(userId), Context.MODE_PRIVATE);
				isViewingTwoPageLayout = prefs.getBoolean("viewing two page layout for book: " + userBookId + ":" + courseId, false);
				Log.d("Pearson DataStore", "Retrieved two page viewing (" + isViewingTwoPageLayout + ") for book ID " + userBookId + " course ID " + courseId);
			}
		} else {
			Log.w("Pearson DataStore", "Can't restore two-page viewing setting for a null book!");
		}
		return isViewingTwoPageLayout;
	}

	public void refreshPageData(ActivePage page, BookPagePdfFetchCompletion webViewCallback) {
		if (isOffline()) {
			webViewCallback.pdfFetchCompleted(page, "");
		} else {
			RefreshPageProcess rpp = new RefreshPageProcess(page, webViewCallback);
			rpp.execute();
		}
	}
	
	// Starts fetching a page for a book.
	// currentPage is the ActivePage object that the PDF will go in. currentBook is the ActiveBook associated with that page.
	public void getPageForCurrentBook(ActiveBook currentBook, ActivePage currentPage, BookPagePdfFetchCompletion callback, AsyncTaskListener spinnerListener) {
		
		if (currentBook != null) {
			Log.d("Pearson DataStore", "Request to load page with printed number: " + currentPage.getPrintedPageNumber());
			FetchPageProcess fpp = new FetchPageProcess(currentBook, currentPage, callback, spinnerListener);
			fpp.execute();
		}
	}

	public void setBookmark(boolean flag, SetBookmarkCompletion callback, ActiveBook activeBook, Page page) {
		if (activeBook != null) {
			Log.d("Pearson DataStore", "Setting bookmark for current page");
			SetBookmarkProcess sbp = new SetBookmarkProcess(callback, activeBook, page);
			sbp.execute(Boolean.valueOf(flag));
		}
	}

	public void getMyCourses(CourseListCallback clc, UserBook userBook) {
		if (!isOffline() && clc != null) {
			FetchMyCourses mcp = new FetchMyCourses(application.getWebService(), application.getCurrentBook(), this, clc, userBook);
			mcp.execute();
		}
	}

	public void getPublicCourses(JoinCourseFragment.SearchPublicCoursesCallback spcc, int searchType, String searchText) {
		if (spcc != null) {
			SearchPublicCourses spc = new SearchPublicCourses(application.getWebService(), application.getCurrentBook(), spcc, searchType, searchText);
			spc.execute();
		}
	}

	public void getCourseRoster(StudentRosterFragment.CourseRosterCallback crc) {
		if (crc != null) {
			FetchCourseRoster crp = new FetchCourseRoster(application.getWebService(), application.getCurrentBook(), crc);
			crp.execute();
		}
	}

	public void removeStudentFromCourse(StudentRosterFragment.RemoveStudentCallback rsc, ArrayList<CourseRoster> studentsToRemove) {
		if (rsc != null) {
			RemoveStudentFromCourse rsfrp = new RemoveStudentFromCourse(application.getWebService(), application.getCurrentBook(), rsc, studentsToRemove);
			rsfrp.execute();
		}
	}

	public void saveCourse(Course c, SettingsActivity.SaveCourseCallback scc) {
		if (c != null && scc != null) {
			SaveCourse scp = new SaveCourse(application.getWebService(), application.getCurrentBook(), c, scc);
			scp.execute();
		}
	}

	public void joinCourse(Course c, SettingsActivity.JoinCourseCallback callback) {
		ActiveBook activeBook = application.getCurrentBook();
		if (c != null && callback != null && activeBook != null) {
			activeBook.addCourse(c);
			DataStoreBook book = activeBook.getUserBook().getBook();
			long bookId = book.getBookId();
			int bookEditionId = book.getBookEditionId();
			setActiveCourse(c, bookId, bookEditionId, null);
			JoinCourse jcp = new JoinCourse(application.getWebService(), activeBook, c, callback);
			jcp.execute();
		}
	}

	public void setActiveCourse(Course course, long bookId, int bookEditionId, ActiveCourseCallback callback) {
		if (course != null) {
			ActiveBook activeBook = application.getCurrentBook();
			if (activeBook != null) {
				activeBook.setActiveCourse(course);
			}
			// Books without offline content keep the chosen course as their offline course
			if (!isBookAvailableOffline(bookId, bookEditionId)) {
				// setOfflineCourse also purges that course's notes, highlights and bookmarks, the
				// book's links, and its flow, block and word rows.
				setOfflineCourse(course, bookId, bookEditionId);
			}
			int courseId = course.getCourseId();
			setActiveCourseInDatabase(courseId, bookId, bookEditionId);
			if (callback != null) {
				callback.activeCourseSet(courseId);
			}
		}
	}

	public int changeBookActiveCourse(ActiveBook activeBook, int courseId, ActiveCourseCallback callback) {
		PearsonWebService webService = application.getWebService();
		Course course = null;
		if (webService != null && activeBook != null && activeBook.getUserBook() != null) {
			// Network call on the calling thread. If the course is not found, the given id is kept
			// and passed to the callback.
			course = webService.getCourse(activeBook.getUserBook(), courseId);
		}
		if (course != null) {
			activeBook.getActiveCourse().setCourseId(course.getCourseId());
			activeBook.getActiveCourse().setCourseUserId(course.getCourseUserId());
			activeBook.getActiveCourse().setScenario(course.getScenario());
			activeBook.getActiveCourse().setPlatform(course.getPlatform());
			courseId = course.getCourseId();
		}
		application.setCurrentBook(activeBook);
		if (callback != null) {
			callback.activeCourseSet(courseId);
		}
		return courseId;
	}

	private void setActiveCourseInDatabase(int courseId, long bookId, int bookEditionId) {
		String table = "userbook";
		String whereClause = "bookid = ? AND bookeditionid= ?";
		String[] whereArgs = {Long.toString(bookId), Integer.toString(bookEditionId)};
		ContentValues values = new ContentValues(1);
		values.put("lastaccessedcourseid", Integer.valueOf(courseId));
		userDatabase.update(table, values, whereClause, whereArgs);
	}

	public void setOfflineCourse(Course course, long bookId, int bookEditionId) {
		saveCourse(course, bookId, bookEditionId);
		purgeCourseAnnotations(bookId, bookEditionId, course.getCourseId());
	}

	// Downloads again every chapter that is at least partially available offline
	public void redownloadPersonalizations(long bookId, int bookEditionId, int userBookId, ActiveBook activeBook, ProgressListener progressListener, boolean isBookPreLoaded) {
		Map<Integer, OfflineStatus> chaptersAvailableOffline = getChaptersAvailableOffline(bookId, bookEditionId, userBookId);
		if (chaptersAvailableOffline != null && !chaptersAvailableOffline.isEmpty()) {
			loadLocalSessionId(activeBook.getUserBook());
			// Each chapter gets 100/N points of the bar. downloadChapter reports 25, 30, 33 and 40
			// scaled by 2.5/N, so its last report ends at its own share. With 4 chapters (factor
			// 0.625, delta 25), the first chapter reports 15, 18, 20 and 25, and the second
			// reports 40, 43, 45 and 50. Only chapters at least partly downloaded advance the
			// offset.
			float progressFactor = 2.5F / chaptersAvailableOffline.size();
			float progressOffset = 0.0F;
			float progressDelta = 100.0F / chaptersAvailableOffline.size();
			for (Map.Entry<Integer, OfflineStatus> chapter : chaptersAvailableOffline.entrySet()) {
				int chapterId = chapter.getKey().intValue();
				OfflineStatus offlineStatus = chapter.getValue();
				if (offlineStatus != OfflineStatus.NotDownloaded) {
					try {
						downloadChapter(activeBook, chapterId, progressListener, progressFactor, progressOffset, true, isBookPreLoaded);
					} catch (Exception e) {
						e.printStackTrace();
					}
					progressOffset += progressDelta;
				}
			}
		}
	}

	public AsyncTask<?, ?, ?> getGlossaryLanguages(LanguagesFetchCallback callback) {
		AsyncTask<?, ?, ?> result = null;
		if (callback != null) {
			Language.LanguageList ll = application.getCurrentBook().getLanguages();
			if (ll != null && ll.getLanguages() != null) {
				callback.glossaryLanguagesFetchCompleted(ll.getLanguages());
			} else {
				FetchGlossaryLanguagesProcess glp = new FetchGlossaryLanguagesProcess(callback);
				result = glp;
				glp.execute();
			}
		}
		return result;
	}

	public AsyncTask<?, ?, ?> getGlossaryDefinition(String glossEntryId, String lang, GlossaryActivity.GlossaryTermFetchCallback gfc) {
		AsyncTask<?, ?, ?> result = null;
		if (gfc != null) {
			FetchGlossaryTermProcess gtp = new FetchGlossaryTermProcess(gfc, glossEntryId, lang);
			result = gtp;
			gtp.execute();
		}
		return result;
	}

	public void getChaptersForCurrentBook(ChapterFetchCallback cfc) {
		if (cfc != null) {
			ActiveBook activeBook = application.getCurrentBook();
			if (activeBook != null) {
				Chapter.ChapterList chapterList = activeBook.getChapters();
				if (chapterList != null && chapterList.getChapters() != null && chapterList.getChapters().size() > 0) {
					cfc.chaptersFetched(chapterList);
				} else {
					FetchBookChaptersProcess bcp = new FetchBookChaptersProcess(cfc);
					bcp.execute();
				}
			}
		}
	}

	public AsyncTask<?, ?, ?> getMainCollectionForCurrentBook(long bookId, int bookEditionId, int courseId, boolean saveBasket, MainCollectionFetchCallback callback) {
		AsyncTask<?, ?, ?> result = null;
		ActiveBook launchedBook = application.getCurrentBook();
		if (launchedBook != null && callback != null) {
			Basket.BasketCollection rootBaskets = null;
			// Offline, baskets are loaded for all languages (an empty language disables that
			// filter) and all ids. If nothing is cached, the callback is not called and null is
			// returned.
			if (isOffline()) {
				rootBaskets = loadBaskets(launchedBook.getUserBook().getBook().getBookId(), launchedBook.getUserBook().getBook().getBookEditionId(), "", 0L, courseId);
			}
			if (rootBaskets != null) {
				callback.mainCollectionFetchCompleted(rootBaskets);
			}
			if (!isOffline()) {
				FetchBasketCollectionProcess bcp = new FetchBasketCollectionProcess(launchedBook.getUserBook(), courseId, saveBasket, callback);
				result = bcp;
				bcp.execute();
			}
		}
		return result;
	}

	// Uses the basket held in memory or the local database when it has entries, otherwise fetches it
	public AsyncTask<?, ?, ?> getBasketEntriesForBasket(BasketEntriesFetchCallback callback, long basketId, String lang) {
		AsyncTask<?, ?, ?> result = null;
		boolean basketCached = false;
		ActiveBook activeBook = application.getCurrentBook();
		if (activeBook != null && callback != null) {
			Basket b = activeBook.getBasket(basketId);
			DataStoreBook book = activeBook.getUserBook().getBook();
			// The in-memory basket is used only if its language matches ignoring case and it has
			// entries. Otherwise the database is tried, then the server.
			if (b != null && b.getLanguage() != null && b.getLanguage().equalsIgnoreCase(lang) && b.getEntries() != null && !b.getEntries().isEmpty()) {
				basketCached = true;
				Basket.BasketCollection bc = new Basket.BasketCollection();
				List<Basket> baskets = new ArrayList<>();
				baskets.add(b);
				bc.setBaskets(baskets);
				callback.basketCollectionFetchCompleted(bc);
			} else {
				Basket.BasketCollection bc = loadBaskets(book.getBookId(), book.getBookEditionId(), lang, basketId, activeBook.getActiveCourse().getCourseId());
				if (bc != null) {
					List<Basket> baskets = bc.getBaskets();
					if (baskets != null && !baskets.isEmpty()) {
						basketCached = true;
						application.getCurrentBook().setBasket(baskets.get(0));
						callback.basketCollectionFetchCompleted(bc);
					}
				}
			}
			if (!basketCached) {
				FetchBasketEntriesProcess bcp = new FetchBasketEntriesProcess(callback, basketId, lang, activeBook.getUserBook());
				result = bcp;
				bcp.execute();
			}
		}
		return result;
	}

	public void getBasketByType(int type, long bookId, int bookEditionId, int courseId, boolean saveBasket, MainCollectionFetchCallback mfc, BasketEntriesFetchCallback bec) {
		Basket b = application.getCurrentBook().getBasketByType(type);
		if (b == null) {
			getMainCollectionForCurrentBook(bookId, bookEditionId, courseId, saveBasket, mfc);
		} else if (b.getEntries() == null) {
			getBasketEntriesForBasket(bec, b.getId(), b.getLanguage());
		} else {
			Basket.BasketCollection bc = new Basket.BasketCollection();
			List<Basket> list = new ArrayList<>();
			list.add(b);
			bc.setBaskets(list);
			bec.basketCollectionFetchCompleted(bc);
		}
	}

	public void getNotesReport(NotesReportCallback callback) {
		if (callback != null) {
			ActiveBook activeBook = application.getCurrentBook();
			if (isOffline()) {
				Note.NoteList notesReport = activeBook.getNotesReport();
				if (notesReport != null && notesReport.hasNotes()) {
					callback.notesReportFetchCompleted(activeBook.getNotesReport());
				} else {
					DataStoreBook book = activeBook.getUserBook().getBook();
					long bookId = book.getBookId();
					int bookEditionId = book.getBookEditionId();
					int courseId = activeBook.getActiveCourse().getCourseId();
					Note.NoteList loadedReport = loadNotesReport(bookId, bookEditionId, courseId);
					activeBook.setNotesReport(loadedReport);
					callback.notesReportFetchCompleted(loadedReport);
				}
			} else {
				FetchNotesReport fnrp = new FetchNotesReport(application.getWebService(), activeBook, this, callback);
				fnrp.execute();
			}
		}
	}

	// Replaces the stored notes report of a book and course with the given one
	public void saveNotesReport(Note.NoteList notesReport, long bookId, int bookEditionId, int courseId) {
		// A null or empty report leaves the stored rows unchanged.
		if (notesReport != null && notesReport.hasNotes()) {
			userDatabase.beginTransaction();
			try {
				String table = "notesreport";
				String whereClause = "bookid=? AND bookeditionid=? AND courseid=?";
				String[] whereArgs = {Long.toString(bookId), Integer.toString(bookEditionId), Integer.toString(courseId)};
				userDatabase.delete(table, whereClause, whereArgs);
				for (Note n : notesReport.getNotes()) {
					ContentValues values = new ContentValues();
					values.put("bookid", Long.valueOf(bookId));
					values.put("bookeditionid", Integer.valueOf(bookEditionId));
					values.put("courseid", Integer.valueOf(courseId));
					values.put("absolutepage", Integer.valueOf(n.getPageOrder()));
					values.put("printedpage", n.getPageNumber());
					userDatabase.insert(table, null, values);
				}
				userDatabase.setTransactionSuccessful();
			} finally {
				userDatabase.endTransaction();
			}
		}
	}

    public Note.NoteList loadNotesReport(long bookId, int bookEditionId, int courseId) {
        Note.NoteList notesReport = new Note.NoteList();
        String tableName = "notesreport";
        String whereClause = "bookid=? AND bookeditionid=? AND courseid=?";
        String[] whereClauseArgs = {Long.toString(bookId), Integer.toString(bookEditionId), Integer.toString(courseId)};
        Cursor cursor = userDatabase.query(tableName, null, whereClause, whereClauseArgs, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                Note note = new Note();
                note.setBookId(getLong(cursor, "bookid"));
                note.setBookEditionId(getInt(cursor, "bookeditionid"));
                note.setCourseId(getInt(cursor, "courseid"));
                note.setPageNumber(getString(cursor, "printedpage"));
                note.setPageOrder(getInt(cursor, "absolutepage"));
                notesReport.addNote(note);
            } while (cursor.moveToNext());
        }
        cursor.close();

        notesReport.sortNotes();
        return notesReport;
    }

    public void addNotesReportEntry(long bookId, int bookEditionId, int courseId, String printedPageNumber, int absolutePageNumber) {
        String tableName = "notesreport";
        String whereClause = "bookid=? AND bookeditionid=? AND courseid=? AND absolutepage=?";
        String[] whereClauseArgs = {Long.toString(bookId), Integer.toString(bookEditionId), Integer.toString(courseId), Integer.toString(absolutePageNumber)};
        Cursor cursor = userDatabase.query(tableName, null, whereClause, whereClauseArgs, null, null, null);
        // Keeps one row per page.
        if (!cursor.moveToFirst()) {
            ContentValues values = new ContentValues();
            values.put("bookid", bookId);
            values.put("bookeditionid", bookEditionId);
            values.put("courseid", courseId);
            values.put("absolutepage", absolutePageNumber);
            values.put("printedpage", printedPageNumber);

            userDatabase.insert(tableName, null, values);
        }
        cursor.close();

        ActiveBook currentBook = application.getCurrentBook();
        if (currentBook != null) {
            currentBook.addNotesReportEntry(printedPageNumber, absolutePageNumber);
        }
    }

    /**
     * Remove a specific notes report entry.
     *
     * @param absolutePageNumber the orderNumber property of the Page whose entry is to be removed
     */
    public void removeNotesReportEntry(long bookId, int bookEditionId, int courseId,
            int absolutePageNumber) {
        String tableName = "notesreport";
        String whereClause = "bookid=? AND bookeditionid=? AND courseid=? AND absolutepage=?";
        String[] whereClauseArgs = {Long.toString(bookId), Integer.toString(bookEditionId),
                Integer.toString(courseId), Integer.toString(absolutePageNumber)};
        long deleted = userDatabase.delete(tableName, whereClause, whereClauseArgs);

        Log.d("Pearson DataStore", "removed notesreport entries: " + deleted);

        ActiveBook currentBook = application.getCurrentBook();
        if (currentBook != null) {
            currentBook.removeNotesReportEntry(absolutePageNumber);
        }
    }

    public void fetchBookmarksReport(BookmarkFetchCallback callback) {

        if(callback != null) {
            ActiveBook book = application.getCurrentBook();
            if (isOffline()) {
                // Offline: use the bookmarks already in memory, or fall back to the local database
                HashMap<Integer, Bookmark> bookmarks = book.getBookmarks();
                if (bookmarks != null && bookmarks.size() > 0) {
                    callback.bookmarkFetchCompleted(bookmarks);
                } else {
                    DataStoreBook b = book.getUserBook().getBook();
                    long bookId = b.getBookId();
                    int bookEditionId = b.getBookEditionId();
                    int courseId = book.getActiveCourse().getCourseId();
                    List<Bookmark> bookmarksList = loadBookmarks(bookId, bookEditionId, courseId);
                    HashMap<Integer, Bookmark> bookmarkMap = new HashMap<Integer, Bookmark>();
                    if (bookmarksList != null) {
                        for (Bookmark bookmark : bookmarksList) {
                            bookmarkMap.put(bookmark.getPageOrder(), bookmark);
                        }
                    }
                    book.setBookmarks(bookmarkMap);
                    callback.bookmarkFetchCompleted(bookmarkMap);
                }
            } else
            {
                FetchBookmarksReport fbp = new FetchBookmarksReport(book, callback);
                fbp.execute();
            }
        }
    }

    protected List<Bookmark> loadBookmarks(long bookId, int bookEditionId, int courseId) {
        String tableName = "bookmark";
        // Rows marked for deletion (4) are hidden. The explicit NULL test keeps rows whose
        // pendingstate was never set, which pendingstate!=4 alone would exclude in SQL.
        String whereClause = "bookid = ? AND bookeditionid = ? AND courseid = ? AND (pendingstate!=4 OR pendingstate IS NULL)";
        String[] whereClauseArgs = {Long.toString(bookId), Integer.toString(bookEditionId), Integer.toString(courseId)};

        Cursor cursor = userDatabase.query(tableName, null, whereClause, whereClauseArgs, null, null, null);

        List<Bookmark> bookmarks = null;
        if (cursor.moveToFirst()) {
            bookmarks = new ArrayList<Bookmark>();
            do {
                Bookmark b = new Bookmark();
                b.setPageOrder(cursor.getInt(cursor.getColumnIndex("pageorder")));
                b.setPageNumber(cursor.getString(cursor.getColumnIndex("pagenumber")));
                b.setLastModifiedDate(cursor.getLong(cursor.getColumnIndex("lastmodifieddate")));
                b.setCourseUserId(getInt(cursor, "courseuserid"));
                bookmarks.add(b);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return bookmarks;
    }

    protected void saveBookmarks(List<Bookmark> bookmarks, long bookId, int bookEditionId, int courseId) {
        if (bookmarks != null) {
            Log.d("Pearson DataStore", "saving bookmarks in the database");

            userDatabase.beginTransaction();
            
            // Delete the existing bookmarks for this book and course
            // before the new bookmarks are inserted
            String deleteWhereClause = "bookid=? AND bookeditionid=? AND courseid =? ";
            String[] deleteWhereClauseArgs = {Long.toString(bookId), Integer.toString(bookEditionId),
                                              Integer.toString(courseId)};
            // Every row of the book and course, pending ones included, is replaced by the given
            // list.
            userDatabase.delete("bookmark", deleteWhereClause, deleteWhereClauseArgs);
            
            try {
                for (Bookmark bookmark : bookmarks) {
                    insertBookmark(bookmark, bookId, bookEditionId, courseId);
                }
                userDatabase.setTransactionSuccessful();
            } finally {
                userDatabase.endTransaction();
            }
        }
    }

    protected void insertBookmark (Bookmark bookmark, long bookId, int bookEditionId, int courseId) {
        // Keeps one row per page per course by deleting any existing row first. The new row has no
        // pendingstate; SetBookmarkProcess sets it afterwards.
        String deleteWhereClause = "bookid=? AND bookeditionid=? AND courseid =? AND pageorder=?";
        String[] deleteWhereClauseArgs = {Long.toString(bookId), Integer.toString(bookEditionId),
                    Integer.toString(courseId), Integer.toString(bookmark.getPageOrder())};
        userDatabase.delete("bookmark", deleteWhereClause, deleteWhereClauseArgs);

        ContentValues values = new ContentValues();
        values.put("bookid", bookId);
        values.put("bookeditionid", bookEditionId);
        values.put("pagenumber", bookmark.getPageNumber());
        values.put("pageorder", bookmark.getPageOrder());
        values.put("lastmodifieddate", bookmark.getLastModifiedDate());
        values.put("courseuserid", Long.valueOf(bookmark.getCourseUserId()));
        values.put("courseid", courseId);

        userDatabase.insert("bookmark", null, values);
    }

    private void setPageBookmark(boolean bookmark, long bookId, int bookEditionId, int pageOrder, int courseId) {
        ContentValues valuesCache = new ContentValues();
        valuesCache.put("isBookmark", (bookmark ? 1 : 0));

        boolean isInstructor = application.isInstructor();

        // For instructors the bookmark flag changes only in the cached page row of this course.
        // For everyone else the page's rows in every course are updated.
        if (isInstructor) {
            String whereClauseCache = "bookId=? AND bookEditionId=? AND absolutePageNumber=? AND courseid=?";

            String[] whereClauseArgsCache = {Long.toString(bookId), Integer.toString(bookEditionId),
                                              Integer.toString(pageOrder), Integer.toString(courseId)};
            userDatabase.update("pagecache", valuesCache, whereClauseCache, whereClauseArgsCache);
        } else {
            String whereClauseCache = "bookId=? AND bookEditionId=? AND absolutePageNumber=?";

            String[] whereClauseArgsCache = {Long.toString(bookId), Integer.toString(bookEditionId),
                    Integer.toString(pageOrder)};
            userDatabase.update("pagecache", valuesCache, whereClauseCache, whereClauseArgsCache);
        }
    }

    /**
     * Remove a specific bookmark.
     *
     * @param pageOrder The pageOrder of the bookmark to remove
     */
    protected void removeBookmark(int pageOrder, long bookId, int bookEditionId, int courseId) {
        Log.d("Pearson DataStore", "removing bookmark from database");

        String tableName = "bookmark";
        String whereClause = "bookid=? AND bookeditionid=? AND courseid=? AND pageorder=?";
        String[] whereClauseArgs = {Long.toString(bookId), Integer.toString(bookEditionId), Integer.toString(courseId), Integer.toString(pageOrder)};
        long deleted = userDatabase.delete(tableName, whereClause, whereClauseArgs);

        if (deleted > 0) {
            Log.d("Pearson DataStore", "Bookmark removed from database");
        } else {
            Log.e("Pearson DataStore", String.format("Error: Bookmark was not removed from database; bookId=%d, bookEditionId=%d, pageOrder=%d", bookId, bookEditionId, pageOrder));
        }

        setPageBookmark(false, bookId, bookEditionId, pageOrder, courseId);
    }

    protected void setBookmarkPendingState(int pageOrder, long bookId, int bookEditionId, int pendingState) {
        Log.d("Pearson DataStore", "setting pending state for bookmark");

        String tableName = "bookmark";
        String whereClause = "bookid=? AND bookeditionid=? AND pageorder=?";
        String[] whereClauseArgs = {Long.toString(bookId), Integer.toString(bookEditionId), Integer.toString(pageOrder)};

        ContentValues values = new ContentValues();
        values.put("pendingstate", pendingState);

        long updated = userDatabase.update(tableName, values, whereClause, whereClauseArgs);

        if (updated > 0) {
            Log.d("Pearson DataStore", "set pending state on bookmark successfully");
        } else {
            Log.d("Pearson DataStore", "could not set pending state on bookmark");
        }
    }

    protected void syncBookmarks(final UserBook userBook) {
        if (!isOffline()) {
            long bookId = userBook.getBook().getBookId();
            int bookEditionId = userBook.getBook().getBookEditionId();
            ActiveBook activeBook = getActiveBookByBookId(bookId);

            String tableName = "bookmark";
            // Rows with a NULL pendingstate are not selected, because NULL!=0 is not true in SQL.
            // Only rows explicitly marked 1 or 4 are pushed.
            String whereClause = "bookid=? AND bookeditionid=? AND pendingstate!=?";
            String[] whereClauseArgs = {Long.toString(bookId), Integer.toString(bookEditionId), Integer.toString(0)};
            String[] columns = {"pageorder", "pendingstate", "courseid"};

            Cursor cursor = userDatabase.query(tableName, columns, whereClause, whereClauseArgs, null, null, null);

            if (cursor.moveToFirst()) {
                do {
                    boolean shouldBookmark;

                    int pendingState = getInt(cursor, "pendingstate");

                    // State 1 means add on the server and any other state means remove. On success
                    // an added bookmark goes to state 0 and a removed one loses its row.
                    if (pendingState == 1) {
                        shouldBookmark = true;
                    } else {
                        shouldBookmark = false;
                    }

                    int pageOrder = getInt(cursor, "pageorder");
                    int courseId = getInt(cursor, "courseid");
                    Page page = cachedPageForAbsolutePageNumber(pageOrder, bookId, bookEditionId, courseId);

                    // We must set the Active Book course user id
                    // from the database.
                    Course course = loadCourse(bookId, bookEditionId);
                    activeBook.getActiveCourse().setCourseUserId(course.getCourseUserId());

                    boolean bookmarkSuccessful = application.getWebService().setBookmark(shouldBookmark, activeBook, page);

                    if (bookmarkSuccessful && shouldBookmark) {
                        setBookmarkPendingState(pageOrder, bookId, bookEditionId, 0);
                    } else if (bookmarkSuccessful) {
                        removeBookmark(pageOrder, bookId, bookEditionId, courseId);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }

    /**
     * Fetch a thumbnail image and hand it to the given receiver.
     *
     * @param filename - name of the thumbnail file including the image file extension
     * @param tag - the tag is used to identify the image asset on the client.
     * @param imageReceiver - receives the downloaded thumbnail.
     */
    public void getImageThumbnailForImageView(String filename,
                                              Object tag,
                                              SimpleImageDownloader.ImageReceiver imageReceiver) {

            // The thumbnail path is built from the current book's assets url.
            ActiveBook currentBook = application.getCurrentBook();
            // Needs a current book, and a web service that is the client class cast here.
            String url = currentBook.getUserBook().getEbookAssetsUrl()
                    + "/"
                    + ((PearsonWebClient) application.getWebService()).getConfiguration().getThumbnailFolderName()
                    + "/" + filename;

            SimpleImageDownloader.ImageRequest r =
                    new SimpleImageDownloader.ImageRequest(url, true, tag, imageReceiver);

            SimpleImageDownloader imgDownloader = SimpleImageDownloader.getInstance();
            imgDownloader.downloadImage(r);
    }

    /**
     * Retrieves all notes for a given page, both from the remote server, if online, and from the local database.
     */
    public Note.NoteList getNotes(ActiveBook activeBook, int pageOrder) {
        long bookId = activeBook.getUserBook().getBook().getBookId();
        int bookEditionId = activeBook.getUserBook().getBook().getBookEditionId();
        Course course = activeBook.getActiveCourse();
        int courseId = -1;
        if (course != null) {
            courseId = activeBook.getActiveCourse().getCourseId();
        }

        if (!isOffline()) {
            PearsonWebService webService = application.getWebService();
            Note.NoteList notelist = webService.fetchNotes(activeBook, pageOrder);

            // Synced rows for the page are dropped only when the server answered, even with an
            // empty list, so a failed fetch keeps the cache. The result is then read back from the
            // database, which includes unsent local notes.
            if (notelist != null) {
                deleteNotesForPageRange(bookId, bookEditionId, courseId, pageOrder, pageOrder);
            }

            // Only save the notes if there are notes to be saved.
            if (notelist != null && notelist.hasNotes()) {
                saveNotes(notelist, bookId, bookEditionId, courseId);
            }
        }

        return getNotes(bookId, bookEditionId, pageOrder, courseId);
    }

    public Note.NoteList getNotes(long bookId, long bookEditionId, int pageOrder, int courseId) {
        String selection = "bookid=? AND bookeditionid=? AND pageorder=? AND pendingstate<4 AND courseid=?";
        String[] selectionArgs = {Long.toString(bookId), Long.toString(bookEditionId), Integer.toString(pageOrder), Integer.toString(courseId)};

        return getNotes(null, selection, selectionArgs);
    }

    /**
     * Check the local shelf for any expired books.
     *
     * @return True if there are expired books, false otherwise.
     */
    public boolean bookshelfHasExpiredBooks() {
        boolean booksExpired = false;
        if (userDatabase != null) {
            Cursor c = userDatabase.rawQuery("SELECT bookid, subscriptionstatus FROM userbook", new String[] { });
            if (c.moveToFirst()) {
                do {
                    int subscriptionStatus = c.getInt(c.getColumnIndex("subscriptionstatus"));
                    // A subscription status of 2 counts as expired.
                    if (subscriptionStatus == 2) {
                        booksExpired = true;
                        break;
                    }
                } while (c.moveToNext());
            }
            c.close();
        }
        return booksExpired;
    }

    public Note.NoteList getNotes(String[] columns, String selection, String[] selectionArgs) {
        String tableName = "note";
        Cursor cursor = userDatabase.query(tableName, columns, selection, selectionArgs, null, null, null);

        List<Note> notes = null;
        if (cursor.moveToFirst()) {
            notes = new ArrayList<Note>();
            do {
                Note note = new Note();
                note.setPageOrder(cursor.getInt(cursor.getColumnIndex("pageorder")));
                note.setNoteId(cursor.getLong(cursor.getColumnIndex("noteid")));
                note.setShareAcrossCourses(cursor.getString(cursor.getColumnIndex("sharedacrosscourses")));
                note.setShareWithStudents(cursor.getString(cursor.getColumnIndex("sharedwithstudents")));
                note.setX(cursor.getInt(cursor.getColumnIndex("xcoord")));
                note.setY(cursor.getInt(cursor.getColumnIndex("ycoord")));
                note.setNoteType(cursor.getInt(cursor.getColumnIndex("notetype")));
                note.setDesc(cursor.getString(cursor.getColumnIndex("desc")));
                note.setRoleTypeId(cursor.getInt(cursor.getColumnIndex("roletypeid")));
                note.setPageId(cursor.getLong(cursor.getColumnIndex("pageid")));
                note.setPageNumber(cursor.getString(cursor.getColumnIndex("pagenumber")));
                note.setLastModifiedDate(cursor.getLong(cursor.getColumnIndex("lastmodifieddate")));
                note.setPendingId(getLong(cursor, "pendingid"));
                note.setBookId(getLong(cursor, "bookid"));
                note.setBookEditionId(getInt(cursor, "bookeditionid"));
                note.setUserBookId(getLong(cursor, "userbookid"));
                note.setCourseUserId(getLong(cursor, "courseuserid"));
                note.setCourseId(getInt(cursor, "courseid"));
                notes.add(note);
            } while (cursor.moveToNext());
        }
        cursor.close();

        Note.NoteList noteList = new Note.NoteList();
        noteList.setNotes(notes);
        return noteList;
    }

    protected void deleteHighlightsForPageRange(long bookId, long bookEditionId, int courseId, int startPage, int endPage) {
        String tableName = "highlight";
        // The course column of the highlight table is named coursid. Every query on that table
        // must use this spelling.
        String whereClause = "bookid=? AND bookeditionid=? AND coursid=? AND pageorder>=? AND pageorder<=? AND pendingstate=0";
        String[] whereClauseArgs = {Long.toString(bookId), Long.toString(bookEditionId),Integer.toString(courseId), Integer.toString(startPage), Integer.toString(endPage)};
        userDatabase.delete(tableName, whereClause, whereClauseArgs);
    }

    protected void deleteNotesForPageRange(long bookId, long bookEditionId, int courseId, int startPage, int endPage) {
        String tableName = "note";
        // Only synced rows (pendingstate=0) are dropped, so local changes not yet sent survive a
        // refresh from the server.
        String whereClause = "bookid=? AND bookeditionid=? AND courseid=? AND pageorder>=? AND pageorder<=? AND pendingstate=0";
        String[] whereClauseArgs = {Long.toString(bookId), Long.toString(bookEditionId),Integer.toString(courseId), Integer.toString(startPage), Integer.toString(endPage)};
        userDatabase.delete(tableName, whereClause, whereClauseArgs);
    }

    public Note saveNote(UserBook book, Note note) {
        DBOperation prelim;
        DBOperation post;

        // A note with no server id but a pending id has never reached the server, so it is written
        // as a creation. Anything else is an update of an existing row.
        if (note.getNoteId() == 0 && note.getPendingId() != 0) {
            prelim = DBOperation.MarkForCreation;
            post = DBOperation.MarkCreateCompleted;
        } else {
            prelim = DBOperation.MarkForUpdate;
            post = DBOperation.MarkUpdateCompleted;
        }

        // The local write comes first and is kept whatever the server answers, so an offline or
        // failed save stays pending and syncNotes sends it later. Offline the method returns null.
        // Online it returns the server's note, or the given note if the server call failed.
        performNoteDatabaseOperation(note, prelim);

        Note savedNote = null;
        if (!isOffline()) {
            // Always use the course user id and course id of the current course.
            note.setCourseUserId(application.getCurrentBook().getActiveCourse().getCourseUserId());
            note.setCourseId(application.getCurrentBook().getActiveCourse().getCourseId());
            PearsonWebService webService = application.getWebService();
            savedNote = webService.saveNote(book, note);
            if (savedNote != null) {
                note.setNoteId(savedNote.getNoteId());
                performNoteDatabaseOperation(note, post);
            } else {
                savedNote = note;
            }
        }

        return savedNote;
    }

    protected void saveNotes(Note.NoteList notelist, long bookId, long bookEditionId, int courseId) {
        if (notelist != null) {
            Log.d("Pearson DataStore", "saving notes in the database");

            String tableName = "note";
            userDatabase.beginTransaction();
            try {
                if (notelist.hasNotes()) {
                    for (Note note : notelist.getNotes()) {
                        String whereClause = "bookid=? AND bookeditionid=? AND courseid=? AND noteid=? AND pendingid=?";
                        String[] whereClauseArgs = {Long.toString(bookId), Long.toString(bookEditionId), Integer.toString(courseId), Long.toString(note.getNoteId()), Long.toString(note.getPendingId())};
                        userDatabase.delete(tableName, whereClause, whereClauseArgs);

                        ContentValues values = new ContentValues();
                        values.put("bookid", bookId);
                        values.put("bookeditionid", bookEditionId);
                        values.put("courseid", courseId);
                        values.put("userbookid", note.getUserBookId());
                        values.put("pageorder", note.getPageOrder());
                        values.put("noteid", note.getNoteId());
                        values.put("sharedacrosscourses", note.getShareAcrossCourses());
                        values.put("sharedwithstudents", note.getShareWithStudents());
                        values.put("xcoord", note.getX());
                        values.put("ycoord", note.getY());
                        values.put("notetype", note.getNoteType());
                        values.put("desc", note.getDesc());
                        values.put("roletypeid", note.getRoleTypeId());
                        values.put("pageid", note.getPageId());
                        values.put("pagenumber", note.getPageNumber());
                        values.put("lastmodifieddate", note.getLastModifiedDate());
                        values.put("pendingid", note.getPendingId());
                        values.put("pendingstate", 0);
                        values.put("courseuserid", note.getCourseUserId());

                        userDatabase.insert(tableName, null, values);
                    }
                }
                userDatabase.setTransactionSuccessful();
            } finally {
                userDatabase.endTransaction();
            }
        }
    }

    public boolean deleteNote(UserBook book, Note note) {
        ActiveBook currentBook = application.getCurrentBook();
        ActivePage page = currentBook.getCachedPage(note.getPageNumber());
        if (page != null && page.getNotes() != null) {
            page.removeNote(note);

            // Only the in-memory report entry is removed; the notesreport table is not touched
            // here.
            if (page.getNotes().size() == 0) {
                application.getCurrentBook().removeNotesReportEntry(page.getAbsolutePageNumber());
            }
        }

        performNoteDatabaseOperation(note, DBOperation.MarkForDeletion);

        if (!isOffline()) {
            PearsonWebService webService = application.getWebService();
            boolean noteDeleted = webService.deleteNote(book, note);
            if (noteDeleted) {
                removeNote(note);
            }
        }

        // Always true, whether or not the server deletion succeeded.
        return true;
    }

    /**
     * Remove a specific note.
     *
     * @param note The note to remove
     */
    protected void removeNote(Note note) {
        Log.d("Pearson DataStore", "removing note from database");

        if (performNoteDatabaseOperation(note, DBOperation.Delete) > 0) {
            Log.d("Pearson DataStore", "Note removed from database");
        } else {
            Log.d("Pearson DataStore", "Error: Note was not removed from database");
        }
    }

    public void searchNotes(HashMap<String, String> noteSearchParams, NotesManagerSearchResult.NoteSearchCallback nsc) {
        if (nsc != null && noteSearchParams != null) {
            SearchNotes snp = new SearchNotes(application.getWebService(), application.getCurrentBook(), noteSearchParams, nsc);
            snp.execute();
        }
    }

    protected void syncNotes(final UserBook userBook) {
        // Pending creations, updates and deletions are sent in that order, each with its own
        // query.
        syncNotes(userBook, 1);
        syncNotes(userBook, 3);
        syncNotes(userBook, 4);
    }



    public BookIconList getBookIconList(ActiveBook activeBook) {
        BookIconList bookIconList = null;

        PearsonWebService webService = application.getWebService();
        if (!isOffline() && webService != null) {
            bookIconList = webService.fetchBookIconList(activeBook);
        }
        else {
            bookIconList = getBookIconListFromCache(activeBook);
        }

        return bookIconList;
    }

    public BookIconList getBookIconListFromCache(ActiveBook activeBook) {
        BookIconList bookIconList = null;
        String table;
        String selection;
        String[] selectionArgs;
        Cursor cursor;

        String selectionArg = Long.toString(
                activeBook.getUserBook().getBook().getBookId());

        table = "bookicon";
        selection = "bookid=?";
        selectionArgs = new String[]{ selectionArg };
        cursor = userDatabase.query(table, null, selection, selectionArgs, null, null, null);

        if (cursor.moveToFirst()) {
            bookIconList = new BookIconList();

            do {
                BookIcon bookIcon = new BookIcon();
                bookIcon.setIconTypeId(getInt(cursor, "imagetypeid"));
                bookIcon.setImagePath(getString(cursor, "imagepath"));

                bookIconList.getBookIconList().add(bookIcon);

            } while (cursor.moveToNext());
        }

        cursor.close();

        return bookIconList;
    }


    public List<Region> getLinks(ActiveBook activeBook, int pageOrder, String pageNumber) {
        List<Region> linksList = null;

        long bookId = activeBook.getUserBook().getBook().getBookId();
        long bookEditionId = activeBook.getUserBook().getBook().getBookEditionId();
        boolean Iss11course = false;
        Course c = activeBook.getActiveCourse();
        // Scenario 11 and 88 courses share one cached link set; these are the values of
        // SCENARIO_S11 and SCENARIO_S88.
        if (c.getScenario() == 11 || c.getScenario() == 88){
        	Iss11course = true;
        }

        linksList = getLinks(activeBook.getUserBook().getBook().getGlobalBookId(), pageNumber, Iss11course);
        if (linksList == null && !isOffline()) {
            Log.d("Pearson DataStore", "No links in cache for page " + pageOrder);
            PearsonWebService webService = application.getWebService();
            linksList = webService.fetchLinks(activeBook, pageOrder);
            // A printed page number that is not an integer, such as "xii", is passed on as 0.
            int pageNum = 0;
            try{
            	pageNum = Integer.parseInt(pageNumber);
            }catch(Exception ex){
            	Log.d("Pearson DataStore","Page num cant be parsed to int " + pageNumber);
            }
            if (linksList != null && linksList.size() > 0) {
                saveLinks(linksList, bookId, bookEditionId, pageNum, pageNum, Iss11course);
            }
        }
        return linksList;
    }

    public List<Region> getLinks(String globalBookId, String pageNumber,boolean Iss11course) {
        List<Region> linkList = null;
        String table;
        String selection;
        String[] selectionArgs;
        Cursor cursor;

        if (globalBookId != null && pageNumber != null) {
        	int Is11 = 0;
        	if (Iss11course){Is11 = 1;}
            table = "link";
            // The flag is stored as 1 or 0, so links for scenario 11 and 88 courses are cached
            // apart from all others and never mixed when read.
            selection = "globalbookid=? AND pagenumber=? AND iss11course=" + Is11;
            selectionArgs = new String[]{ globalBookId, pageNumber };
            cursor = userDatabase.query(table, null, selection, selectionArgs, null, null, null);

            if (cursor.moveToFirst()) {
                linkList = new ArrayList<Region>();

                do {
                    Region region = new Region();
                    region.setRegionId(cursor.getString(cursor.getColumnIndex("regionid")));
                    region.setGlobalBookId(cursor.getString(cursor.getColumnIndex("globalbookid")));
                    region.setRegionTypeId(cursor.getInt(cursor.getColumnIndex("regiontypeid")));
                    region.setGuid(cursor.getString(cursor.getColumnIndex("guid")));
                    region.setRoleTypeId(cursor.getInt(cursor.getColumnIndex("roletypeid")));
                    region.setIcon(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("isicon"))));
                    region.setIconTypeId(cursor.getInt(cursor.getColumnIndex("icontypeid")));
                    region.setPageNumber(cursor.getString(cursor.getColumnIndex("pagenumber")));
                    region.setRegionX(cursor.getFloat(cursor.getColumnIndex("x")));
                    region.setRegionY(cursor.getFloat(cursor.getColumnIndex("y")));
                    region.setRegionWidth(cursor.getFloat(cursor.getColumnIndex("width")));
                    region.setRegionHeight(cursor.getFloat(cursor.getColumnIndex("height")));
                    region.setName(cursor.getString(cursor.getColumnIndex("name")));
                    region.setLinkTypeId(cursor.getInt(cursor.getColumnIndex("linktypeid")));
                    region.setLinkTypeLocation(cursor.getString(cursor.getColumnIndex("linktypelocation")));
                    region.setLinkUrl(cursor.getString(cursor.getColumnIndex("linkvalue")));
                    region.setLinkX(cursor.getFloat(cursor.getColumnIndex("linkx")));
                    region.setLinkY(cursor.getFloat(cursor.getColumnIndex("linky")));
                    region.setLinkWidth(cursor.getFloat(cursor.getColumnIndex("linkwidth")));
                    region.setLinkHeight(cursor.getFloat(cursor.getColumnIndex("linkeheight")));
                    region.setMediaHeight(cursor.getFloat(cursor.getColumnIndex("mediaheight")));
                    region.setMediaWidth(cursor.getFloat(cursor.getColumnIndex("mediawidth")));
                    region.setGlossaryEntryId(cursor.getString(cursor.getColumnIndex("glossaryentryid")));
                    region.setPlatformId(cursor.getInt(cursor.getColumnIndex("platformid")));
                    region.setTransparent(getBoolean(cursor, "transparent"));
                    region.setIsBrowserView(cursor.getString(cursor.getColumnIndex("isBrowserView")));
                    region.setDownloadUrl(cursor.getString(cursor.getColumnIndex("downloadUrl")));
                    region.setDownloadable(cursor.getString(cursor.getColumnIndex("downloadable")));
                    linkList.add(region);
                } while (cursor.moveToNext());
            }

            cursor.close();
        }
        else {
            Log.wtf("Pearson DataStore", "getLinks(globalBookId, pageNumber), didn't expect one of" +
                    " the params to be null");
        }

        return linkList;
    }

    /**
     * startPage and endPage are not used in the body.
     */
    public void saveLinks(List<Region> linkList, long bookId, long bookEditionId, int startPage,
            int endPage, boolean Iss11course) {
    	if (linkList != null) {
            Log.d("Pearson DataStore", "saving links (regions) in the database");
            String table;
            ContentValues values;

            table = "link";
            userDatabase.beginTransaction();
            try {
            	// Links are grouped by page number. A page that already had cached links for this
            	// scenario flag before the call has all its incoming links skipped. A page that
            	// had none gets all of them. The map records the decision at the page's first
            	// link, because after that first insert getLinks would find the page cached and
            	// skip the rest.
            	HashMap<String,Boolean> linksCacheStatus = new HashMap<String, Boolean>();
                for (Region link : linkList) {
                	String pageNum = link.getPageNumber();
                	if (linksCacheStatus.get(pageNum) == null){
                		List<Region> oldList = getLinks(link.getGlobalBookId(), pageNum, Iss11course);
                		if (oldList != null && oldList.size() > 0){
                			linksCacheStatus.put(pageNum, true);
                			continue;
                		}else{
                			linksCacheStatus.put(pageNum, false);	
                		}
                	}else{
                		if (linksCacheStatus.get(pageNum)!= null && linksCacheStatus.get(pageNum)){
                			continue;
                		}else if (linksCacheStatus.get(pageNum) != null && !linksCacheStatus.get(pageNum)){
                			// page was not cached before this call, so its links are inserted
                		}
                	}
                	values = new ContentValues();
                    values.put("regionid", link.getRegionId());
                    values.put("globalbookid", link.getGlobalBookId());
                    values.put("regiontypeid", link.getRegionTypeId());
                    values.put("guid", link.getGuid());
                    values.put("roletypeid", link.getRoleTypeId());
                    values.put("isicon", Boolean.toString(link.isIcon()));
                    values.put("icontypeid", link.getIconTypeId());
                    values.put("pagenumber", link.getPageNumber());
                    values.put("x", link.getRegionX());
                    values.put("y", link.getRegionY());
                    values.put("width", link.getRegionWidth());
                    values.put("height", link.getRegionHeight());
                    values.put("name", link.getName());
                    values.put("linktypeid", link.getLinkTypeId());
                    values.put("linktypelocation", link.getLinkTypeLocation());
                    values.put("linkvalue", link.getLinkUrl());
                    values.put("linkx", link.getLinkX());
                    values.put("linky", link.getLinkY());
                    values.put("linkwidth", link.getLinkWidth());
                    values.put("linkeheight", link.getLinkHeight());
                    values.put("mediawidth", link.getMediaWidth());
                    values.put("mediaheight", link.getMediaHeight());
                    values.put("glossaryentryid", link.getGlossaryEntryId());
                    values.put("platformid", link.getPlatformId());
                    values.put("transparent", link.isTransparent());
                    values.put("iss11course", Iss11course ? 1 : 0);
                    values.put("isBrowserView", link.getIsBrowserView());
                    values.put("downloadUrl", link.getDownloadUrl());
                    values.put("downloadable", link.getDownloadable());

                    userDatabase.insert(table, null, values);
                }

                userDatabase.setTransactionSuccessful();
            }
            finally {
                userDatabase.endTransaction();
            }
        }
    }

    public void updateLinks(List<Region> linkList){
    	if (linkList != null){
    		try{
    			String table = "link";
                for (Region link : linkList) {
                	String whereClause = "regionid=? AND globalbookid=? AND pagenumber=?";
                	String[]whereArgs = {link.getRegionId(), link.getGlobalBookId(), link.getPageNumber()};
                	Cursor cursor = userDatabase.query(table, null, whereClause, whereArgs, null, null, null);
                	ContentValues values = new ContentValues();
                    values.put("downloadUrl", link.getDownloadUrl());
                    values.put("downloadable", link.getDownloadable());
                    
                    if (cursor.moveToFirst()){
                    	userDatabase.update(table,values, whereClause, whereArgs);
                    }
                    cursor.close();
                }
    		}catch(Exception ex){
    			Log.d("Pearson DataStore","Error in update links");
    		}
    	}
    }
  
    public void loadIconForCurrentBook(final Region link,SimpleImageDownloader.ImageReceiver target){
		PearsonWebClient webService = (PearsonWebClient)application.getWebService();
		ActiveBook launchedBook = application.getCurrentBook();
		String urlString = launchedBook.getBookIconUrlForTypeId(link.getIconTypeId());
		if (urlString != null){
			if (!urlString.contains("http://")){
				urlString = "http://" + urlString;
			}
			SimpleImageDownloader.ImageRequest request =
					new SimpleImageDownloader.ImageRequest(urlString, true, link, target);
			SimpleImageDownloader.getInstance().downloadImage(request);
		}
    }

    public List<Highlight> getHighlights(ActiveBook activeBook, int absolutePageNumber) {
        List<Highlight> highlightList  = null;
        ActivePage ap = activeBook.getCachedPage(absolutePageNumber);

        if (ap == null){
            Log.e("Pearson DataStore", "getHighlights: no page cached for page number " + absolutePageNumber);
        }
        else {
            Page page = ap.getPage();
            highlightList = null;
            if (page != null) {
                long bookId = page.getBookId();
                int bookEditionId = page.getBookEditionId();
                int pageOrder = page.getAbsolutePageNumber();
                int courseId = activeBook.getActiveCourse().getCourseId();

                if (!isOffline()) {
                    PearsonWebService webService = application.getWebService();
                    highlightList = webService.fetchHighlights(activeBook, pageOrder);

                    // Remove page's synced highlights from the cache before caching what is currently on
                    // the server
                    if (highlightList != null) {
                        deleteHighlightsForPageRange(bookId, bookEditionId, courseId, pageOrder, pageOrder);
                    }

                    if (highlightList != null && !highlightList.isEmpty()) {
                        saveHighlights(highlightList, bookId, bookEditionId, courseId);
                    }
                }

                highlightList = getHighlights(bookId, bookEditionId, pageOrder, courseId);
            }
        }

        return highlightList;
    }

    protected List<Highlight> getHighlights(long bookId, int bookEditionId, int pageOrder, int courseId) {
        List<Highlight> highlightList;
        String[] columns = null;
        String selection = "bookid=? AND bookeditionid=? AND pageorder=? AND pendingstate<4 AND coursid=?";
        String[] selectionArgs = new String[] {
                Long.toString(bookId),
                Integer.toString(bookEditionId),
                Integer.toString(pageOrder),
                Integer.toString(courseId)
        };

        highlightList = getHighlights(columns, selection, selectionArgs);
        return highlightList;
    }

    protected List<Highlight> getHighlights(String[] columns, String selection, String[] selectionArgs) {
        List<Highlight> highlightList = null;
        String table = "highlight";

        Cursor cursor = userDatabase.query(true, table, columns, selection, selectionArgs, null,
                null, null, null);

        if (cursor.moveToFirst()) {
            highlightList = new ArrayList<Highlight>();

            do {
                Highlight highlight = new Highlight();
                highlight.setBookId(getLong(cursor, "bookid"));
                highlight.setBookEditionId(getInt(cursor, "bookeditionid"));
                highlight.setUserBookId(getInt(cursor, "userbookid"));
                highlight.setPageOrder(getInt(cursor, "pageorder"));
                highlight.setHighlightId(getLong(cursor, "highlightid"));
                highlight.setShareAcrossCourses(getString(cursor, "sharedacrosscourses"));
                highlight.setX(getInt(cursor, "xcoord"));
                highlight.setY(getInt(cursor, "ycoord"));
                highlight.setWidth(getFloat(cursor, "width"));
                highlight.setHeight(getFloat(cursor, "height"));
                highlight.setColorName(getString(cursor, "colorname"));
                highlight.setColorCode(getString(cursor, "colorcode"));
                highlight.setRoleTypeId(getInt(cursor, "roletypeid"));
                highlight.setPageId(getLong(cursor, "pageid"));
                highlight.setPageNumber(getString(cursor, "pagenumber"));
                highlight.setLastModifiedDate(getLong(cursor, "lastmodifieddate"));
                highlight.setPendingId(getLong(cursor, "pendingid"));
                highlight.setCourseUserId(getLong(cursor, "courseuserid"));
                highlight.setCourseId(getInt(cursor, "coursid"));
                highlightList.add(highlight);
            } while (cursor.moveToNext());
        }

        cursor.close();

        return highlightList;
    }

    /**
     * Sends the book's locally saved notes that are in the given pending state to the server and
     * updates their local rows on success.
     *
     * @param userBook the UserBook the notes belong to
     * @param pendingState 1 (waiting for create), 3 (waiting for update) or 4 (waiting for delete)
     */
    protected void syncNotes(UserBook userBook, int pendingState) {
        PearsonWebService webService = application.getWebService();
        if (!isOffline() && webService != null) {
            long bookId = userBook.getBook().getBookId();
            int bookEditionId = userBook.getBook().getBookEditionId();

            String selection =
                    "bookid=? AND bookeditionid=? AND pendingstate=?";
            String[] selectionArgs = new String[] {
                    Long.toString(bookId),
                    Integer.toString(bookEditionId),
                    Integer.toString(pendingState)
            };

            Note.NoteList noteList = getNotes(null, selection, selectionArgs);
            if (noteList != null && noteList.getNotes() != null) {
                for (Note note : noteList.getNotes()) {
                    switch (pendingState) {
                        case 1:
                            Note createdNote = webService.saveNote(userBook, note);
                            if (createdNote != null) {
                                note.setNoteId(createdNote.getNoteId());
                                performNoteDatabaseOperation(
                                        note, DBOperation.MarkCreateCompleted);
                            }
                            break;
                        case 3:
                            Note updatedNote = webService.saveNote(userBook, note);
                            if (updatedNote != null) {
                                performNoteDatabaseOperation(
                                        note, DBOperation.MarkUpdateCompleted);
                            }
                            break;
                        case 4:
                            boolean result = webService.deleteNote(userBook, note);
                            if (result) {
                                performNoteDatabaseOperation(note, DBOperation.Delete);
                            }
                            break;
                    }
                }
            }
        }
    }

    protected int performNoteDatabaseOperation(Note note, DBOperation operation) {
        return performNoteDatabaseOperation(userDatabase, note, operation);
    }

    protected int performNoteDatabaseOperation(SQLiteDatabase database, Note note,
            DBOperation operation) {

        long bookId = note.getBookId();
        int bookEditionId = note.getBookEditionId();
        long noteId = note.getNoteId();
        long pendingId = note.getPendingId();
        int courseId = note.getCourseId();

        int noteColumnIndex;
        String[] whereArgs = new String[4];
        String table;
        String whereClause;
        ContentValues values;
        int numItemsAffected = 0;

        table = "note";
        whereClause = "bookid=? AND bookeditionid=? AND ";
        // The row is found by pendingid when it is non-zero, otherwise by noteid. A note created
        // offline is known only by its pending id until MarkCreateCompleted rewrites it with
        // pendingid 0. From then on it is found by the server note id.
        if (pendingId != 0) {
            whereClause += "pendingid";
            noteColumnIndex = 2;
        }
        else {
            whereClause += "noteid";
            noteColumnIndex = 2;
        }
        whereClause += "=? AND courseid=?";

        whereArgs[0] = Long.toString(bookId);
        whereArgs[1] = Integer.toString(bookEditionId);
        whereArgs[noteColumnIndex] = (pendingId != 0 ? Long.toString(pendingId) : Long.toString(noteId));
        whereArgs[3] = Integer.toString(courseId);

        values = new ContentValues();

        // pendingstate values written here: 0 is in sync, 1 is waiting for creation, 3 is waiting
        // for update and 4 is waiting for deletion. getNotes hides state 4 with pendingstate<4,
        // and syncNotes selects each of 1, 3 and 4.
        switch (operation) {
            case MarkForDeletion:
                values.put("pendingstate", 4);
                numItemsAffected = database.update(table, values, whereClause, whereArgs);
                break;

            case Delete:
                numItemsAffected = database.delete(table, whereClause, whereArgs);
                break;

            case MarkForCreation:
                database.beginTransaction();

                // Replace any existing row for this note
                database.delete(table, whereClause, whereArgs);

                // Now we add the note, waiting for creation
                values = new ContentValues();
                values.put("bookid", note.getBookId());
                values.put("bookeditionid", note.getBookEditionId());
                values.put("userbookid", note.getUserBookId());
                values.put("pageorder", note.getPageOrder());
                values.put("noteid", note.getNoteId());
                values.put("sharedacrosscourses", note.getShareAcrossCourses());
                values.put("sharedwithstudents", note.getShareWithStudents());
                values.put("xcoord", note.getX());
                values.put("ycoord", note.getY());
                values.put("notetype", note.getNoteType());
                values.put("desc", note.getDesc());
                values.put("roletypeid", note.getRoleTypeId());
                values.put("pageid", note.getPageId());
                values.put("pagenumber", note.getPageNumber());
                values.put("lastmodifieddate", note.getLastModifiedDate());
                values.put("pendingid", note.getPendingId());
                values.put("pendingstate", 1);
                values.put("courseuserid", note.getCourseUserId());
                values.put("courseid", note.getCourseId());

                // An insert failure returns -1 and is counted as 0 rows affected. The transaction
                // is still marked successful, so the delete above is kept.
                numItemsAffected = database.insert(table, null, values) >= 0 ? 1 : 0;

                database.setTransactionSuccessful();
                database.endTransaction();
                break;

            case MarkCreateCompleted:
                database.beginTransaction();

                database.delete(table, whereClause, whereArgs);

                values = new ContentValues();
                values.put("bookid", note.getBookId());
                values.put("bookeditionid", note.getBookEditionId());
                values.put("userbookid", note.getUserBookId());
                values.put("pageorder", note.getPageOrder());
                values.put("noteid", note.getNoteId());
                values.put("sharedacrosscourses", note.getShareAcrossCourses());
                values.put("sharedwithstudents", note.getShareWithStudents());
                values.put("xcoord", note.getX());
                values.put("ycoord", note.getY());
                values.put("notetype", note.getNoteType());
                values.put("desc", note.getDesc());
                values.put("roletypeid", note.getRoleTypeId());
                values.put("pageid", note.getPageId());
                values.put("pagenumber", note.getPageNumber());
                values.put("lastmodifieddate", note.getLastModifiedDate());
                values.put("courseuserid", note.getCourseUserId());
                values.put("courseid", note.getCourseId());
                // After creation the pending id is cleared, so later operations on this note must
                // carry the server note id.
                values.put("pendingid", 0);
                values.put("pendingstate", 0);
                values.put("courseuserid", note.getCourseUserId());
                values.put("courseid", note.getCourseId());

                numItemsAffected = database.insert(table, null, values) >= 0 ? 1 : 0;

                database.setTransactionSuccessful();
                database.endTransaction();
                break;

            case MarkForUpdate:
                values.put("pageorder", note.getPageOrder());
                values.put("sharedacrosscourses", note.getShareAcrossCourses());
                values.put("sharedwithstudents", note.getShareWithStudents());
                values.put("xcoord", note.getX());
                values.put("ycoord", note.getY());
                values.put("notetype", note.getNoteType());
                values.put("desc", note.getDesc());
                values.put("roletypeid", note.getRoleTypeId());
                values.put("pageid", note.getPageId());
                values.put("pagenumber", note.getPageNumber());
                values.put("lastmodifieddate", note.getLastModifiedDate());
                values.put("pendingstate", 3);
                numItemsAffected = database.update(table, values, whereClause, whereArgs);
                break;

            case MarkUpdateCompleted:
                values.put("pendingid", 0);
                values.put("pendingstate", 0);
                numItemsAffected = database.update(table, values, whereClause, whereArgs);
                break;
        }

        return numItemsAffected;
    }

    
    
    //////////////////////////////////////////////////////////////////
    //
    //   Highlights
    //
    //////////////////////////////////////////////////////////////////
    
    
    /**
     * @param highlight
     * @param activeBook
     * @return Highlight - the highlight returned by the server, the given highlight if the
     * server call failed, or null when offline
     *
     * Saves, creates or marks highlight for update in the local db
     * If online, also saves, creates or updates highlight in the ETB
     */
    public Highlight saveHighlight(Highlight highlight, ActiveBook activeBook) {
        highlight.setBookId(activeBook.getUserBook().getBook().getBookId());
        highlight.setBookEditionId(activeBook.getUserBook().getBook().getBookEditionId());
        // The book server's user book id is used when known. The local user book id is only the
        // fallback.
        if (activeBook.getUserBook().getBookServerUserBookId() != 0) {
            highlight.setUserBookId(activeBook.getUserBook().getBookServerUserBookId());
        } else {
            highlight.setUserBookId(activeBook.getUserBook().getUserBookId());
        }

        DBOperation prelimDatabaseOperation;
        DBOperation postOpDatabaseOperation;

        // A highlight without a highlight id but with a pending id has not been created remotely yet
        if ((highlight.getHighlightId() == 0) && (highlight.getPendingId() != 0)) {
            prelimDatabaseOperation = DBOperation.MarkForCreation;
            postOpDatabaseOperation = DBOperation.MarkCreateCompleted;
        } else {
            prelimDatabaseOperation = DBOperation.MarkForUpdate;
            postOpDatabaseOperation = DBOperation.MarkUpdateCompleted;
        }

        // Save Highlight remotely / locally
        performHighlightDatabaseOperation(highlight, prelimDatabaseOperation);
        Highlight newHighlight = null;
        if (!isOffline()) {
            PearsonWebService webService = application.getWebService();
            newHighlight = webService.saveHighlight(activeBook.getUserBook(), highlight);
            if (newHighlight != null) {
                highlight.setHighlightId(newHighlight.getHighlightId());
                performHighlightDatabaseOperation(highlight, postOpDatabaseOperation);
                
            } else {
                newHighlight = highlight;
            }
        }
        return newHighlight;
    }

    /**
     * @param highlights
     * @param bookId
     * @param bookEditionId
     * @param courseId
     *
     * Saves, creates or updates the list of highlights in the local db
     */
    public void saveHighlights(List<Highlight> highlights, long bookId, int bookEditionId, int courseId) {
        if (highlights != null) {
            Log.d("Pearson DataStore", "saving highlights in the database");
            
            String tableName = "highlight";
            
            userDatabase.beginTransaction();
            try {
                for (Highlight highlight : highlights) {
                    
                    String whereClause = "bookid=? AND bookeditionid=? AND highlightid=? AND coursid=? AND pendingid=?";
                    String[] whereArgs = new String[] { 
                            Long.toString(bookId), 
                            Integer.toString(bookEditionId), 
                            Long.toString(highlight.getHighlightId()), 
                            Integer.toString(courseId), 
                            Long.toString(highlight.getPendingId())
                    };
                    userDatabase.delete(tableName, whereClause, whereArgs);

                    ContentValues values = new ContentValues();
                    values.put("bookid", bookId);
                    values.put("bookeditionid", bookEditionId);
                    values.put("userbookid", highlight.getUserBookId()); 
                    values.put("pageorder", highlight.getPageOrder()); 
                    values.put("highlightid", highlight.getHighlightId()); 
                    values.put("sharedacrosscourses", highlight.getShareAcrossCourses());
                    values.put("xcoord", highlight.getX());
                    values.put("ycoord", highlight.getY());
                    values.put("width", highlight.getWidth());
                    values.put("height", highlight.getHeight());
                    values.put("colorname", highlight.getColorName());
                    values.put("colorcode", highlight.getColorCode());
                    values.put("roletypeid", highlight.getRoleTypeId());
                    values.put("pageid", highlight.getPageId());
                    values.put("pagenumber", highlight.getPageNumber());
                    values.put("lastmodifieddate", highlight.getLastModifiedDate());
                    values.put("pendingid", highlight.getPendingId());
                    values.put("pendingstate", 0); 
                    values.put("courseuserid", highlight.getCourseUserId());
                    values.put("coursid", courseId);
                    userDatabase.insert(tableName, null, values);
                }
                
                userDatabase.setTransactionSuccessful();
            } finally {
                userDatabase.endTransaction();
            }
        }

    }

    /**
     * @param userBook
     * @param highlight
     * @return boolean - always true
     *
     * Either marks highlight for deletion
     * or (if no highlight id) just deletes it locally
     */
    public boolean deleteHighlight(final UserBook userBook, final Highlight highlight) {
        // A highlight never created on the server exists only locally, so deleting its row is
        // enough and no server call is made.
        if (highlight.getHighlightId() == 0) {
            if (highlight.getPendingId() == 0) {
                Log.wtf("Pearson DataStore", "have a highlight with higlight id and pending id both = 0");
            }
            // no hl id, is pending, only need to remove it locally
            removeHighlight(highlight);

        } else {
            // mark highlight for deletion
            markHighlightForRemoval(highlight);

            if (!isOffline()) {
                PearsonWebService webService = application.getWebService();
                boolean result = webService.deleteHighlight(userBook, highlight);
                if (result) {
                    // if remote highlight was deleted successfully, we can also remove it locally
                    removeHighlight(highlight);
                }
            }
        }

        // highlights still marked for deletion are removed remotely by the next sync
        return true;
    }

    protected void removeHighlight(Highlight highlight) {
        Log.d("Pearson DataStore", "removing highlight from database");
        int rowsAffected = performHighlightDatabaseOperation(highlight, DBOperation.Delete);
        if (rowsAffected > 0) {
            Log.d("Pearson DataStore", "Highlight removed from database");
        } else {
            Log.d("Pearson DataStore", "Error: Highlight was not removed from database");
        }
    }

    protected void markHighlightForRemoval(Highlight highlight) {
        Log.d("Pearson DataStore", "marking highlight for removal from database");
        performHighlightDatabaseOperation(highlight, DBOperation.MarkForDeletion);
    }

    /**
     * @param userBook
     *
     * Synchronizes the local db with server for the specified user book
     * for highlights, notes and bookmarks
     */
    public void syncPersonalizations(UserBook userBook) {
        if (!isOffline()) {
        
            loadLocalSessionId(userBook);
            
            // Pending local changes go to the server before the offline chapters are refreshed.
            syncHighlights(userBook);
            syncNotes(userBook);
            syncBookmarks(userBook);
            
            long bookId = userBook.getBook().getBookId();
            int bookEditionId = userBook.getBook().getBookEditionId();
    
        
            String[] columns = { "_id" };
            String whereClause = "bookid=? AND bookeditionid=?";
            String[] whereArgs = { Long.toString(bookId), Integer.toString(bookEditionId) };
            Cursor c = userDatabase.query("userbook", columns, whereClause, whereArgs, null, null, null);
    
            int userBookId = 0;
            if (c.moveToFirst()) {
                userBookId = getInt(c, "_id");
                if (userBookId != 0) {
                    ActiveBook activeBook = getActiveBook(userBookId);
                    if (activeBook != null) {
                        loadLocalSessionId(activeBook.getUserBook());
                        
                        Course offlineCourse = loadCourse(bookId, bookEditionId);
                        if (offlineCourse != null) {
                            int offlineCourseId = offlineCourse.getCourseId();
                            activeBook.getActiveCourse().setCourseId(offlineCourseId);
                            activeBook.getActiveCourse().setCourseUserId(offlineCourse.getCourseUserId());
                            Map<Integer, OfflineStatus> offlineMap = getChaptersAvailableOffline(bookId,
                                    bookEditionId, userBookId);
                            // The refresh below runs only for books with offline chapters, and
                            // stores data under the offline course.
                            if ((offlineMap != null) && !offlineMap.isEmpty()) {
        
                                PearsonWebService webService = application.getWebService();
                                if (webService != null) {
                                    Note.NoteList notesReport = webService.fetchNotesReport(activeBook);
                                    saveNotesReport(notesReport, bookId, bookEditionId, offlineCourseId);
        
                                    List<Bookmark> bookmarks = webService.fetchBookmarks(activeBook);
                                    saveBookmarks(bookmarks, bookId, bookEditionId, offlineCourseId);
        
                                    // Go get all the notes and highlights for each one of the offline
                                    // chapters
                                    Note.NoteList noteList = null;
                                    for (Map.Entry<Integer, OfflineStatus> offlineChapter : offlineMap.entrySet()) {
                                        int chapterId = offlineChapter.getKey();
                                        noteList = webService.searchNotesByChapterId(
                                                activeBook.getUserBook(), chapterId, offlineCourseId);
                                        if ((noteList != null) && noteList.hasNotes()) {
                                            saveNotes(noteList, bookId, bookEditionId, offlineCourseId);
                                        }
                                        
                                        Highlight.HighlightList highlightsList = webService.getHighlightsByChapterId(
                                                userBook, chapterId, offlineCourseId);
                                        if ((highlightsList != null) && highlightsList.hasHighlights()) {
                                            saveHighlights(highlightsList.highlights,
                                                    bookId, bookEditionId, offlineCourseId);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            c.close();
        }
    }


    protected void syncHighlights(UserBook userBook) {
        // pending states: 1 = new, 3 = edited, 4 = deleted
        syncHighlights(userBook, 1);
        syncHighlights(userBook, 3);
        syncHighlights(userBook, 4);
    }

    protected void syncHighlights(UserBook userBook, int pendingState) {
        PearsonWebService webService = application.getWebService();

        if (isOffline() || (webService == null)) {
            return;
        }

        long bookId = userBook.getBook().getBookId();
        int bookEditionId = userBook.getBook().getBookEditionId();

        String whereClause = "bookid=? AND bookeditionid=? AND pendingstate=?";
        String[] whereArgs = new String[] { Long.toString(bookId), Integer.toString(bookEditionId),
                Integer.toString(pendingState) };
        List<Highlight> highlights = getHighlights(null, whereClause, whereArgs);

        if (highlights != null) {
            for (Highlight highlight : highlights) {
                switch (pendingState) {
                    case 1:
                        Highlight newHighlight = webService.saveHighlight(userBook, highlight);
                        if (newHighlight != null) {
                            highlight.setHighlightId(newHighlight.getHighlightId());
                            performHighlightDatabaseOperation(highlight, DBOperation.MarkCreateCompleted);
                        }
                        break;

                    case 3:
                        newHighlight = webService.saveHighlight(userBook, highlight);
                        if (newHighlight != null) {
                            performHighlightDatabaseOperation(highlight, DBOperation.MarkUpdateCompleted);
                        }
                        break;

                    case 4:
                        boolean success = webService.deleteHighlight(userBook, highlight);
                        if (success) {
                            // if remote highlight was deleted successfully, we can also remove it
                            // locally
                            removeHighlight(highlight);
                        }
                        break;

                }
            }
        }
    }

    protected int performHighlightDatabaseOperation(Highlight highlight, DBOperation operation) {
        int rowsAffected = performHighlightDatabaseOperation(userDatabase, highlight, operation);

        return rowsAffected;
    }

    protected int performHighlightDatabaseOperation(SQLiteDatabase database, Highlight highlight,
            DBOperation operation) {
        long bookId = highlight.getBookId();
        int bookEditionId = highlight.getBookEditionId();
        long highlightId = highlight.getHighlightId();
        int courseId = highlight.getCourseId();
        long pendingId = highlight.getPendingId();

        String tableName = "highlight";

        String whereClause = "bookid=? AND bookeditionid=? AND ";
        if (pendingId != 0) {
            // If we have a pending ID, we can use that instead
            whereClause += "pendingid";
        } else {
            whereClause += "highlightid";
        }
        whereClause += "=? AND coursid=?";

        String[] highlightArgs = {
                Long.toString(bookId),
                Integer.toString(bookEditionId),
                null,
                Integer.toString(courseId),
        };
        if (pendingId != 0) {
            highlightArgs[2] = Long.toString(pendingId);
        } else {
            highlightArgs[2] = Long.toString(highlightId);
        }

        int rowsAffected = 0;
        ContentValues values = new ContentValues();
        // Same row rules as performNoteDatabaseOperation: pendingid when non-zero, otherwise
        // highlightid, and the same pendingstate numbers.
        switch (operation) {
            case MarkForDeletion:
                values.put("pendingstate", 4);
                rowsAffected = database.update(tableName, values, whereClause, highlightArgs);

                break;

            case Delete:
                rowsAffected = database.delete(tableName, whereClause, highlightArgs);

                break;

            case MarkForCreation: {

                database.beginTransaction();
                database.delete(tableName, whereClause, highlightArgs);

                values.put("bookid", bookId);
                values.put("bookeditionid", bookEditionId);
                values.put("userbookid", highlight.getUserBookId());
                values.put("pageorder", highlight.getPageOrder());
                values.put("highlightid", highlight.getHighlightId());
                values.put("sharedacrosscourses",
                        highlight.getShareAcrossCourses());
                values.put("xcoord", highlight.getX());
                values.put("ycoord", highlight.getY());
                values.put("width", highlight.getWidth());
                values.put("height", highlight.getHeight());
                values.put("colorname", highlight.getColorName());
                values.put("colorcode", highlight.getColorCode());
                values.put("roletypeid", highlight.getRoleTypeId());
                values.put("pageid", highlight.getPageId());
                values.put("pagenumber", highlight.getPageNumber());
                values.put("lastmodifieddate",
                        highlight.getLastModifiedDate());
                values.put("pendingid", highlight.getPendingId());
                values.put("pendingstate", 1);
                values.put("courseuserid", highlight.getCourseUserId());

                values.put("coursid", courseId);

                long rowId = database.insert(tableName, null, values);
                if (rowId >= 0) {
                    rowsAffected = 1;

                } else {
                    rowsAffected = 0;
                }
                database.setTransactionSuccessful();

                database.endTransaction();
                break;
            }

            case MarkCreateCompleted: {

                database.beginTransaction();
                database.delete(tableName, whereClause, highlightArgs);

                values.put("bookid", bookId);
                values.put("bookeditionid", bookEditionId);
                values.put("userbookid", highlight.getUserBookId());
                values.put("pageorder", highlight.getPageOrder());
                values.put("highlightid", highlight.getHighlightId());
                values.put("sharedacrosscourses",
                        highlight.getShareAcrossCourses());
                values.put("xcoord", highlight.getX());
                values.put("ycoord", highlight.getY());
                values.put("width", highlight.getWidth());
                values.put("height", highlight.getHeight());
                values.put("colorname", highlight.getColorName());
                values.put("colorcode", highlight.getColorCode());
                values.put("roletypeid", highlight.getRoleTypeId());
                values.put("pageid", highlight.getPageId());
                values.put("pagenumber", highlight.getPageNumber());
                values.put("lastmodifieddate",
                        highlight.getLastModifiedDate());
                values.put("pendingid", 0);
                values.put("pendingstate", 0);
                values.put("courseuserid", highlight.getCourseUserId());

                values.put("coursid", courseId);

                long rowId = database.insert(tableName, null, values);
                if (rowId >= 0) {
                    rowsAffected = 1;

                } else {
                    rowsAffected = 0;
                }
                database.setTransactionSuccessful();

                database.endTransaction();
                break;
            }
            case MarkForUpdate:
                values.put("pageorder", highlight.getPageOrder());
                values.put("sharedacrosscourses",
                        highlight.getShareAcrossCourses());
                values.put("xcoord", highlight.getX());
                values.put("ycoord", highlight.getY());
                values.put("width", highlight.getWidth());
                values.put("height", highlight.getHeight());
                values.put("colorname", highlight.getColorName());
                values.put("colorcode", highlight.getColorCode());
                values.put("roletypeid", highlight.getRoleTypeId());
                values.put("pageid", highlight.getPageId());
                values.put("pagenumber", highlight.getPageNumber());
                values.put("lastmodifieddate",
                        highlight.getLastModifiedDate());
                values.put("pendingstate", 3);

                rowsAffected = database.update(tableName, values, whereClause, highlightArgs);
                break;

            case MarkUpdateCompleted:
                values.put("pendingid", 0);
                values.put("pendingstate", 0);

                rowsAffected = database.update(tableName, values, whereClause, highlightArgs);

                break;

        }

        return rowsAffected;

    }



    //////////////////////////////////////////////////////////////////
    //
    //   Baskets
    //
    //////////////////////////////////////////////////////////////////


    private void saveBasket(ActiveBook activeBook, UserBook userBook,
            Basket.BasketCollection baskets, int courseId) {

        if ((baskets == null) || (baskets.getBaskets() == null)) {
            return;
        }

        long bookId = userBook.getBook().getBookId();
        int bookEditionId = userBook.getBook().getBookEditionId();

        // Only the TOC (type 1) and Glossary (type 2) baskets are saved
        for (Basket b : baskets.getBaskets()) {
            if ((b.getType() == 1) || (b.getType() == 2)) {

                String whereClause = "bookid = ? AND bookeditionid = ? AND basketid = ? AND language = ? AND courseid = ?";
                // When a book is given, its active course replaces the courseId argument for every
                // basket.
                if (activeBook != null) {
                    courseId = activeBook.getActiveCourse().getCourseId();
                }
                String[] whereArgs = new String[] { "" + bookId, "" + bookEditionId, "" + b.getId(),
                        "" + b.getLanguage(), "" + courseId };
                userDatabase.delete("basket",
                        whereClause,
                        whereArgs);

                ContentValues values = new ContentValues();
                values.put("bookid", bookId);
                values.put("bookeditionid", bookEditionId);
                values.put("basketid", b.getId());
                values.put("custom", b.getCustom());
                values.put("ipad", b.getIpad());
                values.put("language", b.getLanguage());
                values.put("courseid", courseId);
                values.put("name", b.getName());
                String tocLmdt = "";
                if (activeBook != null) {
                    tocLmdt = Long.toString(activeBook.getTocLmdt());
                }
                values.put("lmdt", tocLmdt);
                values.put("pageorder", b.getOrder());
                values.put("roletypeid", b.getRoleTypeId());
                values.put("type", b.getType());
                values.put("s", b.getBlahs());
                values.put("w", b.getBlahw());
                values.put("a", b.getBlaha());

                userDatabase.insert("basket", null, values);
            }
        }
    }

    private void saveBasketEntries(long bookId, int bookEditionId,
            Basket.BasketCollection basketCollection, int courseId) {
        if ((basketCollection == null) ||
                (basketCollection.getBaskets() == null) ||
                (basketCollection.getBaskets().size() != 1)) {
            // We currently don't support more than one basket being passed in at a time
            return;
        }

        Basket b = basketCollection.getBaskets().get(0);
        if ((b != null) && (b.getEntries() != null) &&
                ((b.getType() == 1) || (b.getType() == 2))) {
            
            String whereClause = "bookid = ? AND bookeditionid = ? AND basketid = ? AND language = ? AND courseid = ?";
            String[] whereArgs = new String[] { "" + bookId, "" + bookEditionId, "" + b.getId(),
                    "" + b.getLanguage(), "" + courseId };
            userDatabase.delete("basketentry", whereClause, whereArgs);

            userDatabase.beginTransaction();

            for (int i = 0; i < b.getEntries().size(); i++) {
                BasketEntry be = b.getEntries().get(i);
                saveBasketEntry(bookId, bookEditionId, b.getId(), 0, be, i, b.getLanguage(), courseId);
            }

            userDatabase.setTransactionSuccessful();
            userDatabase.endTransaction();

        } else {
            Log.e("Pearson DataStore",
                    "Unable to save basket entries, TOC / Glossary basket was not fetched.");
        }

    }

    private void saveBasketEntry(long bookId, int bookEditionId, long basketId,
            int parentBasketEntryId, BasketEntry be, int childIndex, String language, int courseId) {

        ContentValues values = new ContentValues();
        values.put("bookid", bookId);
        values.put("bookeditionid", bookEditionId);
        values.put("basketentryid", be.getId());
        values.put("basketid", basketId);
        // Parent id 0 marks a top-level entry. childIndex is the position among siblings, which
        // sortBasketEntries restores on load.
        values.put("parentbasketentryid", parentBasketEntryId);
        values.put("childindex", childIndex);
        values.put("guid", be.getGuid());
        values.put("ipad", be.getIpad());
        values.put("level", be.getLevel());
        values.put("name", be.getName());
        values.put("roletypeid", be.getRoleTypeId());
        values.put("type", be.getType());
        values.put("courseid", courseId);
        if (be.getLink() != null) {
            values.put("printedpagenumber", be
                    .getLink().getValue());
        }
        values.put("language", language);

        userDatabase.insert("basketentry", null, values);

        if (be.getChildren() != null) {
            // Recursively add all children basket entries
            for (int i = 0; i < be.getChildren().size(); i++) {
                BasketEntry child = be.getChildren().get(i);
                saveBasketEntry(bookId, bookEditionId, basketId, be.getId(), child, i, language, courseId);
            }
        }
    }



    ///////////
    // Load
    ///////////

    private Basket.BasketCollection loadBaskets(long bookId, int bookEditionId) {
        return loadBaskets(bookId, bookEditionId, "", 0, 0);
    }

	private Basket.BasketCollection loadBaskets(long bookId, int bookEditionId, String language, long id, int courseId){
		String baskWhereClause = "bookid = ? AND bookeditionid = ?";
		ArrayList<String> baskWhereArgs = new ArrayList<String>();
        baskWhereArgs.add(bookId + "");
        baskWhereArgs.add(bookEditionId + "");
		if (!TextUtils.isEmpty(language)) {
			baskWhereClause += " AND language = ?";
			baskWhereArgs.add(language + "");
		}
		// The course id is always part of the filter, so the two-argument overload looks under
		// course 0.
		baskWhereClause += " AND courseid = ?";
		baskWhereArgs.add(courseId + "");
		if (id != 0) {
			baskWhereClause += " AND basketid = ?";
			baskWhereArgs.add(id + "");
		}

		Basket.BasketCollection retval = null;

		String basketSql = baskWhereClause;
		String[] args = new String[baskWhereArgs.size()];
		for (int i = 0; i < baskWhereArgs.size(); i++) {
			args[i] = baskWhereArgs.get(i);
		}

		Cursor c = userDatabase.query("basket", null, basketSql, args, null, null, null);

		if(c.moveToFirst()){
			retval = new Basket.BasketCollection();
			retval.setBaskets(new ArrayList<Basket>());
			do {
				Basket b = new Basket();
				b.setEntries(new ArrayList<BasketEntry>());
				b.setId(c.getLong(c.getColumnIndex("basketid")));
				b.setType(c.getInt(c.getColumnIndex("type")));
				// Without a basket id, only type 1 rows are loaded, plus type 2 rows when online.
				// With an id, only that basket is loaded. Other rows are skipped.
				if ((id != 0 && b.getId() == id) || (id == 0 && (b.getType() == 1 || (b.getType() == 2 && !isOffline())))) {
					b.setCustom(c.getString(c.getColumnIndex("custom")));
					b.setIpad(c.getString(c.getColumnIndex("ipad")));
					b.setLanguage(c.getString(c.getColumnIndex("language")));
					b.setName(c.getString(c.getColumnIndex("name")));
					b.setOrder(c.getInt(c.getColumnIndex("pageorder")));
					b.setRoleTypeId(c.getInt(c.getColumnIndex("roletypeid")));

					// The basket where clause is reused for basketentry. That table must therefore
					// carry the same bookid, bookeditionid, language, courseid and basketid
					// columns.
					String basCourseSql = basketSql;
					String[] entryArgs = args;
					if (id == 0) {
						// Restrict the entries to the basket of this row
						basCourseSql = basketSql + " AND basketid=?";
						entryArgs = new String[args.length + 1];
						for (int i = 0; i < args.length; i++) {
							entryArgs[i] = args[i];
						}
						entryArgs[entryArgs.length - 1] = Long.toString(b.getId());
					}

					Cursor c2 = userDatabase.query("basketentry", null, basCourseSql, entryArgs, null, null, null);
					if (c2.moveToFirst()) {
						HashMap<Integer, BasketEntry> entries = new HashMap<Integer, BasketEntry>();
						do {
							BasketEntry be = new BasketEntry();
							be.setId(c2.getInt(c2.getColumnIndex("basketentryid")));
							be.setParentBasketId(c2.getLong(c2.getColumnIndex("basketid")));
							be.setParentBasketEntryId(c2.getInt(c2.getColumnIndex("parentbasketentryid")));
							be.setChildIndex(c2.getInt(c2.getColumnIndex("childindex")));
							be.setGuid(c2.getString(c2.getColumnIndex("guid")));
							be.setIpad(c2.getString(c2.getColumnIndex("ipad")));
							be.setLevel(c2.getInt(c2.getColumnIndex("level")));
							be.setName(c2.getString(c2.getColumnIndex("name")));
							be.setRoleTypeId(c2.getInt(c2.getColumnIndex("roletypeid")));
							be.setType(c2.getInt(c2.getColumnIndex("type")));
							// The link always has type 5 and points to the printed page number
							BasketEntry.Link link = new BasketEntry.Link();
							link.setType(5);
							link.setValue(c2.getString(c2.getColumnIndex("printedpagenumber")));
							be.setLink(link);
							entries.put(be.getId(), be);
						} while (c2.moveToNext());

						// Rebuilds the tree saved by saveBasketEntry. Parent id 0 means top level;
						// other entries attach to the entry with that basketentryid. An entry
						// whose parent is not among the loaded rows is dropped. HashMap iteration
						// order is arbitrary, hence the sort below.
						for (BasketEntry be : entries.values()) {
							if (be.getParentBasketEntryId() == 0) {
								b.getEntries().add(be);
							} else if (be.getParentBasketEntryId() != 0) {
								BasketEntry parent = entries.get(be.getParentBasketEntryId());
								if (parent != null) {
									if (parent.getChildren() == null) parent.setChildren(new ArrayList<BasketEntry>());
									parent.getChildren().add(be);
								}
							} else {
								Log.e("Pearson DataStore", "BasketEntry had no parent....wait what??");
							}
						}

						sortBasketEntries(b.getEntries());

						// A basket is returned only if it has at least one entry. If basket rows
						// exist but none qualify, the result is an empty collection rather than
						// null.
						retval.getBaskets().add(b);
					}

					c2.close();
				}

			} while (c.moveToNext());
		}
		c.close();

		return retval;

	}

	private void sortBasketEntries(List<BasketEntry> list) {
		// Sort by child index, then sort the children of each entry the same way
		Collections.sort(list, new Comparator<BasketEntry>() {
			@Override
			public int compare(BasketEntry be1, BasketEntry be2) {
				return be1.getChildIndex() < be2.getChildIndex() ? -1 : be1.getChildIndex() > be2.getChildIndex() ? 1 : 0;
			}
		});

		for (BasketEntry be : list) {
			if (be.getChildren() != null) sortBasketEntries(be.getChildren());
		}
	}

	public void getSearchTextResults(String searchTerm, SearchControllerFragment.SearchTextResultCallback callback) {
		if (searchTerm != null && callback != null) {
			SearchTextResult.SearchTextResultList alreadySearchedResult = null;
			List<SearchTextResult.SearchTextResultList> history = application.getCurrentBook().getSearchTextHistory();
			for (int i = 0; i < history.size(); i++) {
				// A repeated search, matched ignoring case, is moved to the front of the history
				// and served from memory.
				if (history.get(i).getSearchTerm().equalsIgnoreCase(searchTerm)) {
					// Add this search to the top of the stack
					application.getCurrentBook().moveSearchTextResultToFront(i);
					alreadySearchedResult = application.getCurrentBook().getSearchTextHistory().get(0);
					break;
				}
			}

			if (alreadySearchedResult == null) {
				// The search hasn't been done yet. Load it
				FetchSearchTextResultsProcess process = new FetchSearchTextResultsProcess(callback, searchTerm);
				process.execute();
			} else {
				callback.searchCompleted(alreadySearchedResult);
			}
		}
	}

	/**
	 * Clean up the "protected_assets" directory of the app's data directory.  Note this method will only
	 * remove files in the specified directory, not in subdirectories.
	 */
	public void cleanUpProtectedAssets() {
		
		String assetDirectoryName = "protected_assets";
		int flags = Context.MODE_PRIVATE;
		
		File protectedAssetsDirectory = application.getDir(assetDirectoryName, flags);
		File[] protectedAssetFiles = protectedAssetsDirectory.listFiles();
		if (protectedAssetFiles != null) {
			for(File assetFile : protectedAssetFiles) {
				boolean result = assetFile.delete();
				if(result == true) {
					Log.d("Pearson DataStore", "Clean up: deleted file " + assetFile.getName());
				} else {
					Log.d("Pearson DataStore", "Clean up: could not delete file " + assetFile.getName());
				}
			}
		}
		
	}
	
	public AsyncTask<String, Void, DocumentFetchResult> downloadDocumentAtUrl(String url, DocumentDownloadCompletion callbackInterface) {
		
		final boolean isProtectedAssetFormat = false;
		
		FetchDocumentProcess downloader = new FetchDocumentProcess(callbackInterface, isProtectedAssetFormat);
		downloader.execute(url);
		
		return downloader;
	}
	
	public AsyncTask<String, Void, DocumentFetchResult> downloadProtectedAssetAtUrl(String url, DocumentDownloadCompletion callbackInterface) {
		
		final boolean isProtectedAssetFormat = true;
		
		FetchDocumentProcess downloader = new FetchDocumentProcess(callbackInterface, isProtectedAssetFormat);
		downloader.execute(url, "");
		
		return downloader;
	}
	
     public void checkBookAvailability(long bookId, BookMoreInfoCallback callback) {
          new CheckBookAvailablityTask(bookId, callback).execute();
     }

     public void getBookInfo(long guid, int bookEditionId, BookMoreInfoCallback callback) {
          FetchBookInfo call = new FetchBookInfo(guid, bookEditionId, callback);
          call.execute();
     }

	public void updateBookEditionId(long guid, int oldEdId, int newEdId) {
		userDatabase.beginTransaction();
		try {
			String whereArgs[] = {Long.toString(guid), Integer.toString(oldEdId) };
			ContentValues values = new ContentValues();
			values.put("bookeditionid", newEdId);
			ContentValues pageCacheValues = new ContentValues();
			pageCacheValues.put("bookEditionId", newEdId);
			userDatabase.update("userbook", values, "bookid = ? AND bookeditionid = ?", whereArgs);
			userDatabase.update("note", values, "bookid = ? AND bookeditionid = ?", whereArgs);
			userDatabase.update("highlight", values, "bookid = ? AND bookeditionid = ?", whereArgs);
			userDatabase.update("bookmark", values, "bookid = ? AND bookeditionid = ?", whereArgs);
			// pagecache uses camelCase column names, unlike the other tables.
			userDatabase.update("pagecache", pageCacheValues, "bookId = ? AND bookEditionId = ?", whereArgs);
			userDatabase.update("basket", values, "bookid = ? AND bookeditionid = ?", whereArgs);
			userDatabase.update("basketentry", values, "bookid = ? AND bookeditionid = ?", whereArgs);
			userDatabase.update("course", values, "bookid = ? AND bookeditionid = ?", whereArgs);
			userDatabase.update("offlinechapter", values, "bookid = ? AND bookeditionid = ?", whereArgs);
			userDatabase.setTransactionSuccessful();
		} finally {
			userDatabase.endTransaction();
		}

		// The author tables move in a separate transaction, so a failure here leaves the user
		// tables already on the new edition.
		authorDatabase.beginTransaction();
		try {
			String whereArgs[] = {Long.toString(guid), Integer.toString(oldEdId) };
			ContentValues values = new ContentValues();
			values.put("bookeditionid", newEdId);
			authorDatabase.update("page", values, "bookid = ? AND bookeditionid = ?", whereArgs);
			authorDatabase.update("chapter", values, "bookid = ? AND bookeditionid = ?", whereArgs);
			authorDatabase.setTransactionSuccessful();
		}finally {
			authorDatabase.endTransaction();
		}
	}

	public void updateBookTableWithBookServerInfo(UserBook oldUserBook, UserBook userBook) {
		String table = "userbook";
		String whereClause = "_id = ?";
		String[] whereArgs = { Integer.toString(oldUserBook.getUserBookId()) };
		Cursor c = userDatabase.query(table,null,whereClause,whereArgs,null,null,null);
		if(c.moveToFirst()){
			int index = c.getColumnIndex("lastaccessedcourseid");
			// The last accessed course is filled in only when it is NULL or 0.
			if(c.isNull(index) || c.getInt(index) == 0){
				ContentValues values = new ContentValues();
				values.put("lastaccessedcourseid", userBook.getLastAccessedCourseId());
				userDatabase.update(table, values, whereClause, whereArgs);
			}
		}
		c.close();

		ContentValues values = new ContentValues();
		values.put("bookserveruserbookid", userBook.getUserBookId());
		userDatabase.update(table, values, whereClause, whereArgs);
	}

	public void updateUserBookId(long guid, int oldUserBookId, int userBookId) {
		userDatabase.beginTransaction();
		try {
			String whereArgs[] = {Long.toString(guid), Integer.toString(oldUserBookId) };
			ContentValues values = new ContentValues();
			values.put("userbookid", userBookId);
			userDatabase.update("bookmark", values, "bookid = ? AND userbookid = ?", whereArgs);
			userDatabase.update("note", values, "bookid = ? AND userbookid = ?", whereArgs);
			userDatabase.update("highlight", values, "bookid = ? AND userbookid = ?", whereArgs);
			userDatabase.setTransactionSuccessful();
		} finally {
			userDatabase.endTransaction();
		}
	}

	public final String getString(int id) {
		return application.getString(id);
	}

	public final String getString(int id, Object[] args) {
		return application.getString(id, args);
	}

	public int getNextPageToLoad(ActiveBook activeBook, int currentPage){

		// For current page 5: if neither 5 nor 6 was requested, the result is 5. If only 5 was
		// requested, it is 6. If 6 was requested, it is 0, which callers treat as nothing to load.
		final int ALL_PAGES_REQUESTED = 0;
		int nextPage = ALL_PAGES_REQUESTED;

		boolean firstPageAlreadyRequested = activeBook.getPagesRequested().contains(currentPage);
		Log.d("Pearson DataStore", " page1AlreadyRequested " + firstPageAlreadyRequested );

		boolean secondPageAlreadyRequested = activeBook.getPagesRequested().contains(currentPage+1);
		Log.d("Pearson DataStore", " page2AlreadyRequested " + secondPageAlreadyRequested );

		// Neither page has been requested yet; return the current page.
		if(!firstPageAlreadyRequested && !secondPageAlreadyRequested){
			nextPage = currentPage;

		} else if(firstPageAlreadyRequested && !secondPageAlreadyRequested){
			// First page requested, second has not been requested; return the second page so we can read ahead
			nextPage = currentPage + 1;

		}
		// Both pages requested: 0 is returned

		return nextPage;

	}

	public void purgeAnnotations(long bookInfoId, int bookEditionId) {
		purgeCourseAnnotations(bookInfoId, bookEditionId, 0, false);
	}

	/**
	 * True when the last login is more than one calendar day old. A missing date or a parse
	 * failure gives false. The date format must match the one saveLastLogin writes.
	 */
	public boolean isRenewLoginRequired() {
		Date threshold = new Date();
		threshold.setDate(threshold.getDate() - 1);

		String userId = Integer.toString(application.getUserId());
		String whereClause = "userid = ?";
		String[] whereArgs = { userId };
		Cursor cursor = userAuthDatabase.query("users", null, whereClause, whereArgs, null, null, null);
		String dateString = "";
		if (cursor.moveToFirst()) {
			dateString = getString(cursor, "lastlogindate");
		}
		cursor.close();

		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");

		Date lastDate = new Date();
		try {
			if((!"".equals(dateString) && !(dateString == null))) {
				lastDate = formatter.parse(dateString);
			}
		} catch (ParseException e) {
			Log.e("Pearson DataStore", "Exception during last login date check.", e);
			return false;
		}
		
		return lastDate.before(threshold);
	}

	private void purgeCourseAnnotations(long bookInfoId, int bookEditionId, int courseId) {
		purgeCourseAnnotations(bookInfoId, bookEditionId, courseId, true);
	}

	private void purgeCourseAnnotations(long bookInfoId, int bookEditionId, int courseId, boolean flagCourseId) {
		String whereArgs[] = {Long.toString(bookInfoId), Integer.toString(bookEditionId) };

		userDatabase.beginTransaction();
		try {
			String courseNoteStr = "";
			String courseHighStr = "";
			String courseBookStr = "";

			// With the flag, only the given course is purged; purgeAnnotations passes false to
			// purge every course. Link and author rows are deleted by book either way.
			if (flagCourseId) {
				courseNoteStr = " AND courseid=?";
				courseHighStr = " AND coursid=?";
				courseBookStr = " AND courseid=?";
				String[] newArgs = new String[3];
				newArgs[0] = Long.toString(bookInfoId);
				newArgs[1] = Integer.toString(bookEditionId);
				newArgs[2] = Integer.toString(courseId);
				whereArgs = newArgs;
			}

			userDatabase.delete("note", "bookid = ? AND bookeditionid = ?" + courseNoteStr, whereArgs);
			userDatabase.delete("highlight", "bookid = ? AND bookeditionid = ?" + courseHighStr, whereArgs);
			userDatabase.delete("bookmark", "bookid = ? AND bookeditionid = ?" + courseBookStr, whereArgs);
			String link = "globalbookid = ?";
			userDatabase.delete("link", link, new String[] { Long.toString(bookInfoId) });

			userDatabase.setTransactionSuccessful();
		} finally {
			userDatabase.endTransaction();
		}

		String flow = "bookid=?";
		authorDatabase.delete("flow", flow, new String[] { Long.toString(bookInfoId) });

		String block = "bookid=?";
		authorDatabase.delete("block", block, new String[] { Long.toString(bookInfoId) });

		String word = "bookid=?";
		authorDatabase.delete("word", word, new String[] { Long.toString(bookInfoId) });
	}

	private Page cachedPageForAbsolutePageNumber(int absolutePageNumber) {

		Page page = null;

		if (application.getCurrentBook() == null) {
			page = null;
		} else {
			ActiveBook activeBook = application.getCurrentBook();
			long guid = activeBook.getUserBook().getBook().getBookId();
			int bookEditionId = activeBook.getUserBook().getBook().getBookEditionId();
			int courseId = activeBook.getActiveCourse().getCourseId();
			page = cachedPageForAbsolutePageNumber(absolutePageNumber, guid, bookEditionId, courseId);
		}

		return page;
	}

	private Page cachedPageForAbsolutePageNumber(int absolutePageNumber, long guid, int bookEditionId, int courseId) {
		String whereClause = "bookId=? AND bookEditionId=? AND courseid=? AND absolutePageNumber=?";
		String[] whereArgs = { Long.toString(guid), Integer.toString(bookEditionId), Integer.toString(courseId), Integer.toString(absolutePageNumber) };

		return getCachedPage(whereClause, whereArgs);

	}

	private Page cachedPageForPrintedPageNumber(String printedPageNumber) {

		Page page = null;

		if (application.getCurrentBook() == null) {
			page = null;
		} else {
			ActiveBook activeBook = application.getCurrentBook();
			long guid = activeBook.getUserBook().getBook().getBookId();
			int bookEditionId = activeBook.getUserBook().getBook().getBookEditionId();
			int courseId = activeBook.getActiveCourse().getCourseId();
			page = cachedPageForPrintedPageNumber(printedPageNumber, guid, bookEditionId, courseId);

		}

		return page;
	}

	private Page cachedPageForPrintedPageNumber(String printedPageNumber, long guid, int bookEditionId, int courseId) {
		String whereClause = "bookId=? AND bookEditionId=? AND courseid=? AND printedPageNumber LIKE ?";
		String[] whereArgs = { Long.toString(guid), Integer.toString(bookEditionId), Integer.toString(courseId), printedPageNumber };

		return getCachedPage(whereClause, whereArgs);

	}

	protected Page getCachedPage(String whereClause, String[] whereArgs) {
		Page page = null;
		Cursor cursor = userDatabase.query("pagecache", null, whereClause, whereArgs, null, null, null);
		if (cursor.moveToFirst()) {
			page = new Page();
			page.setPageId(getInt(cursor,"pageId"));
			page.setBookId(getLong(cursor, "bookId"));
			page.setBookEditionId(getInt(cursor,"bookEditionId"));
			page.setChapterId(getInt(cursor, "chapterId"));
			page.setChapterName(getString(cursor,"chapterName"));
			page.setAbsolutePageNumber(getInt(cursor, "absolutePageNumber"));
			page.setPrintedPageNumber(getString(cursor, "printedPageNumber"));
			page.setLogicalPageNumber(getString(cursor, "logicalPageNumber"));
			page.setThumbnailPath(getString(cursor, "thumbnailPath"));
			page.setPdfPath(getString(cursor,"pdfPath"));
			page.setBookmark(getInt(cursor,"isBookmark") == 1);
			page.setHasAudio(Boolean.parseBoolean(getString(cursor, "hasAudio")));
		}

		cursor.close();
		return page;
	}

	/**
	 * @return returns an array in which the first position has the stored
	 *         username, and the second position has the password, decrypted
	 *         for Rumba users that are not Power Rumba users.
	 **/
	public String[] getUserCredentials() {
		SharedPreferences sharedPref = application.getSharedPreferences("PearsonLoginCredentials", Context.MODE_PRIVATE);
		String username = sharedPref.getString("username", "");
		String password = sharedPref.getString("password", "");

		if (application.isRumba() && !application.isPowerRumba()) password = decryptIt(sharedPref.getString("password", ""));

		String[] credentials = new String[2];
		credentials[0] = username;
		credentials[1] = password;

		return credentials;
	}

    public String[] getUserFullName() {
        SharedPreferences sharedPrefs = application.getSharedPreferences("PearsonLoginCredentials", Context.MODE_PRIVATE);

        String[] userName = new String[2];
        userName[0] = sharedPrefs.getString("firstname", "");
        userName[1] = sharedPrefs.getString("lastname", "");

        return userName;
    }

    private void saveCredentials(String username, String password, int userId, String smsUserId, String contentUrl, int userRoleId, String firstName, String lastName){
        // Passwords are transformed only when isRumba() and not isPowerRumba(). getUserCredentials
        // and loginOffline use the same condition to read them back.
        if(application.isRumba() && !application.isPowerRumba())
        	password = encryptIt(password);    

        SharedPreferences sharedPreferences = application.getSharedPreferences("PearsonLoginCredentials", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("username", username);
        editor.putString("password", password);
        editor.putInt("userid", userId);
        editor.putString("smsuserid", smsUserId);
        editor.putString("contenturl", contentUrl);
        editor.putString("firstname", firstName);
        editor.putString("lastname", lastName);

        editor.commit();

        String[] columnsToReturn = null;
        String table = "users";
        String selection = "username = ? AND password = ?";
        String[] selectionArgs = {username, password};
        Cursor c = userAuthDatabase.query(table, columnsToReturn, selection, selectionArgs, null, null, null);

        // A users row is added only when none has this username and password, so a changed
        // password adds a new row.
        if(!c.moveToFirst()){
            ContentValues cv = new ContentValues();
            cv.put("username", username);
            cv.put("password", password);
            cv.put("userid", userId);
            cv.put("smsuserid", smsUserId);
            cv.put("contenturl", contentUrl);
            cv.put("firstname", firstName);
            cv.put("lastname", lastName);
            userAuthDatabase.insert(table, null, cv);
        }

        String lastAuthHash = generateLastAuthHash(String.valueOf(userId));
        saveLastAuthHash(userId, lastAuthHash);
    }

    protected void saveLastAuthHash(int userId, String lastAuthHash) {
        String table = "users";
        String whereClause = "userid = ?";
        String[] whereArgs = {Integer.toString(application.getUserId())};
        ContentValues cv = new ContentValues();
        cv.put("lastauthhash", lastAuthHash);
        userAuthDatabase.update(table, cv, whereClause, whereArgs);
    }

    /**
     * Hashes the salt with the formatted date and hour plus a half-hour letter: minutes 0-30 give
     * "y" and 31-59 give "x". isLastAuthHashValid regenerates and compares, so a hash saved at
     * 14:10 matches until 14:30 and stops matching at 14:31.
     */
    protected String generateLastAuthHash(String salt) {
        Calendar calendar = Calendar.getInstance();
        CharSequence dateChars = DateFormat.format("'AuthSaltPlaceholder'yyyyMMddHH", calendar);
        String dateSuffix = calendar.get(Calendar.MINUTE) > 30 ? "x" : "y";
        String lastAuthHash = DataStore.md5(salt + dateChars.toString() + dateSuffix);
        return lastAuthHash;
    }

    public boolean isLastAuthHashValid() {
        boolean result = false;
        String table = "users";
        String whereClause = "userid = ?";
        String[] whereArgs = {Integer.toString(application.getUserId())};
        Cursor c = userAuthDatabase.query(table, null, whereClause, whereArgs, null, null, null);
        if (c.moveToFirst()) {
            String lastAuthHashFromDb = getString(c, "lastauthhash");
            String lastAuthHash = generateLastAuthHash(Integer.toString(application.getUserId()));
            if (lastAuthHashFromDb != null && lastAuthHashFromDb.equals(lastAuthHash)) {
                result = true;
            } else {
                result = false;
            }
        }
        return result;
    }

    public void saveLaunchURI(Uri launch) {
        SharedPreferences sharedPreferences = application.getSharedPreferences("PearsonLoginCredentials", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        String launchString = "";
        if(launch != null)
            launchString = launch.toString();
        editor.putString("launch uri", launchString);
        editor.commit();
    }

    public Uri loadLaunchURI() {
        Uri launchUri = null;
        SharedPreferences sharedPreferences = application.getSharedPreferences("PearsonLoginCredentials", Context.MODE_PRIVATE);
        String launchString = sharedPreferences.getString("launch uri", "");
        if(!TextUtils.isEmpty(launchString))
            launchUri = Uri.parse(launchString);
        return launchUri;
    }
    
    public void updateLaunchUri(int pageNumber) {
    	Uri launchUri = loadLaunchURI();
    	String scheme = application.getString(R.string.app_launch_url);
    	String host = application.getString(R.string.app_launch_url_host);
    	List<NameValuePair> params = new ArrayList<NameValuePair>();
    	// Only globaluser, book, course, ssokey and siteid are kept from the saved URI, and pageid
    	// is always set. For example, the query becomes "book=12&course=3&pageid=45".
    	if (launchUri != null) {
    		String smsUserId = launchUri.getQueryParameter("globaluser");
    		if (!TextUtils.isEmpty(smsUserId))
    			params.add(new BasicNameValuePair("globaluser", smsUserId));
    		String bookId = launchUri.getQueryParameter("book");
    		if (!TextUtils.isEmpty(bookId))
    			params.add(new BasicNameValuePair("book", bookId));
    		String courseId = launchUri.getQueryParameter("course");
    		if (!TextUtils.isEmpty(courseId))
    			params.add(new BasicNameValuePair("course", courseId));
    		String ssokey = launchUri.getQueryParameter("ssokey");
    		if (!TextUtils.isEmpty(ssokey))
    			params.add(new BasicNameValuePair("ssokey", ssokey));
    		String siteid = launchUri.getQueryParameter("siteid");
    		if (!TextUtils.isEmpty(siteid))
    			params.add(new BasicNameValuePair("siteid", siteid));
    	} else {
    		ActiveBook activeBook = application.getCurrentBook();
    		if (activeBook != null) {
    			String smsUserId = application.getDataStore().getSavedSMSUserId();
    			if (!TextUtils.isEmpty(smsUserId))
    				params.add(new BasicNameValuePair("globaluser", smsUserId));
    			long bookId = activeBook.getUserBook().getBook().getBookId();
    			params.add(new BasicNameValuePair("book", Long.toString(bookId)));
    			int courseId = activeBook.getActiveCourse().getCourseId();
    			params.add(new BasicNameValuePair("course", Integer.toString(courseId)));
    		}
    	}
    	params.add(new BasicNameValuePair("pageid", Integer.toString(pageNumber)));
    	try {
    		String uriString = URIUtils.createURI(scheme, "", -1, host, 
    				URLEncodedUtils.format(params, "UTF-8"), null).toString();
    		Uri updatedUri = Uri.parse(uriString);
    		saveLaunchURI(updatedUri);
    	} catch (URISyntaxException e) {
    		Log.e("Pearson DataStore", "Failed to update launchUri");
    	}
    }

    public void saveUserRoleId(int roleTypeId){
        String table = "users";
        String whereClause = "userid = ?";
        String[] whereArgs = {"" + application.getUserId()};  // this should get the current user from PearsonApplication

        ContentValues cv = new ContentValues();
        cv.put("roletypeid", roleTypeId);

        userAuthDatabase.update(table, cv, whereClause, whereArgs);
    }

    public int getSavedUserId(){
        SharedPreferences sharedPreferences = application.getSharedPreferences("PearsonLoginCredentials", Context.MODE_PRIVATE);

        return sharedPreferences.getInt("userid", 0);
    }

    public String getSavedSMSUserId(){
        SharedPreferences sharedPreferences = application.getSharedPreferences("PearsonLoginCredentials", Context.MODE_PRIVATE);

        return sharedPreferences.getString("smsuserid", "");
    }

    public void clearCredentials(){
        SharedPreferences sharedPreferences = application.getSharedPreferences("PearsonLoginCredentials", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        // smsuserid is not removed, so getSavedSMSUserId still returns the last value.
        editor.remove("username");
        editor.remove("password");
        editor.remove("userid");
        editor.remove("contenturl");
        editor.remove("firstname");
        editor.remove("lastname");
        editor.remove("launch uri");
        editor.commit();
    }

    public void loginUser(String username, String password, LoginProcessCallback lpc, UserInfo pocUserInfo){
        if(lpc != null){
            if(!isOffline()){
                LoginProcess lp = new LoginProcess(username, password, application.getAppVersion(), lpc, pocUserInfo);
                lp.execute();
            }
            else{
                loginOffline(username, password, lpc);
            }
        }
    }

    private void loginOffline(String username, String password, LoginProcessCallback lpc) {
        String [] credentials = getUserCredentials();

        // Offline login first checks the saved preferences, with the username compared ignoring
        // case and the password exactly. Failing that, it checks the users table using the
        // password transformed the same way as when it was saved.
        if(credentials.length == 2 && !TextUtils.isEmpty(credentials[0]) && !TextUtils.isEmpty(credentials[1]) && username.equalsIgnoreCase(credentials[0]) &&
        password.equals(credentials[1]))
        {
            setOffline(true);

            setUserId(application.getUserId());

            lpc.loginProcessCompleted(true);
        }
        else
        {
            String encryptedPassword = password;
            if(application.isRumba() && !application.isPowerRumba())
            	encryptedPassword = encryptIt(password);    
            
        	String[] columnsToReturn = null;
            String table = "users";
            String selection = "username = ? AND password = ?";
            String[] selectionArgs = {username, encryptedPassword};

            Cursor c = userAuthDatabase.query(table, columnsToReturn, selection, selectionArgs, null, null, null);

            if(c.moveToFirst()){
                int userId = c.getInt(c.getColumnIndex("userid"));
                String smsUserId = c.getString(c.getColumnIndex("smsuserid"));
                String contentUrl = c.getString(c.getColumnIndex("contenturl"));
                int userRoleId = c.getInt(c.getColumnIndex("roletypeid"));
                String firstName = c.getString(c.getColumnIndex("firstname"));
                String lastName = c.getString(c.getColumnIndex("lastname"));

                saveCredentials(username, password, userId, smsUserId, contentUrl, userRoleId, firstName, lastName);

                setOffline(true);

                setUserId(application.getUserId());

                lpc.loginProcessCompleted(true);
            }
            else
                lpc.loginProcessCompleted(false);
        }
    }

    public void logoutUser(LogoutUserCallback callback) {
    	if (callback != null) {
	    	setOffline(false);
	    	// The forced offline flag is cleared first, so the isOffline() passed to the logout
	    	// task reflects the real network state.
	    	clearCredentials();
	    	LogoutUser process = new LogoutUser(application.getWebService(), callback, isOffline());
	    	process.execute();
    	}
    }

    public void saveLastLogin(){
        // The same format is parsed by isRenewLoginRequired.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        Date now = new Date();
        String table = "users";
        String whereClause = "userid = ?";
        String[] whereArgs = {Integer.toString(application.getUserId())};

        ContentValues cv = new ContentValues();
        cv.put("lastlogindate", sdf.format(now));

        userAuthDatabase.update(table, cv, whereClause, whereArgs);
    }

    /**
     * Build the values for a row of the page cache.
     * @param p  the page to store.
     * @param courseId  the course ID of the book.
     */
    protected ContentValues createContentValuesForPage(Page p, int courseId) {
        ContentValues cv = new ContentValues();

        cv.put("pageId", p.getPageId());
        cv.put("bookId", p.getBookId());
        cv.put("bookEditionId", p.getBookEditionId());
        cv.put("chapterId", p.getChapterId());
        cv.put("chapterName", p.getChapterName());
        cv.put("absolutePageNumber", p.getAbsolutePageNumber());
        cv.put("printedPageNumber", p.getPrintedPageNumber());
        cv.put("logicalPageNumber", p.getLogicalPageNumber());
        cv.put("thumbnailPath", p.getThumbnailPath());
        cv.put("pdfPath", p.getPdfPath());
        cv.put("isBookmark", (p.isBookmark() ? 1 : 0));
        cv.put("hasAudio", Boolean.toString(p.hasAudio()));
        cv.put("courseid", courseId);
        
        return cv;
    }
    
    public void savePageToDB(long bookId, int bookEditionId, int courseId, int absolutePage, Page page) {
    	String whereClause = "bookId=? AND bookEditionId=? AND courseid=? AND absolutePageNumber=?";
    	String[] whereArgs = { Long.toString(bookId), Integer.toString(bookEditionId), 
    			Integer.toString(courseId), Integer.toString(absolutePage) };
    	ContentValues cv = createContentValuesForPage(page, courseId);
    	userDatabase.beginTransaction();
    	userDatabase.delete("pagecache", whereClause, whereArgs);
    	long rowId = userDatabase.insert("pagecache", null, cv);
    	// Same rule as setPageBookmark: outside instructor mode the page's bookmark flag is copied
    	// to its cached rows in every course.
    	if (!application.isInstructor()) {
	    	whereClause = "bookId=? AND bookEditionId=? AND absolutePageNumber=?";
	    	whereArgs = new String[] { Long.toString(bookId), Integer.toString(bookEditionId),
	    			Integer.toString(absolutePage) };
	    	cv = new ContentValues();
	    	cv.put("isBookmark", (page.isBookmark() ? 1 : 0));
	    	userDatabase.update("pagecache", cv, whereClause, whereArgs);
    	}
    	userDatabase.setTransactionSuccessful();
    	userDatabase.endTransaction();
    	Log.d("Pearson DataStore", "cached a page with row ID " + rowId);
    }

    /**
     * Copies in 8 KB blocks. Read and write errors are only logged, and callers are not told.
     */
    protected void saveStream(InputStream in, OutputStream out) {
        final byte[] readBuffer = new byte[1024 * 8];
        int numRead;

        try {
            while ((numRead = in.read(readBuffer)) >= 0) {
                out.write(readBuffer, 0, numRead);
            }
        } catch(FileNotFoundException e) {
            Log.d("Pearson DataStore", "Couldn't cache PDF to disk: ", e);
        } catch(IOException e) {
            Log.d("Pearson DataStore", "Couldn't cache PDF to disk: ", e);
        }
    }

    /**
     * Use the web service to fetch the PDF contents of a page, then save them to disk.
     * @param absolutePageNumber  the page number to save.
     * @return  true if the contents were saved successfully, false otherwise.
     */
    public boolean cachePagePdf(int absolutePageNumber, PearsonWebService.StreamRequestResult pdfFetchResult, Page fetchedPage, ActiveBook ab){
        // With no current book, ab becomes the current book. The method fails only when neither
        // exists.
        if(application.getCurrentBook() == null) {
        	Log.d("Pearson DataStore", "cachePagePdf error: current book is null");
        	if(ab != null && ab.getUserBook() != null)
        		application.setCurrentBook(ab);
        	else
                return false;
        }
        
        ActiveBook currentBook = application.getCurrentBook();
        
        if(pdfFetchResult == null && fetchedPage == null) {
            Log.e("Pearson DataStore", "cachePagePdf error: pdfFetchResult is null");
            return false;
        } else {
            if(pdfFetchResult != null) {
                // A failed fetch is retried once when the page is known.
                if(!pdfFetchResult.success && fetchedPage != null) {
                    Log.d("Pearson DataStore", "pdfFetchResult.success is failed but fetchedPage is not null so trying again");
                    pdfFetchResult = application.getWebService().fetchPdfForPage(application.getCurrentBook(), fetchedPage);
                }
                Log.d("Pearson DataStore", "cachePagePdf info: content-length = " + pdfFetchResult.response.getFirstHeader("Content-Length"));
            } else if(fetchedPage != null) {
                Log.d("Pearson DataStore", "fetchedPage is not null");
                if(ab != null)
                    currentBook = ab;
                pdfFetchResult = application.getWebService().fetchPdfForPage(application.getCurrentBook(), fetchedPage);
            }

            if(!pdfFetchResult.success) {
                Log.e("Pearson DataStore", "cachePagePdf error: pdfFetchResult is not successful");
                return false;
            }
        }

        boolean success = true;
        InputStream bufferedPdfStream = new BufferedInputStream(pdfFetchResult.contents);
        Log.d("Pearson DataStore", "cachePagePdf PDF stream fetched successfully for page: " + absolutePageNumber);
        File filesDir = application.getDir("pages", Context.MODE_PRIVATE);
        // The file is named pdf-<userBookId>-<absolutePage> and written through the application's
        // encryption stream. getPdfForCachedPage reads it back through the matching decryption
        // stream.
        String path = getPathForPdf(filesDir, currentBook.getUserBook(), absolutePageNumber);

        OutputStream out = null;
        try {
            File file = new File(path);
            FileOutputStream fileOut = new FileOutputStream(file);
            out = application.getEncryptionOutputStream(fileOut);
            Log.d("Pearson DataStore", " file encrypted");
            saveStream(bufferedPdfStream, out);
            Log.d("Pearson DataStore", "cachePagePdf success: file size = " + file.length());
        } catch (FileNotFoundException e) {
            Log.e("Pearson DataStore", "cachePagePdf error: couldn't create the file", e);
            success = false;
        } finally {
            try {
                if(out != null)
                    out.close();
                bufferedPdfStream.close();
            } catch (IOException e) {
                Log.d("Pearson DataStore", "couldn't close streams in saveStream", e);
            }
        }

        return success;
    }

    public void deleteCachedPdfPages(final int userBookId) {
        File cacheDir = application.getDir("pages", Context.MODE_PRIVATE);
        // The trailing dash keeps user book 1 from matching "pdf-12-5". The prefix also matches
        // the cover file "pdf-1-cover".
        final String prefix = "pdf-" + userBookId + "-";
        FilenameFilter fileNameFilter = new FilenameFilter() {
            @Override
            public boolean accept(File folder, String name) {
                if(name.startsWith(prefix))
                    return true;
                return false;
            }
        };
        File[] pages = cacheDir.listFiles(fileNameFilter);
        for(File page : pages) {
            page.delete();
        }
    }

    private String getPathForPdf(File filesDir, UserBook userBook, int pageNumber){
        return filesDir.getPath() + File.separator + "pdf-" + userBook.getUserBookId() + "-" + pageNumber;
    }

    /**
     * Retrieve a PDF from disk so the UI can render it.
     * @param p  the page to retrieve.
     * @return  the requested PDF, or null if it couldn't be loaded.
     */
    private PDFDocument getPdfForCachedPage(Page p) {
        PDFDocument doc = null;
        Log.d("Pearson DataStore", "Loading page " + p.getPrintedPageNumber() + " / " + p.getAbsolutePageNumber()
                + " from disk...");

        ActiveBook currentBook = application.getCurrentBook();
        if(currentBook != null) {
            File filesDir = application.getDir("pages", Context.MODE_PRIVATE);
            String path = getPathForPdf(filesDir, currentBook.getUserBook(), p.getAbsolutePageNumber());

            InputStream in = null;
            try {
                FileInputStream fileIn = new FileInputStream(path);
                in = application.getDecryptionInputStream(fileIn);
                doc = new PDFDocument(in, null);
                in.close();
            } catch (Exception e) {
                Log.d("Pearson DataStore", "Couldn't load cached PDF from disk: " + e);
            } catch (OutOfMemoryError e) {
                Log.wtf("Pearson DataStore", "Ran out of memory while trying to load cached PDF from disk: " + e);
                doc = null;
            }
        }
        return doc;
    }

    public void downloadCoverArt(ActiveBook activeBook) {
        try {
            File filesDir = getCoverPageFile(activeBook);

            if(!filesDir.exists() && !isOffline()) {
                PearsonWebService.StreamRequestResult result = application.getWebService().fetchCoverArt(activeBook);

                if(result.success) {
                    Log.d("Pearson DataStore", "successfully requested cover page, attempting to save");
                    InputStream bufferedPdfStream = new BufferedInputStream(result.contents);

                    FileOutputStream fileOut = null;
                    OutputStream out = null;
                    try {
                        fileOut = new FileOutputStream(filesDir);
                        out = application.getEncryptionOutputStream(fileOut);
                        saveStream(bufferedPdfStream, out);
                    } catch (FileNotFoundException e1) {
                        Log.e("Pearson DataStore", "File not found for cover page", e1);
                    } finally {
                        try {
                            if(out != null)
                                out.close();
                            else if (fileOut != null)
                                fileOut.close() ;
                            bufferedPdfStream.close();
                        } catch (IOException e) {
                            Log.e("Pearson DataStore", "couldn't close streams after cover art fetch", e);
                        }
                    }
                } else {
                    Log.d("Pearson DataStore", "request for cover page failed");
                }

            }
        } catch (Throwable thrown) {
            throw thrown;
        }
    }

    public PDFDocument getCoverPage(ActiveBook book) {
        File filesDir = getCoverPageFile(book);

        PDFDocument doc = null;
        if(filesDir.exists()){
            try {
                FileInputStream fileIn = new FileInputStream(filesDir);
                InputStream in = application.getDecryptionInputStream(fileIn);
                doc = new PDFDocument(in, null);
            } catch (PDFException e) {
                Log.d("Pearson DataStore", "Couldn't load cached cover page PDF from disk: ", e);
                // An unreadable cover is deleted, because downloadCoverArt fetches the cover only
                // when no file exists.
                filesDir.delete();
            } catch (FileNotFoundException e) {
                Log.d("Pearson DataStore", "Cover page PDF doesn't exist", e);
            } catch (OutOfMemoryError e) {
                Log.wtf("Pearson DataStore", "Ran out of memory while trying to load the cached cover page PDF from disk: ", e);
            }
        } else {
            Log.d("Pearson DataStore", "Cover page PDF doesn't exist");
        }

        return doc;
    }

    /**
     * Gets a File object representing the cover page for the current book.
     * @param activeBook    The user's current book.
     * @return The configured File object.
     */
    protected File getCoverPageFile(ActiveBook activeBook) {
        File cacheDir = application.getDir("pages", Context.MODE_PRIVATE);
        String path = new StringBuilder(cacheDir.getPath())
                .append(File.separator).append("pdf-")
                .append(activeBook.getUserBook().getUserBookId()).append("-cover").toString();
        File file = new File(path);
        return file;
    }
    

    
    /**
     * Specifies whether or not the book with the specified ID has at least one chapter
     * that is fully downloaded for offline use.  The edition ID is not used in the lookup.
     */
    public boolean isBookAvailableOffline(long bookId, int bookEditionId) {
        String table = "offlinechapter";
        String[] columns = {
                "chapterid", "startpageorder", "endpageorder", "offlinestatus"
        };
        
        String selection = "bookid = ? AND offlinestatus=" + OfflineStatus.FullyDownloaded.ordinal();
        String[] selectionArgs = { "" + bookId };
        
        Cursor c = userDatabase.query(table, columns, selection, selectionArgs, null, null, null);
        boolean result = false;
        if (c.moveToFirst())
            result = true;
        c.close();
        return result;
    }
    // Check if books are available offline by matching bookId and bookEditionId
    public boolean isBookAvailableOfflineOld(long bookId, int bookEditionId) {
        String table = "offlinechapter";
        String[] columns = {
                "chapterid", "startpageorder", "endpageorder", "offlinestatus"
        };
        
        String selection = "bookid = ? AND bookeditionid = ? AND offlinestatus=" + OfflineStatus.FullyDownloaded.ordinal();
        String[] selectionArgs = { "" + bookId, "" + bookEditionId };
        
        Cursor c = userDatabase.query(table, columns, selection, selectionArgs, null, null, null);
        boolean result = false;
        if (c.moveToFirst())
            result = true;
        c.close();
        return result;
    }
    /**
     * Specifies whether or not the page with the specified absolute page number is available offline
     * in the user's current book.
     * @param absolutePageNumber    The absolute page number.
     * @return  True if the page is available offline; false otherwise.
     */
    public boolean isPageAvailableOffline(int absolutePageNumber) {
    	DataStoreBook book = application.getCurrentBook().getUserBook().getBook();
    	return isPageAvailableOffline(book.getBookId(), book.getBookEditionId(), absolutePageNumber);
    }
    
    /**
     * Specifies whether or not the page with the specified printed page number is available offline
     * in the user's current book and course.
     * @param printedPageNumber The printed page number.
     * @return  True if the page is available offline; false otherwise.
     */
    public boolean isPageAvailableOffline(String printedPageNumber) {
    	DataStoreBook book = application.getCurrentBook().getUserBook().getBook();
    	return isPageAvailableOffline(book.getBookId(), book.getBookEditionId(), application.getCurrentBook().getActiveCourse().getCourseId(), printedPageNumber);
    }
    
    /**
     * Specifies whether or not the page with the specified absolute page number lies within
     * a fully downloaded chapter of the specified book.
     * @param bookId            The user's current book ID.
     * @param bookEditionId     The user's current book edition ID.
     * @return  True if the page is available offline; false otherwise.
     */
    public boolean isPageAvailableOffline(long bookId, int bookEditionId, int absolutePageNumber) {
        String table = "offlinechapter";
        String[] columns = {
                "chapterid", "startpageorder", "endpageorder", "offlinestatus"
        };
        
        String selection = "bookid = ? AND bookeditionid = ? AND offlinestatus=" + OfflineStatus.FullyDownloaded.ordinal();
        String[] selectionArgs = { "" + bookId, "" + bookEditionId };
        
        Cursor c = userDatabase.query(table, columns, selection, selectionArgs, null, null, null);
        boolean result = false;
        if (c.moveToFirst()) {
            do {
                int startPage = getInt(c, "startpageorder");
                int endPage = getInt(c, "endpageorder");
                
                if (absolutePageNumber >= startPage && absolutePageNumber <= endPage) {
                    result = true;
                    break;
                }
            } while (c.moveToNext());
        }
        c.close();
        return result;
    }
    
    /**
     * Specifies whether or not the page with the specified printed page number is available offline
     * in the user's current book and course.
     * @param bookId            The user's current book ID.
     * @param bookEditionId     The user's current book edition ID.
     * @param courseId          The user's current course ID.
     * @return  True if the page is available offline; false otherwise.
     */
    public boolean isPageAvailableOffline(long bookId, int bookEditionId, 
			int courseId, String printedPageNumber) {
		boolean result=false;
    	String table = "pagecache";
        String[] columns = {
                "absolutePageNumber"
        };
        
        
        String selection = "bookId = ? AND bookEditionId = ? AND courseid=? AND printedPageNumber=?";
        String[] selectionArgs = {
        		Long.toString(bookId),
        		Integer.toString(bookEditionId), Integer.toString(courseId),printedPageNumber
        };
        
        
        
        // The printed number is mapped to an absolute page through the page cache. A page not in
        // the cache gives false.
        Cursor c = userDatabase.query(table, columns, selection, selectionArgs, null, null, null);
        if (c.moveToFirst()) {
			int absolutePageNumber = getInt(c, "absolutePageNumber");
			result = isPageAvailableOffline(bookId,bookEditionId,absolutePageNumber);
		}
        c.close();
		return result;
    	
    }
    
    /**
     * Retrieves the first page available offline for the specified book.
     * 
     * @param bookId
     * @param bookEditionId
     * @return  The first page available offline, or -1 if there are no pages available offline.
     */
    public int getFirstPageAvailableOffline(long bookId, int bookEditionId) {
        String table = "offlinechapter";
        String[] columns = {
                "chapterid", "startpageorder", "endpageorder", "offlinestatus"
        };
        
        String selection = "bookid = ? AND bookeditionid = ? AND offlinestatus=" + OfflineStatus.FullyDownloaded.ordinal();
        String[] selectionArgs = { "" + bookId, "" + bookEditionId };
        
        int result = -1;
        
        // Sorted by start page, so the first row holds the lowest start.
        Cursor c = userDatabase.query(table, columns, selection, selectionArgs, null, null, "startpageorder");
        if (c.moveToFirst()) {
            int startPage = getInt(c, "startpageorder");
            result = startPage;
        }
        c.close();
        return result;
    }
    
    /**
     * Gets the next page available offline, searching the fully downloaded chapters
     * of the book in the direction given by the offset.
     * @param bookId        The user's current book ID.
     * @param bookEditionId The user's current book edition ID.
     * @param currentPage   The current page number.
     * @param offset        The offset: positive to move forward, negative to move backward.
     * @param twoPageMode   Whether or not this is running in two-page mode.  In two-page mode the target
     * is computed from the left page of the current spread.
     * @param evenOnLeft    Whether even pages are shown on the left in two-page mode.
     * @return The page to move to, or -1 if none was found.
     */
    public int getNextPageAvailableOffline(long bookId, int bookEditionId, int currentPage, int offset, boolean twoPageMode, boolean evenOnLeft) {
        String table = "offlinechapter";
        String[] columns = {
                "chapterid", "startpageorder", "endpageorder", "offlinestatus"
        };
        
        String selection = "bookid = ? AND bookeditionid = ? AND offlinestatus=" + OfflineStatus.FullyDownloaded.ordinal();
        String[] selectionArgs = { "" + bookId, "" + bookEditionId };
        
        int result = -1;
        Cursor c = userDatabase.query(table, columns, selection, selectionArgs, null, null, "startpageorder");
        int targetPage;
        
        // In two-page mode the target is counted from the left page of the current spread. With
        // even pages on the left, page 7 sits beside 6, so offset 2 gives 8. With odd pages on the
        // left, page 8 sits beside 7, so offset 2 gives 9.
        if (twoPageMode) {
        	if (evenOnLeft && (currentPage % 2 == 0))
        		targetPage = currentPage+offset;
        	else if (evenOnLeft && (currentPage % 2 != 0))
        		targetPage = (currentPage-1)+offset;
        	else if (!evenOnLeft && (currentPage % 2 == 0))
        		targetPage = (currentPage-1)+offset;
        	else
        		targetPage = currentPage+offset;
        } else
            targetPage = currentPage + offset;
        
        boolean hitCurrent = false;  // Indicates that we've hit the chapter with the current page
        int prevEndPage = -1;        // Second-most marginal of the chapters we've scanned so far in our search direction (relative to hitCurrent, that is)
        // Chapters are scanned in ascending start page, and only chapters from the one holding the
        // current page onward can produce a result. Forward, a target past the current chapter
        // lands on the first later chapter that contains it, or else on that chapter's start. For
        // example, with chapters 1-10 and 21-30, page 9 with offset 2 gives 21. Backward, a target
        // outside the current chapter lands on the end page of the chapter scanned just before it:
        // page 21 with offset -1 gives 10. If the current chapter is the first one, it lands on
        // that chapter's own start. The result is -1 when the current page lies in no fully
        // downloaded chapter or no later chapter qualifies.
        if (c.moveToFirst()) {
            do {
                int startPage = getInt(c, "startpageorder");
                int endPage = getInt(c, "endpageorder");
                
                if (hitCurrent == false) {
                    if (currentPage >= startPage && currentPage <= endPage)
                        hitCurrent = true;
                    else
                        hitCurrent = false;
                }
                
                if (hitCurrent == true && (targetPage >= startPage && targetPage <= endPage)) {
                    result = targetPage;
                    break;
                }
                
                if (offset > 0) {
                    if (hitCurrent == true && targetPage <= startPage) {
                        result = startPage;
                        break;
                    }
                }
                else if (offset < 0) {
                    if (hitCurrent == true) {
                        if (prevEndPage != -1)
                            result = prevEndPage;
                        else
                            result = startPage;
                        break;
                    }
                }
                
                prevEndPage = endPage;  // Keep track of previous chapter on [backward] navigation, so we can use it once hitCurrent is true
            } while (c.moveToNext());
        }
        c.close();
        return result;
    }


    
    public boolean downloadChapter(ActiveBook activeBook, 
                                   int chapterId, 
                                   ProgressListener progressListener, boolean isBookPreLoaded) throws PearsonException {
        // Factor 1 and offset 0 give reports of 25, 30, 33 and 40, then 40 to 100 from
        // downloadPages.
        return this.downloadChapter(activeBook, chapterId, progressListener, 1, 0, true,isBookPreLoaded);
    }
    
    public boolean downloadMediaForChapter(ActiveBook activeBook, 
            int chapterId, 
            ProgressListener progressListener, RunningTaskChecker taskchecker) throws PearsonException {
    	
    	return this.downloadMedia(activeBook, chapterId, progressListener, taskchecker, 1, 0);
    	
    }

    /**
     * Downloads annotation data and page files for a chapter and starts the background chapter download task.
     * @param activeBook            The user's current book.
     * @param chapterId             The ID of the chapter to be downloaded.
     * @param downloadPages         Set to false to ONLY download annotation data.  Pages must be downloaded separately.
     */
    public boolean downloadChapter(ActiveBook activeBook, 
                                   int chapterId, 
                                   ProgressListener progressListener, 
                                   float progressFactor, 
                                   float progressOffset, boolean downloadPages, boolean isBookPreLoaded) throws PearsonException
    {
        boolean result = true;
        
        // Returns false at once when offline, and below when the server says the book is not
        // downloadable.
        if (this.isOffline())
            return false;
        
        PearsonWebService webService = this.application.getWebService();
        
        Log.d("Pearson DataStore", "getBookInfo called from downloadChapter");
        UserBook.UserBookList userBookList = webService.getBookInfo(activeBook.getUserBook());
        UserBook userBook = null;
        if (userBookList != null && userBookList.getUserBooks() != null && userBookList.getUserBooks().size() > 0)
        {
            userBook = userBookList.getUserBooks().get(0);
            if (!userBook.isDownloadable())
            {
                return false;
            }
            else
            {
                // Book is downloadable, associate the local session ID received with it
                webService.getCurrentSession().addLocalSessionId(activeBook.getUserBook().getBook().getBookId(),userBook.getLocalSessionId());
            }
        }
        else if (this.isOffline())
        {
            // A missing book info is treated as an error only once connectivity is gone. Online,
            // the download continues without the check.
            throw new PearsonException("Connectivity lost while chapter download");

        }
        
        int userBookId = activeBook.getUserBook().getUserBookId();
        long bookId = activeBook.getUserBook().getBook().getBookId();
        int bookEditionId = activeBook.getUserBook().getBook().getBookEditionId();
        
        boolean bookAvailableOffline = false;
        Map<Integer, OfflineStatus> chaptersAvailableOffline = getChaptersAvailableOffline(bookId, 
        																				   bookEditionId, 
        																				   userBookId);
        if (chaptersAvailableOffline != null && !chaptersAvailableOffline.isEmpty())
        {
            bookAvailableOffline = true;
        }
        
        // Get book settings
        if (activeBook.getSettings() == null) {
            downloadBookSettings(activeBook);
        }
        
        // +++ Retrieve course id
        Course offlineCourse = loadCourse(bookId, bookEditionId);
        // With no stored offline course, a self-study course with id -1 is saved, so later
        // loadCourse calls find one.
        int courseId = -1;  // In case we fail
        if (offlineCourse == null) {
            courseId = -1;  // -1 => Self study

            // Create self-study course
    		Course course = new Course();
    		course.setCourseId(courseId);
    		course.setCourseIdDisplayString("-1");
    		course.setCourseName("Self-study");
    		course.setSectionName("");
    		course.setInstructorFirstName("");
    		course.setInstructorLastName("");
    		course.setCourseUserId(0);
    		saveCourse(course, bookId, bookEditionId);
        }
        else {
            courseId = offlineCourse.getCourseId();
            activeBook.getActiveCourse().setCourseId(offlineCourse.getCourseId());
            activeBook.getActiveCourse().setCourseUserId(offlineCourse.getCourseUserId());
            Course courseOfflineObj=webService.getCourse(activeBook.getUserBook(), courseId);
			//set the current platform and scenario also
			if(courseOfflineObj!=null)
			{							
				activeBook.getActiveCourse().setScenario(courseOfflineObj.getScenario());
				activeBook.getActiveCourse().setPlatform(courseOfflineObj.getPlatform());
			}
        }        
        
        // +++ Get start page and end page order
        int startPage = -1;
        int endPage = -1;
        
        String table = "chapter";
        String[] columns = {
                "_id", "name", "startpageorder", "endpageorder"
        };

        String selection = "bookid = ? AND bookeditionid = ? AND _id = ?";
        String[] selectionArgs = {
                Long.toString(bookId),
                Integer.toString(bookEditionId),
                Integer.toString(chapterId)
        };
        
        Cursor c = authorDatabase.query(table, columns, selection, selectionArgs, null, null, null);
        if (c.moveToFirst()) {
            startPage = c.getInt(c.getColumnIndex("startpageorder"));
            endPage = c.getInt(c.getColumnIndex("endpageorder"));
        }
        c.close();
        
        // The chapter is marked partially downloaded before any data arrives.
        // downloadPagesForChapter later sets the status from the files on disk.
        this.updateOfflineChapterStatus(bookId,
        		bookEditionId,
                activeBook.getUserBook().getBook().getGlobalBookId(),
                userBookId, 
                chapterId, 
                startPage, 
                endPage, 
                OfflineStatus.PartiallyDownloaded);
       
        if (progressListener != null) {
	        // Update progress       
	        if (!progressListener.onProgress((int)(25 * progressFactor + progressOffset))) {
	            return false;
	        }
        }
        
        Log.d("Pearson DataStore", "Starting the background process for chapter download");
        // Runs alongside the rest of this method and stores tablet features, the table of
        // contents, bookmarks, icons and cover art.
        ChapterDownloadBackgroundTasks background = new ChapterDownloadBackgroundTasks(activeBook,isBookPreLoaded,bookAvailableOffline,courseId,chapterId);
        background.execute();
        
        Log.d("Pearson DataStore", "continuing the task");
        
        // removing old notes 
        int startPageChapter=-1;
        int endPageChapter=-1;
		if(!activeBook.hasChapters()) {//if we have not yet loaded the chapters, load them
			Chapter.ChapterList chapterList = this.getChapterList(activeBook.getUserBook());
			activeBook.setChapters(chapterList);
		}
        
		Chapter chapter = activeBook.getChapter(chapterId);
		if(chapter!=null) {
			startPageChapter=chapter.getStartPageId();
	        endPageChapter=chapter.getEndPageId();
	        
			// Synced notes and highlights in the chapter's page range are dropped before the
			// server copies are saved. The range comes from the Chapter's start and end page ids.
			deleteNotesForPageRange(bookId, bookEditionId, courseId, startPageChapter, endPageChapter);
			deleteHighlightsForPageRange(bookId, bookEditionId, courseId, startPageChapter, endPageChapter);
		}
       
        Note.NoteList notesList = webService.searchNotesByChapterId(activeBook.getUserBook(), chapterId, courseId);
        // A null result while still online is tolerated. The method throws only when connectivity
        // was lost.
        if (notesList != null) {
            saveNotes(notesList, bookId, bookEditionId, courseId);
        }
        else {
            if (this.isOffline()) {
                throw new PearsonException("Connectivity lost while chapter download");
            }
        }
        
        // Update progress
        if (progressListener != null) {
	        if (!progressListener.onProgress((int)(30 * progressFactor + progressOffset))) {
	            result = false;
	            return result;
	        }
        }
        
        // TODO: Do highlights really need to be stored by chapter?
        Highlight.HighlightList highlightsList = webService.getHighlightsByChapterId(activeBook.getUserBook(), chapterId,courseId);
        if (highlightsList != null)
            saveHighlights(highlightsList.highlights, bookId, bookEditionId, courseId);
        else
        {
            if (this.isOffline()) {
                throw new PearsonException("Connectivity lost while chapter download");
            }
        }
        
        // Update progress        
        if (progressListener != null) {
	        if (!progressListener.onProgress((int)(33 * progressFactor + progressOffset))) {
	            result = false;
	            return result;
	        }
        }
        
        
        Note.NoteList notesReport = webService.fetchNotesReport(activeBook);
        if (notesReport != null)
            saveNotesReport(notesReport, bookId, bookEditionId, courseId);
        else
        {
            if (this.isOffline()) {
                throw new PearsonException("Connectivity lost while chapter download");
            }
        }
        
        if (progressListener != null) {
	        // Update progress        
	        if (!progressListener.onProgress((int)(40 * progressFactor + progressOffset))) {
	            result = false;
	            return result;
	        }
        }
                
        
        if(downloadPages){
	        result = this.downloadPagesForChapter(activeBook, chapterId, progressListener, startPage, endPage);
        }
        
        return result;
    }

    /**
     * Downloads the media assets for a chapter.
     * @param activeBook            The user's current book.
     * @param chapterId             The ID of the chapter whose media is downloaded.
     */
    public boolean downloadMedia(ActiveBook activeBook, 
                                   int chapterId, 
                                   ProgressListener progressListener, RunningTaskChecker taskchecker, 
                                   float progressFactor, 
                                   float progressOffset)
    {
        boolean result = true;
        PearsonWebService webService = this.application.getWebService();
        
        int userBookId = activeBook.getUserBook().getUserBookId();
        long bookId = activeBook.getUserBook().getBook().getBookId();
        int bookEditionId = activeBook.getUserBook().getBook().getBookEditionId();
        
        // +++ Retrieve course id
        Course offlineCourse = loadCourse(bookId, bookEditionId);
        int courseId = -1;  // In case we fail
        if (offlineCourse == null) {
            courseId = -1;  // -1 => Self study
        }
        else {
            courseId = offlineCourse.getCourseId();
            activeBook.getActiveCourse().setCourseId(offlineCourse.getCourseId());
            activeBook.getActiveCourse().setCourseUserId(offlineCourse.getCourseUserId());
            Course courseOfflineObj=webService.getCourse(activeBook.getUserBook(), courseId);
			//set the current platform and scenario also
			if(courseOfflineObj!=null)
			{							
				activeBook.getActiveCourse().setScenario(courseOfflineObj.getScenario());
				activeBook.getActiveCourse().setPlatform(courseOfflineObj.getPlatform());
			}
        }        
        
        String table = "chapter";
        String[] columns = {
                "_id", "name", "startpageorder", "endpageorder", "mediasize"
        };

        String selection = "bookid = ? AND bookeditionid = ? AND _id = ?";
        String[] selectionArgs = {
                Long.toString(bookId),
                Integer.toString(bookEditionId),
                Integer.toString(chapterId)
        };
        
        int startPage = -1;
        int endPage = -1;
        String mediaSize = "0";
        
        Cursor c = authorDatabase.query(table, columns, selection, selectionArgs, null, null, null);
        if (c.moveToFirst()) {
            startPage = c.getInt(c.getColumnIndex("startpageorder"));
            endPage = c.getInt(c.getColumnIndex("endpageorder"));
            mediaSize = c.getString(c.getColumnIndex("mediasize"));
        }
        c.close();
        
        
        // +++ Make list of pages for sending to fetchLinksForChapter request
        StringBuffer pageRange = new StringBuffer();
        pageRange.append(startPage+"");
        for (int i = 1; i <= endPage-startPage; i++)
            pageRange = pageRange.append(",").append((startPage+i));
                          
        // +++ Retrieve most up-to-date media paths from server
        DataStoreBook book = activeBook.getUserBook().getBook();
        DataStoreBook launchBook = null;

		//only call this api if we do not have this information retrieved before
       if(!book.launchTimeFieldsAvailable()){
		
		launchBook = webService.fetchLaunchBook(activeBook.getUserBook());
       }
        if (launchBook != null) {
            book.setImagePath(launchBook.getImagePath());
            book.setFlvPath(launchBook.getFlvPath());
            book.setMp3Path(launchBook.getMp3Path());
            book.setSwfAssetPath(launchBook.getSwfAssetPath());
            book.setChromelessUrlPath(launchBook.getChromelessUrlPath());
            book.setH264Path(launchBook.getH264Path());
            book.setAudioTextPath(launchBook.getAudioTextPath());
            book.setUrlPath(launchBook.getUrlPath());
            book.setVirtualLearningAssetPath(launchBook.getVirtualLearningAssetPath());
            book.setLaunchTimeFieldsAvailable(true);
            //save only when the data was updated from the launchbook
            saveLaunchtimeBookFields(activeBook.getUserBook());
        
        }
        
        List<Region> links = webService.fetchLinksForChapter(activeBook, pageRange.toString());        
        if (links != null && links.size() > 0) {
            updateLinks(links);
        }
        
        if (progressListener != null) {
	        // Update progress        
	        if (!progressListener.onProgress((int)(10 * progressFactor + progressOffset))) {
	            result = false;
	            return result;
	        }
        }
        
        if(application!=null){
        	//set the course for this chapter as a part of updating the activebook
     		ActiveBook tempActiveBook=application.getCurrentBook();
     		Course course=null;
     		if(webService!=null && tempActiveBook!=null && tempActiveBook.getUserBook()!=null)
     		course =webService.getCourse(tempActiveBook.getUserBook(),
     				tempActiveBook.getUserBook().getLastAccessedCourseId());
     		//copy the course related information to the active book
     		if(course!=null)
     		{
     			Log.d("Pearson DataStore", "changing original activecourse in activebook on media download");
     			tempActiveBook.getActiveCourse().setCourseId(course.getCourseId());
     			tempActiveBook.getActiveCourse().setCourseUserId(course.getCourseUserId());
     			tempActiveBook.getActiveCourse().setScenario(course.getScenario());
     			tempActiveBook.getActiveCourse().setPlatform(course.getPlatform());
     		}
        	application.setCurrentBook(tempActiveBook);
        }
        
        if(links!=null){
    	    result = downloadMediaAssets(links, 
						        	 userBookId, 
						        	 chapterId, 
						        	 startPage, 
						        	 endPage, 
						        	 mediaSize, 
						        	 activeBook,
						        	 progressListener, taskchecker);
        }
        return result;
    }
            
    private boolean downloadMediaAssets(List<Region> links, int userBookId, int chapterId, int startPage, int endPage, String mediaSize, ActiveBook activeBook, ProgressListener progressListener,RunningTaskChecker taskchecker) {
    	Boolean downloadSuccessStatus = true;
    	double sizeOfAllAssets = 0;
    	double downloadedSize = 0;
    	String PROD_DOWNLOADHTML_URL = "http://media-live.example/ebook/downloadhtml?htmlURL=";
    	String CERT_DOWNLOADHTML_URL = "http://media-test.example/ebook/downloadhtml?htmlURL=";
    	
        final PearsonWebService webService = application.getWebService();  
        try{
        	// mediasize holds megabytes as text with two decimals. For example, "2.00" becomes
        	// 2,097,152 bytes. A value that does not parse leaves the total at 0.
        	sizeOfAllAssets = Double.valueOf(mediaSize);
        	sizeOfAllAssets = (sizeOfAllAssets * 1024 * 1024);
        } catch(Exception e){}        
        for (final Region link : links) 
	    {
        	String contentType="";        	
           	String unzipfilepath="",zipfilepath="";        	
        	String fileUrl = link.getFullyQualifiedLinkUrl(activeBook.getUserBook().getBook());        
        	// Only these link types are downloaded; .mov files of type 13 are skipped
        	if((link.getLinkTypeId() == 15 || link.getLinkTypeId() == 12 ||
        			link.getLinkTypeId() == 1 || link.getLinkTypeId() == 4 || link.getLinkTypeId() == 7 || 
        			link.getLinkTypeId() == 9 || 
        			(link.getLinkTypeId() ==  13 && !fileUrl.contains(".mov")) ))
        	{    		
	    		// Only links marked "Y" are downloaded; a null mark skips the link.
	    		if(link.getDownloadable() == null)
	    			continue;
	    		if(!link.getDownloadable().equals("Y"))
	    			continue;	    		
		    	final HttpHead httpHead = new HttpHead(fileUrl);
		    	final PearsonWebService.StreamRequestResult headresponse = webService.isolatedWebQuery(httpHead);
		    	
		    	int statuscode = 0;
		    	if(headresponse.response != null){
		    		statuscode =  headresponse.response.getStatusLine().getStatusCode();   
		        	// On a 300-305 redirect, a second HEAD through webQuery reads the content type
		        	// of the final target.
		        	if (statuscode >= 300 && statuscode <= 305)
		        	{        		
			            /* Server returned a redirect, so query again to get the content type */
		        		final HttpHead httpHead2 = new HttpHead(fileUrl);
		        		final PearsonWebService.StreamRequestResult webquery2 = webService.webQuery(httpHead2);		        		
		        		if(webquery2.response != null){
			            	Header hearder2 = webquery2.response.getFirstHeader("Content-Type");
			            	contentType = hearder2.getValue();
		        		}		            
		        	}
		        	else{		        		
		        		Header hearder2 = headresponse.response.getFirstHeader("Content-Type");
		        		contentType = hearder2.getValue();
		        	}
		    	}
		        
		        // HTML content is fetched as a package. The URL is the link's download URL or, if
		        // it has none, the conversion endpoint with the region id as folderName. The
		        // package is saved with the download URL's extension, "zip" when that URL is
		        // empty, and then unzipped.
		        if (contentType != null && !contentType.isEmpty() && contentType.startsWith("text/html")) 
		        {	        	
			        InputStream stream = null;
			        String downloadUrl = "";
			        String folderName =  "offlinemedia";
			        File contextDir = application.getDir(folderName, application.MODE_PRIVATE);
			        downloadUrl = link.getDownloadUrl();
			        String extension = "";
			        if(downloadUrl != null && !downloadUrl.isEmpty())
			        	extension = downloadUrl.substring(downloadUrl.lastIndexOf(".") + 1);
			        else
			        	extension = "zip";
			        // Layout is offlinemedia/<userBookId>/<chapterId>/<regionId>.<ext>, unzipped
			        // into .../<regionId>. isMediaAvailableOffline and deleteMediaForChapter rely
			        // on this layout.
			        String newlocation = link.getRegionId()+ "." + extension;
			        zipfilepath = contextDir.getPath() + File.separator + userBookId + File.separator  + chapterId + File.separator + newlocation;	        
			        unzipfilepath = contextDir.getPath() + File.separator + userBookId + File.separator  + chapterId + File.separator + link.getRegionId();			        
			        final File file = new File(zipfilepath);			       
			        if(downloadUrl == null || downloadUrl.isEmpty())
			        {		        
				        if(application.isProduction())
				        	downloadUrl = PROD_DOWNLOADHTML_URL + fileUrl+"&folderName=" +link.getRegionId();
				        else
				        	downloadUrl = CERT_DOWNLOADHTML_URL + fileUrl+"&folderName=" +link.getRegionId();		        	
			        }		        
			        boolean downloadedSuccessfully = true;       
			        try {		        		
					   	 final HttpGet httpGet = new HttpGet(downloadUrl);
					   	 final PearsonWebService.StreamRequestResult streamrequest = webService.webQuery(httpGet);
					   	 stream = streamrequest.contents;
					   	 } catch(Exception e){
					   		 
					   	 }
		        	InputStream inputStream = stream;
		        	
				    if (inputStream != null) 
				    {
				    	BufferedInputStream inBuff = new BufferedInputStream(inputStream);
				    	FileOutputStream out= null;		  
				    	File temp;
					        try 
					        {
					        	if (!file.getParentFile().exists()) 
					        	{				        		
					        		createDir(file.getParentFile());
					        	}			        
					        	// Data goes to a temp file in the same folder and is renamed only
					        	// after a complete read, so the final path never holds a partial
					        	// file.
					        	temp = File.createTempFile("bnr",null,contextDir);			        
					            Log.d("Reader DataStore", "MediaDownloadTask: Saving file: " + zipfilepath);
					            out = new FileOutputStream(temp);
					            final byte[] buf = new byte[8192];
					            int len;
					            while ((len = inBuff.read(buf)) != -1) 
					            {
					            	// Cancellation is checked after every 8 KB read. The method
					            	// then returns false without renaming the temp file.
					            	if(taskchecker.IsTaskCancelled()){
					            		Log.d("Reader DataStore","Task Cancelled");
					            		return false;
					            	}
					                out.write(buf, 0, len);
				            		downloadedSize += len;
				            		// 10 plus 90 times the fraction of bytes received. Halfway
				            		// through 2,097,152 bytes this gives 55, continuing from the
				            		// 10 reported after the links.
				            		int progress = (int) (10 + 90.0 * (downloadedSize / sizeOfAllAssets));
					            	if (progressListener == null || progressListener.onProgress(progress)) 
					            		continue;
					            	else 
					            		break;        
					            }
					            // len is -1 only at end of stream. Any other exit means the
					            // listener asked to stop.
					            if (len == -1) 
					            {	
					            	out.close();					            	
					            	Log.d("Reader DataStore", "Media file downloaded successfully. size: " +temp.length());
					            	temp.renameTo(file);
					            }
					            else 
					            {
					            	return false;
					            }
					        } catch (IOException e1) {
					        	downloadedSuccessfully = false;
					            Log.e("Reader DataStore", "MediaDownloadTask: Error downloading a file from url: " + fileUrl, e1);
					     	} catch (Exception e1) {
					     		downloadedSuccessfully = false;
					     		Log.e("Reader DataStore", "Error in MediaDownloadTask", e1);
						    } 
				    	if (inBuff != null) 
				    	{
				            try 
				            {
				                inBuff.close();
				            } 
				            catch (IOException e)
				            {
				                Log.e("Reader DataStore", "MediaDownloadTask: Error closing the stream", e);	                
				            } catch (Exception e1) {
				            	Log.e("Reader DataStore", "Error in closing the stream", e1);
				            }	            
				        }
				        if(downloadedSuccessfully)
				        {   
				        	unzip(zipfilepath,unzipfilepath,fileUrl);
				        }
				        else
				        {
				        	downloadSuccessStatus = false;
				        }
				    }
				    else
				    {
				    	downloadSuccessStatus = false;
				    	if (progressListener != null) 
				    	{
				    		int progress = (int) (10 + 90.0 * (downloadedSize / sizeOfAllAssets));
				    		if (!progressListener.onProgress(progress)) {
				    			return false;
				    		} 
				    	} 
				    	// A failed fetch marks the overall result as failed. The loop continues
				    	// unless the device went offline.
				    	if (isOffline())
				    	{	
				    		return false;
				    	}
				    }
		        }
		        else
		        {				
		        	    String folderName =  "offlinemedia";
				        File contextDir = application.getDir(folderName, application.MODE_PRIVATE);
				        String extension = fileUrl.substring(fileUrl.lastIndexOf(".") + 1);		        
				        String newlocation = link.getRegionId()+ "." + extension;
				        zipfilepath = contextDir.getPath() + File.separator + userBookId + File.separator  + chapterId + File.separator + newlocation;
				        final File file = new File(zipfilepath);		        
				        InputStream stream = null;	        
				        try {		        		
						   	 final HttpGet httpGet = new HttpGet(fileUrl);
						   	 final PearsonWebService.StreamRequestResult streamrequest = webService.webQuery(httpGet);
						   	 stream = streamrequest.contents;
					   	 } catch(Exception e){
					   		 
					   	 }
				        InputStream inputStream = stream;				        
				        if (inputStream != null) 
				        {
				        	BufferedInputStream inBuff = new BufferedInputStream(inputStream);
					        File temp;
					        FileOutputStream out= null;
					        try 
					        {
					            if (!file.getParentFile().exists()) 
					            {				        		
					            	createDir(file.getParentFile());
					            }			        
					            temp = File.createTempFile("bnr",null,contextDir);			        
					            Log.d("Reader DataStore", "MediaDownloadTask: Saving file: " + zipfilepath);
					            out = new FileOutputStream(temp);
					            final byte[] buf = new byte[8192];
					            int len;
					            while ((len = inBuff.read(buf)) != -1) 
					            {
					            	if(taskchecker.IsTaskCancelled()){
					            		Log.d("Reader DataStore","Task Cancelled");
					            		return false;
					            	}
					                out.write(buf, 0, len);
				            		downloadedSize += len;
				            		int progress = (int) (10 + 90.0 * (downloadedSize / sizeOfAllAssets));
					            	if (progressListener == null || progressListener.onProgress(progress)) 
					            		continue;
					            	else 
					            		break;        
					            }
					            if (len == -1) 
					            {
					            	out.close();
					            	Log.d("Reader DataStore", "Media file downloaded successfully. size: " +temp.length());
					            	temp.renameTo(file);
					            }
					            else 
					            {
					            	return false;
					            }
					        }
					        catch (IOException e1) {
					            downloadSuccessStatus = false;
					            Log.e("Reader DataStore", "MediaDownloadTask: Error downloading a file from url: " + fileUrl, e1);
					     } catch (Exception e1) {
						    	downloadSuccessStatus = false;
						    	Log.e("Reader DataStore", "Error in MediaDownloadTask", e1);
						    } 
					
					        if (inBuff != null) 
					        {
					            try 
					            {
					                inBuff.close();
					            } 
					            catch (IOException e)
					            {
					                Log.e("Reader DataStore", "MediaDownloadTask: Error closing the stream", e);	                
					            }
					            catch (Exception e1)
					            {
					            	Log.e("Reader DataStore", "Error in closing the stream", e1);
					            }
					            }
				            } 
				        else
				        {
				        	downloadSuccessStatus = false;
				        	if (progressListener != null) 
				        	{
				        		int progress = (int) (10 + 90.0 * (downloadedSize / sizeOfAllAssets));
				        		if (!progressListener.onProgress(progress)) {
				        			return false;
				        		}
				        	}
				        	if (isOffline())
				        	{	
				        		return false;
				        	}
				        }			        
	          }
        	}
	    }
        
    	// The media status is recorded only when every asset succeeded.
    	if (downloadSuccessStatus)
    		updateOfflineMediaStatus(activeBook.getUserBook().getBook().getBookId(), activeBook.getUserBook().getBook().getBookEditionId(), activeBook.getUserBook().getBook().getGlobalBookId(), userBookId, chapterId, startPage, endPage, OfflineStatus.FullyDownloaded);
    	return downloadSuccessStatus;
    } 
    
    public void unzip(String filepath,String destination,String fileUrl)
    {
    	try{
			FileInputStream fin = new FileInputStream(filepath);			
			ZipInputStream zin = new ZipInputStream(fin);			
			ZipEntry ze = null;			
			// The canonical path ends with a separator, so an entry is kept only if it resolves
			// inside the destination. For example, "../x" is skipped.
			String destinationPath = new File(destination).getCanonicalPath() + File.separator;
			while ((ze = zin.getNextEntry()) != null) 
			{
				String dirname = ze.getName();
	    	    Log.d("Reader DataStore", "Unzipping:"+dirname+" at "+destination);
				File newFile = new File(destination,dirname);
				// Skip entries that would end up outside the destination folder
				if (!newFile.getCanonicalPath().startsWith(destinationPath))
				{
					continue;
				}
				if (ze.isDirectory()) 
				{
					hanldeDirectory(dirname,destination);
				}
				else			
				{			
					if (!newFile.getParentFile().exists()) 
		        	{				        		
						createDir(newFile.getParentFile());
		        	}			        
					FileOutputStream fout = new FileOutputStream(destination + "/" + dirname);			
					BufferedOutputStream bufout = new BufferedOutputStream(fout);
					byte[] buffer = new byte[1024];
					int read = 0;			
					while ((read = zin.read(buffer)) != -1) 
					{
						bufout.write(buffer, 0, read);
					}			
					zin.closeEntry();
					bufout.close();
		            fout.close();
			   }
			}
			zin.close();
			Log.d("Reader DataStore", "Unzipping complete. path :  "+destination);
    	}
    	catch(Exception e){
    		// On any failure both the zip and the extracted folder are deleted. On success the zip
    		// is kept, and isMediaAvailableOffline checks for that file.
    		Log.d("Reader DataStore", "Unzipping failed");
    		try {
    			File zpath = new File(filepath);
    			File upath = new File(destination);
    			deleteDirRecursive(zpath);
    			deleteDirRecursive(upath);
    		} catch(Exception e1){}
    		e.printStackTrace();    		
    	}
    }
    
    private void createDir(File dir) 
    {
        if (dir.exists()) 
        {
            return;
        }
        if (!dir.mkdirs()) 
        {
        	throw new RuntimeException("Can not create dir " +dir);
        }
    }
    
    public void hanldeDirectory(String dir,String destination)
   	{
   		File f = new File(destination, dir);
   		if (!f.isDirectory()) 
   		{
   			f.mkdirs();
   		}
   	}
    
    public Boolean isMediaAvailableOffline(Region link,int userBookId, ActiveBook activeBook, int chapterId)
    {
		String folderName =  "offlinemedia";
        File contextDir = application.getDir(folderName, application.MODE_PRIVATE);
        String fileUrl = link.getFullyQualifiedLinkUrl(activeBook.getUserBook().getBook());
        String extension = fileUrl.substring(fileUrl.lastIndexOf(".") + 1);
        String contentType = "";
        // An extension whose MIME type is text/html is replaced by "zip", so "page.html" maps to
        // "<regionId>.zip". This matches the name used when an HTML package was saved.
        contentType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension); 
        if (contentType != null && !contentType.isEmpty() && contentType.startsWith("text/html"))
        	extension = "zip";
        String newlocation = link.getRegionId()+ "." + extension;
        String zipfilepath = contextDir.getPath() + File.separator + userBookId + File.separator  + chapterId + File.separator + newlocation;				        		 			        
        final File file = new File(zipfilepath);
    	if(file.exists())
    		return true;
    	else
    		return false;    
    }
    
    private void downloadBookIcons(ActiveBook activeBook) {
    	
    	// Download book icons
    	BookIconList bookIconList = getBookIconList(activeBook);
    	    	
    	if (bookIconList != null) {
    		long bookId = activeBook.getUserBook().getBook().getBookId();
	        
	        // Delete any existing book icons for this book
	        String bookIconTableName = "bookicon";
	        String bookIconWhereClause = "bookid=?";
	        String[] bookIconWhereValues = new String[] { Long.toString(bookId) };
	        userDatabase.delete(bookIconTableName, bookIconWhereClause, bookIconWhereValues);
    	
    		// Insert the book icons into the database
	        userDatabase.beginTransaction();
	        for (BookIcon bookIcon : bookIconList.getBookIconList()) {    	        	
	        	ContentValues contentValues = new ContentValues();
	        	contentValues.put("bookid", bookId);
	        	contentValues.put("imagetypeid", bookIcon.getIconTypeId());
	        	contentValues.put("imagepath", bookIcon.getImagePath());	            	
            	userDatabase.insert(bookIconTableName, null, contentValues);
	        }
	        userDatabase.setTransactionSuccessful();
    		userDatabase.endTransaction();
	        
	        // Download book icon images
	        for(BookIcon bookIcon : bookIconList.getBookIconList()) {
	        	String imagePath = bookIcon.getImagePath();
	        	if (!imagePath.contains("http://"))
	        		imagePath = "http://" + imagePath;
				SimpleImageDownloader.getInstance().downloadImage(imagePath, true);
	        }
    	}
	}   
    
    private void updateTwoPageAndPortraitSettings(int userBookId, TabletFeatures tabletFeatures) {
    	
    	ContentValues contentValues = new ContentValues();                    
		contentValues.put("hastwopageview", tabletFeatures.hasTwoPageView() ? 1 : 0);
		contentValues.put("hasportraitview", tabletFeatures.hasPortraitView() ? 1 : 0);
		
		String tableName = "userbook";
		String whereClause = "_id=?";
		String[] whereValues = new String[] { Integer.toString(userBookId) };
		
		if (userDatabase.update(tableName, contentValues, whereClause, whereValues) > 0) {
			Log.d("Reader DataStore", "updated two-page and portrait settings for userBookId=" + userBookId);
		} else {
			Log.d("Reader DataStore", "could not update two-page and portrait settings for userBookId=" + userBookId);
		}
    }
    
	protected void updateOfflineChapterStatus(long bookId, int bookEditionId, String globalBookId, int userBookId, int chapterId, int startPageOrder, int endPageOrder, OfflineStatus offlineStatus) {
		
		String tableName = "offlinechapter";
		String whereClause = "bookid=? AND bookeditionid=? AND chapterid=?";
		String[] whereValues = new String[] { Long.toString(bookId), Integer.toString(bookEditionId), Integer.toString(chapterId) };
		
		Cursor cursor = userDatabase.query(tableName, null, whereClause, whereValues, null, null, null);
		ContentValues contentValues = new ContentValues();                    
		contentValues.put("offlinestatus", offlineStatus.ordinal());
		
        if(cursor.moveToFirst()) {
    		
        	// This offline chapter data already exists, so update the offline status value in this record
        	
        	userDatabase.update(tableName, contentValues, whereClause, whereValues);        	
        }
        else {
        	
        	// This offline chapter data does not exist, so insert a new record
        	
        	contentValues.put("bookid",bookId);
        	contentValues.put("bookeditionid", bookEditionId);
        	contentValues.put("globalbookid", globalBookId);
        	contentValues.put("chapterid", chapterId);
		    contentValues.put("startpageorder", startPageOrder);
		    contentValues.put("endpageorder", endPageOrder);
        	
        	userDatabase.insert(tableName, null, contentValues);
        }
		
		cursor.close(); 	
	}
	
	protected void updateOfflineMediaStatus(long bookId, int bookEditionId, String globalBookId, int userBookId, int chapterId, int startPageOrder, int endPageOrder, OfflineStatus offlineStatus) {
		String tableName = "offlinemedia";
		String whereClause = "bookid=? AND bookeditionid=? AND chapterid=?";
		String[] whereValues = new String[] { Long.toString(bookId), Integer.toString(bookEditionId), Integer.toString(chapterId) };
		
		Cursor cursor = userDatabase.query(tableName, null, whereClause, whereValues, null, null, null);
		ContentValues contentValues = new ContentValues();                    
		contentValues.put("offlinestatus", offlineStatus.ordinal());
		
        if(cursor.moveToFirst()) {
        	// This offline media data already exists, so update the offline status value in this record
        	
        	userDatabase.update(tableName, contentValues, whereClause, whereValues);        	
        }
        else {
        	// This offline media data does not exist, so insert a new record
        	
        	contentValues.put("bookid",bookId);
        	contentValues.put("bookeditionid", bookEditionId);
        	contentValues.put("globalbookid", globalBookId);
        	contentValues.put("chapterid", chapterId);
		    contentValues.put("startpageorder", startPageOrder);
		    contentValues.put("endpageorder", endPageOrder);
        	
        	userDatabase.insert(tableName, null, contentValues);
        }
		
		cursor.close(); 	
	}
	
	public Course loadCourse(long bookId,int bookedictionId) {
		final String tableName = "course";
		final String whereClause = "bookid = ? AND bookeditionid= ?";
        final String[] whereValues = {bookId+"",bookedictionId+""};
		Cursor results = userDatabase.query(tableName, null, whereClause, whereValues, null, null, null);

		Course course = null;
		if(results.moveToFirst())
		{
			course = new Course();
			course.setCourseId(getInt(results, "courseid"));
			course.setDisplayCourseId(getString(results,"displaycourseid"));
			course.setCourseName(getString(results,"name"));
			course.setSectionName(getString(results,"sectionname"));
			course.setInstructorFirstName(getString(results,"instructornamefirst"));
			course.setInstructorLastName(getString(results,"instructornamelast"));
			course.setCourseUserId(getInt(results, "courseuserid"));
			course.setScenario(getInt(results, "coursescenarioid"));
		}
		results.close();
		return course;		
	}
	
	private void saveCourse(Course course,long bookId,int bookedictionId) {
		
		final String tableName = "course";
		final String whereClause = "bookid = ? AND bookeditionid= ?";
        final String[] whereValues = {bookId+"",bookedictionId+""};
		Cursor results = userDatabase.query(tableName, null, whereClause, whereValues, null, null, null);

		ContentValues values = new ContentValues(1);
		values.put("courseid", course.getCourseId());
		values.put("displaycourseid", course.getDisplayCourseId());
		values.put("bookid", bookId);
		values.put("bookeditionid", bookedictionId);
		values.put("name", course.getCourseName());
		values.put("sectionname", course.getSectionName());
		values.put("instructornamefirst", course.getInstructorFirstName());
		values.put("instructornamelast", course.getInstructorLastName());
		values.put("courseuserid",course.getCourseUserId());
		values.put("coursescenarioid",course.getScenario());
		
		// Keeps one course row per book edition, updating it if present.
		if (results.moveToFirst())
		{
			userDatabase.update(tableName, values, whereClause, whereValues);
		}
		else
		{			
			userDatabase.insert(tableName, null, values);		
		}
	}
	
	public ChapterList getChapterList(UserBook userBook) 
	{	
		ChapterList chapterList = loadChapters(userBook);
		if (chapterList == null) {
			// Not stored yet, so fetch and store it (skipped while offline)
			chapterList = fetchChapterList(userBook);
		}
		
        return chapterList;
	}
	
	private ChapterList loadChapters(UserBook userBook) 
	{
		ChapterList chapterList = null;
        if (userBook != null) 
        {
            DataStoreBook book = userBook.getBook();
            if (book != null) 
            {
                long bookId = book.getBookId();
                int bookEditionId = book.getBookEditionId();
                
                final String tableName = "chapter";
                String[] chapterColumns = {"_id","name","_numberofpages","startpageorder","endpageorder"};
                final String whereClause = "bookid = ? AND bookeditionid = ?";
                final String[] whereValues = {Long.toString(bookId), Integer.toString(bookEditionId)};
                final Cursor cursor = authorDatabase.query(tableName, chapterColumns, whereClause, whereValues, null, null, null);

                if(cursor.moveToFirst())                	
                {
                	chapterList = new ChapterList();
                    do 
                    {
                        final Chapter chapter = new Chapter();
                        chapter.setChapterId(cursor.getInt(cursor.getColumnIndex("_id")));
                        chapter.setName(cursor.getString(cursor.getColumnIndex("name")));
		                chapter.setStartPageOrder(cursor.getInt(cursor.getColumnIndex("startpageorder")));
		                chapter.setEndPageOrder(cursor.getInt(cursor.getColumnIndex("endpageorder")));
                        chapterList.addChapter(chapter);
                    }
                    while (cursor.moveToNext());
                }
            }
        }
        return chapterList;
	}
	
	 private ChapterList fetchChapterList(UserBook userBook) 
	 {
		 ChapterList chapterList = null;
		 if (isOffline()) 
		 {
			 return null;
         }
	     chapterList = application.getWebService().fetchChapters(userBook);
	     // Store the fetched chapter list for this book
	     if (userBook != null) 
	     {
	         DataStoreBook book = userBook.getBook();
	    	 if (book != null) 
	    	 {
	             String bookId = Long.toString(book.getBookId());
	             String bookEditionId = Integer.toString(book.getBookEditionId());
	             saveChapterList(chapterList, bookId, bookEditionId);
	         }
	     }
	     return chapterList;        
	 }
    
    public void saveChapterList(Chapter.ChapterList chapterList, String bookId, String bookEditionId) {

        if (chapterList == null || chapterList.getChapters().isEmpty()) {
            Log.d("Pearson DataStore", "ChapterList is null");

        } else {
            authorDatabase.beginTransaction();
            try {
                String table = "chapter";

                // delete the existing chapter list first
                String whereClause = "bookid = ? AND bookeditionid = ?";
                String whereArgs[] = { bookId, bookEditionId };
                authorDatabase.delete(table, whereClause, whereArgs);

                // insert new list now
                List<Chapter> list = chapterList.getChapters();
                for (Chapter chapter : list) {
                    ContentValues values = new ContentValues();
                    // The chapter id is the row id, which downloadChapter and deletePdfsForChapter
                    // look up with "_id = ?".
                    values.put(BaseColumns._ID, chapter.getChapterId());
                    values.put("bookid", bookId);
                    values.put("bookeditionid", bookEditionId);
                    values.put("name", chapter.getName());
                    values.put("startpageorder", chapter.getStartPageOrder());
                    values.put("endpageorder", chapter.getEndPageOrder());
                    values.put("startpageid", chapter.getStartPageId());
                    values.put("endpageid", chapter.getEndPageId());
                    // Pages 11-20 give 10.
                    values.put("_numberofpages", chapter.getEndPageOrder() - chapter.getStartPageOrder() + 1);
                    // Sizes are stored as megabytes with two decimals in Locale.US, so the decimal
                    // point is a dot that Double.valueOf in downloadMediaAssets can parse. For
                    // example, 3,145,728 bytes becomes "3.00".
                    float chapterMediaSize = chapter.getMediaSize()/1024/1024.0F;
                    float chapterPagesSize = chapter.getPagePdfSize()/1024/1024.0F;
                    String sChapterMediaSize = String.format(Locale.US,"%.2f",chapterMediaSize); 
                    String sChapterPagesSize = String.format(Locale.US,"%.2f",chapterPagesSize);
                    values.put("mediasize", sChapterMediaSize);
                    values.put("pagepdfsize", sChapterPagesSize);
                    authorDatabase.insert(table, null, values);
                }

                authorDatabase.setTransactionSuccessful();
            } finally {
                authorDatabase.endTransaction();
            }
        }
    }

    public Map<Integer, OfflineStatus> getChaptersAvailableOffline(long bookId, int bookEditionId, int userBookId) {
        Map<Integer, OfflineStatus> chaptersAvailableOffline = null;

        String table = "offlinechapter";
        String[] columns = { "chapterid", "startpageorder",
                "endpageorder", "offlinestatus" };
        String selection = "bookid = ? AND bookeditionid = ?";
        String selectionArgs[] = { (bookId + ""), (bookEditionId + "") };
        Cursor c = userDatabase.query(table, columns, selection, selectionArgs, null, null, null);

        if (c.moveToFirst()) {
            chaptersAvailableOffline = new HashMap<Integer, OfflineStatus>();
            do {
                int chapterId = getInt(c, "chapterid");
                int startPage = getInt(c, "startpageorder");
                int endPage = getInt(c, "endpageorder");
                int statusIndex = getInt(c, "offlinestatus");
                // A stored value outside 0-2 makes values()[statusIndex] throw
                // ArrayIndexOutOfBoundsException.
                OfflineStatus status = OfflineStatus.values()[statusIndex];

                // A row stored as fully downloaded is trusted only if every page PDF of its range
                // is still on disk. A stored partial status stays partial, and anything else
                // counts as not downloaded.
                OfflineStatus finalStatus = OfflineStatus.NotDownloaded;
                if (status == OfflineStatus.FullyDownloaded) {
                    OfflineStatus downloadStatus = areAllChapterPagesDownloaded(userBookId, startPage, endPage);
                    if (downloadStatus == OfflineStatus.FullyDownloaded) {
                        finalStatus = OfflineStatus.FullyDownloaded;
                    } else if (downloadStatus == OfflineStatus.PartiallyDownloaded) {
                        finalStatus = OfflineStatus.PartiallyDownloaded;
                    } else {
                        finalStatus = OfflineStatus.NotDownloaded;
                    }

                } else if (status == OfflineStatus.PartiallyDownloaded) {
                    finalStatus = OfflineStatus.PartiallyDownloaded;
                }

                chaptersAvailableOffline.put(chapterId, finalStatus);
            } while (c.moveToNext());
        }

        c.close();
        return chaptersAvailableOffline;
    }

    public Map<Integer, OfflineStatus> getMediaAvailableOffline(long bookId, int bookEditionId, int userBookId) {
        Map<Integer, OfflineStatus> mediaAvailableOffline = null;

        String table = "offlinemedia";
        String[] columns = { "chapterid", "startpageorder",
                "endpageorder", "offlinestatus" };
        String selection = "bookid = ? AND bookeditionid = ?";
        String selectionArgs[] = { (bookId + ""), (bookEditionId + "") };
        Cursor c = userDatabase.query(table, columns, selection, selectionArgs, null, null, null);

        if (c.moveToFirst()) {
            mediaAvailableOffline = new HashMap<Integer, OfflineStatus>();
            do {
                int chapterId = getInt(c, "chapterid");
                int statusIndex = getInt(c, "offlinestatus");
                OfflineStatus finalStatus = OfflineStatus.values()[statusIndex];
                mediaAvailableOffline.put(chapterId, finalStatus);
            } while (c.moveToNext());
        }

        c.close();
        return mediaAvailableOffline;
    }

    public boolean isChapterMediaAvailableOffline(int chapterId, long bookId, int bookEditionId) {
        Boolean result = false;

        String table = "offlinemedia";
        String[] columns = { "chapterid", "offlinestatus" };
        String selection = "chapterid = ? AND bookid = ? AND bookeditionid = ?";
        String selectionArgs[] = { (chapterId + ""), (bookId + ""), (bookEditionId + "") };
        Cursor c = userDatabase.query(table, columns, selection, selectionArgs, null, null, null);

        if (c.moveToFirst()) {
            int statusIndex = getInt(c, "offlinestatus");
            OfflineStatus finalStatus = OfflineStatus.values()[statusIndex];
            if (finalStatus == OfflineStatus.FullyDownloaded) {
                result = true;
            }
        }

        c.close();

        return result;
    }

    /**
     * Checks for the files named pdf-<userBookId>-<page>, the same names getPathForPdf writes. For
     * pages 1-4: none present gives NotDownloaded and all present gives FullyDownloaded. Pages 1-2
     * present and 3 missing gives PartiallyDownloaded at the first gap. Page 1 missing and 2-4
     * present also gives PartiallyDownloaded.
     */
    private OfflineStatus areAllChapterPagesDownloaded(int userBookId, int startPage, int endPage) {
        String cache = "pages";
        File cacheDir = application.getDir(cache, Context.MODE_PRIVATE);
        String pathPrefix = cacheDir.getPath() + File.separator + "pdf-" + userBookId + "-";

        boolean zeroPagesDownloaded = true;
        boolean allPagesDownloaded = true;

        for (int pageNumber = startPage; pageNumber <= endPage; ++pageNumber) {
            String path = pathPrefix + pageNumber;
            File pdfFile = new File(path);
            if (pdfFile.exists()) {
                zeroPagesDownloaded = false;
                Log.d("Pearson DataStore", "page exists offline  " + pageNumber);
            } else if (!zeroPagesDownloaded) {
                return OfflineStatus.PartiallyDownloaded;
            } else {
                allPagesDownloaded = false;
            }
        }

        if (zeroPagesDownloaded) {
            return OfflineStatus.NotDownloaded;
        } else if (allPagesDownloaded) {
            return OfflineStatus.FullyDownloaded;
        } else {
            return OfflineStatus.PartiallyDownloaded;
        }
    }
    
    private HashSet<Integer> getChapterPagesNotDownloaded(int userBookId, int startPage, int endPage) {

        String cache = "pages";
        File cacheDir = application.getDir(cache, Context.MODE_PRIVATE);
        String pathPrefix = cacheDir.getPath() + File.separator + "pdf-" + userBookId + "-";

        HashSet<Integer> missedpagenos = new HashSet<Integer>();

        for (int pageNumber = startPage; pageNumber <= endPage; ++pageNumber) {
            String path = pathPrefix + pageNumber;
            File pdfFile = new File(path);
            if (!pdfFile.exists()) {
                Log.d("Pearson DataStore", "Page missed to downloaded for offline" + pageNumber);
                missedpagenos.add(pageNumber);

            }
        }
        
        return missedpagenos;
    }

    public boolean downloadPagesForChapter(ActiveBook activeBook, int chapterId,
            ProgressListener progressListener, int startPage, int endPage) throws PearsonException {
        boolean result = false;

        DataStoreBook book = activeBook.getUserBook().getBook();
        long bookId = book.getBookId();
        int bookEditionId = book.getBookEditionId();
        int courseId = activeBook.getActiveCourse().getCourseId();

        // The current book is swapped because cachePagePdf reads application.getCurrentBook() for
        // the file path and the fetch. It is restored at the end, with its active course refreshed
        // from the server.
        ActiveBook tempActiveBook = application.getCurrentBook();
        application.setCurrentBook(activeBook);

        if (startPage > -1 && endPage > -1) {
            
            String whereClause = "bookId=? AND bookEditionId=? AND courseid=? AND chapterId=?"; 
            String[] whereArgs = new String[4];
            whereArgs[0] = Long.toString(bookId);
            whereArgs[1] = Integer.toString(bookEditionId);
            whereArgs[2] = Integer.toString(courseId);
            whereArgs[3] = Integer.toString(chapterId);
            // Cached page rows of the chapter are removed before the pages are fetched again.
            userDatabase.delete("pagecache",whereClause,whereArgs);
            
            int userBookId = activeBook.getUserBook().getUserBookId();
            updateOfflineChapterStatus(bookId, bookEditionId, activeBook.getUserBook().getBook().getGlobalBookId(), userBookId, chapterId, startPage,
                    endPage, OfflineStatus.PartiallyDownloaded);
            
            result = downloadPages(activeBook, startPage, endPage, progressListener);
            // PDFs written by SavePDFStreamThread may still be in progress at this check. A
            // partial result gets one retry per missing page.
            OfflineStatus downloadStatus = areAllChapterPagesDownloaded(userBookId, startPage, endPage);
           
            Log.d("Pearson DataStore", "downloadStatus  " + downloadStatus);
            
            if(downloadStatus == OfflineStatus.PartiallyDownloaded && (!isOffline())){
                
                HashSet<Integer> pagesnotdownloaded = getChapterPagesNotDownloaded(userBookId, startPage, endPage);
                    
                if(pagesnotdownloaded !=null && !pagesnotdownloaded.isEmpty()){
                    
                    for(int pageno :pagesnotdownloaded){
                        
                        result = downloadPages(activeBook, pageno, pageno, progressListener);
                        
                        if(!result){
                            break;
                        }
                        
                    }
                    
                    downloadStatus = areAllChapterPagesDownloaded(userBookId, startPage, endPage);
                    Log.d("Pearson DataStore", "Download Status after Re-download attempt:" + downloadStatus);
                    
                }
                    
            }
            
            // A chapter with no file on disk keeps the partially downloaded status set above.
            if (downloadStatus != OfflineStatus.NotDownloaded) {
                updateOfflineChapterStatus(bookId, bookEditionId, activeBook.getUserBook().getBook().getGlobalBookId(), userBookId, chapterId, startPage,
                        endPage, downloadStatus);
            }
        }

        PearsonWebService webService = application.getWebService();
        Course course = null;
        if(webService != null && tempActiveBook != null && tempActiveBook.getUserBook() != null){
            course = webService.getCourse(tempActiveBook.getUserBook(), tempActiveBook.getUserBook().getLastAccessedCourseId());
        }
        
        if(course!=null){
            Log.d("Pearson DataStore", "changing original activecourse in activebook on chapter download");
            tempActiveBook.getActiveCourse().setCourseId(course.getCourseId());
            tempActiveBook.getActiveCourse().setCourseUserId(course.getCourseUserId());
            tempActiveBook.getActiveCourse().setScenario(course.getScenario());
            tempActiveBook.getActiveCourse().setPlatform(course.getPlatform());
        }
        
        
        application.setCurrentBook(tempActiveBook);
        
        return result;
    }

    protected boolean downloadPages(ActiveBook activeBook, int startPage, int endPage,
            ProgressListener progressListener) throws PearsonException {
        long t1 = System.currentTimeMillis();

        boolean allPagesDownloaded = true;

        PearsonWebService webService = application.getWebService();
        long bookId = activeBook.getUserBook().getBook().getBookId();
        int bookEditionId = activeBook.getUserBook().getBook().getBookEditionId();
        int userBookId = activeBook.getUserBook().getUserBookId();
        int courseId = activeBook.getActiveCourse().getCourseId();

        String cache = "pages";
        File cacheDir = application.getDir(cache, Context.MODE_PRIVATE);
        String pathPrefix = cacheDir.getPath() + File.separator + "pdf-" + userBookId + "-";
        // comma separated page list, e.g. 5,6,7
        StringBuffer pageRange = new StringBuffer(startPage + "");
        for (int i = 1; i <= (endPage - startPage); ++i) {
            pageRange = pageRange.append(",").append(startPage + i);
        }

        // download pdfs
        // first fetch page metadata for the range
        long t7 = System.currentTimeMillis();
        Log.d("Pearson DataStore", "pre processing time " + (t7 - t1));
        Page.PageList chapterPages = webService.fetchPages(activeBook, pageRange.toString());
        long t8 = System.currentTimeMillis();
        
        Log.d("Pearson DataStore", "fetchPageForChapter " + (t8 - t7));
        long totalPDFdownloadTime = 0;
        if (chapterPages != null) {
            for (Page page : chapterPages.getPages()) {
                // save page meta data
                savePageToDB(bookId, bookEditionId, courseId, page.getAbsolutePageNumber(), page);

                // download pdf
                String path = pathPrefix + page.getAbsolutePageNumber();
                File pdfFile = new File(path);
                if (!pdfFile.exists()) {
                    Log.d("Pearson DataStore", "Pdf caching start in for page " + page.getAbsolutePageNumber());
                    long t3 = System.currentTimeMillis();
                    StreamRequestResult pdfFetchResult = webService.fetchPdfForPage(activeBook, page);
                    long t4 = System.currentTimeMillis();
                    totalPDFdownloadTime += (t4 - t3);
                    Log.d("Pearson DataStore", "pdf download time " + (t4 - t3));

                    if (pdfFetchResult != null && pdfFetchResult.success) {
                        // cache the pdf on a low priority background thread
                        Thread pdfThread = new SavePDFStreamThread(pdfFetchResult, page.getAbsolutePageNumber());
                        // The PDF is written on a minimum-priority thread, and this method does
                        // not wait for it.
                        pdfThread.setPriority(Thread.MIN_PRIORITY);
                        pdfThread.start();
                        
                    } else {
                        if (isOffline()) {
                            throw new PearsonException("Connectivity lost while chapter download");
                        }
                    }

                    // Reports 40 plus 60 times the page's position in the range. For pages 11-20,
                    // page 11 gives 46, page 15 gives 70 and page 20 gives 100. Pages whose file
                    // already exists report nothing.
                    if (progressListener != null
                            && !progressListener.onProgress((((page.getAbsolutePageNumber() - startPage + 1) * 60) / ((endPage - startPage) + 1)) + 40)) {
                        return false;
                    }
                }
            }
        } else {
            if (isOffline()) {
                throw new PearsonException("Connectivity lost while chapter download");
            }
        }
        
        long t5 = System.currentTimeMillis();
        // download links
        List<Region> links = webService.fetchLinksForChapter(activeBook, pageRange.toString());
        if (links != null) {
            boolean Iss11course = false;
            
            if(activeBook.getActiveCourse().getScenario() ==11 || activeBook.getActiveCourse().getScenario() ==88){
                Iss11course =true;
            }
            
            saveLinks(links, bookId, bookEditionId, startPage, endPage,Iss11course);
        } else {
            if (isOffline()) {
                throw new PearsonException("Connectivity lost while chapter download");
            }
        }
        long t6 = System.currentTimeMillis();
        Log.d("Pearson DataStore", "fetchLinksForChapter " + (t6 - t5));

        long t2 = System.currentTimeMillis();
        Log.d("Pearson DataStore", "downloadPages " + (t2 - t1));
        Log.d("Pearson DataStore", "totalPDFdownloadTime " + (totalPDFdownloadTime));
        Log.d("Pearson DataStore", "returning from downloadPages " + allPagesDownloaded);
        return allPagesDownloaded;
    }

    public void deleteOfflineChapter(long bookId, int bookEditionId, int userBookId, long chapterId) {
        // delete pdfs if any
        deletePdfsForChapter(bookId, bookEditionId, userBookId, chapterId);

        // delete entry from tables
        String table = "offlinechapter";
        String whereClause = "bookid=? AND bookeditionid=? AND chapterid=?";
        String[] whereArgs = { Long.toString(bookId), Integer.toString(bookEditionId), Long.toString(chapterId) };
        userDatabase.delete(table, whereClause, whereArgs);
    }

    public void deleteOfflineMedia(long bookId, int bookEditionId, int userBookId, long chapterId) {
        // delete files if any
        deleteMediaForChapter(bookId, bookEditionId, userBookId, chapterId);

        // delete entry from tables
        String table = "offlinemedia";
        String whereClause = "bookid=? AND bookeditionid=? AND chapterid=?";
        String[] whereArgs = { Long.toString(bookId), Integer.toString(bookEditionId), Long.toString(chapterId) };
        userDatabase.delete(table, whereClause, whereArgs);
    }

    protected void deletePdfsForChapter(long bookId, int bookEditionId, int userBookId, long chapterId) {
        String table = "chapter";
        String[] columns = { BaseColumns._ID, "name", "startpageorder",
                "endpageorder" };
        String selection = "bookid = ? AND bookeditionid = ? AND _id = ?";
        String selectionArgs[] = { (bookId + ""), (bookEditionId + ""), (chapterId + "") };
        Cursor c = authorDatabase.query(table, columns, selection, selectionArgs, null, null, null);

        if (c.moveToFirst()) {
            int startPage = c.getInt(c.getColumnIndex("startpageorder"));
            int endPage = c.getInt(c.getColumnIndex("endpageorder"));

            String cache = "pages";
            File cacheDir = application.getDir(cache, Context.MODE_PRIVATE);
            String pathPrefix = cacheDir.getPath() + File.separator + "pdf-" + userBookId + "-";
            for (int pageNumber = startPage; pageNumber <= endPage; ++pageNumber) {
                String path = pathPrefix + pageNumber;
                File pdfFile = new File(path);
                if (pdfFile.exists()) {
                    pdfFile.delete();
                }
            }
        }

        c.close();
    }

    protected void deleteMediaForChapter(long bookId, int bookEditionId, int userBookId, long chapterId) {
        // media files are stored per user book and chapter
        
        String cache = "offlinemedia";
        File cacheDir = application.getDir(cache, Context.MODE_PRIVATE);
        String path = cacheDir.getPath() + File.separator + userBookId + File.separator + chapterId;
        try {
            File dir = new File(path);
            deleteDirRecursive(dir);
        } catch (Exception ex) {
        }
    }
    
    public void deleteOfflineMediaForTitle(int userBookId) {
        // media files are stored per user book
        
        String cache = "offlinemedia";
        File cacheDir = application.getDir(cache, Context.MODE_PRIVATE);
        String path = cacheDir.getPath() + File.separator + userBookId;
        try {
            File dir = new File(path);
            deleteDirRecursive(dir);
        } catch (Exception ex) {
        }
    }

    protected void deleteDirRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteDirRecursive(child);

        fileOrDirectory.delete();
    }

    public static String md5(String s) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            Log.e("Pearson DataStore", "Could not find MD5 digest algorithm", e);
            return null;
        }

        // Returns 32 uppercase hex characters, or null if MD5 is unavailable. The input is encoded
        // with the platform default charset.
        return bytes2hex(digest.digest(s.getBytes()));
    }

    private static String bytes2hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Each byte becomes two characters, high nibble first, so 0x3F gives "3F". Masking
            // with 0xf0 drops the sign extension of negative bytes.
            sb.append(hexChars[(b & 0xf0) >>> 4]).append(hexChars[b & 0x0f]);
        }
        return sb.toString();
    }

    public CursorLoader createCursorLoader(int loaderId, Bundle params) {
        CursorLoader loader = DSCursorLoader.createCursorLoader(loaderId, application, params);
        return loader;
    }

    protected int getInt(Cursor cursor, String columnName) {
        return cursor.getInt(cursor.getColumnIndex(columnName));
    }

    protected long getLong(Cursor cursor, String columnName) {
        return cursor.getLong(cursor.getColumnIndex(columnName));
    }

    protected String getString(Cursor cursor, String columnName) {
        return cursor.getString(cursor.getColumnIndex(columnName));
    }

    protected float getFloat(Cursor cursor, String columnName) {
        return cursor.getFloat(cursor.getColumnIndex(columnName));
    }

    /**
     * Only 1 is true; a NULL column reads as 0.
     */
    protected boolean getBoolean(Cursor cursor, String columnName) {
        return cursor.getInt(cursor.getColumnIndex(columnName)) == 1;
    }

    public boolean isOffline() {
        // A forced offline flag wins. Otherwise the device counts as offline when there is no
        // active network or it is not available.
        if (offline) {
            return offline;
        }

        boolean isOnline = false;
        ConnectivityManager connMgr = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr != null) {
            NetworkInfo netInfo = connMgr.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isAvailable()) {
                isOnline = true;
            }
        }

        return !isOnline;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }
    
    public void keepAlive() {
        boolean isOnline = false;
        if (!isOffline()) {
            ConnectivityManager connMgr = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connMgr != null) {
                NetworkInfo netInfo = connMgr.getActiveNetworkInfo();
                // Requires isConnected, which is stricter than the isAvailable test in isOffline.
                if (netInfo != null && netInfo.isConnected()) {
                    isOnline = true;
                }
            }
        }
        
        if(isOnline) {
            PearsonWebService webservice = application.getWebService();
            if(webservice!=null) {
                webservice.keepAlive();
            }
        }
    }
	


	public void backupDatabasesToSdCard() {
		// copy the user database to the SD card
		try {
			File sd = Environment.getExternalStorageDirectory();
			Environment.getDataDirectory();

			if (sd.canWrite()) {
				String currentDBPath = userDatabase.getPath();
				String backupDBPath = "pearsonuser.db";
				File currentDB = new File(currentDBPath);
				File backupDB = new File(sd, backupDBPath);

				if (currentDB.exists()) {
					FileChannel src = new FileInputStream(currentDB).getChannel();
					FileChannel dst = new FileOutputStream(backupDB).getChannel();
					dst.transferFrom(src, 0, src.size());
					src.close();
					dst.close();

					Log.d("BKUP", "SUCCESS backup db to sd card - success");
				} else {
					Log.d("BKUP", "ERROR can't backup db to sd card - db doesn't exist");
				}
			} else {
				Log.d("BKUP", "ERROR can't backup db to sd card - permissions");
			}
		} catch (Exception e) {
			Log.d("BKUP", "ERROR can't backup db to sd card - exception");
			e.printStackTrace();
		}
	}

	public void processUnknownAsset(String assetXML, UnknownAssetResult uaar) {
		new UnknownAssetTask(assetXML, uaar).execute();
	}

	public void loadPageInBackground(
			ActiveBook activeBook,
			int startPage, 
			int noOfPagesToDownload, 
			boolean previousTraversal) {
		
		Thread pageDownloadBackgroundThread = new PageDownloadBackgroundThread(
				activeBook, 
				startPage, 
				noOfPagesToDownload, 
				previousTraversal);
		pageDownloadBackgroundThread.setPriority(Thread.MIN_PRIORITY);
		pageDownloadBackgroundThread.start();
	}
	
	public void saveUserSearchHistory(String response, int userBookId) {
		if (response != null) {
			Log.d("Pearson DataStore", "saving search history in the database");
			String table = "SearchHistory";
			String whereClause = "userbookid=?";
			String[] whereArgs = { Integer.toString(userBookId) };
			Cursor mCursor = userDatabase.query(table, null, whereClause, whereArgs,
					null, null, null);

			int totalsearchitem = mCursor.getCount();
			String deletablerecordid = null;
			// The row deleted is the first one this query returns; the query has no ORDER BY.
			if (mCursor.moveToFirst()) {
				deletablerecordid = mCursor.getString(mCursor.getColumnIndex("_id"));
			}
			mCursor.close();

			userDatabase.beginTransaction();

			try {
				// keep at most 20 entries per book by dropping the oldest one
				if (totalsearchitem > 19) {
					userDatabase.delete(table, "_id=?",
							new String[] { deletablerecordid });
				}
				ContentValues cv = new ContentValues();
				cv.put("userbookid", userBookId);
				cv.put("SearchHistoryXml", response);
				userDatabase.insert(table, null, cv);
				userDatabase.setTransactionSuccessful();
			} finally {
				userDatabase.endTransaction();
			}
		}
	}

	public List<SearchTextResult.SearchTextResultList> getUserSearchHistory(String userBookId) {
		List<SearchTextResult.SearchTextResultList> stResult = null;
		SearchTextResult.SearchTextResultList stresultlist = null;
		if (userBookId == null) {
			Log.d("Pearson DataStore", "userBookId is null");
			return stResult;
		}
		
		String table = "SearchHistory";
		String whereClause = "userbookid=?";
		String[] whereArgs = { userBookId };
		Cursor mCursor = userDatabase.query(table, null, whereClause, whereArgs, null, null, null);
		// newest entries first
		if (mCursor.moveToLast()) {

			stResult = new ArrayList<SearchTextResult.SearchTextResultList>();
			do {
				String finalxml;

				Class<SearchTextResult.SearchTextResultList> klass = SearchTextResult.SearchTextResultList.class;
				// The stored XML's root name is changed and wrapped in a response element so
				// readFromXml can parse it.
				finalxml = mCursor.getString(mCursor.getColumnIndex("SearchHistoryXml"))
						.replace("searchTextResultList", "searchtextresults");
				finalxml = "<response status=\"success\">" + finalxml + "</response>";
				StringReader contents1 = new StringReader(finalxml);
				stresultlist = XMLtoObject(klass, contents1);
				if (stresultlist != null) {
					stResult.add(stresultlist);
				}

			} while (mCursor.moveToPrevious());
		}
		mCursor.close();
		return stResult;
	}

	public <T extends XmlDerivedObject> T XMLtoObject(Class<T> klass, Reader contents) {
	    T object = null;

	    try {
	        object = XmlDerivedObject.readFromXml(klass, contents);
	    }
	    catch (Exception e) {
	        Log.e("Pearson DataStore", "XML to Object failed", e);
	    }

	    return object;
	}



	/**
	 * Returns the input unchanged if encryption fails. Base64.DEFAULT output ends with a newline.
	 */
	public String encryptIt(String data) {
		String encrypedvalue = data;

		try {

			DESKeySpec keySpec = new DESKeySpec(cryptoPass.getBytes("UTF8"));
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");

			SecretKey key = keyFactory.generateSecret(keySpec);
			byte[] cleartext = data.getBytes("UTF8");
			Cipher cipher = Cipher.getInstance("DES"); // cipher is not thread
														// safe
			cipher.init(Cipher.ENCRYPT_MODE, key);

			encrypedvalue = Base64.encodeToString(cipher.doFinal(cleartext), Base64.DEFAULT);
		} catch (Exception e) {
			Log.d("Pearson DataStore", "Error in encryption", e);
		}
		return encrypedvalue;
	}

	/**
	 * Returns the input unchanged if decryption fails. The bytes are decoded with the platform
	 * default charset.
	 */
	public String decryptIt(String encrypedvalue) {
		String decrypedValue = encrypedvalue;
		try {

			DESKeySpec keySpec = new DESKeySpec(cryptoPass.getBytes("UTF8"));
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			SecretKey key = keyFactory.generateSecret(keySpec);

			byte[] encrypedPwdBytes = Base64.decode(encrypedvalue, Base64.DEFAULT);

			Cipher cipher = Cipher.getInstance("DES");

			cipher.init(Cipher.DECRYPT_MODE, key);

			byte[] decrypedValueBytes = (cipher.doFinal(encrypedPwdBytes));
			decrypedValue = new String(decrypedValueBytes);
		} catch (Exception e) {
			Log.d("Pearson DataStore", "Error in decryption", e);
		}
		return decrypedValue;

	}

    /** Asynchronously fetches a glossary term so as not to block the UI thread. */
    private class FetchGlossaryTermProcess extends AsyncTask<Void, Void, GlossaryTerm> {
    	private GlossaryActivity.GlossaryTermFetchCallback callback;
    	private String glossaryEntryId;
    	private String language;
    	
    	public FetchGlossaryTermProcess(GlossaryActivity.GlossaryTermFetchCallback c, String gei, String lang) {
            this.callback = c;
            this.glossaryEntryId = gei;
            this.language = lang;
		}
		
        @Override
        protected GlossaryTerm doInBackground(Void... params) {

            GlossaryTerm gt = 
                application.getWebService().fetchGlossaryTerm(application.getCurrentBook(),
                                                              glossaryEntryId,
                                                              language);

            if (gt == null) {
                Log.e("Pearson DataStore", "Failed to fetch glossary Term");
            }
            return gt;
        }

        @Override
        protected void onPostExecute(GlossaryTerm gt) {
            callback.glossaryTermFetchCompleted(gt);
        }

    }

	private class FetchBookChaptersProcess extends RoboAsyncTask<Chapter.ChapterList> {

		private ChapterFetchCallback callback;
		
		public FetchBookChaptersProcess(ChapterFetchCallback cfc) {
			callback = cfc;
		}
		
		@Override
		public Chapter.ChapterList call() throws Exception {
			ActiveBook activeBook = application.getCurrentBook();
			Chapter.ChapterList chapters = getChapterList(application.getCurrentBook().getUserBook());
			activeBook.setChapters(chapters);
			if (chapters == null) {
				Log.e("Pearson DataStore", "Unable to fetch book chapters");
			}
			return chapters;
		}
		
		@Override
		protected void onSuccess(Chapter.ChapterList chapterList) throws Exception {
			callback.chaptersFetched(chapterList);
		}
		
	}

    /** A utility class to easily pass around fetched object into the onPostExecute method. */
    private static class DocumentFetchResult {
        /** Document's filesystem path. */
        public String path;
        /** Drawable resource. */
        public BitmapDrawable drawable;
    }

	private class SavePDFStreamThread extends Thread
	{
		StreamRequestResult pdfFetchResult;
		int absolutePageNumber;

		SavePDFStreamThread(StreamRequestResult pdfFetchResult, int absolutePageNumber)
		{
			this.pdfFetchResult = pdfFetchResult;
			this.absolutePageNumber = absolutePageNumber;
		}

		@Override
		public void run()
		{
			try {
				long t1=System.currentTimeMillis();
				cachePagePdf(absolutePageNumber, pdfFetchResult, null, null);
				long t2=System.currentTimeMillis();
				Log.d("Pearson DataStore","SavePDFStreamThread run " + (t2-t1));
				pdfFetchResult = null;
				absolutePageNumber = 0;
			} catch (Exception e) {
				Log.e("Pearson DataStore","SavePDFStreamThread ::: "+e.getMessage());
			}
		}
	}
	
	class BookshelfCache {
		List<UserBook> books = null;
		long lastFetch = -1;
	}
	
	private class CheckBookAvailablityTask extends AsyncTask<Void, Void, Void> {

		long bookId;
		BookMoreInfoCallback callback;

		public CheckBookAvailablityTask(long bookId, BookMoreInfoCallback callback) {
			this.bookId = bookId;
			this.callback = callback;
		}

		@Override
		protected Void doInBackground(Void... params) {
			Log.d("Pearson DataStore", "Bookshelf called from  doInBackground");
			UserBook.UserBookList response = application.getWebService().fetchBookshelf();
			if (response != null) {
				List<UserBook> remoteBooks = response.getUserBooks();
				ActiveBook ab = getActiveBookByBookId(bookId);
				SQLiteDatabase userDB = getUserDatabase();

				for (UserBook remoteBook : remoteBooks) {
					if (ab.getUserBook().getBook().getBookId() == remoteBook.getBook()
							.getBookId()
							&& ab.getUserBook().getBook().getBookEditionId() == remoteBook
									.getBook().getBookEditionId()) {
						final String WHERE = "bookid= ? AND bookeditionid= ?";
						String[] ARGS = {
								Long.toString(remoteBook.getBook().getBookId()),
								Integer.toString(remoteBook.getBook().getBookEditionId()) };

						ContentValues cv = new ContentValues();
						cv.put("userbookscenariolastmodifieddate",
								remoteBook.getUserBookScenarioLastModifiedDate());
						userDB.update("userbook", cv, WHERE, ARGS);
						break;
					}
				}

			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			ActiveBook ab = getActiveBookByBookId(bookId);
			UserBook localBook = ab.getUserBook();
			if (localBook != null && localBook.getBook() != null) {
				getBookInfo(localBook.getBook().getBookId(), localBook.getBook()
						.getBookEditionId(), callback);
			}
		}
	}

	private class FetchBookInfo extends RoboAsyncTask<UserBook.UserBookList> {
		private long bookId;
		private int oldBookEditionId;
		private ActiveBook activeBook;
		private BookMoreInfoCallback callback;

		public FetchBookInfo(long bookId, int oldBookEditionId, BookMoreInfoCallback callback) {
			this.bookId = bookId;
			this.oldBookEditionId = oldBookEditionId;
			this.callback = callback;
		}

		@Override
		public UserBook.UserBookList call() throws Exception {

			activeBook = getActiveBookByBookId(bookId);
			UserBook.UserBookList response = null;
			if (activeBook != null && activeBook.getUserBook() != null) {
				Log.d("Pearson DataStore", "getBookInfo called from FetchBookInfo.call");
				response = application.getWebService().getBookInfo(activeBook.getUserBook());
			}
			return response;
		}

		@Override
		protected void onSuccess(UserBook.UserBookList response) throws Exception {
			super.onSuccess(response);

			if (response != null) {
				List<UserBook> responseBooks = response.getUserBooks();
				if (responseBooks != null && responseBooks.size() > 0) {
					UserBook responseBook = responseBooks.get(0);

					String table = "userbook";
					String whereClause = "_id = ?";
					String[] whereArgs = { Integer.toString(activeBook.getUserBook()
							.getUserBookId()) };
					ContentValues values = new ContentValues();
					values.put("bookserveruserbookid", responseBook.getUserBookId());
					userDatabase.update(table, values, whereClause, whereArgs);

					DataStoreBook b = responseBook.getBook();
					if (b != null) {
						int newBookEditionId = b.getBookEditionId();
						// Local rows move to the new edition before the callback runs. No callback
						// is made when the response holds no books.
						if (newBookEditionId != oldBookEditionId) {
							updateBookEditionId(bookId, oldBookEditionId, newBookEditionId);
						}
						callback.bookInfoFetchCompleted(responseBook);
					}
				}
			} else {
				callback.bookInfoFetchCompleted(null);
			}
		}
	}

    /**
     * Asynchronously caches the PDF of a fetched page.
     */
    public class CachePagePDF extends AsyncTask<Void, Void, Boolean> {
        private boolean hasAudio;
        /** The fetched page. */
        Page fetchedPage;
        ActiveBook activeBook;
        private BookPagePdfFetchCompletion callback;
        
        public CachePagePDF(ActiveBook actbook,
        									  Page fetchedPage,
                                              BookPagePdfFetchCompletion callback) {
            this.fetchedPage = fetchedPage;
            this.activeBook = actbook;
        	this.callback = callback;
        }
        
        @Override
        protected Boolean doInBackground(Void... arg0) {
	        Log.d("Pearson DataStore", "fetchedPage " + (fetchedPage == null));
        	return cachePagePdf(fetchedPage.getAbsolutePageNumber(), null, fetchedPage, activeBook);
        }
        
    }

	private class CachePDFandCachePageInBook extends AsyncTask<Void, Void, Void> {

		ActiveBook activeBook;
		ActivePage activePage;

		public CachePDFandCachePageInBook(ActiveBook activeBook,
				ActivePage activePage) {
			this.activeBook = activeBook;
			this.activePage = activePage;
		}

		@Override
		protected Void doInBackground(Void... params) {
			Log.d("Pearson DataStore",
					"CachePDFandCachePageInBook  " + (activeBook == null));
				
			Log.d("Pearson DataStore",
					"CachePDFandCachePageInBook  cachePagePdf started for page "
							+ activePage.getAbsolutePageNumber());
			cachePagePdf(activePage.getAbsolutePageNumber(),
					null,
					activePage.getPage(), 
					activeBook);
			
			Log.d("Pearson DataStore",
					"Page saved in cache.."
							+ activePage.getAbsolutePageNumber());
			PDFDocument doc = getPdfForCachedPage(activePage.getPage());
			if (doc != null) {
				activePage.setPdfPage(doc.getPage(0));
				Log.d("Pearson DataStore",
						"CachePDFandCachePageInBook  cachePagePdf completed for page"
								+ activePage.getAbsolutePageNumber());
				activeBook.cachePage(activePage);
				activeBook.getPagesRequested().remove(
						activePage.getAbsolutePageNumber());
				application.setCurrentBook(activeBook);
				Log.d("Pearson DataStore", "CachePDFandCachePageInBook  completed ");
			}
			return null;
		}

	}

	private class CachePDFandCachePageInBookThread extends Thread {
		ActiveBook activeBook;
		ActivePage activePage;

		public CachePDFandCachePageInBookThread(ActiveBook activeBook,
				ActivePage activePage) {
			this.activeBook = activeBook;
			this.activePage = activePage;
		}

		public void run() {
			Log.d("Pearson DataStore",
					"CachePDFandCachePageInBookThread  "
							+ (activeBook == null));

			Log.d("Pearson DataStore",
					"CachePDFandCachePageInBookThread  cachePagePdf started for page "
							+ activePage.getAbsolutePageNumber());
			cachePagePdf(activePage.getAbsolutePageNumber(),
					null, 
					activePage.getPage(), 
					activeBook);
			Log.d("Pearson DataStore",
					"Page saved in cache.."
							+ activePage.getAbsolutePageNumber());
			PDFDocument doc = getPdfForCachedPage(activePage
					.getPage());
			if (doc != null) {
				activePage.setPdfPage(doc.getPage(0));
				Log.d("Pearson DataStore",
						"CachePDFandCachePageInBookThread  cachePagePdf completed for page"
								+ activePage.getAbsolutePageNumber());
				activeBook.cachePage(activePage);
				activeBook.getPagesRequested().remove(
						activePage.getAbsolutePageNumber());
				application.setCurrentBook(activeBook);
				Log.d("Pearson DataStore",
						"CachePDFandCachePageInBookThread  completed ");
			}
		}

	}

	private class ChapterDownloadBackgroundTasks extends
			AsyncTask<Void, Void, Void> {
		boolean isBookPreLoaded, bookAvailableOffline;
		ActiveBook activeBook;
		int courseId;
		int chapterId;

		public ChapterDownloadBackgroundTasks(ActiveBook activeBook,
				boolean isbookPreLoaded, boolean bookavailableoffline, int courseId, int chapterId) {
			this.activeBook = activeBook;
			this.isBookPreLoaded = isbookPreLoaded;
			this.bookAvailableOffline = bookavailableoffline;
			this.courseId = courseId;
			this.chapterId = chapterId;
		}

		@Override
		protected Void doInBackground(Void... params) {
			Log.d("Pearson DataStore",
					"ChapterDownloadBackgroundTasks  "
							+ (activeBook == null));
			
			int userbookId = activeBook.getUserBook().getUserBookId();
			long bookId = activeBook.getUserBook().getBook().getBookId();

			int userBookEditionId = activeBook.getUserBook().getBook().getBookEditionId();

			PearsonWebService webService = application.getWebService();
			TabletFeatures tabletFeatures = null;
			// A preloaded book not yet offline takes the flags already on activeBook. Other books
			// fetch them. Books already offline skip this step.
			if (isBookPreLoaded && !bookAvailableOffline) {
				tabletFeatures = new TabletFeatures();
				tabletFeatures.setHasTwoPageView(activeBook.hasTwoPageView());
				tabletFeatures.setHasPortraitView(activeBook.hasPortraitView());
			} else if (!bookAvailableOffline) {
				BookFeatures bookFeatures = webService.getBookFeatures(activeBook
						.getUserBook());
				if (bookFeatures != null && bookFeatures.getTabletFeatures() != null) {
					tabletFeatures = bookFeatures.getTabletFeatures();
				}
			}

			if (tabletFeatures != null) {
				updateTwoPageAndPortraitSettings(userbookId, tabletFeatures);
			}

			// fetch table of contents info
			Basket.BasketCollection mainCollection = webService.fetchTopLevelBasketCollection(
					activeBook.getUserBook(), courseId);
			if (mainCollection != null) {
				Basket tocBasket = mainCollection.getBasketOfType(1);
				long tocBasketId = tocBasket.getId();
				String language = tocBasket.getLanguage();
				Basket.BasketCollection tocBasketCollection = webService.fetchBasketContents(
						activeBook, tocBasketId, language);
				if (tocBasketCollection != null) {

					// save the TOC info in the database
					saveBasket(null, activeBook.getUserBook(), tocBasketCollection, courseId);
					saveBasketEntries(bookId, userBookEditionId, tocBasketCollection, courseId);
				}
			}

			List<Bookmark> bookmarks = webService.fetchBookmarks(activeBook);
			if (bookmarks != null) {
				saveBookmarks(bookmarks, bookId, userBookEditionId, courseId);
			}

			// Icons and cover art are fetched only when the book had no offline chapters before.
			if (!bookAvailableOffline) {
				downloadBookIcons(activeBook);
				downloadCoverArt(activeBook);
			}

			Log.d("Pearson DataStore", "ChapterDownloadBackgroundTasks  complete");
			return null;
		}
	}



	private class FetchBasketCollectionProcess extends
			AsyncTask<Void, Void, Basket.BasketCollection> {

		private UserBook userBook;
		private int courseId;
		private boolean saveBasket;
		private MainCollectionFetchCallback callback;

		public FetchBasketCollectionProcess(UserBook ab, int courseId, boolean saveBasket, MainCollectionFetchCallback c) {
			this.userBook = ab;
			this.courseId = courseId;
			this.saveBasket = saveBasket;
			this.callback = c;
		}

		@Override
		protected Basket.BasketCollection doInBackground(Void... params) {
			Basket.BasketCollection collection = null;
			PearsonWebService webService = application.getWebService();
			if (!isOffline() && webService != null) {
				collection = webService.fetchTopLevelBasketCollection(userBook, courseId);
			}

			if (collection == null) {
				Log.e("Pearson DataStore", "Failed to fetch basket.");
			} else if (this.saveBasket) {
				saveBasket(getActiveBook(userBook.getUserBookId()), userBook, collection, courseId);
			}

			return collection;
		}

		@Override
		protected void onPostExecute(Basket.BasketCollection collection) {
			super.onPostExecute(collection);

			if (callback != null) {
				callback.mainCollectionFetchCompleted(collection);
			}
		}
	}

	private class FetchBasketEntriesProcess extends
			AsyncTask<Void, Void, Basket.BasketCollection> {

		private long basketId;
		private BasketEntriesFetchCallback callback;
		private String language;
		private UserBook userBook;

		public FetchBasketEntriesProcess(BasketEntriesFetchCallback c, long basketId, String lang, UserBook userBook) {
			this.basketId = basketId;
			this.callback = c;
			this.language = lang;
			this.userBook = userBook;
		}

		@Override
		protected Basket.BasketCollection doInBackground(Void... params) {
			Basket.BasketCollection collection = null;

			if (!isOffline()) {
				collection = application.getWebService().fetchBasketContents(
						application.getCurrentBook(), basketId, language);
			}

			if (collection == null) {
				Log.e("Pearson DataStore", "Failed to fetch basket entries.");
			} else if (collection.getBaskets() != null && collection.getBaskets().get(0) != null) {
				// save the section contents and chapter contents in the db
				saveBasket(null, userBook, collection, 0);
				// Entries fetched here are stored under course id 0.
				saveBasketEntries(userBook.getBook().getBookId(), userBook.getBook().getBookEditionId(), collection, 0);
			}

			return collection;
		}

		@Override
		protected void onPostExecute(Basket.BasketCollection collection) {
			if (collection != null
					&& collection.getBaskets() != null
					&& collection.getBaskets().get(0) != null) {
				application.getCurrentBook().setBasket(collection.getBaskets().get(0));
			}
			callback.basketCollectionFetchCompleted(collection);
		}
	}

    /**
     * Asynchronously fetches a user's bookmarks so as not to block the UI thread.
     */
    private class FetchBookmarksReport extends RoboAsyncTask<List<Bookmark>> {
        /** The user's book. */
        private ActiveBook activeBook;

        /** The callback to handle the bookmarks when they have been fetched. */
        private BookmarkFetchCallback callback;
        
        /**
         * Constructor.
         * @param activeBook the user's book
         * @param bfc the callback to handle the bookmarks when they have been fetched
         */
        public FetchBookmarksReport(ActiveBook activeBook, BookmarkFetchCallback bfc) {
            super();
            this.activeBook = activeBook;
            this.callback = bfc;
        }

        @Override
        public List<Bookmark> call() throws Exception {
            List<Bookmark> bookmarks = application.getWebService().fetchBookmarks(activeBook);
            DataStoreBook book = activeBook.getUserBook().getBook();
            long bookId = book.getBookId();
            int bookEditionId = book.getBookEditionId();
            int courseId = activeBook.getActiveCourse().getCourseId();
            saveBookmarks(bookmarks, bookId, bookEditionId, courseId);

            if (bookmarks == null) {
                Log.d("Pearson DataStore", "Fetching Bookmarks failed");
            }
            return bookmarks;
        }

        @Override
        protected void onSuccess(List<Bookmark> bookmarks) throws Exception {
            super.onSuccess(bookmarks);
            activeBook.setBookmarks(bookmarks);
            callback.bookmarkFetchCompleted(activeBook.getBookmarks());
        }
    }

    /**
     * Asynchronously fetches glossary languages so as not to block the UI thread.
     */
    private class FetchGlossaryLanguagesProcess extends AsyncTask<Void, Void, Language.LanguageList> {
    	private LanguagesFetchCallback callback;
    	
    	public FetchGlossaryLanguagesProcess(LanguagesFetchCallback callback) {
            this.callback = callback;
		}
		
        @Override
        protected Language.LanguageList doInBackground(Void... arg0) {
        	ActiveBook ab = application.getCurrentBook();
        	Language.LanguageList out = null;
            if (ab != null
            	&& ab.getUserBook() != null
            	&& ab.getUserBook().getBook() != null
            	&& ab.getBasketByType(2) != null
            	&& ab.getBasketByType(2).getLanguage() != null
            	&& application.getWebService() != null) {
	            out = application.getWebService().fetchGlossaryLanguage(ab.getUserBook(), ab.getBasketByType(2).getLanguage());	            

	            if (out == null) {
	                Log.e("Pearson DataStore", "Failed to fetch glossary languages");
	            }
            }
            return out;
        }

        @Override
        protected void onPostExecute(Language.LanguageList ll) {
            if (ll != null && ll.getLanguages() != null) {
                application.getCurrentBook().setLanguages(ll);
            }
        	callback.glossaryLanguagesFetchCompleted(ll != null ? ll.getLanguages() : null);
        }

    }

    /** Asynchronously fetches the pages for a given book so as not to block the UI thread. */
    private class FetchPageProcess 
        extends AsyncTask<Void, Void, FetchPageProcess.FetchPageResult> {
        /** The AsyncTaskListener that gets called when the task begins and when it ends. */
        private AsyncTaskListener taskListener;
        /** The active book. */
        private ActiveBook activeBook;
        /** The page to fetch. */
        private ActivePage activePage;
        /** The callback to handle the fetched page and Pdf. */
        private BookPagePdfFetchCompletion callback;
        private boolean hasAudio;
        
        /**
         * Constructor.
         * @param activeBook the active book
         * @param page the page to fetch
         * @param callback the callback to handle the fetched page and Pdf
         * @param taskListener listens for when the task begins and ends
         */
        public FetchPageProcess(ActiveBook activeBook,
                                ActivePage page, 
                                BookPagePdfFetchCompletion callback, 
                                AsyncTaskListener taskListener) {
            this.activeBook = activeBook;
            this.activePage = page;
            this.callback = callback;
            this.taskListener = taskListener;
        }
        
        /** Holds the pertinent result data from the FetchPageProcess. */
        private class FetchPageResult {
            /** The fetched page. */
            public Page page;
            /** The fetched PdfDocument. */
            public PDFDocument doc;
            /** Error text, if any. */
            public String error;
        }
        
        @Override
        protected FetchPageResult doInBackground(Void... arg0) {
            FetchPageResult result = new FetchPageResult();
            PDFDocument doc = null;
            Page fetchedPage = null;
            
            if (activeBook != null) {
                if (activePage.getAbsolutePageNumber() == -2) {
                    // If the page is 1 and the user tries to traverse backwards.
                    result.error = getString(R.string.first_page_of_book);
                    Log.d("Pearson DataStore", "Fetch page request with absolute page number " 
                          + activePage.getAbsolutePageNumber() + " is out of bounds.");
                    
                } else if (activePage.getAbsolutePageNumber() == -3) {
                    // If the page is past the last page and the user tries to traverse forwards.
                    result.error = getString(R.string.last_page_of_book);
                    Log.d("Pearson DataStore", "Fetch page request with absolute page number " 
                          + activePage.getAbsolutePageNumber() + " is out of bounds.");
                    
                } else {
                    if (!isOffline() 
                        && application.getWebService() != null) {
                        if (activePage.getPrintedPageNumber() != null) {
                            fetchedPage = application.getWebService().fetchPage(activeBook,
                            		activePage.getPrintedPageNumber());
                        } else {
                        	fetchedPage = application.getWebService().fetchPage(activeBook,
                            		activePage.getAbsolutePageNumber());
                        }
                    }
                    
                    // Falls back to the page cache when offline or when the server returned
                    // nothing.
                    if (fetchedPage == null) {
                        if (activePage.getPrintedPageNumber() != null) {
                            fetchedPage = cachedPageForPrintedPageNumber(
                            		activePage.getPrintedPageNumber());
                        } else {
                            fetchedPage = cachedPageForAbsolutePageNumber(
                                	activePage.getAbsolutePageNumber());
                        }
                    }
                    
                    if (fetchedPage != null) {
                    	DataStoreBook book = activeBook.getUserBook().getBook();
        	            long bookId = book.getBookId();
	                    int bookEditionId = book.getBookEditionId();
			            int courseId = activeBook.getActiveCourse().getCourseId();
			            savePageToDB(bookId, bookEditionId, courseId, 
                        					fetchedPage.getAbsolutePageNumber(), fetchedPage);
                        result.page = fetchedPage;
                        // Decodes the PDF from disk. If there is no readable file, the page is
                        // fetched from the server below.
                        doc = getPdfForCachedPage(fetchedPage);
                        if (doc != null) {
                            // If the absolute page number has not yet been set in the 
                            // ActivePage, set it here.
                            if (activePage.getAbsolutePageNumber() == 0) {
                                activePage.setAbsolutePageNumber(fetchedPage.getAbsolutePageNumber());
                            }
                            
                            if (activePage.getPrintedPageNumber() == null) {
                                activePage.setPrintedPageNumber(fetchedPage.getPrintedPageNumber());
                            }
                            result.doc = doc;
                            getPageAudio(fetchedPage);
                            return result;
                        } else {
                            fetchedPage = null;
                        }
                    }
                    
                    if (isOffline()) {
                        result.error = getString(R.string.page_does_not_exist);
                    } else {
                        Log.d("Pearson DataStore", "Page not found in cache; fetching from the web service...");
                        
                        // Fetch the page from the service.
                        taskListener.taskStarted();
                        
                        if (activePage.getPrintedPageNumber() != null && fetchedPage == null) {
                            fetchedPage = application.getWebService()
                                .fetchPage(activeBook, activePage.getPrintedPageNumber());
                        } else {
                            fetchedPage = application.getWebService()
                                .fetchPage(activeBook, activePage.getAbsolutePageNumber());
                        }
                        boolean error = false;
                        if (fetchedPage != null && fetchedPage.getPageId() != 0) {
                            result.page = fetchedPage;

                            // If the absolute page number has not yet been set in the 
                            // ActivePage, set it here.
                            if (activePage.getAbsolutePageNumber() == 0) {
                                activePage.setAbsolutePageNumber(fetchedPage.getAbsolutePageNumber());
                            }
                        } else {
                            error = true;
                        }
                        if (!error) {
                            PearsonWebService.StreamRequestResult pdfFetchResult = 
                                application.getWebService().
                                fetchPdfForPage(activeBook, fetchedPage);
                            
                            Log.d("Pearson DataStore", "Page fetched from the web service...");                        

                            if (pdfFetchResult != null && pdfFetchResult.success) {
                                try {
                                	InputStream inputStream = new BufferedInputStream(pdfFetchResult.contents);
                                	doc = new PDFDocument(inputStream, null);
                                	Log.d("Pearson DataStore", "Pdf caching start");
                                	// The task gets a null fetch result, so cachePagePdf requests
                                	// the PDF again for the disk copy. This stream is used only
                                	// for display.
                                	CachePagePDF cachePagePDFTask = new CachePagePDF(activeBook, fetchedPage, null);
                                	cachePagePDFTask.execute();
                                	Log.d("Pearson DataStore", "continuing the fetch task while caching in background");
                                    if (doc != null) {
                                        result.doc = doc;
                                        getPageAudio(fetchedPage);
                                        return result;
                                    } else {
                                        result.error = getString(R.string.could_not_read_pdf);
                                    }
                                } catch (Exception e) {
                                    Log.e("Pearson DataStore", "Couldn't extract PDF from input stream." + e);
                                    result.error = getString(R.string.could_not_parse_pdf);
                                }
                            } else {
                                error = true;
                                result.error = getString(R.string.unable_to_fetch_pdf);
                            }
                        }
                        
                        if (error) {
                            result.error = getString(R.string.page_does_not_exist);
                        } 
                    }
                }
            } else {
                result.error = getString(R.string.there_is_no_open_book);
            }

            return result;
        }
        
        private void getPageAudio(Page page) {
            // now fetch the page Audio
            if (!isOffline()) {
                Page.PageList pagelist = application.getWebService().hasAudioOnPage(activeBook.getUserBook(), page);
                if (pagelist != null && pagelist.getPages() != null && pagelist.getPages().size() > 0) {
                    hasAudio = pagelist.getPages().get(0).hasAudio();
                }
            }
        }
        
        @Override
        protected void onPostExecute(FetchPageResult result) {
            if (taskListener != null) {
                taskListener.taskCompleted();
            }
            
            if (result.error == null && result.doc != null) {
                PDFPage pdfPage = result.doc.getPage(0);
                if (pdfPage != null) {
                    activePage.setPage(result.page);
                    activePage.getPage().setHasAudio(hasAudio);
                    activePage.setPdfPage(pdfPage);
                    callback.pdfFetchCompleted(activePage, "");
                    // Read-ahead starts at the page after the current one and loads two pages in
                    // the background.
                    int startPageToLoad = getNextPageToLoad(activeBook, activePage.getPage().getAbsolutePageNumber() + 1);
                    if (!isOffline() && startPageToLoad != 0){
		                loadPageInBackground(activeBook, startPageToLoad, 2, false);
                    }
                } else {
                    callback.pdfFetchCompleted(activePage,
                                               getString(R.string.page_pdf_not_successfully_extracted));
                }
                
            } else {
                callback.pdfFetchCompleted(activePage, result.error);
            }
        }
    }

    /** Asynchronously fetches the search text results, so as not to block the main UI thread. */
    private class FetchSearchTextResultsProcess extends AsyncTask<Void, Void, SearchTextResult.SearchTextResultList> {
    	private SearchControllerFragment.SearchTextResultCallback callback;
    	private String query;
    	
    	public FetchSearchTextResultsProcess(SearchControllerFragment.SearchTextResultCallback c, String query) {
                this.callback = c;
                this.query = query;
    	}
    	
        @Override
        protected SearchTextResult.SearchTextResultList doInBackground(Void... params) {

            SearchTextResult.SearchTextResultList results = 
                application.getWebService().fetchSearchTextResults(application.getCurrentBook(), query);

            if (results == null) {
		Log.e("Pearson DataStore", "Failed to fetch search text result, or there were no results for the given search term");
            }
            return results;
        }

        @Override
        protected void onPostExecute(SearchTextResult.SearchTextResultList results) {
            if (results != null) { 
		application.getCurrentBook().addSearchTextResult(results);
		saveUserSearchHistory(results.toXmlString(), 
				      application.getCurrentBook().getUserBook().getUserBookId());
            }
            callback.searchCompleted(results);
        }
    
    }

    /** Asynchronously fetches a document resource so as not to block the UI thread. */
    private class FetchDocumentProcess extends AsyncTask<String, Void, DocumentFetchResult> {
        /** The callback that gets called once the document has been downloaded. */
        private DocumentDownloadCompletion callback;

        /** The document's url. */
        private String fileUrl;
        
        private boolean isProtectedAsset;
        
        /**
         * Constructor.
         * @param callback the callback that gets called once the document has been downloaded
         * @param isProtectedAsset true if the requested asset is a protected_asset; false otherwise
         */
        public FetchDocumentProcess(DocumentDownloadCompletion callback, boolean isProtectedAsset) {
            this.callback = callback;
            this.isProtectedAsset = isProtectedAsset;
        }

        @Override
        protected DocumentFetchResult doInBackground(String... fileUrlArg) {
            this.fileUrl = fileUrlArg[0];
            InputStream in = application.getWebService().fetchFileAtUrl(fileUrl);
            if (in == null) {
                return null;
            }
            
            DocumentFetchResult out = new DocumentFetchResult();
            // Allow switch between requesting a BitmapDrawable or an Uri to a cache file
            if (callback.getFormatPreference() == DocumentDownloadCompletion.FormatPreference.Drawable) {
                try {
                    out.drawable = new BitmapDrawable(application.getResources(), in);
                } catch (Exception e) {
                    Log.e("Pearson DataStore", "FetchDocumentProcess: Error creating a BitmapDrawable from url: " + fileUrl, e);
                    return null;
                }
            } else {
                File cacheDir = 
                	application.getDir(isProtectedAsset ? "protected_assets" : "files", 
                		Context.MODE_PRIVATE); // MODE_WORLD_READABLE throws since Android 7; FileContentProvider hands the file out
                
                if (isProtectedAsset) {
                	// Deletes every top-level file in protected_assets before each protected
                	// download.
                	cleanUpProtectedAssets();
                }
                
                // The file is named md5 of the URL plus its extension: ".../logo.png" becomes "<32
                // hex chars>.png", so the same URL always maps to the same file.
                String fileSuffix = fileUrl.substring(fileUrl.lastIndexOf(".") + 1);
                String fileName = DataStore.md5(fileUrl) + "." + fileSuffix;
                final String path = cacheDir.getPath() + File.separator + fileName;
                File file = new File(path);
                File tempFile = null;
                try {
                    // The temp file is in the same directory and is renamed only after a complete
                    // write.
                    tempFile = File.createTempFile("bnr", null, cacheDir);
                    if (!isProtectedAsset || !file.exists()) {
	                    Log.d("Pearson DataStore", "FetchDocumentProcess: Saving file: " + path);
	
	                    FileOutputStream fos = new FileOutputStream(tempFile);
	                    final byte[] buffer = new byte[1024];
	                    int quantity;
	                    while ((quantity = in.read(buffer)) != -1) {
	                        fos.write(buffer, 0, quantity);
	                    }
	                    fos.close();
	                    Log.d("Pearson DataStore", "FetchDocumentProcess: file downloaded successfully. size: " 
	                          + tempFile.length());
	                    tempFile.renameTo(file);
                    } else {
                    	Log.d("Pearson DataStore", "FetchDocumentProcess: File already exists.");
                    }

                    out.path = path;
                } catch (IOException e) {
                    Log.e("Pearson DataStore", "FetchDocumentProcess: Error downloading a file from url: " + fileUrl, e);
                }
            }
            
            // close the stream
            try {
            	in.close();
            } catch (IOException e) {
            	Log.e("Pearson DataStore", "FetchDocumentProcess: Error closing the stream", e);
            }
            
            return out;
        }

        @Override
        protected void onPostExecute(DocumentFetchResult out) {
            if (callback.getFormatPreference() == DocumentDownloadCompletion.FormatPreference.File) {
                if (out != null && out.path != null) {
                    Uri fileUri = Uri.parse(out.path);
                    callback.documentDownloaded(fileUri, out.path);
                } else {
                    callback.documentDownloaded(null, null);
                }
            } else {
                if (out != null && out.drawable != null) {
                    callback.documentDownloaded(out.drawable);
                } else {
                    callback.documentDownloaded(null);
                }
            }
            
        }
    }
	
	private class LoginProcess extends RoboAsyncTask<LoginResult> {
		private String username;
		private String password;
		private String appVersion;
		private LoginProcessCallback callback;
		private UserInfo userInfo;
		
		public LoginProcess(String username, String password, String appVersion, LoginProcessCallback callback, UserInfo pocUserInfo) {
			super();
			this.username = username;
			this.password = password;
			this.appVersion = appVersion;
			this.callback = callback;
			this.userInfo = pocUserInfo;
		}

		@Override
		public LoginResult call() throws Exception {
			PearsonWebClient client = new PearsonWebClient();
			client.setRumba(application.isRumba());
			client.setProduction(application.isProduction());
			
			Log.d("Pearson DataStore", "Started login");
			LoginResult result;
			if (application.isRumba() && application.isPowerSchoolMode() && application.isPowerRumba()) {
				result = client.login(this.appVersion, this.userInfo);	
			} else {
				SharedPreferences sPrefs = application.getSharedPreferences("POWERSCHOOLPREFERENCES", Context.MODE_PRIVATE);
				String appType = sPrefs.getString("APPTYPE","");
				if(appType!= null && appType.equalsIgnoreCase("PowerSchool")){
					SharedPreferences.Editor editor = sPrefs.edit();
					editor.remove("APPTYPE");
					editor.commit();					
				}
				
				if (application.isEcollege()) {
					result = client.login(this.username, this.password, this.appVersion,this.userInfo);
				} else {
					result = client.login(this.username, this.password, this.appVersion);
				}
			}
			
			return result;
		}

		@Override
		protected void onSuccess(LoginResult result) throws Exception {
			Log.d("Pearson DataStore", "Finished login");
			// A success without a client falls back to offline login. An exception also tries
			// offline login. Any other failure overwrites the saved credentials with empty values.
			if (result.success) {
				if (result.client == null) {
					loginOffline(this.username, this.password, this.callback);
				} else {				
					application.setWebService(result.client);
					BasicCookieStore basicCookieStore = application.getWebService().getCookies();

					// Adding pearsoncanada ssosession cookie to all pearsoncmg requests, if it exists
					if (basicCookieStore != null) {						
						List<Cookie> cookies = basicCookieStore.getCookies();
						for (Cookie cook : cookies) {
							String cookieDomain = cook.getDomain();
							
							if (cook.getName() != null
									&& cook.getName().trim()
											.equalsIgnoreCase("ssosession")
									&& cookieDomain != null
									&& cookieDomain
											.trim()
											.equalsIgnoreCase(
													"login.navajo.pearsoncanada.ca")) {
																							
								// The ssosession cookie of that login domain is copied to every
								// host in smsMediaServerURLs.
								for(int surlCnt = 0; surlCnt < smsMediaServerURLs.length ; surlCnt++) {
									BasicClientCookie clientCookie = new BasicClientCookie(cook.getName().trim(), cook.getValue().trim());
									clientCookie.setDomain(smsMediaServerURLs[surlCnt]);
									basicCookieStore.addCookie(clientCookie);
								}
								break;
							}
						}
					}
					//Adding the PowerSchool Cookies to the PDF Cookie Store
					BasicCookieStore powerSchBasicCookieStore = application.getPowerSchoolCookieStore();
					if((powerSchBasicCookieStore != null) && (basicCookieStore != null) ) {
						List<Cookie> cookies = powerSchBasicCookieStore.getCookies();
						for (Cookie cook : cookies) {
							basicCookieStore.addCookie(cook);
						}
					}
					
					//To Cache only the Latest powerSchool Login Credentials
					if ((application.isRumba() && application.isPowerSchoolMode()) || application.isPowerRumba()) {
						SharedPreferences sPrefs = application.getSharedPreferences("PREVIOUSLOGINDATA", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = sPrefs.edit();
						int flsLoginDataAvailable = sPrefs.getInt("ISLOGINDATAAVAILABLE", 0);
						if ( flsLoginDataAvailable  == 1) {								
							SharedPreferences spsPrefs = application.getSharedPreferences("POWERSCHOOLPREFERENCES", Context.MODE_PRIVATE);
							String appType = spsPrefs.getString("APPTYPE","");
							if (appType.equalsIgnoreCase("") && !appType.equalsIgnoreCase("PowerSchool")) {
								SharedPreferences.Editor spsEditor = spsPrefs.edit();
								spsEditor.remove("APPTYPE");
								spsEditor.commit();					
							}								
							clearCredentials();
						} else {
							editor.putInt("ISLOGINDATAAVAILABLE", 1)	;
							editor.commit();
						}
					}
					
					//For PowerSchool Login, username and password are empty hence we pass SMSuserId as username and password
					if (application.isRumba() && application.isPowerSchoolMode() && application.isPowerRumba())
                    {		
							// Empty credentials are replaced by the SMS user id before being
							// saved, so a later offline login compares against that value.
							if (this.username.isEmpty())
								this.username = application.getSMSUserId();

							if (this.password.isEmpty())
								this.password = application.getSMSUserId();
							
							GAManager.sendEvent("PowerSchool Login", "PowerSchool Login clicked", 
									result.client.getCurrentSession().getUser().getFirstName()	+ " "
											+ result.client.getCurrentSession().getUser().getLastName());
                     }
                    else
                     {                    	 
                    	  GAManager.sendEvent("Login", "Login clicked", this.username);
                     }
					
					int userId = application.getUserId();
					setUserId(userId);
					saveCredentials(this.username, this.password, userId, application.getSMSUserId(), application.getContentUrl(), application.getUserRoleId(), result.client.getCurrentSession().getUser().getFirstName(), result.client.getCurrentSession().getUser().getLastName());										
					callback.loginProcessCompleted(result.success);
				}	
				saveLastLogin();
			} else if (result.exception != null) {
				Log.e("Pearson DataStore", "Unable to login, trying offline mode");
				loginOffline(this.username, this.password, this.callback);
			} else {
				saveCredentials("", "", 0, "", "", 0, "", "");
				Log.e("Pearson DataStore", "Login failed: " + result.error);
				callback.loginProcessCompleted(result.success);
			}
		}		
	}

	private class SetBookmarkProcess extends AsyncTask<Boolean, Void, SetBookmarkProcess.SetBookmarkResult> {

		private SetBookmarkCompletion callback;
		private Page page;
		private ActiveBook activeBook;
		public SetBookmarkProcess(SetBookmarkCompletion callback,ActiveBook activeBook, Page page) {
			super();
			this.callback = callback;
			this.page = page;
			this.activeBook = activeBook;
		}

		@Override
		protected SetBookmarkResult doInBackground(Boolean... params) {
			SetBookmarkResult result = new SetBookmarkResult();
			boolean bookmarked = params[0];
			
			// pending state: 1 = add, 4 = delete
			int pendingState;
			if (bookmarked) {
				pendingState = 1;
			} else {
				pendingState = 4;
			}
			
			long bookId = activeBook.getUserBook().getBook().getBookId();
			int bookEditionId = activeBook.getUserBook().getBook().getBookEditionId();
			int courseId = activeBook.getActiveCourse().getCourseId();
			
			Bookmark bookmark = new Bookmark();
			bookmark.setPageNumber(page.getPrintedPageNumber());
			bookmark.setPageOrder(page.getAbsolutePageNumber());
			if(activeBook.getActiveCourse()!=null)
			{
				bookmark.setCourseUserId( activeBook.getActiveCourse().getCourseUserId());
			}
			// Unbookmarking also writes a row, marked 4, so the removal can be synced later.
			// Offline the task reports success and syncBookmarks sends the change when back
			// online.
			insertBookmark(bookmark, bookId, bookEditionId,courseId);
			setPageBookmark(bookmarked, bookId, bookEditionId, page.getAbsolutePageNumber(),courseId);
			setBookmarkPendingState(page.getAbsolutePageNumber(), bookId, bookEditionId, pendingState);
			
			if (!isOffline()) {
				result.success = application.getWebService().setBookmark(bookmarked, activeBook, page);
				
				if (result.success) {
					if (bookmarked) {
						setBookmarkPendingState(page.getAbsolutePageNumber(), bookId, bookEditionId, 0);
					} else {
						removeBookmark(page.getAbsolutePageNumber(), bookId, bookEditionId,courseId);
					}
				}
			} else {
				result.success = true;
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(SetBookmarkResult result) {			
			if (result.success) {
				callback.setBookmarkSuccess(page);				
			} else {
				callback.setBookmarkFailure(result.error);
			}
		}

		private class SetBookmarkResult {
			public boolean success;
			public String error;
		}
	}
	
	private class PageDownloadBackgroundTasks extends AsyncTask<Void,Void,Void>
	{
		ActiveBook activeBook;
		int noOfPagesToDownload;
		int startPage;
		boolean previousTraversal;
		
		public PageDownloadBackgroundTasks(ActiveBook activeBook,int startPage,int noOfPagesToDownload, boolean previousTraversal)
		{
			this.activeBook = activeBook;
			this.noOfPagesToDownload = noOfPagesToDownload;
			this.startPage = startPage;
			this.previousTraversal = previousTraversal;
		}
		
		@Override
		protected Void doInBackground(Void... params) 
		{
			Log.d("Pearson DataStore","PageDownloadBackgroundTasks  " + (activeBook == null));

			int userBookId = activeBook.getUserBook().getUserBookId();
			long bookId = activeBook.getUserBook().getBook().getBookId();
			int bookEditionId = activeBook.getUserBook().getBook().getBookEditionId();
			int courseId = activeBook.getActiveCourse().getCourseId();
			
			PearsonWebService webService = application.getWebService();
			File cacheDir = application.getDir("pages",Context.MODE_PRIVATE);
			String pathPrefix = cacheDir.getPath() + File.separator + "pdf-" + userBookId + "-";

			if (activeBook != null)
			{
				StringBuffer pageRange = new StringBuffer((startPage)+"");
				
				int endPage = 0;
				// The range is the start page plus n-1 following pages. For start 10 and n=3, that
				// is "10,11,12", or "10,9,8" when traversing backward while pages stay above 0.
				for (int i = 1; i < this.noOfPagesToDownload; i++)
				{
					int nextPage = startPage + i;
					
					if (this.previousTraversal && (startPage - i > 0)) {
						nextPage = startPage - i;
					}
					
					pageRange = pageRange.append(",").append(nextPage);
					
					endPage = nextPage;
				}
				
				PageList chapterPages = null;
				if (pageRange != null) {
					chapterPages = webService.fetchPages(activeBook, pageRange.toString());
				}
				
				if (chapterPages != null)
				{
					for (Page page: chapterPages.getPages())
					{
						// Pages with book id 0, or whose PDF path is the literal "pdfPath", are
						// skipped.
						if (page.getBookId() != 0 && !page.getPdfPath().equalsIgnoreCase("pdfPath")) {
							// Audio availability is fetched in a separate call
							PageList pagelist = application.getWebService().hasAudioOnPage(activeBook.getUserBook(), page);
							if (pagelist != null && pagelist.getPages() != null && pagelist.getPages().size() > 0) {
								page.setHasAudio(pagelist.getPages().get(0).hasAudio());
							}							
							// Marks the page as requested so getNextPageToLoad skips it.
							// CachePDFandCachePageInBook removes the mark once the page is cached.
							activeBook.getPagesRequested().add(page.getAbsolutePageNumber());
							application.setCurrentBook(activeBook);

							Log.d("Pearson DataStore","PageDownloadBackgroundTasks  savePageToDB started for page " + page.getAbsolutePageNumber());
							savePageToDB(bookId, bookEditionId, courseId, page.getAbsolutePageNumber(), page);
							Log.d("Pearson DataStore","PageDownloadBackgroundTasks  savePageToDB completed for page " + page.getAbsolutePageNumber());
							
							String path = pathPrefix + page.getAbsolutePageNumber();
							File file = new File(path);
							if (!file.exists())
							{
								ActivePage activePage = new ActivePage(page.getAbsolutePageNumber());
								activePage.setPrintedPageNumber(page.getPrintedPageNumber());
								activePage.setPage(page);
								CachePDFandCachePageInBook cachePDFandCachePageInBook = new CachePDFandCachePageInBook(activeBook,activePage);
								cachePDFandCachePageInBook.execute();
							}
						}
					}
				}

				List<Region> links = webService.fetchLinksForChapter(activeBook, pageRange.toString());
				boolean Iss11course = false;
				if (links != null && links.size() > 0)
				{
					if(activeBook.getActiveCourse().getScenario() == 11 || activeBook.getActiveCourse().getScenario() == 88 )
					{
						Iss11course = true;
					}
					saveLinks(links, bookId,bookEditionId, (startPage), endPage, Iss11course);
				}
			}

			Log.d("Pearson DataStore","PageDownloadBackgroundTasks  completed ");
			return null;
		}
	}
	
	/**
	 * Same work as PageDownloadBackgroundTasks, run on a minimum-priority thread, with PDFs cached
	 * on further threads.
	 */
	private class PageDownloadBackgroundThread extends Thread
	{
		ActiveBook activeBook;
		int noOfPagesToDownload;
		int startPage;
		boolean previousTraversal;
		
		public PageDownloadBackgroundThread(ActiveBook activeBook,int startPage,int noOfPagesToDownload, boolean previousTraversal)
		{
			this.activeBook = activeBook;
			this.noOfPagesToDownload = noOfPagesToDownload;
			this.startPage = startPage;
			this.previousTraversal = previousTraversal;
		}
		
		@Override
		public void run() 
		{
			Log.d("Pearson DataStore","PageDownloadBackgroundThread  " + (activeBook == null));
			int userBookId = activeBook.getUserBook().getUserBookId();
			long bookId = activeBook.getUserBook().getBook().getBookId();
			int bookEditionId = activeBook.getUserBook().getBook().getBookEditionId();
			int courseId = activeBook.getActiveCourse().getCourseId();
			
			PearsonWebService webService = application.getWebService();
			File cacheDir = application.getDir("pages",Context.MODE_PRIVATE);
			String pathPrefix = cacheDir.getPath() + File.separator + "pdf-" + userBookId + "-";

			if (activeBook != null)
			{
				StringBuffer pageRange = new StringBuffer((startPage)+"");
				
				int endPage = 0;
				for (int i = 1; i < this.noOfPagesToDownload; i++)
				{
					int nextPage = startPage + i;
					
					if (this.previousTraversal && (startPage - i > 0)) {
						nextPage = startPage - i;
					}
					
					pageRange = pageRange.append(",").append(nextPage);
					
					endPage = nextPage;
				}
				
				PageList chapterPages = null;
				if (pageRange != null) {
					chapterPages = webService.fetchPages(activeBook, pageRange.toString());
				}
				
				if (chapterPages != null)
				{
					for (Page page: chapterPages.getPages())
					{
						if (page.getBookId() != 0 && !page.getPdfPath().equalsIgnoreCase("pdfPath")) {
							// Audio availability is fetched in a separate call
							PageList pagelist = application.getWebService().hasAudioOnPage(activeBook.getUserBook(), page);
							if (pagelist != null && pagelist.getPages() != null && pagelist.getPages().size() > 0) {
								page.setHasAudio(pagelist.getPages().get(0).hasAudio());
							}							
							activeBook.getPagesRequested().add(page.getAbsolutePageNumber());
							application.setCurrentBook(activeBook);
							Log.d("Pearson DataStore","PageDownloadBackgroundThread  savePageToDB started for page " + page.getAbsolutePageNumber());
							savePageToDB(bookId, bookEditionId, courseId, page.getAbsolutePageNumber(), page);
							Log.d("Pearson DataStore","PageDownloadBackgroundThread  savePageToDB completed for page " + page.getAbsolutePageNumber());
							
							String path = pathPrefix + page.getAbsolutePageNumber();
							File file = new File(path);
							if (!file.exists())
							{
								ActivePage activePage = new ActivePage(page.getAbsolutePageNumber());
								activePage.setPrintedPageNumber(page.getPrintedPageNumber());
								activePage.setPage(page);
								Thread cachePDFandCachePageInBookThread = new CachePDFandCachePageInBookThread(activeBook,activePage);
								cachePDFandCachePageInBookThread.setPriority(Thread.MIN_PRIORITY);
								cachePDFandCachePageInBookThread.start();
							}
						}
					}
				}

				List<Region> links = webService.fetchLinksForChapter(activeBook, pageRange.toString());
				boolean Iss11course = false;
				if (links != null && links.size() > 0)
				{
					if(activeBook.getActiveCourse().getScenario() == 11 || activeBook.getActiveCourse().getScenario() == 88 )
					{
						Iss11course = true;
					}
					saveLinks(links, bookId,bookEditionId, (startPage), endPage, Iss11course);
				}
			}

			Log.d("Pearson DataStore","PageDownloadBackgroundThread  completed ");
		}
	}

	private class RefreshPageProcess extends RoboAsyncTask<Page>
	{
		private ActivePage page;
		private BookPagePdfFetchCompletion callback;

		public RefreshPageProcess(ActivePage page, BookPagePdfFetchCompletion callback)
		{
			this.page = page;
			this.callback = callback;
		}

		@Override
		public Page call() throws Exception
		{
			Page p = application.getWebService().fetchPage(application.getCurrentBook(), page.getPrintedPageNumber());
			if (p != null)
			{
				ActiveBook ab = application.getCurrentBook();
				if (ab != null)
				{
					DataStoreBook book = ab.getUserBook().getBook();
					long bookId = book.getBookId();
					int bookEditionId = book.getBookEditionId();
					int courseId = ab.getActiveCourse().getCourseId();
					int pageNumber = page.getAbsolutePageNumber();
					savePageToDB(bookId, bookEditionId, courseId, pageNumber, p);
				}
			}
			return p;
		}

		@Override
		protected void onSuccess(Page p) throws Exception
		{
			if (p != null)
			{
				page.setBookmarked(p.isBookmark());
			}
			callback.pdfFetchCompleted(page, "");
		}
	}
	
	private class UnknownAssetTask extends AsyncTask<Void, Void, Boolean>
	{
		String url;
		UnknownAssetResult uaar;
		public UnknownAssetTask(String url, UnknownAssetResult uaar)
		{
			this.url = url;
			this.uaar = uaar;
		}
		
		@Override
		protected Boolean doInBackground(Void... params)
		{
			boolean isProtected = false;
			
			HttpResponse response;
			
			PearsonWebService webService = application.getWebService();
			HttpRequestBase request = new HttpHead(url);
			StreamRequestResult resultObject = webService.isolatedWebQuery(request);
			
			response = resultObject.response;
			
			if(response != null) 
			{ 
				int code = response.getStatusLine().getStatusCode(); 
				
				if(code >= 300 && code <= 305)
				{
					// a redirect marks the asset as protected
					isProtected = true;
				}
				else 
				{
					isProtected = false;
				}
			}
			
			return isProtected;
		}
		
		@Override
		protected void onPostExecute(Boolean isProtected)
		{
			super.onPostExecute(isProtected);
			
			String ext = url.substring(url.lastIndexOf(".") + 1);
			String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
			
			
			// Protected assets and images are downloaded first and the callback receives the file
			// name. Anything else is passed on as the URL.
			if(isProtected || (type != null && type.contains("image")))
			{
				// fetch the document first, then hand over its file name
				
				FetchDocumentProcess fdp = new FetchDocumentProcess(new AssetDownloadCompletion()
				{
					@Override
					public void documentDownloaded(Uri uri, String fileName)
					{
						super.documentDownloaded(uri, fileName);
						uaar.processResult(fileName);
					}
				}, isProtected);
				fdp.execute(url);
			}
			else
			{	
				// go directly to url
				uaar.processResult(url);
			}
		}
	}

}
