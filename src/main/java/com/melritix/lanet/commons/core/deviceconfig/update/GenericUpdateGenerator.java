/*
 * Computes the ordered list of device update commands that turns a source ConfigModel into a
 * target ConfigModel. getUpdateCommands validates the target with the injected ConfigValidator,
 * runs checkCompatible to reject changes the generator cannot express, and only then calls
 * getUpdateCommandsInternal. Rejected changes include altered interfaces or device capabilities,
 * built-in nbar protocols, and reordering around unknown elements. getUpdateCommandsInternal walks
 * the configuration area by area: nbar protocols, IP SLA, time ranges, ACLs, interfaces, QoS
 * policies, classes, mappings and their actions, netflow, flexible netflow, route maps and top
 * talkers. It appends commands built by the UpdateFactory to one list whose order is the order of
 * application. Within most areas removals come before additions, and the QoS helpers share the
 * mutable sets removedQueueings, removedRandomDetects and removedShapings, so each removal is
 * emitted once and later steps know what must be applied again.
 */
package com.melritix.lanet.commons.core.deviceconfig.update;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.DiffGenerator;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.collection.ImmutableSetBuilder;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.lang.AnnotatedBoolean;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.deviceconfig.cli.IpSlaCommandUtils;
import com.melritix.lanet.commons.core.deviceconfig.ex.IncompatibleConfigException;
import com.melritix.lanet.commons.core.deviceconfig.ex.InvalidConfigException;
import com.melritix.lanet.commons.core.deviceconfig.model.AclModel;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.MappingModel;
import com.melritix.lanet.commons.core.deviceconfig.model.QueueingUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Acl;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AclCommand;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AclRule;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.CompressionHeaderIp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Dbl;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DeviceCapabilities;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Drop;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FlowCache;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FlowExporter;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FlowMonitor;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FlowRecordConfig;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FlowTopTalkersMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.InputInterfaceMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Interface;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSlaGroupSchedule;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSlaScheduleEntity;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IwanDomainEntity;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Marking;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MatchStatement;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.NbarProtocol;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.NbarProtocolEntry;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Nesting;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.NetflowMLS;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Policing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Policy;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PppMultilink;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Queueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RandomDetect;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapEntry;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapSet;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ServiceAcl;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ServicePolicy;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Shaping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.TimeRangeDefinition;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.UnknownFeature;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.ConfigValidator;
import com.melritix.lanet.commons.core.netflow.fnf.FlexibleNetflowUtils;
import com.melritix.lanet.commons.core.qos.policymap.PolicyMapType;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class create update commands from a source config to a target config.
 *
 */
public class GenericUpdateGenerator implements UpdateGenerator {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final int DEFAULT_ACL_RESEQUENCE_INTERVAL = 10;
    /**
     * Applied only to the target in getUpdateCommands; the source model is never validated by this
     * class.
     */
    private ConfigValidator configValidator;
    /**
     * Builds every UpdateCommand this class emits. Several steps test commands.contains on a
     * freshly built command, which only finds a match if the command type defines equals by value.
     */
    private UpdateFactory updateFactory;

    /**
     * Both collaborators are mandatory: a null for either throws IllegalArgumentException at
     * construction, so the rest of the class uses the fields without null checks.
     */
    public GenericUpdateGenerator(ConfigValidator configValidator, UpdateFactory updateFactory) {
        if (configValidator == null) {
            throw new IllegalArgumentException("validator is null");
        }

        if (updateFactory == null) {
            throw new IllegalArgumentException("updateFactory is null");
        }

        this.configValidator = configValidator;
        this.updateFactory = updateFactory;
    }

    /**
     * Runs in a fixed order: argument null checks, target validation, compatibility check, then
     * generation. Each failure stops before any command is built, so a caller never receives a
     * partial list. An invalid target is reported as InvalidConfigException, and an incompatible
     * pair as the IncompatibleConfigException produced by checkCompatible.
     */
    @Override
    public List<UpdateCommand> getUpdateCommands(ConfigModel source, ConfigModel target)
            throws InvalidConfigException,
                   IncompatibleConfigException {

        if (source == null) {
            throw new IllegalArgumentException("source is null");
        }

        if (target == null) {
            throw new IllegalArgumentException("target is null");
        }

        // The validator answers with an AnnotatedBoolean whose annotation holds the detailed
        // InvalidConfigException; that annotation is passed to the new exception along with the
        // fixed message.
        AnnotatedBoolean<InvalidConfigException> targetCheck = configValidator.checkValidConfig(target);
        if (!targetCheck.getValue()) {
            throw new InvalidConfigException("invalid target", targetCheck.getAnnotation());
        }

        AnnotatedBoolean<IncompatibleConfigException> compatibleCheck = checkCompatible(source, target);
        if (!compatibleCheck.getValue()) {
            // The annotation is the IncompatibleConfigException built for the first failing rule
            // in checkCompatible, so it is thrown unchanged and keeps that rule's message.
            throw compatibleCheck.getAnnotation();
        }

        return getUpdateCommandsInternal(source, target);
    }

    /**
     * Boolean view of checkCompatible that drops the reason. Unlike getUpdateCommands, it does no
     * null checks and does not validate the target.
     */
    @Override
    public boolean isCompatible(ConfigModel source, ConfigModel target) {
        return checkCompatible(source, target).getValue();
    }

    /**
     * Runs a sequence of guards and returns false with an IncompatibleConfigException naming the
     * first rule broken. Later rules are not evaluated, so only one reason is ever reported.
     * Returning true means the pair passed every rule. Several RuntimeException branches in
     * getUpdateCommandsInternal mirror rules enforced here.
     */
    @Override
    public AnnotatedBoolean<IncompatibleConfigException> checkCompatible(ConfigModel source, ConfigModel target) {
        // The models' own compatibility test runs first; its annotation is wrapped into an
        // IncompatibleConfigException so that every failure from this method has the same type.
        AnnotatedBoolean<IncompatibleConfigException> check = source.checkCompatible(target);
        if (!check.getValue()) {
            return AnnotatedBoolean.getFalse(new IncompatibleConfigException(check.getAnnotation()));
        }

        // Compared with Objects.equals, so two null capability objects, or two null trap sources,
        // count as unchanged. No later step emits commands for either.
        if (!Objects.equals(source.getDeviceCapabilities(), target.getDeviceCapabilities())) {
            return AnnotatedBoolean.getFalse(new IncompatibleConfigException("Cannot change device capabilities"));
        } else if (!Objects.equals(source.getTrapSource(), target.getTrapSource())) {
            return AnnotatedBoolean.getFalse(new IncompatibleConfigException("Cannot change trap source"));
        }

        // nbar protocols
        for (String protocolName : CollectionUtils.setDifference(source.getNbarProtocolNames(), target.getNbarProtocolNames())) {
            // A protocol present only in the source may be removed only if its type is
            // BUILT_IN_CUSTOM or USER_DEFINED; any other type is rejected.
            // getUpdateCommandsInternal repeats this type test and throws a RuntimeException for
            // the same case.
            if (!source.getNbarProtocol(protocolName).getType().equals(NbarProtocol.Type.BUILT_IN_CUSTOM) &&
                !source.getNbarProtocol(protocolName).getType().equals(NbarProtocol.Type.USER_DEFINED)) {
                return AnnotatedBoolean.getFalse(new IncompatibleConfigException("Cannot remove built-in nbar protocols"));
            }
        }

        // New protocols are rejected when isBuiltIn reports true, so which types count as built-in
        // is decided by NbarProtocol. getUpdateCommandsInternal itself accepts only USER_DEFINED
        // additions and throws for any other type.
        for (String protocolName : CollectionUtils.setDifference(target.getNbarProtocolNames(), source.getNbarProtocolNames())) {
            if (target.getNbarProtocol(protocolName).isBuiltIn()) {
                return AnnotatedBoolean.getFalse(new IncompatibleConfigException("Cannot add built-in nbar protocols"));
            }
        }

        // For protocols kept under the same name, the type must match, and built-in ones must keep
        // their entries. Only user-defined entries and port remaps are left for
        // getUpdateCommandsInternal to change.
        for (String protocolName : CollectionUtils.setIntersection(source.getNbarProtocolNames(), target.getNbarProtocolNames())) {
            NbarProtocol oldProtocol = source.getNbarProtocol(protocolName);
            NbarProtocol newProtocol = target.getNbarProtocol(protocolName);

            // A type change is rejected here, which lets getUpdateCommandsInternal treat a changed
            // type as impossible and throw if it meets one.
            if (!Objects.equals(oldProtocol.getType(), newProtocol.getType())) {
                return AnnotatedBoolean.getFalse(new IncompatibleConfigException("Cannot change nbar protocol type"));
            }

            // For built-in protocols, any change of TCP or UDP settings is rejected, including
            // settings present on only one side.
            if (oldProtocol.isBuiltIn()) {
                if (!Objects.equals(oldProtocol.getTcpSettings(), newProtocol.getTcpSettings())
                    || !Objects.equals(oldProtocol.getUdpSettings(), newProtocol.getUdpSettings())) {
                    return AnnotatedBoolean.getFalse(new IncompatibleConfigException("Cannot modify built-in nbar protocols"));
                }
            }
        }

        // rmon
        if (!CollectionUtils.setEquals(source.getRmonAlarms(), target.getRmonAlarms())) {
            // Rmon alarms and events, frame relay map classes, interface names and interface
            // relations must be equal as sets. getUpdateCommandsInternal emits no commands that
            // add or remove any of these.
            return AnnotatedBoolean.getFalse(new IncompatibleConfigException("Cannot add or remove rmon alarms"));
        }
        if (!CollectionUtils.setEquals(source.getRmonEvents(), target.getRmonEvents())) {
            return AnnotatedBoolean.getFalse(new IncompatibleConfigException("Cannot add or remove rmon events"));
        }

        if (!CollectionUtils.setEquals(source.getFrameRelayMapClassNames(), target.getFrameRelayMapClassNames())) {
            return AnnotatedBoolean.getFalse(new IncompatibleConfigException("Cannot add or remove frame relay map classes"));
        }

        // The interface name sets are equal from here on, so every later loop over their
        // intersection covers every interface of both models.
        if (!CollectionUtils.setEquals(source.getInterfaceNames(), target.getInterfaceNames())) {
            return AnnotatedBoolean.getFalse(new IncompatibleConfigException("Cannot add or remove interfaces"));
        }

        if (!CollectionUtils.setEquals(source.getInterfaceRelations(), target.getInterfaceRelations())) {
            return AnnotatedBoolean.getFalse(new IncompatibleConfigException("Cannot add or remove interface relations"));
        }

        // For each interface, the following must stay the same: speed, description, IP address and
        // mask, the tunnel, subinterface and multilink flags, frame relay settings, the no-CEF
        // flag and the ipsec name. Preclassify, PPP multilink and MACE may differ, and the
        // interface loops in getUpdateCommandsInternal change those three.
        for (String interfaceName : CollectionUtils.setIntersection(source.getInterfaceNames(), target.getInterfaceNames())) {
            Interface sourceInterface = source.getInterface(interfaceName);
            Interface targetInterface = target.getInterface(interfaceName);

            if (sourceInterface.getSpeed() != targetInterface.getSpeed()) {
                return AnnotatedBoolean.getFalse(new IncompatibleConfigException("Cannot change interface bandwidth"));
            }

            if (!Objects.equals(sourceInterface.getDescription(), targetInterface.getDescription())) {
                return AnnotatedBoolean.getFalse(new IncompatibleConfigException("Cannot change interface description"));
            }

            if (!Objects.equals(sourceInterface.getIpAddress(), targetInterface.getIpAddress())) {
                return AnnotatedBoolean.getFalse(new IncompatibleConfigException("Cannot change interface ip address"));
            }

            if (!Objects.equals(sourceInterface.getIpAddressMask(), targetInterface.getIpAddressMask())) {
                return AnnotatedBoolean.getFalse(new IncompatibleConfigException("Cannot change interface ip address mask"));
            }

            if (sourceInterface.isTunnel() != targetInterface.isTunnel()) {
                return AnnotatedBoolean.getFalse(new IncompatibleConfigException("Cannot change whether an interface is a tunnel interface"));
            }

            if (sourceInterface.isSubinterface() != targetInterface.isSubinterface()) {
                return AnnotatedBoolean.getFalse(new IncompatibleConfigException("Cannot change whether an interface is a subinterface"));
            }

            if (sourceInterface.isMultilink() != targetInterface.isMultilink()) {
                return AnnotatedBoolean.getFalse(new IncompatibleConfigException("Cannot change whether an interface is a multilink interface"));
            }

            // Frame relay settings are looked up on the model by interface name, not on the
            // Interface object, so both models must hold equal entries, or both none.
            if (!Objects.equals(source.getFrameRelay(interfaceName), target.getFrameRelay(interfaceName))) {
                return AnnotatedBoolean.getFalse(new IncompatibleConfigException("Cannot change interface frame relay settings"));
            }

            if (sourceInterface.isNoCef() != targetInterface.isNoCef()) {
                return AnnotatedBoolean.getFalse(new IncompatibleConfigException("Cannot change whether an interface supports cef"));
            }

            if (!Objects.equals(sourceInterface.getIpsecName(), targetInterface.getIpsecName())) {
                return AnnotatedBoolean.getFalse(new IncompatibleConfigException("Cannot change ipsec name"));
            }
        }

        // For policies in both models, the collections of unknown elements must be equal as
        // returned by the models; any addition or removal rejects the pair.
        for (String policyName : CollectionUtils.setIntersection(source.getPolicyNames(), target.getPolicyNames())) {
            Policy sourcePolicy = source.getPolicy(policyName);
            Policy targetPolicy = target.getPolicy(policyName);

            if (!sourcePolicy.getUnknownElements().equals(targetPolicy.getUnknownElements())) {
                return AnnotatedBoolean.getFalse(new IncompatibleConfigException("Cannot add or remove unknown elements on a policy"));
            }
        }

        // A policy that exists only in the target must not report an unknown element.
        for (String policyName : CollectionUtils.setDifference(target.getPolicyNames(), source.getPolicyNames())) {
            if (target.getPolicy(policyName).isHasUnknownElement()) {
                return AnnotatedBoolean.getFalse(new IncompatibleConfigException("Cannot add unknown elements to a policy"));
            }
        }

        // Classes follow the same two rules as policies: unknown elements must be unchanged on
        // shared classes and absent on new ones.
        for (String className : CollectionUtils.setIntersection(source.getClassNames(), target.getClassNames())) {
            com.melritix.lanet.commons.core.deviceconfig.model.entity.Class sourceClass = source.getClass(className);
            com.melritix.lanet.commons.core.deviceconfig.model.entity.Class targetClass = target.getClass(className);

            if (!sourceClass.getUnknownElements().equals(targetClass.getUnknownElements())) {
                return AnnotatedBoolean.getFalse(new IncompatibleConfigException("Cannot add or remove unknown elements on a class"));
            }
        }

        for (String className : CollectionUtils.setDifference(target.getClassNames(), source.getClassNames())) {

            if (target.getClass(className).isHasUnknownElement()) {
                return AnnotatedBoolean.getFalse(new IncompatibleConfigException("Cannot add unknown elements on a class"));
            }
        }

        // On an existing class, an InputInterfaceMatch in the target is accepted when its
        // interface exists in the target, or when the same match is already in the source.
        // Example: a match on a name absent from the target passes if the source class already had
        // it, but the same match added fresh is rejected.
        for (String className : CollectionUtils.setIntersection(source.getClassNames(), target.getClassNames())) {

            //cannot add a new input interface match statement unless the interface exists (and new interfaces cannot be
            //added)
            for (MatchStatement match : target.getMatchStatements(className)) {

                if (match instanceof InputInterfaceMatch) {
                    if (!target.hasInterface(((InputInterfaceMatch) match).getInterfaceName())
                        && !source.getMatchStatements(className).contains(match)) {
                        return AnnotatedBoolean.getFalse(
                            new IncompatibleConfigException("Cannot add input interface match statement for non-existent interface"));
                    }
                }
            }
        }

        // New classes have no source matches to fall back on, so every InputInterfaceMatch must
        // name an interface of the target.
        for (String className : CollectionUtils.setDifference(target.getClassNames(), source.getClassNames())) {

            //cannot add a new input interface match statement unless the interface exists (and new interfaces cannot be
            //added)
            for (MatchStatement match : target.getMatchStatements(className)) {

                if (match instanceof InputInterfaceMatch) {
                    if (!target.hasInterface(((InputInterfaceMatch) match).getInterfaceName())) {
                        return AnnotatedBoolean.getFalse(
                            new IncompatibleConfigException("Cannot add input interface match statement for non-existent interface"));
                    }
                }
            }
        }

        for (Mapping mapping : CollectionUtils.setIntersection(source.getMappings(), target.getMappings())) {
            List<UnknownFeature> sourceUnknown = source.getUnknownFeatures(mapping);
            List<UnknownFeature> targetUnknown = target.getUnknownFeatures(mapping);

            // class-default must keep exactly the same unknown feature list. Other classes may
            // keep the list unchanged or drop it entirely. Example: source [A, B] to target []
            // passes, while target [A] or [A, B, C] is rejected because it is non-empty and
            // different.
            if (mapping.getClassName().equals("class-default")) {
                if (!sourceUnknown.equals(targetUnknown)) {
                    return AnnotatedBoolean.getFalse(
                        new IncompatibleConfigException("Cannot add or remove unknown feature actions from the default class"));
                }
            } else {
                if (!sourceUnknown.equals(targetUnknown)) {
                    if (!targetUnknown.isEmpty()) {
                        return AnnotatedBoolean.getFalse(
                            new IncompatibleConfigException("Cannot add unknown feature actions or remove only some unknown feature actions"));
                    }
                }
            }

            // A shaping may change or disappear (target null), but a changed target shaping must
            // not have unknown elements.
            Shaping sourceShaping = source.getShaping(mapping);
            Shaping targetShaping = target.getShaping(mapping);
            if (!Objects.equals(sourceShaping, targetShaping) && targetShaping != null && targetShaping.isHasUnknownElement()) {
                return AnnotatedBoolean.getFalse(new IncompatibleConfigException("Cannot add or modify shaping with unknown elements"));
            }

            // Queueings are compared as a whole. Only when they differ does QueueingUtils decide
            // whether the target's queueings carry unknown elements, and if so the change is
            // rejected.
            if (!Objects.equals(source.getQueueings(mapping), target.getQueueings(mapping))
                    && QueueingUtils.checkIfTargetQueueingsHaveUnknownElements(source, target, mapping)) {
                return AnnotatedBoolean.getFalse(new IncompatibleConfigException("Cannot add or modify queueing with unknown elements"));
            }
        }

        // Mappings that exist only in the target must carry no unknown feature actions, and no
        // shaping or queueing with unknown elements.
        for (Mapping mapping : CollectionUtils.setDifference(target.getMappings(), source.getMappings())) {
            if (!target.getUnknownFeatures(mapping).isEmpty()) {
                return AnnotatedBoolean.getFalse(new IncompatibleConfigException("Cannot add unknown feature actions"));
            }

            Shaping shaping = target.getShaping(mapping);
            if (shaping != null && shaping.isHasUnknownElement()) {
                return AnnotatedBoolean.getFalse(new IncompatibleConfigException("Cannot add shaping with unknown elements"));
            }

            for (Queueing queueing : target.getQueueings(mapping)) {
                if (queueing.isHasUnknownElement()) {
                    return AnnotatedBoolean.getFalse(new IncompatibleConfigException("Cannot add queueing with unknown elements"));
                }
            }
        }

        // Ordering rule for shared policies. Once any mapping present in both models carries
        // unknown content in the source, the shared mappings must keep the same relative order.
        // The target also may not place a new mapping before the last shared one. Mappings dropped
        // from the source are skipped over.
        for (String policyName : CollectionUtils.setIntersection(source.getPolicyNames(), target.getPolicyNames())) {
            List<Mapping> sourceMappings = source.getMappingsForPolicy(policyName);
            List<Mapping> targetMappings = target.getMappingsForPolicy(policyName);

            Set<Mapping> existingMappings = CollectionUtils.setIntersection(sourceMappings, targetMappings);
            boolean unknown = false;
            // The flag is set by unknown feature actions, or by shaping or any queueing with
            // unknown elements.
            for (Mapping mapping : existingMappings) {
                List<UnknownFeature> unknownFeatures = source.getUnknownFeatures(mapping);
                Shaping shaping = source.getShaping(mapping);
                if (!unknownFeatures.isEmpty() || (shaping != null && shaping.isHasUnknownElement())) {
                    unknown = true;
                }
                for (Queueing queueing : source.getQueueings(mapping)) {
                    if (queueing.isHasUnknownElement()) {
                        unknown = true;
                        break;
                    }
                }
            }

            if (unknown) {
                Set<Mapping> newMappings = CollectionUtils.setDifference(targetMappings, sourceMappings);

                Iterator<Mapping> sourceMappingIterator = sourceMappings.iterator();
                Iterator<Mapping> targetMappingIterator = targetMappings.iterator();
                // Each pass finds the next shared mapping in each list and requires the two to be
                // equal; class-default counts as shared when both models have it. Example: source
                // [A, X, B], target [A, B, N], with unknown features on A. X is skipped, A matches
                // A and B matches B, and N is never read, so the policy passes. Target [A, N, B]
                // fails when N is met while looking for the second shared mapping. Target [B, A]
                // fails when A is compared with B.
                for (int i = 0; i < existingMappings.size(); ++i) {
                    Mapping sourceMapping;
                    // Running out of a list before every shared mapping is matched is reported
                    // with the same reorder message.
                    while (true) {
                        if (!sourceMappingIterator.hasNext()) {
                            return AnnotatedBoolean.getFalse(
                                new IncompatibleConfigException("Cannot re-order classes which have unknown feature actions"));
                        }

                        sourceMapping = sourceMappingIterator.next();

                        if (newMappings.contains(sourceMapping)) {
                            return AnnotatedBoolean.getFalse(
                                new IncompatibleConfigException("Cannot re-order classes which have unknown feature actions"));
                        }

                        if (existingMappings.contains(sourceMapping)) {
                            break;
                        }
                    }

                    Mapping targetMapping;
                    while (true) {
                        if (!targetMappingIterator.hasNext()) {
                            return AnnotatedBoolean.getFalse(
                                new IncompatibleConfigException("Cannot re-order classes which have unknown feature actions"));
                        }

                        targetMapping = targetMappingIterator.next();

                        if (newMappings.contains(targetMapping)) {
                            return AnnotatedBoolean.getFalse(
                                new IncompatibleConfigException("Cannot re-order classes which have unknown feature actions"));
                        }

                        if (existingMappings.contains(targetMapping)) {
                            break;
                        }
                    }

                    if (!sourceMapping.equals(targetMapping)) {
                        return AnnotatedBoolean.getFalse(
                            new IncompatibleConfigException("Cannot re-order classes which have unknown feature actions"));
                    }
                }
            }
        }

        return AnnotatedBoolean.getTrue();
    }

