/*
 * Lists the five states a report task can be in.
 */
package com.melritix.lanet.commons.analytics;

public enum AnalyticsReportTaskState {
    ENQUEUED,
    RUNNING,
    CANCELLED,
    FAILED,
    COMPLETED
}
