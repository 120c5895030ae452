/*
 * Holds one profiler sample as read from the stream: its time and the previous sample's time, the
 * processor count in force, and process and system cpu figures that are null when unavailable. It
 * also keeps running totals of created and disposed threads and the ThreadInfo list. ProfilerUtils
 * builds one Sample per sample message, and the thread list is stored as an ImmutableList.
 */
package com.melritix.commons.debug.tools.profiler;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.util.ValidationUtils;

import java.util.List;

import net.jcip.annotations.Immutable;

@Immutable
public final class Sample {

    // ---------- fields ----------

    private final long timeMillis;
    /**
     * Time of the previous sample, or session start for the first sample, and used to compute the
     * elapsed time.
     */
    private final long lastTimeMillis;
    private final int processorCount;
    /**
     * Null when the source reported a negative value.
     */
    private final Long processCpuCounterNanos;
    private final Double processCpuLoad;
    private final Double systemCpuLoad;
    /**
     * Running totals since session start, not counts for this sample alone.
     */
    private final int createdThreadCounter;
    private final int disposedThreadCounter;
    private final ImmutableList<ThreadInfo> threadInfos;

    // ---------- constructor ----------

    public Sample(
            long timeMillis,
            long lastTimeMillis,
            int processorCount,
            Long processCpuCounterNanos,
            Double processCpuLoad,
            Double systemCpuLoad,
            int createdThreadCounter,
            int disposedThreadCounter,
            List<ThreadInfo> threadInfos)
    {
        ValidationUtils.checkNull(threadInfos);
        this.lastTimeMillis = lastTimeMillis;
        this.timeMillis = timeMillis;
        this.processorCount = processorCount;
        this.processCpuCounterNanos = processCpuCounterNanos;
        this.processCpuLoad = processCpuLoad;
        this.systemCpuLoad = systemCpuLoad;
        this.createdThreadCounter = createdThreadCounter;
        this.disposedThreadCounter = disposedThreadCounter;
        this.threadInfos = CollectionUtils.toImmutableList(threadInfos);
    }

    // ---------- getters ----------

    public long getTimeMillis() {
        return timeMillis;
    }

    public long getLastTimeMillis() {
        return lastTimeMillis;
    }

    /**
     * E.g. a time of 1,000,250 and a last time of 1,000,000 give 250 ms, and the result is never
     * negative for samples from ProfilerUtils because it rejects out-of-order samples.
     */
    public long getElapsedSampleTimeMillis() {
        return timeMillis - lastTimeMillis;
    }

    public int getProcessorCount() {
        return processorCount;
    }

    public Long getProcessCpuCounterNanos() {
        return processCpuCounterNanos;
    }

    public Double getProcessCpuLoad() {
        return processCpuLoad;
    }

    public Double getSystemCpuLoad() {
        return systemCpuLoad;
    }

    public int getCreatedThreadCounter() {
        return createdThreadCounter;
    }

    public int getDisposedThreadCounter() {
        return disposedThreadCounter;
    }

    public List<ThreadInfo> getThreadInfos() {
        return threadInfos;
    }
}
