/*
 * Shows a side panel for exchanging the selected inventory item: it lays out a designed template
 * at the page's right edge, draws the item's preview and a scrollable five-column grid of rewards,
 * and turns taps into view, exchange or cancel requests. show must run first, because it saves the
 * selected slot, item id and inventory revision and asks for a preview; draw and every later
 * request use those saved values. drawRewards refills cells on each frame, and touch reads that
 * map to pick a reward, so only cells drawn in the last frame can be picked.
 */
package org.bellaza.preview;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;

import java.util.LinkedHashMap;
import java.util.Map;

/** Exchange detail panel for the selected inventory item. */
final class InventoryExchangePanel {
  final InventoryPanel inventory;
  final GameMenus owner;
  final CombatHud hud;
  final RightExchange model;
  final InventoryStudio design;

  final RectF frame = new RectF();
  final RectF exchange = new RectF();
  final RectF cancel = new RectF();
  final RectF view = new RectF();
  final RectF grid = new RectF();
  /**
   * Visible reward cells keyed by reward id, so two rewards with the same id share one entry and
   * the later rectangle wins.
   */
  final Map<Long, RectF> cells = new LinkedHashMap<>();
  boolean open;
  /**
   * Vertical pixel offset into the reward grid; drawRewards clamps it to the content height on
   * every draw.
   */
  int scroll;
  long id;
  int slot;
  int inventoryRevision;
  /**
   * Picked reward id, 0 meaning none; a type 1 preview with nothing picked keeps the exchange
   * button dimmed.
   */
  long chosen;

  /**
   * Button index from ACTION_DOWN (0 view, 1 exchange, 2 cancel) or -1; a tap fires only when
   * ACTION_UP hits the same index.
   */
  int pressed = -1;

  boolean moved;

  float downX;

  float downY;

  InventoryExchangePanel(InventoryPanel inventory) {
    this.inventory = inventory;
    owner = inventory.owner;
    hud = inventory.hud;
    model = owner.session.exchange;
    design = new InventoryStudio(hud.studio, "inventory-exchange");
  }

  void show() {
    WorldSession.Snapshot state = owner.combat.state;
    slot = inventory.selected;
    id = inventory.selectedId;
    // The saved revision goes to RightExchange.valid when drawing and to every request, so later
    // inventory changes don't move the panel off the state it was opened on.
    inventoryRevision = state.inventoryRevision;
    chosen = 0;
    scroll = 0;
    open = true;
    owner.actions.rightView(slot, id, inventoryRevision);
  }

  void draw(Canvas canvas) {
    float w = inventory.page.width, h = inventory.page.height;
    // A fixed 310-pixel-wide column, running from 318 to 8 pixels short of the right edge and from
    // y 52 down to 10 above the bottom.
    frame.set(w - 318, 52, w - 8, h - 10);
    design.flexible(
        frame.left, frame.top, frame.width(), frame.height());
    RightExchange.Preview preview = model.preview(id);
    grid.set(design.rect("grid"));
    // The template is laid out for design.screen height, and only the grid's bottom takes up the
    // difference: a 600-high frame on a 500-high template gives the grid 100 more.
    grid.bottom += frame.height() - design.screen.height;
    view.set(design.hit("view"));
    exchange.set(design.hit("exchange"));
    cancel.set(design.hit("cancel"));
    // Returning true means the shape was drawn here; false leaves it to the template's own
    // drawing.
    design.render(canvas, (surface, shape) -> {
      String name = shape.uid;
      if (design.custom(shape)) return false;
      if (name.equals("frame")) {
        design.image(surface, name, frame);
        return true;
      }
      if (name.equals("icon")) {
        hud.item(surface, id, design.rect(name), 0);
        return true;
      }

      if (name.equals("name")) {
        design.draw(surface, name,
            "", "name", owner.combat.catalog.items.name(id));
        return true;
      }

      if (name.equals("kind")) {
        String text =
            preview == null ? "İçerik bekleniyor"
                : preview.type == 1 ? "Bir item seç"
                    : preview.type == 3 ? "Premium / hesap içeriği"
                        : preview.type == 6 ? "Genie süresi + içerik"
                            : "Tüm içerik";
        design.draw(surface, name, "", "kind",
            text);
        return true;
      }

      if (name.equals("grid")) {
        drawRewards(surface, preview);
        return true;
      }

      // Template cells are suppressed because drawRewards draws one per reward.
      if (name.equals("cell")) return true;

      if (name.equals("message")) {
        String text = model.message();
        // Once a reward is picked and no request is running, its name replaces the model's
        // message.
        if (chosen != 0 && !model.busy())
          text = owner.combat.catalog.items.name(chosen);
        design.draw(surface, name,
            "", "message", text);
        return true;
      }
      if (name.equals("view") || name.equals("exchange")
          || name.equals("cancel")) {
        int part = name.equals("view")
            ? 0
            : name.equals("exchange") ? 1 : 2;
        design.draw(surface, name,
            pressed == part && !moved
                ? "pressed"
                : "");
        // Dims exchange when there is no preview yet, a type 1 preview has nothing picked, a
        // request is running, or the saved slot, id and revision no longer pass
        // RightExchange.valid.
        if (part == 1
            && (preview == null || (preview.type == 1 && chosen == 0)
                || model.busy()
                || !RightExchange.valid(owner.combat.state, slot, id,
                    inventoryRevision))) {
          hud.p.setColor(0x99000000);
          surface.drawRect(exchange, hud.p);
        }
        return true;
      }
      return false;
    });
  }

