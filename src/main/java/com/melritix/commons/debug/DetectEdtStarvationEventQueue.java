/*
 * Times every event the queue dispatches: dispatchEventMonitored signals start and stop to a
 * daemon MonitorThread, which logs the dispatch thread's current stack when an event outlasts
 * maxEventTime and more than initialEventsToIgnore events have started. With an EventHistogram,
 * each event is also named by unwrapping InvocationEvents and known wrappers to the innermost
 * task's class, and its duration is recorded. The dispatch thread and monitor share startTime,
 * running and eventCount, and the dispatch side wakes the monitor by interrupting it.
 */
package com.melritix.commons.debug;

import com.melritix.commons.concurrent.CallableWrapper;
import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.RunnableWrapper;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.event.InvocationEvent;
import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Event queue class for detecting that the event dispatch thread is still responsive.
 */
public final class DetectEdtStarvationEventQueue extends EventQueue {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * @param maxEventTime         max allowed time between starting and finishing the handling of each event (in millis)
     * @param initialEventsToIgnore number of initial events to ignore for detecting starvation
     */
    public DetectEdtStarvationEventQueue(long maxEventTime, int initialEventsToIgnore) {
        // A null histogram sends every event down the timing-only path.
        this(maxEventTime, initialEventsToIgnore, null);
    }

    /**
     * @param maxEventTime         max allowed time between starting and finishing the handling of each event (in millis)
     * @param initialEventsToIgnore number of initial events to ignore for detecting starvation
     * @param eventHistogram       event histogram to update (if specified)
     */
    public DetectEdtStarvationEventQueue(long maxEventTime, int initialEventsToIgnore, EventHistogram eventHistogram) {
        if (maxEventTime < 0) {
            throw new IllegalArgumentException("maxEventTime is negative");
        }
        if (initialEventsToIgnore < 0) {
            throw new IllegalArgumentException("initialEventsToIgnore is negative");
        }
        this.maxEventTime = maxEventTime;
        this.initialEventsToIgnore = initialEventsToIgnore;
        this.eventHistogram = eventHistogram;
        // Started here and never stopped; as a daemon it does not keep the JVM alive.
        monitorThread = new MonitorThread();
        monitorThread.setDaemon(true);
        monitorThread.start();
    }

    protected void dispatchEvent(AWTEvent event) {
        // shouldNotMonitor returns false for every event, so each event takes one of the two
        // monitored branches.
        if (shouldNotMonitor(event)) {
            super.dispatchEvent(event);
        } else if (eventHistogram != null) {
            dispatchEventWithHistogram(event);
        } else {
            dispatchEventMonitored(event);
        }
    }

    /**
     * Returns true if the specified event should not be monitored for monopolization and histogram timing.
     *
     * @param event event
     * @return true if the specified event should not be monitored for monopolization and histogram timing
     */
    private boolean shouldNotMonitor(AWTEvent event) {
        return false;
    }

    private void dispatchEventWithHistogram(AWTEvent event) {
        String eventName;
        long startNanos;
        // If naming the event or recording its start throws, the event is still dispatched before
        // the exception propagates, so a histogram failure never drops an event; its completion is
        // not recorded in that case.
        try {
            eventName = unwrapEvent(event).getName();
            eventHistogram.recordEventStarted(eventName);
            startNanos = System.nanoTime();
        } catch (Exception e) {
            dispatchEventMonitored(event);
            throw e;
        }
        try {
            dispatchEventMonitored(event);
        } finally {
            // Runs in finally so the completion is recorded even when dispatch throws; the clamp
            // keeps a negative difference out of the histogram.
            long elapsedNanos = Math.max(0, System.nanoTime() - startNanos);
            eventHistogram.recordEventCompleted(eventName, elapsedNanos);
        }
    }

    private void dispatchEventMonitored(AWTEvent event) {
        // Each monitored dispatch updates this thread if AWT has replaced the dispatch thread.
        if (eventDispatchThread != Thread.currentThread()) {
            eventDispatchThread = Thread.currentThread();
        }
        // Stop is signalled in finally, so an event that throws still ends its timing and cannot
        // trigger a false warning.
        monitorThread.signalStart();
        try {
            super.dispatchEvent(event);
        } finally {
            monitorThread.signalStop();
        }
    }

