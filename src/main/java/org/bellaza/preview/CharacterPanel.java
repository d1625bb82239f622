/*
 * Renders a five-tab character and social page (character info, quests, clan, friends,
 * achievements) onto a GameMenus page, plus a small non-touchable popup that tracks quests. draw()
 * paints the frame and tabs. It then hands off to the page's character view, the AchievementPanel,
 * or its own quest, clan and friend drawers, and each pass rebuilds the map of control ids to hit
 * rectangles. touch() tests against that map and tracks drags, then passes a completed tap to
 * click(), which routes by id range to tab changes, selections, paging, dialogs or send() codes.
 * update() polls lists, shows clan invitations and places the tracker. Shared CharacterState is
 * read under synchronized(state).
 */
package org.bellaza.preview;

import android.app.Dialog;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.PopupWindow;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * Character/social menu: character info, quests, clan, friends and achievements tabs,
 * plus the floating quest tracker popup.
 */
final class CharacterPanel {
    final GameMenus menus;
    final CombatHud hud;
    final SocialCanvas frameUi;
    final SocialCanvas trackerUi;
    /**
     * One canvas per tab, indexed by tab, so ui() always returns the canvas of the tab being
     * shown.
     */
    final SocialCanvas[] pageUi = new SocialCanvas[5];
    final CharacterState state;
    final QuestCatalog quests;
    final NpcUiSource art;
    final CharInfoPage charInfo;
    final AchievementPanel achievements;
    final View trackerView;
    final PopupWindow tracker;
    /**
     * Control id to hit rectangle, cleared and refilled on every draw; insertion order is draw
     * order, so hit() returns the first-drawn control when rectangles overlap.
     */
    final Map<Integer, RectF> controls = new LinkedHashMap<>();
    /**
     * Button art keyed 0–4 by position in the constructor's id list; key 4 is the close button's
     * art.
     */
    final Map<Integer, JSONObject> tabArt = new HashMap<>();
    Dialog popup;
    Dialog inviteDialog;
    /**
     * tab is 0–4; seenInvite is the last invite revision shown; friendPage and clanPage are
     * zero-based pages of seven rows; scroll is the quest list offset in design units;
     * selectedQuest is a quest id, 0 meaning none.
     */
    int tab, seenInvite, friendPage, clanPage, scroll, selectedQuest;
    /**
     * Control under the finger during a gesture, drawn in its pressed look; -1 when nothing is
     * pressed.
     */
    int pressed = -1;
    /**
     * Page coordinates of the ACTION_DOWN and the scroll value at that moment, used to compute
     * drag scrolling and the tap slop.
     */
    float downX, downY, scrollStart;
    /**
     * owned marks a gesture this panel accepted; moved is set past the 8-unit slop; disposed stops
     * update(); available switches the quest list from in-progress to available quests.
     */
    boolean owned, moved, disposed, available;
    /**
     * Compared case-insensitively with row names; an empty string means nothing is selected.
     */
    String selectedFriend = "", selectedMember = "";

    CharacterPanel(GameMenus menus) {
        this.menus = menus;
        hud = menus.hud;
        frameUi = new SocialCanvas(hud, "current-social-character-frame", null);
        trackerUi = new SocialCanvas(hud, "current-social-tracker", null);
        String[] pageIds = {"state", "quests", "clan", "friends", "achievements"};
        for (int index = 0; index < pageIds.length; index++) {
            pageUi[index] = new SocialCanvas(hud, "current-social-character-" + pageIds[index], null);
        }
        state = menus.session.character;
        quests = menus.quests;
        art = new NpcUiSource(menus.activity, "live/ui/character/");
        String[] ids = {"btn_state", "btn_quest", "btn_knights", "btn_friends", "btn_close"};
        // A frame node whose id is "btn_knights" is stored under key 2, the clan tab; nodes
        // matching no id are ignored.
        for (JSONObject button : art.nodes("frame", "button")) {
            for (int index = 0; index < ids.length; index++) {
                if (button.optString("id").equals(ids[index])) tabArt.put(index, button);
            }
        }
        charInfo = new CharInfoPage(this);
        achievements = new AchievementPanel(this);
        trackerView = new View(menus.activity) {
            @Override protected void onDraw(Canvas canvas) {
                // The tracker is designed 208 units wide, so a 416-pixel-wide view draws at scale
                // 2.
                float scale = getWidth() / 208f;
                canvas.save(); canvas.scale(scale, scale); drawTracker(canvas); canvas.restore();
            }
        };
        // Starts at 1×1; update() sets the real size before the first show.
        tracker = new PopupWindow(trackerView, 1, 1, false);
        tracker.setTouchable(false); tracker.setBackgroundDrawable(null);
    }

    SocialCanvas ui() { return pageUi[tab]; }

