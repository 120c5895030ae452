/*
 * Flags the system when no evaluated mapping carries any marking. Evaluate latches a flag on the
 * first mapping with a non-empty marking set and skips all later mappings; getResult reports the
 * negation of that flag.
 */
package com.melritix.lanet.commons.core.qos.audit.rule.system;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.MappingModel;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Marking;
import com.melritix.lanet.commons.core.qos.audit.rule.AuditRuleResult;
import com.melritix.lanet.commons.core.qos.audit.rule.MappingModelRule;

import java.util.Set;

public class NoMarkingSystemAudit implements MappingModelRule<Boolean>
{
    private boolean foundMarkings = false;

    public NoMarkingSystemAudit()
    {

    }

    @Override
    public void evaluate(ConfigModel configModel, MappingModel mappingModel)
    {
        // Once a marking is seen the outcome cannot change, so further mappings are not inspected.
        if (foundMarkings)
        {
            return;
        }

        Set<Marking> markings = mappingModel.getMarkings();

        if (markings != null && markings.size() > 0)
        {
            foundMarkings = true;
        }
    }

    @Override
    public AuditRuleResult<Boolean> getResult()
    {
        // With no evaluate calls at all the flag stays false, and the rule reports a violation.
        AuditRuleResult<Boolean> result = new AuditRuleResult<>(
                !foundMarkings,
                !foundMarkings,
                "NO MARKING",
                "There are no marking policies found on the system.",
                ""
        );

        return result;
    }
}
