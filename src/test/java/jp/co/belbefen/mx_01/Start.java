/*
 * Walks the app from launch to the first screen that stops handing over, by building each started
 * activity from its intent with Robolectric. It then prints that screen's visible view tree with
 * ids and texts. Nothing is asserted; the output is for reading.
 */
package jp.co.belbefen.mx_01;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.belbefen.mx_01.activity.SplashActivity;

/**
 * Starts the app in its host as the launcher would: permissions granted, SplashActivity launched,
 * the splash handing over after its second; then prints the resumed screen. Run it with
 * mvn -q test -Dtest=Start [-Dcameraview.picture=/path/to/picture.jpg]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // Granted before any screen is built, so every screen already holds both permissions.
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity activity = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // Advances the main looper's clock by a second so that delayed hand-overs, such as the
        // splash's, fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next;
        // Each pass builds the started activity and idles again; the loop ends at the first screen
        // that starts nothing within its second.
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            // Loads the component's class and checks that it is an Activity, so buildActivity can
            // be called with it.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(type, next).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        System.out.println("Resumed: " + activity.getClass().getName());
        print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "  ");
    }

    private static void print(View view, String indent) {
        // Invisible and gone views are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A view shows its id only if it has one, and then as the resource entry name.
        String id = view.getId() == View.NO_ID ? "" : " id/" + view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        // Children are printed two spaces deeper, so the indent shows the nesting.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
