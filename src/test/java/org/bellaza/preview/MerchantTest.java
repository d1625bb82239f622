package org.bellaza.preview;

import static org.bellaza.preview.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

/** Merchant stalls: Ayşe's stall and sign, and the own market, from the launcher's login through HUD, sign and world taps. */
public class MerchantTest extends InWorldTest {
    static final long MANA = 389_014_000L, RING = 320_000_001L, CHAIN = 210_000_002L, STAFF = 113_000_001L;
    WorldSession.Snapshot state;
    NpcHand hand;
    MerchantPanel panel;
    MerchantState merchant;

    @Before
    public void inTheWorld() {
        state = world.combat.state;
        hand = new NpcHand(world);
        panel = world.hud.menus.merchantPanel;
        merchant = world.hud.session.merchant;
        NpcHand.clearSkillBox(server, world.combat);
        until(() -> state.players.size() == 1 && world.hud.getWidth() > 0);
    }

    /**
     * Taps the point (u, v) of a sign's 180-wide frame where the stand-in draws it: the card's
     * bounds {.., width, height, yOffset, ..} centred on the owner's name point, moved by yOffset.
     */
    void tapSign(int id, float u, float v) {
        MerchantHud.Sign sign = panel.world.signs.get(id);
        // The sign's place values as MerchantHud.Sign.upload gives them (worldCardBounds holds the latest card, maybe a loot card).
        float s = GameSettings.merchantSize(world) / 100f, h = (sign.stall.premium ? 113 : 72) * s;
        float[] b = {0, 0, 0, 150 * s, h, -h + 30, 0};
        float[] at = InViewTest.label(id == state.socketId ? -1 : id);
        View view = ((ViewGroup) world.hud.getParent()).getChildAt(0);
        float height = Math.max(576f, 1024f * view.getHeight() / view.getWidth());
        float x = at[0] * 1024 - b[3] / 2 + u * b[3] / 180, y = at[1] * height + b[5] - b[4] / 2 + v * b[4] / (sign.stall.premium ? 135 : 86);
        hand.tapWorld(x / 1024, y / height);
    }

    void tapSign(int id, RectF zone) { tapSign(id, zone.centerX(), zone.centerY()); }

    /** Waits for Ayşe's stall and its sign, uploaded to the engine. */
    static void herSign(WorldActivity world) {
        MerchantPanel panel = world.hud.menus.merchantPanel;
        until(() -> world.hud.session.merchant.stalls.containsKey(9001) && panel.world.signs.containsKey(9001) && panel.world.signs.get(9001).uploaded);
    }

    void draw() {
        panel.draw(new Canvas(Bitmap.createBitmap(Math.max(1, panel.getWidth()), Math.max(1, panel.getHeight()), Bitmap.Config.ARGB_8888)));
    }

    List<String> texts() { return EventsTest.drawn(panel); }

    /** A tap at a point of the panel's 712 x 608 design space, drawn first as the user sees it. */
    void tapAt(float x, float y) {
        Screens.tap(panel, x, y, MerchantPanel.W, MerchantPanel.H);
    }

    void tap(RectF rect) { tapAt(rect.centerX(), rect.centerY()); }

    void press(String button) {
        draw();
        RectF rect = panel.buttons.get(button);
        assertNotNull(button + " not in " + panel.buttons.keySet(), rect);
        tap(rect);
    }

    void cell(int slot) {
        draw();
        RectF rect = panel.cells.get(slot);
        assertNotNull(slot + " not in " + panel.cells.keySet(), rect);
        tap(rect);
    }

    void doubleTap(int slot) { cell(slot); cell(slot); }

    /** Presses a key of the amount prompt the panel draws over itself. */
    void key(String key) {
        draw();
        RectF rect = panel.amount.keys.get(key);
        assertNotNull(key + " not in " + panel.amount.keys.keySet(), rect);
        tap(rect);
    }

    void type(String digits) {
        until(() -> panel.amount.open);
        key("Clear");
        for (char c : digits.toCharArray()) key(String.valueOf(c));
        key("Confirm");
    }

