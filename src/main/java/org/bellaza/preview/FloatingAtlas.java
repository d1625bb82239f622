/*
 * Draws the visible floating notices (skill icons or outlined text) into one bitmap atlas with a
 * 128-pixel row per notice. The pixels, per-notice layout and motion are then passed to
 * NativeWorld.floatingAtlas. A signature of the settings and notice tokens is cached, so the atlas
 * is rebuilt only when it would differ. clear() and an empty notice list send zero size and nulls
 * instead.
 */
package org.bellaza.preview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.util.List;

final class FloatingAtlas {
  private LiveCanvas studio;
  /**
   * An empty key forces the next update to rebuild.
   */
  private String key = "";

  void clear() {
    key = "";
    NativeWorld.floatingAtlas(0, 0, null, null, null, 0);
  }

  void update(CombatHud hud, WorldSession.Snapshot player) {
    if (studio == null)
      studio = new LiveCanvas(hud.context, "current-floating-notices");
    float lift = UiTextSettings.noticeSpeed(hud.context);
    float iconSize = UiTextSettings.noticeSize(hud.context);
    hud.combat.log.floating.configure(lift, iconSize, UiTextSettings.noticeText(hud.context));
    double now = System.nanoTime() / 1_000_000_000.0;
    List<FloatingNotice.Event> visible = hud.combat.log.floating.visible(now, lift);
    // Vertical anchor: 160 while the player has speech, 78 in a clan, otherwise the nickname
    // setting plus 8. A change alters the signature and forces a rebuild.
    float anchor = !hud.combat.log.speech(player.socketId, now).isEmpty() ? 160
        : player.clan != null && !player.clan.isEmpty() ? 78
            : UiTextSettings.nickname(hud.context) + 8;
    StringBuilder signature =
        new StringBuilder().append(studio.ui.generation()).append(':').append(iconSize)
            .append(':').append(lift).append(':').append(anchor).append(':').append(UiTextSettings.noticeText(hud.context));
    for (FloatingNotice.Event event : visible) signature.append(';').append(event.token);
    // An unchanged signature means the atlas already sent is still current.
    if (signature.toString().equals(key)) return;
    key = signature.toString();
    if (visible.isEmpty()) {
      NativeWorld.floatingAtlas(0, 0, null, null, null, 0);
      return;
    }
    Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    paint.setTypeface(Typeface.DEFAULT_BOLD);
    paint.setTextSize(UiTextSettings.noticeText(hud.context));
    int width = 1;
    for (FloatingNotice.Event event : visible) {
      // Atlas width is the widest item: icon size, or text width plus 8 capped at 510.
      int itemWidth = event.skill != 0 ? Math.round(iconSize)
          : Math.min(510, (int) Math.ceil(paint.measureText(event.text)) + 8);
      width = Math.max(width, itemWidth);
    }
    // Rounds up to a multiple of 16, e.g. 203 becomes 208.
    width = ((width + 15) / 16) * 16;
    int height = visible.size() * 128;
    Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(image);
    // Each item has 5 ints (token, x always 0, row y, width, height) and 4 motion doubles (born
    // time, lift, lane times 100, anchor plus elevation).
    int[] items = new int[visible.size() * 5];
    double[] motions = new double[visible.size() * 4];
    for (int index = 0; index < visible.size(); index++) {
      FloatingNotice.Event event = visible.get(index);
      int y = index * 128;
      int itemWidth;
      int itemHeight;
      if (event.skill != 0) {
        Bitmap icon = hud.icon(event.skill);
        itemHeight = Math.round(iconSize);
        itemWidth = itemHeight;
        // A missing icon is drawn as a yellow square with a question mark.
        if (icon != null) {
          paint.setColor(0xffffffff);
          RectF source = new RectF(0, y, itemWidth, y + itemHeight);
          studio.legacy(canvas, "icon", source, draw -> draw.drawBitmap(icon, null, source, paint));
        } else {
          paint.setColor(0xffffd057);
          canvas.drawRect(1, y + 1, itemWidth - 1, y + itemHeight - 1, paint);
          paint.setColor(0xff000000);
          paint.setTextSize(iconSize * 0.6f);
          canvas.drawText("?", iconSize * 0.32f, y + iconSize * 0.72f, paint);
        }
      } else {
        paint.setTextSize(UiTextSettings.noticeText(hud.context));
        itemWidth = Math.min(510, (int) Math.ceil(paint.measureText(event.text)) + 8);
        itemHeight = UiTextSettings.noticeText(hud.context) + 14;
        // The text is drawn twice, a dark 4-pixel stroke and then a fill in the event's color,
        // giving an outline; the baseline sits 10 pixels above the item's bottom.
        int textBaseline = y + itemHeight - 10;
        studio.draw(canvas, "text", new RectF(0, y, itemWidth, y + itemHeight), event.text, "", draw -> {
          paint.setStyle(Paint.Style.STROKE);
          paint.setStrokeWidth(4);
          paint.setColor(0xee090d14);
          draw.drawText(event.text, 4, textBaseline, paint);
          paint.setStyle(Paint.Style.FILL);
          paint.setColor(event.color);
          draw.drawText(event.text, 4, textBaseline, paint);
        });
      }
      // Extras are drawn at the row's origin, and the canvas is then restored for the next row.
      int restore = canvas.save();
      canvas.translate(0, y);
      studio.extras(canvas);
      canvas.restoreToCount(restore);
      items[index * 5] = event.token;
      items[index * 5 + 1] = 0;
      items[index * 5 + 2] = y;
      items[index * 5 + 3] = itemWidth;
      items[index * 5 + 4] = itemHeight;
      motions[index * 4] = event.born;
      motions[index * 4 + 1] = lift;
      motions[index * 4 + 2] = event.lane * 100;
      motions[index * 4 + 3] = anchor + event.elevation;
    }
    // The pixels are copied out before the bitmap is recycled.
    int[] pixels = new int[width * height];
    image.getPixels(pixels, 0, width, 0, 0, width, height);
    image.recycle();
    NativeWorld.floatingAtlas(width, height, pixels, items, motions, now);
  }
}
