/*
 * Walks through warp gates in the world. The test waits for a near gate, taps it, picks a
 * destination on the dialog's page and confirms. It then checks the zone, gold and position after
 * the transfer, and the level refusal at the next gate. page finds the dialog's Page view by a
 * depth-first search of its view tree. tapGate turns a gate's world x and z into the view
 * fractions that NpcHand.tapWorld takes.
 */
package org.bellaza.preview;

import static org.bellaza.preview.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Warp gates and the zone change against the stand-in. */
public class WarpGateTest extends InWorldTest {
    static WarpGatePanel.Page page(View view) {
        // The search returns the first Page found, depth-first, or null when no view in the tree
        // is a Page.
        if (view instanceof WarpGatePanel.Page) return (WarpGatePanel.Page) view;
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) {
                WarpGatePanel.Page found = page(group.getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    void tapGate(NpcHand hand, float gx, float gz) {
        float[] self = NativeWorld.position();
        // The player is at the centre, and 20 world units span the view. Higher z maps to a
        // smaller y fraction. For example, standing at 815, 430, the gate at 818, 435 gives x 0.5
        // + 3/20 = 0.65 and y 0.5 - 5/20 = 0.25.
        hand.tapWorld(0.5f + (gx - self[0]) / 20f, 0.5f - (gz - self[1]) / 20f);
    }

    @Test
    public void gateToRonarkAndTooLowThere() {
        NpcHand hand = new NpcHand(world);
        NpcHand.clearSkillBox(server, world.combat);
        WorldSession.Snapshot state = world.session.state;
        assertNotNull(world.warp);
        // The first gate is near, index 1 with cardKey -2, before it is tapped.
        until(() -> world.warp.near != null && world.warp.near.index == 1 && world.warp.cardKey == -2);
        long gold = state.gold;
        tapGate(hand, 818f, 435f);
        until(() -> world.warp.dialog != null);
        WarpGatePanel.Page page = page(world.warp.dialog.getWindow().getDecorView());
        assertTrue(page.rowViews.size() >= 2);
        assertEquals("Ronark Land", page.rowViews.get(0).getText().toString());
        // The second row is for a zone not loaded: OK is disabled and the terms say so.
        page.rowViews.get(1).performClick();
        assertFalse(page.ok.isEnabled());
        assertTrue(page.agreement.getText().toString().contains("Bu bölge henüz yüklü değil."));
        page.rowViews.get(0).performClick();
        // Selecting the first row again, Ronark Land, enables OK and shows its 500 Noah terms.
        assertTrue(page.ok.isEnabled());
        String terms = page.agreement.getText().toString();
        assertTrue(terms, terms.contains("500 Noah") && terms.contains("Ronark"));
        page.ok.performClick();
        // The transfer ends with zone 71, 500 Noah paid and the zone transfer back at phase 0.
        until(() -> state.zone == 71 && state.gold == gold - 500 && world.session.zoneTransfer.phase == 0);
        float[] self = NativeWorld.position();
        // The new x position is checked to 0.01.
        assertEquals(1375f, self[0], 0.01f);
        until(() -> world.warp.near != null && world.warp.near.index == 2 && world.warp.cardKey == -3);
        tapGate(hand, 1380f, 1014f);
        // The next gate, index 2, refuses with a level-30 toast.
        until(() -> "Bu bölge için seviyen yeterli değil (30).".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }
}
