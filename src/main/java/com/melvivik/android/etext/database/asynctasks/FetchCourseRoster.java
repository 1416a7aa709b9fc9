/*
 * Fetches the roster of the active book's current course from the web service on a background
 * thread and passes the list to a StudentRosterFragment callback.
 */
package com.melvivik.android.etext.database.asynctasks;

import com.melvivik.android.etext.controller.settings.StudentRosterFragment;
import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.model.CourseRoster;
import com.melvivik.android.etext.util.Log;
import com.melvivik.android.etext.webservice.PearsonWebService;

import roboguice.util.RoboAsyncTask;

public class FetchCourseRoster extends RoboAsyncTask<CourseRoster.CourseRosterList> {
	private static final String TAG = "Datastore: Fetch Course Roster";
	private PearsonWebService webService;
	private ActiveBook activeBook;
	private StudentRosterFragment.CourseRosterCallback callback;
	
	public FetchCourseRoster(PearsonWebService ws, ActiveBook ab, StudentRosterFragment.CourseRosterCallback crc) {
		webService = ws;
		activeBook = ab;
		callback = crc;
	}

	public CourseRoster.CourseRosterList call() throws Exception {
		// Runs before getCourseRoster, so the web service holds the session id stored for this
		// user book when the roster request is made.
		webService.loadLocalSessionId(activeBook.getUserBook());
		CourseRoster.CourseRosterList courseRoster = webService.getCourseRoster(activeBook,
				activeBook.getActiveCourse());
		if (courseRoster == null) Log.e(TAG, "Failed to fetch course roster list");
		return courseRoster;
	}

	@Override
	protected void onSuccess(CourseRoster.CourseRosterList courseRosterList) throws Exception {
		// Also called with null when getCourseRoster returned null, so the callback has to handle
		// a missing list.
		callback.courseRosterListRetrieved(courseRosterList);
	}
	
}
