/*
 * Lists the active book's top-level baskets followed by fixed Bookmarks and Notes entries, and
 * opens the matching child screen when an entry is tapped. onActivityCreated takes the baskets
 * from the active book's root collection. If that collection holds none yet, it requests the main
 * collection from the data store and fills the list in the callback. The adapter and the click
 * listener share the baskets field and the same position mapping: online, baskets come first and
 * Bookmarks and Notes follow them; offline, only the type-1 basket, if there is one, comes before
 * Bookmarks and Notes. Each tap pushes a new fragment onto the activity's navigation stack, with
 * this fragment as its previous controller.
 */
package com.melvivik.android.etext.controller.baskets;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melvivik.android.etext.R;
import com.melvivik.android.etext.controller.FragmentViewController;
import com.melvivik.android.etext.controller.NavigationController;
import com.melvivik.android.etext.controller.PearsonApplication;
import com.melvivik.android.etext.datastore.DataStore;
import com.melvivik.android.etext.datastore.DataStoreBook;
import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.model.Basket;
import com.melvivik.android.etext.util.Log;
import com.melvivik.android.etext.webservice.callbacks.MainCollectionFetchCallback;

import java.util.List;

public class CollectionListFragment extends FragmentViewController {
	
	private static final long serialVersionUID = 1L;
	private static final String TAG = "Collection List Fragment";
	
	/**
	 * Top-level baskets of the active book; the row count and the position mapping in the adapter
	 * and click listener depend on it, so it is set before any adapter is attached.
	 */
	private List<Basket> baskets;
	private ListView listView;
	
	public CollectionListFragment(FragmentViewController previousController) {
		super(previousController);
	}
	
	public CollectionListFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View contentView = inflater.inflate(R.layout.content_list, container, false);
		this.listView = (ListView) contentView.findViewById(R.id.content_listView);
		// Set before any data arrives; rows, and so taps, exist only once an adapter is attached,
		// and by then baskets is set.
		this.listView.setOnItemClickListener(new BasketClickListener());
		return contentView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		super.onActivityCreated(savedInstanceState);
		ContentListActivity activity = (ContentListActivity) getActivity();
		activity.setNavTitle(activity.getString(R.string.book_toolbar_basket));

		PearsonApplication app = (PearsonApplication) activity.getApplication();
		ActiveBook ab = app.getCurrentBook();
		
