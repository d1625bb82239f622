/*
 * Picks combat animation clip numbers from plain integer codes and catalog skills, and holds no
 * state. Skills are sorted by family (PlayerClass.family of id / 1000), by tree and by feature
 * number (id % 1000). nonAction and its helper predicates mark skills that get no clip at all. For
 * skills that need a weapon, group buckets effect ids and score rates each bucket against the hand
 * and offhand kinds. clips keeps the best-scoring effect and repeats it over up to three slots.
 */
package org.bellaza.preview;

final class SkillAnimation {
    static int battleIdle(int hand, int offhand, int health) {
        // This check runs before the switch, for hand and offhand both in {21, 31}. So 21
        // with 31 at health 40 gives 44 instead of the single-kind 32.
        if ((hand == 21 || hand == 31) && (offhand == 21 || offhand == 31)) {
            return health < 50 ? 44 : 47;
        }
        switch (hand) {
            case 11: case 140: return 38;
            case 21: return health < 50 ? 32 : 35;
            case 22: return 50;
            case 31: case 181: return health < 50 ? 68 : 71;
            case 32: case 42: return 62;
            // Kind 41 switches at health 80 rather than 50: health 60 gives 56, and 90 gives 59.
            case 41: return health < 80 ? 56 : 59;
            case 51: return 74;
            case 52: return 80;
            case 70: case 80: return 92;
            case 71: return 93;
            case 110: return 0;
            case 130: return 94;
            // Hand values not listed fall back to offhand. 70 or 80 gives 92, and 71 gives
            // 93. Only hand 0 with offhand 60 gives 98, and everything else gets 86.
            default:
                if (offhand == 70 || offhand == 80) return 92;
                if (offhand == 71) return 93;
                if (hand == 0 && offhand == 60) return 98;
                return 86;
        }
    }

    static boolean warriorSupport(CombatCatalog.Skill skill) {
        // Only family 1, tree 7 skills can match. The listed feature numbers then make nonAction
        // true, so clips gives these skills no clip.
        if (PlayerClass.family(skill.id() / 1000) != 1 || skill.tree() != 7) return false;
        switch (skill.id() % 1000) {
            case 705: case 710: case 720: case 730: case 731: case 740:
            case 750: case 755: case 770: case 780:
                return true;
            default: return false;
        }
    }

    static boolean noEffects(CombatCatalog.Skill skill) {
        return PlayerClass.family(skill.id() / 1000) == 1 && skill.tree() == 6
                && (skill.id() % 1000 == 630 || skill.id() % 1000 == 645);
    }

    static boolean criticalPoint(CombatCatalog.Skill skill) {
        return PlayerClass.family(skill.id() / 1000) == 2 && skill.tree() == 6
                && skill.id() % 1000 == 685;
    }

    static boolean nonAction(CombatCatalog.Skill skill) {
        boolean priestTeleport = PlayerClass.family(skill.id() / 1000) == 2 && (skill.minor()
                || skill.id() % 1000 == 710 || skill.id() % 1000 == 730
                || skill.id() % 1000 == 760);
        boolean prophetTeleport = PlayerClass.family(skill.id() / 1000) == 4
                && (skill.id() % 1000 == 529
                || skill.id() % 1000 == 629
                || skill.id() % 1000 == 729);
        // && binds tighter than ||. So family-1 tree-6 feature 675 is one alternative, and feature
        // 7 on the six listed id / 1000 values is another.
        return prophetTeleport || priestTeleport || skill.blink() || criticalPoint(skill)
                || PlayerClass.family(skill.id() / 1000) == 1 && skill.tree() == 6
                    && skill.id() % 1000 == 675
                || warriorSupport(skill) || skill.potion()
                || skill.instantSpeedBuff()
                || skill.id() % 1000 == 7 && (skill.id() / 1000 == 101
                || skill.id() / 1000 == 105 || skill.id() / 1000 == 106
                || skill.id() / 1000 == 201 || skill.id() / 1000 == 205
                || skill.id() / 1000 == 206);
    }

    /**
     * Effects outside 112–135 return 0. score treats that as neutral, and the tree-7 branch of
     * clips skips it. Note that 134 and 135 join 130 and 131 in group 8.
     */
    static int group(int effect) {
        if (effect >= 112 && effect <= 115) return 1;
        if (effect >= 116 && effect <= 117) return 2;
        if (effect >= 118 && effect <= 119) return 3;
        if (effect >= 120 && effect <= 123) return 4;
        if (effect == 124 || effect == 125) return 5;
        if (effect == 126 || effect == 127) return 6;
        if (effect == 128 || effect == 129) return 7;
        if (effect == 130 || effect == 131 || effect == 134 || effect == 135) return 8;
        if (effect == 132 || effect == 133) return 9;
        return 0;
    }

