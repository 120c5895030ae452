package com.melritix.lanet.commons.core.deviceconfig.model.validate;

import com.melritix.commons.lang.AnnotatedBoolean;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.QueueingUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOpFactory;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddFlowTopTalkersMatchOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddMappingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddNestingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.InsertMappingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.MoveMappingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveFlowTopTalkersOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveMappingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ClassBasedQueueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.CosMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Drop;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MatchStatement;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Nesting;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PriorityQueueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Queueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ServicePolicy;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Shaping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.UnknownFlowTopTalkersMatch;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Each rule in the set switches on one group of checks, and rules not in the set are skipped. A
 * failed check returns false carrying an InvalidChangeException that describes the first violation
 * found.
 */
public class RuleBasedValidator implements EntityValidator, ChangeValidator, ConfigValidator {
    private static final ChangeOpFactory opFactory = ChangeOpFactory.getInstance();

    private final Set<Rule> ruleSet;

    /**
     * The checks read ruleSet from the enclosing validator, so this class has no rules of its own.
     */
    private class RuleBasedChangeValidator extends AbstractContextChangeValidator  {

        @Override
        protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, RemoveFlowTopTalkersOp change, Context context) {
            // Any existing flow-top-talkers match blocks removal, whichever instance it refers to.
            if (ruleSet.contains(Rule.REQUIRE_FLOW_TOP_TALKERS_FOR_MATCH) && model.getFlowTopTalkersMatches().size() != 0 ) {
                return AnnotatedBoolean.getFalse(new InvalidChangeException("can't remove flow-top-talkers instance because a match statement refers to it"));
            }
            return AnnotatedBoolean.getTrue();
        }

