package com.melvivik.android.etext.datastore;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;

import com.google.inject.Singleton;
import com.melvivik.android.etext.R;
import com.melvivik.android.etext.controller.BookPagePdfFetchCompletion;
import com.melvivik.android.etext.controller.DocumentDownloadCompletion;
import com.melvivik.android.etext.controller.GlossaryActivity;
import com.melvivik.android.etext.controller.PearsonApplication;
import com.melvivik.android.etext.controller.search.SearchControllerFragment;
import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.model.ActivePage;
import com.melvivik.android.etext.model.Bookmark;
import com.melvivik.android.etext.model.GlossaryTerm;
import com.melvivik.android.etext.model.Language;
import com.melvivik.android.etext.model.Page;
import com.melvivik.android.etext.model.SearchTextResult;
import com.melvivik.android.etext.util.Log;
import com.melvivik.android.etext.webservice.PearsonWebService;
import com.melvivik.android.etext.webservice.callbacks.BookmarkFetchCallback;
import com.melvivik.android.etext.webservice.callbacks.LanguagesFetchCallback;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfProcess.PDFPage;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import roboguice.util.RoboAsyncTask;

/**
 * Fetches and caches book data from the web service, the database and the file system.
 */
@Singleton
public class DataStore {
    
    /** Used to access the WebService via PearsonApplication. */
    private PearsonApplication application;

    /**
     * Asynchronously caches the PDF of a fetched page.
     */
    public class CachePagePDF extends AsyncTask<Void, Void, Boolean> {
        private boolean hasAudio;
        /** The fetched page. */
        Page fetchedPage;
        ActiveBook activeBook;
        private BookPagePdfFetchCompletion callback;
        
        public CachePagePDF(ActiveBook actbook,
        									  Page fetchedPage,
                                              BookPagePdfFetchCompletion callback) {
            this.fetchedPage = fetchedPage;
            this.activeBook = actbook;
        	this.callback = callback;
        }
        
        @Override
        protected Boolean doInBackground(Void... arg0) {
	        Log.d("Pearson DataStore", "fetchedPage " + (fetchedPage == null));
        	return cachePagePdf(fetchedPage.getAbsolutePageNumber(), null, fetchedPage, activeBook);
        }
        
    }

    /**
     * Asynchronously fetches a user's bookmarks so as not to block the UI thread.
     */
    private class FetchBookmarksReport extends RoboAsyncTask<List<Bookmark>> {
        /** The user's book. */
        private ActiveBook activeBook;

        /** The callback to handle the bookmarks when they have been fetched. */
        private BookmarkFetchCallback callback;
        
        /**
         * Constructor.
         * @param activeBook the user's book
         * @param bfc the callback to handle the bookmarks when they have been fetched
         */
        public FetchBookmarksReport(ActiveBook activeBook, BookmarkFetchCallback bfc) {
            super();
            this.activeBook = activeBook;
            this.callback = bfc;
        }

        @Override
        public List<Bookmark> call() throws Exception {
            List<Bookmark> bookmarks = application.getWebService().fetchBookmarks(activeBook);
            DataStoreBook book = activeBook.getUserBook().getBook();
            long bookId = book.getBookId();
            int bookEditionId = book.getBookEditionId();
            int courseId = activeBook.getActiveCourse().getCourseId();
            saveBookmarks(bookmarks, bookId, bookEditionId, courseId);

            if (bookmarks == null) {
                Log.d("Pearson DataStore", "Fetching Bookmarks failed");
            }
            return bookmarks;
        }

        @Override
        protected void onSuccess(List<Bookmark> bookmarks) throws Exception {
            super.onSuccess(bookmarks);
            activeBook.setBookmarks(bookmarks);
            callback.bookmarkFetchCompleted(activeBook.getBookmarks());
        }
    }

    /**
     * Asynchronously fetches glossary languages so as not to block the UI thread.
     */
    private class FetchGlossaryLanguagesProcess extends AsyncTask<Void, Void, Language.LanguageList> {
    	private LanguagesFetchCallback callback;
    	
