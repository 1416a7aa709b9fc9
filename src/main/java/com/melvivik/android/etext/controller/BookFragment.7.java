package com.melvivik.android.etext.controller;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Handler;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bignerdranch.android.view.ScrollViewController;
import com.melvivik.android.etext.R;
import com.melvivik.android.etext.database.asynctasks.SaveNote;
import com.melvivik.android.etext.datastore.DataStore;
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
import com.melvivik.android.etext.view.AnnotatedScrollView;
import com.melvivik.android.etext.view.DialogHelper;
import com.melvivik.android.etext.view.MultipageAnnotatedScrollView;
import com.melvivik.android.etext.view.PopupIndicatorTriangle;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class BookFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<ActiveBook>,
        ScrollViewController.ScrollViewEventListener,
        MediaPlayerService.MediaPlayerProgressListener, /* Listen for media player events. */
        NoteController.OnNoteChangeListener, /* Listen for note events. */
        HighlightController.OnHighlightChangeListener, /* Listen for highlight events. */
        LinkController.OnLinkChangeListener, /* Listen for link events. */
        AudioBlockController.OnAudioBlockTapListener {
    /**
     * True if the user has selected a link. This is used to suppress the
     * display of the Add Note/Add Highlight popup when a link has been
     * selected.
     */
    private boolean followingLink;
    private boolean bookmarked;
    private LinearLayout newAnnotationPopup;
    private LinearLayout deletePopup; // The popup view for deleting an annotation.
    private PopupIndicatorTriangle popupTriangle;
    private View noteViewer;
    private boolean audioFlowActive; // True while an audio flow is active.
}
