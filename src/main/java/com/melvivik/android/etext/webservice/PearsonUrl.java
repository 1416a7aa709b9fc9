/*
 * Builds request URLs and Apache HttpClient requests for the e-book web service. newUrl creates an
 * instance for one command and picks a base URL from process-wide static settings: the base,
 * proxy, login and logout URLs, the proxy flag and the hash algorithm. Callers then append query
 * arguments and finally call getRequest. Two builders are kept in step: one for the URL actually
 * sent and one for the URL hashed into the hsid argument, which can have a different host. The
 * static URL setters must run before newUrl, because the constructor reads them once and later
 * changes leave existing instances alone.
 */
package com.melvivik.android.etext.webservice;

import android.net.Uri;

import com.melvivik.android.etext.Encrypter;
import com.melvivik.android.etext.model.CanadianProxy;
import com.melvivik.android.etext.model.UserBook;
import com.melvivik.android.etext.util.Log;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;

public class PearsonUrl {
	private static final String TAG = "PearsonUrl";
	
	public static final String CLIENT_BaseLoginDeployment = "";
	public static final String CLIENT_GetBookInfo = "getbookinfo";
	public static final String CLIENT_GetApplicationConfig = "getapplicationconfig";
	public static final String CLIENT_GetRegionsByPageOrder = "getregionsbypageorder";
	public static final String CLIENT_GetPageByBookPageNumber = "getpagebybookpagenumber";
	public static final String CLIENT_GetPageOrderForPageNumber = "getpageorderforpagenumber";
	public static final String CLIENT_GetBookShelf = "getbookshelf";
	public static final String CLIENT_GetMyCourses = "getmycourses";
	public static final String CLIENT_LaunchBook = "launchbook";
	public static final String CLIENT_GetPageByPageOrder = "getpagebypageorder";
	public static final String CLIENT_GetChapters = "getchapters";
	public static final String CLIENT_GetTextToSpeechData = "gettexttospeechdata";
	public static final String CLIENT_GetGlossaryLanguage = "getglossarylanguage";
	public static final String CLIENT_GetGlossary = "getglossary";
	public static final String CLIENT_GetCredentials = "getusercredentials";
	public static final String CLIENT_GetUserSessionInfo = "getusersessioninfo";
	public static final String CLIENT_Login = "login";
	public static final String CLIENT_Logout = "logout";
	public static final String CLIENT_GetUserBookSettings = "getuserebooksettings";
	public static final String CLIENT_SaveUserBookSettings = "saveuserebooksettings";
	public static final String CLIENT_FetchPageAudioStatus = "hasaudioonpage";
	public static final String CLIENT_FetchBookAudioSettings = "getaudiotextemphasissettings";
	public static final String CLIENT_SaveNote = "savepagenotes";
	public static final String CLIENT_GetNotesByPageOrder = "getnotesbypageorder";
	public static final String CLIENT_SearchNotes = "searchnotes";
	public static final String CLIENT_GetUserHighlightsByChapterId = "getuserhighlightbychapterid";
	public static final String CLIENT_GetHighlightsByChapter = "getuserhighlightbychapterid";
	public static final String CLIENT_GetUserHighlightsByPageOrder = "getuserhighlightbypageorder";
	public static final String CLIENT_SaveUserHighlight = "saveuserhighlight";
	public static final String CLIENT_DeleteUserHighlight = "deleteuserhighlight";
	public static final String CLIENT_DeleteNote = "deletepagenotes";
	public static final String CLIENT_GetBookmarks = "getbookmarkreport";
	public static final String CLIENT_SetBookmark = "setbookmark";
	public static final String CLIENT_RemoveBookmark = "resetbookmark";
	public static final String CLIENT_GetNotesReport = "getnotesreport";
	public static final String CLIENT_GetUpdatedHighlights = "getupdatedhighlights";
	public static final String CLIENT_GetUpdatedNotes = "getupdatednotes";
	public static final String CLIENT_SearchBook = "searchbook";
	public static final String CLIENT_CheckAppVersion = "checkappversion";
	public static final String CLIENT_UpdateIpadUserSession = "updateipadusersession";
	public static final String CLIENT_GetBasket = "getbasket";
	public static final String CLIENT_GetManageBasketInfo = "getmanagebasketinfo";
	public static final String CLIENT_GetBookCourseRoster = "getebookcourseroster";
	public static final String CLIENT_SaveCourse = "savecourse";
	public static final String CLIENT_SetActiveCourse = "setactivecourse";
	public static final String CLIENT_SearchPublicCourses = "searchpubliccourses";
	public static final String CLIENT_JoinCourse = "joincourse";
	public static final String CLIENT_RemoveCourseUser = "removecourseuser";
	public static final String CLIENT_GetBookFeatures = "getbookfeatures";
	public static final String CLIENT_GetLocalUserId = "getlocaluserid";
	public static final String CLIENT_GetBookIcons = "getbookicons";
	/**
	 * These two are not sent as commands; getBaseUrl treats them as command names, so the login ok
	 * and error URLs use the proxy base when the proxy is on.
	 */
	public static final String ARG_ErrorUrl = "errorUrl";
	public static final String ARG_OkUrl = "okUrl";

