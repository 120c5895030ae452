package com.melritix.commons.util.clock;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A fake clock.
 */
public final class FakeClock implements Clock {

    /**
     * AtomicLong lets a test set or advance the time while other threads read it.
     */
    private final AtomicLong time;

    /**
     * Constructs a fake clock initialized to 0L.
     */
    public FakeClock() {
        this(0L);
    }

    /**
     * Constructs a fake clock with the provided initial time.
     */
    public FakeClock(long time) {
        this.time = new AtomicLong(time);
    }

    @Override
    public long currentTimeMillis() {
        return time.get();
    }

    /**
     * Set the fake clock with the provided time.
     * @param time The new time.
     */
    public void setTime(long time) {
        // Unlike advance, this may move time backward or forward by any amount.
        this.time.set(time);
    }

    /**
     * Advances the fake clock monotonically.
     */
    public long advance() {
        // Advance the clock monotonically.
        return time.incrementAndGet();
    }
}
