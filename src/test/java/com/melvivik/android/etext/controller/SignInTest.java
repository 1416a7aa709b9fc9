package com.melvivik.android.etext.controller;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.melvivik.android.etext.R;
import com.melvivik.android.etext.StandIn;
import com.melvivik.android.etext.service.KeepAliveService;
import com.melvivik.android.etext.webservice.PearsonUrl;

import stub.webservice.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private static StandInServer server;

    @BeforeClass
    public static void server() throws Exception {
        server = StandIn.start();
    }

    /** Signs in on a new LoginActivity and opens the bookshelf (HomeActivity) it starts. */
    public static HomeActivity signIn(String user, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_usernameField)).setText(user);
        ((EditText) login.findViewById(R.id.login_passwordField)).setText(password);
        login.findViewById(R.id.login_submitButton).performClick();
        return home(login);
    }

    /** The HomeActivity started next, opened (older screens' starts of other activities are passed over). */
    static HomeActivity home(Activity from) {
        // A one-element array, because the lambda cannot assign a local variable.
        Intent[] next = new Intent[1];
        StandIn.waitFor(() -> {
            Intent i = shadowOf(from).getNextStartedActivity();
            // getNextStartedActivity consumes each intent; any that is not for HomeActivity is
            // dropped and the wait tries again.
            next[0] = i != null && i.getComponent().getClassName().equals(HomeActivity.class.getName()) ? i : null;
            return next[0] != null;
        });
        return Robolectric.buildActivity(HomeActivity.class, next[0]).setup().get();
    }

    static String screen(Activity a) {
        return StandIn.screenText(a.getWindow().getDecorView());
    }

    @Test
    public void signsInToTheBookshelf() {
        PearsonApplication app = (PearsonApplication) RuntimeEnvironment.getApplication();
        HomeActivity home = signIn("student", "student1");
        StandIn.waitFor(() -> screen(home).contains("Rivers"));
        System.out.println(screen(home));
        // signed in online, the keep-alive service runs; its work reaches the server
        assertEquals(KeepAliveService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // keepAlive must reach the server exactly once: one more "updateipadusersession" request.
        int pings = server.served("updateipadusersession");
        app.getDataStore().keepAlive();
        assertEquals(pings + 1, server.served("updateipadusersession"));
    }

    @Test
    public void emptyFieldOrWrongPasswordGivesTheAlert() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_usernameField)).setText("student");
        login.findViewById(R.id.login_submitButton).performClick();
        // An empty password is caught before any request, so the alert is there at once.
        assertEquals(login.getString(R.string.login_empty), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ((EditText) login.findViewById(R.id.login_passwordField)).setText("wrong");
        login.findViewById(R.id.login_submitButton).performClick();
        // A wrong password needs the server's answer, so the alert is waited for.
        StandIn.waitFor(() -> login.getString(R.string.login_failure)
                .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertNull(shadowOf(login).getNextStartedActivity());
        // After a failed sign-in the password field is cleared and no activity starts.
        assertEquals("", ((EditText) login.findViewById(R.id.login_passwordField)).getText().toString());
    }

    @Test
    public void savedUserSignsInAgainAndOfflineWhenTheServerIsGone() throws Exception {
        PearsonApplication app = (PearsonApplication) RuntimeEnvironment.getApplication();
        signIn("student", "student1");
        // With the user saved, a fresh LoginActivity goes straight on to the bookshelf.
        home(Robolectric.buildActivity(LoginActivity.class).setup().get());
        assertTrue(app.isUserLoggedInOnline());
        assertFalse(app.getDataStore().isOffline());

        // the server gone: a closed port
        String online = System.getProperty("etext.server");
        int closed;
        // Port 0 lets the system pick a free port; closing the socket at the end of the block
        // leaves nothing listening there.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = s.getLocalPort();
        }
        // The URLs are static, so every later request uses this address until pointAt restores the
        // online one.
        pointAt("http://127.0.0.1:" + closed + "/");
        HomeActivity home = home(Robolectric.buildActivity(LoginActivity.class).setup().get());
        assertTrue(app.getDataStore().isOffline());
        StandIn.waitFor(() -> screen(home).contains("Rivers"));
        assertEquals(home.getString(R.string.bookshelf_offline_toast), ShadowToast.getTextOfLatestToast());
        assertTrue(screen(home).contains("Go Online"));

        // back online from the bookshelf
        pointAt(online);
        home.findViewById(R.id.bookshelf_go_online).performClick();
        StandIn.waitFor(() -> !screen(home).contains("Go Online"));
        assertFalse(app.getDataStore().isOffline());
    }

    private static void pointAt(String server) {
        PearsonUrl.setBaseUrl(server);
        PearsonUrl.setLoginUrl(server + "login");
        PearsonUrl.setLogoutUrl(server + "logout");
    }

    @Test
    public void deepLinkOpensTheBookAtThatPage() {
        PearsonApplication app = (PearsonApplication) RuntimeEnvironment.getApplication();
        signIn("student", "student1");
        // The link uses the scheme and host from the app's own launch-URL strings, as an outside
        // app would.
        Uri link = new Uri.Builder().scheme(app.getString(R.string.app_launch_url)).authority(app.getString(R.string.app_launch_url_host))
                .appendQueryParameter("globaluser", "student").appendQueryParameter("book", "101")
                .appendQueryParameter("course", "501").appendQueryParameter("pageid", "3").build();
        LoginActivity linked = Robolectric.buildActivity(LoginActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup().get();
        HomeActivity home = home(linked);
        StandIn.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent book = shadowOf(home).getNextStartedActivity();
        assertEquals(BookActivity.class.getName(), book.getComponent().getClassName());
        assertEquals(11, book.getIntExtra("USER_BOOK_ID", 0));
        assertEquals(101L, book.getLongExtra("bookid", 0));
        assertEquals(501, book.getIntExtra("lastaccessedcourseid", 0));
        assertEquals("3", book.getStringExtra("absolutePageNumber"));
        assertTrue(book.getBooleanExtra(BookshelfFragment.INTERSTITIAL_LAUNCH, false));

        // the reader keeps the page in the launch URI; the next start opens the book there
        app.getDataStore().updateLaunchUri(4);
        HomeActivity again = home(Robolectric.buildActivity(LoginActivity.class).setup().get());
        // Started intents are consumed one at a time until the one for that page and book turns
        // up.
        StandIn.waitFor(() -> {
            Intent i = shadowOf(again).getNextStartedActivity();
            return i != null && "4".equals(i.getStringExtra("absolutePageNumber")) && i.getLongExtra("bookid", 0) == 101;
        });
    }

    @Test
    public void aBookOpensWhileTheKeepAliveServiceRuns() {
        // the service that signing in starts, started as Android starts it
        ServiceController<KeepAliveService> keepAlive = Robolectric.buildService(KeepAliveService.class).create().startCommand(0, 1);
        BookActivity book = BookFragmentTest.launchBook();
        StandIn.waitFor(() -> book.findViewById(R.id.book_cover_pdfView) != null);
        // Destroyed so the service does not keep running into later tests.
        keepAlive.destroy();
    }
}
