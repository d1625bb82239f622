/*
 * Loads a fixed-width binary table of per-item equipment rules and copies the matching record onto
 * item catalog rows. The constructor checks the header, reads all 16-byte records into one array
 * and verifies that item ids strictly ascend, which the binary search in find relies on. apply
 * looks a row up by id and fills in its kind, attach code, class restriction, level limits and
 * stat requirements.
 */
package org.bellaza.preview;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

final class EquipmentData {
    static final int MAGIC = 0x4b4f4551, VERSION = 1;
    final byte[] records;
    final int count;

    EquipmentData(CombatCatalog.Source source) throws IOException {
        try (DataInputStream input = new DataInputStream(new BufferedInputStream(source.open("live/equipment-rules.bin")))) {
            if (input.readInt() != MAGIC || input.readInt() != VERSION)
                throw new IOException("Geçersiz ekipman kuralları");
            count = input.readInt();
            // The upper bound keeps count * 16 within int range, at most 16,000,000 bytes.
            if (count < 1 || count > 1_000_000)
                throw new IOException("Geçersiz item sayısı");
            records = new byte[count * 16];
            input.readFully(records);
            // Bytes left after the last record are rejected, so a length mismatch is caught.
            if (input.read() != -1)
                throw new IOException("Fazla ekipman verisi");
        }
        long previous = -1;
        for (int index = 0; index < count; index++) {
            long id = id(index);
            // Ids must strictly increase; a duplicate or out-of-order id fails the load.
            if (id <= previous)
                throw new IOException("Sırasız ekipman verisi");
            previous = id;
        }
    }

    /**
     * Each record starts with a big-endian unsigned 32-bit id, returned as a long so that values
     * above Integer.MAX_VALUE stay positive.
     */
    long id(int index) {
        int offset = index * 16;
        return ((long) (records[offset] & 255) << 24) | ((long) (records[offset + 1] & 255) << 16)
                | ((records[offset + 2] & 255) << 8) | (records[offset + 3] & 255);
    }

    /**
     * Binary search over the sorted ids; returns the record index, or -1 when the id is absent.
     */
    int find(long itemId) {
        int start = 0, end = count - 1;
        while (start <= end) {
            int middle = (start + end) >>> 1;
            long candidate = id(middle);
            if (candidate == itemId)
                return middle;
            if (candidate < itemId)
                start = middle + 1;
            else
                end = middle - 1;
        }
        return -1;
    }

    void apply(ItemCatalog.Row row) {
        int index = find(row.id);
        // A row with no record keeps its other fields unchanged but is marked as a non-server
        // item, which requirements then reports.
        row.serverItem = index >= 0;
        if (index >= 0) {
            // Skips the 4-byte id; the remaining twelve bytes are each read as unsigned values
            // from 0 to 255.
            int offset = index * 16 + 4;
            row.kind = records[offset] & 255;
            row.attach = records[offset + 1] & 255;
            row.details[9] = records[offset + 2] & 255;
            row.details[10] = records[offset + 3] & 255;
            row.needs[0] = records[offset + 4] & 255;
            row.maxLevel = records[offset + 5] & 255;
            for (int stat = 0; stat < 5; stat++)
                row.needs[stat + 1] = records[offset + 6 + stat] & 255;
            row.requiredTitle = records[offset + 11] & 255;
        }
        row.rulesApplied = true;
    }
}
