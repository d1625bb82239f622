/*
 * Shows a row of shortcut buttons in a non-focusable popup near the top of the screen. Drawing
 * happens in a 1024-unit-wide space scaled to the decor width, and `LiveCanvas` can restyle, move
 * or hide each slot by its uid. Touches are mapped back into that space and resolved to a slot
 * index, which goes to `action` on release. `refresh` must run after the decor is laid out to show
 * or hide the popup, and `dispose` ends the view's use.
 */
package org.bellaza.preview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import java.io.InputStream;
import java.util.function.IntConsumer;

/** Fixed top-right utility shortcuts; the HUD fallback is 3 x 26 units. */
final class VitalShortcuts extends View {
  /**
   * Labels for slots 0 to 3, in the same order as `uid`.
   */
  static final String[] NAMES = {"PowerUp Store", "Daily Quest", "Drop Search", "Mektuplar"};

  final Activity activity;
  final RightTopHud source;
  final LiveCanvas studio;
  final PopupWindow window;
  final Bitmap envelope;
  boolean gm;
  boolean gmOn;
  boolean rank;
  /**
   * Receives slot 0 to 5 (store, daily, drop, mail, gm, rank); the default does nothing.
   */
  IntConsumer action = slot -> {};
  float scale = 1f;
  /**
   * -1 means no slot is pressed.
   */
  int pressed = -1;
  float downX;
  float downY;
  boolean cancelled;
  /**
   * When true, the envelope blinks.
   */
  boolean mailPending;
  boolean disposed;

  VitalShortcuts(Activity activity, RightTopHud source) {
    super(activity);
    this.activity = activity;
    this.source = source;
    studio = new LiveCanvas(activity, "current-vital-shortcuts").watch(this);
    Bitmap loaded = null;
    try (InputStream in = PatchAssets.open(activity, "live/ui/letters/envelope.png")) {
      // On any load failure `envelope` stays null and the mail slot is not drawn.
      loaded = BitmapFactory.decodeStream(in);
    } catch (Exception ignored) {}
    envelope = loaded;
    window = new PopupWindow(this, 1, 1, false);
    window.setSplitTouchEnabled(true);
    setContentDescription("PowerUp Store, Daily Quest, Drop Search; Mektuplar");
  }

  void refresh(boolean visible) {
    if (disposed) return;
    if (!visible) { pressed = -1; window.dismiss(); return; }
    View decor = activity.getWindow().getDecorView();
    // Waits until the decor has a size and a window token; showing a popup before the window is
    // attached fails.
    if (decor.getWidth() < 1 || decor.getWindowToken() == null) return;
    synchronized (source.hud.combat) {
      gm = source.hud.combat.state.authority == 0;
      gmOn = gm && source.hud.combat.gmTurbo;
      rank = ZoneRankState.zone(source.hud.combat.state.zone);
    }
    scale = decor.getWidth() / 1024f;
    int x = Math.round(204 * scale); int y = Math.round(5 * scale);
    // Width grows with the optional slots: 103, 129 with G, 155 with R. With a 2048-px decor,
    // scale is 2, x = 408 and a GM width is 258 px.
    int w = Math.round((rank ? 155 : gm ? 129 : 103) * scale); int h = Math.round(24 * scale);
    if (window.isShowing()) window.update(x, y, w, h);
    else { window.setWidth(w); window.setHeight(h); window.showAtLocation(decor, Gravity.TOP | Gravity.LEFT, x, y); }
    invalidate();
  }

  static Rect crop(int index, boolean pressed) {
    // `pressed` selects the x column and `index` (0 to 2 only) the y row of a 27-by-27 source
    // rectangle.
    int x = pressed ? 319 : 290; int y = new int[]{249, 395, 307}[index];
    return new Rect(x, y, x + 27, y + 27);
  }

