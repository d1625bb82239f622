/*
 * Looks up NPC sell prices in a binary asset: a 256-byte flag table followed by sorted 17-byte
 * records keyed by base price. `sell` binary-searches the records and passes the matching fields
 * to `selling`, which picks a rental, fixed or divided price.
 */
package org.bellaza.preview;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

final class NpcTradePrices {
    final byte[] data;
    /**
     * Rejects any file whose length is not 256 plus a whole number of 17-byte records.
     */
    NpcTradePrices(CombatCatalog.Source source) throws IOException { try (InputStream input = source.open("live/npc-trade-prices.bin"); ByteArrayOutputStream output = new ByteArrayOutputStream()) { byte[] buffer = new byte[8192]; for (int read; (read = input.read(buffer)) > 0;) output.write(buffer, 0, read); data = output.toByteArray(); } if (data.length < 256 || (data.length - 256) % 17 != 0) throw new IOException("NPC trade prices"); }
    /**
     * Reads four bytes big-endian as an unsigned value.
     */
    long u32(int offset) { return (long) (data[offset] & 255) << 24 | (long) (data[offset + 1] & 255) << 16 | (long) (data[offset + 2] & 255) << 8 | data[offset + 3] & 255; }
    /**
     * Example: base 600 with a fixed price other than 1 sells for 100, or 150 when expiring; a
     * fixed price of 1 keeps 600; flag 1 with a positive rental price returns the rental price.
     */
    static long selling(long basePrice, long fixedPrice, int fixedFlag, long rentalPrice, boolean expiring) { return fixedFlag == 1 && rentalPrice > 0 ? rentalPrice : fixedPrice != 1 ? basePrice / (expiring ? 4 : 6) : basePrice; }
    /**
     * Needs records sorted by key and returns -1 when no key matches. An expiration type of 1..255
     * counts as expiring when its byte in the leading table is nonzero.
     */
    long sell(long basePrice, int expirationType) { int low = 0, high = (data.length - 256) / 17 - 1; while (low <= high) { int middle = low + high >>> 1, record = 256 + middle * 17; long key = u32(record); if (key < basePrice) low = middle + 1; else if (key > basePrice) high = middle - 1; else return selling(u32(record + 4), u32(record + 8), data[record + 12] & 255, u32(record + 13), expirationType > 0 && expirationType < 256 && data[expirationType] != 0); } return -1; }
    static String money(long amount, String currency) { return String.format(Locale.ROOT, "%,d %s", amount, currency); }
}
