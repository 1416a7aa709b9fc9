/*
 * Prefills an editable field with the current page label, selected so that typing replaces it, and
 * returns the trimmed text the user enters. Both the Go button and the keyboard's Go action lead
 * to goToPage. Touching outside the window finishes the activity without setting a result.
 */
package com.melvivik.android.etext.controller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.melvivik.android.etext.R;

/**
 * Popover to jump to a printed page. It is started with the current page label as the extra
 * "PageNumber" and returns RESULT_OK with the printed page number to show in the same extra.
 */
public class PageControlDialog extends Activity {

    public static final String PAGE_NUMBER = "PageNumber";

    private EditText pageField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_control_dialog);
        setFinishOnTouchOutside(true);

        pageField = (EditText) findViewById(R.id.page_control_page_number);
        CharSequence currentPage = getIntent().getCharSequenceExtra(PAGE_NUMBER);
        // Only on first creation; after a configuration change the EditText restores what the user
        // typed, which the starting label must not overwrite.
        if (savedInstanceState == null && currentPage != null) {
            pageField.setText(currentPage);
            pageField.selectAll();
        }
        pageField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Other editor actions return false so their default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    goToPage();
                    return true;
                }
                return false;
            }
        });
        findViewById(R.id.page_control_go).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToPage();
            }
        });
    }

    /**
     * Blank or all-space input does nothing and keeps the dialog open, while "  12 " returns "12".
     * The result is put as a String even though the starting extra is read as a CharSequence.
     */
    private void goToPage() {
        String page = pageField.getText().toString().trim();
        if (!TextUtils.isEmpty(page)) {
            Intent data = new Intent();
            data.putExtra(PAGE_NUMBER, page);
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
