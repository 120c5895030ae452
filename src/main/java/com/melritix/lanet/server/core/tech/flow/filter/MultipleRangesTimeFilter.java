/*
 * Filters time segments against several start/end ranges by holding one RangeTimeFilter per range
 * in a TreeMap keyed by end time. The constructor also records the earliest start and latest end
 * across all ranges, which the getters return as the overall bounds. To accept a segment, the
 * filter looks up the first range whose end lies strictly after the segment's start and lets only
 * that range decide.
 */
package com.melritix.lanet.server.core.tech.flow.filter;

import com.melritix.commons.collection.tuple.Pair;
import com.melritix.lanet.commons.core.tech.flow.filter.TimeFilter;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

import net.jcip.annotations.Immutable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Filter that accepts several time ranges
 *
 */
@Immutable
public final class MultipleRangesTimeFilter implements TimeFilter {

    private final static Logger LOGGER = LogManager.getLogger();


    /**
     * Time ranges sorted by end time.
     */
    private final TreeMap<Long, RangeTimeFilter> endTimeSortedRangeFilters;


    /**
     * The earliest start timestamp
     */
    private final long earliestStartMillis;


    /**
     * The latest end timestamp
     */
    private final long latestEndMillis;



    /**
     * Constructor
     *
     * @param ranges time ranges to filter on
     */
    public MultipleRangesTimeFilter(
            Collection<Pair<Long, Long>> ranges) {
        super();

        // Check
        if (ranges == null || ranges.isEmpty()) throw new IllegalArgumentException("No ranges were provided");

        // Check and determine the earliest start time and latest end time
        this.endTimeSortedRangeFilters = new TreeMap<>();
        // These are boxed so the first range can seed both bounds; the non-empty check ensures the
        // loop sets them at least once.
        Long earliestStartMillis = null;
        Long latestEndMillis = null;

        for (Pair<Long, Long> range : ranges) {
            Long startMillis = range.getFirst();
            Long endMillis = range.getSecond();
            // A single pair with a null start or end aborts construction before any filter is
            // built from it.
            if (startMillis == null || endMillis == null) {
                throw new IllegalArgumentException("One of the provided ranges had a null value for start or end time");
            }

            // For example, ranges (100,200), (50,150) and (300,400) give an earliest start of 50
            // and a latest end of 400.
            if (earliestStartMillis == null) {
                earliestStartMillis = startMillis;
            } else {
                earliestStartMillis = Math.min(earliestStartMillis, startMillis);
            }

            if (latestEndMillis == null) {
                latestEndMillis = endMillis;
            } else {
                latestEndMillis = Math.max(latestEndMillis, endMillis);
            }

            // The key comes from the filter's own end, so adding (10,100) and then (50,100) keeps
            // only (50,100) in the map.
            RangeTimeFilter rangeFilter = new RangeTimeFilter(startMillis, endMillis);
            // Last filter with the same end time wins
            this.endTimeSortedRangeFilters.put(rangeFilter.getEndMillis(), rangeFilter);
        }

        // Unboxing cannot meet null here, because the non-empty check made the loop assign both
        // values.
        this.earliestStartMillis = earliestStartMillis;
        this.latestEndMillis = latestEndMillis;
    }


    /**
     * higherEntry is strict: with ranges ending at 200 and 400, a segment starting at 150 goes to
     * the range ending at 200, while one starting at 200 goes to the range ending at 400. Only
     * that one range is consulted, even when the segment extends into later ranges.
     */
    @Override
    public boolean accept(long startMillis, long endMillis) {

        // Get the first time segment with an end time greater than the start time
        Map.Entry<Long, RangeTimeFilter> timeEntry = this.endTimeSortedRangeFilters.higherEntry(startMillis);

        // If theres none higher then this segment is invalid
        if (timeEntry == null) {
            // A start at or after the latest end has no higher key, so no range is asked.
            return false;
        }

        // Use the range filter to filter it
        return timeEntry.getValue().accept(startMillis, endMillis);
    }


    @Override
    public long getStartMillis() {
        // The earliest start across all ranges, which may come before gaps between the ranges.
        return this.earliestStartMillis;
    }


    @Override
    public long getEndMillis() {
        return this.latestEndMillis;
    }


    /**
     * @return the endTimeSortedRangeFilters
     */
    public TreeMap<Long, RangeTimeFilter> getEndTimeSortedRangeFilters() {
        // Returns the field's own map instance rather than a copy.
        return this.endTimeSortedRangeFilters;
    }


    /**
     * Hashes the same three fields that equals compares, folding each long by XOR-ing its high and
     * low 32 bits.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (int) (this.earliestStartMillis ^ (this.earliestStartMillis >>> 32));
        result = prime * result
                + ((this.endTimeSortedRangeFilters == null) ? 0 : this.endTimeSortedRangeFilters.hashCode());
        result = prime * result + (int) (this.latestEndMillis ^ (this.latestEndMillis >>> 32));
        return result;
    }


    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (this.getClass() != obj.getClass()) {
            return false;
        }
        MultipleRangesTimeFilter other = (MultipleRangesTimeFilter) obj;
        // Map equality compares entries key by key and relies on RangeTimeFilter's equals for the
        // values.
        if (this.earliestStartMillis != other.earliestStartMillis) {
            return false;
        }
        if (this.endTimeSortedRangeFilters == null) {
            if (other.endTimeSortedRangeFilters != null) {
                return false;
            }
        } else if (!this.endTimeSortedRangeFilters.equals(other.endTimeSortedRangeFilters)) {
            return false;
        }
        if (this.latestEndMillis != other.latestEndMillis) {
            return false;
        }
        return true;
    }


    @Override
    public String toString() {
        return "MultipleRangesTimeFilter [endTimeSortedRangeFilters=" + this.endTimeSortedRangeFilters
                + ", earliestStartMillis=" + this.earliestStartMillis + ", latestEndMillis=" + this.latestEndMillis
                + "]";
    }

}
