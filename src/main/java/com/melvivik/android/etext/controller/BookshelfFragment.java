/*
 * Shows the signed-in user's books in a grid, keeps the offline/online state in step with the
 * network and the login session, and handles sign out and direct launches of the Book Reader. Rows
 * come from a cursor loader that the data store creates. startLoader and restartLoader pass
 * showExpiredBooks as the loader argument, and onLoadFinished swaps the cursor into the adapter
 * and posts alerts about added, removed or republished books. Each cell's More Info button and
 * thumbnail get a ButtonTag from BookshelfViewBinder, and one click listener reads that tag to
 * build the intent for the More Info screen or the reader. The flags loaderStarted, paused,
 * isPreviousStatusOnline and fromGoOnlineButton are shared across lifecycle callbacks, the
 * connectivity receiver and the asynchronous login callbacks, and together they decide when the
 * shelf is reloaded.
 */
package com.melvivik.android.etext.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.melvivik.android.etext.R;
import com.melvivik.android.etext.datastore.BookshelfLoader;
import com.melvivik.android.etext.datastore.DataStore;
import com.melvivik.android.etext.datastore.DataStoreBook;
import com.melvivik.android.etext.datastore.SimpleImageDownloader;
import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.model.UserBook;
import com.melvivik.android.etext.util.Log;
import com.melvivik.android.etext.view.DialogHelper;
import com.melvivik.android.etext.webservice.PearsonWebService;
import com.melvivik.android.etext.webservice.callbacks.BookMoreInfoCallback;
import com.melvivik.android.etext.webservice.callbacks.LoginProcessCallback;
import com.melvivik.android.etext.webservice.callbacks.LogoutUserCallback;

import java.util.List;
import java.util.Stack;

/**
 * Shows the user's bookshelf as a grid of books. The bookshelf data is loaded
 * through a cursor loader created by the DataStore and bound to the grid with a
 * SimpleCursorAdapter. The fragment also handles the offline/online state,
 * sign out and interstitial launches of the Book Reader.
 */
