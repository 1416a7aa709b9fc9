package com.melvivik.android.etext.datastore;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.google.inject.Singleton;
import com.melvivik.android.etext.controller.BookPagePdfFetchCompletion;
import com.melvivik.android.etext.controller.GlossaryActivity;
import com.melvivik.android.etext.controller.PearsonApplication;
import com.melvivik.android.etext.controller.SetBookmarkCompletion;
import com.melvivik.android.etext.controller.settings.JoinCourseFragment;
import com.melvivik.android.etext.controller.settings.SettingsActivity;
import com.melvivik.android.etext.controller.settings.StudentRosterFragment;
import com.melvivik.android.etext.database.asynctasks.FetchCourseRoster;
import com.melvivik.android.etext.database.asynctasks.FetchMyCourses;
import com.melvivik.android.etext.database.asynctasks.FetchNotesReport;
import com.melvivik.android.etext.database.asynctasks.JoinCourse;
import com.melvivik.android.etext.database.asynctasks.RemoveStudentFromCourse;
import com.melvivik.android.etext.database.asynctasks.SaveCourse;
import com.melvivik.android.etext.database.asynctasks.SearchPublicCourses;
import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.model.ActivePage;
import com.melvivik.android.etext.model.Basket;
import com.melvivik.android.etext.model.Chapter;
import com.melvivik.android.etext.model.Course;
import com.melvivik.android.etext.model.CourseRoster;
import com.melvivik.android.etext.model.GlossaryTerm;
import com.melvivik.android.etext.model.Language;
import com.melvivik.android.etext.model.Note;
import com.melvivik.android.etext.model.Page;
import com.melvivik.android.etext.model.UserBook;
import com.melvivik.android.etext.util.Log;
import com.melvivik.android.etext.webservice.callbacks.ActiveCourseCallback;
import com.melvivik.android.etext.webservice.callbacks.BasketEntriesFetchCallback;
import com.melvivik.android.etext.webservice.callbacks.ChapterFetchCallback;
import com.melvivik.android.etext.webservice.callbacks.CourseListCallback;
import com.melvivik.android.etext.webservice.callbacks.LanguagesFetchCallback;
import com.melvivik.android.etext.webservice.callbacks.MainCollectionFetchCallback;
import com.melvivik.android.etext.webservice.callbacks.NotesReportCallback;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import roboguice.util.RoboAsyncTask;

@Singleton
public class DataStore {

	public enum OfflineStatus {
		NotDownloaded,
		PartiallyDownloaded,
		FullyDownloaded
	}

	private SQLiteDatabase userDatabase;
	
	private PearsonApplication application;

	private class FetchGlossaryTermProcess extends AsyncTask<Void, Void, GlossaryTerm> {

		private GlossaryActivity.GlossaryTermFetchCallback callback;
		private String glossaryEntryId;
		private String language;
		
		public FetchGlossaryTermProcess(GlossaryActivity.GlossaryTermFetchCallback c, String gei, String lang) {
			callback = c;
			glossaryEntryId = gei;
			language = lang;
		}
		
