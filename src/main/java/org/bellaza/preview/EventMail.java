/*
 * Keeps a client-side copy of a mailbox made of an inbox list and a history list, driven by
 * packets with opcode 106 and subcode 6. Request methods send a mode byte: 1 asks for the unread
 * count, 2 for the inbox, 3 for history, 4 claims an attachment, 5 reads a body and 7 deletes a
 * letter. Each request also records a throttle time or the id it is waiting on. accept parses the
 * matching reply, swaps in rebuilt immutable lists, updates unread and message, and bumps
 * revision. Callers only ever receive copies of letters, so all changes go through accept under
 * the instance lock.
 */
package org.bellaza.preview;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

final class EventMail {
    /**
     * Each Letter mirrors one list record from the wire; item, count and coins are filled only for
     * types 2 and 3.
     */
    static final class Letter {
        long id;
        long item;
        long coins;
        long date;
        int status;
        int type;
        int count;
        int days;
        String subject = "";
        String sender = "";
        String body = "";
        boolean bodyLoaded;

        /**
         * For example, a type 2 letter with item 0 and coins 500 counts as having an attachment,
         * while a type 1 letter never does.
         */
        boolean attachment() {
            return (type == 2 || type == 3) && (item != 0 || coins != 0);
        }

        /**
         * Strings are shared because they are immutable, so editing a copy never changes a letter
         * held in EventMail's lists.
         */
        Letter copy() {
            Letter l = new Letter();
            l.id = id; l.item = item; l.coins = coins; l.date = date; l.status = status;
            l.type = type; l.count = count; l.days = days; l.subject = subject;
            l.sender = sender; l.body = body; l.bodyLoaded = bodyLoaded;
            return l;
        }

        /** Etkinlik ödülü mü? */
        boolean event() {
            return sender.equals("JRReward") || sender.equals("BDWReward") || sender.equals("ChaosReward");
        }
    }
    final WorldCombat.Sender sender;
    /**
     * Both lists are replaced whole and never mutated in place, and they start empty so that reads
     * work before any reply arrives.
     */
    List<Letter> letters = Collections.emptyList();
    List<Letter> history = Collections.emptyList();
    boolean loaded;
    boolean historyLoaded;
    int unread;
    /**
     * Starting at -100 lets the first poll and refresh calls pass their throttles when the clock
     * is at zero.
     */
    double listedAt = -100;
    double historyAt = -100;
    double countAt = -100;
    double readAt;
    double claimAt;
    double deleteAt;
    /**
     * A nonzero id marks a request in flight and zero means idle, so a letter with id 0 cannot be
     * tracked.
     */
    long reading;
    long claiming;
    long deleting;
    /**
     * Incremented on every reply that changes visible state, so observers can detect updates by
     * comparing values.
     */
    int revision;
    String message = "";

    EventMail(WorldCombat.Sender sender) {
        this.sender = sender;
    }

    synchronized List<Letter> list() {
        return copies(letters);
    }

    synchronized List<Letter> list(boolean historical) {
        return copies(historical ? history : letters);
    }

    /**
     * Sorts by descending id, treating a higher id as a newer letter.
     */
    static void newestFirst(List<Letter> l) {
        l.sort((a, b) -> Long.compare(b.id, a.id));
    }

    static List<Letter> copies(List<Letter> source) {
        ArrayList<Letter> out = new ArrayList<>();
        for (Letter l : source) out.add(l.copy());
        return out;
    }

    /**
     * Searches the inbox first, then history, and returns a detached copy, so a caller must pass
     * an edited copy to replace for the change to stick.
     */
    synchronized Letter find(long id) {
        for (Letter l : letters) if (l.id == id) return l.copy();
        for (Letter l : history) if (l.id == id) return l.copy();
        return null;
    }

    synchronized boolean pending() { return unread > 0 || !letters.isEmpty(); }

    // 106/6: mektup paketi
    void send(int mode) throws IOException {
        sender.send(new KoConnection.Writer().u8(106).u8(6).u8(mode).toByteArray());
    }

    /**
     * countAt is set only after the send succeeds, so a send that throws is retried on the next
     * call rather than waiting 60 units.
     */
    synchronized void poll(double now) throws IOException {
        if (now - countAt < 60) return;
        send(1);
        countAt = now;
    }

