/*
 * Tracks client-side Genie automation: start and stop requests, option loading, party-leader
 * target queries, and the server replies that settle them. request, load and queryLeader decide
 * under the monitor and then send through sender outside it. accept parses replies and calls state
 * to settle active, pending and stopping. tick expires a request left unanswered past its
 * deadline. Flags read by running() are volatile so they can be checked without the lock, while
 * options are guarded by the monitor and only handed out as copies.
 */
package org.bellaza.preview;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;

/** Client-side Genie state and packet handling. */
final class GenieState {
    /**
     * Mode codes passed to choices and accepts to pick attack, recovery or support skills.
     */
    static final int ATTACK = 0, RECOVERY = 1, SUPPORT = 2;

    /**
     * Receives the failure text whenever a request is refused, times out or is rejected.
     */
    InfoMessages info = InfoMessages.NONE;
    volatile boolean active, stopping;
    /**
     * pending is 0 when idle, 1 while a start awaits its reply and 2 while a stop does; epoch
     * increases whenever active flips or a stop is requested.
     */
    volatile int pending, epoch;
    /**
     * Set by request to now + 8 and compared by tick in the same time units as now.
     */
    double deadline;
    volatile int hours;
    volatile String notice = "";

    /**
     * Incremented by queryLeader; accept ignores a kind 1 reply whose id differs, so only the
     * newest query is answered.
     */
    int requestId;
    /**
     * -1 means no known leader or target.
     */
    int leader = -1, leaderTarget = -1;
    /**
     * targetAt is when leader data last arrived, used by leaderTarget's six-second window;
     * nextLeader is the earliest time queryLeader sends again.
     */
    double targetAt, nextLeader;
    boolean optionsLoaded;
    /**
     * Holds the 100 raw option bytes from the sub 2 reply, stored as received.
     */
    byte[] pcOptions = new byte[100];
    Options options = new Options();
    /**
     * Called for every sub 7 actor report, including reports about other ids.
     */
    BiConsumer<Integer, Boolean> actor = (id, value) -> {};
    final WorldCombat.Sender sender;

    GenieState(WorldCombat.Sender sender) { this.sender = sender; }

    static final class Options {
        int[][] slots = {new int[10], new int[10], new int[12]};
        boolean attack = true, recovery = true, support = true, rAttack = true;
        boolean leader, partyHeal, partyBuff, move = true, circle = true;
        boolean repair, townHp, townMp, townBroken;
        int attackRange = 20, activityRange = 25, hp = 65, mp = 40, heal = 70;
        int repairAt = 10, potionLimit = 1, hpPotion, mpPotion;

        /**
         * Clones each slot row so the copy and the source never share arrays; every other field is
         * a primitive.
         */
        Options copy() {
            Options o = new Options();
            o.slots = new int[][]{slots[0].clone(), slots[1].clone(), slots[2].clone()};
            o.hpPotion = hpPotion;
            o.mpPotion = mpPotion;
            o.attack = attack;
            o.recovery = recovery;
            o.support = support;
            o.rAttack = rAttack;
            o.leader = leader;
            o.partyHeal = partyHeal;
            o.partyBuff = partyBuff;
            o.move = move;
            o.circle = circle;
            o.repair = repair;
            o.townHp = townHp;
            o.townMp = townMp;
            o.townBroken = townBroken;
            o.attackRange = attackRange;
            o.activityRange = activityRange;
            o.hp = hp;
            o.mp = mp;
            o.heal = heal;
            o.repairAt = repairAt;
            o.potionLimit = potionLimit;
            return o;
        }

        /**
         * Example: attackRange 60 and activityRange 10 become 50 and 50, because activityRange is
         * floored at the already clamped attackRange and so is never below it.
         */
        void clamp() {
            attackRange = Math.max(1, Math.min(50, attackRange));
            activityRange = Math.max(attackRange, Math.min(50, activityRange));
            hp = percent(hp);
            mp = percent(mp);
            heal = percent(heal);
            repairAt = percent(repairAt);
            potionLimit = Math.max(0, Math.min(9_999, potionLimit));
        }

        static int percent(int value) { return Math.max(1, Math.min(100, value)); }
    }

