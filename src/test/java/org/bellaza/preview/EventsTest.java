/*
 * Drives letters, the event window, zone rank and the collection race through one signed-in
 * session, tapping views at hit rectangles and polling with Screens.until. drawn records only
 * drawText(String, ...) calls and also refreshes each view's hit map, so press draws before
 * looking up a hit id. Hit coordinates are in design units and are multiplied by a scale read at
 * tap time. The second test enters the Chaos zone and checks that a letter attachment claim is
 * refused locally.
 */
package org.bellaza.preview;

import static org.bellaza.preview.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** Letters, events, zone rank and the collection race against the stand-in. */
public class EventsTest extends InWorldTest {

    /**
     * Only the plain-String drawText overload is overridden, so text drawn through the ranged or
     * char[] forms is not recorded.
     */
    static List<String> drawn(View view) {
        List<String> texts = new ArrayList<>();
        view.draw(new Canvas(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888)) {
            @Override public void drawText(String text, float x, float y, Paint paint) { texts.add(text); }
        });
        return texts;
    }

    /** Draws the view (its hits come from the frame), then taps the centre of hit id at this scale. */
    static void press(View view, Map<Integer, RectF> hits, int id, java.util.function.DoubleSupplier scale) {
        drawn(view);
        RectF r = hits.get(id);
        assertTrue("no hit " + id + " in " + hits.keySet(), r != null);
        InViewTest.tap(view, (float) (r.centerX() * scale.getAsDouble()), (float) (r.centerY() * scale.getAsDouble()));
    }

    /**
     * Returns -1 when the letter is absent, which press would turn into row id 99.
     */
    int index(List<EventMail.Letter> letters, long id) {
        for (int i = 0; i < letters.size(); i++) if (letters.get(i).id == id) return i;
        return -1;
    }

    @Test
    public void lettersEventsRankAndRace() {
        CombatHud hud = world.hud;
        NpcHand.clearSkillBox(server, world.combat);
        until(() -> hud.getWidth() > 0 && hud.vitalShortcuts != null);
        // The envelope blinks for the two unread letters.
        until(() -> hud.vitalShortcuts.mailPending && hud.session.eventMail.unread == 2);
        VitalShortcuts shortcuts = hud.vitalShortcuts;
        until(() -> shortcuts.scale > 0.1f);
        // The envelope's hit point (90, 12) is in shortcut design units, scaled to pixels.
        InViewTest.tap(shortcuts, 90 * shortcuts.scale, 12 * shortcuts.scale);
        LetterPanel letters = hud.letterPanel;
        EventMail mail = hud.session.eventMail;
        until(() -> letters.opened && mail.list(false).size() == 2);
        List<String> texts = drawn(letters);
        assertTrue(texts.toString(), texts.contains("Ayşe •") && texts.contains("BDWReward •"));
        // Read Ayşe's letter: it moves to history.
        press(letters, letters.hits, 100 + index(mail.list(false), 1), () -> letters.scale);
        // Reading letter 1 loads its body and moves it out of the unread list, leaving 1.
        until(() -> mail.find(1) != null && mail.find(1).bodyLoaded && mail.list(false).size() == 1);
        // Claim the BDW reward: the ring lands in the bag.
        press(letters, letters.hits, 100 + index(mail.list(false), 2), () -> letters.scale);
        until(() -> letters.selected == 2);
        press(letters, letters.hits, 7, () -> letters.scale);
        WorldSession.Snapshot state = world.combat.state;
        until(() -> {
            // The claim counts as done once ring 320000001 is in a bag slot and letter 2's status
            // is 2.
            for (int slot = 14; slot < 42; slot++) if (state.items[slot].id == 320000001L) return mail.find(2).status == 2;
            return false;
        });
        // The INFO that follows the claim brings the view again: Ayşe is still beside him.
        until(() -> state.players.size() == 1);
        // History: delete the read one.
        press(letters, letters.hits, 2, () -> letters.scale);
        // Hit 2 switches to history, which now holds both letters.
        until(() -> mail.historyLoaded && mail.list(true).size() == 2);
        press(letters, letters.hits, 100 + index(mail.list(true), 1), () -> letters.scale);
        until(() -> letters.selected == 1);
        press(letters, letters.hits, 9, () -> letters.scale);
        press(letters, letters.hits, 10, () -> letters.scale);
        // Hits 9 and then 10 remove the selected letter, leaving one in history.
        until(() -> mail.find(1) == null && mail.list(true).size() == 1);
        press(letters, letters.hits, 0, () -> letters.scale);

        // Etkinlik: the clock and three events.
        RectF menu = hud.button(3, hud.drawHeight);
        // HUD buttons are in a 1024 by drawHeight design space and are scaled to the view's pixel
        // size.
        InViewTest.tap(hud, menu.centerX() * hud.getWidth() / 1024f, menu.centerY() * hud.getHeight() / hud.drawHeight);
        EventHud events = hud.eventHud;
        until(() -> events.mode == 1 && events.data.schedule.size() == 3 && events.data.clockAt != 0);
        texts = drawn(events);
        assertTrue(texts.toString(), texts.contains("Border Defence War") && texts.contains("Chaos") && texts.contains("Juraid Dağı"));

        // Chaos sign-up: rank-1 rewards, join, İptal and 2 signed.
        server.command("event chaos 300");
        until(() -> events.data.event == 24 && events.data.total == 1 && events.mode == 0 && events.window.isShowing());
        assertTrue(events.visibleRewards().size() == 3 && events.visibleRewards().get(0).id == 700082000L);
        // events::ks gives the event window's scale for the tap.
        press(events, events.hits, 1, events::ks);
        until(() -> events.data.joined && events.data.total == 2);
        texts = drawn(events);
        assertTrue(texts.toString(), texts.contains("İptal") && texts.contains("Katılan oyuncu: 2"));

        // BDW: join, start, the ranking's two rows; R's Karus list.
        server.command("event bdw 300");
        until(() -> events.data.event == 4 && !events.data.joined && events.data.karus == 1 && !events.data.waiting(WorldCombat.time()));
        WorldCombat.class.getName();
        // Redraws on every poll, since hits only appear after a frame, until hit 1 exists and more
        // than one second of WorldCombat.time has passed since requestAt.
        until(() -> { drawn(events); return events.hits.containsKey(1) && events.data.requestAt + 1 < WorldCombat.time(); });
        press(events, events.hits, 1, events::ks);
        until(() -> events.data.joined && events.data.karus == 2);
        server.command("event start");
        until(() -> state.zone == 84 && events.data.zone == 84 && events.presentation == 1 && events.data.gameEnd > 0
                && world.session.zoneTransfer.phase == 0 && NativeWorld.position()[0] == 128);
        // Hit -2 ends the start presentation (presentation back to 0); hit 3 then opens the
        // ranking.
        press(events, events.hits, -2, events::ks);
        until(() -> events.presentation == 0);
        press(events, events.hits, 3, events::ks);
        until(() -> events.mode == 2 && events.data.ranks.size() == 2);
        texts = drawn(events);
        until(() -> shortcuts.rank);
        // (142, 12) is the rank shortcut, which only shows once shortcuts.rank is true.
        InViewTest.tap(shortcuts, 142 * shortcuts.scale, 12 * shortcuts.scale);
        until(() -> hud.session.zoneRank.snapshot() != null && hud.session.zoneRank.snapshot().karus.size() == 2);
        until(() -> hud.zoneRankPanel.shown.contains("1. Ayşe"));
        assertTrue(hud.zoneRankPanel.window.isShowing());

        // The race: three targets and a random group's items.
        server.command("race start");
        CollectionRaceHud race = hud.raceHud;
        until(() -> race.data != null && race.data.active && race.window.isShowing());
        texts = drawn(race);
        String all = String.join("|", texts);
        assertTrue(all, all.contains("Orman Kurdu") && all.contains("Mağara Goblini") && all.contains("Taş Golem"));
        // Finds the cell whose code is 2; a missing code gives -1 and cells.get would throw.
        int at = race.codes.indexOf(2);
        RectF cell = race.cells.get(at);
        InViewTest.tap(race, cell.centerX() * race.effectiveScale(), cell.centerY() * race.effectiveScale());
        until(() -> race.data.groups.get(2) != null && race.data.groups.get(2).size() == 3);
        texts = drawn(race);
        all = String.join("|", texts);
        assertTrue(all, all.contains("Gümüş Yüzük") && all.contains("Ekmek"));
        server.command("race end");
        until(() -> !race.window.isShowing());
    }

    @Test
    public void noClaimInTheChaosZone() {
        CombatHud hud = world.hud;
        NpcHand.clearSkillBox(server, world.combat);
        until(() -> hud.getWidth() > 0 && hud.vitalShortcuts != null && hud.vitalShortcuts.scale > 0.1f);
        // Into zone 85 as the program goes: a Chaos sign-up, joined, then the start.
        EventHud events = hud.eventHud;
        server.command("event chaos 300");
        until(() -> events.data.event == 24 && events.mode == 0 && events.window.isShowing());
        press(events, events.hits, 1, events::ks);
        until(() -> events.data.joined);
        server.command("event start");
        WorldSession.Snapshot state = world.combat.state;
        // Entry to zone 85 is complete once zoneTransfer.phase is back to 0.
        until(() -> state.zone == 85 && world.session.zoneTransfer.phase == 0);
        // The BDW reward's ring is refused there, and nothing is asked of the server.
        VitalShortcuts shortcuts = hud.vitalShortcuts;
        InViewTest.tap(shortcuts, 90 * shortcuts.scale, 12 * shortcuts.scale);
        LetterPanel letters = hud.letterPanel;
        EventMail mail = hud.session.eventMail;
        until(() -> letters.opened && mail.list(false).size() == 2);
        press(letters, letters.hits, 100 + index(mail.list(false), 2), () -> letters.scale);
        until(() -> letters.selected == 2 && mail.find(2).bodyLoaded);
        press(letters, letters.hits, 7, () -> letters.scale);
        until(() -> "Bu durumda mektup eki alınamaz".equals(mail.message));
        // The refusal is local: the message is set and claiming stays 0.
        assertEquals(0, mail.claiming);
        // Ayşe's letter read after it: had a claim gone out, its ring would be in the bag by now.
        press(letters, letters.hits, 100 + index(mail.list(false), 1), () -> letters.scale);
        until(() -> mail.find(1).bodyLoaded);
        // Reading letter 1 allows time for any reply; the ring is absent and letter 2's status is
        // still 1.
        for (int slot = 14; slot < 42; slot++) assertTrue(state.items[slot].id != 320000001L);
        assertEquals(1, mail.find(2).status);
    }
}
