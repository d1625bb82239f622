/*
 * Separates taps from long-press drags on 16 hotbar slots. On down it takes the highest-numbered
 * slot under the touch and records its page, bound id, time and origin. Holding for at least 500
 * ms arms a drag whose drop is resolved through the layout. A short, still tap sends
 * uiCommand(from + 10).
 */
package org.bellaza.preview;

import android.graphics.Canvas;
import android.view.MotionEvent;

final class HotbarDrag {
    final CombatHud hud; int from = -1, page, id; float x, y, dx, dy; long at; boolean armed, cancelled; HotbarDrag(CombatHud h) { hud = h; }
    void cancel() { from = -1; armed = cancelled = false; }
    boolean touch(MotionEvent e, float x, float y, float height) {
        int m = e.getActionMasked(); int slot;
        if (m == MotionEvent.ACTION_DOWN) { cancel(); for (slot = 15; slot >= 0; slot--) if (hud.slot(slot).contains(x, y)) { from = slot; page = hud.combat.barPage; id = hud.combat.bar[from]; at = e.getEventTime(); this.x = dx = x; this.y = dy = y; return true; } return false; }
        if (from < 0) return false;
        if (m == MotionEvent.ACTION_CANCEL) { cancel(); return true; }
        if (m == MotionEvent.ACTION_POINTER_DOWN) { cancelled = true; return true; }
        this.x = x; this.y = y; float move = Math.abs(x - dx) + Math.abs(y - dy); long hold = e.getEventTime() - at;
        // Moving more than 12 px before 500 ms cancels the gesture; for example, 20 px at 300 ms
        // does.
        if (m == MotionEvent.ACTION_MOVE) { if (move > 12 && hold < 500) cancelled = true; armed = !cancelled && id != 0 && hold >= 500; }
        // A drop hit of 10 to 25 maps to group 0 to 15, so a hit of 13 gives group 3. A hit of 0
        // above height - 48 gives -1, and anything else is -2 and is discarded.
        if (m == MotionEvent.ACTION_UP) { if (!cancelled && hold >= 500 && move > 12 && id != 0) { int drop = hud.layout.hit(this.x, this.y, height, hud.panelWidth); int group = drop >= 10 && drop < 26 ? drop - 10 : drop == 0 && this.y < height - 48 ? -1 : -2; if (group >= -1) hud.dropBinding(new int[]{page, from, group, id}); } else if (!cancelled && hold < 500 && move < 12) NativeWorld.uiCommand(from + 10); cancel(); }
        return true;
    }
    void draw(Canvas canvas) { if (from >= 0 && armed) hud.dragIcon(canvas, id, x, y); }
}