	public static final int ROLE_STUDENT = 2;
	public static final int ROLE_TEACHER = 3;
	/**
	 * Shared by all instances; 0 means addSessionArguments adds no userroleid, while ROLE_STUDENT
	 * (2) and ROLE_TEACHER (3) are values callers can pass to setRoleId.
	 */
	private static int ROLE_ID = 0;
	
	/**
	 * Request URL without its query; the POST branch of getRequest sends to this address and puts
	 * the arguments in the body.
	 */
	private String base;
	
	private static boolean useProxy = false;
	
	private Uri.Builder uriBuilder = new Uri.Builder();
	/**
	 * Receives the same query arguments as uriBuilder but may start from a different base; only
	 * its string is hashed for hsid.
	 */
	private Uri.Builder hsidUriBuilder;
	
	/**
	 * Chooses, in getRequest, between GET with the query in the URL and POST with the query as the
	 * body.
	 */
	private boolean useHttpGet = true;
	
	/**
	 * When non-null, requests go to this server instead of BASE_URL or the proxy, and
	 * addSessionArguments leaves out userid and authkey.
	 */
	private String bookServerUrl = null;

	private static String BASE_URL;
	private static String PROXY_BASE_URL;
	private static String PROXY_LOGIN_URL;
	private static String PROXY_LOGOUT_URL;
	private static String PROXY_SUBSCRIPTION_URL;
	private static String LOGIN_URL;
	private static String LOGOUT_URL;

	/**
	 * Read by each constructor; the static block gives it a default, so instances built before any
	 * setEncryption call still have an algorithm name.
	 */
	private static String encryptionAlgorithm;
	static {
		setEncryption("MD5");
	}
	
	public static void setEncryption(String encryptionMethod) {
		encryptionAlgorithm = encryptionMethod;
	}
	
	/**
	 * Class that newUrl instantiates; a subclass is only used if it has a public (String, String)
	 * constructor.
	 */
	private static Class<? extends PearsonUrl> factoryClass = PearsonUrl.class;
	public static void setFactoryClass(Class<? extends PearsonUrl> c) {
		factoryClass = c;
	}
	
	public static final PearsonUrl newUrl(String command) {
		return newUrl(command, null);
	}
	
	/**
	 * Class.getConstructor finds only public constructors, so with the default factoryClass, whose
	 * constructor is private, the lookup throws and the catch falls through to the direct new; any
	 * failure in a subclass constructor also ends up here.
	 */
	public static final PearsonUrl newUrl(String command, String bookServerUrl) {
		try {
			Constructor<? extends PearsonUrl> cons = factoryClass.getConstructor(String.class, String.class);
			return cons.newInstance(command, bookServerUrl);
		} catch (Exception ex) {
			// If creating a derived class failed for any reason, just create this class.
		}
		return new PearsonUrl(command, bookServerUrl);
	}

	/**
	 * setCommand runs before the encrypter is assigned; if the configured algorithm is rejected,
	 * the error is logged and the no-argument Encrypter is used instead.
	 */
	private PearsonUrl(String command, String bookServerUrl) {
		this.bookServerUrl = bookServerUrl;
		setCommand(command);
		try {
			encrypter = new Encrypter(encryptionAlgorithm);
		} catch (Exception ex) {
			Log.e(TAG, "Could not create an encrypter with algorithm " + encryptionAlgorithm, ex);
			encrypter = new Encrypter();
		}
	}
	
	private Encrypter encrypter;
	
