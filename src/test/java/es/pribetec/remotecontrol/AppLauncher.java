/*
 * A JUnit test meant to be run by hand: it builds MainActivity and then replays the steps of the
 * input property one by one. Each step finds a view by its resource id name in the current
 * activity and either clicks it or sets its text. show() then lets the app's request threads and
 * main looper run. It switches the controller to any activity that was started, and prints the
 * current activity's view tree. The controller field is the state that these calls share, so every
 * step acts on the newest screen.
 */
package es.pribetec.remotecontrol;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app with Robolectric as its host, as the device would: the launcher activity
 * (MainActivity) against the running stand-in servers, printing the screen after the start and
 * after each step of the optional input, e.g.
 * -Dinput="type:txtUser=covi.centro type:txtPassword=1234 tap:btnLogin". Not run by the plain test
 * command; see the README.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    /**
     * show() replaces this controller after pausing the old activity, so each later step acts on
     * the activity that was started last.
     */
    private ActivityController<? extends Activity> controller;

    @Test
    public void start() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        show("start");
        // An empty property gives no steps, so only the start screen is printed.
        String input = System.getProperty("input", "").trim();
        for (String step : input.isEmpty() ? new String[0] : input.split("\\s+")) {
            Activity activity = controller.get();
            // The step is split at its first ':' and '=' with a limit of 3.
            // "type:txtUser=covi.centro" gives {"type", "txtUser", "covi.centro"} and
            // "tap:btnLogin" gives {"tap", "btnLogin"}. Any later ':' or '=' stays in the typed
            // text.
            String[] parts = step.split("[:=]", 3);
            View view = activity.findViewById(activity.getResources().getIdentifier(parts[1], "id", activity.getPackageName()));
            // Only "tap" clicks; every other verb sets the text, which needs the third part after
            // '='.
            if (parts[0].equals("tap")) {
                view.performClick();
            } else {
                ((TextView) view).setText(parts[2]);
            }
            show(step);
        }
        // The last activity is paused, as AppTest does after each test, so its current-song timer
        // stops.
        controller.pause();
    }

    /** Lets the request threads and the main looper run, follows a started activity, prints the screen. */
    private void show(String step) throws Exception {
        // Each round idles the main looper for 1.5 s, sleeping 50 ms between passes so the request
        // threads can answer. It then follows the activity that was started, if any. A step can
        // follow up to two starts, but the second new activity gets no idle time beyond its own
        // setup.
        for (int round = 0; round < 2; round++) {
            for (long end = System.currentTimeMillis() + 1500; System.currentTimeMillis() < end; Thread.sleep(50)) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            // getNextStartedActivity consumes the intent, and the old activity is only paused,
            // never finished here.
            Intent next = shadowOf(controller.get()).getNextStartedActivity();
            if (next == null) break;
            controller.pause();
            // The intent is passed on so the new activity sees the same extras as on a device.
            controller = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
        }
        System.out.println("== " + step + ": " + controller.get().getClass().getSimpleName());
        print(controller.get().findViewById(android.R.id.content), "");
    }

    private void print(View view, String indent) {
        StringBuilder line = new StringBuilder(indent + view.getClass().getSimpleName());
        // name() prints the resource entry name and falls back to the number when the id is not a
        // resource.
        if (view.getId() != View.NO_ID) line.append(" #").append(name(view, view.getId()));
        if (view instanceof TextView) line.append(" \"").append(((TextView) view).getText()).append('"');
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            // The image is the resource id the drawable was created from, printed by its entry
            // name.
            int image = AppTest.image((ImageView) view);
            line.append(" image=").append(name(view, image));
        }
        if (view.getBackground() instanceof ColorDrawable) {
            // The alpha byte is masked off, so 0xff4caf50 prints as "#4caf50".
            line.append(String.format(" background=#%06x", ((ColorDrawable) view.getBackground()).getColor() & 0xffffff));
        }
        // A hidden view is printed with its mark, but its children are not.
        if (view.getVisibility() != View.VISIBLE) {
            System.out.println(line + " (hidden)");
            return;
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + "  ");
        }
    }

    private static String name(View view, int id) {
        try {
            return view.getResources().getResourceEntryName(id);
        } catch (RuntimeException e) {
            return String.valueOf(id);
        }
    }
}
