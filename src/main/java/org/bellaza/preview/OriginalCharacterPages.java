/*
 * Draws the character panel's frame, friends, clan and quest tabs from OriginalSocialUi screens
 * and registers their touch rects in p.controls under fixed ids. Each screen is built once per
 * layout name and nation race, then reused. Node ids are matched case-insensitively before every
 * lookup. Paging and scroll state lives on the panel and is clamped to the current data on each
 * draw. Controls are put during drawing, so a tab's touch rects exist only once it has been drawn.
 */
package org.bellaza.preview;

import android.graphics.Canvas;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Draws character tabs from their retail layouts. */
final class OriginalCharacterPages {
    final CharacterPanel p;
    final Map<String, OriginalSocialUi> screens = new HashMap<>();

    OriginalCharacterPages(CharacterPanel p) { this.p = p; }

    OriginalSocialUi screen(String name) {
        // The cache key includes the race, so a nation change yields a separate screen instead of
        // restyling the old one.
        String screenId = "character-original-" + name + '-' + OriginalSocialUi.race(p.menus.combat.state.nation);
        OriginalSocialUi ui = screens.get(screenId);
        if (ui == null) {
            ui = new OriginalSocialUi(p.hud, screenId);
            screens.put(screenId, ui);
        }
        return ui;
    }

    String key(OriginalSocialUi ui, String id) {
        // Returns the node key as the layout spells it, or the given id unchanged if no key
        // matches.
        for (String candidate : ui.screen.nodes.keySet()) if (candidate.equalsIgnoreCase(id)) return candidate;
        return id;
    }

    RectF r(OriginalSocialUi ui, String id, GameMenus.Page pg) {
        return ui.rect(key(ui, id), pg.width, pg.height);
    }

    void value(Canvas c, OriginalSocialUi ui, String id, String text, GameMenus.Page pg, int color) {
        ui.value(c, key(ui, id), text, pg.width, pg.height, color);
    }

    void control(OriginalSocialUi ui, String id, int cid, GameMenus.Page pg) {
        id = key(ui, id);
        // Absent nodes register nothing, so a layout lacking a button leaves that control id
        // unset.
        if (ui.screen.nodes.containsKey(id)) p.controls.put(cid, ui.hit(id, pg.width, pg.height));
    }

    void frame(Canvas c, GameMenus.Page pg) {
        OriginalSocialUi ui = screen("frame");
        String[] ids = {"btn_state", "btn_quest", "btn_clan", "btn_friends", "achieve"};
        // A pressed tab (0 to 4) or the close button (9) is shown in place of the current tab, so
        // the press is visible before the tab switches.
        String visibleTab = p.pressed >= 0 && p.pressed < 5 ? ids[p.pressed]
                : p.pressed == 9 ? "btn_close" : ids[p.tab];
        ui.draw(c, pg.width, pg.height, visibleTab);
        for (int i = 0; i < 5; i++) {
            control(ui, ids[i], i, pg);
        }
        control(ui, "btn_close", 9, pg);
    }

