/*
 * Runs a public course search off the UI thread through RoboAsyncTask: call() queries the web
 * service with the current user book, search type and text, and onSuccess hands the resulting list
 * to the join-course callback.
 */
package com.melvivik.android.etext.database.asynctasks;

import com.melvivik.android.etext.controller.settings.JoinCourseFragment;
import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.model.Course;
import com.melvivik.android.etext.util.Log;
import com.melvivik.android.etext.webservice.PearsonWebService;

import roboguice.util.RoboAsyncTask;

public class SearchPublicCourses extends RoboAsyncTask<Course.CourseList> {

    /* Constants */
    private static final String TAG = "Datastore: Search Public Courses";

    /* Variables */
    private PearsonWebService webService;
    private ActiveBook activeBook;
    private JoinCourseFragment.SearchPublicCoursesCallback callback;
    private int searchType;
    private String searchText;

    public SearchPublicCourses(PearsonWebService webService, ActiveBook activeBook, JoinCourseFragment.SearchPublicCoursesCallback callback,
                               int searchType, String searchText) {
        this.webService = webService;
        this.activeBook = activeBook;
        this.callback = callback;
        this.searchType = searchType;
        this.searchText = searchText;
    }

    @Override
    public Course.CourseList call() throws Exception {
        // The service can return null on failure; that is logged here but still returned, so the
        // callback receives null rather than an empty list.
        Course.CourseList courses = webService.searchPublicCourses(activeBook.getUserBook(), searchType, searchText);
        if (courses == null) {
            Log.e(TAG, "Failed to fetch public search results");
        }
        return courses;
    }

    @Override
    protected void onSuccess(Course.CourseList courses) throws Exception {
        // Runs only when call() returns without throwing; if call() throws, this is skipped and
        // the callback is not invoked.
        callback.courseListRetrieved(courses);
    }

}
