/*
 * The loot bundles of one session and LootHud's actions on them. The server announces each bundle
 * dropped in view and takes it away again; open asks for a bundle's contents (with all, the quick
 * button, everything is then taken at once), take asks for one slot, collect for every slot, and
 * close only puts the panel away. accept applies the answers: a taken item goes into the bag, or
 * Noah into the gold, with an info line and a floating loot icon. Bundles of another zone are
 * dropped as soon as the zone changes. Requests go through the session the combat holds at send
 * time; failures show as the notice and on the info lines.
 *
 * Packets: opcode LOOT, then a sub-type; positions are tenths as in the character info (y signed).
 *   C→S 03 u32 bundle                                 open
 *   C→S 04 u32 bundle u8 slot                         take one slot (0..11)
 *   S→C 01 u32 bundle u16 x u16 z u16 y               a bundle dropped in view
 *   S→C 02 u32 bundle                                 a bundle gone (emptied, expired, out of view)
 *   S→C 03 u32 bundle u8 result [1: 12 × {u32 item u16 count}]   its contents; item 0 = empty slot
 *   S→C 04 u32 bundle u8 slot u8 result [1: u32 item u8 bag u32 amount u16 durability]
 *       a slot taken: bag 0..27 with the bag slot's new count, or 255 for Noah (item 900000000)
 *       with the new gold total
 */
package org.bellaza.preview;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class AutoLoot implements LootHud.Actions {
    static final int LOOT = 0x24;
    static final long GOLD = 900_000_000L;
    /** How far away a bundle can still be opened. */
    static final float REACH = 4.5f;

    static final class Bundle {
        final long id;
        float x, y, z;
        /** Contents by server slot, known once opened. */
        long[] items = new long[12];
        int[] counts = new int[12];
        Bundle(long id) { this.id = id; }
        Bundle copy() { Bundle b = new Bundle(id); b.x = x; b.y = y; b.z = z; b.items = items.clone(); b.counts = counts.clone(); return b; }
    }

    final WorldCombat combat;
    final Map<Long, Bundle> bundles = new LinkedHashMap<>();
    /** The bundle whose panel is shown, 0 when none. */
    long opened;
    String notice = "";
    /** The bundle an open awaits and whether everything in it is then taken. */
    long opening;
    boolean all;
    /** The zone the bundles lie in. */
    int zone = -1;

    AutoLoot(WorldCombat combat) { this.combat = combat; }

    /** Drops every bundle when the player is no longer in their zone. */
    void keepZone() { if (combat.state.zone != zone) { bundles.clear(); opened = opening = 0; zone = combat.state.zone; } }

    List<Bundle> view() { keepZone(); List<Bundle> copies = new ArrayList<>(); for (Bundle b : bundles.values()) copies.add(b.copy()); return copies; }

    /** The closest bundle within reach, or null. */
    Bundle nearest(WorldSession.Snapshot s) {
        keepZone(); Bundle best = null; double distance = REACH;
        for (Bundle b : bundles.values()) { double d = Math.hypot(b.x - s.x, b.z - s.z); if (d <= distance) { best = b; distance = d; } }
        return best;
    }

    void send(KoConnection.Writer packet) {
        try { combat.session.send(packet.toByteArray()); }
        catch (IOException e) { notice = "Sunucuya ulaşılamadı"; combat.info.fail(notice); }
    }

    @Override public void open(long bundleId, boolean all) {
        if (!bundles.containsKey(bundleId) || combat.state.hp <= 0) return;
        opening = bundleId; this.all = all; notice = "Kutu açılıyor…";
        send(new KoConnection.Writer().u8(LOOT).u8(3).u32(bundleId));
    }

    @Override public void close() { opened = 0; notice = ""; }

    @Override public void collect() { Bundle b = bundles.get(opened); if (b != null) for (int i = 0; i < 12; i++) take(b, i); }

    @Override public void take(int serverSlot) { Bundle b = bundles.get(opened); if (b != null && serverSlot >= 0 && serverSlot < 12) take(b, serverSlot); }

    void take(Bundle b, int slot) { if (b.items[slot] != 0) send(new KoConnection.Writer().u8(LOOT).u8(4).u32(b.id).u8(slot)); }

    boolean accept(int opcode, KoConnection.Reader r, WorldSession.Snapshot s) throws IOException {
        if (opcode != LOOT) return false;
        keepZone();
        int sub = r.u8(); long id = r.u32();
        if (sub == 1) {
            Bundle b = new Bundle(id); b.x = r.u16() / 10f; b.z = r.u16() / 10f; b.y = (short) r.u16() / 10f; r.end();
            bundles.put(id, b);
        } else if (sub == 2) {
            r.end(); gone(id);
        } else if (sub == 3) {
            int result = r.u8(); long[] items = new long[12]; int[] counts = new int[12];
            if (result == 1) for (int i = 0; i < 12; i++) { items[i] = r.u32(); counts[i] = r.u16(); if (items[i] == 0) counts[i] = 0; }
            r.end();
            Bundle b = bundles.get(id);
            if (id != opening || b == null) return true;
            opening = 0;
            if (result != 1) { notice = "Kutu açılamadı"; combat.info.fail(notice); return true; }
            b.items = items; b.counts = counts; opened = id; notice = "";
            if (all) collect();
        } else if (sub == 4) {
            int slot = r.u8(), result = r.u8();
            if (result != 1) { r.end(); notice = "Eşya alınamadı; çanta dolu olabilir"; combat.info.fail(notice); return true; }
            long item = r.u32(); int bag = r.u8(); long amount = r.u32(); int durability = r.u16(); r.end();
            if (slot >= 12 || item == 0 || bag >= 28 && bag != 255 || (bag == 255) != (item == GOLD) || bag < 28 && (amount < 1 || amount > 9999)) throw new IOException("Geçersiz ganimet");
            Bundle b = bundles.get(id);
            if (bag == 255) { combat.info.currency(s.gold, amount, "Noah"); s.gold = amount; }
            else {
                WorldSession.Item before = s.items[14 + bag], after = new WorldSession.Item();
                after.id = item; after.count = (int) amount; after.durability = durability;
                combat.info.received(item, amount - (before != null && before.id == item ? before.count : 0));
                s.items[14 + bag] = after; s.inventoryRevision++;
            }
            combat.log.floating.loot(item);
            if (b != null) {
                b.items[slot] = 0; b.counts[slot] = 0;
                boolean empty = true; for (long left : b.items) empty &= left == 0;
                if (empty) gone(id);
            }
        } else throw new IOException("Bilinmeyen ganimet cevabı " + sub);
        return true;
    }

    void gone(long id) { bundles.remove(id); if (opened == id) opened = 0; if (opening == id) opening = 0; }
}
