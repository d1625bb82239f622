/*
 * Runs a modal NPC dialog that confirms an action or picks a quantity and then hands the chosen
 * count to an `NpcPanel.Amount` callback. `show`, `notice`, `input` and `range` reset the state
 * and open the dialog, and `cost` can then attach a unit price. `draw` renders either the
 * studio-panel layout or the live-canvas art, with a numeric keypad while editing, and rebuilds
 * `keys` with screen-space hit rectangles every frame. `touch` matches gestures against those
 * rectangles and `press` edits the count or fires the callback, so `draw` must run before touches
 * can hit anything.
 */
package org.bellaza.preview;

import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class NpcAmount {
    final CombatHud hud;
    final NpcUiSource art;
    final UiStudioPanel confirmUi;
    final UiStudioPanel amountUi;
    final LiveCanvas currentConfirm;
    final LiveCanvas currentAmount;
    /**
     * Maps a key id to its screen-space hit rectangle, kept in draw order so that `hit` can find
     * the topmost one.
     */
    final Map<String, RectF> keys = new LinkedHashMap<>();

    boolean open;
    float y;
    String title = "";
    /**
     * Holds the key id caught on ACTION_DOWN, or empty when none; it drives the pressed look.
     */
    String held = "";
    NpcPanel.Amount action;
    int count;
    int max;
    String price = "";
    String unit = "";
    /**
     * A negative value means no price, and `reprice` then shows no totals.
     */
    long unitPrice = -1;
    boolean buying;
    String currency = "";
    boolean editing;
    /**
     * Lowest count that Confirm accepts: 1 normally and 0 for `range`.
     */
    int min = 1;
    boolean noticeOnly;
    /**
     * When true, the next digit starts a new number instead of being appended; Clear, Max, - and +
     * set it again.
     */
    boolean replace;
    String error = "";

    /**
     * The original flag selects the studio panels; otherwise the live canvases are used, so
     * exactly one pair is non-null and `draw` checks `confirmUi` to pick its path.
     */
    NpcAmount(CombatHud hud, NpcUiSource source, boolean original) {
        this.hud = hud;
        art = source;
        confirmUi = original ? new UiStudioPanel(hud.studio, "npc-original-confirm") : null;
        amountUi = original ? new UiStudioPanel(hud.studio, "npc-original-amount") : null;
        currentConfirm = original ? null : new LiveCanvas(hud.context, "current-confirm");
        currentAmount = original ? null : new LiveCanvas(hud.context, "current-amount");
    }

    NpcAmount(CombatHud hud, NpcUiSource source) {
        this(hud, source, false);
    }

    /**
     * Sets count and max both to value, so a plain confirm sends that value; y 210 places the
     * dialog lower when there is no keypad.
     */
    void show(String message, int value, NpcPanel.Amount amount) {
        min = 1;
        noticeOnly = false;
        title = message; error = ""; unit = ""; price = ""; unitPrice = -1; count = value; max = value;
        editing = false; replace = true; action = amount; y = 210; held = ""; keys.clear(); open = true;
    }

    void notice(String message, NpcPanel.Amount confirm) {
        show(message, 1, confirm); noticeOnly = true;
    }

    void input(String message, int maximum, NpcPanel.Amount amount) {
        // With a maximum of 1 there is nothing to choose, so the dialog stays a confirm at y 210.
        show(message, 1, amount); max = maximum; editing = maximum > 1; y = editing ? 138 : 210;
    }

    void range(String message, int selected, int maximum, NpcPanel.Amount amount) {
        input(message, maximum, amount);
        min = 0;
        // Clamps the preselected count, e.g. selected 12 with maximum 5 gives 5, and -3 gives 0;
        // editing is forced even when maximum is 1.
        count = Math.max(0, Math.min(maximum, selected));
        editing = true;
        y = 138;
    }

    void cost(long amount, String money, boolean purchase) {
        unitPrice = amount; currency = money; buying = purchase; reprice();
    }

    void reprice() {
        // The total is computed in long, e.g. unitPrice 250 times count 4 gives 1000.
        if (unitPrice >= 0) price = (buying ? "Ödenecek toplam: " : "Alınacak toplam: ")
                + NpcTradePrices.money(unitPrice * count, currency);
        unit = unitPrice < 0 ? (editing ? "En fazla " + max : "") :
                "Adet: " + count + " · Birim: " + NpcTradePrices.money(unitPrice, currency);
    }

    void close() {
        open = false; action = null; held = ""; keys.clear();
    }

    LiveCanvas current() {
        // Null in original mode, so only the live path calls it.
        return editing ? currentAmount : currentConfirm;
    }

    static final float X = 192;

    /**
     * Converts a dialog-local rectangle to screen space, e.g. left 3, top 3 with y 210 becomes
     * 195, 213.
     */
    RectF global(RectF local) {
        RectF out = new RectF(local);
        out.offset(X, y);
        return out;
    }

    /**
     * `draw` has already translated the canvas by (X, y). This undoes that translation so the live
     * canvas works in screen coordinates, then re-applies it around the painter, so painters still
     * draw in local coordinates and the save counts stay balanced.
     */
    void paint(Canvas canvas, String uid, RectF frame, String text, String press, LiveCanvas.Painter paint) {
        int save = canvas.save();
        canvas.translate(-X, -y);
        current().draw(canvas, uid, global(frame), text, press, c -> {
            int layer = c.save();
            c.translate(X, y);
            try {
                paint.draw(c);
            } finally {
                c.restoreToCount(layer);
            }
        });
        canvas.restoreToCount(save);
    }

    void key(Canvas canvas, String uid, String value, String label, RectF frame) {
        paint(canvas, uid, frame, label, held.equals(value) ? "pressed" : "",
                c -> hud.source.button(c, "chat-sekme", current().text(uid, label), frame, held.equals(value)));
        // Stores the rectangle the live canvas reports, which may differ from the frame passed in.
        keys.put(value, current().hit(uid, global(frame)));
    }

    void draw(Canvas canvas) {
        if (confirmUi != null) { drawOriginal(canvas); return; }
        // 328 is the 152-pixel confirm box plus the 176-pixel keypad area.
        float height = editing ? 328 : 152;
        canvas.save(); canvas.translate(X, y);
        paint(canvas, "backdrop", new RectF(3, 3, 324, height),
                null, "", c -> hud.box(c, 3, 3, 321, 149 + (editing ? 176 : 0), 0xF5090807));
        JSONArray layers = art.layout("confirm").optJSONArray("children");
        keys.clear();
        for (int i = 0; i < layers.length(); i++) {
            JSONObject source = layers.optJSONObject(i);
            String id = source.optString("id"), kind = source.optString("type");
            RectF frame = NpcUiSource.rect(source);
            float stretch = editing ? 176 : 0;
            if (kind.equals("image")) {
                // Stretch or shift the frame art to make room for the keypad.
                RectF shown = new RectF(frame);
                // Tall frames are scaled from local top 0, short frames at top 113 or lower move
                // down by the stretch, and the frame at top 47 grows from its own top; the canvas
                // transforms inside the painter mirror the `shown` rectangle.
                if (frame.height() > 140) {
                    float scale = (frame.height() + stretch) / frame.height();
                    shown.top *= scale;
                    shown.bottom *= scale;
                } else if (frame.top >= 113) shown.offset(0, stretch);
                else if (frame.top == 47) shown.bottom += stretch;
                paint(canvas, "frame-" + i, shown, null, "", c -> {
                    c.save();
                    if (frame.height() > 140) c.scale(1, (frame.height() + stretch) / frame.height());
                    else if (frame.top >= 113) c.translate(0, stretch);
                    else if (frame.top == 47) { c.translate(0, 47); c.scale(1, (frame.height() + stretch) / frame.height()); c.translate(0, -47); }
                    art.draw(c, source, -1, -1, false);
                    c.restore();
                } );
            } else if (id.equals("Btn_Yes") || id.equals("Btn_No")) {
                String uid = id.equals("Btn_Yes") ? "Confirm" : "Cancel";
                // In notice mode Cancel is dropped, and the Yes button moves right by 103 and
                // reads Okay.
                if (noticeOnly && uid.equals("Cancel")) continue;
                float offset = noticeOnly ? 103 : 0;
                String text = noticeOnly ? "Okay" : uid;
                RectF button = new RectF(frame);
                button.offset(offset, stretch);
                paint(canvas, text, button, uid, held.equals(uid) ? "pressed" : "", c -> {
                    int layer = c.save(); c.translate(offset, stretch);
                    art.draw(c, source, frame.centerX(), frame.centerY(), held.equals(uid));
                    hud.source.label(c, current().text(text, uid), frame, 12,
                            uid.equals("Confirm") && count < min ? 0xFF777777 : 0xFFEEE3BF);
                    c.restoreToCount(layer);
                });
                // The live canvas is keyed by the button text, but `keys` stores Confirm or
                // Cancel, so a tap on Okay still confirms.
                keys.put(uid, current().hit(text, global(button)));
            }
        }
        paint(canvas, "heading", new RectF(15, 10, 312, 26), editing ? "ADET" : "CONFIRM", "", c ->
                hud.source.label(c, current().text("heading", editing ? "ADET" : "CONFIRM"), new RectF(15, 10, 312, 26), 13, 0xFFFFDF8A));
        paint(canvas, "message", new RectF(24, 32, 301, 63), title, "", c -> {
            hud.p.setTextSize(12);
            String value = current().text("message", title);
            float line = 44; String text = "";
            // Words gather until the line would pass 277 pixels; lines go at y 44 and 59, and the
            // next would be 74, which is over 59, so at most two lines show.
            for (String word : value.split(" ")) {
                if (hud.p.measureText(text + word) > 277) {
                    hud.text(c, text, 24, line, 12, 0xFFEEE3BF); text = "";
                    if ((line += 15) > 59) break;
                }
                text += word + " ";
            }
            if (line <= 59) hud.text(c, text, 24, line, 12, 0xFFEEE3BF);
        });
        // Runs on every frame, so the unit and price lines follow the current count.
        reprice();
        paint(canvas, "unit", new RectF(24, 71, 301, 86), unit, "", c -> hud.text(c, unit, 24, 82, 11, 0xFFC9C0A6));
        paint(canvas, "price", new RectF(24, 89, 301, 105), error.isEmpty() ? price : error, "", c ->
                hud.text(c, error.isEmpty() ? price : error, 24, 101, 12, error.isEmpty() ? 0xFFFFDF8A : 0xFFFF7777));
        if (editing) {
            paint(canvas, "count-background", new RectF(22, 110, 305, 138), null, "", c -> hud.box(c, 22, 110, 283, 28, 0xFF121210));
            paint(canvas, "count", new RectF(22, 110, 305, 138), Integer.toString(count), "", c ->
                    hud.source.label(c, Integer.toString(count), new RectF(22, 110, 305, 138), 18, count > 0 ? 0xFFFFDF8A : 0xFFFF7777));
            String[] labels = {"1","2","3","Max","4","5","6","Back","7","8","9","Clear","-","0","+"};
            for (int i = 0; i < labels.length; i++) {
                // Four columns 72 apart and rows 32 apart, e.g. index 5 ("5") sits at x 94, top
                // 177; the last row holds only -, 0 and +.
                float x = 22 + 72 * (i % 4), top = 145 + 32 * (i / 4);
                // Back and Clear show as symbols, but their key ids stay the words that `press`
                // switches on.
                key(canvas, "key-" + i, labels[i], labels[i].equals("Back") ? "⌫" : labels[i].equals("Clear") ? "C" : labels[i],
                        new RectF(x, top, x + 67, top + 29));
            }
        }
        // Extras and custom widgets are handled after the (X, y) translation is undone.
        canvas.restore();
        current().extras(canvas);
        for (UiStudio.Widget widget : current().screen().widgets) if (widget.uid.startsWith("custom.") && widget.action != 0 && current().visible(widget.uid)) {
            String action = widget.source.optString("action");
            // The key carries the widget's action after the last colon, so `press` can route a
            // custom widget to Confirm, Cancel or a keypad key.
            keys.put("custom:" + widget.uid + ":" + action, current().panel().hit(widget.uid));
        }
    }

    void drawOriginal(Canvas canvas) {
        UiStudioPanel panel = editing ? amountUi : confirmUi;
        keys.clear(); reprice();
        for (UiStudio.Widget widget : panel.screen.widgets) {
            String uid = widget.uid;
            // Okay appears only in notice mode, while Confirm and Cancel are hidden in it.
            if ((!uid.equals("Okay") || noticeOnly) && !(noticeOnly && (uid.equals("Confirm") || uid.equals("Cancel")))) {
                String value = panel.screen.text(widget);
                if (uid.equals("message")) value = panel.text(uid, "", "message", title);
                else if (uid.equals("unit")) value = panel.text(uid, "", "unit", unit);
                else if (uid.equals("price")) value = panel.text(uid, "", "price", error.isEmpty() ? price : error);
                else if (uid.equals("count")) value = panel.text(uid, "", "count", Integer.toString(count));
                String action = widget.source.optString("action");
                RectF frame = panel.rect(uid);
                hud.studio.draw(canvas, panel.screen, widget, frame, value, held.equals(action) ? "pressed" : "",
                        uid.equals("price") && !error.isEmpty() ? 0xFFFF7777 : widget.color);
                // Keys here are the widget actions rather than uids, and empty hit rectangles are
                // skipped.
                if (widget.action != 0 && panel.visible(uid)) { RectF hit = panel.hit(uid); if (!hit.isEmpty()) keys.put(action, hit); }
            }
        }
    }

    String hit(float x, float y) {
        List<Map.Entry<String, RectF>> entries = new ArrayList<>(keys.entrySet());
        // Later keys are drawn on top, so search from the end.
        for (int i = entries.size() - 1; i >= 0; i--) {
            Map.Entry<String, RectF> entry = entries.get(i);
            if (entry.getValue().contains(x, y)) {
                return entry.getKey();
            }
        }
        // Returns empty when no key covers the point, which `touch` treats as nothing held.
        return "";
    }

    /**
     * A press fires only if the finger lifts on the same key it went down on; moving off that key
     * or adding a second finger cancels it.
     */
    void touch(int action, float x, float y) {
        if (action == MotionEvent.ACTION_DOWN) held = hit(x, y);
        else if (action == MotionEvent.ACTION_MOVE) {
            if (!held.equals(hit(x, y))) held = "";
        } else if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN) held = "";
        else if (action == MotionEvent.ACTION_UP) {
            String pressed = held; held = "";
            if (!pressed.isEmpty() && pressed.equals(hit(x, y))) press(pressed);
        }
    }

    void press(String uid) {
        if (uid.startsWith("custom:")) uid = uid.substring(uid.lastIndexOf(':') + 1);
        // Presses arriving after the dialog has closed are ignored.
        if (!open) {}
        else if (uid.equals("Cancel")) close();
        else if (uid.equals("Confirm")) {
            // An out-of-range count only sets the error and leaves the dialog open.
            if (count < min || count > max) error = min + "–" + max + " arasında adet gir";
            else {
                // The callback and count are captured first because `close` clears `action`; the
                // callback runs with the dialog already closed.
                NpcPanel.Amount confirmed = action;
                int selected = count; close(); if (confirmed != null) confirmed.send(selected);
            }
        } else {
            // Keypad ids do nothing in confirm-only mode.
            if (!editing) return;
            error = "";
            switch (uid) {
                case "Clear": count = 0; replace = true; break;
                // Integer division drops the last digit, e.g. 123 becomes 12, and the next digit
                // appends.
                case "Back": count /= 10; replace = false; break;
                case "Max": count = max; replace = true; break;
                case "-": count = Math.max(min, count - 1); replace = true; break;
                case "+": count = Math.min(max, count + 1); replace = true; break;
                default:
                    if (uid.length() == 1 && Character.isDigit(uid.charAt(0))) {
                        // Computed in long so count times 10 cannot overflow; e.g. count 12, max
                        // 150, digit 7 gives 127, which is accepted, but 7 again gives 1277, which
                        // is over 150, so the count stays and the error shows.
                        long next = (replace ? 0 : (long) count * 10) + uid.charAt(0) - '0';
                        if (next <= max) { count = (int) next; replace = false; }
                        else error = "En fazla " + max;
                    }
                    break;
            }
            reprice();
        }
    }
}
