/*
 * Holds the ten anvil slots, each pairing an inventory cell with a copy of the item seen there
 * when it was placed. `place` applies a placement tentatively and rolls it back if `validate`
 * reports a problem. `validate` enforces which items fit the target slots and the material slots,
 * and which scroll and material combinations may be used together. `wire` turns the selection into
 * the ordered cell list. `fresh` compares the stored copies against the current snapshot, so any
 * inventory change invalidates the selection. Kind 3 uses slots 0–2 for three identical target
 * items; every other kind uses slot 0 alone.
 */
package org.bellaza.preview;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

final class AnvilSelection {
  /**
   * Slot index maps to an inventory cell, and -1 marks an empty slot.
   */
  final int[] cells = new int[10];
  final WorldSession.Item[] originals = new WorldSession.Item[10];
  /**
   * Holds the last rejection message from `place`; it is reset to empty at the start of each call.
   */
  String error = "";

  AnvilSelection() {
    clear();
  }

  void clear() {
    Arrays.fill(cells, -1);
    Arrays.fill(originals, null);
    error = "";
  }

  int size() {
    int count = 0;
    for (int cell : cells) if (cell >= 0) count++;
    return count;
  }

  int indexOf(int cell) {
    for (int i = 0; i < 10; i++) if (cells[i] == cell) return i;
    return -1;
  }

  void remove(int slot) {
    cells[slot] = -1;
    originals[slot] = null;
  }

  /**
   * An occupied slot counts as stale when `BankState.same` reports that its cell no longer matches
   * the stored copy.
   */
  boolean fresh(WorldSession.Snapshot snapshot) {
    for (int i = 0; i < 10; i++)
      if (cells[i] >= 0 && !BankState.same(snapshot.items[cells[i]], originals[i])) return false;
    return true;
  }

  /**
   * The id must lie within first..last and step from first in multiples of 1000. For example,
   * 379223000 lies in 379221000..379235000, but 379223500 does not.
   */
  static boolean range(long id, long first, long last) {
    return id >= first && id <= last && (id - first) % 1_000 == 0;
  }

  /**
   * Returns a scroll tier from 1 to 7, or 0 for any id that is not a scroll.
   */
  static int scroll(long id) {
    if (range(id, 379221000, 379235000) || id == 379255000) return 1;
    if (id == 379205000
        || id == 379206000
        || range(id, 379208000, 379220000)) return 2;
    if (range(id, 379021000, 379025000)
        || range(id, 379030000, 379035000)
        || range(id, 379138000, 379141000)
        || id == 379016000
        || id == 379020000
        || id == 379018000
        || id == 379019000
        || id == 811032000) return 3;
    if (id == 379256000) return 4;
    if (id == 379257000) return 5;
    if (range(id, 379159000, 379164000)) return 6;
    if (id == 379152000) return 7;
    return 0;
  }

  static boolean special(long id) {
    return id == 700002000
        || id == 379258000
        || id == 353000000
        || id == 352900000
        || id == 890092000
        || id == 354000000
        || id == 811059000
        || id == 403800000
        || id == 403900000
        || id == 404100000;
  }

  /**
   * A row qualifies only if it is marked serverItem and details[6] is 4, 5, 11 or 12. Kind 3 then
   * needs attach 10–14; other kinds need attach 0–9 or 113.
   */
  static boolean gear(ItemCatalog.Row row, int kind) {
    if (row == null || !row.serverItem) return false;
    int type = row.details[6];
    if (type != 4 && type != 5 && type != 11 && type != 12) return false;
    return kind == 3
        ? row.attach >= 10 && row.attach <= 14
        : row.attach >= 0 && row.attach <= 9 || row.attach == 113;
  }

  /**
   * Always returns false, so callers can reject and return in one statement.
   */
  boolean rejects(String message) {
    error = message;
    return false;
  }

