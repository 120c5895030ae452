/*
 * Collects the names of classes that have an empty match statement list, leaving out
 * class-default. The ConfigModel to audit is fixed at construction. Each evaluate call adds at
 * most one name to a set, and getResult reports how many were gathered.
 */
package com.melritix.lanet.commons.core.qos.audit.rule.classlevel;

import com.melritix.lanet.commons.core.deviceconfig.model.ClassModel;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MatchStatement;
import com.melritix.lanet.commons.core.qos.audit.rule.AuditRuleResult;
import com.melritix.lanet.commons.core.qos.audit.rule.ClassModelRule;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NoMatchStatementsClassAudit implements ClassModelRule<Set<String>> {

	private final Set<String> violatingClassNames;
	private final ConfigModel configModel;

	public NoMatchStatementsClassAudit(ConfigModel configModel) {
		this.violatingClassNames = new HashSet<String>();
		this.configModel = configModel;
	}

	@Override
	public void evaluate(ConfigModel configModel, ClassModel classModel) {
		// This is a reference comparison, so any other ConfigModel instance is ignored, even an
		// equal one.
		if (this.configModel != configModel) {
			return;
		}

		String className = classModel.getClazz().getName();
		List<MatchStatement> matchStatements = classModel.getMatchStatements();

		// class-default never counts, even when it has no matches. getMatchStatements is expected
		// to return a list, since its size is read directly.
		if (!"class-default".equals(className) && matchStatements.size() == 0) {
			this.violatingClassNames.add(className);
		}
	}

	@Override
	public AuditRuleResult<Set<String>> getResult() {
		// A violation is flagged once at least one name was collected; for example, three names
		// give "3 classes have no match statements.".
		AuditRuleResult<Set<String>> result = new AuditRuleResult<Set<String>>(violatingClassNames.size() > 0,
				violatingClassNames, "NO CLASS MATCH",
				violatingClassNames.size() + " classes have no match statements.",
				"Classes were defined with no match statements.");
		return result;
	}
}
