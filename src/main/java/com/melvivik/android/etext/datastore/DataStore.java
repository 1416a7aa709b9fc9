package com.melvivik.android.etext.datastore;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.google.inject.Singleton;
import com.melvivik.android.etext.controller.LoginActivity;
import com.melvivik.android.etext.controller.PearsonApplication;
import com.melvivik.android.etext.database.asynctasks.GetEcollegeCredentials;
import com.melvivik.android.etext.database.asynctasks.SaveUserBookSettings;
import com.melvivik.android.etext.database.auth.AuthenticationDataOpenHelper;
import com.melvivik.android.etext.database.author.AuthorDataOpenHelper;
import com.melvivik.android.etext.database.user.UserDataOpenHelper;
import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.model.BookSettings;
import com.melvivik.android.etext.model.CanadianProxy;
import com.melvivik.android.etext.model.Course;
import com.melvivik.android.etext.model.Note;
import com.melvivik.android.etext.model.TabletFeatures;
import com.melvivik.android.etext.model.UserBook;
import com.melvivik.android.etext.util.Log;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

@Singleton
public class DataStore {

	protected enum DBOperation {
		MarkForDeletion,
		Delete,
		MarkForCreation,
		MarkCreateCompleted,
		MarkForUpdate,
		MarkUpdateCompleted
	}
	
	private static final String TAG = "EText DataStore";

			
	public static final String CREDENTIALS = "PearsonLoginCredentials";

	private static final String CACHE_DB_FILE = "pagecache.sqlite";
	private static final String PDF_CACHE_DIR = "pages";
	private static final String FILE_CACHE_DIR = "files";
	private static final String PROTECTED_ASSETS_CACHE_DIR = "protected_assets";

	private static final int PAGE_BEFOREFIRST	= -2;
	private static final int PAGE_PRINTED		= -1;
	private static final int PAGE_AFTERLAST 	= -3;
	

	
	private PearsonApplication application;
	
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

	@SuppressWarnings("unused")
	private boolean offline = false;
	
	public DataStore(PearsonApplication application){
        this.application = application;
		application.deleteDatabase(CACHE_DB_FILE);

		this.bitmaps = new HashMap<Integer, Map<Integer,Bitmap>>();

		authorDatabase = AuthorDataOpenHelper.newInstance(application).getWritableDatabase();
		userAuthDatabase = AuthenticationDataOpenHelper.newInstance(application).getWritableDatabase();
	}

	public void setUserId(int userId) {
		if ( ! UserDataOpenHelper.isDatabaseForUser(userDatabase, userId) ) {
			// switch database
			SQLiteDatabase temp = userDatabase;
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
		
	
	private static final int SEARCH_HISTORY_LIMIT = 19;

	private Map<Integer, Map<Integer, Bitmap>> bitmaps;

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
			if (settings != null && settings.getDefaultHighlightColor() == null && settings.getHighlightColor1() != null) {
				settings.setDefaultHighlightColor(settings.getHighlightColor1());
				saveUserBookSettings(false, activeBook, settings.getDefaultHighlightColor());
			}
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
		values.put("hasaudio", Boolean.toString(hasAudio));

		userDatabase.update(table, values, whereClause, whereArgs);

	}
	
	public void setBookHasShowHideOption (int userBookId, boolean hasshowhide) {

		String   table        = "userbook";
		String   whereClause  = "_id = ?";
		String[] whereArgs    = {userBookId + ""};

		ContentValues values = new ContentValues(1);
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

}
