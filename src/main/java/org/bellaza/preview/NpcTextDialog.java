/*
 * Shows a modal text prompt whose layout comes from a `UiStudioPanel` screen, measured in design
 * units and scaled to the window. One custom view paints the screen's widgets and handles touches
 * for the confirm and cancel buttons. An `EditText` sits over the screen's "input" rectangle and
 * is re-placed on each measure pass. Confirm passes the text to `accept`; any other dismissal runs
 * `cancel`. On show, the window is sized to the design aspect and aligned with the game window.
 */
package org.bellaza.preview;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.text.InputFilter;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.util.function.Consumer;

final class NpcTextDialog extends Dialog {
    /**
     * `held` holds the uid of the button currently pressed, or "" when none is; `accepted` tells
     * the dismiss listener that confirm already ran.
     */
    final String title; final Consumer<String> accept; final Runnable cancel; final UiStudioPanel ui; final LiveCanvas live; final EditText input; boolean accepted; String held = "";
    NpcTextDialog(Activity activity, CombatHud hud, String title, String value, int maximum, boolean secret, Consumer<String> accept, Runnable cancel) {
        super(activity); this.title = title; this.accept = accept; this.cancel = cancel;
        // A secret prompt switches to a numeric password keyboard; `maximum` caps the input
        // length.
        ui = new UiStudioPanel(hud.studio, "npc-original-text-input"); live = new LiveCanvas(activity, "npc-original-text-input"); requestWindowFeature(Window.FEATURE_NO_TITLE); input = new EditText(activity); input.setText(value); input.setSingleLine(true); input.setPadding(3, 0, 3, 0); input.setTextColor(-1121345); input.setBackgroundColor(Color.TRANSPARENT); input.setTextSize(14); input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maximum) }); if (secret) input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        FrameLayout root = new FrameLayout(activity) { @Override protected void onMeasure(int width, int height) {
            // Factors that turn design units into pixels; e.g. a 300-unit-wide screen in a
            // 600-pixel frame gives 2.
            RectF area = ui.rect("input"); float x = MeasureSpec.getSize(width) / ui.screen.width, y = MeasureSpec.getSize(height) / ui.screen.height;
            FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(Math.round(area.width() * x), Math.round(area.height() * y)); layout.leftMargin = Math.round(area.left * x); layout.topMargin = Math.round(area.top * y);
            // `setLayoutParams` requests a new layout, so setting it inside every measure pass
            // would keep measuring again; it is replaced only when the computed box changed.
            FrameLayout.LayoutParams current = (FrameLayout.LayoutParams) input.getLayoutParams(); if (current == null || current.width != layout.width || current.height != layout.height || current.leftMargin != layout.leftMargin || current.topMargin != layout.topMargin) input.setLayoutParams(layout); input.setVisibility(ui.visible("input") ? View.VISIBLE : View.GONE); super.onMeasure(width, height); } };
        View canvas = new View(activity) { @Override protected void onDraw(Canvas out) { out.save(); out.scale(getWidth() / ui.screen.width, getHeight() / ui.screen.height);
            // The "title" widget is drawn with the dialog title; every other widget shows as
            // pressed while it is `held`.
            for (UiStudio.Widget widget : ui.screen.widgets) { if (widget.uid.equals("title")) { ui.draw(out, widget.uid, "", "title", NpcTextDialog.this.title); } else ui.draw(out, widget.uid, held.equals(widget.uid) ? "pressed" : ""); }
            out.restore(); }
            @Override public boolean onTouchEvent(MotionEvent event) {
            // Touches are mapped into design units, and the live canvas action is tried first.
            // Anything other than confirm or cancel falls back to the panel's hit rectangles, and
            // a miss becomes "".
            float x = event.getX() * ui.screen.width / getWidth(), y = event.getY() * ui.screen.height / getHeight(); String target = CommerceCanvas.action(live, x, y); if (!target.equals("confirm") && !target.equals("cancel")) { if (ui.hit("confirm").contains(x, y)) target = "confirm"; else if (ui.hit("cancel").contains(x, y)) target = "cancel"; else target = ""; }
            // A button fires only when the finger goes up on the same target it went down on.
            // Sliding off, a second finger or a cancelled gesture clears the press, and both
            // buttons close the dialog.
            switch (event.getActionMasked()) { case MotionEvent.ACTION_DOWN -> { held = target; invalidate(); } case MotionEvent.ACTION_UP -> { String activated = held; held = ""; invalidate(); if (!activated.isEmpty() && activated.equals(target)) { if (activated.equals("confirm")) { accepted = true; accept.accept(input.getText().toString()); } dismiss(); } return true; } case MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_POINTER_DOWN -> { held = ""; invalidate(); } case MotionEvent.ACTION_MOVE -> { if (!held.equals(target)) { held = ""; invalidate(); } } }
            return true; } };
        // The dismiss listener covers the back key and outside touches as well as the cancel
        // button.
        live.watch(root); root.addView(canvas, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)); root.addView(input); setContentView(root); setOnDismissListener(ignored -> { if (!accepted && cancel != null) cancel.run(); }); Window window = getWindow(); window.setBackgroundDrawableResource(android.R.color.transparent); window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // Scale is the smaller of width/712 and 70% of the height over the design height, so the
        // design aspect is kept; e.g. a 1424×1000 display with a 400-unit height gives min(2,
        // 1.75) = 1.75.
        setOnShowListener(ignored -> { float scale = Math.min(activity.getResources().getDisplayMetrics().widthPixels / 712f, activity.getResources().getDisplayMetrics().heightPixels * .7f / ui.screen.height); window.setLayout(Math.round(ui.screen.width * scale), Math.round(ui.screen.height * scale)); hud.matchGameWindow(this); input.requestFocus(); }); }
}
