/*
 * Collects CPU profiler samples into an in-memory byte stream. The constructor wraps a
 * ByteArrayOutputStream in a ProfilerEventStreamWriter, gives a ProfilerEngine a listener that
 * writes each event into it, starts the engine, and schedules sample() at a fixed rate on the
 * executor from ThreadManagement. One lock guards the engine, the buffer and the scheduled task,
 * so sampling, shutdown and reads never interleave. After shutdown(), getProfilerData() still
 * returns every byte written before the stop.
 */
package com.melritix.commons.debug.tools.profiler;

import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.io.IoUtils;
import com.melritix.commons.io.buffer.ByteBufferUtils;
import com.melritix.commons.io.buffer.ImmutableByteBuffer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.GuardedBy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Simple CPU profiler that stores its samples in memory.
 */
public class MemoryBasedProfiler {

    private static final Logger LOGGER = LogManager.getLogger();

    private static final ScheduledExecutorService SCHEDULER = ThreadManagement.getSharedScheduledExecutorService();

    @GuardedBy("lock")
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    @GuardedBy("lock")
    private final ProfilerEngine engine;

    /**
     * Non-null while the session runs; shutdown() sets it to null, and sample() and shutdown() use
     * that as the stopped marker.
     */
    @GuardedBy("lock")
    private ScheduledFuture<?> sampleTask;

    private final Object lock = new Object();

    /**
     * Starts a profiler session that runs until {@link #shutdown()} is called.
     * @param sampleIntervalMillis how often to collect a sample (in milliseconds).
     */
    public MemoryBasedProfiler(long sampleIntervalMillis) {
        try {
            // The lock is held through construction, so a scheduled sample() blocks until the
            // engine has been assigned and started.
            synchronized (lock) {
                ProfilerEventStreamWriter writer = new ProfilerEventStreamWriter(out);
                engine = new ProfilerEngine(event -> {
                    try {
                        writer.writeEvent(event);
                    } catch (Exception e) {
                        LOGGER.error("exception writing profiler data to memory; terminating!", e);
                        // Runs inside engine.sample() under the lock; Java monitors are reentrant,
                        // so shutdown() can take the lock again here.
                        shutdown();
                    }
                });
                engine.start();

                // With zero initial delay the first sample is due at once, but it waits on the
                // lock until the constructor returns.
                sampleTask = SCHEDULER.scheduleAtFixedRate(
                        () -> sample(),
                        0,
                        sampleIntervalMillis,
                        TimeUnit.MILLISECONDS);
            }
        } catch (IOException ioe) {
            // This should never happen because ByteArrayOutputStream doesn't throw exceptions.
            throw new RuntimeException("unexpected exception", ioe);
        }
    }

    private void sample() {
        synchronized (lock) {
            // A run already under way when cancel(false) is called is not interrupted; this check
            // makes any run after shutdown a no-op.
            if (sampleTask != null) {  // check if shutdown
                engine.sample();
            }
        }
    }

    public void shutdown() {
        synchronized (lock) {
            if (sampleTask != null) {
                sampleTask.cancel(false);
                sampleTask = null;
                // Closing a ByteArrayOutputStream has no effect on its contents, so
                // getProfilerData() keeps working after this.
                IoUtils.tryClose(out);
            }
        }
    }

    public ImmutableByteBuffer getProfilerData() {
        synchronized (lock) {
            // Copying under the lock keeps a sample that is being written from appearing
            // half-finished in the snapshot.
            return ByteBufferUtils.toImmutableByteBuffer(out.toByteArray());
        }
    }
}
