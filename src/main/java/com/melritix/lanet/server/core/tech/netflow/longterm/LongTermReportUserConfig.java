/*
 * Immutable pairing of a long-term report type with whether it is switched on; the report type is
 * checked for null on construction.
 */
package com.melritix.lanet.server.core.tech.netflow.longterm;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class LongTermReportUserConfig {

    private final ReportTypeDto reportType;
    private final boolean isEnabled;

    public LongTermReportUserConfig(ReportTypeDto reportType, boolean isEnabled) {
        ValidationUtils.checkNull(reportType);
        this.reportType = reportType;
        this.isEnabled = isEnabled;
    }

    public ReportTypeDto getReportType() {
        return reportType;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LongTermReportUserConfig that = (LongTermReportUserConfig) o;
        // The report type is compared by reference with ==, while hashCode hashes it through
        // Objects.hash, so the two agree whenever the references are identical.
        return isEnabled == that.isEnabled && reportType == that.reportType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(reportType, isEnabled);
    }
}
