package com.melvivik.android.etext.analytics;

import android.app.Application;
import android.util.Log;

import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.analytics.Tracker;

public class GAManager{
	
	public static final String CATEGORY_LOGIN="Login";
	public static final String ACTION_LOGIN_CLICKED="Login clicked";
	
	public static final String CATEGORY_POWERSCHOOLLOGIN="PowerSchool Login";
	public static final String ACTION_POWERSCHOOLLOGIN_CLICKED="PowerSchool Login clicked";
	
	public static final String CATEGORY_BOOK="Book";
	public static final String ACTION_BOOK_CLICKED="Book clicked";
	
	public static final String ACTION_SEARCHPERFORMED="Searching performed";

	public static final String ACTION_CONTENTMANAGERACCESSED="Content Manager accessed";
	public static final String ACTION_NOTESMANAGERACCESSED="Notes Manager accessed";
	public static final String ACTION_SETTINGSACCESSED="Settings accessed";
	public static final String ACTION_HELPACCESSED="Help accessed";
	public static final String ACTION_DMACCESSED="Download Manager accessed";
	public static final String ACTION_GLOSSARYACCESSED="Glossary accessed ";

	//GA analytics object
	private static GoogleAnalytics analytics; 
	//Tracker object to be used for sending a hit
	private static Tracker mTracker;
	
	private GAManager(){	
	}


	
	public static void initilize(Application app,String propertyId){
		//Get an instance of analytics
		analytics =GoogleAnalytics.getInstance(app);
		//Get a tracker
		mTracker = analytics.newTracker(propertyId);
		
		//Dispatch every 5 seconds
		analytics.setLocalDispatchPeriod(5);
		
		ExceptionReporter myHandler = new ExceptionReporter(
			      mTracker,                                     // Currently used Tracker.
			      Thread.getDefaultUncaughtExceptionHandler(),	// Current default uncaught exception handler.
			      app.getApplicationContext());                  // Context of the application.

		// Report the thread name and full stack trace as the description.
		StandardExceptionParser exceptionParser = new StandardExceptionParser(app.getApplicationContext(), null) 
		{
		    @Override
		      public String getDescription(String threadName, Throwable t)
		      {
		        return ("{" + threadName + "} " + Log.getStackTraceString(t));
		      }
		};

		myHandler.setExceptionParser(exceptionParser);
		// Make myHandler the new default uncaught exception handler.
		Thread.setDefaultUncaughtExceptionHandler(myHandler);

	}
	
	public static void sendEvent(String category,String action,String label){
		if(mTracker!=null){
			// Build and send an Event.
			mTracker.send(new HitBuilders.EventBuilder()
			    .setCategory(category)
			    .setAction(action)
			    .setLabel(label)
			    .build());
		}
	}
}