    void confirm() {
        until(() -> panel.amount.open);
        key("Confirm");
    }

    /** Opens Pazar from the HUD, picks Sell Merchant and waits for the market to be editable. */
    void openSellMarket() {
        NpcHand.tapMenu(world.hud, 5);
        until(() -> panel.window != null && panel.choice && panel.getWidth() > 0);
        assertTrue(texts().contains("Sell Merchant"));
        press("sell");
        until(() -> merchant.phase == MerchantState.EDIT && merchant.editable());
        assertEquals("Satılacak eşyaları ekle", merchant.notice);
    }

    /** Lists a bag slot (14..41) for a unit price, in the currency the panel's currency button shows. */
    void list(int bagSlot, String price) {
        int before = count();
        doubleTap(1000 + bagSlot - 14);
        type(price);
        confirm();
        until(() -> count() == before + 1 && merchant.pending == 0);
    }

    int count() {
        int n = 0;
        for (MerchantState.Entry e : merchant.entries) if (e.item.id != 0) n++;
        return n;
    }

    @Test
    public void aStallBoughtFrom() {
        herSign(world);
        float[] at = InViewTest.label(9001);
        hand.tapWorld(at[0], at[1]);
        until(() -> merchant.phase == MerchantState.BROWSE && panel.window != null && panel.getWidth() > 0);
        // Her two listings: 10 Mana İksiri for 20 Noah each and a Gümüş Yüzük for 5 KC.
        assertEquals(2, count());
        assertEquals(MANA, merchant.entries[0].item.id);
        assertEquals(10, merchant.entries[0].item.count);
        assertEquals(RING, merchant.entries[1].item.id);
        assertTrue(merchant.entries[1].kc);
        draw();
        assertTrue(panel.cells.keySet().toString(), panel.cells.containsKey(0) && panel.cells.containsKey(1));
        assertTrue(texts().toString(), texts().stream().anyMatch(t -> t.contains("Ayşe")));
        // A tap on the first shows its price; "Satın al" asks how many: 2.
        cell(0);
        assertTrue(panel.tooltip.lines.get(0).text, panel.tooltip.lines.get(0).text.contains("20"));
        assertEquals("Satın al", panel.actionLabel());
        draw();
        assertFalse(panel.tipAction.isEmpty());
        tap(new RectF(panel.tipAction));
        type("2");
        until(() -> state.items[18].id == MANA && state.items[18].count == 2);
        assertEquals(1960, state.gold);
        assertEquals(8, merchant.entries[0].item.count);
        assertEquals("İşlem tamamlandı", merchant.notice);
        // Closing the panel leaves the stall.
        press("close");
        confirm();
        until(() -> merchant.phase == MerchantState.IDLE && panel.window == null);
        // The server's bag agrees.
        NpcHand.tapMenu(world.hud, 0);
        until(() -> world.hud.menus.page != null);
        assertEquals(MANA, state.items[18].id);
    }

    @Test
    public void anOwnMarketPublishedAndClosed() {
        openSellMarket();
        list(15, "500");
        press("currency");
        assertTrue(panel.kc);
        list(16, "7");
        assertEquals(CHAIN, merchant.entries[0].item.id);
        assertEquals(500, merchant.entries[0].price);
        assertFalse(merchant.entries[0].kc);
        assertEquals(STAFF, merchant.entries[1].item.id);
        assertEquals(7, merchant.entries[1].price);
        assertTrue(merchant.entries[1].kc);
        press("advert");
        until(() -> panel.editor != null && panel.editor.isShowing());
        Screens.field(panel.editor.getWindow().getDecorView()).setText("Ucuz zırh");
        panel.editor.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        press("publish");
        confirm();
        // Published: the panel folds away and his own sign stands over him.
        until(() -> merchant.phase == MerchantState.LIVE && panel.window == null);
        int self = state.socketId;
        until(() -> merchant.stalls.containsKey(self) && panel.world.signs.containsKey(self) && panel.world.signs.get(self).uploaded);
        assertEquals(CHAIN, merchant.stalls.get(self).items[0]);
        assertEquals(STAFF, merchant.stalls.get(self).items[1]);
        assertEquals(7, NativeWorld.worldCardBounds().length);
        MerchantHud.Sign sign = panel.world.signs.get(self);
        assertTrue(sign.own());
        // His own item slot previews his own listing with its local price, asking nobody.
        tapSign(self, sign.itemRect(0));
        until(() -> panel.world.preview != null && panel.world.preview.actor == self && panel.world.previewWindow.isShowing());
        until(() -> EventsTest.drawn(panel.world.preview).contains("Birim: 500 Noah"));
        panel.world.closePreview();
        // The Close zone: 68 06, the stand-in confirms, the market is idle and the sign is gone.
        RectF close = sign.secondButton();
        assertFalse(close.toString(), close.isEmpty());
        tapSign(self, close);
        until(() -> merchant.phase == MerchantState.IDLE && merchant.pending == 0 && !merchant.stalls.containsKey(self)
                && !panel.world.signs.containsKey(self) && panel.window == null);
        // The listed items never left the bag.
        assertEquals(CHAIN, state.items[15].id);
        assertEquals(STAFF, state.items[16].id);
    }

