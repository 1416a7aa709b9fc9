package com.google.android.gms.analytics;

import android.content.Context;

import java.util.Collection;

/*
 * Stand-in for com.google.android.gms.analytics.StandardExceptionParser of Google Analytics for Android (play-services-analytics), which no registry here serves.
 * Caller: GAManager.initilize, which subclasses it; ExceptionReporter asks it
 * for the description of an uncaught exception.
 */
public class StandardExceptionParser {

	/**
	 * The library uses these to choose the reported stack frame; this stub ignores them.
	 */
	public StandardExceptionParser(Context context, Collection<String> additionalPackages) {
	}

	public String getDescription(String threadName, Throwable t) {
		return t.getClass().getSimpleName() + " (@" + threadName + ")";
	}
}
