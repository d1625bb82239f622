/*
 * Unit tests for the rule classes behind the character jobs. Each test feeds packets built with
 * KoConnection.Writer, and collects any packet a class sends in a list. Time is passed in as plain
 * seconds, so waits, replays and expiries can be checked exactly without a clock. The cases cover
 * achievement sweeps and title selection, daily quest lists and progress, the quest catalog's
 * offer and held lists, and a refused letter delete.
 */
package org.bellaza.preview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

/** The rules the character jobs rest on: achievement sweeps and titles, daily quests, the quest list; and a letter's delete. */
public class CharacterRulesTest {
    /** A reader over a whole packet with its opcode already read, as WorldSession.dispatch hands it on. */
    static KoConnection.Reader in(KoConnection.Writer packet) throws IOException {
        KoConnection.Reader reader = new KoConnection.Reader(packet.toByteArray());
        // Skips the opcode byte so the reader starts at the subcommand.
        reader.u8();
        return reader;
    }

    static AchievementState achievements(List<byte[]> sent, String... rows) throws IOException {
        AchievementState state = new AchievementState(sent::add);
        // Rows are tab-separated lines joined into one text for load; packets the state sends land
        // in the given list.
        state.load(new StringReader(String.join("\n", rows)));
        return state;
    }

    static KoConnection.Writer progressReply(int first, int count) {
        KoConnection.Writer reply = new KoConnection.Writer().u8(0x99).u8(3).u16(count);
        // Answers progress for ids first through first + count − 1, each followed by the same
        // fixed fields.
        for (int id = first; id < first + count; id++) reply.u16(id).u8(4).u32(0);
        return reply;
    }

    @Test
    public void achievementSweepSendsBatchesOfNineAndGivesUpAfterEightSeconds() throws IOException {
        List<byte[]> sent = new ArrayList<>();
        String[] rows = new String[20];
        // Twenty ids make a sweep of three batches: 9, 9 and 2.
        for (int id = 1; id <= 20; id++) rows[id - 1] = id + "\t\t\t\t\t\t\tname\tdescription\tbonus\t";
        AchievementState state = achievements(sent, rows);
        state.scan(); state.pump(0);
        KoConnection.Writer first = new KoConnection.Writer().u8(0x99).u8(3).u16(9);
        for (int id = 1; id <= 9; id++) first.u16(id);
        assertArrayEquals(first.toByteArray(), sent.get(0));
        state.pump(0.1);
        assertTrue(state.accept(0x99, in(progressReply(1, 9)), null));
        state.pump(0.1);
        assertEquals("nothing while a batch waits, nor within 0.15 s of the last", 1, sent.size());
        state.pump(0.2);
        // By now the second batch (ids 10 to 18) has gone out, so this repeat reply for ids 1 to 9
        // is stale.
        state.accept(0x99, in(progressReply(1, 9)), null); // the first batch again
        state.pump(0.5);
        assertEquals("a reply to an older batch does not move the cursor", 2, sent.size());
        state.accept(0x99, in(progressReply(10, 9)), null);
        state.pump(0.5);
        assertArrayEquals(new KoConnection.Writer().u8(0x99).u8(3).u16(2).u16(19).u16(20).toByteArray(), sent.get(2));
        state.accept(0x99, in(progressReply(19, 2)), null);
        assertFalse(state.scanning);
        assertTrue(state.earned(20));

        // The request sent at 10 is still open at 17.9 and given up at 18, eight seconds after it
        // went out.
        state.scan(); state.pump(10); state.expire(17.9);
        assertTrue(state.scanning);
        state.pump(18);
        assertFalse(state.scanning);
        assertEquals("Sunucu yanıtı alınamadı. Yenile ile tekrar dene.", state.notice);
        assertEquals(4, sent.size());
        state.scan(); state.pump(18.5);
        assertEquals("a new sweep may start once the old request expired", 5, sent.size());
    }