		@Override
		protected GlossaryTerm doInBackground(Void... unused) {
			GlossaryTerm gt = application.getWebService().fetchGlossaryTerm(application.getCurrentBook(), glossaryEntryId, language);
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

	private class FetchBookChaptersProcess extends RoboAsyncTask<Chapter.ChapterList> {

		private ChapterFetchCallback callback;
		
		public FetchBookChaptersProcess(ChapterFetchCallback cfc) {
			callback = cfc;
		}
		
		@Override
		public Chapter.ChapterList call() throws Exception {
			ActiveBook activeBook = application.getCurrentBook();
			Chapter.ChapterList chapters = getChapterList(application.getCurrentBook().getUserBook());
			activeBook.setChapters(chapters);
			if (chapters == null) {
				Log.e("Pearson DataStore", "Unable to fetch book chapters");
			}
			return chapters;
		}
		
		@Override
		protected void onSuccess(Chapter.ChapterList chapterList) throws Exception {
			callback.chaptersFetched(chapterList);
		}
		
	}

	public interface ProgressListener {
		public boolean onProgress(int fileStride);
	}
	
	// Saves launchtime book fields in the local database
	private void saveLaunchtimeBookFields(UserBook userBook, String[] columnNames, String[] fieldValues) {
		int userBookId = userBook.getUserBookId();
		
		if (columnNames.length == fieldValues.length) {
			String table = "userbook";
			String whereClause = "_id = ?";
			String[] whereArgs = {"" + userBookId};
			ContentValues values = new ContentValues(columnNames.length + 1);
			for (int i = 0; i < columnNames.length; i++) {
				if (fieldValues[i] != null) {
					values.put(columnNames[i], fieldValues[i]);
				} else {
					values.put(columnNames[i], "");
				}
			}
			values.put("launchtimefieldsavailable", (userBook.getBook().launchTimeFieldsAvailable())? 1 : 0);
			userDatabase.update(table, values, whereClause, whereArgs);
		} else {
			Log.e("Pearson DataStore", "Trying to save extra book info fields, but column name/value arrays don't match.");
		}
	}

	public void downloadBookThumbnail(UserBook userBook, Object tag, SimpleImageDownloader.ImageReceiver receiver) {
		String urlString = userBook.getEbookThumbnailUrl();
		if (urlString != null) {
			SimpleImageDownloader.ImageRequest request = new SimpleImageDownloader.ImageRequest(urlString, true, tag, receiver);
			SimpleImageDownloader.getInstance().downloadImage(request);
		}
	}

	/*
	 * User's current page in a book
	 */

	// Saves the last accessed absolute page number for a book in the shared preferences database
	public void saveLastAccessedAbsolutePageNumberForBook(ActiveBook ab, int page) {

		if (ab != null) {
			int userId = application.getUserId();
			int userBookId = ab.getUserBook().getUserBookId();
			SharedPreferences prefs;
			int courseId;
			Course activeCourse = ab.getActiveCourse();

			if (activeCourse == null) {
				Log.e("Pearson DataStore", "Launched book had no course; could not save last accessed page.");
			} else {
				courseId = ab.getActiveCourse().getCourseId();
				prefs = application.getSharedPreferences(Integer.toString(userId), Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("last visited page for book: " + userBookId + ":" + courseId, page);
				editor.commit();
				Log.d("Pearson DataStore", "Saved last accessed page (" + page + ") for book ID " + ab.getUserBook().getUserBookId());
			}
		}
	}

	// Retrieves the last accessed absolute page number for a book from the shared preferences database
	// If no value exists, a default page number is returned (-1)
	public int getLastAccessedAbsolutePageNumberForBook(ActiveBook ab) {
		int page = -1;
		if (ab != null) {
			int userId = application.getUserId();
			int userBookId = ab.getUserBook().getUserBookId();
			SharedPreferences prefs;
			int courseId;
			Course activeCourse = ab.getActiveCourse();
			if (activeCourse == null) {
				Log.e("Pearson DataStore", "Launched book had no course; could not get last accessed page.");
			} else {
				courseId = ab.getActiveCourse().getCourseId();
				prefs = application.getSharedPreferences(Integer.toString(userId), Context.MODE_PRIVATE);
				page = prefs.getInt("last visited page for book: " + userBookId + ":" + courseId, -1);
				Log.d("Pearson DataStore", "Retrieved last accessed page (" + page + ") for book ID " + userBookId);

				if (page == 0) {
					Log.e("Pearson DataStore", "Zero is not a valid absolute page number; returning -1 to show cover page");
					page = -1;
				}
			}
		}
		return page;
	}

	// Saves the two-page viewing setting for a book in the shared preferences database
	public void saveTwoPageViewingSettingForBook(ActiveBook ab, boolean isViewingTwoPageLayout) {
		
		if (ab != null) {
			int userId = application.getUserId();
			int userBookId = ab.getUserBook().getUserBookId();
			SharedPreferences prefs;
			int courseId;
			Course activeCourse = ab.getActiveCourse();

			if (activeCourse == null) {
				Log.e("Pearson DataStore", "Launched book had no course; could not save two-page viewing setting.");
			} else {
				courseId = ab.getActiveCourse().getCourseId();
				prefs = application.getSharedPreferences(Integer.toString(userId), Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("viewing two page layout for book: " + userBookId + ":" + courseId, isViewingTwoPageLayout);
				editor.commit();
				Log.d("Pearson DataStore", "Saved two page viewing (" + isViewingTwoPageLayout + ") for book ID " + userBookId);
			}

		}
	}

	// Retrieves the two-page viewing setting for a book from the shared preferences database
	// If no value exists, a default is returned (false)
	public boolean restoreTwoPageViewingSettingForBook(ActiveBook ab) {
		int userId;
		int userBookId;
		int courseId;
		boolean isViewingTwoPageLayout = false;
		SharedPreferences prefs;
		if (ab != null) {
			userId = application.getUserId();
			userBookId = ab.getUserBook().getUserBookId();
			Course activeCourse = ab.getActiveCourse();

			if (activeCourse == null) {
				Log.e("Pearson DataStore", "Launched book had no course; could not restore two-page viewing setting.");
			} else {
				courseId = ab.getActiveCourse().getCourseId();
				prefs = application.getSharedPreferences(Integer.toString(userId), Context.MODE_PRIVATE);
				isViewingTwoPageLayout = prefs.getBoolean("viewing two page layout for book: " + userBookId + ":" + courseId, false);
				Log.d("Pearson DataStore", "Retrieved two page viewing (" + isViewingTwoPageLayout + ") for book ID " + userBookId + " course ID " + courseId);
			}
		} else {
			Log.w("Pearson DataStore", "Can't restore two-page viewing setting for a null book!");
		}
		return isViewingTwoPageLayout;
	}

	public void refreshPageData(ActivePage page, BookPagePdfFetchCompletion webViewCallback) {
		if (isOffline()) {
			webViewCallback.pdfFetchCompleted(page, "");
		} else {
			RefreshPageProcess rpp = new RefreshPageProcess(page, webViewCallback);
			rpp.execute();
		}
	}
	
	// Starts fetching a page for a book.
	// currentPage is the ActivePage object that the PDF will go in. currentBook is the ActiveBook associated with that page.
	public void getPageForCurrentBook(ActiveBook currentBook, ActivePage currentPage, BookPagePdfFetchCompletion callback, AsyncTaskListener spinnerListener) {
		
		if (currentBook != null) {
			Log.d("Pearson DataStore", "Request to load page with printed number: " + currentPage.getPrintedPageNumber());
			FetchPageProcess fpp = new FetchPageProcess(currentBook, currentPage, callback, spinnerListener);
			fpp.execute();
		}
	}

	public void setBookmark(boolean flag, SetBookmarkCompletion callback, ActiveBook activeBook, Page page) {
		if (activeBook != null) {
			Log.d("Pearson DataStore", "Setting bookmark for current page");
			SetBookmarkProcess sbp = new SetBookmarkProcess(callback, activeBook, page);
			sbp.execute(Boolean.valueOf(flag));
		}
	}

	public void getMyCourses(CourseListCallback clc, UserBook userBook) {
		if (!isOffline() && clc != null) {
			FetchMyCourses mcp = new FetchMyCourses(application.getWebService(), application.getCurrentBook(), this, clc, userBook);
			mcp.execute();
		}
	}

	public void getPublicCourses(JoinCourseFragment.SearchPublicCoursesCallback spcc, int searchType, String searchText) {
		if (spcc != null) {
			SearchPublicCourses spc = new SearchPublicCourses(application.getWebService(), application.getCurrentBook(), spcc, searchType, searchText);
			spc.execute();
		}
	}

	public void getCourseRoster(StudentRosterFragment.CourseRosterCallback crc) {
		if (crc != null) {
			FetchCourseRoster crp = new FetchCourseRoster(application.getWebService(), application.getCurrentBook(), crc);
			crp.execute();
		}
	}

	public void removeStudentFromCourse(StudentRosterFragment.RemoveStudentCallback rsc, ArrayList<CourseRoster> studentsToRemove) {
		if (rsc != null) {
			RemoveStudentFromCourse rsfrp = new RemoveStudentFromCourse(application.getWebService(), application.getCurrentBook(), rsc, studentsToRemove);
			rsfrp.execute();
		}
	}

	public void saveCourse(Course c, SettingsActivity.SaveCourseCallback scc) {
		if (c != null && scc != null) {
			SaveCourse scp = new SaveCourse(application.getWebService(), application.getCurrentBook(), c, scc);
			scp.execute();
		}
	}

	public void joinCourse(Course c, SettingsActivity.JoinCourseCallback callback) {
		ActiveBook activeBook = application.getCurrentBook();
		if (c != null && callback != null && activeBook != null) {
			activeBook.addCourse(c);
			DataStoreBook book = activeBook.getUserBook().getBook();
			long bookId = book.getBookId();
			int bookEditionId = book.getBookEditionId();
			setActiveCourse(c, bookId, bookEditionId, null);
			JoinCourse jcp = new JoinCourse(application.getWebService(), activeBook, c, callback);
			jcp.execute();
		}
	}

	public void setActiveCourse(Course course, long bookId, int bookEditionId, ActiveCourseCallback callback) {
		if (course != null) {
			ActiveBook activeBook = application.getCurrentBook();
			if (activeBook != null) {
				activeBook.setActiveCourse(course);
			}
			// Books without offline content keep the chosen course as their offline course
			if (!isBookAvailableOffline(bookId, bookEditionId)) {
				setOfflineCourse(course, bookId, bookEditionId);
			}
			int courseId = course.getCourseId();
			setActiveCourseInDatabase(courseId, bookId, bookEditionId);
			if (callback != null) {
				callback.activeCourseSet(courseId);
			}
		}
	}

	private void setActiveCourseInDatabase(int courseId, long bookId, int bookEditionId) {
		String table = "userbook";
		String whereClause = "bookid = ? AND bookeditionid= ?";
		String[] whereArgs = {Long.toString(bookId), Integer.toString(bookEditionId)};
		ContentValues values = new ContentValues(1);
		values.put("lastaccessedcourseid", Integer.valueOf(courseId));
		userDatabase.update(table, values, whereClause, whereArgs);
	}

	public void setOfflineCourse(Course course, long bookId, int bookEditionId) {
		saveCourse(course, bookId, bookEditionId);
		purgeCourseAnnotations(bookId, bookEditionId, course.getCourseId());
	}

	// Downloads again every chapter that is at least partially available offline
	public void redownloadPersonalizations(long bookId, int bookEditionId, int userBookId, ActiveBook activeBook, ProgressListener progressListener, boolean isBookPreLoaded) {
		Map<Integer, OfflineStatus> chaptersAvailableOffline = getChaptersAvailableOffline(bookId, bookEditionId, userBookId);
		if (chaptersAvailableOffline != null && !chaptersAvailableOffline.isEmpty()) {
			loadLocalSessionId(activeBook.getUserBook());
			float progressFactor = 2.5F / chaptersAvailableOffline.size();
			float progressOffset = 0.0F;
			float progressDelta = 100.0F / chaptersAvailableOffline.size();
			for (Map.Entry<Integer, OfflineStatus> chapter : chaptersAvailableOffline.entrySet()) {
				int chapterId = chapter.getKey().intValue();
				OfflineStatus offlineStatus = chapter.getValue();
				if (offlineStatus != OfflineStatus.NotDownloaded) {
					try {
						downloadChapter(activeBook, chapterId, progressListener, progressFactor, progressOffset, true, isBookPreLoaded);
					} catch (Exception e) {
						e.printStackTrace();
					}
					progressOffset += progressDelta;
				}
			}
		}
	}

	public AsyncTask<?, ?, ?> getGlossaryLanguages(LanguagesFetchCallback callback) {
		AsyncTask<?, ?, ?> result = null;
		if (callback != null) {
			Language.LanguageList ll = application.getCurrentBook().getLanguages();
			if (ll != null && ll.getLanguages() != null) {
				callback.glossaryLanguagesFetchCompleted(ll.getLanguages());
			} else {
				FetchGlossaryLanguagesProcess glp = new FetchGlossaryLanguagesProcess(callback);
				result = glp;
				glp.execute();
			}
		}
		return result;
	}

	public AsyncTask<?, ?, ?> getGlossaryDefinition(String glossEntryId, String lang, GlossaryActivity.GlossaryTermFetchCallback gfc) {
		AsyncTask<?, ?, ?> result = null;
		if (gfc != null) {
			FetchGlossaryTermProcess gtp = new FetchGlossaryTermProcess(gfc, glossEntryId, lang);
			result = gtp;
			gtp.execute();
		}
		return result;
	}

	public void getChaptersForCurrentBook(ChapterFetchCallback cfc) {
		if (cfc != null) {
			ActiveBook activeBook = application.getCurrentBook();
			if (activeBook != null) {
				Chapter.ChapterList chapterList = activeBook.getChapters();
				if (chapterList != null && chapterList.getChapters() != null && chapterList.getChapters().size() > 0) {
					cfc.chaptersFetched(chapterList);
				} else {
					FetchBookChaptersProcess bcp = new FetchBookChaptersProcess(cfc);
					bcp.execute();
				}
			}
		}
	}

	public AsyncTask<?, ?, ?> getMainCollectionForCurrentBook(long bookId, int bookEditionId, int courseId, boolean saveBasket, MainCollectionFetchCallback callback) {
		AsyncTask<?, ?, ?> result = null;
		ActiveBook launchedBook = application.getCurrentBook();
		if (launchedBook != null && callback != null) {
			Basket.BasketCollection rootBaskets = null;
			if (isOffline()) {
				rootBaskets = loadBaskets(launchedBook.getUserBook().getBook().getBookId(), launchedBook.getUserBook().getBook().getBookEditionId(), "", 0L, courseId);
			}
			if (rootBaskets != null) {
				callback.mainCollectionFetchCompleted(rootBaskets);
			}
			if (!isOffline()) {
				FetchBasketCollectionProcess bcp = new FetchBasketCollectionProcess(launchedBook.getUserBook(), courseId, saveBasket, callback);
				result = bcp;
				bcp.execute();
			}
		}
		return result;
	}

	// Uses the basket held in memory or the local database when it has entries, otherwise fetches it
	public AsyncTask<?, ?, ?> getBasketEntriesForBasket(BasketEntriesFetchCallback callback, long basketId, String lang) {
		AsyncTask<?, ?, ?> result = null;
		boolean basketCached = false;
		ActiveBook activeBook = application.getCurrentBook();
		if (activeBook != null && callback != null) {
			Basket b = activeBook.getBasket(basketId);
			DataStoreBook book = activeBook.getUserBook().getBook();
			if (b != null && b.getLanguage() != null && b.getLanguage().equalsIgnoreCase(lang) && b.getEntries() != null && !b.getEntries().isEmpty()) {
				basketCached = true;
				Basket.BasketCollection bc = new Basket.BasketCollection();
				List<Basket> baskets = new ArrayList<>();
				baskets.add(b);
				bc.setBaskets(baskets);
				callback.basketCollectionFetchCompleted(bc);
			} else {
				Basket.BasketCollection bc = loadBaskets(book.getBookId(), book.getBookEditionId(), lang, basketId, activeBook.getActiveCourse().getCourseId());
				if (bc != null) {
					List<Basket> baskets = bc.getBaskets();
					if (baskets != null && !baskets.isEmpty()) {
						basketCached = true;
						application.getCurrentBook().setBasket(baskets.get(0));
						callback.basketCollectionFetchCompleted(bc);
					}
				}
			}
			if (!basketCached) {
				FetchBasketEntriesProcess bcp = new FetchBasketEntriesProcess(callback, basketId, lang, activeBook.getUserBook());
				result = bcp;
				bcp.execute();
			}
		}
		return result;
	}

	public void getBasketByType(int type, long bookId, int bookEditionId, int courseId, boolean saveBasket, MainCollectionFetchCallback mfc, BasketEntriesFetchCallback bec) {
		Basket b = application.getCurrentBook().getBasketByType(type);
		if (b == null) {
			getMainCollectionForCurrentBook(bookId, bookEditionId, courseId, saveBasket, mfc);
		} else if (b.getEntries() == null) {
			getBasketEntriesForBasket(bec, b.getId(), b.getLanguage());
		} else {
			Basket.BasketCollection bc = new Basket.BasketCollection();
			List<Basket> list = new ArrayList<>();
			list.add(b);
			bc.setBaskets(list);
			bec.basketCollectionFetchCompleted(bc);
		}
	}

	public void getNotesReport(NotesReportCallback callback) {
		if (callback != null) {
			ActiveBook activeBook = application.getCurrentBook();
			if (isOffline()) {
				Note.NoteList notesReport = activeBook.getNotesReport();
				if (notesReport != null && notesReport.hasNotes()) {
					callback.notesReportFetchCompleted(activeBook.getNotesReport());
				} else {
					DataStoreBook book = activeBook.getUserBook().getBook();
					long bookId = book.getBookId();
					int bookEditionId = book.getBookEditionId();
					int courseId = activeBook.getActiveCourse().getCourseId();
					Note.NoteList loadedReport = loadNotesReport(bookId, bookEditionId, courseId);
					activeBook.setNotesReport(loadedReport);
					callback.notesReportFetchCompleted(loadedReport);
				}
			} else {
				FetchNotesReport fnrp = new FetchNotesReport(application.getWebService(), activeBook, this, callback);
				fnrp.execute();
			}
		}
	}

	// Replaces the stored notes report of a book and course with the given one
	public void saveNotesReport(Note.NoteList notesReport, long bookId, int bookEditionId, int courseId) {
		if (notesReport != null && notesReport.hasNotes()) {
			userDatabase.beginTransaction();
			try {
				String table = "notesreport";
				String whereClause = "bookid=? AND bookeditionid=? AND courseid=?";
				String[] whereArgs = {Long.toString(bookId), Integer.toString(bookEditionId), Integer.toString(courseId)};
				userDatabase.delete(table, whereClause, whereArgs);
				for (Note n : notesReport.getNotes()) {
					ContentValues values = new ContentValues();
					values.put("bookid", Long.valueOf(bookId));
					values.put("bookeditionid", Integer.valueOf(bookEditionId));
					values.put("courseid", Integer.valueOf(courseId));
					values.put("absolutepage", Integer.valueOf(n.getPageOrder()));
					values.put("printedpage", n.getPageNumber());
					userDatabase.insert(table, null, values);
				}
				userDatabase.setTransactionSuccessful();
			} finally {
				userDatabase.endTransaction();
			}
		}
	}
	
}
