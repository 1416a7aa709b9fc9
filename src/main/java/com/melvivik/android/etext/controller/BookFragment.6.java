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

    private Handler mainThreadHandler;

    private List<ActivePage> activePages; // pages active for either single or 2up view

    private boolean audioControlsExpanded;

    private ActionBar ab;

    private HighlightController hc;

    private Flow activeFlow;

    private boolean basketsTaskInProgress;

    private ActiveBook activeBook;
    private boolean mediaBookRotated;
    private boolean audioFlowActive;

    private boolean isViewingTwoPageLayout;

    private RelativeLayout audioControls;
    private ProgressBar audioLoading;
    private SeekBar audioScrubber;
    private ImageButton audioPlay;
    private TextView audioTimeTotal;
    private TextView audioClipCount;
    private ImageButton audioStop;
    private TextView audioTimeElapsed;
    private MediaPlayerService mediaPlayerService;

    private MultipageAnnotatedScrollView annotationsView;

    private DataStore dataStore;

    private PearsonApplication app;
    private String audioTextPath;

    protected boolean isAttached;
    private int seekTo;

    private MenuItem basketsItem;
    private MenuItem bookmarkItem;
    private MenuItem downloadsItem;
    private MenuItem glossaryItem;
    private MenuItem helpItem;
    private MenuItem historyItem;
    private MenuItem notesItem;
    private MenuItem searchItem;
    private MenuItem settingsItem;
    private MenuItem twoPageItem;
    private MenuItem viewItem;

    private SimpleAlertDialogFragment.OnDismissListener finishingDismissListener;

    protected void playFlow(Flow flow) {
        playFlow(flow, true);
    }

    protected void playFlow(Flow flow, boolean playNext) {
        playFlow(flow, playNext, 0);
    }

    protected void playFlow(Flow flow, boolean playNext, int seekTo) {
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


                this.seekTo = seekTo;

                final boolean _playNext = playNext;
                final int _seekTo = seekTo;

                // resolve the clip to a playable location before handing it to the player
                dataStore.processUnknownAsset(url, new UnknownAssetResult() {

                    @Override
                    public void processResult(String location) {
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

    private ShowFirstPageTask currentShowFirstPageTask = null;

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

    private void pauseSpeech() {
        if (mediaPlayerService != null) {
            mediaPlayerService.pause();
            seekTo = mediaPlayerService.getCurrentPosition();
            audioPlay.setImageResource(R.drawable.audio_controls_play);
        }
    }

    private void clearSpeech() {
        if (mediaPlayerService != null) {
            mediaPlayerService.stopAudio();
        }
        displayAudioControls();
        annotationsView.setShowFlows(false);
        Log.d("Pearson BookActivity", "Clearing speech and setting active flow to null");
        activeFlow = null;
    }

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

    private class BookNotesReportCallback extends NotesReportCallback {

        @Override
        public void notesReportFetchCompleted(Note.NoteList n) {
            Log.d("Pearson BookActivity", "Notes Report fetched successfully");
        }
    }

    private class BACourseListCallback extends CourseListCallback {
        @Override
        public void courseListRetrieved(Course.CourseList courses) {
            Log.d("Pearson BookActivity", "CourseListRetrieved");
        }
    }

    @Override
    public void onLoadFinished(Loader<ActiveBook> loader, final ActiveBook _activeBook) {
        if (_activeBook == null) {
            // go offline
            dataStore.setOffline(true);
            dataStore.setCoverArtLoaded("COVER_ART_LOADED");
            getActivity().finish();
        } else {
            if (_activeBook.isSuccess()) {
                Log.d("Pearson BookActivity", "Launched book succesfully.");
                activeBook = _activeBook;
                isViewingTwoPageLayout = activeBook.hasTwoPageView()
                        && dataStore.restoreTwoPageViewingSettingForBook(_activeBook);

                if (!activeBook.hasPortraitView()) {
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }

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
}
