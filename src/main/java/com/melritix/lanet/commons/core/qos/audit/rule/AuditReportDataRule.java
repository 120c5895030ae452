/*
 * Rule contract that evaluates a whole AuditReportData and reports the outcome through getResult.
 */
package com.melritix.lanet.commons.core.qos.audit.rule;

import com.melritix.lanet.commons.core.qos.audit.AuditReportData;

public interface AuditReportDataRule<E> extends AuditRule<E> {

    void evaluate(AuditReportData auditReportData);
}
