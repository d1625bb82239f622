/*
 * Reads a tab-separated drop-group table once and uses it to turn a monster's drop list into
 * merged, expanded and sorted entries. load fills the normal, random and monsters tables; expand
 * calls load first, merges duplicate ids through combine, then attaches the item ids listed under
 * each group id.
 */
package org.bellaza.preview;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class DropGroups {
    /**
     * Group id to member ids; the random table is consulted only for monsters listed in monsters.
     */
    final Map<Integer, long[]> normal = new HashMap<>(), random = new HashMap<>();
    final Set<Integer> monsters = new HashSet<>();
    final CombatCatalog.Source source;
    /**
     * Set before reading so a failed load is not retried.
     */
    boolean loaded;

    DropGroups(CombatCatalog.Source source) { this.source = source; }

    /** Grup tablosunu yalnızca bir kez okur; okuma başarısız olursa tüm tablolar boş bırakılır. */
    void load() {
        if (loaded) return; loaded = true;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(source.open("live/drop-groups.tsv"), "UTF-8"))) {
            for (String line; (line = reader.readLine()) != null;) {
                // Rows are kind, id and a comma-separated list; lines with fewer than three
                // columns or a leading "#" are skipped, and "M" rows use only the id.
                String[] parts = line.split("\t"); if (parts.length < 3 || parts[0].startsWith("#")) continue;
                int id = Integer.parseInt(parts[1]);
                if (parts[0].equals("M")) { monsters.add(id); continue; }
                String[] raw = parts[2].split(","); long[] values = new long[raw.length];
                for (int i = 0; i < values.length; i++) values[i] = Long.parseLong(raw[i]);
                (parts[0].equals("R") ? random : normal).put(id, values);
            }
        } catch (Exception e) { normal.clear(); random.clear(); monsters.clear(); }
    }

    /** Aynı kimlikli düşüşlerin olasılıklarını birleştirir, grup kimliklerini içerdikleri eşyalara açar ve olasılığa göre azalan sıralar. */
    List<TargetInspection.Drop> expand(List<TargetInspection.Drop> base, int monsterId) {
        load(); Map<Long, Double> all = new LinkedHashMap<>();
        for (TargetInspection.Drop d : base) combine(all, d.id, d.percent);
        List<TargetInspection.Drop> result = new ArrayList<>();
        for (Map.Entry<Long, Double> entry : all.entrySet()) {
            // Ids below 100000000 are group ids; for a monster in monsters the random table is
            // tried first, falling back to normal.
            long id = entry.getKey(); long[] children = id < 100000000L && monsters.contains(monsterId) ? random.get((int) id) : null;
            if (children == null && id < 100000000L) children = normal.get((int) id);
            // Only members at or above 100000000 are kept as items, so nested groups are not
            // expanded; duplicates are dropped while first order is kept.
            Set<Long> items = new LinkedHashSet<>(); if (children != null) for (long child : children) if (child >= 100000000L) items.add(child);
            result.add(new TargetInspection.Drop(id, entry.getValue(), new ArrayList<>(items)));
        }
        // Highest percent first; equal percents fall back to ascending id.
        result.sort((a, b) -> a.percent != b.percent ? Double.compare(b.percent, a.percent) : Long.compare(a.id, b.id));
        return result;
    }
    /**
     * Merges as independent chances, 100 × (1 − (1 − a/100)(1 − b/100)): two 50 percent drops give
     * 75 percent, and a first entry starts from 0.
     */
    static void combine(Map<Long, Double> map, long id, double percent) { double old = map.getOrDefault(id, 0d); map.put(id, 100d * (1d - (1d - old / 100d) * (1d - percent / 100d))); }
}
