package com.melvivik.android.etext.controller.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.melvivik.android.etext.R;
import com.melvivik.android.etext.StandIn;
import com.melvivik.android.etext.controller.HomeActivity;
import com.melvivik.android.etext.controller.LoginActivity;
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
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_usernameField)).setText(user);
        ((EditText) login.findViewById(R.id.login_passwordField)).setText(password);
        login.findViewById(R.id.login_submitButton).performClick();
        StandIn.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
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
}