    /**
     * @return A set of mappings that also exist in target where one or more unknown feature actions are removed from the
     * mapping.
     */
    private static ImmutableSet<Mapping> getExistingMappingsWithMandatoryRemoval(ConfigModel source, ConfigModel target) {
        // Two passes build the set. The first marks a shared mapping when some source unknown
        // feature is missing from the target list. The second walks each shared policy's target
        // list in order while advancing one source iterator. It marks shared non-default source
        // mappings that would otherwise sit out of order.
        ImmutableSetBuilder<Mapping> toRemove = new ImmutableSetBuilder<>();

        Set<Mapping> existingMappings = CollectionUtils.setIntersection(source.getMappings(), target.getMappings());
        for (Mapping mapping : existingMappings) {
            List<UnknownFeature> sourceUnknowns = source.getUnknownFeatures(mapping);
            List<UnknownFeature> targetUnknowns = target.getUnknownFeatures(mapping);

            for (UnknownFeature feature : sourceUnknowns) {
                if (!targetUnknowns.contains(feature)) {
                    toRemove.add(mapping);
                    break;
                }
            }
        }

        // Example of the second pass: source [A, B], target [B, A]. Target B is shared and
        // unmarked, so the source walk passes A, marks it, and stops at B. Target A is then
        // marked, so any remaining source mappings would be marked too (there are none). The
        // result is {A}: B stays while A is removed and placed after it.
        for (String policyName : CollectionUtils.setIntersection(source.getPolicyNames(), target.getPolicyNames())) {

            Iterator<Mapping> sourceMappingIterator = source.getMappingsForPolicy(policyName).iterator();
            Iterator<Mapping> targetMappingIterator = target.getMappingsForPolicy(policyName).iterator();

            while (sourceMappingIterator.hasNext() && targetMappingIterator.hasNext()) {
                Mapping targetMapping = targetMappingIterator.next();

                //class-default must be at the end of the class list.
                if (targetMapping.getClassName().equals("class-default")) {
                    // class-default is skipped on the target side, and neither source walk of this
                    // pass ever marks it.
                    continue;
                }

                boolean targetExisting = existingMappings.contains(targetMapping);
                // toRemove is read while it is still being built, so marks from the first pass and
                // from earlier target mappings both count.
                boolean targetRemoved = toRemove.contains(targetMapping);
                if (!targetExisting || targetRemoved) {
                    // A new or already marked target mapping means every shared non-default
                    // mapping still ahead in the source list is marked.
                    while (sourceMappingIterator.hasNext()) {
                        Mapping sourceMapping = sourceMappingIterator.next();

                        if (!sourceMapping.getClassName().equals("class-default") &&
                            existingMappings.contains(sourceMapping)) {
                            toRemove.add(sourceMapping);
                        }
                    }
                } else {
                    // The first portion leading up to this mapping, if it would otherwise be kept, must be removed.
                    while (true) {
                        // The source iterator is advanced with no hasNext test. This branch
                        // requires targetMapping to still lie ahead in the source list, which
                        // holds when every shared mapping passed so far was either matched earlier
                        // or marked.
                        Mapping sourceMapping = sourceMappingIterator.next();
                        if (targetMapping.equals(sourceMapping)) {
                            break;
                        }

                        if (existingMappings.contains(sourceMapping) &&
                            !sourceMapping.getClassName().equals("class-default")) {
                            toRemove.add(sourceMapping);
                        }
                    }
                }
            }
        }

        // freeze returns the collected marks as an ImmutableSet; an empty set means every shared
        // mapping can stay in place.
        return toRemove.freeze();
    }

    /**
     * @return A set of mappings that also exist in target where Shaping or Queueing wants to keep its configuration.
     */
    private static ImmutableSet<Mapping> getExistingMappingsWithProhibitedRemoval(ConfigModel source, ConfigModel target) {
        // Marks shared mappings that must survive the update. These are class-default; a mapping
        // whose shaping is equal in both models and has unknown elements; and one whose queueings
        // are equal and, per QueueingUtils, carry unknown elements in the target. A mapping that
        // keeps at least one of its source unknown feature actions is also marked. Each mapping
        // stops being checked once it is marked.
        ImmutableSetBuilder<Mapping> toKeep = new ImmutableSetBuilder<>();

        Set<Mapping> existingMappings = CollectionUtils.setIntersection(source.getMappings(), target.getMappings());
        for (Mapping mapping : existingMappings) {
            if (mapping.getClassName().equals("class-default")) {
                toKeep.add(mapping);
                continue;
            }

            Shaping sourceShaping = source.getShaping(mapping);
            Shaping targetShaping = target.getShaping(mapping);

            if (sourceShaping != null && Objects.equals(sourceShaping, targetShaping) &&
                sourceShaping.isHasUnknownElement()) {
                toKeep.add(mapping);
                continue;
            }

            if (Objects.equals(source.getQueueings(mapping), target.getQueueings(mapping))
                    && QueueingUtils.checkIfTargetQueueingsHaveUnknownElements(source, target, mapping)) {
                toKeep.add(mapping);
                continue;
            }

            List<UnknownFeature> sourceUnknowns = source.getUnknownFeatures(mapping);
            List<UnknownFeature> targetUnknowns = target.getUnknownFeatures(mapping);

            for (UnknownFeature feature : targetUnknowns) {
                if (sourceUnknowns.contains(feature)) {
                    toKeep.add(mapping);
                    break;
                }
            }
        }

        return toKeep.freeze();
    }

    /**
     * Keeps the UNKNOWN match statements in their input order. The result is a new list sized to
     * the input; an empty input gives an empty list.
     */
    private static List<MatchStatement> getUnknownMatchStatements(List<MatchStatement> matchStatements) {
        List<MatchStatement> unknown = new ArrayList<>(matchStatements.size());

        for (MatchStatement matchStatement : matchStatements) {
            if (matchStatement.getType().equals(MatchStatement.Type.UNKNOWN)) {
                unknown.add(matchStatement);
            }
        }

        return unknown;
    }

