/*
 * Frame art shared by the Java-drawn dialogs: panel draws the titled dialog frame of the skin,
 * which a Studio layout can restyle or move under the uid "panel".
 */
package org.bellaza.preview;

import android.graphics.Canvas;
import android.graphics.RectF;

final class CurrentCanvasArt {
    static void panel(Canvas canvas, LiveCanvas live, ClassicSkin skin, RectF rect, String title) {
        live.draw(canvas, "panel", rect, title, "", target -> skin.panel(target, rect, title));
    }
}
