/*
 * Rewrites a JSON layout snapshot so each node known to the Studio screen carries its edited
 * region, original region, hit region, hidden flag, sprite and text. Node uids come from the
 * prefix plus child indices, e.g. prefix "p" gives "p.0" and then "p.0.2". Snapshot units map to
 * canvas coordinates as tx + x * sx and ty + y * sy, and every value sent through LiveCanvas is
 * converted out and back with this mapping. apply caches its result, and same tells a caller
 * whether this instance still fits its arguments and the UiStudio generation captured at
 * construction.
 */
package org.bellaza.preview;

import android.graphics.Canvas;
import android.graphics.RectF;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Maps Studio geometry and graphics back into a fixed source snapshot.
 *
    Custom nodes are drawn separately by LiveCanvas. This bridge only
    transforms the fixed tree and records its Studio UIDs. */
final class LiveSource {
    final LiveCanvas canvas;
    final String layout;
    final float tx;
    final float ty;
    final float sx;
    final float sy;
    final String prefix;
    /**
     * Captured once; when UiStudio reports a different generation, same returns false.
     */
    final int generation;
    /**
     * Set by the first apply; later calls return it and ignore their argument.
     */
    JSONObject mapped;

    LiveSource(LiveCanvas canvas, String layout, float sx, float sy, float tx, float ty, String prefix) {
        this.canvas = canvas;
        this.layout = layout;
        this.sx = sx;
        this.sy = sy;
        this.tx = tx;
        this.ty = ty;
        this.prefix = prefix;
        generation = canvas.ui.generation();
    }

    boolean same(LiveCanvas otherCanvas, String otherLayout, float otherSx, float otherSy, float otherTx, float otherTy, String otherPrefix) {
        return canvas == otherCanvas && layout.equals(otherLayout) && sx == otherSx && sy == otherSy
                && tx == otherTx && ty == otherTy && prefix.equals(otherPrefix)
                && generation == canvas.ui.generation();
    }

