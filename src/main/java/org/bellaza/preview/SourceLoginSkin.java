/*
 * Loads a JSON control layout from a patch asset and turns it into Android drawables and canvas
 * drawing for the login and character screens. Each constructor reads the whole asset into memory
 * and parses it as UTF-8 JSON. If the asset or its JSON is unusable, it throws
 * IllegalStateException, so no instance exists without a parsed layout. button returns either a
 * JSON-driven sprite (Piece) or a vector checkbox (RememberToggle), and message paints the
 * message-box images and then its centred text. Sprite areas are stored as fractional uv
 * coordinates and converted to pixels against each bitmap's size at draw time.
 */
package org.bellaza.preview;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the parsed layout for the object's lifetime; every drawing method looks its entries up
 * again on each call instead of caching them.
 */
final class SourceLoginSkin {
    final ClassicSkin skin;
    final JSONObject controls;
    /**
     * Uses the fixed login layout asset; the second constructor does the same for any named
     * resource.
     */
    SourceLoginSkin(ClassicSkin s) {
        skin = s;
        try (var stream = PatchAssets.open(s.context, "live/login-controls.json")) {
            var bytes = new java.io.ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            // Reads in 4096-byte chunks until read returns -1, so the stream's total length never
            // needs to be known up front.
            for (int n; (n = stream.read(chunk)) != -1; ) bytes.write(chunk, 0, n);
            controls = new JSONObject(bytes.toString("UTF-8"));
        } catch (Exception e) { throw new IllegalStateException("Login control assets missing", e); }
    }

    SourceLoginSkin(ClassicSkin s, String resource) {
        skin = s;
        try (var stream = PatchAssets.open(s.context, resource)) {
            var bytes = new java.io.ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            for (int n; (n = stream.read(chunk)) != -1; ) bytes.write(chunk, 0, n);
            controls = new JSONObject(bytes.toString("UTF-8"));
        } catch (Exception e) { throw new IllegalStateException("Character controls missing", e); }
    }

