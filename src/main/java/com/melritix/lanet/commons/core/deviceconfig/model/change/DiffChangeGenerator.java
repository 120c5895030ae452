/*
 * Compares two device configuration models and builds the ordered list of change operations that
 * turns the source model into the target. Callers go through getChanges, which rejects null or
 * incompatible models before getChangesInternal walks each feature area in a fixed order. For most
 * areas it removes items found only in the source and adds items found only in the target. Items
 * present in both but different in content or position get replace, change or move operations. The
 * static ChangeOpFactory builds every operation except the IP SLA group schedule ones, which are
 * constructed directly, and each call fills a fresh list.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.lang.AnnotatedBoolean;
import com.melritix.lanet.commons.core.deviceconfig.ex.IncompatibleConfigException;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddIpSlaGroupScheduleOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveIpSlaGroupScheduleOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ReplaceIpSlaGroupScheduleOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Acl;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AclCommand;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.CompressionHeaderIp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Dbl;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Drop;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FlowExporter;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FlowMonitor;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FlowRecordConfig;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FlowTopTalkersMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FrameRelay;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Interface;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.InterfaceRelation;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpFlowTopTalkers;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSlaGroupSchedule;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSlaScheduleEntity;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IwanDomainEntity;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Marking;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MatchStatement;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.NbarProtocol;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Nesting;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Policing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Policy;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PppMultilink;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Queueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RandomDetect;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RmonAlarm;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RmonEvent;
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
 * Holds no per-instance state, so all diffing happens within a single call on the two models
 * passed in.
 */
public final class DiffChangeGenerator implements ChangeGenerator {
    /**
     * Fetched once through getInstance when the class loads and shared by every instance and call.
     */
    private static final ChangeOpFactory opFactory = ChangeOpFactory.getInstance();

    /**
     * Reduces checkCompatible to its boolean. A null model throws IllegalArgumentException before
     * any comparison, and checkCompatible then repeats the same null checks.
     */
    @Override
    public boolean isCompatible(ConfigModel source, ConfigModel target) {
        if (source == null)
            throw new IllegalArgumentException("source is null");
        if (target == null)
            throw new IllegalArgumentException("target is null");
        boolean compatible = checkCompatible(source, target).getValue();

        return compatible;
    }

    /**
     * The source model itself performs the check against the target. A true result is returned
     * unchanged, while a false one is rebuilt so that its annotation is a new
     * IncompatibleConfigException wrapping the source model's annotation.
     */
    @Override
    public AnnotatedBoolean<IncompatibleConfigException> checkCompatible(ConfigModel source, ConfigModel target) {
        if (source == null)
            throw new IllegalArgumentException("source is null");
        if (target == null)
            throw new IllegalArgumentException("target is null");

        AnnotatedBoolean<IncompatibleConfigException> compatible = source.checkCompatible(target);

        // Example: if source.checkCompatible returns false annotated with exception E, the caller
        // receives false annotated with new IncompatibleConfigException(E).
        return compatible.getValue() ? compatible : AnnotatedBoolean.getFalse(new IncompatibleConfigException(compatible.getAnnotation()));
    }

    /**
     * Validates nulls, then compatibility, and only then diffs, so an incompatible pair fails with
     * a checked exception instead of returning a partial list.
     */
    @Override
    public List<ChangeOp> getChanges(ConfigModel source, ConfigModel target) throws IncompatibleConfigException {
        if (source == null)
            throw new IllegalArgumentException("source is null");
        if (target == null)
            throw new IllegalArgumentException("target is null");

        AnnotatedBoolean<IncompatibleConfigException> compatible = checkCompatible(source, target);
        if (!compatible.getValue()) {
            // Built from the annotation of checkCompatible's false result, which checkCompatible
            // has already wrapped as an IncompatibleConfigException.
            throw new IncompatibleConfigException(compatible.getAnnotation());
        }

        return getChangesInternal(source, target);
    }

