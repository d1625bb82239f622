/*
 * Builds and draws the detail popup for one inventory item. The constructor fetches the catalog
 * row, asks ItemDetails for its colored lines and wraps them once into a list. height sizes the
 * popup from that list. draw lays the tooltip design out at the given frame, shows a scrolled
 * window of lines, and fills the caller's action and close rectangles for hit-testing. pressed
 * redraws the action button using the layout left by the last draw.
 */
package org.bellaza.preview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

import java.util.ArrayList;

final class InventoryTooltip {
    static final float WIDTH = 260f;
    final CombatHud hud; final InventoryStudio design;
    final WorldSession.Item item; final ItemCatalog.Row row; final ArrayList<ItemDetails.Line> lines = new ArrayList<>();

    InventoryTooltip(CombatHud hud, WorldSession.Item item, WorldSession.Snapshot snapshot) {
        this.hud = hud; design = new InventoryStudio(hud.studio, "inventory-tooltip");
        this.item = item; row = hud.combat.catalog.items.get(item.id);
        // Word-wrap each detail line to the tooltip's text width.
        for (ItemDetails.Line line : ItemDetails.lines(row, item, snapshot)) {
            String[] words = line.text.split(" ");
            String current = "";
            for (String word : words) {
                hud.p.setTextSize(12);
                // Text size is fixed at 12 so wrapping matches a 240-pixel width (260 minus 20); a
                // word wider than that still gets its own line, because a break needs a non-empty
                // current line.
                if (hud.p.measureText(current + word) > WIDTH - 20f && !current.isEmpty()) {
                    lines.add(new ItemDetails.Line(current, line.color));
                    current = "";
                }
                // This concatenation leaves a trailing space on each wrapped line.
                current += word + " ";
            }
            if (!current.isEmpty()) lines.add(new ItemDetails.Line(current, line.color));
        }
    }

    float height(float maximum) {
        // The height is at least 156 and at most maximum, so five lines give 112 + 85 = 197.
        return Math.min(maximum, Math.max(156, 112 + lines.size() * 17));
    }

    int draw(Canvas canvas, RectF frame, int requestedScroll, RectF action, RectF close, String label) {
        float drawHeight = frame.height();
        design.flexible(frame.left, frame.top, frame.width(), drawHeight);
        // The body grows by however much taller the frame is than the design, which keeps its
        // margins.
        RectF text = design.rect("body"); text.bottom += drawHeight - design.screen.height;
        // Line height follows the line style's font size.
        float lineHeight = design.screen.widget("line-style").fontSize + 5f;
        int visible = Math.max(1, (int) (text.height() / lineHeight));
        // Scroll is clamped so the last page stays full: with 20 lines and 8 visible, a request of
        // 15 becomes 12, and a list that fits always gives 0.
        int scroll = Math.max(0, Math.min(requestedScroll, Math.max(0, lines.size() - visible)));
        // action and close are output rectangles; a null label leaves action empty so it cannot be
        // hit.
        action.set(label == null ? new RectF() : design.hit("action"));
        close.set(design.hit("close"));
        design.render(canvas, (target, widget) -> {
            String uid = widget.uid;
            // Custom widgets fall through to the default drawing.
            if (design.custom(widget)) return false;
            if (uid.equals("frame")) {
                RectF screen = design.rect(uid);
                // Stretch the frame to the actual tooltip size.
                screen.right += frame.width() - design.screen.width;
                screen.bottom += drawHeight - design.screen.height;
                design.image(target, uid, screen);
                return true;
            }
            if (uid.equals("icon")) {
                Bitmap image = hud.itemIcon(item.id);
                if (image != null) { hud.p.setColor(-1); target.drawBitmap(image, null, design.rect(uid), hud.p); }
                return true;
            }
            if (uid.equals("name") || uid.equals("type")) {
                String value = uid.equals("name") ? hud.combat.catalog.items.name(item.id) : ItemDetails.type(row);
                // text replaces the "{name}" or "{type}" placeholder with the resolved value.
                design.label(target, uid, design.text(uid, uid, value), design.rect(uid), ItemDetails.nameColor(row));
                return true;
            }
            if (uid.equals("body")) {
                int checkpoint = target.save(); target.clipRect(text);
                for (int i = 0; i < visible && scroll + i < lines.size(); i++) {
                    ItemDetails.Line line = lines.get(scroll + i);
                    design.label(target, "line-style", line.text, new RectF(text.left,
                            text.top + i * lineHeight, text.right, text.top + (i + 1) * lineHeight), line.color);
                }
                target.restoreToCount(checkpoint);
                return true;
            }
            // line-style only supplies the font and color styling for the body lines, so it is
            // never drawn itself.
            if (uid.equals("line-style")) return true;
            if (uid.equals("scroll")) {
                // The counter shows the 1-based index of the first visible line over the total
                // number of lines.
                if (lines.size() > visible) design.draw(target, uid, "", "scroll", "↕ " + (scroll + 1) + " / " + lines.size());
                return true;
            }
            if (uid.equals("action")) {
                if (label != null) design.draw(target, uid, "", "action", label);
                return true;
            }
            return false;
        });
        // Returning the clamped value lets the caller keep it as the next requested scroll.
        return scroll;
    }

    void pressed(Canvas canvas, String label) {
        design.draw(canvas, "action", "pressed", "action", label);
    }
}
