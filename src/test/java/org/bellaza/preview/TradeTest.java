package org.bellaza.preview;

import static org.bellaza.preview.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

/** Trading with Ayşe: from the launcher's login through HUD, world and panel taps. */
public class TradeTest extends InWorldTest {
    /**
     * Item ids the assertions look for in bag slots and trade offers.
     */
    static final long POTION = 389_010_000L, EARRING = 310_000_001L, SEAL = 700_085_000L, TROUSERS = 220_000_001L;
    WorldSession.Snapshot state;
    TradePanel panel;
    TradeState trade;

    @Before
    public void inTheWorld() {
        state = world.combat.state;
        panel = world.hud.menus.tradePanel;
        trade = world.hud.session.trade;
        NpcHand.clearSkillBox(server, world.combat);
        // The test waits until the snapshot lists one player and the HUD is laid out, so later
        // world and menu taps have something to land on.
        until(() -> state.players.size() == 1 && world.hud.getWidth() > 0);
    }

    /**
     * Puts the clock back to Clock.REAL for tests that follow.
     */
    @After
    public void realClock() { Clock.source = Clock.REAL; }

    /** Taps Ayşe's name in the world, then "Takas" on the HUD's menu row; her acceptance opens the panel. */
    void tradeWithAyse() {
        // Her name label's screen position, as a fraction of the view, is where the world tap
        // goes. It must make her the combat target before the menu is used.
        float[] at = InViewTest.label(StandInServer.SECOND_ID);
        new NpcHand(world).tapWorld(at[0], at[1]);
        assertEquals(StandInServer.SECOND_ID, world.combat.target);
        // The menu index is checked before it is tapped, so a reordered menu fails here instead of
        // tapping another entry.
        assertEquals("Takas", CombatHud.MENU[4]);
        NpcHand.tapMenu(world.hud, 4);
        // The trade is only usable once it is OPEN with her single item offered and the panel
        // window is shown with a nonzero width.
        until(() -> trade.phase == TradeState.OPEN && trade.other.size() == 1 && panel.window != null && panel.getWidth() > 0);
    }

    void draw() {
        // The bitmap is at least 1 x 1, since Bitmap.createBitmap rejects a zero size before the
        // panel is laid out. Drawing refreshes the rect maps the taps read.
        panel.draw(new Canvas(Bitmap.createBitmap(Math.max(1, panel.getWidth()), Math.max(1, panel.getHeight()), Bitmap.Config.ARGB_8888)));
    }

    /** A tap at a point of the panel's 712 x 608 design space, drawn first as the user sees it. */
    void tapAt(float x, float y) {
        Screens.tap(panel, x, y, TradePanel.DESIGN_WIDTH, TradePanel.DESIGN_HEIGHT);
    }

    void press(String button) {
        draw();
        // The rect comes from the draw just above, so it matches the panel's current layout.
        RectF rect = panel.buttons.get(button);
        assertNotNull(button + " not in " + panel.buttons.keySet(), rect);
        tapAt(rect.centerX(), rect.centerY());
    }

    /** A double tap on bag cell index (item slot 14 + index), once the trade takes edits again. */
    void doubleTapBag(int index) {
        // Edits are taken only when trade.editable is true at the current WorldCombat time, so the
        // taps wait for it.
        until(() -> trade.editable(WorldCombat.time()));
        draw();
        // Bag cells are keyed 1000 + index in panel.cells. Bag index 15 is item slot 29, and the
        // partner's first cell is key 100.
        RectF rect = panel.cells.get(1000 + index);
        assertNotNull("bag cell " + index + " not in " + panel.cells.keySet(), rect);
        tapAt(rect.centerX(), rect.centerY());
        // A second tap at the same point straight after the first makes the double tap.
        tapAt(rect.centerX(), rect.centerY());
    }

    /** A key of the amount prompt over the panel (digits, Max, Confirm, Cancel). */
    void key(String key) {
        draw();
        RectF rect = panel.amount.keys.get(key);
        assertNotNull(key + " not in " + panel.amount.keys.keySet(), rect);
        tapAt(rect.centerX(), rect.centerY());
    }

    boolean logged(String text) {
        // Lines are read under the log's own lock and matched by exact text, not by substring.
        synchronized (world.combat.log) {
            return world.combat.log.lines.stream().anyMatch(line -> line.text.equals(text));
        }
    }

