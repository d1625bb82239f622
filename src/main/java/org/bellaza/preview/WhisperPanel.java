/*
 * Shows a popup panel over the activity that either lists private-message threads from
 * SessionUiState or shows one thread's text with a compose button. All geometry is written in a
 * 322×272 unit space scaled from the decor view's width, so drawing multiplies by scale and touch
 * handling divides by it to reuse the same rectangles. An empty target selects the list view; a
 * non-empty one selects that thread. Taps resolve on release through button indices (0 minimize, 1
 * close, 2 back, 3 compose), and sending goes through an AlertDialog that calls
 * menus.actions.privateMessage and then switches to that thread.
 */
package org.bellaza.preview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/** Özel mesaj konuşmalarını gösteren açılır panel. */
final class WhisperPanel extends View {
    final GameMenus menus;
    final Activity activity;
    final SessionUiState session;
    final CombatHud hud;
    final SocialCanvas ui;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final Bitmap frame;
    /**
     * Sprite sheet for the title strip and thread rows.
     */
    final Bitmap rowSprites;
    final PopupWindow window;
    AlertDialog composer;
    /**
     * draft keeps the unsent message body between compose dialogs and is written when a dialog is
     * dismissed.
     */
    String target = "", draft = "";
    /**
     * scroll counts rows from the top in list view but wrapped lines back from the newest in
     * thread view; pressed is the button index under the finger, or -1.
     */
    int scroll, pressed = -1;
    float downX, downY, scale = 1f;
    boolean moved, minimized;
    long seenIncoming;
    static final float WIDTH = 322f, HEIGHT = 272f;

    WhisperPanel(GameMenus owner) {
        super(owner.activity);
        menus = owner; activity = owner.activity; session = owner.session; hud = owner.hud;
        ui = new SocialCanvas(hud, "current-social-whisper", this);
        frame = load("whisper"); rowSprites = load("whisper-rows");
        // Created at 1×1 and without focus; show() sets the real size before each display.
        window = new PopupWindow(this, 1, 1, false);
        window.setSplitTouchEnabled(true);
        setContentDescription("Özel mesaj konuşmaları");
    }

    /**
     * Returns null on any failure, including a missing asset; image() skips null bitmaps, so that
     * part of the frame is simply not painted.
     */
    Bitmap load(String name) { try (InputStream s = PatchAssets.open(activity, "live/ui/social/" + name + ".png")) { return BitmapFactory.decodeStream(s); } catch (Exception e) { return null; } }

    /**
     * A null name is treated as empty and opens the list view; a named thread is opened in the
     * session first, and scroll restarts at the top or newest line.
     */
    void show(String name) { target = name == null ? "" : name; minimized = false; if(!target.isEmpty()) session.openThread(target); scroll=0; show(); }
    void refresh(boolean visible) { if(!visible) window.dismiss(); else if(window.isShowing()) invalidate(); }
    void toggle() { if(window.isShowing()) hide(); else show(""); }

    void show() {
        // Without a window token the decor view is not attached yet, so the method returns without
        // showing anything.
        View root = activity.getWindow().getDecorView(); if(root.getWindowToken() == null) return;
        // Layout is authored for a 1024-unit-wide screen: a 2048-pixel-wide root gives scale 2, a
        // 644×544 window placed at (408, 284).
        scale = root.getWidth() / 1024f;
        window.setWidth(Math.round(WIDTH*scale)); window.setHeight(Math.round(HEIGHT*scale));
        if(!window.isShowing()) window.showAtLocation(root, Gravity.TOP | Gravity.LEFT, Math.round(204*scale), Math.round(142*scale));
        invalidate();
    }
    void hide() { minimized = true; window.dismiss(); if(composer != null) composer.dismiss(); }
    void closeCurrent() { if(!target.isEmpty()) session.closeThread(target); target=""; scroll=0; invalidate(); }

