package com.melvivik.android.etext.datastore;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Base64;

import com.google.inject.Singleton;
import com.melvivik.android.etext.controller.BookPagePdfFetchCompletion;
import com.melvivik.android.etext.controller.PearsonApplication;
import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.model.ActivePage;
import com.melvivik.android.etext.model.Basket;
import com.melvivik.android.etext.model.BookFeatures;
import com.melvivik.android.etext.model.Bookmark;
import com.melvivik.android.etext.model.Chapter;
import com.melvivik.android.etext.model.Page;
import com.melvivik.android.etext.model.SearchTextResult;
import com.melvivik.android.etext.model.TabletFeatures;
import com.melvivik.android.etext.model.UserBook;
import com.melvivik.android.etext.model.XmlDerivedObject;
import com.melvivik.android.etext.util.Log;
import com.melvivik.android.etext.webservice.PearsonWebService;
import com.melvivik.android.etext.webservice.callbacks.BasketEntriesFetchCallback;
import com.melvivik.android.etext.webservice.callbacks.BookMoreInfoCallback;
import com.melvivik.android.etext.webservice.callbacks.ChapterFetchCallback;
import com.melvivik.android.etext.webservice.callbacks.MainCollectionFetchCallback;
import com.solvalio.android.pdfProcess.PDFDocument;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import roboguice.util.RoboAsyncTask;

@Singleton
public class DataStore {
	
	private SQLiteDatabase userDatabase;

	private String cryptoPass = "CRYPTO_PASS_PLACEHOLDER";
	
	private PearsonApplication application;
	


	public void backupDatabasesToSdCard() {
		// copy the user database to the SD card
		try {
			File sd = Environment.getExternalStorageDirectory();
			Environment.getDataDirectory();

			if (sd.canWrite()) {
				String currentDBPath = userDatabase.getPath();
				String backupDBPath = "pearsonuser.db";
				File currentDB = new File(currentDBPath);
				File backupDB = new File(sd, backupDBPath);

				if (currentDB.exists()) {
					FileChannel src = new FileInputStream(currentDB).getChannel();
					FileChannel dst = new FileOutputStream(backupDB).getChannel();
					dst.transferFrom(src, 0, src.size());
					src.close();
					dst.close();

					Log.d("BKUP", "SUCCESS backup db to sd card - success");
				} else {
					Log.d("BKUP", "ERROR can't backup db to sd card - db doesn't exist");
				}
			} else {
				Log.d("BKUP", "ERROR can't backup db to sd card - permissions");
			}
		} catch (Exception e) {
			Log.d("BKUP", "ERROR can't backup db to sd card - exception");
			e.printStackTrace();
		}
	}

	public void processUnknownAsset(String assetXML, UnknownAssetResult uaar) {
		new UnknownAssetTask(assetXML, uaar).execute();
	}

	public void loadPageInBackground(
			ActiveBook activeBook,
			int startPage, 
			int noOfPagesToDownload, 
			boolean previousTraversal) {
		
		Thread pageDownloadBackgroundThread = new PageDownloadBackgroundThread(
				activeBook, 
				startPage, 
				noOfPagesToDownload, 
				previousTraversal);
		pageDownloadBackgroundThread.setPriority(Thread.MIN_PRIORITY);
		pageDownloadBackgroundThread.start();
	}
	
	public void saveUserSearchHistory(String response, int userBookId) {
		if (response != null) {
			Log.d("Pearson DataStore", "saving search history in the database");
			String table = "SearchHistory";
			String whereClause = "userbookid=?";
			String[] whereArgs = { Integer.toString(userBookId) };
			Cursor mCursor = userDatabase.query(table, null, whereClause, whereArgs,
					null, null, null);

			int totalsearchitem = mCursor.getCount();
			String deletablerecordid = null;
			if (mCursor.moveToFirst()) {
				deletablerecordid = mCursor.getString(mCursor.getColumnIndex("_id"));
			}
			mCursor.close();

			userDatabase.beginTransaction();

			try {
				// keep at most 20 entries per book by dropping the oldest one
				if (totalsearchitem > 19) {
					userDatabase.delete(table, "_id=?",
							new String[] { deletablerecordid });
				}
				ContentValues cv = new ContentValues();
				cv.put("userbookid", userBookId);
				cv.put("SearchHistoryXml", response);
				userDatabase.insert(table, null, cv);
				userDatabase.setTransactionSuccessful();
			} finally {
				userDatabase.endTransaction();
			}
		}
	}

