/*
 * Shows the children of one basket entry in a list hosted by ContentListActivity.
 * onActivityCreated sets the title, installs the activity's adapter and click listener over the
 * children, and offers an expand button only when the activity's multilevel check passes for those
 * children. The button switches expandList between the direct children alone and a list where each
 * child is followed by what the activity's addChildren appends for it.
 */
package com.melvivik.android.etext.controller.baskets;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.melvivik.android.etext.R;
import com.melvivik.android.etext.controller.FragmentViewController;
import com.melvivik.android.etext.model.BasketEntry;

import java.util.ArrayList;
import java.util.List;

public class BasketEntryListFragment extends FragmentViewController {
	
	private static final long serialVersionUID = 1L;
	
	@SuppressWarnings("unused")
	private static final String TAG = "Basket Entry List Fragment";
	
	/**
	 * Set only by the constructor that takes an entry; onActivityCreated and expandList both read
	 * its children.
	 */
	private BasketEntry basketEntry;
	private ListView listView;
	
	public BasketEntryListFragment() {
		super();
	}
	
	public BasketEntryListFragment(FragmentViewController previousController) {
		super(previousController);
	}
	
	public BasketEntryListFragment(FragmentViewController previousController, BasketEntry be) {
		this(previousController);
		this.basketEntry = be;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View contentView = inflater.inflate(R.layout.content_list, container, false);
		this.listView = (ListView) contentView.findViewById(R.id.content_listView);
		return contentView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ContentListActivity controller = (ContentListActivity) getActivity();
		// Html.fromHtml turns markup and entities in the name into plain text for the title.
		controller.setNavTitle(Html.fromHtml(this.basketEntry.getName()).toString());
		if (controller.multilevel(this.basketEntry.getChildren())) {
			controller.setOptionButtonTitle(getString(R.string.basket_list_expand));
			controller.setOptionClickListener(this.expandListener);
		} else {
			controller.showOptionButton(false);
		}
		
		this.listView.setAdapter(controller.new BasketEntryListAdapter(this.basketEntry.getChildren()));
		// Must follow setAdapter, because the click listener is built from the adapter just
		// installed.
		this.listView.setOnItemClickListener(controller.new BasketEntryClickListener(this.listView.getAdapter(), this));
	}
	
	public View.OnClickListener expandListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			ContentListActivity clc = (ContentListActivity) getActivity();
			// Expansion state is read back from the button label, compared case-insensitively with
			// the expand string, so the label must stay in step with the list.
			if (clc.getOptionButtonText().equalsIgnoreCase(getString(R.string.basket_list_expand))) {
				expandList(true);
				clc.setOptionButtonTitle(getString(R.string.basket_list_collapse));
			} else {
				expandList(false);
				clc.setOptionButtonTitle(getString(R.string.basket_list_expand));
			}
		}
	};
	
	public void expandList(boolean expand) {
		List<BasketEntry> basketEntries = new ArrayList<BasketEntry>();
		if (expand) {
			for (BasketEntry be : this.basketEntry.getChildren()) {
				basketEntries.add(be);
				((ContentListActivity)getActivity()).addChildren(basketEntries, be);
			}
		} else {
			basketEntries.addAll(this.basketEntry.getChildren());
		}
		// Relies on onActivityCreated having installed a BasketEntryListAdapter; the same adapter
		// is kept and only its entries and expanded flag change before it redraws.
		ContentListActivity.BasketEntryListAdapter bela = (ContentListActivity.BasketEntryListAdapter)this.listView.getAdapter();
		bela.setEntries(basketEntries);
		bela.setExpanded(expand);
		bela.notifyDataSetChanged();
	}
}
