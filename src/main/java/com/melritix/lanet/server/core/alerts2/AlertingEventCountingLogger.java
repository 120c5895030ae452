package com.melritix.lanet.server.core.alerts2;

import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;

import java.time.Duration;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class is used to count the number of events of each {@link AlertIdentifierType} that pass
 * through the alerting system. Every 10 minutes, it logs the current window of events and their
 * total. The intent of this class is to get a sense of what's going on internally in the alerting
 * system. It is not meant to be used for anything else.
 */
@ThreadSafe
public class AlertingEventCountingLogger {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Cached once. Every type is seeded with 0 from this array, so countEvent's get(type) + 1
     * never unboxes a null.
     */
    private static final AlertIdentifierType[] ALL_TYPES = AlertIdentifierType.values();

    private static final long LOG_INITIAL_DELAY_MILLIS = Duration.ofSeconds(10).toMillis();
    private static final long LOG_INTERVAL_MILLIS = Duration.ofMinutes(10).toMillis();

    /**
     * LinkedHashMap keeps the enum declaration order from ALL_TYPES, so log lines list types in a
     * stable order. Both maps are read and written only while holding lock.
     */
    private final Map<AlertIdentifierType, Long> eventCountMap = new LinkedHashMap<>();
    private final Map<AlertIdentifierType, Long> totalEventCountMap = new LinkedHashMap<>();

    private final Object lock = new Object();
    private final String name;
    private final Instant startTime;
    private final ScheduledFuture<?> scheduledLogTask;
    /**
     * Always written under lock. It is volatile so that a read outside the lock still sees the
     * latest window start.
     */
    private volatile Instant currentRangeStartTime;

    /**
     * Constructor
     *
     * @param name A descriptive name for the server this is logging for
     *
     * @throws NullPointerException if name is null
     */
    public AlertingEventCountingLogger(String name) {
        ValidationUtils.checkNull(name);
        this.name = name;
        this.startTime = Instant.now();

        // The total map is seeded once and never reset. The window map is reset after every log
        // run.
        initializeMap(totalEventCountMap);
        initializeCurrentRangeCounters();

        // Scheduled last, once both maps are seeded, because logCounts may run on another thread.
        // The first run comes after 10 s, then every 10 min at a fixed rate.
        scheduledLogTask = ThreadManagement.getSharedScheduledExecutorService().scheduleAtFixedRate(this::logCounts,
                LOG_INITIAL_DELAY_MILLIS, LOG_INTERVAL_MILLIS, TimeUnit.MILLISECONDS);
    }

    /**
     * Count an event of the given type
     *
     * @param event The event to count
     *
     * @throws NullPointerException if event is null
     */
    public void countEvent(AlertingEvent<?> event) {
        ValidationUtils.checkNull(event);

        AlertIdentifierType type = event.getType();

        synchronized (lock) {
            // Relies on every type being pre-seeded. A type missing from either map would throw
            // NullPointerException on unboxing.
            eventCountMap.put(type, eventCountMap.get(type) + 1L);
            totalEventCountMap.put(type, totalEventCountMap.get(type) + 1L);
        }
    }

    /**
     * Shut down the logger by cancelling its scheduled log task. The next run of {@link #logCounts()} will not occur.
     */
    public void shutdown() {
        // Passing false lets a log run already in progress finish.
        scheduledLogTask.cancel(false);
    }

    /**
     * I have to re-use some synchronization, which is always a bad idea but I'll accept it here.
     * <p>
     * This also resets {@link #currentRangeStartTime} to the current time
     */
    private void initializeCurrentRangeCounters() {
        // Also entered from logCounts while lock is already held; Java monitors are reentrant, so
        // this does not deadlock.
        synchronized (lock) {
            eventCountMap.clear();
            initializeMap(eventCountMap);

            currentRangeStartTime = Instant.now();
        }
    }

    private void initializeMap(Map<AlertIdentifierType, Long> map) {
        ValidationUtils.checkNull(map);

        // After clearing and seeding, the map holds exactly one zero entry per type.
        map.clear();
        for (AlertIdentifierType type : ALL_TYPES) {
            map.put(type, 0L);
        }
    }

    private void logCounts() {
        String totalEventCounts;
        String eventCounts;

        // I collect data in one synchronized block, then log afterwards. Just to reduce the amount of time it waits in synchronized locks
        synchronized (lock) {
            // Capture the current time and range stats...
            Instant now = Instant.now();
            Duration totalTimeElapsed = Duration.between(startTime, now);
            totalEventCounts = "Total Events Processed since " + startTime + " (" + totalTimeElapsed.toString()
                    + "): " + createEventCountString(totalEventCountMap);
            eventCounts = "Window Events Processed from " + currentRangeStartTime + " to " + now + ": "
                    + createEventCountString(eventCountMap);

            // ...then re-initialized the per-window (range) stats
            initializeCurrentRangeCounters();
        }

        // Logging outside the previous synchronized lock
        LOGGER.info("Performance stats for " + name + " - " + totalEventCounts);
        LOGGER.info("Performance stats for " + name + " - " + eventCounts);
    }

    private static String createEventCountString(Map<AlertIdentifierType, Long> map) {
        ValidationUtils.checkNull(map);

        // For example, counts {A: 2, B: 3} give "Total Count: 5; A: 2, B: 3". orElse(0L) covers an
        // empty map.
        return "Total Count: " + map.values().stream().reduce(Long::sum).orElse(0L) + "; " + map.entrySet().stream()
                    .map(entry -> entry.getKey() + ": " + entry.getValue())
                    .collect(Collectors.joining(", "));
    }

}
