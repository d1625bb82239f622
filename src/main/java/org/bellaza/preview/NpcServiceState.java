/*
 * Runs the client side of one NPC conversation: opening the NPC, picking dialog choices, quests,
 * buying, selling and repairing. Each request sets `pending` to a nonzero code and stamps `sent`,
 * and `busy()` then blocks further requests. Server packets reach `openPacket` and `accept`, which
 * clear `pending`, set `mode` and bump `revision`/`screenRevision`. Trade and repair replies are
 * applied to the inventory snapshot only if the target slot still equals the `before` copy taken
 * when the request went out. `tick` must be called regularly; it turns a reply missing for over 12
 * seconds into a failure.
 */
package org.bellaza.preview;

import java.io.IOException;

final class NpcServiceState {
    final WorldCombat.Sender sender;
    /**
     * `pending` is 0 when idle, 1 for a buy, 2 for a sell, 3 for a repair and 4 for any other
     * awaited NPC reply; `mode` selects the dialog screen the replies lead to.
     */
    int npc, proto, type, zone, mode, revision, flag, pending;
    long group, item;
    double sent;
    boolean uncertain;
    /**
     * Request context kept until the reply arrives: `slot`, `count` and `maxDurability` describe
     * the item change to apply on success.
     */
    int slot, count, maxDurability, repairRevision, screenRevision;
    boolean repairSucceeded;
    Runnable itemSound = () -> {};
    WorldSession.Item before;
    InfoMessages info = InfoMessages.NONE;
    String lua = "", notice = "";
    /**
     * Twelve choice slots filled by the 0x55 dialog reply; `choose` only sends a choice whose
     * value is positive.
     */
    int[] choices = new int[12], speech = new int[0];
    long[] rewardIds = new long[0], rewardCounts = new long[0];
    int header, questId = -1, selectedReward = -1;
    NpcServiceState(WorldCombat.Sender sender) { this.sender = sender; }
    void fail(String message) { notice = message; info.fail(message); }
    /**
     * `uncertain` also counts as busy, so once a trade or repair has timed out, nothing new can
     * start until `reset` clears it.
     */
    boolean busy() { return pending != 0 || uncertain; }
    /**
     * Bumping `revision` lets observers notice the closed state.
     */
    void reset() { npc = 0; mode = 0; pending = 0; uncertain = false; revision++; }
    /**
     * Example: a sell sent at 100.0 and still pending at 112.5 sets `uncertain`, because the item
     * change may have gone through. A timed-out code 4 only reports that no reply came and leaves
     * the state usable.
     */
    void tick(double now) { if (pending != 0 && now - sent > 12) { uncertain = pending == 1 || pending == 2 || pending == 3; pending = 0; fail(uncertain ? "İşlem yanıtı belirsiz. Eşyaları doğrulamak için yeniden giriş yap." : "NPC yanıtı gelmedi"); revision++; } }
    /**
     * Clears the quest, reward and trade-group state of any previous NPC before sending the target
     * packet and then the open request.
     */
    void open(int id, int prototype, int npcType, int zoneId, double now) throws IOException { if (busy()) return; npc = id; proto = prototype; type = npcType; zone = zoneId; mode = 0; group = 0; questId = -1; rewardIds = rewardCounts = new long[0]; selectedReward = -1; notice = "Yanıt bekleniyor…"; pending = 4; sent = now; sender.send(CombatWire.target(id)); sender.send(new KoConnection.Writer().u8(0x20).u8(1).u16(id).u32(0).toByteArray()); }
    /**
     * The reward index goes out only when the dialog flag is 5 and a reward was picked; otherwise
     * 255 is sent.
     */
    void choose(int local, double now) throws IOException { if (busy() || local < 0 || local >= 12 || choices[local] <= 0) return; pending = 4; sent = now; sender.send(new KoConnection.Writer().u8(0x55).u8(local).string1(lua).u8(flag == 5 && selectedReward >= 0 ? selectedReward : 255).toByteArray()); }
    /**
     * Returns how many units fit in a slot. An empty slot takes 9998 stackable units or 1 other
     * item. An occupied slot takes more only for a plain stack of the same id, e.g. count 9990
     * leaves 9. Every other occupied slot returns 0.
     */
    static int purchaseRoom(WorldSession.Item existing, long itemId, boolean stackable) { if (existing == null || existing.id == 0) return stackable ? 9998 : 1; return stackable && existing.id == itemId && existing.flag == 0 && existing.rental == 0 && existing.expiration == 0 && existing.unique == 0 && existing.sealedName.isEmpty() ? Math.max(0, Math.min(9998, 9999 - existing.count)) : 0; }
    /**
     * Searches only inventory slots 14..41 and returns -1 when nothing fits.
     */
    static int purchaseSlot(WorldSession.Snapshot snapshot, long itemId, boolean stackable, int preferredSlot) {
        // An occupied preferred slot without room fails; otherwise an open stack wins, then the preferred empty slot, then the first empty one.
        if (preferredSlot >= 14 && preferredSlot < 42 && !ItemCatalog.empty(snapshot, preferredSlot) && purchaseRoom(snapshot.items[preferredSlot], itemId, stackable) == 0) return -1;
        if (stackable) for (int i = 14; i < 42; i++) if (!ItemCatalog.empty(snapshot, i) && purchaseRoom(snapshot.items[i], itemId, true) > 0) return i;
        if (preferredSlot >= 14 && preferredSlot < 42 && ItemCatalog.empty(snapshot, preferredSlot)) return preferredSlot;
        for (int i = 14; i < 42; i++) if (ItemCatalog.empty(snapshot, i)) return i;
        return -1;
    }
    /**
     * Passes `preserveMetadata` as false, so `purchaseRoom` treats the item as non-stackable and a
     * buy only goes through into an empty slot.
     */
    void trade(WorldSession.Snapshot snapshot, boolean buying, int local, long itemId, int quantity, int discount, int wrapId, int max, double now) throws IOException { trade(snapshot, buying, local, itemId, quantity, discount, wrapId, max, false, now); }
    void trade(WorldSession.Snapshot snapshot, boolean buying, int local, long itemId, int quantity, int discount, int wrapId, int max, boolean preserveMetadata, double now) throws IOException {
        // `quantity` is limited to 1..9998. A zero `group` means no trade list
        // has been opened yet.
        if (busy() || local < 14 || local >= 42 || quantity < 1 || quantity >= 9999 || group == 0) return;
        // A buy needs room for the whole quantity; a sell needs the same id with at least that
        // many units.
        WorldSession.Item current = snapshot.items[local]; if (current == null) current = new WorldSession.Item(); if (buying ? (current.id != 0 && purchaseRoom(current, itemId, preserveMetadata) < quantity) : current.id != itemId || current.count < quantity) { fail(buying ? "Eşya yığını uygun değil veya kapasitesi dolu" : "Eşya değişti"); return; }
        // `before` is a copy, so the reply handler can tell whether the slot changed in the
        // meantime.
        slot = local; item = itemId; count = quantity; before = current.copy(); maxDurability = max; pending = buying ? 1 : 2; sent = now;
        // The pending code 1 or 2 also serves as the buy/sell byte, and the slot is sent relative
        // to the first inventory slot 14.
        KoConnection.Writer writer = new KoConnection.Writer().u8(0x21).u8(pending).u32(group).u32(npc).u8(1).u32(itemId).u8(local - 14).u16(quantity);
        if (buying) writer.u8(discount).u8(wrapId);
        sender.send(writer.toByteArray()); notice = "İşlem bekleniyor…";
    }
    /**
     * Slots 0..13 are sent as area 1 with their own index, and 14..41 as area 2 with an index
     * counted from 14.
     */
    void repair(WorldSession.Snapshot snapshot, int local, int max, double now) throws IOException {
        if (busy() || local < 0 || local >= 42 || snapshot.items[local] == null || snapshot.items[local].id == 0) return;
        slot = local; before = snapshot.items[local].copy(); maxDurability = max; pending = 3; sent = now;
        sender.send(new KoConnection.Writer().u8(0x3b).u8(local < 14 ? 1 : 2).u8(local >= 14 ? local - 14 : local).u32(npc).u32(before.id).toByteArray());
    }
    /**
     * Returns true when a packet was consumed. The quest-start form of command 100 still returns
     * false, so another handler sees it too.
     */
    boolean openPacket(int command, KoConnection.Reader reader) throws IOException {
        // Matches exactly four bytes beginning with 2; the quest id is read little-endian from the
        // next two bytes without moving the reader.
        if (command == 100 && reader.remaining() == 4 && (reader.data[reader.offset] & 0xff) == 2) {
            int quest = reader.data[reader.offset + 1] & 0xff | (reader.data[reader.offset + 2] & 0xff) << 8;
            // Only a start for the quest this state asked for ends the wait.
            if (pending == 4 && quest == questId) { pending = 0; notice = ""; mode = 10; revision++; screenRevision++; }
            return false;
        }
        if (command == 100 && reader.remaining() > 0 && (reader.data[reader.offset] & 0xff) == 10) {
            // Only 64 or 80 bytes are accepted, which is 8 or 10 id/count pairs of 4+4 bytes.
            reader.u8(); if (reader.remaining() != 64 && reader.remaining() != 80) throw new IOException("Geçersiz görev ödülü listesi");
            long[] ids = new long[reader.remaining() / 8]; long[] counts = new long[ids.length];
            for (int i = 0; i < ids.length; i++) { ids[i] = reader.u32(); counts[i] = reader.u32(); } reader.end();
            // The list is consumed even with no NPC open, but it is stored only while one is open.
            if (npc != 0) { rewardIds = ids; rewardCounts = counts; selectedReward = -1; revision++; } return true;
        }
        if (command == 0x3c && reader.remaining() == 1 && (reader.data[reader.offset] & 0xff) == 0x1b) {
            reader.u8(); reader.end(); if (npc != 0) { pending = 0; mode = 11; screenRevision++; revision++; } return true;
        }
        if (command == 100 && reader.remaining() > 0 && (reader.data[reader.offset] & 0xff) == 7) {
            reader.u8(); int value = (int) reader.u32(); int responder = reader.u16(); reader.end();
            // The header is accepted only from the prototype that was opened.
            if (npc != 0 && proto == responder) { header = value; mode = 10; pending = 0; screenRevision++; revision++; }
            return true;
        }
        return false;
    }
    /**
     * Stores the quest id first, because `openPacket` matches the later start reply against it.
     */
    void quest(int npcId, int questId, double now) throws IOException { if (busy() || npcId <= 0 || npc <= 0) return; this.questId = questId; quest(npcId, now); }
    void quest(int npcId, double now) throws IOException { if (busy() || npcId <= 0 || npc <= 0) return; rewardIds = rewardCounts = new long[0]; selectedReward = -1; pending = 4; sent = now; sender.send(new KoConnection.Writer().u8(0x64).u8(3).u32(npcId).toByteArray()); }
    boolean accept(int command, KoConnection.Reader reader, WorldSession.Snapshot snapshot) throws IOException {
        // Both replies carry the trade group that later goes into trade requests; 0x3a leads to
        // mode 3 and 0x25 to mode 2.
        if (command == 0x25 || command == 0x3a) { long value = reader.u32(); reader.end(); if (npc != 0) { group = value; mode = command == 0x3a ? 3 : 2; pending = 0; notice = ""; revision++; screenRevision++; } return true; }
        // Reads the whole dialog before checking `npc`, so the reader always ends at the packet
        // end; flag 18 selects mode 9 and every other flag mode 1.
        if (command == 0x55) { reader.u32(); int selFlag = reader.u8(); int quest = (int) reader.u32(); int hdr = (int) reader.u32(); int[] vals = new int[12]; for (int i = 0; i < vals.length; i++) vals[i] = (int) reader.u32(); String text = reader.string1(255); reader.end(); if (npc != 0) { flag = selFlag; questId = quest; header = hdr; choices = vals; lua = text; mode = selFlag == 18 ? 9 : 1; pending = 0; notice = ""; revision++; screenRevision++; } return true; }
        if (command == 0x56) { reader.skip(8); int[] vals = new int[8]; for (int i = 0; i < vals.length; i++) vals[i] = (int) reader.u32(); reader.end(); if (npc != 0) { speech = vals; mode = 4; pending = 0; revision++; screenRevision++; } return true; }
        // Unlike the header reply, this one is matched against the NPC id, not the prototype.
        if (command == 0x5b && reader.remaining() == 3 && ((reader.data[reader.offset] & 0xff) == 1 || (reader.data[reader.offset] & 0xff) == 4)) { int typeId = reader.u8(); int responder = reader.u16(); reader.end(); if (responder == npc) { mode = typeId == 4 ? 8 : 5; pending = 0; revision++; screenRevision++; } return true; }
        // Trade replies are handled only while a buy or sell is pending, and fall through
        // otherwise.
        if (command == 0x21 && (pending == 1 || pending == 2)) {
            // Code 1 carries the new balance plus fields that are skipped; code 0 carries a reject
            // reason.
            int code = reader.u8(); long currency = 0; int summary = 0; if (code == 1) { currency = reader.u32(); reader.u32(); reader.u8(); } else if (code == 0) summary = reader.u8(); reader.end();
            if (code == 1) {
                // Group 249000 is charged against `loyalty`, labelled NP; every other group
                // against `gold`.
                info.currency(group == 249000 ? snapshot.loyalty : snapshot.gold, currency, group == 249000 ? "NP" : "Noah");
                if (group == 249000) snapshot.loyalty = currency; else snapshot.gold = currency;
                // If the slot changed after the request, the result can't be merged safely, so the
                // state is marked uncertain and stays busy.
                if (BankState.same(snapshot.items[slot], before)) {
                    // A buy adds to an existing stack of the same id, or starts from zero, and
                    // sets full durability. A sell subtracts, e.g. 5 minus 3 leaves 2, and an
                    // empty count clears the slot.
                    WorldSession.Item next = before.copy(); if (pending == 1) { next.id = item; next.count = (before.id == item ? before.count : 0) + count; next.durability = maxDurability; } else { next.count -= count; if (next.count <= 0) next = new WorldSession.Item(); } snapshot.items[slot] = next; snapshot.inventoryRevision++; itemSound.run();
                    notice = "İşlem tamamlandı"; info.add(info.item(item, count) + (pending == 1 ? " satın alındı" : " satıldı"), -6579201);
                }
                else { uncertain = true; fail("Eşya değişti. Yeniden giriş yaparak doğrula."); }
            }
            else fail("NPC işlemi reddedildi (" + summary + "): " + InfoMessages.tradeError(summary));
            // Cleared on every path, so a rejected trade frees the state right away.
            pending = 0; revision++;
            return true;
        }
        // The balance is applied even when the repair is refused. `repairSucceeded` and
        // `repairRevision` record each outcome for observers.
        if (command == 0x3b && pending == 3) { int code = reader.u8(); long currency = reader.u32(); reader.end(); repairSucceeded = code == 1 && BankState.same(snapshot.items[slot], before); repairRevision++; info.currency(snapshot.gold, currency, "Noah"); snapshot.gold = currency; if (code == 1 && BankState.same(snapshot.items[slot], before)) { WorldSession.Item next = before.copy(); next.durability = maxDurability; snapshot.items[slot] = next; snapshot.inventoryRevision++; notice = "Tamir tamamlandı"; info.success(info.name(before.id) + " tamir edildi"); } else fail(code == 1 ? "Tamir onaylandı; eşya yuvası değişti, yeniden giriş yaparak doğrula" : "Tamir reddedildi; NPC mesafesini, eşyayı ve Noah bakiyesini kontrol et"); pending = 0; revision++; return true; }
        return false;
    }
}
