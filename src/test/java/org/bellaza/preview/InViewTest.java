/*
 * Checks what the world screen shows once the zone has loaded: name plates drawn both by the
 * nameplate view and by the engine, a loot bundle taken item by item, a tapped monster's name,
 * health and effects, and a drop search by name. Drawing is captured with Canvas subclasses that
 * record drawText calls. Taps are down-up MotionEvents at one point, followed by draining the main
 * looper. Tap positions come from the native engine's label arrays, given as shares of the world
 * view.
 */
package org.bellaza.preview;

import static org.bellaza.preview.Screens.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

/** What is in view: names, loot, a monster's health and drops, against the stand-in. */
public class InViewTest extends InWorldTest {
    WorldSession.Snapshot state;

    @Before
    public void seeTheZone() {
        // Each test first waits for one player, at least one NPC, one loot bundle and a laid-out
        // HUD, so the taps and lookups below have something to hit.
        state = world.combat.state;
        until(() -> state.players.size() == 1 && state.npcs.length > 0 && world.hud.session.loot.bundles.size() == 1
                && world.hud.getWidth() > 0);
    }

    /** A finger down and up at this point of the world view, given as a share of its size. */
    void tapWorld(float fx, float fy) {
        // The first child of the HUD's parent gives the world view's size; the tap is sent to that
        // view's parent, in pixels.
        View view = ((ViewGroup) world.hud.getParent()).getChildAt(0);
        tap((View) view.getParent(), fx * view.getWidth(), fy * view.getHeight());
    }

