/*
 * Plays one video from the "Asset Location" intent extra, with a dismiss button and a media
 * controller. A location starting with "/data" is played through a content URI whose provider
 * authority depends on the SDK level. Any other location is parsed as a remote URI; on API 21 and
 * above it is played with a Cookie header built from the web service's cookie store, keeping only
 * cookies whose domain matches the video host. Playback stops on dismiss and in onPause.
 */
package com.melvivik.android.etext.controller;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.VideoView;

import com.melvivik.android.etext.R;
import com.melvivik.android.etext.webservice.PearsonWebService;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;

public class VideoViewActivity extends Activity {

	private static final String TAG = "Pearson VideoViewActivity";

	private VideoView videoView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestFeature must run before setContentView, or the framework throws.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.video_view_activity);

		videoView = (VideoView) findViewById(R.id.video_view_activity_video);
		
		Button dismiss = (Button) findViewById(R.id.video_view_activity_dismiss);
		dismiss.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				videoView.stopPlayback();
				VideoViewActivity.this.finish();
			}
		});

		Intent i = getIntent();
		String videoLocation = i.getStringExtra("Asset Location");
		
		if(videoLocation != null) {
			if(videoLocation.startsWith("/data")) {
	    		//for video saved on local file system, must be content protected, so use Content Provider
	    		Uri contentUri = Uri.withAppendedPath(Uri.parse("content://" + getResources().getString(R.string.file_content_provider_authorities)), videoLocation);
	    		// Releases newer than KITKAT use the second authority string; for example, SDK 19
	    		// keeps the first.
	    		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT){
	    			contentUri = Uri.withAppendedPath(Uri.parse("content://" + getResources().getString(R.string.file_content_provider_authorities1)), videoLocation);
	    			
	    		}


	    		videoView.setVideoURI(contentUri);
	    		          

			} else {
				//remote url; on API 21+ the session cookies are sent as a header
				Uri videoUri = Uri.parse(videoLocation);
				if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ) {
					
					videoView.setVideoURI(videoUri);
				} else {
					Map<String, String> headers = new HashMap<String, String>();
					// Stays empty when there is no web service, no cookie store or no matching
					// cookie, yet the Cookie header is still sent with this empty value.
					String cookiestring = "";
					PearsonWebService webService = ((PearsonApplication) getApplication()).getWebService();
			        if (webService != null) {
			        	BasicCookieStore cookiestore = webService.getCookies();
			        	
					
						if (cookiestore !=null) {
							// The sync manager is created and cookie acceptance is enabled, but
							// the header below is built by hand from the store's cookies.
							CookieSyncManager.createInstance(this);
							CookieManager cookieManager = CookieManager.getInstance();
							cookieManager.setAcceptCookie(true);
							List<Cookie> cookies = cookiestore.getCookies();
			 		        for(Cookie cookie : cookies) {
									String cookiedomain = cookie.getDomain();
									// Cookies for other hosts are skipped, so a session cookie for
									// one domain is not leaked to a different video server.
									if (!domainMatches(videoUri.getHost(), cookiedomain)) {
										continue;
									}
									// Each kept cookie adds "name=value;    domain=d;" to the
									// string, so two cookies concatenate into one header value.
									String cookiekey = cookie.getName() +'='+cookie.getValue()+";    domain=" + cookie.getDomain();
									cookiestring = cookiestring+cookiekey+";";
									
				 		    }
			 		        
			        	}
			        }  
			        headers.put("Cookie", cookiestring);
			      	videoView.setVideoURI(videoUri,headers);
				}
			}	
		}
	
		// This setup and start run even when the extra is missing and no URI was set.
		videoView.requestFocus();
		videoView.setVisibility(View.VISIBLE);
		videoView.setZOrderOnTop(true);
		MediaController mediaController = new MediaController(videoView.getContext());
		mediaController.setMediaPlayer(videoView);
		mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
		videoView.start();
	}
	

	@Override
	protected void onPause() {
		super.onPause();
		videoView.stopPlayback();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(videoView != null)
			videoView.resume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Matches case-insensitively after dropping one leading dot: host "cdn.Example.com" with
	 * domain ".example.com" matches through the suffix ".example.com", while "badexample.com" does
	 * not because the dot is required.
	 */
	private static boolean domainMatches(String host, String domain) {
		if (host == null || domain == null) return false;
		host = host.toLowerCase(Locale.US);
		domain = domain.toLowerCase(Locale.US);
		if (domain.startsWith(".")) domain = domain.substring(1);
		return host.equals(domain) || host.endsWith("." + domain);
	}
	
}
