/*
 * Carries the general schedule for LDAP polling as a JSON-bound response: an enabled flag, an
 * interval in days, a time of day kept as a string, and a time zone with a DST flag. The
 * constructor checks pollTime and timeZone and stores all four values in final fields, with no
 * getters that change them.
 */
package com.melritix.lanet.server.rest.responses;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.util.ValidationUtils;

import java.util.Objects;

public class LdapPollerGeneralConfigResponse extends MetadataWrappedResponse {

    private final boolean enabled;
    private final int pollIntervalDays;
    private final String pollTime;
    private final TimeZoneDstResponse timeZone;

    /**
     * A time zone id paired with a DST flag; it has a no-argument constructor plus setId, but
     * enableDst can only be set through the two-argument constructor.
     */
    public static class TimeZoneDstResponse {
        private String id;
        private boolean enableDst;

        public TimeZoneDstResponse() {
        }

        public TimeZoneDstResponse(final String id, final boolean enableDst) {
            this.id = id;
            this.enableDst = enableDst;
        }

        public String getId() {
            return id;
        }
        public void setId(final String id) {
            this.id = id;
        }

        public boolean isEnableDst() {
            return enableDst;
        }

        @Override
        public int hashCode() {
            return Objects.hash(id, enableDst);
        }

        @Override
        public boolean equals(final Object obj) {
            // A getClass comparison rather than instanceof, so only objects of exactly this class
            // can be equal; enableDst is boxed to compare it with Objects.equals.
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final TimeZoneDstResponse other = (TimeZoneDstResponse) obj;
            return Objects.equals(id, other.id) && Objects.equals(enableDst, other.enableDst);
        }
    }

    @JsonCreator
    public LdapPollerGeneralConfigResponse(@JsonProperty("enabled") final boolean enabled,
                                           @JsonProperty("pollIntervalDays") final int pollIntervalDays,
                                           @JsonProperty("pollTime") final String pollTime,
                                           @JsonProperty("timeZone") final TimeZoneDstResponse timeZone) {
        // pollIntervalDays is stored with no range check, so zero or negative values pass through
        // unchanged.
        ValidationUtils.checkEmptyString(pollTime);
        ValidationUtils.checkNull(timeZone);

        this.enabled = enabled;
        this.pollIntervalDays = pollIntervalDays;
        this.pollTime = pollTime;
        this.timeZone = timeZone;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getPollIntervalDays() {
        return pollIntervalDays;
    }

    public String getPollTime() {
        return pollTime;
    }

    public TimeZoneDstResponse getTimeZone() {
        return timeZone;
    }
}
