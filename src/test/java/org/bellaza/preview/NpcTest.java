/*
 * Tests NpcPanel and NpcServiceState in the world that InWorldTest starts, working them through
 * NpcHand. NpcHand taps NPC names, presses the drawn buttons and cells, drags between shop and bag
 * cells, and types on the quantity keypad. @Before clears the skill-point box that would cover the
 * NPCs, then waits until the prototypes of 10003 and 10005 are known and the panel offers 10003.
 * Outcomes are read from the shared WorldSession.Snapshot (gold, bag slots, inventoryRevision) and
 * from the service's mode, notice, pending and busy state. Server commands such as "bring",
 * "silence" and "speak" move or mute the NPCs. NpcHand.later shifts the static Clock, which @After
 * puts back. The last test parses a ManualSelect list directly.
 */
package org.bellaza.preview;

import static org.bellaza.preview.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** NPCs: dialogue, shop, repair and quests against the stand-in's NPCs. */
public class NpcTest extends InWorldTest {
    WorldSession.Snapshot state;
    NpcPanel npc;
    NpcHand hand;
    NpcServiceState service;

    @Before
    public void seeTheNpcs() {
        state = world.combat.state;
        npc = world.npc;
        service = world.hud.session.npc;
        hand = new NpcHand(world);
        NpcHand.clearSkillBox(server, world.combat);
        // The prototype lookups show that the NPC data has arrived; npc.actor == 10003 is also
        // what the first tapNpc waits for.
        until(() -> NpcPanel.prototype(state, 10003) == 13010 && NpcPanel.prototype(state, 10005) == 14330
                && world.hud.getWidth() > 0 && npc.actor == 10003);
    }

    @After
    public void realClock() {
        // Runs even when a test fails, since Clock.source is static and NpcHand.later leaves it
        // shifted for the next test.
        Clock.source = Clock.REAL;
    }

    /** A double tap on a shop cell, again until its amount prompt opens (a first tap may close a notice). */
    void amountFor(int cell) {
        // Each poll taps twice and returns true only once the prompt is open, so until() keeps
        // repeating the double tap; tapCell draws first so the cell rects exist.
        until(() -> {
            hand.tapCell(cell);
            hand.tapCell(cell);
            return npc.quantity.open;
        });
    }

    /** amountFor, then Confirm. */
    void buy(int cell) {
        amountFor(cell);
        hand.key("Confirm");
    }

    /** Confirm, then wait for the trade and for the bag slot that the stand-in sends after it, as each bumps the bag's revision. */
    void confirmed(BooleanSupplier done) {
        // The trade and the bag slot sent after it each bump the revision, so waiting for revision
        // + 2 covers both; done alone could pass before the slot update lands.
        int revision = state.inventoryRevision;
        hand.key("Confirm");
        until(() -> done.getAsBoolean() && !service.busy() && state.inventoryRevision >= revision + 2);
    }

    List<String> choices() {
        hand.draw();
        List<String> out = new ArrayList<>();
        for (String key : npc.buttons.keySet()) out.add(key);
        return out;
    }

    @Test
    public void guideTalksSellsAndBuys() {
        hand.tapNpc(10003);
        until(() -> npc.window != null && npc.mode == 4 && service.mode == 1);
        List<String> page0 = choices();
        // Seven choices are split five and two across pages, with more and close on each page.
        assertEquals(List.of("choice0", "choice1", "choice2", "choice3", "choice4", "more", "close"), page0);
        assertTrue(hand.texts().contains("Next"));
        hand.press("more");
        List<String> page1 = choices();
        assertEquals(List.of("choice5", "choice6", "more", "close"), page1);
        hand.press("more");
        hand.press("choice0");
        until(() -> service.mode == 4 && npc.mode == 4);
        String said = String.join(" ", hand.texts());
        assertTrue(said, said.contains("Karus"));
        hand.press("close");
        assertEquals(null, npc.window);

        hand.tapNpc(10003);
        until(() -> npc.window != null && service.mode == 1);
        hand.press("choice1");
        until(() -> npc.mode == 2 && service.group == 254000);
        long gold = state.gold;
        // Can İksiri onto the chain armour: refused locally.
        hand.drag(0, 1001);
        assertEquals("Uygun eşya yığını veya boş çanta yuvası yok", service.notice);
        // Ekmek × 3 into an empty bag cell (slot 19).
        hand.drag(1, 1005);
        assertTrue(npc.quantity.open);
        hand.key("3");
        confirmed(() -> state.items[19].id == 391010000L && state.items[19].count == 3);
        // Three loaves cost 36 gold, which is 12 each.
        assertEquals(gold - 36, state.gold);
        // Can İksiri × 2 by a double tap: onto the stack of five.
        amountFor(0);
        hand.key("2");
        confirmed(() -> state.items[14].count == 7);
        // Two potions cost another 120, which is 60 each, and they join slot 14's stack of five to
        // make seven.
        assertEquals(gold - 36 - 120, state.gold);
        // Sell the chain armour (slot 15) by dragging it onto the shop.
        hand.drag(1001, 5);
        assertTrue(npc.quantity.open);
        confirmed(() -> state.items[15].id == 0);
        // Selling the armour brings 150 back, and slot 15 is emptied.
        assertEquals(gold - 36 - 120 + 150, state.gold);

        // The guide is taken away: the panel closes.
        server.command("bring Tüccar");
        until(() -> npc.window == null);
    }

