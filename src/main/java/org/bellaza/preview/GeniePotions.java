/*
 * Classifies negative secondary values as HP or MP potion ids, counts how many of a potion sit in
 * inventory slots 14 to 41, and lists the distinct held potions of one kind sorted by name.
 * migrate moves potion entries out of the slots[1] row into the hpPotion and mpPotion fields.
 * skillOrder sorts skill ids by v[1], then id, both descending.
 */
package org.bellaza.preview;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

final class GeniePotions {
    static int kind(int secondary, CombatCatalog skills) {
        // Only negative values can name potions; recoveryKind 1 or 20 gives 0, 2 or 21 gives 1,
        // and anything else gives -1.
        if (secondary >= 0) return -1;
        CombatCatalog.Skill potion = skills.resolve(secondary);
        if (potion == null || !potion.potion()) return -1;
        return potion.recoveryKind == 1 || potion.recoveryKind == 20 ? 0
                : potion.recoveryKind == 2 || potion.recoveryKind == 21 ? 1 : -1;
    }

    static int count(int secondary, WorldSession.Snapshot snapshot, CombatCatalog skills) {
        if (secondary >= 0) return 0;
        // Negating as a long keeps Integer.MIN_VALUE from overflowing.
        ItemCatalog.Row potion = skills.items.get(-(long) secondary);
        long count = 0;
        for (int s = 14; s < 42; s++) {
            WorldSession.Item item = snapshot.items[s];
            if (item != null && item.id == -(long) secondary) {
                count += Math.max(0, ItemAmounts.display(potion, item));
            }
        }
        // Summed in a long and capped, so huge stacks return Integer.MAX_VALUE instead of
        // wrapping.
        return (int) Math.min(Integer.MAX_VALUE, count);
    }

    static List<Integer> choices(int kind, WorldSession.Snapshot snapshot, CombatCatalog skills) {
        Set<Integer> ids = new LinkedHashSet<>();
        for (int s = 14; s < 42; s++) {
            WorldSession.Item item = snapshot.items[s];
            // Ids above the int range are skipped because they are negated into an int below.
            if (item == null || item.id <= 0 || item.id > Integer.MAX_VALUE) continue;
            int id = -(int) item.id;
            // The LinkedHashSet keeps one entry per id, even when several slots hold the same
            // potion.
            if (kind(id, skills) == kind && count(id, snapshot, skills) > 0) ids.add(id);
        }
        List<Integer> result = new ArrayList<>(ids);
        result.sort((a, b) -> skills.items.name(-(long) a).compareToIgnoreCase(skills.items.name(-(long) b)));
        return result;
    }

    static void migrate(GenieState.Options options, CombatCatalog skills) {
        for (int i = 0; i < options.slots[1].length; i++) {
            int secondary = options.slots[1][i];
            int kind = kind(secondary, skills);
            if (kind < 0) continue;
            // The first potion of each kind fills an empty field; every potion entry is cleared
            // from slots[1], so a second HP potion is dropped.
            if (kind == 0 && options.hpPotion == 0) options.hpPotion = secondary;
            if (kind == 1 && options.mpPotion == 0) options.mpPotion = secondary;
            options.slots[1][i] = 0;
        }
    }

    static Comparator<Integer> skillOrder(CombatCatalog skills) {
        return (a, b) -> {
            CombatCatalog.Skill one = skills.resolve(a);
            CombatCatalog.Skill two = skills.resolve(b);
            // Higher v[1] sorts first, and ties put the higher id first.
            int result = Integer.compare(two.v[1], one.v[1]);
            return result == 0 ? Integer.compare(two.id(), one.id()) : result;
        };
    }
}
