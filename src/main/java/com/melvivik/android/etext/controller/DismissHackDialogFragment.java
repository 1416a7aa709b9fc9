package com.melvivik.android.etext.controller;

import android.app.DialogFragment;

/**
 * A DialogFragment whose dialog survives a configuration change when the fragment is retained:
 * without this, the retained fragment's dialog is dismissed as the old view is destroyed.
 */
public class DismissHackDialogFragment extends DialogFragment {

    @Override
    public void onDestroyView() {
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }
}
