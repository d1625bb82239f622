/*
 * Shows a draggable popup panel for timed events: signup, server schedule, live match status,
 * rankings and reward letters. refresh copies a snapshot from hud.session.events, decides whether
 * the panel is visible and which presentation it uses, then sizes and places the PopupWindow from
 * fractional anchors. onDraw paints the layout for the current presentation and mode and records
 * each button's rectangle in hits under an integer id. onTouchEvent maps a press and its matching
 * release to one id and passes it to act, which changes mode or page, or runs network work on a
 * single background thread whose completion posts another refresh.
 */
package org.bellaza.preview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Lives inside its own PopupWindow and draws in logical units (a 328×296 full panel) that are
 * multiplied by ks() on screen.
 */
final class EventHud extends View {
    /**
     * Work run on the request thread; anything it throws is caught and reported there instead of
     * reaching the caller.
     */
    interface Request { void run() throws Exception; }
    /**
     * hits is cleared and refilled on every draw, so only buttons painted in the latest frame can
     * be tapped. anchorX and anchorY are fractions of the decor size, so the position survives
     * size changes. pressed and hit() use -99 for "nothing". lastZone and generation start at -1
     * so the first refresh always treats the snapshot as new. presentation is 0 for the full
     * panel, 1 for the compact bar and 2 for the small icon.
     */
    static final int W=328, H=296; final CombatHud hud; final Activity activity; final PopupWindow window; final LinkedHashMap<Integer,RectF> hits=new LinkedHashMap<>(); EventState.Data data=new EventState.Data(); int mode, page; final Bitmap frame, nations; final ExecutorService requests=Executors.newSingleThreadExecutor(); final AtomicBoolean sending=new AtomicBoolean(); volatile boolean disposed; float scale=1, anchorX=.34f, anchorY=.18f; int windowX, windowY; float downX, downY, rawX, rawY; int dragX,dragY; boolean dragging, moved, canDrag, manual, minimized, hadSignup; int lastZone=-1,generation=-1; int presentation; final EventArtwork art; final ChaosRewardPreview chaos; final EventWindowPosition tipPosition; final SocialCanvas ui; PopupWindow tooltip; Object tooltipOwner; int rewardRank; int pressed=-99;
    /**
     * The popup starts at 1×1 and is not focusable; refresh gives it its real size. The saved
     * anchor is read from activity preferences, defaulting to .34 and .18.
     */
    EventHud(Activity activity, CombatHud hud){super(activity); this.activity=activity; this.hud=hud; art=new EventArtwork(hud); chaos=new ChaosRewardPreview(activity); tipPosition=new EventWindowPosition(activity,"event-tooltip",.62f,.16f); ui=new SocialCanvas(hud,"current-social-event",this); window=new PopupWindow(this,1,1,false); window.setSplitTouchEnabled(true); window.setClippingEnabled(true); frame=hud.skin.image("events/msgMenu.png"); nations=hud.skin.image("nation-el_ka_symbol.png"); anchorX=activity.getPreferences(0).getFloat("event-x",.34f); anchorY=activity.getPreferences(0).getFloat("event-y",.18f); setContentDescription("Taşınabilir etkinlik katılımı, takvim ve sonuçlar");}
    /**
     * compareAndSet allows only one request in flight, and a call made while one is running is
     * dropped rather than queued. The finally block always clears the flag and posts a refresh to
     * the UI thread so the result appears. If the executor refuses the task, which happens once
     * shutdownNow has run, the flag is reset at once.
     */
    void request(Request request){if(disposed||!sending.compareAndSet(false,true)) return; try{requests.execute(()->{try{if(!disposed) request.run();}catch(Exception e){Log.e("OpenKOPreview","Event request failed",e); hud.combat.log.add(0,"Etkinlik isteği gönderilemedi: "+e.getClass().getSimpleName());}finally{sending.set(false); post(()->{if(!disposed) refresh(true);});}});}catch(RejectedExecutionException ignored){sending.set(false);}}
    /**
     * open forces the full panel in schedule mode and marks it as manually opened, so refresh
     * keeps it visible without a signup or match. match() is true when the zone maps to an event
     * or is zone 55 or 86.
     */
    void open(){manual=true; setPresentation(0); mode=1;page=0;refresh(true);} boolean match(){return EventState.eventForZone(data.zone)!=0||data.zone==55||data.zone==86;}
    /**
     * In mode 0 the height is 190 during a match and 236 otherwise; every other mode uses the full
     * 296.
     */
    int fullHeight(){return mode==0?match()?190:236:H;}
    /**
     * Any presentation other than 0 counts as minimized. Only a tooltip owned by this view is
     * closed.
     */
    void setPresentation(int value){presentation=value; minimized=value!=0; closeTooltip(this);}
    /**
     * The zone is checked before the event type, so zone 87 gives "JR" whatever the type. With no
     * matching zone, type 100 also gives "JR", and anything unmatched gives "EVENT".
     */
    static String shortName(int type,int zone){return zone==55?"FT":zone==86?"UTC":zone==87?"JR":zone==84?"BDW":zone==85?"CHS":type==100?"JR":type==4?"BDW":type==24?"CHS":"EVENT";}
    /**
     * A new generation outside a match returns to the full join view. Entering a match zone
     * switches to the compact bar, and leaving one returns to the full panel. When the signup
     * countdown reaches 0 outside a match, any manual view is dropped, so the next check hides the
     * panel.
     */
    void refresh(boolean show){if(hud.session==null) return; data=hud.session.events.snapshot(); double now=WorldCombat.time(); if(generation!=data.generation){generation=data.generation; if(!match()){mode=0;page=0;setPresentation(0);manual=false;}} if(lastZone!=data.zone){boolean wasMatch=EventState.eventForZone(lastZone)!=0||lastZone==55||lastZone==86; lastZone=data.zone; if(match()){ mode=0; page=0; manual=false; setPresentation(1);} else if(wasMatch){mode=0;page=0;manual=false;setPresentation(0);}} boolean signup=EventState.registration(data.event)&&data.signupSeconds(now)>0; if(hadSignup&&!signup&&!match()){manual=false;mode=0;}hadSignup=signup;
        // The panel stays shown only in a match, in a manually opened non-join mode, or while
        // signup is open. Otherwise the popup and its tooltip are dismissed.
        if(!show||!(match()||(manual&&mode!=0)||signup)){window.dismiss(); closeTooltip(this); return;}
        // While the ranking page is open during a match, re-request the ranking at most every three seconds.
        if(mode==2&&match()&&now-data.rankAt>=3&&!sending.get())request(()->hud.session.events.ranking(WorldCombat.time())); View decor=activity.getWindow().getDecorView(); if(decor.getWidth()==0||decor.getWindowToken()==null) return; scale=Math.min(decor.getWidth()/1024f,decor.getHeight()/576f)*.8f; int logicalWidth=presentation==2?44:presentation==1?246:W, logicalHeight=presentation==2?44:presentation==1?(match()&&(data.zone==84||data.zone==87)?58:36):fullHeight(); int w=Math.round(logicalWidth*ks()), h=Math.round(logicalHeight*ks()); windowX=Math.max(0,Math.min(decor.getWidth()-w,Math.round(anchorX*decor.getWidth()))); windowY=Math.max(0,Math.min(decor.getHeight()-h,Math.round(anchorY*decor.getHeight())));
        // Sizing has already returned early if the decor is not laid out. scale is min(width/1024,
        // height/576)×0.8, so a 1920×1080 decor gives 1.5. The position is clamped so the whole
        // window stays on screen: with a 1280-wide decor, a 300-pixel window and anchorX .9, x
        // becomes min(980, 1152), which is 980. An already showing popup is only moved and
        // resized.
        if(window.isShowing())window.update(windowX,windowY,w,h); else{window.setWidth(w);window.setHeight(h);window.showAtLocation(decor,Gravity.TOP|Gravity.LEFT,windowX,windowY);} invalidate();}
    /**
     * shutdownNow interrupts a running request; queued tasks and posted refreshes check disposed
     * and stop. The owner overload compares references, so one owner cannot close another owner's
     * tooltip.
     */
    void dispose(){disposed=true; requests.shutdownNow(); window.dismiss(); closeTooltip();} void closeTooltip(){if(tooltip!=null)tooltip.dismiss(); tooltip=null; tooltipOwner=null;} void closeTooltip(Object owner){if(tooltipOwner==owner)closeTooltip();}
    /**
     * Builds a one-off item from the reward. The count is clamped to the int range, and durability
     * comes from catalog details[5], or 0 when the item is unknown or the value is negative. scale
     * is recomputed here because a tooltip can be opened before the next refresh.
     */
    void showTooltip(EventState.Reward reward){showTooltip(this,reward);} void showTooltip(Object owner,EventState.Reward reward){closeTooltip(); tooltipOwner=owner; View decor=activity.getWindow().getDecorView(); scale=Math.min(decor.getWidth()/1024f,decor.getHeight()/576f)*.8f; WorldSession.Item item=new WorldSession.Item(); item.id=reward.id; item.count=(int)Math.min(Integer.MAX_VALUE,reward.count); ItemCatalog.Row row=hud.combat.catalog.items.get(item.id); item.durability=row==null?0:Math.max(0,row.details[5]); final InventoryTooltip renderer=new InventoryTooltip(hud,item,hud.combat.state); final float height=renderer.height(400); View view=new View(activity){int scroll;
            // Draws in a 260-wide logical space; renderer.draw returns the scroll offset it
            // actually used, which is kept for the next frame.
            final RectF bounds=new RectF(0,0,InventoryTooltip.WIDTH,height),action=new RectF(),close=new RectF();float start;boolean moved;@Override protected void onDraw(Canvas c){c.save();c.scale(scale,scale);scroll=renderer.draw(c,bounds,scroll,action,close,null);c.restore();}
            // Touches in the top 35 logical units go to tipPosition for dragging. A vertical move
            // of more than 5 units scrolls by round(distance/17), never below 0, so a 40-unit drag
            // upward scrolls 2 steps. A release on the close rectangle closes the tooltip only if
            // no scroll or drag happened.
            @Override public boolean onTouchEvent(MotionEvent event){float y=event.getY()/scale; if(tipPosition.touch(event,y<35,scale,tooltip)) {moved=true;return true;} if(event.getActionMasked()==MotionEvent.ACTION_DOWN){start=y;moved=false;}else if(event.getActionMasked()==MotionEvent.ACTION_MOVE&&Math.abs(y-start)>5){moved=true;int steps=Math.round((start-y)/17);if(steps!=0){scroll=Math.max(0,scroll+steps);start-=steps*17;invalidate();}}else if(event.getActionMasked()==MotionEvent.ACTION_UP&&!moved&&close.contains(event.getX()/scale,y))closeTooltip();return true;}
        };
        // A sub-panel window sized to the scaled tooltip; tipPosition chooses and keeps its own
        // position, separate from the main panel.
        tooltip=new PopupWindow(view,Math.round(InventoryTooltip.WIDTH*scale),Math.round(height*scale),false);tooltip.setSplitTouchEnabled(true);tooltip.setWindowLayoutType(WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL);tipPosition.place(tooltip,tooltip.getWidth(),tooltip.getHeight());}
    /**
     * Every label spans the same 16–312 column and is 24 tall. The cache key includes y, so each
     * row is kept separately in ui.
     */
    void label(Canvas c,String s,float y,int size,int color){ui.label(c,"line-"+(int)y,s,new RectF(16,y,312,y+24),size,color);}
    /**
     * Claim buttons (id 300 and up) share four templates by id mod 4, so id 305 uses "button-301".
     * pressed draws the held state.
     */
    void button(Canvas c,String s,RectF r,int id){int template=id>=300?300+(id-300)%4:id; hits.put(id,art.button(ui,c,"button-"+template,s,r,id,pressed==id));}
    /**
     * Minutes are not wrapped at 60, so 3725 seconds prints "62:05". The icon presentation draws
     * at 80% of scale.
     */
    static String clock(long s){return String.format(Locale.ROOT,"%02d:%02d",s/60,s%60);} float ks(){return scale*(presentation==2?.8f:1);}
    /**
     * The title follows mode first; in mode 2, zone 85 shows a game countdown instead of the
     * ranking title.
     */
    @Override protected void onDraw(Canvas c){c.save();c.scale(ks(),ks());hits.clear();double now=WorldCombat.time();String title=mode==3?"Ödül mektupları":mode==1?"Etkinlik takvimi":mode==2?(data.zone==85?"Chaos  "+(data.gameEnd>0?clock(EventState.Data.seconds(data.gameEnd,now)):"--:--"):"Etkinlik sıralaması"):match()?EventState.zoneName(data.zone):EventState.name(data.event);
        // The icon shows only button -4, which restores the compact bar. The compact bar shows the
        // game countdown in a match and the signup countdown otherwise. In zones 84 and 87 it adds
        // a nation score row, matching the 58-unit height used in refresh. The full panel draws
        // minimize (-1) and close (-3), then the body for the current mode.
        if(presentation==2){button(c,shortName(data.event,data.zone),new RectF(1,1,43,43),-4);ui.extras(c);c.restore();return;} if(presentation==1){RectF r=new RectF(0,0,246,match()&&(data.zone==84||data.zone==87)?58:36);ui.image(c,"compact-frame",r,canvas->art.panel(canvas,r));String t="--:--";if(match()){if(data.gameEnd>0){long s=EventState.Data.seconds(data.gameEnd,now);t=clock(s);}}else{long s=data.signupSeconds(now);t=clock(s);}ui.label(c,"compact-title",shortName(data.event,data.zone)+"  "+t,new RectF(5,1,166,35),14,0xFFEDCE83);button(c,"□",new RectF(172,1,206,35),-2);button(c,"×",new RectF(209,1,245,35),-3);if(match()&&(data.zone==84||data.zone==87)){if(nations!=null){ui.image(c,"karus-icon",new RectF(8,34,29,56),canvas->canvas.drawBitmap(nations,new Rect(0,280,130,435),new RectF(8,34,29,56),hud.p));ui.image(c,"elmo-icon",new RectF(126,34,148,56),canvas->canvas.drawBitmap(nations,new Rect(0,0,140,138),new RectF(126,34,148,56),hud.p));}ui.label(c,"karus-score","Karus "+data.karusScore,new RectF(31,34,119,57),11,0xFFFF9B89);ui.label(c,"elmo-score","El Morad "+data.elmoScore,new RectF(150,34,241,57),11,0xFF91BCFF);}ui.extras(c);c.restore();return;} ui.image(c,"frame",new RectF(0,0,W,fullHeight()),canvas->art.panel(canvas,new RectF(0,0,W,fullHeight())));ui.label(c,"title",title,new RectF(12,9,234,35),13,0xFFEDCE83);button(c,"−",new RectF(241,6,279,40),-1);button(c,"×",new RectF(282,6,320,40),-3);if(mode==3)drawMail(c,now);else if(mode==1)drawSchedule(c,now);else if(mode==2)drawRanks(c);else if(match())drawMatch(c,now);else drawJoin(c,now); ui.extras(c);c.restore();}
    /**
     * In chaos (event 24 or zone 85) the rewards are the rows for the selected rank, clamped into
     * range. Otherwise they are looked up by the zone's event during a match and by the signup
     * event before it. A missing entry gives an empty list rather than null.
     */
    List<EventState.Reward> visibleRewards(){ if(data.event==24 || data.zone==85){ if(chaos.rows.isEmpty()) return Collections.emptyList(); return chaos.rows.get(Math.max(0,Math.min(rewardRank,chaos.rows.size()-1))).items; } List<EventState.Reward> rows=data.rewards.get(match()?EventState.eventForZone(data.zone):data.event); return rows==null?Collections.emptyList():rows; }
    /**
     * Shows at most five 46-wide slots, 54 apart and centered on W; three slots start at
     * (328−162)/2 = 83. Slot i is hittable as id 100+i, which act turns into a tooltip.
     */
    void rewardIcons(Canvas c,float y){List<EventState.Reward> rows=visibleRewards();int shown=Math.min(5,rows.size());float start=(W-shown*54)/2f;for(int i=0;i<shown;i++){EventState.Reward reward=rows.get(i);float x=start+i*54;RectF slot=new RectF(x,y,x+46,y+46);ui.image(c,"reward-slot",slot,canvas->{art.image(canvas,"slot",slot);hud.item(canvas,reward.id,slot,0);});ui.label(c,"reward-count","×"+reward.count,new RectF(x,y+40,x+46,y+56),10,0xFFFFDF9B);hits.put(100+i,ui.hit("reward-slot",slot));}}
    /**
     * Event 24 shows one participant total; other events show per-nation counts. The status line
     * shows the waiting text while a reply is pending and the message otherwise. The join/cancel
     * button (id 1) appears only while signup is open and no reply is pending.
     */
    void drawJoin(Canvas c,double now){label(c,"Başlamasına  "+clock(data.signupSeconds(now)),48,15,0xFFFFDF86);if(data.event==24){label(c,"Katılan oyuncu: "+data.total,78,13,0xFFDED5A4);}else{ui.image(c,"join-human",new RectF(35,78,57,101),canvas->art.image(canvas,"human",new RectF(35,78,57,101)));ui.image(c,"join-karus",new RectF(181,78,203,101),canvas->art.image(canvas,"karus",new RectF(181,78,203,101)));ui.label(c,"join-human-count","Human "+data.elmo,new RectF(59,78,157,103),13,0xFFAACBFF);ui.label(c,"join-karus-count","Karus "+data.karus,new RectF(205,78,310,103),13,0xFFFFB3A3);}label(c,data.event==24?"Ödüller · sıralamaya göre":"Ödüller",108,12,0xFFDED5A4);rewardIcons(c,130);if(data.waiting(now)||!data.message.isEmpty())ui.label(c,"join-status",data.waiting(now)?"Yanıt bekleniyor…":data.message,new RectF(12,183,316,199),10,0xFFEEDDB5);if(!data.waiting(now)&&data.signupSeconds(now)>0)button(c,data.joined?"İptal":"Katıl",new RectF(65,200,263,231),1);}
    /**
     * After the match finishes, the timer counts down to exit and the winner line replaces the
     * score. The altar line shows the carrier's name when there is one, and otherwise any
     * remaining altar timer. Only zones 84 and 85 offer the ranking button.
     */
    void drawMatch(Canvas c,double now){label(c,(data.finished?"Çıkışa kalan: ":"Kalan süre: ")+(data.gameEnd>0?clock(EventState.Data.seconds(data.gameEnd,now)):"--:--"),48,15,0xFFFFDF86);if(data.finished)label(c,data.winner==1?"Karus kazandı":data.winner==2?"El Morad kazandı":"Etkinlik tamamlandı",82,14,0xFFE9CC7B);else if(data.zone==84||data.zone==87)label(c,"Karus  "+data.karusScore+"  —  "+data.elmoScore+"  Human",82,15,0xFFEDCE83);if(!data.carrier.isEmpty())label(c,"Altar: "+data.carrier,116,12,0xFFDED5A4);else if(data.altarEnd>now)label(c,"Altar: "+clock(EventState.Data.seconds(data.altarEnd,now)),116,12,0xFFDED5A4);if(data.zone==84||data.zone==85)button(c,"Sıralama",new RectF(18,151,157,182),3);button(c,"Ödül mektupları",new RectF(167,151,310,182),7);}
    /**
     * The server clock moves forward from clockSeconds by the time elapsed since clockAt and wraps
     * at a day: 86390 plus 15 seconds shows 00:00:05. Five entries per page, so 12 entries give 3
     * pages. page is clamped here because act only adds or subtracts one.
     */
    void drawSchedule(Canvas c,double now){long actual=((long)data.clockSeconds+(long)Math.max(0,now-data.clockAt))%86400;label(c,data.clockAt==0?"Sunucu takvimi bekleniyor…":"Sunucu saati  "+String.format(Locale.ROOT,"%02d:%02d:%02d",actual/3600,(actual/60)%60,actual%60),44,12,0xFFEDCE83);int pages=Math.max(1,(data.schedule.size()+4)/5);page=Math.max(0,Math.min(page,pages-1));for(int slot=0;slot<5&&page*5+slot<data.schedule.size();slot++){EventState.Schedule s=data.schedule.get(page*5+slot);float y=77+slot*25;ui.label(c,"schedule-name",s.name,new RectF(20,y,245,y+24),12,0xFFDED5C4);ui.label(c,"schedule-time",String.format(Locale.ROOT,"%02d:%02d",s.hour,s.minute),new RectF(246,y,311,y+24),12,0xFFEDCE83);}button(c,"Ödül mektupları",new RectF(72,210,256,238),7);navigation(c,pages);}
    /**
     * Four letters per page. A claim pending for more than 6 seconds replaces the message with a
     * prompt to refresh. Icon hits use 200+index and claim buttons 300+index, where index is the
     * letter's position in the whole list, not the slot; claim buttons are hidden while a claim is
     * pending.
     */
    void drawMail(Canvas c,double now){EventMail mail=hud.session.eventMail;List<EventMail.Letter>letters=mail.list();int pages=Math.max(1,(letters.size()+3)/4);page=Math.max(0,Math.min(page,pages-1));label(c,mail.claiming!=0&&now-mail.claimAt>6?"Yanıt bekleniyor · kontrol için yenile":mail.message,44,11,0xFFEDCE83);for(int slot=0;slot<4&&page*4+slot<letters.size();slot++){int index=page*4+slot;EventMail.Letter letter=letters.get(index);float y=76+slot*39;RectF icon=new RectF(19,y,52,y+33),iconHit=ui.hit("mail-slot",icon);ui.image(c,"mail-slot",icon,canvas->hud.item(canvas,letter.item,icon,0));hits.put(200+index,iconHit);ui.label(c,"mail-sender",letter.sender+"  ×"+letter.count,new RectF(56,y,251,y+19),11,0xFFEDCE83);ui.label(c,"mail-item",hud.combat.catalog.items.name(letter.item),new RectF(56,y+16,251,y+37),10,0xFFDED5C4);if(mail.claiming==0)button(c,"Al",new RectF(259,y,309,y+34),300+index);}navigation(c,pages);button(c,"Yenile",new RectF(166,245,251,280),8);}
    /**
     * Zone 85 shows three rows of kills/deaths plus a reward preview for the rank picked with ids
     * 9 and 10; other zones show six rows of points. Rank numbers count across pages. rewardRank
     * is clamped before use because act can push it out of range.
     */
    void drawRanks(Canvas c){int perPage=data.zone==85?3:6;int pages=Math.max(1,(data.ranks.size()+perPage-1)/perPage);page=Math.max(0,Math.min(page,pages-1));label(c,data.zone==85?"Oyuncu                   Öldürme / Ölüm":"Oyuncu                                  Puan",44,12,0xFFEDCE83);for(int slot=0;slot<perPage;slot++){if(page*perPage+slot>=data.ranks.size())break; EventState.Rank r=data.ranks.get(page*perPage+slot); float y=70+slot*24; ui.label(c,"rank-name",(page*perPage+slot+1)+". "+r.name,new RectF(20,y,235,y+24),12,r.nation==1?0xFFFFAC91:r.nation==2?0xFFA9CAFF:0xFFDED5A4); ui.label(c,"rank-score",r.points+(data.zone==85?" / "+r.deaths:""),new RectF(236,y,311,y+24),12,0xFFEDCE83);}if(data.ranks.isEmpty()){label(c,"Sıralama verisi bekleniyor…",82,12,0xFFDED5A4);} if(data.zone==85&&!chaos.rows.isEmpty()){rewardRank=Math.max(0,Math.min(rewardRank,chaos.rows.size()-1));ChaosRewardPreview.Row reward=chaos.rows.get(rewardRank);ui.label(c,"chaos-reward-rank",reward.rank+". sıra ödülleri",new RectF(55,144,273,165),12,0xFFEDCE83);button(c,"‹",new RectF(18,143,49,169),9);button(c,"›",new RectF(279,143,310,169),10);rewardIcons(c,170);ui.label(c,"chaos-reward-currency",reward.np+" NP · "+reward.cash+" KC · "+reward.noah+" Noah"+(reward.exp>0?" · "+reward.exp+" EXP":""),new RectF(9,223,319,242),10,0xFFEAD59D);}navigation(c,pages);}
    /**
     * Ids 4 and 5 change the page, which the draw methods clamp. Id 6 goes back.
     */
    void navigation(Canvas c,int pages){button(c,"‹",new RectF(19,245,58,280),4);button(c,"Geri",new RectF(71,245,150,280),6);ui.label(c,"page",(page+1)+" / "+pages,new RectF(158,245,251,280),12,0xFFEDCE83);button(c,"›",new RectF(267,245,307,280),5);}
    /**
     * ui.live.extraHit wins if it returns an id drawn this frame. Otherwise the first rectangle in
     * drawing order that contains the point wins, and -99 means a miss.
     */
    int hit(float x,float y){int extra=ui.live.extraHit(x,y);if(extra!=0&&hits.containsKey(extra))return extra;for(Map.Entry<Integer,RectF>e:hits.entrySet())if(e.getValue().contains(x,y))return e.getKey();return-99;}
    /**
     * Coordinates are converted to logical units. Movement past 8×scale pixels (|dx|+|dy|) cancels
     * the press and starts a drag that resets the anchor and repositions through refresh. Cancel
     * or a second finger aborts both. On release, a drag saves the anchor, and a tap acts only
     * when it ends on the id it started on.
     */
    @Override public boolean onTouchEvent(MotionEvent e){float x=e.getX()/ks(),y=e.getY()/ks();if(e.getActionMasked()==MotionEvent.ACTION_DOWN){downX=x;downY=y;rawX=e.getRawX();rawY=e.getRawY();dragX=windowX;dragY=windowY;dragging=false;moved=false;canDrag=true;pressed=hit(x,y);}else if(e.getActionMasked()==MotionEvent.ACTION_MOVE){float dx=e.getRawX()-rawX;float dy=e.getRawY()-rawY;if(Math.abs(dx)+Math.abs(dy)>8*scale){moved=true;pressed=-99;if(canDrag)dragging=true;}if(dragging){View decor=activity.getWindow().getDecorView();anchorX=Math.max(0,Math.min(decor.getWidth()-window.getWidth(),dragX+dx))/decor.getWidth();anchorY=Math.max(0,Math.min(decor.getHeight()-window.getHeight(),dragY+dy))/decor.getHeight();closeTooltip();refresh(true);} }else if(e.getActionMasked()==MotionEvent.ACTION_CANCEL||e.getActionMasked()==MotionEvent.ACTION_POINTER_DOWN){moved=true;pressed=-99;dragging=false;}else if(e.getActionMasked()==MotionEvent.ACTION_UP){int released=pressed;pressed=-99;if(dragging)activity.getPreferences(0).edit().putFloat("event-x",anchorX).putFloat("event-y",anchorY).apply();else if(!moved&&released==hit(x,y))act(released);dragging=false;}invalidate();return true;}
    /**
     * The id 300 and id 200 ranges are checked before 100–104, and that order matters because the
     * ranges are tested with ≥. Join captures the current joined state before the request runs.
     * Back (6) goes from mail to the schedule and from any other mode to the join view. Exceptions
     * thrown on this thread are logged, and refresh always runs afterwards.
     */
    void act(int id){try{if(id==-1){setPresentation(presentation==0?1:0);manual=presentation==0;}else if(id==-2){setPresentation(0);manual=true;if(data.zone==85){mode=2;page=0;request(()->hud.session.events.ranking(WorldCombat.time()));}}else if(id==-3){setPresentation(2);manual=false;}else if(id==-4){setPresentation(1);manual=false;}else if(id==1){boolean join=!data.joined;request(()->hud.session.events.join(join,WorldCombat.time()));}else if(id==2){mode=1;page=0;manual=true;closeTooltip();}else if(id==3){mode=2;page=0;request(()->hud.session.events.ranking(WorldCombat.time()));}else if(id==4)page--;else if(id==5)page++;else if(id==6){mode=mode==3?1:0;page=0;closeTooltip();}else if(id==7){hud.letterPanel.open();}else if(id==8)request(()->hud.session.eventMail.refresh(WorldCombat.time()));else if(id==9){rewardRank=Math.max(0,rewardRank-1);}else if(id==10){rewardRank=Math.min(chaos.rows.size()-1,rewardRank+1);}else if(id>=300){List<EventMail.Letter>rows=hud.session.eventMail.list();if(id-300<rows.size()){long letterId=rows.get(id-300).id;request(()->hud.session.eventMail.claim(letterId,hud.combat.state,hud.session.busy(),WorldCombat.time()));}} else if(id>=200){List<EventMail.Letter>rows=hud.session.eventMail.list();if(id-200<rows.size()){EventMail.Letter letter=rows.get(id-200);showTooltip(new EventState.Reward(letter.item,letter.count));}} else if(id>=100&&id<105){List<EventState.Reward>rows=visibleRewards();if(rows!=null&&id-100<rows.size())showTooltip(rows.get(id-100));}}catch(Exception ignored){hud.combat.log.add(0,"Etkinlik isteği gönderilemedi; bağlantıyı kontrol et");}refresh(true);}
}
