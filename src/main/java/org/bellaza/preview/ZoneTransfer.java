/*
 * Holds the gate list offered by the server and applies server-ordered zone moves to the session.
 * list parses either a refusal (mode 2), which sets a notice, or a list of warps (mode 1); both
 * paths bump listRevision so observers can tell a new result arrived. teleport validates a fixed
 * 13-byte move, writes the new zone and position into the session snapshot, and enters phase 1
 * with a 120 second deadline. open and select build the outgoing requests. The volatile fields can
 * be read from another thread without locking.
 */
package org.bellaza.preview;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// Sunucunun gate listesi ve teleport emrini canlı oyuna uygular.
final class ZoneTransfer {
  static final class Warp {
    int id;
    String name;
    String agreement;
    int zone;
    int maxUsers;
    long pay;
  }

  volatile int phase;
  volatile int revision;
  volatile int listRevision;
  volatile List<Warp> warps = Collections.emptyList();
  volatile String notice = "";
  volatile boolean reuseMap;
  long deadline;
  int gate = -1;

  void list(KoConnection.Reader reader) throws IOException {
    int mode = reader.u8();
    if (mode == 2) {
      warps = Collections.emptyList();
      int reason = reader.u8();
      // The level byte is optional, and the message shows 0 when it is absent.
      int level = reader.remaining() > 0 ? reader.u8() : 0;
      reader.end();
      // Reason 1 clears the notice without a message, reason 2 reports the required level, and any
      // other reason gives a generic refusal.
      notice = reason == 1 ? "" :
        reason == 2 ? "Bu bölge için seviyen yeterli değil (" + level + ")." :
        "Gate geçişi sunucu tarafından reddedildi.";
      listRevision++;
      return;
    }
    if (mode != 1) throw new IOException("Geçersiz gate listesi.");
    int count = reader.u16();
    if (count > 512) throw new IOException("Gate listesi çok uzun.");
    ArrayList<Warp> parsed = new ArrayList<Warp>();
    for (int i = 0; i < count; i++) {
      Warp warp = new Warp();
      warp.id = reader.u16();
      warp.name = reader.string(255);
      warp.agreement = reader.string(4096);
      warp.zone = reader.u16();
      warp.maxUsers = reader.u16();
      warp.pay = reader.u32();
      parsed.add(warp);
    }
    reader.end();
    warps = Collections.unmodifiableList(parsed);
    notice = "";
    listRevision++;
  }

  void teleport(KoConnection.Reader reader, WorldSession.Snapshot state) throws IOException {
    // Only one move is handled at a time, so phase must be back at 0 before another is accepted.
    if (phase != 0) throw new IOException("Önceki bölge geçişi tamamlanmadı.");
    int length = reader.remaining();
    // The 13 bytes are: zone (2), a skipped 2, x, z and y (2 each), then a skipped 1 and a skipped
    // 2.
    if (length != 13) throw new IOException("Geçersiz bölge geçişi uzunluğu: " + length);
    int zone = reader.u16();
    reader.u16();
    float x = reader.u16() / 10f;
    float z = reader.u16() / 10f;
    // Coordinates are sent in tenths. y is reinterpreted as signed so that negative heights
    // survive; for example, 0xFFF6 gives -1.0. x and z stay in the range 0 to 6553.5.
    float y = (short) reader.u16() / 10f;
    reader.u8();
    reader.u16();
    reader.end();
    if (!ZoneMap.supported(zone)) throw new IOException("Bu bölge henüz yüklü değil: " + zone);
    // Only upper bounds are checked, because x and z can never be negative here.
    if (x > ZoneMap.extent(zone) || z > ZoneMap.extent(zone))
      throw new IOException("Sunucu hedefi harita dışında.");
    // This must be computed before state.zone is overwritten. It is true when the move stays in
    // the same zone.
    reuseMap = state.zone == zone;
    state.zone = zone;
    state.x = x;
    state.z = z;
    state.y = y;
    state.positionRevision++;
    phase = 1;
    revision++;
    // The deadline is 120 seconds ahead on the monotonic nanoTime clock, not wall time.
    deadline = System.nanoTime() + 120_000_000_000L;
    // Drops the offered warps and the selected gate, since both belonged to the position being
    // left.
    warps = Collections.emptyList();
    gate = -1;
  }

  /**
   * Builds a request of byte 51, the 16-bit gate and a zero 32-bit value. select below pairs the
   * gate with a chosen warp id under byte 75.
   */
  static byte[] open(int gate) {
    return new KoConnection.Writer().u8(51).u16(gate).u32(0L).toByteArray();
  }

  static byte[] select(int gate, int id) {
    return new KoConnection.Writer().u8(75).u16(gate).u16(id).toByteArray();
  }

}
