/*
 * Keeps the client-side state of one bank window (NORMAL, VIP or CLAN), builds its request packets
 * and reconciles server replies against a live inventory snapshot. Each request sets either
 * awaiting, for opens, passwords and key use, or pending, for moves; busy() then blocks new
 * requests until accept clears them or tick times them out. accept parses every reply fully,
 * applies confirmed transfers to items, coins and the snapshot, and bumps revision so readers can
 * notice changes. A reply that no longer matches the recorded before-state sets uncertain, which
 * keeps busy() true until reset.
 */
package org.bellaza.preview;

import java.io.IOException;

import org.bellaza.preview.WorldSession.Item;

final class BankState {
    /**
     * These values are both the bank kind and the first byte of every request and reply, so accept
     * uses them to route packets.
     */
    static final int NORMAL = 0x45, VIP = 0x8B, CLAN = 0xD1;
    /**
     * Sentinel stored in Pending.id to mark a coin transfer instead of an item; accept branches on
     * it.
     */
    static final long GOLD = 900000000L;

    final WorldCombat.Sender sender;
    InfoMessages info = InfoMessages.NONE;
    Runnable itemSound = () -> { };
    /**
     * Keeps the message in notice for the window and also reports it through info.
     */
    void fail(String message) { notice = message; info.fail(message); }

    /**
     * awaiting holds the subcode of the outstanding non-move request (1 open, 6 key, 8 to 11
     * password), or 0 if none. keySlot is the snapshot index of the key being used.
     */
    int kind = NORMAL, npc, awaiting, revision, keySlot = -1, requestRevision;
    boolean loaded, passwordRequired, passwordSet, keyActive, uncertain;
    WorldSession.Item keyBefore;
    String notice = "";
    long coins, expires;
    /**
     * 192 slots fits NORMAL and CLAN replies; a VIP load replaces this with 48.
     */
    Item[] items = empty(192);
    /**
     * sent is the time of the last request, checked by tick; lastAction starts at -1 so the first
     * move is never throttled.
     */
    double sent, lastAction = -1;
    Pending pending;

    BankState(WorldCombat.Sender s) { sender = s; }

    static Item[] empty(int n) {
        Item[] slots = new Item[n];
        for (int i = 0; i < slots.length; i++) slots[i] = new Item();
        return slots;
    }

    boolean busy() { return awaiting != 0 || pending != null || uncertain; }

    /**
     * kind, items and coins are kept; only the session flags are cleared, and revision moves so
     * readers refresh.
     */
    void reset() {
        loaded = passwordRequired = keyActive = uncertain = false; pending = null; awaiting = 0; expires = 0; npc = 0; revision++;
    }

    void tick(double now) {
        // After 12 units of the caller's clock with no reply, the request is dropped. A move or
        // key activation may already have been applied by the server, so those set uncertain
        // instead of allowing a retry.
        if ((awaiting != 0 || pending != null) && now - sent > 12) {
            uncertain = pending != null || awaiting == 6; pending = null; awaiting = 0; loaded = false;
            fail(uncertain ? "Banka yanıtı belirsiz. Eşyaları doğrulamak için yeniden giriş yap." : "Banka yanıtı gelmedi; tekrar açabilirsin.");
            revision++;
        }
    }

    void open(int bankKind, int object, double now) throws IOException {
        if (busy()) return;
        // Request layout is kind, subcode 1, then the NPC object for VIP and CLAN, plus one zero
        // byte for VIP only.
        if (bankKind != NORMAL && bankKind != VIP && bankKind != CLAN) throw new IOException("Geçersiz banka");
        kind = bankKind; npc = object; loaded = false; passwordRequired = false; awaiting = 1; sent = now;
        notice = "Banka yükleniyor…";
        KoConnection.Writer w = new KoConnection.Writer().u8(kind).u8(1);
        if (kind != NORMAL) w.u32(object);
        if (kind == VIP) w.u8(0);
        sender.send(w.toByteArray()); revision++;
    }

