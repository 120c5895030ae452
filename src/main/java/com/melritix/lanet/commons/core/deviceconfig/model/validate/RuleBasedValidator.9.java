package com.melritix.lanet.commons.core.deviceconfig.model.validate;

import com.melritix.commons.lang.AnnotatedBoolean;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.QueueingUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddServicePolicyOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveNestingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.CosMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DmvpnServicePort;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FrameRelay;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FrameRelayServicePort;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.InterfaceServicePort;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MatchStatement;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Nesting;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PerPortVlanRangeServicePort;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ServicePolicy;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ServicePort;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Shaping;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Each check runs only when its Rule is present in ruleSet, so one class can serve devices with
 * different restrictions.
 */
public class RuleBasedValidator implements EntityValidator, ChangeValidator, ConfigValidator {
    private final Set<Rule> ruleSet;

    /*
     * Checks whether removing a nesting or adding a service policy would break
     * the configured rules, such as conflicting service policies on the same
     * interface, shaping and queueing restrictions, and bandwidth limits.
     */
    private class RuleBasedChangeValidator extends AbstractContextChangeValidator {
        /**
         * Vetoes removing a nesting only when the shaping it supplies is still needed by a nested
         * queueing on a non-HQF device.
         */
        @Override
            protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
                    RemoveNestingOp change, AbstractContextChangeValidator.Context context) {
                Nesting nesting = change.getNesting();

                // A nesting absent from the model removes nothing, so the change is accepted.
                if (!model.hasNesting(nesting)) {
                    return AnnotatedBoolean.getTrue();
                }

                if (ruleSet.contains(Rule.REQUIRE_SHAPING_IN_ANCESTOR_OF_NESTED_POLICY_WITH_QUEUEING)) {
                    // HQF devices skip this rule entirely. Returning here is safe only because no
                    // other rule follows in this method.
                    if (model.getDeviceCapabilities() != null && model.getDeviceCapabilities().isHqfSupported()) {
                        // Not a requirement for hqf devices
                        return AnnotatedBoolean.getTrue();
                    }
                    // This collects descendants of the removed nesting's child policy where at
                    // least one mapping has a queueing. Only these can lose a required ancestor
                    // shaping.
                    Set<String> descPoliciesWithQueueing = new HashSet<>();
                    for (String descPolicy : model.getNestedDescendantPoliciesForPolicy(nesting.getChildPolicyName())) {
                        boolean hasQueueing = false;
                        for (Mapping descMapping : model.getMappingsForPolicy(descPolicy)) {
                            if (!model.getQueueings(descMapping).isEmpty()) {
                                hasQueueing = true;
                                break;
                            }
                        }
                        if (hasQueueing) {
                            descPoliciesWithQueueing.add(descPolicy);
                        }
                    }
                    // This drops descendants that already have no shaping ancestor. Only those
                    // this removal could newly orphan are rechecked below.
                    Iterator<String> iter = descPoliciesWithQueueing.iterator();
                    while (iter.hasNext()) {
                        String descPolicy = iter.next();
                        boolean hasShaping = false;
                        for (Mapping ancestorMapping : model.getNestedAncestorMappingsForPolicy(descPolicy)) {
                            if (model.getShaping(ancestorMapping) != null) {
                                hasShaping = true;
                                break;
                            }
                        }
                        if (!hasShaping) {
                            iter.remove();
                        }
                    }
                    if (!descPoliciesWithQueueing.isEmpty()) {
                        // Removal is rejected only when it breaks a requirement that the current
                        // model meets. The model after removal is compared against the current
                        // one, so descendants that already lack ancestor shaping never cause a
                        // rejection here.
                        ConfigModel newModel = model.removeNesting(nesting);
                        for (String descPolicy : descPoliciesWithQueueing) {
                            boolean hasShaping = false;
                            for (Mapping ancestorMapping : newModel.getNestedAncestorMappingsForPolicy(descPolicy)) {
                                if (newModel.getShaping(ancestorMapping) != null) {
                                    hasShaping = true;
                                    break;
                                }
                            }
                            if (!hasShaping) {
                                return AnnotatedBoolean.getFalse(new InvalidChangeException("can't remove nesting: it joins a nested queueing to its required ancestor shaping"));
                            }
                        }
                    }
                }

                return AnnotatedBoolean.getTrue();
            }

