/*
 * Runs a daemon reader thread that pulls packets from a KoConnection.Channel and queues them with
 * a receive time, while the consumer takes them through next(). The queue is capped by frame count
 * and total bytes, and the reader blocks while it is full. A reader error is stored and raised
 * from next() only after queued frames are drained; close() drops everything and wakes both sides.
 */
package org.bellaza.preview;

import java.io.IOException;
import java.util.ArrayDeque;

/** Dünya paketlerini ayrı bir iş parçacığında alıp sınırlı bir kuyrukta tutar. */
final class WorldInbox implements AutoCloseable {
    static final class Frame {
        final byte[] bytes;
        /**
         * Milliseconds from System.nanoTime, so it only measures intervals, not wall-clock time.
         */
        final long receivedMs;
        Frame(byte[] bytes, long receivedMs) { this.bytes = bytes; this.receivedMs = receivedMs; }
    }

    static final int MAX_FRAMES = 1024;
    static final int MAX_BYTES = 16 * 1024 * 1024;
    private final ArrayDeque<Frame> frames = new ArrayDeque<>();
    private int queuedBytes;
    volatile boolean closed;
    volatile IOException failure;
    final Thread reader;

    WorldInbox(KoConnection.Channel channel) {
        reader = new Thread(() -> {
            try {
                while (!closed) {
                    // Each call waits up to 15 seconds; a null result just loops so closed is
                    // checked again.
                    byte[] packet = channel.next(System.nanoTime() + 15_000_000_000L, true);
                    if (packet != null) enqueue(new Frame(packet, System.nanoTime() / 1_000_000L), channel.operation);
                }
            } catch (IOException error) { failed(error); }
            catch (InterruptedException error) { Thread.currentThread().interrupt(); failed(new IOException("Dünya paket alımı kesildi.", error)); }
        }, "KO-world-receive");
        reader.setDaemon(true);
        reader.start();
    }

    private synchronized void enqueue(Frame frame, KoConnection.Operation operation) throws IOException, InterruptedException {
        // A packet larger than the whole byte budget could never fit, so it fails here instead of
        // waiting forever.
        if (frame.bytes.length > MAX_BYTES) throw new IOException("Dünya paketi bellek sınırını aşıyor.");
        while (!closed && (frames.size() >= MAX_FRAMES || queuedBytes + frame.bytes.length > MAX_BYTES)) {
            // Waking at least once a second lets operation.check run while blocked; anything it
            // throws ends the reader through the catch blocks.
            wait(1_000L);
            if (!closed) operation.check();
        }
        if (closed) return;
        frames.addLast(frame);
        queuedBytes += frame.bytes.length;
        notifyAll();
    }

    /**
     * After close the error is not stored, so next() reports the close instead.
     */
    private synchronized void failed(IOException error) { if (!closed) failure = error; notifyAll(); }
    synchronized int queuedFrames() { return frames.size(); }
    synchronized int queuedBytes() { return queuedBytes; }

    synchronized Frame next() throws IOException {
        try {
            long deadline = System.nanoTime() + 1_000_000_000L;
            // Waits at most one second in total, then returns null so the caller can poll again.
            while (frames.isEmpty() && failure == null && !closed) {
                long remaining = deadline - System.nanoTime();
                if (remaining <= 0L) return null;
                wait(Math.max(1L, remaining / 1_000_000L));
            }
            Frame frame = frames.pollFirst();
            // Removing a frame frees budget, so notifyAll wakes a reader blocked in enqueue.
            if (frame != null) { queuedBytes -= frame.bytes.length; notifyAll(); return frame; }
            // Frames queued before the failure are handed out first; the failure is thrown only
            // once the queue is empty.
            if (failure != null) throw failure;
            if (closed) throw new IOException("Dünya paket alımı kapatıldı.");
            return null;
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
            throw new IOException("Dünya paket alımı kesildi.", error);
        }
    }

    @Override public synchronized void close() {
        closed = true;
        frames.clear();
        queuedBytes = 0;
        notifyAll();
        // The interrupt wakes the reader from wait(); because closed is already true, its catch
        // path stores no failure.
        reader.interrupt();
    }
}