    /**
     * Expects non-null, compatible models, which getChanges checks first. Every op is appended to
     * one list in a fixed sequence, and callers receive it in that order. Removals of items that
     * point at others (service ACLs, service policies, mappings, match statements) come before
     * removals of what they point at, and additions run the other way round.
     */
    private List<ChangeOp> getChangesInternal(ConfigModel source, ConfigModel target) {
        // A new mutable ArrayList, filled in the order the sections below run and returned as is.
        List<ChangeOp> changes = new ArrayList<>();

        // add or replace the time range definitions that are new or changed in the target
        Set<TimeRangeDefinition> sourceTimeRanges = source.getTimeRangeDefinitions();
        Set<TimeRangeDefinition> targetTimeRanges = target.getTimeRangeDefinitions();
        if (!Objects.equals(sourceTimeRanges, targetTimeRanges)) {
            // Only target definitions that equal no source definition produce ops, each sent as
            // add-or-replace. A definition found only in the source yields no op here. An edited
            // definition, being unequal to its old form, lands in this difference.
            for (TimeRangeDefinition timeRangeDefinition : CollectionUtils.setDifference(targetTimeRanges, sourceTimeRanges)) {
                changes.add(opFactory.makeAddOrReplaceTimeRangeDefOp(timeRangeDefinition));
            }
        }

        // device capabilities
        if (!Objects.equals(source.getDeviceCapabilities(), target.getDeviceCapabilities())) {
            // Capabilities, IOS version and the responder flag are single values compared with
            // null-tolerant Objects.equals. Any difference emits one change op carrying the
            // target's value.
            changes.add(opFactory.makeChangeDeviceCapabilitiesOp(target.getDeviceCapabilities()));
        }

        if (!Objects.equals(source.getIosVersion(), target.getIosVersion())) {
            changes.add(opFactory.makeChangeIosVersionOp(target.getIosVersion()));
        }

        // Same single-value pattern: one op with the target's responder setting, emitted only when
        // it differs from the source.
        if (!Objects.equals(source.isIpSlaResponder(), target.isIpSlaResponder())) {
            changes.add(opFactory.makeChangeIsResponderOp(target.isIpSlaResponder()));
        }

        // remove the removed IpSla instances
        for (String ipSlaId : CollectionUtils.setDifference(source.getIpSlaIds(), target.getIpSlaIds())) {
            // IP SLA operations are keyed by id, and removal needs only the id. The ids removed
            // here and the ids added below come from opposite differences, so no id appears in
            // both loops.
            changes.add(opFactory.makeRemoveIpSlaOp(ipSlaId));
        }

        // add the new IpSla instances
        for (String ipSlaId : CollectionUtils.setDifference(target.getIpSlaIds(), source.getIpSlaIds())) {
            // The add op takes the full IpSla object, so the definition is looked up in the target
            // by its id.
            IpSla ipSla = target.getIpSla(ipSlaId);
            changes.add(opFactory.makeAddIpSlaOp(ipSla));
        }

        // check to see if different definitions of the same IpSla exist
        // which we will deal with by removing the old and add the new
        for (String ipSlaId : CollectionUtils.setIntersection(source.getIpSlaIds(), target.getIpSlaIds())) {
            // Same id but an unequal definition is always emitted as a pair, remove by id then add
            // of the target definition, rather than as a replace. Example: id "5" present in both
            // but unequal yields remove("5") followed by add(target's "5").
            if (!Objects.equals(source.getIpSla(ipSlaId), target.getIpSla(ipSlaId))) {
                changes.add(opFactory.makeRemoveIpSlaOp(ipSlaId));
                IpSla ipSla = target.getIpSla(ipSlaId);
                changes.add(opFactory.makeAddIpSlaOp(ipSla));
            }
        }

        // remove old IpSla schedules
        for (IpSlaScheduleEntity ipSlaSchedule : CollectionUtils.setDifference(source.getIpSlaSchedule(), target.getIpSlaSchedule())) {
            // Schedules are compared as whole entities with no id matching. An edited schedule,
            // being unequal, is removed here in its old form and added back below in its new form.
            changes.add(opFactory.makeRemoveIpSlaScheduleOp(ipSlaSchedule));
        }

        // add new IpSla schedules
        for (IpSlaScheduleEntity ipSlaSchedule : CollectionUtils.setDifference(target.getIpSlaSchedule(), source.getIpSlaSchedule())) {
            // New schedules are added only after every stale schedule has been removed.
            changes.add(opFactory.makeAddIpSlaScheduleOp(ipSlaSchedule));
        }

        //Ipsla groups with the same ID but different details:
        //Action 1 : fields other than the IPsla Ids differ -> remove the old group and add the new one
        //Action 2 : only the IPsla Ids differ -> replace the group

        for (String ipslaGroupId : CollectionUtils.setIntersection(source.getIpSlaGroupScheduleIds(), target.getIpSlaGroupScheduleIds())) {
            // Only group ids present in both models are examined here, and equal groups produce
            // nothing. The source and target lookups are dereferenced, so both models must return
            // a group for every id they list.
            if (!Objects.equals(source.getIpSlaGroupSchedule(ipslaGroupId), target.getIpSlaGroupSchedule(ipslaGroupId))) {
                IpSlaGroupSchedule oldIpslaGroupSchedule = source.getIpSlaGroupSchedule(ipslaGroupId);
                IpSlaGroupSchedule newIpslaGroupSchedule = target.getIpSlaGroupSchedule(ipslaGroupId);

                // isFieldsOtherThanIdsEqual picks the shape of the change. Example: two groups
                // with identical settings whose member ids go from {1,2} to {1,2,3} give a single
                // replace. If any other field differs, the result is remove(old) then add(new).
                if (!oldIpslaGroupSchedule.isFieldsOtherThanIdsEqual(newIpslaGroupSchedule)) {
                    // action: 1
                    changes.add(new RemoveIpSlaGroupScheduleOp(oldIpslaGroupSchedule));
                    changes.add(new AddIpSlaGroupScheduleOp(newIpslaGroupSchedule));
                } else {
                    // action: 2
                    changes.add(new ReplaceIpSlaGroupScheduleOp(newIpslaGroupSchedule));
                }
            }
        }

        //When we find that the Ids are different then remove old Ipsla GroupSchedule configuration
        for (String ipSlaGroupId : CollectionUtils.setDifference(source.getIpSlaGroupScheduleIds(), target.getIpSlaGroupScheduleIds())) {
            // Unlike most removals in this method, the group removal op takes the whole source
            // object, looked up in the source because the id no longer exists in the target.
            IpSlaGroupSchedule ipSlaGroupSchedule = source.getIpSlaGroupSchedule(ipSlaGroupId);
            changes.add(new RemoveIpSlaGroupScheduleOp(ipSlaGroupSchedule));
        }

        //When we find that the Ids are different then add new Ipsla GroupSchedule configuration
        for (String ipSlaGroupId : CollectionUtils.setDifference(target.getIpSlaGroupScheduleIds(), source.getIpSlaGroupScheduleIds())) {
            // Group additions run after group replacements and removals, the reverse of the IpSla
            // ordering, where removals precede additions.
            IpSlaGroupSchedule ipSlaGroupSchedule = target.getIpSlaGroupSchedule(ipSlaGroupId);
            changes.add(new AddIpSlaGroupScheduleOp(ipSlaGroupSchedule));
        }


        // add or update IPSLA Traps
        if (!Objects.equals(source.getTrapSource(), target.getTrapSource())) {
            // A single op carrying the target's trap source whenever it differs, including when
            // the target has none.
            changes.add(opFactory.makeChangeTrapSourceOp(target.getTrapSource()));
        }

        // remove NBAR protocols that are no longer needed
        for (String protocolName : CollectionUtils.setDifference(source.getNbarProtocolNames(), target.getNbarProtocolNames())) {
            // NBAR protocols are keyed by name, and removal needs only the name.
            changes.add(opFactory.makeRemoveNbarProtocolOp(protocolName));
        }

        // add the NBAR protocols that are needed
        for (String protocolName : CollectionUtils.setDifference(target.getNbarProtocolNames(), source.getNbarProtocolNames())) {
            // The add op takes the full protocol, fetched from the target by name.
            changes.add(opFactory.makeAddNbarProtocolOp(target.getNbarProtocol(protocolName)));
        }

        // check to see if different definitions of the same NBAR protocol exist
        // which we will deal with by replacing the old with the new
        for (String protocolName : CollectionUtils.setIntersection(source.getNbarProtocolNames(), target.getNbarProtocolNames())) {
            // oldProtocol is dereferenced for equals, so the source must return a protocol for
            // every name it lists.
            NbarProtocol oldProtocol = source.getNbarProtocol(protocolName);
            NbarProtocol newProtocol = target.getNbarProtocol(protocolName);
            if (!oldProtocol.equals(newProtocol)) {
                // Unequal definitions become one replace carrying the target protocol, unlike
                // IpSla, which uses a remove-and-add pair.
                changes.add(opFactory.makeReplaceNbarProtocolOp(newProtocol));
            }
        }

        // check to see if different definitions of the same RouteMapEntry exist
        // which we will deal with by replacing the old with the new
        for (ImmutablePair<String, Integer> id : CollectionUtils.setIntersection(source.getRouteMapEntryIds(), target.getRouteMapEntryIds())) {
            // Route map entries are keyed by a (name, sequence) pair. Only a change of the permit
            // flag triggers a replace here. Differences in matches and sets under the same key are
            // handled by the per-key passes below.
            RouteMapEntry oldEntry = source.getRouteMapEntry(id);
            RouteMapEntry newEntry = target.getRouteMapEntry(id);
            if(!(oldEntry.isPermit() == newEntry.isPermit())) {
                changes.add(opFactory.makeReplaceRouteMapEntryOp(newEntry));
            }
        }

        // remove RouteMap instances that are no longer needed
        for (Map.Entry<String,String> entry : CollectionUtils.setDifference(source.getRouteMapInstances().entrySet(), target.getRouteMapInstances().entrySet())) {
            // Instances are compared as map entries, that is as key-value pairs. An instance whose
            // value changed under the same key is removed here by key and added back with its new
            // value at the end of the route map section.
            changes.add(opFactory.makeRemoveRouteMapInstanceOp(entry.getKey()));
        }

        // remove RouteMap sets that are no longer needed
        for (Map.Entry<ImmutablePair<String,Integer>,ImmutableSet<RouteMapSet>> entry : source.getRouteMapSets().entrySet()) {
            // For each source key: if the target still has it, only the sets missing from the
            // target's set are removed; otherwise every set under the key is removed. Example:
            // source {A,B} and target {B} gives remove A, while a target without the key gives
            // remove A and remove B.
            ImmutablePair<String, Integer> key = entry.getKey();
            if (target.getRouteMapSets().containsKey(key)) {
                for (RouteMapSet set : CollectionUtils.setDifference(source.getRouteMapSets().get(key), target.getRouteMapSets().get(key))) {
                    changes.add(opFactory.makeRemoveRouteMapSetOp(key.getFirst(), key.getSecond(), set));
                }
            } else {
                for (RouteMapSet set : source.getRouteMapSets().get(key)) {
                    changes.add(opFactory.makeRemoveRouteMapSetOp(key.getFirst(), key.getSecond(), set));
                }
            }
        }

        // remove RouteMap matches that are no longer needed
        for (Map.Entry<ImmutablePair<String,Integer>,ImmutableSet<RouteMapMatch>> entry : source.getRouteMapMatches().entrySet()) {
            // Matches follow the same per-key rule as sets. Both are removed before any route map
            // entry is removed, and are added back only after entries are added.
            ImmutablePair<String, Integer> key = entry.getKey();
            if (target.getRouteMapMatches().containsKey(key)) {
                for (RouteMapMatch match : CollectionUtils.setDifference(source.getRouteMapMatches().get(key), target.getRouteMapMatches().get(key))) {
                    changes.add(opFactory.makeRemoveRouteMapMatchOp(key.getFirst(), key.getSecond(), match));
                }
            } else {
                for (RouteMapMatch match : source.getRouteMapMatches().get(key)) {
                    changes.add(opFactory.makeRemoveRouteMapMatchOp(key.getFirst(), key.getSecond(), match));
                }
            }
        }

        // remove RouteMapEntries that are no longer needed
        for (RouteMapEntry entry : CollectionUtils.setDifference(source.getRouteMapEntries(), target.getRouteMapEntries())) {
            // An entry whose content changed but whose name and sequence survive still appears in
            // this entity difference. This check skips it so that it is not removed, leaving the
            // permit-based replace above to handle it.
            if (target.hasRouteMapEntry(entry.getRouteMapName(), entry.getSequence()))
                continue;
            changes.add(opFactory.makeRemoveRouteMapEntryOp(entry));
        }

        // add the RouteMapEntries that are needed
        for (RouteMapEntry entry : CollectionUtils.setDifference(target.getRouteMapEntries(), source.getRouteMapEntries())) {
            // The mirror rule: an entry whose (name, sequence) already exists in the source is not
            // added again.
            if (source.hasRouteMapEntry(entry.getRouteMapName(), entry.getSequence()))
                continue;
            changes.add(opFactory.makeAddRouteMapEntryOp(entry));
        }

        // add RouteMap matches that are needed
        for (Map.Entry<ImmutablePair<String,Integer>,ImmutableSet<RouteMapMatch>> entry : target.getRouteMapMatches().entrySet()) {
            // Per target key: only the new matches when the source has the key, otherwise all of
            // the target's matches.
            ImmutablePair<String, Integer> key = entry.getKey();
            if (source.getRouteMapMatches().containsKey(key)) {
                for (RouteMapMatch match : CollectionUtils.setDifference(target.getRouteMapMatches().get(key), source.getRouteMapMatches().get(key))) {
                    changes.add(opFactory.makeAddRouteMapMatchOp(key.getFirst(), key.getSecond(), match));
                }
            } else {
                for (RouteMapMatch match : target.getRouteMapMatches().get(key)) {
                    changes.add(opFactory.makeAddRouteMapMatchOp(key.getFirst(), key.getSecond(), match));
                }
            }
        }

        // add RouteMap sets that are needed
        for (Map.Entry<ImmutablePair<String,Integer>,ImmutableSet<RouteMapSet>> entry : target.getRouteMapSets().entrySet()) {
            // The same per-key rule as for matches, applied to sets, after entries and matches are
            // in place.
            ImmutablePair<String, Integer> key = entry.getKey();
            if (source.getRouteMapSets().containsKey(key)) {
                for (RouteMapSet set : CollectionUtils.setDifference(target.getRouteMapSets().get(key), source.getRouteMapSets().get(key))) {
                    changes.add(opFactory.makeAddRouteMapSetOp(key.getFirst(), key.getSecond(), set));
                }
            } else {
                for (RouteMapSet set : target.getRouteMapSets().get(key)) {
                    changes.add(opFactory.makeAddRouteMapSetOp(key.getFirst(), key.getSecond(), set));
                }
            }
        }

        // add RouteMap instances that are needed
        for (Map.Entry<String,String> entry : CollectionUtils.setDifference(target.getRouteMapInstances().entrySet(), source.getRouteMapInstances().entrySet())) {
            // Instances are added last among route map ops, carrying both key and value. This
            // includes entries removed above because their value changed.
            changes.add(opFactory.makeAddRouteMapInstanceOp(entry.getKey(), entry.getValue()));
        }

        // remove ServiceAcl's we no longer need
        for (ServiceAcl sa : CollectionUtils.setDifference(source.getServiceAcls(), target.getServiceAcls())) {
            // Service ACLs are removed before any ACL is removed and re-added only after all ACL
            // changes below. Removal needs only the service port.
            changes.add(opFactory.makeRemoveServiceAclOp(sa.getServicePort()));
        }

        // remove Acl's we no longer need
        for (String aclId : CollectionUtils.setDifference(source.getAclIds(), target.getAclIds())) {
            // An ACL leaving the model first has its commands cleared with one
            // remove-at-position-0 op per command, before the ACL itself is removed. Example:
            // three commands give three removals at 0, then the ACL removal. The loop variable
            // only counts.
            for (AclCommand aclCommand : source.getAclCommands(aclId)) {
                changes.add(opFactory.makeRemoveAclCommandOp(aclId, 0));
            }
            changes.add(opFactory.makeRemoveAclOp(aclId));
        }

        // add Acl's that we need
        for (Acl acl : CollectionUtils.setDifference(target.getAcls(), source.getAcls())) {
            // The ACL is added before its commands, and the commands follow in the order
            // getAclCommands returns.
            changes.add(opFactory.makeAddAclOp(acl));
            for (AclCommand aclCommand : target.getAclCommands(acl.getId())) {
                changes.add(opFactory.makeAddAclCommandOp(acl, aclCommand));
            }
        }

        // remove and add the needed AclCommands for every matching Acl that is in both the source and target models
        for (Acl acl : CollectionUtils.setIntersection(source.getAcls(), target.getAcls())) {
            // For ACLs equal as entities in both models, the command lists are compared as lists,
            // so a pure reordering also triggers the full rewrite below.
            String id = acl.getId();
            List<AclCommand> oldAclCommands = source.getAclCommands(id);
            List<AclCommand> newAclCommands = target.getAclCommands(id);
            if (!oldAclCommands.equals(newAclCommands)) {
                for (AclCommand aclCommand : oldAclCommands) {
                    // No per-command diff is attempted: the old commands are cleared by count at
                    // position 0, then every target command is added in order. Example: old [a,b]
                    // and new [b,a] give remove 0, remove 0, add b, add a.
                    changes.add(opFactory.makeRemoveAclCommandOp(id, 0));
                }
                for (AclCommand aclCommand : newAclCommands) {
                    changes.add(opFactory.makeAddAclCommandOp(acl, aclCommand));
                }
            }
        }

        // add the ServiceAcl's we need
        for (ServiceAcl sa : CollectionUtils.setDifference(target.getServiceAcls(), source.getServiceAcls())) {
            // Service ACLs are added after every ACL addition and command rewrite above.
            changes.add(opFactory.makeAddServiceAclOp(sa));
        }

        // remove the Rmon Alarms we no longer need
        for (RmonAlarm rmonAlarm : CollectionUtils.setDifference(source.getRmonAlarms(), target.getRmonAlarms())) {
            // Alarms are compared as whole entities and removed by id only, so an edited alarm is
            // removed by id and then added back in full below.
            changes.add(opFactory.makeRemoveRmonAlarmOp(rmonAlarm.getId()));
        }

        // add the RmonAlarm's that we need
        for (RmonAlarm rmonAlarm : CollectionUtils.setDifference(target.getRmonAlarms(), source.getRmonAlarms())) {
            changes.add(opFactory.makeAddRmonAlarmOp(rmonAlarm));
        }

        // remove the Rmon Event's we no longer need
        for (RmonEvent rmonEvent : CollectionUtils.setDifference(source.getRmonEvents(), target.getRmonEvents())) {
            // RMON events follow the same whole-entity rule: remove by id, add the full event.
            changes.add(opFactory.makeRemoveRmonEventOp(rmonEvent.getId()));
        }

        // add the RmonEvent's that we need
        for (RmonEvent rmonEvent : CollectionUtils.setDifference(target.getRmonEvents(), source.getRmonEvents())) {
            changes.add(opFactory.makeAddRmonEventOp(rmonEvent));
        }

        // remove the ServicePolicy's we no longer need
        for (ServicePolicy sp : CollectionUtils.setDifference(source.getServicePolicies(), target.getServicePolicies())) {
            // Service policies are removed before any interface, mapping or policy is touched, and
            // added back near the end after those are in place.
            changes.add(opFactory.makeRemoveServicePolicyOp(sp.getServicePort()));
        }

        // remove interface relations we no longer need
        for (InterfaceRelation relation : CollectionUtils.setDifference(source.getInterfaceRelations(), target.getInterfaceRelations())) {
            // Relations are removed before any interface removal and added back only after new
            // interfaces exist.
            changes.add(opFactory.makeRemoveInterfaceRelationOp(relation));
        }

        // remove interfaces we no longer need
        for (String interfaceName : CollectionUtils.setDifference(source.getInterfaceNames(), target.getInterfaceNames())) {
            // Before an interface is removed, its PPP multilink and frame-relay settings are
            // cleared with change ops carrying null. These ops appear only when the source has
            // such a setting, and always ahead of the interface removal.
            if (source.getPppMultilink(interfaceName) != null) {
                changes.add(opFactory.makeChangePppMultilinkOp(interfaceName, null));
            }
            if (source.getFrameRelay(interfaceName) != null) {
                changes.add(opFactory.makeChangeFrameRelayOp(interfaceName, null));
            }
            changes.add(opFactory.makeRemoveInterfaceOp(interfaceName));
        }

        // add frame-relay map classes we need
        for (String mapClassName : CollectionUtils.setDifference(target.getFrameRelayMapClassNames(), source.getFrameRelayMapClassNames())) {
            // New map classes are added before interfaces are compared and added, while unneeded
            // ones are removed only after the comparison.
            changes.add(opFactory.makeAddFrameRelayMapClassOp(target.getFrameRelayMapClass(mapClassName)));
        }

        // make sure any interface settings we need to change are changed
        for (String interfaceName : CollectionUtils.setIntersection(source.getInterfaceNames(), target.getInterfaceNames())) {
            // oldInterface is dereferenced, so the source must return an interface for every
            // listed name.
            Interface oldInterface = source.getInterface(interfaceName);
            Interface newInterface = target.getInterface(interfaceName);
            if (!oldInterface.equals(newInterface)) {
                changes.add(opFactory.makeReplaceInterfaceOp(newInterface));
            }

            // PPP multilink and frame relay are compared apart from the interface and
            // null-tolerantly. Each can be set, changed or cleared with null independently of
            // whether the interface itself was replaced.
            PppMultilink oldPppMultilink = source.getPppMultilink(interfaceName);
            PppMultilink newPppMultilink = target.getPppMultilink(interfaceName);
            if (!Objects.equals(oldPppMultilink, newPppMultilink)) {
                changes.add(opFactory.makeChangePppMultilinkOp(interfaceName, newPppMultilink));
            }

            FrameRelay oldFrameRelay = source.getFrameRelay(interfaceName);
            FrameRelay newFrameRelay = target.getFrameRelay(interfaceName);
            if (!Objects.equals(oldFrameRelay, newFrameRelay)) {
                changes.add(opFactory.makeChangeFrameRelayOp(interfaceName, newFrameRelay));
            }
        }

        // remove frame-relay map classes we no longer need
        for (String mapClassName : CollectionUtils.setDifference(source.getFrameRelayMapClassNames(), target.getFrameRelayMapClassNames())) {
            // Runs after the interface comparison, so the removals come after any interface
            // changes.
            changes.add(opFactory.makeRemoveFrameRelayMapClassOp(mapClassName));
        }

        // remove the Nesting's we no longer need
        for (Nesting nesting : CollectionUtils.setDifference(source.getNestings(), target.getNestings())) {
            // Nestings are removed before mappings and policies, and added back only after every
            // policy, class and mapping exists.
            changes.add(opFactory.makeRemoveNestingOp(nesting));
        }

        // remove the Mapping's we no longer need
        for (Mapping mapping : CollectionUtils.setDifference(source.getMappings(), target.getMappings())) {
            // remove the Marking's we no longer need from the existing Mapping
            for (Marking marking : source.getMarkings(mapping)) {
                changes.add(opFactory.makeRemoveMarkingOp(mapping, marking));
            }
            if (source.getDbl(mapping) != null) {
                // The DBL removal op takes the DBL object, fetched again from the source, rather
                // than the mapping.
                changes.add(opFactory.makeRemoveDblOp(source.getDbl(mapping)));
            }
            // remove the Queueings that we no longer need from the existing Mapping
            for (Queueing queueing : source.getQueueings(mapping)) {
                changes.add(opFactory.makeRemoveQueueingOp(mapping, queueing));
            }
            if (source.getPolicing(mapping) != null) {
                changes.add(opFactory.makeChangePolicingOp(mapping, null));
            }
            if (source.getShaping(mapping) != null) {
                changes.add(opFactory.makeChangeShapingOp(mapping, null));
            }
            if (source.getRandomDetect(mapping) != null) {
                changes.add(opFactory.makeChangeRandomDetectOp(mapping, null));
            }
            if (source.getCompressionHeaderIp(mapping) != null) {
                changes.add(opFactory.makeChangeCompressionHeaderIpOp(mapping, null));
            }
            if (source.getDrop(mapping) != null) {
                changes.add(opFactory.makeChangeDropOp(mapping, null));
            }
            // remove the UnknownFeatures that we no longer need from the existing Mapping
            for (UnknownFeature feature : source.getUnknownFeatures(mapping)) {
                changes.add(opFactory.makeRemoveUnknownFeatureOp(mapping, feature));
            }
            // The mapping itself is removed only after its markings, DBL, queueings and unknown
            // features are removed, and after policing, shaping, random-detect, header compression
            // and drop are set to null. Each feature emits an op only when the source has it.
            changes.add(opFactory.makeRemoveMappingOp(mapping));
        }

        // remove the Policy's we no longer need
        for (String policyName : CollectionUtils.setDifference(source.getPolicyNames(), target.getPolicyNames())) {
            // Policies are removed by name after their mappings have been emptied and removed
            // above.
            changes.add(opFactory.makeRemovePolicyOp(policyName));
        }

        // check to see if different definitions of the same policy exist
        // which we will deal with by replacing the old with the new
        for (String policyName : CollectionUtils.setIntersection(source.getPolicyNames(), target.getPolicyNames())) {
            // Unequal policies under one name become a single replace with the target policy.
            // Mapping order inside the policy is reconciled in a later pass.
            Policy oldPolicy = source.getPolicy(policyName);
            Policy newPolicy = target.getPolicy(policyName);
            if (!oldPolicy.equals(newPolicy)) {
                changes.add(opFactory.makeReplacePolicyOp(newPolicy));
            }
        }

        // remove the Class's we no longer need
        for (String className : CollectionUtils.setDifference(source.getClassNames(), target.getClassNames())) {
            // remove the MatchStatements's that we no longer need for the class
            for (MatchStatement matchStatement : source.getMatchStatements(className)) {
                // Each match statement of a removed class is removed individually before the class
                // itself.
                changes.add(opFactory.makeRemoveMatchStatementOp(className, matchStatement));
            }
            changes.add(opFactory.makeRemoveClassOp(className));
        }

        // check to see if different definitions of the same Class exist
        // which we will deal with by replacing the old with the new
        for (String className : CollectionUtils.setIntersection(source.getClassNames(), target.getClassNames())) {
            // Fully qualified because the entity type is named Class, which would otherwise clash
            // with java.lang.Class.
            com.melritix.lanet.commons.core.deviceconfig.model.entity.Class oldClass = source.getClass(className);
            com.melritix.lanet.commons.core.deviceconfig.model.entity.Class newClass = target.getClass(className);
            // Unequal classes become one replace. Their match statements are then reconciled
            // separately below, whether or not the class was replaced.
            if (!oldClass.equals(newClass)) {
                changes.add(opFactory.makeReplaceClassOp(newClass));
            }

            // remove the MatchStatement's that we no longer need for every existing Class
            for (MatchStatement matchStatement : CollectionUtils.setDifference(source.getMatchStatements(className), target.getMatchStatements(className))) {
                // Statements found only in the source are removed first, so the reorder step below
                // deals only with statements common to both models.
                changes.add(opFactory.makeRemoveMatchStatementOp(className, matchStatement));
            }

            // move those MatchStatement's for which the order doesn't match what is expected
            List<MatchStatement> sourceExistingMatches = new ArrayList<>(source.getMatchStatements(className));
            // Working copies, so that removing elements does not alter the lists the models
            // returned.
            List<MatchStatement> targetExistingMatches = new ArrayList<>(target.getMatchStatements(className));
            Set<MatchStatement> existingMatches = CollectionUtils.setIntersection(sourceExistingMatches, targetExistingMatches);
            // Both copies are filtered down to the common statements, each keeping its own model's
            // order.
            Iterator<MatchStatement> iter = sourceExistingMatches.iterator();
            while (iter.hasNext()) {
                if (!existingMatches.contains(iter.next())) iter.remove();
            }
            iter = targetExistingMatches.iterator();
            while (iter.hasNext()) {
                if (!existingMatches.contains(iter.next())) iter.remove();
            }

            // Without duplicates, each filtered list holds every common statement exactly once, so
            // the sizes match. A mismatch aborts the whole diff with an unchecked exception.
            if (sourceExistingMatches.size() != targetExistingMatches.size()) {
                throw new RuntimeException("list sizes unexpectedly don't match");
            }

            // Walks target positions from left to right. Whenever the statement for a position
            // sits elsewhere in the working source copy, it is moved there in the copy and a move
            // op to targetIndex is emitted. Example: source [A,B,C] and target [C,A,B] move C to
            // 0, leaving [C,A,B], and A and B then match, so one op results. Indices count only
            // common statements.
            for (int targetIndex=0; targetIndex < targetExistingMatches.size(); targetIndex++) {
                MatchStatement match = targetExistingMatches.get(targetIndex);
                int sourceIndex = sourceExistingMatches.indexOf(match);
                if (sourceIndex != targetIndex) {
                    // The copy is updated in step so that later indexOf calls see the moves
                    // already emitted and earlier positions stay settled.
                    sourceExistingMatches.remove(sourceIndex);
                    sourceExistingMatches.add(targetIndex, match);
                    changes.add(opFactory.makeMoveMatchStatementOp(className, targetIndex, match));
                }
            }

            // add in new MatchStatement's that are missing for existing Class's
            for (MatchStatement matchStatement : CollectionUtils.orderedSetDifference(target.getMatchStatements(className), source.getMatchStatements(className))) {
                // New statements are inserted after the moves, at the position
                // target.indexOfMatchStatement reports in the full target list, in the order
                // orderedSetDifference yields. Example: target [A,X,B] with X new gives an insert
                // of X at 1, assuming that is the position returned.
                int index = target.indexOfMatchStatement(className, matchStatement);
                changes.add(opFactory.makeInsertMatchStatementOp(className, index, matchStatement));
            }
        }

        // For mappings present in both models, each feature is reconciled on its own. A DBL is
        // removed only when the target lacks one and added only at the end of this block when the
        // source lacks one.
        for (Mapping mapping : CollectionUtils.setIntersection(source.getMappings(), target.getMappings())) {

            // remove the Marking's we no longer need from the existing Mapping
            Set<Marking> oldMarkings = source.getMarkings(mapping);
            Set<Marking> newMarkings = target.getMarkings(mapping);
            for (Marking marking : CollectionUtils.setDifference(oldMarkings, newMarkings)) {
                // Markings are compared as sets: stale markings are removed, then missing ones
                // added.
                changes.add(opFactory.makeRemoveMarkingOp(mapping, marking));
            }

            // add the Marking's that we need from the existing Mapping
            for (Marking marking : CollectionUtils.setDifference(newMarkings, oldMarkings)) {
                changes.add(opFactory.makeAddMarkingOp(mapping, marking));
            }

            Dbl oldDbl = source.getDbl(mapping);
            Dbl newDbl = target.getDbl(mapping);
            if (oldDbl != null && newDbl == null) {
                changes.add(opFactory.makeRemoveDblOp(source.getDbl(mapping)));
            }

            // replace all Queueings of the existing Mapping if they differ
            List<Queueing> sourceQueueings = new ArrayList<>(source.getQueueings(mapping));
            List<Queueing> targetQueueings = new ArrayList<>(target.getQueueings(mapping));
            // Queueings are compared as lists. Any difference, including order alone, clears every
            // source queueing and re-adds every target queueing in order.
            if (!sourceQueueings.equals(targetQueueings)) {
                for (Queueing queueing : sourceQueueings) {
                    changes.add(opFactory.makeRemoveQueueingOp(mapping, queueing));
                }
                for (Queueing queueing : targetQueueings) {
                    changes.add(opFactory.makeAddQueueingOp(mapping, queueing));
                }
            }

            // check to see if the Policing for the existing Mapping should be changed
            Policing oldPolicing = source.getPolicing(mapping);
            Policing newPolicing = target.getPolicing(mapping);
            // Single-valued features use null-tolerant comparison, and the change op carries the
            // target value. A null value is sent the same way the mapping-removal pass clears
            // these features.
            if (!Objects.equals(oldPolicing, newPolicing)) {
                changes.add(opFactory.makeChangePolicingOp(mapping, newPolicing));
            }

            // check to see if the Shaping for the existing Mapping should be changed
            Shaping oldShaping = source.getShaping(mapping);
            Shaping newShaping = target.getShaping(mapping);
            if (!Objects.equals(oldShaping, newShaping)) {
                changes.add(opFactory.makeChangeShapingOp(mapping, newShaping));
            }

            // check to see if the RandomDetect for the existing Mapping should be changed
            RandomDetect oldRandomDetect = source.getRandomDetect(mapping);
            RandomDetect newRandomDetect = target.getRandomDetect(mapping);
            if (!Objects.equals(oldRandomDetect, newRandomDetect)) {
                changes.add(opFactory.makeChangeRandomDetectOp(mapping, newRandomDetect));
            }

            // check to see if the CompressionHeaderIp for the existing Mapping should be changed
            CompressionHeaderIp oldCompressionHeaderIp = source.getCompressionHeaderIp(mapping);
            CompressionHeaderIp newCompressionHeaderIp = target.getCompressionHeaderIp(mapping);
            if (!Objects.equals(oldCompressionHeaderIp, newCompressionHeaderIp)) {
                changes.add(opFactory.makeChangeCompressionHeaderIpOp(mapping, newCompressionHeaderIp));
            }

            // check to see if the Drop for the existing Mapping should be changed
            Drop oldDrop = source.getDrop(mapping);
            Drop newDrop = target.getDrop(mapping);
            if (!Objects.equals(oldDrop, newDrop)) {
                changes.add(opFactory.makeChangeDropOp(mapping, newDrop));
            }

            // check to see if the FlowMonitor for the existing Mapping should be changed
            String oldPolicymapClassFlowMonitorName = source.getPolicyMapClassFlowMonitorName(mapping);
            String newPolicymapClassFlowMonitorName = target.getPolicyMapClassFlowMonitorName(mapping);
            if (!Objects.equals(oldPolicymapClassFlowMonitorName, newPolicymapClassFlowMonitorName)) {
                // The policy-map class flow monitor is tracked by name only, and the change op
                // carries the target's name.
                changes.add(opFactory.makeChangePolicymapClassFlowMonitorOp(mapping, newPolicymapClassFlowMonitorName));
            }

            // add in a new Dbl if one exists from the existing Mapping
            if (oldDbl == null && newDbl != null) {
                // The DBL addition is placed after every other feature change for the mapping.
                changes.add(opFactory.makeAddDblOp(target.getDbl(mapping)));
            }

            // remove the UnknownFeatures we no longer need and add the ones we need for the existing Mapping
            List<UnknownFeature> sourceUnknownFeatures = source.getUnknownFeatures(mapping);
            List<UnknownFeature> targetUnknownFeatures = target.getUnknownFeatures(mapping);
            // Unknown features come as lists but are compared with set differences, unlike
            // queueings, where order matters.
            for (UnknownFeature oldFeature : CollectionUtils.setDifference(sourceUnknownFeatures, targetUnknownFeatures)) {
                changes.add(opFactory.makeRemoveUnknownFeatureOp(mapping, oldFeature));
            }
            for (UnknownFeature newFeature : CollectionUtils.setDifference(targetUnknownFeatures, sourceUnknownFeatures)) {
                changes.add(opFactory.makeAddUnknownFeatureOp(mapping, newFeature));
            }
        }

        // For policies in both models, mappings that survive in both are reordered with the same
        // filter-then-move pattern used for match statements. Mappings new to a policy are
        // inserted later.
        for (String policyName : CollectionUtils.setIntersection(source.getPolicyNames(), target.getPolicyNames())) {

            // get the current mappings applied to the existing policy
            List<Mapping> sourceMappings = new ArrayList<>(source.getMappingsForPolicy(policyName));
            List<Mapping> targetMappings = new ArrayList<>(target.getMappingsForPolicy(policyName));

            // move those Mapping's for which the order doesn't match what is expected
            Set<Mapping> existingMappings = CollectionUtils.setIntersection(sourceMappings, targetMappings);
            // Filters the working copies down to common mappings, preserving each model's order.
            Iterator<Mapping> iter = sourceMappings.iterator();
            while (iter.hasNext()) {
                if (!existingMappings.contains(iter.next())) iter.remove();
            }
            iter = targetMappings.iterator();
            while (iter.hasNext()) {
                if (!existingMappings.contains(iter.next())) iter.remove();
            }

            // Both lists hold the same common mappings unless one contains duplicates, which
            // aborts the diff.
            if (sourceMappings.size() != targetMappings.size()) {
                throw new RuntimeException("list sizes unexpectedly don't match");
            }

            for (int targetIndex=0; targetIndex < targetMappings.size(); targetIndex++) {
                Mapping mapping = targetMappings.get(targetIndex);
                int sourceIndex = sourceMappings.indexOf(mapping);
                if (sourceIndex != targetIndex) {
                    sourceMappings.remove(sourceIndex);
                    sourceMappings.add(targetIndex, mapping);
                    // The move op carries only the index within the common mappings and the
                    // mapping, with no policy name.
                    changes.add(opFactory.makeMoveMappingOp(targetIndex, mapping));
                }
            }
        }

        // add Policy's we need
        for (String policyName : CollectionUtils.setDifference(target.getPolicyNames(), source.getPolicyNames())) {
            // New policies are added after all mapping reconciliation and before classes and
            // mapping inserts.
            changes.add(opFactory.makeAddPolicyOp(target.getPolicy(policyName)));
        }

        // add Class's we need
        for (String className : CollectionUtils.setDifference(target.getClassNames(), source.getClassNames())) {
            // A new class is added first, then each of its statements in list order, using add
            // rather than insert ops.
            changes.add(opFactory.makeAddClassOp(target.getClass(className)));
            // add MatchStatement's that we need for the Class instance
            for (MatchStatement matchStatement : target.getMatchStatements(className)) {
                changes.add(opFactory.makeAddMatchStatementOp(className, matchStatement));
            }
        }

        // insert the Mapping's that are new to each Policy, together with their features
        for (String policyName : target.getPolicyNames()) {
            // Every target policy is visited. For a new policy all of its mappings count as new,
            // otherwise only those missing from the source's mappings for that policy. Each new
            // mapping is inserted, then filled with every feature the target defines. Absent
            // features are skipped rather than sent as null.
            Collection<Mapping> newMappings = source.hasPolicy(policyName)
                    ? CollectionUtils.orderedSetDifference(target.getMappingsForPolicy(policyName), source.getMappingsForPolicy(policyName))
                    : target.getMappingsForPolicy(policyName);
            for (Mapping mapping : newMappings) {
                int index = target.indexOfMapping(mapping);
                // The insert position comes from target.indexOfMapping, which takes only the
                // mapping.
                changes.add(opFactory.makeInsertMappingOp(index, mapping));

                for (Marking marking : target.getMarkings(mapping)) {
                    changes.add(opFactory.makeAddMarkingOp(mapping, marking));
                }
                for (Queueing queueing : target.getQueueings(mapping)) {
                    changes.add(opFactory.makeAddQueueingOp(mapping, queueing));
                }

                Policing policing = target.getPolicing(mapping);
                if (policing != null) {
                    changes.add(opFactory.makeChangePolicingOp(mapping, policing));
                }
                Shaping shaping = target.getShaping(mapping);
                if (shaping != null) {
                    changes.add(opFactory.makeChangeShapingOp(mapping, shaping));
                }
                RandomDetect randomDetect = target.getRandomDetect(mapping);
                if (randomDetect != null) {
                    changes.add(opFactory.makeChangeRandomDetectOp(mapping, randomDetect));
                }
                CompressionHeaderIp compressionHeaderIp = target.getCompressionHeaderIp(mapping);
                if (compressionHeaderIp != null) {
                    changes.add(opFactory.makeChangeCompressionHeaderIpOp(mapping, compressionHeaderIp));
                }
                Drop drop = target.getDrop(mapping);
                if (drop != null) {
                    changes.add(opFactory.makeChangeDropOp(mapping, drop));
                }
                String policyMapClassFlowMonitorString = target.getPolicyMapClassFlowMonitorName(mapping);
                if (policyMapClassFlowMonitorString != null) {
                    changes.add(opFactory.makeChangePolicymapClassFlowMonitorOp(mapping, policyMapClassFlowMonitorString));
                }
                Dbl dbl = target.getDbl(mapping);
                if (dbl != null) {
                    changes.add(opFactory.makeAddDblOp(dbl));
                }
                for (UnknownFeature feature : target.getUnknownFeatures(mapping)) {
                    changes.add(opFactory.makeAddUnknownFeatureOp(mapping, feature));
                }
            }
        }

        // add Nesting's we need
        for (Nesting nesting : CollectionUtils.setDifference(target.getNestings(), source.getNestings())) {
            // Nestings are added after every policy, class and mapping has been added or inserted.
            changes.add(opFactory.makeAddNestingOp(nesting));
        }

        for (String interfaceName : CollectionUtils.setDifference(target.getInterfaceNames(), source.getInterfaceNames())) {
            // A new interface is added first, followed by its PPP multilink and frame relay only
            // when the target defines them. Any new map classes were added earlier.
            changes.add(opFactory.makeAddInterfaceOp(target.getInterface(interfaceName)));

            PppMultilink pppMultilink = target.getPppMultilink(interfaceName);
            if (pppMultilink != null) {
                changes.add(opFactory.makeChangePppMultilinkOp(interfaceName, pppMultilink));
            }
            FrameRelay frameRelay = target.getFrameRelay(interfaceName);
            if (frameRelay != null) {
                changes.add(opFactory.makeChangeFrameRelayOp(interfaceName, frameRelay));
            }
        }

        // add interface relations we need
        for (InterfaceRelation relation : CollectionUtils.setDifference(target.getInterfaceRelations(), source.getInterfaceRelations())) {
            // Relations are added only after every new interface exists.
            changes.add(opFactory.makeAddInterfaceRelationOp(relation));
        }

        // add ServicePolicy's we need
        for (ServicePolicy sp : CollectionUtils.setDifference(target.getServicePolicies(), source.getServicePolicies())) {
            // Service policies are added last among the dependents, after policies, mappings and
            // interfaces.
            changes.add(opFactory.makeAddServicePolicyOp(sp));
        }

        // remove, add or update flow-top-talkers
        if (source.hasIpFlowTopTalkers() && !target.hasIpFlowTopTalkers()) {
            // Flow top talkers are handled by presence. Source only: each match is removed by
            // type, then the top-talkers entry. Target only: the entry is added, then its matches.
            // Both: the entry is compared as described below. Neither: nothing is emitted.
            for (FlowTopTalkersMatch match : source.getFlowTopTalkersMatches()) {
                changes.add(opFactory.makeRemoveFlowTopTalkersMatchOp(match.getType()));
            }
            changes.add(opFactory.makeRemoveFlowTopTalkersOp());
        }
        // we are adding the flow-top-talkers config
        else if (!source.hasIpFlowTopTalkers() && target.hasIpFlowTopTalkers() ) {
            // The entry must exist before its matches are added.
            changes.add(opFactory.makeAddFlowTopTalkersOp(target.getIpFlowTopTalkers()));
            //matches must also be added
            for (FlowTopTalkersMatch match : target.getFlowTopTalkersMatches()) {
                changes.add(opFactory.makeAddFlowTopTalkersMatchOp(match));
            }
        }

        //this is the last case where we have to deal with both in the source and target
        else if (source.hasIpFlowTopTalkers() && target.hasIpFlowTopTalkers() ) {
            // When both models have top talkers, entry equality selects between recreating the
            // entry and reconciling only its matches.
            IpFlowTopTalkers newIpFTT = target.getIpFlowTopTalkers();
            IpFlowTopTalkers oldIpFTT = source.getIpFlowTopTalkers();

            //see if there are differences in the flow-top-talkers entry themselves
            if (!oldIpFTT.equals(newIpFTT)) {
                //the properties are different so we need to remove the old and add back the new config

                //remove the the entries we no longer need
                for (FlowTopTalkersMatch match : CollectionUtils.setDifference(source.getFlowTopTalkersMatches(), target.getFlowTopTalkersMatches())) {
                    // With a different entry, stale matches are removed by type first. The entry
                    // is then removed and re-added, and the surviving matches are reordered and
                    // new ones inserted, using the same filter-then-move pattern as match
                    // statements.
                    changes.add(opFactory.makeRemoveFlowTopTalkersMatchOp(match.getType()));
                }

                changes.add(opFactory.makeRemoveFlowTopTalkersOp());
                changes.add(opFactory.makeAddFlowTopTalkersOp(newIpFTT));

                // Working copies of both match lists, filtered below to the matches common to both
                // models.
                List<FlowTopTalkersMatch> sourceExistingMatches = new ArrayList<>(source.getFlowTopTalkersMatches());
                List<FlowTopTalkersMatch> targetExistingMatches = new ArrayList<>(target.getFlowTopTalkersMatches());

                // move those MatchStatement's for which the order doesn't match what is expected
                Set<FlowTopTalkersMatch> existingMatches = CollectionUtils.setIntersection(sourceExistingMatches, targetExistingMatches);
                Iterator<FlowTopTalkersMatch> iter = sourceExistingMatches.iterator();
                while (iter.hasNext()) {
                    if (!existingMatches.contains(iter.next())) iter.remove();
                }

                iter = targetExistingMatches.iterator();
                while (iter.hasNext()) {
                    if (!existingMatches.contains(iter.next())) iter.remove();
                }

                // As with match statements, a size mismatch only arises from duplicates and aborts
                // the diff.
                if (sourceExistingMatches.size() != targetExistingMatches.size()) {
                    throw new RuntimeException("list sizes unexpectedly don't match");
                }

                for (int targetIndex=0; targetIndex < targetExistingMatches.size(); targetIndex++) {
                    FlowTopTalkersMatch match = targetExistingMatches.get(targetIndex);
                    int sourceIndex = sourceExistingMatches.indexOf(match);
                    if (sourceIndex != targetIndex) {
                        sourceExistingMatches.remove(sourceIndex);
                        sourceExistingMatches.add(targetIndex, match);
                        changes.add(opFactory.makeMoveFlowTopTalkersMatchOp(targetIndex, match));
                    }
                }

                // add in new MatchStatement's that are missing
                for (FlowTopTalkersMatch matchStatement : CollectionUtils.orderedSetDifference(target.getFlowTopTalkersMatches(), source.getFlowTopTalkersMatches())) {
                    // New matches are inserted at target.indexOfFlowTopTalkersMatch, after all
                    // moves.
                    int index = target.indexOfFlowTopTalkersMatch(matchStatement);
                    changes.add(opFactory.makeInsertFlowTopTalkersMatchOp(index, matchStatement));
                }
            }
            // The configs are the same so we just need to fix up any matches
            else if (!target.getFlowTopTalkersMatches().equals(source.getFlowTopTalkersMatches())) {

                //remove the matches that are no longer needed
                for (FlowTopTalkersMatch match : CollectionUtils.setDifference(source.getFlowTopTalkersMatches(), target.getFlowTopTalkersMatches())) {
                    // Same entry but different match lists, including order alone: the matches are
                    // reconciled with the same remove, move and insert steps, without touching the
                    // entry.
                    changes.add(opFactory.makeRemoveFlowTopTalkersMatchOp(match.getType()));
                }

                // Working copies again, so the filtering and moves never alter the models' lists.
                List<FlowTopTalkersMatch> sourceExistingMatches = new ArrayList<>(source.getFlowTopTalkersMatches());
                List<FlowTopTalkersMatch> targetExistingMatches = new ArrayList<>(target.getFlowTopTalkersMatches());

                // move those MatchStatement's for which the order doesn't match what is expected
                Set<FlowTopTalkersMatch> existingMatches = CollectionUtils.setIntersection(sourceExistingMatches, targetExistingMatches);
                Iterator<FlowTopTalkersMatch> iter = sourceExistingMatches.iterator();
                while (iter.hasNext()) {
                    if (!existingMatches.contains(iter.next())) iter.remove();
                }

                iter = targetExistingMatches.iterator();
                while (iter.hasNext()) {
                    if (!existingMatches.contains(iter.next())) iter.remove();
                }

                if (sourceExistingMatches.size() != targetExistingMatches.size()) {
                    throw new RuntimeException("list sizes unexpectedly don't match");
                }

                for (int targetIndex=0; targetIndex < targetExistingMatches.size(); targetIndex++) {
                    FlowTopTalkersMatch match = targetExistingMatches.get(targetIndex);
                    int sourceIndex = sourceExistingMatches.indexOf(match);
                    if (sourceIndex != targetIndex) {
                        sourceExistingMatches.remove(sourceIndex);
                        sourceExistingMatches.add(targetIndex, match);
                        changes.add(opFactory.makeMoveFlowTopTalkersMatchOp(targetIndex, match));
                    }
                }

                // add in new MatchStatement's that are missing
                for (FlowTopTalkersMatch matchStatement : CollectionUtils.orderedSetDifference(target.getFlowTopTalkersMatches(), source.getFlowTopTalkersMatches())) {
                    int index = target.indexOfFlowTopTalkersMatch(matchStatement);
                    changes.add(opFactory.makeInsertFlowTopTalkersMatchOp(index, matchStatement));
                }
            }
        }

        //add in all the optional stuff
        //only additions and edits are made here, nothing is removed

        //configure flow-record
        for (FlowRecordConfig fre: CollectionUtils.setDifference(target.getFlowRecordConfigs(), source.getFlowRecordConfigs())) {
            // Flow records, exporters and monitors produce ops only for target items equal to no
            // source item. An edited item is sent whole as add-or-edit, and items found only in
            // the source get no op.
            changes.add(opFactory.makeAddEditFlowRecordConfigOp(fre));
        }

        // configure flow-exporter
        for (FlowExporter fe : CollectionUtils.setDifference(target.getFlowExporters(), source.getFlowExporters())) {
            // Exporters follow the same add-or-edit rule, after flow records.
            changes.add(opFactory.makeAddEditFlowExporterOp(fe));
        }

        //configure flow-monitor
        for (FlowMonitor fm : CollectionUtils.setDifference(target.getFlowMonitors(), source.getFlowMonitors())) {
            changes.add(opFactory.makeAddEditFlowMonitorOp(fm));
        }

        // Any difference yields exactly one op: add-or-edit with the target entity when the target
        // has one, otherwise a remove.
        if(!Objects.equals(source.getIwanDomainEntity(), target.getIwanDomainEntity())) {
            IwanDomainEntity targetEntity = target.getIwanDomainEntity();
            changes.add(targetEntity != null ? opFactory.makeAddEditIwanDomainEntityOp(targetEntity) : opFactory.makeRemoveIwanDomainEntityOp());
        }

        // The caller receives the list in construction order.
        return changes;
    }
}
