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

public class BookFragment extends Fragment implements LoaderManager.LoaderCallbacks<ActiveBook>,
        ScrollViewController.ScrollViewEventListener, MediaPlayerService.MediaPlayerProgressListener,
        NoteController.OnNoteChangeListener, HighlightController.OnHighlightChangeListener,
        LinkController.OnLinkChangeListener, AudioBlockController.OnAudioBlockTapListener {

    private int seekTo;

    private PearsonApplication app;
    private ActiveBook activeBook;
    private boolean landscape;

    private PDFPage coverPage;
    private ViewGroup coverPageLayout;
    private ViewStub coverPageStub;
    private boolean isViewingCoverPage = false;
    private PDFView coverPageView;

    private boolean notesShowing;
    private boolean highlightsShowing;
    private boolean linksShowing;

    private RelativeLayout mainView;

    private ProgressBar loadingIndicator;
    private MultipageAnnotatedScrollView annotationsView;
    private ScrollViewController<MultipageAnnotatedScrollView> svc;
    private Handler mainThreadHandler;
    private Runnable metricsTask;

    private MenuItem pageLabel;
    private TextView pageLabelTextView;

    private Stack pagenoNavHistoryStack = new Stack<Integer>();// to save the page history of user interaction for back
                                                               // navigation
    private ActionBar ab;

    private AsyncTaskListener taskListener;

    private DataStore dataStore;

    private boolean isViewingTwoPageLayout;

    private RelativeLayout audioControls;
    private ImageButton audioPlay;
    private RelativeLayout audioplayerview;
    private ProgressBar audioLoading;
    private ImageButton audioStop;
    private TextView audioTimeElapsed;
    private SeekBar audioScrubber;
    private TextView audioTimeTotal;
    private TextView audioClipCount;

    private List<ActivePage> activePages;
    private boolean wasViewingRightPage;

    private MediaPlayerService mediaPlayerService;
    private MediaPlayerService1 mediaPlayerService1;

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

    private void displayPageOffsetFromCurrent(int delta) {
        int absolutePageNumber = 0;
        ActivePage ap = getLeftMostActivePage();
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
        return (isViewingTwoPageLayout && landscape);
    }

    private void displayPageWithAbsolutePageNumber(int number) {

        dataStore.updateLaunchUri(number);

        showPageNavButtons(false);

        final BABookPagePdfFetchCompletion callback = new BABookPagePdfFetchCompletion();

        if (activeBook == null || activeBook.getUserBook() == null) {
            callback.pdfFetchCompleted(new ActivePage((String) null), "The book is still loading");
            return;
        }

        DataStoreBook book = activeBook.getUserBook().getBook();

        if (book == null) {
            callback.pdfFetchCompleted(new ActivePage((String) null), "The book is still loading");
            return;
        }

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
            if (number == 0) {
                number = 1;
            }
        }

        final long bookId = book.getBookId();
        final int bookEditionId = book.getBookEditionId();

        // check the offline state of the page before going asynchronous
        if (dataStore.isOffline()) {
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
            page.getTileProvider().getTileCache().clearAll();
        }

        // now clear the active page array since we're done with those pages
        activePages.clear();

        // get the page for the current page no, i.e. the left page in two-page mode
        ActivePage page = activeBook.getCachedPage(number);

        Log.d("Pearson BookActivity", "page no " + number + " + found in cache " + (page != null));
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
                activePage.setValidPageNumber(false);
                continue;
            }

            activePage.setAudioTextSettings(activeBook.getAudioTextSettings());
            if (!dataStore.isOffline()
                    || dataStore.isPageAvailableOffline(bookId, bookEditionId, activePage.getAbsolutePageNumber())) {
                if (activePage.getPdfPage() == null) {
                    dataStore.getPageForCurrentBook(activeBook, activePage, callback, taskListener);
                } else {
                    dataStore.refreshPageData(activePage, callback);
                }
            }
        }

        // actual number of left most page
        int actualLeftPageNumber = 1;
        ActivePage ap = getLeftMostActivePage();
        if (ap != null) {
            actualLeftPageNumber = ap.getAbsolutePageNumber();
            if (actualLeftPageNumber == 0) {
                actualLeftPageNumber = 1;
            }
        }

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
                    coverPage = null;
                }

            });

            Toast.makeText(getActivity(), R.string.cover_page_text, Toast.LENGTH_LONG).show();

        } else {
            Log.e("Pearson BookActivity", "Cover page view could not be found");
        }
    }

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
        return new LaunchBookLoader(app, args.getInt("USER_BOOK_ID"));
    }

    // //////////ACTION BAR Label///////////////////
    private void setupActionBarLabels(ActiveBook activeBook) {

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

}
