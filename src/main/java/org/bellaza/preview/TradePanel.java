/*
 * Shows a two-sided trade window in a dialog and turns taps and drags on it into trade work.
 * update() opens the dialog while state.phase is nonzero and closes it at phase 0. Phases 1 and 2
 * draw an invite prompt; any other nonzero phase draws the offer grid. onDraw rebuilds the cells
 * and buttons maps every frame, and onTouchEvent hit-tests those maps, so touches always resolve
 * against the last drawn frame. Shared trade state is read under the ui lock, and changes are sent
 * through run as NpcWork that captures the epoch or revision, so work queued against an older
 * state is skipped.
 */
package org.bellaza.preview;

import android.app.Dialog;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONObject;

final class TradePanel extends View {
    /**
     * Design coordinate space: onDraw scales the canvas into it and onTouchEvent maps touch points
     * back into it, so every rect in this class is in these units.
     */
    static final float DESIGN_WIDTH = 712f;
    static final float DESIGN_HEIGHT = 608f;
    /**
     * Horizontal offset applied to the layout art and to each area's draw and hit rects, which
     * shifts the whole layout right.
     */
    static final float LEFT = 344f;
    final GameMenus menus;
    final CombatHud hud;
    final NpcUiSource art;
    final NpcUiSource confirmArt;
    final LiveCanvas ka;
    final LiveCanvas el;
    final LiveCanvas invite;
    /**
     * Canvas the current frame draws through; onDraw reassigns it each frame, and touch handling
     * resolves action names through it.
     */
    LiveCanvas live;
    final NpcAmount amount;
    final TradeState state;
    final SessionUiState ui;
    final Consumer<WorldSession.NpcWork> run;
    /**
     * Slot number to hit rect, refilled each draw; insertion order decides which slot at() returns
     * when rects overlap.
     */
    final Map<Integer, RectF> cells = new LinkedHashMap<>();
    final Map<String, RectF> buttons = new LinkedHashMap<>();
    InventoryTooltip tooltip;
    final RectF tipAction = new RectF();
    final RectF tipClose = new RectF();
    /**
     * -1 means no tooltip slot; tipEpoch records the trade epoch at selection so the tooltip's add
     * action is ignored once the trade has moved on.
     */
    int tipSlot = -1;
    int tipScroll;
    int tipEpoch;
    Dialog window;
    /**
     * Either 0 or 1; each page shifts other-side slot numbers by 9.
     */
    int otherPage;
    /**
     * Gesture state from ACTION_DOWN: pressed slot, start point, whether it moved, the pressed
     * item's id and the inventory revision at that moment.
     */
    int downSlot = -1;
    float downX;
    float downY;
    boolean moved;
    long downId;
    int invRevision;
    /**
     * Last tapped slot and its time, used to detect a double tap.
     */
    int tapped = -1;
    long lastTap;
    int[] location = new int[2];

    TradePanel(GameMenus menus, Consumer<WorldSession.NpcWork> run) {
        super(menus.activity);
        this.menus = menus;
        hud = menus.hud;
        ka = new LiveCanvas(menus.activity, "current-trade-ka").watch(this);
        el = new LiveCanvas(menus.activity, "current-trade-el").watch(this);
        invite = new LiveCanvas(menus.activity, "current-trade-invite").watch(this);
        live = ka;
        ui = menus.session;
        state = ui.trade;
        this.run = run;
        art = new NpcUiSource(menus.activity, "live/ui/trade/");
        confirmArt = new NpcUiSource(menus.activity);
        amount = new NpcAmount(hud, confirmArt);
    }

    void command(WorldSession.NpcWork work) { run.accept(work); }

    void update() {
        synchronized (ui) {
            // Phase 0 means no trade, so the dialog is closed and nothing is drawn.
            if (state.phase == 0) { hide(); return; }
            // The dialog is created only once; later updates just redraw.
            if (window == null) show();
            invalidate();
        }
    }

    void show() {
        menus.close();
        menus.whispers.hide();
        NativeWorld.stopAutoRun();
        // A view with a parent cannot be handed to setContentView, so it is detached from any
        // earlier dialog first.
        if (getParent() instanceof ViewGroup) ((ViewGroup) getParent()).removeView(this);
        window = new Dialog(menus.activity);
        window.requestWindowFeature(Window.FEATURE_NO_TITLE);
        window.setContentView(this);
        window.setCancelable(false);
        window.show();
        Window host = window.getWindow();
        host.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        host.setBackgroundDrawableResource(android.R.color.transparent);
        // Fits the design size into a 1024-wide reference and 92% of the screen height. Example:
        // on a 2048x1080 screen, min(2.0, 993.6/608≈1.634) gives 1.634, so the window is about
        // 1164x994.
        float scale = Math.min(menus.activity.getResources().getDisplayMetrics().widthPixels
                / 1024f, menus.activity.getResources().getDisplayMetrics().heightPixels
                * 0.92f / DESIGN_HEIGHT);
        host.setLayout(Math.round(DESIGN_WIDTH * scale), Math.round(DESIGN_HEIGHT * scale));
        // The panel sits at the right edge, vertically centred.
        host.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        hud.matchGameWindow(window);
    }

