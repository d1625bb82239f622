package org.bellaza.preview;

import org.junit.After;
import org.junit.Before;
import org.robolectric.android.controller.ActivityController;

/** Tests that begin in the world: demo's first character entered through the launcher. */
public abstract class InWorldTest extends StandInTest {
    ActivityController<WorldActivity> entered;
    WorldActivity world;

    @Before
    public void enter() {
        Screens.toCharacters(activity);
        entered = Screens.enterWorld(activity);
        world = entered.get();
    }

    @After
    public void leave() {
        entered.pause().stop().destroy();
    }
}
