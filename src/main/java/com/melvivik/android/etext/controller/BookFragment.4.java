/*
 * Fragment that shows an open book and reacts to loader, scroll, media-progress, note, highlight,
 * link and audio-block events through the interfaces it implements. Its inner callback receives
 * the fetched root basket collection, stores it on activeBook, calls enableBaskets, and requests
 * glossary languages only when enableGlossary returns true. Whatever the result, the callback then
 * clears basketsTaskInProgress and re-enables basketsItem.
 */
package com.melvivik.android.etext.controller;
import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.bignerdranch.android.view.ScrollViewController;
import com.melvivik.android.etext.R;
import com.melvivik.android.etext.controller.baskets.ContentListActivity;
import com.melvivik.android.etext.database.asynctasks.DeleteNote;
import com.melvivik.android.etext.datastore.AsyncTaskListener;
import com.melvivik.android.etext.datastore.DataStore;
import com.melvivik.android.etext.datastore.DataStoreBook;
import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.model.ActivePage;
import com.melvivik.android.etext.model.Basket;
import com.melvivik.android.etext.model.Bookmark;
import com.melvivik.android.etext.model.Highlight;
import com.melvivik.android.etext.model.Note;
import com.melvivik.android.etext.service.MediaPlayerService;
import com.melvivik.android.etext.util.Log;
import com.melvivik.android.etext.view.MultipageAnnotatedScrollView;
import com.melvivik.android.etext.view.PopupIndicatorTriangle;
import com.melvivik.android.etext.webservice.callbacks.BookmarkFetchCallback;
import com.melvivik.android.etext.webservice.callbacks.DeleteNoteCallback;
import com.melvivik.android.etext.webservice.callbacks.MainCollectionFetchCallback;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

public class BookFragment extends Fragment implements
		LoaderManager.LoaderCallbacks<ActiveBook>,
		ScrollViewController.ScrollViewEventListener,
		MediaPlayerService.MediaPlayerProgressListener,
		NoteController.OnNoteChangeListener,
		HighlightController.OnHighlightChangeListener,
		LinkController.OnLinkChangeListener,
		AudioBlockController.OnAudioBlockTapListener
{
	
	/**
	 * Non-static inner class, so the callback reaches the fragment's activeBook, dataStore and
	 * menu-item fields.
	 */
	public class MainBasketsFetchCallback extends MainCollectionFetchCallback
	{
		
		@Override
		public void mainCollectionFetchCompleted(Basket.BasketCollection collection)
		{
			// A null activity means the fragment is no longer attached, so the book is not
			// updated.
			if (BookFragment.this.getActivity() != null)
			{
				// A null collection leaves the existing root baskets unchanged.
				if (collection != null)
				{
					// get languages if the glossary is available.
					activeBook.setRootBaskets(collection);
					enableBaskets();
					if (enableGlossary())
					{
						dataStore.getGlossaryLanguages(new BookLanguagesFetchCallback());
					}
				}
			}
			// Runs in every case, detached or null result included, so a failed fetch never leaves
			// the baskets item disabled.
			basketsTaskInProgress = false;
			// Null-checked because the menu item may not have been assigned yet.
			if (basketsItem != null) basketsItem.setEnabled(true);
		}
		
	}

	private AsyncTaskListener			taskListener;
	
	private List<ActivePage>			activePages;
	
	private ActiveBook					activeBook;
	
	private MultipageAnnotatedScrollView	annotationsView;

	private PearsonApplication			app;

	private DataStore					dataStore;

	private NoteController				nc;
	
	private BroadcastReceiver			visibleAnnotationsChangedListener;
	
	private boolean						isWaitingForVisibleAnnotationsFragment;
	
	private boolean						bookmarked;
	
	private MenuItem					basketsItem;
	
	/**
	 * Stays true until the baskets callback finishes.
	 */
	private boolean						basketsTaskInProgress;
	
	/**
	 * Raw Stack, so its entries are untyped Objects.
	 */
	private Stack pagenoNavHistoryStack=new Stack();
	
	/**
	 * Views of the note popup, kept so the popup can be refilled and positioned.
	 */
	private View noteViewer;
	private TextView noteViewerTitle;
	private PopupIndicatorTriangle popupTriangle;
	private TextView noteTextView;
}
