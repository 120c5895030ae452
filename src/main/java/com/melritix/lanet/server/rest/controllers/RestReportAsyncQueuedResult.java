/*
 * Holds a report execution id together with its job info response in two final fields set once in
 * the constructor, which passes each argument to ValidationUtils.checkNull before storing it.
 */
package com.melritix.lanet.server.rest.controllers;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.reporting.ReportExecutionId;
import com.melritix.lanet.server.rest.responses.reporting.JobInfoResponse;

public class RestReportAsyncQueuedResult {

  private final ReportExecutionId reportExecutionId;
  private final JobInfoResponse jobInfoResponse;

  public RestReportAsyncQueuedResult(ReportExecutionId reportExecutionId, JobInfoResponse jobInfoResponse) {
    ValidationUtils.checkNull(reportExecutionId);
    ValidationUtils.checkNull(jobInfoResponse);
    this.reportExecutionId = reportExecutionId;
    this.jobInfoResponse = jobInfoResponse;
  }

  public ReportExecutionId getReportExecutionId() {
    return reportExecutionId;
  }

  public JobInfoResponse getJobInfoResponse() {
    return jobInfoResponse;
  }

}