    /**
     * Callers get a private copy, so edits reach shared state only through options(Options).
     */
    synchronized Options options() { return options.copy(); }

    /**
     * Copies before clamping, so the caller's object is left unchanged and the stored options are
     * always within range.
     */
    synchronized void options(Options value) {
        Options clean = value.copy();
        clean.clamp();
        options = clean;
    }

    boolean running() { return active && !stopping; }

    void request(boolean start, WorldSession.Snapshot owner, double now) throws IOException {
        String error;
        synchronized (this) {
            // A start needs a snapshot, positive hp and phase2Sent; otherwise the notice is set
            // and info.fail is called after the lock is released.
            if (start && (owner == null || owner.hp <= 0 || !owner.phase2Sent)) {
                error = notice = "Genie için canlı oyun oturumu gerekiyor";
            } else if ((start && running()) || (!start && stopping && pending != 0)
                    || (pending != 0 && start)) {
                return;
            } else {
                if (start) stopping = false;
                else {
                    // A stop takes effect locally at once, so running() turns false before the
                    // server confirms.
                    stopping = true;
                    active = false;
                    epoch++;
                }
                pending = start ? 1 : 2;
                deadline = now + 8;
                notice = start ? "Genie başlatma yanıtı bekleniyor" : "Genie durduruluyor";
                error = null;
            }
        }
        if (error != null) {
            info.fail(error);
            return;
        }
        // The send happens outside the lock; if it fails, pending and active are cleared before
        // the exception is rethrown.
        try {
            sender.send(new byte[]{(byte) 0x97, 1, (byte) (start ? 4 : 5)});
        } catch (IOException e) {
            synchronized (this) {
                pending = 0;
                active = false;
            }
            throw e;
        }
    }

    /**
     * Sends the option request at most once. The flag is set before sending so concurrent callers
     * do not both send, and it is reset on failure so a later call retries.
     */
    void load() throws IOException {
        synchronized (this) {
            if (optionsLoaded) return;
            optionsLoaded = true;
        }
        try {
            sender.send(new byte[]{(byte) 0x97, 1, 2});
        } catch (IOException e) {
            synchronized (this) {
                optionsLoaded = false;
            }
            throw e;
        }
    }

    void tick(double now) {
        String error;
        synchronized (this) {
            // Acts only when a request is pending and its deadline has passed. A timed-out start
            // also clears active.
            if (pending == 0 || now < deadline) return;
            if (pending == 1) active = false;
            pending = 0;
            error = notice = "Genie yanıtı alınamadı; yeniden başlatmayı deneyebilirsin";
        }
        info.fail(error);
    }

    /**
     * epoch moves only on a real change of active. Every confirmation clears pending, and a stop
     * confirmation also clears stopping.
     */
    synchronized void state(boolean value) {
        // A start confirmation must not overwrite a newer stop request.
        if (value && stopping) return;
        if (active != value) {
            active = value;
            epoch++;
        }
        pending = 0;
        if (!value) stopping = false;
        notice = value ? "Genie aktif" : "Genie durdu";
    }

