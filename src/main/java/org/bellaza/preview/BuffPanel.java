/*
 * The buffs and debuffs on the character (WorldCombat.effects, as ActiveEffects.visible gives them)
 * as rows of icons (live/ui/skills/<icon>.png) left of the right-top HUD, each with its time
 * left, sized by the "Buff boyutu" setting. It lives in a non-focusable popup whose screen corner
 * is panelX, panelY, which CameraPanel keeps clear of. A tap on an effect asks the server to end
 * it (CombatWire's magic of kind CANCEL, the character as caster and target), unless
 * ActiveEffects.cancelBlocked says why not: that text goes to the game log. refresh runs each
 * frame; dispose ends it.
 */
package org.bellaza.preview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import java.io.IOException;
import java.util.List;

final class BuffPanel extends View {
    static final int PER_ROW = 8;
    /** Seconds a cancel waits for the server's answer before another may be asked. */
    static final double CANCEL_WAIT = 5;

    final CombatHud hud;
    final PopupWindow window;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /** The popup's top-left corner on the screen, in pixels. */
    int panelX, panelY;
    /** The effects drawn, in ActiveEffects' order, and the text of what was drawn. */
    List<ActiveEffects.Effect> shown = List.of();
    String drawn = "";
    /** A cell's side in design units, the pixels per unit, and the cell under the finger (-1 none). */
    float cell = 33, scale = 1;
    int down = -1;
    boolean disposed;

    BuffPanel(CombatHud hud) {
        super(hud.context);
        this.hud = hud;
        window = new PopupWindow(this, 1, 1, false);
        window.setSplitTouchEnabled(true);
        setContentDescription("Etkiler: kaldırmak için dokun");
    }

    void refresh(boolean visible) {
        if (disposed) return;
        View decor = hud.context.getWindow().getDecorView();
        double now = WorldCombat.time();
        synchronized (hud.combat) {
            shown = hud.combat.effects.visible(now);
        }
        if (!visible || shown.isEmpty() || decor.getWidth() < 1 || decor.getWindowToken() == null) {
            down = -1;
            window.dismiss();
            return;
        }
        scale = decor.getWidth() / 1024f;
        cell = 44 * GameSettings.buffSize(hud.context) / 100f;
        int width = Math.round(Math.min(PER_ROW, shown.size()) * cell * scale);
        int height = Math.round((shown.size() + PER_ROW - 1) / PER_ROW * (cell + 12) * scale);
        panelX = Math.round((1024 - 16 - RightTopHud.WIDTH) * scale) - width;
        panelY = Math.round(8 * scale);
        if (window.isShowing()) window.update(panelX, panelY, width, height);
        else {
            window.setWidth(width);
            window.setHeight(height);
            window.showAtLocation(decor, Gravity.TOP | Gravity.LEFT, panelX, panelY);
        }
        StringBuilder text = new StringBuilder().append(cell);
        for (ActiveEffects.Effect effect : shown)
            text.append(',').append(effect.token).append(':').append(effect.seconds(now)).append(effect.cancelUntil > now);
        if (!text.toString().equals(drawn)) {
            drawn = text.toString();
            invalidate();
        }
    }

    RectF cell(int index) {
        float left = index % PER_ROW * cell, top = index / PER_ROW * (cell + 12);
        return new RectF(left + 1, top + 1, left + cell - 1, top + cell - 1);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        double now = WorldCombat.time();
        canvas.save();
        canvas.scale(scale, scale);
        for (int i = 0; i < shown.size(); i++) {
            ActiveEffects.Effect effect = shown.get(i);
            RectF icon = cell(i);
            hud.box(canvas, icon.left, icon.top, icon.width(), icon.height(), effect.buff ? 0xaa1c3a1c : 0xaa4a1616);
            Bitmap image = hud.skin.image("skills/" + effect.spec.icon + ".png");
            paint.setAlpha(effect.cancelUntil > now || i == down ? 110 : 255);
            if (image != null) canvas.drawBitmap(image, null, icon, paint);
            else hud.source.label(canvas, "?", icon, icon.height() * .6f, 0xffd8c8a0);
            hud.source.label(canvas, ActiveEffects.time(effect.seconds(now)), new RectF(icon.left, icon.bottom, icon.right, icon.bottom + 12),
                    10, effect.buff ? 0xffe8f4d8 : 0xffffb0a0);
        }
        canvas.restore();
    }

    int at(MotionEvent event) {
        float x = event.getX() / scale, y = event.getY() / scale;
        for (int i = 0; i < shown.size(); i++) if (cell(i).contains(x, y)) return i;
        return -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) down = at(event);
        else if (action == MotionEvent.ACTION_UP) {
            if (down >= 0 && at(event) == down) cancel(shown.get(down));
            down = -1;
        } else if (action == MotionEvent.ACTION_CANCEL) down = -1;
        invalidate();
        return true;
    }

    /** Asks the server to end the effect, or tells in the game log why it cannot be ended. */
    void cancel(ActiveEffects.Effect effect) {
        double now = WorldCombat.time();
        byte[] request;
        synchronized (hud.combat) {
            String blocked = hud.combat.effects.cancelBlocked(effect, now);
            if (!blocked.isEmpty()) {
                hud.combat.info.fail(blocked);
                return;
            }
            effect.cancelUntil = now + CANCEL_WAIT;
            request = CombatWire.magic(CombatWire.CANCEL, effect.spec.id, hud.combat.state.socketId, hud.combat.state.socketId);
        }
        try {
            hud.combat.sender.send(request);
        } catch (IOException lost) {
            effect.cancelUntil = 0;
            hud.combat.info.fail(lost.getMessage());
        }
    }

    void dispose() {
        disposed = true;
        window.dismiss();
    }
}
