/*
 * Lets the user view or edit one course's name, section, availability and password, then hands the
 * course back to the settings activity. setCourse must be called before the view is created,
 * because onCreateView reads the course to pick a layout variant. The course with id -1 and
 * courses for which isLmsCourse() is true get read-only labels and hidden extra fields, while
 * other courses get editable fields with text watchers. The checkbox and save-button listeners are
 * attached later in onActivityCreated and act on the same view fields. The save button's label
 * doubles as state: it reads as the back-to-list text until an edit is made, and the click handler
 * compares that label to decide whether a blank title is an error.
 */
package com.melvivik.android.etext.controller.settings;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.melvivik.android.etext.R;
import com.melvivik.android.etext.model.Course;

public class CourseEditorFragment extends Fragment
{
    @SuppressWarnings("unused")
    private static final String TAG = "Pearson CourseEditorFragment";
    /**
     * Argument key under which newInstance stores whether the course being edited is new;
     * onCreateView reads it back into newCourse.
     */
    private static final String NEW_COURSE = "newcourse";

    // Course Editor Fragment View Fields
    private EditText courseSection;
    private EditText courseTitle;
    private CheckBox courseAvailable;
    private CheckBox coursePasswordRequired;
    private TextView coursePasswordLabel;
    private EditText coursePasswordField;
    private Button courseSaveButton;
    private TextView coursePasswordRequiredLabel;

    // Course object passed in by the list fragment or created in code for new courses
    private Course course;

    // Instance fields
    private boolean newCourse;