    /** Noah: "Noah +", then 1 0 0 on the keypad, Confirm; the server takes it. */
    void offerNoah(int amount) {
        until(() -> trade.editable(WorldCombat.time()));
        // The gold button opens the amount prompt.
        press("gold");
        assertTrue(panel.amount.open);
        // Each decimal digit becomes one key tap. For example, 100 gives "1", "0", "0".
        for (char digit : Integer.toString(amount).toCharArray()) key(String.valueOf(digit));
        key("Confirm");
        // The helper returns only after the trade shows the amount and no request is pending.
        until(() -> trade.gold == amount && trade.pending == null);
    }

    /** Confirm, then the check dialog's Confirm. */
    void decide() {
        // Deciding waits for no pending request and at least 0.4 s of WorldCombat time since
        // trade.last.
        until(() -> trade.pending == null && WorldCombat.time() - trade.last >= 0.4);
        press("decide");
        // Decide opens the same amount prompt as the check dialog, and its Confirm key completes
        // the decision.
        assertTrue(panel.amount.open);
        key("Confirm");
    }

    @Test
    public void tradesFivePotionsAndNoahForHerEarringFromTheHud() {
        // The starting bag holds 5 potions in slot 14 (bag cell 0) and the seal in slot 29 (bag
        // cell 15).
        assertEquals(POTION, state.items[14].id);
        assertEquals(5, state.items[14].count);
        assertEquals(SEAL, state.items[29].id);
        // Baseline gold, so the 100 Noah paid can be checked after the trade.
        long gold = state.gold;
        tradeWithAyse();
        // Her offer: the earring in the partner's first cell, her name over it.
        assertEquals(EARRING, trade.other.get(0).item.id);
        List<String> texts = EventsTest.drawn(panel);
        assertTrue(texts.toString(), texts.contains("Ayşe") && texts.contains("Kartal"));
        // Her earring is shown in partner cell 100.
        assertEquals(EARRING, panel.item(100).id);
        assertTrue(panel.cells.containsKey(100));

        // The countable-2 seal (bag cell 15): refused on the client, nothing sent.
        doubleTapBag(15);
        // The refusal is logged and shown on the panel. No request is pending and nothing is added
        // to our offer, so nothing reached the server.
        until(() -> logged("Bu eşya trade için uygun değil"));
        assertEquals("Bu eşya trade için uygun değil", trade.notice);
        assertTrue(EventsTest.drawn(panel).contains("Bu eşya trade için uygun değil"));
        assertNull(trade.pending);
        assertTrue(trade.own.isEmpty());

        // 5 potions: double tap bag cell 0, 5 on the keypad, Confirm.
        doubleTapBag(0);
        assertTrue(panel.amount.open);
        key("5");
        key("Confirm");
        until(() -> trade.own.size() == 1 && trade.pending == null);
        assertEquals(5, trade.own.get(0).count);
        // With all 5 potions offered, bag cell 0 shows an empty id of 0.
        assertEquals(0, panel.item(1000).id);

        offerNoah(100);
        texts = EventsTest.drawn(panel);
        // The panel shows both the 100 Noah offered and the gold left, gold - 100.
        assertTrue(texts.toString(), texts.contains("100") && texts.contains(Long.toString(gold - 100)));

        decide();
        // Completion closes the panel and returns the trade to IDLE.
        until(() -> trade.phase == TradeState.IDLE && panel.window == null);
        assertTrue(logged("Trade tamamlandı"));
        assertEquals(gold - 100, state.gold);
        int potions = 0, earrings = 0;
        // Slots 14 to 41 are the bag, counted after the trade.
        for (int slot = 14; slot < 42; slot++) {
            if (state.items[slot].id == POTION) potions += state.items[slot].count;
            if (state.items[slot].id == EARRING) earrings++;
        }
        assertEquals(0, potions);
        assertEquals(1, earrings);
        // The earring lands in slot 14, which the potions left. The seal stays in slot 29.
        assertEquals(EARRING, state.items[14].id);
        assertEquals(SEAL, state.items[29].id);
        // The server's records moved too: in a second trade Ayşe offers what she has now, Kartal's 5 potions.
        NpcHand.tapMenu(world.hud, 4);
        until(() -> trade.phase == TradeState.OPEN && trade.other.size() == 1);
        // Her new offer is the 5 potions she received, showing the server's records moved with the
        // trade.
        assertEquals(POTION, trade.other.get(0).item.id);
        assertEquals(5, trade.other.get(0).count);
    }

