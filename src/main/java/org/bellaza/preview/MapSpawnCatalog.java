/*
 * Reads the spawn table once at construction into all. zone() filters entries by zone, and types()
 * collapses entries to one per prototype and kind, sorted for display.
 */
package org.bellaza.preview;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Spawn list read from live/map-spawns.tsv; empty if the asset is missing or unreadable. */
final class MapSpawnCatalog {
    static final class Entry {
        int zone, kind, proto; float x, z; String name;
        /**
         * Separates prototype and kind when kind is 0 or 1; proto 7 with kind 1 gives 15.
         */
        int key() { return proto * 2 + kind; }
    }

    final List<Entry> all = new ArrayList<>();

    MapSpawnCatalog(Context context) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                PatchAssets.open(context, "live/map-spawns.tsv"), "UTF-8"))) {
            String row;
            while ((row = reader.readLine()) != null) {
                // The split limit of 6 keeps tabs inside the name. Rows with fewer fields are
                // skipped.
                String[] f = row.split("\t", 6);
                if (f.length != 6) continue;
                Entry entry = new Entry();
                entry.zone = Integer.parseInt(f[0]);
                entry.kind = Integer.parseInt(f[1]);
                entry.proto = Integer.parseInt(f[2]);
                entry.x = Float.parseFloat(f[3]);
                entry.z = Float.parseFloat(f[4]);
                entry.name = f[5];
                all.add(entry);
            }
        } catch (Exception error) { Log.w("MapSpawns", "Spawn catalog unavailable", error); }
    }

    List<Entry> zone(int zone) {
        List<Entry> result = new ArrayList<>();
        for (Entry entry : all) if (entry.zone == zone) result.add(entry);
        return result;
    }

    static List<Entry> types(List<Entry> source, boolean monsters, boolean npcs) {
        Map<Integer, Entry> out = new TreeMap<>();
        // Kind 1 counts as a monster and any other kind as an NPC. A later entry with the same key
        // replaces an earlier one.
        for (Entry entry : source) if ((entry.kind == 1 ? monsters : npcs))
            out.put(entry.key(), entry);
        List<Entry> result = new ArrayList<>(out.values());
        // Sorted by kind first, then by name ignoring case.
        result.sort((a, b) -> a.kind == b.kind ? a.name.compareToIgnoreCase(b.name) : Integer.compare(a.kind, b.kind));
        return result;
    }
}
