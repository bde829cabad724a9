/*
 * A walk-through run that starts at the launcher, Begin, and follows every screen the app opens on
 * its own until eight seconds pass with no new screen, printing each screen's texts and any
 * showing dialog.
 */
package com.cyvomex.sd.driver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.cyvomex.sd.driver.activities.Begin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (mvn -q -Pstart test): Begin, the launcher, in Robolectric against stubs/backend,
 * following each screen the app starts and printing its name and visible texts until no new screen
 * comes for a while.
 */
@RunWith(RobolectricTestRunner.class)
public class Start extends AppRun {

    @Test
    public void run() {
        Activity screen = start(Begin.class);
        print(screen);
        long quietSince = System.currentTimeMillis();
        // Each new screen restarts the eight-second quiet window, so the run ends only after the
        // app has stopped moving.
        while (System.currentTimeMillis() - quietSince < 8000) {
            idle();
            Intent intent = shadowOf(app).getNextStartedActivity();
            // Intents with no component, such as dial or view intents, name no screen to build and
            // are skipped.
            if (intent == null || intent.getComponent() == null) {
                continue;
            }
            try {
                // Building with the started intent passes its extras to the new screen as a real
                // start would.
                screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            idle();
            print(screen);
            quietSince = System.currentTimeMillis();
        }
        System.out.println("-- rests on " + screen.getClass().getSimpleName());
    }

    private static void print(Activity screen) {
        System.out.println("== " + screen.getClass().getSimpleName() + ": " + texts(screen.getWindow().getDecorView()));
        // A dialog showing over the screen is printed as well, since messages such as connection
        // errors appear only there.
        AlertDialog dialog = dialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("   dialog: " + ((TextView) dialog.findViewById(android.R.id.message)).getText());
        }
    }
}
