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
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melvivik.android.etext.R;
import com.bignerdranch.android.view.tiled.TileIdentifier;
import com.melvivik.android.etext.StandIn;
import com.melvivik.android.etext.model.ActivePage;
import com.melvivik.android.etext.view.AnnotatedScrollView;
import com.melvivik.android.etext.service.MediaPlayerService;
import com.melvivik.android.etext.service.MediaPlayerService1;

@RunWith(RobolectricTestRunner.class)
public class BookFragmentTest {
    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    /** Signs in as student, taps the cover of "A Small Book of Rivers" (book 101) on the bookshelf and builds the BookActivity it starts. */
    public static BookActivity launchBook() {
        return launchBook("student", "student1");
    }

    /** The same for that user. */
    public static BookActivity launchBook(String user, String password) {
        // Robolectric binds no service by itself: hand the activity the binders the media services give
        Application app = RuntimeEnvironment.getApplication();
        // Each service is created once here, and its binder is returned for every bind to that
        // intent.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, MediaPlayerService.class),
                new ComponentName(app, MediaPlayerService.class),
                Robolectric.buildService(MediaPlayerService.class).create().get().onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, MediaPlayerService1.class),
                new ComponentName(app, MediaPlayerService1.class),
                Robolectric.buildService(MediaPlayerService1.class).create().get().onBind(null));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_usernameField)).setText(user);
        ((EditText) login.findViewById(R.id.login_passwordField)).setText(password);
        login.findViewById(R.id.login_submitButton).performClick();
        // The started intent is only peeked while waiting, then taken once below to build the
        // bookshelf.
        StandIn.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        // The bookshelf fills only after the server answers. Only the first book cell is tapped.
        StandIn.waitFor(() -> home.findViewById(R.id.bookshelf_book_cell_image) != null);
        home.findViewById(R.id.bookshelf_book_cell_image).performClick();
        StandIn.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(BookActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    /** The printed page number the book's page label shows. */
    static String label(Activity book) {
        return ((TextView) book.findViewById(R.id.page_label_text_view)).getText().toString();
    }

    /**
     * Opens book 101 for the student as a user does (sign-in, bookshelf, cover page tapped away) and waits until its
     * first page (printed 10) is shown. Returns the BookFragment; its activity is fragment.getActivity().
     */
    public static BookFragment openBook() {
        return openBook("student", "student1");
    }

    /** The same for that user. */
    public static BookFragment openBook(String user, String password) {
        BookActivity book = launchBook(user, password);
        // The cover appears only on a first open; after that the book opens at the last page read.
        StandIn.waitFor(() -> book.findViewById(R.id.book_cover_pdfView) != null);
        book.findViewById(R.id.book_cover_pdfView).performClick();
        waitShown(book, "10");
        // Looked up by the tag BookFragment.
        return (BookFragment) book.getFragmentManager().findFragmentByTag("BookFragment");
    }

    /** The printed numbers of the pages the book shows (loaded, with their PDF, notes and highlights), e.g. "10" or "12 13". */
    static String shown(Activity book) {
        ViewGroup pages = (ViewGroup) book.findViewById(R.id.book_annotations);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < pages.getChildCount(); i++) {
            ActivePage p = ((AnnotatedScrollView) pages.getChildAt(i)).getCurrentPage();
            // A page counts only once its page, PDF, notes and highlights have all loaded, so
            // half-loaded pages are left out.
            if (p.getPage() != null && p.getPdfPage() != null && p.getNotes() != null && p.getHighlights() != null) {
                s.append(s.length() > 0 ? " " : "").append(p.getPage().getPrintedPageNumber());
            }
        }
        return s.toString();
    }

    public static void waitShown(Activity book, String pages) {
        // Contains lets the label match either page of a pair, e.g. label 11 for "11 12". The
        // loading indicator must also be gone.
        StandIn.waitFor(() -> pages.equals(shown(book)) && pages.contains(label(book))
                && book.findViewById(R.id.book_loading_indicator).getVisibility() != View.VISIBLE);
    }

    @Test
    public void opensAtTheCoverThenAtTheLastPageRead() {
        BookActivity book = launchBook();
        StandIn.waitFor(() -> book.findViewById(R.id.book_cover_pdfView) != null);
        // A first open shows the cover together with this toast.
        assertEquals(getString(R.string.cover_page_text), ShadowToast.getTextOfLatestToast());
        book.findViewById(R.id.book_cover_pdfView).performClick();
        waitShown(book, "10");
        book.findViewById(R.id.book_page_right).performClick();
        waitShown(book, "11");
        // Back finishes the book, which records 11 as the last page read.
        book.onBackPressed();
        assertTrue(book.isFinishing());

        // Rebuilt from the same intent, the book opens at 11 with no cover.
        BookActivity again = Robolectric.buildActivity(BookActivity.class, book.getIntent()).setup().get();
        waitShown(again, "11");
        assertNull(again.findViewById(R.id.book_cover_pdfView));
    }

    @Test
    public void turnsPages() {
        BookFragment f = openBook();
        Activity book = f.getActivity();
        book.findViewById(R.id.book_page_right).performClick();
        waitShown(book, "11");
        // A negative velocity turns to the next page.
        f.onFling(-800f);
        waitShown(book, "12");
        book.findViewById(R.id.book_page_left).performClick();
        waitShown(book, "11");

        book.findViewById(R.id.page_label_text_view).performClick();
        // The label starts the page control dialog, which is built from the fired intent. Its
        // result is passed back by hand.
        Intent jump = shadowOf(book).getNextStartedActivity();
        PageControlDialog dialog = Robolectric.buildActivity(PageControlDialog.class, jump).setup().get();
        assertEquals("11", ((TextView) dialog.findViewById(R.id.page_control_page_number)).getText().toString());
        ((TextView) dialog.findViewById(R.id.page_control_page_number)).setText("13");
        dialog.findViewById(R.id.page_control_go).performClick();
        shadowOf(book).receiveResult(jump, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        waitShown(book, "13");

        shadowOf(book).clickMenuItem(R.id.book_toolbar_history);
        // History returns to the page before the jump, 11, while 13 stays cached.
        waitShown(book, "11");
        assertNotNull(((PearsonApplication) book.getApplication()).getCurrentBook().getCachedPage("13"));
    }

    @Test
    @Config(qualifiers = "land")
    public void showsTwoPagesSideBySide() {
        BookFragment f = openBook();
        Activity book = f.getActivity();
        shadowOf(book).clickMenuItem(R.id.book_toolbar_double_page);
        // Page 10 is shown alone, then 11 12 as a pair, then 13 alone.
        waitShown(book, "10");
        book.findViewById(R.id.book_page_right).performClick();
        waitShown(book, "11 12");
        book.findViewById(R.id.book_page_right).performClick();
        waitShown(book, "13");
        // the tiles of the tiled view are drawn from the PDF page
        ActivePage left = ((AnnotatedScrollView) ((ViewGroup) book.findViewById(R.id.book_annotations)).getChildAt(0)).getCurrentPage();
        // A tile request must return a bitmap drawn from the left page's PDF.
        assertNotNull(left.getTileProvider().getTile(new TileIdentifier(0, 0, 1f), true));
    }

    /** Clicks the row of a shown list whose text holds the given text. */
    public static void clickRow(View v, String text) {
        ListView list = findList(v, text);
        assertNotNull(text + " not in " + StandIn.screenText(v), list);
        // Only rows on screen are children, so the position adds the first visible one, e.g. first
        // visible 5 and child 2 give 7. No click happens if no row matches.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (StandIn.screenText(list.getChildAt(i)).contains(text)) {
                int p = list.getFirstVisiblePosition() + i;
                list.performItemClick(list.getChildAt(i), p, list.getItemIdAtPosition(p));
                return;
            }
        }
    }

    /** Waits for a row, clicks it and waits for what it shows. */
    public static void pick(View screen, String row, String shown) {
        StandIn.waitFor(() -> StandIn.screenText(screen).contains(row));
        clickRow(screen, row);
        StandIn.waitFor(() -> StandIn.screenText(screen).contains(shown));
    }

    private static ListView findList(View v, String text) {
        // Hidden subtrees are skipped, as in screenText.
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        // The first visible list in depth order that holds the text is returned.
        if (v instanceof ListView && StandIn.screenText(v).contains(text)) {
            return (ListView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = findList(((ViewGroup) v).getChildAt(i), text);
                if (l != null) {
                    return l;
                }
            }
        }
        return null;
    }

    /** Starts the screen the book fired, lets the user act on it, and hands its result back to the book. */
    public static void answer(Activity book, java.util.function.Consumer<Activity> act) {
        // Takes the next started intent, so each call uses up one started activity.
        Intent fired = shadowOf(book).getNextStartedActivity();
        Activity screen = (Activity) Robolectric.buildActivity(classOf(fired), fired).setup().get();
        act.accept(screen);
        // The screen must have finished itself, or no result would be passed back.
        assertTrue(screen.isFinishing());
        shadowOf(book).receiveResult(fired, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent i) {
        try {
            return (Class<? extends Activity>) Class.forName(i.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void jumpsThroughTheContentsAndBookmarks() {
        BookFragment f = openBook();
        Activity book = f.getActivity();
        shadowOf(book).clickMenuItem(R.id.book_toolbar_basket);
        answer(book, c -> {
            View screen = c.getWindow().getDecorView();
            pick(screen, "Table of Contents", "Chapter 2: Lakes");
            clickRow(screen, "Chapter 2: Lakes");
        });
        waitShown(book, "12");

        shadowOf(book).clickMenuItem(R.id.book_toolbar_bookmark);
        // Bookmarks are keyed by page order: 1 was page 10 above, and 3 is page 12.
        StandIn.waitFor(() -> ((PearsonApplication) book.getApplication()).getCurrentBook().getBookmarks().containsKey(3));
        book.findViewById(R.id.book_page_left).performClick();
        waitShown(book, "11");
        shadowOf(book).clickMenuItem(R.id.book_toolbar_basket);
        answer(book, c -> {
            View screen = c.getWindow().getDecorView();
            pick(screen, "Bookmarks", "12");
            clickRow(screen, "12");
        });
        waitShown(book, "12");
    }

    @Test
    public void opensAChapterThroughItsArrow() {
        Activity book = openBook().getActivity();
        shadowOf(book).clickMenuItem(R.id.book_toolbar_basket);
        answer(book, c -> {
            View screen = c.getWindow().getDecorView();
            pick(screen, "Table of Contents", "Chapter 2: Lakes\n");
            // Child 1 is taken as the Chapter 2 row. Its arrow must be shown and have a width to
            // be tapped.
            View arrow = ((ListView) c.findViewById(R.id.content_listView)).getChildAt(1).findViewById(R.id.basket_list_view_item_disclosure);
            assertTrue(arrow.isShown() && arrow.getWidth() > 0);
            arrow.performClick();
            StandIn.waitFor(() -> StandIn.screenText(screen).contains("Estuaries"));
            clickRow(screen, "Estuaries");
        });
        waitShown(book, "13");
    }

    @Test
    public void searchesTheBook() {
        BookFragment f = openBook();
        Activity book = f.getActivity();
        shadowOf(book).clickMenuItem(R.id.book_toolbar_search);
        answer(book, a -> {
            View screen = a.getWindow().getDecorView();
            ((TextView) a.findViewById(R.id.search_field)).setText("zebra");
            a.findViewById(R.id.search_button).performClick();
            // Waits for the count text, because zero results would leave the list empty either
            // way.
            StandIn.waitFor(() -> ((TextView) a.findViewById(R.id.search_result_count)).getText().length() > 0);
            assertEquals(0, ((ListView) a.findViewById(R.id.search_results_list)).getCount());
            ((TextView) a.findViewById(R.id.search_field)).setText("sea");
            a.findViewById(R.id.search_button).performClick();
            StandIn.waitFor(() -> StandIn.screenText(screen).contains("salt water"));
            assertTrue(StandIn.screenText(screen).contains("Chapter 1: Rivers\nPage 10\ncarry water from the hills"));
            a.findViewById(R.id.spinner_cover_button).performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // only in Chapter 2: Lakes
            StandIn.waitFor(() -> !StandIn.screenText(screen).contains("hills"));
            clickRow(screen, "Page 13");
        });
        waitShown(book, "13");

        shadowOf(book).clickMenuItem(R.id.book_toolbar_search);
        answer(book, a -> {
            // The option button switches the screen to the search history.
            a.findViewById(R.id.navigation_controller_option_button).performClick();
            StandIn.waitFor(() -> a.findViewById(R.id.search_history_list) != null);
            View screen = a.getWindow().getDecorView();
            clickRow(a.findViewById(R.id.search_history_list), "sea");
            StandIn.waitFor(() -> StandIn.screenText(screen).contains("Page 13"));
            clickRow(screen, "Page 13");
        });
        waitShown(book, "13");
    }

    @Test
    public void showsTheGlossary() {
        Activity book = openBook().getActivity();
        shadowOf(book).clickMenuItem(R.id.book_toolbar_glossary);
        Intent fired = shadowOf(book).getNextStartedActivity();
        GlossaryActivity g = Robolectric.buildActivity(GlossaryActivity.class, fired).setup().get();
        View screen = g.getWindow().getDecorView();
        StandIn.waitFor(() -> ((ListView) g.findViewById(R.id.glossary_listView)).getCount() > 0);
        // The list starts with the language name, and each letter heads its terms.
        assertTrue(StandIn.screenText(screen), StandIn.screenText(screen).startsWith("English\nD\ndelta\nE\nestuary"));
        clickRow(g.findViewById(R.id.glossary_listView), "estuary");
        StandIn.waitFor(() -> ((TextView) g.findViewById(R.id.glossary_term_textView)).getText().toString().equals("estuary"));
        assertTrue(((TextView) g.findViewById(R.id.glossary_definition_textView)).getText().length() > 0);

        // in Spanish the list holds the Spanish terms
        g.findViewById(R.id.glossary_language_button).performClick();
        // Item 1 of the language dialog is Spanish.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        StandIn.waitFor(() -> StandIn.screenText(screen).startsWith("Español\nD\ndelta\nE\n"));
        // The screen text is the failure message, so a wrong Spanish list shows what was on
        // screen.
        assertTrue(StandIn.screenText(screen), StandIn.screenText(screen).startsWith("Español\nD\ndelta\nE\nestuario\n"));
    }

    static String getString(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
