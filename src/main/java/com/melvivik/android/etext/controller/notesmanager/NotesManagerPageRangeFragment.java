/*
 * Collects a start and end page from two text fields and, when both are non-empty, opens a notes
 * search over that page range. The views are found in onCreateView and the button listener is
 * attached in onActivityCreated, so the fields are bound by the time a click arrives. The listener
 * hides the soft keyboard before pushing a NotesManagerSearchResult through the activity, which
 * records it in the saved navigation state.
 */
package com.melvivik.android.etext.controller.notesmanager;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.melvivik.android.etext.R;
import com.melvivik.android.etext.controller.FragmentViewController;

import java.util.HashMap;

/**
 * Lets the user search notes within a range of pages.
 */
public class NotesManagerPageRangeFragment extends FragmentViewController {
    private static final String TAG = "Notes Manager Page Range Fragment";

    private static final long serialVersionUID = 1L;

    private EditText rangeStartField;
    private EditText rangeEndField;
    private Button searchButton;

    public NotesManagerPageRangeFragment(FragmentViewController fvc) {
        super(fvc);
    }

    /**
     * Used when NotesManagerActivity rebuilds its saved stack by reflection.
     */
    public NotesManagerPageRangeFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.notes_manager_page_range_fragment,container,false);

        rangeStartField = (EditText)contentView.findViewById(R.id.notes_manager_page_range_start);
        rangeEndField = (EditText)contentView.findViewById(R.id.notes_manager_page_range_end);
        searchButton = (Button)contentView.findViewById(R.id.notes_manager_page_range_button);

        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If either field is empty the click does nothing and shows no message; the text
                // is not parsed or compared here, so the pair is passed on as entered.
                if (!TextUtils.isEmpty(rangeStartField.getText()) && !TextUtils.isEmpty(rangeEndField.getText())) {
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                    // The focused view supplies the window token needed to hide the keyboard, so
                    // with no focus or no input service this step is skipped.
                    View view = getActivity().getCurrentFocus();
                    if (imm != null && view != null) {
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }

                    HashMap<String, String> args = new HashMap<String, String>();
                    // Page numbers travel as strings, so entering 12 and 30 gives frompagenumber
                    // 12 and topagenumber 30.
                    args.put("frompagenumber", rangeStartField.getText().toString());
                    args.put("topagenumber", rangeEndField.getText().toString());
                    // This fragment becomes the previous controller of the result screen.
                    NotesManagerSearchResult fragment = new NotesManagerSearchResult(NotesManagerPageRangeFragment.this, args);
                    ((NotesManagerActivity)getActivity()).pushNavController(fragment);
                }
            }
        });
    }
}
