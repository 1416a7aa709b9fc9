package com.melvivik.android.etext.controller;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;
import android.widget.EditText;

import com.melvivik.android.etext.R;
import com.melvivik.android.etext.StandIn;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    @Test
    public void signsInToTheBookshelf() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_usernameField)).setText("student");
        ((EditText) login.findViewById(R.id.login_passwordField)).setText("student1");
        login.findViewById(R.id.login_submitButton).performClick();
        StandIn.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        StandIn.waitFor(() -> StandIn.screenText(home.getWindow().getDecorView()).contains("Rivers"));
        System.out.println(StandIn.screenText(home.getWindow().getDecorView()));
    }
}
