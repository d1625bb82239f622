/*
 * Set bonuses of cospre items, read from live/cospre-bonuses.tsv: an item id, then its bonus
 * values in the order of NAMES (a shorter row leaves the rest out). describe adds them to an item
 * tooltip.
 */
package org.bellaza.preview;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class CospreBonuses {
    static final String[] NAMES = {"Strength Bonus", "Health Bonus", "Dexterity Bonus", "Intelligence Bonus",
            "Magic Power Bonus", "HP Bonus", "MP Bonus", "Attack Power", "Defense Ability", "EXP Bonus %", "Noah Bonus %"};
    final Map<Long, int[]> rows = new HashMap<>();

    CospreBonuses(CombatCatalog.Source source) throws IOException {
        for (String[] columns : CombatCatalog.read(source.open("live/cospre-bonuses.tsv"))) {
            int[] values = new int[columns.length - 1];
            for (int i = 1; i < columns.length; i++) values[i - 1] = Integer.parseInt(columns[i]);
            rows.put(Long.parseLong(columns[0]), values);
        }
    }

    /** A "Set Bonus" heading and a line for every non-zero value; nothing for null or all zeros. */
    static void describe(int[] bonuses, List<ItemDetails.Line> out) {
        if (bonuses == null) return;
        boolean heading = false;
        for (int i = 0; i < bonuses.length && i < NAMES.length; i++) {
            if (bonuses[i] == 0) continue;
            if (!heading) out.add(new ItemDetails.Line("Set Bonus", ItemDetails.GREEN));
            heading = true;
            out.add(new ItemDetails.Line(NAMES[i] + " : " + bonuses[i], ItemDetails.GREEN));
        }
    }
}
