/*
 * Mutable holder for a report execution queue name, set in the constructor or later through the
 * setter; the name is not checked and may be null.
 */
package com.melritix.lanet.server.rest.requests;

public class ReportExecutionQueueRequest {
    private String reportExecutionQueueName;

    public ReportExecutionQueueRequest() {
    }

    public ReportExecutionQueueRequest(String reportExecutionQueueName) {
        this.reportExecutionQueueName = reportExecutionQueueName;
    }

    public String getReportExecutionQueueName() {
        return reportExecutionQueueName;
    }

    public void setReportExecutionQueueName(String reportExecutionQueueName) {
        this.reportExecutionQueueName = reportExecutionQueueName;
    }
}
