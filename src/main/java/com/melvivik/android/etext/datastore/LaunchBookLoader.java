/*
 * Loads the book to open as an ActiveBook on a loader background thread. If the application judges
 * its current book still valid for this user-book id, that book is reused. Otherwise the book is
 * read from the data store. Online, it is then refreshed from the web service: session and book
 * info, course, edition and user-book ids, launch-time paths, feature flags and chapters. Offline,
 * only the stored course is loaded. Both paths then sync personalizations, load bookmarks and
 * store the result as the application's current book, which is what lets onStartLoading deliver it
 * directly the next time.
 */
package com.melvivik.android.etext.datastore;

import android.content.AsyncTaskLoader;
import android.os.AsyncTask;

import com.melvivik.android.etext.controller.PearsonApplication;
import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.model.BookFeatures;
import com.melvivik.android.etext.model.Bookmark;
import com.melvivik.android.etext.model.Chapter;
import com.melvivik.android.etext.model.Course;
import com.melvivik.android.etext.model.TabletFeatures;
import com.melvivik.android.etext.model.UserBook;
import com.melvivik.android.etext.util.Log;
import com.melvivik.android.etext.webservice.PearsonUrl;
import com.melvivik.android.etext.webservice.PearsonWebService;

import java.util.List;

/**
 * The loader's result is the ActiveBook, or null when the book could not be loaded.
 */
public class LaunchBookLoader extends AsyncTaskLoader<ActiveBook> {
    private static final String TAG = "Pearson LaunchBookLoader";

    /**
     * Passed in as the loader context; it supplies the current book, the data store and the web
     * service.
     */
    PearsonApplication application;
    /**
     * Fetched from the application at the start of each loadInBackground rather than in the
     * constructor.
     */
    PearsonWebService webService;
    /**
     * The user-book id this loader opens; validity checks compare the current book against it.
     */
    int userBookId;
    private DataStore dataStore;

    public LaunchBookLoader(PearsonApplication context, int userBookId) {
        super(context);
        application = context;
        this.dataStore = application.getDataStore();
        this.userBookId = userBookId;
    }

