package com.melvivik.android.etext.controller;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageButton;

import com.bignerdranch.android.view.ScrollViewController;
import com.bignerdranch.android.view.tiled.TileCache;
import com.bignerdranch.android.view.tiled.TileIdentifier;
import com.melvivik.android.etext.datastore.DataStore;
import com.melvivik.android.etext.datastore.DataStoreBook;
import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.model.ActivePage;
import com.melvivik.android.etext.model.Basket;
import com.melvivik.android.etext.model.BookIconList;
import com.melvivik.android.etext.model.Highlight;
import com.melvivik.android.etext.model.Language;
import com.melvivik.android.etext.model.Note;
import com.melvivik.android.etext.model.Region;
import com.melvivik.android.etext.model.UserBook;
import com.melvivik.android.etext.service.MediaPlayerService;
import com.melvivik.android.etext.util.Log;
import com.melvivik.android.etext.view.DialogHelper;
import com.melvivik.android.etext.view.MultipageAnnotatedScrollView;
import com.melvivik.android.etext.webservice.callbacks.LanguagesFetchCallback;
import com.melvivik.android.etext.webservice.callbacks.MainCollectionFetchCallback;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfProcess.PDFPage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import roboguice.util.RoboAsyncTask;

public class BookFragment extends Fragment implements LoaderManager.LoaderCallbacks<ActiveBook>,
        ScrollViewController.ScrollViewEventListener, MediaPlayerService.MediaPlayerProgressListener,
        NoteController.OnNoteChangeListener, HighlightController.OnHighlightChangeListener,
        LinkController.OnLinkChangeListener, AudioBlockController.OnAudioBlockTapListener {
    

    private ShowFirstPageTask currentShowFirstPageTask = null;

    private ActiveBook activeBook;
    private List<ActivePage> activePages;

    private MenuItem basketsItem;
    private boolean basketsTaskInProgress;
  
    private PearsonApplication app;
    private DataStore dataStore;

    private ActionBar ab;
    private long actionBarHideDelay;
    private Runnable actionBarRunnable;
    private MultipageAnnotatedScrollView annotationsView;
    private PDFPage coverPage;
    private Handler mainThreadHandler;
    private ImageButton pageLeft;
    private ImageButton pageRight;

    public enum AssetType {IMAGE, AUDIO, VIDEO, TEXT_HTML};


    private class SyncPersonalizations extends RoboAsyncTask<Boolean> {
        @Override
        public Boolean call() throws Exception {
            if (activeBook != null) {
                UserBook userBook = activeBook.getUserBook();
                if (userBook != null) {
                    DataStoreBook book = userBook.getBook();
                    if (book != null) {
                        dataStore.syncPersonalizations(userBook);
                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        protected void onSuccess(Boolean b) throws Exception {
            if (b) {
                enableMenuItems();
                reloadAnnotations();
                setupActionBarLabels(activeBook);
                showAudioControls();
                Log.d("Pearson BookActivity", "Personalizaions synced and reloaded");
            } else {
                Log.d("Pearson BookActivity",
                        "Whooops, something went bad: Personalizations sync failed.");
            }
        }
    }

    // Loads the first page and then runs the supplied runnable on the UI thread
    private class ShowFirstPageTask extends AsyncTask<Void, Void, Runnable> {
        private int pageToLoad;
        private long bookId;
        private int bookEditionId;

        public ShowFirstPageTask(int pageToLoad, long bookId, int bookEditionId) {
            this.pageToLoad = pageToLoad;
            this.bookId = bookId;
            this.bookEditionId = bookEditionId;
        }

        @Override
        protected Runnable doInBackground(Void... params) {
            Runnable mainThreadRunnable = null;

            // Deal with displaying cover
            if (pageToLoad == -1 || pageToLoad == 0) {
                dataStore.downloadCoverArt(activeBook);
                PDFDocument coverArt = dataStore.getCoverPage(activeBook);

                int firstPage = 1;
                if (dataStore.isOffline())
                    firstPage = dataStore.getFirstPageAvailableOffline(bookId,
                            bookEditionId);

                if (coverArt != null) {
                    coverPage = coverArt.getPage(0);
                    final int i = firstPage;
                    Runnable coverRunnable = new Runnable() {
                        @Override
                        public void run() {
                            displayCoverPage(i);
                            hideLoadingIndicator();
                        }
                    };
                    return coverRunnable;
                } else {
                    pageToLoad = firstPage;
                    mainThreadRunnable = new Runnable() {
                        @Override
                        public void run() {
                            annotationsView.setShowLinks(true);
                            annotationsView.setShowNotes(true);
                            annotationsView.setShowHighlights(true);

                            // Show the action bar for a few seconds
                            ab.show();
                            mainThreadHandler.postDelayed(actionBarRunnable,
                                    actionBarHideDelay);

                            pageLeft.setVisibility(View.VISIBLE);
                            pageRight.setVisibility(View.VISIBLE);
                        }
                    };
                }
            }
            // Deal with displaying a normal page
            if (dataStore.isOffline()
                    && !dataStore.isPageAvailableOffline(bookId, bookEditionId,
                            pageToLoad)) {
                pageToLoad = dataStore.getFirstPageAvailableOffline(bookId,
                        bookEditionId);
            }

            return mainThreadRunnable;
        }

        @Override
        protected void onPostExecute(Runnable result) {
            if (result != null)
                result.run();

            if (pageToLoad != -1) {
                displayPageWithAbsolutePageNumber(pageToLoad);
            }

            super.onPostExecute(result);
            currentShowFirstPageTask = null;
        }

        @Override
        protected void onCancelled(Runnable result) {
            currentShowFirstPageTask = null;
        }
    }

    private class BookLanguagesFetchCallback extends LanguagesFetchCallback {
        @Override
        public void glossaryLanguagesFetchCompleted(List<Language> languageList) {
            if (languageList != null) {

                // get the default language
                Language defaultLang = null;
                for (Language l : languageList) {
                    if (l.isDefault()) {
                        defaultLang = l;
                        break;
                    }
                }

                // if it exists, fetch the entries for the glossary basket
                if (defaultLang != null) {
                    Basket glossary = activeBook
                            .getBasketByType(2);
                    if (glossary != null) {
                        dataStore.getBasketEntriesForBasket(
                                new BookGlossaryFetchCallback(),
                                glossary.getId(), defaultLang.getLanguage());
                    }
                }
            }
        }
    }

    public class MainBasketsFetchCallback extends MainCollectionFetchCallback {
        @Override
        public void mainCollectionFetchCompleted(Basket.BasketCollection collection) {
            if (getActivity() != null) {
                if (collection != null) {
                    activeBook.setRootBaskets(collection);

                    // enable the baskets button
                    enableBaskets();

                    // fetch the glossary languages so the popup will work
                    // later
                    if (enableGlossary()) {
                        dataStore
                                .getGlossaryLanguages(new BookLanguagesFetchCallback());
                    }
                }
            }

            basketsTaskInProgress = false;
            // Enable button no matter what
            if (basketsItem != null) {
                basketsItem.setEnabled(true);
            }
        }
    }

    private class HandleOfflineLinkTask extends AsyncTask<Void, Void, String> {
        private Region link;
        private String contentType = "";

        public HandleOfflineLinkTask(Region link) {
            this.link = link;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            String fileUrl = link.getFullyQualifiedLinkUrl(activeBook
                    .getUserBook().getBook());
            int userBookId = activeBook.getUserBook().getUserBookId();
            // TODO use constant for directory
            String cache = "offlinemedia";
            String ext = fileUrl.substring(fileUrl.lastIndexOf(".") + 1);
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    ext);
            contentType = type;
            File cacheDir = ((PearsonApplication) getActivity()
                    .getApplication()).getDir(cache, Context.MODE_PRIVATE);
            String chapterId = "";
            for (ActivePage ap : activePages) {
                if ((ap.getPage() != null)
                        && (ap.getPage().getPrintedPageNumber() != null)
                        && (ap.getPage().getPrintedPageNumber()
                                .equals(link.getPageNumber()))) {
                    chapterId = String.valueOf(ap.getPage().getChapterId());
                    break;
                }
            }

            String path;
            if ((contentType != null) && (!contentType.isEmpty())
                    && (contentType.startsWith("text/html"))) {
                String filename = fileUrl.substring(fileUrl.lastIndexOf("/") + 1);
                path = cacheDir.getPath() + File.separator + userBookId
                        + File.separator + chapterId + File.separator
                        + link.getRegionId();
                File file = new File(path);
                path = getHtmlPath(file, filename);
            } else {
                String fileName = link.getRegionId() + "." + ext;
                path = cacheDir.getPath() + File.separator + userBookId
                        + File.separator + chapterId + File.separator + fileName;
            }
            return path;
        }

        @Override
        protected void onPostExecute(String url) {
            int linkTypeId = link.getLinkTypeId();
            switch (linkTypeId) {
            case 1:
                viewAssetInternally(AssetType.IMAGE, url);
                break;
            case 7:
            case 9:
            case 15:
                if (contentType != null) {
                    if (contentType.startsWith("text/html")) {
                        viewAssetInternally(AssetType.TEXT_HTML, url);
                    } else if (contentType.startsWith("image")) {
                        viewAssetInternally(AssetType.IMAGE, url);
                    } else if (contentType.startsWith("video")) {
                        viewAssetInternally(AssetType.VIDEO, url);
                    } else if (contentType.startsWith("audio")) {
                        viewAssetInternally(AssetType.AUDIO, url);
                    } else {
                        viewAssetExternally(url);
                    }
                }
                DialogHelper.hideDialog(getFragmentManager());
                break;
            case 12:
                playFaceLessAudio(url);
                break;
            case 4:
                viewAssetInternally(AssetType.AUDIO, url);
                break;
            case 13:
                viewAssetInternally(AssetType.VIDEO, url);
                break;
            }
        }
    }

    public class IconsFetchTask extends AsyncTask<Void, Void, BookIconList> {
        protected BookIconList doInBackground(Void... params) {
            // get book icons
            if ((activeBook != null) && (activeBook.getUserBook() != null)
                    && (activeBook.getUserBook().getBook() != null)) {
                return dataStore.getBookIconList(activeBook);
            } else {
                return null;
            }
        }

        protected void onPostExecute(BookIconList icons) {
            // display icons
            if (icons != null) {
                activeBook.setBookIcons(icons);
                invalidateAnnotations();
            }
        }
    }

    public class NotesFetchTask extends AsyncTask<Void, Void, Note.NoteList> {
        private int absolutePageNumber;

        public NotesFetchTask(int absolutePageNumber) {
            this.absolutePageNumber = absolutePageNumber;
        }

        protected Note.NoteList doInBackground(Void... params) {
            // get notes
            Log.d("Pearson BookActivity", "Getting notes for page " + absolutePageNumber);
            Note.NoteList notes = dataStore.getNotes(activeBook, absolutePageNumber);
            return notes;
        }

        protected void onPostExecute(Note.NoteList notelist) {
            if(getActivity() != null) loadNotes(notelist, absolutePageNumber);
        }
    }

    public class HighlightsFetchTask extends
            AsyncTask<Void, Void, List<Highlight>> {
        private int absolutePageNumber;

        public HighlightsFetchTask(int absolutePageNumber) {
            this.absolutePageNumber = absolutePageNumber;
        }

        protected List<Highlight> doInBackground(Void... params) {
            // get highlights
            Log.d("Pearson BookActivity", "Getting highlights for page " + absolutePageNumber);
            List<Highlight> highlights = app.getDataStore().getHighlights(
                    activeBook, absolutePageNumber);
            return highlights;
        }

        protected void onPostExecute(List<Highlight> highlights) {
            if (getActivity() != null) {
                loadHighlights(highlights, absolutePageNumber);
            }
        }
    }

    public class LinksFetchTask extends AsyncTask<Void, Void, List<Region>> {
        private int absolutePageNumber;
        private String pageNumber;

        public LinksFetchTask(int absolutePageNumber, String pageNumber) {
            this.absolutePageNumber = absolutePageNumber;
            this.pageNumber = pageNumber;
        }

        protected List<Region> doInBackground(Void... params) {
            // get links
            Log.d("Pearson BookActivity", "Getting links for page " + absolutePageNumber);
            List<Region> links = dataStore.getLinks(activeBook,
                    absolutePageNumber, pageNumber);
            return links;
        }

        protected void onPostExecute(List<Region> links) {
            if (getActivity() != null) {
                ActivePage ap = activeBook.getCachedPage(absolutePageNumber);
                if (ap == null) {
                    Log.w("Pearson BookActivity", "asked to load links for page "
                            + absolutePageNumber + " which is not cached");
                    return;
                }

                if (dataStore.isOffline()) {
                    List<Region> validLinks = null;
                    if (links != null) {
                        validLinks = new ArrayList<Region>();
                        Region tempLink;
                        long bookId = activeBook.getUserBook().getBook()
                                .getBookId();
                        int bookEditionId = activeBook.getUserBook().getBook()
                                .getBookEditionId();
                        boolean isChapterMediaAvailableOffline = dataStore
                                .isChapterMediaAvailableOffline(ap.getPage()
                                        .getChapterId(), bookId,bookEditionId);
                        for (int i = 0; i < links.size(); i++) {
                            tempLink = links.get(i);
                            if (((tempLink.getLinkTypeId() == 5) && (dataStore
                                    .isPageAvailableOffline(tempLink
                                            .getLinkUrl())))
                                    || tempLink.getLinkTypeId() == 11
                                    || ((tempLink.getLinkTypeId() == 15
                                            || tempLink.getLinkTypeId() == 7
                                            || tempLink.getLinkTypeId() == 9
                                            || tempLink.getLinkTypeId() == 12
                                            || tempLink.getLinkTypeId() == 4
                                            || tempLink.getLinkTypeId() == 13
                                            || tempLink.getLinkTypeId() == 1)
                                            && isChapterMediaAvailableOffline
                                            && dataStore
                                                    .isMediaAvailableOffline(
                                                            tempLink,
                                                            activeBook
                                                                    .getUserBook()
                                                                    .getUserBookId(),
                                                            activeBook, ap
                                                                    .getPage()
                                                                    .getChapterId()) && tempLink
                                            .getDownloadable() != null
                                            && tempLink.getDownloadable().equals(
                                                    "Y")))
                                validLinks.add(tempLink);
                        }
                    }
                    ap.setLinks(validLinks);
                } else {
                    ap.setLinks(links);
                }

                displayLinks(ap);
            }
        }
    }
    


    private static final class TileLoadingThread extends HandlerThread {

        private MultipageAnnotatedScrollView annotationsView;

        private TileLoadingThread(MultipageAnnotatedScrollView avv) {
            super("TileLoadingThread", 19);
            annotationsView = avv;
        }

        @Override
        protected void onLooperPrepared() {
            annotationsView.setTileLoadingLooper(getLooper());
        }

        @Override
        public boolean quit() {
            annotationsView.setTileLoadingLooper(null);
            return super.quit();
        }
    }

    private static class ScalePrioritizer implements TileCache.Prioritizer {
        private float highPriorityScale;

        public ScalePrioritizer(float s) {
            highPriorityScale = s;
        }

        @Override
        public boolean isHighPriority(TileIdentifier i) {
            return i.scale == highPriorityScale;
        }
    }

}
