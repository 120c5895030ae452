/*
 * Immutable value holding a report's id, its parameter map and a name and description that may be
 * null. ReportsApiConverter converts it to and from SingleReportPojo, and ReportGroupConfig lists
 * it. Equality and hashing cover all four fields, so two configs match only when the id, the
 * parameters, the name and the description are all equal.
 */
package com.melritix.lanet.server.core.reporting.rest;

import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.util.ValidationUtils;

import java.util.Map;

import net.jcip.annotations.Immutable;

@Immutable
public final class ReportConfig {

    private final ReportId reportId;
    private final String reportName;
    private final String reportDescription;
    /**
     * Holds whatever ImmutableMapBuilder.freeze returns for the constructor's map. equals compares
     * it with Map.equals, so only the entries count, not their order.
     */
    private final Map<String, Object> reportParams;

    /**
     * Only the id and the params go through checkNull, so the name and description may be null,
     * and equals and hashCode allow for that. The params argument comes before the name.
     */
    public ReportConfig(final ReportId _reportId, final Map<String, Object> _reportParams, final String _reportName,
                        final String _reportDescription) {
        ValidationUtils.checkNull(_reportId);
        ValidationUtils.checkNull(_reportParams);

        this.reportId = _reportId;
        this.reportParams = new ImmutableMapBuilder<>(_reportParams).freeze();
        this.reportName = _reportName;
        this.reportDescription = _reportDescription;
    }

    public String getReportName() {
        return reportName;
    }

    public String getReportDescription() {
        return reportDescription;
    }

    public ReportId getReportId() {
        return reportId;
    }

    public Map<String, Object> getReportParams() {
        return reportParams;
    }

    @Override
    public int hashCode() {
        // Uses the usual 31-multiplier fold over the same four fields that equals compares, and a
        // null field adds 0. For example, if every field hashed to 0, the result would be
        // 1→31→961→29791→923521.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((reportId == null) ? 0 : reportId.hashCode());
        result = prime * result + ((reportParams == null) ? 0 : reportParams.hashCode());
        result = prime * result + ((reportName == null) ? 0 : reportName.hashCode());
        result = prime * result + ((reportDescription == null) ? 0 : reportDescription.hashCode());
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
        // Requires an exact class match rather than instanceof, which changes nothing because the
        // class is final.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ReportConfig other = (ReportConfig) obj;
        // Compares each field null-safely in a fixed order (id, params, name, description) and
        // returns at the first mismatch.
        if (reportId == null) {
            if (other.reportId != null) {
                return false;
            }
        } else if (!reportId.equals(other.reportId)) {
            return false;
        }
        if (reportParams == null) {
            if (other.reportParams != null) {
                return false;
            }
        } else if (!reportParams.equals(other.reportParams)) {
            return false;
        }
        if (reportName == null) {
            if (other.reportName != null) {
                return false;
            }
        } else if (!reportName.equals(other.reportName)) {
            return false;
        }
        if (reportDescription == null) {
            if (other.reportDescription != null) {
                return false;
            }
        } else if (!reportDescription.equals(other.reportDescription)) {
            return false;
        }
        return true;
    }
}
