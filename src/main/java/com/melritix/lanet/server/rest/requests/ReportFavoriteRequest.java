/*
 * Identifies a report by id and category, built by Jackson through the annotated constructor; the
 * class and its fields are final.
 */
package com.melritix.lanet.server.rest.requests;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.util.ValidationUtils;

import net.jcip.annotations.Immutable;

@Immutable
public final class ReportFavoriteRequest {

    private final String reportId;
    private final String reportCategory;

    @JsonCreator
    public ReportFavoriteRequest(
            @JsonProperty("reportId") String reportId,
            @JsonProperty("reportCategory") String reportCategory
    ) {
        // Both values must be non-blank; they are kept as given, with no further format check.
        ValidationUtils.checkEmptyString(reportId);
        ValidationUtils.checkEmptyString(reportCategory);
        this.reportId = reportId;
        this.reportCategory = reportCategory;
    }

    public String getReportId() {
        return reportId;
    }

    public String getReportCategory() {
        return reportCategory;
    }
}
