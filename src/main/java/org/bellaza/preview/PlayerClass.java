/*
 * Maps a numeric role to a family, a promoted flag and a master flag using role % 100, and lists
 * the skill-tree names for each family. For example, role 206 has base 6, so it is family 1,
 * promoted and master.
 */
package org.bellaza.preview;

/** Player class family and promotion rules. */
final class PlayerClass {
    static int family(int role) {
        int base = role % 100;
        if (base == 1 || base == 5 || base == 6) return 1;
        if (base == 2 || base == 7 || base == 8) return 2;
        if (base == 3 || base == 9 || base == 10) return 3;
        if (base == 4 || base == 11 || base == 12) return 4;
        return 0;
    }

    static boolean promoted(int role) {
        // Bases 5 to 12 are promoted; bases outside 1 to 12 are never promoted.
        return family(role) != 0 && role % 100 >= 5;
    }

    static boolean master(int role) {
        int base = role % 100;
        return base == 6 || base == 8 || base == 10 || base == 12;
    }

    static String[] trees(int role) {
        return switch (family(role)) {
            case 1 -> new String[]{"Basic", "Attack", "Defense", "Berserk", "Master"};
            case 2 -> new String[]{"Basic", "Archery", "Assassin", "Explore", "Master"};
            case 3 -> new String[]{"Basic", "Flame", "Glacier", "Lightning", "Master"};
            case 4 -> new String[]{"Basic", "Heal", "Aura", "Spirit", "Master"};
            // Family 0 gets the same tree names as family 1.
            default -> new String[]{"Basic", "Attack", "Defense", "Berserk", "Master"};
        };
    }
}
