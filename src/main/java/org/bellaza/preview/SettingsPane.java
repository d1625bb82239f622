/*
 * The body of the options dialog. Each tab is a list of rows built from the preferences that
 * GameSettings, GameAudio and UiTextSettings read; a number row has − and + buttons, a toggle row
 * one button that shows its state. A step saves the new value clamped to the same range its
 * reader uses, then applies it where the game reads it: GameAudio.apply, GameSettings.apply,
 * visual or maxAreaRange, or the GameSettings and UiTextSettings setters, which save and clamp by
 * themselves. Drawing and touches share the dialog's 480 by 475 design space; a control acts when
 * the finger goes down and up on it.
 */
package org.bellaza.preview;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.IntConsumer;
import java.util.function.Supplier;

final class SettingsPane {
    /**
     * The tab field indexes these labels; rows() builds tabs 0 to 3 in its numbered cases, and any
     * other index, 4 included, falls to its default branch.
     */
    static final String[] TABS = {"Ses", "Grafik", "Ortam", "Görünürlük", "Arayüz"};
    static final int[] ORDER = {0, 1, 2, 3, 4};
    /**
     * These are the steps of the FPS row. A stored value between two of them, say 50, is shown and
     * stepped as 45, because position() picks the nearest lower entry.
     */
    static final int[] FPS = {30, 45, 60, 90, 120};

    final Context context;
    final ClassicSkin skin;
    final GameAudio audio;
    /**
     * Supplies the tap rect of each control and draws it, and can replace the classic button drawn
     * by button().
     */
    final LiveCanvas live;
    /**
     * label() and button() share this paint, so each call sets shader, style, typeface, size and
     * colour itself rather than trusting what the last call left.
     */
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Picks the row list that rows() builds; changing it takes effect at the next draw.
     */
    int tab;
    /** On the graphics tab, shows the crowd-quality rows instead of the main ones. */
    boolean perfDetails;
    /** Control under the finger since ACTION_DOWN, or -1. */
    int held = -1;
    /** Control code (row × 2, + 1 for the plus button) to its rect in the last drawn frame. */
    final Map<Integer, RectF> controls = new LinkedHashMap<>();

    /**
     * The audio argument may be null; the sound action in rows() checks it before calling apply.
     */
    SettingsPane(Context context, ClassicSkin skin, GameAudio audio) {
        this.context = context;
        this.skin = skin;
        this.audio = audio;
        live = new LiveCanvas(context, "current-launcher-options");
    }

    /**
     * Returns this, so the call can be chained onto the constructor.
     */
    SettingsPane watch(View view) {
        live.watch(view);
        return this;
    }

    /** One setting: label, shown value, and step(-1 or +1); a toggle has only the +1 step. */
    static final class Row {
        final String label;
        final Supplier<String> value;
        /**
         * Receives -1 from a minus button and +1 from a plus button; draw() gives toggle rows only
         * a plus code, so they never get -1.
         */
        final IntConsumer step;
        final boolean toggle;

        Row(String label, Supplier<String> value, IntConsumer step, boolean toggle) {
            this.label = label;
            this.value = value;
            this.step = step;
            this.toggle = toggle;
        }
    }

    /**
     * Rows read and write the same store that GameSettings reads, so a saved step is what the game
     * sees.
     */
    SharedPreferences prefs() {
        return GameSettings.prefs(context);
    }

    /**
     * The saved int is clamped into min..max on every read. For example, music saved as 130 reads
     * as 100, and the fallback is clamped the same way.
     */
    int stored(String key, int min, int max, int fallback) {
        return Math.max(min, Math.min(max, prefs().getInt(key, fallback)));
    }

    /**
     * One step starts from the clamped current value, adds delta times step, and clamps again. For
     * example, view distance 1200 plus one step gives 1260, saved as 1200; 180 minus one step
     * gives 120, saved as 180.
     */
    Row number(String label, String key, int min, int max, int fallback, int step, Runnable after) {
        return new Row(label, () -> String.valueOf(stored(key, min, max, fallback)), delta -> {
            // SharedPreferences.apply updates the in-memory values at once, so after.run() and the
            // next draw already read the new value even though the disk write is asynchronous.
            prefs().edit().putInt(key, Math.max(min, Math.min(max, stored(key, min, max, fallback) + delta * step))).apply();
            after.run();
        }, false);
    }

