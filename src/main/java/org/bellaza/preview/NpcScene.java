/*
 * Keeps a table of NPCs keyed by id, rebuilt from server packets, with each entry stored as a
 * 13-float array in the order the field comment lists. accept applies region lists, info blocks,
 * appear and remove notices, moves and state changes, advancing revision on every change so
 * readers can see the table changed. It returns 0x1D requests for ids a region list names but the
 * table lacks, which the caller must send. rules, objects, metadata and snapshot flatten the table
 * in insertion order.
 */
package org.bellaza.preview;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

// NPC/monster state tracked from server packets.
final class NpcScene {
    // id, groupIndex, x, z, y, scale, direction, targetDirection, code, group, rule, type, hp/state
    private final Map<Integer, float[]> entities = new LinkedHashMap<>();
    int revision;

    void clear() { entities.clear(); revision++; }

    static boolean handles(int opcode) {
        return opcode == 0x1C || opcode == 0x1D || opcode == 0x0A || opcode == 0x0B
                || opcode == 0x11 || opcode == 0x33;
    }

    /**
     * Any id outside 10000–50000 aborts the whole packet.
     */
    private static int id(KoConnection.Reader reader) throws IOException {
        long value = reader.u32();
        if (value < 10000 || value > 50000) throw new IOException("Geçersiz NPC kimliği.");
        return (int) value;
    }

    private static void name(KoConnection.Reader reader, boolean shortString) throws IOException {
        if (shortString) reader.string(255); else reader.string1(255);
    }

    /**
     * The shortString flag is a shared one-element array, so once a type-0x0F entry with a code
     * other than 0x1FF switches to string1, every later entry in the packet reads names that way.
     * Scale is stored divided by 100 (150 becomes 1.5), heading is converted from degrees to
     * radians, and positions are tenths with a signed height.
     */
    private static float[] info(KoConnection.Reader reader, int identifier, boolean[] shortString)
            throws IOException {
        int code = reader.u16();
        int group = reader.u8();
        int groupIndex = reader.u16();
        reader.u32();
        int type = reader.u8();
        reader.u32();
        short scale = (short) reader.u16();
        reader.u32();
        reader.u32();
        if (type == 0x0F) {
            if (code != 0x1FF) shortString[0] = false;
            name(reader, shortString[0]);
            name(reader, shortString[0]);
        }
        int rule = reader.u8();
        reader.u8();
        float x = reader.u16() / 10f;
        float z = reader.u16() / 10f;
        float y = (short) reader.u16() / 10f;
        long hp = reader.u32();
        reader.u8();
        reader.u16();
        reader.u16();
        short direction = (short) reader.u16();
        // Types 82–87 carry an extra name and a 36-byte block.
        if (type >= 82 && type <= 87) {
            name(reader, shortString[0]);
            reader.skip(36);
        }
        if (group < 1 || group > 2 || scale <= 0 || scale > 10000)
            throw new IOException("Geçersiz NPC görünüm alanı.");
        return new float[]{identifier, groupIndex, x, z, y, scale / 100f,
                direction * (float) Math.PI / 180f, 0, code, group, rule, type, hp};
    }

