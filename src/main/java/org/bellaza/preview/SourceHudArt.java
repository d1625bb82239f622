/*
 * Bitmaps are fetched lazily by key through image(), which caches every key once, failures
 * included; each drawing method returns without drawing when its key has no bitmap. draw,
 * horizontal and nine stretch a whole image, a three-slice or a nine-slice into a rect; label
 * draws fitted text; button combines a nine-slice with a label; progress clips draw. All methods
 * share one Paint and reset it at the start of each call, so no setting carries over between
 * calls. close recycles and forgets everything, and later calls load the bitmaps again from
 * assets.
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
import android.graphics.Typeface;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/// loads and draws HUD bitmaps from live/ui/source-hud
final class SourceHudArt {
	final Context context;
	/**
	 * The constructor flags are wiped by reset in every call, which is why each method turns
	 * anti-aliasing and filtering back on.
	 */
	final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
	final Map<String, Bitmap> images = new HashMap<>();

	SourceHudArt(Context context) {
		this.context = context;
	}

	Bitmap image(String key) {
		// containsKey rather than a null check, so a key that failed once is not retried on every
		// frame.
		if (!images.containsKey(key)) {
			Bitmap bitmap = null;
			// missing or unreadable art is cached as null
			try (InputStream input = PatchAssets.open(context, "live/ui/source-hud/" + key + ".png")) {
				bitmap = BitmapFactory.decodeStream(input);
			} catch (Exception e) {
			}
			images.put(key, bitmap);
		}
		return images.get(key);
	}

	/// draws the whole bitmap stretched into rect
	void draw(Canvas canvas, String key, RectF rect) {
		Bitmap bitmap = image(key);
		if (bitmap == null) {
			return;
		}
		paint.reset();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		canvas.drawBitmap(bitmap, null, rect, paint);
	}

	/// draws a horizontal three-slice with its caps scaled by scale
	void horizontal(Canvas canvas, String key, RectF rect, int left, int right, float scale) {
		Bitmap bitmap = image(key);
		if (bitmap == null) {
			return;
		}
		// With a 60 px bitmap, left and right of 12, scale 2 and a rect from 0 to 200, the caps
		// fill 0–24 and 176–200 and the middle stretches across 24–176.
		int[] columns = new int[] {0, left, bitmap.getWidth() - right, bitmap.getWidth()};
		float[] targets = new float[] {rect.left, rect.left + left * scale, rect.right - right * scale, rect.right};
		paint.reset();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		for (int column = 0; column < 3; column++)
			canvas.drawBitmap(bitmap, new Rect(columns[column], 0, columns[column + 1], bitmap.getHeight()), new RectF(targets[column], rect.top, targets[column + 1], rect.bottom), paint);
	}

	/// nine-slice draw; target borders are at most scale and half the rect, empty cells are skipped
	void nine(Canvas canvas, String key, RectF rect, int left, int top, int right, int bottom, float scale) {
		Bitmap bitmap = image(key);
		if (bitmap == null) {
			return;
		}
		// Target borders take the same size on both sides whatever the source cap sizes. With
		// scale 4 and a rect 6 tall, vertical is 3, so the middle row is empty and skipped below.
		float horizontal = Math.min(scale, rect.width() / 2f);
		float vertical = Math.min(scale, rect.height() / 2f);
		int[] sourceX = {0, left, bitmap.getWidth() - right, bitmap.getWidth()};
		int[] sourceY = {0, top, bitmap.getHeight() - bottom, bitmap.getHeight()};
		float[] targetX = {rect.left, rect.left + horizontal, rect.right - horizontal, rect.right};
		float[] targetY = {rect.top, rect.top + vertical, rect.bottom - vertical, rect.bottom};
		paint.reset();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		for (int row = 0; row < 3; row++)
			for (int column = 0; column < 3; column++) {
				// Cells with no width or height, in the source or the target, are never drawn.
				if (sourceX[column + 1] <= sourceX[column] || sourceY[row + 1] <= sourceY[row] || targetX[column + 1] <= targetX[column] || targetY[row + 1] <= targetY[row])
					continue;
				canvas.drawBitmap(bitmap, new Rect(sourceX[column], sourceY[row], sourceX[column + 1], sourceY[row + 1]), new RectF(targetX[column], targetY[row], targetX[column + 1], targetY[row + 1]), paint);
			}
	}

	/// centred serif label with a shadow, shrunk to fit the rect
	void label(Canvas canvas, String text, RectF rect, float size, int color) {
		paint.reset();
		paint.setAntiAlias(true);
		paint.setTypeface(Typeface.create("serif", Typeface.NORMAL));
		paint.setTextSize(size);
		float width = paint.measureText(text);
		// Leaves 3 px on each side. Text 120 wide in a 100-wide rect is shrunk to 94/120 of its
		// size; max(1, …) keeps the size positive in very narrow rects.
		if (width > rect.width() - 6f)
			paint.setTextSize(size * Math.max(1f, rect.width() - 6f) / width);
		paint.setColor(color);
		paint.setShadowLayer(1f, 0f, 1f, Color.BLACK);
		// ascent is negative, so subtracting half of ascent plus descent moves the baseline down
		// until the glyphs sit centred on centerY.
		canvas.drawText(text, rect.centerX() - paint.measureText(text) / 2f, rect.centerY() - (paint.ascent() + paint.descent()) / 2f, paint);
		paint.clearShadowLayer();
	}

	/// the chat tab uses its own state names for the pressed and normal bitmaps
	void button(Canvas canvas, String action, String text, RectF rect, boolean pressed) {
		// The bitmap key is the action plus a suffix for the pressed state.
		String key = action + (pressed ? "-basili" : "-normal");
		if (action.equals("chat-sekme"))
			key = pressed ? "chat-sekme-secili" : "chat-sekme-normal";
		// Source caps of 12 and 9 px are drawn as borders of at most 4 units.
		nine(canvas, key, rect, 12, 9, 12, 9, 4f);
		label(canvas, text, rect, Math.min(13f, rect.height() * 0.5f), pressed ? 0xffffdf91 : 0xffeee7d7);
	}

	/// draws the fill clipped to the given fraction of its width
	void progress(Canvas canvas, String key, RectF rect, float percent) {
		int save = canvas.save();
		// The whole image is stretched over the full rect and only the clip is narrowed, so the
		// fill is revealed rather than squashed. For example, 0.25 on a 200-wide rect shows the
		// first 50.
		float clamped = Math.max(0f, Math.min(1f, percent));
		canvas.clipRect(rect.left, rect.top, rect.left + rect.width() * clamped, rect.bottom);
		draw(canvas, key, rect);
		canvas.restoreToCount(save);
	}

	/// recycles all cached bitmaps
	void close() {
		// After this the cache is empty, so a later image call decodes the asset again.
		for (Bitmap bitmap : images.values())
			if (bitmap != null) {
				bitmap.recycle();
			}
		images.clear();
	}
}