    @Test
    public void merchantRepairsAndRefusesAndTheGuardGivesAQuest() {
        List<String> names = new ArrayList<>();
        world.nameplates.draw(new Canvas(Bitmap.createBitmap(world.nameplates.getWidth(), world.nameplates.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                // Only text drawn with FILL paint is kept, so stroke-style passes of the same name
                // are left out.
                if (paint.getStyle() == Paint.Style.FILL) names.add(text);
            }
        });
        assertTrue(names.toString(), names.contains("Manual Select") && names.contains("Muhafız Kerem"));
        assertTrue(ManualSelect.actor(state, 10005));

        server.command("bring Tüccar");
        hand.tapNpc(10004);
        until(() -> npc.window != null && npc.mode == 3 && service.group == 253000);
        hand.press("repair");
        // Repair closes the NPC window and instead opens the inventory page in repair mode, where
        // the sword's slot is tapped.
        until(() -> world.hud.menus.page != null && world.hud.menus.page.inventoryPanel != null
                && world.hud.menus.page.inventoryPanel.repair != null);
        assertEquals(null, npc.window);
        GameMenus.Page page = world.hud.menus.page;
        long gold = state.gold;
        assertEquals(1500, state.items[6].durability);
        page.draw(new Canvas(Bitmap.createBitmap(Math.max(1, page.getWidth()), Math.max(1, page.getHeight()), Bitmap.Config.ARGB_8888)));
        RectF sword = new RectF(page.slots.get(6));
        Screens.tap(page, sword.centerX(), sword.centerY(), page.width, page.height);
        // The repair raises durability from 1500 to 5000 and costs 350 gold.
        until(() -> state.items[6].durability == 5000 && !service.busy());
        assertEquals(gold - 350, state.gold);
        world.hud.menus.close();

        // The merchant's shop: a sword is too dear after two of them.
        until(() -> npc.actor == 10004);
        hand.tapNpc(10004);
        until(() -> npc.window != null && npc.mode == 3);
        hand.press("shop");
        assertEquals(2, npc.mode);
        long before = state.gold;
        // The purchase from cell 3 changes gold; the later buy from cell 2 is refused by the
        // server, as the notice shows.
        amountFor(3);
        confirmed(() -> state.gold != before);
        buy(2);
        until(() -> !service.busy() && service.notice.startsWith("NPC işlemi reddedildi"));

        server.command("bring Muhafız");
        until(() -> npc.window == null);
        hand.tapNpc(10005);
        until(() -> npc.window != null && npc.mode == 4 && service.mode == 1);
        hand.press("choice0");
        until(() -> npc.mode == 10);
        hand.press("modern:quest0");
        // The quest offer has arrived once the service holds eight reward ids.
        until(() -> npc.mode == 4 && service.flag == 5 && service.rewardIds.length == 8);
        hand.press("choice0");
        until(() -> service.header == 1114 && service.pending == 0);
        // Two taps on reward cell 6002 leave reward index 2 selected.
        hand.tapCell(6002);
        hand.tapCell(6002);
        assertEquals(2, service.selectedReward);
        hand.press("choice0");
        until(() -> npc.mode == 10 && world.hud.session.character.quests.getOrDefault(501, 0) == 1);
        // The server's own record shows quest 501 in state 1 with the chosen reward.
        String quests = server.command("quests Kartal");
        assertTrue(quests, quests.contains("quest 501 state 1 reward 320000001x1"));
    }

    @Test
    public void aSilentNpcTimesOutAndAnUnansweredTradeTurnsUncertain() {
        server.command("silence");
        hand.tapNpc(10003);
        // The silenced server leaves the request pending; moving the clock 13 s ahead lets its
        // timeout pass without a real wait.
        until(() -> service.pending == 4);
        NpcHand.later(13);
        until(() -> service.pending == 0 && "NPC yanıtı gelmedi".equals(service.notice));
        // The real clock is restored before the next request, so that request is not timed out at
        // once.
        Clock.source = Clock.REAL;
        server.command("speak");
        until(() -> npc.actor == 10003);
        hand.tapNpc(10003);
        until(() -> npc.window != null && service.mode == 1);
        hand.press("choice1");
        until(() -> npc.mode == 2);
        server.command("silence");
        hand.drag(1, 1005);
        hand.key("Confirm");
        until(() -> service.pending == 1);
        NpcHand.later(13);
        // An unanswered trade is marked uncertain rather than cleared, and the session stays busy.
        until(() -> service.uncertain);
        assertTrue(world.hud.session.busy());
    }

    @Test
    public void theManualSelectListMustHoldTheCountItNames() throws Exception {
        ManualSelect list = new ManualSelect();
        // The list names a count of 2, followed by two u16 entries, 14330 and 0; the first byte is
        // read off by hand because accept takes the opcode as a parameter.
        byte[] good = new KoConnection.Writer().u8(0xE9).u8(0xD0).u16(2).u16(14330).u16(0).toByteArray();
        KoConnection.Reader in = new KoConnection.Reader(good);
        in.u8();
        assertTrue(list.accept(0xE9, in));
        // Only 14330 ends up in prototypes, so the 0 entry is not kept.
        assertEquals(java.util.Set.of(14330), list.prototypes);
        // The same header names two entries but carries only one, so accept must throw IOException
        // rather than accept a short list.
        KoConnection.Reader shorter = new KoConnection.Reader(new KoConnection.Writer().u8(0xE9).u8(0xD0).u16(2).u16(14330).toByteArray());
        shorter.u8();
        org.junit.Assert.assertThrows(java.io.IOException.class, () -> list.accept(0xE9, shorter));
    }
}
