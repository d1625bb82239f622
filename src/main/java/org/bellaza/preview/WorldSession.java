/*
 * The world connection of one character. enter asks the server to put the character in the world
 * and reads its state into the Snapshot; a WorldInbox then receives every later packet on its own
 * thread. The world's frame loop calls poll on the UI thread, which hands each queued packet to
 * dispatch: one switch that routes an opcode to whatever accepts it and updates the snapshot, so
 * screens read the snapshot without locks. Chat lines, notices and announcements go to the game
 * log; clock, premium, genie-hour and notice packets to the right-top info; Genie's packets (97,
 * E9 DB and E9 C2) to GenieState; the gate list (4B) and the zone change (27) to ZoneTransfer. Reconnect control
 * packets come first: a resume token is kept, a kick ends the session. resume opens a dropped
 * session again on a new connection with the kept token, sharing the old one's state and its
 * ZoneTransfer. tick runs the states' timers and publishes the right-top rows into the snapshot;
 * home asks for the town return. close ends the receive thread and the connection. Panels hand
 * their server work over as NpcWork, which the world host runs against the snapshot.
 *
 * What is in view comes as NpcScene's packets (1C 1D 0A 0B 11 33; its 1D requests go out at once)
 * and PlayerScene's (07 06 11; their layouts are in those classes): both are published into the
 * snapshot's npcs, npcMetadata and players and handed to the engine (NativeWorld.entities, players,
 * the players as npcs' 8-float records with scale 1), and emptied when INFO comes again. Target
 * health (22, CombatWire) goes to WorldCombat.health, its effects (E9 F5) and drop tables (E9 F3)
 * to target info, loot (24) to the UI's AutoLoot. Party packets (2F) go to the snapshot's PartyState
 * under WorldCombat's lock; a private chat line (channel 2) also goes to the speaker's whisper thread.
 *
 * NPC services go to the UI's NpcServiceState under the UI's lock: 25 3A 55 56 21 3B and the
 * three-byte 5B to accept, 64 and 3C to openPacket (a 64 it leaves, such as 64 02, goes on to the
 * quest states of CharacterState); tick gives up on its replies after 12 s. E9 D0 is ManualSelect's
 * list, copied into the snapshot's manualSelectPrototypes. The banks (45 8B D1) go to BankState,
 * Hemes (E9 DD/D1, peeked E9 A7, 6E 82 89 8D) to IdentityState, the cape (70) to CapeState; their
 * ticks give up on them. The Power-Up store's answers (6C) go to PowerStore, the merchant stalls'
 * (68) to MerchantState, whose tick closes a market the server leaves unanswered.
 * A trade with another player (30) goes to TradeState, whose tick cancels one that died, left the
 * zone or waited 30 s for an answer.
 * Any other 5B goes to NpcExchangeState (05 generator, 0B sewing), else to AnvilState (02); E9 AB
 * and B4 (the generator's reward list and state) to NpcExchangeState too. Their ticks end a wait
 * after 12 s. Every item the server sets by slot (INFO, 1F) is also shown to
 * NpcExchangeState.inventoryAward, so a reward landing in a used material's slot is told apart.
 * The character page's states: friends (49) and clan (3D) to CharacterState, achievements (99) to
 * AchievementState, daily quests (E9 D3) to DailyQuests, stat points (28) to the UI state, the stat
 * reset (2A) to GameMenus.actions and skill points (32) to WorldCombat.learned. Skill packets (31)
 * go to WorldCombat.magic, state changes (29) to WorldCombat.stateChange; 17 u32 maxMp u32 mp sets
 * the MP a skill left.
 *
 * Items, little-endian; IR is an item record as BankState.readItem reads it:
 *   S→C FB ... u8 n n×(u8 slot IR) u16 weight u16 maxWeight  INFO's items by slot; weights in tenths,
 *        then u8 face u32 hair u16 clan [clan≠0: str name u8 fame(1 leader) u16 cape u8 r g b]
 *        then u16 points 5×u8 bonuses 6×u8 resists u16 attack u16 defense u32 manner
 *        u32 exp u32 maxExp u32 loyalty u32 monthlyLoyalty     the character sheet's values
 *   S→C 1F u8 op u8 result [u8 n n×(u8 slot IR) u16 weight]  the answer to an item request (op 1 move,
 *        2 use, 3 remove) or an item change the server makes (4 exchange, 5 given): result 1 sets
 *        the slots and the weight; any other is a refusal, with nothing after it
 *   S→C E9 E6 ...                                            item exchange, to the UI's RightExchange
 * A notice (chat channel 7 or 17) saying "İşlem iptal edildi" refuses the exchange awaiting its answer.
 */
