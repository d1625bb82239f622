/*
 * Loads UI images from the patch assets under "live/ui/", keeps them in a cache, and draws them or
 * titled panels with one shared Paint. Each drawing method first sets the Paint fields it needs,
 * since the other method leaves them changed. close recycles every cached bitmap, and a later
 * image call loads it again.
 */
package org.bellaza.preview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

final class ClassicSkin {
    final Context context;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final Map<String, Bitmap> images = new HashMap<>();

    ClassicSkin(Context context) {
        this.context = context;
    }

    // Loads and caches an image; failures are cached as null.
    Bitmap image(String name) {
        // containsKey, not a null check, so an image that failed to load is not tried again.
        if (!images.containsKey(name)) {
            Bitmap bitmap = null;
            try (InputStream input = PatchAssets.open(context, "live/ui/" + name)) {
                bitmap = BitmapFactory.decodeStream(input);
            } catch (Exception ignored) {
            }
            // Null is stored on purpose, so a missing or broken file becomes a cached miss.
            images.put(name, bitmap);
        }
        return images.get(name);
    }

    /**
     * Draws nothing when the image can't be loaded.
     */
    void art(Canvas canvas, String name, RectF rect) {
        Bitmap bitmap = image(name);
        if (bitmap == null)
            return;
        // Resets colour, style and shader that panel leaves behind.
        paint.setColor(0xffffffff);
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(null);
        canvas.drawBitmap(bitmap, null, rect, paint);
    }

    /**
     * Draws a dark gradient panel with two stroked outlines inset 0 and 4 units, a 31-unit title
     * strip from top + 5 to top + 36, and the title centred on a baseline at top + 27.
     */
    void panel(Canvas canvas, RectF rect, String title) {
        paint.setShader(new LinearGradient(0, rect.top, 0, rect.bottom,
                0xf022211b, 0xf0060807, Shader.TileMode.CLAMP));
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(rect, paint);
        paint.setShader(null);
        paint.setColor(0xffa68c50);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        canvas.drawRect(rect, paint);
        paint.setColor(0xff514936);
        canvas.drawRect(rect.left + 4, rect.top + 4, rect.right - 4, rect.bottom - 4, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(new LinearGradient(0, rect.top, 0, rect.top + 35,
                0xff555751, 0xff191d20, Shader.TileMode.CLAMP));
        canvas.drawRect(rect.left + 5, rect.top + 5, rect.right - 5, rect.top + 36, paint);
        paint.setShader(null);
        paint.setTypeface(Typeface.create("serif", Typeface.BOLD));
        paint.setTextSize(19);
        paint.setColor(0xffefe9d9);
        canvas.drawText(title, rect.centerX() - paint.measureText(title) / 2f, rect.top + 27, paint);
    }

    void close() {
        for (Bitmap bitmap : images.values())
            if (bitmap != null)
                bitmap.recycle();
        // Clearing the cache after recycling means the recycled bitmaps are never handed out
        // again.
        images.clear();
    }
}