    void password(int op, String value, double now) throws IOException {
        // Only ops 8 to 11 are sent; op 9 carries no digits and skips the check.
        if (kind != VIP || busy() || op < 8 || op > 11) return;
        if (op != 9 && !value.matches("[0-9]{4}")) { fail("Şifre 4 rakam olmalı"); return; }
        KoConnection.Writer w = new KoConnection.Writer().u8(VIP).u8(op);
        // Sends a length of 4 and the digits' character codes, so "1234" becomes 4 then the codes
        // of '1', '2', '3' and '4'.
        if (op != 9) { w.u8(4); for (int i = 0; i < 4; i++) w.u8(value.charAt(i)); }
        awaiting = op; sent = now; sender.send(w.toByteArray());
    }

    void activate(WorldSession.Snapshot s, int slot, double now) throws IOException {
        // Slots 14 to 41 are the bag part of the snapshot; the packet carries slot minus 14.
        if (kind != VIP || busy() || slot < 14 || slot >= 42) return;
        Item key = s.items[slot];
        if (key == null || (key.id != 800442000 && key.id != 810442000 && key.id != 998019000)) { fail("VIP anahtarı seç"); return; }
        // The key is copied so accept can prove the slot is unchanged before emptying it.
        keySlot = slot; keyBefore = key.copy(); awaiting = 6; sent = now;
        sender.send(new KoConnection.Writer().u8(VIP).u8(6).u32(npc).u32(key.id).u8(0).u8(slot - 14).u8(0).toByteArray());
    }

    void move(WorldSession.Snapshot s, int from, int to, int count, double now) throws IOException {
        // Moves are throttled to one per 0.4 time units and refused while hp is zero or below.
        if (!loaded || busy() || s.hp <= 0 || now - lastAction < .4) return;
        if (kind == VIP && (!keyActive || expires <= Clock.millis()/1000)) { fail("VIP banka anahtarın aktif değil"); return; }
        boolean gold = from == -1 || from == -2;
        // Offsets 0 and up are bank slots, 1000 to 1027 are bag slots, -1 deposits coins and -2
        // withdraws them. Bag to bank gives 2, bank to bag 3, bank to bank 4, bag to bag 5.
        int op = gold ? (from == -1 ? 2 : 3) : from < 1000 ? (to >= 1000 ? 3 : 4) : (to >= 1000 ? 5 : 2);
        if (kind == VIP && op == 5) { notice = "Çanta içi sıralama için Inventory ekranını kullan"; return; }
        if (count <= 0 || (kind == VIP && count > 65535)) return;
        if (gold) {
            if (kind == VIP) return;
            long available = from == -1 ? s.gold : coins;
            // The receiving side may not pass 2,100,000,000: depositing 500 onto 2,099,999,600
            // gives 2,100,000,100 and is dropped silently.
            if (count > available || (long) count + (from == -1 ? coins : s.gold) > 2100000000L) return;
        } else if (!valid(from) || !valid(to) || from == to) return;
        Item source = gold ? new Item() : at(s, from), target = gold ? new Item() : at(s, to);
        if (!gold && (source == null || source.id == 0 || source.count < count || target == null)) return;
        // An occupied target is accepted only for ops 2 and 3, when both stacks match in every
        // field, neither is sealed or unique, and the sum stays at or below 9999.
        if (!gold && target.id != 0 && (op >= 4 || target.id != source.id || target.expiration != source.expiration || target.flag != source.flag ||
                target.rental != source.rental || target.durability != source.durability || !target.sealedName.isEmpty() || !source.sealedName.isEmpty() ||
                target.unique != 0 || source.unique != 0 || target.count + count > 9999)) { fail("Uygun boş yuva seç"); return; }
        // Ops 4 and 5 move only the whole stack.
        if (!gold && op >= 4 && count != source.count) return;
        Pending p = new Pending(); p.op = op; p.kind = kind; p.from = from; p.to = to; p.count = count; p.id = gold ? GOLD : source.id;
        // Before-state copies let accept detect changes made while the reply was in flight.
        p.goldBefore = s.gold; p.source = source.copy(); p.destination = target.copy();
        int size = kind == VIP ? 48 : 24;
        // Bank slots are paged at 48 for VIP and 24 otherwise: a NORMAL deposit to slot 50 goes to
        // page 2 with raw slot 2, and bag offset 1005 becomes raw 5.
        int page = gold || op == 5 ? 0 : (op == 2 ? to : from) / size;
        int fromRaw = gold ? 255 : from >= 1000 ? from - 1000 : from % size;
        int toRaw = gold ? 255 : to >= 1000 ? to - 1000 : to % size;
        // Checked after the Pending is built but before it is stored, so returning here leaves no
        // request outstanding.
        if (op == 4 && from / size != to / size) { notice = "Önce aynı sayfada bir yuva seç"; return; }
        KoConnection.Writer w = new KoConnection.Writer().u8(kind).u8(op).u32(npc).u32(p.id).u8(page).u8(fromRaw).u8(toRaw);
        // VIP sends the count as 16 bits; other kinds send 32 bits only for ops 2 and 3.
        if (kind == VIP) w.u16(count); else if (op == 2 || op == 3) w.u32(count);
        pending = p; lastAction = now; sent = now; notice = "İşlem bekleniyor…"; sender.send(w.toByteArray());
    }

