/*
 * Names and texts as the server sends them are windows-1254 bytes; some readers take them one
 * byte per char. display turns such a wire string into the text it stands for, and leaves text
 * that is already decoded as it is.
 */
package org.bellaza.preview;

import java.nio.charset.StandardCharsets;

final class WireNames {
    static String display(String wire) {
        if (wire == null) return "";
        for (int i = 0; i < wire.length(); i++) if (wire.charAt(i) > 0xFF) return wire;
        return new String(wire.getBytes(StandardCharsets.ISO_8859_1), KoConnection.TEXT);
    }
}