    void friends(Canvas c, GameMenus.Page pg) {
        OriginalSocialUi ui = screen("friends");
        CharacterState st = p.state;
        // This is a ceiling division with a minimum of one page: 15 friends give (15+6)/7 = 3
        // pages, and 0 friends give 1.
        int pages = Math.max(1, (st.friends.size() + 6) / 7);
        p.friendPage = Math.max(0, Math.min(p.friendPage, pages - 1));
        // "string_page" is passed among the ids left out of the layout draw, as clan does with its
        // list. value() writes the page text into it further down.
        ui.draw(c, pg.width, pg.height, "", "string_page");
        String[] ids = {"btn_add", "btn_delete", "btn_whisper", "btn_party",
            "btn_refresh", "btn_page_up", "btn_page_down"};
        // These ids pair index-wise with the ids array above; for example, btn_page_up maps to 30.
        int[] cids = {20, 21, 22, 23, 24, 30, 31};
        for (int i = 0; i < ids.length; i++) control(ui, ids[i], cids[i], pg);
        RectF list = r(ui, "List_Friends", pg);
        float row = list.height() / 7f;
        for (int i = 0; i < 7; i++) {
            // On page 1, row 2 shows friend 7 + 2 = 9.
            int f = p.friendPage * 7 + i;
            if (f >= st.friends.size()) break;
            CharacterState.Friend fr = st.friends.get(f);
            RectF cell = new RectF(list.left, list.top + i * row, list.right, list.top + (i + 1) * row);
            // Row controls use ids 200 to 206, one per visible row, and are registered only for
            // rows that hold a friend.
            p.controls.put(200 + i, cell);
            if (fr.name.equalsIgnoreCase(p.selectedFriend)) p.outline(c, cell, 0xffdcc782);
            p.label(c, fr.name, cell, Math.max(10, row * .66f),
                    fr.status == 0 ? 0xffaaaaaa : fr.status == 3 ? 0xffff5555 : 0xff60ec42);
        }
        value(c, ui, "string_page", (p.friendPage + 1) + " / " + pages, pg, 0xffead7a4);
        if (!st.friendsLoaded) p.label(c, "Arkadaş listesi bekleniyor…", list, 12, 0xffe4d9ad);
    }

