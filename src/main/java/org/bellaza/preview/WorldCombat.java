/*
 * The world's combat and state core of one session: the live snapshot, the shared game tables, the
 * game log with the info lines built on it, the right-top info, and the clock that the states'
 * tick methods run on. Sender is how the world's states send a request packet to the server. The
 * instance is also the lock that panels take while they read the snapshot.
 */
package org.bellaza.preview;

import java.io.IOException;

final class WorldCombat {
    interface Sender {
        void send(byte[] packet) throws IOException;
    }

    /** The session, replaced when a dropped one is resumed. */
    WorldSession session;
    final WorldSession.Snapshot state;
    final CombatCatalog catalog;
    final GameLog log;
    final InfoMessages info;
    final RightTopInfo rightTop;
    /** The GM's fast-travel switch, shown on the shortcut row. */
    boolean gmTurbo;

    WorldCombat(WorldSession session, CombatCatalog catalog) {
        this.session = session;
        this.state = session.state;
        this.catalog = catalog;
        log = session.log;
        info = new InfoMessages(log, () -> catalog.items);
        rightTop = session.rightTop;
    }

    /** Seconds on Clock's monotonic clock, the time every state's tick is given. */
    static double time() {
        return Clock.now();
    }
}
