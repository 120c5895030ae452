package com.melritix.commons.debug;

import com.melritix.commons.text.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.Logger;

/**
 * A histogram for tracking the distribution of events and their execution times.
 */
@ThreadSafe
public final class EventHistogram {
    /**
     * Records that an event has just started executing.
     *
     * @param name event name
     */
    public void recordEventStarted(String name) {
        // Only the latest name is kept; volatile so other threads see it.
        lastEventStarted = name;
    }

    /**
     * Records that an event has just completed executing.
     *
     * @param name         event name
     * @param elapsedNanos elapsed time in nanoseconds
     */
    public void recordEventCompleted(String name, long elapsedNanos) {
        // Creates the record on the first completion of a name; a null name throws here but not in
        // recordEventStarted.
        getEventRecord(name).record(elapsedNanos);
    }

    /**
     * Returns the name of last event to start.
     *
     * @return the name of last event to start
     */
    public String getLastEventStarted() {
        return lastEventStarted;
    }

    /**
     * Outputs to the specified logger a textual representation of this event histogram.
     *
     * @param logger logger
     */
    public void showHistogram(Logger logger) {
        // Records can still change while snapshots are taken, so rows need not reflect one
        // instant.
        showHistogram(logger, eventRecordMap.values(), lastEventStarted);
    }

    //////////////////////////// private implementation

    /**
     * Returns the event record for the specified event name, creating the record if it does not exist.
     *
     * @param name event name
     * @return the event record for the specified event name, creating the record if it does not exist
     */
    private EventRecord getEventRecord(String name) {
        if (name == null) {
            throw new IllegalArgumentException("name is null");
        }
        EventRecord eventInfo = eventRecordMap.get(name);
        // If another thread inserts first, putIfAbsent keeps its record and this one is discarded,
        // so each name has exactly one record.
        if (eventInfo == null) {
            eventInfo = new EventRecord(name);
            EventRecord other = eventRecordMap.putIfAbsent(name, eventInfo);
            if (other != null) {
                eventInfo = other;
            }
        }
        return eventInfo;
    }

    private final ConcurrentMap<String, EventRecord> eventRecordMap = new ConcurrentHashMap<String, EventRecord>();

    /**
     * Time taken by an event.
     */
    @ThreadSafe
    private static class EventRecord {
        public EventRecord(String name) {
            if (name == null) {
                throw new IllegalArgumentException("name is null");
            }
            this.name = name;
        }

        public void record(long elapsedNanos) {
            // Count, total and max are updated separately, so a snapshot can see one change before
            // the others.
            count.incrementAndGet();
            totalElapsedNanos.addAndGet(elapsedNanos);
            long oldMax;
            // Retries until the stored max is at least elapsedNanos; stops at once if it already
            // is.
            do {
                oldMax = maxElapsedNanos.get();
            } while ((elapsedNanos > oldMax) && !maxElapsedNanos.compareAndSet(oldMax, elapsedNanos));
        }

        EventInfo getSnapshot() {
            // Nanoseconds become whole milliseconds, truncated: 2,999,999 ns shows as 2 ms.
            return new EventInfo(name, count.get(), totalElapsedNanos.get() / 1000000, maxElapsedNanos.get() / 1000000);
        }

        private final String name;

        private final AtomicInteger count = new AtomicInteger();

        private final AtomicLong totalElapsedNanos = new AtomicLong();

        private final AtomicLong maxElapsedNanos = new AtomicLong();
    }

    /**
     * Snapshot data for an event at a point in time.
     */
    @Immutable
    private static class EventInfo {
        public EventInfo(String name, int count, long totalElapsedMillis, long maxElapsedMillis) {
            if (name == null) {
                throw new IllegalArgumentException("name is null");
            }
            this.name = name;
            this.count = count;
            this.totalElapsedMillis = totalElapsedMillis;
            this.maxElapsedMillis = maxElapsedMillis;
        }

        private final String name;

        private final int count;

        private final long totalElapsedMillis;

        private final long maxElapsedMillis;
    }

    /**
     * Produces a text representation of the specified event records to the given logger.
     *
     * @param logger      logger
     * @param eventRecords event records
     * @param lastEvent   last event started
     */
    private static void showHistogram(Logger logger, Collection<EventRecord> eventRecords, String lastEvent) {
        // A null last event prints as "null".
        logger.info("last event started: " + lastEvent);
        if (eventRecords.isEmpty()) {
            logger.info("no records");
        } else {
            logger.info(String.format("                                            TotalTime/     MaxTime/    Count"));
            List<EventInfo> infos = new ArrayList<EventInfo>();
            // Holds the largest total time across records, not the largest single run.
            long maxElapsed = 0;
            for (EventRecord eventRecord : eventRecords) {
                EventInfo info = eventRecord.getSnapshot();
                maxElapsed = Math.max(maxElapsed, info.totalElapsedMillis);
                infos.add(info);
            }

            // Largest total time first.
            Collections.sort(infos, new Comparator<EventInfo>() {
                public int compare(EventInfo info1, EventInfo info2) {
                    return Long.compare(info2.totalElapsedMillis, info1.totalElapsedMillis);
                }
            });

            // Bars are at most 40 characters and no wider than the top total in ms: a top total of
            // 12 ms gives 12-character bars.
            int maxBarSize = Math.min((int) maxElapsed, 40);
            // Maps ms to characters: a top total of 2,000 ms gives 40/2000 = 0.02, so 500 ms draws
            // 10 #s.
            double scale = (maxElapsed <= 0) ? 1 : ((double) maxBarSize / maxElapsed);
            int ommittedCount = 0;
            for (EventInfo info : infos) {
                long elapsed = info.totalElapsedMillis;
                // Shown if its total is at least 1% of the top total or its longest run is at
                // least 200 ms. When every total is 0 the ratio is NaN, so only the 200 ms rule
                // can show a row.
                if (((double) elapsed / maxElapsed >= HISTOGRAM_TOTAL_TIME_PERCENT_CUTOFF_THRESHOLD) || (info.maxElapsedMillis >= HISTOGRAM_MAX_TIME_CUTOFF_THRESHOLD)) {
                    int barSize = (int) (elapsed * scale);
                    // Padded with spaces so the number columns line up.
                    String bar = StringUtils.repeat("#", barSize) + StringUtils.repeat(" ", maxBarSize - barSize);
                    logger.info(String.format("%s %,12d/%,12d/%,9d  %s", bar, elapsed, info.maxElapsedMillis, info.count, info.name));
                } else {
                    ++ommittedCount;
                }
            }

            if (ommittedCount > 0) {
                logger.info(String.format("%,d other event types not shown", ommittedCount));
            }
        }
    }

    /**
     * Event records will be omitted from histogram display if totalElapsed/maxElapsed is below this threshold and
     * maxElapsed is below the absolute threshold.
     */
    private static final double HISTOGRAM_TOTAL_TIME_PERCENT_CUTOFF_THRESHOLD = 0.01;

    /**
     * Event records will be omitted from histogram display if totalElapsed/maxElapsed is below the relative threshold and
     * maxElapsed is below this absolute threshold.
     */
    private static final long HISTOGRAM_MAX_TIME_CUTOFF_THRESHOLD = 200L;

    private volatile String lastEventStarted;
}
