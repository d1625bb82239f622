/*
 * Custom-drawn popup that shows up to 12 text lines at a time in a fixed 340 by 310 layout
 * multiplied by scale, with drag scrolling, a scrollbar and a Tamam button that closes it. Drawing
 * and hit tests share the unscaled coordinates, so touch positions are divided by scale before
 * they are compared. Closing through the button also calls readDocuments on the combat log when
 * one exists.
 */
package org.bellaza.preview;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import java.util.ArrayList;

/** Popup panel listing server notice lines with a Tamam button. */
final class ServerNoticePanel extends View {
    // Entry notices are disabled; refresh only closes the panel.
    static final boolean ENTRY_NOTICES_ENABLED=false;
    /**
     * Layout size in unscaled units; onDraw multiplies it by scale.
     */
    static final float WIDTH=340, HEIGHT=310;
    final Activity activity;
    final CombatHud hud;
    final PopupWindow window;
    final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
    final ArrayList<String> lines=new ArrayList<String>();
    int scroll;
    float scale=1; long revision=-1;
    float downY; int startScroll; boolean moved,pressed;

    ServerNoticePanel(Activity activity,CombatHud hud){
        super(activity); this.activity=activity; this.hud=hud;
        // Created at 1x1 and not focusable; the content is this view itself.
        window=new PopupWindow(this,1,1,false);
        window.setSplitTouchEnabled(true);
        setContentDescription("Sunucu bilgileri");
    }

    void refresh(boolean open){
        window.dismiss();
    }

    /**
     * For example, 20 lines give 8, and 12 or fewer give 0, which also hides the scrollbar.
     */
    int maxScroll(){return Math.max(0,lines.size()-12);}

    void dismiss(){
        if(hud.combat.log!=null)hud.combat.log.readDocuments();
        window.dismiss();
    }

    @Override protected void onDraw(Canvas c){
        c.save(); c.scale(scale,scale);
        hud.box(c,0,0,WIDTH,HEIGHT,0xf0081018);
        hud.source.nine(c,"info-cerceve-9slice",new RectF(0,0,WIDTH,HEIGHT),20,20,20,20,5);
        hud.source.label(c,"SUNUCU BİLGİLERİ",new RectF(12,8,328,34),16,0xffffdf91);
        int save=c.save(); c.clipRect(14,41,324,266);
        paint.setTextSize(13); paint.setTypeface(Typeface.create("serif",Typeface.NORMAL));
        paint.setColor(0xffeee7d7);
        // Lines sit 18 units apart from baseline 57, inside the clip set just above.
        for(int i=scroll;i<lines.size()&&i<scroll+12;i++)c.drawText(lines.get(i),17,57+(i-scroll)*18,paint);
        c.restoreToCount(save);
        // The 22-unit thumb moves across 198 units from top 44, for example scroll 4 of 8 puts its
        // top at 143.
        if(maxScroll()>0){paint.setColor(0xffa58a56);float travel=198;float top=44+travel*scroll/maxScroll();c.drawRect(329,top,333,top+22,paint);}
        hud.source.button(c,"chat-sekme","Tamam",new RectF(100,274,240,302),pressed&&!moved);
        c.restore();
    }

    /**
     * A press counts only when the touch goes down inside the button rectangle. Dragging more than
     * 6 units marks moved, cancels the press and scrolls one line per 18 units, clamped: a 40-unit
     * upward drag from scroll 2 gives round(40/18)=2 and scroll 4. Release closes only if nothing
     * moved and the finger is still on the button.
     */
    @Override public boolean onTouchEvent(MotionEvent e){
        float x=e.getX()/scale,y=e.getY()/scale;
        switch(e.getActionMasked()){
            case MotionEvent.ACTION_DOWN: downY=y; startScroll=scroll; moved=false;
                pressed=x>=100&&x<=240&&y>=274&&y<=302; break;
            case MotionEvent.ACTION_MOVE: if((moved|=Math.abs(y-downY)>6)){
                scroll=Math.max(0,Math.min(maxScroll(),startScroll+Math.round((downY-y)/18))); invalidate();
            } return true;
            case MotionEvent.ACTION_UP: if(!moved&&pressed&&x>=100&&x<=240&&y>=274&&y<=302)dismiss(); pressed=false; break;
            case MotionEvent.ACTION_CANCEL:
            // A cancel or a second pointer drops the press and blocks a later release from
            // closing.
            case MotionEvent.ACTION_POINTER_DOWN: pressed=false; moved=true; break;
            default: return true; }
        invalidate(); return true;
    }

    /**
     * Closes the window without the readDocuments call that dismiss() makes.
     */
    void dispose(){window.dismiss();}
}
