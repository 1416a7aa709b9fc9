package com.melvivik.android.etext.controller;

import android.graphics.drawable.Drawable;
import android.net.Uri;

/**
 * Callback of DataStore.downloadDocumentAtUrl / downloadProtectedAssetAtUrl. The preference says
 * whether the document is wanted as a cached file or as a Drawable; subclasses override the
 * matching documentDownloaded.
 */
public abstract class DocumentDownloadCompletion {

    public enum FormatPreference {
        Drawable, File
    }

    private final FormatPreference formatPreference;

    public DocumentDownloadCompletion(FormatPreference formatPreference) {
        this.formatPreference = formatPreference;
    }

    public FormatPreference getFormatPreference() {
        return formatPreference;
    }

    /** The document as a file (both null if the download failed). */
    public void documentDownloaded(Uri uri, String path) {
    }

    /** The document as a Drawable (null if the download failed). */
    @Deprecated
    public void documentDownloaded(Drawable drawable) {
    }
}
