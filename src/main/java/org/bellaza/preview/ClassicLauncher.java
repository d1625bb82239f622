/*
 * Lays out and paints a launcher screen whose status text, progress bar and four buttons are
 * placed in a fixed 1280x780 design space and scaled to the real view size. place records each
 * child's design rectangle and an id derived from its position. onMeasure and onLayout pass that
 * rectangle through live.rect before scaling it, and live also decides each child's visibility.
 * failure, dataFailure and checking switch the nested Bar between its failure text and progress
 * fill, and each one disables Start through setReady. Bar and the Metal button background both
 * draw their raised look with the shared bevel helper.
 */
package org.bellaza.preview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;

final class ClassicLauncher extends FrameLayout {
    private final Bitmap art;
    private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Design-space rectangle for each child; the LinkedHashMap keeps insertion order, so children
     * are measured and laid out in the order they were placed.
     */
    private final Map<View, RectF> positions = new LinkedHashMap<>();
    /**
     * Id of each child, built by place; onMeasure and onLayout use it to look up overrides in
     * live.
     */
    final Map<View, String> ids = new LinkedHashMap<>();
    final LiveCanvas live;
    final TextView status;
    final ClassicLauncher.Bar progress;
    final Button start;
    final Button home;
    final Button option;
    final Button close;

    ClassicLauncher(Context context, ClassicSkin skin) {
        super(context);
        live = new LiveCanvas(context, "current-launcher").watch(this);
        art = skin.image("classic-launcher.jpg");
        setWillNotDraw(false);
        status = new TextView(context);
        status.setTextColor(0xffffffff);
        status.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        status.setSingleLine(true);
        status.setEllipsize(TextUtils.TruncateAt.END);
        status.setShadowLayer(2f, 1f, 1f, 0xff000000);
        status.setTypeface(Typeface.create("serif", Typeface.BOLD));
        // Coordinates are design-space units, not pixels; onMeasure and onLayout scale them.
        place(status, 538f, 561f, 698f, 41f);
        progress = new ClassicLauncher.Bar(context);
        progress.setMax(1000);
        place(progress, 538f, 608f, 698f, 39f);
        start = button("Start", 536, 664, 224, 62);
        home = button("HomePage", 774, 664, 224, 62);
        option = button("Option", 1012, 664, 224, 62);
        close = button("×", 1202, 27, 52, 42);
        close.setContentDescription("Launcher'ı kapat");
        // Start begins disabled, so it can't be pressed until a caller passes true.
        setReady(false);
    }

    /**
     * Ids are built from the rounded x and y only, so two controls placed at the same origin would
     * share one id and one map entry in ids. For status the id is "control-538-561".
     */
    private void place(View view, float x, float y, float width, float height) {
        positions.put(view, new RectF(x, y, x + width, y + height));
        String id = "control-" + Math.round(x) + "-" + Math.round(y);
        ids.put(view, id);
        // Buttons already carry a Metal background when they get here, so theirs is always
        // wrapped; a view with no background is left unwrapped.
        if (view.getBackground() != null)
            view.setBackground(new CurrentNativeCanvas.Background(live, id, view.getBackground()));
        // The 1x1 params don't set the final size, because onMeasure measures every child with
        // EXACTLY specs from its scaled box.
        addView(view, new LayoutParams(1, 1));
    }

    private Button button(String label, int x, int y, int width, int height) {
        Button button = new Button(getContext());
        button.setText(label);
        button.setAllCaps(false);
        button.setPadding(0, 0, 0, 0);
        button.setMinWidth(0);
        button.setMinHeight(0);
        button.setIncludeFontPadding(false);
        button.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        button.setTextColor(0xffffffff);
        button.setShadowLayer(2f, 1f, 1f, 0xff000000);
        // Set before place so that place finds a background and wraps it.
        button.setBackground(new ClassicLauncher.Metal());
        place(button, x, y, width, height);
        return button;
    }

    void setReady(boolean ready) {
        start.setEnabled(ready);
        // The activated state is what makes Metal draw the bright active gradient on Start.
        start.setActivated(ready);
        start.setAlpha(1f);
        start.invalidate();
    }

    /**
     * Shows "Connection failed" in the bar and moves the retry hint into status; dataFailure
     * differs only in its texts.
     */
    void failure() {
        progress.failed = true;
        progress.failureText = "Connection failed";
        progress.invalidate();
        setReady(false);
        status.setText("Yeniden denemek için bara dokun.");
        progress.setContentDescription("Connection failed. Yeniden denemek için dokun.");
    }

    void dataFailure() {
        progress.failed = true;
        progress.failureText = "Loading failed";
        progress.invalidate();
        setReady(false);
        status.setText("Veriler hazırlanamadı. Yeniden denemek için bara dokun.");
        progress.setContentDescription("Loading failed. Yeniden denemek için dokun.");
    }

