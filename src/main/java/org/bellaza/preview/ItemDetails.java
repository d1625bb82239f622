/*
 * Builds the coloured text lines of an item tooltip from a catalog row, the held item instance and
 * the player's snapshot. nameColor and type turn the row's rarity value (details[6]) into a title
 * colour and label, and kind turns the row's kind code into a weapon name. lines assembles the
 * body in display order: stats, bonuses, requirements, class and level limits, count, rental and
 * expiry, set bonuses and trade restrictions. Requirement-style lines are white when the snapshot
 * meets them and red when it does not, so callers only draw text in order.
 */
package org.bellaza.preview;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Item tooltip lines. */
final class ItemDetails {
    /**
     * ARGB colours with full alpha in the top byte.
     */
    static final int GREEN = 0xff80ff80;
    static final int WHITE = 0xffeeeae2;
    static final int RED = 0xffff5454;

    /**
     * One immutable tooltip line: its text and the colour to draw it in.
     */
    static final class Line {
        final String text; final int color;
        Line(String text, int color) { this.text = text; this.color = color; }
    }

    /**
     * Rarity 4 and every value from 11 up share one colour; a null row, 0, negatives and unlisted
     * values such as 6 to 10 fall back to WHITE.
     */
    static int nameColor(ItemCatalog.Row row) {
        if (row == null) return WHITE;
        int rarity = row.details[6];
        if (rarity == 4 || rarity >= 11) return 0xffdcc77c;
        if (rarity == 1) return 0xff8080ff;
        if (rarity == 2) return 0xffffff00;
        if (rarity == 3) return GREEN;
        if (rarity == 5) return 0xffc87cc7;
        return WHITE;
    }

    /**
     * Values from 11 up are checked before clamping; anything else is clamped into 0..5, so -1
     * reads as Normal Item and 8 as Upgrade Item.
     */
    static String type(ItemCatalog.Row row) {
        if (row == null) return "";
        int rarity = row.details[6];
        if (rarity >= 11) return "Reverse Item";
        String[] types = {"Normal Item", "Magic Item", "Rare Item", "Craft Item", "Unique Item", "Upgrade Item"};
        return types[Math.max(0, Math.min(5, rarity))];
    }

    /**
     * Several codes share a label (41 and 181, 70 and 71); unknown codes return an empty string,
     * which lines treats as no kind line.
     */
    static String kind(int type) {
        switch (type) {
            case 11: return "Dagger";
            case 21: return "One-handed Sword";
            case 22: return "Two-handed Sword";
            case 31: return "One-handed Axe";
            case 32: return "Two-handed Axe";
            case 41: case 181: return "Club";
            case 42: return "Two-handed Club";
            case 51: return "Spear";
            case 52: return "Long Spear";
            case 60: return "Shield";
            case 70: case 71: return "Bow";
            case 110: return "Staff";
            case 140: return "Jamadhar";
            case 252: return "Cospre";
            default: return "";
        }
    }

