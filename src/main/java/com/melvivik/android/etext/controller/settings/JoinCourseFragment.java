/*
 * Lets the user search public courses and join one. onCreateView wires a radio group that sets a
 * numeric search type, and a search button that checks for a type and a term before
 * searchForCourses hands both to the application's data store along with a
 * SearchPublicCoursesCallback. The callback fills the shared foundCourses list with the non-LMS
 * results, and FoundCoursesListAdapter draws rows straight from that list. Each row's join button
 * goes through JoinCourseButtonListener, which asks for a password when the course needs one and
 * then passes the course to the hosting SettingsActivity.
 */
package com.melvivik.android.etext.controller.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.melvivik.android.etext.R;
import com.melvivik.android.etext.controller.PearsonApplication;
import com.melvivik.android.etext.datastore.DataStore;
import com.melvivik.android.etext.model.Course;
import com.melvivik.android.etext.util.Log;

import java.util.ArrayList;
import java.util.List;

public class JoinCourseFragment extends Fragment
{
	private static final String TAG = "Pearson JoinCourseFragment";
	/**
	 * Stays true until the first result arrives. It decides whether a rebuilt view may show the
	 * no-results text and whether the search field takes focus in onStart.
	 */
	private boolean isFirstSearch = true;
	private RadioGroup searchCriterion;
	private EditText searchText;
	private ListView searchResults;
	private ProgressBar progressBar;
	private Button searchButton;
	private TextView noResultsTextView;
	/**
	 * Backing list for the adapter, which overrides getCount and getItem to read it directly. Each
	 * search result clears and refills it.
	 */
	private List<Course> foundCourses = new ArrayList<>();
	/**
	 * Zero means no criterion has been chosen yet, and the search button refuses to search in that
	 * case. Otherwise the radio listener sets 2 for course id, 3 for title, 1 for instructor and 4
	 * for institution.
	 */
	private int searchType;

