package com.melritix.lanet.server.core.businesshours;

import com.melritix.lanet.server.rest.reports.SerializableDayOfWeek;

import java.io.Serializable;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * One business-hours entry: the id, the site it applies to (null for the default entry) and its
 * time settings. Entries are passed to the nodes, so they are serializable.
 */
@Immutable
public class BusinessHoursResource implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String id;
    private final String site;
    private final TimeSettings timeSettings;

    public BusinessHoursResource(String id, String site, TimeSettings timeSettings) {
        this.id = id;
        this.site = site;
        this.timeSettings = timeSettings;
    }

    public String getId() {
        return id;
    }

    public String getSite() {
        return site;
    }

    public TimeSettings getTimeSettings() {
        return timeSettings;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BusinessHoursResource that = (BusinessHoursResource) o;
        return Objects.equals(id, that.id) && Objects.equals(site, that.site) && Objects.equals(timeSettings, that.timeSettings);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, site, timeSettings);
    }

    /**
     * The days of the week and the daily start and end times, read in the given zone. When DST is
     * not enabled the zone's standard offset is used all year.
     */
    @Immutable
    public static class TimeSettings implements Serializable {
        private static final long serialVersionUID = 1L;

        private final Set<SerializableDayOfWeek> days;
        private final LocalTime startTime;
        private final LocalTime endTime;
        private final ZoneId timeZone;
        private final boolean enableDst;

        public TimeSettings(Set<SerializableDayOfWeek> days, LocalTime startTime, LocalTime endTime, ZoneId timeZone, boolean enableDst) {
            this.days = Collections.unmodifiableSet(new HashSet<>(days));
            this.startTime = startTime;
            this.endTime = endTime;
            this.timeZone = timeZone;
            this.enableDst = enableDst;
        }

        public Set<SerializableDayOfWeek> getDays() {
            return days;
        }

        public LocalTime getStartTime() {
            return startTime;
        }

        public LocalTime getEndTime() {
            return endTime;
        }

        public ZoneId getTimeZone() {
            return timeZone;
        }

        public boolean isEnableDst() {
            return enableDst;
        }

        /**
         * @return the time zone, or without DST the fixed standard offset it has at instant
         */
        public ZoneId getResolvedZoneId(Instant instant) {
            return enableDst ? timeZone : timeZone.getRules().getStandardOffset(instant);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            TimeSettings that = (TimeSettings) o;
            return enableDst == that.enableDst && Objects.equals(days, that.days) && Objects.equals(startTime, that.startTime)
                    && Objects.equals(endTime, that.endTime) && Objects.equals(timeZone, that.timeZone);
        }

        @Override
        public int hashCode() {
            return Objects.hash(days, startTime, endTime, timeZone, enableDst);
        }
    }
}
