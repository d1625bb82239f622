/*
 * Time source that can be swapped: now returns seconds from the monotonic System.nanoTime and
 * millis returns wall-clock time. The field is volatile, so a swapped source is seen by every
 * thread.
 */
package org.bellaza.preview;

final class Clock {
    interface Source {
        double seconds();
        long millis();
    }

    static final Source REAL = new Source() {
        @Override public double seconds() { return System.nanoTime() / 1_000_000_000.0; }
        @Override public long millis() { return System.currentTimeMillis(); }
    };
    static volatile Source source = REAL;

    static double now() { return source.seconds(); }
    static long millis() { return source.millis(); }
    private Clock() {}
}
