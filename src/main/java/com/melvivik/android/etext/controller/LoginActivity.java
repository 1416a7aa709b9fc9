/*
 * Drives sign-in along three paths: a native username and password form, an automatic login from
 * stored credentials or a VIEW-intent launch link, and a web sign-on inside an embedded WebView
 * when isPowerSchoolMode() is true. The form and auto-login paths go through doLogin, which
 * prepares the password and passes it to the data store's loginUser. Launch links first copy book,
 * course and page details from the URI query into the data store and into the home-screen intent.
 * The web path waits for a page URL carrying a ticket and exchanges it on a background thread in
 * redirectToOKUrl, copying the WebView cookies into the application. The reply is then parsed on
 * the UI thread and used to log in, and login results come back through
 * LoginActivityLoginCallback, which starts HomeActivity or shows a failure alert.
 */
package com.melvivik.android.etext.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melvivik.android.etext.R;
import com.melvivik.android.etext.database.user.LeaveApplicationAlertDialog;
import com.melvivik.android.etext.datastore.DataStore;
import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.model.UserDetails;
import com.melvivik.android.etext.model.UserInfo;
import com.melvivik.android.etext.network.ConnectionManager;
import com.melvivik.android.etext.network.NetworkResponse;
import com.melvivik.android.etext.util.Log;
import com.melvivik.android.etext.view.DialogHelper;
import com.melvivik.android.etext.webservice.PearsonUrl;
import com.melvivik.android.etext.webservice.callbacks.LoginProcessCallback;

import java.io.BufferedReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * Activity state shared across the login paths: views looked up in onCreate, flags that block
 * duplicate logins, and values handed between the WebView client, a background thread and the UI
 * thread during web sign-on.
 */
public class LoginActivity extends Activity {
    private static final String TAG = "LoginActivity";
    /**
     * Posted to the UI thread by redirectToOKUrl; it reads the content field when it runs, so it
     * sees the response the background thread stored just before posting it.
     */
    Runnable dogetbookshelf = new Runnable() {
		public void run() {
			parseOKUrlResponse(content);
		}
	};
    
    /**
     * Raw body of the ticket-exchange response, written on the background thread in
     * redirectToOKUrl and read by dogetbookshelf; while it is empty the parse and login step is
     * skipped.
     */
    String content = "";
    /**
     * Built in onCreate in web sign-on mode; used as the start-URL suffix, as the prefix stripped
     * from the ticket URL, as the base of the exchange request and as the source of a cookie
     * domain.
     */
    String serviceUrl;
    /**
	 * Boolean flag if eCollege dialog is currently showing.
	 */
	private boolean eCollegeMessageShowing;

	private TextView powerSchoolLogin;
    
	/**
	 * Set once an eCollege login has been started from a launch link and cleared by the login
	 * callback; onStart and interstitialLaunch check it so a second launch pass does not start a
	 * parallel login.
	 */
	private boolean iSeCollegeLoginStarted = false;
	
	private ProgressBar pbbRumb;
	private WebView wbRumb;
	/**
	 * Substring that marks a finished page URL as carrying the sign-on ticket in onPageFinished.
	 */
	String matchString = "ticket";
	CharSequence loginTokenUrl;
	/**
	 * Ticket text taken from the page URL, read by the background thread started in
	 * onPageFinished.
	 */
	String loginTicket;
	
	public static final String EXTRA_LOGGED_OUT = "LoginActivity.EXTRA_LOGGED_OUT";

    private static final String PROD = "prod";
    private static final String CERT = "cert";
    private static final String CERT2 = "cert2";
    
    String startUrl;
    /**
     * Set by the exchange thread so that later finished pages whose URL contains the ticket marker
     * do not start another exchange.
     */
    boolean onlyonce = false;
    private Button loginButton;
    private Button customerSupportButton;

    private EditText userField;
    private EditText passwordField;

    /**
     * Created in onCreate before interstitialLaunch runs, because that method writes book, course
     * and page extras into it; successful logins and the saved-session shortcut in onStart start
     * HomeActivity with it.
     */
    private Intent bookshelfLaunchIntent;
    private boolean shouldAutoLogin;
    /**
     * Cached from the application in onCreate; the login callback uses it to choose the failure
     * path.
     */
    private boolean ecollege;
    
    /**
     * Static and refreshed from the POWERSCHOOLPREFERENCES preferences on each onStart; holds the
     * APPTYPE marker written after a successful ticket exchange, or an empty string.
     */
    public static String appType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        // Update the welcome message with the actual app name
        final String appname = getString(R.string.app_name);
        TextView loginWelcomeMessage = (TextView) findViewById(R.id.login_welcome_message);
        loginWelcomeMessage.setText(getString(R.string.login_welcome, appname));

