/*
 * Watches how long tasks wait in an executor's queue. A single daemon scheduler thread wakes at a
 * fixed delay and either puts a new probe task on the executor or, if a probe is still waiting,
 * reports how long it has waited so far. When the probe finally runs, it reports its total wait
 * and clears the shared slot, so the next tick enqueues a fresh probe. At most one probe is
 * pending at a time, because the slot only accepts a new probe while it is empty.
 */
package com.melritix.commons.debug;

import com.melritix.commons.concurrent.EventDispatcher;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

//contains threadsafe shared state
@ThreadSafe
public final class ExecutorQueueTimer {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Events reach registered listeners through the dispatcher's proxy; see fireEvent.
     */
    private final EventDispatcher<QueueTimeListener> listeners = //
                    new EventDispatcher<>(QueueTimeListener.class);

    private final Executor executor;

    //contains a threadsafe shared state
    private final AtomicReference<WeakReference<TimerTask>> timerTaskRef = //
                    new AtomicReference<WeakReference<TimerTask>>();

    public ExecutorQueueTimer(Executor executor, long checkIntervalMillis) {
        if (executor == null) {
            throw new IllegalArgumentException("executor is null");
        }
        if (checkIntervalMillis <= 0) {
            throw new IllegalArgumentException("checkIntervalMillis must be greater than zero");
        }
        this.executor = executor;
        // The thread is a daemon so the scheduler alone does not keep the JVM running. With fixed
        // delay, an interval of 1000 ms means the first check runs after 1 s, and each later check
        // runs 1 s after the previous one finished.
        ScheduledExecutorService scheduler = //
                        Executors.newScheduledThreadPool(1, r -> {
                            Thread thread = new Thread(r);
                            thread.setDaemon(true);
                            return thread;
                        });
        scheduler.scheduleWithFixedDelay(new EnqueueTimerTask(), //
                        checkIntervalMillis, checkIntervalMillis, TimeUnit.MILLISECONDS);
    }

    public void addQueueTimeListener(QueueTimeListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }
        listeners.addListener(listener);
    }

    public void removeQueueTimeListener(QueueTimeListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }
        listeners.removeListener(listener);
    }

    private void fireEvent(QueueTimeEvent event) {
        listeners.getDispatchingProxy().queueTimeEvent(event);
    }

    private class EnqueueTimerTask implements Runnable {

        @Override
        public void run() {
            TimerTask newTask = new TimerTask();
            WeakReference<TimerTask> weakRef = new WeakReference<>(newTask);
            // Only one tick can install a probe while the slot is empty; otherwise the current
            // probe has not run yet.
            if (timerTaskRef.compareAndSet(null, weakRef)) {
                executor.execute(newTask);
            } else {
                weakRef = timerTaskRef.get();
                if (weakRef != null) {
                    TimerTask currentTask = weakRef.get();
                    if (currentTask != null) {
                        long elapsedTime = currentTask.getElapsedMillis();
                        // currentTimeMillis follows the wall clock and can step backwards, so
                        // negative durations are not reported.
                        if (elapsedTime >= 0) {
                            // Reports the wait so far for a probe that has not yet run, passing
                            // true.
                            fireEvent(new QueueTimeEvent(elapsedTime, true));
                        }
                    } else {
                        LOGGER.warn("lost enqueued TimerTask");
                        // Only clears the slot if it still holds this cleared reference, so a
                        // probe installed in the meantime is not lost.
                        timerTaskRef.compareAndSet(weakRef, null);
                    }
                }
            }
        }
    }

    private class TimerTask implements Runnable {
        private final long startMillis = System.currentTimeMillis();

        @Override
        public void run() {
            try {
                long elapsedTime = getElapsedMillis();
                if (elapsedTime >= 0) {
                    fireEvent(new QueueTimeEvent(elapsedTime));
                }
            } finally {
                // Done in finally so a listener that throws cannot leave the slot occupied and
                // stop all further probes.
                timerTaskRef.set(null);
            }
        }

        public long getElapsedMillis() {
            return System.currentTimeMillis() - startMillis;
        }
    }
}
