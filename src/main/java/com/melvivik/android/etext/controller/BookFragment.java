/*
 * Runs the full-screen book reader. A Loader opens the book, and the reader shows one page or a
 * landscape two-page spread in a tiled, annotated scroll view, with read-aloud audio, notes,
 * highlights, bookmarks and links drawn on top. Every page change ends in
 * displayPageWithAbsolutePageNumber, which rebuilds the shared activePages list and asks the
 * DataStore for each page's PDF. BABookPagePdfFetchCompletion then shows the page and starts the
 * notes, highlights and links fetch tasks. Two bound media services run side by side: one plays
 * read-aloud flows synchronized with page words, the other plays standalone audio assets in a
 * draggable panel, and each play path stops the other player first. Child screens are opened with
 * numeric request codes and handled in onActivityResult, and a connectivity receiver switches
 * menus, annotations and audio controls between online and offline modes.
 */
package com.melvivik.android.etext.controller;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;
import android.text.Html;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bignerdranch.android.view.ScrollViewController;
import com.bignerdranch.android.view.tiled.TileCache;
import com.bignerdranch.android.view.tiled.TileIdentifier;
import com.melvivik.android.etext.R;
import com.melvivik.android.etext.analytics.GAManager;
import com.melvivik.android.etext.controller.baskets.ContentListActivity;
import com.melvivik.android.etext.controller.notesmanager.NotesManagerActivity;
import com.melvivik.android.etext.controller.search.SearchActivity;
import com.melvivik.android.etext.controller.settings.SettingsActivity;
import com.melvivik.android.etext.database.asynctasks.DeleteNote;
import com.melvivik.android.etext.database.asynctasks.SaveNote;
import com.melvivik.android.etext.datastore.AsyncTaskListener;
import com.melvivik.android.etext.datastore.DataStore;
import com.melvivik.android.etext.datastore.DataStoreBook;
import com.melvivik.android.etext.datastore.LaunchBookLoader;
import com.melvivik.android.etext.datastore.SpeechFetchTask;
import com.melvivik.android.etext.datastore.UnknownAssetResult;
import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.model.ActivePage;
import com.melvivik.android.etext.model.Basket;
import com.melvivik.android.etext.model.Block;
import com.melvivik.android.etext.model.BookIconList;
import com.melvivik.android.etext.model.Bookmark;
import com.melvivik.android.etext.model.Chapter;
import com.melvivik.android.etext.model.Course;
import com.melvivik.android.etext.model.Flow;
import com.melvivik.android.etext.model.FlowContainer;
import com.melvivik.android.etext.model.Highlight;
import com.melvivik.android.etext.model.Language;
import com.melvivik.android.etext.model.Note;
import com.melvivik.android.etext.model.Page;
import com.melvivik.android.etext.model.Region;
import com.melvivik.android.etext.model.UserBook;
import com.melvivik.android.etext.model.Word;
import com.melvivik.android.etext.service.MediaPlayerService;
import com.melvivik.android.etext.service.MediaPlayerService1;
import com.melvivik.android.etext.util.Log;
import com.melvivik.android.etext.view.AnnotatedScrollView;
import com.melvivik.android.etext.view.DialogHelper;
import com.melvivik.android.etext.view.MultipageAnnotatedScrollView;
import com.melvivik.android.etext.view.PDFView;
import com.melvivik.android.etext.view.PopupIndicatorTriangle;
import com.melvivik.android.etext.webservice.PearsonWebService;
import com.melvivik.android.etext.webservice.callbacks.BasketEntriesFetchCallback;
import com.melvivik.android.etext.webservice.callbacks.BookMoreInfoCallback;
import com.melvivik.android.etext.webservice.callbacks.BookmarkFetchCallback;
import com.melvivik.android.etext.webservice.callbacks.ChapterFetchCallback;
import com.melvivik.android.etext.webservice.callbacks.CourseListCallback;
import com.melvivik.android.etext.webservice.callbacks.DeleteNoteCallback;
import com.melvivik.android.etext.webservice.callbacks.LanguagesFetchCallback;
import com.melvivik.android.etext.webservice.callbacks.LoginProcessCallback;
import com.melvivik.android.etext.webservice.callbacks.MainCollectionFetchCallback;
import com.melvivik.android.etext.webservice.callbacks.NotesReportCallback;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.android.pdfViewer.fonts.StandardFontTF;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Stack;
import java.util.concurrent.TimeUnit;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import roboguice.util.RoboAsyncTask;

/**
 * Implements the loader, scroll, media-progress and annotation-controller callbacks itself, so the
 * loader, the scroll controller, the read-aloud service and the note, highlight, link and
 * audio-block controllers all call straight back into this fragment. The host Activity's
 * Application must be the app's Application subclass, because onActivityCreated casts it to reach
 * the DataStore and the current book.
 */
