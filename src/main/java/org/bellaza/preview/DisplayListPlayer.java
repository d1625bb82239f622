/*
 * Decodes a little-endian byte stream of drawing commands and replays it onto an Android Canvas.
 * play reads one unsigned opcode byte at a time, then pulls that command's operands in a fixed
 * order through the helpers rect, matrix, string, path and paint, which all advance the same
 * buffer. Bitmaps travel as integer handles resolved through Bitmaps, and font names go through
 * typeface, which caches results and asks Fonts for asset fonts. An optional trace records each
 * command and then rewinds the buffer, so tracing never changes what gets drawn.
 */
package org.bellaza.preview;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;

import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Little-endian çizim komutu akışını Android Canvas ve Paint çağrılarına çeviren oynatıcı.
 */
final class DisplayListPlayer {
    /**
     * Opcode values, matched against the unsigned byte that starts every command; each case in
     * play fixes the operand layout that follows it.
     */
    static final int SAVE = 1, SAVE_LAYER_ALPHA = 2, RESTORE = 3, RESTORE_TO_COUNT = 4;
    static final int TRANSLATE = 5, SCALE = 6, ROTATE = 7, CONCAT = 8, CLIP_RECT = 9, CLIP_PATH = 10;
    static final int DRAW_RECT = 11, DRAW_ROUND_RECT = 12, DRAW_CIRCLE = 13, DRAW_OVAL = 14, DRAW_LINE = 15;
    static final int DRAW_PATH = 16, DRAW_TEXT = 17, DRAW_BITMAP_RECT = 18, DRAW_BITMAP_XY = 19;
    static final int DRAW_BITMAP_MATRIX = 20, DRAW_COLOR = 21, SAVE_LAYER_ALPHA_BOUNDS = 22, SCALE_PIVOT = 23;
    static final int ROTATE_PIVOT = 24, DRAW_ARC = 25;

    /**
     * The only Paint flags the stream controls: paint clears these bits from the new Paint's
     * defaults and copies just these bits from the encoded flag word.
     */
    private static final int PUBLIC_FLAGS = Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG;
    final Bitmaps bitmaps;
    final Fonts fonts;
    /**
     * Cache keyed by font name plus "#b" or "#n"; access goes only through the synchronized
     * typeface method.
     */
    private final Map<String, Typeface> typefaces = new HashMap<>();
    /**
     * When non-null, play appends one line per command: the opcode, plus decoded operands for
     * text, bitmap-rect and rectangle commands.
     */
    StringBuilder trace;

    DisplayListPlayer(Bitmaps bitmaps, Fonts fonts) { this.bitmaps = bitmaps; this.fonts = fonts; }

