/*
 * The world as the engine's own UI draws it: the host of a CppShell made with worldCreate, started
 * by the login shell's startWorld (request 8) and ended by the shell's finishWorld, which hands
 * back the "worldExit" extra. The window is one full-screen FrameLayout that the shell fills with
 * its panes, fields and GL surfaces. Frames run while the activity is resumed, and the lifecycle
 * goes to the engine as the events below. A back press goes to the engine, which answers with
 * superBack when the default back should happen. The clan symbol pick (72) and the microphone
 * permission come back here and are passed on; voice pauses with the activity.
 */
package org.bellaza.preview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

public final class CppWorldActivity extends Activity {
    /**
     * The lifecycle events the hosts send through CppShell.event. CppShell itself sends 4 when it
     * is destroyed and 8 on every frame.
     */
    static final int STARTED = 1, RESUMED = 2, PAUSED = 3, STOPPED = 5, BACK = 6;
    FrameLayout root;
    CppShell shell;

    /** Sends a lifecycle event while the shell holds an engine handle. */
    static void send(CppShell shell, int type) {
        if (shell != null && shell.handle != 0) CppShell.event(shell.handle, type, 0);
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        CppShell.immersive(this);
        root = new FrameLayout(this);
        root.setBackgroundColor(0xff000000);
        setContentView(root);
        // World panes are popup windows, each stacked by the engine over the root.
        shell = new CppShell(this, root, true);
        int[] info = shell.rootInfo();
        shell.handle = CppShell.worldCreate(shell, info, getResources().getDisplayMetrics().density, info[0], info[1]);
    }

    @Override
    protected void onStart() {
        super.onStart();
        send(shell, STARTED);
    }

    @Override
    protected void onResume() {
        super.onResume();
        send(shell, RESUMED);
        shell.startFrames();
    }

    @Override
    protected void onPause() {
        super.onPause();
        shell.stopFrames();
        PartyVoiceAudio.pause();
        send(shell, PAUSED);
    }

    @Override
    protected void onStop() {
        super.onStop();
        PartyVoiceAudio.background();
        send(shell, STOPPED);
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        if (focused) CppShell.immersive(this);
    }

    @Override
    public void onBackPressed() {
        if (shell.handle != 0) send(shell, BACK);
        else superBack();
    }

    /** The platform's own back, when the engine leaves back to it. */
    void superBack() {
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == CppShell.CLAN_SYMBOL_REQUEST) shell.onClanSymbol(result, data);
    }

    @Override
    public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        PartyVoiceAudio.permissionResult(request, results);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        shell.destroy();
    }
}
