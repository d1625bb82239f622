/*
 * Runs the inventory panel's repair mode while an NPC repair dialog is open. A tap on an item slot
 * is checked locally, sent as a repair command, and marked with an animated hammer until the
 * result arrives. The constructor records the NPC, the zone and the current result revision, and
 * update compares them with each new world snapshot, closing the panel once they no longer match.
 * touch turns a clean tap into a call to request, request sets the hammer state that draw reads,
 * and update clears or extends that state when the NPC's repair revision changes.
 */
package org.bellaza.preview;

import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.MotionEvent;

final class InventoryRepair {
    final InventoryPanel panel;
    final NpcPanel owner;
    final int npc, zone;
    final InventoryStudio art;
    /**
     * Cleared by close, after which valid fails, so update closes the panel and any queued command
     * callback drops its request.
     */
    volatile boolean active = true;
    int seenResult, downRevision, downSlot = -1, hammerSlot = -1;
    long downItem, hammerItem;
    float downX, downY;
    boolean moved, submitted;
    double hammerAt;

    InventoryRepair(InventoryPanel panel, NpcPanel owner) {
        this.panel = panel; this.owner = owner;
        // Storing the current revision means only results that arrive after the panel opens count
        // as replies.
        npc = owner.npc.npc; zone = owner.hud.combat.state.zone; seenResult = owner.npc.repairRevision;
        art = new InventoryStudio(panel.hud.studio, "inventory-repair-overlay");
    }
    void close() {
        active = false; hammerSlot = -1; submitted = false;
    }
    boolean valid(WorldSession.Snapshot snapshot) {
        return active && snapshot.hp > 0 && snapshot.zone == zone && owner.npc.npc == npc
                && NpcPanel.distance(snapshot, npc) <= 16f;
    }
    void update(WorldSession.Snapshot snapshot) {
        if (!valid(snapshot)) {
            panel.owner.close();
            return;
        }
        // A changed revision means a repair reply arrived: a failure hides the hammer at once, and
        // a success restarts its clock so draw keeps it for another 1.1 seconds.
        if (seenResult != owner.npc.repairRevision) {
            seenResult = owner.npc.repairRevision;
            submitted = false;
            if (!owner.npc.repairSucceeded) {
                hammerSlot = -1;
            }
            else hammerAt = WorldCombat.time();
        }
        // If the NPC state becomes uncertain while a repair is pending, the pending repair is
        // dropped so the player can tap again.
        if (submitted && owner.npc.uncertain) {
            submitted = false;
            hammerSlot = -1;
        }
        panel.page.invalidate();
    }
    static int maximum(ItemCatalog.Row row, NpcCatalog.Price price) {
        // Falls back to the item's own maximum durability detail.
        return price != null && price.durability > 0 ? price.durability
                : row == null ? 0 : row.details[5];
    }
    void request(int slot) {
        WorldSession.Snapshot snapshot = panel.owner.combat.state;
        if (!valid(snapshot) || slot < 0 || slot >= 42 || submitted || panel.owner.session.busy()
                || snapshot.inventoryBusy) return;
        WorldSession.Item item = snapshot.items[slot];
        ItemCatalog.Row row = item == null ? null : panel.owner.combat.catalog.items.get(item.id);
        // Example: a price durability of 0 and details[5] of 3000 give a maximum of 3000, so an
        // item at 2500 passes and one at 3000 is rejected below.
        int maximum = maximum(row, item == null ? null : owner.catalog.prices.get(item.id));
        if (item == null || item.id <= 0 || row == null || row.kind == 0xFF || row.kind == 0xFC
                || row.attach >= 100 || row.attach == 25 || maximum <= 1 || item.durability >= maximum) {
            panel.owner.session.fail("Bu eşyanın tamire ihtiyacı yok veya tamir edilemez");
            return;
        }
        // The id and revision are captured so the queued command can confirm that the same item is
        // still in the slot when it runs against a newer snapshot; on a mismatch the reset is
        // posted to the UI thread.
        long id = item.id; int revision = snapshot.inventoryRevision;
        hammerSlot = slot; hammerItem = id; hammerAt = WorldCombat.time(); submitted = true;
        owner.command((current, session) -> {
            if (!valid(current) || current.inventoryRevision != revision || current.items[slot] == null
                    || current.items[slot].id != id || session.busy() || current.inventoryBusy)
                owner.activity.runOnUiThread(() -> { submitted = false; hammerSlot = -1; });
            else session.npc.repair(current, slot, maximum, WorldCombat.time());
        });
    }
    boolean touch(MotionEvent event, float x, float y) {
        int action = event.getActionMasked(); WorldSession.Snapshot snapshot = panel.owner.combat.state;
        if (action == MotionEvent.ACTION_DOWN) {
            downSlot = panel.page.slotAt(x, y); downRevision = snapshot.inventoryRevision;
            downItem = downSlot < 0 || snapshot.items[downSlot] == null ? 0 : snapshot.items[downSlot].id;
            downX = x; downY = y; moved = false;
        } else if (action == MotionEvent.ACTION_MOVE)
            moved |= Math.abs(x - downX) + Math.abs(y - downY) > 8f;
        else if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_CANCEL) {
            moved = true; downSlot = -1;
        } else if (action == MotionEvent.ACTION_UP) {
            // A repair is requested only for a tap that starts and ends on the same slot, with the
            // inventory and the item unchanged in between.
            if (!moved && downSlot >= 0 && panel.page.slotAt(x, y) == downSlot
                    && snapshot.inventoryRevision == downRevision && snapshot.items[downSlot] != null
                    && snapshot.items[downSlot].id == downItem) request(downSlot);
            downSlot = -1;
        }
        // Always returns true, claiming every event while this mode is active.
        return true;
    }
    void draw(Canvas canvas) {
        if (hammerSlot < 0) return;
        RectF target = panel.page.slots.get(hammerSlot);
        WorldSession.Item item = panel.owner.combat.state.items[hammerSlot];
        if (target == null || item == null || item.id != hammerItem) {
            hammerSlot = -1;
            return;
        }
        double elapsed = WorldCombat.time() - hammerAt;
        // After the result arrives, the hammer stays until 1.1 seconds past hammerAt; while the
        // request is still submitted it keeps animating.
        if (!submitted && elapsed > 1.1d) {
            hammerSlot = -1;
            return;
        }
        // The 56 by 56 icon is centered horizontally on the slot and raised so that its bottom
        // sits 14 pixels below the slot center.
        art.at(target.centerX() - 28f, target.centerY() - 42f, 56f, 56f);
        // The state alternates every 0.13 seconds: at 0.30 s the frame index is 2 (unpressed) and
        // at 0.40 s it is 3 (pressed).
        art.draw(canvas, "hammer", ((int) (elapsed / 0.13d) & 1) == 0 ? "" : "pressed");
        // Marking the panel as animated asks for further frames so the hammer keeps moving.
        panel.animated = true;
    }
}
