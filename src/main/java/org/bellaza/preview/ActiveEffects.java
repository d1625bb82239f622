/*
 * Tracks the timed effects on the local character, keyed so that effects sharing a slot replace
 * each other. Spec rows describe each effect and come either from a supplied map or from the
 * tab-separated buff-effects table. The packet handler `accept` adds an Effect when a type 0x03
 * packet is addressed to the local socket. It removes entries on type 0x05 packets or on the
 * four-value 0x29 packet, and type 0x04 ends the wait on a cancel reply. `visible` and
 * `cancelBlocked` read the same insertion-ordered map, so iteration order is the order in which
 * keys were first added.
 */
package org.bellaza.preview;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Server truth for currently removable effects. */
final class ActiveEffects {
  final Map<Integer, Spec> catalog = new HashMap<>();
  final LinkedHashMap<Integer, Effect> active = new LinkedHashMap<>();
  /**
   * Pre-incremented before each new Effect, so tokens start at 1 and stay unique within one
   * instance.
   */
  long sequence;

  ActiveEffects(Map<Integer, Spec> catalog) {
    this.catalog.putAll(catalog);
  }

  ActiveEffects(CombatCatalog.Source source) throws IOException {
    for (String[] f : CombatCatalog.read(source.open("live/buff-effects.tsv"))) {
      Spec s = new Spec(f);
      catalog.put(s.id, s);
    }
  }

  static final class Spec {
    final int id, kind, category, duration, speed, radius, icon, primary;
    final boolean buff, periodicDamage;
    final String name;

    Spec(String[] f) {
      id = Integer.parseInt(f[0]);
      kind = Integer.parseInt(f[1]);
      category = Integer.parseInt(f[2]);
      duration = Integer.parseInt(f[3]);
      buff = f[4].equals("1");
      speed = Integer.parseInt(f[5]);
      radius = Integer.parseInt(f[6]);
      icon = Integer.parseInt(f[7]);
      primary = Integer.parseInt(f[8]);
      name = f[9];
      // Without an eleventh column, periodic damage is inferred: kind 3 specs that are not buffs.
      periodicDamage = f.length > 10 ? f[10].equals("1") : kind == 3 && !buff;
    }
  }

  static final class Effect {
    final Spec spec;
    final long token;
    final int caster;
    final double end;
    final boolean buff;
    double cancelUntil;

    Effect(Spec spec, long token, int caster, double end, boolean buff) {
      this.spec = spec;
      this.token = token;
      this.caster = caster;
      this.end = end;
      this.buff = buff;
    }

    /**
     * Rounds the remaining time up. For example, end 10.2 and now 8.5 give ceil(1.7) = 2; any time
     * past the end gives 0.
     */
    int seconds(double now) {
      return Math.max(0, (int) Math.ceil(end - now));
    }
  }

  /**
   * Kind 4 specs share one slot per category and kind 9 specs use 900 + category (category 2 gives
   * 902). Every other spec gets its own slot at its negated id.
   */
  static int key(Spec spec) {
    return spec.kind == 4 ? spec.category : spec.kind == 9 ? 900 + spec.category : -spec.id;
  }

  void clear() {
    active.clear();
  }

  List<Effect> visible(double now) {
    List<Effect> out = new ArrayList<>();
    for (Effect effect : active.values()) if (effect.end > now) out.add(effect);
    return out;
  }

  Effect find(long token) {
    for (Effect effect : active.values()) if (effect.token == token) return effect;
    return null;
  }

