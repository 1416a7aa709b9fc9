/*
 * Holds process-wide state. On start it sets the server URLs and analytics and creates the single
 * DataStore, and it keeps the signed-in web service, current book and mode flags. The identity
 * getters read the live session when one exists online, with getOnlineSession as the switch, and
 * otherwise fall back to saved credentials. Setting a web service starts or stops the keep-alive
 * service. Cached files are wrapped in AES/CTR streams under a key that is generated once and
 * stored in preferences.
 */
package com.melvivik.android.etext.controller;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Base64;

import com.melvivik.android.etext.R;
import com.melvivik.android.etext.analytics.GAManager;
import com.melvivik.android.etext.datastore.DataStore;
import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.model.XmlDerivedObject;
import com.melvivik.android.etext.service.KeepAliveService;
import com.melvivik.android.etext.util.Log;
import com.melvivik.android.etext.webservice.PearsonUrl;
import com.melvivik.android.etext.webservice.PearsonWebClient;
import com.melvivik.android.etext.webservice.PearsonWebService;
import com.melvivik.android.etext.webservice.Session;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.impl.client.BasicCookieStore;

import roboguice.application.RoboApplication;

/**
 * The application: owns the DataStore and holds the signed-in state (web service, current book,
 * login mode flags). The client build ({@code global.PearsonEtextAndroidGlobal}) sets rumba.
 */
public class PearsonApplication extends RoboApplication {

    private static final String TAG = "Pearson Application";

    private DataStore dataStore;
    private PearsonWebService webService;
    private ActiveBook currentBook;
    private BasicCookieStore powerSchoolCookieStore;

    /**
     * These protected flags have no setters here, so only a subclass can change them; rumba and
     * powerRumba change through their setters.
     */
    protected boolean production = false;
    protected boolean ecollege = false;
    protected boolean canadian = false;
    protected boolean powerSchoolMode = false;
    private boolean rumba = false;
    private boolean powerRumba = false;

    @Override
    public void onCreate() {
        super.onCreate();

        // the shared response wrapper names some elements twice, which Simple XML refuses
        XmlDerivedObject.setSimpleLibraryXmlDecoding(false);

        // A JVM system property etext.server overrides the resource URL when set. Login and logout
        // are made by plain appending, so the base should end with a slash: ".../" gives
        // ".../login".
        String server = System.getProperty("etext.server", getString(R.string.server_base_url));
        PearsonUrl.setBaseUrl(server);
        PearsonUrl.setLoginUrl(server + "login");
        PearsonUrl.setLogoutUrl(server + "logout");

        GAManager.initilize(this, getString(R.string.ga_tracking_id));

        dataStore = new DataStore(this);
        // RoboAsyncTask's static injection; the first screen is no RoboActivity to start it
        getInjector();
    }

    public DataStore getDataStore() {
        return dataStore;
    }

    public PearsonWebService getWebService() {
        return webService;
    }

    /** Keeps the session of a user signed in online alive while there is one. */
    public void setWebService(PearsonWebService webService) {
        this.webService = webService;
        Intent keepAlive = new Intent(this, KeepAliveService.class);
        // Any non-null service starts the keep-alive service and null stops it.
        if (webService != null) {
            startService(keepAlive);
        } else {
            stopService(keepAlive);
        }
    }

    public ActiveBook getCurrentBook() {
        return currentBook;
    }

    public void setCurrentBook(ActiveBook currentBook) {
        this.currentBook = currentBook;
    }

    /** The loaded book is this one, complete, and launched in the current mode (LaunchBookLoader asks it too). */
    public boolean isActiveBookValid(ActiveBook activeBook, int userBookId) {
        // The book passes only when every part is loaded and its user book id matches. Its launch
        // mode must also match the network now: an offline launch needs the DataStore offline, and
        // an online launch needs it online with a logged-in session. A book launched online fails
        // once the DataStore reports offline.
        return !(activeBook == null || activeBook.getUserBook() == null
                || activeBook.getUserBook().getUserBookId() != userBookId
                || activeBook.getUserBook().getBook() == null
                || !activeBook.getUserBook().getBook().launchTimeFieldsAvailable()
                || activeBook.getAudioTextSettings() == null
                || !((activeBook.isLaunchedOffline() && dataStore.isOffline())
                || (activeBook.isLaunchedOnline() && !dataStore.isOffline() && isUserLoggedInOnline())));
    }

    public boolean isUserLoggedInOnline() {
        return webService != null && webService.isLoggedIn();
    }

    /** The session of a user signed in online, or null when offline. */
    private Session getOnlineSession() {
        // While the DataStore reports offline there is no session even if a web service is still
        // held, so the getters use saved values.
        if (webService == null || dataStore.isOffline()) {
            return null;
        }
        Session session = webService.getCurrentSession();
        // A session without a user counts as none, which lets callers use getUser() without
        // another check.
        return session != null && session.getUser() != null ? session : null;
    }

