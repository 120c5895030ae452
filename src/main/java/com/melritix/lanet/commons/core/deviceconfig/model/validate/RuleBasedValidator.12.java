package com.melritix.lanet.commons.core.deviceconfig.model.validate;

import com.melritix.commons.lang.AnnotatedBoolean;
import com.melritix.lanet.commons.core.device.CiscoOsType;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.EntityRef;
import com.melritix.lanet.commons.core.deviceconfig.model.QueueingUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddMarkingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddUnknownFeatureOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ChangeCompressionHeaderIpOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ChangeDropOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ChangePolicingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ChangeRandomDetectOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ChangeShapingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.CompressionHeaderIp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Drop;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Marking;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Nesting;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.NexusQueueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Policing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PriorityQueueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Queueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RandomDetect;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ServicePolicy;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Shaping;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RuleBasedValidator implements EntityValidator, ChangeValidator, ConfigValidator {

    /**
     * DSCP and IP precedence markings are counted together when limiting markings on one mapping.
     */
    private static final Set<Marking.Type> DSCP_IP_PRECEDENCE_MARKING_TYPES = EnumSet.of(Marking.Type.DSCP, Marking.Type.IP_PRECEDENCE);
    /**
     * Every check is gated on membership in this set, so an empty set makes every change valid.
     */
    private final Set<Rule> ruleSet;

    /**
     * Each overload returns false with the first violated rule's message and true when nothing
     * applies. Rule order decides which message is reported.
     */
    private class RuleBasedChangeValidator extends AbstractContextChangeValidator {
        
        @Override
        protected AnnotatedBoolean<InvalidChangeException> checkValidChange(final ConfigModel model, final ChangePolicingOp change, final Context context) {
            final Policing policing = change.getPolicing();
            final Mapping mapping = change.getMapping();
            final Policing oldPolicing = model.getPolicing(mapping);
            final Drop drop = model.getDrop(mapping);
            
            // Validity is checked for every non-null policing. The drop conflict applies only when
            // policing is newly added, so an existing policing next to a drop can still be edited.
            if (ruleSet.contains(Rule.REQUIRE_VALID_POLICING) && policing != null && !isValidPolicing(policing, EntityRef.forPolicing(mapping), model.getDeviceCapabilities().getOsType())) {
                return AnnotatedBoolean.getFalse(new InvalidChangeException("can't set invalid policing"));
            }
            else if (drop != null && (oldPolicing == null) && (policing != null) && ruleSet.contains(Rule.PROHIBIT_DROP_AND_FEATURE_ACTIONS_TOGETHER)) {
                // can't add policing when drop exists
                return AnnotatedBoolean.getFalse(new InvalidChangeException("can't set policing with drop"));
            }
            return AnnotatedBoolean.getTrue();
        }
        
        @Override
        protected AnnotatedBoolean<InvalidChangeException> checkValidChange(final ConfigModel model, final ChangeShapingOp change, final Context context) {
            final Mapping mapping = change.getMapping();
            final Shaping shaping = change.getShaping();
            final String policyName = mapping.getPolicyName();
            final Shaping oldShaping = model.getShaping(mapping);
            final Drop drop = model.getDrop(mapping);
            
            if (shaping != null && ruleSet.contains(Rule.PROHIBIT_ADDING_UNKNOWN_ELEMENTS) && shaping.isHasUnknownElement()) {
                return AnnotatedBoolean.getFalse(new InvalidChangeException("can't set shaping with unknown elements"));
            }
            else if (shaping != null && ruleSet.contains(Rule.REQUIRE_VALID_SHAPING) && !isValidShaping(shaping)) {
                return AnnotatedBoolean.getFalse(new InvalidChangeException("can't set invalid shaping"));
            }
            else {
                // A priority queue on the same mapping blocks any non-null shaping, including a
                // change to an existing shaping.
                for (final Queueing queueing : model.getQueueings(mapping)) {
                    if (shaping != null && queueing instanceof PriorityQueueing && ruleSet.contains(Rule.PROHIBIT_SHAPING_AND_PRIORITY_QUEUEING_TOGETHER)) {
                        // can't set shaping on mapping which already contains queueing
                        return AnnotatedBoolean.getFalse(new InvalidChangeException("can't set shaping on a mapping which already contains queueing"));
                    }
                }

                // Only adding shaping where none existed is checked. A shaping already present on
                // an inbound policy can still be changed.
                if ((oldShaping == null) && (shaping != null) && ruleSet.contains(Rule.PROHIBIT_SHAPING_ON_INBOUND_SERVICE_POLICY)) {
                    // can't set shaping if on an service-policy that is inbound
                    for (final ServicePolicy<?> sp : model.getServicePoliciesForPolicy(policyName)) {
                        if (sp.getInterfaceDirection().equals(InterfaceDirection.INPUT)) {
                            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't set shaping on an inbound service policy"));
                        }
                    }
                }

                // Of these three branches, the first two need a new shaping and the third needs
                // its removal, so at most one kind of check runs per change.
                if ((drop != null) && (oldShaping == null) && (shaping != null) && ruleSet.contains(Rule.PROHIBIT_DROP_AND_FEATURE_ACTIONS_TOGETHER)) {
                    return AnnotatedBoolean.getFalse(new InvalidChangeException("can't set shaping with drop"));
                }
                else if ((shaping != null) && ruleSet.contains(Rule.PROHIBIT_SHAPING_ON_POLICIES_BELOW_SERVICE_POLICY) && (model.getShaping(mapping) == null) && ((model.getDeviceCapabilities() == null) || !model.getDeviceCapabilities().isHqfSupported())) {
                    // can't set shaping on a policy-map which is nested
                    // below the policy of any service-policy
                    for (final ServicePolicy<?> sp : model.getServicePolicies()) {
                        // Only policies nested below a service policy's children are searched. The
                        // service-policy policy itself is rejected only if it also appears among
                        // those descendants.
                        for (final Nesting nesting : model.getNestingsForPolicy(sp.getPolicyName())) {
                            for (final String descendant : model.getNestedDescendantPoliciesForPolicy(nesting.getChildPolicyName())) {
                                if (descendant.equals(policyName)) {
                                    return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add shaping to descendant of service policy"));
                                }
                            }
                        }
                    }
                }
                else if (ruleSet.contains(Rule.REQUIRE_SHAPING_IN_ANCESTOR_OF_NESTED_POLICY_WITH_QUEUEING) && ((model.getShaping(mapping) != null) && (shaping == null))) {
                    // can't remove shaping if it is the only shaping
                    // among the ancestors of a nested policy that
                    // has queueing
                    final Set<String> descPoliciesWithQueueing = new HashSet<>();
                    // Collect every nested descendant policy in which at least one class has
                    // queueing. Policies without queueing do not need an ancestor shaping.
                    for (final String descPolicy : model.getNestedDescendantPoliciesForMapping(mapping)) {
                        boolean hasQueueing = false;
                        for (final Mapping descMapping : model.getMappingsForPolicy(descPolicy)) {
                            if (!model.getQueueings(descMapping).isEmpty()) {
                                hasQueueing = true;
                                break;
                            }
                        }

                        if (hasQueueing) {
                            descPoliciesWithQueueing.add(descPolicy);
                        }
                    }

                    for (final String descPolicy : descPoliciesWithQueueing) {
                        int ancestorShapings = 0;
                        for (final Mapping ancestorMapping : model.getNestedAncestorMappingsForPolicy(descPolicy)) {
                            if (model.getShaping(ancestorMapping) != null) {
                                ++ancestorShapings;
                            }
                        }
                        // The descendants come from below this mapping, so this mapping is one of
                        // their shaped ancestors. A count of exactly one means its shaping is the
                        // only one left, and removing it would leave the queueing unshaped.
                        if (ancestorShapings == 1) {
                            // removing the shaping would leave no shaping
                            // yet queueing exists, return false.
                            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't remove shaping because queueing in a nested policy requires it"));
                        }
                    }
                }

                // Runs only when the changed mapping belongs to a policy attached as a service
                // policy. Each nested child policy is checked separately, on every interface that
                // service policy is applied to.
                if (ruleSet.contains(Rule.ENFORCE_MAX_SHAPED_BANDWIDTH) && (shaping != null) && model.isPolicyServicePolicy(mapping.getPolicyName())) {
                    // enforce max shaped bandwidth.  For each interface
                    // the service policy is assigned to, the bandwidth
                    // allocated by queueing in the nested policies must
                    // not exceed the new shaped rate when it is lowered

                    for (final Nesting nesting : model.getNestingsForMapping(mapping)) {
                        final List<Mapping> nestedMappings = model.getMappingsForPolicy(nesting.getChildPolicyName());

                        // These sums depend only on the nested mappings, so they are computed once
                        // per nesting and reused for every interface.
                        final long cbqPercentRates = QueueingUtils.getCbqPercentRates(model, nestedMappings);
                        final long pqPercentRates = QueueingUtils.getPqPercentRates(model, nestedMappings);
                        final long cbqKbpsRates = QueueingUtils.getCbqKbpsRates(model, nestedMappings);
                        final long pqKbpsRates = QueueingUtils.getPqKbpsRates(model, nestedMappings);

                        for (final String interfaceName : model.getServicePolicyInterfaceNamesForPolicy(mapping.getPolicyName())) {
                            // Interface speed is treated as kbps, like the queueing kbps rates.
                            // For example, a speed of 100000 becomes 100,000,000 bps.
                            final long interfaceBps = model.getInterface(interfaceName).getSpeed() * 1000L;
                            final long shapedBps;
                            // get the bps of the shaping
                            switch(shaping.getRateUnit()) {
                            case BPS:
                                shapedBps = shaping.getRate();
                                break;
                            case PERCENT:
                                // Percent shaping is relative to the interface speed. For example,
                                // 40 percent of 100,000,000 bps is 40,000,000 bps. Integer
                                // division truncates.
                                shapedBps = interfaceBps * shaping.getRate() / 100;
                                break;
                            default:
                                // An unknown rate unit throws rather than returning an invalid
                                // result, so callers see an exception instead of an
                                // InvalidChangeException.
                                throw new RuntimeException("unsupported shaping rate unit: " + shaping.getRateUnit());
                            }
                            // With no existing shaping, the old rate is taken as the full
                            // interface rate. So any new shaping below line rate is checked
                            // against the queueing already nested below.
                            long oldShapedBps = interfaceBps;
                            if (oldShaping != null) {
                                switch(oldShaping.getRateUnit()) {
                                case BPS:
                                    oldShapedBps = oldShaping.getRate();
                                    break;
                                case PERCENT:
                                    oldShapedBps = interfaceBps * oldShaping.getRate() / 100;
                                    break;
                                default:
                                    throw new RuntimeException("unsupported shaping rate unit: " + shaping.getRateUnit());
                                }
                            }

                            // Only lowering the rate is checked. Raising it or keeping it equal
                            // can never fail this rule.
                            if (shapedBps < oldShapedBps) {
                                // since the proposed rate is less than the old rate, it has to be verified
                                final long queueingBps = (cbqKbpsRates + pqKbpsRates) * 1000 + (cbqPercentRates + pqPercentRates) * shapedBps / 100;
                                final long oldQueueingBps = (cbqKbpsRates + pqKbpsRates) * 1000 + (cbqPercentRates + pqPercentRates) * oldShapedBps / 100;

                                // A policy that was already over-allocated before the change is
                                // not rejected here. Only a change that moves it from within
                                // bounds to over bounds is refused.
                                if (oldQueueingBps <= oldShapedBps && queueingBps > shapedBps) {
                                    // the old shaping was within bounds but the new one would not be
                                    return AnnotatedBoolean.getFalse(new InvalidChangeException("can't set shaping on a service policy smaller than the bandwidth " + "currently allocated to policies nested below it"));
                                }
                            }
                        }
                    }
                }

                if ((model.getDeviceCapabilities() != null) && model.getDeviceCapabilities().isHqfSupported()) {
                    // extra rules when HQF is supported by the device
                    if (shaping == null && model.getQueueings(mapping).isEmpty()) {
                        for (final Nesting nesting : model.getNestingsForMapping(mapping)) {
                            for (final Mapping childMapping : model.getMappingsForPolicy(nesting.getChildPolicyName())) {
                                if ((model.getShaping(childMapping) != null || !model.getQueueings(childMapping).isEmpty()) && ruleSet.contains(Rule.REQUIRE_QUEUEING_OR_SHAPING_FOR_PARENT_OF_SHAPING_FOR_HQF)) {
                                    // can't remove shaping from policy because nested policy has shaping or queueing and this policy will have no shaping or queueing

                                    return AnnotatedBoolean.getFalse(new InvalidChangeException("can't remove shaping from policy because nested policy has shaping or queueing and this policy will have no shaping or queueing"));
                                }
                            }
                        }
                    }

                    if (shaping != null) {
                        if (ruleSet.contains(Rule.REQUIRE_QUEUEING_OR_SHAPING_FOR_PARENT_OF_SHAPING_FOR_HQF)) {
                            // Setting shaping, whether new or changed, requires every ancestor
                            // mapping to have shaping or queueing. A single ancestor with neither
                            // rejects the change.
                            for (final Mapping ancestorMapping : model.getNestedAncestorMappingsForPolicy(policyName)) {
                                if (model.getShaping(ancestorMapping) == null && model.getQueueings(ancestorMapping).isEmpty()) {
                                    // can't add shaping to policy because ancestor policy does not have  shaping or queueing

                                    return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add shaping to policy because ancestor policy does not have " + " shaping or queueing"));
                                }
                            }
                        }
                    }
                }
            }
            return AnnotatedBoolean.getTrue();
        }

        @Override
        protected AnnotatedBoolean<InvalidChangeException> checkValidChange(final ConfigModel model, final ChangeDropOp change, final Context context) {
            final Mapping mapping = change.getMapping();
            final Drop drop = change.getDrop();
            model.hasFeatureActionForMapping(mapping);
            final Drop oldDrop = model.getDrop(mapping);
            // All three drop rules apply only when a drop is added to a mapping that had none.
            // Replacing or removing a drop is always accepted here.
            if ((oldDrop == null) && (drop != null) && ruleSet.contains(Rule.PROHIBIT_DROP_AND_FEATURE_ACTIONS_TOGETHER) && model.hasFeatureActionForMapping(mapping)) {
                return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add drop when other feature actions exist"));
            }
            // The default class is matched by its literal name "class-default".
            if ((oldDrop == null) && (drop != null) && ruleSet.contains(Rule.PROHIBIT_DROP_ON_DEFAULT_CLASS) && "class-default".equals(mapping.getClassName())) {
                return AnnotatedBoolean.getFalse(new InvalidChangeException("can't have drop under class-default"));
            }
            if ((oldDrop == null) && (drop != null) && ruleSet.contains(Rule.PROHIBIT_CHILD_POLICY_ON_CLASS_WITH_DROP) && model.getNestingCountForMapping(mapping) != 0) {
                return AnnotatedBoolean.getFalse(new InvalidChangeException("can't have a drop action under a class with a child policy"));
            }
            return AnnotatedBoolean.getTrue();
        }

        @Override
        protected AnnotatedBoolean<InvalidChangeException> checkValidChange(final ConfigModel model, final AddMarkingOp change, final Context context) {
            final Mapping mapping = change.getMapping();
            final Marking marking = change.getMarking();
            final Drop drop = model.getDrop(mapping);

            // A drop blocks every new marking, whatever its type.
            if (drop != null && ruleSet.contains(Rule.PROHIBIT_DROP_AND_FEATURE_ACTIONS_TOGETHER)) {
                return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add marking with drop"));
            }
            else if (DSCP_IP_PRECEDENCE_MARKING_TYPES.contains(marking.getType()) && ruleSet.contains(Rule.PROHIBIT_MULTIPLE_DSCP_AND_PRECEDENCE_MARKINGS)) {
                final Set<Marking> markings = model.getMarkings(mapping);

                for (final Marking m : markings) {
                    if (DSCP_IP_PRECEDENCE_MARKING_TYPES.contains(m.getType())) {
                        return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add multiple markings for dscp and/or ip precedence"));
                    }
                }
            }
            return AnnotatedBoolean.getTrue();
        }

        @Override
        protected AnnotatedBoolean<InvalidChangeException> checkValidChange(final ConfigModel model, final ChangeCompressionHeaderIpOp change, final Context context) {
            final Drop drop = model.getDrop(change.getMapping());
            final CompressionHeaderIp compressionHeaderIp = change.getCompressionHeaderIp();
            final CompressionHeaderIp oldCompressionHeaderIp = model.getCompressionHeaderIp(change.getMapping());
            // Only the first addition of IP header compression is checked. Changing or removing an
            // existing one always passes.
            if (oldCompressionHeaderIp == null) {
                if (compressionHeaderIp != null) {
                    if (drop != null && ruleSet.contains(Rule.PROHIBIT_DROP_AND_FEATURE_ACTIONS_TOGETHER)) {
                        return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add drop with compession header ip"));
                    }
                    if (model.isPolicyInboundServicePolicy(change.getMapping().getPolicyName()) && ruleSet.contains(Rule.PROHIBIT_COMPRESSION_ON_INBOUND_SERVICE_POLICY)) {
                        return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add compession to policy applied on inbound service policy"));
                    }
                }
            }
            return AnnotatedBoolean.getTrue();
        }

        @Override
        protected AnnotatedBoolean<InvalidChangeException> checkValidChange(final ConfigModel model, final ChangeRandomDetectOp change, final Context context) {
            // Missing device capabilities count as no HQF support.
            final boolean hqfSupported = (model.getDeviceCapabilities() != null && model.getDeviceCapabilities().isHqfSupported());
            final Mapping mapping = change.getMapping();
            final Drop drop = model.getDrop(mapping);
            final RandomDetect randomDetect = change.getRandomDetect();
            final RandomDetect oldRandomDetect = model.getRandomDetect(mapping);

            if ((drop != null) && (oldRandomDetect == null) && (randomDetect != null) && ruleSet.contains(Rule.PROHIBIT_DROP_AND_FEATURE_ACTIONS_TOGETHER)) {
                return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add drop with WRED"));
            }
            else if (randomDetect != null && ruleSet.contains(Rule.REQUIRE_VALID_RANDOM_DETECT) && !isValidRandomDetect(randomDetect)) {
                return AnnotatedBoolean.getFalse(new InvalidChangeException("can't set invalid WRED"));
            }
            else if (randomDetect != null && oldRandomDetect == null && ruleSet.contains(Rule.REQUIRE_FAIR_OR_CLASS_BASED_QUEUEING_ON_DEFAULT_CLASS_WITH_RANDOM_DETECT) && !hqfSupported && "class-default".equals(mapping.getClassName())) {
                //  require class default queueing for random detect on class-default when not using HQF.
                if (model.getQueueings(mapping).isEmpty()) {
                    return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add WRED on class default without class based or fair queueing"));
                }
                else {
                    for (final Queueing queueing : model.getQueueings(mapping)) {
                        if (!Queueing.Type.CLASS_BASED.equals(queueing.getType()) && !Queueing.Type.FAIR.equals(queueing.getType())) {
                            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add WRED on class default without class based or fair queueing"));
                        }
                    }
                }
            }
            else if (randomDetect != null && oldRandomDetect == null && ruleSet.contains(Rule.REQUIRE_CLASS_BASED_QUEUEING_ON_NON_DEFAULT_CLASS_WITH_RANDOM_DETECT) && !hqfSupported && !"class-default".equals(mapping.getClassName())) {
                // random detect on non-default class requires class based queueing
                if (model.getQueueings(mapping).isEmpty()) {
                    return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add WRED on class without class-based queueing"));
                }
                else {
                    for (final Queueing queueing : model.getQueueings(mapping)) {
                        if (!Queueing.Type.CLASS_BASED.equals(queueing.getType()) && model.getDeviceCapabilities().getOsType() == CiscoOsType.IOS) {
                            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add WRED on class without class-based queueing"));
                        }
                        if (Queueing.Type.NEXUS.equals(queueing.getType()) && ((NexusQueueing) queueing).getRate()==null && model.getDeviceCapabilities().getOsType() == CiscoOsType.NX_OS) {
                            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add WRED on class without setting bandwidth first"));
                        }
                    }
                }
            }
            return AnnotatedBoolean.getTrue();
        }

        @Override
        protected AnnotatedBoolean<InvalidChangeException> checkValidChange(final ConfigModel model, final AddUnknownFeatureOp change, final Context context) {
            final Drop drop = model.getDrop(change.getMapping());
            // When unknown elements are prohibited, every AddUnknownFeatureOp is rejected, so the
            // drop check below only matters when that rule is off.
            if (ruleSet.contains(Rule.PROHIBIT_ADDING_UNKNOWN_ELEMENTS)) {
                return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add unknown elements"));
            }
            else if (drop != null && ruleSet.contains(Rule.PROHIBIT_DROP_AND_FEATURE_ACTIONS_TOGETHER)) {
                return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add drop with unknown elements"));
            }
            return AnnotatedBoolean.getTrue();
        }
    }

}