	public List<SearchTextResult.SearchTextResultList> getUserSearchHistory(String userBookId) {
		List<SearchTextResult.SearchTextResultList> stResult = null;
		SearchTextResult.SearchTextResultList stresultlist = null;
		if (userBookId == null) {
			Log.d("Pearson DataStore", "userBookId is null");
			return stResult;
		}
		
		String table = "SearchHistory";
		String whereClause = "userbookid=?";
		String[] whereArgs = { userBookId };
		Cursor mCursor = userDatabase.query(table, null, whereClause, whereArgs, null, null, null);
		// newest entries first
		if (mCursor.moveToLast()) {

			stResult = new ArrayList<SearchTextResult.SearchTextResultList>();
			do {
				String finalxml;

				Class<SearchTextResult.SearchTextResultList> klass = SearchTextResult.SearchTextResultList.class;
				finalxml = mCursor.getString(mCursor.getColumnIndex("SearchHistoryXml"))
						.replace("searchTextResultList", "searchtextresults");
				finalxml = "<response status=\"success\">" + finalxml + "</response>";
				StringReader contents1 = new StringReader(finalxml);
				stresultlist = XMLtoObject(klass, contents1);
				if (stresultlist != null) {
					stResult.add(stresultlist);
				}

			} while (mCursor.moveToPrevious());
		}
		mCursor.close();
		return stResult;
	}

	public <T extends XmlDerivedObject> T XMLtoObject(Class<T> klass, Reader contents) {
	    T object = null;

	    try {
	        object = (T) XmlDerivedObject.readFromXml(klass, contents);
	    }
	    catch (Exception e) {
	        Log.e("Pearson DataStore", "XML to Object failed", e);
	    }

	    return object;
	}



	public String encryptIt(String data) {
		String encrypedvalue = data;

		try {

			DESKeySpec keySpec = new DESKeySpec(cryptoPass.getBytes("UTF8"));
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");

			SecretKey key = keyFactory.generateSecret(keySpec);
			byte[] cleartext = data.getBytes("UTF8");
			Cipher cipher = Cipher.getInstance("DES"); // cipher is not thread
														// safe
			cipher.init(Cipher.ENCRYPT_MODE, key);

			encrypedvalue = Base64.encodeToString(cipher.doFinal(cleartext), Base64.DEFAULT);
		} catch (Exception e) {
			Log.d("Pearson DataStore", "Error in encryption", e);
		}
		return encrypedvalue;
	}

	public String decryptIt(String encrypedvalue) {
		String decrypedValue = encrypedvalue;
		try {

			DESKeySpec keySpec = new DESKeySpec(cryptoPass.getBytes("UTF8"));
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			SecretKey key = keyFactory.generateSecret(keySpec);

			byte[] encrypedPwdBytes = Base64.decode(encrypedvalue, Base64.DEFAULT);

			Cipher cipher = Cipher.getInstance("DES");

			cipher.init(Cipher.DECRYPT_MODE, key);

			byte[] decrypedValueBytes = (cipher.doFinal(encrypedPwdBytes));
			decrypedValue = new String(decrypedValueBytes);
		} catch (Exception e) {
			Log.d("Pearson DataStore", "Error in decryption", e);
		}
		return decrypedValue;

	}
	
	class BookshelfCache {
		List<UserBook> books = null;
		long lastFetch = -1;
	}
	
	private class CheckBookAvailablityTask extends AsyncTask<Void, Void, Void> {

		long bookId;
		BookMoreInfoCallback callback;

		public CheckBookAvailablityTask(long bookId, BookMoreInfoCallback callback) {
			this.bookId = bookId;
			this.callback = callback;
		}

		@Override
		protected Void doInBackground(Void... params) {
			Log.d("Pearson DataStore", "Bookshelf called from  doInBackground");
			UserBook.UserBookList response = application.getWebService().fetchBookshelf();
			if (response != null) {
				List<UserBook> remoteBooks = response.getUserBooks();
				ActiveBook ab = getActiveBookByBookId(bookId);
				SQLiteDatabase userDB = getUserDatabase();

				for (UserBook remoteBook : remoteBooks) {
					if (ab.getUserBook().getBook().getBookId() == remoteBook.getBook()
							.getBookId()
							&& ab.getUserBook().getBook().getBookEditionId() == remoteBook
									.getBook().getBookEditionId()) {
						final String WHERE = "bookid= ? AND bookeditionid= ?";
						String[] ARGS = {
								Long.toString(remoteBook.getBook().getBookId()),
								Integer.toString(remoteBook.getBook().getBookEditionId()) };

						ContentValues cv = new ContentValues();
						cv.put("userbookscenariolastmodifieddate",
								remoteBook.getUserBookScenarioLastModifiedDate());
						userDB.update("userbook", cv, WHERE, ARGS);
						break;
					}
				}

			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			ActiveBook ab = getActiveBookByBookId(bookId);
			UserBook localBook = ab.getUserBook();
			if (localBook != null && localBook.getBook() != null) {
				getBookInfo(localBook.getBook().getBookId(), localBook.getBook()
						.getBookEditionId(), callback);
			}
		}
	}