    /** The user id: the session's user online, the saved credentials offline. */
    public int getUserId() {
        Session session = getOnlineSession();
        return session != null ? session.getUser().getId() : dataStore.getSavedUserId();
    }

    public String getSMSUserId() {
        Session session = getOnlineSession();
        if (session != null && session.getSessionInfo() != null) {
            return session.getSessionInfo().getUserLogin();
        }
        return dataStore.getSavedSMSUserId();
    }

    public String getContentUrl() {
        // The cast requires the held service to be a PearsonWebClient. Without a configuration,
        // the saved "contenturl" preference is used, defaulting to an empty string.
        if (getOnlineSession() != null && ((PearsonWebClient) webService).getConfiguration() != null) {
            return ((PearsonWebClient) webService).getConfiguration().getContentUrl();
        }
        return getSharedPreferences("PearsonLoginCredentials", Context.MODE_PRIVATE).getString("contenturl", "");
    }

    /** The role in the book last loaded (2 student, 3 teacher). */
    public int getUserRoleId() {
        return PearsonUrl.getRoleId();
    }

    public boolean isInstructor() {
        return getUserRoleId() == PearsonUrl.ROLE_TEACHER;
    }

    public String getAppVersion() {
        try {
            // An empty string is returned when the package lookup fails.
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public boolean isProduction() {
        return production;
    }

    public boolean isEcollege() {
        return ecollege;
    }

    public boolean isCanadian() {
        return canadian;
    }

    public boolean isPowerSchoolMode() {
        return powerSchoolMode;
    }

    public boolean isRumba() {
        return rumba;
    }

    public void setRumba(boolean rumba) {
        this.rumba = rumba;
    }

    public boolean isPowerRumba() {
        return powerRumba;
    }

    public void setPowerRumba(boolean powerRumba) {
        this.powerRumba = powerRumba;
    }

    public BasicCookieStore getPowerSchoolCookieStore() {
        return powerSchoolCookieStore;
    }

    public void setPowerSchoolCookieStore(BasicCookieStore powerSchoolCookieStore) {
        this.powerSchoolCookieStore = powerSchoolCookieStore;
    }

    /**
     * Encrypts what is written (cached PDFs) with AES/CTR under this install's key; the file starts
     * with the random IV, which {@link #getDecryptionInputStream} reads back.
     */
    public OutputStream getEncryptionOutputStream(FileOutputStream out) {
        // Each file gets a fresh IV because reusing a key and IV in CTR mode repeats the
        // keystream; it is written before any ciphertext.
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        try {
            // A failed IV write is only logged, and the cipher stream is still returned over the
            // same stream.
            out.write(iv);
        } catch (IOException e) {
            Log.e(TAG, "couldn't write to the encrypted file", e);
        }
        return new CipherOutputStream(out, createCipher(Cipher.ENCRYPT_MODE, iv));
    }

    public InputStream getDecryptionInputStream(FileInputStream in) {
        byte[] iv = new byte[16];
        try {
            // readFully fills all 16 bytes or throws at end of stream. This leaves the stream at
            // the ciphertext, which is why the IV must be read before wrapping.
            new DataInputStream(in).readFully(iv);
        } catch (IOException e) {
            // a file this short holds no document: what follows will not parse
            Log.e(TAG, "couldn't read the encrypted file", e);
        }
        return new CipherInputStream(in, createCipher(Cipher.DECRYPT_MODE, iv));
    }

    /**
     * Synchronized so that two threads making the first cipher cannot each generate and store a
     * different key, which would leave files unreadable.
     */
    private synchronized Cipher createCipher(int mode, byte[] iv) {
        SharedPreferences prefs = getSharedPreferences("PearsonFileEncryption", Context.MODE_PRIVATE);
        String key = prefs.getString("key", null);
        if (key == null) {
            byte[] bytes = new byte[16];
            new SecureRandom().nextBytes(bytes);
            key = Base64.encodeToString(bytes, Base64.NO_WRAP);
            // commit writes synchronously, so the key is stored before anything is encrypted with
            // it.
            prefs.edit().putString("key", key).commit();
        }
        try {
            // CTR is a stream mode, so no padding is needed and the file is exactly 16 IV bytes
            // longer than the document.
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(mode, new SecretKeySpec(Base64.decode(key, Base64.NO_WRAP), "AES"), new IvParameterSpec(iv));
            return cipher;
        } catch (GeneralSecurityException e) {
            // Cipher setup failures become unchecked, so the caller gets no stream.
            throw new IllegalStateException(e);
        }
    }
}
