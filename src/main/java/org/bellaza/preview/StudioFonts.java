/*
 * Resolves UI font family names to typefaces, loading three families from bundled asset files and
 * caching them by file.
 */
package org.bellaza.preview;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

final class StudioFonts {
    /**
     * Keyed by the asset file's base name, so each regular or bold file loads only once; the map
     * is static and shared, which is why get is synchronized.
     */
    static final Map<String, Typeface> cache = new HashMap<>();
    static boolean bundled(String family) { return "Arial (OpenKO)".equals(family) || "Tahoma".equals(family) || "Verdana".equals(family); }
    /**
     * Only the style "bold" picks the bold file or weight. Any other family falls back to a system
     * typeface of that name, and that typeface isn't cached.
     */
    static synchronized Typeface get(Context context, String family, String style) { boolean bold = "bold".equals(style); String file = "Arial (OpenKO)".equals(family) ? (bold ? "arialbd" : "arial") : "Tahoma".equals(family) ? (bold ? "tahomabd" : "tahoma") : "Verdana".equals(family) ? (bold ? "verdanab" : "verdana") : null; if (file == null) return Typeface.create(family, bold ? Typeface.BOLD : Typeface.NORMAL); Typeface out = cache.get(file); if (out == null) cache.put(file, out = PatchAssets.font(context, "live/ui/fonts/" + file + ".bin")); return out; }
}