    @Override
    public ActiveBook loadInBackground() {

        long bookLoadStart = System.currentTimeMillis();

        ActiveBook activeBook = application.getCurrentBook();
        webService = application.getWebService();

        // Online needs both conditions: a data store that is not offline and a user logged in
        // online. If either is false, the offline branch runs.
        boolean isOnline = !dataStore.isOffline() && application.isUserLoggedInOnline();

        Log.d(TAG, "isOnline " + isOnline);
        // When the cached book is valid, nothing below runs, not even the timing log, and that
        // same instance is returned.
        if (isActiveBookValid(activeBook)) {
            Log.d(TAG, "Book already loaded ");
        } else {
            // On failure the book is dropped only when online. Offline, activeBook keeps the
            // application's current book that was read above.
            try {
                activeBook = dataStore.getActiveBook(userBookId);
            } catch (Exception e) {
                Log.e(TAG, "wtf: " + e);
                if (isOnline) {
                    Log.e(TAG, "Unable to get active book, exiting to offline mode\n" + e);
                    activeBook = null;
                }
            }
            if (activeBook != null) {
                Log.d(TAG, "Loading ActiveBook components from the web service");
                // book starts as the bookshelf copy. It may be replaced by the server copy and is
                // set back into the user book at the end.
                DataStoreBook book = activeBook.getUserBook().getBook();
                DataStoreBook launchTimeBook = null;

                if (isOnline) {
                    UserBook pkgMgrUserBook = activeBook.getUserBook();
                    // Get a UserBook from the web service
                    // Pull out the Book, if the details aren't already populated
                    // Get the course list for the UserBook
                    // Get the chapter list for the UserBook

                    int lastAccessedCourseId = pkgMgrUserBook.getLastAccessedCourseId();

                    // Sets a cover-art status flag in the data store before the web calls.
                    dataStore.setCoverArtLoaded("COVER_ART_LOADING");
                    long start, end;
                    start = System.currentTimeMillis();
                    // Returns the server's UserBook or null. Null triggers the getBookInfo
                    // fallback below.
                    UserBook userBook = webService.loadLocalSessionIdAndReturnUserBook(activeBook.getUserBook());
                    end = System.currentTimeMillis();
                    Log.d(TAG, "Local session load time " + (end - start));
                    start = System.currentTimeMillis();
                    // Uses the last accessed course id read from the bookshelf copy, before any
                    // server copy replaces it.
                    Course course = webService.getCourse(activeBook.getUserBook(), lastAccessedCourseId);
                    end = System.currentTimeMillis();
                    Log.d(TAG, "Course load time " + (end - start));

                    if (course != null) {
                        activeBook.setActiveCourse(course);
                        Log.d(TAG, "Active course set " + course);
                    }

                    // Fallback: the first entry of the book-info list is taken. An empty or null
                    // list leaves userBook null, which skips the server merge.
                    if (userBook == null) {
                        Log.d(TAG, "getBookInfo called from loadInBackground");
                        UserBook.UserBookList userBookList = webService.getBookInfo(activeBook.getUserBook());
                        if (userBookList != null && !userBookList.getUserBooks().isEmpty()) {
                            userBook = userBookList.getUserBooks().get(0);
                        }
                    }
                    if (userBook != null) {
                        // Writes the server's book info into the stored book table before the
                        // in-memory objects are merged.
                        dataStore.updateBookTableWithBookServerInfo(activeBook.getUserBook(), userBook);

                        long bookId = book.getBookId();
                        int oldBookEditionId = book.getBookEditionId();
                        int newBookEditionId = userBook.getBook().getBookEditionId();
                        // A server edition id of 0 is ignored. For example, old 12 and new 15
                        // update the stored id, while new 0 keeps 12.
                        if (newBookEditionId != 0 && newBookEditionId != oldBookEditionId) {
                            // if they do not match, update the old edition id
                            dataStore.updateBookEditionId(bookId, oldBookEditionId, newBookEditionId);
                        }

                        int bookshelfUserBookdId = activeBook.getUserBook().getUserBookId();
                        int bookServerUserBookId = userBook.getUserBookId();
                        // A differing server user-book id is written to the data store for this
                        // book id.
                        if (bookshelfUserBookdId != bookServerUserBookId) {
                            dataStore.updateUserBookId(bookId, bookshelfUserBookdId, bookServerUserBookId);
                        }


                        // Keep the audio text flag of the bookshelf book
                        DataStoreBook tmpBook = userBook.getBook();
                        // The server book replaces book, so the bookshelf audio-text flag is
                        // copied onto it first or it would be lost.
                        tmpBook.setAudioTextEnabled(book.isAudioTextEnabled());
                        book = tmpBook;

                        //keep the bookshelf server url
                        userBook.setBookServerUrl(pkgMgrUserBook.getBookServerUrl());
                        //keep the bookshelf last modified dates
                        userBook.setLastModifiedDate(pkgMgrUserBook.getLastModifiedDate());
                        userBook.setUserBookLastModifiedDate(pkgMgrUserBook.getUserBookLastModifiedDate());
                        userBook.setUserBookScenarioLastModifiedDate(pkgMgrUserBook.getUserBookScenarioLastModifiedDate());


                        // A course id of 0 from the bookshelf is not copied, so the server's value
                        // stays.
                        if (lastAccessedCourseId != 0) {
                            userBook.setLastAccessedCourseId(lastAccessedCourseId);
                        }
                        //the bookServerUserBookId may be incomptable with local bookshelf UserBookId
                        userBook.setBookServerUserBookId(bookServerUserBookId);
                        // The server id is kept in its own field, while the user-book id goes back
                        // to the bookshelf value this loader was asked for.
                        userBook.setUserBookId(bookshelfUserBookdId);

                        activeBook.setUserBook(userBook);
                        //load pages in the background
                        Log.d(TAG, "PageDownloadBackgroundTasks starts in book loading");
                        // Starts background page loading at page 1 for 5 pages, in the argument
                        // order PageDownloadBackgroundTasks uses. It runs only after the user book
                        // has its final ids.
                        dataStore.loadPageInBackground(activeBook, 1, 5, false);
                        Log.d(TAG, "PageDownloadBackgroundTasks  running in BG");
                    }

                    if (userBook != null) {
                        // Passes the server user book's role type id to PearsonUrl through a
                        // static setter.
                        PearsonUrl.setRoleId(userBook.getRoleTypeId());
                    }

                    // If launch-time fields are missing they are fetched. A failed fetch makes
                    // activeBook null, which skips all later steps, so the loader returns null.
                    if (!book.launchTimeFieldsAvailable()) {
                        // Get the book details from the web service
                        launchTimeBook = webService.fetchLaunchBook(activeBook.getUserBook());
                        if (launchTimeBook == null)
                            activeBook = null;
                    }
                    if ((activeBook != null) && (activeBook.getUserBook() != null)) {
                        dataStore.downloadBookSettings(activeBook);
                        // Records the launch mode; the validity check compares it with the current
                        // online state.
                        activeBook.setLaunchedOnline();
                        // Download TabletFeatures from the web service
                        BookFeatures features = webService.getBookFeatures(activeBook.getUserBook());
                        // Without features, no flag here is changed and each keeps its prior
                        // value.
                        if ((features != null) && (features.getTabletFeatures() != null)) {
                            TabletFeatures tabletFeatures = features.getTabletFeatures();
                            activeBook.setHasGlossaryButton(tabletFeatures.hasGlossaryButton());
                            activeBook.setHasNotesManager(tabletFeatures.hasNotesManager());
                            activeBook.setHasSearchButton(tabletFeatures.hasSearchButton());
                            activeBook.setHasshowlinksbutton(tabletFeatures.hasShowLinksButton());

                            // The show-links and audio-sync flags are also stored per user-book id
                            // in the data store, not only on activeBook.
                            dataStore.setBookHasShowHideOption(activeBook.getUserBook()
                                    .getUserBookId(), tabletFeatures.hasShowLinksButton());
                            dataStore.setBookHasAudio(activeBook.getUserBook()
                                    .getUserBookId(), tabletFeatures.hasAudioSyncButton());

                            activeBook.setHasAudioSyncButton(tabletFeatures.hasAudioSyncButton());
                            activeBook.setHasTwoPageView(tabletFeatures.hasTwoPageView());
                            activeBook.setHasPortraitView(tabletFeatures.hasPortraitView());

                            // Hotspot settings are persisted from the whole TabletFeatures object,
                            // then copied field by field onto activeBook.
                            dataStore.setBookHotspotSettings(activeBook.getUserBook()
                                            .getUserBookId(),
                                    tabletFeatures);
                            activeBook.setUnderlineHotspot(tabletFeatures.isUnderlineHotspot());
                            activeBook.setRegionHotspotAlpha(tabletFeatures
                                    .getRegionHotspotAlpha());
                            activeBook.setUnderlineHotspotColor(tabletFeatures
                                    .getUnderlineHotspotColor());
                            activeBook.setHotspotColor(tabletFeatures.getHotspotColor());
                            activeBook.setUnderlineHotspotThickness(tabletFeatures
                                    .getUnderlineHotspotThickness());
                        }

                        // Chapters are fetched only when the book has none yet.
                        if (!activeBook.hasChapters()) {
                            // Load the list of chapters
                            Chapter.ChapterList chapterList = dataStore.getChapterList(activeBook.getUserBook());
                            activeBook.setChapters(chapterList);
                        }
                    }
                } else {
                    // Pull the course from the DataStore
                    long bookId = activeBook.getUserBook().getBook().getBookId();
                    int bookEditionId = activeBook.getUserBook().getBook().getBookEditionId();
                    Course course = dataStore.loadCourse(bookId, bookEditionId);
                    if (course != null) {
                        activeBook.setActiveCourse(course);
                    }
                    activeBook.setLaunchedOffline();
                }

                // Shared tail for both branches. It is skipped when the online branch dropped the
                // book.
                if (activeBook != null) {
                    long bookId = book.getBookId();
                    int bookEditionId = book.getBookEditionId();
                    // The active course id scopes which bookmarks are loaded.
                    int courseId = activeBook.getActiveCourse().getCourseId();

                    // Load personalizations
                    long start, end;
                    start = System.currentTimeMillis();
                    // Personalization sync runs in both online and offline mode.
                    dataStore.syncPersonalizations(activeBook.getUserBook());
                    end = System.currentTimeMillis();
                    Log.d(TAG, "Sync Personalization time " + (end - start));

                    // Bookmarks are loaded only once per ActiveBook instance.
                    if (!activeBook.bookmarksInitialized()) {
                        List<Bookmark> bookmarks = dataStore.loadBookmarks(bookId, bookEditionId,
                                courseId);
                        activeBook.setBookmarks(bookmarks);
                        Log.d(TAG, "Fetched bookmarks for book: "
                                + activeBook.getBookmarks().keySet());
                    }

                    // Audio-text settings are fetched only online and only if not already present.
                    if (activeBook.getAudioTextSettings() == null && isOnline) {
                        activeBook.setAudioTextSettings(webService.getAudioTextSettings(activeBook));
                        Log.d(TAG, "activeBook.getAudioTextSettings() : "
                                + (activeBook.getAudioTextSettings() != null));
                    }

                    // The fetched launch-time paths are copied into book and marked available, so
                    // the next launch skips the fetch. They are then saved through the user book.
                    if (launchTimeBook != null) {
                        // If we retrieved fields that we didn't have before update them in the
                        // ActiveBook and the db
                        book.setImagePath(launchTimeBook.getImagePath());
                        book.setFlvPath(launchTimeBook.getFlvPath());
                        book.setMp3Path(launchTimeBook.getMp3Path());
                        book.setSwfAssetPath(launchTimeBook.getSwfAssetPath());
                        book.setChromelessUrlPath(launchTimeBook.getChromelessUrlPath());
                        book.setH264Path(launchTimeBook.getH264Path());
                        book.setAudioTextPath(launchTimeBook.getAudioTextPath());
                        book.setUrlPath(launchTimeBook.getUrlPath());
                        book.setVirtualLearningAssetPath(launchTimeBook.getVirtualLearningAssetPath());
                        book.setLaunchTimeFieldsAvailable(true);

                        dataStore.saveLaunchtimeBookFields(activeBook.getUserBook());
                    }
                    // The same instance is in activeBook.getUserBook() but if we
                    // replaced it
                    // we need to set it back in.
                    activeBook.getUserBook().setBook(book);
                    // Storing the book here lets the next onStartLoading find it valid and deliver
                    // it without reloading.
                    application.setCurrentBook(activeBook);
                }
            }

            long bookLoadEnd = System.currentTimeMillis();
            // Logged only on the reload path.
            Log.d(TAG, "Total book load time " + (bookLoadEnd - bookLoadStart));
        }
        // Null when the book could not be read, or when online loading dropped it.
        return activeBook;
    }

