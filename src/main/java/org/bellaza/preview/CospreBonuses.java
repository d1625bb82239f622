/*
 * Set bonuses of cospre items, read from live/cospre-bonuses.tsv: an item id, then its bonus
 * values.
 */
package org.bellaza.preview;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

final class CospreBonuses {
    final Map<Long, int[]> rows = new HashMap<>();

    CospreBonuses(CombatCatalog.Source source) throws IOException {
        for (String[] columns : CombatCatalog.read(source.open("live/cospre-bonuses.tsv"))) {
            int[] values = new int[columns.length - 1];
            for (int i = 1; i < columns.length; i++) values[i - 1] = Integer.parseInt(columns[i]);
            rows.put(Long.parseLong(columns[0]), values);
        }
    }
}
