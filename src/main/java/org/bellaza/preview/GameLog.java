package org.bellaza.preview;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Thread-safe local chat, announcement and document log. */
final class GameLog {
    static final class Line {
        final int channel;
        final String text;
        final int color;
        final boolean gm;
        Line(int channel, String text) { this(channel, text, 0); }
        Line(int channel, String text, int color) { this(channel, text, color, channel == 12); }
        Line(int channel, String text, int color, boolean gm) {
            this.channel = channel; this.text = text; this.color = color; this.gm = gm;
        }
    }
    final ArrayDeque<Line> lines = new ArrayDeque<>();
    volatile long revision;
    final FloatingNotice floating = new FloatingNotice();
    double lastSend = -100.0;
    static final class Wind { final String text; final int chat; final int top; final double at; Wind(String text, int chat, int top, double at) { this.text = text; this.chat = chat; this.top = top; this.at = at; } }
    final ArrayDeque<Wind> winds = new ArrayDeque<>();
    String permanent = "";
    static final class Announcement {
        final long id; final String text; final int color;
        Announcement(long id, String text, int color) { this.id = id; this.text = text; this.color = color; }
    }
    final ArrayDeque<Announcement> announcements = new ArrayDeque<>();
    long announcementId;
    final Map<Integer, List<String>> topRows = new LinkedHashMap<>();
    final LinkedHashSet<String> documentKeys = new LinkedHashSet<>();
    final ArrayList<String> documentRows = new ArrayList<>();
    volatile long documentRevision, documentRead;
    // Bounded per-speaker speech texts, each shown for six seconds.
    static final class Speech {
        final String text; final double until;
        Speech(String text, double until) { this.text = text; this.until = until; }
    }
    final LinkedHashMap<Integer, Speech> speeches = new LinkedHashMap<>();

    synchronized void add(int channel, String text) { add(channel, text, 0); }

    synchronized void add(int channel, String text, int color) {
        if (text == null || text.trim().isEmpty()) return;
        // Channel 0 and all other channels each keep at most 250 lines.
        int count = 0;
        for (Line old : lines) if ((old.channel == 0) == (channel == 0)) count++;
        if (count >= 250) {
            boolean player = channel == 0;
            for (Iterator<Line> old = lines.iterator(); old.hasNext();) {
                if ((old.next().channel == 0) == player) { old.remove(); break; }
            }
        }
        lines.add(new Line(channel, text.replace('\r', ' ').replace('\n', ' '), color));
        revision++;
    }

    // Hold a short burst of wind notices briefly, then commit them in source order.
    void emitWind(Wind wind) {
        add(7, wind.text, wind.chat); top(wind.text, wind.top);
    }

    synchronized void flushWind(double now) {
        while (!winds.isEmpty() && now - winds.peekFirst().at >= 0.20) emitWind(winds.removeFirst());
    }

    synchronized void wind(String text, int chat, int top, double now) {
        flushWind(now);
        if (winds.size() >= 8) emitWind(winds.removeFirst());
        winds.add(new Wind(text, chat, top, now));
    }

    synchronized void serverNotice(int area, String text, double now) {
        Wind burst = null;
        for (Wind candidate : winds) {
            // A recent held wind notice contained in this text is merged into it.
            if (now - candidate.at < 2.0 && !candidate.text.isEmpty()
                    && text.contains(candidate.text)) { burst = candidate; break; }
        }
        if (burst != null) {
            winds.remove(burst); add(7, text, burst.chat);
            if (area == 8) top(text, burst.top);
        } else if (area == 8) top(text, false);
        else add(7, text);
    }

    synchronized void top(String text, boolean permanent) {
        if (permanent) { this.permanent = text; revision++; }
        else top(text, 0xffffff00);
    }

    synchronized void top(String text, int color) {
        if (text == null || text.trim().isEmpty()) return;
        if (announcements.size() >= 32) announcements.removeFirst();
        announcements.add(new Announcement(++announcementId,
                text.replace('\n', ' ').replace('\r', ' '), color));
        revision++;
    }

    synchronized Announcement announcement() {
        return announcements.isEmpty()
                ? (permanent.isEmpty() ? null : new Announcement(0L, permanent, 0xffffff00))
                : announcements.peekFirst();
    }