    /**
     * Commands run until the buffer is empty; a truncated command throws BufferUnderflowException
     * from the read that passes the end, after earlier commands have already been drawn.
     */
    void play(Canvas canvas, byte[] commands) {
        ByteBuffer buffer = ByteBuffer.wrap(commands).order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.hasRemaining()) {
            // Masking with 0xff gives 0..255, so a byte such as 0x81 reads as 129 rather than a
            // negative value.
            int command = buffer.get() & 0xff;
            if (trace != null) {
                // Position just after the opcode; the trace reads operands ahead of the switch and
                // must return here so the switch parses them again.
                int position = buffer.position();
                trace.append(command);
                if (command == DRAW_TEXT) {
                    ((Buffer) buffer).position(position); String text = string(buffer);
                    // Text operands are the length-prefixed string followed by the x and y floats.
                    trace.append(" '").append(text).append("' ").append(buffer.getFloat()).append(',').append(buffer.getFloat());
                }
                else if (command == DRAW_BITMAP_RECT) {
                    ((Buffer) buffer).position(position); trace.append(" bm").append(buffer.getInt()).append(buffer.get()!=0 ? " src"+rect(buffer) : "").append(" dst").append(rect(buffer));
                } else if (command == DRAW_RECT || command == CLIP_RECT || command == DRAW_ROUND_RECT) {
                    ((Buffer) buffer).position(position); trace.append(' ').append(rect(buffer));
                }
                // Without this rewind the switch would start after the traced operands and misread
                // every later command.
                trace.append('\n'); ((Buffer) buffer).position(position);
            }
            // Java evaluates call arguments left to right, so the read order inside each call is
            // the wire layout, e.g. DRAW_ROUND_RECT is four rect floats, rx, ry, then the paint
            // block.
            switch (command) {
                case SAVE -> canvas.save();
                // Null bounds makes the layer cover the whole canvas; the alpha int is passed
                // through unchanged.
                case SAVE_LAYER_ALPHA -> canvas.saveLayerAlpha(null, buffer.getInt());
                case RESTORE -> canvas.restore();
                case RESTORE_TO_COUNT -> canvas.restoreToCount(buffer.getInt());
                case TRANSLATE -> canvas.translate(buffer.getFloat(), buffer.getFloat());
                case SCALE -> canvas.scale(buffer.getFloat(), buffer.getFloat());
                case ROTATE -> canvas.rotate(buffer.getFloat());
                case SCALE_PIVOT -> canvas.scale(buffer.getFloat(), buffer.getFloat(), buffer.getFloat(), buffer.getFloat());
                case ROTATE_PIVOT -> canvas.rotate(buffer.getFloat(), buffer.getFloat(), buffer.getFloat());
                case CONCAT -> canvas.concat(matrix(buffer));
                case CLIP_RECT -> canvas.clipRect(rect(buffer));
                case CLIP_PATH -> canvas.clipPath(path(buffer));
                case DRAW_RECT -> canvas.drawRect(rect(buffer), paint(buffer));
                case DRAW_ROUND_RECT -> canvas.drawRoundRect(rect(buffer), buffer.getFloat(), buffer.getFloat(), paint(buffer));
                case DRAW_CIRCLE -> canvas.drawCircle(buffer.getFloat(), buffer.getFloat(), buffer.getFloat(), paint(buffer));
                case DRAW_OVAL -> canvas.drawOval(rect(buffer), paint(buffer));
                case DRAW_LINE -> canvas.drawLine(buffer.getFloat(), buffer.getFloat(), buffer.getFloat(), buffer.getFloat(), paint(buffer));
                case DRAW_PATH -> canvas.drawPath(path(buffer), paint(buffer));
                case DRAW_TEXT -> canvas.drawText(string(buffer), buffer.getFloat(), buffer.getFloat(), paint(buffer));
                case DRAW_BITMAP_RECT -> {
                    android.graphics.Bitmap bitmap = bitmaps.get(buffer.getInt());
                    Rect src = null;
                    // A nonzero flag byte means a source rectangle follows; its floats are
                    // truncated toward zero, so 1.9 becomes 1.
                    if (buffer.get() != 0) { RectF f = rect(buffer); src = new Rect((int)f.left, (int)f.top, (int)f.right, (int)f.bottom); }
                    // A zero flag byte means no paint block follows and drawBitmap receives a null
                    // paint.
                    RectF dst = rect(buffer); Paint paint = buffer.get()==0 ? null : paint(buffer);
                    // For an unknown handle all operands are still consumed, keeping the stream
                    // aligned, but nothing is drawn.
                    if (bitmap != null) canvas.drawBitmap(bitmap, src, dst, paint);
                }
                case DRAW_BITMAP_XY -> {
                    android.graphics.Bitmap bitmap = bitmaps.get(buffer.getInt());
                    float x = buffer.getFloat(), y = buffer.getFloat(); Paint paint = buffer.get()==0 ? null : paint(buffer);
                    if (bitmap != null) canvas.drawBitmap(bitmap, x, y, paint);
                }
                case DRAW_BITMAP_MATRIX -> {
                    android.graphics.Bitmap bitmap = bitmaps.get(buffer.getInt());
                    Matrix matrix = matrix(buffer); Paint paint = buffer.get()==0 ? null : paint(buffer);
                    if (bitmap != null) canvas.drawBitmap(bitmap, matrix, paint);
                }
                // The mode byte is an ordinal into PorterDuff.Mode.values(); a value past the last
                // mode throws ArrayIndexOutOfBoundsException.
                case DRAW_COLOR -> canvas.drawColor(buffer.getInt(), PorterDuff.Mode.values()[buffer.get() & 0xff]);
                case SAVE_LAYER_ALPHA_BOUNDS -> canvas.saveLayerAlpha(rect(buffer), buffer.getInt());
                // Operands are the oval rectangle, start angle, sweep angle, a useCenter byte
                // where nonzero means true, then the paint block.
                case DRAW_ARC -> canvas.drawArc(rect(buffer), buffer.getFloat(), buffer.getFloat(), buffer.get()!=0, paint(buffer));
                // Playback stops here because the operand length of an unknown opcode cannot be
                // known.
                default -> throw new IllegalStateException("Bilinmeyen çizim komutu " + command);
            }
        }
    }

    /**
     * Reads left, top, right, bottom in that order.
     */
    static RectF rect(ByteBuffer b) { return new RectF(b.getFloat(), b.getFloat(), b.getFloat(), b.getFloat()); }

    /**
     * Nine floats in row-major order, the layout Matrix.setValues expects.
     */
    static Matrix matrix(ByteBuffer b) {
        float[] values = new float[9]; for (int i = 0; i < values.length; i++) values[i] = b.getFloat();
        Matrix m = new Matrix(); m.setValues(values); return m;
    }

    /**
     * Length-prefixed UTF-8: an int byte count, checked by count against the remaining bytes, then
     * the bytes themselves.
     */
    static String string(ByteBuffer b) { byte[] bytes = new byte[count(b, 1)]; b.get(bytes); return new String(bytes, StandardCharsets.UTF_8); }

    /**
     * Rejects a negative count or one larger than the remaining data before any array is
     * allocated; dividing remaining by elementSize avoids overflow from n times elementSize. With
     * 10 bytes left and elementSize 4, a count of 2 passes and 3 throws.
     */
    private static int count(ByteBuffer b, int elementSize) {
        int n = b.getInt();
        if (n < 0 || n > b.remaining() / elementSize) throw new BufferUnderflowException();
        return n;
    }

    /**
     * Layout: fill-type ordinal byte, verb count and verb bytes, then float count and floats;
     * verbs consume floats in order through the shared cursor q. Verbs {1,2,5} use s[0..1] for
     * moveTo, s[2..3] for lineTo, and none for close.
     */
    static Path path(ByteBuffer b) {
        Path path = new Path(); path.setFillType(Path.FillType.values()[b.get() & 0xff]);
        int n = count(b, 1); byte[] c = new byte[n]; b.get(c); int p = count(b, 4); float[] s = new float[p]; for (int i=0;i<s.length;i++) s[i]=b.getFloat();
        int q = 0;
        // If the verbs need more floats than were sent, s[q++] throws
        // ArrayIndexOutOfBoundsException; surplus floats are ignored.
        for (int i = 0; i < n; i++) switch (c[i]) {
            case 1 -> { path.moveTo(s[q++], s[q++]); }
            case 2 -> { path.lineTo(s[q++], s[q++]); }
            case 3 -> { path.quadTo(s[q++], s[q++], s[q++], s[q++]); }
            case 4 -> { path.cubicTo(s[q++], s[q++], s[q++], s[q++], s[q++], s[q++]); }
            case 5 -> path.close();
            // The direction is sent as a float holding the Path.Direction ordinal and cast to int.
            case 6 -> { path.addOval(new RectF(s[q++], s[q++], s[q++], s[q++]), Path.Direction.values()[(int)s[q++]]); }
            case 7 -> { path.addRect(new RectF(s[q++], s[q++], s[q++], s[q++]), Path.Direction.values()[(int)s[q++]]); }
            case 8 -> { path.addRoundRect(new RectF(s[q++], s[q++], s[q++], s[q++]), s[q++], s[q++], Path.Direction.values()[(int)s[q++]]); }
            case 9 -> { path.addCircle(s[q++], s[q++], s[q++], Path.Direction.values()[(int)s[q++]]); }
            // A nonzero last float sets forceMoveTo.
            case 10 -> { path.arcTo(new RectF(s[q++], s[q++], s[q++], s[q++]), s[q++], s[q++], s[q++] != 0f); }
            default -> throw new IllegalStateException("Bilinmeyen yol komutu " + c[i]);
        }
        return path;
    }

    /**
     * An empty name yields DEFAULT_BOLD for bold and null otherwise, so paint keeps its default
     * typeface. Names starting with "@" are asset fonts fetched from Fonts without the prefix;
     * other names go to Typeface.create by family. Null results are never cached, so a failed
     * lookup is tried again on the next call.
     */
    synchronized Typeface typeface(String name, boolean bold) {
        if (name.isEmpty()) return bold ? Typeface.DEFAULT_BOLD : null;
        String key = name + (bold ? "#b" : "#n"); Typeface cached = typefaces.get(key); if (cached != null) return cached;
        Typeface result = name.startsWith("@") ? (fonts == null ? null : fonts.asset(name.substring(1))) : Typeface.create(name, bold ? Typeface.BOLD : Typeface.NORMAL);
        // An asset font arrives without a style, so bold is derived from the loaded face and the
        // bolded result is cached under the "#b" key.
        if (result != null && name.startsWith("@") && bold) result = Typeface.create(result, Typeface.BOLD);
        if (result != null) typefaces.put(key, result);
        return result;
    }

    /**
     * Tampondaki özellik değerlerinden her çağrıda başlangıç durumundaki yeni bir Paint üretir.
     */
    Paint paint(ByteBuffer buffer) {
        // Each call builds a fresh Paint, so no state carries over between commands; the flag int
        // is the first field of the paint block.
        Paint paint = new Paint(); paint.setFlags((paint.getFlags() & ~PUBLIC_FLAGS) | (buffer.getInt() & PUBLIC_FLAGS));
        paint.setColor(buffer.getInt()); paint.setStyle(Paint.Style.values()[buffer.get() & 0xff]); paint.setStrokeWidth(buffer.getFloat());
        paint.setStrokeMiter(buffer.getFloat()); paint.setTextSize(buffer.getFloat());
        // The font name string is followed by a bold byte, nonzero meaning bold.
        Typeface typeface = typeface(string(buffer), buffer.get() != 0); if (typeface != null) paint.setTypeface(typeface);
        paint.setTextAlign(Paint.Align.values()[buffer.get() & 0xff]); paint.setStrokeCap(Paint.Cap.values()[buffer.get() & 0xff]);
        paint.setStrokeJoin(Paint.Join.values()[buffer.get() & 0xff]); boolean fakeBold = buffer.get()!=0; if (fakeBold) paint.setFakeBoldText(true);
        float skew = buffer.getFloat(), scaleX = buffer.getFloat(), spacing = buffer.getFloat();
        // Neutral values (skew 0, scale 1, spacing 0) skip their setters; all three floats are
        // read either way.
        if (skew != 0f) paint.setTextSkewX(skew); if (scaleX != 1f) paint.setTextScaleX(scaleX); if (spacing != 0f) paint.setLetterSpacing(spacing);
        float shadowRadius = buffer.getFloat(), shadowX = buffer.getFloat(), shadowY = buffer.getFloat(); int shadowColor = buffer.getInt();
        // The four shadow fields are always read, but the shadow is applied only for a positive
        // radius.
        if (shadowRadius > 0f) paint.setShadowLayer(shadowRadius, shadowX, shadowY, shadowColor);
        // Kind 0 reads nothing more; 1 reads multiply and add colors; 2 reads a 20-float color
        // matrix; 3 reads a color and a mode ordinal byte. Any other kind reads nothing more and
        // sets no filter.
        int filterKind = buffer.get() & 0xff;
        if (filterKind == 1) paint.setColorFilter(new LightingColorFilter(buffer.getInt(), buffer.getInt()));
        else if (filterKind == 2) { float[] values = new float[20]; for (int i=0;i<values.length;i++) values[i]=buffer.getFloat(); paint.setColorFilter(new ColorMatrixColorFilter(values)); }
        else if (filterKind == 3) { int c = buffer.getInt(); paint.setColorFilter(new PorterDuffColorFilter(c, PorterDuff.Mode.values()[buffer.get() & 0xff])); }
        // Every nonzero kind reads the full shader block, including fields that kind ignores, so
        // the layout is the same for all kinds; an unrecognised kind still reads it and sets a
        // null shader.
        int shaderKind = buffer.get() & 0xff; if (shaderKind != 0) {
            float x0 = buffer.getFloat(), y0 = buffer.getFloat(), x1 = buffer.getFloat(), y1 = buffer.getFloat(), radius = buffer.getFloat();
            int[] colors = new int[count(buffer, 4)]; for (int i=0;i<colors.length;i++) colors[i]=buffer.getInt();
            // A zero location count passes null, which spaces the colors evenly.
            int locationCount = count(buffer, 4); float[] locations = locationCount==0 ? null : new float[locationCount]; for (int i=0;i<locationCount;i++) locations[i]=buffer.getFloat();
            Shader.TileMode modeX = Shader.TileMode.values()[buffer.get() & 0xff], modeY = Shader.TileMode.values()[buffer.get() & 0xff];
            int imageHandle = buffer.getInt(); Matrix shaderMatrix = buffer.get() == 0 ? null : matrix(buffer);
            Shader shader;
            // Exactly two colors with no locations use the two-color constructor; all other cases
            // use the array form.
            if (shaderKind == 1) shader = colors.length==2 && locations==null ? new LinearGradient(x0,y0,x1,y1,colors[0],colors[1],modeX) : new LinearGradient(x0,y0,x1,y1,colors,locations,modeX);
            else if (shaderKind == 2) shader = colors.length==2 && locations==null ? new RadialGradient(x0,y0,radius,colors[0],colors[1],modeX) : new RadialGradient(x0,y0,radius,colors,locations,modeX);
            else if (shaderKind == 3) { android.graphics.Bitmap image = bitmaps.get(imageHandle); shader = image==null ? null : new BitmapShader(image, modeX, modeY); }
            else shader = null;
            // The local matrix is applied only when both a shader was built and a matrix was sent.
            if (shader != null && shaderMatrix != null) shader.setLocalMatrix(shaderMatrix);
            paint.setShader(shader);
        }
        return paint;
    }

    /**
     * Loads a font by asset name; returning null leaves the paint's default typeface in place.
     */
    interface Fonts { Typeface asset(String name); }

    /**
     * Maps integer handles to bitmaps, with 0 reserved for "no bitmap". recycle removes the entry
     * and recycles the bitmap, while forget removes it without recycling, leaving the bitmap to
     * its caller.
     */
    static final class Bitmaps {
        private final Map<Integer, android.graphics.Bitmap> map = new HashMap<>();
        private int next = 1;
        /**
         * When next is Integer.MAX_VALUE - 1, that id is handed out and next wraps back to 1; a
         * null bitmap is never stored and returns 0.
         */
        synchronized int put(android.graphics.Bitmap bitmap) { if (bitmap == null) return 0; int id = next; next = next + 1 == Integer.MAX_VALUE ? 1 : next + 1; map.put(id, bitmap); return id; }
        synchronized android.graphics.Bitmap get(int id) { return id == 0 ? null : map.get(id); }
        synchronized void recycle(int id) { android.graphics.Bitmap bitmap = map.remove(id); if (bitmap != null) bitmap.recycle(); }
        synchronized void forget(int id) { map.remove(id); }
    }
}
