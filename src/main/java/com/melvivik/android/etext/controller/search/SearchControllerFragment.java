/*
 * Runs the in-book text search screen, which is retained across configuration changes. The search
 * button sends the typed query to the data store, and SearchTextResultCallback turns the reply
 * into a filtered result list. Fetched chapters fill a chapter filter, and the chosen filter index
 * is saved on the current book so later lists open with it. The shared chapters list lines up with
 * spinner positions, with index 0 standing for the whole book. Tapping a result returns its page
 * number to the calling activity. Row thumbnails load asynchronously through onImageReceived.
 */
package com.melvivik.android.etext.controller.search;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.melvivik.android.etext.R;
import com.melvivik.android.etext.analytics.GAManager;
import com.melvivik.android.etext.controller.FragmentViewController;
import com.melvivik.android.etext.controller.NavigationController;
import com.melvivik.android.etext.controller.PearsonApplication;
import com.melvivik.android.etext.datastore.DataStore;
import com.melvivik.android.etext.datastore.SimpleImageDownloader;
import com.melvivik.android.etext.model.Chapter;
import com.melvivik.android.etext.model.SearchTextResult;
import com.melvivik.android.etext.util.Log;
import com.melvivik.android.etext.webservice.callbacks.ChapterFetchCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the image receiver for every row thumbnail that the result adapter requests from the
 * data store.
 */
public class SearchControllerFragment extends FragmentViewController implements SimpleImageDownloader.ImageReceiver 
{
    private static final long serialVersionUID = 1L;
    private static final String TAG = "Pearson Search Controller Fragment";
    /**
     * Intent extra key under which the tapped result's book page number is returned with
     * RESULT_OK.
     */
    public static final String PAGE_NUMBER = "PageNumber";
    
