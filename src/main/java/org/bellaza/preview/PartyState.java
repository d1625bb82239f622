/*
 * Keeps the client's view of a party: its members, the leader, the current target, any pending
 * incoming invite and the names already invited. accept decodes server party packets by sub-code
 * and changes this state, while invite, permit, remove and promote only send requests through a
 * sender, so membership changes only when a later server packet arrives. Each visible change bumps
 * revision, and accept republishes the member ids into the snapshot.
 */
package org.bellaza.preview;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

final class PartyState {
    /**
     * At most eight entries; when a member arrives with role 100 it is swapped to index 0.
     */
    final ArrayList<Member> members = new ArrayList<>();
    /**
     * -1 means no leader; leader, target and inviter all hold socket ids.
     */
    int leader = -1;
    int target = -1;
    int inviter = -1;
    /**
     * Only ever incremented, including by clear, so an observer can detect any change by comparing
     * against a stored value.
     */
    int revision = 0;
    String inviteName = "";
    String notice = "";
    /**
     * True while a create-party invite is outstanding; a member arriving in sub 3 or any failed
     * result resets it.
     */
    boolean creating;
    InfoMessages info = InfoMessages.NONE;
    /**
     * Lowercased names of invites already sent, checked by invite so the same name is not invited
     * twice.
     */
    final Set<String> outgoing = new HashSet<>();

    Member get(int id) {
        for (Member member : members) if (member.id == id) return member;
        return null;
    }

    boolean contains(int id) {
        return get(id) != null;
    }

    /**
     * Members are duplicated through Member.copy and the outgoing set is refilled, but info is the
     * same object in both states.
     */
    PartyState copy() {
        PartyState copy = new PartyState();
        copy.info = info;
        for (Member member : members) copy.members.add(member.copy());
        copy.leader = leader;
        copy.target = target;
        copy.inviter = inviter;
        copy.revision = revision;
        copy.inviteName = inviteName;
        copy.notice = notice;
        copy.creating = creating;
        copy.outgoing.addAll(outgoing);
        return copy;
    }

    /**
     * notice and info are left untouched, so the last message survives a reset.
     */
    void clear() {
        members.clear();
        target = leader = inviter = -1;
        inviteName = "";
        creating = false;
        outgoing.clear();
        revision++;
    }

    /**
     * status stays 0 because the snapshot carries no status bits.
     */
    static Member self(WorldSession.Snapshot snapshot) {
        Member member = new Member();
        member.id = snapshot.socketId;
        member.name = WireNames.display(snapshot.name);
        member.hp = snapshot.hp;
        member.maxHp = snapshot.maxHp;
        member.mp = snapshot.mp;
        member.maxMp = snapshot.maxMp;
        member.level = snapshot.level;
        member.classId = snapshot.classId;
        member.nation = snapshot.nation;
        return member;
    }

