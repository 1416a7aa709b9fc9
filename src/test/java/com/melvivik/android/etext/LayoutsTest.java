package com.melvivik.android.etext;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {
    @Test
    public void everyLayoutInflates() throws Exception {
        // The layouts are inflated against a themed context so that theme attributes they refer to
        // can resolve.
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), android.R.style.Theme_Holo_Light);
        LayoutInflater inflater = LayoutInflater.from(context);
        // Reads every generated layout id by reflection, so a new layout is checked without
        // changing this test.
        for (Field f : R.layout.class.getFields()) {
            try {
                // The parent supplies layout params, but attachToRoot is false, so nothing is
                // added to it.
                assertNotNull(inflater.inflate(f.getInt(null), new FrameLayout(context), false));
            } catch (RuntimeException e) {
                // The error is wrapped so the failure names the layout.
                throw new AssertionError("layout " + f.getName() + " does not inflate", e);
            }
        }
    }
}
