/*
 * A full-screen View that paints loading art centered and uncropped, plus a progress bar, a status
 * label and a brand line. Each piece goes through LiveCanvas for screen "current-loading", so
 * Studio edits can move or replace it. progress only raises State.target. onDraw animates
 * State.shown toward it and stamps fullAt on reaching 100, which fullFrameShown reads. Passing one
 * State to a new instance continues the animation. failed swaps the label for an error text and
 * makes a tap run the callback, and cover hosts the view in a dialog.
 */
package org.bellaza.preview;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.io.IOException;
import java.io.InputStream;

/** Opaque loading screen painted from the bundled loading image, with a
 *  progress bar and status label on top. */
final class LoadingScreen extends View {
    /**
     * Decoded once and shared by every instance.
     */
    private static Bitmap cachedArt;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Bitmap art;
    final State state;
    /**
     * Null while loading; set only by failed, after which taps run it.
     */
    private Runnable exit;
    final LiveCanvas live;

    /** Progress state that can be shared between screen instances. */
    static final class State {
        int target;
        float shown;
        long fullAt;
        long tick;
        String message = "Y\u00fckleniyor\u2026";
    }

    String message = "Karakter haz\u0131rlan\u0131yor\u2026";
    int percent;

    LoadingScreen(Context context) {
        this(context, new State());
    }

