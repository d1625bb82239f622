/*
 * The merchant stalls of one session: the player's own market (sell or buy) from opening through
 * editing and publishing to closing, looking into another player's stall and trading with it, and
 * the stalls in view with the prices a query brings. Each request sends a packet and records in
 * pending the sub-type it awaits; accept applies the server's answers. tick turns death, a zone
 * change or an unanswered request into a close, and a close that stays unanswered into uncertain.
 * revision increases on every visible change and epoch once per clear, so queued work from an ended
 * market can tell. Requests go through the session the combat holds at send time (a resume replaces
 * it); results are reported through the combat's info lines.
 *
 * Packets: opcode MERCHANT, then a sub-type, in hex below (31 is MerchantHud's 49). slot is a
 * listing slot 0..11, bag an inventory slot minus 14 (0..27), str a u16-length string.
 *   C→S 01 u8 mode                                    open a sell (0) or buy (1) market
 *   C→S 02 u8 slot u8 bag u32 item u16 count u32 price u8 kc   list a bag item (price in KC if kc)
 *   C→S 03 u8 slot u32 item u16 count u32 price       post a want (buy market, Noah)
 *   C→S 04 u8 slot                                    take a listing out
 *   C→S 05 str advert                                 publish the market
 *   C→S 06                                            close the own market
 *   C→S 07 u32 seller                                 look into a stall
 *   C→S 08 u32 seller u8 slot u32 item u16 count u8 bag   buy from (into bag) or sell to (from bag) it
 *   C→S 09                                            leave the stall looked at
 *   C→S 31 u32 seller                                 price query (MerchantHud's item preview)
 *   S→C 01..05 u8 result                              answers to 01..05; 1 = done
 *   S→C 06                                            own market closed
 *   S→C 07 u8 result [1: 12 × {u32 item u16 count u16 durability u32 price u8 kc}]   stall contents
 *   S→C 08 u8 result [1: settlement]                  answer to 08
 *   S→C 09                                            left the stall
 *   S→C 10 u32 seller u8 type u8 premium 12 × u32 item   a stall in view, new or changed (own too)
 *   S→C 11 u32 seller                                 a stall gone
 *   S→C 12 settlement                                 a customer traded with the own market
 *   S→C 31 u32 seller 12 × {u32 price u8 kc}          a stall's prices
 * settlement = u8 slot u16 left u32 gold u8 bag u32 item u16 count u16 durability: the count left
 * on the listing, the new Noah total, and the bag slot's new content (count 0 = empty).
 */
package org.bellaza.preview;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.bellaza.preview.PlayerScene.Player;
import org.bellaza.preview.WorldSession.Snapshot;

final class MerchantState {
    static final int MERCHANT = 0x68;
    static final int IDLE = 0, OPENING = 1, EDIT = 2, LIVE = 3, LOOKING = 4, BROWSE = 5, CLOSING = 6;

    /** A stall in view: its owner, type (0 sell, 1 buy), the items it shows and their prices once queried. */
    static final class Stall {
        final int id;
        int type;
        boolean premium;
        final long[] items = new long[12], prices = new long[12];
        final boolean[] kc = new boolean[12], priceKnown = new boolean[12];
        /** When the last price query for this stall went out. */
        double previewAt;
        Stall(int id) { this.id = id; }
    }

    /** One listing slot: the item with its listed count, the unit price, and for a sell listing its bag slot. */
    static final class Entry {
        WorldSession.Item item = new WorldSession.Item();
        long price;
        boolean kc;
        int slot = -1;
    }

    final WorldCombat.Sender sender;
    final InfoMessages info;
    final Map<Integer, Stall> stalls = new HashMap<>();
    /** The own market's listings, or those of the stall looked at; never null. */
    final Entry[] entries = new Entry[12];
    /**
     * phase is one of the constants above; mode 0 sells, 1 buys (for a stall looked at, its
     * type); peer is the seller looked at, -1 for the own market; pending the awaited sub-type.
     */
    int phase, mode, peer = -1, pending, zone, revision, epoch;
    boolean uncertain;
    String name = "", notice = "";
    double sent, previewQuery;
    /** The listing an add or want awaits, and the slot an add, want, remove or trade is for. */
    Entry awaited;
    int awaitedSlot;

    MerchantState(WorldCombat combat) {
        sender = packet -> combat.session.send(packet);
        info = combat.info;
        for (int i = 0; i < 12; i++) entries[i] = new Entry();
    }

    static KoConnection.Writer packet(int sub) { return new KoConnection.Writer().u8(MERCHANT).u8(sub); }

