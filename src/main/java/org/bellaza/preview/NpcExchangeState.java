/*
 * Tracks one NPC exchange at a time: a single or batched generator conversion (pending 5) or a
 * sewing request (pending 11), plus a separate reward-list preview. begin checks the chosen
 * inventory slots against a snapshot, copies the materials and arms pending, and piece, batch and
 * sewing then send a request after a targeting packet. accept parses the server replies, checks
 * them against the recorded request, updates the snapshot's inventory counts and clears pending.
 * tick must be called with the same clock to turn overdue replies into failures, and while
 * uncertain is set busy() stays true, so no new exchange can start.
 */
package org.bellaza.preview;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

// Generator and Shozin exchange state.
final class NpcExchangeState {
    final WorldCombat.Sender sender;
    InfoMessages info = InfoMessages.NONE;
    String notice = "";
    /**
     * Zero when idle; otherwise the reply family accept waits for, 5 or 11.
     */
    int pending;
    int lastCode;
    int npc;
    int completion;
    /**
     * slots, counts, before and awarded are parallel arrays indexed by material position in the
     * request.
     */
    int[] slots;
    int[] counts;
    WorldSession.Item[] before;
    WorldSession.Item[] awarded;
    long reward;
    long fee;
    /**
     * Item id whose reward list is held in previewItems, so preview skips asking for it again.
     */
    long previewKey;
    /**
     * Earliest clock at which begin accepts a new exchange, 0.85 after the last start.
     */
    double next;
    double sent;
    boolean converted;
    boolean halt;
    /**
     * Remaining conversions of a batch, each re-armed by accept without a new request.
     */
    int batchLeft;
    /**
     * Follow-up generator messages still expected after a full success, absorbed without effect.
     */
    int trail;
    double previewSent;
    int previewSlot = -1;
    long previewRequested;
    boolean previewPending;
    boolean previewTimedOut;
    boolean uncertain;
    long[] previewItems = new long[0];

    NpcExchangeState(WorldCombat.Sender sender) { this.sender = sender; }

    /**
     * Copies the item the server places in a pending material slot, so accept can tell a slot that
     * now holds the reward from a changed leftover stack.
     */
    void inventoryAward(int inventoryIndex, WorldSession.Item item) {
        if (pending == 0 || awarded == null) return;
        for (int i = 0; i < slots.length; i++)
            if (slots[i] == inventoryIndex) awarded[i] = item.copy();
    }

    boolean busy() { return pending != 0 || uncertain; }
    void fail(String message) { notice = message; info.fail(message); }

    /**
     * Both checks use a 12-unit gap on the clock given to begin: with sent 100.0, a tick at 112.5
     * clears pending and sets uncertain. The preview failure is reported once, but previewPending
     * stays set, so a late list is still stored.
     */
    void tick(double clock) {
        if (previewPending && !previewTimedOut && clock - previewSent > 12) {
            previewTimedOut = true;
            fail("Generator ödül listesi alınamadı. Bağlantıyı kontrol et.");
        }
        if (pending != 0 && clock - sent > 12) {
            pending = 0;
            uncertain = true;
            fail("İşlem sonucu gelmedi. Tekrar deneme; yeniden girişle eşyaları doğrula.");
        }
    }

    /**
     * Rental, flagged, empty and null items are never offered as materials or preview targets.
     */
    static boolean usable(WorldSession.Item item) {
        return item != null && item.id > 0 && item.count > 0 && item.rental == 0
                && item.flag == 0;
    }

