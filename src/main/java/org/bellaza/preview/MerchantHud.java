/*
 * Shows floating merchant signs over nearby stalls and an item preview dialog opened from them.
 * Each update sends the visible stall list to NativeWorld and, while the key is held, picks the
 * nearest stall in range. It keeps at most one Sign for that stall and acts on the card click that
 * the native layer reports for it. A Sign draws itself into three stacked bitmap frames plus a
 * list of hit zones and uploads them as a world card, but only when a hash of what it draws has
 * changed. Preview shows an item tooltip and asks for the seller's prices; closePreview and
 * dispose release the dialog, the cards and the native state.
 */
package org.bellaza.preview;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

final class MerchantHud {
	/**
	 * Card key for the player's own stall; other stalls use their id plus one, and update maps
	 * reported keys back with the same rule.
	 */
	static final int SELF_CARD = 0x400000;
	/**
	 * Signs keyed by stall id; update removes every entry except the currently active stall.
	 */
	final Map<Integer, Sign> signs = new HashMap<>();
	/**
	 * Close-button layout drawn on the player's own sign, placed over the 0..180 by 18..40 button
	 * row of the sign's design space.
	 */
	final InventoryStudio ownClose;
	final MerchantPanel panel;
	/**
	 * Set and cleared together with previewWindow by preview, closePreview and the dialog's
	 * dismiss listener.
	 */
	Preview preview;
	Dialog previewWindow;

	MerchantHud(MerchantPanel panel) {
		this.panel = panel;
		ownClose = new InventoryStudio(panel.hud.studio, "merchant-own-close").at(0f, 18f,
				180f, 22f);
	}

	/**
	 * Returns the id of the closest eligible stall within the merchant-distance setting, or -1
	 * when none qualifies; the own stall counts as distance 0.
	 */
	int nearest(WorldSession.Snapshot value, MerchantState merchant,
			Map<Integer,PlayerScene.Player> players) {
		int range = GameSettings.distance(panel.menus.activity, "merchant-distance");
		int best = -1;
		double bestDistance = Double.POSITIVE_INFINITY;
		for (MerchantState.Stall stall : merchant.stalls.values()) {
			PlayerScene.Player player = players.get(stall.id);
			boolean self = stall.id == value.socketId;
			// Other sellers must be in the scene, not dead and in the same zone as the snapshot.
			if (!self && (player == null || player.dead != 0 || player.zone != value.zone)) continue;
			double distance = self ? 0.0 : MerchantState.distance(value, player);
			// The limit is inclusive: a stall exactly at the setting's distance still qualifies.
			if (distance > range) continue;
			// Ties go to the lower id, so stalls at 3.0 with ids 7 and 5 give 5 whatever the map's
			// iteration order.
			if (distance < bestDistance || distance == bestDistance && (best < 0 || stall.id < best)) {
				bestDistance = distance;
				best = stall.id;
			}
		}
		return best;
	}