    /**
     * Puts the new-course flag in the arguments and retains the instance, so the course set
     * through setCourse outlives activity recreation while the views are rebuilt in onCreateView;
     * callers pass true when they will call setCourse(null).
     */
    public static CourseEditorFragment newInstance(boolean newCourse) {
        CourseEditorFragment fragment = new CourseEditorFragment();
        Bundle args = new Bundle();
        args.putBoolean(NEW_COURSE, newCourse);
        fragment.setArguments(args);
        fragment.setRetainInstance(true);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated without a parent, so layout params from the container are not applied to the
        // root.
        View root = inflater.inflate(R.layout.settings_course_editor_fragment, null);
        courseTitle = (EditText) root.findViewById(R.id.course_title_field);
        courseSection = (EditText) root.findViewById(R.id.course_section_name_field);
        courseAvailable = (CheckBox) root.findViewById(R.id.course_available_checkbox);
        coursePasswordRequired = (CheckBox) root.findViewById(R.id.course_password_required_checkbox);
        coursePasswordLabel = (TextView) root.findViewById(R.id.course_password_label);
        coursePasswordField = (EditText) root.findViewById(R.id.course_password_field);
        courseSaveButton = (Button) root.findViewById(R.id.course_save_button);
        // The button starts with the back-to-list label and only switches to the save label after
        // an edit, which the save click handler later checks.
        courseSaveButton.setText(getActivity().getResources().getString(R.string.back_to_course_list));
        coursePasswordRequiredLabel = (TextView) root.findViewById(R.id.course_password_required_label);
        newCourse = getArguments().getBoolean(NEW_COURSE);
        // The password row starts hidden and is shown below only for editable courses that need a
        // password.
        showPasswordField(false);

        // The course is null only if setCourse was never called; then every field stays empty and
        // no text watcher is attached.
        if (course != null) 
        {
            // For course id -1 the title and section fields are replaced by read-only labels and
            // all availability and password widgets are hidden, so the button can only lead back
            // to the list.
            if(course.getCourseId() == -1) 
            {
                courseTitle.setText(course.getCourseNameForDisplay(getActivity()));
                courseTitle.setEnabled(false);
                courseTitle.setVisibility(View.GONE);
                TextView selfStudyLabel = (TextView)root.findViewById(R.id.course_self_study_title);
                selfStudyLabel.setVisibility(View.VISIBLE);
                courseSection.setText(course.getCourseNameForDisplay(getActivity()));
                courseSection.setEnabled(false);
                courseSection.setVisibility(View.GONE);
                TextView selfStudySection = (TextView)root.findViewById(R.id.course_self_study_name);
                selfStudySection.setVisibility(View.VISIBLE);
                this.hideExtraFields(root);
                courseSaveButton.setText(getActivity().getResources().getString(R.string.back_to_course_list));
            }
            else 
            {
                // Editable course: title edits toggle the button label, and availability and
                // password are loaded from the course.
                if (!course.isLmsCourse()) 
                {
                    courseTitle.setText(course.getCourseNameForDisplay(getActivity()));
                    courseTitle.addTextChangedListener(new TextWatcher() 
                    {
                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) 
                        {
                        }
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after)
                        {
                        }
                        @Override
                        public void afterTextChanged(Editable s) 
                        {
                            // An empty title puts the back-to-list label back, so a click then
                            // just exits; any non-empty title, even one of only spaces, shows the
                            // save label.
                            if(s.toString().length()>0)
                                courseSaveButton.setText(getActivity().getResources().getString(R.string.course_save_button));
                            else
                                courseSaveButton.setText(getActivity().getResources().getString(R.string.back_to_course_list));
                        }
                    });
                    courseAvailable.setChecked(course.isAvailable());
                    coursePasswordRequired.setChecked(course.isPasswordNeeded());
                    // The password-required row is hidden when the course is not available; the
                    // availability listener in onActivityCreated shows it again once the box is
                    // checked.
                    if (!courseAvailable.isChecked() || !course.isAvailable()) 
                    {
                        coursePasswordRequired.setVisibility(View.GONE);
                        coursePasswordRequiredLabel.setVisibility(View.GONE);
                    }
                    // The stored password is only copied in when the course needs one, so the
                    // field stays empty otherwise.
                    if (course.isPasswordNeeded()) 
                    {
                        coursePasswordField.setText(course.getPassword());
                    }
                    showPasswordField(course.isPasswordNeeded());
    
                    // Any password edit counts as a course change through courseEdited.
                    coursePasswordField.addTextChangedListener(new TextWatcher() 
                    {
                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) 
                        {
                        }
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) 
                        {
                        }
                        @Override
                        public void afterTextChanged(Editable s) 
                        {
                            courseEdited();
                        }
                    });
                }
                else 
                {
                    // Courses for which isLmsCourse() is true show their name in the read-only
                    // label and hide availability and password, but their section stays editable
                    // below.
                    courseTitle.setText(course.getCourseNameForDisplay(getActivity()));
                    courseTitle.setEnabled(false);
                    courseTitle.setVisibility(View.GONE);
                    TextView selfStudyLabel = (TextView)root.findViewById(R.id.course_self_study_title);
                    selfStudyLabel.setVisibility(View.VISIBLE);
                    selfStudyLabel.setText(course.getCourseNameForDisplay(getActivity()));
                    this.hideExtraFields(root);
                }
                // Every course except id -1 reaches this, so the section is always editable here
                // and each section edit may switch the button to the save label.
                courseSection.setText(course.getSectionName(true));
                courseSection.addTextChangedListener(new TextWatcher() 
                {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) 
                    {
                    }
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after)
                    {
                    }
                    @Override
                    public void afterTextChanged(Editable s) {
                        courseEdited();
                    }
                });
            }
        }

        return root;
    }

    /**
     * Hides the availability and password widgets for the read-only variants; the labels are
     * looked up from root because not all of them are kept in fields.
     */
    protected void hideExtraFields(View root) 
    {
        TextView courseAvailableLabel = (TextView)root.findViewById(R.id.course_available_checkbox_label);
        courseAvailableLabel.setVisibility(View.GONE);
        courseAvailable.setVisibility(View.GONE);
        TextView coursePasswordRequireLabel = (TextView)root.findViewById(R.id.course_password_required_label);
        coursePasswordRequireLabel.setVisibility(View.GONE);
        TextView coursePasswordLabel = (TextView)root.findViewById(R.id.course_password_label);
        coursePasswordLabel.setVisibility(View.GONE);
        coursePasswordRequired.setVisibility(View.GONE);
        coursePasswordField.setVisibility(View.GONE);
    }

    /**
     * Switches the button to the save label only when the title is non-empty; it never switches
     * back, which the title watcher does instead.
     */
    private void courseEdited() 
    {
        if(courseTitle.getText().length()>0)
            courseSaveButton.setText(getActivity().getResources().getString(R.string.course_save_button));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) 
    {
        super.onActivityCreated(savedInstanceState);
        // These listeners are attached after onCreateView, so the setChecked calls made there
        // while loading the course do not fire courseEdited.
        courseAvailable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
            {
                // Unchecking availability also clears and hides password-required and hides the
                // password field; re-checking shows the row again and shows the password field
                // only if password-required is still checked.
                if (!isChecked) 
                {
                    coursePasswordRequired.setChecked(false);
                    coursePasswordRequired.setVisibility(View.GONE);
                    coursePasswordRequiredLabel.setVisibility(View.GONE);
                    showPasswordField(false);
                }
                else 
                {
                    coursePasswordRequired.setVisibility(View.VISIBLE);
                    coursePasswordRequiredLabel.setVisibility(View.VISIBLE);
                    showPasswordField(coursePasswordRequired.isChecked());
                }
                courseEdited();
            }
        });
        coursePasswordRequired.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
            {
                showPasswordField(isChecked);
                courseEdited();
            }
        });
        courseSaveButton.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
                // A required password with an empty field blocks the exit with a dialog and leaves
                // every field as it is.
                if (coursePasswordRequired.isChecked() && coursePasswordField.getText().toString().isEmpty()) 
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(R.string.error_no_password)
                           .setTitle(R.string.error_no_password_title)
                           .setCancelable(false)
                           .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
                           {
                               @Override
                               public void onClick(DialogInterface dialog, int id) 
                               {
                                   dialog.dismiss();
                               }
                           });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                else 
                {
                    // A title that is blank after trimming skips writing anything to the course.
                    if(courseTitle.getText().toString().trim().length()>0)
                    {
                        // Name and section are stored URI-encoded, for example a title of Bio 101
                        // is stored as Bio%20101.
                        String courseName = Uri.encode(courseTitle.getText().toString());
                        String sectionName = Uri.encode(courseSection.getText().toString());
                        course.setCourseName(courseName);
                        course.setSectionName(sectionName);
                        // Availability and password are written only for the editable variant,
                        // matching the widgets shown in onCreateView; the password is set only
                        // while password-required is checked, and an earlier password is not
                        // cleared otherwise.
                        if (course.getCourseId() != -1 && !course.isLmsCourse())
                        {
                            course.setAvailable(courseAvailable.isChecked());
                            course.setPasswordNeeded(coursePasswordRequired.isChecked());
                            if (course.isPasswordNeeded()) 
                            {
                                course.setPassword(coursePasswordField.getText().toString());
                            }
                        }
                    }
                    else
                    {
                        // Reached with a save label only when the title holds just spaces, for
                        // example "  ", which passes the watcher's length check but fails trim: an
                        // error is shown, label and title are reset and the editor stays open;
                        // with the back label the click falls through to exit without saving.
                        String btnValue = courseSaveButton.getText().toString();
                        if (btnValue.equalsIgnoreCase(getActivity().getResources().getString(R.string.course_save_button)))
                        {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setMessage(R.string.error_no_course)
                                   .setTitle(R.string.error_generic_title)
                                   .setCancelable(false)
                                   .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
                                   {
                                       @Override
                                       public void onClick(DialogInterface dialog, int id) 
                                       {
                                           dialog.dismiss();
                                       }
                                   });
                            AlertDialog alert = builder.create();
                            alert.show();
                            courseSaveButton.setText(getActivity().getResources().getString(R.string.back_to_course_list));
                            courseTitle.setText("");
                            return;
                        }
                    }
                    ((SettingsActivity)getActivity()).exitCourseEditor(course, newCourse);

                    // hide the soft keyboard if the course editor fragment is exiting
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The keyboard is hidden after the activity is told to exit, and only if some
                    // view still holds focus.
                    if (null != imm && null != getActivity().getCurrentFocus())
                    {
                        imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                    }
                }
            }
        });
    }

    /**
     * Set the course to be edited to the passed in course. Pass null in order to create a blank course
     * for editing (a new course).
     */
    public void setCourse(Course course) 
    {
        if (course == null) // if a course wasn't passed in, create a blank one for editing (a new course)
        {
            this.course = new Course();
            // A new course starts available, so the availability box is checked when the editor
            // opens.
            this.course.setAvailable(true);
        }
        else // otherwise edit the passed in course
        {
            this.course = course;
        }
    }

    /**
     * Shows or hides the password label and field together; GONE rather than INVISIBLE so they
     * take no layout space.
     */
    private void showPasswordField(boolean show) 
    {
        int i;
        if (show) 
        {
            i = View.VISIBLE;
        }
        else 
        {
            i = View.GONE;
        }
        coursePasswordLabel.setVisibility(i);
        coursePasswordField.setVisibility(i);
    }
}
