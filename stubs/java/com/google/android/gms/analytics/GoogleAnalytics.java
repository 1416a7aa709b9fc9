package com.google.android.gms.analytics;

import android.content.Context;

/*
 * Stand-in for com.google.android.gms.analytics.GoogleAnalytics of Google Analytics for Android (play-services-analytics), which no registry here serves.
 * Caller: GAManager.initilize. It sends nothing anywhere: its trackers keep
 * the hits that they are sent.
 */
public class GoogleAnalytics {

	private static GoogleAnalytics instance;

	private int localDispatchPeriod;

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	public Tracker newTracker(String propertyId) {
		return new Tracker(propertyId);
	}

	public void setLocalDispatchPeriod(int seconds) {
		localDispatchPeriod = seconds;
	}
}
