/*
 * The anvil's upgrade request for NpcPanel's mode 7 (kinds 2 upgrade, 3 accessory, 7 reverse).
 * request sends the chosen cells in AnvilSelection.wire's order with the item each held, as a
 * preview or for real. A preview's reply only sets preview, the item the upgrade would give. A
 * real one's reply opens the covers, which stayed shut while it was awaited, then plays the ten
 * loadbar (success) or failbar frames; until then displayed() shows the items as they were. tick
 * then applies the result to the snapshot's unchanged cells and moves completion, after which the
 * panel clears its selection; it also gives up on a reply missing for 12 s.
 *
 * Packets, little-endian:
 *   C→S 5B 02 u32 npc u8 kind u8 previewOnly u8 n, n × {u8 bagPos (slot − 14), u32 itemId}
 *   S→C 5B 02 u8 code u32 resultId u32 gold
 *       code 1 success (a preview's result), 2 failed, anything else refused with nothing spent.
 *       resultId is what the first target cell holds afterwards (0: the item is gone); the other
 *       targets of an accessory upgrade and one of each material are used up; gold is the new
 *       Noah balance.
 */
package org.bellaza.preview;

import java.io.IOException;

final class AnvilState {
    static final double OPENING = 0.5, FRAME = 0.1;

    final WorldCombat.Sender sender;
    InfoMessages info = InfoMessages.NONE;
    String notice = "";
    /** A preview's result item id, 0 for none. */
    long preview;
    /** Moves each time a real upgrade's result has been applied. */
    int completion;
    /** The result shown by the effect: loadbar when true, failbar otherwise. */
    boolean success;
    /** pending while a reply is awaited; playing from the reply of a real upgrade until tick applies it. */
    boolean pending, playing, previewOnly;
    double sent, started;
    int kind;
    int[] slots = new int[0];
    WorldSession.Item[] before = new WorldSession.Item[0];
    long result, gold;

    AnvilState(WorldCombat.Sender sender) { this.sender = sender; }

    boolean busy() { return pending || playing; }

    void fail(String message) { notice = message; info.fail(message); }

    /** Sends the request unless one is under way; the cells' items are copied for the reply. */
    void request(WorldSession.Snapshot snapshot, int npc, int kind, int[] slots, boolean previewOnly, double now)
            throws IOException {
        if (busy()) return;
        if (npc <= 0) { fail("Örs NPC'si seçili değil"); return; }
        if (slots.length == 0) { fail("Önce örse yükseltilecek eşyayı yerleştir"); return; }
        WorldSession.Item[] copies = new WorldSession.Item[slots.length];
        KoConnection.Writer packet = new KoConnection.Writer().u8(0x5B).u8(2).u32(npc).u8(kind)
                .u8(previewOnly ? 1 : 0).u8(slots.length);
        for (int i = 0; i < slots.length; i++) {
            WorldSession.Item item = slots[i] >= 14 && slots[i] < 42 ? snapshot.items[slots[i]] : null;
            if (item == null || item.id == 0) { fail("Eşyalar değişti; yeniden seç"); return; }
            copies[i] = item.copy();
            packet.u8(slots[i] - 14).u32(item.id);
        }
        this.kind = kind; this.slots = slots.clone(); before = copies; this.previewOnly = previewOnly;
        pending = true; sent = now; preview = 0; notice = "Sonuç bekleniyor…";
        try {
            sender.send(packet.toByteArray());
        } catch (IOException lost) {
            pending = false;
            throw lost;
        }
    }

    /** Takes 5B 02; returns false for any other packet. */
    boolean accept(int opcode, KoConnection.Reader in, double now) throws IOException {
        if (opcode != 0x5B || in.remaining() < 1 || (in.data[in.offset] & 0xFF) != 2) return false;
        in.u8();
        int code = in.u8(); long id = in.u32(), balance = in.u32();
        in.end();
        if (!pending) return true;
        pending = false;
        if (code != 1 && (previewOnly || code != 2)) {
            fail((previewOnly ? "Önizleme alınamadı"
                    : "Yükseltme reddedildi. Malzemeleri ve Noah bakiyesini kontrol et") + " (" + code + ")");
            return true;
        }
        if (previewOnly) { preview = id; notice = "Olası sonuç: " + info.name(id); return true; }
        success = code == 1; result = id; gold = balance; playing = true; started = now; notice = "";
        return true;
    }

    /** Applies a played result once its frames are over, and ends a wait longer than 12 s. */
    void tick(WorldSession.Snapshot snapshot, double now) {
        if (pending && now - sent > 12) {
            pending = false;
            fail("Yükseltme yanıtı gelmedi. Eşyaları yeniden girişle doğrula.");
        }
        if (!playing || now - started < OPENING + 10 * FRAME) return;
        int targets = kind == 3 ? 3 : 1;
        boolean changed = false;
        for (int i = 0; i < slots.length; i++) {
            if (!BankState.same(snapshot.items[slots[i]], before[i])) continue;
            WorldSession.Item next = before[i].copy();
            if (i == 0) next.id = result;
            else next.count = i < targets ? 0 : next.count - 1;
            snapshot.items[slots[i]] = next.id == 0 || next.count <= 0 && i > 0 ? new WorldSession.Item() : next;
            changed = true;
        }
        if (changed) snapshot.inventoryRevision++;
        info.currency(snapshot.gold, gold, "Noah"); snapshot.gold = gold;
        notice = success ? "Yükseltme başarılı: " + info.name(result)
                : result == 0 ? "Yükseltme başarısız; eşya yok oldu" : "Yükseltme başarısız";
        if (success) info.success(notice); else info.fail(notice);
        playing = false; completion++;
    }

    /** The item to draw for an inventory cell: the one sent while the result is awaited or played. */
    WorldSession.Item displayed(WorldSession.Snapshot snapshot, int slot) {
        if (busy() && !previewOnly) for (int i = 0; i < slots.length; i++) if (slots[i] == slot) return before[i];
        return snapshot.items[slot];
    }

    boolean coversVisible() { return busy() && !previewOnly; }

    /** 0 shut, 1 open: shut while the reply is awaited, opening over half a second after it. */
    float coverOpen(double now) { return playing ? (float) Math.max(0, Math.min(1, (now - started) / OPENING)) : 0f; }

    boolean effectVisible(double now) { return playing && now - started >= OPENING; }

    int frame(double now) { return Math.max(0, Math.min(9, (int) ((now - started - OPENING) / FRAME))); }
}
