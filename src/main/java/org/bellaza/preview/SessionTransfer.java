/*
 * Hands one world session, with its open connection operation, first snapshot and loading-screen
 * state, from one owner to another through a single static slot. put closes any earlier transfer
 * that was never taken. take claims the transfer and clears the slot, so closing it becomes the
 * caller's job. expire closes a value only while it is still the one waiting. All three are
 * synchronized on the class.
 */
package org.bellaza.preview;

import java.io.IOException;

final class SessionTransfer {
    private static SessionTransfer pending;
    final WorldSession session;
    final KoConnection.Operation operation;
    final WorldSession.Snapshot initial;
    final LoadingScreen.State loading;

    SessionTransfer(WorldSession session, KoConnection.Operation operation, WorldSession.Snapshot initial) {
        this(session, operation, initial, new LoadingScreen.State());
    }

    SessionTransfer(WorldSession session, KoConnection.Operation operation, WorldSession.Snapshot initial,
                    LoadingScreen.State loading) {
        this.session = session;
        this.operation = operation;
        this.initial = initial;
        this.loading = loading;
    }

    static synchronized void put(SessionTransfer value) {
        if (pending != null) pending.close();
        pending = value;
    }

    static synchronized SessionTransfer take() {
        SessionTransfer value = pending;
        pending = null;
        return value;
    }

    private void close() {
        operation.close();
        try { session.close(); } catch (IOException ignored) {}
    }

    static synchronized void expire(SessionTransfer value) {
        // The identity check leaves alone a transfer that was already taken or replaced by put.
        // Only the one still waiting is cleared and closed.
        if (pending == value) {
            pending = null;
            value.close();
        }
    }
}
