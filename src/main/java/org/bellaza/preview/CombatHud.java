/*
 * The world HUD, drawn over the world surface in a design space 1024 units wide and drawHeight (at
 * least 576) high, stretched to the view: the character's name and level with HP and MP bars at
 * the top left, the menu buttons at the bottom right, each opening its GameMenus page or panel
 * ("Pazar" the merchant panel, which update drives with its stall signs and close disposes;
 * "Takas" asks the selected player for a trade, whose TradePanel update opens and closes) (left of
 * them the Genie button, which opens GeniePanel, and "Bar Düzeni", which opens SkillEditor in
 * dialog), and the skill bar, whose controls sit where the character's saved Layout puts them. A
 * tap on a bar slot uses it (uiCommand, back through combatInput) and a long press drags its
 * binding to another slot or off the bar (HotbarDrag); the bindings too are kept per character
 * (loadBar, saveBar; by default the unlocked skills). With free skill points, the
 * skill-point box spends them on a tree. The target's name, health and effects show at the top
 * centre (its health as target info last heard it). attach adds the panels it owns beside it: the
 * chat dock, the right-top info with its shortcuts (Daily Quest opens the daily window, as the
 * server's request to show it does; Drop Search opens the drop page), the
 * announcement marquee, the event HUD, the letters, the party panel (its taps answer invites,
 * promote, remove and target a member; "Mesaj" opens the whispers), the loot cards and panel and
 * the buffs (BuffPanel, a tap cancels); each frame also
 * sends the floating notices to the engine and runs the character page's update (its lists'
 * polls, the clan invitation and the quest tracker).
 * The world's windows draw through its shared parts: the activity as context, the HUD art
 * (source), the layout system (studio) and the skin, the item and skill icons
 * (live/ui/items/<icon>.png and live/ui/skills/<icon>.png by the tables' icon numbers; "?"
 * without one) and the dragged item's overlay. update takes each new snapshot from the frame loop
 * and redraws when key, the text of what the HUD shows, changes.
 */
package org.bellaza.preview;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.view.MotionEvent;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

final class CombatHud extends View {
    /** Menu button labels and the GameMenus page each opens. */
    static final String[] MENU = {"Envanter", "Karakter", "Mesaj", "Etkinlik", "Takas", "Pazar"};
    static final int[] PAGES = {3, 21, -1, -1, -1, -1};
    /** Labels of the bar's controls after its 16 slots; a tap sends uiCommand(10 + control). */
    static final String[] EXTRAS = {"Saldırı", "Hedef", "Otur", "Koş", "Sayfa"};

    final Activity context;
    final WorldCombat combat;
    final UiStudio studio;
    final SourceHudArt source;
    final ClassicSkin skin;
    final GameMenus menus;
    final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint icons = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /** The session's UI states (the menus' own). */
    final SessionUiState session;
    final Layout layout;
    final HotbarDrag drag = new HotbarDrag(this);
    final SkillPointPanel skillPoints;
    /** Menu button under the finger, or -1. */
    int pressed = -1;
    /**
     * What the finger that went down holds: 1 a menu button, 2 the skill-point box (touchCode its
     * code), 3 a bar slot, 4 another bar control (touchCode its index); 0 nothing.
     */
    int touching, touchCode;
    ChatPanel chatPanel;
    RightTopHud rightTopHud;
    TopNoticeHud topNotice;
    /** The server's notice documents (entry notices are off: each refresh only closes it). */
    ServerNoticePanel serverNotice;
    EventHud eventHud;
    LetterPanel letterPanel;
    CollectionRaceHud raceHud;
    /** The zone war ranking popup ("R" shortcut). */
    ZoneRankPanel zoneRankPanel;
    /** The party panel and its invite prompt. */
    PartyHud party;
    /** The right-top HUD's shortcut row. */
    VitalShortcuts vitalShortcuts;
    /** Loot cards, the quick-open button and the opened bundle's panel. */
    LootHud loot;
    /** The floating notices over the player, sent to the engine each frame. */
    final FloatingAtlas floating = new FloatingAtlas();
    /** The drop page that Drop Search opens. */
    DropSearchPanel dropSearch;
    /** The effects on the character, left of the right-top HUD; a tap cancels a buff. */
    BuffPanel buffs;
    CameraPanel camera;
    /** The dragged item's overlay, made on the first drag. */
    ItemDragOverlay itemDrag;
    /** The modal open over the HUD (the skill-bar editor), or null. */
    Dialog dialog;
    /** The genie panel open over the HUD, or null, and the width it takes at the right edge. */
    GeniePanel panel;
    /** The Genie button's panel, made at the first tap; its start asks to start, its stop stops the run. */
    GeniePanel genie;
    int panelWidth;
    /** While set, the panels over the world stay hidden. */
    boolean panelsSuppressed;
    /** Height of the HUD in its 1024-wide design space: 1024 * height / width, at least 576. */
    float drawHeight = 576;
    /** Skill points a tap on a tree spends: 1 or 10. */
    int pointAmount = 1;
    /** The DailyQuests.showRevision last acted on. */
    int dailyShown;
    /** What the HUD last drew, as text; "" makes the next update redraw. */
    String key = "";

