/*
 * Serves as a value key that pairs a report range with an optional username, so queries and
 * listeners for the same range and user land on the same map entry. The report range goes through
 * checkNull; the username may be null, which hashing and equality treat as a value of its own.
 */
package com.melritix.lanet.server.core.tech.ipsla.dashboard;

import static com.melritix.commons.util.ValidationUtils.checkNull;

import com.melritix.lanet.commons.core.ipsla.report.ReportRange;

/**
 * Identifies an ipsla dashboard query by report range and restricted view access user
 */
public class IpslaDashboardSSPKey {
    private final ReportRange reportRange;
    private final String username;

    public IpslaDashboardSSPKey(final ReportRange reportRange, final String username) {
        checkNull(reportRange);
        this.reportRange = reportRange;
        this.username = username;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Uses the usual 31-multiplier combination; a null field contributes 0, matching equals,
        // which treats two null usernames as equal.
        result = prime * result + ((this.reportRange == null) ? 0 : this.reportRange.hashCode());
        result = prime * result + ((this.username == null) ? 0 : this.username.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }

        IpslaDashboardSSPKey other = (IpslaDashboardSSPKey) obj;
        // Report ranges are compared by reference, not with equals, so two keys match only when
        // they hold the very same range object.
        if (this.reportRange != other.reportRange) {
            return false;
        }
        if (this.username == null) {
            return other.username == null;
        }
        return this.username.equals(other.username);
    }

    public ReportRange getReportRange() {
        return reportRange;
    }

    public String getRestrictedViewAccessUsername() {
        return username;
    }
}