	public static JoinCourseFragment newInstance() {
		JoinCourseFragment j = new JoinCourseFragment();
		// Retaining the instance keeps foundCourses, isFirstSearch and searchType across
		// configuration changes, while onCreateView rebuilds the views.
		j.setRetainInstance(true);
		return j;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View fragView = inflater.inflate(R.layout.settings_join_course_fragment, null);
		searchCriterion = (RadioGroup) fragView.findViewById(R.id.join_course_search_criterion);
		searchText = (EditText) fragView.findViewById(R.id.join_course_search_term);
		searchResults = (ListView) fragView.findViewById(R.id.join_course_results_list);
		searchButton = (Button) fragView.findViewById(R.id.join_course_search_button);
		noResultsTextView = (TextView) fragView.findViewById(R.id.course_search_results_empty);
		progressBar = (ProgressBar) fragView.findViewById(R.id.course_search_progressbar);
		// Searching by institution or instructor name is not offered
		final RadioButton courseInstitutionNameSelector = (RadioButton) fragView.findViewById(R.id.institution_name_selector);
		courseInstitutionNameSelector.setVisibility(View.GONE);
		final RadioButton courseInstructorNameSelector = (RadioButton) fragView.findViewById(R.id.course_instructor_name_selector);
		courseInstructorNameSelector.setVisibility(View.GONE);

		// The no-results text is only shown once a search has found nothing
		if (!isFirstSearch && foundCourses.size() == 0)
			noResultsTextView.setVisibility(View.VISIBLE);

		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The checks run in order: a criterion first, then a non-empty term. Each failure
				// shows a dialog with only an OK button, and no search starts. For example,
				// choosing title with an empty field shows the search-term prompt.
				if (searchType == 0) {
					AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
					alert.setTitle(R.string.select_search_option);
					alert.setPositiveButton(android.R.string.ok, null);
					alert.show();
				} else {
					if (TextUtils.isEmpty(searchText.getText())) {
						AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
						alert.setTitle(R.string.select_search_term);
						alert.setPositiveButton(android.R.string.ok, null);
						alert.show();
					} else {
						searchForCourses();
					}
				}
			}
		});

		searchCriterion.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// A checked id not listed here leaves searchType unchanged.
				if (checkedId == R.id.course_id_search_selector) {
					searchType = 2;
				}

				else if (checkedId == R.id.course_title_search_selector) {
					searchType = 3;
				}

				else if (checkedId == R.id.course_instructor_name_selector) {
					searchType = 1;

				}

				else if (checkedId == R.id.institution_name_selector) {
					searchType = 4;
				}
			}
		});
		return fragView;
	}

	@Override
	public void onStart() {
		super.onStart();
		// A new adapter is set on every start because the views may be new. It reads foundCourses,
		// so earlier results show again.
		searchResults.setAdapter(new FoundCoursesListAdapter(getActivity()));

		if (isFirstSearch)
			searchText.requestFocus();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	public void searchForCourses() {
		// The list stays hidden and the progress bar visible until courseListRetrieved reverses
		// both.
		searchResults.setVisibility(View.INVISIBLE);
		progressBar.setVisibility(View.VISIBLE);
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);

		PearsonApplication app = (PearsonApplication) getActivity().getApplication();
		DataStore ds = app.getDataStore();
		SearchPublicCoursesCallback callback = new SearchPublicCoursesCallback();
		// The text is passed as typed, with no trimming.
		ds.getPublicCourses(callback, searchType, searchText.getText().toString());
	}

	public class SearchPublicCoursesCallback
	{
		/**
		 * Entry point for search results. It hides the progress bar, filters the courses and
		 * updates the list or the no-results text.
		 */
		public void courseListRetrieved(Course.CourseList courseList) {
			// Marking the first search done lets a later rebuilt view show the no-results text.
			isFirstSearch = false;
			searchResults.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.INVISIBLE);
			// Clearing first means a search with no usable result also removes the previous rows.
			foundCourses.clear();
			// LMS courses are left out of the results
			List<Course> tempFoundCourses = new ArrayList<>();
			if (courseList != null && courseList.getCourses() != null) {
				for (Course c : courseList.getCourses()) {
					if ( !c.isLmsCourse())
						tempFoundCourses.add(c);

				}

			}
			// For example, three returned courses of which one is an LMS course give two rows. If
			// all three are LMS courses, or the list or its courses are null, the no-results text
			// shows instead.
			if (tempFoundCourses.isEmpty()) {
				noResultsTextView.setVisibility(View.VISIBLE);
				// Notifying here redraws the list with zero rows.
				if (searchResults.getAdapter() != null)
					((FoundCoursesListAdapter) searchResults.getAdapter()).notifyDataSetChanged();
			} else {
				noResultsTextView.setVisibility(View.GONE);

				foundCourses.addAll(tempFoundCourses);
				FoundCoursesListAdapter adapter = (FoundCoursesListAdapter) searchResults.getAdapter();
				// If no adapter has been set yet, a new one is created, and it reads the refilled
				// list.
				if (adapter != null)
					adapter.notifyDataSetChanged();
				else
					searchResults.setAdapter(new FoundCoursesListAdapter(getActivity()));
			}
		}
	}

	private void joinCourse(Course c) {

		// The cast requires SettingsActivity as the host; any other host throws
		// ClassCastException.
		SettingsActivity settingsActivity = (SettingsActivity) getActivity();
		settingsActivity.joinCourse(c);

	}

	private class JoinCourseButtonListener implements View.OnClickListener
	{
		private Course course;

		public JoinCourseButtonListener(Course c) {
			course = c;
		}

		@Override
		public void onClick(View v) {
			// If the course has a password, prompt for the password
			// Otherwise just call the data store

			if (course.isPasswordNeeded()) {
				// The dialog stays open after a wrong password so the user can retry. Only a match
				// or the cancel button dismisses it.
				final Dialog dialog = new Dialog(getActivity());
				dialog.setContentView(R.layout.course_password_dialog);
				dialog.setTitle(R.string.enter_password);
				final EditText passwordField = (EditText) dialog.findViewById(R.id.course_password_dialog_password_field);
				Button cancelButton = (Button) dialog.findViewById(R.id.course_password_dialog_cancel_button);
				cancelButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});

				Button okButton = (Button) dialog.findViewById(R.id.course_password_dialog_ok_button);
				okButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String enteredPassword = passwordField.getText().toString();
						if (course.getPassword().equalsIgnoreCase(enteredPassword)) {
							Log.d(TAG, "password correct, call to datastore");
							joinCourse(course);
							dialog.dismiss();
						}

						else {
							AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
							alert.setTitle(R.string.password_incorrect);
							alert.setMessage(R.string.retry_password_again);
							alert.setPositiveButton(android.R.string.ok, null);
							alert.show();
						}

					}
				});

				dialog.show();
			}

			else {
				Log.d(TAG, "password not needed, call to datastore");
				joinCourse(course);
			}

		}
	}

	public class FoundCoursesListAdapter extends ArrayAdapter<Course>
	{
		public FoundCoursesListAdapter(Activity activity) {
			// The layout id goes to the superclass, but getView inflates its rows itself.
			super(activity, R.layout.settings_join_course_list_item);
		}

		@Override
		public int getCount() {
			return foundCourses.size();
		}

		@Override
		public Course getItem(int position) {
			return foundCourses.get(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused as is; only a null convertView is inflated.
			if (convertView == null)
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.settings_join_course_list_item, parent, false);
			TextView courseTitle = (TextView) convertView.findViewById(R.id.course_title);
			TextView courseInstructor = (TextView) convertView.findViewById(R.id.course_instructor);
			TextView courseId = (TextView) convertView.findViewById(R.id.course_id);
			TextView institution = (TextView) convertView.findViewById(R.id.course_institution);
			TextView password = (TextView) convertView.findViewById(R.id.course_password_required);
			Button join = (Button) convertView.findViewById(R.id.join_course_button);
			Course currentCourse = foundCourses.get(position);
			courseTitle.setText(currentCourse.getCourseNameForDisplay(getContext()));
			courseInstructor.setText(getString(R.string.instructor) + ": " + currentCourse.getInstructorFirstName() + " " + currentCourse.getInstructorLastName());
			courseId.setText(getString(R.string.etext_course_id) + ": " + currentCourse.getDisplayCourseIdForDisplay(getContext()));
			institution.setText(getString(R.string.institution) + ": " + currentCourse.getInstitutionName());
			password.setVisibility(currentCourse.isPasswordNeeded() ? View.VISIBLE : View.GONE);
			// The listener is replaced on every bind, so a recycled row's button joins the course
			// it now shows rather than the one it held before.
			join.setOnClickListener(new JoinCourseButtonListener(currentCourse));
			return convertView;
		}

	}
}
