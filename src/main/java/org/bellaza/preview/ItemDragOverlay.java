/*
 * Draws the icon of a dragged item inside a non-touchable popup window sized to the activity's
 * decor view, so it floats above the activity's other windows. update converts pointer coordinates
 * from a 1024-wide design space to screen pixels, reloads the icon when the item changes, shows or
 * re-anchors the popup and schedules a redraw. onDraw lays out the "inventory-drag" screen around
 * that point and paints the cached bitmap into its "icon" widget. An item id of 0 means nothing is
 * dragged, and close returns to that state.
 */
package org.bellaza.preview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.IBinder;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

/** Full-screen overlay drawing the dragged item's icon. */
final class ItemDragOverlay extends View {
    final CombatHud hud;
    final InventoryStudio design;
    /**
     * When true, icons come from hud.icon with the id cast to int instead of hud.itemIcon.
     */
    final boolean binding;
    final Activity activity;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final PopupWindow window;
    final RectF bounds = new RectF();
    /**
     * Scratch arrays for getLocationOnScreen, reused on every update and frame.
     */
    final int[] ownerLocation = new int[2];
    final int[] rootLocation = new int[2];
    final int[] overlayLocation = new int[2];
    long id;
    /**
     * px and py hold the pointer in screen pixels; the size and offset fields are the icon widget
     * box times the current scale.
     */
    Bitmap icon; float size, sizeY, offsetX, offsetY, px, py;
    /**
     * ownerToken lets update notice when the owning window changes; windowLayouts counts each time
     * the popup is shown.
     */
    IBinder ownerToken; int windowLayouts;

    ItemDragOverlay(Activity activity, CombatHud hud) { this(activity, hud, false); }
    ItemDragOverlay(Activity activity, CombatHud hud, boolean binding) {
        super(activity);
        this.binding = binding;
        this.activity = activity;
        this.hud = hud;
        design = new InventoryStudio(hud.studio, "inventory-drag");
        hud.studio.watch(this);
        // Created at 1x1 and resized to the decor view when shown; touches pass through, and
        // clipping is off so the popup may be placed at negative offsets.
        window = new PopupWindow(this, 1, 1, false);
        window.setTouchable(false);
        window.setClippingEnabled(false);
        window.setWindowLayoutType(WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL);
    }

    void update(long itemId, float x, float y) {
        update(itemId, x, y, null);
    }

    void update(long itemId, float x, float y, View owner) {
        if (itemId == 0L) { close(); return; }
        View decor = activity.getWindow().getDecorView();
        if (owner == null) owner = decor;
        // A popup cannot be shown without a window token, so the call is dropped and leaves state
        // unchanged.
        if (activity.isFinishing() || owner.getWindowToken() == null) return;
        // Dismissing on an owner change makes the block below show the popup again against the new
        // token.
        if (window.isShowing() && ownerToken != owner.getWindowToken()) window.dismiss();
        // The icon is fetched only for a new id or after close cleared it.
        if (id != itemId || icon == null) icon = binding ? hud.icon((int) itemId) : hud.itemIcon(itemId);
        id = itemId;
        // Design space is 1024 wide: a 2048-pixel decor view gives scale 2.0.
        float scale = decor.getWidth() / 1024f;
        float[] box = hud.studio.screen("inventory-drag").widget("icon").box;
        size = box[2] * scale; sizeY = box[3] * scale;
        offsetX = box[0] * scale; offsetY = box[1] * scale;
        decor.getLocationOnScreen(rootLocation);
        px = rootLocation[0] + x * scale;
        // y uses its own ratio, decor height over hud.drawHeight, which is floored at 1 to avoid
        // dividing by zero: height 1200, drawHeight 600 and y 300 give 600 plus the root's screen
        // y.
        py = rootLocation[1] + y * decor.getHeight() / Math.max(1, hud.drawHeight);
        if (!window.isShowing()) {
            ownerToken = owner.getWindowToken();
            window.setWidth(decor.getWidth());
            window.setHeight(decor.getHeight());
            owner.getRootView().getLocationOnScreen(ownerLocation);
            // Offset by the negated screen position of the owner's root view.
            window.showAtLocation(owner, Gravity.TOP | Gravity.LEFT, -ownerLocation[0], -ownerLocation[1]);
            windowLayouts++;
        }
        postInvalidateOnAnimation();
    }

    @Override protected void onDraw(Canvas canvas) {
        if (id == 0L) return;
        getLocationOnScreen(overlayLocation);
        float scale = activity.getWindow().getDecorView().getWidth() / 1024f;
        // Converts back to overlay-local pixels using where the popup actually landed on screen.
        float localX = px - overlayLocation[0];
        float localY = py - overlayLocation[1];
        RectF iconBounds = design.screen.bounds("icon", design.screen.width, design.screen.height);
        // Positions the whole design so its origin sits half a scaled icon up and left of the
        // pointer.
        design.at(localX - iconBounds.width() * scale / 2f, localY - iconBounds.height() * scale / 2f,
                design.screen.width * scale, design.screen.height * scale);
        design.render(canvas, (host, widget) -> {
            // Only the icon widget is drawn here; other widgets return false and are left to
            // render.
            if (!widget.uid.equals("icon")) return false;
            bounds.set(design.rect("icon"));
            Bitmap current = this.icon;
            if (current != null) host.drawBitmap(current, null, bounds, paint);
            return true;
        });
    }

    /**
     * Clearing icon forces update to fetch it again next time.
     */
    void close() { id = 0L; icon = null; window.dismiss(); }
}