    /**
     * Builds the command list in application order; the section comments below mark the areas. It
     * expects checkCompatible to have passed and dereferences target.getDeviceCapabilities() in
     * the QoS sections, so the target must have capabilities. Three sets are threaded through the
     * QoS helpers: the mappings whose queueing, random-detect or shaping removal has already been
     * emitted.
     */
    private List<UpdateCommand> getUpdateCommandsInternal(ConfigModel source, ConfigModel target) {
        // Shared by removeMapping, removeQueueing and the QoS loops. A mapping in this set has had
        // a queueing removal emitted, which suppresses repeated removals and makes the add phase
        // apply its target queueings again.
        Set<Mapping> removedQueueings = new HashSet<>();

        // Mappings whose random-detect removal was emitted; used to avoid duplicate removals and
        // to set the target random-detect again in the add loop.
        Set<Mapping> removedRandomDetects = new HashSet<>();
        // Mappings whose shaping was removed through removeShaping; both shaping passes set the
        // target shaping again for these.
        Set<Mapping> removedShapings = new HashSet<>();

        List<UpdateCommand> commands = new ArrayList<>();

        // Protocols leaving the configuration. A USER_DEFINED protocol removes each of its tcp and
        // udp entries that exists, while a BUILT_IN_CUSTOM protocol removes its port mapping per
        // transport.
        for (String protocolName : CollectionUtils.setDifference(source.getNbarProtocolNames(), target.getNbarProtocolNames())) {
            NbarProtocol protocol = source.getNbarProtocol(protocolName);
            String name = protocol.getName();

            if (!protocol.getType().equals(NbarProtocol.Type.BUILT_IN_CUSTOM) &&
                !protocol.getType().equals(NbarProtocol.Type.USER_DEFINED)) {
                // checkCompatible rejects this case on the getUpdateCommands path; the throw keeps
                // the invariant explicit here.
                throw new RuntimeException("can't remove nbar protocol with type: " + protocol.getType());
            }

            if (protocol.getType().equals(NbarProtocol.Type.USER_DEFINED)) {
                NbarProtocolEntry tcpSettings = protocol.getTcpSettings();
                if (tcpSettings != null) {
                    commands.add(updateFactory
                                         .makeRemoveUserDefinedNbarProtocolCommand(name, "tcp", tcpSettings));
                }

                NbarProtocolEntry udpSettings = protocol.getUdpSettings();
                if (udpSettings != null) {
                    commands.add(updateFactory
                                         .makeRemoveUserDefinedNbarProtocolCommand(name, "udp", udpSettings));
                }
            } else {
                // The port list for a removal prefers the remapped ports and falls back to the
                // entry's own ports. Example: remapped TCP ports [8080] give a removal with
                // [8080]. No remapped ports but TCP settings give a removal with the settings'
                // ports. Neither gives no TCP command.
                if (protocol.getRemappedTcpPorts().size() > 0) {
                    commands.add(
                        updateFactory.makeRemoveNbarProtocolMappingCommand(protocolName, "tcp",
                                                                           protocol.getRemappedTcpPorts()));
                } else if (protocol.getTcpSettings() != null) {
                    commands.add(
                        updateFactory.makeRemoveNbarProtocolMappingCommand(protocolName, "tcp",
                                                                           protocol.getTcpSettings().getPorts()));
                }

                // Same choice for UDP, made independently of the TCP result.
                if (protocol.getRemappedUdpPorts().size() > 0) {
                    commands.add(
                        updateFactory.makeRemoveNbarProtocolMappingCommand(protocolName, "udp",
                                                                           protocol.getRemappedUdpPorts()));
                } else if (protocol.getUdpSettings() != null) {
                    commands.add(
                        updateFactory.makeRemoveNbarProtocolMappingCommand(protocolName, "udp",
                                                                           protocol.getUdpSettings().getPorts()));
                }
            }
        }

        // Added protocols must be USER_DEFINED; any other type throws. A port mapping follows the
        // add only when that transport has both settings and remapped ports, so remapped UDP ports
        // without UDP settings produce no command.
        for (String protocolName : CollectionUtils.setDifference(target.getNbarProtocolNames(), source.getNbarProtocolNames())) {
            NbarProtocol protocol = target.getNbarProtocol(protocolName);

            if (!protocol.getType().equals(NbarProtocol.Type.USER_DEFINED)) {
                throw new RuntimeException("can't add nbar protocol with type: " + protocol.getType());
            }

            NbarProtocolEntry tcpSettings = protocol.getTcpSettings();
            if (tcpSettings != null) {
                commands.add(
                    updateFactory.makeAddUserDefinedNbarProtocolCommand(protocolName, "tcp", tcpSettings));

                // The mapping is set right after its entry is added, so each transport's two
                // commands stay adjacent.
                List<Integer> ports = protocol.getRemappedTcpPorts();
                if (!ports.isEmpty()) {
                    commands.add(
                        updateFactory.makeSetNbarProtocolMappingCommand(protocolName, "tcp", ports));
                }
            }

            NbarProtocolEntry udpSettings = protocol.getUdpSettings();
            if (udpSettings != null) {
                commands.add(
                    updateFactory.makeAddUserDefinedNbarProtocolCommand(protocolName, "udp", udpSettings));

                List<Integer> ports = protocol.getRemappedUdpPorts();
                if (!ports.isEmpty()) {
                    commands.add(
                        updateFactory.makeSetNbarProtocolMappingCommand(protocolName, "udp", ports));
                }
            }
        }

        // Changed protocols. Entry changes can be expressed only on USER_DEFINED protocols, while
        // pure port-remap changes work on any type; other entry changes throw. Commands go in this
        // order: remove old entries, add new entries, remove port mappings that became empty, then
        // set the new port mappings.
        for (String protocolName : CollectionUtils.setIntersection(source.getNbarProtocolNames(), target.getNbarProtocolNames())) {
            NbarProtocol oldProtocol = source.getNbarProtocol(protocolName);
            NbarProtocol newProtocol = target.getNbarProtocol(protocolName);

            // Equal protocols are skipped entirely, so unchanged protocols never reach the type
            // checks below.
            if (!Objects.equals(oldProtocol, newProtocol)) {
                NbarProtocol.Type type = newProtocol.getType();
                if (!Objects.equals(oldProtocol.getType(), newProtocol.getType())) {
                    throw new RuntimeException("can't change nbar protocol type");
                }

                NbarProtocolEntry oldTcp = oldProtocol.getTcpSettings();
                NbarProtocolEntry newTcp = newProtocol.getTcpSettings();

                NbarProtocolEntry oldUdp = oldProtocol.getUdpSettings();
                NbarProtocolEntry newUdp = newProtocol.getUdpSettings();

                // Entry changes compare whole NbarProtocolEntry objects, while port changes
                // compare the remapped port lists, including their order.
                boolean tcpChanged = !Objects.equals(oldTcp, newTcp);
                boolean udpChanged = !Objects.equals(oldUdp, newUdp);

                List<Integer> oldTcpPorts = oldProtocol.getRemappedTcpPorts();
                List<Integer> newTcpPorts = newProtocol.getRemappedTcpPorts();
                List<Integer> oldUdpPorts = oldProtocol.getRemappedUdpPorts();
                List<Integer> newUdpPorts = newProtocol.getRemappedUdpPorts();

                boolean tcpPortsChanged = !Objects.equals(oldTcpPorts, newTcpPorts);
                boolean udpPortsChanged = !Objects.equals(oldUdpPorts, newUdpPorts);

                // TCP examples. Remapped [81] to [] with the entry unchanged emits one mapping
                // removal with [81]. [81] to [82] emits only a set with [82]. A USER_DEFINED entry
                // change with remapped [81] on both sides emits remove entry, add entry, then a
                // set with [81], because tcpChanged alone triggers the set.
                if (!(tcpChanged || udpChanged) || type.equals(NbarProtocol.Type.USER_DEFINED)) {
                    if (tcpChanged && oldTcp != null) {
                        commands.add(updateFactory
                                             .makeRemoveUserDefinedNbarProtocolCommand(protocolName, "tcp", oldTcp));
                    }

                    if (udpChanged && oldUdp != null) {
                        commands.add(updateFactory
                                             .makeRemoveUserDefinedNbarProtocolCommand(protocolName, "udp", oldUdp));
                    }

                    if (tcpChanged && newTcp != null) {
                        commands.add(updateFactory
                                             .makeAddUserDefinedNbarProtocolCommand(protocolName, "tcp", newTcp));
                    }

                    if (udpChanged && newUdp != null) {
                        commands.add(updateFactory
                                             .makeAddUserDefinedNbarProtocolCommand(protocolName, "udp", newUdp));
                    }

                    // A mapping removal is emitted only when the entry itself is unchanged; when
                    // the entry changed, the old port mapping gets no separate removal.
                    if (newTcpPorts.isEmpty() && !tcpChanged && tcpPortsChanged) {
                        commands.add(updateFactory
                                             .makeRemoveNbarProtocolMappingCommand(protocolName, "tcp", oldTcpPorts));
                    }

                    if (newUdpPorts.isEmpty() && !udpChanged && udpPortsChanged) {
                        commands.add(updateFactory
                                             .makeRemoveNbarProtocolMappingCommand(protocolName, "udp", oldUdpPorts));
                    }

                    if (!newTcpPorts.isEmpty() && (tcpChanged || tcpPortsChanged)) {
                        commands.add(
                            updateFactory.makeSetNbarProtocolMappingCommand(protocolName, "tcp", newTcpPorts));
                    }

                    if (!newUdpPorts.isEmpty() && (udpChanged || udpPortsChanged)) {
                        commands.add(
                            updateFactory.makeSetNbarProtocolMappingCommand(protocolName, "udp", newUdpPorts));
                    }
                } else {
                    throw new RuntimeException("can't modify nbar protocol for type: " + type);
                }
            }
        }

        // update IP SLA config
        if (!(source.getDeviceCapabilities() == null || target.getDeviceCapabilities() == null)) {
            DeviceCapabilities.IpSlaConfigType sourceIpSlaConfigType =
                source.getDeviceCapabilities().getIpSlaConfigType();
            DeviceCapabilities.IpSlaConfigType targetIpSlaConfigType =
                target.getDeviceCapabilities().getIpSlaConfigType();
            // Monitor flags derived from each config type go to the factory. Test and standalone
            // schedule removals use the source flag, while additions and all group schedule
            // commands use the target flag.
            if (IpSlaCommandUtils.checkCompatibleIpSlaConfigType(sourceIpSlaConfigType, targetIpSlaConfigType)) {
                boolean hasSourceMonitor = IpSlaCommandUtils.getIpSlaMonitorStatus(sourceIpSlaConfigType);
                boolean hasTargetMonitor = IpSlaCommandUtils.getIpSlaMonitorStatus(targetIpSlaConfigType);

                boolean sourceResponder = source.isIpSlaResponder();
                boolean targetResponder = target.isIpSlaResponder();

                // The responder change is emitted before any group schedule or test command.
                if (sourceResponder != targetResponder) {
                    commands.add(updateFactory.makeChangeIsResponderCommand(targetResponder, hasTargetMonitor));
                }

                // Ids of tests that receive a schedule from an added group schedule or an added
                // standalone schedule. A replaced test listed here does not get its old schedule
                // restored.
                List<String> testIdsWithAddedscheduleCommand = new ArrayList<>();
                // Group schedule commands are collected first and appended later: removals before
                // any test change, additions after all test and schedule changes.
                List<UpdateCommand> groupSchedulesRemoveCommands = new ArrayList<>();
                List<UpdateCommand> groupSchedulesAddCommands = new ArrayList<>();
                List<UpdateCommand> groupSchedulesReplaceAddCommands = new ArrayList<>();
                List<UpdateCommand> groupSchedulesReplaceRemoveCommands = new ArrayList<>();

                for (String ipSlaGroupId : CollectionUtils
                        .setDifference(source.getIpSlaGroupScheduleIds(), target.getIpSlaGroupScheduleIds())) {
                    IpSlaGroupSchedule ipSlaGroupSchedule = source.getIpSlaGroupSchedule(ipSlaGroupId);

                    groupSchedulesRemoveCommands
                            .add(updateFactory.makeRemoveIpSlaGroupScheduleCommand(ipSlaGroupSchedule, hasTargetMonitor));
                }

                for (String ipslaGroupId : CollectionUtils
                        .setIntersection(source.getIpSlaGroupScheduleIds(), target.getIpSlaGroupScheduleIds())) {
                    if (!Objects.equals(source.getIpSlaGroupSchedule(ipslaGroupId),
                                        target.getIpSlaGroupSchedule(ipslaGroupId))) {

                        IpSlaGroupSchedule oldIpslaGroupSchedule = source.getIpSlaGroupSchedule(ipslaGroupId);
                        IpSlaGroupSchedule newIpslaGroupSchedule = target.getIpSlaGroupSchedule(ipslaGroupId);
                        // Both branches emit the same removal and re-add, so any difference in a
                        // group schedule replaces it, and its test ids are recorded as scheduled.
                        if (!oldIpslaGroupSchedule.isFieldsOtherThanIdsEqual(newIpslaGroupSchedule)) {
                            groupSchedulesRemoveCommands.add(
                                updateFactory.makeRemoveIpSlaGroupScheduleCommand(oldIpslaGroupSchedule, hasTargetMonitor));

                            groupSchedulesAddCommands.add(
                                updateFactory.makeAddIpSlaGroupScheduleCommand(newIpslaGroupSchedule, hasTargetMonitor));
                            testIdsWithAddedscheduleCommand.addAll(newIpslaGroupSchedule.getIpSlaIds());
                        } else {
                            groupSchedulesRemoveCommands.add(
                                updateFactory.makeRemoveIpSlaGroupScheduleCommand(oldIpslaGroupSchedule, hasTargetMonitor));

                            groupSchedulesAddCommands.add(
                                updateFactory.makeAddIpSlaGroupScheduleCommand(newIpslaGroupSchedule, hasTargetMonitor));
                            testIdsWithAddedscheduleCommand.addAll(newIpslaGroupSchedule.getIpSlaIds());
                        }
                    }
                }

                // Group schedules new to the target are only queued for the final addition step,
                // and their test ids are recorded.
                for (String ipSlaGroupId : CollectionUtils
                        .setDifference(target.getIpSlaGroupScheduleIds(), source.getIpSlaGroupScheduleIds())) {
                    IpSlaGroupSchedule ipSlaGroupSchedule = target.getIpSlaGroupSchedule(ipSlaGroupId);

                    groupSchedulesAddCommands
                            .add(updateFactory.makeAddIpSlaGroupScheduleCommand(ipSlaGroupSchedule, hasTargetMonitor));
                    testIdsWithAddedscheduleCommand.addAll(ipSlaGroupSchedule.getIpSlaIds());
                }

                for (UpdateCommand removeGroupScheduleCommand : groupSchedulesRemoveCommands) {
                    commands.add(removeGroupScheduleCommand);
                }

                for (UpdateCommand replaceRemoveGroupScheduleCommand : groupSchedulesReplaceRemoveCommands) {
                    commands.add(replaceRemoveGroupScheduleCommand);
                }

                List<String> removedTests = new ArrayList<>();

                // Set differences have no defined order, so ids are sorted for a deterministic
                // output. The sort is by string, so "10" comes before "9".
                List<String> sortedIds = new ArrayList<>(CollectionUtils.setDifference(source.getIpSlaIds(), target.getIpSlaIds()));
                Collections.sort(sortedIds);

                for (String ipSlaId : sortedIds) {
                    commands.add(updateFactory.makeRemoveIpSlaCommand(ipSlaId, hasSourceMonitor));
                    // Schedules of tests removed here get no separate schedule removal.
                    removedTests.add(ipSlaId);
                }

                sortedIds = new ArrayList<>(CollectionUtils.setDifference(target.getIpSlaIds(), source.getIpSlaIds()));
                Collections.sort(sortedIds);

                for (String ipSlaId : sortedIds) {
                    IpSla ipSla = target.getIpSla(ipSlaId);
                    commands.add(updateFactory.makeAddIpSlaCommand(ipSla, hasTargetMonitor));
                }

                List<IpSlaScheduleEntity> testScheduleForReplaceTests = new ArrayList<>();

                // Shared tests that differ are replaced: a removal with the source monitor flag,
                // then an addition with the target flag. The source schedule, if any, is
                // remembered so it can be restored after the re-add.
                sortedIds = new ArrayList<>(CollectionUtils.setIntersection(source.getIpSlaIds(), target.getIpSlaIds()));
                Collections.sort(sortedIds);

                for (String ipSlaId : sortedIds) {
                    if (!Objects.equals(source.getIpSla(ipSlaId), target.getIpSla(ipSlaId))) {
                        commands.add(updateFactory.makeRemoveIpSlaCommand(ipSlaId, hasSourceMonitor));
                        IpSla ipSla = target.getIpSla(ipSlaId);
                        commands.add(updateFactory.makeAddIpSlaCommand(ipSla, hasTargetMonitor));
                        if (source.hasIpSlaSchedule(ipSlaId)) {
                            testScheduleForReplaceTests.add(source.getIpSlaSchedule(ipSlaId));
                        }
                    }
                }

                // Schedules only in the source are removed, except those of tests already removed
                // above.
                for (IpSlaScheduleEntity ipSlaScheduleEntity : CollectionUtils
                        .setDifference(source.getIpSlaSchedule(), target.getIpSlaSchedule())) {
                    String id = ipSlaScheduleEntity.getId();
                    if (!removedTests.contains(id)) {
                        commands.add(updateFactory.makeRemoveIpSlaScheduleCommand(ipSlaScheduleEntity.getId(), hasSourceMonitor));
                    }
                }

                // Schedules new or changed in the target are added and recorded, so a replaced
                // test with the same id is not given its old schedule back.
                for (IpSlaScheduleEntity ipSlaScheduleEntity : CollectionUtils
                        .setDifference(target.getIpSlaSchedule(), source.getIpSlaSchedule())) {
                    commands.add(updateFactory.makeAddIpSlaScheduleCommand(ipSlaScheduleEntity, hasTargetMonitor));
                    testIdsWithAddedscheduleCommand.add(ipSlaScheduleEntity.getId());
                }

                // Restores the source schedule of each replaced test unless another command
                // already schedules it. Example: test 5 changes but its schedule S is equal in
                // both models, so S is in neither difference and is re-added here. If S changed,
                // the previous loop adds the target schedule, records 5, and the old S is skipped.
                for (IpSlaScheduleEntity ipSlaScheduleEntity : testScheduleForReplaceTests) {
                    if (!testIdsWithAddedscheduleCommand.contains(ipSlaScheduleEntity.getId())) {
                        commands.add(updateFactory.makeAddIpSlaScheduleCommand(ipSlaScheduleEntity, hasTargetMonitor));
                    }
                }

                for (UpdateCommand addGroupScheduleCommand : groupSchedulesAddCommands) {
                    commands.add(addGroupScheduleCommand);
                }

                for (UpdateCommand replaceAddGroupScheduleCommand : groupSchedulesReplaceAddCommands) {
                    commands.add(replaceAddGroupScheduleCommand);
                }
            }
        }
        // time-range
        generateAddOrReplaceTimeRangeCommands(source, target, commands);

        // Remove service-acl > Update ACL > Modify Interface > Add service-acl

        // remove service acls, we will add it back later
        for (ServiceAcl sa : CollectionUtils.setDifference(source.getServiceAcls(), target.getServiceAcls())) {
            commands.add(updateFactory.makeRemoveServiceAclCommand(sa));
        }

        // update acl
        generateUpdateAclCommands(source, target, commands);

        // Modify Interface
        for (String interfaceName : CollectionUtils.setIntersection(source.getInterfaceNames(), target.getInterfaceNames())) {

            // Only preclassify and PPP multilink are changed here, since checkCompatible fixed
            // every other checked property of shared interfaces. A PPP multilink dropped in the
            // target is removed using the source settings.
            Interface sourceInterface = source.getInterface(interfaceName);
            Interface targetInterface = target.getInterface(interfaceName);

            PppMultilink sourcePppMultilink = source.getPppMultilink(interfaceName);
            PppMultilink targetPppMultilink = target.getPppMultilink(interfaceName);

            if (sourceInterface.isPreclassify() != targetInterface.isPreclassify()) {
                commands.add(updateFactory.makeSetPreclassifyCommand(interfaceName, targetInterface.isPreclassify()));
            }

            if (!Objects.equals(sourcePppMultilink, targetPppMultilink)) {
                if (targetPppMultilink != null) {
                    commands.add(updateFactory.makeSetPppMultilinkCommand(interfaceName, targetPppMultilink));
                } else {
                    commands.add(updateFactory.makeRemovePppMultilinkCommand(interfaceName, sourcePppMultilink));
                }
            }
        }


        // Add service-acl > Policy > Class > Mapping
        // add service acls back
        for (ServiceAcl sa : CollectionUtils.setDifference(target.getServiceAcls(), source.getServiceAcls())) {
            commands.add(updateFactory.makeAddServiceAclCommand(sa));
        }

        for (ServicePolicy sp : CollectionUtils.setDifference(source.getServicePolicies(), target.getServicePolicies())) {
            Policy policy = source.getPolicy(sp.getPolicyName());

            // The policy type comes from the source, where the policy is known to exist. The OS
            // type is read from the target capabilities.
            commands.add(updateFactory.makeRemoveServicePolicyCommand(sp, policy.getType(), target.getDeviceCapabilities().getOsType()));
        }

        // Nestings whose parent policy is deleted get no command of their own; the parent policy
        // is removed further down.
        for (Nesting nesting : CollectionUtils.setDifference(source.getNestings(), target.getNestings())) {
            if (target.hasPolicy(nesting.getParentPolicyName())) {
                commands.add(updateFactory.makeRemoveNestingCommand(nesting));
            }
        }

        // Remove mappings that are gone from policies which remain in target
        for (Mapping mapping : CollectionUtils.setDifference(source.getMappings(), target.getMappings())) {
            // Mappings of deleted policies are likewise left to the policy removal. Only mappings
            // dropped from a surviving policy are removed one by one, through removeMapping, which
            // also clears descendant queueings and flow monitors.
            if (target.hasPolicy(mapping.getPolicyName())) {
                removeMapping(source, target, mapping, removedQueueings, removedRandomDetects, commands);
            }
        }

        for (String interfaceName : CollectionUtils.setIntersection(source.getInterfaceNames(), target.getInterfaceNames())) {
            Interface sourceInterface = source.getInterface(interfaceName);
            Interface targetInterface = target.getInterface(interfaceName);

            // Only disabling is emitted here, before policies and classes are removed; enabling
            // waits until after service policies are attached near the end.
            if (sourceInterface.isMaceEnabled() != targetInterface.isMaceEnabled()) {
                if (!targetInterface.isMaceEnabled()) {
                    // Disable MACE
                    commands.add(updateFactory.makeChangeMaceEnabled(interfaceName, false));
                }
            }
        }

        // Cascade remove : Policy > Class
        for (String policyName : CollectionUtils.setDifference(source.getPolicyNames(), target.getPolicyNames())) {
            // Whole policies are removed before classes, and every removal in this block precedes
            // the policy, class and match additions below.
            commands.add(updateFactory.makeRemovePolicyCommand(source.getPolicy(policyName), target.getDeviceCapabilities().getOsType()));
        }

        for (String className : CollectionUtils.setDifference(source.getClassNames(), target.getClassNames())) {
            commands.add(updateFactory.makeRemoveClassCommand(source.getClass(className), target.getDeviceCapabilities().getOsType()));
        }

        // Match statements dropped from a surviving class are removed individually; the matches of
        // a deleted class get no separate command.
        for (String className : CollectionUtils.setIntersection(source.getClassNames(), target.getClassNames())) {
            for (MatchStatement matchStatement : CollectionUtils.setDifference(source.getMatchStatements(className), target.getMatchStatements(className))) {
                commands.add(updateFactory.makeRemoveMatchStatementCommand(source.getClass(className), matchStatement));
            }
        }

        //policy description changed
        for (String policyName : CollectionUtils.setIntersection(source.getPolicyNames(), target.getPolicyNames())) {
            Policy oldPolicy = source.getPolicy(policyName);
            Policy newPolicy = target.getPolicy(policyName);

            if (!Objects.equals(oldPolicy.getDescription(), newPolicy.getDescription())) {
                commands.add(updateFactory.makeSetPolicyDescriptionCommand(policyName, newPolicy.getDescription()));
            }
        }

        //class description changed
        for (String className : CollectionUtils.setIntersection(source.getClassNames(), target.getClassNames())) {
            com.melritix.lanet.commons.core.deviceconfig.model.entity.Class oldClass = source.getClass(className);
            com.melritix.lanet.commons.core.deviceconfig.model.entity.Class newClass = target.getClass(className);

            if (!Objects.equals(oldClass.getDescription(), newClass.getDescription())) {
                commands.add(updateFactory.makeSetClassDescriptionCommand(className, newClass.getDescription()));
            }

            // The command is built from the target class, so it carries the class as it will be
            // after the update.
            if (!Objects.equals(oldClass.getMatchOperator(), newClass.getMatchOperator())) {
                commands.add(updateFactory.makeSetClassMatchOperatorCommand(target.getClass(className), newClass.getMatchOperator()));
            }
        }

        // Add Policy > Class > Match statements
        for (String policyName : CollectionUtils.setDifference(target.getPolicyNames(), source.getPolicyNames())) {
            // Additions run in this order: policies, then classes, then match statements.
            commands.add(updateFactory.makeAddPolicyCommand(target.getPolicy(policyName)));
        }

        for (String className : CollectionUtils.setDifference(target.getClassNames(), source.getClassNames())) {
            commands.add(updateFactory.makeAddClassCommand(target.getClass(className)));
        }

        // Iterates every target class and treats an absent source class as having no matches, so a
        // new class gets all its match statements and an existing class only the new ones.
        for (String className : target.getClassNames()) {
            Collection<MatchStatement> sourceMatches =
                source.hasClass(className) ? source.getMatchStatements(className) : Collections.<MatchStatement>emptyList();
            for (MatchStatement matchStatement : CollectionUtils.setDifference(target.getMatchStatements(className), sourceMatches)) {
                commands.add(updateFactory.makeAddMatchStatementCommand(target.getClass(className), matchStatement));
            }
        }

        // Shared and new mappings are fixed here. removedMappings collects shared mappings removed
        // while reordering, which must then be added back with all their actions.
        Set<Mapping> existingMappings = CollectionUtils.setIntersection(source.getMappings(), target.getMappings());
        Set<Mapping> newMappings = CollectionUtils.setDifference(target.getMappings(), source.getMappings());

        Set<Mapping> removedMappings = new HashSet<>();

        // For each target policy, target mappings are matched against a single pass over that
        // policy's source mappings, so the resulting order follows the target. Example: source [A,
        // B, C], target [A, N, B, C]. A lines up with A; N is new, so B and C are removed and N is
        // added. B and C are then in removedMappings, so each is added again after N, giving A, N,
        // B, C.
        for (String policyName : target.getPolicyNames()) {
            Iterator<Mapping> sourceMappingIterator =
                source.hasPolicy(policyName) ? source.getMappingsForPolicy(policyName).iterator() : CollectionUtils.<Mapping>emptyIterator();

            for (Mapping targetMapping : target.getMappingsForPolicy(policyName)) {

                //class-default must be at the end of the class list.
                if (targetMapping.getClassName().equals("class-default")) {
                    // class-default in the target is skipped; in the source it is also left alone
                    // by both drain loops.
                    continue;
                }

                if (newMappings.contains(targetMapping)) {
                    //In this case, we are removing all mappings, and then adding only the new ones.

                    while (sourceMappingIterator.hasNext()) {
                        // Drains the rest of this policy's source list, removing every shared
                        // non-default mapping; each is added back when the target walk reaches it.
                        Mapping sourceMapping = sourceMappingIterator.next();

                        if (!sourceMapping.getClassName().equals("class-default") &&
                            existingMappings.contains(sourceMapping)) {

                            //Remove mapping
                            removeMapping(source, target, sourceMapping, removedQueueings, removedRandomDetects, commands);
                            removedMappings.add(sourceMapping);
                        }
                    }

                    // The new mapping is added after the drain, so the removed shared mappings are
                    // re-added after it.
                    commands.add(updateFactory.makeAddMappingCommand(targetMapping, target.getPolicy(targetMapping.getPolicyName())));
                } else if (existingMappings.contains(targetMapping)) {
                    // early check so we don't remove an existing mapping for unknown feature actions and then try to re-add it later
                    if (!removedMappings.contains(targetMapping)) {
                        // Every shared non-default mapping the source iterator has already passed
                        // was either matched by an earlier target mapping or put into
                        // removedMappings. So when this mapping is not in removedMappings, it
                        // still lies ahead and the loop reaches it without a hasNext test.
                        // Example: source [A, B], target [B, A]: for B the loop removes A; for A
                        // this block is skipped because A is already removed.
                        Mapping sourceMapping;
                        while (true) {
                            // Remove mappings that precede the existing mapping
                            sourceMapping = sourceMappingIterator.next();
                            if (targetMapping.equals(sourceMapping)) {
                                break;
                            }

                            // Shared mappings passed on the way are removed; mappings absent from
                            // the target were already removed earlier and are simply skipped.
                            if (existingMappings.contains(sourceMapping)) {
                                //Remove mapping
                                removeMapping(source, target, sourceMapping, removedQueueings, removedRandomDetects, commands);
                                removedMappings.add(sourceMapping);
                            }
                        }

                        // If an existing mapping requires removal of unknown feature actions then remove it as well
                        // Note: At this point targetMapping and sourceMapping are identical
                        List<UnknownFeature> sourceUnknown = source.getUnknownFeatures(sourceMapping);
                        List<UnknownFeature> targetUnknown = target.getUnknownFeatures(sourceMapping);
                        // Any difference in the unknown feature list removes the mapping.
                        // checkCompatible only lets a non-default class drop all its unknown
                        // actions, so the mapping is then re-added without them.
                        if (!sourceUnknown.equals(targetUnknown)) {
                            removeMapping(source, target, sourceMapping, removedQueueings, removedRandomDetects, commands);
                            removedMappings.add(sourceMapping);
                        }
                    }

                    // if this mapping was removed then all mappings that preceded it were removed as well
                    if (removedMappings.contains(targetMapping)) {
                        //In this case, we are removing all mappings, and then adding only the new ones.

                        // class default should already be at the end
                        while (sourceMappingIterator.hasNext()) {
                            // A removed shared mapping forces the rest of the source list to be
                            // removed as well; later shared mappings then take this same path when
                            // the walk reaches them.
                            Mapping sourceMapping = sourceMappingIterator.next();

                            if (!sourceMapping.getClassName().equals("class-default") &&
                                existingMappings.contains(sourceMapping)) {

                                //Remove mapping
                                removeMapping(source, target, sourceMapping, removedQueueings, removedRandomDetects, commands);
                                removedMappings.add(sourceMapping);
                            }
                        }

                        // Re-adds the mapping to its target policy. Its markings, queueing,
                        // shaping and other actions are applied again by the later passes, which
                        // check removedMappings.
                        commands.add(updateFactory.makeAddMappingCommand(targetMapping, target.getPolicy(targetMapping.getPolicyName())));

                        // Nestings present in both models are not in the nesting difference
                        // handled near the end, so a re-added mapping gets them added back here.
                        Set<Nesting> existingNestings = CollectionUtils.setIntersection(
                            source.getNestingsForMapping(targetMapping),
                            target.getNestingsForMapping(targetMapping));

                        // Each nesting is added with the type of its parent policy as found in the
                        // target.
                        for (Nesting nesting : existingNestings) {
                            PolicyMapType policyType = target.getPolicy(nesting.getParentPolicyName()).getType();
                            commands.add(updateFactory.makeAddNestingCommand(nesting, policyType));
                        }
                    }
                }
            }
        }

        // When a shared parent mapping's queueings change and its policy nests others, queueing is
        // removed from the child and grandchild mappings below it, grandchildren first. Their
        // shapings are removed too, but only when the parent mapping has no shaping. Only two
        // levels of nesting are walked.
        for (Mapping mapping : CollectionUtils.setDifference(existingMappings, removedMappings)) {
            // Read from the source before any change; it decides whether descendant shapings
            // survive the queueing cascade.
            boolean parentHasShaping = source.getShaping(mapping) != null;
            // The cascade is skipped when the parent's queueing removal was already emitted, or
            // when its policy is not a parent in any source nesting.
            if (!Objects.equals(source.getQueueings(mapping), target.getQueueings(mapping))
                    && !removedQueueings.contains(mapping) && source.hasNestingForParentPolicy(mapping.getPolicyName())) {
                for (Nesting cNesting : source.getNestingsForMapping(mapping)) {
                    for (Mapping cMapping : source.getMappingsForPolicy(cNesting.getChildPolicyName())) {
                        for (Nesting gcNesting : source.getNestingsForMapping(cMapping)) {
                            for (Mapping gcMapping : source.getMappingsForPolicy(gcNesting.getChildPolicyName())) {
                                for (Queueing gcQueueing : source.getQueueings(gcMapping)) {
                                    removeQueueing(source, gcMapping, removedQueueings, removedRandomDetects, commands, gcQueueing);
                                }

                                Shaping gcShaping = source.getShaping(gcMapping);
                                if (gcShaping != null) {
                                    if (!parentHasShaping) {
                                        removeShaping(source, gcMapping, removedShapings, removedRandomDetects, commands);
                                    }
                                }
                            }
                        }

                        for (Queueing queueing : source.getQueueings(cMapping)) {
                            removeQueueing(source, cMapping, removedQueueings, removedRandomDetects, commands, queueing);
                        }

                        Shaping cShaping = source.getShaping(cMapping);
                        if (cShaping != null) {
                            if (!parentHasShaping) {
                                removeShaping(source, cMapping, removedShapings, removedRandomDetects, commands);
                            }
                        }
                    }
                }
            }
        }

        // Counterpart of the queueing cascade for shaping. When a shaped parent mapping's shaping
        // changes, child and grandchild shapings are removed, and their queueings too when the
        // parent has no queueing.
        for (Mapping mapping : CollectionUtils.setDifference(existingMappings, removedMappings)) {
            Shaping oldShaping = source.getShaping(mapping);
            Shaping newShaping = target.getShaping(mapping);
            // Read from the source; a parent with queueing keeps descendant queueings out of this
            // cascade.
            boolean parentHasQueueing = !source.getQueueings(mapping).isEmpty();
            // Skipped when the parent's shaping was already removed, when it had no shaping, or
            // when its policy nests nothing in the source.
            if (oldShaping != null && !Objects.equals(oldShaping, newShaping) && !removedShapings.contains(mapping)
                    && source.hasNestingForParentPolicy(mapping.getPolicyName())) {
                for (Nesting cNesting : source.getNestingsForMapping(mapping)) {
                    for (Mapping cMapping : source.getMappingsForPolicy(cNesting.getChildPolicyName())) {
                        for (Nesting gcNesting : source.getNestingsForMapping(cMapping)) {
                            for (Mapping gcMapping : source.getMappingsForPolicy(gcNesting.getChildPolicyName())) {
                                Shaping gcShaping = source.getShaping(gcMapping);
                                if (gcShaping != null) {
                                    removeShaping(source, gcMapping, removedShapings, removedRandomDetects, commands);
                                }

                                if (!parentHasQueueing) {
                                    for (Queueing queueing : source.getQueueings(gcMapping)) {
                                        removeQueueing(source, gcMapping, removedQueueings, removedRandomDetects, commands, queueing);
                                    }
                                }
                            }
                        }

                        Shaping cShaping = source.getShaping(cMapping);
                        if (cShaping != null) {
                            removeShaping(source, cMapping, removedShapings, removedRandomDetects, commands);
                        }

                        if (!parentHasQueueing) {
                            for (Queueing queueing : source.getQueueings(cMapping)) {
                                removeQueueing(source, cMapping, removedQueueings, removedRandomDetects, commands, queueing);
                            }
                        }
                    }
                }
            }
        }

        //Remove Policy > DBL
        for (Mapping mapping : CollectionUtils.setDifference(existingMappings, removedMappings)) {
            Dbl oldDbl = source.getDbl(mapping);
            Dbl newDbl = target.getDbl(mapping);

            // Only a DBL that disappears is removed; a changed DBL gets only the add command in
            // the add loop.
            if (oldDbl != null) {
                if (newDbl == null) {
                    commands.add(updateFactory.makeRemoveDblCommand(mapping));
                }
            }
        }

        // Policy > Remove Random Detect > Queueing

        // remove random-detect if queuing will be removed
        for (Mapping mapping : CollectionUtils.setDifference(existingMappings, removedMappings)) {
            // A changed or dropped random-detect is removed unless it was already removed.
            RandomDetect oldRandomDetect = source.getRandomDetect(mapping);
            RandomDetect newRandomDetect = target.getRandomDetect(mapping);
            if (oldRandomDetect != null && !Objects.equals(oldRandomDetect, newRandomDetect) && !removedRandomDetects.contains(
                mapping)) {
                commands.add(updateFactory.makeRemoveRandomDetectCommand(mapping, oldRandomDetect));
                removedRandomDetects.add(mapping);
            }

            for (Queueing oldQueueing : source.getQueueings(mapping)) {
                if (!target.getQueueings(mapping).contains(oldQueueing) && !removedQueueings.contains(mapping)) {
                    // For each source queueing the target lacks, an unchanged random-detect is
                    // still removed first; the add phase sets it again when the queueing is
                    // re-applied.
                    if (oldRandomDetect != null && newRandomDetect != null
                        && Objects.equals(oldRandomDetect, newRandomDetect)) {
                        commands.add(updateFactory.makeRemoveRandomDetectCommand(mapping, oldRandomDetect));
                        removedRandomDetects.add(mapping);
                    }
                    // class-based queueing: the fair queueing of the mapping is removed first
                    UpdateCommand command = updateFactory.makeRemoveQueueingCommand(mapping, oldQueueing);

                    // For CLASS_BASED queueing, the FAIR queueing of the same mapping is removed
                    // first, and only if that removal is not already in the list.
                    if (oldQueueing.getType() == Queueing.Type.CLASS_BASED) {
                        Queueing fq = QueueingUtils
                                .getQueueingOfType(source.getQueueings(mapping), Queueing.Type.FAIR);
                        if (fq != null) {
                            // The assignment inside the test reuses command for the fair removal,
                            // so it is rebuilt for the class-based queueing right after.
                            if (!commands.contains(command = updateFactory.makeRemoveQueueingCommand(mapping, fq))) {
                                commands.add(command);
                            }
                        }
                        command = updateFactory.makeRemoveQueueingCommand(mapping, oldQueueing);
                    }

                    // Duplicates are suppressed by equality, because removeMapping and the
                    // cascades may already have emitted the same removal.
                    if (!commands.contains(command)) {
                        commands.add(command);
                    }
                }
            }
        }


        // Remove Policy > Marking&Policing & Drop

        for (Mapping mapping : CollectionUtils.setDifference(existingMappings, removedMappings)) {
            // Markings are removed one by one. Policing is removed whenever it changes, and the
            // add loop then adds the new value.
            Set<Marking> oldMarkings = source.getMarkings(mapping);
            Set<Marking> newMarkings = target.getMarkings(mapping);

            for (Marking marking : CollectionUtils.setDifference(oldMarkings, newMarkings)) {
                commands.add(updateFactory.makeRemoveMarkingCommand(mapping, marking));
            }

            //Policing
            Policing oldPolicing = source.getPolicing(mapping);
            Policing newPolicing = target.getPolicing(mapping);

            if (oldPolicing != null && !Objects.equals(oldPolicing, newPolicing)) {
                commands.add(updateFactory.makeRemovePolicingCommand(mapping, oldPolicing, target.getDeviceCapabilities().getOsType()));
            }

            //Shaping
            Shaping oldShaping = source.getShaping(mapping);
            Shaping newShaping = target.getShaping(mapping);

            RandomDetect oldRandomDetect = source.getRandomDetect(mapping);

            // Shaping is removed here only when it disappears and no cascade removed it; a changed
            // shaping is simply set again later. When the mapping has no queueings, its
            // random-detect is removed before the shaping.
            if (oldShaping != null && newShaping == null && !removedShapings.contains(mapping)) {
                if (source.getQueueings(mapping).isEmpty() && oldRandomDetect != null && !removedRandomDetects.contains(
                    mapping)) {
                    commands.add(updateFactory.makeRemoveRandomDetectCommand(mapping, oldRandomDetect));
                    removedRandomDetects.add(mapping);
                }

                commands.add(updateFactory.makeRemoveShapingCommand(mapping, oldShaping));
            }

            //Drop
            Drop oldDrop = source.getDrop(mapping);
            Drop newDrop = target.getDrop(mapping);

            // Drop is removed only when it disappears; a change is handled by the set in the add
            // loop.
            if (oldDrop != null && newDrop == null) {
                commands.add(updateFactory.makeRemoveDropCommand(mapping, oldDrop));
            }
        }

        // Mappings whose queueing, shaping or random-detect the hierarchical pass has applied, so
        // the flat passes that follow skip them.
        Set<Mapping> queueingsApplied = new HashSet<>();
        Set<Mapping> shapingsApplied = new HashSet<>();
        Set<Mapping> randomDetectsApplied = new HashSet<>();

        // Policy > Queueing & Shaping

        List<Pair<Mapping, Object>> hierFAAddOrder = new ArrayList<>();


        //hierarchical queueing and shaping
        for (Mapping mapping : target.getMappings()) {
            // Collects (mapping, queueing) and (mapping, shaping) pairs. A queueing pair is kept
            // only for a mapping with a nesting in the target, one pair per target queueing. It is
            // kept when the mapping was re-added, its queueing was removed, or compareQueueings
            // reports a difference.
            boolean sourceHasMapping = source.hasPolicy(mapping.getPolicyName()) &&
                                       source.hasClass(mapping.getClassName()) && source.hasMapping(mapping);
            boolean mappingRemoved = removedMappings.contains(mapping);

            Shaping oldShaping = sourceHasMapping ? source.getShaping(mapping) : null;
            Shaping newShaping = target.getShaping(mapping);

            for (Queueing newQueueing : target.getQueueings(mapping)) {
                //If this same mapping existed in source, and had a queuing, then we do not need to re-apply.
                //if the queuing configuration was the same before (i.e. sourceHasMapping), and has not been removed then we don't need do anything
                if ((mappingRemoved || removedQueueings.contains(mapping) || !QueueingUtils.compareQueueings(source, target, mapping))) {
                    if (target.hasNestingForMapping(mapping)) {
                        hierFAAddOrder.add(new ImmutablePair<>(mapping, newQueueing));
                    }
                }
            }

            // A shaping pair is queued when the mapping was re-added with a shaping, when its
            // shaping was removed, or when the shaping changed on a nested mapping. The value may
            // be null; the instanceof Shaping test in the emit loop then skips the pair.
            if ((newShaping != null && mappingRemoved) || removedShapings.contains(mapping) ||
                (!Objects.equals(oldShaping, newShaping) && target.hasNestingForMapping(mapping))) {
                hierFAAddOrder.add(new ImmutablePair<>(mapping, (Object) newShaping));
            }
        }

        // deepest policies first, then by policy name
        Collections.sort(hierFAAddOrder, new Comparator<Pair<Mapping, Object>>() {
            // Sorts by the number of nesting levels below each pair's policy in the target, larger
            // first, then by policy name. Example: a parent with one level below (1) against its
            // child (0) gives d2 - d1 = -1, so the parent comes first. Collections.sort is stable,
            // so pairs of one policy keep the order of target.getMappings().
            @Override
            public int compare(Pair<Mapping, Object> o1, Pair<Mapping, Object> o2) {
                String p1 = o1.getFirst().getPolicyName();
                String p2 = o2.getFirst().getPolicyName();

                int d1 = target.getNestingLevelsBelowPolicy(p1);
                int d2 = target.getNestingLevelsBelowPolicy(p2);

                if (d2 == d1) {
                    return p1.compareTo(p2);
                }

                return d2 - d1;
            }
        });

        for (Pair<Mapping, Object> fa : hierFAAddOrder) {
            Mapping mapping = fa.getFirst();
            boolean sourceHasMapping = source.hasPolicy(mapping.getPolicyName()) &&
                                       source.hasClass(mapping.getClassName()) && source.hasMapping(mapping);

            // A queueing pair applies every target queueing of the mapping. Each command is added
            // once, thanks to commands.contains, so several pairs for one mapping produce no
            // duplicates.
            if (fa.getSecond() instanceof Queueing) {
                RandomDetect oldRandomDetect = sourceHasMapping ? source.getRandomDetect(mapping) : null;
                RandomDetect newRandomDetect = target.getRandomDetect(mapping);
                for (Queueing newQueueing : target.getQueueings(mapping)) {
                    UpdateCommand command = updateFactory.makeAddQueueingCommand(mapping, newQueueing);

                    // After a CLASS_BASED queueing the FAIR queueing is added, the reverse of the
                    // removal order.
                    if (!commands.contains(command)) {
                        commands.add(command);
                        Queueing fq = QueueingUtils
                                .getQueueingOfType(target.getQueueings(mapping), Queueing.Type.FAIR);
                        if (fq != null) {
                            if (newQueueing.getType() == Queueing.Type.CLASS_BASED &&
                                !commands.contains(command = updateFactory.makeAddQueueingCommand(mapping, fq))) {
                                commands.add(command);
                            }
                        }
                        queueingsApplied.add(mapping);
                    }

                    // An unchanged random-detect is set again once per mapping, matching the
                    // removal emitted before its queueing changed.
                    if (newRandomDetect != null && oldRandomDetect != null &&
                        Objects.equals(newRandomDetect, oldRandomDetect) && !randomDetectsApplied.contains(mapping)) {
                        commands.add(updateFactory.makeSetRandomDetectCommand(mapping, newRandomDetect));
                        randomDetectsApplied.add(mapping);
                    }
                }
            } else if (fa.getSecond() instanceof Shaping) {
                Shaping newShaping = (Shaping) fa.getSecond();
                commands.add(updateFactory.makeSetShapingCommand(mapping, newShaping));
                shapingsApplied.add(mapping);
            }
        }

        //Shaping
        for (Mapping mapping : target.getMappings()) {
            // Non-hierarchical shaping: the target shaping is set when the mapping was re-added,
            // its shaping was removed, or it changed, unless the hierarchical pass already set it.
            // A dropped shaping was removed earlier and needs nothing here.
            boolean mappingRemoved = removedMappings.contains(mapping);
            boolean sourceHasMapping = source.hasPolicy(mapping.getPolicyName()) && source.hasClass(mapping.getClassName()) && source.hasMapping(mapping);

            Shaping oldShaping = sourceHasMapping ? source.getShaping(mapping) : null;
            Shaping newShaping = target.getShaping(mapping);

            if (newShaping != null && !shapingsApplied.contains(mapping) && (mappingRemoved || removedShapings.contains(mapping) || !Objects.equals(oldShaping, newShaping))) {
                commands.add(updateFactory.makeSetShapingCommand(mapping, newShaping));
            }
        }

        //Add Policy > marking&policing, RandomDetect, Queuing, Drop, Dbl
        for (Mapping mapping : target.getMappings()) {
            boolean mappingRemoved = removedMappings.contains(mapping);
            boolean sourceHasMapping = source.hasPolicy(mapping.getPolicyName()) && source.hasClass(mapping.getClassName()) && source.hasMapping(mapping);


            // Marking
            if (mappingRemoved) {
                // A re-added mapping gets all its markings. Otherwise only markings new to the
                // target are added, and a mapping absent from the source counts as having none.
                for (Marking marking : target.getMarkings(mapping)) {
                    commands.add(updateFactory.makeAddMarkingCommand(mapping, marking));
                }
            } else {
                Set<Marking> oldMarkings = sourceHasMapping ? source.getMarkings(mapping) : Collections.<Marking>emptySet();
                Set<Marking> newMarkings = target.getMarkings(mapping);

                for (Marking marking : CollectionUtils.setDifference(newMarkings, oldMarkings)) {
                    commands.add(updateFactory.makeAddMarkingCommand(mapping, marking));
                }
            }

            //Queueing & RandomDetect
            RandomDetect oldRandomDetect = sourceHasMapping ? source.getRandomDetect(mapping) : null;
            RandomDetect newRandomDetect = target.getRandomDetect(mapping);

            // Queueings are always applied for a policy that QueueingUtils.hasNewPolicy reports as
            // new. Otherwise they are applied only if the hierarchical pass has not applied them,
            // and the mapping was re-added, had queueing removed, or lacks this queueing in the
            // source.
            boolean noQueueingsApplied = !queueingsApplied.contains(mapping);
            boolean hasRemovedQueueings = removedQueueings.contains(mapping);
            for (Queueing newQueueing : target.getQueueings(mapping)) {

                //If this same mapping existed in source, and had a queuing, then we do not need to re-apply.
                if (QueueingUtils.hasNewPolicy(source, target, mapping.getPolicyName()) || (noQueueingsApplied && (mappingRemoved || hasRemovedQueueings || !QueueingUtils.containsQueueing(source, mapping, newQueueing)))) {
                    UpdateCommand command = updateFactory.makeAddQueueingCommand(mapping, newQueueing);

                    if (!commands.contains(command)) {
                        commands.add(command);

                        Queueing fq = QueueingUtils.getQueueingOfType(target.getQueueings(mapping), Queueing.Type.FAIR);
                        if (fq != null) {
                            if (newQueueing.getType() == Queueing.Type.CLASS_BASED &&
                                !commands.contains(command = updateFactory.makeAddQueueingCommand(mapping, fq))) {
                                commands.add(command);
                            }
                        }
                    }

                    if (newRandomDetect != null && oldRandomDetect != null && Objects.equals(newRandomDetect, oldRandomDetect) && !randomDetectsApplied.contains(mapping)) {
                        commands.add(updateFactory.makeSetRandomDetectCommand(mapping, newRandomDetect));
                        randomDetectsApplied.add(mapping);
                    }
                }
            }


            Policing oldPolicing = sourceHasMapping ? source.getPolicing(mapping) : null;
            Policing newPolicing = target.getPolicing(mapping);

            // Policing, random-detect, compression header, drop and DBL share one rule: the target
            // value is applied when it exists and the mapping was re-added or the value changed.
            // Random-detect is also applied after an earlier removal, unless it was already set.
            if (newPolicing != null && (mappingRemoved || !Objects.equals(oldPolicing, newPolicing))) {
                commands.add(updateFactory.makeAddPolicingCommand(mapping, newPolicing, target.getDeviceCapabilities().getOsType()));
            }

            if (newRandomDetect != null && (mappingRemoved || removedRandomDetects.contains(mapping) ||
                                            !Objects.equals(oldRandomDetect, newRandomDetect)) &&
                !randomDetectsApplied.contains(mapping)) {
                commands.add(updateFactory.makeSetRandomDetectCommand(mapping, newRandomDetect));
                randomDetectsApplied.add(mapping);
            }

            CompressionHeaderIp oldCompressionHeaderIp = sourceHasMapping ? source.getCompressionHeaderIp(mapping) : null;
            CompressionHeaderIp newCompressionHeaderIp = target.getCompressionHeaderIp(mapping);

            if (newCompressionHeaderIp != null && (mappingRemoved || !Objects.equals(oldCompressionHeaderIp, newCompressionHeaderIp))) {
                commands.add(updateFactory.makeSetCompressionHeaderIpCommand(mapping, newCompressionHeaderIp));
            }

            // Compression header is the only action removed in this loop rather than in the
            // removal phase. A mapping missing from the source has a null old value, so nothing is
            // removed for it.
            if (oldCompressionHeaderIp != null && newCompressionHeaderIp == null) {
                commands.add(updateFactory.makeRemoveCompressionHeaderIpCommand(mapping, oldCompressionHeaderIp));
            }

            Drop oldDrop = sourceHasMapping ? source.getDrop(mapping) : null;
            Drop newDrop = target.getDrop(mapping);

            if (newDrop != null && (mappingRemoved || !Objects.equals(oldDrop, newDrop))) {
                commands.add(updateFactory.makeSetDropCommand(mapping, newDrop));
            }

            Dbl oldDbl = sourceHasMapping ? source.getDbl(mapping) : null;
            Dbl newDbl = target.getDbl(mapping);

            // The DBL add command carries only the mapping, so a changed Dbl re-issues the same
            // kind of command as a new one.
            if (newDbl != null && (mappingRemoved || !Objects.equals(oldDbl, newDbl))) {
                commands.add(updateFactory.makeAddDblCommand(mapping));
            }
        }


        // Policy > Nesting
        for (Nesting nesting : CollectionUtils.setDifference(target.getNestings(), source.getNestings())) {
            // Nestings are attached after every mapping and its actions exist, each with its
            // parent policy's type.
            PolicyMapType policyType = target.getPolicy(nesting.getParentPolicyName()).getType();
            commands.add(updateFactory.makeAddNestingCommand(nesting, policyType));
        }


        //Service Policies
        for (ServicePolicy sp : CollectionUtils.setDifference(target.getServicePolicies(), source.getServicePolicies())) {
            // Service policies are attached last among the QoS steps, after nestings, using the
            // target policy's type.
            Policy policy = target.getPolicy(sp.getPolicyName());

            commands.add(updateFactory.makeAddServicePolicyCommand(sp, policy.getType(), target.getDeviceCapabilities().getOsType()));
        }

        // Enable Mace
        for (String interfaceName : CollectionUtils.setIntersection(source.getInterfaceNames(), target.getInterfaceNames())) {
            Interface sourceInterface = source.getInterface(interfaceName);
            Interface targetInterface = target.getInterface(interfaceName);

            // MACE is enabled only after service policies are attached, the counterpart of
            // disabling it before the policy removals.
            if (sourceInterface.isMaceEnabled() != targetInterface.isMaceEnabled()) {
                if (targetInterface.isMaceEnabled()) {
                    commands.add(updateFactory.makeChangeMaceEnabled(interfaceName, true));
                }
            }
        }

        // Export destinations are compared as (address, port) pairs. Old ones are removed before
        // the version and global settings change, and new ones are added after them.
        for (ImmutablePair<Ipv4Address, Integer> dest : CollectionUtils.setDifference(source.getNetFlowExportDestinations(), target.getNetFlowExportDestinations())) {
            commands.add(updateFactory.makeRemoveNetFlowExportDestinationCommand(dest.getFirst(), dest.getSecond()));
        }

        // A version command is emitted when the target configures a version the source lacks, or
        // when the version values differ. Example: both unconfigured with equal values emit
        // nothing.
        if ((target.isNetFlowExportVersionConfigured() && !source.isNetFlowExportVersionConfigured()) || !Objects.equals(target.getNetFlowExportVersion(), source.getNetFlowExportVersion())) {
            commands.add(updateFactory.makeChangeNetFlowExportVersionCommand((target.getNetFlowExportVersion())));
        }

        NetflowMLS srcNetflowMLS = source.getNetflowMLS();
        NetflowMLS tgtNetflowMLS = target.getNetflowMLS();

        if (tgtNetflowMLS != null && srcNetflowMLS != null) {
            // MLS settings are compared only when both models have them. Null flags take defaults:
            // MLS netflow and NDE interface default to true, IP interface full to false. Only
            // turning a flag on, or filling a value the source lacked, produces a command.
            // Example: source null (true) to target false emits nothing.
            boolean srcMlsNetflowOn = srcNetflowMLS.isMlsNetflowOn() != null ? srcNetflowMLS.isMlsNetflowOn(): true;
            boolean tgtMlsNetflowOn = tgtNetflowMLS.isMlsNetflowOn() != null ? tgtNetflowMLS.isMlsNetflowOn(): true;

            if (tgtMlsNetflowOn != srcMlsNetflowOn && tgtMlsNetflowOn) {
                commands.add(updateFactory.makeAddNetFlowMlsCommand());
            }

           // A value present on both sides but different produces no command; only a value missing
           // from the source is added.
           if (tgtNetflowMLS.getNdeVersion() != null && srcNetflowMLS.getNdeVersion() == null) {
                commands.add(updateFactory.makeAddMlsNdeSenderVersionCommands(tgtNetflowMLS.getNdeVersion()));
            }

           if (tgtNetflowMLS.getMlsAgingLong() != null && srcNetflowMLS.getMlsAgingLong() == null) {
                commands.add(updateFactory.makeAddMlsAgingLongCommands(tgtNetflowMLS.getMlsAgingLong()));
            }

           if (tgtNetflowMLS.getMlsAgingNormal() != null && srcNetflowMLS.getMlsAgingNormal() == null) {
                commands.add(updateFactory.makeAddMlsAgingNormalCommands(tgtNetflowMLS.getMlsAgingNormal()));
            }

            boolean srcInterfaceFullOn = srcNetflowMLS.isMlsFlowIpInterfaceFullOn() != null ? srcNetflowMLS.isMlsFlowIpInterfaceFullOn(): false;
            boolean tgtInterfaceFullOn = tgtNetflowMLS.isMlsFlowIpInterfaceFullOn() != null ? tgtNetflowMLS.isMlsFlowIpInterfaceFullOn(): false;

            if (tgtInterfaceFullOn != srcInterfaceFullOn && tgtInterfaceFullOn) {
                commands.add(updateFactory.makeAddMlsFlowIpInterfaceFullCommands());
            }

            boolean srcNdeInterfaceOn = srcNetflowMLS.isMlsNdeInterfaceOn() != null ? srcNetflowMLS.isMlsNdeInterfaceOn() : true;
            boolean tgtNdeInterfaceOn = tgtNetflowMLS.isMlsNdeInterfaceOn() != null ? tgtNetflowMLS.isMlsNdeInterfaceOn() : true;
            if (tgtNdeInterfaceOn != srcNdeInterfaceOn && tgtNdeInterfaceOn) {
                commands.add(updateFactory.makeAddMlsNdeInterfaceCommands());
            }
        }

        FlowCache srcFlowCache = source.getFlowCache();
        FlowCache tgtFlowCache = target.getFlowCache();

        // Flow cache timeouts follow the same rule: only timeouts the source lacks are added, and
        // only when both models have a flow cache.
        if (srcFlowCache != null && tgtFlowCache != null) {
            if (tgtFlowCache.getActiveTimeout() != null && srcFlowCache.getActiveTimeout() == null) {
                commands.add(updateFactory.makeAddFlowCacheTimeoutActive(tgtFlowCache.getActiveTimeout()));
            }

            if (tgtFlowCache.getInactiveTimeout() != null && srcFlowCache.getInactiveTimeout() == null) {
                commands.add(updateFactory.makeAddFlowCacheTimeoutInactive(tgtFlowCache.getInactiveTimeout()));
            }
        }

        // The export source is added only when the source has none; a changed or dropped export
        // source produces no command.
        if (target.getNetflowExportSource() != null) {
            if (source.getNetflowExportSource() == null) {
                commands.add(updateFactory.makeAddNetFlowExportSource(target.getNetflowExportSource()));
            }
        }

        for (ImmutablePair<Ipv4Address, Integer> dest : CollectionUtils.setDifference(target.getNetFlowExportDestinations(), source.getNetFlowExportDestinations())) {
            commands.add(updateFactory.makeAddNetFlowExportDestinationCommand(dest.getFirst(), dest.getSecond()));
        }


        //netFlow export based on interfaces...
        Set<String> tnfEgressInterfaces = CollectionUtils.setDifference(source.getNetFlowEgressEnabledInterfaces(),
                                                                        target.getNetFlowEgressEnabledInterfaces());
        // Interface-level netflow: FlexibleNetflowUtils merges the per-direction differences into
        // a map from interface name to an (ingress, egress) pair. Each interface's removals, and
        // in the second pass its additions, are then emitted next to each other.
        Set<String> tnfIngressInterfaces =
                CollectionUtils.setDifference(source.getNetFlowIngressEnabledInterfaces(), target.getNetFlowIngressEnabledInterfaces());
        Map<String, Pair<Boolean, Boolean>> removeIfsIngressEgressMap =
            FlexibleNetflowUtils.mergeInterfaceIngressEgressList(tnfIngressInterfaces, tnfEgressInterfaces);
        for (Map.Entry<String, Pair<Boolean, Boolean>> interfaceIngressEgress : removeIfsIngressEgressMap.entrySet()) {
            String anInterface = interfaceIngressEgress.getKey();
            Boolean ingress = interfaceIngressEgress.getValue().getFirst();
            Boolean egress = interfaceIngressEgress.getValue().getSecond();
            // The pair's Booleans are unboxed, so the merged map must hold non-null flags for both
            // directions.
            if (ingress) {
                commands.add(updateFactory.makeRemoveNetFlowIngressInterfaceCommand(anInterface));
            }
            if (egress) {
                commands.add(updateFactory.makeRemoveNetFlowEgressInterfaceCommand(anInterface));
            }
        }

        tnfEgressInterfaces = CollectionUtils.setDifference(target.getNetFlowEgressEnabledInterfaces(),
                                                            source.getNetFlowEgressEnabledInterfaces());
        tnfIngressInterfaces = CollectionUtils.setDifference(target.getNetFlowIngressEnabledInterfaces(),
                                                             source.getNetFlowIngressEnabledInterfaces());
        removeIfsIngressEgressMap = FlexibleNetflowUtils.mergeInterfaceIngressEgressList(tnfIngressInterfaces, tnfEgressInterfaces);
        for (Map.Entry<String, Pair<Boolean, Boolean>> interfaceIngressEgress : removeIfsIngressEgressMap.entrySet()) {
            String anInterface = interfaceIngressEgress.getKey();
            Boolean ingress = interfaceIngressEgress.getValue().getFirst();
            Boolean egress = interfaceIngressEgress.getValue().getSecond();
            if (ingress) {
                commands.add(updateFactory.makeAddNetFlowIngressInterfaceCommand(anInterface));
            }
            if (egress) {
                commands.add(updateFactory.makeAddNetFlowEgressInterfaceCommand(anInterface));
            }
        }

        tnfIngressInterfaces = null;
        tnfEgressInterfaces = null;

        // CEF and the SNMP ifIndex setting are compared with != and set to the target value when
        // they differ.
        if (source.getCef() != target.getCef()) {
            commands.add(updateFactory.makeChangeCefCommand(target.getCef()));
        }

        if (source.getSnmpServerIfIndex() != target.getSnmpServerIfIndex()) {
            commands.add(updateFactory.makeChangeSnmpServerIfIndexCommand(target.getSnmpServerIfIndex()));
        }


        // We must remove interface first then apply to new interface
        Set<String> interfaceNames = CollectionUtils.setDifference(source.getNbarEnabledInterfaces(),
                                                                   target.getNbarEnabledInterfaces());
        for (String interfaceName : interfaceNames) {
            commands.add(updateFactory.makeRemoveNbarInterfaceCommand(interfaceName));
        }

        interfaceNames = CollectionUtils.setDifference(target.getNbarEnabledInterfaces(),
                                                       source.getNbarEnabledInterfaces());
        for (String interfaceName : interfaceNames) {
            commands.add(updateFactory.makeAddNbarInterfaceCommand(interfaceName));
        }

        // A changed IWAN domain is replaced by removing the source domain by name and adding the
        // target one; a domain present on one side only is just added or removed.
        if (!Objects.equals(source.getIwanDomainEntity(), target.getIwanDomainEntity())) {
            IwanDomainEntity sourceIde = source.getIwanDomainEntity();
            IwanDomainEntity targetIde = target.getIwanDomainEntity();

            if (sourceIde != null && targetIde != null) {
                commands.add(updateFactory.makeRemoveIwanDomainCommand(sourceIde.getName()));
                commands.add(updateFactory.makeAddIwanDomainCommand(targetIde));

            } else if (sourceIde == null && targetIde != null) {
                commands.add(updateFactory.makeAddIwanDomainCommand(targetIde));

            } else if (sourceIde != null && targetIde == null) {
                commands.add(updateFactory.makeRemoveIwanDomainCommand(sourceIde.getName()));
            }

        }

        // Flexible netflow runs after the QoS steps and receives removedMappings, which its
        // policy-map class binding step skips.
        generateUpdateFnfConfigCommands2(source, target, commands, removedMappings);

        for (String interfaceName : CollectionUtils.setDifference(source.getRouteCacheFlowEnabledInterfaces(),
                                                                  target.getRouteCacheFlowEnabledInterfaces())) {
            commands.add(updateFactory.makeRemoveRouteCacheFlowInterfacceCommand(interfaceName));
        }

        for (String interfaceName : CollectionUtils.setDifference(target.getRouteCacheFlowEnabledInterfaces(),
                                                                  source.getRouteCacheFlowEnabledInterfaces())) {
            commands.add(updateFactory.makeAddRouteCacheFlowInterfaceCommand(interfaceName));
        }

        // Mediatrace
        if (target.getMediatraceInitiator() != null && !target.getMediatraceInitiator().isInitiatorSet() &&
            target.getMediatraceInitiator().getIpAddress() != null) {
            // The initiator is added whenever the target has one that is not marked as set and has
            // an IP address, whatever the source holds. The responder is only ever turned on.
            commands.add(updateFactory.makeAddMediatraceInitiatorCommand(target.getMediatraceInitiator()));
        }

        boolean sourceMediatraceResponder = source.isMediatraceResponder();
        boolean targetMediatraceResponder = target.isMediatraceResponder();
        if (!sourceMediatraceResponder && targetMediatraceResponder) {
            commands.add(updateFactory.makeAddMediatraceResponderCommand());
        }

        // Route Map
        for (ImmutablePair<String, Integer> id : CollectionUtils
                .setIntersection(source.getRouteMapEntryIds(), target.getRouteMapEntryIds())) {
            // For route-map entries present in both models, only the permit flag is changed in
            // place. The steps that follow remove instances, sets, matches and entries, then add
            // entries, matches, sets and instances in the reverse order.
            RouteMapEntry oldEntry = source.getRouteMapEntry(id);
            RouteMapEntry newEntry = target.getRouteMapEntry(id);

            if (oldEntry.isPermit() != newEntry.isPermit()) {
                commands.add(updateFactory
                                     .makeSetRouteMapEntryPermitCommand(id.getFirst(), id.getSecond(), newEntry.isPermit()));
            }
        }

        // remove "route-map X interface Y"
        for (Map.Entry<String, String> entry : CollectionUtils
                .setDifference(source.getRouteMapInstances().entrySet(), target.getRouteMapInstances().entrySet())) {
            // Instances are compared as whole map entries, so changing the value under a key
            // removes the old pair and adds the new one.
            commands.add(updateFactory.makeRemoveRouteMapInstanceCommand(entry.getKey(), entry.getValue()));
        }

        // remove "set" from route-map entries
        for (Map.Entry<ImmutablePair<String, Integer>, ImmutableSet<RouteMapSet>> entry : source.getRouteMapSets()
                .entrySet()) {
            ImmutablePair<String, Integer> key = entry.getKey();

            // Entries missing from the target lose all their sets; entries in both lose only the
            // sets absent from the target.
            if (target.getRouteMapSets().containsKey(key)) {
                for (RouteMapSet set : CollectionUtils.setDifference(source.getRouteMapSets().get(key), target.getRouteMapSets().get(key))) {
                    commands.add(updateFactory.makeRemoveRouteMapSetCommand(key.getFirst(), key.getSecond(), set));
                }
            } else {
                for (RouteMapSet set : source.getRouteMapSets().get(key)) {
                    commands.add(updateFactory.makeRemoveRouteMapSetCommand(key.getFirst(), key.getSecond(), set));
                }
            }
        }

        // remove "match" from route-map entries
        for (Map.Entry<ImmutablePair<String, Integer>, ImmutableSet<RouteMapMatch>> entry : source.getRouteMapMatches()
                .entrySet()) {
            ImmutablePair<String, Integer> key = entry.getKey();

            if (target.getRouteMapMatches().containsKey(key)) {
                for (RouteMapMatch match : CollectionUtils
                        .setDifference(source.getRouteMapMatches().get(key), target.getRouteMapMatches().get(key))) {
                    commands.add(updateFactory.makeRemoveRouteMapMatchCommand(key.getFirst(), key.getSecond(), match));
                }
            } else {
                for (RouteMapMatch match : source.getRouteMapMatches().get(key)) {
                    commands.add(updateFactory.makeRemoveRouteMapMatchCommand(key.getFirst(), key.getSecond(), match));
                }
            }
        }

        // remove "route-map X Y"
        for (RouteMapEntry entry : CollectionUtils.setDifference(source.getRouteMapEntries(), target.getRouteMapEntries())) {
            // An entry whose name and sequence also exist in the target differs only in content,
            // which the permit, match and set steps handle, so it is not removed.
            if (target.hasRouteMapEntry(entry.getRouteMapName(), entry.getSequence())) {
                continue;
            }

            commands.add(updateFactory.makeRemoveRouteMapEntryCommand(entry));
        }

        // add "route-map X Y"
        for (RouteMapEntry entry : CollectionUtils.setDifference(target.getRouteMapEntries(), source.getRouteMapEntries())) {
            if (source.hasRouteMapEntry(entry.getRouteMapName(), entry.getSequence())) {
                continue;
            }

            commands.add(updateFactory.makeAddRouteMapEntryCommand(entry));
        }

        // add "match" from route-map entries
        for (Map.Entry<ImmutablePair<String, Integer>, ImmutableSet<RouteMapMatch>> entry : target.getRouteMapMatches()
                .entrySet()) {
            // Additions mirror the removals: entries new to the target get all their matches and
            // sets, while shared entries get only the new ones.
            ImmutablePair<String, Integer> key = entry.getKey();

            if (source.getRouteMapMatches().containsKey(key)) {
                for (RouteMapMatch match : CollectionUtils
                        .setDifference(target.getRouteMapMatches().get(key), source.getRouteMapMatches().get(key))) {
                    commands.add(updateFactory.makeAddRouteMapMatchCommand(key.getFirst(), key.getSecond(), match));
                }
            } else {
                for (RouteMapMatch match : target.getRouteMapMatches().get(key)) {
                    commands.add(updateFactory.makeAddRouteMapMatchCommand(key.getFirst(), key.getSecond(), match));
                }
            }
        }

        // add "set" from route-map entries
        for (Map.Entry<ImmutablePair<String, Integer>, ImmutableSet<RouteMapSet>> entry : target.getRouteMapSets()
                .entrySet()) {
            ImmutablePair<String, Integer> key = entry.getKey();

            if (source.getRouteMapSets().containsKey(key)) {
                for (RouteMapSet set : CollectionUtils
                        .setDifference(target.getRouteMapSets().get(key), source.getRouteMapSets().get(key))) {
                    commands.add(updateFactory.makeAddRouteMapSetCommand(key.getFirst(), key.getSecond(), set));
                }
            } else {
                for (RouteMapSet set : target.getRouteMapSets().get(key)) {
                    commands.add(updateFactory.makeAddRouteMapSetCommand(key.getFirst(), key.getSecond(), set));
                }
            }
        }

        // add "route-map X interface Y"
        for (Map.Entry<String, String> entry : CollectionUtils
                .setDifference(target.getRouteMapInstances().entrySet(), source.getRouteMapInstances().entrySet())) {
            // Instances are attached last, after the entries, matches and sets of their route maps
            // exist.
            commands.add(updateFactory.makeAddRouteMapInstanceCommand(entry.getKey(), entry.getValue()));
        }

        // Top talkers are set whenever the target has them and they differ from the source, and
        // disabled when only the source has them.
        if (target.hasIpFlowTopTalkers() && !target.getIpFlowTopTalkers().equals(source.getIpFlowTopTalkers())) {
            commands.add(updateFactory.makeSetFlowTopTalkersCommand(target.getIpFlowTopTalkers()));
        } else if (!target.hasIpFlowTopTalkers() && source.hasIpFlowTopTalkers()) {
            commands.add(updateFactory.makeDisableFlowTopTalkersCommand());
        }

        // Matches are handled only while the target has top talkers. New matches are added first;
        // a source match is then removed only when the target has no match of the same type.
        // Example: source type T value 1, target type T value 2: the add for value 2 is emitted
        // and the removal is skipped.
        if (target.hasIpFlowTopTalkers()) {
            // Add flow top talkers matches
            for (FlowTopTalkersMatch m : CollectionUtils
                    .setDifference(target.getFlowTopTalkersMatches(), source.getFlowTopTalkersMatches())) {
                commands.add(updateFactory.makeAddFlowTopTalkersMatchCommand(m));
            }

            // Remove flow top talkers matches
            removeMatches:
            for (FlowTopTalkersMatch m : CollectionUtils
                    .setDifference(source.getFlowTopTalkersMatches(), target.getFlowTopTalkersMatches())) {
                // Search for a corresponding match
                for (FlowTopTalkersMatch m2 : target.getFlowTopTalkersMatches()) {
                    if (m2.getType() == m.getType()) {
                        // The match exists in the updated config
                        continue removeMatches;
                    }
                }

                commands.add(updateFactory.makeRemoveFlowTopTalkersMatchCommand(m));
            }
        }

        return commands;
    }

