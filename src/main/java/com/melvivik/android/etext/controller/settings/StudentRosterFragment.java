/*
 * Shows a course's student roster in a list and lets the user email one student, or, in edit mode,
 * select several students to email together or remove from the course. The roster first comes from
 * the fragment arguments. refreshRoster then asks the application's data store for it, and
 * CourseRosterCallback refills the shared students list and rebuilds the adapter. Selection is
 * kept as a set of list positions, so it only has meaning against the current contents of
 * students; removing students clears it before the roster is reloaded. The editing flag, flipped
 * by the edit toggle, decides whether a row tap emails or toggles selection and which decoration
 * each row shows.
 */
package com.melvivik.android.etext.controller.settings;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melvivik.android.etext.R;
import com.melvivik.android.etext.controller.ConfirmationDialogFragment;
import com.melvivik.android.etext.controller.PearsonApplication;
import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.model.Course;
import com.melvivik.android.etext.model.CourseRoster;
import com.melvivik.android.etext.view.PlainToggleButton;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class StudentRosterFragment extends Fragment {

	private List<CourseRoster> students;
	/**
	 * Holds positions into students, not student records. Being a set, a position appears at most
	 * once, and an empty set is what keeps the email and remove buttons disabled.
	 */
	private HashSet<Integer> selectedStudents;
	
	/**
	 * Kept across configuration changes because the instance is retained, so onCreateView can
	 * restore the edit bar after a rotation.
	 */
	private boolean editing;
	
	// view members
	private TextView noStudentsMessage;
	private ListView studentList;
	private View emptyRosterMessage;
	private View editOptions;
	private Button sendEmailToSelectedButton;
	private Button removeSelectedFromRosterButton;
	private ProgressBar loadingIndicator;
	private PlainToggleButton editDoneToggle;
	
	private StudentListAdapter listAdapter;
	private static String CONFIRM_REMOVE_STUDENT_DIALOG = "ConfirmRemoveStudentDialog";
	
	/**
	 * Set in onAttach and cleared in onDetach. emailStudents and the removal toast read it, so
	 * they expect the fragment to be attached.
	 */
	Activity activity;
	
	/**
	 * A null list is simply left out of the arguments, and onCreate then starts with an empty list
	 * until the data store answers.
	 */
	public static StudentRosterFragment newInstance(CourseRoster.CourseRosterList students) {

		StudentRosterFragment f = new StudentRosterFragment();

		Bundle args = new Bundle();
		if (students != null) {
			args.putParcelable("student list", students);
		}
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		// Reads the same key that newInstance writes. getArguments is non-null here when the
		// fragment was built through newInstance, which always sets a Bundle.
		CourseRoster.CourseRosterList roster = getArguments().getParcelable("student list");
		
		if (roster == null) {
			this.students = new ArrayList<CourseRoster>();
		} else {
			// The returned list is used directly and is later cleared and refilled in place by the
			// roster callback.
			this.students = roster.getCourseRosters();
		}
		
		this.listAdapter = new StudentListAdapter();
		this.selectedStudents = new HashSet<Integer>();
		
		// Retaining the instance keeps students, selection and editing mode when the activity is
		// recreated; only the views are rebuilt in onCreateView.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.settings_student_roster_fragment, container, false);
		
		noStudentsMessage = (TextView) view.findViewById(R.id.student_roster_fragment_empty_list_message);
		
		studentList =  (ListView) view.findViewById(R.id.student_roster_list_listview);
		emptyRosterMessage = view.findViewById(R.id.student_roster_fragment_empty_list_message);
		editOptions = view.findViewById(R.id.edit_options);
		sendEmailToSelectedButton = (Button) view.findViewById(R.id.send_email_to_selected_button);
		removeSelectedFromRosterButton = (Button) view.findViewById(R.id.remove_selected_from_roster_button);
		loadingIndicator = (ProgressBar) view.findViewById(R.id.roster_loading_indicator);
		editDoneToggle = (PlainToggleButton) view.findViewById(R.id.student_roster_edit_togglebutton);
		
		// set listeners
		view.findViewById(R.id.student_roster_edit_togglebutton).setOnClickListener(
			new OnRosterEditToggleButtonClicked());
		studentList.setOnItemClickListener(new OnStudentListClickedListener());
		sendEmailToSelectedButton.setOnClickListener(new OnSendEmailToSelectedClicked());
		removeSelectedFromRosterButton.setOnClickListener(new OnRemoveSelectionFromRosterClicked());
		
		// The toggle is hidden when isEditingAllowed returns false, which happens for LMS courses.
		if (!isEditingAllowed()) {
			editDoneToggle.setVisibility(View.GONE);
		}
		
		// After recreation in edit mode, the edit bar is shown again with both buttons enabled.
		if (editing) {
			editOptions.setVisibility(View.VISIBLE);
			enableEditOptions(true);
		}
		
		// Every new view starts a fresh roster load, and the loading indicator stays visible until
		// the callback hides it.
		refreshRoster();
		
		return view;
	}
	
	/**
	 * Editing is refused only when there is a current book whose active course is flagged as an
	 * LMS course. With no book or no active course, editing is allowed.
	 */
	private boolean isEditingAllowed() {
		PearsonApplication app = (PearsonApplication) getActivity().getApplication();

		ActiveBook book = app.getCurrentBook();

		Course course = null;

		if (book != null) {
			course = book.getActiveCourse();
		}

		if (course != null && course.isLmsCourse()) {
			return false;
		} else {
			return true;
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		this.activity = null;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	/**
	 * Example: with selection {1, 3}, toggling 3 leaves {1} and the buttons stay enabled; toggling
	 * 1 afterwards empties the set and disables them.
	 */
	private void toggleStudentSelected(int position) {
		
		if (selectedStudents.contains(position)) { 
			selectedStudents.remove(new Integer(position));
		} else {
			selectedStudents.add(new Integer(position));
		}
		
		// make edit options available if there are students selected
		if (selectedStudents.size() == 0) {
			enableEditOptions(false);
		} else {
			enableEditOptions(true);
		}
		
		// refresh the list
		studentList.setAdapter(studentList.getAdapter());

	}
	
	/** Launch an intent to send an email to the given students */
	private void emailStudents(String[] studentEmails) {
		// The whole array goes into the email extra, so a single message addresses every
		// recipient. The chooser lets the user pick which app sends it.
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("plain/text");
		intent.putExtra(Intent.EXTRA_EMAIL, studentEmails);
		activity.startActivity(Intent.createChooser(intent, null));
	}
	
	/** When a student is selected, enable buttons relevant to the edit
	 * options.	*/
	private void enableEditOptions(boolean enabled) {
		sendEmailToSelectedButton.setEnabled(enabled);
		removeSelectedFromRosterButton.setEnabled(enabled);
	}
	
	/** Ask the Data Store to load the student roster. */
	void refreshRoster() {
		((PearsonApplication) getActivity().getApplication()).getDataStore()
			.getCourseRoster(new CourseRosterCallback());
		// The indicator is shown once the request is made and hidden at the end of
		// CourseRosterCallback.
		loadingIndicator.setVisibility(View.VISIBLE);
	}
	
	/** Calls to the Data Store will be handled through a callback function.
	 */
	 public class CourseRosterCallback {
		/**
		 * Refills the shared students list in place, so positions held in selectedStudents now
		 * index the new contents. A null roster is treated as empty: the list is cleared, the
		 * empty message shown, and the edit toggle disabled and hidden along with the edit bar.
		 */
		public void courseRosterListRetrieved(CourseRoster.CourseRosterList roster) {
			 students.clear();
			 
			 if (roster != null) {
				 students.addAll(roster.getCourseRosters());
				 // A new adapter over the same list makes the ListView redraw every row.
				 studentList.setAdapter(new StudentListAdapter());
				 emptyRosterMessage.setVisibility(View.GONE);
				 if (isEditingAllowed()) {
					 editDoneToggle.setVisibility(View.VISIBLE);
				 } else {
					 editDoneToggle.setVisibility(View.GONE);
				 }
			 } else {
				 studentList.setAdapter(new StudentListAdapter());
				 emptyRosterMessage.setVisibility(View.VISIBLE);
				 editDoneToggle.setEnabled(false);
				 editDoneToggle.setVisibility(View.INVISIBLE);
				 editOptions.setVisibility(View.GONE);
			 }
			 loadingIndicator.setVisibility(View.INVISIBLE);
		}
	}

	class OnRosterEditToggleButtonClicked implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// The toggle's checked state is taken as the new editing mode.
			editing = ((PlainToggleButton) v).isChecked();
			if (editing) {
				// if editing is in progress, put together the edit options but not without
				// resetting any selection
				selectedStudents.clear();
				// The selection was cleared just above, so both buttons start disabled until a
				// student is picked.
				enableEditOptions(false);
				editOptions.setVisibility(View.VISIBLE);
			} else {
				editOptions.setVisibility(View.GONE);
			}
			
			// redraw the list so the appropriate decorations appear
			studentList.setAdapter(studentList.getAdapter());
		}
	}
	
	/** Displays a list of students in the roster with decorations for viewing and
	 * editing.
	 */
	private class StudentListAdapter extends ArrayAdapter<CourseRoster> {

		public StudentListAdapter() {
			// The adapter is backed by the fragment's own students list, so refills done by the
			// callback are what it displays.
			super(getActivity(), R.layout.settings_student_roster_list_item, students);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// A recycled row is reused as is; only its text, decorations and listener are rebound.
			LinearLayout cellItem = (LinearLayout) convertView;
			
			if (cellItem == null) {
				LayoutInflater inflater = LayoutInflater.from(getActivity());
				cellItem = (LinearLayout) inflater.inflate(R.layout.settings_student_roster_list_item, parent, false);
			}
			
			TextView studentName = (TextView) cellItem.findViewById(R.id.student_name);
			TextView studentEmail = (TextView) cellItem.findViewById(R.id.student_email);
			ImageView emailDecoration = (ImageView) cellItem.findViewById(R.id.student_roster_email_decoration);
			ImageView selectionDecoration = (ImageView) cellItem.findViewById(R.id.student_roster_selection_decoration);
			
			// A fresh listener is attached on every bind so it captures this row's current
			// position, because recycled views move between positions.
			selectionDecoration.setOnClickListener(new OnSelectionDecorationClicked(position));
			
			// set the name and email from the Student record
			CourseRoster student = students.get(position);
			
			// Outside editing the email icon shows. In editing the selection circle shows instead,
			// checked when this position is in selectedStudents.
			studentName.setText(student.getFirstName() + " " + student.getLastName());
			studentEmail.setText(student.getEmailAddress());
			
			// if editing, check to see if this student is one of the selected ones
			if (!editing) {
				emailDecoration.setVisibility(View.VISIBLE);
				selectionDecoration.setVisibility(View.GONE);
			} else if (selectedStudents.contains(new Integer(position))) {
				selectionDecoration.setVisibility(View.VISIBLE);
				emailDecoration.setVisibility(View.GONE);
				selectionDecoration.setImageResource(R.drawable.circle_check);
			} else {
				selectionDecoration.setVisibility(View.VISIBLE);
				emailDecoration.setVisibility(View.GONE);
				selectionDecoration.setImageResource(R.drawable.circle_nocheck);
			}
			
			return cellItem;
		}
		
	}
	
	class OnStudentListClickedListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {

			if (editing) {
				toggleStudentSelected(position);
			} else {
				// Outside edit mode, a tap emails just that one student.
				String studentEmail = students.get(position).getEmailAddress();
				emailStudents(new String[] { studentEmail });
			}
		}
	}
	
	class OnSelectionDecorationClicked implements View.OnClickListener {
		int position;
		public OnSelectionDecorationClicked(int position) {
			this.position = position;
		}
		
		@Override
		public void onClick(View v) {
			toggleStudentSelected(position);
		}
	}
	
	class OnSendEmailToSelectedClicked implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// launch an email client for the selected students
			String[] studentEmails = new String[selectedStudents.size()];
			int i = 0;
			// Recipients follow the set's iteration order, which for a HashSet need not match the
			// list order.
			for (Integer roster : selectedStudents) {
				CourseRoster selectedRoster = students.get(roster.intValue());
				studentEmails[i++] = selectedRoster.getEmailAddress();
			}
			emailStudents(studentEmails);
		}
	}
	
	/** Shows a confirmation dialog and then instructs the DataStore to remove the selected students
	 * from the roster.
	 */
	class OnRemoveSelectionFromRosterClicked implements View.OnClickListener {
		/**
		 * The dialog is built once per listener, so each click shows the same dialog fragment.
		 */
		ConfirmationDialogFragment confirmDialog =
			ConfirmationDialogFragment.newInstance(R.string.remove_students, R.string.remove_students_message);
		
		public OnRemoveSelectionFromRosterClicked() {
			confirmDialog.setOnConfirmListener(
				new ConfirmationDialogFragment.OnConfirmListener() {
					@Override
					public void onConfirm() {
						// pass the request to the Data Store, with instructions to send the result back via the RemoveStudentCallback
						ArrayList<CourseRoster> selectedList = new ArrayList<CourseRoster>();
						// The records are collected at confirmation time, so they reflect the
						// selection as it stands when the user confirms.
						for (Integer roster : selectedStudents) {
							selectedList.add(students.get(roster.intValue()));
						}
						((PearsonApplication) getActivity().getApplication()).getDataStore()
							.removeStudentFromCourse(new RemoveStudentCallback(), selectedList);
						// The indicator stays up until RemoveStudentCallback triggers a refresh,
						// whose callback hides it.
						loadingIndicator.setVisibility(View.VISIBLE);
					}
				}
			);
		}
		@Override
		public void onClick(View v) {
			confirmDialog.show(getFragmentManager(), CONFIRM_REMOVE_STUDENT_DIALOG);
		}
	}

	/**
	 * Handle the result of a list of students being removed from a roster.
	 */
	public class RemoveStudentCallback {
		/**
		 * A count of zero keeps the failure message. A positive count such as 2 is formatted as a
		 * string into the removing message instead. The selection is cleared before the refresh
		 * because its positions would otherwise point at different students once the list reloads.
		 */
		public void studentRemovedFromRoster(Integer numRemoved) {
			// and if there are errors, display a warning (and refresh the roster)
			String message = getString(R.string.could_not_remove_student_from_roster);
			int duration = Toast.LENGTH_SHORT;
			
			if (numRemoved.intValue() > 0) {
				message = getString(R.string.removing_n_students_from_roster, "" + numRemoved);
			}
			Toast toastMessage = Toast.makeText(activity, message, duration);
			toastMessage.show();
			selectedStudents.clear();
			enableEditOptions(false);
			
			refreshRoster();
		}
	}
}
