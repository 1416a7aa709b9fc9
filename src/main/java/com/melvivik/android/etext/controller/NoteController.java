package com.melvivik.android.etext.controller;

import android.content.Context;
import android.graphics.PointF;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.melvivik.android.etext.database.asynctasks.SaveNote;
import com.melvivik.android.etext.model.Note;
import com.melvivik.android.etext.util.Log;
import com.melvivik.android.etext.view.AnnotationViewer;
import com.melvivik.android.etext.webservice.PearsonUrl;

/**
 * Uses onTouchEvent MotionEvents to:
 * 
 * 1) Select a note when it is tapped
 * 2) Drag a note across the screen after it has been pressed and held
 */
public class NoteController extends GestureDetector.SimpleOnGestureListener {

    @SuppressWarnings("unused")
    private static final String TAG = "NoteController";

    private AnnotationViewer annotationsView;
    private OnNoteChangeListener noteListener;
    private GestureDetector ncgd;
    private boolean noteEdited;
    private Note activeNote;

    public NoteController(Context context, AnnotationViewer annotationsView) {
        this.noteEdited = false;
        this.ncgd = new GestureDetector(context, this);
        this.ncgd.setIsLongpressEnabled(false);
        this.annotationsView = annotationsView;
    }

    public Note getActiveNote() {
        return activeNote;
    }

    public void setActiveNote(Note note) {
        activeNote = note;
    }

    public boolean onTouchEvent(MotionEvent ev) {
        return ncgd.onTouchEvent(ev) || handleOther(ev);
    }

    private boolean handleOther(MotionEvent me) {
        final boolean handled;
        if ((me.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP
                && activeNote != null) {
            // Remove any showing toolbar before selecting a note or dropping a moving note.
            noteListener.removeAnnotationControls(false);
            if (activeNote.isMoving()) {
                activeNote.setMoving(false);
                saveNote(activeNote);
            }
            else {
                selectNote(activeNote);
            }
            handled = true;
        }
        else if (activeNote == null) {
            handled = false;
        }
        else {
            handled = true;
        }
        return handled;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        // a basic onLongPress doesn't work in this implementation. Use onShowPress instead.
        // onShowPress is not called if the event finished barely after it started, distinguishing long clicks from
        // short clicks.
        // If we are not already dragging a note:
        if (activeNote == null || !activeNote.isMoving()) {
            // check if the current coordinates are inside a note
            Note selectedNote = annotationsView.selectNote(e.getX(), e.getY());
            if (selectedNote != null
                    && (PearsonUrl.getRoleId() == 3
                    		|| (PearsonUrl.getRoleId() == 2 
                    				&& false == selectedNote.isShared()))) {
                // untoggle (i.e., hide) the annotation popup view if any showing already
                noteListener.removeAnnotationControls(false);
                activeNote = selectedNote;
                activeNote.setMoving(true);
            }
            annotationsView.invalidate();
        }
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // If we are dragging a note, move it
        final boolean handled;
        if (activeNote != null && activeNote.isMoving()) {
            noteEdited = true;
            annotationsView.moveNote(activeNote, new PointF(e2.getX(), e2.getY()));
            annotationsView.invalidate();
            handled = true;
        }
        else {
            handled = false;
        }
        return handled;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // check if the current position is inside a note and select that note if yes
        activeNote = annotationsView.selectNote(e.getX(), e.getY());
        // return whether the gesture was actually handled
        return activeNote != null;
    }

    private void saveNote(Note note) {
        // save a moved or edited note
        if (note != null && noteEdited) {
            noteEdited = false;
            Log.d(TAG, "saving note " + note);
            noteListener.saveNote(note);
        }
    }

    private void selectNote(Note note) {
        noteListener.selectNote(note);
    }

    /**
     * Returns true if the annotation popup view should be shown
     * per the current state
     * 
     * @return whether the annotation popup view should be shown
     */
    public boolean showNewAnnotationPopup() {
        // If there is no ActiveNote or there is an activeNote but it is not moving
        return activeNote == null || (activeNote != null && !activeNote.isMoving());
    }
    
    public void setOnNoteChangeListener(OnNoteChangeListener listener) {
        noteListener = listener;
    }
    
    public void setAnnotationsView(AnnotationViewer annotationsView) {
        this.annotationsView = annotationsView;
    }

    private class ActualNoteSaveCallback implements SaveNote.NoteSaveCallback {
        
        private long noteId;
        private long pendingId;
        
        public ActualNoteSaveCallback(long noteId, long pendingId) {
            this.noteId = noteId;
            this.pendingId = pendingId;
        }

        @Override
        public void saveNoteCompleted(Note note) {
            if(note != null) {
                Note noteOld = null;
                
                if(noteId!=0) {
                    noteOld = annotationsView.getNoteById(noteId);
                } else if (pendingId!=0) {
                    noteOld = annotationsView.getNoteByPendingId(pendingId);
                }
                
                if(noteOld!=null) {
                    noteOld.copyNote(note);
                    noteOld.resetPendingId();
                }
            }
        }
    }
    
    public interface AnnotationChangeListener {
        void removeAnnotationControls(boolean immediately);
    }
    
    public interface OnNoteChangeListener extends AnnotationChangeListener {
        void saveNote(Note note);
        void selectNote(Note noteToBeSelected);
    }
}