  void drawRewards(Canvas c, RightExchange.Preview preview) {
    cells.clear();
    int save = c.save();
    c.clipRect(grid);
    if (preview != null) {
      // Rows of five rounded up, 51 pixels each: 12 rewards give 3 rows, or 153 pixels, so in a
      // 100-high grid scroll is clamped to 0 to 53.
      int rows = (preview.rewards.size() + 4) / 5;
      scroll = Math.max(0, Math.min(scroll, Math.max(0, rows * 51 - (int) grid.height())));
      for (int i = 0; i < preview.rewards.size(); i++) {
        RightExchange.Reward reward = preview.rewards.get(i);
        // Cells sit 55 pixels apart across and 51 down; each is 47 square, with the icon inset by
        // 3.
        float x = grid.left + (i % 5) * 55, y = grid.top + (i / 5) * 51 - scroll;
        RectF r = new RectF(x, y, x + 47, y + 47);
        design.image(c, "cell", r);
        hud.item(c, reward.id, new RectF(x + 3, y + 3, x + 44, y + 44), 0);
        // Only cells that overlap the clipped grid become hittable, so rewards scrolled out of
        // view can't be picked.
        if (r.bottom > grid.top && r.top < grid.bottom) cells.put(reward.id, r);
        if (chosen == reward.id) {
          hud.p.setColor(0x334dd5ff);
          c.drawRect(r, hud.p);
          hud.p.setStyle(Paint.Style.STROKE);
          hud.p.setStrokeWidth(2);
          hud.p.setColor(0xff8fe9ff);
          c.drawRect(x + 1, y + 1, x + 46, y + 46, hud.p);
          hud.p.setStyle(Paint.Style.FILL);
          hud.text(c, "✓", x + 29, y + 17, 17, 0xffffffff);
        }
      }
      if (preview.rewards.isEmpty())
        hud.source.label(c,
            preview.type == 6
                ? "Genie süresi hesaba eklenir"
                : preview.type == 3 ? "Premium hesaba tanımlanır"
                    : "Sunucu item içeriği bildirmedi",
            grid, 12, 0xffe9dfc7);
    }
    c.restoreToCount(save);
  }

  int hit(float x, float y) {
    // Template extra hit areas 1 to 3 map to buttons 0 to 2 and are checked before the stored
    // button rectangles.
    int extra = design.extraHit(x, y);
    if (extra >= 1 && extra <= 3) return extra - 1;
    if (view.contains(x, y)) return 0;
    if (exchange.contains(x, y)) return 1;
    if (cancel.contains(x, y)) return 2;
    return -1;
  }

  boolean touch(MotionEvent event, float x, float y) {
    if (!open) return false;
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        downX = x;
        downY = y;
        moved = false;
        pressed = hit(x, y);
        break;
      case MotionEvent.ACTION_MOVE:
        // A drag counts once the Manhattan distance from the down point passes 7 pixels; after
        // that no button fires on release.
        if (Math.abs(x - downX) + Math.abs(y - downY) > 7) moved = true;
        if (moved && grid.contains(downX, downY)) {
          // Only drags that began in the grid scroll it; resetting downY makes each move add just
          // its own delta, and moving the finger up increases scroll.
          scroll += Math.round(downY - y);
          downY = y;
        }
        break;
      case MotionEvent.ACTION_CANCEL:
      // A second pointer or a cancel voids the tap in progress.
      case MotionEvent.ACTION_POINTER_DOWN:
        moved = true;
        pressed = -1;
        break;
      case MotionEvent.ACTION_UP:
        if (!moved) {
          int hit = hit(x, y);
          if (hit == pressed && hit >= 0) {
            if (hit == 2) {
              open = false;
              inventory.selected = -1;
            } else if (hit == 0 && !model.busy()) {
              WorldSession.Snapshot state = owner.combat.state;
              // Refreshes only while slots 14 to 41 still hold the same item id in the saved slot;
              // the newest revision is then saved and sent.
              if (slot >= 14 && slot < 42 && state.items[slot] != null && state.items[slot].id == id) {
                inventoryRevision = state.inventoryRevision;
                owner.actions.rightView(slot, id, inventoryRevision);
              }
            } else if (hit == 1) owner.actions.rightExchange(slot, id, inventoryRevision, chosen);
          } else if (grid.contains(x, y) && grid.contains(downX, downY)) {
            for (Map.Entry<Long, RectF> entry : cells.entrySet())
              if (entry.getValue().contains(x, y) && entry.getValue().contains(downX, downY)) {
                chosen = entry.getKey();
                break;
              }
          }
        }
        pressed = -1;
        break;
    }
    inventory.page.invalidate();
    // Returns true for every event while open, and requests a page redraw after each one.
    return true;
  }
}
