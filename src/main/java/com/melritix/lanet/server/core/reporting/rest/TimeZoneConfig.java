package com.melritix.lanet.server.core.reporting.rest;

import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;
import java.time.Instant;
import java.time.ZoneId;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * The time zone a report schedule or time range is read in, and whether daylight saving applies.
 */
@Immutable
public final class TimeZoneConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    private final ZoneId id;
    private final boolean enableDst;

    public TimeZoneConfig(ZoneId id, boolean enableDst) {
        ValidationUtils.checkNull(id);
        this.id = id;
        this.enableDst = enableDst;
    }

    public ZoneId getId() {
        return id;
    }

    public boolean isEnableDst() {
        return enableDst;
    }

    /**
     * @return the zone, or without DST the fixed standard offset the zone has at instant
     */
    public ZoneId getResolvedZoneId(Instant instant) {
        return enableDst ? id : id.getRules().getStandardOffset(instant);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TimeZoneConfig)) return false;
        TimeZoneConfig that = (TimeZoneConfig) o;
        return enableDst == that.enableDst && id.equals(that.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, enableDst);
    }

    @Override
    public String toString() {
        return id + (enableDst ? " (DST)" : "");
    }
}