    LoadingScreen(Context context, State state) {
        super(context);
        live = new LiveCanvas(context, "current-loading").watch(this);
        this.state = state;
        percent = state.target;
        setBackgroundColor(Color.BLACK);
        setClickable(true);
        setFocusable(true);
        // A stream that decodes to null is turned into an IOException, so the constructor fails
        // with IllegalStateException rather than keeping a null bitmap.
        if (cachedArt == null) try (InputStream in = PatchAssets.open(context, "live/ui/loading.png")) {
            cachedArt = BitmapFactory.decodeStream(in);
            if (cachedArt == null) throw new IOException("Loading g\u00f6rseli okunamad\u0131");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        art = cachedArt;
    }

    /** Shows the screen in a full-screen, untitled dialog over the activity. */
    static Dialog cover(Activity owner, LoadingScreen screen, Runnable cancel) {
        Dialog dialog = new Dialog(owner);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(screen);
        dialog.setCanceledOnTouchOutside(false);
        // Outside touches cannot cancel, so the callback runs only on other cancels such as the
        // back key.
        dialog.setOnCancelListener(ignored -> cancel.run());
        dialog.show();
        Window window = dialog.getWindow();
        // Black, undimmed, fullscreen, unanimated and full-size, so the view fully covers the
        // activity.
        window.setBackgroundDrawableResource(android.R.color.black);
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.setWindowAnimations(0);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        return dialog;
    }

    void progress(int value, String newMessage) {
        // Clamped to 100 and never lowered: with target 60, progress(40) keeps 60 and
        // progress(130) sets 100. The message is replaced in either case.
        state.target = Math.max(state.target, Math.min(100, value));
        percent = state.target;
        state.message = newMessage;
        invalidate();
    }

    /** True once the full bar has been shown for at least 120 ms. */
    boolean fullFrameShown() {
        // fullAt is stamped by onDraw; 0 means the bar has not been drawn full yet.
        return state.fullAt > 0 && SystemClock.elapsedRealtime() - state.fullAt >= 120;
    }

    void failed(String text, Runnable back) {
        message = text + "  \u00b7  Giri\u015fe d\u00f6nmek i\u00e7in dokun";
        exit = back;
        invalidate();
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        // All touches are consumed; only a release after failed runs the exit.
        if (event.getAction() == MotionEvent.ACTION_UP && exit != null)
            exit.run();
        return true;
    }

    @Override protected void onDraw(Canvas unclipped) {
        super.onDraw(unclipped);
        long now = SystemClock.elapsedRealtime();
        // The first frame advances nothing, and dt is capped at 0.1 s, so one late frame adds at
        // most 8.5 percent.
        float dt = state.tick == 0 ? 0 : Math.min(0.10f, (now - state.tick) / 1000f);
        state.tick = now;
        // Advance the shown progress toward the target at a bounded rate.
        state.shown = Math.min(state.target, state.shown + dt * 85f);
        if (state.shown >= 100 && state.fullAt == 0) state.fullAt = now;
        // Keeps requesting frames only while behind the target.
        if (state.shown < state.target) postInvalidateOnAnimation();
        float w = getWidth(), h = getHeight();
        // Fit the art inside both dimensions without cropping.
        float s = Math.min(w / art.getWidth(), h / art.getHeight());
        float dw = art.getWidth() * s, dh = art.getHeight() * s;
        float left = (w - dw) / 2f, top = (h - dh) / 2f;
        live.legacy(unclipped, "background", new RectF(left, top, left + dw, top + dh), canvas -> {
            canvas.drawBitmap(art, null, new RectF(left, top, left + dw, top + dh), paint);
        });

        // The bar spans 5 to 95 percent of the art width at 92 percent of its height, and is at
        // least 9 px tall.
        float barLeft = left + dw * 0.05f, barRight = left + dw * 0.95f;
        float barTop = top + dh * 0.92f, barHeight = Math.max(9f, h * 0.020f);
        live.legacy(unclipped, "bar-border", new RectF(barLeft - 2, barTop - 2,
                barRight + 2, barTop + barHeight + 2), canvas -> {
            paint.setColor(0xffb79657);
            canvas.drawRect(barLeft - 2, barTop - 2, barRight + 2, barTop + barHeight + 2, paint);
        });
        live.legacy(unclipped, "bar-background", new RectF(barLeft, barTop,
                barRight, barTop + barHeight), canvas -> {
            paint.setColor(0xff160e09);
            canvas.drawRect(barLeft, barTop, barRight, barTop + barHeight, paint);
        });
        // Studio draws a styled fill at full size, so it is clipped to the shown fraction of its
        // edited rect, while the legacy painter draws only the partial width itself.
        RectF fillStyle = live.rect("bar-fill", new RectF(barLeft, barTop,
                barRight, barTop + barHeight));
        int clip = unclipped.save();
        if (live.styled("bar-fill"))
            unclipped.clipRect(fillStyle.left, fillStyle.top, fillStyle.left
                    + fillStyle.width() * state.shown / 100f, fillStyle.bottom);
        live.legacy(unclipped, "bar-fill", new RectF(barLeft, barTop,
                barRight, barTop + barHeight), canvas -> {
            paint.setShader(new LinearGradient(barLeft, barTop, barLeft, barTop
                    + barHeight, 0xffff603b, 0xffc3130d, Shader.TileMode.CLAMP));
            canvas.drawRect(barLeft, barTop, barLeft + (barRight - barLeft)
                    * state.shown / 100f, barTop + barHeight, paint);
            paint.setShader(null);
        });
        // Drops the clip before the text is drawn.
        unclipped.restoreToCount(clip);
        paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        paint.setTextSize(Math.max(10, h * 0.018f));
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(0xffffffff);
        paint.setShadowLayer(2f, 1f, 1f, 0xff000000);
        // Show the current step and percentage while loading, or the failure message once an exit
        // is set.
        String text = exit == null ? state.message + "  %" + Math.round(state.shown) : message;
        float max = w * 0.92f;
        // Trims characters from the end until the text fits 92 percent of the width, keeping at
        // least one.
        for (; text.length() > 1 && paint.measureText(text) > max; text = text.substring(0, text.length() - 1));
        final String status = text;
        // The live status is passed as fallback, so bound or unkeyed label widgets still show it.
        live.draw(unclipped, "progress-label", new RectF(w * 0.04f, barTop - h * 0.060f, w * 0.96f, barTop),
                status, "", canvas -> canvas.drawText(status, w / 2f, barTop - h * 0.018f, paint));
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTextSize(Math.max(9, h * 0.016f));
        live.draw(unclipped, "brand", new RectF(barLeft, top,
                barLeft + 250f, top + h * 0.050f), "Example Preview", "",
                canvas -> canvas.drawText("Example Preview", left + dw * 0.05f,
                        top + h * 0.035f, paint));
        paint.clearShadowLayer();
        // Runs last so remaining custom nodes paint on top, and the drawn set resets for the next
        // frame.
        live.extras(unclipped);
    }
}
