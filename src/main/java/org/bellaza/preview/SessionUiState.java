/*
 * The UI-side states of one world session, kept when a dropped session is resumed: the NPC
 * services, bank, anvil, exchanges, trade, merchant, store, character lists, achievements, daily
 * quests, events and loot, plus the genie's state that combat's GenieRuntime runs. Each sends
 * through combat.sender, so through the session combat holds at send time. GameMenus makes it and
 * shares it with the HUD; the panels take its lock while their queued work runs. It also holds
 * what belongs to no single state: the notice line, the stat-point request, busy() over every
 * pending request, the whisper threads and the item sound cues.
 *
 * Stat points, little-endian:
 *   C→S 28 u8 stat (0..4) u8 amount             spend free points on a stat
 *   S→C 28 u8 result u8 stat u8 value u16 points   result 1: the stat's new value and the free points left
 */
package org.bellaza.preview;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class SessionUiState {
    static final int STAT = 0x28;

    final WorldCombat combat;
    final WorldCombat.Sender sender;
    final InfoMessages info;
    final RightExchange exchange;
    final NpcServiceState npc;
    final BankState bank;
    final NpcExchangeState crafting;
    final CapeState cape;
    final IdentityState identity;
    final AnvilState anvil;
    final AutoLoot loot;
    final TradeState trade;
    final MerchantState merchant;
    final PowerStore store;
    final CharacterState character;
    final AchievementState achievements;
    final DailyQuests dailyQuests;
    final EventState events;
    final EventMail eventMail;
    final CollectionRaceState collectionRace;
    final ZoneRankState zoneRank;
    final GenieState genie;
    String notice = "";
    /** The menus' actions, which apply the stat reset's answer; set by GameMenus. */
    GameMenus.Actions actions;
    /** Plays the sound cues; null until the world's SkillAudio is set here. */
    SkillAudio audio;
    /** A stat request awaits its reply since statSent. */
    boolean statPending;
    double statSent;
    /** Whisper threads by the other player's name, oldest first, and their unread line counts. */
    final Map<String, StringBuilder> conversations = new LinkedHashMap<>();
    final Map<String, Integer> unreadLines = new HashMap<>();

    SessionUiState(WorldCombat combat) {
        this.combat = combat;
        sender = combat.sender;
        info = combat.info;
        exchange = new RightExchange(sender); exchange.info = info;
        npc = new NpcServiceState(sender); npc.info = info; npc.itemSound = () -> cue(AudioCues.ARMOR, -1);
        bank = new BankState(sender); bank.info = info; bank.itemSound = () -> cue(AudioCues.ARMOR, -1);
        crafting = new NpcExchangeState(sender); crafting.info = info;
        cape = new CapeState(sender); cape.info = info;
        identity = new IdentityState(sender, npc); identity.info = info;
        anvil = new AnvilState(sender); anvil.info = info;
        trade = new TradeState(sender); trade.info = info;
        character = new CharacterState(sender); character.info = info;
        genie = combat.genie.genieState;
        loot = new AutoLoot(combat);
        merchant = new MerchantState(combat);
        store = new PowerStore(combat);
        achievements = new AchievementState(sender);
        dailyQuests = new DailyQuests(sender);
        events = new EventState(sender);
        eventMail = new EventMail(sender);
        collectionRace = new CollectionRaceState(sender);
        zoneRank = new ZoneRankState(sender);
    }

    void fail(String message) { notice = message; info.fail(message); }

    /** A request is awaited or unsettled somewhere, or a trade or market is open. */
    boolean busy() {
        return npc.busy() || bank.busy() || crafting.busy() || cape.busy() || identity.pending || exchange.busy()
                || anvil.busy() || trade.active() || merchant.active() || statBusy();
    }

    /** Plays a sound cue at an actor (-1 for the character itself). */
    void cue(int cue, int actor) { if (audio != null) audio.cue(cue, actor); }

    /** Equipment slots 0–13 hold nothing, as a stat reset needs. */
    static boolean normalEquipmentEmpty(WorldSession.Snapshot s) {
        for (int slot = 0; slot < 14; slot++) if (s.items[slot] != null && s.items[slot].id != 0) return false;
        return true;
    }

    /** A stat request is awaited; after 12 s without a reply it no longer holds the buttons back. */
    boolean statBusy() { return statPending && WorldCombat.time() - statSent <= 12; }

    boolean canStat(WorldSession.Snapshot s, int stat, int amount) {
        return stat >= 0 && stat < 5 && amount > 0 && s.hp > 0 && s.points >= amount && s.stats[stat] + amount <= 255;
    }

    /** Spends amount free points on a stat (0 strength .. 4 magic power). */
    void stat(WorldSession.Snapshot s, int stat, int amount, double now) throws IOException {
        if (statBusy() || !canStat(s, stat, amount)) return;
        statPending = true; statSent = now;
        try {
            sender.send(new KoConnection.Writer().u8(STAT).u8(stat).u8(amount).toByteArray());
        } catch (IOException lost) {
            statPending = false;
            throw lost;
        }
    }

    /** The reply to stat (opcode STAT, read after the opcode). */
    void statReply(KoConnection.Reader in, WorldSession.Snapshot s) throws IOException {
        int result = in.u8(), stat = in.u8(), value = in.u8(), points = in.u16();
        in.end();
        if (stat >= 5) throw new IOException("Geçersiz stat yanıtı");
        statPending = false;
        if (result != 1) { fail("Stat puanı verilemedi (" + result + ")"); return; }
        s.stats[stat] = value; s.points = points;
    }

    /** Adds a line to the thread with name: one the player wrote, or one that came in unread. */
    void whisper(String name, String text, boolean incoming) {
        synchronized (conversations) {
            String key = key(name);
            StringBuilder thread = conversations.remove(key);
            if (thread == null) thread = new StringBuilder();
            if (thread.length() > 0) thread.append('\n');
            thread.append(incoming ? key : combat.state.name).append(": ").append(text);
            conversations.put(key, thread);
            if (incoming) unreadLines.merge(key, 1, Integer::sum);
        }
    }

    /** The thread's key: an existing thread's name when it differs only in case. */
    String key(String name) {
        for (String known : conversations.keySet()) if (known.equalsIgnoreCase(name)) return known;
        return name;
    }

    void openThread(String name) {
        synchronized (conversations) {
            String key = key(name);
            conversations.putIfAbsent(key, new StringBuilder());
            unreadLines.remove(key);
        }
    }

    void closeThread(String name) {
        synchronized (conversations) { String key = key(name); conversations.remove(key); unreadLines.remove(key); }
    }

    int threadCount() { synchronized (conversations) { return conversations.size(); } }

    /** The names, the thread with the latest line first. */
    String[] threads() {
        synchronized (conversations) {
            List<String> names = new ArrayList<>(conversations.keySet());
            Collections.reverse(names);
            return names.toArray(new String[0]);
        }
    }

    int unread(String name) { synchronized (conversations) { return unreadLines.getOrDefault(key(name), 0); } }

    /** The thread's lines joined by \n; reading it counts them as read. */
    String thread(String name) {
        synchronized (conversations) {
            String key = key(name);
            unreadLines.remove(key);
            StringBuilder thread = conversations.get(key);
            return thread == null ? "" : thread.toString();
        }
    }
}