    void clan(Canvas c, GameMenus.Page pg, WorldSession.Snapshot snap) {
        OriginalSocialUi ui = screen("clan");
        CharacterState st = p.state;
        // The panel is treated as clanless when there is no appearance or its id is 0.
        boolean none = snap.appearance == null || snap.appearance.id == 0;
        // Retail nodes left out of the layout draw; some are drawn or labelled separately below.
        ArrayList<String> hiddenIds = new ArrayList<>();
        hiddenIds.add("img_symbol");
        hiddenIds.add(key(ui, "Text_clan_Page"));
        for (UiStudio.Widget widget : ui.screen.widgets) {
            ui.screen.bounds(widget, ui.screen.width, ui.screen.height);
            String label = ui.screen.text(widget).trim();
            // Widgets are hidden either by uid or by their trimmed label text.
            if (widget.uid.equals("btn_union") || widget.uid.equals("Btn_clan_Appoint")
                    || label.equals("Confederacy") || label.equals("Appoint")
                    || label.equals("Invite") || label.equals("Join"))
                hiddenIds.add(widget.uid);
        }
        ui.draw(c, pg.width, pg.height, "", hiddenIds.toArray(new String[0]));
        // A clanless panel shows only the create button (control 40) and its requirement line,
        // then returns before any member data is read.
        if (none) {
            RectF slot = r(ui, "List_clan_ChrID", pg);
            p.button(c, 40, "Create Clan", new RectF(20, slot.centerY() - 18,
                    pg.width - 20, slot.centerY() + 18));
            p.label(c, "Level 30 · 500.000 Noah", new RectF(20, slot.centerY() + 24,
                    pg.width - 20, slot.centerY() + 48), 12, 0xffdbc796);
            return;
        }
        int fame = snap.appearance.fame;
        RectF symbol = r(ui, "img_symbol", pg);
        p.label(c, "Grade " + snap.appearance.grade, symbol, 13, 0xffe2cba0);
        value(c, ui, "Text_clansName", snap.clan, pg, 0xffe9d18f);
        value(c, ui, "Text_clan_Duty", fame == 1 ? "Leader" : fame == 2 ? "Assistant" : "Member", pg, 0xffd9d2bd);
        // A memberLimit of 0 is shown as 36.
        value(c, ui, "Text_clan_MemberCount", st.memberTotal + " / " + (st.memberLimit == 0 ? 36 : st.memberLimit), pg, 0xffddcda5);
        int pages = Math.max(1, (st.members.size() + 6) / 7);
        p.clanPage = Math.max(0, Math.min(p.clanPage, pages - 1));
        // Addition runs left to right, so clanPage 0 renders "1 / 3" rather than "01 / 3".
        value(c, ui, "Text_clan_Page", p.clanPage + 1 + " / " + pages, pg, 0xffe8d5aa);
        RectF grade = r(ui, "List_clan_Grade", pg), name = r(ui, "List_clan_ChrID", pg),
                level = r(ui, "List_clan_Level", pg), job = r(ui, "List_clan_Job", pg);
        float row = name.height() / 7f;
        for (int i = 0; i < 7; i++) {
            int mi = p.clanPage * 7 + i;
            if (mi >= st.members.size()) break;
            CharacterState.Member m = st.members.get(mi);
            // Each row runs horizontally from the grade column to the job column, and vertically
            // it follows the name column's seven-way split.
            RectF rowBounds = new RectF(grade.left, name.top + i * row, job.right, name.top + (i + 1) * row);
            p.controls.put(300 + i, rowBounds);
            if (m.name.equalsIgnoreCase(p.selectedMember)) p.outline(c, rowBounds, 0xffdac17b);
            String[] values = {m.fame == 1 ? "★" : m.fame == 2 ? "☆" : "", m.name, m.level + "", CharacterDraft.job(m.job)};
            RectF[] spans = {grade, name, level, job};
            for (int col = 0; col < spans.length; col++) {
                RectF bounds = spans[col];
                p.label(c, values[col], new RectF(bounds.left, rowBounds.top, bounds.right, rowBounds.bottom),
                        Math.max(10, row * .6f), m.online != 0 ? 0xff94e385 : 0xff979797);
            }
        }
        control(ui, "btn_clan_whisper", 42, pg); control(ui, "btn_clan_party", 43, pg);
        control(ui, "btn_clan_refresh", 44, pg);
        RectF down = r(ui, "btn_clan_down", pg), up = r(ui, "btn_clan_up", pg);
        // Whichever arrow sits further left gets id 30 and the other gets 31, whatever the node
        // names say.
        boolean downLeft = down.left < up.left;
        control(ui, "btn_clan_down", downLeft ? 30 : 31, pg);
        control(ui, "btn_clan_up", downLeft ? 31 : 30, pg);
        p.label(c, "Party", r(ui, "btn_clan_party", pg), 11, 0xffead8ac);
        p.label(c, "Invite", r(ui, "btn_clan_admit", pg), 11, fame == 1 || fame == 2
                ? 0xffead8ac : 0xff777777);
        // Invite is registered only for fame 1 or 2, matching its grey label otherwise. Remove is
        // registered for fame 1 only.
        if (fame == 1 || fame == 2) control(ui, "btn_clan_admit", 45, pg);
        if (fame == 1) control(ui, "Btn_clan_Remove", 46, pg);
        // Original Btn_clan_Appoint owns the dynamic Leave/Disband label.
        RectF leave = r(ui, "Btn_clan_Appoint", pg);
        // Leave or Disband is drawn as control 47 in the Btn_clan_Appoint rect, even though that
        // node is hidden from the layout draw.
        p.button(c, 47, fame == 1 ? "Disband" : "Leave", leave);
    }

    RectF questList(GameMenus.Page pg) {
        OriginalSocialUi ui = screen("quest");
        RectF r = r(ui, "list_quest", pg);
        // The list area is the union of the quest-title and time columns.
        r.union(r(ui, "list_time", pg));
        // Keep list rows above the detail box while a quest is selected.
        if (p.selectedQuest != 0) r.bottom = Math.min(r.bottom,
                r(ui, "details", pg).top - 4);
        return r;
    }

