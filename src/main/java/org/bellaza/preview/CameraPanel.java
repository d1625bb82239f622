/*
 * Shows a small floating popup of camera buttons laid out from a LiveCanvas design, which can also
 * add custom widgets tied to each button. refresh works out where the popup goes from the decor
 * view size, any overlapping BuffPanel and a saved home position, then calls place to show or move
 * it. Touch handling maps each finger-down to a button index through hit. Buttons 1 and 2 send a
 * continuous adjustment while held, and the others fire on release. Holding button 0 turns it into
 * a drag handle, and the resulting position is stored in preferences as a fraction of the screen
 * size.
 */
package org.bellaza.preview;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.PopupWindow;

import java.io.InputStream;
import java.util.List;

final class CameraPanel extends View {
    final Activity activity;
    final SharedPreferences prefs;
    final PopupWindow window;
    final LiveCanvas design;
    /**
     * Indexed by button number. Slots 5 and 6 load the same image, and onDraw tells them apart
     * with a drawn + or − badge.
     */
    final Bitmap[] icons = new Bitmap[7];
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final int slop;
    final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Posted 200 ms after a press on button 0. stop resets pointer and pressed to -1, so a drag
     * only begins if that same press is still held and the panel has not been disposed.
     */
    final Runnable hold = () -> {
        if (this.pointer >= 0 && this.pressed == 0 && !this.disposed) {
            dragging = true;
            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            invalidate();
        }
    };
    int screenW;
    int screenH;
    int cell;
    /**
     * -1 means no button is pressed, and the same holds for pointer; left and top stay -1 until
     * the first place call.
     */
    int pressed = -1;
    int pointer = -1;
    int left = -1;
    int top = -1;
    int startX;
    int startY;
    float downX;
    float downY;
    /**
     * Saved position as fractions of screen width and height. NaN means nothing is saved, so
     * refresh keeps its computed default.
     */
    float homeX;
    float homeY;
    float rightInset;
    boolean expanded;
    boolean dragging;
    boolean tilting;
    boolean disposed;

    CameraPanel(Activity activity) { super(activity);
        this.activity = activity; design = new LiveCanvas(activity, "camera-panel").autoExtras(false).watch(this);
        prefs = activity.getSharedPreferences("camera-panel", 0);
        slop = ViewConfiguration.get(activity).getScaledTouchSlop();
        homeX = prefs.getFloat("x", Float.NaN); homeY = prefs.getFloat("y", Float.NaN);
        String[] names = {"eye", "up", "down", "reset", "rotate", "zoom", "zoom"};
        // An icon that fails to load stays null. onDraw and dispose both skip null slots.
        for (int i = 0; i < names.length; i++) try (InputStream in = PatchAssets.open(activity, "live/ui/camera/" + names[i] + ".png")) {
            icons[i] = BitmapFactory.decodeStream(in);
        } catch (Exception ignored) {}
        // Created at 1x1 and not focusable. place sets the real size before the popup is shown.
        window = new PopupWindow(this, 1, 1, false); window.setTouchable(true); window.setClippingEnabled(true); window.setSplitTouchEnabled(true);
        setContentDescription("Kamera açısı: göz düğmesiyle aç. Taşımak için 1 saniye basılı tut. Yukarı ve aşağı basılı tut. Reset ile sıfırla.");
    }

    /**
     * Hiding resets all touch state through stop. Showing is skipped until the decor view has a
     * size and a window token. Sizes scale against a 1024-wide reference, so a 2048-wide screen
     * gives scale 2 and a cell of 88.
     */
    void refresh(boolean visible, BuffPanel buffs) {
        if (disposed) return;
        if (!visible) { stop();
            window.dismiss(); return; }
        View root = activity.getWindow().getDecorView(); int width = root.getWidth(), height = root.getHeight();
        if (width < 1 || height < 1 || root.getWindowToken() == null || activity.isFinishing()) return;
        screenW = width; screenH = height; float scale = width / 1024f; cell = Math.round(44 * scale);
        int x = width - canvasWidth() - Math.round(8 * scale + rightInset); int y = Math.round(62 * scale), panelHeight = canvasHeight();
        // If a visible buff panel overlaps the first button row both horizontally and vertically,
        // the default y moves below it with a 4*scale gap.
        if (buffs != null && buffs.window.isShowing()) { int bx = buffs.panelX, by = buffs.panelY, bottomEdge = by + buffs.getHeight();
            if (bx + buffs.getWidth() > x && by < y + cell && bottomEdge > y) y = Math.round(bottomEdge + 4 * scale); }
        // Caps y so the panel bottom keeps a 58*scale margin, without going below 0.
        y = Math.min(y, Math.max(0, height - panelHeight - Math.round(58 * scale)));
        // A saved home position overrides the computed default, so homeX 0.5 on a 2000-wide screen
        // gives x 1000.
        if (Float.isFinite(homeX) && Float.isFinite(homeY)) { x = Math.round(homeX * width); y = Math.round(homeY * height); }
        // While a finger is down the current position is kept, so a refresh does not pull the
        // panel away from an ongoing drag.
        if (pointer >= 0 && left >= 0) { x = left; y = top; } place(x, y, panelHeight);
    }