    /**
     * The first byte selects the sub-packet; unknown sub-codes change nothing except refreshing
     * snapshot.party.
     */
    void accept(KoConnection.Reader packet, WorldSession.Snapshot snapshot) throws IOException {
        int sub = packet.u8();
        // Sub 2 is an incoming invite; it returns early and skips the snapshot.party update at the
        // end.
        if (sub == 2) {
            int id = (int) packet.u32();
            String name = WireNames.display(packet.string(20));
            packet.end();
            inviter = id;
            inviteName = name;
            info.system(name + " parti daveti gönderdi");
            revision++;
            return;
        }
        if (sub == 3) {
            // result code is signed; negative values are error codes
            short result = (short) packet.u16();
            // Any result other than 1 is treated as failure; the code is turned into text by
            // error.
            if (result != 1) {
                packet.end();
                creating = false;
                outgoing.clear();
                notice = error(result);
                info.fail(notice);
                revision++;
                return;
            }
            Member member = new Member();
            member.id = (int) packet.u32();
            int role = packet.u8();
            member.name = WireNames.display(packet.string(20));
            member.maxHp = packet.u16();
            member.hp = packet.u16();
            member.level = packet.u8();
            member.classId = packet.u16();
            member.maxMp = packet.u16();
            member.mp = packet.u16();
            member.nation = packet.u8();
            // Unused bytes are still read so the reader stays aligned before end is called.
            packet.u8();
            int targetId = (int) packet.u32();
            packet.u8();
            packet.u8();
            packet.end();
            if (member.id < 0 || member.hp > member.maxHp || member.mp > member.maxMp)
                throw new IOException("Geçersiz parti üyesi");
            // When our own create request is the first to succeed, the joining player arrives
            // first, so we add ourselves as leader. For example, with members empty, creating set,
            // socketId 3 and member id 7, the list becomes [3, 7] with leader 3.
            if (members.isEmpty() && creating && member.id != snapshot.socketId) {
                members.add(self(snapshot));
                leader = snapshot.socketId;
            }
            Member old = get(member.id);
            if (old != null) {
                // The join packet has no status bits, so the previous bits are kept when an entry
                // is replaced.
                member.status = old.status;
                members.set(members.indexOf(old), member);
            } else if (members.size() < 8) {
                members.add(member);
            } else throw new IOException("Parti kapasitesi aşıldı");
            if (old == null) info.system(member.name + " partiye katıldı");
            // If no leader is known, the first member seen becomes leader.
            if (leader < 0) leader = member.id;
            if (role == 100) {
                int index = members.indexOf(member);
                if (index > 0) Collections.swap(members, 0, index);
                leader = member.id;
                info.system(member.name + " parti başkanı oldu");
            }
            // A joined name is no longer pending; after a create succeeds, every pending name is
            // dropped.
            outgoing.remove(member.name.toLowerCase(Locale.ROOT));
            if (creating) outgoing.clear();
            target = targetId;
            inviter = -1;
            inviteName = "";
            creating = false;
            notice = "";
            revision++;
        } else if (sub == 4) {
            int id = (int) packet.u32();
            packet.end();
            Member leaving = get(id);
            if (leaving != null) info.system(leaving.name + " partiden ayrıldı / çıkarıldı");
            // If we are the one leaving, the whole party is dropped.
            if (id == snapshot.socketId) clear();
            else {
                members.removeIf(member -> member.id == id);
                // A party needs at least two members, so losing one from a pair clears everything.
                if (members.size() >= 2) revision++;
                else clear();
            }
        } else if (sub == 5) {
            packet.end();
            if (!members.isEmpty()) info.system("Parti dağıldı");
            clear();
        } else if (sub == 6) {
            int id = (int) packet.u32();
            int maxHp = packet.u16();
            int hp = packet.u16();
            int maxMp = packet.u16();
            int mp = packet.u16();
            packet.end();
            Member member = get(id);
            if (member != null) {
                member.maxHp = maxHp;
                // Current values are capped at the new maximums, so hp 120 with maxHp 100 is
                // stored as 100.
                member.hp = Math.min(hp, maxHp);
                member.maxMp = maxMp;
                member.mp = Math.min(mp, maxMp);
                revision++;
            }
        } else if (sub == 7 || sub == 8) {
            int id = (int) packet.u32();
            // Sub 7 carries the level as one byte; sub 8 carries the class as two.
            int value = sub == 7 ? packet.u8() : packet.u16();
            packet.end();
            Member member = get(id);
            if (member != null) {
                if (sub == 7) member.level = value;
                else member.classId = value;
                revision++;
            }
        } else if (sub == 9) {
            int id = (int) packet.u32();
            int mask = packet.u8();
            boolean on = packet.u8() != 0;
            packet.end();
            Member member = get(id);
            // Only masks 1 to 5 are applied, which gives bits 2 to 32; for example mask 3 sets or
            // clears bit 8.
            if (member != null && mask >= 1 && mask <= 5) {
                int bit = 1 << mask;
                member.status = on ? member.status | bit : member.status & ~bit;
                revision++;
            }
        } else if (sub == 31) {
            int id = (int) packet.u32();
            int found = packet.u8();
            packet.end();
            // A zero found flag clears the target to -1.
            target = found != 0 ? id : -1;
            revision++;
        }
        // Rebuilt from the list on every path that reaches here, so it always follows member
        // order.
        snapshot.party = members.stream().mapToInt(member -> member.id).toArray();
    }

