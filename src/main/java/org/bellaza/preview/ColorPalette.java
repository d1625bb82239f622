package org.bellaza.preview;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.MotionEvent;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Shows a modal HSV colour picker inside an NpcPanel and returns the chosen colour through a
 * callback. show() seeds hsv from a colour and stores the callback, and draw() paints the
 * spectrum, hue strip, preview and buttons while rebuilding the hits rectangles each frame.
 * touch() uses those rectangles: a press picks a region, drags resample it, and a release on
 * confirm passes the 24-bit colour to the callback and closes.
 */
final class ColorPalette {
    final NpcPanel panel;
    final LiveCanvas ui;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Insertion order matters because hit() returns the first region containing the point.
     */
    final Map<String, RectF> hits = new LinkedHashMap<>();
    /**
     * Hue in degrees, then saturation and value in 0..1. It is shared by draw(), sample() and
     * rgb().
     */
    final float[] hsv = {0f, 0f, 1f};
    NpcPanel.Amount callback;
    boolean open;
    /**
     * held is the key picked at ACTION_DOWN, or "" when no region is being pressed.
     */
    String title = "", held = "";

    ColorPalette(NpcPanel panel) {
        this.panel = panel;
        ui = new LiveCanvas(panel.activity, "current-color-palette").watch(panel);
    }

    void show(String title, int color, NpcPanel.Amount callback) {
        this.title = title;
        // Alpha is forced opaque so a bare 0xRRGGBB argument converts as a full colour.
        Color.colorToHSV(0xff000000 | color, hsv);
        this.callback = callback;
        held = "";
        open = true;
        panel.tooltip = null;
        panel.invalidate();
    }

    void close() {
        open = false;
        callback = null;
        held = "";
        // Clearing hits keeps touches after close from matching regions of the last frame.
        hits.clear();
    }

    int rgb() {
        // Strips alpha so the result is 0xRRGGBB, the same form show() accepts.
        return Color.HSVToColor(hsv) & 0xffffff;
    }

    void button(Canvas canvas, String key, String label, RectF bounds) {
        hits.put(key, ui.hit(key, bounds));
        // Passes "selected" and a highlighted button while this key is the one being pressed.
        ui.draw(canvas, key, bounds, label, held.equals(key) ? "selected" : "",
                layer -> panel.hud.source.button(layer, "chat-sekme", label,
                        bounds, held.equals(key)));
    }

    void draw(Canvas canvas) {
        // hits is rebuilt on every draw, so a touch before the first draw matches nothing.
        hits.clear();
        RectF frame = new RectF(174, 100, 620, 527);
        CommerceCanvas.panel(ui, panel.hud, canvas, frame, title);
        RectF view = new RectF(196, 160, 546, 380);
        hits.put("spectrum", ui.hit("spectrum", view));
        ui.legacy(canvas, "spectrum", view, layer -> {
            // A white-to-pure-hue gradient runs left to right, with a transparent-to-black overlay
            // top to bottom. x therefore maps to saturation and y to 1 - value. The marker
            // follows: saturation 0.5 over a 350-wide view sits at x = 196 + 175 = 371.
            paint.setShader(new LinearGradient(view.left, 0, view.right, 0,
                    Color.WHITE, Color.HSVToColor(new float[]{hsv[0], 1, 1}),
                    Shader.TileMode.CLAMP));
            layer.drawRect(view, paint);
            paint.setShader(new LinearGradient(0, view.top, 0, view.bottom,
                    Color.TRANSPARENT, Color.BLACK, Shader.TileMode.CLAMP));
            layer.drawRect(view, paint);
            paint.setShader(null);
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3);
            layer.drawCircle(view.left + hsv[1] * view.width(),
                    view.top + (1 - hsv[2]) * view.height(), 6, paint);
            paint.setStyle(Paint.Style.FILL);
        });
        RectF hue = new RectF(559, 160, 600, 380);
        hits.put("hue", ui.hit("hue", hue));
        ui.legacy(canvas, "hue", hue, layer -> {
            int[] colors = {0xffff0000, 0xffffff00, 0xff00ff00, 0xff00ffff,
                    0xff0000ff, 0xffff00ff, 0xffff0000};
            paint.setShader(new LinearGradient(0, hue.top, 0, hue.bottom, colors,
                    null, Shader.TileMode.CLAMP));
            layer.drawRect(hue, paint);
            paint.setShader(null);
            paint.setColor(Color.WHITE);
            // The hue marker's y is linear in degrees: hue 180 gives 160 + 0.5 * 220 = 270.
            float y = hue.top + hsv[0] / 360 * hue.height();
            layer.drawRect(hue.left, y - 2, hue.right, y + 2, paint);
        });
        RectF preview = new RectF(196, 397, 284, 432);
        ui.legacy(canvas, "preview", preview, layer -> {
            paint.setColor(0xff000000 | rgb());
            layer.drawRect(preview, paint);
        });
        RectF text = new RectF(296, 397, 602, 435);
        ui.draw(canvas, "rgb", text,
                String.format(Locale.ROOT, "R %d   G %d   B %d",
                        rgb() >> 16, rgb() >> 8 & 255, rgb() & 255), "",
                layer -> panel.hud.source.label(layer,
                        String.format(Locale.ROOT, "#%06X", rgb()), text, 17, 0xffeee3bf));
        button(canvas, "confirm", "Confirm", new RectF(196, 459, 392, 504));
        button(canvas, "cancel", "Cancel", new RectF(404, 459, 600, 504));
        ui.extras(canvas);
    }

    String hit(float x, float y) {
        for (Map.Entry<String, RectF> item : hits.entrySet()) {
            if (item.getValue().contains(x, y)) return item.getKey();
        }
        return "";
    }

    /**
     * Only the hue and spectrum keys change hsv; button keys and "" do nothing. Values are clamped
     * so dragging past an edge pins the colour there.
     */
    void sample(String key, float x, float y) {
        RectF area = hits.get(key);
        if (area == null) return;
        if (key.equals("hue")) {
            // A touch at the bottom edge, y = 380, gives (380 - 160) / 220 * 360 = 360, which is
            // capped to 359.99 so hue stays below 360.
            hsv[0] = Math.max(0, Math.min(359.99f, (y - area.top) / area.height() * 360));
        } else if (key.equals("spectrum")) {
            hsv[1] = Math.max(0, Math.min(1, (x - area.left) / area.width()));
            hsv[2] = 1 - Math.max(0, Math.min(1, (y - area.top) / area.height()));
        }
    }

    void touch(int action, float x, float y) {
        if (action == MotionEvent.ACTION_DOWN) {
            held = hit(x, y);
            sample(held, x, y);
        } else if (action == MotionEvent.ACTION_MOVE) {
            // A drag keeps sampling the region chosen on press, even after the finger leaves it.
            sample(held, x, y);
        } else if (action == MotionEvent.ACTION_CANCEL ||
                action == MotionEvent.ACTION_POINTER_DOWN) {
            // A second finger or a cancel drops the press, so the later release triggers nothing.
            held = "";
        } else if (action == MotionEvent.ACTION_UP) {
            String done = held;
            // The final sample is applied before the same-region check, so a colour drag keeps its
            // last position even when released outside.
            sample(done, x, y);
            held = "";
            // A button acts only if the release lands on the same region that was pressed.
            if (!done.equals(hit(x, y))) return;
            if (done.equals("cancel")) close();
            else if (done.equals("confirm")) {
                // The callback and colour are captured before close() clears callback.
                NpcPanel.Amount target = callback;
                int color = rgb();
                close();
                if (target != null) target.send(color);
            }
        }
    }
}
