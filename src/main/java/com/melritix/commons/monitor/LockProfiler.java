/*
 * Lock probe that measures waiting time (start to acquire) and holding time (acquire to release)
 * with two Timers. It ignores the id, so concurrent lock uses are averaged together.
 */
package com.melritix.commons.monitor;

public class LockProfiler implements LockProbe {

    private final String name;
    private final Timer acquireTimer = new Timer();
    private final Timer holdTimer = new Timer();

    public LockProfiler(String name) {
        if (name == null) {
            throw new IllegalArgumentException("name is null");
        }
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void start(long id) {
        acquireTimer.start(System.nanoTime());
    }

    @Override
    public void acquire(long id) {
        long nowNanos = System.nanoTime();
        // One instant both ends the wait and begins the hold, so no time falls between them. If
        // the acquire timer has no active task, stop throws IllegalStateException and the hold
        // timer is not started.
        acquireTimer.stop(nowNanos);
        holdTimer.start(nowNanos);
    }

    @Override
    public void stop(long id) {
        holdTimer.stop(System.nanoTime());
    }

    public void reset() {
        acquireTimer.reset();
        holdTimer.reset();
    }

    public int getAcquireCount() {
        return acquireTimer.getTotalTaskCount();
    }

    public long getAcquireTotalTimeNanos() {
        return acquireTimer.getTotalTimeNanos();
    }

    public long getAcquireAverageTimeNanos() {
        return acquireTimer.getAverageTimeNanos();
    }

    public int getHoldCount() {
        return holdTimer.getTotalTaskCount();
    }

    public long getHoldTotalTimeNanos() {
        return holdTimer.getTotalTimeNanos();
    }

    public long getHoldAverageTimeNanos() {
        return holdTimer.getAverageTimeNanos();
    }

}
