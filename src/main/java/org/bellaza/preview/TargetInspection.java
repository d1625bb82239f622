/*
 * Caches health readings and active-effect lists for actors and pages drop tables for a target or
 * a searched proto. tick() is the driver: when enabled, it clears the cache after a move, sends a
 * target request every half second, and sends at most one drop request at a time, with a timeout.
 * health() and accept() arrive as a pair: health() records which actor the next effect list
 * belongs to, and accept() attaches that list. acceptDrops() fills the drop list that openDrops()
 * pages. Shared state sits behind this object's lock. updated is run after changes that affect the
 * selected actor or the scene.
 */
package org.bellaza.preview;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class TargetInspection {
    /**
     * SEARCH as dropTarget means the drop request looks up dropProto rather than an actor id; PAGE
     * is the number of drop rows per Drops page.
     */
    static final int SEARCH = -2, PAGE = 40;
    static final int HOOK = 245, DROP_HOOK = 243;

    final WorldCombat.Sender sender;
    /**
     * Keyed by actor id in insertion order; health() evicts the earliest-inserted entries past 64,
     * and re-putting an existing key keeps its place.
     */
    final LinkedHashMap<Integer, Actor> actors = new LinkedHashMap<>();
    Map<Integer, ActiveEffects.Spec> catalog = Collections.emptyMap();
    int[] lastSkills = new int[0];
    /**
     * Every field on this line uses -1 for "none".
     */
    int lastHpActor = -1, self = -1, selected = -1, zone = -1, position = -1, dropTarget = -1;
    /**
     * Both are on the same seconds clock as the now arguments: nextStatus is when the next target
     * request may go out, and dropSent is when the last drop request went out.
     */
    double nextStatus, dropSent;
    boolean enabled, dropDirty;
    Drops drops;
    List<Drop> allDrops;
    DropGroups groups;
    int dropOffset, dropProto;
    boolean dropPending;
    int pendingActor, pendingProto;
    Runnable updated = () -> {};

    TargetInspection(WorldCombat.Sender sender) { this.sender = sender; }

    synchronized void sceneChanged() {
        actors.clear(); lastSkills = new int[0]; selected = -1; lastHpActor = -1;
        nextStatus = 0; dropPending = false; closeDrops(); updated.run();
    }

    synchronized void select(int actor, double now) {
        // An existing reading survives reselection only if it is at most 2.5 s old, and it is
        // marked as not yet answered so health() waits for a fresh effect list.
        if (selected == actor) return; selected = actor;
        Actor reading = actors.get(actor);
        if (reading != null) {
            if (now - reading.received > 2.5) actors.remove(actor);
            else actors.put(actor, new Actor(reading.id, reading.hp, reading.max, reading.type,
                    reading.effects, reading.received, reading.ready, false));
        }
        closeDrops(); nextStatus = now + .5; updated.run();
    }

    synchronized void request(int actor, double now) throws java.io.IOException {
        // Captured before select() changes selected; a new target is asked for twice in a row.
        boolean repeat = selected != actor; select(actor, now);
        sender.send(CombatWire.target(actor));
        if (repeat) sender.send(CombatWire.target(actor));
        nextStatus = now + .5;
    }

    synchronized void catalog(Map<Integer, ActiveEffects.Spec> effects, CombatCatalog.Source source) {
        catalog = effects;
        // Until this runs, groups is null and acceptDrops() keeps rows unexpanded.
        groups = new DropGroups(source);
    }

    /**
     * The LinkedHashMap drops duplicate ids and keeps each one's first position; ids missing from
     * the catalog count as buffs with tint 0.
     */
    List<Effect> effects(int[] ids) {
        LinkedHashMap<Integer, Effect> out = new LinkedHashMap<>();
        for (int skill : ids) {
            ActiveEffects.Spec spec = catalog.get(skill);
            out.put(skill, new Effect(skill, tint(spec), spec == null || spec.buff));
        }
        return new ArrayList<>(out.values());
    }

    synchronized Actor healthActor(int actor, double now) {
        Actor reading = actors.get(actor);
        // Readings are returned only for the selected actor and only within 2.5 s of receipt.
        return actor == selected && reading != null && now - reading.received <= 2.5 ? reading : null;
    }

    synchronized Actor actor(int actor, double now) {
        Actor reading = healthActor(actor, now);
        // Also requires ready to have passed, so a reading still waiting for its effect list
        // (ready = infinity) yields null.
        return reading != null && now >= reading.ready ? reading : null;
    }

    synchronized void died(int actor, double now) {
        Actor old = actors.get(actor);
        // Only actors already cached are updated; the seven-argument constructor marks the reading
        // as answered, with no effects.
        if (old != null) actors.put(actor, new Actor(actor, 0, old.max, old.type,
                Collections.emptyList(), now, now));
        updated.run();
    }

    synchronized void revived(int actor) {
        actors.remove(actor);
        if (lastHpActor == actor) lastHpActor = -1;
        if (selected == actor) { selected = -1; nextStatus = 0; }
        updated.run();
    }

    synchronized void health(int actor, int hp, int max, int type, int effectCount,
            double now) {
        // The player's own actor is never cached; lastHpActor tells the following accept() which
        // actor its effect list belongs to.
        if (actor == self) return; lastHpActor = actor;
        Actor old = actors.get(actor);
        // With effectCount 1 and an already answered reading, the effects are rebuilt from the
        // last skill list; otherwise the old effects are kept, or none for a new actor.
        List<Effect> effects = effectCount == 1 && old != null && old.statusReply ?
                effects(lastSkills) : old == null ? Collections.<Effect>emptyList() : old.effects;
        boolean drained = hp == 0;
        // Still waiting for the effect list belonging to this reading.
        boolean waiting = !drained && (old == null || !(old.ready <= now) && (effectCount != 1 || !old.statusReply));
        // A waiting reading gets ready = infinity so actor() hides it until accept() sets ready to
        // now; statusReply stays true once set.
        actors.put(actor, new Actor(actor, hp, max, type, drained ? Collections.<Effect>emptyList() : effects,
                now, waiting ? Double.POSITIVE_INFINITY : now, effectCount == 1 || old != null &&
                old.statusReply));
        while (actors.size() > 64) actors.remove(actors.keySet().iterator().next());
        if (actor == selected) updated.run();
    }

    synchronized void accept(KoConnection.Reader reader, double now) throws java.io.IOException {
        // Replies whose flag byte is not 1 are ignored; a skill id of zero or less aborts with
        // IOException before lastSkills changes.
        if (reader.u8() != 1) return;
        int count = reader.u8(), skills[] = new int[count];
        for (int index = 0; index < count; index++) { skills[index] = (int) reader.u32(); if (skills[index] <= 0) throw new java.io.IOException("Geçersiz hedef etkisi"); }
        reader.end(); lastSkills = skills; Actor old = actors.get(lastHpActor);
        if (old != null) actors.put(old.id, new Actor(old.id, old.hp, old.max, old.type,
                old.hp == 0 ? Collections.<Effect>emptyList() : effects(skills), now, now));
        if (lastHpActor == selected) updated.run();
    }

    synchronized void openDrops(int target, int proto, int offset) {
        // A different target or proto, or an offset of 0, drops the cached rows and marks a new
        // request; otherwise only the page is rebuilt from the cache.
        if (target != dropTarget || proto != dropProto || offset == 0) { allDrops = null; dropDirty = true; }
        dropTarget = target; dropProto = proto; dropOffset = Math.max(0, offset); drops = null;
        if (allDrops != null) page();
    }
    synchronized void closeDrops() { drops = null; allDrops = null; dropTarget = -1; dropDirty = false; }
    void page() {
        // first is clamped to the size: with 95 rows, offset 80 gives rows 80–94, and offset 120
        // gives an empty page at 95.
        int first = Math.min(dropOffset, allDrops.size());
        drops = new Drops(dropTarget, allDrops.size(), first,
                new ArrayList<>(allDrops.subList(first, Math.min(first + PAGE, allDrops.size()))), "");
    }

    synchronized void acceptDrops(KoConnection.Reader reader, double now) throws java.io.IOException {
        if (reader.u8() != 1) return;
        // Reply layout: flag, proto u16, count u32 capped at 256, then id u32 and rate u16 per
        // row.
        int proto = reader.u16(); long count = reader.u32();
        if (count > 256) throw new java.io.IOException("Geçersiz drop satır sayısı");
        List<Drop> rows = new ArrayList<>();
        for (int index = 0; index < count; index++) {
            long id = reader.u32(); int rate = reader.u16();
            if (id == 0 || rate > 10_000) throw new java.io.IOException("Geçersiz drop oranı");
            // Rates are hundredths of a percent, capped at 10 000: 2550 becomes 25.5.
            rows.add(new Drop(id, rate / 100.0, false));
        }
        reader.end();
        // The whole reply is read and checked first. A reply with no request in flight, or for
        // another nonzero proto, is then dropped; proto 0 means there is no drop table.
        if (!dropPending || (proto != pendingProto && proto != 0)) return;
        dropPending = false;
        // If the drop view was reopened for something else while the request was in flight, the
        // answer is discarded.
        if (dropTarget != pendingActor || dropProto != pendingProto) return;
        if (proto == 0) { drops = new Drops(dropTarget, 0, 0, new ArrayList<>(),
                "Bu hedef için drop bilgisi yok."); return; }
        allDrops = groups != null ? groups.expand(rows, proto) : rows;
        page();
    }

    synchronized void tick(int actor, int target, int currentZone, int currentPosition,
            double now) throws java.io.IOException {
        if (!enabled) return;
        // A change of self, zone or position empties the cache and closes drops.
        boolean moved = self != actor || zone != currentZone || position != currentPosition;
        if (moved) { actors.clear(); lastHpActor = -1; closeDrops(); }
        boolean changed = selected != target || moved;
        // select() runs before selected is assigned, so it still sees the old value; a change
        // forces an immediate send.
        if (selected != target) select(target, now); if (changed) nextStatus = now;
        self = actor; selected = target; zone = currentZone; position = currentPosition;
        // No request is sent for no target or for the player's own actor.
        if (target >= 0 && target != actor && now >= nextStatus) {
            nextStatus = now + .5; sender.send(CombatWire.target(target));
            if (changed) sender.send(CombatWire.target(target));
        }
        // After 3 s with no matching reply, the pending request is abandoned and an error page is
        // shown if the same target and proto are still open.
        if (dropPending && now - dropSent > 3) {
            dropPending = false;
            if (dropTarget == pendingActor && dropProto == pendingProto) {
                drops = new Drops(dropTarget, 0, 0, new ArrayList<>(), "Drop bilgisi alınamadı. Tekrar deneyebilirsin.");
                dropDirty = false;
            }
        }
        // At most one request is in flight, and sends are at least 0.35 s apart; a search needs a
        // positive proto.
        if (dropDirty && !dropPending && (dropTarget >= 0 || dropTarget == SEARCH && dropProto > 0)
                && now - dropSent >= .35) {
            dropDirty = false; dropPending = true; pendingActor = dropTarget; pendingProto = dropProto; dropSent = now;
            // The flag byte before the 32-bit value chooses a proto search (1) or an actor lookup
            // (0).
            sender.send((dropTarget == SEARCH
                    ? new KoConnection.Writer().u8(233).u8(DROP_HOOK).u8(0).u8(1).u32(dropProto)
                    : new KoConnection.Writer().u8(233).u8(DROP_HOOK).u8(0).u8(0).u32(dropTarget)).toByteArray());
        }
    }

    static int tint(ActiveEffects.Spec spec) {
        // Buffs and unknown effects get 0 (none); the other values come from kind, category,
        // periodic damage and speed.
        if (spec == null || spec.buff) return 0;
        if (spec.kind == 3) return 3;
        switch (spec.category) {
        case 1: return 1;
        case 2: case 4: case 13: case 14: case 18: case 45: case 53: return 2;
        case 5: case 6: case 22: case 28: case 40: case 43: case 47: case 52: case 160:
            return spec.periodicDamage ? 3 : 4;
        default: return spec.periodicDamage ? 3 : spec.speed < 100 ? 4 : 5;
        }
    }
    /**
     * The lowest nonzero tint wins and 0 counts as none: (0, 4) gives 4, (4, 2) gives 2, (2, 0)
     * gives 2.
     */
    static int priority(int current, int value) { return current == 0 ? value : value == 0 ? current : Math.min(current, value); }

    static final class Actor {
        final int id, hp, max, type; final List<Effect> effects;
        final double received, ready; final boolean statusReply;
        /**
         * Readings built with this constructor count as answered, with statusReply true.
         */
        Actor(int id, int hp, int max, int type, List<Effect> effects, double received, double ready) {
            this(id, hp, max, type, effects, received, ready, true);
        }
        Actor(int id, int hp, int max, int type, List<Effect> effects, double received,
                double ready, boolean statusReply) { this.statusReply = statusReply; this.id = id; this.hp = hp;
            this.max = max; this.type = type; this.effects = Collections.unmodifiableList(effects);
            this.received = received; this.ready = ready; }
        int tint() { int out = 0; for (Effect effect : effects) out = priority(out, effect.tint); return out; }
        /**
         * True once a second effect with a nonzero tint is found.
         */
        boolean blink() { int count = 0; for (Effect effect : effects) if (effect.tint > 0 && ++count > 1) return true; return false; }
    }
    static final class Effect {
        final int id, tint; final boolean buff;
        Effect(int id, int tint, boolean buff) { this.id = id; this.tint = tint; this.buff = buff; }
    }
    static final class Drops {
        final int target, total, offset;
        final List<Drop> rows;
        final String error;
        Drops(int target, int total, int offset, List<Drop> rows, String error) {
            this.target = target; this.total = total; this.offset = offset;
            this.rows = Collections.unmodifiableList(rows); this.error = error;
        }
    }
    static final class Drop {
        final long id; final double percent; final List<Long> members;
        Drop(long id, double percent, boolean ignored) { this(id, percent, Collections.emptyList()); }
        Drop(long id, double percent, List<Long> members) {
            this.id = id; this.percent = percent; this.members = Collections.unmodifiableList(new ArrayList<>(members));
        }
        /**
         * Ids below 100 000 000 are treated as groups.
         */
        boolean group() { return id < 100_000_000L; }
        /**
         * Rotates through the members: with 3 members, nonce 7 and index 1, (7 + 1) % 3 = 2
         * selects the third member; an index past the list gives 0.
         */
        long preview(long nonce, int index) {
            return members.isEmpty() || index >= members.size() ? 0 :
                    members.get((int) ((nonce + index) % members.size()));
        }
    }
}