    /**
     * Returns false without sending when busy, too soon after the last start, or when any slot is
     * outside 14–41, repeated, unusable, or asked for more than its stack holds.
     */
    boolean begin(WorldSession.Snapshot snapshot, int kind, int target, int[] inventory, int[] amount, double clock)
            throws IOException {
        if (busy() || clock < next) return false;
        if (target <= 0 || snapshot.hp <= 0 || inventory.length == 0
                || inventory.length != amount.length) {
            fail("Geçersiz NPC malzemesi");
            return false;
        }
        WorldSession.Item[] materials = new WorldSession.Item[inventory.length];
        Set<Integer> used = new HashSet<>();
        for (int i = 0; i < inventory.length; i++) {
            int index = inventory[i];
            if (index < 14 || index >= 42 || !used.add(index)
                    || !usable(snapshot.items[index])
                    || amount[i] < 1 || amount[i] > snapshot.items[index].count) {
                fail("Malzeme yuvası veya adedi değişti");
                return false;
            }
            materials[i] = snapshot.items[index].copy();
        }
        // State is written only after every check passes, so a refused call leaves the previous
        // exchange untouched.
        pending = kind;
        converted = false;
        halt = false;
        lastCode = 0;
        trail = 0;
        batchLeft = 0;
        npc = target;
        // Cloned so later changes to the caller's arrays cannot alter what accept compares
        // against.
        slots = inventory.clone();
        counts = amount.clone();
        before = materials;
        awarded = new WorldSession.Item[inventory.length];
        sent = clock;
        next = clock + 0.85;
        reward = 0;
        notice = "Sonuç bekleniyor…";
        return true;
    }

    /**
     * Converts one item. The slot is sent as its offset from 14, so slot 20 goes out as 6, and the
     * final byte is the quantity 1.
     */
    void piece(WorldSession.Snapshot snapshot, int target, int material, double clock) throws IOException {
        if (!begin(snapshot, 5, target, new int[]{material}, new int[]{1}, clock)) return;
        send(new KoConnection.Writer().u8(0xE9).u8(0xB4).u32(target).u32(before[0].id)
                .u8(material - 14).u8(0).u8(0).u8(1).toByteArray());
    }

    /**
     * The quantity is clamped to 1–100 and to the stack size: asking for 250 from a stack of 37
     * sends 37 and leaves 36 in batchLeft. begin records only one item, since accept re-arms for
     * each further conversion.
     */
    void batch(WorldSession.Snapshot snapshot, int target, int material, int requested, double clock)
            throws IOException {
        if (!begin(snapshot, 5, target, new int[]{material}, new int[]{1}, clock)) return;
        int quantity = Math.max(1, Math.min(100, Math.min(requested, snapshot.items[material].count)));
        batchLeft = quantity - 1;
        trail = 0;
        send(new KoConnection.Writer().u8(0xE9).u8(0xB4).u32(target).u32(before[0].id)
                .u8(material - 14).u8(0).u8(0).u8(quantity).toByteArray());
    }

    /**
     * Takes 1–10 materials, each limited to 99 when its id exceeds 999999999 and to 999 otherwise,
     * so the id and quantity always fit the 12-digit token. An optional extra slot must hold item
     * 700009000 and is checked by begin with its whole stack, but it is sent only in the header
     * and not as a token.
     */
    void sewing(WorldSession.Snapshot snapshot, int target, int[] items, int[] quantities,
                int shadowPiece, double clock) throws IOException {
        if (busy() || clock < next) return;
        if (items.length < 1 || items.length > 10 || items.length != quantities.length) {
            fail("1–10 malzeme seç");
            return;
        }
        int total = items.length + (shadowPiece >= 0 ? 1 : 0);
        int[] wire = Arrays.copyOf(items, total);
        int[] adet = Arrays.copyOf(quantities, total);
        for (int i = 0; i < items.length; i++) {
            if (items[i] < 14 || items[i] >= 42 || snapshot.items[items[i]] == null
                    || quantities[i] < 1
                    || quantities[i] > (snapshot.items[items[i]].id > 999999999L ? 99 : 999)
                    || snapshot.items[items[i]].expiration != 0) {
                fail("Malzeme adedi veya süresi uygun değil");
                return;
            }
        }
        if (shadowPiece >= 0) {
            if (shadowPiece < 14 || shadowPiece >= 42 || snapshot.items[shadowPiece] == null
                    || snapshot.items[shadowPiece].id != 700_009_000L) {
                fail("Shadow Piece seç");
                return;
            }
            // The extra slot is appended last, so before and counts for positions below
            // items.length still match the token loop.
            wire[total - 1] = shadowPiece;
            adet[total - 1] = snapshot.items[shadowPiece].count;
        }
        if (!begin(snapshot, 11, target, wire, adet, clock)) return;
        KoConnection.Writer request = new KoConnection.Writer().u8(0x5B).u8(0x0B).u32(target)
                .u32(shadowPiece >= 0 ? 700_009_000L : 0).u8(shadowPiece >= 0 ? shadowPiece - 14 : 0)
                .u8(items.length);
        for (int item : items) request.u8(item - 14);
        request.u8(0);
        // Each material is sent as a 12-digit id + quantity token.
        for (int i = 0; i < items.length; i++) {
            long id = before[i].id;
            // For example id 389010000 with quantity 5 gives "389010000005", and a ten-digit id
            // takes a two-digit quantity; each character goes out as its ASCII code.
            String token = String.format(Locale.ROOT, id > 999999999L ? "%010d%02d" : "%09d%03d", id, quantities[i]);
            for (char digit : token.toCharArray()) request.u8(digit);
        }
        send(request.toByteArray());
    }

