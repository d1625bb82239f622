/*
 * Asks whether to disconnect the account's session on another device, in a dialog drawn in a fixed
 * 327x156 design space scaled to the view. Every frame part, text line, button and label goes
 * through LiveCanvas under a key. Hit tests ask live.hit for the button rectangles, so drawing and
 * touch use the same areas. A button fires only when touch-down and touch-up land on it. finish
 * runs once, dismissing the dialog and reporting true for confirm, or false for cancel, a back
 * press or cancel(). The skin is closed when the view leaves its window.
 */
package org.bellaza.preview;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import java.util.function.Consumer;

final class LoginTakeoverNotice {
	final Dialog dialog;
	final LiveCanvas live;
	final Consumer<Boolean> answer;
	/**
	 * Makes sure the answer is delivered at most once, whether it comes from a touch, the cancel
	 * listener or cancel().
	 */
	boolean done;

	LoginTakeoverNotice(Activity activity, String account,
			Consumer<Boolean> answer) {
		this.answer = answer;
		live = new LiveCanvas(activity, "current-notice-takeover");
		dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		ClassicSkin skin = new ClassicSkin(activity);
		SourceLoginSkin row = new SourceLoginSkin(skin);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		View view = new View(activity) {
			// -1 for none, 0 for confirm, 1 for cancel. It picks the pressed art and must match
			// the button under touch-up.
			int pressed = -1;

			void text(Canvas c, String value, float cy, float size, int color) {
				// The key comes from the rounded baseline, so the three lines are text-35, text-60
				// and text-81. Each box spans from size units above the baseline to 5 below.
				live.draw(c, "text-" + Math.round(cy),
						new RectF(13.5f, cy - size, 313.5f, cy + 5f), value,
						"", target -> {
							paint.setColor(color);
							paint.setTextSize(size);
							// Shrink the text so it fits a 300-unit width, then center it.
							float width = paint.measureText(value);
							// Example: text 360 units wide at size 16 shrinks to about 13.3, then
							// is centred on x 163.5.
							if (width > 300f) paint.setTextSize(size * 300f / width);
							target.drawText(value, 163.5f - paint.measureText(value) / 2f,
									cy, paint);
						});
			}

			@Override
			protected void onDraw(Canvas c) {
				c.save();
				// A 654x312 view scales by 2 on both axes. The axes scale separately, so other
				// shapes stretch the design.
				c.scale((float) getWidth() / 327f,
						(float) getHeight() / 156f);
				live.legacy(c, "frame", new RectF(0, 0, 327, 156),
						target -> row.message(target, ""));
				text(c, account.isEmpty() ? "Hesabın başka cihazda açık"
						: account + " oyunda", 35, 16, 0xffffd784);
				text(c, "Diğer cihazın bağlantısı kapatılsın mı?", 60, 12, 0xffffffff);
				text(c, "O cihazın otomatik bağlantısı da durdurulur.", 81, 10,
						0xffc6c6c6);
				live.legacy(c, "confirm", new RectF(35, 103, 160, 138), target -> skin.art(
						target, pressed == 0 ? "pressed.png" : "button.png",
						new RectF(35, 103, 160, 138)));
				live.legacy(c, "cancel", new RectF(169, 103, 292, 138), target -> skin.art(
						target, pressed == 1 ? "pressed.png" : "button.png",
						new RectF(169, 103, 292, 138)));
				paint.setTextSize(13);
				paint.setColor(0xffffffff);
				live.draw(c, "confirm-label", new RectF(35, 103, 160, 138),
						"Confirm", "", target -> target.drawText("Confirm",
						97 - paint.measureText("Confirm") / 2f, 126, paint));
				live.draw(c, "cancel-label", new RectF(169, 103, 292, 138),
						"Cancel", "", target -> target.drawText("Cancel",
						230 - paint.measureText("Cancel") / 2f, 126, paint));
				live.extras(c);
				c.restore();
			}

			int hit(MotionEvent e) {
				// Converts the touch into design units, matching the scale used in onDraw.
				float x = e.getX() * 327f / getWidth();
				float y = e.getY() * 156f / getHeight();
				if (live.hit("confirm", new RectF(35, 103, 160, 138)).contains(x, y)) return 0;
				if (live.hit("cancel", new RectF(169, 103, 292, 138)).contains(x, y)) return 1;
				return -1;
			}

			@Override
			public boolean onTouchEvent(MotionEvent e) {
				if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
					pressed = hit(e);
				} else if (e.getActionMasked() == MotionEvent.ACTION_UP) {
					int hit = hit(e);
					// Requiring the same button on touch-down and touch-up lets a press be
					// abandoned by sliding off. pressed is reset afterwards so the art returns to
					// normal.
					if (hit >= 0 && hit == pressed) finish(hit == 0);
					pressed = -1;
				} else if (e.getActionMasked() == MotionEvent.ACTION_CANCEL) {
					pressed = -1;
				} else return true;
				invalidate();
				return true;
			}

			@Override
			protected void onDetachedFromWindow() {
				super.onDetachedFromWindow();
				skin.close();
			}
		};
		live.watch(view);
		view.setContentDescription((account.isEmpty() ? "Hesap" : account)
				+ " başka cihazda açık. Bağlantıyı kesmek için Confirm. Vazgeçmek için Cancel.");
		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(false);
		// A back press reaches finish(false). A dismissal from finish is already guarded by done.
		dialog.setOnCancelListener(ignored -> finish(false));
		dialog.show();
		Window window = dialog.getWindow();
		window.setWindowAnimations(0);
		window.setBackgroundDrawableResource(android.R.color.transparent);
		DisplayMetrics m = activity.getResources().getDisplayMetrics();
		float s = Math.min(m.widthPixels / 1024f,
				m.heightPixels / 540f);
		// Uses the same fit-to-1024x540 scale as the drawing code. At scale 1 the window is
		// 327x156 pixels.
		window.setLayout(Math.round(327 * s), Math.round(156 * s));
	}

	void finish(boolean confirm) {
		if (done) return;
		done = true;
		dialog.dismiss();
		answer.accept(confirm);
	}

	/**
	 * Lets callers close the prompt from outside; it is reported as a decline.
	 */
	void cancel() { finish(false); }
}