    @Override protected void onDraw(Canvas canvas) {
        canvas.save(); canvas.scale(scale, scale);
        ui.image(canvas, "background", new RectF(0,0,WIDTH,HEIGHT), graphics -> { paint.setColor(0xf0091015); graphics.drawRect(0,0,WIDTH,HEIGHT,paint); });
        ui.image(canvas, "frame", new RectF(0,0,WIDTH,HEIGHT), graphics -> {
            // The 304×152 frame bitmap is stretched in slices: its top 24 rows become the 27-unit
            // title bar, its 3-pixel side columns grow from 124 to 242 units tall, and its bottom
            // 4 rows fill the last 3 units.
            image(graphics, frame, new Rect(0,0,304,24), new RectF(0,0,WIDTH,27));
            image(graphics, frame, new Rect(0,24,3,148), new RectF(0,27,3,269));
            image(graphics, frame, new Rect(301,24,304,148), new RectF(319,27,WIDTH,269));
            image(graphics, frame, new Rect(0,148,304,152), new RectF(0,269,WIDTH,HEIGHT));
        });
        ui.image(canvas, "title-strip", new RectF(2,2,320,27), graphics -> image(graphics, rowSprites, new Rect(1,1,169,21), new RectF(2,2,320,27)));
        ui.label(canvas, "title", target.isEmpty() ? "ÖZEL MESAJLAR (" + session.threadCount() + ")" : target, new RectF(6,3,256,26), 13, 0xfff3dfab);
        button(canvas, "−", new RectF(262,3,286,26), 0); button(canvas, "×", new RectF(290,3,316,26), 1);
        if(target.isEmpty()) {
            // Clamps scroll so the last page still fills seven rows: with 10 threads scroll stays
            // at most 3, and with 7 or fewer it is 0.
            String[] rows = session.threads(); scroll = Math.min(scroll, Math.max(0, rows.length - 7));
            for(int i=0;i<7;i++) if(i+scroll < rows.length) {
                String name = rows[i+scroll]; float y=33+i*28; int unread=session.unread(name);
                // Unread threads take the sprite band at rows 49–69 instead of 25–45.
                ui.image(canvas, "thread-row", new RectF(7,y,315,y+25), graphics -> image(graphics, rowSprites, new Rect(1,unread>0?49:25,169,unread>0?69:45), new RectF(7,y,315,y+25)));
                ui.label(canvas, "thread-name", name + (unread > 0 ? " (" + unread + ")" : ""), new RectF(12,y,280,y+25), 12, unread > 0 ? 0xffffdc62 : 0xffffffff);
                // Row close buttons use indices 10 and up so they never clash with the fixed
                // buttons 0–3.
                button(canvas, "×", new RectF(288,y,312,y+25), i+10);
            }
            if(rows.length == 0) ui.label(canvas, "empty", "Henüz konuşma yok", new RectF(12,55,310,85), 13, 0xffbdc6cc);
        } else {
            button(canvas, "‹ Konuşmalar", new RectF(7,31,142,53), 2);
            String thread = session.thread(target); ArrayList<String> lines = new ArrayList<>(); paint.setTextSize(12);
            // Wraps each paragraph greedily by character: a character that would push the measured
            // width past 292 units starts a new line, and an empty paragraph still yields one
            // empty line.
            for(String paragraph : thread.split("\n")) { String line=""; for(int i=0;i<paragraph.length();i++){ String next=line+paragraph.charAt(i); if(paint.measureText(next)>292) { lines.add(line); line=""; } line += paragraph.charAt(i); } lines.add(line); }
            scroll=Math.min(scroll, Math.max(0, lines.size()-10)); int first=Math.max(0, lines.size()-10-scroll);
            ui.live.draw(canvas, "body", new RectF(10,57,312,223), thread, "", graphics -> { int saved=graphics.save(); graphics.clipRect(10,57,312,223); for(int i=first;i<lines.size()&&i<first+10;i++) hud.text(graphics, lines.get(i), 12, 70+(i-first)*15, 12, 0xffe5e5df); graphics.restoreToCount(saved); });
        }
        ui.label(canvas, "notice", session.notice, new RectF(8,222,314,234), 9, 0xffcfba84);
        button(canvas, target.isEmpty() ? "PM at" : "Mesaj yaz", new RectF(8,235,314,264), 3); ui.extras(canvas); canvas.restore();
        // Keeps repainting every 200 ms while the popup is shown, so session changes and the
        // notice appear without an outside invalidate.
        if(window.isShowing()) postInvalidateDelayed(200);
    }

