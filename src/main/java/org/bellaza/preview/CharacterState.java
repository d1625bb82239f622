/*
 * The character page's social lists and quest progress: friends, the clan's members and notice, a
 * clan invitation waiting for an answer, and quest states with kill counts plus the quests the
 * player tracks. send builds the request for one of GameMenus.actions.characterAction's codes and
 * marks its list pending; accept reads the replies and pushes below; tick gives up on a reply that
 * has not come in 12 s. The instance is the lock CharacterPanel and QuestCatalog read it under.
 *
 * Packets, little-endian; str is a u16 length and the text (KoConnection.Writer.string). The
 * sub-code of a friend or clan request is its action code, and its reply carries the same one.
 *   Friends, opcode 0x49:
 *     C→S 49 01 (list) | 49 02 (refresh) | 49 03 str name (add) | 49 04 str name (delete)
 *     S→C 49 01|02 u8 n, n × {str name, u8 status}  the whole list; status 0 offline, 3 in a party
 *     S→C 49 03 u8 result str name u8 status        added when result is 1
 *     S→C 49 04 u8 result str name                  deleted when result is 1
 *   Clan, opcode 0x3D:
 *     C→S 3D 0D (members) | 3D 65 str name (create) | 3D 66 u32 player str name (invite)
 *         | 3D 67 u16 clan (leave; the leader disbands) | 3D 68 u16 clan str name (remove)
 *         | 3D 75 u32 inviter (join) | 3D 76 u32 inviter (decline)
 *     S→C 3D 0D u8 result [u16 total u16 limit str notice u8 n,
 *                          n × {str name u8 fame u8 level u16 job u8 online}]
 *     S→C 3D 65 u8 result [u16 clan u8 grade str name u32 gold]  created, led by the character
 *     S→C 3D 66 u8 result | 3D 67 u8 result | 3D 68 u8 result str name
 *     S→C 3D 74 u32 inviter str clan                 an invitation to join that clan
 *     S→C 3D 75 u8 result [u16 clan u8 grade str name]  joined
 *   Quests, opcode 0x64 (NpcServiceState reads 64 02 as well and leaves it to this class):
 *     S→C 64 01 u16 n, n × {u16 quest u8 state 4 × u16 kills}  every quest, after entering the
 *                                      world; state 1 active, 2 done, 3 ready to hand in
 *     S→C 64 02 u16 quest u8 state                  one quest's state; 0 forgets the quest
 *     S→C 64 09 u16 quest 4 × u16 kills             kill counts by goal
 */
