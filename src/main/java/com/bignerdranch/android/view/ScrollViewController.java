/*
 * Turns touch input into pan and pinch-zoom over the content of a view that reports its content
 * size and accepts a content window. onTouchEvent feeds every event to a scale detector, a gesture
 * detector and an ACTION_UP handler. Scroll and scale callbacks update scrollX, scrollY (content
 * pixels) and scaleFactor (view pixels per content pixel), then performScroll sends the visible
 * window to the view and invalidates it. When a gesture ends, adjustScale clamps the zoom and
 * adjustView clamps or centers the scroll position. Taps, long presses, horizontal flings and
 * scrolls are forwarded to an optional listener.
 */
package com.bignerdranch.android.view;

import android.content.Context;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.bignerdranch.android.view.util.Log;

public class ScrollViewController<V extends View & Scrollable> implements
        GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener, Scrollable.ContentSizeChangedListener {

    private static final String TAG = "BNRScrollViewController";


    /**
     * Horizontal fling speed, in pixels per second, that must be exceeded before a fling is
     * reported.
     */
    public static final float DEFAULT_MIN_FLING_VELOCITY = 1000f;
    private static final float DEFAULT_MAX_SCALE_FACTOR = 4;

    /**
     * Every call to this listener is guarded by a null check, so passing no listener is allowed.
     */
    public static interface ScrollViewEventListener {
        void onFling(float velocityX);
        void onLongPress(float x, float y);
        void onTap(float x, float y);
        void onScroll();
    }

    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;

    private V view;

    /**
     * These are fixed at construction and used for the minimum scale, window size and clamping;
     * the centering code reads the view's live getWidth and getHeight instead.
     */
    private int viewWidth;
    private int viewHeight;
    private Rect naturalSize;

    private ScaleMode scaleMode = ScaleMode.HONOR_ASPECT_RATIO;

    private ScrollViewEventListener scrollViewEventListener;
    public static enum ScaleMode { HONOR_ASPECT_RATIO, FIT_LARGEST }

    private float minFlingVelocity = DEFAULT_MIN_FLING_VELOCITY;

    /**
     * Focus point of the previous scale event; handleScale overwrites it on each step, so the pan
     * correction uses only the focus movement since the last event.
     */
    private float initScaleFocusX;
    private float initScaleFocusY;

    private int initScaleScrollX;
    private int initScaleScrollY;

    /**
     * Top-left of the visible window in unscaled content pixels; it can be negative when content
     * is centered inside a larger view.
     */
    private int scrollX = 0;
    private int scrollY = 0;

    private float scaleFactor = 1f;

    private float minScaleFactor = 1f;
    private float maxScaleFactor = DEFAULT_MAX_SCALE_FACTOR;

    /**
     * Detectors and sizes are assigned before setScrollView because it calls contentSizeChanged,
     * which needs viewWidth, viewHeight and a view to push the first window to.
     */
    public ScrollViewController(Context c, V view,
            int viewWidth, int viewHeight, ScrollViewEventListener listener,
            float minFlingVelocity) {

        gestureDetector = new GestureDetector(c, this);
        scaleDetector = new ScaleGestureDetector(c, this);

        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;

        this.scrollViewEventListener = listener;
        this.minFlingVelocity = minFlingVelocity;

        setScrollView(view);
    }

    public ScrollViewController(Context c, V view,
            int viewWidth, int viewHeight) {
        this(c, view, viewWidth, viewHeight, null);
    }

    public ScrollViewController(Context c, V view,
            int viewWidth, int viewHeight, ScrollViewEventListener listener) {
        this(c, view, viewWidth, viewHeight, listener, DEFAULT_MIN_FLING_VELOCITY);
    }

    /**
     * The view must already report its content size, because it is read immediately to compute the
     * minimum scale.
     */
    public void setScrollView(V view) {
        this.view = view;
        contentSizeChanged();
    }

    public void setScaleMode(ScaleMode mode) {
        this.scaleMode = mode;
        contentSizeChanged();
    }

    @Override
    public void contentSizeChanged() {
        // HONOR_ASPECT_RATIO fits the width only; a 1080-wide view over 540x2000 content gives
        // 2.0, leaving 4000 pixels of height to scroll. FIT_LARGEST picks the smaller ratio so all
        // content fits: with a 1920-high view, min(2.0, 0.96) = 0.96.
        naturalSize = view.getContentSize();

        switch (scaleMode) {
        case HONOR_ASPECT_RATIO:
            minScaleFactor = (float) viewWidth / naturalSize.width();
            break;
        case FIT_LARGEST:
            minScaleFactor = Math.min((float) viewWidth / naturalSize.width(),
                    (float) viewHeight / naturalSize.height());
            break;

        }
        // Zoom resets to the minimum, and passing true forces performScroll even when nothing is
        // clamped, so the view always receives a window.
        scaleFactor = minScaleFactor;
        adjustView(true);
    }

    public float getMinScaleFactor() {
        return minScaleFactor;
    }

    /**
     * Changes only the limit, not the current zoom, and the next contentSizeChanged overwrites it.
     */
    public void setMinScaleFactor(float minScaleFactor) {
        this.minScaleFactor = minScaleFactor;
    }

    public float getMaxScaleFactor() {
        return maxScaleFactor;
    }

    public void setMaxScaleFactor(float maxScaleFactor) {
        this.maxScaleFactor = maxScaleFactor;
    }

    /**
     * The non-short-circuit | makes all three handlers see every event; with || a true result
     * would hide the event from the later ones.
     */
    public boolean onTouchEvent(MotionEvent me) {
        return scaleDetector.onTouchEvent(me)
                | gestureDetector.onTouchEvent(me)
                | handleOther(me);
    }

    private boolean handleOther(MotionEvent me) {
        boolean handled = true;
        // Masking removes the pointer index bits, and only the final ACTION_UP of a touch stream
        // triggers the end-of-scroll clamping.
        switch (me.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_UP:
            Log.d(TAG, "up and scroll ended");
            handleScrollEnd();
            break;
        default:
            handled = false;
        }
        return handled;
    }


    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
            float distanceY) {
        handleScroll(distanceX, distanceY);
        if (scrollViewEventListener != null) scrollViewEventListener.onScroll();
        return true;
    }
    @Override
    public boolean onDown(MotionEvent e) {
        // accept all event streams
        return true;
    }
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {
        // A fling is reported only when it is fast and mostly horizontal: vx 1500 and vy 400
        // passes (1500 > 1200), but vy 600 fails (1500 < 1800).
        if (scrollViewEventListener != null
                && Math.abs(velocityX) > minFlingVelocity
                && Math.abs(velocityX) > 3 * Math.abs(velocityY)) {

            scrollViewEventListener.onFling(velocityX);
        }
        return true;
    }
    @Override
    public void onLongPress(MotionEvent e) {
        if (scrollViewEventListener != null) {
            scrollViewEventListener.onLongPress(e.getX(), e.getY());
        }
    }
    @Override
    public void onShowPress(MotionEvent e) {

    }
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        Log.d(TAG, "singleTapUp");
        if (scrollViewEventListener != null) {
            scrollViewEventListener.onTap(e.getX(), e.getY());
        }
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        handleScale(
                detector.getScaleFactor(),
                detector.getFocusX(),
                detector.getFocusY());
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        handleScaleBegin(detector.getFocusX(), detector.getFocusY());
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        handleScaleEnd();
    }

    // snap back to the minimum scale and re-apply the current scroll
    public void resetView() {
        scaleFactor = 0;
        adjustScale();
        performScroll();
    }


    /**
     * Distances arrive in view pixels and are divided by the scale to get content pixels, so a
     * 100-pixel drag at scale 2 moves 50. The compound += narrows the result back to int, dropping
     * sub-pixel motion on each event.
     */
    private void handleScroll(float distX, float distY) {

        scrollX += distX/scaleFactor;
        scrollY += distY/scaleFactor;

        performScroll();
    }

    private void handleScrollEnd() {
        adjustView();
    }

    private void performScroll() {
        // Window size in content pixels; a 1080-wide view at scale 2 shows 540 content pixels.
        int baseScaleWidth = (int)(viewWidth/scaleFactor);
        int baseScaleHeight = (int)(viewHeight/scaleFactor);

        Rect bounds = new Rect(scrollX, scrollY,
                scrollX + baseScaleWidth,
                scrollY + baseScaleHeight);

        view.setContentWindow(bounds, scaleFactor);
        view.invalidate();
    }

    private void handleScaleBegin(float xFocus, float yFocus) {
        initScaleFocusX = xFocus;
        initScaleFocusY = yFocus;

        initScaleScrollX = scrollX;
        initScaleScrollY = scrollY;

        view.onScaleBegin();
    }

    private void handleScale(float scaleFactorChange, float xFocus, float yFocus) {
        // The first term keeps the content point under the focus fixed: zooming from 1 to 2 at
        // focus x 100 adds 100/2*(2-1) = 50, so the point stays at scrollX + 100. The second term
        // pans with any focus movement since the last event.
        scaleFactor = scaleFactor * scaleFactorChange;

        // compensate for focal point change, change dependent on zoom level
        scrollX += (xFocus / scaleFactor)*(scaleFactorChange - 1)
                + (initScaleFocusX - xFocus)/scaleFactor;

        scrollY += (yFocus / scaleFactor)*(scaleFactorChange - 1)
                + (initScaleFocusY - yFocus)/scaleFactor;

        initScaleFocusX = xFocus;
        initScaleFocusY = yFocus;

        performScroll();
    }

    private void handleScaleEnd() {
        adjustScale();
        view.onScaleEnd();
    }

    /**
     * Below the minimum, the zoom snaps to it and each axis the content does not fill is centered.
     * Above the maximum, the zoom is scaled back around the last focus; for example, scale 5 with
     * a maximum of 4 applies a change of 0.8.
     */
    private void adjustScale() {
        if (scaleFactor < minScaleFactor) {
            // snap back to minimum scale
            scaleFactor = minScaleFactor;

            scrollX = 0;
            scrollY = 0;

            // center images in canvas when too small to fill
            if (naturalSize.height()*scaleFactor < viewHeight) {
                // A negative offset centers short content: 500-pixel content in an 800-pixel view
                // at scale 1 gives (500-800)/2 = -150.
                scrollY = (int) (
                        (naturalSize.height() - view.getHeight()/scaleFactor) / 2f);
            }

            if (naturalSize.width()*scaleFactor < view.getWidth()) {
                scrollX = (int) (
                        (naturalSize.width() - view.getWidth()/scaleFactor) / 2f);
            }
            performScroll();
        } else if (scaleFactor > maxScaleFactor) {
            handleScale(maxScaleFactor / scaleFactor, initScaleFocusX, initScaleFocusY );
            performScroll();
        }

    }

    private void adjustView() {
        adjustView(false);
    }

    // adjust scroll position such that images are maximally covering the view
    private void adjustView(boolean adjustNeeded) {

        if (scrollX < 0) {
            scrollX = 0;
            adjustNeeded = true;
        } else if (scrollX > naturalSize.width() - viewWidth/scaleFactor) {
            scrollX = Math.max(0,
                    naturalSize.width() - (int) (viewWidth/scaleFactor));
            adjustNeeded = true;
        }

        if (scrollY < 0) {
            scrollY = 0;
            adjustNeeded = true;
        } else if (scrollY > naturalSize.height() - viewHeight/scaleFactor) {
            scrollY = Math.max(0,
                    naturalSize.height() - (int) (viewHeight/scaleFactor));
            adjustNeeded = true;
        }

        // center images in canvas when too small to fill
        if (naturalSize.height()*scaleFactor < view.getHeight()) {
            scrollY = (int) (
                    (naturalSize.height() - (view.getHeight()/scaleFactor)) / 2f);
            adjustNeeded = true;
        }

        if (naturalSize.width()*scaleFactor < view.getWidth()) {
            scrollX = (int) (
                    (naturalSize.width() - (view.getWidth()/scaleFactor)) / 2f);
            adjustNeeded = true;
        }

        // When the position is already in range and no caller forced it, the view is not redrawn.
        if (adjustNeeded) {
            performScroll();
        }
    }
}
