/*
 * Draws a fixed-width inventory sheet against the right edge of the page, and can add a bag and
 * cosmetic sheet to its left and a tooltip for one selected slot. It then turns touches into hide
 * toggles, selection, tooltip scrolling, item drags and item moves. Each draw records every slot
 * rect in page.slots and fills the hit rects that the touch methods test, so touch handling relies
 * on an earlier draw. A selection is the pair selected and selectedId, and tooltip and act drop it
 * once that slot holds a different item. Touches go first to hide toggles, then to the repair
 * panel, then to the exchange panel, then to the tooltip.
 */
package org.bellaza.preview;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import java.util.Locale;

/** Inventory sheet with a separate item tooltip and action window. */
final class InventoryPanel {
    /**
     * The main sheet spans page.width-MAIN to page.width, and the cospre sheet sits EXTRA wide
     * directly to its left.
     */
    static final float MAIN = 328f, EXTRA = 210f;
    final GameMenus.Page page;
    final GameMenus owner;
    final CombatHud hud;
    final InventoryStudio design, cospre;
    final InventoryExchangePanel exchangePanel;
    InventoryRepair repair;
    /**
     * selected is an index into state.items, or -1 for none. selectedAt is the uptimeMillis of the
     * last select, used for the 350 ms quick-equip window. draw sets animated when something on
     * screen changes over time (a glow or the portrait).
     */
    int bagPage, selected=-1, scroll; long selectedId, selectedAt; boolean expanded, quickEquip, animated;
    /**
     * These rects are filled while drawing and read by the touch methods; tooltip's sheet.draw
     * fills equip and dismiss.
     */
    final RectF arrow = new RectF(), tip = new RectF(), equip = new RectF(), dismiss = new RectF(), trash = new RectF(), vip=new RectF(); final RectF[] tabs = {new RectF(), new RectF(), new RectF()}; final RectF sourceClose = new RectF();
    Dialog trashConfirmation;
    /**
     * pointerSlot is the slot under the finger at ACTION_DOWN, or -1 when the touch starts on the
     * tooltip. tipMoved turns true once the finger moves more than 7 px in Manhattan distance.
     */
    int pointerSlot=-1; float tipX, tipY; boolean tipPressed; boolean tipMoved; final InventoryPortrait portrait = new InventoryPortrait();

