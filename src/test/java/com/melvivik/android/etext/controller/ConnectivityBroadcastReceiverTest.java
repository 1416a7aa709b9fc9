package com.melvivik.android.etext.controller;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * With a plain Application the app's own start-up does not run; only the receiver is tested.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConnectivityBroadcastReceiverTest {

    /**
     * Keeps only the last callback, so each step checks what its own broadcast did.
     */
    private static class RecordingReceiver extends ConnectivityBroadcastReceiver {
        String last;

        @Override
        protected void onNetworkConnected() {
            last = "connected";
        }

        @Override
        protected void onNetworkDisconnected() {
            last = "disconnected";
        }
    }

    /**
     * The same intent is sent twice and only the active network changes, so the receiver must
     * decide from the active network, not from the intent.
     */
    @Test
    public void dispatchesOnTheActiveNetwork() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        RecordingReceiver receiver = new RecordingReceiver();
        context.registerReceiver(receiver, ConnectivityBroadcastReceiver.createConnectivityIntentFilter());
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        context.sendBroadcast(change);
        // Broadcasts are delivered on the main looper, so it is idled before the check.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("connected", receiver.last);

        // No active network at all counts as disconnected.
        shadowOf(cm).setActiveNetworkInfo(null);
        context.sendBroadcast(change);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("disconnected", receiver.last);
    }
}
