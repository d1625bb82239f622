/*
 * Runs the loot display for one session. Each call to update() copies bundle data from the shared
 * SessionUiState while holding its lock, and sends bundle positions to native code. It then reads
 * labels back and uses them to register world cards, position the quick-open popup and lay out the
 * panel of the opened bundle. All of this happens in a 1024x576 virtual space that is letterboxed
 * into the decor view. A Choreographer callback drains native card taps every frame. Drawing and
 * hit testing share panelVisible and panelRect, which depend on the collapsed or expanded mode
 * that mapSlots picks. dispose() stops the callback and removes every card and popup.
 */
package org.bellaza.preview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.view.Choreographer;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Loot display: native world cards for nearby bundles, a quick-open button for
 * the nearest bundle and the panel of the opened bundle.
 *
 * <ul>
 *   <li>Native code places and hit-tests the world cards; this class only
 *       creates and removes them.</li>
 *   <li>Display slot {@code i} shows the server slot mapped through
 *       DISPLAY_ORDER; more than six items switch the panel to expanded mode.</li>
 * </ul>
 */
final class LootHud extends View {
    /**
     * Display position of the nth non-empty server slot. The first six entries (0,1,4,5,8,9) all
     * have index % 4 < 2, which are exactly the slots panelVisible shows in collapsed mode.
     */
    static final int[] DISPLAY_ORDER = {0, 1, 4, 5, 8, 9, 2, 3, 6, 7, 10, 11};

    /**
     * Tap results are reported through these callbacks. open receives all=true only from the quick
     * Marker and false from a world-card tap.
     */
    interface Actions {
        void open(long bundleId, boolean all);
        void close();
        void collect();
        void take(int serverSlot);
    }

    /**
     * Card keys are handed out from -1,000,001 downward and wrap back there before passing
     * -2,000,000,000, so every key stays negative.
     */
    private static final int OPEN_KEY = 1_000_001;
    /**
     * hit() returns server slot + 10 for slot taps, which keeps slot codes apart from codes 0-3.
     * For example, server slot 5 becomes 15 and leads to take(5).
     */
    private static final int SLOT_BASE = 10;