    void select(int nextTab) {
        // Out-of-range indices are ignored, leaving all state untouched.
        if (nextTab < 0 || nextTab > 4) return;
        menus.statPanel.close();
        // Resetting scroll, selection and controls prevents the new tab from inheriting offsets or
        // hit rectangles of the old one.
        tab = nextTab; scroll = 0; selectedQuest = 0; controls.clear(); pressed = -1;
        if (menus.page != null) menus.page.hold.stop();
        refreshTab();
        if (tab == 4) achievements.open();
    }

    /**
     * Asks for a list only when its tab is open and no request is pending. The list must also be
     * unloaded or last updated at least 3 by WorldCombat.time() ago. For example, it sends code 1
     * for friends and code 13 for clan.
     */
    void refreshTab() {
        double now = WorldCombat.time();
        synchronized (state) {
            if (tab == 3 && state.friendPending == 0 && (!state.friendsLoaded || now - state.lastFriends >= 3)) {
                send(1, "", 0);
            }
            if (tab == 2 && state.clanPending == 0 && (!state.clanLoaded || now - state.lastClan >= 3)) {
                send(13, "", 0);
            }
        }
    }

    void send(int code, String name, int clanId) { menus.actions.characterAction(code, name, clanId); }

    void closeDialogs() { if (popup != null) { popup.dismiss(); popup = null; } pressed = -1; owned = false; }

    /**
     * disposed is set first, so any later update() returns immediately instead of reshowing the
     * tracker.
     */
    void dispose() {
        disposed = true; achievements.dispose(); closeDialogs();
        if (inviteDialog != null) inviteDialog.dismiss();
        tracker.dismiss(); art.dispose();
    }

    void update() {
        if (disposed) return;
        // The social page counts as open when the current page has kind 21; only then are
        // achievements refreshed and lists polled.
        boolean socialPageOpen = menus.page != null && menus.page.kind == 21; if(socialPageOpen&&tab==4)achievements.refresh();
        if (socialPageOpen) {
            double now = WorldCombat.time();
            synchronized (state) {
                // While friends stay open, code 2 is sent again once more than 10 has passed since
                // lastFriends and nothing is pending.
                if (tab == 3 && state.friendPending == 0 && now - state.lastFriends > 10) send(2, "", 0);
                // Clan polling also needs a player appearance with a positive id, and stops once
                // the clan list has loaded.
                if (tab == 2 && state.clanPending == 0 && menus.combat.state.appearance != null
                        && menus.combat.state.appearance.id > 0 && !state.clanLoaded && now - state.lastClan > 3) send(13, "", 0);
            }
        }
        synchronized (state) {
            // Each invite revision opens the dialog once; seenInvite is updated before showing, so
            // later updates do not reopen it.
            if (state.inviteSid >= 0 && seenInvite != state.inviteRevision) {
                int revision = seenInvite = state.inviteRevision; if (inviteDialog != null) inviteDialog.dismiss();
                // Confirm sends 117 and Cancel or dismissal sends 118, both carrying the captured
                // revision in the clanId argument.
                inviteDialog = message("CLAN INVITATION", state.inviteClan + " clanına katılmak istiyor musun?", false, name ->
                        send(name == null ? 118 : 117, "", revision), true);
            } else if (state.inviteSid < 0 && inviteDialog != null) { inviteDialog.dismiss(); inviteDialog = null; }
            // The tracker shows only with no page, dialog or panel suppression, at least one
            // tracked quest and a loaded catalog; otherwise it is dismissed.
            boolean visible = !socialPageOpen && menus.page == null && hud.dialog == null && !hud.panelsSuppressed && !state.tracked.isEmpty() && quests.loaded;
            if (!visible) { tracker.dismiss(); return; }
        }
        View parent = menus.activity.getWindow().getDecorView();
        // A popup cannot be shown before the decor view is attached to a window, so this waits for
        // a later update.
        if (parent.getWindowToken() == null) return;
        // Layout uses a 1024-wide design; a 2048-pixel decor view gives scale 2, a 416×200 tracker
        // placed at (10, 410).
        float scale = parent.getWidth() / 1024f;
        tracker.setWidth(Math.round(208 * scale)); tracker.setHeight(Math.round(100 * scale));
        if (!tracker.isShowing()) tracker.showAtLocation(parent, Gravity.TOP | Gravity.LEFT, Math.round(5 * scale), Math.round(205 * scale));
        trackerView.invalidate();
    }

