/*
 * Mutable schedule nested three levels deep: a schedule holds a time zone and a list of
 * frequencies, and each frequency may hold one interval. Each class has a no-argument constructor
 * with setters and an all-field constructor. equals and hashCode compare by value at every level
 * and call down into the nested classes. So two schedules are equal only when the zone, the
 * frequency list (in order) and the end time all match.
 */
package com.melritix.lanet.server.rest.responses;

import java.util.List;
import java.util.Objects;

/**
 * When a saved report group runs: its time zone, frequencies, and the time it stops running
 * (epoch millis; null when it never stops).
 */
public class ScheduleConfigResponse {

    private TimeZoneResponse timeZone;
    private List<FrequencyResponse> frequencies;
    /**
     * Boxed Long so null can stand for no end; a primitive would default to 0, the epoch itself.
     */
    private Long endBy;

    public ScheduleConfigResponse() {
    }

    public ScheduleConfigResponse(TimeZoneResponse timeZone, List<FrequencyResponse> frequencies, Long endBy) {
        this.timeZone = timeZone;
        // The list is stored by reference, not copied, so later changes the caller makes show in
        // this response and in equals.
        this.frequencies = frequencies;
        this.endBy = endBy;
    }

    public TimeZoneResponse getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(TimeZoneResponse timeZone) {
        this.timeZone = timeZone;
    }

    public List<FrequencyResponse> getFrequencies() {
        return frequencies;
    }

    public void setFrequencies(List<FrequencyResponse> frequencies) {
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
        ScheduleConfigResponse that = (ScheduleConfigResponse) o;
        // List equality depends on order, so the same frequencies in a different order make two
        // schedules unequal.
        return Objects.equals(timeZone, that.timeZone) && Objects.equals(frequencies, that.frequencies) && Objects.equals(endBy, that.endBy);
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal schedules hash alike. The fields are
        // mutable, so changing one after the object is used as a HashSet element or HashMap key
        // makes it unfindable there.
        return Objects.hash(timeZone, frequencies, endBy);
    }

    /**
     * The schedule's time zone: zone id, whether daylight saving is applied, whether the zone
     * has daylight saving at all, and its standard offset in seconds.
     */
    public static class TimeZoneResponse {

        private String id;
        private boolean enableDst;
        private boolean enablingDstPossible;
        /**
         * A plain int, so an unset offset reads as 0. An offset of one hour is 3600 seconds.
         */
        private int standardOffset;

        public TimeZoneResponse() {
        }

        public TimeZoneResponse(String id, boolean enableDst, boolean enablingDstPossible, int standardOffset) {
            this.id = id;
            this.enableDst = enableDst;
            this.enablingDstPossible = enablingDstPossible;
            this.standardOffset = standardOffset;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public boolean isEnableDst() {
            return enableDst;
        }

        public void setEnableDst(boolean enableDst) {
            this.enableDst = enableDst;
        }

        public boolean isEnablingDstPossible() {
            return enablingDstPossible;
        }

        public void setEnablingDstPossible(boolean enablingDstPossible) {
            this.enablingDstPossible = enablingDstPossible;
        }

        public int getStandardOffset() {
            return standardOffset;
        }

        public void setStandardOffset(int standardOffset) {
            this.standardOffset = standardOffset;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            TimeZoneResponse that = (TimeZoneResponse) o;
            // The primitive fields are compared with ==; only id needs Objects.equals, because it
            // may be null.
            return Objects.equals(id, that.id) && enableDst == that.enableDst && enablingDstPossible == that.enablingDstPossible && standardOffset == that.standardOffset;
        }

        @Override
        public int hashCode() {
            // Objects.hash boxes the booleans and the int, so equal zones hash alike.
            return Objects.hash(id, enableDst, enablingDstPossible, standardOffset);
        }
    }

    /**
     * One schedule frequency: its type ("hourly", "daily", "weekly", "monthly") and, for daily
     * and weekly frequencies, the interval it runs in.
     */
    public static class FrequencyResponse {

        private String type;
        /**
         * May be null. Objects.equals in equals treats two null intervals as equal, so two
         * frequencies of the same type with no interval match.
         */
        private IntervalResponse interval;

        public FrequencyResponse() {
        }

        public FrequencyResponse(String type, IntervalResponse interval) {
            this.type = type;
            this.interval = interval;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public IntervalResponse getInterval() {
            return interval;
        }

        public void setInterval(IntervalResponse interval) {
            this.interval = interval;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            FrequencyResponse that = (FrequencyResponse) o;
            // Type strings are compared case-sensitively, so "daily" and "Daily" are different
            // frequencies.
            return Objects.equals(type, that.type) && Objects.equals(interval, that.interval);
        }

        @Override
        public int hashCode() {
            return Objects.hash(type, interval);
        }

        /**
         * Start and end of a daily (times of day, "08:00") or weekly (day names, "monday") interval.
         */
        public static class IntervalResponse {

            /**
             * Both times are free strings, so nothing here checks that start comes before end or
             * that the format fits the frequency type.
             */
            private String startTime;
            private String endTime;

            public IntervalResponse() {
            }

            public IntervalResponse(String startTime, String endTime) {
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
                IntervalResponse that = (IntervalResponse) o;
                // Compares the strings exactly: "08:00" and "8:00" are not equal, even though they
                // name the same time.
                return Objects.equals(startTime, that.startTime) && Objects.equals(endTime, that.endTime);
            }

            @Override
            public int hashCode() {
                return Objects.hash(startTime, endTime);
            }
        }
    }
}