    @Test
    public void titleSelectionNeedsAnEarnedTitleAndARefusalClearsThePendingCommand() throws IOException {
        List<byte[]> sent = new ArrayList<>();
        // Row 7 carries 3 and 10 in its second and third columns and 0 in its last; rows 8 and 9
        // end in 1. Only 7 and 8 are marked earned below.
        AchievementState state = achievements(sent, "7\t3\t10\t\t\t\t\tA\tB\tC\t0", "8\t4\t\t\t\t\t\tD\tE\tF\t1",
                "9\t5\t\t\t\t\t\tG\tH\tI\t1");
        WorldSession.Snapshot me = new WorldSession.Snapshot();
        for (int id : new int[] {7, 8}) state.accept(0x99, in(new KoConnection.Writer().u8(0x99).u8(1).u16(id)), me);
        assertFalse("skill slot needs the bonus-title flag", state.select(17, 7, 0));
        assertFalse("not earned", state.select(16, 9, 0));
        assertEquals("Bu unvan henüz açılmadı.", state.notice);
        assertTrue(sent.isEmpty());

        assertTrue(state.select(16, 7, 0));
        // Selecting 7 sends its id followed by the 3 from its second column.
        assertArrayEquals(new KoConnection.Writer().u8(0x99).u8(16).u16(7).u16(3).toByteArray(), sent.get(0));
        assertFalse("one command at a time", state.select(16, 8, 1));
        // A subcommand-18 reply ending in 0 is the refusal: it clears pending, sets the notice and
        // leaves coverTitle at 0.
        state.accept(0x99, in(new KoConnection.Writer().u8(0x99).u8(18).u16(7).u16(3).u8(0).u8(0)), me);
        assertEquals(0, state.pending);
        assertEquals("Sunucu bu unvanı kabul etmedi.", state.notice);
        assertEquals(0, me.coverTitle);

        assertTrue(state.select(17, 8, 2));
        state.accept(0x99, in(new KoConnection.Writer().u8(0x99).u8(17).u16(8).u16(9).u8(1).u8(0)), me);
        assertEquals("a reply for another title leaves the command pending", 17, state.pending);
        // Only a reply matching both 8 and 4 completes the command and sets skillTitle.
        state.accept(0x99, in(new KoConnection.Writer().u8(0x99).u8(17).u16(8).u16(4).u8(1).u8(0)), me);
        assertEquals(4, me.skillTitle);
        assertTrue(state.select(19, 0, 3));
        // Removing a title sends just the opcode and subcommand 19.
        assertArrayEquals(new byte[] {(byte) 0x99, 19}, sent.get(2));
        state.accept(0x99, in(new KoConnection.Writer().u8(0x99).u8(19).u8(1).u8(0)), me);
        assertEquals(0, me.skillTitle);
        assertEquals("Unvan kaldırıldı.", state.notice);
    }

    /** One daily quest row for a 233/211/0 list: a single goal of `required` kills of mob 100. */
    static void quest(KoConnection.Writer list, int id, int type, int required, long replayHours) {
        list.u8(id).u8(type).u8(0).u16(100).u16(required).u32(5000).u32(1);
        // The three unused goal slots are written as zeros to fill the four-goal layout.
        for (int goal = 1; goal < 4; goal++) list.u16(0).u16(0).u32(0).u32(0);
        list.u8(21).u32(replayHours).u8(1).u8(83).string("Quest " + id).u8(0);
    }

    static KoConnection.Writer daily(int sub) { return new KoConnection.Writer().u8(233).u8(211).u8(sub); }