  /**
   * Returns the Effect only when one is added; removals, cancel updates and ignored packets all
   * return null.
   */
  Effect accept(int[] p, WorldSession.Snapshot local, double now) {
    if (p.length == 4
        && p[0] == 0x29
        && p[1] == local.socketId
        && p[2] == 0x07
        && p[3] == 0) {
      // This packet drops every kind 9 effect whose category is 2 or lower.
      active.values().removeIf(e -> e.spec.kind == 9 && e.spec.category <= 2);
      return null;
    }
    if (p.length < 8 || p[0] != 0x31) return null;
    int type = p[1];
    // Entries are pruned only once they are more than 60 seconds past their end; `visible` hides
    // them as soon as they expire.
    active.values().removeIf(e -> now > e.end + 60);

    if (type == 0x05) {
      // A zero skill id in p[2] skips the check that p[4] is the local socket.
      if (p[2] != 0 && p[4] != local.socketId) return null;
      Spec skill = catalog.get(p[2]);
      // The category comes from p[5] when positive, otherwise from the catalog spec, otherwise 0.
      int category = p[5] > 0 ? p[5] : skill != null ? skill.category : 0;
      if (category == 91 || category == 92) {
        // Category 91 selects kind 9 categories 1–2, and category 92 selects 3–4. The first
        // candidate still awaiting a cancel reply wins; otherwise the one ending earliest wins.
        int wanted = category == 91 ? 1 : 3;
        Effect target = null;
        for (Effect effect : active.values()) {
          if (effect.spec.kind == 9
              && effect.spec.category >= wanted
              && effect.spec.category <= wanted + 1
              && (target == null
                  || (effect.cancelUntil > now && target.cancelUntil <= now)
                  || (effect.cancelUntil <= now
                      && target.cancelUntil <= now
                      && effect.end < target.end))) target = effect;
        }
        // Removal goes through `key`, so this removes the entry stored at 900 + the chosen
        // category.
        if (target != null) active.remove(key(target.spec));
      } else if (category == 100 || category == 200) {
        // Only the first kind 3 effect of that category in map order is removed.
        for (Iterator<Effect> it = active.values().iterator(); it.hasNext(); ) {
          Effect effect = it.next();
          if (effect.spec.kind == 3 && effect.spec.category == category) {
            it.remove();
            break;
          }
        }
      } else active.remove(category);
      return null;
    }

    if (type == 0x04 && p[3] == local.socketId) {
      for (Effect effect : active.values()) if (effect.spec.id == p[2]) effect.cancelUntil = 0;
      return null;
    }
    // New effects are recorded only from type 0x03 packets aimed at the local socket while its hp
    // is above zero.
    if (type != 0x03 || p[4] != local.socketId || local.hp <= 0) return null;
    Spec skill = catalog.get(p[2]);
    if (skill == null) return null;
    if ((skill.kind == 4 || skill.kind == 9) && p[6] == 0) return null;
    if (p.length >= 12 && p[8] < 0) return null;
    // Only kind 4 and 9 specs take a positive server duration from p[8] in a long packet; all
    // others use the catalog duration.
    int serverDuration =
        (skill.kind == 4 || skill.kind == 9) && p.length >= 12 && p[8] > 0
            ? p[8]
            : skill.duration;
    // Durations outside 1 to 604800 seconds are ignored.
    if (serverDuration <= 0 || serverDuration > 604_800) return null;
    Effect effect = new Effect(skill, ++sequence, p[3], now + serverDuration, skill.buff);
    // Putting at an existing key replaces that effect but keeps the key's original position in
    // iteration order.
    active.put(key(skill), effect);
    return effect;
  }

  /**
   * Returns an empty string when cancelling is allowed; otherwise it returns the message to show.
   */
  String cancelBlocked(Effect effect, double now) {
    if (effect == null || effect.end <= now) return "Etki sona erdi";
    if (!effect.buff) return "Debuff elle kaldırılamaz";
    if (effect.cancelUntil > now) return "Sunucu yanıtı bekleniyor";
    if (effect.spec.kind == 3) {
      // Only the earliest active regeneration buff may be cancelled.
      for (Effect other : active.values())
        if (other.spec.kind == 3 && other.buff && other.end > now) {
          if (other != effect) return "Önce daha önce başlayan yenilenme etkisini kaldır";
          break;
        }
    }
    return "";
  }

  /**
   * Formats 59 as "59sn", 125 as "2:05" and 3725 as "1sa 2dk".
   */
  static String time(int seconds) {
    return seconds < 60
        ? seconds + "sn"
        : seconds < 3600
            ? seconds / 60 + ":" + String.format(Locale.ROOT, "%02d", seconds % 60)
            : seconds / 3600 + "sa " + seconds % 3600 / 60 + "dk";
  }
}