    /**
     * Draws at most three tracked quests, skipping ids missing from the catalog index, in 30-unit
     * boxes spaced 32 apart; the third shown row has its top at 64.
     */
    void drawTracker(Canvas canvas) {
        trackerUi.live.watch(trackerView);
        synchronized (state) {
            int shown = 0;
            for (int id : state.tracked) {
                QuestCatalog.Row row = quests.index.get(id); if (row == null) continue;
                float top = shown * 32f;
                trackerUi.box(canvas, "row", new RectF(0, top, 208, top + 30), 0x9e070a08);
                trackerUi.label(canvas, "title", row.title, new RectF(5, top, 202, top + 15), 11, 0xfff0dc9a);
                trackerUi.label(canvas, "progress", quests.progress(row, state, menus.combat.catalog),
                        new RectF(5, top + 14, 202, top + 29), 10, 0xffa7ef83);
                if (++shown == 3) break;
            }
        }
        trackerUi.extras(canvas);
    }

    /**
     * Goes through the current tab's canvas with an id, so its live layout can replace the text or
     * rectangle; the overload below draws directly without an id.
     */
    void label(Canvas canvas, String id, String fallback, RectF rect, float size, int color) {
        ui().label(canvas, id, WireNames.display(fallback), rect, size, color);
    }

    void label(Canvas canvas, String key, RectF rect, float size, int color) {
        hud.source.label(canvas, WireNames.display(key), rect, size, color);
    }

    /**
     * hud.p is a shared paint, so the FILL style is restored after stroking for later fill draws.
     */
    void outline(Canvas canvas, RectF rect, int color) {
        hud.p.setStyle(Paint.Style.STROKE); hud.p.setStrokeWidth(1); hud.p.setColor(color);
        canvas.drawRect(rect, hud.p); hud.p.setStyle(Paint.Style.FILL);
    }

    /**
     * Maps the node's source rectangle onto dst. A 40×20 source at (100,50) drawn into an 80×40
     * dst at (10,10) scales by 2. Its center (120,60) then lands at (50,30), the dst center.
     */
    void source(Canvas canvas, JSONObject node, RectF dst, boolean down) {
        if (node == null) return;
        RectF source = NpcUiSource.rect(node); canvas.save(); canvas.translate(dst.left, dst.top);
        canvas.scale(dst.width()/source.width(),dst.height()/source.height());canvas.translate(-source.left,-source.top);
        art.draw(canvas,node,source.centerX(),source.centerY(),down);canvas.restore();
    }

    void button(Canvas canvas, int code, String title, RectF rect) {
        // The hit rectangle returned by the canvas is stored under the code, which may differ from
        // rect after live layout overrides.
        controls.put(code, ui().button(canvas, "button-" + code, title, rect, pressed == code));
    }

    void draw(Canvas canvas, GameMenus.Page page, WorldSession.Snapshot snap) {
        float width = page.width, height = page.height;
        // Controls are cleared before the frame adds tabs 0–4 and close 9, and the tab content
        // then adds its own ids.
        frameUi.live.watch(page); ui().live.watch(page); controls.clear();
        frameUi.image(canvas, "frame", new RectF(2, 2, width - 2, height - 2), body -> {
            hud.box(body, 3, 3, width - 6, height - 6, 0xe6080808);
            hud.source.nine(body, "info-cerceve-9slice", new RectF(2, 2, width-2, height-2),20,20,20,20,4);
        });
        // Five tabs; the achievements tab reuses the quest button art.
        float tabWidth = (width - 52)/5f; String[] names={"CHAR INFO","QUESTS","CLAN","FRIENDS","ACHIEVE"};
        // Five tabs share the width minus the close area; at width 552 each is 100 wide, and tab 2
        // spans x 207–306. The active tab gets a 3-unit bar along its bottom.
        for(int i=0;i<5;i++){int tabIndex=i;RectF tabRect=new RectF(7+i*tabWidth,7,7+(i+1)*tabWidth-1,53);controls.put(i,frameUi.hit("tab-"+i,tabRect));frameUi.live.draw(canvas,"tab-"+i,tabRect,names[i],pressed==i||tab==i?"pressed":"",buttonCanvas->{source(buttonCanvas,tabArt.get(tabIndex==4?1:tabIndex),tabRect,pressed==tabIndex||tab==tabIndex);label(buttonCanvas,frameUi.live.text("tab-"+tabIndex,names[tabIndex]),tabRect,10,0xffeee5cb);if(tab==tabIndex)hud.box(buttonCanvas,tabRect.left,tabRect.bottom-3,tabRect.width(),3,0xffba9857);});}
        RectF closeRect=new RectF(width-44,7,width-5,49);controls.put(9,frameUi.hit("close",closeRect));frameUi.image(canvas,"close",closeRect,buttonCanvas->source(buttonCanvas,tabArt.get(4),closeRect,pressed==9));
        if (tab == 0) page.character(canvas, snap);
        else if (tab == 4) achievements.draw(canvas, page, snap);
        else synchronized (state) {
            if (tab == 1) drawQuests(canvas, page, snap);
            else if (tab == 2) drawClan(canvas, page, snap);
            else drawFriends(canvas, page, snap);
            if (!state.notice.isEmpty()) label(canvas, "notice", state.notice, new RectF(10, height - 25, width - 10, height - 5), 10, 0xffeac87c);
        }
        // Extras are drawn last so they sit above the tab content and the frame.
        ui().extras(canvas);frameUi.extras(canvas);
    }

