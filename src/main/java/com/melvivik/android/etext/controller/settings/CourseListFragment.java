/*
 * Shows the user's courses for the current book, marks the active one, and lets the user pick a
 * different active course, join a course or edit one. refreshCourses asks the application's data
 * store for the courses, and the callback replaces the shared courses list, swaps in the active
 * course object and installs a fresh adapter. The adapter reads that list directly rather than its
 * own storage, so each change to courses needs a new adapter or notifyDataSetChanged. Editing
 * opens CourseEditorFragment in place of this fragment, and the retained instance keeps courses
 * across view recreation, so the list is only refetched on first launch or when it is empty.
 */
package com.melvivik.android.etext.controller.settings;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melvivik.android.etext.R;
import com.melvivik.android.etext.controller.PearsonApplication;
import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.model.Course;
import com.melvivik.android.etext.util.Log;
import com.melvivik.android.etext.webservice.callbacks.CourseListCallback;

import java.util.ArrayList;
import java.util.List;

public class CourseListFragment extends Fragment 
{
    private static final String TAG = "Pearson CourseListFragment"; 
    /**
     * Argument key under which newInstance stores the instructor flag that onCreate reads back.
     */
    private static final String IS_INSTRUCTOR = "isInstructor";
 
    /**
     * Current book, re-read from the application on each row bind and on each course list result.
     */
    ActiveBook activeBook;
 
    // Course List Fragment View Elements
    private ListView courseList;
    private Button newCourseOrJoinCourseButton;
    private ProgressBar progressBar;

    /**
     * Shared by the fetch callback, the adapter and the click listeners; created once in onCreate
     * and kept because the instance is retained.
     */
    List<Course> courses;
    private boolean isInstructor;

    /**
     * Index of the last course picked with a row's select button or matched as active after a
     * fetch.
     */
    private int selectedCourse;

    public static CourseListFragment newInstance(boolean isInstructor) {
        CourseListFragment fragment = new CourseListFragment();
        Bundle args = new Bundle();
        args.putBoolean(IS_INSTRUCTOR, isInstructor);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        isInstructor = getArguments().getBoolean(IS_INSTRUCTOR);
        courses = new ArrayList<Course>();
        // Retained so courses outlives rotation and onCreateView can skip the fetch when the list
        // is already filled.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.settings_course_list_fragment, null);

        newCourseOrJoinCourseButton = (Button) root.findViewById(R.id.new_course_join_course_button);
        courseList = (ListView) root.findViewById(R.id.course_list);
        progressBar = (ProgressBar) root.findViewById(R.id.course_list_progressbar);
        
        PearsonApplication app = (PearsonApplication) getActivity().getApplication();
        // When the application flag checked here is set, the button is hidden; otherwise
        // non-instructors get a join button and instructors an add-new button.
        if (app.isEcollege())
        {
            newCourseOrJoinCourseButton.setVisibility(View.GONE);
        }
        else if (!isInstructor) 
        {
            newCourseOrJoinCourseButton.setText(R.string.join_course);
            newCourseOrJoinCourseButton.setOnClickListener(new View.OnClickListener() 
            {
                @Override
                public void onClick(View v) 
                {
                    joinCourse();
                }
            });
        }
        else 
        {
            newCourseOrJoinCourseButton.setText(R.string.add_new_course);
            newCourseOrJoinCourseButton.setOnClickListener(new View.OnClickListener() 
            {
                @Override
                public void onClick(View v) 
                {
                    // A null course tells the editor to build a blank new course.
                    editCourse(null);
                }
            });
        }
        
        // Fetches on first launch or when nothing is held yet; otherwise the retained list is
        // shown as is.
        if (((SettingsActivity)getActivity()).isFirstLaunch() || courses == null || courses.isEmpty()) 
        {
            refreshCourses();
        }
        
        return root;
    }

    @Override
    public void onResume() 
    {
        super.onResume();
        if (courseList != null) 
        {
            // A new adapter on every resume rebinds the rows, so the active-course check reflects
            // changes made while away.
            courseList.setAdapter(new CourseListAdapter());
        }
    }

    private void joinCourse() 
    {
        Fragment fragment = JoinCourseFragment.newInstance();
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // The join screen replaces this fragment on the back stack, so Back returns to the list.
        ft.replace(R.id.settings_activity_detail_fragment, fragment);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.addToBackStack(getClass().getName());
        ft.commit();
    }

    private void editCourse(Course c) 
    {
        // The new-course flag is true exactly when c is null; setCourse runs before commit so the
        // editor's onCreateView finds a course.
        Fragment fragment = CourseEditorFragment.newInstance(c==null);
        ((CourseEditorFragment)fragment).setCourse(c);
 
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction(); 
        // The editor is added and this fragment removed in one transaction; popping the back stack
        // re-adds this same instance with its courses list.
        ft.add(R.id.settings_activity_detail_fragment, fragment);
        ft.remove(this);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) 
    {
        super.onActivityCreated(savedInstanceState);
        // Item clicks are wired here, after onCreateView has set courseList.
        courseList.setOnItemClickListener(courseClickListener);
    }

