/*
 * Draws event-window chrome for the combat HUD from skin bitmaps: panels built from three-part
 * stretched strips, and buttons whose artwork depends on an action code. All bitmaps are loaded
 * once in the constructor, and drawing skips any key whose bitmap is null.
 */
package org.bellaza.preview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

import java.util.HashMap;
import java.util.Map;

final class EventArtwork{
    final CombatHud hud;
    final Map<String,Bitmap> images=new HashMap<>();
    EventArtwork(CombatHud host){ hud=host;
        for(String s:new String[]{"bar-left","bar-center","bar-right","body-left","body-center","body-right",
            "bottom-left","bottom-center","bottom-right","close-normal","close-pressed","minimize-normal","minimize-pressed",
            "expand-normal","expand-pressed","join-normal","join-pressed","slot","karus","human"})
            images.put(s,hud.skin.image("events/source/"+s+".png"));
    }
    /**
     * A missing key or a null bitmap draws nothing; otherwise the whole bitmap is scaled into to.
     */
    void image(Canvas c,String key,RectF to){Bitmap b=images.get(key);if(b!=null)c.drawBitmap(b,null,to,hud.p);}
    /**
     * End caps are 24 pixels wide but at most a third of the width; a 60-wide strip gets 20-pixel
     * caps and a 20-pixel centre.
     */
    void strip(Canvas c,String key,RectF r){float cap=Math.min(24,r.width()/3f);
        image(c,key+"-left",new RectF(r.left,r.top,r.left+cap,r.bottom));
        image(c,key+"-center",new RectF(r.left+cap,r.top,r.right-cap,r.bottom));
        image(c,key+"-right",new RectF(r.right-cap,r.top,r.right,r.bottom));
    }
    /**
     * The body fills the rect, then the bar covers at most the top 40 pixels and the bottom strip
     * at most the last 8, both drawn over the body.
     */
    void panel(Canvas c,RectF r){strip(c,"body",r);strip(c,"bar",new RectF(r.left,r.top,r.right,Math.min(r.bottom,r.top+40)));
        strip(c,"bottom",new RectF(r.left,Math.max(r.top,r.bottom-8),r.right,r.bottom));}
    RectF button(SocialCanvas social,Canvas c,String key,String text,RectF r,int action,boolean pressed){
        // Actions -3, -1 and -2 pick the close, minimize and expand art; every other action uses
        // the join art.
        String asset=action==-3?"close":action==-1?"minimize":action==-2?"expand":"join";
        social.live.draw(c,key,r,text,pressed?"pressed":"",cc->{image(cc,asset+(pressed?"-pressed":"-normal"),r);
            // The three symbol texts get no label, so only the button artwork shows.
            if(!text.equals("×")&&!text.equals("−")&&!text.equals("□"))
                hud.source.label(cc,social.live.text(key,text),r,13,0xFFF4E7C5);});
        return social.hit(key,r);
    }
}
