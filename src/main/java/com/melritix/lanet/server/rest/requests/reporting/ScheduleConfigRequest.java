/*
 * Describes when a saved report group runs, as three nested value types. The schedule holds a time
 * zone, a list of frequencies and an optional end time; each frequency has a type and an optional
 * interval; each interval is a start string and an end string. Jackson binds all of them through
 * default constructors and setters and ignores unknown fields. Every level defines equals and
 * hashCode over all of its fields, so two schedules are equal only when the time zone, every
 * frequency in list order, and the end time all match.
 */
package com.melritix.lanet.server.rest.requests.reporting;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;
import java.util.Objects;

/**
 * When a saved report group runs: its time zone, frequencies, and the time it stops running
 * (epoch millis; null when it never stops).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ScheduleConfigRequest {

    /**
     * Compared through TimeZoneRequest.equals, which checks both the zone id and the daylight
     * saving flag.
     */
    private TimeZoneRequest timeZone;
    /**
     * Order matters for equality: List.equals compares position by position, so the same
     * frequencies in another order make an unequal schedule.
     */
    private List<FrequencyRequest> frequencies;
    /**
     * Boxed so that an absent value stays null, which means the schedule never ends; a primitive
     * long would default to 0 instead.
     */
    private Long endBy;

    public ScheduleConfigRequest() {
    }

    public ScheduleConfigRequest(TimeZoneRequest timeZone, List<FrequencyRequest> frequencies, Long endBy) {
        this.timeZone = timeZone;
        this.frequencies = frequencies;
        this.endBy = endBy;
    }

    public TimeZoneRequest getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(TimeZoneRequest timeZone) {
        this.timeZone = timeZone;
    }

    public List<FrequencyRequest> getFrequencies() {
        return frequencies;
    }

    public void setFrequencies(List<FrequencyRequest> frequencies) {
        this.frequencies = frequencies;
    }

    public Long getEndBy() {
        return endBy;
    }

    public void setEndBy(Long endBy) {
        this.endBy = endBy;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ScheduleConfigRequest that = (ScheduleConfigRequest) o;
        // Null-safe throughout: two schedules whose time zone, frequencies and endBy are all null
        // are equal.
        return Objects.equals(timeZone, that.timeZone) && Objects.equals(frequencies, that.frequencies) && Objects.equals(endBy, that.endBy);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal schedules always give the
        // same hash code.
        return Objects.hash(timeZone, frequencies, endBy);
    }

    /**
     * One schedule frequency: its type display name and, for daily and weekly frequencies, the
     * interval it runs in.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class FrequencyRequest {

        private String type;
        /**
         * Null for frequency types that have no interval; equals still compares it, and two null
         * intervals are equal.
         */
        private IntervalRequest interval;

        public FrequencyRequest() {
        }

        public FrequencyRequest(String type, IntervalRequest interval) {
            this.type = type;
            this.interval = interval;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public IntervalRequest getInterval() {
            return interval;
        }

        public void setInterval(IntervalRequest interval) {
            this.interval = interval;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            FrequencyRequest that = (FrequencyRequest) o;
            return Objects.equals(type, that.type) && Objects.equals(interval, that.interval);
        }

        @Override
        public int hashCode() {
            return Objects.hash(type, interval);
        }

        /**
         * Start and end of a daily (times of day, "08:00") or weekly (day names, "monday") interval.
         */
        @JsonIgnoreProperties(ignoreUnknown = true)
        public static class IntervalRequest {

            /**
             * Kept as text such as "08:00" or "monday". This class does not parse or check the
             * format, so "8:00" and "08:00" make unequal intervals.
             */
            private String startTime;
            private String endTime;

            public IntervalRequest() {
            }

            public IntervalRequest(String startTime, String endTime) {
                this.startTime = startTime;
                this.endTime = endTime;
            }

            public String getStartTime() {
                return startTime;
            }

            public void setStartTime(String startTime) {
                this.startTime = startTime;
            }

            public String getEndTime() {
                return endTime;
            }

            public void setEndTime(String endTime) {
                this.endTime = endTime;
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;
                IntervalRequest that = (IntervalRequest) o;
                return Objects.equals(startTime, that.startTime) && Objects.equals(endTime, that.endTime);
            }

            @Override
            public int hashCode() {
                return Objects.hash(startTime, endTime);
            }
        }
    }
}
