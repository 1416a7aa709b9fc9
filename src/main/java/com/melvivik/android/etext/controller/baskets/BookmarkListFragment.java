/*
 * Shows the active book's bookmarks as a list sorted by page order. onCreateView inflates the
 * layout and keeps the list, spinner and empty label. onActivityCreated then sets the title, shows
 * the spinner and asks the data store for bookmarks. The fetch callback hides the spinner and
 * either fills the list or shows the no-bookmarks label. The sorted list is shared by the adapter,
 * which greys out and disables pages not available offline, and by the click listener, which opens
 * the tapped bookmark's page through the activity.
 */
package com.melvivik.android.etext.controller.baskets;

import android.os.Bundle;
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
import com.melvivik.android.etext.datastore.DataStore;
import com.melvivik.android.etext.model.Bookmark;
import com.melvivik.android.etext.webservice.callbacks.BookmarkFetchCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class BookmarkListFragment extends FragmentViewController {
	
	private static final long serialVersionUID = 1L;
	private static final String TAG = "Bookmark List Fragment";
	
	private ListView listView;
	private ProgressBar progressBar;
	private TextView noResults;
	/**
	 * Filled only by the fetch callback and sorted by page order; the adapter and the click
	 * listener both index into it by row position, so a row and its click always refer to the same
	 * bookmark.
	 */
	private List<Bookmark> bookmarks;
	
	public BookmarkListFragment(FragmentViewController previousController) {
		super(previousController);
	}
	
	/**
	 * Public no-argument constructor so the framework can re-create the fragment; it leaves no
	 * previous controller set.
	 */
	public BookmarkListFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View contentView = inflater.inflate(R.layout.content_list, container, false);
		this.listView = (ListView) contentView.findViewById(R.id.content_listView);
		this.progressBar = (ProgressBar) contentView.findViewById(R.id.content_progressbar);
		this.noResults = (TextView) contentView.findViewById(R.id.content_label);
		return contentView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		super.onActivityCreated(savedInstanceState);
		// Keeps this instance across configuration changes, so the fetched bookmarks are not lost
		// when the activity is re-created.
		setRetainInstance(true);
		ContentListActivity controller = (ContentListActivity) getActivity();
		controller.setNavTitle(getString(R.string.basket_bookmark_title));
		// The spinner stays visible until the fetch callback hides it, whether the callback finds
		// bookmarks or not.
		this.progressBar.setVisibility(View.VISIBLE);
		
		PearsonApplication app = (PearsonApplication) controller.getApplication();
		app.getDataStore().fetchBookmarksReport(new BookmarkListBookmarkCallback());
		
	}
	
	private class BookmarkListBookmarkCallback extends BookmarkFetchCallback {

		@Override
		public void bookmarkFetchCompleted(HashMap<Integer, Bookmark> bookmarkMap) {
			
			// The fetch is asynchronous; if the fragment was detached in the meantime there is no
			// activity to build an adapter or read resources from, so the result is dropped.
			if (BookmarkListFragment.this.getActivity() == null) {
				return;
			}
			BookmarkListFragment.this.progressBar.setVisibility(View.GONE);
			// A null map and an empty map both end in the no-results label.
			if (bookmarkMap != null && bookmarkMap.size() != 0) {
				BookmarkListFragment.this.bookmarks = new ArrayList<Bookmark>(bookmarkMap.values());
					
				// Map values come in no useful order, so they are sorted ascending by page order;
				// for example, orders 12, 3, 7 are listed as 3, 7, 12.
				Collections.sort(BookmarkListFragment.this.bookmarks, new Comparator<Bookmark>() {
		        	public int compare(Bookmark b1, Bookmark b2) {
		        		Integer page1 = b1.getPageOrder();
		        		Integer page2 = b2.getPageOrder();
		        		return page1.compareTo(page2);
		        	}
		        });
				
				// Adapter and click listener are attached only after the bookmarks list exists,
				// because both read it.
				BookmarkListFragment.this.listView.setAdapter(new BookmarkListAdapter());
				BookmarkListFragment.this.listView.setOnItemClickListener(new BookmarkClickListener());

			} else {
				BookmarkListFragment.this.noResults.setText(R.string.no_bookmarks_found);
				BookmarkListFragment.this.noResults.setVisibility(View.VISIBLE);
			}
		}
	}
	
	public class BookmarkListAdapter extends ArrayAdapter<Bookmark> {
		
		public BookmarkListAdapter() {
			super(BookmarkListFragment.this.getActivity(), R.layout.basket_list_item_view, BookmarkListFragment.this.bookmarks);
		}
		
		@Override
		public int getCount() {
			return BookmarkListFragment.this.bookmarks.size();
		}
		
		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}
		
		@Override
		public boolean isEnabled(int position) {
			// A row is enabled when online, or when offline and its page is stored locally; for
			// example, an offline page that is not stored gives false, and that row receives no
			// clicks.
			boolean hasPage = false;
			Bookmark b = BookmarkListFragment.this.bookmarks.get(position);
			DataStore datastore = ((PearsonApplication) BookmarkListFragment.this.getActivity().getApplication()).getDataStore();
			if (!datastore.isOffline() || datastore.isPageAvailableOffline(b.getPageNumber())) {
				hasPage = true;
			}
			return hasPage;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			// A recycled row is reused; a new one is inflated only when none is offered.
			if (convertView == null) {
				convertView = BookmarkListFragment.this.getActivity().getLayoutInflater().inflate(R.layout.basket_list_item_view, null);
			}
			Bookmark b = BookmarkListFragment.this.bookmarks.get(position);
			TextView text = (TextView) convertView.findViewById(R.id.basket_list_view_item_title);
			// The colour is reset to black first because a recycled row may still be grey from
			// another bookmark.
			text.setTextColor(BookmarkListFragment.this.getResources().getColor(android.R.color.black));
			text.setText(b.getPageNumber());
			
			DataStore datastore = ((PearsonApplication) BookmarkListFragment.this.getActivity().getApplication()).getDataStore();
			// Offline, pages not stored locally are shown grey, matching isEnabled; online every
			// row stays black.
			if (datastore.isOffline()) {
				if (!datastore.isPageAvailableOffline(b.getPageNumber())) {
					text.setTextColor(BookmarkListFragment.this.getResources().getColor(R.color.grayish));
				} else {
					text.setTextColor(BookmarkListFragment.this.getResources().getColor(android.R.color.black));
				}
			}
			
			return convertView;
		}
	}
	
	public class BookmarkClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> a, View v, int position, long id) {
			Bookmark b = BookmarkListFragment.this.bookmarks.get(position);
			ContentListActivity clc = (ContentListActivity) getActivity();
			// Only enabled rows reach this listener, so when offline the page opened here is one
			// stored locally.
			clc.openLink(5, b.getPageNumber());
		}
	}
}
