/*
 * Draws one UiStudio screen at any output size by scaling its design width and height to the
 * target width and height. draw paints every widget in one pass under a canvas scale, skipping
 * widgets named in missing or whose parent is named there, and marks the held widget as pressed.
 * rect and hit give the same scaled geometry without drawing, and value paints a single text into
 * a widget's bounds. Each drawing method saves the canvas and restores it to that count, so its
 * scale does not carry over to later drawing.
 */
package org.bellaza.preview;

import android.graphics.Canvas;
import android.graphics.RectF;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

final class OriginalSocialUi {
    final UiStudio ui;
    final UiStudio.Screen screen;

    OriginalSocialUi(CombatHud owner, String id) {
        ui = owner.studio;
        screen = ui.screen(id);
    }

    /**
     * Only index 1 maps to "ka"; every other index, including 0 and negatives, maps to "el".
     */
    static String race(int index) {
        return index == 1 ? "ka" : "el";
    }

    /**
     * Scales design-space bounds by target over design size: on a 1024-wide screen drawn 512 wide,
     * x is 0.5 and a left of 100 becomes 50. Unlike hit, it does not check visibility.
     */
    RectF rect(String id, float width, float height) {
        RectF source = screen.bounds(id, screen.width, screen.height);
        float x = width / screen.width;
        float y = height / screen.height;
        return new RectF(source.left * x, source.top * y, source.right * x, source.bottom * y);
    }

    RectF hit(String id, float width, float height) {
        UiStudio.Widget widget = screen.widget(id);
        if (!screen.visible(widget)) {
            return new RectF();
        }
        RectF source = screen.hit(widget, screen.width, screen.height);
        float x = width / screen.width;
        float y = height / screen.height;
        return new RectF(source.left * x, source.top * y, source.right * x, source.bottom * y);
    }

    void draw(Canvas canvas, float width, float height, String held, String... missing) {
        // The skip test looks only at a widget's own uid and at its immediate parent.
        Set<String> hidden = new HashSet<>(Arrays.asList(missing));
        int saved = canvas.save();
        canvas.scale(width / screen.width, height / screen.height);
        for (UiStudio.Widget widget : screen.widgets) {
            if (hidden.contains(widget.uid) || (!widget.parent.isEmpty() && hidden.contains(widget.parent))) {
                continue;
            }
            ui.draw(
                    canvas,
                    screen,
                    widget,
                    screen.bounds(widget, screen.width, screen.height),
                    null,
                    widget.uid.equals(held) ? "pressed" : "",
                    widget.color
            );
        }
        canvas.restoreToCount(saved);
    }

    /**
     * A hidden widget is skipped without touching the canvas, so there is no save to undo.
     */
    void value(Canvas canvas, String id, String value, float width, float height, int color) {
        UiStudio.Widget widget = screen.widget(id);
        if (!screen.visible(widget)) {
            return;
        }
        int saved = canvas.save();
        canvas.scale(width / screen.width, height / screen.height);
        ui.label(canvas, widget, value, screen.bounds(widget, screen.width, screen.height), color);
        canvas.restoreToCount(saved);
    }
}
