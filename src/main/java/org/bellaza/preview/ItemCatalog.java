/*
 * Loads item rows from a tab-separated list and enriches them lazily from several secondary
 * sources. The constructor reads the base rows and then builds the secondary sources, and
 * loadDetails later adds the 40 detail values and the description. get, rather than rows directly,
 * returns enriched rows. It also serves ids known only to SourceItems and applies equipment rules,
 * amount records and set bonuses on access.
 */
package org.bellaza.preview;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/** Item metadata loaded from the catalog source. */
final class ItemCatalog {
    static final class Row {
        long id; String name; int icon, kind, attach, skill;
        boolean amountsApplied, rulesApplied;
        int[] setBonuses; int requiredTitle;
        /**
         * countable -1 marks a row that no amount record has set, and ItemAmounts then falls back
         * to the item's count.
         */
        int countable = -1, maxLevel = 0xFF, useDuration; boolean serverItem = true;
        int[] needs = new int[6];
        int[] details = new int[40];
        String description = "";
    }

    final Map<Long, Row> rows = new HashMap<>();
    SourceItems sourceItems; EquipmentData equipment; ItemAmounts amounts; CospreBonuses cospre;

    ItemCatalog(CombatCatalog.Source source) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                source.open("live/items.tsv"), "UTF-8"))) {
            for (String line; (line = reader.readLine()) != null; ) {
                // The -1 limit keeps trailing empty columns so that index 11 exists; a non-numeric
                // field throws NumberFormatException.
                String[] p = line.split("\t", -1);
                Row row = new Row(); row.id = Long.parseLong(p[0]); row.icon = Integer.parseInt(p[1]);
                row.kind = Integer.parseInt(p[2]); row.attach = Integer.parseInt(p[3]);
                row.skill = Integer.parseInt(p[4]);
                for (int i = 0; i < 6; i++) row.needs[i] = Integer.parseInt(p[5 + i]);
                row.name = p[11]; rows.put(row.id, row);
            }
        }
        sourceItems = new SourceItems(source);
        equipment = new EquipmentData(source); amounts = new ItemAmounts(source);
        cospre = new CospreBonuses(source);
    }

    void loadDetails(CombatCatalog.Source source) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                source.open("live/item-details.tsv"), "UTF-8"))) {
            for (String line; (line = reader.readLine()) != null; ) {
                String[] p = line.split("\t", -1);
                // Details for ids missing from the catalog are skipped, and the description comes
                // from column 41 when it is present.
                Row row = get(Long.parseLong(p[0])); if (row == null) continue;
                for (int i = 0; i < 40; i++) row.details[i] = Integer.parseInt(p[1 + i]);
                row.description = p.length > 41 ? p[41] : "";
                // Rules are applied again after the details are filled in, even if get has already
                // applied them.
                equipment.apply(row);
            }
        }
    }

    Row get(long id) {
        Row row = rows.get(id);
        if (row == null && sourceItems != null) row = sourceItems.get(id);
        // Each secondary source is used only once it exists, so a lookup made before the
        // constructor finishes returns a bare row.
        if (row != null && !row.rulesApplied && equipment != null) equipment.apply(row);
        if (row != null && !row.amountsApplied && amounts != null) {
            // The flag makes the binary search run only once per row.
            amounts.apply(row); row.amountsApplied = true;
        }
        // Set bonuses are looked up again on every call, for kind 252 rows and for one specific
        // id.
        if (row != null && cospre != null && (row.kind == 252 || row.id == 610019000L))
            row.setBonuses = cospre.rows.get(id);
        return row;
    }
    String name(long id) {
        // Id 0 always gives the fixed empty label, and an unknown id gives a numbered placeholder.
        Row row = get(id); return id == 0 ? "Boş" : row == null ? "Eşya #" + id : row.name;
    }
    int slot(long id, WorldSession.Snapshot snap) {
        return EquipmentRules.preferred(get(id), snap);
    }
    static boolean empty(WorldSession.Snapshot snap, int slot) {
        // A slot counts as empty when it holds nothing or holds an item with id 0.
        return snap.items[slot] == null || snap.items[slot].id == 0;
    }
}