    /**
     * Walks up the parent chain until it reaches an empty parent. While the panel is collapsed,
     * anything nested under control-1 to control-6 is hidden, but control-0 children stay visible.
     */
    boolean customVisible(UiStudio.Widget widget) {
        if (!design.screen().visible(widget)) return false;
        for (UiStudio.Widget current = widget; !current.parent.isEmpty(); ) {
            current = design.screen().widget(current.parent);
            if (!expanded && current.uid.matches("control-[1-6]")) return false;
        }
        return true;
    }

    /**
     * Turns design-space bounds into panel pixels. Under a control-N ancestor, the widget is
     * mapped relative to that control's design bounds onto its on-screen rect, scaling each axis,
     * with scale 1 for a zero-size source. Without such an ancestor it is scaled by cell/44, so
     * cell 88 doubles every coordinate.
     */
    RectF customRect(UiStudio.Widget widget, boolean hitArea) {
        UiStudio.Screen screen = design.screen();
        RectF bounds = hitArea ? screen.hit(widget, 44, 176) : screen.bounds(widget, 44, 176);
        UiStudio.Widget current = widget; String parent;
        while (!(parent = current.parent).isEmpty()) {
            UiStudio.Widget next = screen.widget(parent);
            if (next.uid.matches("control-[0-6]")) {
                // "control-" is 8 characters long, so the substring is the button number.
                int index = Integer.parseInt(next.uid.substring(8));
                RectF source = screen.bounds(next, 44, 176);
                RectF target = design.rect(next.uid, controlRect(index));
                float xScale = source.width() == 0 ? 1 : target.width() / source.width();
                float yScale = source.height() == 0 ? 1 : target.height() / source.height();
                return new RectF(target.left + (bounds.left - source.left) * xScale, target.top + (bounds.top - source.top) * yScale,
                        target.left + (bounds.right - source.left) * xScale, target.top + (bounds.bottom - source.top) * yScale);
            }
            current = next;
        }
        return new RectF(bounds.left * cell / 44f, bounds.top * cell / 44f, bounds.right * cell / 44f, bounds.bottom * cell / 44f);
    }

    /**
     * A collapsed panel is one cell wide. An expanded one starts from the design width, and either
     * way the result grows to cover every active button hit area and visible custom widget,
     * rounded up and never below 1.
     */
    int canvasWidth() {
        float width = expanded ? Math.max(cell, design.screen().width * cell / 44f) : cell;
        for (int i = 0, max = expanded ? 7 : 1; i < max; i++) width = Math.max(width, controlHit(i).right);
        for (UiStudio.Widget widget : design.screen().widgets)
            if (widget.uid.startsWith("custom.") && customVisible(widget)) width = Math.max(width, customRect(widget, false).right);
        return Math.max(1, (int) Math.ceil(width));
    }

    /**
     * Works like canvasWidth but along the vertical axis.
     */
    int canvasHeight() {
        float height = cell * (expanded ? design.screen().height / 44f : 1f);
        for (int i = 0, max = expanded ? 7 : 1; i < max; i++) height = Math.max(height, controlHit(i).bottom);
        for (UiStudio.Widget widget : design.screen().widgets)
            if (widget.uid.startsWith("custom.") && customVisible(widget)) height = Math.max(height, customRect(widget, false).bottom);
        return Math.max(1, (int) Math.ceil(height));
    }