    @Test
    public void dailyQuestsRefuseABadPacketWholeAndKeepWhatTheyHad() throws IOException {
        DailyQuests daily = new DailyQuests(packet -> { });
        // Subcommand 210 is not a daily quest packet, so accept returns false.
        assertFalse(daily.accept(233, in(new KoConnection.Writer().u8(233).u8(210)), 0));
        // Progress for quest 1 arrives at time 0 with 30 seconds, before any list; at time 5 the
        // row shows 25 left.
        daily.accept(233, in(daily(1).u16(1).u8(1).u8(0).u16(1).u16(0).u16(0).u16(0).u32(30)), 0);
        KoConnection.Writer list = daily(0).u16(1);
        quest(list, 1, 0, 2, 0);
        daily.accept(233, in(list), 5);
        DailyQuests.Row row = daily.list().get(0);
        assertEquals("progress sent before the list still applies", 0, row.status);
        assertEquals(1, row.kills[0]);
        assertEquals(25, row.seconds(5));

        KoConnection.Writer badType = daily(0).u16(2);
        quest(badType, 2, 0, 1, 0);
        quest(badType, 3, 3, 1, 0);
        KoConnection.Writer twice = daily(0).u16(2);
        quest(twice, 2, 0, 1, 0);
        quest(twice, 2, 1, 1, 0);
        KoConnection.Writer badStatus = daily(1).u16(1).u8(1).u8(3).u16(0).u16(0).u16(0).u16(0).u32(0);
        // Each bad packet fails as a whole: a type of 3, a repeated id and a status of 3. The list
        // keeps quest 1 with its one kill.
        for (KoConnection.Writer bad : List.of(badType, twice, badStatus))
            assertThrows(IOException.class, () -> daily.accept(233, in(bad), 6));
        assertEquals(List.of(1), daily.list().stream().map(r -> r.id).collect(Collectors.toList()));
        assertEquals(1, daily.list().get(0).kills[0]);

        // An empty progress list at time 7 resets quest 1 to status 2 with no kills and no time.
        daily.accept(233, in(daily(1).u16(0)), 7);
        row = daily.list().get(0);
        assertEquals("a progress list without the quest takes it back to its start", 2, row.status);
        assertEquals(0, row.kills[0]);
        assertEquals(0, row.seconds(7));
    }

    @Test
    public void aFinishedDailyQuestRepeatsWaitsOrStaysDoneByItsType() throws IOException {
        DailyQuests daily = new DailyQuests(packet -> { });
        KoConnection.Writer list = daily(0).u16(3);
        // Types 0, 1 and 2, each needing two kills; only type 1 has a replay wait, of 2 hours.
        for (int type = 0; type < 3; type++) quest(list, type + 1, type, 2, type == 1 ? 2 : 0);
        daily.accept(233, in(list), 0);
        for (int quest = 1; quest <= 3; quest++)
            for (int kill = 0; kill < 2; kill++) daily.accept(233, in(daily(2).u8(quest).u16(100)), 50);
        Map<Integer, DailyQuests.Row> rows = daily.list().stream().collect(Collectors.toMap(r -> r.id, r -> r));
        assertEquals("type 0 starts over at once", 2, rows.get(1).status);
        assertEquals(0, rows.get(1).kills[0]);
        assertEquals("type 1 waits its replay hours", 0, rows.get(2).status);
        // 2 hours is 7200 s, so quest 2 becomes ready at 50 + 7200 = 7250; a kill at 7249 is
        // ignored.
        assertEquals(7200, rows.get(2).seconds(50));
        assertEquals("type 2 is done for good", 1, rows.get(3).status);
        assertEquals(2, rows.get(3).kills[0]);

        daily.accept(233, in(daily(2).u8(2).u16(100)), 7249);
        assertEquals("no kill counts while waiting", 0, daily.list().get(1).kills[0]);
        daily.accept(233, in(daily(2).u8(2).u16(100)), 7250);
        assertEquals("then it starts over", 2, daily.list().get(1).status);
        // At 7250 the quest restarts and that same kill counts as its first.
        assertEquals(1, daily.list().get(1).kills[0]);
        daily.accept(233, in(daily(2).u8(1).u16(100)), 7250);
        daily.accept(233, in(daily(2).u8(1).u16(101)), 7250);
        assertEquals("another mob counts for nothing", 1, daily.list().get(0).kills[0]);
    }

