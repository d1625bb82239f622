/*
 * Fetches the character preview pixels from NativeWorld into a reused ARGB bitmap at 1.5× the
 * destination size, clamped to 32–512 px a side, and scales it into place. Each call passes the
 * last revision, and pixels are copied into the bitmap only when a new positive revision comes
 * back. close releases the native preview and the bitmap.
 */
package org.bellaza.preview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * Renders the native inventory character preview into a bitmap.
 */
final class InventoryPortrait {
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    Bitmap bitmap;
    int[] pixels;
    int revision;

    void draw(Canvas g, RectF destination) {
        // A 200 px destination gives 300 px, and a 400 px destination is capped at 512.
        int width = Math.max(32, Math.min(512, Math.round(destination.width() * 1.5f)));
        int height = Math.max(32, Math.min(512, Math.round(destination.height() * 1.5f)));
        if (bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height) {
            if (bitmap != null) bitmap.recycle();
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            pixels = new int[width * height];
            // A new bitmap starts at revision 0, so nothing is drawn until a native frame fills
            // it.
            revision = 0;
        }
        int updated = NativeWorld.inventoryPreview(width, height, revision, pixels);
        if (updated > 0 && updated != revision) {
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            revision = updated;
        }
        // Revision 0 means no frame has been copied yet, so the blank bitmap is skipped.
        if (revision > 0) g.drawBitmap(bitmap, null, destination, paint);
    }

    void close() {
        NativeWorld.inventoryPreview(0, 0, 0, null);
        // After a reset, the next draw allocates a fresh bitmap and buffer starting again at
        // revision 0.
        if (bitmap != null) bitmap.recycle();
        bitmap = null;
        pixels = null;
        revision = 0;
    }
}
