/*
 * Sends a join request for the given course with the active book through the web service on a
 * background thread and returns the response to a SettingsActivity callback.
 */
package com.melvivik.android.etext.database.asynctasks;

import com.melvivik.android.etext.controller.settings.SettingsActivity;
import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.model.Course;
import com.melvivik.android.etext.model.JoinCourseResponse;
import com.melvivik.android.etext.util.Log;
import com.melvivik.android.etext.webservice.PearsonWebService;

import roboguice.util.RoboAsyncTask;

public class JoinCourse extends RoboAsyncTask<JoinCourseResponse> {
	private static final String TAG = "Datastore: Join Course";
	private PearsonWebService webService;
	private ActiveBook activeBook;
	private Course course;
	private SettingsActivity.JoinCourseCallback callback;
	
	public JoinCourse(PearsonWebService ws, ActiveBook ab, Course c, SettingsActivity.JoinCourseCallback jcc) {
		webService = ws;
		activeBook = ab;
		course = c;
		callback = jcc;
	}

	public JoinCourseResponse call() throws Exception {
		JoinCourseResponse data = webService.joinCourse(activeBook, course);
		// A null response is only logged at debug level and still reaches onSuccess, so
		// courseJoined receives null when the join returned no data.
		if (data == null) Log.d(TAG, "Join course failed");
		return data;
	}

	@Override
	protected void onSuccess(JoinCourseResponse joinCourse) throws Exception {
		callback.courseJoined(joinCourse);
	}
}
