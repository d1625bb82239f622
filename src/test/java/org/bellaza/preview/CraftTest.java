package org.bellaza.preview;

import static org.bellaza.preview.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The anvil, the chaotic generator and sewing (J16, J17) against the stand-in. */
public class CraftTest extends InWorldTest {
    static final long BLADE = 111_200_000L, PIECE = 700_082_000L, COSTUME = 610_001_000L;
    WorldSession.Snapshot state;
    NpcPanel npc;
    SessionUiState ui;

    @Before
    public void seeTheNpcs() {
        state = world.combat.state;
        npc = world.npc;
        ui = world.hud.session;
        NpcTest.clearSkillBox(server, world.combat);
        until(() -> NpcPanel.prototype(state, 10003) == 13010 && NpcPanel.prototype(state, 10011) == 19001
                && NpcPanel.prototype(state, 10012) == 31402 && world.hud.getWidth() > 0 && npc.actor == 10003);
    }

    @After
    public void realClock() {
        Clock.source = Clock.REAL;
    }

    void tapWorld(float fx, float fy) {
        View view = ((ViewGroup) world.hud.getParent()).getChildAt(0);
        InViewTest.tap((View) view.getParent(), fx * view.getWidth(), fy * view.getHeight());
    }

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

    void press(String action) {
        draw();
        RectF r = npc.buttons.get(action);
        assertNotNull(action + " not in " + npc.buttons.keySet(), r);
        Screens.tap(npc, r.centerX(), r.centerY(), NpcPanel.WIDTH, NpcPanel.HEIGHT);
    }

    void key(String key) {
        draw();
        RectF r = npc.quantity.keys.get(key);
        assertNotNull(key + " not in " + npc.quantity.keys.keySet(), r);
        Screens.tap(npc, r.centerX(), r.centerY(), NpcPanel.WIDTH, NpcPanel.HEIGHT);
    }

    void tapCell(int cell) {
        draw();
        RectF r = npc.cells.get(cell);
        assertNotNull(cell + " not in " + npc.cells.keySet(), r);
        Screens.tap(npc, r.centerX(), r.centerY(), NpcPanel.WIDTH, NpcPanel.HEIGHT);
    }

    /** A double tap on a bag cell (slot 14 + i is cell 1000 + i): it goes onto the anvil or into the service's slot. */
    void place(int slot) {
        tapCell(1000 + slot - 14);
        tapCell(1000 + slot - 14);
    }

    void later(double seconds) {
        Clock.source = new Clock.Source() {
            @Override public double seconds() { return Clock.REAL.seconds() + seconds; }
            @Override public long millis() { return Clock.REAL.millis(); }
        };
    }

    void anvil() {
        server.command("bring Demirci");
        tapNpc(10002);
        until(() -> npc.window != null && npc.mode == 5);
        press("upgrade");
        assertEquals(7, npc.mode);
    }

    @Test
    public void upgradesTheBladeThenFailsAtPlusOne() {
        assertEquals(BLADE, state.items[30].id);
        long gold = state.gold;
        anvil();
        place(30);
        place(31);
        assertEquals(30, npc.upgradeSlots.cells[0]);
        assertEquals(31, npc.upgradeSlots.cells[1]);
        press("btn_review");
        until(() -> ui.anvil.preview == BLADE + 1 && !ui.anvil.busy());
        assertEquals(gold, state.gold);
        press("btn_ok");
        assertTrue(npc.quantity.open);
        key("Confirm");
        until(() -> ui.anvil.busy());
        assertTrue(ui.anvil.coversVisible());
        Set<Integer> frames = new TreeSet<>();
        boolean oldShown = false;
        while (ui.anvil.busy()) {
            double now = WorldCombat.time();
            if (ui.anvil.effectVisible(now)) frames.add(ui.anvil.frame(now));
            oldShown |= ui.anvil.playing && ui.anvil.displayed(state, 30).id == BLADE;
            draw();
            org.robolectric.shadows.ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.MILLISECONDS);
            android.os.SystemClock.sleep(5);
        }
        assertTrue(oldShown);
        assertEquals(10, frames.size());
        assertTrue(ui.anvil.success);
        assertEquals(1, ui.anvil.completion);
        until(() -> state.items[30].id == BLADE + 1 && state.items[31].id == 0);
        assertEquals(gold - 100, state.gold);
        until(() -> npc.upgradeSlots.cells[0] < 0);

