/*
 * Thin adapter over a LiveCanvas for social screens: for each id the design's widget can supply
 * position, text and style, and otherwise the legacy CombatHud routines paint at the fallback
 * rectangle.
 */
package org.bellaza.preview;

import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.View;

final class SocialCanvas {
    final CombatHud hud;
    final LiveCanvas live;

    /**
     * A null target skips watch, so nothing is observed.
     */
    SocialCanvas(CombatHud hud, String screen, View target) {
        this.hud = hud;
        this.live = new LiveCanvas(hud.context, screen);
        if (target != null) {
            live.watch(target);
        }
    }

    SocialCanvas(CombatHud hud, LiveCanvas live) {
        this.hud = hud;
        this.live = live;
    }

    RectF rect(String id, RectF fallback) {
        return live.rect(id, fallback);
    }

    RectF hit(String id, RectF fallback) {
        return live.hit(id, fallback);
    }

    /**
     * Unstyled ids go through live.draw with the legacy label painter and the resolved text.
     * Styled ids are drawn by the studio UI after before has run, and nothing is drawn when the
     * widget is hidden.
     */
    void label(Canvas canvas, String id, String value, RectF fallback,
               float size, int color) {
        String text = live.text(id, value);
        if (!live.styled(id)) {
            live.draw(canvas, id, fallback, value, "", c -> hud.source
                    .label(c, text, fallback, size, color));
            return;
        }
        live.before(canvas, id);
        if (!live.visible(id)) {
            return;
        }
        UiStudio.Widget widget = live.screen().widget(id);
        // The default colour is stored as "#AARRGGBB" and parsed as a Long because eight hex
        // digits can exceed int, e.g. "ffffffff" is 4294967295, which casts to -1. A widget still
        // at that default takes the caller's colour instead.
        int defaultColor = (int) Long.parseLong(live.contract().optJSONObject("legacyDefaults")
                .optJSONObject(id).optString("color", "#ffffffff").substring(1), 16);
        live.ui.draw(canvas, live.screen(), widget, live.rect(id, fallback),
                text, "", widget.color == defaultColor ? color : widget.color);
    }

    RectF button(Canvas canvas, String id, String label, RectF fallback,
                 boolean selected) {
        String text = live.text(id, label);
        // Selected buttons use the "pressed" state; the returned hit rectangle lets callers test
        // touches where the button is actually drawn.
        live.draw(canvas, id, fallback, label, selected ? "pressed" : "",
                c -> hud.source.button(c, "chat-sekme", text, fallback,
                        selected));
        return hit(id, fallback);
    }

    void box(Canvas canvas, String id, RectF fallback, int color) {
        live.draw(canvas, id, fallback, null, "", c -> hud.box(c,
                fallback.left, fallback.top, fallback.width(),
                fallback.height(), color));
    }

    void image(Canvas canvas, String id, RectF rect,
               LiveCanvas.Painter legacy) {
        live.legacy(canvas, id, rect, legacy);
    }

    void extras(Canvas canvas) {
        live.extras(canvas);
    }
}
