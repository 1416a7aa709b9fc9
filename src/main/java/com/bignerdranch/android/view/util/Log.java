/*
 * Forwards debug messages to the platform log only while the static DEBUG flag is set.
 */
package com.bignerdranch.android.view.util;

/** The view library's debug logger. */
public final class Log {
    public static boolean DEBUG = false;

    private Log() {
    }

    public static void d(String tag, String msg) {
        if (DEBUG) android.util.Log.d(tag, msg);
    }
}