    synchronized void refresh(double now) throws IOException { refresh(false, now); }

    /**
     * Each folder keeps its own 2-unit throttle, so refreshing history does not delay an inbox
     * refresh.
     */
    synchronized void refresh(boolean historical, double now) throws IOException {
        double before = historical ? historyAt : listedAt;
        if (now - before < 2) return;
        send(historical ? 3 : 2);
        if (historical) historyAt = now; else listedAt = now;
        message = "Mektuplar bekleniyor…";
    }

    synchronized boolean read(long id, double now) throws IOException {
        Letter l = find(id);
        // A new read is refused while another has been pending for under 8 units; after that, the
        // old request is abandoned. A letter whose body is already cached returns true without
        // sending a packet.
        if (l == null || reading != 0 && now - readAt < 8) return false;
        if (!l.bodyLoaded) {
            sender.send(new KoConnection.Writer().u8(106).u8(6).u8(5).u32(id).toByteArray());
            reading = id;
            readAt = now;
            message = "Mektup açılıyor…";
        }
        return true;
    }

    synchronized boolean claim(long id, WorldSession.Snapshot me, boolean trading, double now) throws IOException {
        // Bu bölgelerde ek alınamaz
        if (claiming != 0 || trading || me.zone == 85
            || me.zone == 76 || me.zone == 89) return false;
        Letter l = find(id);
        if (l == null || l.status != 1 || !l.attachment()) return false;
        sender.send(new KoConnection.Writer().u8(106).u8(6).u8(4).u32(id).toByteArray());
        claiming = id;
        claimAt = now;
        message = "Ek sunucudan alınıyor…";
        return true;
    }

    synchronized boolean delete(long id, double now) throws IOException {
        Letter l = find(id);
        // Refused while another delete is pending, while this letter is being claimed, or while it
        // still holds an unclaimed attachment, so a letter must be claimed before it can be
        // deleted.
        if (l == null || deleting != 0 || claiming == id || l.status == 1 && l.attachment()) return false;
        sender.send(new KoConnection.Writer().u8(106).u8(6).u8(7).u8(1).u32(id).toByteArray());
        deleting = id;
        deleteAt = now;
        message = "Mektup siliniyor…";
        return true;
    }

    /**
     * Moves the letter into the inbox if its status is 1 and into history otherwise, so a letter
     * changed to status 2 leaves the inbox. It is called from accept, which holds the lock.
     */
    void replace(Letter letter) {
        List<Letter> inbox = copies(letters), historyCopy = copies(history);
        inbox.removeIf(x -> x.id == letter.id); historyCopy.removeIf(x -> x.id == letter.id);
        (letter.status == 1 ? inbox : historyCopy).add(letter);
        newestFirst(inbox); newestFirst(historyCopy);
        letters = Collections.unmodifiableList(inbox);
        history = Collections.unmodifiableList(historyCopy);
    }

    void remove(long id) {
        List<Letter> inbox = copies(letters), historyCopy = copies(history);
        inbox.removeIf(letter -> letter.id == id); historyCopy.removeIf(letter -> letter.id == id);
        letters = Collections.unmodifiableList(inbox);
        history = Collections.unmodifiableList(historyCopy);
    }

