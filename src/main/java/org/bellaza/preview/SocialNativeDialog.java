/*
 * Wraps an AlertDialog so its host views (the accept and cancel buttons and the title) follow a
 * live design instead of their native layout. Each view registered through put gets a
 * CurrentNativeCanvas background and, for TextViews, a snapshot of its original text style. apply
 * then runs on every global layout and moves and scales each view from its legacyRects rect to the
 * rect the LiveCanvas reports. When the decor is a FrameLayout, a full-size overlay draws the
 * LiveCanvas extras and routes touches to transformed views or to extra hit areas. Hit areas with
 * codes 1 and 2 click the positive and negative buttons.
 */
package org.bellaza.preview;

import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

final class SocialNativeDialog {
	final AlertDialog dialog;
	/**
	 * Insertion order matters: transformedTarget keeps the last match, so a view registered later
	 * wins where two transformed views overlap.
	 */
	final Map<String, View> views = new LinkedHashMap<>();
	/**
	 * Filled only for TextViews, at the moment they are registered, so apply can always find a
	 * style for any TextView in views.
	 */
	final Map<View, NativeStyle> styles = new HashMap<>();
	final LiveCanvas live;
	final View decor;

	SocialNativeDialog(AlertDialog dialog, String view) {
		this.dialog = dialog;
		decor = dialog.getWindow().getDecorView();
		live = new LiveCanvas(dialog.getContext(), view).watch(decor);
		put("accept", dialog.getButton(AlertDialog.BUTTON_POSITIVE));
		put("cancel", dialog.getButton(AlertDialog.BUTTON_NEGATIVE));
		// If the framework title cannot be found, the null view is ignored by put, as is a button
		// the dialog has not created.
		int titleId = decor.getResources().getIdentifier("alertTitle", "id", "android");
		put("title", decor.findViewById(titleId));
		// Because this runs after every layout pass, the transforms are reapplied whenever the
		// dialog lays itself out again.
		decor.getViewTreeObserver().addOnGlobalLayoutListener(this::apply);
		if (decor instanceof FrameLayout) {
			// full-size overlay drawing the live extras and routing touches to moved views
			View hit = new View(dialog.getContext()) {
				View target;
				int pressed;

				@Override
				protected void onDraw(Canvas canvas) {
					int save = canvas.save();
					UiStudio.Screen screen = live.screen();
					// Maps design units to overlay pixels, so the extras are drawn in the same
					// coordinates that extraHit later tests.
					canvas.scale(getWidth() / screen.width, getHeight() / screen.height);
					live.extras(canvas);
					canvas.restoreToCount(save);
				}

				@Override
				public boolean onTouchEvent(MotionEvent event) {
					// The target is chosen only on ACTION_DOWN, so every later event of the
					// gesture goes to the view the gesture started on.
					if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
						target = transformedTarget(event.getX(), event.getY());
					if (target != null) {
						int[] dst = new int[2];
						int[] src = new int[2];
						decor.getLocationOnScreen(dst);
						target.getLocationOnScreen(src);
						// Shifts from decor coordinates to the view's on-screen origin, then
						// undoes its scale. For example, a view at x=100 with scale 2 turns a
						// touch at x=140 into 40, then 20.
						Matrix matrix = new Matrix();
						matrix.setTranslate(dst[0] - src[0], dst[1] - src[1]);
						matrix.postScale(1f / target.getScaleX(), 1f / target.getScaleY());
						// A copy is transformed so the overlay's own event is not altered; the
						// copy is recycled once it has been dispatched.
						MotionEvent copy = MotionEvent.obtain(event);
						copy.transform(matrix);
						boolean handled = target.dispatchTouchEvent(copy);
						copy.recycle();
						if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL)
							target = null;
						return handled;
					}
					UiStudio.Screen screen = live.screen();
					// Converts the touch from pixels back to design units, the inverse of the
					// scale used in onDraw.
					int action = live.extraHit(event.getX() * screen.width / getWidth(), event.getY() * screen.height / getHeight());
					if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
						pressed = action;
						// Returning false on a down that misses every extra leaves the gesture to
						// the dialog views beneath, and the overlay gets no more events from that
						// gesture.
						return action != 0;
					}
					// A cancel or a second finger drops the pending press, so no button click
					// follows.
					if (event.getActionMasked() == MotionEvent.ACTION_CANCEL || event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
						pressed = 0;
						return true;
					}
					if (event.getActionMasked() == MotionEvent.ACTION_UP) {
						int code = pressed;
						pressed = 0;
						// A click fires only when the finger lifts over the same action it
						// pressed; code 1 maps to the positive button and every other code to the
						// negative one.
						if (code != 0 && code == action) {
							Button button = dialog.getButton(code == 1 ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE);
							if ((code == 1 || code == 2) && button != null)
								button.performClick();
						}
						return code != 0;
					}
					return pressed != 0;
				}
			};
			// A plain View skips onDraw unless told otherwise, and without this call the extras
			// would never be painted.
			hit.setWillNotDraw(false);
			((FrameLayout) decor).addView(hit, new FrameLayout.LayoutParams(-1, -1));
			live.watch(hit);
		}
	}

	/**
	 * Wraps the existing background, or a transparent ColorDrawable when there is none, and
	 * returns this so calls can be chained.
	 */
	SocialNativeDialog put(String id, View view) {
		if (view != null) {
			views.put(id, view);
			// setBackground may reset padding and minimum size, so keep the original values
			int left = view.getPaddingLeft();
			int top = view.getPaddingTop();
			int right = view.getPaddingRight();
			int bottom = view.getPaddingBottom();
			int minWidth = view.getMinimumWidth();
			int minHeight = view.getMinimumHeight();
			Drawable drawable = view.getBackground();
			view.setBackground(new CurrentNativeCanvas.Background(live, id, drawable == null ? new ColorDrawable(0) : drawable));
			view.setPadding(left, top, right, bottom);
			view.setMinimumWidth(minWidth);
			view.setMinimumHeight(minHeight);
			// Captured before apply ever restyles the view, so restore always returns to the
			// host's own values.
			if (view instanceof TextView)
				styles.put(view, new NativeStyle((TextView) view));
			live.watch(view);
		}
		return this;
	}

	/// finds the last visible, enabled, moved or scaled view whose transformed bounds contain the point
	View transformedTarget(float x, float y) {
		int[] dst = new int[2];
		decor.getLocationOnScreen(dst);
		View found = null;
		for (View view : views.values()) {
			// Views with no transform are skipped because they receive touches normally through
			// the views beneath the overlay.
			if (view.getVisibility() != View.VISIBLE || !view.isEnabled() || view.getTranslationX() == 0f && view.getTranslationY() == 0f && view.getScaleX() == 1f && view.getScaleY() == 1f)
				continue;
			int[] src = new int[2];
			view.getLocationOnScreen(src);
			// apply sets the pivot to 0,0, so the on-screen origin is the top-left corner of the
			// scaled view and its size is width and height times the scale.
			RectF box = new RectF(src[0] - dst[0], src[1] - dst[1], src[0] - dst[0] + view.getWidth() * view.getScaleX(), src[1] - dst[1] + view.getHeight() * view.getScaleY());
			if (box.contains(x, y))
				found = view;
		}
		return found;
	}

	/// moves, scales and restyles every view named in the contract's legacyRects
	void apply() {
		// Before the first layout the decor has no size, and the per-axis factors below would be
		// zero.
		if (decor.getWidth() == 0 || decor.getHeight() == 0)
			return;
		UiStudio.Screen screen = live.screen();
		// Pixels per design unit on each axis; the translations below are design deltas times
		// these factors.
		float scaleX = decor.getWidth() / screen.width;
		float scaleY = decor.getHeight() / screen.height;
		for (Map.Entry<String, View> entry : views.entrySet()) {
			String id = entry.getKey();
			View view = entry.getValue();
			JSONObject legacyRects = live.contract().optJSONObject("legacyRects");
			if (legacyRects == null || !legacyRects.has(id))
				continue;
			// A view whose entry has no array falls back to the unit rect 0,0,1,1.
			RectF source = UiStudio.rect(UiStudio.array(legacyRects, id, 0f, 0f, 1f, 1f));
			RectF target = live.rect(id, source);
			view.setPivotX(0f);
			view.setPivotY(0f);
			// For example, a source left of 10, a target left of 20 and a factor of 3 give a
			// translation of 30 px.
			view.setTranslationX((target.left - source.left) * scaleX);
			view.setTranslationY((target.top - source.top) * scaleY);
			// A source width of 100 and a target width of 150 give a scale of 1.5; a zero-size
			// source keeps a scale of 1 and avoids dividing by zero.
			view.setScaleX(source.width() == 0f ? 1f : target.width() / source.width());
			view.setScaleY(source.height() == 0f ? 1f : target.height() / source.height());
			view.setVisibility(live.visible(id) ? View.VISIBLE : View.INVISIBLE);
			if (view instanceof TextView) {
				UiStudio.Widget widget = screen.nodes.get(id);
				JSONObject legacy = live.contract().optJSONObject("legacyTexts");
				// The captured host text is put back only for non-editable, unbound widgets whose
				// design text still equals the legacy text for their key.
				boolean hostText = !(view instanceof EditText) && widget != null && widget.binding.isEmpty() && legacy != null && screen.text(widget).equals(legacy.optString(widget.textKey));
				styles.get(view).restore((TextView) view, hostText);
			}
			// The smaller axis factor is used, so scaled text fits both dimensions.
			CurrentNativeCanvas.applyText(view, live, id, Math.min(scaleX, scaleY));
			if (view instanceof Spinner) {
				// A Spinner shows its value in a separate child view, so that child gets the same
				// text treatment.
				View selected = ((Spinner) view).getSelectedView();
				if (selected != null)
					CurrentNativeCanvas.applyText(selected, live, id, Math.min(scaleX, scaleY));
			}
			// transformed views must not be clipped by their parents
			if (view.getTranslationX() != 0f || view.getTranslationY() != 0f || view.getScaleX() != 1f || view.getScaleY() != 1f)
				for (ViewParent parent = view.getParent(); parent instanceof ViewGroup; parent = parent.getParent()) {
					ViewGroup group = (ViewGroup) parent;
					group.setClipChildren(false);
					group.setClipToPadding(false);
					if (parent == decor)
						break;
				}
		}
	}

	/// original text style of a host TextView
	static final class NativeStyle {
		/**
		 * Stored in pixels from getTextSize, which is why restore uses COMPLEX_UNIT_PX rather than
		 * sp.
		 */
		final float size;
		final ColorStateList colors;
		final Typeface font;
		final CharSequence text;

		NativeStyle(TextView view) {
			size = view.getTextSize();
			colors = view.getTextColors();
			font = view.getTypeface();
			text = view.getText();
		}

		/// restores the captured style, and the captured text only when asked
		void restore(TextView view, boolean current) {
			view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
			view.setTextColor(colors);
			view.setTypeface(font);
			// setText is skipped when the content already matches, which avoids a relayout that
			// would fire apply again.
			if (current && !view.getText().toString().contentEquals(text))
				view.setText(text);
		}
	}
}
