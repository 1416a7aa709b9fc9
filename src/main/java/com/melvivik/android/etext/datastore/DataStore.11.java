/*
 * Declares a singleton data store with database row states and two background tasks. One task
 * caches a single page's PDF and returns whether that worked. The other loads the current book's
 * chapter list, stores it on the active book and passes it to a callback.
 */
package com.melvivik.android.etext.datastore;

// Left over from the DataStore merge: repeats that differ from the copy kept in DataStore.java. Not part of the build.
@Singleton
public class DataStore {

	/**
	 * Create and update each have a mark state and a completed state, while deletion has a mark
	 * state and a final delete.
	 */
	protected enum DBOperation {
		MarkForDeletion,
		Delete,
		MarkForCreation,
		MarkCreateCompleted,
		MarkForUpdate,
		MarkUpdateCompleted;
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
			// Logs true when fetchedPage is null, just before the next line dereferences it.
			Log.d("Pearson DataStore", "fetchedPage " + (fetchedPage == null));
			Boolean result = cachePagePdf(fetchedPage.getAbsolutePageNumber(), null, fetchedPage, activeBook);

			return result; 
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
			// The list is set before the null check, so a failed fetch also passes null to the
			// active book.
			activeBook.setChapters(chapterList);
			if (chapterList == null) {
				Log.e("Pearson DataStore", "Unable to fetch book chapters");
			}

			return chapterList;
		}

		@Override
		protected void onSuccess(Chapter.ChapterList chapterList) throws Exception {
			// This may receive null when the chapter fetch failed.
			callback.chaptersFetched(chapterList);
		}
	}
}
