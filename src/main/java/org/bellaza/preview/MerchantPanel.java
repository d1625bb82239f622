/*
 * Draws the merchant trade panel in a floating dialog and turns taps, double taps and drags into
 * trade requests. The caller drives update(), which keeps the dialog's visibility and the move
 * confirmation in step with the shared MerchantState epoch and phase. Each onDraw rebuilds the
 * cells and buttons hit maps from the skin layout, and onTouchEvent hit-tests those maps in the
 * 712×608 design space. press, add, transact and tooltipAction wrap changes in NpcWork closures
 * sent through run; the closures compare the epoch captured earlier so that requests for a session
 * that has since ended are dropped. Every read and write of panel or merchant state happens while
 * holding the ui lock.
 */
package org.bellaza.preview;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONObject;

final class MerchantPanel extends View {
   static final float H = 608f;
   static final float LEFT = 344f;
   /**
    * W and H are the design-space size: onDraw scales the canvas by getWidth()/W and
    * getHeight()/H, and onTouchEvent maps touches back by the inverse ratios.
    */
   static final float W = 712f;
   static final float TOP = 40f;

   final GameMenus menus;
   final CombatHud hud;
   final LiveCanvas choiceUi;
   final LiveCanvas sellUi;
   final LiveCanvas buyUi;
   /**
    * Reassigned on every draw to one of the three canvases, so touch handling hit-tests against
    * whichever layout was drawn last.
    */
   LiveCanvas live;
   final SessionUiState ui;
   final MerchantState state;
   final Consumer<WorldSession.NpcWork> run;
   final NpcUiSource art;
   final NpcUiSource confirmArt;
   final NpcAmount amount;
   final MerchantHud world;
   /**
    * Non-null exactly while the dialog is shown; toggle and show use it as the visibility flag.
    */
   Dialog window;
   AlertDialog editor;
   Dialog moveConfirmation;
   /**
    * Epoch the open move confirmation belongs to; once the state's epoch moves past it,
    * movementIntent dismisses the dialog.
    */
   int moveEpoch = -1;
   /**
    * Last epoch that auto-opened the panel, so update opens it only once per epoch.
    */
   int shownEpoch = -1;
   /**
    * Set the first time update sees phase 3 after an epoch opens; the panel hides once at that
    * point and can then be reopened by the user.
    */
   boolean shownLive;
   /**
    * When true the panel shows the sell/buy picker instead of a trade layout.
    */
   boolean choice;
   boolean kc;
   /**
    * Held value from the previous update, used to act only on the press edge.
    */
   boolean moveHeld;
   int page;
   String search = "";
   String advert = "";
   /**
    * Catalog rows matching the current search, read in pages of 28 by item().
    */
   List<ItemCatalog.Row> results = new ArrayList<>();
   final RectF tipBounds = new RectF();
   int tipScroll;
   InventoryTooltip tooltip;
   /**
    * Slot whose tooltip is open: 0–11 are listing entries and 1000 or above are grid cells.
    */
   int tip = -1;
   /**
    * downSlot, dragId and invRevision record the state at ACTION_DOWN, so a drop can be checked
    * against the moment the drag started.
    */
   int downSlot = -1;
   long dragId;
   int invRevision;
   boolean held;
   boolean moved;
   float downX;
   float downY;
   long lastTap;
   int lastSlot = -1;
   final RectF tipClose = new RectF();
   final RectF tipAction = new RectF();
   /**
    * Slot to hit rectangle, rebuilt on every draw; insertion order decides which area at() returns
    * when areas overlap.
    */
   final Map<Integer, RectF> cells = new LinkedHashMap<>();
   final Map<String, RectF> buttons = new LinkedHashMap<>();

