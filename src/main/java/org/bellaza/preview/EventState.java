/*
 * Keeps the client's view of scheduled events: sign-up state, head counts, scores, the carrier,
 * rankings, rewards and the server schedule. All of it lives in one Data object that is swapped
 * whole under this object's lock. Readers get copies through snapshot(). Every change copies the
 * current Data, edits the copy, publishes it and usually bumps revision. accept parses incoming
 * packets by operation and by the first payload byte, and returns false when a packet is not one
 * it handles. join and ranking send requests through sender and throttle them with timestamps kept
 * in Data. Deadlines are stored as absolute times in the caller's clock and turned into whole
 * seconds left by Data.seconds.
 */
package org.bellaza.preview;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class EventState {

  static final int BDW = 4;
  static final int CHAOS = 24;
  static final int JR = 100;

  final WorldCombat.Sender sender;
  private Data data = new Data();

  /**
   * Only these three ids take sign-ups, so join refuses any other current event, including the id
   * -1.
   */
  static boolean registration(int id) {
    return id == BDW || id == CHAOS || id == JR;
  }

  /**
   * Zones other than 84, 85 and 87 give 0, and accept's 0x7b branch treats 0 as a non-event zone.
   */
  static int eventForZone(int zone) {
    return zone == 84 ? BDW : zone == 85 ? CHAOS : zone == 87 ? JR : 0;
  }

  // Returns -1 when the local player carries, -2 when no visible carrier exists.
  static int carrierActor(Data event, WorldSession.Snapshot player) {
    // The player and the tracked event must both be in zone 84, the match must be unfinished and a
    // carrier name must be known.
    if (player == null || player.zone != 84 || event.zone != 84
        || event.finished || event.carrier.isEmpty()) {
      return -2;
    }
    if (event.carrier.equals(player.name)) {
      return player.hp > 0 ? -1 : -2;
    }
    // A remote carrier must also be in zone 84, alive, not invisible and not in abnormal state 3.
    // The first name match wins, and a carrier absent from the scene gives -2.
    for (PlayerScene.Player candidate : player.players) {
      if (candidate.name.equals(event.carrier) && candidate.zone == 84
          && candidate.dead == 0 && candidate.invisibility == 0 && candidate.abnormal != 3) {
        return candidate.id;
      }
    }
    return -2;
  }

  static String name(int id) {
    if (id == BDW) return "Border Defense War";
    if (id == CHAOS) return "Chaos";
    if (id == JR) return "Juraid Mountain";
    return "Etkinlikler";
  }

  /**
   * Two zones have names of their own; every other zone resolves through eventForZone, so
   * non-event zones get the fallback label of name(0).
   */
  static String zoneName(int zone) {
    if (zone == 55) return "Forgotten Temple";
    if (zone == 86) return "Under the Castle";
    return name(eventForZone(zone));
  }

  EventState(WorldCombat.Sender sender) {
    this.sender = sender;
  }

  /**
   * The copy lets callers read fields without holding the lock. The rewards map is copied, and the
   * lists it holds are unmodifiable.
   */
  synchronized Data snapshot() {
    return data.copy();
  }

  /**
   * A zone change resets per-match state but keeps event, joined, generation and rewards.
   * Reporting the same zone again changes nothing and does not bump revision.
   */
  synchronized void zone(int zone) {
    if (zone == data.zone) return;
    Data next = data.copy();
    next.zone = zone;
    next.finished = false;
    next.altarEnd = 0;
    next.gameEnd = 0;
    next.carrier = "";
    next.elmoScore = 0;
    next.karusScore = 0;
    next.ranks = Collections.emptyList();
    next.movie = 0;
    next.revision++;
    data = next;
  }

  /**
   * Refused when the event takes no sign-up, a request is still pending inside its 6-second
   * window, the last request was under a second ago, a join comes while already joined or after
   * sign-up ran out, or a leave comes while not joined. Example: requestAt 10.0 and now 10.5 is
   * refused; now 11.2 with pending cleared is allowed.
   */
  synchronized boolean join(boolean join, double now) throws IOException {
    if (!registration(data.event) || data.waiting(now)
        || now - data.requestAt < 1 || join && (data.joined || data.signupSeconds(now) == 0)
        || !join && !data.joined) return false;
    // The request is sent before any state changes, so an IOException leaves Data untouched.
    sender.send(new KoConnection.Writer().u8(0x5f).u8(join ? 0x08 : 0x09).toByteArray());
    Data next = data.copy();
    // pending holds the sub-code just sent. accept clears it when a reply with the same id
    // arrives, and otherwise waiting() stops blocking after 6 seconds.
    next.pending = join ? 0x08 : 0x09;
    next.requestAt = now;
    next.message = "Sunucu yanıtı bekleniyor…";
    next.revision++;
    data = next;
    return true;
  }

  synchronized boolean ranking(double now) throws IOException {
    // Only zones 84 and 85 have rankings, requested as 2 and 3, at most once every 2 seconds.
    // rankAt changes without a revision bump because nothing shown changes.
    int rankingType = data.zone == 84 ? 2 : data.zone == 85 ? 3 : 0;
    if (rankingType == 0 || now - data.rankAt < 2) return false;
    sender.send(new KoConnection.Writer().u8(0x80).u8(rankingType).toByteArray());
    Data next = data.copy();
    next.rankAt = now;
    data = next;
    return true;
  }

  private static String text(KoConnection.Reader reader, int max) throws IOException {
    return WireNames.display(reader.string(max));
  }

  /**
   * Counts are one or two bytes wide. A count above maximum throws before any element is read, so
   * the copy being built is never published.
   */
  private static int count(KoConnection.Reader reader, int maximum, boolean bytes) throws IOException {
    int count = bytes ? reader.u8() : reader.u16();
    if (count > maximum) throw new IOException("Etkinlik listesi sınırı aşıldı");
    return count;
  }

  /**
   * Returns true when the packet is consumed, even if its content is ignored, and false when it
   * belongs elsewhere. Parsing fills a copy, so any IOException from the reader leaves the
   * published state as it was.
   */
  synchronized boolean accept(int operation, KoConnection.Reader reader, double now)
      throws IOException {
    int start = reader.offset;
    if (reader.remaining() == 0) return false;
    // The sub-code is peeked without advancing, so a declined packet leaves the reader where it
    // was; each branch consumes it later.
    int code = reader.data[start] & 0xff;
    // Declines mismatched sub-codes early. For 0x55 the packet must be exactly 22 bytes
    // (4+1+8+4+1+4, as read below) and its fifth byte must be 0x07.
    if (operation == 0xe9 && code != 0xe2 && code != 0xd8
        || operation == 0x80 && code != 2 && code != 3
        || operation == 0x7b && code != 5
        || operation == 0x92 && code != 2
        || operation == 0x55 && (reader.remaining() != 22 || (reader.data[start + 4] & 0xff) != 0x07)) {
      return false;
    }
    if (operation != 0x5f && operation != 0xe9 && operation != 0x80
        && operation != 0x7b && operation != 0x55 && operation != 0x92) return false;
    Data next = data.copy();
    if (operation == 0x5f) {
      reader.u8();
      if (code == 0x07) {
        // Read as a signed short, so 0xffff becomes -1, which is kept alongside the registration
        // ids.
        short id = (short) reader.u16();
        int duration = reader.u16();
        reader.end();
        // Unknown ids are consumed without changing state or revision.
        if (!registration(id) && id != -1) return true;
        // A different event, or a positive duration arriving after the old window closed, starts a
        // new generation and wipes registration, counts and rewards. Example: signupEnd 100, now
        // 130 and duration 300 reset, because signupSeconds is 0.
        if (id != next.event || duration > 0 && next.signupEnd > 0 && next.signupSeconds(now) == 0) {
          next.generation++;
          next.joined = false;
          next.pending = 0;
          next.total = 0;
          next.elmo = 0;
          next.karus = 0;
          next.message = "";
          next.rewards.clear();
        }
        next.event = id;
        next.signupEnd = now + duration;
        if (id == -1) {
          next.joined = false;
          next.pending = 0;
        }
      } else if (code == 0x08 || code == 0x09) {
        int result = reader.u8();
        short id = (short) reader.u16();
        reader.end();
        if (!registration(id)) return true;
        // Only result 1 changes registration. Success for an untracked event adopts it with
        // signupEnd 0, which blocks further joins until a 0x07 packet brings a deadline.
        if (result == 1) {
          if (next.event != id) {
            next.event = id;
            next.generation++;
            next.rewards.clear();
            next.signupEnd = 0;
          }
          next.joined = code == 0x08;
          next.message = code == 0x08 ? "Katılım kaydın alındı" : "Katılım kaydın iptal edildi";
          next.pending = 0;
        } else if (next.event == id) {
          next.pending = 0;
          next.message = "Katılım işlemi reddedildi (" + result + ")";
        }
      } else if (code == 0x10) {
        int id = reader.u16();
        int first = reader.u16();
        // The second count is read only when exactly two bytes remain. For CHAOS the first value
        // is the total; for the others it is karus and the second is elmo.
        int second = reader.remaining() == 2 ? reader.u16() : 0;
        reader.end();
        if (id == next.event) {
          if (id == CHAOS) next.total = first;
          else {
            next.karus = first;
            next.elmo = second;
          }
        }
      } else if (code == 0x01) {
        reader.end();
        next.elmoScore = 0;
        next.karusScore = 0;
        next.carrier = "";
        next.altarEnd = 0;
      } else if (code == 0x02) {
        // Only status 2 clears the carrier and the altar timer.
        int status = reader.u8();
        reader.end();
        if (status == 2) {
          next.carrier = "";
          next.altarEnd = 0;
        }
      } else if (code == 0x03) {
        long karus = reader.u32();
        long elmo = reader.u32();
        reader.end();
        next.karusScore = karus;
        next.elmoScore = elmo;
      } else if (code == 0x31) {
        // A new carrier cancels any altar countdown.
        String carrier = WireNames.display(reader.string1(128));
        int nation = reader.u8();
        reader.end();
        next.carrier = carrier;
        next.altarNation = nation;
        next.altarEnd = 0;
      } else if (code == 0x32) {
        int wait = reader.u16();
        reader.end();
        next.carrier = "";
        // Example: now 50 and wait 30 give altarEnd 80.
        next.altarEnd = now + wait;
      } else if (code == 0x0a) {
        int id = reader.u16();
        int winner = reader.u8();
        long duration = reader.u32();
        reader.end();
        // Only ids 2, 104 and CHAOS end a match. Ending also drops sign-up state, and gameEnd
        // becomes the closing countdown.
        if (id == 2 || id == 104 || id == CHAOS) {
          next.finished = true;
          next.winner = winner;
          next.gameEnd = now + duration;
          next.joined = false;
          next.pending = 0;
          next.signupEnd = 0;
        }
      } else {
        // Unknown sub-codes rewind the reader and decline the packet.
        reader.offset = start;
        return false;
      }
    } else if (operation == 0xe9) {
      reader.u8();
      if (code == 0xd8) {
        long hour = reader.u32();
        long minute = reader.u32();
        long second = reader.u32();
        // Example: 13, 5 and 9 give clockSeconds 47109, stored together with the local time it
        // arrived.
        if (hour >= 24 || minute >= 60 || second >= 60) throw new IOException("Geçersiz etkinlik saati");
        int itemCount = count(reader, 512, false);
        List<Schedule> schedules = new ArrayList<>();
        for (int i = 0; i < itemCount; i++) {
          String eventName = text(reader, 256);
          long eventHour = reader.u32();
          long eventMinute = reader.u32();
          if (eventHour >= 24 || eventMinute >= 60) throw new IOException("Geçersiz etkinlik takvimi");
          schedules.add(new Schedule(eventName, (int) eventHour, (int) eventMinute));
        }
        // The schedule branch publishes and returns by itself, skipping the shared tail.
        reader.end(); next.schedule = Collections.unmodifiableList(schedules);
        next.clockSeconds = (int) (hour * 3600 + minute * 60 + second);
        next.clockAt = now;
        next.revision++; this.data = next; return true;
      }
      int page = reader.u8();
      if (page == 0) {
        int karus = reader.u16();
        int elmo = reader.u16();
        int wait = reader.u16();
        reader.end();
        // Page 0 applies only while JR is tracked, and also moves the sign-up deadline.
        if (next.event == JR) {
          next.karus = karus; next.elmo = elmo; next.signupEnd = now + wait;
        }
      } else if (page == 1) {
        int nation = reader.u8();
        int itemCount = count(reader, 16, true);
        List<Reward> rewards = new ArrayList<>();
        for (int i = 0; i < itemCount; i++) rewards.add(new Reward(reader.u32(), reader.u32()));
        reader.end();
        // Nation values 1, 2 and 3 select the event whose reward list is replaced; any other value
        // is parsed and dropped.
        int id = nation == 1 ? CHAOS : nation == 2 ? BDW
            : nation == 3 ? JR : 0;
        if (id != 0)
          next.rewards.put(id, Collections.unmodifiableList(rewards));
      } else {
        reader.offset = start;
        return false;
      }
    } else if (operation == 0x7b) {
      reader.u8();
      int timer = reader.u16();
      reader.end();
      // The timer is used only in event zones or zones 55 and 86, and never overwrites the closing
      // countdown of a finished match.
      if (eventForZone(next.zone) != 0 || next.zone == 55 || next.zone == 86) {
        if (!next.finished) next.gameEnd = now + timer;
      }
    } else if (operation == 0x55) {
      long senderBits = reader.u32();
      reader.u8();
      long characterBits = reader.u64();
      long cause = reader.u32();
      int killerKind = reader.u8();
      long lifetime = reader.u32();
      // Only zero sender and character fields with one of three cause and kind pairs are taken.
      // Anything else rewinds the reader and is declined after being read.
      if (senderBits != 0 || characterBits != 0 || (cause != 8 || killerKind != 7)
          && (cause != 6 || killerKind != 11)
          && (cause != 9 || killerKind != 24)) {
        reader.offset = start;
        return false;
      }
      reader.end();
      if (!next.finished) next.gameEnd = now + lifetime;
    } else if (operation == 0x80) {
      reader.u8();
      List<Rank> entries = new ArrayList<>();
      // Code 2 reads two sides of up to 8 entries each, with nation, clan and points and two
      // skipped u16 fields. Code 3 reads up to 32 entries of points and deaths.
      if (code == 2) {
        for (int side = 0; side < 2; side++) {
          int itemCount = count(reader, 8, false);
          for (int i = 0; i < itemCount; i++) {
            String name = text(reader, 128);
            int nation = reader.u8(); reader.u16(); reader.u16();
            String clan = text(reader, 128);
            entries.add(new Rank(name, clan, nation, reader.u32(), 0));
          }
        }
      } else {
        int itemCount = count(reader, 32, true);
        for (int i = 0; i < itemCount; i++) {
          entries.add(new Rank(text(reader, 128), "", 0, reader.u16(), reader.u16()));
        }
      }
      long normalExperience = reader.u32();
      long premiumExperience = reader.u32();
      reader.end();
      // A ranking is kept only if it matches the current zone (2 for 84, 3 for 85), so a reply
      // that arrives after a zone change is discarded.
      if (next.zone == (code == 2 ? 84 : 85)) { next.ranks = Collections.unmodifiableList(entries); next.normalExp = normalExperience; next.premiumExp = premiumExperience; }
    } else {
      // The pre-filter leaves only operation 0x92 with sub-code 2 here. from 0 clears movie;
      // otherwise recipient is truncated to int, and only in zone 86.
      reader.u8();
      int from = reader.u8();
      reader.u16();
      long recipient = reader.u32();
      reader.end();
      if (next.zone == 86) next.movie = from == 0 ? 0 : (int) recipient;
    }
    // Every consumed branch that reaches this point bumps revision, even when nothing changed.
    next.revision++;
    data = next;
    return true;
  }

  /**
   * Published instances are treated as frozen; only fresh copies from copy() are edited.
   */
  static final class Data {
    int event;
    int zone;
    /**
     * -100 keeps the first join and ranking requests from being throttled for any now above -98.
     */
    double requestAt = -100;
    double rankAt = -100;
    /**
     * Changes whenever registration state is wiped or another event is adopted.
     */
    int generation;
    int revision;
    int karus;
    int elmo;
    int total;
    int winner;
    long elmoScore;
    long karusScore;
    int altarNation;
    int pending;
    int movie;
    boolean joined;
    boolean finished;
    double signupEnd;
    double gameEnd;
    double altarEnd;
    double clockAt;
    int clockSeconds;
    long normalExp;
    long premiumExp;
    String carrier = "";
    String message = "";
    Map<Integer, List<Reward>> rewards = new HashMap<>();
    List<Schedule> schedule = Collections.emptyList();
    List<Rank> ranks = Collections.emptyList();

    /**
     * The schedule, ranks and reward lists are shared between copies but are unmodifiable, so one
     * copy cannot change another.
     */
    Data copy() {
      Data next = new Data();
      next.event = event;
      next.zone = zone;
      next.generation = generation;
      next.revision = revision;
      next.karus = karus;
      next.elmo = elmo;
      next.total = total;
      next.winner = winner;
      next.altarNation = altarNation;
      next.movie = movie;
      next.joined = joined;
      next.finished = finished;
      next.signupEnd = signupEnd;
      next.gameEnd = gameEnd;
      next.altarEnd = altarEnd;
      next.clockAt = clockAt;
      next.requestAt = requestAt;
      next.rankAt = rankAt;
      next.clockSeconds = clockSeconds;
      next.pending = pending;
      next.carrier = carrier;
      next.message = message;
      next.rewards = new HashMap<>(rewards);
      next.schedule = schedule;
      next.ranks = ranks;
      next.karusScore = karusScore;
      next.elmoScore = elmoScore;
      next.normalExp = normalExp;
      next.premiumExp = premiumExp;
      return next;
    }

    long signupSeconds(double at) { return seconds(signupEnd, at); }

    static long seconds(double end, double at) {
      // Rounds up and clamps at zero: end 10.2 at 8.0 gives 3, and a passed deadline gives 0.
      return Math.max(0, (long) Math.ceil(end - at));
    }

    /**
     * A pending request blocks for 6 seconds after it was sent.
     */
    boolean waiting(double at) { return pending != 0 && at - requestAt < 6; }
  }

  static final class Reward {
    final long id;
    final long count;
    Reward(long id, long count) { this.id = id; this.count = count; }
  }

  static final class Schedule {
    final String name;
    final int hour;
    final int minute;
    Schedule(String name, int hour, int minute) {
      this.name = name; this.hour = hour; this.minute = minute;
    }
  }

  static final class Rank {
    final String name;
    final String clan;
    final int nation;
    final long points;
    final long deaths;
    Rank(String name, String clan, int nation, long points, long deaths) {
      this.name = name; this.clan = clan; this.nation = nation;
      this.points = points; this.deaths = deaths;
    }
  }
}
