/*
 * Declares a single constant key string that implementing classes inherit.
 */
package com.melvivik.android.etext.controller;

public interface AssetViewer {
    static final String ASSET_LOCATION = "Asset Location";
}
