/*
 * Compares two ConfigModel snapshots and turns their differences into an ordered list of ChangeOp
 * objects, each built by a shared ChangeOpFactory. Callers use isCompatible or checkCompatible to
 * learn whether a source model can be turned into a target model. getChanges runs that same check
 * and only then calls getChangesInternal, so the diff never sees an incompatible pair. The diff is
 * one long fixed sequence of steps over time ranges, NBAR protocols, route maps, ACLs, service
 * ACLs, service policies, nestings, mappings, policies and classes. The order of the list is part
 * of the result: most removals come before the matching additions, and most parts are removed
 * before whatever holds them and added after it.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.lang.AnnotatedBoolean;
import com.melritix.lanet.commons.core.deviceconfig.ex.IncompatibleConfigException;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Acl;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AclCommand;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.CompressionHeaderIp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DmvpnServicePort;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Drop;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FrameRelayServicePort;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.InterfaceServicePort;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Marking;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MatchStatement;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.NbarProtocol;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Nesting;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PerPortVlanRangeServicePort;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Policing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Policy;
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

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Holds no state of its own, so one instance can serve any number of source/target pairs; all
 * output is built through the static factory below.
 */
public class SupportedChangeGenerator
implements ChangeGenerator {
    /**
     * One factory shared by every instance of this class and every call; every ChangeOp in the
     * returned lists comes from it.
     */
    private static final ChangeOpFactory opFactory = ChangeOpFactory.getInstance();

    /**
     * Boolean view of checkCompatible: it checks for null the same way, then drops the explanation
     * and keeps only the flag.
     */
    @Override
    public boolean isCompatible(ConfigModel source, ConfigModel target) {
        if (source == null) {
            throw new IllegalArgumentException("source is null");
        }
        if (target == null) {
            throw new IllegalArgumentException("target is null");
        }
        return this.checkCompatible(source, target).getValue();
    }

    /**
     * Returns true, or false together with an IncompatibleConfigException that says why. It stops
     * at the first problem found, checking in this order: the models' own check, added service
     * ACLs, added service policies, then NBAR protocol type changes.
     */
    @Override
    public AnnotatedBoolean<IncompatibleConfigException> checkCompatible(ConfigModel source, ConfigModel target) {
        if (source == null) {
            throw new IllegalArgumentException("source is null");
        }
        if (target == null) {
            throw new IllegalArgumentException("target is null");
        }
        // The source model does its own check first. A failure is wrapped in a new exception with
        // the model's annotation as its cause, so the first reason stays reachable.
        AnnotatedBoolean<IncompatibleConfigException> compatible = source.checkCompatible(target);
        if (!compatible.getValue()) {
            return AnnotatedBoolean.getFalse(new IncompatibleConfigException((Throwable)compatible.getAnnotation()));
        }
        // Only service ACLs that are new in the target are checked, and only against the source.
        // Each must name an interface that already exists in the source, because no step of the
        // diff creates interfaces.
        Set<ServiceAcl> addedServiceAcls = CollectionUtils.setDifference(target.getServiceAcls(), source.getServiceAcls());
        for (ServiceAcl sa : addedServiceAcls) {
            if (source.hasInterface(sa.getServicePort().getName())) continue;
            return AnnotatedBoolean.getFalse(new IncompatibleConfigException("can't add service acl for a non-existent interface"));
        }
        // Each service policy that is new in the target must attach to something that already
        // exists in the source. What that is depends on the port type, and the port is cast to the
        // class that goes with that type.
        Set<ServicePolicy<?>> addedServicePolicies = CollectionUtils.setDifference(target.getServicePolicies(), source.getServicePolicies());
        for (ServicePolicy<?> sp : addedServicePolicies) {
            FrameRelayServicePort frsp;
            InterfaceServicePort isp;
            DmvpnServicePort dsp;
            PerPortVlanRangeServicePort pvrsp;
            // For every known type, continue moves on to the next policy when its attachment point
            // exists; otherwise the method returns false at once.
            switch (sp.getType()) {
                case INTERFACE: {
                    isp = (InterfaceServicePort)sp.getServicePort();
                    if (source.hasInterface(isp.getName())) continue;
                    return AnnotatedBoolean.getFalse(new IncompatibleConfigException("can't add interface service policy for a non-existent interface"));
                }
                case FRAME_RELAY: {
                    frsp = (FrameRelayServicePort)sp.getServicePort();
                    if (source.hasFrameRelayMapClass(frsp.getMapClassName())) continue;
                    return AnnotatedBoolean.getFalse(new IncompatibleConfigException("can't add frame relay service policy for a non-existent frame relay map class"));
                }
                case DMVPN: {
                    dsp = (DmvpnServicePort)sp.getServicePort();
                    if (source.hasNhrpInterfaceGroup(dsp.getInterfaceName(), dsp.getGroupName())) continue;
                    return AnnotatedBoolean.getFalse(new IncompatibleConfigException("Can't add DMVPN service policy for a non-existent NHRP group (" + dsp.getGroupName() + ") on interface (" + dsp.getInterfaceName() + ")."));
                }
                case VLAN_RANGE: {
                    pvrsp = (PerPortVlanRangeServicePort)sp.getServicePort();
                    if (source.hasInterfaceVlanRange(pvrsp.getInterfaceName(), pvrsp.getVlanRange())) continue;
                    return AnnotatedBoolean.getFalse(new IncompatibleConfigException("Can't add per-port VLAN service policy for a non-existent VLAN group (" + pvrsp.getVlanRange() + ") on interface (" + pvrsp.getInterfaceName() + ")."));
                }
                // A type this switch doesn't know throws an unchecked exception instead of
                // returning false, so adding a service policy type means adding a case here.
                default: {
                    throw new RuntimeException("unhandled service policy type: " + sp.getType());
                }
            }
        }
        // An NBAR protocol present on both sides may change, but not its type. Because of this
        // check, the replace op in getChangesInternal only ever sees protocols whose type matches.
        for (String protocolName : CollectionUtils.setIntersection(source.getNbarProtocolNames(), target.getNbarProtocolNames())) {
            NbarProtocol oldProtocol = source.getNbarProtocol(protocolName);
            NbarProtocol newProtocol = target.getNbarProtocol(protocolName);
            if (Objects.equals(oldProtocol.getType(), newProtocol.getType())) continue;
            return AnnotatedBoolean.getFalse(new IncompatibleConfigException("can't change nbar protocol type"));
        }
        return AnnotatedBoolean.getTrue();
    }

    /**
     * Public entry point for the diff. An incompatible pair throws here, and the explanation from
     * checkCompatible is passed on as the cause.
     */
    @Override
    public List<ChangeOp> getChanges(ConfigModel source, ConfigModel target) throws IncompatibleConfigException {
        if (source == null) {
            throw new IllegalArgumentException("source is null");
        }
        if (target == null) {
            throw new IllegalArgumentException("target is null");
        }
        // Running the check first is what lets getChangesInternal cast service ports and look up
        // interfaces, classes and policies without checking them again.
        AnnotatedBoolean<IncompatibleConfigException> result = this.checkCompatible(source, target);
        if (!result.getValue()) {
            throw new IncompatibleConfigException((Throwable)result.getAnnotation());
        }
        return this.getChangesInternal(source, target);
    }

    /**
     * Builds the ops in one fixed order. Within each step, the order of ops follows the iteration
     * order of the sets and lists that the models return. An empty difference at any step adds
     * nothing, so two equal models give an empty list.
     */
    private List<ChangeOp> getChangesInternal(ConfigModel source, ConfigModel target) {
        ChangeOp op;
        ArrayList<ChangeOp> changes = new ArrayList<ChangeOp>();
        Set<TimeRangeDefinition> sourceTimeRanges = source.getTimeRangeDefinitions();
        Set<TimeRangeDefinition> targetTimeRanges = target.getTimeRangeDefinitions();
        // When both sets are equal the whole step is skipped. Otherwise only definitions that are
        // new or changed in the target become add-or-replace ops; a definition found only in the
        // source gets no op here.
        if (!Objects.equals(sourceTimeRanges, targetTimeRanges)) {
            for (TimeRangeDefinition timeRangeDefinition : CollectionUtils.setDifference(targetTimeRanges, sourceTimeRanges)) {
                op = opFactory.makeAddOrReplaceTimeRangeDefOp(timeRangeDefinition);
                changes.add(op);
            }
        }
        // Protocols that exist only in the source are removed before any protocol is added or
        // replaced. Built-in protocols are skipped on both the remove and the add side, so they
        // are never created or deleted by this diff.
        for (String protocolName : CollectionUtils.setDifference(source.getNbarProtocolNames(), target.getNbarProtocolNames())) {
            NbarProtocol protocol = source.getNbarProtocol(protocolName);
            if (protocol.isBuiltIn()) continue;
            op = opFactory.makeRemoveNbarProtocolOp(protocolName);
            changes.add(op);
        }
        // Protocols that are new in the target are added as whole objects, again leaving out
        // built-in ones.
        for (String protocolName : CollectionUtils.setDifference(target.getNbarProtocolNames(), source.getNbarProtocolNames())) {
            NbarProtocol protocol = target.getNbarProtocol(protocolName);
            if (protocol.isBuiltIn()) continue;
            op = opFactory.makeAddNbarProtocolOp(protocol);
            changes.add(op);
        }
        // Protocols with the same name on both sides are replaced only if they differ. For a
        // built-in protocol the TCP and UDP settings are copied from the old one first, each time
        // using the object returned by the setter.
        for (String protocolName : CollectionUtils.setIntersection(source.getNbarProtocolNames(), target.getNbarProtocolNames())) {
            NbarProtocol oldProtocol = source.getNbarProtocol(protocolName);
            NbarProtocol newProtocol = target.getNbarProtocol(protocolName);
            // built-in protocols keep their current port settings
            if (newProtocol.isBuiltIn()) {
                newProtocol = newProtocol.setTcpSettings(oldProtocol.getTcpSettings());
                newProtocol = newProtocol.setUdpSettings(oldProtocol.getUdpSettings());
            }
            // Because of that copy, a built-in protocol whose only difference is its ports
            // compares equal here and gets no op. If something else about it changed, the replace
            // still carries the old ports.
            if (oldProtocol.equals(newProtocol)) continue;
            op = opFactory.makeReplaceNbarProtocolOp(newProtocol);
            changes.add(op);
        }
        // For an entry id (route map name, sequence) present on both sides, only a change of the
        // permit flag gives a replace op. Other differences in that entry are handled by the match
        // and set steps below.
        for (ImmutablePair<String, Integer> id : CollectionUtils.setIntersection(source.getRouteMapEntryIds(), target.getRouteMapEntryIds())) {
            RouteMapEntry oldEntry = source.getRouteMapEntry(id);
            RouteMapEntry newEntry = target.getRouteMapEntry(id);
            if (oldEntry.isPermit() == newEntry.isPermit()) continue;
            op = opFactory.makeReplaceRouteMapEntryOp(newEntry);
            changes.add(op);
        }
        // Instances are compared as map entries, so a name whose value changed shows up in both
        // differences. For example, source {rm1=x} and target {rm1=y} give a remove of rm1 here
        // and an add of (rm1, y) later in this method.
        for (Map.Entry<String, String> entry : CollectionUtils.setDifference(source.getRouteMapInstances().entrySet(), target.getRouteMapInstances().entrySet())) {
            op = opFactory.makeRemoveRouteMapInstanceOp(entry.getKey());
            changes.add(op);
        }
        // Removes sets per route map entry key. If the target keeps the key, only the sets it
        // lacks are removed; if the target lacks the key, every set under it is removed.
        for (Map.Entry<ImmutablePair<String, Integer>, ImmutableSet<RouteMapSet>> entry : source.getRouteMapSets().entrySet()) {
            RouteMapSet set;
            ImmutablePair<String, Integer> key = entry.getKey();
            // Example: for key (rm, 10), source sets {A, B} and target sets {B, C} remove only A
            // here. C is added in the matching add step further down.
            if (target.getRouteMapSets().containsKey(key)) {
                for (RouteMapSet removedSet : (Set<RouteMapSet>)CollectionUtils.setDifference((Collection)source.getRouteMapSets().get(key), (Collection)target.getRouteMapSets().get(key))) {
                    op = opFactory.makeRemoveRouteMapSetOp(key.getFirst(), key.getSecond().intValue(), removedSet);
                    changes.add(op);
                }
                continue;
            }
            // The target has no sets under this key, so every source set is removed one op at a
            // time, before the entry itself may be removed.
            Iterator iterator = ((ImmutableSet)source.getRouteMapSets().get(key)).iterator();
            while (iterator.hasNext()) {
                set = (RouteMapSet)iterator.next();
                op = opFactory.makeRemoveRouteMapSetOp(key.getFirst(), key.getSecond().intValue(), set);
                changes.add(op);
            }
        }
        // Same two-case removal as for sets, applied to route map matches. It runs before entries
        // are removed, so an entry loses its matches first.
        for (Map.Entry<ImmutablePair<String, Integer>, ImmutableSet<RouteMapMatch>> entry : source.getRouteMapMatches().entrySet()) {
            RouteMapMatch match;
            ImmutablePair<String, Integer> key = entry.getKey();
            if (target.getRouteMapMatches().containsKey(key)) {
                for (RouteMapMatch removedMatch : (Set<RouteMapMatch>)CollectionUtils.setDifference((Collection)source.getRouteMapMatches().get(key), (Collection)target.getRouteMapMatches().get(key))) {
                    op = opFactory.makeRemoveRouteMapMatchOp(key.getFirst(), key.getSecond(), removedMatch);
                    changes.add(op);
                }
                continue;
            }
            Iterator iterator = ((ImmutableSet)source.getRouteMapMatches().get(key)).iterator();
            while (iterator.hasNext()) {
                match = (RouteMapMatch)iterator.next();
                op = opFactory.makeRemoveRouteMapMatchOp(key.getFirst(), key.getSecond(), match);
                changes.add(op);
            }
        }
        // Removes entries whose name and sequence are gone from the target. An entry that differs
        // but keeps its id is skipped here, since the permit replace and the match and set steps
        // already cover it.
        for (RouteMapEntry entry : CollectionUtils.setDifference(source.getRouteMapEntries(), target.getRouteMapEntries())) {
            if (target.hasRouteMapEntry(entry.getRouteMapName(), entry.getSequence())) continue;
            op = opFactory.makeRemoveRouteMapEntryOp(entry);
            changes.add(op);
        }
        // Adds entries whose id is new, after all removals. Their matches and sets are added in
        // the next two steps, so each entry exists before anything is attached to it.
        for (RouteMapEntry entry : CollectionUtils.setDifference(target.getRouteMapEntries(), source.getRouteMapEntries())) {
            if (source.hasRouteMapEntry(entry.getRouteMapName(), entry.getSequence())) continue;
            op = opFactory.makeAddRouteMapEntryOp(entry);
            changes.add(op);
        }
        // Adds route map matches, the mirror of the removal step: under a key present in both
        // models only the new matches are added, and under a key new to the target all of them are
        // added.
        for (Map.Entry<ImmutablePair<String, Integer>, ImmutableSet<RouteMapMatch>> entry : target.getRouteMapMatches().entrySet()) {
            RouteMapMatch match;
            ImmutablePair<String, Integer> key = entry.getKey();
            if (source.getRouteMapMatches().containsKey(key)) {
                for (RouteMapMatch addedMatch : (Set<RouteMapMatch>)CollectionUtils.setDifference((Collection)target.getRouteMapMatches().get(key), (Collection)source.getRouteMapMatches().get(key))) {
                    op = opFactory.makeAddRouteMapMatchOp(key.getFirst(), key.getSecond(), addedMatch);
                    changes.add(op);
                }
                continue;
            }
            Iterator iterator = ((ImmutableSet)target.getRouteMapMatches().get(key)).iterator();
            while (iterator.hasNext()) {
                match = (RouteMapMatch)iterator.next();
                op = opFactory.makeAddRouteMapMatchOp(key.getFirst(), key.getSecond(), match);
                changes.add(op);
            }
        }
        // Adds route map sets the same way, after the matches.
        for (Map.Entry<ImmutablePair<String, Integer>, ImmutableSet<RouteMapSet>> entry : target.getRouteMapSets().entrySet()) {
            RouteMapSet set;
            ImmutablePair<String, Integer> key = entry.getKey();
            if (source.getRouteMapSets().containsKey(key)) {
                for (RouteMapSet addedSet : (Set<RouteMapSet>)CollectionUtils.setDifference((Collection)target.getRouteMapSets().get(key), (Collection)source.getRouteMapSets().get(key))) {
                    op = opFactory.makeAddRouteMapSetOp(key.getFirst(), key.getSecond(), addedSet);
                    changes.add(op);
                }
                continue;
            }
            Iterator iterator = ((ImmutableSet)target.getRouteMapSets().get(key)).iterator();
            while (iterator.hasNext()) {
                set = (RouteMapSet)iterator.next();
                op = opFactory.makeAddRouteMapSetOp(key.getFirst(), key.getSecond(), set);
                changes.add(op);
            }
        }
        // Adds the new or changed instances, with their values, last among the route map steps,
        // once entries, matches and sets are in place.
        for (Map.Entry<String, String> entry : CollectionUtils.setDifference(target.getRouteMapInstances().entrySet(), source.getRouteMapInstances().entrySet())) {
            op = opFactory.makeAddRouteMapInstanceOp(entry.getKey(), entry.getValue());
            changes.add(op);
        }
        // Service ACLs that are gone from the target are removed by service port before any ACL is
        // removed or rebuilt.
        for (ServiceAcl sa : CollectionUtils.setDifference(source.getServiceAcls(), target.getServiceAcls())) {
            op = opFactory.makeRemoveServiceAclOp(sa.getServicePort());
            changes.add(op);
        }
        // For an ACL id that is gone from the target, every command is removed before the ACL
        // itself; the loop variable is only there to count commands.
        for (String aclId : CollectionUtils.setDifference(source.getAclIds(), target.getAclIds())) {
            // each removal shifts the remaining commands down, so index 0 is removed repeatedly
            for (AclCommand aclCommand : source.getAclCommands(aclId)) {
                op = opFactory.makeRemoveAclCommandOp(aclId, 0);
                changes.add(op);
            }
            op = opFactory.makeRemoveAclOp(aclId);
            changes.add(op);
        }
        // A new ACL is added first, then its commands one by one in list order, so each command
        // lands after the one before it.
        for (Acl acl : CollectionUtils.setDifference(target.getAcls(), source.getAcls())) {
            op = opFactory.makeAddAclOp(acl);
            changes.add(op);
            for (AclCommand aclCommand : target.getAclCommands(acl.getId())) {
                op = opFactory.makeAddAclCommandOp(acl, aclCommand);
                changes.add(op);
            }
        }
        // For an ACL found on both sides, a different command list is rebuilt rather than diffed.
        // Example: old [p, q] and new [p, r] give remove(0) twice, then add p and add r.
        for (Acl acl : CollectionUtils.setIntersection(source.getAcls(), target.getAcls())) {
            String id = acl.getId();
            List<AclCommand> oldAclCommands = source.getAclCommands(id);
            List<AclCommand> newAclCommands = target.getAclCommands(id);
            if (oldAclCommands.equals(newAclCommands)) continue;
            // One remove at index 0 for each old command empties the ACL before the new commands
            // are appended.
            for (AclCommand command : oldAclCommands) {
                op = opFactory.makeRemoveAclCommandOp(id, 0);
                changes.add(op);
            }
            for (AclCommand command : newAclCommands) {
                op = opFactory.makeAddAclCommandOp(acl, command);
                changes.add(op);
            }
        }
        // Service ACLs are added only after ACLs and their commands have been added or rebuilt.
        for (ServiceAcl sa : CollectionUtils.setDifference(target.getServiceAcls(), source.getServiceAcls())) {
            op = opFactory.makeAddServiceAclOp(sa);
            changes.add(op);
        }
        // Service policies that are gone from the target are removed by port, before nestings,
        // mappings, policies and classes are removed.
        for (ServicePolicy sp : CollectionUtils.setDifference(source.getServicePolicies(), target.getServicePolicies())) {
            op = opFactory.makeRemoveServicePolicyOp(sp.getServicePort());
            changes.add(op);
        }
        // Nestings that are gone from the target are removed before mappings and policies.
        for (Nesting nesting : CollectionUtils.setDifference(source.getNestings(), target.getNestings())) {
            op = opFactory.makeRemoveNestingOp(nesting);
            changes.add(op);
        }
        // A mapping that is gone from the target has each of its parts cleared before the mapping
        // is removed: markings, queueings, each single-valued feature that is set, and unknown
        // features.
        for (Mapping mapping : CollectionUtils.setDifference(source.getMappings(), target.getMappings())) {
            for (Marking marking : source.getMarkings(mapping)) {
                ChangeOp markingOp = opFactory.makeRemoveMarkingOp(mapping, marking);
                changes.add(markingOp);
            }
            for (Queueing q : source.getQueueings(mapping)) {
                ChangeOp queueingOp = opFactory.makeRemoveQueueingOp(mapping, q);
                changes.add(queueingOp);
            }
            // A single-valued feature is cleared with a change op whose new value is null. This is
            // the same form the step for shared mappings produces when the target no longer has
            // that feature.
            if (source.getPolicing(mapping) != null) {
                ChangeOp policingOp = opFactory.makeChangePolicingOp(mapping, null);
                changes.add(policingOp);
            }
            if (source.getShaping(mapping) != null) {
                ChangeOp shapingOp = opFactory.makeChangeShapingOp(mapping, null);
                changes.add(shapingOp);
            }
            if (source.getRandomDetect(mapping) != null) {
                ChangeOp randomDetectOp = opFactory.makeChangeRandomDetectOp(mapping, null);
                changes.add(randomDetectOp);
            }
            if (source.getCompressionHeaderIp(mapping) != null) {
                ChangeOp compressionHeaderIpOp = opFactory.makeChangeCompressionHeaderIpOp(mapping, null);
                changes.add(compressionHeaderIpOp);
            }
            if (source.getDrop(mapping) != null) {
                ChangeOp dropOp = opFactory.makeChangeDropOp(mapping, null);
                changes.add(dropOp);
            }
            // Unknown features are removed one at a time, so the mapping is empty by the time it
            // is removed.
            for (UnknownFeature feature : source.getUnknownFeatures(mapping)) {
                op = opFactory.makeRemoveUnknownFeatureOp(mapping, feature);
                changes.add(op);
            }
            // The mapping itself is removed only after everything attached to it has been cleared.
            ChangeOp mappingOp = opFactory.makeRemoveMappingOp(mapping);
            changes.add(mappingOp);
        }
        // Policies that are gone from the target are removed after their mappings, so the mappings
        // have already been cleared and removed.
        for (String policyName : CollectionUtils.setDifference(source.getPolicyNames(), target.getPolicyNames())) {
            ChangeOp policyOp = opFactory.makeRemovePolicyOp(policyName);
            changes.add(policyOp);
        }
        // A policy with the same name on both sides is replaced as a whole object when it differs.
        // Its mappings are compared separately below.
        for (String policyName : CollectionUtils.setIntersection(source.getPolicyNames(), target.getPolicyNames())) {
            Policy oldPolicy = source.getPolicy(policyName);
            Policy newPolicy = target.getPolicy(policyName);
            if (oldPolicy.equals(newPolicy)) continue;
            op = opFactory.makeReplacePolicyOp(newPolicy);
            changes.add(op);
        }
        // For a class that is gone from the target, every match statement is removed before the
        // class.
        for (String className : CollectionUtils.setDifference(source.getClassNames(), target.getClassNames())) {
            for (MatchStatement matchStatement : source.getMatchStatements(className)) {
                op = opFactory.makeRemoveMatchStatementOp(className, matchStatement);
                changes.add(op);
            }
            op = opFactory.makeRemoveClassOp(className);
            changes.add(op);
        }
        // For a class on both sides, the steps run in this order: replace the class if it differs,
        // remove statements the target lacks, move the shared ones into target order, then insert
        // the new ones.
        for (String className : CollectionUtils.setIntersection(source.getClassNames(), target.getClassNames())) {
            com.melritix.lanet.commons.core.deviceconfig.model.entity.Class oldClass = source.getClass(className);
            com.melritix.lanet.commons.core.deviceconfig.model.entity.Class newClass = target.getClass(className);
            // The class object is compared apart from its match statements, so a change in
            // statements alone gives no replace op.
            if (!oldClass.equals(newClass)) {
                op = opFactory.makeReplaceClassOp(newClass);
                changes.add(op);
            }
            // The removals come first so that the move indices below count only statements that
            // both sides keep.
            for (MatchStatement matchStatement : CollectionUtils.setDifference(source.getMatchStatements(className), target.getMatchStatements(className))) {
                op = opFactory.makeRemoveMatchStatementOp(className, matchStatement);
                changes.add(op);
            }
            // reorder the match statements present on both sides to follow the target order
            List<MatchStatement> sourceExistingMatches = new ArrayList<MatchStatement>(source.getMatchStatements(className));
            List<MatchStatement> targetExistingMatches = new ArrayList<MatchStatement>(target.getMatchStatements(className));
            // Both copies are cut down to the shared statements, each keeping its own order. This
            // is the list as it stands once the removals above have been applied.
            Set<MatchStatement> existingMatches = CollectionUtils.setIntersection(sourceExistingMatches, targetExistingMatches);
            Iterator iter = sourceExistingMatches.iterator();
            while (iter.hasNext()) {
                if (existingMatches.contains(iter.next())) continue;
                iter.remove();
            }
            iter = targetExistingMatches.iterator();
            while (iter.hasNext()) {
                if (existingMatches.contains(iter.next())) continue;
                iter.remove();
            }
            // The two cut-down lists have the same length unless a statement appears a different
            // number of times on the two sides. In that case this throws instead of producing
            // moves.
            if (sourceExistingMatches.size() != targetExistingMatches.size()) {
                throw new RuntimeException("list sizes unexpectedly don't match");
            }
            // Walks the target order and moves every statement that is out of place into its
            // target position, applying each move to the working copy. Example: source [a, b, c]
            // and target [c, a, d] cut down to [a, c] and [c, a]; index 0 moves c, giving [c, a],
            // and index 1 needs no move.
            for (int targetIndex = 0; targetIndex < targetExistingMatches.size(); ++targetIndex) {
                MatchStatement match = targetExistingMatches.get(targetIndex);
                int sourceIndex = sourceExistingMatches.indexOf(match);
                if (sourceIndex == targetIndex) continue;
                sourceExistingMatches.remove(sourceIndex);
                sourceExistingMatches.add(targetIndex, match);
                op = opFactory.makeMoveMatchStatementOp(className, targetIndex, match);
                changes.add(op);
            }
            // New statements are inserted in target order at their full target index. In the
            // example above, d goes in at index 2, after the moves have given [c, a].
            for (MatchStatement matchStatement : CollectionUtils.orderedSetDifference(target.getMatchStatements(className), source.getMatchStatements(className))) {
                int index = target.indexOfMatchStatement(className, matchStatement);
                op = opFactory.makeInsertMatchStatementOp(className, index, matchStatement);
                changes.add(op);
            }
        }
        // For a mapping on both sides, markings, unknown features and each single-valued feature
        // are compared and only the differences give ops. Queueings are the exception: they are
        // always replaced as a whole.
        for (Mapping mapping : CollectionUtils.setIntersection(source.getMappings(), target.getMappings())) {
            Set<Marking> oldMarkings = source.getMarkings(mapping);
            Set<Marking> newMarkings = target.getMarkings(mapping);
            for (Marking marking : CollectionUtils.setDifference(oldMarkings, newMarkings)) {
                op = opFactory.makeRemoveMarkingOp(mapping, marking);
                changes.add(op);
            }
            for (Marking marking : CollectionUtils.setDifference(newMarkings, oldMarkings)) {
                op = opFactory.makeAddMarkingOp(mapping, marking);
                changes.add(op);
            }
            // Every source queueing is removed and every target queueing is added, even when the
            // two are the same, so shared mappings always get queueing ops when they have
            // queueings.
            for (Queueing q : source.getQueueings(mapping)) {
                ChangeOp queueingOp = opFactory.makeRemoveQueueingOp(mapping, q);
                changes.add(queueingOp);
            }
            for (Queueing q : target.getQueueings(mapping)) {
                ChangeOp queueingOp = opFactory.makeAddQueueingOp(mapping, q);
                changes.add(queueingOp);
            }
            // Objects.equals handles a feature missing on one or both sides. A change op is made
            // only when the values differ, and it carries the target value, which is null when the
            // target lacks the feature.
            Policing oldPolicing = source.getPolicing(mapping);
            Policing newPolicing = target.getPolicing(mapping);
            if (!Objects.equals(oldPolicing, newPolicing)) {
                ChangeOp policingOp = opFactory.makeChangePolicingOp(mapping, newPolicing);
                changes.add(policingOp);
            }
            Shaping oldShaping = source.getShaping(mapping);
            Shaping newShaping = target.getShaping(mapping);
            if (!Objects.equals(oldShaping, newShaping)) {
                ChangeOp shapingOp = opFactory.makeChangeShapingOp(mapping, newShaping);
                changes.add(shapingOp);
            }
            RandomDetect oldRandomDetect = source.getRandomDetect(mapping);
            RandomDetect newRandomDetect = target.getRandomDetect(mapping);
            if (!Objects.equals(oldRandomDetect, newRandomDetect)) {
                ChangeOp randomDetectOp = opFactory.makeChangeRandomDetectOp(mapping, newRandomDetect);
                changes.add(randomDetectOp);
            }
            CompressionHeaderIp oldCompressionHeaderIp = source.getCompressionHeaderIp(mapping);
            CompressionHeaderIp newCompressionHeaderIp = target.getCompressionHeaderIp(mapping);
            if (!Objects.equals(oldCompressionHeaderIp, newCompressionHeaderIp)) {
                ChangeOp compressionHeaderIpOp = opFactory.makeChangeCompressionHeaderIpOp(mapping, newCompressionHeaderIp);
                changes.add(compressionHeaderIpOp);
            }
            Drop oldDrop = source.getDrop(mapping);
            Drop newDrop = target.getDrop(mapping);
            if (!Objects.equals(oldDrop, newDrop)) {
                ChangeOp dropOp = opFactory.makeChangeDropOp(mapping, newDrop);
                changes.add(dropOp);
            }
            // Unknown features come as lists but are compared as sets, so a change in their order
            // alone gives no op.
            List<UnknownFeature> sourceUnknownFeatures = source.getUnknownFeatures(mapping);
            List<UnknownFeature> targetUnknownFeatures = target.getUnknownFeatures(mapping);
            for (UnknownFeature oldFeature : CollectionUtils.setDifference(sourceUnknownFeatures, targetUnknownFeatures)) {
                op = opFactory.makeRemoveUnknownFeatureOp(mapping, oldFeature);
                changes.add(op);
            }
            for (UnknownFeature newFeature : CollectionUtils.setDifference(targetUnknownFeatures, sourceUnknownFeatures)) {
                op = opFactory.makeAddUnknownFeatureOp(mapping, newFeature);
                changes.add(op);
            }
        }
        // Reorders the shared mappings of each policy on both sides into target order, with the
        // same method used for match statements. It runs after the source-only mappings were
        // removed and before the new ones are inserted.
        for (String policyName : CollectionUtils.setIntersection(source.getPolicyNames(), target.getPolicyNames())) {
            // reorder the mappings present on both sides to follow the target order
            List<Mapping> sourceMappings = new ArrayList<Mapping>(source.getMappingsForPolicy(policyName));
            List<Mapping> targetMappings = new ArrayList<Mapping>(target.getMappingsForPolicy(policyName));
            Set<Mapping> existingMappings = CollectionUtils.setIntersection(sourceMappings, targetMappings);
            Iterator iter = sourceMappings.iterator();
            while (iter.hasNext()) {
                if (existingMappings.contains(iter.next())) continue;
                iter.remove();
            }
            iter = targetMappings.iterator();
            while (iter.hasNext()) {
                if (existingMappings.contains(iter.next())) continue;
                iter.remove();
            }
            // Equal lengths are expected after the cut. Different counts of the same mapping on
            // the two sides make this throw.
            if (sourceMappings.size() != targetMappings.size()) {
                throw new RuntimeException("list sizes unexpectedly don't match");
            }
            // Each move applies to the working copy, so later indices count the moves already
            // made. The op carries no policy name, only the index and the mapping.
            for (int targetIndex = 0; targetIndex < targetMappings.size(); ++targetIndex) {
                Mapping mapping = targetMappings.get(targetIndex);
                int sourceIndex = sourceMappings.indexOf(mapping);
                if (sourceIndex == targetIndex) continue;
                sourceMappings.remove(sourceIndex);
                sourceMappings.add(targetIndex, mapping);
                op = opFactory.makeMoveMappingOp(targetIndex, mapping);
                changes.add(op);
            }
        }
        // New policies are added before new classes and before any mapping is inserted.
        for (String policyName : CollectionUtils.setDifference(target.getPolicyNames(), source.getPolicyNames())) {
            ChangeOp policyOp = opFactory.makeAddPolicyOp(target.getPolicy(policyName));
            changes.add(policyOp);
        }
        // A new class is added first, then all of its match statements in target order, using add
        // instead of indexed insert.
        for (String className : CollectionUtils.setDifference(target.getClassNames(), source.getClassNames())) {
            op = opFactory.makeAddClassOp(target.getClass(className));
            changes.add(op);
            for (MatchStatement matchStatement : target.getMatchStatements(className)) {
                op = opFactory.makeAddMatchStatementOp(className, matchStatement);
                changes.add(op);
            }
        }
        // Runs over every target policy. A policy that already existed inserts only its mappings
        // missing from the source, in target order; a new policy inserts all of its mappings.
        for (String policyName : target.getPolicyNames()) {
            Collection<Mapping> newMappings = source.hasPolicy(policyName) ? CollectionUtils.orderedSetDifference(target.getMappingsForPolicy(policyName), source.getMappingsForPolicy(policyName)) : target.getMappingsForPolicy(policyName);
            for (Mapping mapping : newMappings) {
                // The index comes from the full target model. Each inserted mapping is then filled
                // with its markings, queueings, set features and unknown features.
                int index = target.indexOfMapping(mapping);
                op = opFactory.makeInsertMappingOp(index, mapping);
                changes.add(op);
                for (Marking marking : target.getMarkings(mapping)) {
                    op = opFactory.makeAddMarkingOp(mapping, marking);
                    changes.add(op);
                }
                for (Queueing q : target.getQueueings(mapping)) {
                    op = opFactory.makeAddQueueingOp(mapping, q);
                    changes.add(op);
                }
                Policing policing = target.getPolicing(mapping);
                if (policing != null) {
                    op = opFactory.makeChangePolicingOp(mapping, policing);
                    changes.add(op);
                }
                Shaping shaping = target.getShaping(mapping);
                if (shaping != null) {
                    op = opFactory.makeChangeShapingOp(mapping, shaping);
                    changes.add(op);
                }
                RandomDetect randomDetect = target.getRandomDetect(mapping);
                if (randomDetect != null) {
                    op = opFactory.makeChangeRandomDetectOp(mapping, randomDetect);
                    changes.add(op);
                }
                CompressionHeaderIp compressionHeaderIp = target.getCompressionHeaderIp(mapping);
                if (compressionHeaderIp != null) {
                    op = opFactory.makeChangeCompressionHeaderIpOp(mapping, compressionHeaderIp);
                    changes.add(op);
                }
                Drop drop = target.getDrop(mapping);
                if (drop != null) {
                    op = opFactory.makeChangeDropOp(mapping, drop);
                    changes.add(op);
                }
                for (UnknownFeature feature : target.getUnknownFeatures(mapping)) {
                    op = opFactory.makeAddUnknownFeatureOp(mapping, feature);
                    changes.add(op);
                }
            }
        }
        // Nestings are added after all mappings have been inserted.
        for (Nesting nesting : CollectionUtils.setDifference(target.getNestings(), source.getNestings())) {
            op = opFactory.makeAddNestingOp(nesting);
            changes.add(op);
        }
        // Service policies are added last of all, once every policy, class and mapping that the
        // target holds has been added.
        for (ServicePolicy sp : CollectionUtils.setDifference(target.getServicePolicies(), source.getServicePolicies())) {
            op = opFactory.makeAddServicePolicyOp(sp);
            changes.add(op);
        }
        // The list is newly built on each call and belongs to the caller.
        return changes;
    }
}