	/**
	 * Example with bookServerUrl null, useProxy true and command getbookshelf: base becomes
	 * PROXY_BASE_URL + "ebook/ipad/getbookshelf", while hsidUri becomes BASE_URL +
	 * "ebook/ipad/getbookshelf", because the no-argument getBaseCommandUrl passes an empty command
	 * that matches no proxy command.
	 */
	private void setCommand(String command) {
		String hsidUri;
		
		// Login and logout send the configured URL as is, with no command appended; the hashed URL
		// uses LOGIN_URL or LOGOUT_URL even when the proxy variant is the one sent.
		if (command.equals(CLIENT_Login)) {
			base = getBaseLoginUrl();
			hsidUri = LOGIN_URL;
		} else if (command.equals(CLIENT_Logout)) {
			base = getBaseLogoutUrl();
			hsidUri = LOGOUT_URL;
		} else {
			base = getBaseCommandUrl(command);
			hsidUri = getBaseCommandUrl();
			// For a book server listed in CanadianProxy.MappedUrls, the hashed URL is built on the
			// reverse-mapped address rather than on the book server URL actually requested.
			if (CanadianProxy.MappedUrls().contains(bookServerUrl)) {
				hsidUri = CanadianProxy.ReverseUrlMapping.get(bookServerUrl) + "/ebook/ipad/";
			}
		}
		if (command.equals(CLIENT_Login) ||
			command.equals(CLIENT_GetUserSessionInfo)) {
			useHttpGet = true;
		}
		if (!command.equals(CLIENT_Login) && 
			!command.equals(CLIENT_Logout)) {
			base += command;
			hsidUri += command;
		}

		// buildUpon keeps any query already present in a configured URL, and arguments added later
		// are appended after it.
		uriBuilder = Uri.parse(base).buildUpon();
		hsidUriBuilder = Uri.parse(hsidUri).buildUpon();
	}

	/**
	 * Each argument goes to both builders in the same order, so the hashed query matches the sent
	 * one; Uri.Builder percent-encodes the value, for example "@" becomes %40.
	 */
	public void addArgument(String header, String value) {
		uriBuilder.appendQueryParameter(header, value);
		hsidUriBuilder.appendQueryParameter(header, value);
	}
	
	public void addArgument(String header, boolean value) {
		addArgument(header, (value) ? "Y" : "N");
	}
	
	public void addArgument(String header, int value) {
		addArgument(header, Integer.toString(value));
	}
	
	public void addArgument(String header, long value) {
		addArgument(header, Long.toString(value));
	}
	
	/**
	 * A null session adds nothing. When bookServerUrl is set, only languageid, scenario and the
	 * optional userroleid are sent; userid is also skipped when the session has no user.
	 */
	public void addSessionArguments(Session session) {
		if (session != null) {
			if (bookServerUrl == null) {
				if (session.getUser() != null) {
					addArgument("userid", Integer.toString(session.getUser().getId()));
				}
				addArgument("authkey", session.getId());
			}
			addArgument("languageid", session.getLanguageId());
			addArgument("scenario", session.getScenario());
			if (ROLE_ID != 0) {
				addArgument("userroleid", ROLE_ID);
			}
		}
	}
	
	public void addUserBookId(UserBook userBook) {
		// Example: with bookServerUrl set but getBookServerUserBookId() returning 0, the local
		// getUserBookId() is sent.
		if (bookServerUrl == null || userBook.getBookServerUserBookId() == 0) {
			addArgument("userbookid", userBook.getUserBookId());
		} else {
			addArgument("userbookid", userBook.getBookServerUserBookId());
		}
	}

	/**
	 * Gives the same string as toString(true); the replacement changes only the returned text, not
	 * either builder.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		
		sb.append(uriBuilder.toString().replace("%40", "@"));
		
		return sb.toString();
	}
	/**
	 * @param useSafeCharacters If true, "%40" in the URL is shown as "@"
	 * @return The URL with its query arguments
	 */
	public String toString(boolean useSafeCharacters) {
		if (useSafeCharacters) {
			return uriBuilder.toString().replace("%40", "@");
		} else {
			return uriBuilder.toString();
		}
	}
	
	public HttpUriRequest getRequest() {
		return getRequest(true);
	}
	/**
	 * Each call with addHsid true appends another hsid to both builders, so a second call hashes a
	 * string that already holds the first hsid. The hash covers the hashed builder's URL as it
	 * stood before hsid was added.
	 */
	public HttpUriRequest getRequest(boolean addHsid) {
		HttpUriRequest request;
		
		if (useHttpGet) {
			String hsidPreString = null;
			hsidPreString = hsidUriBuilder.toString();
			if (addHsid) {
				// hsid is a hash of a fixed prefix plus the URL built so far
				String md5 = encrypter.encryptToHexString("ipadsecuretext" + hsidPreString);
				addArgument("hsid", md5);
			}
			boolean useSafeEncoding = true;
			if (hsidPreString != null) {
				// For searchpubliccourses and savecourse, %40 stays encoded; the test is a
				// substring match on the whole hashed URL, query included.
				if (hsidPreString.indexOf(CLIENT_SearchPublicCourses) != -1 || hsidPreString.indexOf(CLIENT_SaveCourse) != -1) {
					useSafeEncoding = false;
				}
			}
			// The sent URL comes from uriBuilder, so its host may differ from the one that was
			// hashed.
			String urlWithHsid = toString(useSafeEncoding);
			HttpGet httpGet = new HttpGet(urlWithHsid);
			request = httpGet;
		} else {
			// No hsid is added in this branch: the request goes to base, and the encoded query
			// (for example a=1&b=Y) becomes a UTF-8 string body.
			Uri uri = uriBuilder.build();
	
			HttpPost httpPost = new HttpPost(base);
			try {
				HttpEntity entity = new StringEntity(uri.getEncodedQuery(), "UTF-8");
				httpPost.setEntity(entity);
			} catch (java.nio.charset.UnsupportedCharsetException e) {
				Log.e(TAG, "Could not encode string entity", e);
			}
			request = httpPost;
		}
		
		return request;
	}
	