    void drawQuests(Canvas canvas, GameMenus.Page page, WorldSession.Snapshot snap) {
        float width = page.width, height = page.height;
        button(canvas, 10, "In Progress", new RectF(12,64,width/2f-3,97));
        button(canvas, 11, "Available", new RectF(width/2f+3,64,width-12,97));
        // The active filter gets a gold outline; both ids exist because they were drawn just
        // above.
        outline(canvas,controls.get(available?11:10),0xffd7c25c);
        if (!quests.loaded || !state.questLoaded) {
            label(canvas,"loading", quests.error.isEmpty() ? "Görev bilgisi bekleniyor…" : quests.error, new RectF(12,110,width-12,148), 13, 0xffebd8a4);
            return;
        }
        List<QuestCatalog.Row> rows = quests.list(state, snap, available);
        // The list stops 35 above the bottom, or 155 when a quest is selected to leave room for
        // its details; at height 500 with a selection, listBottom is 345 and listHeight 238.
        float listBottom = height - (selectedQuest == 0 ? 35 : 155), listHeight = listBottom - 107;
        int contentHeight = rows.size() * 61;
        // Rows are 61 tall, and scroll is clamped to [0, content − list height]; ten rows (610)
        // over 238 allow at most 372.
        scroll = Math.max(0, Math.min(scroll, Math.max(0,Math.round(contentHeight-listHeight))));
        // An empty list returns early, so no detail box is drawn.
        if (rows.isEmpty()) { label(canvas,"empty", available ? "Uygun yeni görev yok" : "Devam eden görev yok", new RectF(12,120,width-12,157), 14, 0xffdfceab); return; }
        else {
            RectF clip=ui().rect("quest-list",new RectF(10,106,width-10,listBottom));int save=canvas.save();canvas.clipRect(clip);
            // Starts at the first row reaching into view; scroll 130 begins at row 2 with top 99,
            // partly clipped above 106.
            for (int row = Math.max(0, scroll / 61); row < rows.size(); row++) {
                // A quest whose state value is 3 counts as complete and gets a green tint and
                // green progress text.
                QuestCatalog.Row q = rows.get(row); float top = 107 + row * 61 - scroll; if(top>=listBottom)break;RectF rowRect=new RectF(13,top,width-13,top+57);RectF rowHit=ui().hit("quest-row",rowRect);boolean complete=state.quests.getOrDefault(q.id,0)==3;ui().image(canvas,"quest-row",rowRect,local->{hud.box(local,rowRect.left,rowRect.top,rowRect.width(),rowRect.height(),selectedQuest == q.id ? 0xb32e4334 : (complete?0xa0123912:0x80211b18));outline(local,rowRect,0xff665d44);});
                // Rows register as 1000 + index only when fully inside the clip, so partly hidden
                // rows cannot be tapped.
                if(!rowHit.isEmpty()&&rowHit.top>=clip.top&&rowHit.bottom<=clip.bottom)controls.put(1000+row,rowHit);
                // The tracking checkbox exists only in the in-progress view and shows a tick for
                // tracked quest ids.
                if(!available){RectF check=new RectF(21,top+17,43,top+39);ui().image(canvas,"row-check-frame",check,local->outline(local,check,0xffb2964b));if(state.tracked.contains(q.id))label(canvas,"row-check","✓", check, 20, 0xffb9ed72);}
                label(canvas,"row-title","("+q.level+"+) "+q.title,new RectF(available?22:51,top+4,width-23,top+28),14,0xffeadbb5);label(canvas,"row-progress",available?quests.npcName(q.npc,menus.combat.catalog)+" · "+ZoneCatalog.name(q.zone):quests.progress(q,state,menus.combat.catalog),new RectF(available?22:51,top+29,width-23,top+51),12,complete?0xff67f055:0xffd7c488);
            }
            canvas.restoreToCount(save);
            // The thumb is proportional with a minimum of 20; a 238-unit view over 610 gives about
            // 92.9, moving from 107 down to about 252 as scroll goes 0–372.
            if(contentHeight>listHeight){float barHeight=Math.max(20,listHeight*listHeight/contentHeight);float barTop=107+(scroll/(contentHeight-listHeight))*(listHeight-barHeight);hud.box(canvas,width-9,barTop,3,barHeight,0xffb3a171);}
        }
        // Details show only when the selected id is found in the catalog index.
        QuestCatalog.Row detail = quests.index.get(selectedQuest); if (detail == null) return;
        RectF saved = new RectF(12,height-150,width-12,height-32); hud.box(canvas,saved.left,saved.top,saved.width(),saved.height(),0xe5131715); outline(canvas,saved,0xff85744f);
        label(canvas,"detail-title",quests.npcName(detail.npc,menus.combat.catalog)+" · "+ZoneCatalog.name(detail.zone),new RectF(20,height-145,width-20,height-123),13,0xffedd7a5);
        ui().live.draw(canvas,"details",new RectF(20,height-121,width-20,height-71),detail.description,"",target->textLines(target,detail.description,20,height-107,width-40,12,3));
    }

