package com.melvivik.android.etext;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import stub.webservice.StandInServer;

/** Test helper: the stand-in server on 127.0.0.1, the app pointed at it, and waiting on the app's background work. */
public final class StandIn {
    private static StandInServer server;

    private StandIn() {
    }

    /** Starts the stand-in server (once) and points the app's server setting at it; call before the application is created. */
    public static StandInServer start() throws Exception {
        if (server == null) {
            server = StandInServer.start(Integer.getInteger("etext.port", 0), new File("stubs/data"));
        }
        if (Boolean.getBoolean("etext.log")) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
        }
        System.setProperty("etext.server", "http://127.0.0.1:" + server.getPort() + "/");
        return server;
    }

    /** The server goes away, as when the network drops: the running app keeps the old address, the next one gets a new server. */
    public static void outage() throws Exception {
        server.stop();
        server = null;
        start();
    }

    /** Runs the main looper, its clock going on, until the condition holds (background tasks post their results to it). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts that a screen shows, one a line. */
    public static String screenText(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            CharSequence s = t.getText().length() > 0 ? t.getText() : t.getHint();
            if (s != null && s.length() > 0) {
                sb.append(s).append('\n');
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), sb);
            }
        }
    }
}
