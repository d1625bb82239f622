/*
 * Holds the Hemes service state that IdentityPanel reads: the open service, a pending flag with
 * its send time, a notice text, the account's characters for nation change, and a map of character
 * tags. request and submit build the outgoing packets and set pending. accept and uiInfo parse
 * incoming packets and end in opened or result, which clear pending and bump revision so the panel
 * reloads its values. tick must be called with the same clock used for sending, so that an
 * unanswered request is abandoned after 15 units of time.
 */
package org.bellaza.preview;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class IdentityState {
    /**
     * The colour is stored as ARGB with full alpha.
     */
    static final class Tag {
        String text;
        int color;
        Tag(String text, int color) { this.text = text; this.color = color; }
    }
    static final class AccountCharacter {
        int index, race, nation, face;
        long hair;
        String name;
        int job;
    }

    InfoMessages info = InfoMessages.NONE;
    final WorldCombat.Sender sender;
    final NpcServiceState npc;
    /**
     * opened and result increment this, and IdentityPanel compares it to decide when to reload
     * from the snapshot.
     */
    int revision;
    int service;
    boolean pending;
    double sent;
    String notice = "";
    final List<AccountCharacter> account = new ArrayList<>();
    /**
     * Keys are character names lower-cased with Locale.ROOT, so lookups ignore case.
     */
    final Map<String, Tag> tags = new HashMap<>();
    /**
     * relog sets this, and nothing in this class ever clears it.
     */
    boolean requiresRelog;

    IdentityState(WorldCombat.Sender sender, NpcServiceState npc) {
        this.sender = sender;
        this.npc = npc;
    }

    void tick(double now) {
        // Example: sent 100 and now 115.5 differ by 15.5, which is more than 15, so waiting ends
        // and the panel takes presses again.
        if (pending && now - sent > 15) {
            pending = false;
            notice = "İşlem yanıtı gelmedi; karakter bilgilerini yeniden girişle doğrula.";
            info.fail(notice);
        }
    }

    /**
     * Opening any screen also resets the shared NPC state: its pending goes to 0, its mode to 13,
     * and its screenRevision moves on.
     */
    void opened(int newService) {
        service = newService;
        pending = false;
        npc.pending = 0;
        npc.mode = 13;
        npc.screenRevision++;
        revision++;
        notice = "";
    }

    void request(int newService, double now) throws IOException {
        if (pending) return;
        pending = true;
        sent = now;
        // The reply to this 0xE9/0xDD packet is recognised in accept by the same two bytes and
        // carries the service to open.
        sender.send(new KoConnection.Writer().u8(0xE9).u8(0xDD).u16(npc.npc).u8(newService).toByteArray());
    }

    void submit(WorldSession.Snapshot snapshot, String name, int race, int face,
                long hair, int color, double now) throws IOException {
        // Nothing is sent from the menu screen or while another reply is awaited.
        if (pending || service == 0) return;
        KoConnection.Writer writer = new KoConnection.Writer();
        if (service <= 3) name = GameLog.checked(name, 20);
        // Services 1 and 2 share opcode 0x6E and are told apart by a second byte of 0 or 16.
        // accept reads that same 16 back to recognise clan replies.
        if (service == 1) GameLog.encoded(writer.u8(0x6E).u8(0), name);
        else if (service == 2) GameLog.encoded(writer.u8(0x6E).u8(16), name);
        else if (service == 3) {
            // The colour goes out as three bytes, for example 0x3366CC is sent as 0x33, 0x66,
            // 0xCC.
            GameLog.encoded(writer.u8(0xE9).u8(0xD1).u8(2), name)
                    .u8((color >> 16) & 255).u8((color >> 8) & 255).u8(color & 255);
        } else if (service == 4) {
            // The account list must hold 1 to 4 characters, the same range accept enforces. Each
            // character is sent with the race, face and hair received, not the panel's values.
            if (account.isEmpty() || account.size() > 4) return;
            writer.u8(0x82).u8(3).u8(1).u8(account.size());
            for (AccountCharacter character : account) {
                writer.u16(character.index).string(character.name)
                        .u8(character.race).u8(character.face).u32(character.hair);
            }
        } else if (service == 5) writer.u8(0x8D).u8(1).u8(race).u8(face).u32(hair);
        else if (service == 6) writer.u8(0x89).u8(1).string1(snapshot.name).u8(face).u32(hair);
        else return;
        // pending is set only after a packet was built, so every early return leaves the state
        // untouched.
        pending = true;
        sent = now;
        notice = "İşlem bekleniyor…";
        sender.send(writer.toByteArray());
    }

    /**
     * Ends waiting, shows the message as the notice, and logs it in the success or error colour.
     */
    void result(boolean success, String message) {
        pending = false;
        notice = message;
        revision++;
        if (success) info.success(message);
        else info.fail(message);
    }

    void relog(String message) {
        requiresRelog = true;
        result(true, message);
    }

    void tag(KoConnection.Reader reader) throws IOException {
        String character = reader.string(40);
        String text = reader.string(40);
        int red = reader.u8(), green = reader.u8(), blue = reader.u8();
        // The colour is packed as ARGB, for example red 255, green 0 and blue 0 give 0xFFFF0000.
        tags.put(character.toLowerCase(Locale.ROOT),
                new Tag(text, 0xFF000000 | red << 16 | green << 8 | blue));
    }

    /**
     * Only peeks at the packet: the finally block puts the offset back even when parsing throws,
     * so other handlers can still read it from the start.
     */
    void uiInfo(int opcode, KoConnection.Reader reader, WorldSession.Snapshot snapshot) throws IOException {
        if (opcode != 0xE9 || reader.remaining() < 1
                || (reader.data[reader.offset] & 255) != 0xA7) return;
        int start = reader.offset;
        try {
            reader.u8();
            reader.skip(56);
            String character = reader.string(40);
            reader.skip(9);
            String otherText = reader.string(40);
            int red = reader.u8(), green = reader.u8(), blue = reader.u8();
            reader.u16();
            reader.u16();
            reader.end();
            tags.put(character.toLowerCase(Locale.ROOT),
                    new Tag(otherText, 0xFF000000 | red << 16 | green << 8 | blue));
            // This merges into the snapshot's tags without clearing them, whereas accept replaces
            // them all.
            if (snapshot != null) snapshot.tags.putAll(tags);
        } finally {
            reader.offset = start;
        }
    }

    boolean accept(int opcode, KoConnection.Reader reader, WorldSession.Snapshot snapshot) throws IOException {
        if (opcode == 0xE9 && reader.remaining() > 0
                && (reader.data[reader.offset] & 255) == 0xDD) {
            reader.u8();
            // A flag of 1 opens the service named by the next byte, and any other flag reports a
            // failure.
            if (reader.u8() == 1) opened(reader.u8());
            else result(false, "Hemes hizmeti için NPC'nin yanına git.");
            reader.end();
            return true;
        }
        if (opcode == 0xE9 && reader.remaining() > 0
                && (reader.data[reader.offset] & 255) == 0xD1) {
            reader.u8();
            int sub = reader.u8();
            if (sub == 0) opened(3);
            else if (sub == 1) {
                int count = reader.u16();
                // The count is capped before looping so an oversized list is refused before any
                // tag is read.
                if (count > 4096) throw new IOException("Tag list too large");
                for (int i = 0; i < count; i++) tag(reader);
            } else if (sub == 3) {
                int ok = reader.u8();
                tag(reader);
                // The tag is stored whatever ok is, but only ok 0 finishes the request. For other
                // values pending stays set until tick or another reply clears it.
                if (ok == 0) result(true, "Tag değiştirildi");
            } else {
                String message = sub == 4 ? "Tag Change Scroll gerekli"
                        : sub == 5 ? "Bu tag zaten kullanılıyor"
                        : "Geçersiz tag";
                result(false, message);
            }
            if (snapshot != null) {
                snapshot.tags.clear();
                snapshot.tags.putAll(tags);
            }
            reader.end();
            return true;
        }
        if (opcode == 0x6E) {
            int value = reader.u8();
            // Clan replies carry 16 first and then the result code, so value is re-read in that
            // case.
            boolean clan = value == 16;
            if (clan) value = reader.u8();
            if (value == 1) {
                // matched is computed before opened clears pending. A value of 1 that answers this
                // client's own submit is then reported as a failure.
                boolean matched = pending && service == (clan ? 2 : 1);
                opened(clan ? 2 : 1);
                if (matched) result(false, "Gerekli isim değiştirme eşyasını kontrol et");
            } else if (value == (clan ? 16 : 3)) {
                String name = reader.string(40);
                if (clan) {
                    snapshot.clan = name;
                    snapshot.appearance.name = name;
                } else snapshot.name = name;
                if (clan) result(true, "Clan adı değiştirildi");
                else relog("Karakter adı değiştirildi; tekrar giriş yap.");
            } else result(false, "İsim değişimi reddedildi (" + value + ")");
            reader.end();
            return true;
        }
        if (opcode == 0x8D) {
            int value = reader.u8();
            if (value == 1) {
                // On success the snapshot takes the new race, face, hair and class, and
                // playerRevision is bumped so views refresh.
                snapshot.race = reader.u8();
                snapshot.face = reader.u8();
                snapshot.hair = reader.u32();
                snapshot.classId = reader.u16();
                snapshot.playerRevision++;
            }
            reader.end();
            result(value == 1, value == 1 ? "Görünüş değiştirildi"
                    : "Cinsiyet değişimi reddedildi; eşya ve ırkı kontrol et");
            return true;
        }
        if (opcode == 0x89) {
            int value = reader.u8();
            reader.end();
            if (value == 0) relog("Makeup tamamlandı; yeniden giriş yap.");
            else result(false, "Makeup reddedildi (" + value + ")");
            return true;
        }
        if (opcode == 0x82) {
            int type = reader.u8(), sub = reader.u8();
            if (type == 2 && sub == 1) {
                int count = reader.u8();
                // The list must hold 1 to 4 characters, the same range submit requires before
                // sending.
                if (count < 1 || count > 4) throw new IOException("Invalid nation account list");
                account.clear();
                for (int i = 0; i < count; i++) {
                    AccountCharacter character = new AccountCharacter();
                    character.index = reader.u16();
                    character.name = reader.string(40);
                    character.race = reader.u8();
                    character.nation = reader.u8();
                    character.job = reader.u16();
                    character.face = reader.u8();
                    character.hair = reader.u32();
                    account.add(character);
                }
                opened(4);
            } else if (type == 1) {
                reader.u16();
                reader.u16();
                result(false, "Savaş sırasında ırk değiştirilemez");
            } else if (type == 3 && sub == 1) {
                relog("Irk değiştirildi; yeni görünümle tekrar giriş yap.");
            } else result(false, "Irk değişimi reddedildi (" + sub + ")");
            reader.end();
            return true;
        }
        // Returning false lets the caller hand the packet to other handlers.
        return false;
    }
}
