/*
 * Shows the user's notes in a list. Once the activity exists, it shows a progress bar and asks the
 * data store for a notes report through an asynchronous callback. When the report arrives, the
 * callback hides the progress bar and either fills the list or shows an empty-result label. The
 * notes field is set only by that callback and is read by the adapter and the click listener, so
 * both are attached only after it is filled. While offline, rows whose page is not stored are
 * grayed and disabled, and tapping an enabled row asks the host activity to open that page.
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
import com.melvivik.android.etext.model.Note;
import com.melvivik.android.etext.webservice.callbacks.NotesReportCallback;

import java.util.ArrayList;
import java.util.List;

public class NotesListFragment extends FragmentViewController {
	
	private static final String TAG = "Bookmark List Fragment";
	
	private static final long serialVersionUID = 1L;
	
	private ListView listView;
	
	private ProgressBar progressBar;
	
	private TextView noResults;
	
	/**
	 * Null until the report callback fills it with a copy of the report's notes; the adapter and
	 * click listener index into it.
	 */
	private List<Note> notes;

	
	public NotesListFragment(FragmentViewController previousController) {
		super(previousController);
	}
	
	public NotesListFragment() {
		
	}

    /**
     * Inflates the list layout and looks up the list, progress bar
     * and empty-result label.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        View view = inflater.inflate(R.layout.content_list, container, false);
        listView = (ListView) view.findViewById(R.id.content_listView);
        progressBar  = (ProgressBar) view.findViewById(R.id.content_progressbar);
        noResults = (TextView) view.findViewById(R.id.content_label);
        return view;
    }

    /**
     * Retain instance values, set title and request the notes report
     */
	@Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);
        // Keeps this fragment instance, and so its fields, across activity recreation such as
        // rotation.
        this.setRetainInstance(true);

        // The host activity must be a ContentListActivity, or this cast throws ClassCastException.
        ContentListActivity controller = (ContentListActivity) this.getActivity();

        controller.setNavTitle( this.getString(R.string.view_control_notes)  );

        progressBar.setVisibility(View.VISIBLE);
        
        PearsonApplication pearsonApp = (PearsonApplication) controller.getApplication();
		DataStore ds = pearsonApp.getDataStore();
        // The list is filled later, in NoteListNoteReportCallback; the views it uses already exist
        // because onCreateView runs before onActivityCreated.
        ds.getNotesReport( new NoteListNoteReportCallback() );


    }

    /**
     * Request parent controller to open reader at selected note
     */
    public class NoteClickListener implements AdapterView.OnItemClickListener {

    	@Override
    	public void onItemClick( AdapterView<?> parent, View v, int position, long id ) {



    		// The position maps straight into notes, the same list and order the adapter displays.
    		Note n = notes.get(position);

            ContentListActivity contentController = (ContentListActivity)NotesListFragment.this.getActivity();
            contentController.openLink(5, n.getPageNumber());

    	}

    }
    
    public class NoteListAdapter extends ArrayAdapter<Note>
	{
		
		public NoteListAdapter()
		{
			// Passes the notes list itself to the base adapter, so the adapter displays exactly
			// that list.
			super( getActivity(), R.layout.basket_list_item_view, notes );
		}
		
		@Override
		public int getCount() {
			return notes.size();
		}
		
		@Override
		public View getView( final int position, View convertView, ViewGroup parent )
		{
			
			// Reuses a recycled row when the list supplies one and inflates a new row only
			// otherwise.
			if ( null == convertView ) 
			{
				convertView = getActivity().getLayoutInflater().inflate( R.layout.basket_list_item_view, null );
			}
			
			Note n = notes.get( position );
			
			TextView tv = (TextView) convertView.findViewById( R.id.basket_list_view_item_title );
			// Resets the text to black first, because a recycled row may still be gray from an
			// earlier unavailable page.
			tv.setTextColor( getResources().getColor(android.R.color.black) );
			tv.setText( n.getPageNumber() );
			
			DataStore ds = ((PearsonApplication)getActivity().getApplication()).getDataStore();
			// Online, every row stays black; offline, only pages not stored offline turn gray.
			if (ds.isOffline()){
				if (!ds.isPageAvailableOffline(n.getPageNumber())) {
					tv.setTextColor( getResources().getColor( R.color.grayish ) );
				} else {
					tv.setTextColor( getResources().getColor( android.R.color.black ) );
				}
			}
			
			return convertView;

		}

		
		@Override
		public boolean isEnabled( int position )
		{

			Note n = notes.get(position);
			
			DataStore ds = ((PearsonApplication)getActivity().getApplication()).getDataStore();
			// For example, offline with the page not stored gives false, so the row can't be
			// tapped; online always gives true.
			if ( !ds.isOffline() || ds.isPageAvailableOffline( n.getPageNumber() ) ){
				return true;
			} else {
				return false;
			}
		}
		
		@Override
		public boolean areAllItemsEnabled()
		{
			// Returning false makes the ListView ask isEnabled for each row instead of treating
			// all rows as clickable.
			return false;
		}
	}
    
    
    /**
     * Asynchronous callback for note report request. This callback handles the
     * completion of the note retrieval request. Once all notes have been retrieved
     * the fragment will redraw with the complete list of notes.
     */
    private class NoteListNoteReportCallback extends NotesReportCallback {
    	
    	@Override
    	public void notesReportFetchCompleted( Note.NoteList notesReport ) {
    		
    		// The fragment may have been detached before the report arrived; in that case nothing
    		// is updated.
    		if (getActivity() == null) {
    			return;
    		}
    		progressBar.setVisibility(View.GONE);
    		
    		// A null report and a report with no notes both show the empty-result label.
    		if ( (notesReport != null) && (notesReport.hasNotes()) ) {
    			notes = new ArrayList<Note>();
    			notes.addAll( notesReport.getNotes() );
    			listView.setAdapter( new NoteListAdapter() );
    			listView.setOnItemClickListener( new NoteClickListener() );
    		} else {
    			noResults.setText(R.string.notes_list_fragment_no_notes);
    			noResults.setVisibility(View.VISIBLE);
    		}
    		
    	}
    	
    }

}