    final Activity activity;
    final CombatHud hud;
    final SessionUiState state;
    final Actions actions;
    final UiStudioPanel design;
    final PopupWindow window;
    /**
     * Marker popups keyed by bundle id. update dismisses and removes any entry whose id is not in
     * that pass's live set.
     */
    final Map<Long, Marker> markers = new LinkedHashMap<>();
    /**
     * A single Marker with all=true, reused for whichever bundle is nearest; update rewrites its
     * bundle id each pass.
     */
    final Marker quick;
    final Paint itemPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Re-posts itself every frame until disposed, so native card taps are polled once per frame.
     * The 1 ms delay, as CppShell's frame, keeps a looper that is run until idle (Robolectric's,
     * whose clock jumps to each vsync) from running frames forever.
     */
    final Choreographer.FrameCallback follow = new Choreographer.FrameCallback() {
        @Override public void doFrame(long frameTime) {
            if (disposed) return;
            follow();
            Choreographer.getInstance().postFrameCallbackDelayed(this, 1);
        }
    };
    String notice = "";
    /**
     * Flat groups of four values from native code: index 0 is the bundle id, and the fourth value
     * must not exceed 4.5 for a card to be created.
     */
    double[] labels = new double[0];
    boolean allowed;
    boolean expanded;
    /**
     * Zero means no bundle is near.
     */
    long nearest;
    /**
     * A copy taken under the state lock, so drawing and touch handling can read it without the
     * lock. It is null while no bundle is open.
     */
    AutoLoot.Bundle shown;
    /**
     * scale and the two offsets map virtual 1024x576 units to decor pixels; update recomputes
     * them.
     */
    float scale = 1f;
    float offsetX;
    float offsetY;
    /**
     * Union of the visible panel widget rects in virtual units. The panel popup is placed over it,
     * and onDraw and onTouchEvent shift by its top-left corner.
     */
    RectF panelBounds = new RectF();
    /**
     * Maps each display slot to a server item index, with -1 for an empty slot.
     */
    final int[] serverSlots = new int[12];
    /**
     * Hit code recorded on ACTION_DOWN; 0 means no gesture is being tracked.
     */
    int pressed;
    long pressedBundle;
    float downX;
    float downY;
    /**
     * cardKeys and cardBundles map in opposite directions. ensureCard and dropCards always change
     * them together.
     */
    final Map<Long, Integer> cardKeys = new HashMap<>();
    final Map<Integer, Long> cardBundles = new HashMap<>();
    /**
     * ARGB pixels of the 2x art sheet, with the normal row above the pressed row.
     */
    int[] cardArt;
    int cardW;
    int cardH;
    int nextCardKey = -OPEN_KEY;
    boolean disposed;
    /**
     * Short string of the "open" rect that cardArt was built from; a different string forces a
     * rebuild.
     */
    String cardRect = "";

    LootHud(Activity activity, CombatHud hud, SessionUiState state, Actions actions) {
        super(activity);
        this.activity = activity;
        this.hud = hud;
        this.state = state;
        this.actions = actions;
        design = new UiStudioPanel(hud.studio, "loot-hud");
        window = popup(this);
        quick = new Marker(true, 0);
        hud.studio.watch(this);
        setContentDescription("Loot içeriği");
        // Starts tap polling; only dispose removes this callback.
        Choreographer.getInstance().postFrameCallback(follow);
    }

    /** Opens the bundle whose world card native code reports as tapped. */
    void follow() {
        // A key of 0 means no tap was reported. Only events whose second value is 1 open a bundle.
        int[] event = NativeWorld.takeLootCard();
        if (event[0] == 0 || event[1] != 1) return;
        Long id = cardBundles.get(event[0]);
        // Taps are ignored while opening is not allowed or a panel is already shown, so tapping a
        // card never replaces an open panel.
        if (id != null && allowed && shown == null) actions.open(id, false);
    }

    /** Renders the open-card art at 2x (normal and pressed rows) and registers a world card for the bundle. */
    void ensureCard(long id, AutoLoot.Bundle bundle) {
        RectF source = design.rect("open");
        String rectKey = source.toShortString();
        // The sheet is rebuilt on first use or when the design's "open" rect changes. Every
        // existing card used the old art, so all of them are removed here. Other bundles are
        // registered again only when a later update reaches them.
        if (cardArt == null || !rectKey.equals(cardRect)) {
            cardRect = rectKey;
            // For example, an 80x30 rect gives a 160x60 card on a 160x120 sheet.
            cardW = Math.max(1, Math.round(source.width() * 2f));
            cardH = Math.max(1, Math.round(source.height() * 2f));
            Bitmap sheet = Bitmap.createBitmap(cardW, cardH * 2, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(sheet);
            for (int row = 0; row < 2; row++) {
                canvas.save();
                canvas.translate(0, cardH * row);
                canvas.scale(2f, 2f);
                // After the 2x scale, this shift moves the rect's top-left corner onto each row's
                // origin.
                canvas.translate(-source.left, -source.top);
                design.draw(canvas, "open", row == 1 ? "pressed" : "");
                canvas.restore();
            }
            cardArt = new int[cardW * cardH * 2];
            sheet.getPixels(cardArt, 0, cardW, 0, 0, cardW, cardH * 2);
            sheet.recycle();
            for (int key : cardKeys.values()) NativeWorld.removeWorldCard(key);
            cardKeys.clear();
            cardBundles.clear();
        }
        if (cardKeys.containsKey(id)) return;
        // Post-decrement hands out the current key and moves the counter to the next lower one.
        int key = nextCardKey--;
        if (nextCardKey < -2_000_000_000) nextCardKey = -OPEN_KEY;
        // The card is anchored at the bundle's world position and sized from the virtual rect. The
        // sheet is passed as cardW by cardH*2 pixels split into 2 rows, and the last position
        // value evaluates to 4.5.
        NativeWorld.worldCard(key, -3,
                new float[] { bundle.x, bundle.y, bundle.z, source.width(), source.height(), -source.height(),
                        Math.min(100f, 4.5f) }, cardW, cardH * 2, 2, cardArt,
                new float[] { 1, 0, 0, cardW, cardH });
        cardKeys.put(id, key);
        cardBundles.put(key, id);
    }

    /**
     * Removes native cards whose bundle is not in live, clearing both maps through the iterator.
     * An empty set removes every card, which is what dispose relies on.
     */
    void dropCards(Set<Long> live) {
        Iterator<Map.Entry<Long, Integer>> it = cardKeys.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, Integer> entry = it.next();
            if (!live.contains(entry.getKey())) {
                NativeWorld.removeWorldCard(entry.getValue());
                cardBundles.remove(entry.getValue());
                it.remove();
            }
        }
    }

    /** Convert a screen-normalized position to a centered virtual rectangle. */
    RectF markerRect(double[] labels, int index, int w, int h) {
        RectF source = design.rect("open");
        float cx = ((float) labels[index + 1] * w - offsetX) / scale;
        float cy = ((float) labels[index + 2] * h - offsetY) / scale;
        // Anchors the rect's bottom centre at the projected point, then clamps the rect inside
        // 1024x576.
        float x = cx - source.width() / 2f;
        float y = cy - source.height();
        x = Math.max(0, Math.min(1024f - source.width(), x));
        y = Math.max(0, Math.min(576f - source.height(), y));
        return new RectF(x, y, x + source.width(), y + source.height());
    }

    /**
     * Creates a 1x1, non-focusable, transparent popup; place() later sizes it. Clipping is
     * disabled so it is not held inside the screen.
     */
    PopupWindow popup(View content) {
        PopupWindow value = new PopupWindow(content, 1, 1, false);
        value.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        value.setOutsideTouchable(false);
        value.setClippingEnabled(false);
        return value;
    }

    /**
     * Converts virtual units to pixels. For example, with scale 1.5 and offset (0,30), a rect at
     * left 100, top 50 lands at (150,105). Width and height never go below 1.
     */
    void place(PopupWindow target, RectF virtual) {
        int x = Math.round(offsetX + virtual.left * scale);
        int y = Math.round(offsetY + virtual.top * scale);
        int w = Math.max(1, Math.round(virtual.width() * scale));
        int h = Math.max(1, Math.round(virtual.height() * scale));
        if (target.isShowing()) target.update(x, y, w, h);
        else {
            target.setWidth(w);
            target.setHeight(h);
            target.showAtLocation(activity.getWindow().getDecorView(), Gravity.TOP | Gravity.LEFT, x, y);
        }
    }

    void update(WorldSession.Snapshot snapshot, boolean manual) {
        List<AutoLoot.Bundle> bundles;
        // Every read from state happens under its lock; the copies taken here are what the rest of
        // the pass uses.
        synchronized (state) {
            bundles = state.loot.view();
            AutoLoot.Bundle selected = state.loot.bundles.get(state.loot.opened);
            shown = selected == null ? null : selected.copy();
            AutoLoot.Bundle near = state.loot.nearest(snapshot);
            nearest = near == null ? 0 : near.id;
            // Opacity comes from horizontal distance only, using x and z.
            quick.setAlpha(near == null ? 0 : quickOpacity(
                    (float) Math.hypot(near.x - snapshot.x, near.z - snapshot.z)));
            notice = state.loot.notice;
        }
        // Packs each bundle as id, x, y, z for native code.
        double[] lootBoxes = new double[bundles.size() * 4];
        int boxIndex = 0;
        for (AutoLoot.Bundle bundle : bundles) {
            lootBoxes[boxIndex++] = bundle.id;
            lootBoxes[boxIndex++] = bundle.x;
            lootBoxes[boxIndex++] = bundle.y;
            lootBoxes[boxIndex++] = bundle.z;
        }
        // Must run after shown is refreshed and before layout, because panelVisible depends on the
        // expanded flag it sets.
        mapSlots();
        NativeWorld.lootBoxes(lootBoxes);
        labels = NativeWorld.lootLabels();
        allowed = manual && snapshot.hp > 0;
        View decor = activity.getWindow().getDecorView();
        int w = decor.getWidth(), h = decor.getHeight();
        // Before layout the decor size is zero, so this returns early and leaves cards and popups
        // as they were.
        if (w <= 0 || h <= 0) return;
        // For a 2400x1080 decor: scale = min(2.34375, 1.875) = 1.875, offsetX = (2400 - 1920) / 2
        // = 240 and offsetY = 0.
        scale = Math.min(w / 1024f, h / 576f);
        offsetX = (w - 1024f * scale) / 2f;
        offsetY = (h - 576f * scale) / 2f;

        Set<Long> live = new HashSet<>();
        // Cards are made only while allowed and no panel is open. Otherwise the loop ends at once,
        // live stays empty, and dropCards removes every card.
        for (int i = 0; allowed && shown == null && i + 3 < labels.length; i += 4) {
            if (labels[i + 3] > 4.5 || !design.visible("open")) continue;
            long id = (long) labels[i];
            AutoLoot.Bundle bundle = null;
            for (AutoLoot.Bundle candidate : bundles) if (candidate.id == id) {
                bundle = candidate;
                break;
            }
            // At most 24 cards are kept. Labels whose id is not among the copied bundles are
            // skipped.
            if (bundle != null && live.size() < 24) {
                live.add(id);
                ensureCard(id, bundle);
            }
        }
        // Quick-open button for the nearest bundle.
        if (allowed && shown == null && nearest != 0 && design.visible("quick")) {
            quick.bundle = nearest;
            place(quick.popup, design.rect("quick"));
            quick.invalidate();
        } else quick.popup.dismiss();
        // Runs after the loop so any card not seen in this pass is removed.
        dropCards(live);
        Iterator<Map.Entry<Long, Marker>> iterator = markers.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, Marker> entry = iterator.next();
            if (!live.contains(entry.getKey())) {
                entry.getValue().popup.dismiss();
                iterator.remove();
            }
        }
        if (allowed && shown != null) {
            // Rebuilt from scratch, then unioned from every visible panel widget except the two
            // buttons, using their fitted layout rects.
            panelBounds = new RectF();
            for (UiStudio.Widget widget : design.screen.widgets) {
                if (!widget.uid.equals("open") && !widget.uid.equals("quick")
                        && panelVisible(widget.uid)) panelBounds.union(panelRect(widget.uid));
            }
            place(window, panelBounds); invalidate();
        } else window.dismiss();
    }

    /**
     * Zero items are skipped, so filled slots are packed in display order. For example, items
     * [0,a,0,b] give serverSlots[0]=1 and serverSlots[1]=3. More than six items switch to expanded
     * mode.
     */
    void mapSlots() {
        Arrays.fill(serverSlots, -1);
        int filled = 0;
        if (shown != null && shown.items != null) for (int server = 0; server < shown.items.length; server++) {
            if (shown.items[server] == 0) continue;
            serverSlots[DISPLAY_ORDER[filled]] = server;
            filled++;
        }
        expanded = filled > 6;
    }

    /**
     * In collapsed mode frame-1 is hidden, and so is every slot whose number % 4 is 2 or 3. For
     * example, slot-5 is shown (5 % 4 = 1) and slot-6 is hidden.
     */
    boolean panelVisible(String uid) {
        if (!design.visible(uid)) return false;
        if (expanded) return true;
        if (uid.equals("frame-1")) return false;
        if (uid.startsWith("slot-")) return Integer.parseInt(uid.substring(5)) % 4 < 2;
        return true;
    }

    /** Collapsed layout: fits close, title and the bottom rows to frame-0. */
    RectF panelRect(String uid) {
        RectF value = design.rect(uid);    // virtual coordinates
        if (expanded) return value;
        RectF bottom = design.rect("frame-0");
        // Shifts close so its right edge meets frame-0's right edge.
        if (uid.equals("close")) value.offset(bottom.right - value.right, 0);
        else if (uid.equals("title")) {
            value.left = bottom.left;
            // Title spans from frame-0's left edge to 4 units short of the close button's width.
            value.right = bottom.right - design.rect("close").width() - 4;
        } else if (uid.equals("hint") || uid.equals("notice") || uid.equals("collect")) {
            // Centred on frame-0 and no wider than it.
            float width = Math.min(value.width(), bottom.width());
            value.left = bottom.centerX() - width / 2f;
            value.right = value.left + width;
        }
        return value;
    }

    /**
     * Maps the design hit area proportionally from the widget's source rect into its fitted rect.
     * For example, with source width 100 and target width 50, a hit edge 10 units in becomes 5.
     * Hidden widgets get an empty rect that contains no point.
     */
    RectF panelHit(String uid) {
        if (!panelVisible(uid)) return new RectF();
        RectF source = design.rect(uid), target = panelRect(uid), hit = design.hit(uid);
        float scaleX = target.width() / source.width(),
                scaleY = target.height() / source.height();
        return new RectF(target.left + (hit.left - source.left) * scaleX,
                target.top + (hit.top - source.top) * scaleY,
                target.left + (hit.right - source.left) * scaleX,
                target.top + (hit.bottom - source.top) * scaleY);
    }

    void drawPanel(Canvas canvas, String uid, String... textValues) {
        if (!panelVisible(uid)) return;
        UiStudio.Widget widget = design.screen.widget(uid);
        design.paint(uid, () -> {
            RectF rect = panelRect(uid), source = design.rect(uid);
            // Draws one set of shape parts, then the sprite, then the remaining parts (xor 3 flips
            // the two low bits), so the sprite sits between them.
            design.ui.shape(canvas, widget.shape, rect, widget.shapeBackgroundParts);
            design.ui.image(canvas, widget.sprite, rect);
            design.ui.shape(canvas, widget.shape, rect, widget.shapeBackgroundParts ^ 3);
            if (!widget.textKey.isEmpty()) {
                float[] value = widget.textRect;
                // The text box is scaled by the ratio of fitted size to design size, so it follows
                // the collapsed layout.
                float widthRatio = rect.width() / source.width(),
                        heightRatio = rect.height() / source.height();
                design.ui.label(canvas, widget, design.text(uid, "", textValues), new RectF(
                        rect.left + value[0] * widthRatio,
                        rect.top + value[1] * heightRatio,
                        rect.left + (value[0] + value[2]) * widthRatio,
                        rect.top + (value[1] + value[3]) * heightRatio), widget.color);
            }
        });
    }

    @Override protected void onDraw(Canvas canvas) {
        if (!allowed || shown == null) return;
        canvas.save();
        // Maps virtual panel coordinates onto this window, whose origin is panelBounds' top-left
        // corner.
        canvas.scale(scale, scale);
        canvas.translate(-panelBounds.left, -panelBounds.top);
        // Frames are drawn first, then the fixed widgets, then the slots, all between beginOrdered
        // and endOrdered.
        design.beginOrdered();
        for (UiStudio.Widget widget : design.screen.widgets) {
            if (widget.uid.startsWith("frame-")) drawPanel(canvas, widget.uid);
        }
        drawPanel(canvas, "title");
        drawPanel(canvas, "close");
        drawPanel(canvas, "hint");
        drawPanel(canvas, "notice", "value", notice);
        drawPanel(canvas, "collect");
        // Item icons and counts, drawn in the slot rectangles.
        for (int display = 0; display < 12; display++) {
            int server = serverSlots[display];
            String uid = "slot-" + display;
            if (server < 0 || !panelVisible(uid)) continue;
            design.paint(uid, () -> {
                RectF cell = panelRect(uid);
                long itemId = shown.items[server];
                // A missing or too-short counts array yields 0.
                int amount = shown.counts != null && server < shown.counts.length
                        ? shown.counts[server] : 0;
                Bitmap icon = hud.itemIcon(itemId);
                if (icon != null) canvas.drawBitmap(icon, null, cell, itemPaint);
                else hud.text(canvas, "#" + itemId % 1000, cell.left + 4, cell.centerY(), 11, Color.WHITE);
                int shownCount = ItemAmounts.preview(hud.combat.catalog.items.get(itemId), amount);
                if (ItemAmounts.showCount(hud.combat.catalog.items.get(itemId), shownCount)) {
                    hud.text(canvas, String.valueOf(shownCount), cell.left + 3, cell.bottom - 4, 12, Color.WHITE);
                }
            });
        }
        design.endOrdered(canvas);
        canvas.restore();
    }

    /** Returns 0 none, 1 close, 2 collect, server slot + 10 for a slot, 3 elsewhere on the panel. */
    int hit(float x, float y) {
        // Checks run in order close, collect, slots, so overlapping areas resolve in that order. A
        // press on the panel background returns 3 and performs no action.
        if (!allowed || shown == null || !panelBounds.contains(x, y)) return 0;
        if (panelHit("close").contains(x, y)) return 1;
        if (panelHit("collect").contains(x, y)) return 2;
        for (int display = 0; display < 12; display++) {
            if (serverSlots[display] >= 0 && panelHit("slot-" + display).contains(x, y))
                return serverSlots[display] + SLOT_BASE;
        }
        return 3;
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        // Undoes scale and adds the panel origin to get virtual coordinates.
        float x = event.getX() / scale + panelBounds.left;
        float y = event.getY() / scale + panelBounds.top;
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            pressed = hit(x, y);
            pressedBundle = shown == null ? 0 : shown.id;
            downX = x;
            downY = y;
            // A gesture is consumed only when ACTION_DOWN hit something.
            return pressed != 0;
        }
        if (pressed == 0) return false;
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            int value = pressed;
            // A click needs the same bundle still open, under 12 virtual units of movement, and a
            // release on the same code.
            boolean click = shown != null && shown.id == pressedBundle
                    && Math.hypot(x - downX, y - downY) < 12 && hit(x, y) == value;
            pressed = 0;
            if (click) {
                performClick();
                if (value == 1) actions.close();
                else if (value == 2) actions.collect();
                else if (value >= SLOT_BASE) actions.take(value - SLOT_BASE);
            }
        } else if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) pressed = 0;
        return true;
    }

    @Override public boolean performClick() {
        super.performClick();
        return true;
    }

    /**
     * Falls linearly from 0.875 at distance 0 to 0.25 at 4.5 and beyond. For example, 2.25 gives
     * (0.70 - 0.25) * 1.25 = 0.5625.
     */
    static float quickOpacity(float distance) {
        return (0.70f - 0.50f * Math.max(0f, Math.min(1f, distance / 4.5f))) * 1.25f;
    }

    /**
     * A popup-hosted button that draws design widget "quick" or "open". Its view origin is that
     * widget's rect.
     */
    final class Marker extends View {
        final PopupWindow popup;
        final boolean all;
        final String uid;
        long bundle;
        boolean pressed;
        float downX, downY;

        Marker(boolean all, long bundle) {
            super(activity);
            this.all = all;
            this.bundle = bundle;
            uid = all ? "quick" : "open";
            popup = LootHud.this.popup(this);
            setContentDescription(all ? "Yakındaki kutunun tümünü al" : "Open loot");
            hud.studio.watch(this);
        }

        @Override protected void onDraw(Canvas canvas) {
            RectF rect = design.rect(uid);
            canvas.save();
            canvas.scale(scale, scale);
            canvas.translate(-rect.left, -rect.top);
            design.draw(canvas, uid, pressed ? "pressed" : "");
            canvas.restore();
        }

        @Override public boolean onTouchEvent(MotionEvent event) {
            RectF rect = design.rect(uid);
            float x = event.getX() / scale + rect.left,
                    y = event.getY() / scale + rect.top;
            // Only the design hit area counts, not the whole popup.
            boolean inside = design.hit(uid).contains(x, y);
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                pressed = inside;
                downX = x;
                downY = y;
                invalidate();
                return pressed;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                // A click needs the press to start inside, end inside and move under 12 virtual
                // units.
                boolean click = pressed && inside && Math.hypot(x - downX, y - downY) < 12;
                pressed = false;
                invalidate();
                if (click) performClick();
                return true;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                pressed = false;
                invalidate();
            }
            return true;
        }

        @Override public boolean performClick() {
            super.performClick();
            actions.open(bundle, all);
            return true;
        }
    }

    void dispose() {
        disposed = true;
        Choreographer.getInstance().removeFrameCallback(follow);
        // An empty array clears the native bundle list.
        NativeWorld.lootBoxes(new double[0]);
        window.dismiss();
        quick.popup.dismiss();
        for (Marker value : markers.values()) value.popup.dismiss();
        markers.clear();
        dropCards(new HashSet<>());
    }
}