public class BookFragment extends Fragment 
		implements 
				LoaderManager.LoaderCallbacks<ActiveBook>, 
	            ScrollViewController.ScrollViewEventListener, 
	            MediaPlayerService.MediaPlayerProgressListener,
	            NoteController.OnNoteChangeListener,
	            HighlightController.OnHighlightChangeListener,
	            LinkController.OnLinkChangeListener,
	            AudioBlockController.OnAudioBlockTapListener {
	
	private View fragmentView = null;
	private boolean isViewingCoverPage = false;
	/**
	 * Set while ShowFirstPageTask is running. onDestroy cancels it, and both onPostExecute and
	 * onCancelled set it back to null.
	 */
	private ShowFirstPageTask currentShowFirstPageTask = null;
	/**
	 * Back-navigation history of absolute page numbers. Each caller drops the bottom entry before
	 * pushing when it already holds five, so at most five pages are kept, and a page is not pushed
	 * when it equals the current top.
	 */
	private Stack pagenoNavHistoryStack = new Stack();
	private final int LastPageHistorySizeLimit = 5;
	
	/**
	 * Request codes for startActivityForResult. The call sites and onActivityResult use the same
	 * numbers written as literals: 0 page selector, 1 content list, 2 annotation visibility popup,
	 * 3 note editor, 4 search, 5 settings, 6 notes manager, 7 download/more info.
	 */
	private static final int PAGE_SELECTOR = 0;
	private static final int CONTENT_MANAGER = 1;
	private static final int PAGE_ANNOTATION_SELECTOR = 2;
	private static final int NOTE_EDITOR = 3;
    private static final int SEARCH = 4;
    private static final int SETTINGS = 5;
    private static final int NOTES_MANAGER = 6;
    private static final int MORE_INFO = 7;

    private static final String TAG = "Reader BookActivity";
    protected boolean isAttached;
	
	// Flags
	private boolean landscape;
	/**
	 * Flag that onTap checks and clears. Both of its branches show the bar and restart the hide
	 * timer.
	 */
	private boolean showActionBar;
	private boolean isViewingTwoPageLayout;
	/**
	 * Milliseconds before actionBarRunnable hides the action bar. onActivityCreated sets it to
	 * 3000.
	 */
	private long actionBarHideDelay;
	/**
	 * True while a course change refetches the main basket collection. enableBaskets keeps the
	 * basket item disabled until MainBasketsFetchCallback clears the flag.
	 */
	private boolean basketsTaskInProgress;
	/**
	 * Touch-down point inside the audio panel's title, in the title view's own coordinates. It is
	 * subtracted from raw finger positions while dragging.
	 */
	protected int orgX, orgY;
    /**
     * Target left/top edge of the dragged audio panel in screen coordinates, after clamping to the
     * visible display frame.
     */
    protected int offsetX, offsetY;
	
	// Application Controllers
	private ScrollViewController<MultipageAnnotatedScrollView> svc;
	private AsyncTaskListener taskListener;
	/**
	 * Re-runs setPageViewMetrics through mainThreadHandler. It is posted after every page fetch
	 * and again whenever the view or content size is not known yet.
	 */
	private Runnable metricsTask;
    private Runnable actionBarRunnable;
    private BookFragmentConnectivityReceiver connectivityReciever;
    private BroadcastReceiver visibleAnnotationsChangedListener;
    /**
     * Pending bookmark requests, one per ActivePage. While any visible page is in this map the
     * bookmark button ignores taps, and BASetBookmarkCompletion removes its own page when the
     * request finishes either way.
     */
    private HashMap<ActivePage, BASetBookmarkCompletion> bookmarkTasks;
    
    // Action bar fields
    private ActionBar ab;
    
    // Toggle buttons on the action bar
 	private MenuItem twoPageItem;
    private MenuItem pageLabel;
    private MenuItem bookmarkItem;
    private MenuItem downloadsItem;
    private MenuItem basketsItem;
    private MenuItem viewItem;
    private MenuItem searchItem;
    private MenuItem settingsItem;
    private MenuItem glossaryItem;
    private MenuItem notesItem;
    private MenuItem historyItem;
    private MenuItem helpItem;
	
	// Pagination controls
	private ImageButton pageLeft;
	private ImageButton pageRight;

    /**
     * Set when the two-page alignment stepped back one page because the requested page was the
     * right half of a spread. When the view is recreated or the spread toggle is turned off, the
     * code reads it to come back to that right page.
     */
    private boolean wasViewingRightPage;
	
	// Media controllers
    private DialogFragment videoDialog;
    /**
     * True while the annotation visibility popup (request code 2) is open. onActivityCreated
     * re-registers the visibility receiver when the view is recreated during that time.
     */
    private boolean isWaitingForVisibleAnnotationsFragment;
	/**
	 * Created in onStart and quit in onStop. A HandlerThread cannot be started twice, so every
	 * start/stop cycle gets a new one.
	 */
	private HandlerThread tileLoadingThread;
	
    /**
     * Set by followLink and followLinksOffline. The next long press that would show the
     * new-annotation popup clears it instead.
     */
    private boolean followingLink;

	// Book attributes
	private DataStore dataStore;
    private PearsonApplication app;
	/**
	 * The loaded book, taken from the application at view creation and replaced by the loader
	 * result. Most page, annotation and audio code reads it, and much of that code does not check
	 * it for null.
	 */
	private ActiveBook activeBook;
	/**
	 * The read-aloud flow that is playing or paused. Progress ticks map positions to blocks and
	 * words of this flow, and stopSpeech and clearSpeech reset it to null.
	 */
	private Flow activeFlow;
	/**
	 * First page of the cover-art PDF. ShowFirstPageTask sets it in the background, and the tap
	 * that dismisses the cover sets it back to null.
	 */
	private PDFPage coverPage;
    private MultipageAnnotatedScrollView annotationsView;
    
    private AudioBlockController bc;
    /**
     * The one or two pages on screen, in left-to-right order. The same list object is handed to
     * the annotations view, so clearing and refilling it in displayPageWithAbsolutePageNumber also
     * changes what the view holds.
     */
    private List<ActivePage> activePages = new ArrayList<>();
    
	private Handler mainThreadHandler;
	private ProgressBar loadingIndicator;
	private TextView pageLabelTextView;
	/**
	 * Bookmark state shown on the toolbar. Each page load sets it from the page, and a tap flips
	 * it before the request finishes; BASetBookmarkCompletion flips it back on failure.
	 */
	private boolean bookmarked = false;
	/**
	 * Set asynchronously by mediaPlayerServiceConnection, so it stays null until the bind
	 * completes and after onDetach.
	 */
	private MediaPlayerService mediaPlayerService;
	private ImageButton audioPlay;
	private ImageButton audioStop;
	private RelativeLayout audioControls;
	/**
	 * Base location prepended to each flow's clip source in playFlow. It comes from the book
	 * record, either in onActivityCreated or in onLoadFinished.
	 */
	private String audioTextPath;
	private ProgressBar audioLoading;
	private TextView audioClipCount;
	private TextView audioTimeElapsed;
	private TextView audioTimeTotal;
	private SeekBar audioScrubber;
	private View noteViewer = null;
	private HighlightController hc;
	private LinkController lc;
	private NoteController nc;
	private PopupIndicatorTriangle popupTriangle = null;
    private TextView noteTextView = null;
    private TextView noteViewerTitle = null;
    private LinearLayout newAnnotationPopup = null;
    private LinearLayout deletePopup = null;
    private RelativeLayout mainView;
    private boolean mediaBookRotated = false;

    private boolean notesShowing = true;
    private boolean highlightsShowing = true;
    private boolean linksShowing = true;
	private PDFView coverPageView;
    private ViewGroup coverPageLayout;
    private ViewStub coverPageStub;
	private boolean isLoaderInitialized = false;

	/**
	 * Single listener for the secondary player. It drives the spinner, the scrubber and the time
	 * labels of the draggable audio panel.
	 */
	private AudioPlayerProgressListener audioprogresslistener = new AudioPlayerProgressListener();
	private RelativeLayout audioplayerview;
	private ImageButton audioPlay1;
	private ProgressBar audioLoading1;
	private TextView audioTimeTotal1;
	private TextView audiomenutext1;
	private ImageButton audioStop1;
	private TextView audioTimeElapsed1;
	private String audioUrl1;
	private SeekBar audioScrubber1;
	/**
	 * Expanded state of the read-aloud strip, set by expandAudioControls. It is reset when
	 * playback completes and when the view is destroyed.
	 */
	private boolean audioControlsExpanded;
	/**
	 * True between startSpeechPlayback and stopSpeech or a configuration change. While it is true,
	 * long presses do not open the new-annotation popup.
	 */
	private boolean audioFlowActive = false;
	private MediaPlayerService1 mediaPlayerService1;
	/**
	 * Resume position of the secondary player in ms. Pausing records it, stopAudio1 sets it to 0,
	 * and playAudio1 passes it as the start offset.
	 */
	private int seekTo1;
	/**
	 * Start or resume offset of read-aloud audio in ms. pauseSpeech records it, playFlow stores
	 * its seek argument here, and stopSpeech sets it to -1 so resumeAudio does not replay.
	 */
	private int seekTo;
	private TextView audioplayerdonetag;
	/**
	 * When true, onResume reposts the metrics task and a glossary update, marks the book as
	 * rotated for read-aloud, then sets it back to false.
	 */
	private boolean bookWasRotated;

	
	public boolean isMediaBookRotated() {
		return mediaBookRotated;
	}

	public void setMediaBookRotated(boolean mediaBookRotated) {
		this.mediaBookRotated = mediaBookRotated;
	}

	/**
	 * Formats a duration as mm:ss. Zero returns the default time string resource instead. For
	 * example, 125000 ms gives 2 minutes and 125 - 120 = 5 seconds, so "02:05".
	 */
	private String formatTime(long timeInMilliseconds) {
    	if (timeInMilliseconds == 0) {
    		return getString(R.string.default_audio_time);
    	}
        long minutes = TimeUnit.MILLISECONDS.toMinutes(timeInMilliseconds);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(timeInMilliseconds)
                        - TimeUnit.MINUTES.toSeconds(minutes);
        String time = formatTime(minutes, seconds);
        return time;
    }
    
    /**
     * %02d pads each field to at least two digits. Minutes are not capped at 59, so 65 minutes and
     * 5 seconds prints as "65:05".
     */
    private static String formatTime(long minutes, long seconds) {
    	return String.format("%02d:%02d", minutes, seconds);
    }
    
    // Progress listener for the secondary audio player
    private class AudioPlayerProgressListener implements MediaPlayerService1.MediaPlayerProgressListener1 {
		/**
		 * Runs on every progress tick of the secondary player. The elapsed label uses
		 * min(progress, duration), so a progress value past the end never shows a time beyond the
		 * total.
		 */
		@Override
		public void onMediaPlayerProgress(int totalProgress, int totalDuration) {
			// once progress arrives, swap the loading indicator for the play button
			if(audioLoading1.isShown()==true){
				audioLoading1.setVisibility(View.INVISIBLE);
				audioPlay1.setVisibility(View.VISIBLE);
			}
			// update the seek bar and time labels of the player
			audioScrubber1.setMax(totalDuration);
			audioScrubber1.setProgress(totalProgress);
			audioTimeElapsed1.setText(formatTime(Math.min(totalProgress,totalDuration)));
			audioTimeTotal1.setText(formatTime(totalDuration));
		}

		/**
		 * A finished clip goes through stopAudio1, which sets the scrubber and elapsed label back
		 * to zero and shows the play icon. The panel stays visible for a replay.
		 */
		@Override
		public void onMediaPlayerCompleted(Object timeoutReached) {
			stopAudio1();
		}
    }
    
    /**
     * onAttach binds MediaPlayerService. When the connection arrives while audio is already
     * playing or paused, for example after the view was rebuilt, this restores the expanded
     * controls, the total time and the "clip n of m" label from activeFlow.
     */
    private ServiceConnection mediaPlayerServiceConnection = new ServiceConnection() {
    	@Override
    	public void onServiceConnected(ComponentName className, IBinder service) {
    		MediaPlayerService.MediaPlayerBinder binder = (MediaPlayerService.MediaPlayerBinder) service;
			mediaPlayerService = binder.getService();
			// The fragment is registered as progress listener before the state check, so ticks
			// after a rebind drive word and block highlighting again.
			mediaPlayerService.setMediaPlayerProgressListener(BookFragment.this);
			if (mediaPlayerService != null && mediaPlayerService.isPlayingOrPaused()) {
				expandAudioControls(true);
				invalidateAnnotations();
				if (activeFlow != null) {
					Log.d(TAG, "MediaPlayer Service Connection has active flow " + activeFlow);
					int flowTotal = activeFlow.getTotalDuration();
					audioScrubber.setMax(flowTotal);
					audioTimeTotal.setText(formatTime(flowTotal));
					if (audioClipCount != null) {
						List<Flow> activeFlows = null;
						// Counts only the flows of the first active page that holds activeFlow.
						// playFlow counts the flows of both pages when a spread is shown.
						for (ActivePage ap : activePages) {
							if (ap.hasFlow(activeFlow)) {
								activeFlows = ap.getFlowContainer().getFlows();
								break;
							}
						}
						if (activeFlows != null) {
							// The position is 1-based. With activeFlow at index 2 in a list of 5,
							// the label is formatted with 3 and 5.
							audioClipCount.setText(getString(R.string.audio_flow_progress_format,
									activeFlows.indexOf(activeFlow) + 1,
									activeFlows.size()));
						}
					}
				}
			}	
    	}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			mediaPlayerService = null;
		}
    };
    
    /**
     * Connection for MediaPlayerService1, the standalone audio player behind the draggable panel.
     * On connect it installs the panel's progress listener and sets seekTo, the read-aloud resume
     * offset, to 0.
     */
    private ServiceConnection mediaPlayerServiceConnection1 = new ServiceConnection() {
    	
    	@Override
    	public void onServiceConnected(ComponentName className, IBinder service) {
    		MediaPlayerService1.MediaPlayerBinder1 binder = (MediaPlayerService1.MediaPlayerBinder1) service;
			mediaPlayerService1 = binder.getService();
			mediaPlayerService1.setMediaPlayerProgressListener(audioprogresslistener);
			seekTo =0;
    	}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			mediaPlayerService1 = null;
		}
    };
	
    /**
     * Passed to showAlert when the book fails to load, so dismissing that alert closes the host
     * Activity.
     */
    private SimpleAlertDialogFragment.OnDismissListener finishingDismissListener = new SimpleAlertDialogFragment.OnDismissListener() {
        @Override
        public void onDismiss() {
            getActivity().finish();
        }
    };

    /**
     * Called by MediaPlayerService with the position and total in ms. It finds the block and word
     * of activeFlow at that time and redraws only when either of them changed. It then updates the
     * elapsed label and the scrubber, and rewrites the scrubber max and total label only when they
     * differ from the new total.
     */
    @Override
    public void onMediaPlayerProgress(int position, int total) {
        if (activeFlow != null) {
            // getBlockAtTime returns null between blocks; highlighting then stays as it was and
            // only the time widgets update.
            Block block = activeFlow.getBlockAtTime(position);
            if (block != null) {
                boolean blockActivated = activateBlock(block);
                Word word = block.getWordAtTime(position);
                boolean wordActivated = activateWord(word);
                if (blockActivated || wordActivated) {
                    invalidateAnnotations();
                }
            }
        } else {
            Log.d(TAG, "Set active flow to null in onMediaPlayerProgress");
            Log.d(TAG, "\tFragment instance: " + hashCode());
        }
        if (audioTimeElapsed != null) {
            audioTimeElapsed.setText(formatTime(Math.min(position, total)));
        }
        if (audioScrubber != null) {
            audioScrubber.setProgress(position);
        }
        if (audioScrubber != null && audioScrubber.getMax() != total) {
            Log.d(TAG, "setting scrubber max");
            audioScrubber.setMax(total);
        }
        if (audioTimeTotal != null && !audioTimeTotal.getText().toString().equalsIgnoreCase(formatTime(total))) {
            Log.d(TAG, "setting total time");
            audioTimeTotal.setText(formatTime(total));
        }
    }

    /**
     * The parameter is the playNext Boolean that playFlow handed to playAudio, so true continues
     * with the next flow.
     */
    @Override
    public void onMediaPlayerCompleted(Object parameter) {
        // The controls first go to the loading state. mediaPlayerOnCompletion then collapses them,
        // and when playNext is true the next flow expands them again.
        audioControlsExpanded = false;
        showAudioLoadingControls();
        boolean playNext = (Boolean) parameter;
        for (ActivePage ap : activePages) {
            ap.deactivateAudio();
        }
        invalidateAnnotations();
        mediaPlayerOnCompletion(playNext);
    }

    // Returns true as soon as a page holding the active flow changes its active block
    protected boolean activateBlock(Block block) {
        for (ActivePage ap : activePages) {
            // Pages that do not hold the flow are cleared as the loop passes them. The loop
            // returns at the first page whose block changes, so in that call pages after it are
            // not visited.
            if (!ap.hasFlow(activeFlow)) {
                ap.setActiveBlock(null);
                continue;
            }
            if (ap.getActiveBlock() != block) {
                ap.setActiveBlock(block);
                return true;
            }
        }
        return false;
    }

    // Returns true as soon as a page holding the active flow changes its active word
    protected boolean activateWord(Word word) {
        for (ActivePage ap : activePages) {
            // Same visiting order and early return as activateBlock, applied to the active word.
            if (!ap.hasFlow(activeFlow)) {
                ap.setActiveWord(null);
                continue;
            }
            if (ap.getActiveWord() != word) {
                ap.setActiveWord(word);
                return true;
            }
        }
        return false;
    }

    protected void invalidateAnnotations() {
        if (annotationsView != null) {
            annotationsView.invalidate();
        }
    }
	
	/**
	 * setHasOptionsMenu makes the framework call onCreateOptionsMenu and onOptionsItemSelected for
	 * this fragment.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setHasOptionsMenu(true);
        
        // Set interstitial launch of the book fragment to be false by default
        if (dataStore != null) {
	        dataStore.setInterstitialLaunch(false);
        }
        
		// getExtras() is read directly, so the host Activity must be started with extras. When
		// interstitiallaunch is true, the Activity result is set to RESULT_OK with the same flag
		// so the caller sees it when this screen finishes.
		if (getActivity().getIntent().getExtras().getBoolean("interstitiallaunch", false)) {
			Intent result = new Intent();
			result.putExtra("interstitiallaunch", true);
			getActivity().setResult(Activity.RESULT_OK, result);
		}
    }

    /**
     * cancel(false) lets a running doInBackground finish without interruption. The framework then
     * calls onCancelled instead of onPostExecute, so no page is shown on a destroyed fragment.
     */
    @Override
    public void onDestroy() {
        if (currentShowFirstPageTask != null) {
            currentShowFirstPageTask.cancel(false);
        }
        super.onDestroy();
    }

    /**
     * Lowest-priority HandlerThread whose looper the annotations view uses for tile loading. The
     * looper is handed over in onLooperPrepared, once the thread is running, and withdrawn in quit
     * before the looper stops, so the view never keeps it after that.
     */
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
        // Inflates the layout and wires the secondary audio panel. Controllers, the action bar and
        // the book are set up later in onActivityCreated, which relies on annotationsView,
        // pageLeft and pageRight being found here.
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
        // CENTER_IN_PARENT makes the screen centre the panel's rest position. The drag handler and
        // viewAssetInternally express moves as translations from that centre.
        params.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
        audioplayerview.setLayoutParams(params);

        
        // Title text of the player; dragging it moves the whole player.
        audiomenutext1 = (TextView) fragmentView.findViewById(R.id.audio_player_title1);
        
        // On ACTION_DOWN the finger's offset inside the title is stored. On ACTION_MOVE the
        // panel's left/top edge becomes the raw finger position minus that offset, clamped to the
        // visible frame, then turned into a translation from the centred position. Example: frame
        // right 1080, panel width 400, target left 100 gives translationX 100 - 540 + 200 = -240,
        // which moves the left edge from 340 to 100.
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
                    // A target left of zero snaps to rectgle.left. The top is clamped against
                    // rectgle.top, which keeps the panel below the status bar.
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
                // Returning true consumes ACTION_DOWN, which is needed for the following MOVE
                // events to reach this listener.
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
        // Play/pause for the secondary player. Pausing stores the position in seekTo1. Playing
        // tries resume first; when nothing can be resumed, for example after stopAudio1, it resets
        // seekTo1 and restarts audioUrl1 from the beginning.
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
        // Only user drags seek. Progress set by the listener arrives with fromUser false and is
        // ignored. Seeking calls mediaPlayerService1 directly, so it requires the secondary
        // service to be bound.
        audioScrubber1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    seekTo1 = progress;
                    mediaPlayerService1.seekTo(progress);
                }
            }

            // A drag pauses at touch start and resumes on release. resumeAudio1 replays from
            // seekTo1 when the player cannot resume in place.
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

        // Done stops playback and only hides the panel, so viewAssetInternally can show it again
        // for the next audio asset.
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
        // setActivePages makes the new view share the existing page list. Visibility flags are
        // copied from the fields because a recreated view starts with its own defaults.
        annotationsView.setActivePages(activePages);
        annotationsView.setShowLinks(linksShowing);
        annotationsView.setShowNotes(notesShowing);
        annotationsView.setShowHighlights(highlightsShowing);

        // When the view is rebuilt with pages already loaded, for example after rotation, metrics
        // are recomputed at once instead of waiting for a page fetch.
        if (!activePages.isEmpty()) {
            setPageViewMetrics();
            annotationsView.invalidate();
        }

        return fragmentView;
    }

    /**
     * Drops every view reference so the old hierarchy is not held. The book, pages, controllers
     * and audio state stay, which lets onCreateView and onActivityCreated continue on the same
     * pages.
     */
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
        // The read-aloud strip is rebuilt from scratch for the next view, because audioControls
        // was set to null above; its expanded state is reset to match.
        audioControlsExpanded = false;
        // The scroll controller wraps the destroyed annotations view, so setPageViewMetrics builds
        // a new one for the next view.
        svc = null;
        deletePopup = null;
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after onCreateView every time the view is created. It reads the orientation, points
        // the controllers at the new view, sets up the action bar, and then either starts the book
        // loader or redisplays the remembered pages.
        super.onActivityCreated(savedInstanceState);
        Activity activity = getActivity();
        landscape=(getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE);

        bookmarkTasks =new HashMap<ActivePage, BASetBookmarkCompletion>();
        Context appContext = activity.getApplicationContext();
        app = (PearsonApplication)activity.getApplication();
        dataStore = app.getDataStore();
        // Created after dataStore is assigned because the receiver's field initializer reads
        // dataStore.isOffline() to set its starting offline flag.
        connectivityReciever = new BookFragmentConnectivityReceiver();

        annotationsView.setDataStore(dataStore);
        activeBook = app.getCurrentBook();

        //Init the Note Controller and attach the annotations view to it.
        if (nc == null) {
            // Each controller is created once per fragment instance and only pointed at the new
            // view on later calls, so the active note and highlight survive view recreation.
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
        // The bar starts hidden. Taps show it and actionBarRunnable hides it again after
        // actionBarHideDelay.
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
        // Hiding the bar also moves the read-aloud strip back to the top, undoing the downward
        // shift that was applied when the bar was shown.
        actionBarRunnable = new Runnable() {
            public void run() {
                Log.d("Pearson BookActivity", "ActionBarRunnable fired");
                moveAudioControls(false);
                ab.hide();
            }
        };
        // 3000 ms, so the bar stays up for three seconds after each tap or menu action.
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
        // Re-registers the visibility receiver when the visibility popup was open while the view
        // was rebuilt. Case 2 of onActivityResult unregisters it.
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
        // -1 means the intent names no user book. In that case only an activeBook already held by
        // the application is redisplayed.
        if (userBookId != -1) {
            if (activeBook != null && activeBook.getUserBook() != null &&
                activeBook.getUserBook().getUserBookId() == userBookId && activeBook.getUserBook().getBook() != null &&
                activeBook.getUserBook().getBook().getAudioTextPath() != null) {
                audioTextPath = activeBook.getUserBook().getBook().getAudioTextPath();
            }

            // The loader runs on the first view creation, and again while cover art is still
            // marked as loading. Otherwise the book is loaded already and the current pages are
            // redisplayed directly.
            if (!isLoaderInitialized ||
                dataStore.getCoverArtLoaded().equals("COVER_ART_LOADING")) {

                // Start up a loader to load the book
                showLoadingIndicator();
                Bundle args = new Bundle();
                args.putInt("USER_BOOK_ID", userBookId);
                LoaderManager lm = getActivity().getLoaderManager();
                // Loader id 0 with this fragment as callbacks. If a loader with that id already
                // exists, initLoader reuses it and delivers its last result to onLoadFinished
                // instead of loading again.
                lm.initLoader(0, args, this);
                isLoaderInitialized = true;
                
                
            } else {
                dataStore.setCoverArtLoaded("COVER_ART_LOADED");
                
                dataStore.getLastAccessedAbsolutePageNumberForBook(activeBook);

                // Show the same page that was showing before
                if (wasViewingRightPage) {
                    // In single-page mode, offset 1 moves from the stored left page to the right
                    // page the user was on. The flag is cleared first so it is used only once.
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
        // Frees low-priority tiles of every page, which keeps those at the base scale as
        // ScalePrioritizer decides. It then unbinds each service whose connection has delivered
        // it, detaching the listeners first so no more progress ticks reach this fragment.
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
        // Each service is started before it is bound, so it keeps running after this fragment
        // unbinds. The connections fill in the service fields asynchronously, which is why code
        // elsewhere checks them for null.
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
        // Registers the connectivity receiver, which onStop unregisters. While online, a user of
        // one particular app type who is no longer logged in is sent back to login. A new tile
        // loading thread is then started for this start/stop cycle.
        super.onStart();
       //Reciever is filtered for connectivity changes
        getActivity().registerReceiver(connectivityReciever, ConnectivityBroadcastReceiver.createConnectivityIntentFilter());

        PearsonApplication mylocalappref=(PearsonApplication)getActivity().getApplication();
        // Send a PowerSchool user who is not logged in online back to the login screen
        if (mylocalappref!=null&&(dataStore!=null)&&(!mylocalappref.isUserLoggedInOnline())&&(!dataStore.isOffline()))
        {
        	// The app type is read from a private shared-preferences file. The empty default fails
        	// the comparison, so the redirect needs a stored value.
        	String appType = mylocalappref.getSharedPreferences("POWERSCHOOLPREFERENCES", Context.MODE_PRIVATE).getString("APPTYPE", "");
            if (mylocalappref.isRumba()&&mylocalappref.isPowerSchoolMode()&&mylocalappref.isPowerRumba()&&(appType!=null)&&(appType.equalsIgnoreCase("PowerSchool")))
            {
                Intent loginpageintent=new Intent(getActivity(), com.melvivik.android.etext.controller.LoginActivity.class);
                // CLEAR_TASK together with NEW_TASK replaces the whole task with the login screen,
                // so Back cannot return to the book.
                loginpageintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
                Toast.makeText(getActivity(), R.string.you_need_login_again_online, Toast.LENGTH_LONG).show();
                startActivity(loginpageintent);
            }
        }
        // The thread hands its looper to the view in onLooperPrepared, so tile loading resumes
        // only after the thread has started.
        tileLoadingThread = new TileLoadingThread(annotationsView);
        tileLoadingThread.start();
        annotationsView.resumeBackgroundLoading();
    }

    @Override
    public void onStop() {
        // Reverses onStart. It stops read-aloud audio, stops the secondary player only when its
        // panel is visible, pauses tile loading and quits the tile thread, which also takes its
        // looper back from the view.
        super.onStop();
        getActivity().unregisterReceiver(connectivityReciever);
        // With isAttached false, an asset location that processUnknownAsset delivers later does
        // not start playback in playFlow.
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

	@Override
	public void onResume() {
		// Online, an interstitial launch reopens HomeActivity with the stored page, course and
		// book extras and closes this screen. Otherwise the login is renewed when required, or the
		// book's availability is checked again, which can close the screen through
		// BookInfoCallback.
		Log.d("Pearson BookActivity", "Calling onResume");
		super.onResume();
		getActivity().getIntent();
		isAttached = true;
		if (!dataStore.isOffline())
		{
			if (dataStore.isInterstitialLaunch()) {
				try {
					final Intent bookshelfLaunchIntent = new Intent(getActivity(),
							HomeActivity.class);

					String oldPrintedPage = dataStore.getInterstitialPrintedPage();
					String oldAbsolutePage = dataStore.getInterstitialAbsolutePage();
					int oldLastAccessedCourseID = dataStore.getInterstitialCourseId();
					long oldBookID = dataStore.getInterstitialBookId();

					if (!TextUtils.isEmpty(oldPrintedPage)) {
						bookshelfLaunchIntent.removeExtra("printedPageNumber");
						bookshelfLaunchIntent.putExtra("printedPageNumber", oldPrintedPage);
					}
					if (!TextUtils.isEmpty(oldAbsolutePage)) {
						bookshelfLaunchIntent.removeExtra("absolutePageNumber");
						bookshelfLaunchIntent.putExtra("absolutePageNumber", oldAbsolutePage);
					}
					// -3 for the course and 0 for the book are treated as "not stored", so those
					// extras are left out.
					if (oldLastAccessedCourseID != -3) {
						bookshelfLaunchIntent.removeExtra("lastaccessedcourseid");
						bookshelfLaunchIntent.putExtra("lastaccessedcourseid", oldLastAccessedCourseID);
					}
					if (oldBookID != 0L) {
						bookshelfLaunchIntent.removeExtra("bookid");
						bookshelfLaunchIntent.putExtra("bookid", oldBookID);
					}

					bookshelfLaunchIntent.removeExtra("interstitiallaunch");
					bookshelfLaunchIntent.putExtra("interstitiallaunch", true);
					// The flag is cleared before the new screen starts, so the next resume does
					// not go through this branch again.
					dataStore.setInterstitialLaunch(false);

					startActivity(bookshelfLaunchIntent);
					getActivity().finish();
					// The rest of onResume is skipped because the Activity is finishing.
					return;
				} catch (Exception e) {
					/*
					 * Ignored; the book is resumed normally below.
					 */
				}
			}
			
			if (dataStore.isRenewLoginRequired())
			{
				// Element 0 of the stored credentials is the username and element 1 the password.
				// After login, the session id is recorded for the book and its availability is
				// checked.
				final String[] usernameAndPassword = dataStore.getUserCredentials();
				dataStore.loginUser(usernameAndPassword[0], usernameAndPassword[1], new LoginProcessCallback(){

                    @Override
                    public void loginProcessCompleted(boolean isLoggedIn) 
                    {
                        final PearsonWebService ws = ((PearsonApplication) getActivity().getApplication()).getWebService();
                        final UserBook userBook = activeBook.getUserBook();
                        ws.getCurrentSession().addLocalSessionId(userBook.getBook().getBookId(), ws.getCurrentSession().getId());
                        Log.d("Pearson BookActivity", "Calling checkBookAvailability 1");
                        dataStore.checkBookAvailability(userBook.getBook().getBookId(), new BookInfoCallback());
                    }}, null);
			}
			else if (activeBook != null)
			{
			    final UserBook userBook = activeBook.getUserBook();
			    Log.d("Pearson BookActivity", "Calling checkBookAvailability 2");
                dataStore.checkBookAvailability(userBook.getBook().getBookId(), new BookInfoCallback());
			}		
		}
		else {
			/*
			 * clear the interstitial flag while offline
			 */
			dataStore.setInterstitialLaunch(false);
		}
		
		//The book was opened online but is not available offline now
        if ( dataStore != null && activeBook != null && dataStore.isOffline() && activeBook.isLaunchedOnline() && 
			 !dataStore.isBookAvailableOffline(activeBook.getUserBook().getBook().getBookId(), activeBook.getUserBook().getBook().getBookEditionId()) )
		{
			// Offline, for a book opened online whose content is not stored on the device, nothing
			// can be shown, so the screen closes.
			getActivity().finish();
		}
		else
		{
			annotationsView.resumeBackgroundLoading();

			// While read-aloud audio is playing or paused the bar is kept hidden. Otherwise the
			// hide timer is started and the strip is moved down below the bar.
			if (mediaPlayerService != null && mediaPlayerService.isPlayingOrPaused()) {
				ab.hide();
			} else {
				mainThreadHandler.postDelayed(actionBarRunnable, actionBarHideDelay);
				moveAudioControls(true);
			}

			/*
			 * Load book metrics again in case book view was rotated.
			 */
			if (bookWasRotated) {
                mediaBookRotated = true;
				mainThreadHandler.post(metricsTask);
				annotationsView.post(new Runnable() {
					@Override
					public void run() {
						enableGlossary();
					}});
				bookWasRotated = false;
			}

            // mediaBookRotated true makes the next playNextFlow replay the current flow from the
            // start instead of moving on to the next one.
            if (mediaPlayerService == null || !mediaPlayerService.isPlayingOrPaused()) mediaBookRotated = true;
			showAudioControls();
			if (!dataStore.isOffline())
			{
				if (mediaPlayerService != null && mediaPlayerService.isPlayingAudio())
					audioPlay.setImageResource(R.drawable.audio_controls_pause);
				else if (mediaPlayerService != null)
					audioPlay.setImageResource(R.drawable.audio_controls_play);
			}
			setupActionBarLabels(activeBook);
			enableMenuItems();				
			enableBaskets();
			enableGlossary();
		}
	}	
	
	
	@Override
    public void onConfigurationChanged(final Configuration newConfig) {
		// Handles configuration changes the host Activity takes care of itself. It resets the
		// scroll controller, or builds one through setPageViewMetrics when none exists, then asks
		// for a new layout and recomputes the visible tiles. Clearing audioFlowActive lets long
		// presses open the annotation popup again.
		super.onConfigurationChanged(newConfig);
		audioFlowActive = false;
		if (svc != null) {
			svc.resetView();
		} else {
			setPageViewMetrics();
			if (svc != null) {
				svc.resetView();
			}
		}
		mediaBookRotated = true;
		annotationsView.requestLayout();
		annotationsView.calculateVisibleSubviewMetrics();
	}
	
	@Override
	public void onLowMemory() {
		// Drops cached pages except the ones on screen, so the current spread keeps its data.
		if (activeBook != null) {
			Log.d("Pearson BookActivity", "Clearing page cache on low memory");
			activeBook.trimPageCacheExcepting(activePages);
		}
		super.onLowMemory();
	}
	

	private void manageMultipageView() {
		manageMultipageView(true);
	}

	/**
	 * Redisplays the book after the two-page toggle, which has already flipped
	 * isViewingTwoPageLayout. In two-page mode, or when no right page was current, the leftmost
	 * number is reloaded and aligned to a spread. Otherwise the number moves one page ahead,
	 * unless that page is invalid or missing offline. Example: spread 6/7 opened on 7, toggled to
	 * single, shows page 7.
	 */
	private void manageMultipageView(final boolean loadSecondaryIfNecessary) {
		final ActivePage ap = getLeftMostActivePage();

		if (ap != null) {
			int number = ap.getAbsolutePageNumber();
			int otherPageNumber = 0;
			boolean otherPageValid = true;

			if (isViewingTwoPageLayout || !wasViewingRightPage) {
				displayPageWithAbsolutePageNumber(number);
			} else {
				wasViewingRightPage = false;

				// The loop reads only the first active page and breaks, so the check below tests
				// the same page the number came from.
				for (ActivePage otherAp : activePages) {
					otherPageNumber = otherAp.getAbsolutePageNumber();
					otherPageValid = otherAp.isValidPageNumber();
					break;
				}

				final long bookId = activeBook.getUserBook().getBook().getBookId();
				final int bookEditionId = activeBook.getUserBook().getBook().getBookEditionId();

				//Move on to the right page unless it is invalid or missing while offline
				if (!((otherPageNumber <= 0 && !otherPageValid) ||
					(!dataStore.isPageAvailableOffline(bookId, bookEditionId, otherPageNumber) &&
					dataStore.isOffline())))
					number++;
				displayPageWithAbsolutePageNumber(number);
			}
		}
	}

	/**
	 * Posting to the main thread lets callers on any thread use it. The null check covers a view
	 * that was destroyed before the runnable ran.
	 */
	private void showLoadingIndicator() {
		mainThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				if (loadingIndicator != null) {
					Log.d("Pearson BookActivity", "Book loading indicator on");
					loadingIndicator.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/**
	 * Same posting and null check as showLoadingIndicator; INVISIBLE keeps the spinner's layout
	 * space.
	 */
	private void hideLoadingIndicator() {
		mainThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				if (loadingIndicator != null) {
					Log.d("Pearson BookActivity", "Book loading indicator off");
					loadingIndicator.setVisibility(View.INVISIBLE);
				}
			}
		});
	}

	/**
	 * Not a Fragment callback, so it runs only when a caller forwards touch events. The y
	 * coordinate is moved up by the status bar height, then the event goes to the note, link,
	 * highlight and audio-block controllers and finally the scroll controller; the first one that
	 * returns true consumes it.
	 */
	public boolean onTouchEvent(final MotionEvent event) {
		final float x = event.getX();
		final float y = event.getY() - getStatusBarHeight();
		// setLocation changes the caller's event object, so the shift is visible after this method
		// returns.
		event.setLocation(x, y);  //shift y up by the status bar height
		return nc.onTouchEvent(event) || 
		       lc.onTouchEvent(event) ||
		       hc.onTouchEvent(event) || 
		       bc.onTouchEvent(event) || 
		       (null != svc && svc.onTouchEvent(event));
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		// Looks up every toolbar item once and keeps it in a field. enableMenuItems, enableBaskets
		// and enableGlossary do nothing until these fields are set, so the state is applied again
		// here.
		super.onCreateOptionsMenu(menu, menuInflater);
		Log.d("Pearson BookActivity", "onCreateOptionsMenu()");
		menuInflater.inflate(R.menu.book_toolbar, menu);
		pageLabel = menu.findItem(R.id.book_toolbar_pageLabel);
		pageLabelTextView = (TextView) pageLabel.getActionView().findViewById(R.id.page_label_text_view);
		
		// A failure while reading the printed page number only sets the label to "?" and does not
		// stop menu creation.
		try
		{
			ActivePage ap = getLeftMostActivePage();
			if(ap != null && ap.getPrintedPageNumber() != null)
				setPageLabel(ap.getPrintedPageNumber());
		}
		catch(Exception e)
		{
			Log.e("Pearson BookActivity","Could not get printed page number for the page",e);
			setPageLabel("?");
		}
		
		
		basketsItem = menu.findItem(R.id.book_toolbar_basket);
		bookmarkItem = menu.findItem(R.id.book_toolbar_bookmark);
		notesItem = menu.findItem(R.id.book_toolbar_manager);
		viewItem = menu.findItem(R.id.book_toolbar_view);
		glossaryItem = menu.findItem(R.id.book_toolbar_glossary);
		downloadsItem = menu.findItem(R.id.book_toolbar_download);
		searchItem = menu.findItem(R.id.book_toolbar_search);
		settingsItem = menu.findItem(R.id.book_toolbar_settings);
		helpItem = menu.findItem(R.id.book_toolbar_help);
		historyItem = menu.findItem(R.id.book_toolbar_history);
		twoPageItem = menu.findItem(R.id.book_toolbar_double_page);

		enableMenuItems();
		
		// With no book loaded every action is disabled. This overrides what enableMenuItems just
		// enabled.
		if (activeBook == null) {
			basketsItem.setEnabled(false);			
			bookmarkItem.setEnabled(false);
			notesItem.setEnabled(false);
			viewItem.setEnabled(false);
			glossaryItem.setEnabled(false);
			downloadsItem.setEnabled(false);
			searchItem.setEnabled(false);
			settingsItem.setEnabled(false);
			helpItem.setEnabled(false);
			historyItem.setEnabled(false);
			if (twoPageItem != null) {
				twoPageItem.setEnabled(false);
			}
		} else {
			if (twoPageItem != null) {
				twoPageItem.setEnabled(activeBook != null && activeBook.hasTwoPageView());
			}
		}
	
		/*
		 * click listener for the page label menu item to start the popover
		 */
		pageLabel.getActionView().setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// The page label opens PageControlDialog with request code 0 and the current label
				// text. Case 0 of onActivityResult jumps to the page it returns.
				if(mediaPlayerService1 != null && audioplayerview.getVisibility() == View.VISIBLE){
					stopAudio1();
					audioplayerview.setVisibility(View.INVISIBLE);
				}
				final Intent intent = new Intent(getActivity(), PageControlDialog.class);
				intent.putExtra("PageNumber", pageLabelTextView.getText());
				startActivityForResult(intent, 0);
			}});
		
		setTwoPageButton();
	}
	
	/**
	 * The icon shows the mode a tap switches to: the single-page icon in two-page mode and the
	 * double-page icon otherwise. Books without a two-page view get the disabled icon.
	 */
	private void setTwoPageButton() {
		if (twoPageItem != null && activeBook != null) {
			twoPageItem.setEnabled(activeBook.hasTwoPageView());
			if (activeBook.hasTwoPageView()) {
				if (isViewingTwoPageLayout) {
					twoPageItem.setIcon(R.drawable.toolbar_single_page);
				} else {
					twoPageItem.setIcon(R.drawable.toolbar_double_page);
				}
			} else
				twoPageItem.setIcon(R.drawable.toolbar_double_page_disabled);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item cancels the pending bar hide. Read-aloud stops for every item except
		// bookmark. The secondary player stops and hides for every item except bookmark and the
		// two-page toggle.
		boolean result = true;
		mainThreadHandler.removeCallbacks(actionBarRunnable);
		if (mediaPlayerService != null){
			if (mediaPlayerService.isPlayingAudio() && item.getItemId() != R.id.book_toolbar_bookmark){
				stopSpeech();
			}
		}
		if (mediaPlayerService1 != null){
			if(audioplayerview.getVisibility() == View.VISIBLE 
					&& item.getItemId() != R.id.book_toolbar_bookmark 
					&& item.getItemId() != R.id.book_toolbar_double_page)
			{
				stopAudio1();
				audioplayerview.setVisibility(View.INVISIBLE);
			}
		}
		if (item.getItemId() == android.R.id.home) {
			// Clears the stored launch location before leaving the book.
			dataStore.saveLaunchURI(null);
			getActivity().finish();
		}else if (item.getItemId() == R.id.book_toolbar_basket) {
			// Sends an analytics event, then opens the content list with collection type 0 and
			// request code 1.
			GAManager.sendEvent("Book", "Content Manager accessed", "Content Manager");
			showPopup(0, 1, null);
		}else if (item.getItemId() == R.id.book_toolbar_manager) {
			final Intent intent = new Intent(getActivity(), NotesManagerActivity.class);
			startActivityForResult(intent, 6);
		}else if (item.getItemId() == R.id.book_toolbar_bookmark) {
			// No new toggle starts while any visible page still has a request in bookmarkTasks.
			// Otherwise each loaded page gets its own callback and request, and the flag and icon
			// flip at once. Example: on a spread with bookmarked false, two setBookmark(true)
			// requests go out and the icon turns selected right away.
			boolean currentlyUpdatingTwoPageBookmark = false;

			for (ActivePage activePage : activePages) {
				if (bookmarkTasks.containsKey(activePage)) {
					currentlyUpdatingTwoPageBookmark = true;
					break;
				}
			}

			if (!currentlyUpdatingTwoPageBookmark) {
				for (ActivePage activePage : activePages) {
					Page page = activePage.getPage();
					if (page != null) {
						BASetBookmarkCompletion callback = new BASetBookmarkCompletion(activePage);
						bookmarkTasks.put(activePage, callback);
						dataStore.setBookmark(!bookmarked, callback, activeBook, page);
					}
				}

				bookmarked = !bookmarked;
				updateBookmarkIcon();
			}
            // Unlike most items, bookmarking keeps the bar on screen, so the hide timer is started
            // again here.
            mainThreadHandler.postDelayed(actionBarRunnable, actionBarHideDelay);
        }else if (item.getItemId() == R.id.book_toolbar_view) {
			final Bundle extras = new Bundle();
			extras.putBoolean("Show Links", annotationsView.linksAreShowing());
			extras.putBoolean("Show Notes", annotationsView.notesAreShowing());
			extras.putBoolean("Show Highlights", annotationsView.highlightsAreShowing());
			// The receiver is registered before the popup opens, so each toggle in the popup
			// reaches this fragment while it is shown. Case 2 of onActivityResult unregisters it.
			getActivity().registerReceiver(visibleAnnotationsChangedListener, new IntentFilter("Annotation Visibility Changed"));
			isWaitingForVisibleAnnotationsFragment = true;
			// Collection type 3 with request code 2. The extras carry the current link, note and
			// highlight visibility for the popup's toggles.
			showPopup(3, 2, extras);
		}else if (item.getItemId() == R.id.book_toolbar_glossary) {
			final Intent intent = new Intent(getActivity(), GlossaryActivity.class);
			startActivity(intent);
		}else if (item.getItemId() == R.id.book_toolbar_download) {
			if (activeBook != null) {
				final Intent intent = new Intent(getActivity(), BookMoreInfoActivity.class);
				
				intent.putExtra("DOWNLOAD_MANAGER", true);
				final UserBook userBook = activeBook.getUserBook();
				final DataStoreBook book = userBook.getBook();
				intent.putExtra("USER_BOOK_ID", userBook.getUserBookId());
				intent.putExtra("bookid", book.getBookId());
				intent.putExtra("bookeditionid", book.getBookEditionId());
				intent.putExtra("isdownloadable", userBook.isDownloadable());
				intent.putExtra("isAssetsDownloadable", userBook.isAssetsDownloadable());
				intent.putExtra("SubscriptionStatus", userBook.getSubscriptionStatus());				
				intent.putExtra("expirationdate", userBook.getExpirationdate());
				intent.putExtra("BOOK_TITLE", book.getTitle());
				intent.putExtra("AUTHORS", userBook.getFullAuthorsString());
				intent.putExtra("EDITION", book.getBookEditionNumber());

				startActivityForResult(intent, 7);
				
				// The item ignores further taps for 250 ms after launching the download screen.
				downloadsItem.setEnabled(false);
				fragmentView.postDelayed(new Runnable() {

					@Override
					public void run() {
						downloadsItem.setEnabled(true);
					}}, 250L);
			}
		}else if (item.getItemId() == R.id.book_toolbar_search) {
			final Intent intent = new Intent(getActivity(), SearchActivity.class);
			startActivityForResult(intent, 4);
		}else if (item.getItemId() == R.id.book_toolbar_settings) {
			final Intent intent = new Intent(getActivity(), SettingsActivity.class);
			startActivityForResult(intent, 5);
		}else if (item.getItemId() == R.id.book_toolbar_help) {
			final Intent intent = new Intent(getActivity(), HelpActivity.class);
			startActivity(intent);
		}else if (item.getItemId() == R.id.book_toolbar_double_page) {
			// The mode is flipped first so manageMultipageView lays out the new mode.
			// setTwoPageButton then updates the icon to match.
			isViewingTwoPageLayout = !isViewingTwoPageLayout;
			dataStore.getLastAccessedAbsolutePageNumberForBook(activeBook);
			manageMultipageView();
			setTwoPageButton();
			mainThreadHandler.postDelayed(actionBarRunnable, actionBarHideDelay);
		}else if (item.getItemId() == R.id.book_toolbar_history) {
			// Goes to the page on top of the history stack; changeToLastPage ignores an empty
			// stack.
			changeToLastPage();
		}else if(item.getItemId() == R.id.book_toolbar_pageLabel){
				/*
				 * starting the popover for page control
				 */
				final Intent intent = new Intent(getActivity(), PageControlDialog.class);
				intent.putExtra("PageNumber", pageLabelTextView.getText());
				startActivityForResult(intent, 0);
		}
		else {
			result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}
	
	/**
	 * Marks each active page bookmarked when its absolute number is a key of the fetched map. A
	 * null map leaves the flags as they are but still redraws. Nothing happens once the fragment
	 * is detached.
	 */
	private class BookActivityBookmarkCallback extends BookmarkFetchCallback
	{
		
		@Override
		public void bookmarkFetchCompleted(HashMap<Integer, Bookmark> bookmarks)
		{
			if (BookFragment.this.getActivity() != null)
			{
				if (bookmarks != null)
				{
					for (ActivePage page : activePages)
					{
						page.setBookmarked(bookmarks.keySet().contains(
								page.getAbsolutePageNumber()));
					}
				}
				invalidateAnnotations();
			}
		}
		
	}
	
	/**
	 * After a delete, looks the note up in the view by server id, or by pending id when it has
	 * none. The view is redrawn only when the note is no longer found there. A note with both ids
	 * 0 is not looked up and causes no redraw.
	 */
	public class BookActivityDeleteNoteCallback extends DeleteNoteCallback
	{
		
		@Override
		public void noteDeleted(Note n)
		{
			if (n != null)
			{
				if (n.getNoteId() != 0)
				{
					n = annotationsView.getNoteById(n.getNoteId());
				}
				else if (n.getPendingId() != 0)
				{
					n = annotationsView.getNoteByPendingId(n.getPendingId());
				}
				
				if (n == null)
				{
					invalidateAnnotations();
				}
			}
		}
		
	}
	
	/**
	 * Fetches a page's highlights off the main thread. When the fragment is still attached, they
	 * go to loadHighlights, which keeps only those with this page's printed label.
	 */
	public class HighlightsFetchTask extends AsyncTask<Void, Void, List<Highlight>>
	{
		private int absolutePageNumber;
		
		public HighlightsFetchTask(int absolutePageNumber)
		{
			this.absolutePageNumber = absolutePageNumber;
		}
		
		@Override
		protected List<Highlight> doInBackground(Void... params)
		{
			Log.d("Pearson BookActivity", "Getting highlights for page " + absolutePageNumber);
			List<Highlight> highlights = app.getDataStore().getHighlights(activeBook, absolutePageNumber);
	    	return highlights;
		}
		
		@Override
		protected void onPostExecute(List<Highlight> highlights)
		{
			if (BookFragment.this.getActivity() != null)
			{
		    	loadHighlights(highlights, absolutePageNumber);
			}
		}
		
	}
	
	/**
	 * Same pattern as HighlightsFetchTask for notes. Results for a detached fragment are dropped.
	 */
	public class NotesFetchTask extends AsyncTask<Void, Void, Note.NoteList>
	{
		private int absolutePageNumber;
		
		public NotesFetchTask(int absolutePageNumber)
		{
			this.absolutePageNumber = absolutePageNumber;
		}
		
		@Override
		protected Note.NoteList doInBackground(Void... params)
		{
			Log.d("Pearson BookActivity", "Getting notes for page " + absolutePageNumber);
			Note.NoteList notes = dataStore.getNotes(activeBook, absolutePageNumber);
			return notes;
		}
		
		@Override
		protected void onPostExecute(Note.NoteList notelist)
		{
			if (BookFragment.this.getActivity() != null)
			{
				loadNotes(notelist, absolutePageNumber);
			}
		}
		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Every returning screen starts the bar hide timer again. The cases match the request
		// codes passed to startActivityForResult.
		mainThreadHandler.postDelayed(actionBarRunnable, actionBarHideDelay);
		
		switch (requestCode)
		{
			// Page selector: returns a printed page label to jump to.
			case 0:
				if (resultCode == Activity.RESULT_OK)
				{
					String newPage = data.getStringExtra("PageNumber");
					Log.d("Pearson BookActivity", "Jumping to a new page based on printed page number " + newPage);
					displayPageWithPrintedPageNumber(newPage);
				}
				break;

			// Content list: link type 3 opens the glossary at the returned term, type 5 jumps to
			// the returned printed page, and every other type goes through followLink with the
			// entry's value and browser-view flag.
			case 1:
				if (resultCode == Activity.RESULT_OK && data != null)
				{
					int linkType = data.getIntExtra("BasketEntry:Link:Type", -1);
					String linkValue = data.getStringExtra("BasketEntry:Link:Value");
					String isBrowserView = data.getStringExtra("isBrowserView");
					switch (linkType)
					{
						case 3:
						{
							Intent i = new Intent(getActivity(), GlossaryActivity.class);
							i.putExtra("Glossary:SelectedTerm", linkValue);
							startActivity(i);
							break;
						}
						case 5:
						{
							Log.d("Pearson BookActivity", "Jumping to a new page based on printed page number " + linkValue);
							displayPageWithPrintedPageNumber(linkValue);
							break;
						}
						default:
							followLink(linkType, linkValue, isBrowserView);
							break;
					}
				}
				break;

			// Visibility popup closed: the receiver is unregistered whatever the result code.
			// Context.unregisterReceiver throws IllegalArgumentException for a receiver that is
			// not registered, and that is only logged.
			case 2:
				try
				{
					getActivity().unregisterReceiver(visibleAnnotationsChangedListener);
				}
				catch (IllegalArgumentException e)
				{
					Log.e("Pearson BookActivity", "Ignoring exception; hitting the button too fast? " + e);
				}
				isWaitingForVisibleAnnotationsFragment = false;
				break;

			// Note editor. The edited note is the note controller's active note. Its page is
			// looked up among the active pages; a note that is not listed yet is matched by page
			// id and appended, so saving still works after the page list was rebuilt.
			case 3:
			{
				if (noteViewer != null)
				{
					noteViewer.setVisibility(View.VISIBLE);
				}
				if (popupTriangle != null)
				{
					popupTriangle.setVisibility(View.VISIBLE);
				}
				
				Note updatedNote = nc.getActiveNote();
				ActivePage activePage = null;
				
				for (ActivePage ap : activePages) {
					if (ap.hasNote(updatedNote)) {
						activePage = ap;
						break;
					}
				}
				if (activePage == null) {
					// the note is not on any page yet; attach it to the page it belongs to
					for (ActivePage ap : activePages)
					{
						if (ap.getPage().getPageId() == updatedNote.getPageId())
						{
							activePage = ap;
							
							List<Note> notes = ap.getNotes();
							if (notes == null)
							{
								notes = new ArrayList<Note>();
								ap.setNotes(notes);
							}
							notes.add(updatedNote);
							annotationsView.selectNote(updatedNote.getX(), updatedNote.getY());
							annotationsView.invalidate();
							break;
						}
					}
				}
				Log.d("Pearson BookActivity", "Note editor returned; note is " + updatedNote);
				if (activePage != null)
				{
					if (updatedNote != null)
					{
						// RESULT_OK: newlines are stored as <br /> because selectNote renders
						// descriptions with Html.fromHtml. A shared note gets type 2 and "Y", a
						// private one type 1 and "N". A notes-report entry is added for the page
						// before the note is saved.
						if (resultCode == Activity.RESULT_OK)
						{
							updatedNote.setIsNew(false);
							boolean shared = data.getBooleanExtra("IS_SHARED", false);
							String description = data.getStringExtra("DESCRIPTION");
							updatedNote.setDesc(description.replace("\n", "<br />"));
							updatedNote.setShareWithStudents(shared ? "Y" : "N");
							updatedNote.setNoteType(shared ? 2 : 1);
							
							if (noteTextView != null)
							{
								noteTextView.setText(description);
								noteTextView.setBackgroundColor(updatedNote.getBackgroundColor());
							}
							if (noteViewerTitle != null)
							{
								int noteTitleID = shared ? R.string.shared_note : R.string.private_note;
								noteViewerTitle.setText(noteTitleID);
							}

							if (activeBook != null)
							{
								DataStoreBook book = activeBook.getUserBook().getBook();
								long bookId = book.getBookId();
								int bookEditionId = book.getBookEditionId();
								int courseId = activeBook.getActiveCourse().getCourseId();
								dataStore.addNotesReportEntry(bookId, bookEditionId, courseId,
										activePage.getPrintedPageNumber(), activePage.getAbsolutePageNumber());
							}
							
							saveNote(updatedNote);
							
						}
						else if (resultCode == 3)
						{
							// Result code 3 deletes the note through a DeleteNote task. When it
							// was the page's only note, the page's notes-report entry is removed
							// too.
							removeAnnotationControls(false);
							final DeleteNote deleteNote = new DeleteNote(
									updatedNote,
									app.getDataStore(),
									activeBook.getUserBook(),
									new BookActivityDeleteNoteCallback());
							deleteNote.execute();
							
							if (activePage.getNotes().size() == 1)
							{
								removeNotesReportEntry(activePage);
							}
							nc.setActiveNote(null);
						}
						else if (resultCode == Activity.RESULT_CANCELED)
						{
							// Cancel only matters for notes with a pending id. A note still marked
							// new is dropped from the page, and a page left with no notes also
							// loses its notes-report entry.
							if (updatedNote.getPendingId() != 0) {
								// newly created note; remove from the list of notes.
								if (updatedNote.isNew()) {
									activePage.getNotes().remove(updatedNote);
								}
								if (activePage.getNotes().size() == 0)
								{
									removeNotesReportEntry(activePage);
								}
								nc.setActiveNote(null);
							}
						}

						invalidateAnnotations();
					}
				}
				else
				{
					Log.e("Pearson BookActivity", "Cannot edit note on a non-active page, giving up; note = " + updatedNote );
				}
				break;
			}

			// Search: the result carries the printed page label of the hit.
			case 4:
				if (resultCode == Activity.RESULT_OK && data != null)
				{
					String pageNumber = data.getStringExtra("PageNumber");
					Log.d("Pearson BookActivity", "Jumping to a new page based on printed page number " + pageNumber);
					displayPageWithPrintedPageNumber(pageNumber);
				}
				break;

            // Settings. A course change disables the basket item and refetches the main collection
            // for the new course; MainBasketsFetchCallback enables the item again. A course change
            // or a read-aloud change reloads the annotations and refreshes each page's data.
            case 5:
			if(resultCode ==Activity.RESULT_OK )
			{
				if(data !=null)
				{

					boolean courseChanged = data.getBooleanExtra("Course Changed", false);
					if (courseChanged)
					{
						DataStoreBook book = activeBook.getUserBook().getBook();
						long bookId = book.getBookId();
						int bookEditionId = book.getBookEditionId();
						int courseId = activeBook.getActiveCourse().getCourseId();
						basketsItem.setEnabled(false);
						basketsTaskInProgress = true;
						dataStore.getMainCollectionForCurrentBook(
								bookId,
								bookEditionId,
								courseId,
								false,
								new MainBasketsFetchCallback());
					}

					if (courseChanged || data.getBooleanExtra("Text Audio Changed", false))
					{
						reloadAnnotations();
						for (ActivePage ap : activePages) {
							dataStore.refreshPageData(ap, new BABookPagePdfFetchCompletion());
						}
					}
				}
			}
			break;

            // Notes manager: with data, jumps to the chosen note's printed page; with RESULT_OK
            // and no data, only reloads the annotations.
            case 6:
                if(resultCode == Activity.RESULT_OK)
                {
                    if(data != null)
                    {
                        String printedPageNumber;
                        printedPageNumber = data.getStringExtra("Notes Search Page Number");
                        Log.d("Pearson BookActivity", "Jumping to a new page based on printed page number " + printedPageNumber);
                        displayPageWithPrintedPageNumber(printedPageNumber);
                    }
                    else
                    {
                        reloadAnnotations();
                    }
                }

            break;
			
			// Download/more info screen: any returned data leads to a jump to its pagenumber
			// extra. A missing extra reads as -1, which displayPageWithAbsolutePageNumber clamps
			// to 0 and then treats as the start of the book.
			case 7:

				if(data!=null)
				{
					int pageno = data.getIntExtra("pagenumber",-1);
					displayPageWithAbsolutePageNumber(pageno);
				}

            break;

		}
	}
	
	/**
	 * Removes the notes-report entry of the page's absolute number for the book's active course.
	 */
	private void removeNotesReportEntry(ActivePage ap)
	{
		if (activeBook != null)
		{
			DataStoreBook book = activeBook.getUserBook().getBook();
			long bookId = book.getBookId();
			int bookEditionId = book.getBookEditionId();
			int courseId = activeBook.getActiveCourse().getCourseId();
			dataStore.removeNotesReportEntry(bookId, bookEditionId, courseId, ap.getAbsolutePageNumber());
		}
	}
		
	/**
	 * Clears the notes report and the book's bookmarks, fetches bookmarks again, then clears every
	 * active page and reloads its notes, highlights and links. activeBook and the application's
	 * current book must be set.
	 */
	private void reloadAnnotations( )
	{
		// reset all annotations and reload them for every active page.
		app.getCurrentBook().setNotesReport(null);

		activeBook.setBookmarks(new ArrayList());
		app.getDataStore().fetchBookmarksReport(
				new BookActivityBookmarkCallback());

		for (ActivePage page : activePages)
		{
			page.clearAnnotations();
			loadAnnotationsForPage(page, true);
		}
	}

	/** Load notes, highlights, and linked regions */
	private void loadAnnotationsForPage(ActivePage ap, boolean forceReload)
	{
		// The bookmark flag and icon follow the page loaded last. Each annotation kind is fetched
		// again when it is missing or forceReload is set; otherwise the cached list is only
		// redrawn. BABookPagePdfFetchCompletion always passes forceReload true.
		int absolutePageNumber = ap.getAbsolutePageNumber();
		
		bookmarked = ap.isBookmarked();
		updateBookmarkIcon();
		
		List<Highlight> highlights = ap.getHighlights();
		if (highlights == null || forceReload)
		{
			HighlightsFetchTask highlightsTask = new HighlightsFetchTask(absolutePageNumber);
			highlightsTask.execute();
		}
		else
		{
			displayAllHighlights();
		}
		
		if (ap.getNotes() == null || forceReload)
		{
			NotesFetchTask notesTask = new NotesFetchTask(absolutePageNumber);
			notesTask.execute();
		}
		else
		{
			displayAllNotes();
		}

		displayAudioControls();
		
		if (ap.getLinks() == null || forceReload)
		{
			LinksFetchTask linksTask = new LinksFetchTask(absolutePageNumber, ap.getPrintedPageNumber());
			linksTask.execute();
		}
		else
		{
			displayAllLinks();
		}

	}
	
	/**
	 * Opens ContentListActivity for a collection type. The optional extras are nested as one
	 * Bundle under a single key.
	 */
	private void showPopup(int contentTypeId, int requestCode, Bundle intentExtras)
	{
		Intent i = new Intent(getActivity(), ContentListActivity.class);
		i.putExtra("ContentListController:CollectionType", contentTypeId);
		if (intentExtras != null)
		{
			i.putExtra("FragmentViewControllerExtras", intentExtras);
		}
		startActivityForResult(i, requestCode);
	}
	
	/**
	 * Sets bookmarked from the keys of the book's bookmark map. When the book has no map, the flag
	 * stays as it was. getCachedPage is used without a check, so the page must be cached.
	 */
	private void displayBookmark(int absolutePageNumber)
	{
		if(activeBook != null)
		{
			// retrieve bookmarks from the Activebook collection.
			HashMap<Integer, Bookmark> bookmarks = activeBook.getBookmarks();
			if(bookmarks != null)
			{
				Log.d("Pearson BookActivity","Bookmarks set: " + bookmarks.keySet() + "; looking for bookmark on page " + absolutePageNumber);
				if(bookmarks.keySet().contains(absolutePageNumber))
				{
					bookmarked = true;
				}
				else
				{
					bookmarked = false;
				}
			}
		}
		else
			bookmarked = false;
		
		Log.d("Pearson BookActivity", "Setting and displaying the bookmark (" + bookmarked + ") for page " + absolutePageNumber + " in AnnotationsView");
		updateBookmarkIcon();
		ActivePage ap = activeBook.getCachedPage(absolutePageNumber);
		ap.setBookmarked(bookmarked);
		invalidateAnnotations();
	}
	
	/**
	 * Returns the first active page with a positive number; offline, that page must also be stored
	 * on the device. For the spread 0/1 it returns page 1, and offline, for a spread whose left
	 * page is not stored, it returns the right page. With no match it returns null.
	 */
	private ActivePage getLeftMostActivePage()
	{
		ActivePage leftActivePage = null;
		if(activePages != null)
		{
			for(ActivePage ap : activePages)
			{
				int absPageNum = ap.getAbsolutePageNumber();
				if(absPageNum > 0)
				{
					if(dataStore.isOffline())
					{
						long bookid = activeBook.getUserBook().getBook().getBookId();
						int editionid = activeBook.getUserBook().getBook().getBookEditionId();
						boolean isOfflineAvailable = dataStore.isPageAvailableOffline(bookid, editionid, absPageNum);
						if(isOfflineAvailable)
						{
							leftActivePage = ap;
							break;
						}
					}
					else
					{
						// not offline, take the leftmost
						leftActivePage = ap;
						break;
					}
				}
			}
		}
		return leftActivePage;
	}
	
	/**
	 * Pages numbered 0 or less, such as the empty left half of spread 0/1, are not counted.
	 */
	private boolean currentPagesHaveAudio()
	{
		if(activePages!=null)
		{
			for(ActivePage ap : activePages)
			{
				int absPageNum = ap.getAbsolutePageNumber();
				if(absPageNum > 0)
				{
					if(ap.hasAudio())
					{
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Jumps to a printed page label; it returns at once when a visible page already has that label
	 * (case-insensitive). The leftmost page is pushed on the history stack first. A cached page is
	 * shown directly. Otherwise a placeholder ActivePage is fetched by label, and on failure the
	 * stack top is popped and shown again with an error.
	 */
	private void displayPageWithPrintedPageNumber(String printedPageNumber)
	{
		// check the current pages first to see if the required one is already present
		if (activePages != null)
		{
			for (ActivePage activePage : activePages)
			{
				if (activePage.getPrintedPageNumber() != null && activePage.getPrintedPageNumber().equalsIgnoreCase(printedPageNumber))
				{
					// if the currentPage is found, don't do anything
					return;
				}
			}
		}

		// current pages do not have the page that was requested to be looked
		// for, fetching it now.
		final ActivePage leftActivePage = getLeftMostActivePage();
		// The current page is pushed only when it differs from the top. At five entries the bottom
		// one is removed first: [3,8,12,20,25] on page 30 becomes [8,12,20,25,30].
		if(leftActivePage !=null)
		{
			// add to the page history stack.
			int lastVistedPage = 0;
			if(!pagenoNavHistoryStack.isEmpty())
			{
				lastVistedPage =(Integer) pagenoNavHistoryStack.peek();
			}
			
			if(lastVistedPage != leftActivePage.getAbsolutePageNumber())
			{
				// Keep the history records only for 5 Pages vs different navigation events.
				if(5 <= pagenoNavHistoryStack.size())
				{
					pagenoNavHistoryStack.remove(0);
				}
				pagenoNavHistoryStack.push(leftActivePage.getAbsolutePageNumber());// UI navigation
			}
		}

		
		stopSpeech();
		clearSpeech();
		ActivePage page = activeBook.getCachedPage(printedPageNumber);
		if(page != null)
		{
			// use the local cache if possible
			Log.d("Pearson BookActivity", "page fetched from cache");
			displayPageWithAbsolutePageNumber(page.getAbsolutePageNumber());
		}
		else
		{
			// start loading the new pages from source (in background).
			annotationsView.pauseBackgroundLoading();
			annotationsView.setVisibility(View.INVISIBLE);
			annotationsView.hideAnnotations();

			if (page == null) {
				// TODO: this needs to be reviewed.
				page = new ActivePage(printedPageNumber);
			}
			dataStore.getPageForCurrentBook(activeBook, page, new BookPagePdfFetchCompletion()
			{
				@Override
				public void pdfFetchCompleted(ActivePage activePage, String errorMessage)
    			{
					if (BookFragment.this.getActivity() != null)
	    			{
		    			if(activePage.getPage()!=null)
		    			{
		    				// found the page and render it.
		    				activeBook.cachePage(activePage);
		    				displayPageWithAbsolutePageNumber(activePage.getPage().getAbsolutePageNumber());
		    			}
	    				else
    					{
	    					int lastVistedPage = 0;
	    					if(!pagenoNavHistoryStack.isEmpty())
	    					{
	    						// pop returns the page that was pushed above, so the user returns
	    						// to it and it leaves the history. An empty stack gives 0, which
	    						// is shown as the start of the book.
	    						lastVistedPage =(Integer) pagenoNavHistoryStack.pop();
		    				}
		    				
		    				displayPageWithAbsolutePageNumber(lastVistedPage);
		    				displayPageLoadErrorMessage(errorMessage);
    					}
	    			}
    			}
			}, taskListener);
		}
	}

    /**
     * Marks tiles rendered exactly at the base scale as high priority, so clearLowPriority in
     * onDetach keeps the zoomed-out tiles and drops the zoomed-in ones. The comparison is exact
     * float equality against the value given by setPageViewMetrics.
     */
    private static class ScalePrioritizer implements TileCache.Prioritizer {
        private float highPriorityScale;

        public ScalePrioritizer(float s) {
            highPriorityScale = s;
        }

        @Override
        public boolean isHighPriority(TileIdentifier i) {
            return i.scale == highPriorityScale;
        }
    }

    /**
     * Moves by delta from the leftmost page; delta 0 redisplays it. Offline, real moves ask the
     * DataStore for the next stored page in that direction. The page being left is pushed on the
     * history stack first (up to five), speech is cleared for real moves, and the secondary player
     * stops.
     */
    private void displayPageOffsetFromCurrent(int delta) {
        int absolutePageNumber = 0;
        ActivePage ap = getLeftMostActivePage();
        // This value is only used when there is no leftmost page; the target is then delta itself,
        // for example 1 for a forward move.
        int nextPage = absolutePageNumber + delta;
        if (ap != null) {
            absolutePageNumber = ap.getAbsolutePageNumber();

            // Perform any necessary conversions for offline. i.e. we may need to skip over
            // pages for which there's no offline content
            // We convert prior to pushing onto the stack so the stack contains real page numbers
            if (delta != 0 && dataStore.isOffline()) {
                DataStoreBook book = activeBook.getUserBook().getBook();
                long bookId = book.getBookId();
                int bookEditionId = book.getBookEditionId();
                boolean evenOnLeft = book.displaysEvenPagesOnLeft();
                nextPage = dataStore.getNextPageAvailableOffline(bookId, bookEditionId, absolutePageNumber, delta,
                        isDisplayingTwoPageLayout(), evenOnLeft);
            } else {
                nextPage = absolutePageNumber + delta;
            }

            /*
             * When changing to previous or next page push page no on to the pagenoNavHistoryStack stack for the back
             * navigation
             */

            int previousPage = 0;

            if (!pagenoNavHistoryStack.isEmpty()) {
                previousPage = (Integer) pagenoNavHistoryStack.peek();
            }
            if (previousPage != absolutePageNumber) {
                if (5 <= pagenoNavHistoryStack.size()) {
                    // drop the oldest page no so the history stays bounded
                    pagenoNavHistoryStack.remove(0);
                }
                pagenoNavHistoryStack.push(absolutePageNumber);
            }
        }

        // stop any current speech when the page changes
        if (delta != 0) {
            stopSpeech();
            clearSpeech();
        }

        if (mediaPlayerService1 != null) {
            if (audioplayerview.getVisibility() == View.VISIBLE) {
                stopAudio1();
                audioplayerview.setVisibility(View.INVISIBLE);
            }
        }

        displayPageWithAbsolutePageNumber(nextPage);
    }

    // ************************************* NAVIGATION *************************************
    private boolean isDisplayingTwoPageLayout() {
        // Two-page mode applies only in landscape. The landscape flag is read in
        // onActivityCreated, so a rotation handled by onConfigurationChanged keeps the old value.
        return (isViewingTwoPageLayout && landscape);
    }

    private void displayPageWithAbsolutePageNumber(int number) {

        // Central page loader. It records the number in the launch URI, hides the nav buttons,
        // clamps and aligns the number, checks offline availability, rebuilds activePages with one
        // or two pages and fetches each page's PDF. Results arrive in
        // BABookPagePdfFetchCompletion, which shows the view and buttons again. Early failures
        // call that callback directly with a placeholder, so the same error path runs.
        dataStore.updateLaunchUri(number);

        showPageNavButtons(false);

        final BABookPagePdfFetchCompletion callback = new BABookPagePdfFetchCompletion();

        if (activeBook == null || activeBook.getUserBook() == null) {
            // new ActivePage((String) null) has no Page, so the callback goes to its revert
            // branch, shows the view again and re-enables navigation.
            callback.pdfFetchCompleted(new ActivePage((String) null), "The book is still loading");
            return;
        }

        DataStoreBook book = activeBook.getUserBook().getBook();

        if (book == null) {
            callback.pdfFetchCompleted(new ActivePage((String) null), "The book is still loading");
            return;
        }

        // Clamps into 0 to the page count: with 300 pages, 305 becomes 300 and -1 becomes 0.
        int requestedPageNumber = Math.max(0, Math.min(number, book.getNumberOfPages()));
        if (number != requestedPageNumber) {
            Log.e("Pearson BookActivity", "Asked to load an invalid page " + number + "; clamping to " + requestedPageNumber);
            number = requestedPageNumber;
        }

        // Interrupt any ongoing background load
        annotationsView.pauseBackgroundLoading();
        annotationsView.setVisibility(View.INVISIBLE);

        // turn off any existing annotations while we load
        annotationsView.hideAnnotations();
        loadingIndicator.setVisibility(View.VISIBLE);

        // in two-page mode, start the spread at its left page
        if (isDisplayingTwoPageLayout()) {
            // Spreads start at their left page. When even pages sit on the left, an odd number
            // steps back one, so 7 shows 6/7. Otherwise an even number steps back, so 8 shows 7/8,
            // and 0 becomes 1. wasViewingRightPage records that the requested page was the right
            // half.
            if (book.displaysEvenPagesOnLeft() && ((number % 2) != 0)) {
                // natural book, we're viewing an odd page, go backwards so we show
                // the right page first and then the left page after
                wasViewingRightPage = true;
                number--;
            } else if (!book.displaysEvenPagesOnLeft() && ((number % 2) == 0)) {
                // digital book, we're viewing an even page
                if (number == 0) {
                    number = 1;
                } else {
                    // go back a page so we show the left page last
                    wasViewingRightPage = true;
                    number--;
                }
            }

            if (number < 0) {
                number = 0;
            }
        } else {
            // Single-page mode has no page 0, so 0 becomes 1.
            if (number == 0) {
                number = 1;
            }
        }

        final long bookId = book.getBookId();
        final int bookEditionId = book.getBookEditionId();

        // check the offline state of the page before going asynchronous
        if (dataStore.isOffline()) {
            // Offline, a single page must be stored on the device. A spread fails only when
            // neither its left nor its right page is stored.
            boolean leftPageAvailable = dataStore.isPageAvailableOffline(bookId, bookEditionId, number);
            if (!leftPageAvailable) {
                if (!isDisplayingTwoPageLayout()) {
                    loadingIndicator.setVisibility(View.GONE);
                    callback.pdfFetchCompleted(new ActivePage((String) null), "Page not available offline");
                    return;
                } else {
                    boolean rightPageAvailable = dataStore.isPageAvailableOffline(bookId, bookEditionId, number + 1);
                    if (!rightPageAvailable) {
                        loadingIndicator.setVisibility(View.GONE);
                        callback.pdfFetchCompleted(new ActivePage((String) null),
                                "Page not available offline");
                        return;
                    }
                }
            }
        }

        // always clear the tile caches since we won't be reusing those tiles
        for (ActivePage page : activePages) {
            // Tiles of the outgoing pages are freed before the list is emptied. The Page objects
            // stay in the book's page cache for later use.
            page.getTileProvider().getTileCache().clearAll();
        }

        // now clear the active page array since we're done with those pages
        activePages.clear();

        // get the page for the current page no, i.e. the left page in two-page mode
        ActivePage page = activeBook.getCachedPage(number);

        Log.d("Pearson BookActivity", "page no " + number + " + found in cache " + (page != null));
        // A cache miss creates an empty ActivePage for the fetch to fill. On a cache hit, an
        // online book prefetches in the background starting at number + 3, and a history top above
        // the current number marks the move as backward.
        if (page == null) {
            page = new ActivePage(number);
        } else {
            // now pre-cache the next pages - only do this for online mode
            boolean previousTraversal = false;
            int previousPage = 0;

            if (!pagenoNavHistoryStack.isEmpty()) {
                previousPage = (Integer) pagenoNavHistoryStack.peek();
            }
            if (previousPage > number) {
                previousTraversal = true;
            }

            if (activeBook.isLaunchedOnline()) {
                dataStore.loadPageInBackground(activeBook, number + 3, 2, previousTraversal);
            }
        }

        activePages.add(page);

        if (isDisplayingTwoPageLayout()) {
            page = activeBook.getCachedPage(number + 1); // get the page for the next page..i-e right*
            if (page == null) {
                page = new ActivePage(number + 1);
            }

            activePages.add(page);
        }

        // send the active pages into the view; it will create tile providers
        // for each page, but won't put any content into them
        annotationsView.setActivePages(activePages);
        annotationsView.setShowHighlights(highlightsShowing);
        annotationsView.setShowNotes(notesShowing);
        annotationsView.setShowLinks(linksShowing);

        Log.d("Pearson BookActivity", "activePages.size() " + activePages.size());

        // load the initial set of pages
        for (ActivePage activePage : activePages) {
            // mark out-of-range pages as invalid
            if (activePage.getAbsolutePageNumber() <= 0 || activePage.getAbsolutePageNumber() > book.getNumberOfPages()) {
                // Pages outside 1 to the page count, such as 0 on an even-left spread or 301 in
                // spread 300/301 of a 300-page book, are marked invalid and never fetched. The
                // view still keeps them in activePages.
                activePage.setValidPageNumber(false);
                continue;
            }

            activePage.setAudioTextSettings(activeBook.getAudioTextSettings());
            if (!dataStore.isOffline()
                    || dataStore.isPageAvailableOffline(bookId, bookEditionId, activePage.getAbsolutePageNumber())) {
                // Pages that already have PDF data only refresh their page data. Others are
                // fetched with taskListener driving the loading spinner.
                if (activePage.getPdfPage() == null) {
                    dataStore.getPageForCurrentBook(activeBook, activePage, callback, taskListener);
                } else {
                    dataStore.refreshPageData(activePage, callback);
                }
            }
        }

        // actual number of left most page
        int actualLeftPageNumber = 1;
        // Falls back to 1 when there is no leftmost page or its number is 0, so the stored
        // position is always a real page.
        ActivePage ap = getLeftMostActivePage();
        if (ap != null) {
            actualLeftPageNumber = ap.getAbsolutePageNumber();
            if (actualLeftPageNumber == 0) {
                actualLeftPageNumber = 1;
            }
        }

        // While the cover overlay is visible, the last-accessed page and the two-page setting are
        // not saved, and the stored values stay as they were.
        if (coverPageLayout != null) {
            if (coverPageLayout.getVisibility() != View.GONE) {
                return;
            }
        }

        // store the left-most page number to launch to next time
        dataStore.saveLastAccessedAbsolutePageNumberForBook(activeBook, actualLeftPageNumber);

        // remember the two-page viewing setting for this book
        dataStore.saveTwoPageViewingSettingForBook(activeBook, isViewingTwoPageLayout);

    }

    /**
     * Inflates the cover stub once and shows coverPage in a PDFView until it is tapped; the tap
     * removes the cover and displays firstPage. A ViewStub can be inflated only once, so later
     * calls reuse coverPageLayout.
     */
    private void displayCoverPage(final int firstPage) {

        if (coverPageLayout == null) {
            coverPageLayout = (ViewGroup) coverPageStub.inflate();
        }

        coverPageView = (PDFView) coverPageLayout.findViewById(R.id.book_cover_pdfView);

        if (coverPageView != null) {
            isViewingCoverPage = true;
            coverPageView.setPDFPage(coverPage, true);
            coverPageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    isViewingCoverPage = false;
                    coverPageLayout.removeAllViews();
                    coverPageLayout.setVisibility(View.GONE);
                    displayPageWithAbsolutePageNumber(firstPage);
                    // Drops the cover PDF page once the cover is gone; after rotation,
                    // onCreateView uses the isViewingCoverPage flag to show the cover again.
                    coverPage = null;
                }

            });

            Toast.makeText(getActivity(), R.string.cover_page_text, Toast.LENGTH_LONG).show();

        } else {
            Log.e("Pearson BookActivity", "Cover page view could not be found");
        }
    }

    /**
     * Steps 2 pages in a landscape spread and 1 otherwise. updatePageLabel runs right after
     * activePages is rebuilt, so it sets the label only when the new page came from the cache.
     * Otherwise the fetch callback sets it later.
     */
    private void nextPage() {
        if (isDisplayingTwoPageLayout()) {
            // two pages, go 2 pages forward
            displayPageOffsetFromCurrent(2);
        } else {
            // single page, go 1 page forward
            displayPageOffsetFromCurrent(1);
        }

        updatePageLabel();
    }

    private void previousPage() {
        if (isDisplayingTwoPageLayout()) {
            // two pages, go to 2 pages back
            displayPageOffsetFromCurrent(-2);
        } else {
            // single page mode. go to 1 page back
            displayPageOffsetFromCurrent(-1);
        }

        updatePageLabel();
    }

    /**
     * This method changes the page to the page "number" in the pagenoNavHistoryStack
     */
    private void changeToLastPage() {

        // Pops and shows the newest history entry only when it is positive, so repeated taps walk
        // back through up to five pages. The shown page is not pushed again because
        // displayPageWithAbsolutePageNumber never pushes.
        int previousPage = 0;

        if (!pagenoNavHistoryStack.isEmpty()) {
            previousPage = (Integer) pagenoNavHistoryStack.peek();
        }
        if (previousPage > 0) {
            int savedPreviousPage = (Integer) pagenoNavHistoryStack.pop();
            annotationsView.pauseBackgroundLoading();
            annotationsView.setVisibility(View.INVISIBLE);
            annotationsView.hideAnnotations();
            displayPageWithAbsolutePageNumber(savedPreviousPage);
        }

    }

    private void updatePageLabel() {
        setPageLabel(null);
    }

    /**
     * With null, the label comes from the leftmost page's Page. Nothing changes until the toolbar
     * label exists, and nothing changes when that page has no Page yet.
     */
    private void setPageLabel(String newLabel) {
        if (pageLabel != null) {
            if (newLabel != null) {
                pageLabelTextView.setText(newLabel);// update page label
            } else {
                ActivePage ap = getLeftMostActivePage();
                if (ap != null && pageLabel != null && ap.getPage() != null) {
                    Page currentPage = ap.getPage();
                    pageLabelTextView.setText(currentPage.getPrintedPageNumber());// update page label
                } else {
                    Log.d("Pearson BookActivity", "currentPage is null");
                }
            }
        }
    }

    /**
     * An empty or null message is replaced by "Unspecified Error". The dialog has only an OK
     * button and needs an attached Activity.
     */
    protected void displayPageLoadErrorMessage(String errorString) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.page_load_error);

        String error = errorString;
        if (TextUtils.isEmpty(errorString)) {
            error = "Unspecified Error";
        }
        builder.setMessage(error);
        builder.setPositiveButton(android.R.string.ok, null);
        AlertDialog alert = builder.create();
        alert.show();

        Log.e("Pearson BookActivity", "Page Load Error: " + error);
    }

    // ************************************* METRICS/SCALING *************************************

    public void setPageViewMetrics() {
        // Computes the base tile scale that fits the page's natural width to the narrower side of
        // the view. It retries through the main handler until the view is measured, and every 100
        // ms until the content size is known, then builds the scroll controller once and resets
        // it. Example: a 1280x800 view and a 1600-wide page give 800/1600 = 0.5.
        if (annotationsView != null) {
            int viewWidth = annotationsView.getWidth();
            int viewHeight = annotationsView.getHeight();

            if ((viewWidth == 0) || (viewHeight == 0)) {
                // the view has not been measured yet; try again once its width and height are known
                mainThreadHandler.post(metricsTask);
                return;
            }

            // create the controller if we don't have it yet
            if (svc == null) {
                svc = new ScrollViewController<MultipageAnnotatedScrollView>(getActivity(),
                        annotationsView, viewWidth, viewHeight, this);
            }

            int narrowestWidth = Math.min(viewWidth, viewHeight);
            Rect naturalSize = annotationsView.getContentSize();

            if ((naturalSize.width() == 0) || (naturalSize.height() == 0)) {
                // the content size is not known yet; try again shortly
                mainThreadHandler.postDelayed(metricsTask, 100L);
                return;
            }

            float lowestScale = (float) narrowestWidth / (float) naturalSize.width();
            Log.d("Pearson BookActivity", "Setting the base tile scale to " + lowestScale);

            annotationsView.setBaseTileScale(lowestScale);
            annotationsView.setPrioritizer(new ScalePrioritizer(lowestScale));

            svc.contentSizeChanged();
            svc.resetView();

            annotationsView.invalidate();
        }
    }

    /**
     * Resets the scroll view back to the default position
     */
    public void resetScrollViewController() {
        if (svc != null) {
            svc.contentSizeChanged();
            svc.resetView();
        }
    }

    // ************************************* HIGHLIGHTS *************************************
    public void loadHighlights(List<Highlight> highlights, int absolutePageNumber) {
        // Keeps only highlights whose printed page label equals this page's label. A null list
        // still leaves an empty list on the page, which makes loadAnnotationsForPage redraw
        // instead of fetching again.
        ActivePage ap = activeBook.getCachedPage(absolutePageNumber);
        if (ap != null) {
            Page currentPage = ap.getPage();

            // Copy highlights across to this page object
            List<Highlight> currentPageHighlights = new ArrayList<Highlight>();
            if (highlights != null) {
                for (Highlight highlight : highlights) {
                    if (highlight.getPageNumber() != null
                            && highlight.getPageNumber().equals(currentPage.getPrintedPageNumber())) {
                        currentPageHighlights.add(highlight);
                    }
                }
            }
            // Assign fetched highlights to page object
            ap.setHighlights(currentPageHighlights);

            displayHighlights(ap);
        }
    }

    public void displayAllHighlights() {
        for (ActivePage ap : activePages) {
            displayHighlights(ap);
        }
    }

    /**
     * Only triggers a redraw; no data is passed to the view. Empty or missing lists skip it.
     */
    public void displayHighlights(final ActivePage ap) {
        List<Highlight> value = ap.getHighlights();
        if (value != null && !value.isEmpty()) {

            Log.d("Pearson BookActivity", "Setting and displaying " + value.size() + " highlights for page "
                    + ap.getPage().getAbsolutePageNumber());

            invalidateAnnotations();
        }
    }

    // ************************************* NOTES *************************************
    public void loadNotes(Note.NoteList notelist, int absolutePageNumber) {
        ActivePage ap = activeBook.getCachedPage(absolutePageNumber);
        if (ap == null) {
            Log.w("Pearson BookActivity", "asked to load notes for page " + absolutePageNumber + " which is not cached");
        } else {
            Page currentPage = ap.getPage();

            // Copy notes across to this page object
            List<Note> currentPageNotes = new ArrayList<Note>();
            if (notelist != null && notelist.hasNotes() && notelist.getNotes() != null) {
                for (Note note : notelist.getNotes()) {
                    if (note.getPageNumber() != null && note.getPageNumber().equals(currentPage.getPrintedPageNumber())) {
                        currentPageNotes.add(note);
                    }
                }
            }
            // Assign fetched notes to page object
            ap.setNotes(currentPageNotes);
            displayNotes(ap);
        }
    }

    public void displayAllNotes() {
        for (ActivePage ap : activePages) {
            displayNotes(ap);
        }
    }

    public void displayNotes(final ActivePage ap) {
        List<Note> value = ap.getNotes();
        if (value != null && !value.isEmpty()) {
            Log.d("Pearson BookActivity", "Setting and displaying " + value.size() + " notes for page "
                    + ap.getPage().getAbsolutePageNumber());

            invalidateAnnotations();
        }
    }

    // ************************************* Link *************************************

    public void displayAllLinks() {
        for (ActivePage ap : activePages) {
            displayLinks(ap);
        }
    }

    public void displayLinks(final ActivePage ap) {
        List<Region> value = ap.getLinks();
        if (value != null && !value.isEmpty()) {
            Log.d("Pearson BookActivity", "Setting and displaying " + value.size() + " links for page "
                    + ap.getPage().getAbsolutePageNumber());
            invalidateAnnotations();
        }
    }

    // ************************************* LOADER CALLBACKS *************************************
    /* Creates a new loader that launches the book */

    @Override
    public Loader<ActiveBook> onCreateLoader(int id, Bundle args) {
        // args carries the USER_BOOK_ID put in onActivityCreated. The loader's ActiveBook result
        // arrives in onLoadFinished.
        return new LaunchBookLoader(app, args.getInt("USER_BOOK_ID"));
    }

    // //////////ACTION BAR Label///////////////////
    private void setupActionBarLabels(ActiveBook activeBook) {

        // Shows the offline marker in the custom action bar view while the DataStore reports
        // offline mode. ab is looked up when it is not set yet.
        if (activeBook != null) {
            if (ab == null) {
                ab = getActivity().getActionBar();
            }

            TextView offlineStatus = (TextView) ab.getCustomView().findViewById(R.id.book_actionbar_offline);

            if (dataStore.isOffline()) {
                offlineStatus.setVisibility(View.VISIBLE);
            } else {
                offlineStatus.setVisibility(View.GONE);
            }
        }
    }

    private void setupAudioControls() {
        // Builds the read-aloud strip and adds it at the top right of mainView. showAudioControls
        // calls this lazily, and onDestroyView sets audioControls to null, so each new view gets a
        // new strip.
        audioControls = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.audio_controls, null);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.setMargins(0, 0, 20, 0);
        audioControls.setLayoutParams(params);
        audioControls.setPadding(10, 10, 10, 5);

        audioLoading = (ProgressBar) audioControls.findViewById(R.id.audio_loading);
        audioPlay = (ImageButton) audioControls.findViewById(R.id.audio_play_pause);
        audioPlay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // stop the other audio player first so the two never play at once
                if (mediaPlayerService1 != null) {
                    if (audioplayerview.getVisibility() == View.VISIBLE) {
                        stopAudio1();
                        audioplayerview.setVisibility(View.INVISIBLE);
                    }
                }

                // Pause when playing. Otherwise resume, and when nothing can be resumed,
                // startSpeechPlayback fetches flows and starts the first or next one.
                if (mediaPlayerService != null) {
                    if (mediaPlayerService.isPlayingAudio()) {
                        pauseSpeech();
                    } else {
                        audioPlay.setImageResource(R.drawable.audio_controls_pause);

                        // if resume was not successful then start playing speech
                        if (!mediaPlayerService.resume()) {
                            startSpeechPlayback();
                        }
                    }
                }
            }
        });

        audioStop = (ImageButton) audioControls.findViewById(R.id.audio_stop);
        audioStop.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                stopSpeech();
            }
        });

        audioTimeElapsed = (TextView) audioControls.findViewById(R.id.audio_time_elapsed);
        audioTimeElapsed.setText(R.string.default_audio_time);

        audioScrubber = (SeekBar) audioControls.findViewById(R.id.audio_scrubber);
        // 100 is only a starting max; progress ticks replace it with the clip duration in ms.
        audioScrubber.setMax(100);
        audioScrubber.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    mediaPlayerService.seekTo(progress);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.d("Pearson BookActivity", "Stopped tracking touch, resuming");
                resumeAudio();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (mediaPlayerService != null) {
                    mediaPlayerService.pause();
                }
            }
        });

        audioTimeTotal = (TextView) audioControls.findViewById(R.id.audio_time_total);
        audioTimeTotal.setText(R.string.default_audio_time);

        audioClipCount = (TextView) audioControls.findViewById(R.id.audio_clip_count);

        mainView.addView(audioControls);
    }

    protected void playFlow(Flow flow) {
        playFlow(flow, true);
    }

    protected void playFlow(Flow flow, boolean playNext) {
        playFlow(flow, playNext, 0);
    }

    protected void playFlow(Flow flow, boolean playNext, int seekTo) {
        // Plays a flow only when an active page holds it and the service is bound. The clip URL is
        // audioTextPath plus the flow's clip source, the previous audio stops, and the flow
        // becomes active on its page. In a spread the "clip n of m" label counts the flows of both
        // pages: with 3 flows on the left and 4 on the right, the right page's second flow shows 5
        // of 7.
        ActivePage ap = pageContainingFlow(flow);
        if (ap != null) {

            final String url = audioTextPath + flow.getClipsrc();
            Log.d("Pearson BookActivity", "playFlow called: " + url);
            if (mediaPlayerService != null) {
                if (audioPlay != null) {
                    audioPlay.setImageResource(R.drawable.audio_controls_pause);
                }
                final ActivePage _ap = ap;
                mediaPlayerService.stopAudio();
                Log.d("Pearson BookActivity", "playFlow() setting active flow to " + flow);
                _ap.setActiveFlow(flow);
                activeFlow = flow;
                if (audioClipCount != null) {
                    List<Flow> flows;

                    if (activePages.size() == 2) {
                        flows = new ArrayList<Flow>();

                        for (ActivePage page : activePages) {
                            if (page.hasFlows()) {
                                flows.addAll(page.getFlowContainer().getFlows());
                            }
                        }

                    } else {
                        flows = _ap.getFlowContainer().getFlows();
                    }

                    audioClipCount.setText(getString(
                            R.string.audio_flow_progress_format,
                            (flows.indexOf(flow) + 1), flows.size()));
                }


                // Keeps the start offset so resumeAudio can start the flow again at that position
                // when an in-place resume fails.
                this.seekTo = seekTo;

                final boolean _playNext = playNext;
                final int _seekTo = seekTo;

                // resolve the clip to a playable location before handing it to the player
                dataStore.processUnknownAsset(url, new UnknownAssetResult() {

                    @Override
                    public void processResult(String location) {
                        // isAttached is cleared in onStop, so a location that arrives after the
                        // screen stopped does not start audio.
                        if (isAttached) {
                            mediaPlayerService.playAudio(location, BookFragment.this,
                                    Boolean.valueOf(_playNext), _seekTo);
                        }
                    }
                });
            }
        }
    }

    private ActivePage pageContainingFlow(Flow flow) {
        if (flow != null) {
            for (ActivePage activePage : activePages) {
                if (activePage.hasFlow(flow)) {
                    return activePage;
                }
            }
        }
        return null;
    }

    /**
     * true moves the strip down by the action bar height so the bar does not cover it; false puts
     * it back at the top.
     */
    private void moveAudioControls(boolean moveDown) {
        if (audioControls != null) {
            if (moveDown) {
                Log.d("Pearson BookActivity", "ab height: " + ab.getHeight());
                audioControls.setTranslationY(ab.getHeight());
            } else {
                audioControls.setTranslationY(0);
            }
        }
    }

    /**
     * Does nothing until a book is loaded. Online, it builds the strip lazily and shows it only
     * when the book has the audio sync button, a visible page has audio and read-aloud is enabled
     * for the book. Offline the strip is always hidden.
     */
    private void showAudioControls() {

        if (activeBook != null) {
            if (!dataStore.isOffline()) {
                if (audioControls == null) {
                    setupAudioControls();
                }
                if (activeBook.hasAudioSyncButton() && currentPagesHaveAudio()
                        && activeBook.getUserBook().getBook().isAudioTextEnabled()) {
                    audioControls.setVisibility(View.VISIBLE);
                } else {
                    audioControls.setVisibility(View.GONE);
                }
            } else {
                if (audioControls != null) {
                    audioControls.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Loading state: the spinner replaces the play button, stop stays usable, and the time and
     * count widgets are hidden until expandAudioControls runs.
     */
    private void showAudioLoadingControls() {
        showAudioControls();

        if (audioControls != null) {
            audioPlay.setVisibility(View.INVISIBLE);
            audioLoading.setVisibility(View.VISIBLE);
            audioStop.setVisibility(View.VISIBLE);
            audioTimeElapsed.setVisibility(View.GONE);
            audioScrubber.setVisibility(View.GONE);
            audioTimeTotal.setVisibility(View.GONE);
            audioClipCount.setVisibility(View.GONE);
        }
    }

    /**
     * Expanded shows stop, times, scrubber and clip count; collapsed leaves only the play button.
     * The pause icon appears only when expanded and audio is actually playing.
     */
    private void expandAudioControls(boolean expand) {
        audioControlsExpanded = expand;
        showAudioControls();
        if (audioControls != null) {
            int vis = expand ? View.VISIBLE : View.GONE;

            audioLoading.setVisibility(View.INVISIBLE);
            audioPlay.setVisibility(View.VISIBLE);

            if (expand && mediaPlayerService != null && mediaPlayerService.isPlayingAudio()) {
                audioPlay.setImageResource(R.drawable.audio_controls_pause);
            } else {
                audioPlay.setImageResource(R.drawable.audio_controls_play);
            }

            audioStop.setVisibility(vis);
            audioTimeElapsed.setVisibility(vis);
            audioScrubber.setVisibility(vis);
            audioTimeTotal.setVisibility(vis);
            audioClipCount.setVisibility(vis);
        }
    }

    public void displayAudioControls() {
        showAudioControls();
        if (ab.isShowing()) {
            moveAudioControls(true);
        }

        invalidateAnnotations();
    }

    /**
     * Marks read-aloud as active, which blocks the long-press popup, and shows the loading state.
     * Pages without flow data get a SpeechFetchTask. Only the first page that has a Page gets the
     * listener that starts playback, and it does so only when no flow is active yet. When no page
     * needed fetching, playback starts at once with playNextFlow.
     */
    public void startSpeechPlayback() {
        audioFlowActive = true;
        showAudioLoadingControls();
        removeAnnotationControls(false);
        annotationsView.setShowFlows(true);
        invalidateAnnotations();

        boolean kickedOffAnything = false;
        // set a listener if this is the first page of speech
        boolean first = true;

        for (final ActivePage ap : activePages) {
            if (ap.getPage() != null && ap.getFlowContainer() == null) {
                kickedOffAnything = true;
                SpeechFetchTask.SpeechFetchListener listener;
                if (first) {
                    listener = new SpeechFetchTask.SpeechFetchListener() {

                        @Override
                        public void onSpeechFetchCompleted(FlowContainer flows) {
                            ap.setFlowContainer(flows);

                            if (getActivity() != null) {
                                invalidateAnnotations();

                                if (activeFlow == null && flows != null && flows.getFlows() != null
                                        && flows.getFlows().size() > 0) {
                                    playNextFlow(true);
                                } else {
                                    expandAudioControls(false);
                                }
                            }
                        }
                    };
                } else {
                    listener = new SpeechFetchTask.SpeechFetchListener() {

                        @Override
                        public void onSpeechFetchCompleted(FlowContainer flows) {
                            ap.setFlowContainer(flows);
                            invalidateAnnotations();
                        }
                    };
                }
                SpeechFetchTask speechTask = new SpeechFetchTask(app, ap.getPage(), listener);
                speechTask.execute();
            }
            // first turns false after the first loaded page even when it already had flows. The
            // right page's listener then only stores the flows it fetched.
            if (ap.getPage() != null) {
                first = false;
            }
        }

        if (!kickedOffAnything) {
            playNextFlow();
        }
    }

    private void playNextFlow() {
        playNextFlow(false);
    }

    /**
     * Without an active flow, plays the first flow of the first page that has one. Otherwise it
     * finds the page holding activeFlow. After rotation or with playFromBegin it replays that
     * flow; otherwise it plays the next one, and a last flow sets takeTheFirstOne so the next page
     * supplies its first flow. Example: flows A,B left and C right with B active: C plays. Speech
     * stops when nothing is picked.
     */
    private void playNextFlow(boolean playFromBegin) {
        boolean takeTheFirstOne;
        if (activeFlow == null) {
            takeTheFirstOne = true;
        } else {
            takeTheFirstOne = false;
        }

        boolean anyFlowPicked = false;
        for (ActivePage page : activePages) {
            FlowContainer fc = page.getFlowContainer();

            if (takeTheFirstOne) {

                // mediaBookRotated is cleared for every page visited while looking for a first
                // flow.
                mediaBookRotated = false;
                if (!page.hasFlows()) {
                    continue;
                }

                expandAudioControls(true);
                playFlow(fc.getFlows().get(0));
                anyFlowPicked = true;
                break;
            } else if (page.hasFlow(activeFlow)) {

                if (mediaBookRotated) {
                    mediaBookRotated = false;
                    playFromBegin = true;
                }
                if (!playFromBegin) {
                    // Advances the iterator past activeFlow, compared by identity. If activeFlow
                    // is not found, the iterator ends up exhausted, and the next page's first flow
                    // is used.
                    Iterator<Flow> iter = fc.getFlows().iterator();
                    Flow flow;
                    while (iter.hasNext()) {
                        flow = iter.next();
                        if (flow == activeFlow) {
                            break;
                        }
                    }
                    if (iter.hasNext()) {
                        expandAudioControls(true);
                        playFlow(iter.next());
                        anyFlowPicked = true;
                        break;
                    } else {
                        takeTheFirstOne = true;
                    }
                } else {
                    expandAudioControls(true);
                    playFlow(activeFlow);
                    anyFlowPicked = true;
                    break;
                }
            }
        }
        if (!anyFlowPicked) {
            stopSpeech();
        }

    }

    /**
     * Clears every page's audio state, collapses the controls, and continues with the next flow
     * when playNext is true.
     */
    protected void mediaPlayerOnCompletion(boolean playNext) {
        for (ActivePage ap : activePages) {
            ap.deactivateAudio();
        }
        expandAudioControls(false);

        if (playNext) {
            playNextFlow();
        }
        invalidateAnnotations();

    }

    /**
     * Tries the service's own resume first. When that fails and a positive offset is known,
     * activeFlow is started again at seekTo. After stopSpeech, seekTo is -1, so nothing is
     * replayed.
     */
    private void resumeAudio() {
        boolean resumed = false;
        if (mediaPlayerService != null) {
            if (mediaPlayerService.resume()) {
                Log.d("Pearson BookActivity", "was able to resume audio");
                resumed = true;
            } else if (activeFlow != null && seekTo > 0) {
                Log.d("Pearson BookActivity", "was not able to resume audio, using start/seek");
                playFlow(activeFlow, true, seekTo);
                resumed = true;
            }

            if (resumed && audioPlay != null) {
                audioPlay.setImageResource(R.drawable.audio_controls_pause);
            }
        }
    }

    /**
     * Stores the paused position so resumeAudio can restart there when the service cannot resume
     * in place.
     */
    private void pauseSpeech() {
        if (mediaPlayerService != null) {
            mediaPlayerService.pause();
            seekTo = mediaPlayerService.getCurrentPosition();
            audioPlay.setImageResource(R.drawable.audio_controls_play);
        }
    }

    /**
     * Stops audio and clears activeFlow without collapsing the controls or clearing per-page audio
     * state. Page changes call it right after stopSpeech.
     */
    private void clearSpeech() {
        if (mediaPlayerService != null) {
            mediaPlayerService.stopAudio();
        }
        displayAudioControls();
        annotationsView.setShowFlows(false);
        Log.d("Pearson BookActivity", "Clearing speech and setting active flow to null");
        activeFlow = null;
    }

    /**
     * Full stop: clears activeFlow and every page's audio state, hides flow outlines, sets seekTo
     * to -1 so resumeAudio does not replay, and collapses the controls.
     */
    private void stopSpeech() {
        audioFlowActive = false;
        Log.d("Pearson BookActivity", ">>>>>>>>>>>>>>>>>> stopSpeech() called?!");
        if (mediaPlayerService != null) {
            mediaPlayerService.stopAudio();
        }
        Log.d("Pearson BookActivity", "Stopping speech and setting active flow to null");
        activeFlow = null;
        for (ActivePage ap : activePages) {
            ap.deactivateAudio();
        }
        annotationsView.setShowFlows(false);
        seekTo = -1;

        expandAudioControls(false);
        invalidateAnnotations();
    }

    private void enableMenuItems() {
        // Applies the online/offline state and the book's feature flags once the toolbar items
        // exist. Later checks override earlier ones: search is first set from the offline state,
        // then disabled when the book has no search button. The glossary item is disabled, and
        // enableGlossary decides again when the book has a glossary button.
        if (basketsItem != null && dataStore != null) {
            enableBaskets();
            bookmarkItem.setEnabled(true);
            viewItem.setEnabled(true);

            if (activeBook != null && activeBook.getUserBook().isDownloadable()) {
                downloadsItem.setEnabled(true);
            } else {
                downloadsItem.setEnabled(false);
            }

            helpItem.setEnabled(true);
            historyItem.setEnabled(true);
            if (twoPageItem != null) {
                if (activeBook != null && activeBook.hasTwoPageView()) {
                    twoPageItem.setEnabled(true);
                } else {
                    twoPageItem.setEnabled(false);
                }
            }

            boolean offline = dataStore.isOffline();
            searchItem.setEnabled(!offline);
            settingsItem.setEnabled(!offline);

            if (activeBook != null && !activeBook.hasGlossaryButton()) {
                glossaryItem.setEnabled(false);
            } else {
                glossaryItem.setEnabled(false);
                enableGlossary();
            }
            if (activeBook != null && !activeBook.isHasSearchButton()) {
                searchItem.setEnabled(false);
            } else {
                searchItem.setEnabled(!offline);
            }
            if (activeBook != null && !activeBook.isHasNotesManager()) {
                notesItem.setEnabled(false);
            } else {
                notesItem.setEnabled(!offline);
            }
            if (activeBook != null && !activeBook.isHasshowlinksbutton()) {
                viewItem.setEnabled(false);
            } else {
                viewItem.setEnabled(true);
            }
        }
    }

    /**
     * Enabled only online, when the book has a type 2 basket and a glossary button. It returns the
     * result so MainBasketsFetchCallback knows whether to fetch glossary languages. It returns
     * false while the menu, application or book is missing.
     */
    public boolean enableGlossary() {
        if (dataStore != null && glossaryItem != null && app != null && activeBook != null) {
            boolean glossaryEnabled = false;
            if (!dataStore.isOffline()) {
                // basket type 2 holds the glossary
                if (activeBook.getBasketByType(2) != null) {
                    glossaryEnabled = activeBook.hasGlossaryButton();
                }
            }
            glossaryItem.setEnabled(glossaryEnabled);
            glossaryItem.setIcon(glossaryEnabled ? R.drawable.toolbar_glossary
                    : R.drawable.toolbar_glossary_disabled);

            return glossaryEnabled;
        } else {
            return false;
        }
    }

    /**
     * Enabled once root baskets are loaded and no course-change refetch is running.
     */
    public void enableBaskets() {
        if (basketsItem != null) {
            boolean basketsEnabled = false;
            if (activeBook != null) {
                if (activeBook.getRootBaskets() != null && !basketsTaskInProgress) {
                    basketsEnabled = true;
                }
            }
            Log.d("Pearson BookActivity", "enable baskets? " + basketsEnabled);
            basketsItem.setEnabled(basketsEnabled);
        }
    }

    /**
     * Receives the main basket collection of the current book, enables the basket menu item
     * and, when the glossary is available, fetches its languages.
     */
    public class MainBasketsFetchCallback extends MainCollectionFetchCallback {

        @Override
        public void mainCollectionFetchCompleted(Basket.BasketCollection basketCollection) {
            // basketsTaskInProgress is cleared and the item enabled even when the result is null
            // or the fragment is detached, so a failed refetch does not leave the basket item
            // disabled.
            if (getActivity() != null && basketCollection != null) {
                activeBook.setRootBaskets(basketCollection);
                enableBaskets();

                if (enableGlossary()) {
                    dataStore.getGlossaryLanguages(new BookLanguagesFetchCallback());
                }
            }
            basketsTaskInProgress = false;
            if (basketsItem != null) {
                basketsItem.setEnabled(true);
            }
        }
    }

    /**
     * Returns null while the book record is incomplete. Loaded icons are stored on the book and
     * the pages are redrawn.
     */
    public class IconsFetchTask extends AsyncTask<Void, Void, BookIconList> {

        @Override
        protected BookIconList doInBackground(Void... params) {
            return activeBook == null || activeBook.getUserBook() == null
                    || activeBook.getUserBook().getBook() == null ? null
                    : dataStore.getBookIconList(activeBook);
        }

        @Override
        protected void onPostExecute(BookIconList icons) {
            if (icons != null) {
                activeBook.setBookIcons(icons);
                invalidateAnnotations();
            }
        }
    }

    /**
     * Only logs that the course list arrived.
     */
    private class BACourseListCallback extends CourseListCallback {
        @Override
        public void courseListRetrieved(Course.CourseList courses) {
            Log.d("Pearson BookActivity", "CourseListRetrieved");
        }
    }

    @Override
    public void onLoadFinished(Loader<ActiveBook> loader, final ActiveBook _activeBook) {
        // A null book switches the DataStore to offline and closes the screen. A successful load
        // stores the book, restores the two-page setting, forces landscape when there is no
        // portrait view and updates the menus. It then jumps to an interstitial page or runs
        // ShowFirstPageTask, and requests chapters, baskets, the notes report, courses and icons.
        // A failed load shows an alert that closes the screen. Cover art is marked loaded in every
        // case.
        if (_activeBook == null) {
            // go offline
            dataStore.setOffline(true);
            dataStore.setCoverArtLoaded("COVER_ART_LOADED");
            getActivity().finish();
        } else {
            if (_activeBook.isSuccess()) {
                Log.d("Pearson BookActivity", "Launched book succesfully.");
                activeBook = _activeBook;
                // Two-page layout is on only when the book supports it and the setting saved for
                // this book says so.
                isViewingTwoPageLayout = activeBook.hasTwoPageView()
                        && dataStore.restoreTwoPageViewingSettingForBook(_activeBook);

                if (!activeBook.hasPortraitView()) {
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }

                // A path set earlier in onActivityCreated from the same book is kept.
                if (audioTextPath == null) {
                    audioTextPath = _activeBook.getUserBook().getBook().getAudioTextPath();
                }

                enableMenuItems();

                setTwoPageButton();

                setupActionBarLabels(_activeBook);

                hc.setActiveBook(_activeBook);

                final long bookId = _activeBook.getUserBook().getBook().getBookId();
                final int bookEditionId = _activeBook.getUserBook().getBook().getBookEditionId();

                Log.d("Pearson BookActivity", "Chaining call to PDF fetch for page.");
                boolean interstitialPageJump = false;
                Intent launchIntent = getActivity().getIntent();
                if (launchIntent.getBooleanExtra("interstitiallaunch", false)) {
                    String printedPageNumber = launchIntent
                            .getStringExtra("printedPageNumber");
                    String absolutePageNumber = launchIntent
                            .getStringExtra("absolutePageNumber");

                    // A printed page label takes priority over an absolute number. A non-numeric
                    // absolute number is logged and the normal first page is used.
                    if (!TextUtils.isEmpty(printedPageNumber)) {
                        interstitialPageJump = true;
                        displayPageWithPrintedPageNumber(printedPageNumber);
                    } else if (!TextUtils.isEmpty(absolutePageNumber)) {
                        try {
                            int pageNumber = Integer.parseInt(absolutePageNumber);
                            interstitialPageJump = true;
                            displayPageWithAbsolutePageNumber(pageNumber);
                        } catch (NumberFormatException e) {
                            Log.e("Pearson BookActivity", "Interstitial Launch: pageid parameter was not a number");
                        }
                    }
                }

                if (!interstitialPageJump) {
                    int jumpToPage = getActivity().getIntent().getIntExtra("pagenumber", -1);
                    int pageToLoad = dataStore.getLastAccessedAbsolutePageNumberForBook(_activeBook);

                    // A positive pagenumber extra overrides the last accessed page. A stored -1 or
                    // 0 leads ShowFirstPageTask to the cover.
                    if (jumpToPage > 0) {
                        pageToLoad = jumpToPage;
                    }

                    currentShowFirstPageTask = new ShowFirstPageTask(pageToLoad, bookId, bookEditionId);
                    currentShowFirstPageTask.execute();
                }

                dataStore.getChaptersForCurrentBook(new BookActivityChapterCallback());

                int courseId = 0;
                if (_activeBook.getActiveCourse() != null) {
                    courseId = _activeBook.getActiveCourse().getCourseId();
                }

                dataStore.getMainCollectionForCurrentBook(bookId, bookEditionId, courseId, false,
                        new MainBasketsFetchCallback());
                dataStore.getNotesReport(new BookNotesReportCallback());

                dataStore.getMyCourses(new BACourseListCallback(), _activeBook.getUserBook());

                IconsFetchTask fetchIcons = new IconsFetchTask();
                fetchIcons.execute();

            } else {
                mainThreadHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        showAlert(
                                R.string.error_generic_title,
                                R.string.error_could_not_load_book,
                                finishingDismissListener);
                    }
                });
            }
        }
        dataStore.setCoverArtLoaded("COVER_ART_LOADED");
    }

    /**
     * Stores the chapters only when at least one was returned and the fragment is still attached.
     */
    public class BookActivityChapterCallback extends ChapterFetchCallback {
        @Override
        public void chaptersFetched(Chapter.ChapterList chapterList) {
            if (getActivity() != null) {
                if (chapterList != null && chapterList.getChapters() != null
                        && chapterList.getChapters().size() > 0) {
                    activeBook.setChapters(chapterList);
                }
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<ActiveBook> arg0) {
    }

    /**
     * A positive tX goes back a page and a negative one goes forward. Zero only stops speech and
     * closes popups.
     */
    @Override
    public void onFling(float tX) {
        stopSpeech();
        removeAnnotationControls(false);

        if (tX > 0)
            previousPage();
        else if (tX < 0)
            nextPage();
    }

    @Override
    public void onLinkTap(Region link) {
        if (link != null && !dataStore.isOffline()) {
            followLink(link);
        } else if (link != null && dataStore.isOffline()) {
            followLinksOffline(link);
        }
    }

    /**
     * A tap on a read-aloud flow plays that flow. Any other tap shows the bar, moves the strip
     * below it and restarts the hide timer. Both branches do the same, except that the first also
     * clears showActionBar.
     */
    @Override
    public void onTap(float x, float y) {
        removeAnnotationControls(false);

        // Has the user tapped an audio block?
        if (annotationsView != null) {
            Flow tappedFlow = annotationsView.getFlow((int) x, (int) y);
            if (tappedFlow != null) {
                // The user has tapped an audio flow; play it.
                playFlow(tappedFlow);
                return;
            }
        }

        // Otherwise, tapping on the book page should show the menu and keep it
        // onscreen for a while.
        if (showActionBar) {
            showActionBar = false;

            mainThreadHandler.removeCallbacks(actionBarRunnable);

            if (!ab.isShowing()) {
                ab.show();
                moveAudioControls(true);
            }

            mainThreadHandler.postDelayed(actionBarRunnable, actionBarHideDelay);
        } else {
            // reset the timer
            mainThreadHandler.removeCallbacks(actionBarRunnable);

            if (!ab.isShowing()) {
                ab.show();
                moveAudioControls(true);
            }

            mainThreadHandler.postDelayed(actionBarRunnable, actionBarHideDelay);
        }
    }

    @Override
    public void onScroll() {
        removeAnnotationControls(false);
    }

    /**
     * Builds a link region from the given link type and value and follows it.
     * For glossary links (type 3) the value is the glossary entry ID,
     * otherwise it is the link URL.
     */
    public void followLink(final int linkType, String linkValue, String isBrowserView) {
        // Sets only the fields followLink(Region) reads: the glossary entry id for type 3, the URL
        // otherwise, and the browser-view flag when given.
        final Region temp = new Region();
        temp.setLinkTypeId(linkType);
        if (linkType == 3) {
            temp.setGlossaryEntryId(linkValue);
        } else {
            temp.setLinkUrl(linkValue);
        }
        if (isBrowserView != null) {
            temp.setIsBrowserView(isBrowserView);
        }
        followLink(temp);
    }

    public void followLink(final Region link) {
        // followingLink is cleared by the next long press that would open the annotation popup,
        // and that press shows nothing.
        followingLink = true;

        // Fully qualify the link URL.
        String url = link.getFullyQualifiedLinkUrl(activeBook.getUserBook().getBook());
        
        // A null or empty URL does nothing more, and followingLink stays set.
        if(url == null || url.isEmpty()) return;

        final int linkTypeId = link.getLinkTypeId();
        Log.e("Pearson BookActivity", "Active Link TypeId" + linkTypeId);

        // If the audio player is showing, stop the audio before following the link.
        if (mediaPlayerService1 != null && audioplayerview.getVisibility() == View.VISIBLE) {
            stopAudio1();
            audioplayerview.setVisibility(View.INVISIBLE);
        }

        // These types finish here. Unsupported types show a toast, 3 opens the glossary, 5 jumps
        // to the printed page in the URL with %20 turned into spaces, 8 opens an email chooser
        // addressed to the link URL, 11 opens the tool launch URL in a browser while online, and
        // 13 refuses .mov files. Everything else shows the progress dialog and is resolved by
        // HandleLinkTask.
        switch (linkTypeId) {
            case 2:
            case 6:
            case 10:
            case 14:
            case 16:
            {
                /* these link types are not supported */
                Toast toast = Toast.makeText(BookFragment.this.getActivity(),
                        R.string.info_asset_document_not_supported, Toast.LENGTH_SHORT);
                toast.show();

                return;
            }
            case 3: {
                /* this opens the glossary */
                Intent i = new Intent(getActivity(), GlossaryActivity.class);
                i.putExtra("Glossary:SelectedTerm", link.getGlossaryEntryId());
                startActivity(i);
                return;
            }
            case 5: {
                url = url.replace("%20", " ");
                displayPageWithPrintedPageNumber(url);
                return;
            }
            case 8: {
                Intent i = new Intent(Intent.ACTION_SEND);
                i.putExtra(Intent.EXTRA_EMAIL, new String[] {link.getLinkUrl()});
                i.setType("message/rfc822");
                guardedStartActivity(Intent.createChooser(i, "Send mail"),
                        R.string.error_could_not_compose_mail);
                return;
            }
            case 11: {
                if (!dataStore.isOffline()) {
                    String launchurl = generateLtiLaunchUrl(activeBook, link);
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(launchurl));
                    startActivity(browserIntent);
                    return;
                }
                Toast toast = Toast.makeText(BookFragment.this.getActivity(),
                        R.string.info_ltilink_not_supported_offline, Toast.LENGTH_SHORT);
                toast.show();
                return;
            }
            case 13: {
                if (url.contains(".mov")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(BookFragment.this.getActivity());
                    builder.setMessage(R.string.info_video_format_not_supported)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, null)
                    .setTitle(R.string.info);
                    AlertDialog alert = builder.create();
                    alert.show();
                    return;
                }
                break;
            }
            default:
                break;
        }

        DialogHelper.showDialog(getFragmentManager());
        new HandleLinkTask(link).execute();
    }

    /**
     * Offline variant. Page jumps still work, tool launches only show a toast and .mov files are
     * refused. Every other type, including those followLink handles itself, goes to
     * HandleOfflineLinkTask, which maps the link to a file in the offline media folder.
     */
    public void followLinksOffline(final Region link) {
        followingLink = true;

        // Fully qualify the link URL.
        String url = link.getFullyQualifiedLinkUrl(activeBook.getUserBook().getBook());
        
        if(url == null || url.isEmpty()) return;

        final int linkTypeId = link.getLinkTypeId();
        Log.e("Pearson BookActivity", "Active Link TypeId" + linkTypeId);

        // If the audio player is showing, stop the audio before following the link.
        if (mediaPlayerService1 != null && audioplayerview.getVisibility() == View.VISIBLE) {
            stopAudio1();
            audioplayerview.setVisibility(View.INVISIBLE);
        }

        switch (linkTypeId) {
        case 5: {
            url = url.replace("%20", " ");
            displayPageWithPrintedPageNumber(url);
            return;
        }
        case 11: {
            Toast toast = Toast.makeText(BookFragment.this.getActivity(), R.string.info_ltilink_not_supported_offline, Toast.LENGTH_SHORT);
            toast.show();
            return;
        }
        case 13: {
            if (url.contains(".mov")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(BookFragment.this.getActivity());
                builder.setMessage(R.string.info_video_format_not_supported)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, null)
                .setTitle(R.string.info);
                AlertDialog alert = builder.create();
                alert.show();
                return;
            }
            break;
        }
        default:
            break;
        }

        DialogHelper.showDialog(getFragmentManager());
        new HandleOfflineLinkTask(link).execute();
    }
    
    private void guardedStartActivity(Intent i, int failureMessageResId) {
        guardedStartActivity(i, R.string.error_generic_title, failureMessageResId);
    }

    /**
     * Catches ActivityNotFoundException when no installed app handles the intent, and shows an
     * alert with the given title and message.
     */
    private void guardedStartActivity(Intent i, int failureTitleResId, int failureMessageResId) {
        try {
            startActivity(i);
        } catch (ActivityNotFoundException e) {
            Log.e("Pearson BookActivity", "Could not find matching activity.", e);
            showAlert(failureTitleResId, failureMessageResId, null);
        }
    }
    
    private void showAlert(int titleResId, int messageResId,
            SimpleAlertDialogFragment.OnDismissListener onDismissListener) {
        SimpleAlertDialogFragment df = SimpleAlertDialogFragment.newInstance(titleResId, messageResId);
        df.setOnDismissListener(onDismissListener);
        df.show(getFragmentManager(), "alert");
    }    

    @Override
    public void onLongPress(float x, float y) {
        // The popup opens only when the press is on a page, no read-aloud audio is playing or
        // paused, both controllers allow a new popup, read-aloud playback is not active and no
        // link was just followed. In that last case the flag is only cleared.
        if (mediaPlayerService == null || nc == null || hc == null)
            return;

        if (canAnnotatePage(x, y) && !mediaPlayerService.isPlayingOrPaused()
                && nc.showNewAnnotationPopup()
                && hc.showNewAnnotationPopup()) {
            if (!audioFlowActive) { // Show new annotation options.
              if (!followingLink) {
                  showNewAnnotationPopup(x, y);
              } else {
                  followingLink = false;
              }
            }
        }
    }

    private boolean canAnnotatePage(float x, float y) {
        boolean canAnnotate = false;

        if (annotationsView != null) {
            final AnnotatedScrollView sv = annotationsView.scrollViewContainingScreenPoint(x, y);
            if (sv != null) {
                final ActivePage ap = sv.getCurrentPage();
                if (ap != null) {
                    canAnnotate = true;
                }
            }
        }

        return canAnnotate;
    }

    private void updateBookmarkIcon() {
        Resources resources = getResources();

        if (bookmarkItem != null && resources != null) {
            if (bookmarked) {
                bookmarkItem.setIcon(resources.getDrawable(R.drawable.toolbar_bookmark_selected));
            } else {
                bookmarkItem.setIcon(resources.getDrawable(R.drawable.toolbar_bookmark));
            }
        }
    }

    private float dpToPx(float dp) {
        float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                this.getResources().getDisplayMetrics());

        return pixels;
    }

    private float spToPx(float sp) {
        float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                this.getResources().getDisplayMetrics());

        return pixels;
    }

    private void showNewAnnotationPopup(final float x, final float y) {
        // Make sure no other annotation controls are displayed.
        removeAnnotationControls(false);

        // The triangle is 20x20 dp and the edge buffer 5 dp, converted to pixels for this screen's
        // density.
        int triangleW = convertDpToPixel(20);
        int triangleH = convertDpToPixel(20);
        int buffer = convertDpToPixel(5);

        // Create the popup.
        newAnnotationPopup = (LinearLayout) getActivity().getLayoutInflater()
                .inflate(R.layout.annotation_popup, null);

        // Add a new note.
        Button newNoteButton = (Button) newAnnotationPopup.findViewById(R.id.new_note_button);
        // Creates the note at the press point, adds it to the page's list and makes it active. It
        // fills in book, page, user, course and role data, then opens the editor with request code
        // 3, where onActivityResult saves, deletes or drops it.
        newNoteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                annotationsView.setShowNotes(true);

                final AnnotatedScrollView sv = annotationsView.scrollViewContainingScreenPoint(x,
                        y);
                if (sv == null) {
                    Log.e("Pearson BookActivity",
                            String.format(
                                    "Could not find a page associated with the given point (%.0f, %.0f).",
                                    x, y));
                    return;
                }

                final ActivePage ap = sv.getCurrentPage();

                final Note newNote = annotationsView.addNote(new PointF(x, y));
                newNote.setIsNew(true);

                List<Note> notes = ap.getNotes();
                if (notes == null) {
                    notes = new ArrayList<Note>();
                    ap.setNotes(notes);
                }
                notes.add(newNote);
                nc.setActiveNote(newNote);

                // Add the amount of detail needed to create and save the new
                // note.
                final Page page = ap.getPage();
                Log.d("Pearson BookActivity", "New note created at point: (" + newNote.getX() + ", " + newNote.getY()
                        + ") on page " + page.getAbsolutePageNumber());

                // Use a randomly-generated pending ID when uniquely
                // identifying the note but prior to receiving the note's
                // new server ID.
                newNote.setPendingId(new Random().nextLong());
                newNote.setBookId(page.getBookId());
                newNote.setBookEditionId(page.getBookEditionId());
                newNote.setPageOrder(page.getAbsolutePageNumber());
                // The server-side user book id is used when it is not 0; otherwise the local user
                // book id is used.
                if (activeBook.getUserBook().getBookServerUserBookId() != 0) {
                    newNote.setUserBookId(activeBook.getUserBook().getBookServerUserBookId());
                } else {
                    newNote.setUserBookId(activeBook.getUserBook().getUserBookId());
                }

                // Add course data, if a course is active.
                final Course activeCourse = activeBook.getActiveCourse();
                if (activeCourse != null) {
                    newNote.setCourseUserId(activeCourse.getCourseUserId());
                    newNote.setCourseId(activeCourse.getCourseId());
                }

                final int userRoleId = app.getUserRoleId();
                newNote.setRoleTypeId(userRoleId);
                Log.d("Pearson BookActivity", "Set role type ID of new note to " + userRoleId);

                newNote.setPageId(page.getPageId());
                newNote.setNoteType(1);
                newNote.setPageNumber(page.getPrintedPageNumber());

                // The timestamp is the current local time formatted as yyyyMMddHHmmss and parsed
                // into a 14-digit long.
                final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                newNote.setLastModifiedDate(Long.parseLong(dateFormat.format(new Date())));
                newNote.setShareAcrossCourses("Y"); // Default shared across
                // courses to YES.
                newNote.setShareWithStudents("N"); // Default shared with
                // students to NO.

                // Allow the user to enter in a description for the new note.
                Intent intent = new Intent(getActivity(), NoteEditorActivity.class);
                intent.putExtra("DESCRIPTION", newNote.getDesc());
                intent.putExtra("IS_SHARED", newNote.isShared());

                startActivityForResult(intent, 3);
                // Removes the popup after the editor starts, then marks the new note as selected
                // so it stays highlighted behind the editor.
                removeAnnotationControls(false);
                annotationsView.selectNote(x, y);
                annotationsView.invalidate();
                dataStore.setNewNote(newNote);
            }
        });

        // Add a new highlight.
        Button newHighlightButton = (Button) newAnnotationPopup
                .findViewById(R.id.new_highlight_button);
        // Creates and saves a highlight at the press point at once, in the book's default colour.
        // There is no editor round trip as there is for notes.
        newHighlightButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                annotationsView.setShowHighlights(true);

                // Hide the Add Note/Add Highlight popup because the
                // highlight has been created.
                removeAnnotationControls(false);

                final AnnotatedScrollView sv = annotationsView.scrollViewContainingScreenPoint(x,
                        y);

                if (sv == null) {
                    Log.e("Pearson BookActivity",
                            String.format(
                                    "Could not find a page associated with the given point (%.0f, %.0f).",
                                    x, y));
                    return;
                }

                final PointF p = new PointF(x, y);

                final Highlight newHighlight = annotationsView.createNewHighlight(p);

                final ActivePage ap = sv.getCurrentPage();
                final Page page = ap.getPage();

                Log.d("Pearson BookActivity", "New highlight created at point: (" + newHighlight.getX() + ", "
                        + newHighlight.getY() + ") on page " + page.getAbsolutePageNumber());

                List<Highlight> highlights = ap.getHighlights();
                if (highlights == null) {
                    highlights = new ArrayList<Highlight>();
                    ap.setHighlights(highlights);
                }
                highlights.add(newHighlight);
                hc.setActiveHighlight(newHighlight);
                newHighlight.setColor(activeBook.getSettings().getDefaultHighlightColor());

                // Use a randomly-generated pending ID when uniquely
                // identifying the highlight but prior to receiving the
                // highlight's new server ID.
                newHighlight.setPendingId(new Random().nextLong());

                newHighlight.setBookId(page.getBookId());
                newHighlight.setBookEditionId(page.getBookEditionId());
                newHighlight.setPageOrder(page.getAbsolutePageNumber());

                if (activeBook.getUserBook().getBookServerUserBookId() != 0) {
                    newHighlight.setUserBookId(activeBook.getUserBook().getBookServerUserBookId());
                } else {
                    newHighlight.setUserBookId(activeBook.getUserBook().getUserBookId());
                }

                // Add course data, if a course is active.
                final Course activeCourse = activeBook.getActiveCourse();
                if (activeCourse != null) {
                    newHighlight.setCourseUserId(activeCourse.getCourseUserId());
                    newHighlight.setCourseId(activeCourse.getCourseId());
                }

                newHighlight.setRoleTypeId(app.getUserRoleId());
                Log.d("Pearson BookActivity", "Set role type ID of new highlight to " + app.getUserRoleId());

                newHighlight.setPageId(page.getPageId());
                newHighlight.setPageNumber(page.getPrintedPageNumber());

                final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                newHighlight.setLastModifiedDate(Long.parseLong(dateFormat.format(new Date())));
                newHighlight.setShareAcrossCourses("Y"); // Default shared
                                                         // across courses to
                                                         // YES.
                hc.saveHighlight(newHighlight);

                annotationsView.selectHighlight(p.x, p.y);
                annotationsView.invalidate();
            }

        });

        // Update the UI.
        mainView.addView(newAnnotationPopup);
        popupTriangle = new PopupIndicatorTriangle(getActivity());
        popupTriangle.setLayoutParams(new ViewGroup.LayoutParams(triangleW, triangleH));
        mainView.addView(popupTriangle);

        newAnnotationPopup.setVisibility(View.VISIBLE);
        popupTriangle.setVisibility(View.VISIBLE);
        // measure(0, 0) passes UNSPECIFIED specs for both axes, which gives the popup's natural
        // size before it is laid out.
        newAnnotationPopup.measure(0, 0); // Necessary to properly measure it below.

        final float popupW = newAnnotationPopup.getMeasuredWidth();
        final float popupH = newAnnotationPopup.getMeasuredHeight();

        // Move the popup to its current position.
        // Set x-position, generally centering it horizontally.
        popupTriangle.setTranslationX(x - (triangleW / 2));
        newAnnotationPopup.setTranslationX(x - (popupW / 2));

        // Handle popup positioning when press occurs near the edges of
        // the page.
        if (newAnnotationPopup.getX() + popupW > annotationsView.getRight()) {
            // Move the popup back onto the page.
            newAnnotationPopup.setTranslationX(annotationsView.getRight() - popupW - buffer);
        } else if (newAnnotationPopup.getX() < annotationsView.getLeft()) {
            newAnnotationPopup.setTranslationX(annotationsView.getLeft() + buffer);
        }

        // The triangle is clamped on its own. Near an edge the popup body is pushed inward by the
        // buffer while the triangle stays as close to the press point as the buffer allows.
        if (popupTriangle.getX() + triangleW > annotationsView.getRight()) {
            popupTriangle.setTranslationX(annotationsView.getRight() - triangleW - buffer);
        } else if (popupTriangle.getX() < annotationsView.getLeft() + buffer) {
            popupTriangle.setTranslationX(annotationsView.getLeft() + buffer);
        }

        // Set y-position. The placement varies depending on the position of
        // the click.
        final float verticalCutoff = triangleH + popupH + 10;
        final float annotationPadding = getResources().getDimension(R.dimen.general_popup_padding);

        // A press closer to the top than the triangle plus popup height plus 10 px has no room
        // above, so the popup opens below it. Example: triangle 40 px and popup 120 px give a
        // cutoff of 170, so a press at y 100 opens below.
        if (y < verticalCutoff) {
            // Show the popup below the press point.
            popupTriangle.setDirection(3);
            popupTriangle.setTranslationY(y);
            newAnnotationPopup.setTranslationY(popupTriangle.getY() + triangleH + annotationPadding);
        } else {
            // Show the popup above the press point.
            popupTriangle.setDirection(4);
            popupTriangle.setTranslationY(y - triangleH);
            newAnnotationPopup.setTranslationY(popupTriangle.getY() - popupH - annotationPadding);
        }
    }

    @Override
    public void removeAnnotationControls(boolean addingNewAnnotation) {
        // Leaves highlight edit mode and removes the note viewer, the new-annotation popup (unless
        // an annotation is being added) and the delete popup with its triangle. Page turns, taps,
        // scrolls and flings call it so no popup stays on a page that moved.
        Log.d("Pearson BookActivity", ">>>>>>>>> Remove Annotation Controls");

        final Highlight h = hc.getActiveHighlight();
        if (h != null) {
            h.setEditMode(0);
        }

        if (noteViewer != null) {
            mainView.removeView(noteViewer);
        }

        if (newAnnotationPopup != null && !addingNewAnnotation) {
            mainView.removeView(newAnnotationPopup);
        }

        removeDeletePopup(addingNewAnnotation);

        annotationsView.invalidate();
    }

    @Override
    public void removeDeletePopup(boolean addingNewAnnotation) {
        if (deletePopup != null) {
            mainView.removeView(deletePopup);
        }

        if (popupTriangle != null && !addingNewAnnotation) {
            mainView.removeView(popupTriangle);
        }
    }

    /**
     * Saves through a SaveNote task. Its callback is created on the annotations view with both the
     * server id and the pending id, so the saved note can be matched either way.
     */
    @Override
    public void saveNote(Note n) {
        SaveNote saveTask = new SaveNote(dataStore, activeBook.getUserBook(), n,
                annotationsView.new MASVNoteSaveCallback(n.getNoteId(), n.getPendingId()));
        saveTask.execute();
    }

    //Code necessary to view notes

    @Override
    public void selectNote(Note selectedNote) {
        // Uses one note viewer and one triangle, taking them out of any parent before adding them
        // to mainView again; a view that still has a parent cannot be added. The viewer is 280x300
        // dp and the triangle 20x40 dp.
        if (selectedNote != null) {
            if (noteViewer == null) {
                noteViewer = getActivity().getLayoutInflater().inflate(R.layout.note_viewer, null);
                noteTextView = (TextView) noteViewer.findViewById(R.id.description);
                noteViewerTitle = (TextView) noteViewer.findViewById(R.id.title);
            } else {
                mainView.removeView(noteViewer);

                ViewGroup parent = (ViewGroup) noteViewer.getParent();
                if (parent != null) {
                    parent.removeView(noteViewer);
                }
            }

            if (popupTriangle == null) {
                popupTriangle = new PopupIndicatorTriangle(getActivity());
            } else {
                ViewGroup parent = (ViewGroup) popupTriangle.getParent();
                if (parent != null) {
                    parent.removeView(popupTriangle);
                }
            }

            Button editButton = (Button) noteViewer.findViewById(R.id.edit);
            editButton.setOnClickListener(new EditNoteListener(selectedNote));

            // Shared notes can be edited only by instructors; everyone else does not see the edit
            // button for them.
            if (!app.isInstructor() && selectedNote.isShared()) {
                editButton.setVisibility(View.INVISIBLE);
            } else {
                editButton.setVisibility(View.VISIBLE);
            }

            popupTriangle.setLayoutParams(new ViewGroup.LayoutParams(convertDpToPixel(20), convertDpToPixel(40)));

            noteViewer.setLayoutParams(new ViewGroup.LayoutParams(convertDpToPixel(280), convertDpToPixel(300)));

            mainView.addView(noteViewer);
            mainView.addView(popupTriangle);

            RectF rect = annotationsView.getRect(selectedNote);

            // A note left of centre gets the viewer on its right, other notes get it on their
            // left, with the triangle pointing back at the note.
            if (rect.centerX() < annotationsView.getWidth() / 2) {
                noteViewer.setTranslationX(rect.centerX() + convertDpToPixel(20));
                popupTriangle.setTranslationX(rect.centerX() + convertDpToPixel(10));

                popupTriangle.setDirection(1);
            } else {
                noteViewer.setTranslationX(rect.centerX() - convertDpToPixel(300));
                popupTriangle.setTranslationX(rect.centerX() - convertDpToPixel(20));

                popupTriangle.setDirection(2);
            }

            // At density 2, a note centred at y 300 px (under 200 dp = 400 px) puts the viewer at
            // 50 dp = 100 px. In a 1600 px view a note at 800 px is in the middle band and gets
            // 800 - 240 = 560.
            if (rect.centerY() < convertDpToPixel(200)) {
                noteViewer.setTranslationY(convertDpToPixel(50));
            } else if (rect.centerY() > annotationsView.getHeight() - convertDpToPixel(150)) {
                noteViewer.setTranslationY(annotationsView.getHeight() - convertDpToPixel(300));
            } else {
                noteViewer.setTranslationY(rect.centerY() - convertDpToPixel(120));
            }

            popupTriangle.setTranslationY(rect.top);

            if (selectedNote.getDesc() != null) {
                String newDescription = selectedNote.getDesc();

                // Descriptions are stored as HTML, with newlines saved as <br />, so they are
                // rendered with Html.fromHtml and their links made tappable with
                // LinkMovementMethod.
                noteTextView.setText(Html.fromHtml(newDescription));
                noteTextView.setMovementMethod(LinkMovementMethod.getInstance());

                Spannable s = (Spannable) noteTextView.getText();

                // Each URLSpan is removed and put back as a new plain URLSpan with the same URL on
                // the same range.
                URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);

                for (URLSpan span : spans) {
                    int start = s.getSpanStart(span);
                    int end = s.getSpanEnd(span);

                    s.removeSpan(span);
                    span = new URLSpan(span.getURL());
                    s.setSpan(span, start, end, 0);
                }

                noteTextView.setText(s);
            }
            noteTextView.setBackgroundColor(selectedNote.getBackgroundColor());
            noteViewerTitle.setText((selectedNote.isShared()) ? R.string.shared_note : R.string.private_note);
        }
    }

    //Code necessary to navigate to pages

    void showPageNavButtons(boolean show){
		int visibility = show ? View.VISIBLE : View.GONE;
		pageLeft.setVisibility(visibility);
		pageRight.setVisibility(visibility);
    }

    @Override
    public void showDeleteHighlightPopup(final Highlight h) {
        // Places a delete button above the highlight's rectangle, or below it when the top is too
        // close to the top of the view. Sizes here are raw pixels (20 px triangle, 5 px buffer),
        // not dp as in showNewAnnotationPopup.
        if (deletePopup == null) {
            deletePopup = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.delete_popup, null);
        } else {
            mainView.removeView(deletePopup);
        }

        int triangleW = 20;
        int triangleH = 20;

        mainView.addView(deletePopup);

        Button deleteButton = (Button) deletePopup.findViewById(R.id.popup_delete_button);
        deleteButton.setText(R.string.delete);

        // Deletes on the server in the background and removes the highlight from every active
        // page's list at once, so the view stops drawing it before the delete finishes.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeleteHighlight deleteTask = new DeleteHighlight();
                deleteTask.execute(h);

                for(ActivePage ap: activePages) {
                    List<Highlight> highlights = ap.getHighlights();
                    if (highlights != null) {
                        boolean highlightRemoved = highlights.remove(h);

                        if(!highlightRemoved) {
                            Log.wtf("Reader BookActivity", "oopsie-daisies! why didn't the highlight get removed? " + h + ", id=" + h.getHighlightId() + ", pnid=" + h.getPendingId());
                        }
                    }
                }

                hc.setActiveHighlight(null);

                removeAnnotationControls(false);

                mainView.removeView(deletePopup);
                mainView.removeView(popupTriangle);
                mainView.invalidate();
            }
        });

        if (popupTriangle == null) {
            popupTriangle = new PopupIndicatorTriangle(getActivity());
        } else {
            mainView.removeView(popupTriangle);
        }

        popupTriangle.setLayoutParams(new ViewGroup.LayoutParams(triangleW, triangleH));

        mainView.addView(popupTriangle);

        deletePopup.setVisibility(View.VISIBLE);
        popupTriangle.setVisibility(View.VISIBLE);

        deletePopup.measure(0, 0);
        float popupW = deletePopup.getMeasuredWidth();
        float popupH = deletePopup.getMeasuredHeight();

        RectF r = annotationsView.getRect(h);

        float x = r.left + r.width() / 2;
        // Uses the smaller of top and bottom as the anchor, so a rectangle stored with top below
        // bottom still gets the upper edge.
        float y = (r.top < r.bottom) ? r.top : r.bottom;

        popupTriangle.setTranslationX(x - 10);

        deletePopup.setTranslationX(x - popupW / 2);
        int buffer = 5;

        if(deletePopup.getX() + popupW > annotationsView.getRight()) {
            deletePopup.setTranslationX(annotationsView.getRight() - popupW - buffer);
        } else if(deletePopup.getX() < annotationsView.getLeft()) {
            deletePopup.setTranslationX(annotationsView.getLeft() + buffer);
        }

        if(popupTriangle.getX() + triangleW > annotationsView.getRight()) {
            popupTriangle.setTranslationX(annotationsView.getRight() - triangleW - buffer);
        } else if(popupTriangle.getX() < annotationsView.getLeft() + buffer) {
            popupTriangle.setTranslationX(annotationsView.getLeft() + buffer);
        }

        int verticalCutoff = (int) (triangleH + popupH + 10);
        float annotationPadding = getResources().getDimension(R.dimen.general_popup_padding);

        if (y < verticalCutoff) {
            popupTriangle.setDirection(3);

            // Below placement moves the triangle down by the highlight's height, so it sits under
            // the highlight instead of at its top edge.
            popupTriangle.setTranslationY(r.height() + y);

            deletePopup.setTranslationY(popupTriangle.getY() + triangleH + annotationPadding);
        } else {
            popupTriangle.setDirection(4);

            popupTriangle.setTranslationY((int) (Math.ceil(y) - triangleH));

            deletePopup.setTranslationY(popupTriangle.getY() - popupH - annotationPadding);
        }
    }


    //Media handling code
    public enum AssetType {IMAGE, AUDIO, VIDEO, TEXT_HTML}

    /**
     * Presents the asset at the given path to the user inside the application.
     * Audio is played in the embedded audio player; other assets open an internal Activity.
     *
     * @param assetType     The type of asset to present
     * @param assetLocation The path to the asset
     */
    private void viewAssetInternally(AssetType assetType, String assetLocation) {
        // Audio does not open an Activity: read-aloud stops, and the secondary panel is put back
        // at its centre and shown before playing. Every other type sets i and errorStringId and
        // goes through guardedStartActivity, which shows an alert when no viewer is found.
        DialogHelper.hideDialog(getFragmentManager());

        Intent i = null;
        int errorStringId = 0;

        if (getActivity() != null) {
            if (assetType == AssetType.IMAGE) {
                i = new Intent(getActivity(), ImageViewActivity.class);
                errorStringId = R.string.error_could_not_view_image;
            } else if (assetType == AssetType.AUDIO) {
                if (this.mediaPlayerService != null)
                    mediaPlayerService.stopAudio();
                // Zero translation puts the panel back at its centred rest position after any
                // earlier drag.
                audioplayerview.setTranslationX(0);
                audioplayerview.setTranslationY(0);
                audioplayerview.setVisibility(View.VISIBLE);
                playAudio1(assetLocation);
            } else if (assetType == AssetType.VIDEO) {
                i = new Intent(getActivity(), VideoViewActivity.class);
                errorStringId = R.string.error_could_not_play_video;
            } else if (assetType == AssetType.TEXT_HTML) {
                i = new Intent(getActivity(), WebViewActivity.class);
                errorStringId = R.string.error_could_not_view_text_html;
            }

            if (assetType != AssetType.AUDIO) {
                i.putExtra("Asset Location", assetLocation);
                guardedStartActivity(i, errorStringId);
            }

        }
    }


    /**
     * Views the asset at the given local path using an application that can handle that
     * asset.
     *
     * @param localPath The path to the downloaded asset
     */
    private void viewAssetExternally(String localPath) {
        DialogHelper.hideDialog(getFragmentManager());
        // Appends the local path to a content URI of the app's file provider. Above KitKat a
        // second authority is used and read permission is granted to the receiving app. The MIME
        // type comes from the extension; for example "notes.pdf" gives application/pdf.
        Uri content_uri = Uri.withAppendedPath(Uri.parse("content://" + getResources().getString(R.string.file_content_provider_authorities)), localPath);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            content_uri = Uri.withAppendedPath(Uri.parse("content://" + getResources().getString(R.string.file_content_provider_authorities1)), localPath);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        String ext = localPath.substring(localPath.lastIndexOf(".") + 1);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        intent.setDataAndType(content_uri, type);
        guardedStartActivity(intent, R.string.no_external_viewer);
    }

    /**
     * Plays audio without a visible player through the read-aloud service. The loading spinner
     * shows until the first progress tick and the completion callback does nothing.
     */
    private void playFaceLessAudio(String url) {
        DialogHelper.hideDialog(getFragmentManager());
        loadingIndicator.setVisibility(View.VISIBLE);
        mediaPlayerService.playAudio(url, new MediaPlayerService.MediaPlayerProgressListener() {
            @Override
            public void onMediaPlayerProgress(int currentPosition, int duration) {
                loadingIndicator.setVisibility(View.GONE);
            }

            @Override
            public void onMediaPlayerCompleted(Object sender) {
            }
        });
    }

    /**
     * Seeks within the current flow when the tapped word belongs to it or no flow is given. A word
     * in another flow starts that flow at the offset.
     */
    @Override
    public void skipToAudioOffset(int audioOffset, Flow flowWithOffset) {
        Log.d("Reader BookActivity", "Skipping to word in audio flow");

        if (flowWithOffset == null) {
            if (mediaPlayerService != null)
                mediaPlayerService.seekTo(audioOffset);
        } else if (activeFlow != null && activeFlow.equals(flowWithOffset)) {
            if (mediaPlayerService != null) {
                mediaPlayerService.seekTo(audioOffset);
            }
        } else {
            playFlow(flowWithOffset, true, audioOffset);
        }
    }


    /**
     * Converts device-independent pixels to device-specific pixel form.
     */
    private int convertDpToPixel(int dp) {
        Resources r = getResources();
        DisplayMetrics metrics = r.getDisplayMetrics();
        // densityDpi / 160 is the dp scale factor, so 20 dp at 480 dpi gives 60 px. The cast
        // truncates any fraction.
        float px = dp * (metrics.densityDpi / 160F);

        return (int) px;
    }

    /**
     * Builds the tool launch URL for the given link on the active book's server.
     */
    private String generateLtiLaunchUrl(ActiveBook ab, Region link) {
        PearsonWebService ws = ((PearsonApplication) getActivity().getApplication()).getWebService();
        // The URL is the book server base plus the tool launch path, with the link's JSON, the
        // active course id as context, the user's role and the local user id for that server
        // appended as query parameters. An active course is required.
        int localuserid = ws.getCurrentSession().getLocalUserId(activeBook.getUserBook().getBookServerUrl()).getLocalUserId();
        String url = activeBook.getUserBook().getBookServerUrl()
                + "/ebook/toolLaunch.do?json=" + link.getLinkUrl()
                + "&contextid=" + activeBook.getActiveCourse().getCourseId()
                + "&role=" + activeBook.getUserBook().getRoleTypeId()
                + "&userlogin=" + localuserid;
        Log.d("Reader BookActivity", "Active Final URL" + url);
        return url;
    }

    /**
     * Returns the top of the window's visible display frame, i.e. the status bar height.
     */
    private int getStatusBarHeight() {
        Rect rectgle = new Rect();
        Window window = getActivity().getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
        return rectgle.top;
    }

    /**
     * Receives each page fetch result. With a Page it caches the page, gives its PDF to the tile
     * provider, resumes tile loading, updates the label and reloads the annotations. Without one
     * it pops the failed page from history. In both cases the annotations and nav buttons come
     * back and the metrics task is posted.
     */
    public class BABookPagePdfFetchCompletion implements BookPagePdfFetchCompletion {
        public static final int ABSOLUTE_PAGE_NUMBER_UNDEFINED = -1000;

        @Override
        public void pdfFetchCompleted(ActivePage activePage, String errorString) {

            if (getActivity() != null) {
                Page page = activePage.getPage();
                PDFPage showPdfPage = activePage.getPdfPage();
                annotationsView.setVisibility(View.VISIBLE);

                if (page != null) {
                    activeBook.cachePage(activePage);

                    //Sets the tile loader to load from the current pdfPage
                    activePage.getTileProvider().setPage(showPdfPage);

                    //Enable background tiles again
                    annotationsView.resumeBackgroundLoading();

                    setPageLabel(activePage.getPage().getPrintedPageNumber());

                    //Recalculate the visible tile locations now that the page is set
                    annotationsView.calculateVisibleSubviewMetrics();

                    //The blank PDF page may have previously been displayed
                    annotationsView.invalidate();

                    hideLoadingIndicator();
                    loadAnnotationsForPage(activePage, true);

                } else {
                    // Pages marked invalid revert without an error dialog; valid pages that failed
                    // show the error text.
                    if (activePage.isValidPageNumber()) {
                        revert(errorString);
                    } else {
                        revert(null);
                    }
                }

                annotationsView.showAnnotations();

				//Shows the left and right buttons for going to the next page
				showPageNavButtons(true);

                mainThreadHandler.post(metricsTask);
            }
        }


        /**
         * Sends the user back one page.
         * If an errorString is provided, it is displayed as the page load error message;
         * otherwise no message is displayed.
         * @param errorString the error to display, or null
         */
        private void revert(String errorString){
            if(errorString != null){
                displayPageLoadErrorMessage(errorString);
            }

            //Must check if the stack is empty first, so no unnecessary errors occur
            if (!pagenoNavHistoryStack.isEmpty()) {
                pagenoNavHistoryStack.pop(); //Disregard the failed page
            }
        }
    }

    /**
     * Remembers the URL for later replays, shows the spinner until the progress listener swaps it
     * back, and starts at seekTo1. The play button and stopAudio1 set seekTo1 to 0 beforehand.
     */
    private void playAudio1(String url) {
        audioUrl1 = url;

        if (mediaPlayerService1 != null) {
            audioLoading1.setVisibility(View.VISIBLE);
            audioPlay1.setVisibility(View.INVISIBLE);

            // Update the play button icon
            audioPlay1.setImageResource(R.drawable.audio_controls_pause);

            if (audioTimeElapsed1 != null)
                audioTimeElapsed1.setText(formatTime(0));

            if (audioScrubber1 != null)
                audioScrubber1.setProgress(0);

            mediaPlayerService1.playAudio(audioUrl1, audioprogresslistener, null, seekTo1);
        }
    }

    /**
     * Setting seekTo1 to zero makes the next play start from the beginning, and the scrubber and
     * label are reset to match.
     */
    private void stopAudio1() {
        if (mediaPlayerService1 != null) {
            seekTo1 = 0;
            mediaPlayerService1.stopAudio();

            // Update the play button icon
            audioPlay1.setImageResource(R.drawable.audio_controls_play);
            audioScrubber1.setProgress(0);
            audioTimeElapsed1.setText(formatTime(0));
        }
    }


    /**
     * Tries an in-place resume first. When that fails and a position was saved by a pause,
     * audioUrl1 is started again at seekTo1.
     */
    private void resumeAudio1() {
        if (mediaPlayerService1 != null) {
            boolean resumed = false;

            if (mediaPlayerService1.resume()) {
                Log.d("Reader BookActivity", "was able to resume audio");
                resumed = true;
            } else if (seekTo1 > 0) {
                Log.d("Reader BookActivity", "was not able to resume audio, using start/seek");
                mediaPlayerService1.playAudio(audioUrl1, audioprogresslistener, null, seekTo1);
                resumed = true;
            }

            if (resumed && audioPlay1 != null) {
                // Update the play button icon
                audioPlay1.setImageResource(R.drawable.audio_controls_pause);
            }
        }
    }

    private void pauseaudio1() {
        if (mediaPlayerService1 != null && mediaPlayerService1.isPlayingAudio()) {
            //Pause the audio
            if (mediaPlayerService1 != null) {
                mediaPlayerService1.pause();
                seekTo1 = mediaPlayerService1.getCurrentPosition();
                // Update the play button icon
                audioPlay1.setImageResource(R.drawable.audio_controls_play);
            }
        }
    }

    /**
     * Skipped when the fragment is no longer added, because startActivity needs an attached
     * Activity.
     */
    private void launchAssetInWebBrowser(String assetLocation) {
        Intent webbrowserintent = new Intent(Intent.ACTION_VIEW, Uri.parse(assetLocation));
        if (isAdded())
            startActivity(webbrowserintent);

    }

    /**
     * Recursively searches the folder for a file with the given name and returns its path.
     */
    private String getHtmlPath(File folderToSearch, String htmlfile) {
        // Returns "" when the folder does not exist or the name is not found. Results from
        // subfolders are appended to the running string, and a match among this folder's own files
        // replaces it and ends the scan.
        String htmlPath = "";
        if (!folderToSearch.exists())
            return htmlPath;
        File[] files = folderToSearch.listFiles();
        for (int ii = 0; ii < files.length; ii++) {
            File file = files[ii];
            if (file.isDirectory()) {
                htmlPath += getHtmlPath(file, htmlfile);
            } else {
                if (htmlfile != null && htmlfile.equals(file.getName())) {
                    htmlPath = file.getPath();
                    break;
                }
            }
        }
        return htmlPath;
    }

    /**
     * Carries the link type and content type from HandleLinkTask into the download result, so the
     * downloaded file opens the same way the link would have. Downloads always request a file.
     */
    private class BADocumentDownloadCompletion extends DocumentDownloadCompletion {
    	int linkTypeId = -1;
    	String contentType = "";

    	public BADocumentDownloadCompletion() {
    		super(FormatPreference.File);
    	}

    	public BADocumentDownloadCompletion(int linkTypeId) {
    		super(FormatPreference.File);
    		this.linkTypeId = linkTypeId;
    	}

    	public BADocumentDownloadCompletion(int linkTypeId, String contentType) {
    		super(FormatPreference.File);
    		this.linkTypeId = linkTypeId;
    		this.contentType = contentType;
    	}

		@Override
		public void documentDownloaded(Uri uri, String filePath) {
			// A null URI shows an error toast; a file path, when present, is still handled below.
			if (uri == null) {
				Log.d("Pearson BookActivity", "Document was not downloaded.");
				Toast.makeText(getActivity() != null ? getActivity() : app, "Document could not be downloaded.", Toast.LENGTH_SHORT).show();
			}
			
			if (filePath != null) {
				// Type 4 plays in the secondary player. Types 7, 9 and 15 choose by content type:
				// video, audio, or an external viewer. Type 12 plays without a player and type 13
				// plays as video.
				switch (linkTypeId) {
				case 4:
					viewAssetInternally(AssetType.AUDIO, filePath);
					break;
				case 7:
					case 9:
					case 15:
						// Choose the viewer by content type
						if (contentType != null) {
							if (contentType.startsWith("video")) {
								viewAssetInternally(AssetType.VIDEO, filePath);
							} else if (contentType.startsWith("audio")) {
								viewAssetInternally(AssetType.AUDIO, filePath);
							} else {
								// Other documents are opened externally
								viewAssetExternally(filePath);
							}
						}
						DialogHelper.hideDialog(getFragmentManager());
						break;
					case 12:
						playFaceLessAudio(filePath);
						break;
					case 13:
				        viewAssetInternally(AssetType.VIDEO, filePath);
						break;
				}
			}
		}
    }
    
    /**
     * One instance per page request. It removes its page from bookmarkTasks on success and on
     * failure, which lets the bookmark button work again. On success the page and the book's
     * bookmark list follow the shared bookmarked flag; on failure the flag is flipped back.
     */
    public class BASetBookmarkCompletion implements SetBookmarkCompletion {
    	
    	private ActivePage activePage;
    	
    	public BASetBookmarkCompletion(ActivePage ap) {
    		activePage = ap;
    	}
    	
		@Override
		public void setBookmarkSuccess(Page p) {
			removeBookmarkTask();
			
			ActivePage ap = activeBook.getCachedPage(p.getAbsolutePageNumber());
			if (ap != null) {
				ap.setBookmarked(bookmarked);
			} else {
				Log.e("Pearson BookActivity", "Page " + p.getAbsolutePageNumber() + " not found in active book; skipping bookmark update");
			}
			
			String action;
			if (bookmarked) {
				action = "Adding";
				Bookmark b = new Bookmark();
				b.setPageNumber(p.getPrintedPageNumber());
				b.setPageOrder(p.getAbsolutePageNumber());
				activeBook.addBookmark(b);
			} else {
				action = "Removing";
				activeBook.removeBookmark(p.getAbsolutePageNumber());
			}
			invalidateAnnotations();
			
			Log.d("Pearson BookActivity", action + " bookmark for page " + p.getPrintedPageNumber() + " / " + p.getAbsolutePageNumber());
		}

		@Override
		public void setBookmarkFailure(String errorMessage) {
			removeBookmarkTask();
			
			bookmarked = !bookmarked; // We'll revert to the last state
			Log.e("Pearson BookActivity", "ERRORS! Bookmark unable to be set:\n" + errorMessage);
		}
		
		private void removeBookmarkTask() {
			Log.d("Pearson BookActivity", "bookmark task complete, removing from map");
			bookmarkTasks.remove(activePage);
		}
    }
    
    // Broadcast receiver that reacts to network connectivity changes
    private class BookFragmentConnectivityReceiver extends ConnectivityBroadcastReceiver {
    	
    	/**
    	 * Starts from the DataStore's offline state when created. Only changes between states do
    	 * any work, so repeated broadcasts of the same state are ignored.
    	 */
    	private boolean offline = dataStore.isOffline();

    	public BookFragmentConnectivityReceiver() {}

    	/**
    	 * Switches menus, annotations, the offline marker and the audio strip to offline mode.
    	 */
    	@Override
    	protected void onNetworkDisconnected() {
            if (!offline) {
            	offline = true;
            	if (activeBook != null) {
            		enableMenuItems();
					reloadAnnotations();
					setupActionBarLabels(activeBook);
	            	showAudioControls();
            	}
            }
    	}

        @Override
        protected void onNetworkConnected() {

            // On reconnect, sync the personalizations
            if (!isInitialStickyBroadcast()) {
                // The sticky broadcast delivered at registration is ignored, so only a real
                // reconnect while offline does anything. A user who is no longer logged in goes to
                // login for one app type and otherwise stays offline. Anyone else has
                // personalizations synced in the background.
                if (offline) {
                    PearsonApplication mylocalappref = (PearsonApplication)getActivity().getApplication();

                    // If user is not logged in , go to login page
                    if (mylocalappref != null && !mylocalappref.isUserLoggedInOnline()) {

                        // Only in PowerSchool mode does it go to the login page
                        SharedPreferences prefs   = mylocalappref.getSharedPreferences(("POWERSCHOOLPREFERENCES"), Context.MODE_PRIVATE);
                        String  appType = prefs.getString("APPTYPE", "");

                        if (mylocalappref.isRumba() && mylocalappref.isPowerSchoolMode() && mylocalappref.isPowerRumba() && appType!= null &&  appType.equalsIgnoreCase("PowerSchool")) {
                            // PowerRumba
                            // We have lost a session. Put up a toast and return to the login page
                            Intent loginpageintent = new Intent(getActivity(), LoginActivity.class);
                            // Clear the existing task and start the login page in a new one.
                            loginpageintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            Toast.makeText(getActivity(), R.string.you_need_login_again_online, Toast.LENGTH_LONG).show();
                            startActivity(loginpageintent);
                        }

                    } else {

                        offline = false;
                        Log.d("Pearson BookActivity", "Regained network connectivity.");

                        SyncPersonalizations syncTask = new SyncPersonalizations();
                        syncTask.execute();
                    }

                }
            }
        }
    }

 	private class BookGlossaryFetchCallback extends BasketEntriesFetchCallback {

		@Override
		public void basketCollectionFetchCompleted(Basket.BasketCollection basketCollection) {
			Log.d("Pearson BookActivity", ">>>>>>>>>>>>>>>>>>>>>>>> Glossary fetched and saved");
		}
 	}

    /**
     * Closes the reader when the book is missing, has book status 6 or subscription status 2.
     * Otherwise it records the local session id returned for the book.
     */
    private class BookInfoCallback extends BookMoreInfoCallback {

        @Override
        public void bookInfoFetchCompleted(UserBook book) {
			if (getActivity() == null) {
				return;
			}
			// Missing book, book status 6 or subscription status 2: close
            if ((book == null) || (book.getBook().getStatusId() == 6)
                    || (book.getSubscriptionStatus() == 2)) {
            	getActivity().finish();

            } else if (book != null) {  // Active; cache local session id

                PearsonApplication app = (PearsonApplication)getActivity().getApplication();
                PearsonWebService ws = app.getWebService();
                ws.getCurrentSession().addLocalSessionId(book.getBook().getBookId(), book.getLocalSessionId());

            }
        }
    }
 	
 	private class BookNotesReportCallback extends NotesReportCallback {

 		@Override
 		public void notesReportFetchCompleted(Note.NoteList notesReport) {
			Log.d("Pearson BookActivity", "Notes Report fetched successfully");
 		}
 		
 	}
 	
    /**
     * Deletes exactly one highlight, params[0], off the main thread. The caller does not use the
     * result.
     */
    public class DeleteHighlight extends AsyncTask<Highlight, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Highlight... params) {

            // only one highlight is passed in
            Highlight highlight = params[0];
            // delete the highlight
            Boolean rc = dataStore.deleteHighlight(activeBook.getUserBook(), highlight);
            return rc;
        }
    }

	/**
	 * Descriptions with bold, italic, underline or anchor tags, found by upper-casing the text,
	 * ask for confirmation before the editor opens; plain text opens the editor directly. The
	 * viewer and triangle are hidden, and case 3 of onActivityResult shows them again.
	 */
	private class EditNoteListener implements View.OnClickListener {

		private Note selectedNote;
		
		public EditNoteListener(Note note) {
			selectedNote = note;	
		}
		
		@Override
		public void onClick(View v) {
			String desc = selectedNote.getDesc() == null ? "" : selectedNote.getDesc().toUpperCase();
			if (desc.contains("<B>") || desc.contains("<I>") || desc.contains("<U>") || desc.contains("<A HREF=")) {  // Note contains rich text
	            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	            builder.setMessage(R.string.notes_alert_message)
	            		.setTitle(R.string.notes_alert_title)
	    	           	.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

	    	    			@Override
	    	    			public void onClick(DialogInterface dialog, int which) {
	    	    				Intent intent = new Intent(getActivity(), NoteEditorActivity.class);
	    	    				intent.putExtra("DESCRIPTION", selectedNote.getDesc());
	    	    				intent.putExtra("IS_SHARED", selectedNote.isShared());
	    	    				startActivityForResult(intent, 3);
	    	    				if (noteViewer != null) {
	    	    					noteViewer.setVisibility(View.INVISIBLE);
	    	    				}
	    	    				if (popupTriangle != null) {
	    	    					popupTriangle.setVisibility(View.INVISIBLE);
	    	    				}
	    	    			}
	    	            })
	    	            .setNegativeButton(R.string.no, null);
	            final AlertDialog alert = builder.create();
	            alert.show();
			} else {
				Intent intent = new Intent(getActivity(), NoteEditorActivity.class);
				intent.putExtra("DESCRIPTION", selectedNote.getDesc());
				intent.putExtra("IS_SHARED", selectedNote.isShared());
				startActivityForResult(intent, 3);
				if (noteViewer != null) {
					noteViewer.setVisibility(View.INVISIBLE);
				}
				if (popupTriangle != null) {
					popupTriangle.setVisibility(View.INVISIBLE);
				}
			}
		}

	}

    
    private class HandleLinkTask extends AsyncTask<Void, Void, String> {

		/**
		 * True when the first HEAD request answered with a status from 300 to 305.
		 */
		private boolean isProtected = false;
		private Region link;
		private String contentType = "";

		public HandleLinkTask(Region link) {
			this.link = link;
		}

    	@Override
    	protected void onPreExecute() {
    		super.onPreExecute();
    	}

		/**
		 * Copies the web service's cookies into the WebView CookieManager, adding those of a
		 * second cookie store in one app mode, so in-app web views send them. It then probes the
		 * URL with HEAD to learn whether it redirects and what content type it has. Without a web
		 * service the result is null.
		 */
		@Override
		protected String doInBackground(Void... params) {
            String url = link.getFullyQualifiedLinkUrl(activeBook.getUserBook().getBook());
        	PearsonWebService webService = app.getWebService();
            if (webService == null) {
                url = null;

            } else {

				// get the http cookie store for normal page http retrievals
				BasicCookieStore cookieStore = webService.getCookies();

				// if powerrumba get all the cookies from powerschool cookie store and put in the normal http cookie store
                if (cookieStore != null) {

					if (app.isPowerRumba()) {
						BasicCookieStore powerSchBasicCookieStore = app.getPowerSchoolCookieStore();
                        // Copy the PowerSchool cookies on every link click
                        if (powerSchBasicCookieStore != null && cookieStore != null) {

                            List<Cookie> cookies = powerSchBasicCookieStore.getCookies();

                            for (Cookie c : cookies) {
                                cookieStore.addCookie(c);
                            }
                        }
                    }

                    // hand the cookies to the WebView cookie manager
                    CookieSyncManager.createInstance(getActivity());
                    CookieManager cookieManager = CookieManager.getInstance();
                    cookieManager.setAcceptCookie(true);

                    List<Cookie> cookies = cookieStore.getCookies();
                    for (Cookie cookie : cookies) {
                        String domain = cookie.getDomain();
                        // Each cookie is written as "name=value; domain=..." under its own domain,
                        // and CookieSyncManager.sync saves it.
                        String value = cookie.getName() + "=" + cookie.getValue() + ";    domain=" + cookie.getDomain();
                        cookieManager.setCookie(domain, value);
                        CookieSyncManager.getInstance().sync();
                    }
                }
				HttpResponse response = webService.isolatedWebQuery(new HttpHead(url)).response;
				if (response != null) {
					final int statusCode = response.getStatusLine().getStatusCode();
					// A 3xx from the isolated query marks the asset protected. The URL is then
					// asked again through webQuery, and that response's Content-Type is used.
					isProtected = (statusCode >= 300 && statusCode <= 305);
					if (isProtected) {
						response = webService.webQuery(new HttpHead(url)).response;
						if (response != null && response.getFirstHeader("Content-Type") != null) {
							contentType = response.getFirstHeader("Content-Type").getValue();
						}
					} else if (response.getFirstHeader("Content-Type") != null) {
						contentType  = response.getFirstHeader("Content-Type").getValue();
					}
				}

				// Without a Content-Type header, the type is taken from the URL's extension; an
				// unknown extension leaves contentType null.
				if (contentType.compareTo("") == 0) {
					// get content type from file extension
					String ext = url.substring(url.lastIndexOf(".") + 1);
					String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);		
					contentType = type;
				}
            }
            
            return url;
		}

		/**
		 * Protected assets: images open inside the app, audio types are downloaded first, type 13
		 * video plays inside the app only on Lollipop and later, and typed links choose by content
		 * type, downloading anything they cannot show. Unprotected assets open directly by type.
		 * For types 7, 9 and 15, browser-view links with HTML content open in the external
		 * browser.
		 */
		@Override
		protected void onPostExecute(String url) {
			int linkTypeId = link.getLinkTypeId();
			if (isProtected) {
				switch (linkTypeId) {
				case 1: {
					viewAssetInternally(AssetType.IMAGE, url); // single image
					break;
				}
				case 4:
				case 12:
				case 13: {
					if ((linkTypeId == 13) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
						viewAssetInternally(AssetType.VIDEO, url);
					} else { 
						dataStore.downloadProtectedAssetAtUrl(url, new BADocumentDownloadCompletion(linkTypeId));
					}
					break;
				}
				case 7:
				case 9:
				case 15: {
					// Choose the viewer by content type
					if (contentType != null) {
						// the browser view flag sends html links to the web browser
						if ((link.getIsBrowserView()!= null) && link.getIsBrowserView().equals("Y") && contentType.startsWith("text/html")) {
							launchAssetInWebBrowser(url);
						} else if (contentType.startsWith("text/html")) {
							viewAssetInternally(AssetType.TEXT_HTML, url);
						} else if (contentType.startsWith("image")) {
				        	viewAssetInternally(AssetType.IMAGE, url);
				        } else if ((contentType.startsWith("video")) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
				        	viewAssetInternally(AssetType.VIDEO, url);
						} else {
							// Other types are downloaded first
							dataStore.downloadProtectedAssetAtUrl(url, new BADocumentDownloadCompletion(linkTypeId, contentType));
						}
					}
					DialogHelper.hideDialog(getFragmentManager());
					break;
				}
				}
			} else {

				switch (linkTypeId) {
				case 1:
					viewAssetInternally(AssetType.IMAGE, url);
					break;
				case 4:
					viewAssetInternally(AssetType.AUDIO, url);
					break;
				case 12:
					playFaceLessAudio(url);
					break;
				case 13:
			        viewAssetInternally(AssetType.VIDEO, url);
					break;
				case 7:
				case 9:
				case 15:
					// Choose the viewer by content type
					if (contentType != null) {
						// the browser view flag sends html links to the web browser
						if ((link.getIsBrowserView()!= null) && link.getIsBrowserView().equals("Y") && contentType.startsWith("text/html")) {
							launchAssetInWebBrowser(url);
						} else if (contentType.startsWith("text/html")) {
							viewAssetInternally(AssetType.TEXT_HTML, url);
						} else if (contentType.startsWith("image")) {
				        	viewAssetInternally(AssetType.IMAGE, url);
						} else if (contentType.startsWith("video")) {
				        	viewAssetInternally(AssetType.VIDEO, url);
						} else if (contentType.startsWith("audio")) {
				        	viewAssetInternally(AssetType.AUDIO, url);
						} else {
							// Other types are downloaded first
							dataStore.downloadProtectedAssetAtUrl(url, new BADocumentDownloadCompletion(linkTypeId, contentType));
						}
					}
					DialogHelper.hideDialog(getFragmentManager());
					break;
				}
			}
		}
    }


    /**
     * call() runs in the background and syncs only when the book record is complete, returning
     * whether it ran. onSuccess then reapplies the online menus, annotations, marker and audio
     * strip.
     */
    private class SyncPersonalizations extends RoboAsyncTask<Boolean> {
        @Override
        public Boolean call() throws Exception {
            if (activeBook != null) {
                UserBook userBook = activeBook.getUserBook();
                if (userBook != null) {
                    DataStoreBook book = userBook.getBook();
                    if (book != null) {
                        dataStore.syncPersonalizations(userBook);
                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        protected void onSuccess(Boolean b) throws Exception {
            if (b) {
                enableMenuItems();
                reloadAnnotations();
                setupActionBarLabels(activeBook);
                showAudioControls();
                Log.d("Pearson BookActivity", "Personalizaions synced and reloaded");
            } else {
                Log.d("Pearson BookActivity",
                        "Whooops, something went bad: Personalizations sync failed.");
            }
        }
    }

    // Loads the first page and then runs the supplied runnable on the UI thread
    private class ShowFirstPageTask extends AsyncTask<Void, Void, Runnable> {
        /**
         * The background step may change this to the first stored page offline, or to the first
         * page when there is no cover art.
         */
        private int pageToLoad;
        private long bookId;
        private int bookEditionId;

        public ShowFirstPageTask(int pageToLoad, long bookId, int bookEditionId) {
            this.pageToLoad = pageToLoad;
            this.bookId = bookId;
            this.bookEditionId = bookEditionId;
        }

        @Override
        protected Runnable doInBackground(Void... params) {
            // -1 and 0 mean there is no page to resume, so the cover art is downloaded and shown
            // when it exists. firstPage is 1 online and the first stored page offline.
            Runnable mainThreadRunnable = null;

            // Deal with displaying cover
            if (pageToLoad == -1 || pageToLoad == 0) {
                dataStore.downloadCoverArt(activeBook);
                PDFDocument coverArt = dataStore.getCoverPage(activeBook);

                int firstPage = 1;
                if (dataStore.isOffline())
                    firstPage = dataStore.getFirstPageAvailableOffline(bookId,
                            bookEditionId);

                if (coverArt != null) {
                    coverPage = coverArt.getPage(0);
                    final int i = firstPage;
                    Runnable coverRunnable = new Runnable() {
                        @Override
                        public void run() {
                            displayCoverPage(i);
                            hideLoadingIndicator();
                        }
                    };
                    // Returning here skips the offline check below, so pageToLoad keeps its -1 or
                    // 0.
                    return coverRunnable;
                } else {
                    pageToLoad = firstPage;
                    mainThreadRunnable = new Runnable() {
                        @Override
                        public void run() {
                            annotationsView.setShowLinks(true);
                            annotationsView.setShowNotes(true);
                            annotationsView.setShowHighlights(true);

                            // Show the action bar for a few seconds
                            ab.show();
                            mainThreadHandler.postDelayed(actionBarRunnable,
                                    actionBarHideDelay);

                            pageLeft.setVisibility(View.VISIBLE);
                            pageRight.setVisibility(View.VISIBLE);
                        }
                    };
                }
            }
            // Deal with displaying a normal page
            if (dataStore.isOffline()
                    && !dataStore.isPageAvailableOffline(bookId, bookEditionId,
                            pageToLoad)) {
                // Offline, a resume page that is not stored on the device is replaced by the first
                // stored page.
                pageToLoad = dataStore.getFirstPageAvailableOffline(bookId,
                        bookEditionId);
            }

            return mainThreadRunnable;
        }

        @Override
        protected void onPostExecute(Runnable result) {
            if (result != null)
                result.run();

            // Only -1 is skipped. After the cover runnable, a pageToLoad of 0 still loads the
            // start of the book behind the cover, and displayPageWithAbsolutePageNumber does not
            // save it while the cover is visible.
            if (pageToLoad != -1) {
                displayPageWithAbsolutePageNumber(pageToLoad);
            }

            super.onPostExecute(result);
            currentShowFirstPageTask = null;
        }

        @Override
        protected void onCancelled(Runnable result) {
            currentShowFirstPageTask = null;
        }
    }

    /**
     * Takes the first language flagged as default and fetches the type 2 basket's entries in it.
     * Nothing is fetched when there is no default language or no such basket.
     */
    private class BookLanguagesFetchCallback extends LanguagesFetchCallback {
        @Override
        public void glossaryLanguagesFetchCompleted(List<Language> languageList) {
            if (languageList != null) {

                // get the default language
                Language defaultLang = null;
                for (Language l : languageList) {
                    if (l.isDefault()) {
                        defaultLang = l;
                        break;
                    }
                }

                // if it exists, fetch the entries for the glossary basket
                if (defaultLang != null) {
                    Basket glossary = activeBook
                            .getBasketByType(2);
                    if (glossary != null) {
                        dataStore.getBasketEntriesForBasket(
                                new BookGlossaryFetchCallback(),
                                glossary.getId(), defaultLang.getLanguage());
                    }
                }
            }
        }
    }

    private class HandleOfflineLinkTask extends AsyncTask<Void, Void, String> {
        private Region link;
        private String contentType = "";

        public HandleOfflineLinkTask(Region link) {
            this.link = link;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            // Builds the local path of an offline media file under the app's offlinemedia
            // directory, then the user book id and the chapter id. HTML assets sit in a folder
            // named after the region id and are found by file name. Other assets are the region id
            // plus the URL's extension: region 42 with a URL ending clip.mp4 maps to .../42.mp4.
            String fileUrl = link.getFullyQualifiedLinkUrl(activeBook
                    .getUserBook().getBook());
            int userBookId = activeBook.getUserBook().getUserBookId();
            // TODO use constant for directory
            String cache = "offlinemedia";
            String ext = fileUrl.substring(fileUrl.lastIndexOf(".") + 1);
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    ext);
            contentType = type;
            File cacheDir = ((PearsonApplication) getActivity()
                    .getApplication()).getDir(cache, Context.MODE_PRIVATE);
            // The chapter comes from the active page whose printed label equals the link's page.
            // When none matches, the chapter segment of the path is empty.
            String chapterId = "";
            for (ActivePage ap : activePages) {
                if ((ap.getPage() != null)
                        && (ap.getPage().getPrintedPageNumber() != null)
                        && (ap.getPage().getPrintedPageNumber()
                                .equals(link.getPageNumber()))) {
                    chapterId = String.valueOf(ap.getPage().getChapterId());
                    break;
                }
            }

            String path;
            if ((contentType != null) && (!contentType.isEmpty())
                    && (contentType.startsWith("text/html"))) {
                String filename = fileUrl.substring(fileUrl.lastIndexOf("/") + 1);
                path = cacheDir.getPath() + File.separator + userBookId
                        + File.separator + chapterId + File.separator
                        + link.getRegionId();
                File file = new File(path);
                path = getHtmlPath(file, filename);
            } else {
                String fileName = link.getRegionId() + "." + ext;
                path = cacheDir.getPath() + File.separator + userBookId
                        + File.separator + chapterId + File.separator + fileName;
            }
            return path;
        }

        /**
         * Opens the local file by link type. Types 7, 9 and 15 choose a viewer from the
         * extension-based MIME type and use an external app for anything else.
         */
        @Override
        protected void onPostExecute(String url) {
            int linkTypeId = link.getLinkTypeId();
            switch (linkTypeId) {
            case 1:
                viewAssetInternally(AssetType.IMAGE, url);
                break;
            case 7:
            case 9:
            case 15:
                if (contentType != null) {
                    if (contentType.startsWith("text/html")) {
                        viewAssetInternally(AssetType.TEXT_HTML, url);
                    } else if (contentType.startsWith("image")) {
                        viewAssetInternally(AssetType.IMAGE, url);
                    } else if (contentType.startsWith("video")) {
                        viewAssetInternally(AssetType.VIDEO, url);
                    } else if (contentType.startsWith("audio")) {
                        viewAssetInternally(AssetType.AUDIO, url);
                    } else {
                        viewAssetExternally(url);
                    }
                }
                DialogHelper.hideDialog(getFragmentManager());
                break;
            case 12:
                playFaceLessAudio(url);
                break;
            case 4:
                viewAssetInternally(AssetType.AUDIO, url);
                break;
            case 13:
                viewAssetInternally(AssetType.VIDEO, url);
                break;
            }
        }
    }

    public class LinksFetchTask extends AsyncTask<Void, Void, List<Region>> {
        private int absolutePageNumber;
        private String pageNumber;

        public LinksFetchTask(int absolutePageNumber, String pageNumber) {
            this.absolutePageNumber = absolutePageNumber;
            this.pageNumber = pageNumber;
        }

        protected List<Region> doInBackground(Void... params) {
            // get links
            Log.d("Pearson BookActivity", "Getting links for page " + absolutePageNumber);
            List<Region> links = dataStore.getLinks(activeBook,
                    absolutePageNumber, pageNumber);
            return links;
        }

        /**
         * Offline, only links that can work without a network are kept. These are page jumps (5)
         * whose target page is stored, tool launches (11, which then only show a toast), and media
         * types 1, 4, 7, 9, 12, 13 and 15 when the chapter's and the link's media are stored and
         * downloadable is "Y". A null list stays null. Online every link is kept.
         */
        protected void onPostExecute(List<Region> links) {
            if (getActivity() != null) {
                ActivePage ap = activeBook.getCachedPage(absolutePageNumber);
                if (ap == null) {
                    Log.w("Pearson BookActivity", "asked to load links for page "
                            + absolutePageNumber + " which is not cached");
                    return;
                }

                if (dataStore.isOffline()) {
                    List<Region> validLinks = null;
                    if (links != null) {
                        validLinks = new ArrayList<Region>();
                        Region tempLink;
                        long bookId = activeBook.getUserBook().getBook()
                                .getBookId();
                        int bookEditionId = activeBook.getUserBook().getBook()
                                .getBookEditionId();
                        boolean isChapterMediaAvailableOffline = dataStore
                                .isChapterMediaAvailableOffline(ap.getPage()
                                        .getChapterId(), bookId,bookEditionId);
                        for (int i = 0; i < links.size(); i++) {
                            tempLink = links.get(i);
                            if (((tempLink.getLinkTypeId() == 5) && (dataStore
                                    .isPageAvailableOffline(tempLink
                                            .getLinkUrl())))
                                    || tempLink.getLinkTypeId() == 11
                                    || ((tempLink.getLinkTypeId() == 15
                                            || tempLink.getLinkTypeId() == 7
                                            || tempLink.getLinkTypeId() == 9
                                            || tempLink.getLinkTypeId() == 12
                                            || tempLink.getLinkTypeId() == 4
                                            || tempLink.getLinkTypeId() == 13
                                            || tempLink.getLinkTypeId() == 1)
                                            && isChapterMediaAvailableOffline
                                            && dataStore
                                                    .isMediaAvailableOffline(
                                                            tempLink,
                                                            activeBook
                                                                    .getUserBook()
                                                                    .getUserBookId(),
                                                            activeBook, ap
                                                                    .getPage()
                                                                    .getChapterId()) && tempLink
                                            .getDownloadable() != null
                                            && tempLink.getDownloadable().equals(
                                                    "Y")))
                                validLinks.add(tempLink);
                        }
                    }
                    ap.setLinks(validLinks);
                } else {
                    ap.setLinks(links);
                }

                displayLinks(ap);
            }
        }
    }
}
