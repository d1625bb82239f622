/*
 * Pop-up view hanging off the left edge of the inventory page that draws the part of the page's
 * layer lying left of the page and hands its touches back to the page. show sizes and places the
 * window; while the panel is expanded, the view keeps redrawing itself on a timer.
 */
package org.bellaza.preview;

import android.graphics.Canvas;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

/**
 * Fold-out popup left of the inventory page. It draws the inventory's cospre
 * layer and forwards its touches to the page.
 */
final class InventoryFoldout extends View {
  final InventoryPanel panel;
  final GameMenus.Page page;
  final PopupWindow window;
  final int[] here = new int[2];
  final int[] there = new int[2];

  InventoryFoldout(InventoryPanel panel) {
    super(panel.owner.activity);
    this.panel = panel;
    page = panel.page;
    // Starts at 1 by 1; show sets the real size.
    window = new PopupWindow(this, 1, 1, false);
    window.setAnimationStyle(0);
    window.setOutsideTouchable(false);
    window.setClippingEnabled(false);
    window.setSplitTouchEnabled(true);
    panel.hud.studio.watch(this);
  }

  void show() {
    float scaleX = page.getWidth() / page.width;
    // Converts 210 page units to pixels with the page's horizontal scale.
    window.setWidth(Math.round(210f * scaleX));
    window.setHeight(page.getHeight());
    // Negative offsets put the window's right edge on the page's left edge and its top level with
    // the page's top.
    window.showAsDropDown(page, -window.getWidth(), -page.getHeight(),
        Gravity.LEFT);
    invalidate();
  }

  void close() {
    window.dismiss();
  }

  @Override protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (!panel.expanded) return;
    canvas.save();
    canvas.scale(page.getWidth() / page.width, page.getHeight() / page.height);
    // Shifting by 210 units makes page coordinates from -210 to 0 land inside this view.
    canvas.translate(210f, 0f);
    synchronized (panel.owner.combat) { panel.drawCospre(canvas, panel.owner.combat.state); }
    canvas.restore();
    postInvalidateDelayed(panel.animated ? 33 : 150);
  }

  @Override public boolean onTouchEvent(MotionEvent event) {
    getLocationOnScreen(here);
    page.getLocationOnScreen(there);
    MotionEvent mapped = MotionEvent.obtain(event);
    // Offsets by the screen distance between the two views, turning popup coordinates into page
    // coordinates.
    mapped.offsetLocation(here[0] - there[0], here[1] - there[1]);
    try { return page.dispatchTouchEvent(mapped); }
    finally { mapped.recycle(); invalidate(); }
  }
}