	void update(boolean keyboardPressed) {
		WorldSession.Snapshot snapshot = panel.menus.combat.state;
		MerchantState merchant = panel.state;
		// Index of players by id, used for the visibility filter below and by nearest.
		Map<Integer,PlayerScene.Player> players = new HashMap<>();
		for (PlayerScene.Player player : snapshot.players) players.put(player.id, player);
		ArrayList<Integer> actors = new ArrayList<>();
		for (MerchantState.Stall stall : merchant.stalls.values()) {
			// Only the own stall and stalls whose owner is in the current snapshot are sent.
			if (stall.id != snapshot.socketId && !players.containsKey(stall.id)) continue;
			// Own stall is reported as -1; kind is 2 for type 1, else 1 for premium, 0 otherwise.
			actors.add(stall.id == snapshot.socketId ? -1 : stall.id);
			actors.add(stall.type == 1 ? 2 : stall.premium ? 1 : 0);
		}
		// Flat pairs of actor and kind; for example the own premium stall plus a type-1 stall with
		// id 9 give [-1, 1, 9, 2].
		int[] encoded = new int[actors.size()];
		for (int i = 0; i < encoded.length; i++) encoded[i] = actors.get(i);
		NativeWorld.merchantActors(encoded);
		NativeWorld.commerceHold(panel.ui.trade.active() || merchant.active() && merchant.peer < 0);
		// Any open window, trade, page or HUD dialog, or a released key, gives -1, which makes the
		// loop below drop every sign.
		int active = keyboardPressed && panel.window == null && !panel.ui.trade.active()
				&& panel.menus.page == null && panel.hud.dialog == null
				? nearest(snapshot, merchant, players) : -1;
		// Stale signs lose both their native card and their popup before they leave the map.
		for (var iterator = signs.entrySet().iterator(); iterator.hasNext();) {
			var entry = iterator.next();
			if (entry.getKey() == active) continue;
			NativeWorld.removeWorldCard(entry.getValue().cardKey);
			entry.getValue().popup.dismiss();
			iterator.remove();
		}
		// event[0] is a card key (0 when none) and event[1] a zone action: 10 to 17 preview a
		// slot, 1 opens, 2 is whisper or close.
		int[] event = NativeWorld.takeWorldCard(false);
		if (event[0] > 0) {
			int actor = event[0] == SELF_CARD ? snapshot.socketId : event[0] - 1;
			// Clicks on a card that is no longer the active sign are ignored.
			if (actor == active && signs.containsKey(actor)) {
				if (event[1] >= 10 && event[1] < 18) preview(actor, event[1] - 10);
				else if (event[1] == 1 || event[1] == 2) activate(actor, event[1] == 2);
			}
		}
		// The sign is created lazily, given the current stall and re-uploaded; upload returns
		// early when nothing drawn has changed.
		if (active >= 0) {
			Sign sign = signs.get(active);
			if (sign == null) signs.put(active, sign = new Sign(active));
			sign.stall = merchant.stalls.get(active);
			sign.upload();
		}
		// The preview closes when its stall vanishes, the slot now holds another item, or the
		// stall stops being the active one.
		if (preview != null) {
			MerchantState.Stall stall = merchant.stalls.get(preview.actor);
			if (stall == null || stall.items[preview.slot] != preview.itemId
					|| preview.actor != active) closePreview();
			else preview.invalidate();
		}
	}

	void closePreview() {
		// Dismissing fires the listener set in preview, and the fields are cleared here as well,
		// whatever that listener finds.
		if (previewWindow != null) previewWindow.dismiss();
		previewWindow = null;
		preview = null;
	}

	void preview(int actor, int slot) {
		MerchantState.Stall stall = panel.state.stalls.get(actor);
		// Ignores slots outside 0..11 and empty slots; an existing preview is closed first, so
		// only one dialog exists.
		if (stall == null || slot < 0 || slot >= 12 || stall.items[slot] <= 0) return;
		closePreview();
		preview = new Preview(actor, slot, stall.items[slot]);
		previewWindow = new Dialog(panel.menus.activity);
		previewWindow.requestWindowFeature(Window.FEATURE_NO_TITLE);
		previewWindow.setContentView(preview);
		previewWindow.show();
		Window window = previewWindow.getWindow();
		window.setBackgroundDrawableResource(android.R.color.transparent);
		window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		// Sizes are in a 1024-wide reference space: on a 2048-pixel-wide screen the dialog is 520
		// pixels wide and min(420, drawHeight - 40) * 2 tall.
		float scale = panel.menus.activity.getResources().getDisplayMetrics().widthPixels
				/ 1024f;
		window.setLayout(Math.round(260 * scale),
				Math.round(Math.min(420, panel.hud.drawHeight - 40) * scale));
		Dialog dialog = previewWindow;
		// The identity check keeps a late dismissal of an older dialog from clearing a newer
		// preview.
		dialog.setOnDismissListener(closed -> { if (previewWindow == dialog) { previewWindow = null; preview = null; }});
		panel.hud.matchGameWindow(previewWindow);
		// For another seller the queued command checks again that the stall and player still exist
		// within 25.0, marks every price unknown so the tooltip shows the waiting text, sends
		// packet 49 with the actor id and stamps the query time.
		if (actor != panel.menus.combat.state.socketId) {
			panel.command((value, state) -> {
				MerchantState.Stall target = state.merchant.stalls.get(actor);
				PlayerScene.Player player = TradeState.player(value, actor);
				if (target == null || player == null || MerchantState.distance(value, player)
						> 25.0) return;
				Arrays.fill(target.priceKnown, false);
				state.merchant.sender.send(MerchantState.packet(49).u32(actor).toByteArray());
				target.previewAt = state.merchant.previewQuery = WorldCombat.time();
			});
		}
	}