	/**
	 * @return The login url to use, depending on whether the proxy is in use
	 */
	public String getBaseLoginUrl() {
		return (useProxy) ? PROXY_LOGIN_URL : LOGIN_URL;
	}
	
	/**
	 * @return The logout url to use, depending on whether the proxy is in use
	 */
	public String getBaseLogoutUrl() {
		return (useProxy) ? PROXY_LOGOUT_URL : LOGOUT_URL;
	}
	
	/**
	 * Only bookServerUrl gets a "/" before "ebook/ipad/"; BASE_URL and PROXY_BASE_URL are used as
	 * set, so they need their own trailing slash.
	 */
	private String getBaseCommandUrl(String command) {
		return ((bookServerUrl == null) ? getBaseUrl(command) : (bookServerUrl + "/")) + "ebook/ipad/";
	}
	
	private String getBaseCommandUrl() {
		return getBaseCommandUrl("");
	}
	
	/**
	 * Only the listed commands go to PROXY_BASE_URL, and only while useProxy is on; every other
	 * command, and the empty command used for the hashed URL, gets BASE_URL.
	 */
	private String getBaseUrl(String command) {
	    // Check if we are using the proxy and if this command uses the proxy...
		if (useProxy && (command.equals(CLIENT_GetBookShelf) || command.equals(CLIENT_GetUserSessionInfo) ||
                         				 command.equals(CLIENT_GetBookCourseRoster) || command.equals(CLIENT_GetMyCourses) ||
                         				 command.equals(CLIENT_SearchPublicCourses) || command.equals(ARG_OkUrl) || command.equals(ARG_ErrorUrl))) {
			return PROXY_BASE_URL;
		}
		return BASE_URL;
	}
	
	public static void setProxyBaseUrl(String proxyBaseUrl) {
		PROXY_BASE_URL = proxyBaseUrl;
	}
	
	public static void setProxyLoginUrl(String proxyLoginUrl) {
		PROXY_LOGIN_URL = proxyLoginUrl;
	}
	
	public static void setProxyLogoutUrl(String proxyLogoutUrl) {
		PROXY_LOGOUT_URL = proxyLogoutUrl;
	}
	
	public static void setBaseUrl(String baseUrl) {
		BASE_URL = baseUrl;
	}
	
	public static String getProxySubscriptionUrl() {
		return PROXY_SUBSCRIPTION_URL;
	}

	public static void setProxySubscriptionUrl(String proxySubscriptionUrl) {
		PROXY_SUBSCRIPTION_URL = proxySubscriptionUrl;
	}
	
	public static void setLoginUrl(String url) {
		LOGIN_URL = url;
	}
	
	public static void setLogoutUrl(String url) {
		LOGOUT_URL = url;
	}

	public String getErrorUrlForLogin() {
		return getBaseCommandUrl(ARG_ErrorUrl) + "errorurl";
	}

	/**
	 * Example with isRumba true, no book server and no proxy: BASE_URL +
	 * "ebook/ipad/okurl?authservice=rumbasso"; with a book server the result starts with
	 * bookServerUrl + "/ebook/ipad/".
	 */
	public String getOkUrlForLogin(boolean isRumba) {
		String okAuthService;
		okAuthService = (isRumba) ? "rumbasso" : "sso";
		return getBaseCommandUrl(ARG_OkUrl) + "okurl?authservice=" + okAuthService;
	}

	public String getOkUrlForLogout() {
		return getBaseCommandUrl(ARG_ErrorUrl) + "logout?";
	}
	
	/**
	 * Unlike the URL setters, this affects existing instances too, because ROLE_ID is read each
	 * time addSessionArguments runs.
	 */
	public static void setRoleId(int roleId) {
		ROLE_ID = roleId;
	}
	
	public static int getRoleId() {
		return ROLE_ID;
	}

	/**
	 * setCommand reads the flag once, so existing instances keep the base they were built with;
	 * getBaseLoginUrl and getBaseLogoutUrl read it on every call.
	 */
	public static void setUseProxy(boolean useProxy) {
		PearsonUrl.useProxy = useProxy;
	}
}
