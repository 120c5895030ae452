/*
 * Rule contract that is given an AuditReportDeviceData in evaluate; the outcome is read back
 * through getResult.
 */
package com.melritix.lanet.commons.core.qos.audit.rule;

import com.melritix.lanet.commons.core.qos.audit.AuditReportDeviceData;

public interface AuditReportDeviceDataRule<E> extends AuditRule<E> {

    void evaluate(AuditReportDeviceData auditReportDeviceData);
}
