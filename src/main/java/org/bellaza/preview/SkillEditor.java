/*
 * Lets the user move and rescale the skill-bar controls of a CombatHud in a virtual space 1024
 * units wide, with a floating panel holding a scale slider and Reset, Save, Cancel, +Slot and
 * −Slot buttons. The constructor snapshots the layout and its slot mask. onDraw draws the hud,
 * outlines each enabled control, then draws the panel widgets in the order of the LiveCanvas
 * design screen. onTouchEvent maps touches into the same space and sends them to a panel drag, the
 * slider, a button or a control drag. Hit tests use the panel rectangle from the last onDraw.
 */
package org.bellaza.preview;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import java.util.Locale;

final class SkillEditor extends View {
    final CombatHud hud;
    final LiveCanvas design;
    /**
     * Snapshot taken at construction; dismissed() puts it back unless Save was pressed.
     */
    final float[][] before; final int beforeSlots;
    /**
     * drag is -1 for no drag, -2 while the panel header is dragged, or the index of the control
     * being dragged; pressed holds the button id (1 to 5) from ACTION_DOWN, or 0.
     */
    int selected = -1, drag = -1, pressed;
    /**
     * Panel top-left corner in virtual units; a panelY of -1 means not yet placed, and the first
     * onDraw sets it 166 units above the bottom.
     */
    float dx, dy, panelX = 368, panelY = -1;
    boolean slider, saved;
    float[][] dragBefore;
    final RectF panel = new RectF();

    SkillEditor(CombatHud hud) { super(hud.context); this.hud = hud; design = new LiveCanvas(hud.context, "skill-layout-editor").autoExtras(false).watch(this); before = hud.layout.copy(); beforeSlots = hud.layout.enabledSlots; setLayerType(View.LAYER_TYPE_SOFTWARE, null); }
    /**
     * Clearing the gesture on focus loss keeps a later MOVE or UP from acting on a stale drag or
     * press.
     */
    @Override public void onWindowFocusChanged(boolean has) { super.onWindowFocusChanged(has); if (!has) { drag = -1; slider = false; pressed = 0; } }

    /**
     * Width maps to 1024 and height scales by the same factor, with at least 576; e.g. 2048x1080
     * gives 540, so 576 is used. Math.max(1, width) avoids dividing by zero before layout.
     */
    float height() { return Math.max(576f, getHeight() * 1024f / Math.max(1, getWidth())); }
    RectF oldSliderRect() { return new RectF(panel.left + 18, panel.top + 49, panel.right - 18, panel.top + 79); }
    RectF sliderRect() { return design.hit("slider", oldSliderRect()); }
    /**
     * Ids 1–3 (Reset, Save, Cancel) share the upper row and 4–5 (+Slot, −Slot) the lower; button()
     * and pressed use the same ids.
     */
    RectF controlRect(int id) {
        if (id >= 4) return new RectF(panel.left + (id == 4 ? 10 : 136), panel.top + 116, panel.left + (id == 4 ? 128 : 254), panel.top + 144);
        return id == 1 ? new RectF(panel.left + 10, panel.top + 82, panel.left + 98, panel.top + 105)
                : id == 2 ? new RectF(panel.left + 103, panel.top + 82, panel.left + 173, panel.top + 105)
                : new RectF(panel.left + 178, panel.top + 82, panel.left + 254, panel.top + 105);
    }