public class BookshelfFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
        SimpleImageDownloader.ImageReceiver {

    private static final String TAG = "BookshelfFragment";

    // used to avoid adding more than one instance to the backstack
    public static final String FRAGMENT_TAG = BookshelfFragment.class.getSimpleName();

    /**
     * Extra key that tryInterstitialLaunch sets to true on the reader intent; onActivityResult
     * reads it back from the result to decide whether to restart the loader.
     */
    public static final String INTERSTITIAL_LAUNCH = "interstitiallaunch";
    /**
     * Set in onAttach from the application; most methods below dereference it without a null
     * check, so they rely on onAttach having run first.
     */
    protected DataStore mDataStore;

    /**
     * Key of the boolean loader argument; startLoader and restartLoader both put showExpiredBooks
     * under it before handing the bundle to the data store's loader.
     */
    public static final String SHOW_EXPIRED_BOOKS = "showExpiredBooks";

    /**
     * MORE_INFO is the request code for the More Info screen; BOOK_FRAGMENT is used both as the
     * loader id and as the request code for an interstitial reader launch.
     */
    private static final int MORE_INFO = 0;
    private static final int BOOK_FRAGMENT = 1;

    /**
     * Created in onCreate on the main thread, so runnables posted from onLoadFinished run on the
     * UI thread after that callback has returned.
     */
    private Handler handler;

    // Data Containers
    private SimpleCursorAdapter adapter;

    /**
     * Change alerts built while the fragment is paused wait here until onResume shows them;
     * popping a stack shows the last deferred alert first.
     */
    private Stack<AlertDialogFragment> resumeDialogs = new Stack<AlertDialogFragment>();
    private PearsonApplication application;

    // Presentation Containers
    private GridView bookGridView;

    private Button goOnlineButton;
    private Button hideExpiredButton;

    /**
     * Holds a menu item rather than a TextView; it stays null until onCreateOptionsMenu runs,
     * which is why launchBookshelf checks it before setting the greeting.
     */
    private MenuItem greetingTextView;

    /**
     * True from startLoader or onCreateLoader until onLoadFinished or onDestroyView clears it;
     * startLoader returns early while it is set, and onResume reads it before restarting an
     * offline shelf.
     */
    private boolean loaderStarted;

    /**
     * Defaults to true in onCreate and is flipped by the Hide/Show Expired button; because the
     * instance is retained, a rotation keeps the user's choice.
     */
    private boolean showExpiredBooks;

    /**
     * Set in onPause and cleared by whichever of onResume or setupOfflineUI sees it first; while
     * it is true, change alerts go to resumeDialogs instead of being shown.
     */
    private boolean paused = false;
    /**
     * A snapshot of the data store's online state taken in onPause; onResume compares it with the
     * current state to tell whether the shelf was loaded from stale offline data.
     */
    private boolean isPreviousStatusOnline = false;
    /**
     * Set when a Go Online tap starts a login; the login callback uses it to choose between a
     * could-not-connect alert and a quiet switch to the offline UI.
     */
    private boolean fromGoOnlineButton = false;
    Handler timeoutHandler = new Handler();
    // in milliseconds
    private int bookShelfTimeout = 90000;
    /**
     * Registered in onStart and unregistered in onStop, so network changes are handled only while
     * the fragment is started.
     */
    private ConnectivityBroadcastReceiver connectivityBroadcastReceiver = new BookshelfConnectivityReceiver();

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The column count comes from an integer resource that can differ per configuration, so
        // the grid matches the new screen shape.
        final int numColumns = getResources().getInteger(R.integer.bookshelf_gridview_numColumns);

        // bookGridView is only assigned in onCreateView, so this callback can arrive while it is
        // still null.
        if (bookGridView != null) {
            bookGridView.setNumColumns(numColumns);
        }
    }

    /**
     * Keeps references to the application and its data store for later use.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The cast assumes the host's Application is the app's own subclass, which supplies the
        // data store, web service, current book and session flags used throughout.
        application = (PearsonApplication) activity.getApplication();

        // for offline use
        this.mDataStore = application.getDataStore();

    }

    /**
     * Creates the bookshelf adapter. Also, setHasOptionsMenu indicates that this
     * Fragment contributes to the Options menu.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter starts with no cursor, so the grid stays empty until onLoadFinished swaps
        // one in; getActivity is already available here because onAttach has run.
        adapter = createBookshelfAdapter(null);

        setHasOptionsMenu(true);

        // Turns on the framework's LoaderManager debug logging, which is a global setting rather
        // than one for this fragment only.
        LoaderManager.enableDebugLogging(true);
        // This runs only when the fragment is first created; with the instance retained, later
        // view recreations keep any toggled value.
        showExpiredBooks = true;
        Log.d(TAG, "onCreate::showExpiredBooks = " + showExpiredBooks);

        handler = new Handler();

        // retain the instance across configuration changes
        setRetainInstance(true);
    }

    /**
     * Inflates the bookshelf layout and sets up the grid view, its empty view
     * and the buttons.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        final View contentView = inflater.inflate(R.layout.bookshelf_fragment, container, false);

        // Set the bookshelf GridView
        bookGridView = (GridView) contentView.findViewById(R.id.bookshelf_grid);
        // The retained adapter outlives the view, so a recreated grid reattaches to the same
        // adapter and whatever cursor it already holds.
        bookGridView.setAdapter(adapter);

        // Custom empty view for the bookshelf grid
        final LinearLayout emptyView = (LinearLayout) contentView.findViewById(R.id.bookshelf_empty_view);
        final Button emptyReloadButton = (Button) contentView.findViewById(R.id.bookshelf_empty_button);
        // The reload button on the empty view shows the progress dialog, then runs setupOfflineUI
        // with shouldReload true, which restarts the loader when the user is logged in online and
        // shows the offline or online toast.
        emptyReloadButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {

                DialogHelper.showDialog(getFragmentManager());

                setupOfflineUI(mDataStore.isOffline(), true);
            }
        });

        // The GridView switches to this view when the adapter is empty; the loader methods and
        // onLoadFinished also set its visibility directly while loading.
        bookGridView.setEmptyView(emptyView);

        // Both buttons are shown, hidden and wired later by setupOfflineUI, onLoadFinished and
        // showHideExpiredButton.
        goOnlineButton = (Button) contentView.findViewById(R.id.bookshelf_go_online);
        hideExpiredButton = (Button) contentView.findViewById(R.id.bookshelf_hide_expired);

        return contentView;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The || short-circuits: while loaderStarted is true, tryInterstitialLaunch is skipped and
        // startLoader returns at once. Otherwise a reader launch takes priority, and the loader
        // starts only if no launch happened and the adapter has no cursor yet. On a first creation
        // with no book id extra, both tests pass and the loader starts; when a launch succeeds,
        // the shelf is reloaded later by onActivityResult or onResume.
        if (loaderStarted || (!tryInterstitialLaunch() && (adapter == null || adapter.getCursor() == null))) {
            startLoader();
        }
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView. Destroying loader (" + loaderStarted + ")");

        // Resets both flags so that a recreated view starts its own loader and takes onResume's
        // first-resume branch.
        loaderStarted = false;
        paused = false;

        // Close any open dialog to avoid window leaks
        if(!getActivity().isFinishing()){
            DialogHelper.hideDialog(getFragmentManager());
        }

        // Destroying the loader here stops results from being delivered to a grid that no longer
        // exists; onActivityCreated creates a new one for the next view.
        getLoaderManager().destroyLoader(BOOK_FRAGMENT);

        super.onDestroyView();
    }
    
    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clears any items added before this point, so the toolbar shows only the bookshelf menu.
        menu.clear();
        inflater.inflate(R.menu.bookshelf_toolbar, menu);

        // Get a reference to the greeting text view to set the greeting
        greetingTextView = menu.findItem(R.id.bookshelf_toolbar_greeting);

        MenuItem signOutItem = menu.findItem(R.id.bookshelf_toolbar_signout);
        // The sign-out item uses a Button as its action view; taps on that view go to
        // signOutButtonClick, which repeats the same confirmation-or-logout choice as
        // onOptionsItemSelected.
        Button signOutButton = new Button(getActivity());
        signOutButton.setText(R.string.bookshelf_menu_sign_out);
        signOutButton.setOnClickListener(signOutButtonClick);
        signOutItem.setActionView(signOutButton);

        // sets the greeting in the freshly created menu
        launchBookshelf();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled;

        if (item.getItemId() == R.id.bookshelf_toolbar_signout) {
            // if logged in as ecollege user then show alert warning
            if (application.isEcollege()) {
                showEcollegeWarning();
            }
            else {
                logoutUser();
            }

            // Marked as handled so the superclass is not called for sign out.
            handled = true;
        }
        else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering for connectivity delivers the current sticky state at once;
        // BookshelfConnectivityReceiver ignores that first delivery through
        // isInitialStickyBroadcast.
        getActivity().registerReceiver(connectivityBroadcastReceiver,
                ConnectivityBroadcastReceiver.createConnectivityIntentFilter());
        
        // This applies only when the device is online but the session is not logged in online; in
        // one application mode, with the stored APPTYPE preference matching, the user is sent back
        // to the login screen with a toast.
        if (application != null && mDataStore!= null && !application.isUserLoggedInOnline() && !mDataStore.isOffline()) {
            // logoutUser removes this same key, so after sign out getString returns the empty
            // default and the mode check fails.
            SharedPreferences powerSchoolSharedPreferences = application.getSharedPreferences("POWERSCHOOLPREFERENCES",
                    Activity.MODE_PRIVATE);
            String appType = powerSchoolSharedPreferences.getString("APPTYPE", "");
            if(application.isRumba()&&application.isPowerSchoolMode()&&application.isPowerRumba()&&(appType!=null&&appType.equalsIgnoreCase("PowerSchool"))){
            final Intent loginpageintent = new Intent(getActivity(), LoginActivity.class);
            // NEW_TASK with CLEAR_TASK replaces the current task, so Back cannot return to this
            // bookshelf.
            loginpageintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            Toast.makeText(getActivity(), R.string.you_need_login_again_online, Toast.LENGTH_LONG).show();
            startActivity(loginpageintent);
            
            }
        }
        // The offline UI is refreshed even when the login screen was just started; when offline it
        // shows the offline toast and may reload the shelf.
        offlineCheck();
    }

    @Override
    public void onStop() {
        // This must mirror the registration in onStart, because unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered.
        getActivity().unregisterReceiver(connectivityBroadcastReceiver);
        super.onStop();
    }

    /**
     * onActivityResult handles the results of the "More Info" screen, which may
     * request opening the book, and of an interstitially launched Book Reader,
     * after which the loader is restarted to refresh the data.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Offline state may have changed while the other screen was in front, so the go-online
        // button and toast are refreshed before the result is handled.
        offlineCheck();
        switch (requestCode) {
            case MORE_INFO:
                // data is null when the More Info screen closed without setting a result intent,
                // for example on Back, and then nothing is opened.
                if (data != null) {
                    Intent intent = new Intent(getActivity(), BookActivity.class);
                    // Every extra returned by the More Info screen is forwarded unchanged to the
                    // reader intent.
                    intent.putExtras(data.getExtras());

                    // If the extra is missing, -1 is passed to getActiveBook as it is.
                    int userBookId = data.getIntExtra("USER_BOOK_ID", -1);

                    ActiveBook activeBook = mDataStore.getActiveBook(userBookId);

                    // The current book is stored on the application before the reader starts, so
                    // the reader finds the selected book there.
                    application.setCurrentBook(activeBook);

                    startActivity(intent);
                }
                break;
            case BOOK_FRAGMENT:
                if (data != null) {
                    // Only results carrying the interstitial flag reload the shelf; other reader
                    // results leave it as it is.
                    if (data.getBooleanExtra(BookshelfFragment.INTERSTITIAL_LAUNCH, false)) {
                        restartLoader();
                    }
                }
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;

        // Example: offline at pause and online at resume leaves this false, so onResume's online
        // branch restarts the loader to replace the offline data.
        if (mDataStore.isOffline()) {
            isPreviousStatusOnline = false;
        }
        else {
            isPreviousStatusOnline = true;
        }
    }

    /**
     * onResume shows any dialogs that were postponed while paused and refreshes
     * the bookshelf, logging in again or restarting the loader as needed.
     */
    @Override
    public void onResume() {
        super.onResume();

        // All deferred alerts are shown in one pass, the last one pushed first, each with an empty
        // fragment tag.
        while (!resumeDialogs.isEmpty()) {
            resumeDialogs.pop().show(getFragmentManager(), "");
        }

        // Offline now: after a pause the flag is simply cleared; on a first resume an online login
        // is attempted. In both cases the shelf is reloaded if it was last loaded online and no
        // load is running.
        if (mDataStore.isOffline()) {
            if (paused) {
                paused = false;
            }
            else {
                // tryOnlineLogin clears the offline flag and starts an asynchronous login, whose
                // callback restarts the loader whether or not it succeeds.
                tryOnlineLogin();
            }

            // need to restart the loader if the bookshelf was previously based on
            // outdated offline info
            if (isPreviousStatusOnline && !loaderStarted) {
                restartLoader();
            }
        }
        else if (!mDataStore.isLastAuthHashValid()) {
            Log.i(TAG, "lastAuthHash is no longer valid, reattempting login to fully refresh bookshelf");

            if (paused) {
                paused = false;

                if (!isPreviousStatusOnline) {
                    restartLoader();
                }
            }

            else {
                tryOnlineLogin();
            }
        }
        else {

            // Online with a valid hash: after a pause the shelf reloads only if it was loaded
            // offline; a first resume always restarts the loader, replacing any loader that
            // onActivityCreated just started.
            if (paused) {
                paused = false;
                // if bookshelf loaded based on offline info then need to restart 
                // loader
                if (!isPreviousStatusOnline) {
                    restartLoader();
                }
            }
            else {
                restartLoader();
            }
        }

        // Expired books may have changed while away, so the button's visibility and label are
        // refreshed.
        showHideExpiredButton();

        // Determine if we need to launch the Book Reader as a result of an external intent. 
        tryInterstitialLaunch();
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor cursor) {

        // The cast assumes every loader here is a BookshelfLoader; isLastResultNull tells a load
        // that produced a result from one that did not.
        final BookshelfLoader bookshelfLoader = (BookshelfLoader) loader;

        // Cleared so that startLoader can run again and onResume can restart an offline shelf.
        loaderStarted = false;

        // Posted rather than run inline because fragment transactions such as hiding the dialog
        // are not allowed inside onLoadFinished. Because the post runs after this method returns,
        // adapter.isEmpty already reflects the cursor swapped in below.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Close any open dialog to avoid window leaks
                DialogHelper.hideDialog(getFragmentManager());
                // The empty view is hidden when the load produced a result and shown again only if
                // the adapter has no rows; a null result with rows keeps the visibility set while
                // loading.
                if(null != bookshelfLoader && !bookshelfLoader.isLastResultNull()){
                    bookGridView.getEmptyView().setVisibility(View.GONE);
                }
                if (adapter.isEmpty()) {
                    bookGridView.getEmptyView().setVisibility(View.VISIBLE);
                }
            }
        });
        // try launching the Book Reader after the loader has finished; if it was
        // not launched, refresh the bookshelf UI
        if (!tryInterstitialLaunch()) {

            // update the show expired button whenever we load the bookshelf
            showHideExpiredButton();

            if (loader instanceof BookshelfLoader) {
                BookshelfLoader bsl = (BookshelfLoader) loader;

                // The removed titles decide whether an empty cursor is applied. Example: zero rows
                // with removed list ["A"] is swapped in so the removed book disappears; zero rows
                // and no removed books keeps the old rows; a null cursor is always swapped in and
                // empties the grid.
                List<String> removedBookTitles = bsl.getRemovedBookTitles();

                // An empty cursor with no removed books leaves the current
                // data in place
                if (cursor == null || cursor.getCount() != 0
                        || (removedBookTitles != null && !removedBookTitles.isEmpty())) {
                    // swapCursor does not close the previous cursor; the loader owns the cursors
                    // it delivers.
                    adapter.swapCursor(cursor);

                    // The go-online button is rewired after each applied load because
                    // setupOfflineUI does not run after every load.
                    if (mDataStore.isOffline()) {
                        goOnlineButton.setVisibility(View.VISIBLE);
                        goOnlineButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {

                                // A false return means the data store still reported offline right
                                // after setOffline(false), so no login was started.
                                if (!tryOnlineLogin()) {

                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    builder.setTitle(R.string.could_not_connect_title);
                                    builder.setMessage(R.string.could_not_connect_message);
                                    builder.setPositiveButton(android.R.string.ok, null);
                                    AlertDialog alert = builder.create();
                                    alert.show();
                                }
                                else {
                                    final FragmentManager fm = getFragmentManager();
                                    DialogHelper.showDialog(fm);
                                    // The progress dialog covers the login, and the flag makes the
                                    // login callback show a could-not-connect alert on failure
                                    // instead of quietly switching to the offline UI.
                                    fromGoOnlineButton = true;
                                }
                            }
                        });
                    }
                    else {
                        goOnlineButton.setVisibility(View.GONE);
                        goOnlineButton.setOnClickListener(null);
                    }

                    // Each change list gets its own posted alert; the paused flag is read when the
                    // runnable runs, not when it is posted.
                    if (removedBookTitles!=null && !removedBookTitles.isEmpty()) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {

                                // The titles are joined with newlines into one format argument;
                                // for example ["Biology", "Chemistry"] becomes
                                // "Biology\nChemistry" inside the removed-books message.
                                final String title = getString(R.string.bookshelf_updated_title);
                                final String message = getString(R.string.bookshelf_removed_message,
                                        TextUtils.join("\n", removedBookTitles));

                                final AlertDialogFragment alert = AlertDialogFragment.newInstance(title, message);

                                if (!paused) {
                                    alert.show(getFragmentManager(), "dialog");
                                }
                                else {

                                    // Showing a dialog fragment while paused risks an exception
                                    // for a commit after the state was saved, so the alert waits
                                    // for onResume.
                                    resumeDialogs.push(alert);
                                }
                            }
                        });
                    }

                    // Republished titles use the same deferral pattern with the "updated" message
                    // and the tag "dialog2".
                    final List<String> republishedBookTitles = bsl.getRepublishedBookTitles();
                    if (republishedBookTitles!=null && !republishedBookTitles.isEmpty()) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {

                                final String title = getString(R.string.bookshelf_updated_title);
                                final String message = getString(R.string.bookshelf_updated_message,
                                        TextUtils.join("\n", republishedBookTitles));

                                final AlertDialogFragment alert = AlertDialogFragment.newInstance(title, message);

                                if (!paused) {
                                    alert.show(getFragmentManager(), "dialog2");
                                }
                                else {
                                    resumeDialogs.push(alert);
                                }
                            }
                        });
                    }

                    // Newly added titles use the "added" message and the tag "dialog3".
                    final List<String> newBookTitles = bsl.getNewBookTitles();
                    if (newBookTitles!=null && !newBookTitles.isEmpty()) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {

                                final String title = getString(R.string.bookshelf_updated_title);
                                final String message = getString(R.string.bookshelf_added_message,
                                        TextUtils.join("\n", newBookTitles));

                                final AlertDialogFragment alert = AlertDialogFragment.newInstance(title, message);

                                if (!paused) {
                                    alert.show(getFragmentManager(), "dialog3");
                                }
                                else {
                                    resumeDialogs.push(alert);
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        // Set here as well as in startLoader, so loads begun by restartLoader also count as
        // running.
        loaderStarted = true;
        // The id and arguments go unchanged to the data store, which builds the loader that reads
        // SHOW_EXPIRED_BOOKS.
        return mDataStore.createCursorLoader(id, args);
    }

    @Override
    public void onLoaderReset(final Loader<Cursor> loader) {
        Log.d(TAG, "Loader reset");
    }

    /**
     * initLoader reuses an existing loader with the same id and its last data, unlike
     * restartLoader; this method also does not show the progress dialog, it only schedules hiding
     * it after the timeout.
     */
    private void startLoader() {
        if(!loaderStarted) {
        loaderStarted = true;
        // INVISIBLE keeps the empty view's layout space while loading; this needs onCreateView to
        // have set up the grid.
        bookGridView.getEmptyView().setVisibility(View.INVISIBLE);

        Log.d(TAG, "startLoader::showExpiredBooks = " + showExpiredBooks);

        final Bundle args = new Bundle();
        args.putBoolean(SHOW_EXPIRED_BOOKS, showExpiredBooks);
        getLoaderManager().initLoader(BOOK_FRAGMENT, args, this);
       
        // The delayed hide is not tied to this particular load, so it fires 90 seconds later even
        // if a newer load is still running.
        timeoutHandler.postDelayed(new Runnable() {
            
            @Override
            public void run() {
                DialogHelper.hideDialog(getFragmentManager());
            }
        }, bookShelfTimeout);
        }
    }

    /**
     * Examples: offlineCheck passes (true, true) when offline, which may reload the shelf, shows
     * the offline toast and wires the Go Online button; it passes (false, false) when online,
     * which only hides the button without a toast or reload.
     */
    private void setupOfflineUI(final boolean isOffline, final boolean shouldReload) {
        if (shouldReload && application.isUserLoggedInOnline()) {

            // Consuming paused here means that an onResume following onStart's offlineCheck sees
            // it as false and takes its first-resume branch.
            if (paused) {
                paused = false;
            }
            else {
                restartLoader();
            }
        }

        if (isOffline) {
            if (shouldReload) {
                Toast.makeText(getActivity(), R.string.bookshelf_offline_toast, Toast.LENGTH_LONG).show();
            }

            goOnlineButton.setVisibility(View.VISIBLE);
            // This is the same Go Online behaviour as in onLoadFinished: an alert if login could
            // not start, otherwise a progress dialog and fromGoOnlineButton set.
            goOnlineButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {

                    if (!tryOnlineLogin()) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(R.string.could_not_connect_title);
                        builder.setMessage(R.string.could_not_connect_message);
                        builder.setPositiveButton(android.R.string.ok, null);
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                    else {
                        final FragmentManager fm = getFragmentManager();
                        DialogHelper.showDialog(fm);
                        fromGoOnlineButton = true;
                    }
                }
            });

        }
        else {
            if (shouldReload) {
                Toast.makeText(getActivity(), R.string.bookshelf_online_toast, Toast.LENGTH_LONG).show();
            }
            goOnlineButton.setVisibility(View.GONE);
            goOnlineButton.setOnClickListener(null);
        }
    }

    /**
     * Returns true only when isOffline reads false right after setOffline(false); the login itself
     * is asynchronous, so true means a login was started, not that it succeeded.
     */
    private boolean tryOnlineLogin() {
        boolean ret = false;
        mDataStore.setOffline(false);
        if (!mDataStore.isOffline()) {
            doOnlineLogin();
            ret = true;
        }

        return ret;
    }

    private void doOnlineLogin() {

        String[] creds = mDataStore.getUserCredentials();

        // Any other array length skips the login, so no BookshelfLoginProcessCallback runs and a
        // dialog shown by the caller is left open.
        if (creds.length == 2) {
            mDataStore.loginUser(creds[0], creds[1], new BookshelfLoginProcessCallback(), null);
        }
    }

    private void offlineCheck() {
        // Offline gives a toast and a possible reload; online only hides the Go Online button,
        // with no toast or reload.
        if (mDataStore.isOffline()) {
            setupOfflineUI(true, true);
        }
        else {
            setupOfflineUI(false, false);
        }
    }

    private void logoutUser() {
        // The progress dialog stays up until BookshelfLogoutUserCallback hides it.
        DialogHelper.showDialog(getFragmentManager());
        
        // removing APPTYPE from POWERSCHOOLPREFERENCES 
        SharedPreferences sharedPreferences = application.getSharedPreferences("POWERSCHOOLPREFERENCES", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove("APPTYPE");
        // commit writes synchronously, so the cleared keys are in place before the logout request
        // starts.
        editor.commit();
        
        // removing ISLOGINDATAAVAILABLE  from PREVIOUSLOGINDATA
        sharedPreferences = application.getSharedPreferences("PREVIOUSLOGINDATA", Activity.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        editor.remove("ISLOGINDATAAVAILABLE");
        editor.commit();
        
        // The current book is cleared so no book from this session is left on the application.
        application.setCurrentBook(null);

        application.getDataStore().logoutUser(new BookshelfLogoutUserCallback());
    }

    private void showEcollegeWarning() {
        // Confirming runs logoutUser; Cancel has no listener and only dismisses the dialog.
        final AlertDialog logoutWarning = new AlertDialog.Builder(getActivity()).setTitle(R.string.notes_alert_title)
                .setMessage(R.string.logout_warning)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        logoutUser();
                    }

                })
                .setNegativeButton(android.R.string.cancel, null).create();
        logoutWarning.show();
    }

    private void launchBookshelf() {
        final Activity activity = getActivity();

        if (activity != null) {
            PearsonApplication app = (PearsonApplication) activity.getApplication();
            PearsonWebService webService = app.getWebService();

            // The greeting is set when a web service exists or when working offline from stored
            // data.
            if (webService != null || mDataStore.isOffline()) {
                // Get greeting name for bookshelf
                String[] userFullName = mDataStore.getUserFullName();

                // Both name parts are HTML-decoded and passed as format arguments; any other array
                // length leaves the title unchanged.
                if (userFullName.length == 2) {

                    String greeting = getString(R.string.bookshelf_greetingLabel, Html.fromHtml(userFullName[0]),
                            Html.fromHtml(userFullName[1]));

                    if (greetingTextView != null) {
                        greetingTextView.setTitle(greeting);
                    }
                }
            }
            else {
                // Without a web service nothing can be done online,
                // so return to the login screen.

                activity.finish();

                Intent login = new Intent(activity, LoginActivity.class);
                startActivity(login);
            }
        }
    }

    /**
     * tryInterstitialLaunch determines whether there is a value set for bookId for the current activity or a pending
     * interstitial book. If the bookId is not positive, we do not do anything. Otherwise the book is loaded and the
     * Book Activity is launched.
     *
     * @return true if the Book Activity was launched
     */
    private boolean tryInterstitialLaunch() {
        // the activity's intent may carry a book id from an interstitial launch
        final Intent interstitial = getActivity().getIntent();
        // A missing extra gives 0, which counts as no book; after a successful launch the intent
        // is replaced, so later calls read 0 again.
        long bookId = interstitial.getLongExtra("bookid", 0);
        Log.d(TAG, "bookid extra: " + bookId);

        // if this is an interstitial launch and there is no bookID args parameter
        // then check if there is a book pending in the interstitial
        if (application.getDataStore().isInterstitialLaunch() && bookId <= 0) {
            // Example: with no extra and a pending interstitial book id of 77, the reader is
            // opened for book 77.
            bookId = application.getDataStore().getInterstitialBookId();
        }
        if (bookId > 0) {

            // The page strings are null and the course id is -1 when the extras are absent.
            String printedPage = interstitial.getStringExtra("printedPageNumber");
            String absolutePage = interstitial.getStringExtra("absolutePageNumber");
            int lastAccessedCourseId = interstitial.getIntExtra("lastaccessedcourseid", -1);

            // if this is an interstitial launch and there is no corresponding extra value
            // extract the value from the Interstitial DataStore
            if (application.getDataStore().isInterstitialLaunch() && !interstitial.hasExtra("printedPageNumber")) {
                printedPage = application.getDataStore().getInterstitialPrintedPage();
            }

            if (application.getDataStore().isInterstitialLaunch() && !interstitial.hasExtra("absolutePageNumber")) {
                absolutePage = application.getDataStore().getInterstitialAbsolutePage();
            }

            // Values on the intent take precedence; the data store's stored values fill in only
            // the extras the intent lacks.
            if (application.getDataStore().isInterstitialLaunch() && !interstitial.hasExtra("lastaccessedcourseid")) {
                lastAccessedCourseId = application.getDataStore().getInterstitialCourseId();
            }

            // This local shadows the field with the same application object, taken from the
            // current activity.
            final PearsonApplication application = (PearsonApplication) getActivity().getApplication();
            final DataStore dataStore = application.getDataStore();

            // set the last accessed course id based on interstitial, if necessary.
            if (lastAccessedCourseId > 0) {
                dataStore.setLastAccessedCourseId(bookId, lastAccessedCourseId);
            }

            // Returning false here leaves the activity intent in place, so the later calls from
            // onLoadFinished and onResume retry once the book's data is available.
            final ActiveBook activeBook = dataStore.getActiveBookByBookId(bookId);

            if (activeBook == null) {
                return false;
            }
            else {

                application.setCurrentBook(activeBook);

                // activeBook is already known to be non-null; a missing user book falls through to
                // return false, also without clearing the intent.
                if (activeBook != null && activeBook.getUserBook() != null) {
                    final UserBook userBook = activeBook.getUserBook();

                    final DataStoreBook book = userBook.getBook();
                    int userBookId = userBook.getUserBookId();

                    int bookEditionId = book.getBookEditionId();

                    Intent intent = new Intent(getActivity(), BookActivity.class);
                    intent.putExtra("USER_BOOK_ID", userBookId);
                    intent.putExtra("bookid", bookId);
                    intent.putExtra("bookeditionid", bookEditionId);
                    intent.putExtra("lastaccessedcourseid", lastAccessedCourseId);

                    intent.putExtra("BOOK_TITLE", book.getTitle());
                    intent.putExtra("AUTHORS", userBook.getAuthorsString());
                    intent.putExtra("EDITION", book.getBookEditionNumber());
                    intent.putExtra("SubscriptionStatus", userBook.getSubscriptionStatus());
                    intent.putExtra("SubscriptionUrl", userBook.getSubscriptionUrl());
                    intent.putExtra("StatusId", book.getStatusId());

                    intent.putExtra(BookshelfFragment.INTERSTITIAL_LAUNCH, true);
                    intent.putExtra("printedPageNumber", printedPage);
                    intent.putExtra("absolutePageNumber", absolutePage);

                    // The BOOK_FRAGMENT request code makes onActivityResult reload the shelf when
                    // the result carries INTERSTITIAL_LAUNCH.
                    startActivityForResult(intent, BOOK_FRAGMENT);
                    
                    // remove the interstitial intent so that the next time the bookshelf appears, we don't show the Book Reader again unless
                    // the intent casts another one.
                    getActivity().setIntent(new Intent());

                    return true;
                }
            }
        }

        return false;
    }

    private SimpleCursorAdapter createBookshelfAdapter(final Cursor cursor) {
        // Create Adapter based on the available bookshelf Data
        final String[] from = { "title", "authorshort", "bookid", "bookeditionnumber", "_id" };

        final int[] to = { R.id.bookshelf_book_cell_title, R.id.bookshelf_book_cell_author,
                R.id.bookshelf_book_cell_moreInfo, R.id.bookshelf_book_cell_edition, R.id.bookshelf_book_cell_image };

        final SimpleCursorAdapter adapter = new SimpleCursorAdapter(getActivity(), R.layout.bookshelf_book_cell, cursor,
                from, to);

        // A single listener serves both cell buttons and reads the ButtonTag that the view binder
        // stored on the tapped view.
        final View.OnClickListener onButtonClickListener = new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                final Object tag = v.getTag();
                // Views without a ButtonTag are ignored.
                if (tag instanceof ButtonTag) {
                    final ButtonTag ids = (ButtonTag) tag;

                    long bookId = ids.bookId;
                    int bookEditionId = ids.bookEditionId;
                    int userBookId = ids.userBookId;
                    int lastAccessedCourseId = ids.lastAccessedCourseId;
                    int subscriptionStatus = ids.subscriptionStatus;
                    String subscriptionUrl = ids.subscriptionUrl;
                    String bookServerUrl = ids.bookServerUrl;
                    String expirationdate = ids.expirationdate;
                    Boolean isAssetDownloadable = ids.isAssetDownloadable;
                    Intent intent = null;
                    if (v.getId() == R.id.bookshelf_book_cell_moreInfo) {
                        intent = new Intent(getActivity(), BookMoreInfoActivity.class);

                        // prevent the user from performing multiple taps on the "More Info" button, by disabling the button and then
                        // re-enabling it shortly after. This prevents multiple forms of the BookMoreInfoActivity from being
                        // opened.
                        final Button moreInfoButton = (Button) v;
                        moreInfoButton.setEnabled(false);
                        moreInfoButton.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                moreInfoButton.setEnabled(true);
                            }

                        }, 250);
                    }
                    else if (v.getId() == R.id.bookshelf_book_cell_image) {

                        // A thumbnail opens the reader when online, or when offline only if the
                        // book is available offline; otherwise the shelf is reloaded.
                        if (!mDataStore.isOffline() || (mDataStore.isOffline() && mDataStore.isBookAvailableOffline(bookId, bookEditionId))) {

                            intent = new Intent(getActivity(), BookActivity.class);

                            // get the ebook from the datastore if the current book held by
                            // the application is not the one that was tapped, otherwise the
                            // intent extras would carry bad information.
                            ActiveBook activeBook = application.getCurrentBook();
                            // The book held by the application is reused only when it matches the
                            // tapped user book id; otherwise it is loaded from the data store and
                            // stored as current.
                            if (!application.isActiveBookValid(activeBook, userBookId)) {
                                Log.d(TAG, "Book not loaded ");
                                activeBook = mDataStore.getActiveBook(userBookId);
                                application.setCurrentBook(activeBook);

                            }
                        }
                        else {
                            // Reloading rebinds the cells against the current offline state, which
                            // disables thumbnails for books that are not available offline.
                            restartLoader();
                        }

                    }
                    // intent is still null after an offline tap on a book that is not available
                    // offline, so nothing starts.
                    if (null != intent) {
                        intent.putExtra("USER_BOOK_ID", userBookId);
                        intent.putExtra("bookid", bookId);
                        intent.putExtra("bookeditionid", bookEditionId);
                        intent.putExtra("lastaccessedcourseid", lastAccessedCourseId);
                        // These extras carry the same keys as the interstitial launch, plus the
                        // download, server URL and expiration fields taken from the tag.
                        intent.putExtra("BOOK_TITLE", ids.bookTitle);
                        intent.putExtra("AUTHORS", ids.authors);
                        intent.putExtra("EDITION", ids.bookEdition);
                        intent.putExtra("SubscriptionStatus", subscriptionStatus);
                        intent.putExtra("SubscriptionUrl", subscriptionUrl);
                        intent.putExtra("isdownloadable", ids.isDownloadable);
                        intent.putExtra("StatusId", ids.statusid);
                        intent.putExtra("bookserverurl", bookServerUrl);
                        intent.putExtra("expirationdate", expirationdate);
                        intent.putExtra("isAssetsDownloadable", isAssetDownloadable);

                        if (v.getId() == R.id.bookshelf_book_cell_moreInfo) {
                            // Online, the book info is fetched first and the callback opens More
                            // Info with the fetched edition id; offline, the tag's cached values
                            // are used directly.
                            if (!mDataStore.isOffline()) {
                                mDataStore.getBookInfo(bookId, bookEditionId,
                                        new BookshelfBookMoreInfoCallback(intent));
                            }
                            else {
                                startActivityForResult(intent, MORE_INFO);
                            }
                        }
                        else if (v.getId() == R.id.bookshelf_book_cell_image) {
                            // The reader is started without a request code, so onActivityResult
                            // does not run for these launches.
                            startActivity(intent);
                        }

                    }
                }

            }
        };

        // The binder takes over both cell buttons and the author text and leaves the other columns
        // to the adapter's default binding.
        adapter.setViewBinder(new BookshelfViewBinder(onButtonClickListener));
        return adapter;
    }

    /**
     * Whenever a book gets downloaded, removed, expired, etc. we need to update the Hide/Show Expired button to see
     * if we should display it and discern what its text should be
     */
    private void showHideExpiredButton() {
        // Visibility is only ever set to VISIBLE here, so the button's initial state comes from
        // the layout. The label names the action the next tap performs: "hide" while expired books
        // are shown.
        if (mDataStore!=null && mDataStore.bookshelfHasExpiredBooks()) {
            hideExpiredButton.setText(getString(showExpiredBooks ? R.string.bookshelf_hide_expired
                    : R.string.bookshelf_show_expired));
            hideExpiredButton.setVisibility(View.VISIBLE);
            hideExpiredButton.setOnClickListener(toggleExpiredBooks);
        }
    }

    /**
     * Flips the flag and reloads with the new argument; the label is updated by the
     * showHideExpiredButton call after the load finishes.
     */
    private final View.OnClickListener toggleExpiredBooks = new View.OnClickListener() {

        @Override
        public void onClick(final View view) {

            showExpiredBooks = !showExpiredBooks;
            restartLoader();
        }
    };

    /**
     * Action-view taps do not reach onOptionsItemSelected, so this listener repeats its
     * confirmation-or-logout choice.
     */
    private final View.OnClickListener signOutButtonClick = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
            // if logged in as ecollege user then show alert warning
            if (application.isEcollege()) {
                showEcollegeWarning();
            }
            else {
                logoutUser();
            }
        }
    };

    @Override
    public void onImageReceived(final SimpleImageDownloader.ImageRequest request, final Bitmap image) {
        // The tag is the Pair of ButtonTag and ImageView created by the view binder; any other tag
        // is ignored.
        final Object tag = request.getTag();
        if (tag instanceof Pair<?, ?>) {
            final Activity activity = getActivity();
            // Results that arrive after the fragment has detached are dropped; runOnUiThread moves
            // the bitmap work onto the main thread.
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public void run() {
                        // check to make sure the download didn't go stale
                        Pair<ButtonTag, ImageView> pair = ((Pair<ButtonTag, ImageView>) tag);

                        // Grid cells are recycled, and the view's current tag belongs to the row
                        // it now shows. Example: a view bound to user book 5 is reused for 9; when
                        // 5's image arrives, the ids differ and the bitmap is discarded.
                        if (pair.first.userBookId == ((ButtonTag) pair.second.getTag()).userBookId) {
                            pair.second.setImageBitmap(image);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onImageError(final SimpleImageDownloader.ImageRequest request, final Exception e) {
        // Errors are only logged, and the placeholder icon stays in place.
        if (request != null) {
            Log.e(TAG, "Error downloading bookshelf image for URL " + request.getUrl(), e);
        }
    }

    private void restartLoader() {
        // Unlike startLoader, this has no loaderStarted guard and always shows the progress
        // dialog; restartLoader discards any loader with this id and builds a new one through
        // onCreateLoader.
        DialogHelper.showDialog(getFragmentManager());
        
        // GONE rather than INVISIBLE, so the empty view frees its space while reloading.
        bookGridView.getEmptyView().setVisibility(View.GONE);
        
        Log.d(TAG, "restartLoader::showExpiredBooks = " + showExpiredBooks);

        final Bundle args = new Bundle();
        args.putBoolean(SHOW_EXPIRED_BOOKS, showExpiredBooks);
        getLoaderManager().restartLoader(BOOK_FRAGMENT, args, this);
        timeoutHandler.postDelayed(new Runnable() {
            
            @Override
            public void run() {
                DialogHelper.hideDialog(getFragmentManager());
            }
        }, bookShelfTimeout);
    }

    /**
     * This is a Dialog Custom Class that extends DialogFragment. This is the recommended way to work with Dialogs on
     * Honeycomb and higher.
     */
    public static class AlertDialogFragment extends DialogFragment {

        /**
         * Title and message travel in the arguments bundle, which the framework restores when it
         * recreates the fragment with its no-argument constructor.
         */
        public static AlertDialogFragment newInstance(final String title, final String message) {
            final AlertDialogFragment frag = new AlertDialogFragment();
            final Bundle args = new Bundle();
            args.putString("title", title);
            args.putString("message", message);
            frag.setArguments(args);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            final String title = getArguments().getString("title");
            final String message = getArguments().getString("message");

            final AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            alert.setTitle(title);
            alert.setMessage(message);
            // The OK handler does nothing; a positive button dismisses the dialog by itself.
            alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int whichButton) {

                }

            });
            return alert.create();
        }
    }

    /**
     * A snapshot of one row's cursor values, built by the view binder and stored as the view tag
     * on that row's More Info button and thumbnail; the click listener and onImageReceived read it
     * back.
     */
    static class ButtonTag {
        long bookId;
        int bookEditionId;
        int userBookId;
        int lastAccessedCourseId;

        String bookTitle;
        String authors;
        String bookEdition;
        int subscriptionStatus;
        String subscriptionUrl;
        boolean isDownloadable;
        String bookServerUrl;
        int statusid;
        String expirationdate;
        boolean isAssetDownloadable;
    }

    private class BookshelfConnectivityReceiver extends ConnectivityBroadcastReceiver {
        @Override
        protected void onNetworkDisconnected() {
            // isInitialStickyBroadcast is true for the state delivered right when onStart
            // registers, so only later changes act.
            if (!isInitialStickyBroadcast()) {
                Log.d(TAG, "Lost network connectivity.");
                // Losing the network switches to the offline UI with a toast, and may reload the
                // shelf if the user is logged in online.
                setupOfflineUI(true, true);
            }
        }

        @Override
        protected void onNetworkConnected() {
            if (!isInitialStickyBroadcast()) {
                Log.d(TAG, "Regained network connectivity.");
                
                // When the network returns without an online session, one application mode with
                // the matching APPTYPE preference is sent to the login screen; otherwise a
                // background login with stored credentials is attempted.
                if (!application.isUserLoggedInOnline()) {
                    SharedPreferences powerSchoolSharedPreferences = application.getSharedPreferences("POWERSCHOOLPREFERENCES",
                            Activity.MODE_PRIVATE);
                    String appType = powerSchoolSharedPreferences.getString("APPTYPE", "");
                    if(application.isRumba()&&application.isPowerSchoolMode()&&application.isPowerRumba()&&(appType!=null&&appType.equalsIgnoreCase("PowerSchool"))){
                    final Intent loginpageintent = new Intent(getActivity(), LoginActivity.class);
                    loginpageintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    Toast.makeText(getActivity(), R.string.you_need_login_again_online, Toast.LENGTH_LONG).show();
                    startActivity(loginpageintent);
                    }else{
                    doOnlineLogin();
                    }
                }
                else {
                    // Already logged in online: shows the online toast and reloads the shelf.
                    setupOfflineUI(false, true);
                }
                
            }
        }
    }

    private class BookshelfBookMoreInfoCallback extends BookMoreInfoCallback {
        private Intent intent;

        public BookshelfBookMoreInfoCallback(final Intent intent) {
            this.intent = intent;
        }

        @Override
        public void bookInfoFetchCompleted(final UserBook book) {
            // isAdded keeps a late callback from starting an activity after the fragment has
            // detached; a null book means nothing opens.
            if (intent != null && book != null && isAdded()) {
                // The fetched edition id replaces the one copied from the cell's tag.
                intent.putExtra("bookeditionid", book.getBook().getBookEditionId());

                startActivityForResult(intent, MORE_INFO);
            }
        }
    }

    private class BookshelfLoginProcessCallback extends LoginProcessCallback {

        @Override
        public void loginProcessCompleted(final boolean success) {
            // Hides the progress dialog shown by the Go Online tap or the empty-view reload.
            DialogHelper.hideDialog(getFragmentManager());
            // Success while online hides Go Online, refreshes the greeting and reloads the shelf
            // from online data behind a new progress dialog.
            if (success && !mDataStore.isOffline()) {
                goOnlineButton.setVisibility(View.GONE);
                goOnlineButton.setOnClickListener(null);
                launchBookshelf();
                DialogHelper.showDialog(getFragmentManager());
                // isAdded guards restartLoader, which needs the fragment's LoaderManager and
                // views.
                if (isAdded()) {
                    restartLoader();
                }
                fromGoOnlineButton = false;
            }
            else {
                if (isAdded()) {
                    // On failure the shelf is still reloaded, from whatever data the data store
                    // now provides.
                    restartLoader();
                }

                // Only a failure started by the Go Online button shows the alert; others switch
                // quietly to the offline UI without a toast or reload.
                if (fromGoOnlineButton) {
                    fromGoOnlineButton = false;
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.could_not_connect_title);
                    builder.setMessage(R.string.could_not_connect_message);
                    builder.setPositiveButton(android.R.string.ok, null);
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                else {
                    setupOfflineUI(true, false);
                }
            }
        }
    }

    private class BookshelfLogoutUserCallback extends LogoutUserCallback {

        @Override
        public void logoutCompleted(final PearsonWebService.LogoutResult result) {
            DialogHelper.hideDialog(getFragmentManager());

            final Activity activity = getActivity();

            if (result.success) {
                Toast.makeText(activity, R.string.logged_out_message, Toast.LENGTH_LONG).show();
                // Clearing the web service makes launchBookshelf send the user to login if this
                // screen shows again while online.
                application.setWebService(null);

                final Intent i = new Intent(activity, LoginActivity.class);
                i.putExtra("LoginActivity.EXTRA_LOGGED_OUT", true);
                startActivity(i);
                activity.finish();
            }
            else {
                Log.e(TAG, "Logout failed: " + result.error);
                // On failure the user stays on the bookshelf with a toast.
                Toast.makeText(activity, R.string.logged_out_failure, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * setViewValue runs for every mapped view of every row; returning true means the binder bound
     * the view, and false lets the adapter apply its default text binding.
     */
    private final class BookshelfViewBinder implements SimpleCursorAdapter.ViewBinder {
        private final View.OnClickListener onButtonClickListener;

        private BookshelfViewBinder(final View.OnClickListener onButtonClickListener) {
            this.onButtonClickListener = onButtonClickListener;
        }

        @Override
        public boolean setViewValue(final View view, final Cursor cursor, final int columnIndex) {
            // Both buttons read the same columns, and each gets its own ButtonTag instance; this
            // assumes the loader's cursor includes every column named below.
            if (view.getId() == R.id.bookshelf_book_cell_moreInfo || view.getId() == R.id.bookshelf_book_cell_image) {
                int columnIndexBookId = cursor.getColumnIndex("bookid");
                final long bookId = cursor.getLong(columnIndexBookId);

                int columnIndexBookEditionId = cursor.getColumnIndex("bookeditionid");
                final int bookEditionId = cursor.getInt(columnIndexBookEditionId);

                int columnIndexUserBookId = cursor.getColumnIndex("_id");
                int userBookId = cursor.getInt(columnIndexUserBookId);

                String globalBookId = cursor.getString(cursor.getColumnIndex("globalbookid"));

                int columnIndexLastAccessedCourseId = cursor.getColumnIndex("lastaccessedcourseid");
                int lastAccessedCourseId = cursor.getInt(columnIndexLastAccessedCourseId);

                int subscriptionStatus = cursor.getInt(cursor.getColumnIndex("subscriptionstatus"));

                String subscriptionUrl = cursor.getString(cursor.getColumnIndex("subscriptionurl"));

                String bookServerUrl = cursor.getString(cursor.getColumnIndex("bookserverurl"));

                boolean isDownloadable;
                // The flag is stored as an integer, and only 1 counts as downloadable.
                if (cursor.getInt(cursor.getColumnIndex("isdownloadable")) == 1) {
                    isDownloadable = true;
                }
                else {
                    isDownloadable = false;
                }
                String thumbnailPath = cursor.getString(cursor.getColumnIndex("thumbnailpath"));
                int statusid = cursor.getInt(cursor.getColumnIndex("statusid"));

                String expirationdate = cursor.getString(cursor.getColumnIndex("expirationdate"));

                Boolean isAssetDownloadable = cursor.getInt(cursor.getColumnIndex("isAssetsDownloadable")) == 1;
               
                final ButtonTag ids = new ButtonTag();
                ids.bookId = bookId;
                ids.bookEditionId = bookEditionId;
                ids.userBookId = userBookId;
                ids.lastAccessedCourseId = lastAccessedCourseId;
                // The title is HTML-decoded to plain text before it goes into the intent extras.
                ids.bookTitle = Html.fromHtml(cursor.getString(cursor.getColumnIndex("title")))
                        .toString();
                // The long author string is used here and for the author text, although the from
                // array names the short column.
                ids.authors = cursor.getString(cursor.getColumnIndex("authorlong"));
                ids.bookEdition = cursor.getString(cursor.getColumnIndex("bookeditionnumber"));
                ids.subscriptionStatus = subscriptionStatus;
                ids.subscriptionUrl = subscriptionUrl;
                ids.bookServerUrl = bookServerUrl;
                ids.isDownloadable = isDownloadable;
                ids.statusid = statusid;
                ids.expirationdate = expirationdate;
                ids.isAssetDownloadable = isAssetDownloadable;
                view.setTag(ids);

                if (view instanceof Button) {
                    final Button button = (Button) view;
                    // The listener is set on every bind because cells are recycled between rows.
                    button.setOnClickListener(onButtonClickListener);
                    // status id 6 means the book is locked; subscription status 2 means it has expired
                    if (statusid == 6) {
                        button.setText(R.string.bookshelf_more_info_locked_button);
                    }
                    else if (subscriptionStatus == 2) {
                        button.setText(R.string.bookshelf_more_info_expired_button);
                    }
                    else {
                        button.setText(R.string.bookshelf_more_info_button);

                    }

                    return true;
                }
                else if (view instanceof ImageButton) {
                    final ImageButton thumbnailButton = (ImageButton) view;

                    // expired, locked (status id 6) and, when offline, unavailable books are greyed out and disabled
                    if (subscriptionStatus == 2 || statusid == 6 ||  (mDataStore.isOffline() && !mDataStore.isBookAvailableOffline(bookId, bookEditionId))) {
                        // Recycled thumbnails must be reset both ways, so the else branch
                        // explicitly re-enables them and clears the filter.
                        thumbnailButton.setEnabled(false);
                        // An alpha of 130 out of 255 overlays about 51% opaque black on the cover.
                        thumbnailButton.setColorFilter(Color.argb(130, 0, 0, 0));
                        thumbnailButton.setOnClickListener(null);
                    }
                    else {
                        thumbnailButton.setEnabled(true);
                        thumbnailButton.setColorFilter(null);
                        thumbnailButton.setOnClickListener(onButtonClickListener);
                    }

                    // The placeholder goes in first so a recycled view does not show the previous
                    // row's cover while the download runs.
                    thumbnailButton.setImageResource(R.drawable.temp_book_icon);
                    // Example: server "S", global id "G" and path "/t.png" give
                    // "S/ebookassets/ebookG/t.png".
                    final StringBuilder url = new StringBuilder(ids.bookServerUrl);
                    url.append("/ebookassets/ebook").append(globalBookId).append(thumbnailPath);
                    // The Pair tag lets onImageReceived find the target view and check that it
                    // still shows this row.
                    final SimpleImageDownloader.ImageRequest req = new SimpleImageDownloader.ImageRequest(url.toString(),
                            true, new Pair<ButtonTag, ImageView>(ids, thumbnailButton), BookshelfFragment.this);

                    SimpleImageDownloader.getInstance().downloadImage(req);

                    return true;
                }
 
            }
            else if (view.getId() == R.id.bookshelf_book_cell_author) {
                final TextView authorTextView = (TextView) view;
                // The author view shows the long author string instead of the mapped short column.
                final String authors = cursor.getString(cursor.getColumnIndex("authorlong"));
                authorTextView.setText(authors);
                return true; // true because the data was bound to the view
            }
          
            // Title and edition fall through to here, so the adapter sets their text from the
            // mapped columns.
            return false;
        }
    }
}