            /**
             * Enabled rules are tested in the order written, and the first violation returns with
             * its own message. A rule absent from ruleSet is never evaluated.
             */
            @Override
            protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model,
                    AddServicePolicyOp change, AbstractContextChangeValidator.Context context) {

                ServicePolicy<?> sp = change.getServicePolicy();
                InterfaceDirection direction = sp.getInterfaceDirection();
                String policyName = sp.getPolicyName();

                // Port types not listed in the switch pass this rule unchecked.
                if (ruleSet.contains(Rule.PROHIBIT_INTERFACE_SERVICE_POLICY_AND_FRAME_RELAY_SERVICE_POLICY_TOGETHER)) {
                    switch (sp.getType()) {
                        case INTERFACE:
                            String interfaceName = ((InterfaceServicePort) sp.getServicePort()).getName();
                            FrameRelay frameRelay = model.getFrameRelay(interfaceName);
                            String mapClassName;
                            // The assignment inside the condition runs only when frameRelay is
                            // non-null. mapClassName is read only after it is proven non-null.
                            if (frameRelay != null &&
                                    (mapClassName = frameRelay.getMapClassName()) != null &&
                                    model.hasServicePolicyForServicePort(new FrameRelayServicePort(mapClassName, direction))) {
                                return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add interface service policy: a frame "
                                        + "relay service policy already exists for the same interface and direction"
                                        + sp.getPolicyName() + ", " + interfaceName + ", " + direction));
                            }
                            break;
                        case FRAME_RELAY:
                            FrameRelayServicePort frsp = (FrameRelayServicePort) sp.getServicePort();
                            for (String name : model.getInterfaceNamesForFrameRelayMapClass(frsp.getMapClassName())) {
                                if (model.hasServicePolicyForServicePort(new InterfaceServicePort(name, direction))) {
                                    return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add frame relay service policy: an interface "
                                            + "service policy already exists for the same interface and direction. "
                                            + sp.getPolicyName() + ", " + name + ", " + direction));
                                }
                            }
                            break;
                    }
                }

                if (ruleSet.contains(Rule.PROHIBIT_INTERFACE_SERVICE_POLICY_AND_DMVPN_SERVICE_POLICY_TOGETHER)) {
                    switch (sp.getType()) {
                        case INTERFACE:
                            String interfaceName = ((InterfaceServicePort) sp.getServicePort()).getName();
                            List<String> nhrpGroups = model.getNhrpInterfaceGroups(interfaceName);
                            // A null group list is treated the same as no NHRP groups.
                            if (nhrpGroups != null) {
                                for (String nhrpGroup : nhrpGroups) {
                                    // Only the output direction is checked here, whatever the
                                    // direction of the policy being added.
                                    if (model.hasServicePolicyForNhrpGroup(interfaceName, nhrpGroup, InterfaceDirection.OUTPUT)) {
                                        return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add interface service policy: a DMVPN service policy"
                                                + " for an NHRP group already exists for the same interface and direction. "
                                                + sp.getPolicyName() + ", " + interfaceName + ", " + InterfaceDirection.OUTPUT));
                                    }
                                }
                            }
                            break;

                        case DMVPN:
                            String interface2Name = ((DmvpnServicePort) sp.getServicePort()).getInterfaceName();
                            // Here too only an output interface policy is checked, whatever the
                            // DMVPN policy's direction.
                            if (model.hasServicePolicyForServicePort(new InterfaceServicePort(interface2Name, InterfaceDirection.OUTPUT))) {
                                return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add DMVPN service policy: an interface service policy"
                                        + " already exists for the same interface and direction. "
                                        + sp.getPolicyName() + ", " + interface2Name + ", " + InterfaceDirection.OUTPUT));
                            }
                            break;

                        case VLAN_RANGE:
                            PerPortVlanRangeServicePort vlanRange = (PerPortVlanRangeServicePort) sp.getServicePort();
                            // The conflict check uses the VLAN range port's own direction rather
                            // than the direction read from the service policy.
                            InterfaceDirection vlanDirection = vlanRange.getInterfaceDirection();
                            if (model.hasServicePolicyForServicePort(
                                    new InterfaceServicePort(vlanRange.getInterfaceName(), vlanDirection))) {
                                return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add per-port VLAN service policy: an interface service policy"
                                        + " already exists for the same interface and direction. "
                                        + sp.getPolicyName()
                                        + ", " + vlanRange.getInterfaceName()
                                        + ", " + vlanRange.getInterfaceDirection()));
                            }
                            break;
                    }
                }

                // Shaping and queueing bans apply only to policies added in the input direction.
                if (direction.equals(InterfaceDirection.INPUT)) {
                    if (ruleSet.contains(Rule.PROHIBIT_SHAPING_ON_INBOUND_SERVICE_POLICY)) {
                        for (Mapping mapping : model.getMappingsForPolicy(policyName)) {
                            if (model.getShaping(mapping) != null) {
                                return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add input service policy: policy has shaping"));
                            }
                        }
                    }

                    if (ruleSet.contains(Rule.PROHIBIT_QUEUEING_ON_INBOUND_SERVICE_POLICY)) {
                        for (Mapping mapping : model.getMappingsForPolicy(policyName)) {
                            if (!model.getQueueings(mapping).isEmpty()) {
                                return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add input service policy: policy has queueing"));
                            }
                        }
                    }
                }

                // On non-HQF devices, only policies nested under this policy's mappings are
                // checked for shaping. The policy's own mappings are not.
                if (ruleSet.contains(Rule.PROHIBIT_SHAPING_ON_POLICIES_BELOW_SERVICE_POLICY) &&
                        (model.getDeviceCapabilities() == null || !model.getDeviceCapabilities().isHqfSupported())) {
                    for (Nesting nesting : model.getNestingsForParent(policyName)) {
                        for (String descendant : model.getNestedDescendantPoliciesForPolicy(nesting.getChildPolicyName())) {
                            for (Mapping descMapping : model.getMappingsForPolicy(descendant)) {
                                if (model.getShaping(descMapping) != null) {
                                    return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add service policy: descendant policy has shaping"));
                                }
                            }
                        }
                    }
                }

                // The type test comes before the cast, so the cast to InterfaceServicePort runs
                // only for interface ports.
                if (ruleSet.contains(Rule.PROHIBIT_QUEUEING_ON_SUBINTERFACE_SERVICE_POLICY) &&
                        sp.getType().equals(ServicePort.Type.INTERFACE) &&
                        model.getInterface(((InterfaceServicePort) sp.getServicePort()).getName()).isSubinterface()) {
                    for (Mapping mapping : model.getMappingsForPolicy(sp.getPolicyName())) {
                        if (!model.getQueueings(mapping).isEmpty()) {
                            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add subinterface service policy: policy has queueing"));
                        }
                    }
                }

                if (ruleSet.contains(Rule.PROHIBIT_QUEUEING_ON_TUNNEL_SERVICE_POLICY) &&
                        sp.getType().equals(ServicePort.Type.INTERFACE) &&
                        model.getInterface(((InterfaceServicePort) sp.getServicePort()).getName()).isTunnel()) {
                    for (Mapping mapping : model.getMappingsForPolicy(sp.getPolicyName())) {
                        if (!model.getQueueings(mapping).isEmpty()) {
                            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add tunnel interface service policy: policy has queueing"));
                        }
                    }
                }

                if (ruleSet.contains(Rule.PROHIBIT_QUEUEING_ON_LOOPBACK_SERVICE_POLICY) &&
                        sp.getType().equals(ServicePort.Type.INTERFACE) &&
                        model.getInterface(((InterfaceServicePort) sp.getServicePort()).getName()).isLoopback()) {
                    for (Mapping mapping : model.getMappingsForPolicy(sp.getPolicyName())) {
                        if (!model.getQueueings(mapping).isEmpty()) {
                            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add loopback service policy: policy has queueing"));
                        }
                    }
                }

                if (ruleSet.contains(Rule.PROHIBIT_COS_MATCH_ON_OR_BELOW_NON_SUBINTERFACE_SERVICE_POLICY) ||
                        ruleSet.contains(Rule.ENFORCE_MAX_SHAPED_BANDWIDTH)) {
                    // The interface list is computed once and shared by the CoS rule and the
                    // bandwidth rule.
                    List<String> interfaceNames = getInterfaceNamesForServicePolicy(model, sp);

                    if (ruleSet.contains(Rule.PROHIBIT_COS_MATCH_ON_OR_BELOW_NON_SUBINTERFACE_SERVICE_POLICY)) {
                        boolean hasNonSubinterface = false;
                        for (String interfaceName : interfaceNames) {
                            if (!model.getInterface(interfaceName).isSubinterface()) {
                                hasNonSubinterface = true;
                                break;
                            }
                        }

                        // A single non-subinterface among the policy's interfaces is enough to
                        // enforce the CoS rule.
                        if (hasNonSubinterface) {
                            Set<String> classNames = new HashSet<>();
                            for (String descPolicy : model.getNestedDescendantPoliciesForPolicy(policyName)) {
                                for (Mapping descMapping : model.getMappingsForPolicy(descPolicy)) {
                                    String className = descMapping.getClassName();
                                    // The set makes each class's match statements scanned once,
                                    // even when several mappings in the descendant policies share
                                    // a class.
                                    if (classNames.add(className)) {
                                        for (MatchStatement match : model.getMatchStatements(className)) {
                                            if (match instanceof CosMatch) {
                                                return AnnotatedBoolean.getFalse(new InvalidChangeException(
                                                        "can't add non-subinterface service policy: descendant class has cos match"));
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    if (ruleSet.contains(Rule.ENFORCE_MAX_SHAPED_BANDWIDTH) &&
                            (model.getDeviceCapabilities() == null || !model.getDeviceCapabilities().isHqfSupported())) {
                        for (Nesting nesting : model.getNestingsForParent(policyName)) {
                            Shaping shaping = model.getShaping(nesting.getMapping());
                            if (shaping != null) {
                                List<Mapping> nestedMappings = model.getMappingsForPolicy(nesting.getChildPolicyName());
                                long cbqPercentRates = QueueingUtils.getCbqPercentRates(model, nestedMappings);
                                long pqPercentRates = QueueingUtils.getPqPercentRates(model, nestedMappings);
                                long cbqKbpsRates = QueueingUtils.getCbqKbpsRates(model, nestedMappings);
                                long pqKbpsRates = QueueingUtils.getPqKbpsRates(model, nestedMappings);
                                for (String interfaceName : interfaceNames) {
                                    // Speed is multiplied by 1000 to compare in bps. This block
                                    // runs only on non-HQF devices.
                                    long interfaceBps = model.getInterface(interfaceName).getSpeed() * 1000L;
                                    long shapedBps;
                                    switch (shaping.getRateUnit()) {
                                        case BPS:
                                            shapedBps = shaping.getRate();
                                            break;
                                        case PERCENT:
                                            // For example, a speed of 100000 gives 100,000,000
                                            // bps, and a 50 percent shape gives 50,000,000 bps.
                                            shapedBps = interfaceBps * shaping.getRate() / 100L;
                                            break;
                                        default:
                                            // Any unit other than BPS or PERCENT throws instead of
                                            // returning false, which aborts the whole validation.
                                            throw new RuntimeException("unsupported shaping rate unit: " + shaping.getRateUnit());
                                    }
                                    // Kbps rates are scaled to bps, and percent rates are taken of
                                    // the shaped rate, not the interface speed. For example, with
                                    // a 50,000,000 bps shape, kbps rates 2000 + 1000 give
                                    // 3,000,000 bps and percents 30 + 20 give 25,000,000 bps. The
                                    // total of 28,000,000 fits.
                                    long queueingBps = (cbqKbpsRates + pqKbpsRates) * 1000L + (cbqPercentRates + pqPercentRates) * shapedBps / 100L;
                                    // The comparison is strict, so nested allocations exactly
                                    // equal to the shaped rate are accepted.
                                    if (queueingBps > shapedBps) {
                                        return AnnotatedBoolean.getFalse(new InvalidChangeException(
                                                    "can't add service policy:  allocated bandwidth in nested policy exceeds shaped bandwidth"));
                                    }
                                }
                            }
                        }
                    }
                }

                // No direction test guards this check, so it applies to policies added in any
                // direction.
                if (ruleSet.contains(Rule.PROHIBIT_COMPRESSION_ON_INBOUND_SERVICE_POLICY)) {
                    for (Mapping mapping : model.getMappingsForPolicy(policyName)) {
                        if (model.getCompressionHeaderIp(mapping) != null) {
                            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't apply service policy because compression is applied"));
                        }
                    }
                }

                // HQF checks run per interface the policy reaches. The first interface failing
                // either enabled rule rejects the change.
                if (model.getDeviceCapabilities() != null && model.getDeviceCapabilities().isHqfSupported()) {
                    List<String> interfaceNames = getInterfaceNamesForServicePolicy(model, sp);
                    for (String interfaceName : interfaceNames) {
                        // The unscaled getSpeed value is passed to both HQF checks.
                        long interfaceBps = model.getInterface(interfaceName).getSpeed();
                        if (ruleSet.contains(Rule.REQUIRE_SUFFICENT_BW_FOR_NESTED_QUEUEINGS_FOR_HQF) &&
                                !checkSufficientBandwidthAllocation(model, interfaceBps, policyName)) {
                            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't apply service policy because policy or nested policy has insufficient bandwidth for queueing"));
                        }
                        if (ruleSet.contains(Rule.REQUIRE_VALID_KBPS_RATE_FOR_PERCENT_QUEUING_FOR_HQF) &&
                                !checkValidKbpsForPercent(model, interfaceBps, policyName)) {
                            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't apply service policy because percent rate queueing converts to an invalid kbps rate"));
                        }
                    }
                }

                // Reached only when every enabled rule passed.
                return AnnotatedBoolean.getTrue();
            }
        }
    }
