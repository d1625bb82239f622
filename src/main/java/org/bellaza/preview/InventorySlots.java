/*
 * Defines the fixed inventory slot layout, with slots 0–13, the bag at 14–41, cosmetic slots at
 * 42–53 and storage at 54–89. It translates between absolute slot numbers and the per-region
 * indices that move requests carry. section maps tab positions to absolute slots, and equipSlot
 * and canEquip decide where an item may be equipped from its attach value. route turns a drag from
 * one absolute slot to another into a request triple.
 */
package org.bellaza.preview;

/** Slot classification and inventory move routing. */
final class InventorySlots {
    static boolean bag(int slot) {return slot >= 14 && slot < 42;}
    static boolean cosmetic(int slot) {return slot >= 42 && slot < 54;}
    static boolean storage(int slot) {return slot >= 54 && slot < 90;}
    /**
     * Only cosmetic slots 42–50 have a wire index: 42–47 map to 0–5, 48–50 map to 7–9, and 51–53
     * return -1.
     */
    static int cospreWire(int slot) {
        switch (slot) {
            case 48:return 7;
            case 49:return 8;
            case 50:return 9;
            default:
                return slot >= 42 && slot <= 47 ? slot - 42 : -1;
        }
    }
    /** Maps a tab's local index to an absolute slot; -2 when out of the tab's range. */
    static int section(int menu, int local) {
        if (local < 0) return -1;
        switch (menu) {
            case 0:return local < 14 ? local : -2;
            // Example: tab 1 with local index 5 gives slot 19, while local 28 would run past the
            // end of the bag and yields -2.
            case 1:return local >= 28 ? -2 : 14 + local;
            case 3:return local >= 12 ? -2 : 42 + local;
            case 4:return local >= 36 ? -2 : 54 + local;
            default:return -1;
        }
    }
    static boolean bagOpen(WorldSession.Snapshot snapshot, int bag) {
        if (bag < 0 || bag > 2) return false;
        WorldSession.Item item = snapshot.items[51 + bag];
        // An expiration of 0 never expires; any other value is compared with the current time in
        // seconds.
        return item != null && item.id > 0 && item.count > 0 && (item.expiration == 0
                || item.expiration > Clock.millis() / 1000);
    }
    static int equipSlot(ItemCatalog.Row row, WorldSession.Snapshot snapshot) {
        if (row == null) return -1;
        switch (row.attach) {
            // An attach-100 item goes to 44 unless 44 is taken and 45 is free; when both are taken
            // it still reports 44.
            case 100: return !ItemCatalog.empty(snapshot, 44)
                    && ItemCatalog.empty(snapshot, 45)
                    ? 45 : 44;
            case 110:return 42;
            case 107:return 43;
            case 105:return 46;
            case 113:return 50;
            case 112:return 49;
            case 114:
            case 115:return 47;
            case 111:return 48;
            case 25: for (int slot = 51;
                          slot <= 53; slot++)
                         if (ItemCatalog.empty(snapshot, slot)) return slot;
                     return -1;
            default:return -1;
        }
    }
    static boolean canEquip(ItemCatalog.Row row, int slot, WorldSession.Snapshot snapshot) {
        if (row == null) return false;
        // Unlike equipSlot, these two families accept any slot in their range whether or not it is
        // occupied.
        if (row.attach == 100) return slot == 44 || slot == 45;
        if (row.attach == 25) return slot >= 51 && slot <= 53;
        return equipSlot(row, snapshot) == slot;
    }
    /** {requestType, firstIndex, secondIndex}, or null when no move applies. */
    static int[] route(int from, int to) {
        // Indices are relative to each region, so bag slot 20 dropped on slot 3 gives {1, 6, 3}.
        if (bag(from) && to < 14) return new int[]{1, from - 14, to};
        if (from < 14 && bag(to)) return new int[]{2, from, to - 14};
        if (bag(from) && bag(to)) return new int[]{3, from - 14, to - 14};
        // This check comes before the cosmetic rule, so a bag-to-51..53 move always uses type 14
        // with a 1-based target (slot 51 gives 1).
        if (bag(from) && to >= 51 && to <= 53)
            return new int[]{14, from - 14, to - 50};
        if (bag(from) && cosmetic(to) && cospreWire(to) >= 0)
            return new int[]{7, from - 14, cospreWire(to)};
        if (cosmetic(from) && cospreWire(from) >= 0 && bag(to))
            return new int[]{8, cospreWire(from), to - 14};
        if (bag(from) && storage(to)) return new int[]{9, from - 14, to - 54};
        if (storage(from) && bag(to)) return new int[]{10, from - 54, to - 14};
        if (storage(from) && storage(to)) return new int[]{11, from - 54, to - 54};
        // Cosmetic-to-cosmetic moves and moves out of slots 51–53 produce no request.
        return null;
    }

}
