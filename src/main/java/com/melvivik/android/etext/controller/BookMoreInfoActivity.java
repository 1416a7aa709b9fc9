/*
 * Shows one book's details and its chapter list, and lets the user queue each chapter's text and
 * media for offline download, delete what is already stored, and change the offline course.
 * onCreate reads the book from intent extras, sets up the header, the buttons and the select-all
 * boxes, then starts cursor loader 2. onLoadFinished builds a MoreInfoSimpleCursorAdapter whose
 * ViewBinder draws every row from shared state: the selection sets, the sets of chapters being
 * downloaded, the progress maps and the offline-status maps from DataStore. "Download selected"
 * adds one retained headless fragment per chapter; its progress task reports to updateProgressBar
 * and, when done, to onChapterDownloadCompleted, which launches queued media downloads once no
 * chapter is left running. Connectivity receivers reload the list and redo button state, and
 * Cancel All, the back key or a touch outside the window cancel the running fragments.
 */
package com.melvivik.android.etext.controller;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ListActivity;
import android.app.LoaderManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.melvivik.android.etext.PearsonException;
import com.melvivik.android.etext.R;
import com.melvivik.android.etext.analytics.GAManager;
import com.melvivik.android.etext.database.user.LeaveApplicationAlertDialog;
import com.melvivik.android.etext.datastore.DataStore;
import com.melvivik.android.etext.datastore.DataStoreProgressTask;
import com.melvivik.android.etext.datastore.SimpleImageDownloader;
import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.model.CanadianProxy;
import com.melvivik.android.etext.model.Course;
import com.melvivik.android.etext.model.UserBook;
import com.melvivik.android.etext.util.Log;
import com.melvivik.android.etext.webservice.callbacks.ActiveCourseCallback;
import com.melvivik.android.etext.webservice.callbacks.CourseListCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Acts as the loader callback for the chapter cursor and as the image receiver for the book
 * thumbnail that onCreate requests.
 */
public class BookMoreInfoActivity extends ListActivity implements LoaderManager.LoaderCallbacks<Cursor>, SimpleImageDownloader.ImageReceiver {
	private static final String TAG = "Book More Info Activity";

	/**
	 * 'Should I shot this activity presenting the Download Manager'
	 */
	public static final String EXTRA_DOWNLOAD_MANAGER = "DOWNLOAD_MANAGER";

	/**
	 * Stays null until the first non-empty load (or any offline load) reaches onLoadFinished, so
	 * every notifyDataSetChanged call checks it first.
	 */
	private MoreInfoSimpleCursorAdapter mAdapter;
	/**
	 * Taken from the "SubscriptionStatus" extra, default 0. The value 1 shows the expiring label
	 * and the renew button; 2 shows the expired layout, hides the list and keeps the chapter
	 * loader from starting.
	 */
	private int subscriptionStatus;
	private String expirationDate;
	private String bookServerUrl;

	private RelativeLayout chapters;
	private FrameLayout bookNotProvisionedLayout;
	private FrameLayout booksubscriptionexpiredLayout;

	/**
	 * Stays 0 until a stored course is found in onCreate; MoreInfoCourseCallback treats 0 as "no
	 * course chosen yet" and then picks a default course.
	 */
	private int offlineCourseId;
	/**
	 * Filled only by MoreInfoCourseCallback; offlineCourseListener sizes its dialog from this
	 * list, and it is attached to the button only after the list is assigned.
	 */
	private List<Course> courses;
	/**
	 * Holds bookid, bookeditionid and bookserverurl for loader 2, and is reused unchanged by
	 * refreshChapterList when it restarts that loader.
	 */
	private Bundle loaderArgs;
	private ProgressBar progressBar;
	private long bookId;
	private int bookEditionId;
	private ImageView imageView;
	private int userBookId;

	LinearLayout chapterHeadings;
	CheckBox selectTextAllCheckbox;
	CheckBox selectMediaoAllCheckbox;
	TextView mediaTxt;
	TextView totalSpaceAvailable;
	TextView totalSpaceRequired;
	TextView totalSpaceAvailableTxt;
	TextView totalSpaceRequiredTxt;
	TextView cancelAllDownload;

	private TextView bookIdLabel;
	private TextView offlineCourseButton;
	private TextView downloadInstructions;
	private TextView syncPersonalizations;
	private TextView updateLabel;
	TextView downloadSelectedContent;
	View dividerLine1;
	View dividerLine2;
	RelativeLayout chapterDownloadProgressLayout;
	RelativeLayout mediaDownloadProgressLayout;

	private String subscriptionUrl;
	/**
	 * From the "isdownloadable" extra; onCreate forces it to false when the subscription status is
	 * 2, which hides the checkboxes and shows the not-provisioned layout.
	 */
	private boolean isDownloadable;
	/**
	 * When false, the media header, the media checkboxes and the media size column are kept
	 * invisible.
	 */
	private boolean isAssetDownloadable;

	/**
	 * The application-wide DataStore, shared with every download and sync fragment this activity
	 * creates.
	 */
	protected DataStore mDataStore;
	/**
	 * True while chapter downloads are being started or running; new chapter downloads and queued
	 * media starts check it. onChapterDownloadCompleted and onChapterDownloadCanceled reset it.
	 */
	protected Boolean downloadingChapter = false;
	protected Boolean downloadingMedia = false;
	/**
	 * Set only when a partially downloaded chapter is resumed from its row. It stops
	 * onChapterDownloadCompleted from launching queued media for that one completion, then gets
	 * reset.
	 */
	protected Boolean isChapterDownloadResumed = false;

	/**
	 * Offline status per chapter id, fetched from DataStore. It is reloaded after each chapter
	 * download finishes, and entries are removed when a chapter is deleted. A missing id reads as
	 * null, so it compares unequal to every status.
	 */
	protected Map<Integer, DataStore.OfflineStatus> chaptersAvailableOffline = null;
	protected Map<Integer, DataStore.OfflineStatus> mediaAvailableOffline = null;
	/**
	 * Every _id seen in the cursor; the select-all handlers iterate it. As a set, it ignores
	 * repeats when the adapter is rebuilt after a reload.
	 */
	protected HashSet<Integer> allChapterIds = new HashSet<Integer>();
	/**
	 * Chapter ids queued for a text download. Each id leaves the set when its download completes,
	 * and the set is cleared on Cancel All, on back and on a touch outside the window.
	 */
	protected HashSet<Integer> chaptersSelected = new HashSet<Integer>();
	protected HashSet<Integer> mediaDownloadSelected = new HashSet<Integer>();
	/**
	 * Ids with a running chapter fragment. While this set or mediaDownloading is non-empty, taps
	 * on checkboxes and select-all are ignored, and rows show progress in place of the checkbox.
	 */
	protected HashSet<Integer> chaptersDownloading = new HashSet<Integer>();
	protected HashSet<Integer> mediaDownloading = new HashSet<Integer>();
	/**
	 * Running download fragments keyed by chapter id, so the per-row cancel icon can find its
	 * fragment; the map is cleared once no chapter is downloading.
	 */
	protected HashMap<Integer, ChapterDownloadFragment> downloadFragments = new HashMap<Integer, ChapterDownloadFragment>();
	protected HashMap<Integer, MediaDownloadFragment> mediaFragments = new HashMap<Integer, MediaDownloadFragment>();

	/**
	 * Latest percentage each task reported. The previous-progress map below holds the value last
	 * animated to, so each rebind animates from old to new.
	 */
	protected HashMap<Integer, Integer> chapterDownloadProgress = new HashMap<Integer, Integer>();
	protected HashMap<Integer, Integer> previousDownloadProgress = new HashMap<Integer, Integer>();
	protected HashMap<Integer, Integer> chapterMediaProgress = new HashMap<Integer, Integer>();
	protected HashMap<Integer, Integer> previousMediaProgress = new HashMap<Integer, Integer>();

	/**
	 * Sizes parsed from the cursor's pagepdfsize and mediasize columns, with 0 when a value is
	 * missing or unparsable; used to total the space required and to skip chapters that have no
	 * media.
	 */
	protected HashMap<Integer, Float> chaptersSizes = new HashMap<Integer, Float>();
	protected HashMap<Integer, Float> mediaSizes = new HashMap<Integer, Float>();

	/**
	 * Set by onBackPressed so that onStop cancels downloads only when the activity is left with
	 * the back key, not when it is merely hidden.
	 */
	private boolean isBackButtonPressed = false;


