package com.melvivik.android.etext.controller;

import android.app.ActionBar;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bignerdranch.android.view.ScrollViewController;
import com.melvivik.android.etext.R;
import com.melvivik.android.etext.datastore.AsyncTaskListener;
import com.melvivik.android.etext.datastore.DataStore;
import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.model.ActivePage;
import com.melvivik.android.etext.model.Block;
import com.melvivik.android.etext.model.Flow;
import com.melvivik.android.etext.model.Word;
import com.melvivik.android.etext.service.MediaPlayerService;
import com.melvivik.android.etext.service.MediaPlayerService1;
import com.melvivik.android.etext.util.Log;
import com.melvivik.android.etext.view.MultipageAnnotatedScrollView;
import com.melvivik.android.etext.view.PDFView;
import com.melvivik.android.etext.view.PopupIndicatorTriangle;
import com.solvalio.android.pdfProcess.PDFPage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.TimeUnit;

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
	private ShowFirstPageTask currentShowFirstPageTask = null;
	private Stack pagenoNavHistoryStack = new Stack();
	private final int LastPageHistorySizeLimit = 5;
	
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
	private boolean showActionBar;
	private boolean isViewingTwoPageLayout;
	private long actionBarHideDelay;
	private boolean basketsTaskInProgress;
	protected int orgX, orgY;
    protected int offsetX, offsetY;
	
	// Application Controllers
	private ScrollViewController<MultipageAnnotatedScrollView> svc;
	private AsyncTaskListener taskListener;
	private Runnable metricsTask;
    private Runnable actionBarRunnable;
    private BookFragmentConnectivityReceiver connectivityReciever;
    private BroadcastReceiver visibleAnnotationsChangedListener;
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

    private boolean wasViewingRightPage;
	
	// Media controllers
    private DialogFragment videoDialog;
    private boolean isWaitingForVisibleAnnotationsFragment;
	private HandlerThread tileLoadingThread;
	
    private boolean followingLink;

	// Book attributes
	private DataStore dataStore;
    private PearsonApplication app;
	private ActiveBook activeBook;
	private Flow activeFlow;
	private PDFPage coverPage;
    private MultipageAnnotatedScrollView annotationsView;
    
    private AudioBlockController bc;
    private List<ActivePage> activePages = new ArrayList<>();
    
	private Handler mainThreadHandler;
	private ProgressBar loadingIndicator;
	private TextView pageLabelTextView;
	private boolean bookmarked = false;
	private MediaPlayerService mediaPlayerService;
	private ImageButton audioPlay;
	private ImageButton audioStop;
	private RelativeLayout audioControls;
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
	private boolean audioControlsExpanded;
	private boolean audioFlowActive = false;
	private MediaPlayerService1 mediaPlayerService1;
	private int seekTo1;
	private int seekTo;
	private TextView audioplayerdonetag;
	private boolean bookWasRotated;

	
	public boolean isMediaBookRotated() {
		return mediaBookRotated;
	}

	public void setMediaBookRotated(boolean mediaBookRotated) {
		this.mediaBookRotated = mediaBookRotated;
	}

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
    
    private static String formatTime(long minutes, long seconds) {
    	return String.format("%02d:%02d", minutes, seconds);
    }
    
    // Progress listener for the secondary audio player
    private class AudioPlayerProgressListener implements MediaPlayerService1.MediaPlayerProgressListener1 {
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

		@Override
		public void onMediaPlayerCompleted(Object timeoutReached) {
			stopAudio1();
		}
    }
    
    private ServiceConnection mediaPlayerServiceConnection = new ServiceConnection() {
    	@Override
    	public void onServiceConnected(ComponentName className, IBinder service) {
    		MediaPlayerService.MediaPlayerBinder binder = (MediaPlayerService.MediaPlayerBinder) service;
			mediaPlayerService = binder.getService();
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
						for (ActivePage ap : activePages) {
							if (ap.hasFlow(activeFlow)) {
								activeFlows = ap.getFlowContainer().getFlows();
								break;
							}
						}
						if (activeFlows != null) {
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
	
    private SimpleAlertDialogFragment.OnDismissListener finishingDismissListener = new SimpleAlertDialogFragment.OnDismissListener() {
        @Override
        public void onDismiss() {
            getActivity().finish();
        }
    };

    @Override
    public void onMediaPlayerProgress(int position, int total) {
        if (activeFlow != null) {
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

    @Override
    public void onMediaPlayerCompleted(Object parameter) {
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
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setHasOptionsMenu(true);
        
        // Set interstitial launch of the book fragment to be false by default
        if (dataStore != null) {
	        dataStore.setInterstitialLaunch(false);
        }
        
		if (getActivity().getIntent().getExtras().getBoolean("interstitiallaunch", false)) {
			Intent result = new Intent();
			result.putExtra("interstitiallaunch", true);
			getActivity().setResult(Activity.RESULT_OK, result);
		}
    }

    @Override
    public void onDestroy() {
        if (currentShowFirstPageTask != null) {
            currentShowFirstPageTask.cancel(false);
        }
        super.onDestroy();
    }
}
