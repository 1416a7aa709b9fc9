/*
 * Declares a fragment that acts as the loader callback for an ActiveBook and as the listener for
 * scroll-view events, note, highlight and link changes, media player progress and audio block
 * taps, so those controllers and services report back to it. It keeps the list of active pages,
 * two flags for a rotated media book and an active audio flow, and a listener for an alert
 * dialog's dismissal. A nested notes-report callback handles a finished notes report fetch by
 * writing a debug log entry.
 */
package com.melvivik.android.etext.controller;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bignerdranch.android.view.ScrollViewController;
import com.melvivik.android.etext.R;
import com.melvivik.android.etext.datastore.DataStore;
import com.melvivik.android.etext.datastore.SpeechFetchTask;
import com.melvivik.android.etext.datastore.UnknownAssetResult;
import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.model.ActivePage;
import com.melvivik.android.etext.model.Basket;
import com.melvivik.android.etext.model.BookIconList;
import com.melvivik.android.etext.model.Chapter;
import com.melvivik.android.etext.model.Course;
import com.melvivik.android.etext.model.Flow;
import com.melvivik.android.etext.model.FlowContainer;
import com.melvivik.android.etext.model.Note;
import com.melvivik.android.etext.service.MediaPlayerService;
import com.melvivik.android.etext.util.Log;
import com.melvivik.android.etext.view.MultipageAnnotatedScrollView;
import com.melvivik.android.etext.webservice.callbacks.ChapterFetchCallback;
import com.melvivik.android.etext.webservice.callbacks.CourseListCallback;
import com.melvivik.android.etext.webservice.callbacks.MainCollectionFetchCallback;
import com.melvivik.android.etext.webservice.callbacks.NotesReportCallback;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The interactive view that shows a display page from a book;
 * events on this page trigger the UI for the other views:
 * tapping on links, search, annotations.
 */
public class BookFragment extends Fragment
    implements LoaderManager.LoaderCallbacks<ActiveBook>,
        ScrollViewController.ScrollViewEventListener,
        NoteController.OnNoteChangeListener, HighlightController.OnHighlightChangeListener,
        LinkController.OnLinkChangeListener, MediaPlayerService.MediaPlayerProgressListener,
        AudioBlockController.OnAudioBlockTapListener {

    private List<ActivePage> activePages; // pages active for either single or 2up view
    /**
     * Flag for a rotated media book; like any boolean field it starts as false until set.
     */
    private boolean mediaBookRotated;
    /**
     * Flag for an active audio flow; it also starts as false.
     */
    private boolean audioFlowActive;

    /**
     * Listener for the dismissal of a SimpleAlertDialogFragment; it stays null until assigned.
     */
    private SimpleAlertDialogFragment.OnDismissListener finishingDismissListener;

    /**
     * Subclass of NotesReportCallback that overrides only the completion hook.
     */
    private class BookNotesReportCallback extends NotesReportCallback {

        @Override
        public void notesReportFetchCompleted(Note.NoteList n) {
            // Success is only logged; the fetched note list n is neither stored nor passed on.
            Log.d("Pearson BookActivity", "Notes Report fetched successfully");
        }
    }
}