  @Override protected void onDraw(Canvas canvas) {
    canvas.save(); canvas.scale(scale, scale);
    if (source.plates != null) for (int i = 0; i < 3; i++) {
      // `before` runs for every slot even when the layout then hides it.
      studio.before(canvas, uid(i)); if (!studio.visible(uid(i))) continue;
      studio.ui.draw(canvas, studio.screen(), studio.screen().widget(uid(i)), bounds(i), null, pressed == i && !cancelled ? "pressed" : "", -1);
    }
    if (envelope != null) studio.draw(canvas, "mail", new RectF(78, 0, 102, 24), null, pressed == 3 && !cancelled ? "pressed" : "", c -> {
      source.p.setColorFilter(pressed == 3 && !cancelled ? new LightingColorFilter(0xffccccaa, 0) : null);
      // Uptime divided by 450 alternates parity, so a pending mail icon dims to alpha 105 every
      // other 450 ms period.
      source.p.setAlpha(mailPending && (SystemClock.uptimeMillis() / 450L) % 2L == 0L ? 105 : 255);
      c.drawBitmap(envelope, new Rect(0, 0, 44, 44), new RectF(78, 0, 102, 24), source.p);
      // The paint belongs to `source`, so its alpha and filter are restored after use.
      source.p.setAlpha(255); source.p.setColorFilter(null);
    });
    if (gm) studio.draw(canvas, "gm", new RectF(104, 0, 128, 24), "G", gmOn || pressed == 4 && !cancelled ? "pressed" : "",
        c -> source.hud.source.button(c, "chat-sekme", "G", new RectF(104, 0, 128, 24), gmOn || pressed == 4 && !cancelled));
    if (rank) studio.draw(canvas, "rank", new RectF(130, 0, 154, 24), "R", pressed == 5 && !cancelled ? "pressed" : "",
        c -> source.hud.source.button(c, "chat-sekme", "R", new RectF(130, 0, 154, 24), pressed == 5 && !cancelled));
    studio.extras(canvas); canvas.restore();
  }

  String uid(int i) { return new String[]{"store", "daily", "drop", "mail", "gm", "rank"}[i]; }
  /**
   * Default slot i spans i*26 to i*26+24: slot 2 is 52 to 76. The layout may override it.
   */
  RectF bounds(int i) { return studio.rect(uid(i), new RectF(i * 26, 0, i * 26 + 24, 24)); }

  int hit(float x, float y) {
    // Layout hit areas win and are numbered from 1, so 1 to 4 (5 with G) map to slot index minus
    // 1, and 6 maps to rank only when it is shown.
    int layoutHit = studio.extraHit(x, y); if (layoutHit > 0 && layoutHit <= (gm ? 5 : 4)) return layoutHit - 1; if (layoutHit == 6 && rank) return 5;
    // Falls back to the default rects; i = 4 covers 104 to 128, the G slot.
    for (int i = 0; i < (gm ? 5 : 4); i++) if (studio.hit(uid(i), new RectF(i * 26, 0, i * 26 + 24, 24)).contains(x, y)) return i;
    return rank && studio.hit("rank", new RectF(130, 0, 154, 24)).contains(x, y) ? 5 : -1;
  }

  @Override public boolean onTouchEvent(MotionEvent event) {
    // Converts pixels back to layout units with the scale from the last `refresh`.
    float x = event.getX() / scale; float y = event.getY() / scale;
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN: downX = x; downY = y; pressed = hit(x, y); cancelled = false; break;
      // More than 7 units of total drift cancels the tap, but the highlight stays until release.
      case MotionEvent.ACTION_MOVE: if (Math.abs(x - downX) + Math.abs(y - downY) > 7) cancelled = true; break;
      case MotionEvent.ACTION_POINTER_DOWN:
      case MotionEvent.ACTION_CANCEL: pressed = -1; cancelled = true; break;
      // Fires only when the finger is released on the same slot it went down on.
      case MotionEvent.ACTION_UP: if (!cancelled && pressed >= 0 && hit(x, y) == pressed) action.accept(pressed); pressed = -1; break;
    }
    // Returning true keeps the whole gesture coming to this view.
    invalidate(); return true;
  }

  @Override public void onWindowFocusChanged(boolean hasFocus) { super.onWindowFocusChanged(hasFocus); if (!hasFocus) { pressed = -1; invalidate(); } }
  /**
   * Later `refresh` calls return early; the shared envelope bitmap is recycled and must not be
   * drawn again.
   */
  void dispose() { disposed = true; window.dismiss(); if (envelope != null) envelope.recycle(); }
}
