package com.melvivik.android.etext.controller;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bignerdranch.android.view.ScrollViewController;
import com.melvivik.android.etext.R;
import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.model.ActivePage;
import com.melvivik.android.etext.model.Course;
import com.melvivik.android.etext.model.Flow;
import com.melvivik.android.etext.model.Highlight;
import com.melvivik.android.etext.model.Note;
import com.melvivik.android.etext.model.Page;
import com.melvivik.android.etext.model.Region;
import com.melvivik.android.etext.service.MediaPlayerService;
import com.melvivik.android.etext.service.MediaPlayerService1;
import com.melvivik.android.etext.util.Log;
import com.melvivik.android.etext.view.DialogHelper;
import com.melvivik.android.etext.view.MultipageAnnotatedScrollView;
import com.melvivik.android.etext.view.PopupIndicatorTriangle;
import com.melvivik.android.etext.webservice.PearsonWebService;
import com.melvivik.android.etext.webservice.callbacks.CourseListCallback;
import com.solvalio.android.pdfProcess.PDFPage;

import java.io.File;
import java.util.List;
import java.util.Stack;

/**
 * This fragment represents a single eBook "page".
 *
 */
public class BookFragment extends Fragment implements LoaderManager.LoaderCallbacks<ActiveBook>, ScrollViewController.ScrollViewEventListener, MediaPlayerService.MediaPlayerProgressListener,
NoteController.OnNoteChangeListener, HighlightController.OnHighlightChangeListener, LinkController.OnLinkChangeListener, AudioBlockController.OnAudioBlockTapListener {

    private ProgressBar loadingIndicator; /**< A progress indicator shown while a page or audio is loading */

    //A member variable to keep track of page navigations in terms of Absolute page numbers
    //This will arrange a simple stack to help revert navigation history, in case a page fails to load
    private Stack pagenoNavHistoryStack = new Stack<>();

    private Handler mainThreadHandler; /**< Used to execute a task on the main thread */
    private Runnable metricsTask; /**< A Runnable posted to the main thread once a page fetch has completed */

    private ActiveBook activeBook; /**< The book to display in this fragment */
    private List<ActivePage> activePages; /**< The list of pages to display in this fragment */
    private Flow activeFlow;

    private HighlightController hc;

    private MultipageAnnotatedScrollView annotationsView;

    private MediaPlayerService mediaPlayerService;
    private MediaPlayerService1 mediaPlayerService1;

    private PearsonApplication app;

    private RelativeLayout mainView;
    private View noteViewer;
    private TextView noteViewerTitle;
    private TextView noteTextView;
    private PopupIndicatorTriangle popupTriangle;
    private RelativeLayout audioplayerview;

    private LinearLayout deletePopup;

    private int seekTo1;
    private AudioPlayerProgressListener audioprogresslistener;
    private ImageButton audioPlay1;
    private TextView audioTimeElapsed1;
    private TextView audioTimeTotal1;
    private SeekBar audioScrubber1;
    private ProgressBar audioLoading1;
    private String audioUrl1;
    private ImageButton pageLeft;
    private ImageButton pageRight;

    //Code necessary to view notes

    @Override
    public void selectNote(Note selectedNote) {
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

            if (rect.centerX() < annotationsView.getWidth() / 2) {
                noteViewer.setTranslationX(rect.centerX() + convertDpToPixel(20));
                popupTriangle.setTranslationX(rect.centerX() + convertDpToPixel(10));

                popupTriangle.setDirection(1);
            } else {
                noteViewer.setTranslationX(rect.centerX() - convertDpToPixel(300));
                popupTriangle.setTranslationX(rect.centerX() - convertDpToPixel(20));

                popupTriangle.setDirection(2);
            }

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

                noteTextView.setText(Html.fromHtml(newDescription));
                noteTextView.setMovementMethod(LinkMovementMethod.getInstance());

                Spannable s = (Spannable) noteTextView.getText();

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


    //Code necessary to highlight text

    public class DeleteHighlight extends AsyncTask<Highlight, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Highlight... params) {
            Highlight highlight = params[0];

            return dataStore.deleteHighlight(activeBook.getUserBook(), highlight);
        }
    }

    @Override
    public void showDeleteHighlightPopup(final Highlight h) {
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
        Uri content_uri = Uri.withAppendedPath(Uri.parse("content://" + getResources().getString(R.string.file_content_provider_authorities)), localPath);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT > 19) {
            content_uri = Uri.withAppendedPath(Uri.parse("content://" + getResources().getString(R.string.file_content_provider_authorities1)), localPath);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        String ext = localPath.substring(localPath.lastIndexOf(".") + 1);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        intent.setDataAndType(content_uri, type);
        guardedStartActivity(intent, R.string.no_external_viewer);
    }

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
        float px = dp * (metrics.densityDpi / 160F);

        return (int) px;
    }

    /**
     * Builds the tool launch URL for the given link on the active book's server.
     */
    private String generateLtiLaunchUrl(ActiveBook ab, Region link) {
        PearsonWebService ws = ((PearsonApplication) getActivity().getApplication()).getWebService();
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

    private class BACourseListCallback extends CourseListCallback {
        @Override
        public void courseListRetrieved(Course.CourseList coursesArray) {
            Log.d("Reader BookActivity", "CourseListRetrieved");
        }
    }

    private class AudioPlayerProgressListener implements MediaPlayerService1.MediaPlayerProgressListener1 {
        @Override
        public void onMediaPlayerProgress(int currentPosition, int duration) {
            // Update the audio
            if (audioLoading1.isShown()) {
                audioLoading1.setVisibility(View.INVISIBLE);
                audioPlay1.setVisibility(View.VISIBLE);
            }
            // Update the scrubber
            audioScrubber1.setMax(duration);
            audioScrubber1.setProgress(currentPosition);
            // Update the playhead position
            audioTimeElapsed1.setText(formatTime(Math.min(currentPosition, duration)));
            audioTimeTotal1.setText(formatTime(duration));
        }

        @Override
        public void onMediaPlayerCompleted(Object sender) {
            stopAudio1();
        }
    }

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

    private void launchAssetInWebBrowser(String assetLocation) {
        Intent webbrowserintent = new Intent(Intent.ACTION_VIEW, Uri.parse(assetLocation));
        if (isAdded())
            startActivity(webbrowserintent);

    }

    /**
     * Recursively searches the folder for a file with the given name and returns its path.
     */
    private String getHtmlPath(File folderToSearch, String htmlfile) {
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
}
