/*
 * Builds the master pane of the settings screen. It shows the current book's thumbnail, title,
 * edition, authors and course details, plus a list of sections; the selected section decides which
 * detail fragment fills the settings_activity_detail_fragment container. The click listener,
 * showCurrentPosition and the adapter's row highlighting all share currentPosition. What each
 * index means depends on the instructor flag, because the student roster row is only added for
 * instructors. onCreateView looks up the views and onActivityCreated then fills them. The
 * thumbnail arrives later through the ImageReceiver callbacks, which pass the bitmap to the UI
 * thread before showing it.
 */
package com.melvivik.android.etext.controller.settings;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvivik.android.etext.R;
import com.melvivik.android.etext.controller.PearsonApplication;
import com.melvivik.android.etext.datastore.DataStore;
import com.melvivik.android.etext.datastore.SimpleImageDownloader;
import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.model.Course;
import com.melvivik.android.etext.util.Log;

import java.util.ArrayList;

public class MasterFragment extends Fragment implements SimpleImageDownloader.ImageReceiver
{
	private static final String TAG = "MasterFragment";

	/**
	 * Index of the selected list row, starting at 0 so the course list shows first. For students,
	 * 0 is courses and 1 is personal settings; for instructors, 0 is courses, 1 is the roster and
	 * 2 is personal settings.
	 */
	int currentPosition = 0;
	private boolean instructor;
	ImageView thumbnail;
	TextView title;
	TextView edition;
	TextView author;
	TextView courseId;
	TextView bookId;
	TextView courseName;
	private ListView chooser;