    synchronized boolean accept(int op, KoConnection.Reader r) throws IOException {
        // The subcode is peeked without being consumed, so other 106 packets stay unread for other
        // handlers; start allows a rewind when the mode is unknown.
        if (op != 106 || r.remaining() < 1 || (r.data[r.offset] & 255) != 6) return false;
        int start = r.offset;
        r.u8();
        int mode = r.u8();
        if (mode == 1) {
            int count = r.u8();
            r.end();
            unread = count;
            revision++;
            return true;
        }
        if (mode == 2 || mode == 3) {
            // The cast to byte makes failure codes signed, so 0xFE reads as -2.
            int status = (byte) r.u8();
            if (status != 1) {
                r.end();
                message = "Mektup listesi alınamadı (" + status + ")";
                revision++;
                return true;
            }
            int count = r.u8();
            if (count > 127) throw new IOException("Geçersiz mektup sayısı");
            ArrayList<Letter> parsed = new ArrayList<>();
            HashSet<Long> identities = new HashSet<>();
            for (int i = 0; i < count; i++) {
                Letter l = new Letter();
                l.id = r.u32();
                l.status = r.u8();
                l.subject = WireNames.display(r.string1(255));
                l.sender = WireNames.display(r.string1(255));
                l.type = r.u8();
                if (l.type == 2 || l.type == 3) {
                    l.item = r.u32();
                    l.count = r.u16();
                    l.coins = r.u32();
                }
                l.date = r.u32();
                l.days = r.u16();
                // Four trailing bytes per record are read and discarded.
                r.u32();
                // A duplicate id aborts the whole packet, and the lists stay untouched because
                // they are assigned only after the loop.
                if (!identities.add(l.id)) throw new IOException("Tekrarlanan mektup kimliği");
                // List replies carry no bodies, so a cached body from either folder carries over
                // to the new record.
                Letter old = find(l.id);
                if (old != null) {
                    l.body = old.body;
                    l.bodyLoaded = old.bodyLoaded;
                }
                parsed.add(l);
            }
            r.end();
            newestFirst(parsed);
            if (mode == 2) {
                letters = Collections.unmodifiableList(parsed);
                loaded = true;
                // An empty inbox forces unread to 0 even when an earlier count reply said
                // otherwise.
                if (parsed.isEmpty()) unread = 0;
            } else {
                history = Collections.unmodifiableList(parsed);
                historyLoaded = true;
            }
            message = parsed.isEmpty() ? "Bu klasörde mektup yok" : "Bir mektup seç";
            revision++;
            return true;
        }
        if (mode == 5) {
            int status = r.u8();
            long id = 0;
            String body = "";
            if (status == 1) {
                id = r.u32();
                body = WireNames.display(r.string1(255));
            }
            r.end();
            if (status == 1) {
                Letter l = find(id);
                if (l != null) {
                    l.body = body;
                    l.bodyLoaded = true;
                    // Opening an unread plain letter (type 1, status 1) sets it to status 2, which
                    // moves it to history; letters with attachments stay at status 1 until they
                    // are claimed.
                    if (l.type == 1 && l.status == 1) {
                        l.status = 2;
                        unread = Math.max(0, unread - 1);
                    }
                    replace(l);
                }
                // A success clears the pending read only when the ids match, while a failure
                // carries no id and clears whatever read was pending.
                if (reading == id) reading = 0;
            } else reading = 0;
            message = status == 1 ? "" : "Mektup okunamadı";
            revision++;
            return true;
        }
        if (mode == 4) {
            int status = (byte) r.u8();
            r.end();
            // The reply has no id, so it is matched to the one outstanding claim; a reply with no
            // claim pending is consumed without bumping revision.
            long id = claiming;
            if (id == 0) return true;
            claiming = 0;
            if (status == 1) {
                Letter l = find(id);
                if (l != null) {
                    l.status = 2;
                    replace(l);
                }
                unread = Math.max(0, unread - 1);
                message = "Ek alındı";
            } else message = status == -2 ? "Envanterde yer yok"
                : status == -5 ? "Taşıma ağırlığı aşılıyor" : "Ek alınamadı (" + status + ")";
            revision++;
            return true;
        }
        if (mode == 7) {
            int status = r.u8();
            // status is also the count of deleted ids, so status 2 reads two ids; any value above
            // 5 is handled as a failure.
            if (status > 5) {
                r.end();
                deleting = 0;
                message = "Mektup silinemedi";
                revision++;
                return true;
            }
            long[] ids = new long[status];
            for (int i = 0; i < status; i++) ids[i] = r.u32();
            r.end();
            boolean removed = deleting == 0 && status > 0;
            for (int i = 0; i < status; i++) {
                long id = ids[i];
                Letter l = find(id);
                // Only letters still at status 1 lower unread, and the result is never allowed to
                // drop below zero.
                if (l != null && l.status == 1) unread = Math.max(0, unread - 1);
                remove(id);
                if (deleting == id) removed = true;
            }
            deleting = 0;
            message = removed ? "Mektup silindi" : "Mektup silinemedi";
            revision++;
            return true;
        }
        // Rewinds the reader so that a mode this class does not handle is left for the next
        // handler.
        r.offset = start;
        return false;
    }
}
