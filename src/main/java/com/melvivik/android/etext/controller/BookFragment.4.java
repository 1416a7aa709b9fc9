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
	
	private class BookActivityBookmarkCallback extends BookmarkFetchCallback
	{
		
		@Override
		public void bookmarkFetchCompleted(HashMap<Integer, Bookmark> bookmarks)
		{
			if (BookFragment.this.getActivity() != null)
			{
				if (bookmarks != null)
				{
					for (ActivePage page : activePages)
					{
						page.setBookmarked(bookmarks.keySet().contains(
								(long) page.getAbsolutePageNumber()));
					}
				}
				invalidateAnnotations();
			}
		}
		
	}
	
	public class BookActivityDeleteNoteCallback extends DeleteNoteCallback
	{
		
		@Override
		public void noteDeleted(Note n)
		{
			if (n != null)
			{
				if (n.getNoteId() != 0)
				{
					n = annotationsView.getNoteById(n.getNoteId());
				}
				else if (n.getPendingId() != 0)
				{
					n = annotationsView.getNoteByPendingId(n.getPendingId());
				}
				
				if (n == null)
				{
					invalidateAnnotations();
				}
			}
		}
		
	}
	
	public class HighlightsFetchTask extends AsyncTask<Void, Void, List<Highlight>>
	{
		private int absolutePageNumber;
		
		public HighlightsFetchTask(int absolutePageNumber)
		{
			this.absolutePageNumber = absolutePageNumber;
		}
		
		@Override
		protected List<Highlight> doInBackground(Void... params)
		{
			Log.d("Pearson BookActivity", "Getting highlights for page " + absolutePageNumber);
			List<Highlight> highlights = app.getDataStore().getHighlights(activeBook, absolutePageNumber);
	    	return highlights;
		}
		
		@Override
		protected void onPostExecute(List<Highlight> highlights)
		{
			if (BookFragment.this.getActivity() != null)
			{
		    	loadHighlights(highlights, absolutePageNumber);
			}
		}
		
	}
	
	public class MainBasketsFetchCallback extends MainCollectionFetchCallback
	{
		
		@Override
		public void mainCollectionFetchCompleted(Basket.BasketCollection collection)
		{
			if (BookFragment.this.getActivity() != null)
			{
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
			basketsTaskInProgress = false;
			if (basketsItem != null) basketsItem.setEnabled(true);
		}
		
	}
	
	public class NotesFetchTask extends AsyncTask<Void, Void, Note.NoteList>
	{
		private int absolutePageNumber;
		
		public NotesFetchTask(int absolutePageNumber)
		{
			this.absolutePageNumber = absolutePageNumber;
		}
		
		@Override
		protected Note.NoteList doInBackground(Void... params)
		{
			Log.d("Pearson BookActivity", "Getting notes for page " + absolutePageNumber);
			Note.NoteList notes = dataStore.getNotes(activeBook, absolutePageNumber);
			return notes;
		}
		
		@Override
		protected void onPostExecute(Note.NoteList notelist)
		{
			if (BookFragment.this.getActivity() != null)
			{
				loadNotes(notelist, absolutePageNumber);
			}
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
	
	private boolean						basketsTaskInProgress;
	
	private Stack pagenoNavHistoryStack=new Stack();
	
	private View noteViewer;
	private TextView noteViewerTitle;
	private PopupIndicatorTriangle popupTriangle;
	private TextView noteTextView;
	
	private Handler mainThreadHandler;
	private Runnable actionBarRunnable;
	private long actionBarHideDelay;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		mainThreadHandler.postDelayed(actionBarRunnable, actionBarHideDelay);
		
		switch (requestCode)
		{
			case 0:
				if (resultCode == Activity.RESULT_OK)
				{
					String newPage = data.getStringExtra("PageNumber");
					Log.d("Pearson BookActivity", "Jumping to a new page based on printed page number " + newPage);
					displayPageWithPrintedPageNumber(newPage);
				}
				break;

			case 1:
				if (resultCode == Activity.RESULT_OK && data != null)
				{
					int linkType = data.getIntExtra("BasketEntry:Link:Type", -1);
					String linkValue = data.getStringExtra("BasketEntry:Link:Value");
					String isBrowserView = data.getStringExtra("isBrowserView");
					switch (linkType)
					{
						case 3:
						{
							Intent i = new Intent(getActivity(), GlossaryActivity.class);
							i.putExtra("Glossary:SelectedTerm", linkValue);
							startActivity(i);
							break;
						}
						case 5:
						{
							Log.d("Pearson BookActivity", "Jumping to a new page based on printed page number " + linkValue);
							displayPageWithPrintedPageNumber(linkValue);
							break;
						}
						default:
							followLink(linkType, linkValue, isBrowserView);
							break;
					}
				}
				break;

			case 2:
				try
				{
					getActivity().unregisterReceiver(visibleAnnotationsChangedListener);
				}
				catch (IllegalArgumentException e)
				{
					Log.e("Pearson BookActivity", "Ignoring exception; hitting the button too fast? " + e);
				}
				isWaitingForVisibleAnnotationsFragment = false;
				break;

			case 3:
			{
				if (noteViewer != null)
				{
					noteViewer.setVisibility(View.VISIBLE);
				}
				if (popupTriangle != null)
				{
					popupTriangle.setVisibility(View.VISIBLE);
				}
				
				Note updatedNote = nc.getActiveNote();
				ActivePage activePage = null;
				
				for (ActivePage ap : activePages) {
					if (ap.hasNote(updatedNote)) {
						activePage = ap;
						break;
					}
				}
				if (activePage == null) {
					// the note is not on any page yet; attach it to the page it belongs to
					for (ActivePage ap : activePages)
					{
						if (ap.getPage().getPageId() == updatedNote.getPageId())
						{
							activePage = ap;
							
							List<Note> notes = ap.getNotes();
							if (notes == null)
							{
								notes = new ArrayList<Note>();
								ap.setNotes(notes);
							}
							notes.add(updatedNote);
							annotationsView.selectNote(updatedNote.getX(), updatedNote.getY());
							annotationsView.invalidate();
							break;
						}
					}
				}
				Log.d("Pearson BookActivity", "Note editor returned; note is " + updatedNote);
				if (activePage != null)
				{
					if (updatedNote != null)
					{
						if (resultCode == Activity.RESULT_OK)
						{
							updatedNote.setIsNew(false);
							boolean shared = data.getBooleanExtra("IS_SHARED", false);
							String description = data.getStringExtra("DESCRIPTION");
							updatedNote.setDesc(description.replace("\n", "<br />"));
							updatedNote.setShareWithStudents(shared ? "Y" : "N");
							updatedNote.setNoteType(shared ? 2 : 1);
							
							if (noteTextView != null)
							{
								noteTextView.setText(description);
								noteTextView.setBackgroundColor(updatedNote.getBackgroundColor());
							}
							if (noteViewerTitle != null)
							{
								int noteTitleID = shared ? R.string.shared_note : R.string.private_note;
								noteViewerTitle.setText(noteTitleID);
							}

							if (activeBook != null)
							{
								DataStoreBook book = activeBook.getUserBook().getBook();
								long bookId = book.getBookId();
								int bookEditionId = book.getBookEditionId();
								int courseId = activeBook.getActiveCourse().getCourseId();
								dataStore.addNotesReportEntry(bookId, bookEditionId, courseId,
										activePage.getPrintedPageNumber(), activePage.getAbsolutePageNumber());
							}
							
							saveNote(updatedNote);
							
						}
						else if (resultCode == 3)
						{
							removeAnnotationControls(false);
							final DeleteNote deleteNote = new DeleteNote(
									updatedNote,
									app.getDataStore(),
									activeBook.getUserBook(),
									new BookActivityDeleteNoteCallback());
							deleteNote.execute();
							
							if (activePage.getNotes().size() == 1)
							{
								removeNotesReportEntry(activePage);
							}
							nc.setActiveNote(null);
						}
						else if (resultCode == Activity.RESULT_CANCELED)
						{
							if (updatedNote.getPendingId() != 0) {
								// newly created note; remove from the list of notes.
								if (updatedNote.isNew()) {
									activePage.getNotes().remove(updatedNote);
								}
								if (activePage.getNotes().size() == 0)
								{
									removeNotesReportEntry(activePage);
								}
								nc.setActiveNote(null);
							}
						}

						invalidateAnnotations();
					}
				}
				else
				{
					Log.e("Pearson BookActivity", "Cannot edit note on a non-active page, giving up; note = " + updatedNote );
				}
				break;
			}

			case 4:
				if (resultCode == Activity.RESULT_OK && data != null)
				{
					String pageNumber = data.getStringExtra("PageNumber");
					Log.d("Pearson BookActivity", "Jumping to a new page based on printed page number " + pageNumber);
					displayPageWithPrintedPageNumber(pageNumber);
				}
				break;

            case 5:
			if(resultCode ==Activity.RESULT_OK )
			{
				if(data !=null)
				{

					boolean courseChanged = data.getBooleanExtra("Course Changed", false);
					if (courseChanged)
					{
						DataStoreBook book = activeBook.getUserBook().getBook();
						long bookId = book.getBookId();
						int bookEditionId = book.getBookEditionId();
						int courseId = activeBook.getActiveCourse().getCourseId();
						basketsItem.setEnabled(false);
						basketsTaskInProgress = true;
						dataStore.getMainCollectionForCurrentBook(
								bookId,
								bookEditionId,
								courseId,
								false,
								new MainBasketsFetchCallback());
					}

					if (courseChanged || data.getBooleanExtra("Text Audio Changed", false))
					{
						reloadAnnotations();
						for (ActivePage ap : activePages) {
							dataStore.refreshPageData(ap, new BABookPagePdfFetchCompletion());
						}
					}
				}
			}
			break;

            case 6:
                if(resultCode == Activity.RESULT_OK)
                {
                    if(data != null)
                    {
                        String printedPageNumber;
                        printedPageNumber = data.getStringExtra("Notes Search Page Number");
                        Log.d("Pearson BookActivity", "Jumping to a new page based on printed page number " + printedPageNumber);
                        displayPageWithPrintedPageNumber(printedPageNumber);
                    }
                    else
                    {
                        reloadAnnotations();
                    }
                }

            break;
			
			case 7:

				if(data!=null)
				{
					int pageno = data.getIntExtra("pagenumber",-1);
					displayPageWithAbsolutePageNumber(pageno);
				}

            break;

		}
	}
	
	private void removeNotesReportEntry(ActivePage ap)
	{
		if (activeBook != null)
		{
			DataStoreBook book = activeBook.getUserBook().getBook();
			long bookId = book.getBookId();
			int bookEditionId = book.getBookEditionId();
			int courseId = activeBook.getActiveCourse().getCourseId();
			dataStore.removeNotesReportEntry(bookId, bookEditionId, courseId, ap.getAbsolutePageNumber());
		}
	}
		
	private void reloadAnnotations( )
	{
		// reset all annotations and reload them for every active page.
		app.getCurrentBook().setNotesReport(null);

		activeBook.setBookmarks(new ArrayList());
		app.getDataStore().fetchBookmarksReport(
				new BookActivityBookmarkCallback());

		for (ActivePage page : activePages)
		{
			page.clearAnnotations();
			loadAnnotationsForPage(page, true);
		}
	}

	/** Load notes, highlights, and linked regions */
	private void loadAnnotationsForPage(ActivePage ap, boolean forceReload)
	{
		int absolutePageNumber = ap.getAbsolutePageNumber();
		
		bookmarked = ap.isBookmarked();
		updateBookmarkIcon();
		
		List<Highlight> highlights = ap.getHighlights();
		if (highlights == null || forceReload)
		{
			HighlightsFetchTask highlightsTask = new HighlightsFetchTask(absolutePageNumber);
			highlightsTask.execute();
		}
		else
		{
			displayAllHighlights();
		}
		
		if (ap.getNotes() == null || forceReload)
		{
			NotesFetchTask notesTask = new NotesFetchTask(absolutePageNumber);
			notesTask.execute();
		}
		else
		{
			displayAllNotes();
		}

		displayAudioControls();
		
		if (ap.getLinks() == null || forceReload)
		{
			LinksFetchTask linksTask = new LinksFetchTask(absolutePageNumber, ap.getPrintedPageNumber());
			linksTask.execute();
		}
		else
		{
			displayAllLinks();
		}

	}
	
	private void showPopup(int contentTypeId, int requestCode, Bundle intentExtras)
	{
		Intent i = new Intent(getActivity(), ContentListActivity.class);
		i.putExtra("ContentListController:CollectionType", contentTypeId);
		if (intentExtras != null)
		{
			i.putExtra("FragmentViewControllerExtras", intentExtras);
		}
		startActivityForResult(i, requestCode);
	}
	
	private void displayBookmark(int absolutePageNumber)
	{
		if(activeBook != null)
		{
			// retrieve bookmarks from the Activebook collection.
			HashMap<Integer, Bookmark> bookmarks = activeBook.getBookmarks();
			if(bookmarks != null)
			{
				Log.d("Pearson BookActivity","Bookmarks set: " + bookmarks.keySet() + "; looking for bookmark on page " + absolutePageNumber);
				if(bookmarks.keySet().contains((long) absolutePageNumber))
				{
					bookmarked = true;
				}
				else
				{
					bookmarked = false;
				}
			}
		}
		else
			bookmarked = false;
		
		Log.d("Pearson BookActivity", "Setting and displaying the bookmark (" + bookmarked + ") for page " + absolutePageNumber + " in AnnotationsView");
		updateBookmarkIcon();
		ActivePage ap = activeBook.getCachedPage(absolutePageNumber);
		ap.setBookmarked(bookmarked);
		invalidateAnnotations();
	}
	
	private ActivePage getLeftMostActivePage()
	{
		ActivePage leftActivePage = null;
		if(activePages != null)
		{
			for(ActivePage ap : activePages)
			{
				int absPageNum = ap.getAbsolutePageNumber();
				if(absPageNum > 0)
				{
					if(dataStore.isOffline())
					{
						long bookid = activeBook.getUserBook().getBook().getBookId();
						int editionid = activeBook.getUserBook().getBook().getBookEditionId();
						boolean isOfflineAvailable = dataStore.isPageAvailableOffline(bookid, editionid, absPageNum);
						if(isOfflineAvailable)
						{
							leftActivePage = ap;
							break;
						}
					}
					else
					{
						// not offline, take the leftmost
						leftActivePage = ap;
						break;
					}
				}
			}
		}
		return leftActivePage;
	}
	
	private boolean currentPagesHaveAudio()
	{
		if(activePages!=null)
		{
			for(ActivePage ap : activePages)
			{
				int absPageNum = ap.getAbsolutePageNumber();
				if(absPageNum > 0)
				{
					if(ap.hasAudio())
					{
						return true;
					}
				}
			}
		}
		return false;
	}

	private void displayPageWithPrintedPageNumber(String printedPageNumber)
	{
		// check the current pages first to see if the required one is already present
		if (activePages != null)
		{
			for (ActivePage activePage : activePages)
			{
				if (activePage.getPrintedPageNumber() != null && activePage.getPrintedPageNumber().equalsIgnoreCase(printedPageNumber))
				{
					// if the currentPage is found, don't do anything
					return;
				}
			}
		}

		// current pages do not have the page that was requested to be looked
		// for, fetching it now.
		final ActivePage leftActivePage = getLeftMostActivePage();
		if(leftActivePage !=null)
		{
			// add to the page history stack.
			int lastVistedPage = 0;
			if(!pagenoNavHistoryStack.isEmpty())
			{
				lastVistedPage =(Integer) pagenoNavHistoryStack.peek();
			}
			
			if(lastVistedPage != leftActivePage.getAbsolutePageNumber())
			{
				// Keep the history records only for 5 Pages vs different navigation events.
				if(5 <= pagenoNavHistoryStack.size())
				{
					pagenoNavHistoryStack.remove(0);
				}
				pagenoNavHistoryStack.push(leftActivePage.getAbsolutePageNumber());// UI navigation
			}
		}

		
		stopSpeech();
		clearSpeech();
		ActivePage page = activeBook.getCachedPage(printedPageNumber);
		if(page != null)
		{
			// use the local cache if possible
			Log.d("Pearson BookActivity", "page fetched from cache");
			displayPageWithAbsolutePageNumber(page.getAbsolutePageNumber());
		}
		else
		{
			// start loading the new pages from source (in background).
			annotationsView.pauseBackgroundLoading();
			annotationsView.setVisibility(View.INVISIBLE);
			annotationsView.hideAnnotations();

			if (page == null) {
				// TODO: this needs to be reviewed.
				page = new ActivePage(printedPageNumber);
			}
			dataStore.getPageForCurrentBook(activeBook, page, new BookPagePdfFetchCompletion()
			{
				@Override
				public void pdfFetchCompleted(ActivePage activePage, String errorMessage)
    			{
					if (BookFragment.this.getActivity() != null)
	    			{
		    			if(activePage.getPage()!=null)
		    			{
		    				// found the page and render it.
		    				activeBook.cachePage(activePage);
		    				displayPageWithAbsolutePageNumber(activePage.getPage().getAbsolutePageNumber());
		    			}
	    				else
    					{
	    					int lastVistedPage = 0;
	    					if(!pagenoNavHistoryStack.isEmpty())
	    					{
	    						lastVistedPage =(Integer) pagenoNavHistoryStack.pop();
		    				}
		    				
		    				displayPageWithAbsolutePageNumber(lastVistedPage);
		    				displayPageLoadErrorMessage(errorMessage);
    					}
	    			}
    			}
			}, taskListener);
		}
	}

	
}
