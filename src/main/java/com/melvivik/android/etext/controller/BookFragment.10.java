/*
 * Loads per-book data off the UI thread and writes the results into the fragment's shared
 * activeBook and annotation view. The baskets callback stores the root basket collection and
 * enables the baskets button. It may then request glossary languages, and it always clears
 * basketsTaskInProgress and re-enables the menu item. The icon, note and highlight tasks query the
 * data store in doInBackground and apply the result in onPostExecute on the UI thread. The tile
 * thread hands its looper to the scroll view once it is ready and takes it back when it quits.
 */
package com.melvivik.android.etext.controller;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageButton;

import com.bignerdranch.android.view.ScrollViewController;
import com.bignerdranch.android.view.tiled.TileCache;
import com.bignerdranch.android.view.tiled.TileIdentifier;
import com.melvivik.android.etext.datastore.DataStore;
import com.melvivik.android.etext.datastore.DataStoreBook;
import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.model.ActivePage;
import com.melvivik.android.etext.model.Basket;
import com.melvivik.android.etext.model.BookIconList;
import com.melvivik.android.etext.model.Highlight;
import com.melvivik.android.etext.model.Language;
import com.melvivik.android.etext.model.Note;
import com.melvivik.android.etext.model.Region;
import com.melvivik.android.etext.model.UserBook;
import com.melvivik.android.etext.service.MediaPlayerService;
import com.melvivik.android.etext.util.Log;
import com.melvivik.android.etext.view.DialogHelper;
import com.melvivik.android.etext.view.MultipageAnnotatedScrollView;
import com.melvivik.android.etext.webservice.callbacks.LanguagesFetchCallback;
import com.melvivik.android.etext.webservice.callbacks.MainCollectionFetchCallback;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfProcess.PDFPage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import roboguice.util.RoboAsyncTask;

public class BookFragment extends Fragment implements LoaderManager.LoaderCallbacks<ActiveBook>,
        ScrollViewController.ScrollViewEventListener, MediaPlayerService.MediaPlayerProgressListener,
        NoteController.OnNoteChangeListener, HighlightController.OnHighlightChangeListener,
        LinkController.OnLinkChangeListener, AudioBlockController.OnAudioBlockTapListener {
    private List<ActivePage> activePages;

    public enum AssetType {IMAGE, AUDIO, VIDEO, TEXT_HTML};

    public class MainBasketsFetchCallback extends MainCollectionFetchCallback {
        @Override
        public void mainCollectionFetchCompleted(Basket.BasketCollection collection) {
            // The fetch can finish after the fragment has detached; a null activity means the book
            // state and buttons are left alone.
            if (getActivity() != null) {
                if (collection != null) {
                    activeBook.setRootBaskets(collection);

                    // enable the baskets button
                    enableBaskets();

                    // fetch the glossary languages so the popup will work
                    // later
                    if (enableGlossary()) {
                        // Glossary languages are requested only after a non-null basket collection
                        // arrives and enableGlossary() returns true, so the popup has data when it
                        // opens.
                        dataStore
                                .getGlossaryLanguages(new BookLanguagesFetchCallback());
                    }
                }
            }

            // This runs even when the collection is null or the activity is gone, so a failed
            // fetch never leaves the flag stuck or the menu item disabled.
            basketsTaskInProgress = false;
            // Enable button no matter what
            if (basketsItem != null) {
                basketsItem.setEnabled(true);
            }
        }
    }

    public class IconsFetchTask extends AsyncTask<Void, Void, BookIconList> {
        protected BookIconList doInBackground(Void... params) {
            // get book icons
            if ((activeBook != null) && (activeBook.getUserBook() != null)
                    && (activeBook.getUserBook().getBook() != null)) {
                return dataStore.getBookIconList(activeBook);
            } else {
                return null;
            }
        }

        protected void onPostExecute(BookIconList icons) {
            // display icons
            if (icons != null) {
                activeBook.setBookIcons(icons);
                // The view is redrawn so the newly stored icons appear.
                invalidateAnnotations();
            }
        }
    }

    public class NotesFetchTask extends AsyncTask<Void, Void, Note.NoteList> {
        /**
         * The page is fixed at construction, so results are applied to the requested page even if
         * the reader has since moved to another one.
         */
        private int absolutePageNumber;

        public NotesFetchTask(int absolutePageNumber) {
            this.absolutePageNumber = absolutePageNumber;
        }

        protected Note.NoteList doInBackground(Void... params) {
            // get notes
            Log.d("Pearson BookActivity", "Getting notes for page " + absolutePageNumber);
            Note.NoteList notes = dataStore.getNotes(activeBook, absolutePageNumber);
            return notes;
        }

        protected void onPostExecute(Note.NoteList notelist) {
            // loadNotes runs only while the fragment is attached; a null list is passed through
            // unchanged.
            if(getActivity() != null) loadNotes(notelist, absolutePageNumber);
        }
    }

    public class HighlightsFetchTask extends
            AsyncTask<Void, Void, List<Highlight>> {
        private int absolutePageNumber;

        public HighlightsFetchTask(int absolutePageNumber) {
            this.absolutePageNumber = absolutePageNumber;
        }

        protected List<Highlight> doInBackground(Void... params) {
            // get highlights
            Log.d("Pearson BookActivity", "Getting highlights for page " + absolutePageNumber);
            // Highlights are read through app.getDataStore(), not the dataStore field that the
            // note and icon tasks use.
            List<Highlight> highlights = app.getDataStore().getHighlights(
                    activeBook, absolutePageNumber);
            return highlights;
        }

        protected void onPostExecute(List<Highlight> highlights) {
            if (getActivity() != null) {
                loadHighlights(highlights, absolutePageNumber);
            }
        }
    }
    


    /**
     * Being static, the thread keeps no reference to the fragment, only to the view it serves.
     */
    private static final class TileLoadingThread extends HandlerThread {

        private MultipageAnnotatedScrollView annotationsView;

        private TileLoadingThread(MultipageAnnotatedScrollView avv) {
            // 19 is passed as the HandlerThread priority argument.
            super("TileLoadingThread", 19);
            annotationsView = avv;
        }

        @Override
        protected void onLooperPrepared() {
            // A looper exists only once the thread is prepared, so this is the earliest point at
            // which the view can be given one for tile work.
            annotationsView.setTileLoadingLooper(getLooper());
        }

        @Override
        public boolean quit() {
            // The view drops its looper before the quit, so it stops posting tile work to a looper
            // that is shutting down.
            annotationsView.setTileLoadingLooper(null);
            return super.quit();
        }
    }
}