    /** Ground distance between the player and another. */
    static double distance(Snapshot s, Player p) { return Math.hypot(p.x - s.x, p.z - s.z); }

    /** Countable items (not kind 255) go up to the stack, at most 9999; everything else one at a time. */
    static int maxCount(WorldSession.Item item, ItemCatalog.Row row) {
        return row != null && row.countable == 1 && row.kind != 255 ? Math.min(9999, item.count) : Math.min(1, item.count);
    }

    boolean active() { return phase != IDLE || uncertain; }
    boolean editable() { return phase == EDIT && pending == 0 && !uncertain; }
    /** The own market can be closed on a move: it is being edited or is live, with nothing awaited. */
    boolean canConfirmMove() { return peer < 0 && (phase == EDIT || phase == LIVE) && pending == 0 && !uncertain; }
    int free() { for (int i = 0; i < 12; i++) if (entries[i].item.id == 0) return i; return -1; }
    boolean sourceUsed(int slot) { for (Entry e : entries) if (e.item.id != 0 && e.slot == slot) return true; return false; }
    /** Noah a buy market needs for all its wants. */
    long commitment() { long total = 0; for (Entry e : entries) if (e.item.id != 0) total += e.price * e.item.count; return total; }

    void fail(String text) { notice = text; info.fail(text); revision++; }
    void clear() {
        phase = IDLE; peer = -1; pending = 0; uncertain = false; awaited = null; notice = "";
        for (int i = 0; i < 12; i++) entries[i] = new Entry();
        epoch++; revision++;
    }
    void send(KoConnection.Writer packet, int awaits, double now, String text) throws IOException {
        sender.send(packet.toByteArray());
        pending = awaits; sent = now; notice = text; revision++;
    }

    void open(Snapshot s, int mode, double now) throws IOException {
        if (active() || s.hp <= 0 || mode < 0 || mode > 1) return;
        clear(); this.mode = mode; zone = s.zone; name = WireNames.display(s.name);
        send(packet(1).u8(mode), 1, now, "Pazar açılıyor…"); phase = OPENING;
    }

    void add(Snapshot s, int source, int target, int count, int price, boolean kc, int inventoryRevision, ItemCatalog catalog, double now) throws IOException {
        // inventoryRevision must still be the snapshot's, so an add based on an older bag is dropped.
        if (!editable() || mode != 0 || s.inventoryRevision != inventoryRevision || source < 14 || source >= 42 || target < 0
                || target >= 12 || entries[target].item.id != 0 || sourceUsed(source) || count < 1 || price < 1) return;
        WorldSession.Item item = s.items[source];
        if (item == null || item.id == 0) return;
        ItemCatalog.Row row = catalog.get(item.id);
        if (row == null || row.countable == 2 || item.flag != 0 || item.rental != 0 || item.expiration != 0) { fail("Bu eşya pazarda satılamaz"); return; }
        if (count > maxCount(item, row)) return;
        Entry e = new Entry(); e.item = item.copy(); e.item.count = count; e.price = price; e.kc = kc; e.slot = source;
        awaited = e; awaitedSlot = target;
        send(packet(2).u8(target).u8(source - 14).u32(item.id).u16(count).u32(price).u8(kc ? 1 : 0), 2, now, "Eşya onayı bekleniyor");
    }

    void want(ItemCatalog catalog, long itemId, int count, int price, int target, int revisionValue) throws IOException {
        // revisionValue must match, so a want chosen on an older view of the market is dropped.
        if (!editable() || mode != 1 || revisionValue != revision || target < 0 || target >= 12 || entries[target].item.id != 0
                || count < 1 || count > 9999 || price < 1) return;
        ItemCatalog.Row row = catalog.get(itemId);
        if (row == null || row.countable == 2) { fail("Bu eşya pazarda alınamaz"); return; }
        if ((row.countable != 1 || row.kind == 255) && count != 1) return;
        if (commitment() + (long) count * price > 2_100_000_000L) { fail("Alış toplamı Noah sınırını aşıyor"); return; }
        Entry e = new Entry(); e.item.id = itemId; e.item.count = count; e.price = price;
        awaited = e; awaitedSlot = target;
        send(packet(3).u8(target).u32(itemId).u16(count).u32(price), 3, WorldCombat.time(), "Eşya onayı bekleniyor");
    }

    void remove(int slot, double now) throws IOException {
        if (!editable() || slot < 0 || slot >= 12 || entries[slot].item.id == 0) return;
        awaitedSlot = slot;
        send(packet(4).u8(slot), 4, now, "Onay bekleniyor");
    }