    /**
     * Greedy word wrap. A word is added after the line is flushed once line + word exceeds
     * maxWidth, so a single over-long word still gets its own line. Lines are size + 4 apart and
     * drawing stops after maxLines.
     */
    void textLines(Canvas canvas, String text, float x, float y, float maxWidth, float size, int maxLines) {
        hud.p.setTextSize(size); String[] words = text.replace('\n',' ').split(" ");
        String line = ""; int line_count = 0;
        for (String word : words) {
            if (hud.p.measureText(line + word) > maxWidth && !line.isEmpty()) {
                hud.text(canvas,line,x,y+line_count*(size+4),size,0xffd9d5c6); line_count++; line="";
                if(line_count>=maxLines)return;
            }
            line += word + " ";
        }
        if(line_count<maxLines)hud.text(canvas,line,x,y+line_count*(size+4),size,0xffd9d5c6);
    }

    void drawFriends(Canvas canvas, GameMenus.Page page, WorldSession.Snapshot snap) {
        float width=page.width,height=page.height;
        label(canvas,"title","FRIENDS",new RectF(12,66,width-12,96),23,0xfff0eadb);
        // Seven friends per page: 15 friends give (15+6)/7 = 3 pages. The page is clamped here,
        // which corrects paging past the end.
        int pages=Math.max(1,(state.friends.size()+6)/7);friendPage=Math.max(0,Math.min(friendPage,pages-1));
        // Rows are at most 38 tall and shrink with the page; height 500 gives 243/7 ≈ 34.7.
        float rowHeight=Math.min(38,(height-257)/7f);
        // All seven backgrounds are drawn, but only rows holding a friend register control 200 +
        // i. Status 0 is red, 3 is orange and others are green, matching the legend.
        for(int i=0;i<7;i++){float top=108+i*rowHeight;RectF rowRect=new RectF(18,top,width-18,top+rowHeight-4);RectF rowHit=ui().hit("friend-row",rowRect);ui().image(canvas,"friend-row",rowRect,local->{hud.box(local,rowRect.left,rowRect.top,rowRect.width(),rowRect.height(),0xa3000000);outline(local,rowRect,0xff85857c);});int index=friendPage*7+i;if(index<state.friends.size()){CharacterState.Friend friend=state.friends.get(index);controls.put(200+i,rowHit);int color=friend.status==0?0xffff4444:(friend.status==3?0xffff922e:0xff60ec42);label(canvas,"friend-name",friend.name,rowRect,16,color);if(friend.name.equalsIgnoreCase(selectedFriend))outline(canvas,rowHit,0xfff9d578);}}
        if(!state.friendsLoaded)label(canvas,"loading","Arkadaş listesi bekleniyor…",new RectF(20,111,width-20,143),13,0xffdecfae);
        // The pager sits 7 units below the seventh row.
        pager(canvas,width,108+7*rowHeight+7,friendPage,pages);
        float y=height-123;label(canvas,"legend-online","● Online",new RectF(14,y,width/3,y+22),10,0xff62ee44);label(canvas,"legend-party","● In Party",new RectF(width/3,y,width*2/3,y+22),10,0xffff972e);label(canvas,"legend-offline","● Not Connected",new RectF(width*2/3,y,width-10,y+22),10,0xffff4444);
        button(canvas,20,"REGISTER",new RectF(18,height-97,width/2f-4,height-67));button(canvas,21,"DELETE",new RectF(width/2f+4,height-97,width-18,height-67));
        float buttonWidth=(width-44)/3f;String[] names={"PRIVATE","PARTY","REFRESH"};for(int i=0;i<3;i++)button(canvas,22+i,names[i],new RectF(18+i*(buttonWidth+4),height-62,18+i*(buttonWidth+4)+buttonWidth,height-32));
    }

    void pager(Canvas canvas, float width, float y, int current, int total) {
        // Controls 30 and 31 serve both friends and clan; click() picks the list from the current
        // tab.
        float center=width/2f;button(canvas,30,"◀",new RectF(center-78,y,center-34,y+31));label(canvas,"page",(current+1)+" / "+total,new RectF(center-32,y,center+32,y+31),16,0xffe9d296);button(canvas,31,"▶",new RectF(center+34,y,center+78,y+31));
    }

