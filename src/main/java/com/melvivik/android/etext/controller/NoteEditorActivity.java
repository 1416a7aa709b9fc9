package com.melvivik.android.etext.controller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.melvivik.android.etext.R;
import com.melvivik.android.etext.webservice.PearsonUrl;

/**
 * Edits the text of a note and whether it is shared with students. It takes and returns the
 * extras DESCRIPTION (String) and IS_SHARED (boolean). RESULT_OK saves the note, RESULT_DELETE
 * deletes it and RESULT_CANCELED leaves it as it was.
 */
public class NoteEditorActivity extends Activity {

    public static final String DESCRIPTION = "DESCRIPTION";
    public static final String IS_SHARED = "IS_SHARED";
    public static final int RESULT_DELETE = 3;

    private EditText descriptionField;
    private CheckBox sharedBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.note_editor);

        descriptionField = (EditText) findViewById(R.id.note_editor_description);
        sharedBox = (CheckBox) findViewById(R.id.note_editor_shared);

        Intent args = getIntent();
        String description = args.getStringExtra(DESCRIPTION);
        if (savedInstanceState == null) {
            // the description is stored as html (line breaks as <br />); edit it as plain text
            descriptionField.setText(description == null ? "" : Html.fromHtml(description).toString());
            sharedBox.setChecked(args.getBooleanExtra(IS_SHARED, false));
        }
        // only instructors share notes with their students
        sharedBox.setVisibility(PearsonUrl.getRoleId() == 3 ? View.VISIBLE : View.GONE);
        // a new note (no description yet) has nothing to delete
        findViewById(R.id.note_editor_delete).setVisibility(description == null ? View.GONE : View.VISIBLE);

        findViewById(R.id.note_editor_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                data.putExtra(DESCRIPTION, descriptionField.getText().toString());
                data.putExtra(IS_SHARED, sharedBox.isChecked());
                setResult(RESULT_OK, data);
                finish();
            }
        });
        findViewById(R.id.note_editor_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_DELETE);
                finish();
            }
        });
        findViewById(R.id.note_editor_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }
}
