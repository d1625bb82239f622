/*
 * Draws a popup panel that configures an automated skill and potion routine. A shell layout holds
 * tabs, a start button, a status line and a clipped content area, where either the current page or
 * a scrolling picker list is rendered. Every render pass rebuilds the hit list from widget bounds.
 * Touches map back through hit() to integer action ids, and click() turns those ids into edits of
 * the shared options object. Options are stored per character key in shared preferences, checked
 * against the catalog, clamped and pushed into the state, and every edit repeats clamp, push and
 * save. open, suspend, resume and refresh keep the popup, the nation-specific layout and the reset
 * revision in step with the combat HUD.
 */
package org.bellaza.preview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.function.IntConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class GeniePanel extends View {
    final Activity activity;
    final CombatHud hud;
    final GenieState state;
    final IntConsumer action;
    final String key;
    final NpcUiSource art;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Layouts indexed in the order built by loadDesign: attack, recovery, support, potions,
     * options.
     */
    final InventoryStudio[] pages = new InventoryStudio[5];
    InventoryStudio shell;
    InventoryStudio chooser;
    int designNation;
    int tab;
    /**
     * -1 means no picker is open; 0 and up is the skill slot being chosen; 100 and 101 are the HP
     * and MP potion pickers.
     */
    int picker = -1;
    /**
     * Slot group the skill picker writes into; recovery slots picked from the attack page use
     * group 1.
     */
    int pickerGroup;
    /**
     * Index of the first choice shown in the picker, which shows six rows at a time.
     */
    int scroll;
    /**
     * Action id under the finger since ACTION_DOWN, drawn in the "pressed" state; -1 when nothing
     * is pressed.
     */
    int pressed = -1;
    float downX;
    float downY;
    boolean dragged;
    PopupWindow window;
    /**
     * Remembers whether the popup was showing when suspended, so resume can show it again.
     */
    boolean reopen;
    GenieState.Options options;
    /**
     * Layout units to pixels, fitted to a 1050 by 480 reference in open().
     */
    float scale = 1;
    /**
     * Entries for the open picker: skill ids, or negative item ids for potions.
     */
    final ArrayList<Integer> choices = new ArrayList<>();
    /**
     * Rebuilt on every onDraw in draw order; hit() scans it backwards so the widget drawn last
     * wins.
     */
    final ArrayList<Hit> hits = new ArrayList<>();
    /**
     * Last seen barResetRevision; refresh() compares against it to detect a reset.
     */
    int resetRevision;

    static final class Hit {
        RectF bounds;
        int id;
        Hit(RectF bounds, int id) {
            this.bounds = bounds;
            this.id = id;
        }
    }

    /**
     * State and key are assigned before load(), because load() reads preferences under key and
     * pushes the result into state.
     */
    GeniePanel(Activity activity, CombatHud hud, IntConsumer action) {
        super(activity);
        this.activity = activity;
        this.hud = hud;
        hud.studio.watch(this);
        loadDesign();
        state = hud.combat.genie.genieState;
        this.action = action;
        art = new NpcUiSource(activity, "live/ui/genie/");
        // Joins name, class id and server, so each character on each server keeps its own
        // settings.
        key = hud.combat.state.name + ":" + hud.combat.state.classId
                + ":" + server();
        resetRevision = hud.combat.barResetRevision;
        load();
        setContentDescription(
                "Genie: Attack ve Recovery, Support ve Potions, Options");
    }

    /**
     * Builds the shell, picker and page layouts for the current nation; called again whenever the
     * nation changes.
     */
    void loadDesign() {
        designNation = hud.combat.state.nation;
        shell = new InventoryStudio(hud.studio,
                UiStudio.nationId("genie-window", designNation));
        chooser = new InventoryStudio(hud.studio,
                UiStudio.nationId("genie-picker", designNation));
        String[] pages = new String[]{"attack", "recovery", "support",
                "potions", "options"};

        for (int i = 0; i < pages.length; i++)
            this.pages[i] = new InventoryStudio(hud.studio,
                    UiStudio.nationId("genie-" + pages[i], designNation));
    }

    /**
     * Uses the title of the right-top row keyed "server", or the literal "server" when no such row
     * exists.
     */
    String server() {
        for (RightTopInfo.Row row : hud.combat.state.rightTop.rows)
            if (row.key.equals("server"))
                return row.title;

        return "server";
    }

    /**
     * Starts from default options and overlays stored values. Any exception stops the overlay but
     * keeps what was already applied. Migration, clamping and the push into state always run
     * afterwards.
     */
    void load() {
        options = new GenieState.Options();

        try {
            String raw = activity
                    .getSharedPreferences("genie-mobile", Context.MODE_PRIVATE)
                    .getString(key, "");

            // With nothing stored, the defaults are used unchanged.
            if (!raw.isEmpty()) {
                JSONObject json = new JSONObject(raw);

                // Only the first three slot groups are read, and the stored "slots" array must
                // hold at least three arrays, or the exception ends loading.
                for (int group = 0; group < 3; group++) {
                    JSONArray slots = json.getJSONArray("slots")
                            .getJSONArray(group);

                    for (int slot = 0; slot < options.slots[group].length; slot++) {
                        // optInt gives 0 for a missing index, which means an empty slot. A stored
                        // id replaces the default only if the group accepts it, and group 1 also
                        // accepts potion items.
                        int skill = slots.optInt(slot);

                        if (GenieState.accepts(group, skill, hud.combat.catalog)
                                || group == 1 && GeniePotions.kind(skill,
                                hud.combat.catalog) >= 0)
                            options.slots[group][slot] = skill;
                    }
                }

                // Copies every boolean and int field by name, using the current value as the
                // fallback, so fields absent from the stored JSON keep their defaults.
                for (Field field : GenieState.Options.class
                        .getDeclaredFields()) {
                    if (field.getType() == boolean.class)
                        field.setBoolean(options, json.optBoolean(
                                field.getName(), field.getBoolean(options)));

                    if (field.getType() == int.class)
                        field.setInt(options, json.optInt(field.getName(),
                                field.getInt(options)));
                }
            }
        } catch (Exception ignored) {}

        GeniePotions.migrate(options, hud.combat.catalog);
        options.clamp();
        state.options(options);
    }

    /**
     * Pushes the options into state before writing, so the routine sees an edit even if persisting
     * fails. The JSON matches what load() reads: nested slot arrays plus every boolean and int
     * field by name.
     */
    void save() {
        state.options(options);

        try {
            JSONObject json = new JSONObject();
            JSONArray all = new JSONArray();

            for (int[] slots : options.slots) {
                JSONArray group = new JSONArray();

                for (int skill : slots)
                    group.put(skill);

                all.put(group);
            }

            json.put("slots", all);

            for (Field field : GenieState.Options.class.getDeclaredFields()) {
                if (field.getType() == boolean.class
                        || field.getType() == int.class)
                    json.put(field.getName(), field.get(options));
            }

            activity.getSharedPreferences("genie-mobile", Context.MODE_PRIVATE)
                    .edit().putString(key, json.toString()).apply();
        } catch (Exception err) {
            // Any failure is reported through the state's info channel instead of being thrown.
            state.info.fail("Genie ayarları kaydedilemedi");
        }
    }

    /**
     * Does nothing while already showing. Before sizing, it rebuilds the layout if the nation
     * changed, drops any open picker and takes the state's current options.
     */
    void open() {
        if (window != null)
            return;

        if (designNation != hud.combat.state.nation)
            loadDesign();

        picker = -1;
        scroll = 0;
        options = state.options();
        View dock = activity.getWindow().getDecorView();
        // Fits the reference size inside the window. For example, a 1920 by 1080 window gives
        // min(1.829, 2.25) = 1.829, so width limits the scale.
        scale = Math.min(dock.getWidth() / 1050f, dock.getHeight() / 480f);
        // The popup is sized from the shell layout times scale and is created non-focusable.
        window = new PopupWindow(this,
                Math.round(shell.screen.width * scale),
                Math.round(shell.screen.height * scale), false);
        // The transparent background means only the drawn widgets are visible.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setOutsideTouchable(false);
        window.setSplitTouchEnabled(true);
        window.setWindowLayoutType(
                WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL);
        window.showAtLocation(dock, Gravity.CENTER, 0, 0);
        hud.panel(this, 0);
        invalidate();
    }

    /**
     * Closing clears the hud's panel, and the press and drag state is reset so a touch cut off
     * midway cannot fire later.
     */
    void suspend() {
        reopen = window != null;
        close();
        pressed = -1;
        dragged = false;
    }

    /**
     * Options are re-read from state because they may have changed while the panel was away.
     */
    void resume() {
        if (reopen) {
            reopen = false;
            open();
        }

        pressed = -1;
        dragged = false;
        options = state.options();
        invalidate();
    }

    /**
     * clearPanel runs even when no popup exists, so calling close twice is harmless.
     */
    void close() {
        if (window != null)
            window.dismiss();

        window = null;
        hud.clearPanel(this);
    }

    /**
     * A nation change closes the popup first, because its size comes from the old shell, and
     * reopens it only if it was showing.
     */
    void refresh() {
        if (designNation != hud.combat.state.nation) {
            boolean open = window != null;
            close();
            loadDesign();

            if (open)
                open();
        }

        // After a bar reset, takes the state's options and persists them, so the stored settings
        // match the reset.
        if (resetRevision != hud.combat.barResetRevision) {
            resetRevision = hud.combat.barResetRevision;
            options = state.options();
            save();
        }

        if (window != null)
            invalidate();
    }

    void dispose() {
        close();
        art.dispose();
    }

    /**
     * Draws a widget, letting "pressed" override the given state when its action matches the
     * press. It registers a hit only when the action is non-zero and the clipped bounds are not
     * empty. The text arguments go to draw as field and value pairs, as in the calls below.
     */
    void control(Canvas canvas, InventoryStudio studio, String uid,
                 String state, String... text) {
        UiStudio.Widget widget = studio.screen.widget(uid);
        studio.draw(canvas, uid,
                pressed == widget.action ? "pressed" : state, text);
        RectF bounds = clippedHit(studio, uid);

        if (widget.action != 0 && !bounds.isEmpty())
            hits.add(new Hit(bounds, widget.action));
    }

    /**
     * Page widgets are cut to the shell's content rect, so parts scrolled outside it cannot be
     * tapped; shell widgets keep their full bounds.
     */
    RectF clippedHit(InventoryStudio studio, String uid) {
        RectF bounds = studio.hit(uid);

        if (studio != shell && !bounds.intersect(shell.rect("content")))
            bounds.setEmpty();

        return bounds;
    }

    void toggle(Canvas canvas, InventoryStudio studio, String uid,
                boolean enabled) {
        control(canvas, studio, uid, enabled ? "selected" : "",
                "enabled", enabled ? "✓" : "□");
    }

    /**
     * Shows the value, then a minus and a plus control whose uids add "-minus" and "-plus".
     */
    void number(Canvas canvas, InventoryStudio studio, String uid,
                int value) {
        studio.draw(canvas, uid, "", "value", value + "");
        control(canvas, studio, uid + "-minus", "");
        control(canvas, studio, uid + "-plus", "");
    }

    /**
     * Insets the icon 3 layout units on each side, and draws nothing for skill 0 or a hidden
     * widget.
     */
    void icon(Canvas canvas, InventoryStudio studio, String uid,
              int skill) {
        RectF bounds = studio.rect(uid);
        bounds.inset(3, 3);

        if (skill != 0 && studio.screen.visible(studio.screen.widget(uid)))
            hud.skillIcon(canvas, skill, bounds, false);
    }

    /**
     * Scaling once here lets all layout and hit coordinates stay in reference units. The render
     * callback returns true when it drew the widget and false to leave it to the shell's default.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        int save = canvas.save();
        canvas.scale(scale, scale);
        hits.clear();
        shell.render(canvas, (target, widget) -> {
            String uid = widget.uid;

            if (shell.custom(widget)) {
                control(target, shell, uid, "");
                return true;
            }

            if (uid.equals("content")) {
                // Saving and restoring around the clip keeps page content inside the content rect
                // without clipping the rest of the shell.
                int saved = target.save();
                target.clipRect(shell.rect(uid));
                drawPage(target);
                target.restoreToCount(saved);
                return true;
            }

            if (uid.startsWith("tab-")) {
                // The tab index is the number after "tab-", so "tab-2" gives 2.
                int index = Integer.parseInt(uid.substring(4));
                control(target, shell, uid,
                        tab == index ? "selected" : "");
                return true;
            }

            if (uid.equals("close") || uid.equals("hide")) {
                control(target, shell, uid, "");
                return true;
            }

            if (uid.equals("status")) {
                // Priority: waiting for the server, then running, then any notice, then the idle
                // text.
                shell.draw(target, uid, "", "status", state.pending != 0
                        ? "Sunucu yanıtı bekleniyor…"
                        : state.running()
                        ? "Aktif · skill bar kilitli"
                        : state.notice.isEmpty()
                        ? "Hazır · ayarlar karaktere özel"
                        : state.notice);
                return true;
            }

            if (uid.equals("start")) {
                // pending 1 shows a cancel label, pending 2 a stopping label, running a stop
                // label, and otherwise a start label.
                control(target, shell, uid, "", "action", state.pending == 1
                        ? "İptal"
                        : state.pending == 2
                        ? "Durduruluyor"
                        : state.running()
                        ? "Durdur"
                        : "Başlat");
                return true;
            }

            return false;
        });
        canvas.restoreToCount(save);
    }

    /**
     * An open picker takes over the whole content area from the current page.
     */
    void drawPage(Canvas canvas) {
        InventoryStudio studio = picker >= 0 ? chooser : pages[tab];
        studio.render(canvas, (target, widget) -> {
            String uid = widget.uid;
            // On tab 0, widgets prefixed "recovery-" belong to group 1. Stripping the 9-character
            // prefix turns "recovery-slot-3" into key "slot-3" with active 1.
            boolean recovery = tab == 0 && uid.startsWith("recovery-");
            String key = recovery ? uid.substring(9) : uid;
            int active = recovery ? 1 : tab;

            if (studio.custom(widget)) {
                studio.draw(target, uid, "");
                int action = widget.action;

                // Picker rows 2000 to 2005 are shifted by scroll, so with scroll 6 the third row
                // (2002) reports 2008, which is an index into choices.
                if (picker >= 0 && action >= 2000 && action < 2006)
                    action += scroll;

                RectF bounds = clippedHit(studio, uid);

                if (action != 0 && !bounds.isEmpty())
                    hits.add(new Hit(bounds, action));

                return true;
            }

            if (picker >= 0) {
                if (uid.equals("title")) {
                    studio.draw(target, uid, "", "title", picker >= 100
                            ? picker == 100 ? "HP pot seç" : "MP pot seç"
                            : "Yuva " + (picker + 1) + " · skill seç");
                    return true;
                }

                // Prev is hidden at the top and next once the last row is in view.
                if (uid.equals("prev") && scroll <= 0
                        || uid.equals("next") && scroll + 6 >= choices.size())
                    return true;

                if (uid.startsWith("choice-") || uid.startsWith("icon-")
                        || uid.startsWith("name-")) {
                    // The row number follows the first hyphen, so "icon-4" is row 4, and the
                    // choice index is scroll plus row.
                    int row = Integer.parseInt(uid.substring(uid.indexOf('-') + 1));
                    int index = scroll + row;

                    if (index >= choices.size())
                        return true;

                    int skill = choices.get(index);
                    CombatCatalog.Skill info = hud.combat.catalog.resolve(skill);

                    if (uid.startsWith("choice-")) {
                        studio.draw(target, uid,
                                pressed == 2000 + index ? "pressed" : "");
                        RectF bounds = clippedHit(studio, uid);

                        if (!bounds.isEmpty())
                            hits.add(new Hit(bounds, 2000 + index));
                    } else if (uid.startsWith("icon-")) {
                        icon(target, studio, uid, skill);
                    } else {
                        // Negative ids are items, named through the negated id as a long and shown
                        // with their inventory count; skills show their name and v[1] as the
                        // level.
                        studio.draw(target, uid, "", "name", skill < 0
                                ? hud.combat.catalog.items
                                .name(-(long) skill) + " · " + GeniePotions.count(
                                skill, hud.combat.state, hud.combat.catalog)
                                : info == null ? ""
                                : info.name + " · Lv " + info.v[1]);
                    }

                    return true;
                }
            } else if (tab == 2 && (uid.startsWith("hp-")
                    || uid.startsWith("mp-"))) {
                if (uid.startsWith("hp-") || uid.startsWith("mp-")) {
                    boolean hp = uid.startsWith("hp-");
                    int potion = hp ? options.hpPotion : options.mpPotion;

                    if (uid.endsWith("-slot")) {
                        control(target, studio, uid, "");
                        icon(target, studio, uid, potion);
                        return true;
                    }

                    if (uid.endsWith("-name")) {
                        studio.draw(target, uid, "", "name", potion == 0
                                ? "Seçilmedi"
                                : hud.combat.catalog.items.name(-(long) potion));
                        return true;
                    }

                    if (uid.endsWith("-count")) {
                        studio.draw(target, uid, "", "count",
                                GeniePotions.count(potion, hud.combat.state,
                                        hud.combat.catalog) + "");
                        return true;
                    }

                    if (uid.endsWith("-percent")) {
                        studio.draw(target, uid, "", "value",
                                (hp ? options.hp : options.mp) + "");
                        return true;
                    }
                }
            } else if (tab < 3) {
                if (key.equals("enabled")) {
                    // active picks the flag: 0 attack, 1 recovery, otherwise support.
                    boolean enabled = active == 0
                            ? options.attack
                            : active == 1
                            ? options.recovery
                            : options.support;
                    toggle(target, studio, uid, enabled);
                    return true;
                }

                if (key.startsWith("slot-")) {
                    int slot = Integer.parseInt(key.substring(5));
                    control(target, studio, uid, "");
                    icon(target, studio, uid, options.slots[active][slot]);
                    return true;
                }

                if (uid.equals("r-attack") || uid.equals("leader")
                        || uid.equals("party-buff")
                        || uid.equals("party-heal")) {
                    toggle(target, studio, uid, uid.equals("r-attack")
                            ? options.rAttack
                            : uid.equals("leader")
                            ? options.leader
                            : uid.equals("party-buff")
                            ? options.partyBuff
                            : options.partyHeal);
                    return true;
                }

                if (key.equals("range") || key.equals("heal")) {
                    studio.draw(target, uid, "", "value", (key.equals("range")
                            ? options.attackRange
                            : options.heal) + "");
                    return true;
                }
            } else {
                // The listed uids share one toggle call, which picks the flag by uid.
                switch (uid) {
                    case "move":
                    case "circle":
                    case "repair":
                    case "town-hp":
                    case "town-mp":
                    case "town-broken":
                        toggle(target, studio, uid, uid.equals("move")
                                ? options.move
                                : uid.equals("circle")
                                ? options.circle
                                : uid.equals("repair")
                                ? options.repair
                                : uid.equals("town-hp")
                                ? options.townHp
                                : uid.equals("town-mp")
                                ? options.townMp
                                : options.townBroken);
                        return true;
                }

                if (uid.equals("activity") || uid.equals("repair-at")
                        || uid.equals("limit")) {
                    studio.draw(target, uid, "", "value", (uid.equals("activity")
                            ? options.activityRange
                            : uid.equals("repair-at")
                            ? options.repairAt
                            : options.potionLimit) + "");
                    return true;
                }
            }

            // Any other widget with an action is drawn as a plain control, so it stays tappable.
            if (widget.action != 0) {
                control(target, studio, uid, "");
                return true;
            }

            return false;
        });
    }

    /**
     * Ids below 20 are shell controls and can be tapped anywhere in their bounds. Higher ids also
     * need the point inside the content rect.
     */
    int hit(float x, float y) {
        for (int i = hits.size() - 1; i >= 0; i--) {
            Hit hit = hits.get(i);

            if (hit.bounds.contains(x, y)
                    && (hit.id < 20 || shell.rect("content").contains(x, y)))
                return hit.id;
        }

        return -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Dividing by scale puts the touch in the same layout units as the stored hits.
        float x = event.getX() / scale;
        float y = event.getY() / scale;
        int action = event.getActionMasked();

        if (action == MotionEvent.ACTION_DOWN) {
            downX = x;
            downY = y;
            dragged = false;
            pressed = hit(x, y);
        } else if (action == MotionEvent.ACTION_MOVE
                && Math.abs(x - downX) + Math.abs(y - downY) > 9) {
            dragged = true;

            // Each 26 units of vertical travel scrolls the picker one row, and moving up advances.
            // Resetting downY lets a long drag keep stepping. With 10 choices, scroll stays within
            // 0 to 4.
            if (Math.abs(y - downY) > 26) {
                if (picker >= 0)
                    scroll = Math.max(0, Math.min(Math.max(0, choices.size() - 6),
                            scroll + (y < downY ? 1 : -1)));

                downY = y;
            }
        } else if (action == MotionEvent.ACTION_UP) {
            int id = pressed;
            pressed = -1;

            // Fires only when released over the same id that was pressed.
            if (!dragged && id == hit(x, y))
                click(id);
        } else {
            // A cancel or a second finger drops the press and marks a drag, so the release fires
            // nothing.
            if (action == MotionEvent.ACTION_CANCEL
                    || action == MotionEvent.ACTION_POINTER_DOWN) {
                pressed = -1;
                dragged = true;
                invalidate();
            }

            return true;
        }

        // Do not let one Genie touch reach the HUD or world below.
        invalidate();
        return true;
    }

    void click(int id) {
        if (id == 1) {
            close();
            return;
        }

        if (id == 2) {
            // Sends 0 to stop or cancel while running or waiting to start, otherwise 1 to start.
            action.accept(state.running() || state.pending == 1 ? 0 : 1);
            return;
        }

        if (id == 10 || id == 12 || id == 14) {
            // Ids 10, 12 and 14 select tabs 0, 2 and 4, and close any picker.
            tab = id - 10;
            picker = -1;
            scroll = 0;
            return;
        }

        if (id == 150 || id == 151) {
            // Id 150 opens the HP picker (100) and 151 the MP picker (101), with choices for kind
            // 0 or 1.
            picker = 100 + id - 150;
            scroll = 0;
            choices.clear();
            choices.addAll(GeniePotions.choices(id - 150, hud.combat.state,
                    hud.combat.catalog));
            return;
        }

        // Skill slots of the current page, or the recovery slots shown on the attack page.
        if (id >= 100 && id < 112 && (tab == 0 || tab == 2)
                || id >= 200 && id < 210 && tab == 0) {
            // For example, 203 on tab 0 edits group 1 slot 3, and 105 on tab 2 edits group 2 slot
            // 5.
            pickerGroup = id < 200 ? tab : 1;
            picker = id - (id < 200 ? 100 : 200);
            choices.clear();
            scroll = 0;
            WorldSession.Snapshot state = hud.combat.state;
            // The choice lookup gets a copy of the points array.
            int[] points = hud.combat.points.clone();
            choices.addAll(GenieState.choices(pickerGroup, state, points,
                    hud.combat.catalog));
            return;
        }

        if (id >= 2000
                && id - 2000 < choices.size()) {
            int skillId = choices.get(id - 2000);

            // Item choices are checked again, so an item used up since the list was built is
            // refused with a notice.
            if (skillId < 0 && GeniePotions.count(skillId, hud.combat.state,
                    hud.combat.catalog) <= 0) {
                state.notice = "Seçilen eşya envanterde kalmadı";
                return;
            }

            if (picker < 100) {
                // Clears any slot in the group already holding this id, so a skill fills at most
                // one slot.
                for (int slot = 0;
                     slot < options.slots[pickerGroup].length; slot++) {
                    if (options.slots[pickerGroup][slot] == skillId)
                        options.slots[pickerGroup][slot] = 0;
                }

                options.slots[pickerGroup][picker] = skillId;
            } else if (GeniePotions.count(skillId, hud.combat.state,
                    hud.combat.catalog) > 0) {
                if (picker == 100)
                    options.hpPotion = skillId;
                else
                    options.mpPotion = skillId;
            } else {
                state.notice = "Seçilen pot envanterde kalmadı";
                return;
            }

            picker = -1;
            save();
            return;
        }

        // Id 1000 empties whatever the open picker targets, then closes the picker and saves.
        if (id == 1000) {
            if (picker == 100)
                options.hpPotion = 0;
            else if (picker == 101)
                options.mpPotion = 0;
            else
                options.slots[pickerGroup][picker] = 0;

            picker = -1;
            save();
            return;
        }

        if (id == 1001) {
            picker = -1;
            return;
        }

        if (id == 1002) {
            // Prev and next move by a full page of six, clamped so the last page stays full when
            // possible.
            scroll = Math.max(0, scroll - 6);
            return;
        }

        if (id == 1003) {
            scroll = Math.min(Math.max(0, choices.size() - 6), scroll + 6);
            return;
        }

        switch (id) {
            case 20:
                if (tab == 0) options.attack = !options.attack;
                else if (tab == 1) options.recovery = !options.recovery;
                else options.support = !options.support;

                break;
            case 21:
                options.rAttack = !options.rAttack;
                break;
            case 22:
                options.leader = !options.leader;
                break;
            case 23:
                options.partyBuff = !options.partyBuff;
                break;
            case 24:
                options.partyHeal = !options.partyHeal;
                break;
            case 25:
                options.move = !options.move;
                break;
            case 26:
                options.circle = !options.circle;
                break;
            case 27:
                options.repair = !options.repair;
                break;
            case 28:
                options.townHp = !options.townHp;
                break;
            case 29:
                options.townMp = !options.townMp;
                break;
            case 42:
                options.townBroken = !options.townBroken;
                break;
            case 46:
                options.recovery = !options.recovery;
                break;
            default:
                // Even ids step a value down, odd ids step it up.
                int sign = id % 2 == 0 ? -1 : 1;

                switch (id / 2) {
                    case 15:
                        options.attackRange += sign;
                        break;
                    case 16:
                        options.hp += sign * 5;
                        break;
                    case 17:
                        options.mp += sign * 5;
                        break;
                    case 18:
                        options.heal += sign * 5;
                        break;
                    case 19:
                        options.activityRange += sign;
                        break;
                    case 20:
                        options.repairAt += sign * 5;
                        break;
                    case 22:
                        options.potionLimit += sign;
                        break;
                }

                break;
        }

        // Every toggle and step ends here, so values are clamped before they are pushed and
        // stored.
        options.clamp();
        save();
    }
}
