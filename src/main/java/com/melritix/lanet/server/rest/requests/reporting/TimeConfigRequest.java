/*
 * Mutable time settings for a report request: an optional time zone, a custom-time flag, a
 * relative query time, and a start and end in milliseconds. Jackson binds it through the
 * no-argument constructor and the setters, skipping unknown properties. equals and hashCode use
 * all five fields, and a null time zone counts as a value of its own.
 */
package com.melritix.lanet.server.rest.requests.reporting;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TimeConfigRequest {
    private TimeZoneRequest timeZone;
    private long relativeQueryTime;
    private boolean isCustomTime;
    private long startTimeInMillis;
    private long endTimeInMillis;

    public TimeConfigRequest() {
    }

    /**
     * Argument order differs from field order: isCustomTime comes before relativeQueryTime, so
     * positional callers must follow this signature.
     */
    public TimeConfigRequest(TimeZoneRequest timeZone, boolean isCustomTime, long relativeQueryTime, long startTimeInMillis, long endTimeInMillis) {
        this.timeZone = timeZone;
        this.isCustomTime = isCustomTime;
        this.relativeQueryTime = relativeQueryTime;
        this.startTimeInMillis = startTimeInMillis;
        this.endTimeInMillis = endTimeInMillis;
    }

    public TimeZoneRequest getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(TimeZoneRequest timeZone) {
        this.timeZone = timeZone;
    }

    public long getRelativeQueryTime() {
        return relativeQueryTime;
    }

    public void setRelativeQueryTime(long relativeQueryTime) {
        this.relativeQueryTime = relativeQueryTime;
    }

    /**
     * By bean naming rules, this flag's property name is customTime, not isCustomTime.
     */
    public boolean isCustomTime() {
        return isCustomTime;
    }

    public void setCustomTime(boolean isCustomTime) {
        this.isCustomTime = isCustomTime;
    }

    public long getStartTimeInMillis() {
        return startTimeInMillis;
    }

    public void setStartTimeInMillis(long startTimeInMillis) {
        this.startTimeInMillis = startTimeInMillis;
    }

    public long getEndTimeInMillis() {
        return endTimeInMillis;
    }

    public void setEndTimeInMillis(long endTimeInMillis) {
        this.endTimeInMillis = endTimeInMillis;
    }

    /**
     * Sums each field's contribution, and each += narrows the long sum to int, keeping its low 32
     * bits. Example: a null zone, isCustomTime false and all times 0 give 7 + 1237 = 1244.
     * Swapping start and end yields the same hash, but equals still tells the two apart.
     */
    @Override
    public int hashCode() {
        int result = 7;
        result += (timeZone == null ? 0 : timeZone.hashCode());
        result += new Boolean(isCustomTime).hashCode();
        result += relativeQueryTime;
        result += startTimeInMillis;
        result += endTimeInMillis;

        return result;
    }

    /**
     * True exactly when one argument is null and the other is not; two nulls or two non-nulls give
     * false.
     */
    private boolean isOnlyOneNull(Object obj1, Object obj2) {
        if (obj1 == null && obj2 != null) {
            return true;
        } else if (obj2 == null && obj1 != null) {
            return true;
        }
        return false;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        TimeConfigRequest other = (TimeConfigRequest) obj;

        // If both zones are set they are compared; if exactly one is set the objects are unequal;
        // if both are null the check falls through to the scalar fields.
        if (timeZone != null && other.timeZone != null) {
            if (!timeZone.equals(other.timeZone))
                return false;
        } else if (isOnlyOneNull(timeZone, other.timeZone)) {
            return false;
        }

        if (isCustomTime != other.isCustomTime) {
            return false;
        }

        if (relativeQueryTime != other.relativeQueryTime) {
            return false;
        }

        if (startTimeInMillis != other.startTimeInMillis) {
            return false;
        }

        if (endTimeInMillis != other.endTimeInMillis) {
            return false;
        }
        return true;
    }
}
