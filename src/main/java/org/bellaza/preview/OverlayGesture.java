/*
 * For each touch event it decides which pointer ids belong to the world overlay, keeping them as
 * bits in worldBits, and forwards those pointers to NativeWorld.overlayTouch with ids offset by POINTER_ID_OFFSET
 * and times in seconds. The other pointers are rebuilt by subset into a new MotionEvent for the
 * view, or null when none remain. Bits are set on a down before forwarding and cleared on an up
 * only after, so the world always receives both ends of a pointer it claimed. cancel ends a world
 * gesture from outside the event stream.
 */
package org.bellaza.preview;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.function.BiPredicate;

// Splits touch pointers between the world overlay and the view; world pointers are sent in 1024-wide canvas coordinates.
final class OverlayGesture {
    /**
     * Added to every pointer id sent to the native side; cancel sends this value alone.
     */
    private static final int POINTER_ID_OFFSET = 32;
    /**
     * Bit n set means pointer id n was claimed by the world when it went down.
     */
    int worldBits;

    MotionEvent split(MotionEvent event, View view, BiPredicate<Float, Float> wants) {
        int action = event.getActionMasked();
        int actionIndex = event.getActionIndex();
        int actionId = event.getPointerId(actionIndex);
        int present = 0;
        for (int index = 0; index < event.getPointerCount(); index++)
            present |= 1 << event.getPointerId(index);
        // A fresh gesture drops any bits left over from an earlier one that never ended.
        if (action == MotionEvent.ACTION_DOWN) worldBits = 0;
        // The world is 1024 wide, and its height follows the view's aspect but never drops below
        // 576: a 2048x1536 view gives 768, while 2400x1080 gives 460.8, raised to 576.
        float worldHeight = Math.max(576f, 1024f * view.getHeight() / Math.max(1, view.getWidth()));
        // Only the pointer going down can be claimed, tested in world coordinates.
        if ((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN)
                && wants.test(event.getX(actionIndex) * 1024f
                        / view.getWidth(),
                        event.getY(actionIndex) * worldHeight / view.getHeight()))
            worldBits |= 1 << actionId;
        int sending = worldBits & present;
        // Batched historical samples are sent first, each as its own move with its own time, so
        // the native side sees them in order before the current sample.
        if (sending != 0 && action == MotionEvent.ACTION_MOVE)
            for (int history = 0; history < event.getHistorySize(); history++) {
                int count = Integer.bitCount(sending);
                int[] ids = new int[count];
                float[] coordinates = new float[count * 2];
                int slot = 0;
                for (int index = 0; index < event.getPointerCount(); index++)
                    if ((sending & (1 << event.getPointerId(index))) != 0) {
                        ids[slot] = event.getPointerId(index) + POINTER_ID_OFFSET;
                        coordinates[slot *
                                2] = event.getHistoricalX(index, history) * 1024f /
                                view.getWidth();
                        coordinates[slot * 2 + 1] =
                                event.getHistoricalY(index, history) * worldHeight / view.getHeight();
                        slot++;
                    }
                NativeWorld.overlayTouch(MotionEvent.ACTION_MOVE,
                        0,
                        ids,
                        coordinates,
                        event.getHistoricalEventTime(history) / 1000d);
            }
        if (sending != 0) {
            // subset also turns a pointer down or up into a plain down or up when the world holds
            // only that pointer.
            MotionEvent subset = subset(event, sending);
            int count = subset.getPointerCount();
            int[] ids = new int[count];
            float[] coordinates = new float[count * 2];
            for (int index = 0; index < count; index++) {
                ids[index] = subset.getPointerId(index) + POINTER_ID_OFFSET;
                coordinates[index *
                        2] = subset.getX(index) * 1024f / view.getWidth();
                coordinates[index * 2 +
                        1] = subset.getY(index) * worldHeight / view.getHeight();
            }
            NativeWorld.overlayTouch(subset.getActionMasked(),
                    subset.getActionIndex(),
                    ids,
                    coordinates,
                    subset.getEventTime() / 1000d);
            subset.recycle();
        }
        // Pointers the world did not claim stay with the view.
        int surface = present & ~sending;
        MotionEvent local = surface == 0 ? null : subset(event, surface);
        // Clearing happens after both events are built, so the lifting pointer is still in the
        // forwarded subset.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP)
            worldBits &= ~(1 << actionId);
        if (action == MotionEvent.ACTION_CANCEL) worldBits = 0;
        // The event is newly obtained and not recycled here; null means the view has nothing to
        // handle.
        return local;
    }

    static MotionEvent subset(MotionEvent event, int bits) {
        int count = Integer.bitCount(bits);
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coordinates = new MotionEvent.PointerCoords[count];
        int index = 0;
        // Index of the acting pointer within the subset, or -1 when that pointer is not in it.
        int actionIndex = -1;
        for (int sourceIndex = 0; sourceIndex < event.getPointerCount(); sourceIndex++)
            if ((bits & (1 << event.getPointerId(sourceIndex))) != 0) {
                properties[index] = new MotionEvent.PointerProperties();
                coordinates[index] = new MotionEvent.PointerCoords();
                event.getPointerProperties(sourceIndex, properties[index]);
                event.getPointerCoords(sourceIndex, coordinates[index]);
                if (sourceIndex == event.getActionIndex()) actionIndex = index;
                index++;
            }
        int action = event.getActionMasked();
        // For a subset of two that keeps the acting pointer at index 1, the result is POINTER_DOWN
        // with index 1; a subset of that pointer alone becomes DOWN; a subset without it becomes
        // MOVE. Other actions pass through.
        if (action == MotionEvent.ACTION_POINTER_DOWN ||
                action == MotionEvent.ACTION_POINTER_UP)
            action = actionIndex < 0 ? MotionEvent.ACTION_MOVE :
                    count == 1 ? action == MotionEvent.ACTION_POINTER_DOWN ? MotionEvent.ACTION_DOWN :
                            MotionEvent.ACTION_UP :
                            action | actionIndex << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        return MotionEvent.obtain(event.getDownTime(),
                event.getEventTime(),
                action,
                count,
                properties,
                coordinates,
                event.getMetaState(),
                event.getButtonState(),
                event.getXPrecision(),
                event.getYPrecision(),
                event.getDeviceId(),
                event.getEdgeFlags(),
                event.getSource(),
                event.getFlags());
    }

    void cancel() {
        // The native side is told only when a world pointer is active, and gets a single pointer
        // at 0,0 stamped with the current uptime.
        if (worldBits != 0)
            NativeWorld.overlayTouch(MotionEvent.ACTION_CANCEL,
                    0,
                    new int[]{POINTER_ID_OFFSET},
                    new float[]{0, 0},
                    SystemClock.uptimeMillis() / 1000d);
        worldBits = 0;
    }
}
