/*
 * Groups time filter ranges under one ZoneId. Ranges are appended in call order, and
 * getFilterRanges returns the internal list itself, so its order matches the order of
 * addFilterRange calls. Each FilterRange wraps a resolution in milliseconds as a ResolutionWindow,
 * plus a MultipleRangesTimeFilter and a shouldProcess flag, all fixed at construction.
 */
package com.melritix.lanet.server.rest.resources;

import com.melritix.lanet.server.core.tech.flow.filter.MultipleRangesTimeFilter;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

public class TimeFilterRangeResource {
    private final ZoneId zoneId;
    private final List<FilterRange> filterRanges;

    public TimeFilterRangeResource(ZoneId zoneId) {
        this.zoneId = zoneId;
        this.filterRanges = new ArrayList<>();
    }

    public ZoneId getZoneId() {
        return zoneId;
    }

    /**
     * There is no null or duplicate check, so the same range added twice appears twice.
     */
    public void addFilterRange(FilterRange filterRange) {
        this.filterRanges.add(filterRange);
    }

    public List<FilterRange> getFilterRanges() {
        return this.filterRanges;
    }


    public static class FilterRange {
        private final ResolutionWindow resolutionWindow;
        private final MultipleRangesTimeFilter filter;
        private final boolean shouldProcess;

        /**
         * The millisecond value is taken as is, with no range check.
         */
        public FilterRange(long resolutionMillis, MultipleRangesTimeFilter filter, boolean shouldProcess) {
            this.resolutionWindow = new ResolutionWindow(resolutionMillis);
            this.filter = filter;
            this.shouldProcess = shouldProcess;
        }

        public ResolutionWindow getResolutionWindow() {
            return resolutionWindow;
        }

        public MultipleRangesTimeFilter getFilter() {
            return filter;
        }

        public boolean isShouldProcess() {
            return shouldProcess;
        }
    }

    public static class ResolutionWindow {
        public static final long ONE_MINUTE_RESOLUTION_MILLIS = 60 * 1000L;
        /**
         * The L on the last factor makes the final multiplication long: 24*60*60 evaluates to
         * 86400 in int, then times 1000L gives 86,400,000. A week is 604,800,000 and a minute is
         * 60,000.
         */
        public static final long ONE_DAY_RESOLUTION_MILLIS = 24 * 60 * 60 * 1000L;
        public static final long ONE_WEEK_MILLIS = 7 * 24 * 60 * 60 * 1000L;
        private final long resolutionMillis;

        public ResolutionWindow(long resolutionMillis) {
            this.resolutionMillis = resolutionMillis;
        }

        public long getResolutionMillis() {
            return resolutionMillis;
        }
    }
}
