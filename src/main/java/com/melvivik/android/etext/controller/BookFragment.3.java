package com.melvivik.android.etext.controller;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bignerdranch.android.view.ScrollViewController;
import com.melvivik.android.etext.R;
import com.melvivik.android.etext.analytics.GAManager;
import com.melvivik.android.etext.controller.notesmanager.NotesManagerActivity;
import com.melvivik.android.etext.controller.search.SearchActivity;
import com.melvivik.android.etext.controller.settings.SettingsActivity;
import com.melvivik.android.etext.datastore.DataStore;
import com.melvivik.android.etext.datastore.DataStoreBook;
import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.model.ActivePage;
import com.melvivik.android.etext.model.Page;
import com.melvivik.android.etext.model.UserBook;
import com.melvivik.android.etext.service.MediaPlayerService;
import com.melvivik.android.etext.service.MediaPlayerService1;
import com.melvivik.android.etext.util.Log;
import com.melvivik.android.etext.view.MultipageAnnotatedScrollView;
import com.melvivik.android.etext.webservice.PearsonWebService;
import com.melvivik.android.etext.webservice.callbacks.BookMoreInfoCallback;
import com.melvivik.android.etext.webservice.callbacks.LoginProcessCallback;
import java.util.HashMap;
import java.util.List;