    CombatHud(Activity activity, WorldCombat combat) {
        super(activity);
        context = activity;
        this.combat = combat;
        studio = UiStudio.get(activity);
        source = new SourceHudArt(activity);
        skin = new ClassicSkin(activity);
        menus = new GameMenus(activity, this, combat);
        session = menus.session;
        layout = Layout.of(activity.getSharedPreferences("skill-layout", 0).getString(combat.state.name, null));
        loadBar();
        skillPoints = new SkillPointPanel(activity);
        studio.watch(this);
    }

    float scale() {
        return getWidth() / 1024f;
    }

    void attach(FrameLayout root) {
        chatPanel = new ChatPanel(this);
        rightTopHud = new RightTopHud(this);
        topNotice = new TopNoticeHud(context, this);
        serverNotice = new ServerNoticePanel(context, this);
        vitalShortcuts = rightTopHud.shortcuts;
        eventHud = new EventHud(context, this);
        letterPanel = new LetterPanel(context, this);
        raceHud = new CollectionRaceHud(context, this);
        zoneRankPanel = new ZoneRankPanel(context, this);
        loot = new LootHud(context, this, session, session.loot);
        party = new PartyHud(context, this);
        party.actions = partyActions();
        dropSearch = new DropSearchPanel(this);
        buffs = new BuffPanel(this);
        camera = new CameraPanel(context);
        vitalShortcuts.action = slot -> {
            if (slot == 0) menus.storePanel.toggle();
            else if (slot == 1) menus.dailyPanel.toggle();
            else if (slot == 2) dropSearch.open();
            else if (slot == 3) letterPanel.open();
            else if (slot == 5) zoneRank();
        };
        root.addView(chatPanel, new FrameLayout.LayoutParams(1, 1));
        root.addView(rightTopHud, new FrameLayout.LayoutParams(1, 1));
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        drawHeight = Math.max(576f, height * 1024f / Math.max(1, width));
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
        String current = drawKey();
        if (!current.equals(key)) {
            key = current;
            invalidate();
        }
        floating.update(this, snapshot);
        if (chatPanel == null) return;
        chatPanel.refresh();
        rightTopHud.refresh(!panelsSuppressed);
        topNotice.refresh(!panelsSuppressed);
        serverNotice.refresh(!panelsSuppressed);
        party.refresh(!panelsSuppressed);
        menus.whispers.refresh(!panelsSuppressed);
        // The loot popups need the window, which the first frames may come before.
        if (getWindowToken() != null) loot.update(snapshot, !panelsSuppressed);
        menus.merchantPanel.update(!panelsSuppressed);
        menus.tradePanel.update();
        dropSearch.refresh();
        if (genie != null) genie.refresh();
        buffs.refresh(!panelsSuppressed);
        camera.refresh(!panelsSuppressed, buffs);
        if (menus.characterPanel != null) menus.characterPanel.update();
        // The server asks for the Daily Quest window (E9 D3 04): each new request opens it once.
        int show;
        synchronized (session.dailyQuests) { show = session.dailyQuests.showRevision; }
        if (show != dailyShown) {
            dailyShown = show;
            if (!menus.dailyPanel.opened) menus.dailyPanel.toggle();
        }
        if (menus.dailyPanel.opened) menus.dailyPanel.refresh(!panelsSuppressed);
        eventHud.refresh(!panelsSuppressed);
        letterPanel.refresh(!panelsSuppressed);
        raceHud.refresh(!panelsSuppressed);
        zoneRankPanel.refresh(!panelsSuppressed);
    }

