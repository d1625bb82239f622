/*
 * The shared game-data tables, read through a Source from the patch assets: the item catalog with
 * its details. read splits a TSV file into rows of columns; attackWeaponKind tells the item kinds
 * that strike as weapons. lowerNova is the "lower nova" option that GameSettings.apply sets.
 */
package org.bellaza.preview;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

final class CombatCatalog {
    static volatile boolean lowerNova;

    final ItemCatalog items;

    CombatCatalog(Source source) throws IOException {
        items = new ItemCatalog(source);
        items.loadDetails(source);
    }

    interface Source {
        InputStream open(String path) throws IOException;
    }

    /** Every non-empty line of a UTF-8 TSV file, split on tabs with trailing empty columns kept. */
    static List<String[]> read(InputStream input) throws IOException {
        List<String[]> rows = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; )
                if (!line.isEmpty()) rows.add(line.split("\t", -1));
        }
        return rows;
    }

    /** Daggers, swords, axes, clubs, spears, bows, staves and jamadhars; not shields (60). */
    static boolean attackWeaponKind(int kind) {
        return switch (kind) {
            case 11, 21, 22, 31, 32, 41, 42, 51, 52, 70, 71, 110, 140, 181 -> true;
            default -> false;
        };
    }
}
