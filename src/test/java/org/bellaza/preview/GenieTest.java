/*
 * Exercises Genie end to end and in isolation: opening its panel from the combat HUD, starting and
 * stopping it by tapping the drawn start control, hunting until NPC 10001 dies twice, and the
 * refusals GenieState makes with and without a server. The panel is drawn before every tap because
 * drawing rebuilds its hit list. The isolated tests hand GenieState byte messages built with
 * KoConnection's Writer and Reader, and they keep whatever it sends in a list.
 */
package org.bellaza.preview;

import static org.bellaza.preview.Screens.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

/** Genie: started from the HUD, hunting round its start point, stopped; and its refusals. */
public class GenieTest extends InWorldTest {
    /**
     * Restores the real clock after each test, so a changed Clock.source does not carry over into
     * the next test.
     */
    @After
    public void realClock() { Clock.source = Clock.REAL; }

    /** Draws the panel (which rebuilds its hits) and returns the texts drawn. */
    static List<String> drawPanel(GeniePanel panel) {
        List<String> drawn = new ArrayList<>();
        // The bitmap is the panel's screen size times its scale, at least 1 pixel per side,
        // because Bitmap.createBitmap rejects a zero width or height.
        int w = Math.max(1, Math.round(panel.shell.screen.width * panel.scale)), h = Math.max(1, Math.round(panel.shell.screen.height * panel.scale));
        // Every drawText overload is overridden, so text is recorded whichever form the panel
        // uses; only the plain String form also draws.
        panel.draw(new Canvas(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)) {
            @Override public void drawText(String text, float x, float y, Paint paint) { drawn.add(text); super.drawText(text, x, y, paint); }
            @Override public void drawText(CharSequence text, int s, int e, float x, float y, Paint paint) { drawn.add(text.subSequence(s, e).toString()); }
            @Override public void drawText(String text, int s, int e, float x, float y, Paint paint) { drawn.add(text.substring(s, e)); }
            @Override public void drawText(char[] text, int i, int n, float x, float y, Paint paint) { drawn.add(new String(text, i, n)); }
        });
        return drawn;
    }

    static void tapStart(GeniePanel panel) {
        drawPanel(panel);
        RectF bounds = null;
        // The hit with id 2 is taken as the start control; if there are several, the last one
        // wins.
        for (GeniePanel.Hit hit : panel.hits) if (hit.id == 2) bounds = hit.bounds;
        assertTrue("no start hit", bounds != null);
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Hit bounds are in unscaled panel units, so they are multiplied by the scale to get
            // view pixels.
            MotionEvent event = MotionEvent.obtain(now, now, action, bounds.centerX() * panel.scale, bounds.centerY() * panel.scale, 0);
            panel.dispatchTouchEvent(event);
            event.recycle();
        }
        ShadowLooper.idleMainLooper();
    }

    GeniePanel openGenie() {
        CombatHud hud = world.hud;
        until(() -> hud.getWidth() > 0);
        // The button rect is in a space 1024 wide and drawHeight tall; the tap converts it by real
        // size over that size, so a centre at x 512 on a 2048-pixel HUD lands at 1024.
        RectF button = hud.button(-1, hud.drawHeight);
        InViewTest.tap(hud, button.centerX() * hud.getWidth() / 1024f, button.centerY() * hud.getHeight() / hud.drawHeight);
        // Waits until the Genie window exists and is the HUD's current panel, so the start control
        // can be drawn and hit.
        until(() -> hud.genie != null && hud.genie.window != null && hud.panel == hud.genie);
        return hud.genie;
    }

    @Test
    public void startsGenieSeesTwoKillsAndStopsIt() {
        WorldCombat combat = world.combat;
        NpcHand.clearSkillBox(server, combat);
        until(() -> combat.npc(10001) != null);
        GeniePanel panel = openGenie();
        tapStart(panel);
        GenieState state = combat.genie.genieState;
        until(() -> state.running());
        assertTrue(drawPanel(panel).toString(), drawPanel(panel).contains("Aktif · skill bar kilitli"));
        int kills = 0;
        // Only changes from alive to dead count as kills, so the NPC must come back between the
        // two kills for the loop to end.
        boolean wasDead = combat.dead.contains(10001);
        double ahead = 0;
        long end = System.currentTimeMillis() + 60_000;
        while (kills < 2) {
            ahead += 0.25;
            // Each round moves NpcHand a quarter second further ahead and lets 16 ms of looper
            // time pass.
            NpcHand.later(ahead);
            ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.MILLISECONDS);
            SystemClock.sleep(5);
            boolean dead = combat.dead.contains(10001);
            if (dead && !wasDead) kills++;
            wasDead = dead;
            // Checked every round, so a Genie that stops mid-hunt fails with its stop reason
            // instead of running into the time limit.
            assertTrue("genie stopped: " + combat.genie.stopReason + " " + state.notice, state.running());
            // A wall-clock limit of 60 seconds ends a hunt that never reaches two kills.
            if (System.currentTimeMillis() > end) throw new AssertionError("kills " + kills + " hp " + combat.targetHp);
        }
        // A second tap on the same start control stops the running Genie.
        tapStart(panel);
        // pending rises with a request and falls when it is answered or times out, so waiting for
        // 0 also waits for the stop request's answer.
        until(() -> !state.running() && state.pending == 0);
        assertEquals("Genie durdu", state.notice);
        assertTrue(drawPanel(panel).contains("Genie durdu"));
    }

    @Test
    public void theServerRefusesAStart() {
        NpcHand.clearSkillBox(server, world.combat);
        // The server is told to refuse with code 3, which the notice below repeats in parentheses.
        server.command("genie-refuse 3");
        GeniePanel panel = openGenie();
        tapStart(panel);
        GenieState state = world.combat.genie.genieState;
        until(() -> state.notice.equals("Genie isteği reddedildi (3)"));
        assertFalse(state.running());
        assertEquals(0, state.pending);
        // A bare 97 01 (Genie stopped) goes to GenieState only; the right-top info would throw on it.
        int hours = world.session.rightTop.data().genieHours;
        try { world.session.dispatch(new byte[] {(byte) 0x97, 1}); } catch (java.io.IOException e) { throw new AssertionError(e); }
        assertEquals("Genie durdu", state.notice);
        // 97 01 01 hours reaches both.
        try { world.session.dispatch(new byte[] {(byte) 0x97, 1, 1, 7, 0}); } catch (java.io.IOException e) { throw new AssertionError(e); }
        assertEquals(7, state.hours);
        assertEquals(7, world.session.rightTop.data().genieHours);
    }

    /** A GenieState whose sends are kept. */
    static GenieState recorded(List<byte[]> sent) { return new GenieState(sent::add); }

    @Test
    public void refusalsWithoutAServer() throws Exception {
        List<byte[]> sent = new ArrayList<>();
        GenieState genie = recorded(sent);
        // The snapshot stands in for the player: request looks at phase2Sent and hp before
        // anything is sent, and its last argument is the current time in seconds, which the
        // timeout counts from.
        WorldSession.Snapshot me = new WorldSession.Snapshot();
        me.hp = 100; me.socketId = 5;
        // no phase2Sent
        genie.request(true, me, 0);
        assertEquals("Genie için canlı oyun oturumu gerekiyor", genie.notice);
        assertTrue(sent.isEmpty());
        // dead
        me.phase2Sent = true; me.hp = 0;
        genie.request(true, me, 0);
        assertEquals("Genie için canlı oyun oturumu gerekiyor", genie.notice);
        assertTrue(sent.isEmpty());
        // 8 s without an answer
        me.hp = 100;
        genie.request(true, me, 10);
        assertArrayEquals(new byte[] {(byte) 0x97, 1, 4}, sent.get(0));
        // Sent at time 10, the request is still pending at 17.9 and times out at 18, eight seconds
        // later.
        genie.tick(17.9);
        assertEquals(1, genie.pending);
        genie.tick(18);
        assertEquals(0, genie.pending);
        assertFalse(genie.running());
        assertEquals("Genie yanıtı alınamadı; yeniden başlatmayı deneyebilirsin", genie.notice);
        // rejection
        genie.request(true, me, 20);
        // The reply carries 1 and 4 and then the 16-bit code 2, and that code is what the notice
        // shows.
        genie.accept(0x97, new KoConnection.Reader(new KoConnection.Writer().u8(1).u8(4).u16(2).toByteArray()), 5, 20);
        assertEquals("Genie isteği reddedildi (2)", genie.notice);
        assertFalse(genie.running());
        // stale leader id
        genie.queryLeader(30);
        genie.queryLeader(32);
        int latest = genie.requestId;
        genie.accept(0xE9, new KoConnection.Reader(new KoConnection.Writer().u8(0xC2).u8(1).u32(latest - 1).u8(1).u32(9).u8(2).u32(5).u32(9).u32(10001).toByteArray()), 5, 32);
        assertEquals(-1, genie.leader);
        genie.accept(0xE9, new KoConnection.Reader(new KoConnection.Writer().u8(0xC2).u8(1).u32(latest).u8(1).u32(9).u8(2).u32(5).u32(9).u32(10001).toByteArray()), 5, 32);
        assertEquals(9, genie.leader);
        assertEquals(10001, genie.leaderTarget);
    }

    @Test
    public void gameplayGoesInTheEnvelope() {
        // gameplay swaps the message's first byte for a three-byte header (0x97, 2, then 3 for an
        // attack or 4 for magic), so the result is two bytes longer; a target message passes
        // through unchanged.
        byte[] attack = CombatWire.attack(10001, 110, 12);
        byte[] wrapped = GenieState.gameplay(attack);
        assertEquals(attack.length + 2, wrapped.length);
        assertEquals((byte) 0x97, wrapped[0]);
        assertEquals(2, wrapped[1]);
        assertEquals(3, wrapped[2]);
        assertArrayEquals(java.util.Arrays.copyOfRange(attack, 1, attack.length), java.util.Arrays.copyOfRange(wrapped, 3, wrapped.length));
        assertEquals(4, GenieState.gameplay(CombatWire.magic(3, 101005, 1, 2))[2]);
        byte[] target = CombatWire.target(10001);
        assertArrayEquals(target, GenieState.gameplay(target));
    }
}
