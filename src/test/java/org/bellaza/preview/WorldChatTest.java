/*
 * Checks chat, announcements and the right-top info rows in the world. The test types into the
 * chat panel and clicks send, then reads the combat log's per-tab views. It also sends an announce
 * command through the server and waits for the server's packets to fill the right-top data.
 */
package org.bellaza.preview;

import static org.bellaza.preview.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

/** Chat, announcements and the right-top info in the world, against the stand-in server. */
public class WorldChatTest extends InWorldTest {
    List<String> lines(int tab) {
        // Returns only the texts of the log's view for one tab.
        return world.combat.log.view(tab).stream().map(line -> line.text).collect(Collectors.toList());
    }

    void say(String text) {
        world.hud.chatPanel.input.setText(text);
        // Sending goes through the panel's own send button, as a user tap would.
        world.hud.chatPanel.send.performClick();
    }

    @Test
    public void aSentLineComesBackOnItsChannelWithTheSecondPlayersAnswer() {
        say("Merhaba");
        // Tab 0 gets our line back and her answer, in that order.
        until(() -> lines(0).size() == 2);
        assertEquals(List.of("Kartal: Merhaba", "Ayşe: Merhaba Kartal, hoş geldin!"), lines(0));
        // The first log line, our own, carries channel 1.
        assertEquals(1, world.combat.log.lines.getFirst().channel);
    }

    @Test
    public void anEmptyLineIsNotSent() {
        say("   ");
        // The refusal lands in tab 5 without a wait, so the blank line is handled before anything
        // is sent.
        assertTrue(lines(5).get(0).contains("Mesaj boş"));
        say("selam");
        // Exactly two lines then reach tab 0, so the blank line added none.
        until(() -> lines(0).size() == 2);
        assertEquals("Kartal: selam", lines(0).get(0));
    }

    @Test
    public void anAnnouncementRunsAcrossTheTop() {
        until(() -> world.hud.chatPanel.getWidth() > 0);
        assertEquals("announced to 1 player(s)", server.command("announce Bakım on dakika sonra"));
        // The notice is done when its text matches and its window is showing.
        until(() -> world.hud.topNotice.text.equals("Bakım on dakika sonra") && world.hud.topNotice.window.isShowing());
    }

    @Test
    public void theServersPacketsFillTheRightTopRows() {
        // Two rows must have arrived before data() is read.
        until(() -> world.combat.rightTop.data().rows.size() == 2);
        RightTopInfo.Data data = world.combat.rightTop.data();
        assertTrue(data.rows.get(0).message.startsWith("Sunucu saati: "));
        assertEquals("Bronze Premium", data.rows.get(1).title);
        // The rows hold the server clock message first and the premium title second, with 5 genie
        // hours.
        assertEquals(5, data.genieHours);
    }
}
