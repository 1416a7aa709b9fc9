/*
 * Download completion whose format preference is always fixed to File.
 */
package com.melvivik.android.etext.controller;

public class AssetDownloadCompletion extends DocumentDownloadCompletion {
    public AssetDownloadCompletion() {
        super(FormatPreference.File);
    }
}