    static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down and up share one timestamp and point, so the view gets a tap with no movement; the
        // looper is drained afterwards so click handlers posted by the view run.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        ShadowLooper.idleMainLooper();
    }

    /** Where the engine shows this actor's name, as a share of the view. */
    static float[] label(int id) {
        float[] labels = NativeWorld.labels();
        // labels() is read as flat triples of id, x, y; the bound i + 2 < length skips a partial
        // triple, so for length 7 only i = 0 and 3 are read.
        for (int i = 0; i + 2 < labels.length; i += 3) if ((int) labels[i] == id) return new float[] {labels[i + 1], labels[i + 2]};
        throw new AssertionError("no label for " + id);
    }

    /** The texts the name plates draw, top to bottom as drawn, with their baselines. */
    List<String> names() {
        List<String> drawn = new ArrayList<>();
        world.nameplates.draw(new Canvas(Bitmap.createBitmap(world.nameplates.getWidth(), world.nameplates.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                // Only FILL-style text is kept, so a stroke-style pass of the same text is not
                // counted twice; the rounded baseline follows an @ so heights can be compared.
                if (paint.getStyle() == Paint.Style.FILL) drawn.add(text + "@" + Math.round(y));
            }
        });
        return drawn;
    }

    /** Taps the loot panel's widget uid, drawn first as the user sees it. */
    static void tapLoot(LootHud loot, String uid) {
        // The panel is drawn first so panelHit has current rects; they are in panel units, so the
        // tap subtracts the panel's top-left and multiplies by scale.
        loot.draw(new Canvas(Bitmap.createBitmap(loot.getWidth(), loot.getHeight(), Bitmap.Config.ARGB_8888)));
        RectF rect = loot.panelHit(uid);
        tap(loot, (rect.centerX() - loot.panelBounds.left) * loot.scale, (rect.centerY() - loot.panelBounds.top) * loot.scale);
    }

    @Test
    public void seesTheNamesAndTakesBothLootItems() {
        List<String> names = names();
        assertTrue(names.toString(), names.stream().anyMatch(text -> text.startsWith("Kartal@")));
        int name = baseline(names, "Ayşe"), clan = baseline(names, "Yıldızlar");
        // Baselines grow downward, so a smaller clan baseline means the clan line is drawn above
        // the name.
        assertTrue(clan < name);
        // The banker stands 20 units off, outside the view: no name for him, at the edge or anywhere.
        assertTrue(names.toString(), names.stream().noneMatch(text -> text.startsWith("Depocu@")));
        // The engine's plates too: after a reset the next frame uploads the plates in view again
        // (a millisecond at a time, as the frame after it uploads nothing).
        world.plates.reset();
        // At most 100 one-millisecond steps, so plates that never upload fail the assertion
        // instead of hanging.
        for (int ms = 0; ms < 100 && world.plates.lastUploadedPixels == 0; ms++) ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertTrue(world.plates.lastUploadedPixels > 0);

        // Index 1 of floatingState is read before the pickup; the last line waits for it to rise
        // by at least 2 after both items are taken.
        float before = NativeWorld.floatingState()[1];
        until(() -> !world.hud.loot.cardKeys.isEmpty());
        // Indexes 1 and 2 of lootLabels are the card's position as shares of the world view, the
        // form tapWorld takes.
        double[] card = NativeWorld.lootLabels();
        tapWorld((float) card[1], (float) card[2]);
        until(() -> world.hud.loot.shown != null && world.hud.loot.window.isShowing());
        // A zero id marks an empty entry, so counting the nonzero ids counts the bundle's items.
        assertEquals(2, java.util.Arrays.stream(world.hud.loot.shown.items).filter(id -> id != 0).count());
        tapLoot(world.hud.loot, "slot-0");
        // Taking slot-0 puts the first item in inventory slot 18; collect then takes the rest into
        // slot 19 and empties the bundle.
        until(() -> state.items[18].id == 320000001L);
        tapLoot(world.hud.loot, "collect");
        until(() -> world.hud.session.loot.bundles.isEmpty() && state.items[19].id == 389014000L);
        assertEquals(3, state.items[19].count);
        List<String> log = new ArrayList<>();
        for (GameLog.Line line : world.combat.log.view(5)) log.add(line.text);
        assertTrue(log.toString(), log.contains("Gümüş Yüzük alındı") && log.contains("Mana İksiri ×3 alındı"));
        until(() -> NativeWorld.floatingState()[1] - before >= 2);
    }

    static int baseline(List<String> names, String text) {
        // Entries have the form text@baseline, so the number after the text and its @ is parsed:
        // "Ayşe@212" gives 212.
        for (String name : names) if (name.startsWith(text + "@")) return Integer.parseInt(name.substring(text.length() + 1));
        throw new AssertionError(text + " not drawn in " + names);
    }

    static List<String> rows(LinearLayout rows) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) out.add(((TextView) rows.getChildAt(i)).getText().toString().trim());
        return out;
    }

    @Test
    public void tapsTheMonsterForItsHealthAndLooksUpItsDrops() {
        MerchantTest.herSign(world);
        float[] wolf = label(10001);
        tapWorld(wolf[0], wolf[1]);
        assertEquals(10001, world.combat.target);
        until(() -> world.hud.targetHealth() != null && !world.hud.targetEffects().isEmpty());
        // Ayşe's stall sign stands clear of his name: the tap opens no stall.
        assertEquals(null, world.hud.menus.merchantPanel.window);
        assertEquals("Kurt", world.hud.targetName());
        assertArrayEquals(new int[] {800, 1000}, world.hud.targetHealth());

        world.hud.vitalShortcuts.action.accept(2);
        View page = Screens.dialogContent();
        EditText field = Screens.field(page);
        // A one-letter query lists nothing; two letters are enough for the search to offer "Kurt
        // (Moradon)".
        field.setText("K");
        ShadowLooper.idleMainLooper();
        assertEquals(0, world.hud.dropSearch.rows.getChildCount());
        field.setText("Ku");
        ShadowLooper.idleMainLooper();
        Screens.click(page, "Kurt (Moradon)");
        until(() -> world.hud.dropSearch.shown != null && world.hud.dropSearch.shown.target == TargetInspection.SEARCH);
        List<String> rows = rows(world.hud.dropSearch.rows);
        assertTrue(rows.toString(), rows.size() >= 2);
        int group = rows.indexOf("Grup 5001  %15");
        // The row right after a group header is expected to name an item of that group, marked
        // with a leading dot.
        assertEquals("· Can İksiri", rows.get(group + 1));
    }

    @Test
    public void aClanlessPlayerIsNamedAndOneWhoLeavesIsNot() {
        // The change is made on the session's own snapshot, so the next names() draw picks it up
        // without a server message.
        state.players.get(0).clan = null;
        List<String> names = names();
        baseline(names, "Ayşe");
        assertTrue(names.stream().noneMatch(text -> text.startsWith("Yıldızlar@")));
        server.command("away");
        // The player list must be empty before the redraw, or the plate could still be drawn from
        // the old list.
        until(() -> state.players.isEmpty());
        assertTrue(names().stream().noneMatch(text -> text.startsWith("Ayşe@")));
    }
}
