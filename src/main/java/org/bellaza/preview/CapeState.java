/*
 * Tracks one cape-change request at a time. request checks eligibility, sends the packet and marks
 * it pending. accept reads the matching reply, updates the snapshot's clan appearance and sets the
 * notice. tick converts a request pending longer than 12 units of now into the uncertain state.
 */
package org.bellaza.preview;

import java.io.IOException;

final class CapeState {
    final WorldCombat.Sender sender; InfoMessages info = InfoMessages.NONE; String notice = ""; boolean pending; boolean uncertain; double sent;
    CapeState(WorldCombat.Sender sender) { this.sender = sender; }
    /**
     * Nothing in this class clears uncertain, so once it is set busy stays true and request
     * returns early.
     */
    boolean busy() { return pending || uncertain; }
    void tick(double now) { if (pending && now - sent > 12) { pending = false; uncertain = true;
        notice = "Pelerin sonucu gelmedi. Yeniden girişle doğrula."; info.fail(notice); } }

    void request(WorldSession.Snapshot snapshot, int selectedCape, int type, int r, int g, int b, double now) throws IOException {
        // Requires a living character whose appearance has a nonzero id and fame equal to 1.
        // Anything else sets a failure notice.
        if (busy()) return; if (snapshot.hp <= 0 || snapshot.appearance.id == 0 || snapshot.appearance.fame != 1) {
            notice = "Pelerin seçimini yalnız clan başkanı yapabilir"; info.fail(notice); return; }
        // Out-of-range cape numbers, 97 to 99, and types other than 0 or 1 are rejected without
        // any notice.
        if (selectedCape < 0 || selectedCape > 32767 || selectedCape == 97 || selectedCape == 98 || selectedCape == 99 || (type != 0 && type != 1)) return;
        pending = true;
        sent = now;
        notice = "Pelerin yanıtı bekleniyor…";
        // Packet layout: opcode byte, type byte, 16-bit cape, r, g and b bytes, then a zero byte.
        // A send failure leaves pending set, marks the request uncertain and rethrows.
        try { sender.send(new KoConnection.Writer().u8(0x70).u8(type).u16(selectedCape).u8(r).u8(g).u8(b).u8(0).toByteArray());
        } catch (IOException error) { uncertain = true; throw error; } }

    boolean accept(int opcode, KoConnection.Reader reader, WorldSession.Snapshot snapshot) throws IOException {
        // The status is read as a signed 16-bit value so negative codes come out right: 0xFFFA
        // becomes -6.
        if (opcode != 0x70) return false; int status = (short) reader.u16(); int alliance = 0, id = 0; short cape = 0; int red = 0, green = 0, blue = 0, flag = 0;
        if (status == 1) { alliance = reader.u16(); id = reader.u16(); cape = (short) reader.u16(); red = reader.u8(); green = reader.u8(); blue = reader.u8(); flag = reader.u8(); }
        // The appearance changes only when the reply's id matches the current one. It is replaced
        // by an edited copy instead of being changed in place.
        reader.end(); if (status == 1 && id == snapshot.appearance.id) { ClanAppearance changed = snapshot.appearance.copy();
            changed.alliance = alliance; changed.cape = cape; changed.r = red; changed.g = green; changed.b = blue; changed.capeFlag = flag; snapshot.appearance = changed; }
        // A notice is produced only when a request is waiting. An unexpected reply still updates
        // the appearance and is still consumed.
        if (pending) { pending = false; String message = status == 1 ? "Pelerin değiştirildi" : status == -6 ? "Clan grade veya rütbesi bu pelerine uygun değil" :
            status == -7 ? "Gerekli Noah bakiyesi yok" : status == -10 ? "Pelerin bileti veya mevcut pelerin türü uygun değil" : "Pelerin değişimi reddedildi (" + status + ")";
            notice = message; if (status == 1) info.success(message); else info.fail(message); } return true;
    }
}