    	public FetchGlossaryLanguagesProcess(LanguagesFetchCallback callback) {
            this.callback = callback;
		}
		
        @Override
        protected Language.LanguageList doInBackground(Void... arg0) {
        	ActiveBook ab = application.getCurrentBook();
        	Language.LanguageList out = null;
            if (ab != null
            	&& ab.getUserBook() != null
            	&& ab.getUserBook().getBook() != null
            	&& ab.getBasketByType(2) != null
            	&& ab.getBasketByType(2).getLanguage() != null
            	&& application.getWebService() != null) {
	            out = application.getWebService().fetchGlossaryLanguage(ab.getUserBook(), ab.getBasketByType(2).getLanguage());	            

	            if (out == null) {
	                Log.e("Pearson DataStore", "Failed to fetch glossary languages");
	            }
            }
            return out;
        }

        @Override
        protected void onPostExecute(Language.LanguageList ll) {
            if (ll != null && ll.getLanguages() != null) {
                application.getCurrentBook().setLanguages(ll);
            }
        	callback.glossaryLanguagesFetchCompleted(ll != null ? ll.getLanguages() : null);
        }

    }

    /** Asynchronously fetches a glossary term so as not to block the UI thread. */
    private class FetchGlossaryTermProcess extends AsyncTask<Void, Void, GlossaryTerm> {
    	private GlossaryActivity.GlossaryTermFetchCallback callback;
    	private String glossaryEntryId;
    	private String language;
    	
    	public FetchGlossaryTermProcess(GlossaryActivity.GlossaryTermFetchCallback c, String gei, String lang) {
            this.callback = c;
            this.glossaryEntryId = gei;
            this.language = lang;
		}
		
        @Override
        protected GlossaryTerm doInBackground(Void... params) {

            GlossaryTerm gt = 
                application.getWebService().fetchGlossaryTerm(application.getCurrentBook(),
                                                              glossaryEntryId,
                                                              language);

            if (gt == null) {
                Log.e("Pearson DataStore", "Failed to fetch glossary Term");
            }
            return gt;
        }

        @Override
        protected void onPostExecute(GlossaryTerm gt) {
            callback.glossaryTermFetchCompleted(gt);
        }

    }

