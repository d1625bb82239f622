/*
 * Drives party, whisper and chat flows through the world HUD against the local test server and
 * checks both the resulting party state and what the panels draw. Setup waits until the snapshot
 * holds one player and the HUD and chat panel have widths, so taps land on laid-out views. Server
 * commands and HUD actions change state asynchronously, so each check on them is preceded by an
 * until poll. Taps convert design-space rectangles to pixels by multiplying by each panel's scale,
 * and drawn renders a view once to capture its text and bitmap source rectangles.
 */
package org.bellaza.preview;

import static org.bellaza.preview.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Party, whispers and chat compose with Ayşe on the stand-in. */
public class PartyChatTest extends InWorldTest {
    /**
     * Snapshot shared by the tests, taken from world.combat.state in setup; it supplies the local
     * player's socketId and the party array checked after leaving.
     */
    WorldSession.Snapshot state;

    @Before
    public void seeTheZone() {
        state = world.combat.state;
        // Tap positions and drawn output depend on measured views, so the tests start only once
        // both the HUD and its chat panel have a non-zero width.
        until(() -> state.players.size() == 1 && world.hud.getWidth() > 0 && world.hud.chatPanel.getWidth() > 0);
    }

    /**
     * Renders the view into a throwaway bitmap through a Canvas subclass. The subclass records
     * each drawText string in call order without painting it, and records a copy of every non-null
     * source rectangle passed to drawBitmap while still painting it. Math.max(1, …) keeps
     * Bitmap.createBitmap from getting a zero size on an unmeasured view.
     */
    List<String> drawn(View view, List<Rect> bitmaps) {
        List<String> texts = new ArrayList<>();
        view.draw(new Canvas(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888)) {
            @Override public void drawText(String text, float x, float y, Paint paint) { texts.add(text); }
            // new Rect(src) stores a copy, so the recorded list keeps its values even if the
            // passed rectangle is changed later.
            @Override public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) { if (src != null) bitmaps.add(new Rect(src)); super.drawBitmap(bitmap, src, dst, paint); }
        });
        return texts;
    }

    @Test
    public void acceptsAysesInviteSeesBothBarsAndLeaves() {
        PartyHud party = world.hud.party;
        // server.command returns a confirmation string, which is compared before the dialog is
        // polled for.
        assertEquals("Ayşe invited Kartal", server.command("party Kartal"));
        until(() -> party.inviteDialog != null && party.getWidth() > 0);
        // accept() is in the panel's design units. Multiplying its centre by party.scale gives
        // view pixels; for example, a centre of (100, 40) at scale 1.5 is tapped at (150, 60).
        RectF accept = party.accept();
        InViewTest.tap(party, accept.centerX() * party.scale, accept.centerY() * party.scale);
        // Accepting must do three things: clear the invite dialog, show the party window and hold
        // two members.
        until(() -> party.state.members.size() == 2 && party.inviteDialog == null && party.window.isShowing());
        // The inviter, id 9001, is the leader and heads the member list, with the invitee second.
        assertEquals(9001, party.state.leader);
        assertEquals("Ayşe", party.state.members.get(0).name);
        assertEquals("Kartal", party.state.members.get(1).name);
        List<Rect> bitmaps = new ArrayList<>();
        List<String> texts = drawn(party, bitmaps);
        // Exactly two drawn texts contain " / ", one per member, and one of them is "1250 / 1250";
        // the full text list is the failure message.
        assertTrue(texts.toString(), texts.contains("1250 / 1250") && texts.stream().filter(t -> t.contains(" / ")).count() == 2);
        // A 27-by-27 source region, from (291, 249) to (318, 276), must be among the drawn bitmap
        // sources.
        assertTrue(bitmaps.toString(), bitmaps.contains(new Rect(291, 249, 318, 276)));
        // Kartal's × on his own row: he leaves, the panel goes.
        RectF remove = party.removeHits.get(state.socketId);
        InViewTest.tap(party, remove.centerX() * party.scale, remove.centerY() * party.scale);
        // Leaving empties the HUD's party state and hides its window, and the snapshot's party
        // array becomes empty as well.
        until(() -> party.state.members.isEmpty() && !party.window.isShowing());
        assertEquals(0, state.party.length);
    }

    @Test
    public void anOfflineNameIsNotFoundAndAMemberMayNotInvite() {
        world.hud.menus.actions.partyInvite("Mehmet");
        // An invite to a name that is not online produces a notice on the party state rather than
        // an exception, and it is polled for because the reply arrives later.
        until(() -> "Oyuncu bulunamadı".equals(world.combat.state.partyState.notice));
        world.hud.menus.actions.partyInvite("Ayşe");
        until(() -> world.combat.state.partyState.members.size() == 2);
        // An invite that is accepted makes the inviting local player, state.socketId, the leader.
        assertEquals(state.socketId, world.combat.state.partyState.leader);
        // Ayşe leads once promoted: Kartal, a member, is refused and nothing is sent.
        world.hud.party.actions.promote(9001);
        until(() -> world.combat.state.partyState.leader == 9001);
        world.hud.menus.actions.partyInvite("Mehmet");
        // This is asserted right away without polling, so the refusal is set on the calling
        // thread; the empty outgoing queue shows the invite was never queued.
        assertEquals("Yalnız parti başkanı davet edebilir", world.combat.state.partyState.notice);
        assertTrue(world.combat.state.partyState.outgoing.isEmpty());
    }

    @Test
    public void whispersSelamAndReadsBothLines() {
        WhisperPanel whispers = world.hud.menus.whispers;
        NpcHand.tapMenu(world.hud, 2);
        until(() -> whispers.window.isShowing() && whispers.getWidth() > 0);
        // A tap at design point (100, 250), scaled to pixels, is expected to open the composer.
        InViewTest.tap(whispers, 100 * whispers.scale, 250 * whispers.scale);
        until(() -> whispers.composer != null);
        AlertDialog composer = whispers.composer;
        List<EditText> fields = new ArrayList<>();
        // collect walks the decor view depth-first in child order, so fields.get(0) is the first
        // EditText, filled with the name, and fields.get(1) is the second, filled with the
        // message.
        collect(composer.getWindow().getDecorView(), fields);
        fields.get(0).setText("Ayşe");
        fields.get(1).setText("selam");
        composer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the click before the thread is polled.
        ShadowLooper.idleMainLooper();
        // A thread is a newline-joined list of lines. Two lines means the sent line and the reply
        // have both arrived, in that order.
        until(() -> world.hud.session.thread("Ayşe").split("\n").length == 2);
        assertEquals("Kartal: selam\nAyşe: Merhaba Kartal, hoş geldin!", world.hud.session.thread("Ayşe"));
        assertEquals("Ayşe", whispers.target);
        List<String> texts = drawn(whispers, new ArrayList<>());
        assertTrue(texts.toString(), texts.contains("Kartal: selam") && texts.contains("Ayşe: Merhaba Kartal, hoş geldin!"));
    }

    /**
     * Adds every EditText under view in pre-order, child index order. Unlike Screens.field, it
     * ignores visibility and keeps all matches instead of returning the first.
     */
    static void collect(View view, List<EditText> fields) {
        if (view instanceof EditText) fields.add((EditText) view);
        if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), fields);
    }

    /**
     * Text of each line that the combat log shows in the given tab, in the order view(tab) returns
     * them.
     */
    List<String> lines(int tab) {
        return world.combat.log.view(tab).stream().map(line -> line.text).collect(Collectors.toList());
    }

    @Test
    public void composesAPartyLineAndAnEmptyOneIsNotSent() {
        // A party is formed first, so party chat on channel 2 has members to reach.
        world.hud.menus.actions.partyInvite("Ayşe");
        until(() -> world.combat.state.partyState.members.size() == 2);
        ChatPanel chat = world.hud.chatPanel;
        InViewTest.tap(chat, chat.getWidth() / 2f, chat.getHeight() / 2f);
        Dialog latest = ShadowDialog.getLatestDialog();
        // The latest dialog's type is checked before the cast, with its string form as the failure
        // message.
        assertTrue(String.valueOf(latest), latest instanceof SocialComposeDialog);
        SocialComposeDialog compose = (SocialComposeDialog) latest;
        until(() -> compose.canvas.getWidth() > 0);
        // The tab and send rectangles are looked up by name in design units and scaled by
        // compose.scale when tapped.
        RectF tab = compose.art.rect("channel-2"), send = compose.art.rect("send");
        InViewTest.tap(compose.canvas, tab.centerX() * compose.scale, tab.centerY() * compose.scale);
        assertEquals(2, compose.channel);
        int sentBefore = world.combat.log.lines.size();
        // Input of only spaces counts as empty. Send sets the error, keeps the dialog open and,
        // even after the looper is idled, adds no log line.
        compose.input.setText("   ");
        InViewTest.tap(compose.canvas, send.centerX() * compose.scale, send.centerY() * compose.scale);
        assertEquals("Mesaj yaz", compose.error);
        assertTrue(compose.isShowing());
        ShadowLooper.idleMainLooper();
        assertEquals(sentBefore, world.combat.log.lines.size());
        compose.input.setText("Parti toplansın");
        InViewTest.tap(compose.canvas, send.centerX() * compose.scale, send.centerY() * compose.scale);
        // A non-empty message closes the dialog at once. The log line arrives later, so it is
        // polled for in tab 2 with the sender's name prefixed.
        assertFalse(compose.isShowing());
        until(() -> lines(2).contains("Kartal: Parti toplansın"));
    }

    @Test
    public void refusesThenLeadsPromotesSelectsAndKicks() {
        PartyHud party = world.hud.party;
        server.command("party Kartal");
        until(() -> party.inviteDialog != null && party.getWidth() > 0);
        RectF refuse = party.refuse();
        InViewTest.tap(party, refuse.centerX() * party.scale, refuse.centerY() * party.scale);
        // Refusing clears the dialog and hides the window, and no party is formed.
        until(() -> party.inviteDialog == null && !party.window.isShowing());
        assertTrue(world.combat.state.partyState.members.isEmpty());
        world.hud.menus.actions.partyInvite("Ayşe");
        until(() -> party.state.members.size() == 2 && party.window.isShowing() && party.getWidth() > 0);
        assertEquals(state.socketId, party.state.leader);
        drawn(party, new ArrayList<>());
        RectF card = party.memberHits.get(9001);
        // Tapping a member's card makes that member, 9001, the combat target.
        InViewTest.tap(party, card.centerX() * party.scale, card.centerY() * party.scale);
        assertEquals(9001, world.combat.target);
        world.hud.party.actions.promote(9001);
        until(() -> world.combat.state.partyState.leader == 9001);
        assertEquals("Ayşe", world.combat.state.partyState.members.get(0).name);
        // After the promotion the local player is no longer leader. Idling the looper and still
        // counting two members shows the removal of another member had no effect.
        world.hud.party.actions.remove(9001);
        ShadowLooper.idleMainLooper();
        assertEquals(2, world.combat.state.partyState.members.size());
        server.command("party Kartal");
        // Removing one's own id leaves the party, which empties the member list.
        world.hud.party.actions.remove(state.socketId);
        until(() -> world.combat.state.partyState.members.isEmpty());
        world.hud.menus.actions.partyInvite("Ayşe");
        until(() -> world.combat.state.partyState.members.size() == 2);
        world.hud.party.actions.remove(9001);
        // As leader, removing the only other member empties both the party state and the
        // snapshot's party array.
        until(() -> world.combat.state.partyState.members.isEmpty() && state.party.length == 0);
    }
}
