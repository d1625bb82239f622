/*
 * Shows a modal prompt to delete the named character, built from a StudioMessagePanel design with
 * a password-style field laid over the design's "code" rectangle. The panel's choice callback
 * takes effect only once: it reads and clears the field, dismisses the dialog, and passes the text
 * to the consumer only for choice 1. Any other dismissal also sets the done flag and clears the
 * text, so later choices are ignored. The window is sized to the design screen, scaled to fit a
 * 1024x540 reference.
 */
package org.bellaza.preview;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.RectF;
import android.os.Build;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.util.function.Consumer;

final class LoginDeleteNotice {
	final Dialog dialog;
	final StudioMessagePanel panel;
	final EditText code;
	/**
	 * Set by the first choice or by any dismissal. After that, further panel callbacks return
	 * early and never reach the consumer.
	 */
	boolean done;

	LoginDeleteNotice(Activity activity, String name, Consumer<String> answer) {
		dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		code = new EditText(activity);
		code.setSingleLine(true);
		// Keeps the typed code out of saved view state. On API 26 and later it is also excluded
		// from autofill.
		code.setSaveEnabled(false);
		code.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD);
		code.setTextColor(0xffeee3bf);
		code.setPadding(3, 0, 3, 0);
		code.setBackgroundColor(0x88000000);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			code.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
		}

		panel = new StudioMessagePanel(activity, "delete-character", choice -> {
			if (done) return;
			done = true;
			String value = code.getText().toString();
			// The field is cleared before dismissing, so the entered code is held only in the
			// local value handed to the consumer.
			code.setText("");
			dialog.dismiss();
			if (choice == 1) answer.accept(value);
		});
		panel.value("title", panel.text("title")
				.replace("{character}", name));

		FrameLayout root = new FrameLayout(activity) {
			@Override
			protected void onMeasure(int widthSpec, int heightSpec) {
				// Recomputed on every measure pass, before super.onMeasure, so the field's new
				// size and margins apply to this pass. Example: a 400-unit design screen measured
				// at 800 pixels gives sx 2, so a 100-unit code rectangle becomes 200 pixels. Sizes
				// never drop below 1 pixel. The font uses the smaller of sx and sy.
				RectF r = panel.design.rect("code");
				float sx = MeasureSpec.getSize(widthSpec) / panel.design.screen.width;
				float sy = MeasureSpec.getSize(heightSpec) / panel.design.screen.height;
				LayoutParams lp = (LayoutParams) code.getLayoutParams();
				lp.width = Math.max(1, Math.round(r.width() * sx));
				lp.height = Math.max(1, Math.round(r.height() * sy));
				lp.leftMargin = Math.round(r.left * sx);
				lp.topMargin = Math.round(r.top * sy);
				code.setLayoutParams(lp);
				UiStudio.Widget spec = panel.design.screen.widget("code");
				code.setTextSize(TypedValue.COMPLEX_UNIT_PX, spec.fontSize * Math.min(sx, sy));
				// Replaces the colour set in the constructor with the design's colour on each
				// measure.
				code.setTextColor(spec.color);
				code.setVisibility(panel.design.visible("code") ? View.VISIBLE : View.GONE);
				super.onMeasure(widthSpec, heightSpec);
			}
		};
		root.addView(panel, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		// The editor starts at one pixel and is placed over the panel's code field on measure.
		root.addView(code, new FrameLayout.LayoutParams(1, 1));
		dialog.setContentView(root);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnDismissListener(ignored -> {
			done = true;
			code.setText("");
		});
		dialog.show();

		Window window = dialog.getWindow();
		window.setBackgroundDrawableResource(android.R.color.transparent);
		DisplayMetrics m = activity.getResources().getDisplayMetrics();
		// The smaller ratio limits the size: a 2048x1080 display gives 2, while 1024x1080 gives 1.
		float scale = Math.min(m.widthPixels / 1024f,
				m.heightPixels / 540f);
		window.setLayout(Math.round(panel.design.screen.width * scale),
				Math.round(panel.design.screen.height * scale));
	}
}
