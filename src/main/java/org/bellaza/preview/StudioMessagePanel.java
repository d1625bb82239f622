/*
 * Draws a message screen from a UiStudio design and reports taps on its buttons as action codes
 * through an IntConsumer. value overrides a widget's text, and button hides or disables a widget,
 * each followed by a redraw. Drawing and hit-testing skip hidden widgets, and disabled ones draw
 * grey and ignore touches. show wraps a panel in a transparent, non-modal dialog sized to the
 * design scaled to the screen.
 */
package org.bellaza.preview;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.IntConsumer;

final class StudioMessagePanel extends View {
    /**
     * values replaces a widget's designed text, keyed by uid; hidden and disabled hold uids.
     */
    final UiStudioPanel design; final IntConsumer action; final Map<String, String> values = new HashMap<>(); final Set<String> hidden = new HashSet<>(), disabled = new HashSet<>();
    /**
     * pressed is the action under the finger at the down, cleared once the gesture drifts; moved
     * marks a gesture that can no longer fire.
     */
    int pressed; boolean moved; float downX, downY;
    StudioMessagePanel(Activity activity, String key, IntConsumer handler) { super(activity); action = handler; design = new UiStudioPanel(UiStudio.get(activity), "message-original-" + key); design.ui.watch(this); setLayerType(View.LAYER_TYPE_SOFTWARE, null); }
    String text(String key) { return design.screen.strings.optString(key); }
    void value(String uid, String text) { values.put(uid, text); invalidate(); }
    void button(String uid, boolean show, boolean enabled) { if (show) hidden.remove(uid); else hidden.add(uid); if (enabled) disabled.remove(uid); else disabled.add(uid); invalidate(); }
    /**
     * Disabled outranks pressed. Widgets match pressed by action code, so all widgets that share
     * an action light together.
     */
    @Override protected void onDraw(Canvas canvas) { canvas.save(); canvas.scale(getWidth() / design.screen.width, getHeight() / design.screen.height); for (UiStudio.Widget widget : design.screen.widgets) { if (hidden.contains(widget.uid)) continue; String state = disabled.contains(widget.uid) ? "disabled" : pressed == widget.action && pressed != 0 ? "pressed" : ""; design.ui.draw(canvas, design.screen, widget, design.rect(widget.uid), values.containsKey(widget.uid) ? values.get(widget.uid) : design.screen.text(widget), state, disabled.contains(widget.uid) ? Color.GRAY : widget.color); } canvas.restore(); }
    /**
     * Walks from the last widget to the first so the one drawn on top wins; a widget whose action
     * is 0 is never clickable.
     */
    int hit(float x, float y) { for (int i = design.screen.widgets.size() - 1; i >= 0; i--) { UiStudio.Widget widget = design.screen.widgets.get(i); if (widget.action != 0 && !hidden.contains(widget.uid) && !disabled.contains(widget.uid) && design.hit(widget.uid).contains(x, y)) return widget.action; } return 0; }
    /**
     * max(1, ...) avoids a division by zero before layout. Moving more than 8 design units
     * (Manhattan) cancels the press, as does a cancel or a second pointer. The action fires on
     * release only if that same action is still under the finger.
     */
    @Override public boolean onTouchEvent(MotionEvent event) { float x = event.getX() * design.screen.width / Math.max(1, getWidth()), y = event.getY() * design.screen.height / Math.max(1, getHeight()); switch (event.getActionMasked()) { case MotionEvent.ACTION_DOWN: downX = x; downY = y; moved = false; pressed = hit(x, y); break; case MotionEvent.ACTION_MOVE: if (Math.abs(x - downX) + Math.abs(y - downY) > 8) { moved = true; pressed = 0; } break; case MotionEvent.ACTION_CANCEL: case MotionEvent.ACTION_POINTER_DOWN: moved = true; pressed = 0; break; case MotionEvent.ACTION_UP: { int old = pressed; pressed = 0; if (!moved && old != 0 && old == hit(x, y)) action.accept(old); break; } } invalidate(); return true; }
    /**
     * The dialog is split-touch, not touch-modal and not focusable, so touches outside it reach
     * the activity, and touching outside never dismisses it. scale fits 1024 by 540, so a 1920 by
     * 1080 screen gives min(1.875, 2.0) = 1.875.
     */
    static Dialog show(Activity activity, StudioMessagePanel panel, boolean cancelable) { Dialog dialog = new Dialog(activity); dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); dialog.setContentView(panel); dialog.setCancelable(cancelable); dialog.setCanceledOnTouchOutside(false); dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SPLIT_TOUCH | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE); dialog.show(); Window window = dialog.getWindow(); window.setWindowAnimations(0); window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); window.setBackgroundDrawableResource(android.R.color.transparent); DisplayMetrics metrics = activity.getResources().getDisplayMetrics(); float scale = Math.min(metrics.widthPixels / 1024f, metrics.heightPixels / 540f); window.setLayout(Math.round(panel.design.screen.width * scale), Math.round(panel.design.screen.height * scale)); return dialog; }
}