   MerchantPanel(GameMenus menus, Consumer<WorldSession.NpcWork> run) {
      super(menus.activity);
      this.menus = menus;
      this.hud = menus.hud;
      choiceUi = new LiveCanvas(menus.activity, "current-merchant-choice").watch(this);
      sellUi = new LiveCanvas(menus.activity, "current-merchant-sell").watch(this);
      buyUi = new LiveCanvas(menus.activity, "current-merchant-buy").watch(this);
      live = choiceUi;
      ui = menus.session;
      state = ui.merchant;
      this.run = run;
      art = new NpcUiSource(menus.activity, "live/ui/trade/");
      confirmArt = new NpcUiSource(menus.activity);
      amount = new NpcAmount(hud, confirmArt);
      world = new MerchantHud(this);
   }

   void command(WorldSession.NpcWork work) {
      run.accept(work);
   }

   /**
    * With no active session the picker opens (choice = true); with one active the trade layout
    * opens directly.
    */
   void toggle() {
      synchronized (ui) { if (window != null) hide(); else { choice = !state.active(); show(); } }
   }

   void update(boolean inWorld) {
      synchronized (ui) {
      // The world HUD and movement intent are updated before the early returns, so a stale move
      // confirmation is still dismissed on frames where the panel hides.
      world.update(inWorld);
      movementIntent(inWorld && NativeWorld.merchantMoveIntent());
         if (state.phase == MerchantState.CLOSING) { hide(); return; }
         if (!inWorld) { hide(); return; }
         // A new epoch, e.g. 4 against shownEpoch 3, opens the trade layout once and records 4, so
         // later frames do not reopen it after the user hides it.
         if (state.active() && state.epoch != shownEpoch) { choice = false; shownEpoch = state.epoch; shownLive = false; show(); }
         // An inactive session hides the panel unless the user is looking at the picker.
         if (!state.active() && !choice) hide();
      if (state.phase == MerchantState.LIVE && !shownLive) { shownLive = true; hide(); }
         // Redraws only while shown, so the map and state changes reach the screen every update.
         if (window != null) invalidate();
      }
   }

