/*
 * Flags VLAN interfaces whose applied service policy has queueing actions, either in the policy's
 * own mappings or in the mappings of policies nested one level below them. Each evaluate call
 * examines one policy attached to one interface and records the interface and policy name pair
 * when any such mapping has queueings. getResult then reports over everything collected so far.
 * The rule is bound to one ConfigModel at construction and ignores evaluate calls made with any
 * other model instance.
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

public class VlanQueueingAuditRule implements ServicePolicyRule<Set<Pair<String, String>>> {

    /**
     * Accumulates across every evaluate call on this instance and is never cleared, so one
     * instance serves one audit run.
     */
    private final Set<Pair<String, String>> violatingInterfaceAndPolicyNames = new HashSet<>();
    private final ConfigModel configModel;

    public VlanQueueingAuditRule(ConfigModel configModel) {
        this.configModel = configModel;
    }

    @Override
    public void evaluate(ConfigModel configModel, ServicePolicy<InterfaceServicePort> servicePolicy) {
        // Reference comparison, not equals: only the exact instance passed to the constructor is
        // audited.
        if (this.configModel != configModel) {
            return;
        }

        String policyName = servicePolicy.getPolicyName();
        InterfaceServicePort interfaceServicePort = servicePolicy.getServicePort();
        String interfaceName = interfaceServicePort.getName();
        // Case-insensitive prefix test, so "Vlan10" and "vlan10" both qualify while
        // "GigabitEthernet0/1" returns early.
        if (!interfaceName.toUpperCase().startsWith("VLAN")) {
            return;
        }

        for (Mapping mapping : configModel.getMappingsForPolicy(policyName)) {
            MappingModel mappingModel = configModel.getMappingModel(mapping);

            if (!mappingModel.getQueueings().isEmpty()) {
                violatingInterfaceAndPolicyNames.add(new ImmutablePair(interfaceServicePort.getName(),
                        servicePolicy.getPolicyName()));
            }

            // Only the direct children of this mapping are followed; their own nestings are not,
            // so queueing two levels down is not found.
            List<Nesting> nestings = configModel.getNestingsForMapping(mapping);
            if (nestings != null && nestings.size() > 0) {

                List<String> nestedPolicies = new ArrayList<>(nestings.size());
                for (Nesting nesting : nestings) {
                    nestedPolicies.add(nesting.getChildPolicyName());
                }

                for (String nestedPolicyName : nestedPolicies) {
                    for (Mapping nestedMapping : configModel.getMappingsForPolicy(nestedPolicyName)) {
                        MappingModel nestedMappingModel = configModel.getMappingModel(nestedMapping);
                        if (!nestedMappingModel.getQueueings().isEmpty()) {
                            violatingInterfaceAndPolicyNames.add(new ImmutablePair(interfaceServicePort.getName(),
                                    servicePolicy.getPolicyName()));
                        }
                    }
                }
            }
        }
    }

    @Override
    public AuditRuleResult<Set<Pair<String, String>>> getResult() {
        // The violation flag is set when at least one pair was recorded, and the count in the
        // message is the number of recorded pairs.
        AuditRuleResult<Set<Pair<String, String>>> result = new AuditRuleResult<>(violatingInterfaceAndPolicyNames.size() > 0,
                violatingInterfaceAndPolicyNames,
                "VLAN QUEUING",
                violatingInterfaceAndPolicyNames.size() + " VLAN interfaces have queueing policies applied.",
                "Queueing policies on VLAN (SVI) interfaces have no effect.");
        return result;
    }
}