    JSONObject apply(JSONObject source) {
        if (mapped != null)
            return mapped;
        try {
            // Deep copy through a string round trip, so the caller's tree is never modified.
            // JSONException is rethrown unchecked.
            mapped = new JSONObject(source.toString());
            JSONArray children = mapped.optJSONArray("children");
            if (children != null)
                for (int i = 0; i < children.length(); i++)
                    walk(children.getJSONObject(i), prefix + "." + i);
            return mapped;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A node with a widget is rewritten, and only a button's direct children are adjusted below
     * it. Nodes without a widget are skipped but their children are walked with index-extended
     * uids.
     */
    void walk(JSONObject node, String uid) throws JSONException {
        UiStudio.Widget widget = canvas.screen().nodes.get(uid);
        RectF region = NpcUiSource.rect(node);
        if (widget != null) {
            RectF from = new RectF(tx + region.left * sx, ty + region.top * sy,
                    tx + region.right * sx, ty + region.bottom * sy);
            RectF to = canvas.rect(uid, from);
            // When LiveCanvas returns the rect unchanged, the original region is kept exactly
            // rather than converted back, which avoids float drift.
            RectF edited = to.equals(from) ? new RectF(region)
                    : new RectF((to.left - tx) / sx, (to.top - ty) / sy, (to.right - tx) / sx, (to.bottom - ty) / sy);
            node.put("studioUid", uid);
            // The old region is copied before put replaces it.
            node.put("studioSourceRegion", node.optJSONObject("region"));
            put(node, edited);
            node.put("studioHidden", !canvas.visible(uid));
            RectF hit = canvas.hit(uid, from);
            node.put("studioHitRegion", new JSONArray(new float[] { (hit.left - tx) / sx, (hit.top - ty) / sy,
                    (hit.right - tx) / sx, (hit.bottom - ty) / sy }));
            if (node.optString("type").equals("button")) {
                JSONArray children = node.optJSONArray("children");
                if (children != null)
                    for (int i = 0; i < children.length(); i++) {
                        JSONObject content = children.getJSONObject(i);
                        RectF child = NpcUiSource.rect(content);
                        // Button contents move with the button: region width 100 edited to 150
                        // gives childSx 1.5, so a child 10 units from the left edge ends 15 units
                        // from the edited left edge.
                        float childSx = region.width() == 0 ? 1 : edited.width() / region.width();
                        float childSy = region.height() == 0 ? 1 : edited.height() / region.height();
                        put(content, new RectF(edited.left + (child.left - region.left) * childSx,
                                edited.top + (child.top - region.top) * childSy,
                                edited.left + (child.right - region.left) * childSx,
                                edited.top + (child.bottom - region.top) * childSy));
                        // reserved 0 takes the default sprite, 1 pressed, 2 disabled, anything
                        // else selected. A missing state entry gives null, which leaves the node's
                        // texture untouched.
                        int state = content.optInt("reserved");
                        sprite(content, state == 0 ? widget.sprite : widget.states.get(
                                state == 1 ? "pressed" : state == 2 ? "disabled" : "selected"));
                    }
            } else {
                sprite(node, widget.sprite);
            }
            if (!widget.textKey.isEmpty()) {
                // Text, font size and color are written only for widgets with a text key.
                node.put("text", canvas.text(uid, node.optString("text")));
                node.put("studioFontSize", widget.fontSize);
                node.put("studioColor", widget.color);
            }
            return;
        }
        JSONArray children = node.optJSONArray("children");
        if (children != null)
            for (int i = 0; i < children.length(); i++)
                walk(children.getJSONObject(i), uid + "." + i);
    }

    /**
     * The incoming canvas draws in snapshot units, so the inverse transform is applied for
     * LiveCanvas extras, which are placed in canvas coordinates.
     */
    void before(Canvas canvas, String uid) {
        int save = canvas.save();
        canvas.scale(1 / sx, 1 / sy);
        canvas.translate(-tx, -ty);
        this.canvas.before(canvas, uid);
        canvas.restoreToCount(save);
    }

    /**
     * Returns false, leaving normal drawing to the caller, for nodes without a uid, unstyled or
     * unknown widgets, and "area" widgets. before still runs in every case where a uid exists.
     */
    boolean styledDraw(Canvas canvas, JSONObject node, float screenX, float screenY, boolean pressed) {
        String uid = node.optString("studioUid");
        if (uid.isEmpty())
            return false;
        before(canvas, uid);
        if (!this.canvas.styled(uid))
            return false;
        UiStudio.Widget widget = this.canvas.screen().nodes.get(uid);
        if (widget == null || widget.kind.equals("area"))
            return false;
        int save = canvas.save();
        canvas.scale(1 / sx, 1 / sy);
        canvas.translate(-tx, -ty);
        RectF region = NpcUiSource.rect(node);
        RectF target = new RectF(tx + region.left * sx, ty + region.top * sy,
                tx + region.right * sx, ty + region.bottom * sy);
        // The pressed state is used only while pressed and the point lies inside the node's
        // region.
        String state = pressed && NpcUiSource.rect(node).contains(screenX, screenY) ? "pressed" : "";
        this.canvas.ui.draw(canvas, this.canvas.screen(), widget, target, "", state, widget.color);
        canvas.restoreToCount(save);
        return true;
    }

    /**
     * Replaces the whole region object; width and height are derived from the edges.
     */
    static void put(JSONObject node, RectF rect) throws JSONException {
        JSONObject region = new JSONObject();
        region.put("left", rect.left);
        region.put("top", rect.top);
        region.put("right", rect.right);
        region.put("bottom", rect.bottom);
        region.put("width", rect.width());
        region.put("height", rect.height());
        node.put("region", region);
    }

    /**
     * A null sprite leaves the node unchanged; the texture name is written with an "@" prefix.
     */
    static void sprite(JSONObject node, UiStudio.Sprite sprite) throws JSONException {
        if (sprite == null)
            return;
        node.put("texture", "@" + sprite.texture);
        node.put("uv", new JSONArray(sprite.uv));
    }
}