    /** The target's name: a monster's or NPC's from the tables, a player's own; "" without a target. */
    String targetName() {
        WorldSession.Snapshot state = combat.state;
        int target = combat.target;
        if (target < 0) return "";
        if (target == state.socketId) return state.name;
        int[] metadata = state.npcMetadata;
        for (int i = 0; i + 2 < metadata.length; i += 3)
            if (metadata[i] == target) return combat.catalog.npcName(metadata[i + 1], metadata[i + 2]);
        for (PlayerScene.Player player : state.players) if (player.id == target) return WireNames.display(player.name);
        return "";
    }

    /**
     * The target's health {hp, max} as target info last heard it (the player's own for itself), or
     * null while none is known.
     */
    int[] targetHealth() {
        if (combat.target < 0) return null;
        if (combat.target == combat.state.socketId) return new int[] {combat.state.hp, combat.state.maxHp};
        TargetInspection.Actor actor = combat.inspection.healthActor(combat.target, WorldCombat.time());
        return actor == null ? null : new int[] {actor.hp, actor.max};
    }

    /** The names of the effects on the target, as target info last heard them. */
    String targetEffects() {
        if (combat.target < 0 || combat.target == combat.state.socketId) return "";
        TargetInspection.Actor actor = combat.inspection.healthActor(combat.target, WorldCombat.time());
        StringBuilder names = new StringBuilder();
        if (actor != null) for (TargetInspection.Effect effect : actor.effects) {
            ActiveEffects.Spec spec = combat.effects.catalog.get(effect.id);
            names.append(names.length() == 0 ? "" : ", ").append(spec == null ? "#" + effect.id : spec.name);
        }
        return names.toString();
    }

    /** The target box at the top centre: name, health bar and effects. */
    void drawTarget(Canvas canvas) {
        String name = targetName();
        if (name.isEmpty()) return;
        int[] health = targetHealth();
        String effects = targetEffects();
        box(canvas, 392, 8, 240, effects.isEmpty() ? 54 : 70, 0x99000000);
        source.label(canvas, name, new RectF(400, 10, 624, 32), 15, 0xffffe7a0);
        if (health != null) bar(canvas, "hp", "HP", health[0], health[1], new RectF(400, 36, 624, 54), 0xffc0302a);
        else source.label(canvas, "HP ?", new RectF(400, 36, 624, 54), 13, 0xffd8c8a0);
        if (!effects.isEmpty()) source.label(canvas, effects, new RectF(400, 56, 624, 74), 12, 0xffff9a6a);
    }

    void box(Canvas canvas, float left, float top, float width, float height, int argb) {
        p.setStyle(Paint.Style.FILL);
        p.setShader(null);
        p.setColor(argb);
        canvas.drawRect(left, top, left + width, top + height, p);
    }

    void text(Canvas canvas, String value, float left, float baseline, float size, int color) {
        p.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        p.setTextSize(size);
        p.setColor(color);
        p.setShadowLayer(1.5f, 1f, 1f, 0xff000000);
        canvas.drawText(value, left, baseline, p);
        p.clearShadowLayer();
    }

    /** Menu button index (-1 Genie, -2 "Bar Düzeni"): 82 units apart, so all of them stay right of the chat dock (x 364). */
    RectF button(int index, float height) {
        return new RectF(1024 - 82 * (MENU.length - index), height - 44, 1024 - 82 * (MENU.length - index) + 76, height - 8);
    }

