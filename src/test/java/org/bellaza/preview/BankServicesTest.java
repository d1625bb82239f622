/*
 * Drives a WorldActivity through its NPC panel against a server steered by command strings. enter
 * picks a character and fills the shared fields. bring, keys and type then act like a player, and
 * each wait blocks until session or panel state shows the server's answer. The timeout cases call
 * NpcHand.later to move time past a limit instead of waiting it out. @After sets Clock.source back
 * to REAL and tears the activity down.
 */
package org.bellaza.preview;

import static org.bellaza.preview.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.RectF;


import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Bank, VIP bank, clan bank, cape and identity services against the stand-in. */
public class BankServicesTest extends StandInTest {
    /**
     * Set by enter and shared by the helpers; bank, state and npc are the live session objects the
     * waits poll.
     */
    ActivityController<WorldActivity> entered;
    WorldActivity world;
    WorldSession.Snapshot state;
    NpcPanel npc;
    NpcHand hand;
    BankState bank;

    /**
     * With yusuf, the ▶ press on the character screen picks the second character before entering;
     * otherwise the skill box is cleared for the first. The final wait needs the prototypes of
     * NPCs 10006 and 10008, a laid-out hud and actor 10003. Because of that last part, bring can
     * tell a new NPC has arrived when the actor changes.
     */
    void enter(boolean yusuf) {
        Screens.toCharacters(activity);
        if (yusuf) Screens.click(activity.root, "▶");
        entered = Screens.enterWorld(activity);
        world = entered.get();
        hand = new NpcHand(world);
        state = world.combat.state;
        npc = world.npc;
        bank = world.hud.session.bank;
        if (!yusuf) NpcHand.clearSkillBox(server, world.combat);
        until(() -> NpcPanel.prototype(state, 10006) == 12050 && NpcPanel.prototype(state, 10008) == 29999
                && world.hud.getWidth() > 0 && npc.actor == 10003);
    }

    @After
    public void leaveWorld() {
        // Puts the clock back in case a timeout step left it moved, so the next test starts on
        // real time.
        Clock.source = Clock.REAL;
        if (entered != null) entered.pause().stop().destroy();
    }

    /**
     * After the server moves the NPC in, the test waits for the panel's actor to become that id
     * and taps the NPC's on-screen label to open its dialogue.
     */
    void bring(String name, int id) {
        server.command("bring " + name);
        until(() -> npc.actor == id);
        float[] at = InViewTest.label(id);
        hand.tapWorld(at[0], at[1]);
    }

    void keys(String digits) {
        // Clearing first keeps digits left in the quantity pad out of the amount.
        hand.key("Clear");
        for (char c : digits.toCharArray()) hand.key(String.valueOf(c));
        hand.key("Confirm");
    }