	void closeOwn(int actor) {
		MerchantState merchant = panel.state;
		// The own stall is closed only in phase 3, with no peer, nothing pending and no uncertain
		// state.
		if (actor != panel.menus.combat.state.socketId || merchant.phase != MerchantState.LIVE || merchant.peer >= 0
				|| merchant.pending != 0 || merchant.uncertain) return;
		// The captured epoch is compared again inside the command, so a close queued before the
		// merchant state changed is dropped.
		int epoch = merchant.epoch;
		panel.command((value, state) -> {
			MerchantState target = state.merchant;
			if (value.socketId == actor && target.epoch == epoch && target.phase == MerchantState.LIVE
					&& target.peer < 0 && target.pending == 0 && !target.uncertain) target.close(
					WorldCombat.time());
		});
	}

	/**
	 * whisper means the second button: on the own stall it closes the stall, on another stall it
	 * opens a whisper to the owner when a name is known. Otherwise the own stall toggles the panel
	 * and another stall queues a look, unless stats are busy or the genie is running.
	 */
	void activate(int actor, boolean whisper) {
		if (whisper) {
			if (actor == panel.menus.combat.state.socketId) { closeOwn(actor); return; }
			PlayerScene.Player player = TradeState.player(panel.menus.combat.state, actor);
			if (player != null && player.name != null && !player.name.isEmpty())
				panel.menus.whispers.show(WireNames.display(player.name));
			return;
		}
		if (actor == panel.menus.combat.state.socketId) { panel.toggle(); return; }
		NativeWorld.stopAutoRun();
		panel.command((value, state) -> { if (!state.statBusy() && !state.genie.running())
			state.merchant.look(value, actor, WorldCombat.time()); });
	}

	void dispose() {
		closePreview();
		for (Sign sign : signs.values()) { NativeWorld.removeWorldCard(sign.cardKey); sign.popup.dismiss(); }
		signs.clear();
		// An empty actor list and a released hold return the native side to its idle state.
		NativeWorld.merchantActors(new int[0]);
		NativeWorld.commerceHold(false);
	}

	/**
	 * Merchant card view. upload renders it offscreen into a bitmap, and onTouchEvent turns
	 * touches into the same action codes used by the native hit zones.
	 */
	final class Sign extends View {
		final int id, cardKey;
		final LiveCanvas normalUi, premiumUi;
		LiveCanvas live;
		final PopupWindow popup;
		MerchantState.Stall stall;
		/**
		 * Hash of the inputs to the last upload; together with uploaded it lets upload skip
		 * unchanged redraws.
		 */
		int uploadHash;
		boolean uploaded;
		float downX, downY;
		/**
		 * whisperDown chooses the pressed style for the second button rather than for Open.
		 */
		boolean moved, whisperDown;
		int downAction;

		Sign(int actor) {
			super(panel.menus.activity);
			id = actor;
			// Same key rule that update uses to decode takeWorldCard events.
			cardKey = actor == panel.menus.combat.state.socketId ? SELF_CARD : actor + 1;
			normalUi = new LiveCanvas(panel.menus.activity, "current-merchant-sign").watch(this);
			premiumUi = new LiveCanvas(panel.menus.activity, "current-merchant-sign-premium")
				.watch(this);
			live = normalUi;
			popup = new PopupWindow(this, 1, 1, false);
			popup.setClippingEnabled(true);
			popup.setTouchable(true);
			setContentDescription("Merchant / Whisper " + actor);
		}

