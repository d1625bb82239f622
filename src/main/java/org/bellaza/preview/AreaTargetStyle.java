/*
 * Sends the ring for the given stage and the arrows widget to the native area renderer as 18
 * floats, nine per widget: left, top, width, height, red, green, blue, alpha and visibility. Each
 * widget is also drawn into a 256×256 ARGB bitmap whose pixels go to NativeWorld.areaStyle in the
 * same call.
 */
package org.bellaza.preview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;

/** Uploads the area-target ring and arrow styles to the native renderer. */
final class AreaTargetStyle {
    static void upload(Context context, int stage) {
        UiStudio studio = UiStudio.get(context);
        UiStudio.Screen targetScreen = studio.screen("area-target");
        UiStudio.Widget[] widgets = {targetScreen.widget("ring-" + stage),
                targetScreen.widget("arrows")};
        float[] styles = new float[18];
        int[][] imagePixels = new int[2][];
        for (int index = 0; index < 2; index++) {
            UiStudio.Widget widget = widgets[index];
            RectF box = targetScreen.bounds(widget, targetScreen.width,
                    targetScreen.height);
            int offset = index * 9;
            // The ring's left edge is measured from a per-stage origin of (stage − 10035)·100, so
            // stage 10036 subtracts 100. The arrows are measured from 260, and every position and
            // size is divided by 100.
            styles[offset] = (box.left - (index == 0
                    ? (stage - 10035) * 100 : 260)) /
                    100f;
            styles[offset + 1] = (box.top - (index == 0 ? 0 : 160)) /
                    100f;
            styles[offset + 2] = box.width() / 100f;
            styles[offset + 3] = box.height() / 100f;
            // Color channels are normalised from 0–255 to 0–1.
            styles[offset + 4] = Color.red(widget.color) / 255f;
            styles[offset + 5] = Color.green(widget.color) / 255f;
            styles[offset + 6] = Color.blue(widget.color) / 255f;
            styles[offset + 7] = Color.alpha(widget.color) / 255f;
            styles[offset + 8] = targetScreen.visible(widget) ? 1 : 0;
            android.graphics.Bitmap raster = android.graphics.Bitmap.createBitmap(256,
                    256, android.graphics.Bitmap.Config.ARGB_8888);
            // The widget is drawn to fill the whole bitmap in its own color.
            studio.draw(new Canvas(raster), targetScreen, widget, new RectF(0, 0, 256, 256),
                    null, "", widget.color);
            imagePixels[index] = WorldUiStudio.pixels(raster);
        }
        NativeWorld.areaStyle(styles, imagePixels[0], imagePixels[1]);
    }
}
