/*
 * Renders submitted Picture frames into a reusable ARGB bitmap on one worker thread and passes the
 * pixels to a sink. submit keeps only the newest unrendered frame, and a single drain task loops
 * until none is left, so intermediate frames are skipped. The bitmap and pixel buffer are touched
 * only on the worker. close marks the rasterizer closed, runs invalidate, and queues a cleanup
 * that recycles the bitmap and posts the callback to the main thread. The default constructor
 * binds the sink and invalidate to a NativeWorld HUD handle.
 */
package org.bellaza.preview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Rasterizes recorded HUD pictures on a worker thread and uploads the pixels.
 */
final class HudRasterizer {
    interface Sink { void upload(int w, int h, int[] pixels); }
    private static final class Frame {
        final Picture picture; final int width; final int height;
        Frame(Picture picture, int width, int height) {
            this.picture = picture; this.width = width; this.height = height;
        }
    }

    private final Sink sink; private final Runnable invalidate;
    private final ExecutorService worker = Executors.newSingleThreadExecutor(
            runnable -> new Thread(runnable, "KO-HUD-raster"));
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * pending and scheduled are guarded by the monitor.
     */
    private Frame pending; private boolean scheduled; private volatile boolean closed;
    private Bitmap bitmap; private int[] pixels;
    volatile int width, height; volatile long firstPublishedFrame = -1; volatile String failure = "";

    HudRasterizer() {
        final long handle = NativeWorld.hudBegin();
        sink = (w, h, p) -> NativeWorld.hud(handle, w, h, p);
        invalidate = () -> NativeWorld.hudEnd(handle);
    }

    HudRasterizer(Sink sink, Runnable invalidate) {
        this.sink = sink; this.invalidate = invalidate;
    }

    synchronized void submit(Picture source, int sourceWidth, int sourceHeight) {
        if (closed) return;
        pending = new Frame(source, sourceWidth, sourceHeight);
        // At most one drain task is queued; frames submitted while it runs are taken by its loop.
        if (!scheduled) { scheduled = true; worker.execute(this::drain); }
    }

    private void drain() {
        while (true) {
            final Frame frame;
            synchronized (this) {
                // scheduled is cleared under the same lock as the pending check, so any later
                // submit queues a new drain.
                if (closed || pending == null) { scheduled = false; return; }
                frame = pending; pending = null;
            }
            try {
                // The bitmap and buffer are reallocated only when the frame size changes.
                if (bitmap == null || bitmap.getWidth() != frame.width
                        || bitmap.getHeight() != frame.height) {
                    if (bitmap != null) bitmap.recycle();
                    bitmap = Bitmap.createBitmap(frame.width, frame.height,
                            Bitmap.Config.ARGB_8888);
                    pixels = new int[frame.width * frame.height];
                }
                // Clears the previous frame first, because drawPicture draws over existing pixels.
                bitmap.eraseColor(Color.TRANSPARENT);
                new Canvas(bitmap).drawPicture(frame.picture);
                bitmap.getPixels(pixels, 0, frame.width, 0, 0, frame.width, frame.height);
                // Rechecks closed so nothing is uploaded once close has begun.
                synchronized (this) {
                    if (!closed) {
                        sink.upload(frame.width, frame.height, pixels);
                        width = frame.width; height = frame.height;
                        // Records the frame count only at the first successful upload.
                        if (firstPublishedFrame < 0) firstPublishedFrame = NativeWorld.frameCount();
                    }
                }
            } catch (Throwable error) {
                // The error is kept and the loop moves on to the next pending frame.
                failure = error.toString();
                Log.e("OpenKOPreview", "HUD raster failed", error);
            }
        }
    }

    void close(Runnable after) {
        synchronized (this) {
            if (closed) return;
            closed = true; pending = null;
        }
        // Runs on the calling thread before the cleanup is queued.
        invalidate.run();
        // The single-thread executor runs tasks in order, so cleanup follows any queued drain, and
        // shutdown still lets this task run.
        worker.execute(() -> {
            if (bitmap != null) { bitmap.recycle(); bitmap = null; }
            pixels = null;
            ui.post(after);
        });
        worker.shutdown();
    }
}
