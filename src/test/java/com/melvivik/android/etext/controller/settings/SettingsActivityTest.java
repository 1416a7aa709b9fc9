package com.melvivik.android.etext.controller.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.melvivik.android.etext.R;
import com.melvivik.android.etext.StandIn;
import com.melvivik.android.etext.controller.HomeActivity;
import com.melvivik.android.etext.controller.SignInTest;
import com.melvivik.android.etext.controller.PearsonApplication;
import com.melvivik.android.etext.datastore.LaunchBookLoader;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    /** Signs in, opens book 101 as the reader's loader does, and opens the settings as BookFragment does. */
    static SettingsActivity openSettings(String user, String password) {
        HomeActivity home = SignInTest.signIn(user, password);
        StandIn.waitFor(() -> home.findViewById(R.id.bookshelf_book_cell_moreInfo) != null);
        PearsonApplication app = (PearsonApplication) home.getApplication();
        int userBookId = app.getDataStore().getActiveBookByBookId(101).getUserBook().getUserBookId();
        assertNotNull(new LaunchBookLoader(app, userBookId).loadInBackground());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, new Intent(home, SettingsActivity.class)).setup().get();
        StandIn.waitFor(() -> StandIn.screenText(settings.getWindow().getDecorView()).contains("Rivers 101"));
        return settings;
    }

    @Test
    public void studentSetsCourseAndSettings() {
        SettingsActivity settings = openSettings("student", "student1");
        View screen = settings.getWindow().getDecorView();
        PearsonApplication app = (PearsonApplication) settings.getApplication();
        ListView courses = (ListView) settings.findViewById(R.id.course_list);
        shadowOf(courses).populateItems();
        courses.getChildAt(1).findViewById(R.id.course_select_radiobutton).performClick();
        StandIn.waitFor(() -> StandIn.screenText(screen).contains("Active Course: Rivers 101"));
        assertEquals(501, app.getCurrentBook().getActiveCourse().getCourseId());

        ListView chooser = (ListView) settings.findViewById(R.id.chooser);
        shadowOf(chooser).performItemClick(1);
        StandIn.waitFor(() -> settings.findViewById(R.id.settings_highlight_2) != null);
        assertTrue(StandIn.screenText(screen).contains("Sam Student"));
        settings.findViewById(R.id.settings_highlight_2).performClick();
        StandIn.waitFor(() -> "Green".equals(app.getWebService().getBookSettings(app.getCurrentBook().getUserBook()).getDefaultHighlightColor()));
    }

    @Test
    public void studentJoinsACourseWithItsPassword() {
        SettingsActivity settings = openSettings("student", "student1");
        View screen = settings.getWindow().getDecorView();
        settings.findViewById(R.id.new_course_join_course_button).performClick();
        StandIn.waitFor(() -> settings.findViewById(R.id.join_course_search_term) != null);
        ((RadioButton) settings.findViewById(R.id.course_title_search_selector)).setChecked(true);
        EditText term = (EditText) settings.findViewById(R.id.join_course_search_term);
        term.setText("lakes");
        assertTrue(term.isFocused());
        shadowOf(settings).setCurrentFocus(term); // Robolectric's Activity.getCurrentFocus() reads this, not the window's focus
        settings.findViewById(R.id.join_course_search_button).performClick();
        ListView results = (ListView) settings.findViewById(R.id.join_course_results_list);
        StandIn.waitFor(() -> results.getAdapter().getCount() > 0);
        shadowOf(results).populateItems();
        assertEquals(1, results.getAdapter().getCount());
        assertTrue(StandIn.screenText(screen).contains("Lakes 201\nInstructor: Tina Teacher"));

        results.getChildAt(0).findViewById(R.id.join_course_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText password = (EditText) dialog.findViewById(R.id.course_password_dialog_password_field);
        password.setText("join501"); // another course's password
        dialog.findViewById(R.id.course_password_dialog_ok_button).performClick();
        assertEquals(settings.getString(R.string.password_incorrect), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertTrue(dialog.isShowing());
        password.setText("JOIN502");
        dialog.findViewById(R.id.course_password_dialog_ok_button).performClick();
        assertFalse(dialog.isShowing());
        StandIn.waitFor(() -> StandIn.screenText(screen).contains("Course: Lakes 201 - B")); // My Courses, as the server now lists them
        assertTrue(StandIn.screenText(screen).contains("Active Course: Lakes 201"));
    }

    /** Whether the screen shows the text, the course list's rows laid out whole (the fourth runs below a small screen). */
    static boolean showsCourse(SettingsActivity settings, String text) {
        ListView courses = (ListView) settings.findViewById(R.id.course_list);
        if (courses != null) {
            shadowOf(courses).populateItems();
        }
        return StandIn.screenText(settings.getWindow().getDecorView()).contains(text);
    }

    @Test
    public void aFailedSaveGivesTheCourseListBack() throws Exception {
        SettingsActivity settings = openSettings("teacher", "teacher1");
        ListView courses = (ListView) settings.findViewById(R.id.course_list);
        shadowOf(courses).performItemClick(1); // Rivers 101
        StandIn.waitFor(() -> settings.findViewById(R.id.course_section_name_field) != null);
        ((EditText) settings.findViewById(R.id.course_section_name_field)).setText("E");
        StandIn.outage();
        settings.findViewById(R.id.course_save_button).performClick();
        StandIn.waitFor(() -> settings.findViewById(R.id.course_list_progressbar) != null
                && settings.findViewById(R.id.course_list_progressbar).getVisibility() != View.VISIBLE);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.course_list).getVisibility());
    }

    @Test
    public void instructorEditsCoursesAndTheRoster() {
        SettingsActivity settings = openSettings("teacher", "teacher1");
        View screen = settings.getWindow().getDecorView();
        settings.findViewById(R.id.new_course_join_course_button).performClick(); // "Add New Course"
        StandIn.waitFor(() -> settings.findViewById(R.id.course_title_field) != null);
        ((EditText) settings.findViewById(R.id.course_title_field)).setText("Deltas 301");
        ((EditText) settings.findViewById(R.id.course_section_name_field)).setText("C");
        settings.findViewById(R.id.course_save_button).performClick();
        StandIn.waitFor(() -> showsCourse(settings, "Course: Deltas 301 - C"));
        assertTrue(StandIn.screenText(screen).contains("Active Course: Deltas 301")); // a new course becomes the active one

        ListView courses = (ListView) settings.findViewById(R.id.course_list);
        shadowOf(courses).performItemClick(courses.getAdapter().getCount() - 1);
        StandIn.waitFor(() -> settings.findViewById(R.id.course_section_name_field) != null);
        ((EditText) settings.findViewById(R.id.course_section_name_field)).setText("D");
        settings.findViewById(R.id.course_save_button).performClick();
        StandIn.waitFor(() -> showsCourse(settings, "Course: Deltas 301 - D"));
        assertFalse(showsCourse(settings, "Deltas 301 - C"));

        ListView list = (ListView) settings.findViewById(R.id.course_list);
        shadowOf(list).populateItems();
        list.getChildAt(2).findViewById(R.id.course_select_radiobutton).performClick(); // Lakes 201
        StandIn.waitFor(() -> StandIn.screenText(screen).contains("Active Course: Lakes 201"));
        shadowOf((ListView) settings.findViewById(R.id.chooser)).performItemClick(1); // Student Roster
        StandIn.waitFor(() -> StandIn.screenText(screen).contains("Lee Lapsed\nlee.lapsed@example.org"));
        ListView roster = (ListView) settings.findViewById(R.id.student_roster_list_listview);
        shadowOf(roster).performItemClick(0);
        Intent mail = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"lee.lapsed@example.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        settings.findViewById(R.id.student_roster_edit_togglebutton).performClick();
        shadowOf(roster).performItemClick(0);
        settings.findViewById(R.id.remove_selected_from_roster_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.waitFor(() -> StandIn.screenText(screen).contains("No students."));
        assertFalse(StandIn.screenText(screen).contains("Lee Lapsed"));
        assertEquals("Removed 1 students from the roster.", ShadowToast.getTextOfLatestToast());
    }
}