    /** Steps through values; a stored value that is not among them counts as the nearest lower one. */
    Row choice(String label, String key, int[] values, int fallback, String zero) {
        return new Row(label, () -> {
            // An unlisted stored value is shown as its lower neighbour. The zero text replaces 0
            // only when a zero text was given.
            int value = values[position(values, prefs().getInt(key, fallback))];
            return value == 0 && zero != null ? zero : String.valueOf(value);
        }, delta -> {
            // The index is clamped, so stepping past either end keeps the end value. With 50
            // stored in FPS, +1 saves 60 and -1 saves 30.
            int index = Math.max(0, Math.min(values.length - 1, position(values, prefs().getInt(key, fallback)) + delta));
            prefs().edit().putInt(key, values[index]).apply();
            GameSettings.apply(context);
        }, false);
    }

    /**
     * Returns the index of an exact match, else of the largest entry below value, else 0. With
     * ascending arrays such as FPS, 20 gives index 0 (30) and 100 gives index 3 (90).
     */
    static int position(int[] values, int value) {
        int best = 0;
        for (int i = 0; i < values.length; i++) if (values[i] == value) return i; else if (values[i] < value && values[i] >= values[best]) best = i;
        return best;
    }

    Row toggle(String label, String key, boolean fallback, Runnable after) {
        return new Row(label, () -> prefs().getBoolean(key, fallback) ? "Açık" : "Kapalı", delta -> {
            // The delta is ignored; each step flips the stored boolean, starting from the fallback
            // when nothing is stored.
            prefs().edit().putBoolean(key, !prefs().getBoolean(key, fallback)).apply();
            after.run();
        }, true);
    }

    /**
     * Used where the called setter saves and clamps by itself, so the row only forwards the scaled
     * delta.
     */
    Row change(String label, Supplier<String> value, IntConsumer step) {
        return new Row(label, value, step, false);
    }

