/*
 * Reads and writes game UI and graphics preferences in two SharedPreferences files, clamps most
 * values to fixed ranges, and pushes them into NativeWorld. apply sends the whole set at once,
 * while the individual setters save one change and forward it where needed. show opens a
 * borderless Dialog holding OptionsView, which draws a 480 by 475 design-space panel scaled to the
 * view: a close button, a column of tabs and a SettingsPane body. Touches are mapped back into
 * that design space, so drawing and hit tests share coordinates. fpsLimit is volatile so other
 * threads see the value apply writes.
 */
package org.bellaza.preview;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

final class GameSettings {
    static volatile int fpsLimit = 60;
    /**
     * Parallel to COSPRE_NAMES by index, and every bit here lies inside the 0x01ff00 mask that
     * flipCosmetic accepts.
     */
    static final int[] COSPRE_BITS = {256, 512, 1024, 2048, 4096};
    static final String[] COSPRE_NAMES = {"Kanatları göster", "Pathosları göster", "Amblemleri göster", "Talismanları göster", "Perileri göster"};

    static final class OptionsView extends View {
        final LiveCanvas live;
        final ClassicSkin skin;
        final SettingsPane pane;
        final Dialog dialog;
        boolean closePressed;

        OptionsView(Context c, final GameAudio audio, Dialog d) {
            // The LiveCanvas and the SettingsPane both register this view through watch; the
            // dialog is kept so the close button can dismiss it.
            super(c); live = new LiveCanvas(c, "current-launcher-options").watch(this); skin = new ClassicSkin(c); pane = new SettingsPane(c, skin, audio); pane.watch(this); dialog = d;
            setContentDescription("Ses ve grafik oyun ayarları");
        }

        @Override
        protected void onDraw(Canvas c) {
            c.save();
            // Maps the fixed 480 by 475 layout onto the real view size, for example a 960 by 950
            // view draws everything at twice the size.
            c.scale(getWidth() / 480f, getHeight() / 475f);
            CurrentCanvasArt.panel(c, live, skin, new RectF(1, 1, 479, 474), "OPTIONS");
            live.draw(c, "close", new RectF(430, 0, 480, 40), "×", "", cc -> pane.label(cc, "×", 449, 27, 24, 0xffedcf88));
            for (int i = 0; i < SettingsPane.TABS.length; i++) {
                // A tab is selected when pane.tab equals ORDER[i], so display position and tab id
                // can differ; rows step 40 units and are 36 tall, tab 0 spanning y 58 to 94 and
                // tab 1 spanning 98 to 134.
                boolean sel = pane.tab == SettingsPane.ORDER[i]; RectF r = new RectF(12, 58 + i * 40, 135, 94 + i * 40);
                // Copied into a final local so the draw lambda can capture it.
                final int k = i;
                live.draw(c, "tab-" + i, r, SettingsPane.TABS[i], sel ? "selected" : "", cc -> pane.button(cc, SettingsPane.TABS[k], r, sel));
            }
            // live.rect may replace the default body area, and the pane is only drawn while the
            // settings region is visible.
            RectF body = live.rect("settings", new RectF(155, 60, 460, 450));
            if (live.visible("settings")) pane.draw(c, body.left, body.top, body.width(), body.height());
            live.extras(c);
            c.restore();
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            // Inverse of the onDraw scale, so touch points land in the same 480 by 475 coordinates
            // as the drawn rectangles.
            float x = e.getX() * 480f / getWidth(), y = e.getY() * 475f / getHeight();
            RectF close = live.hit("close", new RectF(430, 0, 480, 40));
            int action = e.getActionMasked();
            // A cancel clears the close press and is always forwarded to the pane, even when
            // settings are hidden.
            if (action == MotionEvent.ACTION_CANCEL) { closePressed = false; pane.touch(action, x, y); return true; }
            if (action == MotionEvent.ACTION_DOWN) closePressed = close.contains(x, y);
            // The dialog only closes when both the down and the up land inside the close box, so
            // dragging off the button cancels it.
            if (action == MotionEvent.ACTION_UP && closePressed && close.contains(x, y)) { closePressed = false; dialog.dismiss(); return true; }
            boolean tab = false;
            // Tabs switch only on release; switching clears perfDetails, sets held to -1, and the
            // event is not passed on to the pane.
            if (action == MotionEvent.ACTION_UP) for (int i = 0; i < SettingsPane.TABS.length; i++) {
                if (live.hit("tab-" + i, new RectF(12, 58 + i * 40, 135, 94 + i * 40)).contains(x, y)) { pane.tab = SettingsPane.ORDER[i]; pane.perfDetails = false; pane.held = -1; tab = true; break; }
            }
            if (!tab && live.visible("settings")) pane.touch(action, x, y);
            invalidate(); return true;
        }