    /**
     * Clamps the origin so the whole canvas stays on screen, so with screenW 1000, width 100 and x
     * 950 the popup lands at 900. An already showing popup is updated only when its size or
     * position actually changes.
     */
    void place(int x, int y, int bottom) { int width = canvasWidth(), height = canvasHeight();
        x = Math.max(0, Math.min(screenW - width, x)); y = Math.max(0, Math.min(screenH - height, y));
        View root = activity.getWindow().getDecorView(); if (!window.isShowing()) { window.setWidth(width); window.setHeight(height);
            window.showAtLocation(root, Gravity.TOP | Gravity.LEFT, x, y); } else if (window.getWidth() != width || window.getHeight() != height || left != x || top != y)
            window.update(x, y, width, height); left = x; top = y; }

    /**
     * Buttons 0 to 3 fill column 0, rows 0 to 3, and buttons 4 to 6 fill column 1, rows 1 to 3.
     * For example button 5 becomes (cell+2, 2cell+2, 2cell-2, 3cell-2), a 2 px inset on each side.
     */
    RectF controlRect(int index) {
        int column = index >= 4 ? 1 : 0, row = index >= 4 ? index - 3 : index; return new RectF(
                column * cell + 2, row * cell + 2, (column + 1) * cell - 2, (row + 1) * cell - 2); }

    /**
     * Grows the design hit area outward by 2 visual pixels, scaled by the ratio of hit size to
     * visual size, so a hit area equal to the visual one gains 2 px per side. An empty area stays
     * empty and is never hit.
     */
    RectF controlHit(int index) {
        RectF visual = controlRect(index), area = design.hit("control-" + index, visual);
        if (!area.isEmpty()) area.inset(area.width() * -2 / Math.max(1, visual.width()),
                area.height() * -2 / Math.max(1, visual.height()));
        return area;
    }

