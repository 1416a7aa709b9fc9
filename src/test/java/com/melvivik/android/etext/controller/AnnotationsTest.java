package com.melvivik.android.etext.controller;

import static com.melvivik.android.etext.controller.BookFragmentTest.answer;
import static com.melvivik.android.etext.controller.BookFragmentTest.openBook;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.melvivik.android.etext.R;
import com.melvivik.android.etext.StandIn;
import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.model.ActivePage;
import com.melvivik.android.etext.model.Highlight;
import com.melvivik.android.etext.view.AnnotatedScrollView;
import com.melvivik.android.etext.model.Note;

/**
 * Notes and highlights are made through real touches on the page printed 10 (page order 1) and
 * checked against what the server keeps.
 */
@RunWith(RobolectricTestRunner.class)
public class AnnotationsTest {
    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    /** A finger put down at the first point, held, moved through the next points and lifted at the last. */
    static void touch(Activity book, long holdMillis, float... xy) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // not a double tap
        // Every event in the gesture shares this down time.
        long down = SystemClock.uptimeMillis();
        book.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
        // With a hold of 0 the touch is a tap and with 1000 it is a long press. The drags here
        // hold for 300 first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMillis));
        // Each pair after the first becomes a move. With a single pair no move is sent and the
        // finger lifts where it went down.
        for (int i = 2; i < xy.length; i += 2) {
            book.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
        }
        int last = xy.length - 2;
        book.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, xy[last], xy[last + 1], 0));
        // Runs the work posted by the up event before the caller checks the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The middle of the page in window coordinates. */
    static float[] middle(Activity book) {
        View pages = book.findViewById(R.id.book_annotations);
        int[] at = new int[2];
        pages.getLocationInWindow(at);
        // Window coordinates are needed because the events go through the activity's
        // dispatchTouchEvent.
        return new float[] {at[0] + pages.getWidth() / 2f, at[1] + pages.getHeight() / 2f};
    }

    /** Long-presses the middle of the page, picks Note and writes the text in the note editor. */
    public static void addNote(Activity book, String text) {
        addNote(book, text, false, 0);
    }

    /** The same dx right of the middle; shared (instructors only) ticks Share with students. */
    public static void addNote(Activity book, String text, boolean shared, float dx) {
        float[] m = middle(book);
        // A one-second hold is a long press, which offers the new note button.
        touch(book, 1000, m[0] + dx, m[1]);
        book.findViewById(R.id.new_note_button).performClick();
        answer(book, e -> {
            if (shared) {
                e.findViewById(R.id.note_editor_shared).performClick();
            } else {
                assertEquals(View.GONE, e.findViewById(R.id.note_editor_shared).getVisibility()); // students don't share
            }
            ((TextView) e.findViewById(R.id.note_editor_description)).setText(text);
            e.findViewById(R.id.note_editor_done).performClick();
        });
    }

    /** The notes the server keeps on the page with that page order. */
    static List<Note> serverNotes(Activity book, int pageOrder) {
        PearsonApplication app = (PearsonApplication) book.getApplication();
        ActiveBook b = app.getCurrentBook();
        // The server is queried directly, so this sees what was saved rather than the cached page.
        Note.NoteList notes = app.getWebService().fetchNotes(b, pageOrder);
        // A null reply and a list without notes both count as no notes.
        return notes == null || !notes.hasNotes() ? java.util.Collections.emptyList() : notes.getNotes();
    }

    static List<Note> pageNotes(Activity book) {
        // The cached copy of the page printed 10, where these tests place their annotations.
        return ((PearsonApplication) book.getApplication()).getCurrentBook().getCachedPage("10").getNotes();
    }

    @Test
    public void addsShowsEditsMovesAndDeletesNotes() {
        BookFragment f = openBook();
        Activity book = f.getActivity();
        View screen = book.getWindow().getDecorView();
        float[] m = middle(book);

        addNote(book, "Deltas grow\nat the mouth");
        StandIn.waitFor(() -> serverNotes(book, 1).size() == 1);
        // The server stores the line break as <br />, while the editor shows it again as a
        // newline.
        assertEquals("Deltas grow<br />at the mouth", serverNotes(book, 1).get(0).getDesc());
        assertEquals(1, pageNotes(book).size());

        // a tap shows it; Edit changes it
        touch(book, 0, m[0], m[1]);
        // The screen text is the failure message, so a mismatch shows what was on screen.
        assertTrue(StandIn.screenText(screen), StandIn.screenText(screen).contains("Private Note\nDeltas grow\nat the mouth"));
        book.findViewById(R.id.edit).performClick();
        answer(book, e -> {
            TextView t = (TextView) e.findViewById(R.id.note_editor_description);
            assertEquals("Deltas grow\nat the mouth", t.getText().toString());
            t.setText("Deltas");
            e.findViewById(R.id.note_editor_done).performClick();
        });
        StandIn.waitFor(() -> "Deltas".equals(serverNotes(book, 1).get(0).getDesc()));

        // pressed and held, it is dragged to another place
        int x = serverNotes(book, 1).get(0).getX();
        // Held for 300 ms, then moved 60 px left in two steps. The note's saved x must become
        // smaller than before.
        touch(book, 300, m[0], m[1], m[0] - 30, m[1], m[0] - 60, m[1]);
        StandIn.waitFor(() -> serverNotes(book, 1).get(0).getX() < x);

        // deleted from the editor
        touch(book, 0, m[0] - 60, m[1]);
        book.findViewById(R.id.edit).performClick();
        answer(book, e -> e.findViewById(R.id.note_editor_delete).performClick());
        StandIn.waitFor(() -> serverNotes(book, 1).isEmpty());
        assertTrue(pageNotes(book).isEmpty());

        // a new note given up in the editor is not kept
        touch(book, 1000, m[0], m[1]);
        book.findViewById(R.id.new_note_button).performClick();
        answer(book, e -> e.findViewById(R.id.note_editor_cancel).performClick());
        // This is checked at once, without waiting: a cancelled new note never enters the page's
        // list.
        assertTrue(pageNotes(book).isEmpty());
        // an empty one is kept, and shows no text
        addNote(book, "");
        StandIn.waitFor(() -> serverNotes(book, 1).size() == 1);
        touch(book, 0, m[0], m[1]);
        // With no text, the popup shows only its title and Edit.
        assertTrue(StandIn.screenText(screen).endsWith("Private Note\nEdit\n"));
        book.findViewById(R.id.edit).performClick();
        answer(book, e -> e.findViewById(R.id.note_editor_delete).performClick());
        StandIn.waitFor(() -> serverNotes(book, 1).isEmpty());
    }

    /** Closes the book and signs the user out from the bookshelf. */
    static void signOut(Activity book) {
        book.onBackPressed(); // closed by hand, the book is not reopened at the next sign-in
        HomeActivity home = SignInTest.home(Robolectric.buildActivity(LoginActivity.class).setup().get());
        shadowOf(home).clickMenuItem(R.id.bookshelf_toolbar_signout);
        StandIn.waitFor(home::isFinishing); // signed out, it opens the sign-in screen and closes
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aStudentSeesTheInstructorsSharedNoteReadOnly() {
        Activity teacher = openBook("teacher", "teacher1").getActivity();
        // Only an instructor's editor shows the Share with students box.
        addNote(teacher, "Read page 12 too", true, 0);
        StandIn.waitFor(() -> serverNotes(teacher, 1).size() == 1);
        signOut(teacher);

        Activity book = openBook().getActivity();
        View screen = book.getWindow().getDecorView();
        float[] m = middle(book);
        touch(book, 0, m[0], m[1]);
        // The text ends the screen with no Edit after it, so the student cannot change the note.
        assertTrue(StandIn.screenText(screen), StandIn.screenText(screen).endsWith("Shared Note\nRead page 12 too\n")); // no Edit
        // pressed and held, it doesn't move
        int x = pageNotes(book).get(0).getX();
        touch(book, 300, m[0], m[1], m[0] - 30, m[1], m[0] - 60, m[1]);
        // Checked without waiting: the drag leaves the read-only note's position unchanged.
        assertEquals(x, pageNotes(book).get(0).getX());
        signOut(book);

        // the instructor deletes it (the book opens at its last page read, no cover)
        Activity again = BookFragmentTest.launchBook("teacher", "teacher1");
        // The instructor last read page 10, so the book opens there directly.
        BookFragmentTest.waitShown(again, "10");
        // Reuses the student's page middle, which assumes the same layout in this activity.
        touch(again, 0, m[0], m[1]);
        again.findViewById(R.id.edit).performClick();
        answer(again, e -> e.findViewById(R.id.note_editor_delete).performClick());
        StandIn.waitFor(() -> serverNotes(again, 1).isEmpty());
    }

    @Test
    public void highlightsInTheChosenColourAndWhatThePageShows() {
        BookFragment f = openBook();
        Activity book = f.getActivity();
        ActiveBook b = ((PearsonApplication) book.getApplication()).getCurrentBook();
        ActivePage page = b.getCachedPage("10");
        float[] m = middle(book);
        // A bookmark is set first so the test can check that it survives the audio switch at the
        // end.
        shadowOf(book).clickMenuItem(R.id.book_toolbar_bookmark);
        StandIn.waitFor(() -> b.getBookmarks().containsKey(1));

        // Green is chosen in the settings
        shadowOf(book).clickMenuItem(R.id.book_toolbar_settings);
        answer(book, s -> {
            // Row 1 of the chooser shows both the colour buttons and the audio box used later; its
            // content appears after a delay.
            shadowOf((ListView) s.findViewById(R.id.chooser)).performItemClick(1);
            StandIn.waitFor(() -> s.findViewById(R.id.settings_highlight_2) != null);
            s.findViewById(R.id.settings_highlight_2).performClick();
            // Finished here so answer() can pass the settings result back to the book.
            s.finish();
        });

        touch(book, 1000, m[0], m[1]);
        book.findViewById(R.id.new_highlight_button).performClick();
        // Checked right after creation: the new highlight takes the colour chosen above.
        assertEquals("66CC33", page.getHighlights().get(0).getColorCode());
        // lifting the finger from it saves it and offers to delete it
        touch(book, 0, m[0], m[1]);
        StandIn.waitFor(() -> serverHighlights(book).size() == 1);
        assertEquals("66CC33", serverHighlights(book).get(0).getColorCode());
        book.findViewById(R.id.popup_delete_button).performClick();
        StandIn.waitFor(() -> serverHighlights(book).isEmpty());
        assertTrue(page.getHighlights().isEmpty());

        // links, notes and highlights hidden, then highlights shown again
        AnnotatedScrollView shown = (AnnotatedScrollView) ((ViewGroup) book.findViewById(R.id.book_annotations)).getChildAt(0);
        shadowOf(book).clickMenuItem(R.id.book_toolbar_view);
        answer(book, c -> {
            c.findViewById(R.id.view_control_links).performClick();
            c.findViewById(R.id.view_control_notes).performClick();
            // Each box toggles, so three clicks take everything from shown to hidden.
            c.findViewById(R.id.view_control_highlights).performClick();
            StandIn.waitFor(() -> !shown.linksAreShowing() && !shown.notesAreShowing() && !shown.highlightsAreShowing());
            c.onBackPressed();
        });
        shadowOf(book).clickMenuItem(R.id.book_toolbar_view);
        answer(book, c -> {
            // The notes box keeps its hidden state when the screen is opened again.
            assertFalse(((CheckBox) c.findViewById(R.id.view_control_notes)).isChecked());
            c.findViewById(R.id.view_control_highlights).performClick();
            StandIn.waitFor(() -> shown.highlightsAreShowing());
            c.onBackPressed();
        });
        // Only highlights were switched back on; links and notes stay hidden.
        assertFalse(shown.notesAreShowing() || shown.linksAreShowing());

        // the book's audio switched in the settings: the annotations reload, the bookmark stays
        shadowOf(book).clickMenuItem(R.id.book_toolbar_settings);
        answer(book, s -> {
            shadowOf((ListView) s.findViewById(R.id.chooser)).performItemClick(1);
            StandIn.waitFor(() -> s.findViewById(R.id.text_audio_checkbox) != null);
            s.findViewById(R.id.text_audio_checkbox).performClick();
            s.finish();
        });
        // The annotations reload after the switch, so this waits for the bookmark to return
        // instead of checking at once.
        StandIn.waitFor(() -> b.getBookmarks().containsKey(1));
        assertTrue(page.isBookmarked());
        ((PearsonApplication) book.getApplication()).getWebService().setBookmark(false, b, page.getPage());
    }

    @Test
    public void keepsANewHighlightOnBack() {
        Activity book = openBook().getActivity();
        float[] m = middle(book);
        touch(book, 1000, m[0], m[1]);
        book.findViewById(R.id.new_highlight_button).performClick();
        // Back right after creating the highlight, with no touch to save it, shows that leaving
        // also saves it.
        book.onBackPressed(); // no further touch on the page
        StandIn.waitFor(() -> serverHighlights(book).size() == 1);
        PearsonApplication app = (PearsonApplication) book.getApplication();
        // Deleted on the server so later tests find no highlight on this page.
        assertTrue(app.getWebService().deleteHighlight(app.getCurrentBook().getUserBook(), serverHighlights(book).get(0)));
    }

    static List<Highlight> serverHighlights(Activity book) {
        PearsonApplication app = (PearsonApplication) book.getApplication();
        // Page order 1 is the page printed 10. A null reply counts as none.
        List<Highlight> h = app.getWebService().fetchHighlights(app.getCurrentBook(), 1);
        return h == null ? java.util.Collections.emptyList() : h;
    }
}
