package org.bellaza.preview;

import static org.bellaza.preview.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.RectF;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** The skill bar, its layout, buffs, skill sounds and a ground skill against the stand-in. */
public class SkillBarTest extends StandInTest {
    ActivityController<WorldActivity> entered;
    WorldActivity world;

    void enter(boolean yusuf) {
        Screens.toCharacters(activity);
        if (yusuf) Screens.click(activity.root, "▶");
        entered = Screens.enterWorld(activity);
        world = entered.get();
        if (!yusuf) NpcHand.clearSkillBox(server, world.combat);
        until(() -> world.hud.getWidth() > 0);
    }

    @After
    public void leaveWorld() {
        if (entered != null) entered.pause().stop().destroy();
    }

    void tapSlot(int slot) {
        CombatHud hud = world.hud;
        RectF box = hud.slot(slot);
        Screens.tap(hud, box.centerX(), box.centerY(), 1024, hud.drawHeight);
    }

    static void pause(double seconds) {
        double end = WorldCombat.time() + seconds;
        until(() -> WorldCombat.time() > end);
    }

    boolean logged(String text) {
        synchronized (world.combat) {
            for (GameLog.Line line : world.combat.log.lines) if (line.text.contains(text)) return true;
        }
        return false;
    }

    @Test
    public void barSkillsBuffSoundLayoutAndCancel() {
        enter(false);
        WorldCombat combat = world.combat;
        CombatHud hud = world.hud;
        assertEquals(101005, combat.bar[0]);
        assertEquals(500001, combat.bar[1]);
        SkillAudio audio = hud.session.audio;
        assertNotNull(audio);
        for (int sound = 1; sound <= 12; sound++)
            shadowOf(audio.pool).notifyPathLoaded(new File(world.getCacheDir(), "skill-sound-" + sound + ".ogg").getPath(), true);
        until(() -> audio.ready.size() >= 12);
        int mp = combat.state.mp;
        // The buff from bar slot 1: a 1 s cast, then MP 30 goes, the buff and its time show, its sound plays.
        tapSlot(1);
        until(() -> combat.castEnd > 0);
        until(() -> combat.state.mp == mp - 30 && !combat.effects.visible(WorldCombat.time()).isEmpty());
        String skillSound = new File(world.getCacheDir(), "skill-sound-4.ogg").getPath();
        until(() -> shadowOf(audio.pool).wasPathPlayed(skillSound));
        until(() -> hud.buffs.window.isShowing() && (hud.buffs.drawn.contains(":60false") || hud.buffs.drawn.contains(":59false")));
        // Kesik from bar slot 0 on Kurt, brought beside: MP 5 more.
        server.command("bring Kurt");
        until(() -> {
            float[] kurt = combat.npc(10001);
            return kurt != null && Math.hypot(kurt[2] - combat.x, kurt[3] - combat.z) < 2;
        });
        synchronized (combat) { combat.select(10001); combat.pending = null; }
        tapSlot(0);
        until(() -> combat.state.mp == mp - 35);
        until(() -> shadowOf(audio.pool).wasPathPlayed(new File(world.getCacheDir(), "skill-sound-1.ogg").getPath()));
        // Moves Kesik to slot 5 and drops the buff's binding off the bar.
        hud.dropBinding(new int[] {0, 0, 5, 101005});
        hud.dropBinding(new int[] {0, 1, -1, 500001});
        assertEquals(101005, combat.bar[5]);
        assertEquals(0, combat.bar[0]);
        assertEquals(0, combat.bar[1]);
        // A tap on the buff in the buff panel cancels it: the server's 31 04 and 31 05 take it off.
        BuffPanel buffs = hud.buffs;
        RectF cell = buffs.cell(0);
        InViewTest.tap(buffs, cell.centerX() * buffs.scale, cell.centerY() * buffs.scale);
        until(() -> combat.effects.visible(WorldCombat.time()).isEmpty());
        until(() -> !buffs.window.isShowing());
        // The bar-edit button opens the editor; control 2 moves and Save keeps it.
        RectF edit = hud.button(-2, hud.drawHeight);
        Screens.tap(hud, edit.centerX(), edit.centerY(), 1024, hud.drawHeight);
        until(() -> hud.dialog != null);
        hud.layout.move(2, 300, 200, hud.drawHeight);
        float[] moved = hud.layout.rect(2, hud.drawHeight, hud.panelWidth);
        hud.saveLayout();
        hud.dialog.dismiss();
        until(() -> hud.dialog == null);
        // Back to the character list and into the world again: Kartal's bar and its moved control are as he left them.
        world.onBackPressed();
        KoConnection.Characters before = activity.characters;
        shadowOf(activity).receiveResult(world.getIntent(), Activity.RESULT_OK, shadowOf(world).getResultIntent());
        until(() -> activity.characters != before && activity.channel != null);
        entered.pause().stop().destroy();
        entered = Screens.enterWorld(activity);
        world = entered.get();
        until(() -> world.hud.getWidth() > 0);
        assertEquals(moved[0], world.hud.layout.rect(2, hud.drawHeight, hud.panelWidth)[0], .01);
        assertEquals(moved[1], world.hud.layout.rect(2, hud.drawHeight, hud.panelWidth)[1], .01);
        assertEquals(101005, world.combat.bar[5]);
        assertEquals(0, world.combat.bar[0]);
    }

    @Test
    public void groundSkillLandsInItsRing() {
        enter(false);
        WorldCombat combat = world.combat;
        assertEquals(500010, combat.bar[2]);
        NativeWorld.areaTarget(0, 0, 0, 0, 0, 0, 0);
        server.command("bring Kurt");
        until(() -> {
            float[] kurt = combat.npc(10001);
            return kurt != null && Math.hypot(kurt[2] - combat.x, kurt[3] - combat.z) < 2;
        });
        synchronized (combat) { combat.select(10001); }
        // Alev Yağmuru (target kind 10, radius 3) from bar slot 2: the ring round Kurt, and the skill lands there: 500 of his 800 go.
        tapSlot(2);
        until(() -> NativeWorld.areaChoice()[0] == WorldCombat.AREA_STAGE);
        float[] kurt = combat.npc(10001), ring = NativeWorld.areaChoice();
        assertEquals(kurt[2], ring[2], .01);
        assertEquals(kurt[3], ring[4], .01);
        assertEquals(3, ring[5], 0);
        until(() -> combat.targetHp == 300);
    }

    @Test
    public void hedefSelectsKurtAndSaldiriAttacksHimUntilTappedAgain() {
        enter(false);
        WorldCombat combat = world.combat;
        int mp = combat.state.mp;
        // Hedef (control 17): the nearest enemy, Kurt, is selected with nothing selected.
        tapSlot(17);
        until(() -> combat.target == 10001 && combat.targetHp == 800);
        // Saldırı (control 16): basic attacks, 40 each, no skill and no MP.
        tapSlot(16);
        until(() -> combat.targetHp > 0 && combat.targetHp <= 760);
        tapSlot(16);
        until(() -> !combat.auto);
        // An attack already under way may still land; after that, none for two attack intervals.
        pause(.5);
        int hp = combat.targetHp;
        pause(2.5);
        assertEquals(hp, combat.targetHp);
        assertEquals(mp, combat.state.mp);
    }

    @Test
    public void daggerCharacterIsRefusedArchery() {
        enter(true);
        WorldCombat combat = world.combat;
        assertEquals("Yusuf", combat.state.name);
        assertEquals(102003, combat.bar[0]);
        tapSlot(0);
        until(() -> logged("Bu skill için yay veya arbalet gerekli"));
    }
}
