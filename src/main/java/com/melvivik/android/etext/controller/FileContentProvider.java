package com.melvivik.android.etext.controller;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Hands the app's downloaded documents and media to viewers and players, read-only; no other file.
 * The URI is content://AUTHORITY followed by the file's absolute path (see
 * BookFragment.viewAssetExternally, WebViewActivity, VideoViewActivity, the media services);
 * declared under both file_content_provider_authorities and ..._authorities1.
 */
public class FileContentProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    /** The folders whose files are handed out: downloaded assets and offline media (see DataStore). */
    private static final String[] SHARED_FOLDERS = {"files", "protected_assets", "offlinemedia"};

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try {
            File file = new File(uri.getPath()).getCanonicalFile();
            for (String folder : SHARED_FOLDERS) {
                if (file.getPath().startsWith(getContext().getDir(folder, Context.MODE_PRIVATE).getCanonicalPath() + File.separator)) {
                    return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                }
            }
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        throw new FileNotFoundException("Not a shared file: " + uri);
    }

    @Override
    public String getType(Uri uri) {
        String path = uri.getPath();
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(path.substring(path.lastIndexOf('.') + 1));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
