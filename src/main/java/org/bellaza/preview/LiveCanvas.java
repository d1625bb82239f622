/*
 * Maps widget rectangles from fixed drawing code onto the positions edited in the Studio screen
 * for one screen id. Per widget, it either runs the original painter scaled into the edited rect
 * or lets UiStudio draw the widget itself. rect derives the edited rect from a recorded baseline,
 * and hit, visible, text and styled all read the same Screen, which draw combines. Nodes whose uid
 * starts with "custom." are interleaved by z: before paints every such node up to the current
 * widget's z, and extras paints the rest and resets the per-frame set, so extras must run once at
 * the end of every frame.
 */
package org.bellaza.preview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.View;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/** Geometry bridge from fixed source coordinates to the generated Studio canvas.
 *
    It also draws custom nodes in z order before and after the fixed source
    primitives. */
class LiveCanvas {
    final UiStudio ui;
    final String id;
    boolean automaticExtras = true;
    /**
     * Baseline per uid as left, top, width, height, read lazily from the contract's legacyRects
     * and never cleared here.
     */
    final Map<String, float[]> baseRects = new HashMap<>();
    /**
     * Custom uids already painted in the current frame; only extras clears it.
     */
    final Set<String> drawnExtras = new HashSet<>();
    /**
     * Results of styleChanged, valid only for styleScreen at styleRevision; styled empties it when
     * either changes.
     */
    final Map<String, Boolean> styleCache = new HashMap<>();
    UiStudio.Screen styleScreen;
    int styleRevision = -1;

    LiveCanvas(Context context, String id) {
        ui = UiStudio.get(context);
        this.id = id;
    }

    LiveCanvas autoExtras(boolean enabled) {
        automaticExtras = enabled;
        return this;
    }

    LiveCanvas watch(View view) {
        ui.watch(view);
        return this;
    }

    UiStudio.Screen screen() {
        return ui.screen(id);
    }

    UiStudioPanel panel() {
        return new UiStudioPanel(ui, id);
    }

    JSONObject contract() {
        return ui.index.optJSONObject("screens").optJSONObject(id);
    }

    /**
     * Returns a copy of source for unknown uids and for widgets whose current bounds still equal
     * their baseline, so unedited widgets keep exact source geometry. Otherwise the edited offset
     * and size are scaled by source size over baseline size. Example: baseline 100,50,200,40 and
     * source (10,5)-(110,25) give sx = sy = 0.5; current left 120, top 50, size 200x40 yield
     * (20,5)-(120,25). Without a baseline the Screen bounds are returned unchanged.
     */
    RectF rect(String uid, RectF source) {
        UiStudio.Screen screen = screen();
        UiStudio.Widget widget = screen.nodes.get(uid);
        if (widget == null)
            return new RectF(source);
        JSONObject baseline = contract().optJSONObject("legacyRects");
        float[] base = baseRects.get(uid);
        if (base == null && baseline != null && baseline.has(uid)) {
            base = UiStudio.array(baseline, uid, source.left, source.top, source.width(), source.height());
            // Cached so the contract is consulted once per uid for this canvas.
            baseRects.put(uid, base);
        }
        RectF current = screen.bounds(widget, screen.width, screen.height);
        if (base == null)
            return current;
        if (current.left == base[0] && current.top == base[1] && current.width() == base[2] && current.height() == base[3])
            return new RectF(source);
        // A zero baseline size falls back to scale 1 instead of dividing by zero.
        float sx = base[2] == 0 ? 1 : source.width() / base[2];
        float sy = base[3] == 0 ? 1 : source.height() / base[3];
        return new RectF(source.left + (current.left - base[0]) * sx,
                source.top + (current.top - base[1]) * sy,
                source.left + (current.left - base[0]) * sx + current.width() * sx,
                source.top + (current.top - base[1]) * sy + current.height() * sy);
    }