    /**
     * A null row yields one red line; otherwise item and snapshot are dereferenced and must be
     * non-null, and row.details must hold at least 40 entries.
     */
    static List<Line> lines(ItemCatalog.Row row, WorldSession.Item item, WorldSession.Snapshot snapshot) {
        List<Line> out = new ArrayList<>();
        if (row == null) { out.add(new Line("Eşya bilgisi bulunamadı", RED)); return out; }
        int[] d = row.details;
        if (d[0] != 0) out.add(new Line("Attack Power : " + d[0], WHITE));
        if (d[1] != 0) out.add(new Line("Defense Ability : " + d[1], WHITE));
        if (CombatCatalog.attackWeaponKind(row.kind) && d[2] > 0) {
            // Thresholds are exclusive upper bounds: 120 is Fast, 150 is Slow, 180 is Very Slow.
            String speed = d[2] < 100 ? "Very Fast" : d[2] < 130 ? "Fast"
                    : d[2] < 150 ? "Normal" : d[2] < 180 ? "Slow" : "Very Slow";
            out.add(new Line("Attack Speed : " + speed, WHITE));
        }
        if (CombatCatalog.attackWeaponKind(row.kind) && d[3] > 0)
            out.add(new Line(String.format(Locale.ROOT, "Effective Range : %.1f", d[3] / 10f), WHITE));
        if (d[4] != 0) out.add(new Line(String.format(Locale.ROOT, "Weight : %.1f", d[4] / 10f), WHITE));
        // Rows with charges show durability as remaining uses; other rows show it only when the
        // maximum exceeds 1, in red once it reaches 0.
        if (ItemAmounts.charges(row))
            out.add(new Line("Remaining uses : " + item.durability, WHITE));
        else if (d[5] > 1)
            out.add(new Line("Durability : " + item.durability + " / " + d[5], item.durability == 0 ? RED : WHITE));
        // Labels are indexed by i - 11, so d[11] is Attack Rate % and d[39] is Curse Resistance;
        // 29 labels cover 11..39 exactly.
        String[] extraLabels = {"Attack Rate %", "Dodge Rate %", "Dagger Defense", "Sword Defense", "Club Defense",
                "Axe Defense", "Spear Defense", "Arrow Defense", "Flame Damage", "Glacier Damage", "Lightning Damage",
                "Poison Damage", "HP Absorbed", "MP Damage", "MP Absorbed", "Repel Damage", "Strength Bonus",
                "Health Bonus", "Dexterity Bonus", "Intelligence Bonus", "Magic Power Bonus", "HP Bonus", "MP Bonus",
                "Flame Resistance", "Glacier Resistance", "Lightning Resistance", "Magic Resistance", "Poison Resistance",
                "Curse Resistance"};
        for (int i = 11; i < 40; i++)
            if (d[i] != 0) out.add(new Line(extraLabels[i - 11] + " : " + d[i], GREEN));
        String[] requirements = {"Level", "Strength", "Health", "Dexterity", "Intelligence", "Magic Power"};
        for (int i = 0; i < 6; i++) {
            if (row.needs[i] <= 0) continue;
            // Index 0 is compared with the level, and indexes 1..5 with stats[0..4], so stats must
            // follow the label order Strength through Magic Power.
            int owned = i == 0 ? snapshot.level : snapshot.stats[i - 1];
            out.add(new Line("Required " + requirements[i] + " : " + row.needs[i], owned >= row.needs[i] ? WHITE : RED));
        }
        out.add(new Line("Class : " + EquipmentRules.className(d[9]), EquipmentRules.classAllowed(d[9], snapshot.classId) ? WHITE : RED));
        // A maxLevel of 99 or above means no cap and hides the line.
        if (row.maxLevel < 99) out.add(new Line("Maximum Level : " + row.maxLevel, snapshot.level <= row.maxLevel ? WHITE : RED));
        String kind = kind(row.kind);
        if (!kind.isEmpty()) out.add(new Line("(" + kind + ")", WHITE));
        // Only grades 1..3 print; the empty first entry just aligns indexes.
        if (d[7] > 0 && d[7] < 4) {
            String[] grades = {"", "Low Class", "Middle Class", "High Class"};
            out.add(new Line("Item Grade : " + grades[d[7]], GREEN));
        }
        // A count of 1 prints only for countable rows.
        if (item.count > 1 || item.count == 1 && row.countable > 0) out.add(new Line("Count : " + item.count, WHITE));
        if (item.rental > 0) out.add(new Line("Rental : " + item.rental, WHITE));
        // expiration is in epoch seconds; it is multiplied by 1000 for Date, formatted in the
        // default time zone, and red once it is no later than now.
        if (item.expiration > 0)
            out.add(new Line("Expires : " + new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT)
                    .format(new Date(item.expiration * 1000L)), item.expiration <= Clock.millis() / 1000L ? RED : WHITE));
        // Gets the same list, so anything it adds falls between the expiry and restriction lines.
        CospreBonuses.describe(row.setBonuses, out);

        // Ids 900000001..999999999 or d[10] == 20 make an item bound; flags 1, 3 and 4, rental and
        // expiry also block selling. Only the id range adds the bank line.
        boolean bound = row.id >= 900000001L && row.id <= 999999999L || d[10] == 20;
        boolean blocked = bound || item.flag == 1 || item.flag == 3 || item.flag == 4 || item.rental > 0 || item.expiration > 0;
        if (blocked) out.add(new Line("NPC’ye satılamaz", RED));
        if (bound) out.add(new Line("Takas edilemez", RED));
        if (row.id >= 900000001L && row.id <= 999999999L) out.add(new Line("Normal bankaya konulamaz", RED));
        if (item.expiration > 0) out.add(new Line(item.expiration <= Clock.millis() / 1000L ? "Süresi dolmuş eşya" : "Süreli eşya",
                item.expiration <= Clock.millis() / 1000L ? RED : WHITE));
        if (item.flag == 1 || item.rental > 0) out.add(new Line("Kiralık eşya", WHITE));
        if (item.flag == 4) out.add(new Line("Mühürlü eşya", WHITE));
        if (item.flag == 8) out.add(new Line("Karaktere bağlı", WHITE));
        if (item.flag == 3) out.add(new Line("Kopya eşya — işlem kısıtlı", RED));
        // description must be non-null; it always comes last.
        if (!row.description.isEmpty()) out.add(new Line(row.description, WHITE));
        return out;
    }
}
