/*
 * The world HUD, drawn over the world surface in a 1024-unit-wide design space scaled to the view:
 * the character's name and level with HP and MP bars at the top left, and the menu buttons at the
 * bottom right, each opening its GameMenus page. attach adds the panels it owns beside it: the
 * chat dock, the right-top info with its shortcuts, and the announcement marquee. The world's
 * windows draw through its shared parts: the activity as context, the HUD art (source), the
 * layout system (studio) and the skin. update takes each new snapshot from the frame loop.
 */
package org.bellaza.preview;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

final class CombatHud extends View {
    /** Menu button labels and the GameMenus page each opens. */
    static final String[] MENU = {"Envanter", "Karakter"};
    static final int[] PAGES = {3, 21};

    final Activity context;
    final WorldCombat combat;
    final UiStudio studio;
    final SourceHudArt source;
    final ClassicSkin skin;
    final GameMenus menus;
    final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** Menu button under the finger, or -1. */
    int pressed = -1;
    ChatPanel chatPanel;
    RightTopHud rightTopHud;
    TopNoticeHud topNotice;
    /** While set, the panels over the world stay hidden. */
    boolean panelsSuppressed;

    CombatHud(Activity activity, WorldCombat combat) {
        super(activity);
        context = activity;
        this.combat = combat;
        studio = UiStudio.get(activity);
        source = new SourceHudArt(activity);
        skin = new ClassicSkin(activity);
        menus = new GameMenus(activity, this, combat);
        studio.watch(this);
    }

    float scale() {
        return getWidth() / 1024f;
    }

    void attach(FrameLayout root) {
        chatPanel = new ChatPanel(this);
        rightTopHud = new RightTopHud(this);
        topNotice = new TopNoticeHud(context, this);
        root.addView(chatPanel, new FrameLayout.LayoutParams(1, 1));
        root.addView(rightTopHud, new FrameLayout.LayoutParams(1, 1));
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        if (chatPanel == null) return;
        float s = width / 1024f;
        FrameLayout.LayoutParams corner = new FrameLayout.LayoutParams(Math.round(RightTopHud.WIDTH * s), height / 2,
                Gravity.TOP | Gravity.END);
        corner.topMargin = corner.rightMargin = Math.round(8 * s);
        post(() -> {
            chatPanel.setLayoutParams(chatPanel.place(width, height));
            rightTopHud.setLayoutParams(corner);
        });
    }

    void update(WorldSession.Snapshot snapshot) {
        invalidate();
        if (chatPanel == null) return;
        chatPanel.refresh();
        rightTopHud.refresh(!panelsSuppressed);
        topNotice.refresh(!panelsSuppressed);
    }

    void box(Canvas canvas, float left, float top, float width, float height, int argb) {
        p.setStyle(Paint.Style.FILL);
        p.setShader(null);
        p.setColor(argb);
        canvas.drawRect(left, top, left + width, top + height, p);
    }

    void text(Canvas canvas, String value, float left, float baseline, float cell, int color) {
        p.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        p.setTextSize(cell);
        p.setColor(color);
        p.setShadowLayer(1.5f, 1f, 1f, 0xff000000);
        canvas.drawText(value, left, baseline, p);
        p.clearShadowLayer();
    }

    RectF button(int index) {
        float height = getHeight() / scale();
        return new RectF(1024 - 110 * (MENU.length - index), height - 44, 1024 - 110 * (MENU.length - index) + 104, height - 8);
    }

    /** A bar with its fill clipped to value / max and its numbers on top. */
    void bar(Canvas canvas, String key, String label, int value, int max, RectF rect, int color) {
        box(canvas, rect.left, rect.top, rect.width(), rect.height(), 0xcc101010);
        float share = max <= 0 ? 0 : Math.min(1f, value / (float) max);
        if (source.image(key) != null) source.progress(canvas, key, rect, share);
        else box(canvas, rect.left, rect.top, rect.width() * share, rect.height(), color);
        source.label(canvas, label + " " + value + " / " + max, rect, rect.height() * .8f, 0xffffffff);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        WorldSession.Snapshot state = combat.state;
        canvas.save();
        canvas.scale(scale(), scale());
        box(canvas, 8, 8, 260, 74, 0x99000000);
        text(canvas, state.name + "  Lv " + state.level, 16, 30, 16, 0xffffe7a0);
        bar(canvas, "hp", "HP", state.hp, state.maxHp, new RectF(16, 38, 260, 56), 0xffc0302a);
        bar(canvas, "mp", "MP", state.mp, state.maxMp, new RectF(16, 60, 260, 76), 0xff2a50c0);
        for (int i = 0; i < MENU.length; i++) source.button(canvas, "menu-dugme", MENU[i], button(i), pressed == i);
        canvas.restore();
    }

    int at(MotionEvent event) {
        float x = event.getX() / scale(), y = event.getY() / scale();
        for (int i = 0; i < MENU.length; i++) if (button(i).contains(x, y)) return i;
        return -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            pressed = at(event);
            if (pressed < 0) return false;
        } else if (action == MotionEvent.ACTION_UP) {
            if (pressed >= 0 && at(event) == pressed) menus.show(PAGES[pressed]);
            pressed = -1;
        } else if (action == MotionEvent.ACTION_CANCEL) pressed = -1;
        invalidate();
        return true;
    }

    void close() {
        menus.close();
        if (topNotice != null) topNotice.dispose();
        if (rightTopHud != null) rightTopHud.dispose();
        source.close();
        skin.close();
    }
}