    /**
     * Flexible netflow order: remove monitors gone from the target, then remove records gone from
     * it, first detaching surviving monitors that use them. Next remove exporters gone, add or
     * edit new and changed exporters, and add new records and monitors. Finally, for each target
     * monitor, update its record, exporters, interfaces and policy-map class bindings.
     */
    private void generateUpdateFnfConfigCommands2(ConfigModel source,
                                                  ConfigModel target,
                                                  List<UpdateCommand> commands,
                                                  Set<Mapping> removedMappings) {

        // Monitors are matched by name; a monitor kept under the same name is updated in the
        // per-monitor loop rather than removed.
        Set<FlowMonitor> removeFms = new HashSet<>();
        for (FlowMonitor sfm : source.getFlowMonitors()) {
            if (!target.hasFlowMonitor(sfm.getName())) {
                removeFms.add(sfm);
            }
        }
        for (FlowMonitor removeFm : removeFms) {
            commands.add(updateFactory.makeRemoveFlowMonitorCommand(removeFm));
        }

        Set<FlowRecordConfig> removeFrcs = new HashSet<>();
        for (FlowRecordConfig sfrc : source.getFlowRecordConfigs()) {
            if (!target.hasFlowRecordConfig(sfrc.getName())) {
                removeFrcs.add(sfrc);
            }
        }

        for (FlowRecordConfig removeFrc : removeFrcs) {

            // Monitors that disappear are skipped, since their removal was already emitted. A
            // surviving monitor on any interface is detached from all of them. When its own record
            // is the removed one, the record is unbound from the source monitors, once per such
            // monitor.
            for (String fmName : removeFrc.getFlowMonitorsUsingRecord()) {
                if (!target.hasFlowMonitor(fmName)) {
                    // The Flow Monitor is removed
                    continue;
                }
                FlowMonitor fmToRemoveFromInterfaces = source.getFlowMonitor(fmName);
                if (!removeFms.contains(fmToRemoveFromInterfaces)) {

                    // The fm is not deleted, but it references the record being removed,
                    // thus we have to remove the monitor from all interfaces to be able to delete the record
                    if (fmToRemoveFromInterfaces.isMonitoringAnyInterfaces()) {
                        commands.add(updateFactory.makeRemoveFlowMonitorFromAllInterfacesCommand(fmToRemoveFromInterfaces));
                    }

                    // still remove the record from the flowMonitor so we don't peek again at it later on
                    if (fmToRemoveFromInterfaces.getRecord().equals(removeFrc.getName())) {
                        commands.add(updateFactory
                                             .makeRemoveFlowRecordConfigFromAllMonitorsCommand(removeFrc, source.getFlowMonitors()));
                    }
                }
            }
            // The record itself is removed only after every monitor that used it has been handled.
            commands.add(updateFactory.makeRemoveFlowRecordConfigCommand(removeFrc));
        }

        Set<FlowExporter> removeFes = new HashSet<>();
        for (FlowExporter sfe : source.getFlowExporters()) {
            if (!target.hasFlowExporter(sfe.getName())) {
                removeFes.add(sfe);
            }
        }
        for (FlowExporter removeFe : removeFes) {
            commands.add(updateFactory.makeRemoveFlowExporterCommand(removeFe));
        }

        // Exporters are added or edited when new, or unequal to the source version by FlowExporter
        // equals.
        for (String tfeName : target.getFlowExporterNames()) {
            FlowExporter tfe = target.getFlowExporter(tfeName);

            // If the exporter is completely new or if it exists and is different from what's in source-model,
            // then create the exporter with the target values
            if (!source.hasFlowExporter(tfeName) || !tfe.equals(source.getFlowExporter(tfeName))) {
                commands.add(updateFactory.makeAddEditFlowExporterCommand(tfe));
            }
        }

        // Only record names new to the target are added; a record kept under the same name with
        // different content gets no command here.
        Set<String> frcsToAdd = CollectionUtils.setDifference(target.getFlowRecordConfigNames(),
                                                              source.getFlowRecordConfigNames());
        for (String frcToAdd : frcsToAdd) {
            FlowRecordConfig frc = target.getFlowRecordConfig(frcToAdd);
            commands.add(updateFactory.makeAddEditFlowRecordConfigCommand(frc));
        }

        Set<String> fmsToAdd = CollectionUtils.setDifference(target.getFlowMonitorNames(),
                                                             source.getFlowMonitorNames());
        for (String fmToAdd : fmsToAdd) {
            FlowMonitor fm = target.getFlowMonitor(fmToAdd);
            commands.add(updateFactory.makeAddEditFlowMonitorCommand(fm));
        }


        // loop on flow monitor to perform necessary commands such as :
        // - add / remove monitor to interfaces
        // - update/create the 'mace flow monitor xx' in policy map class
        for (FlowMonitor tfm : target.getFlowMonitors()) {
            // These start empty, so a monitor new to the target has nothing to remove or re-apply.
            Set<String> applyIngress = CollectionUtils.emptyImmutableSet();
            Set<String> applyEgress = CollectionUtils.emptyImmutableSet();

            Set<String> reApplyIngress = CollectionUtils.emptyImmutableSet();
            Set<String> reApplyEgress = CollectionUtils.emptyImmutableSet();

            Set<String> removeIngress = CollectionUtils.emptyImmutableSet();
            Set<String> removeEgress = CollectionUtils.emptyImmutableSet();

            boolean sourceHasFm = source.hasFlowMonitor(tfm.getName());
            FlowMonitor sfm = sourceHasFm ? source.getFlowMonitor(tfm.getName()) : null;

            // Set when the monitor was detached from all interfaces for a record change;
            // individual interface removals are then skipped.
            boolean interfacesWereRemovedDuringRecordUpdate = false;


            if (sourceHasFm) {

                // Exporters are only ever added to a monitor. The check triggers when some target
                // exporter is missing from the source, and only the missing ones are added.
                boolean shouldUpdateExporter = !sfm.getExporters().containsAll(tfm.getExporters());

                // A record update happens when a record appears or changes; a record that
                // disappears from the target does not trigger one.
                boolean shouldUpdateRecord = (!sfm.hasRecord() && tfm.hasRecord()) ||
                                             (sfm.hasRecord() && tfm.hasRecord() && !sfm
                                                     .getRecord().equals(tfm.getRecord()));

                // A record is changed only after the monitor is detached from all its interfaces.
                // Interfaces monitored in both models are remembered for re-attaching, while
                // interfaces only in the source simply stay detached.
                if (shouldUpdateRecord) {
                    if (sfm.isMonitoringAnyInterfaces()) {
                        // remove flow monitor from interfaces in order to be able to add the new record
                        // eventually we will have to re-apply the monitor on interfaces
                        commands.add(updateFactory.makeRemoveFlowMonitorFromAllInterfacesCommand(sfm));
                        interfacesWereRemovedDuringRecordUpdate = true;
                        reApplyIngress = CollectionUtils.setIntersection(sfm.getIngressMonitoredInterfaces(),
                                                                         tfm.getIngressMonitoredInterfaces());
                        reApplyEgress = CollectionUtils.setIntersection(sfm.getEgressMonitoredInterfaces(),
                                                                        tfm.getEgressMonitoredInterfaces());
                    }
                    // add/edit the record in flow monitor
                    commands.add(updateFactory.makeAddFlowRecordToFlowMonitorCommand(tfm.getRecord(), tfm));
                }

                // Update the exporter
                if (shouldUpdateExporter) {
                    // Each target exporter the source monitor lacks is attached; exporters only in
                    // the source stay attached.
                    for (String tExporter : tfm.getExporters()) {
                        if (!sfm.hasExporter(tExporter)) {
                            commands.add(updateFactory.makeAddFlowExporterToFlowMonitorCommand(tExporter, tfm));
                        }
                    }
                }

                // removed ingress for this flow monitor
                removeIngress = CollectionUtils
                        .setDifference(sfm.getIngressMonitoredInterfaces(), tfm.getIngressMonitoredInterfaces());
                // removed egress for this flow monitor
                removeEgress = CollectionUtils
                        .setDifference(sfm.getEgressMonitoredInterfaces(), tfm.getEgressMonitoredInterfaces());
            }

            // generate list of interfaces where we should apply the flow monitor
            applyIngress = !sourceHasFm ?
                           tfm.getIngressMonitoredInterfaces() :
                           CollectionUtils.setDifference(tfm.getIngressMonitoredInterfaces(),
                                                         sfm.getIngressMonitoredInterfaces());

            // A new monitor is attached on all its target interfaces; an existing one only on
            // newly monitored interfaces.
            applyEgress = !sourceHasFm ?
                          tfm.getEgressMonitoredInterfaces() :
                          CollectionUtils.setDifference(tfm.getEgressMonitoredInterfaces(),
                                                        sfm.getEgressMonitoredInterfaces());

            // loop over interfaces in target and apply - as necessary - remove / add ipflow monitor to the interface
            for (String anInterface : target.getInterfaceNames()) {

                // remove from ingress
                if (removeIngress.contains(anInterface) && !interfacesWereRemovedDuringRecordUpdate) {
                    // Only names from target.getInterfaceNames() are handled, which after
                    // checkCompatible match the source's. Example: record changed, source ingress
                    // {Gi1}, target ingress {Gi2}. Everything is detached, reApplyIngress is empty
                    // and applyIngress is {Gi2}, so Gi2 is attached and no separate removal for
                    // Gi1 is emitted.
                    commands
                            .add(updateFactory.makeRemoveIpFlowMonitorFromInterfaceCommand(tfm, anInterface, InterfaceDirection.INPUT));
                }

                // remove from egress
                if (removeEgress.contains(anInterface) && !interfacesWereRemovedDuringRecordUpdate) {
                    commands
                            .add(updateFactory.makeRemoveIpFlowMonitorFromInterfaceCommand(tfm, anInterface, InterfaceDirection.OUTPUT));
                }

                // add to ingress
                if (applyIngress.contains(anInterface) || reApplyIngress.contains(anInterface)) {
                    commands
                            .add(updateFactory.makeAddIpFlowMonitorToInterfaceCommand(tfm, anInterface, InterfaceDirection.INPUT));
                }
                // add to egress
                if (applyEgress.contains(anInterface) || reApplyEgress.contains(anInterface)) {
                    commands
                            .add(updateFactory.makeAddIpFlowMonitorToInterfaceCommand(tfm, anInterface, InterfaceDirection.OUTPUT));
                }
            }

            // once we did interfaces, now apply or re-apply the flow monitor to
            // the corresponding Policy Map Class when monitorType is PERFMON/MACE
            if (FlowMonitor.Type.PERFMON.equals(tfm.getMonitorType()) || FlowMonitor.Type.MACE
                    .equals(tfm.getMonitorType())) {
                // loop trough the mappings
                for (Mapping mapping : target.getMappings()) {

                    // For PERFMON and MACE monitors, the monitor is bound to each non-default
                    // class whose target mapping names it, skipping mappings in removedMappings.
                    // For a monitor the source already had, the binding is emitted only when the
                    // source mapping did not name the same monitor.
                    if (!removedMappings.contains(mapping) && !mapping.getClassName().equals("class-default")) {
                        String flowMonitorName = target.getPolicyMapClassFlowMonitorName(mapping);
                        if (flowMonitorName != null && flowMonitorName.equals(tfm.getName())) {
                            // check in the source model if the mapped flow mon is different ,
                            // has been removed or not defined at all
                            if (sourceHasFm) {
                                // Starts true, so a missing source policy, class or mapping leads
                                // to the binding being emitted.
                                boolean policyMapClassFlowMonitorNeedsUpdate = true;
                                boolean hasPolicy = source.hasPolicy(mapping.getPolicyName());
                                boolean hasClass = source.hasClass(mapping.getClassName());

                                if (hasPolicy && hasClass) {
                                    // The lookup key is rebuilt from the policy and class names
                                    // before asking the source model.
                                    Mapping sourceMapping = new Mapping(mapping.getPolicyName(), mapping.getClassName());

                                    if (source.hasMapping(sourceMapping)) {
                                        String sourcePmcFmName = source.getPolicyMapClassFlowMonitorName(sourceMapping);
                                        if (Objects.equals(flowMonitorName, sourcePmcFmName)) {
                                            policyMapClassFlowMonitorNeedsUpdate = false;
                                        }
                                    }
                                }
                                if (policyMapClassFlowMonitorNeedsUpdate) {
                                    Policy policy = target.getPolicy(mapping.getPolicyName());
                                    com.melritix.lanet.commons.core.deviceconfig.model.entity.Class clazz = target
                                            .getClass(mapping.getClassName());
                                    commands.add(
                                        updateFactory.makeAddPolicyMapClassFlowMonitor(policy, clazz, flowMonitorName));
                                }
                            } else {
                                Policy policy = target.getPolicy(mapping.getPolicyName());
                                com.melritix.lanet.commons.core.deviceconfig.model.entity.Class clazz = target
                                        .getClass(mapping.getClassName());
                                commands
                                        .add(updateFactory.makeAddPolicyMapClassFlowMonitor(policy, clazz, flowMonitorName));
                            }
                        }
                    }
                }
            }
        }
    }

