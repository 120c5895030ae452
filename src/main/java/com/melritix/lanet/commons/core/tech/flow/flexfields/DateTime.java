/*
 * Represents a time value paired with the unit it is counted in, and converts it to epoch
 * milliseconds through the matching java.util.concurrent.TimeUnit. Equality, hashing and display
 * all use both the number and the unit.
 */
package com.melritix.lanet.commons.core.tech.flow.flexfields;

import com.melritix.commons.util.Labeled;
import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

/**
 * IPFIX information element representing a date and time with different precision.
 */
@Immutable
public final class DateTime implements Labeled, Serializable {

    private final long time;
    private final TimeUnit timeUnit;

    public DateTime(long time, TimeUnit timeUnit) {
        if (timeUnit == null) {
            throw new IllegalArgumentException("timeUnit is null");
        }
        this.time = time;
        this.timeUnit = timeUnit;
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof DateTime)) {
            return false;
        }
        DateTime dt = (DateTime) o;
        // Values are compared as stored, not converted, so 1 SECONDS and 1000 MILLIS are not
        // equal.
        return time == dt.time && timeUnit == dt.timeUnit;
    }

    public long toEpochMillis() {
        // toMillis truncates finer units and saturates on overflow. For example, 1500 MICROS gives
        // 1, 2 SECONDS gives 2000, and a SECONDS value above Long.MAX_VALUE / 1000 gives
        // Long.MAX_VALUE.
        return timeUnit.toJavaTimeUnit().toMillis(time);
    }

    public int hashCode() {
        // Folds the upper and lower 32 bits of time together, then mixes in the unit's hash. For
        // an enum that hash is identity-based, so it is stable only within one JVM.
        return (int) (time >>> 32) ^ (int) time ^ timeUnit.hashCode();
    }

    public String toString() {
        return "DateTime[time=" + time + ",timeUnit=" + timeUnit + "]";
    }

    @Override
    public String getDisplayName() {
        // For example, time 1500 with MICROS displays as "1500 µs".
        return time + " " + timeUnit.getDisplayName();
    }

    public long getTime() {
        return time;
    }

    public TimeUnit getTimeUnit() {
        return timeUnit;
    }

    public enum TimeUnit implements Labeled {
        SECONDS("s", java.util.concurrent.TimeUnit.SECONDS),
        MILLIS("ms", java.util.concurrent.TimeUnit.MILLISECONDS),
        MICROS("µs", java.util.concurrent.TimeUnit.MICROSECONDS),
        NANOS("ns", java.util.concurrent.TimeUnit.NANOSECONDS);

        private final String displayName;
        private final java.util.concurrent.TimeUnit javaTimeUnit;

        TimeUnit(String displayName, java.util.concurrent.TimeUnit javaTimeUnit) {
            ValidationUtils.checkNull(displayName);
            ValidationUtils.checkNull(javaTimeUnit);
            this.displayName = displayName;
            this.javaTimeUnit = javaTimeUnit;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }

        public java.util.concurrent.TimeUnit toJavaTimeUnit() {
            return javaTimeUnit;
        }
    }
}
