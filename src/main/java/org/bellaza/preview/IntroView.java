/*
 * Draws the intro through a native handle created on the GL thread. The handle is created when the
 * surface is created, replacing any earlier one, and each frame is rendered at the size from
 * onSurfaceChanged with a time taken from the audio. The ready callback fires on the UI thread
 * once per created surface, telling whether a handle exists. dispose stops drawing and later
 * creation, and detaching frees the handle.
 */
package org.bellaza.preview;

import android.content.Context;
import android.content.res.AssetManager;
import android.opengl.GLSurfaceView;

import java.util.function.Consumer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/** Renders the native intro. */
final class IntroView extends GLSurfaceView
        implements GLSurfaceView.Renderer {
    static { System.loadLibrary("openko_preview"); }
    private static native long create(AssetManager assets, String root);
    private static native void render(long handle, int width, int height, float seconds);
    private static native void destroy(long handle, boolean restoreAudio);

    final GameAudio audio;
    final Consumer<Boolean> ready;
    final FramePacer pacer = new FramePacer();
    /**
     * These are volatile because the GL thread writes them while posted UI-thread code reads them.
     */
    private volatile long handle;
    private volatile boolean disposed;
    private volatile boolean announced;
    private int width = 1;
    private int height = 1;

    IntroView(Context context, GameAudio audio,
              Consumer<Boolean> ready) {
        super(context);
        this.audio = audio;
        this.ready = ready;
        setEGLContextClientVersion(3);
        // Asks for 8-bit RGB without alpha, a 24-bit depth buffer and no stencil.
        setEGLConfigChooser(8, 8, 8, 0, 24, 0);
        setPreserveEGLContextOnPause(true);
        setRenderer(this);
    }

    @Override
    public void onSurfaceCreated(GL10 gl,
                                 EGLConfig config) {
        // A recreated surface frees the previous native handle before making a new one.
        if (handle != 0) destroy(handle, false);
        handle = disposed ? 0 : create(getContext().getAssets(), PatchAssets.nativeRoot(getContext()));
        // Resetting this makes ready fire again for the new surface.
        announced = false;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (disposed) return;
        pacer.waitFrame();
        // The time comes from the audio clock, so the visuals follow the intro audio's position.
        render(handle, width, height, audio.introSeconds());
        if (!announced) {
            announced = true;
            post(() -> {
                // disposed is checked again on the UI thread because dispose may run after the
                // post was queued.
                if (!disposed) ready.accept(handle != 0);
            });
        }
    }

    void dispose() {
        disposed = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The handle is zeroed so a later surface creation does not destroy it a second time.
        destroy(handle, false);
        handle = 0;
    }
}
