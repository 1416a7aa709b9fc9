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
    private View noteViewer;
    private TextView noteViewerTitle;
    private TextView noteTextView;
    private PopupIndicatorTriangle popupTriangle;

    private LinearLayout deletePopup;
    private AudioPlayerProgressListener audioprogresslistener;


    //Code necessary to highlight text

    public class DeleteHighlight extends AsyncTask<Highlight, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Highlight... params) {
            Highlight highlight = params[0];

            return dataStore.deleteHighlight(activeBook.getUserBook(), highlight);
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
}