    /**
     * From a bag offset it searches the whole bank. From a bank slot it searches snapshot slots 14
     * to 41, converting a bag-offset last argument to a snapshot index (1006 becomes 20, otherwise
     * -1), then maps the result back, so 20 becomes 1006.
     */
    int transferDestination(WorldSession.Snapshot s, int from, int count, boolean up) {
        if (!valid(from)) return -1;
        Item item = at(s, from);
        if (from >= 1000) return ItemStacks.destination(items, 0, items.length, item, up, count);
        int result = ItemStacks.destination(s.items, 14, 42, item, up, count >= 1000 ? count - 1000 + 14 : -1);
        return result >= 0 ? result + 1000 - 14 : -1;
    }

    boolean valid(int offset) { return offset >= 0 && offset < items.length || offset >= 1000 && offset < 1000 + 28; }
    /**
     * Offset 1000 + k maps to snapshot index 14 + k.
     */
    Item at(WorldSession.Snapshot s, int offset) { return offset >= 1000 ? s.items[offset + 14 - 1000] : items[offset]; }

    void put(WorldSession.Snapshot s, int offset, Item value) {
        // Only bag writes bump inventoryRevision, since that counter belongs to the snapshot.
        if (offset >= 1000) { s.items[offset + 14 - 1000] = value; s.inventoryRevision++; }
        else items[offset] = value;
    }

    /**
     * A null on either side always counts as different.
     */
    static boolean same(Item a, Item b) {
        return a != null && b != null && a.id == b.id && a.count == b.count && a.unique == b.unique &&
                a.expiration == b.expiration && a.durability == b.durability && a.flag == b.flag && a.rental == b.rental && a.sealedName.equals(b.sealedName);
    }

    static Item readItem(KoConnection.Reader r) throws IOException {
        Item i = new Item(); i.id = r.u32(); i.durability = r.u16(); i.count = r.u16(); i.flag = r.u8(); i.unique = r.u32();
        // The sealed name and 7 more bytes are present only when unique is non-zero.
        if (i.unique != 0) { i.sealedName = r.string(255); r.skip(7); }
        i.expiration = r.u32(); return i;
    }