    void quests(Canvas c, GameMenus.Page pg, WorldSession.Snapshot snap) {
        OriginalSocialUi ui = screen("quest");
        ui.draw(c, pg.width, pg.height, "", "text_page");
        control(ui, "filter-progress", 10, pg); control(ui, "filter-available", 11, pg);
        RectF list = questList(pg);
        // This relies on the two control() calls just above having stored ids 10 and 11.
        p.outline(c, p.controls.get(p.available ? 11 : 10), 0xffd7c25c);
        if (!p.quests.loaded || !p.state.questLoaded) {
            p.label(c, "Görev bilgisi bekleniyor…", list, 13, 0xffdecda8);
            return;
        }
        List<QuestCatalog.Row> rows = p.quests.list(p.state, snap, p.available);
        // The maximum scroll is rows × 50 minus the list height. For example, 10 rows in a
        // 300-high list allow at most 200.
        p.scroll = Math.max(0, Math.min(p.scroll,
                Math.max(0, Math.round(rows.size() * 50f - list.height()))));
        // Rows are clipped to the list, and the canvas is restored afterwards.
        int save = c.save();
        c.clipRect(list);
        RectF q = r(ui, "list_quest", pg), state = r(ui, "list_state", pg),
                time = r(ui, "list_time", pg);
        // Drawing starts at the first row still in view: scroll 120 gives i = 2 at y = top − 20,
        // which is drawn clipped but gets no control.
        for (int i = Math.max(0, (int) (p.scroll / 50f)); i < rows.size(); i++) {
            float y = list.top + i * 50f - p.scroll;
            if (y >= list.bottom) break;
            QuestCatalog.Row row = rows.get(i);
            // Each row is 47 high on a 50-pixel pitch, so a 3-pixel gap separates rows.
            RectF cell = new RectF(list.left, y, list.right, y + 47);
            // Partially clipped rows must not become phantom touch targets.
            if (cell.top >= list.top && cell.bottom <= list.bottom) p.controls.put(1000 + i, cell);
            if (row.id == p.selectedQuest) p.outline(c, cell, 0xffd7c078);
            String stars = p.state.tracked.contains(row.id) ? "✓ " : "";
            p.label(c, stars + "(" + row.level + "+) " + row.title,
                    new RectF(q.left + 3, y, q.right - 3, y + 46), 11, 0xffe9d5ac);
            // A quest state of 3 is shown as "Ready".
            boolean done = p.state.quests.getOrDefault(row.id, 0) == 3;
            p.label(c, done ? "Ready" : p.available ? "New" : "Active",
                    new RectF(state.left, y, state.right, y + 46), 10,
                    done ? 0xff7eee65 : 0xffdac28c);
            p.label(c, p.available ? ZoneCatalog.name(row.zone)
                    : p.quests.progress(row, p.state, p.menus.combat.catalog),
                    new RectF(time.left, y, time.right, y + 46), 10, 0xffc6c19b);
        }
        c.restoreToCount(save);
        if (rows.isEmpty()) p.label(c, p.available ? "Uygun yeni görev yok" : "Devam eden görev yok",
                list, 13, 0xffdacda9);
        QuestCatalog.Row selected = p.quests.index.get(p.selectedQuest);
        if (selected != null) {
            RectF tip = r(ui, "details", pg);
            p.hud.source.nine(c, "info-cerceve-9slice", tip, 20, 20, 20, 20, 4);
            p.textLines(c, p.quests.npcName(selected.npc, p.menus.combat.catalog) + " · "
                    + selected.description, tip.left + 6, tip.top + 18, tip.width() - 12, 12, 4);
        }
        control(ui, "btn_page_down", 32, pg); control(ui, "btn_page_up", 33, pg);
        // The page shown is scroll divided by height, plus one, over the ceiling of the total
        // height divided by the list height. For example, 10 rows, height 200 and scroll 200 give
        // "2 / 3".
        value(c, ui, "text_page", (int) (p.scroll / Math.max(1, list.height())) + 1 + " / "
                + Math.max(1, (int) Math.ceil(rows.size() * 50f / list.height())), pg, 0xffdfcda3);
    }
}
