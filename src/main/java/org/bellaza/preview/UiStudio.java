/*
 * The layout system behind every "current-*" screen. One app-wide instance holds the UI contract
 * (live/ui/contract.json: contractHash and, per screen id, legacyRects, legacyDefaults,
 * legacyTexts and actions) and builds each Screen from live/ui/layouts/<id>.json on first use. A
 * screen without a layout file is empty, so its LiveCanvas keeps every fixed source rect. Screens
 * and textures are cached until UiStudioPreview swaps in a candidate and bumps revision, which is
 * what generation reports. draw paints one widget: the shape parts of its shapeBackgroundParts,
 * the sprite for the state, the other shape parts, then its label in textRect. nationId picks a
 * screen's Karus or El Morad variant where the contract has one.
 */
package org.bellaza.preview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class UiStudio {
    static final String CONTRACT = "live/ui/contract.json";
    private static UiStudio live;

    final Context context;
    final JSONObject index;
    /** Decoded sprite textures keyed by asset path, the same keys as a preview manifest's files. */
    final Map<String, Bitmap> textures = new HashMap<>();
    /** Built screens by id. */
    final Map<String, Screen> screens = new HashMap<>();
    /** Preview path to blob digest, null until the first preview is installed. */
    JSONObject previewFiles;
    File previewRoot;
    int revision;
    UiStudioPreview preview;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    private UiStudio(Context context, File previewRoot, JSONObject previewFiles) {
        this.context = context;
        this.previewRoot = previewRoot;
        this.previewFiles = previewFiles;
        try {
            index = new JSONObject(new String(read(CONTRACT), "UTF-8"));
        } catch (Exception problem) {
            throw new IllegalStateException("UI contract missing", problem);
        }
    }

    /** The live instance, made again when the application changes (a new process or test). */
    static synchronized UiStudio get(Context context) {
        Context app = context.getApplicationContext();
        if (live == null || live.context != app) {
            live = new UiStudio(app, null, null);
            live.preview = new UiStudioPreview(live);
        }
        return live;
    }

    /** A separate instance whose listed files come from home/blobs; the live one is untouched. */
    static UiStudio previewCandidate(Context context, File home, JSONObject files) {
        return new UiStudio(context, home, files);
    }

    byte[] read(String path) throws IOException {
        String digest = previewFiles == null ? "" : previewFiles.optString(path);
        try (InputStream input = digest.isEmpty() ? PatchAssets.open(context, path)
                : new FileInputStream(new File(previewRoot, "blobs/" + digest))) {
            return input.readAllBytes();
        }
    }

    /** base + "-karus" (nation 1) or "-elmorad" (2) where the live contract has that screen, else base. */
    static String nationId(String base, int nation) {
        String id = base + (nation == 2 ? "-elmorad" : "-karus");
        JSONObject screens = live == null ? null : live.index.optJSONObject("screens");
        return screens != null && screens.has(id) ? id : base;
    }

    int generation() {
        return revision;
    }

    void watch(View view) {
        preview.watch(view);
    }

    synchronized Screen screen(String id) {
        Screen screen = screens.get(id);
        if (screen == null) screens.put(id, screen = build(id));
        return screen;
    }

    private Screen build(String id) {
        JSONObject contract = index.optJSONObject("screens") == null ? null
                : index.optJSONObject("screens").optJSONObject(id);
        JSONObject layout;
        try {
            layout = new JSONObject(new String(read("live/ui/layouts/" + id + ".json"), "UTF-8"));
        } catch (Exception missing) {
            layout = new JSONObject();
        }
        Screen screen = new Screen();
        screen.width = (float) layout.optDouble("width", contract == null ? 1 : contract.optDouble("width", 1));
        screen.height = (float) layout.optDouble("height", contract == null ? 1 : contract.optDouble("height", 1));
        screen.strings = layout.optJSONObject("strings") == null ? new JSONObject() : layout.optJSONObject("strings");
        JSONObject actions = contract == null ? null : contract.optJSONObject("actions");
        JSONArray nodes = layout.optJSONArray("widgets");
        for (int i = 0; nodes != null && i < nodes.length(); i++) {
            Widget widget = new Widget(nodes.optJSONObject(i), i, actions);
            screen.widgets.add(widget);
            screen.nodes.put(widget.uid, widget);
        }
        return screen;
    }

    /** Reads obj[key] as left, top, width, height; missing elements take the given values. */
    static float[] array(JSONObject obj, String key, float l, float t, float w, float h) {
        JSONArray a = obj == null ? null : obj.optJSONArray(key);
        if (a == null) return new float[] {l, t, w, h};
        return new float[] {(float) a.optDouble(0, l), (float) a.optDouble(1, t),
                (float) a.optDouble(2, w), (float) a.optDouble(3, h)};
    }

    static RectF rect(float[] ltwh) {
        return new RectF(ltwh[0], ltwh[1], ltwh[0] + ltwh[2], ltwh[1] + ltwh[3]);
    }

    /** "#AARRGGBB" or "#RRGGBB" (opaque); anything else gives the fallback. */
    static int color(String value, int fallback) {
        if (value == null || !value.matches("#([0-9a-fA-F]{6}|[0-9a-fA-F]{8})")) return fallback;
        long parsed = Long.parseLong(value.substring(1), 16);
        return (int) (value.length() == 7 ? parsed | 0xff000000L : parsed);
    }

    /** A missing or undecodable texture is cached as null and draws nothing. */
    synchronized Bitmap texture(String name) {
        String path = "live/ui/" + name;
        if (!textures.containsKey(path)) {
            Bitmap bitmap = null;
            try {
                byte[] data = read(path);
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            } catch (IOException ignored) {
            }
            textures.put(path, bitmap);
        }
        return textures.get(path);
    }

    void draw(Canvas canvas, Screen screen, Widget widget, RectF target, String text, String state, int color) {
        shape(canvas, widget.shape, target, widget.shapeBackgroundParts);
        image(canvas, widget.states.containsKey(state) ? widget.states.get(state) : widget.sprite, target);
        shape(canvas, widget.shape, target, widget.shapeBackgroundParts ^ 3);
        Integer mapped = widget.stateColors.get(state);
        float[] r = widget.textRect;
        label(canvas, widget, text == null ? screen.text(widget) : text,
                new RectF(target.left + r[0], target.top + r[1], target.left + r[0] + r[2],
                        target.top + r[1] + r[3]), mapped != null ? mapped : color);
    }

    void shape(Canvas canvas, Shape shape, RectF rect) {
        shape(canvas, shape, rect, 3);
    }

    /** The parts of the shape named by parts: 1 its fill, 2 its outline. */
    void shape(Canvas canvas, Shape shape, RectF rect, int parts) {
        if (shape == null) return;
        synchronized (paint) {
            paint.setShader(null);
            if ((parts & 1) != 0 && Color.alpha(shape.fill) != 0) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(shape.fill);
                canvas.drawRoundRect(rect, shape.radius, shape.radius, paint);
            }
            if ((parts & 2) != 0 && shape.strokeWidth > 0 && Color.alpha(shape.stroke) != 0) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(shape.strokeWidth);
                paint.setColor(shape.stroke);
                float inset = shape.strokeWidth / 2;
                canvas.drawRoundRect(new RectF(rect.left + inset, rect.top + inset, rect.right - inset,
                        rect.bottom - inset), shape.radius, shape.radius, paint);
            }
            paint.setStyle(Paint.Style.FILL);
        }
    }

    void image(Canvas canvas, Sprite sprite, RectF rect) {
        Bitmap bitmap = sprite == null ? null : texture(sprite.texture);
        if (bitmap == null) return;
        float[] uv = sprite.uv;
        Rect source = new Rect(Math.round(uv[0] * bitmap.getWidth()), Math.round(uv[1] * bitmap.getHeight()),
                Math.round(uv[2] * bitmap.getWidth()), Math.round(uv[3] * bitmap.getHeight()));
        synchronized (paint) {
            paint.setColor(0xffffffff);
            canvas.drawBitmap(bitmap, source, rect, paint);
        }
    }

    /** Draws text in the widget's font, size, alignment and shadow, ellipsized to the rect. */
    void label(Canvas canvas, Widget widget, String text, RectF rect, int color) {
        if (text == null || text.isEmpty()) return;
        synchronized (paint) {
            paint.setShader(null);
            paint.setStyle(Paint.Style.FILL);
            paint.setTypeface(StudioFonts.get(context, widget.font, widget.fontWeight));
            paint.setTextSize(widget.fontSize);
            paint.setColor(color);
            if (widget.shadow) paint.setShadowLayer(1.5f, 1f, 1f, 0xff000000);
            String shown = rect.width() > 0 && "ellipsis".equals(widget.source.optString("overflow", "ellipsis"))
                    ? TextUtils.ellipsize(text, new android.text.TextPaint(paint), rect.width(), TextUtils.TruncateAt.END).toString()
                    : text;
            String align = widget.source.optString("textAlign", "center");
            float width = paint.measureText(shown);
            float x = align.equals("left") ? rect.left : align.equals("right") ? rect.right - width : rect.centerX() - width / 2;
            String vertical = widget.source.optString("textVertical", "middle");
            float y = vertical.equals("top") ? rect.top - paint.ascent()
                    : vertical.equals("bottom") ? rect.bottom - paint.descent()
                    : rect.centerY() - (paint.ascent() + paint.descent()) / 2;
            canvas.drawText(shown, x, y, paint);
            paint.clearShadowLayer();
        }
    }

    /** One laid-out screen: its widgets in draw order and by uid, in a width x height design space. */
    static final class Screen {
        Map<String, Widget> nodes = new HashMap<>();
        List<Widget> widgets = new ArrayList<>();
        float width = 1, height = 1;
        int revision;
        JSONObject strings = new JSONObject();

        Widget widget(String uid) {
            return nodes.get(uid);
        }

        /**
         * The widget's box with the screen laid out at w x h: where the design put it, unscaled, so a
         * screen laid out larger than its design (InventoryStudio.flexible) keeps its widgets' sizes
         * and its callers stretch the ones that grow.
         */
        RectF bounds(Widget widget, float w, float h) {
            return new RectF(widget.box[0], widget.box[1], widget.box[0] + widget.box[2], widget.box[1] + widget.box[3]);
        }

        RectF bounds(String uid, float w, float h) {
            Widget widget = widget(uid);
            return widget == null ? new RectF() : bounds(widget, w, h);
        }

        /** The widget's tap area, laid out as bounds lays out its box. */
        RectF hit(Widget widget, float w, float h) {
            return new RectF(widget.box[0] + widget.hit[0], widget.box[1] + widget.hit[1],
                    widget.box[0] + widget.hit[0] + widget.hit[2], widget.box[1] + widget.hit[1] + widget.hit[3]);
        }

        /** An unknown widget is not visible, nor is one whose parent is hidden. */
        boolean visible(Widget widget) {
            for (int depth = 0; widget != null && depth < 32; depth++) {
                if (!widget.visible) return false;
                if (widget.parent.isEmpty()) return true;
                widget = widget(widget.parent);
            }
            return false;
        }

        /** The text named by textKey in strings, else the widget's own text; never null. */
        String text(Widget widget) {
            String own = widget.source.optString("text", "");
            return widget.textKey.isEmpty() ? own : strings.optString(widget.textKey, own);
        }

        /** The designed text, or fallback where the widget has none. */
        String text(Widget widget, String fallback) {
            if (widget == null) return fallback;
            String designed = text(widget);
            return designed.isEmpty() ? fallback : designed;
        }

        /** Takes the other screen's contents, so holders of this object see the new layout. */
        void replace(Screen other) {
            nodes = other.nodes;
            widgets = other.widgets;
            width = other.width;
            height = other.height;
            strings = other.strings;
            revision++;
        }
    }

    /** One layout node; source keeps the raw JSON for style keys, "sourceId" and "action". */
    static final class Widget {
        final JSONObject source;
        final String uid, parent, kind, binding, textKey, font, fontWeight;
        final int z, action, color;
        /** The shape parts (1 fill, 2 outline) drawn under the sprite; the rest go over it. */
        final int shapeBackgroundParts;
        final float fontSize;
        final float[] box, hit, textRect;
        final boolean visible, shadow;
        final Map<String, Integer> stateColors = new HashMap<>();
        final Map<String, Sprite> states = new HashMap<>();
        final Sprite sprite;
        final Shape shape;

        Widget(JSONObject node, int order, JSONObject actions) {
            source = node;
            uid = node.optString("uid");
            parent = node.optString("parent", "");
            kind = node.optString("kind", "image");
            binding = node.optString("binding", "");
            textKey = node.optString("textKey", "");
            font = node.optString("font", "sans-serif");
            fontWeight = node.optString("fontWeight", "normal");
            z = node.optInt("z", order);
            action = actions == null ? 0 : actions.optInt(node.optString("action"), 0);
            color = color(node.optString("color"), 0xffffffff);
            shapeBackgroundParts = node.optInt("shapeBackgroundParts", 3) & 3;
            fontSize = (float) node.optDouble("fontSize", 12);
            box = array(node, "box", 0, 0, 0, 0);
            hit = array(node, "hit", 0, 0, box[2], box[3]);
            textRect = array(node, "textRect", 0, 0, box[2], box[3]);
            visible = node.optBoolean("visible", true);
            shadow = node.optBoolean("shadow");
            JSONObject colors = node.optJSONObject("stateColors");
            for (Iterator<String> it = colors == null ? null : colors.keys(); it != null && it.hasNext(); ) {
                String state = it.next();
                stateColors.put(state, color(colors.optString(state), color));
            }
            JSONObject sprites = node.optJSONObject("states");
            for (Iterator<String> it = sprites == null ? null : sprites.keys(); it != null && it.hasNext(); ) {
                String state = it.next();
                states.put(state, Sprite.of(sprites.optJSONObject(state)));
            }
            sprite = Sprite.of(node.optJSONObject("sprite"));
            shape = Shape.of(node.optJSONObject("shape"));
        }
    }

    /** A texture under live/ui and the part of it shown, as fractions left, top, right, bottom. */
    static final class Sprite {
        final String texture;
        final float[] uv;

        Sprite(String texture, float[] uv) {
            this.texture = texture;
            this.uv = uv;
        }

        static Sprite of(JSONObject node) {
            if (node == null || node.optString("texture").isEmpty()) return null;
            JSONArray a = node.optJSONArray("uv");
            return new Sprite(node.optString("texture"), a == null ? new float[] {0, 0, 1, 1}
                    : new float[] {(float) a.optDouble(0, 0), (float) a.optDouble(1, 0),
                            (float) a.optDouble(2, 1), (float) a.optDouble(3, 1)});
        }
    }

    /** A filled and outlined rounded rectangle. */
    static final class Shape {
        final int fill, stroke;
        final float strokeWidth, radius;

        private Shape(JSONObject node) {
            fill = color(node.optString("fill"), 0);
            stroke = color(node.optString("stroke"), 0);
            strokeWidth = (float) node.optDouble("strokeWidth", 0);
            radius = (float) node.optDouble("radius", 0);
        }

        static Shape of(JSONObject node) {
            return node == null ? null : new Shape(node);
        }
    }
}