    void hide() {
        amount.close();
        tooltip = null;
        // Drag id 0 clears any inventory drag in progress.
        hud.inventoryDrag(0, 0.0f, 0.0f);
        if (window == null) return;
        // window is cleared before dismiss so that update() treats the panel as closed and opens a
        // new dialog on the next active phase.
        Dialog closing = window;
        window = null;
        closing.dismiss();
    }

    void dispose() {
        hide();
        art.dispose();
        confirmArt.dispose();
    }

    void button(Canvas canvas, String id, String text, RectF target, boolean disabled) {
        // The rect returned by the drawing call is stored under the id, so a tap in that rect
        // later maps back to press(id).
        buttons.put(id, CommerceCanvas.button(live, hud, canvas, id, text, target, disabled));
    }

    String layout() {
        // Nation 2 selects the el layout; every other value uses ka.
        return menus.combat.state.nation == 2 ? "trade-el" : "trade-ka";
    }

    void label(Canvas canvas, String id, String text, float x, float y, float size) {
        CommerceCanvas.label(live, hud, canvas, id, text, x, y, size, 0xffeee3bf);
    }

    // Slots: 0.. own offer, 100.. other side's offer, 1000.. own inventory.
    WorldSession.Item item(int slot) {
        // Inventory slots 1000–1027 map to inventory index 14 plus the offset; for example, slot
        // 1003 reads index 17.
        if (slot >= 1000 && slot < 1028) return state.available(menus.combat.state, 14 + slot - 1000);
        if (slot >= 100 && slot < 112) {
            int index = slot - 100;
            // Other-side slots past the end of the offer list yield null.
            return index < state.other.size() ? state.other.get(index).item : null;
        }
        // Any other number, including -1 from at(), is treated as an own-offer index and gives
        // null when out of range.
        return slot >= 0 && slot < state.own.size() ? state.own.get(slot).item : null;
    }

