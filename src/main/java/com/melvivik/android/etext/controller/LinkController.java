package com.melvivik.android.etext.controller;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.melvivik.android.etext.model.Region;
import com.melvivik.android.etext.view.AnnotationViewer;

/**
 * LinkController  Implements GestureDetector functionality to handle touch events
 * over a WebView.
 */
public class LinkController extends GestureDetector.SimpleOnGestureListener {

    @SuppressWarnings("unused")
    private static final String TAG = LinkController.class.getSimpleName();

    private AnnotationViewer annotationsView;
    private OnLinkChangeListener linkListener;
    private GestureDetector lcgd;
    private Region activeLink;
    private boolean twoTouches;
    private LinkOnTouchListener linkTouchListener;
    
    public LinkController(Context context, AnnotationViewer annotationsView) {
        lcgd = new GestureDetector(context, this);
        this.annotationsView = annotationsView;
        this.twoTouches = false;
        this.linkTouchListener = new LinkOnTouchListener();
    }

    public boolean onTouchEvent(MotionEvent ev) {
        return linkTouchListener.onTouch(null, ev) || lcgd.onTouchEvent(ev) || handleOther(ev);
    }
    
    /**
     * Allow extending classes to extend this controller's onTouchEvent(MotionEvent)
     * with more implementation.
     *
     * @param me MotionEvent
     *      MotionEvent to be handled
     * @return whether the event was handled
     */
    public boolean handleOther(MotionEvent me) {
        return false;
    }
    
    @Override
    public boolean onDown(MotionEvent e) {
        // Return false so super will propagate touch message for computing the 
        // two focal points of a two-finger touch event.
        return false;
    }
    
    /*
     * onSingleTapUp MotionEvent is a Gesture Detector override which handles actions
     * when a single touch event on a WebView registers.
     *   
     * @param MotionEvent me 
     * @return boolean  True if the event is touching a link, false otherwise
     */
    @Override
    public boolean onSingleTapUp(MotionEvent me) {
        boolean handled = false;
        if (!twoTouches) {
            float x = me.getX();
            float y = me.getY();
            activeLink = annotationsView.getLink((int) x, (int) y);
            if (activeLink != null) {
                // Clean up any notes toolbars first, then notify the listener
                linkListener.removeAnnotationControls(false);
                linkListener.onLinkTap(activeLink);
                activeLink = null;
                handled = true;
            }
        }
        return handled;
    }
    
    public void setOnLinkChangeListener(OnLinkChangeListener listener) {
        linkListener = listener;
    }
    
    public void setAnnotationsView(AnnotationViewer annotationsView) {
        this.annotationsView = annotationsView;
    }
    
    /*
     * A listener for multi-touch events to handle when the link controller need not
     * take action and should allow those events to be handled by the WebView. 
     */
    private class LinkOnTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Reset multi-touch flag on down
                twoTouches = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A further pointer went down
                twoTouches = true;
                break;
            }
            // Return false in all cases so that the web view will receive all touch events
            // (so it can process scroll vs zoom touches as appropriate)
            return false;
        }
    }
    
    @SuppressWarnings("unused")
    public interface OnLinkChangeListener extends NoteController.AnnotationChangeListener {

        void onLinkTap(Region activeLink);
    }
}