    /**
     * Check if this is the same book id, that it has the minimum details
     * required. In addition, the mode the book was launched in (offline or
     * online) must match the current state.
     */
    protected boolean isActiveBookValid(ActiveBook activeBook) {
        // Delegates to the application with this loader's user-book id.
        return application.isActiveBookValid(activeBook, userBookId);
    }

    public int getUserBookId() {
        return userBookId;
    }

    @Override
    protected void onStartLoading() {
        // A valid cached book is delivered synchronously; otherwise a background load is forced.
        ActiveBook activeBook = application.getCurrentBook();
        if (isActiveBookValid(activeBook)) {
            // The cache is valid deliver the result
            Log.d(TAG, "returning from onStartLoading");
            deliverResult(activeBook);
        } else {
            // Force the loader to load the cache
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // Cancels a load in progress when the loader stops.
        cancelLoad();
    }

    /**
     * Downloads pages of the book in the background
     */
    private class PageDownloadBackgroundTasks extends AsyncTask<Void, Void, Void> {
        ActiveBook activeBook;
        int noOfPagesToDownload;
        int startPage;

        /**
         * Holds a start page and page count for one background page download.
         */
        public PageDownloadBackgroundTasks(ActiveBook activeBook, int startPage, int pages) {
            super();

            this.activeBook = activeBook;
            this.noOfPagesToDownload = pages;
            this.startPage = startPage;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Forwards the start page and count to the data store, with the same false flag as the
            // direct call in loadInBackground.
            dataStore.loadPageInBackground(activeBook, startPage, noOfPagesToDownload, false);
            return null;
        }
    }

}
