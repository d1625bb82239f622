package org.bellaza.preview;

import static org.bellaza.preview.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;

import java.util.List;

import org.junit.Test;

/** The Power-Up store from the right-top P shortcut, from the program's start. */
public class StoreTest extends InWorldTest {

    /** Taps the store at this point of its 880 x 434 design space, drawing it first as the user sees it. */
    static void tapStore(PowerStorePanel store, float x, float y) {
        Screens.tap(store, x, y, PowerStorePanel.WIDTH, PowerStorePanel.HEIGHT);
        Screens.until(() -> true);
    }

    static void tapControl(PowerStorePanel store, String uid) {
        EventsTest.drawn(store);
        RectF r = store.controls.get(uid);
        assertTrue("no control " + uid + " in " + store.controls.keySet(), r != null);
        tapStore(store, r.centerX(), r.centerY());
    }

    static void tapBuy(PowerStorePanel store, long product) {
        EventsTest.drawn(store);
        RectF r = store.buys.get(product);
        assertTrue("no buy button for " + product + " in " + store.buys.keySet(), r != null);
        tapStore(store, r.centerX(), r.centerY());
    }

    /** Taps a key of the amount prompt, which the store draws shifted by (84, -100). */
    static void tapAmount(PowerStorePanel store, String key) {
        EventsTest.drawn(store);
        RectF r = store.amount.keys.get(key);
        assertTrue("no amount key " + key + " in " + store.amount.keys.keySet(), r != null);
        tapStore(store, r.centerX() + 84, r.centerY() - 100);
    }

    static String texts(PowerStorePanel store) {
        return String.join("|", EventsTest.drawn(store));
    }

    @Test
    public void storePurchaseAndChangedProduct() {
        CombatHud hud = world.hud;
        WorldSession.Snapshot state = world.combat.state;
        PowerStore data = hud.session.store;
        NpcHand.clearSkillBox(server, world.combat);
        until(() -> hud.getWidth() > 0 && hud.vitalShortcuts != null && hud.vitalShortcuts.scale > 0.1f);
        VitalShortcuts shortcuts = hud.vitalShortcuts;
        // The P shortcut: right-top shortcut slot 0.
        RectF p = shortcuts.bounds(0);
        InViewTest.tap(shortcuts, p.centerX() * shortcuts.scale, p.centerY() * shortcuts.scale);
        PowerStorePanel store = hud.menus.storePanel;
        until(() -> store.window != null && store.getWidth() > 0 && data.loaded && data.balanceKnown);
        String shown = texts(store);
        assertTrue(shown, shown.contains("1000 KC · 300 KB"));
        assertTrue(shown, shown.contains("Güçlendirme") && shown.contains("Tüketim"));
        List<PowerStore.Category> tabs = data.tabs();
        assertEquals(2, tabs.size());

        // Tab Güçlendirme, the first card (Deneyim Parşömeni, 30 KC a pack): 2 packs.
        tapControl(store, "tab-0");
        assertEquals(1L, store.category);
        shown = texts(store);
        assertTrue(shown, shown.contains("Deneyim Parşömeni") && shown.contains("30 KC") && !shown.contains("Mana İksiri"));
        tapBuy(store, 1L);
        until(() -> store.amount.open);
        tapAmount(store, "2");
        assertEquals(2, store.amount.count);
        tapAmount(store, "Confirm");
        until(() -> data.kc == 940 && "Satın alındı".equals(data.notice));
        until(() -> state.items[38].id == 379301000L && state.items[38].count == 2);
        shown = texts(store);
        assertTrue(shown, shown.contains("940 KC · 300 KB") && shown.contains("Satın alındı"));

        // Tab Tüketim: 2 packs of 10 Mana İksiri for KB.
        tapControl(store, "tab-1");
        shown = texts(store);
        assertTrue(shown, shown.contains("Mana İksiri") && shown.contains("25 KB") && !shown.contains("Deneyim Parşömeni"));
        tapBuy(store, 3L);
        until(() -> store.amount.open);
        tapAmount(store, "2");
        tapAmount(store, "Confirm");
        until(() -> data.kb == 250 && state.items[39].id == 389014000L && state.items[39].count == 20);

        // A changed product: the prompt is open when the server's new catalogue comes.
        tapControl(store, "tab-0");
        tapBuy(store, 1L);
        until(() -> store.amount.open);
        PowerStore.Product before = data.products.get(1L);
        server.command("store-change Kartal");
        until(() -> data.products.get(1L) != before && data.products.get(1L).price == 40);
        tapAmount(store, "Confirm");
        until(() -> "Ürün değişti; tekrar seç".equals(data.notice));
        shown = texts(store);
        assertTrue(shown, shown.contains("Ürün değişti; tekrar seç") && shown.contains("40 KC") && shown.contains("940 KC · 250 KB"));
        // Nothing was bought; chosen again, it sells at the new price.
        tapBuy(store, 1L);
        until(() -> store.amount.open);
        tapAmount(store, "Confirm");
        until(() -> data.kc == 900 && state.items[38].count == 3);

        // Closed with its close button (and the P shortcut opens it again).
        tapControl(store, "close");
        until(() -> store.window == null);
        InViewTest.tap(shortcuts, p.centerX() * shortcuts.scale, p.centerY() * shortcuts.scale);
        until(() -> store.window != null);
        InViewTest.tap(shortcuts, p.centerX() * shortcuts.scale, p.centerY() * shortcuts.scale);
        until(() -> store.window == null);
    }
}
