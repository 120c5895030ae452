package com.melritix.commons.debug.tools.profiler;

import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.io.IoUtils;
import com.melritix.commons.io.PeriodicFlushOutputStream;
import com.melritix.commons.util.ValidationUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.GuardedBy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Simple CPU profiler that sends its samples to a file.
 */
public class FileBasedProfiler {

    /**
     * Shared by every event write; write failures are logged here before the session is shut down.
     */
    private static final Logger LOGGER = LogManager.getLogger();

    private static final ScheduledExecutorService SCHEDULER = ThreadManagement.getSharedScheduledExecutorService();

    private final OutputStream out;

    @GuardedBy("lock")
    private final ProfilerEngine engine;

    @GuardedBy("lock")
    private ScheduledFuture<?> sampleTask;

    private final Object lock = new Object();

    /**
     * Starts a profiler session that runs until {@link #shutdown()} is called.
     * @param outputFile the file to write.  Will be overwritten if it exists.
     * @param sampleIntervalMillis how often to collect a sample (in milliseconds).
     * @throws IOException
     */
    public FileBasedProfiler(File outputFile, long sampleIntervalMillis) throws IOException {
        this(outputFile, sampleIntervalMillis, null);
    }

    /**
     * Starts a profiler session that runs until {@link #shutdown()} is called.
     * @param outputFile the file to write.  Will be overwritten if it exists.
     * @param sampleIntervalMillis how often to collect a sample (in milliseconds).
     * @param flushIntervalMillis how often to call {@link OutputStream#flush()}
     *                            (in milliseconds) or null for no periodic flush.
     * @throws IOException
     */
    public FileBasedProfiler(File outputFile, long sampleIntervalMillis, Long flushIntervalMillis) throws IOException {
        ValidationUtils.checkNull(outputFile);

        // Opening the stream truncates an existing file; if this throws, nothing has been
        // scheduled yet.
        OutputStream out = new BufferedOutputStream(new FileOutputStream(outputFile));
        if (flushIntervalMillis != null) {
            // The periodic flusher wraps the buffer, so each flush pushes buffered events to the
            // file while the session is still running.
            out = new PeriodicFlushOutputStream(out, flushIntervalMillis);
        }
        this.out = out;

        // The writer puts the stream header into the buffer right away, so the file starts with it
        // even if no sample is ever taken.
        ProfilerEventStreamWriter writer;
        try {
            writer = new ProfilerEventStreamWriter(out);
        } catch (Exception e) {
            IoUtils.tryClose(out);
            throw e;
        }

        synchronized (lock) {
            engine = new ProfilerEngine(event -> {
                try {
                    writer.writeEvent(event);
                } catch (Exception e) {
                    LOGGER.error("exception writing profiler data to file; terminating!", e);
                    // Java monitors are reentrant, so calling shutdown() here from a sample that
                    // already holds the lock does not deadlock.
                    shutdown();
                }
            });
            engine.start();

            // Zero initial delay takes the first sample at once; a non-positive interval makes
            // scheduleAtFixedRate throw.
            try {
                sampleTask = SCHEDULER.scheduleAtFixedRate(
                        () -> sample(),
                        0,
                        sampleIntervalMillis,
                        TimeUnit.MILLISECONDS);
            } catch (RuntimeException e) {
                IoUtils.tryClose(out);
                throw e;
            }
        }
    }

    private void sample() {
        synchronized (lock) {
            if (sampleTask != null) {  // check if shutdown
                engine.sample();
            }
        }
    }

    public void shutdown() {
        synchronized (lock) {
            if (sampleTask != null) {
                // cancel(false) does not interrupt a running sample; a run that was waiting on the
                // lock sees the null task and skips sampling.
                sampleTask.cancel(false);
                sampleTask = null;
                // Closing the stream also closes the file; no later event is written because
                // sample() stops once the task is null.
                IoUtils.tryClose(out);
            }
        }
    }
}
