/*
 * Stand-in for the game server (not rebuilt): a small TCP server on 127.0.0.1 that speaks the
 * client's framed protocol (see KoConnection) and keeps a little world in memory. Every answer is
 * computed from the request and that state. It covers the login steps so far: login and takeover,
 * the server list and selection, nation, the character list, creation and deletion. In the world it
 * keeps each character's 90 item slots and answers the inventory's moves, uses and removals and the
 * item exchange of a chest. What is in view: zone 21 holds Ayşe (a second player with a clan), a
 * monster and an NPC, and a loot bundle; the players of a zone see each other come and go. Target
 * requests get the actor's health (a monster also a debuff), drop requests a prototype's drop
 * table, and the bundle's items go into the bag of whoever takes them. Beside the start stand three
 * service NPCs: Rehber Elif (a dialogue of seven choices, speech and her shop), Tüccar Hasan (shop
 * and repair) and Muhafız Kerem (two quests, each with a reward to pick); they answer opening,
 * dialogue choices, buying, selling, repairs and quest offers from the character's gold and bag.
 * Further off stand the smith Demirci (item upgrades, 5B 02), Kaos Ustası Cem (the chaotic
 * generator: its reward lists, E9 AE/AB, and runs, E9 B4 answered 5B 05 per piece) and Terzi
 * Nesrin (sewing by recipe, 5B 0B); what they use and give is answered into the bag (1F 05).
 * The character page: stat and skill points and the stat reset, friends (Kartal's friend Mehmet is
 * never online), clans (Ayşe leads Yıldızlar; a character can create one, invite, remove, leave, or
 * join on an invitation), achievement progress and titles, and the daily quests.
 * One party (2F): Ayşe (level 60 Karus priest) accepts invites and invites on "party NAME"; joins,
 * leaves, kicks and promotions reach every member, party lines (10 03) the members only. Private
 * lines (10 02) reach the named player; Ayşe answers them.
 * Trade (30): Ayşe accepts a trade, offers her earring and confirms once the player has; the
 * items and Noah then move between both records. "trade NAME" makes her ask the player.
 * Warp gates as in live/zones.json: gate 1 by Moradon's start (level 1; Ronark Land, Ardream,
 * which the client has no map for, and Karus Eslant) and gate 2 by the Ronark Land landing
 * (level 30); 33 asks a list (4B), 4B travels (27 zone change, then INFO).
 *
 * Tests run it in-process: new StandInServer(0), port(), command(line), close(). From the command
 * line it runs as a single-file program, java stubs/server/StandInServer.java [port] (default
 * 15100), prints one line when ready and reads commands from standard input (help lists them).
 *
 * Genie: starts and stops are confirmed with the account's Genie hours ("genie-refuse N" refuses
 * the next start), the options come as 100 zeros, a leader query finds no leader, and gameplay in
 * Genie's envelope (97 02) is handled as if it had come bare.
 *
 * The Power-Up store (6C): its catalogue of two categories, the account's KC and KB, and packs
 * bought with them into the bag; "store-change NAME" changes a product under an open store.
 *
 * Merchant stalls (68): Ayşe's sell stall in zone 21 (Mana İksiri for Noah, a Gümüş Yüzük for KC)
 * to look into and buy from, and each character's own market, opened, listed from the bag,
 * published into its zone's view and closed.
 *
 * Layout: the in-memory model (accounts with their characters, the server list), one daemon
 * thread per client connection whose frames go to handle(Session, opcode, Reader), and the small
 * Writer and Reader that build and parse payloads. The model is only touched under the server's
 * lock (synchronized methods); replies are sent outside it.
 *
 * Self-update: Updates, an HTTP server on 127.0.0.1 (port + 1, or a free one with port 0), serves
 * the update manifest (manifestUrl()), the delta chain between its builds and each whole APK, all
 * computed from the current build's version code (1, the installed one, until "offer N"). It
 * cannot sign the manifest, so the client refuses every update it offers.
 */