    void invite(WorldSession.Snapshot snapshot, String value, WorldCombat.Sender sender) throws IOException {
        String message;
        // Once a party exists, only the leader may invite.
        if (!members.isEmpty() && leader != snapshot.socketId)
            message = "Yalnız parti başkanı davet edebilir";
        else if (members.size() >= 8) message = "Parti dolu";
        else {
            String requested = GameLog.checked(value, 20);
            String key = requested.toLowerCase(Locale.ROOT);
            // The request is dropped silently while a create is pending, while an incoming invite
            // is waiting, or when the name was already invited.
            if (creating || inviter >= 0 || outgoing.contains(key)) return;
            for (Member member : members) if (member.name.equalsIgnoreCase(requested)) return;
            boolean creatingParty = members.isEmpty();
            // The second byte is 1 to create a party or 3 to add to an existing one.
            sender.send(GameLog.encoded(new KoConnection.Writer().u8(0x2F).u8(creatingParty ? 1 : 3), requested).u8(0xFF).toByteArray());
            creating = creatingParty;
            outgoing.add(key);
            notice = "Parti daveti gönderildi";
            return;
        }
        notice = message;
        info.fail(message);
    }

    void permit(boolean accept, WorldCombat.Sender sender) throws IOException {
        // The local invite is cleared at once, without waiting for a reply.
        if (inviter < 0) return;
        sender.send(new KoConnection.Writer().u8(0x2F).u8(2).u8(accept ? 1 : 0).toByteArray());
        inviter = -1;
        inviteName = "";
        revision++;
    }

    void remove(int id, int self, WorldCombat.Sender sender) throws IOException {
        // A member may remove itself, and the leader may remove anyone; nothing is sent for ids
        // not in the list.
        if (contains(id) && (id == self || leader == self))
            sender.send(new KoConnection.Writer().u8(0x2F).u8(4).u32(id).toByteArray());
    }

    void promote(int id, int self, WorldCombat.Sender sender) throws IOException {
        // Only the leader may promote, and only another current member.
        if (leader == self && id != self && contains(id))
            sender.send(new KoConnection.Writer().u8(0x2F).u8(28).u32(id).toByteArray());
    }

    /**
     * Maps the signed result codes from sub 3; unknown codes appear as numbers in the message.
     */
    static String error(int code) {
        if (code == -2) return "Parti seviye koşulu sağlanmıyor";
        if (code == -3) return "Bu bölgede karşı ırkla parti kurulamaz";
        if (code == -5 || code == -9) return "Bölge parti davetine izin vermiyor";
        if (code == -6) return "Oyuncu bulunamadı";
        if (code == -7) return "Oyuncu zaten partide";
        if (code == -1) return "Parti daveti reddedildi";
        return "Parti isteği reddedildi (" + code + ")";
    }

    /**
     * status is a bitmask kept up to date by sub 9 packets.
     */
    static final class Member {
        int id, hp, maxHp, mp, maxMp, level, classId, nation, status;
        String name = "";

        Member copy() {
            Member member = new Member();
            member.id = id;
            member.hp = hp;
            member.maxHp = maxHp;
            member.mp = mp;
            member.maxMp = maxMp;
            member.level = level;
            member.classId = classId;
            member.nation = nation;
            member.status = status;
            member.name = name;
            return member;
        }
    }
}
