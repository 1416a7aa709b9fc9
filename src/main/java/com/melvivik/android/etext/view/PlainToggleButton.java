package com.melvivik.android.etext.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

/**
 * A ToggleButton drawn as a plain button (the layout gives it a plain background): an Edit/Done
 * switch without the toggle indicator.
 */
public class PlainToggleButton extends ToggleButton {

    public PlainToggleButton(Context context) {
        super(context);
    }

    public PlainToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PlainToggleButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
