/*
 * Exercises the anvil upgrade, the generator and sewing through NpcHand taps and key presses, then
 * checks bag contents, gold and the SessionUiState progress fields. Each flow has a helper that
 * brings an NPC by server command, taps it and waits for its window mode; the tests then place bag
 * cells and confirm. The timeout tests silence the server and call NpcHand.later(13) before
 * waiting for the timeout state. The @Before step waits for the NPC prototypes and the HUD, and
 * @After puts the real clock back.
 */
package org.bellaza.preview;

import static org.bellaza.preview.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import java.util.Set;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The anvil, the chaotic generator and sewing against the stand-in. */
public class CraftTest extends InWorldTest {
    /**
     * Item ids compared against state.items; a successful upgrade turns BLADE into BLADE + 1.
     */
    static final long BLADE = 111_200_000L, PIECE = 700_082_000L, COSTUME = 610_001_000L;
    WorldSession.Snapshot state;
    NpcPanel npc;
    NpcHand hand;
    SessionUiState ui;

    @Before
    public void seeTheNpcs() {
        state = world.combat.state;
        npc = world.npc;
        ui = world.hud.session;
        hand = new NpcHand(world);
        NpcHand.clearSkillBox(server, world.combat);
        until(() -> NpcPanel.prototype(state, 10003) == 13010 && NpcPanel.prototype(state, 10011) == 19001
                && NpcPanel.prototype(state, 10012) == 31402 && world.hud.getWidth() > 0 && npc.actor == 10003);
    }

    /**
     * Clock.source is set back to Clock.REAL after every test, so a clock swapped during one test
     * does not carry into the next.
     */
    @After
    public void realClock() {
        Clock.source = Clock.REAL;
    }

    /** A double tap on a bag cell (slot 14 + i is cell 1000 + i): it goes onto the anvil or into the service's slot. */
    void place(int slot) {
        hand.tapCell(1000 + slot - 14);
        // Slot 30 maps to cell 1016; two taps form the double tap that moves the item.
        hand.tapCell(1000 + slot - 14);
    }

    void anvil() {
        server.command("bring Demirci");
        hand.tapNpc(10002);
        until(() -> npc.window != null && npc.mode == 5);
        hand.press("upgrade");
        // Pressing "upgrade" switches the window from mode 5 to mode 7 at once, without waiting.
        assertEquals(7, npc.mode);
    }

    @Test
    public void upgradesTheBladeThenFailsAtPlusOne() {
        assertEquals(BLADE, state.items[30].id);
        long gold = state.gold;
        anvil();
        place(30);
        place(31);
        assertEquals(30, npc.upgradeSlots.cells[0]);
        assertEquals(31, npc.upgradeSlots.cells[1]);
        hand.press("btn_review");
        // The review only previews the result: BLADE + 1 is shown and gold is unchanged.
        until(() -> ui.anvil.preview == BLADE + 1 && !ui.anvil.busy());
        assertEquals(gold, state.gold);
        hand.press("btn_ok");
        assertTrue(npc.quantity.open);
        hand.key("Confirm");
        until(() -> ui.anvil.busy());
        assertTrue(ui.anvil.coversVisible());
        // Distinct animation frames go into a set. The loop advances the main looper by 16 ms and
        // sleeps 5 ms per step until the anvil is idle, and it records whether the slot still
        // shows the old BLADE while the effect plays.
        Set<Integer> frames = new TreeSet<>();
        boolean oldShown = false;
        while (ui.anvil.busy()) {
            double now = WorldCombat.time();
            if (ui.anvil.effectVisible(now)) frames.add(ui.anvil.frame(now));
            oldShown |= ui.anvil.playing && ui.anvil.displayed(state, 30).id == BLADE;
            hand.draw();
            org.robolectric.shadows.ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.MILLISECONDS);
            android.os.SystemClock.sleep(5);
        }
        assertTrue(oldShown);
        assertEquals(10, frames.size());
        assertTrue(ui.anvil.success);
        assertEquals(1, ui.anvil.completion);
        until(() -> state.items[30].id == BLADE + 1 && state.items[31].id == 0);
        // Each attempt costs 100 gold, so the balance is gold - 100 after the first and gold - 200
        // after the failed second.
        assertEquals(gold - 100, state.gold);
        // The slots must empty before placing again; the failed attempt destroys both the blade
        // and the scroll in slot 32.
        until(() -> npc.upgradeSlots.cells[0] < 0);

