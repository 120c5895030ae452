package com.melritix.commons.debug.tools.profiler;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.util.ValidationUtils;

import java.util.List;

import net.jcip.annotations.Immutable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * One thread's state within a sample. Elapsed CPU is derived here from the previous and current
 * counters.
 */
@Immutable
public final class ThreadInfo {

    // ---------- constants ----------

    private static final Logger LOGGER = LogManager.getLogger();

    // ---------- fields ----------

    private final long threadId;
    private final String name;
    private final Thread.State threadState;
    private final Long cpuCounterNanos;
    /**
     * Computed in the constructor. It is never passed in directly.
     */
    private final Long elapsedCpuNanos;
    private final ImmutableList<String> stackTrace;

    // ---------- constructor ----------

    public ThreadInfo(
            long threadId,
            String name,
            Thread.State threadState,
            Long lastCpuCounterNanos,
            Long cpuCounterNanos,
            List<String> stackTrace)
    {
        ValidationUtils.checkNull(name);
        ValidationUtils.checkNull(threadState);
        ValidationUtils.checkNull(stackTrace);
        this.threadId = threadId;
        this.name = name;
        this.threadState = threadState;
        this.cpuCounterNanos = cpuCounterNanos;
        Long elapsedCpuNanos = null;

        // Needs both counters. For example, previous 2,000,000 and current 2,500,000 give 500,000
        // elapsed.
        if (lastCpuCounterNanos != null && cpuCounterNanos != null) {
            // Equal counters give 0. A counter that went backwards is logged and elapsed stays
            // null rather than becoming negative.
            if (cpuCounterNanos >= lastCpuCounterNanos) {
                elapsedCpuNanos = cpuCounterNanos - lastCpuCounterNanos;
            } else {
                LOGGER.warn(String.format("cpu counter went backwards! %,d -> %,d",
                        lastCpuCounterNanos, cpuCounterNanos));
            }
        }
        this.elapsedCpuNanos = elapsedCpuNanos;
        this.stackTrace = CollectionUtils.toImmutableList(stackTrace);
    }

    // ---------- getters ----------

    public long getThreadId() {
        return threadId;
    }

    public String getName() {
        return name;
    }

    public Thread.State getThreadState() {
        return threadState;
    }

    /**
     * Returns this thread's current cpu counter nanos.
     *
     * @return this thread's current cpu counter nanos, or {@code null} if this thread did not have a cpu counter
     * associated with it.
     */
    public Long getCpuCounterNanos() {
        return cpuCounterNanos;
    }

    /**
     * Returns this thread's cpu counter nanos elapsed since the previous sample.
     *
     * @return this thread's cpu counter nanos elapsed since last sample, or {@code null} if this thread does not have
     * a previous sample, does not have a cpu counter, or this thread's cpu counter went backwards since the previous
     * sample.
     */
    public Long getElapsedCpuNanos() {
        return elapsedCpuNanos;
    }

    public List<String> getStackTrace() {
        return stackTrace;
    }
}
