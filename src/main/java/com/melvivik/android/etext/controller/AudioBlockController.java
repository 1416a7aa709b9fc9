/*
 * Turns a single-finger tap on annotated text into an audio seek by passing the tapped word's
 * start time and its flow to the registered listener. Each event first goes through an inner touch
 * listener that records whether a second pointer went down during the current gesture. It then
 * goes through a gesture detector that calls back onSingleTapUp. Taps made during a multi-touch
 * gesture are ignored.
 */
package com.melvivik.android.etext.controller;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.melvivik.android.etext.model.Flow;
import com.melvivik.android.etext.view.AnnotatedScrollView;
import com.melvivik.android.etext.view.AnnotationViewer;

public class AudioBlockController extends GestureDetector.SimpleOnGestureListener{

    private static final String TAG = "Pearson AudioBlockController";
    private GestureDetector bcgd;
    /**
     * Set on ACTION_POINTER_DOWN and cleared only on the next ACTION_DOWN, so it covers one whole
     * gesture.
     */
    private boolean twoTouches;
    private OnAudioBlockTapListener blockListener;
    private AnnotationViewer annotationsView;
    private BlockOnTouchListener blockTouchListener;

    public AudioBlockController(Context context, AnnotationViewer annotationsView) {
        super();
        bcgd = new GestureDetector(context,this);
        this.annotationsView = annotationsView;
        blockTouchListener = new BlockOnTouchListener();
    }

    public boolean onTouchEvent(MotionEvent me) {
        // Runs before the detector so that twoTouches is current when a tap is reported for the
        // same event. It always returns false, so it never marks an event handled by itself.
        boolean handled = blockTouchListener.onTouch(null,me);
        handled |= bcgd.onTouchEvent(me);
        handled |= handleOther(me);
        return handled;

    }

    private boolean handleOther(MotionEvent me) {
        return false;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent me) {
        if(!twoTouches) {
            float x = me.getX();
            float y = me.getY();
            AnnotatedScrollView.FetchWordResult wordResult = annotationsView.getWord((int)x,(int)y);
            if(wordResult != null && wordResult.selectedWord != null) {
                // The listener must be set before taps arrive. The word's start time becomes the
                // seek offset.
                blockListener.skipToAudioOffset(wordResult.selectedWord.getStartTime(), wordResult.selectedFlow);
                return true;
            }
        } 
        return false;
    }

    public void setOnAudioBlockTapListener(OnAudioBlockTapListener blockListener) {
        this.blockListener = blockListener;
    }

    public void setAnnotationsView(AnnotationViewer annotationsView) {
        this.annotationsView = annotationsView;
    }


    public interface OnAudioBlockTapListener extends NoteController.AnnotationChangeListener { 
        public void skipToAudioOffset(int offset, Flow selectedFlow);
    }

    private class BlockOnTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // ACTION_MASK strips the pointer index, so ACTION_POINTER_DOWN matches whichever extra
            // finger touches.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    twoTouches = false;
                    break;

                case MotionEvent.ACTION_POINTER_DOWN:
                    twoTouches = true;
                    break; 
            }
            return false;
        }

    }
}
