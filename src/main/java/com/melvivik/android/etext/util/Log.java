/*
 * Wraps android.util.Log so that each call is dropped unless BuildConfig.DEBUG is true; each
 * method passes its tag, message and throwable through unchanged at the same level. With DEBUG
 * false nothing is logged, errors and wtf included, though the caller still builds the message
 * string.
 */
package com.melvivik.android.etext.util;

import com.melvivik.android.etext.global.BuildConfig;

/** The app's logger: android.util.Log, silent unless {@link BuildConfig#DEBUG}. */
public final class Log {
	/**
	 * The class has only static methods, and the private constructor stops it from being
	 * instantiated.
	 */
	private Log() {
	}

	public static void v(String tag, String msg) {
		if (BuildConfig.DEBUG) android.util.Log.v(tag, msg);
	}

	public static void d(String tag, String msg) {
		if (BuildConfig.DEBUG) android.util.Log.d(tag, msg);
	}

	public static void d(String tag, String msg, Throwable tr) {
		if (BuildConfig.DEBUG) android.util.Log.d(tag, msg, tr);
	}

	public static void i(String tag, String msg) {
		if (BuildConfig.DEBUG) android.util.Log.i(tag, msg);
	}

	public static void w(String tag, String msg) {
		if (BuildConfig.DEBUG) android.util.Log.w(tag, msg);
	}

	public static void e(String tag, String msg) {
		if (BuildConfig.DEBUG) android.util.Log.e(tag, msg);
	}

	public static void e(String tag, String msg, Throwable tr) {
		if (BuildConfig.DEBUG) android.util.Log.e(tag, msg, tr);
	}

	public static void wtf(String tag, String msg) {
		if (BuildConfig.DEBUG) android.util.Log.wtf(tag, msg);
	}

	public static void wtf(String tag, String msg, Throwable tr) {
		if (BuildConfig.DEBUG) android.util.Log.wtf(tag, msg, tr);
	}
}
