package com.melritix.commons.io;

import com.melritix.commons.concurrent.ThreadManagement;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * An {@code OutputStream} decorator that periodically flushes the underlying output stream at a fixed rate. The flushes of all {@code OutputStream}s of this type are run on the
 * {@link ThreadManagement#getSharedScheduledExecutorService() shared scheduled executor}.
 * <p>
 * Care should be taken when using an underlying {@code OutputStream} with this decorator as flushing may or may not do anything. Generally, flushing {@code OutputStream}s "lower" in the chain will have no effect unless some type in the chain does its own buffering (ie, via {@code BufferedOutputStream}).
 * <p>
 * An exception encountered on a periodic flush terminates the periodic flush operation.
 * <p>
 * @see LimitOutputStream
 */
@ThreadSafe
public class PeriodicFlushOutputStream extends FilterOutputStream
{
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * The scheduler shared by all {@code PeriodicFlushOutputStream}s.
     */
    private static final ScheduledExecutorService SCHEDULER = ThreadManagement.getSharedScheduledExecutorService();

    /**
     * Set to null on close or after a failed periodic flush. The scheduled task checks it under
     * the lock to stop flushing.
     */
    @GuardedBy("lock")
    private ScheduledFuture<?> flushTask;

    /**
     * A lock {@code Object} used to prevent concurrent writes and to control flush task lifetime.
     */
    private final Object lock = new Object();

    /**
     * Constructs a {@code PeriodicFlushOutputStream} with the specified flush interval.
     * <p>
     * @param out the underlying {@code OutputStream}
     * @param flushIntervalMillis the flush interval in milliseconds.
     * @throws IllegalArgumentException if {@code flushIntervalMillis} is non-positive.
     */
    public PeriodicFlushOutputStream(OutputStream out, long flushIntervalMillis)
    {
        super(out);
        if (flushIntervalMillis <= 0)
        {
            throw new IllegalArgumentException("flushIntervalMillis must be non-zero, positive; was: " + flushIntervalMillis);
        }
        // The first flush comes one interval after construction. With 500 ms, flushes run at 500,
        // 1000, 1500 ms and so on, until close or a flush failure.
        flushTask = SCHEDULER.scheduleAtFixedRate(() -> {
            scheduledFlush();
        }, flushIntervalMillis, flushIntervalMillis, TimeUnit.MILLISECONDS);
    }

    @Override
    public void write(int b) throws IOException
    {
        // Writes and flushes share one lock, so a periodic flush never interleaves with a write.
        synchronized (lock)
        {
            out.write(b);
        }
    }

    @Override
    public void write(byte[] b, int offset, int length) throws IOException
    {
        synchronized (lock)
        {
            // Delegates the whole array in one call instead of FilterOutputStream's byte-at-a-time
            // default.
            out.write(b, offset, length);
        }
    }

    @Override
    public void close() throws IOException
    {
        // super.close() flushes and closes the underlying stream. The finally block cancels the
        // task even if that close fails.
        synchronized (lock)
        {
            try
            {
                super.close();
            }
            finally
            {
                if (flushTask != null)
                {
                    // Not interrupting is enough: a flush already running holds the lock, so close
                    // waits for it to finish.
                    flushTask.cancel(false);
                    flushTask = null;
                }
            }
        }
    }

    @Override
    public void flush() throws IOException
    {
        synchronized (lock)
        {
            out.flush();
        }
    }

    private void scheduledFlush()
    {
        synchronized (lock)
        {
            // A run already queued when close cancelled the task sees null here, so a closed
            // stream is never flushed.
            if (flushTask != null)
            {
                try
                {
                    out.flush();
                }
                catch (Exception e)
                {
                    // Only this stream's task is cancelled. The shared scheduler keeps running the
                    // flushes of other streams.
                    LOGGER.error("flush failed! terminating periodic flush", e);
                    flushTask.cancel(false);
                    flushTask = null;
                }
            }
        }
    }
}