   void show() {
      // Repeated calls do nothing while a dialog exists.
      if (window != null) return;
      menus.close();
      menus.whispers.hide();
      // A view can have only one parent, so it is detached from any earlier dialog before
      // setContentView reuses it.
      if (getParent() instanceof ViewGroup) ((ViewGroup) getParent()).removeView(this);
      window = new Dialog(menus.activity); window.requestWindowFeature(Window.FEATURE_NO_TITLE); window.setContentView(this); window.setCancelable(false);
      // Not-touch-modal and not-focusable let touches outside the panel and key input reach the
      // game beneath it.
      window.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SPLIT_TOUCH | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
      window.show(); Window w = window.getWindow(); w.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); w.setBackgroundDrawableResource(android.R.color.transparent);
      // Scale to the smaller of the 1024-wide game width and 92% of the screen height.
      float k = Math.min(menus.activity.getResources().getDisplayMetrics().widthPixels / 1024f,
            menus.activity.getResources().getDisplayMetrics().heightPixels * .92f / H);
      // For a 2048×1000 screen, k = min(2, 1000·0.92/608 ≈ 1.513), giving a 1077×920 window pinned
      // to the right edge.
      w.setLayout(Math.round(W * k), Math.round(H * k)); w.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL); hud.matchGameWindow(window);
   }

   /**
    * Every step is guarded, so hide can run when already hidden; window is cleared before dismiss
    * so it reads as hidden from then on.
    */
   void hide() { tooltip = null; amount.close(); hud.inventoryDrag(0, 0, 0); if (editor != null) { editor.dismiss(); editor = null; } if (window != null) { Dialog d = window; window = null; d.dismiss(); } }
   void dispose() { if (moveConfirmation != null) moveConfirmation.dismiss(); hide(); world.dispose(); art.dispose(); confirmArt.dispose(); }

   /**
    * Acts only on the press edge of the move intent. With a peer the panel hides and asks the
    * merchant to move; otherwise the user must confirm closing the market.
    */
   void movementIntent(boolean held) {
      if (moveConfirmation != null && (!state.canConfirmMove() || state.epoch != moveEpoch)) {
         moveConfirmation.dismiss();
         moveConfirmation = null;
      }
      boolean started = held && !moveHeld;
      moveHeld = held;
      if (!started || !state.active()) return;
      int epoch = state.epoch;
      if (state.peer >= 0) {
         hide();
         command((snapshot, state) -> {
            // The epoch check drops the request if the session changed before the work ran.
            if (state.merchant.epoch == epoch) state.merchant.movement(WorldCombat.time());
         });
         return;
      }
      if (!state.canConfirmMove() || moveConfirmation != null) return;
      moveEpoch = epoch;
      Dialog d = OriginalConfirmDialog.show(hud, "merchant-close",
         () -> command((snapshot, state) -> {
            // Epoch and canConfirmMove are rechecked because the state can change between showing
            // the dialog and the user confirming.
            if (state.merchant.epoch == epoch && state.merchant.canConfirmMove())
               state.merchant.close(WorldCombat.time());
         }));
      moveConfirmation = d;
      // Clears the field only if it still holds this dialog, so dismissing an old one cannot drop
      // a newer one.
      d.setOnDismissListener(dialog -> { if (moveConfirmation == d) moveConfirmation = null; });
   }
   /**
    * In phase 3 the close button uses the close-live art. A button draws pressed while a still
    * touch began inside it. Its rect is stored under key, not artKey, so press() always receives
    * the logical name.
    */
   void button(Canvas canvas, String key, String label, RectF tile, boolean text) { String artKey = key.equals("close") && state.phase == MerchantState.LIVE ? "close-live" : key; RectF interactive = live.hit(artKey, tile); buttons.put(key, CommerceCanvas.button(live, hud, canvas, artKey, label, tile, text || held && !moved && interactive.contains(downX, downY))); }
   void label(Canvas canvas, String key, String text, float x, float y, int size) { CommerceCanvas.label(live, hud, canvas, key, text, x, y, size, 0xffeee3bf); }

   String layout() { return state.mode == 1 ? "buy" : "sell"; }
   /**
    * Slots 1000–1027 are the 28-cell grid. In phase 2 buy mode they page through search results
    * (page 1, slot 1005 → results[33]); otherwise they map to inventory items[14 + slot − 1000].
    * Slots 0–11 are listing entries, and anything else is null.
    */
   WorldSession.Item item(int slot) { if (slot >= 1000 && slot < 1028) { if (state.phase == MerchantState.EDIT && state.mode == 1) { int r = page * 28 + slot - 1000; if (r >= results.size()) return null; var it = new WorldSession.Item(); it.id = results.get(r).id; it.count = 1; return it; } return menus.combat.state.items[14 + slot - 1000]; } return slot >= 0 && slot < 12 ? state.entries[slot].item : null; }

   /**
    * All drawing happens in design coordinates and under the ui lock, so state cannot change
    * mid-frame.
    */
   @Override protected void onDraw(Canvas canvas) { canvas.save(); canvas.scale(getWidth() / W, getHeight() / H); synchronized (ui) {
      cells.clear(); buttons.clear();
      live = choice ? choiceUi : state.mode == 1 ? buyUi : sellUi;
      art.bind(live, layout(), 1f, 1f, LEFT, TOP);
      if (choice) {
         live.legacy(canvas, "frame", new RectF(235,175,695,375), c -> hud.source.nine(c, "info-cerceve-9slice", new RectF(235,175,695,375), 20, 20, 20, 20, 5f));
         label(canvas, "title", "MERCHANT", 260, 213, 21); button(canvas, "sell", "Sell Merchant", new RectF(260,238,465,282), false); button(canvas, "buy", "Buy Merchant", new RectF(475,238,680,282), false); button(canvas, "hide", "Cancel", new RectF(420,310,625,349), false);
      } else {
         label(canvas, "title", (state.mode == 0 ? "SELL" : "BUY") + " MERCHANT · " + state.name, 352, 26, 17);
         canvas.save(); canvas.translate(LEFT, TOP); art.draw(canvas, art.layout(layout()), -1, -1, false); canvas.restore();
         for (JSONObject a : art.nodes(layout(), "area")) {
            String id = a.optString("id"); int slot = -1;
            // "at" is tested before "a" because every "at" id also starts with "a": "at3" becomes
            // slot 3, "a5" becomes 1005. Unparsable or out-of-range ids are skipped.
            try { if (id.startsWith("at")) slot = Integer.parseInt(id.substring(2)); else if (id.startsWith("a")) slot = 1000 + Integer.parseInt(id.substring(1)); else continue; if (slot < 0 || slot >= 1028) continue; } catch (Exception ignored) { continue; }
            // The cell rect is where the item is drawn; the separate hit rect is what touches are
            // tested against.
            RectF cell = NpcUiSource.rect(a); cell.offset(LEFT, TOP);
            RectF hit = NpcUiSource.hit(a); hit.offset(LEFT, TOP); cells.put(slot, hit);
            // In sell mode, inventory items already used by the listing are dimmed and ticked.
            WorldSession.Item it = item(slot); if (it != null && it.id > 0) { hud.item(canvas, it, cell); if (slot >= 1000 && state.mode == 0 && state.sourceUsed(14 + slot - 1000)) { hud.p.setColor(0x99000000); canvas.drawRect(cell, hud.p); label(canvas, "used-" + slot, "✓", cell.centerX() - 6, cell.centerY() + 7, 20); } }
         }
         button(canvas, "close", "×", new RectF(662,0,710,43), false);
         if (state.phase == MerchantState.EDIT) {
            if (state.mode == 0) {
               // The currency button draws pressed while KC pricing is selected.
               button(canvas, "currency", kc ? "Fiyat: KC" : "Fiyat: Noah", new RectF(364,169,516,202), kc);
               button(canvas, "advert", advert.isEmpty() ? "Pazar mesajı…" : advert, new RectF(366,468,685,508), false);
            } else { button(canvas, "search", search.isEmpty() ? "Eşya ara…" : search, new RectF(359,173,599,207), false); button(canvas, "prev", "‹", new RectF(601,173,647,207), false); button(canvas, "next", "›", new RectF(648,173,696,207), false); label(canvas, "page", (page + 1) + " / " + Math.max(1, (results.size() + 27) / 28), 484, 494, 13); }
            button(canvas, "publish", "Pazarı kur", new RectF(439,state.mode == 1 ? 440 : 532,613,state.mode == 1 ? 477 : 569), false);
         } else if (state.phase == MerchantState.LIVE) { button(canvas, "hide", "Küçült", new RectF(361,550,509,587), false); button(canvas, "close", "Pazarı kapat", new RectF(525,550,693,587), false); }
         // The KC balance is shown only once it is known; the Noah gold label always draws.
         if (ui.store.balanceKnown) label(canvas, "kc", "KC: " + ui.store.kc, 362, state.mode == 0 ? 243 : 218, 12); label(canvas, "gold", "Noah: " + menus.combat.state.gold, 534, state.mode == 0 ? 243 : 218, 12);
         // Notices longer than 48 characters are cut to fit the line.
         label(canvas, "notice", state.notice.length() > 48 ? state.notice.substring(0, 48) : state.notice, 354, state.mode == 1 ? 518 : 600, 11);
      }
      // Tooltip rectangles are emptied each frame so a closed tooltip leaves no live hit areas.
      tipAction.setEmpty(); tipClose.setEmpty(); tipBounds.setEmpty();
      // The tooltip height is capped at 546, so its bottom never passes 561; draw returns the
      // scroll value it actually used.
      if (tooltip != null) { RectF r = new RectF(4, 15, 264, Math.min(561, 15 + tooltip.height(546))); r = live.rect("tooltip", r); tipBounds.set(r); tipScroll = tooltip.draw(canvas, r, tipScroll, tipAction, tipClose, actionLabel()); }
      live.extras(canvas);
      // The amount prompt draws last so it sits on top, matching onTouchEvent, which gives it
      // every touch first.
      if (amount.open) amount.draw(canvas);
   } canvas.restore(); }

   /**
    * A null label hides the tooltip button, and tooltipAction refuses to act when it is null;
    * nothing is offered while a request is pending or uncertain.
    */
   String actionLabel() { if (state.pending != 0 || state.uncertain) return null; if (state.phase == MerchantState.EDIT) return tip < 12 ? "Listeden çıkar" : "Pazara ekle"; if (state.phase == MerchantState.BROWSE && tip < 12) return state.mode == 0 ? "Satın al" : "Bu pazara sat"; return null; }
   /**
    * Listing entries get their unit price inserted as the first tooltip line.
    */
   void select(int slot) { WorldSession.Item it = item(slot); if (it == null || it.id == 0) return; tip = slot; tipScroll = 0; tooltip = new InventoryTooltip(hud, it, menus.combat.state); if (slot >= 0 && slot < 12) { var e = state.entries[slot]; tooltip.lines.add(0, new ItemDetails.Line("Birim: " + NpcTradePrices.money(e.price, e.kc ? "KC" : "Noah"), 0xffffd75a)); } }
   /**
    * Moves an item from the grid (1000 and above) into listing slot 0–11. The flow is a count
    * prompt when more than one can be chosen, then a unit-price prompt, then a confirmation, and
    * only then the command.
    */
   void add(int source, int target) {
      if (!state.editable() || source < 1000 || target < 0 || target >= 12) return;
      var it = item(source); if (it == null || it.id == 0) return; if (state.mode == 0 && state.sourceUsed(14 + source - 1000)) return;
      // Revisions, epoch, source index and currency are captured now so the queued work checks
      // them against the moment the user started.
      int rev = menus.combat.state.inventoryRevision, expected = state.epoch, revision = state.revision, src = 14 + source - 1000; long item = it.id; boolean sellKc = kc;
      // In buy mode countable items (countable 1, kind not 255) allow up to 9999; others allow 1.
      ItemCatalog.Row row = menus.combat.catalog.items.get(item); int max = state.mode == 1 ? (row != null && row.countable == 1 && row.kind != 255 ? 9999 : 1) : MerchantState.maxCount(it, row); tooltip = null;
      // The price cap of 2,100,000,000 stays below Integer.MAX_VALUE.
      NpcPanel.Amount price = count -> amount.input((state.mode == 1 || !sellKc ? "Birim fiyat · Noah" : "Birim fiyat · KC"), 2_100_000_000, value -> {
         // Sell mode lists an inventory item by source index; buy mode posts a want by catalog id.
         amount.show(count + " adet · " + menus.combat.catalog.items.name(item), count, confirmed -> command((snapshot, state) -> { if (state.merchant.epoch != expected) return; if (state.merchant.mode == 0) state.merchant.add(snapshot, src, target, count, value, sellKc, rev, menus.combat.catalog.items, WorldCombat.time()); else state.merchant.want(menus.combat.catalog.items, item, count, value, target, revision); })); amount.cost(value, state.mode == 1 || !sellKc ? "Noah" : "KC", state.mode == 1);
      });
      if (max > 1) amount.input(menus.combat.catalog.items.name(item), max, price); else price.send(1);
   }
   /**
    * Buys or sells against a listed entry, only in phase 5 with nothing pending; the quantity
    * prompt is limited by MerchantState.maxCount.
    */
   void transact(int slot) { if (slot < 0 || slot >= 12 || state.phase != MerchantState.BROWSE || state.pending != 0) return; var e = state.entries[slot]; if (e.item.id == 0) return; int rev = state.revision, inv = menus.combat.state.inventoryRevision, expected = state.epoch, max = MerchantState.maxCount(e.item, menus.combat.catalog.items.get(e.item.id)); tooltip = null; amount.input(menus.combat.catalog.items.name(e.item.id), max, count -> command((snapshot, state) -> { if (state.merchant.epoch == expected) state.merchant.transact(snapshot, slot, count, rev, inv, menus.combat.catalog.items, WorldCombat.time()); })); amount.cost(e.price, e.kc ? "KC" : "Noah", state.mode == 0); }
   /**
    * In phase 2 a listing slot is removed and a grid slot is added to the first free listing slot;
    * otherwise transact applies its own checks.
    */
   void tooltipAction() { if (actionLabel() == null) return; if (state.phase == MerchantState.EDIT) { int slot = tip; if (slot < 12) { int expected = state.epoch; command((snapshot, state) -> { if (state.merchant.epoch == expected) state.merchant.remove(slot, WorldCombat.time()); }); tooltip = null; } else add(slot, state.free()); } else transact(tip); }
   /**
    * Matching is a case-insensitive substring, so an empty key lists every server item except
    * countable 2. Sorting by name, then id, keeps page contents stable.
    */
   void search(String key) { search = key; page = 0; results.clear(); String q = key.toLowerCase(Locale.ROOT); for (ItemCatalog.Row r : menus.combat.catalog.items.rows.values()) if (r.serverItem && r.name.toLowerCase(Locale.ROOT).contains(q) && menus.combat.catalog.items.get(r.id).countable != 2) results.add(r); results.sort((a,b) -> { int n = a.name.compareToIgnoreCase(b.name); return n != 0 ? n : Long.compare(a.id, b.id); }); }
   /**
    * Both texts are limited to 40 characters, and only the positive button stores them.
    */
   void edit(boolean advertBox) { EditText field = new EditText(menus.activity); field.setSingleLine(true); field.setText(advertBox ? advert : search); field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(40)}); editor = new AlertDialog.Builder(menus.activity).setTitle(advertBox ? "Pazar mesajı" : "Eşya adı").setView(field).setPositiveButton("Tamam", (d,i) -> { if (advertBox) advert = field.getText().toString(); else search(field.getText().toString()); invalidate(); }).setNegativeButton("İptal", null).create(); editor.show(); CommerceDialog.attach(editor, field, "current-merchant-input"); }
   /**
    * Choosing sell or buy starts the session in the queued work, which fails if a stat action or
    * the Genie is busy; buy mode first fills results with every item. The advert text is captured
    * when publish is pressed. With 57 results next stops at page (56) / 28 = 2.
    */
   void press(String key) { if (key.equals("sell") || key.equals("buy")) { int mode = key.equals("buy") ? 1 : 0; choice = false; NativeWorld.stopAutoRun(); if (mode == 1) search(""); command((snapshot, state) -> { if (state.statBusy() || state.genie.running()) { state.info.fail("Önce mevcut işlemi veya Genie'yi kapat"); return; } state.merchant.open(snapshot, mode, WorldCombat.time()); }); } else if (key.equals("hide")) { choice = false; hide(); } else if (key.equals("close")) { int expected = state.epoch; amount.show("Pazarı kapatmak istiyor musun?", 1, count -> command((snapshot, state) -> { if (state.merchant.epoch == expected) state.merchant.close(WorldCombat.time()); })); } else if (key.equals("currency")) kc = !kc; else if (key.equals("search")) edit(false); else if (key.equals("advert")) edit(true); else if (key.equals("prev")) page = Math.max(0, page - 1); else if (key.equals("next")) page = Math.min(Math.max(0, (results.size() - 1) / 28), page + 1); else if (key.equals("publish") && state.editable()) { int rev = state.revision; int expected = state.epoch; String message = advert; amount.show(state.mode == 1 ? "Alış pazarını aç · toplam " + NpcTradePrices.money(state.commitment(), "Noah") : "Ürün ve birim fiyatları kontrol ettin mi?", 1, count -> command((snapshot, state) -> { if (state.merchant.epoch == expected) state.merchant.publish(snapshot, message, rev, WorldCombat.time()); })); } }

   /**
    * Returns -1 when no cell contains the point.
    */
   int at(float px, float py) { for (var e : cells.entrySet()) if (e.getValue().contains(px, py)) return e.getKey(); return -1; }

   @Override public boolean onTouchEvent(MotionEvent event) { float px = event.getX() * W / getWidth(), py = event.getY() * H / getHeight();
      synchronized (ui) {
      // While the amount prompt is open it takes every touch.
      int a = event.getActionMasked(); if (amount.open) { amount.touch(a, px, py); invalidate(); return true; }
      if (a == MotionEvent.ACTION_DOWN) { downX = px; downY = py; held = true; moved = false; var it = item(downSlot = at(px, py)); dragId = it == null ? 0 : it.id; invRevision = menus.combat.state.inventoryRevision; invalidate(); return true; }
      // Dragging inside the tooltip scrolls one step per 12 units of vertical movement.
      if (a == MotionEvent.ACTION_MOVE && tooltip != null && tipBounds.contains(downX, downY)) { if (Math.abs(py - downY) > 12) { tipScroll = Math.max(0, tipScroll + (py < downY ? 1 : -1)); downY = py; moved = true; } invalidate(); return true; }
      // Movement past 8 units (Manhattan distance) turns the gesture into a drag. Dragging an
      // editable grid item shows a preview in game coordinates 1024 wide and hud.drawHeight tall.
      if (a == MotionEvent.ACTION_MOVE) { moved |= Math.abs(px - downX) + Math.abs(py - downY) > 8; if (moved && downSlot >= 1000 && dragId != 0 && state.editable()) { tooltip = null; View r = menus.activity.getWindow().getDecorView(); int[] o = new int[2]; r.getLocationOnScreen(o); hud.inventoryDrag(dragId, (event.getRawX() - o[0]) * 1024f / r.getWidth(), (event.getRawY() - o[1]) * hud.drawHeight / r.getHeight(), this); } invalidate(); return true; }
      // A second pointer or a cancel ends the gesture; moved = true keeps the later up from
      // counting as a tap.
      if (a == MotionEvent.ACTION_POINTER_DOWN || a == MotionEvent.ACTION_CANCEL) { held = false; moved = true; downSlot = -1; hud.inventoryDrag(0, 0, 0); return true; }
      if (a != MotionEvent.ACTION_UP) return true; held = false; hud.inventoryDrag(0, 0, 0);
      if (!moved && tooltip != null && (tipClose.contains(px, py) || tipAction.contains(px, py))) { if (tipAction.contains(px, py)) tooltipAction(); else tooltip = null; invalidate(); return true; }
      // A tap counts only when the down and up points land on the same skin action or inside the
      // same button. Two taps on one slot within 350 ms act immediately, and a single tap opens
      // the tooltip. A drop adds the item only if the inventory revision is unchanged since the
      // touch went down.
      if (!moved) { String skinAction = CommerceCanvas.action(live, px, py); boolean skinClick = !skinAction.isEmpty() && skinAction.equals(CommerceCanvas.action(live, downX, downY)); if (skinClick) press(skinAction); boolean fixedClick = false; for (var e : buttons.entrySet()) if (!skinClick && e.getValue().contains(px, py) && e.getValue().contains(downX, downY)) { fixedClick = true; press(e.getKey()); break; } if (!skinClick && !fixedClick) { int slot = at(px, py); long now = System.currentTimeMillis(); if (slot >= 0 && slot == lastSlot && now - lastTap < 350) { if (state.phase == MerchantState.EDIT) { if (slot >= 1000) add(slot, state.free()); else { tip = slot; tooltipAction(); } } else if (slot < 12) transact(slot); lastSlot = -1; } else { select(slot); lastSlot = slot; lastTap = now; } } } else { int target = at(px, py); if (downSlot >= 1000 && target >= 0 && target < 12 && invRevision == menus.combat.state.inventoryRevision) add(downSlot, target); }
      invalidate(); return true; } }
}
