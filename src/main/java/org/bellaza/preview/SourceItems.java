/*
 * Reads two TSV tables from a CombatCatalog.Source once, at construction. get then joins a base
 * row with an optional extension row into an ItemCatalog.Row and caches it. get is synchronized,
 * which guards both the cache and its eviction.
 */
package org.bellaza.preview;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

// bases are keyed by their id, extensions by first column * 1000 + second column
final class SourceItems {
	final Map<Long, String[]> bases = new HashMap<>();
	final Map<Long, String[]> extensions = new HashMap<>();
	final Map<Long, ItemCatalog.Row> cache = new LinkedHashMap<>();

	SourceItems(CombatCatalog.Source source) throws IOException {
		// A non-numeric id throws out of the constructor; a repeated id keeps the last row.
		for (String[] columns : CombatCatalog.read(source.open("live/item-source.tsv")))
			bases.put(Long.parseLong(columns[0]), columns);
		for (String[] columns : CombatCatalog.read(source.open("live/item-extensions.tsv")))
			extensions.put(Long.parseLong(columns[0]) * 1_000L + Long.parseLong(columns[1]), Arrays.copyOfRange(columns, 1, columns.length));
	}

	/**
	 * A missing extension reads as 0 in every column, so get can add optional modifiers without
	 * null checks.
	 */
	static int intColumn(String[] columns, int column) {
		return columns == null ? 0 : Integer.parseInt(columns[column]);
	}

	/// builds a row from the base row of id / 1000 * 1000 and its extension for id % 1000;
	/// up to 256 rows are cached, the oldest evicted first
	synchronized ItemCatalog.Row get(long id) {
		ItemCatalog.Row cached = cache.get(id);
		if (cached != null)
			return cached;
		// For example, id 12345 gives base 12000, and its extension key is source column 1 × 1000
		// + 345.
		long base = id / 1_000L * 1_000L;
		String[] source = bases.get(base);
		if (source == null)
			return null;
		String[] extension = extensions.get(intColumn(source, 1) * 1_000L + id % 1_000L);
		// Rejects an extension whose column 2 names a different base, and any non-zero suffix that
		// has no extension; a plain base id such as 12000 needs no extension.
		if (extension != null && intColumn(extension, 2) != 0 && intColumn(extension, 2) != base || (extension == null && id % 1_000L != 0L))
			return null;
		ItemCatalog.Row row = new ItemCatalog.Row();
		row.id = id;
		// A non-zero extension value overrides the base value; otherwise the base value is used.
		row.icon = intColumn(extension, 6) != 0 ? intColumn(extension, 6) : intColumn(source, 7);
		row.kind = intColumn(source, 10);
		row.attach = intColumn(source, 12);
		row.skill = intColumn(extension, 44) != 0 ? intColumn(extension, 44) : intColumn(source, 24);
		row.name = (extension == null ? "" : extension[1] + " ") + source[2];
		row.description = extension == null || extension[3].isEmpty() ? source[3] : extension[3];
		// Each requirement adds the extension modifier and is clamped at zero, except the second
		// entry, which comes from the base alone.
		row.needs = new int[] {Math.max(0, intColumn(source, 26) + intColumn(extension, 46)), intColumn(source, 30), Math.max(0, intColumn(source, 31) + intColumn(extension, 50)), Math.max(0, intColumn(source, 32) + intColumn(extension, 51)), Math.max(0, intColumn(source, 33) + intColumn(extension, 52)), Math.max(0, intColumn(source, 34) + intColumn(extension, 53))};
		row.details[0] = intColumn(source, 15) + intColumn(extension, 8);
		row.details[1] = intColumn(source, 22) + intColumn(extension, 14);
		// The extension gives a percentage, with 0 read as 100; a base of 40 and a percentage of
		// 150 give 60.
		row.details[2] = Math.round(intColumn(source, 16) * (intColumn(extension, 9) == 0 ? 100 : intColumn(extension, 9)) / 100f);
		row.details[3] = intColumn(source, 17);
		row.details[4] = intColumn(source, 18);
		row.details[5] = intColumn(source, 19) + intColumn(extension, 12);
		row.details[6] = intColumn(extension, 7);
		row.details[7] = intColumn(source, 36);
		row.details[9] = intColumn(source, 14);
		row.details[10] = intColumn(source, 13);
		row.details[11] = intColumn(extension, 10);
		row.details[12] = intColumn(extension, 11);
		for (int i = 0; i < 6; i++)
			row.details[i + 13] = intColumn(extension, i + 15);
		for (int i = 0; i < 8; i++)
			row.details[i + 19] = intColumn(extension, i + 22);
		for (int i = 0; i < 13; i++)
			row.details[i + 27] = intColumn(extension, i + 31);
		// Removing the first key of the insertion-ordered map evicts the oldest entry; a cache hit
		// does not refresh its position, and a null result is never cached.
		if (cache.size() >= 256) {
			cache.remove(cache.keySet().iterator().next());
		}
		cache.put(id, row);
		return row;
	}
}
