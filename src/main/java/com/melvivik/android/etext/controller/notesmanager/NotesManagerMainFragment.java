/*
 * Presents the notes manager's four entry options as a list and hands each tap to the matching
 * show method of NotesManagerActivity, passing itself as the previous controller. The labels are
 * loaded in onActivityCreated, after onCreateView has found the list view, and the adapter and
 * click listener are attached right after. The click switch depends on order: positions 0 to 3
 * must match the order in which the labels are added.
 */
package com.melvivik.android.etext.controller.notesmanager;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvivik.android.etext.R;
import com.melvivik.android.etext.controller.FragmentViewController;

import java.util.ArrayList;
import java.util.List;

/**
 * Main menu of the Notes Manager, listing the available ways to find notes.
 */
public class NotesManagerMainFragment extends FragmentViewController {
    @SuppressWarnings("unused")
    private static final String TAG = "Notes Manager Main Fragment";

    private static final long serialVersionUID = 1L;

    private ListView listView;
    /**
     * The labels in display order; a row's position is also how the click listener tells the
     * options apart.
     */
    private List<String> options;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to container, because the returned view is attached by the
        // framework.
        View contentView = inflater.inflate(R.layout.notes_manager_main_fragment,container,false);
        listView = (ListView)contentView.findViewById(R.id.notes_manager_main_list);
        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The order of these adds must match the switch cases: search, chapter, page range, recent
        // notes.
        options = new ArrayList<String>();
        options.add(getString(R.string.notes_manager_option_search));
        options.add(getString(R.string.notes_manager_option_chapter_section));
        options.add(getString(R.string.notes_manager_option_page_range));
        options.add(getString(R.string.notes_manager_option_recent_notes));

        listView.setAdapter(new NotesManagerMainAdapter());
        listView.setOnItemClickListener(new NotesManagerMainItemClickListener());
    }

    private class NotesManagerMainAdapter extends ArrayAdapter<String> {

        public NotesManagerMainAdapter() {
            // Same row layout as the chapter list, with a title and a disclosure arrow.
            super(getActivity(), R.layout.basket_list_item_view, options);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, and a row is inflated only when none is passed in.
            if(convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.basket_list_item_view, parent, false);
            }

            TextView label = (TextView)convertView.findViewById(R.id.basket_list_view_item_title);
            ImageView disclosure = (ImageView)convertView.findViewById(R.id.basket_list_view_item_disclosure);

            label.setText(options.get(position));
            // The arrow is always visible because every option opens another screen.
            disclosure.setVisibility(View.VISIBLE);

            return convertView;
        }
    }

    private class NotesManagerMainItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The cast expects this fragment to be hosted by NotesManagerActivity; any other host
            // makes it throw ClassCastException.
            NotesManagerActivity notesManager = (NotesManagerActivity)getActivity();
            // Tapping the third row gives position 2 and opens the page range screen, while a
            // position outside 0 to 3 matches no case and does nothing.
            switch(position) {
                case 0:
                    notesManager.showSearchFragment(NotesManagerMainFragment.this);
                    break;
                case 1:
                    notesManager.showChapterSelectionFragment(NotesManagerMainFragment.this);
                    break;
                case 2:
                    notesManager.showPageRangeFragment(NotesManagerMainFragment.this);
                    break;
                case 3:
                    notesManager.showRecentFragment(NotesManagerMainFragment.this);
                    break;
            }
        }
    }
}
