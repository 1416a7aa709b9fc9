/*
 * Shows a book's glossary in a dialog-styled activity: a list of letter headings with their terms,
 * the selected term's definition, an optional image or video, pronunciation audio and a language
 * picker. On a fresh start it chains three asynchronous fetches: first the book's main basket
 * collection, then the glossary languages, then the entries of the basket of type 2 for the chosen
 * language. Each fetch goes through a static callback that holds a back-reference to the activity
 * and passes its result to the matching setupWith method. The callbacks, the selected language and
 * term, and the fetched data all live in a Stash that onRetainNonConfigurationInstance hands to
 * the next instance, so a recreated activity re-points the callbacks at itself and redraws without
 * fetching again. Selecting a term shows a cached definition or fetches it, and audio plays
 * through a bound MediaPlayerService whose progress and completion events update the audio button.
 */
package com.melvivik.android.etext.controller;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvivik.android.etext.R;
import com.melvivik.android.etext.analytics.GAManager;
import com.melvivik.android.etext.datastore.SimpleImageDownloader;
import com.melvivik.android.etext.datastore.UnknownAssetResult;
import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.model.Basket;
import com.melvivik.android.etext.model.BasketEntry;
import com.melvivik.android.etext.model.GlossaryTerm;
import com.melvivik.android.etext.model.Language;
import com.melvivik.android.etext.model.Region;
import com.melvivik.android.etext.service.MediaPlayerService;
import com.melvivik.android.etext.util.Log;
import com.melvivik.android.etext.view.TouchOutsideDismissableDialog;
import com.melvivik.android.etext.webservice.callbacks.BasketEntriesFetchCallback;
import com.melvivik.android.etext.webservice.callbacks.LanguagesFetchCallback;
import com.melvivik.android.etext.webservice.callbacks.MainCollectionFetchCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * 
 * Basic implementation of Glossary functionality.
 *
 */

public class GlossaryActivity extends TouchOutsideDismissableDialog implements MediaPlayerService.MediaPlayerProgressListener, SimpleImageDownloader.ImageReceiver {

	private static final String TAG = "Pearson Glossary Controller";

	/**
	 * Intent extra key for the link value of the term to open first; onCreate copies it into
	 * stash.selectedLink and setupListView matches it with findBasketByLink.
	 */
	public static final String SELECTED_TERM = "Glossary:SelectedTerm";

	/**
	 * Fragment-manager tag for the loading dialog, so viewIsLoading(false) can find the dialog
	 * again and dismiss it.
	 */
	public static final String PROGRESS_DIALOG = "Progress Dialog";

	/**
	 * Holds all state that must survive a configuration change; onCreate replaces it with the
	 * retained instance when that instance holds usable data.
	 */
	private Stash stash;


	/**
	 * Set by mediaPlayerServiceConnection once bound and cleared on disconnect; the click handler
	 * and displayGlossaryTerm check it for null because they can run before binding completes.
	 */
	private MediaPlayerService mediaPlayerService;
	
	/**
	 * Single click handler for audioButton; displayGlossaryTerm gives it a new url each time a
	 * term with audio is shown.
	 */
	private TermAudioListener audioListener;
	
	/**
	 * Views looked up once in onCreate; setAllVisibility hides and shows glossaryContent as a
	 * whole while loading.
	 */
	RelativeLayout glossaryContent;
	ImageButton audioButton;
	ProgressBar audioLoading;
	TextView termLabel;
	TextView definitionLabel;
	ImageView mediaView;
	ImageView videoIcon;
	ListView listView;
	ProgressBar termLoading;
	TextView titleLabel;
	Button languageButton;
	
