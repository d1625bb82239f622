/*
 * Tests whether a marker at a point given as screen fractions fits on screen: centered needs the
 * marker box centered on the point to lie inside, visible keeps horizontal centering but hangs the
 * marker downward from the point.
 */
package org.bellaza.preview;

final class WorldConfirm {
    static boolean centered(float[] point, int width, int height, int markerWidth, int markerHeight) {
        return point != null && point.length == 2 && Float.isFinite(point[0]) && Float.isFinite(point[1])
                && point[0] * width >= markerWidth / 2f && point[0] * width <= width - markerWidth / 2f
                && point[1] * height >= markerHeight / 2f && point[1] * height <= height - markerHeight / 2f;
    }

    /**
     * For width 1000 and marker width 40, x must lie between 20 and 980 pixels.
     */
    static boolean visible(float[] point, int width, int height, int markerWidth, int markerHeight) {
        return point != null && point.length == 2 && Float.isFinite(point[0]) && Float.isFinite(point[1])
                && point[0] * width >= markerWidth / 2f && point[0] * width <= width - markerWidth / 2f
                && point[1] * height >= 0 && point[1] * height <= height - markerHeight;
    }
}
