/*
 * Hosts the world of one session, taken from SessionTransfer: the world surface (the engine draws
 * it; here it is configured with the character's place), the CombatHud over it, and the frame
 * loop, which every 16 ms hands the arrived packets to the session and the new snapshot to the
 * HUD. A dropped connection starts ReconnectLoop under ReconnectNotice: it resumes the session
 * with the kept token and the world carries on, or Exit leaves for the launcher. A kick or a
 * refusal ends the world with the server's message. Back leaves the world for the character
 * list. The launcher gets where to go ("to": list, login or launcher) and the message.
 */
package org.bellaza.preview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import java.io.IOException;

public final class WorldActivity extends Activity {
    SessionTransfer transfer;
    WorldSession session;
    WorldCombat combat;
    CombatHud hud;
    GameAudio audio;
    ReconnectLoop reconnect;
    ReconnectNotice notice;
    final Handler frames = new Handler(Looper.getMainLooper());
    final Runnable frame = new Runnable() {
        @Override
        public void run() {
            try {
                session.poll();
                session.tick(WorldCombat.time());
            } catch (IOException lost) {
                dropped(lost);
                return;
            }
            hud.update(session.state);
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
        hud = new CombatHud(this, combat);
        session.ui = hud.session;
        FrameLayout root = new FrameLayout(this);
        root.addView(world, new FrameLayout.LayoutParams(-1, -1));
        root.addView(hud, new FrameLayout.LayoutParams(-1, -1));
        hud.attach(root);
        setContentView(root);
        GameSettings.apply(this);
        GameDataPreload.rememberZone(this, s.zone);
        audio = new GameAudio(this);
        audio.world(s.zone);
        frames.post(frame);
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
        if (reconnect != null) reconnect.close();
        if (notice != null) notice.close();
        if (transfer == null) return;
        if (hud != null) hud.close();
        if (audio != null) audio.close();
        if (session.resume != null) session.resume.close();
        transfer.operation.close();
        try {
            session.close();
        } catch (IOException ignored) {
        }
    }
}
