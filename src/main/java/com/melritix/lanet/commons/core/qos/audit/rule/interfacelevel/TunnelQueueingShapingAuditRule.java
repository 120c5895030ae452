/*
 * Flags tunnel interfaces whose policy queues traffic without a shaping parent, for the
 * ConfigModel fixed at construction. evaluate skips any interface whose name does not start with
 * TUNNEL, then walks each top-level mapping of the attached policy and the mappings of policies
 * nested one level under it. Offending interface/policy pairs accumulate in a set across calls,
 * and getResult reports their count.
 */
package com.melritix.lanet.commons.core.qos.audit.rule.interfacelevel;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.MappingModel;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.InterfaceServicePort;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Nesting;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ServicePolicy;
import com.melritix.lanet.commons.core.qos.audit.rule.AuditRuleResult;
import com.melritix.lanet.commons.core.qos.audit.rule.ServicePolicyRule;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TunnelQueueingShapingAuditRule implements ServicePolicyRule<Set<Pair<String, String>>> {

	private final Set<Pair<String, String>> violatingInterfaceAndPolicyNames;
	private final ConfigModel configModel;

	public TunnelQueueingShapingAuditRule(ConfigModel configModel) {
		this.violatingInterfaceAndPolicyNames = new HashSet<Pair<String, String>>();
		this.configModel = configModel;
	}

	@Override
	public void evaluate(ConfigModel configModel, ServicePolicy<InterfaceServicePort> servicePolicy) {
		if (this.configModel != configModel) {
			return;
		}

		InterfaceServicePort interfaceServicePort = servicePolicy.getServicePort();
		// The upper-casing makes the prefix test case-insensitive, so Tunnel10 and tunnel10 both
		// pass.
		if (!interfaceServicePort.getName().toUpperCase().startsWith("TUNNEL")) {
			return;
		}
		
		String policyName = servicePolicy.getPolicyName();
		for (Mapping mapping : configModel.getMappingsForPolicy(policyName)) {
			MappingModel mappingModel = configModel.getMappingModel(mapping);
			
			// Queueing directly on a top-level mapping is flagged whatever its shaping, since this
			// check does not look at getShaping.
			if (!mappingModel.getQueueings().isEmpty()) {
				violatingInterfaceAndPolicyNames.add(new ImmutablePair<String, String>(interfaceServicePort.getName(), servicePolicy.getPolicyName()));
			}
			
			// The flag is reset for each top-level mapping, so child queueing under one mapping is
			// judged only against that mapping's shaping.
			boolean hasQueueing = false;
			List<Nesting> nestings = configModel.getNestingsForMapping(mapping);
			// As in the other interface rules, only direct child policies are walked, not deeper
			// nestings.
			if (nestings != null && nestings.size() > 0) {

				// parse the nesting for mappings
				List<String> nestedPolicies = new ArrayList<String>(nestings.size());
				for (Nesting nesting : nestings) {
					nestedPolicies.add(nesting.getChildPolicyName());
				}

				for (String nestedPolicyName : nestedPolicies) {
					for (Mapping nestedMapping : configModel.getMappingsForPolicy(nestedPolicyName)) {
						MappingModel nestedMappingModel = configModel.getMappingModel(nestedMapping);
						if (!nestedMappingModel.getQueueings().isEmpty()) {
							hasQueueing = true;
						}
					}
				}
			}
			
			// Queueing in a child policy is accepted only when the parent mapping has shaping.
			// Without child queueing, a missing shaping is not flagged here.
			if (hasQueueing && mappingModel.getShaping() == null) {
				violatingInterfaceAndPolicyNames.add(new ImmutablePair<String, String>(interfaceServicePort.getName(), servicePolicy.getPolicyName()));
			}
		}
	}

	@Override
	public AuditRuleResult<Set<Pair<String, String>>> getResult() {
		// The summary counts interface/policy pairs rather than distinct tunnels.
		AuditRuleResult<Set<Pair<String, String>>> result = new AuditRuleResult<Set<Pair<String, String>>>(violatingInterfaceAndPolicyNames.size() > 0, violatingInterfaceAndPolicyNames,
				"TUNNEL SHAPING", violatingInterfaceAndPolicyNames.size() + " tunnels have queuing policies without hierarchical shaping.",
				"Tunnel interfaces have no defined bandwidth therefore hierarchical shaping policies are recommended for queuing.");
		return result;
	}
}
