/*
 * Shows the current game-log announcement as a text marquee in a non-touchable popup placed above
 * the chat panel. refresh() positions and sizes the popup in a virtual space 1024 units wide, and
 * hides it when chat is not ready or there is nothing to show. onDraw() scrolls the text; once the
 * text has left the box, it marks the announcement finished and calls refresh() for the next one.
 */
package org.bellaza.preview;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

final class TopNoticeHud extends View {
    final Activity activity;
    final CombatHud hud;
    final SocialCanvas ui;
    final PopupWindow window;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    String text = "";
    int color;
    double started;
    float scale = 1.f, scaleY = 1.f, width = 356.f;
    long current = -1;

    TopNoticeHud(Activity activity, CombatHud hud) {
        super(activity);
        this.activity = activity; this.hud = hud;
        ui = new SocialCanvas(hud, "current-social-notice", this);
        window = new PopupWindow(this, 1, 1, false);
        // The popup never takes touches, so input falls through to the views below.
        window.setTouchable(false);
    }

    void refresh(boolean chatReady) {
        GameLog.Announcement next = hud.combat.log == null ? null : hud.combat.log.announcement();
        ChatPanel anchor = hud.chatPanel;
        // Hiding also resets current, so the same announcement restarts from the right edge when
        // it is shown again.
        if (!chatReady || next == null || anchor == null) { window.dismiss(); current = -1; return; }
        View root = activity.getWindow().getDecorView();
        // Without a window token or a measured width, the popup can't be placed, and the current
        // state is left as it is.
        if (root.getWindowToken() == null || root.getWidth() < 1) return;
        // The scroll restarts only for a new id or changed text.
        if (current != next.id || !text.equals(next.text)) {
            current = next.id; text = next.text; color = next.color;
            started = WorldCombat.time();
        }
        // The virtual height is at least 576. On a 2048×1080 screen, 540 is raised to 576, so
        // scale is 2 and scaleY is 1.875, and the 24-unit bar becomes 45 px tall.
        int virtualHeight = Math.max(576, Math.round(root.getHeight() * 1024f / root.getWidth()));
        scale = root.getWidth() / 1024f; scaleY = root.getHeight() / (float) virtualHeight;
        width = anchor.referenceWidth();
        int pixelHeight = Math.round(24 * scaleY);
        int pixelWidth = Math.round(width * scale);
        float dockBottom = anchor.referenceGap() + anchor.referenceHeight() + 24;
        int pixelX = Math.round(anchor.referenceX() * scale);
        // The bar sits 24 units above the chat dock; its y position is clamped at the top of the
        // screen.
        int pixelY = Math.max(0, root.getHeight() - Math.round(dockBottom * scaleY));
        if (window.isShowing()) window.update(pixelX, pixelY, pixelWidth, pixelHeight);
        else {
            window.setWidth(pixelWidth); window.setHeight(pixelHeight);
            window.showAtLocation(root, Gravity.TOP | Gravity.LEFT, pixelX, pixelY);
        }
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.scale(scale, scaleY);
        ui.box(canvas, "frame", new RectF(0, 0, width, 24), 0x99080C13);
        RectF clip = ui.rect("marquee", new RectF(4, 0, width - 4, 24));
        UiStudio.Widget style = ui.live.screen().widget("marquee");
        // Text scrolls left from the right edge at 48 units per second.
        float offset = width - 4 - (float) (WorldCombat.time() - started) * 48;
        paint.setTypeface(StudioFonts.get(getContext(), style.font, style.fontWeight));
        paint.setTextSize(style.fontSize);
        // A pure-white style color means the announcement's own color is used.
        paint.setColor(style.color == 0xFFFFFFFF ? color : style.color);
        if (style.shadow) paint.setShadowLayer(1, 0, 1, 0xFF000000);
        int state = canvas.save();
        if (ui.live.visible("marquee")) {
            canvas.clipRect(clip); canvas.translate(clip.left, clip.top);
            // Maps the width − 8 by 24 text area onto the clip rectangle; the −4 shift cancels the
            // 4-unit inset.
            canvas.scale(clip.width() / Math.max(1, width - 8), clip.height() / 24);
            canvas.translate(-4, 0);
            canvas.drawText(text, offset, 16, paint);
        }
        paint.clearShadowLayer(); canvas.restoreToCount(state);
        ui.extras(canvas); canvas.restore();
        // Once the text's right end has passed x 0, the announcement is done and the next one is
        // fetched; otherwise the animation keeps redrawing while the popup is shown.
        if (offset + paint.measureText(text) < 0) {
            if (hud.combat.log != null) hud.combat.log.finishAnnouncement(current); current = -1;
            refresh(!hud.panelsSuppressed);
        } else if (window.isShowing()) postInvalidateOnAnimation();
    }

    void dispose() { window.dismiss(); }
}