    /** Asynchronously fetches the pages for a given book so as not to block the UI thread. */
    private class FetchPageProcess 
        extends AsyncTask<Void, Void, FetchPageProcess.FetchPageResult> {
        /** The AsyncTaskListener that gets called when the task begins and when it ends. */
        private AsyncTaskListener taskListener;
        /** The active book. */
        private ActiveBook activeBook;
        /** The page to fetch. */
        private ActivePage activePage;
        /** The callback to handle the fetched page and Pdf. */
        private BookPagePdfFetchCompletion callback;
        private boolean hasAudio;
        
        /**
         * Constructor.
         * @param activeBook the active book
         * @param page the page to fetch
         * @param callback the callback to handle the fetched page and Pdf
         * @param taskListener listens for when the task begins and ends
         */
        public FetchPageProcess(ActiveBook activeBook,
                                ActivePage page, 
                                BookPagePdfFetchCompletion callback, 
                                AsyncTaskListener taskListener) {
            this.activeBook = activeBook;
            this.activePage = page;
            this.callback = callback;
            this.taskListener = taskListener;
        }
        
        /** Holds the pertinent result data from the FetchPageProcess. */
        private class FetchPageResult {
            /** The fetched page. */
            public Page page;
            /** The fetched PdfDocument. */
            public PDFDocument doc;
            /** Error text, if any. */
            public String error;
        }
        
        @Override
        protected FetchPageResult doInBackground(Void... arg0) {
            FetchPageResult result = new FetchPageResult();
            PDFDocument doc = null;
            Page fetchedPage = null;
            
            if (activeBook != null) {
                if (activePage.getAbsolutePageNumber() == -2) {
                    // If the page is 1 and the user tries to traverse backwards.
                    result.error = getString(R.string.first_page_of_book);
                    Log.d("Pearson DataStore", "Fetch page request with absolute page number " 
                          + activePage.getAbsolutePageNumber() + " is out of bounds.");
                    
                } else if (activePage.getAbsolutePageNumber() == -3) {
                    // If the page is past the last page and the user tries to traverse forwards.
                    result.error = getString(R.string.last_page_of_book);
                    Log.d("Pearson DataStore", "Fetch page request with absolute page number " 
                          + activePage.getAbsolutePageNumber() + " is out of bounds.");
                    
                } else {
                    if (!isOffline() 
                        && application.getWebService() != null) {
                        if (activePage.getPrintedPageNumber() != null) {
                            fetchedPage = application.getWebService().fetchPage(activeBook,
                            		activePage.getPrintedPageNumber());
                        } else {
                        	fetchedPage = application.getWebService().fetchPage(activeBook,
                            		activePage.getAbsolutePageNumber());
                        }
                    }
                    
                    if (fetchedPage == null) {
                        if (activePage.getPrintedPageNumber() != null) {
                            fetchedPage = cachedPageForPrintedPageNumber(
                            		activePage.getPrintedPageNumber());
                        } else {
                            fetchedPage = cachedPageForAbsolutePageNumber(
                                	activePage.getAbsolutePageNumber());
                        }
                    }
                    
                    if (fetchedPage != null) {
                    	DataStoreBook book = activeBook.getUserBook().getBook();
        	            long bookId = book.getBookId();
	                    int bookEditionId = book.getBookEditionId();
			            int courseId = activeBook.getActiveCourse().getCourseId();
			            savePageToDB(bookId, bookEditionId, courseId, 
                        					fetchedPage.getAbsolutePageNumber(), fetchedPage);
                        result.page = fetchedPage;
                        doc = getPdfForCachedPage(fetchedPage);
                        if (doc != null) {
                            // If the absolute page number has not yet been set in the 
                            // ActivePage, set it here.
                            if (activePage.getAbsolutePageNumber() == 0) {
                                activePage.setAbsolutePageNumber(fetchedPage.getAbsolutePageNumber());
                            }
                            
                            if (activePage.getPrintedPageNumber() == null) {
                                activePage.setPrintedPageNumber(fetchedPage.getPrintedPageNumber());
                            }
                            result.doc = doc;
                            getPageAudio(fetchedPage);
                            return result;
                        } else {
                            fetchedPage = null;
                        }
                    }
                    
                    if (isOffline()) {
                        result.error = getString(R.string.page_does_not_exist);
                    } else {
                        Log.d("Pearson DataStore", "Page not found in cache; fetching from the web service...");
                        
                        // Fetch the page from the service.
                        taskListener.taskStarted();
                        
                        if (activePage.getPrintedPageNumber() != null && fetchedPage == null) {
                            fetchedPage = application.getWebService()
                                .fetchPage(activeBook, activePage.getPrintedPageNumber());
                        } else {
                            fetchedPage = application.getWebService()
                                .fetchPage(activeBook, activePage.getAbsolutePageNumber());
                        }
                        boolean error = false;
                        if (fetchedPage != null && fetchedPage.getPageId() != 0) {
                            result.page = fetchedPage;

                            // If the absolute page number has not yet been set in the 
                            // ActivePage, set it here.
                            if (activePage.getAbsolutePageNumber() == 0) {
                                activePage.setAbsolutePageNumber(fetchedPage.getAbsolutePageNumber());
                            }
                        } else {
                            error = true;
                        }
                        if (!error) {
                            PearsonWebService.StreamRequestResult pdfFetchResult = 
                                application.getWebService().
                                fetchPdfForPage(activeBook, fetchedPage);
                            
                            Log.d("Pearson DataStore", "Page fetched from the web service...");                        

                            if (pdfFetchResult != null && pdfFetchResult.success) {
                                try {
                                	InputStream inputStream = new BufferedInputStream(pdfFetchResult.contents);
                                	doc = new PDFDocument(inputStream, null);
                                	Log.d("Pearson DataStore", "Pdf caching start");
                                	CachePagePDF cachePagePDFTask = new CachePagePDF(activeBook, fetchedPage, null);
                                	cachePagePDFTask.execute();
                                	Log.d("Pearson DataStore", "continuing the fetch task while caching in background");
                                    if (doc != null) {
                                        result.doc = doc;
                                        getPageAudio(fetchedPage);
                                        return result;
                                    } else {
                                        result.error = getString(R.string.could_not_read_pdf);
                                    }
                                } catch (Exception e) {
                                    Log.e("Pearson DataStore", "Couldn't extract PDF from input stream." + e);
                                    result.error = getString(R.string.could_not_parse_pdf);
                                }
                            } else {
                                error = true;
                                result.error = getString(R.string.unable_to_fetch_pdf);
                            }
                        }
                        
                        if (error) {
                            result.error = getString(R.string.page_does_not_exist);
                        } 
                    }
                }
            } else {
                result.error = getString(R.string.there_is_no_open_book);
            }

            return result;
        }
        
        private void getPageAudio(Page page) {
            // now fetch the page Audio
            if (!isOffline()) {
                Page.PageList pagelist = application.getWebService().hasAudioOnPage(activeBook.getUserBook(), page);
                if (pagelist != null && pagelist.getPages() != null && pagelist.getPages().size() > 0) {
                    hasAudio = pagelist.getPages().get(0).hasAudio();
                }
            }
        }
        
        @Override
        protected void onPostExecute(FetchPageResult result) {
            if (taskListener != null) {
                taskListener.taskCompleted();
            }
            
            if (result.error == null && result.doc != null) {
                PDFPage pdfPage = result.doc.getPage(0);
                if (pdfPage != null) {
                    activePage.setPage(result.page);
                    activePage.getPage().setHasAudio(hasAudio);
                    activePage.setPdfPage(pdfPage);
                    callback.pdfFetchCompleted(activePage, "");
                    int startPageToLoad = getNextPageToLoad(activeBook, activePage.getPage().getAbsolutePageNumber() + 1);
                    if (!isOffline() && startPageToLoad != 0){
		                loadPageInBackground(activeBook, startPageToLoad, 2, false);
                    }
                } else {
                    callback.pdfFetchCompleted(activePage,
                                               getString(R.string.page_pdf_not_successfully_extracted));
                }
                
            } else {
                callback.pdfFetchCompleted(activePage, result.error);
            }
        }
    }

