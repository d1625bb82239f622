/*
 * Enters the world from the character list and leaves back to it. Before each test, the launcher
 * is taken to its character list. The test then enters the world, checks the snapshot and HUD
 * against the character's values, presses back and passes the world's result intent to the
 * launcher by hand. It waits for a freshly loaded character list and a channel.
 */
package org.bellaza.preview;

import static org.bellaza.preview.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** From the character list into the world and back, against the stand-in server. */
public class WorldEntryTest extends StandInTest {

    @Before
    public void start() throws Exception {
        Screens.toCharacters(activity);
    }

    @Test
    public void entersTheWorldWithTheCharactersValuesAndLeavesToTheList() {
        ActivityController<WorldActivity> entered = Screens.enterWorld(activity);
        WorldActivity world = entered.get();
        WorldSession.Snapshot state = world.hud.combat.state;
        assertEquals("Kartal", state.name);
        assertEquals(1, state.level);
        assertTrue(state.hp > 0 && state.hp == state.maxHp);
        assertEquals(111000001L, state.items[6].id);
        assertTrue(world.hud.isShown());
        assertEquals("Zeus 1", world.hud.combat.rightTop.data().rows.get(0).title);

        world.onBackPressed();
        // Back finishes the world activity.
        assertTrue(world.isFinishing());
        KoConnection.Characters before = activity.characters;
        // The world's result is handed to the launcher with receiveResult, using the world's
        // intent and its result intent.
        shadowOf(activity).receiveResult(world.getIntent(), Activity.RESULT_OK, shadowOf(world).getResultIntent());
        // The wait needs a new Characters object, not an updated one, plus a channel.
        until(() -> activity.characters != before && activity.channel != null);
        assertNotSame(before, activity.characters);
        assertEquals("Kartal", activity.characters.slots.get(0).name);
        // The world controller is torn down here; the launcher is torn down in stopProgram.
        entered.pause().stop().destroy();
    }
}