	protected enum DBOperation {
		MarkForDeletion,
		Delete,
		MarkForCreation,
		MarkCreateCompleted,
		MarkForUpdate,
		MarkUpdateCompleted;
	}

	private static class DocumentFetchResult {
		public BitmapDrawable drawable;
		public String path;
	}

	private class FetchBookInfo extends RoboAsyncTask<UserBook.UserBookList> {
		private long bookId;
		private int oldBookEditionId;
		private ActiveBook activeBook;
		private BookMoreInfoCallback callback;

		public FetchBookInfo(long bookId, int oldBookEditionId, BookMoreInfoCallback callback) {
			this.bookId = bookId;
			this.oldBookEditionId = oldBookEditionId;
			this.callback = callback;
		}

		@Override
		public UserBook.UserBookList call() throws Exception {

			activeBook = getActiveBookByBookId(bookId);
			UserBook.UserBookList response = null;
			if (activeBook != null && activeBook.getUserBook() != null) {
				Log.d("Pearson DataStore", "getBookInfo called from FetchBookInfo.call");
				response = application.getWebService().getBookInfo(activeBook.getUserBook());
			}
			return response;
		}

		@Override
		protected void onSuccess(UserBook.UserBookList response) throws Exception {
			super.onSuccess(response);

			if (response != null) {
				List<UserBook> responseBooks = response.getUserBooks();
				if (responseBooks != null && responseBooks.size() > 0) {
					UserBook responseBook = responseBooks.get(0);

					String table = "userbook";
					String whereClause = "_id = ?";
					String[] whereArgs = { Integer.toString(activeBook.getUserBook()
							.getUserBookId()) };
					ContentValues values = new ContentValues();
					values.put("bookserveruserbookid", responseBook.getUserBookId());
					userDatabase.update(table, values, whereClause, whereArgs);

					DataStoreBook b = responseBook.getBook();
					if (b != null) {
						int newBookEditionId = b.getBookEditionId();
						if (newBookEditionId != oldBookEditionId) {
							updateBookEditionId(bookId, oldBookEditionId, newBookEditionId);
						}
						callback.bookInfoFetchCompleted(responseBook);
					}
				}
			} else {
				callback.bookInfoFetchCompleted(null);
			}
		}
	}

	public class CachePagePDF extends AsyncTask<Void, Void, Boolean> {
		private BookPagePdfFetchCompletion callback;
		Page fetchedPage;

		ActiveBook activeBook;
		private boolean hasAudio;

		public CachePagePDF(ActiveBook activeBook, Page fetchedPageBook, BookPagePdfFetchCompletion callback) {
			this.fetchedPage = fetchedPageBook;
			this.activeBook = activeBook;
			this.callback = callback;

		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Log.d("Pearson DataStore", "fetchedPage " + (fetchedPage == null));
			Boolean result = cachePagePdf(fetchedPage.getAbsolutePageNumber(), null, fetchedPage, activeBook);

			return result; 
		}

	}

	private class CachePDFandCachePageInBook extends AsyncTask<Void, Void, Void> {

		ActiveBook activeBook;
		ActivePage activePage;

		public CachePDFandCachePageInBook(ActiveBook activeBook,
				ActivePage activePage) {
			this.activeBook = activeBook;
			this.activePage = activePage;
		}

