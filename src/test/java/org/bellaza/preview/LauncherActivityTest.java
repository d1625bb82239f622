/*
 * Builds LauncherActivity through Robolectric on a landscape 800 x 360 dp hdpi screen, checks that
 * its ClassicLauncher lays out six visible, non-empty controls, then checks that Home starts a
 * VIEW intent for the local address and that Close finishes the activity.
 */
package org.bellaza.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-land-hdpi")
public class LauncherActivityTest {
    @Test
    public void startShowsTheLauncherAndCloseEndsIt() {
        // setup() runs the lifecycle through resume and makes the activity visible, so the views
        // are measured before their sizes are checked.
        ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class).setup();
        LauncherActivity activity = controller.get();
        ClassicLauncher launcher = activity.launcher;
        assertEquals(1000, launcher.progress.getMax());
        for (View view : new View[] {launcher.status, launcher.progress, launcher.start, launcher.home,
                launcher.option, launcher.close}) {
            assertTrue(view.isShown());
            // A zero size would mean the control never got laid out on this small landscape
            // screen.
            assertTrue(view.getWidth() > 0 && view.getHeight() > 0);
        }
        assertEquals("Option", launcher.option.getText().toString());
        launcher.home.performClick();
        // The shadow only records the intent Home asked for, so no browser actually opens.
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, home.getAction());
        assertEquals("http://127.0.0.1:15101/", home.getDataString());
        launcher.close.performClick();
        assertTrue(activity.isFinishing());
    }
}