    /**
     * Returns false for opcodes or subcodes it does not handle and true once the packet is
     * consumed. Calls to state reenter the monitor that is already held.
     */
    synchronized boolean accept(int op, KoConnection.Reader reader, int me, double now) throws IOException {
        if (op == 0xE9) {
            if (reader.remaining() < 1) return false;
            // Peeks the subcode without advancing, so a false return leaves the reader where it
            // was.
            int sub = reader.data[reader.offset] & 0xff;
            if (sub == 0xDB) {
                reader.u8();
                int value = reader.u8();
                reader.end();
                if (value > 1) throw new IOException("Geçersiz Genie durumu");
                state(value != 0);
            } else if (sub == 0xC2) {
                reader.u8();
                int kind = reader.u8();
                if (kind == 2) {
                    // A kind 2 push replaces leader and target without any request id check.
                    int newLeader = (int) reader.u32();
                    int newTarget = (int) reader.u32();
                    reader.end();
                    leader = newLeader;
                    leaderTarget = newTarget;
                    targetAt = now;
                } else if (kind == 1) {
                    // Layout: request id u32, mode u8, leader u32, member count u8, that many u32
                    // ids, then target u32.
                    int req = (int) reader.u32(), mode = reader.u8(), l = (int) reader.u32();
                    int count = reader.u8();
                    // Counts above 8 or modes above 2 are rejected before the member list is read.
                    if (count > 8 || mode > 2) {
                        throw new IOException("Geçersiz Genie parti yanıtı");
                    }
                    Set<Integer> members = new HashSet<>();
                    for (int i = 0; i < count; i++) {
                        members.add((int) reader.u32());
                    }
                    int target = (int) reader.u32();
                    reader.end();
                    // Only the answer to the latest query counts, and only if both we and the
                    // leader are in the listed party.
                    if (req == requestId) {
                        // Example: me 5, l 9, mode 1 with members {5, 9} keeps leader 9. With
                        // members {9} alone, leader and target both become -1.
                        if (mode <= 0 || !members.contains(me) || !members.contains(l)) l = -1;
                        leader = l;
                        leaderTarget = l < 0 ? -1 : target;
                        targetAt = now;
                    }
                }
            } else {
                return false;
            }
        } else if (op == 0x97) {
            // A version other than 1 is consumed and ignored.
            int version = reader.u8();
            if (version != 1) return true;
            boolean exhausted = reader.remaining() == 0;
            if (exhausted) {
                // An empty body reports that Genie stopped.
                state(false);
                return true;
            }
            int sub = reader.u8();
            if (sub == 2) {
                // Skips 100 bytes and then copies the same 100 bytes that lie just behind the new
                // offset.
                reader.skip(100);
                byte[] data = Arrays.copyOfRange(reader.data, reader.offset - 100, reader.offset);
                reader.end();
                pcOptions = data;
                optionsLoaded = true;
            } else if (sub == 4 || sub == 5) {
                // Result 1 is followed by an hours u16. Sub 4 confirms a start and sub 5 a stop;
                // any other result is a rejection whose code goes into the notice.
                int result = reader.u16();
                int value = result == 1 ? reader.u16() : 0;
                reader.end();
                if (result == 1) {
                    hours = value;
                    state(sub == 4);
                } else {
                    // A rejection clears pending and active whether the refused request was a
                    // start or a stop.
                    pending = 0;
                    active = false;
                    notice = "Genie isteği reddedildi (" + result + ")";
                    info.fail(notice);
                }
            } else if (sub == 1 || sub == 6) {
                int value = reader.u16();
                reader.end();
                hours = value;
            } else if (sub == 7) {
                // Actor id with a 0/1 flag. The callback sees every id, and only a report about me
                // also changes our own state.
                int id = (int) reader.u32(), v = reader.u8();
                reader.end();
                if (v > 1) throw new IOException("Geçersiz Genie aktör durumu");
                actor.accept(id, v != 0);
                if (id == me) state(v != 0);
            }
        } else return false;
        return true;
    }

    /** Asks for the party leader's target at most every two seconds. */
    void queryLeader(double now) throws IOException {
        // nextLeader advances before the send, so a failed send still waits two seconds before the
        // next try. The incremented id makes replies to older queries stale.
        int id;
        synchronized (this) {
            if (now < nextLeader) return;
            nextLeader = now + 2;
            id = ++requestId;
        }
        // Sends opcode 0xE9, sub 0xC2, a zero byte and the u32 request id.
        sender.send(new KoConnection.Writer().u8(0xE9).u8(0xC2).u8(0).u32(id).toByteArray());
    }

    synchronized int leaderTarget(PartyState owner, double now) {
        // The cached target is valid only for the current leader of a real party
        // and only for six seconds after it was received.
        return leader == owner.leader && owner.members.size() > 1 && now - targetAt <= 6
                ? leaderTarget : -1;
    }

