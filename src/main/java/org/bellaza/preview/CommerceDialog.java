/*
 * A full-size overlay View laid over an AlertDialog that lets a LiveCanvas screen move, scale,
 * restyle and hide the dialog's native input, buttons and title, and draw extra elements on top.
 * Before every frame apply maps each native view into a 360x210 design space, asks the LiveCanvas
 * where it should go, and sets translation and scale to match. On touch-down the overlay decides
 * how to handle the gesture. A hit on an extra action is handled here and clicks the confirm or
 * cancel button on release. A moved view under the finger gets the whole gesture forwarded with
 * mapped coordinates. Any other touch is declined so normal dispatch handles it. target, gesture
 * and down carry that decision across the events of one gesture.
 */
package org.bellaza.preview;

import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

final class CommerceDialog extends android.view.View {
    /**
     * Maps each native view to its uid in the live screen. Insertion order is kept: input,
     * confirm, cancel, title. transformedTarget keeps the last match, so later entries win on
     * overlap.
     */
    final java.util.Map<android.view.View, String> leaves =
            new java.util.LinkedHashMap<>();
    final AlertDialog dialog;
    final LiveCanvas live;
    final ViewGroup decor;
    /**
     * View receiving the current forwarded gesture; null when there is none.
     */
    android.view.View target;
    /**
     * True while a gesture that began on an extra action is being handled here.
     */
    boolean gesture;

    CommerceDialog(AlertDialog dialog, EditText input, String screenName) {
        super(dialog.getContext());
        this.dialog = dialog;
        live = new LiveCanvas(dialog.getContext(), screenName).watch(this);
        decor = (ViewGroup) dialog.getWindow().getDecorView();
        leaves.put(input, "input");
        leaves.put(dialog.getButton(AlertDialog.BUTTON_POSITIVE), "confirm");
        leaves.put(dialog.getButton(AlertDialog.BUTTON_NEGATIVE), "cancel");
        // The title is looked up by the framework "alertTitle" id and managed only if it exists.
        int id = dialog.getContext().getResources().getIdentifier("alertTitle", "id", "android");
        android.view.View title = decor.findViewById(id);
        if (title != null) leaves.put(title, "title");
        // As the last child of the decor view it is drawn above the dialog content and is offered
        // touches first.
        decor.addView(this, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setWillNotDraw(false);
        // Runs apply before every draw so placement follows layout and live-screen changes.
        // Returning true lets the frame proceed.
        getViewTreeObserver().addOnPreDrawListener(() -> {
            apply();
            return true;
        });
    }

    static void attach(AlertDialog dialog, EditText input, String screenName) {
        new CommerceDialog(dialog, input, screenName);
    }

    /**
     * sx and sy are pixels per design unit, and before layout they are 0, so nothing is done then.
     * For example, an overlay 720 wide gives sx 2. A view whose layout origin is x 100 becomes
     * design x 50. If live.rect places it at 60, translationX is 60*2 - 100 = 20.
     */
    void apply() {
        float sx = getWidth() / 360f;
        float sy = getHeight() / 210f;
        if (sx <= 0 || sy <= 0) return;
        for (java.util.Map.Entry<android.view.View, String> entry : leaves.entrySet()) {
            android.view.View view = entry.getKey();
            if (view == null) continue;
            float originX = 0f, originY = 0f;
            android.view.View ancestor = view;
            // Sums layout offsets up to the decor view. getLeft and getTop ignore translation, so
            // re-running apply every frame does not accumulate offsets. Clipping is turned off on
            // every ancestor so moved or enlarged views are not cut off by their parents.
            while (ancestor != decor) {
                originX += ancestor.getLeft();
                originY += ancestor.getTop();
                if (!(ancestor.getParent() instanceof android.view.View)) break;
                ancestor = (android.view.View) ancestor.getParent();
                if (ancestor instanceof ViewGroup) {
                    ViewGroup group = (ViewGroup) ancestor;
                    group.setClipChildren(false);
                    group.setClipToPadding(false);
                }
            }
            android.graphics.RectF bounds = new android.graphics.RectF(originX / sx, originY / sy,
                    (originX + view.getWidth()) / sx, (originY + view.getHeight()) / sy);
            android.graphics.RectF placed = live.rect(entry.getValue(), bounds);
            // A zero pivot makes scaling grow from the top-left corner, which the translation has
            // already put at placed.left and placed.top.
            view.setPivotX(0f);
            view.setPivotY(0f);
            view.setTranslationX(placed.left * sx - originX);
            view.setTranslationY(placed.top * sy - originY);
            view.setScaleX(view.getWidth() == 0 ? 1f : placed.width() * sx / view.getWidth());
            view.setScaleY(view.getHeight() == 0 ? 1f : placed.height() * sy / view.getHeight());
            // Hidden uids use INVISIBLE rather than GONE, so the dialog's layout does not change.
            view.setVisibility(live.visible(entry.getValue())
                    ? android.view.View.VISIBLE : android.view.View.INVISIBLE);
            // The background is wrapped only once, and the instanceof check stops it being
            // rewrapped each frame. A missing background becomes transparent. Padding and minimum
            // size are saved and restored because setting a background can reset padding, and the
            // wrapper must not change layout.
            if (!(view.getBackground() instanceof CurrentNativeCanvas.Background)) {
                int left = view.getPaddingLeft(), top = view.getPaddingTop();
                int right = view.getPaddingRight(), bottom = view.getPaddingBottom();
                int minimumWidth = view.getMinimumWidth();
                int minimumHeight = view.getMinimumHeight();
                view.setBackground(new CurrentNativeCanvas.Background(live,
                        entry.getValue(), view.getBackground() == null
                        ? new android.graphics.drawable.ColorDrawable(
                        android.graphics.Color.TRANSPARENT) : view.getBackground()));
                view.setPadding(left, top, right, bottom);
                view.setMinimumWidth(minimumWidth);
                view.setMinimumHeight(minimumHeight);
            }
            CurrentNativeCanvas.applyText(view, live, entry.getValue(), Math.min(sx, sy));
        }
    }

    /**
     * Takes only exact sizes and measures 0 otherwise. With MATCH_PARENT inside the decor view it
     * receives the full window size.
     */
    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        setMeasuredDimension(android.view.View.MeasureSpec.getMode(widthSpec) ==
                        android.view.View.MeasureSpec.EXACTLY
                ? android.view.View.MeasureSpec.getSize(widthSpec) : 0,
                android.view.View.MeasureSpec.getMode(heightSpec) ==
                        android.view.View.MeasureSpec.EXACTLY
                        ? android.view.View.MeasureSpec.getSize(heightSpec) : 0);
    }

