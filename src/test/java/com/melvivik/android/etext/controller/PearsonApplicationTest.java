package com.melvivik.android.etext.controller;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.melvivik.android.etext.model.User;
import com.melvivik.android.etext.service.KeepAliveService;
import com.melvivik.android.etext.webservice.PearsonWebService;
import com.melvivik.android.etext.webservice.Session;

@RunWith(RobolectricTestRunner.class)
@Config(application = PearsonApplication.class)
public class PearsonApplicationTest {

    private static PearsonApplication app() {
        return (PearsonApplication) RuntimeEnvironment.getApplication();
    }

    @Test
    public void encryptedFileReadsBackAsWritten() throws Exception {
        // 20000 bytes means the 4096-byte reads below take four full buffers and a short fifth, so
        // decryption is checked across several read calls. The repeating 14-character text makes
        // plain bytes easy to tell from stored ones.
        byte[] pdf = new byte[20000];
        for (int i = 0; i < pdf.length; i++) {
            pdf[i] = (byte) ("%PDF-1.4 page ".charAt(i % 14));
        }
        File file = new File(app().getDir("pages", Context.MODE_PRIVATE), "pdf-1-1");

        OutputStream out = app().getEncryptionOutputStream(new FileOutputStream(file));
        out.write(pdf);
        out.close();

        byte[] stored = Files.readAllBytes(file.toPath());
        // The file holds 16 leading bytes plus one byte per plain byte: 20016 for 20000.
        assertEquals(16 + pdf.length, stored.length);
        // The part after those 16 bytes must differ from the input, so the plain bytes are not
        // what lands on disk.
        assertFalse(Arrays.equals(pdf, Arrays.copyOfRange(stored, 16, stored.length)));

        InputStream in = app().getDecryptionInputStream(new FileInputStream(file));
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // Reads until -1 (end of stream), so a short read in the middle does not end the loop.
        while ((n = in.read(buffer)) >= 0) {
            read.write(buffer, 0, n);
        }
        in.close();
        assertArrayEquals(pdf, read.toByteArray());
    }

    @Test
    public void userIdComesFromTheSessionOnlineAndFromTheSavedCredentialsOffline() {
        // With no web service set, the user id comes from this saved value.
        app().getSharedPreferences("PearsonLoginCredentials", Context.MODE_PRIVATE).edit().putInt("userid", 42).commit();
        assertEquals(42, app().getUserId());

        final Session session = new Session() {
            public String getId() { return "KEY"; }
            public int getLanguageId() { return 1; }
            public int getScenario() { return 0; }
            public User getUser() { return new User(7, "A", "B", "a@b.example"); }
            public int getPlatformId() { return 0; }
            public boolean securityViolationCheckInUse() { return false; }
            public void addLocalSessionId(long resourceId, String postResult) { }
            public String getLocalSessionId(long resourceId) { return null; }
            public com.melvivik.android.etext.model.UserInfo getLocalUserId(String resourceId) { return null; }
            public void addLocalUserId(String resourceId, com.melvivik.android.etext.model.UserInfo userInfo) { }
            public com.melvivik.android.etext.model.UserSessionInfo getSessionInfo() { return null; }
        };
        // Only getCurrentSession and isLoggedIn are answered; every other call gets null, which
        // throws NullPointerException for a method with a primitive return type.
        PearsonWebService ws = (PearsonWebService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {PearsonWebService.class}, (proxy, method, args) -> {
                    if (method.getName().equals("getCurrentSession")) return session;
                    if (method.getName().equals("isLoggedIn")) return true;
                    return null;
                });

        // A logged-in web service makes the session's user (7) the id and starts KeepAliveService,
        // as the next lines check.
        app().setWebService(ws);
        assertEquals(7, app().getUserId());
        assertTrue(app().isUserLoggedInOnline());
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(KeepAliveService.class.getName(), started.getComponent().getClassName());

        // Clearing the web service falls back to the saved 42 and to offline.
        app().setWebService(null);
        assertEquals(42, app().getUserId());
        assertFalse(app().isUserLoggedInOnline());
    }
}
