/*
 * Shows a stat-point allocation window as a dialog, drawn and hit-tested in a 230 by 334 design
 * space that is scaled to the dialog. box gives each known uid its default rect, and hit maps a
 * touch to a code: 2 for close, 1 or 10 for the amounts, and 100 plus the category. onDraw paints
 * values from the combat snapshot while holding its lock. Pressing a category row starts
 * HoldRepeat, which calls allocate to send stat requests while the finger stays on that row; show
 * and close keep window and the hold state in step.
 */
package org.bellaza.preview;

import android.app.Dialog;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import java.util.function.BooleanSupplier;

final class StatPointPanel extends View {
    /**
     * pressed holds the hit code from the last down, or 0 for none; downX and downY are design
     * coordinates for the tap-distance test.
     */
    static final String[] NAMES = { "STR", "HP", "DEX", "INT", "MP" }; final GameMenus menus; final LiveCanvas design; final HoldRepeat hold = new HoldRepeat(this); Dialog window; int pressed; float downX, downY;
    StatPointPanel(GameMenus owner) { super(owner.activity); menus = owner; design = new LiveCanvas(owner.activity, "stat-point-panel").watch(this); }
    /**
     * A second show while a dialog is open does nothing. The view is detached first because a view
     * can have only one parent. The dismiss listener cleans up only while its own dialog is still
     * current, so a late dismissal of an old dialog can't clear a newer one. The size uses width
     * alone, with scale = widthPixels / 1024.
     */
    void show() { if (window != null) return; if (getParent() instanceof ViewGroup) ((ViewGroup) getParent()).removeView(this); window = new Dialog(menus.activity); window.requestWindowFeature(Window.FEATURE_NO_TITLE); window.setContentView(this); Dialog backing = window; backing.setOnDismissListener(dialog -> { if (window == backing) { hold.stop(); hold.engaged = false; window = null; } }); window.show(); Window gameWindow = window.getWindow(); gameWindow.setBackgroundDrawableResource(android.R.color.transparent); gameWindow.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); float scale = menus.activity.getResources().getDisplayMetrics().widthPixels / 1024f; gameWindow.setLayout(Math.round(230 * scale), Math.round(334 * scale)); menus.hud.matchGameWindow(window); invalidate(); }
    /**
     * window is cleared before dismiss, so the listener sees another dialog and skips its
     * duplicate cleanup.
     */
    void close() { hold.stop(); hold.engaged = false; Dialog old = window; window = null; if (old != null) old.dismiss(); }
    /**
     * Any uid not listed here must be "category-" followed by a row number, or parsing throws. Row
     * n spans 90 + 43n to 127 + 43n, so row 4 runs from 262 to 299.
     */
    RectF box(String uid) { if (uid.equals("panel")) return new RectF(1, 1, 229, 333); if (uid.equals("title")) return new RectF(8, 8, 186, 39); if (uid.equals("close")) return new RectF(190, 6, 224, 40); if (uid.equals("amount-1")) return new RectF(10, 48, 111, 81); if (uid.equals("amount-10")) return new RectF(119, 48, 220, 81); if (uid.equals("notice")) return new RectF(10, 312, 220, 330); int row = Integer.parseInt(uid.substring(9)); return new RectF(10, 90 + row * 43, 220, 127 + row * 43); }
    /**
     * Custom extras win over the built-in controls; after that the first listed box containing the
     * point decides, and 0 means nothing was hit.
     */
    int hit(float x, float y) { int custom = design.extraHit(x, y); if (custom != 0) return custom; for (String uid : new String[] { "close", "amount-1", "amount-10", "category-0", "category-1", "category-2", "category-3", "category-4" }) if (design.hit(uid, box(uid)).contains(x, y)) return uid.equals("close") ? 2 : uid.equals("amount-1") ? 1 : uid.equals("amount-10") ? 10 : 100 + Integer.parseInt(uid.substring(9)); return 0; }
    /**
     * Greys ×10 while fewer than 10 points remain, and a category row while that stat can't be
     * raised or a request is pending. Widgets without a disabled state get a 0x99000000 overlay
     * instead. While the dialog is open the view redraws every 100 ms, so changed values appear
     * without an explicit call.
     */
    @Override protected void onDraw(Canvas canvas) { canvas.save(); canvas.scale(getWidth() / 230f, getHeight() / 334f); synchronized (menus.combat) { WorldSession.Snapshot state = menus.combat.state; for (UiStudio.Widget widget : design.screen().widgets) { String uid = widget.uid; if (uid.startsWith("custom.")) continue; RectF bounds = box(uid); String text = uid.equals("title") ? "POINTS  " + state.points : uid.equals("notice") ? "" : uid.equals("close") ? "\u00d7" : uid.startsWith("amount-") ? "\u00d7" + uid.substring(7) : uid.startsWith("category-") ? "" : ""; String active = uid.equals("amount-" + menus.statAmount) ? "selected" : ""; boolean enabled = true; if (uid.startsWith("category-")) { int category = Integer.parseInt(uid.substring(9)); text = NAMES[category] + "  " + state.stats[category] + "    +" + menus.statAmount; enabled = menus.session.canStat(state, category, menus.statAmount) && !menus.session.statBusy(); } if (uid.equals("amount-10")) enabled = state.points >= 10; if (widget.kind.equals("button")) { design.before(canvas, uid); String custom = active; if (pressed == widget.action && pressed != 0) custom = "pressed"; if (!enabled && widget.states.containsKey("disabled")) custom = "disabled"; design.ui.draw(canvas, design.screen(), widget, design.rect(uid, bounds), design.text(uid, text), custom, widget.color); } else { String draw = text; design.draw(canvas, uid, bounds, text, active, item -> { if (uid.equals("panel")) menus.hud.skin.panel(item, bounds, ""); else if (uid.equals("title")) menus.hud.source.label(item, draw, bounds, 17, 0xffefe9d9); }); } if (!enabled && design.visible(uid) && !widget.states.containsKey("disabled")) { RectF target = design.rect(uid, bounds); menus.hud.box(canvas, target.left, target.top, target.width(), target.height(), 0x99000000); } } design.extras(canvas); } canvas.restore(); if (window != null) postInvalidateDelayed(100); }
    /**
     * Losing focus stops any running repeat, so a hold can't keep spending points behind another
     * window.
     */
    @Override public void onWindowFocusChanged(boolean hasFocus) { super.onWindowFocusChanged(hasFocus); if (!hasFocus) hold.stop(); }
    /**
     * Refuses unless the dialog is open, a page is showing, the character panel is on tab 0 and
     * the stat can be raised. Nothing is sent while a request is pending, and the keep condition
     * ties the request to this dialog instance. The result is true only for the one-point amount,
     * so a ×10 hold never asks for another step.
     */
    boolean allocate(int category, BooleanSupplier keep) { synchronized (menus.combat) { if (window == null || menus.page == null || menus.characterPanel.tab != 0 || !menus.session.canStat(menus.combat.state, category, menus.statAmount)) return false; if (menus.session.statBusy()) return menus.statAmount == 1; Dialog current = window; menus.actions.stat(category, menus.statAmount, () -> window == current && menus.page != null && keep.getAsBoolean()); return menus.statAmount == 1; } }
    /**
     * Any event other than a down goes to HoldRepeat first and stops there if it is consumed. A
     * down on a category starts a repeat whose predicate converts raw coordinates and re-tests
     * them against the same code; category rows act only through this repeat, not on release. A
     * release counts as a tap when it ends on the pressed code within 9 design units of Manhattan
     * distance from the down point.
     */
    @Override public boolean onTouchEvent(MotionEvent event) { float x = event.getX() * 230f / getWidth(), y = event.getY() * 334f / getHeight(); if (event.getActionMasked() != MotionEvent.ACTION_DOWN && hold.touch(event)) return true; int code = hit(x, y); if (event.getActionMasked() == MotionEvent.ACTION_DOWN) { hold.stop(); hold.engaged = false; pressed = code; downX = x; downY = y; if (code >= 100 && code < 105) { int category = code - 100; hold.begin(event, (xx, yy) -> hit(xx * 230f / getWidth(), yy * 334f / getHeight()) == code, stay -> allocate(category, stay)); } return true; } if (event.getActionMasked() == MotionEvent.ACTION_UP) { int old = pressed; pressed = 0; if (old == code && Math.abs(x - downX) + Math.abs(y - downY) < 9) { if (old == 2) close(); else if (old == 1) menus.statAmount = 1; else if (old == 10 && menus.combat.state.points >= 10) menus.statAmount = 10; } invalidate(); } else if (event.getActionMasked() == MotionEvent.ACTION_CANCEL || event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) pressed = 0; return true; }
}
