/*
 * Shows a web page or a local file in a WebView and routes media links to other viewers. It first
 * copies the app web service's cookies into the WebView cookie manager so pages needing that
 * session can load. Links containing the media domain are sorted by a MIME type guessed from the
 * URL's extension. HTML loads in place and images open in ImageViewActivity. Anything else is
 * resolved by the data store to a local location, then opened as video, audio or through a generic
 * ACTION_VIEW. A progress bar tracks page loads and media lookups.
 */
package com.melvivik.android.etext.controller;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.melvivik.android.etext.R;
import com.melvivik.android.etext.datastore.UnknownAssetResult;
import com.melvivik.android.etext.webservice.PearsonWebService;

import java.io.File;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;

import roboguice.activity.RoboActivity;

public class WebViewActivity extends RoboActivity {

	/**
	 * Matched with contains, so the domain may appear anywhere in the URL, not only as its host.
	 */
	private static final String PEARSON_MEDIA_DOMAIN_NAME = "media.pearsoncmg.com";
	
	private WebView webView;
	private ProgressBar progressBar;
	/**
	 * Read from the "Asset Location" extra, the same key this activity passes to the viewers it
	 * launches.
	 */
	private String url;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_view_activity);
		
		//add cookie to be able to display webviews
        PearsonWebService webService = ((PearsonApplication) getApplication()).getWebService();
        if (webService != null) {
        	BasicCookieStore cookiestore = webService.getCookies();
			if (cookiestore !=null) {
				CookieSyncManager.createInstance(this);
				CookieManager cookieManager = CookieManager.getInstance();
				cookieManager.setAcceptCookie(true);
				List<Cookie> cookies = cookiestore.getCookies();
 		        for(Cookie cookie : cookies) {
						String cookiedomain = cookie.getDomain();
						// Builds a "name=value; domain=..." cookie string and stores it under the
						// cookie's own domain. The manager is synced after each cookie.
						String cookiekey = cookie.getName() +'='+cookie.getValue()+";    domain=" + cookie.getDomain();
						cookieManager.setCookie(cookiedomain, cookiekey);
						CookieSyncManager.getInstance().sync();
						
	 		    }
 		        
        	}
        }           

		
		
		webView = (WebView) findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDisplayZoomControls(false);
		webView.setWebViewClient(new WebViewClient(){
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, final String url) {
					final WebView currentView = view;
					// Takes the text after the last dot and cuts any query string, so
					// ".../clip.mp4?x=1" gives "mp4" and then "video/mp4". With no dot,
					// lastIndexOf gives -1 and the whole URL becomes the extension. The type
					// lookup then usually returns null.
					String ext = url.substring(url.lastIndexOf(".") + 1);
					if(ext.indexOf("?") != -1){
						ext = ext.substring(0, ext.indexOf("?"));
					}
					final String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
					if(url.contains(PEARSON_MEDIA_DOMAIN_NAME)) {
						// The bar stays visible for unknown assets until the data store callback
						// ends the lookup. The HTML and image branches hide it at once.
						progressBar.setVisibility(View.VISIBLE);
						final PearsonApplication app = (PearsonApplication) getApplication();
						if(type != null && type.startsWith("text/html")) {
							progressBar.setVisibility(View.GONE);
							currentView.loadUrl(url);
						} else if(type != null && type.startsWith("image")) {
							progressBar.setVisibility(View.GONE);
							Intent intent = new Intent(WebViewActivity.this, ImageViewActivity.class);
							intent.putExtra("Asset Location", url);
							startActivity(intent);
						} else {
							// Asynchronous: the callback gets a local location, or null or empty
							// on failure, and only then picks a viewer.
							app.getDataStore().processUnknownAsset(url, new UnknownAssetResult() {
								@Override
								public void processResult(String location) {
									if (location!=null&&!location.isEmpty()){
										progressBar.setVisibility(View.GONE);
										if(type != null && type.startsWith("video")) {
											Intent intent = new Intent(WebViewActivity.this, VideoViewActivity.class);
											intent.putExtra("Asset Location", location);
											startActivity(intent);
										} else if(type != null && type.startsWith("audio")) {
											Intent intent = new Intent(WebViewActivity.this, AudioPlayerDialog.class);
											intent.putExtra("Asset Location", location);
											startActivity(intent);
										} else {
											// Used for types with no dedicated viewer. The file is
											// passed as a content URI built from the provider
											// authority and the local location.
											Intent intent = new Intent();
								    		
								    		//local file is content protected, so hand it out through the Content Provider
								    		Uri contentUri = Uri.withAppendedPath(Uri.parse("content://" + getResources().getString(R.string.file_content_provider_authorities)), location);
								    		// On versions after KitKat a second authority is used,
								    		// and the receiving app is granted read access to the
								    		// URI.
								    		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT){
								    			contentUri = Uri.withAppendedPath(Uri.parse("content://" + getResources().getString(R.string.file_content_provider_authorities1)), location);
								    			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
								    		}
								    		intent.setAction(android.content.Intent.ACTION_VIEW);
								           
								           intent.setDataAndType(contentUri, type);
								           
								    		// When no installed app handles the type, the user
								    		// sees a short toast instead of a crash.
								    		try {
								    			startActivity(intent);
								    		} catch(ActivityNotFoundException e) {
								    			docLoadFailure();
								    		}
										}
										
									}else {
										docLoadFailure();
									}
									
								}});
							}
						// Returning true tells the WebView this link was handled here. URLs
						// outside the media domain are loaded into this same view.
						return true;
					} else {
						view.loadUrl(url);
						return false;
					}
				}
				
				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					super.onPageStarted(view, url, favicon);
					progressBar.setVisibility(View.VISIBLE);
				}
				
				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					progressBar.setVisibility(View.GONE);
				}
				
				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					super.onReceivedError(view, errorCode, description, failingUrl);
					
					// Any load error, including one on a subresource, shows the same generic
					// alert.
					SimpleAlertDialogFragment alert = SimpleAlertDialogFragment.newInstance(R.string.error_generic_title, R.string.error_could_not_load_url);
					alert.show(getFragmentManager(), null);

				}

		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				// The activity title follows each page's title as it arrives.
				WebViewActivity.this.setTitle(title);
			}
		});
		
		// Assigned after the client is installed but before any load starts, so the client's
		// callbacks always find it set.
		progressBar = (ProgressBar) findViewById(R.id.progress);
		progressBar.setVisibility(View.GONE);

		url = getIntent().getStringExtra("Asset Location");
		// Paths inside the app's private data directory are loaded as file URLs. Any other value
		// is treated as a web address.
		if (url != null && url.contains("/data/data/com.melvivik.android")) {
			File file = new File(url);
			webView.loadUrl("file:///" + file);
		} else {
			//webview is for regular url
			webView.loadUrl(url);
		}
		
	}
	
	/**
	 * Shared failure path for the asset callback: it hides the spinner that was left visible and
	 * shows a short toast.
	 */
	void docLoadFailure() {
		progressBar.setVisibility(View.GONE);
		Toast.makeText(WebViewActivity.this, R.string.error_could_not_view_text_html, Toast.LENGTH_SHORT).show();
	}
	
	@Override
	public void onBackPressed() {
		// Back steps through the WebView history first and leaves the activity only when no
		// history is left.
		if(webView.canGoBack()) {
			webView.goBack();
		} else {
			// The current content is replaced with a bundled asset page just before the default
			// back handling finishes the activity.
			webView.loadUrl("file:///android_asset/nonexistent.html");
			super.onBackPressed();
		}
	}
	
}
