/*
 * Finds interfaces whose attached policy classifies traffic with HTTP, RTP or protocol match
 * statements while the interface is missing from the model's NBAR-enabled list. evaluate takes one
 * policy-to-interface attachment, walks the policy's mappings plus the mappings of policies nested
 * one level under them, and tests each mapping's class through hasNbarMatch. Offending
 * interface/policy pairs accumulate in a set across calls, and getResult reports their count.
 */
package com.melritix.lanet.commons.core.qos.audit.rule.interfacelevel;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.lanet.commons.core.deviceconfig.model.ClassModel;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.MappingModel;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.InterfaceServicePort;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MatchStatement;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Nesting;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ServicePolicy;
import com.melritix.lanet.commons.core.qos.audit.rule.AuditRuleResult;
import com.melritix.lanet.commons.core.qos.audit.rule.ServicePolicyRule;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NbarMatchNbarEnableAuditRule implements ServicePolicyRule<Set<Pair<String, String>>> {

	/**
	 * Each pair holds the interface name first and the policy name second.
	 */
	private final Set<Pair<String, String>> violatingInterfaceAndPolicyNames;
	private final ConfigModel configModel;

	public NbarMatchNbarEnableAuditRule(ConfigModel configModel) {
		this.violatingInterfaceAndPolicyNames = new HashSet<Pair<String, String>>();
		this.configModel = configModel;
	}

	@Override
	public void evaluate(ConfigModel configModel, ServicePolicy<InterfaceServicePort> servicePolicy) {
		// Reference check: only the ConfigModel given at construction is audited.
		if (this.configModel != configModel) {
			return;
		}

		String policyName = servicePolicy.getPolicyName();
		InterfaceServicePort interfaceServicePort = servicePolicy.getServicePort();
		String interfaceName = interfaceServicePort.getName();
		
		boolean hasNbarMatch = false;
		for (Mapping mapping : configModel.getMappingsForPolicy(policyName)) {
			// Because |= always evaluates its right side, every mapping is still inspected after
			// the flag turns true.
			hasNbarMatch |= hasNbarMatch(configModel, configModel.getMappingModel(mapping), interfaceName);
			
			// Only direct child policies are walked. Nestings inside those children are not
			// followed, so deeper policies never affect the flag.
			List<Nesting> nestings = configModel.getNestingsForMapping(mapping);
			if (nestings != null && nestings.size() > 0) {

				// parse the nesting for mappings
				List<String> nestedPolicies = new ArrayList<String>(nestings.size());
				for (Nesting nesting : nestings) {
					nestedPolicies.add(nesting.getChildPolicyName());
				}

				for (String nestedPolicyName : nestedPolicies) {
					for (Mapping nestedMapping : configModel.getMappingsForPolicy(nestedPolicyName)) {
						hasNbarMatch |= hasNbarMatch(configModel, configModel.getMappingModel(nestedMapping), interfaceName);
					}
				}
			}
		}
		
		// When no class in the policy tree has such a match, the interface is never looked up in
		// the NBAR-enabled list.
		if (hasNbarMatch) {
			List<String> nbarEnabledInterfaces = configModel.getNbarEnabledInterfaces();
			// The check is an exact string match of the interface name against the list entries.
			if (!nbarEnabledInterfaces.contains(interfaceName)) {
				// Does not have NBAR enabled but there's a policy that applies NBAR based matching
				violatingInterfaceAndPolicyNames.add(new ImmutablePair<String, String>(interfaceName, policyName));
			}
		}
	}

	/**
	 * Resolves the mapping's class by name and returns true at the first HTTP, RTP or protocol
	 * match statement. getClassModel is expected to return a model for every mapped class name,
	 * since its match list is read directly.
	 */
	private static boolean hasNbarMatch(ConfigModel configModel, MappingModel mappingModel, String interfaceName) {
		String className = mappingModel.getMapping().getClassName();
		ClassModel classModel = configModel.getClassModel(className);
		List<MatchStatement> matchStatements = classModel.getMatchStatements();
		for (MatchStatement matchStatement : matchStatements) {
			switch(matchStatement.getType()) {
			case HTTP_PROTOCOL:
			case RTP_PROTOCOL:
			case PROTOCOL:
				return true;
			// Any other match type is skipped, so a class with only address or marking matches
			// yields false.
			default:
				continue;
			}
		}
		return false;
	}

	@Override
	public AuditRuleResult<Set<Pair<String, String>>> getResult() {
		// The summary counts interface/policy pairs, so one interface with two offending policies
		// counts twice.
		AuditRuleResult<Set<Pair<String, String>>> result = new AuditRuleResult<Set<Pair<String, String>>>(violatingInterfaceAndPolicyNames.size() > 0, violatingInterfaceAndPolicyNames,
				"NBAR MATCH ERROR", violatingInterfaceAndPolicyNames.size() + " interfaces with policies with NBAR based matching does not have NBAR enabled.",
				"There is a mismatch between NBAR based matching and NBAR being enabled on interfaces.");
		return result;
	}
}
