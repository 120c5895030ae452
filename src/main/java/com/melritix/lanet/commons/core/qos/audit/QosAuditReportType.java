/*
 * Four kinds of audit report: main, performance, issues and policies.
 */
package com.melritix.lanet.commons.core.qos.audit;

public enum QosAuditReportType {
    MAIN,
    PERFORMANCE,
    ISSUES,
    POLICIES
}
