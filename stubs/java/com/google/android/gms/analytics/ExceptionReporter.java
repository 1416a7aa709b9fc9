package com.google.android.gms.analytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/*
 * Stand-in for com.google.android.gms.analytics.ExceptionReporter of Google Analytics for Android (play-services-analytics), which no registry here serves.
 * Caller: GAManager.initilize, which makes it the default uncaught exception
 * handler. It hands the tracker an exception hit (kept, not sent), then
 * passes the exception on to the handler it replaced.
 */
public class ExceptionReporter implements Thread.UncaughtExceptionHandler {

	private final Tracker tracker;
	private final Thread.UncaughtExceptionHandler original;
	private StandardExceptionParser parser;

	public ExceptionReporter(Tracker tracker, Thread.UncaughtExceptionHandler original, Context context) {
		this.tracker = tracker;
		this.original = original;
	}

	public void setExceptionParser(StandardExceptionParser parser) {
		this.parser = parser;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable t) {
		Map<String, String> hit = new HashMap<String, String>();
		hit.put("&t", "exception");
		// No parser set gives t.toString() here; the library defaults to a standard parser.
		hit.put("&exd", parser != null ? parser.getDescription(thread.getName(), t) : t.toString());
		hit.put("&exf", "1");
		tracker.send(hit);
		if (original != null) {
			original.uncaughtException(thread, t);
		}
	}
}
