/*
 * Looks up per-item amount metadata in a binary table and copies it onto catalog rows, and
 * provides static rules for how counts and charges are shown. The table is a sequence of 8-byte
 * records: a big-endian 4-byte id, one byte each for kind and countable, and a big-endian 2-byte
 * use duration.
 */
package org.bellaza.preview;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

final class ItemAmounts {
    final byte[] data;

    ItemAmounts(CombatCatalog.Source source) throws IOException {
        try (InputStream in = source.open("live/item-amounts.bin");
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192]; for (int c; (c = in.read(buffer)) > 0;) out.write(buffer, 0, c);
            data = out.toByteArray();
        }
        // Truncated tables are rejected because apply reads whole 8-byte records.
        if (data.length % 8 != 0) throw new IOException("ITEM amount metadata");
    }

    void apply(ItemCatalog.Row row) {
        // The binary search assumes records are sorted by ascending id; an id that is not found
        // leaves the row untouched.
        int low = 0, high = data.length / 8 - 1;
        while (low <= high) {
            int middle = (low + high) >>> 1, offset = middle * 8;
            long id = (long) (data[offset] & 0xFF) << 24 | (long) (data[offset + 1] & 0xFF) << 16
                    | (long) (data[offset + 2] & 0xFF) << 8 | data[offset + 3] & 0xFF;
            if (id < row.id) low = middle + 1;
            else if (id > row.id) high = middle - 1;
            else {
                row.kind = data[offset + 4] & 0xFF;
                row.countable = data[offset + 5] & 0xFF;
                // Example: bytes 0x01 and 0x2C give 256 + 44 = 300.
                row.useDuration = (data[offset + 6] & 0xFF) * 256 + (data[offset + 7] & 0xFF);
                return;
            }
        }
    }

    static boolean charges(ItemCatalog.Row row) {
        return row != null && row.kind == 0xFF && row.countable == 0;
    }

    static boolean stackable(ItemCatalog.Row row, WorldSession.Item item) {
        // countable stays at -1 when no record was applied, and then the item's own count decides:
        // more than one means stackable.
        return row != null && row.countable >= 0 ? row.countable > 0 : item != null && item.count > 1;
    }

    static boolean showCount(ItemCatalog.Row row, int count) {
        return count > 1 || count >= 1 && row != null && row.countable > 0 || count >= 0 && charges(row);
    }

    static int preview(ItemCatalog.Row row, int count) {
        // Charge items preview their use duration, at least 1, in place of a non-negative count.
        return charges(row) && count >= 0 ? Math.max(1, row.useDuration) : count;
    }

    static int display(ItemCatalog.Row row, WorldSession.Item item) {
        return item == null ? 0 : charges(row) ? Math.max(0, item.durability) : item.count;
    }
}