		/**
		 * Draws in a 180-wide design space that is 86 tall, or 135 when premium: owner name 0..18,
		 * buttons 18..40, stand art at 39, a second stand row at 88 when premium, then the item
		 * slots.
		 */
		@Override protected void onDraw(Canvas canvas) {
			live = stall.premium ? premiumUi : normalUi;
			canvas.save();
			canvas.scale(getWidth() / 180f, getHeight() / (stall.premium ? 135f : 86f));
			String owner = ownerName();
			live.draw(canvas, "owner-name", new RectF(0, 0, 180, 18), owner, "", value -> {
				Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
				paint.setColor(0xffffffaa);
				paint.setTextSize(12f);
				paint.setTypeface(Typeface.SERIF);
				paint.setTextAlign(Paint.Align.CENTER);
				paint.setShadowLayer(2f, 0, 1f, 0xff000000);
				value.drawText(owner, 90f, 13f, paint);
			});
			CommerceCanvas.button(live, panel.hud, canvas, "open", "Open", new RectF(0, 18, 90, 40),
				isPressed() && !whisperDown);
			// The own sign draws the close widget instead of Whisper, showing an ellipsis in phase
			// 6.
			if (own()) ownClose.render(canvas, (value, widget) -> {
				if (!widget.uid.equals("close")) return false;
				ownClose.drawValue(canvas, "close", panel.state.phase == MerchantState.CLOSING ? "…"
						   : ownClose.text("close"), isPressed() && whisperDown ? "pressed" : "");
				return true;
			});
			else CommerceCanvas.button(live, panel.hud, canvas, "whisper", "Whisper",
					new RectF(90, 18, 180, 40), isPressed() && whisperDown);
			panel.art.bind(live, "stand", 1f, 1f, 0f, 39f);
			canvas.save();
			canvas.translate(0f, 39f);
			panel.art.draw(canvas, panel.art.layout("stand"), -1, -1, false);
			canvas.restore();
			if (stall.premium) {
				panel.art.bind(live, "stand", 1f, 1f, 0f, 88f, "source2");
				canvas.save();
				canvas.translate(0f, 88f);
				panel.art.draw(canvas, panel.art.layout("stand"), -1, -1, false);
				canvas.restore();
			}
			// Normal stalls show four slots, premium stalls eight, filled row by row through
			// itemRect.
			int slots = stall.premium ? 8 : 4;
			for (int slot = 0; slot < slots; slot++) {
				long item = stall.items[slot];
				RectF slotBounds = itemRect(slot);
				if (item <= 0) continue;
				live.legacy(canvas, "item-" + slot, slotBounds, value -> {
					panel.hud.item(value, item, slotBounds, 1);
					ItemCatalog.Row row = panel.menus.combat.catalog.items.get(item);
					// A positive details[8] is drawn as a "+N" label in the slot's top-right
					// corner.
					if (row != null && row.details[8] > 0) {
						panel.hud.text(value, "+" + row.details[8], slotBounds.right - 18f,
								slotBounds.top + 12f, 10f, ItemDetails.nameColor(row));
					}
				});
			}
			live.extras(canvas);
			canvas.restore();
		}

		String ownerName() {
			WorldSession.Snapshot snapshot = panel.menus.combat.state;
			PlayerScene.Player player = TradeState.player(snapshot, id);
			return WireNames.display(own() ? snapshot.name
				: player == null ? "" : player.name);
		}

		boolean own() {
			return id == panel.menus.combat.state.socketId;
		}

		RectF secondButton() {
			return own() ? ownClose.hit("close") : live.hit("whisper",
				new RectF(90, 18, 180, 40));
		}

		/**
		 * Four columns 40 units apart and rows 49 apart; slot 5 is column 1, row 1, giving (54,
		 * 96, 86, 128).
		 */
		RectF itemRect(int slot) {
			int col = slot % 4, row = slot / 4;
			return new RectF(14 + col * 40, 47 + row * 49, 46 + col * 40,
				79 + row * 49);
		}

		/**
		 * Appends five floats per zone: action, left, top, width, height. Empty rectangles add
		 * nothing, so hidden widgets get no zone.
		 */
		void hit(List<Float> values, int action, RectF bounds) {
			if (bounds.isEmpty()) return;
			values.add((float) action); values.add(bounds.left); values.add(bounds.top);
			values.add(bounds.width()); values.add(bounds.height());
		}

