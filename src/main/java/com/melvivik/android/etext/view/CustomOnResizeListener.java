package com.melvivik.android.etext.view;

/**
 * Listener notified when a view's size has been changed.
 */
public abstract class CustomOnResizeListener {

    public abstract void onResize(int w, int h, int oldw, int oldh, int adjustment);

}