	/**
	 * Guards viewIsLoading(true), so repeated calls show only one progress dialog and create only
	 * one cancel listener.
	 */
	private boolean alreadyLoading;
	/**
	 * True from the start of an audio request until the first progress report; showAudioLoading
	 * swaps the button and spinner only when this flag actually changes.
	 */
	private boolean loadingAudio;

	
	/**
	 * Builds the chooser items from stash.languages in list order, so the tapped index is directly
	 * a valid position for setLanguage.
	 */
	private View.OnClickListener changeLanguage = new View.OnClickListener() {
		public void onClick(final View v) {
			CharSequence[] languageSequence = new CharSequence[stash.languages.size()];
			for(int i=0;i<stash.languages.size();i++) {
				languageSequence[i] = stash.languages.get(i).getDescription();
			}
	     	AlertDialog.Builder builder = new AlertDialog.Builder(GlossaryActivity.this);
	    	builder.setTitle(R.string.select_a_language);
	    	builder.setItems(languageSequence, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int position) {
	           setLanguage(position);
	        }
	    });
	    AlertDialog alert = builder.create();
    	alert.show();
	  }
	};
	
	final Pattern pattern = Pattern.compile("<[a-z][\\s\\S]*>", Pattern.CASE_INSENSITIVE);
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The custom title feature must be requested before setContentView and its layout set
		// afterwards, or the window rejects the request.
		Window window = getWindow();
		window.requestFeature(Window.FEATURE_CUSTOM_TITLE);
		
		setContentView(R.layout.glossary);
		window.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.glossary_title);
		
		loadingAudio = false;
		
		// Sends an analytics event every time onCreate runs, including recreations after a
		// configuration change.
		GAManager.sendEvent("Book", "Glossary accessed ", "Glossary");
		
		glossaryContent = (RelativeLayout)findViewById(R.id.glossary_content);
		
		audioButton = (ImageButton)findViewById(R.id.glossary_audio_button);
		audioLoading = (ProgressBar)findViewById(R.id.glossary_audio_loading);
		
		termLabel = (TextView)findViewById(R.id.glossary_term_textView);
		definitionLabel = (TextView)findViewById(R.id.glossary_definition_textView);
		mediaView = (ImageView)findViewById(R.id.glossary_media_imageView);
		videoIcon = (ImageView)findViewById(R.id.glossary_media_videoIcon);
		listView = (ListView)findViewById(R.id.glossary_listView);
		termLoading = (ProgressBar)findViewById(R.id.glossary_term_loading);
		titleLabel = (TextView)findViewById(R.id.glossary_title);
		languageButton = (Button)findViewById(R.id.glossary_language_button);
		
		audioListener = new TermAudioListener();
		audioButton.setOnClickListener(audioListener);
		
		// Lets links inside the HTML definition that displayGlossaryTerm sets respond to taps.
		definitionLabel.setMovementMethod(LinkMovementMethod.getInstance());
		
		// A retained stash is reused only if it already holds a non-empty glossary collection; a
		// stash from a recreation that happened mid-fetch falls to the else branch and starts
		// over.
		stash = (Stash) getLastNonConfigurationInstance();
		if (stash != null && stash.glossaryCollection != null && stash.glossaryCollection.getBaskets() != null && stash.glossaryCollection.getBaskets().size() > 0) {
			
			// Point every surviving fetch callback at this new instance, so results from tasks
			// that outlived the old activity reach the current views; onDestroy had cleared these
			// references.
			if (stash.mainCollectionCallback != null) {
				stash.mainCollectionCallback.glossaryActivity = this;
			}
			
			if (stash.languagesFetchCallback != null) {
				stash.languagesFetchCallback.glossaryActivity = this;
			}
			
			if (stash.termFetchCallback != null) {
				stash.termFetchCallback.glossaryActivity = this;
			}
			
			if (stash.entriesCollectionCallback != null) {
				stash.entriesCollectionCallback.glossaryActivity = this;
			}
			
			if (stash.cancelWhileInProgressListener  != null) {
				stash.cancelWhileInProgressListener.glossaryActivity = this;
			}
			
			// If the retained state says loading had finished, rebuild the languages without
			// starting an entries fetch (false), then rebuild the list from the stored collection.
			if (!stash.viewIsLoading) {
				setupWithLanguages(stash.languages, false);
				setupWithBasketCollection(stash.glossaryCollection);
			}
			
		} else {			
			
			// Discard a stale stash: cancel its tasks and take down any loading dialog before
			// replacing it.
			if (stash != null) {
				cancelPendingTasks();
				viewIsLoading(false);
				stash = null;
			}
			
			// create a new empty stash
			stash = new Stash();
			// The view counts as loading until setupListView or a failed entries fetch clears this
			// flag, and a selectedLanguage of -1 means no language is chosen yet.
			stash.viewIsLoading = true;
			
			Intent i = getIntent();
			stash.selectedLink = i.getStringExtra(SELECTED_TERM);
			stash.selectedLanguage = -1;
			stash.languages = new ArrayList<Language>();
			
			// Only the first two callbacks of the chain are created here; the entries callback is
			// created once the languages arrive.
			stash.mainCollectionCallback = new GlossaryMainCollectionCallback(this);
			stash.languagesFetchCallback = new GlossaryLanguagesFetchCallback(this);
			
			// Hides the content and shows the cancelable progress dialog for the whole fetch
			// chain.
			viewIsLoading(true);

			PearsonApplication app = (PearsonApplication) getApplication();
			ActiveBook ab = app.getCurrentBook();
			
			long bookId = ab.getUserBook().getBook().getBookId();
			int bookEditionId = ab.getUserBook().getBook().getBookEditionId();
			// A book without an active course is requested with course id 0.
			int courseId = 0;
			if (ab.getActiveCourse() != null) {
				courseId = ab.getActiveCourse().getCourseId();
			}
			
			// Starts the chain: main collection, then setupWithMainCollection, then the languages
			// fetch and setupWithLanguages, then the entries fetch and setupWithBasketCollection,
			// and finally setupListView.
			AsyncTask<?, ?, ?> newTask = app.getDataStore().getMainCollectionForCurrentBook(bookId, bookEditionId, courseId, true, stash.mainCollectionCallback);
			addPendingTask(newTask);
			
		}
		
		// Only a restored stash has languages at this point; for a fresh one the button label is
		// set later by setupWithLanguages.
		if (stash.languages != null && stash.languages.size() > 0) {
			languageButton.setText(stash.languages.get(stash.selectedLanguage).getDescription());
		}
		
		languageButton.setOnClickListener(changeLanguage);
		listView.setFastScrollEnabled(true);
	}
	
	@Override
	public TouchOutsideDismissableDialog.Stash getStash() {
		return this.stash;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		

		// Starting the service as well as binding keeps it running after the unbind in onStop; the
		// bind delivers the instance to mediaPlayerServiceConnection.
		Intent intent = new Intent(this, MediaPlayerService.class);
		startService(intent);
		bindService(intent, mediaPlayerServiceConnection, BIND_AUTO_CREATE);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Rechecks connectivity on every return to the foreground; when offline, the alert's OK
		// button closes the glossary.
		isOffline();
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
	// Lets a rotation pass the whole stash, running callbacks included, to the next instance.
	return stash;
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
	    // Audio keeps playing across a rotation but stops when the activity really leaves the
	    // screen; the service is unbound in both cases because onStart binds again.
	    if (mediaPlayerService != null && !isChangingConfigurations()) {
	      mediaPlayerService.stopAudio();
	    }
	    unbindService(mediaPlayerServiceConnection);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Clear the callbacks' activity references so late results do not touch this destroyed
		// instance; a recreated activity sets them again in onCreate.
		if (stash.entriesCollectionCallback != null) {
			stash.entriesCollectionCallback.glossaryActivity = null;
		}
		
		if (stash.languagesFetchCallback != null) {
			stash.languagesFetchCallback.glossaryActivity = null;
		}
		
		if (stash.mainCollectionCallback != null) {
			stash.mainCollectionCallback.glossaryActivity = null;
		}
		
		if (stash.termFetchCallback != null) {
			stash.termFetchCallback.glossaryActivity = null;
		}
		
		// Only a real finish ends the loading state here; on a configuration change the dialog is
		// left for the next instance.
		if (isFinishing()) {
			viewIsLoading(false);
		}
	}
	
	private void setupAudioButtonForPlayingAudio(boolean playing) {
		audioButton.setBackgroundResource(playing ? R.drawable.glossary_audio_on : R.drawable.glossary_audio_off);
	}
	
	/**
	 * Returns true and shows a blocking alert when the data store reports offline; callers use the
	 * result to skip network work, and OK finishes the activity.
	 */
	public boolean isOffline() {
		boolean retVal = false;
		if (((PearsonApplication) getApplication()).getDataStore().isOffline()) {
			retVal = true;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	builder.setTitle(R.string.info);
	    	builder.setMessage(R.string.you_appear_to_be_offline_message);
	    	builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int which) {
	                GlossaryActivity.this.finish();
	            }
	        });
	    	AlertDialog alert = builder.create();
	    	alert.show();
		}
		return retVal;
	}
	
	/**
	 * Toggles playback: when nothing is playing and a url is set, it resolves the asset and plays
	 * it; otherwise it stops playback and resets the icon.
	 */
	private class TermAudioListener implements View.OnClickListener {
		public String url;
		
		public void setUrl(String url) {
			this.url = url;
		}
		public void onClick(View view) {
			
			Log.d(TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> Glossary audio button has been clicked");
			
			if (!isOffline()) {
				
			    if (mediaPlayerService != null) {
			    	// A relative audio path is prefixed with the book's mp3 path, and the result
			    	// is written back into url for later clicks.
			    	if (!url.contains("http://")) {
						url = ((PearsonApplication) getApplication()).getCurrentBook().getUserBook().getBook().getMp3Path() + url;
					}
			      if (!mediaPlayerService.isPlayingAudio() && !TextUtils.isEmpty(url)) {

			    	showAudioLoading(true);
					  
			        final PearsonApplication app = (PearsonApplication) getApplication();
			        // processUnknownAsset calls back with a playable location; the button shows
			        // the playing icon right away, while the spinner stays until the first
			        // progress report.
			        app.getDataStore().processUnknownAsset(url, new UnknownAssetResult() {
							public void processResult(final String location) {
								mediaPlayerService.playAudio(location, GlossaryActivity.this, null, 0);							}
						});
			        setupAudioButtonForPlayingAudio(true);
			        
			      } else {
			        mediaPlayerService.stopAudio();
			        setupAudioButtonForPlayingAudio(false);
			      }
			    }
				
			}
		}
	};

	@Override
	public void onMediaPlayerProgress(int duration, int playbackTime) {
		// The first progress report means playback has begun, so the spinner gives way to the
		// button; later reports change nothing because loadingAudio is already false.
		showAudioLoading(false);
	}

	@Override
	public void onMediaPlayerCompleted(Object key) {
		setupAudioButtonForPlayingAudio(false);
	}
	
	/**
	 * Switches between states. Loading hides the content, shows a cancelable progress dialog and
	 * stores a listener that finishes the activity on cancel. Loaded shows everything and
	 * dismisses the dialog found under PROGRESS_DIALOG.
	 */
	public void viewIsLoading(boolean isLoading) {
		
		if (isLoading) {
			
			if (!alreadyLoading) {
				alreadyLoading = true;
				stash.cancelWhileInProgressListener = new CancelDialogWhileInProgressListener(this);
				setAllVisibility(View.INVISIBLE);
				IndeterminateProgressDialogFragment.newInstance(R.string.loading, true).show(getFragmentManager(), PROGRESS_DIALOG);
			}
				
		} else {
			
			alreadyLoading = false;
			stash.cancelWhileInProgressListener = null;
			setAllVisibility(View.VISIBLE);
			
			IndeterminateProgressDialogFragment df = (IndeterminateProgressDialogFragment) getFragmentManager().findFragmentByTag(PROGRESS_DIALOG);
			// The dialog may already be gone after a recreation, and dismiss errors are ignored so
			// ending the load cannot crash.
			if (df != null && df.isAdded()) {
				try {
					df.dismiss();
				} catch (Exception e) {}
			}
			
		}
	}
	
	/**
	 * Builds the adapter, then opens the term whose link is in selectedLink. Without one it opens
	 * the entry at index 1, which is the first term under the first heading, because
	 * buildGlossaryList puts each heading before its children.
	 */
	public void setupListView() {
		
		Log.d(TAG, " > > > > > > > > > > > > > > > > > setting up listview");
		
		buildGlossaryList();
		
		BasketEntryListAdapter adapter = (BasketEntryListAdapter) listView.getAdapter();

		if (stash.selectedLink != null) {
			adapter.findBasketByLink(stash.selectedLink);
		} else {
			adapter.selectBasketAtIndex(1);
		}
		
		listView.setOnItemClickListener(new BasketEntryClickListener());
		// Loading ends on a later turn of the message queue, after the list has taken its new
		// data.
		listView.post(new Runnable() {
			public void run() {
				stash.viewIsLoading = false;
				viewIsLoading(false);
			}
		});
		
	}
	
	/**
	 * Flattens the two-level tree into display order, each top entry followed by its children,
	 * e.g. [A, Apple, Axis, B, Bond]. The first call creates the adapter, and later calls replace
	 * the adapter's contents.
	 */
	public void buildGlossaryList() {
		List<BasketEntry> glossaryTerms = new ArrayList<BasketEntry>();
		for(BasketEntry beLetter: stash.glossaryEntries) {
			glossaryTerms.add(beLetter);
			glossaryTerms.addAll(beLetter.getChildren());
		}
		if (listView.getAdapter() == null) {
			listView.setAdapter(new BasketEntryListAdapter(glossaryTerms));
		} else {
			BasketEntryListAdapter bela = (BasketEntryListAdapter) listView.getAdapter();
			bela.setEntries(glossaryTerms);
			bela.notifyDataSetChanged();
		}
	}
	
	public class BasketEntryClickListener implements AdapterView.OnItemClickListener {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			
			// Level-1 entries are not opened; a click on a deeper entry loads its term and moves
			// the highlight.
			if (!isOffline()) {
				BasketEntryListAdapter adapter = (BasketEntryListAdapter) listView.getAdapter();
				BasketEntry be = adapter.getItem(position);
				if (be.getLevel() != 1) {
					getGlossaryTerm(be);
					adapter.setSelected(position);
					adapter.notifyDataSetChanged();
				}
				
			}
		}
	}
	
	/**
	 * Shows the entry's cached term when its language matches the selected one; otherwise it
	 * fetches the definition by the entry's link value in that language. Either way the spinner is
	 * shown first, and displayGlossaryTerm hides it.
	 */
	public void getGlossaryTerm(BasketEntry be) {

		GlossaryTerm gt = be.getGlossaryTerm();
		String currentLanguage = stash.languages.get(stash.selectedLanguage).getLanguage();
		
		showGlossaryTermLoading(true);
		
		if (gt != null && gt.getLanguage().compareTo(currentLanguage) == 0) {
			displayGlossaryTerm(gt);
		} else {
			
			// Stored in the stash so that a rotation during the fetch can redirect the result to
			// the new instance.
			stash.termFetchCallback = new GlossaryTermFetchCallback(this, be);
			
			AsyncTask<?, ?, ?> newTask = ((PearsonApplication) getApplication()).getDataStore().getGlossaryDefinition(be.getLink().getValue(), stash.languages.get(stash.selectedLanguage).getLanguage(), stash.termFetchCallback);
			addPendingTask(newTask);
		}
	}
	
	private void showGlossaryTermLoading(boolean isLoading) {
		// Media views are hidden in both states; displayGlossaryTerm then decides whether the
		// image or the video icon is shown.
		int defaultVisibility = (isLoading ?  View.INVISIBLE : View.VISIBLE);
		
		termLoading.setVisibility((isLoading ?  View.VISIBLE : View.INVISIBLE));
		
		audioButton.setVisibility(defaultVisibility);
		termLabel.setVisibility(defaultVisibility);
		definitionLabel.setVisibility(defaultVisibility);
		
		mediaView.setVisibility(View.INVISIBLE);
		videoIcon.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Fills the term panel. It records the entry id as selectedLink so a restore reopens the same
	 * term, renders the definition as HTML, stops audio left over from the previous term, and sets
	 * up audio, image and video.
	 */
	public void displayGlossaryTerm(final GlossaryTerm gt) {
		
		showGlossaryTermLoading(false);
		
		if (gt != null) {
			
			stash.selectedLink = gt.getGlossaryEntryId();
			
			termLabel.setText(gt.getGlossaryTerm());
			
			String definition = gt.getDefinition();
			if (definition != null) {
				definitionLabel.setText(Html.fromHtml(definition));
			} else {
				definitionLabel.setText("");
			}
			
			if (mediaPlayerService != null) {
				mediaPlayerService.stopAudio();
			}
			// The value "0", like an empty string, means the term has no audio.
			if (!TextUtils.isEmpty(gt.getCompleteAudio()) && !gt.getCompleteAudio().equalsIgnoreCase("0")) {
				audioButton.setEnabled(true);
				audioButton.setVisibility(View.VISIBLE);
				setupAudioButtonForPlayingAudio(false);
				audioListener.setUrl(gt.getCompleteAudio());
			} else {
				audioButton.setEnabled(false);
				audioButton.setVisibility(View.INVISIBLE);
			}
			
			// Clearing the image and tag first keeps the previous term's picture from showing
			// while the new one loads.
			mediaView.setImageDrawable(null);
			mediaView.setTag(null);
			
			if (!TextUtils.isEmpty(gt.getMedia())) {
				
				// Link type 1 shows an inline image, and type 13 shows a video icon that opens
				// VideoViewActivity; any other type leaves both media views hidden.
				switch(gt.getLinkTypeId()) {
				
				case 1:
					
					final PearsonApplication app = (PearsonApplication) getApplication();
					
					videoIcon.setVisibility(View.GONE);
					mediaView.setVisibility(View.VISIBLE);
					// Reserves the size reported by the term before the bitmap arrives.
					mediaView.setMinimumWidth(gt.getMediaWidth());
					mediaView.setMinimumHeight(gt.getMediaHeight());
					
					// set glossary term as tag of image view
					mediaView.setTag(gt);
					
					// A relative media path is resolved against the book's image path.
					String url = gt.getMedia();
					if (!url.contains("http://")) {
						url = app.getCurrentBook().getUserBook().getBook().getImagePath() + url;
					}
								
					// The callback hides the spinner even when the location is null or the file is
					// missing, and in that case the image stays empty.
					showGlossaryTermLoading(true);
					
					app.getDataStore().processUnknownAsset(url, new UnknownAssetResult() {
						public void processResult(String location) {
							
							showGlossaryTermLoading(false);
							
							if (location != null) {
								final File imgFile = new  File(location);
								if(imgFile.exists()){
									Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
									mediaView.setImageBitmap(myBitmap);
									mediaView.setVisibility(View.VISIBLE);
								}
							}
						}
					});
					break;
					
				case 13:
					
					mediaView.setVisibility(View.GONE);
					videoIcon.setVisibility(View.VISIBLE);
					videoIcon.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							showGlossaryTermLoading(true);
							PearsonApplication app = (PearsonApplication) getApplication();
							// A throwaway Region of type 13 is used only to build the fully
							// qualified video url for the current book.
							Region temp = new Region();
							temp.setLinkTypeId(13);
							temp.setLinkUrl(gt.getMedia());
							String url = temp.getFullyQualifiedLinkUrl(app.getCurrentBook().getUserBook().getBook());
							app.getDataStore().processUnknownAsset(url, new UnknownAssetResult() {
								public void processResult(String location) {
									showGlossaryTermLoading(false);
									// The resolved location is passed to the player under the
									// "Asset Location" extra.
									Intent intent = new Intent(GlossaryActivity.this, VideoViewActivity.class);
									intent.putExtra("Asset Location", location);
									startActivity(intent);
								}
							});
						}
					});
				}
			} else {
				mediaView.setVisibility(View.GONE);
				videoIcon.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Ignores a repeated choice and any choice made while offline. Otherwise it enters the loading
	 * state, stores the index, relabels the button, makes the language the book's active one and
	 * refetches the entries of the basket of type 2; the result rebuilds the list through
	 * setupWithBasketCollection.
	 */
	public void setLanguage(int position) {
		if (stash.selectedLanguage != position && !isOffline()) {
			
			viewIsLoading(true);
			
			stash.selectedLanguage = position;
			languageButton.setText(stash.languages.get(stash.selectedLanguage).getDescription());
			String lang = stash.languages.get(stash.selectedLanguage).getLanguage();
		
			// set language in current book to newly selected language
			((PearsonApplication) getApplication()).getCurrentBook().setActiveLanguage(lang);
			
			Basket glossary = ((PearsonApplication) getApplication()).getCurrentBook().getBasketByType(2);
			GlossaryEntriesFetchCallback callback = new GlossaryEntriesFetchCallback(this);
			stash.entriesCollectionCallback = callback;
			
			AsyncTask<?, ?, ?> newTask = ((PearsonApplication) getApplication()).getDataStore().getBasketEntriesForBasket(callback, glossary.getId(), lang);
			addPendingTask(newTask);
			
		}
	}
	
	/**
	 * Refills the existing stash list in place. If several languages are marked default, the last
	 * one wins; if none is, selectedLanguage is left unchanged.
	 */
	public void addLanguages(List<Language> langList) {
		stash.languages.clear();
		for(int i=0;i<langList.size();i++) {
			Language l = langList.get(i);
			stash.languages.add(l);
			if (l.isDefault()) {
				stash.selectedLanguage = i;
			}
		}
	}
	
	/**
	 * With exactly one language the picker is removed (GONE, listener cleared), whatever
	 * visibility was requested.
	 */
	public void setAllVisibility(int visibility) {
		titleLabel.setVisibility(visibility);
		if (stash.languages != null && stash.languages.size() == 1) {
			languageButton.setOnClickListener(null);
			languageButton.setVisibility(View.GONE);
		} else {
			languageButton.setVisibility(visibility);
		}
		glossaryContent.setVisibility(visibility);
	}
	
	/**
	 * Finishes the activity when the loading dialog is cancelled; it is static and keeps a
	 * reassignable activity reference so it can sit in the stash across recreations.
	 */
	private static class CancelDialogWhileInProgressListener implements DialogInterface.OnCancelListener {
		
		public GlossaryActivity glossaryActivity;
		
		public CancelDialogWhileInProgressListener(GlossaryActivity activity) {
			glossaryActivity = activity;
		}
		
		@Override
		public void onCancel(DialogInterface dialog) {
			glossaryActivity.finish();
		}
		
	}
	
	/**
	 * Caches a non-null collection, so a null result keeps any earlier one, and forwards the
	 * result only while an activity is attached.
	 */
	public static class GlossaryMainCollectionCallback extends MainCollectionFetchCallback {
		
		public GlossaryActivity glossaryActivity;
		private com.melvivik.android.etext.model.Basket.BasketCollection basketCollection;
		
		public GlossaryMainCollectionCallback(GlossaryActivity activity) {
			this.glossaryActivity = activity;
		}
		
		@Override
		public void mainCollectionFetchCompleted(com.melvivik.android.etext.model.Basket.BasketCollection collection) {
			
			if (collection != null) {
				basketCollection = collection;
			}
			
			if (glossaryActivity != null && basketCollection != null) {
				glossaryActivity.setupWithMainCollection(collection);
			}
		}
	}
	
	/**
	 * Same pattern for the languages list: keeps the last non-null list and forwards it to
	 * setupWithLanguages only while an activity is attached.
	 */
	public static class GlossaryLanguagesFetchCallback extends LanguagesFetchCallback {
	
        public GlossaryActivity glossaryActivity;
		private List<Language> languageList;
		
		public GlossaryLanguagesFetchCallback(GlossaryActivity activity) {
			this.glossaryActivity = activity;
		}
		
		@Override
		public void glossaryLanguagesFetchCompleted(List<Language> languageList) {
			
			if (languageList != null) {
				this.languageList = languageList;
			}
			
			if (glossaryActivity != null && this.languageList != null) {
				glossaryActivity.setupWithLanguages(this.languageList);
			}
		}
	};

	/**
	 * Stores the collection as the current book's root baskets before the languages fetch, because
	 * setupWithLanguages then looks up the basket of type 2 on the current book. The finished
	 * main-collection callback is dropped from the stash.
	 */
	public void setupWithMainCollection(com.melvivik.android.etext.model.Basket.BasketCollection collection) {
		((PearsonApplication) getApplication()).getCurrentBook().setRootBaskets(collection);
		
		stash.languagesFetchCallback = new GlossaryLanguagesFetchCallback(this);
		
		stash.mainCollectionCallback = null;
		
		AsyncTask<?, ?, ?> newTask = ((PearsonApplication) getApplication()).getDataStore().getGlossaryLanguages(
				GlossaryActivity.this.stash.languagesFetchCallback);
		addPendingTask(newTask);
	}
	
	/**
	 * Keeps the last non-null entries collection and forwards it to setupWithBasketCollection only
	 * while an activity is attached.
	 */
	public static class GlossaryEntriesFetchCallback extends BasketEntriesFetchCallback {
		
		public GlossaryActivity glossaryActivity;
		private Basket.BasketCollection basketCollection;
		
		public GlossaryEntriesFetchCallback(GlossaryActivity activity) {
			this.glossaryActivity = activity;
		}
		
		@Override
		public void basketCollectionFetchCompleted(Basket.BasketCollection collection) {
			
			if (collection != null) {
				basketCollection = collection;
			}
			
			if (glossaryActivity != null && basketCollection != null) {
				glossaryActivity.setupWithBasketCollection(basketCollection);
			}
		}
	};

	/**
	 * Reads the collection's first basket. No basket, no entries, or a single entry without
	 * children counts as a failed fetch, and loading ends with nothing listed. Otherwise the
	 * entries and the collection go into the stash, which is what lets a restored onCreate skip
	 * fetching, and the list is built.
	 */
	public void setupWithBasketCollection(Basket.BasketCollection collection) {
		stash.entriesCollectionCallback = null;
		Basket tempGlossary = collection.getBaskets().get(0);
		if (tempGlossary == null || tempGlossary.getEntries() == null || (tempGlossary.getEntries().size() == 1 && (tempGlossary.getEntries().get(0).getChildren() == null || tempGlossary.getEntries().get(0).getChildren().size() == 0))) {
			Log.e(TAG, "Couldn't fetch basket.");
			stash.viewIsLoading = false;
			viewIsLoading(false);
		} else {
			stash.glossaryEntries = tempGlossary.getEntries();
			stash.glossaryCollection = collection;
			Log.d(TAG, "Fetched basket contents successfully. Number of entries: " + stash.glossaryEntries.size());
			
			setupListView();	
		}
	}
	
	/**
	 * Acts only on a real change of loadingAudio, so repeated calls with the same value leave the
	 * views untouched.
	 */
	private void showAudioLoading(boolean isLoading) {
		if (isLoading && !loadingAudio) {
			loadingAudio = true;
			audioButton.setVisibility(View.INVISIBLE);
			audioLoading.setVisibility(View.VISIBLE);
		} else if (!isLoading && loadingAudio) {
			loadingAudio = false;
			audioButton.setVisibility(View.VISIBLE);
			audioLoading.setVisibility(View.INVISIBLE);
			
		}
	}
	
	public void setupWithLanguages(List<Language> languageList) {
		setupWithLanguages(languageList, true);
	}
	
	/**
	 * Languages are copied only into an empty stash list, so a restored list and its selection are
	 * kept. When shouldChainCallback is false, on the restore path, nothing is fetched.
	 */
	public void setupWithLanguages(List<Language> languageList, boolean shouldChainCallback) {
		if (languageList != null) {
			
			if (stash.languages.size() == 0) {
				addLanguages(languageList);
			}
			
			Basket glossary = ((PearsonApplication) getApplication()).getCurrentBook().getBasketByType(2);
			
			// only go on to fetch the glossary entries when asked to
			if (shouldChainCallback) {
				
				// Fallback for an unset selection: the last default language, else index 0; e.g.
				// [en, es(default)] gives 1 and a list with no default gives 0.
				if (stash.selectedLanguage < 0) {
					for(int i=0;i<stash.languages.size();i++) {
						if (stash.languages.get(i).isDefault()) {
							stash.selectedLanguage = i;
						}
					}
					if (stash.selectedLanguage < 0 && stash.languages.size() > 0) {
						stash.selectedLanguage = 0;
					}
				}
				
				if (stash.languages != null && stash.languages.size() > 0) {
					languageButton.setText(stash.languages.get(stash.selectedLanguage).getDescription());
				}
				
				AsyncTask<?, ?, ?> newTask = ((PearsonApplication) getApplication()).getDataStore().getBasketEntriesForBasket(new GlossaryEntriesFetchCallback(this), glossary.getId(), stash.languages.get(stash.selectedLanguage).getLanguage());
				addPendingTask(newTask);
			}
		}
		// Runs even when languageList is null, so the finished languages callback is always
		// dropped from the stash.
		stash.languagesFetchCallback = null;
	}
	
	/**
	 * Stores the bound service and registers this activity for its progress and completion events.
	 */
	private ServiceConnection mediaPlayerServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			MediaPlayerService.MediaPlayerBinder binder = (MediaPlayerService.MediaPlayerBinder) service;
			mediaPlayerService = binder.getService();
			mediaPlayerService.setMediaPlayerProgressListener(GlossaryActivity.this);
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			mediaPlayerService = null;
		}

	};

	/**
	 * Keeps its own copy of the entries, which getItem and getCount read, so setEntries followed
	 * by notifyDataSetChanged refreshes the list. The highlight starts at index 1 to match
	 * setupListView's default selection.
	 */
	public class BasketEntryListAdapter extends ArrayAdapter<BasketEntry> {

		private List<BasketEntry> basketEntries;
		private int selected;
		private int rootLevel;

		public BasketEntryListAdapter(List<BasketEntry> basketEntries) {
			super(GlossaryActivity.this, R.layout.basket_list_item_view, R.id.basket_list_view_item_title, basketEntries);
			this.basketEntries = new ArrayList<BasketEntry>();
			this.basketEntries.addAll(basketEntries);
			selected = 1;
			// Requires a non-empty list, because the root level for indentation comes from the
			// first entry.
			rootLevel = basketEntries.get(0).getLevel();
		}
		
		public void setEntries(List<BasketEntry> list) {
			basketEntries.clear();
			basketEntries.addAll(list);
			rootLevel = basketEntries.get(0).getLevel();
		}
		
		public void setSelected(int position) {
			selected = position;
		}

		@Override
		public BasketEntry getItem(int position) {
			return basketEntries.get(position);
		}

		@Override
		public int getCount() {
			return basketEntries.size();
		}
		
		/**
		 * Matches on GUID, ignoring case, and returns the first match or null.
		 */
		public BasketEntry findBasketByMasterTerm(String masterTerm) {
			BasketEntry be = null;
			for(int i=0;i<basketEntries.size();i++) {
				be = basketEntries.get(i);
				if (be.getGuid().equalsIgnoreCase(masterTerm)) {
					return be;
				}
			}
			return null;
		}
		
		/**
		 * Selects, highlights and opens every entry whose link value matches, ignoring case; with
		 * no match nothing is selected or loaded.
		 */
		public void findBasketByLink(String linkValue) {
			for(int i=0;i<basketEntries.size();i++) {
				BasketEntry be = basketEntries.get(i);
				if (be.getLink() != null && be.getLink().getValue() != null && be.getLink().getValue().equalsIgnoreCase(linkValue)) {
					listView.setSelection(i);
					selected = i;
					getGlossaryTerm(be);
				}
			}
		}
		
		public void selectBasketAtIndex(int position) {
			BasketEntry be = basketEntries.get(position);
			getGlossaryTerm(be);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			if (convertView  == null) {
				convertView = getLayoutInflater().inflate(R.layout.basket_list_item_view, null);
			}
			
			// A recycled row is recoloured every time, so a reused row never keeps an old
			// highlight.
			if (position == selected) {
				convertView.setBackgroundColor(Color.LTGRAY);
			} else {
				convertView.setBackgroundColor(Color.TRANSPARENT);
			}
			
			BasketEntry be = getItem(position);
			
			TextView text = (TextView) convertView.findViewById(R.id.basket_list_view_item_title);
			text.setTag(be);
			// E.g. with a root level of 1, headings get 0 px of left padding and their level-2
			// terms get 10 px.
			int paddingLeft = (be.getLevel() - rootLevel) * 10;
			text.setPadding(paddingLeft, text.getPaddingTop(), text.getPaddingRight(), text.getPaddingBottom());
			text.setText(be.getName());
			
			// Entries with children are headings, shown in bold and disabled so they cannot be
			// selected.
			if (be.getChildren() != null && be.getChildren().size() > 0) {
				convertView.setClickable(false);
				convertView.setEnabled(false);
				text.setTypeface(Typeface.DEFAULT_BOLD);
			} else {
				text.setTypeface(Typeface.DEFAULT);
			}

			return convertView;
		}
		
	}
	
	// image download callbacks
	
    @Override
	public void onImageReceived(final SimpleImageDownloader.ImageRequest request, final Bitmap image) {
    	// Applies the bitmap only if the request's Pair tag names the term still tagged on the
    	// target view, so a late image for a term no longer shown is dropped; the view is updated
    	// on the UI thread.
    	Object tag = request.getTag();
		if (tag instanceof Pair) {
			@SuppressWarnings("unchecked")
			final Pair<GlossaryTerm, ImageView> pair = (Pair<GlossaryTerm, ImageView>) tag;
			if (pair.first.equals(pair.second.getTag())) {
				
				runOnUiThread(new Runnable() {
    	    		@Override
    	    		public void run() {
    	    		    pair.second.setImageDrawable(new BitmapDrawable(image));
    	    		}
    			});
				
			}
		}
	}

	@Override
	public void onImageError(final SimpleImageDownloader.ImageRequest request, final Exception e) {
		Log.e(TAG, "Could not download glossary image at url " + request.getUrl(), e);
	}

	/**
	 * On a null result it shows a dialog: yes retries getGlossaryTerm for the same entry, and no
	 * only hides the spinner. A term is shown only while an activity is attached.
	 */
	public class GlossaryTermFetchCallback {
		public GlossaryActivity glossaryActivity;
		private BasketEntry be;
		
		public GlossaryTermFetchCallback(GlossaryActivity activity, BasketEntry be) {
			this.glossaryActivity = activity;
			this.be = be;
		}
		
		public void glossaryTermFetchCompleted(GlossaryTerm gt) {
			
			Log.d(TAG, "fetch finished");
			
			if (gt == null) {
				
				AlertDialog.Builder builder = new AlertDialog.Builder(GlossaryActivity.this);
				builder.setTitle(getString(R.string.error_generic_title));
				builder.setMessage(getString(R.string.glossary_term_fetch_failed));
				builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						getGlossaryTerm(be);
					}
				});
				builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						termLoading.setVisibility(View.INVISIBLE);
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
				
			} else if (glossaryActivity != null) {
				findAndDisplayGlossaryTerm(gt);
			}			
		}
	}
	
	/**
	 * Caches the fetched term on its list entry, found by master term, only if none is cached yet,
	 * so getGlossaryTerm can reuse it; it then shows the term and clears the stash's fetch
	 * callback.
	 */
	public void findAndDisplayGlossaryTerm(GlossaryTerm gt) {
		BasketEntryListAdapter adapter = (BasketEntryListAdapter)listView.getAdapter();
		BasketEntry be = adapter.findBasketByMasterTerm(gt.getMasterTerm());
		if (be != null && be.getGlossaryTerm() == null) {
			be.setGlossaryTerm(gt);
		}
		displayGlossaryTerm(gt);
		stash.termFetchCallback = null;
	}
	
	/**
	 * Everything retained across recreation: the in-flight callbacks, whether the view is still
	 * loading, the fetched entries and collection, the languages with the selected index (-1
	 * before any choice), and the link of the term to show.
	 */
	private static class Stash extends TouchOutsideDismissableDialog.Stash {
		private CancelDialogWhileInProgressListener cancelWhileInProgressListener;
		private GlossaryTermFetchCallback termFetchCallback;
		private GlossaryEntriesFetchCallback entriesCollectionCallback;
		private GlossaryLanguagesFetchCallback languagesFetchCallback;
		private GlossaryMainCollectionCallback mainCollectionCallback;
		private boolean viewIsLoading;
		private List<BasketEntry> glossaryEntries;
		private Basket.BasketCollection glossaryCollection;
		private List<Language> languages;
		private int selectedLanguage;
		private String selectedLink;
	};
	
}
