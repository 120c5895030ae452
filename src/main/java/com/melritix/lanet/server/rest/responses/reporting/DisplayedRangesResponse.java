/*
 * Turns a time filter range into a serializable response with a type label, a resolution wrapper
 * and a list of start and end strings rendered in a caller-supplied zone. The constructor reads
 * three things from the range: its processing flag, its resolution window and its optional
 * multi-range filter. Each range filter inside that filter becomes a Range, whose epoch
 * milliseconds are formatted with one shared formatter. The no-arg constructors and setters let
 * instances be built or filled field by field instead.
 */
package com.melritix.lanet.server.rest.responses.reporting;

import com.melritix.lanet.server.core.tech.flow.filter.MultipleRangesTimeFilter;
import com.melritix.lanet.server.core.tech.flow.filter.RangeTimeFilter;
import com.melritix.lanet.server.rest.resources.TimeFilterRangeResource;
import com.melritix.lanet.server.rest.responses.ResponseUtils;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.stream.Collectors;

public class DisplayedRangesResponse {

    /**
     * Shared by every Range instance; DateTimeFormatter is immutable, so one static copy can be
     * used from any thread.
     */
    private static final DateTimeFormatter FORMATTER = ResponseUtils.getZonedTimeFormat();
    private String type;
    private Resolution resolution;
    private List<Range> ranges;

    public DisplayedRangesResponse(TimeFilterRangeResource.FilterRange filterRange, ZoneId zoneId) {

        // The boolean processing flag is mapped to one of two fixed labels instead of being
        // exposed as a boolean.
        this.type = filterRange.isShouldProcess() ? "processed" : "ignored";
        TimeFilterRangeResource.ResolutionWindow resolutionWindow = filterRange.getResolutionWindow();
        this.resolution = new Resolution(resolutionWindow.getResolutionMillis());
        MultipleRangesTimeFilter filter = filterRange.getFilter();
        // With no filter, ranges stays null rather than becoming an empty list, so consumers must
        // handle both.
        if (filter != null) {
            // Ranges appear in the iteration order of the map returned by
            // getEndTimeSortedRangeFilters; its keys are dropped and only the start and end millis
            // of each value are kept.
            ranges = filter.getEndTimeSortedRangeFilters().values().stream()
                    .map((RangeTimeFilter rangeTimeFilter) -> new Range(rangeTimeFilter.getStartMillis(), rangeTimeFilter.getEndMillis(), zoneId))
                    .collect(Collectors.toList());
        }
    }

    public DisplayedRangesResponse() {
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Resolution getResolution() {
        return resolution;
    }

    public void setResolution(Resolution resolution) {
        this.resolution = resolution;
    }

    public List<Range> getRanges() {
        return ranges;
    }

    public void setRanges(List<Range> ranges) {
        this.ranges = ranges;
    }

    public static class Resolution {
        private long resolutionMillis;

        public Resolution() {
        }

        public Resolution(long resolutionMillis) {
            this.resolutionMillis = resolutionMillis;
        }

        public long getResolutionMillis() {
            return resolutionMillis;
        }

        public void setResolutionMillis(long resolutionMillis) {
            this.resolutionMillis = resolutionMillis;
        }
    }

    public static class Range {
        private String start;
        private String end;

        /**
         * Both ends use the same zone, so one instant gives different wall-clock text per zone:
         * start 0 with UTC formats the epoch at midnight, while an offset zone shifts the
         * displayed hour for the same instant.
         */
        public Range(long start, long end, ZoneId zoneId) {
            this.start = ZonedDateTime.ofInstant(Instant.ofEpochMilli(start), zoneId).format(FORMATTER);
            this.end = ZonedDateTime.ofInstant(Instant.ofEpochMilli(end), zoneId).format(FORMATTER);
        }

        public Range() {
        }

        public String getStart() {
            return start;
        }

        public void setStart(String start) {
            this.start = start;
        }

        public String getEnd() {
            return end;
        }

        public void setEnd(String end) {
            this.end = end;
        }
    }
}
