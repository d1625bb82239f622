/*
 * Checks two parts of the monster drop list without a running world. DropGroups reads a group file
 * through an injected opener, merges repeated ids and turns group ids into rows listing their
 * members. TargetInspection sends its request through an injected byte sink, reports an error when
 * no answer comes and pages rows 40 at a time. The tick calls' last argument is the clock in
 * seconds, which drives the timeout.
 */
package org.bellaza.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The rules a monster's drop list rests on: merged chances, groups, paging and a silent server. */
public class DropRulesTest {
    /**
     * Builds drops from (id, percent) pairs; an odd-length argument throws
     * ArrayIndexOutOfBoundsException on the last i + 1.
     */
    static List<TargetInspection.Drop> drops(long... idAndPercent) {
        List<TargetInspection.Drop> list = new ArrayList<>();
        for (int i = 0; i < idAndPercent.length; i += 2) list.add(new TargetInspection.Drop(idAndPercent[i], idAndPercent[i + 1], false));
        return list;
    }

    @Test
    public void chancesMergeAsIndependentAndGroupsOpenToTheirItems() {
        DropGroups groups = new DropGroups(path -> new ByteArrayInputStream(
                "# kind\tid\titems\nN\t5001\t389010000,389014000\n".getBytes(StandardCharsets.UTF_8)));
        List<TargetInspection.Drop> merged = groups.expand(drops(5001, 20, 389010000L, 50, 389010000L, 50), 1101);
        assertEquals(389010000L, merged.get(0).id);
        // The two 50% entries for one id combine as independent chances: 1 - 0.5 * 0.5 = 0.75,
        // shown as 75.
        assertEquals(75, merged.get(0).percent, 1e-9);
        assertEquals(List.of(389010000L, 389014000L), merged.get(1).members);

        // An opener that throws leaves group 5001 as a plain row with no members.
        DropGroups none = new DropGroups(path -> { throw new FileNotFoundException(path); });
        List<TargetInspection.Drop> bare = none.expand(drops(5001, 20), 1101);
        assertEquals(5001, bare.get(0).id);
        assertTrue(bare.get(0).members.isEmpty());
    }

    @Test
    public void fortyFiveRowsMakeTwoPagesAndThreeSilentSecondsAnError() throws Exception {
        List<byte[]> sent = new ArrayList<>();
        TargetInspection inspection = new TargetInspection(sent::add);
        inspection.enabled = true;
        inspection.tick(1, -1, 21, 0, 9);
        inspection.openDrops(TargetInspection.SEARCH, 1101, 0);
        inspection.tick(1, -1, 21, 0, 10);
        // By the tick at 10, exactly one request has been sent.
        assertEquals(1, sent.size());
        inspection.tick(1, -1, 21, 0, 12.9);
        assertNull(inspection.drops);
        inspection.tick(1, -1, 21, 0, 13.1);
        // No answer by 12.9 leaves drops null; at 13.1, just over three seconds after 10, the
        // error text is set.
        assertEquals("Drop bilgisi alınamadı. Tekrar deneyebilirsin.", inspection.drops.error);

        List<TargetInspection.Drop> many = new ArrayList<>();
        for (int i = 0; i < 45; i++) many.add(new TargetInspection.Drop(389010000L + i, 1, false));
        inspection.allDrops = many;
        // 45 rows page as 40 on the first page; opening at offset 40 gives the other 5, while
        // total stays 45.
        inspection.page();
        assertEquals(40, inspection.drops.rows.size());
        inspection.openDrops(TargetInspection.SEARCH, 1101, 40);
        assertEquals(5, inspection.drops.rows.size());
        assertEquals(45, inspection.drops.total);
    }
}
