/*
 * How the character's clan shows: its id (0 without a clan) and name, its grade, the character's
 * fame in it (1 leader, 2 assistant), the alliance, and the cape with its colour and flag. The
 * snapshot holds one in appearance; CapeState puts an edited copy in its place when the server
 * confirms a new cape, so a reader never sees it half changed.
 */
package org.bellaza.preview;

final class ClanAppearance {
    int id, grade, fame, alliance, cape, r, g, b, capeFlag;
    String name = "";

    ClanAppearance copy() {
        ClanAppearance copy = new ClanAppearance();
        copy.id = id;
        copy.grade = grade;
        copy.fame = fame;
        copy.alliance = alliance;
        copy.cape = cape;
        copy.r = r;
        copy.g = g;
        copy.b = b;
        copy.capeFlag = capeFlag;
        copy.name = name;
        return copy;
    }
}