    void drawClan(Canvas canvas, GameMenus.Page page, WorldSession.Snapshot snap) {
        float width=page.width,height=page.height;int clanId=snap.appearance==null?0:snap.appearance.id;
        // An appearance id of 0 means no clan, so only the create button and cost are shown.
        if(clanId==0){button(canvas,40,"CREATE CLAN",new RectF(47,height/2f-28,width-47,height/2f+26));label(canvas,"create-cost","Level 30 · 500.000 Noah",new RectF(20,height/2f+32,width-20,height/2f+57),13,0xffcfbd91);return;}
        // A member limit of 0 is displayed as 36.
        label(canvas,"clan-name",snap.clan,new RectF(16,65,width-16,94),24,0xffe9d18f);label(canvas,"clan-grade","Grade "+snap.appearance.grade+" · "+state.memberTotal+" / "+(state.memberLimit==0?36:state.memberLimit),new RectF(16,94,width-16,117),13,0xffcfc8b6);
        ui().live.draw(canvas,"description",new RectF(19,125,width-19,158),state.clanNotice,"", target -> textLines(target, state.clanNotice,19,136,width-38,11,2));
        int pages=Math.max(1,(state.members.size()+6)/7);clanPage=Math.max(0,Math.min(clanPage,pages-1));float rowHeight=Math.min(32f,(height-328)/7f);
        // Only existing members are drawn; fame 1 gets ★ and 2 gets ☆, and online members are
        // green.
        for(int i=0;i<7&&clanPage*7+i<state.members.size();i++){CharacterState.Member member=state.members.get(clanPage*7+i);float top=158+i*rowHeight;RectF rowRect=new RectF(16,top,width-16,top+rowHeight-3);RectF rowHit=ui().hit("member-row",rowRect);ui().image(canvas,"member-row",rowRect,local->{hud.box(local,rowRect.left,rowRect.top,rowRect.width(),rowRect.height(),0xc5141514);outline(local,rowRect,member.name.equalsIgnoreCase(selectedMember)?0xffe1b956:0xff59584c);});controls.put(300+i,rowHit);label(canvas,"member-name",(member.fame==1?"★ ":member.fame==2?"☆ ":"")+member.name+"   "+member.level+" "+CharacterDraft.job(member.job),rowRect,13,member.online!=0?0xff94e385:0xff979797);}
        if(!state.clanLoaded)label(canvas,"loading","Clan listesi bekleniyor…",new RectF(18,161,width-18,187),13,0xffd6cda8);pager(canvas,width,161+7*rowHeight,clanPage,pages);
        // INVITE needs fame 1 or 2 and REMOVE needs fame 1; the last button is DISBAND for fame 1
        // and LEAVE otherwise, both as control 47.
        button(canvas,48,"CLAN BANK",new RectF(18,height-132,width-18,height-103));int rank=snap.appearance.fame;float buttonWidth=(width-44)/3f;String[] names={"PRIVATE","PARTY","REFRESH"};for(int i=0;i<3;i++)button(canvas,42+i,names[i],new RectF(18+i*(buttonWidth+4),height-97,18+i*(buttonWidth+4)+buttonWidth,height-67));float last=height-62;if(rank==1||rank==2)button(canvas,45,"INVITE",new RectF(18,last,18+buttonWidth,last+30));if(rank==1)button(canvas,46,"REMOVE",new RectF(22+buttonWidth,last,22+2*buttonWidth,last+30));button(canvas,47,rank==1?"DISBAND":"LEAVE",new RectF(26+2*buttonWidth,last,width-18,last+30));
    }

    int hit(float x, float y) {
        // Frame overrides come first: routed ids 1–5 map to tabs 0–4 and 9 to close. A tab
        // override is accepted only for an id drawn this pass; otherwise the first rectangle
        // containing the point wins, or -1.
        int routed=frameUi.live.extraHit(x,y);if(routed>=1&&routed<=5)return routed-1;if(routed==9)return 9;routed=ui().live.extraHit(x,y);if(routed!=0&&controls.containsKey(routed))return routed;for(Map.Entry<Integer,RectF>entry:controls.entrySet())if(entry.getValue().contains(x,y))return entry.getKey();return -1;
    }

