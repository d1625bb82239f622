/*
 * Hosts a native OpenGL ES 3 renderer that shows the character-selection scene. The UI thread
 * builds a flat int configuration in show() and publishes it under the state lock. The GL thread
 * takes that configuration once per frame, applies it, and reports any error back to the UI
 * thread. State queries and entry requests are queued onto the GL thread, and their results or
 * completion callbacks are posted back to the UI thread.
 */
package org.bellaza.preview;

import android.content.Context;
import android.content.res.AssetManager;
import android.opengl.GLSurfaceView;

import java.util.function.Consumer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

final class ThroneView extends GLSurfaceView implements GLSurfaceView.Renderer {
    interface Listener { void loaded(String error); }
    static { System.loadLibrary("openko_preview"); }
    private static native long create(AssetManager assets, String root);
    private static native void destroy(long handle, boolean contextPresent);
    private static native String configure(long handle, int[] values);
    private static native void enter(long handle);
    private static native boolean entryComplete(long handle);
    private static native void render(long handle, int width, int height);
    private static native float[] cameraState(long handle);
    private static native float[] lightingState(long handle);
    private static native int[] appearanceState(long handle);

    private final Listener listener;
    private final String root;
    private long handle;
    /**
     * Width and height start at 1 until onSurfaceChanged() supplies the real size.
     */
    private int width = 1, height = 1;
    private volatile int revision;
    private final Object state = new Object();
    /**
     * pending is consumed by the next frame; last is kept so a recreated context can be configured
     * again.
     */
    private volatile int[] pending, last;
    private boolean entryRequested;
    private Runnable enteringComplete;
    private volatile boolean disposed;
    final FramePacer pacer = new FramePacer();

    ThroneView(Context context, Listener listener) {
        super(context); this.listener = listener; root = PatchAssets.nativeRoot(context);
        // RGB 8 bits each, no alpha, 24-bit depth, no stencil.
        setEGLContextClientVersion(3); setEGLConfigChooser(8, 8, 8, 0, 24, 0);
        setPreserveEGLContextOnPause(true); setRenderer(this);
    }
    void cameraState(Consumer<float[]> callback) {
        // The query runs on the GL thread, where the native handle is used, and the callback runs
        // on the UI thread.
        queueEvent(() -> { float[] value = cameraState(handle); post(() -> callback.accept(value)); });
    }
    void lightingState(Consumer<float[]> callback) {
        queueEvent(() -> { float[] value = lightingState(handle); post(() -> callback.accept(value)); });
    }
    void appearanceState(Consumer<int[]> callback) {
        queueEvent(() -> { int[] value = appearanceState(handle);
            post(() -> callback.accept(value)); });
    }
    void show(KoConnection.Characters characters, int selected, CharacterDraft draft) {
        int count = draft == null ? Math.min(3, characters.slots.size()) : 1;
        // A 4-int header (nation, selected, draft flag, count), then 21 ints per slot: race,
        // class, face, hair and 17 items. Three slots give 4 + 63 = 67 ints.
        int[] values = new int[4 + count * 21];
        values[0] = characters.nation; values[1] = selected;
        values[2] = draft == null ? 0 : 1; values[3] = count;
        for (int slot = 0; slot < count; slot++) {
            int offset = 4 + slot * 21;
            if (draft != null) {
                values[offset] = draft.race; values[offset + 1] = draft.classId;
                values[offset + 2] = draft.face; values[offset + 3] = draft.hair;
                continue;
            }
            KoConnection.CharacterInfo info = characters.slots.get(slot);
            // Slots with an empty name stay all zero.
            if (info.name.isEmpty()) continue;
            values[offset] = info.race; values[offset + 1] = info.classId;
            values[offset + 2] = info.face; values[offset + 3] = (int) info.hair;
            for (int item = 0; item < 17 && item < info.items.length; item++)
                values[offset + 4 + item] = (int) info.items[item];
        }
        // Bumping revision invalidates any error still being reported for an older configuration.
        synchronized (state) { revision++; pending = last = values; }
    }
    /**
     * Queued so that entryRequested and enteringComplete are only touched on the GL thread.
     */
    void beginEnter() { queueEvent(() -> entryRequested = true); }
    void beginEnter(Runnable completed) { queueEvent(() -> {
        enteringComplete = completed; entryRequested = true; }); }
    void dispose() { disposed = true; }
    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow(); destroy(handle, false); handle = 0;
    }
    @Override public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        if (handle != 0) destroy(handle, false);
        handle = disposed ? 0 : create(getContext().getAssets(), root);
        // A new native handle needs the last configuration again, and an entry still awaiting
        // completion is requested again.
        synchronized (state) { pending = last; } if (enteringComplete != null) entryRequested = true;
    }
    @Override public void onSurfaceChanged(GL10 gl, int width, int height) {
        this.width = width; this.height = height;
    }
    @Override public void onDrawFrame(GL10 gl) {
        if (disposed) return; pacer.waitFrame(); int expected; int[] values;
        // The configuration is taken and cleared atomically, so each show() is applied at most
        // once.
        synchronized (state) { expected = revision; values = pending; pending = null; }
        String error = values == null ? null : configure(handle, values);
        if (entryRequested) { enter(handle); entryRequested = false; }
        render(handle, width, height);
        // The error is delivered only if no newer show() has happened since this frame took its
        // configuration.
        if (error != null) post(() -> { if (!disposed && expected == revision) listener.loaded(error); });
        // Polled every frame until the native side reports entry complete; the callback is cleared
        // before posting so it runs once.
        if (enteringComplete != null && entryComplete(handle)) {
            Runnable completed = enteringComplete; enteringComplete = null;
            post(() -> { if (!disposed) completed.run(); });
        }
    }
}
