/*
 * Sums the priority queue bandwidth of a policy as a percentage and flags policies above 33.
 * evaluate first totals the policy's own mappings and stops if that sum exceeds 33. Otherwise it
 * recomputes from zero over the mappings of policies nested one level under its mappings, stopping
 * once the total passes 33. calculatePercentage adds to the shared policyToPercentage map, and
 * getResult counts the entries that end up above 33.
 */
package com.melritix.lanet.commons.core.qos.audit.rule.interfacelevel;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.MappingModel;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Interface;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.InterfaceServicePort;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Nesting;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PriorityQueueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Queueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ServicePolicy;
import com.melritix.lanet.commons.core.qos.audit.rule.AuditRuleResult;
import com.melritix.lanet.commons.core.qos.audit.rule.ServicePolicyRule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PriorityQueuePercentageAuditRule implements ServicePolicyRule<Map<String, Long>> {

	private final ConfigModel configModel;
	/**
	 * This is keyed by policy name alone. A policy attached to several interfaces is recomputed on
	 * each call, so the last interface evaluated decides the stored value.
	 */
	private final Map<String, Long> policyToPercentage;

	public PriorityQueuePercentageAuditRule(ConfigModel configModel) {
		this.policyToPercentage = new HashMap<String, Long>();
		this.configModel = configModel;
	}

	@Override
	public void evaluate(ConfigModel configModel, ServicePolicy<InterfaceServicePort> servicePolicy) {
		if (this.configModel != configModel) {
			return;
		}

		String policyName = servicePolicy.getPolicyName();
		InterfaceServicePort interfaceServicePort = servicePolicy.getServicePort();
		String interfaceName = interfaceServicePort.getName();
		
		// Seeding with zero both resets an earlier interface's total and guarantees the later get
		// returns a value.
		policyToPercentage.put(policyName, 0L);
		for (Mapping mapping : configModel.getMappingsForPolicy(policyName)) {
			calculatePercentage(policyName, interfaceName, configModel.getMappingModel(mapping));
		}
		
		Long percentage = policyToPercentage.get(policyName);
		// The test is strictly greater: a total of exactly 33 goes on to the nested pass.
		if (percentage > 33L) {
			return;
		}

		// The second pass starts again from zero, so the stored value afterwards is the nested sum
		// only. For example, 20 at the top level and 20 in a child gives 20.
		policyToPercentage.put(policyName, 0L);
		for (Mapping mapping : configModel.getMappingsForPolicy(policyName)) {
			
			List<Nesting> nestings = configModel.getNestingsForMapping(mapping);
			if (nestings != null && nestings.size() > 0) {

				// parse the nesting for mappings
				List<String> nestedPolicies = new ArrayList<String>(nestings.size());
				for (Nesting nesting : nestings) {
					nestedPolicies.add(nesting.getChildPolicyName());
				}

				for (String nestedPolicyName : nestedPolicies) {
					for (Mapping nestedMapping : configModel.getMappingsForPolicy(nestedPolicyName)) {
						calculatePercentage(policyName, interfaceName, configModel.getMappingModel(nestedMapping));
					}
					
					// The check runs after each child policy. Once the running total passes 33,
					// the remaining children are skipped and that total stays stored.
					percentage = policyToPercentage.get(policyName);
					if (percentage > 33L) {
						return;
					}
				}
			}
		}
	}

	/**
	 * Adds the rate of each priority queueing in the mapping to the policy's running total. Rate
	 * units other than PERCENT and KBPS add nothing.
	 */
	public void calculatePercentage(String policyName, String interfaceName, MappingModel mappingModel) {
		for (Queueing queueing : mappingModel.getQueueings()) {
			if (queueing.isPriorityQueueing()) {
				// The cast relies on isPriorityQueueing being true only for PriorityQueueing
				// instances.
				PriorityQueueing priorityQueueing = (PriorityQueueing)queueing;
				PriorityQueueing.RateUnit rateUnit = priorityQueueing.getRateUnit();
				if (PriorityQueueing.RateUnit.PERCENT == rateUnit) {					
					Long percentage = policyToPercentage.get(policyName);
					// evaluate always seeds the entry first. The null check covers direct calls to
					// this public method.
					if (percentage == null) {
						percentage = 0L;
					}
					percentage += priorityQueueing.getRate();
					policyToPercentage.put(policyName, percentage);
				} else if (PriorityQueueing.RateUnit.KBPS == rateUnit) {
					Interface interfaceObject = configModel.getInterface(interfaceName);
					
					// The result truncates toward zero. For example, a rate of 512 on a speed of
					// 1544 gives 33.16, stored as 33. The ratio is a percentage only when rate and
					// speed share a unit. A zero speed with a positive rate gives an infinite
					// ratio, which the long cast clamps to Long.MAX_VALUE.
					long percent =  (long)(((double)priorityQueueing.getRate() / interfaceObject.getSpeed()) * 100);
					Long percentage = policyToPercentage.get(policyName);
					if (percentage == null) {
						percentage = 0L;
					}
					percentage += percent;
					policyToPercentage.put(policyName, percentage);
				}
			}
		}
	}

	@Override
	public AuditRuleResult<Map<String, Long>> getResult() {
		int violationCount = 0;
		for (Map.Entry<String, Long> entry : policyToPercentage.entrySet()) {
			// Only totals strictly above 33 count as violations.
			if (entry.getValue() > 33L) {
				violationCount++;
			}
		}
		
		// The data map holds every evaluated policy, including those at or below 33.
		AuditRuleResult<Map<String, Long>> result = new AuditRuleResult<Map<String, Long>>(violationCount > 0, policyToPercentage,
				"PRIORITY BANDWIDTH", violationCount + " policies reserve priority bandwidth greater than 33%",
				"Cisco best practice recommends the sum of all priority queue bandwidth reservation within a policy to not exceed 33%.");
		return result;
	}
}
