/*
 * Value object with the LDAP poller's schedule: whether polling is on, the interval in days, the
 * local time of day, the time zone and a daylight-saving flag. LdapPollerService reads these to
 * decide whether to schedule and when the first poll falls. equals and hashCode cover all five
 * fields, so two configs with the same values compare equal and hash alike.
 */
package com.melritix.lanet.server.core.userid;

import com.melritix.commons.util.ValidationUtils;

import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Global parameters for the ldap polling service.
 */
@Immutable
public class LdapPollerGeneralConfig {

    private final boolean enabled;
    /**
     * Used directly as the repeat period, in days, of the scheduled poll.
     */
    private final int pollIntervalDays;
    /**
     * Only hour and minute are used when the next poll is computed; seconds and milliseconds are
     * set to zero there.
     */
    private final LocalTime pollTime;
    private final ZoneId timeZone;
    private final boolean dstEnabled;

    public LdapPollerGeneralConfig(final boolean enabled,
                                   final int pollIntervalDays,
                                   final LocalTime pollTime,
                                   final ZoneId timeZone,
                                   final boolean dstEnabled) {
        ValidationUtils.checkNull(pollTime);
        ValidationUtils.checkNull(timeZone);

        this.enabled = enabled;
        this.pollIntervalDays = pollIntervalDays;
        this.pollTime = pollTime;
        this.timeZone = timeZone;
        this.dstEnabled = dstEnabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getPollIntervalDays() {
        return pollIntervalDays;
    }

    public LocalTime getPollTime() {
        return pollTime;
    }

    public ZoneId getTimeZone() {
        return timeZone;
    }

    public boolean isDstEnabled() {
        return dstEnabled;
    }

    @Override
    public int hashCode() {
        return Objects.hash(enabled, pollIntervalDays, pollTime, timeZone, dstEnabled);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == null) {
            return false;
        }
        // Comparing exact classes means an instance of a subclass never equals an instance of this
        // class.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final LdapPollerGeneralConfig other = (LdapPollerGeneralConfig) obj;
        return Objects.equals(this.enabled, other.enabled)
                && Objects.equals(this.pollIntervalDays, other.pollIntervalDays)
                && Objects.equals(this.pollTime, other.pollTime)
                && Objects.equals(this.timeZone, other.timeZone)
                && Objects.equals(this.dstEnabled, other.dstEnabled);
    }
}
