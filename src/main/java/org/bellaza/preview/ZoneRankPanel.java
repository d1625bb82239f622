/*
 * Shows the zone war ranking in a PopupWindow whose content view is this panel. open sets the
 * opened flag and calls refresh. refresh does nothing without a session. It dismisses the window
 * unless showing was asked for, the panel is opened and the current zone passes
 * ZoneRankState.zone. Otherwise it rebuilds the text form of the snapshot, invalidates only when
 * that text changed, and sizes and places the window from the decor view. onDraw reads the
 * snapshot again and paints it at the scale refresh computed. An ACTION_UP from a tap hides the
 * popup, and dispose closes it the same way.
 */
package org.bellaza.preview;

import android.app.Activity;
import android.graphics.Canvas;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import java.util.List;
import java.util.Locale;

/**
 * The zone war ranking (ZoneRankState, op 80 01) as a small popup: the own rank and NP, then the
 * Karus and El Morad rows side by side. The "R" shortcut opens it; a tap closes it.
 */
final class ZoneRankPanel extends View {
    /**
     * W and H are the unscaled drawing space that onDraw paints in; ROWS cuts each nation's list
     * at ten entries, both in the text and in the drawing.
     */
    static final int W = 420, H = 300, ROWS = 10;

    final Activity activity;
    final CombatHud hud;
    final PopupWindow window;
    /**
     * True from open until hide, dispose, or a refresh that finds the zone no longer qualifies;
     * refresh shows the window only while it holds.
     */
    boolean opened;
    /**
     * Set by refresh and read by onDraw; it stays 1 until refresh has seen a laid-out decor view.
     */
    float scale = 1;
    /** What the popup last drew, as text (also its content description). */
    String shown = "";

    ZoneRankPanel(Activity activity, CombatHud hud) {
        super(activity);
        this.activity = activity;
        this.hud = hud;
        // Starts at 1×1 and not focusable; refresh gives the real size before the first show.
        window = new PopupWindow(this, 1, 1, false);
        window.setClippingEnabled(true);
        setContentDescription("Bölge sıralaması");
    }

    /** Opens the popup; the list comes with the next 80 01 reply. */
    void open() {
        opened = true;
        refresh(true);
    }

    void hide() {
        opened = false;
        window.dismiss();
    }

    void refresh(boolean show) {
        if (hud.session == null) return;
        if (!show || !opened || !ZoneRankState.zone(hud.combat.state.zone)) {
            window.dismiss();
            // Leaving a ranking zone clears opened, so coming back does not reopen the popup
            // without another open; refresh(false) dismisses but keeps opened.
            if (opened && !ZoneRankState.zone(hud.combat.state.zone)) opened = false;
            return;
        }
        String text = text(hud.session.zoneRank.snapshot());
        // Comparing with shown skips a redraw when a reply changed nothing; the content
        // description follows the same text.
        if (!text.equals(shown)) {
            shown = text;
            setContentDescription(text);
            invalidate();
        }
        View decor = activity.getWindow().getDecorView();
        // Before layout the decor width is 0, and showAtLocation needs a window token; refresh
        // just returns and a later call places the window.
        if (decor.getWidth() == 0 || decor.getWindowToken() == null) return;
        // Fits a 1024×576 reference into the decor and takes 80% of that. Example: a 2048×1080
        // decor gives min(2.0, 1.875) × 0.8 = 1.5, so w = 630, h = 450, x = (2048 − 630) / 2 =
        // 709, y = 90.
        scale = Math.min(decor.getWidth() / 1024f, decor.getHeight() / 576f) * .8f;
        int w = Math.round(W * scale), h = Math.round(H * scale);
        int x = (decor.getWidth() - w) / 2, y = Math.round(60 * scale);
        if (window.isShowing()) window.update(x, y, w, h);
        else {
            window.setWidth(w);
            window.setHeight(h);
            window.showAtLocation(decor, Gravity.TOP | Gravity.LEFT, x, y);
        }
    }

    /** The popup's lines: title, own rank, then each nation's rows. */
    static String text(ZoneRankState.Data data) {
        StringBuilder out = new StringBuilder("BÖLGE SIRALAMASI\n");
        // A null snapshot means no reply has come yet, so only the title and the waiting line are
        // written; a rank of 0 or less shows as "-".
        if (data == null) return out.append("Sıralama bekleniyor…").toString();
        out.append(String.format(Locale.ROOT, "Sıran: %s  ·  NP: %d", data.myRank > 0 ? String.valueOf(data.myRank) : "-", data.myNp));
        rows(out.append("\nKarus"), data.karus);
        rows(out.append("\nEl Morad"), data.elmo);
        return out.toString();
    }

    static void rows(StringBuilder out, List<ZoneRankState.Row> rows) {
        // An empty list writes one dash line. The clan appears in brackets only when it is
        // non-empty, and the drawn columns leave it out.
        if (rows.isEmpty()) out.append("\n  -");
        for (int i = 0; i < rows.size() && i < ROWS; i++) {
            ZoneRankState.Row row = rows.get(i);
            out.append(String.format(Locale.ROOT, "\n%d. %s%s  %d NP", i + 1, row.name, row.clan.isEmpty() ? "" : " [" + row.clan + "]", row.np));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        // After this, every coordinate below is in the 420×300 space; restore undoes the scale for
        // the parent.
        canvas.scale(scale, scale);
        hud.box(canvas, 0, 0, W, H, 0xdd101010);
        ZoneRankState.Data data = hud.session == null ? null : hud.session.zoneRank.snapshot();
        hud.text(canvas, "BÖLGE SIRALAMASI", 16, 26, 16, 0xffffe7a0);
        if (data == null) hud.text(canvas, "Sıralama bekleniyor…", 16, 56, 13, 0xffded5a4);
        else {
            hud.text(canvas, String.format(Locale.ROOT, "Sıran: %s   NP: %d", data.myRank > 0 ? String.valueOf(data.myRank) : "-", data.myNp), 16, 52, 13, 0xffedce83);
            column(canvas, "Karus", data.karus, 16, 0xffffac91);
            column(canvas, "El Morad", data.elmo, 216, 0xffa9caff);
        }
        canvas.restore();
    }

    void column(Canvas canvas, String title, List<ZoneRankState.Row> rows, float x, int color) {
        hud.text(canvas, title, x, 80, 14, color);
        for (int i = 0; i < rows.size() && i < ROWS; i++) {
            ZoneRankState.Row row = rows.get(i);
            // Rows step 19 units from y 102, so the tenth row sits at 102 + 9 × 19 = 273, inside
            // H.
            hud.text(canvas, (i + 1) + ". " + row.name + "  " + row.np, x, 102 + i * 19, 12, 0xffded5c4);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP) hide();
        // Returning true for every action keeps the gesture here, so the ACTION_UP that hides the
        // popup is delivered.
        return true;
    }

    void dispose() {
        opened = false;
        window.dismiss();
    }
}
