/*
 * Shows a dialog that cannot be cancelled and reports the state of a ReconnectLoop, with Retry and
 * Exit buttons drawn on a 327×156 design canvas scaled to the window size. Each draw reads the
 * loop's volatile fields directly, so showing new text only needs a redraw. update() refreshes the
 * accessibility description and invalidates the view, and it must be called whenever the loop
 * changes. Drawing and hit-testing go through named LiveCanvas regions, so a region's position can
 * come from live.hit instead of the fixed rectangle.
 */
package org.bellaza.preview;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

/**
 * The window is scaled by min(width/1024, height/540): a 2048×1080 screen gives 2.0, so the dialog
 * is 654×312. The countdown rounds up and never goes below 0, so 1500 ms remaining shows as 2
 * seconds. A button fires only when released over the same button it was pressed on. Events other
 * than down, up or cancel return without a redraw. Retry is greyed while busy or denied, and now()
 * ignores it in those states anyway. The skin is released when the view detaches.
 */
final class ReconnectNotice{final Dialog dialog;final View view;final ReconnectLoop loop;final LiveCanvas live;ReconnectNotice(Activity activity,ReconnectLoop loop,Runnable exit){this.loop=loop;live=new LiveCanvas(activity,"current-notice-reconnect");dialog=new Dialog(activity);dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);ClassicSkin skin=new ClassicSkin(activity);SourceLoginSkin source=new SourceLoginSkin(skin);Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);paint.setTypeface(Typeface.DEFAULT_BOLD);view=new View(activity){int pressed=-1;void text(Canvas canvas,String value,float x,float y,float size,int color){live.draw(canvas,"text-"+Math.round(x)+"-"+Math.round(y),new RectF(x-150,y-size,x+150,y+5),value,"",output->{paint.setColor(color);paint.setTextSize(size);output.drawText(value,x-paint.measureText(value)/2,y,paint);});}@Override protected void onDraw(Canvas canvas){canvas.save();canvas.scale(getWidth()/327f,getHeight()/156f);live.legacy(canvas,"frame",new RectF(0,0,327,156),output->source.message(output,""));text(canvas,"Yeniden bağlantı",163.5f,36,17,0xffffd784);text(canvas,loop.busy?"Oturum ve karakter bilgisi doğrulanıyor…":loop.denied?"Oturum geri yüklenemedi. Tekrar giriş yap.":loop.exhausted?"İnternet gelince tekrar deneyebilirsin.":"Bağlantı kesildi. Sunucu bekleniyor…",163.5f,62,11,0xffffffff);long seconds=Math.max(0,(loop.nextAt-System.nanoTime()/1_000_000+999)/1000);text(canvas,"Deneme "+loop.attempts+" / 8"+(loop.busy||loop.exhausted||loop.denied?"":" · "+seconds+" sn"),163.5f,83,11,0xffb7c8d4);boolean confirm=!loop.busy&&!loop.denied;live.legacy(canvas,"confirm",new RectF(35,103,160,136),output->skin.art(output,pressed==0?"pressed.png":"button.png",new RectF(35,103,160,136)));live.legacy(canvas,"cancel",new RectF(169,103,292,136),output->skin.art(output,pressed==1?"pressed.png":"button.png",new RectF(169,103,292,136)));text(canvas,"Tekrar dene",97,125,13,confirm?0xffffffff:0xff777777);text(canvas,"Çıkış",230,125,13,0xffffffff);live.extras(canvas);canvas.restore();}int hit(MotionEvent event){float x=event.getX()*327/getWidth();float y=event.getY()*156/getHeight();if(live.hit("confirm",new RectF(35,103,160,136)).contains(x,y))return 0;if(live.hit("cancel",new RectF(169,103,292,136)).contains(x,y))return 1;return-1;}@Override public boolean onTouchEvent(MotionEvent event){if(event.getActionMasked()==MotionEvent.ACTION_DOWN)pressed=hit(event);else if(event.getActionMasked()==MotionEvent.ACTION_UP){int area=hit(event);if(area==pressed){if(area==0)loop.now();else if(area==1)exit.run();}pressed=-1;}else if(event.getActionMasked()==MotionEvent.ACTION_CANCEL)pressed=-1;else return true;invalidate();return true;}@Override protected void onDetachedFromWindow(){super.onDetachedFromWindow();skin.close();}};live.watch(view);dialog.setContentView(view);dialog.setCancelable(false);dialog.show();Window window=dialog.getWindow();window.setWindowAnimations(0);window.setBackgroundDrawableResource(android.R.color.transparent);DisplayMetrics metrics=activity.getResources().getDisplayMetrics();float scale=Math.min(metrics.widthPixels/1024f,metrics.heightPixels/540f);window.setLayout(Math.round(327*scale),Math.round(156*scale));update();}
/**
 * The accessibility description uses loop.detail, which can differ from the shorter drawn status
 * line.
 */
void update(){view.setContentDescription("Yeniden bağlantı. "+loop.detail+" Deneme "+loop.attempts+". Tekrar dene. Çıkış.");view.invalidate();}
void close(){dialog.dismiss();}}
