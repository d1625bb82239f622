/*
 * Writes game-log lines in fixed ARGB colours for failures, successes, items, currency and
 * experience. The NONE instance has no log, so every call on it does nothing, which lets
 * IdentityState report before a real instance is assigned. Item names come from a catalog supplier
 * that is read on each call.
 */
package org.bellaza.preview;

import java.util.Locale;
import java.util.function.Supplier;

final class InfoMessages {
    static final int WHITE = 0xFFFFFFFF;
    static final int ERROR = 0xFFFF3B3B;
    static final int NP = 0xFFFFD159;
    static final int SYSTEM = 0xFFFFD959;
    static final int ITEM = 0xFF9B9BFF;
    static final int EXP = 0xFFA2A0C8;
    static final int SKILL = 0xFFFFFF00;
    static final int RECOVER = 0xFF6565FF;
    static final InfoMessages NONE = new InfoMessages(null, () -> null);

    final GameLog log;
    final Supplier<ItemCatalog> catalog;

    InfoMessages(GameLog log, Supplier<ItemCatalog> catalog) {
        this.log = log;
        this.catalog = catalog;
    }

    void add(String text, int color) {
        if (log != null) log.add(0, text, color);
    }

    void fail(String text) { add(text, ERROR); }
    void success(String text) { add(text, RECOVER); }
    void system(String text) { add(text, SYSTEM); }

    String name(long itemId) {
        ItemCatalog items = catalog.get();
        // Without a catalog the name falls back to "#" plus the id.
        return items == null ? "#" + itemId : items.name(itemId);
    }

    String item(long itemId, long quantity) {
        // The count is shown only above 1, for example 5 appends " ×5".
        return name(itemId) + (quantity > 1 ? " ×" + quantity : "");
    }

    void received(long itemId, long quantity) {
        if (quantity > 0) add(item(itemId, quantity) + " alındı", ITEM);
    }

    void removed(long itemId, long quantity) {
        if (quantity > 0) add(item(itemId, quantity) + " envanterden çıkarıldı", SYSTEM);
    }

    static String number(long value) {
        // Locale.ROOT groups thousands with commas, so 1234567 becomes "1,234,567".
        return String.format(Locale.ROOT, "%,d", value);
    }

    void currency(long old, long now, String label) {
        // Example: old 1000 and now 750 give a delta of -250, logged as 250 spent in the error
        // colour. Gains use the NP colour when the label is "NP" and the item colour otherwise.
        long delta = now - old;
        if (delta == 0) return;
        add(number(Math.abs(delta)) + " " + label + (delta > 0 ? " alındı" : " harcandı / eksildi"),
                delta < 0 ? ERROR : (label.equals("NP") ? NP : ITEM));
    }

    void experience(long gained) {
        if (gained != 0) add(number(Math.abs(gained)) + (gained > 0 ? " EXP kazanıldı" : " EXP kaybedildi"),
                gained > 0 ? EXP : ERROR);
    }

    static String tradeError(int code) {
        switch (code) {
            case 1: return "NPC/mesafe veya karakterin işlem durumu uygun değil";
            case 2: return "Eşya, miktar, yuva veya fiyat sınırı uygun değil";
            case 3: return "Bakiye yetersiz, Noah üst sınırı veya satışa konu eşyanın koşulları uygun değil";
            case 4: return "Taşıma ağırlığı veya eşya yığını sınırı aşılıyor";
            // Codes other than 1 to 4 fall back to a generic message.
            default: return "Sunucu ayrıntılı gerekçe göndermedi";
        }
    }
}
