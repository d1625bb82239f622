/*
 * Pins the inventory rules that need no activity: how InventorySlots.route turns a pair of slots
 * into a three-number request, how ItemStacks.destination picks the slot an item goes to, and how
 * ItemDetails marks in red what a character fails to meet. Every case builds plain WorldSession
 * and ItemCatalog objects by hand and checks return values.
 */
package org.bellaza.preview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/** The rules the inventory's moves, stacks and tooltips rest on. */
public class InventoryRulesTest {
    @Test
    public void routeGivesEachRegionPairItsRequest() {
        // Each case maps a from and to slot to a three-number request; null means the pair has no
        // request, as for 42 to 43 or 51 to 14.
        assertArrayEquals(new int[] {1, 6, 3}, InventorySlots.route(20, 3));
        assertArrayEquals(new int[] {2, 4, 0}, InventorySlots.route(4, 14));
        assertArrayEquals(new int[] {3, 0, 27}, InventorySlots.route(14, 41));
        assertArrayEquals(new int[] {14, 2, 1}, InventorySlots.route(16, 51));
        assertArrayEquals(new int[] {7, 0, 7}, InventorySlots.route(14, 48));
        assertArrayEquals(new int[] {8, 9, 1}, InventorySlots.route(50, 15));
        assertArrayEquals(new int[] {9, 1, 35}, InventorySlots.route(15, 89));
        assertArrayEquals(new int[] {10, 0, 2}, InventorySlots.route(54, 16));
        assertArrayEquals(new int[] {11, 1, 0}, InventorySlots.route(55, 54));
        assertNull(InventorySlots.route(42, 43));
        assertNull(InventorySlots.route(51, 14));
    }

    static WorldSession.Item item(long id, int count) {
        WorldSession.Item item = new WorldSession.Item();
        item.id = id;
        item.count = count;
        return item;
    }

    @Test
    public void destinationMergesStacksAndRefusesAFullDropSlot() {
        WorldSession.Item[] items = {new WorldSession.Item(), item(7, 3), item(8, 1), new WorldSession.Item()};
        WorldSession.Item potion = item(7, 2);
        // With merging on, the potion joins the matching stack at 1 ahead of drop slot 3; with
        // merging off it goes to the drop slot 3; with merging on and drop slot 2 holding id 8, it
        // gets -1.
        assertEquals(1, ItemStacks.destination(items, 0, 4, potion, true, 3));
        assertEquals(3, ItemStacks.destination(items, 0, 4, potion, false, 3));
        assertEquals(-1, ItemStacks.destination(items, 0, 4, potion, true, 2));
        items[1].count = ItemStacks.MAX;
        // A stack at ItemStacks.MAX takes no more, and with no drop slot (-1) the first empty
        // slot, 0, is picked; once 0 and 3 are filled there is no room and the answer is -1.
        assertEquals(0, ItemStacks.destination(items, 0, 4, potion, true, -1));
        items[0] = item(9, 1);
        items[3] = item(9, 1);
        assertEquals(-1, ItemStacks.destination(items, 0, 4, potion, true, -1));
    }

    @Test
    public void tooltipMarksWhatTheCharacterLacksInRed() {
        ItemCatalog.Row row = new ItemCatalog.Row();
        row.id = 113000001;
        row.kind = 110;
        // needs[0] appears as "Required Level : 10" and details[5] as the durability maximum in
        // "Durability : 0 / 50".
        row.needs[0] = 10;
        row.details[5] = 50;
        row.details[9] = 3;
        WorldSession.Snapshot state = new WorldSession.Snapshot();
        state.level = 1;
        state.classId = 101;
        WorldSession.Item staff = item(row.id, 1);
        // A nonzero expiration gives the red expired line; the second half sets it back to 0.
        staff.expiration = 1;
        List<ItemDetails.Line> lines = ItemDetails.lines(row, staff, state);
        for (String red : new String[] {"Durability : 0 / 50", "Required Level : 10", "Class : Mage", "Süresi dolmuş eşya"})
            assertTrue(red, lines.stream().anyMatch(line -> line.text.equals(red) && line.color == ItemDetails.RED));
        // Level 10, class 103, full durability and no expiration meet every requirement, so no
        // line is red.
        state.level = 10;
        state.classId = 103;
        staff.durability = 50;
        staff.expiration = 0;
        assertTrue(ItemDetails.lines(row, staff, state).stream().noneMatch(line -> line.color == ItemDetails.RED));
    }
}