		@Override
		protected Void doInBackground(Void... params) {
			Log.d("Pearson DataStore",
					"CachePDFandCachePageInBook  " + (activeBook == null));
				
			Log.d("Pearson DataStore",
					"CachePDFandCachePageInBook  cachePagePdf started for page "
							+ activePage.getAbsolutePageNumber());
			cachePagePdf(activePage.getAbsolutePageNumber(),
					null,
					activePage.getPage(), 
					activeBook);
			
			Log.d("Pearson DataStore",
					"Page saved in cache.."
							+ activePage.getAbsolutePageNumber());
			PDFDocument doc = (PDFDocument) getPdfForCachedPage(activePage.getPage());
			if (doc != null) {
				activePage.setPdfPage(doc.getPage(0));
				Log.d("Pearson DataStore",
						"CachePDFandCachePageInBook  cachePagePdf completed for page"
								+ activePage.getAbsolutePageNumber());
				activeBook.cachePage(activePage);
				activeBook.getPagesRequested().remove(
						activePage.getAbsolutePageNumber());
				application.setCurrentBook(activeBook);
				Log.d("Pearson DataStore", "CachePDFandCachePageInBook  completed ");
			}
			return null;
		}

	}

	private class CachePDFandCachePageInBookThread extends Thread {
		ActiveBook activeBook;
		ActivePage activePage;

		public CachePDFandCachePageInBookThread(ActiveBook activeBook,
				ActivePage activePage) {
			this.activeBook = activeBook;
			this.activePage = activePage;
		}

		public void run() {
			Log.d("Pearson DataStore",
					"CachePDFandCachePageInBookThread  "
							+ (activeBook == null));

			Log.d("Pearson DataStore",
					"CachePDFandCachePageInBookThread  cachePagePdf started for page "
							+ activePage.getAbsolutePageNumber());
			cachePagePdf(activePage.getAbsolutePageNumber(),
					null, 
					activePage.getPage(), 
					activeBook);
			Log.d("Pearson DataStore",
					"Page saved in cache.."
							+ activePage.getAbsolutePageNumber());
			PDFDocument doc = (PDFDocument) getPdfForCachedPage(activePage
					.getPage());
			if (doc != null) {
				activePage.setPdfPage(doc.getPage(0));
				Log.d("Pearson DataStore",
						"CachePDFandCachePageInBookThread  cachePagePdf completed for page"
								+ activePage.getAbsolutePageNumber());
				activeBook.cachePage(activePage);
				activeBook.getPagesRequested().remove(
						activePage.getAbsolutePageNumber());
				application.setCurrentBook(activeBook);
				Log.d("Pearson DataStore",
						"CachePDFandCachePageInBookThread  completed ");
			}
		}

	}

	private class ChapterDownloadBackgroundTasks extends
			AsyncTask<Void, Void, Void> {
		boolean isBookPreLoaded, bookAvailableOffline;
		ActiveBook activeBook;
		int courseId;
		int chapterId;

		public ChapterDownloadBackgroundTasks(ActiveBook activeBook,
				boolean isbookPreLoaded, boolean bookavailableoffline, int courseId, int chapterId) {
			this.activeBook = activeBook;
			this.isBookPreLoaded = isbookPreLoaded;
			this.bookAvailableOffline = bookavailableoffline;
			this.courseId = courseId;
			this.chapterId = chapterId;
		}

		@Override
		protected Void doInBackground(Void... params) {
			Log.d("Pearson DataStore",
					"ChapterDownloadBackgroundTasks  "
							+ (activeBook == null));
			
			int userbookId = activeBook.getUserBook().getUserBookId();
			long bookId = activeBook.getUserBook().getBook().getBookId();

			int userBookEditionId = activeBook.getUserBook().getBook().getBookEditionId();

			PearsonWebService webService = application.getWebService();
			TabletFeatures tabletFeatures = null;
			if (isBookPreLoaded && !bookAvailableOffline) {
				tabletFeatures = new TabletFeatures();
				tabletFeatures.setHasTwoPageView(activeBook.hasTwoPageView());
				tabletFeatures.setHasPortraitView(activeBook.hasPortraitView());
			} else if (!bookAvailableOffline) {
				BookFeatures bookFeatures = webService.getBookFeatures(activeBook
						.getUserBook());
				if (bookFeatures != null && bookFeatures.getTabletFeatures() != null) {
					tabletFeatures = bookFeatures.getTabletFeatures();
				}
			}

			if (tabletFeatures != null) {
				updateTwoPageAndPortraitSettings(userbookId, tabletFeatures);
			}

			// fetch table of contents info
			Basket.BasketCollection mainCollection = webService.fetchTopLevelBasketCollection(
					activeBook.getUserBook(), courseId);
			if (mainCollection != null) {
				Basket tocBasket = mainCollection.getBasketOfType(1);
				long tocBasketId = tocBasket.getId();
				String language = tocBasket.getLanguage();
				Basket.BasketCollection tocBasketCollection = webService.fetchBasketContents(
						activeBook, tocBasketId, language);
				if (tocBasketCollection != null) {

					// save the TOC info in the database
					saveBasket(null, activeBook.getUserBook(), tocBasketCollection, courseId);
					saveBasketEntries(bookId, userBookEditionId, tocBasketCollection, courseId);
				}
			}

			List<Bookmark> bookmarks = webService.fetchBookmarks(activeBook);
			if (bookmarks != null) {
				saveBookmarks(bookmarks, bookId, userBookEditionId, courseId);
			}

			if (!bookAvailableOffline) {
				downloadBookIcons(activeBook);
				downloadCoverArt(activeBook);
			}

			Log.d("Pearson DataStore", "ChapterDownloadBackgroundTasks  complete");
			return null;
		}
	}

