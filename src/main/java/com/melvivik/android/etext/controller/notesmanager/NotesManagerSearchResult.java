/*
 * Runs a notes search with the given arguments and shows the notes it finds in a list, or a
 * no-notes label if there are none. onActivityCreated shows the progress bar and starts the search
 * through the application's data store. The callback hides the bar, copies the notes into the
 * notes field, and attaches the adapter and the click listener, which both read that same list.
 * Picking a row ends the activity with RESULT_OK and the page number of the chosen note.
 */
package com.melvivik.android.etext.controller.notesmanager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melvivik.android.etext.R;
import com.melvivik.android.etext.controller.FragmentViewController;
import com.melvivik.android.etext.controller.PearsonApplication;
import com.melvivik.android.etext.model.Note;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Lists the notes found by a Notes Manager search (by term, chapter, page range or most recent).
 * Picking a note returns its printed page as "Notes Search Page Number" to the reader.
 */
public class NotesManagerSearchResult extends FragmentViewController {
    @SuppressWarnings("unused")
    private static final String TAG = "Notes Manager Search Result Fragment";

    private static final long serialVersionUID = 1L;

    public static final String NOTES_SEARCH_PAGE_NUMBER = "Notes Search Page Number";

    /**
     * The search arguments passed to the data store; they come from the first constructor, or from
     * the fragment arguments when this is still null.
     */
    private HashMap<String, String> args;
    private ListView listView;
    private ProgressBar progressBar;
    private TextView noResults;
    /**
     * Null until a search returns notes; the adapter and the click listener are only created once
     * it is set.
     */
    private List<Note> notes;

    public NotesManagerSearchResult(FragmentViewController fvc, HashMap<String, String> args) {
        super(fvc);
        this.args = args;
    }

    public NotesManagerSearchResult() {
        super();
    }

    public HashMap<String, String> getArgs() {
        return args;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each view is looked up once here and used later by the search callback.
        View contentView = inflater.inflate(R.layout.content_list, container, false);
        listView = (ListView) contentView.findViewById(R.id.content_listView);
        progressBar = (ProgressBar) contentView.findViewById(R.id.content_progressbar);
        noResults = (TextView) contentView.findViewById(R.id.content_label);
        return contentView;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // re-created by NotesManagerActivity.loadState: the search arguments come in the fragment arguments
        if (args == null && getArguments() != null) {
            // Read under the key NotesSearchArgs; if neither source supplies arguments,
            // searchNotes receives null.
            args = (HashMap<String, String>) getArguments().getSerializable("NotesSearchArgs");
        }

        // Stays visible until the callback runs.
        progressBar.setVisibility(View.VISIBLE);
        PearsonApplication app = (PearsonApplication) getActivity().getApplication();
        app.getDataStore().searchNotes(args, new NotesManagerNoteSearchCallback());
    }

    private class NotesManagerResultAdapter extends ArrayAdapter<Note> {
        public NotesManagerResultAdapter() {
            // Passing notes lets the base adapter take the row count from it; getView still reads
            // notes directly by position.
            super(getActivity(), android.R.layout.simple_list_item_2, notes);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused; a new row is inflated only when none is given.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false);
            }
            Note n = notes.get(position);
            TextView page = (TextView) convertView.findViewById(android.R.id.text1);
            TextView text = (TextView) convertView.findViewById(android.R.id.text2);
            // The page number is filled into the page-format string resource.
            page.setText(String.format(getString(R.string.search_fragment_controller_page_format), n.getPageNumber()));
            // A null description shows as empty text; otherwise its HTML is rendered as styled
            // text.
            text.setText(n.getDesc() == null ? "" : Html.fromHtml(n.getDesc()));
            return convertView;
        }
    }

    private class NotesManagerResultClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // return to the reader and open the page of the chosen note
            Intent data = new Intent();
            // Positions match indices in notes because the adapter was built over the same list.
            data.putExtra(NOTES_SEARCH_PAGE_NUMBER, notes.get(position).getPageNumber());
            getActivity().setResult(Activity.RESULT_OK, data);
            getActivity().finish();
        }
    }

    private class NotesManagerNoteSearchCallback implements NoteSearchCallback {

        @Override
        public void searchCompleted(Note.NoteList noteList) {
            // If the fragment is no longer added, the result is dropped without touching the views
            // or the activity.
            if (!isAdded()) {
                return;
            }
            progressBar.setVisibility(View.GONE);
            if (noteList != null && noteList.hasNotes()) {
                // The notes are copied into a new list, so later changes to noteList do not change
                // the rows.
                notes = new ArrayList<Note>(noteList.getNotes());
                listView.setAdapter(new NotesManagerResultAdapter());
                listView.setOnItemClickListener(new NotesManagerResultClickListener());
            } else {
                // A null list and an empty list both end up here.
                noResults.setText(R.string.notes_list_fragment_no_notes);
                noResults.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Receives the search result; the handler in this class treats null as no notes.
     */
    public interface NoteSearchCallback {
        void searchCompleted(Note.NoteList notes);
    }
}
