/*
 * Drives the inventory page in a world entered through the launcher, against a server: equipping,
 * using, moving and trashing items by tap and drag, hiding a cosmetic, exchanging a chest for a
 * reward, and refused actions. Each action draws the page first so slot and button rects are
 * current, taps in page units that send() scales to view pixels, then waits on the session
 * snapshot. settled() waits for inventoryBusy to clear, so each step begins after the previous
 * request is answered.
 */
package org.bellaza.preview;

import static org.bellaza.preview.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

/** Envanter and item exchange against the stand-in's Kartal. */
public class InventoryTest extends InWorldTest {
    GameMenus.Page page;
    InventoryPanel panel;

    WorldSession.Snapshot state() {
        return world.combat.state;
    }

    /** Opens Envanter from the HUD's menu button, once the server has listed the chest. */
    @Before
    public void openInventory() {
        until(() -> world.hud.getWidth() > 0 && world.hud.session.exchange.type(700000001L) == 1);
        // button(0, ...) is in a space 1024 wide; the HUD height divided by its scale gives the
        // height that goes with it.
        RectF button = world.hud.button(0, world.hud.getHeight() / world.hud.scale());
        Screens.tap(world.hud, button.centerX(), button.centerY(), 1024, world.hud.getHeight() / world.hud.scale());
        page = world.hud.menus.page;
        assertEquals("Envanter", page.getContentDescription());
        panel = page.inventoryPanel;
    }

    void draw() {
        // At least 1 pixel per side, because Bitmap.createBitmap rejects a zero width or height.
        page.draw(new Canvas(Bitmap.createBitmap(Math.max(1, page.getWidth()), Math.max(1, page.getHeight()), Bitmap.Config.ARGB_8888)));
    }

    void tap(RectF rect) {
        Screens.tap(page, rect.centerX(), rect.centerY(), page.width, page.height);
    }

    /** Selects the slot, then presses the tooltip's action button (Equip, Unequip, Use or View). */
    void act(int slot) {
        draw();
        tap(new RectF(page.slots.get(slot)));
        assertEquals(slot, panel.selected);
        // The tap has to select the slot before this draw places the tooltip's button,
        // panel.equip, for it.
        draw();
        tap(new RectF(panel.equip));
    }

    /** Puts the finger down on a slot and drags it to (x, y); up() ends it. */
    void drag(int slot, float x, float y) {
        draw();
        RectF from = page.slots.get(slot);
        send(MotionEvent.ACTION_DOWN, from.centerX(), from.centerY());
        // Four moves in equal quarters bring the finger to (x, y): from x 100 to 200 they land at
        // 125, 150, 175 and 200.
        for (int i = 1; i <= 4; i++)
            send(MotionEvent.ACTION_MOVE, from.centerX() + (x - from.centerX()) * i / 4, from.centerY() + (y - from.centerY()) * i / 4);
    }

    void up(float x, float y) {
        send(MotionEvent.ACTION_UP, x, y);
        ShadowLooper.idleMainLooper();
    }

    void send(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Page units are scaled by real size over page size, so on a page 1000 pixels wide with
        // width 500 every x doubles.
        MotionEvent event = MotionEvent.obtain(now, now, action, x * page.getWidth() / page.width, y * page.getHeight() / page.height, 0);
        page.dispatchTouchEvent(event);
        event.recycle();
    }

    void settled() {
        until(() -> !state().inventoryBusy);
    }

    @Test
    public void equipsUnequipsUsesMovesTrashesAndHides() {
        assertEquals(395, state().weight);
        act(15);
        // The item from slot 15 goes on in slot 4, and the one it replaces comes back to slot 15.
        until(() -> state().items[4].id == 210000002L);
        assertEquals(210000001L, state().items[15].id);
        settled();
        act(1);
        until(() -> state().items[1].id == 0);
        settled();
        act(14);
        // Using one item from slot 14 leaves a count of 4.
        until(() -> state().items[14].count == 4);
        settled();

        RectF to = page.slots.get(25);
        drag(14, to.centerX(), to.centerY());
        up(to.centerX(), to.centerY());
        until(() -> state().items[25].id == 389010000L && state().items[14].id == 0);
        settled();
        RectF trash = new RectF(panel.trash);
        drag(16, trash.centerX(), trash.centerY());
        up(trash.centerX(), trash.centerY());
        assertNotNull(panel.trashConfirmation);
        ((StudioMessagePanel) Screens.dialogContent()).action.accept(1);
        until(() -> state().items[16].id == 0);

        draw();
        tap(new RectF(panel.arrow));
        assertTrue(panel.foldout.window.isShowing());
        int hidden = GameSettings.hidden(world);
        draw();
        tap(panel.cospre.hit("hide-43"));
        // Hiding cosmetic 43 adds its bit to the stored mask and leaves earlier bits as they were.
        assertEquals(hidden | GameSettings.cosmeticBit(43), GameSettings.hidden(world));
        draw();
        tap(new RectF(panel.tabs[1]));
        assertEquals(1, panel.bagPage);
        draw();
        tap(new RectF(panel.tabs[0]));
        assertEquals(0, panel.bagPage);
    }

