/*
 * Starts a sign-up event and a collection race on the server before the character enters the
 * world, then checks that the session learns both after entry. It also checks that zone rank is
 * neither requested nor held outside a ranked zone, then tears the activity down through its
 * controller.
 */
package org.bellaza.preview;

import static org.bellaza.preview.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** Entering the world after a sign-up and a race have begun. */
public class EventsLateJoinTest extends StandInTest {
    @Test
    public void aLateEntrantSeesTheOpenSignUpAndTheRaceAndNoRankOutsideRankedZones() throws Exception {
        server.command("event bdw 300");
        server.command("race start");
        Screens.toCharacters(activity);
        ActivityController<WorldActivity> entered = Screens.enterWorld(activity);
        WorldActivity world = entered.get();
        CombatHud hud = world.hud;
        until(() -> hud.session.events.snapshot().event == 4 && hud.session.events.snapshot().karus == 1
                && hud.session.events.snapshot().signupSeconds(WorldCombat.time()) > 200
                && hud.session.collectionRace.snapshot().active);
        // request returns false here, and no rank snapshot exists.
        assertFalse(hud.session.zoneRank.request(WorldCombat.time()));
        assertEquals(null, hud.session.zoneRank.snapshot());
        entered.pause().stop().destroy();
    }
}
