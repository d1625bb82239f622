/*
 * Turns game events into sound cue ids and zones into music file names. The cue ids are the
 * constants below, and attack picks one from the attacker's and the server's weapon kinds and the
 * defender's nation.
 */
package org.bellaza.preview;

final class AudioCues {
    static final int EL_LEVEL = 12000001;
    static final int KA_LEVEL = 12000002;
    static final int READY = 12000005;
    static final int ARMOR = 12000003, WEAPON = 12000004, BIND = 12000006;
    static final int REPAIR = 12000007, MONEY = 12000008, WARP = 12000009, AXE = 12000010, ARROW = 12000011;
    static final int EL_ATTACK = 12000012, KA_ATTACK = 12000013, FIST = 12000014, RUN = 12000015, WALK = 12000016;
    /**
     * Only a non-null row whose kind is an attack weapon kind other than 60 gets WEAPON;
     * everything else, including null, gets ARMOR.
     */
    static int item(ItemCatalog.Row row) { return row != null && CombatCatalog.attackWeaponKind(row.kind) && row.kind != 60 ? WEAPON : ARMOR; }
    static int level(int nation) { return nation == 1 ? KA_LEVEL : EL_LEVEL; }
    static String music(int zone) {
        // Zone 30 gets an empty name, and any unlisted zone falls back to moradon.ogg.
        return zone == 1 ? "karus.ogg" : zone == 2 ? "elmorad.ogg"
                : zone == 71 ? "ronark.ogg" : zone == 30 ? "" : "moradon.ogg";
    }

    /**
     * Checks run in order, so instant or kind 70/71 gives ARROW before the axe check. Kind 110
     * returns 0, which matches no cue constant. Other weapon attacks pick KA_ATTACK when the
     * defender's nation is 1 and EL_ATTACK otherwise, and anything left gets FIST.
     */
    static int attack(int attacker, int serverEffect, int defenderNation,
            boolean instant) {
        if (instant || attacker == 70 || attacker == 71 || serverEffect == 70
                || serverEffect == 71) return ARROW;
        if (attacker == 31 || attacker == 32) return AXE;
        if (attacker == 110 || serverEffect == 110) return 0;
        if (CombatCatalog.attackWeaponKind(attacker) ||
                CombatCatalog.attackWeaponKind(serverEffect))
            return defenderNation == 1 ? KA_ATTACK : EL_ATTACK;
        return FIST;
    }
}