    @Test
    public void aManaPotionGivesBackTheMpASkillTook() {
        // Rüzgar Adımı from bar slot 1: 30 MP go.
        int mp = state().mp;
        CombatHud hud = world.hud;
        RectF skill = hud.slot(1);
        Screens.tap(hud, skill.centerX(), skill.centerY(), 1024, hud.drawHeight);
        until(() -> state().mp == mp - 30);
        // Envanter shut, the loot beside the start collected: 3 Mana İksiri in slot 19.
        hud.menus.close();
        until(() -> !hud.loot.cardKeys.isEmpty());
        double[] card = NativeWorld.lootLabels();
        new NpcHand(world).tapWorld((float) card[1], (float) card[2]);
        until(() -> hud.loot.shown != null && hud.loot.window.isShowing());
        InViewTest.tapLoot(hud.loot, "collect");
        until(() -> state().items[19].id == 389014000L && state().items[19].count == 3);
        // Used from Envanter's bag: one fewer, and the MP is back.
        openInventory();
        act(19);
        until(() -> state().items[19].count == 2 && state().mp == mp);
    }

    @Test
    public void exchangesTheChestForAChosenReward() {
        act(17);
        InventoryExchangePanel exchange = panel.exchangePanel;
        assertTrue(exchange.open);
        until(() -> world.hud.session.exchange.preview(700000001L) != null);
        assertEquals(3, world.hud.session.exchange.preview(700000001L).rewards.size());
        draw();
        tap(new RectF(exchange.exchange));
        // Pressing exchange before any reward cell is tapped sets this message and leaves the
        // chest in place.
        assertEquals("Önce bir ödül seç", world.hud.session.exchange.message());
        draw();
        tap(new RectF(exchange.cells.get(320000001L)));
        draw();
        tap(new RectF(exchange.exchange));
        until(() -> state().items[17].id == 0 && !world.hud.session.exchange.busy());
        boolean ring = false;
        // The reward may land in any bag slot, so slots 14 through 41 are all searched.
        for (int slot = 14; slot < 42; slot++) ring |= state().items[slot].id == 320000001L;
        assertTrue(ring);
    }

    @Test
    public void refusesTheStaffAStaleDragAndAnExchangeIntoAFullBag() {
        act(16);
        assertEquals("Bu eşya yalnızca Mage için", world.hud.session.notice);
        // A refusal by class does not leave the inventory marked busy.
        assertFalse(state().inventoryBusy);
        // The next request clears the refusal: the chain armour goes on.
        act(15);
        until(() -> state().items[4].id == 210000002L);
        assertEquals("", world.hud.session.notice);
        settled();

        RectF trash = new RectF(panel.trash);
        drag(15, trash.centerX(), trash.centerY());
        // The server changes the inventory while the finger is still down, so the drop on the
        // trash is refused as stale and no confirmation opens.
        server.command("fill Kartal");
        until(() -> state().items[41].id == 220000001L);
        up(trash.centerX(), trash.centerY());
        assertEquals("Eşya değişti; tekrar sürükle", world.hud.session.notice);
        assertEquals(null, panel.trashConfirmation);

        int revision = state().inventoryRevision;
        // The revision is current, yet the exchange into the bag filled above is cancelled and the
        // chest stays in slot 17.
        world.hud.menus.actions.rightView(17, 700000001L, revision);
        until(() -> world.hud.session.exchange.preview(700000001L) != null);
        world.hud.menus.actions.rightExchange(17, 700000001L, revision, 310000001L);
        until(() -> !world.hud.session.exchange.busy());
        assertEquals("İşlem iptal edildi", world.hud.session.exchange.message());
        assertEquals(700000001L, state().items[17].id);
    }
}
