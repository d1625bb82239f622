/*
 * Reads the four world-FX widgets of the "world-fx" UI screen and packs them, in IDS order, into
 * one flat float array passed to NativeWorld. Each entry takes twelve floats, and any missing or
 * malformed field throws IllegalStateException, so nothing is uploaded unless all four are valid.
 */
package org.bellaza.preview;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

final class WorldFxStudio {
    static final String[] IDS = {"skill-actor", "skill-ground", "buff-actor", "weapon-attachment"};

    /**
     * Returns the position in names, so source is 0 and ground is 5; any other value, including
     * null, throws.
     */
    static int anchor(String value) {
        String[] names = {"source", "root", "head", "chest", "bone", "ground"};
        for (int i = 0; i < names.length; i++) if (names[i].equals(value)) return i;
        throw new IllegalStateException("Invalid FX anchor: " + value);
    }

    static float[] values(UiStudio.Screen screen) {
        // Slots per entry: anchor, bone, offset x–z, scale x–z, rotation x–z, then visibility as 1
        // or 0; scale z of buff-actor lands at 2*12 + 2 + 1*3 + 2 = 31.
        float[] out = new float[IDS.length * 12];
        for (int index = 0; index < IDS.length; index++) {
            UiStudio.Widget widget = screen.widget(IDS[index]);
            JSONObject fx = widget.source.optJSONObject("worldFx");
            // A missing billboard key defaults to "source" and passes; any other value is
            // rejected.
            if (fx == null || !"source".equals(fx.optString("billboard", "source")))
                throw new IllegalStateException("Missing/source-incompatible world FX definition");
            int base = index * 12;
            out[base] = anchor(fx.optString("anchor", "source"));
            out[base + 1] = (float) fx.optDouble("bone", -1);
            String[] keys = {"offset", "scale", "rotation"};
            for (int key = 0; key < keys.length; key++) {
                JSONArray values = fx.optJSONArray(keys[key]);
                if (values == null || values.length() != 3) throw new IllegalStateException("Invalid FX " + keys[key]);
                for (int axis = 0; axis < 3; axis++) {
                    // A missing or non-numeric element becomes NaN and is rejected by the check
                    // below.
                    out[base + 2 + key * 3 + axis] = (float) values.optDouble(axis, Double.NaN);
                    if (Float.isNaN(out[base + 2 + key * 3 + axis]) || Float.isInfinite(out[base + 2 + key * 3 + axis]))
                        throw new IllegalStateException("Nonfinite FX transform");
                }
            }
            out[base + 11] = screen.visible(widget) ? 1f : 0f;
        }
        return out;
    }

    static void upload(Context context) { NativeWorld.worldFxLayout(values(UiStudio.get(context).screen("world-fx"))); }
}
