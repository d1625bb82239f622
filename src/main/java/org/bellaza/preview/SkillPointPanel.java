/*
 * Lays out and paints a skill-point allocation panel and turns touches on it into action codes.
 * The codes are 1 or 10 to pick the point amount, 100 plus a row index to pick one of four trees,
 * and 0 for nothing. The fixed rectangles from bounds, amount and row are defaults that hit and
 * draw look up through the LiveCanvas design by widget id, while the static action uses only the
 * fixed layout. The panel is inert whenever the first point count is zero or less.
 */
package org.bellaza.preview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;

final class SkillPointPanel {
    /**
     * Design screen keyed "skill-point-panel" that supplies the rectangles and the widget list
     * that hit and draw use.
     */
    final LiveCanvas design;

    SkillPointPanel(Context context) {
        design = new LiveCanvas(context, "skill-point-panel").autoExtras(false);
    }

    static RectF bounds() {
        return new RectF(456f, 44f, 653f, 292f);
    }

    /**
     * Any value other than 1 gets the right-hand button, so amount(10) and amount(5) return the
     * same rectangle.
     */
    static RectF amount(int amount) {
        return amount == 1
                ? new RectF(465f, 82f, 551f, 110f) : new RectF(559f, 82f, 648f, 110f);
    }

    /**
     * Rows are 36 high on a 42 pitch, leaving a 6 gap; tree 3 gives y 244 to 280, inside the panel
     * bottom of 292. Indexes outside 0 to 3 are not checked.
     */
    static RectF row(int tree) {
        float y = 118f + tree * 42f;
        return new RectF(465f, y, 648f, y + 36f);
    }

    /**
     * Tests the fixed layout only, checking bounds first, so points outside the panel or in the
     * gaps between buttons return 0. Example: (500, 130) misses both amount buttons and falls in
     * row 0 (y 118 to 154), giving 100.
     */
    static int action(float x, float y, int points) {
        if (points <= 0 || !bounds().contains(x, y)) {
            return 0;
        }
        if (amount(1).contains(x, y)) {
            return 1;
        }
        if (amount(10).contains(x, y)) {
            return 10;
        }
        for (int tree = 0; tree < 4; tree++) {
            if (row(tree).contains(x, y)) {
                return 100 + tree;
            }
        }
        return 0;
    }

    RectF panel() {
        return design.hit("panel", bounds());
    }

    /**
     * Returns the same codes as action, but takes each rectangle from the design, and a nonzero
     * code from a custom widget wins over the built-in buttons. No outer panel check is made here.
     */
    int hit(float x, float y, int points) {
        if (points <= 0) {
            return 0;
        }
        int custom = design.extraHit(x, y);
        if (custom != 0) {
            return custom;
        }
        for (int amount : new int[]{1, 10}) {
            if (design.hit("amount-" + amount, amount(amount)).contains(x, y)) {
                return amount;
            }
        }
        for (int tree = 0; tree < 4; tree++) {
            if (design.hit("category-" + tree, row(tree)).contains(x, y)) {
                return 100 + tree;
            }
        }
        return 0;
    }

    /**
     * True when the panel should consume the touch: anywhere in the design's panel rectangle, or
     * on any button hit even if that button lies outside it.
     */
    boolean captures(float x, float y, int points) {
        return points > 0
                && (panel().contains(x, y) || hit(x, y, points) != 0);
    }