    /**
     * Nation 1 picks layouts with the "ka" suffix and every other nation picks "el"; both sheets
     * are built from hud.studio.
     */
    InventoryPanel(GameMenus.Page page, GameMenus owner) { this.page = page; this.owner = owner; hud = owner.hud; hud.studio.watch(page); String suffix = owner.combat.state.nation == 1 ? "ka" : "el"; design = new InventoryStudio(hud.studio, "inventory-" + suffix); cospre = new InventoryStudio(hud.studio, "inventory-cospre-" + suffix); exchangePanel = new InventoryExchangePanel(this); }
    /**
     * Copies the atlas region (sx,sy)-(ex,ey) into d, and draws nothing while the atlas image is
     * not available.
     */
    void sprite(Canvas g,int sx,int sy,int ex,int ey,RectF d){Bitmap bmp=hud.skin.image("inventory-atlas.png"); if(bmp!=null){hud.p.setColor(-1); hud.p.setStyle(Paint.Style.FILL); g.drawBitmap(bmp,new Rect(sx,sy,ex,ey),d,hud.p);}}
    /**
     * cell records the slot rect, draws the atlas slot background and then the icon inset by 3 px,
     * or "?" without an icon. The "+N" label from details[8] appears only when details[6] is 5 or
     * at least 11. An empty slot shows the hidden label instead.
     */
    void text(Canvas g,String s,float x,float y,float size,int color){hud.text(g,s,x,y,size,color);} void frame(Canvas g,RectF r){hud.p.setColor(0xdc080806); hud.p.setStyle(Paint.Style.FILL); g.drawRect(r,hud.p); hud.p.setStyle(Paint.Style.STROKE); hud.p.setStrokeWidth(1.5f); hud.p.setColor(0xffa88d55); g.drawRect(r,hud.p); hud.p.setStyle(Paint.Style.FILL);} void cell(Canvas g,int n,RectF r,String hidden){ page.slots.put(n,r); WorldSession.Item item=owner.combat.state.items[n]; sprite(g,158,333,208,384,r); if(item!=null&&item.id>0){Bitmap b=hud.itemIcon(item.id); if(b!=null){hud.p.setColor(0xffffffff); g.drawBitmap(b,null,new RectF(r.left+3,r.top+3,r.right-3,r.bottom-3),hud.p);} else text(g,"?",r.centerX()-5,r.centerY()+5,17,0xffffffff); if(owner.session.exchange.type(item.id)>0){animated=true; glow(g,r);} if(ItemAmounts.showCount(owner.combat.catalog.items.get(item.id),hud.itemCount(item))) text(g,hud.itemCount(item)+"",r.left+3,r.bottom-4,11,0xffffffff); ItemCatalog.Row row=owner.combat.catalog.items.get(item.id); if(row!=null&&row.details[8]>0&&((row.details[6]==5)||row.details[6]>=11))text(g,"+"+row.details[8],r.right-18,r.top+12,10,org.bellaza.preview.ItemDetails.nameColor(row));} else if(hidden!=null&&!hidden.isEmpty()) text(g,hidden,r.left+3,r.centerY()+4,9,0xff847962);}
    /**
     * sourceItem records the rect before the empty-slot return, so empty slots still register for
     * hit tests. It draws no background, insets the icon 2 px, and shows "+N" whenever details[8]
     * is positive.
     */
    boolean closeHit(float x,float y){return design.contains("close",x,y);} void sourceItem(Canvas g,int n,RectF r){page.slots.put(n,r); WorldSession.Item item=owner.combat.state.items[n]; if(item==null||item.id<=0)return; Bitmap b=hud.itemIcon(item.id); if(b!=null){hud.p.setColor(0xffffffff); hud.p.setStyle(Paint.Style.FILL); g.drawBitmap(b,null,new RectF(r.left+2,r.top+2,r.right-2,r.bottom-2),hud.p);} if(owner.session.exchange.type(item.id)>0){animated=true; glow(g,r);} ItemCatalog.Row row=owner.combat.catalog.items.get(item.id); if(ItemAmounts.showCount(row,hud.itemCount(item)))text(g,hud.itemCount(item)+"",r.left+3,r.bottom-4,11,0xffffffff); if(row!=null&&row.details[8]>0)text(g,"+"+row.details[8],r.right-18,r.top+12,10,org.bellaza.preview.ItemDetails.nameColor(row));}
    void draw(Canvas g,WorldSession.Snapshot s) {
        // Slots are cleared every frame so that rects from an earlier layout can never match a
        // touch.
        animated=false; page.slots.clear(); float x=page.width-MAIN,y=0;
        design.at(x,y,MAIN,517.9891f);
        for(UiStudio.Widget w:design.screen.widgets){if(!design.screen.visible(w))continue; String value=design.screen.text(w);
            if(w.uid.equals("character")){portrait.draw(g,design.rect(w.uid)); animated=true; continue;}
            // The slot index follows the five-character "item-" prefix, so "item-14" draws slot
            // 14.
            if(w.uid.startsWith("item-")){sourceItem(g,Integer.parseInt(w.uid.substring(5)),design.rect(w.uid)); continue;}
            // A set 0x8000 bit means hidden, so the check mark and the "selected" state appear
            // only when the bit is clear.
            if(w.uid.equals("hide-1")){boolean h=(GameSettings.hidden(owner.activity)&0x8000)!=0; design.drawValue(g,w.uid,h?"":"\u2713",h?"":"selected"); continue;}
            // Weights are kept in tenths, so 1234 shows as "123.4". Gold is grouped in
            // Locale.ROOT, so 1234567 shows as "1,234,567". The notice shows the waiting text
            // while either busy flag is set.
            if(w.uid.equals("gold"))value=design.text(w.uid,"gold",String.format(Locale.ROOT,"%,d",s.gold)); else if(w.uid.equals("weight"))value=design.text(w.uid,"weight",String.format(Locale.ROOT,"%.1f",s.weight/10f),"maxWeight",String.format(Locale.ROOT,"%.1f",s.maxWeight/10f)); else if(w.uid.equals("notice"))value=design.text(w.uid,"notice",s.inventoryBusy||owner.session.busy()?"Eşya yanıtı bekleniyor…":owner.session.notice);
            design.drawValue(g,w.uid,value,w.uid.equals("cospre")&&expanded?"selected":"");}
        // Releases the portrait whenever the character widget is missing or hidden, so its bitmap
        // is not kept alive.
        if(!design.screen.nodes.containsKey("character")||!design.screen.visible(design.screen.widget("character")))portrait.close();
        sourceClose.set(design.hit("close")); arrow.set(design.hit("cospre"));
        vip.set(design.hit("vip")); trash.set(design.hit("trash"));
        // During a drag that has moved, the trash rect is tinted, with a stronger red while the
        // drag point is over it.
        if(page.dragging>=0&&page.moved){hud.p.setColor(trash.contains(page.dragX,page.dragY)?0x99ff3322:0x55330000); g.drawRect(trash,hud.p);} if(expanded) drawCospre(g,s);
        // Overlays are drawn in this order: repair, then the tooltip (not while the exchange panel
        // is open), then the exchange panel on top.
        if(repair!=null)repair.draw(g); if(selected>=0&&!exchangePanel.open)tooltip(g,s); if(exchangePanel.open)exchangePanel.draw(g);
    }
    void drawCospre(Canvas g,WorldSession.Snapshot s){
        // open tells whether the current bag page is owned; unowned pages are still drawn, only
        // dimmed.
        cospre.at(page.width-MAIN-EXTRA,0,EXTRA,524f); boolean open=InventorySlots.bagOpen(s,bagPage);
        // A hide-N widget counts as hidden when slot N's cosmetic bit is set in the hidden mask.
        for(UiStudio.Widget w:cospre.screen.widgets){if(!cospre.screen.visible(w))continue; boolean currentTab=w.uid.equals("bag-"+bagPage); boolean hidden=w.uid.startsWith("hide-")&&(GameSettings.cosmeticBit(Integer.parseInt(w.uid.substring(5)))&GameSettings.hidden(owner.activity))!=0;
            String value=cospre.screen.text(w); if(w.uid.startsWith("hide-"))value=hidden?"":"✓"; if(w.uid.equals("bag-label"))value=cospre.text(w.uid,"name",open?"Magic Bag "+(bagPage+1):"Magic Bag (Don't Have)");
            // For hide toggles, "selected" means the item is shown; for every other widget it
            // marks the current bag tab.
            cospre.drawValue(g,w.uid,value,(w.uid.startsWith("hide-")?!hidden:currentTab)?"selected":"");
            if(w.uid.startsWith("item-"))sourceItem(g,Integer.parseInt(w.uid.substring(5)),cospre.rect(w.uid));
            else if(w.uid.startsWith("bag-item-")){RectF r=cospre.rect(w.uid); sourceItem(g,54+bagPage*12+Integer.parseInt(w.uid.substring(9)),r); if(!open){hud.p.setColor(0x80000000); g.drawRect(r,hud.p);} } }
        // Tab rects are refreshed after drawing so that touch can switch bag pages.
        for(int i=0;i<3;i++)tabs[i].set(cospre.hit("bag-"+i));
    }
    /**
     * The foldout is created on its first show. select ignores empty slots, resets scroll and
     * closes the exchange panel. close releases the portrait and dismisses any pending trash
     * dialog.
     */
    void showFoldout(boolean show){ if(show){ if(foldout==null)foldout=new InventoryFoldout(this); foldout.show(); } else if(foldout!=null)foldout.close(); } InventoryFoldout foldout; void select(int n){WorldSession.Item item=owner.combat.state.items[n]; if(item==null||item.id==0)return; selected=n; selectedId=item.id; selectedAt=android.os.SystemClock.uptimeMillis(); scroll=0; exchangePanel.open=false;} void close(){if(foldout!=null)foldout.close();if(repair!=null)repair.close();portrait.close();hud.inventoryDrag(0,0,0);if(trashConfirmation!=null)trashConfirmation.dismiss();}
    /**
     * Only one dialog can be open at a time. A revision mismatch means the inventory changed since
     * the drag began, and that drag is rejected. The id and count are captured now, so the remove
     * sends exactly what the dialog showed. The dismiss listener clears the field so that a later
     * confirmation can open.
     */
    void confirmTrash(int index,int revision){ if(trashConfirmation!=null)return; WorldSession.Snapshot s=owner.combat.state; WorldSession.Item item=s.items[index]; if(item==null||item.id==0||s.inventoryRevision!=revision){owner.session.fail("Eşya değişti; tekrar sürükle");return;} if(index>=42){owner.session.fail("Önce eşyayı ana envantere taşı");return;} if(owner.session.busy()||s.inventoryBusy){owner.session.fail("Önceki eşya işlemi bekleniyor");return;} long id=item.id; int count=item.count; String name=owner.combat.catalog.items.name(id); trashConfirmation=OriginalConfirmDialog.show(hud,"trash",()->owner.actions.remove(index,id,count,revision),"item",name,"count",Integer.toString(count)); trashConfirmation.setOnDismissListener(d->trashConfirmation=null); }
    /**
     * The tooltip is 260 px wide and placed 10 px above the page bottom when it fits, but never
     * higher than 40 px from the top.
     */
    void tooltip(Canvas g,WorldSession.Snapshot s){WorldSession.Item item=s.items[selected]; if(item==null||item.id!=selectedId){selected=-1;return;} InventoryTooltip sheet=new InventoryTooltip(hud,item,s); ItemCatalog.Row row=sheet.row; float bottom=page.height-45f,w=InventoryTooltip.WIDTH,h=sheet.height(bottom),margin=32f,sy=Math.max(40f,page.height-h-10f);
        float sx=page.width-MAIN+margin; tip.set(sx,sy,sx+w,sy+h);
        // Exchange items read "View". Bag slots read "Use" when the row has a skill and "Equip"
        // otherwise. All other slots read "Unequip".
        String action=owner.session.exchange.type(item.id)>0?"View":InventorySlots.bag(selected)?row!=null&&row.skill>0?"Use":"Equip":"Unequip";
        // sheet.draw returns the scroll it accepts. The equip button is dimmed while busy and for
        // slots 51–53, the same cases act refuses.
        scroll=sheet.draw(g,tip,scroll,equip,dismiss,action); if(tipPressed&&!tipMoved)sheet.pressed(g,action); if(owner.session.busy()||s.inventoryBusy||(selected>=51&&selected<=53))hud.box(g,equip.left,equip.top,equip.width(),equip.height(),0xa0000000); }
    /**
     * A band covering 23% of the perimeter circles the rect once every 1800 ms. At 1700 ms the
     * start is about 0.944L and the end 1.174L, so the band is drawn from 0.944L to L and then
     * from 0 to 0.174L. The stroke style is reset to FILL for later draws.
     */
    void glow(Canvas g,RectF r){android.graphics.Paint p=hud.p; android.graphics.Path path=new android.graphics.Path(); path.moveTo(r.left+1,r.top+1);path.lineTo(r.right-1,r.top+1);path.lineTo(r.right-1,r.bottom-1);path.lineTo(r.left+1,r.bottom-1);path.close(); android.graphics.PathMeasure measure=new android.graphics.PathMeasure(path,false); float length=measure.getLength(),start=(android.os.SystemClock.uptimeMillis()%1800L)/1800f*length,end=start+length*.23f; android.graphics.Path line=new android.graphics.Path(); measure.getSegment(start,Math.min(end,length),line,true); if(end>length)measure.getSegment(0,end-length,line,true); p.setStyle(android.graphics.Paint.Style.STROKE); p.setStrokeWidth(3); p.setColor(0x667ce8ff); g.drawPath(line,p); p.setStrokeWidth(1); p.setColor(0xffffedaa); g.drawPath(line,p); p.setStyle(android.graphics.Paint.Style.FILL);}
    /**
     * hidePressed holds the slot of the toggle pressed at DOWN, or -1 for none.
     */
    int hidePressed=-1; float hideX,hideY; boolean hideMoved;
    /**
     * hide-1 is always tested, while the cospre toggles for the listed slots are tested only when
     * that sheet is expanded.
     */
    int hideAt(float x,float y){ if(design.contains("hide-1",x,y))return 1; if(!expanded)return -1; for(int slot:new int[]{42,43,44,45,46,47,48,50}) if(cospre.contains("hide-"+slot,x,y))return slot; return -1; }
    /**
     * The gesture is claimed only if DOWN lands on a toggle. The bit flips on UP only when the
     * finger stayed within 7 px and is still over the same toggle. A cancel or a second pointer
     * abandons the press.
     */
    boolean hidePointer(MotionEvent event,float x,float y){ int action=event.getActionMasked(); if(action==MotionEvent.ACTION_DOWN){hidePressed=hideAt(x,y); hideX=x; hideY=y; hideMoved=false;}
        if(hidePressed<0)return false;
        if(action==MotionEvent.ACTION_MOVE)hideMoved|=Math.abs(x-hideX)+Math.abs(y-hideY)>7f;
        if(action==MotionEvent.ACTION_UP){if(!hideMoved&&hideAt(x,y)==hidePressed)GameSettings.flipCosmetic(owner.activity,GameSettings.cosmeticBit(hidePressed)); hidePressed=-1;}
        if(action==MotionEvent.ACTION_CANCEL||action==MotionEvent.ACTION_POINTER_DOWN)hidePressed=-1;
        page.invalidate();
        if(foldout!=null)foldout.invalidate();
        return true; }
    /**
     * When a repair panel exists, it takes every event that the hide toggles do not claim.
     */
    boolean pointer(MotionEvent event,float x,float y){ if(hidePointer(event,x,y))return true;
        if(repair!=null)return repair.touch(event,x,y); if(exchangePanel.touch(event,x,y))return true;
        if(selected<0)return false;
        int action=event.getActionMasked();
        // quickEquip marks a second tap on the selected slot within 350 ms of selecting it, and
        // only for items that owner.combat.equipment accepts.
        if(action==MotionEvent.ACTION_DOWN){pointerSlot=tip.contains(x,y)?-1:page.slotAt(x,y);tipX=x;tipY=y;tipPressed=equip.contains(x,y);tipMoved=false;RectF sel=page.slots.get(selected); quickEquip=android.os.SystemClock.uptimeMillis()-selectedAt<350&&sel!=null&&sel.contains(x,y)&&owner.combat.equipment(selectedId);}
        else if(action==MotionEvent.ACTION_MOVE){if(Math.abs(x-tipX)+Math.abs(y-tipY)>7f)tipMoved=true;
            // Moving off a slot turns the gesture into a page drag. Selection is cleared and the
            // drag is seeded with the original down point, the inventory revision, the bar page
            // and the item id. Returning false lets the page handle the rest.
            if(tipMoved&&pointerSlot>=0){WorldSession.Item item=owner.combat.state.items[pointerSlot];selected=-1;tipPressed=false;quickEquip=false;page.dragging=pointerSlot;page.downX=tipX;page.downY=tipY;page.dragRevision=owner.combat.state.inventoryRevision;page.dragPage=owner.combat.barPage;page.dragId=item==null?0:item.id;return false;}}
        else if(action==MotionEvent.ACTION_CANCEL||action==MotionEvent.ACTION_POINTER_DOWN){tipMoved=true;tipPressed=false;}
        else if(action==MotionEvent.ACTION_UP){if(tipMoved){if(tip.contains(x,y))scroll=Math.max(0,scroll+Math.round((tipY-y)/17f));} else if(quickEquip||(tipPressed&&equip.contains(x,y)))act(); else selected=-1;
            tipPressed=false;quickEquip=false;}
        page.invalidate();return true; }
    /**
     * While an item is selected, every touch is consumed: it scrolls, acts, or deselects.
     */
    boolean touch(float x,float y,boolean move,float startY){ if(selected>=0){ if(move&&tip.contains(x,y)){scroll=Math.max(0,scroll+Math.round((startY-y)/17f));return true;}
            if(equip.contains(x,y))act(); else selected=-1; return true; }
        if(!move&&design.contains("vip",x,y)){owner.actions.vipBank();return true;}
        // Toggling the cospre sheet also asks the owner to resize the inventory to match.
        if(!move&&design.contains("cospre",x,y)){expanded=!expanded;owner.resizeInventory(expanded);return true;}
        if(expanded&&!move)for(int i=0;i<3;i++)if(tabs[i].contains(x,y)){bagPage=i;return true;}
        return false; }
    /**
     * Holds owner.combat's monitor while it reads the state and issues the move or use.
     */
    void act(){synchronized(owner.combat){
        // Checks again that the slot still holds the selected item and that no item request is
        // pending.
        WorldSession.Snapshot s=owner.combat.state; WorldSession.Item item=s.items[selected]; if(item==null||item.id!=selectedId||owner.session.busy()||s.inventoryBusy)return;
        int from=selected,to;
        // Exchange items open the exchange panel only from main slots 14–41.
        int exchangeType=owner.session.exchange.type(item.id); if(exchangeType>0){if(from>=14&&from<42)exchangePanel.show();else owner.session.fail("Önce eşyayı ana envantere taşı");return;}

        // Slots 51–53 are never moved.
        if(from>=51&&from<=53)return;
        ItemCatalog.Row row=owner.combat.catalog.items.get(item.id);
        // An item from a non-bag slot goes to the first empty main slot in 14–41.
        if(!InventorySlots.bag(from)){to=-1;for(int i=14;i<42;i++)if(ItemCatalog.empty(s,i)){to=i;break;}
        }else{ if(row!=null&&row.skill>0){owner.actions.use(item.id);selected=-1;return;}
        // A bag item tries its equipment slot first, and the catalog's slot lookup if that gives
        // none.
        to=InventorySlots.equipSlot(row,s); if(to<0)to=owner.combat.catalog.items.slot(item.id,s);}
        // A target of -1 means no suitable empty slot was found, and a failure notice is shown.
        if(to<0){owner.session.fail("Uygun boş yuva yok");return;} owner.actions.move(from,to); selected=-1; }}
}