    /**
     * Only visible, enabled views that are clickable or text inputs are considered, and only if
     * they have been moved or scaled. Untouched views still get touches through normal dispatch
     * because onTouchEvent declines them. Bounds are in this overlay's pixels: the on-screen
     * origin already includes translation, and the size is multiplied by the scale.
     */
    android.view.View transformedTarget(float x, float y) {
        int[] screen = new int[2];
        getLocationOnScreen(screen);
        android.view.View result = null;
        for (android.view.View view : leaves.keySet()) {
            if (view == null || view.getVisibility() != android.view.View.VISIBLE
                    || !view.isEnabled()
                    || !(view.isClickable() || view instanceof EditText)
                    || view.getTranslationX() == 0 && view.getTranslationY() == 0
                    && view.getScaleX() == 1 && view.getScaleY() == 1) continue;
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            android.graphics.RectF bounds = new android.graphics.RectF(
                    location[0] - screen[0], location[1] - screen[1],
                    location[0] - screen[0] + view.getWidth() * view.getScaleX(),
                    location[1] - screen[1] + view.getHeight() * view.getScaleY());
            if (bounds.contains(x, y)) result = view;
        }
        return result;
    }

    /**
     * Dispatches the event to the target view, mapped into its translated and
     * scaled coordinate space.
     */
    boolean forward(android.view.MotionEvent event) {
        // Shifts the event by the difference between host and child screen origins, then divides
        // by the child's scale. For example, a child at screen x 100 with scale 2 maps a touch at
        // 140 to (140 - 100) / 2 = 20. A second finger cancels the forwarded gesture. The copy is
        // always recycled, and the target is dropped when the gesture ends.
        android.view.View view = target;
        int[] host = new int[2];
        int[] child = new int[2];
        getLocationOnScreen(host);
        view.getLocationOnScreen(child);
        android.graphics.Matrix toChild = new android.graphics.Matrix();
        toChild.setTranslate(host[0] - child[0], host[1] - child[1]);
        toChild.postScale(1f / view.getScaleX(), 1f / view.getScaleY());
        android.view.MotionEvent translated = android.view.MotionEvent.obtain(event);
        translated.transform(toChild);
        if (event.getActionMasked() == android.view.MotionEvent.ACTION_POINTER_DOWN)
            translated.setAction(android.view.MotionEvent.ACTION_CANCEL);
        try {
            return view.dispatchTouchEvent(translated);
        } finally {
            translated.recycle();
            if (event.getActionMasked() == android.view.MotionEvent.ACTION_UP
                    || event.getActionMasked() == android.view.MotionEvent.ACTION_CANCEL
                    || event.getActionMasked() == android.view.MotionEvent.ACTION_POINTER_DOWN)
                target = null;
        }
    }

    /**
     * Action name under the initial touch, cleared once the finger moves onto a different action.
     */
    String down = "";
    @Override protected void onDraw(android.graphics.Canvas canvas) {
        super.onDraw(canvas);
        int saved = canvas.save();
        // Scales the canvas into the 360x210 design space that live.extras draws in.
        canvas.scale(getWidth() / 360f, getHeight() / 210f);
        live.extras(canvas);
        canvas.restoreToCount(saved);
    }

    /**
     * The action under the finger is recomputed in design units on every event. The choice between
     * handling the gesture here, forwarding it, or declining it is made only on ACTION_DOWN.
     */
    @Override public boolean onTouchEvent(android.view.MotionEvent e) {
        String hit = CommerceCanvas.action(live, e.getX() * 360f / getWidth(),
                e.getY() * 210f / getHeight());
        switch (e.getActionMasked()) {
            case android.view.MotionEvent.ACTION_DOWN:
                down = hit;
                gesture = !hit.isEmpty();
                target = gesture ? null : transformedTarget(e.getX(), e.getY());
                break;
        }
        if (target != null) return forward(e);
        // Returning false when neither case applies lets the touch fall through to the dialog's
        // own views.
        if (!gesture) return false;
        if (e.getActionMasked() == android.view.MotionEvent.ACTION_MOVE
                && !hit.equals(down)) down = "";
        if (e.getActionMasked() == android.view.MotionEvent.ACTION_UP) {
            // Clicks only if the finger is released on the same action it went down on. Any action
            // other than "confirm" triggers the negative button.
            if (!down.isEmpty() && hit.equals(down)) {
                Button button = dialog.getButton(hit.equals("confirm")
                        ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE);
                if (button != null) button.performClick();
            }
            gesture = false;
        } else if (e.getActionMasked() == android.view.MotionEvent.ACTION_CANCEL
                || e.getActionMasked() == android.view.MotionEvent.ACTION_POINTER_DOWN) {
            gesture = false;
            down = "";
        }
        return true;
    }
}