    /**
     * Hidden widgets get an empty rect so nothing can match them.
     */
    RectF hit(String uid, RectF source) {
        if (!visible(uid))
            return new RectF();
        RectF target = rect(uid, source);
        UiStudio.Widget widget = screen().nodes.get(uid);
        if (widget == null)
            return target;
        // widget.hit is relative to widget.box, so it is scaled by target size over box size.
        // Example: box width 200 drawn 100 wide gives sx 0.5, and hit x 10, width 180 becomes
        // target.left + 5 to target.left + 95.
        float sx = widget.box[2] == 0 ? 1 : target.width() / widget.box[2];
        float sy = widget.box[3] == 0 ? 1 : target.height() / widget.box[3];
        return new RectF(target.left + widget.hit[0] * sx, target.top + widget.hit[1] * sy,
                target.left + (widget.hit[0] + widget.hit[2]) * sx,
                target.top + (widget.hit[1] + widget.hit[3]) * sy);
    }

    boolean visible(String uid) {
        UiStudio.Screen screen = screen();
        UiStudio.Widget widget = screen.nodes.get(uid);
        return widget == null || screen.visible(widget);
    }

    String text(String uid, String fallback) {
        UiStudio.Screen screen = screen();
        UiStudio.Widget widget = screen.nodes.get(uid);
        // Studio text is used only for known, unbound widgets that have a text key; every other
        // case keeps the caller's fallback.
        return widget == null || !widget.binding.isEmpty() || widget.textKey.isEmpty() ? fallback : screen.text(widget);
    }

    boolean styled(String uid) {
        // Memoized per screen object and revision, so the full property comparison reruns only
        // after an edit bumps the revision.
        if (styleScreen != screen() || styleRevision != screen().revision) {
            styleCache.clear();
            styleScreen = screen();
            styleRevision = screen().revision;
        }
        Boolean cached = styleCache.get(uid);
        if (cached != null)
            return cached;
        boolean changed = styleChanged(uid);
        styleCache.put(uid, changed);
        return changed;
    }

    /**
     * Without recorded defaults for the uid, a widget is never treated as restyled. Values are
     * compared as strings, so a key missing on both sides matches.
     */
    boolean styleChanged(String uid) {
        UiStudio.Widget widget = screen().nodes.get(uid);
        JSONObject defaults = contract().optJSONObject("legacyDefaults");
        JSONObject expected = defaults == null ? null : defaults.optJSONObject(uid);
        if (widget == null || expected == null)
            return false;
        // A bundled font always counts as a style change.
        if (StudioFonts.bundled(widget.font))
            return true;
        // Any style property that differs from the recorded source default
        // means the widget is drawn by Studio instead of the fixed source.
        for (String key : new String[] { "sprite", "states", "shape", "font", "fontSize",
                "fontWeight", "color", "textAlign", "textVertical", "overflow", "shadow",
                "textRect", "stateColors" })
            if (!String.valueOf(widget.source.opt(key)).equals(String.valueOf(expected.opt(key))))
                return true;
        // A text that differs from the recorded default text also counts, but only for widgets
        // with a text key.
        JSONObject defaultTexts = contract().optJSONObject("legacyTexts");
        return !widget.textKey.isEmpty() && defaultTexts != null
                && !screen().text(widget).equals(defaultTexts.optString(widget.textKey));
    }

    /**
     * An explicit stateColors entry wins. Any other named state except "self" keeps
     * originalFallback. For the empty state or "self", widget.color is used only when the source
     * has a color that differs, ignoring case, from the recorded default.
     */
    int roleColor(String uid, UiStudio.Widget widget, String state, int originalFallback) {
        Integer mapped = widget.stateColors.get(state);
        if (mapped != null)
            return mapped;
        if (!state.isEmpty() && !state.equals("self"))
            return originalFallback;
        JSONObject defaults = contract().optJSONObject("legacyDefaults");
        JSONObject expected = defaults == null ? null : defaults.optJSONObject(uid);
        String current = widget.source.optString("color", "");
        return !current.isEmpty() && expected != null && !current.equalsIgnoreCase(expected.optString("color", ""))
                ? widget.color : originalFallback;
    }

