/*
 * Saves a course through the web service on a background thread, then adds the returned course to
 * the active book and reports the result to the settings callback. call() fetches the list and
 * onSuccess consumes it. A saved course becomes active only if the sent course still equals the
 * book's pending active course; otherwise the callback gets a null course.
 */
package com.melvivik.android.etext.database.asynctasks;

import com.melvivik.android.etext.controller.settings.SettingsActivity;
import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.model.Course;
import com.melvivik.android.etext.util.Log;
import com.melvivik.android.etext.webservice.PearsonWebService;

import roboguice.util.RoboAsyncTask;

public class SaveCourse extends RoboAsyncTask<Course.CourseList> {
	private static final String TAG = "Datastore: Save Course";
	private PearsonWebService webService;
	private ActiveBook activeBook;
	private Course course;
	private SettingsActivity.SaveCourseCallback callback;
	
	public SaveCourse(PearsonWebService ws, ActiveBook ab, Course c, SettingsActivity.SaveCourseCallback scc) {
		webService = ws;
		activeBook = ab;
		course = c;
		callback = scc;
	}

	/**
	 * A null result from the web service is logged here and passed to onSuccess unchanged.
	 */
	public Course.CourseList call() {
        Log.d(TAG, "SC:call saveCourse()");
		Course.CourseList c = webService.saveCourse(course, activeBook);
		if (c == null) Log.d(TAG, "SC:call c == null");
		if (c == null) Log.e(TAG, "Unable to save course.");
		return c;
	}

	@Override
	protected void onSuccess(Course.CourseList courseList) {
        Log.d(TAG, "SC:onSuccess");
		// An empty list, or one with several courses, is handled like a null one: the callback
		// still gets the list, but with no course.
		if (courseList != null &&
                courseList.getCourses() != null &&
                courseList.getCourses().size() == 1) {
            Log.d(TAG, "SC:onSuccess setting courseWithId");
			Course courseWithId = courseList.getCourses().get(0);
            Log.d(TAG, "SC:onSuccess adding course to activeBook");
			activeBook.addCourse(courseWithId);
			
			// Check if the new course has been selected as the Active course while we were fetching. If so
			// send it off to the view for any needed updates.
			if (course.equals(activeBook.getPendingActiveCourse())) {
                Log.d(TAG, "SC:onSuccess course == pendingActiveCourse");
				// Stores the course returned by the server, not the one that was sent.
				activeBook.setActiveCourse(courseWithId);
                callback.courseSaved(courseList, courseWithId);
			} else {
                Log.d(TAG, "SC:onSuccess course != pendingActiveCourse");
                callback.courseSaved(courseList, null);
			}
		} else {
			callback.courseSaved(courseList, null);
		}
	}

}