    static QuestCatalog.Row row(int id, int level, boolean named, int[]... helpers) {
        QuestCatalog.Row row = new QuestCatalog.Row();
        row.id = id; row.level = level; row.named = named; row.title = "T" + id;
        row.helpers = helpers; row.goals = new int[0][];
        return row;
    }

    static List<Integer> ids(List<QuestCatalog.Row> rows) { return rows.stream().map(r -> r.id).collect(Collectors.toList()); }

    @Test
    public void questListOffersEligibleQuestsAndPutsReadyBeforeActive() throws Exception {
        // A wrapper with no base context makes the catalog's own asset load fail. The loop polls
        // for its error for up to 400 × 5 ms = 2 s.
        Context none = new ContextWrapper(null) { @Override public Context getApplicationContext() { return this; } };
        QuestCatalog catalog = new QuestCatalog(none);
        for (int wait = 0; wait < 400 && catalog.error.isEmpty(); wait++) Thread.sleep(5);
        assertFalse("without the asset the catalog stays unloaded", catalog.loaded);
        int[] any = {0, 0, 3, 5, 1};
        List<QuestCatalog.Row> rows = List.of(
                row(13, 3, true, new int[] {0, 1, 1, 1, 1}, new int[] {0, 4, 1, 1, 10}),
                row(10, 5, true, any), row(11, 6, true, new int[] {0, 0, 2, 5, 1}), // another nation
                row(12, 7, true, new int[] {0, 0, 1, 2, 1}), row(14, 8, true, new int[] {0, 0, 3, 5, 11}), // class, level
                row(15, 9, true), row(16, 9, false, any), row(17, 9, true, any)); // no helpers, not named
        // The rows are put in by hand so the list rules can be checked without the asset.
        catalog.rows = rows;
        catalog.index = rows.stream().collect(Collectors.toMap(r -> r.id, r -> r));
        WorldSession.Snapshot karus = new WorldSession.Snapshot();
        karus.nation = 1; karus.classId = 101; karus.level = 10;
        CharacterState character = new CharacterState(packet -> { });
        // A Karus character of class 101 at level 10 is offered only 13, 10 and 17.
        assertEquals(List.of(13, 10, 17), ids(catalog.list(character, karus, true)));

        KoConnection.Writer states = new KoConnection.Writer().u8(0x64).u8(1).u16(4);
        // Going by the expected lists, state 3 counts as ready, 1 as active and 2 as done. Id 99
        // has no catalog row.
        for (int[] quest : new int[][] {{17, 1}, {99, 1}, {10, 2}, {12, 3}}) states.u16(quest[0]).u8(quest[1]).u16(0).u16(0).u16(0).u16(0);
        character.accept(0x64, in(states), karus, 0);
        assertEquals("held quests are not offered again", List.of(13), ids(catalog.list(character, karus, true)));
        List<QuestCatalog.Row> held = catalog.list(character, karus, false);
        assertEquals("ready first, then active by id; done left out", List.of(12, 17, 99), ids(held));
        // A held quest with no catalog row is listed under a title made from its id.
        assertEquals("Quest 99", held.get(2).title);
    }

    @Test
    public void aDeleteTheServerRefusesSaysSoAndTheNextDeleteGoesOut() throws IOException {
        List<byte[]> sent = new ArrayList<>();
        EventMail mail = new EventMail(sent::add);
        mail.accept(106, in(new KoConnection.Writer().u8(106).u8(6).u8(2).u8(1).u8(1)
                .u32(7).u8(2).string1("Konu").string1("Hasan").u8(1).u32(0).u16(0).u32(0)));
        // The letter with id 7 comes from the list packet above; the first delete goes out.
        assertTrue(mail.delete(7, 0));
        mail.accept(106, in(new KoConnection.Writer().u8(106).u8(6).u8(7).u8(0)));
        assertEquals("Mektup silinemedi", mail.message);
        // The refusal has cleared the pending delete, so a second request is sent too.
        assertTrue(mail.delete(7, 1));
        assertEquals(2, sent.size());
    }
}
