/*
 * Holds the state of an Android Fragment that shows a book. It takes a loaded ActiveBook through
 * LoaderManager callbacks and listens for scroll-view events, media-player progress, note,
 * highlight and link changes, and audio-block taps. Its fields hold the book's pages, a
 * main-thread Handler, popup and action-bar views, a controller with a visibility flag for each
 * annotation kind, two media-player service connections, and drag coordinates for the audio
 * player.
 */
package com.melvivik.android.etext.controller;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bignerdranch.android.view.ScrollViewController;
import com.melvivik.android.etext.R;
import com.melvivik.android.etext.datastore.AsyncTaskListener;
import com.melvivik.android.etext.datastore.DataStore;
import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.model.ActivePage;
import com.melvivik.android.etext.service.MediaPlayerService;
import com.melvivik.android.etext.service.MediaPlayerService1;
import com.melvivik.android.etext.util.Log;
import com.melvivik.android.etext.view.MultipageAnnotatedScrollView;
import com.melvivik.android.etext.view.PDFView;
import com.melvivik.android.etext.view.PopupIndicatorTriangle;
import com.solvalio.android.pdfViewer.fonts.StandardFontTF;
import java.util.HashMap;
import java.util.List;

/**
 * Implementing every listener interface itself lets the loader, the scroll view, the media player
 * service and the three annotation controllers all report to this one object.
 */
public class BookFragment extends Fragment implements

LoaderManager.LoaderCallbacks<ActiveBook>,

ScrollViewController.ScrollViewEventListener,

MediaPlayerService.MediaPlayerProgressListener,

NoteController.OnNoteChangeListener,

HighlightController.OnHighlightChangeListener,

LinkController.OnLinkChangeListener,

AudioBlockController.OnAudioBlockTapListener


{
    // Data
    private DataStore dataStore;
    /**
     * Pages of the currently loaded book, typed as ActivePage, kept next to the DataStore they
     * come from.
     */
    private List<ActivePage> activePages;

    // Various helpful members
    private Handler mainThreadHandler;
    /**
     * Starts false by Java default, so the fragment can tell whether it has already set up its
     * loader.
     */
    private boolean isLoaderInitialized;

    // UI elements
    private View fragmentView = null;
    
    //popup
    private PopupIndicatorTriangle popupTriangle;
    /**
     * A LinearLayout popup that sits alongside the triangle indicator declared just above.
     */
    private LinearLayout deletePopup;

    // Action bar
    private ActionBar ab;

    // Link variables =================================================
    private LinkController lc;
    /**
     * Starts false by Java default, like the other annotation flags below.
     */
    private boolean linksShowing;

    // Note variables=================================================
    private NoteController nc;
    private boolean notesShowing;

    // Audio variables ================================================
    private RelativeLayout audioControls;
    /**
     * Typed as the plain ServiceConnection interface, so any connection implementation can be
     * assigned here.
     */
    private ServiceConnection mediaPlayerServiceConnection;

    // Highlight variables=============================================
    private HighlightController hc;
    private boolean highlightsShowing;

    // Track whether to display cover art section of book
    private boolean isViewingCoverPage = false;

    // Audio Drawer and player controls setup
    private RelativeLayout audioplayerview;
    /**
     * A second connection, separate from mediaPlayerServiceConnection, matching the two media
     * player service classes imported above.
     */
    private ServiceConnection mediaPlayerServiceConnection1;

    // For Dragging Audio Player
    protected int orgX;
    /**
     * These fields are protected rather than private, so subclasses and classes in the same
     * package can read and change the drag coordinates.
     */
    protected int orgY;
    protected int offsetX;
    protected int offsetY;
}
