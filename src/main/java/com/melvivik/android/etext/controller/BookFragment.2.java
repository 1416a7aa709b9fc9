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
    private ActiveBook activeBook;
    private List<ActivePage> activePages;
    private HashMap<ActivePage, BASetBookmarkCompletion> bookmarkTasks;

    // Various helpful members
    private Handler mainThreadHandler;
    private HandlerThread tileLoadingThread;
    private Runnable metricsTask;
    private String audioTextPath;
    private boolean landscape;
    private PearsonApplication app;
    private AsyncTaskListener taskListener;
    private boolean isWaitingForVisibleAnnotationsFragment;
    private BookFragmentConnectivityReceiver connectivityReciever;
    private boolean isLoaderInitialized;
    private boolean wasViewingRightPage;
    protected boolean isAttached;

    // UI elements
    private View fragmentView = null;
    private RelativeLayout mainView;
    private ImageButton pageLeft;
    private ImageButton pageRight;
    private MultipageAnnotatedScrollView annotationsView;
    private ProgressBar loadingIndicator;
    private ViewStub coverPageStub;
    private ViewGroup coverPageLayout;
    private PDFView coverPageView;
    
    //popup
    private PopupIndicatorTriangle popupTriangle;
    private LinearLayout deletePopup;

    // Action bar
    private ActionBar ab;
    private boolean showActionBar;
    private Runnable actionBarRunnable;
    private long actionBarHideDelay;

    private ScrollViewController<MultipageAnnotatedScrollView> svc;

    // Link variables =================================================
    private LinkController lc;
    private boolean linksShowing;

    // Note variables=================================================
    private NoteController nc;
    private boolean notesShowing;

    // Audio variables ================================================
    private RelativeLayout audioControls;
    private boolean audioControlsExpanded;
    private MediaPlayerService mediaPlayerService;
    private ServiceConnection mediaPlayerServiceConnection;
    private int seekTo;

    // Highlight variables=============================================
    private HighlightController hc;
    private boolean highlightsShowing;

    // Track whether to display cover art section of book
    private boolean isViewingCoverPage = false;

    // Audio Drawer and player controls setup
    private RelativeLayout audioplayerview;

    private TextView audioplayerdonetag;
    private MediaPlayerService1 mediaPlayerService1;
    private ServiceConnection mediaPlayerServiceConnection1;
    private ProgressBar audioLoading1;
    private ImageButton audioPlay1;
    private ImageButton audioStop1;
    private SeekBar audioScrubber1;
    private TextView audioTimeElapsed1;
    private TextView audioTimeTotal1;
    private String audioUrl1;
    private int seekTo1;

    // For Dragging Audio Player
    protected int orgX;
    protected int orgY;
    protected int offsetX;
    protected int offsetY;
    private TextView audiomenutext1;
    private AudioBlockController bc;

    private BroadcastReceiver visibleAnnotationsChangedListener;

    private static final class TileLoadingThread extends HandlerThread {
        private MultipageAnnotatedScrollView annotationsView;

        private TileLoadingThread(MultipageAnnotatedScrollView annotationsView) {
            super("TileLoadingThread", Process.THREAD_PRIORITY_LOWEST);
            this.annotationsView = annotationsView;
        }

        @Override
        protected void onLooperPrepared() {
            annotationsView.setTileLoadingLooper(getLooper());
        }

        @Override
        public boolean quit() {
            annotationsView.setTileLoadingLooper(null);
            return super.quit();
        }
    }

 // ================================================ Fragment Methods ================================================ //

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.book_activity, container, false);
        
        // mainView is the main layout of the book screen.
        mainView = (RelativeLayout)fragmentView.findViewById(R.id.book_main_view);
        
        
        // pageLeft is the back button.
        pageLeft =  (ImageButton)fragmentView.findViewById(R.id.book_page_left);

        pageRight = (ImageButton)fragmentView.findViewById(R.id.book_page_right);

        // The loading wheel.
        loadingIndicator = (ProgressBar)fragmentView.findViewById(R.id.book_loading_indicator);

        coverPageStub = (ViewStub)fragmentView.findViewById(R.id.book_cover_page_stub);
        
        // audioplayerview is the whole audio player panel.
        audioplayerview = (RelativeLayout) fragmentView.findViewById(R.id.audio_controls);
        // Moves the player to the center of the screen initially. 
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) audioplayerview.getLayoutParams();
        params.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
        audioplayerview.setLayoutParams(params);

        
        // Title text of the player; dragging it moves the whole player.
        audiomenutext1 = (TextView) fragmentView.findViewById(R.id.audio_player_title1);
        
        audiomenutext1.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {

                Rect rectgle = new Rect();
                Window window = getActivity().getWindow();
                window.getDecorView().getWindowVisibleDisplayFrame(rectgle);

                // -- Capture finger coordinates and set change in x/y. Move view accordingly.
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    orgX = (int) event.getX();
                    orgY = (int) event.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    offsetX = (int) event.getRawX() - orgX;
                    offsetY = (int) event.getRawY() - orgY;
                    
                    if (offsetX + audioplayerview.getWidth() > rectgle.right)
                        offsetX = rectgle.right - audioplayerview.getWidth();
                    if (offsetX < 0)
                        offsetX = rectgle.left;

                    if (offsetY + audioplayerview.getHeight() > rectgle.bottom)
                        offsetY = rectgle.bottom - audioplayerview.getHeight();
                    if (offsetY < rectgle.top)
                        offsetY = rectgle.top;

                    audioplayerview.setTranslationX(offsetX-(rectgle.right/2)+(audioplayerview.getWidth()/2));
                    audioplayerview.setTranslationY(offsetY-((rectgle.bottom+rectgle.top)/2-(audioplayerview.getHeight()/2)));
                    break;
                default:
                    break;
                }
                return true;
            }
        });

        // The "Done" tag of the player. Click to stop the audio and hide the player.
        audioplayerdonetag = (TextView)fragmentView.findViewById(R.id.audio_player_done_tag);

        // Audio loading indicator, hidden initially.
        audioLoading1 = (ProgressBar) fragmentView.findViewById(R.id.audio_loading);
        audioLoading1.setVisibility(View.INVISIBLE);

        // Initialize the Play button within the audioplayer
        audioPlay1 = (ImageButton) fragmentView.findViewById(R.id.audio_play_pause);
        audioPlay1.setVisibility(View.VISIBLE);
        audioPlay1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mediaPlayerService1 != null) {
                    if (mediaPlayerService1.isPlayingAudio()) {
                        if (mediaPlayerService1 != null) {
                            mediaPlayerService1.pause();
                            seekTo1 = mediaPlayerService1.getCurrentPosition();
                            audioPlay1.setImageResource(R.drawable.audio_controls_play);
                        }
                    } else {
                        audioPlay1.setImageResource(R.drawable.audio_controls_pause);
                        if (!mediaPlayerService1.resume()) {
                            seekTo1 = 0;
                            playAudio1(audioUrl1);
                        }
                    }
                }
            }
        });

        // Initialize the Stop button
        audioStop1 = (ImageButton) fragmentView.findViewById(R.id.audio_stop);
        audioStop1.setVisibility(View.VISIBLE);
        audioStop1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                stopAudio1();
            }
        });

        // Initialize the SeekBar
        audioScrubber1 = (SeekBar) fragmentView.findViewById(R.id.audio_scrubber);
        audioScrubber1.setVisibility(View.VISIBLE);
        audioScrubber1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    seekTo1 = progress;
                    mediaPlayerService1.seekTo(progress);
                }
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.d("Pearson BookActivity", "Stopped tracking touch, resuming");
                resumeAudio1();
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
                if (mediaPlayerService1 != null) mediaPlayerService1.pause();
            }
        });

        // Initialize the time displays
        audioTimeElapsed1 = (TextView) fragmentView.findViewById(R.id.audio_time_elapsed);
        audioTimeElapsed1.setVisibility(View.VISIBLE);
        audioTimeElapsed1.setText(R.string.default_audio_time);
        audioTimeTotal1 = (TextView) fragmentView.findViewById(R.id.audio_time_total);
        audioTimeTotal1.setVisibility(View.VISIBLE);
        audioTimeTotal1.setText(R.string.default_audio_time);

        audioplayerdonetag.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                stopAudio1();
                audioplayerview.setVisibility(View.INVISIBLE);
            }
        });

        // create a cover page if needed
        if (isViewingCoverPage) displayCoverPage(1);

        // Init the main scrolling panel
        annotationsView = (MultipageAnnotatedScrollView)fragmentView.findViewById(R.id.book_annotations);
        annotationsView.setActivePages(activePages);
        annotationsView.setShowLinks(linksShowing);
        annotationsView.setShowNotes(notesShowing);
        annotationsView.setShowHighlights(highlightsShowing);

        if (!activePages.isEmpty()) {
            setPageViewMetrics();
            annotationsView.invalidate();
        }

        return fragmentView;
    }

    @Override
    public void onDestroyView() {
        // Reset to starting condition
        fragmentView = null;
        mainView = null;
        popupTriangle = null;
        pageLeft = null;
        pageRight = null;
        annotationsView = null;
        loadingIndicator = null;
        coverPageStub = null;
        coverPageLayout = null;
        coverPageView = null;
        audioControls = null;
        popupTriangle = null;
        audioControlsExpanded = false;
        svc = null;
        deletePopup = null;
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Activity activity = getActivity();
        landscape=(getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE);

        bookmarkTasks =new HashMap<ActivePage, BASetBookmarkCompletion>();
        Context appContext = activity.getApplicationContext();
        app = (PearsonApplication)activity.getApplication();
        dataStore = app.getDataStore();
        connectivityReciever = new BookFragmentConnectivityReceiver();

        annotationsView.setDataStore(dataStore);
        activeBook = app.getCurrentBook();

        //Init the Note Controller and attach the annotations view to it.
        if (nc == null) {
            nc = new NoteController(appContext, annotationsView);
            nc.setOnNoteChangeListener(this);
        }
        nc.setAnnotationsView(annotationsView);
        
        if (hc == null) {
            hc = new HighlightController(appContext, annotationsView, dataStore, activeBook);
            hc.setOnHighlightChangeListener(this);
        }
        hc.setAnnotationsView(annotationsView);

        if (lc == null) {
            lc = new LinkController(activity, annotationsView);
            lc.setOnLinkChangeListener(this);
        }
        lc.setAnnotationsView(annotationsView);

        if (bc == null) {
            bc = new AudioBlockController(activity, annotationsView);
            bc.setOnAudioBlockTapListener(this);
        }
        bc.setAnnotationsView(annotationsView);

        // Init the actionBar
        ab = activity.getActionBar();
        ab.hide();
        showActionBar = false;
        ab.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent_black)));
        ab.setCustomView(R.layout.book_actionbar);
        int options = ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP
                | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM;
        ab.setDisplayOptions(options);

        setupActionBarLabels(activeBook);

        // Init the task that hides the action bar after a delay.
        mainThreadHandler = new Handler();
        actionBarRunnable = new Runnable() {
            public void run() {
                Log.d("Pearson BookActivity", "ActionBarRunnable fired");
                moveAudioControls(false);
                ab.hide();
            }
        };
        actionBarHideDelay = 3000;

        // onClickListeners for page turn nav buttons
        pageLeft.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                removeAnnotationControls(false);
                previousPage();
            }
        });

        pageRight.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                removeAnnotationControls(false);
                nextPage();
            }
        });

        // Init the BroadcastReceiver that listens for annotation visibility changes
        visibleAnnotationsChangedListener = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean setting;

                if (intent.hasExtra("Show Links")) {
                    setting = intent.getBooleanExtra("Show Links", false);
                    linksShowing = setting;
                } else if (intent.hasExtra("Show Notes")) {
                    setting = intent.getBooleanExtra("Show Notes", false);
                    notesShowing = setting;
                } else if (intent.hasExtra("Show Highlights")) {
                    setting = intent.getBooleanExtra("Show Highlights", false);
                    highlightsShowing = setting;
                }

                if (annotationsView != null) {
                    annotationsView.setShowLinks(linksShowing);
                    annotationsView.setShowNotes(notesShowing);
                    annotationsView.setShowHighlights(highlightsShowing);

                    annotationsView.invalidate();
                }
            }
        };
        if (isWaitingForVisibleAnnotationsFragment) {
            activity.registerReceiver(visibleAnnotationsChangedListener, new IntentFilter("Annotation Visibility Changed"));
        }

        // Init Loading Indicator
        taskListener = new AsyncTaskListener() {
            public void taskStarted() {
                showLoadingIndicator();
            }
            public void taskCompleted() {
                hideLoadingIndicator();
            }
        };

        // Set the TTF asset manager
        StandardFontTF.mAssetMgr = activity.getAssets();

        // init the task that sets the metrics
        metricsTask = new Runnable() {
            public void run() {
                setPageViewMetrics();
            }
        };

        // Determine whether this is a new book or resuming a book
        int userBookId = activity.getIntent().getIntExtra("USER_BOOK_ID", -1);
        if (userBookId != -1) {
            if (activeBook != null && activeBook.getUserBook() != null &&
                activeBook.getUserBook().getUserBookId() == userBookId && activeBook.getUserBook().getBook() != null &&
                activeBook.getUserBook().getBook().getAudioTextPath() != null) {
                audioTextPath = activeBook.getUserBook().getBook().getAudioTextPath();
            }

            if (!isLoaderInitialized ||
                dataStore.getCoverArtLoaded().equals("COVER_ART_LOADING")) {

                // Start up a loader to load the book
                showLoadingIndicator();
                Bundle args = new Bundle();
                args.putInt("USER_BOOK_ID", userBookId);
                LoaderManager lm = getActivity().getLoaderManager();
                lm.initLoader(0, args, this);
                isLoaderInitialized = true;
                
                
            } else {
                dataStore.setCoverArtLoaded("COVER_ART_LOADED");
                
                dataStore.getLastAccessedAbsolutePageNumberForBook(activeBook);

                // Show the same page that was showing before
                if (wasViewingRightPage) {
                    wasViewingRightPage = false;
                    displayPageOffsetFromCurrent(1);
                } else {
                    displayPageOffsetFromCurrent(0);
                }
            }
        } else {
            if (activeBook != null) {

                dataStore.setCoverArtLoaded("COVER_ART_LOADED");
                
                if (activeBook.getUserBook() != null && activeBook.getUserBook().getBook() != null &&
                    activeBook.getUserBook().getBook().getAudioTextPath() != null) {
                    audioTextPath = activeBook.getUserBook().getBook().getAudioTextPath();
                }
                displayPageOffsetFromCurrent(0);
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        for (ActivePage ap : activePages) {
            ap.getTileProvider().getTileCache().clearLowPriority();
        }

        if (mediaPlayerService != null) {
            mediaPlayerService.setMediaPlayerProgressListener(null);
            getActivity().unbindService(mediaPlayerServiceConnection);
            mediaPlayerService = null;
        }
        //Additional Media Player Service (for audio drawer)
        if (mediaPlayerService1 != null) {
            mediaPlayerService1.setMediaPlayerProgressListener(null);
            getActivity().unbindService(mediaPlayerServiceConnection1);
            mediaPlayerService1 = null;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Intent intent = new Intent(activity, MediaPlayerService.class);
        activity.startService(intent);
        activity.bindService(intent, mediaPlayerServiceConnection, Context.BIND_AUTO_CREATE);
        //Additional Media Player Service (for audio drawer)
        Intent intent1 = new Intent(activity, MediaPlayerService1.class);
        activity.startService(intent1);
        activity.bindService(intent1, mediaPlayerServiceConnection1, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStart() {
        super.onStart();
       //Reciever is filtered for connectivity changes
        getActivity().registerReceiver(connectivityReciever, ConnectivityBroadcastReceiver.createConnectivityIntentFilter());

        PearsonApplication mylocalappref=(PearsonApplication)getActivity().getApplication();
        // Send a PowerSchool user who is not logged in online back to the login screen
        if (mylocalappref!=null&&(dataStore!=null)&&(!mylocalappref.isUserLoggedInOnline())&&(!dataStore.isOffline()))
        {
        	String appType = mylocalappref.getSharedPreferences("POWERSCHOOLPREFERENCES", Context.MODE_PRIVATE).getString("APPTYPE", "");
            if (mylocalappref.isRumba()&&mylocalappref.isPowerSchoolMode()&&mylocalappref.isPowerRumba()&&(appType!=null)&&(appType.equalsIgnoreCase("PowerSchool")))
            {
                Intent loginpageintent=new Intent(getActivity(), com.melvivik.android.etext.controller.LoginActivity.class);
                loginpageintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
                Toast.makeText(getActivity(), R.string.you_need_login_again_online, Toast.LENGTH_LONG).show();
                startActivity(loginpageintent);
            }
        }
        tileLoadingThread = new TileLoadingThread(annotationsView);
        tileLoadingThread.start();
        annotationsView.resumeBackgroundLoading();
    }

    @Override
    public void onStop() {
        super.onStop();
        getActivity().unregisterReceiver(connectivityReciever);
        isAttached=false;
        if (mediaPlayerService != null) mediaPlayerService.stopAudio();
        // MP Drawer addition
        if (mediaPlayerService1 != null && audioplayerview.getVisibility() == View.VISIBLE) {
            stopAudio1();
        }

        annotationsView.pauseBackgroundLoading();

        if (tileLoadingThread != null) {
            tileLoadingThread.quit();
            tileLoadingThread = null;
        }
    }
}