        PearsonApplication app = (PearsonApplication) getApplication();
        ecollege = app.isEcollege();
        // This and setInterstitialLaunch(false) below clear flags left by an earlier run; the web
        // sign-on click and interstitialLaunch set them again when they apply.
        app.setPowerRumba(false);
        // Local data store used only for the offline checks in the listeners below; every other
        // call goes through the application's own data store.
        final DataStore dataStore = new DataStore(app);
        app.getDataStore().setInterstitialLaunch(false);
        bookshelfLaunchIntent = new Intent(this, HomeActivity.class);
        userField = (EditText)findViewById(R.id.login_usernameField);
        passwordField = (EditText)findViewById(R.id.login_passwordField);
        loginButton = (Button)findViewById(R.id.login_submitButton);
        customerSupportButton = (Button)findViewById(R.id.login_supportButton);
        if(app.isPowerSchoolMode())
        {
        	String str = "login";
    		PearsonUrl purl = PearsonUrl.newUrl(str);
    		serviceUrl = purl.getOkUrlForLogin(true);
            Resources resource = this.getResources(); 
            if(resource != null)
            {
            	// Picks the start-URL host prefix from the environment resource; any value other
            	// than PROD or CERT, or missing resources, leaves startUrl null.
            	String env = resource.getString(R.string.environment);
            	if(env.equals(PROD))
            		startUrl = getString(R.string.start_url_PROD)+serviceUrl;
            	else if(env.equals(CERT))
            		startUrl = getString(R.string.start_url_INT)+serviceUrl;
            }
            
            // The connect image is shown only in isPowerSchoolMode(); tapping it while online
            // opens the web sign-on, and tapping it offline shows the could-not-connect message.
            ImageView pearsonConnect = (ImageView)findViewById(R.id.pearson_connect);
            if(pearsonConnect != null){
	            pearsonConnect.setVisibility(View.VISIBLE);
	            pearsonConnect.setOnClickListener(new View.OnClickListener() {				
					@Override
					public void onClick(View arg0) {
						if (dataStore.isOffline()) 
				        {
				            showPowerSchoolOfflineMessage();
				        } 
						else 
						{
							PearsonApplication app = (PearsonApplication)getApplication();
							app.setPowerRumba(true);
							// Replaces the whole login layout with the WebView layout, so the form
							// fields and buttons leave the screen; from here on a non-null wbRumb
							// is what onBackPressed uses to tell that this screen is showing.
							setContentView(R.layout.web_school_login_layout);
							wbRumb = (WebView)findViewById(R.id.webView_school_login);
							pbbRumb = (ProgressBar)findViewById(R.id.pb_loading);
							// Cookies are synced and then all removed so the sign-on starts with
							// no earlier session, and the later getCookie calls in redirectToOKUrl
							// read only what this sign-on set.
							CookieSyncManager.createInstance(wbRumb.getContext());
				     		   CookieSyncManager.getInstance().sync(); 
				     		  CookieManager.getInstance().removeAllCookie();
							// JavaScript, wide-viewport settings and a cleared cache are applied
							// before loadUrl so the first page already uses them; the two clients
							// handle redirects, the ticket page, alerts and progress.
							wbRumb.getSettings().setJavaScriptEnabled(true);
							wbRumb.getSettings().setLoadWithOverviewMode(true);
							wbRumb.getSettings().setUseWideViewPort(true);
							wbRumb.clearCache(true);
							wbRumb.setWebViewClient(new RumbWebClient());
							wbRumb.setWebChromeClient(new RumbChromeClient());
							pbbRumb.setVisibility(View.VISIBLE);
							wbRumb.loadUrl(startUrl);
							CookieManager.getInstance().setAcceptCookie(true);
				        }
					}
				});
            }
        }
        
