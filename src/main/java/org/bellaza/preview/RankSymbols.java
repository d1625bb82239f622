/*
 * Byte-masks level and rank, treating values outside 1..200 as 999. Returns 0 when both are out of
 * range; otherwise 20, or 30 when rank is below level, plus a tier set by the smaller value.
 */
package org.bellaza.preview;

final class RankSymbols {
    static int id(int level, int rank) {
        level = valid(level); rank = valid(rank);
        int value = Math.min(level, rank), tier = value == 999 || value == 1 ? 0
                : (value <= 4 ? 1 : value <= 10 ? 2 : value <= 40 ? 3 : value <= 100 ? 4 : 5);
        return value == 999 ? 0 : (rank < level ? 30 : 20) + tier;
    }

    static int valid(int value) {
        value &= 0xff; return value < 1 || value > 200 ? 999 : value;
    }
}
