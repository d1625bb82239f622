/*
 * The Power-Up store of one session: its category tabs, its products and the player's KC and KB
 * balance. open asks for the catalogue (once) and the balance (every time the store opens); buy asks
 * for packs of a product; accept applies the answers, a purchase's items going straight into the
 * bag. The store is also the lock PowerStorePanel takes while it reads it; every replacement of the
 * catalogue makes new Product objects, so the panel can tell that a product it shows has changed.
 * Requests go through the session the combat holds at send time; results go to the info lines.
 *
 * Packets: opcode STORE, then a sub-type; str is a u16-length string.
 *   C→S 01                                  catalogue request
 *   C→S 02                                  balance request
 *   C→S 03 u32 product u8 packs(1..28)      buy
 *   S→C 01 u16 n n × {u32 id str name} u16 m m × {u32 id u32 category u32 item u32 quantity u32 price u8 currency}
 *                                           the catalogue; currency 0 KC, 1 KB; quantity is a pack's count
 *   S→C 02 u32 kc u32 kb                    the balance
 *   S→C 03 u8 result [1: u32 kc u32 kb u8 n n × {u8 bag u32 item u16 count u16 durability}]
 *                                           a purchase: the new balance and the bag slots (0..27) it filled
 */
package org.bellaza.preview;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class PowerStore {
    static final int STORE = 0x6C;

    static final class Category {
        long id;
        String name;
    }

    static final class Product {
        long id, category, item, quantity, price;
        /** 0 KC, 1 KB. */
        int money;
        String currency() { return money == 1 ? "KB" : "KC"; }
    }

    final WorldCombat.Sender sender;
    final InfoMessages info;
    final List<Category> categories = new ArrayList<>();
    /** Products by id, in the catalogue's order. */
    final Map<Long, Product> products = new LinkedHashMap<>();
    boolean loaded, balanceKnown;
    long kc, kb;
    String notice = "";
    /** When the purchase still awaited went out; 0 when none is. */
    double buying;

    PowerStore(WorldCombat combat) {
        sender = packet -> combat.session.send(packet);
        info = combat.info;
    }

    synchronized List<Category> tabs() { return new ArrayList<>(categories); }

    /** Products of a category (-1 all) whose item name holds the search text, ignoring case. */
    synchronized List<Product> list(long category, String search, ItemCatalog items) {
        String key = search.toLowerCase(Locale.ROOT);
        List<Product> result = new ArrayList<>();
        for (Product p : products.values())
            if ((category < 0 || p.category == category) && items.name(p.item).toLowerCase(Locale.ROOT).contains(key)) result.add(p);
        return result;
    }

    /** Asks for the catalogue unless it is loaded, and for the balance. */
    synchronized void open() throws IOException {
        if (!loaded) sender.send(new KoConnection.Writer().u8(STORE).u8(1).toByteArray());
        sender.send(new KoConnection.Writer().u8(STORE).u8(2).toByteArray());
    }

    /** One purchase at a time; one unanswered for 10 s no longer holds the next back. */
    synchronized void buy(long productId, int packs) throws IOException {
        Product p = products.get(productId);
        if (p == null || packs < 1 || packs > 28) return;
        if (buying > 0 && WorldCombat.time() - buying < 10) { notice = "Önceki satın alma bekleniyor"; return; }
        if (balanceKnown && p.price * packs > (p.money == 1 ? kb : kc)) { notice = "Bakiye yetersiz"; return; }
        sender.send(new KoConnection.Writer().u8(STORE).u8(3).u32(productId).u8(packs).toByteArray());
        buying = WorldCombat.time(); notice = "Satın alınıyor…";
    }

    synchronized boolean accept(int opcode, KoConnection.Reader r, WorldSession.Snapshot s) throws IOException {
        if (opcode != STORE) return false;
        int sub = r.u8();
        if (sub == 1) {
            List<Category> tabs = new ArrayList<>();
            for (int n = r.u16(); n > 0; n--) { Category c = new Category(); c.id = r.u32(); c.name = r.string(64); tabs.add(c); }
            Map<Long, Product> list = new LinkedHashMap<>();
            for (int n = r.u16(); n > 0; n--) {
                Product p = new Product(); p.id = r.u32(); p.category = r.u32(); p.item = r.u32(); p.quantity = r.u32(); p.price = r.u32(); p.money = r.u8();
                if (p.money > 1) throw new IOException("Geçersiz mağaza ürünü");
                list.put(p.id, p);
            }
            r.end();
            categories.clear(); categories.addAll(tabs); products.clear(); products.putAll(list); loaded = true;
        } else if (sub == 2) {
            kc = r.u32(); kb = r.u32(); r.end(); balanceKnown = true;
        } else if (sub == 3) {
            if (r.u8() != 1) { r.end(); buying = 0; notice = "Satın alma reddedildi"; info.fail(notice); return true; }
            long newKc = r.u32(), newKb = r.u32();
            int n = r.u8();
            int[] bags = new int[n]; WorldSession.Item[] items = new WorldSession.Item[n];
            for (int i = 0; i < n; i++) {
                bags[i] = r.u8(); WorldSession.Item item = items[i] = new WorldSession.Item();
                item.id = r.u32(); item.count = r.u16(); item.durability = r.u16();
                if (bags[i] >= 28 || item.id == 0 || item.count < 1 || item.count > 9999) throw new IOException("Geçersiz mağaza teslimi");
            }
            r.end();
            for (int i = 0; i < n; i++) {
                WorldSession.Item before = s.items[14 + bags[i]];
                info.received(items[i].id, items[i].count - (before != null && before.id == items[i].id ? before.count : 0));
                s.items[14 + bags[i]] = items[i];
            }
            if (n > 0) s.inventoryRevision++;
            kc = newKc; kb = newKb; balanceKnown = true; buying = 0; notice = "Satın alındı";
        } else throw new IOException("Bilinmeyen mağaza cevabı " + sub);
        return true;
    }
}