    @Override protected void onDraw(Canvas canvas) {
        float virtualHeight = height();
        canvas.save();
        // After this, every draw call works in virtual units.
        canvas.scale(getWidth() / 1024f, getHeight() / virtualHeight);
        hud.draw(canvas, (int)virtualHeight, false);
        if (panelY < 0) panelY = virtualHeight - 166;
        panel.set(panelX, panelY, panelX + 264, panelY + 149);
        // Covers the same 21 indices that the touch handler hit-tests.
        for (int i = 0; i < 21; i++) {
            if (!hud.layout.enabled(i)) continue;
            RectF rect = hud.rect(hud.layout.rect(i, virtualHeight, 0));
            hud.p.setColor(i == selected ? 0xffffe98a : 0xffad996c); hud.p.setStyle(Paint.Style.STROKE); hud.p.setStrokeWidth(i == selected ? 3 : 1);
            canvas.drawRect(rect, hud.p); hud.p.setStyle(Paint.Style.FILL); hud.text(canvas, "\u2194", rect.centerX() - 8, rect.centerY() + 6, 19, 0xffffdf8a);
        }
        // Widgets whose uid starts with custom. are drawn in panel-local coordinates inside a
        // 264x149 box; known uids go through design.legacy or design.draw with a fallback painter.
        for (UiStudio.Widget widget : design.screen().widgets) {
            String uid = widget.uid;
            if (uid.startsWith("custom.")) {
                int save = canvas.save();
                canvas.translate(panel.left, panel.top);
                design.ui.draw(canvas, design.screen(), widget, design.screen().bounds(widget, 264, 149), null, "", widget.color);
                canvas.restoreToCount(save);
            } else if (uid.equals("background")) design.legacy(canvas, uid, panel, c -> hud.box(c, panel.left, panel.top, panel.width(), panel.height(), 0xdf090b0b));
            else if (uid.equals("frame")) design.legacy(canvas, uid, panel, c -> hud.source.nine(c, "chat-cerceve-9slice", panel, 20, 20, 20, 20, 6));
            else if (uid.equals("title")) { RectF rect = new RectF(panel.left + 6, panel.top + 5, panel.right - 6, panel.top + 28); design.draw(canvas, uid, rect, "EDIT SKILL BAR \u2194", "", c -> hud.source.label(c, "EDIT SKILL BAR \u2194", rect, 14, 0xffeee5c8)); }
            else if (uid.equals("status")) { RectF rect = new RectF(panel.left + 18, panel.top + 29, panel.right - 18, panel.top + 49); String text = selected < 0 ? "Bir kontrol se\u00e7 ve s\u00fcr\u00fckle" : "Scale: " + String.format(Locale.ROOT, "%.2f", hud.layout.homes[selected][2]); design.draw(canvas, uid, rect, text, "", c -> hud.text(c, text, panel.left + 18, panel.top + 45, 13, 0xffffffff)); }
            else if (uid.equals("slider-track")) { RectF s = oldSliderRect(); RectF rect = new RectF(s.left, s.centerY() - 3, s.right, s.centerY() + 3); design.legacy(canvas, uid, rect, c -> hud.box(c, rect.left, rect.top, rect.width(), rect.height(), 0xff97958d)); }
            else if (uid.equals("slider-thumb") && selected >= 0) { RectF s = oldSliderRect(); float px = s.left + (hud.layout.homes[selected][2] - .5f) / 1.5f * s.width(); RectF rect = new RectF(px - 8, s.centerY() - 8, px + 8, s.centerY() + 8); design.legacy(canvas, uid, rect, c -> { hud.p.setColor(0xffffffff); c.drawCircle(px, s.centerY(), 8, hud.p); }); }
            else if (uid.equals("reset") || uid.equals("save") || uid.equals("cancel") || uid.equals("add-slot") || uid.equals("remove-slot")) { int id = uid.equals("reset") ? 1 : uid.equals("save") ? 2 : uid.equals("cancel") ? 3 : uid.equals("add-slot") ? 4 : 5; RectF rect = controlRect(id); String text = id == 1 ? "Reset All" : id == 2 ? "Save" : id == 3 ? "Cancel" : id == 4 ? "+ Slot" : "\u2212 Slot"; design.draw(canvas, uid, rect, text, pressed == id ? "pressed" : "", c -> hud.source.button(c, "menu-dugme", text, rect, pressed == id)); }
        }
        canvas.restore();
        // Redraws every 100 ms even without input.
        postInvalidateDelayed(100);
    }