    private void generateAddOrReplaceTimeRangeCommands(ConfigModel source,
                                                       ConfigModel target,
                                                       List<UpdateCommand> commands) {
        ValidationUtils.checkNull(source);
        ValidationUtils.checkNull(target);

        ValidationUtils.checkNull(commands);

        // Time ranges that are new, or unequal to a source definition, each get an add-or-replace
        // command; definitions only in the source get no command.
        Set<TimeRangeDefinition> timeRangeDefinitions =
            CollectionUtils.setDifference(target.getTimeRangeDefinitions(), source.getTimeRangeDefinitions());

        // The empty check only skips building an empty stream; addAll keeps the difference set's
        // iteration order.
        if (!timeRangeDefinitions.isEmpty()) {
            commands.addAll(timeRangeDefinitions.stream()
                                    .map(updateFactory::makeAddOrReplaceTimeRangeCommand).collect(Collectors.toList()));
        }
    }

    private void generateUpdateAclCommands(ConfigModel source, ConfigModel target, List<UpdateCommand> commands) {
        //remove ACLs
        for (String aclId : CollectionUtils.setDifference(source.getAclIds(), target.getAclIds())) {
            // ACLs only in the source are removed as a whole, together with their source commands.
            Acl acl = source.getAcl(aclId);
            AclModel sourceModel = source.getAclModel(aclId);

            commands.add(updateFactory.makeRemoveAclCommand(acl, sourceModel.getAclCommands()));
        }

        //add ACLs
        for (String aclId : CollectionUtils.setDifference(target.getAclIds(), source.getAclIds())) {
            // New ACLs are added with one command per AclCommand, in list order, through
            // generateAddAclCommand.
            Acl acl = target.getAcl(aclId);

            List<AclCommand> aclCommands = target.getAclCommands(aclId);

            for (AclCommand command : aclCommands) {
                commands.add(generateAddAclCommand(acl, command));
            }
        }

        //update ACLs
        for (String aclId : CollectionUtils.setIntersection(source.getAclIds(), target.getAclIds())) {

            // A shared ACL is replaced whole, removed with its source commands and re-added with
            // its target commands, when its Acl object differs or its command lists differ. Lists
            // compare by order, so reordered commands also cause a replacement.
            if (!Objects.equals(source.getAcl(aclId), target.getAcl(aclId))) {
                //run is as add/remove
                AclModel sourceModel = source.getAclModel(aclId);
                commands.add(updateFactory.makeRemoveAclCommand(source.getAcl(aclId), sourceModel.getAclCommands()));

                AclModel targetModel = target.getAclModel(aclId);
                commands.add(updateFactory.makeAddAclCommand(target.getAcl(aclId), targetModel.getAclCommands()));
            } else {
                List<AclCommand> sourceCommands = source.getAclCommands(aclId);
                List<AclCommand> targetCommands = target.getAclCommands(aclId);

                if (!Objects.equals(sourceCommands, targetCommands)) {
                    AclModel sourceModel = source.getAclModel(aclId);
                    commands
                            .add(updateFactory.makeRemoveAclCommand(source.getAcl(aclId), sourceModel.getAclCommands()));
                    AclModel targetModel = target.getAclModel(aclId);
                    commands.add(updateFactory.makeAddAclCommand(target.getAcl(aclId), targetModel.getAclCommands()));
                }
            }
        }
    }

