/*
 * Shows the current book's chapters as a tappable list and opens a notes search limited to the
 * tapped chapter. The chapters are requested from the data store once the activity exists, and the
 * callback stores them and only then attaches the adapter and click listener, so the list stays
 * empty until a non-empty result arrives. A tap builds an argument map giving the chapter's id as
 * both bounds plus its name, then pushes a NotesManagerSearchResult through the activity so the
 * push is recorded in the saved navigation state.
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
import com.melvivik.android.etext.controller.PearsonApplication;
import com.melvivik.android.etext.model.Chapter;
import com.melvivik.android.etext.webservice.callbacks.ChapterFetchCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Lists the chapters of the current book so notes can be searched by chapter.
 */
public class NotesManagerChapterSelectionFragment extends FragmentViewController {
    private static final String TAG = "Notes Manager Chapter Selection Fragment";

    private static final long serialVersionUID = 1L;

    private ListView listView;
    /**
     * Both the adapter and the click listener index into this list by row position, so its order
     * is the display order.
     */
    private List<Chapter> chapters;

    public NotesManagerChapterSelectionFragment(FragmentViewController fvc) {
        super(fvc);
    }

    /**
     * Used when NotesManagerActivity rebuilds its saved stack by reflection.
     */
    public NotesManagerChapterSelectionFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment returns the view and the framework attaches
        // it.
        View contentView = inflater.inflate(R.layout.content_list,container,false);
        listView = (ListView)contentView.findViewById(R.id.content_listView);
        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        PearsonApplication app = (PearsonApplication) getActivity().getApplication();
        // The result arrives through NotesManagerChapterCallback; listView is already bound
        // because onCreateView ran first.
        app.getDataStore().getChaptersForCurrentBook(new NotesManagerChapterCallback());
    }

    private void setupChapters(List<Chapter> chapterList) {
        // A new list is built and filled from the fetched one, and the adapter is given this new
        // list.
        chapters = new ArrayList<Chapter>();
        chapters.addAll(chapterList);

        // The adapter and the listener are set only here, so no row can be tapped before chapters
        // is filled.
        listView.setAdapter(new NotesManagerChapterAdapter());
        listView.setOnItemClickListener(new NotesManagerChapterSelectionListener());
    }

    private class NotesManagerChapterAdapter extends ArrayAdapter<Chapter> {
        public NotesManagerChapterAdapter() {
            // Reuses the same row layout as the main menu.
            super(getActivity(), R.layout.basket_list_item_view, chapters);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused as they are, and a new row is inflated only when none is
            // passed in.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.basket_list_item_view, parent, false);
            }

            TextView label = (TextView) convertView.findViewById(R.id.basket_list_view_item_title);
            ImageView disclosure = (ImageView) convertView.findViewById(R.id.basket_list_view_item_disclosure);

            label.setText(chapters.get(position).getName());
            // The disclosure arrow is shown on every row because each tap opens another screen.
            disclosure.setVisibility(View.VISIBLE);

            return convertView;
        }
    }

    public class NotesManagerChapterCallback extends ChapterFetchCallback {

        @Override
        public void chaptersFetched(Chapter.ChapterList chapterList) {
            // A null list, null chapters or an empty result leaves the list without an adapter, so
            // nothing is shown and nothing can be tapped.
            if (chapterList != null && chapterList.getChapters() != null && chapterList.getChapters().size() > 0) {
                setupChapters(chapterList.getChapters());
            }
        }
    }

    private class NotesManagerChapterSelectionListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            HashMap<String, String> args = new HashMap<String, String>();
            // The same id for both bounds narrows the search to one chapter; chapter id 7 gives
            // fromchapterid 7 and tochapterid 7, turned into strings by the string concatenation.
            args.put("fromchapterid", "" + chapters.get(position).getChapterId());
            args.put("tochapterid", "" + chapters.get(position).getChapterId());
            // The chapter name goes along with the ids under its own key.
            args.put("PTUserDataStoreChapterNameSearchKey", chapters.get(position).getName());

            // This fragment becomes the previous controller, and pushing through the activity
            // saves the argument map for a later rebuild.
            NotesManagerSearchResult fragment = new NotesManagerSearchResult(NotesManagerChapterSelectionFragment.this, args);
            ((NotesManagerActivity)getActivity()).pushNavController(fragment);
        }
    }
}
