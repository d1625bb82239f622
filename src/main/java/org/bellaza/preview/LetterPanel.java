/*
 * Draws a fixed 540 by 360 letter panel inside a PopupWindow centred over the activity and scaled
 * to fit it, then turns taps into mail operations on the session's EventMail. Mail work runs one
 * job at a time on a single-thread executor through request, which tracks pending jobs in queued
 * and sending and posts a refresh back to the UI thread when each job ends. refresh polls every 60
 * time units, updates the shortcut's pending flag, and shows, moves or dismisses the popup. onDraw
 * rebuilds the hits map on every frame, and onTouchEvent, hit and act read it to turn a tap into
 * an action id. Background jobs write EventMail.message, so every access to it locks on the
 * EventMail object.
 */
package org.bellaza.preview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

final class LetterPanel extends View {
    /**
     * Work passed to request; any exception it throws is replaced by a connection notice in
     * EventMail.message.
     */
    interface Request { void run() throws Exception; }
    /**
     * Logical panel size: all drawing and hit rectangles use these units and are multiplied by
     * scale on screen.
     */
    static final int W = 540;
    static final int H = 360;
    final CombatHud hud;
    final SocialCanvas ui;
    final Activity activity;
    final PopupWindow window;
    /**
     * Maps action id to hit rectangle in logical units. Insertion order decides which id wins
     * where rectangles overlap.
     */
    final LinkedHashMap<Integer,RectF> hits=new LinkedHashMap<>();
    boolean opened;
    boolean old;
    boolean confirmDelete;
    long selected;
    int page;
    /**
     * -99 means no id is pressed; hit returns the same value for empty space.
     */
    int pressed=-99;
    int bodyScroll;
    /**
     * Next time refresh may poll. It starts at 0, so the first refresh always polls.
     */
    double nextPoll;
    float downX;
    float downY;
    boolean moved;
    float scale=1f;
    boolean disposed;
    final ExecutorService requests=Executors.newSingleThreadExecutor();
    final AtomicInteger queued=new AtomicInteger();
    final AtomicBoolean sending=new AtomicBoolean();
        final Bitmap sheet;
        final Bitmap controls;

    LetterPanel(Activity activity, CombatHud hud) {
        super(activity);
        this.activity=activity;
        this.hud=hud;
        ui=new SocialCanvas(hud,"current-social-letters",this);
        sheet=hud.skin.image("letters/mail1.png");
        controls=hud.skin.image("letters/mail2.png");
        // Created at 1x1 and not focusable; refresh sets the real size before showing it.
        window=new PopupWindow(this,1,1,false);
        window.setSplitTouchEnabled(true);
        setContentDescription("Mektuplar: yeni, geçmiş, oku ve eki al");
    }
    EventMail mail(){ return hud.session.eventMail; }
    void request(Request request) {
        // The counter goes up before submitting, so sending stays true until the last of several
        // overlapping jobs has finished.
        if (disposed) return; queued.incrementAndGet(); sending.set(true);
        // Runs on the worker thread. The finally block decrements the counter, clears sending only
        // at zero, and posts refresh to the UI thread, whether the job succeeded or failed.
        try { requests.execute(() -> { try { request.run(); } catch(Exception e) { synchronized(mail()) { mail().message="Mektup isteği gönderilemedi; bağlantıyı kontrol et"; } } finally { if(queued.decrementAndGet() == 0) sending.set(false); post(() -> refresh(true)); } }); }
        catch(RejectedExecutionException e) { if(queued.decrementAndGet() == 0) sending.set(false); }
    }