	/**
	 * Sets up every view and listener before the loader and course callbacks can run, because
	 * those callbacks read the fields assigned here.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Window window = this.getWindow();
		// requestFeature must be called before setContentView
		window.requestFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.bookshelf_more_info);
		// Applies the custom title layout, which only takes effect once the content view is set.
		window.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.bookshelf_more_info_title);

		this.bookNotProvisionedLayout = (FrameLayout) this.findViewById(R.id.book_not_provisioned_layout);
		this.booksubscriptionexpiredLayout = (FrameLayout) this.findViewById(R.id.bookshelf_book_cell_subscription_expired);
		this.offlineCourseButton = (TextView) this.findViewById(R.id.more_info_offline_course);
		this.downloadInstructions = (TextView) this.findViewById(R.id.downloadInstructions);
		this.updateLabel = (TextView) this.findViewById(R.id.updateLabel);
		this.chapters = (RelativeLayout) this.findViewById(R.id.chapters);
		this.bookIdLabel = (TextView) this.findViewById(R.id.book_more_info_bookid);
		this.progressBar = (ProgressBar) this.findViewById(R.id.progress);
		this.syncPersonalizations = (TextView) this.findViewById(R.id.syncPersonalizations);

		TextView title = (TextView) this.findViewById(R.id.bookshelf_more_info_title);
		this.chapterHeadings = (LinearLayout) this.findViewById(R.id.chapter_headings);
		// Both select-all boxes live inside the chapter headings row, so they are looked up
		// through that layout.
		this.selectTextAllCheckbox = (CheckBox) this.chapterHeadings.findViewById(R.id.select_text_all_checkBox);
		this.selectMediaoAllCheckbox = (CheckBox) this.chapterHeadings.findViewById(R.id.select_media_all_checkBox);
		this.totalSpaceAvailable = (TextView) this.findViewById(R.id.space_available);
		this.totalSpaceRequired = (TextView) this.findViewById(R.id.space_required);

		this.totalSpaceAvailableTxt = (TextView) this.findViewById(R.id.total_space_available);
		this.totalSpaceRequiredTxt = (TextView) this.findViewById(R.id.total_space_required);

		this.chapterDownloadProgressLayout = (RelativeLayout) this.findViewById(R.id.progress_bar_layout_chapter);
		this.mediaDownloadProgressLayout = (RelativeLayout) this.findViewById(R.id.progress_bar_layout_media);
		this.mediaTxt = (TextView) this.findViewById(R.id.media_size);

		dividerLine1 = this.findViewById(R.id.line1);
		dividerLine2 = this.findViewById(R.id.line2);

		boolean equalsDownloadManager = this.getIntent().getBooleanExtra(EXTRA_DOWNLOAD_MANAGER, false);
		if (equalsDownloadManager) {
			title.setText(R.string.book_more_info_activity_download_title);
			GAManager.sendEvent("Book", "Download Manager accessed", "Download Manager");
		}
		else {
			title.setText(R.string.book_more_info_activity_more_info_title);
		}

		this.mDataStore = ((PearsonApplication) this.getApplication()).getDataStore();

		Intent intent = this.getIntent();
		this.userBookId = intent.getIntExtra("USER_BOOK_ID", 0);
		String bookTitle = intent.getStringExtra("BOOK_TITLE");
		String authorsString = intent.getStringExtra("AUTHORS");
		String bookEdition = intent.getStringExtra("EDITION");
		this.isDownloadable = intent.getBooleanExtra("isdownloadable", false);
		this.isAssetDownloadable = intent.getBooleanExtra("isAssetsDownloadable", false);
		// With no asset downloads, the media column header and its select-all box are hidden from
		// the start.
		if (!this.isAssetDownloadable) {
			this.mediaTxt.setVisibility(View.INVISIBLE);
			this.selectMediaoAllCheckbox.setVisibility(View.INVISIBLE);
		}

		TextView titleView = (TextView) this.findViewById(R.id.bookshelf_book_cell_title);
		titleView.setText(bookTitle);
		// A null title leaves the TextView with empty text, so a missing extra hides the view in
		// the same way an empty one does.
		if (titleView.length() == 0) {
			titleView.setVisibility(View.GONE);
		} else {
			titleView.setVisibility(View.VISIBLE);
		}

		TextView authorView = (TextView) this.findViewById(R.id.bookshelf_book_cell_author);
		// Semicolon-separated authors are shown with commas, e.g. "A;B" becomes "A,B". A null
		// extra leaves the view as the layout defines it.
		if (authorsString != null) {
			String formattedAuthorString = authorsString.replace(";", ",");
			authorView.setText(formattedAuthorString);
			if (formattedAuthorString.length() == 0) {
				authorView.setVisibility(View.GONE);
			} else {
				authorView.setVisibility(View.VISIBLE);
			}
		}

		TextView editionView = (TextView) this.findViewById(R.id.bookshelf_book_cell_edition);
		if (bookEdition != null) {
			editionView.setText(bookEdition);
			if (bookEdition.length() == 0) {
				editionView.setVisibility(View.GONE);
			} else {
				editionView.setVisibility(View.VISIBLE);
			}
		}

		TextView subscriptionLabel = (TextView) this.findViewById(R.id.bookshelf_book_cell_subscription);
		this.subscriptionStatus = this.getIntent().getIntExtra("SubscriptionStatus", 0);
		this.expirationDate = this.getIntent().getStringExtra("expirationdate");

		int statusid = this.getIntent().getIntExtra("StatusId", 0);
		// Status id 6 takes precedence over the subscription switch below: it shows the locked
		// label and swaps the chapter area for the update label.
		if(statusid == 6){
			subscriptionLabel.setVisibility(View.VISIBLE);
			subscriptionLabel.setText(R.string.bookshelf_more_info_locked);
			this.downloadInstructions.setVisibility(View.GONE);
			this.chapters.setVisibility(View.GONE);
			this.updateLabel.setVisibility(View.VISIBLE);
		}
		else{
			// Status 1 shows the label with the expiration date formatted into its string; status
			// 2 hides the list and the space figures and disables the course and sync buttons; any
			// other value hides the label.
			switch (this.subscriptionStatus) {
			case 1:
				subscriptionLabel.setVisibility(View.VISIBLE);
				subscriptionLabel.setText(String.format(this.getString(R.string.bookshelf_more_info_subscription_expiring), this.expirationDate));
				break;

			case 2:
				this.booksubscriptionexpiredLayout.setVisibility(View.VISIBLE);
				this.getListView().setVisibility(View.INVISIBLE);
				this.offlineCourseButton.setEnabled(false);
				this.syncPersonalizations.setEnabled(false);
				this.totalSpaceAvailable.setVisibility(View.INVISIBLE);
				this.totalSpaceRequired.setVisibility(View.INVISIBLE);
				this.totalSpaceAvailableTxt.setVisibility(View.INVISIBLE);
				this.totalSpaceRequiredTxt.setVisibility(View.INVISIBLE);
				break;

			default:
				subscriptionLabel.setVisibility(View.GONE);
				break;
			}
		}

		this.subscriptionUrl = this.getIntent().getStringExtra("SubscriptionUrl");

		boolean isCanadian = ((PearsonApplication) this.getApplication()).isCanadian();
		// For each key of CanadianProxy.SubscriptionUrlMapping found in the URL, every occurrence
		// is replaced by its mapped value. Several keys can apply in turn, in the key set's
		// iteration order.
		if (isCanadian && (this.subscriptionUrl != null)) {
			Set<String> keys = CanadianProxy.SubscriptionUrlMapping.keySet();
			for (String key : keys) {
				if (this.subscriptionUrl.contains(key)) {
					String mappedUrl = CanadianProxy.SubscriptionUrlMapping.get(key);
					if (mappedUrl != null) {
						this.subscriptionUrl = this.subscriptionUrl.replace(key, mappedUrl);
					}
				}
			}
		}
		
		// Shows free space on the data partition, formatted by formatSize.
		this.totalSpaceAvailable.setText(getAvailableInternalMemorySize());
		this.cancelAllDownload = (TextView)this.findViewById(R.id.cancelAllDownloads);
		// Cancels and removes every attached chapter and media fragment, drops both selections so
		// the required space shows 0.00 MB, and rebinds the rows.
		this.cancelAllDownload.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				for (ChapterDownloadFragment df : downloadFragments.values()) {
					if (df.isAdded()) {
						df.CancelDownload();
						getFragmentManager().beginTransaction().remove(df).commit();
					}
				}
				for (MediaDownloadFragment mf : mediaFragments.values()) {
					if (mf.isAdded()) {
						mf.CancelDownload();
						getFragmentManager().beginTransaction().remove(mf).commit();
					}
				}
				if ((chaptersSelected != null) && !chaptersSelected.isEmpty()) {
					chaptersSelected.clear();
				}
				if ((mediaDownloadSelected != null) && !mediaDownloadSelected.isEmpty()) {
					mediaDownloadSelected.clear();
				}
				updateSpaceRequired();
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
				getListView().invalidate();
			}
		});
		// Starts disabled; updateDmUI enables it only while some download is running.
		this.cancelAllDownload.setEnabled(false);
		this.downloadSelectedContent = (TextView)this.findViewById(R.id.downloadSelectedContent);
		// These run after cancelAllDownload and downloadSelectedContent are looked up, because
		// setupSubscriptionButton changes their visibility.
		this.setupSubscriptionButton();
		this.setupDownloadSelectedContentButton();
		this.setupSelectAllCheckBox();

		this.bookServerUrl = this.getIntent().getStringExtra("bookserverurl");
		// The active book for this user book feeds the thumbnail request, the course list request
		// and the personalization sync.
		ActiveBook ab = this.mDataStore.getActiveBook(this.userBookId);
		this.imageView = (ImageView) this.findViewById(R.id.bookshelf_book_cell_image);
		// The bitmap arrives later through onImageReceived, which sets it on the ImageView carried
		// as the request's tag.
		this.mDataStore.downloadBookThumbnail(ab.getUserBook(), this.imageView, this);

		this.loaderArgs = new Bundle();

		this.bookId = this.getIntent().getLongExtra("bookid", 0);
		this.bookEditionId = this.getIntent().getIntExtra("bookeditionid", 0);

		this.bookIdLabel.setText(this.getString(R.string.book_id) + ": " + Long.toString(this.bookId));

		// A course stored earlier for this book and edition sets offlineCourseId and the button
		// label before the online course list arrives.
		Course course = this.mDataStore.loadCourse(this.bookId, this.bookEditionId);
		if (course != null) {
			this.offlineCourseId = course.getCourseId();
			String courseName = course.getCourseNameForDisplay(this);

			if (TextUtils.isEmpty(courseName)) {
				this.offlineCourseButton.setText(R.string.course_name_not_available);
			} else {
				this.offlineCourseButton.setText(this.getString(R.string.bookshelf_more_info_offline_course) + ": " + courseName);
			}
		}

		this.loaderArgs.putLong("bookid", this.bookId);
		this.loaderArgs.putInt("bookeditionid", this.bookEditionId);
		this.loaderArgs.putString("bookserverurl", this.bookServerUrl);

		// Loader 2 runs only for downloadable books whose status is not 2. Otherwise the spinner
		// is hidden and isDownloadable is forced false, so later visibility checks treat the book
		// as not downloadable.
		if ((this.subscriptionStatus != 2) && this.isDownloadable) {
			Log.d(TAG, "MoreInfo.onCreate calling the chapter thing\n\tbookeditionid: " + String.valueOf(this.loaderArgs.getInt("bookeditionid", 0)));
			this.getLoaderManager().initLoader(2, this.loaderArgs, this);
		} else {
			this.isDownloadable = false;
			this.progressBar.setVisibility(View.GONE);
		}

		// The course list is fetched only online; its callback labels the button and attaches the
		// course picker.
		if (this.mDataStore.isOffline()) {
			this.offlineCourseButton.setEnabled(false);
		} else {
			this.mDataStore.getMyCourses(new MoreInfoCourseCallback(), ab.getUserBook());
		}

		if (this.mDataStore.isOffline()) {
			this.syncPersonalizations.setEnabled(false);
		}
		// Kept final so the sync click listener can capture it.
		final UserBook userBook = ab.getUserBook();
		this.syncPersonalizations.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SyncPersonalizationsFragment.newInstance(BookMoreInfoActivity.this.mDataStore, userBook).show(BookMoreInfoActivity.this.getFragmentManager(), null);
			}
		});
		
		if (!this.isDownloadable || this.mDataStore.isOffline()) {
			this.downloadInstructions.setVisibility(View.GONE);
		}		
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registered here and unregistered in onStop, so the receiver is attached only while the
		// activity is visible.
		this.registerReceiver(this.connectivityReciever, ConnectivityBroadcastReceiver.createConnectivityIntentFilter());
	}
	@Override
	public void onBackPressed() {
		// super finishes the activity and onStop runs later, so the flag set next is still seen
		// there.
		super.onBackPressed();
		this.isBackButtonPressed = true;
	}
	/**
	 * Leaving with back clears both selections, cancels the attached fragments and forgets them.
	 * Any other stop only unregisters the connectivity receiver and leaves the downloads running.
	 */
	@Override
	protected void onStop() {
		if(this.isBackButtonPressed){
			if ((this.chaptersSelected != null) && !this.chaptersSelected.isEmpty()) {
				this.chaptersSelected.clear();
			}
			if ((this.mediaDownloadSelected != null) && !this.mediaDownloadSelected.isEmpty()) {
				this.mediaDownloadSelected.clear();
			}
			
			for (ChapterDownloadFragment df : this.downloadFragments.values()) {
				if (df.isAdded()) {
					df.CancelDownload();
				}
			}
			
			for (MediaDownloadFragment mf : this.mediaFragments.values()) {
				if (mf.isAdded()) {
					mf.CancelDownload();
				}
			}
			if ((this.downloadFragments!=null) && !this.downloadFragments.isEmpty()){
				this.downloadFragments.clear();
			}
			if ((this.mediaFragments!=null) && !this.mediaFragments.isEmpty()){
				this.mediaFragments.clear();
			}
			this.isBackButtonPressed = false;
		}
		this.unregisterReceiver(this.connectivityReciever);
		super.onStop();
	}