  /**
   * Returns true when the selection changed. A negative `requested` picks the slot automatically,
   * and only inventory cells 14–41 holding an item are accepted.
   */
  boolean place(
      WorldSession.Snapshot snapshot, ItemCatalog catalog, int kind, int inventory, int requested) {
    error = "";
    if (inventory < 14 || inventory >= 42 || snapshot.items[inventory] == null
        || snapshot.items[inventory].id == 0) return false;
    if (!fresh(snapshot)) {
      // A stale selection is wiped entirely rather than patched.
      clear();
      return rejects("Eşyalar değişti; yeniden seç");
    }
    WorldSession.Item item = snapshot.items[inventory];
    if (item.flag == 1
        || item.flag == 3
        || item.flag == 4
        || item.flag == 8
        || item.expiration > 0
        || item.rental > 0) return rejects("Kiralık, mühürlü, bağlı veya süreli eşya yükseltilemez");
    long id = snapshot.items[inventory].id;
    boolean candidate = gear(catalog.get(id), kind);
    int current = indexOf(inventory);
    int target = requested;
    if (target < 0) {
      // In automatic mode, choosing an already selected item deselects it.
      if (current >= 0) {
        remove(current);
        return true;
      }
      if (!candidate) {
        // A non-gear item goes to the first empty material slot. If none is free, `target` stays
        // -1 and the placement is rejected.
        int first = kind == 3 ? 3 : 1;
        for (int i = first; i < 10; i++) if (cells[i] < 0) { target = i; break; }
      } else if (kind == 3 && cells[0] >= 0 && snapshot.items[cells[0]].id == id) {
        // For kind 3, repeating the item already in slot 0 fills slot 1, then slot 2, and replaces
        // slot 0 once both are full.
        target = cells[1] < 0 ? 1 : cells[2] < 0 ? 2 : 0;
      } else target = 0;
    }
    if (target < 0 || target >= 10) return rejects("Uygun boş anvil yuvası yok");
    boolean targetCandidate = target == 0 || kind == 3 && target < 3;
    if (targetCandidate && !candidate) return rejects("Bu alana yükseltilebilir eşya yerleştir");
    if (!targetCandidate && scroll(id) == 0 && !special(id)) {
      return rejects("Bu alan yalnız scroll ve yükseltme malzemeleri içindir");
    }

    // Swap with the occupant of the target slot; roll back if validation fails.
    int[] oldCells = cells.clone();
    WorldSession.Item[] oldItems = originals.clone();
    // A selected item moved to an occupied slot trades places with that occupant. If the item was
    // not selected before, the occupant is simply overwritten.
    if (current >= 0) remove(current);
    if (current >= 0 && cells[target] >= 0) {
      cells[current] = cells[target];
      originals[current] = originals[target];
    }
    cells[target] = inventory;
    // The copy lets `fresh` detect later changes to this cell.
    originals[target] = snapshot.items[inventory].copy();
    // Passing `complete` = false lets a partial selection pass.
    String status = validate(snapshot, catalog, kind, false);
    if (!status.isEmpty()) {
      System.arraycopy(oldCells, 0, cells, 0, 10);
      System.arraycopy(oldItems, 0, originals, 0, 10);
      return rejects(status);
    }
    return true;
  }