    /** A menu-style button with its label, at x, y in design units. */
    void button(Canvas canvas, String label, float x, float y, float width, float height, boolean pressed) {
        source.button(canvas, "menu-dugme", label, new RectF(x, y, x + width, y + height), pressed);
    }

    /** A bar with its fill clipped to value / max and its numbers on top. */
    void bar(Canvas canvas, String key, String label, int value, int max, RectF rect, int color) {
        box(canvas, rect.left, rect.top, rect.width(), rect.height(), 0xcc101010);
        float share = max <= 0 ? 0 : Math.min(1f, value / (float) max);
        if (source.image(key) != null) source.progress(canvas, key, rect, share);
        else box(canvas, rect.left, rect.top, rect.width() * share, rect.height(), color);
        source.label(canvas, label + " " + value + " / " + max, rect, rect.height() * .8f, 0xffffffff);
    }

    /** Item id's icon from the item table's icon number, or null. */
    Bitmap itemIcon(long id) {
        ItemCatalog.Row row = combat.catalog.items.get(id);
        return row == null ? null : skin.image("items/" + row.icon + ".png");
    }

    /** A skill's icon from the skill table's icon number, or for a negative id item -id's; null without one. */
    Bitmap icon(int skill) {
        if (skill < 0) return itemIcon(-skill);
        CombatCatalog.Skill known = combat.catalog.skills.get(skill);
        return known == null ? null : skin.image("skills/" + known.v[7] + ".png");
    }

    /** The count an item's cell shows (charges for a charged item). */
    int itemCount(WorldSession.Item item) {
        return ItemAmounts.display(combat.catalog.items.get(item.id), item);
    }

    /** Item id's icon, or "?", in rect, with count at its lower right where the item shows one. */
    void item(Canvas canvas, long id, RectF rect, int count) {
        Bitmap image = itemIcon(id);
        if (image != null) canvas.drawBitmap(image, null, rect, icons);
        else source.label(canvas, "?", rect, rect.height() * .6f, 0xffd8c8a0);
        if (count > 0 && ItemAmounts.showCount(combat.catalog.items.get(id), count))
            source.label(canvas, String.valueOf(count), new RectF(rect.centerX(), rect.bottom - rect.height() * .4f, rect.right, rect.bottom),
                    rect.height() * .3f, 0xffffffff);
    }

    void item(Canvas canvas, WorldSession.Item item, RectF rect) {
        item(canvas, item.id, rect, itemCount(item));
    }

    /** A skill's (or for a negative id an item's) icon, or "?", faded while it cools down or is dragged. */
    void skillIcon(Canvas canvas, int skill, RectF rect, boolean faded) {
        Bitmap image = icon(skill);
        icons.setAlpha(faded ? 110 : 255);
        if (image != null) canvas.drawBitmap(image, null, rect, icons);
        else source.label(canvas, "?", rect, rect.height() * .6f, faded ? 0x88d8c8a0 : 0xffd8c8a0);
        icons.setAlpha(255);
    }

    /** The icon of the binding a hotbar drag carries, centred under the finger. */
    void dragIcon(Canvas canvas, int id, float x, float y) {
        skillIcon(canvas, id, new RectF(x - Layout.HALF, y - Layout.HALF, x + Layout.HALF, y + Layout.HALF), true);
    }

    /** Shows item id's icon over the windows at x, y (1024 x drawHeight units) while it is dragged; id 0 ends the drag. */
    void inventoryDrag(long id, float x, float y) {
        inventoryDrag(id, x, y, null);
    }

    void inventoryDrag(long id, float x, float y, View owner) {
        if (id == 0 && itemDrag == null) return;
        if (itemDrag == null) itemDrag = new ItemDragOverlay(context, this);
        itemDrag.update(id, x, y, owner);
    }

    /** Gives a dialog the game window's full-screen state, so showing it brings no system bars back. */
    void matchGameWindow(Dialog dialog) {
        Window window = dialog.getWindow(), game = context.getWindow();
        if (window == null) return;
        window.setFlags(game.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= 28) {
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.layoutInDisplayCutoutMode = game.getAttributes().layoutInDisplayCutoutMode;
            window.setAttributes(attributes);
        }
        window.getDecorView().setSystemUiVisibility(game.getDecorView().getSystemUiVisibility());
    }