	public MasterFragment()
	{
		super();
	}
	public static MasterFragment newInstance()
	{
		MasterFragment instance = new MasterFragment();
		// A retained instance keeps its fields across activity recreation, so the selected section
		// survives a configuration change.
		instance.setRetainInstance(true);
		return instance;
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View result = inflater.inflate(R.layout.settings_master_fragment, null);
		PearsonApplication application = (PearsonApplication)this.getActivity().getApplication();
		// Read here, before onActivityCreated builds the adapter, because both the adapter's row
		// list and showCurrentPosition depend on this flag.
		instructor = application.isInstructor();
		thumbnail = (ImageView)result.findViewById(R.id.book_thumbnail);
		title = (TextView)result.findViewById(R.id.book_title);
		edition = (TextView)result.findViewById(R.id.book_edition);
		author = (TextView)result.findViewById(R.id.book_author);
		courseId = (TextView)result.findViewById(R.id.course_id);
		courseName = (TextView)result.findViewById(R.id.course_name);
		bookId = (TextView)result.findViewById(R.id.book_id);
		chooser = (ListView)result.findViewById(R.id.chooser);
		// Runs each time the view is created, but each show method skips the transaction when a
		// fragment with its tag already exists.
		showCurrentPosition();
		return result;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		final SettingsActivity settingsActivity = (SettingsActivity)this.getActivity();
		DataStore dataStore = ((PearsonApplication)settingsActivity.getApplication()).getDataStore();
		ActiveBook activeBook = ((PearsonApplication)settingsActivity.getApplication()).getCurrentBook();
		// Passes this fragment as the receiver; onImageReceived only draws the bitmap when the
		// request's tag is an ImageView.
		dataStore.downloadBookThumbnail(activeBook.getUserBook(), thumbnail, this);
		// The title goes through Html.fromHtml and then toString, so markup and entities become
		// plain text without styling.
		title.setText(Html.fromHtml(activeBook.getUserBook().getBook().getTitle()).toString());
		edition.setText(activeBook.getUserBook().getBook().getBookEditionNumber());
		author.setText(activeBook.getUserBook().getFullAuthorsString());
		updateCourseInfo();
		final ChooserAdapter chooserAdapter = new ChooserAdapter();
		chooser.setAdapter(chooserAdapter);
		chooser.setVerticalScrollBarEnabled(true);
		chooser.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_RIGHT);
		chooser.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				// Pops the top back-stack entry before switching, so a screen pushed inside the
				// old section does not stay on top of the new one.
				getFragmentManager().popBackStack();
				currentPosition = position;
				// Rebuilds the rows so the arrow and grey highlight move to the newly selected
				// position.
				chooserAdapter.notifyDataSetChanged();
				showCurrentPosition();
			}
		});
	}
	
	/**
	 * && binds tighter than ||. For a student, position 1 matches the first test and shows
	 * personal settings. For an instructor, position 1 fails both tests and falls to the roster,
	 * while position 2 shows personal settings.
	 */
	void showCurrentPosition()
	{
		if (currentPosition == 0)
		{
			showCourseList();
		}
		else if (currentPosition == 1 && !instructor || currentPosition == 2)
		{
			showPersonalSettings();
		}
		else
		{
			// For instructors, position 1 is the student roster
			showStudentRoster();
		}
	}
	
	/**
	 * Reads the active course on every call, so the labels reflect whichever course is active at
	 * that moment.
	 */
	public void updateCourseInfo()
	{
		ActiveBook activeBook = ((PearsonApplication)getActivity().getApplication()).getCurrentBook();
		Course activeCourse = activeBook.getActiveCourse();
		courseId.setText(getString(R.string.etext_course_id) + ": " + activeCourse.getDisplayCourseIdForDisplay(getActivity()));
		courseName.setText(getString(R.string.active_course) + ": " + activeCourse.getCourseNameForDisplay(getActivity()));
		String bookIDString = getString(R.string.book_id);
		bookId.setText(bookIDString + ": " + activeBook.getUserBook().getBook().getBookId());
	}
	
	private void showPersonalSettings()
	{
		String tag = PersonalSettingsFragment.class.getName();
		// If a fragment with this tag is already present, nothing happens, so selecting the same
		// section again keeps its current state.
		if (this.getFragmentManager().findFragmentByTag(tag) == null)
		{
			PersonalSettingsFragment fragment = PersonalSettingsFragment.newInstance();
			FragmentTransaction ft = this.getFragmentManager().beginTransaction();
			ft.replace(R.id.settings_activity_detail_fragment, fragment, tag);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			ft.commit();
		}
	}

	private void showStudentRoster()
	{
		String tag = StudentRosterFragment.class.getName();
		if (this.getFragmentManager().findFragmentByTag(tag) == null)
		{
			StudentRosterFragment fragment = StudentRosterFragment.newInstance(null);
			FragmentTransaction ft = this.getFragmentManager().beginTransaction();
			ft.replace(R.id.settings_activity_detail_fragment, fragment, tag);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			ft.commit();
		}
	}
	
	private void showCourseList()
	{
		String tag = CourseListFragment.class.getName();
		if (this.getFragmentManager().findFragmentByTag(tag) == null)
		{
			// The instructor flag is passed on to the course list fragment.
			CourseListFragment fragment = CourseListFragment.newInstance(instructor);
			FragmentTransaction ft = this.getFragmentManager().beginTransaction();
			ft.replace(R.id.settings_activity_detail_fragment, fragment, tag);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			ft.commit();
		}
	}
	
	@Override
	public void onImageReceived(final SimpleImageDownloader.ImageRequest request, final Bitmap image)
	{
		
			
			Object tag = request.getTag();
			// The context is captured here for use inside the runnable. If the fragment has no
			// activity at this point, the image is dropped and nothing is posted.
			final Context context = this.getActivity();
			if (tag instanceof ImageView)
			{
				final ImageView iv = (ImageView)tag;
				Activity activity = this.getActivity();
				if (activity != null)
				{
					activity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							iv.setImageDrawable(new BitmapDrawable(context.getResources(), image));
						}		
					});
				}
			}
			
		
	}
	
	@Override
	public void onImageError(SimpleImageDownloader.ImageRequest request, Exception exception)
	{
		// Failures are only logged, and the thumbnail view is left unchanged.
		Log.e(TAG, "Error downloading book thumbnail from URL " + request.getUrl(), exception);
	}
	
	
	/**
	 * Builds the rows of the section list. The order of choices must match the index mapping in
	 * showCurrentPosition, or a click will open the wrong detail fragment.
	 */
	private class ChooserAdapter extends BaseAdapter
	{

		private class Choice
		{
			public int imageId;
			public int textId;
			
			public Choice(int image, int text)
			{
				imageId = image;
				textId = text;
			}
		}
		
		private final ArrayList<ChooserAdapter.Choice> choices = new ArrayList<ChooserAdapter.Choice>();
	
	
		public ChooserAdapter()
		{
			super();
			choices.add(new ChooserAdapter.Choice(R.drawable.ico_my_courses, R.string.settings_master_list_item_title_my_courses));
			// The roster row goes in at index 1 only for instructors, which pushes personal
			// settings to index 2.
			if (instructor)
			{
				choices.add(new ChooserAdapter.Choice(R.drawable.ico_student_roster, R.string.settings_master_list_item_title_student_roster));
			}
			choices.add(new ChooserAdapter.Choice(R.drawable.ico_personal, R.string.settings_master_list_item_title_personal_settings));
		}
		
		@Override
		public int getCount()
		{
			return choices.size();
		}

		@Override
		public Object getItem(int position)
		{
			return choices.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// The row id is simply its position.
			return (long)position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			{
				// Each call inflates a new row and does not use convertView.
				FrameLayout listItem = (FrameLayout)LayoutInflater.from(getActivity()).inflate(R.layout.settings_master_list_item, parent, false);
				ImageView icon = (ImageView)listItem.findViewById(R.id.settings_master_list_item_icon);
				TextView title = (TextView)listItem.findViewById(R.id.settings_master_list_item_title);
				FrameLayout arrow = (FrameLayout)listItem.findViewById(R.id.settings_arrow);
				FrameLayout highlightArea = (FrameLayout)listItem.findViewById(R.id.settings_master_list_item_highlight_area);
				
				ChooserAdapter.Choice currentItem = choices.get(position);
				icon.setImageResource(currentItem.imageId);
				title.setText(currentItem.textId);
				// Compares against the outer fragment's currentPosition, so only the selected row
				// gets the visible arrow and light grey background.
				if (position == currentPosition)
				{
					arrow.setVisibility(View.VISIBLE);
					highlightArea.setBackgroundColor(Color.LTGRAY);
				}
				else
				{
					arrow.setVisibility(View.INVISIBLE);	
					highlightArea.setBackgroundColor(Color.TRANSPARENT);
				}
				
				return listItem;
			}
		}
	}
	
}
