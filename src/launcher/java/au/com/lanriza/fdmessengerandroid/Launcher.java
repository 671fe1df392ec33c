/*
 * Starts the app under Robolectric as a device launcher would, then prints what is on the screen
 * in front. For about three seconds it keeps building and setting up every activity whose start
 * intent is pending, beginning with the package's launch intent. Between passes it runs the main
 * looper so that queued work can start more activities. The last activity set up counts as the
 * front one, and its window's view tree is printed.
 */
package au.com.lanriza.fdmessengerandroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start under Robolectric, doing Android's part as a launcher would: the device's ANDROID_ID,
 * the manifest's launcher activity started with its MAIN intent, each activity that the app
 * starts, the main looper run, and the screen in front reported. Run: see README.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "1a2b3c4d5e6f7081");
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity front = null;
        // The loop runs for the full three seconds even when nothing is pending, because work on
        // the looper may start another activity later; each pass then sleeps 50 ms.
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            // Drains every pending start: after one activity is set up, getNextStartedActivity
            // returns the next intent the app started, and null ends the pass.
            for (; intent != null; intent = shadowOf(app).getNextStartedActivity()) {
                Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                // setup() takes the activity through create, start and resume, so any
                // startActivity it calls there is recorded for the inner loop to pick up.
                front = Robolectric.buildActivity(activity, intent).setup().get();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("Screen in front: " + front.getClass().getSimpleName() + ", titled " + front.getTitle());
        report(front.getWindow().getDecorView());
    }

    /**
     * Walks the tree depth-first; a view that is not VISIBLE is skipped along with all of its
     * children, even children that are themselves marked visible.
     */
    private static void report(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty text view that has a hint prints the hint in brackets instead, so an empty
            // input shows as "EditText: [its hint]".
            System.out.println("  " + view.getClass().getSimpleName() + ": " + text.getText()
                    + (text.getText().length() == 0 && text.getHint() != null ? "[" + text.getHint() + "]" : ""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                report(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
