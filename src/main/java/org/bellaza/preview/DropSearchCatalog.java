/*
 * Builds an in-memory list of spawned monsters from a bundled tab-separated asset and answers name
 * searches over it. The constructor parses, filters and deduplicates rows into Mob entries, then
 * sorts them so that search results come out alphabetically. get keeps one shared instance, so the
 * asset is parsed once per process. find ranks prefix matches ahead of substring matches, and
 * zoneName turns a zone number into the text that Mob.label shows.
 */
package org.bellaza.preview;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

final class DropSearchCatalog {
    /**
     * Filled lazily by get and stays null until the first call.
     */
    static DropSearchCatalog shared;
    /**
     * Sorted by name ignoring case, then by zone, once the constructor finishes; find reads it
     * without copying.
     */
    final List<Mob> mobs = new ArrayList<>();

    DropSearchCatalog(Context context) {
        // Holds "proto:zone" strings, so a monster listed several times in one zone appears once,
        // while the same monster in two zones yields two entries.
        Set<String> keys = new HashSet<>();
        try (BufferedReader stream = new BufferedReader(new InputStreamReader(
                PatchAssets.bundled(context, "live/map-spawns.tsv"), StandardCharsets.UTF_8))) {
            for (String line; (line = stream.readLine()) != null;) {
                String[] fields = line.split("\t");
                // Rows need at least six columns and the literal "1" in the second column;
                // anything else, including a header line, is skipped.
                if (fields.length < 6 || !"1".equals(fields[1]))
                    continue;
                try {
                    int zone = Integer.parseInt(fields[0].trim());
                    int proto = Integer.parseInt(fields[2].trim());
                    String name = fields[5].trim();
                    // keys.add returns false for a repeat, so only the first row for each proto
                    // and zone pair is kept; a non-numeric zone or proto throws below and drops
                    // the row.
                    if (proto <= 0 || name.isEmpty() || !keys.add(proto + ":" + zone))
                        continue;
                    mobs.add(new Mob(proto, zone, name));
                } catch (NumberFormatException ignored) {
                }
            }
        } catch (IOException ignored) {
        }
        // Names that are equal ignoring case are ordered by zone number, so "Orc" in zone 11 comes
        // before "Orc" in zone 21.
        mobs.sort((left, right) -> left.name.equalsIgnoreCase(right.name)
                ? Integer.compare(left.zone, right.zone)
                : left.name.compareToIgnoreCase(right.name));
    }

    /**
     * Synchronized so that concurrent first calls build only one catalog; the Context from the
     * first call is the only one ever used.
     */
    static synchronized DropSearchCatalog get(Context context) {
        if (shared == null)
            shared = new DropSearchCatalog(context);
        return shared;
    }

    List<Mob> find(String query) {
        // Lowercased with Locale.ROOT to match the names lowered the same way below, which avoids
        // locale-specific case rules.
        String needle = query.trim().toLowerCase(Locale.ROOT);
        List<Mob> starts = new ArrayList<>();
        List<Mob> contains = new ArrayList<>();
        // Queries shorter than two characters after trimming return an empty list instead of
        // matching almost everything.
        if (needle.length() < 2)
            return starts;
        for (Mob mob : mobs) {
            String name = mob.name.toLowerCase(Locale.ROOT);
            if (name.startsWith(needle))
                starts.add(mob);
            else if (name.contains(needle))
                contains.add(mob);
        }
        // Prefix hits come first, then substring hits, each in catalog order; for "or", "Orc
        // Archer" ranks before "Scorpion".
        starts.addAll(contains);
        return starts;
    }

    static String zoneName(int zone) {
        switch (zone) {
            case 77: return "Clan War Ardream";
            case 78: return "Clan War Ronark";
            case 69: return "Snow Battle";
            case 93: return "Isiloon Arena";
            case 94: return "Felankor Arena";
            case 95: return "Draki Tower";
            case 48: return "Arena";
            case 51: return "Orc Arena";
            case 52: return "Blood Don Arena";
            case 53: return "Goblin Arena";
            case 54: return "Caitharos Arena";
            case 55: return "Forgotten Temple";
            case 56: return "Lost Temple";
            case 30: return "Delos";
            case 31: return "Bifrost";
            case 32: return "Desperation Abyss";
            case 33: return "Hell Abyss";
            case 34: return "Dragon Cave";
            case 35: return "Delos Castellan";
            case 84: return "Border Defense War";
            case 85: return "Chaos Dungeon";
            case 86: return "Under Castle";
            case 87: return "Juraid Mountain";
            case 89: return "Dungeon Defence";
            case 91: return "Zindan War";
            case 92: return "Prison";
            case 1: return "Luferson Castle";
            case 2: return "El Morad Castle";
            case 5: case 6: return "Luferson Castle";
            case 7: case 8: return "El Morad Castle";
            case 11: case 13: case 14: return "Karus Eslant";
            case 12: case 15: case 16: return "El Morad Eslant";
            case 18: return "Old Karus";
            case 28: return "Old Human";
            case 29: return "Old Moradon";
            case 21: case 22: case 23: case 24: case 25: return "Moradon";
            case 71: return "Ronark Land";
            case 72: return "Ardream";
            case 73: return "Ronark Land Base";
            case 75: return "Krowaz Dominion";
            case 76: return "Knight Royale";
            // Zones without a case fall back to the fixed prefix followed by the number, so zone
            // 40 gives "Harita 40".
            default: return "Harita " + zone;
        }
    }

    static final class Mob {
        final int zone, proto;
        final String name;

        /**
         * Takes proto before zone, the reverse of the order in the field declaration.
         */
        Mob(int proto, int zone, String name) {
            this.zone = zone;
            this.proto = proto;
            this.name = name;
        }

        /**
         * Joins the name and the zone text, so a mob in zone 21 shows as "name (Moradon)".
         */
        String label() {
            return name + " (" + zoneName(zone) + ")";
        }
    }
}
