/*
 * A FrameLayout whose native child views are placed in a fixed design space of designWidth by
 * designHeight units. put records each child's design rect under a uid, and every measure and
 * layout pass runs that rect through live.rect, so a Studio layout can move, resize or hide the
 * child. The design space is scaled uniformly to fit the view: with fit 2 it is centred
 * (letterboxed), otherwise anchored at the top left. Background and applyText let Studio restyle
 * a native view's background and text wherever such a view is shown.
 */
package org.bellaza.preview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;

class CurrentNativeCanvas extends FrameLayout {
    final LiveCanvas live;
    final float designWidth, designHeight;
    final int fit;
    /** Design rect of each placed child, in placing order. */
    final Map<View, RectF> design = new LinkedHashMap<>();
    final Map<View, String> ids = new LinkedHashMap<>();

    CurrentNativeCanvas(Context context, String screen, float designWidth, float designHeight, int fit) {
        super(context);
        live = new LiveCanvas(context, screen).watch(this);
        this.designWidth = designWidth;
        this.designHeight = designHeight;
        this.fit = fit;
    }

    void put(View view, String uid, float x, float y, float width, float height) {
        design.put(view, new RectF(x, y, x + width, y + height));
        ids.put(view, uid);
        addView(view, new LayoutParams(Math.round(width), Math.round(height)));
    }

    /** Records the new design rect of a child that the caller has moved. */
    void baseline(View view, RectF rect) {
        design.put(view, new RectF(rect));
        requestLayout();
    }

    float scale() {
        return Math.min(getWidth() / designWidth, getHeight() / designHeight);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec), height = MeasureSpec.getSize(heightSpec);
        setMeasuredDimension(width, height);
        float scale = Math.min(width / designWidth, height / designHeight);
        for (Map.Entry<View, RectF> entry : design.entrySet()) {
            String uid = ids.get(entry.getKey());
            RectF box = live.rect(uid, entry.getValue());
            entry.getKey().setVisibility(live.visible(uid) ? VISIBLE : GONE);
            entry.getKey().measure(MeasureSpec.makeMeasureSpec(Math.round(box.width() * scale), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.round(box.height() * scale), MeasureSpec.EXACTLY));
            applyText(entry.getKey(), live, uid, scale);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        float scale = scale();
        float x = fit == 2 ? (getWidth() - designWidth * scale) / 2 : 0;
        float y = fit == 2 ? (getHeight() - designHeight * scale) / 2 : 0;
        for (Map.Entry<View, RectF> entry : design.entrySet()) {
            RectF box = live.rect(ids.get(entry.getKey()), entry.getValue());
            entry.getKey().layout(Math.round(x + box.left * scale), Math.round(y + box.top * scale),
                    Math.round(x + box.right * scale), Math.round(y + box.bottom * scale));
        }
    }

    /**
     * Applies the Studio text, and for a restyled widget its size (design units times
     * pxPerDesignUnit), colour and font, to a TextView or to the TextViews inside a Spinner.
     */
    static void applyText(View view, LiveCanvas live, String uid, float pxPerDesignUnit) {
        if (view instanceof Spinner) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                applyText(((ViewGroup) view).getChildAt(i), live, uid, pxPerDesignUnit);
            return;
        }
        UiStudio.Widget widget = live.screen().nodes.get(uid);
        if (!(view instanceof TextView) || widget == null)
            return;
        TextView text = (TextView) view;
        String value = live.text(uid, null);
        if (value != null && !value.contentEquals(text.getText()))
            text.setText(value);
        if (!live.styled(uid))
            return;
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, widget.fontSize * pxPerDesignUnit);
        text.setTextColor(widget.color);
        text.setTypeface(StudioFonts.get(view.getContext(), widget.font, widget.fontWeight));
    }

    /**
     * A view background that shows the Studio look of uid when that widget is restyled, and the
     * original drawable otherwise. The view keeps drawing its own text.
     */
    static final class Background extends Drawable {
        final LiveCanvas live;
        final String uid;
        final Drawable original;

        Background(LiveCanvas live, String uid, Drawable original) {
            this.live = live;
            this.uid = uid;
            this.original = original;
        }

        @Override
        public void draw(Canvas canvas) {
            UiStudio.Screen screen = live.screen();
            UiStudio.Widget widget = screen.nodes.get(uid);
            if (widget == null || !live.styled(uid)) {
                original.draw(canvas);
                return;
            }
            String state = "";
            for (int item : getState())
                if (item == android.R.attr.state_pressed) state = "pressed";
                else if (state.isEmpty() && (item == android.R.attr.state_selected
                        || item == android.R.attr.state_activated)) state = "selected";
            live.ui.draw(canvas, screen, widget, new RectF(getBounds()), "", state, widget.color);
        }

        @Override
        protected void onBoundsChange(Rect bounds) {
            original.setBounds(bounds);
        }

        @Override
        public boolean isStateful() {
            return true;
        }

        @Override
        protected boolean onStateChange(int[] state) {
            original.setState(state);
            invalidateSelf();
            return true;
        }

        @Override
        public boolean getPadding(Rect padding) {
            return original.getPadding(padding);
        }

        @Override
        public void setAlpha(int alpha) {
            original.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter filter) {
            original.setColorFilter(filter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