    void publish(Snapshot s, String advert, int revisionValue, double now) throws IOException {
        if (!editable() || revisionValue != revision || s.hp <= 0) return;
        // Every listing has a count and a price of at least 1, so a zero total means no listing.
        if (commitment() == 0) { fail("Pazara önce eşya ekle"); return; }
        if (mode == 1 && commitment() > s.gold) { fail("Alış pazarı için Noah yetersiz"); return; }
        send(packet(5).string(advert), 5, now, "Pazar kuruluyor…");
    }

    /** Closes the own market, or leaves the stall looked at; the answer is awaited in CLOSING. */
    void close(double now) throws IOException {
        if (phase == IDLE || phase == CLOSING) return;
        sender.send(packet(peer >= 0 ? 9 : 6).toByteArray());
        phase = CLOSING; pending = peer >= 0 ? 9 : 6; sent = now; notice = "Kapatma onayı bekleniyor"; revision++;
    }

    /** The player walks off while looking into a stall: leave it. */
    void movement(double now) throws IOException { if (peer >= 0) close(now); }

    void look(Snapshot s, int actor, double now) throws IOException {
        if (active() || s.hp <= 0 || actor == s.socketId || !stalls.containsKey(actor)) return;
        Player p = TradeState.player(s, actor);
        if (p == null || p.dead != 0 || p.zone != s.zone) return;
        clear(); peer = actor; mode = stalls.get(actor).type; zone = s.zone; name = WireNames.display(p.name);
        send(packet(7).u32(actor), 7, now, "Pazar yükleniyor…"); phase = LOOKING;
    }

    /** Buys from a sell stall into a bag slot with room, or sells a plain bag item to a buy stall. */
    void transact(Snapshot s, int slot, int count, int revisionValue, int inventoryRevision, ItemCatalog catalog, double now) throws IOException {
        if (phase != BROWSE || pending != 0 || uncertain || revisionValue != revision || s.inventoryRevision != inventoryRevision
                || s.hp <= 0 || slot < 0 || slot >= 12 || count < 1) return;
        Entry e = entries[slot];
        ItemCatalog.Row row = catalog.get(e.item.id);
        if (e.item.id == 0 || count > maxCount(e.item, row)) return;
        int bag = -1;
        if (mode == 0) {
            if (!e.kc && e.price * count > s.gold) { fail("Noah yetersiz"); return; }
            boolean stack = row != null && row.countable == 1 && row.kind != 255;
            bag = NpcServiceState.purchaseSlot(s, e.item.id, stack, -1);
            if (bag < 0 || NpcServiceState.purchaseRoom(s.items[bag], e.item.id, stack) < count) { fail("Çantada yer yok"); return; }
        } else for (int i = 14; i < 42 && bag < 0; i++) {
            WorldSession.Item it = s.items[i];
            if (it != null && it.id == e.item.id && it.count >= count && it.flag == 0 && it.rental == 0 && it.expiration == 0) bag = i;
        }
        if (bag < 0) { fail("Bu eşyadan yeterince yok"); return; }
        awaitedSlot = slot;
        send(packet(8).u32(peer).u8(slot).u32(e.item.id).u16(count).u8(bag - 14), 8, now, "İşlem bekleniyor…");
    }

    void tick(Snapshot s, double now) throws IOException {
        if (!active()) return;
        // Death, a zone change or a request unanswered for 12 s closes; a close unanswered for 12 s
        // leaves the result uncertain, reported once.
        if (phase != CLOSING && (s.hp <= 0 || s.zone != zone || pending != 0 && now - sent > 12)) { close(now); return; }
        if (phase == CLOSING && now - sent > 12 && !uncertain) { uncertain = true; fail("Pazar sonucu belirsiz; eşyaları doğrulamak için yeniden giriş yap."); }
    }

    /** Reads a settlement and, when apply, moves it into the listing, the gold and the bag. */
    void settle(KoConnection.Reader r, Snapshot s, boolean apply) throws IOException {
        int slot = r.u8(), left = r.u16(); long gold = r.u32(); int bag = r.u8();
        WorldSession.Item item = new WorldSession.Item(); item.id = r.u32(); item.count = r.u16(); item.durability = r.u16(); r.end();
        if (slot >= 12 || bag >= 28 || left > 9999 || item.count > 9999) throw new IOException("Geçersiz pazar sonucu");
        if (!apply) return;
        Entry e = entries[slot]; long id = e.item.id;
        WorldSession.Item before = s.items[14 + bag];
        int had = before == null || before.id != id ? 0 : before.count;
        if (left == 0) entries[slot] = new Entry(); else e.item.count = left;
        info.currency(s.gold, gold, "Noah"); s.gold = gold;
        s.items[14 + bag] = item.count == 0 ? new WorldSession.Item() : item; s.inventoryRevision++;
        if (item.count > had) info.received(id, item.count - had); else info.removed(id, had - item.count);
        revision++;
    }