    private UpdateCommand generateAddAclCommand(Acl acl, AclCommand aclCommand) {
        String aclId = acl.getId();

        // Numbered standard and extended ACLs share one factory method. Named ones also pass the
        // id, and any other type throws RuntimeException.
        switch (acl.getType()) {
            case NUMBERED_STANDARD:
            case NUMBERED_EXTENDED: {
                return updateFactory.makeAddNumberedAclCommand(acl, aclCommand);
            }

            case NAMED_STANDARD: {
                return updateFactory.makeAddNamedStandardAclCommand(acl, aclCommand, aclId);
            }

            case NAMED_EXTENDED: {
                return updateFactory.makeAddNamedExtendedAclCommand(acl, aclCommand, aclId);
            }

            default: {
                throw new RuntimeException("Unsupported ACL type: " + acl.getType());
            }
        }
    }

    private void removeMapping(ConfigModel source,
                               ConfigModel target,
                               Mapping mapping,
                               Set<Mapping> removedQueueings,
                               Set<Mapping> removedRandomDetects,
                               List<UpdateCommand> commands) {
        // descendants

        if (source.getShaping(mapping) != null) {
            // Only a mapping with a shaping has its nested descendant policies walked. For each
            // descendant mapping whose queueing is not yet removed, its random-detect goes first,
            // once, then FAIR before CLASS_BASED queueing, each only if not already in the list.
            // Its policy-map class flow monitor is removed whether or not it had queueing.
            for (String descPolicyName : source.getNestedDescendantPoliciesForMapping(mapping)) {
                for (Mapping descMapping : source.getMappingsForPolicy(descPolicyName)) {
                    // A descendant already in removedQueueings keeps its queueing commands
                    // untouched, but its flow monitor check below still runs.
                    if (!removedQueueings.contains(descMapping)) {
                        for (Queueing queueing : source.getQueueings(descMapping)) {
                            boolean targetHasMapping = target.hasPolicy(descMapping.getPolicyName())
                                                       && target.hasClass(descMapping.getClassName())
                                                       && target.hasMapping(descMapping);

                            // The random-detect removal is guarded by removedRandomDetects, so it
                            // is emitted at most once per descendant even with several queueings.
                            RandomDetect rd = source.getRandomDetect(descMapping);
                            if (!removedRandomDetects.contains(descMapping) && rd != null) {
                                commands.add(updateFactory.makeRemoveRandomDetectCommand(descMapping, rd));
                                removedRandomDetects.add(descMapping);
                            }
                            UpdateCommand command = updateFactory.makeRemoveQueueingCommand(descMapping, queueing);

                            // The fair-first rule matches the QoS removal loop, and the duplicate
                            // check uses the same command equality.
                            if (queueing.getType() == Queueing.Type.CLASS_BASED) {
                                Queueing fq = QueueingUtils
                                        .getQueueingOfType(source.getQueueings(descMapping), Queueing.Type.FAIR);
                                if (fq != null) {
                                    if (!commands.contains(command = updateFactory
                                            .makeRemoveQueueingCommand(descMapping, fq))) {
                                        commands.add(command);
                                    }
                                }
                                command = updateFactory.makeRemoveQueueingCommand(descMapping, queueing);
                            }

                            if (!commands.contains(command)) {
                                commands.add(command);

                                // The descendant is marked in removedQueueings only when the
                                // target keeps it with this same queueing, which makes the add
                                // phase apply that queueing again.
                                if (targetHasMapping) {
                                    if (target.getQueueings(descMapping).contains(queueing)) {
                                        removedQueueings.add(descMapping);
                                    }
                                }
                            }
                        }
                    }
                    //even if we have no QoS, we might have to remove the mace flow monitor if the parent class
                    //had a mace flow-monitor
                    String policymapClassFlowMonitor = source.getPolicyMapClassFlowMonitorName(descMapping);
                    if (policymapClassFlowMonitor != null) {
                        commands.add(updateFactory
                                             .makeRemovePolicyMapClassFlowMonitor(descPolicyName, descMapping.getClassName(),
                                                                                  policymapClassFlowMonitor));
                    }
                }
            }
        }

        // The mapping's own removal is always the last command emitted here; it is built with the
        // source policy and the target's OS type.
        commands.add(
            updateFactory.makeRemoveMappingCommand(mapping, source.getPolicy(mapping.getPolicyName()), target.getDeviceCapabilities().getOsType()));
    }

