/*
 * Loads NPC screen layouts (JSON) and bitmaps from patch assets under a base folder, caches both,
 * and draws layout node trees onto a Canvas. bind() attaches a LiveSource chosen by canvas, layout
 * and texture window. While a source is bound, layout() passes the matching layout through it, "@"
 * textures come from its canvas, and draw() offers each node to it first. The nodes() and area()
 * lookups are cached, and those caches are emptied whenever the bound source or the hidden ids
 * change. dispose() recycles cached bitmaps and belongs last.
 */
package org.bellaza.preview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads retail NPC UI layouts and textures, optionally overlaid by a live studio source.
 */
final class NpcUiSource {
    final Context context;
    final String base;
    LiveSource studio;
    final Map<String, Bitmap> textures = new HashMap<>();
    final Map<String, JSONObject> layouts = new HashMap<>();
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final Map<String, List<JSONObject>> nodeCache = new HashMap<>();
    final Map<String, RectF> areaCache = new HashMap<>();
    /**
     * One LiveSource per distinct set of bind arguments, reused across rebinds until the canvas UI
     * generation changes.
     */
    final Map<String, LiveSource> studioCache = new HashMap<>();
    int studioGeneration = -1;
    // Screen-scoped; do not mutate binary/studio layout cache.
    final Set<String> runtimeHidden = new HashSet<>();

    NpcUiSource(Context context) { this(context, "live/ui/npc/"); }
    NpcUiSource(Context context, String base) { this.context = context; this.base = base; }

