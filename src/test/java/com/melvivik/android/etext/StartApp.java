package com.melvivik.android.etext;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Intent;

/**
 * The start: the stand-in server from stubs/ on 127.0.0.1, the app's server setting pointed at it,
 * the manifest's application and launcher activity created by Robolectric; prints the first screen.
 * mvn -q test -Dtest=StartApp [-Detext.port=8080]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @BeforeClass
    public static void server() throws Exception {
        // Runs before the test builds the application, so the server setting is already in place
        // when the app reads it.
        System.out.println("stand-in server on " + "127.0.0.1:" + StandIn.start().getPort());
    }

    @Test
    public void start() throws Exception {
        // The launcher is taken from the manifest rather than named here, so this follows
        // whichever activity the manifest declares.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.melvivik.android.etext");
        Class<? extends Activity> launcherClass = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() creates, starts, resumes and shows the activity, so the first screen's views
        // exist and are laid out.
        Activity first = Robolectric.buildActivity(launcherClass, launcher).setup().get();
        System.out.println("application: " + first.getApplication().getClass().getName());
        System.out.println("first screen: " + first.getClass().getSimpleName());
        System.out.print(StandIn.screenText(first.getWindow().getDecorView()));
    }
}