    /** The genie panel opened over the HUD (closing another), taking width units at the right edge. */
    void panel(GeniePanel opened, int width) {
        if (panel != null && panel != opened) panel.close();
        panel = opened;
        panelWidth = width;
        key = "";
    }

    void clearPanel(GeniePanel closed) {
        if (panel != closed) return;
        panel = null;
        panelWidth = 0;
        key = "";
    }

    RectF rect(float[] box) {
        return new RectF(box[0], box[1], box[2], box[3]);
    }

    /** Bar slot i's box in design units; empty while the slot is hidden. */
    RectF slot(int i) {
        return layout.enabled(i) ? rect(layout.rect(i, drawHeight, panelWidth)) : new RectF();
    }

    /** The Genie button: opens or closes GeniePanel; its action 1 asks to start (GenieState.request), 0 stops (GenieRuntime.stop). */
    void genie() {
        if (genie == null) genie = new GeniePanel(context, this, start -> menus.actions.run(() -> {
            synchronized (combat) {
                if (start == 1) combat.genie.genieState.request(true, combat.state, WorldCombat.time());
                else combat.genie.stop(WorldCombat.time());
            }
        }));
        if (genie.window != null) genie.close();
        else genie.open();
    }

    /** Opens the skill-bar editor over the world; its Save keeps the layout. */
    void editLayout() {
        if (dialog != null) return;
        SkillEditor editor = new SkillEditor(this);
        dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        dialog.setContentView(editor);
        dialog.setOnDismissListener(closed -> {
            editor.dismissed();
            dialog = null;
        });
        dialog.show();
        matchGameWindow(dialog);
    }

    /** Keeps the layout for this character. */
    void saveLayout() {
        context.getSharedPreferences("skill-layout", 0).edit().putString(combat.state.name, layout.toString()).apply();
        key = "";
    }

    /**
     * A hotbar drop {page, from slot, target slot or -1, binding}: the binding moves to the target
     * slot, swapping with what was there, or leaves the bar. A drop whose page or binding is no
     * longer the bar's is ignored.
     */
    void dropBinding(int[] drop) {
        synchronized (combat) {
            int[] bar = combat.bar;
            if (combat.barPage != drop[0] || bar[drop[1]] != drop[3]) return;
            bar[drop[1]] = drop[2] < 0 ? 0 : bar[drop[2]];
            if (drop[2] >= 0) bar[drop[2]] = drop[3];
        }
        saveBar();
        key = "";
    }

    /**
     * The bar's bindings as this character saved them ("skill-bar" preferences, comma-separated),
     * else its unlocked skills that are neither passive nor potions, in id order.
     */
    void loadBar() {
        String saved = context.getSharedPreferences("skill-bar", 0).getString(combat.state.name, null);
        int[] bar = combat.bar;
        if (saved != null) {
            String[] ids = saved.split(",");
            for (int i = 0; i < bar.length && i < ids.length; i++) bar[i] = Integer.parseInt(ids[i]);
            return;
        }
        int i = 0;
        for (int id : new java.util.TreeSet<>(combat.catalog.skills.keySet())) {
            CombatCatalog.Skill skill = combat.catalog.skills.get(id);
            if (i < bar.length && !skill.passive() && !skill.potion() && skill.unlocked(combat.state, combat.points)) bar[i++] = id;
        }
    }

    /** Keeps the bar's bindings for this character. */
    void saveBar() {
        StringBuilder text = new StringBuilder();
        synchronized (combat) {
            for (int id : combat.bar) text.append(text.length() == 0 ? "" : ",").append(id);
        }
        context.getSharedPreferences("skill-bar", 0).edit().putString(combat.state.name, text.toString()).apply();
    }

    boolean cooling(int skill, double now) {
        Double ready = combat.cooldowns.get(skill);
        return ready != null && ready > now;
    }

    boolean pointsShown() {
        return menus.page == null && !panelsSuppressed && combat.points[0] > 0;
    }