    @SuppressLint("ClickableViewAccessibility") @Override public boolean onTouchEvent(MotionEvent event) {
        float x=event.getX()/scale,y=event.getY()/scale;
        switch(event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:downX=x;downY=y;moved=false;pressed=buttonAt(x,y);invalidate();return true;
            // A gesture becomes a drag once the combined x and y travel exceeds 7 units; the
            // release then scrolls instead of tapping.
            case MotionEvent.ACTION_MOVE:moved|=Math.abs(x-downX)+Math.abs(y-downY)>7;return true;
            // A second finger or a cancel marks the gesture as a drag and clears the highlight, so
            // no button fires on release.
            case MotionEvent.ACTION_CANCEL:case MotionEvent.ACTION_POINTER_DOWN:moved=true;pressed=-1;invalidate();return true;
            // Each 28 units dragged up moves the list one row; in thread view each 15 units
            // dragged down reveals one older line, matching the row and line heights used in
            // onDraw.
            case MotionEvent.ACTION_UP:int was=pressed;pressed=-1;if(moved){scroll=Math.max(0,scroll+(target.isEmpty()?Math.round((downY-y)/28f):Math.round((y-downY)/15f)));invalidate();return true;}
            // In list view the close button hides the panel; in thread view it closes only the
            // current thread and returns to the list.
            if(was==0){hide();return true;} if(was==1){if(target.isEmpty())hide();else closeCurrent();return true;} if(was==2){show("");return true;} if(was==3){compose();return true;}
            // buttonAt never reports row buttons, so rows are resolved here; each row's close
            // button is tested before the row itself because it lies inside the row's bounds.
            if(target.isEmpty()){String[] rows=session.threads(); for(int i=0;i<7&&i+scroll<rows.length;i++){float py=33+i*28;if(ui.hit("button-" + (i + 10),new RectF(288,py,312,py+25)).contains(x,y)){session.closeThread(rows[i+scroll]);break;}if(ui.hit("thread-row",new RectF(7,py,315,py+25)).contains(x,y)){show(rows[i+scroll]);break;}}}
            invalidate();return true;
        } return true;
    }
    void button(Canvas canvas, String text, RectF bounds, int index) { ui.button(canvas, "button-" + index, text, bounds, pressed == index && !moved); }
    /**
     * An authored extra hit from 1 to 4 maps to buttons 0–3 and wins; the back button counts only
     * in thread view, where it is drawn.
     */
    int buttonAt(float x,float y) { int authored = ui.live.extraHit(x,y); if(authored >= 1 && authored <= 4) return authored - 1; if(ui.hit("button-0",new RectF(262,3,286,26)).contains(x,y))return 0;if(ui.hit("button-1",new RectF(290,3,316,26)).contains(x,y))return 1;if(ui.hit("button-3",new RectF(8,235,314,264)).contains(x,y))return 3;if(!target.isEmpty()&&ui.hit("button-2",new RectF(7,31,142,53)).contains(x,y))return 2;return -1; }
    void image(Canvas canvas, Bitmap bitmap, Rect source, RectF target) { if (bitmap != null) { paint.setColor(0xffffffff); canvas.drawBitmap(bitmap, source, target, paint); } }

    void compose() {
        // Only one composer exists at a time; the dismiss listener clears it. recipient is
        // captured now, so a later change of target cannot redirect this dialog, and the name
        // field appears only when no thread is open.
        if(composer != null) return; String recipient=target; LinearLayout layout=new LinearLayout(activity); layout.setOrientation(LinearLayout.VERTICAL); EditText name=new EditText(activity), body=new EditText(activity); name.setSingleLine(true); name.setHint("Karakter adı"); name.setText(target); body.setSingleLine(true); body.setHint("Özel mesaj"); body.setText(draft); if(target.isEmpty())layout.addView(name); layout.addView(body);
        // On dismiss the body becomes the draft for the next dialog; after a send the body is
        // emptied first, so the draft is cleared.
        composer=new AlertDialog.Builder(activity).setTitle(target.isEmpty() ? "Yeni özel mesaj" : target).setView(layout).setNegativeButton("Vazgeç",null).setPositiveButton("Gönder",null).create(); composer.setOnDismissListener(ignored->{draft=body.getText().toString();composer=null;}); composer.show(); new SocialNativeDialog(composer,"current-social-whisper-compose").put("recipient",target.isEmpty()?name:null).put("input",body).apply(); composer.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // The positive listener is set after show() because getButton returns null before then,
        // and replacing it keeps the dialog open when a check throws IOException; on success the
        // panel switches to the recipient's thread.
        WhisperInputs.bind(composer, name, body, !recipient.isEmpty()); composer.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(ignored->{try{String selected=recipient.isEmpty()?WhisperInputs.checked(name,20):GameLog.checked(recipient,20),message=WhisperInputs.checked(body,128);menus.actions.privateMessage(selected,message);target=selected;scroll=0;body.setText("");composer.dismiss();invalidate();}catch(IOException ignoredMessage){}});
    }
    /**
     * Bitmaps are recycled after the popup is dismissed, so the panel must not be drawn again
     * afterwards.
     */
    void dispose() { hide(); if(frame!=null)frame.recycle(); if(rowSprites!=null)rowSprites.recycle(); }
}
