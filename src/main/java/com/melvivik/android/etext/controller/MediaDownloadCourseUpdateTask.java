/*
 * Background task that refreshes the current book's active course after a media download is
 * cancelled. It fetches the course that the user book last accessed from the application's web
 * service. If one is returned, its course id, course-user id, scenario and platform are copied
 * onto the active course, and the book is stored back on the application. The logic matches
 * ChapterDownloadCourseUpdateTask and differs only in the fragment type and the log text. Any
 * exception is logged and swallowed, and null is returned.
 */
package com.melvivik.android.etext.controller;

import android.os.AsyncTask;

import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.model.Course;
import com.melvivik.android.etext.util.Log;
import com.melvivik.android.etext.webservice.PearsonWebService;

class MediaDownloadCourseUpdateTask extends AsyncTask<Void, Void, Void> {

    private static final String LOG_TAG = "Book More Info Activity";

    final BookMoreInfoActivity.MediaDownloadFragment fragment;
    private BookMoreInfoActivity activity; 

    public MediaDownloadCourseUpdateTask(BookMoreInfoActivity.MediaDownloadFragment fragment,
            BookMoreInfoActivity activity) {
        super();
        this.fragment = fragment;
        this.activity = activity;       
    }
    @Override
    protected Void doInBackground(Void... params) {
        try {   
            // A missing activity or application skips the whole update instead of throwing.
            if(activity!=null){
                PearsonApplication application = (PearsonApplication) activity.getApplication();

                if(application!=null){
                    ActiveBook tempActiveBook = application.getCurrentBook();
                    PearsonWebService webService = application.getWebService();

                    Course course = null;
                    // The fetch needs a web service, a current book and its user book; if any is
                    // missing, course stays null.
                    if(webService != null && tempActiveBook != null 
                            && tempActiveBook.getUserBook() != null) {
                        course = webService.getCourse(tempActiveBook.getUserBook(), 
                                tempActiveBook.getUserBook().
                                getLastAccessedCourseId());
                    }

                    // If no course was fetched, the active course keeps its previous values. A
                    // null active course throws and is caught below.
                    if(course != null){
                        Log.d(LOG_TAG, "changing original activeCourse in activeBook"
                                + " on cancel media download");
                        tempActiveBook.getActiveCourse().setCourseId(course.getCourseId());
                        tempActiveBook.getActiveCourse().setCourseUserId(course.getCourseUserId());
                        tempActiveBook.getActiveCourse().setScenario(course.getScenario());
                        tempActiveBook.getActiveCourse().setPlatform(course.getPlatform());
                    }

                    // Called even when nothing changed, writing back the same book instance.
                    application.setCurrentBook(tempActiveBook);
                }

            }
        }
        catch(Exception exp){
            // The caught exception is not passed to the log, only a fixed message.
            Log.d(LOG_TAG, "Exception occurred in CourseUpdateTask");
        }
        return null;
    }

}
