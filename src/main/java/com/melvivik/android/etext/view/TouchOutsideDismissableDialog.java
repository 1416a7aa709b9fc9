package com.melvivik.android.etext.view;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import roboguice.activity.RoboActivity;

/**
 * A dialog-styled Activity that finishes on a touch outside its window. It keeps its running
 * tasks across configuration changes in the {@link Stash} that the subclass retains, and cancels
 * them when it really finishes.
 */
public abstract class TouchOutsideDismissableDialog extends RoboActivity {

    /** What the activity keeps across a configuration change; subclasses add their own state. */
    public static class Stash {
        private List<AsyncTask<?, ?, ?>> pendingTasks;
    }

    private List<AsyncTask<?, ?, ?>> pendingTasks = new ArrayList<AsyncTask<?, ?, ?>>();

    /** The stash to retain across a configuration change. */
    public abstract Stash getStash();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Object last = getLastNonConfigurationInstance();
        if (last instanceof Stash && ((Stash) last).pendingTasks != null) {
            pendingTasks = ((Stash) last).pendingTasks;
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        Stash stash = getStash();
        if (stash != null) {
            stash.pendingTasks = pendingTasks;
        }
        return stash;
    }

    public void addPendingTask(AsyncTask<?, ?, ?> task) {
        pendingTasks.add(task);
        // a subclass that retains its own stash keeps the tasks in it
        Stash stash = getStash();
        if (stash != null) {
            stash.pendingTasks = pendingTasks;
        }
    }

    public void cancelPendingTasks() {
        for (AsyncTask<?, ?, ?> task : pendingTasks) {
            if (task != null) {
                task.cancel(true);
            }
        }
        pendingTasks.clear();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isFinishing()) {
            cancelPendingTasks();
        }
    }

    /*
     * Method to help implement outside touch of this dialog as causing it to dismiss
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            int xToUse = getWindow().getAttributes().x;
            int yToUse = getWindow().getAttributes().y;
            int[] locationInView = {xToUse, yToUse};

            getWindow().getDecorView().getLocationOnScreen(locationInView);
            if (!isPointInsideView(locationInView[0], locationInView[1], getWindow().getDecorView().getWidth(), getWindow()
                    .getDecorView().getHeight(), (int) event.getX(), (int) event.getY())) {
                finish();
            }
        }
        return super.onTouchEvent(event);
    }

    private boolean isPointInsideView(int viewsX, int viewsY, int viewsWidth, int viewsHeight, int touchX, int touchY) {
        return touchX >= 0 && touchX <= viewsWidth && touchY >= 0 && touchY <= viewsHeight;
    }
}
