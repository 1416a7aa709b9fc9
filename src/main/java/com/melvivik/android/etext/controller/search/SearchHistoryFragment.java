/*
 * Lists the current book's saved search history and lets the user return to search with a chosen
 * entry. The fragment must be hosted by SearchActivity: it sets that activity's title and option
 * button when the activity is created, and it pops the navigation controller after a tap. The
 * adapter reads entries by row position from the book's history list. The click listener passes
 * the same position to the book, so row N always refers to history entry N.
 */
package com.melvivik.android.etext.controller.search;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melvivik.android.etext.R;
import com.melvivik.android.etext.controller.FragmentViewController;
import com.melvivik.android.etext.controller.PearsonApplication;
import com.melvivik.android.etext.model.SearchTextResult;

import java.util.List;

public class SearchHistoryFragment extends FragmentViewController
{
	private static final long serialVersionUID = 1L;

	ListView listView;
	
	public SearchHistoryFragment(FragmentViewController controller)
    {
        super(controller);
        
    }
	
	public SearchHistoryFragment()
    {
        super();
    }
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View contentView = inflater.inflate(R.layout.search_history_fragment, container, false);
        
        // Kept in a field because the adapter and click listener are attached later, in
        // onActivityCreated, which runs after this method.
        listView = (ListView)contentView.findViewById(R.id.search_history_list);
        
        return contentView;
    }
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		// The cast throws ClassCastException if any other activity hosts this fragment.
		SearchActivity sa = ((SearchActivity)getActivity());
		
		sa.setNavTitle(getString(R.string.search_fragment_controller_history_button));
		sa.showOptionButton(false);
		
		listView.setOnItemClickListener(new SearchHistoryClickListener());
		listView.setAdapter(
		        new SearchHistoryAdapter(((PearsonApplication) getActivity().getApplication()).getCurrentBook().getSearchTextHistory()));
	}
	
	
    public class SearchHistoryClickListener implements AdapterView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			//reorder history list and go back to search controller
		    SearchActivity sa = ((SearchActivity)getActivity());
		    sa.setBackButtonPressed(false);
			((PearsonApplication)sa.getApplication()).getCurrentBook().moveSearchTextResultToFront(position);
			sa.popNavController();
		}
	}
    
	
    public class SearchHistoryAdapter extends ArrayAdapter<SearchTextResult.SearchTextResultList>
	{
	    private List<SearchTextResult.SearchTextResultList> history;
	    public SearchHistoryAdapter(List<SearchTextResult.SearchTextResultList> history)
	    {
	        // Passing the list to the superclass lets the inherited getCount report its size.
	        super(getActivity(), android.R.layout.simple_list_item_1, history);
	        this.history = history;
	    }
	    
	    @Override
	    public SearchTextResult.SearchTextResultList getItem(int position)
	    {
	        return history.get(position);
	    }
	    
	    
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent)
        {
	        // A new row is inflated only when there is no recycled view; otherwise the old row's
	        // label is overwritten.
	        if (convertView == null) 
	        {
	            convertView = getActivity().getLayoutInflater().inflate(android.R.layout.simple_list_item_1, null);
	        }
            
            SearchTextResult.SearchTextResultList result = getItem(position);
            
            TextView label = (TextView) convertView.findViewById(android.R.id.text1);
            // Parsing as HTML and then calling toString drops any markup, so a term like
            // "<b>cell</b>" is shown as "cell".
            label.setText(Html.fromHtml(result.getSearchTerm()).toString());
            return convertView;
        }
	}
}
