/*
 * Fragment that listens for an ActiveBook loader, for scroll view, media player progress and audio
 * block taps, and for changes from the note, highlight and link controllers. The shown state is a
 * few flags plus a list of active pages. A nested callback takes the result of a book info fetch:
 * it records the book's local session id in the web service's current session, or closes the host
 * activity.
 */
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
	
	private boolean bookmarked;
	private List<ActivePage> activePages;
	private boolean mediaBookRotated;

	/*
	 * Keeps the book open only while it is still available to the user;
	 * otherwise finishes the activity.
	 */
	private class BookInfoCallback extends BookMoreInfoCallback {
		@Override
		public void bookInfoFetchCompleted(UserBook book) {
			// The fetch completes asynchronously and may finish after the fragment has been
			// detached, when getActivity() returns null; returning here avoids a
			// NullPointerException from the calls below.
			if (getActivity() == null) {
				return;
			}
			// Each of the three checks sends the activity to finish on its own: a null book, a
			// status id of 6 (whatever the subscription status), or a subscription status of 2.
			if (book != null && book.getBook().getStatusId() != 6 && book.getSubscriptionStatus() != 2) {
				// The web service lives on the application object, so the cast needs the
				// activity's application to be a PearsonApplication.
				final PearsonWebService ws = ((PearsonApplication) getActivity().getApplication()).getWebService();
				// Stores the returned local session id in the current session, keyed by the book
				// id.
				ws.getCurrentSession().addLocalSessionId(book.getBook().getBookId(), book.getLocalSessionId());
			} else {
				// Finishing the host activity also tears down this fragment.
				getActivity().finish();
			}
		}
	}
}
