/*
 * Batches alerting events. process stores each event in the cache and, if no dispatch is pending,
 * schedules one after delayMillis. When the timer fires, dispatchEvents drains the cache and hands
 * the list to the serializing executor, which runs the consumer away from the scheduler thread.
 * One lock guards both the cache and the pending-future field. An offered event is therefore
 * either drained by the pending dispatch or schedules a new one.
 */
package com.melritix.lanet.server.core.alerts2.identifiers;

import com.melritix.commons.concurrent.SerializingExecutor;
import com.melritix.commons.debug.DebugUtils;
import com.melritix.commons.log.Log4jMsgLoggers;
import com.melritix.commons.log.MsgLogger;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.alerts2.AlertingEvent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@ThreadSafe
public class AlertingEventThrottler<T extends EventPayload>
{
    private static final Logger LOGGER = LogManager.getLogger(AlertingEventThrottler.class);
    /**
     * Dispatch failures are logged at ERROR about once a minute at most, so an executor that keeps
     * rejecting does not flood the log.
     */
    private static final MsgLogger UNABLE_TO_DISPATCH_LOG =
        Log4jMsgLoggers.createThrottled(AlertingEventThrottler.LOGGER, Level.ERROR, "%s",
            Duration.ofMinutes(1).toMillis());
    
    private final AlertingEventCache<T> cache;
    private final Consumer<List<AlertingEvent<T>>> eventConsumer;
    private final long delayMillis;
    private final SerializingExecutor executor;
    private final ScheduledExecutorService scheduledExecutorService;
    
    private final Object lock = new Object();
    /**
     * Non-null only while a dispatch is scheduled and not yet started. This is what stops later
     * events from scheduling extra timers.
     */
    private volatile ScheduledFuture<?> scheduledFuture;
    
    public AlertingEventThrottler(final AlertingEventCache<T> alertingEventCache,
                                  final Consumer<List<AlertingEvent<T>>> eventConsumer,
                                  final long delayMillis, final ScheduledExecutorService scheduledExecutorService,
                                  final SerializingExecutor executor)
    {
        ValidationUtils.checkNull(alertingEventCache);
        ValidationUtils.checkNull(eventConsumer);
        ValidationUtils.checkNull(executor);
        
        this.cache = alertingEventCache;
        this.eventConsumer = eventConsumer;
        this.delayMillis = delayMillis;
        this.scheduledExecutorService = scheduledExecutorService;
        this.executor = executor;
    }
    
    public void process(final AlertingEvent<T> event)
    {
        ValidationUtils.checkNull(event);
        synchronized (lock)
        {
            this.cache.offer(event);
            // Only the first event after a dispatch starts the timer, and the delay runs from that
            // event. With a 1000 ms delay, events at 0, 200 and 900 ms are delivered together at
            // about 1000 ms. An event at 1100 ms then starts a new batch due near 2100 ms.
            if (this.scheduledFuture == null)
            {
                this.scheduledFuture =
                    this.scheduledExecutorService.schedule(this::dispatchEvents, this.delayMillis, TimeUnit.MILLISECONDS);
            }
        }
    }
    
    private void dispatchEvents()
    {
        synchronized (lock)
        {
            // Cleared inside the lock before draining. An event offered just after this dispatch
            // starts therefore schedules its own dispatch instead of waiting in the cache.
            this.scheduledFuture = null;
            final List<AlertingEvent<T>> events = new ArrayList<>();
            this.cache.drainTo(events);
            
            try
            {
                // The consumer runs on the executor rather than under the lock, so a slow consumer
                // does not block process. The drained list belongs to that task alone. If
                // execution is rejected, the drained events are not put back in the cache.
                this.executor.execute(() -> this.eventConsumer.accept(events));
            }
            catch (final RejectedExecutionException e)
            {
                UNABLE_TO_DISPATCH_LOG.log("Unable to consume batched events. " + e.getMessage());
            }
            catch (final Exception e)
            {
                UNABLE_TO_DISPATCH_LOG.log("Failed to consume batched events: " + DebugUtils.getStackTraceString(e));
            }
        }
    }
    
    public void shutdown()
    {
        synchronized (lock)
        {
            if (this.scheduledFuture != null)
            {
                // cancel(false) does not interrupt a dispatch already running. Events still in the
                // cache stay there, and a later process call schedules again.
                this.scheduledFuture.cancel(false);
                this.scheduledFuture = null;
            }
        }
        
    }
}