        // If it's eCollege hide the buttons and other views
        if(ecollege) {
        	// Only the labels, fields and buttons are hidden; login then comes from a launch link
        	// through interstitialLaunch or from stored credentials in onStart.
        	findViewById(R.id.login_signinLabel).setVisibility(View.GONE);
        	findViewById(R.id.login_usernameLabel).setVisibility(View.GONE);
        	findViewById(R.id.login_instructionsLabel).setVisibility(View.GONE);
        	findViewById(R.id.login_passwordLabel).setVisibility(View.GONE);
            userField.setVisibility(View.GONE);
            passwordField.setVisibility(View.GONE);
            loginButton.setVisibility(View.GONE);
            customerSupportButton.setVisibility(View.GONE);
        }
        else {
	        /*
	         * Hitting enter on the password keyboard should call login as well(if user is not offline).
	         */
	        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	            @Override
	            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	                // Only the IME Go action is handled: it returns true after starting a login,
	                // while the offline case shows a message and returns false so the keyboard
	                // still handles the action.
	                if (actionId == EditorInfo.IME_ACTION_GO) {
	                    if (!dataStore.isOffline()) {
	                        // Passing true hashes the typed password (outside isRumba mode),
	                        // unlike the auto-login calls, which send stored values as they are.
	                        doLogin(true);
	                        return true;
	                    } else {
	                        showOfflineLoginMessage();
	                    }
	                }
	                return false;
	            }
	        });
	        // Login handling.
	        loginButton.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	                // Empty fields get an info alert here; doLogin repeats the check and returns
	                // silently, which covers auto-login calls that skip this listener.
	                if (TextUtils.isEmpty(userField.getText())
	                        || TextUtils.isEmpty(passwordField.getText())) {
	                    AlertDialog alert = new AlertDialog.Builder(LoginActivity.this).setTitle(R.string.info)
	                        .setMessage(R.string.login_empty)
	                        .setPositiveButton(android.R.string.ok, null)
	                        .create();
	                    alert.show();
	                } else if (dataStore.isOffline()) {
	                    showOfflineLoginMessage();
	                } else {
	                	doLogin(true);
	                }
	            }
	        });
	        customerSupportButton.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	            	// The support page opens in an external viewer only after the user confirms
	            	// leaving the app in the dialog.
	            	LeaveApplicationAlertDialog leaveAppDialog = new LeaveApplicationAlertDialog(LoginActivity.this);
	            	leaveAppDialog.setOnPositiveClick(new DialogInterface.OnClickListener() {
	        			public void onClick(DialogInterface dialog, int id) {
	        				Intent i = new Intent(Intent.ACTION_VIEW);
	        				String support_url = getResources().getString(R.string.support_url);
	        				i.setData(Uri.parse(support_url));
	        				startActivity(i);
	        			}
	        		});
	            	leaveAppDialog.show();
	            }
	        });
        }

        // Must run after bookshelfLaunchIntent and the views exist, since it fills the intent
        // extras and may call loginProccessActive, which touches loginButton.
        interstitialLaunch();
        Log.d(TAG, ">>>>>>>>>>>>>>&&&&&&&&&>>>>>>>>>> interstitial done");
    }
    /**
     * Receives credentials fetched for an ssokey launch link; with a user login and password both
     * present it fills the form and logs in without hashing, otherwise, null details included, it
     * closes the progress dialog and shows the eCollege failure alert.
     */
    public class LoginEcollegeCredentialsCallback {
        public void credentialsFetched(UserDetails details) {
            if(details != null && !TextUtils.isEmpty(details.getUserLogin()) && !TextUtils.isEmpty(details.getPassword())) {
                userField.setText(details.getUserLogin());
                passwordField.setText(details.getPassword());
                doLogin(false);
            } else {
                loginProccessActive(false);
                showLoginFailedAlertForEcollegeUser();
            }
            
        }
    }
    
    /**
     * Runs on the background thread started in onPageFinished, so the blocking GET stays off the
     * UI thread and UI work is posted back with runOnUiThread. The exchange URL is serviceUrl plus
     * a fixed URL-encoded service-response parameter with tokenId placed inside it.
     */
    void redirectToOKUrl(String tokenId)
    {
    	String url = serviceUrl + "&SERVICE_RESPONSE=%3C%3Fxml+version%3D%221.0%22+encoding%3D%22UTF-8%22%3F%3E"
    			+"++%3Csso%3AServiceResponse+xmlns%3Asso%3D%22http%3A%2F%2Fwww.publisher.example%2Fauthn%2Fsso%22%3E"
    			+"++++%3Csso%3Acode%3ESUCCESS%3C%2Fsso%3Acode%3E"
    			 +"+++%3Csso%3Amessage%3ELogin+successful%3C%2Fsso%3Amessage%3E"
    			 +"+%3Csso%3AserviceTicket%3E"+ tokenId+"%3C%2Fsso%3AserviceTicket%3E"
    			+"+%3C%2Fsso%3AServiceResponse%3E"
    			+"+";
    	try 
    	{
			NetworkResponse res = ConnectionManager.connect(url, "GET", createHeaders(""), null);
			content = res.getContent();
			// WebView cookies for the service URL and for the base login URL are copied into one
			// BasicCookieStore that is handed to the application, so later HTTP calls can reuse
			// the session the WebView set up.
			CookieManager cookiemanager = CookieManager.getInstance();
        	
        	// store all the session cookies
        	String cookies = cookiemanager.getCookie(serviceUrl);
        	BasicCookieStore cookieStore = new BasicCookieStore();
        	if(cookies != null)
        	{
                // The cookie header is split on ';' and each part on '='; a part without '='
                // becomes a cookie with an empty value.
                String[] temp = cookies.split("[;]");
                for (String ar1 : temp) 
                {
                	String domain = serviceUrl;
                	// check for the domain name
                	Pattern r = Pattern.compile(".*?://(.*?)/(.*)");
                	Matcher m = r.matcher(serviceUrl);
                	if(m.find())
                		domain = m.group(1);
                	String[] temp1 = ar1.split("[=]");
                	ar1 += ";    domain="+domain;
                	BasicClientCookie cookie = new BasicClientCookie(temp1[0], temp1.length > 1 ? temp1[1] : "");
                	cookie.setDomain(domain);
                	cookieStore.addCookie(cookie);
                }
                // now we have all the cookies stored
                ((PearsonApplication)getApplication()).setPowerSchoolCookieStore(cookieStore);
        	}
        	
        	// store all the cookies of the base login url
        	String str = "login";
    		PearsonUrl purl = PearsonUrl.newUrl(str);
        	String baseLoginUrl = purl.getBaseLoginUrl();
        	cookies = cookiemanager.getCookie(baseLoginUrl);
        	// keep the service cookies in the same store
        	if(cookies != null)
        	{
                // Adds to the same store as the service cookies and sets that store on the
                // application again; if the service URL had no cookies the store holds only these.
                String[] temp = cookies.split("[;]");
                for (String ar1 : temp ) 
                {
                	String domain = baseLoginUrl;
                	// check for the domain name
                	Pattern r = Pattern.compile(".*?://(.*?)/(.*)");
                	Matcher m = r.matcher(baseLoginUrl);
                	if(m.find())
                		domain = m.group(1);
                	String[] temp1 = ar1.split("[=]");
                	ar1 += ";    domain="+domain;
                	BasicClientCookie cookie = new BasicClientCookie(temp1[0], temp1.length > 1 ? temp1[1] : "");
                	cookie.setDomain(domain);
                	cookieStore.addCookie(cookie);
                }
                // now we have all the cookies stored
                ((PearsonApplication)getApplication()).setPowerSchoolCookieStore(cookieStore);
        	}
		} catch (Exception e) {
			// On failure the progress bar is hidden and the generic login failure alert is shown
			// on the UI thread; content is left as it was.
			e.printStackTrace();
			runOnUiThread(new Runnable() {
				public void run() {
					if(pbbRumb != null)
						pbbRumb.setVisibility(View.GONE);
					showLoginFailedAlert();
				}
			});
		}
    	// A non-empty body records the APPTYPE marker that onStart reads to skip the login screen
    	// next time, then parsing and login continue on the UI thread.
    	if(!TextUtils.isEmpty(content))
    	{
    		SharedPreferences sPrefs = getSharedPreferences("POWERSCHOOLPREFERENCES", MODE_PRIVATE);
			SharedPreferences.Editor editor = sPrefs.edit();
			editor.putString("APPTYPE", "PowerSchool");
			editor.commit();
			runOnUiThread(dogetbookshelf);
    	}
    	
    }
    
    /**
     * Builds a fresh header map for ConnectionManager.connect: a JSON content type plus an
     * authToken header carrying the given value.
     */
    protected HashMap<String, String> createHeaders(String authToken) 
	{
		HashMap<String, String> postParameters = new HashMap<String, String>();
		postParameters.put("Content-Type",  "application/json");
		postParameters.put("authToken", authToken);

		return postParameters;
	}
    
    /**
     * Runs on the UI thread through dogetbookshelf. It hides the progress bar, reads a UserInfo
     * from the XML body and calls loginUser with an empty user and password, passing the parsed
     * UserInfo where the form login passes null; any failure, including a parse error, is only
     * printed.
     */
    private void parseOKUrlResponse(String content) 
    {
    	try
    	{
    		pbbRumb.setVisibility(View.GONE);
    		
    		Toast.makeText(this, "Login in.. Please wait", Toast.LENGTH_SHORT).show();
        	
        	Class<UserInfo> c = UserInfo.class;
        	
        	Reader reader = new BufferedReader(new StringReader(
    				content));
        	
        	UserInfo userInfo = UserInfo.readFromXml(c, reader);
        	Log.d(TAG, "User session information retrieved:\n"
    				+ userInfo.toString());
        	
        	 /*
             * Login.
             */
            ((PearsonApplication) getApplication()).getDataStore()
                .loginUser("", "", new LoginActivityLoginCallback(), userInfo);
        	
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    }

    @Override
    protected void onStart() {
        super.onStart();
        PearsonApplication app = (PearsonApplication)getApplication();
        // A saved launch URI is turned back into a VIEW intent and processed again, so launch-link
        // details survive a restart of the activity; iSeCollegeLoginStarted keeps this second pass
        // from starting another eCollege login.
        Uri launchUri = app.getDataStore().loadLaunchURI();
        // If we loaded a URI from the datastore, then create a new intent with that URI, and have it be interstitial
        if(launchUri != null) {
            Intent newIntent = new Intent();
            newIntent.setAction(Intent.ACTION_VIEW);
            newIntent.setData(launchUri);
            this.setIntent(newIntent);
            interstitialLaunch();
        }
        // The APPTYPE marker written after a web sign-on lets a returning user skip this screen:
        // offline always goes straight to HomeActivity, online only when isLastAuthHashValid
        // holds; otherwise the login screen stays.
        SharedPreferences sPrefs = getSharedPreferences("POWERSCHOOLPREFERENCES", MODE_PRIVATE);
		appType = sPrefs.getString("APPTYPE", "");
        if(appType != null && appType.equalsIgnoreCase("PowerSchool"))
		{
			app.getDataStore().setUserId(app.getUserId());
			if(!app.getDataStore().isOffline())
			{
				if(app.getDataStore().isLastAuthHashValid())
				{
					app.setPowerRumba(true);
					startActivity(bookshelfLaunchIntent);
		            finish();
				}
			}
			else
			{
				app.setPowerRumba(true);
				startActivity(bookshelfLaunchIntent);
	            finish();	
			}
		}
        else
        {
	        // Stored credentials fill the form and start a login without hashing; the call is
	        // posted on loginButton so it runs after the current UI pass. In eCollege mode it is
	        // skipped while a link-started login is still running.
	        if(app.isEcollege()) {
	        	shouldAutoLogin = loadCredentials();
	        	Log.d(TAG, ">>>>>>>>>>>>>>&&&&&&&&&>>>>>>>>>> loadCredentials done");
	        	if(shouldAutoLogin && !iSeCollegeLoginStarted) {
		        	loginButton.post(new Runnable() {
						
						@Override
						public void run() {
							Log.d(TAG, ">>>>>>>>>>>>>>&&&&&&&&&>>>>>>>>>> postDelayed done");
							doLogin(false);
						}
					});
	        	}
	        }
	        else {
	            shouldAutoLogin = loadCredentials();
	            Log.d(TAG, ">>>>>>>>>>>>>>&&&&&&&&&>>>>>>>>>> loadCredentials done");
	        	if(shouldAutoLogin) {
	            	loginButton.post(new Runnable() {
						
						@Override
						public void run() {
							Log.d(TAG, ">>>>>>>>>>>>>>&&&&&&&&&>>>>>>>>>> postDelayed done");
							doLogin(false);
						}
					});
	        	}
	        }
        }
    }
    

	/**
     * Calls login webservice.
     */
    private void doLogin(boolean hashPassword) {
    	Log.d(TAG, ">>>>>>>>>>>>>>&&&&&&&&&>>>>>>>>>> doLogin start");
        // Returns without any feedback when either field is empty, so an auto-login with missing
        // stored values does nothing.
        if (TextUtils.isEmpty(userField.getText()) || TextUtils.isEmpty(passwordField.getText())){
        	return;
        }
        Log.d(TAG, ">>>>>>>>>>>>>>&&&&&&&&&>>>>>>>>>> loadCredentials not empty done");
        PearsonApplication app = ((PearsonApplication) getApplication());
        boolean is_rumba = app.isRumba();
        // Also disables both fields; they are enabled again only in the ordinary failure path of
        // the login callback.
        hideKeyboard();
    
        loginProccessActive(true);

        /*
         * Login.
         */
            String password = passwordField.getText().toString();
            // Outside isRumba mode the password is lowercased and, when hashPassword is true,
            // replaced by its MD5 hex, so "Secret" becomes "secret" and then its 32-character
            // digest; in isRumba mode it is sent exactly as typed.
            if(!is_rumba)
            	password = password.toLowerCase();
            if(hashPassword && !is_rumba)
            	password = MD5(password);
            ((PearsonApplication) getApplication()).getDataStore()
            .loginUser(userField.getText().toString(), password, new LoginActivityLoginCallback(), null);
    }

    /**
     * Indicates visually that the login process was initiated here.
     */
    public void loginProccessActive(boolean active) {
    	// Disabling the button while active blocks a second submit; the shared progress dialog is
    	// shown or hidden through the fragment manager.
    	loginButton.setEnabled(!active);
    	
    	if (active) {
            DialogHelper.showDialog(getFragmentManager());
        } else {
            DialogHelper.hideDialog(getFragmentManager());
        }
    }
    
    /**
     * Hides the keyboard and disable the text fields
     */
    private void hideKeyboard() {
    	userField.setEnabled(false);
    	passwordField.setEnabled(false);
    	
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden from the focused view's window; with no focused view nothing is
        // hidden, but the fields are still disabled.
        if (imm != null && (getCurrentFocus() != null)) {
            imm.hideSoftInputFromWindow(LoginActivity.this.getCurrentFocus().getWindowToken(), 0);
        }
    }
    
    /**
     * Returns the lowercase hex MD5 digest of the given string.
     */
    public String MD5(String md5) {
    	String encrypted = null;
    	try {
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset.
            byte[] array = md.digest(md5.getBytes());
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < array.length; ++i) {
              // Each byte is masked to 0..255 and ORed with 0x100 so toHexString always gives
              // three digits, and substring(1,3) keeps the last two: byte 0x0A gives "10a" then
              // "0a", byte -1 gives "1ff" then "ff".
              sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1,3));
           }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
        }
        // Reached only when MD5 is unavailable, in which case null is returned.
        return encrypted;
    }

    /**
     * Loads a user's ID and password from the datastore.
     *
     * @return true if saved user exists, false otherwise.
     */
    private boolean loadCredentials() {
        // Auto-login is allowed only when the store returns exactly two entries with a non-empty
        // user name; an empty password still sets the flag, but doLogin then returns without
        // logging in.
        boolean shouldAutoLogin = false;
        final String[] credentials = ((PearsonApplication)getApplication()).getDataStore().getUserCredentials();
        if (credentials.length == 2 && !TextUtils.isEmpty(credentials[0])) {
            userField.setText(credentials[0]);
            passwordField.setText(credentials[1]);
            shouldAutoLogin = true;
        }
        return shouldAutoLogin;
    }

    /**
     * Clear a user's credentials from the UI, and from the datastore.
     */
    private void clearCredentials() {
        // Only the password is cleared, while the user name stays in its field; the keyboard is
        // shown for the password field when some view has focus.
        passwordField.setText("");
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && (getCurrentFocus() != null)) {
            imm.showSoftInput(passwordField, 0);
        }
        ((PearsonApplication)getApplication()).getDataStore().clearCredentials();
    }

    /**
     * Check to see if we were launched from an interstitial link.
     *
     */
    private boolean interstitialLaunch() {
        /*
         * Grab the intent that started this activity, and see if it was a view intent, as
         * this means that we were started from an interstitial.
         */
        Intent startingIntent = getIntent();
        // Only VIEW intents with data are handled; anything else returns false and changes
        // nothing.
        if(startingIntent != null && Intent.ACTION_VIEW.equals(startingIntent.getAction())){
            Log.d(TAG, ">>>>>>>>>>>>>>&&&&&&&&&>>>>>>>>>> interstitial attempt");
            // These defaults stay when a parameter is missing or not a number, so "book=abc" is
            // logged and leaves the book id at 0.
            long bookId = 0;
            int courseId = -1;
            /*
             * Retrieve information about the book and page that we should load.
             */
            Uri launchUri = startingIntent.getData();
            if(launchUri == null)
                return false;
            /* Save this launch URI in the data store */
            PearsonApplication app = ((PearsonApplication)getApplication());
            // Saving the URI lets onStart replay this launch after a restart.
            app.getDataStore().saveLaunchURI(launchUri);

            /* Parse all of the parameters of interest from this launch URI */
            String userId = launchUri.getQueryParameter("globaluser");

            String bookIdString = launchUri.getQueryParameter("book");
            if(!TextUtils.isEmpty(bookIdString)) {
                try {
                    bookId = Long.parseLong(bookIdString);
                } catch (NumberFormatException e) {
                    Log.d(TAG, "Invalid book id: " + bookIdString);
                }
            }

            // Each value goes into bookshelfLaunchIntent extras and, for course and pages, into
            // the data store's interstitial setters as well.
            bookshelfLaunchIntent.removeExtra("bookid");
            bookshelfLaunchIntent.putExtra("bookid", bookId);

            String courseIdString = launchUri.getQueryParameter("course");
            if(!TextUtils.isEmpty(courseIdString)) {
                try {
                    courseId = Integer.parseInt(courseIdString);
                } catch (NumberFormatException e) {
                    Log.d(TAG, "Invalid course id: " + courseIdString);
                }
            }
            bookshelfLaunchIntent.removeExtra("lastaccessedcourseid");
            bookshelfLaunchIntent.putExtra("lastaccessedcourseid", courseId);
            app.getDataStore().setInterstitialCourseId(courseId);

            String absolutePage = launchUri.getQueryParameter("pageid");
            bookshelfLaunchIntent.removeExtra("absolutePageNumber");
            bookshelfLaunchIntent.putExtra("absolutePageNumber", absolutePage);
            app.getDataStore().setInterstitialAbsolutePage(absolutePage);

            String printedPage = launchUri.getQueryParameter("pagenum");
            bookshelfLaunchIntent.removeExtra("printedPageNumber");
            bookshelfLaunchIntent.putExtra("printedPageNumber", printedPage);
            app.getDataStore().setInterstitialPrintedPage(printedPage);
            String siteId = launchUri.getQueryParameter("siteid");
            Log.d(TAG, String.format("" +
                    "SMS user ID = %s\n" +
                    "course # = %d\n" +
                    "book ID = %d\n" +
                    "printedpage = %s\n" +
                    "absolutepage = %s\n" +
                    "siteid = %s",
                    userId,
                    courseId,
                    bookId,
                    printedPage,
                    absolutePage,
                    siteId));
            // The launch flag is set after all ids are stored; onCreate clears it before calling
            // this method.
            app.getDataStore().setInterstitialBookId(bookId);
            app.getDataStore().setInterstitialLaunch(true);
            try{
                // When the active book for this id belongs to a different course, the link's
                // course id is recorded as the new course; a failure to load the book is ignored
                // and the launch goes on.
                ActiveBook activeBook = app.getDataStore().getActiveBookByBookId(bookId);
                if(activeBook != null && activeBook.getActiveCourse() != null && activeBook.getActiveCourse().getCourseId() != courseId){
                    app.getDataStore().setNewCourseIdFromeCollege(courseId);
                }
            }
            catch(Exception ex)  {
                /*
                 * If we could not load active book info, then
                 * take the happy path and prevent user from seeing weird behavior.
                 */
            }

            if(app.isEcollege()) {
            	/*
                 * If the device is offline inform the user, otherwise start the eCollege login.
                 */
            	if(app.getDataStore().isOffline()) {
            		showEcollegeOfflineMessage();
            	} 
            	else if(!iSeCollegeLoginStarted && userId != null && siteId != null) {
            		loginProccessActive(true);
            		/*
                     * Login.
                     */
            		String ssokey = launchUri.getQueryParameter("ssokey");
            		if(!TextUtils.isEmpty(ssokey)) {
            			app.getDataStore().fetchEcollegeCredentials(ssokey, siteId, new LoginEcollegeCredentialsCallback());
            		} else {
            			app.getDataStore().loginUser(userId, siteId, new LoginActivityLoginCallback(), null);
            		}
            		iSeCollegeLoginStarted = true;
            	}
            	// Every eCollege launch with a URI returns true, whether or not a login was
            	// started.
            	return true;
            }
            else
            {
	
	            /*
	             * Check stored smsUserId, if different than the param passed in,
	             * then reset saved credentials.
	             */
	            String smsUserId = app.getDataStore().getSavedSMSUserId();
	            if (!TextUtils.isEmpty(userId)) {
	                if (userId.equalsIgnoreCase(smsUserId)) {
	                    /*
	                     * The user launching from the interstitial is the saved user.
	                     */
	                    return true;
	                } else {
	                    app.getDataStore().clearCredentials();
	                }
	            }
            }
        }
        return false;
    }

    private void showEcollegeOfflineMessage() {
		// The flag keeps repeated calls from stacking dialogs and is reset only by the OK button.
		if(!eCollegeMessageShowing) {
			eCollegeMessageShowing = true;
			AlertDialog.Builder db = new AlertDialog.Builder(LoginActivity.this);
	        db.setTitle(R.string.error_generic_title);
	        db.setMessage(getResources().getString(R.string.login_ecollege_offline));
	        db.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            	eCollegeMessageShowing = false;
	            }
	        });
	        AlertDialog alert = db.create();
	        alert.show();
		}
	}

	/**
	 * Shown when the form login or Go key is used while the data store reports offline.
	 */
	private void showOfflineLoginMessage() {
        AlertDialog.Builder db = new AlertDialog.Builder(LoginActivity.this);
        db.setTitle(R.string.offline);
        db.setMessage(R.string.no_internet_connection_while_login);
        db.setPositiveButton(android.R.string.ok, null);
        AlertDialog alert = db.create();
        alert.show();
    }
    
    /**
     * Shown when web sign-on is chosen while the data store reports offline.
     */
    private void showPowerSchoolOfflineMessage() {
        AlertDialog.Builder db = new AlertDialog.Builder(LoginActivity.this);
        db.setTitle(R.string.could_not_connect_title);
        db.setMessage(R.string.could_not_connect_message);
        db.setPositiveButton(android.R.string.ok, null);
        AlertDialog alert = db.create();
        alert.show();
    }

    /**
     * Alert displayed when login fails for username/password reason.
     */
    public void showLoginFailedAlert() {
        AlertDialog.Builder db = new AlertDialog.Builder(LoginActivity.this);
        db.setTitle(R.string.login_failed);
        db.setMessage(getResources().getString(R.string.login_failure));
        db.setPositiveButton(android.R.string.ok, null);
        AlertDialog alert = db.create();
        alert.show();
    }
    /**
     * Alert displayed when login fails since timestamp invalid for eCollege user
     */
    public void showLoginFailedAlertForEcollegeUser() {
        AlertDialog.Builder db = new AlertDialog.Builder(LoginActivity.this);
        db.setTitle(R.string.login_failed);
        db.setMessage(R.string.timestamp_error_message_for_eCollege_user);
        db.setPositiveButton(android.R.string.ok, null);
        AlertDialog alert = db.create();
        alert.show();
    }
    /**
     * Success starts HomeActivity with bookshelfLaunchIntent and finishes this activity; in
     * isPowerSchoolMode() that is posted with runOnUiThread, otherwise it runs after a 500 ms
     * delay on loginButton that also closes the progress dialog. Failure shows an alert, with the
     * path chosen by mode.
     */
    public class LoginActivityLoginCallback extends LoginProcessCallback {
        @Override
        public void loginProcessCompleted(boolean loginSucceeded) {
        	final PearsonApplication app = (PearsonApplication) getApplication();
            if(loginSucceeded) {
            	Log.d(TAG, ">>>>>>>>>>>>>>&&&&&&&&&>>>>>>>>>> login success");
            	
            	Log.d(TAG, "Login successful, starting activity");
                Log.d(TAG, "book id: " + bookshelfLaunchIntent.getLongExtra("bookid", 0));
                        	if (app.isPowerSchoolMode()) {
    						runOnUiThread(new Runnable() {
    							public void run() {
    								if(pbbRumb != null)
    									pbbRumb.setVisibility(View.GONE);
    								startActivity(bookshelfLaunchIntent);
    								finish();
    							}
    						});
                        } else {
                              	
            	hideKeyboard();
    			iSeCollegeLoginStarted = false;
    			
            	loginButton.postDelayed(new Runnable() {
            		
    				
    				@Override
    				public void run() {
    					loginProccessActive(false);
    					startActivity(bookshelfLaunchIntent);
    	                finish();
    				}
    			}, 500);
            	
            	}
            }
            else if(!ecollege) {
            	Log.d(TAG, ">>>>>>>>>>>>>>&&&&&&&&&>>>>>>>>>> login failure");
            	// A web sign-on failure, where the form is not on screen, only hides the progress
            	// bar and alerts; other failures after 500 ms close the progress dialog, re-enable
            	// the fields, clear the typed and stored password and alert.
            	if (app.isRumba() && app.isPowerSchoolMode() && app.isPowerRumba()) {
            		runOnUiThread(new Runnable() {
            			public void run() {
            				if(pbbRumb != null)
            					pbbRumb.setVisibility(View.GONE);
            				showLoginFailedAlert();
            			}
        			});
        		} else {
    	            loginButton.postDelayed(new Runnable() {
    					
    					@Override
    					public void run() {
    						loginProccessActive(false);
    						userField.setEnabled(true);
    			        	passwordField.setEnabled(true);
    						clearCredentials();
    	                	showLoginFailedAlert();
    					}
    				}, 500); 
        		}
            }
            else if(ecollege)
            {
            	/* 
            	 * Notify the user that the eCollege login failed.
            	 */
            	Log.d(TAG, ">>>>>>>>>>>>>>&&&&&&&&&>>>>>>>>>> eCollege login failure");
            	// Cleared so that a later launch link can start a new eCollege login.
            	iSeCollegeLoginStarted = false;
            	runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						loginProccessActive(false);
                    	clearCredentials();
                    	showLoginFailedAlertForEcollegeUser();
					}
				});
            }
        }
    }

    private class RumbChromeClient extends WebChromeClient {
		@Override
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
		    // The page's alert is shown as a native dialog and the JsResult is confirmed at once,
		    // so the page script goes on without waiting for the user.
		    new AlertDialog.Builder(view.getContext())
		    .setMessage(message)
		    .setCancelable(true)
		    .show();  
		    result.confirm();
		    return true;  
		}
		@Override
		public void onProgressChanged(WebView view, int progress) {
			super.onProgressChanged(view, progress);
			// The bar is made visible again for any load under 100 and hidden at 100, so each
			// redirect in the sign-on chain shows its progress.
			if(progress < 100 && pbbRumb.getVisibility() == ProgressBar.GONE){
				pbbRumb.setVisibility(ProgressBar.VISIBLE);
			}
			pbbRumb.setProgress(progress);
			if(progress == 100) {
				pbbRumb.setVisibility(ProgressBar.GONE);
			}
		}
	}
    public class RumbWebClient extends WebViewClient {
		
    	@Override
    	public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
    	}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			String myTarget = url;
			Pattern r = Pattern.compile(".*?samlTarget=(.*)");
        	Matcher m = r.matcher(url);
        	if(m.find())
        		myTarget = m.group(1);
        	
        	view.loadUrl(myTarget);
    		CookieManager.getInstance().setAcceptCookie(true);
    		return true;
		}
		
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			 
			// A finished page whose URL contains "ticket" ends the web sign-on: serviceUrl plus
			// "&ticket=" is removed to leave the ticket, so serviceUrl "S" and URL "S&ticket=T1"
			// give "T1", and without that exact prefix the whole URL is kept. The WebView is
			// hidden and the exchange runs on a new thread because it makes a blocking network
			// call.
			boolean b = url.contains(matchString);
			if(b && !onlyonce)
			{
				
				loginTokenUrl = serviceUrl + "&" + matchString + "=";
				loginTicket = url.replace(loginTokenUrl, "");
				wbRumb.setVisibility(View.GONE);
				Thread t = new Thread(){
					public void run()
					{
						onlyonce = true;
						redirectToOKUrl(loginTicket);
					}
				};
				t.start();
			}
			pbbRumb.setVisibility(View.GONE);
		}		
		
		@Override
	    public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) { 
	        Log.v("TAG", " Error..." + error);
	        // Never load pages whose certificate could not be verified
	        handler.cancel();
	        onBackPressed();
	    }
	}
    @Override
    public void onBackPressed() {
    	// With wbRumb set, meaning the web sign-on screen was shown, the default back handling
    	// ends this activity and a fresh LoginActivity starts with the native form; otherwise the
    	// activity just finishes. Exceptions are only printed.
    	try
    	{
    		if(wbRumb!=null){
	    		super.onBackPressed();
	    		startActivity(new Intent(this, LoginActivity.class));
    		}else
				finish();
    	}catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    }
}