    /** A tap on the skill-point box: 1 or 10 picks the amount, 100 + tree spends it on that tree. */
    void spend(int code) {
        if (code == 1 || code == 10) pointAmount = code;
        else if (code >= 100 && code < 104 && combat.canAllocate(code - 100 + 5, pointAmount))
            menus.actions.stat(code - 100 + 5, pointAmount, () -> true);
    }

    /** The text of what the HUD shows. */
    String drawKey() {
        WorldSession.Snapshot state = combat.state;
        StringBuilder text = new StringBuilder(state.name).append(',').append(state.level).append(',').append(state.hp)
                .append(',').append(state.maxHp).append(',').append(state.mp).append(',').append(state.maxMp)
                .append(',').append(combat.barPage).append(',').append(combat.points[0]).append(',').append(pointAmount)
                .append(',').append(panelWidth).append(menus.page == null).append(panelsSuppressed);
        int[] health = targetHealth();
        text.append(',').append(targetName()).append(',').append(health == null ? "?" : health[0] + "/" + health[1])
                .append(',').append(targetEffects());
        double now = WorldCombat.time();
        for (int i = 0; i < Layout.SLOTS; i++) text.append(',').append(combat.bar[i]).append(cooling(combat.bar[i], now) ? "*" : "");
        return text.toString();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.scale(getWidth() / 1024f, getHeight() / drawHeight);
        draw(canvas, Math.round(drawHeight), true);
        canvas.restore();
    }

    /**
     * The HUD in design units on a screen height units high. live is the HUD itself; the skill-bar
     * editor draws it without the panel shift, pressed states, the skill-point box and the drag.
     */
    void draw(Canvas canvas, int height, boolean live) {
        WorldSession.Snapshot state = combat.state;
        box(canvas, 8, 8, 260, 74, 0x99000000);
        text(canvas, state.name + "  Lv " + state.level, 16, 30, 16, 0xffffe7a0);
        bar(canvas, "hp", "HP", state.hp, state.maxHp, new RectF(16, 38, 260, 56), 0xffc0302a);
        bar(canvas, "mp", "MP", state.mp, state.maxMp, new RectF(16, 60, 260, 76), 0xff2a50c0);
        for (int i = 0; i < MENU.length; i++) source.button(canvas, "menu-dugme", MENU[i], button(i, height), live && pressed == i);
        source.button(canvas, "menu-dugme", "Genie", button(-1, height), live && pressed == MENU.length);
        source.button(canvas, "menu-dugme", "Bar Düzeni", button(-2, height), live && pressed == MENU.length + 1);
        if (live) drawTarget(canvas);
        double now = WorldCombat.time();
        for (int i = 0; i < Layout.CONTROLS; i++) {
            if (!layout.enabled(i)) continue;
            RectF rect = rect(layout.rect(i, height, live ? panelWidth : 0));
            if (i >= Layout.SLOTS) {
                source.button(canvas, "menu-dugme", EXTRAS[i - Layout.SLOTS], rect, live && touching == 4 && touchCode == i);
                continue;
            }
            box(canvas, rect.left, rect.top, rect.width(), rect.height(), 0x99000000);
            int id = combat.bar[i];
            if (id != 0) skillIcon(canvas, id, rect, cooling(id, now) || live && drag.armed && drag.from == i);
        }
        if (!live) return;
        if (pointsShown()) skillPoints.draw(canvas, this);
        drag.draw(canvas);
    }

    /** The party panel's taps: the answer to an invite, promote and remove (self leaves) go to the party, a member is targeted. */
    PartyHud.Actions partyActions() {
        return new PartyHud.Actions() {
            public void permit(boolean accepted) { synchronized (combat) { menus.actions.run(() -> combat.state.partyState.permit(accepted, combat.session::send)); } }
            public void promote(int member) { menus.actions.run(() -> combat.state.partyState.promote(member, combat.state.socketId, combat.session::send)); }
            public void remove(int member) { menus.actions.run(() -> combat.state.partyState.remove(member, combat.state.socketId, combat.session::send)); }
            public void select(int member) { combat.target = member; }
        };
    }