        @Override
        protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, AddFlowTopTalkersMatchOp change, Context context) {
            if (ruleSet.contains(Rule.REQUIRE_VALID_FLOW_TOP_TALKERS) && !model.hasIpFlowTopTalkers()) {
                return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add flow-top-talkers matches without valid instance of"
                        + "flow-top-talkers"));
            }
            if (ruleSet.contains(Rule.PROHIBIT_ADDING_UNKNOWN_ELEMENTS)) {
                // Unknown flow-top-talkers matches are refused only when this rule is in the set;
                // otherwise they are accepted.
                if (change.getMatch() instanceof UnknownFlowTopTalkersMatch) {
                    return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add unknown flow-top-talkers match statements"));
                }
            }
            return AnnotatedBoolean.getTrue();
        }


        @Override
        protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, AddMappingOp change, Context context) {
            final Mapping mapping = change.getMapping();
            final String policyName = mapping.getPolicyName();
            final String className = mapping.getClassName();
            final int count = model.getMappingCountForPolicy(policyName);

            // The default mapping of the same policy is built only so it can be compared by equals
            // and looked up by index.
            final Mapping defaultMapping = new Mapping(policyName, "class-default");
            if (ruleSet.contains(Rule.REQUIRE_DEFAULT_CLASS_MAPPING_LAST)) {
                if (!mapping.equals(defaultMapping) && model.hasMapping(defaultMapping)) {
                    // An add is judged as if the mapping lands at index count, so it is refused
                    // only when class-default currently sits last, at count-1. Adding
                    // class-default itself is never blocked here.
                    if (model.indexOfMapping(defaultMapping) == count-1) {
                        return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add mapping after default mapping"));
                    }
                }
            }

            // Any COS match in the mapped class, together with any non-subinterface interface on a
            // service policy of an ancestor policy, rejects the add.
            if (ruleSet.contains(Rule.PROHIBIT_COS_MATCH_ON_OR_BELOW_NON_SUBINTERFACE_SERVICE_POLICY)) {
                // search for COS match statements in mapping's class
                boolean hasCosMatch = false;
                for (MatchStatement match : model.getMatchStatements(className)) {
                    if (match instanceof CosMatch) {
                        hasCosMatch = true;
                        break;
                    }
                }

                if (hasCosMatch) {
                    // for all service-policies in all ancestor policies, check that their interfaces are subinterfaces
                    for (String ancPolicyName : model.getNestedAncestorPoliciesForPolicy(policyName)) {
                        for (ServicePolicy<?> sp : model.getServicePoliciesForPolicy(ancPolicyName)) {
                            for (String interfaceName : getInterfaceNamesForServicePolicy(model, sp)) {
                                if (!model.getInterface(interfaceName).isSubinterface()) {
                                    return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add mapping: would join a non-subinterface service policy to a COS match statement"));
                                }
                            }
                        }
                    }
                }
            }

            return AnnotatedBoolean.getTrue();
        }

        @Override
        protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, InsertMappingOp change, Context context) {
            final Mapping mapping = change.getMapping();
            final String policyName = mapping.getPolicyName();
            final String className = mapping.getClassName();
            final int index = change.getIndex();
            final int count = model.getMappingCountForPolicy(policyName);

            final Mapping defaultMapping = new Mapping(policyName, "class-default");
            if (ruleSet.contains(Rule.REQUIRE_DEFAULT_CLASS_MAPPING_LAST)) {
                if (mapping.equals(defaultMapping)) {
                    // Insert positions run from 0 to count, so the end of the list is index count.
                    // Any other index would leave a mapping after class-default.
                    if (index != count) {
                        return AnnotatedBoolean.getFalse(new InvalidChangeException("can't insert default mapping to a position other than last"));
                    }
                }
                else {
                    if (index == count && model.hasMapping(defaultMapping)) {
                        if (model.indexOfMapping(defaultMapping) == count-1) {
                            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't insert mapping after default mapping"));
                        }
                    }
                }
            }

            // This is the same COS and subinterface test as for an added mapping, applied to an
            // inserted one.
            if (ruleSet.contains(Rule.PROHIBIT_COS_MATCH_ON_OR_BELOW_NON_SUBINTERFACE_SERVICE_POLICY)) {
                // search for COS match statements in mapping's class
                boolean hasCosMatch = false;
                for (MatchStatement match : model.getMatchStatements(className)) {
                    if (match instanceof CosMatch) {
                        hasCosMatch = true;
                        break;
                    }
                }

                if (hasCosMatch) {
                    // for all service-policies in all ancestor policies, check that their interfaces are subinterfaces
                    for (String ancPolicyName : model.getNestedAncestorPoliciesForPolicy(policyName)) {
                        for (ServicePolicy<?> sp : model.getServicePoliciesForPolicy(ancPolicyName)) {
                            for (String interfaceName : getInterfaceNamesForServicePolicy(model, sp)) {
                                if (!model.getInterface(interfaceName).isSubinterface()) {
                                    return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add mapping: would join a non-subinterface service policy to a COS match statement"));
                                }
                            }
                        }
                    }
                }
            }

            return AnnotatedBoolean.getTrue();
        }

        @Override
        protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, MoveMappingOp change, Context context) {
            final Mapping mapping = change.getMapping();
            final String policyName = mapping.getPolicyName();
            final int index = change.getIndex();
            final int count = model.getMappingCountForPolicy(policyName);

            final Mapping defaultMapping = new Mapping(policyName, "class-default");
            if (ruleSet.contains(Rule.REQUIRE_DEFAULT_CLASS_MAPPING_LAST)) {
                if (mapping.equals(defaultMapping)) {
                    // A move targets a position among the existing mappings, so the last position
                    // is count-1, not count as for insert.
                    if (index != count-1) {
                        return AnnotatedBoolean.getFalse(new InvalidChangeException("can't move default mapping to a position other than last"));
                    }
                }
                else {
                    // A non-default mapping moved to the last slot would land after class-default
                    // when class-default is currently last.
                    if (index == count - 1 && model.hasMapping(defaultMapping)) {
                        if (model.indexOfMapping(defaultMapping) == count-1) {
                            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't move mapping to after default mapping"));
                        }
                    }
                }
            }

            return AnnotatedBoolean.getTrue();
        }

        @Override
        protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, RemoveMappingOp change, Context context) {
            final Mapping mapping = change.getMapping();
            if (ruleSet.contains(Rule.REQUIRE_DEFAULT_CLASS_MAPPING)
                    && mapping.getClassName().equals("class-default")
                    && !opFactory.makeRemovePolicyOp(mapping.getPolicyName()).equals(getNextSimpleChange(context))) {
                return AnnotatedBoolean.getFalse(new InvalidChangeException("can't remove default mapping without subsequently removing its policy"));
            }

            return AnnotatedBoolean.getTrue();
        }

        @Override
        protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, AddNestingOp change, Context context) {
            final Nesting nesting = change.getNesting();
            final Drop drop = model.getDrop(nesting.getMapping());

            // A nesting that already exists is reported valid before any rule runs, so re-adding
            // it never fails. The drop lookup above is only used further down.
            if (model.hasNesting(nesting)) {
                return AnnotatedBoolean.getTrue();
            }

            if (ruleSet.contains(Rule.LIMIT_ONE_NESTING_PER_MAPPING)) {
                int number = model.getNestingCountForMapping(nesting.getMapping());
                if (number>0) {
                    return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add nesting to a mapping which already contains a nesting"));
                }
            }

            // The drop is looked up before the early return but is only tested here, after the
            // one-nesting-per-mapping rule.
            if (drop!=null && ruleSet.contains(Rule.PROHIBIT_CHILD_POLICY_ON_CLASS_WITH_DROP)) {
                return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add nesting to a mapping which already contains a drop action"));
            }

            if (ruleSet.contains(Rule.CANNOT_ADD_CHILD_POLICY_TO_PARENT_POLICY_OF_DIFFERENT_TYPE)) {
                if (model.getPolicy(nesting.getChildPolicyName()).getType() != model.getPolicy(nesting.getParentPolicyName()).getType()) {
                    return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add nesting where the parent and child policies are different types"));
                }
            }

            if (ruleSet.contains(Rule.LIMIT_NESTING_TO_THREE_LEVELS)) {
                //ensure that we don't have more than three levels of nested policies
                int levelsAbove = model.getNestingLevelsAbovePolicy(nesting.getParentPolicyName());
                int levelsBelow = model.getNestingLevelsBelowPolicy(nesting.getChildPolicyName());

                // The new nesting itself joins two levels, parent and child, so at most one more
                // level may sit above the parent or below the child. With 1 above and 0 below
                // there are three levels, which is allowed. With 1 above and 1 below there would
                // be four, which is refused.
                if (levelsAbove + levelsBelow > 1) {
                    return AnnotatedBoolean.getFalse(new InvalidChangeException("Can't add nesting which causes nested policies to exceed three levels"));
                }
            }

            // When device capabilities are null, HQF is treated as unsupported, so this rule
            // applies.
            if (ruleSet.contains(Rule.PROHIBIT_SHAPING_ON_POLICIES_BELOW_SERVICE_POLICY)) {
                // only applies when the hierarchical queueing framework is not supported
                if (model.getDeviceCapabilities() == null || !model.getDeviceCapabilities().isHqfSupported()) {
                    // we will check service-policies to the PARENT of the nested change
                    boolean ancestorServicePolicy = false;
                    // Only service policies above the parent count here; the child's own subtree
                    // is what gets searched for shaping below.
                    for (String ancPolicyName : model.getNestedAncestorPoliciesForPolicy(nesting.getParentPolicyName())) {
                        if (model.isPolicyServicePolicy(ancPolicyName)) {
                            ancestorServicePolicy = true;
                            break;
                        }
                    }

                    if (ancestorServicePolicy) {
                        // check descendant policies of CHILD policy
                        for (String descendant : model.getNestedDescendantPoliciesForPolicy(nesting.getChildPolicyName())) {
                            for (Mapping mapping : model.getMappingsForPolicy(descendant)) {
                                if (model.getShaping(mapping) != null) {
                                    return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add nesting: would join a service policy to a descendant policy with shaping"));
                                }
                            }
                        }
                    }
                }
            }

            if (ruleSet.contains(Rule.PROHIBIT_COS_MATCH_ON_OR_BELOW_NON_SUBINTERFACE_SERVICE_POLICY)) {
                // check service-policies to the PARENT of the nested change
                boolean ancestorNonSubinterfaceServicePolicy = false;
                // The first non-subinterface interface found on any service policy of any ancestor
                // ends all three loops. One such interface is enough to forbid COS matches below.
                for (String ancPolicyName : model.getNestedAncestorPoliciesForPolicy(nesting.getParentPolicyName())) {
                    for (ServicePolicy<?> sp : model.getServicePoliciesForPolicy(ancPolicyName)) {
                        // check its interfaces
                        for (String interfaceName : getInterfaceNamesForServicePolicy(model, sp)) {
                            if (!model.getInterface(interfaceName).isSubinterface()) {
                                ancestorNonSubinterfaceServicePolicy = true;
                                break;
                            }
                        }
                        if (ancestorNonSubinterfaceServicePolicy) {
                            break;
                        }
                    }
                    if (ancestorNonSubinterfaceServicePolicy) {
                        break;
                    }
                }

                if (ancestorNonSubinterfaceServicePolicy) {
                    Set<String> classNames = new HashSet<String>();

                    // check descendant policies of CHILD policy
                    for (String descPolicyName : model.getNestedDescendantPoliciesForPolicy(nesting.getChildPolicyName())) {
                        for (Mapping mapping : model.getMappingsForPolicy(descPolicyName)) {
                            // add returns false for a class already seen, so a class mapped into
                            // several descendant policies has its match statements scanned only
                            // once.
                            if (classNames.add(mapping.getClassName())) {
                                // check if class contains a COS match
                                for (MatchStatement match : model.getMatchStatements(mapping.getClassName())) {
                                    if (match instanceof CosMatch) {
                                        return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add nesting: would join a non-subinterface service policy to a COS match statement"));
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // check bandwidth allocations for shaping
            Shaping shaping;
            // shaping is assigned only when the first two conditions hold, because &&
            // short-circuits. The switch below relies on that, since it runs only inside this
            // branch.
            if (ruleSet.contains(Rule.ENFORCE_MAX_SHAPED_BANDWIDTH)
                    && model.isPolicyServicePolicy(nesting.getParentPolicyName())   //if the parent is a service policy
                    &&  (shaping = model.getShaping(nesting.getMapping())) != null) {   //and the nesting's mapping has shaping

                // get list of all mappings in nested policy
                List<Mapping> nestedMappings = model.getMappingsForPolicy(nesting.getChildPolicyName());
                // Tally CBQ and PQ bitrates in percentages and Kbps separately
                long cbqPercentRates = QueueingUtils.getCbqPercentRates(model, nestedMappings);
                long pqPercentRates = QueueingUtils.getPqPercentRates(model, nestedMappings);
                long cbqKbpsRates = QueueingUtils.getCbqKbpsRates(model, nestedMappings);
                long pqKbpsRates = QueueingUtils.getPqKbpsRates(model, nestedMappings);

                // ensure that the sum of queueing+priority rates doesn't exceed that of the matching service-policy
                // check all interfaces in the parent policy's service policy (should only be one, but who knows)
                for (String interfaceName : model.getServicePolicyInterfaceNamesForPolicy(nesting.getParentPolicyName())) {
                    // convert interface speed to bps
                    long interfaceBps = model.getInterface(interfaceName).getSpeed() * 1000L;

                    long shapedBps;
                    // if mapping has shaping, use its bitrate
                    switch (shaping.getRateUnit()) {
                        case BPS:
                            shapedBps = shaping.getRate();
                            break;
                        case PERCENT:
                            // The multiply comes before the divide so integer division does not
                            // truncate. An interface speed of 10,000 (scaled by 1000 to 10,000,000
                            // bps) at 25% gives 2,500,000 bps.
                            long rate_percent = shaping.getRate();
                            // convert percentage to bps
                            shapedBps = (interfaceBps * rate_percent /100);
                            break;
                        default:
                            // An unknown shaping unit throws instead of returning false, so the
                            // caller gets an exception rather than a rejected change.
                            throw new RuntimeException("unsupported shaping rate unit: " + shaping.getRateUnit());
                    }

                    // Kbps totals are scaled by 1000 to bps, and percent totals are taken from the
                    // shaped rate, not the interface rate. For example, CBQ 200 Kbps plus PQ 100
                    // Kbps gives 300,000 bps. CBQ 20% plus PQ 10% of a 1,000,000 bps shape gives
                    // another 300,000 bps. The 600,000 bps total is within the shape, so the check
                    // passes.
                    long queueingBps = ((cbqKbpsRates + pqKbpsRates) * 1000) + ((cbqPercentRates + pqPercentRates)*shapedBps /100);

                    // Each interface of the parent's service policy is checked on its own, and the
                    // first one whose shaped rate is exceeded rejects the change.
                    if (queueingBps > shapedBps) {
                        return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add nested policy to a service policy with shaping, because the nested policy's allocated bandwidth exceeds the shaped bandwidth"));
                    }
                }
            }

            //check mappings in child policy if they cause an invalid configuration with HQF
            if (model.getDeviceCapabilities() != null && model.getDeviceCapabilities().isHqfSupported()) {
                // Every mapping of the nesting's class is checked against the queueing and shaping
                // of the parent mapping.
                final List<Mapping> childMappings = model.getMappingsForClass(nesting.getClassName());
                for (Mapping mapping : childMappings) {
                    Shaping childShaping = model.getShaping(mapping);
                    for (Queueing childQueueing : model.getQueueings(mapping)) {
                        // Queueing types other than CBQ or PQ stay false, so the percent-remaining
                        // rule below never fires for them.
                        boolean childQueueingIsKbpsOrPercent = false;
                        if (childQueueing instanceof ClassBasedQueueing) {
                            ClassBasedQueueing.RateUnit unit = ((ClassBasedQueueing)childQueueing).getRateUnit();
                            childQueueingIsKbpsOrPercent = (unit == ClassBasedQueueing.RateUnit.KBPS || unit == ClassBasedQueueing.RateUnit.PERCENT);
                        } else if (childQueueing instanceof PriorityQueueing) {
                            PriorityQueueing.RateUnit unit = ((PriorityQueueing)childQueueing).getRateUnit();
                            childQueueingIsKbpsOrPercent = (unit == PriorityQueueing.RateUnit.KBPS || unit == PriorityQueueing.RateUnit.PERCENT);
                        }
                        //Cannot nest a queueing action in policy without queueing action in parent policy
                        final Shaping ancestorShaping = model.getShaping(nesting.getMapping());
                        // This test depends only on the parent mapping, so it gives the same
                        // result for every child queueing. It rejects on the first child mapping
                        // that has any queueing.
                        if (model.getQueueings(nesting.getMapping()).isEmpty() && ancestorShaping == null) {
                            if (ruleSet.contains(Rule.REQUIRE_QUEUEING_OR_SHAPING_FOR_PARENT_OF_QUEUEING_FOR_HQF)) {
                                return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add nested policy because nested policy has queueing but parent policy has no queueing"));
                            }
                        }

                        for (Queueing ancestorQueueing : model.getQueueings(nesting.getMapping())) {
                            if (ancestorQueueing instanceof PriorityQueueing) {
                                if (ruleSet.contains(Rule.PROHIBIT_QUEUEING_UNDER_PRIORITY_QUEUEING_FOR_HQF)) {
                                    return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add nested policy because parent policy has priority queueing and nested policy has queueing"));
                                }
                            }
                            if (ancestorQueueing instanceof ClassBasedQueueing) {
                                // Only a percent-remaining parent combined with a Kbps or percent
                                // child is refused. Other CBQ units in the parent pass.
                                if (((ClassBasedQueueing)ancestorQueueing).getRateUnit() == ClassBasedQueueing.RateUnit.PERCENT_REMAINING
                                        && childQueueingIsKbpsOrPercent
                                        && ruleSet.contains(Rule.PROHIBIT_PERCENT_OR_KBPS_QUEUEING_UNDER_PERCENT_REMAINING_FOR_HQF)) {
                                    return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add nested policy because parent policy has percent remaining rate queueing and nested policy has Kbps or percent rate queueing"));
                                }
                            }
                        }
                    }
                    // Child shaping, even with no child queueing, also needs queueing or shaping
                    // on the parent mapping. This is governed by its own rule.
                    if (childShaping != null) {
                        final Shaping ancestorShaping = model.getShaping(nesting.getMapping());
                        if (model.getQueueings(nesting.getMapping()).isEmpty() && ancestorShaping == null) {
                            if (ruleSet.contains(Rule.REQUIRE_QUEUEING_OR_SHAPING_FOR_PARENT_OF_SHAPING_FOR_HQF)) {
                                return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add nested policy because nested policy has queueing but parent policy has no queueing"));
                            }
                        }
                    }
                }

                //Cannot nest a queueing action to a parent policy with insufficient BW
                //case BW in parent policy < BW in nested queueings
                if (ruleSet.contains(Rule.REQUIRE_SUFFICENT_BW_FOR_NESTED_QUEUEINGS_FOR_HQF)) {
                    // The bandwidth and kbps-conversion checks run once, after all child mappings
                    // pass, and only on devices that report HQF support.
                    if (!checkSufficientBandwidthAllocationForNestedPolicy(model, nesting.getParentPolicyName())) {
                        return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add nested policy because parent policy has service policy with insufficient bandwidth for queues in nested policy"));
                    }
                }

                //case Value in nested queueing on device must be integer
                //that is, kbps value in nested = percent from parent is correct.
                if (ruleSet.contains(Rule.REQUIRE_VALID_KBPS_RATE_FOR_PERCENT_QUEUING_FOR_HQF)) {
                    if (!checkValidKbpsForPercentForNestedPolicy(model, nesting.getParentPolicyName())) {
                        return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add nested policy because percent rate queueing converts to an invalid kbps rate"));
                    }
                }
            }

            // We've passed all of the other checks - this usage is valid.
            return AnnotatedBoolean.getTrue();
        }


    }

}
