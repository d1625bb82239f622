/*
 * A View hosted in a PopupWindow that shows daily quests six to a page, with the selected quest's
 * targets and rewards, paging buttons and a close button. Everything is drawn in a 650 by 430
 * design space, scaled to fit the decor view. toggle() sends a list request on a single worker
 * thread and shows the window; the contents fill in on later draws, because onDraw reads fresh
 * copies through data.list(). onDraw rebuilds the hit map, which onTouchEvent then reads through
 * hit(). After dispose(), refresh does nothing.
 */
package org.bellaza.preview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class DailyQuestPanel extends View {
    static final int W=650,H=430;
    final GameMenus menus;
    final CombatHud hud;
    final DailyQuests data;
    /**
     * Keys are hit ids and values are rects in design units. The map holds only the last frame's
     * rects.
     */
    final Map<Integer,RectF> hits=new LinkedHashMap<>();
    final LiveCanvas live;
    final PopupWindow window;
    final ExecutorService worker=Executors.newSingleThreadExecutor();
    final Bitmap atlas;
    boolean opened,disposed,moved;
    /**
     * selected holds a quest id, not a list index, so the selection survives paging; page is
     * clamped only when onDraw runs.
     */
    int selected=-1,pressed=-1,page;
    float downX,downY,scale=1;
    DailyQuestPanel(GameMenus owner){
        super(owner.activity); menus=owner; hud=owner.hud; live=new LiveCanvas(owner.activity,"current-daily").watch(this); data=owner.session.dailyQuests; atlas=hud.skin.image("daily-quest.png");
        // The window starts at 1 by 1 and is not focusable; refresh gives it its real size.
        window=new PopupWindow(this,1,1,false); window.setSplitTouchEnabled(true);
        setContentDescription("Daily Quest: günlük görevler, ilerleme ve ödüller");
    }
    void toggle(){
        if(opened){hide();return;}
        // Any failure is written to the message under the data lock, because request and accept
        // synchronize on that same object.
        opened=true;worker.execute(()->{try{data.request(WorldCombat.time());}catch(Exception e){synchronized(data){data.message="Görev ekranı isteği gönderilemedi";}}});refresh(true);
    }
    void hide(){opened=false;window.dismiss();hud.eventHud.closeTooltip(this);}
    void refresh(boolean show){
        // Without a window token, or while the decor width is 0, nothing is shown until refresh is
        // called again. For a 2000 by 1000 decor, scale is min(2.646, 1.977) = 1.977, which gives
        // w 1285, h 850, x 357 and y 75.
        if(disposed) return;if(!opened||!show){window.dismiss();hud.eventHud.closeTooltip(this);return;}View parent=menus.activity.getWindow().getDecorView();if(parent.getWindowToken()==null||parent.getWidth()==0)return;scale=Math.min(parent.getWidth()*.86f/W,parent.getHeight()*.85f/H);int w=Math.round(W*scale),h=Math.round(H*scale),x=(parent.getWidth()-w)/2,y=(parent.getHeight()-h)/2;if(window.isShowing())window.update(x,y,w,h);else{window.setWidth(w);window.setHeight(h);window.showAtLocation(parent,Gravity.TOP|Gravity.LEFT,x,y);}invalidate();
    }
    /**
     * shutdownNow interrupts a request that is still pending.
     */
    void dispose(){disposed=true;worker.shutdownNow();window.dismiss();hud.eventHud.closeTooltip(this);} 
    /**
     * The lambda is the fallback painter, which copies the atlas region to the target; if atlas is
     * null, it draws nothing.
     */
    void image(Canvas canvas,String key,Rect source,RectF target,String state){live.draw(canvas,key,target,null,state,value->{if(atlas!=null){hud.p.setAlpha(255);hud.p.setStyle(Paint.Style.FILL);value.drawBitmap(atlas,source,target,hud.p);}});}
    void label(Canvas c,String k,String v,RectF r,float s,int fallback){CommerceCanvas.label(live,hud,c,k,WireNames.display(v),r,s,fallback);}
    /**
     * The button is drawn pressed only while it is held and not dragged. The rect it returns
     * becomes the hit area for that button.
     */
    void button(Canvas c,int id,String v,RectF r){hits.put(id,CommerceCanvas.button(live,hud,c,id==0?"close":id==1?"prev":"next",v,r,pressed==id&&!moved));}
    /**
     * The remaining time is shown as hours, minutes and seconds, so 3725 seconds reads "01:02:05".
     * The hours field is not wrapped, so 100 hours or more shows three digits.
     */
    String status(DailyQuests.Row row){long seconds=row.seconds(WorldCombat.time());return row.status==1?"Tamamlandı":seconds>0?String.format(Locale.ROOT,"%02d:%02d:%02d",seconds/3600,seconds/60%60,seconds%60):"Devam ediyor";}
    // Hit ids: 0-2 buttons, 100+id quest rows, 400-403 rewards.
    @Override protected void onDraw(Canvas c){c.save();c.scale(scale,scale);hits.clear();image(c,"frame",new Rect(0,0,920,750),new RectF(0,0,W,H),"");label(c,"title","DAILY QUEST",new RectF(130,7,520,38),20,0xffffdf9d);button(c,0,"×",new RectF(601,8,640,44));label(c,"left-title","Günlük görevler",new RectF(20,70,334,99),15,0xffe9ddc5);label(c,"right-title","Hedefler ve ödüller",new RectF(349,70,620,99),15,0xffe9ddc5);List<DailyQuests.Row>list=data.list();page=Math.max(0,Math.min(page,Math.max(0,(list.size()-1)/6)));DailyQuests.Row selectedItem=null;for(DailyQuests.Row row:list)if(row.id==selected)selectedItem=row;for(int i=0;i<6&&page*6+i<list.size();i++){DailyQuests.Row row=list.get(page*6+i);float y=108+i*44;RectF item=new RectF(25,y,329,40+y);image(c,"row-"+i+"-frame",new Rect(36,row.id==selected?762:829,830,row.id==selected?814:883),item,row.id==selected?"selected":"");label(c,"row-"+i+"-name",row.name,new RectF(33,2+y,320,21+y),13,0xfff1e3bf);label(c,"row-"+i+"-status",status(row)+" · Lv "+row.min+"–"+row.max,new RectF(33,20+y,320,39+y),10,row.status==1?0xff7ce38b:0xffb9cfca);hits.put(100+row.id,live.hit("row-"+i+"-frame",item));}
        if(list.isEmpty())label(c,"empty",data.loaded?"Günlük görev bulunmuyor":"Sunucunun görev listesi bekleniyor…",new RectF(24,150,331,240),13,0xffe0d2ad);
        // Target slots with mob 0 are skipped, and a target turns green once kills reach the
        // required count. Reward counts are capped at Integer.MAX_VALUE because they arrive as
        // unsigned 32-bit longs.
        if(selectedItem!=null){label(c,"name",selectedItem.name,new RectF(348,109,620,139),15,0xfff4d992);label(c,"zone",(selectedItem.zone==0?"Tüm bölgeler":ZoneCatalog.name(selectedItem.zone))+" · "+(selectedItem.killType==0?"Solo":selectedItem.killType==1?"Party":"Solo / Party"),new RectF(348,140,620,165),11,0xffd4d2c6);for(int i=0;i<4;i++)if(selectedItem.mobs[i]!=0){float y=172+i*31;label(c,"target-"+i,hud.combat.catalog.npcName(selectedItem.mobs[i],1)+"  "+selectedItem.kills[i]+" / "+selectedItem.required[i],new RectF(348,y,620,27+y),12,selectedItem.kills[i]>=selectedItem.required[i]?0xff87e89a:0xffe3decf);}for(int i=0;i<4;i++)if(selectedItem.rewards[i]>0){float x=358+i*63;RectF area=new RectF(x,309,406+i*63,357);hits.put(400+i,CommerceCanvas.item(live,hud,c,"reward-"+i,selectedItem.rewards[i],area,(int)Math.min(Integer.MAX_VALUE,selectedItem.counts[i])));}label(c,"repeat",selectedItem.type==2?"Tek sefer":selectedItem.type==1?selectedItem.replay+" saatte yenilenir":"Tekrarlanabilir",new RectF(345,363,622,384),11,0xffcbbb8f);}else label(c,"no-selection","Ayrıntılar için görev seç",new RectF(346,185,620,247),13,0xffd4c59e);
        // The page count rounds up with a minimum of 1, so 7 rows give "x / 2". The next button
        // increments page with no upper bound, and the next draw clamps it.
        button(c,1,"‹",new RectF(30,383,72,418));button(c,2,"›",new RectF(281,383,323,418));label(c,"page",(page+1)+" / "+Math.max(1,(list.size()+5)/6),new RectF(78,383,275,418),12,0xffecd497);label(c,"notice",data.message.isEmpty()?"Ödüller tamamlandığında sunucudan gelir":data.message,new RectF(344,388,625,416),10,0xffcabd9b);live.extras(c);c.restore();
    }
    /**
     * Live actions take precedence over the stored rects. "row-N-select" reads one digit at index
     * 4, which covers rows 0 to 5. An index past the list end falls through to the rects, and -1
     * means nothing was hit.
     */
    int hit(float x,float y){String a=CommerceCanvas.action(live,x,y);if(a.equals("close"))return 0;if(a.equals("prev"))return 1;if(a.equals("next"))return 2;if(a.startsWith("row-")&&a.endsWith("-select")){int select=Integer.parseInt(a.substring(4,5));int i=page*6+select;List<DailyQuests.Row>rows=data.list();if(i<rows.size())return 100+rows.get(i).id;}for(Map.Entry<Integer,RectF>e:hits.entrySet())if(e.getValue().contains(x,y))return e.getKey();return -1;}
    /**
     * Coordinates are converted to design units. A tap counts only if the pointer moved no more
     * than 8 units (Manhattan distance) and the up lands on the id that was pressed. A second
     * pointer cancels the press. Every event is consumed.
     */
    @Override public boolean onTouchEvent(MotionEvent event){float x=event.getX()/scale,y=event.getY()/scale;if(event.getActionMasked()==MotionEvent.ACTION_DOWN){pressed=hit(x,y);downX=x;downY=y;moved=false;}else if(event.getActionMasked()==MotionEvent.ACTION_MOVE)moved|=Math.abs(x-downX)+Math.abs(y-downY)>8;else if(event.getActionMasked()==MotionEvent.ACTION_UP){int target=pressed;pressed=-1;if(!moved&&target==hit(x,y)){if(target<400||target>=404)hud.eventHud.closeTooltip(this);if(target==0)hide();else if(target==1)page=Math.max(0,page-1);else if(target==2)page++;else if(target>=100&&target<356)selected=target-100;else if(target>=400&&target<404)for(DailyQuests.Row row:data.list()){if(row.id==selected){hud.eventHud.showTooltip(this,new EventState.Reward(row.rewards[target-400],row.counts[target-400]));break;}}}}else if(event.getActionMasked()==MotionEvent.ACTION_CANCEL||event.getActionMasked()==MotionEvent.ACTION_POINTER_DOWN){pressed=-1;moved=true;}invalidate();return true;}
}