    /** Asynchronously fetches the search text results, so as not to block the main UI thread. */
    private class FetchSearchTextResultsProcess extends AsyncTask<Void, Void, SearchTextResult.SearchTextResultList> {
    	private SearchControllerFragment.SearchTextResultCallback callback;
    	private String query;
    	
    	public FetchSearchTextResultsProcess(SearchControllerFragment.SearchTextResultCallback c, String query) {
                this.callback = c;
                this.query = query;
    	}
    	
        @Override
        protected SearchTextResult.SearchTextResultList doInBackground(Void... params) {

            SearchTextResult.SearchTextResultList results = 
                application.getWebService().fetchSearchTextResults(application.getCurrentBook(), query);

            if (results == null) {
		Log.e("Pearson DataStore", "Failed to fetch search text result, or there were no results for the given search term");
            }
            return results;
        }

        @Override
        protected void onPostExecute(SearchTextResult.SearchTextResultList results) {
            if (results != null) { 
		application.getCurrentBook().addSearchTextResult(results);
		saveUserSearchHistory(results.toXmlString(), 
				      application.getCurrentBook().getUserBook().getUserBookId());
            }
            callback.searchCompleted(results);
        }
    
    }

    /** A utility class to easily pass around fetched object into the onPostExecute method. */
    private static class DocumentFetchResult {
        /** Document's filesystem path. */
        public String path;
        /** Drawable resource. */
        public BitmapDrawable drawable;
    }