    /**
     * Clears the failure flag so Bar draws the progress fill again; Start stays disabled until
     * setReady(true).
     */
    void checking() {
        progress.failed = false;
        progress.invalidate();
        setReady(false);
        progress.setContentDescription("Patch indirme ilerlemesi");
    }

    // Children are positioned in a 1280x780 design space scaled to the view size.
    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // The sizes given by the specs are used as they are, whatever their mode.
        int width = MeasureSpec.getSize(widthSpec);
        int height = MeasureSpec.getSize(heightSpec);
        setMeasuredDimension(width, height);
        float scaleX = width / 1280f;
        float scaleY = height / 780f;
        // Text scales by the smaller axis so fonts don't stretch. For a 1920x1170 view both scales
        // are 1.5, so Start measures 336x93 and its text is 29 × 1.5 = 43.5 px; at 1280x1560 the
        // text scale stays 1.
        float textScale = Math.min(scaleX, scaleY);
        for (Map.Entry<View, RectF> entry : positions.entrySet()) {
            RectF box = live.rect(ids.get(entry.getKey()), entry.getValue());
            // A child hidden by live becomes GONE but is still measured and laid out.
            entry.getKey().setVisibility(live.visible(ids.get(entry.getKey())) ? VISIBLE : GONE);
            entry.getKey().measure(
                    MeasureSpec.makeMeasureSpec(Math.round(box.width() * scaleX),
                            MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.round(box.height() * scaleY),
                            MeasureSpec.EXACTLY));
            if (entry.getKey() instanceof TextView)
                ((TextView)entry.getKey()).setTextSize(0,
                        (entry.getKey() == status ? 25f : 29f) * textScale);
            // Called after the default size is set, so values applied here for the id can replace
            // it.
            CurrentNativeCanvas.applyText(entry.getKey(), live, ids.get(entry.getKey()), textScale);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        float scaleX = getWidth() / 1280f;
        float scaleY = getHeight() / 780f;
        for (Map.Entry<View, RectF> entry : positions.entrySet()) {
            // Uses the same live.rect lookup as onMeasure, so the layout box matches the measured
            // size.
            RectF box = live.rect(ids.get(entry.getKey()), entry.getValue());
            entry.getKey().layout(Math.round(box.left * scaleX), Math.round(box.top * scaleY),
                    Math.round(box.right * scaleX), Math.round(box.bottom * scaleY));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        // Scales the canvas so the drawing below can use design coordinates directly.
        canvas.scale(getWidth() / 1280f, getHeight() / 780f);
        if (art != null) {
            live.legacy(canvas, "background", new RectF(0, 0, 1280, 780),
                    target -> target.drawBitmap(art, null, new RectF(0, 0, 1280, 780), ink));
            // Stretches the 14-unit strip of art at y 553–567 over the 37-unit area at y 567–604,
            // behind the status text.
            live.legacy(canvas, "status-cover", new RectF(835, 567, 1238, 604),
                    target -> target.drawBitmap(art, new Rect(835, 553, 1238, 567),
                            new RectF(835, 567, 1238, 604), ink));
        } else {
            // With no art image, a flat dark fill is drawn instead.
            canvas.drawColor(0xff170b0b);
        }
        live.extras(canvas);
        // The canvas scale is undone before children draw.
        canvas.restore();
    }

    /**
     * Draws four nested rectangles, each inset by width: a dark border, a light line, a vertical
     * gradient, then an inner gradient whose colours depend on active. For a 62-unit-high button,
     * width = 62 × 0.07 = 4.34; the max keeps it at least 1 px on short rectangles.
     */
    private static void bevel(Canvas canvas, Paint paint, RectF rect, boolean active) {
        float width = Math.max(1f, rect.height() * 0.07f);
        paint.setColor(0xff30201b);
        canvas.drawRect(rect, paint);
        paint.setColor(0xffe7ddbf);
        canvas.drawRect(rect.left + width, rect.top + width, rect.right - width,
                rect.bottom - width, paint);
        paint.setShader(new LinearGradient(0, rect.top + width * 2, 0,
                rect.bottom - width * 2, new int[] {0xff837768, 0xffede3c8, 0xff503126},
                null, Shader.TileMode.CLAMP));
        canvas.drawRect(rect.left + width * 2, rect.top + width * 2, rect.right - width * 2,
                rect.bottom - width * 2, paint);
        paint.setShader(null);
        paint.setShader(new LinearGradient(0, rect.top + width * 3, 0,
                rect.bottom - width * 3,
                active ? new int[] {0xffffbbc8, 0xffd77388, 0xfff7c0cc}
                        : new int[] {0xff9e4e50, 0xff4e151a, 0xff6b252a},
                null, Shader.TileMode.CLAMP));
        canvas.drawRect(rect.left + width * 3, rect.top + width * 3, rect.right - width * 3,
                rect.bottom - width * 3, paint);
        // The shader is cleared because the Paint is shared with the caller's later drawing.
        paint.setShader(null);
    }

    /**
     * Progress bar that ignores the platform drawable and paints its own bevelled frame, dark
     * trough and gradient fill, or failure text while failed is set.
     */
    static final class Bar extends ProgressBar {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final LiveCanvas live;
        boolean failed;
        String failureText = "Connection failed";

        Bar(Context context) {
            super(context, null, android.R.attr.progressBarStyleHorizontal);
            live = new LiveCanvas(context, "current-launcher-progress").watch(this);
            setPadding(0, 0, 0, 0);
            setIndeterminate(false);
            // With no progress drawable, all painting comes from onDraw below.
            setProgressDrawable(null);
        }

        @Override
        protected synchronized void onDraw(Canvas canvas) {
            float width = getWidth();
            float height = getHeight();
            // For a 39 px bar, padding = 2.925, so the trough is inset by 5.85 px on each side.
            float padding = Math.max(1f, height * 0.075f);
            live.legacy(canvas, "frame", new RectF(0, 0, width, height),
                    target -> bevel(target, paint, new RectF(0, 0, width, height), false));
            live.legacy(canvas, "background",
                    new RectF(padding * 2, padding * 2, width - padding * 2, height - padding * 2),
                    target -> {
                paint.setColor(0xff230b0b);
                target.drawRect(padding * 2, padding * 2, width - padding * 2, height - padding * 2,
                        paint);
            });
            // In failure mode the fill is skipped entirely and only the text and extras are drawn.
            if (failed) {
                live.draw(canvas, "failure", new RectF(0, 0, width, height), failureText, "", target -> {
                    paint.setColor(0xffffffff);
                    paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
                    paint.setTextSize(height * .64f);
                    paint.setTextAlign(Paint.Align.CENTER);
                    paint.setShadowLayer(2f, 1f, 1f, 0xff000000);
                    target.drawText(failureText, width / 2,
                            height / 2 - (paint.ascent() + paint.descent()) / 2, paint);
                    paint.clearShadowLayer();
                });
                extras(canvas, width, height);
                return;
            }
            // Right edge of the fill in pixels: at progress 500 of 1000 on a 698 px bar, 5.85 +
            // 686.3 × 0.5 ≈ 349. The max guards against dividing by zero when max is 0.
            float fillWidth = padding * 2 + (width - padding * 4)
                    * getProgress() / Math.max(1f, getMax());
            RectF fill = new RectF(padding * 2, padding * 2,
                    width - padding * 2, height - padding * 2);
            RectF fillBox = live.rect("fill", fill);
            int save = canvas.save();
            // When the fill is styled, the fill width comes from a clip on the styled box, at the
            // same progress fraction, not from fillWidth.
            if (live.styled("fill"))
                canvas.clipRect(fillBox.left, fillBox.top,
                        fillBox.left + fillBox.width() * getProgress()
                                / Math.max(1f, getMax()), fillBox.bottom);
            live.legacy(canvas, "fill", fill, target -> {
                paint.setShader(new LinearGradient(0, padding * 2, 0, height - padding * 2,
                        new int[] {0xffffc3cd, 0xffcf5669, 0xffe18998, 0xff9a2637},
                        new float[] {0f, .38f, .70f, 1f}, Shader.TileMode.CLAMP));
                target.drawRect(padding * 2, padding * 2, fillWidth,
                        height - padding * 2, paint);
                paint.setShader(null);
            });
            // Drops the clip before extras are drawn, so it can't cut them off.
            canvas.restoreToCount(save);
            extras(canvas, width, height);
        }

        // Extras are authored against the bar's 698x39 design size.
        private void extras(Canvas canvas, float width, float height) {
            int save = canvas.save();
            // At 1396x78 px the scale is 2 on both axes.
            canvas.scale(width / 698f, height / 39f);
            live.extras(canvas);
            canvas.restoreToCount(save);
        }
    }

    /**
     * Button background that redraws on every state change and uses the bright bevel while the
     * button is pressed or activated.
     */
    private static final class Metal extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        @Override
        public boolean isStateful() {
            // Returning true makes the view pass its state changes to onStateChange.
            return true;
        }

        @Override
        protected boolean onStateChange(int[] state) {
            // Returning true tells the view the look changed, so the press state shows at once.
            invalidateSelf();
            return true;
        }

        @Override
        public void draw(Canvas canvas) {
            boolean active = false;
            for (int item : getState())
                active |= item == android.R.attr.state_pressed
                        || item == android.R.attr.state_activated;
            bevel(canvas, paint, new RectF(getBounds()), active);
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter filter) {
        }

        @Override
        public int getOpacity() {
            // Reported as opaque because bevel fills its whole bounds.
            return PixelFormat.OPAQUE;
        }
    }
}