    private EditText searchField;
    private TextView resultLabel;
    private ListView resultsList;
    private Spinner filterSpinner;
    private Button spinnerCoverButton;
    /**
     * Filter entries: index 0 is a synthetic whole-book entry and later indices are the fetched
     * chapters, so a spinner position is also an index here. Stays null until chapters arrive.
     */
    private List<Chapter> chapters;
    private Button searchButton;
    /**
     * Query text captured in onSaveInstanceState and restored, then cleared, in onResume. This
     * works without the Bundle because the instance is retained.
     */
    private String searchText;

    
    /**
     * Sends the analytics event on every tap, even with an empty field. Only a non-empty query
     * starts progress, hides the keyboard and asks the data store, which replies through
     * SearchTextResultCallback.searchCompleted.
     */
    private View.OnClickListener searchForText = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            final String searchQuery = searchField.getText().toString();
            //Send search performed action to GA
            GAManager.sendEvent("Book", "Searching performed", "Search");
            //note we do not currently look at change in text vs. what is in the text box 
            //and the initial loading of results when first opened
            if (searchQuery != null && searchQuery.length() > 0)
            {
                // Progress started here is ended in searchCompleted, but only while the fragment
                // is still added.
                showProgress();
                showKeyboard(false);
                ((PearsonApplication) getActivity().getApplication()).getDataStore().getSearchTextResults(searchQuery, new SearchTextResultCallback());
            }
        }
    };
    
    
    /**
     * The button laid over the spinner replaces the spinner's own dropdown with a dialog listing
     * the adapter's strings. It does nothing until setupSpinner has installed an adapter.
     */
    private View.OnClickListener spinnerCoverButtonClick = new View.OnClickListener() 
    {
        @Override
        public void onClick(View v) 
        {
            if (filterSpinner.getAdapter() == null)
            {
                return;
            }
            int len = filterSpinner.getAdapter().getCount();
            CharSequence[] cs = new CharSequence[len];
            for (int i = 0; i < len; i++) {
                // The cast holds because setupSpinner installs an ArrayAdapter of Strings.
                String currItem = ((String)filterSpinner.getAdapter().getItem(i));
                cs[i] = currItem;
            }
            
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setItems(cs, new DialogInterface.OnClickListener() 
            {
                @Override
                public void onClick(DialogInterface dialog, int selectedPosition) 
                {
                    // Both steps are needed: no item-selected listener is attached to the spinner,
                    // so setSelection alone would not refilter the results.
                    filterSpinner.setSelection(selectedPosition);
                    setResultsFilter(selectedPosition);
                }
            });
            AlertDialog alert = builder.create();

            alert.show();
        }
    };
    
    /**
     * Hides the keyboard and pushes a history screen that is given a reference to this fragment.
     */
    private View.OnClickListener showHistory = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            showKeyboard(false);
            SearchHistoryFragment history = new SearchHistoryFragment(SearchControllerFragment.this);
            ((SearchActivity) getActivity()).pushNavController(history);
        }
    };
    
    
    /**
     * Position indexes the filtered list, because the adapter's getItem reads filteredResults
     * rather than the full results.
     */
    private AdapterView.OnItemClickListener openPage = new AdapterView.OnItemClickListener()
    {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            //return to reader controller and open chosen page
            Intent data = new Intent();
            
            data.putExtra(PAGE_NUMBER, ((SearchTextResultListAdapter) resultsList.getAdapter()).getItem(position).getBookPageNumber());
            // The result must be set before finish() so the caller receives the page number.
            getActivity().setResult(Activity.RESULT_OK, data);
            getActivity().finish();
        }
    };

    
    public SearchControllerFragment() 
    {
        super();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Keeps this instance, with fields such as chapters and searchText, across configuration
        // changes, while the views are inflated again here each time.
        setRetainInstance(true);
        View contentView = inflater.inflate(R.layout.search_controller_fragment, container, false);
        Log.d(TAG, "onCreateView()");
        searchField = (EditText) contentView.findViewById(R.id.search_field);
        resultLabel = (TextView) contentView.findViewById(R.id.search_result_count);
        resultsList = (ListView) contentView.findViewById(R.id.search_results_list);
        searchButton = (Button)contentView.findViewById(R.id.search_button);
        searchButton.setOnClickListener(searchForText);
        
        filterSpinner = (Spinner) contentView.findViewById(R.id.search_controller_fragment_filter_spinner);
        spinnerCoverButton = (Button) contentView.findViewById(R.id.spinner_cover_button);
        spinnerCoverButton.setOnClickListener(spinnerCoverButtonClick);
        return contentView;
    }
    
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        SearchActivity sa = (SearchActivity) getActivity();
        sa.setNavTitle(getString(R.string.search_fragment_controller_title));
        sa.setOptionButtonTitle(getString(R.string.search_fragment_controller_history_button));
        // The option button opens search history; the chapter request below fills the filter
        // spinner later, when its callback arrives.
        sa.setOptionClickListener(showHistory);
        
        //hide history if it has no items
         
        if ( ((PearsonApplication) sa.getApplication()).getCurrentBook().getSearchTextHistory().size() == 0)
        {
            sa.showOptionButton(false);
        }
        ((PearsonApplication) getActivity().getApplication()).getDataStore().getChaptersForCurrentBook(new SearchControllerChapterCallback());
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Stored in a field instead of outState, relying on the retained instance to keep it.
        searchText = searchField.getText().toString();
    }
    
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        Log.d(TAG, "onConfigurationChanged()");
    }
    
    
    /**
     * Seeds the screen from the most recent history entry, index 0: its term, stored as HTML, is
     * reduced to plain text; the saved chapter filter is selected and its results are shown. Any
     * text saved in onSaveInstanceState then overrides that term.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        Log.d(TAG, "onResume()");
        PearsonApplication app = ((PearsonApplication) getActivity().getApplication());
        List<SearchTextResult.SearchTextResultList> pastSearches = app.getCurrentBook().getSearchTextHistory();
        if (pastSearches != null && pastSearches.size() > 0)
        {
            //seed search form with most recent search text
            //note this does not live search; it just populates page with most recent results when opened
            SearchTextResult.SearchTextResultList strl = pastSearches.get(0);
            searchField.setText(Html.fromHtml(strl.getSearchTerm()).toString());
            
            // The saved filter index is also applied to the results by setupResultsList below.
            filterSpinner.setSelection(app.getCurrentBook().getSavedSearchChapter());
            
            setupResultsList(strl.searchResults);
        }
        
        //restore text saved in onSaveInstanceState
        if (!TextUtils.isEmpty(searchText))
        {
            searchField.setText(searchText);
            // put the cursor at the end
            searchField.setSelection(searchText.length());
            // Cleared so a later resume does not put stale text back over the field.
            searchText = "";
        }
        
        //show keyboard only if user is returning to search page from the back button
        showKeyboard(((SearchActivity) getActivity()).backButtonPressed());
    }
    
    
    /**
     * Progress is reported only when the host activity implements NavigationController; otherwise
     * nothing happens.
     */
    private void showProgress()
    {
        Activity activity = getActivity();
        if (activity instanceof NavigationController)
        {
            ((NavigationController) activity).progressStart();
        }
    }
    
    
    private void hideProgress()
    {
        Activity activity = getActivity();
        if (activity instanceof NavigationController)
        {
            ((NavigationController) activity).progressEnd();
        }
    }
    
    
    /**
     * Showing requests an implicit soft input, focuses the field and moves the cursor to the end.
     * Hiding needs the field's window token.
     */
    private void showKeyboard(boolean show)
    {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (show)
        {
            imm.showSoftInput(searchField, InputMethodManager.SHOW_IMPLICIT);
            searchField.requestFocus();
            searchField.setSelection(searchField.getText().length());
        }
        else
        {
            imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
        }
    }
    
    
    /**
     * Position is both the spinner position and the chapters index, so a nonzero value relies on
     * setupChapterNames having run. Example: 0 keeps every result, while 3 keeps results whose
     * chapter name equals the name of chapters.get(3), ignoring case. The adapter is null until a
     * result list has been set up.
     */
    public void setResultsFilter(int position)
    {
        // This prompt uses a literal prefix, while setupChapterNames builds the prompt from a
        // format resource.
        filterSpinner.setPrompt("Searching " + chapters.get(position).getName());
        
        ((PearsonApplication) getActivity().getApplication()).getCurrentBook().setSavedSearchChapter(position);
        
        SearchTextResultListAdapter adapter = (SearchTextResultListAdapter) resultsList.getAdapter();
        if (adapter != null)
        {
            adapter.filterResults(position);
        }
    }
    
    
    //if we have persisted search results, then show results
    public void setupResultsList(List<SearchTextResult> results)
    {
        SearchActivity sa = (SearchActivity) getActivity();
        
        if (results != null && results.size() > 0)
        {
            // Only a non-empty list resets the option button title.
            sa.setOptionButtonTitle(getString(R.string.search_fragment_controller_history_button));
        }
        
        resultsList.setAdapter(
                new SearchTextResultListAdapter(results, 
                        ((PearsonApplication) sa.getApplication()).getCurrentBook().getSavedSearchChapter()));
        resultsList.setOnItemClickListener(openPage);
        String resultsString = getResources().getQuantityString(R.plurals.search_fragment_controller_results, resultsList.getCount(), resultsList.getCount());
        resultLabel.setText(resultsString);
    }
    
    
    
    /**
     * Prepends the whole-book entry, so fetched chapter i lands at index i+1. The prompt then
     * names the entry at the book's saved filter index, which must lie within the new list.
     */
    private void setupChapterNames(List<Chapter> chapterList)
    {
        chapters = new ArrayList<Chapter>();
        Chapter wholeBook = new Chapter();
        wholeBook.setName(getString(R.string.search_fragment_controller_search_whole_book));
        chapters.add(0, wholeBook);
        if (chapterList != null && chapterList.size() > 0)
        {
            chapters.addAll(chapterList);
        }
        
        setupSpinner();
        String searchingCountFormat = getString(R.string.search_fragment_controller_search_count_format);
        filterSpinner.setPrompt(String.format(searchingCountFormat, chapters.get(((PearsonApplication) getActivity().getApplication()).getCurrentBook().getSavedSearchChapter()).getName()));
        
    }
    
    
    /**
     * Names are added in the same order as chapters, keeping spinner positions and chapter indices
     * aligned.
     */
    private void setupSpinner()
    {
        //need to convert chapter objects to string array for adapter
        ArrayList<String> chapterNames = new ArrayList<String>();
        for (int i = 0; i < chapters.size(); i++)
        {
            chapterNames.add(chapters.get(i).getName());
        }
        
        ArrayAdapter<String> filterAdapter = 
                new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, chapterNames);
        filterAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        filterSpinner.setAdapter(filterAdapter);
    }
    
    
    /**
     * An empty or missing chapter list is ignored, so chapters stays null and the cover button
     * stays inert.
     */
    public class SearchControllerChapterCallback extends ChapterFetchCallback
    {
        @Override
        public void chaptersFetched(Chapter.ChapterList chapterList)
        {
            //only set up the spinner when the TOC provided chapters
            if (chapterList != null && chapterList.getChapters() != null && chapterList.getChapters().size() > 0)
            {
                setupChapterNames(chapterList.getChapters());
            }
        }
    }
    
    
    /**
     * Keeps a private copy of all results plus a filtered view. getItem and getCount are
     * overridden, so the list handed to ArrayAdapter, which is none, is never used.
     */
    public class SearchTextResultListAdapter extends ArrayAdapter<SearchTextResult>
    {
        private List<SearchTextResult> results;
        private List<SearchTextResult> filteredResults;
        
        public SearchTextResultListAdapter(List<SearchTextResult> results, int filter)
        {
            super(getActivity(), R.layout.search_result_cell);
            
            // Copying decouples the adapter from the caller's list, but results must not be null,
            // since ArrayList.addAll throws on null. searchCompleted passes an empty list instead.
            this.results = new ArrayList<SearchTextResult>();
            this.results.addAll(results);
            
            filteredResults = new ArrayList<SearchTextResult>();
            // Filtering also refreshes the result count label and notifies the list.
            filterResults(filter);
        }
        
        @Override
        public SearchTextResult getItem(int position)
        {
            return filteredResults.get(position);
        }
        
        @Override
        public int getCount()
        {
            return filteredResults.size();
        }
        
        //position is the position set in the filter spinner.
        public void filterResults(int filter)
        {
            filteredResults.clear();
            if (filter == 0)
            {
                filteredResults.addAll(results);
            }
            else
            {
                //results have a chapter label, chapters do not; for flexibility, index into the chapters
                //to figure out the name of the chapter represented by the position of the spinner
                Chapter selectedChapter = chapters.get(filter);
                
                for (SearchTextResult result : results)
                {
                    if (!TextUtils.isEmpty(result.getChapterName()) && result.getChapterName().equalsIgnoreCase(selectedChapter.getName()))
                    {
                        filteredResults.add(result);
                    }
                }
            }
            
            String resultsString = getResources().getQuantityString(R.plurals.search_fragment_controller_results, filteredResults.size(), filteredResults.size());
            resultLabel.setText(resultsString);
            
            // Makes the ListView reread getCount and getItem after the filtered list changes.
            notifyDataSetChanged();
        }
        
        /**
         * Reuses convertView when offered. Before the async thumbnail request, the image view is
         * tagged with this row's result and cleared, so a recycled row never shows the previous
         * result's picture.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            if (convertView == null)
            {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.search_result_cell, null);
            }
            SearchTextResult result = getItem(position);
            TextView chapterName = (TextView) convertView.findViewById(R.id.search_result_cell_chaptername);
            TextView pageLabel = (TextView) convertView.findViewById(R.id.search_result_cell_pagenumber);
            TextView snippet = (TextView) convertView.findViewById(R.id.search_result_cell_snippet);
            ImageView thumbnail = (ImageView) convertView.findViewById(R.id.search_result_cell_image);
            
            thumbnail.setTag(result);
            thumbnail.setImageDrawable(null);
            // The pair travels with the request so onImageReceived can check that the view still
            // belongs to this result.
            Pair<SearchTextResult, ImageView> tag = new Pair<SearchTextResult, ImageView>(result, thumbnail);
            DataStore dataStore = ((PearsonApplication) getActivity().getApplication()).getDataStore();
            dataStore.getImageThumbnailForImageView(result.getThumbnailFilepath(), tag, SearchControllerFragment.this);
            
            chapterName.setText(result.getChapterName());
            String pageFormat = getString(R.string.search_fragment_controller_page_format);
            pageLabel.setText(String.format(pageFormat, result.getBookPageNumber()));
            snippet.setText(Html.fromHtml(result.getBestTextSnippet()));
            return convertView;
        }
    }
    
    
    /**
     * Called by the data store when a search finishes, and does nothing once the fragment is
     * detached. A null reply or null list becomes an empty list, so old results are cleared and
     * the label shows zero.
     */
    public class SearchTextResultCallback
    {
        public void searchCompleted(SearchTextResult.SearchTextResultList result)
        {
            if (isAdded())
            {
                hideProgress();
                if (result != null && result.searchResults != null)
                {
                    // pass results to the results list
                    setupResultsList(result.searchResults);
                }
                else
                {
                    //if no results are returned, we need to clear the current results list
                    setupResultsList(new ArrayList<SearchTextResult>());
                }
            }
        }
    }
    
    
    /**
     * The image is applied only if the view's current tag still equals the requested result; a row
     * recycled for another result has a new tag and the bitmap is dropped. The drawable is set
     * through runOnUiThread so a callback off the main thread still touches views safely, and the
     * Context is captured first for use inside the Runnable.
     */
    @Override
    public void onImageReceived(SimpleImageDownloader.ImageRequest request, final Bitmap image)
    {
        if (isAdded())
        {
            final Object tag = request.getTag();
            final Context context = getActivity();
            if (tag instanceof Pair<?, ?>)
            {
                final Pair<SearchTextResult, ImageView> pair = (Pair<SearchTextResult, ImageView>) tag;
                //only set the image if the view has not been recycled for another result
                if (pair.first.equals(pair.second.getTag()))
                {
                    getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            pair.second.setImageDrawable(new BitmapDrawable(context.getResources(), image));
                        }
                    });
                }
            }
        }
    }
    
    
    @Override
    public void onImageError(SimpleImageDownloader.ImageRequest request, Exception e)
    {
        // Only logs; the thumbnail stays blank because getView cleared it before requesting.
        Log.e(TAG, "Could not download search result image at url " + request.getUrl(), e);
    }
}