	private class FetchBookChaptersProcess extends RoboAsyncTask<Chapter.ChapterList> {
		private ChapterFetchCallback callback;

		public FetchBookChaptersProcess(ChapterFetchCallback cfc) {
			this.callback = cfc;
		}

		@Override
		public Chapter.ChapterList call() throws Exception {
			ActiveBook activeBook = application.getCurrentBook();
			Chapter.ChapterList chapterList = getChapterList(application.getCurrentBook()
					.getUserBook());
			activeBook.setChapters(chapterList);
			if (chapterList == null) {
				Log.e("Pearson DataStore", "Unable to fetch book chapters");
			}

			return chapterList;
		}

		@Override
		protected void onSuccess(Chapter.ChapterList chapterList) throws Exception {
			callback.chaptersFetched(chapterList);
		}
	}



	private class FetchBasketCollectionProcess extends
			AsyncTask<Void, Void, Basket.BasketCollection> {

		private UserBook userBook;
		private int courseId;
		private boolean saveBasket;
		private MainCollectionFetchCallback callback;

		public FetchBasketCollectionProcess(UserBook ab, int courseId, boolean saveBasket, MainCollectionFetchCallback c) {
			this.userBook = ab;
			this.courseId = courseId;
			this.saveBasket = saveBasket;
			this.callback = c;
		}

		@Override
		protected Basket.BasketCollection doInBackground(Void... params) {
			Basket.BasketCollection collection = null;
			PearsonWebService webService = application.getWebService();
			if (!isOffline() && webService != null) {
				collection = webService.fetchTopLevelBasketCollection(userBook, courseId);
			}

			if (collection == null) {
				Log.e("Pearson DataStore", "Failed to fetch basket.");
			} else if (this.saveBasket) {
				saveBasket(getActiveBook(userBook.getUserBookId()), userBook, collection, courseId);
			}

			return collection;
		}

		@Override
		protected void onPostExecute(Basket.BasketCollection collection) {
			super.onPostExecute(collection);

			if (callback != null) {
				callback.mainCollectionFetchCompleted(collection);
			}
		}
	}

	private class FetchBasketEntriesProcess extends
			AsyncTask<Void, Void, Basket.BasketCollection> {

		private long basketId;
		private BasketEntriesFetchCallback callback;
		private String language;
		private UserBook userBook;

		public FetchBasketEntriesProcess(BasketEntriesFetchCallback c, long basketId, String lang, UserBook userBook) {
			this.basketId = basketId;
			this.callback = c;
			this.language = lang;
			this.userBook = userBook;
		}

		@Override
		protected Basket.BasketCollection doInBackground(Void... params) {
			Basket.BasketCollection collection = null;

			if (!isOffline()) {
				collection = application.getWebService().fetchBasketContents(
						application.getCurrentBook(), basketId, language);
			}

			if (collection == null) {
				Log.e("Pearson DataStore", "Failed to fetch basket entries.");
			} else if (collection.getBaskets() != null && collection.getBaskets().get(0) != null) {
				// save the section contents and chapter contents in the db
				saveBasket(null, userBook, collection, 0);
				saveBasketEntries(userBook.getBook().getBookId(), userBook.getBook().getBookEditionId(), collection, 0);
			}

			return collection;
		}

		@Override
		protected void onPostExecute(Basket.BasketCollection collection) {
			if (collection != null
					&& collection.getBaskets() != null
					&& collection.getBaskets().get(0) != null) {
				application.getCurrentBook().setBasket((Basket) collection.getBaskets().get(0));
			}
			callback.basketCollectionFetchCompleted(collection);
		}
	}

}