    void open() {
        if (hud.session == null) return;
        opened = true;
        old = false;
        page = 0;
        selected = 0;
        confirmDelete = false;
        // The new-letters list is fetched in the background, while refresh(true) shows the popup
        // at once with the data already held.
        request(() -> mail().refresh(false, WorldCombat.time()));
        refresh(true);
    }
    void hide(){ opened=false; window.dismiss(); hud.eventHud.closeTooltip(this); }
    /**
     * Example: a 2048 by 1152 decor view gives scale min(2,2)*0.95=1.9, a 1026 by 684 popup, and
     * x=511, y=234.
     */
    void refresh(boolean layout) {
        if(disposed || hud.session==null) return;
        double now=WorldCombat.time();
        // Skipped while a job is pending so polls do not pile up; now is captured for the lambda.
        if(now>=nextPoll&&!sending.get()){ nextPoll=now+60; request(() -> mail().poll(now)); }
        if(hud.vitalShortcuts!=null)hud.vitalShortcuts.mailPending=mail().pending();
        // Called with false, or while closed, the popup is dismissed but the poll and pending flag
        // above still run.
        if(!opened||!layout){ window.dismiss(); hud.eventHud.closeTooltip(this); return; }
        View parent=activity.getWindow().getDecorView();
        // Before layout the decor view has no width or window token, and showAtLocation needs a
        // token.
        if(parent.getWidth()==0||parent.getWindowToken()==null)return;
        int width;
        scale=Math.min(parent.getWidth()/1024f,parent.getHeight()/576f)*.95f;width=Math.round(W*scale);int height=Math.round(H*scale);
        int x=(parent.getWidth()-width)/2,y=(parent.getHeight()-height)/2;
        if(window.isShowing())window.update(x,y,width,height);
        else{window.setWidth(width);window.setHeight(height);window.showAtLocation(parent,Gravity.TOP|Gravity.LEFT,x,y);}
        invalidate();
    }
    void dispose() { disposed=true; requests.shutdownNow(); window.dismiss(); hud.eventHud.closeTooltip(this); }
    /**
     * The text first passes through ui.live.text under this id. legacyLabel only draws that result
     * when ui.live falls back to it.
     */
    void label(Canvas canvas,String id,String text,RectF area,float size,int color){ String shown=ui.live.text(id,text);ui.live.draw(canvas,id,area,text,"",next->legacyLabel(next,shown,area,size,color)); }
    /**
     * Text wider than the area minus 6 shrinks in proportion: size 12 measuring 200 in a 100-wide
     * area becomes 12*94/200=5.64. ascent plus descent centres it vertically.
     */
    void legacyLabel(Canvas canvas,String shown,RectF area,float size,int color){ Paint p=hud.p; p.reset(); p.setAntiAlias(true); p.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); p.setTextSize(size); float width=p.measureText(shown); if(width>area.width()-6)p.setTextSize(size*Math.max(1,area.width()-6)/width); p.setColor(color); canvas.drawText(shown,area.centerX()-p.measureText(shown)/2,area.centerY()-(p.ascent()+p.descent())/2,p); }
    void sprite(Canvas c,Bitmap b,Rect s,RectF d){ if(b!=null)c.drawBitmap(b,s,d,hud.p); }
    /**
     * The rectangle ui.button returns is stored as this id's hit area; pressed==id draws the
     * pressed state.
     */
    void button(Canvas canvas,int id,String label,RectF area){ hits.put(id,ui.button(canvas,"button-"+id,label,area,pressed==id)); }

    @Override protected void onDraw(Canvas canvas) {
        // hits is rebuilt from scratch, so only what this frame draws can be tapped.
        canvas.save(); canvas.scale(scale,scale); hits.clear();
        ui.image(canvas,"frame",new RectF(0,0,W,H),next->{hud.box(next,0,0,W,H,0xf2151615);hud.source.nine(next,"info-cerceve-9slice",new RectF(0,0,W,H),20,20,20,20,5);});
        label(canvas,"title","MEKTUPLAR",new RectF(12,5,485,37),17,0xffedce83);
        button(canvas,0,"×",new RectF(496,4,535,40));
        button(canvas,1,"Yeni",new RectF(12,43,103,76));button(canvas,2,"Geçmiş",new RectF(107,43,199,76));button(canvas,3,"Yenile",new RectF(203,43,295,76));
        ui.box(canvas,"tab-selected",new RectF(old?107:12,73,old?198:103,76),0xffcaba67);
        // Clamps page to the last page of five: 12 letters give (12-1)/5=2, so pages 0 to 2. An
        // empty list gives page 0.
        List<EventMail.Letter>letters=mail().list(old);page=Math.max(0,Math.min(page,Math.max(0,(letters.size()-1)/5)));
        ui.image(canvas,"list-paper",new RectF(10,83,253,310),next->sprite(next,sheet,new Rect(26,149,338,418),new RectF(10,83,253,310)));ui.image(canvas,"body-paper",new RectF(259,83,530,310),next->sprite(next,sheet,new Rect(26,149,338,418),new RectF(259,83,530,310)));
        for(int row=0;row<5&&page*5+row<letters.size();row++){
            int offset=page*5+row; EventMail.Letter item=letters.get(offset);
            float top=88+row*42; RectF rowBox=new RectF(19,top,243,top+40);
            RectF hit=ui.hit("letter-row",rowBox);
            // The selected letter gets a brighter fill and a thicker, lighter outline.
            ui.image(canvas,"letter-row",rowBox,next->{hud.box(next,rowBox.left,rowBox.top,rowBox.width(),rowBox.height(),item.id==selected?0xd9504327:0xd922211d); hud.p.setShader(null); hud.p.setAlpha(255); hud.p.setAntiAlias(true); hud.p.setStyle(Paint.Style.STROKE); hud.p.setStrokeWidth(item.id==selected?2.2f:1.5f); hud.p.setColor(item.id==selected?0xffffd375:0xffa98b50); next.drawRect(rowBox,hud.p); hud.p.setStyle(Paint.Style.FILL);});
            label(canvas,"row-sender",item.sender+(item.status==1?" •":""),new RectF(26,top,237,top+18),12,0xffffe6a4);
            label(canvas,"row-subject",item.subject,new RectF(26,top+18,237,top+37),11,0xffece3cc);
            // The id 100+offset holds the absolute list index that act reads back. A row ui.live
            // hides gets an empty rectangle that contains no point.
            hits.put(100+offset,ui.live.visible("letter-row")?hit:new RectF());
        }
        // The waiting text shows until the loaded flag for the current tab is set.
        if(letters.isEmpty())label(canvas,"empty",(old?mail().historyLoaded:mail().loaded)?"Mektup yok":"Mektuplar bekleniyor…",new RectF(20,123,244,177),13,0xff3d2b19);
        EventMail.Letter letter=mail().find(selected);
        if(letter!=null){
            label(canvas,"subject",letter.subject,new RectF(269,88,518,113),14,0xff2c1b0e);label(canvas,"sender",letter.sender+" · "+letter.days+" gün",new RectF(269,114,518,135),11,0xff4d3525);
            // Shows the body once loaded. If this letter's read began less than 8 units ago, it
            // shows an opening notice; otherwise it asks for another tap.
            String body=letter.bodyLoaded?letter.body:mail().reading==selected&&WorldCombat.time()-mail().readAt<8?"Mektup açılıyor…":"Metni almak için mektuba tekrar dokun";
            ui.live.draw(canvas,"body",new RectF(271,140,514,235),body,"",next->drawBody(next,body,new RectF(271,140,514,235)));
            // Id 8 makes the attachment icon show its reward tooltip.
            if(letter.attachment()){RectF item=new RectF(273,243,315,285);ui.image(canvas,"attachment",item,next->hud.item(next,letter.item,item,0));hits.put(8,ui.hit("attachment",item));label(canvas,"attachment-count","×"+letter.count+(letter.coins>0?"  +"+letter.coins+" Noah":""),new RectF(318,243,516,265),12,0xff382512);label(canvas,"attachment-name",hud.combat.catalog.items.name(letter.item),new RectF(318,265,516,290),11,0xff382512);}
            // Status 1 with an attachment gives the wide claim button (id 7), labelled as waiting
            // while claiming is non-zero; any other letter gets the narrower delete button (id 9).
            String primary=letter.status==1&&letter.attachment()?(mail().claiming==0?"Eki al":"Bekleniyor"):"Sil";int action=letter.status==1&&letter.attachment()?7:9;RectF primaryRect=letter.status==1&&letter.attachment()?new RectF(387,314,527,350):new RectF(432,314,527,350);button(canvas,action,primary,primaryRect);
        } else label(canvas,"select-message","Okumak için bir mektup seç",new RectF(270,156,520,202),13,0xff49311e);
        // The page count rounds up with a minimum of 1: 12 letters give (12+4)/5=3.
        button(canvas,4,"‹",new RectF(12,314,50,350));button(canvas,5,"›",new RectF(210,314,249,350));label(canvas,"page",(page+1)+" / "+Math.max(1,(letters.size()+4)/5),new RectF(55,314,205,350),12,0xffedce83);
        String notice;synchronized(mail()){notice=mail().message;}label(canvas,"notice",notice,new RectF(299,43,525,78),10,0xffedce83);
        if(confirmDelete){
            // Clearing hits here leaves only confirm (10) and cancel (11) tappable while the
            // dialog is up.
            hits.clear();ui.box(canvas,"confirm-dim",new RectF(0,0,W,H),0x88000000);ui.live.draw(canvas,"confirm-frame",new RectF(122,111,418,248),"Mektubu sil","",next->hud.skin.panel(next,new RectF(122,111,418,248),ui.live.text("confirm-frame","Mektubu sil")));label(canvas,"confirm-message","Bu mektup silinsin mi?",new RectF(131,145,409,187),14,0xffedce83);
            button(canvas,10,"Confirm",new RectF(138,199,262,236));button(canvas,11,"Cancel",new RectF(279,199,401,236));
        }
        // Drawn last, so the extras sit above the whole panel.
        ui.extras(canvas);
        canvas.restore();
    }

    void drawBody(Canvas canvas,String text,RectF area){
        hud.p.setShader(null);hud.p.setAlpha(255);hud.p.setAntiAlias(true);hud.p.setTextSize(12);hud.p.setTypeface(Typeface.DEFAULT);hud.p.setColor(0xff332317);hud.p.setTextAlign(Paint.Align.LEFT);
        ArrayList<String>lines=new ArrayList<>();
        // The -1 limit keeps trailing empty lines, so blank lines at the end still take up rows.
        for(String source:text.split("\\n",-1)){
            if(source.isEmpty()){lines.add("");continue;}
            // breakText gives how many characters fit the width; the minimum of 1 keeps the loop
            // moving when one character is wider than the area.
            for(String remaining=source;!remaining.isEmpty();){int count=Math.max(1,hud.p.breakText(remaining,true,area.width(),null));lines.add(remaining.substring(0,count));remaining=remaining.substring(count);}
        }
        // Clamps the scroll to lines minus 5, and the loop below draws up to six rows from there.
        bodyScroll=Math.min(bodyScroll,Math.max(0,lines.size()-5));
        canvas.save();
        canvas.clipRect(area);
        // The first baseline sits 14 below the top, then each line is 16 lower; clipRect cuts off
        // the overflow.
        for(int row=bodyScroll;row<lines.size()&&row<bodyScroll+6;row++)canvas.drawText(lines.get(row),area.left,area.top+14+(row-bodyScroll)*16,hud.p);
        canvas.restore();
    }

    /**
     * ui.live extra hits win first, except that during delete confirmation only 10 and 11 pass.
     * Then hits is searched in insertion order, and -99 means nothing.
     */
    int hit(float x,float y){int live=ui.live.extraHit(x,y);if(live!=0&&(!confirmDelete||live==10||live==11))return live;for(Map.Entry<Integer,RectF> e:hits.entrySet())if(e.getValue().contains(x,y))return e.getKey();return -99;}
    @Override public boolean onTouchEvent(MotionEvent event){
        // Dividing by scale converts touches to the logical units hits is stored in.
        float x=event.getX()/scale,y=event.getY()/scale;
        switch(event.getActionMasked()){
            case MotionEvent.ACTION_DOWN:downX=x;downY=y;moved=false;pressed=hit(x,y);break;
            case MotionEvent.ACTION_MOVE:
                // Moving more than 7 units (x plus y) cancels the tap. A drag that began in the
                // body scrolls in whole 16-unit lines: 40 upward gives round(2.5)=3. downY then
                // resets, so each step is measured anew.
                if(Math.abs(x-downX)+Math.abs(y-downY)>7){moved=true;pressed=-99;if(ui.hit("body",new RectF(259,135,530,236)).contains(downX,downY)){bodyScroll=Math.max(0,bodyScroll+Math.round((downY-y)/16));downY=y;}}
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_CANCEL:
                // A second finger or a cancel voids the pending tap.
                moved=true;pressed=-99;break;
            case MotionEvent.ACTION_UP:
                // An action fires only if nothing moved and the release lands on the same id as
                // the press.
                int pressedId=pressed;pressed=-99;if(!moved&&pressedId==hit(x,y))act(pressedId);break;
        }
        invalidate();return true;
    }
    void act(int id){
        // Every action except the attachment tap closes the tooltip.
        if (id != 8) hud.eventHud.closeTooltip(this);
        if(id==0){hide();return;}
        if(id==1||id==2){
            old=(id==2);page=0;selected=0;confirmDelete=false;
            request(()->mail().refresh(old,WorldCombat.time()));
        }else if(id==3)request(()->mail().refresh(old,WorldCombat.time()));
        else if(id==4)page--;
        else if(id==5)page++;
        else if(id>=100){
            List<EventMail.Letter> letters=mail().list(old);
            int index=id-100;
            if(index<letters.size()){
                // selected changes at once so the highlight appears before the read finishes;
                // readId fixes the letter for the job.
                long readId=selected=letters.get(index).id;
                bodyScroll=0;
                request(()->mail().read(readId,WorldCombat.time()));
            }
        }
        else if(id==7){long target=selected;request(()->{
            if(!mail().claim(target,hud.combat.state,hud.session.busy(),WorldCombat.time()))synchronized(mail()){mail().message="Bu durumda mektup eki alınamaz";}
        });}
        else if(id==8){EventMail.Letter item=mail().find(selected);if(item!=null&&item.item!=0)hud.eventHud.showTooltip(this,new EventState.Reward(item.item,item.count));}
        else if(id==9)confirmDelete=true;
        else if(id==11)confirmDelete=false;
        else if(id==10){confirmDelete=false;long target=selected;request(()->mail().delete(target,WorldCombat.time()));}
        // Every action ends in a refresh. After hide, opened is false, so it dismisses the popup.
        refresh(true);
    }
}
