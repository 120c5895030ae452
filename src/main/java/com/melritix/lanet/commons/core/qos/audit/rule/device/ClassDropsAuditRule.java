/*
 * Reports whether the device data marks class drops; the last object passed to evaluate is all the
 * rule keeps.
 */
package com.melritix.lanet.commons.core.qos.audit.rule.device;

import com.melritix.lanet.commons.core.qos.audit.AuditReportDeviceData;
import com.melritix.lanet.commons.core.qos.audit.rule.AuditReportDeviceDataRule;
import com.melritix.lanet.commons.core.qos.audit.rule.AuditRuleResult;

public class ClassDropsAuditRule implements AuditReportDeviceDataRule<Boolean> {

	/**
	 * This stays null until evaluate runs, and getResult reads it without a check, so evaluate
	 * must come first.
	 */
	private AuditReportDeviceData auditReportDeviceData;

	@Override
	public void evaluate(AuditReportDeviceData auditReportDeviceData) {
		this.auditReportDeviceData = auditReportDeviceData;
	}

	@Override
	public AuditRuleResult<Boolean> getResult() {
		// isClassDrops is used both as the violation flag and as the data. The explanation is
		// empty.
		AuditRuleResult<Boolean> result = new AuditRuleResult<Boolean>(auditReportDeviceData.isClassDrops(), auditReportDeviceData.isClassDrops(),
				"CLASS DROPS", "There are class drops reported on this device.", "");
		return result;
	}

}
