/*
 * Drives the launcher's options dialog with taps at fixed points and checks that a change pushed
 * past its limit is clamped, stored in the game preferences, passed to the native world, and shown
 * again when the dialog is reopened.
 */
package org.bellaza.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.SharedPreferences;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-land-hdpi")
public class GameSettingsTest {
    /**
     * JUnit builds a new instance for each test method, so each test gets its own launched
     * activity; the landscape qualifier fixes the screen the tap points below are chosen for.
     */
    LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();

    GameSettings.OptionsView open() {
        activity.launcher.option.performClick();
        // Drains queued main-thread work, so the dialog opened by the click exists before its
        // content is read.
        ShadowLooper.idleMainLooper();
        return (GameSettings.OptionsView) Screens.dialogContent();
    }

    static void tap(View view, float x, float y) {
        Screens.tap(view, x, y, 480, 475);
    }

    @Test
    public void optionChangesStickAreClampedAndArePushed() {
        GameSettings.OptionsView view = open();
        tap(view, 73, 116);                       // "Grafik" tab
        // Twelve presses go deliberately past the limit: the assertions below expect render-scale
        // to stop at 50 rather than go lower or wrap.
        for (int i = 0; i < 12; i++) tap(view, 356, 75);   // render scale −, past its lower limit
        tap(view, 73, 76);                        // "Ses" tab
        tap(view, 356, 105);                      // music − 10
        tap(view, 455, 20);                       // ×
        assertFalse(view.dialog.isShowing());

        SharedPreferences prefs = GameSettings.prefs(activity);
        assertEquals(50, prefs.getInt("render-scale", 0));
        assertEquals(50, NativeWorld.performanceState()[0]);
        assertEquals(40, prefs.getInt("music", 0));

        GameSettings.OptionsView again = open();
        // The reopened dialog starts on tab 0, and that pane's second row reads the stored music
        // value back as the text "40".
        assertEquals(0, again.pane.tab);
        assertEquals("40", again.pane.rows().get(1).value.get());
    }
}
