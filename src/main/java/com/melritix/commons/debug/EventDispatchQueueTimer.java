/*
 * Measures how long events wait in the AWT system event queue: every 250 ms a daemon scheduler
 * posts a TimedEvent stamped at creation, and when the queue dispatches it the elapsed
 * milliseconds go to each registered QueueTimeListener. Listeners sit in a CopyOnWriteArrayList,
 * so they can be added or removed from any thread while dispatch iterates over them. main
 * demonstrates this by flooding the dispatch thread with short sleeps and tinting a window red as
 * the wait grows.
 */
package com.melritix.commons.debug;

import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.concurrent.ThreadUtils;
import com.melritix.commons.util.Log4jUtils;

import java.awt.AWTEvent;
import java.awt.ActiveEvent;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Timer for determining time taken before each event is handled in the event dispatch queue.
 */
public class EventDispatchQueueTimer {
    private static final Logger LOGGER = LogManager.getLogger();

    public EventDispatchQueueTimer() {
        // One daemon thread is enough for the periodic post and does not keep the JVM alive; no
        // reference to the scheduler is kept, so posting continues for as long as the process
        // runs.
        ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1, r -> {
            Thread thread = new Thread(r);
            thread.setDaemon(true);
            return thread;
        });
        // With a fixed delay, each post is scheduled 250 ms after the previous one returns.
        scheduler.scheduleWithFixedDelay(new PostTimedEventTask(),
                TIMED_EVENT_INTERVAL_MILLIS, TIMED_EVENT_INTERVAL_MILLIS, TimeUnit.MILLISECONDS);
    }

    public void addQueueTimeListener(QueueTimeListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }
        listeners.add(listener);
    }

    public void removeQueueTimeListener(QueueTimeListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }
        listeners.remove(listener);
    }

    /**
     * Runs on the dispatch thread; an exception from one listener is logged and the rest are still
     * notified.
     */
    private void fireEvent(QueueTimeEvent event) {
        for (QueueTimeListener listener : listeners) {
            try {
                listener.queueTimeEvent(event);
            } catch (Exception e) {
                LOGGER.error("exception in queue time event", e);
            }
        }
    }

    private class PostTimedEventTask implements Runnable {
        public void run() {
            // postEvent only enqueues, so the scheduler thread never waits for the dispatch
            // thread.
            toolkit.getSystemEventQueue().postEvent(new TimedEvent(this));
        }

        private final Toolkit toolkit = Toolkit.getDefaultToolkit();
    }

    private class TimedEvent extends AWTEvent implements ActiveEvent {
        public TimedEvent(Object source) {
            // An id above RESERVED_ID_MAX keeps it clear of AWT's own event ids; as an ActiveEvent
            // it is handled by the queue calling dispatch.
            super(source, TIMED_EVENT_ID);
        }

        public void dispatch() {
            // startMillis is fixed when the event is built at posting time: posted at 1000 and
            // dispatched at 1040 gives 40 ms; a negative result from the wall clock moving back is
            // dropped.
            long elapsedTime = System.currentTimeMillis() - startMillis;
            if (elapsedTime >= 0) {
                fireEvent(new QueueTimeEvent(elapsedTime));
            }
        }

        private final long startMillis = System.currentTimeMillis();

        private static final int TIMED_EVENT_ID = AWTEvent.RESERVED_ID_MAX + 1;
    }

    public static void main(String... args) {
        Log4jUtils.configureConsoleAppender();
        EventDispatchQueueTimer eq = new EventDispatchQueueTimer();

        final JFrame frame = new JFrame();
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setSize(new Dimension(400, 400));
        frame.setVisible(true);

        eq.addQueueTimeListener(new QueueTimeListener() {
            public void queueTimeEvent(QueueTimeEvent event) {
                long queueTime = event.getQueueTime();
                LOGGER.info("time: " + queueTime);
                // Queue times are capped at 1000 ms and scaled to the red channel: 400 ms gives
                // 0.4, which becomes 102.
                double ratio = Math.min(1000, queueTime) / 1000.0;
                int value = (int) (ratio * 255);
                frame.getContentPane().setBackground(new Color(value, 0, 0));
            }
        });

        ScheduledExecutorService scheduler = ThreadManagement.getSharedScheduledExecutorService();
        // Every 5 ms another 6 ms sleep is queued, so work arrives faster than it finishes and the
        // queue keeps backing up.
        scheduler.scheduleWithFixedDelay(new Runnable() {
            public void run() {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        ThreadUtils.sleepUninterruptibly(6);
                    }
                });
            }
        }, 5, 5, TimeUnit.MILLISECONDS);
    }

    private final List<QueueTimeListener> listeners = new CopyOnWriteArrayList<QueueTimeListener>();

    private static final long TIMED_EVENT_INTERVAL_MILLIS = 250;
}
