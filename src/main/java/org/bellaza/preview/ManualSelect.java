/*
 * Parses one packet form into a set of NPC prototype ids, and checks whether a snapshot actor's
 * prototype is in the snapshot's own set.
 */
package org.bellaza.preview;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Prototype ids of NPCs that need manual selection, received as opcode 0xE9
 * with sub-opcode 0xD0.
 */
final class ManualSelect {
    /**
     * Always replaced as a whole unmodifiable set, so readers of the volatile field see either the
     * old set or the complete new one.
     */
    volatile Set<Integer> prototypes = Collections.emptySet();

    /**
     * Parses and applies the list; returns false if the packet is not this list
     * and throws if its length does not match the announced count.
     */
    boolean accept(int opcode, KoConnection.Reader in) throws IOException {
        // Peeks at the sub-opcode without consuming it, so a packet that is not this list is left
        // untouched.
        if (opcode != 0xE9 || in.remaining() == 0 || (in.data[in.offset] & 0xFF) != 0xD0) {
            return false;
        }
        in.u8();
        int count = in.u16();
        // Exactly two bytes per id; a count of 3 needs 6 remaining bytes.
        if (in.remaining() != count * 2) {
            throw new IOException("Ge\u00e7ersiz Anti-AFK listesi.");
        }
        HashSet<Integer> exact = new HashSet<>();
        for (int i = 0; i < count; i++) {
            int prototype = in.u16();
            if (prototype != 0) {
                exact.add(prototype);
            }
        }
        in.end();
        prototypes = Collections.unmodifiableSet(exact);
        return true;
    }

    static boolean actor(WorldSession.Snapshot snapshot, int actor) {
        // npcMetadata is read in triples: actor at i, prototype at i+1. Only the first matching
        // actor is checked.
        for (int i = 0; i + 2 < snapshot.npcMetadata.length; i += 3) {
            if (snapshot.npcMetadata[i] == actor) {
                return snapshot.manualSelectPrototypes.contains(snapshot.npcMetadata[i + 1]);
            }
        }
        return false;
    }
}
