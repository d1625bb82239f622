/*
 * Loads a quest list and an NPC name table from a bundled JSON asset on a background thread, then
 * serves filtered and sorted views of that data. The loader builds new collections and publishes
 * them through volatile fields, so readers see either the empty defaults or complete unmodifiable
 * data. loaded turns true only after rows and index are both set. list and progress read the
 * per-character quest states and kill counts while holding the CharacterState lock. npcName falls
 * back through three name sources in turn.
 */
package org.bellaza.preview;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class QuestCatalog {
    /**
     * One quest. helpers and goals are integer rows copied from JSON, and each inner array keeps
     * its own length.
     */
    static final class Row {
        int id, npc, zone, level;
        String title, description;
        boolean named;
        int[][] helpers, goals;
        /**
         * True if any helper row passes all four checks: column 1 is 0 or 4, column 2 is 3 or the
         * player's nation, column 3 is 5 or the player's class family, and column 4 is at most the
         * player's level. A quest with no helpers is never eligible.
         */
        boolean eligible(WorldSession.Snapshot player) {
            for (int[] helper : helpers) {
                if ((helper[1] == 0 || helper[1] == 4) && (helper[2] == 3 || helper[2] == player.nation)
                        && (helper[3] == 5 || helper[3] == PlayerClass.family(player.classId)) && helper[4] <= player.level)
                    return true;
            }
            return false;
        }
    }

    volatile Map<Integer,String> names = Collections.emptyMap();
    volatile List<Row> rows = Collections.emptyList();
    volatile Map<Integer,Row> index = Collections.emptyMap();
    volatile boolean loaded;
    volatile String error = "";

    QuestCatalog(Context context) {
        Context app = context.getApplicationContext();
        // A parse failure only sets error. names may already be published while rows and index
        // stay empty and loaded stays false.
        new Thread(() -> {
            try (InputStream input = PatchAssets.open(app, "live/ui/character/quests.json")) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] bytes = new byte[8192];
                // Stops when read returns -1 at end of stream, and also on a zero-length read.
                for (int count; (count = input.read(bytes)) > 0; ) buffer.write(bytes, 0, count);
                JSONObject root = new JSONObject(buffer.toString("UTF-8"));
                JSONObject raw = root.getJSONObject("names");
                Map<Integer,String> nameMap = new HashMap<>();
                Iterator<String> keys = raw.keys();
                while (keys.hasNext()) { String key = keys.next(); nameMap.put(Integer.parseInt(key), raw.getString(key)); }
                names = Collections.unmodifiableMap(nameMap);
                JSONArray questArray = root.getJSONArray("quests");
                List<Row> list = new ArrayList<>();
                Map<Integer,Row> questIndex = new HashMap<>();
                for (int questIndexRaw = 0; questIndexRaw < questArray.length(); questIndexRaw++) {
                    JSONObject item = questArray.getJSONObject(questIndexRaw);
                    Row row = new Row();
                    row.id = item.getInt("id"); row.npc = item.getInt("npc"); row.zone = item.getInt("zone");
                    row.level = item.getInt("level"); row.title = item.getString("title");
                    row.named = item.optBoolean("named"); row.description = item.getString("description");
                    row.helpers = matrix(item.getJSONArray("helpers")); row.goals = matrix(item.getJSONArray("goals"));
                    list.add(row); questIndex.put(row.id, row);
                }
                // Sorts rows by level, breaking ties by id.
                list.sort(Comparator.comparingInt((Row row) -> row.level).thenComparingInt(row -> row.id));
                rows = Collections.unmodifiableList(list);
                index = Collections.unmodifiableMap(questIndex);
                loaded = true;
            } catch (Exception ignored) { error = "Görev bilgileri yüklenemedi."; }
        }, "quest-catalog").start();
    }

    String npcName(int key, CombatCatalog combat) {
        // Typed names are keyed by the key as an unsigned 32-bit value with bit 33 set, so key 5
        // looks up 0x200000005. If that misses, the JSON names map is tried, then combat.npcName.
        // combat.npcName(key) is evaluated on every call, even when an earlier source has the
        // name.
        return combat.typedNpcNames.getOrDefault(0x200000000L | (key & 0xffffffffL),
                names.getOrDefault(key, combat.npcName(key)));
    }

    /**
     * Throws JSONException if any entry is not an array of integers, which aborts the whole load.
     */
    static int[][] matrix(JSONArray array) throws JSONException {
        int[][] rows = new int[array.length()][];
        for (int row = 0; row < rows.length; row++) {
            JSONArray values = array.getJSONArray(row); rows[row] = new int[values.length()];
            for (int column = 0; column < rows[row].length; column++) rows[row][column] = values.getInt(column);
        }
        return rows;
    }

    List<Row> list(CharacterState character, WorldSession.Snapshot player, boolean offered) {
        List<Row> result = new ArrayList<>();
        synchronized (character) {
            // Offered quests are named rows the character holds in none of states 1, 2 or 3 and
            // that pass eligible; they keep the level order of rows.
            if (offered) {
                for (Row row : rows) {
                    int state = character.quests.getOrDefault(row.id, 0);
                    if (row.named && state != 1 && state != 2 && state != 3 && row.eligible(player)) result.add(row);
                }
            } else {
                // Otherwise only quests in state 1 or 3 are listed, taken from the quests map and
                // then sorted.
                for (Map.Entry<Integer,Integer> state : character.quests.entrySet()) {
                    if (state.getValue() != 1 && state.getValue() != 3) continue;
                    Row row = index.get(state.getKey());
                    // An id that is missing from the catalog, including before loading finishes,
                    // still gets a placeholder row with no helpers and no goals.
                    if (row == null) {
                        row = new Row(); row.id = state.getKey(); row.title = "Quest " + row.id;
                        row.description = "Görev NPC'siyle konuş."; row.helpers = new int[0][]; row.goals = new int[0][];
                    }
                    result.add(row);
                }
                // Completed quests (state 3) come first
                result.sort(Comparator.comparingInt((Row row) ->
                        character.quests.getOrDefault(row.id, 0) != 3 ? 1 : 0)
                        .thenComparingInt(row -> row.id));
            }
        }
        return result;
    }

    String progress(Row row, CharacterState character, CombatCatalog combat) {
        synchronized (character) {
            if (character.quests.getOrDefault(row.id, 0) == 3) return "Tamamlandı · NPC ile konuş";
            int[] counts = character.kills.get(row.id);
            StringBuilder text = new StringBuilder();
            for (int index = 0; index < row.goals.length; index++) {
                // Goals with a required count of 0 or less are skipped, and counts is read by goal
                // position. With goals [[7,5],[8,0]] and counts [3,0], the text is NPC 7's name
                // followed by (3/5).
                if (row.goals[index][1] <= 0) continue;
                if (text.length() > 0) text.append(" • ");
                text.append(combat.npcName(row.goals[index][0], 1)).append(" (")
                        .append(counts == null ? 0 : counts[index]).append('/').append(row.goals[index][1]).append(')');
            }
            return text.length() == 0 ? "Devam ediyor · NPC ile konuş" : text.toString();
        }
    }
}