    private void removeQueueing(ConfigModel model,
                                Mapping mapping,
                                Set<Mapping> removedQueueings,
                                Set<Mapping> removedRandomDetects,
                                List<UpdateCommand> commands,
                                Queueing queueing) {
        // Emits nothing once the mapping is marked, so when a cascade calls this for each queueing
        // of one mapping, only the first call that adds its removal has any effect.
        if (removedQueueings.contains(mapping)) {
            return;
        }

        MappingModel mappingModel = model.getMappingModel(mapping);

        // A random-detect is removed first only when the mapping has no shaping.
        if (mappingModel.getShaping() == null) {
            RandomDetect randomDetect = mappingModel.getRandomDetect();
            if (randomDetect != null) {
                commands.add(updateFactory.makeRemoveRandomDetectCommand(mapping, randomDetect));
                removedRandomDetects.add(mapping);
            }
        }

        UpdateCommand command = updateFactory.makeRemoveQueueingCommand(mapping, queueing);
        // The FAIR queueing is removed before a CLASS_BASED one; the command variable is reused
        // for it, then rebuilt for the class-based queueing.
        if (queueing.getType() == Queueing.Type.CLASS_BASED) {
            Queueing fq = QueueingUtils.getQueueingOfType(model.getQueueings(mapping), Queueing.Type.FAIR);
            if (fq != null) {
                if (!commands.contains(command = updateFactory.makeRemoveQueueingCommand(mapping, fq))) {
                    commands.add(command);
                }
            }
            command = updateFactory.makeRemoveQueueingCommand(mapping, queueing);
        }

        // The mapping is marked only when the queueing removal itself is new to the list.
        if (!commands.contains(command)) {
            commands.add(command);
            removedQueueings.add(mapping);
        }
    }

