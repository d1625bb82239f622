package org.bellaza.preview;

import static org.bellaza.preview.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.RectF;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** The skill bar, its layout, buffs and skill sounds (J37) against the stand-in. */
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
        // A ground skill (target kind 10, radius 3) on Kurt puts the area ring round him.
        CombatCatalog.Skill ground = new CombatCatalog.Skill("500010 1 9 0 0 10 0 0 3 0 1 10 10 0 0 0 0 0 0 Alan".split(" "));
        try {
            synchronized (combat) {
                combat.catalog.skills.put(500010, ground);
                combat.pending = null;
                combat.nextType1 = 0;
                combat.use(500010, WorldCombat.time());
            }
        } catch (java.io.IOException lost) {
            throw new AssertionError(lost);
        } finally {
            combat.catalog.skills.remove(500010);
        }
        assertEquals(10035, NativeWorld.areaChoice()[0], 0);
        assertEquals(3, NativeWorld.areaChoice()[5], 0);
        // Moves Kesik to slot 5 and drops the buff's binding off the bar.
        hud.dropBinding(new int[] {0, 0, 5, 101005});
        hud.dropBinding(new int[] {0, 1, -1, 500001});
        assertEquals(101005, combat.bar[5]);
        assertEquals(0, combat.bar[0]);
        assertEquals(0, combat.bar[1]);
        // The bar-edit button opens the editor; control 2 moves and Save keeps it; a new HUD for Kartal has both.
        RectF edit = hud.button(-2, hud.drawHeight);
        Screens.tap(hud, edit.centerX(), edit.centerY(), 1024, hud.drawHeight);
        until(() -> hud.dialog != null);
        hud.layout.move(2, 300, 200, hud.drawHeight);
        float[] moved = hud.layout.rect(2, hud.drawHeight, hud.panelWidth);
        hud.saveLayout();
        hud.dialog.dismiss();
        until(() -> hud.dialog == null);
        CombatHud again = new CombatHud(world, combat);
        assertEquals(moved[0], again.layout.rect(2, hud.drawHeight, hud.panelWidth)[0], .01);
        assertEquals(101005, combat.bar[5]);
        // Cancels the buff: the server's 31 04 and 31 05 take it off.
        ActiveEffects.Effect buff = combat.effects.visible(WorldCombat.time()).get(0);
        hud.buffs.cancel(buff);
        until(() -> combat.effects.visible(WorldCombat.time()).isEmpty());
        until(() -> !hud.buffs.window.isShowing());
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
