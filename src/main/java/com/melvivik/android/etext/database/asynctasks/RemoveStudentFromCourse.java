/*
 * Removes a list of students from the active book's current course through the web service on a
 * background thread and passes the returned integer to a StudentRosterFragment callback.
 */
package com.melvivik.android.etext.database.asynctasks;

import com.melvivik.android.etext.controller.settings.StudentRosterFragment;
import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.model.CourseRoster;
import com.melvivik.android.etext.webservice.PearsonWebService;

import java.util.ArrayList;

import roboguice.util.RoboAsyncTask;

public class RemoveStudentFromCourse extends RoboAsyncTask<Integer> {
	private static final String TAG = "Datastore: Remove Student From Course";
	private PearsonWebService webService;
	private ActiveBook activeBook;
	private StudentRosterFragment.RemoveStudentCallback callback;
	private ArrayList<CourseRoster> studentsToRemove;
	
	public RemoveStudentFromCourse(PearsonWebService ws, ActiveBook ab,StudentRosterFragment.RemoveStudentCallback rsc, ArrayList<CourseRoster> stdntsToRemv) {
		webService = ws;
		activeBook = ab;
		callback = rsc;
		studentsToRemove = stdntsToRemv;
	}

	public Integer call() throws Exception {
		
		// The active course is read when the task runs, not when it is built, so a course change
		// between construction and execution targets the new course.
		return webService.removeStudentsFromRoster(activeBook,activeBook.getActiveCourse(),studentsToRemove);
		
	}

	@Override
	protected void onSuccess(Integer student) throws Exception {
		callback.studentRemovedFromRoster(student);
	}
}