        place(30);
        place(32);
        press("btn_ok");
        key("Confirm");
        until(() -> ui.anvil.completion == 2);
        assertTrue(!ui.anvil.success);
        until(() -> state.items[30].id == 0 && state.items[32].id == 0);
        assertEquals(gold - 200, state.gold);
        assertEquals("Yükseltme başarısız; eşya yok oldu", ui.anvil.notice);
    }

    @Test
    public void twoScrollsAreRefused() {
        anvil();
        place(30);
        place(31);
        place(32);
        assertEquals("Yalnız bir yükseltme scrollu seç", ui.anvil.notice);
        assertEquals(-1, npc.upgradeSlots.indexOf(32));
    }

    @Test
    public void anvilTimesOut() {
        anvil();
        place(30);
        place(31);
        server.command("silence");
        press("btn_ok");
        key("Confirm");
        until(() -> ui.anvil.pending);
        later(13);
        until(() -> !ui.anvil.busy());
        assertEquals("Yükseltme yanıtı gelmedi. Eşyaları yeniden girişle doğrula.", ui.anvil.notice);
    }

    void generator() {
        server.command("bring Kaos");
        tapNpc(10011);
        until(() -> npc.window != null && npc.mode == 8);
        place(33);
        assertEquals(33, npc.modern.piece);
        until(() -> ui.crafting.previewKey == PIECE);
        assertEquals(4, ui.crafting.previewItems.length);
    }

    Set<Long> table() {
        Set<Long> table = new TreeSet<>();
        for (long id : ui.crafting.previewItems) table.add(id);
        return table;
    }

    int rewards() {
        int count = 0;
        Set<Long> table = table();
        for (int slot = 14; slot < 42; slot++) if (table.contains(state.items[slot].id)) count++;
        return count;
    }

    @Test
    public void generatorRunsOnceThenThree() {
        generator();
        int before = rewards();
        press("modern:btn_start");
        key("Confirm");
        assertTrue(npc.modern.running && npc.modern.awaitingStop);
        press("modern:btn_stop");
        until(() -> ui.crafting.completion == 1 && state.items[33].count == 3 && !ui.crafting.busy());
        assertTrue(table().contains(ui.crafting.reward));
        assertEquals(before + 1, rewards());
        assertTrue(!ui.crafting.uncertain);

        until(() -> !npc.modern.running);
        press("modern:multi");
        assertTrue(npc.modern.multiple);
        press("modern:batch-count");
        key("3");
        key("Confirm");
        assertEquals(3, npc.modern.batchAmount);
        press("modern:btn_start");
        key("Confirm");
        press("modern:btn_stop");
        until(() -> ui.crafting.completion == 4 && state.items[33].id == 0 && !ui.crafting.busy());
        assertTrue(!ui.crafting.uncertain);
        assertEquals(before + 4, rewards());
    }

    @Test
    public void generatorTimesOut() {
        generator();
        server.command("silence");
        press("modern:btn_start");
        key("Confirm");
        press("modern:btn_stop");
        until(() -> ui.crafting.pending == 5);
        later(13);
        until(() -> ui.crafting.uncertain);
    }

    void tailor() {
        server.command("bring Terzi");
        tapNpc(10012);
        until(() -> npc.window != null && npc.mode == 9);
    }

    @Test
    public void sewsARecipe() {
        tailor();
        place(34);
        assertTrue(npc.quantity.open);
        key("3");
        key("Confirm");
        place(35);
        key("1");
        key("Confirm");
        place(36);
        assertEquals(36, npc.modern.shadow);
        press("modern:btn_ok");
        assertTrue(npc.quantity.open);
        key("Confirm");
        until(() -> ui.crafting.completion == 1 && !ui.crafting.busy());
        assertEquals(COSTUME, ui.crafting.reward);
        assertEquals(2, state.items[34].count);
        assertEquals(1, state.items[35].count);
        assertEquals(0, state.items[36].id);
        boolean costume = false;
        for (int slot = 14; slot < 42; slot++) costume |= state.items[slot].id == COSTUME;
        assertTrue(costume);
        assertTrue(!ui.crafting.uncertain);
    }

    @Test
    public void sewingMismatchIsRefused() {
        tailor();
        place(34);
        key("2");
        key("Confirm");
        place(35);
        key("1");
        key("Confirm");
        press("modern:btn_ok");
        assertEquals("Seçilen malzemeler ve adetler bir üretim tarifiyle eşleşmiyor", ui.crafting.notice);
        assertTrue(!npc.quantity.open);
    }

    @Test
    public void sewingTimesOut() {
        tailor();
        place(34);
        key("3");
        key("Confirm");
        place(35);
        key("1");
        key("Confirm");
        server.command("silence");
        press("modern:btn_ok");
        key("Confirm");
        until(() -> ui.crafting.pending == 11);
        later(13);
        until(() -> ui.crafting.uncertain);
    }

    @Test
    public void rewardListTimesOut() {
        server.command("bring Kaos");
        tapNpc(10011);
        until(() -> npc.window != null && npc.mode == 8);
        server.command("silence");
        place(33);
        until(() -> ui.crafting.previewPending);
        later(13);
        until(() -> ui.crafting.previewTimedOut);
        assertEquals("Generator ödül listesi alınamadı. Bağlantıyı kontrol et.", ui.crafting.notice);
    }
}
