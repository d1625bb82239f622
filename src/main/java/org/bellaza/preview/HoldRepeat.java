/*
 * Runs an action once when a press begins and then every interval milliseconds on the main looper
 * while that touch stays inside a region. begin starts a run, touch feeds the rest of the gesture,
 * and stop cancels. A generation counter makes each scheduled runnable check whether it is still
 * the current run. The step is handed a supplier that reports the same thing, so a long step can
 * bail out. Detaching the view stops the run.
 */
package org.bellaza.preview;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import java.util.function.BooleanSupplier;

/**
 * Repeats an action at a fixed interval while a touch is held inside a region.
 */
final class HoldRepeat {
    static final int INTERVAL_MS = 210;

    interface Region { boolean contains(float x, float y); }

    interface Action { boolean step(BooleanSupplier current); }

    final View view;
    final int interval;
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Bumped by begin and by stop; each run captures its own value as a token.
     */
    volatile long generation;
    Runnable repeat; Region region; Action action;
    /**
     * engaged stays true after stop until UP, CANCEL or OUTSIDE, so touch keeps consuming the rest
     * of that gesture.
     */
    volatile boolean running; boolean engaged; int pointer;

    HoldRepeat(View view) { this(view, INTERVAL_MS); }

    HoldRepeat(View view, int interval) {
        this.view = view;
        // Intervals below 60 ms are raised, so 30 becomes 60.
        this.interval = Math.max(60, interval);
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) {}
            @Override public void onViewDetachedFromWindow(View view) { stop(); }
        });
    }

    void begin(MotionEvent event, Region inside, Action step) {
        stop();
        engaged = true; pointer = event.getPointerId(0); region = inside; action = step;
        running = true;
        final long token = ++generation;
        // The first step runs immediately with an always-true supplier; if it returns false,
        // nothing is scheduled.
        if (!action.step(() -> true)) { stop(); return; }
        repeat = () -> {
            if (!running || generation != token) return;
            // Losing the window or its focus ends the run.
            if (!view.isAttachedToWindow() || !view.hasWindowFocus()) { stop(); return; }
            if (!action.step(() -> running && generation == token)) { stop(); return; }
            // Reposts only while this run is still current, so a stop during the step ends the
            // chain.
            if (running && generation == token) handler.postDelayed(repeat, interval);
        };
        handler.postDelayed(repeat, interval);
    }

    boolean touch(MotionEvent event) {
        if (!engaged) return false;
        final int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
                || action == MotionEvent.ACTION_OUTSIDE) { stop(); engaged = false; }
        else if (action == MotionEvent.ACTION_POINTER_DOWN
                || action == MotionEvent.ACTION_POINTER_UP) {
            // A second finger ends the repeat.
            stop();
        } else if (action == MotionEvent.ACTION_MOVE) {
            final int index = event.findPointerIndex(pointer);
            // findPointerIndex returns a negative index once the tracked finger is gone, and that
            // also stops the run.
            if (index < 0 || !region.contains(event.getX(index), event.getY(index))) stop();
        }
        return true;
    }

    void stop() { running = false; generation++; if (repeat != null) handler.removeCallbacks(repeat); }
}
