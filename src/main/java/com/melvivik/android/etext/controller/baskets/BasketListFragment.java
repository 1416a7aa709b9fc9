/*
 * Shows one basket's entries in a list inside ContentListActivity, fetching them through the
 * application's DataStore when none are held. onActivityCreated sets the title and expand button,
 * clears stale entries for type 1 baskets, then either starts a fetch behind a progress bar or
 * builds the list at once. The fetch callback stores the first returned basket's entries and calls
 * setupList, which installs the activity's adapter or shows an empty label. The expanded flag
 * lives on the retained fragment and is reapplied through expandList.
 */
package com.melvivik.android.etext.controller.baskets;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melvivik.android.etext.R;
import com.melvivik.android.etext.controller.FragmentViewController;
import com.melvivik.android.etext.controller.PearsonApplication;
import com.melvivik.android.etext.datastore.DataStore;
import com.melvivik.android.etext.model.Basket;
import com.melvivik.android.etext.model.BasketEntry;
import com.melvivik.android.etext.util.Log;
import com.melvivik.android.etext.webservice.callbacks.BasketEntriesFetchCallback;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BasketListFragment extends FragmentViewController {
	
	public static final String PAGE_NUMBER = "Printed Page Name";
	private static final long serialVersionUID = 1L;
	private static final String TAG = "Basket List Fragment";
	
	private Basket basket;
	private ListView listView;
	private ProgressBar progressBar;
	private TextView emptyBasketLabel;
	/**
	 * True while the list shows entries with their children; onActivityCreated uses it to pick the
	 * button title and to restore the list.
	 */
	private boolean expanded;
	
	public BasketListFragment(FragmentViewController previousController, Basket b) {
		this(previousController);
		this.basket = b;
	}
	
	public BasketListFragment(FragmentViewController previousController) {
		super(previousController);
	}
	
	public BasketListFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View contentView = inflater.inflate(R.layout.content_list, container, false);
		this.listView = (ListView) contentView.findViewById(R.id.content_listView);
		this.progressBar = (ProgressBar) contentView.findViewById(R.id.content_progressbar);
		this.emptyBasketLabel = (TextView) contentView.findViewById(R.id.content_label);
		return contentView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		super.onActivityCreated(savedInstanceState);
		// Keeps this instance, with its basket, entries and expanded flag, when the activity is
		// re-created; only the views come from a fresh onCreateView.
		setRetainInstance(true);
		ContentListActivity controller = (ContentListActivity) getActivity();
		controller.setNavTitle(this.basket.getName());
		
		// Only basket types 1 and 2 offer expanding; any other type hides the option button.
		if ((this.basket.getType() == 1) || (this.basket.getType() == 2)) {
			controller.setOptionButtonTitle(getString(this.expanded ? R.string.basket_list_collapse : R.string.basket_list_expand));
			controller.setOptionClickListener(this.expandListener);
		} else {
			controller.showOptionButton(false);
		}
		
		PearsonApplication app = (PearsonApplication) controller.getApplication();
		DataStore dataStore = app.getDataStore();
		
		// If the book's TOC lmdt is newer than this basket's, clear the local entries
		// so that they will be re-fetched from the server.
		if (this.basket.getType() == 1) {
			
			String latestLmdtStr = Long.toString(app.getCurrentBook().getTocLmdt());
			String currentLmdtStr = Long.toString(this.basket.getLmdt());
			
			// Both long values are printed as decimal digits and parsed as yyyyMMddHHmmss
			// timestamps, so they are compared as calendar times; if either fails to parse, the
			// entries are kept.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
			try {
				
				Date latestLmdt = dateFormat.parse(latestLmdtStr);
				Date currentLmdt = dateFormat.parse(currentLmdtStr);
				if (latestLmdt.after(currentLmdt)) {
					this.basket.setEntries(null);
				}
				
			} catch (ParseException e) {
				// do nothing
			}
		}
		
		// Null entries, never loaded or just cleared above, start a fetch; the progress bar stays
		// visible until the callback reaches setupList.
		if (this.basket.getEntries() == null) {
			this.progressBar.setVisibility(View.VISIBLE);
			dataStore.getBasketEntriesForBasket(new BasketListFragmentCallback(), this.basket.getId(), this.basket.getLanguage());
			
		} else {
			setupList();
		}
		// Reapplies the saved expansion; while a fetch is pending, expandList does nothing because
		// the entries are still null.
		expandList(this.expanded);
	}
	
	@Override
	public void onDestroyView() {
		
		// Setting the listView to null allows the layout to be freed
		this.listView = null;
		this.progressBar = null;

		super.onDestroyView();
	}
	
	/**
	 * This will be called after the Basket entries are fetched to populate the ListView.
	 */
	private void setupList() {
		
		// We check if the views are still valid, since the Activity may have been destroyed
		if (this.progressBar != null || this.listView != null) {
			this.progressBar.setVisibility(View.GONE);
			if (this.basket.getEntries() != null) {
				// getActivity is null if the fetch finishes after the fragment has been detached,
				// and then no adapter is installed.
				ContentListActivity clc = (ContentListActivity) getActivity();
				if (clc != null) {
					this.listView.setAdapter(clc.new BasketEntryListAdapter(this.basket.getEntries()));
					this.listView.setOnItemClickListener(clc.new BasketEntryClickListener(this.listView.getAdapter(), this));
					this.listView.invalidate();
				}
				
			} else {
				// setupList only reaches here from the callback, so null entries mean the fetch
				// failed; the list is hidden and the empty label shown instead.
				this.listView.setVisibility(View.INVISIBLE);
				this.emptyBasketLabel.setVisibility(View.VISIBLE);
				this.emptyBasketLabel.setText(getActivity().getString(R.string.content_list_empty));
			}
		}
	}
	
	public View.OnClickListener expandListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			ContentListActivity clc = (ContentListActivity) getActivity();
			if (clc != null) {
				if (!BasketListFragment.this.expanded) {
					BasketListFragment.this.expanded = true;
					expandList(true);
					clc.setOptionButtonTitle(getString(R.string.basket_list_collapse));
				} else {
					BasketListFragment.this.expanded = false;
					expandList(false);
					clc.setOptionButtonTitle(getString(R.string.basket_list_expand));
				}
			}
		}
	};
	
	public void expandList(boolean expand) {
		if (this.basket != null && this.basket.getEntries() != null) {
			ContentListActivity activity = ((ContentListActivity) getActivity());
			if (activity != null) {
				List<BasketEntry> basketEntries = new ArrayList<BasketEntry>();
				// Expanding lists each top-level entry followed by what addChildren appends for
				// it; collapsing goes back to the top-level entries alone.
				if (expand) {
					for (BasketEntry be : this.basket.getEntries()) {
						basketEntries.add(be);
						activity.addChildren(basketEntries, be);
					}
				} else {
					basketEntries.addAll(this.basket.getEntries());
				}
				ContentListActivity.BasketEntryListAdapter bela = (ContentListActivity.BasketEntryListAdapter) this.listView.getAdapter();
				// The adapter stays null until setupList has installed one, as while a fetch is
				// pending.
				if (bela != null) {
					bela.setEntries(basketEntries);
					bela.setExpanded(expand);
					bela.notifyDataSetChanged();
				}
			}
		}
	}
	
	public class BasketListFragmentCallback extends BasketEntriesFetchCallback {

		@Override
		public void basketCollectionFetchCompleted(Basket.BasketCollection collection) {
			// Only the first basket of the collection is used; a null collection, basket list,
			// first basket or entry list counts as failure.
			if (collection == null || collection.getBaskets() == null || collection.getBaskets().get(0) == null || 
				collection.getBaskets().get(0).getEntries() == null) {
				Log.e(TAG, "Couldn't fetch basket.");
			} else {
				BasketListFragment.this.basket.setEntries(collection.getBaskets().get(0).getEntries());
				Log.d(TAG, "Fetched basket contents successfully. Number of entries: " + BasketListFragment.this.basket.getEntries().size());
			}
			
			// Runs after a failure too, so the progress bar is hidden either way.
			setupList();
		}
	}
}