    /** Asynchronously fetches a document resource so as not to block the UI thread. */
    private class FetchDocumentProcess extends AsyncTask<String, Void, DocumentFetchResult> {
        /** The callback that gets called once the document has been downloaded. */
        private DocumentDownloadCompletion callback;

        /** The document's url. */
        private String fileUrl;
        
        private boolean isProtectedAsset;
        
        /**
         * Constructor.
         * @param callback the callback that gets called once the document has been downloaded
         * @param isProtectedAsset true if the requested asset is a protected_asset; false otherwise
         */
        public FetchDocumentProcess(DocumentDownloadCompletion callback, boolean isProtectedAsset) {
            this.callback = callback;
            this.isProtectedAsset = isProtectedAsset;
        }

        @Override
        protected DocumentFetchResult doInBackground(String... fileUrlArg) {
            this.fileUrl = fileUrlArg[0];
            InputStream in = application.getWebService().fetchFileAtUrl(fileUrl);
            if (in == null) {
                return null;
            }
            
            DocumentFetchResult out = new DocumentFetchResult();
            // Allow switch between requesting a BitmapDrawable or an Uri to a cache file
            if (callback.getFormatPreference() == DocumentDownloadCompletion.FormatPreference.Drawable) {
                try {
                    out.drawable = new BitmapDrawable(application.getResources(), in);
                } catch (Exception e) {
                    Log.e("Pearson DataStore", "FetchDocumentProcess: Error creating a BitmapDrawable from url: " + fileUrl, e);
                    return null;
                }
            } else {
                File cacheDir = 
                	application.getDir(isProtectedAsset ? "files" : "protected_assets", 
                		Context.MODE_WORLD_READABLE);
                
                if (isProtectedAsset) {
                	cleanUpProtectedAssets();
                }
                
                String fileSuffix = fileUrl.substring(fileUrl.lastIndexOf(".") + 1);
                String fileName = DataStore.md5(fileUrl) + "." + fileSuffix;
                final String path = cacheDir.getPath() + File.separator + fileName;
                File file = new File(path);
                File tempFile = null;
                try {
                    tempFile = File.createTempFile("bnr", null, cacheDir);
                    if (!isProtectedAsset || !file.exists()) {
	                    Log.d("Pearson DataStore", "FetchDocumentProcess: Saving file: " + path);
	
	                    FileOutputStream fos = new FileOutputStream(tempFile);
	                    final byte[] buffer = new byte[1024];
	                    int quantity;
	                    while ((quantity = in.read(buffer)) != -1) {
	                        fos.write(buffer, 0, quantity);
	                    }
	                    fos.close();
	                    Log.d("Pearson DataStore", "FetchDocumentProcess: file downloaded successfully. size: " 
	                          + tempFile.length());
	                    tempFile.renameTo(file);
                    } else {
                    	Log.d("Pearson DataStore", "FetchDocumentProcess: File already exists.");
                    }

                    out.path = path;
                } catch (IOException e) {
                    Log.e("Pearson DataStore", "FetchDocumentProcess: Error downloading a file from url: " + fileUrl, e);
                }
            }
            
            // close the stream
            try {
            	in.close();
            } catch (IOException e) {
            	Log.e("Pearson DataStore", "FetchDocumentProcess: Error closing the stream", e);
            }
            
            return out;
        }

        @Override
        protected void onPostExecute(DocumentFetchResult out) {
            if (callback.getFormatPreference() == DocumentDownloadCompletion.FormatPreference.File) {
                if (out != null && out.path != null) {
                    Uri fileUri = Uri.parse(out.path);
                    callback.documentDownloaded(fileUri, out.path);
                } else {
                    callback.documentDownloaded(null, null);
                }
            } else {
                if (out != null && out.drawable != null) {
                    callback.documentDownloaded(out.drawable);
                } else {
                    callback.documentDownloaded(null);
                }
            }
            
        }
    }

}