    synchronized void finishAnnouncement(long id) {
        if (!announcements.isEmpty() && announcements.peekFirst().id == id) announcements.removeFirst();
    }

    synchronized String topText(double now) {
        Announcement current = announcement(); return current == null ? "" : current.text;
    }

    synchronized void topRows(int routing, List<String> rows) {
        String key = routing + ":" + rows.toString();
        if (rows.isEmpty() || documentKeys.contains(key)) return;
        if (documentKeys.size() >= 64) documentKeys.remove(documentKeys.iterator().next());
        documentKeys.add(key);
        topRows.put(routing, new ArrayList<>(rows));
        if (!documentRows.isEmpty()) documentRows.add("");
        for (String row : rows) {
            for (String visible : row.split("[|\\r\\n]", -1)) {
                if (documentRows.size() >= 512) documentRows.remove(0);
                documentRows.add(visible);
            }
        }
        documentRevision++;
        revision++;
    }

    synchronized List<String> documents() { return new ArrayList<>(documentRows); }
    synchronized boolean unreadDocuments() { return documentRevision > documentRead; }
    synchronized void readDocuments() { documentRead = documentRevision; }

    synchronized void speak(int speaker, String text, double now) {
        if (speaker < 0 || text.isEmpty()) return;
        speeches.remove(speaker);
        if (speeches.size() >= 16) speeches.remove(speeches.keySet().iterator().next());
        speeches.put(speaker, new Speech(text, now + 6.0));
    }

    synchronized String speech(int speaker, double now) {
        Speech value = speeches.get(speaker);
        if (value == null || value.until <= now) { speeches.remove(speaker); return ""; }
        return value.text;
    }

    static KoConnection.Writer encoded(KoConnection.Writer writer, String text) {
        byte[] bytes = text.getBytes(Charset.forName("windows-1254"));
        return writer.u16(bytes.length).bytes(bytes);
    }
    static String checked(String text, int maximum) throws IOException {
        String result = text == null ? "" : text.trim();
        Charset cp1254 = Charset.forName("windows-1254");
        if (result.isEmpty() || result.indexOf('\n') >= 0 || result.indexOf('\r') >= 0
                || result.indexOf('\u0000') >= 0 || !cp1254.newEncoder().canEncode(result)
                || result.getBytes(cp1254).length > maximum)
            throw new IOException("Metin boş, geçersiz veya çok uzun");
        return result;
    }

    // Group 0 shows every non-channel-0 line; other groups select one channel.
    synchronized List<Line> view(int group) {
        List<Line> out = new ArrayList<>();
        for (Line line : lines) {
            if (group == 0 ? line.channel != 0
                    : group == 5 ? line.channel == 0
                    : group == 1 ? line.channel == 5
                    : group == 2 ? line.channel == 3
                    : group == 3 ? line.channel == 6
                    : line.channel >= 7) out.add(line);
        }
        return out;
    }

    synchronized boolean send(int group, String text, WorldCombat.Sender sender, double now) throws IOException {
        int channel;
        if (group == 1) channel = 1;
        else if (group == 3) channel = 3;
        else if (group == 5) channel = 5;
        else if (group == 6) channel = 6;
        else throw new IOException("Bu kanala mesaj gönderilemez");
        String value = text == null ? "" : text.trim();
        int split = value.indexOf(' ');
        String command = (split < 0 ? value : value.substring(0, split)).toLowerCase(Locale.ROOT);
        if (command.equals("/notice") || command.equals("/noticeall")) {
            channel = command.equals("/notice") ? 7 : 17;
            value = split < 0 ? "" : value.substring(split + 1).trim();
        }
        Charset cp1254 = Charset.forName("windows-1254");
        if (value.isEmpty() || value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0
                || value.indexOf('\u0000') >= 0 || !cp1254.newEncoder().canEncode(value))
            throw new IOException("Mesaj boş veya desteklenmeyen karakter içeriyor");
        byte[] encoded = value.getBytes(cp1254);
        if (encoded.length > 128) throw new IOException("Mesaj en fazla 128 karakter olabilir");
        if (now - lastSend < 0.35) throw new IOException("Mesaj göndermek için biraz bekle");
        sender.send(new KoConnection.Writer().u8(WorldSession.CHAT).u8(channel)
                .u16(encoded.length).bytes(encoded).toByteArray());
        lastSend = now;
        return true;
    }
}