	/**
	 * Called from onCreate and again on each connectivity change, so it first re-enables the
	 * course and sync buttons and then disables whatever the current state forbids.
	 */
	private void setupSubscriptionButton() {
		Button subscriptionButton = (Button) this.findViewById(R.id.bookshelf_more_info_subscriptionButton);
		this.offlineCourseButton.setEnabled(true);
		this.syncPersonalizations.setEnabled(true);

		if (this.mDataStore.isOffline()) {
			subscriptionButton.setVisibility(View.INVISIBLE);
			this.offlineCourseButton.setEnabled(false);
			this.syncPersonalizations.setEnabled(false);
		} else if ((this.subscriptionStatus == 1) || (this.subscriptionStatus == 2)) {
			if ((this.subscriptionUrl != null) && !TextUtils.isEmpty(this.subscriptionUrl)) {
				// Trimmed so that surrounding whitespace does not reach Uri.parse.
				final String goodlyFormattedUrl = this.subscriptionUrl.trim();

				subscriptionButton.setVisibility(View.VISIBLE);
				subscriptionButton.setEnabled(true);
				subscriptionButton.setText(R.string.renew_subscription);
				subscriptionButton.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						LeaveApplicationAlertDialog leaveAppDialog = new LeaveApplicationAlertDialog(BookMoreInfoActivity.this);
						leaveAppDialog.setOnPositiveClick(new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(Uri.parse(goodlyFormattedUrl));
								try {
									BookMoreInfoActivity.this.startActivity(intent);
								} catch (ActivityNotFoundException e) {
									Log.e(TAG, "No Activity found to view URL " + goodlyFormattedUrl);
								}
							}
						});
						leaveAppDialog.show();
					}
				});
			}

		}

		int statusid = this.getIntent().getIntExtra("StatusId", 0);
		// Any one of these conditions hides the whole download area (space figures, checkboxes,
		// buttons, headings and dividers); otherwise all of it is shown.
		if ((this.subscriptionStatus == 2) || (statusid == 6) || !this.isDownloadable || this.mDataStore.isOffline()) {
			this.syncPersonalizations.setVisibility(View.INVISIBLE);
			this.totalSpaceAvailable.setVisibility(View.INVISIBLE);
			this.totalSpaceRequired.setVisibility(View.INVISIBLE);
			this.totalSpaceAvailableTxt.setVisibility(View.INVISIBLE);
			this.totalSpaceRequiredTxt.setVisibility(View.INVISIBLE);
			this.selectMediaoAllCheckbox.setVisibility(View.INVISIBLE);
			this.selectTextAllCheckbox.setVisibility(View.INVISIBLE);
			this.downloadSelectedContent.setVisibility(View.INVISIBLE);
			this.cancelAllDownload.setVisibility(View.INVISIBLE);
			this.offlineCourseButton.setVisibility(View.INVISIBLE);
			this.chapterHeadings.setVisibility(View.GONE);
			this.dividerLine1.setVisibility(View.INVISIBLE);
			this.dividerLine2.setVisibility(View.INVISIBLE);
		} else {
			this.offlineCourseButton.setVisibility(View.VISIBLE);
			this.syncPersonalizations.setVisibility(View.VISIBLE);
			this.totalSpaceAvailable.setVisibility(View.VISIBLE);
			this.totalSpaceRequired.setVisibility(View.VISIBLE);
			this.totalSpaceAvailableTxt.setVisibility(View.VISIBLE);
			this.totalSpaceRequiredTxt.setVisibility(View.VISIBLE);
			this.selectMediaoAllCheckbox.setVisibility(View.VISIBLE);
			this.selectTextAllCheckbox.setVisibility(View.VISIBLE);
			this.downloadSelectedContent.setVisibility(View.VISIBLE);
			this.cancelAllDownload.setVisibility(View.VISIBLE);
			this.chapterHeadings.setVisibility(View.VISIBLE);
			this.dividerLine1.setVisibility(View.VISIBLE);
			this.dividerLine2.setVisibility(View.VISIBLE);
		}
		if (!this.mDataStore.isOffline()) {
			this.downloadInstructions.setText(R.string.bookshelf_more_info_download_label);
		}else{
			this.downloadInstructions.setText(R.string.offline_text_for_download_manager);
		}
		// Done last so the media select-all stays hidden even after the branch above made it
		// visible.
		if(!this.isAssetDownloadable){
			this.selectMediaoAllCheckbox.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * A click starts one ChapterDownloadFragment per selected chapter. Media starts here only if
	 * no chapter download was started; otherwise onChapterDownloadCompleted launches it. Example:
	 * chapters {3,5} and media {5} start two chapter fragments, and media 5 starts only after both
	 * have finished.
	 */
	private void setupDownloadSelectedContentButton(){
		this.downloadSelectedContent.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Clears both select-all boxes, since the selection they made is now being
				// consumed.
				selectMediaoAllCheckbox.setChecked(false);
				selectTextAllCheckbox.setChecked(false);

				if(!chaptersSelected.isEmpty() || !mediaDownloadSelected.isEmpty()){
					// This receiver, which shows an error dialog on disconnect, is registered only
					// when something is about to download; the completion handlers unregister it.
					registerReceiver(connectivityReceiver1, ConnectivityBroadcastReceiver.createConnectivityIntentFilter());
				}

				synchronized (downloadingChapter){
					if (!mDataStore.isOffline() && !downloadingChapter) {
						for (int chapterId : chaptersSelected) {
							// The flag is tested only before the loop, so every selected chapter
							// gets its own fragment in this one pass.
							downloadingChapter = true;
							chaptersDownloading.add(chapterId);
							updateDmUI();
							ChapterDownloadFragment cdf = ChapterDownloadFragment.newInstance(mDataStore, userBookId, chapterId);
							downloadFragments.put(chapterId, cdf);
							// The fragment has no view; its onStart creates and executes the
							// download task.
							getFragmentManager().beginTransaction().add(cdf, null).commit();
						}
					}
				}

				// Media starts here only when no chapter is queued or running, when it is
				// offline-safe to start, and when no media batch is already running.
				if ((chaptersSelected.isEmpty() || chaptersDownloading.isEmpty() || chaptersSelected == null || chaptersDownloading == null) && !mDataStore.isOffline() && !downloadingMedia) {
					for (int mediaChapterId : mediaDownloadSelected) {
						downloadingMedia = true;
						mediaDownloading.add(mediaChapterId);
						updateDmUI();
						MediaDownloadFragment mdf = MediaDownloadFragment.newInstance(mDataStore, userBookId, mediaChapterId);
						mediaFragments.put(mediaChapterId, mdf);
						getFragmentManager().beginTransaction().add(mdf, null).commit();
					}
				}
			}
		});
		// Stays disabled until updateDmUI sees a selection and no running download.
		this.downloadSelectedContent.setEnabled(false);
	}

	private void setupSelectAllCheckBox(){

		CheckBox selectAllChapCheckBox = (CheckBox) this.findViewById(R.id.select_text_all_checkBox);
		// While any download runs, a tap is undone by unchecking the box. Checking selects every
		// chapter whose text is neither fully nor partially downloaded (all of them when no status
		// map exists). Unchecking clears both selections and the media select-all.
		selectAllChapCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox selectAllMediaCheckBox = (CheckBox) findViewById(R.id.select_media_all_checkBox); 

				if(chaptersDownloading.isEmpty() && mediaDownloading.isEmpty()) {
					CheckBox cb = (CheckBox) v;

					if ((cb).isChecked()) {
						if ((chaptersAvailableOffline != null) && !chaptersAvailableOffline.isEmpty()) {
							for (int chapterId : allChapterIds) {
								// A chapter with no status entry reads as null here, so it is
								// treated as not downloaded and is selected.
								if (!(chaptersAvailableOffline.get(chapterId) == DataStore.OfflineStatus.FullyDownloaded) && !(chaptersAvailableOffline.get(chapterId) == DataStore.OfflineStatus.PartiallyDownloaded)) { //check to omit chapters already downloaded
									chaptersSelected.add(chapterId);
								}
							}
						} else {
							chaptersSelected.addAll(allChapterIds);
						}
					} else {
						chaptersSelected.clear();
						mediaDownloadSelected.clear();
						selectAllMediaCheckBox.setChecked(false);
					}
					updateSpaceRequired();
					updateDmUI();
					if (mAdapter != null) {
						mAdapter.notifyDataSetChanged();
					}
					getListView().invalidate();
				} else {
					CheckBox cb = (CheckBox) v;
					cb.setChecked(false);
				}
			}
		});

		CheckBox selectAllMediaCheckBox = (CheckBox) this.findViewById(R.id.select_media_all_checkBox);
		// Checking selects media for every chapter with a non-zero media size whose media is not
		// fully downloaded, and also selects that chapter's text unless the text is fully
		// downloaded. Unchecking clears the media selection.
		selectAllMediaCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if(chaptersDownloading.isEmpty() && mediaDownloading.isEmpty()) {
					CheckBox cb = (CheckBox) v;

					if ((cb).isChecked()) {
						if ((mediaAvailableOffline != null) && !mediaAvailableOffline.isEmpty()) {
							for (int chapterId : allChapterIds) {
								// A chapter without a size entry, or with size 0, is skipped, so
								// chapters with no media are never queued.
								if (!(mediaAvailableOffline.get(chapterId) == DataStore.OfflineStatus.FullyDownloaded) && mediaSizes.containsKey(chapterId) && !(mediaSizes.get(chapterId) == 0)) {
									mediaDownloadSelected.add(chapterId);
								}
							}
						} else {
							for (int chapterId : allChapterIds) {
								if (mediaSizes.containsKey(chapterId) && !(mediaSizes.get(chapterId) == 0)) {
									mediaDownloadSelected.add(chapterId);
								}
							}
						}

						if ((chaptersAvailableOffline != null) && !chaptersAvailableOffline.isEmpty()) {
							for (int chapterId : allChapterIds) {
								if (!(chaptersAvailableOffline.get(chapterId) == DataStore.OfflineStatus.FullyDownloaded) && mediaSizes.containsKey(chapterId) && !(mediaSizes.get(chapterId) == 0)) { //check to omit chapters already downloaded
									chaptersSelected.add(chapterId);
								}
							}
						} else {
							for (int chapterId : allChapterIds) {
								if (mediaSizes.containsKey(chapterId) && !(mediaSizes.get(chapterId) == 0)) {
									chaptersSelected.add(chapterId);
								}
							}
						}
					} else {
						mediaDownloadSelected.clear();

						// Only partially downloaded chapters are dropped from the text selection
						// here, since those entered it only through the media select-all; chapters
						// that were not downloaded stay selected.
						for (int chapterId : allChapterIds) {
							if (chaptersSelected != null && !chaptersSelected.isEmpty() && chaptersSelected.contains(chapterId)) {
								if ((chaptersAvailableOffline != null) && !chaptersAvailableOffline.isEmpty()) {
									if (chaptersAvailableOffline.get(chapterId) == DataStore.OfflineStatus.PartiallyDownloaded) {
										chaptersSelected.remove(chapterId);
									}
								}
							}
						}
					}
					updateSpaceRequired();
					updateDmUI();
					if (mAdapter != null) {
						mAdapter.notifyDataSetChanged();
					}
					getListView().invalidate();
				}
				else{
					CheckBox cb = (CheckBox) v;
					cb.setChecked(false);
				}
			}
		});

		// Offline, neither select-all box can be used.
		if (this.mDataStore.isOffline()) {
			selectAllChapCheckBox.setEnabled(false);
			selectAllMediaCheckBox.setEnabled(false);
		}
	}

	/**
	 * The position is the index that the course dialog passes back, which matches the order of
	 * courses. The choice is saved, and a progress dialog redownloads personalizations for it.
	 */
	private void setOfflineCourse(final int position) {
		Course course = this.courses.get(position);
		String courseName = course.getCourseNameForDisplay(this);
		this.offlineCourseButton.setText(this.getString(R.string.bookshelf_more_info_offline_course) + ": " + courseName);

		this.mDataStore.setOfflineCourse(course, this.bookId, this.bookEditionId);

		SyncOfflineCourseFragment.newInstance(this.mDataStore, this.userBookId, this.bookId, this.bookEditionId).show(this.getFragmentManager(), null);
	}

	private void refreshChapterList() {
		// Reuses loader id 2 and the same args, so onLoadFinished runs again and replaces the
		// adapter.
		this.getLoaderManager().restartLoader(2, this.loaderArgs, this);
	}

	/**
	 * Builds the row adapter, records each chapter's sizes and ids, and defines the row click
	 * handlers that the ViewBinder attaches to each row it binds.
	 */
	private MoreInfoSimpleCursorAdapter createChaptersAdapter(Cursor cursor) {
		// The two arrays pair up by index, eleven entries each. Most views are bound to _id, so
		// the binder receives the chapter id for checkboxes, progress bars, cancel icons and
		// layouts.
		String[] from = new String[] {"_id", "_id", "_id", "name", "pagepdfsize", "_id", "_id", "_id", "mediasize", "_id", "_id" };
		int[] to = new int[] { R.id.chapter_download_checkbok, R.id.cancel_chapter_download, R.id.circular_progress_bar, R.id.chapter_cell_title, R.id.text_size, R.id.media_download_checkbox, R.id.cancel_media_download, R.id.media_circular_progress_bar, R.id.media_size, R.id.progress_bar_layout_chapter, R.id.progress_bar_layout_media };

		MoreInfoSimpleCursorAdapter adapter = new MoreInfoSimpleCursorAdapter(this, R.layout.chapter_cell, cursor, from, to);

		if(cursor != null && cursor.moveToFirst()) {
			do {
				int chapterid = cursor.getInt(cursor.getColumnIndex("_id"));
				this.allChapterIds.add(chapterid);
				String pdfsize = cursor.getString(cursor.getColumnIndex("pagepdfsize"));
				// A missing size becomes "0", and a value that fails to parse stays 0; for example
				// "12.5" gives 12.5 and "n/a" gives 0.
				if (pdfsize == null) {
					pdfsize = "0";
				}
				float pdfSizeValue = 0;
				try {
					pdfSizeValue = Float.parseFloat(pdfsize);
				} catch (Exception ex) {
				}
				String mediasize = cursor.getString(cursor.getColumnIndex("mediasize"));
				if (mediasize == null) {
					mediasize = "0";
				}
				float mediaSizeValue = 0;
				try {
					mediaSizeValue = Float.parseFloat(mediasize);
				} catch (Exception ex) {
				}

				this.chaptersSizes.put(chapterid, pdfSizeValue);
				this.mediaSizes.put(chapterid, mediaSizeValue);
			} while(cursor.moveToNext());
		}

		// Ignored while any download runs. Depending on the row's state, a tap deletes a fully
		// downloaded chapter (with its media), resumes a partially downloaded one at once, or adds
		// or removes a not-downloaded chapter from the selection.
		final View.OnClickListener onChapterCheckboxClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Object tag = v.getTag();
				if ((tag instanceof CheckBoxTag) && chaptersDownloading.isEmpty() && mediaDownloading.isEmpty()) {
					CheckBoxTag checkBoxTag = (CheckBoxTag) tag;
					int chapterId = checkBoxTag.chapterId;
					DataStore.OfflineStatus chapterStatus = checkBoxTag.ChapterStatus;
					CheckBox cb = (CheckBox) v;

					// The cross icon on a fully downloaded chapter acts as delete: the chapter's
					// files go, and so do any stored media, because media is kept only alongside
					// its chapter.
					if ((chaptersAvailableOffline != null) && chaptersAvailableOffline.containsKey(chapterId) && (chaptersAvailableOffline.get(chapterId) == DataStore.OfflineStatus.FullyDownloaded)) { // checking if chapter has already been downloaded
						mDataStore.deleteOfflineChapter(bookId, bookEditionId, userBookId, chapterId);
						chaptersAvailableOffline.remove(chapterId);
						if ((mediaAvailableOffline != null) && mediaAvailableOffline.containsKey(chapterId) && ((mediaAvailableOffline.get(chapterId) == DataStore.OfflineStatus.FullyDownloaded) || (mediaAvailableOffline.get(chapterId) == DataStore.OfflineStatus.PartiallyDownloaded))) {
							mDataStore.deleteOfflineMedia(bookId, bookEditionId, userBookId, chapterId);
							mediaAvailableOffline.remove(chapterId);
						}
						if ((mediaDownloadSelected != null) && mediaDownloadSelected.contains(chapterId)) {
							mediaDownloadSelected.remove(chapterId);
						}
						if (mAdapter != null) {
							mAdapter.notifyDataSetChanged();
						}
					} else if ((chaptersAvailableOffline != null) && chaptersAvailableOffline.containsKey(chapterId) && (chaptersAvailableOffline.get(chapterId) == DataStore.OfflineStatus.PartiallyDownloaded) && (chapterStatus == DataStore.OfflineStatus.PartiallyDownloaded)) { // checking if chapter has already been partially downloaded
						synchronized (downloadingChapter) {
							if (!mDataStore.isOffline() && !downloadingChapter) {
								registerReceiver(connectivityReceiver1, ConnectivityBroadcastReceiver.createConnectivityIntentFilter());
								downloadingChapter = true;
								isChapterDownloadResumed = true;
								chaptersDownloading.add(chapterId);
								ChapterDownloadFragment cdf = ChapterDownloadFragment.newInstance(mDataStore, userBookId, chapterId);
								downloadFragments.put(chapterId, cdf);
								getFragmentManager().beginTransaction().add(cdf, null).commit();
							}
						}
					} else if (cb.isChecked() && (chapterStatus == DataStore.OfflineStatus.NotDownloaded)) {
						chaptersSelected.add(chapterId);
						cb.setButtonDrawable(R.drawable.apptheme_btn_check_on_holo_light);
						updateSpaceRequired();
					} else if (!cb.isChecked() && (chapterStatus == DataStore.OfflineStatus.NotDownloaded)) {
						// Removing a chapter also drops its queued media, because media is queued
						// only together with its chapter's text.
						if (chaptersSelected != null && !chaptersSelected.isEmpty() && chaptersSelected.contains(chapterId)) {
							chaptersSelected.remove(chapterId);
							cb.setButtonDrawable(R.drawable.apptheme_btn_check_off_holo_light);
						}
						if (mediaDownloadSelected != null && !mediaDownloadSelected.isEmpty() && mediaDownloadSelected.contains(chapterId)) {
							mediaDownloadSelected.remove(chapterId);
						}
						updateSpaceRequired();
					}
					updateDmUI();
					if (mAdapter != null) {
						mAdapter.notifyDataSetChanged();
					}
					getListView().invalidate();
				}
			}
		};

		// Ignored while any download runs. A tap deletes fully downloaded media, or adds or
		// removes not-downloaded media from the selection, keeping the text selection consistent.
		final View.OnClickListener onMediaSizeCheckboxClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Object tag = v.getTag();
				if ((tag instanceof CheckBoxTag) && chaptersDownloading.isEmpty() && mediaDownloading.isEmpty()) {
					CheckBoxTag checkBoxTag = (CheckBoxTag) tag;
					int chapterId = checkBoxTag.chapterId;
					DataStore.OfflineStatus chapterStatus = checkBoxTag.ChapterStatus;
					CheckBox cb = (CheckBox) v;

					if ((mediaAvailableOffline != null) && mediaAvailableOffline.containsKey(chapterId) && (mediaAvailableOffline.get(chapterId) == DataStore.OfflineStatus.FullyDownloaded)) { // checking if Media has already been downloaded
						mDataStore.deleteOfflineMedia(bookId, bookEditionId, userBookId, chapterId);
						mediaAvailableOffline.remove(chapterId);
						if (mAdapter != null) {
							mAdapter.notifyDataSetChanged();
						}
					} else if (cb.isChecked() && (chapterStatus == DataStore.OfflineStatus.NotDownloaded)) {
						mediaDownloadSelected.add(chapterId);
						if ((chaptersAvailableOffline != null) && !chaptersAvailableOffline.isEmpty()) { //check if chapters not already downloaded
							// In effect, the chapter's text is queued unless its status is
							// FullyDownloaded; a chapter missing from the map is queued too.
							if ((chaptersAvailableOffline != null) && !chaptersAvailableOffline.isEmpty() && (chaptersAvailableOffline.containsKey(chapterId) && ((chaptersAvailableOffline.get(chapterId) == DataStore.OfflineStatus.NotDownloaded) || (chaptersAvailableOffline.get(chapterId) == DataStore.OfflineStatus.PartiallyDownloaded)) || !chaptersAvailableOffline.containsKey(chapterId))) {
								chaptersSelected.add(chapterId);
							}
						} else {
							chaptersSelected.add(chapterId);
						}
						cb.setButtonDrawable(R.drawable.apptheme_btn_check_on_holo_light);
						updateSpaceRequired();
					} else if (!cb.isChecked() && (chapterStatus == DataStore.OfflineStatus.NotDownloaded)) {
						if (mediaDownloadSelected != null && !mediaDownloadSelected.isEmpty() && mediaDownloadSelected.contains(chapterId)) {
							mediaDownloadSelected.remove(chapterId);
							cb.setButtonDrawable(R.drawable.apptheme_btn_check_off_holo_light);
							// Only a partially downloaded chapter leaves the text selection,
							// matching the media select-all uncheck above.
							if (chaptersSelected != null && !chaptersSelected.isEmpty() && chaptersSelected.contains(chapterId)) { //check for chapters already downloaded
								if ((chaptersAvailableOffline != null) && !chaptersAvailableOffline.isEmpty()) {
									if (chaptersAvailableOffline.get(chapterId) == DataStore.OfflineStatus.PartiallyDownloaded) {
										chaptersSelected.remove(chapterId); 
									}
								}
							}
							updateSpaceRequired();
						}
					}
					updateDmUI();
					if (mAdapter != null) {
						mAdapter.notifyDataSetChanged();
					}
					getListView().invalidate();
				}
			}
		};

		// The icon's tag is the Integer chapter id set by the binder. Cancelling a chapter also
		// drops its queued media, so that media does not start without its text.
		final OnClickListener onChapterDownloadCancelListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Integer chapterId = (Integer) v.getTag();
				if ((downloadFragments != null) && downloadFragments.containsKey(chapterId)) {
					ChapterDownloadFragment df = downloadFragments.get(chapterId);
					if (df != null && df instanceof ChapterDownloadFragment) {
						if (df.isAdded()) {
							df.CancelDownload();
							getFragmentManager().beginTransaction().remove(df).commit();
							downloadFragments.remove(chapterId);
						}
						if ((mediaDownloadSelected != null) && mediaDownloadSelected.contains(chapterId)) {
							mediaDownloadSelected.remove(chapterId);
						}
					}
					updateSpaceRequired();
					if (mAdapter != null) {
						mAdapter.notifyDataSetChanged();
					}
					getListView().invalidate();
				}
			}
		};

		// Cancels only that chapter's media; its text download or stored text is left alone.
		final OnClickListener onMediaDownloadCancelListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Integer chapterId = (Integer) v.getTag();
				if ((mediaFragments != null) && mediaFragments.containsKey(chapterId)) {
					MediaDownloadFragment mf = mediaFragments.get(chapterId);
					if (mf != null && mf instanceof MediaDownloadFragment) {
						if (mf.isAdded()) {
							mf.CancelDownload();
							getFragmentManager().beginTransaction().remove(mf).commit();
							mediaFragments.remove(chapterId);
						}
					}
					updateSpaceRequired();
					if (mAdapter != null) {
						mAdapter.notifyDataSetChanged();
					}
					getListView().invalidate();
				}
			}
		};

		// Status maps are refreshed before the binder first reads them for this adapter.
		updateChaptersAvailableOffline();
		updateMediaAvailableOffline();
		userBookId = this.getIntent().getIntExtra("USER_BOOK_ID", 0);

		// Returns true for each view id listed in the to array, so SimpleCursorAdapter's default
		// text and image binding never runs for these rows.
		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				boolean handled = false;
				// Recycled rows reuse the existing tag object, so its id and status are rewritten
				// on each bind. A selected chapter that is not partially downloaded shows a
				// checked box; otherwise the icon follows the stored status: cross for full,
				// resume for partial, unchecked for none.
				if (view.getId() == R.id.chapter_download_checkbok) {
					view.setOnClickListener(onChapterCheckboxClickListener);
					int chapterId = cursor.getInt(columnIndex);
					CheckBoxTag checkBoxTag;

					if ((view.getTag() != null) && (view.getTag() instanceof CheckBoxTag)) {
						checkBoxTag = (CheckBoxTag) view.getTag();
					} else {
						checkBoxTag = new CheckBoxTag();
					}

					checkBoxTag.chapterId = chapterId;

					CheckBox chapterDownloadCheckbox = (CheckBox) view;

					if (chaptersSelected != null && chaptersSelected.contains(chapterId) && ((chaptersAvailableOffline == null) || ((chaptersAvailableOffline != null) && (chaptersAvailableOffline.get(chapterId) != DataStore.OfflineStatus.PartiallyDownloaded)))) {
						chapterDownloadCheckbox.setChecked(true);
						chapterDownloadCheckbox.setButtonDrawable(R.drawable.apptheme_btn_check_on_holo_light);
					} else if ((chaptersAvailableOffline != null) && chaptersAvailableOffline.containsKey(chapterId)) {
						switch (chaptersAvailableOffline.get(chapterId)) {
						case FullyDownloaded:
							checkBoxTag.ChapterStatus = DataStore.OfflineStatus.FullyDownloaded;
							chapterDownloadCheckbox.setButtonDrawable(R.drawable.cross_image);
							break;
						case PartiallyDownloaded:
							checkBoxTag.ChapterStatus = DataStore.OfflineStatus.PartiallyDownloaded;
							chapterDownloadCheckbox.setButtonDrawable(R.drawable.chapter_resume_state);
							break;
						case NotDownloaded:
							checkBoxTag.ChapterStatus = DataStore.OfflineStatus.NotDownloaded;
							chapterDownloadCheckbox.setButtonDrawable(R.drawable.apptheme_btn_check_off_holo_light);
							break;
						default:
						}
					} else {
						checkBoxTag.ChapterStatus = DataStore.OfflineStatus.NotDownloaded;
						chapterDownloadCheckbox.setChecked(false);
						chapterDownloadCheckbox.setButtonDrawable(R.drawable.apptheme_btn_check_off_holo_light);
					}

					view.setTag(checkBoxTag);

					// While the chapter downloads, the checkbox is hidden and the progress layout
					// is shown in its place.
					if (!chaptersDownloading.isEmpty() && (chaptersDownloading != null) && chaptersDownloading.contains(chapterId)) {
						view.setVisibility(View.GONE);
					} else {
						view.setVisibility(View.VISIBLE);
					}

					// Offline, only fully downloaded chapters keep the checkbox, showing the
					// delete cross; a book that is not downloadable never shows it.
					if ((mDataStore.isOffline() && ((chaptersAvailableOffline != null) && (chaptersAvailableOffline.get(chapterId) != DataStore.OfflineStatus.FullyDownloaded))) || !isDownloadable) {
						view.setVisibility(View.INVISIBLE);
					} else if (mDataStore.isOffline()){
						view.setEnabled(true);
					}

					handled = true;
				} else if (view.getId() == R.id.media_download_checkbox) {
					view.setOnClickListener(onMediaSizeCheckboxClickListener);
					int chapterId = cursor.getInt(columnIndex);
					CheckBoxTag checkBoxTag;

					if ((view.getTag() != null) && (view.getTag() instanceof CheckBoxTag)) {
						checkBoxTag = (CheckBoxTag) view.getTag();
					} else {
						checkBoxTag = new CheckBoxTag();
					}

					checkBoxTag.chapterId = chapterId;

					CheckBox mediaDownloadCheckbox = (CheckBox) view;

					// Media has no resume state, so only the full (cross) and not-downloaded icons
					// are used.
					if (mediaDownloadSelected != null && mediaDownloadSelected.contains(chapterId)) {
						mediaDownloadCheckbox.setChecked(true);
						mediaDownloadCheckbox.setButtonDrawable(R.drawable.apptheme_btn_check_on_holo_light);
					} else if ((mediaAvailableOffline != null) && mediaAvailableOffline.containsKey(chapterId)) {
						switch (mediaAvailableOffline.get(chapterId)) {
						case FullyDownloaded:
							checkBoxTag.ChapterStatus = DataStore.OfflineStatus.FullyDownloaded;
							mediaDownloadCheckbox.setButtonDrawable(R.drawable.cross_image);
							break;
						case NotDownloaded:
							checkBoxTag.ChapterStatus = DataStore.OfflineStatus.NotDownloaded;
							mediaDownloadCheckbox.setButtonDrawable(R.drawable.apptheme_btn_check_off_holo_light);
							break;
						default:
						}
					} else {
						checkBoxTag.ChapterStatus = DataStore.OfflineStatus.NotDownloaded;
						mediaDownloadCheckbox.setChecked(false);
						mediaDownloadCheckbox.setButtonDrawable(R.drawable.apptheme_btn_check_off_holo_light);
					}

					view.setTag(checkBoxTag);

					if (!mediaDownloading.isEmpty() && (mediaDownloading != null) && mediaDownloading.contains(chapterId)) {
						view.setVisibility(View.GONE);
					} else if (mediaSizes.containsKey(chapterId) && (mediaSizes.get(chapterId) == 0)) {
						view.setVisibility(View.INVISIBLE);
					} else {
						view.setVisibility(View.VISIBLE);
					}

					if ((mDataStore.isOffline() && ((mediaAvailableOffline != null) && (mediaAvailableOffline.get(chapterId) != DataStore.OfflineStatus.FullyDownloaded))) || (mDataStore.isOffline() && (mediaAvailableOffline == null) || !isDownloadable)) {
						view.setVisibility(View.INVISIBLE);
					} else if (mDataStore.isOffline()){
						view.setEnabled(true);
					}
					if(!isAssetDownloadable){
						view.setVisibility(View.INVISIBLE);
					}

					handled = true;
				} else if (view.getId() == R.id.circular_progress_bar) {
					int chapterId = cursor.getInt(columnIndex);
					int progress = 0,previous = 0;

					if (!previousDownloadProgress.isEmpty() && (previousDownloadProgress != null) && previousDownloadProgress.containsKey(chapterId)) {
						previous = previousDownloadProgress.get(chapterId);
					}

					if (!chapterDownloadProgress.isEmpty() && (chapterDownloadProgress != null) && chapterDownloadProgress.containsKey(chapterId)) {
						progress = chapterDownloadProgress.get(chapterId);
					}

					ProgressBar progressBar = (ProgressBar)view;
					ObjectAnimator animation = ObjectAnimator.ofInt(progressBar, "progress", previous, progress);
					animation.setInterpolator(new DecelerateInterpolator());
					animation.start();
					previousDownloadProgress.put(chapterId, progress);

					if (!chaptersDownloading.isEmpty() && (chaptersDownloading != null) && chaptersDownloading.contains(chapterId)) {
						view.setVisibility(View.VISIBLE);
					} else {
						view.setVisibility(View.GONE);
					}
					handled = true;
				} else if (view.getId() == R.id.media_circular_progress_bar) {
					int chapterId = cursor.getInt(columnIndex);
					int progress = 0,previous = 0;

					if (!previousMediaProgress.isEmpty() && (previousMediaProgress != null) && previousMediaProgress.containsKey(chapterId)) {
						previous = previousMediaProgress.get(chapterId);
					}

					if (!chapterMediaProgress.isEmpty() && (chapterMediaProgress != null) && chapterMediaProgress.containsKey(chapterId)) {
						progress = chapterMediaProgress.get(chapterId);
					}

					ProgressBar progressBar = (ProgressBar)view;
					ObjectAnimator animation = ObjectAnimator.ofInt(progressBar, "progress", previous, progress);
					animation.setInterpolator(new DecelerateInterpolator());
					animation.start();
					previousMediaProgress.put(chapterId, progress);

					if (!mediaDownloading.isEmpty() && (mediaDownloading != null) && mediaDownloading.contains(chapterId)) {
						view.setVisibility(View.VISIBLE);
					} else {
						view.setVisibility(View.GONE);
					}
					handled = true;
				} else if (view.getId() == R.id.media_size) {
					TextView mdsizeview = (TextView) view;
					String mediasize = cursor.getString(columnIndex);
					int chapterId = cursor.getInt(cursor.getColumnIndex("_id"));
					// A size of "0" or null shows the dash placeholder; anything else shows the
					// raw value with " MB", e.g. "12.3 MB".
					if ("0".equals(mediasize) || (mediasize == null)) {
						mdsizeview.setText("-       ");
					} else {
						mdsizeview.setText(mediasize + " MB");
					}
					mdsizeview.setVisibility(View.VISIBLE);
					// Offline, size and title text are greyed for chapters that are not fully
					// downloaded, matching the rows that isEnabled turns off.
					if (mDataStore.isOffline() && (chaptersAvailableOffline != null) && (chaptersAvailableOffline.get(chapterId) != DataStore.OfflineStatus.FullyDownloaded)) {
						mdsizeview.setEnabled(false);
					} else {
						mdsizeview.setEnabled(true);
					}
					if(!isAssetDownloadable){
						view.setVisibility(View.INVISIBLE);
					}

					handled = true;
				} else if (view.getId() == R.id.text_size) {
					TextView txtsizeview = (TextView) view;
					String textsize = cursor.getString(columnIndex);
					int chapterId = cursor.getInt(cursor.getColumnIndex("_id"));
					if ("0".equals(textsize) || (textsize == null)) {
						txtsizeview.setText("-       ");
					} else {
						txtsizeview.setText(textsize + " MB");
					}
					txtsizeview.setVisibility(View.VISIBLE);
					if (mDataStore.isOffline() && (chaptersAvailableOffline != null) && (chaptersAvailableOffline.get(chapterId) != DataStore.OfflineStatus.FullyDownloaded)) {
						txtsizeview.setEnabled(false);
					} else {
						txtsizeview.setEnabled(true);
					}

					handled = true;
				} else if (view.getId() == R.id.chapter_cell_title) {
					TextView chapterTitleView = (TextView) view;
					String chapterTitle = cursor.getString(columnIndex);
					int chapterId = cursor.getInt(cursor.getColumnIndex("_id"));

					chapterTitleView.setText(chapterTitle);

					if (mDataStore.isOffline() && (chaptersAvailableOffline != null) && (chaptersAvailableOffline.get(chapterId) != DataStore.OfflineStatus.FullyDownloaded)) {
						chapterTitleView.setEnabled(false);
					} else {
						chapterTitleView.setEnabled(true);
					}
					handled = true;
				} else if (view.getId() == R.id.cancel_chapter_download) {
					ImageView img = (ImageView) view;
					img.setOnClickListener(onChapterDownloadCancelListener);
					int chapterId = cursor.getInt(cursor.getColumnIndex("_id"));
					if (!chaptersDownloading.isEmpty() && (chaptersDownloading != null) && chaptersDownloading.contains(chapterId)) {
						img.setVisibility(View.VISIBLE);
					} else {
						img.setVisibility(View.GONE);
					}
					img.setTag(chapterId);
					handled = true;
				} else if (view.getId() == R.id.cancel_media_download) {
					ImageView img = (ImageView) view;
					img.setOnClickListener(onMediaDownloadCancelListener);
					int chapterId = cursor.getInt(cursor.getColumnIndex("_id"));
					if (!mediaDownloading.isEmpty() && (mediaDownloading != null) && mediaDownloading.contains(chapterId)) {
						img.setVisibility(View.VISIBLE);
					} else {
						img.setVisibility(View.GONE);
					}
					img.setTag(chapterId);
					handled = true;
				} else if (view.getId() == R.id.progress_bar_layout_chapter) {
					RelativeLayout rl = (RelativeLayout) view;
					int chapterId = cursor.getInt(cursor.getColumnIndex("_id"));
					if (!chaptersDownloading.isEmpty() && (chaptersDownloading != null) && chaptersDownloading.contains(chapterId)) {
						rl.setVisibility(View.VISIBLE);
					} else {
						rl.setVisibility(View.GONE);
					}
					handled = true;
				} else if (view.getId() == R.id.progress_bar_layout_media) {
					RelativeLayout rl = (RelativeLayout) view;
					int chapterId = cursor.getInt(cursor.getColumnIndex("_id"));
					if (!mediaDownloading.isEmpty() && (mediaDownloading != null) && mediaDownloading.contains(chapterId)) {
						rl.setVisibility(View.VISIBLE);
					} else {
						rl.setVisibility(View.GONE);
					}
					handled = true;
				}
				return handled;
			}
		});

		return adapter;
	}

	/**
	 * Adds the stored sizes of the selected chapters and the selected media; ids with no size
	 * entry add nothing. For example, text {3: 12.5} with media {3: 4.25} shows "16.75 MB", always
	 * with two decimals in US format.
	 */
	private void updateSpaceRequired() {
		float spaceRequired = 0;

		for (int chapterId : chaptersSelected) {
			if (!chaptersSizes.isEmpty() && (chaptersSizes != null) && chaptersSizes.containsKey(chapterId)) {
				spaceRequired += chaptersSizes.get(chapterId);
			}
		}

		for(int chapterId:mediaDownloadSelected)
		{
			if(!mediaSizes.isEmpty() && (mediaSizes != null) && mediaSizes.containsKey(chapterId))
			{
				spaceRequired += mediaSizes.get(chapterId);
			}
		}

		this.totalSpaceRequired.setText(String.format(Locale.US, "%.2f", spaceRequired) + " MB");
		this.totalSpaceRequired.invalidate();
	}

	/**
	 * Reads the ids from the intent again; these are the same extras that onCreate copied into the
	 * fields.
	 */
	private void updateChaptersAvailableOffline() {
		long bookId = this.getIntent().getLongExtra("bookid", 0);
		int bookEditionId = this.getIntent().getIntExtra("bookeditionid", 0);
		int userBookId = this.getIntent().getIntExtra("USER_BOOK_ID", 0);

		this.chaptersAvailableOffline = this.mDataStore.getChaptersAvailableOffline(bookId, bookEditionId, userBookId);
	}

	private void updateMediaAvailableOffline() {
		long bookId = this.getIntent().getLongExtra("bookid", 0);
		int bookEditionId = this.getIntent().getIntExtra("bookeditionid", 0);
		int userBookId = this.getIntent().getIntExtra("USER_BOOK_ID", 0);

		this.mediaAvailableOffline = this.mDataStore.getMediaAvailableOffline(bookId, bookEditionId, userBookId);
	}

	/**
	 * Delegates to DataStore with the loader id (always 2 here) and the args built in onCreate.
	 */
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return this.mDataStore.createCursorLoader(id, args);
	}

	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Online, an empty or null cursor means the chapters could not be fetched: status 2
		// returns quietly, and otherwise a dialog offers a retry through refreshChapterList or
		// just stops the spinner. Offline, an empty cursor goes on to build an empty adapter.
		if (!this.mDataStore.isOffline() && ((cursor == null) || (cursor.getCount() == 0))) {
			if (this.subscriptionStatus == 2) {
				return;
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(this.getString(R.string.error_generic_title));
			builder.setMessage(this.getString(R.string.more_info_chapter_fetch_failed));
			builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					BookMoreInfoActivity.this.refreshChapterList();
				}
			});
			builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					BookMoreInfoActivity.this.progressBar.setVisibility(View.GONE);
				}
			});

			AlertDialog alert = builder.create();
			alert.show();

			return;
		}

		this.mAdapter = createChaptersAdapter(cursor);

		this.progressBar.setVisibility(View.GONE);

		this.setListAdapter(this.mAdapter);

		// Offline with no fully downloaded chapter, the list is swapped for the not-provisioned
		// layout and the space figures are hidden.
		if (this.mDataStore.isOffline() && (this.mAdapter.isEmpty() || this.mAdapter.isNoChapterAvailableOffline())) {
			this.getListView().setVisibility(View.GONE);
			this.downloadInstructions.setVisibility(View.GONE);
			this.bookNotProvisionedLayout.setVisibility(View.VISIBLE);

			this.totalSpaceAvailable.setVisibility(View.INVISIBLE);
			this.totalSpaceRequired.setVisibility(View.INVISIBLE);
			this.totalSpaceAvailableTxt.setVisibility(View.INVISIBLE);
			this.totalSpaceRequiredTxt.setVisibility(View.INVISIBLE);

		} else {
			this.getListView().setVisibility(View.VISIBLE);
			if (this.isDownloadable) {
				this.downloadInstructions.setVisibility(View.VISIBLE);
			}
			this.bookNotProvisionedLayout.setVisibility(View.GONE);
		}

		// Offline with at least one usable chapter, the headings and course label are shown, but
		// the course cannot be changed.
		if (this.mDataStore.isOffline() && !this.mAdapter.isNoChapterAvailableOffline()) {
			this.offlineCourseButton.setVisibility(View.VISIBLE);
			this.offlineCourseButton.setEnabled(false);
			this.chapterHeadings.setVisibility(View.VISIBLE);
			this.dividerLine1.setVisibility(View.VISIBLE);
			this.dividerLine2.setVisibility(View.VISIBLE);
		}

		// Applied last so that status 2 and non-downloadable books override every visibility set
		// above.
		if (this.subscriptionStatus == 2) {
			this.getListView().setVisibility(View.GONE);
			this.downloadInstructions.setVisibility(View.GONE);
			this.bookNotProvisionedLayout.setVisibility(View.GONE);
		} else if (!this.isDownloadable) {
			this.getListView().setVisibility(View.GONE);
			this.bookNotProvisionedLayout.setVisibility(View.VISIBLE);
		}
	}

	public void onLoaderReset(Loader<Cursor> loader) {
		this.progressBar.setVisibility(View.GONE);
	}

	/**
	 * Holds one chapter download as a retained headless fragment, so its task outlives a
	 * configuration change; onActivityCreated points the task at the new activity, and onStart
	 * starts the task only once.
	 */
	public static class ChapterDownloadFragment extends Fragment {
		private DataStore dataStore;
		private ChapterDownloadTask downloadTask;
		private int userBookId;
		private int chapterId;

		public static ChapterDownloadFragment newInstance(DataStore dataStore, int userBookId, int chapterId) {
			ChapterDownloadFragment cdf = new ChapterDownloadFragment();
			cdf.setRetainInstance(true);
			cdf.dataStore = dataStore;
			cdf.userBookId = userBookId;
			cdf.chapterId = chapterId;
			return cdf;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			if (this.downloadTask != null) {
				this.downloadTask.setActivity((BookMoreInfoActivity) this.getActivity());
			}
		}

		@Override
		public void onStart() {
			super.onStart();

			if (this.downloadTask == null) {
				this.downloadTask = new ChapterDownloadTask((BookMoreInfoActivity) this.getActivity(), this.userBookId, this.chapterId);
				this.downloadTask.execute();
			}
		}

		@Override
		public void onStop() {
			super.onStop();
		}

		/**
		 * Must be called while the fragment is attached, since the first line goes through
		 * getActivity; every caller checks isAdded. If the current book's active course differs
		 * from its last accessed course, a background task switches it back. The task is then
		 * cancelled with interruption, and the activity clears its downloading flag.
		 */
		public void CancelDownload() {
			PearsonApplication pearsonApplication = (PearsonApplication) this.getActivity().getApplication();
			ActiveBook tempActiveBook = pearsonApplication.getCurrentBook();

			if ((tempActiveBook != null) && (tempActiveBook.getUserBook() != null)){
				if (tempActiveBook.getActiveCourse().getCourseId() != tempActiveBook.getUserBook().getLastAccessedCourseId()) {
					Log.d(TAG, "change required for activecourse in activebook on cancel chapter download");
					new CourseUpdateTask((BookMoreInfoActivity) this.getActivity()).execute();
				}
			}

			if (this.downloadTask != null) {
				this.downloadTask.cancel(true);
			}
			BookMoreInfoActivity activity = (BookMoreInfoActivity) this.getActivity();
			if (activity != null) {
				activity.onChapterDownloadCanceled();
			}
		}

		/**
		 * Reports progress and its result to whichever activity is current, updated through
		 * setActivity after a re-creation.
		 */
		private class ChapterDownloadTask extends DataStoreProgressTask {
			private BookMoreInfoActivity activity;
			private int userBookId;
			private int chapterId;

			public ChapterDownloadTask(BookMoreInfoActivity activity, int userBookId, int chapterId) {
				this.activity = activity;
				this.userBookId = userBookId;
				this.chapterId = chapterId;
			}

			public void setActivity(BookMoreInfoActivity newActivity) {
				this.activity = newActivity;
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				// The application's current book is used when it is still valid for this user
				// book; otherwise the book is loaded from DataStore, and downloadChapter is told
				// it was not preloaded.
				PearsonApplication pearsonApplication = (PearsonApplication) ChapterDownloadFragment.this.getActivity().getApplication();
				ActiveBook activeBook = pearsonApplication.getCurrentBook();

				boolean isBookPreLoaded = true;

				// need to check if the active book is still valid, check if the book not same as the one requested
				if (!pearsonApplication.isActiveBookValid(activeBook, this.userBookId)) {
					// if not, pull it from the database
					activeBook = ChapterDownloadFragment.this.dataStore.getActiveBook(this.userBookId);
					isBookPreLoaded = false;
				}

				Boolean downloadResult = false;
				// A failure raised by downloadChapter is logged and yields false, so the result is
				// still delivered to the activity.
				try {
					downloadResult = ChapterDownloadFragment.this.dataStore.downloadChapter(activeBook, this.chapterId, this, isBookPreLoaded);
				} catch (PearsonException e) {
					Log.d(TAG, " inside catch as PearsonException occured in downloadChapter");
				}
				return downloadResult;
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				super.onProgressUpdate(values);
				if (this.activity != null) {
					// Only the first progress value is forwarded; the activity stores it and
					// rebinds the list.
					this.activity.updateProgressBar(this.chapterId, values[0]);
				}
			}

			@Override
			protected void deliverResult(Boolean result) {
				if (this.activity != null) {
					this.activity.onChapterDownloadCompleted(this.chapterId, result);
				}
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
			}
		}

		/**
		 * Sets the current book's active course back to its last accessed course in the
		 * background; the callback and the returned id are not acted on.
		 */
		private class CourseUpdateTask extends AsyncTask<Void, Void, Integer> {

			private BookMoreInfoActivity activity;

			public CourseUpdateTask(BookMoreInfoActivity activity) {
				this.activity = activity;
			}

			@Override
			protected Integer doInBackground(Void... params) {
				PearsonApplication pearsonApplication = (PearsonApplication) this.activity.getApplication();
				ActiveBook tempActiveBook = pearsonApplication.getCurrentBook();

				int courseid = ChapterDownloadFragment.this.dataStore.changeBookActiveCourse(tempActiveBook, tempActiveBook.getUserBook().getLastAccessedCourseId(), new ActiveCourseCallback() {
					@Override
					public void activeCourseSet(int courseId) {

					}
				});
				return courseid;
			}

			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);
			}
		}
	}

	/**
	 * Refreshes the offline statuses and drops the chapter from the selection, progress and
	 * downloading state. When no chapter is left running, it clears the fragment map, updates the
	 * buttons and unregisters the disconnect receiver. It then resets the flag and may start the
	 * queued media.
	 */
	public void onChapterDownloadCompleted(long chapterId, boolean result) {
		this.updateChaptersAvailableOffline();

		if (this.mAdapter != null) {
			this.mAdapter.notifyDataSetChanged();
		}

		if (this.chaptersSelected != null && !this.chaptersSelected.isEmpty() && this.chaptersSelected.contains((int) chapterId)) {
			this.chaptersSelected.remove((int) chapterId);
			updateSpaceRequired();
		}

		if (!this.chapterDownloadProgress.isEmpty() && (this.chapterDownloadProgress != null) && this.chapterDownloadProgress.containsKey((int) chapterId)) {
			this.chapterDownloadProgress.remove((int) chapterId);
		}

		if (!this.previousDownloadProgress.isEmpty() && (this.previousDownloadProgress != null) && this.previousDownloadProgress.containsKey((int) chapterId)) {
			this.previousDownloadProgress.remove((int) chapterId);
		}

		if (this.chaptersDownloading != null&& !this.chaptersDownloading.isEmpty() && this.chaptersDownloading.contains((int) chapterId)) {
			this.chaptersDownloading.remove((int) chapterId);
		}
		if(this.chaptersDownloading.isEmpty() || this.chaptersDownloading == null){
			this.downloadFragments.clear();
			this.updateDmUI();
			try {
				this.unregisterReceiver(this.connectivityReceiver1);
			} catch (Exception ex) {
				// unregisterReceiver throws if the receiver is not registered; ignored here.
			}
		}

		this.getListView().invalidate();

		synchronized (this.downloadingChapter) {
			this.downloadingChapter = false;	
		}

		// Media starts only once the chapter selection or the downloading set is empty, the
		// completion did not come from a resume, and no media is already running. With chapters
		// {3,5} queued, the first completion leaves {5} in both sets, so media waits for the
		// second.
		if ((this.chaptersSelected.isEmpty() || this.chaptersDownloading.isEmpty() || this.chaptersSelected == null || this.chaptersDownloading == null) && !this.isChapterDownloadResumed && !this.mDataStore.isOffline() && !this.downloadingMedia) {
			if (!this.mediaDownloadSelected.isEmpty()) {
				// The receiver is registered again because the block above may just have
				// unregistered it.
				this.registerReceiver(this.connectivityReceiver1, ConnectivityBroadcastReceiver.createConnectivityIntentFilter());
			}
			for (int mediaChapterId : this.mediaDownloadSelected) {
				try {
					this.downloadingMedia = true;
					MediaDownloadFragment mdf = MediaDownloadFragment.newInstance(this.mDataStore, this.userBookId, mediaChapterId);
					this.mediaDownloading.add(mediaChapterId);
					updateDmUI();
					this.mediaFragments.put(mediaChapterId, mdf);
					this.getFragmentManager().beginTransaction().add(mdf, null).commit();
                
				} catch (Exception ex) {
					Log.d(TAG, "Error downloading media");
				}
			}
		}

		if (this.isChapterDownloadResumed) {
			this.isChapterDownloadResumed = false;
		}
	}

	/**
	 * Mirrors onChapterDownloadCompleted for media, without starting anything afterwards.
	 */
	public void onMediaDownloadCompleted(long chapterId, boolean result){

		this.updateMediaAvailableOffline();

		if (this.mAdapter != null) {
			this.mAdapter.notifyDataSetChanged();
		}

		if((this.mediaDownloadSelected != null && !this.mediaDownloadSelected.isEmpty() && this.mediaDownloadSelected.contains((int) chapterId))){
			this.mediaDownloadSelected.remove((int) chapterId);
			updateSpaceRequired();
		}

		if (!this.chapterMediaProgress.isEmpty() && (this.chapterMediaProgress != null) && this.chapterMediaProgress.containsKey((int) chapterId)) {
			this.chapterMediaProgress.remove((int) chapterId);
		}

		if (!this.previousMediaProgress.isEmpty() && (this.previousMediaProgress != null) && this.previousMediaProgress.containsKey((int) chapterId)) {
			this.previousMediaProgress.remove((int) chapterId);
		}

		if(this.mediaDownloading != null && !this.mediaDownloading.isEmpty() && this.mediaDownloading.contains((int)chapterId))
		{
			this.mediaDownloading.remove((int)chapterId);
		}

		// Once no media is left running, media fragments are forgotten and the disconnect receiver
		// is removed; the exception thrown when it is not registered is ignored.
		if(this.mediaDownloading.isEmpty() || this.mediaDownloading == null){
			this.mediaFragments.clear();
			this.updateDmUI();
			try {
				this.unregisterReceiver(this.connectivityReceiver1);
			} catch (Exception ex) {
				// unregisterReceiver throws if the receiver is not registered; ignored here.
			}
		}
		this.getListView().invalidate();
		synchronized (this.downloadingMedia) {
			this.downloadingMedia = false;
		}
	}

	/**
	 * Online, any running download locks the course and sync buttons and enables Cancel All; with
	 * none running, those buttons swap back. "Download selected" needs a non-empty selection and
	 * no running download. Offline, all four are disabled.
	 */
	private void updateDmUI() {
		TextView syncPersonalization = (TextView) this.findViewById(R.id.syncPersonalizations);
		TextView offlinecourse = (TextView) this.findViewById(R.id.more_info_offline_course);
		if (!mDataStore.isOffline()) {
			if (!this.chaptersDownloading.isEmpty() || !this.mediaDownloading.isEmpty()) {
				this.downloadSelectedContent.setEnabled(false);
				offlinecourse.setEnabled(false);
				syncPersonalization.setEnabled(false);
				this.cancelAllDownload.setEnabled(true);
			} else if((this.chaptersDownloading.isEmpty() || this.chaptersDownloading == null) && (this.mediaDownloading.isEmpty() || this.mediaDownloading == null)){
				offlinecourse.setEnabled(true);
				syncPersonalization.setEnabled(true);
				this.cancelAllDownload.setEnabled(false);
			}
			if((this.mediaDownloadSelected != null && !this.mediaDownloadSelected.isEmpty() || this.chaptersSelected != null && !this.chaptersSelected.isEmpty()) && this.chaptersDownloading.isEmpty() && this.mediaDownloading.isEmpty()){
				this.downloadSelectedContent.setEnabled(true);
			}else{	
				this.downloadSelectedContent.setEnabled(false);
			}
		} else {
			this.downloadSelectedContent.setEnabled(false);
			offlinecourse.setEnabled(false);
			syncPersonalization.setEnabled(false);
			this.cancelAllDownload.setEnabled(false);
		}
	}
	/**
	 * Stores the value and rebinds the whole list, so the row's progress bar animates from its
	 * previous value in the ViewBinder.
	 */
	public void updateProgressBar(int chapterId, Integer values){
		this.chapterDownloadProgress.put(chapterId, values);
		if (this.mAdapter != null) {
			this.mAdapter.notifyDataSetChanged();
		}
		this.getListView().invalidate();
	}

	public void updateMediaProgressBar(int chapterId, Integer values){
		this.chapterMediaProgress.put(chapterId, values);
		if (this.mAdapter != null) {
			this.mAdapter.notifyDataSetChanged();
		}
		this.getListView().invalidate();
	}

	/**
	 * Only clears the flag; the per-chapter state is left as it is.
	 */
	public void onChapterDownloadCanceled() {
		this.downloadingChapter = false;
	}

	public void onMediaDownloadCanceled() {
		this.downloadingMedia = false;
	}

	/**
	 * On a release outside the window's bounds, selections are cleared, running downloads are
	 * cancelled and forgotten, and the activity finishes. For example, a 600x800 window finishes
	 * on a release at (650, 100).
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(event.getAction() == MotionEvent.ACTION_UP){
			int xToUse = this.getWindow().getAttributes().x;
			int yToUse = this.getWindow().getAttributes().y;

			int[] locationInView = new int[] { xToUse, yToUse };
			this.getWindow().getDecorView().getLocationOnScreen(locationInView);

			if(!isPointInsideView(locationInView[0], locationInView[1], this.getWindow().getDecorView().getWidth(), this.getWindow().getDecorView().getHeight(), (int) event.getX(), (int) event.getY())){
				if ((this.chaptersSelected != null) && !this.chaptersSelected.isEmpty()) {
					this.chaptersSelected.clear();
				}
				if ((this.mediaDownloadSelected != null) && !this.mediaDownloadSelected.isEmpty()) {
					this.mediaDownloadSelected.clear();
				}
				for (ChapterDownloadFragment df : this.downloadFragments.values()) {
					if (df.isAdded()) {
						df.CancelDownload();
						this.getFragmentManager().beginTransaction().remove(df).commit();
					}
				}
				for (MediaDownloadFragment mf : this.mediaFragments.values()) {
					if (mf.isAdded()) {
						mf.CancelDownload();
						this.getFragmentManager().beginTransaction().remove(mf).commit();
					}
				}
				if ((this.downloadFragments!=null) && !this.downloadFragments.isEmpty()){
					this.downloadFragments.clear();
				}
				if ((this.mediaFragments!=null) && !this.mediaFragments.isEmpty()){
					this.mediaFragments.clear();
				}

				this.finish();
			}
		}
		return super.onTouchEvent(event);
	}

	private boolean isPointInsideView(int viewsX, int viewsY, int viewsWidth, int viewsHeight, int touchX, int touchY){
		//point is inside view bounds; touch coordinates are relative to the view
		if((touchX >= 0) && (touchX <= viewsWidth) && (touchY >= 0) && (touchY <= viewsHeight)){
			return true;
		} else{
			return false;
		}
	}

	class ButtonTag {
		int chapterId;
		long bookId;
		int bookEditionId;
		int userBookId;
	}

	/**
	 * Stored on each checkbox by the ViewBinder; the click listeners read the chapter id and the
	 * status drawn at bind time to choose their branch.
	 */
	class CheckBoxTag {
		int chapterId;
		DataStore.OfflineStatus ChapterStatus;
	}

	/**
	 * Registered only while downloads are starting or running; on a disconnect it shows the
	 * download-failed dialog, and any exception from showing that dialog is ignored.
	 */
	private class ConnectivityBroadcastReceiver1 extends ConnectivityBroadcastReceiver {
		@Override
		protected void onNetworkConnected() {
		}

		@Override
		protected void onNetworkDisconnected() {
			try {
				SimpleAlertDialogFragment.newInstance(R.string.error_generic_title, R.string.error_chapter_download_failed_no_internet).show(BookMoreInfoActivity.this.getFragmentManager(), null);
			} catch (Exception e) {
			}
		}
	}

	private MoreInfoConnectivityReceiver connectivityReciever = new MoreInfoConnectivityReceiver();

	private ConnectivityBroadcastReceiver connectivityReceiver1 = new ConnectivityBroadcastReceiver1();

	/**
	 * Copies the list. With no offline course yet, it saves and labels a default course; if
	 * several courses are default, the last one wins, because the loop does not stop. Otherwise it
	 * labels the already chosen course. If neither matches, the first course is shown but not
	 * saved. An empty or null list leaves the button without a listener.
	 */
	public class MoreInfoCourseCallback extends CourseListCallback {
		@Override
		public void courseListRetrieved(Course.CourseList list) {
			if ((list != null) && (list.getCourses() != null) && (list.getCourses().size() > 0)) {
				BookMoreInfoActivity.this.courses = new ArrayList<Course>();
				BookMoreInfoActivity.this.courses.addAll(list.getCourses());

				boolean foundDefault = false;
				if (BookMoreInfoActivity.this.offlineCourseId == 0) {
					for (Course c : BookMoreInfoActivity.this.courses) {
						if (c.isDefault()) {
							BookMoreInfoActivity.this.offlineCourseId = c.getCourseId();
							BookMoreInfoActivity.this.mDataStore.setOfflineCourse(c, BookMoreInfoActivity.this.bookId, BookMoreInfoActivity.this.bookEditionId);
							foundDefault = true;
							BookMoreInfoActivity.this.offlineCourseButton.setText(BookMoreInfoActivity.this.getString(R.string.bookshelf_more_info_offline_course) + ": " + c.getCourseNameForDisplay(BookMoreInfoActivity.this));

						}
					}
				} else {
					for (Course c : BookMoreInfoActivity.this.courses) {
						if (c.getCourseId() == BookMoreInfoActivity.this.offlineCourseId) {
							foundDefault = true;
							BookMoreInfoActivity.this.offlineCourseButton.setText(BookMoreInfoActivity.this.getString(R.string.bookshelf_more_info_offline_course) + ": " + c.getCourseNameForDisplay(BookMoreInfoActivity.this));
						}
					}
				}
				if (!foundDefault && BookMoreInfoActivity.this.courses.size() > 0) {
					BookMoreInfoActivity.this.offlineCourseButton.setText(BookMoreInfoActivity.this.getString(R.string.bookshelf_more_info_offline_course) + ": " + BookMoreInfoActivity.this.courses.get(0).getCourseNameForDisplay(BookMoreInfoActivity.this));
				}

				BookMoreInfoActivity.this.offlineCourseButton.setOnClickListener(BookMoreInfoActivity.this.offlineCourseListener);
			}
		}
	}

	/**
	 * The media counterpart of ChapterDownloadFragment: retained, started once in onStart, rebound
	 * in onActivityCreated, and cancelled the same way.
	 */
	public static class MediaDownloadFragment extends Fragment {
		private DataStore dataStore;
		private MediaDownloadTask downloadTask;
		private int userBookId;
		private int chapterId;

		public static MediaDownloadFragment newInstance(DataStore dataStore, int userBookId, int chapterId) {
			MediaDownloadFragment mdf = new MediaDownloadFragment();
			mdf.setRetainInstance(true);
			mdf.dataStore = dataStore;
			mdf.userBookId = userBookId;
			mdf.chapterId = chapterId;
			return mdf;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			if (this.downloadTask != null) {
				this.downloadTask.setActivity((BookMoreInfoActivity) this.getActivity());
			}
		}

		@Override
		public void onStart() {
			super.onStart();

			if (this.downloadTask == null) {
				this.downloadTask = new MediaDownloadTask((BookMoreInfoActivity) this.getActivity(), this.userBookId, this.chapterId);
				this.downloadTask.execute();
			}
		}

		@Override
		public void onStop() {
			super.onStop();
		}

		public void CancelDownload() {
			PearsonApplication pearsonApplication = (PearsonApplication) this.getActivity().getApplication();
			ActiveBook tempActiveBook = pearsonApplication.getCurrentBook();

			if ((tempActiveBook != null) && (tempActiveBook.getUserBook() != null)){
				if (tempActiveBook.getActiveCourse().getCourseId() != tempActiveBook.getUserBook().getLastAccessedCourseId()) {
					Log.d(TAG, "change required for activecourse in activebook on cancel media download");
					new CourseUpdateTask((BookMoreInfoActivity) this.getActivity()).execute();
				}
			}
			if (this.downloadTask != null) {
				this.downloadTask.cancel(true);
			}
			BookMoreInfoActivity activity = (BookMoreInfoActivity) this.getActivity();
			if (activity != null) {
				activity.onMediaDownloadCanceled();
			}
		}

		private class MediaDownloadTask extends DataStoreProgressTask {
			private BookMoreInfoActivity activity;
			private int userBookId;
			private int chapterId;

			public MediaDownloadTask(BookMoreInfoActivity activity, int userBookId, int chapterId) {
				this.activity = activity;
				this.userBookId = userBookId;
				this.chapterId = chapterId;
			}

			public void setActivity(BookMoreInfoActivity newActivity) {
				this.activity = newActivity;
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				// Unlike the chapter task, no preloaded flag is tracked; the book is swapped for
				// the stored one when the current book is not valid for this user book.
				PearsonApplication pearsonApplication = (PearsonApplication) MediaDownloadFragment.this.getActivity().getApplication();
				ActiveBook activeBook = pearsonApplication.getCurrentBook();

				if (!pearsonApplication.isActiveBookValid(activeBook, this.userBookId)) {
					activeBook = MediaDownloadFragment.this.dataStore.getActiveBook(this.userBookId);
				}
				Boolean downloadResult = false;
				try {
					// The task itself is passed twice to downloadMediaForChapter.
					downloadResult = MediaDownloadFragment.this.dataStore.downloadMediaForChapter(activeBook, this.chapterId, this, this);
				} catch (PearsonException pe) {
					Log.d(TAG, " inside catch as PearsonException occured in downloadChapter");
				}
				return downloadResult;
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				super.onProgressUpdate(values);
				if (this.activity != null) {
				}
				// Forwards the first progress value to the activity's media map and logs it.
				this.activity.updateMediaProgressBar(this.chapterId, values[0]);
				Log.d(TAG, "Media Download Progress" + values[0]);
			}

			@Override
			protected void deliverResult(Boolean result) {
				if (this.activity != null) {
				}
				// Passes the chapter id and result to onMediaDownloadCompleted.
				this.activity.onMediaDownloadCompleted(this.chapterId, result);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
			}
		}

		/**
		 * Same course reset as the chapter fragment's CourseUpdateTask, run when a media download
		 * is cancelled.
		 */
		private class CourseUpdateTask extends AsyncTask<Void, Void, Integer> {

			private BookMoreInfoActivity activity;

			public CourseUpdateTask(BookMoreInfoActivity activity) {
				this.activity = activity;
			}

			@Override
			protected Integer doInBackground(Void... params) {
				PearsonApplication pearsonApplication = (PearsonApplication) this.activity.getApplication();
				ActiveBook tempActiveBook = pearsonApplication.getCurrentBook();
				int courseid = MediaDownloadFragment.this.dataStore.changeBookActiveCourse(tempActiveBook, tempActiveBook.getUserBook().getLastAccessedCourseId(), new ActiveCourseCallback() {
					@Override
					public void activeCourseSet(int courseId) {

					}
				});
				return courseid;
			}

			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);
			}
		}
	}

	public class MoreInfoActiveCourseCallback extends ActiveCourseCallback {
		@Override
		public void activeCourseSet(int courseId) {
			// Only logs; nothing else happens when the active course is set.
			Log.d(TAG, "Active course set correctly");
		}
	}

	/**
	 * Lists the course names in list order, so the index the dialog returns is also the index into
	 * courses that setOfflineCourse uses.
	 */
	private OnClickListener offlineCourseListener = new OnClickListener() {
		public void onClick(View v) {
			CharSequence[] courseNames = new CharSequence[BookMoreInfoActivity.this.courses.size()];

			for (int i = 0; i < BookMoreInfoActivity.this.courses.size(); ++i) {
				Course course = BookMoreInfoActivity.this.courses.get(i);
				courseNames[i] = course.getCourseNameForDisplay(BookMoreInfoActivity.this);
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(BookMoreInfoActivity.this);
			builder.setTitle(R.string.select_a_course);
			builder.setItems(courseNames, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int position) {
					BookMoreInfoActivity.this.setOfflineCourse(position);
				}
			});

			AlertDialog alert = builder.create();
			alert.show();
		}
	};

	/**
	 * On connect, the chapter list, the buttons and the course list are all reloaded; on
	 * disconnect, the list and buttons are redone so the ViewBinder applies its offline rules.
	 */
	private class MoreInfoConnectivityReceiver extends ConnectivityBroadcastReceiver {
		@Override
		protected void onNetworkConnected() {
			BookMoreInfoActivity.this.refreshChapterList();
			BookMoreInfoActivity.this.setupSubscriptionButton();
			BookMoreInfoActivity.this.mDataStore.getMyCourses(new MoreInfoCourseCallback(), BookMoreInfoActivity.this.mDataStore.getActiveBook(BookMoreInfoActivity.this.userBookId).getUserBook());
		}

		@Override
		protected void onNetworkDisconnected() {
			Log.d(TAG, "MoreInfoConnectivityReceiver calling the chapter thing\n\tbookeditionid: " + String.valueOf(BookMoreInfoActivity.this.loaderArgs.getInt("bookeditionid", 0)));
			BookMoreInfoActivity.this.refreshChapterList();
			BookMoreInfoActivity.this.setupSubscriptionButton();
		}
	}

	/**
	 * Shows progress while personalizations are redownloaded for the chosen course. As a retained
	 * fragment, it starts its task once in onStart and dismisses itself when the task ends.
	 */
	public static class SyncOfflineCourseFragment extends ProgressDialogFragment {
		private DataStore dataStore;
		private DataStoreProgressTask syncTask;
		private int userBookId;
		private long bookId;
		private int bookEditionId;

		public static SyncOfflineCourseFragment newInstance(DataStore dataStore, int userBookId, long bookId, int bookEditionId) {
			SyncOfflineCourseFragment spf = new SyncOfflineCourseFragment();
			spf.setRetainInstance(true);
			spf.dataStore = dataStore;
			spf.userBookId = userBookId;
			spf.bookId = bookId;
			spf.bookEditionId = bookEditionId;
			return spf;
		}

		@Override
		public void onStart() {
			super.onStart();

			if (this.syncTask == null) {
				this.syncTask = new SyncOfflineCourseTask(this.userBookId, this.bookId, this.bookEditionId);
				this.syncTask.execute();
			}
		}

		@Override
		protected CharSequence getProgressMessage() {
			return this.getResources().getText(R.string.bookshelf_more_info_synchronizing);
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			if (this.syncTask != null) {
				// cancel(false) lets the running work finish but makes AsyncTask skip
				// onPostExecute, so the dismissal there does not run after a cancel.
				this.syncTask.cancel(false);
			}
			super.onCancel(dialog);
		}

		private class SyncOfflineCourseTask extends DataStoreProgressTask {
			private int userBookId;
			private int bookEditionId;
			private long bookId;

			public SyncOfflineCourseTask(int userBookId, long bookId, int bookEditionId) {
				this.userBookId = userBookId;
				this.bookEditionId = bookEditionId;
				this.bookId = bookId;
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				PearsonApplication pearsonApplication = (PearsonApplication) SyncOfflineCourseFragment.this.getActivity().getApplication();
				ActiveBook activeBook = pearsonApplication.getCurrentBook();

				boolean isBookPreLoaded = true;

				// need to check if the active book is still valid, check if the book not same as the one requested
				if (!pearsonApplication.isActiveBookValid(activeBook, this.userBookId)) {
					// if not, pull it from the database
					activeBook = SyncOfflineCourseFragment.this.dataStore.getActiveBook(this.userBookId);
					isBookPreLoaded = false;
				}

				// The result is always true; progress reports drive the dialog's progress bar.
				SyncOfflineCourseFragment.this.dataStore.redownloadPersonalizations(this.bookId, this.bookEditionId, this.userBookId, activeBook, this, isBookPreLoaded);
				return true;
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				super.onProgressUpdate(values);
				SyncOfflineCourseFragment.this.getProgressDialog().setProgress(values[0]);
			}

			@Override
			protected void deliverResult(Boolean result) {
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				SyncOfflineCourseFragment.this.dismiss();
			}
		}
	}

	/**
	 * Shows an indeterminate dialog while syncPersonalizations runs in the background, then
	 * dismisses it; the task is started once in onStart.
	 */
	public static class SyncPersonalizationsFragment extends IndeterminateProgressDialogFragment {
		private DataStore dataStore;
		private UserBook userBook;
		private SyncPersonalizationsTask syncTask;

		public static SyncPersonalizationsFragment newInstance(DataStore dataStore, UserBook userBook) {
			SyncPersonalizationsFragment spf = new SyncPersonalizationsFragment();
			spf.setRetainInstance(true);
			spf.setArguments(R.string.book_more_info_activity_syncing_personalizations, false);
			spf.dataStore = dataStore;
			spf.userBook = userBook;
			return spf;
		}

		@Override
		public void onStart() {
			super.onStart();

			if (this.syncTask == null) {
				this.syncTask = new SyncPersonalizationsTask();
				this.syncTask.execute();
			}
		}

		private class SyncPersonalizationsTask extends AsyncTask<Void, Void, Void> {

			@Override
			protected Void doInBackground(Void... params) {
				SyncPersonalizationsFragment.this.dataStore.syncPersonalizations(SyncPersonalizationsFragment.this.userBook);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				SyncPersonalizationsFragment.this.dismiss();
			}
		}
	}

	/**
	 * Offline, a row is enabled only when its chapter is fully downloaded; online, every row is
	 * enabled.
	 */
	private class MoreInfoSimpleCursorAdapter extends SimpleCursorAdapter {
		public MoreInfoSimpleCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
			super(context, layout, c, from, to);
		}

		/**
		 * True when no row is enabled, which includes an empty list. Online it is false for any
		 * non-empty list, because every row is enabled.
		 */
		public boolean isNoChapterAvailableOffline() {
			boolean result = true;
			for (int i = 0; i < this.getCount(); i++) {
				if (this.isEnabled(i)) {
					result = false;
					break;
				}
			}
			return result;
		}

		@Override
		public boolean isEnabled(int position) {
			boolean enabled = true;

			if (BookMoreInfoActivity.this.mDataStore.isOffline()) {
				Cursor cursor = (Cursor) this.getItem(position);
				int chapterIdColumnIndex = cursor.getColumnIndex("_id");
				int chapterId = cursor.getInt(chapterIdColumnIndex);
				if ((BookMoreInfoActivity.this.chaptersAvailableOffline == null) || !BookMoreInfoActivity.this.chaptersAvailableOffline.containsKey(chapterId) || (BookMoreInfoActivity.this.chaptersAvailableOffline.get(chapterId) != DataStore.OfflineStatus.FullyDownloaded)) {
					enabled = false;
				}
			}

			return enabled;
		}
	}

	/**
	 * Free bytes are available blocks times block size; for example, 262144 blocks of 4096 bytes
	 * give 1073741824 bytes, shown as "1024.00 MB".
	 */
	public static String getAvailableInternalMemorySize() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		return formatSize(availableBlocks * blockSize);
	}

	/**
	 * Divides by 1024 at most twice, so sizes never go above MB: 512 gives "512.00", 2048 gives
	 * "2.00 KB", and 5 GiB gives "5120.00 MB". It always uses two decimals in US format.
	 */
	public static String formatSize(long sizevalue) {
		double size = sizevalue;
		String suffix = null;

		if (size >= 1024) {
			suffix = " KB";
			size /= 1024;
			if (size >= 1024) {
				suffix = " MB";
				size /= 1024;
			}
		}

		StringBuilder resultBuffer = new StringBuilder(String.format(Locale.US, "%.2f",size));

		if (suffix != null) {
			resultBuffer.append(suffix);
		}
		return resultBuffer.toString();
	}

	@Override
	public void onImageReceived(final SimpleImageDownloader.ImageRequest request, final Bitmap image) {
		Object tag = request.getTag();
		if (tag instanceof ImageView) {
			final ImageView iv = (ImageView) tag;
			this.runOnUiThread(new Runnable() {
				public void run() {
					iv.setImageDrawable(new BitmapDrawable(image));
				}
			});
		}
	}

	@Override
	public void onImageError(SimpleImageDownloader.ImageRequest request, Exception e) {
		Log.e(TAG, "Error downloading book thumbnail from URL " + request.getUrl(), e);
	}
}
