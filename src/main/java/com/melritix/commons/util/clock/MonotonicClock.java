package com.melritix.commons.util.clock;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A monotonic clock ensures that the time returned is always advancing.
 * <p>
 * Time could go backward if the system clock is changed while running.  A lot
 * of software depend on monotonic time that never goes backward.  This clock
 * ensure that if system time goes backward, this clock will remain constant
 * while the system time is in the past.
 */
public final class MonotonicClock implements Clock {

    /**
     * Starts at Long.MIN_VALUE so the first base reading is always greater and gets stored.
     */
    private AtomicLong lastTime = new AtomicLong(Long.MIN_VALUE);

    private final Clock clock;

    /**
     * Constructs a monotonic clock that relies on a base clock.
     * @param clock The base clock. Its {@link Clock#currentTimeMillis()} must
     * be thread safe.
     */
    public MonotonicClock(Clock clock) {
        if (clock == null) {
            throw new IllegalArgumentException("clock is null");
        }

        this.clock = clock;
    }

    @Override
    public long currentTimeMillis() {
        // Get the current time from the base clock.
        long now = clock.currentTimeMillis();

        // Ensure that is does not go back in time.
        long last = lastTime.get();
        // Equal or earlier readings return the last stored time. With base readings 1000 then 900,
        // the second call returns 1000 until the base passes 1000.
        if (now <= last) {
            return last;
        }

        // This stores now only if no other thread changed lastTime since it was read. Otherwise
        // lastTime is read again, and a stored value equal or later than now is kept and returned.
        while (!lastTime.compareAndSet(last, now)) {
            last = lastTime.get();
            if (now <= last) {
                return last;
            }
        }
        return now;
    }
}