    boolean touch(MotionEvent event, float x, float y, GameMenus.Page page) {
        int action=event.getActionMasked();
        // Gestures are always owned off the character tab; on it, touches outside any control
        // return false so the page handles them.
        if(action==MotionEvent.ACTION_DOWN){int control=hit(x,y);owned=tab!=0||control>=0;this.downX=x;this.downY=y;scrollStart=scroll;moved=false;pressed=control;if(!owned)return false;page.hold.stop();page.invalidate();return true;}
        if(!owned)return false;
        // Moving more than 8 in Manhattan distance cancels the tap. Dragging that began inside the
        // quest list scrolls by the finger's travel, floored at 0 here and clamped above by
        // drawQuests.
        if(action==MotionEvent.ACTION_MOVE){moved|=Math.abs(x-this.downX)+Math.abs(y-downY)>8;if(tab==1&&ui().hit("quest-list",new RectF(10,106,page.width-10,page.height-(selectedQuest==0?35:155))).contains(this.downX,this.downY))scroll=Math.max(0,(int)(scrollStart+this.downY-y));page.invalidate();return true;}
        // A cancel or second finger drops the press without clicking.
        if(action==MotionEvent.ACTION_CANCEL||action==MotionEvent.ACTION_POINTER_DOWN){pressed=-1;owned=false;return true;}
        // A click fires only if the finger did not move and lifts over the same control it went
        // down on.
        if(action==MotionEvent.ACTION_UP){int control=pressed;pressed=-1;owned=false;if(!moved&&control>=0&&hit(x,y)==control)click(control,x,page);page.invalidate();}return true;
    }

    // Control ids: 0-4 tabs, 9 close, 200+ friend rows, 300+ member rows, 500+ achievements, 1000+ quest rows.
    void click(int control, float x, GameMenus.Page page) {
        if(control>=500&&control<526){achievements.click(control);return;}
        if(control>=0&&control<5){select(control);return;}if(control==9){menus.close();return;}
        // Changing the filter resets scroll and selection, since row indices refer to a different
        // list.
        if(control==10||control==11){available=control==11;scroll=0;selectedQuest=0;return;}
        // Rebuilds the list to turn the row index into a quest id. A tap whose down point falls in
        // the left strip (x 13–48) passes the id to state.track; elsewhere it toggles the
        // selection.
        if(control>=1000){List<QuestCatalog.Row>rows=quests.list(state,menus.combat.state,available);int row=control-1000;if(row<rows.size()){int id=rows.get(row).id;float top=107+row*61-scroll;if(!available&&ui().hit("row-check-frame",new RectF(13,top,48,top+57)).contains(x,downY))state.track(id);else selectedQuest=selectedQuest==id?0:id;}return;}
        if(control>=300&&control<307)synchronized(state){int index=clanPage*7+control-300;if(index<state.members.size())selectedMember=state.members.get(index).name;return;}
        if(control>=200&&control<207)synchronized(state){int index=friendPage*7+control-200;if(index<state.friends.size())selectedFriend=state.friends.get(index).name;return;}
        // Paging down is floored at 0; the upper bound is applied on the next draw.
        if(control==30||control==31){if(tab==3)friendPage=Math.max(0,friendPage+(control==30?-1:1));else clanPage=Math.max(0,clanPage+(control==30?-1:1));return;}
        if(control==24){send(1,"",0);return;}if(control==44){send(13,"",0);return;}
        // Register uses the current combat target, not the list selection, and fails with a notice
        // when none exists.
        if(control==20){PlayerScene.Player target=target();if(target==null){state.fail("Register için çevrimiçi bir oyuncu seç.");return;}send(3,target.name,0);return;}
        // The name is captured now so the confirmation acts on it even if the selection changes.
        if(control==21){if(selectedFriend.isEmpty()){state.fail("Önce listeden bir arkadaş seç.");return;}String name=selectedFriend;confirm("DELETE",name+" arkadaş listesinden silinsin mi?",()->send(4,name,0));return;}
        // Private and party exist on friends (22, 23) and clan (42, 43); the name comes from the
        // selection of the current tab.
        if(control==22||control==23||control==42||control==43){String name=tab==3?selectedFriend:selectedMember;if(name.isEmpty()){state.fail("Önce listeden oyuncu seç.");return;}if(control==22||control==42)menus.whispers.show(name);else menus.actions.partyInvite(name);return;}
        // The clan name is sent with code 101 only when the input dialog is confirmed.
        if(control==48){menus.actions.clanBank();return;}if(control==40){popup=message("CREATE CLAN","Level 30 · 500.000 Noah\nClan adını yaz:",true,name->{if(name!=null)send(101,name,0);},false);return;}
        // The target's id travels in the clanId argument.
        if(control==45){PlayerScene.Player target=target();if(target==null){state.fail("Önce davet edeceğin oyuncuyu seç.");return;}send(102,target.name,target.id);return;}
        // The clan id is read at click time and captured, so the confirmation sends that id.
        if(control==46){if(selectedMember.isEmpty()){state.fail("Önce çıkarılacak üyeyi seç.");return;}String name=selectedMember;int clanId=menus.combat.state.appearance.id;confirm("REMOVE",name+" clandan çıkarılsın mı?",()->send(104,name,clanId));return;}
        if(control==47){int clanId=menus.combat.state.appearance.id;confirm("CLAN",menus.combat.state.appearance.fame==1?"Clanın tamamı dağıtılacak. Onaylıyor musun?":"Clandan ayrılmak istiyor musun?",()->send(103,"",clanId));}
    }