    /** Wraps selected gameplay opcodes in the Genie envelope. */
    static byte[] gameplay(byte[] packet) {
        // Empty packets pass through unchanged.
        if (packet.length < 1) return packet;
        // Opcodes 0x06, 0x09, 0x08 and 0x31 map to kinds 1 to 4; every other opcode is returned as
        // is.
        int op = packet[0] & 0xff, kind = op == 0x06 ? 1 : op == 0x09 ? 2 : op == 0x08 ? 3
                : op == 0x31 ? 4 : 0;
        if (kind == 0) return packet;
        // The opcode byte is replaced by a three-byte header. For example, {0x06, a, b} becomes
        // {0x97, 2, 1, a, b}, which is two bytes longer.
        byte[] out = new byte[packet.length + 2];
        out[0] = (byte) 0x97;
        out[1] = 2;
        out[2] = (byte) kind;
        System.arraycopy(packet, 1, out, 3, packet.length - 1);
        return out;
    }

    /**
     * True only for the seven listed item ids.
     */
    static boolean hammer(long item) {
        return item == 914_013_000L || item == 810_935_000L
                || item == 900_819_000L || item == 810_227_000L
                || item == 399_291_000L || item == 399_288_000L
                || item == 379_099_000L;
    }

    /**
     * Lists the unlocked skills below id 450000 that the mode accepts, in skillOrder. After them
     * come inventory potions, each given as its negated item id and sorted the same way.
     */
    static List<Integer> choices(int mode, WorldSession.Snapshot owner, int[] learned,
            CombatCatalog catalog) {
        List<Integer> out = new ArrayList<>();
        for (CombatCatalog.Skill skill : catalog.skills.values()) {
            if (skill.id() < 450_000 && skill.unlocked(owner, learned) && accepts(mode, skill.id(), catalog))
                out.add(skill.id());
        }
        out.sort(GeniePotions.skillOrder(catalog));
        // Usable potions from the inventory follow the skills, each item once.
        LinkedHashSet<Integer> potions = new LinkedHashSet<>();
        // Scans inventory slots 14 through 41 inclusive.
        for (int index = 14; index < 42; ++index) {
            WorldSession.Item item = owner.items[index];
            // Ids above Integer.MAX_VALUE are skipped so the int cast cannot wrap.
            if (item == null || item.id <= 0 || item.id > Integer.MAX_VALUE) continue;
            int id = -(int) item.id;
            CombatCatalog.Skill skill = catalog.resolve(id);
            if (skill == null || !skill.unlocked(owner, learned)
                    || !accepts(mode, id, catalog)
                    || GeniePotions.count(id, owner, catalog) <= 0) continue;
            // The set keeps the first occurrence only, so an item found in several slots is listed
            // once.
            potions.add(id);
        }
        List<Integer> sortedPotions = new ArrayList<>(potions);
        sortedPotions.sort(GeniePotions.skillOrder(catalog));
        out.addAll(sortedPotions);
        return out;
    }

    /**
     * Resolves the id, which is negative for an inventory item, and rejects unknown or passive
     * entries. Self covers self or friendly entries and v[12] values 6 and 15. Recovery means
     * self, type 3 and one of the listed recoveryKind values. Attack takes non-self types 1 to 4
     * except two excluded ids. Recovery mode also admits self type 5 with recoveryKind -1 or -2,
     * and for negative ids it needs potion() false. Support takes self, non-recovery types 4 and
     * 9.
     */
    static boolean accepts(int mode, int id, CombatCatalog catalog) {
        CombatCatalog.Skill skill = catalog.resolve(id);
        if (skill == null || skill.passive()) return false;
        boolean self = skill.self() || skill.friendly() || skill.v[12] == 6
                || skill.v[12] == 15;
        boolean recovery = self && skill.type() == 3 && (skill.recoveryKind == 1
                || skill.recoveryKind == 2 || skill.recoveryKind == 3
                || skill.recoveryKind == 20 || skill.recoveryKind == 21);
        if (mode == ATTACK) {
            return !self && (skill.type() == 1 || skill.type() == 2 || skill.type() == 3
                    || skill.type() == 4) && skill.id() != 112_671 && skill.id() != 212_671;
        }
        if (mode == RECOVERY) {
            return (id >= 0 || !skill.potion())
                    && (recovery || self && skill.type() == 5
                    && (skill.recoveryKind == -1 || skill.recoveryKind == -2));
        }
        return mode == SUPPORT && self && !recovery && (skill.type() == 4 || skill.type() == 9);
    }
}
