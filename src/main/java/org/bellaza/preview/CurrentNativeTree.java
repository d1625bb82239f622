/*
 * A LinearLayout that lets its children lay out normally, then after each layout walks the whole
 * tree and moves and scales keyed leaf views to rects held by a LiveCanvas. Those rects use a
 * design space of designWidth by designHeight, which is stretched to the layout's real size. The
 * walk also records pixel hit rects for visible clickable views. dispatchTouchEvent routes
 * gestures by those rects rather than by normal view bounds, so it relies on onLayout having run
 * first. dispatchDraw then paints the live extras on top, in design units.
 */
package org.bellaza.preview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class CurrentNativeTree extends LinearLayout {
    final LiveCanvas live;
    /**
     * Explicit keys from register(); these win over an "edit:" tag on the same view.
     */
    final Map<View, String> targets = new LinkedHashMap<>();
    /**
     * Insertion order is depth-first walk order, which is also draw order, so the touch search
     * scans backwards to find the topmost view.
     */
    final Map<View, RectF> hits = new LinkedHashMap<>();
    /**
     * The view that receives every event of the current gesture, from ACTION_DOWN until ACTION_UP
     * or ACTION_CANCEL.
     */
    View captured;
    float designWidth, designHeight;
    /**
     * Clipping is off so that translated or enlarged children can still draw outside their
     * parent's bounds.
     */
    CurrentNativeTree(Context c, String scope, float w, float h) { super(c);live=new LiveCanvas(c,scope).watch(this);designWidth=w;designHeight=h;setClipChildren(false);setClipToPadding(false); }
    void register(View view, String key) { targets.put(view,key); }
    // Leaf views keyed by register() or an "edit:" tag are moved and scaled to their edited design rect.
    void walk(View view, float left, float top) {
        // left and top add up child offsets, so they are always relative to this layout; groups
        // are never keyed themselves.
        if (view instanceof ViewGroup) { ViewGroup group=(ViewGroup)view;group.setClipChildren(false);group.setClipToPadding(false);for(int i=0;i<group.getChildCount();i++){View child=group.getChildAt(i);walk(child,left+child.getLeft(),top+child.getTop());} return; }
        // For example, a width of 1080 px with designWidth 540 gives scaleX 2; before the first
        // layout the width is 0, and the method returns.
        Object tag=view.getTag(); String key=targets.get(view); if(key==null){if(!(tag instanceof String str)||!str.startsWith("edit:")) return;else key=str.substring(5);} float scaleX=getWidth()/designWidth,scaleY=getHeight()/designHeight;if(scaleX<=0||scaleY<=0) return;
        RectF base=new RectF(left/scaleX,top/scaleY,(left+view.getWidth())/scaleX,(top+view.getHeight())/scaleY); RectF edit=live.rect(key,base);
        // With the pivot at 0, scaling grows from the top-left corner, so the translation alone
        // places it: left 100 px, scaleX 2 and edit.left 80 give a translation of 60. A zero-sized
        // view keeps scale 1 to avoid dividing by zero.
        view.setPivotX(0);view.setPivotY(0);view.setTranslationX(edit.left*scaleX-left);view.setTranslationY(edit.top*scaleY-top);view.setScaleX(view.getWidth()==0?1:edit.width()*scaleX/view.getWidth());view.setScaleY(view.getHeight()==0?1:edit.height()*scaleY/view.getHeight());view.setVisibility(live.visible(key)?View.VISIBLE:View.INVISIBLE);
        // The instanceof check stops a second wrapper from being added on every layout pass.
        if(!(view.getBackground() instanceof CurrentNativeCanvas.Background)) view.setBackground(new CurrentNativeCanvas.Background(live,key,view.getBackground()==null?new ColorDrawable(0):view.getBackground()));
        if(live.visible(key) && view.isClickable()){RectF area=live.hit(key,base);hits.put(view,new RectF(area.left*scaleX,area.top*scaleY,area.right*scaleX,area.bottom*scaleY));} CurrentNativeCanvas.applyText(view,live,key,Math.min(scaleX,scaleY));
    }
    /**
     * Hits are rebuilt on every pass, so views that were removed or hidden drop out.
     */
    @Override protected void onLayout(boolean change,int l,int t,int r,int b){super.onLayout(change,l,t,r,b);hits.clear();for(int i=0;i<getChildCount();i++){View child=getChildAt(i);walk(child,child.getLeft(),child.getTop());}}
    @Override protected void dispatchDraw(Canvas canvas){super.dispatchDraw(canvas);int s=canvas.save();canvas.scale(getWidth()/designWidth,getHeight()/designHeight);live.extras(canvas);canvas.restoreToCount(s);}
    // Touches are routed to the topmost edited hit rect and mapped back into the view's own coordinates.
    @Override public boolean dispatchTouchEvent(MotionEvent event){int action=event.getActionMasked(); if(action==MotionEvent.ACTION_DOWN){captured=null;List<View>v=new ArrayList<>(hits.keySet());for(int i=v.size()-1;i>=0;i--)if(v.get(i).isEnabled()&&hits.get(v.get(i)).contains(event.getX(),event.getY())){captured=v.get(i);break;}} if(captured==null)return super.dispatchTouchEvent(event);RectF bounds=hits.get(captured);if(bounds==null){captured=null;return true;}MotionEvent local=MotionEvent.obtain(event);local.setLocation((event.getX()-bounds.left)*captured.getWidth()/bounds.width(),(event.getY()-bounds.top)*captured.getHeight()/bounds.height());try{captured.dispatchTouchEvent(local);}finally{local.recycle();if(action==MotionEvent.ACTION_UP||action==MotionEvent.ACTION_CANCEL)captured=null;}return true;}
}
