/*
 * Shows an untitled, undimmed "Connecting. Please wait." dialog drawn by a LiveCanvas in a 327x156
 * design space. The frame and message can be overridden per uid and fall back to the login skin.
 * Cancelling the dialog runs the caller's callback. The window is sized to keep the design's
 * aspect ratio at a scale fitted to the screen.
 */
package org.bellaza.preview;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

final class ConnectionNotice {
    static Dialog show(Activity activity, Runnable cancel) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LiveCanvas live = new LiveCanvas(activity, "current-notice-connecting");
        ClassicSkin skin = new ClassicSkin(activity);
        SourceLoginSkin source = new SourceLoginSkin(skin);
        View view = new View(activity) {
            @Override protected void onDraw(Canvas canvas) {
                canvas.save();
                // Maps the design space onto the view. live.extras is drawn last, so extra
                // elements sit on top of the frame and message.
                canvas.scale(getWidth() / 327f, getHeight() / 156f);
                live.legacy(canvas, "frame", new RectF(0, 0, 327, 156),
                        layer -> source.message(layer, ""));
                RectF text = new RectF(12, 30, 315, 125);
                live.draw(canvas, "message", text, "Connecting. Please wait.", "",
                        layer -> source.messageText(layer, "Connecting. Please wait."));
                live.extras(canvas);
                canvas.restore();
            }

            @Override protected void onDetachedFromWindow() {
                super.onDetachedFromWindow();
                // The skin is closed when the view leaves the window, which ties its lifetime to
                // the dialog.
                skin.close();
            }
        };
        // Watching the view lets the live screen trigger redraws when it changes.
        live.watch(view);
        view.setContentDescription("Connecting. Please wait.");
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(false);
        // Outside touches cannot dismiss the dialog, but a cancel such as the back key runs the
        // callback.
        dialog.setOnCancelListener(ignored -> cancel.run());
        dialog.show();
        Window window = dialog.getWindow();
        window.setWindowAnimations(0);
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Fits a 1024x540 reference screen. For example, a 2048x1080 display gives a scale of
        // min(2, 2) = 2 and a 654x312 window.
        float scale = Math.min(metrics.widthPixels / 1024f, metrics.heightPixels / 540f);
        window.setLayout(Math.round(327 * scale), Math.round(156 * scale));
        return dialog;
    }
}