		void upload() {
			live = stall.premium ? premiumUi : normalUi;
			int distance = GameSettings.distance(panel.menus.activity, "merchant-distance");
			// The hash covers every input to drawing and to the zones, including the layout
			// generation and, for the own sign, the merchant phase.
			int hash = Objects.hash(ownerName(), distance,
				GameSettings.merchantSize(getContext()), stall.type, stall.premium,
				Arrays.hashCode(stall.items), live.ui.generation(), own(),
				own() ? panel.state.phase : 0);
			if (uploaded && hash == uploadHash) return;
			int baseHeight = stall.premium ? 135 : 86;
			layout(0, 0, 180, baseHeight);
			// One bitmap 180 wide holding three frames stacked vertically, for example 180 by 258
			// for a normal sign.
			Bitmap raw = Bitmap.createBitmap(180, baseHeight * 3, Bitmap.Config.ARGB_8888);
			android.graphics.Canvas canvas = new android.graphics.Canvas(raw);
			// Three stacked frames: idle, pressed, pressed on the second button.
			for (int index = 0; index < 3; index++) {
				setPressed(index > 0);
				whisperDown = index == 2;
				int state = canvas.save();
				canvas.translate(0f, index * baseHeight);
				onDraw(canvas);
				canvas.restoreToCount(state);
			}
			setPressed(false);
			int[] pixels = new int[180 * baseHeight * 3];
			raw.getPixels(pixels, 0, 180, 0, 0, 180, baseHeight * 3);
			raw.recycle();
			List<Float> values = new ArrayList<>();
			// Zone order is Open, the second button, extra close widgets on the own sign, item
			// slots and then custom widgets; the action codes match those update handles.
			hit(values, 1, live.hit("open", new RectF(0, 18, 90, 40)));
			hit(values, 2, secondButton());
			if (own()) for (UiStudio.Widget widget : ownClose.screen.widgets)
				if (ownClose.custom(widget) && widget.action == 1) hit(values, 2,
						ownClose.hit(widget.uid));
			// Slot zones use 10 + slot, which update turns back into a preview of that slot.
			for (int slot = 0; slot < (stall.premium ? 8 : 4); slot++)
				if (stall.items[slot] > 0) hit(values, 10 + slot,
						live.hit("item-" + slot, itemRect(slot)));
			// Custom widgets add zones only when visible and bound to the open or whisper action.
			for (UiStudio.Widget widget : live.screen().widgets) {
				if (!widget.uid.startsWith("custom.") || !live.visible(widget.uid)) continue;
				String actionName = widget.source.optString("action");
				if (!actionName.equals("open") && !actionName.equals("whisper")) continue;
				hit(values, actionName.equals("open") ? 1 : 2, live.hit(widget.uid,
					new RectF()));
			}
			float[] zones = new float[values.size()];
			for (int index = 0; index < zones.length; index++) zones[index] = values.get(index);
			// The merchant size setting is a percentage; at 100 the card is 150 wide and 72 tall,
			// or 113 when premium, with -42 as the next parameter for a normal sign.
			float worldScale = GameSettings.merchantSize(getContext()) / 100f;
			float cardHeight = (stall.premium ? 113 : 72) * worldScale;
			// The own stall is passed as -1, the same convention as in merchantActors.
			NativeWorld.worldCard(cardKey, id == panel.menus.combat.state.socketId ? -1 : id,
				new float[]{0, 0, 0, 150 * worldScale, cardHeight, -cardHeight + 30,
					distance}, 180, baseHeight * 3, 3, pixels, zones);
			uploadHash = hash;
			uploaded = true;
		}

		/**
		 * Converts view coordinates to design space; a custom widget's action takes priority over
		 * the built-in whisper rectangle.
		 */
		boolean whisperHit(float x, float y) {
			float localX = x * 180f / getWidth(), localY = y * (stall.premium ? 135f : 86f)
				/ getHeight();
			String action = CommerceCanvas.action(live, localX, localY);
			if (!action.isEmpty()) return action.equals("whisper");
			return live.hit("whisper", new RectF(90, 18, 180, 40)).contains(localX, localY);
		}

		/**
		 * Priority order: a custom widget's action (names other than open and whisper give 0),
		 * then item slots, then the second button or own close widgets, then Open; 0 means nothing
		 * was hit.
		 */
		int actionAt(float x, float y) {
			float localX = x * 180f / getWidth(), localY = y * (stall.premium ? 135f : 86f)
				/ getHeight();
			String custom = CommerceCanvas.action(live, localX, localY);
			if (!custom.isEmpty()) return custom.equals("whisper") ? 2
					: custom.equals("open") ? 1 : 0;
			for (int slot = 0; slot < (stall.premium ? 8 : 4); slot++)
				if (stall.items[slot] > 0 && live.hit("item-" + slot, itemRect(slot))
						.contains(localX, localY)) return 10 + slot;
			if (secondButton().contains(localX, localY) || own()
					&& ownClose.extraHit(localX, localY) == 1) return 2;
			if (live.hit("open", new RectF(0, 18, 90, 40)).contains(localX, localY)) return 1;
			return 0;
		}