    void draw(Canvas canvas, CombatHud hud) {
        if (hud.combat.points[0] <= 0) {
            return;
        }
        // Names are read at tree + 1 below, so the array needs at least five entries.
        String[] names = PlayerClass.trees(hud.combat.state.classId);
        RectF rect = bounds();
        // Widgets paint in the design's list order, which decides layering; ids not matched below
        // are skipped.
        for (UiStudio.Widget widget : design.screen().widgets) {
            String id = widget.uid;
            if (id.startsWith("custom.")) {
                design.ui.draw(canvas, design.screen(), widget, design.screen()
                        .bounds(widget, 1024f, hud.drawHeight), null, "", widget.color);
            } else if (id.equals("panel")) {
                design.legacy(canvas, id, rect, c -> {
                    Paint p = hud.skin.paint;
                    p.setStyle(Paint.Style.FILL);
                    // Vertical gradient over the panel height; the shader is cleared and fill
                    // style restored afterwards because hud.skin.paint is shared by every painter.
                    p.setShader(new LinearGradient(0, rect.top, 0,
                            rect.bottom, 0xf022211b,
                            0xf0060807, Shader.TileMode.CLAMP));
                    c.drawRect(rect, p);
                    p.setShader(null);
                    p.setColor(0xffa68c50);
                    p.setStyle(Paint.Style.STROKE);
                    p.setStrokeWidth(2);
                    c.drawRect(rect, p);
                    p.setStyle(Paint.Style.FILL);
                });
            } else if (id.equals("inner-frame")) {
                // Inset by 4 on each side so the 2-wide stroke sits inside the outer border.
                RectF inner = new RectF(rect.left + 4, rect.top + 4,
                        rect.right - 4, rect.bottom - 4);
                design.legacy(canvas, id, inner, c -> {
                    Paint p = hud.skin.paint;
                    p.setColor(0xff514936);
                    p.setStyle(Paint.Style.STROKE);
                    p.setStrokeWidth(2);
                    c.drawRect(inner, p);
                    p.setStyle(Paint.Style.FILL);
                });
            } else if (id.equals("title-background")) {
                RectF title = new RectF(rect.left + 5, rect.top + 5,
                        rect.right - 5, rect.top + 36);
                design.legacy(canvas, id, title, c -> {
                    Paint p = hud.skin.paint;
                    p.setStyle(Paint.Style.FILL);
                    p.setShader(new LinearGradient(0, rect.top, 0,
                            rect.top + 35,
                            0xff555751, 0xff191d20,
                            Shader.TileMode.CLAMP));
                    c.drawRect(title, p);
                    p.setShader(null);
                });
            } else if (id.equals("title")) {
                // Shows the first point count, e.g. "POINTS  7".
                String text = "POINTS  " + hud.combat.points[0];
                RectF rect2 = new RectF(rect.left + 5, rect.top + 5,
                        rect.right - 5, rect.top + 36);
                design.draw(canvas, id, rect2, text, "", c -> {
                    Paint p = hud.skin.paint;
                    p.setTypeface(Typeface.create("serif",
                            Typeface.BOLD));
                    p.setTextSize(19);
                    p.setColor(0xffefe9d9);
                    // Centred on the panel by subtracting half the measured width; 27 is the
                    // baseline offset from the panel top.
                    c.drawText(text, rect.centerX()
                                    - p.measureText(text) / 2,
                            rect.top + 27, p);
                });
            } else if (id.startsWith("amount-")) {
                // "amount-10" yields 10; a non-numeric suffix would throw NumberFormatException.
                int amount = Integer.parseInt(id.substring(7));
                RectF rect2 = amount(amount);
                design.draw(canvas, id, rect2, "×" + amount,
                        hud.pointAmount == amount ? "selected" : "",
                        c -> hud.button(c, "×" + amount, rect2.left, rect2.top,
                                rect2.width(), rect2.height(),
                                hud.pointAmount == amount));
                // With fewer than ten points the ×10 button is covered by a translucent black box,
                // sized from the design's hit rectangle so it covers the button where it is
                // actually shown.
                if (amount == 10 && hud.combat.points[0] < 10) {
                    RectF shade = design.hit(id, rect2);
                    hud.box(canvas, shade.left, shade.top, shade.width(),
                            shade.height(), 0xa0000000);
                }
            } else if (id.startsWith("category-")) {
                // "category-2" yields tree 2, labelled from names[3].
                int tree = Integer.parseInt(id.substring(9));
                RectF rect2 = row(tree);
                String text = "+" + hud.pointAmount + "  " + names[tree + 1];
                design.draw(canvas, id, rect2, text, "",
                        c -> hud.button(c, text, rect2.left, rect2.top,
                                rect2.width(), rect2.height(), false));
                // Rows the combat state refuses for the selected amount are dimmed the same way;
                // the tree index is passed offset by 5.
                if (!hud.combat.canAllocate(tree + 5, hud.pointAmount)) {
                    RectF shade = design.hit(id, rect2);
                    hud.box(canvas, shade.left, shade.top, shade.width(),
                            shade.height(), 0xa0000000);
                }
            }
        }
    }
}