    /**
     * Returns a drawable that fills its bounds with a repeated tile and then draws two outlines
     * inset 1 and 4 pixels from the edge.
     */
    Drawable characterPanel() {
        return new Drawable() {
            final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
            // Crops a 54×52 region starting at (451, 70) once per drawable; the shader repeats it
            // in both directions from the canvas origin.
            final Bitmap tile = Bitmap.createBitmap(skin.image("character-source-ui_ka_charcreate02.png"), 451, 70, 54, 52);
            final BitmapShader fill = new BitmapShader(tile, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            @Override public void draw(Canvas canvas) {
                Rect b = getBounds();
                paint.setShader(fill);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRect(b, paint);
                // The shader must be cleared before stroking, or the outlines would be painted
                // with the tile pattern instead of the solid colour.
                paint.setShader(null);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(2);
                paint.setColor(0xFF9C947F);
                // A 2-pixel stroke is centred on its path, so insetting the rectangle by 1 keeps
                // the whole stroke inside the bounds.
                canvas.drawRect(b.left + 1, b.top + 1, b.right - 1, b.bottom - 1, paint);
                paint.setStrokeWidth(1);
                paint.setColor(0xFF332F29);
                canvas.drawRect(b.left + 4, b.top + 4, b.right - 4, b.bottom - 4, paint);
            }
            @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); invalidateSelf(); }
            @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); invalidateSelf(); }
            @Override public int getOpacity() { return PixelFormat.OPAQUE; }
        };
    }

    Drawable button(String id, float scale) {
        // "remember" needs no JSON entry; any other id must exist in the layout, or Piece throws
        // IllegalArgumentException carrying the id.
        return "remember".equals(id) ? new RememberToggle(scale) : new Piece(id, scale);
    }

    /**
     * Draws every entry of message.images in array order, with later pieces over earlier ones,
     * then draws the text. A uv of [0.25, 0, 0.75, 0.5] on a 200×100 bitmap gives the source
     * Rect(50, 0, 150, 50). A missing texture aborts with an exception instead of skipping the
     * piece.
     */
    void message(Canvas canvas, String text) {
        try {
            JSONObject box = controls.getJSONObject("message");
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
            JSONArray pieces = box.getJSONArray("images");
            for (int i = 0; i < pieces.length(); i++) {
                JSONObject piece = pieces.getJSONObject(i);
                JSONObject r = piece.getJSONObject("region");
                JSONArray coordinates = piece.getJSONArray("uv");
                Bitmap bitmap = skin.image(piece.getString("texture"));
                if (bitmap == null) throw new IllegalStateException("Message texture missing");
                canvas.drawBitmap(bitmap, new Rect((int) Math.round(coordinates.getDouble(0) * bitmap.getWidth()),
                        (int) Math.round(coordinates.getDouble(1) * bitmap.getHeight()),
                        (int) Math.round(coordinates.getDouble(2) * bitmap.getWidth()),
                        (int) Math.round(coordinates.getDouble(3) * bitmap.getHeight())),
                        new RectF(r.getInt("left"), r.getInt("top"), r.getInt("right"), r.getInt("bottom")), paint);
            }
            messageText(canvas, text);
        } catch (JSONException e) { throw new IllegalStateException("Source message box layout missing", e); }
    }

    /**
     * Centres the text inside body.region. The ascent is negative, so the baseline is the region's
     * centre minus half of (ascent + descent). For top 100, bottom 140, ascent -15 and descent 4,
     * the baseline is (240 + 15 - 4) / 2 = 125.5.
     */
    void messageText(Canvas canvas, String text) {
        try {
            JSONObject box = controls.getJSONObject("message");
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
            JSONObject body = box.getJSONObject("body");
            JSONObject r = body.getJSONObject("region");
            paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
            paint.setTextSize(body.getInt("fontHeight"));
            Paint.FontMetrics metrics = paint.getFontMetrics();
            float textX = (r.getInt("left") + r.getInt("right") - paint.measureText(text)) / 2;
            float textY = (r.getInt("top") + r.getInt("bottom") - metrics.ascent - metrics.descent) / 2;
            // The black outline is drawn first so the fill pass that follows covers its inner
            // half, leaving a border around the glyphs.
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2);
            paint.setColor(Color.BLACK);
            canvas.drawText(text, textX, textY, paint);
            paint.setStyle(Paint.Style.FILL);
            // Reading the colour as a long and then narrowing it lets an ARGB value written as an
            // unsigned number above Integer.MAX_VALUE keep its 32 bits.
            paint.setColor((int) body.getLong("color"));
            canvas.drawText(text, textX, textY, paint);
        } catch (JSONException e) { throw new IllegalStateException("Source message text missing", e); }
    }

    /**
     * Sprite button driven by the layout entry for its id. The states array holds normal at index
     * 0, pressed at 1 and selected at 2. Its size is the region scaled and rounded, so width 120
     * at scale 1.5 gives 180.
     */
    final class Piece extends Drawable {
        final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        final JSONArray states;
        final int width, height;
        int opacity = 255;
        Piece(String id, float scale) {
            try {
                JSONObject item = controls.getJSONObject(id);
                states = item.getJSONArray("states");
                width = Math.round(item.getJSONObject("region").getInt("width") * scale);
                height = Math.round(item.getJSONObject("region").getInt("height") * scale);
            } catch (Exception e) { throw new IllegalArgumentException(id, e); }
        }
        @Override public int getIntrinsicWidth() { return width; }
        @Override public int getIntrinsicHeight() { return height; }
        @Override public boolean isStateful() { return true; }
        /**
         * The chosen frame depends on the state set, so every change forces a redraw.
         */
        @Override protected boolean onStateChange(int[] s) { invalidateSelf(); return true; }
        @Override public void draw(Canvas canvas) {
            boolean pressed = false, selected = false, enabled = false;
            for (int state : getState()) {
                pressed |= state == android.R.attr.state_pressed;
                // Selected, activated and checked all map to the same selected frame.
                selected |= state == android.R.attr.state_selected || state == android.R.attr.state_activated || state == android.R.attr.state_checked;
                enabled |= state == android.R.attr.state_enabled;
            }
            try {
                // Pressed takes priority over selected; with neither set, the normal frame at
                // index 0 is used.
                JSONObject state = states.getJSONObject(pressed ? 1 : selected ? 2 : 0);
                JSONArray uv = state.getJSONArray("uv");
                Bitmap bitmap = skin.image(state.getString("texture"));
                // A missing texture draws nothing here, whereas message throws.
                if (bitmap == null) return;
                Rect src = new Rect((int) Math.round(uv.getDouble(0) * bitmap.getWidth()),
                        (int) Math.round(uv.getDouble(1) * bitmap.getHeight()),
                        (int) Math.round(uv.getDouble(2) * bitmap.getWidth()),
                        (int) Math.round(uv.getDouble(3) * bitmap.getHeight()));
                // Counts as enabled only when state_enabled is in the state set; otherwise it
                // draws at half the alpha set through setAlpha, so 255 becomes 127.
                paint.setAlpha(enabled ? opacity : opacity / 2);
                canvas.drawBitmap(bitmap, src, getBounds(), paint);
            } catch (JSONException e) { throw new IllegalStateException(e); }
        }
        @Override public void setAlpha(int a) { opacity = a; invalidateSelf(); }
        /**
         * Takes effect on the next draw.
         */
        @Override public void setColorFilter(ColorFilter f) { paint.setColorFilter(f); }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    /**
     * Checkbox drawn with vectors in a 20×20 design grid that is scaled to the bounds. The
     * intrinsic size is 18 × scale rounded, and never below 1: scale 0.02 rounds to 0 and is
     * raised to 1.
     */
    static final class RememberToggle extends Drawable {
        final int size; final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); int opacity = 255;
        RememberToggle(float scale) { size = Math.max(1, Math.round(18 * scale)); }
        @Override public int getIntrinsicWidth() { return size; }
        @Override public int getIntrinsicHeight() { return size; }
        @Override public boolean isStateful() { return true; }
        @Override protected boolean onStateChange(int[] state) { invalidateSelf(); return true; }
        /**
         * setColor also replaces the paint's alpha, so the enabled or half alpha must be applied
         * after it.
         */
        void color(int value, boolean enabled) { paint.setColor(value); paint.setAlpha(enabled ? opacity : opacity / 2); }
        @Override public void draw(Canvas canvas) {
            boolean checked = false, pressed = false, enabled = false;
            for (int state : getState()) {
                checked |= state == android.R.attr.state_checked; pressed |= state == android.R.attr.state_pressed;
                enabled |= state == android.R.attr.state_enabled;
            }
            Rect b = getBounds();
            // Maps design coordinates 0–20 onto the bounds; restoreToCount at the end undoes both
            // transforms for the caller.
            int save = canvas.save(); canvas.translate(b.left, b.top); canvas.scale(b.width() / 20f, b.height() / 20f);
            // Checked or pressed swaps the bevel colours so the box looks pushed in.
            boolean active = checked || pressed;
            paint.setStyle(Paint.Style.FILL);
            color(0xFF101010, enabled); canvas.drawRect(0, 0, 20, 20, paint);
            color(active ? 0xFF303030 : 0xFF565656, enabled); canvas.drawRect(1, 1, 19, 19, paint);
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2); paint.setStrokeCap(Paint.Cap.SQUARE);
            // Top and left edges; the next line draws the right and bottom edges in the opposing
            // colour.
            color(active ? 0xFF151515 : 0xFFB5B5B5, enabled); canvas.drawLine(2, 18, 2, 2, paint); canvas.drawLine(2, 2, 18, 2, paint);
            color(active ? 0xFF929292 : 0xFF222222, enabled); canvas.drawLine(18, 2, 18, 18, paint); canvas.drawLine(18, 18, 2, 18, paint);
            // The check mark is a round-capped polyline drawn only in the checked state, over the
            // bevel.
            if (checked) {
                color(0xFFF8F8F8, enabled); paint.setStrokeWidth(2.4f); paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND);
                Path mark = new Path(); mark.moveTo(5, 10); mark.lineTo(8.5f, 13.5f); mark.lineTo(15.5f, 6f); canvas.drawPath(mark, paint);
            }
            canvas.restoreToCount(save);
        }
        @Override public void setAlpha(int value) { opacity = value; invalidateSelf(); }
        @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); invalidateSelf(); }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
