package com.melvivik.android.etext.controller;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.melvivik.android.etext.R;
import com.melvivik.android.etext.StandIn;
import com.melvivik.android.etext.service.KeepAliveService;

import stub.webservice.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class BookshelfFragmentTest {
    /**
     * Kept so the tests can read its port and how often a request was served.
     */
    private static StandInServer server;

    @BeforeClass
    public static void server() throws Exception {
        server = StandIn.start();
    }

    /** The bookshelf cell showing that title. */
    private static View cell(HomeActivity home, String title) {
        GridView grid = (GridView) home.findViewById(R.id.bookshelf_grid);
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (((TextView) grid.getChildAt(i).findViewById(R.id.bookshelf_book_cell_title)).getText().toString().contains(title)) {
                return grid.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Depth-first search for a Button whose text is exactly the given one; the first found is
     * returned, null if none.
     */
    private static View button(View v, String text) {
        if (v instanceof Button && text.contentEquals(((Button) v).getText())) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = button(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Also checks which activity the intent starts, so a wrong screen fails here.
     */
    private static Intent started(Activity from, Class<?> type) {
        StandIn.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void showsBooksWithCoversAndMoreInfo() {
        HomeActivity home = SignInTest.signIn("lapsed", "lapsed1");
        StandIn.waitFor(() -> cell(home, "Hills") != null && cell(home, "Rivers") != null);
        String shelf = SignInTest.screen(home);
        System.out.println(shelf);
        // The whole screen text is the failure message, so a failed match shows what was on
        // screen.
        assertTrue(shelf, shelf.contains("Ada Brook") && shelf.contains("Otto Hill") && shelf.contains("Hello, Lee Lapsed"));
        ImageButton cover = (ImageButton) cell(home, "Rivers").findViewById(R.id.bookshelf_book_cell_image);
        // The cover loads after the cell is shown, so this waits for a bitmap.
        StandIn.waitFor(() -> cover.getDrawable() instanceof BitmapDrawable);

        // More info on the expired book: its details and the renewal link
        cell(home, "Hills").findViewById(R.id.bookshelf_book_cell_moreInfo).performClick();
        Intent info = started(home, BookMoreInfoActivity.class);
        BookMoreInfoActivity more = Robolectric.buildActivity(BookMoreInfoActivity.class, info).setup().get();
        String details = SignInTest.screen(more);
        System.out.println(details);
        assertTrue(details, details.contains("An Old Atlas of Hills") && details.contains("Otto Hill") && details.contains("102"));
        button(more.getWindow().getDecorView(), more.getString(R.string.renew_subscription)).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.waitFor(() -> shadowOf(more).peekNextStartedActivity() != null);
        Intent renew = shadowOf(more).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, renew.getAction());
        // The link is built on the server's own port.
        assertEquals("http://127.0.0.1:" + server.getPort() + "/renew", renew.getDataString());
    }

    @Test
    public void hidesExpiredBooksAndSignsOut() {
        PearsonApplication app = (PearsonApplication) RuntimeEnvironment.getApplication();
        HomeActivity home = SignInTest.signIn("lapsed", "lapsed1");
        StandIn.waitFor(() -> cell(home, "Hills") != null);
        Button hide = (Button) home.findViewById(R.id.bookshelf_hide_expired);
        assertEquals(home.getString(R.string.bookshelf_hide_expired), hide.getText().toString());
        hide.performClick();
        StandIn.waitFor(() -> cell(home, "Hills") == null && cell(home, "Rivers") != null);
        // The same button now offers to show the expired books again.
        assertEquals(home.getString(R.string.bookshelf_show_expired), hide.getText().toString());

        button(home.getWindow().getDecorView(), home.getString(R.string.bookshelf_menu_sign_out)).performClick();
        Intent login = started(home, LoginActivity.class);
        assertTrue(login.getBooleanExtra(LoginActivity.EXTRA_LOGGED_OUT, false));
        assertEquals(home.getString(R.string.logged_out_message), ShadowToast.getTextOfLatestToast());
        assertTrue(home.isFinishing());
        // Signing out clears the stored user name.
        assertEquals("", app.getDataStore().getUserCredentials()[0]);
        // Signing out also stops the keep-alive service.
        assertEquals(KeepAliveService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void noBooksShowsNoBooksAndReloads() {
        HomeActivity home = SignInTest.signIn("newbie", "newbie1");
        StandIn.waitFor(() -> SignInTest.screen(home).contains("No books.\nReload"));
        // The count before the tap lets the wait tell a new fetch from the first one.
        int fetched = server.served("getbookshelf");
        home.findViewById(R.id.bookshelf_empty_button).performClick();
        StandIn.waitFor(() -> server.served("getbookshelf") > fetched && SignInTest.screen(home).contains("No books."));
        assertEquals(home.getString(R.string.bookshelf_online_toast), ShadowToast.getTextOfLatestToast());
    }
}