    /** The "R" shortcut: asks for the zone's ranking (80 01) and shows the list. */
    void zoneRank() {
        eventHud.request(() -> session.zoneRank.request(WorldCombat.time()));
        zoneRankPanel.open();
    }

    /** "Takas": asks the selected player for a trade, run as NpcWork. */
    void trade() {
        int target = combat.target;
        menus.work.accept((own, ui) -> ui.trade.request(own, target, WorldCombat.time()));
    }

    void menu(int index) {
        if (index == 2) menus.whispers.toggle();
        else if (index == 3) eventHud.open();
        else if (index == 4) trade();
        else if (index == 5) menus.merchantPanel.toggle();
        else if (index == MENU.length) genie();
        else if (index == MENU.length + 1) editLayout();
        else if (PAGES[index] >= 0) menus.show(PAGES[index]);
    }

    int at(float x, float y) {
        for (int i = 0; i < MENU.length; i++) if (button(i, drawHeight).contains(x, y)) return i;
        if (button(-1, drawHeight).contains(x, y)) return MENU.length;
        if (button(-2, drawHeight).contains(x, y)) return MENU.length + 1;
        return -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX() * 1024f / Math.max(1, getWidth()), y = event.getY() * drawHeight / Math.max(1, getHeight());
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            drag.cancel();
            pressed = at(x, y);
            touching = 0;
            if (pressed >= 0) touching = 1;
            else if (pointsShown() && skillPoints.captures(x, y, combat.points[0])) {
                touching = 2;
                touchCode = skillPoints.hit(x, y, combat.points[0]);
            } else if (drag.touch(event, x, y, drawHeight)) touching = 3;
            else if ((touchCode = layout.hit(x, y, drawHeight, panelWidth) - 10) >= Layout.SLOTS) touching = 4;
            else return false;
        } else if (touching == 3) drag.touch(event, x, y, drawHeight);
        else if (action == MotionEvent.ACTION_UP) {
            if (touching == 1 && at(x, y) == pressed) menu(pressed);
            else if (touching == 2 && skillPoints.hit(x, y, combat.points[0]) == touchCode) spend(touchCode);
            else if (touching == 4 && layout.hit(x, y, drawHeight, panelWidth) == touchCode + 10) NativeWorld.uiCommand(touchCode + 10);
            pressed = -1;
            touching = 0;
        } else if (action == MotionEvent.ACTION_CANCEL) {
            pressed = -1;
            touching = 0;
        }
        key = "";
        invalidate();
        return true;
    }

    void close() {
        menus.close();
        if (loot != null) loot.dispose();
        if (party != null) party.dispose();
        menus.whispers.dispose();
        if (dropSearch != null) dropSearch.close();
        if (buffs != null) buffs.dispose();
        if (camera != null) camera.dispose();
        menus.dailyPanel.dispose();
        menus.storePanel.dispose();
        menus.merchantPanel.dispose();
        menus.tradePanel.dispose();
        if (menus.characterPanel != null) menus.characterPanel.dispose();
        floating.clear();
        if (dialog != null) dialog.dismiss();
        if (panel != null) panel.close();
        if (genie != null) genie.dispose();
        if (itemDrag != null) itemDrag.close();
        if (letterPanel != null) letterPanel.dispose();
        if (raceHud != null) raceHud.dispose();
        if (zoneRankPanel != null) zoneRankPanel.dispose();
        if (eventHud != null) eventHud.dispose();
        if (topNotice != null) topNotice.dispose();
        if (serverNotice != null) serverNotice.dispose();
        if (rightTopHud != null) rightTopHud.dispose();
        source.close();
        skin.close();
    }

    /**
     * Where the skill bar's 21 controls sit: bar slots 0-15, then the EXTRAS. Each home is {its
     * centre's distance from the right edge, from the bottom edge, its scale}, so the bar keeps its
     * corner on any screen height. enabledSlots has a bit for each bar slot shown (the first 8 by
     * default); the other controls always show. A control's command is 10 + its index. toString
     * and of keep it as text.
     */
    static final class Layout {
        static final int CONTROLS = 21, SLOTS = 16;
        /** Half the side of a control at scale 1. */
        static final float HALF = 22;
        float[][] homes = defaults();
        int enabledSlots = 0xff;

        /** Two rows of 8 slots above the menu buttons, the other controls in a row above them. */
        static float[][] defaults() {
            float[][] homes = new float[CONTROLS][];
            for (int i = 0; i < CONTROLS; i++)
                homes[i] = i < SLOTS ? new float[] {30 + (7 - i % 8) * 50, 78 + i / 8 * 50, 1}
                        : new float[] {30 + (i - SLOTS) * 50, 178, 1};
            return homes;
        }

        static float[][] copy(float[][] homes) {
            float[][] copy = new float[homes.length][];
            for (int i = 0; i < homes.length; i++) copy[i] = homes[i].clone();
            return copy;
        }

        float[][] copy() {
            return copy(homes);
        }

        void restore(float[][] saved) {
            homes = copy(saved);
        }

        void reset() {
            homes = defaults();
        }

        boolean enabled(int i) {
            return i >= SLOTS || (enabledSlots & 1 << i) != 0;
        }

        /** Control i's box {left, top, right, bottom} on a screen height units high, moved shift units left. */
        float[] rect(int i, float height, float shift) {
            float half = HALF * homes[i][2], x = 1024 - shift - homes[i][0], y = height - homes[i][1];
            return new float[] {x - half, y - half, x + half, y + half};
        }

        /** Puts control i's centre at x, y, kept whole on the screen. */
        void move(int i, float x, float y, float height) {
            float half = HALF * homes[i][2];
            homes[i][0] = 1024 - Math.max(half, Math.min(1024 - half, x));
            homes[i][1] = height - Math.max(half, Math.min(height - half, y));
        }

        /** Control i's scale, held to 0.5-2, around its centre. */
        void scale(int i, float scale, float height) {
            homes[i][2] = Math.max(.5f, Math.min(2f, scale));
            move(i, 1024 - homes[i][0], height - homes[i][1], height);
        }

        /** Shows the first hidden bar slot at its default home: its index, or -1 when all show. */
        int add(float height) {
            for (int i = 0; i < SLOTS; i++)
                if (!enabled(i)) {
                    enabledSlots |= 1 << i;
                    homes[i] = defaults()[i];
                    move(i, 1024 - homes[i][0], height - homes[i][1], height);
                    return i;
                }
            return -1;
        }

        /** Hides bar slot i; false for another control or a hidden slot. */
        boolean remove(int i) {
            if (i >= SLOTS || !enabled(i)) return false;
            enabledSlots &= ~(1 << i);
            return true;
        }

        /** The command of the topmost shown control at x, y, or 0. */
        int hit(float x, float y, float height, float shift) {
            for (int i = CONTROLS - 1; i >= 0; i--) {
                float[] box = rect(i, height, shift);
                if (enabled(i) && x >= box[0] && x < box[2] && y >= box[1] && y < box[3]) return 10 + i;
            }
            return 0;
        }

        @Override
        public String toString() {
            StringBuilder text = new StringBuilder().append(enabledSlots);
            for (float[] home : homes) text.append(';').append(home[0]).append(',').append(home[1]).append(',').append(home[2]);
            return text.toString();
        }

        /** The layout toString wrote, or the default one for null or damaged text. */
        static Layout of(String saved) {
            Layout layout = new Layout();
            String[] parts = saved == null ? new String[0] : saved.split(";");
            if (parts.length != CONTROLS + 1) return layout;
            try {
                float[][] homes = new float[CONTROLS][3];
                for (int i = 0; i < CONTROLS; i++) {
                    String[] values = parts[i + 1].split(",");
                    for (int k = 0; k < 3; k++) homes[i][k] = Float.parseFloat(values[k]);
                }
                layout.enabledSlots = Integer.parseInt(parts[0]);
                layout.homes = homes;
            } catch (RuntimeException damaged) {
                return new Layout();
            }
            return layout;
        }
    }
}
