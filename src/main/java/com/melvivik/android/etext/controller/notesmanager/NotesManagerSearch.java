/*
 * Takes a search term from a text field and, when it is non-empty, opens a
 * NotesManagerSearchResult for it through the activity, which records the push in the saved
 * navigation state. The views are found in onCreateView and the click listener is set in
 * onActivityCreated, after them.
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
 * Lets the user search notes by a search term.
 */
public class NotesManagerSearch extends FragmentViewController {
    private static final String TAG = "Notes Manager Search Fragment";

    private static final long serialVersionUID = 1L;

    private EditText searchField;
    private Button searchButton;

    public NotesManagerSearch(FragmentViewController fvc) {
        super(fvc);
    }

    /**
     * Used when NotesManagerActivity rebuilds its saved stack by reflection.
     */
    public NotesManagerSearch() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.notes_manager_search_fragment,container,false);

        searchField = (EditText)contentView.findViewById(R.id.notes_manager_search_field);
        searchButton = (Button)contentView.findViewById(R.id.notes_manager_search_button);

        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // TextUtils.isEmpty only checks length, so an empty field does nothing while text
                // made only of spaces still starts a search.
                if (!TextUtils.isEmpty(searchField.getText())) {
                    View view = getActivity().getCurrentFocus();
                    // The keyboard is hidden only when some view has focus, because that view's
                    // window token is needed.
                    if (view != null) {
                        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }

                    HashMap<String, String> args = new HashMap<String, String>();
                    // The term is passed unchanged, with no trimming, under notessearchterm.
                    args.put("notessearchterm", searchField.getText().toString());
                    // This fragment becomes the previous controller of the result screen.
                    NotesManagerSearchResult fragment = new NotesManagerSearchResult(NotesManagerSearch.this, args);
                    ((NotesManagerActivity)getActivity()).pushNavController(fragment);
                }
            }
        });
    }
}
