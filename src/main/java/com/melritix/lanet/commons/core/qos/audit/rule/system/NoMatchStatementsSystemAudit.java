/*
 * Flags the system when none of the classes referenced by the evaluated mappings has a match
 * statement. Each evaluate call resolves the mapping's class through the config model and latches
 * a flag on the first class with a non-empty statement list; later calls return at once. getResult
 * reports the negation of that flag, so a run with no evaluate calls is also reported as a
 * violation.
 */
package com.melritix.lanet.commons.core.qos.audit.rule.system;

import com.melritix.lanet.commons.core.deviceconfig.model.ClassModel;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.MappingModel;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MatchStatement;
import com.melritix.lanet.commons.core.qos.audit.rule.AuditRuleResult;
import com.melritix.lanet.commons.core.qos.audit.rule.MappingModelRule;

import java.util.List;

public class NoMatchStatementsSystemAudit implements MappingModelRule<Boolean>
{
    private boolean foundMatchStatements = false;

    public NoMatchStatementsSystemAudit()
    {

    }

    @Override
    public void evaluate(ConfigModel configModel, MappingModel mappingModel)
    {
        if (foundMatchStatements)
        {
            return;
        }

        // The check runs on the class the mapping refers to, not on the mapping itself, so several
        // mappings sharing one class re-examine the same statements.
        String className = mappingModel.getMapping().getClassName();
        ClassModel classModel = configModel.getClassModel(className);

        List<MatchStatement> matchStatements = classModel.getMatchStatements();

        if (matchStatements != null && matchStatements.size() > 0)
        {
            foundMatchStatements = true;
        }
    }

    @Override
    public AuditRuleResult<Boolean> getResult()
    {
        AuditRuleResult<Boolean> result = new AuditRuleResult<>(
                !foundMatchStatements,
                !foundMatchStatements,
                "NO SYSTEM MATCH",
                "There are no match statements in classes across all devices.",
                ""
        );

        return result;
    }
}
