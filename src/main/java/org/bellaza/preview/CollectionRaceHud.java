/*
 * Shows a scaled popup panel for a collection-race event: the event name, a countdown, the
 * progress for up to three hunt targets and a grid of up to ten rewards. A second view shows a
 * list of reward contents, five per page. The list is either the rewards the server reported as
 * received or the contents of a random reward group. refresh pulls a session snapshot, resets the
 * view state when the event or receipt changes, then sizes and places the window. onDraw rebuilds
 * the parallel cells/codes hit map on every frame. onTouchEvent uses that map to turn a tap into a
 * code, and act dispatches the code. Reward details open in a separate Tooltip popup.
 */
package org.bellaza.preview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Event information surface. */
final class CollectionRaceHud extends View {
    /**
     * Design-space size of the full panel; every RectF below uses these units, and the canvas and
     * window are multiplied by effectiveScale().
     */
    static final int WIDTH = 284;
    static final int HEIGHT = 320;
    final Activity activity;
    final CombatHud hud;
    final EventWindowPosition position;
    final EventWindowPosition tipPosition;
    final PopupWindow window;
    final SocialCanvas ui;
    final Bitmap hunt;
    /**
     * Replaced wholesale by the latest snapshot in refresh; drawing and act read only this copy.
     */
    CollectionRaceState.Data data = new CollectionRaceState.Data();
    final Map<Integer,String> names = new HashMap<>();
    /**
     * cells and codes are parallel: cells.get(i) is a hit rectangle and codes.get(i) its action
     * code, both refilled on every onDraw so hits match the last drawn frame.
     */
    final ArrayList<RectF> cells = new ArrayList<>();
    final ArrayList<Integer> codes = new ArrayList<>();
    PopupWindow tooltip;
    long receipt;
    /**
     * mode is -1 for the overview, -2 for the received-reward list, or 0..9 for the reward slot
     * whose group is listed; pressed uses -99, the same value hit returns for a miss, to mean
     * nothing pressed.
     */
    int event = -1, mode = -1, page, pressed = -99;
    float scale = 1f, downX, downY;
    /**
     * hiddenBefore keeps the previous snapshot's hidden flag so that only a false-to-true change
     * minimizes the panel.
     */
    boolean moved, minimized, hiddenBefore;
    /**
     * presentation is 0 for the full panel, 1 for the header bar and 2 for the 44-unit icon
     * button.
     */
    int presentation, group = -1;
    String error = "";

