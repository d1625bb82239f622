/*
 * Draws a cape preview that NativeWorld.capePreview renders into a cached pixel buffer. A new cape
 * or color clears the bitmap, and pixels are copied only when the native side reports a new
 * positive revision.
 */
package org.bellaza.preview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

final class CapePortrait {
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    Bitmap bitmap; int[] pixels; int revision; int cape = -1; int rgb = -1;

    void draw(Canvas canvas, RectF area, int selectedCape, int color) { if (area.isEmpty()) return;
        // The bitmap is 1.5x the area size, clamped to 32–384 wide and 32–512 tall, so a 200x300
        // area gives 300x450.
        int width = Math.max(32, Math.min(384, Math.round(area.width() * 1.5f))), height = Math.max(32, Math.min(512, Math.round(area.height() * 1.5f)));
        if (bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height) { if (bitmap != null) bitmap.recycle();
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            pixels = new int[width * height]; revision = 0; }
        // A new cape or color restarts at revision 0, and nothing is drawn until a positive
        // revision arrives.
        if (cape != selectedCape || rgb != color) { cape = selectedCape; rgb = color; revision = 0; bitmap.eraseColor(Color.TRANSPARENT); }
        int next = NativeWorld.capePreview(width, height, revision, pixels, selectedCape, color);
        if (next > 0 && next != revision) { bitmap.setPixels(pixels, 0, width, 0, 0, width, height); revision = next; }
        if (revision > 0) canvas.drawBitmap(bitmap, null, area, paint);
    }

    /**
     * Passes zero size and a null buffer to the native call, then frees the bitmap so the next
     * draw allocates again.
     */
    void close() { NativeWorld.capePreview(0, 0, 0, null, -1, 0); if (bitmap != null) bitmap.recycle();
        bitmap = null; pixels = null; revision = 0; rgb = cape = -1; }
}
