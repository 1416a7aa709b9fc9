/*
 * Hosts one of four list screens inside the navigation container, chosen by an integer intent
 * extra, and turns a tapped basket entry into an activity result. getChildFragment picks the
 * fragment, and BasketEntryListAdapter renders entries indented relative to the first entry's
 * level, greying out or disabling rows whose linked page cannot be shown offline. Taps go through
 * BasketEntryClickListener or the disclosure icon listener. Each one either pushes a child
 * BasketEntryListFragment or calls openLink, which puts the link type and value into a result
 * intent and finishes the activity. The offline checks go through the application's DataStore.
 */
package com.melvivik.android.etext.controller.baskets;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvivik.android.etext.R;
import com.melvivik.android.etext.controller.FragmentViewController;
import com.melvivik.android.etext.controller.NavigationController;
import com.melvivik.android.etext.controller.PearsonApplication;
import com.melvivik.android.etext.controller.SetVisibleAnnotationsController;
import com.melvivik.android.etext.datastore.DataStore;
import com.melvivik.android.etext.model.Basket;
import com.melvivik.android.etext.model.BasketEntry;
import com.melvivik.android.etext.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ContentListActivity extends NavigationController {

	private static final String TAG = "Content List Controller";

	/**
	 * Key of the int extra read by getChildFragment; its values are the four constants below.
	 */
	public static final String EXTRA_COLLECTION_TYPE = "ContentListController:CollectionType";
	public static final int COLLECTION_LIST_FRAGMENT = 0;
	public static final int BASKET_LIST_FRAGMENT = 1;
	public static final int BASKET_ENTRY_LIST_FRAGMENT = 2;
    public static final int VISIBLE_ANNOTATIONS_FRAGMENT = 3;
	
    @Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		this.setNavTitle( this.getString(R.string.content_list_title) );
	}
	
		@Override
	protected FragmentViewController getChildFragment() {
                FragmentViewController controller = null;
                // A missing extra defaults to 0, so the collection list is shown; a value outside
                // 0 to 3 leaves controller null, and null is returned as is.
                int collectionType = getIntent().getIntExtra(EXTRA_COLLECTION_TYPE, 0);
                switch( collectionType ) {
                case COLLECTION_LIST_FRAGMENT:
                        controller = new CollectionListFragment();
                        break;
                case BASKET_LIST_FRAGMENT:
                        controller = new BasketListFragment();
                        break;
                case BASKET_ENTRY_LIST_FRAGMENT:
                        controller = new BasketEntryListFragment();
                        break;
                case VISIBLE_ANNOTATIONS_FRAGMENT:
                        controller = new SetVisibleAnnotationsController();
                        break;
                }
                return controller;
        }
	
	/**
	 * Handles row taps in a list backed by BasketEntryListAdapter; the constructor casts the
	 * adapter, so passing any other ListAdapter throws ClassCastException. fvc is handed to child
	 * fragments as their parent controller.
	 */
	public class BasketEntryClickListener implements AdapterView.OnItemClickListener {

		FragmentViewController	fvc;
		BasketEntryListAdapter adapter;
		
		public BasketEntryClickListener( ListAdapter adapter, FragmentViewController fvc ) {
			this.adapter = (BasketEntryListAdapter) adapter;
			this.fvc = fvc;
		}
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			 
			 BasketEntry be = adapter.getItem( position );
			 if (be != null) {
				 PearsonApplication pa = (PearsonApplication) getApplication();
				 Basket parentBasket = pa.getCurrentBook().getBasket( be.getParentBasketId() );
				 // For a parent basket of type 2, level-1 entries drill down into their children
				 // and deeper entries open with the link type forced to 3. Otherwise the entry's
				 // own link is tried first, and a non-empty child list is pushed only when the
				 // entry has no link, which is when openLink returns false.
				 if ( (parentBasket != null) && (parentBasket.getType() == 2) ) {
					 if ( be.getLevel() == 1 ) {
						 pushBasketEntryListFragment(be);
					 } else {
						 // If the entry has no link, openLink returns false and the tap does
						 // nothing.
						 openLink(be, 3);
					 }
				 } else {
					 if (openLink(be, 0) == false) {
						 if ( (be.getChildren() != null) && (be.getChildren().size() > 0) ) {
							 pushBasketEntryListFragment(be);
						 }
					 }
				 }
			 }
			 
		}
		
		/**
		 * Pushes a BasketEntryListFragment that displays the children
		 * of the given entry
		 * 
		 * @param be BasketEntry reference to use as root element to display
		 */
		private void pushBasketEntryListFragment(BasketEntry be) {
			BasketEntryListFragment fvc = new BasketEntryListFragment( this.fvc, be );
            pushNavController( fvc );
		}
		
	}
	
	/**
	 * Shared by every row's disclosure icon; the icon's tag holds the BasketEntry set in getView,
	 * and its parent must be a RelativeLayout or the cast fails. The row is marked selected first,
	 * so an entry without children is only selected. The child fragment's parent is
	 * getNavInternal(), not the stored fvc used by the item-click path.
	 */
	public View.OnClickListener disclosureListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			RelativeLayout rl = (RelativeLayout) v.getParent();
			rl.setSelected(true);
			BasketEntry be = (BasketEntry) v.getTag();
			Log.d(TAG, "Disclosure clicked on basket entry: " + be.toString());
			if ( (be.getChildren() != null) && (be.getChildren().size() > 0) ) {
				BasketEntryListFragment fvc = new BasketEntryListFragment( getNavInternal(), be );
				pushNavController( fvc );
			}
		}
	};
	
	/**
	 * Keeps its own copy of the entries, and getItem and getCount read that copy rather than the
	 * list handed to ArrayAdapter, so setEntries changes what is shown without touching the
	 * superclass list.
	 */
	public class BasketEntryListAdapter extends ArrayAdapter<BasketEntry> {
		
		private List<BasketEntry> basketEntries = new ArrayList<BasketEntry>();
		private int rootLevel;
		private boolean expanded;

		public BasketEntryListAdapter( List<BasketEntry> basketEntries ) {
			super( ContentListActivity.this, com.melvivik.android.etext.R.layout.basket_list_item_view, basketEntries );
			this.basketEntries.addAll( basketEntries );
			// The first entry's level is the zero point for indentation, so an empty list throws
			// IndexOutOfBoundsException here and in setEntries.
			this.rootLevel = basketEntries.get(0).getLevel();
			this.expanded = false;
		}

		public void setEntries(List<BasketEntry> entries) {
			this.basketEntries.clear();
			this.basketEntries.addAll( entries );
			this.rootLevel = basketEntries.get(0).getLevel();
		}

		@Override
		public BasketEntry getItem( int x ) {
			return this.basketEntries.get(x);
		}
		
		@Override
		public int getCount() {
			return this.basketEntries.size();
		}
		 
		/**
		 * Flag to help ensure proper behavior of binding entry titles and icons
		 * between root view which has children whose names should be in bold and
		 * child views which contain a page link whose names should not be bolded.
		 * 
		 * @param expanded boolean indicating whether parent view is expanded
		 */
		public void setExpanded(boolean expanded) {
			this.expanded = expanded;
		}
		 
		@Override
		public View getView( final int position, View convertView, ViewGroup parent )
		{
			
			// A recycled row keeps the previous entry's styling, which is why colour, typeface,
			// padding and icon visibility are assigned on every path below.
			if ( null == convertView ) {
				convertView = getLayoutInflater().inflate( com.melvivik.android.etext.R.layout.basket_list_item_view, null );
			}
			
			BasketEntry be = this.getItem( position );
			
			TextView tv = (TextView) convertView.findViewById( com.melvivik.android.etext.R.id.basket_list_view_item_title );
			tv.setTag(be);
			tv.setTextColor( getResources().getColor( android.R.color.black ) );
			int tabWidth = 20;
			// Example: root level 1 and entry level 3 give (3 - 1) * 20 = 40 pixels of left
			// indent, a raw pixel value not scaled for screen density.
			int padding = (be.getLevel() - this.rootLevel) * tabWidth;
			tv.setPadding( padding, tv.getPaddingTop(), tv.getPaddingRight(), tv.getPaddingBottom() );
			// Names are parsed as HTML, so markup in a name renders as styling and entities are
			// decoded.
			tv.setText( Html.fromHtml(be.getName()) );

			ImageView iv = (ImageView) convertView.findViewById( com.melvivik.android.etext.R.id.basket_list_view_item_disclosure );
			iv.setTag(be);
			iv.setOnClickListener( disclosureListener );
			
			DataStore ds = ((PearsonApplication)getApplication()).getDataStore();
			// Bold text with a visible disclosure icon only for entries with children while the
			// adapter is not expanded; otherwise plain text, hidden icon, and grey text when the
			// link type is not valid.
			if ( ((be.getChildren() != null) && (be.getChildren().size() > 0)) &&
				 (!this.expanded) )
			{
				tv.setTypeface(Typeface.DEFAULT_BOLD);
				iv.setVisibility(View.VISIBLE);
			} else {
				tv.setTypeface(Typeface.DEFAULT);
				iv.setVisibility(View.GONE);
				
				if (be.isLinkValidType() == false) {
					tv.setTextColor(getResources().getColor(R.color.grayish));
				}
			}
			
			// Offline, the colour is decided again and overrides the choice above: grey when the
			// link's page is not stored offline, black otherwise, including entries greyed above
			// for an invalid link type.
			if (ds.isOffline()) {
				BasketEntry.Link link = be.getLink();
				if ( (link != null) && (link.getValue() != null) && !ds.isPageAvailableOffline( link.getValue() ) ){
					tv.setTextColor( getResources().getColor( R.color.grayish ) );
				} else {
					tv.setTextColor( getResources().getColor( android.R.color.black ) );
				}
			}
			
			return convertView;
		}

		
		/**
		 * Follows the same split as getView: offline, only whether the linked page is stored
		 * offline matters; online, an unexpanded parent is always tappable and any other row only
		 * with a valid link type.
		 */
		@Override
		public boolean isEnabled(int position) {
			BasketEntry be = getItem(position);
			DataStore ds = ((PearsonApplication)getApplication()).getDataStore();
			
			if (ds.isOffline()) {
				BasketEntry.Link link = be.getLink();
				if ( (link != null) && (link.getValue() != null) && !ds.isPageAvailableOffline( link.getValue() ) ){
					return false;
				} else {
					return true;
				}
			} else {
				if (be.hasChildren() && !this.expanded)
					return true;
				if (be.isLinkValidType() == false)
					return false;
				return true;
			}
		}

		/**
		 * Returning false makes the ListView ask isEnabled for each row.
		 */
		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}
	}

	/**
	 * True as soon as any entry has a non-empty child list; an empty input list gives false.
	 */
	public boolean multilevel( List<BasketEntry> basketEntries )
	{
		for( BasketEntry be : basketEntries ) {
			if ( (be.getChildren() != null) && (be.getChildren().size() > 0) ) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Appends descendants depth-first in pre-order, each child followed by its own subtree before
	 * its next sibling; for A with children B (child C) and D this yields B, C, D. The entry
	 * itself is not added.
	 */
	public void addChildren( List<BasketEntry> entries, BasketEntry be ) {
		if ( be.hasChildren() ) {
			for( BasketEntry beChild : be.getChildren() ) {
				entries.add( beChild );
				addChildren( entries, beChild );
			}
		}
	}
	
	/**
	 * Returns false only when the entry has no link, and true otherwise, even when an alert is
	 * shown or the offline check blocks the result. A non-zero override replaces the link's own
	 * type, as with 3 from the type-2 basket branch.
	 */
	public boolean openLink( BasketEntry be, int linkTypeOverride ) {
		BasketEntry.Link link = be.getLink();
		if (link == null) {
			return false;
		} else {
			if (be.isLinkValidType()) {
                int linkType = (linkTypeOverride != 0) ? linkTypeOverride : link.getType();
				String linkValue = link.getValue();
				
				// Only these link types may request the browser view
				if ( ( ( linkType == 7 ) || ( linkType == 15 ) || ( linkType == 9 ) )
						&& ( link.getIsBrowserView() != null ) && link.getIsBrowserView().equals("Y") ) {
					openLink( linkType, linkValue, link.getIsBrowserView() );
				} else {
					openLink( linkType, linkValue );
				}
			} else {
				// For an invalid link type, a plain OK dialog reports the content as unavailable
				// and the activity stays open.
				AlertDialog.Builder builder = new AlertDialog.Builder( ContentListActivity.this );
				builder.setTitle(R.string.content_unavailable);
				builder.setMessage(R.string.content_unavailable_message);
				builder.setPositiveButton(android.R.string.ok, null);
				AlertDialog alert = builder.create();
				alert.show();
			}
			return true;
		}
	}
	
	/**
	 * Finishes with RESULT_OK carrying type and value unless the store is offline, linkType is 5
	 * and the page is not stored offline; in that case nothing happens and the activity stays
	 * open.
	 */
	public void openLink( int linkType, String linkValue ) {
		DataStore ds = ((PearsonApplication)getApplication()).getDataStore();
		
		if ( (ds.isOffline() == false) || (linkType != 5) || ds.isPageAvailableOffline( linkValue ) ) {
			// Return the link type/value to the caller as the result
			Intent returnIntent = new Intent();
			returnIntent.putExtra( "BasketEntry:Link:Type", linkType );
			returnIntent.putExtra( "BasketEntry:Link:Value", linkValue );
			this.setResult( Activity.RESULT_OK, returnIntent );
			finish();
		} 
	}
	
	/**
	 * Same offline check as the two-argument version, adding the browser-view flag under the
	 * "isBrowserView" extra.
	 */
	public void openLink( int linkType, String linkValue, String isBrowserView ) {
		DataStore ds = ((PearsonApplication)getApplication()).getDataStore();
		
		if ( (ds.isOffline() == false) || (linkType != 5) || ds.isPageAvailableOffline( linkValue ) ) {
			Intent returnIntent = new Intent();
			returnIntent.putExtra( "BasketEntry:Link:Type", linkType );
			returnIntent.putExtra( "BasketEntry:Link:Value", linkValue );
			returnIntent.putExtra("isBrowserView", isBrowserView );
			this.setResult( Activity.RESULT_OK, returnIntent );
			finish();
		}
	}

	
}
