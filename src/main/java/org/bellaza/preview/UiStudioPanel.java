/*
 * Binds one named UiStudio screen and draws its widgets by uid, filling {name} placeholders in
 * their text and returning each widget's hit rectangle. Between beginOrdered and endOrdered, draw
 * calls are stored per uid and replayed in the screen's widget order with "custom." widgets
 * interleaved; outside that window they draw immediately. The "source-host" widget maps a
 * fixed-size source coordinate space onto its screen rectangle, both as a canvas transform and for
 * converting points and rectangles.
 */
package org.bellaza.preview;

import android.graphics.Canvas;
import android.graphics.RectF;

import java.util.HashMap;
import java.util.Map;

import org.bellaza.preview.UiStudio.Screen;
import org.bellaza.preview.UiStudio.Widget;

final class UiStudioPanel {
    final UiStudio ui; final Screen screen;
    Map<String, Runnable> ordered;
    UiStudioPanel(UiStudio ui,String screen){this.ui=ui;this.screen=ui.screen(screen);}
    /**
     * Draws every "custom." widget without checking visibility, for use outside ordered mode.
     */
    void extras(Canvas c){for(Widget w:screen.widgets)if(w.uid.startsWith("custom."))ui.draw(c,screen,w,screen.bounds(w,screen.width,screen.height),null,"",w.color);}
    /**
     * Scans from the end of the widget list so the topmost match wins, and returns 0 when no
     * visible custom widget with an action contains the point.
     */
    int extraHit(float x,float y){for(int i=screen.widgets.size()-1;i>=0;i--){Widget w=screen.widgets.get(i);if(w.uid.startsWith("custom.")&&w.action!=0&&screen.visible(w)&&screen.hit(w,screen.width,screen.height).contains(x,y))return w.action;}return 0;}
    RectF rect(String uid){return screen.bounds(uid,screen.width,screen.height);}
    boolean visible(String uid){return screen.visible(screen.widget(uid));}
    /**
     * A hidden widget returns an empty rectangle, so hit tests on it fail.
     */
    RectF hit(String uid){if(!visible(uid))return new RectF();return screen.hit(screen.widget(uid),screen.width,screen.height);}
    /**
     * variables are name/value pairs and an odd trailing entry is ignored: ("n","5") turns "{n}
     * adet" into "5 adet".
     */
    String text(String uid,String fallback,String...variables){String value=screen.text(screen.widget(uid),fallback);for(int i=0;i+1<variables.length;i+=2)value=value.replace("{"+variables[i]+"}",variables[i+1]);return value;}
    RectF draw(Canvas c,String uid,String fallback,String...variables){return variant(c,uid,fallback,fallback,variables);}
    RectF variant(Canvas c,String uid,String fallback,String state,String...variables){Widget w=screen.widget(uid);String value=text(uid,fallback,variables);paint(uid,()->ui.draw(c,screen,w,rect(uid),value,state,w.color));return hit(uid);}
    void beginOrdered(){ordered=new HashMap<>();}
    // Draws immediately, or defers until endOrdered so widgets paint in screen order
    void paint(String uid,Runnable drawer){if(ordered==null)drawer.run();else ordered.put(uid,drawer);}
    /**
     * Only the last drawer queued for a uid is kept, and hidden widgets are skipped even when one
     * was queued.
     */
    void endOrdered(Canvas c){Map<String,Runnable> pending=ordered;ordered=null;if(pending==null)return;for(Widget w:screen.widgets){if(!screen.visible(w))continue;if(w.uid.startsWith("custom."))ui.draw(c,screen,w,rect(w.uid),null,"",w.color);else{Runnable drawer=pending.get(w.uid);if(drawer!=null)drawer.run();}}}
    void source(Canvas c,float sourceWidth,float sourceHeight){RectF r=rect("source-host");c.translate(r.left,r.top);c.scale(r.width()/sourceWidth,r.height()/sourceHeight);}
    /**
     * With the host spanning x 100..300 and a source width of 400, sx is 0.5, so a source left of
     * 40 maps to 120.
     */
    RectF fromSource(RectF r,float sourceWidth,float sourceHeight){RectF host=rect("source-host");float sx=host.width()/sourceWidth,sy=host.height()/sourceHeight;return new RectF(host.left+r.left*sx,host.top+r.top*sy,host.left+r.right*sx,host.top+r.bottom*sy);}
    /**
     * Inverts the host mapping: with the same host, screen x 120 maps back to 40.
     */
    float sourceX(float x,float sourceWidth){RectF r=rect("source-host");return (x-r.left)*sourceWidth/r.width();}
    float sourceY(float y,float sourceHeight){RectF r=rect("source-host");return (y-r.top)*sourceHeight/r.height();}
    /**
     * Keeps a strip at most height tall, at the bottom of the widget when above is true and at the
     * top otherwise.
     */
    RectF tooltip(String uid,float height,boolean above){RectF r=rect(uid);float h=Math.min(r.height(),height);if(above)r.top=r.bottom-h;else r.bottom=r.top+h;return r;}
}