    /**
     * Called on every draw and on every ACTION_UP, so row index i means the same row in both only
     * while tab and perfDetails are unchanged.
     */
    List<Row> rows() {
        List<Row> rows = new ArrayList<>();
        Context c = context;
        // The three follow-up actions after a save: full graphics apply, visual-only apply, and
        // audio apply, which is skipped when the pane has no GameAudio.
        Runnable apply = () -> GameSettings.apply(c), visual = () -> GameSettings.visual(c), sound = () -> { if (audio != null) audio.apply(); };
        switch (tab) {
            case 0 -> {
                rows.add(toggle("Sesi kapat", "mute", false, sound));
                rows.add(number("Müzik", "music", 0, 100, 50, 10, sound));
                rows.add(number("Efektler", "effects", 0, 100, 80, 10, sound));
            }
            case 1 -> {
                // The performance-details row is appended after either branch, so it stays last
                // and can switch back.
                if (perfDetails) {
                    rows.add(choice("Tam ayrıntılı oyuncu", "full-detail-players", GameSettings.FULL_DETAIL, 40, "Sınırsız"));
                    rows.add(choice("Sprite mesafesi", "sprite-distance", GameSettings.SPRITE_DISTANCES, 30, "Kapalı"));
                    rows.add(choice("Sprite yenileme (ms)", "sprite-refresh", GameSettings.SPRITE_REFRESH, 48, null));
                    rows.add(choice("Efekt kalitesi mesafesi", "effect-quality-distance", GameSettings.FX_QUALITY, 30, null));
                    rows.add(choice("Animasyon LOD mesafesi", "animation-lod-distance", GameSettings.LOD_DISTANCES, 18, null));
                    rows.add(toggle("Dinamik çözünürlük", "dynamic-resolution", true, apply));
                } else {
                    // An unset render scale follows the device default from defaultScale rather
                    // than a fixed number.
                    rows.add(number("Çözünürlük %", "render-scale", 50, 100, GameSettings.defaultScale(c), 5, apply));
                    // The fallback view distance is 260 when the default scale is below 100, else
                    // 1200; steps are 60 within 180..1200.
                    rows.add(number("Görüş mesafesi", "view-distance", 180, 1200, GameSettings.defaultScale(c) < 100 ? 260 : 1200, 60, apply));
                    rows.add(choice("FPS sınırı", "fps", FPS, 60, null));
                    rows.add(number("Doku kalitesi", "textures", 0, 2, 2, 1, apply));
                    rows.add(number("Gölgeler", "shadows", 0, 2, 0, 1, apply));
                    rows.add(number("Işık yoğunluğu", "light-intensity", 50, 150, 100, 10, apply));
                    rows.add(number("Parlama", "bloom", 0, 100, 0, 10, apply));
                    rows.add(number("Bulanıklık", "post-blur", 0, 2, 0, 1, apply));
                    rows.add(toggle("Animasyon LOD", "animation-lod", true, apply));
                }
                // This row changes only pane state, not preferences; the next rows() call returns
                // the other list.
                rows.add(new Row("Performans ayrıntıları", () -> perfDetails ? "Açık" : "Kapalı", delta -> perfDetails = !perfDetails, true));
            }
            case 2 -> {
                rows.add(toggle("Güneş ışığı", "sunlight", false, apply));
                rows.add(toggle("Gökyüzü", "sky", true, apply));
                rows.add(toggle("Bulutlar", "clouds", true, apply));
                rows.add(toggle("Gün döngüsü", "day-cycle", false, apply));
                rows.add(toggle("HDR", "hdr", false, apply));
                rows.add(toggle("Nova efektlerini azalt", "lower-nova", false, apply));
                rows.add(number("Pelerin dalgası", "cape-wave-strength", 25, 200, 100, 25, apply));
                // Both the shown value and the step go through maxAreaRange, whose setter saves
                // the value.
                rows.add(new Row("En geniş alan menzili", () -> GameSettings.maxAreaRange(c) ? "Açık" : "Kapalı",
                        delta -> GameSettings.maxAreaRange(c, !GameSettings.maxAreaRange(c)), true));
            }
            case 3 -> {
                rows.add(number("Oyuncu mesafesi", "player-distance", 10, 100, 100, 10, visual));
                rows.add(number("Silah mesafesi", "weapon-distance", 10, 100, 100, 10, visual));
                rows.add(number("Efekt mesafesi", "effect-distance", 10, 1200, 1200, 50, visual));
                rows.add(number("Pazar mesafesi", "merchant-distance", 5, 100, 25, 5, visual));
                rows.add(number("Oyuncu adı mesafesi", "player-name-distance", 10, 100, 100, 10, visual));
                rows.add(number("Yaratık adı mesafesi", "mob-name-distance", 10, 100, 100, 10, visual));
                // One toggle row for each cosmetic bit, named by COSPRE_NAMES at the same index.
                for (int i = 0; i < GameSettings.COSPRE_BITS.length; i++) {
                    int bit = GameSettings.COSPRE_BITS[i];
                    // A set bit hides that kind of cosmetic, so the row shows "Açık" while it is clear.
                    rows.add(new Row(GameSettings.COSPRE_NAMES[i], () -> (GameSettings.hidden(c) & bit) == 0 ? "Açık" : "Kapalı",
                            delta -> GameSettings.flipCosmetic(c, bit), true));
                }
            }
            default -> {
                // The GameSettings setters take scaled amounts (5 or 10 per press); the
                // UiTextSettings rows below pass the raw -1 or +1.
                rows.add(change("Buff boyutu", () -> String.valueOf(GameSettings.buffSize(c)), d -> GameSettings.changeBuffSize(c, d * 5)));
                rows.add(change("Pazar boyutu", () -> String.valueOf(GameSettings.merchantSize(c)), d -> GameSettings.changeMerchantSize(c, d * 10)));
                rows.add(change("Parti boyutu", () -> String.valueOf(GameSettings.partySize(c)), d -> GameSettings.changeParty(c, true, d * 5)));
                rows.add(change("Parti saydamlığı", () -> String.valueOf(GameSettings.partyOpacity(c)), d -> GameSettings.changeParty(c, false, d * 5)));
                rows.add(change("Sohbet yazısı", () -> String.valueOf(UiTextSettings.chat(c)), d -> UiTextSettings.change(c, false, d)));
                rows.add(change("Oyuncu adı yazısı", () -> String.valueOf(UiTextSettings.nickname(c)), d -> UiTextSettings.change(c, true, d)));
                rows.add(change("Yaratık adı yazısı", () -> String.valueOf(UiTextSettings.mobNickname(c)), d -> UiTextSettings.changeExtra(c, true, d)));
                rows.add(change("Bildirim yazısı", () -> String.valueOf(UiTextSettings.noticeText(c)), d -> UiTextSettings.changeExtra(c, false, d)));
                rows.add(change("Bildirim simgesi", () -> String.valueOf(UiTextSettings.noticeSize(c)), d -> UiTextSettings.changeNotice(c, false, d)));
                // Locale.ROOT keeps a dot as decimal mark on every device, for example "1.5x".
                rows.add(change("Bildirim hızı", () -> String.format(Locale.ROOT, "%.1fx", UiTextSettings.noticeSpeed(c)), d -> UiTextSettings.changeNotice(c, true, d)));
                rows.add(change("Hedef adı yazısı", () -> String.valueOf(UiTextSettings.targetName(c)), d -> UiTextSettings.changeTargetName(c, d)));
                // Marked as a toggle, so it gets one button and runs the reset on each press.
                rows.add(new Row("Yazı boyutlarını sıfırla", () -> "Sıfırla", d -> UiTextSettings.reset(c), true));
            }
        }
        return rows;
    }

