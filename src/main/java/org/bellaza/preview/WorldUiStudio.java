/*
 * The step between Studio-drawn art and the world renderer, which takes art as raw pixels:
 * AreaTargetStyle draws each area-target widget into a bitmap only to hand its pixels to
 * NativeWorld.areaStyle, so pixels reads them out and frees the bitmap.
 */
package org.bellaza.preview;

import android.graphics.Bitmap;

final class WorldUiStudio {
    /** The bitmap's pixels as ARGB ints, row by row; the bitmap is recycled. */
    static int[] pixels(Bitmap bitmap) {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        bitmap.recycle();
        return pixels;
    }
}
