package com.melvivik.android.etext.controller;

import android.app.Fragment;
import android.content.Intent;

import java.io.Serializable;

/**
 * One screen in the stack of a {@link NavigationController}; it remembers the controller it was
 * pushed over so the NavigationController can go back to it.
 */
public class FragmentViewController extends Fragment implements Serializable {

    private static final long serialVersionUID = 1L;

    private FragmentViewController previousController;

    public FragmentViewController() {
        super();
    }

    public FragmentViewController(FragmentViewController previousController) {
        this();
        this.previousController = previousController;
    }

    public FragmentViewController getPreviousController() {
        return previousController;
    }

    public void setPreviousController(FragmentViewController previousController) {
        this.previousController = previousController;
    }

    /** Called before this controller is popped off the stack. */
    public void willPop() {
    }

    /** Called on the controller shown again after {@code popped} was popped. */
    public void onDisplayFromPopped(FragmentViewController popped) {
    }

    public String getViewTitle() {
        return null;
    }

    /** The result the NavigationController's activity should finish with, or null. */
    public Intent navigationControllerWillDismiss() {
        return null;
    }
}