  /**
   * Returns an empty string or the first problem found. With `complete` set, a target item and a
   * scroll are also required, and kind 3 additionally needs all three target slots filled.
   */
  String validate(
      WorldSession.Snapshot snapshot, ItemCatalog catalog, int kind, boolean complete) {
    if (!fresh(snapshot)) return "Eşyalar değişti; yeniden seç";
    long targetId = cells[0] < 0 ? 0 : snapshot.items[cells[0]].id;
    boolean scrollSeen = false;
    int upgradeTier = 0;
    long upgradeId = 0;
    Set<Long> materials = new HashSet<>();
    int upfire = 0;
    for (int i = 0; i < 10; i++) {
      if (cells[i] < 0) continue;
      long id = snapshot.items[cells[i]].id;
      boolean targetSlot = i == 0 || kind == 3 && i < 3;
      if (targetSlot) {
        if (!gear(catalog.get(id), kind)) return "Yükseltilebilir eşya seç";
        // Slots 1 and 2 must hold the same id as slot 0 whenever slot 0 is filled.
        if (i > 0 && targetId > 0 && id != targetId) return "Üç takı da aynı olmalı";
        continue;
      }
      int scrollTier = scroll(id);
      if (scrollTier > 0) {
        if (scrollSeen) return "Yalnız bir yükseltme scrollu seç";
        scrollSeen = true;
        upgradeTier = scrollTier;
        upgradeId = id;
      } else if (special(id)) {
        if (!materials.add(id)) return "Aynı özel malzeme bir kez kullanılabilir";
      } else return "Bu alan yalnız yükseltme malzemeleri içindir";
      // Duplicate materials were already rejected, so this counts distinct ids from this group of
      // three.
      if (id == 403800000 || id == 403900000 || id == 404100000) upfire++;
    }
    if (upfire > 1) return "Yalnız bir UPFIRE malzemesi kullanılabilir";
    if (scrollSeen) {
      // Tier 6 scrolls are reserved for kind 3, and kind 3 accepts only tier 6.
      if ((kind == 3 && upgradeTier != 6)
          || (kind != 3 && upgradeTier == 6)) {
        return "Bu scroll seçili yükseltme türüne uygun değil";
      }
      ItemCatalog.Row row = catalog.get(targetId);
      if (row != null) {
        // Scroll tiers are checked against details[7]. For example, rank 2 rejects tier 1, and
        // rank 8 allows only tier 6; ranks other than 1–4 and 8 accept any tier. A missing row
        // skips the check.
        int rank = row.details[7], scroll = upgradeTier;
        boolean compatible =
            rank == 1
                ? scroll == 1 || scroll == 2 || scroll == 3 || scroll == 7
                : rank == 2
                    ? scroll == 2 || scroll == 3 || scroll == 7
                    : rank == 3
                        ? scroll == 3 || scroll == 4 || scroll == 7
                        : rank == 4
                            ? scroll == 5 || scroll == 4 || scroll == 3
                            : rank != 8 || scroll == 6;
        if (!compatible) return "Scroll eşyanın sınıfına uygun değil";
      }
    }
    boolean
        power = materials.contains(700002000L),
        enchant = materials.contains(379258000L),
        random = materials.contains(353000000L),
        fixed = materials.contains(352900000L),
        addon = materials.contains(890092000L),
        clarity = materials.contains(354000000L),
        talisman = materials.contains(811059000L);
    // A scroll present alongside 379258000 must be tier 4 or 5.
    if ((power && enchant)
        || (random && fixed)
        || (power && upgradeTier == 2)
        || (power || clarity) && (upgradeTier == 4 || upgradeTier == 5)
        || (enchant && scrollSeen && upgradeTier != 4 && upgradeTier != 5)) {
      return "Bu özel malzemeler birlikte kullanılamaz";
    }
    if (addon && (power || enchant || random || fixed
        || upgradeId == 811032000
        || upgradeTier == 4 || upgradeTier == 6)) {
      return "Logos seçili malzemelerle kullanılamaz";
    }
    if (upgradeId == 811032000
        && (power || enchant || random || fixed || clarity || addon)
        || talisman && scrollSeen && upgradeId != 811032000) {
      return "Talisman malzemelerini kontrol et";
    }
    if (complete) {
      if (targetId == 0) return "Sol yuvaya yükseltilecek eşyayı yerleştir";
      if (!scrollSeen) return "Uygun yükseltme scrollu yerleştir";
      if (kind == 3 && (cells[1] < 0 || cells[2] < 0)) {
        return "Takı yükseltmesi için üç aynı takı gerekir";
      }
    }
    return "";
  }

  /**
   * Target cells come first (slot 0, or slots 0–2 for kind 3), then scrolls, then other materials,
   * each group in slot order. For example, kind 1 with slots {20, 30 material, 25 scroll} yields
   * [20, 25, 30].
   */
  int[] wire(WorldSession.Snapshot snapshot, int kind) {
    ArrayList<Integer> ordered = new ArrayList<>();
    for (int i = 0, last = kind == 3 ? 3 : 1; i < last; i++) if (cells[i] >= 0) ordered.add(cells[i]);
    // Scrolls first, then the other materials.
    for (boolean wantedScroll : new boolean[] {true, false})
      for (int i = kind == 3 ? 3 : 1; i < 10; i++)
        if (cells[i] >= 0 && (scroll(snapshot.items[cells[i]].id) > 0) == wantedScroll)
          ordered.add(cells[i]);
    return ordered.stream().mapToInt(Integer::intValue).toArray();
  }
}
