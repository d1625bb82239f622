/*
 * Drives the character sheet, quest list, friends, clan, achievement and daily-quest screens of a
 * running world by tapping views and polling session state with Screens.until. The @Before step
 * waits for the server's points and opens the character page, so every test begins on that page
 * with 30 stat points and 3 skill points. drawn renders a view onto an off-screen canvas that
 * records each drawText call with its paint colour, so tests can check both text and colour.
 * control draws the page before reading a control's rectangle, so the rectangle matches the
 * current frame.
 */
package org.bellaza.preview;

import static org.bellaza.preview.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Karakter and Daily Quest against the stand-in's Kartal. */
public class CharacterTest extends InWorldTest {
    /**
     * One recorded text run and the ARGB colour of its paint; toString prints "text#hex", so a
     * failed assertion shows what was on screen.
     */
    static final class Drawn {
        final String text; final int color;
        Drawn(String text, int color) { this.text = text; this.color = color; }
        @Override public String toString() { return text + "#" + Integer.toHexString(color); }
    }

    /**
     * The bitmap is at least 1x1 because Bitmap.createBitmap rejects a zero size, which an
     * unlaid-out view would give. All four drawText overloads are overridden so text is caught
     * whichever one the view uses, and the ranged forms keep only start..end.
     */
    List<Drawn> drawn(View view) {
        List<Drawn> out = new ArrayList<>();
        view.draw(new Canvas(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888)) {
            @Override public void drawText(String text, float x, float y, Paint paint) { out.add(new Drawn(text, paint.getColor())); }
            @Override public void drawText(String text, int start, int end, float x, float y, Paint paint) { out.add(new Drawn(text.substring(start, end), paint.getColor())); }
            @Override public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) { out.add(new Drawn(text.subSequence(start, end).toString(), paint.getColor())); }
            @Override public void drawText(char[] text, int index, int count, float x, float y, Paint paint) { out.add(new Drawn(new String(text, index, count), paint.getColor())); }
        });
        return out;
    }

    /**
     * Substring match over all runs, so has(sheet, "30") is also true when "300" or "130" was
     * drawn.
     */
    static boolean has(List<Drawn> texts, String part) {
        for (Drawn d : texts) if (d.text.contains(part)) return true;
        return false;
    }

    /**
     * Returns the first run containing part, or null; callers read .color at once, so text that is
     * not drawn fails with a NullPointerException rather than an assertion message.
     */
    static Drawn find(List<Drawn> texts, String part) {
        for (Drawn d : texts) if (d.text.contains(part)) return d;
        return null;
    }

    GameMenus.Page page() { return world.hud.menus.page; }

    CharacterPanel panel() { return world.hud.menus.characterPanel; }

    /**
     * x and y are in the page's design space (p.width by p.height), the same space the panel's
     * rectangles use, and that size is passed along for Screens.tap to scale.
     */
    void tapPage(float x, float y) { GameMenus.Page p = page(); Screens.tap(p, x, y, p.width, p.height); }

    /**
     * The assertion message lists every control id drawn, so a wrong id shows what was available.
     */
    void control(int id) {
        GameMenus.Page p = page();
        drawn(p);
        RectF r = panel().controls.get(id);
        assertNotNull(id + " not in " + panel().controls.keySet(), r);
        tapPage(r.centerX(), r.centerY());
    }

    /**
     * Unlike tapPage, x and y here are view pixels; the event's down time and event time are both
     * now, and the pooled event is recycled after dispatch.
     */
    void send(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Taps a button of the latest character dialog (Confirm 1, Cancel 2), typing text first if it has a field. */
    void answer(boolean confirm, String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ViewGroup surface = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        // Every EditText child gets the text; confirm-only dialogs are answered with "".
        for (int i = 0; i < surface.getChildCount(); i++)
            if (surface.getChildAt(i) instanceof EditText) ((EditText) surface.getChildAt(i)).setText(text);
        View buttons = surface.getChildAt(0);
        // The first child is taken as the button strip; x 90 or 240 at y 167 in a 330 by 196
        // layout picks the button.
        Screens.tap(buttons, confirm ? 90 : 240, 167, 330, 196);
    }

    WorldSession.Snapshot s;
    CombatHud hud;

    /** Opens Karakter from the HUD's menu button once the server's points are in. */
    @org.junit.Before
    public void openCharacter() {
        s = world.combat.state;
        hud = world.hud;
        // Waiting here pins the starting counts the tests rely on: s.points is 30 and
        // world.combat.points[0], the skill points left, is 3.
        until(() -> hud.getWidth() > 0 && s.points == 30 && world.combat.points[0] == 3);
        assertNotNull("character art", panel());
        // The HUD's button rectangles are in a 1024-wide design space of height drawHeight, which
        // is why those two sizes go to Screens.tap.
        RectF button = hud.button(1, hud.drawHeight);
        Screens.tap(hud, button.centerX(), button.centerY(), 1024, hud.drawHeight);
        until(() -> page() != null && page().kind == 21);
    }

    @Test
    public void showsTheSheetAndSpendsStatAndSkillPoints() {
        List<Drawn> sheet = drawn(page());
        assertTrue(has(sheet, "Kartal"));
        assertTrue(has(sheet, "Warrior"));
        assertTrue(has(sheet, "Karus"));
        assertTrue(has(sheet, "75"));
        assertTrue(has(sheet, "30"));
        // Hold STR.
        CharInfoPage info = panel().charInfo;
        RectF str = info.mapped(page(), NpcUiSource.rect(info.buttons.get("Btn_Strength")));
        GameMenus.Page p = page();
        // Page design coordinates become view pixels as centre * getWidth() / width; for example,
        // a centre of 200 on a 1024-wide page shown 2048 pixels wide is sent at 400.
        send(p, MotionEvent.ACTION_DOWN, str.centerX() * p.getWidth() / p.width, str.centerY() * p.getHeight() / p.height);
        // Holding the button repeats the stat raise; the wait ends once at least two points are
        // spent or the hold has stopped. idleMainLooper then runs queued main-thread work before
        // the release.
        until(() -> s.points <= 28 || !p.hold.running);
        ShadowLooper.idleMainLooper();
        send(p, MotionEvent.ACTION_UP, str.centerX() * p.getWidth() / p.width, str.centerY() * p.getHeight() / p.height);
        until(() -> !hud.session.statBusy());
        // Each spent point moves one from points to STR, so the sum stays 75 + 30 = 105; three
        // points spent gives 78 + 27.
        assertTrue(s.points < 30 && s.stats[0] > 75 && s.stats[0] + s.points == 105);
        // Reset Stat while geared is refused.
        drawn(p);
        // The reset rectangle is read after the drawn(p) call above, so it matches the current
        // frame.
        RectF reset = info.reset(p);
        tapPage(reset.centerX(), reset.centerY());
        assertEquals("Stat sıfırlamak için önce eşyalarını çıkar", hud.session.notice);
        // Bonus points open the stat dialog.
        RectF bonus = info.mapped(p, NpcUiSource.rect(info.text.get("Text_BonusPoint")));
        tapPage(bonus.centerX(), bonus.centerY());
        assertTrue(world.hud.menus.statPanel.window != null);
        world.hud.menus.statPanel.close();
        world.hud.menus.close();
        hud.key = "";
        // Skill points: the HUD box with no page open takes one a tree in the three trees open to him, then goes.
        for (int tree = 0; tree < 3; tree++) {
            float[] at = null;
            // A 2-pixel grid search over the HUD region (456..653 by 44..292) finds a point whose
            // hit, given the points left, returns 100 + tree; the box's layout depends on that
            // count.
            for (float x = 456; x < 653 && at == null; x += 2)
                for (float y = 44; y < 292 && at == null; y += 2)
                    if (hud.skillPoints.hit(x, y, world.combat.points[0]) == 100 + tree) at = new float[] {x, y};
            assertNotNull(at);
            Screens.tap(hud, at[0], at[1], 1024, hud.drawHeight);
            // The count starts at 3 and drops by one per tree, and points[5 + tree] counts that
            // tree; at tree 1 the wait is for points[0] == 1 and points[6] == 1.
            int left = 2 - tree, category = 5 + tree;
            until(() -> world.combat.points[0] == left && world.combat.points[category] == 1);
        }
        // With all three points spent the HUD box no longer shows.
        assertFalse(hud.pointsShown());
    }

    @Test
    public void listsQuestsAndTracksOne() {
        // Quests.
        control(1);
        // questLoaded is read under panel().state's lock, as the other loaded flags are in these
        // tests.
        until(() -> { synchronized (panel().state) { return panel().state.questLoaded; } } );
        until(() -> world.hud.menus.quests.loaded);
        List<Drawn> quests = drawn(page());
        List<QuestCatalog.Row> rows = world.hud.menus.quests.list(panel().state, s, false);
        assertEquals(2, rows.size());
        assertEquals(504, rows.get(0).id);
        Drawn ready = find(quests, "Tamamlandı");
        assertEquals(0xff67f055, ready.color);
        // The "(3/8)" progress text is checked only when quest 503 is in the catalog index.
        if (world.hud.menus.quests.index.containsKey(503))
            assertTrue(quests.toString(), has(quests, "(3/8)"));
        tapPage(32, 107 + 61 + 28);
        assertTrue(panel().state.tracked.contains(503));
        world.hud.menus.close();
        // The tracker shows the ticked quest.
        until(() -> panel().tracker.isShowing());
        List<Drawn> tracker = drawn(panel().trackerView);
        assertTrue(has(tracker, "(3/8)"));
    }

    @Test
    public void keepsFriendsAndMovesBetweenClans() {
        // Friends.
        control(3);
        until(() -> { synchronized (panel().state) { return panel().state.friendsLoaded; } });
        List<Drawn> friends = drawn(page());
        assertEquals(0xffff4444, find(friends, "Mehmet").color);
        // With no friend selected, control 21 only sets a notice. Control 20 then adds whoever is
        // the combat target, which is set under the world.combat lock.
        control(21);
        assertEquals("Önce listeden bir arkadaş seç.", panel().state.notice);
        synchronized (world.combat) { world.combat.target = StandInServer.SECOND_ID; }
        control(20);
        until(() -> { synchronized (panel().state) { return panel().state.friends.size() == 2; } });
        assertEquals("Ayşe", panel().state.friends.get(1).name);
        // Clan: create, leave, then accept Yıldızlar's invitation.
        control(2);
        control(40);
        answer(true, "Kartallar");
        // Creating a clan is seen as appearance.id reaching 100 or more with fame 1; leaving
        // returns id to 0, and the invited clan is id 12.
        until(() -> s.appearance.id >= 100 && s.appearance.fame == 1);
        control(44);
        until(() -> { synchronized (panel().state) { return panel().state.clanLoaded && !panel().state.members.isEmpty(); } });
        List<Drawn> clan = drawn(page());
        assertTrue(has(clan, "★ Kartal"));
        control(47);
        answer(true, "");
        until(() -> s.appearance.id == 0);
        // The server command makes the invite dialog appear; answer confirms it with empty text
        // because only a field would take text.
        server.command("clan-invite Kartal");
        until(() -> panel().inviteDialog != null && panel().inviteDialog.isShowing());
        answer(true, "");
        until(() -> s.appearance.id == 12 && "Yıldızlar".equals(s.clan));
        control(44);
        until(() -> { synchronized (panel().state) { return panel().state.members.size() == 2; } });
        assertTrue(has(drawn(page()), "★ Ayşe"));
    }

    @Test
    public void picksATitleAndOpensTheDailyQuests() {
        // Achievements: a title from the two earned.
        control(4);
        until(() -> { synchronized (hud.session.achievements) { return hud.session.achievements.list(false).size() == 2; } });
        List<Drawn> achieved = drawn(page());
        // Tapping control 521 and then 504 ends with coverTitle 12, and the page then draws
        // "Görünüm ✓".
        control(521);
        control(504);
        until(() -> s.coverTitle == 12);
        assertTrue(has(drawn(page()), "Görünüm ✓"));
        // Daily Quest from the right-top shortcut.
        hud.vitalShortcuts.action.accept(1);
        DailyQuestPanel daily = world.hud.menus.dailyPanel;
        until(() -> { synchronized (hud.session.dailyQuests) { return hud.session.dailyQuests.list().size() == 2; } });
        List<Drawn> days = drawn(daily);
        assertTrue(has(days, "Kurt Temizliği") && has(days, "Köy Nöbeti"));
        RectF row = daily.hits.get(101);
        // The daily panel's hit rectangles are in unscaled units, so the view size divided by
        // daily.scale is passed as the design size.
        Screens.tap(daily, row.centerX(), row.centerY(), daily.getWidth() / daily.scale, daily.getHeight() / daily.scale);
        days = drawn(daily);
        assertTrue(has(days, "2 / 5"));
        assertTrue(daily.hits.containsKey(400) && daily.hits.containsKey(401));
        // The panel is hidden first, so daily.opened can only come back true from the server's
        // command.
        daily.hide();
        // The server asks to show it.
        server.command("daily Kartal");
        until(() -> daily.opened);
        }
}