package org.bellaza.preview;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class CharacterState {
    static final int FRIENDS = 0x49, CLAN = 0x3D, QUESTS = 0x64;

    static final class Friend {
        final String name;
        /** 0 offline, 3 in a party, anything else online. */
        final int status;

        Friend(String name, int status) { this.name = name; this.status = status; }
    }

    static final class Member {
        final String name;
        /** fame 1 leader, 2 assistant; online 0 when not connected. */
        final int level, job, fame, online;

        Member(String name, int level, int job, int fame, int online) {
            this.name = name; this.level = level; this.job = job; this.fame = fame; this.online = online;
        }
    }

    final WorldCombat.Sender sender;
    InfoMessages info = InfoMessages.NONE;
    String notice = "";
    final List<Friend> friends = new ArrayList<>();
    final List<Member> members = new ArrayList<>();
    boolean friendsLoaded, clanLoaded, questLoaded;
    /** The code of the friend or clan request awaiting its reply, 0 for none. */
    int friendPending, clanPending;
    /** When each list last arrived, and when the pending request went out (WorldCombat.time). */
    double lastFriends, lastClan, friendSent, clanSent;
    /** memberLimit 0 when the server gave none. */
    int memberTotal, memberLimit;
    String clanNotice = "";
    /** The inviting player's id, -1 without an invitation; the revision moves for each new one. */
    int inviteSid = -1, inviteRevision;
    String inviteClan = "";
    /** Quest id to state, and quest id to kill counts by goal index. */
    final Map<Integer, Integer> quests = new HashMap<>();
    final Map<Integer, int[]> kills = new HashMap<>();
    /** Tracked quest ids in the order they were picked. */
    final Set<Integer> tracked = new LinkedHashSet<>();

    CharacterState(WorldCombat.Sender sender) { this.sender = sender; }

    synchronized void fail(String message) { notice = message; info.fail(message); }

    void success(String message) { notice = message; info.success(message); }

    /** Tracks a quest, or stops tracking it. */
    synchronized void track(int quest) { if (!tracked.remove(quest)) tracked.add(quest); }

    /** A friend, clan or character name: 1–20 windows-1254 bytes on one line. */
    static boolean validName(String name) {
        try { GameLog.checked(name, 20); return true; } catch (IOException invalid) { return false; }
    }

    /**
     * Sends the request for an action code (see the header): name is the friend, member, player or
     * new clan; id is the invited player's id, the clan id, or for 117/118 the invitation revision,
     * which must still be the current one. One friend and one clan request wait at a time.
     */
    synchronized void send(int code, String name, int id, double now) throws IOException {
        boolean friend = code >= 1 && code <= 4;
        if (code == 117 || code == 118) {
            if (inviteSid < 0 || id != inviteRevision) return;
            int inviter = inviteSid; inviteSid = -1;
            if (code == 117) { clanPending = code; clanSent = now; }
            sender.send(new KoConnection.Writer().u8(CLAN).u8(code).u32(inviter).toByteArray());
            return;
        }
        if (friend ? friendPending != 0 : clanPending != 0) {
            if (code != 2 && code != 13) fail("Önceki istek yanıt bekliyor.");
            return;
        }
        if ((code == 3 || code == 4 || code == 101 || code == 102 || code == 104) && !validName(name)) {
            fail("Geçersiz isim.");
            return;
        }
        KoConnection.Writer packet = new KoConnection.Writer().u8(friend ? FRIENDS : CLAN).u8(code);
        switch (code) {
            case 1, 2, 13 -> { }
            case 3, 4, 101 -> packet.string(name);
            case 102 -> packet.u32(id).string(name);
            case 103 -> packet.u16(id);
            case 104 -> packet.u16(id).string(name);
            default -> throw new IllegalArgumentException("code " + code);
        }
        if (friend) { friendPending = code; friendSent = now; } else { clanPending = code; clanSent = now; }
        try {
            sender.send(packet.toByteArray());
        } catch (IOException lost) {
            if (friend) friendPending = 0; else clanPending = 0;
            throw lost;
        }
    }

    /** A request unanswered for 12 s stops waiting, so the lists can be asked for again. */
    synchronized void tick(double now) {
        if (friendPending != 0 && now - friendSent > 12) {
            friendPending = 0;
            fail("Arkadaş listesi yanıtı gelmedi.");
        }
        if (clanPending != 0 && now - clanSent > 12) { clanPending = 0; fail("Clan yanıtı gelmedi."); }
    }

    /** Returns false for a packet that is not this class's; a malformed one throws. */
    synchronized boolean accept(int opcode, KoConnection.Reader in, WorldSession.Snapshot snapshot, double now)
            throws IOException {
        if (in.remaining() < 1) return false;
        if (opcode == QUESTS) return quest(in);
        if (opcode != FRIENDS && opcode != CLAN) return false;
        int sub = in.u8();
        if (opcode == FRIENDS) {
            if (friendPending == sub) friendPending = 0;
            friend(sub, in, now);
        } else {
            if (clanPending == sub) clanPending = 0;
            clan(sub, in, snapshot, now);
        }
        return true;
    }

    void friend(int sub, KoConnection.Reader in, double now) throws IOException {
        if (sub == 1 || sub == 2) {
            List<Friend> list = new ArrayList<>();
            for (int n = in.u8(); n > 0; n--) list.add(new Friend(in.string(20), in.u8()));
            in.end();
            friends.clear(); friends.addAll(list); friendsLoaded = true; lastFriends = now;
            return;
        }
        if (sub != 3 && sub != 4) throw new IOException("Geçersiz arkadaş paketi");
        int result = in.u8(); String name = in.string(20); int status = sub == 3 ? in.u8() : 0;
        in.end();
        if (result != 1) {
            fail(name + (sub == 3 ? " arkadaş listesine eklenemedi." : " arkadaş listesinden silinemedi."));
            return;
        }
        friends.removeIf(friend -> friend.name.equalsIgnoreCase(name));
        if (sub == 3) { friends.add(new Friend(name, status)); success(name + " arkadaş listesine eklendi."); }
        else success(name + " arkadaş listesinden silindi.");
    }

    void clan(int sub, KoConnection.Reader in, WorldSession.Snapshot snapshot, double now) throws IOException {
        if (sub == 0x74) {
            int inviter = (int) in.u32(); String clan = in.string(20); in.end();
            inviteSid = inviter; inviteClan = clan; inviteRevision++;
            return;
        }
        if (sub != 13 && (sub < 0x65 || sub > 0x68) && sub != 0x75) throw new IOException("Geçersiz clan paketi");
        int result = in.u8();
        if (result != 1) {
            if (sub == 0x68) in.string(20);
            in.end();
            if (sub == 13) { clanLoaded = true; lastClan = now; }
            fail((sub == 13 ? "Clan listesi alınamadı" : sub == 0x65 ? "Clan kurulamadı"
                    : sub == 0x66 ? "Clan daveti gönderilemedi" : sub == 0x75 ? "Clana katılınamadı"
                    : "Clan işlemi reddedildi") + " (" + result + ").");
            return;
        }
        switch (sub) {
            case 13 -> {
                int total = in.u16(), limit = in.u16(); String text = in.string(512);
                List<Member> list = new ArrayList<>();
                for (int n = in.u8(); n > 0; n--) {
                    String name = in.string(20);
                    int fame = in.u8(), level = in.u8(), job = in.u16(), online = in.u8();
                    list.add(new Member(name, level, job, fame, online));
                }
                in.end();
                members.clear(); members.addAll(list); memberTotal = total; memberLimit = limit; clanNotice = text;
                clanLoaded = true; lastClan = now;
            }
            case 0x65, 0x75 -> {
                int id = in.u16(), grade = in.u8();
                String name = in.string(20);
                long gold = sub == 0x65 ? in.u32() : snapshot.gold;
                in.end();
                ClanAppearance joined = snapshot.appearance.copy();
                joined.id = id; joined.grade = grade; joined.name = name; joined.fame = sub == 0x65 ? 1 : 0;
                snapshot.appearance = joined; snapshot.clan = name;
                info.currency(snapshot.gold, gold, "Noah"); snapshot.gold = gold;
                members.clear(); clanLoaded = false;
                success(sub == 0x65 ? name + " clanı kuruldu." : name + " clanına katıldın.");
            }
            case 0x66 -> { in.end(); success("Clan daveti gönderildi."); }
            case 0x67 -> {
                in.end();
                boolean leader = snapshot.appearance.fame == 1;
                snapshot.appearance = new ClanAppearance(); snapshot.clan = "";
                members.clear(); memberTotal = memberLimit = 0; clanNotice = ""; clanLoaded = false;
                success(leader ? "Clan dağıtıldı." : "Clandan ayrıldın.");
            }
            case 0x68 -> {
                String name = in.string(20); in.end();
                if (members.removeIf(member -> member.name.equalsIgnoreCase(name)))
                    memberTotal = Math.max(0, memberTotal - 1);
                success(name + " clandan çıkarıldı.");
            }
        }
    }

    /** 64 01, 02 and 09; the other 0x64 replies belong to NpcServiceState. */
    boolean quest(KoConnection.Reader in) throws IOException {
        int sub = in.data[in.offset] & 0xFF;
        if (sub == 1) {
            in.u8();
            Map<Integer, Integer> states = new HashMap<>(); Map<Integer, int[]> counts = new HashMap<>();
            for (int n = in.u16(); n > 0; n--) {
                int id = in.u16(); states.put(id, in.u8()); counts.put(id, killCounts(in));
            }
            in.end();
            quests.clear(); quests.putAll(states); kills.clear(); kills.putAll(counts); questLoaded = true;
            tracked.removeIf(id -> { int state = quests.getOrDefault(id, 0); return state != 1 && state != 3; });
            return true;
        }
        if (sub == 2 && in.remaining() == 4) {
            in.u8(); int id = in.u16(), state = in.u8(); in.end();
            if (state == 0) quests.remove(id); else quests.put(id, state);
            if (state != 1 && state != 3) { tracked.remove(id); kills.remove(id); }
            return true;
        }
        if (sub == 9) {
            in.u8(); int id = in.u16(); int[] counts = killCounts(in); in.end();
            kills.put(id, counts);
            return true;
        }
        return false;
    }

    static int[] killCounts(KoConnection.Reader in) throws IOException {
        int[] counts = new int[4];
        for (int goal = 0; goal < 4; goal++) counts[goal] = in.u16();
        return counts;
    }
}
