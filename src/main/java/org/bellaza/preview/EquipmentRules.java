/*
 * Decides whether an item row can go into a given equipment slot for a character snapshot, and
 * which slot to use. blocked combines slot compatibility from the row's attach code with
 * requirements, which checks the server record, class restriction, level range and five base
 * stats, and returns the first failure message or an empty string. preferred picks a slot for an
 * item, and displaced reports which hand slot is affected when placing into slot 6 or 8. Rows must
 * already have been filled by EquipmentData.apply, because these checks read the attach,
 * details[9], needs and maxLevel values it sets.
 */
package org.bellaza.preview;

final class EquipmentRules {
    static boolean classAllowed(int restriction, int itemClass) {
        // Only the last two digits of the class id matter, so classes 114 and 214 both reduce to
        // base 14.
        int base = itemClass % 100;
        // Each restriction accepts its own base plus the higher bases listed for it; restriction 5
        // accepts base 14, so class 114 passes, while restriction 6 rejects it.
        switch (restriction) {
            case 0: return true;
            case 1: return base == 1 || base == 5 || base == 6 || base == 13 || base == 14 || base == 15;
            case 2: return base == 2 || base == 7 || base == 8;
            case 3: return base == 3 || base == 9 || base == 10;
            case 4: return base == 4 || base == 11 || base == 12;
            case 5: return base == 5 || base == 6 || base == 14 || base == 15;
            case 6: return base == 6 || base == 15;
            case 7: return base == 7 || base == 8;
            case 8: return base == 8;
            case 9: return base == 9 || base == 10;
            case 10: return base == 10;
            case 11: return base == 11 || base == 12;
            case 12: return base == 12;
            case 13: return base == 13 || base == 14 || base == 15;
            case 14: return base == 14 || base == 15;
            case 15: return base == 15;
            // Restriction codes without a case allow every class.
            default: return true;
        }
    }

    static String className(int restriction) {
        switch (restriction) {
            case 0: return "Tüm sınıflar";
            case 1: return "Warrior / Kurian";
            case 2: return "Rogue";
            case 3: return "Mage";
            case 4: return "Priest";
            case 5: return "Warrior / Kurian (Novice+)";
            case 6: return "Warrior / Kurian (Master)";
            case 7: return "Rogue (Novice+)";
            case 8: return "Rogue (Master)";
            case 9: return "Mage (Novice+)";
            case 10: return "Mage (Master)";
            case 11: return "Priest (Novice+)";
            case 12: return "Priest (Master)";
            case 13: return "Kurian";
            case 14: return "Kurian (Novice+)";
            case 15: return "Kurian (Master)";
            // Codes without a case fall back to the fixed prefix followed by the number.
            default: return "Sunucu sınıfı " + restriction;
        }
    }

    static boolean slotAllowed(ItemCatalog.Row row, int slot) {
        if (row == null)
            return false;
        // Each attach code maps to the slots it may take; codes 0, 10 and 12 accept either of two
        // slots, and codes without a case allow none.
        switch (row.attach) {
            case 0: return slot == 6 || slot == 8;
            case 1:
            case 3: return slot == 6;
            case 2:
            case 4: return slot == 8;
            case 5: return slot == 4;
            case 6: return slot == 10;
            case 7: return slot == 1;
            case 8: return slot == 12;
            case 9: return slot == 13;
            case 10: return slot == 0 || slot == 2;
            case 11: return slot == 3;
            case 12: return slot == 9 || slot == 11;
            case 13:
            case 20: return slot == 5;
            case 14: return slot == 7;
            default: return false;
        }
    }

    static String requirements(ItemCatalog.Row row, WorldSession.Snapshot snapshot) {
        if (row == null || !row.serverItem)
            return "Eşyanın sunucu kaydı bulunamadı";
        // Checks run in a fixed order and only the first failure is reported, so a low-level
        // character of the wrong class sees the class message.
        if (!classAllowed(row.details[9], snapshot.classId))
            return "Bu eşya yalnızca " + className(row.details[9]) + " için";
        if (snapshot.level < row.needs[0])
            return "Gerekli seviye: " + row.needs[0];
        if (snapshot.level > row.maxLevel)
            return "En yüksek kullanılabilir seviye: " + row.maxLevel;
        String[] names = {"Strength", "Health", "Dexterity", "Intelligence", "Magic Power"};
        // snapshot.stats[0..4] are compared against needs[1..5], because needs[0] holds the
        // minimum level.
        for (int stat = 0; stat < names.length; stat++)
            if (snapshot.stats[stat] < row.needs[stat + 1])
                return "Gerekli temel " + names[stat] + ": " + row.needs[stat + 1];
        return "";
    }

    static String blocked(ItemCatalog.Row row, int slot, WorldSession.Snapshot snapshot, ItemCatalog items) {
        if (!slotAllowed(row, slot))
            return "Bu eşya bu yuvaya takılamaz";
        String requirement = requirements(row, snapshot);
        if (!requirement.isEmpty())
            return requirement;
        // Attach codes 3 and 4 need one of slots 6 and 8 to be free; if both are occupied the item
        // is refused before any swap.
        if ((row.attach == 3 || row.attach == 4) && !ItemCatalog.empty(snapshot, 6)
                && !ItemCatalog.empty(snapshot, 8))
            return "İki elli silah için diğer eli boşalt";
        return "";
    }

    /**
     * For slots other than 6 and 8 the target is returned unchanged. For 6 or 8 with the opposite
     * slot occupied, the opposite slot is returned when either the incoming item or the item
     * already there has attach 3 or 4.
     */
    static int displaced(ItemCatalog.Row row, int slot, WorldSession.Snapshot snapshot, ItemCatalog items) {
        if (slot != 6 && slot != 8)
            return slot;
        int other = slot == 6 ? 8 : 6;
        if (ItemCatalog.empty(snapshot, other))
            return slot;
        ItemCatalog.Row current = items.get(snapshot.items[other].id);
        return row.attach == 3 || row.attach == 4
                || (current != null && (current.attach == 3 || current.attach == 4)) ? other : slot;
    }

    static int preferred(ItemCatalog.Row row, WorldSession.Snapshot snapshot) {
        // Slots are tried in this order: the first allowed empty slot wins, otherwise the first
        // allowed slot, or -1 when the item fits none. For attach 12 with slot 9 occupied and 11
        // empty it returns 11; with both occupied it returns 9.
        int[] order = {6, 8, 0, 2, 9, 11, 1, 3, 4, 5, 7, 10, 12, 13};
        int fallback = -1;
        for (int slot : order) {
            if (!slotAllowed(row, slot))
                continue;
            if (fallback < 0)
                fallback = slot;
            if (ItemCatalog.empty(snapshot, slot))
                return slot;
        }
        return fallback;
    }
}
