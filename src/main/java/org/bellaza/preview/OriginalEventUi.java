/*
 * Draws and measures the widgets of one UiStudio screen, picked by id from the owner's studio.
 * draw fills a "{value}" placeholder in the widget's text, paints the widget and returns its tap
 * area; image and label call it with no text or with a value. A hidden widget yields an empty
 * RectF, which callers can treat as nothing to hit.
 */
package org.bellaza.preview;

import android.graphics.Canvas;
import android.graphics.RectF;

final class OriginalEventUi {
    final UiStudio ui;
    final UiStudio.Screen screen;

    OriginalEventUi(CombatHud owner, String id) {
        ui = owner.studio;
        screen = ui.screen(id);
    }

    /**
     * A hidden widget gives an empty RectF rather than its bounds, so nothing is drawn into it or
     * matched against it.
     */
    RectF rect(String id) {
        UiStudio.Widget widget = screen.widget(id);
        if (!screen.visible(widget)) {
            return new RectF();
        }
        return screen.bounds(widget, screen.width, screen.height);
    }

    RectF draw(Canvas canvas, String id, String text, boolean pressed) {
        UiStudio.Widget widget = screen.widget(id);
        String label = screen.text(widget);
        // A null text leaves the widget's own label as it is, placeholder included.
        if (text != null) {
            label = label.replace("{value}", text);
        }
        ui.draw(
                canvas,
                screen,
                widget,
                rect(id),
                label,
                pressed ? "pressed" : "",
                widget.color
        );
        // The returned hit area comes from screen.hit, not from the drawn bounds, so the two can
        // differ.
        return screen.visible(widget) ? screen.hit(widget, screen.width, screen.height) : new RectF();
    }

    void image(Canvas canvas, String id) {
        draw(canvas, id, null, false);
    }

    void label(Canvas canvas, String id, String value) {
        draw(canvas, id, value, false);
    }
}
