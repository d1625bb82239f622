/*
 * Decides whether two item instances may merge and which slot in an item array should receive a
 * moved item. compatible requires identical instance state, room turns that into how much a target
 * can still take under the MAX stack size, and destination uses room to pick a slot within a
 * half-open index range.
 */
package org.bellaza.preview;

/** Stacking compatibility and destination resolution. */
final class ItemStacks {
    static final int MAX = 9999;
    /**
     * Every instance field must match, neither item may be unique or sealed, and a non-stackable
     * item never merges.
     */
    static boolean compatible(WorldSession.Item source, WorldSession.Item target, boolean stackable) {
        return stackable && source != null && target != null && source.id != 0L && source.id == target.id
                && source.flag == target.flag && source.rental == target.rental
                && source.expiration == target.expiration && source.durability == target.durability
                && source.unique == 0L && target.unique == 0L && source.sealedName.isEmpty() && target.sealedName.isEmpty();
    }

    /**
     * An empty target takes MAX if stackable, else the whole source count; a compatible stack of
     * 9990 has room 9, and one at or above MAX has 0.
     */
    static int room(WorldSession.Item source, WorldSession.Item target, boolean stackable) {
        if (source == null || source.id == 0L) return 0;
        if (target == null || target.id == 0L) return stackable ? MAX : source.count;
        return compatible(source, target, stackable) ? Math.max(0, MAX - target.count) : 0;
    }

    /** An occupied drop slot must have room; otherwise stackable items merge into an existing stack before an empty slot is used. */
    static int destination(WorldSession.Item[] items, int min, int endExclusive,
                           WorldSession.Item source, boolean stackable, int dropIndex) {
        // A range that is empty or outside the array yields -1.
        if (min < 0 || endExclusive > items.length || min >= endExclusive) return -1;
        boolean targeted = dropIndex >= min && dropIndex < endExclusive;
        // An occupied drop slot either fits or the drop fails; there is no fallback to another
        // slot.
        if (targeted) {
            WorldSession.Item target = items[dropIndex];
            if (target != null && target.id != 0L)
                return room(source, items[dropIndex], stackable) > 0 ? dropIndex : -1;
        }
        // First compatible stack from min wins, even over an empty drop slot: with range 0..4,
        // slot 2 dropped on and empty, and a matching stack at 3, the result is 3.
        if (stackable) for (int i = min; i < endExclusive; i++) {
            WorldSession.Item target = items[i];
            if (target != null && target.id != 0L && room(source, items[i], true) > 0) return i;
        }
        if (targeted) return dropIndex;
        for (int i = min; i < endExclusive; i++) {
            WorldSession.Item target = items[i];
            if (target == null || target.id == 0L) return i;
        }
        return -1;
    }
}
