/*
 * Static helpers that draw commerce screen parts through a LiveCanvas and return the rectangles
 * that touch handling should use. Each helper passes LiveCanvas a widget uid, default bounds and a
 * lambda that paints the fallback look with CombatHud. LiveCanvas then either runs that lambda or
 * draws the widget its screen defines instead. Text always goes through live.text so per-uid
 * overrides apply. action turns an extra-element hit code into the action name declared in the
 * contract.
 */
package org.bellaza.preview;

import android.graphics.Canvas;

import java.util.Iterator;

import org.json.JSONObject;

final class CommerceCanvas {
    /**
     * extraHit returns 0 when nothing is hit, so that case returns "" at once. Otherwise the keys
     * of the contract's "actions" object are scanned, and the first key whose int value equals the
     * code is returned. For example, with {"confirm":1,"cancel":2} a hit code of 2 gives "cancel".
     * An unmatched code also gives "".
     */
    static String action(LiveCanvas live, float x, float y) {
        int value = live.extraHit(x, y);
        if (value == 0) return "";
        JSONObject actions = live.contract().optJSONObject("actions");
        Iterator<String> names = actions.keys();
        while (names.hasNext()) {
            String name = names.next();
            if (actions.optInt(name) == value) return name;
        }
        return "";
    }

    /**
     * Positions the label by its text baseline. The default box is 160 wide and runs from bottom -
     * size to bottom + 4. For example, left 10, bottom 50 and size 12 give (10, 38, 170, 54). When
     * the contract's "legacyRects" has an entry for the uid, UiStudio builds the box from it, with
     * these same numbers as defaults.
     */
    static void label(LiveCanvas live, CombatHud h, Canvas canvas, String uid, String text,
                              float left, float bottom, float size, int color) {
        JSONObject rects = live.contract().optJSONObject("legacyRects");
        live.draw(canvas, uid,
                rects != null && rects.has(uid) ? UiStudio.rect(UiStudio.array(rects, uid,
                        left, bottom - size, 160f, size + 4f)) :
                        new android.graphics.RectF(left, bottom - size, left + 160f, bottom + 4f),
                text, "", layer -> h.text(layer, live.text(uid, text), left, bottom, size, color));
    }

    static void label(LiveCanvas live, CombatHud h, Canvas canvas, String uid, String text,
                              android.graphics.RectF bounds, float size, int color) {
        live.draw(canvas, uid, bounds, text, "", layer -> h.source.label(layer,
                live.text(uid, text), bounds, size, color));
    }

    /**
     * A pressed button is drawn in the "pressed" state. The returned hit rect comes from live.hit,
     * so it can differ from bounds.
     */
    static android.graphics.RectF button(LiveCanvas live, CombatHud h, Canvas canvas, String uid, String text,
                                                 android.graphics.RectF bounds, boolean pressed) {
        live.draw(canvas, uid, bounds, text, pressed ? "pressed" : "",
                layer -> h.source.button(layer, "chat-sekme", live.text(uid, text), bounds, pressed));
        return live.hit(uid, bounds);
    }

    /**
     * Empty slots (null or id <= 0) draw nothing, but they still return a hit rect so the slot
     * stays touchable.
     */
    static android.graphics.RectF item(LiveCanvas live, CombatHud h, Canvas canvas, String uid,
                                               WorldSession.Item value, android.graphics.RectF bounds) {
        if (value != null && value.id > 0) live.legacy(canvas, uid, bounds,
                layer -> h.item(layer, value, bounds));
        return live.hit(uid, bounds);
    }

    static android.graphics.RectF item(LiveCanvas live, CombatHud h, Canvas canvas, String uid,
                                               long itemId, android.graphics.RectF bounds, int quantity) {
        if (itemId > 0) live.legacy(canvas, uid, bounds,
                layer -> h.item(layer, itemId, bounds, quantity));
        return live.hit(uid, bounds);
    }

    /**
     * Only the first button widget whose source "sourceId" matches is used. If that widget is
     * hidden, nothing is drawn at all. A styled widget draws with its own colour, and an unstyled
     * one uses the given size and colour. When no widget matches, the plain fallback label is
     * drawn.
     */
    static void sourceLabel(LiveCanvas live, CombatHud h, Canvas canvas, String sourceId,
                                    String text, android.graphics.RectF bounds, float size, int color) {
        for (UiStudio.Widget widget : live.screen().widgets) {
            if (!sourceId.equals(widget.source.optString("sourceId")) || !widget.kind.equals("button")) continue;
            if (!live.visible(widget.uid)) return;
            text = live.text(widget.uid, text);
            if (live.styled(widget.uid))
                live.ui.label(canvas, widget, text, bounds, widget.color);
            else h.source.label(canvas, text, bounds, size, color);
            return;
        }
        h.source.label(canvas, text, bounds, size, color);
    }

    /**
     * The panel is built from separately overridable layers drawn in order: background gradient,
     * outer border, inner border inset by 4, heading band, then the title. All layers share the
     * skin's Paint, so every gradient shader is cleared after use to keep later layers from being
     * tinted.
     */
    static void panel(LiveCanvas live, CombatHud h, Canvas canvas, android.graphics.RectF bounds, String title) {
        android.graphics.Paint p = h.skin.paint;
        live.legacy(canvas, "panel-bg", bounds, layer -> {
            p.setShader(new android.graphics.LinearGradient(0, bounds.top, 0, bounds.bottom,
                    0xf022211b, 0xf0060807, android.graphics.Shader.TileMode.CLAMP));
            p.setStyle(android.graphics.Paint.Style.FILL);
            layer.drawRect(bounds, p);
            p.setShader(null);
        });
        live.legacy(canvas, "panel-border", bounds, layer -> {
            p.setColor(0xffa68c50); p.setStyle(android.graphics.Paint.Style.STROKE); p.setStrokeWidth(2f);
            layer.drawRect(bounds, p);
        });
        android.graphics.RectF inner = new android.graphics.RectF(bounds.left + 4, bounds.top + 4,
                bounds.right - 4, bounds.bottom - 4);
        live.legacy(canvas, "panel-inner", inner, layer -> {
            p.setColor(0xff514936); p.setStyle(android.graphics.Paint.Style.STROKE); p.setStrokeWidth(2f);
            layer.drawRect(inner, p);
        });
        // The border layers leave the paint in STROKE, so FILL is restored before the heading band
        // is filled.
        p.setStyle(android.graphics.Paint.Style.FILL);
        android.graphics.RectF titleBounds = new android.graphics.RectF(bounds.left + 5,
                bounds.top + 5, bounds.right - 5, bounds.top + 36);
        live.legacy(canvas, "panel-heading", titleBounds, layer -> {
            p.setShader(new android.graphics.LinearGradient(0, bounds.top, 0, bounds.top + 35,
                    0xff555751, 0xff191d20, android.graphics.Shader.TileMode.CLAMP));
            layer.drawRect(titleBounds, p);
            p.setShader(null);
        });
        live.draw(canvas, "panel-title", new android.graphics.RectF(bounds.left + 5,
                        bounds.top + 8, bounds.right - 5, bounds.top + 31), title, "", layer -> {
            p.setTypeface(android.graphics.Typeface.create("serif", android.graphics.Typeface.BOLD));
            p.setTextSize(19f); p.setColor(0xffefe9d9);
            String shown = live.text("panel-title", title);
            // Centres the title horizontally on the panel by subtracting half its measured width,
            // with the baseline 27 below the top.
            layer.drawText(shown, bounds.centerX() - p.measureText(shown) / 2,
                    bounds.top + 27, p);
        });
    }
}