    /** Draws the fixed source painter, or the Studio widget instead when its
        style differs from the recorded source defaults. */
    void legacy(Canvas canvas, String uid, RectF source, Painter painter) {
        draw(canvas, uid, source, null, "", painter);
    }

    void draw(Canvas canvas, String uid, RectF source, String fallback, String state, Painter painter) {
        draw(canvas, uid, source, fallback, state, null, painter);
    }

    void draw(Canvas canvas, String uid, RectF source, String fallback, String state, Integer fallbackColor, Painter painter) {
        // Custom extras below this widget are painted first, even when the widget itself turns out
        // hidden.
        before(canvas, uid);
        if (!visible(uid))
            return;
        RectF target = rect(uid, source);
        UiStudio.Screen screen = screen();
        UiStudio.Widget widget = screen.nodes.get(uid);
        // With fallbackColor, the shape, the state sprite or default sprite, and the label (in
        // textRect offset from target) are drawn directly; otherwise UiStudio draws the whole
        // widget, getting null text when fallback is null.
        if (widget != null && styled(uid)) {
            if (fallbackColor != null) {
                int color = roleColor(uid, widget, state, fallbackColor);
                ui.shape(canvas, widget.shape, target);
                ui.image(canvas, widget.states.containsKey(state) ? widget.states.get(state) : widget.sprite, target);
                float[] rect = widget.textRect;
                ui.label(canvas, widget, fallback == null ? screen.text(widget) : text(uid, fallback),
                        new RectF(target.left + rect[0], target.top + rect[1],
                                target.left + rect[0] + rect[2], target.top + rect[1] + rect[3]), color);
            } else {
                ui.draw(canvas, screen, widget, target, fallback == null ? null : text(uid, fallback), state, widget.color);
            }
            return;
        }
        // Scale the fixed source painter into the edited rect.
        if (source.width() == 0 || source.height() == 0)
            return;
        // The three steps map source onto target. Example: source (10,10)-(110,60) into
        // (20,20)-(220,120) scales by 2, and point (10,10) lands at (20,20). restoreToCount sits
        // in finally so a throwing painter cannot leak the transform.
        int save = canvas.save();
        canvas.translate(target.left, target.top);
        canvas.scale(target.width() / source.width(), target.height() / source.height());
        canvas.translate(-source.left, -source.top);
        try {
            painter.draw(canvas);
        } finally {
            canvas.restoreToCount(save);
        }
    }

    void before(Canvas canvas, String uid) {
        // Does nothing when automatic extras are off or the uid has no widget.
        if (!automaticExtras)
            return;
        UiStudio.Widget widget = screen().nodes.get(uid);
        if (widget != null)
            extrasThrough(canvas, widget.z);
    }

    void extrasThrough(Canvas canvas, int z) {
        UiStudio.Screen screen = screen();
        // drawnExtras.add returns false for nodes already painted, so each custom node is drawn at
        // most once per frame, in list order.
        for (UiStudio.Widget widget : screen.widgets)
            if (widget.uid.startsWith("custom.") && widget.z <= z && drawnExtras.add(widget.uid))
                ui.draw(canvas, screen, widget, screen.bounds(widget, screen.width, screen.height), null, "", widget.color);
    }

    void extras(Canvas canvas) {
        // Paints every remaining custom node regardless of z, then empties the set for the next
        // frame.
        extrasThrough(canvas, Integer.MAX_VALUE);
        drawnExtras.clear();
    }

    int extraHit(float x, float y) {
        UiStudio.Screen screen = screen();
        // Scans back to front, so the node latest in the list wins. Nodes with action 0 are
        // skipped, and 0 is returned when nothing matches.
        for (int i = screen.widgets.size() - 1; i >= 0; i--) {
            UiStudio.Widget widget = screen.widgets.get(i);
            if (widget.uid.startsWith("custom.") && widget.action != 0 && screen.visible(widget)
                    && screen.hit(widget, screen.width, screen.height).contains(x, y))
                return widget.action;
        }
        return 0;
    }

    interface Painter {
        void draw(Canvas canvas);
    }
}