    @Test
    public void herInviteCancelled() {
        // The command's reply text confirms the server sent the invite.
        assertEquals("Ayşe asked Kartal for a trade", server.command("trade Kartal"));
        // An incoming invite opens the panel in the INVITE phase with accept and cancel buttons.
        until(() -> trade.phase == TradeState.INVITE && panel.window != null && panel.getWidth() > 0);
        List<String> texts = EventsTest.drawn(panel);
        assertTrue(texts.toString(), texts.contains("Takas isteğini kabul ediyor musun?"));
        assertTrue(panel.buttons.containsKey("accept"));
        press("cancel");
        // Cancelling returns to IDLE, closes the panel and logs the cancel.
        until(() -> trade.phase == TradeState.IDLE && panel.window == null);
        assertTrue(logged("Trade iptal edildi"));
        // The server let it go: she can ask again.
        assertEquals("Ayşe asked Kartal for a trade", server.command("trade Kartal"));
        until(() -> trade.phase == TradeState.INVITE && panel.window != null && panel.getWidth() > 0);
        // Accepting the second invite opens the trade with her one item.
        press("accept");
        until(() -> trade.phase == TradeState.OPEN && trade.other.size() == 1);
    }

    @Test
    public void anOfferAfterOurConfirmCancels() {
        long gold = state.gold;
        tradeWithAyse();
        // The hold keeps her from confirming, so our decide leaves the trade open with
        // trade.decided set.
        assertEquals("Ayşe holds her trade confirmation", server.command("trade-hold"));
        offerNoah(100);
        decide();
        until(() -> trade.decided);
        // Her 50 Noah added after our confirmation cancels the whole trade.
        assertEquals("Ayşe added 50 Noah to the trade with Kartal", server.command("trade-offer Kartal"));
        until(() -> trade.phase == TradeState.IDLE && panel.window == null);
        assertTrue(logged("Trade iptal edildi"));
        // Nothing moved: her gold offer is cleared, our gold is unchanged and the potions are
        // still in slot 14.
        assertEquals(0, trade.otherGold);
        assertEquals(gold, state.gold);
        assertEquals(POTION, state.items[14].id);
        // The server has also closed the trade.
        assertEquals("Kartal has no open trade", server.command("trade-offer Kartal"));
    }

    @Test
    public void aFailedResultCancels() {
        long gold = state.gold;
        // The fill command fills the bag; slot 41, the last bag slot, holding the trousers shows
        // it is done.
        server.command("fill Kartal");
        until(() -> state.items[41].id == TROUSERS);
        tradeWithAyse();
        offerNoah(100);
        decide();
        // Her earring has no room in the full bag: 30 07 00.
        until(() -> trade.phase == TradeState.IDLE && panel.window == null);
        // The failure and the cancel are both logged.
        assertTrue(logged("Trade tamamlanamadı; boş yuva, ağırlık ve bakiye koşullarını kontrol et"));
        assertTrue(logged("Trade iptal edildi"));
        assertEquals(gold, state.gold);
        // No slot from 14 to 41 got the earring, and gold is unchanged.
        for (int slot = 14; slot < 42; slot++) assertFalse(state.items[slot].id == EARRING);
        assertEquals("Kartal has no open trade", server.command("trade-offer Kartal"));
    }

    @Test
    public void anUnansweredInviteTimesOutAfter30Seconds() {
        assertEquals("Ayşe asked Kartal for a trade", server.command("trade Kartal"));
        until(() -> trade.phase == TradeState.INVITE && panel.window != null);
        // At 29 s, with the main looper idled for 100 ms, the invite is still open.
        NpcHand.later(29);
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(TradeState.INVITE, trade.phase);
        // At 31 s the invite is cancelled and the panel closes.
        NpcHand.later(31);
        until(() -> trade.phase == TradeState.IDLE && panel.window == null);
        assertTrue(logged("Trade iptal edildi"));
        // The server dropped the invite too, so she can ask again.
        assertEquals("Ayşe asked Kartal for a trade", server.command("trade Kartal"));
    }
}
