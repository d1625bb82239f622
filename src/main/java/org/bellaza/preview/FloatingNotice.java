/*
 * Queues floating notices for skills, gold, experience and loot, and gives each one a start time.
 * Events outside lane 3 start only once the event before them has moved a gap that depends on size
 * and speed. Every public entry point is synchronized and goes through add, which keeps at most 12
 * events. configure rescales start times when the speed changes. visible drops expired events and
 * returns those whose start time has passed.
 */
package org.bellaza.preview;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/** Serializes timed skill/reward notices without letting new events overlap. */
final class FloatingNotice {
    static final int WHITE = 0xffffffff;
    static final int RED = 0xffff5555;
    static final int BLUE = 0xff55b8ff;
    static final int GREEN = 0xff65ef83;
    static final int GOLD = 0xffffd057;
    static final int YELLOW = 0xffffff55;

    /**
     * born is the only mutable field, because configure moves it when the speed or the sizes
     * change.
     */
    static final class Event {
        final int elevation;
        final int token;
        final int skill;
        final String text;
        final int color, lane;
        double born;
        Event(int token, int skill, String text, int color, int lane, int elevation, double born) {
            this.elevation = elevation; this.token = token; this.skill = skill; this.text = text;
            this.color = color; this.lane = lane; this.born = born;
        }
    }

    private final ArrayDeque<Event> events = new ArrayDeque<>();
    private int token;
    private float speed = 1f;
    private float size = 64f;
    private float textSize = 28f;

    synchronized void skill(int skill) { add(skill, "", WHITE, 0); }

    synchronized void reward(long gold, boolean exp) {
        if (gold > 0) add(0, "+" + gold, exp ? GREEN : BLUE, 0);
    }

    synchronized void experience(long value) { if (value > 0) add(0, "+" + value, YELLOW, 0); }

    synchronized void loot(long itemNumber) {
        // Loot is stored with the item number negated in skill and placed in lane 3, which exempts
        // it from spacing; numbers above int range are ignored instead of being cast.
        if (itemNumber > 0 && itemNumber <= Integer.MAX_VALUE) add(-(int) itemNumber, "", WHITE, 3);
    }

    synchronized void configure(float speed, float size, float textSize) {
        double now = Clock.now();
        if (speed != this.speed) {
            for (Event event : events) {
                // Rescales elapsed time so on-screen progress is kept: at now 10 with born 9, a
                // speed change from 1 to 2 turns elapsed 1 into 0.5, so born becomes 9.5.
                if (event.lane != 3) event.born = now - (now - event.born) * this.speed / speed;
            }
        }
        this.speed = speed;
        this.size = size;
        this.textSize = textSize;
        // Pending events that now collide with the one before them are pushed back.
        double previous = -1.0;
        for (Event event : events) {
            if (event.lane == 3) continue;
            if (event.born > now && previous >= 0.0) {
                float eventSize = event.skill != 0 ? this.size : this.textSize + 14f;
                double minimum = previous + (eventSize + 12f) / (this.speed * 180f);
                event.born = Math.max(event.born, minimum);
            }
            previous = event.born;
        }
    }

    private void add(int skill, String text, int color, int lane) {
        while (events.size() >= 12) events.removeFirst();
        double earliest = Clock.now();
        if (lane != 3) {
            for (Event event : events) {
                if (event.lane == 3) continue;
                // Spacing uses the new event's kind, not the queued event's: a text notice with
                // textSize 28 at speed 1 must start (28+14+12)/180 = 0.3 s after each earlier
                // start.
                float eventSize = skill != 0 ? size : textSize + 14f;
                earliest = Math.max(earliest, event.born + (eventSize + 12f)
                        / (speed * 180f));
            }
        }
        events.add(new Event(++token, skill, text, color, lane, 0, earliest));
    }

    synchronized List<Event> visible(double now, float speed) {
        double lifetime = 1.2 / Math.max(0.5f, speed);
        // Lifetime shrinks as speed rises, but speed is floored at 0.5, so an event lives at most
        // 2.4 s; at speed 1 it lives 1.2 s after born.
        events.removeIf(event -> now - event.born >= lifetime);
        List<Event> visible = new ArrayList<>();
        for (Event event : events) if (now >= event.born) visible.add(event);
        return visible;
    }

    synchronized void clear() { events.clear(); }
}
