/*
 * Draws and runs an in-game store as a floating dialog whose content is laid out in a fixed 880 by
 * 434 design space and scaled to fit the window. Each onDraw pass rebuilds the hit rectangles for
 * controls, category tabs, buy buttons and item icons. onTouchEvent then tests later taps against
 * the rectangles from the most recent frame. Category, search text, page and tab scroll are kept
 * here and passed to store.tabs and store.list on every draw, which also clamps page and
 * tabScroll. A purchase goes through the amount overlay, whose callback hands the chosen quantity
 * to menus.actions.storeBuy.
 */
package org.bellaza.preview;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class PowerStorePanel extends View {
    static final float WIDTH = 880, HEIGHT = 434;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final UiStudioPanel studio;
    final LiveCanvas live;
    final GameMenus menus;
    final CombatHud hud;
    final Activity activity;
    final PowerStore store;
    final NpcAmount amount;
    final Bitmap art;
    /**
     * Touches can push page and tabScroll past their range; onDraw clamps both before using them.
     */
    int page, tabScroll, tipScroll, quantity = 1;
    /**
     * Holds the id of the last tapped tab; it starts at -1 and is sent to store.list unchanged.
     */
    long category = -1;
    String search = "";
    Dialog window, searchDialog;
    PowerStore.Product confirm;

    /**
     * These fields, together with downX and downY, describe the current gesture. A tap counts only
     * when moved stays false and both the down and up points fall inside the same rectangle.
     */
    boolean moved, pressed;
    float downX, downY;
    final RectF tipClose = new RectF(), tipAction = new RectF();
    final Map<String,RectF> controls = new LinkedHashMap<>();
    /**
     * These maps are rebuilt on every draw, and LinkedHashMap keeps draw order, so when rectangles
     * overlap the first one drawn wins during hit-testing.
     */
    final Map<Long,RectF> buys = new LinkedHashMap<>(), icons = new LinkedHashMap<>(), tabs = new LinkedHashMap<>();
    InventoryTooltip tooltip;

    PowerStorePanel(GameMenus menus) {
        super(menus.activity);
        this.menus = menus;
        hud = menus.hud;
        activity = menus.activity;
        store = menus.session.store;
        studio = new UiStudioPanel(hud.studio, "store-original");
        live = new LiveCanvas(activity, "store-original").watch(this);
        amount = new NpcAmount(hud, new NpcUiSource(activity), true);
        // A missing or unreadable art asset leaves art null; image() then draws nothing, and the
        // panel still shows its labels.
        Bitmap loaded = null;
        try (InputStream stream = PatchAssets.open(activity, "live/ui/social/pus-art.png")) {
            loaded = BitmapFactory.decodeStream(stream);
        } catch (Exception ignored) { }
        art = loaded;
    }

    /**
     * Works as open or close: a call while window is set closes the store. Opening closes other
     * menus and detaches this view from any earlier parent, because setContentView needs a view
     * with no parent.
     */
    void toggle() {
        if (window != null) { close(); return; }
        menus.close();
        menus.whispers.hide();
        if (getParent() instanceof ViewGroup) ((ViewGroup)getParent()).removeView(this);
        window = new Dialog(activity);
        window.requestWindowFeature(Window.FEATURE_NO_TITLE);
        window.setContentView(this);
        // Not-focusable plus not-touch-modal lets touches outside the dialog reach the game window
        // behind it. Split touch lets separate pointers go to separate windows.
        window.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_SPLIT_TOUCH);
        // Clearing window here ends the 200 ms redraw loop in onDraw and lets the next toggle
        // build a new dialog.
        window.setOnDismissListener(dialog -> { window = null; confirm = null; tooltip = null; });
        window.show();
        Window surface = window.getWindow();
        surface.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        surface.setBackgroundDrawableResource(android.R.color.transparent);
        surface.setGravity(Gravity.TOP | Gravity.LEFT);
        // Position and size are given on a 1024-wide reference. With a 2048-pixel decor view,
        // scale is 2, so the dialog is 1760 by 868 at (144, 190).
        float scale = activity.getWindow().getDecorView().getWidth() / 1024f;
        WindowManager.LayoutParams layout = surface.getAttributes();
        layout.x = Math.round(72 * scale);
        layout.y = Math.round(95 * scale);
        layout.width = Math.round(WIDTH * scale);
        layout.height = Math.round(HEIGHT * scale);
        surface.setAttributes(layout);
        hud.matchGameWindow(window);
        menus.actions.storeOpen();
    }

    /**
     * Each part is dismissed only if it exists, so close works even when the dialog or search box
     * was never shown; the dismiss listener then clears window.
     */
    void close() {
        amount.close();
        if (searchDialog != null) searchDialog.dismiss();
        if (window != null) window.dismiss();
    }

    void image(Canvas canvas, Rect source, RectF target) {
        if (art != null) { paint.setColor(0xffffffff); canvas.drawBitmap(art, source, target, paint); }
    }

    /**
     * The pressed art is also used while a press that started inside bounds has not become a drag.
     */
    void button(Canvas canvas, String text, RectF bounds, boolean selected) {
        Rect source = selected || (pressed && !moved && bounds.contains(downX, downY))
                ? new Rect(18,142,188,164) : new Rect(18,177,188,199);
        image(canvas, source, bounds);
        hud.source.label(canvas, text, bounds, 13, selected ? 0xffffdf72 : 0xffeee7cf);
    }

    void label(Canvas canvas, String text, RectF bounds, float size, int color) {
        hud.source.label(canvas, text, bounds, size, color);
    }

    void value(Canvas canvas, String uid, String text) {
        studio.draw(canvas, uid, "", "value", text);
    }

    /**
     * Records the layout bounds so touched() can hit-test this uid. An empty layout rectangle is
     * not recorded, so that control can never be tapped.
     */
    void control(Canvas canvas, String uid, String text, boolean selected) {
        RectF bounds = studio.hit(uid);
        if(!bounds.isEmpty()) controls.put(uid,bounds);
        studio.variant(canvas,uid,"",selected?"selected":pressed&&!moved&&studio.hit(uid).contains(downX,downY)?"pressed":""
                ,"value",text);
    }

    /**
     * Both the up and down points must lie inside, so a press that starts elsewhere and is
     * released on a control does nothing.
     */
    boolean touched(String uid,float x,float y){
        RectF bounds=controls.get(uid);
        return bounds!=null&&bounds.contains(x,y)&&bounds.contains(downX,downY);
    }

    @Override protected void onDraw(Canvas canvas) {
        canvas.save();
        // Maps design units to pixels; onTouchEvent applies the inverse scaling to incoming
        // touches.
        canvas.scale(getWidth() / WIDTH, getHeight() / HEIGHT);
        studio.beginOrdered();
        // Cleared so that a control not drawn this frame, such as up and down when there are 8 or
        // fewer tabs, cannot be hit.
        controls.clear();

        for (UiStudio.Widget widget : studio.screen.widgets) {
            if (widget.uid.startsWith("frame-")) studio.draw(canvas, widget.uid, "");
        }
        studio.draw(canvas,"title","");
        // Reads balanceKnown, kc and kb under the store lock so all three come from the same store
        // state.
        synchronized (store) {
            value(canvas,"balance",store.balanceKnown
                    ? store.kc+" KC · "+store.kb+" KB" : "Bakiye yükleniyor");
        }
        control(canvas,"close","",false);
        control(canvas,"search",search.isEmpty()?"Eşya ara…":search,false);
        control(canvas,"search-go","",false);

        tabs.clear();
        List<PowerStore.Category> categories = store.tabs();
        // Keeps the window of eight tabs inside the list. With 10 categories, tabScroll is at most
        // 2, so the slots show categories 2 through 9.
        tabScroll = Math.min(tabScroll, Math.max(0, categories.size() - 8));
        for (int slot = 0; slot < 8 && tabScroll + slot < categories.size(); slot++) {
            PowerStore.Category tab = categories.get(tabScroll + slot);
            String uid="tab-"+slot;
            RectF bounds=studio.hit(uid); if(!bounds.isEmpty())tabs.put(tab.id,bounds);
            control(canvas,uid,tab.name,tab.id==category);
        }
        if (categories.size() > 8) {
            control(canvas,"up","",false);
            control(canvas,"down","",false);
        }

        List<PowerStore.Product> products = store.list(category,search,hud.combat.catalog.items);
        // Clamps page to the last page of six. With 13 products the last page index is (13-1)/6 =
        // 2; with no products it is 0.
        page = Math.min(page, Math.max(0, (products.size() - 1) / 6));
        buys.clear(); icons.clear();
        for (int slot = 0; slot < 6 && page * 6 + slot < products.size(); ++slot) {
            PowerStore.Product product = products.get(page * 6 + slot);
            String prefix="card-"+slot+"-";
            studio.draw(canvas,prefix+"frame","");
            value(canvas,prefix+"name",hud.combat.catalog.items.name(product.item));
            RectF itemPlace = studio.hit(prefix+"icon");
            if(!itemPlace.isEmpty()){icons.put(product.id,itemPlace);
                studio.paint(prefix+"icon",()->hud.item(canvas,product.item,
                        studio.rect(prefix+"icon"),1));}
            value(canvas,prefix+"quantity","Paket: "+product.quantity);
            value(canvas,prefix+"price",product.price+" "+product.currency());
            RectF purchase = studio.hit(prefix+"buy");
            if(!purchase.isEmpty())buys.put(product.id,purchase);
            control(canvas,prefix+"buy","",false);
        }
        if (products.isEmpty()) {
            value(canvas,"empty",store.loaded
                    ? "Eşleşen ürün yok" : "Mağaza yükleniyor…");
        }
        control(canvas,"prev","",false);
        control(canvas,"next","",false);
        // The page count rounds up: 13 products give (13+5)/6 = 3 pages, and an empty list still
        // shows 1.
        value(canvas,"page",(page+1)+" / "+Math.max(1,(products.size()+5)/6));
        synchronized(store) { value(canvas,"notice",store.notice); }
        studio.endOrdered(canvas);
        if(tooltip!=null&&studio.visible("tooltip")){
            RectF bounds=studio.tooltip("tooltip",tooltip.height(studio.rect("tooltip").height()),false);
            tipScroll=tooltip.draw(canvas,bounds,tipScroll,tipAction,tipClose,null);
        }
        // The amount overlay is drawn shifted by (84, -100); onTouchEvent applies the opposite
        // offset when it hit-tests the overlay.
        if(amount.open){canvas.save();canvas.translate(84,-100);amount.draw(canvas);canvas.restore();}
        canvas.restore();
        // Redraws every 200 ms while the dialog is open, so balance, notice and products pick up
        // store changes without waiting for a touch.
        if(window!=null)postInvalidateDelayed(200);
    }

    /**
     * Allows only one search dialog at a time. Submitting trims the text, returns to the first
     * page and redraws; cancelling only clears the reference.
     */
    void search(){
        if(searchDialog!=null) return;
        searchDialog=new NpcTextDialog(activity,hud,"Mağazada ara",search,
                80,false,value->{
            search=value.trim(); searchDialog=null; page=0; invalidate();
        }, ()->searchDialog=null);
        searchDialog.show();
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        // Converts pixels into design units so the touch can be compared directly with the
        // rectangles recorded in onDraw.
        float touchX = event.getX() * WIDTH / getWidth();
        float touchY = event.getY() * HEIGHT / getHeight();
        // While the amount overlay is open it receives every event, and the panel underneath gets
        // none.
        if(amount.open){
            amount.touch(event.getActionMasked(),touchX-84,touchY+100);
            invalidate();
            return true;
        }
        if(event.getActionMasked()==MotionEvent.ACTION_DOWN){
            downX=touchX;downY=touchY;moved=false;pressed=true;invalidate();return true;
        }
        if(event.getActionMasked()==MotionEvent.ACTION_MOVE){
            // A Manhattan distance over 7 design units turns the gesture into a drag, and it stays
            // a drag until the next down event.
            moved|=Math.abs(touchX-downX)+Math.abs(touchY-downY)>7;return true;
        }
        if(event.getActionMasked()==MotionEvent.ACTION_CANCEL
                ||event.getActionMasked()==MotionEvent.ACTION_POINTER_DOWN){
            pressed=false;moved=true;invalidate();return true;
        }
        if(event.getActionMasked()!=MotionEvent.ACTION_UP) return true;
        pressed=false;
        if(moved){
            // Dragging with a tooltip open scrolls it one step per 18 units; dragging up 54 units
            // adds 3, and the value never goes below 0.
            if(tooltip!=null)tipScroll=Math.max(0,tipScroll+Math.round((downY-touchY)/18f));
            invalidate();return true;
        }
        // While a tooltip is shown, a tap only checks its close box; every other control ignores
        // taps until the tooltip is closed.
        if(tooltip!=null){
            if(tipClose.contains(touchX,touchY)) tooltip=null;
            invalidate();return true;
        }
        // When the live canvas maps both the down and up points to the same uid, both points are
        // moved to that control's center so the checks below accept the tap.
        String action=CommerceCanvas.action(this.live,touchX,touchY);
        if(!action.isEmpty()&&action.equals(CommerceCanvas.action(this.live,downX,downY))){
            RectF bounds=controls.get(action);
            if(bounds!=null){touchX=downX=bounds.centerX();touchY=downY=bounds.centerY();}
        }
        if(touched("close",touchX,touchY)){close();return true;}
        if(touched("search",touchX,touchY)||touched("search-go",touchX,touchY)){search();return true;}

        for (Map.Entry<Long,RectF> tab : tabs.entrySet()) {
            if(tab.getValue().contains(touchX,touchY)&&tab.getValue().contains(downX,downY)){
                category=tab.getKey();page=0;invalidate();return true;}
        }
        for (Map.Entry<Long,RectF> button : buys.entrySet()) {
            if (button.getValue().contains(touchX,touchY)&&button.getValue().contains(downX,downY)) {
                PowerStore.Product product;
                // Looks the product up again under the lock because the store may have changed
                // since the frame was drawn; a product that is gone only triggers a redraw.
                synchronized(store){product=store.products.get(button.getKey());}
                if(product!=null){
                    amount.input(hud.combat.catalog.items.name(product.item)+" · Paket başına "
                            +product.quantity+" adet",28,quantity->{
                        // This callback runs later, so it buys only if the same product object is
                        // still registered under that id; otherwise it sets a notice asking the
                        // player to choose again.
                        synchronized(store){if(store.products.get(product.id)!=product) store.notice="Ürün değişti; tekrar seç";
                        else menus.actions.storeBuy(product.id,quantity);}
                    });
                    amount.cost(product.price,product.currency(),true);
                }
                invalidate();return true;
            }
        }
        // Unlike the other controls, icons react to the up point alone.
        for (Map.Entry<Long,RectF> iconButton : icons.entrySet()) {
            if(iconButton.getValue().contains(touchX,touchY)){
                PowerStore.Product product;
                synchronized(store){product=store.products.get(iconButton.getKey());}
                if(product!=null){
                    WorldSession.Item item=new WorldSession.Item();item.id=product.item;
                    // Caps the pack size at Integer.MAX_VALUE before narrowing it into the int
                    // count field.
                    item.count=(int)Math.min(Integer.MAX_VALUE,product.quantity);
                    tooltip=new InventoryTooltip(hud,item,hud.combat.state);tipScroll=0;
                }
                invalidate();return true;
            }
        }
        // Next and down increase without a bound here; onDraw clamps page and tabScroll on the
        // following frame.
        if(touched("prev",touchX,touchY))page=Math.max(0,page-1);
        else if(touched("next",touchX,touchY))page++;
        else if(touched("up",touchX,touchY))tabScroll=Math.max(0,tabScroll-1);
        else if(touched("down",touchX,touchY))tabScroll++;
        invalidate();return true;
    }

    /**
     * Recycles art, so the panel must not be drawn again after this call.
     */
    void dispose() { close(); if (art != null) art.recycle(); }
}
