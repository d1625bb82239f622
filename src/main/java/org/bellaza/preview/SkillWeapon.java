/*
 * Classifies skills as dagger-based or bow-based from catalog fields and checks the equipped right
 * and left weapon types against that class, returning a message when the skill cannot be used and
 * an empty string when it can.
 */
package org.bellaza.preview;

final class SkillWeapon {
    static boolean bow(int type) {
        return type == 70 || type == 71 || type == 80 || type == 130;
    }

    static boolean dagger(int type) {
        return type == 11 || type == 140;
    }

    /**
     * True for family-2 skills that need a weapon, are outside tree 5, and are in tree 6 or have
     * type 1 or v[10] of 1.
     */
    static boolean assassin(CombatCatalog.Skill skill) {
        return PlayerClass.family(skill.id() / 1000) == 2
                && skill.tree() != 5
                && skill.requiresWeapon()
                && (skill.tree() == 6 || skill.type() == 1
                || skill.v[10] == 1);
    }

    /**
     * Assassin skills are excluded, so no skill counts as both.
     */
    static boolean archery(CombatCatalog.Skill skill) {
        return (skill.type() == 2
                || skill.v[10] == 2
                || PlayerClass.family(skill.id() / 1000) == 2
                && skill.tree() == 5
                && skill.type() == 1) && !assassin(skill);
    }

    /**
     * Blocked when the needed kind is in neither hand or the opposite kind is in either; right 11
     * with left 70 blocks an assassin skill.
     */
    static String blocked(CombatCatalog.Skill skill, int right, int left) {
        if (assassin(skill)
                && (!dagger(right) && !dagger(left)
                || bow(right) || bow(left))) {
            return "Bu skill için dagger veya jamadar gerekli";
        }
        if (archery(skill)
                && (!bow(right) && !bow(left)
                || dagger(right) || dagger(left))) {
            return "Bu skill için yay veya arbalet gerekli";
        }
        return "";
    }
}
