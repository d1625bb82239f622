/*
 * Tracks the current zone and holds the latest ranking snapshot for it. track clears the snapshot
 * when the zone changes. request sends a query at most once every 2 seconds, and only while in a
 * ranked zone. accept parses the reply into two nation lists plus the player's own rank, NP and
 * bonus, then publishes them with a rising revision. snapshot returns whatever is current. Every
 * method is synchronized on the instance, so callers on different threads always see a matching
 * zone and data.
 */
package org.bellaza.preview;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// Belirli savaş bölgelerindeki özel sıralama listesini yönetir.
final class ZoneRankState {
  static final class Row {
    final String name;
    final int nation;
    final int clanId;
    final String clan;
    final long np;
    final int bonus;
    final int symbol;

    Row(String name, int nation, int clanId, String clan, long np, int bonus, int symbol) {
      this.name = name;
      this.nation = nation;
      this.clanId = clanId;
      this.clan = clan;
      this.np = np;
      this.bonus = bonus;
      this.symbol = symbol;
    }
  }

  static final class Data {
    final List<Row> karus;
    final List<Row> elmo;
    final int myRank;
    final long myNp;
    final int myBonus;
    final int zone;
    final int revision;

    Data(List<Row> karus, List<Row> elmo, int myRank, long myNp, int myBonus, int zone, int revision) {
      this.karus = karus;
      this.elmo = elmo;
      this.myRank = myRank;
      this.myNp = myNp;
      this.myBonus = myBonus;
      this.zone = zone;
      this.revision = revision;
    }
  }

  /**
   * The ranked zones are 71, 72, 73, 31, 84 and 61 through 66 inclusive.
   */
  static boolean zone(int id) {
    return id == 71 || id == 72 || id == 73 || id == 31 || id == 84 || (id >= 61 && id <= 66);
  }

  final WorldCombat.Sender sender;
  int zone;
  int revision;
  /**
   * Starts at -9 so that the first request passes the 2 second throttle for any nowSeconds of -7
   * or more.
   */
  double sent = -9.0;
  Data data;

  ZoneRankState(WorldCombat.Sender sender) {
    this.sender = sender;
  }

  synchronized void track(int zoneId) {
    if (zoneId != zone) {
      zone = zoneId;
      data = null;
    }
  }

  synchronized boolean request(double nowSeconds) throws IOException {
    if (!zone(zone) || nowSeconds - sent < 2.0) return false;
    sent = nowSeconds;
    sender.send(new KoConnection.Writer().u8(128).u8(1).toByteArray());
    return true;
  }

  synchronized Data snapshot() {
    return data;
  }

  synchronized boolean accept(int opcode, KoConnection.Reader reader) throws IOException {
    // Peeks at the subtype byte without consuming it. A reply with another subtype under the same
    // opcode is left unread and false is returned, so another handler can take it.
    if (opcode != 128 || reader.remaining() == 0 || (reader.data[reader.offset] & 0xff) != 1) return false;
    reader.u8();
    List<List<Row>> parsed = new ArrayList<List<Row>>();
    for (int nation = 0; nation < 2; nation++) {
      int count = reader.u16();
      // Each nation list is capped at 200 rows, which matches the 1 to 200 range that icon
      // handles.
      if (count > 200) throw new IOException("Sıralama satır sınırı aşıldı");
      List<Row> rows = new ArrayList<Row>();
      for (int index = 0; index < count; index++) {
        String name = WireNames.display(reader.string(128));
        int rowNation = reader.u8();
        int clanId = reader.u16();
        // Kullanılmayan alan atlanır.
        reader.u16();
        String clan = WireNames.display(reader.string(128));
        long np = reader.u32();
        int bonus = reader.u16();
        // The symbol is read unsigned and then narrowed to a signed byte, so a wire value of 200
        // is stored in Row.symbol as -56.
        byte symbol = (byte) reader.u8();
        rows.add(new Row(name, rowNation, clanId, clan, np, bonus, symbol));
      }
      parsed.add(Collections.unmodifiableList(rows));
    }
    int myRank = reader.u16();
    long myNp = reader.u32();
    int myBonus = reader.u16();
    reader.end();
    // The whole reply is consumed even if the tracked zone is no longer ranked, but data is only
    // replaced while it still is. Revision rises only on publish, so readers can compare it to
    // detect fresh data. List 0 becomes karus and list 1 becomes elmo.
    if (zone(zone)) data = new Data(parsed.get(0), parsed.get(1), myRank, myNp, myBonus, zone, ++revision);
    return true;
  }

  /**
   * Maps a rank to an icon number. Rank 1 gives 20, 2 to 4 gives 21, 5 to 10 gives 22, 11 to 40
   * gives 23, 41 to 100 gives 24 and 101 to 200 gives 25. Anything outside 1 to 200, including 0,
   * gives 0.
   */
  static int icon(int rank) {
    if (rank < 1 || rank > 200) return 0;
    if (rank == 1) return 20;
    if (rank <= 4) return 21;
    if (rank <= 10) return 22;
    if (rank <= 40) return 23;
    if (rank <= 100) return 24;
    return 25;
  }
}