public class BookFragment extends Fragment implements LoaderManager.LoaderCallbacks<ActiveBook>,
                                                     ScrollViewController.ScrollViewEventListener, 
                                                     MediaPlayerService.MediaPlayerProgressListener, 
                                                     NoteController.OnNoteChangeListener, 
                                                     HighlightController.OnHighlightChangeListener,
                                                     LinkController.OnLinkChangeListener, 
                                                     AudioBlockController.OnAudioBlockTapListener
{
	private boolean audioFlowActive;

	private long actionBarHideDelay;
	
	private boolean bookmarked;
	private ActiveBook activeBook;
	private MultipageAnnotatedScrollView annotationsView;

	private ScrollViewController<MultipageAnnotatedScrollView> svc;
	private View fragmentView = null;

	private ImageButton audioPlay;

	private RelativeLayout audioplayerview;
	private MediaPlayerService1 mediaPlayerService1;
	private NoteController nc;
	private HighlightController hc;
	private LinkController lc;
	private AudioBlockController bc;
	private DataStore dataStore;
	private BroadcastReceiver visibleAnnotationsChangedListener;
	private boolean isWaitingForVisibleAnnotationsFragment;

	private MediaPlayerService mediaPlayerService;


	private HashMap<ActivePage, BASetBookmarkCompletion> bookmarkTasks;
	private List<ActivePage> activePages;
	private boolean isViewingTwoPageLayout;
	private boolean wasViewingRightPage;
	private boolean bookWasRotated;
	private Handler mainThreadHandler;
	private Runnable actionBarRunnable;
	private Runnable metricsTask;

	private ProgressBar loadingIndicator;
	private boolean mediaBookRotated;
	
	protected boolean isAttached;
	
	private ActionBar ab;
	private MenuItem viewItem;
	private MenuItem notesItem;
	private MenuItem searchItem;
	private MenuItem helpItem;
	private MenuItem settingsItem;
	private MenuItem downloadsItem;
	private MenuItem glossaryItem;
	private MenuItem bookmarkItem;
	private MenuItem twoPageItem;
	private MenuItem historyItem;
	private TextView pageLabelTextView;
	private MenuItem basketsItem;
	private MenuItem pageLabel;

	/*
	 * Keeps the book open only while it is still available to the user;
	 * otherwise finishes the activity.
	 */
	private class BookInfoCallback extends BookMoreInfoCallback {
		@Override
		public void bookInfoFetchCompleted(UserBook book) {
			if (book != null && book.getBook().getStatusId() != 6 && book.getSubscriptionStatus() != 2) {
				final PearsonWebService ws = ((PearsonApplication) getActivity().getApplication()).getWebService();
				ws.getCurrentSession().addLocalSessionId(book.getBook().getBookId(), book.getLocalSessionId());
			} else {
				getActivity().finish();
			}
		}
	}

	@Override
	public void onResume() {
		Log.d("Pearson BookActivity", "Calling onResume");
		super.onResume();
		getActivity().getIntent();
		isAttached = true;
		if (!dataStore.isOffline())
		{
			if (dataStore.isInterstitialLaunch()) {
				try {
					final Intent bookshelfLaunchIntent = new Intent(getActivity(),
							HomeActivity.class);

					String oldPrintedPage = dataStore.getInterstitialPrintedPage();
					String oldAbsolutePage = dataStore.getInterstitialAbsolutePage();
					int oldLastAccessedCourseID = dataStore.getInterstitialCourseId();
					long oldBookID = dataStore.getInterstitialBookId();

					if (!TextUtils.isEmpty(oldPrintedPage)) {
						bookshelfLaunchIntent.removeExtra("printedPageNumber");
						bookshelfLaunchIntent.putExtra("printedPageNumber", oldPrintedPage);
					}
					if (!TextUtils.isEmpty(oldAbsolutePage)) {
						bookshelfLaunchIntent.removeExtra("absolutePageNumber");
						bookshelfLaunchIntent.putExtra("absolutePageNumber", oldAbsolutePage);
					}
					if (oldLastAccessedCourseID != -3) {
						bookshelfLaunchIntent.removeExtra("lastaccessedcourseid");
						bookshelfLaunchIntent.putExtra("lastaccessedcourseid", oldLastAccessedCourseID);
					}
					if (oldBookID != 0L) {
						bookshelfLaunchIntent.removeExtra("bookid");
						bookshelfLaunchIntent.putExtra("bookid", oldBookID);
					}

					bookshelfLaunchIntent.removeExtra("interstitiallaunch");
					bookshelfLaunchIntent.putExtra("interstitiallaunch", true);
					dataStore.setInterstitialLaunch(false);

					startActivity(bookshelfLaunchIntent);
					getActivity().finish();
					return;
				} catch (Exception e) {
					/*
					 * Ignored; the book is resumed normally below.
					 */
				}
			}
			
			if (dataStore.isRenewLoginRequired())
			{
				final String[] usernameAndPassword = dataStore.getUserCredentials();
				dataStore.loginUser(usernameAndPassword[0], usernameAndPassword[1], new LoginProcessCallback(){

                    @Override
                    public void loginProcessCompleted(boolean isLoggedIn) 
                    {
                        final PearsonWebService ws = ((PearsonApplication) getActivity().getApplication()).getWebService();
                        final UserBook userBook = activeBook.getUserBook();
                        ws.getCurrentSession().addLocalSessionId(userBook.getBook().getBookId(), ws.getCurrentSession().getId());
                        Log.d("Pearson BookActivity", "Calling checkBookAvailability 1");
                        dataStore.checkBookAvailability(userBook.getBook().getBookId(), new BookInfoCallback());
                    }}, null);
			}
			else 
			{
			    final UserBook userBook = activeBook.getUserBook();
			    Log.d("Pearson BookActivity", "Calling checkBookAvailability 2");
                dataStore.checkBookAvailability(userBook.getBook().getBookId(), new BookInfoCallback());
			}		
		}
		else {
			/*
			 * clear the interstitial flag while offline
			 */
			dataStore.setInterstitialLaunch(false);
		}
		
		//The book was opened online but is not available offline now
        if ( dataStore != null && activeBook != null && dataStore.isOffline() && activeBook.isLaunchedOnline() && 
			 !dataStore.isBookAvailableOffline(activeBook.getUserBook().getBook().getBookId(), activeBook.getUserBook().getBook().getBookEditionId()) )
		{
			getActivity().finish();
		}
		else
		{
			annotationsView.resumeBackgroundLoading();

			if (mediaPlayerService != null && mediaPlayerService.isPlayingOrPaused()) {
				ab.hide();
			} else {
				mainThreadHandler.postDelayed(actionBarRunnable, actionBarHideDelay);
				moveAudioControls(true);
			}

			/*
			 * Load book metrics again in case book view was rotated.
			 */
			if (bookWasRotated) {
                mediaBookRotated = true;
				mainThreadHandler.post(metricsTask);
				annotationsView.post(new Runnable() {
					@Override
					public void run() {
						enableGlossary();
					}});
				bookWasRotated = false;
			}

            mediaBookRotated = true;
			showAudioControls();
			if (!dataStore.isOffline())
			{
				if (mediaPlayerService != null && mediaPlayerService.isPlayingAudio())
					audioPlay.setImageResource(R.drawable.audio_controls_pause);
				else if (mediaPlayerService != null)
					audioPlay.setImageResource(R.drawable.audio_controls_play);
			}
			setupActionBarLabels(activeBook);
			enableMenuItems();				
			enableBaskets();
			enableGlossary();
		}
	}	
	
	
	@Override
    public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		audioFlowActive = false;
		if (svc != null) {
			svc.resetView();
		} else {
			setPageViewMetrics();
			if (svc != null) {
				svc.resetView();
			}
		}
		mediaBookRotated = true;
		annotationsView.requestLayout();
		annotationsView.calculateVisibleSubviewMetrics();
	}
	
	@Override
	public void onLowMemory() {
		if (activeBook != null) {
			Log.d("Pearson BookActivity", "Clearing page cache on low memory");
			activeBook.trimPageCacheExcepting(activePages);
		}
		super.onLowMemory();
	}
	

	private void manageMultipageView() {
		manageMultipageView(true);
	}

	private void manageMultipageView(final boolean loadSecondaryIfNecessary) {
		final ActivePage ap = getLeftMostActivePage();

		if (ap != null) {
			int number = ap.getAbsolutePageNumber();
			int otherPageNumber = 0;
			boolean otherPageValid = true;

			if (isViewingTwoPageLayout || !wasViewingRightPage) {
				displayPageWithAbsolutePageNumber(number);
			} else {
				wasViewingRightPage = false;

				for (ActivePage otherAp : activePages) {
					otherPageNumber = otherAp.getAbsolutePageNumber();
					otherPageValid = otherAp.isValidPageNumber();
					break;
				}

				final long bookId = activeBook.getUserBook().getBook().getBookId();
				final int bookEditionId = activeBook.getUserBook().getBook().getBookEditionId();

				//Move on to the right page unless it is invalid or missing while offline
				if (!((otherPageNumber <= 0 && !otherPageValid) ||
					(!dataStore.isPageAvailableOffline(bookId, bookEditionId, otherPageNumber) &&
					dataStore.isOffline())))
					number++;
				displayPageWithAbsolutePageNumber(number);
			}
		}
	}

	private void showLoadingIndicator() {
		mainThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				if (loadingIndicator != null) {
					Log.d("Pearson BookActivity", "Book loading indicator on");
					loadingIndicator.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	private void hideLoadingIndicator() {
		mainThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				if (loadingIndicator != null) {
					Log.d("Pearson BookActivity", "Book loading indicator off");
					loadingIndicator.setVisibility(View.INVISIBLE);
				}
			}
		});
	}

	public boolean onTouchEvent(final MotionEvent event) {
		final float x = event.getX();
		final float y = event.getY() - getStatusBarHeight();
		event.setLocation(x, y);  //shift y up by the status bar height
		return nc.onTouchEvent(event) || 
		       lc.onTouchEvent(event) ||
		       hc.onTouchEvent(event) || 
		       bc.onTouchEvent(event) || 
		       (null != svc && svc.onTouchEvent(event));
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		super.onCreateOptionsMenu(menu, menuInflater);
		Log.d("Pearson BookActivity", "onCreateOptionsMenu()");
		menuInflater.inflate(R.menu.book_toolbar, menu);
		pageLabel = menu.findItem(R.id.book_toolbar_pageLabel);
		pageLabelTextView = (TextView) pageLabel.getActionView().findViewById(R.id.page_label_text_view);
		
		try
		{
			ActivePage ap = getLeftMostActivePage();
			if(ap != null && ap.getPrintedPageNumber() != null)
				setPageLabel(ap.getPrintedPageNumber());
		}
		catch(Exception e)
		{
			Log.e("Pearson BookActivity","Could not get printed page number for the page",e);
			setPageLabel("?");
		}
		
		
		basketsItem = menu.findItem(R.id.book_toolbar_basket);
		bookmarkItem = menu.findItem(R.id.book_toolbar_bookmark);
		notesItem = menu.findItem(R.id.book_toolbar_manager);
		viewItem = menu.findItem(R.id.book_toolbar_view);
		glossaryItem = menu.findItem(R.id.book_toolbar_glossary);
		downloadsItem = menu.findItem(R.id.book_toolbar_download);
		searchItem = menu.findItem(R.id.book_toolbar_search);
		settingsItem = menu.findItem(R.id.book_toolbar_settings);
		helpItem = menu.findItem(R.id.book_toolbar_help);
		historyItem = menu.findItem(R.id.book_toolbar_history);
		twoPageItem = menu.findItem(R.id.book_toolbar_double_page);

		enableMenuItems();
		
		if (activeBook == null) {
			basketsItem.setEnabled(false);			
			bookmarkItem.setEnabled(false);
			notesItem.setEnabled(false);
			viewItem.setEnabled(false);
			glossaryItem.setEnabled(false);
			downloadsItem.setEnabled(false);
			searchItem.setEnabled(false);
			settingsItem.setEnabled(false);
			helpItem.setEnabled(false);
			historyItem.setEnabled(false);
			if (twoPageItem != null) {
				twoPageItem.setEnabled(false);
			}
		} else {
			if (twoPageItem != null) {
				twoPageItem.setEnabled(activeBook != null && activeBook.hasTwoPageView());
			}
		}
	
		/*
		 * click listener for the page label menu item to start the popover
		 */
		pageLabel.getActionView().setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if(mediaPlayerService1 != null && audioplayerview.getVisibility() == View.VISIBLE){
					stopAudio1();
					audioplayerview.setVisibility(View.INVISIBLE);
				}
				final Intent intent = new Intent(getActivity(), PageControlDialog.class);
				intent.putExtra("PageNumber", pageLabelTextView.getText());
				startActivityForResult(intent, 0);
			}});
		
		setTwoPageButton();
	}
	
	private void setTwoPageButton() {
		if (twoPageItem != null && activeBook != null) {
			twoPageItem.setEnabled(activeBook.hasTwoPageView());
			if (activeBook.hasTwoPageView()) {
				if (isViewingTwoPageLayout) {
					twoPageItem.setIcon(R.drawable.toolbar_single_page);
				} else {
					twoPageItem.setIcon(R.drawable.toolbar_double_page);
				}
			} else
				twoPageItem.setIcon(R.drawable.toolbar_double_page_disabled);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		mainThreadHandler.removeCallbacks(actionBarRunnable);
		if (mediaPlayerService != null){
			if (mediaPlayerService.isPlayingAudio() && item.getItemId() != R.id.book_toolbar_bookmark){
				stopSpeech();
			}
		}
		if (mediaPlayerService1 != null){
			if(audioplayerview.getVisibility() == View.VISIBLE 
					&& item.getItemId() != R.id.book_toolbar_bookmark 
					&& item.getItemId() != R.id.book_toolbar_double_page)
			{
				stopAudio1();
				audioplayerview.setVisibility(View.INVISIBLE);
			}
		}
		if (item.getItemId() == android.R.id.home) {
			dataStore.saveLaunchURI(null);
			getActivity().finish();
		}else if (item.getItemId() == R.id.book_toolbar_basket) {
			GAManager.sendEvent("Book", "Content Manager accessed", "Content Manager");
			showPopup(0, 1, null);
		}else if (item.getItemId() == R.id.book_toolbar_manager) {
			final Intent intent = new Intent(getActivity(), NotesManagerActivity.class);
			startActivityForResult(intent, 6);
		}else if (item.getItemId() == R.id.book_toolbar_bookmark) {
			boolean currentlyUpdatingTwoPageBookmark = false;

			for (ActivePage activePage : activePages) {
				if (bookmarkTasks.containsKey(activePage)) {
					currentlyUpdatingTwoPageBookmark = true;
					break;
				}
			}

			if (!currentlyUpdatingTwoPageBookmark) {
				for (ActivePage activePage : activePages) {
					Page page = activePage.getPage();
					if (page != null) {
						BASetBookmarkCompletion callback = new BASetBookmarkCompletion(activePage);
						bookmarkTasks.put(activePage, callback);
						dataStore.setBookmark(!bookmarked, callback, activeBook, page);
					}
				}

				bookmarked = !bookmarked;
				updateBookmarkIcon();
			}
            mainThreadHandler.postDelayed(actionBarRunnable, actionBarHideDelay);
        }else if (item.getItemId() == R.id.book_toolbar_view) {
			final Bundle extras = new Bundle();
			extras.putBoolean("Show Links", annotationsView.linksAreShowing());
			extras.putBoolean("Show Notes", annotationsView.notesAreShowing());
			extras.putBoolean("Show Highlights", annotationsView.highlightsAreShowing());
			getActivity().registerReceiver(visibleAnnotationsChangedListener, new IntentFilter("Annotation Visibility Changed"));
			isWaitingForVisibleAnnotationsFragment = true;
			showPopup(3, 2, extras);
		}else if (item.getItemId() == R.id.book_toolbar_glossary) {
			final Intent intent = new Intent(getActivity(), GlossaryActivity.class);
			startActivity(intent);
		}else if (item.getItemId() == R.id.book_toolbar_download) {
			if (activeBook != null) {
				final Intent intent = new Intent(getActivity(), BookMoreInfoActivity.class);
				
				intent.putExtra("DOWNLOAD_MANAGER", true);
				final UserBook userBook = activeBook.getUserBook();
				final DataStoreBook book = userBook.getBook();
				intent.putExtra("USER_BOOK_ID", userBook.getUserBookId());
				intent.putExtra("bookid", book.getBookId());
				intent.putExtra("bookeditionid", book.getBookEditionId());
				intent.putExtra("isdownloadable", userBook.isDownloadable());
				intent.putExtra("isAssetsDownloadable", userBook.isAssetsDownloadable());
				intent.putExtra("SubscriptionStatus", userBook.getSubscriptionStatus());				
				intent.putExtra("expirationdate", userBook.getExpirationdate());
				intent.putExtra("BOOK_TITLE", book.getTitle());
				intent.putExtra("AUTHORS", userBook.getFullAuthorsString());
				intent.putExtra("EDITION", book.getBookEditionNumber());

				startActivityForResult(intent, 7);
				
				downloadsItem.setEnabled(false);
				fragmentView.postDelayed(new Runnable() {

					@Override
					public void run() {
						downloadsItem.setEnabled(true);
					}}, 250L);
			}
		}else if (item.getItemId() == R.id.book_toolbar_search) {
			final Intent intent = new Intent(getActivity(), SearchActivity.class);
			startActivityForResult(intent, 4);
		}else if (item.getItemId() == R.id.book_toolbar_settings) {
			final Intent intent = new Intent(getActivity(), SettingsActivity.class);
			startActivityForResult(intent, 5);
		}else if (item.getItemId() == R.id.book_toolbar_help) {
			final Intent intent = new Intent(getActivity(), HelpActivity.class);
			startActivity(intent);
		}else if (item.getItemId() == R.id.book_toolbar_double_page) {
			isViewingTwoPageLayout = !isViewingTwoPageLayout;
			dataStore.getLastAccessedAbsolutePageNumberForBook(activeBook);
			manageMultipageView();
			setTwoPageButton();
			mainThreadHandler.postDelayed(actionBarRunnable, actionBarHideDelay);
		}else if (item.getItemId() == R.id.book_toolbar_history) {
			changeToLastPage();
		}else if(item.getItemId() == R.id.book_toolbar_pageLabel){
				/*
				 * starting the popover for page control
				 */
				final Intent intent = new Intent(getActivity(), PageControlDialog.class);
				intent.putExtra("PageNumber", pageLabelTextView.getText());
				startActivityForResult(intent, 0);
		}
		else {
			result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}
	
}
