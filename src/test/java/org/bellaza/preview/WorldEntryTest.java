package org.bellaza.preview;

import static org.bellaza.preview.Screens.click;
import static org.bellaza.preview.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** From the character list into the world and back, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-land-hdpi")
public class WorldEntryTest {
    StandInServer server;
    LauncherActivity activity;

    @Before
    public void start() throws Exception {
        server = new StandInServer(0);
        activity = Screens.launch(server);
        activity.launcher.start.performClick();
        click(activity.root, "İntroyu geç");
        activity.account.setText("demo");
        activity.password.setText("demo123");
        click(activity.root, "Giriş");
        until(() -> activity.servers != null);
        activity.servers.connect.performClick();
        activity.servers.connect.performClick();
        until(() -> activity.characters != null);
    }

    @After
    public void stop() throws Exception {
        activity.closeConnection();
        server.close();
    }

    @Test
    public void entersTheWorldWithTheCharactersValuesAndLeavesToTheList() {
        click(activity.root, "Başla");
        until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent started = shadowOf(activity).getNextStartedActivity();
        WorldActivity world = Robolectric.buildActivity(WorldActivity.class, started).setup().get();
        WorldSession.Snapshot state = world.hud.combat.state;
        assertEquals("Kartal", state.name);
        assertEquals(1, state.level);
        assertTrue(state.hp > 0 && state.hp == state.maxHp);
        assertEquals(111000001L, state.items[6].id);
        assertTrue(world.hud.isShown());

        world.onBackPressed();
        assertTrue(world.isFinishing());
        KoConnection.Characters before = activity.characters;
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, shadowOf(world).getResultIntent());
        until(() -> activity.characters != before && activity.channel != null);
        assertNotSame(before, activity.characters);
        assertEquals("Kartal", activity.characters.slots.get(0).name);
    }
}
