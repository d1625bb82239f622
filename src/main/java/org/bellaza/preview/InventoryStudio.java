/*
 * Maps one named UiStudio screen onto a canvas region so its widgets can be measured, hit-tested
 * and drawn there. at and flexible set the offset, scale and layout size that the later calls
 * read, and every rectangle passes through mapped to become canvas coordinates. render walks the
 * screen's widgets and lets a caller-supplied Renderer claim any of them. Widgets whose uid starts
 * with "custom." add extra tap targets through extraHit.
 */
package org.bellaza.preview;

import android.graphics.Canvas;
import android.graphics.RectF;

/** Places and draws the widgets of one UiStudio screen at a position and scale. */
final class InventoryStudio {
    interface Renderer {boolean draw(Canvas target, UiStudio.Widget widget);}

    final UiStudio ui;
    final UiStudio.Screen screen;
    float left, top, sx = 1f, sy = 1f, width, height;

    InventoryStudio(UiStudio studio, String screenName) {
        ui = studio;
        screen = studio.screen(screenName);
        width = screen.width;
        height = screen.height;
    }

    InventoryStudio at(float x, float y, float scaledWidth, float scaledHeight) {
        left = x;
        top = y;
        width = screen.width;
        height = screen.height;
        // Layout keeps the design size and the canvas scale does the fitting: a 112-wide screen
        // placed at width 56 gets sx 0.5.
        sx = scaledWidth / width;
        sy = scaledHeight / height;
        return this;
    }

    InventoryStudio flexible(float x, float y, float actualWidth, float actualHeight) {
        // Lays the screen out at the given size without scaling.
        left = x; top = y; width = actualWidth; height = actualHeight; sx = sy = 1f;
        return this;
    }

    /**
     * Converts a rectangle in screen layout units into canvas coordinates using the current offset
     * and scale.
     */
    RectF mapped(RectF source) {
        return new RectF(left + source.left * sx, top + source.top * sy,
                left + source.right * sx, top + source.bottom * sy);
    }

    RectF rect(String uid) {
        return mapped(screen.bounds(uid, width, height));
    }

    RectF hit(String uid) {
        UiStudio.Widget widget = screen.widget(uid);
        // A hidden widget yields an empty rectangle, which contains no point.
        return screen.visible(widget) ? mapped(screen.hit(widget, width, height)) : new RectF();
    }

    boolean contains(String uid, float x, float y) {
        UiStudio.Widget widget = screen.widget(uid);
        // A tap also counts when it lands on a visible custom widget that carries the same nonzero
        // action as this widget.
        return hit(uid).contains(x, y) || widget.action != 0 && extraHit(x, y) == widget.action;
    }

    String text(String uid, String... replacements) {
        String value = screen.text(screen.widget(uid));
        // Replacements are read as key/value pairs: text("x", "count", "3") turns "{count}" into
        // "3", and an unpaired last argument is ignored.
        for (int i = 0; i + 1 < replacements.length; i += 2)
            value = value.replace("{" + replacements[i] + "}", replacements[i + 1]);
        return value;
    }

    void draw(Canvas canvas, String uid, String state, String... replacements) {
        drawValue(canvas, uid, text(uid, replacements), state);
    }

    void drawValue(Canvas canvas, String uid, String value, String state) {
        UiStudio.Widget widget = screen.widget(uid);
        // The save/restore pair keeps the translation and scale from leaking into later drawing;
        // bounds are passed in layout units because the canvas itself is transformed.
        int save = canvas.save();
        canvas.translate(left, top);
        canvas.scale(sx, sy);
        ui.draw(canvas, screen, widget, screen.bounds(widget, width, height), value, state, widget.color);
        canvas.restoreToCount(save);
    }

    void image(Canvas canvas, String uid, RectF area) {
        ui.image(canvas, screen.widget(uid).sprite, area);
    }

    void label(Canvas canvas, String uid, String value, RectF area, int color) {
        ui.label(canvas, screen.widget(uid), value, area, color);
    }

    /** Draws every visible widget that {@code fixed} does not handle itself. */
    void render(Canvas canvas, Renderer fixed) {
        for (UiStudio.Widget widget : screen.widgets)
            if (screen.visible(widget) && !fixed.draw(canvas, widget)) draw(canvas, widget.uid, "");
    }

    boolean custom(UiStudio.Widget widget) {
        return widget.uid.startsWith("custom.");
    }

    void extras(Canvas canvas) {
        // Draws every custom widget, without the visibility test that render applies.
        for (UiStudio.Widget widget : screen.widgets) if (custom(widget)) draw(canvas, widget.uid, "");
    }

    int extraHit(float x, float y) {
        // Searching from the end means the last-listed custom widget wins when several overlap the
        // point; 0 means nothing was hit.
        for (int i = screen.widgets.size() - 1; i >= 0; i--) {
            UiStudio.Widget widget = screen.widgets.get(i);
            if (custom(widget) && widget.action != 0 && screen.visible(widget)
                    && mapped(screen.hit(widget, width, height)).contains(x, y))
                return widget.action;
        }
        return 0;
    }
}