    @Test
    public void itemSlotsOfHerSignPreviewWithPrices() {
        herSign(world);
        MerchantState.Stall stall = merchant.stalls.get(9001);
        assertFalse(stall.priceKnown[0] || stall.priceKnown[1]);
        MerchantHud.Sign sign = panel.world.signs.get(9001);
        // Slot 0 of her sign: the preview dialog opens and asks her prices (68 31) by itself.
        tapSign(9001, sign.itemRect(0));
        until(() -> panel.world.preview != null && panel.world.preview.actor == 9001 && panel.world.preview.slot == 0
                && panel.world.previewWindow != null && panel.world.previewWindow.isShowing());
        assertEquals(MANA, panel.world.preview.itemId);
        until(() -> stall.priceKnown[0] && stall.prices[0] == 20 && !stall.kc[0] && stall.priceKnown[1] && stall.prices[1] == 5 && stall.kc[1]);
        assertTrue(stall.previewAt > 0);
        until(() -> EventsTest.drawn(panel.world.preview).contains("Birim: 20 Noah"));
        // Slot 1: the ring, for 5 KC.
        tapSign(9001, sign.itemRect(1));
        until(() -> panel.world.preview != null && panel.world.preview.slot == 1 && panel.world.previewWindow.isShowing()
                && stall.priceKnown[1]);
        assertEquals(RING, panel.world.preview.itemId);
        until(() -> EventsTest.drawn(panel.world.preview).contains("Birim: 5 KC"));
        // Whisper opens a whisper to her; the panel stays shut.
        tapSign(9001, sign.secondButton());
        until(() -> "Ayşe".equals(world.hud.menus.whispers.target));
        assertEquals(MerchantState.IDLE, merchant.phase);
        world.hud.menus.whispers.window.dismiss();
        ShadowLooper.idleMainLooper();
        // Open looks into her stall.
        tapSign(9001, sign.live.hit("open", new RectF(0, 18, 90, 40)));
        until(() -> merchant.phase == MerchantState.BROWSE && panel.window != null && panel.getWidth() > 0);
        assertEquals(2, count());
        until(() -> panel.world.preview == null);
    }

    @Test
    public void aBagSlotListedTwiceIsRefused() throws Exception {
        openSellMarket();
        list(15, "500");
        // Listed already: the cell is ticked, and another double tap or a drag asks nothing.
        assertTrue(texts().contains("✓"));
        doubleTap(1001);
        assertFalse(panel.amount.open);
        assertEquals(1, count());
        // The stand-in refuses it too, when a request lists the same bag slot again.
        world.npcWork.add((s, ui) -> ui.merchant.send(MerchantState.packet(2).u8(3).u8(1).u32(CHAIN).u16(1).u32(100).u8(0), 2, WorldCombat.time(), ""));
        until(() -> "Pazar isteği reddedildi".equals(merchant.notice) && merchant.pending == 0);
        assertEquals(1, count());
        assertEquals(0, merchant.entries[3].item.id);
    }
}
