/*
 * Hosts the world of one session, taken from SessionTransfer: the world surface (the engine draws
 * it; here it is configured with the character's place), the names over it (Nameplates, and the
 * engine's name plates, NameplateAtlas, redrawn each frame at the text sizes UiTextSettings keeps), the
 * CombatHud over them, and the frame loop, which every 16 ms hands the arrived packets to the
 * session, runs the NPC window's queued work against the snapshot under the UI states' lock, runs
 * combat's frame and hands the new snapshot to the HUD and the NPC window. SkillAudio plays the
 * sound cues and the skills' sounds; the cast bar's art (CastBar) and the effect layout
 * (WorldFxStudio) go to the engine at the start and whenever the UI's generation moves, the area
 * ring's style (AreaTargetStyle) when a ground skill is used. Touches on the world go
 * through OverlayGesture to the engine's overlay, where a lifted finger taps a card or marker; a
 * tap also selects the actor whose name (NativeWorld.labels) shows within 40 units of it.
 * WarpGatePanel shows the nearest gate's card and its destinations; a zone change the server
 * orders (ZoneTransfer.revision) moves the engine, the remembered zone, the music and the zone
 * hooks, and lets the next one in (phase 0). A
 * dropped connection starts ReconnectLoop under ReconnectNotice: it resumes the session with the
 * kept token and the world carries on, or Exit leaves for the launcher. A kick or a refusal ends
 * the world with the server's message. Back leaves the world for the character list. The
 * launcher gets where to go ("to": list, login or launcher) and the message.
 */
