package org.bellaza.preview;

import static org.bellaza.preview.Screens.until;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowLooper;

/** What a user does by an NPC: taps it in the world, presses the NPC window's buttons and cells, types on its keypad. */
final class NpcHand {
    final WorldActivity world;
    final NpcPanel npc;

    NpcHand(WorldActivity world) {
        this.world = world;
        npc = world.npc;
    }

    /** Taps the HUD's menu button index (CombatHud.MENU; -1 Genie, -2 "Bar Düzeni"). */
    static void tapMenu(CombatHud hud, int index) {
        RectF rect = hud.button(index, hud.drawHeight);
        InViewTest.tap(hud, rect.centerX() * hud.getWidth() / 1024f, rect.centerY() * hud.getHeight() / hud.drawHeight);
    }

    /** Kartal's free skill points put the HUD's skill-point box over the NPCs beside the start: the server takes them. */
    static void clearSkillBox(StandInServer server, WorldCombat combat) {
        until(() -> combat.points[0] > 0);
        server.command("skill-points " + combat.state.name + " 0");
        until(() -> combat.points[0] == 0);
    }

    /** Moves the clock's seconds this far ahead (Clock.REAL puts it back). */
    static void later(double seconds) {
        Clock.source = new Clock.Source() {
            @Override public double seconds() { return Clock.REAL.seconds() + seconds; }
            @Override public long millis() { return Clock.REAL.millis(); }
        };
    }

    void tapWorld(float fx, float fy) {
        View view = ((ViewGroup) world.hud.getParent()).getChildAt(0);
        InViewTest.tap((View) view.getParent(), fx * view.getWidth(), fy * view.getHeight());
    }

    /** Taps the NPC's name once it is the one the panel offers. */
    void tapNpc(int id) {
        until(() -> npc.actor == id);
        float[] at = InViewTest.label(id);
        tapWorld(at[0], at[1]);
    }

    void draw() {
        npc.draw(new Canvas(Bitmap.createBitmap(Math.max(1, npc.getWidth()), Math.max(1, npc.getHeight()), Bitmap.Config.ARGB_8888)));
    }

    List<String> texts() {
        List<String> drawn = new ArrayList<>();
        npc.draw(new Canvas(Bitmap.createBitmap(Math.max(1, npc.getWidth()), Math.max(1, npc.getHeight()), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.add(text);
            }
        });
        return drawn;
    }

    /** Each tap draws the window first: drawing lays out the rects that its touches test. */
    void press(String action) {
        draw();
        tap(npc.buttons, action);
    }

    void key(String key) {
        draw();
        tap(npc.quantity.keys, key);
    }

    void tapCell(int cell) {
        draw();
        tap(npc.cells, cell);
    }

    private <K> void tap(java.util.Map<K, RectF> rects, K key) {
        RectF rect = rects.get(key);
        assertNotNull(key + " not in " + rects.keySet(), rect);
        Screens.tap(npc, rect.centerX(), rect.centerY(), NpcPanel.WIDTH, NpcPanel.HEIGHT);
    }

    void send(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x * npc.getWidth() / NpcPanel.WIDTH, y * npc.getHeight() / NpcPanel.HEIGHT, 0);
        npc.dispatchTouchEvent(event);
        event.recycle();
    }

    void drag(int from, int to) {
        draw();
        RectF a = new RectF(npc.cells.get(from)), b = new RectF(npc.cells.get(to));
        send(MotionEvent.ACTION_DOWN, a.centerX(), a.centerY());
        for (int i = 1; i <= 4; i++)
            send(MotionEvent.ACTION_MOVE, a.centerX() + (b.centerX() - a.centerX()) * i / 4, a.centerY() + (b.centerY() - a.centerY()) * i / 4);
        send(MotionEvent.ACTION_UP, b.centerX(), b.centerY());
        ShadowLooper.idleMainLooper();
    }
}
