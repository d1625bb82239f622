/*
 * Tracks one timed event's state from incoming packets and keeps it in a Data object that is
 * replaced, never edited, on each applied change. accept() parses packet 100 (a received-items
 * list) and packet 233 frames whose first byte is HOOK, dispatching on a sub-opcode. Each branch
 * builds a copy, bumps revision and swaps it in. preview() asks the server for the reward group
 * behind a slot whose reward id is RANDOM, remembering the request in pending, and opcode 6
 * replies are only stored while such a request is pending. All access goes through synchronized
 * methods, and readers take copies through snapshot().
 */
package org.bellaza.preview;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class CollectionRaceState {
    static final long RANDOM = 900004000L;
    static final int HOOK = 175;
    final WorldCombat.Sender sender;
    /**
     * Maps slot index to the `now` time its group request was sent; an entry marks a request still
     * awaiting its opcode 6 reply.
     */
    private final Map<Integer, Double> pending = new HashMap<>();
    private Data data = new Data();
    /**
     * Set to `now` when an event starts or ends (opcodes 0, 1 and 4); the initial -100 lies well
     * before any real time value.
     */
    double lastEvent = -100.0;

    /**
     * Returns 100 for the three listed ids or a zero rate, otherwise the rate capped at 100; for
     * example rate 250 gives 100 and rate 40 gives 40.
     */
    static int displayRate(Reward reward) {
        return reward.id == 900000000L || reward.id == 900001000L ||
                reward.id == 900002000L || reward.rate == 0 ? 100 : Math.min(100, reward.rate);
    }

    CollectionRaceState(WorldCombat.Sender sender) {
        this.sender = sender;
    }

    /**
     * Arrays and the groups map are copied, so callers can read without holding the lock; Reward
     * objects and the lists are shared, but the lists stored here are unmodifiable.
     */
    synchronized Data snapshot() {
        return data.copy();
    }

    synchronized void preview(int sequence, double now) throws IOException {
        // Only requests while the event is active with time left, for an in-range slot whose
        // reward id is RANDOM.
        if (!data.active || data.seconds(now) == 0 || sequence < 0
                || sequence >= data.rewards.length || data.rewards[sequence] == null
                || data.rewards[sequence].id != RANDOM) return;
        if (data.groups.containsKey(sequence)) return;
        Double at = pending.get(sequence);
        // Throttles repeats per slot to one every 5 seconds: sent at 10.0, a call at 14.0 is
        // skipped and one at 15.0 resends.
        if (at != null && now - at < 5.0) return;
        // The request carries 233, the HOOK value, opcode 6 and the slot, which is the form the
        // opcode 6 branch of accept() answers.
        sender.send(new KoConnection.Writer().u8(233)
                .u8(HOOK).u8(6).u8(sequence).toByteArray());
        // Recorded only after send succeeds, so a send that throws leaves the slot free to retry
        // at once.
        pending.put(sequence, now);
    }

    synchronized boolean accept(int packet, KoConnection.Reader reader,
                                double now) throws IOException {
        // The length check matches the layout read below: 1 lead byte, ten 8-byte id/count pairs
        // and 16 trailing bytes give 1 + 80 + 16 = 97.
        if (packet == 100 && reader.remaining() == 97 && (reader.data[reader.offset] & 0xff) == 10) {
            reader.u8();
            List<Reward> items = new ArrayList<>();
            for (int index = 0; index < 10; index++) {
                long id = reader.u32();
                long count = reader.u32();
                // Empty pairs are dropped, and received items always get rate 100.
                if (id != 0 && count != 0) items.add(new Reward(id, count, 100));
            }
            reader.skip(16);
            reader.end();
            Data next = data.copy();
            next.received = Collections.unmodifiableList(items);
            // receipt counts received lists separately from revision, which counts every applied
            // change.
            next.receipt++;
            next.revision++;
            data = next;
            return true;
        }
        // Returns false for anything that is not a HOOK frame on packet 233, leaving it for other
        // handlers.
        if (packet != 233 || reader.remaining() == 0 || (reader.data[reader.offset] & 0xff) != HOOK) return false;
        reader.u8();
        int opcode = reader.u8();
        Data next = data.copy();
        if (opcode == 0 || opcode == 1) {
            // Opcodes 0 and 1 start from a fresh Data, which drops groups and hidden but keeps the
            // two counters. Opcode 0 always bumps event, while opcode 1 bumps it only if no event
            // was active, so resent state for a running event is not counted as new. Opcode 1 also
            // keeps received and carries kill counts.
            next = new Data();
            next.event = data.event + ((opcode == 0 || !data.active) ? 1 : 0);
            next.revision = data.revision;
            next.receipt = data.receipt;
            if (opcode == 1) next.received = data.received;
            for (int index = 0; index < 3; index++) {
                next.proto[index] = reader.u16();
                next.target[index] = reader.u16();
                next.kills[index] = opcode == 1 ? reader.u16() : 0;
            }
            for (int index = 0; index < 10; index++) {
                next.rewards[index] = new Reward(reader.u32(), reader.u32(), reader.u8());
            }
            long duration = reader.u32();
            next.completed = reader.u16();
            next.limit = reader.u16();
            next.nation = reader.u8();
            next.name = WireNames.display(reader.string(1024)).trim();
            next.zone = reader.u8();
            reader.end();
            // The end time is local: duration 30 at now 100.0 gives endsAt 130.0, and duration 0
            // leaves the event inactive.
            next.endsAt = now + duration;
            next.active = duration > 0;
            pending.clear();
            lastEvent = now;
        } else if (opcode == 2) {
            reader.u16();
            int[] kills = new int[3];
            for (int index = 0; index < 3; index++) kills[index] = reader.u16();
            reader.end();
            // The frame is fully read and end() validates its length before the update is dropped.
            // event 0 means no start has been seen yet.
            if (data.event == 0 || (data.hidden && !data.active)) return true;
            next.kills = kills;
        } else if (opcode == 3) {
            int completed = reader.u16();
            int limit = reader.u16();
            reader.end();
            if (data.event == 0) return true;
            next.completed = completed;
            next.limit = limit;
        } else if (opcode == 4) {
            reader.end();
            next.active = false;
            next.hidden = true;
            pending.clear();
            lastEvent = now;
        } else if (opcode == 5) {
            reader.end();
            next.hidden = true;
        } else if (opcode == 7) {
            int[] proto = new int[3];
            int[] target = new int[3];
            int[] kills = new int[3];
            for (int index = 0; index < 3; index++) {
                proto[index] = reader.u16();
                target[index] = reader.u16();
                kills[index] = reader.u16();
            }
            reader.end();
            if (data.event == 0) return true;
            next.proto = proto;
            next.target = target;
            next.kills = kills;
        } else if (opcode == 6) {
            int sequence = reader.u8();
            int mode = reader.u16();
            long count = reader.u32();
            // The count cap bounds the loop before any entries are read, and sequence must index
            // the 10-slot rewards array.
            if (sequence >= 10 || mode != 2 || count > 4096) throw new IOException("Geçersiz CR ödül grubu");
            List<Reward> rewards = new ArrayList<>();
            for (long index = 0; index < count; index++) {
                long id = reader.u32();
                int rate = reader.u16();
                long amount = reader.u32();
                if (id != 0) rewards.add(new Reward(id, amount, rate));
            }
            if (reader.u8() != 2) throw new IOException("Geçersiz CR ödül kuyruğu");
            reader.end();
            // A reply is stored only if it is still wanted: the event is active, the slot has a
            // pending request and its reward is still RANDOM. Otherwise the frame is consumed and
            // ignored.
            if (!data.active || !pending.containsKey(sequence) ||
                    data.rewards[sequence] == null || data.rewards[sequence].id != RANDOM) return true;
            next.groups.put(sequence, Collections.unmodifiableList(rewards));
            pending.remove(sequence);
        } else {
            // Unknown opcodes are drained and reported as handled without touching revision.
            reader.skip(reader.remaining());
            return true;
        }
        // Every branch that reaches this point applies exactly one revision step, so two snapshots
        // with equal revision hold the same accepted state.
        next.revision++;
        data = next;
        return true;
    }

    static final class Reward {
        final long id, count;
        final int rate;
        Reward(long id, long count, int rate) {
            this.id = id;
            this.count = count;
            this.rate = rate;
        }
    }

    static final class Data {
        boolean active, hidden;
        String name = "", message = "";
        int zone, nation, completed, limit, revision, event;
        int[] proto = new int[3], target = new int[3], kills = new int[3];
        Reward[] rewards = new Reward[10];
        Map<Integer, List<Reward>> groups = new HashMap<>();
        List<Reward> received = Collections.emptyList();
        double endsAt;
        long receipt;

        Data copy() {
            Data next = new Data();
            next.active = active;
            next.hidden = hidden;
            next.name = name;
            next.message = message;
            next.zone = zone;
            next.nation = nation;
            next.completed = completed;
            next.limit = limit;
            next.revision = revision;
            next.event = event;
            next.proto = proto.clone();
            next.target = target.clone();
            next.kills = kills.clone();
            next.rewards = rewards.clone();
            next.groups = new HashMap<>(groups);
            next.endsAt = endsAt;
            next.receipt = receipt;
            next.received = received;
            return next;
        }

        long seconds(double now) {
            // Rounds up so a fraction of a second still shows as 1: endsAt - now = 0.2 gives 1,
            // and a past end gives 0.
            return Math.max(0, (long) Math.ceil(endsAt - now));
        }
    }
}