		@Override public boolean onTouchEvent(MotionEvent event) {
			if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
				downX = event.getX(); downY = event.getY();
				downAction = actionAt(downX, downY);
				whisperDown = downAction == 2;
				moved = false; setPressed(true); return true;
			}
			if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
				// Moving more than 12 pixels in combined x and y distance turns the gesture into a
				// drag that fires nothing.
				moved |= Math.abs(event.getX() - downX) + Math.abs(event.getY() - downY) > 12f;
				return true;
			}
			if (event.getActionMasked() == MotionEvent.ACTION_UP) {
				setPressed(false);
				// An action fires only if the finger lifts on the same action it went down on.
				if (!moved && downAction == actionAt(event.getX(), event.getY())) {
					if (downAction >= 10) preview(id, downAction - 10);
					else if (downAction > 0) activate(id, downAction == 2);
				}
				return true;
			}
			// Cancel and any other event abort the gesture.
			moved = true; setPressed(false); return true;
		}
	}

	/**
	 * Tooltip view for one stall slot; scroll is passed to the tooltip on each draw and takes the
	 * value the tooltip returns.
	 */
	final class Preview extends View {
		final int actor, slot;
		final long itemId;
		final RectF action = new RectF(), close = new RectF();
		int scroll;
		float downY;

		Preview(int seller, int index, long id) {
			super(panel.menus.activity);
			actor = seller; slot = index; itemId = id;
			panel.hud.studio.watch(this);
		}

		@Override protected void onDraw(Canvas canvas) {
			canvas.save();
			// Draws in a 260-wide design space scaled to the dialog width.
			float scale = getWidth() / 260f;
			canvas.scale(scale, scale);
			// Stall and entry state is read while holding panel.ui's monitor.
			synchronized (panel.ui) {
				MerchantState.Stall stall = panel.state.stalls.get(actor);
				WorldSession.Item proto = new WorldSession.Item(); proto.id = itemId; proto.count = 1;
				// For the own stall, the real inventory item is used when the matching entry still
				// holds the same item id, so its own details appear.
				boolean inventorySlot = actor == panel.menus.combat.state.socketId
					&& panel.state.entries[slot].item.id == itemId;
				WorldSession.Item item = inventorySlot ? panel.state.entries[slot].item.copy() : proto;
				InventoryTooltip tooltip = new InventoryTooltip(panel.hud, item,
					panel.menus.combat.state);
				// Other sellers' items show no per-copy durability or use counts.
				if (!inventorySlot) tooltip.lines.removeIf(line -> line.text.startsWith("Durability")
					|| line.text.startsWith("Remaining uses"));
				// Own entries use the local price; others only once the queried price is known.
				String price = inventorySlot ? "Birim: "
					+ NpcTradePrices.money(panel.state.entries[slot].price,
					panel.state.entries[slot].kc ? "KC" : "Noah") : stall != null
					&& stall.priceKnown[slot] ? "Birim: "
					+ NpcTradePrices.money(stall.prices[slot], stall.kc[slot] ? "KC" : "Noah")
					: "Fiyat bekleniyor…";
				// The price line is inserted at the top of the tooltip.
				tooltip.lines.add(0, new ItemDetails.Line(price, -10406));
				RectF bounds = new RectF(0, 0, 260f, getHeight() / scale);
				scroll = tooltip.draw(canvas, bounds, scroll, action, close, null);
			}
			canvas.restore();
		}

		@Override public boolean onTouchEvent(MotionEvent event) {
			float scale = getWidth() / 260f;
			float x = event.getX() / scale, y = event.getY() / scale;
			if (event.getActionMasked() == MotionEvent.ACTION_DOWN) { downY = y; return true; }
			if (event.getActionMasked() == MotionEvent.ACTION_UP) {
				// A tap that moves under 8 units vertically on the close rectangle closes the
				// dialog. Otherwise the drag scrolls one step per 17 units, never below 0: an
				// upward drag of 40 units adds round(2.35) = 2.
				if (Math.abs(y - downY) < 8f && close.contains(x, y)) closePreview();
				else { scroll = Math.max(0, scroll + Math.round((downY - y) / 17f)); invalidate(); }
			}
			return true;
		}
	}

}
