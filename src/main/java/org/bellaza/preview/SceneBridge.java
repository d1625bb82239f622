/*
 * Places a bitmap copy of a target view's frame on top of it, to mask the target while it redraws
 * and to test whether a SurfaceView is presenting. A revision counter acts as a token: holdScreen
 * and cancel increment it, and any copy or draw callback carrying an older token does nothing.
 * Completion is reported only after the overlay's own onDraw has run, through afterDraw. Retries
 * and PixelCopy results run on a main-looper handler.
 */
package org.bellaza.preview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.function.Consumer;

/** Overlay that shows a copied frame of another view while that view redraws. */
final class SceneBridge extends ImageView {
    interface Copied{void done(Bitmap bitmap);}

    private final Handler handler=new Handler(Looper.getMainLooper());
    private Runnable afterDraw;
    private int revision;
    private boolean heldDrawn;

    /**
     * A software layer, very high elevation and clickable state let it draw above siblings and
     * absorb touches while shown. It starts GONE and is hidden from accessibility.
     */
    SceneBridge(Context context){super(context);setScaleType(ScaleType.FIT_XY);
        setLayerType(LAYER_TYPE_SOFTWARE,null);setElevation(10000f);
        setClickable(true);setVisibility(GONE);setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);}

    /**
     * A token of -1 skips the revision check. An attached target with zero size is retried every
     * 32 ms until the deadline; a detached target reports null at once.
     */
    private void copy(View target,int token,long deadline,Copied done){
        if(token>=0&&token!=revision)return;
        if(!target.isAttachedToWindow()||target.getWidth()<1||target.getHeight()<1){
            if(!target.isAttachedToWindow()||SystemClock.uptimeMillis()>=deadline)done.done(null);
            else handler.postAtTime(()->copy(target,token,deadline,done),token>=0?this:null,SystemClock.uptimeMillis()+32);
            return;
        }
        // Width is capped at 1920 and height keeps the aspect ratio, for example 3840x2160 becomes
        // 1920x1080.
        int width=Math.min(1920,target.getWidth());
        int height=Math.max(1,Math.round(width*(float)target.getHeight()/target.getWidth()));
        Bitmap bitmap=Bitmap.createBitmap(width,height,Bitmap.Config.ARGB_8888);
        // Ordinary views are drawn synchronously through draw(). SurfaceViews go through
        // PixelCopy, and failed copies are retried every 32 ms until the deadline.
        if(!(target instanceof SurfaceView)){
            Canvas canvas=new Canvas(bitmap);canvas.scale(width/(float)target.getWidth(),height/(float)target.getHeight());
            target.draw(canvas);done.done(bitmap);return;
        }
        try{PixelCopy.request((SurfaceView)target,bitmap,result->{
            // A result for a stale token frees its bitmap and never calls done.
            if(token>=0&&token!=revision){bitmap.recycle();return;}
            if(result==PixelCopy.SUCCESS){done.done(bitmap);return;}
            bitmap.recycle();
            if(SystemClock.uptimeMillis()<deadline)handler.postAtTime(()->copy(target,token,deadline,done),token>=0?this:null,SystemClock.uptimeMillis()+32);
            else done.done(null);
        },handler);}
        catch(IllegalArgumentException ignored){bitmap.recycle();done.done(null);}
    }

    /** Reports whether the surface yields a copyable frame before the deadline. */
    void presented(SurfaceView target,Consumer<Boolean> done){
        // Only whether a frame could be copied is reported; the bitmap is freed at once.
        copy(target,-1,SystemClock.uptimeMillis()+3000,bitmap->{
            boolean ok=bitmap!=null;if(bitmap!=null)bitmap.recycle();done.accept(ok);});
    }

    /** True while the copied frame is shown and has been drawn. */
    boolean isHeld(){return getVisibility()==VISIBLE&&heldDrawn;}

    /** Shows a copy of the view's current frame over it. */
    void hold(View target,Consumer<Boolean> done){holdScreen(target,null,done);}

    /** Shows a copy of the view's frame, with the owner's later visible siblings drawn on top. */
    void holdScreen(View target,ViewGroup owner,Consumer<Boolean> done){
        // The new token makes any earlier hold or reveal that is still waiting a no-op.
        int token=++revision;long deadline=SystemClock.uptimeMillis()+3000;
        copy(target,token,deadline,bitmap->{
            if(token!=revision)return;
            if(bitmap==null){done.accept(false);return;}
            // Draws the owner's later visible, non-surface children onto the copy at their
            // positions and transforms, scaled to the bitmap. A PixelCopy of a SurfaceView holds
            // only the surface content.
            if(owner!=null){
                Canvas compose=new Canvas(bitmap);
                compose.scale(bitmap.getWidth()/(float)target.getWidth(),bitmap.getHeight()/(float)target.getHeight());
                for(int i=owner.indexOfChild(target)+1;i<owner.getChildCount();i++){
                    View child=owner.getChildAt(i);
                    if(child==this||child instanceof SurfaceView||child.getVisibility()!=VISIBLE)continue;
                    int saved=compose.save();
                    compose.translate(child.getLeft()-target.getLeft(),child.getTop()-target.getTop());
                    compose.concat(child.getMatrix());
                    child.draw(compose);compose.restoreToCount(saved);
                }
            }
            // done(true) waits until the overlay has actually drawn the bitmap, which is when
            // heldDrawn becomes true.
            heldDrawn=false;setImageBitmap(bitmap);setVisibility(VISIBLE);bringToFront();
            afterDraw=()->{if(token==revision){heldDrawn=true;done.accept(true);}};
            invalidate();
        });
    }

    /** Hides the held frame once the view produces a copyable frame again. */
    void reveal(View target,Consumer<Boolean> done){
        // Keeps the current token without incrementing it, so a later hold or cancel aborts the
        // reveal. It hides the overlay only after the target copies again and the overlay draws
        // once more.
        int token=revision;
        copy(target,token,SystemClock.uptimeMillis()+3000,bitmap->{
            if(token!=revision)return;
            if(bitmap==null){done.accept(false);return;}
            bitmap.recycle();
            if(getVisibility()!=VISIBLE){done.accept(true);return;}
            Runnable pending=afterDraw;
            afterDraw=()->{if(pending!=null)pending.run();if(token==revision){setVisibility(GONE);setImageDrawable(null);done.accept(true);}};
            invalidate();
        });
    }

    @Override protected void onDraw(Canvas canvas){super.onDraw(canvas);
        // The callback is posted rather than run inline, so visibility changes and reported
        // completion happen after the draw pass.
        Runnable callback=afterDraw;if(callback!=null){afterDraw=null;post(callback);} }

    /**
     * Incrementing revision makes in-flight PixelCopy results stale, and
     * removeCallbacksAndMessages drops queued retries of holds and reveals. The done callbacks of
     * cancelled operations are never called.
     */
    void cancel(){heldDrawn=false;revision++;afterDraw=null;handler.removeCallbacksAndMessages(this);setVisibility(GONE);setImageDrawable(null);}
}
