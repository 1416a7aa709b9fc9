package com.google.android.gms.analytics;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/*
 * Stand-in for com.google.android.gms.analytics.Tracker of Google Analytics for Android (play-services-analytics), which no registry here serves.
 * Callers: GAManager.sendEvent, ExceptionReporter. It keeps the hits that it
 * is sent (getHits()) and sends nothing anywhere.
 */
public class Tracker {

	private final String propertyId;
	private final List<Map<String, String>> hits = new Vector<Map<String, String>>();

	Tracker(String propertyId) {
		this.propertyId = propertyId;
	}

	public void send(Map<String, String> hit) {
		hits.add(hit);
	}

	public List<Map<String, String>> getHits() {
		return Collections.unmodifiableList(hits);
	}
}
