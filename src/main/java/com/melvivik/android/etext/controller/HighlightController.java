package com.melvivik.android.etext.controller;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.melvivik.android.etext.database.asynctasks.SaveHighlight;
import com.melvivik.android.etext.datastore.DataStore;
import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.model.Highlight;
import com.melvivik.android.etext.util.Log;
import com.melvivik.android.etext.view.AnnotationViewer;

/**
 * Uses onTouchEvent MotionEvents to:
 *
 * 1) Select a highlight when it is tapped, and offer to delete it
 * 2) Resize the selected highlight by dragging one of its handles
 * 3) Move the selected highlight by dragging it
 *
 * New highlights are saved when made, moved and resized ones when the finger is lifted.
 */
public class HighlightController extends GestureDetector.SimpleOnGestureListener {

    @SuppressWarnings("unused")
    private static final String TAG = "HighlightController";

    private AnnotationViewer annotationsView;
    private DataStore dataStore;
    private ActiveBook activeBook;
    private OnHighlightChangeListener highlightListener;
    private GestureDetector hcgd;
    private Highlight activeHighlight;
    private boolean highlightEdited;
    // Highlight.EDIT_MODE_RESIZE or EDIT_MODE_MOVE while the active highlight is dragged
    private int dragMode = Highlight.EDIT_MODE_NONE;
    private Point moveOffset;

    public HighlightController(Context context, AnnotationViewer annotationsView, DataStore dataStore, ActiveBook activeBook) {
        this.hcgd = new GestureDetector(context, this);
        this.hcgd.setIsLongpressEnabled(false);
        this.annotationsView = annotationsView;
        this.dataStore = dataStore;
        this.activeBook = activeBook;
    }

    public Highlight getActiveHighlight() {
        return activeHighlight;
    }

    public void setActiveHighlight(Highlight highlight) {
        activeHighlight = highlight;
        // a highlight that the server does not know yet gets saved on the next touch up
        highlightEdited = highlight != null && highlight.getHighlightId() == 0;
        dragMode = Highlight.EDIT_MODE_NONE;
    }

    public boolean onTouchEvent(MotionEvent ev) {
        final boolean dragEnded = handleOther(ev);
        return hcgd.onTouchEvent(ev) || dragEnded;
    }

    private boolean handleOther(MotionEvent me) {
        if ((me.getAction() & MotionEvent.ACTION_MASK) != MotionEvent.ACTION_UP || activeHighlight == null) {
            return false;
        }
        final boolean dragging = dragMode != Highlight.EDIT_MODE_NONE;
        dragMode = Highlight.EDIT_MODE_NONE;
        if (highlightEdited) {
            saveHighlight(activeHighlight);
            if (dragging) {
                // the delete popup was removed while dragging; show it at the new place
                highlightListener.showDeleteHighlightPopup(activeHighlight);
            }
        }
        return dragging;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // start resizing or moving if the selected highlight's handles or body are touched
        dragMode = Highlight.EDIT_MODE_NONE;
        if (activeHighlight != null && activeHighlight.isEditing()) {
            PointF p = new PointF(e.getX(), e.getY());
            if (annotationsView.isTouchWithinHighlightHandles(p, activeHighlight)) {
                dragMode = Highlight.EDIT_MODE_RESIZE;
            } else if (annotationsView.isTouchWithinHighlight(p, activeHighlight)) {
                dragMode = Highlight.EDIT_MODE_MOVE;
                moveOffset = annotationsView.getOffset(activeHighlight, p);
            }
        }
        return dragMode != Highlight.EDIT_MODE_NONE;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (activeHighlight == null || dragMode == Highlight.EDIT_MODE_NONE) {
            return false;
        }
        highlightListener.removeDeletePopup(false);
        PointF p = new PointF(e2.getX(), e2.getY());
        if (dragMode == Highlight.EDIT_MODE_RESIZE) {
            annotationsView.resizeHighlight(activeHighlight, p);
            annotationsView.checkHighlightBounds(activeHighlight);
        } else if (moveOffset != null) {
            annotationsView.moveHighlight(activeHighlight, p, moveOffset);
        }
        highlightEdited = true;
        annotationsView.invalidate();
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // select the tapped highlight (only the user's own can be selected) and offer to delete it
        Highlight tapped = annotationsView.selectHighlight(e.getX(), e.getY());
        if (tapped == null) {
            return false;
        }
        highlightListener.removeAnnotationControls(false);
        activeHighlight = tapped;
        activeHighlight.setEditMode(Highlight.EDIT_MODE_RESIZE);
        highlightListener.showDeleteHighlightPopup(activeHighlight);
        annotationsView.invalidate();
        return true;
    }

    public void saveHighlight(Highlight highlight) {
        highlightEdited = false;
        Log.d(TAG, "saving highlight " + highlight);
        SaveHighlight saveTask = new SaveHighlight(dataStore, activeBook, highlight,
                new ActualHighlightSaveCallback(highlight.getHighlightId(), highlight.getPendingId()));
        saveTask.execute();
    }

    /**
     * Returns true if the annotation popup view should be shown
     * per the current state
     *
     * @return whether the annotation popup view should be shown
     */
    public boolean showNewAnnotationPopup() {
        // not while a highlight is being moved or resized
        return dragMode == Highlight.EDIT_MODE_NONE;
    }

    public void setOnHighlightChangeListener(OnHighlightChangeListener listener) {
        highlightListener = listener;
    }

    public void setAnnotationsView(AnnotationViewer annotationsView) {
        this.annotationsView = annotationsView;
    }

    public void setActiveBook(ActiveBook activeBook) {
        this.activeBook = activeBook;
    }

    private class ActualHighlightSaveCallback implements SaveHighlight.HighlightSaveCallback {

        private long highlightId;
        private long pendingId;

        public ActualHighlightSaveCallback(long highlightId, long pendingId) {
            this.highlightId = highlightId;
            this.pendingId = pendingId;
        }

        @Override
        public void saveHighlightCompleted(Highlight highlight) {
            // null when offline; without a server id when the server call failed: keep the pending id then
            if (highlight != null && highlight.getHighlightId() != 0) {
                Highlight highlightOld = null;

                if (highlightId != 0) {
                    highlightOld = annotationsView.getHighlightById(highlightId);
                } else if (pendingId != 0) {
                    highlightOld = annotationsView.getHighlightByPendingId(pendingId);
                }

                // the server answers with the id; keep the page's own geometry and colour
                if (highlightOld != null) {
                    highlightOld.setHighlightId(highlight.getHighlightId());
                    highlightOld.resetPendingId();
                }
            }
        }
    }

    public interface OnHighlightChangeListener extends NoteController.AnnotationChangeListener {
        void removeDeletePopup(boolean addingNewAnnotation);
        void showDeleteHighlightPopup(Highlight highlight);
    }
}