    /**
     * Returns -1 to reject effect 150 or any effect that is not positive, and 0 for effects with
     * no group. Otherwise it returns 10–100, by how well the group fits the equipped kinds.
     */
    static int score(int effect, int hand, int offhand) {
        if (effect == 150 || effect <= 0) return -1;
        int group = group(effect);
        if (group == 0) return 0;
        // Dual means both kinds are attack kinds below 60 whose last digit is not 2. For example,
        // 21 with 41 is dual, but 21 with 22 is not.
        boolean dual = CombatCatalog.attackWeaponKind(hand)
                && CombatCatalog.attackWeaponKind(offhand) && hand < 60 && offhand < 60
                && hand % 10 != 2 && offhand % 10 != 2;
        int score = 20;
        if (dual) {
            if (group == 3) score = 100; else if (group == 2) score = 80;
            else if (group == 7 || group == 1 || group == 4) score = 50;
            else score = 10;
            return score;
        }
        // Outside dual wielding, group 3 is rejected before any hand kind is looked at.
        if (group == 3) return -1;
        if (hand == 51) {
            if (group == 6) score = 100; else if (group == 5) score = 85;
            else if (group == 8 || group == 9) score = 70;
            return score;
        }
        if (hand == 52) {
            if (group == 5) score = 100; else if (group == 6) score = 85;
            else if (group == 8 || group == 9) score = 70;
            return score;
        }
        if (hand == 22) {
            if (group == 8) score = 100; else if (group == 7) score = 50;
            else if (group == 9 || group == 6 || group == 5) score = 70;
            return score;
        }
        if (hand == 32) {
            if (group == 9) score = 100; else if (group == 1) score = 50;
            else if (group == 8 || group == 6 || group == 5) score = 70;
            return score;
        }
        if (hand == 42) {
            if (group == 9 || group == 8) score = 100; else if (group == 4) score = 50;
            else if (group == 6 || group == 5) score = 70;
            return score;
        }
        if (hand == 21) {
            if (group == 7) score = 100; else if (group == 1 || group == 4) score = 75;
            else if (group == 2) score = 50;
            else score = 10;
            return score;
        }
        if (hand == 31) {
            if (group == 1) score = 100; else if (group == 7 || group == 4) score = 75;
            else score = 10;
            return score;
        }
        if (hand == 41 || hand == 181) {
            if (group == 4) score = 100; else if (group == 7 || group == 1) score = 75;
            else score = 10;
            return score;
        }
        if (hand == 11 || hand == 140) {
            if (group == 2) score = 100; else if (group == 3) score = 75;
            else if (group == 7 || group == 1) score = 50;
            else score = 10;
            return score;
        }
        // Any hand kind not listed above scores 50 for groups 7, 1 and 4, and 20 otherwise.
        return group == 7 || group == 1 || group == 4 ? 50 : 20;
    }

    static int rangedClip(int clip, int hand, int offhand) {
        if (clip < 26 || clip > 31) return clip;
        // Only clips 26–31 change. The base is 28 if either side is 71, else 30 if either is 130,
        // else 26, and the clip's parity is kept. For example, clip 27 with offhand 130 gives 31.
        int base = hand == 71 || offhand == 71 ? 28 : hand == 130 || offhand == 130 ? 30 : 26;
        return base + clip % 2;
    }

    static int[] clips(CombatCatalog.Skill skill, int hand, int offhand) {
        // The rules run in order, so a nonAction skill gets no clip even when a later rule would
        // match.
        if (nonAction(skill)) return new int[] {-1, -1, -1};
        if (PlayerClass.family(skill.id() / 1000) == 2 && skill.id() % 1000 == 575) {
            return new int[] {129, -1, -1};
        }
        if (PlayerClass.family(skill.id() / 1000) == 2 && skill.id() % 1000 == 821) {
            return new int[] {128, -1, -1};
        }
        if (PlayerClass.family(skill.id() / 1000) == 1 && skill.tree() == 7) {
            int feature = skill.id() % 1000;
            if (feature == 725 || feature == 735 || feature == 760
                    || feature == 775 || feature == 782) {
                return new int[] {128, -1, -1};
            }
        }
        if (PlayerClass.family(skill.id() / 1000) == 1 && skill.tree() == 7
                && skill.requiresWeapon()) {
            // bestScore starts at -2, so any grouped slot is taken, even one scoring -1. result
            // stays -1 only when none of v[14..16] has a group.
            int result = -1;
            int bestScore = -2;
            for (int index = 14; index <= 16; index++) {
                int effect = skill.v[index];
                if (group(effect) == 0) continue;
                int effectScore = score(effect, hand, offhand);
                if (effectScore > bestScore) {
                    result = effect;
                    bestScore = effectScore;
                }
            }
            if (result < 0) {
                // These are fallback candidates in a fixed order, and the strict > keeps the
                // earlier one on a tie. For example, a non-dual hand 51 takes 124 at 85, then 126
                // at 100.
                for (int effect : new int[] {124, 126, 134, 132, 128, 112, 120, 116, 118}) {
                    int effectScore = score(effect, hand, offhand);
                    if (effectScore > bestScore) {
                        result = effect;
                        bestScore = effectScore;
                    }
                }
            }
            // v[17] counts how many slots repeat the chosen effect: 1 gives {r, -1, -1}, and 3 or
            // more gives {r, r, r}.
            return new int[] {result, skill.v[17] > 1 ? result : -1,
                    skill.v[17] > 2 ? result : -1};
        }
        if ((skill.type() == 1 || skill.type() == 3 && skill.requiresWeapon())
                && skill.v[17] > 0) {
            // Starts from v[14] and its own score, so v[15] or v[16] replace it only with a
            // strictly higher score. Unlike the tree-7 branch, effects with no group compete here
            // at score 0.
            int result = skill.v[14];
            int bestScore = score(result, hand, offhand);
            for (int index = 14; index <= 16; index++) {
                int effect = skill.v[index];
                int effectScore = score(effect, hand, offhand);
                if (effectScore > bestScore) {
                    result = effect;
                    bestScore = effectScore;
                }
            }
            return new int[] {result, skill.v[17] > 1 ? result : -1,
                    skill.v[17] > 2 ? result : -1};
        }
        // Everything else plays the single clip in v[13]. Type 2 skills first pass through
        // rangedClip.
        int clip = skill.v[13];
        if (skill.type() == 2) clip = rangedClip(clip, hand, offhand);
        return new int[] {clip, -1, -1};
    }
}
