/*
 * The world connection of one character. Snapshot is the state the world's screens read: the
 * character, its stats and its items by slot.
 */
package org.bellaza.preview;

final class WorldSession {
    static final class Snapshot {
        int classId, level;
        int[] stats = new int[5];
        Item[] items = new Item[0];
    }

    static final class Item {
        long id;
        int count, durability;
    }
}
