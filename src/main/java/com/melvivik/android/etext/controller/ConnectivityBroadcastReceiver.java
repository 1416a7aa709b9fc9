/*
 * Turns each connectivity-change broadcast into a call to one of two subclass hooks, depending on
 * whether an active network is available. Register a subclass with the filter from
 * createConnectivityIntentFilter.
 */
package com.melvivik.android.etext.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Receives connectivity changes and tells the subclass whether the network is now there
 * (the same test as DataStore.isOffline()).
 */
public abstract class ConnectivityBroadcastReceiver extends BroadcastReceiver {

    public static IntentFilter createConnectivityIntentFilter() {
        return new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and no active network both end up as disconnected.
        NetworkInfo netInfo = connMgr != null ? connMgr.getActiveNetworkInfo() : null;
        // The active network must also report itself available, not merely exist.
        if (netInfo != null && netInfo.isAvailable()) {
            onNetworkConnected();
        } else {
            onNetworkDisconnected();
        }
    }

    protected abstract void onNetworkConnected();

    protected abstract void onNetworkDisconnected();
}
