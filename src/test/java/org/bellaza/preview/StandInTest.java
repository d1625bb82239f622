/*
 * Gives each Robolectric test, on an 800 x 360 dp landscape hdpi screen, a fresh StandInServer and
 * a LauncherActivity launched against it. Both are built in @Before and released in @After.
 */
package org.bellaza.preview;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Tests of the program against the stand-in server: each starts it, then the launcher. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-land-hdpi")
public abstract class StandInTest {
    StandInServer server;
    ActivityController<LauncherActivity> launched;
    LauncherActivity activity;

    @Before
    public void startProgram() throws Exception {
        server = new StandInServer(0);
        launched = Screens.launch(server);
        activity = launched.get();
    }

    @After
    public void stopProgram() throws Exception {
        // The activity is wound down through pause, stop and destroy before the server is closed,
        // the reverse of the start order.
        launched.pause().stop().destroy();
        server.close();
    }
}
