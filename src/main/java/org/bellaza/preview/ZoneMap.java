/*
 * Static lookup tables keyed by zone number: whether a zone is supported, its map asset name, its
 * coordinate extent and its display name. Callers should check supported first. For any other
 * number, map and name fall back to the Moradon entries and extent falls back to 512, so an
 * unknown zone would silently look like Moradon.
 */
package org.bellaza.preview;

class ZoneMap {
  /**
   * 21 to 25 is an inclusive range. Those zones, together with 18 and 29, have no explicit case
   * below and resolve to the fallback map.
   */
  static boolean supported(int zone) {
    return zone == 11 || zone == 12 || zone == 1 || zone == 2
      || zone == 30 || zone == 32 || zone == 33 || zone == 35
      || zone == 55 || zone == 85 || zone == 84 || zone == 87
      || zone == 71 || zone == 18 || (zone >= 21 && zone <= 25) || zone == 29;
  }

  static String map(int zone) {
    if (zone == 11 || zone == 12) return "eslantzone";
    if (zone == 1) return "karus2004";
    if (zone == 2) return "elmo2004";
    if (zone == 30) return "war_a";
    if (zone == 32) return "dungeon_b1th";
    if (zone == 33) return "dungeon_b2th";
    if (zone == 35) return "dungeond";
    if (zone == 55) return "clanfight_b";
    if (zone == 85) return "sky_war_2009";
    if (zone == 84) return "in_dungeon04";
    if (zone == 87) return "in_dungeon05";
    if (zone == 71) return "freezone_b";
    // This fallback covers 18, 21 to 25, 29 and any unsupported zone.
    return "14th_oldmoradon";
  }

  /**
   * Returns the upper bound for x and z in a zone, which ZoneTransfer.teleport checks server
   * targets against. For example, zone 71 gives 2048 and zone 32 gives the default 512.
   */
  static int extent(int zone) {
    if (zone == 1 || zone == 2 || zone == 71) return 2048;
    if (zone == 11 || zone == 12 || zone == 30 || zone == 87) return 1024;
    if (zone == 84 || zone == 55 || zone == 85) return 256;
    return 512;
  }

  static String name(int zone) {
    if (zone == 11) return "Karus Eslant";
    if (zone == 12) return "El Morad Eslant";
    if (zone == 1) return "Luferson Castle";
    if (zone == 2) return "El Morad Castle";
    if (zone == 30) return "Delos";
    if (zone == 32) return "Desperation Abyss";
    if (zone == 33) return "Hell Abyss";
    if (zone == 35) return "Delos Basement";
    if (zone == 55) return "Forgotten Temple";
    if (zone == 85) return "Chaos";
    if (zone == 84) return "Border Defense War";
    if (zone == 87) return "Juraid Mountain";
    if (zone == 71) return "Ronark Land";
    // Zones 18, 21 to 25 and 29 all display as Moradon.
    return "Moradon";
  }
}