    /**
     * Reads the whole asset in 8 KB chunks and parses it as UTF-8 JSON. Any I/O or parse failure
     * becomes an IllegalStateException carrying the asset name.
     */
    JSONObject json(String name) {
        try (InputStream in = PatchAssets.open(context, base + name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
            return new JSONObject(out.toString("UTF-8"));
        } catch (Exception e) { throw new IllegalStateException(name, e); }
    }

    void bind(LiveCanvas canvas, String layout, float texX, float texY, float texW, float texH) {
        bind(canvas, layout, texX, texY, texW, texH, "source");
    }

    void bind(LiveCanvas canvas, String layout, float texX, float texY, float texW, float texH, String space) {
        // When the bound source already matches every argument, the rebind is skipped, so the
        // caches survive repeated calls with the same arguments.
        if (studio == null || !studio.same(canvas, layout, texX, texY, texW, texH, space)) {
            // A new UI generation makes every cached LiveSource stale, so the cache is dropped
            // before the lookup.
            if (studioGeneration != canvas.ui.generation()) {
                studioGeneration = canvas.ui.generation();
                studioCache.clear();
            }
            String key = canvas.id + ":" + layout + ':' + texX + ':' + texY + ':' + texW + ':' + texH + ':' + space;
            studio = studioCache.get(key);
            if (studio == null) {
                studio = new LiveSource(canvas, layout, texX, texY, texW, texH, space);
                studioCache.put(key, studio);
            }
            // Node and area results depend on which source overlays the layout, so both are
            // discarded on every switch.
            nodeCache.clear();
            areaCache.clear();
        }
    }

    JSONObject rawLayout(String name) {
        JSONObject layout = layouts.get(name);
        if (layout == null) {
            layout = json(name + ".json");
            layouts.put(name, layout);
        }
        return layout;
    }

    JSONObject layout(String name) {
        JSONObject layout = rawLayout(name);
        // Only the layout the bound source was created for is overlaid; every other layout is
        // returned raw.
        return studio != null && studio.layout.equals(name) ? studio.apply(layout) : layout;
    }

    Bitmap texture(String name) {
        // With a source bound, "@" names are served by its canvas UI and bypass the local cache
        // and dispose().
        if (studio != null && name.startsWith("@")) return studio.canvas.ui.texture(name.substring(1));
        Bitmap texture = textures.get(name);
        if (texture == null) {
            // With no source bound, an "@" name loads from the path after the prefix rather than
            // under base, while the cache key keeps the "@".
            try (InputStream in = PatchAssets.open(context,
                    name.startsWith("@") ? name.substring(1) : base + name)) {
                texture = BitmapFactory.decodeStream(in);
                textures.put(name, texture);
            } catch (Exception e) { throw new IllegalStateException(name, e); }
        }
        return texture;
    }

    /**
     * A node without a "region" gets an empty rect. Missing fields come back as NaN from
     * optDouble.
     */
    static RectF rect(JSONObject n) {
        JSONObject r = n.optJSONObject("region");
        return r == null ? new RectF() : new RectF((float) r.optDouble("left"), (float) r.optDouble("top"),
                (float) r.optDouble("right"), (float) r.optDouble("bottom"));
    }

    static RectF hit(JSONObject n) {
        JSONArray h = n.optJSONArray("studioHitRegion");
        if (h != null) return new RectF((float) h.optDouble(0), (float) h.optDouble(1),
                (float) h.optDouble(2), (float) h.optDouble(3));
        return rect(n);
    }

    /**
     * A "studioSourceRegion" object, when present, replaces the drawn region in the area threshold
     * tests.
     */
    static RectF sourceRect(JSONObject n) {
        JSONObject r = n.optJSONObject("studioSourceRegion");
        return r == null ? rect(n) : new RectF((float) r.optDouble("left"), (float) r.optDouble("top"),
                (float) r.optDouble("right"), (float) r.optDouble("bottom"));
    }

    /**
     * The hidden set is replaced as a whole, so order and duplicates don't matter. Caches are
     * cleared only when the set actually changes.
     */
    void hiddenIds(String... ids) {
        Set<String> next = new HashSet<>(Arrays.asList(ids));
        if (runtimeHidden.equals(next)) return;
        runtimeHidden.clear();
        runtimeHidden.addAll(next);
        nodeCache.clear();
        areaCache.clear();
    }

    /**
     * walk() and draw() stop at a hidden node, so its whole subtree disappears as well.
     */
    boolean hidden(JSONObject n) {
        String id = n.optString("id");
        return runtimeHidden.contains(id)
                || n.optBoolean("studioHidden")
                || id.equals("group_fx")
                || base.equals("live/ui/npc-services/") && id.equals("base_count");
    }

    void draw(Canvas out, JSONObject n, float tx, float ty, boolean touch) {
        if (hidden(n)) return;
        if (studio != null && studio.styledDraw(out, n, tx, ty, touch)) return;
        String type = n.optString("type");
        JSONArray children = n.optJSONArray("children");
        boolean stateButton = type.equals("button");
        if (type.equals("image")) {
            String asset = n.optString("texture");
            if (asset.isEmpty()) return;
            Bitmap b = texture(n.optString("texture")); JSONArray uv = n.optJSONArray("uv");
            // uv gives left, top, right, bottom as fractions of the bitmap. For example, uv [0, 0,
            // 0.5, 1] on a 256×128 bitmap selects Rect(0, 0, 128, 128), which is then scaled into
            // the node's region.
            if (b != null && uv != null) out.drawBitmap(b, new Rect(
                    (int) Math.round(uv.optDouble(0) * b.getWidth()),
                    (int) Math.round(uv.optDouble(1) * b.getHeight()),
                    (int) Math.round(uv.optDouble(2) * b.getWidth()),
                    (int) Math.round(uv.optDouble(3) * b.getHeight())), rect(n), paint);
        } else if (children != null) {
            if (stateButton) {
                // The button counts as pressed only while the touch lies inside its drawn region,
                // not its hit region.
                boolean down = touch && rect(n).contains(tx, ty);
                JSONObject active = null;
                // The original layout's reserved flag selects the real base/down texture.
                for (int i = 0; i < children.length(); i++) {
                    JSONObject child = children.optJSONObject(i);
                    if (!child.optString("type").equals("image")) continue;
                    // Picks the first image child whose reserved value is 1 when pressed or 0 when
                    // not, and falls back to the first image child if none matches. With children
                    // reserved 0 then 1 and down true, the first child is taken provisionally,
                    // then the second replaces it and ends the loop.
                    if (active == null || child.optInt("reserved") == (down ? 1 : 0))
                        active = child;
                    if (active == child && child.optInt("reserved") == (down ? 1 : 0))
                        break;
                }
                if (active != null) draw(out, active, tx, ty, touch);
                return;
            }
            for (int i = 0; i < children.length(); i++) draw(out, children.optJSONObject(i), tx, ty, touch);
        }
    }

    // Visible nodes of one type in a layout, cached until the source or hidden ids change.
    List<JSONObject> nodes(String layout, String type) {
        // The cached list itself is returned, so callers must not modify it.
        String key = layout + ':' + type;
        List<JSONObject> found = nodeCache.get(key);
        if (found == null) {
            found = new ArrayList<>();
            walk(layout(layout), type, found);
            nodeCache.put(key, found);
        }
        return found;
    }

    void walk(JSONObject n, String type, List<JSONObject> out) {
        if (hidden(n)) return;
        if (type.equals(n.optString("type"))) out.add(n);
        JSONArray children = n.optJSONArray("children");
        if (children != null) for (int i = 0; i < children.length(); i++) walk(children.optJSONObject(i), type, out);
    }

    RectF area(String layout, String id, boolean down) {
        String key = layout + ':' + id + ':' + down;
        RectF found = areaCache.get(key);
        if (found == null) {
            found = new RectF();
            for (JSONObject a : nodes(layout, "area")) {
                RectF r = rect(a);
                // >= binds tighter than ==, so this compares (top >= 340) with down.
                if (a.optString("id").equals(id) && sourceRect(a).top >= 340f == down) {
                    found = r;
                    break;
                }
            }
            // The RectF is cached and handed out as is, so a caller that changes it alters later
            // results.
            areaCache.put(key, found);
        }
        return found;
    }

    /**
     * Uses the same match as area() but returns the hit region, and the result is not cached.
     */
    RectF areaHit(String layout, String id, boolean down) {
        for (JSONObject a : nodes(layout, "area")) {
            if (a.optString("id").equals(id) && sourceRect(a).top >= 340f == down) return hit(a);
        }
        return new RectF();
    }

    void preloadAnvil() {
        for (int i = 0; i < 10; i++) {
            texture("anvil/item_loadbar000" + i + ".png");
            texture("anvil/item_failbar000" + i + ".png");
        }
    }

    void anvilFx(Canvas out, boolean success, int frame) {
        // The frame number is appended after "000", so frames 0 to 9 match what preloadAnvil
        // loads.
        Bitmap b = texture("anvil/item_" + (success ? "load" : "fail") + "bar000" + frame + ".png");
        if (b != null) out.drawBitmap(b, null, new RectF(26, 79, 342, 237), paint);
    }

    /**
     * Bitmaps returned earlier must not be drawn after this. Emptying the map makes a later
     * texture() reload.
     */
    void dispose() { for (Bitmap b : textures.values()) if (b != null) b.recycle(); textures.clear(); }
}