    private void removeShaping(ConfigModel model,
                               Mapping mapping,
                               Set<Mapping> removedShapings,
                               Set<Mapping> removedRandomDetects,
                               List<UpdateCommand> commands) {
        MappingModel mappingModel = model.getMappingModel(mapping);

        // Emits nothing once the mapping is in removedShapings.
        if (removedShapings.contains(mapping)) {
            return;
        }

        // Without queueings, the random-detect is removed before the shaping. The mapping is then
        // marked, so both shaping passes apply the target shaping again.
        if (mappingModel.getQueueings().isEmpty()) {
            RandomDetect randomDetect = mappingModel.getRandomDetect();
            if (randomDetect != null) {
                commands.add(updateFactory.makeRemoveRandomDetectCommand(mapping, randomDetect));
                removedRandomDetects.add(mapping);
            }
        }

        Shaping shaping = model.getShaping(mapping);
        commands.add(updateFactory.makeRemoveShapingCommand(mapping, shaping));
        removedShapings.add(mapping);
    }

    private static boolean isOnlyRemovingAclRules(List<AclRule> sourceRules, List<AclRule> targetRules) {
        // Returns false as soon as the list diff from sourceRules to targetRules contains an ADD
        // entry, and true otherwise, including when the diff is empty.
        DiffGenerator<AclRule> diffGenerator = DiffGenerator.getListDiffGenerator(sourceRules, targetRules);

        for (DiffGenerator.DiffEntry<AclRule> diff : diffGenerator.diff()) {
            if (diff.getType() == DiffGenerator.DiffType.ADD) {
                return false;
            }
        }

        return true;
    }
}
