/*
 * The other players in view, kept from server packets by id in the order they appeared. accept
 * applies one packet and moves revision on every change; players gives the list that the snapshot
 * publishes. A Player is never changed once listed: a change puts an edited copy in its place, so
 * a reader of the published list never sees one half changed. Player ids are below 10000 (NPCs use
 * 10000-50000). Packets (u16 and u32 little-endian, str1 = u8 length + windows-1254 bytes):
 *   07 u8 kind u32 id: kind 1 the player appears (or is replaced), followed by PLAYER; kind 2 the
 *      player leaves view.
 *      PLAYER = str1 name(≤20) u8 nation u16 zone u16 x×10 u16 z×10 s16 y×10 u8 dead u8 abnormal
 *      u8 invisibility u8 clanRank u8 personalRank u16 clanId, when clanId ≠ 0: str1 clanName(≤20)
 *      u8 grade u8 fame u16 alliance u16 cape u8 r u8 g u8 b u8 capeFlag; then u8 n(≤14)
 *      n×(u8 slot(<14) u32 item), the equipment in view.
 *   06 u32 id u16 x×10 u16 z×10 s16 y×10: the player moves.
 *   11 u32 id: the player dies (NpcScene takes the ids of NPCs).
 *   29 u32 id u8 kind u32 value: kind 3 sets abnormal (3 hidden), kind 5 invisibility; other
 *      kinds are not about how a player shows.
 * A packet for a player not in view changes nothing.
 */
package org.bellaza.preview;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class PlayerScene {
    static final int INOUT = 0x07, MOVE = 0x06, DEAD = 0x11, STATE = 0x29;

    static final class Player {
        int id, nation, zone, clanRank, personalRank;
        String name = "";
        float x, y, z;
        /** 0 alive; abnormal 3 and a nonzero invisibility keep the player out of sight. */
        int dead, abnormal, invisibility;
        /** The player's clan as it shows, null without one. */
        ClanAppearance clan;
        /** Equipment item ids by slot: 6 the right hand, 8 the left. */
        long[] gear = new long[14];

        Player copy() {
            Player copy = new Player();
            copy.id = id; copy.nation = nation; copy.zone = zone; copy.clanRank = clanRank;
            copy.personalRank = personalRank; copy.name = name; copy.x = x; copy.y = y; copy.z = z;
            copy.dead = dead; copy.abnormal = abnormal; copy.invisibility = invisibility;
            copy.clan = clan == null ? null : clan.copy(); copy.gear = gear.clone();
            return copy;
        }
    }

    private final Map<Integer, Player> players = new LinkedHashMap<>();
    int revision;

    static boolean handles(int opcode) {
        return opcode == INOUT || opcode == MOVE || opcode == DEAD || opcode == STATE;
    }

    /** Everyone leaves view, as on a zone change. */
    void clear() { players.clear(); revision++; }

    void accept(int opcode, KoConnection.Reader in) throws IOException {
        if (opcode == INOUT) {
            int kind = in.u8(), id = (int) in.u32();
            if (id < 0 || id >= 10000) throw new IOException("Geçersiz oyuncu kimliği.");
            if (kind == 1) { Player player = player(in, id); in.end(); players.put(id, player); }
            else { in.end(); players.remove(id); }
            revision++;
            return;
        }
        Player player = players.get((int) in.u32());
        if (opcode == MOVE) {
            float x = in.u16() / 10f, z = in.u16() / 10f, y = (short) in.u16() / 10f;
            in.end();
            if (player == null) return;
            player = player.copy(); player.x = x; player.z = z; player.y = y;
        } else if (opcode == DEAD) {
            in.end();
            if (player == null) return;
            player = player.copy(); player.dead = 1;
        } else {
            int kind = in.u8(), value = (int) in.u32();
            in.end();
            if (player == null || kind != 3 && kind != 5) return;
            player = player.copy();
            if (kind == 3) player.abnormal = value; else player.invisibility = value;
        }
        players.put(player.id, player);
        revision++;
    }

    private static Player player(KoConnection.Reader in, int id) throws IOException {
        Player player = new Player();
        player.id = id;
        player.name = in.string1(20);
        player.nation = in.u8();
        player.zone = in.u16();
        player.x = in.u16() / 10f;
        player.z = in.u16() / 10f;
        player.y = (short) in.u16() / 10f;
        player.dead = in.u8();
        player.abnormal = in.u8();
        player.invisibility = in.u8();
        player.clanRank = in.u8();
        player.personalRank = in.u8();
        int clan = in.u16();
        if (clan != 0) {
            ClanAppearance look = player.clan = new ClanAppearance();
            look.id = clan; look.name = in.string1(20); look.grade = in.u8(); look.fame = in.u8();
            look.alliance = in.u16(); look.cape = in.u16();
            look.r = in.u8(); look.g = in.u8(); look.b = in.u8(); look.capeFlag = in.u8();
        }
        int count = in.u8();
        if (count > 14) throw new IOException("Geçersiz oyuncu donanımı.");
        for (int i = 0; i < count; i++) {
            int slot = in.u8();
            if (slot >= 14) throw new IOException("Geçersiz oyuncu donanımı.");
            player.gear[slot] = in.u32();
        }
        return player;
    }

    /** The players in view, as the snapshot publishes them. */
    List<Player> players() { return Collections.unmodifiableList(new ArrayList<>(players.values())); }
}