    boolean accept(int category, KoConnection.Reader r, WorldSession.Snapshot s) throws IOException {
        if (category != NORMAL && category != VIP && category != CLAN) return false;
        int subcode = r.u8();
        // This NORMAL subcode has no result byte.
        if (category == NORMAL && subcode == 16) { r.end(); requestRevision++; return true; }
        int result = r.u8();
        // The whole item list is read even when it is not applied, so r.end() sees the packet
        // fully consumed.
        if (subcode == 1 && result == 1) {
            long gold = 0, vipExpires = 0; boolean password = false, key = false;
            if (category == VIP) { password = r.u8() != 0; key = r.u8() != 0; vipExpires = r.u32(); r.skip(15); }
            else gold = r.u32();
            Item[] parsed = empty(category == VIP ? 48 : 192);
            for (int i = 0; i < parsed.length; i++) parsed[i] = readItem(r);
            r.end();
            // It is applied only for the open bank kind while an open (1) or an accepted password
            // (11) is waiting.
            if (category == kind && (awaiting == 1 || awaiting == 11)) {
                items = parsed; coins = gold; passwordSet = password; keyActive = key; expires = vipExpires;
                passwordRequired = false; loaded = true; awaiting = 0; notice = ""; revision++;
            }
            return true;
        }
        if (category == VIP && subcode == 11) {
            // Acceptance also needs exactly one trailing zero byte.
            boolean accepted = result == 1 && r.remaining() == 1 && r.u8() == 0; r.end();
            // On acceptance awaiting becomes 11 so the contents reply that follows is taken as the
            // load.
            if (category == kind) { passwordRequired = !accepted; if (accepted) awaiting = 11; else { awaiting = 0; notice = result == 1 ? "VIP banka şifresini gir" : "Şifre kabul edilmedi"; if (result != 1) info.fail(notice); } revision++; }
            return true;
        }
        if (category == VIP && subcode == 6 && result == 1) {
            r.u8(); long until = r.u32(); r.end();
            if (kind == VIP && awaiting == 6) {
                expires = until; keyActive = true;
                // The key slot is emptied only if it still holds exactly the item that was sent.
                if (keySlot >= 0 && same(s.items[keySlot], keyBefore)) { s.items[keySlot] = new Item(); s.inventoryRevision++; }
                else { uncertain = true; fail("VIP anahtarı sonucu belirsiz; yeniden giriş yaparak doğrula"); }
            }
        } else r.end();
        // Replies for another bank kind are consumed here without changing anything.
        if (category != kind) return true;
        // A move reply is matched by its subcode equal to the pending op.
        if (pending != null && pending.op == subcode) {
            Pending p = pending; pending = null;
            if (result == 1) {
                if (p.id == GOLD) {
                    if (s.gold != p.goldBefore) { uncertain = true; loaded = false; fail("Noah durumu değişti. Yeniden giriş yaparak doğrula."); revision++; return true; }
                    // Depositing 100 Noah (op 2) adds 100 to coins and takes 100 from s.gold; op 3
                    // does the reverse.
                    long delta = p.op == 2 ? p.count : -p.count; coins += delta; s.gold -= delta;
                } else {
                    if (!same(at(s, p.from), p.source) || !same(at(s, p.to), p.destination)) { uncertain = true; loaded = false; fail("Eşya durumu değişti. Güvenli doğrulama için yeniden giriş yap."); revision++; return true; }
                    // Moving 10 from a stack of 30 onto one of 5 gives a target of 15 with the
                    // source's fields, a source of 20, and an empty Item when the source reaches
                    // 0.
                    Item target = p.source.copy(); target.count = p.destination.count + p.count;
                    Item source = p.source.copy(); source.count -= p.count; if (source.count == 0) source = new Item();
                    put(s, p.from, source); put(s, p.to, target); itemSound.run();
                }
                notice = "İşlem tamamlandı"; info.add((p.id == GOLD ? InfoMessages.number(p.count) + " Noah" : info.item(p.id, p.count)) + (p.op == 2 ? " bankaya yatırıldı" : p.op == 3 ? " bankadan alındı" : " taşındı"), 0xff9b9bff);
            } else fail("Banka işlemi reddedildi (" + result + "); erişim yetkisi, eşya ve boş yuva koşullarını kontrol et");
        } else if (awaiting == subcode) {
            // Password set (8) and change (10) mark passwordSet; removal (9) clears it. Success
            // messages are skipped while uncertain.
            awaiting = 0; if (result == 1) { if (subcode == 8 || subcode == 10) passwordSet = true; if (subcode == 9) passwordSet = false; notice = "İşlem tamamlandı"; if (!uncertain) info.success(subcode == 6 ? "VIP banka anahtarı etkinleştirildi" : "Banka işlemi tamamlandı"); }
            else fail(subcode == 1 && result == 21 && kind == VIP ? "Uzaktan VIP banka için aktif anahtar gerekli. Anahtarı banka NPC’sinde kullan." :
                    subcode == 1 && result == 2 && kind == NORMAL ? "Bu bölgede bankayı açmak için 10.000 Noah gerekiyor" : "Banka erişimi/işlemi reddedildi (" + result + "); yetki, mesafe ve banka koşullarını kontrol et");
        }
        // After any move reply, successful or not, a clan bank requests its full contents again
        // and waits on them as an open.
        if (kind == CLAN && subcode >= 2 && subcode <= 5 && !uncertain) {
            awaiting = 1; sent = Clock.now();
            sender.send(new KoConnection.Writer().u8(CLAN).u8(1).u32(npc).toByteArray());
        }
        revision++; return true;
    }

    /**
     * Holds one move request with the before-state copies that accept compares against.
     */
    static final class Pending {
        int op, kind, from, to, count; long id, goldBefore; Item source, destination;
    }
}