        /**
         * Releases the pane and skin when the view leaves the window.
         */
        @Override protected void onDetachedFromWindow() { super.onDetachedFromWindow(); pane.close(); skin.close(); }
    }

    static boolean maxAreaRange(Context c) {
        // Defaults to true when the key has never been written.
        return c.getSharedPreferences("game-ui", Context.MODE_PRIVATE).getBoolean("max-area-skill-range-v2", true);
    }

    static void maxAreaRange(Context c, boolean enabled) {
        c.getSharedPreferences("game-ui", Context.MODE_PRIVATE).edit().putBoolean("max-area-skill-range-v2", enabled).apply();
        // The value is saved first and then sent to the native side immediately, without waiting
        // for apply.
        NativeWorld.maxAreaSkillRange(enabled);
    }

    static SharedPreferences prefs(Context c) { return c.getSharedPreferences("media-graphics", Context.MODE_PRIVATE); }
    /**
     * Devices reporting total memory of at most 4,500 MiB (4,500 × 1,048,576 bytes) default to 75,
     * others to 100; a missing service or zero totalMem gives 100.
     */
    static int defaultScale(Context c) { ActivityManager m = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE); if (m == null) return 100; ActivityManager.MemoryInfo i = new ActivityManager.MemoryInfo(); m.getMemoryInfo(i); return i.totalMem > 0 && i.totalMem <= 4_500L * 1_048_576L ? 75 : 100; }
    /**
     * Stored value, or the memory-based default, clamped to 50..100; a stored 30 reads back as 50.
     */
    static int renderScale(Context c) { return Math.max(50, Math.min(100, prefs(c).getInt("render-scale", defaultScale(c)))); }
    /**
     * Defaults to 260 on devices whose default scale is below 100, else 1200, and is clamped to
     * 180..1200.
     */
    static int viewDistance(Context c) { return Math.max(180, Math.min(1200, prefs(c).getInt("view-distance", defaultScale(c) < 100 ? 260 : 1200))); }
    static int buffSize(Context c) { return Math.max(50, Math.min(125, prefs(c).getInt("buff-size", 75))); }
    /**
     * The delta is added to the already clamped value and the result is clamped again, so 120 plus
     * 10 is stored as 125.
     */
    static void changeBuffSize(Context c, int d) { prefs(c).edit().putInt("buff-size", Math.max(50, Math.min(125, buffSize(c) + d))).apply(); }
    static int merchantSize(Context c) { return Math.max(50, Math.min(150, prefs(c).getInt("merchant-size", 150))); }
    static void changeMerchantSize(Context c, int d) { prefs(c).edit().putInt("merchant-size", Math.max(50, Math.min(150, merchantSize(c) + d))).apply(); }
    static int partySize(Context c) { return Math.max(50, Math.min(125, prefs(c).getInt("party-size", 63))); }
    static int partyOpacity(Context c) { return Math.max(35, Math.min(100, prefs(c).getInt("party-opacity", 90))); }
    /**
     * One method serves both settings: size uses 50..125 and opacity 35..100, so opacity 40 minus
     * 10 is stored as 35.
     */
    static void changeParty(Context c, boolean size, int d) { String key = size ? "party-size" : "party-opacity"; int v = size ? partySize(c) : partyOpacity(c); prefs(c).edit().putInt(key, Math.max(size ? 50 : 35, Math.min(size ? 125 : 100, v + d))).apply(); }
    /**
     * Unknown slot codes give 0, which flipCosmetic ignores.
     */
    static int cosmeticBit(int slot) { return switch (slot) { case 42 -> 0x100; case 44, 45 -> 0x200; case 47 -> 0x400; case 48 -> 0x1000; case 50 -> 0x800; case 46 -> 0x2000; case 43 -> 0x4000; case 1 -> 0x8000; default -> 0; }; }
    static void flipCosmetic(Context c, int bit) {
        // Bits outside 0x01ff00 are ignored, so the 0x20000 bit set in the hidden default cannot
        // be toggled through here.
        if ((bit & 0x01ff00) == 0) return;
        // XOR toggles the single bit, and visual then resends the whole mask with the distances.
        c.getSharedPreferences("game-ui", Context.MODE_PRIVATE).edit().putInt("hidden", hidden(c) ^ bit).apply();
        visual(c);
    }
    static int hidden(Context c) { return c.getSharedPreferences("game-ui", Context.MODE_PRIVATE).getInt("hidden", 131072); }
    /**
     * Ranges by key: effect-distance 10..1200 with default 1200, merchant-distance 5..100 with
     * default 25, any other key 10..100 with default 100.
     */
    static int distance(Context c, String key) { int max = key.equals("effect-distance") ? 1_200 : 100; int min = key.equals("merchant-distance") ? 5 : 10; int fallback = key.equals("merchant-distance") ? 25 : max; return Math.max(min, Math.min(max, prefs(c).getInt(key, fallback))); }
    /**
     * The two name distances are passed through without clamping.
     */
    static void visual(Context c) { NativeWorld.visibilityDistances(distance(c, "player-distance"), distance(c, "weapon-distance"), distance(c, "effect-distance")); NativeWorld.visualOptions(hidden(c)); NativeWorld.nameDistances(prefs(c).getInt("player-name-distance", 100), prefs(c).getInt("mob-name-distance", 100)); }
    static int fullDetail(Context c) { return prefs(c).getInt("full-detail-players", 40); }
    static int spriteDistance(Context c) { return prefs(c).getInt("sprite-distance", 30); }
    static int spriteRefresh(Context c) { return prefs(c).getInt("sprite-refresh", 48); }
    static int fxQuality(Context c) { return prefs(c).getInt("effect-quality-distance", 30); }
    static int lodDistance(Context c) { return prefs(c).getInt("animation-lod-distance", 18); }
    static boolean dynamicResolution(Context c) { return prefs(c).getBoolean("dynamic-resolution", true); }
    /**
     * Unlike the crowd-quality getters above, which return raw stored values, cape strength is
     * clamped to 25..200.
     */
    static int capeStrength(Context c) { return Math.max(25, Math.min(200, prefs(c).getInt("cape-wave-strength", 100))); }
    static final int[] FULL_DETAIL = {20, 30, 40, 60, 80, 120, 0};
    static final int[] SPRITE_DISTANCES = {0, 10, 15, 20, 30, 45, 60};
    static final int[] SPRITE_REFRESH = {16, 48, 96};
    static final int[] FX_QUALITY = {15, 20, 30, 45, 60, 100};
    static final int[] LOD_DISTANCES = {10, 18, 30, 45};
    static void apply(Context c) {
        NativeWorld.maxAreaSkillRange(maxAreaRange(c));
        CombatCatalog.lowerNova = prefs(c).getBoolean("lower-nova", false);
        NativeWorld.capeMotion(capeStrength(c));
        visual(c);
        SharedPreferences p = prefs(c);
        NativeWorld.lighting(p.getInt("light-intensity", 100), p.getInt("bloom", 0));
        NativeWorld.environment(p.getBoolean("sunlight", false), p.getBoolean("sky", true), p.getBoolean("clouds", true), p.getBoolean("day-cycle", false), p.getInt("shadows", 0), p.getBoolean("hdr", false), p.getInt("post-blur", 0));
        // fpsLimit is updated before graphics is called, so the static and the native frame cap
        // carry the same value.
        fpsLimit = p.getInt("fps", 60);
        NativeWorld.graphics(fpsLimit, p.getInt("textures", 2));
        NativeWorld.performance(renderScale(c), p.getBoolean("animation-lod", true));
        NativeWorld.crowdQuality(fullDetail(c), spriteDistance(c), spriteRefresh(c), fxQuality(c), lodDistance(c), dynamicResolution(c));
        WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
        // Falls back to a 60 Hz refresh rate when no window manager is available.
        NativeWorld.viewDistance(viewDistance(c), wm == null ? 60 : wm.getDefaultDisplay().getRefreshRate());
    }

    static Dialog show(final Activity activity, final GameAudio audio) {
        final Dialog d = new Dialog(activity);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(new OptionsView(activity, audio, d));
        d.show();
        Window w = d.getWindow();
        // The dialog window's layout is changed only after show, once the window is displayed.
        w.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        w.setBackgroundDrawableResource(android.R.color.transparent);
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        // Fits the panel into 55% of screen width and 93% of height while keeping its aspect, so
        // on 2400 by 1080 the height limit wins (about 2.11) and the window is about 1015 by 1004.
        float scale = Math.min(dm.widthPixels * .55f / 480f, dm.heightPixels * .93f / 475f);
        w.setLayout(Math.round(480 * scale), Math.round(475 * scale));
        return d;
    }
}
