package com.melvivik.android.etext.controller;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.melvivik.android.etext.R;
import com.melvivik.android.etext.StandIn;
import com.melvivik.android.etext.datastore.DataStore;
import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.model.ActivePage;

@RunWith(RobolectricTestRunner.class)
public class BookMoreInfoActivityTest {
    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    static HomeActivity signIn(String user, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_usernameField)).setText(user);
        ((EditText) login.findViewById(R.id.login_passwordField)).setText(password);
        login.findViewById(R.id.login_submitButton).performClick();
        StandIn.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        StandIn.waitFor(() -> home.findViewById(R.id.bookshelf_book_cell_moreInfo) != null);
        return home;
    }

    @Test
    public void downloadsAChapterReadsItOfflineAndDeletesIt() {
        HomeActivity home = signIn("student", "student1");
        home.findViewById(R.id.bookshelf_book_cell_moreInfo).performClick();
        StandIn.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent intent = shadowOf(home).getNextStartedActivity();
        BookMoreInfoActivity info = Robolectric.buildActivity(BookMoreInfoActivity.class, intent).setup().get();
        View screen = info.getWindow().getDecorView();
        StandIn.waitFor(() -> info.getListAdapter() != null);
        shadowOf(info.getListView()).populateItems();
        assertTrue(StandIn.screenText(screen).contains("Chapter 2: Lakes"));
        info.getListView().getChildAt(0).findViewById(R.id.chapter_download_checkbok).performClick();
        info.getListView().getChildAt(0).findViewById(R.id.media_download_checkbox).performClick(); // hidden: sample sizes round to 0.00 MB
        info.findViewById(R.id.downloadSelectedContent).performClick();
        StandIn.waitFor(() -> info.mediaAvailableOffline != null && info.mediaAvailableOffline.get(201) == DataStore.OfflineStatus.FullyDownloaded);
        assertEquals(DataStore.OfflineStatus.FullyDownloaded, info.chaptersAvailableOffline.get(201));
        assertNull(info.chaptersAvailableOffline.get(202));

        // the server gone: a downloaded page comes from the offline cache, another one does not
        PearsonApplication app = (PearsonApplication) info.getApplication();
        DataStore ds = app.getDataStore();
        ActiveBook book = ds.getActiveBookByBookId(101);
        app.setCurrentBook(book); // as BookshelfFragment does when it opens the book
        ds.setOffline(true);
        String[] result = new String[2];
        ds.getPageForCurrentBook(book, new ActivePage("11"), (p, error) -> result[0] = error + (p.getPdfPage() != null), null);
        ds.getPageForCurrentBook(book, new ActivePage("12"), (p, error) -> result[1] = error, null);
        StandIn.waitFor(() -> result[0] != null && result[1] != null);
        assertEquals("true", result[0]);
        assertEquals(info.getString(R.string.page_does_not_exist), result[1]);
        ds.setOffline(false);

        // delete: a tap on a downloaded chapter's mark removes it
        shadowOf(info.getListView()).populateItems();
        info.getListView().getChildAt(0).findViewById(R.id.chapter_download_checkbok).performClick();
        assertNull(ds.getChaptersAvailableOffline(101, 1, 11));
        assertFalse(ds.isPageAvailableOffline(101, 1, 2));
    }
}
