/*
 * Builds the combat requests. Each packet starts with its opcode and is written by
 * KoConnection.Writer; actor and skill ids are u32.
 *   target  22 u32 actor: asks for the actor's health. The server answers
 *           22 u32 actor u8 type u32 hp u32 max u8 effects (WorldCombat.health), and when
 *           effects is 1 also E9 F5 01 u8 n n×u32 skill (TargetInspection.accept).
 *   attack  08 01 u32 target u16 delay u16 distance: a basic attack; delay in 1/100 s (the
 *           weapon's, at least 100), distance in tenths from the target's body.
 *   magic   31 u8 kind u32 skill u32 caster u32 target: kind 1 starts a cast that has a cast bar,
 *           3 sets the skill off, 6 breaks the cast off. A ground skill's 3 (target kind 10) adds
 *           u16 x u16 z, in tenths, the point its area ring shows. The server tells every skill in sight in
 *           the same layout followed by 7 s32 values (WorldCombat.magic): 3 when it lands, 4 when
 *           it is refused, 5 when an effect ends.
 *   points  the server's 32 u8×9: the skill points ([0] free, [5]-[8] the trees; WorldCombat.learned).
 * While genie runs, WorldCombat's sender puts attack and magic in genie's envelope.
 */
package org.bellaza.preview;

final class CombatWire {
    static final int TARGET = 0x22, ATTACK = 0x08, MAGIC = 0x31;
    static final int CASTING = 1, EFFECTING = 3, FAIL = 4, CANCEL = 6;

    static byte[] target(int actor) {
        return new KoConnection.Writer().u8(TARGET).u32(actor).toByteArray();
    }

    static byte[] attack(int target, int delay, int distance) {
        return new KoConnection.Writer().u8(ATTACK).u8(1).u32(target).u16(delay).u16(distance).toByteArray();
    }

    static byte[] magic(int kind, int skill, int caster, int target) {
        return new KoConnection.Writer().u8(MAGIC).u8(kind).u32(skill).u32(caster).u32(target).toByteArray();
    }

    static byte[] magic(int kind, int skill, int caster, int target, float x, float z) {
        return new KoConnection.Writer().u8(MAGIC).u8(kind).u32(skill).u32(caster).u32(target)
                .u16(Math.round(x * 10)).u16(Math.round(z * 10)).toByteArray();
    }
}
