/*
 * Marks a report job that can supply its execution classification.
 */
package com.melritix.lanet.server.core.reporting;

import com.melritix.lanet.commons.core.report.ReportExecutionClassification;

public interface ClassifiedReportJob {
    ReportExecutionClassification getClassification();
}
