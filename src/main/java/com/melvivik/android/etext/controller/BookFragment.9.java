/*
 * Part of a fragment that shows a book: it holds per-page state and inner callback classes that
 * apply the results of asynchronous fetches to that state. Bookmark results set each active page's
 * bookmark flag and then redraw annotations. Chapter results are stored on the active book. A
 * note-deletion result is looked up again in the annotations view, and annotations are redrawn if
 * the note is gone. Language results choose the default language and request the glossary basket's
 * entries in it.
 */
package com.melvivik.android.etext.controller;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.bignerdranch.android.view.ScrollViewController;
import com.melvivik.android.etext.R;
import com.melvivik.android.etext.datastore.DataStore;
import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.model.ActivePage;
import com.melvivik.android.etext.model.Basket;
import com.melvivik.android.etext.model.Bookmark;
import com.melvivik.android.etext.model.Chapter;
import com.melvivik.android.etext.model.Highlight;
import com.melvivik.android.etext.model.Language;
import com.melvivik.android.etext.model.Note;
import com.melvivik.android.etext.model.Page;
import com.melvivik.android.etext.model.Region;
import com.melvivik.android.etext.model.UserBook;
import com.melvivik.android.etext.service.MediaPlayerService;
import com.melvivik.android.etext.util.Log;
import com.melvivik.android.etext.view.DialogHelper;
import com.melvivik.android.etext.view.MultipageAnnotatedScrollView;
import com.melvivik.android.etext.view.PopupIndicatorTriangle;
import com.melvivik.android.etext.webservice.PearsonWebService;
import com.melvivik.android.etext.webservice.callbacks.BasketEntriesFetchCallback;
import com.melvivik.android.etext.webservice.callbacks.BookMoreInfoCallback;
import com.melvivik.android.etext.webservice.callbacks.BookmarkFetchCallback;
import com.melvivik.android.etext.webservice.callbacks.ChapterFetchCallback;
import com.melvivik.android.etext.webservice.callbacks.DeleteNoteCallback;
import com.melvivik.android.etext.webservice.callbacks.LanguagesFetchCallback;
import com.melvivik.android.etext.webservice.callbacks.NotesReportCallback;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;

/**
 *	Book fragment.
 *  Shows one instance of ActiveBook.
 *
 */
public class BookFragment extends Fragment implements LoaderManager.LoaderCallbacks<ActiveBook>,
		ScrollViewController.ScrollViewEventListener, MediaPlayerService.MediaPlayerProgressListener,
		NoteController.OnNoteChangeListener, HighlightController.OnHighlightChangeListener,
		LinkController.OnLinkChangeListener, AudioBlockController.OnAudioBlockTapListener {

	public enum AssetType { IMAGE, AUDIO, VIDEO, TEXT_HTML }

    /**
     * Pages currently held by the fragment; the bookmark callback rewrites the bookmark flag of
     * each one.
     */
    private List<ActivePage> activePages;
    
    private boolean bookmarked;

    private View noteViewer;

    private PopupIndicatorTriangle popupTriangle;

	private class BookActivityBookmarkCallback extends BookmarkFetchCallback {

        @Override
        public void bookmarkFetchCompleted(HashMap<Integer, Bookmark> bookmarks) {
        	// A result can arrive after the fragment has left its activity, so all work is skipped
        	// in that case.
        	if (getActivity() != null) {
            	
            	// A null map leaves the existing flags as they are, but annotations are still
            	// invalidated below.
            	if (bookmarks != null) {
            		for (ActivePage ap : activePages) {
            			// Every page is reset, not just set: a page with absolute number 12
            			// becomes bookmarked only if the map has key 12, and otherwise it is
            			// cleared.
            			ap.setBookmarked(bookmarks.keySet().contains((int)ap.getAbsolutePageNumber()));
            		}
            	}

            	invalidateAnnotations();
        	}
        }
    }

    public class BookActivityChapterCallback extends ChapterFetchCallback {

        @Override
        public void chaptersFetched(Chapter.ChapterList chapterList) {
        	
            // Only a non-empty list replaces the book's chapters, so a null or empty reply keeps
            // the earlier ones.
            if (getActivity() != null && chapterList != null && chapterList.getChapters() != null && chapterList.getChapters().size() > 0) {

				activeBook.setChapters(chapterList);
            }
            
        }
    }
    
    public class BookActivityDeleteNoteCallback extends DeleteNoteCallback {

		@Override
		public void noteDeleted(Note n) {
			// The deleted note is found again by its server id, or by its pending id when the
			// server id is 0.
			if (n != null) {
				if (n.getNoteId() != 0) {
					n = annotationsView.getNoteById(n.getNoteId());
				} else if (n.getPendingId() != 0) {
					n = annotationsView.getNoteByPendingId(n.getPendingId());
				}

				// A redraw happens only when the view no longer holds the note. If both ids are 0,
				// n keeps the passed-in non-null note and nothing is redrawn.
				if (n == null) {
					invalidateAnnotations();					
				}
			}
		}
    	
    }

 	private class BookLanguagesFetchCallback extends LanguagesFetchCallback {

 		@Override
 		public void glossaryLanguagesFetchCompleted(List<Language> languageList) {
 			if (languageList != null) {
 				Language defaultLang = null;
 				// The first language marked default wins; if none is marked, no glossary fetch is
 				// made.
 				for (Language l : languageList) {
 					if (l.isDefault()) {
 						defaultLang = l;
 						break;
 					}
 				}
 				
 				if (defaultLang != null) {

 	                // basket type 2 is the glossary
 	                Basket glossary = activeBook.getBasketByType(2);
 	                // A book with no basket of type 2 makes no request, so its glossary stays
 	                // unfetched.
 	                if (glossary != null) {
 	                    dataStore.getBasketEntriesForBasket(new BookGlossaryFetchCallback(), glossary.getId(), defaultLang.getLanguage());
 	                }
 				}
 			}
 		}
 	}
}
