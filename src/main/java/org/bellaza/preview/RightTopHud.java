/*
 * The right-top corner of the world HUD: one row for each entry of RightTopInfo.data() (the
 * server and its clock, the premiums, clan premium, notices and events), drawn in the HUD's
 * 1024-unit-wide space, and the VitalShortcuts row beside it. A tap on a row opens it to show its
 * whole message; a tap on an owned premium that is not active asks the server to switch to it.
 * plates is the social sheet the shortcut slots are drawn from.
 */
package org.bellaza.preview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;
import java.util.List;

final class RightTopHud extends View {
    static final float WIDTH = 220, ROW = 30, LINE = 13;

    final CombatHud hud;
    final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final Bitmap plates;
    final VitalShortcuts shortcuts;
    /** Key of the row shown open, or null. */
    String open;
    RightTopInfo.Data shown;
    float rowTop;

    RightTopHud(CombatHud hud) {
        super(hud.context);
        this.hud = hud;
        plates = hud.skin.image("social/plates.png");
        shortcuts = new VitalShortcuts(hud.context, this);
    }

    float scale() {
        return getWidth() / WIDTH;
    }

    /** Redraws when the rows have changed and keeps the shortcut row placed. */
    void refresh(boolean visible) {
        RightTopInfo.Data data = hud.combat.rightTop.data();
        if (data != shown) invalidate();
        shortcuts.refresh(visible);
    }

    List<String> lines(RightTopInfo.Row row) {
        return row.key.equals(open) ? List.of(row.message.split("\n")) : List.of();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        shown = hud.combat.rightTop.data();
        canvas.save();
        canvas.scale(scale(), scale());
        float y = 0;
        p.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        for (RightTopInfo.Row row : shown.rows) {
            List<String> lines = lines(row);
            float height = ROW + lines.size() * LINE;
            hud.box(canvas, 0, y, WIDTH, height - 2, row.key.equals("premium") ? 0xaa3a2a10 : 0xaa000000);
            p.setTextSize(12);
            p.setColor(row.textColor);
            canvas.drawText(row.title, 6, y + 13, p);
            p.setTextSize(10);
            p.setColor(0xffcfc6b0);
            canvas.drawText(row.message.split("\n")[0], 6, y + 25, p);
            for (int i = 1; i < lines.size(); i++) canvas.drawText(lines.get(i), 6, y + ROW + (i - 1) * LINE + 9, p);
            y += height;
        }
        if (!shown.premiumMessage.isEmpty()) {
            p.setColor(0xffffd784);
            canvas.drawText(shown.premiumMessage, 6, y + 12, p);
        }
        canvas.restore();
    }

    /** The row at y design units, or null; rowTop is where it starts. */
    RightTopInfo.Row row(float y) {
        rowTop = 0;
        for (RightTopInfo.Row row : shown.rows) {
            float height = ROW + lines(row).size() * LINE;
            if (y >= rowTop && y < rowTop + height) return row;
            rowTop += height;
        }
        return null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (shown == null) return false;
        float y = event.getY() / scale();
        RightTopInfo.Row row = row(y);
        if (row == null) return false;
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            if (row.key.equals("premium") && row.key.equals(open) && y >= rowTop + ROW) choose(row, (int) ((y - rowTop - ROW) / LINE) + 1);
            else open = row.key.equals(open) ? null : row.key;
            invalidate();
        }
        return true;
    }

    /** Asks to switch to the owned premium named on that line of the open premium row. */
    void choose(RightTopInfo.Row row, int line) {
        String[] lines = row.message.split("\n");
        String name = line < lines.length ? lines[line].replace(" • Aktif", "") : "";
        for (RightTopInfo.Premium premium : shown.premiums)
            if (RightTopInfo.premiumName(premium.type).equals(name))
                try {
                    hud.combat.rightTop.choose(premium.type, hud.combat.session::send, WorldCombat.time());
                } catch (IOException lost) {
                    hud.combat.info.fail(lost.getMessage());
                }
    }

    void dispose() {
        shortcuts.dispose();
    }
}
