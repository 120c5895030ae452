/*
 * Describes a time zone for listing and sorting. Standard and current offsets are computed once
 * from the zone rules at the given instant, so they reflect that moment only. toString builds a
 * label from the standard offset and the name, and compareTo orders by offset seconds first.
 */
package com.melritix.lanet.server.rest.resources;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.time.TimeZoneUtils;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;

public class TimeZoneResource implements Comparable<TimeZoneResource> {
    private final String name;
    private final ZoneId zoneId;
    private final ZoneOffset standardZoneOffset;
    private final ZoneOffset currentZoneOffset;

    private Boolean isDstEnabled;

    public TimeZoneResource(ZoneId zoneId, String displayString, Instant instant) {
        ValidationUtils.checkNull(zoneId);
        ValidationUtils.checkNull(instant);
        this.zoneId = zoneId;
        this.name = displayString;
        // The two offsets differ when daylight saving is in effect at the instant, for example
        // standard 3600 seconds but current 7200.
        this.standardZoneOffset = zoneId.getRules().getStandardOffset(instant);
        this.currentZoneOffset = zoneId.getRules().getOffset(instant);
    }

    public String getZoneIdString() {
        return zoneId.getId();
    }

    public int getStandardOffsetValue() {
        return standardZoneOffset.getTotalSeconds();
    }

    public int getCurrentOffsetValue() {
        return currentZoneOffset.getTotalSeconds();
    }

    public boolean supportsDst() {
        return TimeZoneUtils.isEnablingDstPossible(zoneId);
    }

    public Boolean isDstEnabled() {
        return isDstEnabled;
    }

    public void setDstEnabled(Boolean isDstEnabled) {
        this.isDstEnabled = isDstEnabled;
    }

    @Override
    public String toString() {
        final String standardOffset = standardZoneOffset.getId();
        // UTC's offset id is "Z", so a zero offset prints as "(GMT) name"; otherwise the label
        // reads like "(GMT+05:30) Asia/Kolkata".
        final String trueOffset = ZoneOffset.UTC.getId().equalsIgnoreCase(standardOffset) ? "" : standardOffset;

        // A null display name falls back to the zone id, and underscores become spaces, so
        // America/New_York shows as America/New York.
        String name = this.name != null ? this.name : zoneId.getId();
        name = name.replace('_', ' ');

        final String overallString = String.format("(GMT%s) %s", trueOffset, name);
        return overallString;
    }

    @Override
    public int compareTo(TimeZoneResource o) {
        // Compare standard offsets, but if equal, compare by display name
        final int integerCompare = Integer.compare(this.getStandardOffsetValue(), o.getStandardOffsetValue());
        if (integerCompare != 0) {
            return integerCompare;
        }
        // Equal offsets give the same label prefix, so the case-sensitive String order of the
        // names decides.
        return this.toString().compareTo(o.toString());
    }
}
