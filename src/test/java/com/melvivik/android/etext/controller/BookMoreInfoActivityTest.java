package com.melvivik.android.etext.controller;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;

import com.melvivik.android.etext.R;
import com.melvivik.android.etext.StandIn;
import com.melvivik.android.etext.datastore.DataStore;
import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.model.ActivePage;
import com.melvivik.android.etext.model.Bookmark;
import com.melvivik.android.etext.model.Course;
import com.melvivik.android.etext.model.Highlight;
import com.melvivik.android.etext.model.Note;
import com.melvivik.android.etext.model.Page;

@RunWith(RobolectricTestRunner.class)
public class BookMoreInfoActivityTest {
    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    static HomeActivity signIn(String user, String password) {
        HomeActivity home = SignInTest.signIn(user, password);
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
        choose(info, 0, R.id.media_download_checkbox);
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

    /** Taps a box of a chapter's row, as shown. */
    static void choose(BookMoreInfoActivity info, int row, int box) {
        StandIn.waitFor(() -> info.getListAdapter() != null && info.getListAdapter().getCount() > row); // the chapters load beside the courses
        shadowOf(info.getListView()).populateItems();
        View v = info.getListView().getChildAt(row).findViewById(box);
        assertTrue(v.isShown());
        v.performClick();
    }

    static BookMoreInfoActivity openMoreInfo(HomeActivity home) {
        home.findViewById(R.id.bookshelf_book_cell_moreInfo).performClick();
        StandIn.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(BookMoreInfoActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    /** Chooses Rivers 101 (501) as the offline course once More Info has the courses, and waits for its sync. */
    static void chooseRivers101(BookMoreInfoActivity info) {
        View screen = info.getWindow().getDecorView();
        StandIn.waitFor(() -> StandIn.screenText(screen).contains("Offline Course: Self Study"));
        info.findViewById(R.id.more_info_offline_course).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        StandIn.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()); // SyncOfflineCourseFragment's progress
        assertTrue(StandIn.screenText(screen).contains("Offline Course: Rivers 101"));
    }

    @Test
    public void choosesTheOfflineCourseAndSyncsWhatWasMadeOffline() {
        BookMoreInfoActivity info = openMoreInfo(signIn("student", "student1"));
        PearsonApplication app = (PearsonApplication) info.getApplication();
        DataStore ds = app.getDataStore();
        chooseRivers101(info);
        ActiveBook book = ds.getActiveBookByBookId(101);
        assertEquals(501, ds.loadCourse(101, book.getUserBook().getBook().getBookEditionId()).getCourseId());

        // the network goes: a note, a highlight and a bookmark are kept on the device only
        Page page = app.getWebService().fetchPage(book, 2);
        ConnectivityManager cm = (ConnectivityManager) info.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        info.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        StandIn.waitFor(() -> !info.findViewById(R.id.syncPersonalizations).isEnabled());
        assertTrue(ds.isOffline());
        app.setCurrentBook(book); // as the reader has it
        Course course = book.getActiveCourse();
        Note note = new Note(); // filled as BookFragment fills a new note
        note.setPendingId(new Random().nextLong());
        note.setBookId(101);
        note.setBookEditionId(page.getBookEditionId());
        note.setPageOrder(page.getAbsolutePageNumber());
        note.setPageId(page.getPageId());
        note.setPageNumber(page.getPrintedPageNumber());
        note.setUserBookId(book.getUserBook().getUserBookId());
        note.setCourseId(course.getCourseId());
        note.setCourseUserId(course.getCourseUserId());
        note.setNoteType(1);
        note.setDesc("written on the train");
        assertNull(ds.saveNote(book.getUserBook(), note));
        Highlight highlight = new Highlight();
        highlight.setPendingId(new Random().nextLong());
        highlight.setPageOrder(page.getAbsolutePageNumber());
        highlight.setPageId(page.getPageId());
        highlight.setPageNumber(page.getPrintedPageNumber());
        highlight.setCourseId(course.getCourseId());
        highlight.setCourseUserId(course.getCourseUserId());
        highlight.setX(123);
        highlight.setY(45);
        highlight.setWidth(60);
        highlight.setHeight(12);
        highlight.setColor("Green");
        assertNull(ds.saveHighlight(highlight, book));
        ds.savePageToDB(101, page.getBookEditionId(), course.getCourseId(), page.getAbsolutePageNumber(), page); // the reader caches the page it shows
        boolean[] marked = new boolean[1];
        ds.setBookmark(true, new SetBookmarkCompletion() {
            public void setBookmarkSuccess(Page p) { marked[0] = true; }
            public void setBookmarkFailure(String errorMessage) { }
        }, book, page);
        StandIn.waitFor(() -> marked[0]);
        assertFalse(hasNote(app, book));

        // the network comes back: the screen offers the sync again, and the sync hands everything to the server
        shadowOf(cm).setActiveNetworkInfo(network);
        info.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        StandIn.waitFor(() -> info.findViewById(R.id.syncPersonalizations).isEnabled());
        info.findViewById(R.id.syncPersonalizations).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(hasFragment(info, BookMoreInfoActivity.SyncPersonalizationsFragment.class));
        StandIn.waitFor(() -> !hasFragment(info, BookMoreInfoActivity.SyncPersonalizationsFragment.class)); // dismissed when the sync is done
        assertTrue(hasNote(app, book));
        boolean highlighted = false;
        for (Highlight h : app.getWebService().getHighlightsByChapterId(book.getUserBook(), 201, course.getCourseId()).highlights) {
            highlighted |= h.getX() == 123 && h.getY() == 45;
        }
        assertTrue(highlighted);
        boolean bookmarked = false;
        for (Bookmark b : app.getWebService().fetchBookmarks(book)) {
            bookmarked |= b.getPageOrder() == page.getAbsolutePageNumber();
        }
        assertTrue(bookmarked);
    }

    @Test
    public void openedOfflineWorksWhenTheNetworkReturns() {
        HomeActivity home = signIn("student", "student1");
        ConnectivityManager cm = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        BookMoreInfoActivity info = openMoreInfo(home);
        shadowOf(cm).setActiveNetworkInfo(network);
        info.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        chooseRivers101(info); // the courses are asked for again
        info.findViewById(R.id.syncPersonalizations).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(info.getString(R.string.book_more_info_activity_syncing_personalizations),
                shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    private static boolean hasFragment(BookMoreInfoActivity info, Class<?> type) {
        return info.getFragmentManager().getFragments().stream().anyMatch(type::isInstance);
    }

    private static boolean hasNote(PearsonApplication app, ActiveBook book) {
        Note.NoteList notes = app.getWebService().searchNotesByChapterId(book.getUserBook(), 201, book.getActiveCourse().getCourseId());
        if (notes != null && notes.getNotes() != null) {
            for (Note n : notes.getNotes()) {
                if ("written on the train".equals(n.getDesc())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void cancelsADownload() {
        BookMoreInfoActivity info = openMoreInfo(signIn("student", "student1"));
        StandIn.waitFor(() -> info.getListAdapter() != null);
        shadowOf(info.getListView()).populateItems();
        info.getListView().getChildAt(0).findViewById(R.id.chapter_download_checkbok).performClick();
        List<Runnable> held = new ArrayList<>(); // the download task is held back, so that the cancel comes first without a race
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        info.findViewById(R.id.downloadSelectedContent).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, held.size());
        info.findViewById(R.id.cancelAllDownloads).performClick();
        ShadowPausedAsyncTask.overrideExecutor(null);
        held.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        DataStore ds = ((PearsonApplication) info.getApplication()).getDataStore();
        assertNull(ds.getChaptersAvailableOffline(101, 1, 11));

        // nothing is left downloading: the chapter can be chosen and downloaded again
        shadowOf(info.getListView()).populateItems();
        info.getListView().getChildAt(0).findViewById(R.id.chapter_download_checkbok).performClick();
        info.findViewById(R.id.downloadSelectedContent).performClick();
        StandIn.waitFor(() -> info.chaptersAvailableOffline != null && info.chaptersAvailableOffline.get(201) == DataStore.OfflineStatus.FullyDownloaded);
    }

    @Test
    public void cancellingADownloadPutsTheOpenBookBackOnItsCourse() {
        Activity reader = BookFragmentTest.openBook().getActivity();
        shadowOf(reader).clickMenuItem(R.id.book_toolbar_download);
        BookMoreInfoActivity info = Robolectric.buildActivity(BookMoreInfoActivity.class, shadowOf(reader).getNextStartedActivity()).setup().get();
        ActiveBook book = ((PearsonApplication) info.getApplication()).getCurrentBook(); // opened in self-study (-1)
        chooseRivers101(info);
        cancelInTheOfflineCourse(info, book, 1, R.id.chapter_download_checkbok);
        assertEquals(-1, book.getActiveCourse().getCourseId());
        choose(info, 0, R.id.chapter_download_checkbok); // the text first, then its media
        info.findViewById(R.id.downloadSelectedContent).performClick();
        StandIn.waitFor(() -> info.chaptersAvailableOffline != null && info.chaptersAvailableOffline.get(201) == DataStore.OfflineStatus.FullyDownloaded);
        cancelInTheOfflineCourse(info, book, 0, R.id.media_download_checkbox);
        assertEquals(-1, book.getActiveCourse().getCourseId());
    }

    /** Downloads what a box of a chapter's row chooses and cancels it while the download has the book on its offline course (501). */
    private static void cancelInTheOfflineCourse(BookMoreInfoActivity info, ActiveBook book, int row, int box) {
        choose(info, row, box);
        info.findViewById(R.id.downloadSelectedContent).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        long end = System.currentTimeMillis() + 20000;
        while (book.getActiveCourse().getCourseId() != 501 && System.currentTimeMillis() < end) {
            Thread.onSpinWait(); // not longer: a download that ends puts the book back on its course itself
        }
        List<Runnable> held = new ArrayList<>(); // the course update runs once the cancel has removed the download
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        info.findViewById(R.id.cancelAllDownloads).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowPausedAsyncTask.overrideExecutor(null);
        held.forEach(Runnable::run);
        StandIn.waitFor(() -> info.chaptersDownloading.isEmpty() && info.mediaDownloading.isEmpty()); // the cancelled download has stopped
    }
}
