package com.melvivik.android.etext.controller.notesmanager;

import static com.melvivik.android.etext.controller.AnnotationsTest.addNote;
import static com.melvivik.android.etext.controller.BookFragmentTest.answer;
import static com.melvivik.android.etext.controller.BookFragmentTest.clickRow;
import static com.melvivik.android.etext.controller.BookFragmentTest.openBook;
import static com.melvivik.android.etext.controller.BookFragmentTest.pick;
import static com.melvivik.android.etext.controller.BookFragmentTest.waitShown;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.HashMap;
import java.util.function.Consumer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.melvivik.android.etext.R;
import com.melvivik.android.etext.StandIn;
import com.melvivik.android.etext.controller.PearsonApplication;
import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.model.Note;
import com.melvivik.android.etext.webservice.PearsonWebService;

/**
 * Robolectric runs these tests on a simulated Android framework, so the activities, dialogs and
 * looper below are simulated.
 */
@RunWith(RobolectricTestRunner.class)
public class NotesManagerActivityTest {
    @BeforeClass
    public static void server() throws Exception {
        // Runs once for the whole class, before the first test.
        StandIn.start();
    }

    /** Opens the notes manager from the book, lets the user act on its screen and hands its result to the book. */
    static void manager(Activity book, Consumer<View> act) {
        shadowOf(book).clickMenuItem(R.id.book_toolbar_manager);
        // The whole decor view is handed on, so the act can find views anywhere in the notes
        // manager's window.
        answer(book, nm -> act.accept(nm.getWindow().getDecorView()));
    }

    @Test
    public void findsNotesAndJumpsToTheirPages() {
        Activity book = openBook().getActivity();
        addNote(book, "Deltas grow at the mouth");
        book.findViewById(R.id.book_page_right).performClick();
        // Waits for each page turn to show before the next click or note.
        waitShown(book, "11");
        book.findViewById(R.id.book_page_right).performClick();
        waitShown(book, "12");
        addNote(book, "Lakes are still");
        addNote(book, "Still water", false, -60);
        PearsonWebService ws = ((PearsonApplication) book.getApplication()).getWebService();
        ActiveBook b = ((PearsonApplication) book.getApplication()).getCurrentBook();
        // Waits until the web service lists all three notes, so the contents and the manager
        // screens below can find them.
        StandIn.waitFor(() -> ws.searchNotes(new HashMap<>(), b).getNotes().size() == 3);

        // the notes list of the contents: the pages with notes, once each
        shadowOf(book).clickMenuItem(R.id.book_toolbar_basket);
        answer(book, c -> {
            View screen = c.getWindow().getDecorView();
            pick(screen, "Notes", "12");
            String list = StandIn.screenText(screen); // in page order, 12 once (another test may leave a note on 11)
            // Page 12 holds two notes but must appear as one row, and as the last row, since the
            // list is in page order.
            assertTrue(list, list.contains("\n10\n") && list.endsWith("\n12\n") && list.indexOf("\n12\n") == list.lastIndexOf("\n12\n"));
            clickRow(screen, "10");
        });
        waitShown(book, "10");

        manager(book, screen -> {
            // The manager's first screen is its menu; "Search Notes" opens the search form.
            pick(screen, "Search Notes", "Search");
            ((TextView) screen.findViewById(R.id.notes_manager_search_field)).setText("LAKES");
            screen.findViewById(R.id.notes_manager_search_button).performClick();
            pick(screen, "Lakes are still", "Page 12");
            assertFalse(StandIn.screenText(screen).contains("Deltas"));
            clickRow(screen, "Page 12");
        });
        waitShown(book, "12");

        // it opens where it was left; back to its menu, then by chapter
        manager(book, screen -> {
            StandIn.waitFor(() -> StandIn.screenText(screen).contains("Lakes are still"));
            // Two backs lead from the result list, past the search form, to the menu.
            screen.findViewById(R.id.navigation_controller_back_button).performClick();
            screen.findViewById(R.id.navigation_controller_back_button).performClick();
            pick(screen, "By Chapter", "Chapter 1: Rivers");
            pick(screen, "Chapter 1: Rivers", "Deltas grow at the mouth");
            assertFalse(StandIn.screenText(screen).contains("Lakes"));
            clickRow(screen, "Page 10");
        });
        waitShown(book, "10");

        manager(book, screen -> {
            // The manager reopens on the chapter results it was left on, so again two backs reach
            // the menu.
            screen.findViewById(R.id.navigation_controller_back_button).performClick();
            screen.findViewById(R.id.navigation_controller_back_button).performClick();
            pick(screen, "By Page Range", "Search");
            ((TextView) screen.findViewById(R.id.notes_manager_page_range_start)).setText("11");
            ((TextView) screen.findViewById(R.id.notes_manager_page_range_end)).setText("13");
            screen.findViewById(R.id.notes_manager_page_range_button).performClick();
            pick(screen, "Page 12", "Lakes are still");
            assertFalse(StandIn.screenText(screen).contains("Deltas"));
            screen.findViewById(R.id.navigation_controller_back_button).performClick();
            screen.findViewById(R.id.navigation_controller_back_button).performClick();
            pick(screen, "Recent Notes", "Deltas grow at the mouth");
            // Recent notes lists notes from every page, not just one range.
            assertTrue(StandIn.screenText(screen).contains("Lakes are still"));
            clickRow(screen, "Page 12");
        });
        waitShown(book, "12");

        // offline it says so and closes
        ConnectivityManager cm = (ConnectivityManager) book.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the manager must say it is offline instead of loading notes.
        shadowOf(cm).setActiveNetworkInfo(null);
        manager(book, screen -> {
            AlertDialog offline = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(book.getString(R.string.you_appear_to_be_offline_message), shadowOf(offline).getMessage());
            offline.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Lets the dialog's dismissal and the manager's closing run before the book is checked
            // again.
            shadowOf(Looper.getMainLooper()).idle();
        });
        // Restores the network, so later tests see the device as online.
        shadowOf(cm).setActiveNetworkInfo(cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI));

        // Deletes every note made here, so later tests start without them.
        for (Note n : ws.searchNotes(new HashMap<>(), b).getNotes()) {
            ws.deleteNote(b.getUserBook(), n);
        }
    }
}
