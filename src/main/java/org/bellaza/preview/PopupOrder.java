/*
 * Decides which popup panes CppShell takes down and shows again when the engine changes their
 * stacking. A popup window shown later stacks above those shown earlier, and a window cannot be
 * moved down, only shown again on top. So after a change the panes that stay up keep their old
 * order below, and the re-shown panes, together with the new ones, go on top in the new order.
 * The panes that stay up are therefore the longest start of the new order that is already in the
 * old order; every other pane still up is raised, if the engine marked it as one that may move.
 * For example, old A B C and new A C B raises only B; new B A C raises A and C.
 */
package org.bellaza.preview;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class PopupOrder {
    /**
     * The ids to take down and show again, in the new order. Every one is in newIds and in
     * oldOrder; a pane outside raisable is never among them, so it stays where it is.
     */
    static Iterable<Integer> raises(List<Integer> oldOrder, List<Integer> newIds, Set<Integer> raisable) {
        Map<Integer, Integer> shown = new HashMap<>();
        for (int at = 0; at < oldOrder.size(); at++) shown.put(oldOrder.get(at), at);
        // How far the new order starts with panes already up, in the order they are stacked.
        int kept = 0, below = -1;
        while (kept < newIds.size()) {
            Integer at = shown.get(newIds.get(kept));
            if (at == null || at < below) break;
            below = at;
            kept++;
        }
        List<Integer> raised = new ArrayList<>();
        for (int at = kept; at < newIds.size(); at++) {
            int id = newIds.get(at);
            if (shown.containsKey(id) && raisable.contains(id)) raised.add(id);
        }
        return raised;
    }
}