    void label(Canvas canvas, String text, float x, float y, float size, int color) {
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        paint.setTextSize(size);
        paint.setColor(color);
        canvas.drawText(text, x, y, paint);
    }

    void button(Canvas canvas, String text, RectF rect, boolean selected) {
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(selected ? 0xff8a3a44 : 0xff3a2822);
        canvas.drawRect(rect, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.5f);
        paint.setColor(selected ? 0xffedcf88 : 0xffa68c50);
        canvas.drawRect(rect, paint);
        // Text fills 55 percent of the button height, capped at 14. For example, a 30-pixel row
        // gives a 24-pixel button and 13.2-pixel text.
        float size = Math.min(14, rect.height() * .55f);
        paint.setStyle(Paint.Style.FILL);
        paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        // The size is set before measureText so the centring width matches the size label() draws
        // with.
        paint.setTextSize(size);
        // Moving the baseline down by 0.36 of the size centres the glyphs vertically on the
        // button.
        label(canvas, text, rect.centerX() - paint.measureText(text) / 2, rect.centerY() + size * .36f, size, 0xffffffff);
    }

    void draw(Canvas canvas, float left, float top, float width, float height) {
        // Rects from a previous tab must not stay hittable, so the map is rebuilt every frame.
        controls.clear();
        List<Row> rows = rows();
        // Rows are at most 30 high and shrink to fit; for example, 15 rows in 300 give 20.
        // Math.max avoids dividing by zero on an empty list.
        float rowHeight = Math.min(30, height / Math.max(1, rows.size()));
        float right = left + width;
        for (int i = 0; i < rows.size(); i++) {
            Row row = rows.get(i);
            float y = top + i * rowHeight;
            label(canvas, row.label, left + 4, y + rowHeight * .66f, Math.min(13, rowHeight * .5f), 0xffe8dfc8);
            if (row.toggle) {
                // Toggles use the odd code, so a tap maps to step(+1).
                control(canvas, i * 2 + 1, row.value.get(), new RectF(right - 80, y + 3, right, y + rowHeight - 3));
            } else {
                // The minus button spans right-118..right-90, the value is centred at right-59,
                // and plus spans right-28..right.
                control(canvas, i * 2, "−", new RectF(right - 118, y + 3, right - 90, y + rowHeight - 3));
                String value = row.value.get();
                paint.setTextSize(Math.min(13, rowHeight * .5f));
                label(canvas, value, right - 59 - paint.measureText(value) / 2, y + rowHeight * .66f, Math.min(13, rowHeight * .5f), 0xffedcf88);
                control(canvas, i * 2 + 1, "+", new RectF(right - 28, y + 3, right, y + rowHeight - 3));
            }
        }
    }

    void control(Canvas canvas, int code, String text, RectF rect) {
        // The rect stored for hit testing is the one LiveCanvas returns, which can differ from the
        // drawn rect.
        RectF target = live.hit("setting-" + code, rect);
        controls.put(code, target);
        // The state "pressed" is passed while this control is held. The lambda draws the classic
        // button when LiveCanvas does not draw one itself.
        live.draw(canvas, "setting-" + code, rect, text, held == code ? "pressed" : "", c -> button(c, text, rect, held == code));
    }

    int at(float x, float y) {
        // LinkedHashMap keeps draw order, so where rects overlap the first drawn control wins.
        for (Map.Entry<Integer, RectF> entry : controls.entrySet())
            if (entry.getValue().contains(x, y)) return entry.getKey();
        return -1;
    }

    /**
     * Returns whether a control is held after the event. Moves and other actions leave held
     * unchanged.
     */
    boolean touch(int action, float x, float y) {
        if (action == MotionEvent.ACTION_DOWN) held = at(x, y);
        else if (action == MotionEvent.ACTION_CANCEL) held = -1;
        else if (action == MotionEvent.ACTION_UP) {
            int code = at(x, y);
            // A step fires only when the finger lifts over the same control it went down on.
            if (code >= 0 && code == held) {
                List<Row> rows = rows();
                // The rows are rebuilt, so the bounds check guards against a list that shrank. An
                // even code is minus (-1), an odd code is plus (+1).
                if (code / 2 < rows.size()) rows.get(code / 2).step.accept(code % 2 == 0 ? -1 : 1);
            }
            held = -1;
        }
        return held >= 0;
    }

    /**
     * Dropping the rects and the hold means a reopened pane ignores touches until its next draw
     * fills controls again.
     */
    void close() {
        controls.clear();
        held = -1;
    }
}