package org.bellaza.preview;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class StandInServer implements AutoCloseable {
    static final Charset TEXT = Charset.forName("windows-1254");
    static final int DEFAULT_PORT = 15100, HEAD = 0x55AA, TAIL = 0xAA55, SLOTS = 3;
    static final int CREATE = 0x02, LOGIN = 0xF3, TAKEOVER = 0xF4, SERVERS = 0xF5, SELECT = 0xF6,
            NATION = 0xF7, CHARACTERS = 0xF8, DELETE = 0xF9, ENTER = 0xFA, INFO = 0xFB, CHAT = 0x10,
            CLOCK = 0x13, PREMIUM = 0x71, GENIE = 0x97, RECONNECT = 0xE9, RESUME = 0xED, KICK = 0xF7,
            ITEM = 0x1F, EXCHANGE = 0xE6, INOUT = 0x07, NPC_REGION = 0x1C, NPC_INFO = 0x1D, TARGET = 0x22,
            LOOT = 0x24, DROPS = 0xF3, TARGET_EFFECTS = 0xF5, NPC_MOVE = 0x0B, NPC_OPEN = 0x20, NPC_TRADE = 0x21,
            NPC_SHOP = 0x25, NPC_MENU = 0x3A, NPC_REPAIR = 0x3B, NPC_DIALOGUE = 0x55, NPC_SPEECH = 0x56, QUEST = 0x64,
            MANUAL_SELECT = 0xD0, STAT = 0x28, STAT_RESET = 0x2A, SKILL = 0x32, FRIENDS = 0x49, CLAN = 0x3D,
            ACHIEVEMENT = 0x99, DAILY = 0xD3;
    /** Item requests (ITEM's first byte) and the server's own item changes. */
    static final int MOVE = 1, USE = 2, REMOVE = 3, EXCHANGED = 4, GIVEN = 5;
    /** Item results: done, the item is not where the request says, it does not go there, no such bag. */
    static final int DONE = 1, STALE = 2, MISFIT = 3, NO_BAG = 4;
    /** The notice that refuses an item exchange. */
    static final String CANCELLED = "İşlem iptal edildi";
    /** The second player, who stands in zone 21 and answers whoever talks to them. */
    static final int SECOND_ID = 9001;
    static final String SECOND = "Ayşe";
    /**
     * Ayşe, of Karus, stands 3 units east and 4 south of where characters start (positions in
     * tenths), where her stall's sign covers no other name, in the clan Yıldızlar (id 12), which she
     * leads, at full health.
     */
    static final int SECOND_X = 8180, SECOND_Z = 4260, SECOND_CLAN = 12, SECOND_HP = 1250;
    static final String SECOND_CLAN_NAME = "Yıldızlar";
    /** Zehir, the poison on the monster, as live/buff-effects.tsv lists it (a debuff). */
    static final int POISON = 500002;
    /**
     * Item slots: 0-13 equipment, 14-41 the bag, 42-50 cospre, 51-53 magic bags and 54-89 the
     * three magic bags' pages of 12.
     */
    static final int EQUIPMENT = 14, BAG = 14, BAG_SIZE = 28, COSPRE = 42, MAGIC_BAGS = 51, STORAGE = 54,
            ITEM_SLOTS = 90;
    /** Login results: accepted, wrong account or password, account open elsewhere. */
    static final int OK = 0, WRONG = 1, IN_USE = 2;
    /** Creation results, as CharacterDraft.createError names them. */
    static final int SLOT_USED = 1, NAME_TAKEN = 3, BAD_NAME = 5, BAD_RACE = 7, BAD_CLASS = 9,
            POINTS_LEFT = 10, BAD_STATS = 11;

    // ---- The in-memory model ----

    /** The items the inventory's jobs use (the rest of the table is the start kits'). */
    static final long POTION = 389_010_000L, MANA_POTION = 389_014_000L, STAFF = 113_000_001L,
            CHAIN_ARMOUR = 210_000_002L, TROUSERS = 220_000_001L, GLOVES = 240_000_001L, BOOTS = 250_000_001L,
            EARRING = 310_000_001L, RING = 320_000_001L, COSTUME = 610_001_000L, CHEST = 700_000_001L,
            MAGIC_BAG = 800_000_001L, SWORD = 111_000_001L, LEATHER_ARMOUR = 210_000_001L, BREAD = 391_010_000L;
    /**
     * The anvil's, the generator's and the tailor's items, all weightless: Keskin Kılıç at +0
     * (its +1 and +2 are the next ids), the upgrade scroll, Kaos Parçası (the generator's piece),
     * İpek Kumaş and Altın İplik (sewing materials) and Gölge Parçası (the Shadow Piece).
     */
    static final long BLADE = 111_200_000L, SCROLL = 379_221_000L, PIECE = 700_082_000L, SILK = 700_083_000L,
            THREAD = 700_084_000L, SHADOW = 700_009_000L;
    /** Bağlı Mühür, a bound seal that trade refuses (the client's countable kind 2). */
    static final long SEAL = 700_085_000L;
    /** The Power-Up store's scrolls (the rest of its products are the potions and bread above). */
    static final long EXP_SCROLL = 379_301_000L, LUCK_SCROLL = 379_302_000L;

    /**
     * What the server knows of an item: its weight in tenths, its durability when new, the slots it
     * is worn in (none for what is only carried), the class family that may wear it (0 any), whether
     * it stacks, whether using it uses one up, and for a chest its exchange type and its rewards.
     */
    record Kind(int weight, int durability, int[] slots, int family, boolean stacks, boolean usable, int exchange,
            long... rewards) {
        boolean fits(int slot, int classId) {
            return contains(slots, slot) && (family == 0 || family == StandInServer.family(classId));
        }
    }

    static final int[] CARRIED = {}, HANDS = {6, 8};
    static final Kind UNKNOWN = new Kind(0, 0, CARRIED, 0, false, false, 0);
    /** The item table, the same items as the client's live/items.tsv. */
    static final Map<Long, Kind> KINDS = Map.ofEntries(
            Map.entry(111_000_001L, new Kind(50, 5000, HANDS, 1, false, false, 0)),
            Map.entry(112_000_001L, new Kind(50, 5000, HANDS, 2, false, false, 0)),
            Map.entry(STAFF, new Kind(50, 5000, HANDS, 3, false, false, 0)),
            Map.entry(114_000_001L, new Kind(50, 5000, HANDS, 4, false, false, 0)),
            Map.entry(210_000_001L, new Kind(40, 3000, new int[] {4}, 0, false, false, 0)),
            Map.entry(CHAIN_ARMOUR, new Kind(80, 4000, new int[] {4}, 1, false, false, 0)),
            Map.entry(TROUSERS, new Kind(40, 3000, new int[] {10}, 0, false, false, 0)),
            Map.entry(230_000_001L, new Kind(40, 3000, new int[] {1}, 0, false, false, 0)),
            Map.entry(GLOVES, new Kind(20, 3000, new int[] {12}, 0, false, false, 0)),
            Map.entry(BOOTS, new Kind(20, 3000, new int[] {13}, 0, false, false, 0)),
            Map.entry(EARRING, new Kind(2, 2000, new int[] {0, 2}, 0, false, false, 0)),
            Map.entry(RING, new Kind(2, 2000, new int[] {9, 11}, 0, false, false, 0)),
            Map.entry(POTION, new Kind(1, 0, CARRIED, 0, true, true, 0)),
            Map.entry(MANA_POTION, new Kind(1, 0, CARRIED, 0, true, true, 0)),
            Map.entry(COSTUME, new Kind(10, 0, new int[] {43}, 0, false, false, 0)),
            Map.entry(CHEST, new Kind(30, 0, CARRIED, 0, false, false, 1, EARRING, RING, MANA_POTION)),
            Map.entry(MAGIC_BAG, new Kind(10, 0, new int[] {51, 52, 53}, 0, false, false, 0)),
            Map.entry(BLADE, new Kind(0, 5000, HANDS, 1, false, false, 0)),
            Map.entry(BLADE + 1, new Kind(0, 5000, HANDS, 1, false, false, 0)),
            Map.entry(BLADE + 2, new Kind(0, 5000, HANDS, 1, false, false, 0)),
            Map.entry(SCROLL, new Kind(0, 0, CARRIED, 0, false, false, 0)),
            Map.entry(PIECE, new Kind(0, 0, CARRIED, 0, true, false, 0)),
            Map.entry(SILK, new Kind(0, 0, CARRIED, 0, true, false, 0)),
            Map.entry(THREAD, new Kind(0, 0, CARRIED, 0, true, false, 0)),
            Map.entry(SHADOW, new Kind(0, 0, CARRIED, 0, true, false, 0)),
            Map.entry(BREAD, new Kind(1, 0, CARRIED, 0, true, false, 0)),
            Map.entry(SEAL, new Kind(0, 0, CARRIED, 0, false, false, 0)),
            Map.entry(EXP_SCROLL, new Kind(0, 0, CARRIED, 0, true, false, 0)),
            Map.entry(LUCK_SCROLL, new Kind(0, 0, CARRIED, 0, true, false, 0)));

    static Kind kind(long id) {
        return KINDS.getOrDefault(id, UNKNOWN);
    }

    /** One slot's item: what it is, how many (1 for what does not stack) and its durability. */
    static final class Item {
        final long id;
        int count, durability;

        Item(long id, int count) {
            this.id = id;
            this.count = count;
            durability = kind(id).durability();
        }
    }

    /** One login with its nation (0 = none yet) and three character slots (null = empty). */
    static final class Account {
        final String name, password, deleteCode;
        int nation;
        final CharacterRecord[] slots = new CharacterRecord[SLOTS];
        /** The live connection logged into this account, or null. */
        Session session;
        /** Premium type to hours left, the active one, and the genie's hours. */
        final Map<Integer, Integer> premiums = new LinkedHashMap<>(Map.of(3, 24));
        int activePremium = 3, genieHours = 5;
        /** Knight Cash and Knight Bonus, the Power-Up store's money. */
        long kc = 1000, kb = 300;
        /** The resume token last issued to this account's world session, and its character. */
        byte[] token = new byte[0];
        CharacterRecord hero;

        Account(String name, String password, String deleteCode, int nation) {
            this.name = name;
            this.password = password;
            this.deleteCode = deleteCode;
            this.nation = nation;
        }

        boolean hasCharacters() {
            for (CharacterRecord slot : slots) if (slot != null) return true;
            return false;
        }
    }

    /**
     * One character; stats are STR STA DEX INT MAG, items its item slots (null = empty), made from
     * its equipment by slot (0 = empty). The world values change as it plays; position is in tenths
     * of a world unit.
     */
    static final class CharacterRecord {
        /** Name, race, class and looks change through the identity services (Hemes). */
        String name;
        int race, classId, face;
        long hair;
        final int[] stats;
        final Item[] items = new Item[ITEM_SLOTS];
        int level = 1, zone = 21, x = 8150, z = 4300, y = 0;
        long gold = 1000;
        /** The bank (192 slots, Noah), the VIP bank (48 slots, key expiry in epoch s, password "" for none). */
        final Item[] bank = new Item[192], vip = new Item[48];
        long bankGold, vipExpires;
        String vipPassword = "";
        /** The clan (null for none). */
        Clan clan;

        /** The fame in the clan: 1 leader, 2 assistant, 0 a member or none. */
        int fame() {
            int[] member = clan == null ? null : clan.members.get(name);
            return member == null ? 0 : member[0];
        }

        boolean vipActive() {
            return vipExpires > System.currentTimeMillis() / 1000;
        }

        /** Quest states by quest id (1 active, 2 done), and the reward picked for each quest taken. */
        final Map<Integer, Integer> quests = new LinkedHashMap<>(), questRewards = new LinkedHashMap<>();
        /** Kill counts by quest id, four goals each (none for a quest without kills). */
        final Map<Integer, int[]> questKills = new LinkedHashMap<>();
        /** Free stat points, and the skill points: [0] free, [5]-[8] spent in the four trees. */
        int points;
        int[] skills = new int[9];
        /** Friends' names in the order added. */
        final List<String> friends = new ArrayList<>();
        /** Achievement progress by id: {status (4 or 5 earned), count}; the titles in use (0 none). */
        final Map<Integer, long[]> achievements = new LinkedHashMap<>();
        int coverTitle, skillTitle;
        /** Daily quest progress by quest id: {status (0 open, 1 done, 2 active), 4 kills, seconds left}. */
        final Map<Integer, int[]> daily = new LinkedHashMap<>();

        int maxHp() {
            return 100 + stats[1] * 5 + level * 10;
        }

        int maxMp() {
            return 50 + Math.max(stats[3], stats[4]) * 5 + level * 5;
        }

        /** What it can carry, in tenths: 5 a point of strength or a level. */
        int maxWeight() {
            return (stats[0] + level) * 50;
        }

        /** What it carries, in tenths: everything in its slots. */
        int weight() {
            int weight = 0;
            for (Item item : items) if (item != null) weight += kind(item.id).weight() * item.count;
            return weight;
        }

        CharacterRecord(String name, int race, int classId, int face, long hair, int[] stats, long[] equipment) {
            this.name = name;
            this.race = race;
            this.classId = classId;
            this.face = face;
            this.hair = hair;
            this.stats = stats;
            for (int slot = 0; slot < equipment.length; slot++)
                if (equipment[slot] != 0) items[slot] = new Item(equipment[slot], 1);
        }

        /** The ids worn in slots 0-13, 0 where nothing is. */
        long[] equipment() {
            long[] ids = new long[EQUIPMENT];
            for (int slot = 0; slot < EQUIPMENT; slot++) ids[slot] = items[slot] == null ? 0 : items[slot].id;
            return ids;
        }

        /** The first empty bag slot other than except, or -1 when the bag is full. */
        int freeBagSlot(int except) {
            for (int slot = BAG; slot < BAG + BAG_SIZE; slot++) if (slot != except && items[slot] == null) return slot;
            return -1;
        }
    }

    /**
     * A clan: its id, grade, name, cape and colours, its bank (192 slots and Noah), and its members
     * by name with {fame (1 leader, 2 assistant, 0 member), level, class}.
     */
    static final class Clan {
        final int id, grade;
        String name;
        int cape, r, g, b;
        final Item[] bank = new Item[192];
        long gold;
        final Map<String, int[]> members = new LinkedHashMap<>();

        Clan(int id, String name) {
            this(id, name, 1);
        }

        Clan(int id, String name, int grade) {
            this.id = id;
            this.name = name;
            this.grade = grade;
        }
    }

    /**
     * A monster (group 1) or an NPC (group 2) in a zone: its actor id (10000-50000), prototype,
     * place in tenths (where it stands now; home is where it stood first) and health.
     */
    static final class Npc {
        final int id, proto, group, zone, homeX, homeZ, maxHp;
        int x, z, hp;

        Npc(int id, int proto, int group, int zone, int x, int z, int maxHp, int hp) {
            this.id = id;
            this.proto = proto;
            this.group = group;
            this.zone = zone;
            this.x = homeX = x;
            this.z = homeZ = z;
            this.maxHp = maxHp;
            this.hp = hp;
        }
    }

    /** Loot lying in a zone, at a place in tenths: 12 slots of item and count, item 0 where empty. */
    static final class Bundle {
        final long id;
        final int zone, x, z, y;
        final long[] items = new long[12];
        final int[] counts = new int[12];

        Bundle(long id, int zone, int x, int z, int y) {
            this.id = id;
            this.zone = zone;
            this.x = x;
            this.z = z;
            this.y = y;
        }

        boolean empty() {
            for (long item : items) if (item != 0) return false;
            return true;
        }
    }

    /**
     * Drop tables by prototype: {item or group id, rate in 1/100 %}; ids below 100000000 are groups
     * (live/drop-groups.tsv). Kurt (1101) drops potions, a group of them and leather armour; every
     * other prototype has no table.
     */
    static final Map<Integer, long[][]> DROP_TABLES = Map.of(1101,
            new long[][] {{POTION, 3000}, {5001, 1500}, {210_000_001L, 500}});
    /** How far from a bundle a character can still open it, in tenths. */
    static final int LOOT_REACH = 45;

    /**
     * The service NPCs by prototype, as the client's live/ui/npc/npcs.json lists them: the guide
     * Rehber Elif, the merchant Tüccar Hasan and the guard Muhafız Kerem, who gives quests and is the
     * NPC to select by hand (E9 D0). Names by prototype as live/npc-names.tsv gives them.
     */
    static final int GUIDE = 13010, MERCHANT = 14320, GUARD = 14330;
    /** The banker (role 31), the cape seller (clan capes, dialogue) and Hemes (identity services). */
    static final int BANKER = 12050, CAPE_NPC = 14204, HEMES = 29999;
    static final int NORMAL_BANK = 0x45, VIP_BANK = 0x8B, CLAN_BANK = 0xD1, CAPE = 0x70, RENAME = 0x6E,
            NATION_CHANGE = 0x82, LOOKS = 0x8D, MAKEUP = 0x89, IDENTITY_OPEN = 0xDD, IDENTITY_TAG = 0xD1;
    static final long VIP_KEY = 800_442_000L, BANK_GOLD = 900_000_000L;
    static final int VIP_KEY_DAYS = 7, CAPE_HEADER = 1200;
    static final int[] CAPE_CHOICES = {1201};
    /** What a clan cape costs in Noah (catalog.json's capes): 1-6 1000, 7 five million. */
    static final Map<Integer, Long> CAPE_PRICES = Map.of(1, 1000L, 2, 1000L, 3, 1000L, 4, 1000L, 5, 1000L, 6, 1000L,
            7, 5_000_000L);
    /**
     * The blacksmith Demirci (role 24: the client's own upgrade menu, then 5B 02), Kaos Ustası Cem
     * (the chaotic generator: open answers 5B 04) and Terzi Nesrin (sewing, role 174: open answers a
     * dialogue with flag 18).
     */
    static final int SMITH = 14301, GENERATOR = 19001, TAILOR = 31402, SEWING_FLAG = 18;
    static final Map<Integer, String> NPC_NAMES = Map.ofEntries(Map.entry(GUIDE, "Rehber Elif"),
            Map.entry(MERCHANT, "Tüccar Hasan"), Map.entry(GUARD, "Muhafız Kerem"), Map.entry(14301, "Demirci"),
            Map.entry(1101, "Kurt"), Map.entry(BANKER, "Depocu"), Map.entry(CAPE_NPC, "Pelerinci Nermin"),
            Map.entry(HEMES, "Hemes"), Map.entry(GENERATOR, "Kaos Ustası Cem"), Map.entry(TAILOR, "Terzi Nesrin"));
    /** How far from an NPC a character can still use it, in tenths (4 units, as NpcPanel allows). */
    static final int NPC_REACH = 40;
    /** Trade groups by their lines of items, as npcs.json's shops: the merchant's and the guide's. */
    static final long MERCHANT_SHOP = 253_000, GUIDE_SHOP = 254_000;
    static final Map<Long, long[][]> SHOPS = Map.of(
            MERCHANT_SHOP, new long[][] {{POTION, MANA_POTION, SWORD, LEATHER_ARMOUR}},
            GUIDE_SHOP, new long[][] {{POTION, BREAD}});
    /** What the shops ask in Noah (npcs.json's prices). */
    static final Map<Long, Long> BUY_PRICES = Map.of(POTION, 60L, MANA_POTION, 90L, BREAD, 12L, SWORD, 1200L,
            LEATHER_ARMOUR, 600L);
    /** The base of what an NPC pays for an item, a sixth of it (live/npc-trade-prices.bin). */
    static final Map<Long, Long> SELL_BASES = Map.ofEntries(Map.entry(SWORD, 1200L), Map.entry(112_000_001L, 1200L),
            Map.entry(STAFF, 1200L), Map.entry(114_000_001L, 1200L), Map.entry(LEATHER_ARMOUR, 600L),
            Map.entry(CHAIN_ARMOUR, 900L), Map.entry(TROUSERS, 600L), Map.entry(230_000_001L, 600L), Map.entry(GLOVES, 600L),
            Map.entry(BOOTS, 600L), Map.entry(EARRING, 1800L), Map.entry(RING, 1800L), Map.entry(POTION, 60L),
            Map.entry(MANA_POTION, 90L), Map.entry(BREAD, 12L), Map.entry(COSTUME, 600L), Map.entry(CHEST, 60L),
            Map.entry(MAGIC_BAG, 600L));
    static final long MAX_GOLD = 2_100_000_000L;
    /** Why a trade is refused (21 00 u8 reason), as InfoMessages.tradeError words them. */
    static final int TRADE_NPC = 1, TRADE_ITEM = 2, TRADE_GOLD = 3, TRADE_ROOM = 4;
    /**
     * Dialogue text ids (npcs.json's talk for headers and speech, menu for choices). The guide's
     * seven choices: talk (speech), her shop, then five answered with speech.
     */
    static final int GUIDE_HEADER = 1000, GUARD_HEADER = 1100, GUARD_LIST = 1102, QUEST_REFUSED = 1113,
            PICK_A_REWARD = 1114;
    static final int[] GUIDE_CHOICES = {1001, 1002, 1003, 1004, 1005, 1006, 1007}, GUARD_CHOICES = {1101},
            QUEST_CHOICES = {1111, 1112};
    static final int[][] GUIDE_SPEECH = {{2001, 2002}, {}, {2003}, {2004}, {2005}, {2006}, {2007}};
    /** The dialogue flag under which a choice carries the picked reward. */
    static final int REWARD_FLAG = 5;

    /** A quest of the guard: its id, the helper id the quest list asks with, its text and its rewards (item, count). */
    record Quest(int id, int helper, int header, long... rewards) {
    }

    static final List<Quest> QUESTS = List.of(
            new Quest(501, 5011, 1110, POTION, 10, MANA_POTION, 10, RING, 1),
            new Quest(502, 5021, 1120, EARRING, 1, POTION, 5));

    /** Kartal's friend who is never online; a clan costs this much Noah. */
    static final String OFFLINE_FRIEND = "Mehmet";
    static final long CLAN_PRICE = 500;
    /** Titles by achievement id (live/achievements.tsv); only those in BONUS_TITLES give their bonus. */
    static final Map<Integer, Integer> TITLES = Map.of(1, 11, 2, 12, 3, 13);
    static final Set<Integer> BONUS_TITLES = Set.of(2);

    /**
     * A daily quest: id, type (0 repeatable, 1 timed, 2 once), kill type (0 solo, 1 party, 2 both),
     * four goals of {mob, required, reward item, reward count}, zone, hours before a timed one
     * comes back, level range and name.
     */
    record Daily(int id, int type, int killType, long[][] goals, int zone, int replay, int min, int max, String name) {
    }

    static final List<Daily> DAILIES = List.of(
            new Daily(1, 0, 0, new long[][] {{1101, 5, POTION, 5}, {0, 0, MANA_POTION, 3}, {0, 0, 0, 0}, {0, 0, 0, 0}},
                    21, 0, 1, 60, "Kurt Temizliği"),
            new Daily(2, 1, 2, new long[][] {{1101, 10, RING, 1}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}},
                    21, 24, 1, 83, "Köy Nöbeti"));

    /** One entry of the server list; users below 0 means full. */
    record GameServer(String name, int groupId, int serverId, int users) {
    }

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final List<GameServer> servers = new ArrayList<>();
    private final Set<Session> sessions = new LinkedHashSet<>();
    /** The monsters and NPCs by actor id, and the loot bundles by id. */
    private final Map<Integer, Npc> npcs = new LinkedHashMap<>();
    private final Map<Long, Bundle> bundles = new LinkedHashMap<>();
    /** The clans by id; new ones take ids from nextClan. */
    private final Map<Integer, Clan> clans = new LinkedHashMap<>();
    private int nextClan = 100;
    /** Whether Ayşe has left zone 21's view (the console's "away"; "back" brings her again). */
    private boolean secondAway;
    /** The NPC last brought beside a player (the console's "bring"); NPCs answer nothing while npcsSilent. */
    private int beside = 10003;
    private boolean npcsSilent;
    private final java.security.SecureRandom random = new java.security.SecureRandom();

    private final ServerSocket listener;
    private final Thread acceptor;
    private boolean closed;
    private int connectionCount;
    private final Updates updates;

    /** Listens on 127.0.0.1:port (0 picks a free port) and starts accepting at once. */
    public StandInServer(int port) throws IOException {
        seed();
        updates = new Updates(port == 0 ? 0 : port + 1);
        listener = new ServerSocket();
        listener.setReuseAddress(true);
        listener.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        acceptor = new Thread(this::acceptLoop, "stand-in-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** The starting world: two accounts and three servers. */
    private void seed() {
        Account demo = new Account("demo", "demo123", "1234", 1);
        demo.slots[0] = new CharacterRecord("Kartal", 1, 101, 1, 2, new int[] {75, 65, 60, 50, 50}, startItems(101));
        kit(demo.slots[0]);
        page(demo.slots[0]);
        demo.slots[1] = new CharacterRecord("Yusuf", 2, 102, 2, 1, new int[] {60, 60, 80, 50, 50}, startItems(102));
        accounts.put(demo.name, demo);
        Account fresh = new Account("yeni", "yeni123", "1234", 0);
        accounts.put(fresh.name, fresh);
        servers.add(new GameServer("Zeus 1", 1, 1, 120));
        servers.add(new GameServer("Zeus 2", 1, 2, -1));
        servers.add(new GameServer("Ares 1", 2, 1, 40));
        // Zone 21 around the start (815.0, 430.0): Kurt, a wounded monster, to the north-east, the
        // smith Demirci to the north-west, and a bundle of a ring and three mana potions 2 units west.
        npcs.put(10001, new Npc(10001, 1101, 1, 21, 8200, 4340, 1000, 800));
        npcs.put(10002, new Npc(10002, 14301, 2, 21, 8120, 4360, 5000, 5000));
        // Beside the start: the guide nearest (1.8 units), the merchant and the guard 3.2 units away.
        npcs.put(10003, new Npc(10003, GUIDE, 2, 21, 8140, 4315, 5000, 5000));
        npcs.put(10004, new Npc(10004, MERCHANT, 2, 21, 8175, 4320, 5000, 5000));
        npcs.put(10005, new Npc(10005, GUARD, 2, 21, 8125, 4320, 5000, 5000));
        // Further away, until "bring" fetches them: the banker, the cape seller and Hemes (identity).
        npcs.put(10006, new Npc(10006, BANKER, 2, 21, 8350, 4500, 5000, 5000));
        npcs.put(10007, new Npc(10007, CAPE_NPC, 2, 21, 8380, 4500, 5000, 5000));
        npcs.put(10008, new Npc(10008, HEMES, 2, 21, 8410, 4500, 5000, 5000));
        // Also away: Kaos Ustası Cem (the generator) and Terzi Nesrin (sewing); the smith is 10002.
        npcs.put(10011, new Npc(10011, GENERATOR, 2, 21, 8230, 4240, 5000, 5000));
        npcs.put(10012, new Npc(10012, TAILOR, 2, 21, 8070, 4240, 5000, 5000));
        bankWorld(demo);
        craftWorld(demo.slots[0]);
        Bundle bundle = new Bundle(70001, 21, 8130, 4300, 0);
        bundle.items[0] = RING;
        bundle.counts[0] = 1;
        bundle.items[1] = MANA_POTION;
        bundle.counts[1] = 3;
        bundles.put(bundle.id, bundle);
    }

    /**
     * Kartal's character page: 30 free stat points and 3 skill points (a point for each of a level
     * 1 Warrior's three trees), his friend Mehmet (who is not playing), quest 503 active (3 of 8 kills) and 504 ready to hand in, achievements 1 and 2
     * earned (3 under way) and both daily quests. Ayşe leads the clan Yıldızlar.
     */
    private void page(CharacterRecord hero) {
        hero.points = 30;
        hero.skills[0] = 3;
        hero.friends.add(OFFLINE_FRIEND);
        hero.quests.put(503, 1);
        hero.questKills.put(503, new int[] {3, 0, 0, 0});
        hero.quests.put(504, 3);
        hero.questKills.put(504, new int[] {2, 0, 0, 0});
        hero.achievements.put(1, new long[] {4, 1});
        hero.achievements.put(2, new long[] {5, 10});
        hero.achievements.put(3, new long[] {1, 4});
        hero.daily.put(1, new int[] {2, 2, 0, 0, 0, 0});
        hero.daily.put(2, new int[] {0, 0, 0, 0, 0, 0});
        Clan stars = new Clan(SECOND_CLAN, SECOND_CLAN_NAME, 3);
        stars.members.put(SECOND, new int[] {1, 30, 102});
        clans.put(stars.id, stars);
    }

    /** Races open to a nation: 1 Karus, 2 El Morad; none without a nation. */
    static int[] races(int nation) {
        return switch (nation) {
            case 1 -> new int[] {1, 2, 3, 4};
            case 2 -> new int[] {11, 12, 13};
            default -> new int[0];
        };
    }

    /** Classes open to a race. */
    static int[] classes(int race) {
        return switch (race) {
            case 1 -> new int[] {101};
            case 2 -> new int[] {102, 104};
            case 3 -> new int[] {103};
            case 4 -> new int[] {103, 104};
            case 11 -> new int[] {201};
            case 12, 13 -> new int[] {201, 202, 203, 204};
            default -> new int[0];
        };
    }

    /** Class family from the last two digits: 1 warrior, 2 rogue, 3 mage, 4 priest. */
    static int family(int classId) {
        int rest = classId % 100;
        if (rest == 1 || rest == 5 || rest == 6) return 1;
        if (rest == 2 || rest == 7 || rest == 8) return 2;
        if (rest == 3 || rest == 9 || rest == 10) return 3;
        return 4;
    }

    /** Base stats (STR STA DEX INT MAG) of a class; a new character adds 10 points on top. */
    static int[] baseStats(int classId) {
        return switch (family(classId)) {
            case 1 -> new int[] {65, 65, 60, 50, 50};
            case 2 -> new int[] {60, 60, 70, 50, 50};
            default -> new int[] {50, 60, 60, 70, 50};
        };
    }

    /** A new character's kit by equipment slot: its family's weapon in the right hand, then armour. */
    static long[] startItems(int classId) {
        long[] slots = new long[EQUIPMENT];
        slots[6] = 110_000_000L + family(classId) * 1_000_000L + 1;
        slots[4] = 210_000_001L;
        slots[10] = 220_000_001L;
        slots[1] = 230_000_001L;
        return slots;
    }

    /**
     * What Kartal carries besides his equipment: five potions, a chain armour, a Mage staff, a
     * chest and a Bağlı Mühür (which trade refuses) in the bag, a costume worn, and a magic bag with gloves and boots in its first page. His
     * sword is worn down to 1500 of 5000, and he has 2000 Noah.
     */
    static void kit(CharacterRecord hero) {
        hero.items[BAG] = new Item(POTION, 5);
        hero.items[BAG + 1] = new Item(CHAIN_ARMOUR, 1);
        hero.items[BAG + 2] = new Item(STAFF, 1);
        hero.items[BAG + 3] = new Item(CHEST, 1);
        hero.items[BAG + 15] = new Item(SEAL, 1);
        hero.items[43] = new Item(COSTUME, 1);
        hero.items[MAGIC_BAGS] = new Item(MAGIC_BAG, 1);
        hero.items[6].durability = 1500;
        hero.gold = 2000;
        hero.items[STORAGE] = new Item(GLOVES, 1);
        hero.items[STORAGE + 1] = new Item(BOOTS, 1);
    }

    static boolean contains(int[] values, int value) {
        for (int item : values) if (item == value) return true;
        return false;
    }

    static boolean contains(long[] values, long value) {
        for (long item : values) if (item == value) return true;
        return false;
    }

    // ---- Connections ----

    /** One client connection; send may be called from any thread. */
    final class Session {
        final int id;
        final Socket socket;
        private final OutputStream output;
        /** Guarded by the server's lock. */
        Account account;
        int serverIndex = -1;
        /** The NPC the character opened last (0 for none). */
        int npc;
        /** The character in the world, or null before entering. */
        CharacterRecord hero;
        /** The VIP bank is open (its password entered), and it was opened without the banker. */
        boolean vipOpen, vipRemote;
        /** A clan invitation waiting for the answer, and the inviting player's id. */
        Clan invitation;
        int inviter;

        Session(int id, Socket socket) throws IOException {
            this.id = id;
            this.socket = socket;
            output = socket.getOutputStream();
        }

        /** Frames a payload and writes it. */
        synchronized void send(Writer payload) throws IOException {
            byte[] body = payload.toByteArray();
            output.write(new Writer().u16(HEAD).u16(body.length).bytes(body).u16(TAIL).toByteArray());
            output.flush();
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    public int port() {
        return listener.getLocalPort();
    }

    private void acceptLoop() {
        while (true) {
            Socket socket;
            try {
                socket = listener.accept();
            } catch (IOException problem) {
                return; // The listener was closed.
            }
            try {
                socket.setTcpNoDelay(true);
                Session session;
                synchronized (this) {
                    if (closed) {
                        socket.close();
                        return;
                    }
                    session = new Session(++connectionCount, socket);
                    sessions.add(session);
                }
                Thread thread = new Thread(() -> serve(session), "stand-in-client-" + session.id);
                thread.setDaemon(true);
                thread.start();
            } catch (IOException problem) {
                closeQuietly(socket);
            }
        }
    }

    /** Reads frames until the client leaves or sends something malformed, then frees its account. */
    private void serve(Session session) {
        try (Socket socket = session.socket) {
            DataInputStream input = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            while (true) {
                byte[] payload = readFrame(input);
                if (payload == null) return;
                Reader reader = new Reader(payload);
                handle(session, reader.u8(), reader);
            }
        } catch (IOException gone) {
            // Disconnected, closed by takeover or shutdown, or malformed: the connection just ends.
        } catch (RuntimeException bug) {
            System.err.println("stand-in: client " + session.id + ": " + bug);
        } finally {
            release(session);
        }
    }

    /** The next frame's payload, or null when the client closed between frames. */
    static byte[] readFrame(DataInputStream input) throws IOException {
        int first = input.read();
        if (first < 0) return null;
        int head = first | input.readUnsignedByte() << 8;
        int length = input.readUnsignedByte() | input.readUnsignedByte() << 8;
        if (head != HEAD) throw new IOException("bad frame head");
        if (length == 0) throw new IOException("empty payload");
        byte[] payload = new byte[length];
        input.readFully(payload);
        if ((input.readUnsignedByte() | input.readUnsignedByte() << 8) != TAIL) throw new IOException("bad frame tail");
        return payload;
    }

    /** Frees the connection's account; the players in its character's zone see the character go (07 02). */
    private void release(Session session) {
        List<Session> others;
        synchronized (this) {
            others = session.hero == null ? List.of() : neighbours(session);
            sessions.remove(session);
            markets.remove(session.id);
            trades.remove(session);
            if (session.account != null && session.account.session == session) session.account.session = null;
            session.account = null;
        }
        Writer leave = new Writer().u8(INOUT).u8(2).u32(session.id);
        for (Session other : others) sendQuietly(other, leave);
        partyLeave(session.id);
    }

    /** Sends to another player's connection; a lost one ends by itself. */
    private static void sendQuietly(Session session, Writer payload) {
        try {
            session.send(payload);
        } catch (IOException lost) {
            // That connection's own thread notices and releases it.
        }
    }

    // ---- Requests ----

    /**
     * One request. Each case parses the rest of the payload, updates the model under the lock and
     * sends the reply. A short or overlong payload, or a request that needs a login made without
     * one, throws and closes the connection. Unknown opcodes are ignored.
     */
    private void handle(Session session, int opcode, Reader in) throws IOException {
        switch (opcode) {
            case RECONNECT -> {
                if (in.peek() == 0xC2) { genieLeader(session, in); return; }
                if (in.peek() == IDENTITY_OPEN || in.peek() == IDENTITY_TAG) {
                    for (Writer reply : identity(session, opcode, in)) session.send(reply);
                    return;
                }
                int group = in.u8();
                if (group == EXCHANGE) {
                    for (Writer reply : exchange(session, in)) session.send(reply);
                    return;
                }
                if (group == DAILY) {
                    if (in.u8() != 1) return;
                    in.end();
                    for (Writer reply : daily(session)) session.send(reply);
                    return;
                }
                if (group == DROPS) {
                    if (in.u8() != 0) return;
                    int mode = in.u8();
                    long value = in.u32();
                    in.end();
                    session.send(drops(session, mode, value));
                    return;
                }
                if (group == PREVIEW || group == CONVERT) {
                    for (Writer reply : generator(session, group, in)) session.send(reply);
                    return;
                }
                if (group == RACE) { raceGroup(session, in); return; }
                if (group != RESUME || in.u8() != 2) return;
                in.str();
                String account = in.str();
                byte[] secret = in.bytes(in.u16());
                in.u8();
                byte[] token = in.bytes(in.u16());
                in.end();
                List<Writer> replies = resume(session, account, secret, token);
                for (Writer reply : replies) session.send(reply);
                if (replies.size() == 1) throw new IOException("stale resume token");
                arrive(session);
            }
            case LOGIN -> session.send(login(session, in.str(), in.str(), false, in));
            case TAKEOVER -> session.send(login(session, in.str(), in.str(), true, in));
            case SERVERS -> {
                in.end();
                session.send(serverList(session));
            }
            case SELECT -> session.send(select(session, in.u16(), in));
            case NATION -> session.send(nation(session, in.u8(), in));
            case CHARACTERS -> {
                in.end();
                session.send(characterList(session));
            }
            case CREATE -> {
                int slot = in.u8();
                String name = in.str();
                int race = in.u8(), classId = in.u16(), face = in.u8();
                long hair = in.u32();
                int[] stats = new int[5];
                for (int i = 0; i < stats.length; i++) stats[i] = in.u8();
                in.end();
                session.send(create(session, slot, name, race, classId, face, hair, stats));
            }
            case DELETE -> session.send(delete(session, in.u8(), in.str(), in.str(), in));
            case ENTER -> {
                String name = in.str();
                in.end();
                for (Writer reply : enter(session, name)) session.send(reply);
                arrive(session);
            }
            case NPC_INFO -> {
                int count = in.u16();
                int[] ids = new int[count];
                for (int i = 0; i < count; i++) ids[i] = (int) in.u32();
                in.end();
                session.send(npcInfo(session, ids));
            }
            case 0x31 -> magic(session, in);
            case 0x08 -> attack(session, in);
            case TARGET -> {
                int actor = (int) in.u32();
                in.end();
                for (Writer reply : target(session, actor)) session.send(reply);
            }
            case LOOT -> {
                int op = in.u8();
                long bundle = in.u32();
                int slot = op == 4 ? in.u8() : 0;
                in.end();
                if (op == 3) session.send(openBundle(session, bundle));
                else if (op == 4) take(session, bundle, slot);
            }
            case PARTY -> party(session, in);
            case PLAYER_TRADE -> playerTrade(session, in);
            case GENIE -> genie(session, in);
            case MAIL -> mail(session, in);
            case POWER_STORE -> { for (Writer reply : store(session, in)) session.send(reply); }
            case STALL -> stall(session, in);
            case EVENT -> event(session, in);
            case RANK -> rank(session, in);
            case GATE_OPEN -> {
                int gate = in.u16();
                in.u32();
                in.end();
                session.send(gateList(session, gate));
            }
            case WARP -> {
                int gate = in.u16(), id = in.u16();
                in.end();
                List<Session> before;
                int zone;
                synchronized (this) {
                    before = neighbours(session);
                    zone = session.hero.zone;
                }
                for (Writer reply : warp(session, gate, id)) session.send(reply);
                if (session.hero.zone != zone) moved(session, before);
            }
            case CHAT -> {
                int channel = in.u8();
                String text = in.str();
                if (channel == 2) { String line = in.str(); in.end(); whisper(session, text, line); return; }
                in.end();
                chat(session, channel, text);
            }
            case PREMIUM -> {
                if (in.u8() != 4) return;
                int type = in.u8();
                in.end();
                session.send(premium(session, type));
            }
            case NPC_OPEN -> {
                if (in.u8() != 1) return;
                int npc = in.u16();
                in.u32();
                in.end();
                for (Writer reply : openNpc(session, npc)) session.send(reply);
            }
            case NPC_DIALOGUE -> {
                int choice = in.u8();
                String lua = in.str1();
                int reward = in.u8();
                in.end();
                for (Writer reply : choose(session, choice, lua, reward)) session.send(reply);
            }
            case NPC_TRADE -> {
                int op = in.u8();
                long group = in.u32();
                int npc = (int) in.u32();
                in.u8();
                long item = in.u32();
                int bag = in.u8(), count = in.u16();
                int line = op == 1 ? in.u8() : 0, index = op == 1 ? in.u8() : 0;
                in.end();
                if (op == 1 || op == 2)
                    for (Writer reply : trade(session, op == 1, group, npc, item, bag, count, line, index))
                        session.send(reply);
            }
            case NPC_REPAIR -> {
                int area = in.u8(), position = in.u8();
                int npc = (int) in.u32();
                long item = in.u32();
                in.end();
                for (Writer reply : repair(session, area, position, npc, item)) session.send(reply);
            }
            case QUEST -> {
                if (in.u8() != 3) return;
                long helper = in.u32();
                in.end();
                for (Writer reply : offerQuest(session, helper)) session.send(reply);
            }
            case NORMAL_BANK, VIP_BANK, CLAN_BANK -> {
                for (Writer reply : bank(session, opcode, in)) session.send(reply);
            }
            case CAPE -> {
                for (Writer reply : cape(session, in)) session.send(reply);
            }
            case RENAME, NATION_CHANGE, LOOKS, MAKEUP -> {
                for (Writer reply : identity(session, opcode, in)) session.send(reply);
            }
            case UPGRADE -> {
                for (Writer reply : upgrade(session, in)) session.send(reply);
            }
            case STAT -> {
                int stat = in.u8(), amount = in.u8();
                in.end();
                session.send(stat(session, stat, amount));
            }
            case STAT_RESET -> {
                in.end();
                session.send(statReset(session));
            }
            case SKILL -> {
                int tree = in.u8(), amount = in.u8();
                in.end();
                session.send(skill(session, tree, amount));
            }
            case FRIENDS -> session.send(friends(session, in.u8(), in));
            case CLAN -> {
                List<Writer> replies = clan(session, in.u8(), in);
                for (Writer reply : replies) session.send(reply);
            }
            case ACHIEVEMENT -> {
                Writer reply = achievement(session, in.u8(), in);
                if (reply != null) session.send(reply);
            }
            case ITEM -> {
                int op = in.u8();
                if (op == MOVE) {
                    int type = in.u8(), a = in.u8(), b = in.u8();
                    long id = in.u32();
                    in.end();
                    session.send(move(session, type, a, b, id));
                } else if (op == USE) {
                    long id = in.u32();
                    in.end();
                    for (Writer reply : use(session, id)) session.send(reply);
                } else if (op == REMOVE) {
                    int slot = in.u8();
                    long id = in.u32();
                    int count = in.u16();
                    in.end();
                    session.send(remove(session, slot, id, count));
                }
            }
            default -> {
            }
        }
    }

    /** The session's account; throws (closing the connection) when it has not logged in. */
    private Account account(Session session) throws IOException {
        if (session.account == null) throw new IOException("not logged in");
        return session.account;
    }

    /**
     * Wrong also covers a connection that is already logged in. Takeover closes the connection that
     * holds the account and logs this one in instead.
     */
    private synchronized Writer login(Session session, String name, String password, boolean takeover, Reader in)
            throws IOException {
        in.end();
        Writer reply = new Writer().u8(takeover ? TAKEOVER : LOGIN);
        Account account = accounts.get(name);
        if (session.account != null || account == null || !account.password.equals(password)) return reply.u8(WRONG);
        Session holder = account.session;
        if (holder != null) {
            if (!takeover) return reply.u8(IN_USE);
            holder.account = null;
            holder.close();
        }
        account.session = session;
        session.account = account;
        return reply.u8(OK);
    }

    private synchronized Writer serverList(Session session) throws IOException {
        account(session);
        Writer reply = new Writer().u8(SERVERS).u16(servers.size());
        for (GameServer server : servers)
            reply.str(server.name()).u16(server.groupId()).u16(server.serverId()).u16(server.users());
        return reply;
    }

    private synchronized Writer select(Session session, int index, Reader in) throws IOException {
        in.end();
        account(session);
        if (index >= servers.size() || servers.get(index).users() < 0) return new Writer().u8(SELECT).u8(1);
        session.serverIndex = index;
        return new Writer().u8(SELECT).u8(OK);
    }

    /** A nation can be set, or changed, until the account has characters. */
    private synchronized Writer nation(Session session, int nation, Reader in) throws IOException {
        in.end();
        Account account = account(session);
        boolean refused = nation != 1 && nation != 2 || account.nation != 0 && account.hasCharacters();
        if (!refused) account.nation = nation;
        return new Writer().u8(NATION).u8(refused ? 1 : OK);
    }

    private synchronized Writer characterList(Session session) throws IOException {
        Account account = account(session);
        Writer reply = new Writer().u8(CHARACTERS).u8(account.nation).u8(SLOTS);
        for (CharacterRecord hero : account.slots) {
            if (hero == null) {
                reply.str("").u8(0).u16(0).u8(0).u32(0).u8(0);
                continue;
            }
            long[] equipment = hero.equipment();
            reply.str(hero.name).u8(hero.race).u16(hero.classId).u8(hero.face).u32(hero.hair).u8(equipment.length);
            for (long item : equipment) reply.u32(item);
        }
        return reply;
    }

    private synchronized Writer create(Session session, int slot, String name, int race, int classId, int face,
            long hair, int[] stats) throws IOException {
        Account account = account(session);
        return new Writer().u8(CREATE).u8(createCode(account, slot, name, race, classId, face, hair, stats));
    }

    /** Checks a creation in the order of its codes' importance and stores the character when all pass. */
    private int createCode(Account account, int slot, String name, int race, int classId, int face, long hair,
            int[] stats) {
        if (slot >= SLOTS || account.slots[slot] != null) return SLOT_USED;
        int length = name.getBytes(TEXT).length;
        if (length < 1 || length > 20 || !name.matches("[\\p{L}0-9_]+")) return BAD_NAME;
        if (nameTaken(name)) return NAME_TAKEN;
        if (!contains(races(account.nation), race)) return BAD_RACE;
        if (!contains(classes(race), classId)) return BAD_CLASS;
        int[] base = baseStats(classId);
        int total = 0, baseTotal = 0;
        for (int i = 0; i < stats.length; i++) {
            if (stats[i] < base[i]) return BAD_STATS;
            total += stats[i];
            baseTotal += base[i];
        }
        if (total < baseTotal + 10) return POINTS_LEFT;
        if (total > baseTotal + 10) return BAD_STATS;
        account.slots[slot] = new CharacterRecord(name, race, classId, face, hair, stats, startItems(classId));
        return OK;
    }

    /** Whether any character of any account has this name, ignoring case. */
    private boolean nameTaken(String name) {
        for (Account account : accounts.values())
            for (CharacterRecord hero : account.slots)
                if (hero != null && hero.name.equalsIgnoreCase(name)) return true;
        return false;
    }

    /**
     * Enters the world with one of the account's characters: 0 and then its state, or 1 when the
     * account has no character of that name.
     */
    private synchronized List<Writer> enter(Session session, String name) throws IOException {
        Account account = account(session);
        for (CharacterRecord hero : account.slots)
            if (hero != null && hero.name.equals(name)) {
                List<Writer> replies = new ArrayList<>(List.of(new Writer().u8(ENTER).u8(OK)));
                replies.addAll(world(session, hero));
                return replies;
            }
        return List.of(new Writer().u8(ENTER).u8(1));
    }

    /**
     * Puts the session's character in the world: its state, the exchangeable items, the clock,
     * premiums and genie hours, then a new resume token (E9 ED 03 u16 length token) that replaces
     * the one issued before, its quests (64 01), the NPCs to select by hand (E9 D0 u16 n
     * n×u16 prototype: the guard) and its skill points (32 9×u8).
     */
    private List<Writer> world(Session session, CharacterRecord hero) {
        Account account = session.account;
        session.hero = account.hero = hero;
        account.token = new byte[16];
        random.nextBytes(account.token);
        java.time.LocalDateTime now = java.time.LocalDateTime.now();
        List<Writer> replies = new ArrayList<>(List.of(info(session, hero)));
        replies.addAll(exchangeLists());
        replies.addAll(List.of(
                new Writer().u8(CLOCK).u16(now.getYear()).u16(now.getMonthValue()).u16(now.getDayOfMonth())
                        .u16(now.getHour()).u16(now.getMinute()),
                premiums(session), new Writer().u8(GENIE).u8(1).u8(1).u16(account.genieHours),
                new Writer().u8(RECONNECT).u8(RESUME).u8(3).u16(account.token.length).bytes(account.token),
                questStates(hero), new Writer().u8(RECONNECT).u8(MANUAL_SELECT).u16(1).u16(GUARD), skills(hero)));
        replies.addAll(view(session, hero));
        replies.addAll(entry());
        return replies;
    }

    // ---- Merchant stalls ----

    /**
     * Merchant stalls (68, the layouts in the client's MerchantState). Ayşe keeps a sell stall in
     * zone 21 with two listings: 10 Mana İksiri at 20 Noah each and a Gümüş Yüzük at 5 KC; what is
     * bought from it goes into the buyer's bag (onto a stack of the same item, else the slot the
     * client names), paid from the character's Noah (to Ayşe's) or the account's KC. A character opens its own
     * market (01), lists bag items (02; a bag slot already listed, an item not there or too few are
     * refused) or posts wants (03), takes listings out (04), publishes it (05: its stall comes into
     * view, 68 10, for itself and its zone) and closes it (06: 68 11 to the zone). 07 looks into a
     * stall, 08 buys from Ayşe's (another player's stall is refused), 09 leaves it, 31 asks a stall's
     * prices. Stalls in view (68 10) come with the rest of what a character entering zone 21 sees.
     */
    static final int STALL = 0x68;

    /** One listing: the item and the count left, its unit price and currency, and the seller's bag slot (-1 none). */
    static final class Listing {
        final long item;
        int count, bag = -1;
        final long price;
        final boolean kc;

        Listing(long item, int count, long price, boolean kc) {
            this.item = item;
            this.count = count;
            this.price = price;
            this.kc = kc;
        }
    }

    /** A market: its type (0 sell, 1 buy), whether it is published, its 12 listings (null = empty). */
    static final class Market {
        final int type;
        boolean live;
        final Listing[] listings = new Listing[12];

        Market(int type) {
            this.type = type;
        }
    }

    /** Ayşe's stall, and the markets of the characters in the world by session id. */
    private final Market secondStall = secondStall();
    private final Map<Integer, Market> markets = new LinkedHashMap<>();

    static Market secondStall() {
        Market stall = new Market(0);
        stall.live = true;
        stall.listings[0] = new Listing(MANA_POTION, 10, 20, false);
        stall.listings[1] = new Listing(RING, 1, 5, true);
        return stall;
    }

    /** 68 10 u32 seller u8 type u8 premium 12 × u32 item: a stall in view. */
    static Writer stallInView(int seller, Market market) {
        Writer stall = new Writer().u8(STALL).u8(0x10).u32(seller).u8(market.type).u8(0);
        for (Listing listing : market.listings) stall.u32(listing == null ? 0 : listing.item);
        return stall;
    }

    /** The stalls a character in a zone sees: Ayşe's in zone 21 and the published markets there. */
    private List<Writer> stallsInView(Session session, CharacterRecord hero) {
        List<Writer> view = new ArrayList<>();
        if (hero.zone == 21 && !secondAway) view.add(stallInView(SECOND_ID, secondStall));
        for (Session other : neighbours(session)) {
            Market market = markets.get(other.id);
            if (market != null && market.live) view.add(stallInView(other.id, market));
        }
        return view;
    }

    /** The market a seller id keeps open for others: Ayşe's in view, or a published one; null for none. */
    private Market stallOf(Session session, int seller) {
        if (seller == SECOND_ID) return session.hero.zone == 21 && !secondAway ? secondStall : null;
        for (Session other : neighbours(session))
            if (other.id == seller && markets.get(seller) != null && markets.get(seller).live) return markets.get(seller);
        return null;
    }

    /** Answers a merchant request; what the zone must see (a stall published or closed) goes to its other players too. */
    private void stall(Session session, Reader in) throws IOException {
        int sub = in.u8();
        List<Writer> replies = new ArrayList<>(), zone = new ArrayList<>();
        List<Session> others;
        synchronized (this) {
            CharacterRecord hero = hero(session);
            Market own = markets.get(session.id);
            others = neighbours(session);
            switch (sub) {
                case 1 -> {
                    int mode = in.u8();
                    in.end();
                    boolean open = own == null && mode <= 1;
                    if (open) markets.put(session.id, new Market(mode));
                    replies.add(new Writer().u8(STALL).u8(1).u8(open ? DONE : 0));
                }
                case 2 -> {
                    int slot = in.u8(), bag = in.u8();
                    long item = in.u32();
                    int count = in.u16();
                    long price = in.u32();
                    boolean kc = in.u8() != 0;
                    in.end();
                    boolean listed = false;
                    if (own != null) for (Listing listing : own.listings) listed |= listing != null && listing.bag == bag;
                    Item there = bag < BAG_SIZE ? hero.items[BAG + bag] : null;
                    boolean done = own != null && !own.live && own.type == 0 && slot < 12 && own.listings[slot] == null && !listed
                            && there != null && there.id == item && count >= 1 && count <= there.count && price >= 1;
                    if (done) (own.listings[slot] = new Listing(item, count, price, kc)).bag = bag;
                    replies.add(new Writer().u8(STALL).u8(2).u8(done ? DONE : 0));
                }
                case 3 -> {
                    int slot = in.u8();
                    long item = in.u32();
                    int count = in.u16();
                    long price = in.u32();
                    in.end();
                    boolean done = own != null && !own.live && own.type == 1 && slot < 12 && own.listings[slot] == null
                            && count >= 1 && price >= 1;
                    if (done) own.listings[slot] = new Listing(item, count, price, false);
                    replies.add(new Writer().u8(STALL).u8(3).u8(done ? DONE : 0));
                }
                case 4 -> {
                    int slot = in.u8();
                    in.end();
                    boolean done = own != null && !own.live && slot < 12 && own.listings[slot] != null;
                    if (done) own.listings[slot] = null;
                    replies.add(new Writer().u8(STALL).u8(4).u8(done ? DONE : 0));
                }
                case 5 -> {
                    in.str();
                    in.end();
                    boolean any = false;
                    if (own != null) for (Listing listing : own.listings) any |= listing != null;
                    boolean done = own != null && !own.live && any;
                    replies.add(new Writer().u8(STALL).u8(5).u8(done ? DONE : 0));
                    if (done) {
                        own.live = true;
                        replies.add(stallInView(session.id, own));
                        zone.add(stallInView(session.id, own));
                    }
                }
                case 6 -> {
                    in.end();
                    Market closed = markets.remove(session.id);
                    replies.add(new Writer().u8(STALL).u8(6));
                    if (closed != null && closed.live) zone.add(new Writer().u8(STALL).u8(0x11).u32(session.id));
                }
                case 7 -> {
                    int seller = (int) in.u32();
                    in.end();
                    Market stall = stallOf(session, seller);
                    Writer contents = new Writer().u8(STALL).u8(7).u8(stall == null ? 0 : DONE);
                    if (stall != null) for (Listing listing : stall.listings) {
                        if (listing == null) contents.u32(0).u16(0).u16(0).u32(0).u8(0);
                        else contents.u32(listing.item).u16(listing.count).u16(kind(listing.item).durability())
                                .u32(listing.price).u8(listing.kc ? 1 : 0);
                    }
                    replies.add(contents);
                }
                case 8 -> {
                    int seller = (int) in.u32(), slot = in.u8();
                    long item = in.u32();
                    int count = in.u16(), bag = in.u8();
                    in.end();
                    replies.addAll(stallBuy(session, seller, slot, item, count, bag, zone));
                }
                case 9 -> {
                    in.end();
                    replies.add(new Writer().u8(STALL).u8(9));
                }
                case 0x31 -> {
                    int seller = (int) in.u32();
                    in.end();
                    Market stall = stallOf(session, seller);
                    if (stall != null) {
                        Writer prices = new Writer().u8(STALL).u8(0x31).u32(seller);
                        for (Listing listing : stall.listings)
                            prices.u32(listing == null ? 0 : listing.price).u8(listing != null && listing.kc ? 1 : 0);
                        replies.add(prices);
                    }
                }
                default -> in.end();
            }
        }
        for (Writer reply : replies) session.send(reply);
        for (Writer change : zone) for (Session other : others) sendQuietly(other, change);
    }

    /**
     * 08 from Ayşe's stall: count of the listing in the slot (the item the client saw) into the
     * bag slot it names, or onto a stack of the same item; paid in Noah from the character or in
     * KC from the account. Done: 08 01 u8 slot u16 left u32 gold u8 bag u32 item u16 count u16
     * durability; a listing sold out changes the stall in view. Anything else: 08 00.
     */
    private List<Writer> stallBuy(Session session, int seller, int slot, long item, int count, int bag, List<Writer> zone) {
        List<Writer> refused = List.of(new Writer().u8(STALL).u8(8).u8(0));
        CharacterRecord hero = session.hero;
        Account account = session.account;
        Listing listing = slot < 12 ? secondStall.listings[slot] : null;
        if (seller != SECOND_ID || stallOf(session, seller) == null || listing == null || listing.item != item
                || count < 1 || count > listing.count || bag >= BAG_SIZE || !kind(item).stacks() && count != 1) return refused;
        int target = stack(hero.items, item, count);
        if (target < 0 && hero.items[BAG + bag] == null) target = BAG + bag;
        long cost = listing.price * count;
        if (target < 0 || cost > (listing.kc ? account.kc : hero.gold)
                || hero.weight() + kind(item).weight() * count > hero.maxWeight()) return refused;
        if (listing.kc) account.kc -= cost;
        else {
            hero.gold -= cost;
            secondGold += cost;
        }
        if (hero.items[target] == null) hero.items[target] = new Item(item, count);
        else hero.items[target].count += count;
        listing.count -= count;
        if (listing.count == 0) {
            secondStall.listings[slot] = null;
            zone.add(stallInView(SECOND_ID, secondStall));
        }
        Item placed = hero.items[target];
        return List.of(new Writer().u8(STALL).u8(8).u8(DONE).u8(slot).u16(listing.count).u32(hero.gold)
                .u8(target - BAG).u32(placed.id).u16(placed.count).u16(placed.durability));
    }

    // ---- What is in view ----

    /** The other world sessions in the session's zone, except those playing the same character. */
    private List<Session> neighbours(Session session) {
        List<Session> others = new ArrayList<>();
        for (Session other : sessions)
            if (other != session && other.hero != null && other.hero != session.hero && other.hero.zone == session.hero.zone)
                others.add(other);
        return others;
    }

    /**
     * 07 01 u32 id PLAYER, a player coming into view (PlayerScene): str1 name, nation, zone,
     * place in tenths, not dead or hidden, no ranks, the clan (id 0 for none, else its name and
     * look) and the equipment worn.
     */
    static Writer appear(int id, String name, int nation, int zone, int x, int z, int y, int clanId, String clanName,
            long[] equipment) {
        Writer player = new Writer().u8(INOUT).u8(1).u32(id).str1(name).u8(nation).u16(zone).u16(x).u16(z).u16(y)
                .u8(0).u8(0).u8(0).u8(0).u8(0).u16(clanId);
        if (clanId != 0) player.str1(clanName).u8(1).u8(0).u16(0).u16(0).u8(0).u8(0).u8(0).u8(0);
        int worn = 0;
        for (long item : equipment) if (item != 0) worn++;
        player.u8(worn);
        for (int slot = 0; slot < equipment.length; slot++) if (equipment[slot] != 0) player.u8(slot).u32(equipment[slot]);
        return player;
    }

    /** Ayşe coming into view: a Karus player of the clan Yıldızlar, wearing nothing. */
    static Writer second() {
        return appear(SECOND_ID, SECOND, 1, 21, SECOND_X, SECOND_Z, 0, SECOND_CLAN, SECOND_CLAN_NAME, new long[EQUIPMENT]);
    }

    private static Writer appear(Session session) {
        CharacterRecord hero = session.hero;
        return appear(session.id, hero.name, session.account.nation, hero.zone, hero.x, hero.z, hero.y, 0, "",
                hero.equipment());
    }

    /**
     * What a character entering its zone sees: Ayşe in zone 21 and the other players there, the
     * zone's monsters and NPCs as a region list (1C u16 n n×u32 id, whose details the client asks
     * for with 1D) and its loot bundles (24 01 u32 id u16 x u16 z u16 y).
     */
    private List<Writer> view(Session session, CharacterRecord hero) {
        List<Writer> view = new ArrayList<>();
        if (hero.zone == 21 && !secondAway)
            view.add(second());
        for (Session other : neighbours(session)) view.add(appear(other));
        List<Integer> ids = new ArrayList<>();
        for (Npc npc : npcs.values()) if (npc.zone == hero.zone) ids.add(npc.id);
        Writer region = new Writer().u8(NPC_REGION).u16(ids.size());
        for (int id : ids) region.u32(id);
        view.add(region);
        for (Bundle bundle : bundles.values())
            if (bundle.zone == hero.zone) view.add(new Writer().u8(LOOT).u8(1).u32(bundle.id).u16(bundle.x).u16(bundle.z).u16(bundle.y));
        view.addAll(stallsInView(session, hero));
        return view;
    }

    // ---- Warp gates ----

    /** 33 u16 gate u32 0 opens a gate's list; 4B u16 gate u16 warp travels; 27 is the zone change. */
    static final int GATE_OPEN = 0x33, WARP = 0x4B, ZONE_CHANGE = 0x27, GATE_REFUSED = 3;

    /** A destination: where it lands, in tenths. Zone 48 is one the client has no map for. */
    record Warp(int id, String name, String terms, int zone, long cost, int x, int z) {}

    /** A gate as in live/zones.json (sIndex, ZoneID), with the level it asks for and its warps. */
    record Gate(int index, int zone, int level, List<Warp> warps) {}

    static final Map<Integer, Gate> GATES = Map.of(
            1, new Gate(1, 21, 1, List.of(
                    new Warp(1, "Ronark Land", "Ronark Land'e geçiş 500 Noah tutar; orada savaş serbesttir.", 71, 500, 13750, 10100),
                    new Warp(2, "Ardream", "Ardream yalnızca 30. seviyenin altındakilere açıktır.", 48, 300, 1000, 1000),
                    new Warp(3, "Karus Eslant", "Eslant tehlikelidir; yanında iksir taşı.", 11, 800, 3000, 3000))),
            2, new Gate(2, 71, 30, List.of(
                    new Warp(1, "Moradon", "Moradon'a dönüş 100 Noah tutar.", 21, 100, 8150, 4300))));

    /**
     * 4B 01 u16 n n×(u16 id str name str terms u16 zone u16 0 u32 cost) for a gate of the
     * character's zone; 4B 02 02 u8 level when the character is below the gate's level, 4B 02 03
     * for a gate that is not there.
     */
    private synchronized Writer gateList(Session session, int index) {
        CharacterRecord hero = session.hero;
        Gate gate = GATES.get(index);
        if (hero == null || gate == null || gate.zone() != hero.zone) return new Writer().u8(WARP).u8(2).u8(GATE_REFUSED);
        if (hero.level < gate.level()) return new Writer().u8(WARP).u8(2).u8(2).u8(gate.level());
        Writer list = new Writer().u8(WARP).u8(1).u16(gate.warps().size());
        for (Warp warp : gate.warps())
            list.u16(warp.id()).str(warp.name()).str(warp.terms()).u16(warp.zone()).u16(0).u32(warp.cost());
        return list;
    }

    /**
     * A warp taken: the gold is checked and the cost taken, the character moves, and the 13-byte
     * zone change (27 u16 zone u16 0 u16 x u16 z s16 y u8 0 u16 0) comes before INFO (the gold)
     * and the new zone's view. Short gold, a wrong gate or level, or a zone without a map: 4B 02 03.
     */
    private synchronized List<Writer> warp(Session session, int index, int id) {
        CharacterRecord hero = session.hero;
        Gate gate = GATES.get(index);
        Warp warp = null;
        if (gate != null) for (Warp each : gate.warps()) if (each.id() == id) warp = each;
        if (hero == null || warp == null || gate.zone() != hero.zone || hero.level < gate.level()
                || warp.zone() == 48 || hero.gold < warp.cost())
            return List.of(new Writer().u8(WARP).u8(2).u8(GATE_REFUSED));
        hero.gold -= warp.cost();
        hero.zone = warp.zone();
        hero.x = warp.x();
        hero.z = warp.z();
        hero.y = 0;
        List<Writer> replies = new ArrayList<>(List.of(
                new Writer().u8(ZONE_CHANGE).u16(hero.zone).u16(0).u16(hero.x).u16(hero.z).u16(hero.y).u8(0).u16(0),
                info(session, hero)));
        replies.addAll(view(session, hero));
        return replies;
    }

    /** A move to another zone: the players it left (before) see it go, those of the new zone see it come. */
    private void moved(Session session, List<Session> before) {
        Writer leave = new Writer().u8(INOUT).u8(2).u32(session.id);
        for (Session other : before) sendQuietly(other, leave);
        arrive(session);
    }

    /** Tells the other players in the character's zone that it came into view. */
    private void arrive(Session session) {
        List<Session> others;
        Writer appear;
        synchronized (this) {
            if (session.hero == null || session.account == null) return;
            others = neighbours(session);
            appear = appear(session);
        }
        for (Session other : others) sendQuietly(other, appear);
    }

    /**
     * 1D u16 n n×(u32 id INFO) for the asked ids of the character's zone, unknown ones left out.
     * INFO: u16 proto u8 group u16 groupIndex u32 0 u8 type(0) u32 0 s16 scale×100 u32 0 u32 0
     * u8 rule u8 0 u16 x u16 z s16 y u32 hp u8 0 u16 0 u16 0 s16 heading.
     */
    private synchronized Writer npcInfo(Session session, int[] ids) throws IOException {
        CharacterRecord hero = hero(session);
        List<Npc> known = new ArrayList<>();
        for (int id : ids) {
            Npc npc = npcs.get(id);
            if (npc != null && npc.zone == hero.zone && !known.contains(npc)) known.add(npc);
        }
        Writer info = new Writer().u8(NPC_INFO).u16(known.size());
        for (Npc npc : known)
            info.u32(npc.id).u16(npc.proto).u8(npc.group).u16(npc.proto).u32(0).u8(0).u32(0).u16(100).u32(0).u32(0)
                    .u8(0).u8(0).u16(npc.x).u16(npc.z).u16(0).u32(npc.hp).u8(0).u16(0).u16(0).u16(180);
        return info;
    }

    /**
     * The answer to a target request (22 u32 actor): 22 u32 actor u8 type(0 player, 1 monster, 2
     * NPC) u32 hp u32 max u8 1, then the effects on it, E9 F5 01 u8 n n×u32 skill: the monster
     * carries Zehir. An actor not in the character's zone gets no answer.
     */
    private synchronized List<Writer> target(Session session, int actor) throws IOException {
        CharacterRecord hero = hero(session);
        int type, hp, max;
        int[] effects = {};
        Npc npc = npcs.get(actor);
        Session other = null;
        for (Session candidate : neighbours(session)) if (candidate.id == actor) other = candidate;
        if (npc != null && npc.zone == hero.zone) {
            type = npc.group;
            hp = npc.hp;
            max = npc.maxHp;
            if (npc.group == 1) effects = new int[] {POISON};
        } else if (actor == SECOND_ID && hero.zone == 21 && !secondAway) {
            type = 0;
            hp = max = SECOND_HP;
        } else if (other != null || actor == session.id) {
            CharacterRecord target = other != null ? other.hero : hero;
            type = 0;
            hp = max = target.maxHp();
        } else return List.of();
        Writer list = new Writer().u8(RECONNECT).u8(TARGET_EFFECTS).u8(1).u8(effects.length);
        for (int skill : effects) list.u32(skill);
        return List.of(new Writer().u8(TARGET).u32(actor).u8(type).u32(hp).u32(max).u8(1), list);
    }

    /**
     * A drop table request (E9 F3 00 u8 mode u32 value; mode 0 an actor in view, 1 a prototype):
     * E9 F3 01 u16 proto u32 n n×(u32 item or group u16 rate). A prototype without a table, or an
     * actor that is no monster in the character's zone, answers proto 0 with no rows.
     */
    private synchronized Writer drops(Session session, int mode, long value) throws IOException {
        CharacterRecord hero = hero(session);
        int proto = 0;
        if (mode == 1) proto = (int) value;
        else if (mode == 0) {
            Npc npc = npcs.get((int) value);
            if (npc != null && npc.zone == hero.zone && npc.group == 1) proto = npc.proto;
        }
        long[][] table = DROP_TABLES.get(proto);
        if (table == null) return new Writer().u8(RECONNECT).u8(DROPS).u8(1).u16(0).u32(0);
        Writer reply = new Writer().u8(RECONNECT).u8(DROPS).u8(1).u16(proto).u32(table.length);
        for (long[] row : table) reply.u32(row[0]).u16((int) row[1]);
        return reply;
    }

    /** The bundle if it lies in the character's zone within reach, else null. */
    private Bundle reachable(CharacterRecord hero, long id) {
        Bundle bundle = bundles.get(id);
        if (bundle == null || bundle.zone != hero.zone) return null;
        long dx = bundle.x - hero.x, dz = bundle.z - hero.z;
        return dx * dx + dz * dz <= (long) LOOT_REACH * LOOT_REACH ? bundle : null;
    }

    /** 24 03 u32 bundle u8 1 and its 12 slots as {u32 item u16 count}, or u8 0 when it is gone or out of reach. */
    private synchronized Writer openBundle(Session session, long id) throws IOException {
        Bundle bundle = reachable(hero(session), id);
        Writer reply = new Writer().u8(LOOT).u8(3).u32(id);
        if (bundle == null) return reply.u8(0);
        reply.u8(1);
        for (int slot = 0; slot < 12; slot++) reply.u32(bundle.items[slot]).u16(bundle.counts[slot]);
        return reply;
    }

    /**
     * Takes one slot of a bundle into the bag: onto a stack of the same item, else into the first
     * empty bag slot. 24 04 u32 bundle u8 slot u8 1 u32 item u8 bag u32 count u16 durability with
     * the bag slot's new count, or u8 0 when the slot is empty, the bundle out of reach or the bag
     * full. A bundle emptied goes from everyone's view in its zone (24 02 u32 bundle).
     */
    private void take(Session session, long id, int slot) throws IOException {
        Writer reply = new Writer().u8(LOOT).u8(4).u32(id).u8(slot);
        List<Session> zone = new ArrayList<>();
        synchronized (this) {
            CharacterRecord hero = hero(session);
            Bundle bundle = reachable(hero, id);
            long item = bundle == null || slot >= 12 ? 0 : bundle.items[slot];
            int bag = item == 0 ? -1 : room(hero, item);
            if (item == 0 || bag < 0) {
                session.send(reply.u8(0));
                return;
            }
            if (hero.items[bag] == null) hero.items[bag] = new Item(item, bundle.counts[slot]);
            else hero.items[bag].count += bundle.counts[slot];
            bundle.items[slot] = 0;
            bundle.counts[slot] = 0;
            reply.u8(1).u32(item).u8(bag - BAG).u32(hero.items[bag].count).u16(hero.items[bag].durability);
            if (bundle.empty()) {
                bundles.remove(id);
                zone.add(session);
                zone.addAll(neighbours(session));
            }
        }
        session.send(reply);
        Writer gone = new Writer().u8(LOOT).u8(2).u32(id);
        for (Session other : zone) sendQuietly(other, gone);
    }

    /**
     * Resumes a dropped world session (E9 ED 02 ...): with the account's password and its current
     * token the connection takes the account over, answers E9 ED 01 and gets the world again; a
     * wrong password or a stale token answers E9 ED 02 alone.
     */
    private synchronized List<Writer> resume(Session session, String name, byte[] secret, byte[] token) {
        Account account = accounts.get(name);
        byte[] expected = new byte[account == null ? 0 : account.password.length()];
        for (int i = 0; i < expected.length; i++) expected[i] = (byte) account.password.charAt(i);
        if (account == null || account.hero == null || !Arrays.equals(expected, secret) || account.token.length == 0
                || !Arrays.equals(account.token, token)) return List.of(new Writer().u8(RECONNECT).u8(RESUME).u8(2));
        if (account.session != null && account.session != session) closeQuietly(account.session.socket);
        account.session = session;
        session.account = account;
        List<Writer> replies = new ArrayList<>(List.of(new Writer().u8(RECONNECT).u8(RESUME).u8(1)));
        replies.addAll(world(session, account.hero));
        return replies;
    }

    /** The world session playing this character, or null. */
    private synchronized Session player(String name) {
        for (Session other : sessions) if (other.hero != null && other.hero.name.equalsIgnoreCase(name)) return other;
        return null;
    }

    /** Drops a player's connection without a word, as a lost network would. */
    String drop(String name) {
        Session player = player(name);
        if (player == null) return "no player " + name;
        closeQuietly(player.socket);
        return "dropped " + name;
    }

    /** Ends a player's session with a message (E9 F7 str) and closes it; the token no longer resumes. */
    String kick(String name, String message) {
        Session player = player(name);
        if (player == null) return "no player " + name;
        synchronized (this) {
            player.account.token = new byte[0];
        }
        try {
            player.send(new Writer().u8(RECONNECT).u8(KICK).str(message));
        } catch (IOException ignored) {
        }
        closeQuietly(player.socket);
        return "kicked " + name;
    }

    /** The account's premiums: u8 1 | u8 count | {u8 type | u16 hours} | u8 active | u32 0. */
    private Writer premiums(Session session) {
        Account account = session.account;
        Writer list = new Writer().u8(PREMIUM).u8(1).u8(account.premiums.size());
        for (Map.Entry<Integer, Integer> premium : account.premiums.entrySet()) list.u8(premium.getKey()).u16(premium.getValue());
        return list.u8(account.activePremium).u32(0);
    }

    /** Switches the active premium to an owned one with hours left; a refusal is sub 4. */
    private synchronized Writer premium(Session session, int type) throws IOException {
        Account account = account(session);
        if (account.premiums.getOrDefault(type, 0) <= 0) return new Writer().u8(PREMIUM).u8(4).u8(1).u16(type);
        account.activePremium = type;
        return premiums(session);
    }

    /**
     * Relays a chat line to everyone in the speaker's zone, the speaker included; notices (7, 17)
     * go to everyone in the world, party lines (3) only to the party's members. In zone 21 the
     * second player answers lines on the general channel, by name.
     */
    private void chat(Session session, int channel, String text) throws IOException {
        List<Session> hearers = new ArrayList<>();
        CharacterRecord hero;
        synchronized (this) {
            hero = session.hero;
            if (hero == null) throw new IOException("not in the world");
            for (Session other : sessions)
                if (other.hero != null && (channel == 3 ? party.contains(session.id) && party.contains(other.id)
                        : channel == 7 || channel == 17 || other.hero.zone == hero.zone)) hearers.add(other);
        }
        for (Session other : hearers) other.send(chatLine(channel, session.id, hero.name, text));
        if (channel == 1 && hero.zone == 21)
            session.send(chatLine(1, SECOND_ID, SECOND, answer(hero.name, text)));
    }

    static Writer chatLine(int channel, int speaker, String name, String text) {
        return new Writer().u8(CHAT).u8(channel).u32(speaker).str(name).str(text);
    }

    /** The second player's answer to a line: a greeting back, a question answered, or an echo. */
    static String answer(String speaker, String text) {
        String lower = text.toLowerCase(java.util.Locale.forLanguageTag("tr"));
        if (lower.contains("merhaba") || lower.contains("selam")) return "Merhaba " + speaker + ", hoş geldin!";
        if (text.endsWith("?")) return speaker + ", bunu bilmiyorum, Moradon'a sor.";
        return speaker + " \"" + text + "\" dedi, duydum.";
    }

    // ---- Party and whispers (X5a) ----

    /** Party requests and replies (2F), and Ayşe's record beyond what she shows in view. */
    static final int PARTY = 0x2F, SECOND_LEVEL = 60, SECOND_CLASS = 104, SECOND_MP = 820, SECOND_NP = 3200;
    /** The world's one party: member ids in order (Ayşe is 9001), its leader, and invites waiting: invitee id → inviter id. */
    final List<Integer> party = new ArrayList<>();
    int partyLeader = -1;
    final Map<Integer, Integer> partyInvites = new LinkedHashMap<>();

    /** 2F 03 result 1 and a member: u32 id u8 role(100 leader) str name u16 maxHp u16 hp u8 level u16 class u16 maxMp u16 mp u8 nation u8 0 u32 target u8 0 u8 0. */
    private synchronized Writer partyMember(int id) {
        Writer out = new Writer().u8(PARTY).u8(3).u16(1).u32(id).u8(id == partyLeader ? 100 : 1);
        if (id == SECOND_ID)
            return out.str(SECOND).u16(SECOND_HP).u16(SECOND_HP).u8(SECOND_LEVEL).u16(SECOND_CLASS).u16(SECOND_MP).u16(SECOND_MP)
                    .u8(1).u8(0).u32(-1L & 0xFFFFFFFFL).u8(0).u8(0);
        Session member = null;
        for (Session other : sessions) if (other.id == id && other.hero != null) member = other;
        if (member == null) return null;
        CharacterRecord hero = member.hero;
        return out.str(hero.name).u16(hero.maxHp()).u16(hero.maxHp()).u8(hero.level).u16(hero.classId).u16(hero.maxMp())
                .u16(hero.maxMp()).u8(member.account.nation).u8(0).u32(0xFFFFFFFFL).u8(0).u8(0);
    }

    /** Sends to every member that is a connection (Ayşe has none). */
    private void partySend(List<Integer> to, Writer payload) {
        for (int id : to)
            for (Session other : snapshotSessions()) if (other.id == id) sendQuietly(other, payload);
    }

    private synchronized List<Session> snapshotSessions() {
        return new ArrayList<>(sessions);
    }

    /** A member joins: every member learns of the newcomer, and the newcomer of every member. */
    private void partyJoin(int id) {
        List<Integer> before;
        synchronized (this) {
            before = new ArrayList<>(party);
            party.add(id);
        }
        Writer joined = partyMember(id);
        if (joined != null) partySend(before, joined);
        for (int member : before) {
            Writer record = partyMember(member);
            if (record != null) partySend(List.of(id), record);
        }
        if (joined != null) partySend(List.of(id), joined);
    }

    /** A member leaves or is removed: every member, the leaving one too, hears 2F 04; one left alone disbands. */
    private void partyLeave(int id) {
        List<Integer> members;
        synchronized (this) {
            if (!party.contains(id)) return;
            members = new ArrayList<>(party);
            party.remove(Integer.valueOf(id));
            if (party.size() < 2) party.clear();
            if (party.isEmpty()) partyLeader = -1;
            else if (partyLeader == id) partyLeader = party.get(0);
        }
        partySend(members, new Writer().u8(PARTY).u8(4).u32(id));
    }

    /**
     * Party (2F): 01|03 str name FF invites (Ayşe accepts at once; an offline or unknown name −6, a
     * member −7, a non-leader's −1); 02 u8 answer; 04 u32 id leaves or kicks (leader); 1C u32 id
     * promotes (leader), every member getting the new leader's record with role 100.
     */
    private void party(Session session, Reader in) throws IOException {
        int sub = in.u8();
        if (sub == 1 || sub == 3) {
            String name = in.str();
            in.u8();
            in.end();
            Session invitee = player(name);
            int id = name.equalsIgnoreCase(SECOND) ? SECOND_ID : invitee == null ? -1 : invitee.id;
            int result;
            synchronized (this) {
                if (id < 0) result = -6;
                else if (party.contains(id) || id == session.id) result = -7;
                else if (!party.isEmpty() && partyLeader != session.id) result = -1;
                else {
                    result = 1;
                    if (party.isEmpty()) {
                        party.add(session.id);
                        partyLeader = session.id;
                    }
                    if (id != SECOND_ID) partyInvites.put(id, session.id);
                }
            }
            if (result != 1) session.send(new Writer().u8(PARTY).u8(3).u16(result & 0xFFFF));
            else if (id == SECOND_ID) partyJoin(SECOND_ID);
            else invitee.send(new Writer().u8(PARTY).u8(2).u32(session.id).str(session.hero.name));
        } else if (sub == 2) {
            boolean accepted = in.u8() == 1;
            in.end();
            Integer inviter;
            synchronized (this) {
                inviter = partyInvites.remove(session.id);
            }
            if (inviter == null) return;
            if (accepted) partyJoin(session.id);
            else {
                partySend(List.of(inviter), new Writer().u8(PARTY).u8(3).u16(-1 & 0xFFFF));
                synchronized (this) {
                    if (party.size() < 2) { party.clear(); partyLeader = -1; }
                }
            }
        } else if (sub == 4) {
            int id = (int) in.u32();
            in.end();
            synchronized (this) {
                if (id != session.id && partyLeader != session.id) return;
            }
            partyLeave(id);
        } else if (sub == 0x1C) {
            int id = (int) in.u32();
            in.end();
            List<Integer> members;
            synchronized (this) {
                if (partyLeader != session.id || !party.contains(id) || id == session.id) return;
                partyLeader = id;
                members = new ArrayList<>(party);
            }
            partySend(members, partyMember(id));
            partySend(members, partyMember(session.id));
        }
    }

    /** The console's "party NAME": Ayşe invites the player (2F 02 9001 "Ayşe"), or the player joins her party. */
    String partyInvite(String name) {
        Session player = player(name);
        if (player == null) return "no player " + name;
        synchronized (this) {
            if (party.contains(player.id)) return name + " is already in the party";
            if (!party.isEmpty() && partyLeader != SECOND_ID) return "Ayşe does not lead the party";
            if (party.isEmpty()) {
                party.add(SECOND_ID);
                partyLeader = SECOND_ID;
            }
            partyInvites.put(player.id, SECOND_ID);
        }
        sendQuietly(player, new Writer().u8(PARTY).u8(2).u32(SECOND_ID).str(SECOND));
        return "Ayşe invited " + name;
    }

    /**
     * A private line (10 02 str name str text): the named player hears it on channel 2 from the
     * speaker; Ayşe answers it at once as on the general channel; an offline name gets an info line.
     */
    private void whisper(Session session, String name, String text) throws IOException {
        CharacterRecord hero = session.hero;
        if (hero == null) throw new IOException("not in the world");
        if (name.equalsIgnoreCase(SECOND)) {
            session.send(chatLine(2, SECOND_ID, SECOND, answer(hero.name, text)));
            return;
        }
        Session hearer = player(name);
        if (hearer == null) session.send(chatLine(7, 0, "", name + " çevrimiçi değil"));
        else hearer.send(chatLine(2, session.id, hero.name, text));
    }

    /** An announcement to everyone in the world, across the top bar. */
    String announce(String text) throws IOException {
        List<Session> hearers = new ArrayList<>();
        synchronized (this) {
            for (Session other : sessions) if (other.hero != null) hearers.add(other);
        }
        for (Session other : hearers) other.send(chatLine(17, 0, "", text));
        return "announced to " + hearers.size() + " player(s)";
    }

    /**
     * The character's whole state, as WorldSession reads it on entering, ending with the character
     * sheet's values: free stat points, item bonuses, resistances, attack, defence, manner, EXP,
     * its limit and the national points.
     */
    private Writer info(Session session, CharacterRecord hero) {
        Writer info = new Writer().u8(INFO).u32(session.id).str(hero.name).u8(session.account.nation).u8(hero.race)
                .u16(hero.classId).u8(hero.level).u32(hero.maxHp()).u32(hero.maxHp()).u32(hero.maxMp()).u32(hero.maxMp())
                .u32(hero.gold).u16(hero.zone).u16(hero.x).u16(hero.z).u16(hero.y);
        for (int stat : hero.stats) info.u8(stat);
        int count = 0;
        for (Item item : hero.items) if (item != null) count++;
        info.u8(count);
        for (int slot = 0; slot < ITEM_SLOTS; slot++)
            if (hero.items[slot] != null) record(info.u8(slot), hero.items[slot]);
        info.u16(hero.weight()).u16(hero.maxWeight()).u8(hero.face).u32(hero.hair).u16(hero.clan == null ? 0 : hero.clan.id);
        if (hero.clan != null)
            info.str(hero.clan.name).u8(hero.fame()).u16(hero.clan.cape).u8(hero.clan.r).u8(hero.clan.g).u8(hero.clan.b);
        info.u16(hero.points);
        // The sheet's values: no item bonuses, a resistance a level, attack and defence from the stats.
        for (int i = 0; i < 5; i++) info.u8(0);
        for (int i = 0; i < 6; i++) info.u8(hero.level);
        return info.u16(hero.stats[0] * 2 + hero.level).u16(hero.stats[1] + hero.level).u32(0)
                .u32(0).u32(hero.level * 1000L).u32(0).u32(0);
    }

    /**
     * An item record: u32 id | u16 durability | u16 count | u8 flag | u32 serial | u32 expiry;
     * nothing here is sealed, serial or expiring, and an empty slot is all zeros.
     */
    static Writer record(Writer out, Item item) {
        return item == null ? out.u32(0).u16(0).u16(0).u8(0).u32(0).u32(0)
                : out.u32(item.id).u16(item.durability).u16(item.count).u8(0).u32(0).u32(0);
    }

    // ---- Items ----

    /** The session's character in the world; throws (closing the connection) before entering. */
    private static CharacterRecord hero(Session session) throws IOException {
        if (session.hero == null) throw new IOException("not in the world");
        return session.hero;
    }

    /** ITEM u8 op 01 u8 n n × (u8 slot, item record) u16 weight: what the slots hold now, and the weight. */
    static Writer changed(int op, CharacterRecord hero, int... slots) {
        Writer reply = new Writer().u8(ITEM).u8(op).u8(DONE).u8(slots.length);
        for (int slot : slots) record(reply.u8(slot), hero.items[slot]);
        return reply.u16(hero.weight());
    }

    static Writer refused(int op, int result) {
        return new Writer().u8(ITEM).u8(op).u8(result);
    }

    /** A cospre wire index's slot (0-5 are 42-47, 7-9 are 48-50), or -1. */
    static int cospreSlot(int wire) {
        return wire >= 0 && wire <= 5 ? COSPRE + wire : wire >= 7 && wire <= 9 ? COSPRE - 1 + wire : -1;
    }

    /** The {from, to} slots of a move request's type and region indices, or null when they name none. */
    static int[] moveSlots(int type, int a, int b) {
        boolean bagA = a < BAG_SIZE, bagB = b < BAG_SIZE, storeA = a < 36, storeB = b < 36;
        int[] slots = switch (type) {
            case 1 -> bagA && b < EQUIPMENT ? new int[] {BAG + a, b} : null;
            case 2 -> a < EQUIPMENT && bagB ? new int[] {a, BAG + b} : null;
            case 3 -> bagA && bagB ? new int[] {BAG + a, BAG + b} : null;
            case 7 -> bagA && cospreSlot(b) >= 0 ? new int[] {BAG + a, cospreSlot(b)} : null;
            case 8 -> cospreSlot(a) >= 0 && bagB ? new int[] {cospreSlot(a), BAG + b} : null;
            case 9 -> bagA && storeB ? new int[] {BAG + a, STORAGE + b} : null;
            case 10 -> storeA && bagB ? new int[] {STORAGE + a, BAG + b} : null;
            case 11 -> storeA && storeB ? new int[] {STORAGE + a, STORAGE + b} : null;
            case 14 -> bagA && b >= 1 && b <= 3 ? new int[] {BAG + a, MAGIC_BAGS - 1 + b} : null;
            default -> null;
        };
        return slots == null || slots[0] == slots[1] ? null : slots;
    }

    /** Whether slot is worn (equipment, cospre, magic bags), so only what fits it may go there. */
    static boolean worn(int slot) {
        return slot < BAG || slot >= COSPRE && slot < STORAGE;
    }

    /**
     * Moves the item onto the target slot: a stack onto the same stack joins it, anything else
     * trades places with what is there. A worn slot takes only what fits it and the character's
     * class; a magic bag's page needs that bag; a magic bag slot takes a bag only while empty.
     */
    private synchronized Writer move(Session session, int type, int a, int b, long id) throws IOException {
        CharacterRecord hero = hero(session);
        int[] slots = moveSlots(type, a, b);
        if (slots == null) return refused(MOVE, MISFIT);
        int from = slots[0], to = slots[1];
        Item moving = hero.items[from], there = hero.items[to];
        if (moving == null || moving.id != id) return refused(MOVE, STALE);
        for (int slot : slots)
            if (slot >= STORAGE && hero.items[MAGIC_BAGS + (slot - STORAGE) / 12] == null) return refused(MOVE, NO_BAG);
        boolean magicBag = kind(id).fits(MAGIC_BAGS, hero.classId);
        if (worn(to) && !kind(id).fits(to, hero.classId)
                || there != null && worn(from) && !kind(there.id).fits(from, hero.classId)
                || to >= MAGIC_BAGS && to < STORAGE && there != null || to >= STORAGE && magicBag)
            return refused(MOVE, MISFIT);
        if (there != null && there.id == id && kind(id).stacks() && !worn(to)) {
            there.count += moving.count;
            hero.items[from] = null;
        } else {
            hero.items[from] = there;
            hero.items[to] = moving;
        }
        return changed(MOVE, hero, from, to);
    }

    /** Uses one of the first bag stack of the item; the last one used empties the slot. A potion gives its MP back (17). */
    private synchronized List<Writer> use(Session session, long id) throws IOException {
        CharacterRecord hero = hero(session);
        for (int slot = BAG; slot < BAG + BAG_SIZE; slot++) {
            Item item = hero.items[slot];
            if (item == null || item.id != id) continue;
            if (!kind(id).usable()) return List.of(refused(USE, MISFIT));
            if (--item.count == 0) hero.items[slot] = null;
            List<Writer> replies = new ArrayList<>(List.of(changed(USE, hero, slot)));
            for (long[] potion : POTIONS.values()) if (potion[0] == id) replies.add(restore(hero, potion));
            return replies;
        }
        return List.of(refused(USE, STALE));
    }

    /** Throws away what a slot of the equipment or the bag holds, as long as it is what the client saw. */
    private synchronized Writer remove(Session session, int slot, long id, int count) throws IOException {
        CharacterRecord hero = hero(session);
        Item item = slot < BAG + BAG_SIZE ? hero.items[slot] : null;
        if (item == null || item.id != id || item.count != count) return refused(REMOVE, STALE);
        hero.items[slot] = null;
        return changed(REMOVE, hero, slot);
    }

    /** E9 E6 02 u8 type u16 n n×u32: for each exchange type, the items that open into rewards. */
    static List<Writer> exchangeLists() {
        Map<Integer, List<Long>> types = new java.util.TreeMap<>();
        for (Map.Entry<Long, Kind> item : KINDS.entrySet())
            if (item.getValue().exchange() > 0)
                types.computeIfAbsent(item.getValue().exchange(), type -> new ArrayList<>()).add(item.getKey());
        List<Writer> lists = new ArrayList<>();
        for (Map.Entry<Integer, List<Long>> type : types.entrySet()) {
            Writer list = new Writer().u8(RECONNECT).u8(EXCHANGE).u8(2).u8(type.getKey()).u16(type.getValue().size());
            for (long id : type.getValue()) list.u32(id);
            lists.add(list);
        }
        return lists;
    }

    /**
     * Item exchange, E9 E6 then: 03 u8 type u32 item asks what a chest holds, answered with
     * 03 type type u32 item and 25 × (u32 reward u32 rental), unused ones 0; 04 u8 type u32 item
     * [u32 reward for type 1] opens it: the chest goes, the reward takes the first free bag slot,
     * and the answer is the two slots (ITEM 04) and then 03 05. A chest the character lacks, a
     * reward it does not hold or a bag with no room left answers the notice "İşlem iptal edildi".
     */
    private synchronized List<Writer> exchange(Session session, Reader in) throws IOException {
        CharacterRecord hero = hero(session);
        int op = in.u8(), type = in.u8();
        long id = in.u32();
        long reward = op == 4 && type == 1 ? in.u32() : 0;
        in.end();
        int slot = -1;
        for (int bag = BAG; bag < BAG + BAG_SIZE && slot < 0; bag++)
            if (hero.items[bag] != null && hero.items[bag].id == id) slot = bag;
        Kind chest = kind(id);
        boolean held = slot >= 0 && chest.exchange() == type && type > 0;
        if (op == 3) {
            if (!held) return List.of(chatLine(7, 0, "", "Bu eşyanın içeriği yok"));
            Writer preview = new Writer().u8(RECONNECT).u8(EXCHANGE).u8(3).u8(type).u8(type).u32(id);
            for (int i = 0; i < 25; i++) preview.u32(i < chest.rewards().length ? chest.rewards()[i] : 0).u32(0);
            return List.of(preview);
        }
        if (op != 4) return List.of();
        int free = hero.freeBagSlot(slot);
        if (!held || type != 1 || !contains(chest.rewards(), reward) || free < 0)
            return List.of(chatLine(7, 0, "", CANCELLED));
        if (--hero.items[slot].count == 0) hero.items[slot] = null;
        hero.items[free] = new Item(reward, 1);
        return List.of(changed(EXCHANGED, hero, slot, free), new Writer().u8(RECONNECT).u8(EXCHANGE).u8(3).u8(5));
    }

    // ---- NPC services ----

    /**
     * The service NPC with this actor id when the character may use it: an NPC (group 2) of its
     * zone with a service, within reach; else null.
     */
    private Npc service(CharacterRecord hero, int id) {
        Npc npc = npcs.get(id);
        if (npc == null || npc.zone != hero.zone || npc.group != 2
                || npc.proto != GUIDE && npc.proto != MERCHANT && npc.proto != GUARD && npc.proto != CAPE_NPC
                && npc.proto != SMITH && npc.proto != GENERATOR && npc.proto != TAILOR) return null;
        long dx = npc.x - hero.x, dz = npc.z - hero.z;
        return dx * dx + dz * dz <= (long) NPC_REACH * NPC_REACH ? npc : null;
    }

    /**
     * 55 u32 npc u8 flag u32 quest u32 header 12×u32 choice str1 lua: a dialogue; lua names it, and
     * the client echoes it back with the choice.
     */
    static Writer dialogue(Npc npc, int flag, int quest, int header, int[] choices, String lua) {
        Writer dialogue = new Writer().u8(NPC_DIALOGUE).u32(npc.id).u8(flag).u32(quest).u32(header);
        for (int i = 0; i < 12; i++) dialogue.u32(i < choices.length ? choices[i] : 0);
        return dialogue.str1(lua);
    }

    /** 56 u32 npc u32 0 8×u32 text: what the NPC says. */
    static Writer speech(Npc npc, int... texts) {
        Writer speech = new Writer().u8(NPC_SPEECH).u32(npc.id).u32(0);
        for (int i = 0; i < 8; i++) speech.u32(i < texts.length ? texts[i] : 0);
        return speech;
    }

    /** A quest offered: its reward list (64 0A, 8 × {u32 item u32 count}), then its dialogue with the reward flag. */
    static List<Writer> questOffer(Npc npc, Quest quest, int header) {
        Writer rewards = new Writer().u8(QUEST).u8(0x0A);
        for (int i = 0; i < 16; i++) rewards.u32(i < quest.rewards().length ? quest.rewards()[i] : 0);
        return List.of(rewards, dialogue(npc, REWARD_FLAG, quest.id(), header, QUEST_CHOICES, "gorev" + quest.id()));
    }

    /**
     * 20 01 u16 npc u32 0, opening an NPC (after its target request): the guide answers with her
     * seven choices, the guard with his, the merchant with his Trade/Repair menu (3A u32 group). An
     * NPC out of reach, or any while NPCs are silent, answers nothing.
     */
    private synchronized List<Writer> openNpc(Session session, int id) throws IOException {
        CharacterRecord hero = hero(session);
        Npc npc = service(hero, id);
        if (npcsSilent || npc == null) return List.of();
        session.npc = id;
        return List.of(switch (npc.proto) {
            case GUIDE -> dialogue(npc, 0, 0, GUIDE_HEADER, GUIDE_CHOICES, "rehber");
            case MERCHANT -> new Writer().u8(NPC_MENU).u32(MERCHANT_SHOP);
            case CAPE_NPC -> dialogue(npc, 0, 0, CAPE_HEADER, CAPE_CHOICES, "pelerin");
            case SMITH -> new Writer().u8(UPGRADE).u8(1).u16(npc.id);
            case GENERATOR -> new Writer().u8(UPGRADE).u8(4).u16(npc.id);
            case TAILOR -> dialogue(npc, SEWING_FLAG, 0, 0, new int[0], "terzi");
            default -> dialogue(npc, 0, 0, GUARD_HEADER, GUARD_CHOICES, "guard");
        });
    }

    /**
     * 55 u8 choice str1 lua u8 reward: a choice on the dialogue lua names. The guide's: speech (56),
     * or her shop (25 u32 group). The guard's: his quest list (64 07 u32 header u16 proto). A quest's:
     * accept with a picked reward takes it (64 02 u16 quest u8 1), accept without one asks again,
     * refuse answers with speech.
     */
    private synchronized List<Writer> choose(Session session, int choice, String lua, int reward) throws IOException {
        CharacterRecord hero = hero(session);
        Npc npc = service(hero, session.npc);
        if (npcsSilent || npc == null) return List.of();
        if (npc.proto == GUIDE && lua.equals("rehber") && choice < GUIDE_CHOICES.length)
            return List.of(choice == 1 ? new Writer().u8(NPC_SHOP).u32(GUIDE_SHOP) : speech(npc, GUIDE_SPEECH[choice]));
        if (npc.proto == GUARD && lua.equals("guard") && choice == 0)
            return List.of(new Writer().u8(QUEST).u8(7).u32(GUARD_LIST).u16(GUARD));
        for (Quest quest : QUESTS) {
            if (npc.proto != GUARD || !lua.equals("gorev" + quest.id()) || hero.quests.containsKey(quest.id())) continue;
            if (choice == 1) return List.of(speech(npc, QUEST_REFUSED));
            if (choice != 0) break;
            if (reward >= quest.rewards().length / 2) return List.of(dialogue(npc, REWARD_FLAG, quest.id(), PICK_A_REWARD,
                    QUEST_CHOICES, lua));
            hero.quests.put(quest.id(), 1);
            hero.questRewards.put(quest.id(), reward);
            return List.of(new Writer().u8(QUEST).u8(2).u16(quest.id()).u8(1));
        }
        return List.of();
    }

    /**
     * 64 03 u32 helper, a quest from the guard's list: offered when the character has not taken it,
     * else its state again.
     */
    private synchronized List<Writer> offerQuest(Session session, long helper) throws IOException {
        CharacterRecord hero = hero(session);
        Npc npc = service(hero, session.npc);
        if (npcsSilent || npc == null || npc.proto != GUARD) return List.of();
        for (Quest quest : QUESTS) {
            if (quest.helper() != helper) continue;
            if (hero.quests.containsKey(quest.id()))
                return List.of(new Writer().u8(QUEST).u8(2).u16(quest.id()).u8(hero.quests.get(quest.id())));
            return questOffer(npc, quest, quest.header());
        }
        return List.of();
    }

    /** 64 01 u16 n n×(u16 quest u8 state 4×u16 kills): the character's quests, as it enters the world. */
    static Writer questStates(CharacterRecord hero) {
        Writer states = new Writer().u8(QUEST).u8(1).u16(hero.quests.size());
        for (Map.Entry<Integer, Integer> quest : hero.quests.entrySet()) {
            int[] kills = hero.questKills.getOrDefault(quest.getKey(), new int[4]);
            states.u16(quest.getKey()).u8(quest.getValue()).u16(kills[0]).u16(kills[1]).u16(kills[2]).u16(kills[3]);
        }
        return states;
    }

    /**
     * 21 01 u32 group u32 npc u8 1 u32 item u8 bag u16 count u8 line u8 index buys from the opened
     * NPC's shop into a bag slot (empty, or the same stackable item); 21 02 ... u16 count sells from
     * one for a sixth of the item's base price each. Done: 21 01 u32 gold u32 0 u8 0, then the bag
     * slot (1F 05). Refused: 21 00 u8 reason (TRADE_*).
     */
    private synchronized List<Writer> trade(Session session, boolean buying, long group, int id, long item, int bag,
            int count, int line, int index) throws IOException {
        CharacterRecord hero = hero(session);
        Npc npc = service(hero, id);
        if (npcsSilent) return List.of();
        long[][] shop = SHOPS.get(group);
        if (npc == null || id != session.npc || shop == null || group != (npc.proto == GUIDE ? GUIDE_SHOP : MERCHANT_SHOP)
                || npc.proto == GUARD) return tradeRefused(TRADE_NPC);
        if (bag >= BAG_SIZE || count < 1 || count > 9998) return tradeRefused(TRADE_ITEM);
        int slot = BAG + bag;
        Item there = hero.items[slot];
        Kind kind = kind(item);
        if (buying) {
            if (line >= shop.length || index >= shop[line].length || shop[line][index] != item
                    || !kind.stacks() && count != 1) return tradeRefused(TRADE_ITEM);
            if (there != null && (there.id != item || !kind.stacks() || there.count + count > 9999)
                    || hero.weight() + kind.weight() * count > hero.maxWeight()) return tradeRefused(TRADE_ROOM);
            long price = BUY_PRICES.get(item) * count;
            if (price > hero.gold) return tradeRefused(TRADE_GOLD);
            hero.gold -= price;
            if (there == null) hero.items[slot] = new Item(item, count);
            else there.count += count;
        } else {
            Long base = SELL_BASES.get(item);
            if (there == null || there.id != item || there.count < count || base == null) return tradeRefused(TRADE_ITEM);
            if (hero.gold + base / 6 * count > MAX_GOLD) return tradeRefused(TRADE_GOLD);
            hero.gold += base / 6 * count;
            if ((there.count -= count) == 0) hero.items[slot] = null;
        }
        return List.of(new Writer().u8(NPC_TRADE).u8(1).u32(hero.gold).u32(0).u8(0), changed(GIVEN, hero, slot));
    }

    static List<Writer> tradeRefused(int reason) {
        return List.of(new Writer().u8(NPC_TRADE).u8(0).u8(reason));
    }

    /**
     * 3B u8 area(1 worn 0-13, 2 bag 0-27) u8 position u32 npc u32 item: the merchant makes a worn-down
     * item as new for a tenth of the durability it lost (at least 1 Noah): 3B 01 u32 gold, or 3B 00
     * u32 gold when he is not the opened NPC or out of reach, the item is not there or not worn
     * down, or the gold is short.
     */
    private synchronized List<Writer> repair(Session session, int area, int position, int id, long item) throws IOException {
        CharacterRecord hero = hero(session);
        Npc npc = service(hero, id);
        if (npcsSilent) return List.of();
        int slot = area == 1 && position < EQUIPMENT ? position : area == 2 && position < BAG_SIZE ? BAG + position : -1;
        Item there = slot < 0 ? null : hero.items[slot];
        int full = there == null ? 0 : kind(there.id).durability();
        long cost = there == null ? 0 : Math.max(1, (full - there.durability) / 10);
        boolean done = npc != null && npc.proto == MERCHANT && id == session.npc && there != null && there.id == item
                && there.durability < full && cost <= hero.gold;
        if (done) {
            hero.gold -= cost;
            there.durability = full;
        }
        return List.of(new Writer().u8(NPC_REPAIR).u8(done ? 1 : 0).u32(hero.gold));
    }

    /**
     * The console's "bring NAME": the NPC whose name starts with NAME (its first word will do) steps
     * beside the first player in its zone (1 unit east and north), and the NPC brought before steps
     * 10 units north of where it first stood; everyone in the zone sees both move (0B u8 0 u32 id
     * u16 x u16 z u16 y u16 0).
     */
    String bring(String name) {
        java.util.Locale turkish = java.util.Locale.forLanguageTag("tr");
        List<Session> zone = new ArrayList<>();
        List<Writer> moves = new ArrayList<>();
        String answer;
        synchronized (this) {
            Npc npc = null;
            for (Npc candidate : npcs.values())
                if (NPC_NAMES.getOrDefault(candidate.proto, "").toLowerCase(turkish).startsWith(name.toLowerCase(turkish)))
                    npc = candidate;
            if (npc == null || name.isEmpty()) return "no NPC " + name;
            CharacterRecord hero = null;
            for (Session other : sessions)
                if (other.hero != null && other.hero.zone == npc.zone) {
                    if (hero == null) hero = other.hero;
                    zone.add(other);
                }
            if (hero == null) return "nobody in zone " + npc.zone;
            Npc before = npcs.get(beside);
            if (before != null && before != npc) {
                before.x = before.homeX;
                before.z = before.homeZ + 100;
                moves.add(new Writer().u8(NPC_MOVE).u8(0).u32(before.id).u16(before.x).u16(before.z).u16(0).u16(0));
            }
            npc.x = hero.x + 10;
            npc.z = hero.z + 10;
            moves.add(new Writer().u8(NPC_MOVE).u8(0).u32(npc.id).u16(npc.x).u16(npc.z).u16(0).u16(0));
            beside = npc.id;
            answer = NPC_NAMES.get(npc.proto) + " is beside " + hero.name
                    + (before != null && before != npc ? ", " + NPC_NAMES.get(before.proto) + " went away" : "");
        }
        for (Session other : zone) for (Writer move : moves) sendQuietly(other, move);
        return answer;
    }

    /** The console's "silence" and "speak": NPCs stop answering requests (which are then dropped), or answer again. */
    synchronized String silence(boolean silent) {
        npcsSilent = silent;
        return silent ? "NPCs answer nothing" : "NPCs answer again";
    }

    /** The console's "quests NAME": the character's quests with their states and picked rewards. */
    synchronized String quests(String name) {
        for (Account account : accounts.values())
            for (CharacterRecord hero : account.slots)
                if (hero != null && hero.name.equalsIgnoreCase(name)) {
                    StringBuilder list = new StringBuilder(hero.name + ":");
                    for (Map.Entry<Integer, Integer> quest : hero.quests.entrySet()) {
                        long[] rewards = QUESTS.stream().filter(q -> q.id() == quest.getKey()).findFirst()
                                .map(Quest::rewards).orElse(new long[] {0, 0});
                        int reward = hero.questRewards.getOrDefault(quest.getKey(), 0);
                        list.append(" quest ").append(quest.getKey()).append(" state ").append(quest.getValue())
                                .append(" reward ").append(rewards[reward * 2]).append('x').append(rewards[reward * 2 + 1]);
                    }
                    return hero.quests.isEmpty() ? hero.name + ": no quests" : list.toString();
                }
        return "no character " + name;
    }

    /**
     * The console's "away" and "back": Ayşe leaves the view of everyone in zone 21 (07 02), or
     * comes back into it (07 01).
     */
    String second(boolean away) {
        List<Session> zone = new ArrayList<>();
        Writer change;
        synchronized (this) {
            if (secondAway == away) return away ? SECOND + " is already away" : SECOND + " is already here";
            secondAway = away;
            for (Session other : sessions) if (other.hero != null && other.hero.zone == 21) zone.add(other);
            change = away ? new Writer().u8(INOUT).u8(2).u32(SECOND_ID) : second();
        }
        for (Session other : zone) sendQuietly(other, change);
        return (away ? SECOND + " left the view of " : SECOND + " came into the view of ") + zone.size() + " player(s)";
    }

    /** The console's "fill NAME": every empty bag slot of the player's character gets trousers. */
    String fill(String name) {
        Session player = player(name);
        if (player == null) return "no player " + name;
        Writer change;
        int filled;
        synchronized (this) {
            CharacterRecord hero = player.hero;
            List<Integer> slots = new ArrayList<>();
            for (int slot = hero.freeBagSlot(-1); slot >= 0; slot = hero.freeBagSlot(-1)) {
                hero.items[slot] = new Item(TROUSERS, 1);
                slots.add(slot);
            }
            filled = slots.size();
            change = changed(GIVEN, hero, slots.stream().mapToInt(Integer::intValue).toArray());
        }
        try {
            player.send(change);
        } catch (IOException lost) {
            return "fill failed: " + lost.getMessage();
        }
        return "filled " + filled + " bag slot(s) of " + name;
    }

    // ---- The anvil, the chaotic generator and sewing ----

    /** 5B and its families here: 02 an upgrade, 05 a generator result, 0B sewing; E9 AE, AB and B4 the generator's. */
    static final int UPGRADE = 0x5B, ANVIL = 2, GENERATED = 5, SEWN = 0x0B, PREVIEW = 0xAE, REWARD_LIST = 0xAB,
            CONVERT = 0xB4, PIECE_LIST = 33;
    /** What an upgrade costs in Noah, whether it succeeds or not; a preview is free. */
    static final long UPGRADE_COST = 100;
    /** Why an upgrade, a generator run or a sewing is refused (any code but 1 and 2), nothing used. */
    static final int WRONG_NPC = 0, WRONG_ITEMS = 3, NO_ROOM = 4, NO_GOLD = 5;
    /** What Kaos Ustası Cem gives for a piece, {item, level}: the client lists those of level 5 and more. */
    static final Map<Long, long[][]> GENERATOR_REWARDS = Map.of(PIECE,
            new long[][] {{RING, 6}, {EARRING, 6}, {GLOVES, 5}, {BOOTS, 5}});

    /** What Terzi Nesrin sews, from exactly these materials {item, count} (catalog.json's sewing for NPC 31402). */
    record Recipe(long result, long[]... needs) {
    }

    static final List<Recipe> RECIPES = List.of(new Recipe(COSTUME, new long[] {SILK, 3}, new long[] {THREAD, 1}));

    /**
     * Kartal's bag for the anvil, the generator and sewing (slots 30-36): Keskin Kılıç at +0, two
     * upgrade scrolls, four Kaos Parçası, five İpek Kumaş, two Altın İplik and a Gölge Parçası.
     */
    static void craftWorld(CharacterRecord hero) {
        hero.items[BAG + 16] = new Item(BLADE, 1);
        hero.items[BAG + 17] = new Item(SCROLL, 1);
        hero.items[BAG + 18] = new Item(SCROLL, 1);
        hero.items[BAG + 19] = new Item(PIECE, 4);
        hero.items[BAG + 20] = new Item(SILK, 5);
        hero.items[BAG + 21] = new Item(THREAD, 2);
        hero.items[BAG + 22] = new Item(SHADOW, 1);
    }

    /** Where an item given goes: onto its bag stack when it stacks, else the first free bag slot; -1 when full. */
    static int room(CharacterRecord hero, long id) {
        for (int slot = BAG; kind(id).stacks() && slot < BAG + BAG_SIZE; slot++)
            if (hero.items[slot] != null && hero.items[slot].id == id) return slot;
        return hero.freeBagSlot(-1);
    }

    /** The bag slot of items whose stack of id takes count more (up to 9999), or -1, also when id does not stack. */
    static int stack(Item[] items, long id, int count) {
        for (int slot = BAG; kind(id).stacks() && slot < BAG + BAG_SIZE; slot++)
            if (items[slot] != null && items[slot].id == id && items[slot].count + count <= 9999) return slot;
        return -1;
    }

    /** Puts one of the item into the slot room() found. */
    static void give(CharacterRecord hero, int slot, long id) {
        if (hero.items[slot] == null) hero.items[slot] = new Item(id, 1);
        else hero.items[slot].count++;
    }

    /**
     * 5B 02 u32 npc u8 kind u8 preview u8 n n×(u8 bag u32 item): an upgrade at the smith, in reach,
     * of the first item with the scroll after it (5B 0B is sewing). Known here is only the item
     * upgrade (kind 2) of Keskin Kılıç with one scroll 379221000: at +0 it succeeds and becomes the
     * next id, at +1 it fails and is gone. Answer 5B 02 u8 code u32 result u32 gold: 1 success (for a
     * preview the item it would become, nothing spent), 2 failed, any other refused with nothing
     * spent; a real one costs UPGRADE_COST Noah and the scroll, and both bag slots follow (1F 05).
     */
    private synchronized List<Writer> upgrade(Session session, Reader in) throws IOException {
        CharacterRecord hero = hero(session);
        int family = in.u8();
        if (family == SEWN) return sew(session, in);
        if (family != ANVIL) return List.of();
        int id = (int) in.u32(), kind = in.u8(), preview = in.u8(), count = in.u8();
        int[] slots = new int[count];
        long[] items = new long[count];
        for (int i = 0; i < count; i++) {
            slots[i] = BAG + in.u8();
            items[i] = in.u32();
        }
        in.end();
        if (npcsSilent) return List.of();
        Npc npc = service(hero, id);
        int code = npc == null || npc.proto != SMITH ? WRONG_NPC : upgradable(hero, kind, slots, items);
        if (code == 1 && preview == 0 && hero.gold < UPGRADE_COST) code = NO_GOLD;
        if (code != 1) return List.of(anvil(code, 0, hero.gold));
        long next = items[0] + 1;
        if (preview != 0) return List.of(anvil(1, next, hero.gold));
        boolean success = items[0] == BLADE;
        hero.gold -= UPGRADE_COST;
        hero.items[slots[0]] = success ? new Item(next, 1) : null;
        if (--hero.items[slots[1]].count == 0) hero.items[slots[1]] = null;
        return List.of(anvil(success ? 1 : 2, success ? next : 0, hero.gold), changed(GIVEN, hero, slots[0], slots[1]));
    }

    /** 1 when an item upgrade names Keskin Kılıç (+0 or +1) and then one scroll, each where the bag holds it. */
    static int upgradable(CharacterRecord hero, int kind, int[] slots, long[] items) {
        if (kind != 2 || slots.length != 2 || slots[0] == slots[1] || items[1] != SCROLL || items[0] != BLADE
                && items[0] != BLADE + 1) return WRONG_ITEMS;
        for (int i = 0; i < 2; i++)
            if (slots[i] >= BAG + BAG_SIZE || hero.items[slots[i]] == null || hero.items[slots[i]].id != items[i])
                return WRONG_ITEMS;
        return 1;
    }

    static Writer anvil(int code, long result, long gold) {
        return new Writer().u8(UPGRADE).u8(ANVIL).u8(code).u32(result).u32(gold);
    }

    /**
     * E9 AE 21 u8 bag asks what the piece in that bag slot gives: E9 AB 21 u32 fee(0) u32 n
     * n×(u32 item u32 level), n 0 for what is no piece. E9 B4 u32 npc u32 item u8 bag 00 00 u8 count
     * runs Kaos Ustası Cem (in reach) on count pieces of that stack, one after another: each uses a
     * piece and puts a reward drawn from the piece's table into the bag, told as the item reply
     * (1F 05: the piece's slot and the reward's) and then 5B 05 01 u32 reward u8 rewardBag u32 piece
     * u8 pieceBag u8 0. A wrong NPC, piece or count answers 5B 05 03, a full bag 5B 05 04 (the run
     * ends there).
     */
    private synchronized List<Writer> generator(Session session, int group, Reader in) throws IOException {
        CharacterRecord hero = hero(session);
        if (group == PREVIEW) {
            if (in.u8() != PIECE_LIST) return List.of();
            int bag = in.u8();
            in.end();
            if (npcsSilent) return List.of();
            Item piece = bag < BAG_SIZE ? hero.items[BAG + bag] : null;
            long[][] table = piece == null ? new long[0][] : GENERATOR_REWARDS.getOrDefault(piece.id, new long[0][]);
            Writer list = new Writer().u8(RECONNECT).u8(REWARD_LIST).u8(PIECE_LIST).u32(0).u32(table.length);
            for (long[] reward : table) list.u32(reward[0]).u32(reward[1]);
            return List.of(list);
        }
        int id = (int) in.u32();
        long item = in.u32();
        int bag = in.u8();
        in.u8();
        in.u8();
        int count = in.u8();
        in.end();
        if (npcsSilent) return List.of();
        Npc npc = service(hero, id);
        int slot = BAG + bag;
        long[][] table = GENERATOR_REWARDS.get(item);
        if (npc == null || npc.proto != GENERATOR || table == null || bag >= BAG_SIZE || count < 1
                || hero.items[slot] == null || hero.items[slot].id != item || hero.items[slot].count < count)
            return List.of(new Writer().u8(UPGRADE).u8(GENERATED).u8(WRONG_ITEMS));
        List<Writer> replies = new ArrayList<>();
        for (int run = 0; run < count; run++) {
            long reward = table[random.nextInt(table.length)][0];
            int to = room(hero, reward);
            if (to < 0) {
                replies.add(new Writer().u8(UPGRADE).u8(GENERATED).u8(NO_ROOM));
                break;
            }
            if (--hero.items[slot].count == 0) hero.items[slot] = null;
            give(hero, to, reward);
            replies.add(changed(GIVEN, hero, slot, to));
            replies.add(new Writer().u8(UPGRADE).u8(GENERATED).u8(1).u32(reward).u8(to - BAG).u32(item).u8(bag).u8(0));
        }
        return replies;
    }

    /**
     * 5B 0B u32 npc u32 shadow(700009000 or 0) u8 shadowBag u8 n n×u8 bag u8 0 and n tokens of 12
     * ASCII digits, each an item id and its count (%09d%03d, or %010d%02d for a ten-digit id):
     * sewing at Terzi Nesrin, in reach. When each bag slot holds its token's item with at least that
     * count and the counts are exactly a recipe's, the materials and the whole Shadow Piece stack are
     * used and the recipe's item goes into the bag: the item reply (1F 05) and then 5B 0B 01 u16 npc
     * u32 item u8 bag. Otherwise 5B 0B 03, or 04 with no room in the bag, and nothing is used.
     */
    private synchronized List<Writer> sew(Session session, Reader in) throws IOException {
        CharacterRecord hero = hero(session);
        int id = (int) in.u32();
        long shadow = in.u32();
        int shadowBag = in.u8(), count = in.u8();
        int[] slots = new int[count];
        for (int i = 0; i < count; i++) slots[i] = BAG + in.u8();
        in.u8();
        String[] tokens = new String[count];
        for (int i = 0; i < count; i++) tokens[i] = new String(in.bytes(12), TEXT);
        in.end();
        if (npcsSilent) return List.of();
        Npc npc = service(hero, id);
        if (npc == null || npc.proto != TAILOR) return List.of(new Writer().u8(UPGRADE).u8(SEWN).u8(WRONG_NPC));
        Writer refused = new Writer().u8(UPGRADE).u8(SEWN).u8(WRONG_ITEMS);
        Map<Long, Long> named = new LinkedHashMap<>();
        long[] counts = new long[count];
        for (int i = 0; i < count; i++) {
            Item there = slots[i] < BAG + BAG_SIZE ? hero.items[slots[i]] : null;
            if (there == null || !tokens[i].matches("[0-9]{12}")) return List.of(refused);
            int digits = Long.parseLong(tokens[i].substring(0, 9)) == there.id ? 9 : 10;
            long item = Long.parseLong(tokens[i].substring(0, digits));
            counts[i] = Long.parseLong(tokens[i].substring(digits));
            if (item != there.id || counts[i] < 1 || counts[i] > there.count || named.put(item, counts[i]) != null)
                return List.of(refused);
        }
        int shadowSlot = BAG + shadowBag;
        if (shadow != 0 && (shadow != SHADOW || shadowBag >= BAG_SIZE || hero.items[shadowSlot] == null
                || hero.items[shadowSlot].id != SHADOW || contains(slots, shadowSlot))) return List.of(refused);
        Recipe recipe = null;
        for (Recipe candidate : RECIPES) {
            Map<Long, Long> needs = new LinkedHashMap<>();
            for (long[] need : candidate.needs()) needs.put(need[0], need[1]);
            if (needs.equals(named)) recipe = candidate;
        }
        if (recipe == null) return List.of(refused);
        int to = room(hero, recipe.result());
        if (to < 0) return List.of(new Writer().u8(UPGRADE).u8(SEWN).u8(NO_ROOM));
        Set<Integer> touched = new LinkedHashSet<>();
        for (int i = 0; i < count; i++) {
            if ((hero.items[slots[i]].count -= (int) counts[i]) == 0) hero.items[slots[i]] = null;
            touched.add(slots[i]);
        }
        if (shadow != 0) {
            hero.items[shadowSlot] = null;
            touched.add(shadowSlot);
        }
        to = room(hero, recipe.result());
        give(hero, to, recipe.result());
        touched.add(to);
        return List.of(changed(GIVEN, hero, touched.stream().mapToInt(Integer::intValue).toArray()),
                new Writer().u8(UPGRADE).u8(SEWN).u8(1).u16(npc.id).u32(recipe.result()).u8(to - BAG));
    }

    // ---- Bank, cape and identity services (X3a) ----

    /**
     * The bank world: every character has a bank (192 slots and Noah) and a VIP bank (48 slots, a
     * key's expiry in epoch seconds and a 4-digit password, "" for none). Kartal carries a VIP key
     * in bag slot 23 (item slot 37); Yusuf leads the clan Şimşek, whose bank is its own; Kartal has no clan.
     */
    void bankWorld(Account demo) {
        demo.slots[0].items[BAG + 23] = new Item(VIP_KEY, 1);
        Clan clan = new Clan(15, "Şimşek");
        clan.bank[0] = new Item(POTION, 20);
        clan.gold = 5000;
        demo.slots[1].clan = clan;
        clan.members.put("Yusuf", new int[] {1, demo.slots[1].level, demo.slots[1].classId});
        demo.slots[1].gold = 20_000;
    }

    /** Whether an NPC of this prototype stands in the character's zone within reach. */
    private boolean near(CharacterRecord hero, int proto) {
        for (Npc npc : npcs.values()) {
            long dx = npc.x - hero.x, dz = npc.z - hero.z;
            if (npc.proto == proto && npc.zone == hero.zone && dx * dx + dz * dz <= (long) NPC_REACH * NPC_REACH) return true;
        }
        return false;
    }

    /** K 01 01 [VIP: u8 password set u8 key active u32 expiry 15×0 | else u32 Noah] N×IR: a bank's contents. */
    static Writer bankContents(int kind, Item[] slots, long gold, CharacterRecord hero) {
        Writer reply = new Writer().u8(kind).u8(1).u8(1);
        if (kind == VIP_BANK) {
            reply.u8(hero.vipPassword.isEmpty() ? 0 : 1).u8(hero.vipActive() ? 1 : 0).u32(hero.vipExpires);
            for (int i = 0; i < 15; i++) reply.u8(0);
        } else reply.u32(gold);
        for (Item item : slots) record(reply, item);
        return reply;
    }

    /**
     * A bank request (45 normal, 8B VIP, D1 clan; bank-inventory-items.md §3). Open: the normal and
     * VIP bank need the banker in reach, except a VIP bank opened remotely (npc 0), which needs an
     * active key (else 8B 01 21); a VIP bank with a password asks for it (8B 0B 01) and opens once it
     * is entered (8B 0B 01 00, then the contents; a wrong one 8B 0B 02). The clan bank is its
     * leader's, remotely too. Moves (ops 2-5, Noah with id 900000000) answer K op r and, when a bag
     * slot changed, that slot with the item reply (1F 05). A VIP key (8B 06) in the bag, used at the
     * banker, adds 7 days: 8B 06 01 00 u32 until.
     */
    private synchronized List<Writer> bank(Session session, int kind, Reader in) throws IOException {
        CharacterRecord hero = hero(session);
        int op = in.u8();
        if (npcsSilent) return List.of();
        boolean banker = near(hero, BANKER);
        if (op == 1) {
            int npc = kind == NORMAL_BANK ? 0 : (int) in.u32();
            if (kind == VIP_BANK) in.u8();
            in.end();
            if (kind == NORMAL_BANK) return List.of(banker ? bankContents(kind, hero.bank, hero.bankGold, hero)
                    : new Writer().u8(kind).u8(1).u8(3));
            if (kind == CLAN_BANK) {
                session.vipOpen = false;
                if (hero.clan == null || hero.fame() != 1 || npc != 0 && !banker) return List.of(new Writer().u8(kind).u8(1).u8(3));
                return List.of(bankContents(kind, hero.clan.bank, hero.clan.gold, hero));
            }
            session.vipOpen = false;
            if (npc == 0 ? !hero.vipActive() : !banker) return List.of(new Writer().u8(kind).u8(1).u8(npc == 0 ? 21 : 3));
            session.vipRemote = npc == 0;
            if (!hero.vipPassword.isEmpty()) return List.of(new Writer().u8(kind).u8(11).u8(1));
            session.vipOpen = true;
            return List.of(bankContents(kind, hero.vip, 0, hero));
        }
        if (kind == VIP_BANK && op >= 8 && op <= 11) {
            String digits = "";
            if (op != 9) {
                int length = in.u8();
                digits = new String(in.bytes(length), TEXT);
            }
            in.end();
            if (op == 11) {
                if (hero.vipPassword.isEmpty() || !digits.equals(hero.vipPassword)) return List.of(new Writer().u8(kind).u8(11).u8(2));
                session.vipOpen = true;
                return List.of(new Writer().u8(kind).u8(11).u8(1).u8(0), bankContents(kind, hero.vip, 0, hero));
            }
            boolean done = session.vipOpen && (op == 9 || digits.matches("[0-9]{4}"))
                    && (op == 8 ? hero.vipPassword.isEmpty() : !hero.vipPassword.isEmpty());
            if (done) hero.vipPassword = op == 9 ? "" : digits;
            return List.of(new Writer().u8(kind).u8(op).u8(done ? 1 : 2));
        }
        if (kind == VIP_BANK && op == 6) {
            in.u32();
            long key = in.u32();
            in.u8();
            int bag = in.u8();
            in.u8();
            in.end();
            Item there = bag < BAG_SIZE ? hero.items[BAG + bag] : null;
            if (!banker || key != VIP_KEY || there == null || there.id != VIP_KEY) return List.of(new Writer().u8(kind).u8(6).u8(2));
            if (--there.count == 0) hero.items[BAG + bag] = null;
            hero.vipExpires = Math.max(hero.vipExpires, System.currentTimeMillis() / 1000) + VIP_KEY_DAYS * 86_400L;
            return List.of(new Writer().u8(kind).u8(6).u8(1).u8(0).u32(hero.vipExpires));
        }
        if (op < 2 || op > 5) return List.of();
        int npc = (int) in.u32();
        long id = in.u32();
        int page = in.u8(), from = in.u8(), to = in.u8();
        long count = kind == VIP_BANK ? in.u16() : op == 2 || op == 3 ? in.u32() : 0;
        in.end();
        Item[] slots = kind == NORMAL_BANK ? hero.bank : kind == VIP_BANK ? hero.vip : hero.clan == null ? null : hero.clan.bank;
        boolean allowed = slots != null && (kind == NORMAL_BANK ? banker : kind == VIP_BANK ? session.vipOpen && hero.vipActive()
                && (banker || session.vipRemote) : hero.fame() == 1 && (banker || npc == 0));
        Writer refused = new Writer().u8(kind).u8(op).u8(2);
        if (!allowed) return List.of(refused);
        int size = kind == VIP_BANK ? 48 : 24;
        if (id == BANK_GOLD && kind != VIP_BANK && (op == 2 || op == 3)) {
            long banked = kind == NORMAL_BANK ? hero.bankGold : hero.clan.gold;
            if (count < 1 || (op == 2 ? hero.gold < count || banked + count > MAX_GOLD : banked < count || hero.gold + count > MAX_GOLD))
                return List.of(refused);
            long delta = op == 2 ? count : -count;
            hero.gold -= delta;
            if (kind == NORMAL_BANK) hero.bankGold += delta;
            else hero.clan.gold += delta;
            return List.of(new Writer().u8(kind).u8(op).u8(1));
        }
        if (op == 4) count = 0;
        if (op == 5) {
            if (kind == VIP_BANK) return List.of(refused);
            count = 0;
        }
        // The two places of the move: bag slots by index, bank slots by page and index.
        int bankFrom = page * size + from, bankTo = page * size + to;
        boolean fromBag = op == 2 || op == 5, toBag = op == 3 || op == 5;
        if ((fromBag ? from >= BAG_SIZE : from >= size || bankFrom >= slots.length)
                || (toBag ? to >= BAG_SIZE : to >= size || bankTo >= slots.length)) return List.of(refused);
        Item[] source = fromBag ? hero.items : slots, target = toBag ? hero.items : slots;
        int a = fromBag ? BAG + from : bankFrom, b = toBag ? BAG + to : bankTo;
        Item moving = source[a], there = target[b];
        if (moving == null || moving.id != id || source == target && a == b) return List.of(refused);
        if (count == 0) count = moving.count;
        if (count < 1 || count > moving.count || there != null && (op >= 4 || there.id != id || !kind(id).stacks()
                || there.count + count > 9999)) return List.of(refused);
        if (there == null) {
            there = new Item(id, 0);
            there.durability = moving.durability;
            target[b] = there;
        }
        there.count += (int) count;
        if ((moving.count -= (int) count) == 0) source[a] = null;
        List<Writer> replies = new ArrayList<>(List.of(new Writer().u8(kind).u8(op).u8(1)));
        if (fromBag || toBag) replies.add(fromBag && toBag ? changed(GIVEN, hero, a, b) : changed(GIVEN, hero, fromBag ? a : b));
        return replies;
    }

    /**
     * 70 u8 type u16 cape u8 r u8 g u8 b 00: the clan leader changes the clan's cape for its price in
     * Noah, at the cape seller: 70 s16 1 u16 alliance u16 clan s16 cape u8 r g b u8 flag (the Noah left
     * shows at the next INFO). Not a leader: −6; short of Noah: −7; a
     * ticket (type 1), which nobody holds here: −10. Silent NPCs answer nothing.
     */
    private synchronized List<Writer> cape(Session session, Reader in) throws IOException {
        CharacterRecord hero = hero(session);
        int type = in.u8(), cape = in.u16(), r = in.u8(), g = in.u8(), b = in.u8();
        in.u8();
        in.end();
        Writer reply = new Writer().u8(CAPE);
        Long price = CAPE_PRICES.get(cape);
        if (npcsSilent) return List.of();
        if (hero.clan == null || hero.fame() != 1 || price == null || !near(hero, CAPE_NPC)) return List.of(reply.u16(-6 & 0xFFFF));
        if (type != 0) return List.of(reply.u16(-10 & 0xFFFF));
        if (hero.gold < price) return List.of(reply.u16(-7 & 0xFFFF));
        hero.gold -= price;
        Clan clan = hero.clan;
        clan.cape = cape;
        clan.r = r;
        clan.g = g;
        clan.b = b;
        return List.of(reply.u16(1).u16(0).u16(clan.id).u16(cape).u8(r).u8(g).u8(b).u8(0));
    }

    /**
     * Hemes (proto 29999) within reach, npc.md / bank-inventory-items.md §3: E9 DD u16 npc u8 service
     * opens a service (E9 DD 01 n; service 4 also gets the account's characters, 82 02 01 n ...), E9
     * DD 00 when Hemes is not in reach. 6E 00 str name renames the character (6E 03 str name; a taken
     * or bad name 6E 02); 6E 10 str name renames the leader's clan (6E 10 10 str name); E9 D1 02 str
     * tag u8 r g b sets a tag (E9 D1 03 00 TAG); 82 03 ... changes the nation (82 03 01); 8D 01 u8
     * race u8 face u32 hair changes the looks (8D 01 race face hair u16 class); 89 01 str1 name u8
     * face u32 hair is the makeup (89 00).
     */
    private synchronized List<Writer> identity(Session session, int opcode, Reader in) throws IOException {
        CharacterRecord hero = hero(session);
        if (npcsSilent) return List.of();
        boolean hemes = near(hero, HEMES);
        if (opcode == RECONNECT) {
            int group = in.u8();
            if (group == IDENTITY_OPEN) {
                in.u16();
                int service = in.u8();
                in.end();
                if (!hemes || service > 6) return List.of(new Writer().u8(RECONNECT).u8(IDENTITY_OPEN).u8(0));
                List<Writer> replies = new ArrayList<>(List.of(new Writer().u8(RECONNECT).u8(IDENTITY_OPEN).u8(1).u8(service)));
                if (service == 4) {
                    List<CharacterRecord> own = new ArrayList<>();
                    for (CharacterRecord character : session.account.slots) if (character != null) own.add(character);
                    Writer list = new Writer().u8(NATION_CHANGE).u8(2).u8(1).u8(own.size());
                    for (int i = 0; i < own.size(); i++) {
                        CharacterRecord character = own.get(i);
                        list.u16(i).str(character.name).u8(character.race).u8(session.account.nation).u16(character.classId)
                                .u8(character.face).u32(character.hair);
                    }
                    replies.add(list);
                }
                return replies;
            }
            if (group != IDENTITY_TAG || in.u8() != 2) return List.of();
            String tag = in.str();
            int r = in.u8(), g = in.u8(), b = in.u8();
            in.end();
            if (!hemes || tag.isEmpty()) return List.of(new Writer().u8(RECONNECT).u8(IDENTITY_TAG).u8(6));
            return List.of(new Writer().u8(RECONNECT).u8(IDENTITY_TAG).u8(3).u8(0).str(hero.name).str(tag).u8(r).u8(g).u8(b));
        }
        if (opcode == RENAME) {
            int kind = in.u8();
            String name = in.str();
            in.end();
            boolean valid = hemes && name.getBytes(TEXT).length <= 20 && name.matches("[\\p{L}0-9_]+");
            if (kind == 0x10) {
                if (!valid || hero.clan == null || hero.fame() != 1) return List.of(new Writer().u8(RENAME).u8(0x10).u8(2));
                hero.clan.name = name;
                return List.of(new Writer().u8(RENAME).u8(0x10).u8(0x10).str(name));
            }
            if (kind != 0 || !valid || nameTaken(name)) return List.of(new Writer().u8(RENAME).u8(2));
            if (hero.clan != null) hero.clan.members.put(name, hero.clan.members.remove(hero.name));
            hero.name = name;
            return List.of(new Writer().u8(RENAME).u8(3).str(name));
        }
        if (opcode == NATION_CHANGE) {
            while (in.remaining() > 0) in.u8();
            return List.of(new Writer().u8(NATION_CHANGE).u8(hemes ? 3 : 4).u8(1));
        }
        if (opcode == LOOKS) {
            int op = in.u8(), race = in.u8(), face = in.u8();
            long hair = in.u32();
            in.end();
            if (!hemes || op != 1 || face < 1 || face > 7) return List.of(new Writer().u8(LOOKS).u8(2));
            hero.race = race;
            hero.face = face;
            hero.hair = hair;
            return List.of(new Writer().u8(LOOKS).u8(1).u8(race).u8(face).u32(hair).u16(hero.classId));
        }
        if (opcode == MAKEUP) {
            int op = in.u8();
            String name = in.str1();
            int face = in.u8();
            long hair = in.u32();
            in.end();
            if (!hemes || op != 1 || !name.equals(hero.name) || face < 1 || face > 7) return List.of(new Writer().u8(MAKEUP).u8(2));
            hero.face = face;
            hero.hair = hair;
            return List.of(new Writer().u8(MAKEUP).u8(0));
        }
        return List.of();
    }

    /** The console's "vipexpire NAME": the character's VIP key ran out a minute ago. */
    synchronized String vipExpire(String name) {
        for (Account account : accounts.values())
            for (CharacterRecord hero : account.slots)
                if (hero != null && hero.name.equalsIgnoreCase(name)) {
                    hero.vipExpires = System.currentTimeMillis() / 1000 - 60;
                    return hero.name + "'s VIP key expired";
                }
        return "no character " + name;
    }

    /** 0 deleted, 1 wrong delete code, 2 no character with that name in that slot. */
    private synchronized Writer delete(Session session, int slot, String name, String code, Reader in)
            throws IOException {
        in.end();
        Account account = account(session);
        int result;
        if (slot >= SLOTS || account.slots[slot] == null || !account.slots[slot].name.equals(name)) result = 2;
        else if (!account.deleteCode.equals(code)) result = 1;
        else {
            account.slots[slot] = null;
            result = OK;
        }
        return new Writer().u8(DELETE).u8(result);
    }

    // ---- The character page ----

    /**
     * 28 u8 stat u8 amount spends free points on a stat: 28 u8 result u8 stat u8 value u16 points,
     * result 1 when the points are there and the stat stays within 255, else 2 with nothing changed.
     */
    private synchronized Writer stat(Session session, int stat, int amount) throws IOException {
        CharacterRecord hero = hero(session);
        if (stat >= 5) return new Writer().u8(STAT).u8(2).u8(0).u8(0).u16(hero.points);
        boolean done = amount > 0 && hero.points >= amount && hero.stats[stat] + amount <= 255;
        if (done) {
            hero.stats[stat] += amount;
            hero.points -= amount;
        }
        return new Writer().u8(STAT).u8(done ? DONE : 2).u8(stat).u8(hero.stats[stat]).u16(hero.points);
    }

    /**
     * 2A gives every stat point back to a character wearing nothing in slots 0-13: 2A 01 5×u8 stat
     * u16 points, the class's base stats and the points above them; 2A 02 while something is worn.
     */
    private synchronized Writer statReset(Session session) throws IOException {
        CharacterRecord hero = hero(session);
        for (int slot = 0; slot < EQUIPMENT; slot++) if (hero.items[slot] != null) return new Writer().u8(STAT_RESET).u8(2);
        int[] base = baseStats(hero.classId);
        for (int i = 0; i < 5; i++) {
            hero.points += hero.stats[i] - base[i];
            hero.stats[i] = base[i];
        }
        Writer reply = new Writer().u8(STAT_RESET).u8(DONE);
        for (int stat : hero.stats) reply.u8(stat);
        return reply.u16(hero.points);
    }

    /**
     * 32 u8 tree(5..8) u8 amount spends free skill points on a tree, up to the level and the master
     * tree (8) only for a master class; the answer is the points as they are, 32 9×u8.
     */
    private synchronized Writer skill(Session session, int tree, int amount) throws IOException {
        CharacterRecord hero = hero(session);
        if (tree >= 5 && tree <= 8 && amount > 0 && hero.skills[0] >= amount && hero.skills[tree] + amount <= hero.level
                && (tree < 8 || hero.classId % 100 >= 5)) {
            hero.skills[0] -= amount;
            hero.skills[tree] += amount;
        }
        return skills(hero);
    }

    static Writer skills(CharacterRecord hero) {
        Writer points = new Writer().u8(SKILL);
        for (int value : hero.skills) points.u8(value);
        return points;
    }

    /** Whether name is a character of the world: Ayşe, Mehmet, or one of the accounts'. */
    private boolean known(String name) {
        if (name.equalsIgnoreCase(SECOND) || name.equalsIgnoreCase(OFFLINE_FRIEND)) return true;
        for (Account account : accounts.values())
            for (CharacterRecord hero : account.slots) if (hero != null && hero.name.equalsIgnoreCase(name)) return true;
        return false;
    }

    /** 1 when the character is playing (Ayşe always is), 0 when not. */
    private int online(String name) {
        return name.equalsIgnoreCase(SECOND) || player(name) != null ? 1 : 0;
    }

    /**
     * Friends (49): 01 and 02 the list, 49 sub u8 n n×(str name u8 status); 03 str name adds a
     * character of the world, 49 03 u8 result str name u8 status; 04 str name deletes a friend,
     * 49 04 u8 result str name. Result 1 done, 2 not a character (or oneself), 3 already a friend
     * or not one.
     */
    private synchronized Writer friends(Session session, int sub, Reader in) throws IOException {
        CharacterRecord hero = hero(session);
        if (sub == 1 || sub == 2) {
            in.end();
            Writer list = new Writer().u8(FRIENDS).u8(sub).u8(hero.friends.size());
            for (String friend : hero.friends) list.str(friend).u8(online(friend));
            return list;
        }
        String name = in.str();
        in.end();
        String known = null;
        for (String friend : hero.friends) if (friend.equalsIgnoreCase(name)) known = friend;
        if (sub == 3) {
            int result = !known(name) || name.equalsIgnoreCase(hero.name) ? 2 : known != null ? 3 : DONE;
            String shown = name.equalsIgnoreCase(SECOND) ? SECOND : name;
            if (result == DONE) hero.friends.add(shown);
            return new Writer().u8(FRIENDS).u8(3).u8(result).str(shown).u8(result == DONE ? online(shown) : 0);
        }
        if (known != null) hero.friends.remove(known);
        return new Writer().u8(FRIENDS).u8(4).u8(known != null ? DONE : 3).str(known != null ? known : name);
    }

    /**
     * Clan (3D), by CharacterState's codes: 0D the members; 65 str name creates a clan for
     * CLAN_PRICE Noah (2 already in one, 3 name taken, 4 not enough Noah); 66 u32 player str name
     * invites a player (2 not a leader, 3 not playing, 4 already in a clan), who gets 3D 74 u32
     * inviter str clan; 67 u16 clan leaves it, and the leader's leaving disbands it; 68 u16 clan
     * str name removes a member (the leader only); 75 u32 inviter joins the clan that invited, 76
     * declines it (no answer).
     */
    private List<Writer> clan(Session session, int sub, Reader in) throws IOException {
        Writer invitation = null;
        Session invited = null;
        List<Writer> replies = new ArrayList<>();
        synchronized (this) {
            CharacterRecord hero = hero(session);
            Clan clan = hero.clan;
            boolean leader = clan != null && clan.members.get(hero.name)[0] == 1;
            switch (sub) {
                case 0x0D -> {
                    in.end();
                    Writer list = new Writer().u8(CLAN).u8(0x0D).u8(DONE);
                    if (clan == null) list.u16(0).u16(0).str("").u8(0);
                    else {
                        list.u16(clan.members.size()).u16(36).str(clan.name + " clanına hoş geldin.").u8(clan.members.size());
                        for (Map.Entry<String, int[]> member : clan.members.entrySet())
                            list.str(member.getKey()).u8(member.getValue()[0]).u8(member.getValue()[1])
                                    .u16(member.getValue()[2]).u8(online(member.getKey()));
                    }
                    replies.add(list);
                }
                case 0x65 -> {
                    String name = in.str();
                    in.end();
                    boolean taken = false;
                    for (Clan other : clans.values()) taken |= other.name.equalsIgnoreCase(name);
                    int result = clan != null ? 2 : taken ? 3 : hero.gold < CLAN_PRICE ? 4 : DONE;
                    if (result != DONE) replies.add(new Writer().u8(CLAN).u8(0x65).u8(result));
                    else {
                        Clan made = new Clan(nextClan++, name, 1);
                        made.members.put(hero.name, new int[] {1, hero.level, hero.classId});
                        clans.put(made.id, made);
                        hero.clan = made;
                        hero.gold -= CLAN_PRICE;
                        replies.add(new Writer().u8(CLAN).u8(0x65).u8(DONE).u16(made.id).u8(made.grade).str(made.name)
                                .u32(hero.gold));
                    }
                }
                case 0x66 -> {
                    in.u32();
                    String name = in.str();
                    in.end();
                    invited = player(name);
                    int result = !leader ? 2
                            : name.equalsIgnoreCase(SECOND) ? 4 : invited == null ? 3 : invited.hero.clan != null ? 4 : DONE;
                    if (result == DONE) {
                        invited.invitation = clan;
                        invited.inviter = session.id;
                        invitation = new Writer().u8(CLAN).u8(0x74).u32(session.id).str(clan.name);
                    }
                    replies.add(new Writer().u8(CLAN).u8(0x66).u8(result));
                }
                case 0x67 -> {
                    int id = in.u16();
                    in.end();
                    if (clan == null || clan.id != id) replies.add(new Writer().u8(CLAN).u8(0x67).u8(2));
                    else {
                        if (leader) {
                            clans.remove(clan.id);
                            for (Account account : accounts.values())
                                for (CharacterRecord member : account.slots)
                                    if (member != null && member.clan == clan) member.clan = null;
                        } else clan.members.remove(hero.name);
                        hero.clan = null;
                        replies.add(new Writer().u8(CLAN).u8(0x67).u8(DONE));
                    }
                }
                case 0x68 -> {
                    int id = in.u16();
                    String name = in.str();
                    in.end();
                    String member = null;
                    if (leader && clan.id == id)
                        for (String known : clan.members.keySet())
                            if (known.equalsIgnoreCase(name) && !known.equals(hero.name)) member = known;
                    if (member == null) replies.add(new Writer().u8(CLAN).u8(0x68).u8(2).str(name));
                    else {
                        clan.members.remove(member);
                        for (Account account : accounts.values())
                            for (CharacterRecord other : account.slots)
                                if (other != null && other.name.equals(member)) other.clan = null;
                        replies.add(new Writer().u8(CLAN).u8(0x68).u8(DONE).str(member));
                    }
                }
                case 0x75, 0x76 -> {
                    int inviter = (int) in.u32();
                    in.end();
                    Clan joining = session.invitation;
                    boolean valid = joining != null && session.inviter == inviter && clans.containsKey(joining.id);
                    session.invitation = null;
                    if (sub == 0x75) {
                        if (!valid || clan != null) replies.add(new Writer().u8(CLAN).u8(0x75).u8(2));
                        else {
                            joining.members.put(hero.name, new int[] {0, hero.level, hero.classId});
                            hero.clan = joining;
                            replies.add(new Writer().u8(CLAN).u8(0x75).u8(DONE).u16(joining.id).u8(joining.grade)
                                    .str(joining.name));
                        }
                    }
                }
                default -> {
                }
            }
        }
        if (invitation != null) sendQuietly(invited, invitation);
        return replies;
    }

    /**
     * Achievements (99): 03 u16 n n×u16 id asks for progress, 99 03 u16 n n×(u16 id u8 status u32
     * count); 10 or 11 u16 id u16 title picks the cover or bonus title of an earned achievement,
     * 99 10|11 u16 id u16 title u8 1 u8 0, or a refusal 99 12|13 u16 id u16 title u8 0 u8 0; 12 and
     * 13 take the title off, 99 12|13 u8 1 u8 0.
     */
    private synchronized Writer achievement(Session session, int sub, Reader in) throws IOException {
        CharacterRecord hero = hero(session);
        switch (sub) {
            case 3 -> {
                int count = in.u16();
                if (count > 9) throw new IOException("too many achievements");
                Writer reply = new Writer().u8(ACHIEVEMENT).u8(3).u16(count);
                for (int i = 0; i < count; i++) {
                    int id = in.u16();
                    long[] progress = hero.achievements.getOrDefault(id, new long[2]);
                    reply.u16(id).u8((int) progress[0]).u32(progress[1]);
                }
                in.end();
                return reply;
            }
            case 0x10, 0x11 -> {
                int id = in.u16(), title = in.u16();
                in.end();
                long[] progress = hero.achievements.get(id);
                boolean earned = progress != null && (progress[0] == 4 || progress[0] == 5);
                boolean done = earned && TITLES.getOrDefault(id, 0) == title && (sub == 0x10 || BONUS_TITLES.contains(id));
                if (!done) return new Writer().u8(ACHIEVEMENT).u8(sub + 2).u16(id).u16(title).u8(0).u8(0);
                if (sub == 0x10) hero.coverTitle = title; else hero.skillTitle = title;
                return new Writer().u8(ACHIEVEMENT).u8(sub).u16(id).u16(title).u8(DONE).u8(0);
            }
            case 0x12, 0x13 -> {
                in.end();
                if (sub == 0x12) hero.coverTitle = 0; else hero.skillTitle = 0;
                return new Writer().u8(ACHIEVEMENT).u8(sub).u8(DONE).u8(0);
            }
            default -> {
                return null;
            }
        }
    }

    /**
     * E9 D3 01 opens the daily quests: E9 D3 00 u16 n n×(u8 id u8 type u8 killType 4×(u16 mob
     * u16 required u32 item u32 count) u8 zone u32 replayHours u8 minLevel u8 maxLevel str name u8
     * premium), then the character's progress, E9 D3 01 u16 n n×(u8 id u8 status 4×u16 kills u32
     * secondsLeft).
     */
    private synchronized List<Writer> daily(Session session) throws IOException {
        CharacterRecord hero = hero(session);
        Writer list = new Writer().u8(RECONNECT).u8(DAILY).u8(0).u16(DAILIES.size());
        for (Daily quest : DAILIES) {
            list.u8(quest.id()).u8(quest.type()).u8(quest.killType());
            for (long[] goal : quest.goals()) list.u16((int) goal[0]).u16((int) goal[1]).u32(goal[2]).u32(goal[3]);
            list.u8(quest.zone()).u32(quest.replay()).u8(quest.min()).u8(quest.max()).str(quest.name()).u8(0);
        }
        Writer progress = new Writer().u8(RECONNECT).u8(DAILY).u8(1).u16(hero.daily.size());
        for (Map.Entry<Integer, int[]> quest : hero.daily.entrySet()) {
            int[] value = quest.getValue();
            progress.u8(quest.getKey()).u8(value[0]).u16(value[1]).u16(value[2]).u16(value[3]).u16(value[4]).u32(value[5]);
        }
        return List.of(list, progress);
    }

    /** The console's "clan-invite NAME": Ayşe invites the player into Yıldızlar (3D 74). */
    String clanInvite(String name) {
        Session player = player(name);
        if (player == null) return "no player " + name;
        synchronized (this) {
            if (player.hero.clan != null) return name + " is already in the clan " + player.hero.clan.name;
            player.invitation = clans.get(SECOND_CLAN);
            player.inviter = SECOND_ID;
        }
        try {
            player.send(new Writer().u8(CLAN).u8(0x74).u32(SECOND_ID).str(SECOND_CLAN_NAME));
        } catch (IOException lost) {
            return "clan-invite failed: " + lost.getMessage();
        }
        return SECOND + " invited " + name + " into " + SECOND_CLAN_NAME;
    }

    /**
     * The console's "skill-points NAME N": the player's character has N free skill points (32 9×u8);
     * 0 takes the HUD's skill-point box away.
     */
    String skillPoints(String name, int points) {
        Session player = player(name);
        if (player == null) return "no player " + name;
        Writer change;
        synchronized (this) {
            player.hero.skills[0] = Math.max(0, Math.min(255, points));
            change = skills(player.hero);
        }
        try {
            player.send(change);
        } catch (IOException lost) {
            return "skill-points failed: " + lost.getMessage();
        }
        return name + " has " + player.hero.skills[0] + " free skill point(s)";
    }

    /** The console's "daily NAME": the server asks the player's client to show the daily quests (E9 D3 04). */
    String dailyShow(String name) {
        Session player = player(name);
        if (player == null) return "no player " + name;
        try {
            player.send(new Writer().u8(RECONNECT).u8(DAILY).u8(4));
        } catch (IOException lost) {
            return "daily failed: " + lost.getMessage();
        }
        return "asked " + name + " to show the daily quests";
    }

    // ---- The Power-Up store ----

    /**
     * The Power-Up store (6C, the layouts in the client's PowerStore): two categories of products
     * sold in packs for the account's Knight Cash (currency 0) or Knight Bonus (1). 01 asks the
     * catalogue, 02 the balance, 03 u32 product u8 packs buys; the packs go onto a stack of the
     * same item in the bag, else into the first empty of item slots 38-40, and the answer carries
     * the new balance and that slot. A purchase the balance, the room or the weight cannot take is
     * refused (03 00).
     */
    static final int POWER_STORE = 0x6C;
    static final int[] STORE_SLOTS = {38, 39, 40};
    static final String[] STORE_TABS = {"Güçlendirme", "Tüketim"};
    /** Each product: id, category (1-based into STORE_TABS), item, pack count, price, currency. */
    private final long[][] storeProducts = {
            {1, 1, EXP_SCROLL, 1, 30, 0}, {2, 1, LUCK_SCROLL, 1, 40, 0},
            {3, 2, MANA_POTION, 10, 25, 1}, {4, 2, BREAD, 20, 10, 1}};

    private List<Writer> store(Session session, Reader in) throws IOException {
        int sub = in.u8();
        if (sub == 1 || sub == 2) {
            in.end();
            return List.of(sub == 1 ? catalogue() : balance(session));
        }
        if (sub != 3) return List.of();
        long product = in.u32();
        int packs = in.u8();
        in.end();
        return List.of(storeBuy(session, product, packs));
    }

    private synchronized Writer catalogue() {
        Writer reply = new Writer().u8(POWER_STORE).u8(1).u16(STORE_TABS.length);
        for (int tab = 0; tab < STORE_TABS.length; tab++) reply.u32(tab + 1).str(STORE_TABS[tab]);
        reply.u16(storeProducts.length);
        for (long[] p : storeProducts) reply.u32(p[0]).u32(p[1]).u32(p[2]).u32(p[3]).u32(p[4]).u8((int) p[5]);
        return reply;
    }

    private synchronized Writer balance(Session session) {
        Account account = session.account;
        return new Writer().u8(POWER_STORE).u8(2).u32(account == null ? 0 : account.kc).u32(account == null ? 0 : account.kb);
    }

    private synchronized Writer storeBuy(Session session, long productId, int packs) {
        Writer refused = new Writer().u8(POWER_STORE).u8(3).u8(0);
        CharacterRecord hero = session.hero;
        Account account = session.account;
        long[] product = null;
        for (long[] p : storeProducts) if (p[0] == productId) product = p;
        if (hero == null || account == null || product == null || packs < 1 || packs > 28) return refused;
        long cost = product[4] * packs, item = product[2];
        int count = (int) (product[3] * packs);
        if (cost > (product[5] == 1 ? account.kb : account.kc) || !kind(item).stacks()
                || hero.weight() + kind(item).weight() * count > hero.maxWeight()) return refused;
        int slot = stack(hero.items, item, count);
        for (int bag : STORE_SLOTS) if (slot < 0 && hero.items[bag] == null) slot = bag;
        if (slot < 0) return refused;
        if (product[5] == 1) account.kb -= cost;
        else account.kc -= cost;
        if (hero.items[slot] == null) hero.items[slot] = new Item(item, count);
        else hero.items[slot].count += count;
        Item placed = hero.items[slot];
        return new Writer().u8(POWER_STORE).u8(3).u8(1).u32(account.kc).u32(account.kb)
                .u8(1).u8(slot - BAG).u32(placed.id).u16(placed.count).u16(placed.durability);
    }

    /** The console's "store-change NAME": the first product costs 10 KC more, and NAME gets the new catalogue. */
    String storeChange(String name) {
        Session player = player(name);
        if (player == null) return "no player " + name;
        long price;
        synchronized (this) {
            price = storeProducts[0][4] += 10;
        }
        try {
            player.send(catalogue());
        } catch (IOException lost) {
            return "store-change failed: " + lost.getMessage();
        }
        return "the store's first product costs " + price + " KC; catalogue sent to " + name;
    }

    // ---- Console commands ----

    /** One console command (from main's stdin or a test); returns a short answer. */
    public String command(String line) {
        String command = line.trim();
        if (command.startsWith("offer ")) return updates.offer(command.substring(6).trim());
        if (command.startsWith("drop ")) return drop(command.substring(5).trim());
        if (command.startsWith("fill ")) return fill(command.substring(5).trim());
        if (command.startsWith("bring ")) return bring(command.substring(6).trim());
        if (command.startsWith("quests ")) return quests(command.substring(7).trim());
        if (command.startsWith("vipexpire ")) return vipExpire(command.substring(10).trim());
        if (command.startsWith("clan-invite ")) return clanInvite(command.substring(12).trim());
        if (command.startsWith("daily ")) return dailyShow(command.substring(6).trim());
        if (command.startsWith("party ")) return partyInvite(command.substring(6).trim());
        if (command.startsWith("trade ")) return tradeInvite(command.substring(6).trim());
        if (command.startsWith("trade-offer ")) return tradeMore(command.substring(12).trim());
        if (command.startsWith("event ")) return event(command.substring(6));
        if (command.startsWith("race ")) return race(command.substring(5));
        if (command.startsWith("store-change ")) return storeChange(command.substring(13).trim());
        if (command.startsWith("genie-refuse ")) return genieRefuse(command.substring(13).trim());
        if (command.startsWith("skill-points ")) {
            String[] words = command.substring(13).trim().split(" ");
            try {
                return skillPoints(words[0], Integer.parseInt(words[words.length - 1]));
            } catch (NumberFormatException bad) {
                return "usage: skill-points NAME N";
            }
        }
        if (command.startsWith("kick ")) {
            String[] words = command.substring(5).trim().split(" ", 2);
            return kick(words[0], words.length > 1 ? words[1] : "");
        }
        if (command.startsWith("announce ")) {
            try {
                return announce(command.substring(9).trim());
            } catch (IOException lost) {
                return "announce failed: " + lost.getMessage();
            }
        }
        switch (command) {
            case "":
                return "";
            case "help":
                return "commands: status, offer N (offer build N as the update), announce TEXT, drop NAME, kick NAME [MESSAGE],"
                        + " fill NAME (fill the bag), away / back (Ayşe leaves zone 21's view / comes back),"
                        + " bring NAME (an NPC beside a player, the one brought before away), quests NAME,"
                        + " silence / speak (NPCs stop answering / answer again), vipexpire NAME (the VIP key runs out),"
                        + " clan-invite NAME (Ayşe invites into Yıldızlar), daily NAME (show the daily quests),"
                        + " skill-points NAME N, party NAME (Ayşe invites into her party),"
                        + " trade NAME (Ayşe asks for a trade), trade-hold (Ayşe holds / gives her trade confirmation),"
                        + " trade-offer NAME (Ayşe adds 50 Noah to the open trade),"
                        + " event chaos|bdw SECONDS, event start, race start|end, genie-refuse N (the next Genie start is refused),"
                        + " store-change NAME (the store's first product costs 10 KC more; NAME gets the new catalogue), quit";
            case "status":
                synchronized (this) {
                    StringBuilder online = new StringBuilder();
                    for (Account account : accounts.values())
                        if (account.session != null) online.append(online.length() == 0 ? "" : ", ").append(account.name);
                    return "port " + port() + ", " + sessions.size() + " connection(s), logged in: "
                            + (online.length() == 0 ? "nobody" : online);
                }
            case "silence":
                return silence(true);
            case "speak":
                return silence(false);
            case "trade-hold":
                return tradeHold();
            case "away":
                return second(true);
            case "back":
                return second(false);
            case "quit":
                close();
                return "bye";
            default:
                return "unknown command: " + command + " (try help)";
        }
    }

    // ---- Trade with Ayşe ----

    /**
     * Trade (30, the layouts in the client's TradeState). C→S: 01 u16 id asks a player (Ayşe
     * accepts at once: 02 u16 1 and her offer; anyone else, or Ayşe away, 02 u16 0); 02 u8 allow
     * answers her invite (1 opens it and she offers); 03 u8 slot(0..27, 255 Noah) u32 item u32 count
     * offers from the bag, answered 03 u8 1 when the bag holds it beyond what is offered already,
     * else 03 u8 0 (Bağlı Mühür is never taken); 05 confirms: she confirms (06) and the trade is done
     * (07, below) unless "trade-hold" holds her; 08 cancels, always answered 08. Her offer is 04 u32
     * item u32 count u16 durability u32 0 (Noah as item 900000000, BANK_GOLD). 07 u8 1 u32 newGold u16 n
     * n×{u8 slot-14 u32 item u16 count u16 durability u8 0 u32 0} moves the offered items and Noah
     * between both records, each received item onto a stack of its own in the bag, else into the
     * first empty bag slot (after the given ones left); 07 u8 0 when the bag, the weight or the Noah
     * cannot take it, and the trade ends there.
     */
    static final int PLAYER_TRADE = 0x30;
    /** One player's trade with Ayşe: 1 she invited, 2 open; the bag slots and counts offered, their Noah, hers. */
    static final class TradeRun {
        int phase;
        boolean confirmed;
        final Map<Integer, Integer> offered = new LinkedHashMap<>();
        long gold, herGold;
        final List<Item> herItems = new ArrayList<>();
    }

    private final Map<Session, TradeRun> trades = new java.util.HashMap<>();
    /** What Ayşe carries to trade, and her Noah; while secondHold she leaves a confirmed trade unconfirmed. */
    private final List<Item> secondBag = new ArrayList<>(List.of(new Item(EARRING, 1)));
    private long secondGold = 5000;
    private boolean secondHold;

    private void playerTrade(Session session, Reader in) throws IOException {
        int sub = in.u8();
        List<Writer> replies = new ArrayList<>();
        synchronized (this) {
            CharacterRecord hero = hero(session);
            TradeRun run = trades.get(session);
            if (sub == 1) {
                int id = in.u16();
                in.end();
                if (id != SECOND_ID || secondAway || hero.zone != 21 || run != null) replies.add(new Writer().u8(PLAYER_TRADE).u8(2).u16(0));
                else {
                    replies.add(new Writer().u8(PLAYER_TRADE).u8(2).u16(1));
                    replies.addAll(herOffer(session, new TradeRun()));
                }
            } else if (sub == 2) {
                int allow = in.u8();
                in.end();
                if (run != null && run.phase == 1 && allow == 1) replies.addAll(herOffer(session, run));
                else if (run != null && run.phase == 1) trades.remove(session);
            } else if (sub == 3) {
                int slot = in.u8();
                long item = in.u32(), count = in.u32();
                in.end();
                replies.add(new Writer().u8(PLAYER_TRADE).u8(3).u8(tradeOffer(hero, run, slot, item, count) ? 1 : 0));
            } else if (sub == 5) {
                in.end();
                if (run != null && run.phase == 2 && !run.confirmed) {
                    run.confirmed = true;
                    if (!secondHold) {
                        replies.add(new Writer().u8(PLAYER_TRADE).u8(6));
                        replies.add(tradeDone(hero, run));
                        trades.remove(session);
                    }
                }
            } else if (sub == 8) {
                in.end();
                trades.remove(session);
                replies.add(new Writer().u8(PLAYER_TRADE).u8(8));
            } else return;
        }
        for (Writer reply : replies) session.send(reply);
    }

    /** Opens the trade and Ayşe offers the first thing she carries (04). */
    private List<Writer> herOffer(Session session, TradeRun run) {
        run.phase = 2;
        trades.put(session, run);
        if (secondBag.isEmpty()) return List.of();
        Item item = secondBag.get(0);
        run.herItems.add(item);
        return List.of(new Writer().u8(PLAYER_TRADE).u8(4).u32(item.id).u32(item.count).u16(item.durability).u32(0));
    }

    /** Whether an offer is taken: Noah the character has beyond what it offered, or a bag item beyond what is offered of its slot. */
    private static boolean tradeOffer(CharacterRecord hero, TradeRun run, int slot, long item, long count) {
        if (run == null || run.phase != 2 || run.confirmed || count < 1) return false;
        if (slot == 255) {
            if (item != BANK_GOLD || run.gold + count > hero.gold) return false;
            run.gold += count;
            return true;
        }
        Item there = slot < BAG_SIZE ? hero.items[BAG + slot] : null;
        int offered = run.offered.getOrDefault(BAG + slot, 0);
        if (there == null || there.id != item || item == SEAL || offered + count > there.count
                || !kind(item).stacks() && count != 1) return false;
        run.offered.put(BAG + slot, offered + (int) count);
        return true;
    }

    /** 07: the exchange between the character's record and Ayşe's, or 07 00 when it cannot be made. */
    private Writer tradeDone(CharacterRecord hero, TradeRun run) {
        Writer failed = new Writer().u8(PLAYER_TRADE).u8(7).u8(0);
        Item[] after = hero.items.clone();
        int weight = hero.weight();
        for (Map.Entry<Integer, Integer> given : run.offered.entrySet()) {
            Item item = after[given.getKey()];
            if (item == null || item.count < given.getValue()) return failed;
            weight -= kind(item.id).weight() * given.getValue();
            after[given.getKey()] = item.count == given.getValue() ? null : new Item(item.id, item.count - given.getValue());
        }
        List<int[]> received = new ArrayList<>();
        for (Item item : run.herItems) {
            int slot = stack(after, item.id, item.count);
            for (int bag = BAG; bag < BAG + BAG_SIZE && slot < 0; bag++) if (after[bag] == null) slot = bag;
            if (slot < 0) return failed;
            after[slot] = new Item(item.id, (after[slot] == null ? 0 : after[slot].count) + item.count);
            weight += kind(item.id).weight() * item.count;
            received.add(new int[] {slot, item.count});
        }
        if (run.gold > hero.gold || run.herGold > secondGold || weight > hero.maxWeight()) return failed;
        Writer done = new Writer().u8(PLAYER_TRADE).u8(7).u8(1);
        for (Map.Entry<Integer, Integer> given : run.offered.entrySet()) {
            Item item = hero.items[given.getKey()];
            Item mine = secondBag.stream().filter(held -> held.id == item.id && kind(held.id).stacks()).findFirst().orElse(null);
            if (mine == null) secondBag.add(new Item(item.id, given.getValue()));
            else mine.count += given.getValue();
        }
        secondBag.removeAll(run.herItems);
        System.arraycopy(after, 0, hero.items, 0, after.length);
        hero.gold += run.herGold - run.gold;
        secondGold += run.gold - run.herGold;
        done.u32(hero.gold).u16(received.size());
        for (int[] entry : received) {
            Item item = hero.items[entry[0]];
            done.u8(entry[0] - BAG).u32(item.id).u16(entry[1]).u16(item.durability).u8(0).u32(0);
        }
        return done;
    }

    /** The console's "trade NAME": Ayşe asks the player for a trade (30 01 u32 9001). */
    String tradeInvite(String name) {
        Session player = player(name);
        if (player == null) return "no player " + name;
        synchronized (this) {
            if (secondAway || player.hero.zone != 21) return SECOND + " is not beside " + name;
            if (trades.containsKey(player)) return name + " is already trading";
            TradeRun run = new TradeRun();
            run.phase = 1;
            trades.put(player, run);
        }
        sendQuietly(player, new Writer().u8(PLAYER_TRADE).u8(1).u32(SECOND_ID));
        return SECOND + " asked " + name + " for a trade";
    }

    /** The console's "trade-hold": Ayşe leaves the trades confirmed from now on unconfirmed, or confirms again. */
    synchronized String tradeHold() {
        secondHold = !secondHold;
        return secondHold ? SECOND + " holds her trade confirmation" : SECOND + " confirms trades again";
    }

    /** The console's "trade-offer NAME": Ayşe adds 50 Noah to her offer in the player's open trade (30 04). */
    String tradeMore(String name) {
        Session player = player(name);
        if (player == null) return "no player " + name;
        synchronized (this) {
            TradeRun run = trades.get(player);
            if (run == null || run.phase != 2) return name + " has no open trade";
            if (run.herGold + 50 > secondGold) return SECOND + " has no more Noah";
            run.herGold += 50;
        }
        sendQuietly(player, new Writer().u8(PLAYER_TRADE).u8(4).u32(BANK_GOLD).u32(50).u16(0).u32(0));
        return SECOND + " added 50 Noah to the trade with " + name;
    }

    // ---- Skills and attacks ----

    /**
     * The skills the stand-in knows: id to {MP, cooldown and cast time in tenths of a second,
     * effect category, effect duration in seconds (0 no effect)}, for a ground skill then its radius
     * in units (skills.tsv's v[8]) and the damage it does. 500001 Rüzgar Adımı is a buff; 500010
     * Alev Yağmuru a ground skill; 490010 Can İksiri and 490014 Mana İksiri are the potions (POTIONS).
     */
    static final Map<Integer, int[]> SKILLS = Map.of(101005, new int[] {5, 50, 0, 0, 0}, 102003, new int[] {5, 10, 0, 0, 0},
            102005, new int[] {5, 50, 0, 0, 0}, 500001, new int[] {30, 100, 10, 2, 60}, 500010, new int[] {20, 30, 0, 0, 0, 3, 500},
            490010, new int[] {0, 20, 0, 0, 0}, 490014, new int[] {0, 20, 0, 0, 0});
    /**
     * A potion's skill to {its item, the HP and the MP it gives back}: the skill row's power (v[9],
     * 100) for its recovery kind. The stand-in never takes HP, so Can İksiri's has nothing to fill.
     */
    static final Map<Integer, long[]> POTIONS = Map.of(490010, new long[] {POTION, 100, 0}, 490014, new long[] {MANA_POTION, 0, 100});
    /** MP each character has spent, and when each of its skills is ready again (ms). */
    private final Map<CharacterRecord, Integer> mpSpent = new java.util.HashMap<>();
    private final Map<String, Long> skillReady = new java.util.HashMap<>();

    /**
     * 31 u8 kind u32 skill u32 caster u32 target. 1 starts a cast (nothing to answer); 3 sets the
     * skill off: when its MP is there and its cooldown over, the MP goes (17 u32 maxMp u32 mp) and
     * 31 03 skill caster target s32 category s32 1 s32 0 s32 duration 3×s32 0 comes back, else
     * 31 04 with seven zeros. A ground skill's 3 ends u16 x u16 z (tenths): every living monster
     * within its radius of that point takes its damage, as from an attack. 6 breaks a cast off or
     * cancels the buff: 31 04, then for a buff 31 05 skill caster caster s32 category and six zeros.
     * A potion's 3 takes one of its items from the first bag stack (1F 05 with that slot) and gives
     * its MP back (17) before its 31 03; with none carried it is 31 04.
     */
    private void magic(Session session, Reader in) throws IOException {
        int kind = in.u8();
        long skill = in.u32(), caster = in.u32(), target = in.u32();
        int[] point = in.remaining() > 0 ? new int[] {in.u16(), in.u16()} : null;
        in.end();
        int[] spec = SKILLS.get((int) skill);
        List<Writer> replies = new ArrayList<>();
        List<Npc> struck = new ArrayList<>();
        synchronized (this) {
            CharacterRecord hero = hero(session);
            if (spec == null || hero == null || caster != session.id) return;
            if (kind == 6) {
                replies.add(magicReply(4, skill, caster, target, 0, 0, 0));
                if (spec[4] > 0) replies.add(magicReply(5, skill, caster, caster, spec[3], 0, 0));
            } else if (kind == 3) {
                long now = System.currentTimeMillis();
                String key = hero.name + "/" + skill;
                int spent = mpSpent.getOrDefault(hero, 0), mp = hero.maxMp() - spent, slot = -1;
                long[] potion = POTIONS.get((int) skill);
                for (int s = BAG; potion != null && slot < 0 && s < BAG + BAG_SIZE; s++)
                    if (hero.items[s] != null && hero.items[s].id == potion[0]) slot = s;
                if (mp < spec[0] || now + 300 < skillReady.getOrDefault(key, 0L) || potion != null && slot < 0)
                    replies.add(magicReply(4, skill, caster, target, 0, 0, 0));
                else {
                    mpSpent.put(hero, spent + spec[0]);
                    skillReady.put(key, now + spec[1] * 100L);
                    if (potion == null) replies.add(new Writer().u8(0x17).u32(hero.maxMp()).u32(mp - spec[0]));
                    else {
                        if (--hero.items[slot].count == 0) hero.items[slot] = null;
                        replies.add(changed(GIVEN, hero, slot));
                        replies.add(restore(hero, potion));
                    }
                    replies.add(magicReply(3, skill, caster, target, spec[3], spec[4] > 0 ? 1 : 0, spec[4]));
                    if (spec.length > 5 && point != null)
                        for (Npc npc : npcs.values())
                            if (npc.group == 1 && npc.zone == hero.zone && Math.hypot(npc.x - point[0], npc.z - point[1]) <= spec[5] * 10)
                                struck.add(npc);
                }
            }
        }
        for (Writer reply : replies) session.send(reply);
        for (Npc npc : struck) wound(session, npc, spec[6]);
    }

    /** A potion's MP comes back, up to the most: 17 u32 maxMp u32 mp. */
    private Writer restore(CharacterRecord hero, long[] potion) {
        int spent = Math.max(0, mpSpent.getOrDefault(hero, 0) - (int) potion[2]);
        mpSpent.put(hero, spent);
        return new Writer().u8(0x17).u32(hero.maxMp()).u32(hero.maxMp() - spent);
    }

    private static Writer magicReply(int kind, long skill, long caster, long target, int category, int flag, int duration) {
        return new Writer().u8(0x31).u8(kind).u32(skill).u32(caster).u32(target).u32(category).u32(flag).u32(0).u32(duration).u32(0).u32(0).u32(0);
    }

    /**
     * 08 01 u32 target u16 delay u16 distance: a basic attack on a monster takes 40 of its health
     * and answers with its health (22, as target does). At 0 it is dead; 3 s later it stands
     * again at full health.
     */
    private void attack(Session session, Reader in) throws IOException {
        if (in.u8() != 1) return;
        int actor = (int) in.u32();
        in.u16();
        in.u16();
        in.end();
        Npc npc;
        synchronized (this) {
            npc = npcs.get(actor);
        }
        if (npc != null) wound(session, npc, 40);
    }

    /** A living monster loses damage of its health, told as target's answer; at 0 it stands again 3 s later. */
    private void wound(Session session, Npc npc, int damage) throws IOException {
        int actor = npc.id;
        synchronized (this) {
            if (npc.group != 1 || npc.hp <= 0) return;
            npc.hp = Math.max(0, npc.hp - damage);
        }
        session.send(new Writer().u8(TARGET).u32(actor).u8(npc.group).u32(npc.hp).u32(npc.maxHp).u8(0));
        if (npc.hp > 0) return;
        Thread respawn = new Thread(() -> {
            try {
                Thread.sleep(3000);
                synchronized (this) { npc.hp = npc.maxHp; }
                session.send(new Writer().u8(TARGET).u32(actor).u8(npc.group).u32(npc.hp).u32(npc.maxHp).u8(0));
            } catch (InterruptedException | IOException ignored) {
                // the session ended: the monster stands again on its next target request
            }
        });
        respawn.setDaemon(true);
        respawn.start();
    }

    // ---- Genie ----

    /** The result the next Genie start gets: 1 confirms; the console's "genie-refuse N" makes it N once. */
    private int genieResult = 1;

    /**
     * 97 01 04 (start) and 97 01 05 (stop) are answered 97 01 04|05 u16 result [u16 hours when
     * result is 1]; 97 01 02 (options) gets 97 01 02 and 100 zero bytes. 97 02 kind rest is a
     * gameplay packet in Genie's envelope, kinds 1-4 standing for 06, 09, 08 and 31: it is
     * handled as if it had come bare.
     */
    private void genie(Session session, Reader in) throws IOException {
        int version = in.u8();
        if (version == 2) {
            int kind = in.u8();
            if (kind < 1 || kind > 4) throw new IOException("bad genie envelope");
            handle(session, new int[] {0x06, 0x09, 0x08, 0x31}[kind - 1], in);
            return;
        }
        if (version != 1) return;
        int sub = in.u8();
        in.end();
        if (sub == 2) session.send(new Writer().u8(GENIE).u8(1).u8(2).bytes(new byte[100]));
        else if (sub == 4 || sub == 5) {
            int result, hours;
            synchronized (this) {
                result = sub == 4 ? genieResult : 1;
                genieResult = 1;
                hours = session.account.genieHours;
            }
            Writer reply = new Writer().u8(GENIE).u8(1).u8(sub).u16(result);
            session.send(result == 1 ? reply.u16(hours) : reply);
        }
    }

    /** E9 C2 00 u32 request: Genie's leader query. Stand-in players have no Genie leader: E9 C2 01 u32 request, mode 0, leader 0, no members, target 0. */
    private void genieLeader(Session session, Reader in) throws IOException {
        in.u8();
        if (in.u8() != 0) return;
        long request = in.u32();
        in.end();
        session.send(new Writer().u8(RECONNECT).u8(0xC2).u8(1).u32(request).u8(0).u32(0).u8(0).u32(0));
    }

    /** The console's "genie-refuse N": the next Genie start is refused with result N (not 1). */
    private synchronized String genieRefuse(String value) {
        try {
            int result = Integer.parseInt(value);
            if (result == 1 || result < 0 || result > 65535) return "usage: genie-refuse N (N not 1)";
            genieResult = result;
            return "next genie start refused with " + result;
        } catch (NumberFormatException bad) {
            return "usage: genie-refuse N";
        }
    }

    // ---- Letters, events, zone rank and the collection race (X5b) ----

    static final int MAIL = 0x6A, EVENT = 0x5F, EVENT_TIMER = 0x7B, RANK = 0x80, SCHEDULE = 0xD8, EVENT_INFO = 0xE2,
            RACE = 0xAF, BDW = 4, CHAOS = 24, RACE_GROUP = 900004000;
    /** A letter: id, status (1 new or unclaimed, 2 read or claimed), sender, subject, body, item (0 for none). */
    static final class Letter {
        final long id, item;
        int status = 1;
        final String sender, subject, body;

        Letter(long id, String sender, String subject, String body, long item) {
            this.id = id;
            this.sender = sender;
            this.subject = subject;
            this.body = body;
            this.item = item;
        }
    }

    /** The letters by character name: Kartal's two from Ayşe, the second a BDWReward with a ring. */
    private final Map<String, List<Letter>> letters = new java.util.HashMap<>(Map.of("Kartal", new ArrayList<>(List.of(
            new Letter(1, SECOND, "Merhaba", "Selam Kartal! Akşam etkinlikte görüşelim.", 0),
            new Letter(2, "BDWReward", "BDW ödülü", "Border Defence War ödülün ektedir.", RING)))));
    /** The sign-up: the event (4 BDW, 24 Chaos, 0 none), when it closes (ms), who joined (Ayşe is SECOND_ID); the zone Ayşe went to. */
    private int signup;
    private long signupEnd;
    private final Set<Integer> joined = new LinkedHashSet<>();
    private int secondEventZone;
    /** The collection race runs while raceOn. */
    private boolean raceOn;

    private synchronized List<Letter> letters(CharacterRecord hero) {
        return letters.computeIfAbsent(hero.name, name -> new ArrayList<>());
    }

    /**
     * 6A 06 sub: 01 unread count; 02 inbox (status 1), 03 history; 05 u32 read (a text letter
     * becomes read); 04 u32 claim (the item into the bag as 1F 05, 6A 06 04 1, then INFO again;
     * -2 when the bag is full); 07 u8 n n×u32 delete (not an unclaimed item), answering the ids gone.
     */
    private void mail(Session session, Reader in) throws IOException {
        if (in.u8() != 6) return;
        int sub = in.u8();
        List<Writer> replies = new ArrayList<>();
        synchronized (this) {
            CharacterRecord hero = hero(session);
            List<Letter> box = letters(hero);
            Writer reply = new Writer().u8(MAIL).u8(6).u8(sub);
            if (sub == 1) {
                in.end();
                replies.add(reply.u8((int) box.stream().filter(l -> l.status == 1).count()));
            } else if (sub == 2 || sub == 3) {
                in.end();
                List<Letter> shown = new ArrayList<>();
                for (Letter l : box) if ((l.status == 1) == (sub == 2)) shown.add(l);
                reply.u8(1).u8(shown.size());
                long date = System.currentTimeMillis() / 1000;
                for (Letter l : shown) {
                    reply.u32(l.id).u8(l.status).str1(l.subject).str1(l.sender).u8(l.item == 0 ? 1 : 2);
                    if (l.item != 0) reply.u32(l.item).u16(1).u32(0);
                    reply.u32(date - l.id * 3600).u16(30).u32(0);
                }
                replies.add(reply);
            } else if (sub == 5) {
                long id = in.u32();
                in.end();
                Letter l = box.stream().filter(x -> x.id == id).findFirst().orElse(null);
                if (l == null) replies.add(reply.u8(0));
                else {
                    if (l.item == 0) l.status = 2;
                    replies.add(reply.u8(1).u32(l.id).str1(l.body));
                }
            } else if (sub == 4) {
                long id = in.u32();
                in.end();
                Letter l = box.stream().filter(x -> x.id == id).findFirst().orElse(null);
                int bag = hero.freeBagSlot(-1);
                if (l == null || l.item == 0 || l.status != 1) replies.add(reply.u8(0xFF));
                else if (bag < 0) replies.add(reply.u8(0xFE));
                else {
                    hero.items[bag] = new Item(l.item, 1);
                    l.status = 2;
                    replies.add(changed(GIVEN, hero, bag));
                    replies.add(reply.u8(1));
                    replies.add(info(session, hero));
                    replies.addAll(view(session, hero));
                }
            } else if (sub == 7) {
                int n = in.u8();
                List<Long> gone = new ArrayList<>();
                for (int i = 0; i < n; i++) {
                    long id = in.u32();
                    if (box.removeIf(l -> l.id == id && !(l.status == 1 && l.item != 0))) gone.add(id);
                }
                in.end();
                reply.u8(gone.size());
                for (long id : gone) reply.u32(id);
                replies.add(reply);
            } else return;
        }
        for (Writer reply : replies) session.send(reply);
    }

    /** E9 D8: the server clock (u32 hour, minute, second), then the schedule's three events (str name, u32 hour, u32 minute). */
    static Writer schedule() {
        java.time.LocalTime now = java.time.LocalTime.now();
        return new Writer().u8(RECONNECT).u8(SCHEDULE).u32(now.getHour()).u32(now.getMinute()).u32(now.getSecond()).u16(3)
                .str("Border Defence War").u32(20).u32(0).str("Chaos").u32(21).u32(0).str("Juraid Dağı").u32(22).u32(30);
    }

    /** What a character gets on entering, besides its state: the schedule, an open sign-up and a running race. */
    private synchronized List<Writer> entry() {
        List<Writer> replies = new ArrayList<>(List.of(schedule()));
        if (signup != 0 && signupEnd > System.currentTimeMillis()) {
            replies.addAll(signupOpen());
            replies.add(counts());
        }
        if (raceOn) replies.add(race(0));
        return replies;
    }

    /** 5F 07 i16 event u16 seconds left, and E9 E2 01 u8 kind (1 Chaos, 2 BDW) u8 n n×(u32 item u32 count): the rewards. */
    private List<Writer> signupOpen() {
        int seconds = (int) Math.max(0, (signupEnd - System.currentTimeMillis()) / 1000);
        Writer rewards = new Writer().u8(RECONNECT).u8(EVENT_INFO).u8(1).u8(signup == CHAOS ? 1 : 2).u8(2)
                .u32(POTION).u32(5).u32(RING).u32(1);
        return List.of(new Writer().u8(EVENT).u8(7).u16(signup).u16(seconds), rewards);
    }

    /** 5F 10 u16 event, then Chaos: u16 total; BDW: u16 Karus, u16 El Morad. */
    private Writer counts() {
        int karus = 0, elmo = 0;
        for (int id : joined) {
            Session player = null;
            for (Session s : sessions) if (s.id == id) player = s;
            if (id == SECOND_ID || player != null && player.account != null && player.account.nation == 1) karus++;
            else elmo++;
        }
        Writer counts = new Writer().u8(EVENT).u8(0x10).u16(signup).u16(signup == CHAOS ? karus + elmo : karus);
        return signup == CHAOS ? counts : counts.u16(elmo);
    }

    private List<Session> inWorld() {
        List<Session> all = new ArrayList<>();
        for (Session s : sessions) if (s.hero != null) all.add(s);
        return all;
    }

    /**
     * The console's "event chaos|bdw SECONDS" opens a sign-up (Ayşe signs up at once); "event start"
     * moves the joined in (a zone change to the arena's middle, as a warp's).
     */
    String event(String args) {
        String[] words = args.trim().split("\\s+");
        List<Session> to;
        List<Writer> sent = new ArrayList<>();
        synchronized (this) {
            to = inWorld();
            if (words[0].equals("start")) {
                if (signup == 0) return "no event";
                int zone = signup == BDW ? 84 : 85;
                List<Session> moved = new ArrayList<>();
                for (Session s : to) if (joined.contains(s.id)) moved.add(s);
                if (joined.contains(SECOND_ID)) secondEventZone = zone;
                signup = 0;
                joined.clear();
                for (Session s : moved) {
                    List<Session> before = neighbours(s);
                    // The arenas are 256 units across: everyone starts in the middle.
                    s.hero.zone = zone;
                    s.hero.x = s.hero.z = 1280;
                    sendQuietly(s, new Writer().u8(ZONE_CHANGE).u16(zone).u16(0).u16(s.hero.x).u16(s.hero.z).u16(s.hero.y).u8(0).u16(0));
                    sendQuietly(s, info(s, s.hero));
                    for (Writer seen : view(s, s.hero)) sendQuietly(s, seen);
                    sendQuietly(s, new Writer().u8(EVENT_TIMER).u8(5).u16(1800));
                    moved(s, before);
                }
                return moved.size() + " player(s) moved to zone " + zone;
            }
            int kind = words[0].equals("chaos") ? CHAOS : words[0].equals("bdw") ? BDW : 0;
            int seconds;
            try {
                seconds = Integer.parseInt(words[words.length - 1]);
            } catch (NumberFormatException bad) {
                return "usage: event chaos|bdw SECONDS, event start";
            }
            if (kind == 0 || words.length < 2) return "usage: event chaos|bdw SECONDS, event start";
            signup = kind;
            signupEnd = System.currentTimeMillis() + seconds * 1000L;
            joined.clear();
            joined.add(SECOND_ID);
            secondEventZone = 0;
            sent.addAll(signupOpen());
            sent.add(counts());
        }
        for (Session s : to) for (Writer w : sent) sendQuietly(s, w);
        return (signup == CHAOS ? "Chaos" : "BDW") + " sign-up open for " + words[words.length - 1] + " s";
    }

    /** 5F 08 joins, 5F 09 cancels: 5F 08|09 u8 result (1 ok, 0 refused) i16 event, then everyone's 5F 10. */
    private void event(Session session, Reader in) throws IOException {
        int sub = in.u8();
        in.end();
        if (sub != 8 && sub != 9) return;
        Writer counts = null;
        List<Session> to;
        boolean ok;
        int id;
        synchronized (this) {
            hero(session);
            boolean open = signup != 0 && signupEnd > System.currentTimeMillis();
            ok = open && (sub == 8 ? joined.add(session.id) : joined.remove(session.id));
            id = signup == 0 ? 0xFFFF : signup;
            to = inWorld();
            if (ok) counts = counts();
        }
        session.send(new Writer().u8(EVENT).u8(sub).u8(ok ? 1 : 0).u16(id));
        if (counts != null) for (Session s : to) sendQuietly(s, counts);
    }

    /** The players in a zone, with Ayşe where she went: {name, nation, np}. */
    private List<Object[]> players(int zone) {
        List<Object[]> rows = new ArrayList<>();
        for (Session s : inWorld())
            if (s.hero.zone == zone) rows.add(new Object[] {s.hero.name, s.account.nation, 0L});
        if (secondEventZone == zone) rows.add(new Object[] {SECOND, 1, (long) SECOND_NP});
        rows.sort((a, b) -> Long.compare((long) b[2], (long) a[2]));
        return rows;
    }

    /**
     * 80 01 (zone NP rank): 2 × (u16 n, n × {str name, u8 nation, u16 clan id, u16 0, str clan, u32 np,
     * u16 bonus, u8 symbol}), u16 own rank, u32 own NP, u16 bonus: the players in the character's zone,
     * Karus first. 80 02 (BDW, zone 84): 2 × (u16 n, n × {str name, u8 nation, u16 0, u16 0, str clan,
     * u32 points}), u32 u32. 80 03 (Chaos, zone 85): u8 n, n × {str name, u16 kills, u16 deaths}, u32 u32.
     */
    private void rank(Session session, Reader in) throws IOException {
        int sub = in.u8();
        in.end();
        Writer reply = new Writer().u8(RANK).u8(sub);
        synchronized (this) {
            CharacterRecord hero = hero(session);
            List<Object[]> rows = players(hero.zone);
            if (sub == 1) {
                int mine = 0;
                for (int nation = 1; nation <= 2; nation++) {
                    List<Object[]> side = new ArrayList<>();
                    for (Object[] row : rows) if ((int) row[1] == nation) side.add(row);
                    reply.u16(side.size());
                    for (Object[] row : side)
                        reply.str((String) row[0]).u8(nation).u16(0).u16(0).str("").u32((long) row[2]).u16(0).u8(0);
                }
                for (int i = 0; i < rows.size(); i++) if (rows.get(i)[0].equals(hero.name)) mine = i + 1;
                reply.u16(mine).u32(0).u16(0);
            } else if (sub == 2) {
                for (int nation = 1; nation <= 2; nation++) {
                    List<Object[]> side = new ArrayList<>();
                    for (Object[] row : rows) if ((int) row[1] == nation) side.add(row);
                    reply.u16(side.size());
                    for (Object[] row : side) reply.str((String) row[0]).u8(nation).u16(0).u16(0).str("").u32(row[0].equals(SECOND) ? 3 : 1);
                }
                reply.u32(1000).u32(2000);
            } else if (sub == 3) {
                reply.u8(rows.size());
                for (Object[] row : rows) reply.str((String) row[0]).u16(row[0].equals(SECOND) ? 2 : 1).u16(0);
                reply.u32(0).u32(0);
            } else return;
        }
        session.send(reply);
    }

    /**
     * E9 AF 00 (new) or 01 (resend): three targets {u16 proto, u16 count} (01 adds u16 kills), ten
     * rewards {u32 id, u32 count, u8 rate}, u32 seconds, u16 done, u16 limit, u8 nation, str name, u8 zone.
     */
    static Writer race(int sub) {
        Writer race = new Writer().u8(RECONNECT).u8(RACE).u8(sub);
        int[][] targets = {{101, 20}, {102, 10}, {103, 5}};
        for (int[] target : targets) {
            race.u16(target[0]).u16(target[1]);
            if (sub == 1) race.u16(0);
        }
        long[][] rewards = {{900000000L, 100000, 100}, {900001000L, 50000, 100}, {RACE_GROUP, 1, 50}, {POTION, 10, 100}};
        for (int i = 0; i < 10; i++)
            if (i < rewards.length) race.u32(rewards[i][0]).u32(rewards[i][1]).u8((int) rewards[i][2]);
            else race.u32(0).u32(0).u8(0);
        return race.u32(3600).u16(0).u16(100).u8(0).str("Toplama Yarışı").u8(21);
    }

    /** The console's "race start|end": E9 AF 00 or 04 to everyone in the world. */
    String race(String args) {
        boolean start = args.trim().equals("start");
        if (!start && !args.trim().equals("end")) return "usage: race start|end";
        List<Session> to;
        synchronized (this) {
            raceOn = start;
            to = inWorld();
        }
        Writer sent = start ? race(0) : new Writer().u8(RECONNECT).u8(RACE).u8(4);
        for (Session s : to) sendQuietly(s, sent);
        return "race " + (start ? "started" : "ended") + " for " + to.size() + " player(s)";
    }

    /** E9 AF 06 u8 slot: the random group's items, E9 AF 06 u8 slot u16 2 u32 n n×(u32 id u16 rate u32 amount) u8 2. */
    private void raceGroup(Session session, Reader in) throws IOException {
        if (in.u8() != 6) return;
        int slot = in.u8();
        in.end();
        if (!raceOn || slot != 2) return;
        session.send(new Writer().u8(RECONNECT).u8(RACE).u8(6).u8(slot).u16(2).u32(3)
                .u32(RING).u16(1000).u32(1).u32(EARRING).u16(2000).u32(1).u32(BREAD).u16(7000).u32(3).u8(2));
    }

    // ---- Shutdown ----

    public synchronized boolean isClosed() {
        return closed;
    }

    /** Stops accepting and closes every client connection; returns at once. */
    @Override
    public void close() {
        List<Session> open;
        synchronized (this) {
            if (closed) return;
            closed = true;
            open = new ArrayList<>(sessions);
        }
        closeQuietly(listener);
        updates.close();
        for (Session session : open) session.close();
    }

    private static void closeQuietly(AutoCloseable resource) {
        try {
            resource.close();
        } catch (Exception ignored) {
        }
    }

    // ---- Payload helpers ----

    /** Builds a payload: little-endian integers, str as a u16 length with windows-1254 bytes. */
    static final class Writer {
        private final ByteArrayOutputStream data = new ByteArrayOutputStream();

        Writer u8(int value) {
            data.write(value);
            return this;
        }

        Writer u16(int value) {
            return u8(value).u8(value >> 8);
        }

        Writer u32(long value) {
            return u16((int) value).u16((int) (value >> 16));
        }

        Writer bytes(byte[] value) {
            data.writeBytes(value);
            return this;
        }

        Writer str(String value) {
            byte[] bytes = value.getBytes(TEXT);
            return u16(bytes.length).bytes(bytes);
        }

        /** A u8 length with windows-1254 bytes. */
        Writer str1(String value) {
            byte[] bytes = value.getBytes(TEXT);
            return u8(bytes.length).bytes(bytes);
        }

        byte[] toByteArray() {
            return data.toByteArray();
        }
    }

    /** Parses a payload; reading past its end throws. */
    static final class Reader {
        private final byte[] data;
        private int offset;

        Reader(byte[] payload) {
            data = payload;
        }

        private void need(int count) throws IOException {
            if (count > data.length - offset) throw new EOFException("payload too short");
        }

        int u8() throws IOException {
            need(1);
            return data[offset++] & 255;
        }

        /** The next byte without reading it, -1 at the end. */
        int peek() {
            return offset < data.length ? data[offset] & 255 : -1;
        }

        int remaining() {
            return data.length - offset;
        }

        int u16() throws IOException {
            return u8() | u8() << 8;
        }

        long u32() throws IOException {
            return (u16() | (long) u16() << 16) & 0xffffffffL;
        }

        byte[] bytes(int length) throws IOException {
            need(length);
            offset += length;
            return Arrays.copyOfRange(data, offset - length, offset);
        }

        String str() throws IOException {
            int length = u16();
            need(length);
            offset += length;
            return new String(Arrays.copyOfRange(data, offset - length, offset), TEXT);
        }

        /** A u8 length with windows-1254 bytes. */
        String str1() throws IOException {
            int length = u8();
            need(length);
            offset += length;
            return new String(Arrays.copyOfRange(data, offset - length, offset), TEXT);
        }

        /** Throws when bytes are left over. */
        void end() throws IOException {
            if (offset != data.length) throw new IOException("payload too long");
        }
    }

    // ---- Self-update over HTTP ----

    /** The update manifest's address, for the client's "manifest" setting. */
    public String manifestUrl() {
        return updates.base + "manifest.json";
    }

    /** The home page's address, for the client's "home" setting. */
    public String homeUrl() {
        return updates.base;
    }

    /**
     * Serves GET / (the home page, a short plain text), /manifest.json, /apk/CODE and /delta/FROM-TO
     * for the builds 1 to current. A build is made up from its code: one pseudo-random body shared
     * by all builds, the code stamped at its head and 256 bytes more per code, so neighbouring
     * builds differ a little. Files honour
     * "Range: bytes=N-", so a download can resume. The manifest carries no signature: the stand-in
     * has no private key.
     */
    static final class Updates {
        private static final java.util.regex.Pattern APK = java.util.regex.Pattern.compile("/apk/([0-9]{1,6})"),
                DELTA = java.util.regex.Pattern.compile("/delta/([0-9]{1,6})-([0-9]{1,6})");
        private final com.sun.net.httpserver.HttpServer http;
        final String base;
        private int current = 1;

        Updates(int port) throws IOException {
            http = com.sun.net.httpserver.HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            http.createContext("/", this::serve);
            http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(job -> {
                Thread thread = new Thread(job, "stand-in-http");
                thread.setDaemon(true);
                return thread;
            }));
            http.start();
            base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        }

        /** The console's "offer N": build N becomes the current one; codes only go up. */
        synchronized String offer(String code) {
            if (!code.matches("[0-9]{1,6}") || Integer.parseInt(code) < current)
                return "offer needs a version code of at least " + current;
            current = Integer.parseInt(code);
            return "offering build " + current;
        }

        void close() {
            http.stop(0);
        }

        static byte[] build(int code) {
            byte[] apk = new byte[32 * 1024 + code * 256];
            new java.util.Random(7).nextBytes(apk);
            byte[] stamp = ("stand-in build " + code).getBytes(TEXT);
            System.arraycopy(stamp, 0, apk, 0, stamp.length);
            return apk;
        }

        /** The whole build and, from build 2 on, one delta per step from build 1. */
        synchronized byte[] manifest() throws IOException {
            byte[] apk = build(current);
            StringBuilder json = new StringBuilder("{\"versionCode\":" + current + ",\"bytes\":" + apk.length
                    + ",\"sha256\":\"" + sha256(apk) + "\",\"url\":\"" + base + "apk/" + current + "\"");
            for (int code = 1; code < current; code++) {
                byte[] from = build(code), to = build(code + 1), delta = delta(from, to);
                json.append(code == 1 ? ",\"chain\":[" : ",").append("{\"baseCode\":" + code + ",\"baseBytes\":" + from.length
                        + ",\"baseSha256\":\"" + sha256(from) + "\",\"targetCode\":" + (code + 1) + ",\"targetBytes\":" + to.length
                        + ",\"targetSha256\":\"" + sha256(to) + "\",\"bytes\":" + delta.length + ",\"sha256\":\"" + sha256(delta)
                        + "\",\"url\":\"" + base + "delta/" + code + "-" + (code + 1) + "\"}").append(code + 1 == current ? "]" : "");
            }
            return json.append("}").toString().getBytes(TEXT);
        }

        private void serve(com.sun.net.httpserver.HttpExchange exchange) throws IOException {
            try {
                String path = exchange.getRequestURI().getPath();
                java.util.regex.Matcher apk = APK.matcher(path), delta = DELTA.matcher(path);
                byte[] body = null;
                synchronized (this) {
                    if (path.equals("/manifest.json")) body = manifest();
                    else if (path.equals("/")) body = "Bellaza: oyunun ana sayfası.\n".getBytes(java.nio.charset.StandardCharsets.UTF_8);
                    else if (apk.matches() && Integer.parseInt(apk.group(1)) >= 1 && Integer.parseInt(apk.group(1)) <= current)
                        body = build(Integer.parseInt(apk.group(1)));
                    else if (delta.matches() && Integer.parseInt(delta.group(1)) >= 1
                            && Integer.parseInt(delta.group(1)) < Integer.parseInt(delta.group(2))
                            && Integer.parseInt(delta.group(2)) <= current)
                        body = delta(build(Integer.parseInt(delta.group(1))), build(Integer.parseInt(delta.group(2))));
                }
                if (body == null) {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                String range = exchange.getRequestHeaders().getFirst("Range");
                int start = 0;
                if (range != null && range.matches("bytes=[0-9]{1,9}-")) {
                    start = Integer.parseInt(range.substring(6, range.length() - 1));
                    if (start >= body.length) {
                        exchange.sendResponseHeaders(416, -1);
                        return;
                    }
                    exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (body.length - 1) + "/" + body.length);
                }
                exchange.getResponseHeaders().set("Content-Type", path.endsWith(".json") ? "application/json"
                        : path.equals("/") ? "text/plain; charset=utf-8" : "application/octet-stream");
                exchange.sendResponseHeaders(range != null && range.matches("bytes=[0-9]{1,9}-") ? 206 : 200, body.length - start);
                exchange.getResponseBody().write(body, start, body.length - start);
            } finally {
                exchange.close();
            }
        }

        static String sha256(byte[] data) {
            try {
                StringBuilder hex = new StringBuilder();
                for (byte value : java.security.MessageDigest.getInstance("SHA-256").digest(data))
                    hex.append(String.format("%02x", value & 255));
                return hex.toString();
            } catch (java.security.NoSuchAlgorithmException missing) {
                throw new IllegalStateException(missing);
            }
        }

        /**
         * The plainest patch in the BSDIFF40 layout the client reads (jbsdiff): the header, then
         * gzip blocks for one control entry, the bytewise difference over the shared length and
         * the new build's remaining bytes. The JDK has no bzip2, and jbsdiff reads gzip as well.
         */
        static byte[] delta(byte[] from, byte[] to) throws IOException {
            int shared = Math.min(from.length, to.length);
            byte[] difference = new byte[shared];
            for (int i = 0; i < shared; i++) difference[i] = (byte) (to[i] - from[i]);
            byte[] control = gzip(concat(offset(shared), offset(to.length - shared), offset(0)));
            byte[] diff = gzip(difference), extra = gzip(Arrays.copyOfRange(to, shared, to.length));
            return concat("BSDIFF40".getBytes(TEXT), offset(control.length), offset(diff.length), offset(to.length),
                    control, diff, extra);
        }

        /** A bsdiff number: eight bytes, little-endian (these are never negative). */
        private static byte[] offset(long value) {
            byte[] bytes = new byte[8];
            for (int i = 0; i < 8; i++) bytes[i] = (byte) (value >> 8 * i);
            return bytes;
        }

        private static byte[] gzip(byte[] data) throws IOException {
            ByteArrayOutputStream packed = new ByteArrayOutputStream();
            try (java.util.zip.GZIPOutputStream output = new java.util.zip.GZIPOutputStream(packed)) {
                output.write(data);
            }
            return packed.toByteArray();
        }

        private static byte[] concat(byte[]... parts) {
            ByteArrayOutputStream joined = new ByteArrayOutputStream();
            for (byte[] part : parts) joined.writeBytes(part);
            return joined.toByteArray();
        }
    }

    // ---- Command line ----

    /** java stubs/server/StandInServer.java [port]: serves until quit (or until killed, once stdin ends). */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        StandInServer server;
        try {
            server = new StandInServer(port);
        } catch (IOException problem) {
            System.err.println("Stand-in server cannot listen on 127.0.0.1:" + port + ": " + problem.getMessage());
            System.exit(1);
            return;
        }
        System.out.println("Stand-in server ready on 127.0.0.1:" + server.port() + ", updates at " + server.manifestUrl()
                + " (type help or quit)");
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while (!server.isClosed() && (line = console.readLine()) != null) {
            String answer = server.command(line);
            if (!answer.isEmpty()) System.out.println(answer);
        }
        server.acceptor.join();
    }
}