    @Override protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.scale(getWidth() / DESIGN_WIDTH, getHeight() / DESIGN_HEIGHT);
        synchronized (ui) {
            // Both hit maps are rebuilt from scratch here, so a button that is not drawn this
            // frame cannot be pressed.
            buttons.clear();
            cells.clear();
            WorldSession.Snapshot own = menus.combat.state;
            live = state.phase == 2 || state.phase == 1
                    ? invite
                    : own.nation == 2
                    ? el
                    : ka;
            art.bind(live, layout(), 1.0f, 1.0f, LEFT, 0.0f);
            // Prompt mode: only phase 2 gets an accept button; both phases can cancel.
            if (state.phase == 2 || state.phase == 1) {
                live.legacy(canvas, "frame", new RectF(190, 185, 650, 350), target -> {
                    hud.source.nine(target, "info-cerceve-9slice",
                            new RectF(190, 185, 650, 350), 20, 20, 20, 20, 5.0f);
                });
                label(canvas, "title", state.name + " · Trade", 215, 222, 20);
                label(canvas, "message", state.phase == 2
                        ? "Takas isteğini kabul ediyor musun?"
                        : "Oyuncunun yanıtı bekleniyor…", 215, 258, 15);
                if (state.phase == 2) button(canvas, "accept", "Confirm", new RectF(215, 289, 405, 327), false);
                button(canvas, "cancel", "Cancel", new RectF(420, 289, 625, 327), false);
            } else {
                if (state.other.size() <= 9) otherPage = 0;
                canvas.save();
                // Translating by LEFT keeps the art aligned with the offsets added to doc
                // and hit below.
                canvas.translate(LEFT, 0.0f);
                art.draw(canvas, art.layout(layout()), -1.0f, -1.0f, false);
                canvas.restore();
                for (JSONObject node : art.nodes(layout(), "area")) {
                    RectF doc = NpcUiSource.rect(node);
                    int slot;
                    // Area nodes whose id is not an integer get no cell.
                    try { slot = Integer.parseInt(node.optString("id")); } catch (Exception ignored) { continue; }
                    RectF source = NpcUiSource.sourceRect(node);
                    // The source rect classifies the cell: top at or below 340 is inventory
                    // (+1000), left at or past 180 is the other side (+100 + page*9), otherwise
                    // own offer. Example: id 2 with left 200 on page 1 gives slot 111.
                    if (source.top >= 340) slot += 1000;
                    else if (source.left >= 180) slot += 100 + otherPage * 9;
                    doc.offset(LEFT, 0.0f);
                    RectF hit = NpcUiSource.hit(node);
                    hit.offset(LEFT, 0.0f);
                    cells.put(slot, hit);
                    WorldSession.Item row = item(slot);
                    // Empty slots still get a hit rect but no icon.
                    if (row != null && row.id > 0) hud.item(canvas, row, doc);
                }
                label(canvas, "own-name", WireNames.display(own.name), 366, 83, 14);
                label(canvas, "other-name", state.name, 550, 83, 14);
                label(canvas, "own-gold", Long.toString(state.gold), 400, 274, 13);
                label(canvas, "other-gold", Long.toString(state.otherGold), 584, 274, 13);
                // Gold left after the offered amount, floored at 0.
                label(canvas, "balance", Long.toString(Math.max(0, own.gold - state.gold)), 579, 334, 13);
                button(canvas, "decide", state.decided ? "Onaylandı" : "Confirm",
                        new RectF(364, 282, 514, 315), state.decided);
                button(canvas, "other", state.otherDecided ? "Onaylandı" : "Bekleniyor",
                        new RectF(548, 282, 698, 315), state.otherDecided);
                button(canvas, "gold", "Noah +", new RectF(364, 315, 474, 345), false);
                button(canvas, "cancel", "×", new RectF(660, 5, 709, 48), false);
                // Paging appears only when the other side offers more than 9 items.
                if (state.other.size() > 9) {
                    button(canvas, "page", otherPage == 0 ? "›" : "‹", new RectF(514, 208, 548, 247), false);
                }
                // The notice is cut to its first 48 characters.
                label(canvas, "notice", state.notice.length() > 48
                        ? state.notice.substring(0, 48)
                        : state.notice, 356, 600, 12);
            }
            if (tooltip != null) {
                // The tooltip height is capped so the box ends at 588 or above.
                RectF bounds = new RectF(4, 15, 264, Math.min(588, 15 + tooltip.height(573)));
                bounds = live.rect("tooltip", bounds);
                // The action label appears only for inventory slots; other slots pass null.
                tipScroll = tooltip.draw(canvas, bounds, tipScroll, tipAction, tipClose,
                        tipSlot >= 1000 ? "Trade'e ekle" : null);
            }
            live.extras(canvas);
            // The amount dialog is drawn last so it covers everything else.
            if (amount.open) amount.draw(canvas);
        }
        canvas.restore();
    }

    int at(float x, float y) {
        // Returns the first cell containing the point in insertion order, or -1.
        for (Map.Entry<Integer, RectF> entry : cells.entrySet()) if (entry.getValue().contains(x, y)) return entry.getKey();
        return -1;
    }

    void select(int slot) {
        WorldSession.Item selected = item(slot);
        // Tapping an empty slot leaves the current tooltip as it is.
        if (selected == null || selected.id == 0) return;
        tooltip = new InventoryTooltip(hud, selected, menus.combat.state);
        tipSlot = slot;
        tipScroll = 0;
        tipEpoch = state.epoch;
    }

    void add(int slot) {
        // Only inventory slots can be added, and only while the trade is editable.
        if (slot < 1000 || !state.editable(WorldCombat.time())) return;
        WorldSession.Item item = item(slot);
        if (item == null || item.id == 0) return;
        // Revision and epoch are captured now; the queued work drops itself if the trade epoch has
        // changed by the time it runs.
        int revision = menus.combat.state.inventoryRevision;
        int epoch = state.epoch;
        long id = item.id;
        ItemCatalog.Row row = menus.combat.catalog.items.get(id);
        // Countable items that are not of kind 255 allow up to min(count, 9999); example: a stack
        // of 20000 caps at 9999. Everything else is added singly.
        int max = row != null && row.countable > 0 && row.kind != 255 ? Math.min(item.count, 9999) : 1;
        NpcPanel.Amount add = count -> command((own, st) -> {
            if (st.trade.epoch != epoch) return;
            st.trade.add(own, 14 + slot - 1000, id, count, revision,
                    menus.combat.catalog.items, WorldCombat.time());
        });
        tooltip = null;
        // A single unit is sent at once without asking for an amount.
        if (max == 1) add.send(1);
        else amount.input(menus.combat.catalog.items.name(id), max, add);
    }

    void press(String id) {
        double now = WorldCombat.time();
        if (id.equals("cancel")) {
            command((own, st) -> st.trade.cancel(WorldCombat.time()));
            amount.close();
        } else if (id.equals("accept")) {
            command((own, st) -> st.trade.permit(true, WorldCombat.time()));
        } else if (id.equals("page")) {
            otherPage = 1 - otherPage;
        } else if (id.equals("decide") && !state.decided && state.pending == null) {
            int revision = state.revision;
            amount.show("Teklifleri kontrol ettin mi? Onay sonrası eşya eklenemez.", 1,
                    count -> command((own, st) -> st.trade.decide(WorldCombat.time(), revision)));
        } else if (id.equals("gold") && state.editable(now)) {
            int epoch = state.epoch;
            int revision = menus.combat.state.inventoryRevision;
            // The cap is the gold not yet offered, limited to fit an int. Example: 5,000,000,000
            // owned with 0 offered gives 2,100,000,000.
            int max = (int) Math.min(2_100_000_000L, menus.combat.state.gold - state.gold);
            // No dialog is shown when there is no gold left to offer.
            if (max <= 0) return;
            amount.input("Trade'e eklenecek Noah", max, count -> command((own, st) -> {
                if (st.trade.epoch == epoch) {
                    st.trade.add(own, 255, TradeState.GOLD,
                            count, revision, menus.combat.catalog.items, WorldCombat.time());
                }
            }));
        }
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        // Touch points are converted into design units, matching the scale used in onDraw.
        float x = event.getX() * DESIGN_WIDTH / getWidth();
        float y = event.getY() * DESIGN_HEIGHT / getHeight();
        synchronized (ui) {
            int action = event.getActionMasked();
            // While the amount dialog is open, it takes every touch.
            if (amount.open) {
                amount.touch(action, x, y);
                invalidate();
                return true;
            }
            if (action == MotionEvent.ACTION_DOWN) {
                downX = x;
                downY = y;
                moved = false;
                WorldSession.Item item = item(downSlot = at(x, y));
                downId = item == null ? 0 : item.id;
                invRevision = menus.combat.state.inventoryRevision;
                return true;
            }
            // A vertical move that started in the tooltip column scrolls the tooltip one step per
            // 12 units and never below 0.
            if (action == MotionEvent.ACTION_MOVE && tooltip != null && downX < 270) {
                if (Math.abs(y - downY) > 12) {
                    tipScroll = Math.max(0, tipScroll + (y < downY ? 1 : -1));
                    downY = y;
                    moved = true;
                }
                invalidate();
                return true;
            }
            if (action == MotionEvent.ACTION_MOVE) {
                // moved stays set once total travel passes 8 units.
                moved |= Math.abs(x - downX) + Math.abs(y - downY) > 8;
                if (moved && downSlot >= 1000 && downId > 0) {
                    tooltip = null;
                    View decor = menus.activity.getWindow().getDecorView();
                    decor.getLocationOnScreen(location);
                    // The drag point is given relative to the activity's decor view, scaled to a
                    // 1024 width and hud.drawHeight.
                    hud.inventoryDrag(downId,
                            (event.getRawX() - location[0]) * 1024f / decor.getWidth(),
                            (event.getRawY() - location[1]) * hud.drawHeight / decor.getHeight(),
                            this);
                }
                return true;
            }
            // Cancel or a second finger aborts the gesture; setting moved keeps the following UP
            // from acting as a tap.
            if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN) {
                downSlot = -1;
                moved = true;
                hud.inventoryDrag(0, 0.0f, 0.0f);
                return true;
            }
            if (action != MotionEvent.ACTION_UP) return true;
            hud.inventoryDrag(0, 0.0f, 0.0f);
            // Tooltip buttons are checked first; the add action also needs the tooltip's epoch to
            // still match.
            if (!moved && tooltip != null && (tipClose.contains(x, y) || tipAction.contains(x, y))) {
                if (tipAction.contains(x, y) && tipEpoch == state.epoch) add(tipSlot);
                else tooltip = null;
                invalidate();
                return true;
            }
            if (!moved) {
                String name = CommerceCanvas.action(live, x, y);
                // A tap counts as a press only when the down and up points resolve to the same
                // action, first through the live canvas and then through the drawn button rects.
                boolean handled = !name.isEmpty()
                        && name.equals(CommerceCanvas.action(live, downX, downY));
                if (handled) press(name);
                for (Map.Entry<String, RectF> button : buttons.entrySet()) {
                    if (!handled && button.getValue().contains(x, y) && button.getValue().contains(downX, downY)) {
                        press(button.getKey());
                        handled = true;
                        break;
                    }
                }
                if (!handled) {
                    int slot = at(x, y);
                    long now = System.currentTimeMillis();
                    // A second tap on the same inventory slot within 350 ms adds the item;
                    // otherwise the tap selects the slot and starts a new double-tap window.
                    if (slot >= 1000 && slot == tapped && now - lastTap < 350) {
                        add(slot);
                        tapped = -1;
                    } else {
                        select(slot);
                        tapped = slot;
                        lastTap = now;
                    }
                }
            } else if (downSlot >= 1000 && live.hit("drop-offer",
                    new RectF(359, 95, 524, 250)).contains(x, y)
                    && invRevision == menus.combat.state.inventoryRevision) {
                add(downSlot);
            }
            invalidate();
            return true;
        }
    }
}
