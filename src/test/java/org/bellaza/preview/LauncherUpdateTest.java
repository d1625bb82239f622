/*
 * Checks LauncherUpdate against a StandInServer on a free port. Each test writes the server's
 * host, port and manifest URL into the "server" preferences, puts a ClassicLauncher into a plain
 * Activity and starts the check. It then polls until the launcher's Start button or progress bar
 * reports the outcome. One test finds the build current; the other has the server offer an update,
 * sees it refused, and checks that tapping the bar retries. @After closes the update before the
 * server it talks to.
 */
package org.bellaza.preview;

import static org.bellaza.preview.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The launcher's update check against the stand-in's update server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-land-hdpi")
public class LauncherUpdateTest {
    StandInServer server;
    ClassicLauncher launcher;
    LauncherUpdate update;

    @Before
    public void start() throws Exception {
        // Port 0 lets the server take any free port, which port() then passes on to the
        // preferences.
        server = new StandInServer(0);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // commit() finishes the write before the launcher and LauncherUpdate below are built.
        activity.getSharedPreferences("server", 0).edit().putString("host", "127.0.0.1")
                .putInt("port", server.port()).putString("manifest", server.manifestUrl()).commit();
        launcher = new ClassicLauncher(activity, new ClassicSkin(activity));
        activity.setContentView(launcher);
        update = new LauncherUpdate(activity, launcher);
    }

    @After
    public void stop() {
        update.close();
        server.close();
    }

    String status() {
        return launcher.status.getText().toString();
    }

    @Test
    public void currentBuildEnablesStart() {
        update.start();
        until(launcher.start::isEnabled);
        assertEquals("Oyun güncel (sürüm 1).", status());
        assertEquals(1000, launcher.progress.getProgress());
    }

    @Test
    public void unsignedUpdateIsRefusedAndTheBarRetries() {
        // With this command the server offers an update that the launcher refuses as unsigned, as
        // the assertions below expect.
        server.command("offer 3");
        update.start();
        until(() -> launcher.progress.failed);
        assertFalse(launcher.start.isEnabled());
        assertEquals("Update refused", launcher.progress.failureText);
        assertTrue(status(), status().startsWith("Güncellemenin imzası doğrulanamadı."));
        assertTrue(status().endsWith("Yeniden denemek için bara dokun."));
        // The tap clears the failure and resets the status at once, so both assertions hold before
        // the second check fails again.
        launcher.progress.performClick();
        assertFalse(launcher.progress.failed);
        assertEquals("Güncellemeler denetleniyor…", status());
        until(() -> launcher.progress.failed);
        assertFalse(launcher.start.isEnabled());
    }
}
