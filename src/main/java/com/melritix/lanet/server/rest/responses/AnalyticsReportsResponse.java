/*
 * Wraps a list of report objects and keeps the reports property in the JSON even when the list is
 * empty.
 */
package com.melritix.lanet.server.rest.responses;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.rest.requests.reporting.SingleReportPojo;

import java.util.List;

@JsonInclude(JsonInclude.Include.ALWAYS)
public class AnalyticsReportsResponse extends MetadataWrappedResponse {
  private List<SingleReportPojo> reports;

  public AnalyticsReportsResponse(List<SingleReportPojo> reports) {
    ValidationUtils.checkNull(reports);
    // The caller's list is stored as is, so later changes to it show in this response.
    this.reports = reports;
  }

  public List<SingleReportPojo> getReports() {
    return this.reports;
  }
}