    private AdapterView.OnItemClickListener courseClickListener = new AdapterView.OnItemClickListener() 
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
        {
            // Only instructors, and only outside the hidden-button mode, open the editor by
            // tapping a row; others can only use the select button.
            if (!((PearsonApplication) getActivity().getApplication()).isEcollege() && isInstructor) 
            {
                editCourse(courses.get(position));
            }
        }
    };

    /**
     * Ignores ArrayAdapter's own storage: count and items come from the fragment's courses list.
     */
    public class CourseListAdapter extends ArrayAdapter<Course> 
    {
        public CourseListAdapter() 
        {
            super(getActivity(), R.layout.settings_course_list_item);
        }

        @Override
        public int getCount() 
        {
            return courses.size();
        }

        @Override
        public Course getItem(int position) 
        {
            return courses.get(position);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) 
        {
            View courseItemView;
            // Row views are recycled, so every view's text, drawable and listener is set again on
            // each bind.
            if (convertView != null) 
            {
                courseItemView = convertView;
            }
            else 
            {
                courseItemView = LayoutInflater.from(getActivity()).inflate(R.layout.settings_course_list_item, parent, false);
            }

            final TextView courseTitle = (TextView) courseItemView.findViewById(R.id.course_title);
            final TextView courseId = (TextView) courseItemView.findViewById(R.id.course_id);
            final TextView courseTitleAndSection = (TextView) courseItemView.findViewById(R.id.course_section);
            ImageView selectButton = (ImageView) courseItemView.findViewById(R.id.course_select_radiobutton);

            Course course = courses.get(position);
            String courseName = course.getCourseNameForDisplay(getContext());
            String sectionName = course.getSectionNameForDisplay(getContext());

            courseTitle.setText(courseName);
            courseId.setText(getString(R.string.etext_course_id) + ": " + course.getDisplayCourseIdForDisplay(getContext()));
            // For example, name Bio with section A shows Bio - A, while an empty or null section
            // shows only Bio.
            if(TextUtils.isEmpty(sectionName))
                courseTitleAndSection.setText(getString(R.string.course) + ": " + courseName);
            else
                courseTitleAndSection.setText(getString(R.string.course) + ": " + courseName + " - " + sectionName);

            activeBook = ((PearsonApplication) getActivity().getApplication()).getCurrentBook();
            // The row whose course id equals the active course's id gets the checked circle; every
            // other row gets the empty one.
            if (course.getCourseId() == activeBook.getActiveCourse().getCourseId()) 
            {
                selectButton.setBackgroundResource(R.drawable.circle_check);
            }
            else 
            {
                selectButton.setBackgroundResource(R.drawable.circle_nocheck);
            }
            // A new listener per bind carries this row's position, so a recycled view never keeps
            // the position of its previous row.
            selectButton.setOnClickListener(new SelectCourseButtonListener(position));

            return courseItemView;
        }

        private class SelectCourseButtonListener implements View.OnClickListener 
        {
            private int position;

            public SelectCourseButtonListener(int position) 
            {
                super();
                this.position = position;
            }

            @Override
            public void onClick(View v) 
            {
                // Tells the activity which course is now active, then redraws all rows so the
                // check mark moves.
                selectedCourse = position;
                ((SettingsActivity)getActivity()).setActiveCourse(courses.get(selectedCourse));
                ((CourseListAdapter)courseList.getAdapter()).notifyDataSetChanged();
            }
        }
    }

    /**
     * The list becomes INVISIBLE rather than GONE, so it keeps its space while the progress bar
     * shows; null checks cover calls before onCreateView.
     */
    public void showProgress(boolean show)
    {
        Log.d(TAG, "CLF:showProgress - " + show);
        if (show) 
        {
            if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
            if (courseList != null) courseList.setVisibility(View.INVISIBLE);
        }
        else 
        {
            if (progressBar != null) progressBar.setVisibility(View.INVISIBLE);
            if (courseList != null) courseList.setVisibility(View.VISIBLE);
        }
    }
 
    /**
     * Progress is shown even when no activity is attached; the callback hides it again once a list
     * arrives.
     */
    public void refreshCourses() 
    {
        Log.d(TAG, "CLF:refreshCourses");
        showProgress(true);
        Activity activity = getActivity();

        // the fragment may not be attached to an activity
        if (activity != null) {

            Log.d(TAG, "CLF:refreshCourses activity != null");
            PearsonApplication app = (PearsonApplication) activity.getApplication();
            app.getDataStore().getMyCourses(new CourseListFragmentCourseCallback(), app.getCurrentBook().getUserBook());
        }
    }
 
    public class CourseListFragmentCourseCallback extends CourseListCallback 
    {
        @Override
        public void courseListRetrieved(Course.CourseList list) 
        {
            // A result that arrives after the fragment is detached is dropped, and the progress
            // bar stays shown.
            Activity activity = getActivity();
            // the fragment may not be attached to an activity
            if (activity == null) return;
            Log.d(TAG, "CLFCC clearing courses and adding list");
            courses.clear();
            courses.addAll(list.getCourses());
            Log.d(TAG, "CLFCC getting activeCourse");
            activeBook = ((PearsonApplication) activity.getApplication()).getCurrentBook();
            Course activeCourse = activeBook.getActiveCourse();
            // The fetched entry with the active course's id is replaced by the active course
            // object itself, so the list shows that object's values.
            for(int i=0; i<courses.size(); i++) 
            {
                Course c = courses.get(i);
                if(c.getCourseId()==activeCourse.getCourseId()) 
                {
                    Log.d(TAG, "CLFCC found active course, removing old and adding updated one");
                    courses.remove(i);
                    courses.add(i, activeCourse);
                    selectedCourse = courses.indexOf(c);
                }
            }
            showProgress(false);
            // A new adapter redraws the list from the refreshed courses.
            courseList.setAdapter(new CourseListAdapter());
        }
    }
}
