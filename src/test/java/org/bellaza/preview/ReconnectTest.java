/*
 * Checks the two ways the server can cut a world session off, once the session holds a resume
 * token. After a drop, a notice appears and the session is replaced by one on a new channel for
 * the same character. The notice is then cleared and the activity keeps running. A kick finishes
 * the activity with a result intent that names login and carries the kick text, with no reconnect
 * set.
 */
package org.bellaza.preview;

import static org.bellaza.preview.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;

/** A dropped world connection resumes with its token; a kick ends the world with the server's message. */
public class ReconnectTest extends InWorldTest {
    @Before
    public void waitForTheToken() {
        // Resuming needs a non-empty token, so each test waits for one before disconnecting.
        until(() -> world.session.channel.token().length > 0);
    }

    @Test
    public void aDroppedConnectionResumesTheSameCharacter() {
        WorldSession before = world.session;
        assertEquals("dropped Kartal", server.command("drop Kartal"));
        until(() -> world.notice != null);
        until(() -> world.session != before);
        assertNotSame(before.channel, world.session.channel);
        assertEquals("Kartal", world.session.state.name);
        assertNull(world.notice);
        assertFalse(world.isFinishing());
    }

    @Test
    public void aKickEndsTheWorldWithTheMessageAndNoRetry() {
        assertEquals("kicked Kartal", server.command("kick Kartal Kurallara aykırı davranış"));
        until(world::isFinishing);
        Intent result = shadowOf(world).getResultIntent();
        assertEquals("login", result.getStringExtra("to"));
        assertEquals("Kurallara aykırı davranış", result.getStringExtra("message"));
        assertNull(world.reconnect);
        assertTrue(world.session.resume != null);
    }
}
