/*
 * The world's menu pages and the actions they start. show opens the page of a kind (3 inventory,
 * 21 character) over the HUD, in place of any page already open, and close removes it. A Page is
 * the window's frame in a width x height design space, with its title and a × button, and hosts
 * its window: the InventoryPanel built anew by every show(3), or the session's CharacterPanel.
 * The page turns the touches its window leaves into item drags (moved, trashed) and into the
 * character sheet's stat buttons. GameMenus also owns the session's UI states (session, shared
 * with the HUD), the quest catalogue (which NPCs' quest lists read too, with or without the
 * character page) and the panels opened from the pages and the HUD: stat points, whispers, the
 * power store, the daily quests, the merchant stalls and the trade with another player (the last
 * two hand their work to work, the world host's NpcWork queue).
 *
 * actions is what the windows ask for. Requests with a state of their own go to it (party, power
 * store, item exchange, stat points, friends and clan), the remote banks open in the NPC window
 * (npc), and the rest is built here and sent through combat.session:
 *   C→S 1F 01 u8 type u8 a u8 b u32 item   move; {type, a, b} is InventorySlots.route(from, to)
 *   C→S 1F 02 u32 item                     use an item of the bag
 *   C→S 1F 03 u8 slot u32 item u16 n       delete the item of a slot (0..41) that the trash showed
 *   C→S 2A                                 give every stat point back (with nothing equipped)
 *   C→S 32 u8 tree(5..8) u8 amount         spend free skill points on a tree; the server answers
 *                                          with the points (32 u8×9, WorldCombat.learned)
 *   C→S 10 02 str name str text            private message, added to its whisper thread
 *   S→C 2A u8 result [5 × u8 stat u16 points]  the reset: 1 with the stats and free points after it
 * The item requests' answer (1F) is WorldSession.item's: it sets the slots the server names.
 * While a move, use or delete awaits its answer the snapshot's inventoryBusy holds further ones back.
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

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

final class GameMenus {
    final Activity activity;
    final CombatHud hud;
    final WorldCombat combat;
    /** The UI states of this world session. */
    final SessionUiState session;
    final Actions actions = new Actions();
    final StatPointPanel statPanel;
    final WhisperPanel whispers;
    final PowerStorePanel storePanel;
    /** The world host's NpcWork queue, which its frame loop runs after each poll; a no-op outside the world. */
    final Consumer<WorldSession.NpcWork> work;
    /** The own market and the stalls looked into, with the signs over the stalls in view (the HUD's "Pazar"). */
    final MerchantPanel merchantPanel;
    /** The trade with another player (the HUD's "Takas", or the other player's invite). */
    final TradePanel tradePanel;
    /** The Daily Quest window (the right-top shortcut, or the server's request to show it). */
    final DailyQuestPanel dailyPanel;
    /** Null while the character art (live/ui/character/) cannot be read. */
    final CharacterPanel characterPanel;
    /** The quests (live/ui/character/quests.json), for the character page and the NPCs' quest lists. */
    final QuestCatalog quests;
    /** The points a stat button spends: 1 or 10. */
    int statAmount = 1;
    /** The open page, or null. */
    Page page;
    /** The NPC window, set by the world host that builds it; the remote banks open in it. */
    NpcPanel npc;

    GameMenus(Activity activity, CombatHud hud, WorldCombat combat) {
        this.activity = activity;
        this.hud = hud;
        this.combat = combat;
        session = new SessionUiState(combat);
        session.actions = actions;
        statPanel = new StatPointPanel(this);
        whispers = new WhisperPanel(this);
        storePanel = new PowerStorePanel(this);
        work = activity instanceof WorldActivity world ? world.npcWork::add : job -> { };
        merchantPanel = new MerchantPanel(this, work);
        tradePanel = new TradePanel(this, work);
        dailyPanel = new DailyQuestPanel(this);
        quests = new QuestCatalog(activity);
        CharacterPanel character;
        try {
            character = new CharacterPanel(this);
        } catch (IllegalStateException missingArt) {
            character = null;
        }
        characterPanel = character;
    }

    static String title(int kind) {
        return switch (kind) {
            case 3 -> "Envanter";
            case 21 -> "Karakter";
            default -> "Menü";
        };
    }

    static String nation(int nation) {
        return nation == 1 ? "Karus" : nation == 2 ? "El Morad" : "";
    }

    void show(int kind) {
        close();
        page = new Page(kind);
        if (kind == 3) page.inventoryPanel = new InventoryPanel(page, this);
        else if (kind == 21 && characterPanel != null) characterPanel.select(characterPanel.tab);
        float scale = Math.min(hud.getWidth() * .6f / page.width, hud.getHeight() * .9f / page.height);
        ((ViewGroup) hud.getParent()).addView(page, new FrameLayout.LayoutParams(Math.round(page.width * scale),
                Math.round(page.height * scale), Gravity.CENTER));
    }

    void close() {
        Page old = page;
        page = null;
        if (old == null) return;
        old.hold.stop();
        if (old.inventoryPanel != null) old.inventoryPanel.close();
        if (old.kind == 21) {
            statPanel.close();
            if (characterPanel != null) characterPanel.closeDialogs();
        }
        if (old.getParent() != null) ((ViewGroup) old.getParent()).removeView(old);
    }

    /** The inventory's cospre sheet unfolds beside the page, or folds away. */
    void resizeInventory(boolean expanded) {
        page.inventoryPanel.showFoldout(expanded);
        page.invalidate();
    }

    /** The requests the windows send; a refusal or a lost send shows as the session's notice, which the next request clears. */
    final class Actions {
        static final int ITEM = WorldSession.ITEM, MOVE = 1, USE = 2, REMOVE = 3, RESET = 0x2A, SKILL = 0x32;

        interface Request {
            void send() throws IOException;
        }

        void run(Request request) {
            session.notice = "";
            try {
                request.send();
            } catch (IOException failed) {
                session.fail(failed.getMessage());
            }
        }

        /** Moves an item between two slots; equipment slots only take what the character may wear there. */
        void move(int from, int to) {
            WorldSession.Snapshot s = combat.state;
            WorldSession.Item item = s.items[from];
            if (item == null || item.id <= 0) return;
            ItemCatalog.Row row = combat.catalog.items.get(item.id);
            // What the target holds comes back into the source slot, so it must fit there too.
            ItemCatalog.Row back = ItemCatalog.empty(s, to) ? null : combat.catalog.items.get(s.items[to].id);
            int[] route = InventorySlots.route(from, to);
            String refused = s.inventoryBusy || session.busy() ? "Önceki eşya işlemi bekleniyor"
                    : route == null ? "Eşya oraya taşınamaz"
                    : to < 14 ? EquipmentRules.blocked(row, to, s, combat.catalog.items)
                    : from < 14 && !ItemCatalog.empty(s, to) ? EquipmentRules.blocked(back, from, s, combat.catalog.items)
                    : InventorySlots.cosmetic(to) && !InventorySlots.canEquip(row, to, s)
                            || InventorySlots.cosmetic(from) && back != null && !InventorySlots.canEquip(back, from, s)
                            ? "Bu eşya bu yuvaya takılamaz"
                    : InventorySlots.storage(to) && !InventorySlots.bagOpen(s, (to - 54) / 12) ? "Bu büyülü çanta sende yok"
                    : "";
            if (!refused.isEmpty()) {
                session.fail(refused);
                return;
            }
            run(() -> {
                combat.session.send(new KoConnection.Writer().u8(ITEM).u8(MOVE).u8(route[0]).u8(route[1]).u8(route[2])
                        .u32(item.id).toByteArray());
                s.inventoryBusy = true;
            });
        }

        /** Uses an item of the bag; the server answers with the slot it changed. */
        void use(long itemId) {
            WorldSession.Snapshot s = combat.state;
            if (s.inventoryBusy || session.busy()) {
                session.fail("Önceki eşya işlemi bekleniyor");
                return;
            }
            run(() -> {
                combat.session.send(new KoConnection.Writer().u8(ITEM).u8(USE).u32(itemId).toByteArray());
                s.inventoryBusy = true;
            });
        }

        /** Deletes the item the trash confirmation showed, if the inventory is still as it was. */
        void remove(int slot, long id, int count, int revision) {
            WorldSession.Snapshot s = combat.state;
            WorldSession.Item item = s.items[slot];
            if (s.inventoryRevision != revision || item == null || item.id != id || item.count != count) {
                session.fail("Eşya değişti; tekrar sürükle");
                return;
            }
            if (s.inventoryBusy) {
                session.fail("Önceki eşya işlemi bekleniyor");
                return;
            }
            run(() -> {
                combat.session.send(new KoConnection.Writer().u8(ITEM).u8(REMOVE).u8(slot).u32(id).u16(count)
                        .toByteArray());
                s.inventoryBusy = true;
            });
        }

        /** Applies the answer to an awaited stat reset (2A); false for any other opcode. */
        boolean accept(int opcode, KoConnection.Reader in) throws IOException {
            if (opcode != RESET) return false;
            WorldSession.Snapshot s = combat.state;
            int result = in.u8();
            int[] stats = new int[5];
            if (result == 1) for (int i = 0; i < 5; i++) stats[i] = in.u8();
            int points = result == 1 ? in.u16() : s.points;
            in.end();
            session.statPending = false;
            if (result != 1) session.fail("Stat puanları sıfırlanamadı");
            else {
                System.arraycopy(stats, 0, s.stats, 0, 5);
                s.points = points;
            }
            return true;
        }

        /** The VIP and clan banks open without an NPC, in the NPC window. */
        void vipBank() {
            if (npc == null) session.fail("Banka şu an açılamıyor");
            else npc.openRemoteVip();
        }

        void clanBank() {
            if (npc == null) session.fail("Banka şu an açılamıyor");
            else npc.openRemoteClan();
        }

        /** A friend or clan request by CharacterPanel's code (CharacterState.send). */
        void characterAction(int code, String name, int clanId) {
            run(() -> session.character.send(code, name, clanId, WorldCombat.time()));
        }

        /**
         * Spends free points on a stat (category 0-4) or a skill tree (5-8), unless keep reads false
         * by the time the request would go.
         */
        void stat(int category, int amount, BooleanSupplier keep) {
            if (!keep.getAsBoolean()) return;
            if (category < 5) run(() -> session.stat(combat.state, category, amount, WorldCombat.time()));
            else run(() -> combat.session.send(new KoConnection.Writer().u8(SKILL).u8(category).u8(amount)
                    .toByteArray()));
        }

        /** Gives every stat point back; the reply is applied by accept. */
        void statReset() {
            run(() -> {
                combat.session.send(new KoConnection.Writer().u8(RESET).toByteArray());
                session.statPending = true;
                session.statSent = WorldCombat.time();
            });
        }

        /** Sends a private message and adds it to its thread; a lost send throws. */
        void privateMessage(String name, String text) throws IOException {
            combat.session.send(new KoConnection.Writer().u8(WorldSession.CHAT).u8(2).string(name).string(text).toByteArray());
            session.whisper(name, text, false);
        }

        void partyInvite(String name) {
            run(() -> combat.state.partyState.invite(combat.state, name, combat.session::send));
        }

        void storeOpen() {
            run(session.store::open);
        }

        void storeBuy(long productId, int packs) {
            run(() -> session.store.buy(productId, packs));
        }

        void rightView(int slot, long id, int revision) {
            run(() -> session.exchange.view(combat.state, slot, id, revision, WorldCombat.time()));
        }

        void rightExchange(int slot, long id, int revision, long reward) {
            run(() -> session.exchange.exchange(combat.state, slot, id, revision, reward, WorldCombat.time()));
        }
    }

    final class Page extends View {
        final int kind;
        final float width, height;
        /** Repeats a held stat button. */
        final HoldRepeat hold = new HoldRepeat(this);
        /** Every item slot's rect as last drawn, by slot. */
        final Map<Integer, RectF> slots = new HashMap<>();
        /** The inventory window of a kind 3 page. */
        InventoryPanel inventoryPanel;
        /**
         * The dragged slot (-1 none), with the item, inventory revision and skill-bar page it was
         * picked up with; moved turns true once the finger has gone 7 units from the down point.
         */
        int dragging = -1, dragRevision, dragPage;
        long dragId;
        float downX, downY, dragX, dragY;
        boolean moved;
        final int[] location = new int[2];

        Page(int kind) {
            super(activity);
            this.kind = kind;
            width = kind == 3 ? InventoryPanel.MAIN : kind == 21 ? 552 : 330;
            height = kind == 3 ? 524 : kind == 21 ? 500 : 400;
            setContentDescription(title(kind));
        }

        RectF closeBox() {
            return new RectF(width - 40, 4, width - 4, 36);
        }

        int slotAt(float x, float y) {
            for (Map.Entry<Integer, RectF> slot : slots.entrySet())
                if (slot.getValue().contains(x, y)) return slot.getKey();
            return -1;
        }

        /** The character sheet, tab 0 of the character page. */
        void character(Canvas canvas, WorldSession.Snapshot snapshot) {
            characterPanel.charInfo.draw(canvas, this, snapshot);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.save();
            canvas.scale(getWidth() / width, getHeight() / height);
            hud.skin.panel(canvas, new RectF(1, 1, width - 1, height - 1), title(kind));
            hud.source.label(canvas, "×", closeBox(), 22, 0xffedcf88);
            synchronized (combat) {
                if (inventoryPanel != null) inventoryPanel.draw(canvas, combat.state);
                else if (kind == 21 && characterPanel != null) characterPanel.draw(canvas, this, combat.state);
                else if (kind == 21) hud.source.label(canvas, "Karakter arayüzü yüklenemedi.", new RectF(10, 60, width - 10, 100),
                        14, 0xffebd8a4);
            }
            canvas.restore();
            // Values follow the snapshot; glows and the portrait animate.
            postInvalidateDelayed(inventoryPanel != null && inventoryPanel.animated ? 33 : 150);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX() * width / getWidth(), y = event.getY() * height / getHeight();
            boolean taken = inventoryPanel != null ? inventory(event, x, y)
                    : kind == 21 && characterPanel != null && sheet(event, x, y);
            if (!taken && event.getActionMasked() == MotionEvent.ACTION_UP && closeBox().contains(x, y)) close();
            invalidate();
            return true;
        }

        /**
         * The touches the inventory window leaves: a tap selects a slot or presses a sheet control, a
         * drag from an item moves it onto another slot or into the trash.
         */
        boolean inventory(MotionEvent event, float x, float y) {
            InventoryPanel panel = inventoryPanel;
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                downX = dragX = x; downY = dragY = y; moved = false; dragging = -1;
            }
            // The window keeps every gesture it takes; one that becomes a drag comes back here.
            if (dragging < 0 && panel.pointer(event, x, y)) return true;
            if (action == MotionEvent.ACTION_DOWN) {
                int slot = slotAt(x, y);
                WorldSession.Item item = slot < 0 ? null : combat.state.items[slot];
                if (item != null && item.id > 0) {
                    dragging = slot; dragId = item.id;
                    dragRevision = combat.state.inventoryRevision; dragPage = combat.barPage;
                }
                return true;
            }
            if (action == MotionEvent.ACTION_MOVE) {
                dragX = x; dragY = y;
                moved |= Math.abs(x - downX) + Math.abs(y - downY) > 7f;
                if (dragging >= 0 && moved) {
                    View decor = activity.getWindow().getDecorView();
                    decor.getLocationOnScreen(location);
                    hud.inventoryDrag(dragId, (event.getRawX() - location[0]) * 1024f / Math.max(1, decor.getWidth()),
                            (event.getRawY() - location[1]) * hud.drawHeight / Math.max(1, decor.getHeight()));
                }
                return true;
            }
            int from = dragging;
            dragging = -1;
            hud.inventoryDrag(0, 0, 0);
            if (action != MotionEvent.ACTION_UP) return true;
            if (moved && from >= 0) {
                drop(from, x, y);
                return true;
            }
            if (!moved && panel.closeHit(x, y)) {
                close();
                return true;
            }
            if (panel.touch(x, y, moved, downY)) return true;
            int slot = moved ? -1 : slotAt(x, y);
            if (slot >= 0) panel.select(slot);
            return slot >= 0;
        }

        void drop(int from, float x, float y) {
            if (inventoryPanel.trash.contains(x, y)) {
                inventoryPanel.confirmTrash(from, dragRevision);
                return;
            }
            int to = slotAt(x, y);
            if (to < 0 || to == from) return;
            WorldSession.Item item = combat.state.items[from];
            if (combat.state.inventoryRevision != dragRevision || item == null || item.id != dragId)
                session.fail("Eşya değişti; tekrar sürükle");
            else actions.move(from, to);
        }

        /**
         * Tab 0's controls that CharacterPanel leaves: holding a stat button spends points, ×1 and ×10
         * pick the amount, the free points open the stat dialog, Reset Stat asks for the reset.
         */
        boolean sheet(MotionEvent event, float x, float y) {
            if (characterPanel.touch(event, x, y, this)) return true;
            int action = event.getActionMasked();
            if (action != MotionEvent.ACTION_DOWN && hold.touch(event)) return true;
            CharInfoPage info = characterPanel.charInfo;
            if (action == MotionEvent.ACTION_DOWN) {
                downX = x; downY = y; moved = false;
                int stat = info.statAt(this, x, y);
                if (stat >= 0) hold.begin(event,
                        (rawX, rawY) -> info.statAt(this, rawX * width / getWidth(), rawY * height / getHeight()) == stat,
                        keep -> spend(stat, keep));
                return true;
            }
            moved |= Math.abs(x - downX) + Math.abs(y - downY) > 8f;
            if (action != MotionEvent.ACTION_UP || moved) return true;
            if (info.amount(this, false).contains(x, y)) statAmount = 1;
            else if (info.amount(this, true).contains(x, y)) { if (combat.state.points >= 10) statAmount = 10; }
            else if (info.reset(this).contains(x, y)) {
                if (session.statBusy()) session.fail("Önceki stat isteği bekleniyor");
                else if (!SessionUiState.normalEquipmentEmpty(combat.state))
                    session.fail("Stat sıfırlamak için önce eşyalarını çıkar");
                else characterPanel.confirm("RESET STAT", "Bütün stat puanların geri verilsin mi?", actions::statReset);
            } else if (info.text.containsKey("Text_BonusPoint")
                    && info.mapped(this, NpcUiSource.rect(info.text.get("Text_BonusPoint"))).contains(x, y))
                statPanel.show();
            else return false;
            return true;
        }

        /** One step of a held stat button; true while a ×1 hold may go on. */
        boolean spend(int category, BooleanSupplier keep) {
            synchronized (combat) {
                if (page != this || characterPanel.tab != 0 || !session.canStat(combat.state, category, statAmount))
                    return false;
                if (session.statBusy()) return statAmount == 1;
                actions.stat(category, statAmount, () -> page == this && characterPanel.tab == 0 && keep.getAsBoolean());
                return statAmount == 1;
            }
        }
    }
}
