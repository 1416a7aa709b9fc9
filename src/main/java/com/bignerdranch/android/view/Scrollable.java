package com.bignerdranch.android.view;

import android.graphics.Rect;

/**
 * 
 * Interface implemented by views controlled by ScrollViewControllers.
 * 
 * The view controller listens for user scroll/scale/etc. events, and
 * translates them to a scrolling "window" into the view. It uses the following
 * methods to tell the view what part of what size of image it will be
 * displaying.
 * 
 */
public interface Scrollable {

    /**
     * Get the dimensions of the view's contents.
     * 
     * @return The bounding box of the view's contents.
     */
    public Rect getContentSize();

    /**
     * Set the bounds and scale that the View will render to.
     * 
     * @param bounds
     *            The bounding box of the view's contents that should be shown,
     *            in the view's coordinates.
     * @param scale
     *            The amount the content should be scaled up from the view's
     *            coordinate system. Thus if scale = 2, 2 pixels of the view's
     *            contents will be drawn for every pixel of view on the screen.
     */
    public void setContentWindow(Rect bounds, float scale);

    /**
     * Called when a pinch-zoom begins.
     */
    void onScaleBegin();

    /**
     * Called when a pinch-zoom ends.
     */
    void onScaleEnd();

    /**
     * Called when the contents of the view changed.
     */
    interface ContentSizeChangedListener {
        void contentSizeChanged();
    }
}
