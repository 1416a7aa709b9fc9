package com.melvivik.android.etext.controller;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FileContentProviderTest {

    @Test
    public void servesAStoredFileReadOnly() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(FileContentProvider.class, "com.melvivik.android.etext.files1");
        File file = new File(context.getDir("offlinemedia", Context.MODE_PRIVATE), "clip 1.mp3");
        FileOutputStream out = new FileOutputStream(file);
        out.write("sound".getBytes("UTF-8"));
        out.close();

        // built as the app builds it (BookFragment.viewAssetExternally, WebViewActivity, the media services)
        Uri uri = Uri.withAppendedPath(Uri.parse("content://com.melvivik.android.etext.files1"), file.getAbsolutePath());
        // not closed: Robolectric's ParcelFileDescriptor.close needs java.io opened to it on Java 17
        InputStream in = context.getContentResolver().openInputStream(uri);
        byte[] buffer = new byte[16];
        int n = in.read(buffer);
        assertEquals("sound", new String(buffer, 0, n, "UTF-8"));
        assertEquals("audio/mpeg", context.getContentResolver().getType(uri));

        context.openOrCreateDatabase("user.db", Context.MODE_PRIVATE, null).close();
        Uri database = Uri.withAppendedPath(Uri.parse("content://com.melvivik.android.etext.files1"), context.getDatabasePath("user.db").getAbsolutePath());
        assertThrows(FileNotFoundException.class, () -> context.getContentResolver().openInputStream(database));
    }
}