    PlayerScene.Player target() {
        // Returns the player matching the combat target, never the local player (socketId), or
        // null; it holds the combat lock while scanning.
        synchronized (menus.combat) { for (PlayerScene.Player player : menus.combat.state.players) if (player.id == menus.combat.target && player.id != menus.combat.state.socketId) return player; return null; }
    }

    /**
     * The action runs only on Confirm; Cancel and dismissal deliver null.
     */
    void confirm(String title, String message, Runnable action) { popup = message(title, message, false, name -> { if (name != null) action.run(); }, false); }

    /**
     * Builds a dialog on a fixed 330×196 design surface. The window scale is the smaller of
     * width/1024 and height/300, so 2048×600 gives scale 2 and a 660×392 window.
     */
    Dialog message(String title, String message, boolean input, Consumer<String> callback, boolean invitation) {
        Dialog dialog = new Dialog(menus.activity); dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        CurrentNativeCanvas surface = new CurrentNativeCanvas(menus.activity, "current-social-character-dialog", 330, 196, 0);
        SocialCanvas dialogUi = new SocialCanvas(hud, surface.live);
        EditText edit = new EditText(menus.activity); float scale = Math.min(menus.activity.getResources().getDisplayMetrics().widthPixels / 1024f, menus.activity.getResources().getDisplayMetrics().heightPixels / 300f);
        // sent ensures the callback runs at most once, whether from a button or from cancellation.
        boolean[] sent = {false};
        surface.put(new View(menus.activity) {
            int down = -1;
            @Override protected void onDraw(Canvas canvas) {
                canvas.save(); canvas.scale(getWidth()/330f,getHeight()/196f);dialogUi.live.draw(canvas,"frame",new RectF(1,1,329,195),title,"",local->hud.skin.panel(local,new RectF(1,1,329,195),title));dialogUi.live.draw(canvas,"body",new RectF(18,52,312,input?88:142),message,"",local->textLines(local,message,18,66,294,14,input?2:5));dialogUi.button(canvas,"accept","Confirm",new RectF(25,151,156,184),down==1);dialogUi.button(canvas,"cancel","Cancel",new RectF(174,151,305,184),down==2);canvas.restore();
            }
            @Override public boolean onTouchEvent(MotionEvent event) {
                // Touches are mapped to design coordinates: accept is 1 and cancel is 2, and a
                // live extra-hit result of 1 or 2 overrides them.
                float x=event.getX()*330f/getWidth();float y=event.getY()*196f/getHeight();int active=dialogUi.hit("accept",new RectF(25,151,156,184)).contains(x,y)?1:(dialogUi.hit("cancel",new RectF(174,151,305,184)).contains(x,y)?2:-1);int routed=dialogUi.live.extraHit(x,y);if(routed==1||routed==2)active=routed;
                // A press must start and end on the same button, and moving off clears it. With
                // input, Confirm needs a name passing validName or the field shows an error and
                // the dialog stays open. Without input, Confirm passes "yes"; Cancel passes null.
                if(event.getActionMasked()==MotionEvent.ACTION_DOWN)down=active;else if(event.getActionMasked()==MotionEvent.ACTION_MOVE&&active!=down)down=-1;else if(event.getActionMasked()==MotionEvent.ACTION_UP){int code=down;down=-1;if(code==active&&code>0){String text=input?edit.getText().toString().trim():"yes";if(code==1&&input&&!CharacterState.validName(text))edit.setError("1–20 karakter");else{sent[0]=true;dialog.dismiss();callback.accept(code==1?text:null);}}}else if(event.getActionMasked()==MotionEvent.ACTION_CANCEL)down=-1;invalidate();return true;}
        },"surface",0,0,330,196);
        // The field is capped at 20 characters and placed below the message, which is why input
        // dialogs limit the body to two lines.
        if (input) { edit.setSingleLine(); edit.setTextColor(0xffffffff); edit.setTextSize(16); edit.setBackgroundColor(0xff20231e); edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)}); surface.put(edit,"input",22,104,286,36); }
        // Back or outside-touch cancellation delivers null unless a button already answered.
        dialog.setContentView(surface); dialog.setOnCancelListener(source -> { if (!sent[0]) { sent[0] = true; callback.accept(null); } });
        // The background and size are applied after show(), since getWindow() settings here follow
        // the shown dialog.
        dialog.show(); dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setLayout(Math.round(330*scale),Math.round(196*scale));hud.matchGameWindow(dialog);return dialog;
    }
}