    private class MonitorThread extends Thread {
        public void run() {
            while (true) {
                try {
                    // Idles by sleeping indefinitely; signalStart sets running and interrupts,
                    // which ends this sleep.
                    while (!running) {
                        try {
                            sleep(Long.MAX_VALUE);
                        } catch (InterruptedException e) {
                            // ok
                        }
                    }
                    // Snapshot of the start count, compared afterwards to tell whether a new event
                    // began during the wait.
                    int count = eventCount.get();
                    long elapsed = System.currentTimeMillis() - startTime;
                    // Sleeps only the rest of the allowance: with maxEventTime 500 and an event
                    // started 120 ms ago it sleeps 380 ms. An interrupt from signalStop skips the
                    // warning and, with running false, returns the loop to idling; one from
                    // signalStart re-times against the new startTime.
                    sleep(Math.max(0, maxEventTime - elapsed));
                    // Reached only if the sleep ran out, meaning the event is still running; with
                    // 10 ignored events the 11th is the first that can warn, since eventCount is
                    // 11 then.
                    if (eventCount.get() > initialEventsToIgnore) {
                        StackTraceElement[] trace = eventDispatchThread.getStackTrace();
                        // A fresh exception carries the dispatch thread's stack so the logger
                        // prints it as a trace.
                        Exception e = new Exception();
                        e.setStackTrace(trace);
                        LOGGER.warn(String.format("Excessively long task on event dispatch thread (> %d ms)", maxEventTime), e);
                    }
                    // Locked with signalStart so a start cannot slip in between the check and the
                    // reset; if no new event began, the monitor idles until the next start, giving
                    // one warning per long event.
                    synchronized (this) {
                        if (eventCount.get() == count) {
                            running = false;
                        }
                    }
                } catch (InterruptedException e) {
                    // ok
                }
            }
        }

        /**
         * Increments the count, stamps the start and sets running before interrupting, so the
         * woken monitor sees the new values; the interrupt also cuts short a sleep timing the
         * previous event.
         */
        public synchronized void signalStart() {
            eventCount.getAndIncrement();
            startTime = System.currentTimeMillis();
            running = true;
            interrupt();
        }

        /**
         * Clearing running before interrupting makes the woken monitor return to idling instead of
         * timing again.
         */
        public void signalStop() {
            running = false;
            interrupt();
        }

        private volatile long startTime;

        private volatile boolean running;

        private final AtomicInteger eventCount = new AtomicInteger();
    }

    /**
     * Recursively peels InvocationEvent, RunnableWrapper and CallableWrapper layers; a
     * DispatchTask reports its own type, and anything else its class. A RunnableWrapper posted
     * through invokeLater is named after the class of the runnable it wraps.
     */
    private static Class<?> unwrapEvent(Object o) {
        if (o instanceof InvocationEvent) {
            return unwrapEvent(getRunnable((InvocationEvent) o));
        } else if (o instanceof RunnableWrapper) {
            return unwrapEvent(((RunnableWrapper) o).getRunnable());
        } else if (o instanceof CallableWrapper) {
            return unwrapEvent(((CallableWrapper) o).getCallable());
        } else if (o instanceof EventDispatcher.DispatchTask) {
            return ((EventDispatcher.DispatchTask) o).getType();
        } else {
            return o.getClass();
        }
    }

    /**
     * Reads InvocationEvent's private runnable field by reflection, and fails unless that field
     * exists and is typed Runnable.
     */
    private static Field getInvocationEventRunnableField() {
        try {
            Field field = InvocationEvent.class.getDeclaredField("runnable");
            Class<?> type = field.getType();
            if (!type.equals(Runnable.class)) {
                throw new RuntimeException(String.format("unexpected field type %s for runnable field", type));
            }
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException nsfe) {
            throw new RuntimeException("missing expected field InvocationEvent.runnable");
        }
    }

    private static Runnable getRunnable(InvocationEvent event) {
        try {
            return (Runnable) INVOCATION_EVENT_RUNNABLE_FIELD.get(event);
        } catch (Exception e) {
            throw new RuntimeException("failed to get field value", e);
        }
    }

    /**
     * Looked up once at class initialization, so a missing or mistyped field makes the class fail
     * to initialize.
     */
    private static final Field INVOCATION_EVENT_RUNNABLE_FIELD = getInvocationEventRunnableField();

    private final long maxEventTime;
    private final int initialEventsToIgnore;
    private final EventHistogram eventHistogram;
    /**
     * Volatile because the dispatch path writes it and the monitor thread reads it.
     */
    private volatile Thread eventDispatchThread;
    private MonitorThread monitorThread;
}
