/*
 * Checks the camera panel by sending synthetic touches straight to it and reading
 * NativeWorld.cameraSettings. Expanding is checked first, then held and tapped controls, a reset,
 * and a drag started by holding the eye control. The activity is then destroyed and a fresh launch
 * enters the world again. The new panel must be a different object at the dragged position.
 * InWorldTest supplies server, world and entered.
 */
package org.bellaza.preview;

import static org.bellaza.preview.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The camera panel: tilt, zoom, reset and a dragged panel kept across re-entry. */
public class CameraPanelTest extends InWorldTest {
    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Builds a single-pointer event at the current uptime with no meta state; it is recycled
        // after dispatch, and the looper is idled so posted work runs before the next assertion.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        ShadowLooper.idleMainLooper();
    }

    static void tap(CameraPanel panel, int button) {
        // Taps the centre of the control's rectangle with a down and an up.
        RectF box = panel.controlRect(button);
        touch(panel, MotionEvent.ACTION_DOWN, box.centerX(), box.centerY());
        touch(panel, MotionEvent.ACTION_UP, box.centerX(), box.centerY());
    }

    @Test
    public void cameraPanel() {
        NpcHand.clearSkillBox(server, world.combat);
        CombatHud hud = world.hud;
        until(() -> hud.camera != null && hud.camera.window.isShowing());
        CameraPanel panel = hud.camera;
        assertFalse(panel.expanded);
        tap(panel, 0);
        assertTrue(panel.expanded);
        RectF up = panel.controlRect(1);
        touch(panel, MotionEvent.ACTION_DOWN, up.centerX(), up.centerY());
        // Holding control 1 sets setting 6 to 1 only while pressed; the up puts it back to 0.
        assertEquals(1f, NativeWorld.cameraSettings()[6], 0);
        touch(panel, MotionEvent.ACTION_UP, up.centerX(), up.centerY());
        assertEquals(0f, NativeWorld.cameraSettings()[6], 0);
        tap(panel, 5);
        assertEquals(-1f, NativeWorld.cameraSettings()[1], 0);
        tap(panel, 3);
        // Control 3 sets every camera setting back to 0, including the −1 control 5 just set.
        for (float value : NativeWorld.cameraSettings()) assertEquals(0f, value, 0);
        // drag by the eye: hold 200 ms, move, release
        int left = panel.left, top = panel.top;
        RectF eye = panel.controlRect(0);
        touch(panel, MotionEvent.ACTION_DOWN, eye.centerX(), eye.centerY());
        // 250 ms is past the 200 ms hold, so the panel is in drag mode before any move.
        ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
        assertTrue(panel.dragging);
        touch(panel, MotionEvent.ACTION_MOVE, eye.centerX() - 150, eye.centerY() + 60);
        touch(panel, MotionEvent.ACTION_UP, eye.centerX() - 150, eye.centerY() + 60);
        int movedX = panel.left, movedY = panel.top;
        // The move is 150 left and 60 down, so left must drop and top must rise.
        assertTrue(movedX + "," + movedY + " from " + left + "," + top, movedX < left && movedY > top);
        // re-entry
        entered.pause().stop().destroy();
        assertFalse(panel.window.isShowing());
        ActivityController<LauncherActivity> second = Screens.launch(server);
        Screens.toCharacters(second.get());
        entered = Screens.enterWorld(second.get());
        world = entered.get();
        CombatHud again = world.hud;
        until(() -> again.camera != null && again.camera.window.isShowing());
        assertTrue(again.camera != panel);
        // Within 1 pixel, the fresh panel takes the dragged position across the new launch.
        assertEquals(movedX, again.camera.left, 1);
        assertEquals(movedY, again.camera.top, 1);
        entered.pause().stop().destroy();
        // Cleared so the overridden leave does not destroy the activity twice.
        entered = null;
        second.pause().stop().destroy();
    }

    @Override
    public void leave() { if (entered != null) entered.pause().stop().destroy(); }
}
