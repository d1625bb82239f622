/*
 * Renders the cast-bar artwork into a 256×128 ARGB bitmap and passes its pixels to
 * NativeWorld.castArtwork. update re-uploads only when the UiStudio generation differs from the
 * one held in the shared static revision. upload paints a built-in frame, fill band and two
 * captions, then, given a context, may repaint the whole sheet from the current-cast-bar layout.
 */
package org.bellaza.preview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.Typeface;

final class CastBar {
    /**
     * Starts at -1 so the first update uploads unless generation() itself returns -1.
     */
    private static int revision = -1;

    static void update(Context context) {
        UiStudio studio = UiStudio.get(context);
        if (revision != studio.generation()) {
            upload(context);
            // Set only after upload returns, so an exception while drawing leaves it stale and the
            // next update retries.
            revision = studio.generation();
        }
    }

    static void upload() {
        upload(null);
    }

    static void upload(Context context) {
        Bitmap image = Bitmap.createBitmap(256, 128, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(image);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        p.setColor(0xc9000000);
        c.drawRoundRect(0, 2, 256, 32, 7, 7, p);
        p.setShader(new LinearGradient(0, 0, 0, 30,
                new int[]{0xffd5b575, 0xff665032, 0xffc29b59}, null, Shader.TileMode.CLAMP));
        c.drawRoundRect(1, 1, 255, 30, 5, 5, p);
        p.setShader(null);
        p.setColor(0xff121715);
        c.drawRoundRect(3, 3, 253, 28, 3, 3, p);
        p.setShader(new LinearGradient(0, 32, 0, 64,
                new int[]{0xff92d1bd, 0xff357e70, 0xff205046}, null, Shader.TileMode.CLAMP));
        c.drawRect(0, 32, 256, 64, p);
        p.setShader(null);
        p.setTypeface(Typeface.create("serif", Typeface.BOLD));
        p.setTextAlign(Paint.Align.CENTER);
        p.setTextSize(24);
        p.setShadowLayer(2, 0, 1, 0xff000000);
        p.setColor(0xffffecd0);
        c.drawText("Using", 128, 88, p);
        p.setColor(0xffffb1a0);
        c.drawText("Failed", 128, 120, p);
        // Without a context, as from upload(), the built-in drawing is kept as is.
        if(context != null) {
            LiveCanvas live = new LiveCanvas(context, "current-cast-bar");
            boolean overrides = false;
            for(UiStudio.Widget widget : live.screen().widgets)
                if(widget.uid.startsWith("custom.") || live.styled(widget.uid) || !live.visible(widget.uid) || !live.rect(widget.uid, UiStudio.rect(widget.box)).equals(UiStudio.rect(widget.box))) overrides = true;
            // One overriding widget is enough to clear the whole sheet to transparent and redraw
            // every layout widget, so built-in and layout art are never mixed.
            if(overrides) {
                c.drawColor(0, PorterDuff.Mode.CLEAR);
                for(UiStudio.Widget widget : live.screen().widgets) live.ui.draw(c, live.screen(), widget, live.screen().bounds(widget, 256, 128), null, "", widget.color);
            }
        }
        int[] pixels = new int[256 * 128];
        image.getPixels(pixels, 0, 256, 0, 0, 256, 128);
        // The bitmap is recycled right after its pixels are copied out, so it is never reused
        // between uploads.
        NativeWorld.castArtwork(pixels);
        image.recycle();
    }
}
