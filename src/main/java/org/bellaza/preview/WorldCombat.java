/*
 * The world's combat and state core of one session. Sender is how the world's states send a
 * request packet to the server.
 */
package org.bellaza.preview;

import java.io.IOException;

final class WorldCombat {
    interface Sender {
        void send(byte[] packet) throws IOException;
    }
}
