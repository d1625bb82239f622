/*
 * Paints a login frame background into the drawable's bounds from skin art, in one of two layouts
 * chosen by the server flag. Server mode stacks a body image above a foot image and fills a black
 * panel inside the body area. The other mode splits the width into left and right images, then, if
 * the login atlas bitmap loads, tiles a strip cut from it across the top and overlays two label
 * panels. Alpha and colour filter requests are ignored, and the drawable always reports itself
 * translucent.
 */
package org.bellaza.preview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

final class LoginChrome extends Drawable {
	final ClassicSkin skin;
	final boolean server;

	LoginChrome(ClassicSkin skin, boolean server) {
		this.skin = skin;
		this.server = server;
	}

	@Override
	public void draw(Canvas canvas) {
		Rect bounds = getBounds();
		if (server) {
			// The foot height follows the width so its shape is kept: a 205-pixel-wide bounds
			// gives a 56-pixel foot, and a 410-pixel width gives 112.
			float foot = bounds.width() * 56f / 205f;
			skin.art(canvas, "server-body.png", new RectF(bounds.left, bounds.top,
					bounds.right, bounds.bottom - foot));
			Paint black = new Paint();
			black.setColor(0xff000000);
			// Drawn after the body and before the foot, the black panel spans 13.7% to 86.5% of
			// the width, and from 13.3% of the body height down to the foot's top edge.
			canvas.drawRect(
					bounds.left + bounds.width() * 0.137f,
					bounds.top + (bounds.height() - foot) * 0.133f,
					bounds.left + bounds.width() * 0.865f,
					bounds.bottom - foot, black);
			skin.art(canvas, "server-foot.png", new RectF(bounds.left,
					bounds.bottom - foot, bounds.right, bounds.bottom));
		} else {
			float split = bounds.left + bounds.width() * 509f / 978f;
			skin.art(canvas, "login-left.png",
					new RectF(bounds.left, bounds.top, split, bounds.bottom));
			skin.art(canvas, "login-right.png",
					new RectF(split, bounds.top, bounds.right, bounds.bottom));
			Bitmap source = skin.image("source-ui_login.png");
			if (source != null) {
				Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
				// Maps the 978-unit design width to pixels: at 489 pixels wide, scale is 0.5.
				float scale = bounds.width() / 978f;
				float x = bounds.left + 6 * scale;
				// Tiles run from 6 units inside the left edge to 6 units inside the right. Each
				// tile is at most 86 source pixels, and the last one is cut short. At design width
				// 978 that leaves 966 units: eleven 86-unit tiles, then one of 20.
				while (x < bounds.right - 6 * scale) {
					float width = Math.min(86f, (bounds.right - 6 * scale - x) / scale);
					Rect src = new Rect(231, 3, 231 + Math.round(width), 56);
					canvas.drawBitmap(source, src, new RectF(x, bounds.top,
							x + width * scale, bounds.bottom), paint);
					x += width * scale;
				}
				// Two label panels cut from the login atlas.
				for (float labelX : new float[] {67f, 297f}) {
					// Each label stretches the 153x30 atlas region into 149x31 design units at x
					// 67 or 297. The vertical position also uses the width-based scale.
					Rect src = new Rect(77, 16, 230, 46);
					canvas.drawBitmap(source, src, new RectF(bounds.left + labelX * scale,
							bounds.top + 12 * scale, bounds.left + (labelX + 149) * scale,
							bounds.top + 43 * scale), paint);
				}
			}
		}
	}

	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
