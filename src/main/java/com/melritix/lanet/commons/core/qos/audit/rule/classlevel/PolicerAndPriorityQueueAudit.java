/*
 * Flags class mappings that both police traffic and queue it in a priority queue, for the
 * ConfigModel fixed at construction. evaluate handles one MappingModel per call and adds that
 * mapping's policy-name/class-name pair to a set when it offends. getResult reports how many pairs
 * have accumulated over all calls.
 */
package com.melritix.lanet.commons.core.qos.audit.rule.classlevel;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.MappingModel;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Policing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Queueing;
import com.melritix.lanet.commons.core.qos.audit.rule.AuditRuleResult;
import com.melritix.lanet.commons.core.qos.audit.rule.MappingModelRule;

import java.util.HashSet;
import java.util.Set;

public class PolicerAndPriorityQueueAudit implements MappingModelRule<Set<Pair<String, String>>> {

	/**
	 * Each pair holds the policy name first and the class name second.
	 */
	private final Set<Pair<String, String>> violatingPolicyAndClassNames;
	private final ConfigModel configModel;

	public PolicerAndPriorityQueueAudit(ConfigModel configModel) {
		this.violatingPolicyAndClassNames = new HashSet<Pair<String, String>>();
		this.configModel = configModel;
	}

	@Override
	public void evaluate(ConfigModel configModel, MappingModel mappingModel) {
		if (this.configModel != configModel) {
			return;
		}

		// Policing is read once for the whole mapping. When it is null, no queueing can trigger
		// the rule, whatever its type.
		Policing policing = mappingModel.getPolicing();
		for (Queueing queueing : mappingModel.getQueueings()) {
			// A mapping with several priority queueings builds the same pair again each time; it
			// goes into the set rather than a list.
			if (policing != null && queueing.isPriorityQueueing()) {
				violatingPolicyAndClassNames.add(new ImmutablePair<String, String>(mappingModel.getMapping().getPolicyName(), mappingModel.getMapping().getClassName()));
			}
		}
	}

	@Override
	public AuditRuleResult<Set<Pair<String, String>>> getResult() {
		// The summary states the pair count. Pairs from different policies that share a class name
		// are counted separately.
		AuditRuleResult<Set<Pair<String, String>>> result = new AuditRuleResult<Set<Pair<String, String>>>(violatingPolicyAndClassNames.size() > 0, violatingPolicyAndClassNames,
				"PRIORITY POLICING", violatingPolicyAndClassNames.size() + " classes have policing enabled on priority queues.",
				"There are policies with priority queues with policing enabled. Note: priority queues have implicit policing.");
		return result;
	}
}
