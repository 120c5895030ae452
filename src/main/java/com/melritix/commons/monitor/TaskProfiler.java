/*
 * Task probe that feeds every start and stop into one shared Timer, ignoring id and data, so
 * overlapping tasks are timed together.
 */
package com.melritix.commons.monitor;

public class TaskProfiler implements TaskProbe {

    private final Timer timer = new Timer();
    private final String name;

    public TaskProfiler(String name) {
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
    public void start(long id, Object data) {
        timer.start();
    }

    @Override
    public void stop(long id, Object data) {
        timer.stop();
    }

    public void reset() {
        timer.reset();
    }

    public int getActiveTaskCount() {
        return timer.getActiveTaskCount();
    }

    public int getTotalTaskCount() {
        return timer.getTotalTaskCount();
    }

    /**
     * Includes the time of tasks still running: with starts at 0 and 10 and one stop at 30, the
     * total at 40 is 30 + 1*(40-10) = 60.
     */
    public long getTotalTimeNanos() {
        return timer.getTotalTimeNanos();
    }

    public long getAverageTimeNanos() {
        return timer.getAverageTimeNanos();
    }

}
