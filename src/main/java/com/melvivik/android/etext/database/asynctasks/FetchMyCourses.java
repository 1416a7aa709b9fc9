/*
 * Fetches the user's course list in the background through the web service, then, back in
 * onSuccess, merges it into the active book only if that book is still the one the fetch started
 * for. On a match, the active course after the update is saved as last accessed, both on the user
 * book and in the data store. The callback always receives a list, but which list it gets depends
 * on whether the books matched.
 */
package com.melvivik.android.etext.database.asynctasks;

import com.melvivik.android.etext.datastore.DataStore;
import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.model.Course;
import com.melvivik.android.etext.model.UserBook;
import com.melvivik.android.etext.util.Log;
import com.melvivik.android.etext.webservice.PearsonWebService;
import com.melvivik.android.etext.webservice.callbacks.CourseListCallback;

import roboguice.util.RoboAsyncTask;

public class FetchMyCourses extends RoboAsyncTask<Course.CourseList> {
	private static final String TAG = "Datastore: Fetch My Courses";
	private PearsonWebService webService;
	private ActiveBook activeBook;
	private DataStore dataStore;
	private CourseListCallback callback;
    private UserBook userBook;
	
	private long bookId;
	
	public FetchMyCourses(PearsonWebService ws, ActiveBook ab, DataStore ds, CourseListCallback clc, UserBook u) {
		webService = ws;
		activeBook = ab;
		dataStore = ds;
		callback = clc;
        userBook = u;        
		// The book id is captured at construction so onSuccess can tell whether the active book
		// changed while the request ran; u and its book must be non-null here.
		bookId = u.getBook().getBookId();
	}

	/**
	 * Runs off the main thread; a null result is only logged and is still returned, so onSuccess
	 * can receive null.
	 */
	public Course.CourseList call() throws Exception {
        webService.loadLocalSessionId(userBook);
        Log.d(TAG, "FMC:call");
		Course.CourseList myCourses = webService.fetchMyCourses(userBook);
		if (myCourses == null) Log.d(TAG, "FMC:call result == null");
		if (myCourses == null) Log.e(TAG, "Failed to fetch course list");
		return myCourses;
	}

	@Override
	protected void onSuccess(Course.CourseList courseList) throws Exception {
		// Only update the active book if it is still the book these courses were fetched for.
		if ( (activeBook != null) && 
				(activeBook.getUserBook() != null) && 
				(activeBook.getUserBook().getBook() != null) &&
				(activeBook.getUserBook().getBook().getBookId() == bookId) ) {
            Log.d(TAG, "FMC:onSuccess updating course list");
			activeBook.updateCourseList(courseList);
			
			// The active course is read after updateCourseList, so it reflects whatever selection
			// that update leaves in place.
			int lastAccessedCourseId = activeBook.getActiveCourse().getCourseId();
            Log.d(TAG, "FMC:onSuccess dataStore.setLastAccessedCourseId: "+ lastAccessedCourseId);
			activeBook.getUserBook().setLastAccessedCourseId( lastAccessedCourseId);
			// Persisted under the captured bookId, which the check above has just matched to the
			// active book.
			dataStore.setLastAccessedCourseId(bookId, lastAccessedCourseId);


			
			// Hands on the active book's list after the update rather than the raw fetched list.
			callback.courseListRetrieved(activeBook.getCourseList());
		} else {
			// The active book is gone or has changed, so skip the update and call back directly.
			callback.courseListRetrieved(courseList);
		}
	}
}
