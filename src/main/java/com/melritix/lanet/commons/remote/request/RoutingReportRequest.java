/*
 * Report request that wraps a single CustomReport; the report is passed to
 * ValidationUtils.checkNull before it is stored, and getReport returns it unchanged.
 */
package com.melritix.lanet.commons.remote.request;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.report.CustomReport;
import com.melritix.lanet.commons.remote.reporting.request.ReportRequest;

public class RoutingReportRequest implements ReportRequest {

  /**
   * Fixed serialization version for this class.
   */
  private static final long serialVersionUID = 1L;
  private final CustomReport report;

  public RoutingReportRequest(CustomReport report) {
    ValidationUtils.checkNull(report);
    this.report = report;
  }
  
  @Override
  public CustomReport getReport() {
    return report;
  }
}