    /**
     * Sends the targeting packet before the payload; if either fails, part of the exchange may
     * already have left, so uncertain is set before rethrowing.
     */
    void send(byte[] payload) throws IOException {
        try {
            sender.send(CombatWire.target(npc));
            sender.send(payload);
        } catch (IOException exception) {
            uncertain = true;
            throw exception;
        }
    }

    /**
     * Skips when a list is already awaited or already held for this item id; a failed send clears
     * previewPending so the request can be retried.
     */
    void preview(WorldSession.Snapshot snapshot, int inventory) throws IOException {
        if (previewPending || inventory < 14 || inventory >= 42
                || !usable(snapshot.items[inventory]) || previewKey == snapshot.items[inventory].id) return;
        previewSlot = inventory;
        previewRequested = snapshot.items[inventory].id;
        previewPending = true;
        previewTimedOut = false;
        previewSent = WorldCombat.time();
        try {
            sender.send(new KoConnection.Writer().u8(0xE9).u8(0xAE).u8(33).u8(inventory - 14).toByteArray());
        } catch (IOException exception) {
            previewPending = false;
            throw exception;
        }
    }

    /**
     * Returns true when the packet belonged to this exchange and was consumed, false otherwise;
     * throws IOException for malformed or mismatched replies.
     */
    boolean accept(int opcode, KoConnection.Reader reader, WorldSession.Snapshot snapshot) throws IOException {
        if (opcode == 0xE9 && reader.remaining() > 0) {
            int action = reader.data[reader.offset] & 0xFF;
            if (action == 0xAB && reader.remaining() > 1
                    && (reader.data[reader.offset + 1] & 0xFF) == 33) {
                reader.skip(2);
                long newFee = reader.u32();
                long count = reader.u32();
                int available = reader.remaining() / 8;
                // The entry count must not exceed 10000, the body must be whole 8-byte pairs, and
                // there may be at most five pairs per counted entry: a count of 3 allows up to 15
                // pairs. Only ids with a level of 5 or more are kept, in order, without
                // duplicates.
                if (count > 10000 || reader.remaining() % 8 != 0 || available > count * 5L)
                    throw new IOException("Geçersiz generator ödül listesi");
                LinkedHashSet<Long> output = new LinkedHashSet<>();
                for (int i = 0; i < available; i++) {
                    long id = reader.u32();
                    long level = reader.u32();
                    if (id > 0 && level >= 5) output.add(id);
                }
                reader.end();
                // A list that arrives with no preview awaited is parsed for validation and then
                // dropped.
                if (previewPending) {
                    previewItems = new long[output.size()];
                    int index = 0;
                    for (long id : output) previewItems[index++] = id;
                    previewKey = previewRequested;
                    fee = newFee;
                    previewPending = false;
                    previewTimedOut = false;
                }
                return true;
            }
            // Code 1 sets halt; code 2 first uses up trail and otherwise marks a pending generator
            // as converted, which a short success later requires.
            if (action == 0xB4) {
                reader.u8();
                int code = reader.u8();
                reader.u8();
                reader.end();
                if (code != 1 && code != 2) throw new IOException("Geçersiz generator durum kodu");
                if (code == 1) halt = true;
                else if (trail > 0) trail--;
                else if (pending == 5) converted = true;
                return true;
            }
        }
        if (opcode == 0x5B && reader.remaining() >= 1) {
            int family = reader.data[reader.offset] & 0xFF;
            if (family != 5 && family != 11) return false;
            reader.u8();
            int code = reader.u8();
            int replyNpc = npc;
            // A generator success with no body is the short form; the full form names the awarded
            // item, a reply slot below 28, the material id and the material slot.
            boolean shortGenerator = family == 5 && code == 1 && reader.remaining() == 0;
            long awardedId = 0;
            long materialId = 0;
            int awardSlot = -1;
            if (family == 5 && code == 1 && !shortGenerator) {
                awardedId = reader.u32();
                int reply = reader.u8();
                materialId = reader.u32();
                awardSlot = reader.u8() + 14;
                reader.u8();
                if (reply >= 28 || awardSlot >= 42)
                    throw new IOException("Geçersiz generator yuvası");
            }
            if (family == 11 && (code == 1 || code == 2)) {
                replyNpc = reader.u16();
                if (code == 1) {
                    awardedId = reader.u32();
                    if (reader.u8() >= 28) throw new IOException("Geçersiz Shozin yuvası");
                }
            }
            reader.end();
            // A generator error arriving while trail is set ends the expected follow-ups instead
            // of failing the exchange.
            if (family == 5 && code == 2 && trail > 0) { trail = 0; return true; }
            // Replies for a family that is not pending are consumed without effect.
            if (pending != family) return true;
            // A trailing error after an already converted generator result is ignored.
            if (family == 5 && converted && code == 2) return true;
            if (shortGenerator && !converted) throw new IOException("Beklenmeyen kısa generator sonucu");
            lastCode = code;
            // The reply must name the same NPC and, for a full generator success, the same
            // material slot and item id that begin recorded.
            if (replyNpc != npc || family == 5 && code == 1 && !shortGenerator
                    && (awardSlot != slots[0] || materialId != before[0].id))
                throw new IOException("NPC sonucu beklenen işlemle uyuşmuyor");
            // Sewing code 2 counts as a finished attempt that used up its materials; any other
            // code besides 1 is a refusal.
            if (code != 1 && !(family == 11 && code == 2)) {
                fail("İşlem reddedildi. Malzemeleri, boş yuvayı, ağırlığı ve Noah bakiyesini kontrol et ("
                        + code + ")");
            } else {
                // For each material slot the expected remainder is old.count minus counts[i]: a
                // stack of 7 using 2 leaves 5. A slot that has lost everything and now holds the
                // recorded award is skipped. A slot still equal to its copy is updated locally,
                // and any other state that differs from the expected remainder, id or unique sets
                // uncertain.
                for (int i = 0; i < slots.length; i++) {
                    WorldSession.Item current = snapshot.items[slots[i]];
                    WorldSession.Item old = before[i];
                    int remaining = old.count - counts[i];
                    if (remaining == 0 && awardedId > 0 && current != null && current.id == awardedId
                            && BankState.same(current, awarded[i]))
                        continue;
                    if (BankState.same(current, old)) {
                        WorldSession.Item changed = old.copy();
                        changed.count = remaining;
                        if (remaining <= 0) changed = new WorldSession.Item();
                        snapshot.items[slots[i]] = changed;
                        snapshot.inventoryRevision++;
                    } else if (remaining != 0 || (current != null && current.id != 0)) {
                        if (remaining <= 0 || current == null || current.id != old.id
                                || current.count != remaining || current.unique != old.unique)
                            uncertain = true;
                    }
                }
                reward = awardedId;
                notice = shortGenerator ? "Eşya sunucudaki generator filtresine göre Noah olarak işlendi"
                        : code == 1 ? "İşlem başarılı" : "Üretim başarısız; malzemeler harcandı";
                if (code == 1) info.success(notice); else info.fail(notice);
                if (uncertain) fail("Sunucu sonucu alındı; eşya yığını değişti. Yeniden girişle doğrula.");
            }
            // completion advances on every matched reply, refused or not.
            pending = 0;
            completion++;
            if (family == 5 && code == 1 && !shortGenerator) trail = 2;
            // The batch request already carried its quantity, so the next conversion is armed with
            // a fresh material copy and start time but nothing is sent; any doubt or an unusable
            // slot ends the batch.
            if (family == 5 && code == 1 && batchLeft > 0 && !uncertain
                    && usable(snapshot.items[slots[0]])) {
                batchLeft--;
                pending = 5;
                converted = false;
                lastCode = 0;
                before = new WorldSession.Item[]{snapshot.items[slots[0]].copy()};
                awarded = new WorldSession.Item[1];
                sent = WorldCombat.time();
            } else {
                batchLeft = 0;
            }
            return true;
        }
        return false;
    }
}