    // Returns NPC info requests for newly visible ids.
    List<byte[]> accept(int opcode, KoConnection.Reader reader) throws IOException {
        List<byte[]> outbound = new ArrayList<>();
        boolean[] shortString = {true};
        // Only known ids are updated; the array is replaced rather than edited in place.
        if (opcode == 0x33) {
            int region = reader.u8();
            if (region == 1 || region == 2) {
                if (reader.u8() == 0) return outbound;
                int identifier = id(reader);
                int state = reader.u8();
                reader.end();
                float[] current = entities.get(identifier);
                if (current != null) {
                    float[] mutable = current.clone();
                    mutable[12] = state;
                    entities.put(identifier, mutable);
                    revision++;
                }
            }
        } else if (opcode == 0x1C) {
            int count = reader.u16();
            if (count > 4096) throw new IOException("NPC bölge listesi çok büyük.");
            Set<Integer> visible = new LinkedHashSet<>();
            for (int index = 0; index < count; index++) visible.add(id(reader));
            reader.end();
            entities.keySet().retainAll(visible);
            revision++;
            List<Integer> missing = new ArrayList<>();
            for (int identifier : visible)
                if (!entities.containsKey(identifier)) missing.add(identifier);
            for (int index = 0; index < missing.size(); ) {
                int next = Math.min(index + 20, missing.size());
                KoConnection.Writer writer = new KoConnection.Writer().u8(0x1D).u16(next - index);
                for (; index < next; index++) writer.u32(missing.get(index));
                outbound.add(writer.toByteArray());
            }
        } else if (opcode == 0x1D) {
            int count = reader.u16();
            if (count > 1000) throw new IOException("NPC kayıt sayısı çok büyük.");
            Map<Integer, float[]> loaded = new LinkedHashMap<>();
            for (int index = 0; index < count; index++) {
                int identifier = id(reader);
                loaded.put(identifier, info(reader, identifier, shortString));
            }
            reader.end();
            entities.putAll(loaded);
            revision++;
        } else if (opcode == 0x0A) {
            int action = reader.u8();
            int identifier = id(reader);
            if (action == 2) {
                reader.end();
                entities.remove(identifier);
            } else {
                float[] state = info(reader, identifier, shortString);
                reader.end();
                entities.put(identifier, state);
            }
            revision++;
        } else if (opcode == 0x0B) {
            reader.u8();
            int identifier = id(reader);
            float x = reader.u16() / 10f;
            float z = reader.u16() / 10f;
            float y = (short) reader.u16() / 10f;
            float direction = reader.u16() / 10f;
            reader.end();
            float[] old = entities.get(identifier);
            if (old != null) {
                float[] state = old.clone();
                float dx = x - old[2];
                float dz = z - old[3];
                if (dx * dx + dz * dz > 1e-4f)
                    state[6] = (float) Math.atan2(-dx, dz);
                state[2] = x;
                state[3] = z;
                state[4] = y;
                state[7] = direction;
                entities.put(identifier, state);
                revision++;
            }
        } else if (opcode == 0x11) {
            long raw = reader.u32();
            if (raw < 10000 || raw > 50000) return outbound;
            int identifier = (int) raw;
            entities.remove(identifier);
            revision++;
        }
        while (entities.size() > 4096) entities.remove(entities.keySet().iterator().next());
        return outbound;
    }

    /**
     * Triples of id, rule and type per entry.
     */
    int[] rules() {
        int[] out = new int[entities.size() * 3];
        int index = 0;
        for (float[] e : entities.values()) {
            out[index++] = (int) e[0];
            out[index++] = (int) e[10];
            out[index++] = (int) e[11];
        }
        return out;
    }

    /**
     * Pairs of id and state, only for entries whose group index is 6700.
     */
    int[] objects() {
        int count = 0;
        for (float[] e : entities.values()) if ((int) e[1] == 6700) count++;
        int[] out = new int[count * 2];
        int index = 0;
        for (float[] e : entities.values()) if ((int) e[1] == 6700) {
            out[index++] = (int) e[0];
            out[index++] = (int) e[12];
        }
        return out;
    }

    /**
     * Triples of id, code and group per entry.
     */
    int[] metadata() {
        int[] out = new int[entities.size() * 3];
        int index = 0;
        for (float[] e : entities.values()) {
            out[index++] = (int) e[0];
            out[index++] = (int) e[8];
            out[index++] = (int) e[9];
        }
        return out;
    }

    /**
     * The first eight floats of each entry: id, group index, x, z, y, scale, heading and target
     * direction.
     */
    float[] snapshot() {
        float[] out = new float[entities.size() * 8];
        int index = 0;
        for (float[] e : entities.values()) {
            System.arraycopy(e, 0, out, index, 8);
            index += 8;
        }
        return out;
    }
}