    /** Handles merchant packets by sub-type; returns false for other opcodes. */
    boolean accept(int opcode, KoConnection.Reader r, Snapshot s) throws IOException {
        if (opcode != MERCHANT) return false;
        int sub = r.u8();
        if (sub >= 1 && sub <= 5) {
            int result = r.u8(); r.end();
            if (pending != sub) return true;
            pending = 0;
            if (result != 1) {
                if (sub == 1) clear();
                awaited = null;
                fail(sub == 1 ? "Pazar açılamadı" : sub == 5 ? "Pazar kurulamadı" : "Pazar isteği reddedildi");
                return true;
            }
            if (sub == 1) { phase = EDIT; notice = mode == 0 ? "Satılacak eşyaları ekle" : "Almak istediğin eşyaları ekle"; }
            else if (sub == 4) { entries[awaitedSlot] = new Entry(); notice = ""; }
            else if (sub == 5) { phase = LIVE; notice = "Pazar açık"; info.success("Pazar kuruldu"); }
            else { entries[awaitedSlot] = awaited; awaited = null; notice = ""; }
            revision++;
        } else if (sub == 6) {
            r.end(); stalls.remove(s.socketId);
            if (peer < 0 && active()) { clear(); info.system("Pazar kapandı"); }
        } else if (sub == 7) {
            if (r.u8() != 1) { r.end(); if (pending == 7) { clear(); fail("Pazar açılamadı"); } return true; }
            Entry[] listed = new Entry[12];
            for (int i = 0; i < 12; i++) {
                Entry e = listed[i] = new Entry();
                e.item.id = r.u32(); e.item.count = r.u16(); e.item.durability = r.u16(); e.price = r.u32(); e.kc = r.u8() != 0;
                if (e.item.count > 9999) throw new IOException("Geçersiz pazar listesi");
                if (e.item.id == 0 || e.item.count == 0) listed[i] = new Entry();
            }
            r.end();
            if (pending != 7 || phase != LOOKING) return true;
            System.arraycopy(listed, 0, entries, 0, 12);
            Stall stall = stalls.get(peer);
            if (stall != null) for (int i = 0; i < 12; i++) { stall.prices[i] = entries[i].price; stall.kc[i] = entries[i].kc; stall.priceKnown[i] = true; }
            phase = BROWSE; pending = 0; notice = ""; revision++;
        } else if (sub == 8) {
            if (r.u8() != 1) { r.end(); if (pending == 8) { pending = 0; fail("Pazar işlemi yapılamadı"); } return true; }
            boolean mine = pending == 8 && phase == BROWSE;
            settle(r, s, mine);
            if (mine) { pending = 0; notice = "İşlem tamamlandı"; }
        } else if (sub == 9) {
            r.end();
            if (peer >= 0) clear();
        } else if (sub == 0x10) {
            int id = (int) r.u32(), type = r.u8(); boolean premium = r.u8() != 0;
            long[] items = new long[12];
            for (int i = 0; i < 12; i++) items[i] = r.u32();
            r.end();
            if (type > 1) throw new IOException("Geçersiz pazar türü");
            Stall stall = stalls.computeIfAbsent(id, Stall::new);
            // Changed items make the prices known for them stale.
            if (!Arrays.equals(stall.items, items)) Arrays.fill(stall.priceKnown, false);
            System.arraycopy(items, 0, stall.items, 0, 12); stall.type = type; stall.premium = premium;
        } else if (sub == 0x11) {
            int id = (int) r.u32(); r.end();
            stalls.remove(id);
            if (peer == id && active()) { clear(); info.system("Pazar kapandı"); }
        } else if (sub == 0x12) {
            settle(r, s, peer < 0 && phase == LIVE);
        } else if (sub == 0x31) {
            Stall stall = stalls.get((int) r.u32());
            long[] prices = new long[12]; boolean[] kc = new boolean[12];
            for (int i = 0; i < 12; i++) { prices[i] = r.u32(); kc[i] = r.u8() != 0; }
            r.end();
            // Only a stall that was asked takes the answer.
            if (stall == null || stall.previewAt == 0) return true;
            for (int i = 0; i < 12; i++) { stall.prices[i] = prices[i]; stall.kc[i] = kc[i]; stall.priceKnown[i] = stall.items[i] > 0; }
        } else throw new IOException("Bilinmeyen pazar cevabı " + sub);
        return true;
    }
}
