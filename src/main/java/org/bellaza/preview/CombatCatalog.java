/*
 * The shared game-data tables, read through a Source from the patch assets: the item catalog with
 * its details, the skills (live/skills.tsv) and the NPC and monster names (live/npc-names.tsv).
 * read splits a TSV file into rows of columns; attackWeaponKind tells the item kinds that strike
 * as weapons. resolve finds the skill of a skill id, or of an item given as its negated id (a
 * potion or a hammer uses the skill in its items.tsv row); weapon gives the basic attack of the
 * hands a snapshot holds. lowerNova is the "lower nova" option that GameSettings.apply sets.
 *
 * live/skills.tsv, no header, one skill a row: columns 0-17 are Skill.v[0-17] and then come the
 * recovery kind and the name. v: 0 id (class * 1000 + tree * 100 + feature), 1 the level it needs
 * (a tree skill: points spent in its tree), 2 type (1 strike, 2 arrow, 3 recovery, 4 buff or
 * curse, 5 cure, 9 other support), 3 MP cost, 4 cast time and 5 cooldown in tenths of a second,
 * 6 flags (1 passive, 2 flying, 4 minor, 8 instant support, 16 undying, 32 blink, 64 instant speed
 * buff, 128 needs a weapon, 256 potion), 7 icon, 8 area radius, 9 power, 10 1 melee or 2 ranged,
 * 11 range in units, 12 target kind (1 self, 2 a friend or self, 3 a friend but not self, 4 a
 * party member, 6 the party around self, 7 an enemy, 10 enemies around a point, 15 the clan around
 * self, 25 the friends around another), 13 animation clip, 14-16 strike effects, 17 strike count.
 * Recovery kinds: 1 or 20 HP, 2 or 21 MP, 3 heal, -1 and -2 the cures, 0 none.
 *
 * live/npc-names.tsv, no header: prototype, type (1 monster, 2 NPC), name.
 */
package org.bellaza.preview;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class CombatCatalog {
    static volatile boolean lowerNova;

    final Source source;
    final ItemCatalog items;
    final Map<Integer, Skill> skills = new HashMap<>();
    /** Names keyed by type << 32 | prototype: 0x100000005 is monster 5, 0x200000005 NPC 5. */
    final Map<Long, String> typedNpcNames = new HashMap<>();

    CombatCatalog(Source source) throws IOException {
        this.source = source;
        items = new ItemCatalog(source);
        items.loadDetails(source);
        for (String[] row : read(source.open("live/skills.tsv"))) {
            Skill skill = new Skill(row);
            skills.put(skill.id(), skill);
        }
        for (String[] row : read(source.open("live/npc-names.tsv")))
            typedNpcNames.put(Long.parseLong(row[1]) << 32 | Long.parseLong(row[0]), row[2]);
    }

    interface Source {
        InputStream open(String path) throws IOException;
    }

    static final class Skill {
        final int[] v = new int[18];
        final int recoveryKind;
        final String name;

        Skill(String[] row) {
            for (int i = 0; i < v.length; i++) v[i] = Integer.parseInt(row[i]);
            recoveryKind = Integer.parseInt(row[18]);
            name = row[19];
        }

        int id() { return v[0]; }
        int type() { return v[2]; }
        /** The hundreds of the feature number: 5-8 are the four trees that skill points open. */
        int tree() { return v[0] % 1000 / 100; }
        float castSeconds() { return v[4] / 10f; }
        float cooldown() { return v[5] / 10f; }
        boolean passive() { return (v[6] & 1) != 0; }
        boolean flying() { return (v[6] & 2) != 0; }
        boolean minor() { return (v[6] & 4) != 0; }
        boolean instantSupport() { return (v[6] & 8) != 0; }
        boolean undying() { return (v[6] & 16) != 0; }
        boolean blink() { return (v[6] & 32) != 0; }
        boolean instantSpeedBuff() { return (v[6] & 64) != 0; }
        boolean requiresWeapon() { return (v[6] & 128) != 0; }
        boolean potion() { return (v[6] & 256) != 0; }
        boolean self() { return v[12] == 1; }
        boolean friendly() { return v[12] == 2 || v[12] == 3 || v[12] == 4 || v[12] == 25; }

        /**
         * A class skill belongs to the owner's nation and family, and a promoted or master skill
         * to a promoted or master owner; a skill of no family (potions, scrolls) to everyone. Tree
         * skills then need v[1] points in their tree (learned[tree]), the others v[1] levels.
         */
        boolean unlocked(WorldSession.Snapshot owner, int[] learned) {
            int role = v[0] / 1000;
            if (PlayerClass.family(role) != 0 && (role / 100 != owner.classId / 100
                    || PlayerClass.family(role) != PlayerClass.family(owner.classId)
                    || PlayerClass.promoted(role) && !PlayerClass.promoted(owner.classId)
                    || PlayerClass.master(role) && !PlayerClass.master(owner.classId))) return false;
            int tree = tree();
            return tree >= 5 && tree <= 8 ? learned[tree] >= v[1] : owner.level >= v[1];
        }
    }

    /** The skill of a skill id, or of item -id; null when there is none. */
    Skill resolve(int id) {
        if (id >= 0) return skills.get(id);
        ItemCatalog.Row row = items.get(-(long) id);
        return row == null || row.skill <= 0 ? null : skills.get(row.skill);
    }

    /** The item's kind when it is a weapon (bows included), otherwise 0. */
    int weaponKind(long item) {
        ItemCatalog.Row row = item == 0 ? null : items.get(item);
        return row != null && (attackWeaponKind(row.kind) || SkillWeapon.bow(row.kind)) ? row.kind : 0;
    }

    /**
     * The basic attack: {delay in 1/100 s, reach in tenths, weapon kind} of the right hand's
     * weapon, else the left hand's; bare hands strike once a second at one unit.
     */
    int[] weapon(WorldSession.Snapshot owner) {
        for (int slot : new int[]{6, 8}) {
            WorldSession.Item item = owner.items[slot];
            int kind = item == null ? 0 : weaponKind(item.id);
            if (kind != 0) {
                ItemCatalog.Row row = items.get(item.id);
                return new int[]{row.details[2], row.details[3], kind};
            }
        }
        return new int[]{100, 10, 0};
    }

    /** The name of prototype proto as an NPC, else as a monster, else a numbered placeholder. */
    String npcName(int proto) {
        long key = proto & 0xffffffffL;
        String name = typedNpcNames.get(2L << 32 | key);
        if (name == null) name = typedNpcNames.get(1L << 32 | key);
        return name != null ? name : "NPC #" + proto;
    }

    /** The name of prototype proto as type (1 monster, 2 NPC), falling back to npcName(proto). */
    String npcName(int proto, int type) {
        String name = typedNpcNames.get((long) type << 32 | (proto & 0xffffffffL));
        return name != null ? name : npcName(proto);
    }

    /** Every non-empty line of a UTF-8 TSV file, split on tabs with trailing empty columns kept. */
    static List<String[]> read(InputStream input) throws IOException {
        List<String[]> rows = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; )
                if (!line.isEmpty()) rows.add(line.split("\t", -1));
        }
        return rows;
    }

    /** Daggers, swords, axes, clubs, spears, bows, staves and jamadhars; not shields (60). */
    static boolean attackWeaponKind(int kind) {
        return switch (kind) {
            case 11, 21, 22, 31, 32, 41, 42, 51, 52, 70, 71, 110, 140, 181 -> true;
            default -> false;
        };
    }
}