    CollectionRaceHud(Activity activity, CombatHud hud) {
        super(activity); this.activity = activity; this.hud = hud;
        position = new EventWindowPosition(activity, "collection-race", 0.207f, 0.184f);
        tipPosition = new EventWindowPosition(activity, "cr-tooltip", 0.5f, 0.180f);
        ui = new SocialCanvas(hud, "current-social-collection", this);
        window = new PopupWindow(this, 1, 1, false);
        window.setSplitTouchEnabled(true); window.setClippingEnabled(true);
        hunt = hud.skin.image("collection-race/Hunt.png");
        setContentDescription("Collection Race: hedefler, süre ve ödüller");
        // Each line is "id<TAB>name"; the split limit of 2 keeps any later tabs inside the name,
        // lines without a tab are skipped, and a non-numeric id throws, which ends loading but
        // keeps the names read so far.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(PatchAssets.open(activity, "live/ui/collection-race/names.tsv"), "UTF-8"))) {
            for (String line; (line = reader.readLine()) != null;) {
                String[] p = line.split("\t", 2); if (p.length == 2) names.put(Integer.parseInt(p[0]), p[1]);
            }
        } catch (Exception e) { Log.w("CollectionRace", "Monster name catalog unavailable", e); }
    }

    void refresh(boolean show) {
        // Without a session the popup is hidden and the view fields are left as they are.
        if (hud.session == null) { window.dismiss(); return; }
        CollectionRaceState.Data snapshot = hud.session.collectionRace.snapshot();
        // A different event resets the whole view: full panel, overview mode, first page, no open
        // group, tooltip closed.
        if (snapshot.event != event) { event = snapshot.event; setPresentation(0); mode = -1; page = 0; group = -1; closeTooltip(); }
        // A new receipt switches to the received list and expands the panel; mode -2 keeps it
        // visible even when the event is inactive (see the check below).
        if (snapshot.receipt != receipt) { receipt = snapshot.receipt; mode = -2; setPresentation(0); page = 0; }
        // Only the moment hiding starts minimizes the panel, and never while a receipt is shown,
        // so the user can expand it again while hidden stays true.
        if (snapshot.hidden && !hiddenBefore && mode != -2) setPresentation(1);
        hiddenBefore = snapshot.hidden; data = snapshot;
        if (!show || (!data.active && mode != -2)) { window.dismiss(); closeTooltip(); return; }
        View root = activity.getWindow().getDecorView();
        // The decor view is not laid out or attached yet, so placement waits for a later refresh;
        // data is already updated.
        if (root.getWidth() < 1 || root.getWindowToken() == null) return;
        // Fits the 1024×576 reference into the screen by the tighter axis, then takes 80%: a
        // 2048×1080 view gives min(2, 1.875) × 0.8 = 1.5.
        scale = Math.min(root.getWidth() / 1024f, root.getHeight() / 576f) * .8f;
        // With scale 1.5 the full panel is 426×480 pixels and the icon is 44 × 1.2 = 52.8, rounded
        // to 53 on both sides.
        int w = Math.round((presentation == 2 ? 44 : WIDTH) * effectiveScale());
        int h = Math.round((presentation == 2 ? 44 : minimized ? 38 : HEIGHT) * effectiveScale());
        position.place(window, w, h); invalidate();
    }

    /**
     * Any non-zero presentation counts as minimized, so leaving the icon through code -16 opens
     * the bar rather than the full panel.
     */
    void setPresentation(int value) { presentation = value; minimized = value != 0; closeTooltip(); }

    void dispose() { window.dismiss(); closeTooltip(); }

    void label(Canvas g, String id, String text, RectF r, int size, int color) {
        ui.label(g, id, text, r, size, color);
    }

    void button(Canvas g, String label, RectF r, int code) {
        // Registers the button's rectangle and code after drawing it; it is drawn pressed while
        // the current touch is on it.
        cells.add(ui.button(g, "button-" + code, label, r, pressed == code));
        codes.add(code);
    }

    String targetName(int index) {
        // Proto 1 stands for the opposing nation's name chosen by data.nation instead of a
        // monster; other protos use the TSV name, falling back to the catalog.
        if (data.proto[index] == 1) return data.nation == 1 ? "El Morad" : "Karus";
        return names.getOrDefault(data.proto[index], hud.combat.catalog.npcName(data.proto[index], 1));
    }

    /**
     * Returns an empty string for non-currency ids, which callers treat as "this is an item".
     */
    static String currency(long id) {
        return id == 900_000_000L ? "Noah" : id == 900_001_000L ? "EXP" : id == 900_002_000L ? "NP" : "";
    }

    String rewardName(long id) {
        if (!currency(id).isEmpty()) return currency(id);
        // Id 900_004_000 is the random reward group that act opens as a list.
        return id == CollectionRaceState.RANDOM ? "Rastgele ödül" : hud.combat.catalog.items.name(id);
    }

    /**
     * The icon presentation draws at 80% of the base scale.
     */
    float effectiveScale() { return scale * (presentation == 2 ? .8f : 1f); }

    @Override protected void onDraw(Canvas g) {
        // Everything below is drawn in design units; every early return restores the canvas so
        // save and restore stay paired.
        g.save(); g.scale(effectiveScale(), effectiveScale());
        cells.clear(); codes.clear();
        if (presentation == 2) {
            button(g, "CR", new RectF(1, 1, 43, 43), -16);
            ui.extras(g); g.restore(); return;
        }
        RectF panel = new RectF(0, 0, WIDTH, minimized ? 38 : HEIGHT);
        ui.image(g, "frame", panel, target -> {
            hud.box(target, 0, 0, panel.width(), panel.height(), 0xe8101216);
            hud.source.nine(target, "info-cerceve-9slice", panel, 20, 20, 20, 20, 5);
        });
        if (minimized) {
            label(g, "compact-name", data.name.isEmpty() ? "Collection Race" : data.name, new RectF(6, 2, 157, 36), 11, 0xffedce83);
            label(g, "compact-time", EventHud.clock(data.seconds(WorldCombat.time())), new RectF(157, 2, 210, 36), 12, 0xffffdb84);
            // In the bar, -10 expands back to the full panel and -15 collapses to the icon.
            button(g, "□", new RectF(212, 2, 246, 36), -10); button(g, "×", new RectF(247, 2, 281, 36), -15);
            ui.extras(g); g.restore(); return;
        }
        if (hunt != null) ui.image(g, "icon", new RectF(7, 7, 28, 28), target -> target.drawBitmap(hunt, null, new RectF(7, 7, 28, 28), hud.p));
        label(g, "title", mode == -2 ? "Etkinlik ödülleri" : "Collection Race", new RectF(31, 2, 207, 32), 13, 0xffedce83);
        button(g, "−", new RectF(211, 2, 245, 32), -10); button(g, "×", new RectF(247, 2, 281, 32), -15);
        // Only mode -1 draws the overview; mode -2 and the group modes 0..9 go to drawList.
        if (mode < 0 && mode != -2) {
            label(g, "event-name", data.name, new RectF(8, 36, 276, 58), 14, 0xffeee7d7);
            long seconds = data.seconds(WorldCombat.time());
            // Minutes are not wrapped at 60, so 3725 seconds shows as "62:05".
            label(g, "timer", String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60) + "   ·   " + data.completed + " / " + data.limit, new RectF(8, 59, 276, 79), 12, 0xffffdb84);
            // The zone turns green when the player is in the event zone and orange otherwise.
            label(g, "zone", "Harita: " + zoneName(data.zone), new RectF(8, 80, 276, 97), 11, hud.combat.state.zone == data.zone ? 0xffb9d795 : 0xffffad7d);
            for (int row = 0; row < 3; row++) {
                // Empty target rows are skipped but keep their fixed y (102, 133, 164), leaving a
                // gap.
                if (data.proto[row] == 0 || data.target[row] == 0) continue;
                float y = 102 + row * 31;
                if (hunt != null) ui.image(g, "hunt-icon", new RectF(10, y + 3, 32, y + 25), target -> target.drawBitmap(hunt, null, new RectF(10, y + 3, 32, y + 25), hud.p));
                label(g, "hunt-name", targetName(row), new RectF(35, y, 191, y + 28), 12, 0xffe7dfcb);
                label(g, "hunt-progress", data.kills[row] + " / " + data.target[row], new RectF(192, y, 276, y + 28), 12, data.kills[row] >= data.target[row] ? 0xffa799ff : 0xffe9d595);
            }
            label(g, "rewards-title", "Ödüller", new RectF(8, 195, 276, 216), 12, 0xffedce83);
            for (int i = 0; i < 10; i++) {
                CollectionRaceState.Reward reward = data.rewards[i]; if (reward == null || reward.id == 0) continue;
                // Two rows of five: slot 7 lands at x = 10 + 2·54 = 118, y = 219 + 46 = 265.
                float x = 10 + (i % 5) * 54, y = 219 + (i / 5) * 46;
                RectF cell = ui.hit("reward-slot", new RectF(x, y, x + 46, y + 43));
                ui.image(g, "reward-icon", new RectF(x + 5, y, x + 39, y + 34), target -> hud.item(target, reward.id, new RectF(x + 5, y, x + 39, y + 34), 0));
                if (!currency(reward.id).isEmpty()) label(g, "reward-currency", currency(reward.id), new RectF(x, y, x + 46, y + 31), 11, 0xffffdb84);
                label(g, "reward-count", reward.count + " · " + CollectionRaceState.displayRate(reward) + "%", new RectF(x, y + 31, x + 48, y + 43), 9, 0xffead59d);
                // The code is the slot index 0..9, which act treats as a reward click.
                cells.add(cell); codes.add(i);
            }
            ui.extras(g); g.restore(); return;
        }
        drawList(g); ui.extras(g); g.restore();
    }

    /**
     * Zones not listed here fall back to "Zone N".
     */
    static String zoneName(int zone) {
        if (zone == 21) return "Moradon"; if (zone == 71) return "Ronark Land"; if (zone == 1) return "Luferson"; if (zone == 2) return "El Morad";
        return "Zone " + zone;
    }

    void drawList(Canvas g) {
        button(g, "‹ Geri", new RectF(8, 37, 94, 65), -11);
        // In group mode the list is looked up by the slot index; a null result means its contents
        // have not arrived yet.
        List<CollectionRaceState.Reward> list = mode == -2 ? data.received : data.groups.get(mode);
        label(g, "list-title", mode == -2 ? "Sunucunun ödül bildirimi" : "Rastgele ödül grubu", new RectF(98, 37, 277, 65), 11, 0xffead59d);
        if (list == null) {
            label(g, "list-empty", error.isEmpty() ? "İçerik bekleniyor…" : error, new RectF(9, 95, 275, 146), 12, 0xffdfceaa);
            // Code -14 repeats the preview request for the current mode.
            button(g, "Tekrar dene", new RectF(68, 167, 216, 200), -14);
            return;
        }
        // Clamps page to the last page: 12 items give a last index of 11/5 = 2, so page 5 becomes
        // 2; an empty list gives page 0, which also absorbs any overshoot from the "›" button.
        page = Math.max(0, Math.min(page, Math.max(0, (list.size() - 1) / 5)));
        for (int row = 0; row < 5; row++) {
            int index = page * 5 + row; if (index >= list.size()) break;
            CollectionRaceState.Reward reward = list.get(index); float y = 73 + row * 41;
            RectF cell = ui.hit("list-row", new RectF(8, y, 276, y + 38));
            ui.image(g, "list-icon", new RectF(11, y + 2, 45, y + 36), target -> hud.item(target, reward.id, new RectF(11, y + 2, 45, y + 36), 0));
            label(g, "list-name", rewardName(reward.id), new RectF(50, y, 272, y + 22), 11, 0xffeee7d7);
            label(g, "list-count", "× " + reward.count, new RectF(50, y + 21, 272, y + 37), 10, 0xffdbcb9d);
            // The code holds the absolute list index, not the row, so act can look the item up
            // without knowing the page.
            cells.add(cell); codes.add(100 + index);
        }
        button(g, "‹", new RectF(9, 283, 53, 313), -12);
        // The page count is rounded up: 12 items give (12+4)/5 = 3, and an empty list still shows
        // "1 / 1".
        label(g, "page", (page + 1) + " / " + Math.max(1, (list.size() + 4) / 5), new RectF(65, 283, 219, 313), 12, 0xffe9d6a0);
        button(g, "›", new RectF(231, 283, 275, 313), -13);
    }

    int hit(float x, float y) {
        // A hit reported by ui.live is accepted only if that code was drawn in this frame.
        int extra = ui.live.extraHit(x, y); if (extra != 0 && codes.contains(extra)) return extra;
        // Scanned back to front so the target drawn last, which sits on top, wins.
        for (int i = cells.size() - 1; i >= 0; i--) if (cells.get(i).contains(x, y)) return codes.get(i);
        return -99;
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        // Touch coordinates are converted to design units to match cells.
        float x = event.getX() / effectiveScale(), y = event.getY() / effectiveScale();
        // Dragging is allowed anywhere in the bar or icon, and in the full panel only on the
        // header strip or on empty space; a drag cancels the press.
        if (position.touch(event, presentation != 0 || y < 34 || hit(x, y) == -99, effectiveScale(), window)) { moved = true; pressed = -99; closeTooltip(); invalidate(); return true; }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: downX = x; downY = y; moved = false; pressed = hit(x, y); invalidate(); return true;
            // Moving more than 7 design units (Manhattan distance) cancels the press.
            case MotionEvent.ACTION_MOVE: if (Math.abs(x - downX) + Math.abs(y - downY) > 7) { moved = true; pressed = -99; invalidate(); } return true;
            case MotionEvent.ACTION_POINTER_DOWN: case MotionEvent.ACTION_CANCEL: moved = true; pressed = -99; invalidate(); return true;
            // act fires only when the finger lifts unmoved over the same target it went down on.
            case MotionEvent.ACTION_UP: { int code = pressed; pressed = -99; if (!moved && code == hit(x, y)) act(code); invalidate(); return true; }
        }
        return true;
    }

    void act(int code) {
        // -10 toggles between the full panel and the bar; refresh resizes the window to match.
        if (code == -10) { setPresentation(!minimized ? 1 : 0); refresh(true); return; }
        if (code == -15) { setPresentation(2); refresh(true); return; }
        if (code == -16) { setPresentation(1); refresh(true); return; }
        if (code == -11) { mode = -1; page = 0; closeTooltip(); refresh(true); return; }
        // Page changes rely on drawList to clamp them on the next draw.
        if (code == -12) { page = Math.max(0, page - 1); return; }
        if (code == -13) { page++; return; }
        if (code == -14) { request(mode); return; }
        // Codes from 100 up are list rows drawn by drawList.
        if (code >= 100) {
            List<CollectionRaceState.Reward> list = mode == -2 ? data.received : data.groups.get(mode);
            if (list != null && code - 100 < list.size()) showTooltip(list.get(code - 100));
            return;
        }
        // Only the reward slots 0..9 remain.
        if (code < 0 || code >= 10) return;
        CollectionRaceState.Reward reward = data.rewards[code]; if (reward == null) return;
        // A random reward group enters list mode for that slot and asks for its contents; any
        // other reward opens its tooltip.
        if (reward.id == CollectionRaceState.RANDOM) { mode = code; page = 0; request(code); }
        else showTooltip(reward);
    }

    void request(final int requested) {
        // When the preview call returns, the refresh is posted to this view so it runs on the UI
        // thread and clears any previous error.
        hud.eventHud.request(() -> {
            hud.session.collectionRace.preview(requested, WorldCombat.time());
            post(() -> { error = ""; refresh(true); });
        });
    }

    /**
     * Can be called repeatedly; with no tooltip open it does nothing.
     */
    void closeTooltip() { if (tooltip != null) tooltip.dismiss(); tooltip = null; }

    void showTooltip(CollectionRaceState.Reward reward) {
        closeTooltip();
        activity.getWindow().getDecorView();
        final Tooltip content = new Tooltip(reward);
        // Sized with scale, not effectiveScale, so the tooltip keeps full size when the panel is
        // shown as the icon.
        tooltip = new PopupWindow(content, Math.round(260 * scale), Math.round(content.height * scale), false);
        tooltip.setSplitTouchEnabled(true);
        tipPosition.place(tooltip, tooltip.getWidth(), tooltip.getHeight());
    }

    /** Moveable inventory-style reward description. */
    final class Tooltip extends View {
        final RectF unused = new RectF(), close = new RectF();
        final SocialCanvas tipUi;
        final String money;
        final long amount;
        final InventoryTooltip renderer;
        final RectF bounds;
        final float height;
        /**
         * scroll is the renderer's scroll position; startY is the last y used to step it.
         */
        int scroll; float startY; boolean moved;

        Tooltip(CollectionRaceState.Reward reward) {
            super(CollectionRaceHud.this.activity);
            tipUi = new SocialCanvas(hud, "current-social-currency", this);
            money = currency(reward.id); amount = reward.count;
            WorldSession.Item item = new WorldSession.Item(); item.id = reward.id;
            // Long counts are capped at Integer.MAX_VALUE to fit the int item count.
            item.count = (int) Math.min(Integer.MAX_VALUE, reward.count);
            ItemCatalog.Row row = hud.combat.catalog.items.get(item.id);
            // Durability comes from the catalog row, floored at 0, and is 0 for items not in the
            // catalog.
            item.durability = row == null ? 0 : Math.max(0, row.details[5]);
            renderer = new InventoryTooltip(hud, item, hud.combat.state);
            // Item tooltips take their height from the renderer, while currency tooltips use a
            // fixed 115 units.
            height = money.isEmpty() ? renderer.height(420f) : 115f; bounds = new RectF(0, 0, 260, height);
        }

        @Override protected void onDraw(Canvas g) {
            g.save(); g.scale(scale, scale);
            // The renderer returns the scroll it used, which is stored for the next draw.
            if (money.isEmpty()) { scroll = renderer.draw(g, bounds, scroll, unused, close, null); }
            else {
                tipUi.live.draw(g, "frame", bounds, money, "", target -> hud.skin.panel(target, bounds, money));
                tipUi.label(g, "amount", String.valueOf(amount), new RectF(5, 38, 255, 70), 15f, 0xffedce83);
                // The close rectangle is refreshed on each draw so the touch handler tests where
                // the button is now.
                RectF button = new RectF(70, 77, 190, 109); close.set(tipUi.hit("close", button));
                tipUi.live.draw(g, "close", button, "Close", "", target -> hud.button(target, tipUi.live.text("close", "Close"), 70, 77, 120, 32, false));
                tipUi.extras(g);
            }
            g.restore();
        }

        @Override public boolean onTouchEvent(MotionEvent event) {
            float y = event.getY() / scale;
            // Dragging on the top 35 units moves the tooltip window instead of scrolling it.
            if (tipPosition.touch(event, y < 35, scale, tooltip)) { moved = true; return true; }
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) { startY = y; moved = false; }
            else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(y - startY) > 5) { moved = true; int step = Math.round((startY - y) / 17f); if (step != 0) { scroll = Math.max(0, scroll + step); startY -= step * 17f; invalidate(); } }
            else if (event.getActionMasked() == MotionEvent.ACTION_UP && !moved && (close.contains(event.getX() / scale, y) || (!money.isEmpty() && tipUi.live.extraHit(event.getX() / scale, y) == 1))) closeTooltip();
            return true;
        }
    }
}
