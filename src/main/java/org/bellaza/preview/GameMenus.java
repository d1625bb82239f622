/*
 * The world's menu pages. show opens the page of a kind (3 inventory, 21 character) over the HUD,
 * in place of any page already open, and close removes it. A Page is the window's frame in a
 * width x height design space, with its title and a × button; the pages' contents come with their
 * windows.
 */
package org.bellaza.preview;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

final class GameMenus {
    final Activity activity;
    final CombatHud hud;
    final WorldCombat combat;
    /** The open page, or null. */
    Page page;

    GameMenus(Activity activity, CombatHud hud, WorldCombat combat) {
        this.activity = activity;
        this.hud = hud;
        this.combat = combat;
    }

    static String title(int kind) {
        return switch (kind) {
            case 3 -> "Envanter";
            case 21 -> "Karakter";
            default -> "Menü";
        };
    }

    void show(int kind) {
        close();
        page = new Page(kind);
        float scale = Math.min(hud.getWidth() * .6f / page.width, hud.getHeight() * .9f / page.height);
        ((ViewGroup) hud.getParent()).addView(page, new FrameLayout.LayoutParams(Math.round(page.width * scale),
                Math.round(page.height * scale), Gravity.CENTER));
    }

    void close() {
        if (page != null && page.getParent() != null) ((ViewGroup) page.getParent()).removeView(page);
        page = null;
    }

    final class Page extends View {
        final int kind;
        final float width = 330, height = 400;

        Page(int kind) {
            super(activity);
            this.kind = kind;
            setContentDescription(title(kind));
        }

        RectF closeBox() {
            return new RectF(width - 40, 4, width - 4, 36);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.save();
            canvas.scale(getWidth() / width, getHeight() / height);
            hud.skin.panel(canvas, new RectF(1, 1, width - 1, height - 1), title(kind));
            hud.source.label(canvas, "×", closeBox(), 22, 0xffedcf88);
            canvas.restore();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_UP
                    && closeBox().contains(event.getX() * width / getWidth(), event.getY() * height / getHeight())) close();
            return true;
        }
    }
}
