package com.melvivik.android.etext.controller.settings;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.melvivik.android.etext.R;
import com.melvivik.android.etext.analytics.GAManager;
import com.melvivik.android.etext.controller.PearsonApplication;
import com.melvivik.android.etext.model.Course;
import com.melvivik.android.etext.model.JoinCourseResponse;
import com.melvivik.android.etext.model.UserBook;
import com.melvivik.android.etext.util.Log;
import com.melvivik.android.etext.webservice.callbacks.ActiveCourseCallback;

import roboguice.activity.RoboActivity;

/**
 * Hosts the settings fragments and reports back through the result intent whether the course or
 * the eText audio setting changed.
 */
public class SettingsActivity extends RoboActivity  {
    
    private static final int DONE_BUTTON_ID = 0;
    
    @SuppressWarnings("unused")
    private static final String TAG = "Settings Activity";
    
    public static final String COURSE_CHANGED = "Course Changed";
    public static final String TEXT_AUDIO_CHANGED = "Text Audio Changed";
    
    /**
     * The same intent is reused for every setResult call, so extras accumulate. A flag set to true
     * stays true for the rest of this activity.
     */
    private Intent resultIntent = new Intent();
    
    private boolean firstLaunch;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.settings_activity);
        
        // Put return result as whether or not course has been changed
        resultIntent.putExtra(COURSE_CHANGED, false);
        setResult(RESULT_OK, resultIntent);
        
        // Report settings access to analytics
        GAManager.sendEvent("Book", "Settings accessed", "Settings");
        
        Log.d(TAG, "firstLaunch == true");
        // Reset on every onCreate, including recreation after rotation. isFirstLaunch consumes it.
        firstLaunch = true;
                
        // Check first if there is already a master fragment (like after rotation)
        FragmentManager fm = getFragmentManager();
        // After recreation the FragmentManager restores the master fragment itself. Adding it
        // again would stack a second copy.
        if (getMasterFragment() == null) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.settings_activity_master_fragment, MasterFragment.newInstance());
            ft.commit();
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // If user is offline, show error message and abort
        PearsonApplication app = (PearsonApplication) getApplication();
        // Checked in onResume so the check repeats each time the activity comes back to the front.
        // OK closes the settings screen.
        if (app.getDataStore().isOffline()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.info);
            builder.setMessage(R.string.you_appear_to_be_offline_message);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
                
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.settings_options, menu);
        
        MenuItem doneItem = menu.findItem(R.id.settings_menu_done);
        // A menu item with an action view does not route clicks on that view to
        // onOptionsItemSelected, so the button needs its own listener.
        Button doneButton = new Button(this);
        
        doneButton.setText(R.string.done);
        doneButton.setOnClickListener(doneButtonClick);
        
        doneItem.setActionView(doneButton);
        
        return true;
    }
    
    @Override 
    public boolean onOptionsItemSelected(MenuItem item){
        if (item.getItemId() == R.id.settings_menu_done) {
            finish();
        }
        
        // Every item is reported as handled, not only Done.
        return true;
    }
    
    private View.OnClickListener doneButtonClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            finish();
        }
        
    };
   
    private MasterFragment getMasterFragment() {
        return (MasterFragment) getFragmentManager().findFragmentById(R.id.settings_activity_master_fragment);
    }
    
    /**
     * Join selected course. Refresh fragments with callback
     * @param course
     */
    public void joinCourse(Course course) {
        // The course is marked as changed as soon as the request is sent, before the join result
        // arrives.
        resultIntent.putExtra(COURSE_CHANGED, true);
        setResult(RESULT_OK, resultIntent);
        PearsonApplication app = (PearsonApplication) getApplication();
        app.getDataStore().joinCourse(course, new JoinCourseCallback());
        getFragmentManager().popBackStack();
        // Requires a CourseListFragment tagged with its class name to be in the manager. Otherwise
        // clf is null and showProgress throws.
        CourseListFragment clf = (CourseListFragment) getFragmentManager().findFragmentByTag(CourseListFragment.class.getName());
        clf.showProgress(true);
    }
    
    /**
     * Set selected course as active course. Refresh master fragment if active course is set successfully.
     * @param course
     */
    public void setActiveCourse(Course course) {
        resultIntent.putExtra(COURSE_CHANGED, true);
        setResult(RESULT_OK, resultIntent);
        PearsonApplication app = (PearsonApplication) getApplication();
        UserBook userBook = app.getCurrentBook().getUserBook();
        app.getDataStore().setActiveCourse(course, userBook.getBook().getBookId(), userBook.getBook().getBookEditionId(), new SettingsActiveCourseCallback());
    }
       
    /**
     * When user is in course settings and clicks done, the course editor is closed,
     * returning to the course list.
     * @param course
     */
    public void exitCourseEditor(Course course, boolean newCourse) {
        Log.d(TAG, "SA:exitCourseEditor");
        String courseName = course.getCourseNameForDisplay(this);
        
        // Get rid of course editor fragment
        CourseListFragment clf = (CourseListFragment) getFragmentManager().findFragmentByTag(CourseListFragment.class.getName());
        Log.d(TAG, "SA:exitCourseEditor popBackStack()");
        getFragmentManager().popBackStack();
        
        // If user saved a course to set as active, set that course to active once in SaveCourseCallback.
        if (TextUtils.isEmpty(courseName) || course.isSelfStudy()) {
            Log.d(TAG, "SA:exitCourseEditor dont show progress");
            clf.showProgress(false);
        } else {
            PearsonApplication app = (PearsonApplication) getApplication();
            if (newCourse) {
                Log.d(TAG, "SA:exitCourseEditor newCourse = true");
                // Only a newly created course is recorded as the pending active course before
                // saving.
                app.getCurrentBook().setPendingActiveCourse(course);
            }
            
            Log.d(TAG, "SA:exitCourseEditor saveCourse()");
            app.getDataStore().saveCourse(course, new SaveCourseCallback());
            Log.d(TAG, "SA:exitCourseEditor showProgress()");
            clf.showProgress(true);
        }
    }
    
    /**
     *  Once eText audio setting is changed, set result to let the caller know the setting changed
     */
    public void textAudioChanged() {
        resultIntent.putExtra(TEXT_AUDIO_CHANGED, true);
        setResult(RESULT_OK, resultIntent);
    }
    
    /**
     * Refresh master fragment with new course info
     * @param userCourseId If 0, nothing is refreshed.
     */
    private void refreshMasterFragment(int userCourseId) {
        
        MasterFragment masterFragment = getMasterFragment();
        // 0 means no course was set, so nothing is refreshed. The master fragment may also be
        // absent.
        if (userCourseId != 0 && masterFragment != null) {
            masterFragment.updateCourseInfo();
        }
    }
    
    /**
     * Refresh course list
     */
    private void refreshCourseListFragment() {
        CourseListFragment clf = (CourseListFragment) getFragmentManager().findFragmentByTag(CourseListFragment.class.getName());
        Log.d(TAG, "SA:SaveCourseCallback: CourseListFragment.refreshCourses()");
        clf.refreshCourses();
    }
    

    /**
     * When user joins a course, refresh master fragment with proper course data
     */
    public class JoinCourseCallback {
        public void courseJoined(JoinCourseResponse joinCourse) {
            if (joinCourse != null) {
                refreshMasterFragment(joinCourse.getUserCourseId());
            }
            // The list is refreshed even when the join response is null.
            refreshCourseListFragment();
        }
    }
    
    /**
     * When user sets a course from course editor, refresh master fragment with proper course data
     */
    public class SettingsActiveCourseCallback extends ActiveCourseCallback {
        @Override
        public void activeCourseSet(int userCourseId) {
            refreshMasterFragment(userCourseId);
        }
    }
        
    public class SaveCourseCallback {
        public void courseSaved(Course.CourseList courseList, Course activeCourse) {
            Log.d(TAG, "SA:SaveCourseCallback");
            if (activeCourse != null) {
                Log.d(TAG, "SA:SaveCourseCallback: activeCourse != null");
                // This marks COURSE_CHANGED and sends the request. The master fragment is
                // refreshed later through SettingsActiveCourseCallback.
                setActiveCourse(activeCourse);
            }
            refreshCourseListFragment();
        }
    }
    
    /**
     * Returns true only on the first call after each onCreate. Every later call returns false.
     */
    public boolean isFirstLaunch () {
        if(firstLaunch){
            firstLaunch = false;
            return true;
        } else {
            return false;
        }
    }
}
