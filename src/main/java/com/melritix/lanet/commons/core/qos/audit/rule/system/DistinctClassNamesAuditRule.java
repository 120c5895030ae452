/*
 * Reports the number of distinct class names taken from the system-level audit data and flags it
 * when it exceeds twenty.
 */
package com.melritix.lanet.commons.core.qos.audit.rule.system;

import com.melritix.lanet.commons.core.qos.audit.AuditReportData;
import com.melritix.lanet.commons.core.qos.audit.rule.AuditReportDataRule;
import com.melritix.lanet.commons.core.qos.audit.rule.AuditRuleResult;

public class DistinctClassNamesAuditRule implements AuditReportDataRule<Integer>
{

    private Integer distinctClassNames = 0;

    @Override
    public void evaluate(AuditReportData auditReportData)
    {
        // Overwrites rather than adds, so only the last evaluate call's value counts; before any
        // call the result reports zero.
        distinctClassNames = auditReportData.getSystemLevelData().getNumDistinctClasses();
    }

    @Override
    public AuditRuleResult<Integer> getResult()
    {
        // Strictly greater: 20 classes pass, 21 are flagged.
        AuditRuleResult<Integer> result = new AuditRuleResult<>(
                distinctClassNames >20,
                distinctClassNames,
                "EXCESS CLASS",
                "The system contains " + distinctClassNames + " distinct class names.",
                "Excessive number of class definitions across the system."
        );

        return result;
    }
}