		// Without an active book or a root collection, only a log entry is written and the list
		// gets no adapter.
		if (ab == null) {
			Log.wtf(TAG, "Active book not set");
			
		} else {
			
			Basket.BasketCollection rootBaskets = ab.getRootBaskets();
			if (rootBaskets == null) {
				Log.wtf(TAG, "Root baskets not found in active book");
				
			} else {
				this.baskets = rootBaskets.getBaskets();
				// A null list means the root collection has not been loaded, so it is fetched; a
				// non-null list, even an empty one, is shown directly.
				if (this.baskets == null) {
					
					// Load the main_collection
					DataStoreBook book = ab.getUserBook().getBook();
					long bookId = book.getBookId();
					int bookEditionId = book.getBookEditionId();
					
					// 0 is sent as the course id when no course is active.
					int courseId = 0;
					if (ab.getActiveCourse() != null) {
						courseId = ab.getActiveCourse().getCourseId();
					}
					app.getDataStore().getMainCollectionForCurrentBook(bookId, bookEditionId, courseId, false, new CollectionFetchCallback());
					
				} else {
					this.listView.setAdapter(new BasketListAdapter(this.baskets));
				}
			}
		}
	}
	
	/**
	 * Linear scan returning the first basket of type 1, or null if there is none; the offline list
	 * shows this basket as its optional first row.
	 */
	private Basket getTableOfContentsBasket() {
		for (Basket b : this.baskets) {
			if (b.getType() == 1) {
				return b;
			}
		}
		return null;
	}
	
	private void pushBasketListFragment(Basket b) {
		// Does nothing for null, which getTableOfContentsBasket returns when no type-1 basket
		// exists.
		if (b != null) {
			Log.d(TAG, "Diving into basket with name: " + b.getName() + " id: " + b.getId());
			BasketListFragment child = new BasketListFragment(this, b);
			NavigationController mainNavController = (NavigationController) getActivity();
			mainNavController.pushNavController(child);
		}
	}
	
	private void pushBookmarksListFragment() {
		BookmarkListFragment child = new BookmarkListFragment(this);
		NavigationController mainNavController = (NavigationController) getActivity();
		mainNavController.pushNavController(child);
	}
	
	private void pushNotesListFragment() {
		NotesListFragment child = new NotesListFragment(this);
		NavigationController mainNavController = (NavigationController) getActivity();
		mainNavController.pushNavController(child);
	}
	
	public class CollectionFetchCallback extends MainCollectionFetchCallback {

		@Override
		public void mainCollectionFetchCompleted(Basket.BasketCollection collection) {
			// A null collection means the fetch failed; the list stays without an adapter.
			if (collection == null) {
				Log.e(TAG, "Couldn't fetch basket.");
			} else {
				// baskets is stored before the detach check, so a result that arrives after detach
				// is still kept on the fragment.
				CollectionListFragment.this.baskets = collection.getBaskets();
				Log.d(TAG, "Fetched basket contents successfully. Number of entries: " + CollectionListFragment.this.baskets.size());
				if (CollectionListFragment.this.getActivity() == null) {
					return;
				}
				CollectionListFragment.this.listView.setAdapter(new BasketListAdapter(CollectionListFragment.this.baskets));
				CollectionListFragment.this.listView.invalidate();
			}
		}
	}
	
	public class BasketListAdapter extends ArrayAdapter<Basket> {
		
		public BasketListAdapter(List<Basket> baskets) {
			super(CollectionListFragment.this.getActivity(), R.layout.basket_list_item_view, baskets);
		}
		
		@Override
		public int getCount() {
			int count;
			// Offline, there are 2 fixed rows plus 1 if a type-1 basket exists, so 3 or 2 rows.
			// Online, every basket plus 2: for example, 4 baskets give 6 rows, with Bookmarks at
			// position 4 and Notes at 5.
			if (((PearsonApplication) getActivity().getApplication()).getDataStore().isOffline()) {
				int tocCount = (CollectionListFragment.this.getTableOfContentsBasket() != null ? 1 : 0);
				count = 2 + tocCount;
			} else {
				count = CollectionListFragment.this.baskets.size() + 2;
			}
			return count;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			if (convertView == null) {
				convertView = CollectionListFragment.this.getActivity().getLayoutInflater().inflate(R.layout.basket_list_item_view, null);
			}
			TextView text = (TextView) convertView.findViewById(R.id.basket_list_view_item_title);
			PearsonApplication app = (PearsonApplication) getActivity().getApplication();
			DataStore dataStore = app.getDataStore();
			// Offline with a type-1 basket, the rows read that basket, Bookmarks, Notes; without
			// one, each position is shifted by one, so the two rows read Bookmarks, Notes.
			if (dataStore.isOffline()) {
				int tocCorrectedPosition = (CollectionListFragment.this.getTableOfContentsBasket() != null ? position : position + 1);  // adjust position for the case where there is no TOC basket available
				switch(tocCorrectedPosition) {
					case 0:
						text.setText(CollectionListFragment.this.getTableOfContentsBasket().getName());
						break;
					case 1:
						text.setText(R.string.bookmarks);
						break;
					case 2:
						text.setText(R.string.view_control_notes);
						break;
				}
			} else {
				if (position < CollectionListFragment.this.baskets.size()) {
					// getItem reads the list passed to the constructor, and both callers pass the
					// baskets field, so position indexes the same list.
					Basket b = this.getItem(position);
					text.setText(b.getName());
				} else if (position == CollectionListFragment.this.baskets.size()) {
					text.setText(R.string.bookmarks);
				} else if (position == CollectionListFragment.this.baskets.size() + 1) {
					text.setText(R.string.view_control_notes);
				}
			}
			return convertView;
		}
	}
	
	public class BasketClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> a, View v, int position, long id) {
			PearsonApplication app = (PearsonApplication) getActivity().getApplication();
			DataStore dataStore = app.getDataStore();
			if (dataStore.isOffline()) {
				int tocCorrectedPosition = (CollectionListFragment.this.getTableOfContentsBasket() != null ? position : position + 1);  // adjust position for the case where there is no TOC basket available
				// Uses the same offline mapping as getView, so a tapped row opens what that row
				// shows.
				switch(tocCorrectedPosition) {
					case 0:
						pushBasketListFragment(getTableOfContentsBasket());
						break;
					case 1:
						pushBookmarksListFragment();
						break;
					case 2:
						pushNotesListFragment();
						break;
				}
				
			} else {
				// Positions below the basket count open that basket, the next position opens
				// bookmarks and the one after it opens notes, matching the labels in getView.
				if (position < CollectionListFragment.this.baskets.size()) {
					Basket b = CollectionListFragment.this.baskets.get(position);
					pushBasketListFragment(b);
				} else if (position == CollectionListFragment.this.baskets.size()) {
					pushBookmarksListFragment();
				} else if (position == CollectionListFragment.this.baskets.size() + 1) {
					pushNotesListFragment();
				}
			}
		}
	}
}
