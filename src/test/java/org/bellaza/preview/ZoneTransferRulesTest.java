/*
 * Feeds hand-built packets to ZoneTransfer and checks the notices from list, the zone and height
 * set by teleport and its IOException refusals. It then asks ZoneCatalog for the nearest gate in
 * several zones and positions. r turns a Writer's bytes into the Reader the parsers take.
 */
package org.bellaza.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
/** ZoneTransfer's refusals, its zone-change checks and the nearest gate. */
public class ZoneTransferRulesTest {
    /**
     * Wraps the written bytes in a Reader.
     */
    static KoConnection.Reader r(KoConnection.Writer w) { return new KoConnection.Reader(w.toByteArray()); }

    @Test
    public void refusalsAndNearest() throws Exception {
        ZoneTransfer t = new ZoneTransfer();
        t.list(r(new KoConnection.Writer().u8(2).u8(2).u8(30)));
        // Bytes 2, 2, 30 yield the level notice with 30. Bytes 2, 1 clear the notice, and bytes 2,
        // 3 give the refusal.
        assertEquals("Bu bölge için seviyen yeterli değil (30).", t.notice);
        t.list(r(new KoConnection.Writer().u8(2).u8(1)));
        assertEquals("", t.notice);
        t.list(r(new KoConnection.Writer().u8(2).u8(3)));
        assertEquals("Gate geçişi sunucu tarafından reddedildi.", t.notice);
        // Three list calls leave listRevision at 3.
        assertEquals(3, t.listRevision);
        WorldSession.Snapshot s = new WorldSession.Snapshot();
        // A teleport without the trailing u16 is refused with an IOException.
        try { t.teleport(r(new KoConnection.Writer().u16(21).u16(0).u16(100).u16(100).u16(0).u8(0)), s); fail(); } catch (IOException expected) { }
        // With the trailing field present, an x of 6000 is still refused.
        try { t.teleport(r(new KoConnection.Writer().u16(21).u16(0).u16(6000).u16(100).u16(0).u8(0).u16(0)), s); fail(); } catch (IOException expected) { }
        // 0xFFF6 is -10 as a signed 16-bit value; the test expects y to be -1 after it.
        t.teleport(r(new KoConnection.Writer().u16(71).u16(0).u16(13750).u16(10100).u16(0xFFF6).u8(0).u16(0)), s);
        assertEquals(71, s.zone);
        assertEquals(-1f, s.y, 0.001f);
        assertEquals(1, t.phase);
        // With phase at 1, a well-formed teleport to zone 21 is refused.
        try { t.teleport(r(new KoConnection.Writer().u16(21).u16(0).u16(100).u16(100).u16(0).u8(0).u16(0)), s); fail(); } catch (IOException expected) { }
        ZoneCatalog catalog = new ZoneCatalog(RuntimeEnvironment.getApplication());
        // Near 815, 430, gate 1 is found in zone 21 and also in zone 22 with 2.
        assertEquals(1, catalog.nearest(21, 1, 815f, 430f).index);
        assertEquals(1, catalog.nearest(22, 2, 815f, 430f).index);
        // At 818, 444.6 in zone 21, no gate is near and nearest returns null.
        assertNull(catalog.nearest(21, 1, 818f, 444.6f));
        // In zone 71 near 1375, 1010, gate 2 is found.
        assertEquals(2, catalog.nearest(71, 1, 1375f, 1010f).index);
    }
}