package org.bellaza.preview;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class WorldSession implements AutoCloseable {
    static final int ENTER = 0xFA, INFO = 0xFB, CHAT = 0x10, HOME = 0x48, ITEM = 0x1F, GROUP = 0xE9, MP = 0x17;
    /** The gate list's reply (ZoneTransfer.list) and the server's 13-byte zone change (teleport). */
    static final int WARP_LIST = 0x4B, ZONE_CHANGE = 0x27;
    /** Equipment 0-13, bag 14-41, cospre 42-50, magic-bag items 51-53, bag storage 54-89. */
    static final int ITEM_SLOTS = 90;

    final KoConnection.Channel channel;
    final Snapshot state;
    final GameLog log;
    final RightTopInfo rightTop;
    /** Gate lists and server-ordered zone moves. */
    final ZoneTransfer zoneTransfer;
    WorldInbox inbox;
    /** What resumes this session after a drop; null when it cannot be resumed. */
    ReconnectContext resume;
    /** The world host's UI states, which some packets go to; null until the host sets them. */
    SessionUiState ui;
    /** The NPCs and monsters in view, and the other players. */
    final NpcScene npcScene;
    final PlayerScene playerScene;
    /** The NPCs the server wants selected by hand. */
    final ManualSelect manualSelect;

    private WorldSession(KoConnection.Channel channel) {
        this.channel = channel;
        state = new Snapshot();
        log = new GameLog();
        rightTop = new RightTopInfo();
        zoneTransfer = new ZoneTransfer();
        npcScene = new NpcScene();
        playerScene = new PlayerScene();
        manualSelect = new ManualSelect();
    }

    /** The same world, state and log as the dropped session, on a new connection. */
    private WorldSession(KoConnection.Channel channel, WorldSession dropped) {
        this.channel = channel;
        state = dropped.state;
        log = dropped.log;
        rightTop = dropped.rightTop;
        zoneTransfer = dropped.zoneTransfer;
        resume = dropped.resume;
        ui = dropped.ui;
        npcScene = dropped.npcScene;
        playerScene = dropped.playerScene;
        manualSelect = dropped.manualSelect;
    }

    /**
     * Asks the server to resume the dropped session with its token (ReconnectContext.packet) and,
     * once it accepts (kind 1), reads the character's state again. A refusal throws Denied.
     */
    static WorldSession resume(KoConnection.Channel channel, WorldSession dropped, String mac) throws IOException {
        byte[] token = dropped.channel.token();
        if (token.length > 0) dropped.resume.token(token);
        channel.send(dropped.resume.packet(mac, false));
        long deadline = System.nanoTime() + 15_000_000_000L;
        while (true) {
            byte[] packet = channel.next(deadline, false);
            if (packet == null) throw new java.net.SocketTimeoutException("Sunucu yanıt vermedi.");
            int kind = ReconnectContext.control(packet, dropped.resume, channel);
            if (kind == 1) break;
            if (kind == 0) throw new IOException("Oturum şu an geri yüklenemiyor.");
        }
        WorldSession session = new WorldSession(channel, dropped);
        session.info(channel.reply(INFO));
        session.inbox = new WorldInbox(channel);
        return session;
    }

    /** Enters the world with the account's character of this name and reads its state. */
    static WorldSession enter(KoConnection.Channel channel, String name) throws IOException {
        channel.send(new KoConnection.Writer().u8(ENTER).string(name).toByteArray());
        KoConnection.Reader reply = channel.reply(ENTER);
        int result = reply.u8();
        reply.end();
        if (result != 0) throw new IOException("Karakter dünyaya giremedi.");
        WorldSession session = new WorldSession(channel);
        session.info(channel.reply(INFO));
        session.inbox = new WorldInbox(channel);
        return session;
    }

    /** The character's whole state: who it is, its vitals, gold, place, stats and items by slot. */
    void info(KoConnection.Reader in) throws IOException {
        Snapshot s = state;
        s.socketId = (int) in.u32();
        s.name = in.string(20);
        s.nation = in.u8();
        s.race = in.u8();
        s.classId = in.u16();
        s.level = in.u8();
        s.hp = (int) in.u32();
        s.maxHp = (int) in.u32();
        s.mp = (int) in.u32();
        s.maxMp = (int) in.u32();
        s.gold = in.u32();
        s.zone = in.u16();
        s.x = in.u16() / 10f;
        s.z = in.u16() / 10f;
        s.y = (short) in.u16() / 10f;
        for (int i = 0; i < 5; i++) s.stats[i] = in.u8();
        s.items = emptySlots();
        for (int count = in.u8(); count > 0; count--) {
            int slot = in.u8();
            if (slot >= ITEM_SLOTS) throw new IOException("Geçersiz eşya yuvası.");
            s.items[slot] = BankState.readItem(in);
            if (ui != null) synchronized (ui) { ui.crafting.inventoryAward(slot, s.items[slot]); }
        }
        s.weight = in.u16();
        s.maxWeight = in.u16();
        s.face = in.u8();
        s.hair = in.u32();
        s.appearance = clan(in);
        s.clan = s.appearance.name;
        s.points = in.u16();
        for (int i = 0; i < 5; i++) s.bonuses[i] = in.u8();
        for (int i = 0; i < 6; i++) s.resists[i] = in.u8();
        s.attack = in.u16();
        s.defense = in.u16();
        s.manner = (int) in.u32();
        s.exp = in.u32();
        s.maxExp = in.u32();
        s.loyalty = in.u32();
        s.monthlyLoyalty = in.u32();
        // The items are the server's now, so no earlier request is still awaited.
        s.inventoryBusy = false;
        in.end();
        s.phase2Sent = true;
        s.positionRevision++;
        s.inventoryRevision++;
        s.playerRevision++;
        // The server tells what is in view again after the character's state.
        npcScene.clear();
        playerScene.clear();
        npcs();
        players();
        if (ui != null) zoneSet(ui, s.zone);
    }

    /** A zone set: the event window and the zone rank follow the character's zone. */
    static void zoneSet(SessionUiState ui, int zone) {
        ui.events.zone(zone);
        ui.zoneRank.track(zone);
    }

    /**
     * INFO's clan: u16 id, and for a clan (id not 0) str name, u8 fame (1 leader), u16 cape, u8 r g b;
     * without one an empty appearance.
     */
    static ClanAppearance clan(KoConnection.Reader in) throws IOException {
        ClanAppearance clan = new ClanAppearance();
        clan.id = in.u16();
        if (clan.id == 0) return clan;
        clan.name = in.string(20);
        clan.fame = in.u8();
        clan.cape = in.u16();
        clan.r = in.u8();
        clan.g = in.u8();
        clan.b = in.u8();
        return clan;
    }

    /** Every slot holding an empty item (id 0), as callers expect of a slot with nothing in it. */
    static Item[] emptySlots() {
        Item[] items = new Item[ITEM_SLOTS];
        for (int slot = 0; slot < ITEM_SLOTS; slot++) items[slot] = new Item();
        return items;
    }

    /** Handles every packet that has arrived; a lost connection is thrown. */
    void poll() throws IOException {
        while (inbox.queuedFrames() > 0 || inbox.failure != null) {
            WorldInbox.Frame frame = inbox.next();
            if (frame == null) return;
            dispatch(frame.bytes);
        }
    }

    void dispatch(byte[] packet) throws IOException {
        if (packet.length == 0 || ReconnectContext.control(packet, resume, channel) >= 0) return;
        KoConnection.Reader reader = new KoConnection.Reader(packet);
        int opcode = reader.u8();
        switch (opcode) {
            case INFO -> info(reader);
            case CHAT -> chat(reader, WorldCombat.time());
            case 0x2F -> { if (ui != null) synchronized (ui.combat) { state.partyState.accept(reader, state); } }
            case ITEM -> item(reader);
            case PlayerScene.STATE -> { if (ui != null) synchronized (ui.combat) { ui.combat.stateChange(reader, WorldCombat.time()); } }
            case CombatWire.MAGIC -> { if (ui != null) synchronized (ui.combat) { ui.combat.magic(reader, WorldCombat.time()); } }
            case MP -> { state.maxMp = (int) reader.u32(); state.mp = (int) reader.u32(); reader.end(); }
            case GROUP -> {
                if (ui != null) synchronized (ui) { ui.identity.uiInfo(opcode, reader, state); if (ui.identity.accept(opcode, reader, state)) return; }
                if (manualSelect.accept(opcode, reader)) state.manualSelectPrototypes = manualSelect.prototypes;
                else if (ui == null || !ui.dailyQuests.accept(opcode, reader, WorldCombat.time())) group(reader);
            }
            case CharacterState.FRIENDS, CharacterState.CLAN -> {
                if (ui != null) ui.character.accept(opcode, reader, state, WorldCombat.time());
            }
            case 0x99 -> {
                if (ui != null) ui.achievements.accept(opcode, reader, state);
            }
            case SessionUiState.STAT -> {
                if (ui != null) ui.statReply(reader, state);
            }
            case GameMenus.Actions.RESET -> {
                if (ui != null && ui.actions != null) ui.actions.accept(opcode, reader);
            }
            case GameMenus.Actions.SKILL -> {
                if (ui != null) ui.combat.learned(reader);
            }
            case 0x97 -> genie(reader);
            case WARP_LIST -> zoneTransfer.list(reader);
            case ZONE_CHANGE -> zoneTransfer.teleport(reader, state);
            case 0x13, 0x71 -> rightTop.accept(opcode, reader, state);
            case 0x2E -> {
                rightTop.eventNotices(opcode, reader);
                rightTop.accept(opcode, reader, state);
            }
            case 0x1C, 0x1D, 0x0A, 0x0B, 0x33 -> {
                for (byte[] request : npcScene.accept(opcode, reader)) send(request);
                npcs();
            }
            case PlayerScene.DEAD -> {
                npcScene.accept(opcode, reader);
                npcs();
                KoConnection.Reader again = new KoConnection.Reader(packet);
                again.u8();
                playerScene.accept(opcode, again);
                players();
            }
            case PlayerScene.INOUT, PlayerScene.MOVE -> {
                playerScene.accept(opcode, reader);
                players();
            }
            case CombatWire.TARGET -> {
                if (ui != null) ui.combat.health(reader, WorldCombat.time());
            }
            case AutoLoot.LOOT -> {
                if (ui != null) synchronized (ui) {
                    ui.loot.accept(opcode, reader, state);
                }
            }
            case 0x25, 0x3A, 0x55, 0x56, 0x21, 0x3B, 0x5B -> {
                if (opcode == 0x55 && ui != null && ui.events.accept(opcode, reader, WorldCombat.time())) return;
                if (ui != null && (opcode != 0x5B || reader.remaining() == 3)) synchronized (ui) {
                    ui.npc.accept(opcode, reader, state);
                } else if (ui != null) synchronized (ui) { if (!ui.crafting.accept(opcode, reader, state)) ui.anvil.accept(opcode, reader, WorldCombat.time()); }
            }
            case BankState.NORMAL, BankState.VIP, BankState.CLAN -> { if (ui != null) synchronized (ui) { ui.bank.accept(opcode, reader, state); } }
            case 0x6E, 0x82, 0x89, 0x8D -> { if (ui != null) synchronized (ui) { ui.identity.accept(opcode, reader, state); } }
            case 0x70 -> { if (ui != null) synchronized (ui) { ui.cape.accept(opcode, reader, state); } }
            case 0x30 -> { if (ui != null) synchronized (ui) { ui.trade.accept(opcode, reader, state); } }
            case MerchantState.MERCHANT -> { if (ui != null) synchronized (ui) { ui.merchant.accept(opcode, reader, state); } }
            case 0x6A -> { if (ui != null) ui.eventMail.accept(opcode, reader); }
            case PowerStore.STORE -> { if (ui != null) ui.store.accept(opcode, reader, state); }
            case 0x5F, 0x7B, 0x92 -> { if (ui != null) ui.events.accept(opcode, reader, WorldCombat.time()); }
            case 0x80 -> { if (ui != null && !ui.zoneRank.accept(opcode, reader)) ui.events.accept(opcode, reader, WorldCombat.time()); }
            case 0x64, 0x3C -> {
                if (opcode == 0x64 && ui != null && ui.collectionRace.accept(opcode, reader, WorldCombat.time())) return;
                if (ui != null) synchronized (ui) {
                    if (!ui.npc.openPacket(opcode, reader) && opcode == CharacterState.QUESTS && reader.remaining() > 0)
                        ui.character.quest(reader);
                }
            }
            default -> {
            }
        }
    }

    /** Publishes the NPCs in view to the snapshot and the engine. */
    private void npcs() {
        state.npcs = npcScene.snapshot();
        state.npcMetadata = npcScene.metadata();
        NativeWorld.entities(state.npcs, state.npcs.length / 8);
    }

    /** Publishes the players in view to the snapshot and the engine. */
    private void players() {
        List<PlayerScene.Player> players = playerScene.players();
        float[] values = new float[players.size() * 8];
        long[] ids = new long[players.size()];
        for (int i = 0; i < ids.length; i++) {
            PlayerScene.Player player = players.get(i);
            ids[i] = player.id;
            System.arraycopy(new float[]{player.id, 0, player.x, player.z, player.y, 1, 0, 0}, 0, values, i * 8, 8);
        }
        state.players = players;
        NativeWorld.players(values, ids, ids.length);
    }

    /**
     * The answer to an item request, or an item change the server made: the slots it names take
     * the items it sends and the weight is set; a refusal shows the reason. Either answer ends the
     * wait of a move, use or remove.
     */
    void item(KoConnection.Reader in) throws IOException {
        int op = in.u8(), result = in.u8();
        Snapshot s = state;
        if (op >= 1 && op <= 3) s.inventoryBusy = false;
        if (result != 1) {
            in.end();
            if (ui != null) ui.fail(refusal(op, result));
            return;
        }
        int count = in.u8();
        int[] slots = new int[count];
        Item[] items = new Item[count];
        for (int i = 0; i < count; i++) {
            slots[i] = in.u8();
            if (slots[i] >= ITEM_SLOTS) throw new IOException("Geçersiz eşya yuvası.");
            items[i] = BankState.readItem(in);
        }
        int weight = in.u16();
        in.end();
        for (int i = 0; i < count; i++) s.items[slots[i]] = items[i];
        if (ui != null) synchronized (ui) { for (int i = 0; i < count; i++) ui.crafting.inventoryAward(slots[i], items[i]); }
        s.weight = weight;
        s.inventoryRevision++;
    }

    /** What a refused item request tells the user, by request and the server's reason. */
    static String refusal(int op, int result) {
        return switch (op) {
            case 1 -> result == 2 ? "Eşya değişti; tekrar dene"
                    : result == 3 ? "Bu eşya oraya konamaz"
                    : result == 4 ? "Bu büyülü çanta sende yok" : "Eşya taşınamadı";
            case 2 -> result == 2 ? "Eşya bulunamadı" : "Bu eşya kullanılamaz";
            case 3 -> result == 2 ? "Eşya değişti; tekrar sürükle" : "Eşya silinemedi";
            default -> "Eşya işlemi reddedildi (" + result + ")";
        };
    }

    /**
     * 97: Genie's state, hours and options to GenieState; 97 01 with sub 1/4/5/6 also to the
     * right-top info (on a copy of the reader, which throws on a bare 97 01).
     */
    void genie(KoConnection.Reader in) throws IOException {
        if (in.remaining() >= 2 && in.data[in.offset] == 1) {
            int sub = in.data[in.offset + 1] & 255;
            if (sub == 1 || sub == 4 || sub == 5 || sub == 6) {
                KoConnection.Reader copy = new KoConnection.Reader(in.data);
                copy.offset = in.offset;
                rightTop.accept(0x97, copy, state);
            }
        }
        if (ui != null) ui.genie.accept(0x97, in, state.socketId, WorldCombat.time());
    }

    /** E9 packets by their second byte: E6 is item exchange, F5 the target's effects, F3 a drop table. */
    void group(KoConnection.Reader in) throws IOException {
        if (ui != null && in.remaining() > 0 && ((in.data[in.offset] & 255) == 0xAB || (in.data[in.offset] & 255) == 0xB4)) { synchronized (ui) { ui.crafting.accept(GROUP, in, state); } return; }
        if (ui != null && (ui.events.accept(GROUP, in, WorldCombat.time()) || ui.collectionRace.accept(GROUP, in, WorldCombat.time()))) return;
        if (ui != null && in.remaining() > 0 && ((in.data[in.offset] & 255) == 0xDB || (in.data[in.offset] & 255) == 0xC2)) { ui.genie.accept(GROUP, in, state.socketId, WorldCombat.time()); return; }
        int group = in.u8();
        if (ui == null) return;
        if (group == RightExchange.HOOK) ui.exchange.accept(in);
        else if (group == TargetInspection.HOOK) ui.combat.inspection.accept(in, WorldCombat.time());
        else if (group == TargetInspection.DROP_HOOK) ui.combat.inspection.acceptDrops(in, WorldCombat.time());
    }

    /**
     * A chat line: u8 channel | u32 speaker | str speaker's name | str text. Channels 7 and 17
     * are notices; 17 runs across the top bar as an announcement, and a notice that cancels an
     * awaited item exchange refuses it. Others go to their channel with the speaker's name and
     * show as the speaker's bubble; a private line (2) also goes to the speaker's whisper thread.
     */
    void chat(KoConnection.Reader in, double now) throws IOException {
        int channel = in.u8();
        int speaker = (int) in.u32();
        String name = WireNames.display(in.string(64)), text = WireNames.display(in.string(512));
        in.end();
        if (channel == 7 || channel == 17) {
            log.serverNotice(channel == 17 ? 8 : 7, text, now);
            if (ui != null) ui.exchange.rejection(text);
        } else {
            log.add(channel, name + ": " + text);
            log.speak(speaker, text, now);
            if (channel == 2 && ui != null) ui.whisper(name, text, true);
        }
    }

    /** Runs the timers of what the session owns and publishes the right-top rows into the snapshot. */
    void tick(double now) throws IOException {
        log.flushWind(now);
        if (ui != null) ui.exchange.tick(now);
        if (ui != null) synchronized (ui) {
            ui.npc.tick(now);
            ui.crafting.tick(now);
            ui.anvil.tick(state, now);
            ui.bank.tick(now);
            ui.cape.tick(now);
            ui.identity.tick(now);
            ui.merchant.tick(state, now);
            ui.trade.tick(state, now);
        }
        if (ui != null) ui.character.tick(now);
        state.rightTop = rightTop.data();
    }

    /** Asks the server to send the character back to its town; the move comes as a zone change. */
    void home() throws IOException {
        send(new KoConnection.Writer().u8(HOME).toByteArray());
    }

    void send(byte[] packet) throws IOException {
        channel.send(packet);
    }

    /** Closes only the socket, for a session that is being discarded. */
    void closeTransport() throws IOException {
        channel.close();
    }

    @Override
    public void close() throws IOException {
        if (inbox != null) inbox.close();
        channel.close();
    }

    static final class Snapshot {
        int socketId, nation, race, classId, level, hp, maxHp, mp, maxMp, zone;
        String name = "";
        long gold;
        float x, z, y;
        /** playerRevision moves when the name, race, class or looks change. */
        int positionRevision, inventoryRevision, playerRevision;
        /** 0 for a game master. */
        int authority = 1;
        int[][] premiums = new int[0][];
        int premiumInUse, genieTime;
        /** Strength, health, dexterity, intelligence, magic; bonuses are what items add to each. */
        int[] stats = new int[5], bonuses = new int[5];
        /** Fire, ice, lightning, magic, curse and poison resistance. */
        int[] resists = new int[6];
        /** Free stat points. */
        int points;
        int attack, defense, manner;
        long exp, maxExp, loyalty, monthlyLoyalty;
        /** Carried weight and its limit, in tenths. */
        int weight, maxWeight;
        int face;
        long hair;
        /** The clan's name, "" without a clan, and how the clan shows (id 0 without one). */
        String clan = "";
        ClanAppearance appearance = new ClanAppearance();
        int clanRank, personalRank;
        /** The achievement titles in use: the one shown and the one whose bonus applies; 0 for none. */
        int coverTitle, skillTitle;
        /** Name tags by lower-case character name. */
        final Map<String, IdentityState.Tag> tags = new HashMap<>();
        Item[] items = emptySlots();
        /** An item request is waiting for the server's answer. */
        boolean inventoryBusy;
        /** True once the world has taken the character in and sent its state. */
        boolean phase2Sent;
        /** The other players in view. */
        List<PlayerScene.Player> players = Collections.emptyList();
        /** NPCs in view: 8 floats each (NpcScene.snapshot) and (id, prototype, type) triples (NpcScene.metadata). */
        float[] npcs = new float[0];
        int[] npcMetadata = new int[0];
        /** Prototypes of the NPCs that must be selected by hand (ManualSelect.prototypes). */
        Set<Integer> manualSelectPrototypes = Collections.emptySet();
        /** The party's member ids in order, and the party itself. */
        int[] party = new int[0];
        PartyState partyState = new PartyState();
        /** The right-top rows, published from the session's RightTopInfo. */
        RightTopInfo.Data rightTop = RightTopInfo.EMPTY;
    }

    /** One slot's item; a new Item is the empty slot. */
    static final class Item {
        long id;
        int count, durability;
        /** 1 rental, 3 copy, 4 sealed, 8 bound to the character. */
        int flag, rental;
        /** The unique serial (0 for none), and when the item expires in epoch seconds (0 never). */
        long unique, expiration;
        String sealedName = "";

        Item copy() {
            Item copy = new Item();
            copy.id = id;
            copy.count = count;
            copy.durability = durability;
            copy.flag = flag;
            copy.rental = rental;
            copy.unique = unique;
            copy.expiration = expiration;
            copy.sealedName = sealedName;
            return copy;
        }
    }

    /** Work a panel hands to the session side, run later against the current snapshot and UI state. */
    interface NpcWork {
        void run(Snapshot state, SessionUiState ui) throws IOException;
    }
}
