/*
 * Base for the Robolectric tests, holding state they share. Its preferences use the same
 * SharedPreferencesUtil as the app, so what logIn saves is what the activities read. launch()
 * records every controller it builds so that pauseActivities can pause them after each test.
 * waitFor polls: it runs the main looper's queued work, checks the condition, and sleeps 20 ms,
 * for up to 5 s. This lets callbacks that request threads post to the main thread take effect
 * before a check.
 */
package es.pribetec.remotecontrol;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import es.pribetec.remotecontrol.util.SharedPreferencesUtil;

/**
 * Runs the app's activities as the device would, and lets their request threads and main looper
 * run until a condition holds.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * SharedPreferencesUtil opens the file named after the package, which is the one the app
     * itself opens.
     */
    protected final SharedPreferencesUtil preferences = new SharedPreferencesUtil(RuntimeEnvironment.getApplication());
    private final List<ActivityController<?>> started = new ArrayList<>();

    @After
    public void pauseActivities() {
        // Stops the current-song timers.
        for (ActivityController<?> controller : started) controller.pause();
    }

    /**
     * setup() drives the activity through create, start and resume, so its first requests are
     * already running when this returns.
     */
    protected <T extends Activity> ActivityController<T> launch(Class<T> activity) {
        ActivityController<T> controller = Robolectric.buildActivity(activity).setup();
        started.add(controller);
        return controller;
    }

    /**
     * The three keys are written directly, which skips ConfigActivity and its server check.
     */
    protected void logIn(String user, String password, String name) {
        preferences.save("USER", user);
        preferences.save("PASSWORD", password);
        preferences.save("USERNAME", name);
    }

    protected static void waitFor(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
            // Idling runs what request threads have posted to the main looper, and the sleep below
            // gives those threads time to answer.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("condition not reached in 5 s");
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * This is the resource id the drawable was loaded from, so tests can compare it with
     * R.drawable values.
     */
    protected static int image(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /**
     * The started intent is consumed, and an activity must have been started, or
     * getNextStartedActivity gives null.
     */
    protected static String nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }
}
