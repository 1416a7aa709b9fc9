/*
 * Holds the state of a fragment that takes an ActiveBook from a loader and also listens for scroll
 * events, media playback progress, note, highlight and link changes, and audio block taps. Its
 * fields keep three visibility flags, a history of visited page numbers for going back, an action
 * bar reference and the list of active pages.
 */
package com.melvivik.android.etext.controller;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Loader;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bignerdranch.android.view.ScrollViewController;
import com.bignerdranch.android.view.tiled.TileCache;
import com.bignerdranch.android.view.tiled.TileIdentifier;
import com.melvivik.android.etext.R;
import com.melvivik.android.etext.datastore.AsyncTaskListener;
import com.melvivik.android.etext.datastore.DataStore;
import com.melvivik.android.etext.datastore.DataStoreBook;
import com.melvivik.android.etext.datastore.LaunchBookLoader;
import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.model.ActivePage;
import com.melvivik.android.etext.model.Highlight;
import com.melvivik.android.etext.model.Note;
import com.melvivik.android.etext.model.Page;
import com.melvivik.android.etext.model.Region;
import com.melvivik.android.etext.service.MediaPlayerService;
import com.melvivik.android.etext.service.MediaPlayerService1;
import com.melvivik.android.etext.util.Log;
import com.melvivik.android.etext.view.MultipageAnnotatedScrollView;
import com.melvivik.android.etext.view.PDFView;
import com.solvalio.android.pdfProcess.PDFPage;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Each implemented interface makes this one fragment the callback target for a different source,
 * so loader, scroll, playback and annotation events all arrive here.
 */
public class BookFragment extends Fragment implements LoaderManager.LoaderCallbacks<ActiveBook>,
        ScrollViewController.ScrollViewEventListener, MediaPlayerService.MediaPlayerProgressListener,
        NoteController.OnNoteChangeListener, HighlightController.OnHighlightChangeListener,
        LinkController.OnLinkChangeListener, AudioBlockController.OnAudioBlockTapListener {

    /**
     * Like the two flags below it, this starts false by Java default until code sets it.
     */
    private boolean notesShowing;
    private boolean highlightsShowing;
    private boolean linksShowing;

    /**
     * Declared with the raw Stack type, so values read back come out as Object and need a cast to
     * Integer.
     */
    private Stack pagenoNavHistoryStack = new Stack<Integer>();// to save the page history of user interaction for back
                                                               // navigation
    private ActionBar ab;

    /**
     * Has no initializer, so it is null until assigned.
     */
    private List<ActivePage> activePages;
}