package org.bellaza.preview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.io.IOException;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class WorldActivity extends Activity {
    SessionTransfer transfer;
    WorldSession session;
    WorldCombat combat;
    CombatHud hud;
    GameAudio audio;
    ReconnectLoop reconnect;
    ReconnectNotice notice;
    /** The names over the world, and the world's share of the touches. */
    Nameplates nameplates;
    /** The engine's name-plate atlas (ranks, party and target marks, speech); null without its art. */
    NameplateAtlas plates;
    /** The NPC window, and the work it hands over, run by the frame loop after each poll. */
    NpcPanel npc;
    /** The gate card and its destination list (null without its assets); the zone move last applied. */
    WarpGatePanel warp;
    int zoneRevision;
    final ConcurrentLinkedQueue<WorldSession.NpcWork> npcWork = new ConcurrentLinkedQueue<>();
    final OverlayGesture gesture = new OverlayGesture();
    /** Where the finger on the world went down, in the overlay's 1024-wide units. */
    float downX, downY;
    final Handler frames = new Handler(Looper.getMainLooper());
    final Runnable frame = new Runnable() {
        @Override
        public void run() {
            try {
                session.poll();
                synchronized (hud.session) {
                    for (WorldSession.NpcWork work; (work = npcWork.poll()) != null; ) work.run(session.state, hud.session);
                }
                double now = WorldCombat.time();
                session.tick(now);
                combat.tick(now);
            } catch (IOException lost) {
                dropped(lost);
                return;
            }
            hud.update(session.state);
            if (plates != null) {
                plates.fontSize = UiTextSettings.nickname(WorldActivity.this);
                plates.mobFontSize = UiTextSettings.mobNickname(WorldActivity.this);
                plates.update(session.state, NativeWorld.labels());
            }
            uiGeneration();
            npc.update(session.state, hud.menus.page != null && hud.menus.page.inventoryPanel != null);
            if (zoneRevision != session.zoneTransfer.revision) zoneChanged();
            if (warp != null) warp.update(session.state, hud.menus.page != null || npc.active());
            frames.postDelayed(this, 16);
        }
    };

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        transfer = SessionTransfer.take();
        if (transfer == null) {
            finish();
            return;
        }
        session = transfer.session;
        try {
            combat = new WorldCombat(session, GameDataPreload.catalog(this));
        } catch (IOException broken) {
            leave("Oyun verileri okunamadı.");
            return;
        }
        WorldSession.Snapshot s = session.state;
        View world = new View(this) {
            @Override
            protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
                NativeWorld.configure(width, height, s.socketId, s.zone, s.name, s.x, s.y, s.z);
                NativeWorld.zone(s.zone, s.x, s.y, s.z, 0);
            }
        };
        world.setBackgroundColor(0xff0e1a14);
        world.setOnTouchListener((view, event) -> touchWorld(view, event));
        hud = new CombatHud(this, combat);
        session.ui = hud.session;
        WorldSession.zoneSet(hud.session, s.zone);
        npc = new NpcPanel(this, hud.session, hud, hud.menus, npcWork::add);
        hud.menus.npc = npc;
        nameplates = new Nameplates(this, () -> combat.state);
        nameplates.catalog = combat.catalog;
        try {
            plates = new NameplateAtlas();
            plates.catalog = combat.catalog;
            plates.log = combat.log;
            plates.loadRankIcons(this);
        } catch (IOException missing) {
            plates = null;
            android.util.Log.w("OpenKO", "Name plates unavailable: " + missing.getMessage());
        }
        FrameLayout root = new FrameLayout(this);
        root.addView(world, new FrameLayout.LayoutParams(-1, -1));
        root.addView(nameplates, new FrameLayout.LayoutParams(-1, -1));
        root.addView(hud, new FrameLayout.LayoutParams(-1, -1));
        hud.attach(root);
        setContentView(root);
        GameSettings.apply(this);
        GameDataPreload.rememberZone(this, s.zone);
        audio = new GameAudio(this);
        audio.world(s.zone);
        try {
            SkillAudio skillAudio = new SkillAudio(audio);
            skillAudio.catalog = combat.catalog;
            skillAudio.state = s;
            hud.session.audio = skillAudio;
            combat.skillSound = fx -> hud.session.cue(fx, -1);
        } catch (IOException missing) {
            android.util.Log.w("OpenKO", "Skill sounds unavailable: " + missing.getMessage());
        }
        combat.areaStyle = stage -> AreaTargetStyle.upload(this, stage);
        zoneRevision = session.zoneTransfer.revision;
        try {
            warp = new WarpGatePanel(this, session, hud.skin, index -> {
                session.zoneTransfer.gate = index;
                send(ZoneTransfer.open(index));
            }, id -> send(ZoneTransfer.select(session.zoneTransfer.gate, id)));
        } catch (Exception missing) {
            android.util.Log.w("OpenKO", "Warp gates unavailable: " + missing.getMessage());
        }
        uiGeneration();
        frames.post(frame);
    }

    /** Sends a request; a lost connection goes to dropped once the running frame is over. */
    void send(byte[] packet) {
        try {
            session.send(packet);
        } catch (IOException lost) {
            frames.post(() -> dropped(lost));
        }
    }

    /** The server moved the character (ZoneTransfer.teleport): the engine, zone memory, music and zone hooks follow. */
    void zoneChanged() {
        zoneRevision = session.zoneTransfer.revision;
        WorldSession.Snapshot s = session.state;
        NativeWorld.zone(s.zone, s.x, s.y, s.z, 0);
        GameDataPreload.rememberZone(this, s.zone);
        audio.world(s.zone);
        WorldSession.zoneSet(hud.session, s.zone);
        session.zoneTransfer.phase = 0;
    }

    /** The UI generation the engine's cast-bar art and effect layout were last drawn for. */
    private int fxGeneration = -1;

    /** At start and whenever the UI studio's generation moves: CastBar's art, WorldFxStudio's layout. */
    private void uiGeneration() {
        CastBar.update(this);
        if (fxGeneration == hud.studio.generation()) return;
        fxGeneration = hud.studio.generation();
        WorldFxStudio.upload(this);
    }

    /**
     * A touch on the world: every finger is the overlay's (OverlayGesture sends it to the engine),
     * and a finger lifted where it went down selects the actor named there.
     */
    boolean touchWorld(View view, MotionEvent event) {
        float height = Math.max(576f, 1024f * view.getHeight() / Math.max(1, view.getWidth()));
        float x = event.getX() * 1024f / Math.max(1, view.getWidth()), y = event.getY() * height / Math.max(1, view.getHeight());
        MotionEvent rest = gesture.split(event, view, (wantX, wantY) -> true);
        if (rest != null) rest.recycle();
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = x;
            downY = y;
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP && Math.hypot(x - downX, y - downY) < 12) select(x, y, height);
        return true;
    }

    /** Selects the actor whose name shows nearest to x, y (the player itself for -1), within 40 units. */
    void select(float x, float y, float height) {
        float[] labels = NativeWorld.labels();
        int actor = -2;
        double closest = 40;
        for (int at = 0; at + 2 < labels.length; at += 3) {
            double distance = Math.hypot(labels[at + 1] * 1024f - x, labels[at + 2] * height - y);
            if (distance <= closest) {
                closest = distance;
                actor = (int) labels[at];
            }
        }
        if (actor != -2) combat.select(actor == -1 ? combat.state.socketId : actor);
    }

    /** Ends the world and tells the launcher where to go and why ("" when the user left). */
    void leave(String to, String message) {
        frames.removeCallbacks(frame);
        setResult(RESULT_OK, new Intent().putExtra("to", to).putExtra("message", message));
        finish();
    }

    void leave(String message) {
        leave("list", message);
    }

    /** A kick or refusal ends the world; any other loss is retried with the session's token. */
    void dropped(IOException lost) {
        if (reconnect != null) return;
        frames.removeCallbacks(frame);
        if (lost instanceof ReconnectContext.Denied || session.resume == null) {
            leave("login", lost.getMessage());
            return;
        }
        WorldSession old = session;
        String mac = MobileDeviceIdentity.get(this);
        reconnect = new ReconnectLoop(operation -> WorldSession.resume(
                new KoConnection.Channel(old.resume.host, old.resume.port, operation), old, mac), new ReconnectLoop.Listener() {
            @Override
            public void changed() {
                runOnUiThread(() -> { if (notice != null) notice.update(); });
            }

            @Override
            public void ready(WorldSession resumed, KoConnection.Operation operation) {
                runOnUiThread(() -> resumed(resumed, operation));
            }
        });
        notice = new ReconnectNotice(this, reconnect, () -> leave("launcher", ""));
        reconnect.start();
        frames.post(countdown);
    }

    /** Keeps the notice's countdown moving while the loop waits. */
    final Runnable countdown = new Runnable() {
        @Override
        public void run() {
            if (notice == null) return;
            notice.update();
            frames.postDelayed(this, 1000);
        }
    };

    /** The world carries on with the resumed session. */
    void resumed(WorldSession resumed, KoConnection.Operation operation) {
        WorldSession old = session;
        old.inbox.close();
        try {
            old.closeTransport();
        } catch (IOException ignored) {
        }
        transfer.operation.close();
        transfer = new SessionTransfer(resumed, operation, resumed.state);
        session = combat.session = resumed;
        npcWork.clear();
        npc.reset();
        notice.close();
        notice = null;
        reconnect = null;
        frames.removeCallbacks(countdown);
        frames.post(frame);
    }

    @Override
    public void onBackPressed() {
        if (hud.menus.page != null) hud.menus.close();
        else leave("");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        frames.removeCallbacks(frame);
        frames.removeCallbacks(countdown);
        gesture.cancel();
        if (reconnect != null) reconnect.close();
        if (notice != null) notice.close();
        if (transfer == null) return;
        NativeWorld.entities(new float[0], 0);
        NativeWorld.players(new float[0], new long[0], 0);
        if (npc != null) npc.dispose();
        if (warp != null) warp.close();
        if (hud != null) hud.close();
        if (hud != null && hud.session.audio != null) hud.session.audio.close();
        if (audio != null) audio.close();
        if (session.resume != null) session.resume.close();
        transfer.operation.close();
        try {
            session.close();
        } catch (IOException ignored) {
        }
    }
}