    /** Types into the open AlertDialog's field (npc.input) and confirms it. */
    void type(String text) {
        // The input dialog opens asynchronously, so this waits for it. idleMainLooper then runs
        // the work the positive button posts.
        until(() -> npc.input != null && npc.input.isShowing());
        AlertDialog dialog = npc.input;
        Screens.field(dialog.getWindow().getDecorView()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    void wait(String what, java.util.function.BooleanSupplier condition) {
        try {
            until(condition);
        } catch (AssertionError timedOut) {
            throw timedOut;
        }
    }

    /**
     * Waits for the session to be idle, then advances the main looper and also sleeps in real
     * time. Idling the looper does not move wall-clock-based work, so the sleep gives that work
     * room before the next step starts.
     */
    void settle() {
        until(() -> !world.hud.session.busy());
        ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
        try {
            Thread.sleep(450);
        } catch (InterruptedException stop) {
            throw new RuntimeException(stop);
        }
        ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    @Test
    public void bankVipAndRemote() {
        enter(false);
        bring("Depocu", 10006);
        wait("banker dialogue", () -> npc.window != null && npc.mode == 0);
        hand.press("normal");
        wait("bank open", () -> npc.mode == 1 && bank.loaded && bank.kind == 69);
        // two items (potions: 2 of 5, chain armour) and 300 Noah in, the armour out again
        long potion = state.items[14].id, armour = state.items[15].id;
        // In these drags a number from 1000 names an inventory slot and a smaller one a bank slot,
        // as the waits show: 1000 moves the potion at items[14] into bank slot 0, and 1001 moves
        // the armour at items[15].
        hand.drag(1000, 0);
        keys("2");
        // Depositing 2 of the 5 potions leaves 3 in the inventory.
        wait("deposit", () -> bank.items[0].id == potion && bank.items[0].count == 2 && state.items[14].count == 3);
        settle();
        hand.drag(1001, 1);
        wait("armour deposited", () -> bank.items[1].id == armour && state.items[15].id == 0);
        settle();
        long gold = state.gold;
        hand.press("btn_gold");
        keys("300");
        wait("gold deposited", () -> bank.coins == 300 && state.gold == gold - 300);
        settle();
        hand.press("btn_gold_warehouse");
        keys("100");
        // Withdrawing 100 of the 300 deposited leaves 200 in the bank and the character 200 below
        // the starting gold.
        wait("withdraw gold", () -> bank.coins == 200 && state.gold == gold - 200);
        settle();
        hand.drag(1, 1001);
        wait("armour withdrawn", () -> bank.items[1].id == 0 && state.items[15].id == armour);
        settle();
        assertTrue(server.command("status").contains("demo"));

        // VIP: the key at the banker, then a password
        hand.press("back");
        wait("back at the dialogue", () -> npc.mode == 0);
        hand.press("key");
        hand.key("Confirm");
        // Using the key empties inventory slot 37 and sets keyActive.
        wait("key", () -> bank.keyActive && state.items[37].id == 0 && !bank.busy());
        hand.press("vip");
        wait("vip", () -> npc.mode == 1 && bank.loaded && bank.kind == 139);
        hand.press("password");
        type("123");
        // A three-digit password is turned down with a notice; the next attempt with four digits
        // is accepted.
        wait("short password refused", () -> "Şifre 4 rakam olmalı".equals(bank.notice));
        hand.press("password");
        type("1234");
        wait("password set", () -> bank.passwordSet && !bank.busy());
        hand.press("btn_close");
        wait("vip closed", () -> npc.window == null);

        // reopen at the banker: the password is asked, a wrong one asks again
        bring("Depocu", 10006);
        wait("banker again", () -> npc.window != null && npc.mode == 0);
        hand.press("vip");
        type("1111");
        wait("wrong password", () -> "Şifre kabul edilmedi".equals(bank.notice));
        // The wrong password makes the dialog ask again, so this second type answers the renewed
        // prompt.
        type("1234");
        wait("vip open", () -> npc.mode == 1 && bank.loaded && bank.kind == 139);
        hand.press("btn_close");
        wait("vip closed again", () -> npc.window == null);

        // from the inventory
        world.hud.menus.actions.vipBank();
        type("1234");
        // Opening from the inventory menu is marked by npc.remoteVip, with the same bank kind as
        // at the banker.
        wait("remote vip open", () -> npc.mode == 1 && bank.loaded && bank.kind == 139 && npc.remoteVip && npc.window != null);
        hand.press("btn_close");
        wait("remote vip closed", () -> npc.window == null);

        // expired key: the remote VIP bank is refused (8B 01 21)
        server.command("vipexpire Kartal");
        world.hud.menus.actions.vipBank();
        wait("expired key", () -> bank.notice.startsWith("Uzaktan VIP banka için aktif anahtar gerekli"));
        // The notice pad may offer either an Okay or a Confirm key.
        hand.key(npc.quantity.keys.containsKey("Okay") ? "Okay" : "Confirm");
        wait("closed", () -> npc.window == null);

        // 12 s without an answer
        server.command("silence");
        bring("Depocu", 10006);
        wait("banker unanswered", () -> npc.window != null && npc.mode == 0);
        hand.press("normal");
        wait("bank awaited", () -> bank.awaiting == 1);
        // Jumping 13 s puts the wait past the 12 s limit, so the timeout notice comes without real
        // waiting.
        NpcHand.later(13);
        wait("bank timeout", () -> bank.notice.equals("Banka yanıtı gelmedi; tekrar açabilirsin."));
        // Real time is restored before the server answers again, for the clan bank request below.
        Clock.source = Clock.REAL;
        server.command("speak");
        // Kartal has no clan: the remote clan bank is refused
        world.hud.menus.actions.clanBank();
        wait("no clan", () -> !bank.busy() && bank.notice.startsWith("Banka erişimi/işlemi reddedildi"));

        hand.key("Confirm");
        wait("clan notice closed", () -> npc.window == null);
        // not a clan leader: the cape is refused before anything is sent
        bring("Pelerinci", 10007);
        wait("kartal cape dialogue", () -> npc.window != null && npc.mode == 4);
        hand.press("modern:cape");
        wait("kartal picker", () -> npc.mode == 11);
        // The purchase goes nowhere for a non-leader: the refusal shows up as the cape state's
        // notice.
        hand.press("modern:btn_purchase");
        hand.key("Confirm");
        wait("not leader", () -> "Pelerin seçimini yalnız clan başkanı yapabilir".equals(world.hud.session.cape.notice));
        hand.press("modern:btn_close");
        wait("cape closed", () -> npc.window == null);

        // Hemes unanswered: 15 s
        server.command("silence");
        bring("Hemes", 10008);
        wait("hemes pending", () -> world.hud.session.identity.pending);
        // 16 s is one past the 15 s limit for the identity service.
        NpcHand.later(16);
        wait("hemes timeout", () -> world.hud.session.identity.notice.startsWith("İşlem yanıtı gelmedi"));
    }

    @Test
    public void yusufClanCapeIdentity() {
        // The second character brings a different name, appearance and a clan, which the clan bank
        // below relies on.
        enter(true);
        assertEquals("Yusuf", state.name);
        assertEquals(15, state.appearance.id);
        assertEquals(1, state.appearance.fame);
        assertEquals("Şimşek", state.clan);
        world.hud.menus.actions.clanBank();
        wait("clan bank open", () -> npc.mode == 1 && bank.loaded && bank.kind == 209 && npc.window != null);
        assertEquals(5000, bank.coins);
        // Taking 5 from clan bank slot 0 leaves 15 there and puts 5 into inventory slot 14.
        hand.drag(0, 1000);
        keys("5");
        wait("clan bank withdrawal", () -> state.items[14].count == 5 && bank.items[0].count == 15 && bank.loaded);
        settle();
        hand.press("btn_close");
        wait("clan bank closed", () -> npc.window == null);

        bring("Pelerinci", 10007);
        wait("yusuf cape dialogue", () -> npc.window != null && npc.mode == 4);
        hand.press("modern:cape");
        wait("yusuf picker", () -> npc.mode == 11);
        // Repainting before each read keeps palette.hits in step with what is on screen.
        hand.draw();
        hand.press("modern:cape1");
        hand.press("modern:palette2");
        hand.draw();
        RectF spectrum = npc.palette.hits.get("spectrum");
        assertNotNull("palette " + npc.palette.hits.keySet(), spectrum);
        // The tap lands 80% across and 20% down the spectrum, in panel coordinates scaled by WIDTH
        // and HEIGHT.
        Screens.tap(npc, spectrum.left + spectrum.width() * .8f, spectrum.top + spectrum.height() * .2f, NpcPanel.WIDTH, NpcPanel.HEIGHT);
        hand.draw();
        RectF confirm = npc.palette.hits.get("confirm");
        Screens.tap(npc, confirm.centerX(), confirm.centerY(), NpcPanel.WIDTH, NpcPanel.HEIGHT);
        ShadowLooper.idleMainLooper();
        hand.press("modern:btn_purchase");
        hand.key("Confirm");
        wait("cape bought", () -> state.appearance.cape != 0 && !world.hud.session.cape.busy());
        hand.press("modern:btn_close");
        wait("yusuf cape closed", () -> npc.window == null);

        bring("Hemes", 10008);
        wait("hemes dialogue", () -> npc.window != null && npc.mode == 13);
        IdentityState identity = world.hud.session.identity;
        hand.press("identity-service1");
        wait("name service", () -> identity.service == 1 && !identity.pending);
        hand.press("identity-name");
        type("Kaplan");
        hand.press("identity-confirm");
        hand.key("Confirm");
        wait("name changed", () -> "Kaplan".equals(state.name) && !identity.pending);
        hand.press("identity-back");
        hand.press("identity-service5");
        wait("face service", () -> identity.service == 5 && !identity.pending);
        int face = state.face;
        hand.press("identity-face");
        hand.press("identity-confirm");
        hand.key("Confirm");
        wait("face changed", () -> state.face != face && !identity.pending);
        hand.press("identity-back");
        hand.press("identity-service3");
        wait("tag service", () -> identity.service == 3 && !identity.pending);
        hand.press("identity-name");
        type("Fırtına");
        hand.press("identity-confirm");
        hand.key("Confirm");
        // The tag is stored under the lower-cased new name from the name change above.
        wait("tag set", () -> state.tags.containsKey("kaplan") && "Fırtına".equals(state.tags.get("kaplan").text) && !identity.pending);
        hand.press("identity-back");
        hand.press("identity-service4");
        wait("account service", () -> identity.service == 4 && identity.account.size() == 2);
        hand.press("close");
        wait("hemes closed", () -> npc.window == null);

        // the cape, unanswered for 12 s
        bring("Pelerinci", 10007);
        wait("cape dialogue again", () -> npc.window != null && npc.mode == 4);
        hand.press("modern:cape");
        wait("picker again", () -> npc.mode == 11);
        // Silencing the server only after the picker is open leaves just the purchase unanswered.
        server.command("silence");
        hand.press("modern:cape2");
        hand.press("modern:btn_purchase");
        hand.key("Confirm");
        wait("cape pending", () -> world.hud.session.cape.pending);
        NpcHand.later(13);
        wait("cape timeout", () -> "Pelerin sonucu gelmedi. Yeniden girişle doğrula.".equals(world.hud.session.cape.notice));
    }
}
