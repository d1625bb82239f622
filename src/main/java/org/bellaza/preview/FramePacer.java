/*
 * Limits the frame rate to GameSettings.fpsLimit by sleeping for whatever is left of the per-frame
 * budget since the previous call; the sleep is skipped on the first call or when the limit is 0 or
 * below.
 */
package org.bellaza.preview;

/** Stateful wall-clock cap that keeps one complete frame within the
 * requested refresh budget. */
final class FramePacer {
    long previous;

    /** Sleeps for the residual period of the current frame. */
    void waitFrame() {
        int target = GameSettings.fpsLimit;
        long now = System.nanoTime();
        if (target > 0 && previous > 0L) {
            long remaining = 1_000_000_000L / target - (now - previous);
            if (remaining > 0L) {
                try { Thread.sleep(remaining / 1_000_000L,
                        (int) (remaining % 1_000_000L)); }
                catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        previous = System.nanoTime();
    }
}
