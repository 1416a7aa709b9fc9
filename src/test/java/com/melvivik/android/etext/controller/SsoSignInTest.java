package com.melvivik.android.etext.controller;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.melvivik.android.etext.R;
import com.melvivik.android.etext.StandIn;
import com.melvivik.android.etext.global.PearsonEtextAndroidGlobal;

import stub.webservice.StandInServer;

/** The eCollege and PowerSchool builds' sign-in: an application subclass sets the build's flag. */
@RunWith(RobolectricTestRunner.class)
public class SsoSignInTest {

    public static class EcollegeBuild extends PearsonEtextAndroidGlobal {
        @Override
        public void onCreate() {
            // Set before super.onCreate so the flag is already in place while the base application
            // sets itself up.
            ecollege = true;
            super.onCreate();
        }
    }

    public static class PowerSchoolBuild extends PearsonEtextAndroidGlobal {
        @Override
        public void onCreate() {
            // Set before super.onCreate for the same reason.
            powerSchoolMode = true;
            super.onCreate();
        }
    }

    private static StandInServer server;

    @BeforeClass
    public static void server() throws Exception {
        server = StandIn.start();
    }

    private static LoginActivity launch(String globalUser, String siteId, String ssoKey) {
        PearsonApplication app = (PearsonApplication) RuntimeEnvironment.getApplication();
        Uri.Builder link = new Uri.Builder().scheme(app.getString(R.string.app_launch_url)).authority(app.getString(R.string.app_launch_url_host))
                .appendQueryParameter("globaluser", globalUser).appendQueryParameter("siteid", siteId)
                .appendQueryParameter("book", "101").appendQueryParameter("pageid", "3");
        // With no key the ssokey parameter is left out of the link entirely.
        if (ssoKey != null) {
            link.appendQueryParameter("ssokey", ssoKey);
        }
        return Robolectric.buildActivity(LoginActivity.class, new Intent(Intent.ACTION_VIEW, link.build())).setup().get();
    }

    @Test
    @Config(application = EcollegeBuild.class)
    public void eCollegeLinkSignsInWithoutTheForm() {
        // "site-2" is refused. The form stays hidden for an eCollege link anyway, and the alert
        // comes only after the server answers.
        LoginActivity refused = launch("student", "site-2", null);
        assertEquals(View.GONE, refused.findViewById(R.id.login_usernameField).getVisibility());
        assertEquals(View.GONE, refused.findViewById(R.id.login_submitButton).getVisibility());
        StandIn.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(refused.getString(R.string.timestamp_error_message_for_eCollege_user),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // "site-1" is accepted and reaches the bookshelf with no form and no password.
        LoginActivity login = launch("student", "site-1", null);
        HomeActivity home = SignInTest.home(login);
        StandIn.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        System.out.println(SignInTest.screen(home));
        Intent book = shadowOf(home).getNextStartedActivity();
        assertEquals(BookActivity.class.getName(), book.getComponent().getClassName());
        assertEquals(101L, book.getLongExtra("bookid", 0));
    }

    @Test
    @Config(application = EcollegeBuild.class)
    public void eCollegeLinkWithAnSsoKeySignsInWithItsCredentials() {
        // An unknown key gets the same message as a refused site.
        String expired = launch("student", "site-1", "sso-unknown").getString(R.string.timestamp_error_message_for_eCollege_user);
        StandIn.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && expired.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));

        LoginActivity login = launch("student", "site-1", "sso-sam");
        HomeActivity home = SignInTest.home(login);
        // The key "sso-sam" fills in the user name "student" and signs in as Sam Student.
        assertEquals("student", ((EditText) login.findViewById(R.id.login_usernameField)).getText().toString());
        StandIn.waitFor(() -> SignInTest.screen(home).contains("Hello, Sam Student"));
    }

    @Test
    @Config(application = PowerSchoolBuild.class)
    public void powerSchoolSignOnOpensTheBookshelf() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.pearson_connect).performClick();
        WebView web = (WebView) login.findViewById(R.id.webView_school_login);
        assertEquals(login.getString(R.string.start_url_PROD) + login.serviceUrl, shadowOf(web).getLastLoadedUrl());
        assertTrue(login.serviceUrl, login.serviceUrl.startsWith(System.getProperty("etext.server")));
        // the sign-on page (not loaded here) returns to the service URL with its ticket
        int exchanged = server.served("okurl");
        // Stands in for the sign-on page's return: the service URL with a ticket, which must be
        // exchanged with exactly one "okurl" request.
        shadowOf(web).getWebViewClient().onPageFinished(web, login.serviceUrl + "&ticket=sso-sam");
        HomeActivity home = SignInTest.home(login);
        assertEquals(exchanged + 1, server.served("okurl"));
        StandIn.waitFor(() -> SignInTest.screen(home).contains("Hello, Sam Student"));
        System.out.println(SignInTest.screen(home));
    }
}
