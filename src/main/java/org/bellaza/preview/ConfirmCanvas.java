/*
 * Renders a confirm button from a LiveCanvas screen in a 97x29 design space and sends it to native
 * code. It draws the confirm and custom.* widgets, and tests touches against the confirm widget's
 * hit rect or a "confirm" extra action. upload packs a normal and a pressed rendering plus the hit
 * rectangles of the visible confirm widgets into NativeWorld.npcConfirmSkin. It skips the upload
 * while the UI generation is unchanged.
 */
package org.bellaza.preview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

final class ConfirmCanvas {
    final LiveCanvas live;
    /**
     * UI generation last uploaded. -1 means nothing has been uploaded yet.
     */
    int uploaded = -1;

    ConfirmCanvas(Context context, String screenName) {
        live = new LiveCanvas(context, screenName);
    }

    void draw(Canvas canvas, float width, float height, boolean active) {
        int restore = canvas.save();
        canvas.scale(width / 97f, height / 29f);
        for (UiStudio.Widget widget : live.screen().widgets) {
            if (widget.uid.equals("confirm") || widget.uid.startsWith("custom."))
                live.ui.draw(canvas, live.screen(), widget,
                        live.screen().bounds(widget, 97f, 29f), null,
                        active ? "pressed" : "", widget.color);
        }
        canvas.restoreToCount(restore);
    }

    boolean hit(float x, float y) {
        // Points outside the 97x29 box never hit. Inside it, either the confirm widget's hit rect
        // or an extra element mapped to "confirm" counts.
        if (x < 0 || y < 0 || x > 97 || y > 29) return false;
        return live.hit("confirm", new RectF(0, 0, 97, 29)).contains(x, y) ||
                CommerceCanvas.action(live, x, y).equals("confirm");
    }

    boolean hit(View view, MotionEvent event) {
        return hit(event.getX() * 97f / view.getWidth(),
                event.getY() * 29f / view.getHeight());
    }

    /**
     * Hit rectangles of the visible confirm widgets, as left, top, width and
     * height per widget.
     */
    float[] hits() {
        List<Float> values = new ArrayList<>();
        for (UiStudio.Widget widget : live.screen().widgets) {
            // Only "confirm" itself and custom.* widgets whose source action is "confirm" count,
            // and only while visible. intersect clips each rect to the box and drops those lying
            // fully outside it.
            if ((!widget.uid.equals("confirm") && (!widget.uid.startsWith("custom.") ||
                    !widget.source.optString("action").equals("confirm")))
                    || !live.visible(widget.uid)) continue;
            RectF bounds = live.screen().hit(widget, 97f, 29f);
            if (!bounds.intersect(0, 0, 97, 29)) continue;
            values.add(bounds.left);
            values.add(bounds.top);
            values.add(bounds.width());
            values.add(bounds.height());
        }
        float[] result = new float[values.size()];
        for (int i = 0; i < result.length; i++) result[i] = values.get(i);
        return result;
    }

    int[] pixels() {
        // Two stacked 97x29 images: the normal state fills rows 0 to 28 and the pressed state rows
        // 29 to 57. draw restores its own scaling, so the translate moves exactly one button
        // height. Pixels come back row-major with a stride of 97.
        Bitmap bitmap = Bitmap.createBitmap(97, 58, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        draw(canvas, 97f, 29f, false);
        canvas.translate(0f, 29f);
        draw(canvas, 97f, 29f, true);
        int[] result = new int[97 * 58];
        bitmap.getPixels(result, 0, 97, 0, 0, 97, 58);
        bitmap.recycle();
        return result;
    }

    void upload() {
        int revision = live.ui.generation();
        if (uploaded == revision) return;
        NativeWorld.npcConfirmSkin(pixels(), hits());
        uploaded = revision;
    }
}
