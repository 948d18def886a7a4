package xyz.syvoro.livetv;

import static xyz.syvoro.livetv.Screens.*;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start in its host: Robolectric opens the manifest's launcher activity, which loads
 * from the stand-in servers that surefire's listener brings up, and this prints what the screen
 * shows. Not part of the test run; README.md gives the command.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
        TextView status = screen.findViewById(R.id.status);
        waitFor(() -> !status.getText().toString().startsWith("Loading"));
        try {
            waitFor(() -> guideShown(screen));
        } catch (AssertionError noGuide) {
            System.out.println("(no guide)");
        }
        System.out.println(status.getText());
        for (View r : rows(screen)) {
            boolean now = r.findViewById(R.id.epg).getVisibility() == View.VISIBLE;
            System.out.printf("[%s] %-26s %-14s %s %s%n", text(r, R.id.badge), text(r, R.id.name),
                    text(r, R.id.group), text(r, R.id.star), now ? text(r, R.id.epg) : "");
        }
    }
}