    @Override protected void onDraw(Canvas canvas) {
        for (UiStudio.Widget widget : design.screen().widgets) {
            String uid = widget.uid;
            if (uid.startsWith("custom.")) { if (!customVisible(widget)) continue;
                RectF source = design.screen().bounds(widget, 44, 176), target = customRect(widget, false);
                if (!(source.width() > 0 && source.height() > 0)) continue;
                // Maps the widget's design bounds onto target through translate, scale and a
                // back-translate, so the design drawing code can use its own coordinates.
                int before = canvas.save(); canvas.translate(target.left, target.top);
                canvas.scale(target.width() / source.width(), target.height() / source.height());
                canvas.translate(-source.left, -source.top);
                design.ui.draw(canvas, design.screen(), widget, source, null, "", widget.color);
                canvas.restoreToCount(before); continue; }
            // Buttons beyond the current count are skipped: only button 0 is drawn while
            // collapsed.
            if (!uid.startsWith("control-")) continue; int index = Integer.parseInt(uid.substring(8)); if (index >= (expanded ? 7 : 1)) continue;
            RectF base = controlRect(index); design.draw(canvas, uid, base, null, index == pressed ? "pressed" : "", target -> {
                RectF icon = new RectF(base); paint.setColor(Color.WHITE); paint.setAlpha(255); paint.setColorFilter(null);
                // A pressed icon shrinks by 2 px and is darkened by the lighting filter.
                if (index == pressed) { icon.inset(2, 2); paint.setColorFilter(new LightingColorFilter(0xffb0b0b0, 0)); }
                Bitmap bitmap = icons[index]; if (bitmap != null) target.drawBitmap(bitmap, null, icon, paint);
                // The zoom buttons get a badge near the top-right corner: + for 5 and − for 6.
                if (index >= 5) {
                    paint.setColorFilter(null); float px = icon.right - icon.width() * .12f, py = icon.top + icon.height() * .12f;
                    paint.setColor(0xee18110a); target.drawCircle(px, py, icon.height() * .17f, paint);
                    paint.setColor(0xffffe4a3); paint.setTextAlign(Paint.Align.CENTER); paint.setTextSize(icon.height() * .35f);
                    target.drawText(index == 5 ? "+" : "−", px, py + icon.height() * .12f, paint);
                }
                // A ring around the eye icon marks the expanded state.
                if (index == 0 && expanded) {
                    paint.setColorFilter(null); paint.setColor(0xfff2d074); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2);
                    target.drawCircle(icon.centerX(), icon.centerY(), icon.width() * .32f, paint); paint.setStyle(Paint.Style.FILL);
                }
            });
        }
        if (dragging) { paint.setColorFilter(null); paint.setColor(0xffefd389);
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2); canvas.drawRect(1, 1, getWidth() - 1, getHeight() - 1, paint);
            paint.setStyle(Paint.Style.FILL); }
    }

    /**
     * Returns a button index or -1, and always -1 before refresh has set cell. Custom widgets are
     * tested topmost first, and their action 1 to 7 maps to buttons 0 to 6. After that the buttons
     * are tested from the highest index down.
     */
    int hit(float x, float y) { if (cell <= 0) return -1;
        List<UiStudio.Widget> widgets = design.screen().widgets;
        for (int i = widgets.size() - 1; i >= 0; i--) { UiStudio.Widget widget = widgets.get(i);
            if (widget.uid.startsWith("custom.") && widget.action >= 1 && widget.action <= 7 && customVisible(widget) && customRect(widget, true).contains(x, y)) return widget.action - 1; }
        for (int i = expanded ? 7 : 1; i-- > 0; ) if (controlHit(i).contains(x, y)) return i; return -1; }

    /**
     * An aborted drag snaps back to where the window was when the finger went down. An active tilt
     * is ended by sending 0 on the same channel used for the press.
     */
    void stop() { ui.removeCallbacks(hold);
        if (dragging && window.isShowing()) place(startX, startY, cell * (expanded ? 7 : 1));
        dragging = false; if (tilting) { NativeWorld.cameraAdjust(6, 0); tilting = false; }
        pressed = -1; pointer = -1; invalidate(); }

    @Override public boolean onTouchEvent(MotionEvent event) { int action = event.getActionMasked();
        // Raw screen coordinates are used because the window itself moves during a drag, which
        // would shift view-local coordinates.
        if (action == MotionEvent.ACTION_DOWN) { pointer = event.getPointerId(0); pressed = hit(event.getX(), event.getY());
            downX = event.getRawX(); downY = event.getRawY(); startX = left; startY = top; dragging = false;
            // Button 0 arms the hold timer, while buttons 1 and 2 start adjusting at once (+1 for
            // 1, -1 for 2) until stop.
            if (pressed == 0) ui.postDelayed(hold, 200); if (pressed == 1 || pressed == 2) { tilting = true; NativeWorld.cameraAdjust(6, pressed == 1 ? 1 : -1); }
            invalidate(); return true; }
        // A second finger or a cancel aborts the whole gesture.
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN) { stop(); return true; }
        int index = event.findPointerIndex(pointer); if (index < 0) { stop(); return true; }
        if (action == MotionEvent.ACTION_MOVE) { float dx = event.getRawX() - downX, dy = event.getRawY() - downY;
            if (dragging) place(Math.round(startX + dx), Math.round(startY + dy), cell * (expanded ? 7 : 1));
            else if ((pressed == 0 && Math.hypot(dx, dy) > slop) || hit(event.getX(index), event.getY(index)) != pressed) stop();
            return true; }
        // dragging is cleared before stop is called, so stop keeps the new position instead of
        // snapping back.
        if (action == MotionEvent.ACTION_UP && dragging) { homeX = left / (float) screenW; homeY = top / (float) screenH;
            prefs.edit().putFloat("x", homeX).putFloat("y", homeY).apply(); dragging = false; stop(); return true; }
        // pressed is copied before stop clears it. A click counts only when the release lands on
        // the same button as the press.
        if (action == MotionEvent.ACTION_UP) { int previous = pressed; boolean click = hit(event.getX(index), event.getY(index)) == previous; stop();
            // Toggling changes the canvas size, so place resizes the popup from the same top-left
            // corner, clamped.
            if (click && previous == 0) { expanded = !expanded; place(left, top, cell * (expanded ? 7 : 1)); performClick(); }
            if (click && previous == 3) { NativeWorld.cameraAdjust(7, 0); performClick(); }
            if (click && previous == 4) { NativeWorld.cameraAdjust(8, 1); performClick(); }
            // Button 5 sends -1 and button 6 sends +1 on the same channel.
            if (click && previous >= 5) { NativeWorld.cameraAdjust(1, previous == 5 ? -1 : 1); performClick(); }
            invalidate(); return true; } return true; }

    @Override public boolean performClick() { super.performClick(); return true; }

    /**
     * Once disposed, refresh returns at once and the hold runnable does nothing. The icons are
     * recycled, so the view must not draw again after this.
     */
    void dispose() { stop(); disposed = true; window.dismiss(); for (Bitmap bitmap : icons) if (bitmap != null) bitmap.recycle(); }
}