        place(30);
        place(32);
        hand.press("btn_ok");
        hand.key("Confirm");
        until(() -> ui.anvil.completion == 2);
        assertTrue(!ui.anvil.success);
        until(() -> state.items[30].id == 0 && state.items[32].id == 0);
        assertEquals(gold - 200, state.gold);
        assertEquals("Yükseltme başarısız; eşya yok oldu", ui.anvil.notice);
    }

    @Test
    public void twoScrollsAreRefused() {
        anvil();
        place(30);
        place(31);
        place(32);
        assertEquals("Yalnız bir yükseltme scrollu seç", ui.anvil.notice);
        // The refused third item is not placed, so indexOf(32) is -1.
        assertEquals(-1, npc.upgradeSlots.indexOf(32));
    }

    @Test
    public void anvilTimesOut() {
        anvil();
        place(30);
        place(31);
        server.command("silence");
        hand.press("btn_ok");
        hand.key("Confirm");
        until(() -> ui.anvil.pending);
        NpcHand.later(13);
        // After NpcHand.later(13) with no reply, the anvil stops being busy and reports the
        // timeout notice.
        until(() -> !ui.anvil.busy());
        assertEquals("Yükseltme yanıtı gelmedi. Eşyaları yeniden girişle doğrula.", ui.anvil.notice);
    }

    void generator() {
        server.command("bring Kaos");
        hand.tapNpc(10011);
        until(() -> npc.window != null && npc.mode == 8);
        place(33);
        assertEquals(33, npc.modern.piece);
        // Placing piece 33 asks for the reward list, keyed by PIECE; it holds 4 possible items.
        until(() -> ui.crafting.previewKey == PIECE);
        assertEquals(4, ui.crafting.previewItems.length);
    }

    Set<Long> table() {
        Set<Long> table = new TreeSet<>();
        for (long id : ui.crafting.previewItems) table.add(id);
        return table;
    }

    /**
     * Counts bag slots 14..41 whose item is in the reward table, not quantities; a reward that
     * stacks into a slot already counted does not raise the count.
     */
    int rewards() {
        int count = 0;
        Set<Long> table = table();
        for (int slot = 14; slot < 42; slot++) if (table.contains(state.items[slot].id)) count++;
        return count;
    }

    @Test
    public void generatorRunsOnceThenThree() {
        generator();
        int before = rewards();
        hand.press("modern:btn_start");
        hand.key("Confirm");
        assertTrue(npc.modern.running && npc.modern.awaitingStop);
        hand.press("modern:btn_stop");
        // One run consumes one piece and leaves 3; the batch of 3 then empties slot 33, so
        // completion goes 1 then 4 and rewards rise by 1 then 4 in all.
        until(() -> ui.crafting.completion == 1 && state.items[33].count == 3 && !ui.crafting.busy());
        assertTrue(table().contains(ui.crafting.reward));
        assertEquals(before + 1, rewards());
        assertTrue(!ui.crafting.uncertain);

        until(() -> !npc.modern.running);
        hand.press("modern:multi");
        assertTrue(npc.modern.multiple);
        hand.press("modern:batch-count");
        hand.key("3");
        hand.key("Confirm");
        assertEquals(3, npc.modern.batchAmount);
        hand.press("modern:btn_start");
        hand.key("Confirm");
        hand.press("modern:btn_stop");
        until(() -> ui.crafting.completion == 4 && state.items[33].id == 0 && !ui.crafting.busy());
        assertTrue(!ui.crafting.uncertain);
        assertEquals(before + 4, rewards());
    }

    @Test
    public void generatorTimesOut() {
        generator();
        server.command("silence");
        hand.press("modern:btn_start");
        hand.key("Confirm");
        hand.press("modern:btn_stop");
        // The wait is for pending == 5; then the later call must leave the result marked uncertain
        // rather than failed.
        until(() -> ui.crafting.pending == 5);
        NpcHand.later(13);
        until(() -> ui.crafting.uncertain);
    }

    void tailor() {
        server.command("bring Terzi");
        hand.tapNpc(10012);
        until(() -> npc.window != null && npc.mode == 9);
    }

    @Test
    public void sewsARecipe() {
        tailor();
        // Placing material 34 opens the quantity prompt, answered with 3; 35 takes 1, and 36 fills
        // npc.modern.shadow without a prompt.
        place(34);
        assertTrue(npc.quantity.open);
        hand.key("3");
        hand.key("Confirm");
        place(35);
        hand.key("1");
        hand.key("Confirm");
        place(36);
        assertEquals(36, npc.modern.shadow);
        hand.press("modern:btn_ok");
        assertTrue(npc.quantity.open);
        hand.key("Confirm");
        until(() -> ui.crafting.completion == 1 && !ui.crafting.busy());
        assertEquals(COSTUME, ui.crafting.reward);
        // The leftover counts 2 and 1 follow from the 3 and 1 typed; slot 36 is consumed entirely.
        assertEquals(2, state.items[34].count);
        assertEquals(1, state.items[35].count);
        assertEquals(0, state.items[36].id);
        boolean costume = false;
        for (int slot = 14; slot < 42; slot++) costume |= state.items[slot].id == COSTUME;
        assertTrue(costume);
        assertTrue(!ui.crafting.uncertain);
    }

    @Test
    public void sewingMismatchIsRefused() {
        tailor();
        place(34);
        hand.key("2");
        hand.key("Confirm");
        place(35);
        hand.key("1");
        hand.key("Confirm");
        hand.press("modern:btn_ok");
        // The amount 2 in place of 3 matches no recipe, so the notice is set and no confirmation
        // prompt is left open.
        assertEquals("Seçilen malzemeler ve adetler bir üretim tarifiyle eşleşmiyor", ui.crafting.notice);
        assertTrue(!npc.quantity.open);
    }

    @Test
    public void sewingTimesOut() {
        tailor();
        place(34);
        hand.key("3");
        hand.key("Confirm");
        place(35);
        hand.key("1");
        hand.key("Confirm");
        server.command("silence");
        hand.press("modern:btn_ok");
        hand.key("Confirm");
        until(() -> ui.crafting.pending == 11);
        NpcHand.later(13);
        until(() -> ui.crafting.uncertain);
    }

    @Test
    public void rewardListTimesOut() {
        server.command("bring Kaos");
        hand.tapNpc(10011);
        until(() -> npc.window != null && npc.mode == 8);
        server.command("silence");
        place(33);
        // The server is silenced before the piece is placed, so the reward-list request itself
        // goes unanswered.
        until(() -> ui.crafting.previewPending);
        NpcHand.later(13);
        until(() -> ui.crafting.previewTimedOut);
        assertEquals("Generator ödül listesi alınamadı. Bağlantıyı kontrol et.", ui.crafting.notice);
    }
}
