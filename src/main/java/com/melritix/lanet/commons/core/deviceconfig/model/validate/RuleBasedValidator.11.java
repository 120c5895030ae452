package com.melritix.lanet.commons.core.deviceconfig.model.validate;
import com.melritix.commons.lang.AnnotatedBoolean;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.QueueingUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddQueueingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ChangeFeatureOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveQueueingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ClassBasedQueueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Drop;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FairQueueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Interface;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Nesting;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PriorityQueueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Queueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RandomDetect;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ServicePolicy;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Shaping;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import java.util.List;
import java.util.Set;

/**
 * a rule-based validator that implements all validator interfaces.
 */
public class RuleBasedValidator implements EntityValidator, ChangeValidator, ConfigValidator {
    /**
     * Each check runs only if its rule is in this set. An empty set accepts every change that
     * reaches the checks.
     */
    private final Set<Rule> ruleSet;

    /**
     * Validates one add or remove queueing op against the current config. Checks run in order, and
     * the first failing one returns false with its exception. Each check applies only when its
     * rule is in ruleSet.
     */
    private class RuleBasedChangeValidator extends AbstractContextChangeValidator {
        private AnnotatedBoolean<InvalidChangeException> checkValidChange(
            ConfigModel config, Context context, ChangeFeatureOp change
        ) {
            Mapping mapping = change.getMapping();
            Queueing queueing = null;
            if (change instanceof AddQueueingOp) {
                AddQueueingOp op = (AddQueueingOp) change;
                queueing = op.getQueueing();
            } else {
                // Any op that is not an AddQueueingOp is cast to RemoveQueueingOp, so other
                // ChangeFeatureOp types throw ClassCastException.
                RemoveQueueingOp op = (RemoveQueueingOp) change;
                queueing = op.getQueueing();
            }
            String policyName = mapping.getPolicyName();

            Drop drop = config.getDrop(mapping);
            RandomDetect randomDetect = config.getRandomDetect(mapping);
            List<ServicePolicy<?>> servicePolicies = config.getServicePoliciesForPolicy(policyName);

            // A null queueing means removal. This branch always returns, so every check after it
            // sees a non-null queueing.
            if (queueing == null) {
                // removing queueing

                if (config.getDeviceCapabilities() != null
                    && config.getDeviceCapabilities().isHqfSupported()) {
                    // removing queueing is prohibited when this class has no
                    // shaping and a class of a policy nested in it has queueing
                    if (ruleSet.contains(Rule.REQUIRE_QUEUEING_OR_SHAPING_FOR_PARENT_OF_QUEUEING_FOR_HQF)) {
                        // The check applies only when this class has no shaping of its own.
                        // Queueing in any class of any policy nested under this mapping then
                        // blocks removal.
                        if (config.getShaping(mapping) == null) {
                            for (Nesting nesting : config.getNestingsForMapping(mapping)) {
                                List<Mapping> mappings =
                                    config.getMappingsForPolicy(nesting.getChildPolicyName());
                                for (Mapping nestedMapping : mappings) {
                                    if (!config.getQueueings(nestedMapping).isEmpty()) {
                                        return AnnotatedBoolean.getFalse(new InvalidChangeException("can't remove queueing when nested class has queueing"));
                                    }
                                }
                            }
                        }
                    }
                    // On HQF devices, removal passes when the rule is absent or no nested class
                    // has queueing.
                    return AnnotatedBoolean.getTrue();
                } else {
                    // no further checks for non-HQF devices
                    return AnnotatedBoolean.getTrue();
                }
            }

            // A class that already has a drop action cannot also get queueing.
            if (drop != null
                && queueing != null
                && ruleSet.contains(Rule.PROHIBIT_DROP_AND_FEATURE_ACTIONS_TOGETHER)
            ) {
                return AnnotatedBoolean.getFalse(new InvalidChangeException("can't set queueing with drop"));
            }

            if (randomDetect != null
                && queueing == null
            ) {
                boolean hqfSupported = config.getDeviceCapabilities() != null
                    && config.getDeviceCapabilities().isHqfSupported();

                // The default class is recognised only by the literal name "class-default".
                if ("class-default".equals(mapping.getClassName())) {
                    if (ruleSet.contains(Rule.REQUIRE_FAIR_OR_CLASS_BASED_QUEUEING_ON_DEFAULT_CLASS_WITH_RANDOM_DETECT)
                        && !hqfSupported
                    ) {
                        return AnnotatedBoolean.getFalse(new InvalidChangeException("can't remove queueing when WRED is applied"));
                    }
                } else {
                    if (ruleSet.contains(Rule.REQUIRE_CLASS_BASED_QUEUEING_ON_NON_DEFAULT_CLASS_WITH_RANDOM_DETECT)
                        && !hqfSupported
                    ) {
                        return AnnotatedBoolean.getFalse(new InvalidChangeException("can't remove queueing when WRED is applied"));
                    }
                }
            }

            if (ruleSet.contains(Rule.PROHIBIT_ADDING_UNKNOWN_ELEMENTS)
                && queueing.isHasUnknownElement()
            ) {
                return AnnotatedBoolean.getFalse(new InvalidChangeException("can't set queueing with unknown elements"));
            }

            if (ruleSet.contains(Rule.REQUIRE_VALID_QUEUEING)) {
                if (!isValidQueueing(queueing)) {
                    return AnnotatedBoolean.getFalse(new InvalidChangeException("can't set invalid queueing"));
                }
            }

            // Priority queueing is rejected on a class that already has shaping. Other queueing
            // types pass this check.
            if (ruleSet.contains(Rule.PROHIBIT_SHAPING_AND_PRIORITY_QUEUEING_TOGETHER)
                && queueing instanceof PriorityQueueing
                && config.getShaping(mapping) != null
            ) {
                return AnnotatedBoolean.getFalse(new InvalidChangeException("can't set queueing on a mapping which already contains shaping"));
            }

            // Fair queueing is limited to class-default unless the device supports HQF. Missing
            // device capabilities count as no HQF support.
            if (ruleSet.contains(Rule.RESTRICT_FAIR_QUEUEING_TO_DEFAULT_CLASS)
                && (config.getDeviceCapabilities() == null || !config.getDeviceCapabilities().isHqfSupported())
                && queueing instanceof FairQueueing
                && ! mapping.getClassName().equals("class-default")
            ) {
                return AnnotatedBoolean.getFalse(new InvalidChangeException("can't set fair queueing on a mapping other than the default mapping"));
            }

            if (queueing != null
                && ruleSet.contains(Rule.PROHIBIT_QUEUEING_ON_INBOUND_SERVICE_POLICY)
            ) {
                // One inbound service policy using this policy is enough to reject queueing.
                for (ServicePolicy<?> sp : servicePolicies) {
                    if (sp.getInterfaceDirection().equals(InterfaceDirection.INPUT)) {
                        return AnnotatedBoolean.getFalse(new InvalidChangeException("can't set queueing on an inbound service policy"));
                    }
                }
            }

            // class-based queueings of the other classes in the policy must agree on rate unit and user-defined offset
            if ((ruleSet.contains(Rule.REQUIRE_SAME_CLASS_BASED_QUEUEING_RATE_UNIT)
                    || ruleSet.contains(Rule.REQUIRE_SAME_USER_DEFINED_OFFSET))
                && queueing instanceof ClassBasedQueueing
            ) {
                // Compares against class-based queueings in every other class of the same policy.
                // The edited mapping is excluded, so replacing its own queueing never conflicts
                // with itself.
                for (Mapping otherMapping : config.getMappingsForPolicy(mapping.getPolicyName())) {
                    if (!mapping.equals(otherMapping)) {
                        for (Queueing otherQueueing : config.getQueueings(otherMapping)) {
                            if (otherQueueing instanceof ClassBasedQueueing) {
                                if (ruleSet.contains(Rule.REQUIRE_SAME_CLASS_BASED_QUEUEING_RATE_UNIT)
                                    && !((ClassBasedQueueing)queueing).getRateUnit()
                                            .equals(((ClassBasedQueueing)otherQueueing).getRateUnit())
                                ) {
                                    return AnnotatedBoolean.getFalse(new InvalidChangeException("can't set class-based queueing whose rate unit doesn't match existing class-based queueings"));
                                }

                                if (ruleSet.contains(Rule.REQUIRE_SAME_USER_DEFINED_OFFSET)) {
                                    Integer userDefinedOffset = ((ClassBasedQueueing) queueing).getUserDefinedOffset();
                                    Integer otherUserDefinedOffset = ((ClassBasedQueueing) otherQueueing).getUserDefinedOffset();
                                    // Offsets are compared only when both sides set one, so a null
                                    // offset on either side passes.
                                    if (userDefinedOffset != null
                                        && otherUserDefinedOffset != null
                                        && !userDefinedOffset.equals(otherUserDefinedOffset)
                                    ) {
                                        return AnnotatedBoolean.getFalse(new InvalidChangeException("can't set user-defined offset that differs from other offset settings"));
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Fires only when the mapping already has queueing, so a first queueing on a class
            // passes this check and the tunnel and loopback checks below. Every interface named by
            // the service policy must resolve through getInterface.
            if (ruleSet.contains(Rule.PROHIBIT_QUEUEING_ON_SUBINTERFACE_SERVICE_POLICY)
                && !config.getQueueings(mapping).isEmpty()
                && queueing != null
                && config.isPolicyServicePolicy(policyName)
            ) {
                // check out all service policies for this policy
                for (ServicePolicy<?> sp : config.getServicePolicies()) {
                    if (sp.getPolicyName().equals(policyName)) {
                        for (String interfaceName : getInterfaceNamesForServicePolicy(config, sp)) {
                            if (config.getInterface(interfaceName).isSubinterface()) {
                                return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add queueing to subinterface service policy"));
                            }
                        }
                    }
                }
            }

            if (ruleSet.contains(Rule.PROHIBIT_QUEUEING_ON_TUNNEL_SERVICE_POLICY)
                    && ! config.getQueueings(mapping).isEmpty()
                    && queueing != null
                    && config.isPolicyServicePolicy(policyName)) {

                for (ServicePolicy<?> sp : config.getServicePolicies()) {
                    if (sp.getPolicyName().equals(policyName)) {
                        for (String interfaceName : getInterfaceNamesForServicePolicy(config, sp)) {
                            if (config.getInterface(interfaceName).isTunnel()) {
                                return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add queueing to tunnel interface service policy"));
                            }
                        }
                    }
                }
            }

            if (ruleSet.contains(Rule.PROHIBIT_QUEUEING_ON_LOOPBACK_SERVICE_POLICY)
                    && ! config.getQueueings(mapping).isEmpty()
                    && queueing != null
                    && config.isPolicyServicePolicy(policyName)
            ) {
                for (ServicePolicy<?> sp : config.getServicePolicies()) {
                    if (sp.getPolicyName().equals(policyName)) {
                        for (String interfaceName : getInterfaceNamesForServicePolicy(config, sp)) {
                            if (config.getInterface(interfaceName).isLoopback()) {
                                return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add queueing to loopback service policy"));
                            }
                        }
                    }
                }
            }

            if (ruleSet.contains(Rule.REQUIRE_SHAPING_IN_ANCESTOR_OF_NESTED_POLICY_WITH_QUEUEING)) {
                // Applies only when queueing is added to a class without queueing in a policy that
                // is nested as a child. Shaping on any single ancestor mapping is enough.
                if (config.getQueueings(mapping).isEmpty() // adding queueing
                    && queueing != null
                    && !config.getNestingsForChild(policyName).isEmpty()
                ) {
                    boolean ancestorMappingHasShaping = false;
                    for (Mapping ancestorMapping : config.getNestedAncestorMappingsForPolicy(policyName)) {
                        if (config.getShaping(ancestorMapping) != null) {
                            ancestorMappingHasShaping = true;
                            break;
                        }
                    }
                    if (!ancestorMappingHasShaping) {
                        return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add queueing to nested policy without shaping in ancestor policy"));
                    }
                }
            }

            // reject changes that would over-allocate percent, percent remaining or shaped bandwidth in the policy
            if (ruleSet.contains(Rule.ENFORCE_MAX_PERCENT_BANDWIDTH)
                || ruleSet.contains(Rule.ENFORCE_MAX_SHAPED_BANDWIDTH)
            ) {
                // Net bandwidth change of this edit. Old rates of the mapping's current queueings
                // are subtracted, so replacing 20 percent with 30 percent gives deltaPercent 10,
                // and replacing 30 with 20 gives -10. A change that only lowers every rate skips
                // all bandwidth checks below.
                long queueingKbps = QueueingUtils.getKbpsRate(queueing);
                long queueingPercent = QueueingUtils.getPercentRate(queueing);
                long queueingPercentRemaining = QueueingUtils.getPercentRemainingRate(queueing);

                long deltaKbps = queueingKbps;
                long deltaPercent= queueingPercent;
                long deltaPercentRemaining = queueingPercentRemaining;
                // if changing previously allocated queueing, subtract previous allocation (0 for adding queueings)
                for (Queueing q : config.getQueueings(mapping)) {
                    deltaKbps -= QueueingUtils.getKbpsRate(q);
                    deltaPercent -= QueueingUtils.getPercentRate(q);
                    deltaPercentRemaining -= QueueingUtils.getPercentRemainingRate(q);
                }

                if (deltaKbps > 0 || deltaPercent > 0 || deltaPercentRemaining > 0) {
                    List<Mapping> mappings = config.getMappingsForPolicy(mapping.getPolicyName());

                    if (ruleSet.contains(Rule.ENFORCE_MAX_PERCENT_BANDWIDTH)
                        && deltaPercent > 0) {
                        long percent = QueueingUtils.getPercentRates(config, mappings);
                        // Only a change that moves the policy from at most 100 to over 100 is
                        // rejected. The total already includes this mapping's old rate, so sum
                        // plus delta is the new total. With others at 60 and this class at 20
                        // (total 80), setting 30 gives 80 + 10 = 90 and passes. A policy already
                        // above 100 is not rejected here.
                        if (percent <= 100 && percent + deltaPercent > 100) {
                            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't set queueing: percent allocated bandwidth would exceed 100"));
                        }
                    }

                    if (ruleSet.contains(Rule.ENFORCE_MAX_SHAPED_BANDWIDTH)
                        && (deltaKbps > 0 || deltaPercent > 0)) {
                        // Checked only against nestings where this policy is the child and the
                        // parent class has shaping.
                        for (Nesting nesting : config.getNestingsForChild(policyName)) {
                            String parentPolicyName = nesting.getParentPolicyName();
                            // only nestings whose parent class has shaping are checked
                            Shaping shaping;
                            if ((shaping = config.getShaping(nesting.getMapping())) != null) {
                                // some policies may not have applied service policies
                                List<ServicePolicy<?>> parentServicePolicies = config.getServicePoliciesForPolicy(parentPolicyName);
                                // A parent policy that is not applied to any interface has no
                                // interface speed to compare against, so it is skipped.
                                if (!parentServicePolicies.isEmpty()) {
                                    // Policy totals do not depend on the interface, so they are
                                    // computed once per nesting.
                                    long kbpsRates = QueueingUtils.getKbpsRates(config, mappings);
                                    long percentRates = QueueingUtils.getPercentRates(config, mappings);

                                    for (ServicePolicy<?> sp : parentServicePolicies) {
                                        for (String interfaceName : getInterfaceNamesForServicePolicy(config, sp)) {
                                            Interface intf = config.getInterface(interfaceName);
                                            // Interface speed is taken as kbps and scaled to bps,
                                            // so 100000 becomes 100,000,000.
                                            long interfaceBps = intf.getSpeed() * 1000L;
                                            long shapedBps;
                                            switch (shaping.getRateUnit()) {
                                            case BPS:
                                                shapedBps = shaping.getRate();
                                                break;
                                            case PERCENT:
                                                // A 50 percent shaping on 100,000,000 bps gives
                                                // 50,000,000. Any other rate unit throws rather than
                                                // returning a false result.
                                                shapedBps = (interfaceBps * shaping.getRate()) / 100;
                                                break;
                                            default:
                                                throw new RuntimeException("unsupported shaping rate unit: "
                                                                           + shaping.getRateUnit());
                                            }

                                            // queueing percent is counted as percent of interface speed (not shaped speed)
                                            long ratesBps = kbpsRates * 1000 + (percentRates * interfaceBps) / 100;

                                            long deltaRatesBps = deltaKbps * 1000 + (deltaPercent * interfaceBps) / 100;

                                            // Same crossing rule as the percent check: reject only
                                            // when this change pushes the total from at or under
                                            // the shaped rate to over it. Each interface of each
                                            // parent service policy is checked, and one failing
                                            // interface rejects the change.
                                            if (ratesBps <= shapedBps && ratesBps + deltaRatesBps > shapedBps) {
                                                return AnnotatedBoolean.getFalse(new InvalidChangeException("can't set queueing: allocated bandwidth would exceed shaped bandwidth on one or more interfaces"));
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Percent-remaining is totalled separately from plain percent, with the same
                    // rule of rejecting only a crossing above 100.
                    if (ruleSet.contains(Rule.ENFORCE_MAX_PERCENT_BANDWIDTH) && deltaPercentRemaining > 0) {
                        // the percent remaining allocated in the policy must not exceed 100
                        long percentRemaining = QueueingUtils.getPercentRemainingRates(config, mappings);
                        if (percentRemaining <= 100 && percentRemaining + deltaPercentRemaining > 100) {
                            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't set queueing: allocated percent of remaining bandwidth would exceed 100"));
                        }
                    }
                }
            }

            if (config.getDeviceCapabilities() != null
                && config.getDeviceCapabilities().isHqfSupported()
            ) {
                if (queueing != null) {
                    // The inner loop runs only for ancestors that have queueing. An ancestor with
                    // no queueing is never checked for shaping here.
                    for (Mapping ancestorMapping : config.getNestedAncestorMappingsForPolicy(policyName)) {
                        Shaping parentShaping = config.getShaping(ancestorMapping);
                        for (Queueing parentQueueing : config.getQueueings(ancestorMapping)) {
                            if (parentShaping == null) {
                                if (ruleSet.contains(Rule.REQUIRE_QUEUEING_OR_SHAPING_FOR_PARENT_OF_QUEUEING_FOR_HQF)) {
                                    return AnnotatedBoolean.getFalse(new InvalidChangeException("cannot set queueing: parent of nested policy does not have queueing"));
                                } else {
                                    // Without the rule, a queueing under an unshaped ancestor
                                    // skips the remaining parent checks for that queueing.
                                    continue;
                                }
                            }

                            if (ruleSet.contains(Rule.PROHIBIT_QUEUEING_UNDER_PRIORITY_QUEUEING_FOR_HQF)
                                && parentQueueing instanceof PriorityQueueing
                            ) {
                                return AnnotatedBoolean.getFalse(new InvalidChangeException("cannot set queueing: parent of nested policy has priority queueing"));
                            }

                            // Only class-based and priority queueing carry a rate unit here. Other
                            // queueing types, such as fair queueing, never count as kbps or
                            // percent.
                            boolean childIsKbpsOrPercent = false;

                            if (queueing instanceof ClassBasedQueueing) {
                                ClassBasedQueueing.RateUnit unit =
                                        ((ClassBasedQueueing)queueing).getRateUnit();
                                childIsKbpsOrPercent =
                                    unit == ClassBasedQueueing.RateUnit.KBPS ||
                                    unit == ClassBasedQueueing.RateUnit.PERCENT;
                            } else if (queueing instanceof PriorityQueueing) {
                                PriorityQueueing.RateUnit unit =
                                        ((PriorityQueueing)queueing).getRateUnit();
                                childIsKbpsOrPercent =
                                    unit == PriorityQueueing.RateUnit.KBPS ||
                                    unit == PriorityQueueing.RateUnit.PERCENT;
                            }

                            if (ruleSet.contains(Rule.PROHIBIT_PERCENT_OR_KBPS_QUEUEING_UNDER_PERCENT_REMAINING_FOR_HQF)
                                && childIsKbpsOrPercent
                                && parentQueueing instanceof ClassBasedQueueing
                                && ((ClassBasedQueueing)parentQueueing).getRateUnit() ==
                                    ClassBasedQueueing.RateUnit.PERCENT_REMAINING
                            ) {
                                return AnnotatedBoolean.getFalse(new InvalidChangeException("cannot set queueing: nested policy has Kbps or priority rate queueing but parent policy has percent remaining rate queueing"));
                            }
                        }
                    }

                    if (ruleSet.contains(Rule.ENFORCE_MAX_NON_DEFAULT_CLASS_99PCT_BANDWIDTH)) {
                        // check queueing of policy for which queueing will be added (not any nested or parent policy)
                        List<Mapping> mappings = config.getMappingsForPolicy(policyName);
                        // Sums the non-default-class percent rates of this policy as currently
                        // configured, without the new queueing. A total of 100 or more is
                        // rejected, so 99 is the largest accepted value; 60 + 40 = 100 fails.
                        long nonDefaultClassQueueingRate =
                            QueueingUtils.getCbqNonDefaultClassPercentRates(config, mappings) +
                            QueueingUtils.getPqNonDefaultClassPercentRates(config, mappings);
                        if (nonDefaultClassQueueingRate >= 100) {
                            return AnnotatedBoolean.getFalse(new InvalidChangeException("cannot set queueing: sum of bandwidth for non-default class queueing exceeds 99%"));
                        }
                    }
                } else {
                    // removing queueing
                    if (config.getShaping(mapping) == null) {
                        // It is impossible to remove queueing from a class
                        // when the class has no shaping and a child class has
                        // queueing or shaping.
                        if (ruleSet.contains(Rule.REQUIRE_QUEUEING_OR_SHAPING_FOR_PARENT_OF_QUEUEING_FOR_HQF)) {
                            for (Nesting nesting : config.getNestingsForMapping(mapping)) {
                                for (Mapping childMapping : config.getMappingsForPolicy(nesting.getChildPolicyName())) {
                                    if (! config.getQueueings(childMapping).isEmpty() ||
                                        config.getShaping(childMapping) != null) {
                                        return AnnotatedBoolean.getFalse(new InvalidChangeException("cannot remove queueing: nested policy has queueing or shaping applied but this policy has no queueing or shaping applied"));
                                    }
                                }
                            }
                        }
                    }
                }

                // Runs on every HQF add that reaches this point, whatever the earlier results
                // were.
                if (ruleSet.contains(Rule.REQUIRE_SUFFICENT_BW_FOR_NESTED_QUEUEINGS_FOR_HQF)
                    && !checkSufficientBandwidthAllocationForNestedPolicy(config, policyName)
                ) {
                    return AnnotatedBoolean.getFalse(new InvalidChangeException("can't apply service policy because policy or nested policy has insufficient bandwidth for queueing"));
                }

                if (ruleSet.contains(Rule.REQUIRE_VALID_KBPS_RATE_FOR_PERCENT_QUEUING_FOR_HQF)
                    && !checkValidKbpsForPercentForNestedPolicy(config, policyName)
                ) {
                    return AnnotatedBoolean.getFalse(new InvalidChangeException("can't apply service policy because percent rate queueing converts to an invalid kbps rate"));
                }
            }

            return AnnotatedBoolean.getTrue();
        }
    }

}