    /**
     * Inverse of the thumb mapping: the left track edge gives 0.5 and the right edge 2.0. x is not
     * clamped here, so a drag past the ends passes values outside that range to layout.scale.
     */
    void scale(float x) { RectF s = sliderRect(); if (selected >= 0) hud.layout.scale(selected, (x - s.left) * 1.5f / s.width() + .5f, height()); hud.key = ""; }
    int button(float x, float y) {
        // A design extra hit of 1–5 wins; otherwise the named buttons are tested in id order and
        // the first hit is returned.
        int extra = design.extraHit(x - panel.left, y - panel.top); if (extra >= 1 && extra <= 5) return extra;
        String[] uids = { "reset", "save", "cancel", "add-slot", "remove-slot" };
        for (int i = 0; i < 5; i++) if (design.hit(uids[i], controlRect(i + 1)).contains(x, y)) return i + 1;
        return 0;
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        float virtualHeight = height(); float x = event.getX() * 1024f / getWidth(), y = event.getY() * virtualHeight / getHeight();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                slider = false; drag = -1; pressed = 0;
                // Touches on the panel or its controls are used here and never reach the skill
                // controls underneath.
                if (design.hit("frame", panel).contains(x, y) || button(x, y) > 0 || sliderRect().contains(x, y)) {
                    // Only the top 35 units of the panel start a panel drag; the grab offset keeps
                    // the panel from jumping under the finger.
                    pressed = button(x, y); if (pressed == 0 && design.hit("header", new RectF(panel.left, panel.top, panel.right, panel.top + 35)).contains(x, y)) { drag = -2; dx = x - panelX; dy = y - panelY; }
                    else if (pressed == 0 && sliderRect().contains(x, y)) { slider = true; scale(x); }
                    return true;
                }
                // Scans from 20 down, so the control drawn last wins an overlap; the offset from
                // the centre keeps the control from snapping to the finger.
                for (int i = 20; i >= 0; i--) { if (!hud.layout.enabled(i)) continue; RectF rect = hud.rect(hud.layout.rect(i, virtualHeight, 0)); if (rect.contains(x, y)) { dragBefore = hud.layout.copy(); drag = i; selected = i; dx = x - rect.centerX(); dy = y - rect.centerY(); break; } }
                break;
            case MotionEvent.ACTION_MOVE:
                if (slider) scale(x);
                else if (drag == -2) { panelX = Math.max(2, Math.min(758, x - dx)); panelY = Math.max(2, Math.min(virtualHeight - 164, y - dy)); }
                else if (drag >= 0) { hud.layout.move(drag, x - dx, y - dy, virtualHeight); hud.key = ""; }
                break;
            case MotionEvent.ACTION_UP:
                // A button fires only when released over the same button it was pressed on, so
                // sliding off the button cancels it.
                if (drag == -1 && !slider && pressed != 0 && button(x, y) == pressed) {
                    if (pressed == 1) { hud.layout.reset(); hud.layout.enabledSlots = 0xff; selected = -1; }
                    else if (pressed == 2) { saved = true; hud.saveLayout(); if (hud.dialog != null) hud.dialog.dismiss(); }
                    else if (pressed == 3 && hud.dialog != null) hud.dialog.dismiss();
                    else if (pressed == 4) selected = hud.layout.add(virtualHeight);
                    else if (pressed == 5 && selected >= 0 && hud.layout.remove(selected)) selected = -1;
                }
                if (drag >= 0) dragBefore = null;
                drag = -1; slider = false; pressed = 0; break;
            case MotionEvent.ACTION_CANCEL:
            // A second finger aborts the gesture without firing anything.
            case MotionEvent.ACTION_POINTER_DOWN: drag = -1; slider = false; pressed = 0; break;
        }
        // Every event is consumed and triggers a redraw.
        hud.key = ""; invalidate(); return true;
    }
    /**
     * Called when the editor closes; without a Save, the layout and slot mask return to the
     * construction snapshot.
     */
    void dismissed() { if (!saved) { hud.layout.restore(before); hud.layout.enabledSlots = beforeSlots; } hud.key = ""; }
}
