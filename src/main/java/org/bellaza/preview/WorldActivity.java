/*
 * Hosts the world of one session, taken from SessionTransfer: the world surface (the engine draws
 * it; here it is configured with the character's place), the CombatHud over it, and the frame
 * loop, which every 16 ms hands the arrived packets to the session and the new snapshot to the
 * HUD. Back leaves the world; a lost connection leaves it with the reason. Either way the
 * launcher gets the result and returns to the character list.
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
    final Handler frames = new Handler(Looper.getMainLooper());
    final Runnable frame = new Runnable() {
        @Override
        public void run() {
            try {
                session.poll();
            } catch (IOException lost) {
                leave("Bağlantı kesildi: " + lost.getMessage());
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
        FrameLayout root = new FrameLayout(this);
        root.addView(world, new FrameLayout.LayoutParams(-1, -1));
        root.addView(hud, new FrameLayout.LayoutParams(-1, -1));
        setContentView(root);
        GameSettings.apply(this);
        GameDataPreload.rememberZone(this, s.zone);
        audio = new GameAudio(this);
        audio.world(s.zone);
        frames.post(frame);
    }

    /** Ends the world and tells the launcher why ("" when the user left). */
    void leave(String message) {
        frames.removeCallbacks(frame);
        setResult(RESULT_OK, new Intent().putExtra("message", message));
        finish();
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
        if (transfer == null) return;
        if (hud != null) hud.close();
        if (audio != null) audio.close();
        transfer.operation.close();
        try {
            session.close();
        } catch (IOException ignored) {
        }
    }
}
