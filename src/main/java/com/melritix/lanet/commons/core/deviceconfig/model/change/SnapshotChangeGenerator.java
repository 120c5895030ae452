/*
 * Computes the ordered list of change operations that turns a source configuration model into a
 * target one, after checking that the target can be reached from the source. getChanges first runs
 * checkCompatible, which asks the source model itself and then tests each item the target adds
 * against what the source already holds; only a compatible pair reaches getChangesInternal. That
 * method diffs the two models part by part: set difference finds removals and additions, set
 * intersection with equals finds replacements, and a filter-and-move scheme finds reorders. All
 * ops come from one shared ChangeOpFactory and are appended to one list in a fixed phase order, so
 * the position of each op in the result matters as much as the op itself.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.lang.AnnotatedBoolean;
import com.melritix.lanet.commons.core.device.CiscoOsType;
import com.melritix.lanet.commons.core.deviceconfig.cli.IpSlaCommandUtils;
import com.melritix.lanet.commons.core.deviceconfig.ex.IncompatibleConfigException;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Acl;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AclCommand;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ClassMapTypeQueuings;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.CompressionHeaderIp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Dbl;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DeviceCapabilities;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DmvpnServicePort;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Drop;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FlowTopTalkersMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FrameRelayServicePort;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.InterfaceServicePort;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpFlowTopTalkers;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSlaScheduleEntity;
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
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ServiceAcl;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ServicePolicy;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Shaping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.TimeRangeDefinition;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.UnknownFeature;
import com.melritix.lanet.commons.core.qos.policymap.PolicyMapType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

// Generates the change ops that turn a source config model into a target config model
public class SnapshotChangeGenerator
    implements ChangeGenerator
{
    /**
     * The only field, a single factory instance shared by every generator; instances hold nothing
     * else, so one generator can diff any number of model pairs.
     */
    private static final ChangeOpFactory opFactory = ChangeOpFactory.getInstance();

    public SnapshotChangeGenerator()
    {
        // nothing to store
    }

    /**
     * Rejects null arguments with IllegalArgumentException, then reduces checkCompatible to its
     * boolean, dropping the exception that explains a failure.
     */
    @Override
    public boolean isCompatible(ConfigModel source, ConfigModel target)
    {
        if (source == null)
        {
            throw new IllegalArgumentException("source is null");
        }

        if (target == null)
        {
            throw new IllegalArgumentException("target is null");
        }

        return checkCompatible(source, target).getValue();
    }

    /**
     * Returns false with an IncompatibleConfigException for the first rule broken, or true when
     * all pass; the first failure returns at once, so later rules are not evaluated. Added items
     * are judged only against what the source already has, not against what the target adds in the
     * same change, so a target that adds an interface and a service policy on it together is
     * rejected.
     */
    @Override
    public AnnotatedBoolean<IncompatibleConfigException> checkCompatible(ConfigModel source, ConfigModel target)
    {
        if (source == null)
        {
            throw new IllegalArgumentException("source is null");
        }

        if (target == null)
        {
            throw new IllegalArgumentException("target is null");
        }

        // The models' own check runs first; on failure its annotation is passed to a new
        // IncompatibleConfigException, so the rules below run only for pairs the models accept.
        AnnotatedBoolean<IncompatibleConfigException> compatible = source.checkCompatible(target);
        if (!compatible.getValue())
        {
            return AnnotatedBoolean.getFalse(new IncompatibleConfigException(compatible.getAnnotation()));
        }

        // type queuing policies can't be added to IOS devices
        for (Policy policy : CollectionUtils.setDifference(target.getPolicies(), source.getPolicies()))
        {
            // Only policies new in the target are tested, so an IOS source that already holds a
            // queuing policy still passes; the OS type is read from the source's device
            // capabilities.
            if (policy.getType() == PolicyMapType.QUEUING &&
                source.getDeviceCapabilities().getOsType() == CiscoOsType.IOS)
            {
                return AnnotatedBoolean.getFalse(new IncompatibleConfigException(
                        "Can't add type queuing policies to IOS devices."));
            }
        }

        // we can't add new service ACLs for non-existent interfaces
        for (ServiceAcl sa : CollectionUtils.setDifference(target.getServiceAcls(), source.getServiceAcls()))
        {
            // The service port's name must match an interface of the source; an ACL placed on an
            // interface that exists only in the target fails here.
            if (!source.hasInterface(sa.getServicePort().getName()))
            {
                return AnnotatedBoolean.getFalse(new IncompatibleConfigException(
                        "Can't add service ACL for a non-existent interface."));
            }
        }

        // need to make sure we don't add service policies to non-existent interfaces, etc.
        for (ServicePolicy<?> sp : CollectionUtils.setDifference(target.getServicePolicies(),
                source.getServicePolicies()))
        {
            // Each type carries its own service port class, so every cast below depends on getType
            // matching the port's runtime class; a mismatch throws ClassCastException out of the
            // check.
            switch (sp.getType())
            {
                case INTERFACE:
                {
                    InterfaceServicePort isp = (InterfaceServicePort)sp.getServicePort();
                    if (!source.hasInterface(isp.getName()))
                    {
                        return AnnotatedBoolean.getFalse(new IncompatibleConfigException(
                                "Can't add interface service policy for a non-existent interface (" +
                                isp.getName() + ")."));
                    }

                    // continue moves on to the next added service policy rather than falling into
                    // the next case.
                    continue;
                }
                case FRAME_RELAY:
                {
                    FrameRelayServicePort frsp = (FrameRelayServicePort)sp.getServicePort();
                    if (!source.hasFrameRelayMapClass(frsp.getMapClassName()))
                    {
                        return AnnotatedBoolean.getFalse(new IncompatibleConfigException(
                                "Can't add frame relay service policy for a non-existent frame relay map class."));
                    }

                    continue;
                }
                case DMVPN:
                {
                    DmvpnServicePort dsp = (DmvpnServicePort)sp.getServicePort();
                    // Both the interface name and the NHRP group name must exist together on the
                    // source.
                    if (!source.hasNhrpInterfaceGroup(dsp.getInterfaceName(), dsp.getGroupName()))
                    {
                        return AnnotatedBoolean.getFalse(new IncompatibleConfigException(
                                "Can't add DMVPN service policy for a non-existent NHRP group (" +
                                dsp.getGroupName() + ") on interface (" + dsp.getInterfaceName() + ")."));
                    }

                    continue;
                }
                case VLAN_RANGE:
                {
                    PerPortVlanRangeServicePort vlanGroup = (PerPortVlanRangeServicePort)sp.getServicePort();
                    // The VLAN range has to exist on that very interface of the source, not just
                    // anywhere.
                    if (!source.hasInterfaceVlanRange(vlanGroup.getInterfaceName(), vlanGroup.getVlanRange()))
                    {
                        return AnnotatedBoolean.getFalse(new IncompatibleConfigException(
                                "Can't add per-port VLAN service policy for a non-existent VLAN group (" +
                                vlanGroup.getVlanRange() + ") on interface (" + vlanGroup.getInterfaceName() + ")."));
                    }

                    continue;
                }
                default:
                {
                    // A type without a case throws a RuntimeException instead of returning false,
                    // so callers of isCompatible and getChanges see an exception rather than a
                    // false result.
                    throw new RuntimeException("unhandled service policy type: " + sp.getType());
                }
            }
        }

        // disallow type changes of existing nbar protocols
        for (String protocolName : CollectionUtils.setIntersection(source.getNbarProtocolNames(),
                target.getNbarProtocolNames()))
        {
            NbarProtocol oldProtocol = source.getNbarProtocol(protocolName);
            NbarProtocol newProtocol = target.getNbarProtocol(protocolName);

            // Only protocols named in both models are compared, and Objects.equals treats two null
            // types as equal. getChangesInternal relies on this rule: its replace op for a shared
            // protocol never carries a type change.
            if (!Objects.equals(oldProtocol.getType(), newProtocol.getType()))
            {
                return AnnotatedBoolean.getFalse(new IncompatibleConfigException("Can't change nbar protocol type."));
            }
        }

        // Reached only when every added item passed its rule and no protocol type changed.
        return AnnotatedBoolean.getTrue();
    }

    /**
     * Uses the same null checks and compatibility test as checkCompatible, turning a false result
     * into a thrown IncompatibleConfigException built from the annotation, so getChangesInternal
     * only ever sees compatible pairs.
     */
    @Override
    public List<ChangeOp> getChanges(ConfigModel source, ConfigModel target)
        throws IncompatibleConfigException
    {
        if (source == null)
        {
            throw new IllegalArgumentException("source is null");
        }

        if (target == null)
        {
            throw new IllegalArgumentException("target is null");
        }

        AnnotatedBoolean<IncompatibleConfigException> compatible = checkCompatible(source, target);
        if (!compatible.getValue())
        {
            throw new IncompatibleConfigException(compatible.getAnnotation());
        }

        return getChangesInternal(source, target);
    }

    /**
     * Appends ops in phases: time ranges, NBAR adds, IP SLA, NBAR replaces, ACL adds and rewrites;
     * then removals of service policies, nestings, mappings, policies and classes with their
     * sub-entries; then replacements and reorders of what both models share; then adds of
     * policies, classes, mappings, nestings and service policies; last the flow top-talkers.
     * Reorders work on copies of the models' lists, and each move or insert index assumes all
     * earlier ops in the list were applied.
     */
    private List<ChangeOp> getChangesInternal(ConfigModel s, ConfigModel t)
    {
        List<ChangeOp> changes = new ArrayList<>();

        // ----------------------------------------------------
        // handle adds/removes as first priority (and all ACLs)
        // ----------------------------------------------------

        //
        // add/replace time-ranges first, so later entries can refer to them
        //
        for (TimeRangeDefinition timeRangeDefinition : CollectionUtils.setDifference(t.getTimeRangeDefinitions(),
                s.getTimeRangeDefinitions()))
        {
            // Only definitions absent from the source by equality appear here; a definition found
            // only in the source gets no op in this method.
            changes.add(opFactory.makeAddOrReplaceTimeRangeDefOp(timeRangeDefinition));
        }

        //
        // add non-builtin nbar protocols
        //
        for (String protocolName : CollectionUtils.setDifference(t.getNbarProtocolNames(), s.getNbarProtocolNames()))
        {
            NbarProtocol protocol = t.getNbarProtocol(protocolName);
            // Built-in protocols found only in the target produce no op.
            if (!protocol.isBuiltIn())
            {
                changes.add(opFactory.makeAddNbarProtocolOp(protocol));
            }
        }

        //
        // ip sla responder and schedules (only when the ip sla config types are compatible)
        //
        DeviceCapabilities.IpSlaConfigType sourceIpSlaConfigType = s.getDeviceCapabilities().getIpSlaConfigType();
        DeviceCapabilities.IpSlaConfigType targetIpSlaConfigType = t.getDeviceCapabilities().getIpSlaConfigType();
        // When the two config types are not compatible, responder and schedule differences produce
        // no ops at all.
        if (IpSlaCommandUtils.checkCompatibleIpSlaConfigType(sourceIpSlaConfigType, targetIpSlaConfigType))
        {
            if (!Objects.equals(s.isIpSlaResponder(), t.isIpSlaResponder()))
            {
                // Emitted only when the flag differs, carrying the target's value.
                changes.add(opFactory.makeChangeIsResponderOp(t.isIpSlaResponder()));
            }

            // Schedules only in the source are removed before those only in the target are added,
            // so a schedule that differs by equals shows up as a remove followed by an add.
            for (IpSlaScheduleEntity ipSlaSchedule : CollectionUtils.setDifference(s.getIpSlaSchedule(),
                    t.getIpSlaSchedule()))
            {
                changes.add(opFactory.makeRemoveIpSlaScheduleOp(ipSlaSchedule));
            }

            for (IpSlaScheduleEntity ipSlaSchedule : CollectionUtils.setDifference(t.getIpSlaSchedule(),
                    s.getIpSlaSchedule()))
            {
                changes.add(opFactory.makeAddIpSlaScheduleOp(ipSlaSchedule));
            }
        }

        //
        // replace changed nbar protocols
        //
        for (String protocolName : CollectionUtils.setIntersection(s.getNbarProtocolNames(),
                                                                   t.getNbarProtocolNames()))
        {
            NbarProtocol oldProtocol = s.getNbarProtocol(protocolName);
            NbarProtocol newProtocol = t.getNbarProtocol(protocolName);

            // built-in protocols keep the source's TCP and UDP settings,
            // so only other differences lead to a replace
            if (newProtocol.isBuiltIn())
            {
                // The setters return the protocol to use, so the result is reassigned. For
                // example, a built-in protocol whose only difference is its TCP settings ends up
                // equal to the old one after this step and gets no replace op.
                newProtocol = newProtocol.setTcpSettings(oldProtocol.getTcpSettings());
                newProtocol = newProtocol.setUdpSettings(oldProtocol.getUdpSettings());
            }

            // Type changes were already rejected by checkCompatible, so this replace carries only
            // other differences.
            if (!oldProtocol.equals(newProtocol))
            {
                changes.add(opFactory.makeReplaceNbarProtocolOp(newProtocol));
            }
        }

        //
        // add new ACLs (and their commands)
        //
        for (Acl acl : CollectionUtils.setDifference(t.getAcls(), s.getAcls()))
        {
            // The ACL op comes first and then each of its commands, in the order the target lists
            // them.
            changes.add(opFactory.makeAddAclOp(acl));
            for (AclCommand command : t.getAclCommands(acl.getId()))
            {
                changes.add(opFactory.makeAddAclCommandOp(acl, command));
            }
        }

        //
        // reapply changes to ACL commands
        //
        for (Acl acl : CollectionUtils.setIntersection(s.getAcls(), t.getAcls()))
        {
            // Shared ACLs are matched by Acl equality and their command lists looked up by id in
            // each model.
            String id = acl.getId();
            List<AclCommand> oldAclRules = s.getAclCommands(id);
            List<AclCommand> newAclRules = t.getAclCommands(id);
            // Lists compare with order, so a mere reordering also triggers a full rewrite. One
            // remove at index 0 is emitted per old command; each removal shifts the rest down by
            // one, so three old commands become three remove-at-0 ops that empty the list before
            // the new commands are added in order.
            if (!oldAclRules.equals(newAclRules))
            {
                // remove all the old ones...
                for (@SuppressWarnings("unused") AclCommand command : oldAclRules)
                {
                    // always remove index 0
                    changes.add(opFactory.makeRemoveAclCommandOp(id, 0));
                }

                // re-add all the new ones...
                for (AclCommand command : newAclRules)
                {
                    changes.add(opFactory.makeAddAclCommandOp(acl, command));
                }
            }
        }

        //
        // remove service policies
        //
        for (ServicePolicy sp : CollectionUtils.setDifference(s.getServicePolicies(),
                                                              t.getServicePolicies()))
        {
            // Removals run service policies first, then nestings, mappings, policies and classes;
            // the add phase further down adds these the opposite way round, service policies last.
            // Only the service port is passed to the op.
            changes.add(opFactory.makeRemoveServicePolicyOp(sp.getServicePort()));
        }

        //
        // remove nestings
        //
        for (Nesting nesting : CollectionUtils.setDifference(s.getNestings(), t.getNestings()))
        {
            // Nestings are diffed by equality only; a changed nesting becomes a remove here and an
            // add near the end.
            changes.add(opFactory.makeRemoveNestingOp(nesting));
        }

        //
        // remove old mappings + extended resources
        //
        for (Mapping mapping : CollectionUtils.setDifference(s.getMappings(), t.getMappings()))
        {
            //
            // remove old marking statements
            //
            for (Marking marking : s.getMarkings(mapping))
            {
                // Every sub-entry of a removed mapping is cleared before the mapping itself is
                // removed: markings, DBL, queueings, the single-valued settings, then unknown
                // features.
                changes.add(opFactory.makeRemoveMarkingOp(mapping, marking));
            }
            // remove old dbls
            if (s.getDbl(mapping) != null)
            {
                // The DBL is looked up again for the op; only a non-null value is removed.
                changes.add(opFactory.makeRemoveDblOp(s.getDbl(mapping)));
            }

            //
            // remove old queueing statements
            //
            for (Queueing q : s.getQueueings(mapping))
            {
                changes.add(opFactory.makeRemoveQueueingOp(mapping, q));
            }

            // remove old policing statements
            if (s.getPolicing(mapping) != null)
            {
                // The change op with a null value clears the setting; the same op kind carries a
                // value when one is set later.
                changes.add(opFactory.makeChangePolicingOp(mapping, null));
            }

            // remove old shaping statements
            if (s.getShaping(mapping) != null)
            {
                changes.add(opFactory.makeChangeShapingOp(mapping, null));
            }

            // remove old random-detect statements
            if (s.getRandomDetect(mapping) != null)
            {
                changes.add(opFactory.makeChangeRandomDetectOp(mapping, null));
            }

            // remove old compression header ip settings
            if (s.getCompressionHeaderIp(mapping) != null)
            {
                changes.add(opFactory.makeChangeCompressionHeaderIpOp(mapping, null));
            }

            // remove old drop statements
            if (s.getDrop(mapping) != null)
            {
                changes.add(opFactory.makeChangeDropOp(mapping, null));
            }

            // remove unknown features
            for (UnknownFeature feature : s.getUnknownFeatures(mapping))
            {
                // Unknown features are removed one by one, as they are listed in the source.
                changes.add(opFactory.makeRemoveUnknownFeatureOp(mapping, feature));
            }

            // remove the mapping itself
            changes.add(opFactory.makeRemoveMappingOp(mapping));
        }

        //
        // remove policies
        //
        for (String policyName : CollectionUtils.setDifference(s.getPolicyNames(), t.getPolicyNames()))
        {
            // Removal is keyed by name alone; a policy named in both models is handled by the
            // replace loop below instead.
            changes.add(opFactory.makeRemovePolicyOp(policyName));
        }

        //
        // replace existing policies
        //
        for (String policyName : CollectionUtils.setIntersection(s.getPolicyNames(), t.getPolicyNames()))
        {
            Policy oldPolicy = s.getPolicy(policyName);
            Policy newPolicy = t.getPolicy(policyName);
            // A replace is emitted only when the whole Policy differs by equals; its mappings are
            // diffed separately by the mapping loops.
            if (!oldPolicy.equals(newPolicy))
            {
                changes.add(opFactory.makeReplacePolicyOp(newPolicy));
            }
        }

        //
        // remove classes (and extended resources: match stmts)
        //
        for (String className : CollectionUtils.setDifference(s.getClassNames(), t.getClassNames()))
        {
            // remove old match stmts
            for (MatchStatement matchStatement : s.getMatchStatements(className))
            {
                // Match statements of a removed class are removed before the class itself.
                changes.add(opFactory.makeRemoveMatchStatementOp(className, matchStatement));
            }

            // remove old class
            changes.add(opFactory.makeRemoveClassOp(className));
        }

        //
        // replace old classes (and extended resources: match stmts) + move match statements if order changed
        //
        // NOTE: the class is replaced before its match statements
        //
        for (String className : CollectionUtils.setIntersection(s.getClassNames(), t.getClassNames()))
        {
            // replace old class DEF
            com.melritix.lanet.commons.core.deviceconfig.model.entity.Class oldClass = s.getClass(className);
            com.melritix.lanet.commons.core.deviceconfig.model.entity.Class newClass = t.getClass(className);
            // Replacing the class definition is independent of its match statements, which are
            // diffed right after in this loop.
            if (!oldClass.equals(newClass))
            {
                changes.add(opFactory.makeReplaceClassOp(newClass));
            }

            //
            // remove old match stmts (resources no longer needed)
            //
            for (MatchStatement matchStatement : CollectionUtils.setDifference(s.getMatchStatements(className),
                    t.getMatchStatements(className)))
            {
                // Removing dropped statements before the move step leaves the device list holding
                // only statements both models share, the same list the moves below are computed
                // on.
                changes.add(opFactory.makeRemoveMatchStatementOp(className, matchStatement));
            }

            //
            // move match statements if order changed
            //

            // get the list of existing match statements in each model for iteration
            // removing any items that aren't in both lists
            List<MatchStatement> sourceExistingMatches = new ArrayList<>(s.getMatchStatements(className));
            List<MatchStatement> targetExistingMatches = new ArrayList<>(t.getMatchStatements(className));
            Set<MatchStatement> existingMatches = CollectionUtils.setIntersection(sourceExistingMatches,
                                                                                  targetExistingMatches);
            // Filtering keeps each list's original order, so both end up as two orderings of the
            // same shared statements.
            Iterator<MatchStatement> iter = sourceExistingMatches.iterator();
            while (iter.hasNext())
            {
                if (!existingMatches.contains(iter.next()))
                {
                    iter.remove();
                }
            }
            iter = targetExistingMatches.iterator();
            while (iter.hasNext())
            {
                if (!existingMatches.contains(iter.next()))
                {
                    iter.remove();
                }
            }
            // Each shared statement occurs at least once in both filtered lists, so the sizes
            // differ only when a statement occurs a different number of times in the two models.
            if (sourceExistingMatches.size() != targetExistingMatches.size())
            {
                throw new RuntimeException("list sizes unexpectedly don't match");
            }

            // loop the target, adding/moving to the source list
            // and generating moves
            for (int targetIndex = 0; targetIndex < targetExistingMatches.size(); ++targetIndex)
            {
                MatchStatement match = targetExistingMatches.get(targetIndex);
                // indexOf finds the first occurrence in the working copy; positions before
                // targetIndex already match the target, so with no repeated statements the result
                // is at or after targetIndex.
                int sourceIndex = sourceExistingMatches.indexOf(match);

                // we also need to update our state model (source list) object to keep things consistent
                if (sourceIndex != targetIndex)
                {
                    // Example: working copy [A,B,C], target [C,A,B]. At index 0, C is found at 2,
                    // moved to 0 giving [C,A,B], and one move op to index 0 is emitted; A and B
                    // then already sit at 1 and 2, so no further ops. Updating the copy keeps
                    // later indexOf results in step with the list the device has after each move.
                    sourceExistingMatches.remove(sourceIndex);
                    sourceExistingMatches.add(targetIndex, match);
                    // The move index counts only shared statements, which matches the device list
                    // because removals came first and insertions come after.
                    changes.add(opFactory.makeMoveMatchStatementOp(className, targetIndex, match));
                }
            }

            //
            // add new items
            //
            for (MatchStatement matchStatement : CollectionUtils.orderedSetDifference(t.getMatchStatements(className),
                    s.getMatchStatements(className)))
            {
                // Inserts use each statement's index in the full target list; after the moves,
                // inserting new statements in target order places each one at its final index,
                // taken in the order orderedSetDifference returns.
                int index = t.indexOfMatchStatement(className, matchStatement);
                changes.add(opFactory.makeInsertMatchStatementOp(className, index, matchStatement));
            }
        }

        //
        // handle changes within existing mappings
        //
        for (Mapping mapping : CollectionUtils.setIntersection(s.getMappings(), t.getMappings()))
        {
            // match changes to markings
            Set<Marking> oldMarkings = s.getMarkings(mapping);
            Set<Marking> newMarkings = t.getMarkings(mapping);
            // Markings are diffed as sets, removals first and then additions; a marking that
            // differs by equals becomes a remove and an add.
            for (Marking marking : CollectionUtils.setDifference(oldMarkings, newMarkings))
            {
                changes.add(opFactory.makeRemoveMarkingOp(mapping, marking));
            }
            for (Marking marking : CollectionUtils.setDifference(newMarkings, oldMarkings))
            {
                changes.add(opFactory.makeAddMarkingOp(mapping, marking));
            }

            // match changes to queueings: when they differ, remove all old ones and re-add all new ones
            List<Queueing> sourceQueueings = new ArrayList<>(s.getQueueings(mapping));
            List<Queueing> targetQueueings = new ArrayList<>(t.getQueueings(mapping));
            // Lists compare with order, so a reorder alone rewrites all queueings. Example: old
            // [Q1,Q2], new [Q2,Q1] gives remove Q1, remove Q2, add Q2, add Q1.
            if (!sourceQueueings.equals(targetQueueings))
            {
                for (Queueing q : sourceQueueings)
                {
                    changes.add(opFactory.makeRemoveQueueingOp(mapping, q));
                }
                for (Queueing q : targetQueueings)
                {
                    changes.add(opFactory.makeAddQueueingOp(mapping, q));
                }
            }

            // match changes to policing statements (NOTE: replace)
            Policing oldPolicing = s.getPolicing(mapping);
            Policing newPolicing = t.getPolicing(mapping);
            // Objects.equals treats null on both sides as equal; when only one side differs the op
            // carries the target value, and a null target value clears the setting as in the
            // removal phase.
            if (!Objects.equals(oldPolicing, newPolicing))
            {
                changes.add(opFactory.makeChangePolicingOp(mapping, newPolicing));
            }

            // match changes to shaping statements (NOTE: replace)
            Shaping oldShaping = s.getShaping(mapping);
            Shaping newShaping = t.getShaping(mapping);
            if (!Objects.equals(oldShaping, newShaping))
            {
                changes.add(opFactory.makeChangeShapingOp(mapping, newShaping));
            }

            // match changes to random-detect statements (NOTE: replace)
            RandomDetect oldRandomDetect = s.getRandomDetect(mapping);
            RandomDetect newRandomDetect = t.getRandomDetect(mapping);
            if (!Objects.equals(oldRandomDetect, newRandomDetect))
            {
                changes.add(opFactory.makeChangeRandomDetectOp(mapping, newRandomDetect));
            }

            // match compression header ip settings
            CompressionHeaderIp oldCompressionHeaderIp = s.getCompressionHeaderIp(mapping);
            CompressionHeaderIp newCompressionHeaderIp = t.getCompressionHeaderIp(mapping);
            // Same replace rule as policing: one change op with the target's value, possibly null.
            if (!Objects.equals(oldCompressionHeaderIp, newCompressionHeaderIp))
            {
                changes.add(opFactory.makeChangeCompressionHeaderIpOp(mapping, newCompressionHeaderIp));
            }

            // match changes to drop statements (NOTE: replace)
            Drop oldDrop = s.getDrop(mapping);
            Drop newDrop = t.getDrop(mapping);
            if (!Objects.equals(oldDrop, newDrop))
            {
                changes.add(opFactory.makeChangeDropOp(mapping, newDrop));
            }

            // match changes to dbl statements
            Dbl oldDbl = s.getDbl(mapping);
            Dbl newDbl = t.getDbl(mapping);
            // An op is emitted only when a DBL appears or disappears; when both sides hold a DBL,
            // no op is emitted whatever their content.
            if (oldDbl == null && newDbl != null)
            {
                changes.add(opFactory.makeAddDblOp(newDbl));
            }
            else if (oldDbl != null && newDbl == null)
            {
                changes.add(opFactory.makeRemoveDblOp(oldDbl));
            }

            // match changes to unknown features
            List<UnknownFeature> sourceUnknownFeatures = s.getUnknownFeatures(mapping);
            // Unknown features come as lists but are diffed as sets below, so their order is not
            // compared.
            List<UnknownFeature> targetUnknownFeatures = t.getUnknownFeatures(mapping);

            for (UnknownFeature oldFeature : CollectionUtils.setDifference(sourceUnknownFeatures, targetUnknownFeatures))
            {
                changes.add(opFactory.makeRemoveUnknownFeatureOp(mapping, oldFeature));
            }
            for (UnknownFeature newFeature : CollectionUtils.setDifference(targetUnknownFeatures, sourceUnknownFeatures))
            {
                changes.add(opFactory.makeAddUnknownFeatureOp(mapping, newFeature));
            }
        }

        //
        // reorder (move) old pre-existing Mappings (class/markings now exist already)
        //
        for (String policyName : CollectionUtils.setIntersection(s.getPolicyNames(), t.getPolicyNames()))
        {
            // get the list of existing matches here in each model for iteration
            // removing any items that aren't in both lists
            List<Mapping> sourceMappings = new ArrayList<>(s.getMappingsForPolicy(policyName));
            // Runs for each policy in both models with the same filter-and-move scheme as the
            // match statements; removed mappings are already gone and new ones are inserted later,
            // so move indices count shared mappings only.
            List<Mapping> targetMappings = new ArrayList<>(t.getMappingsForPolicy(policyName));
            Set<Mapping> existingMappings = CollectionUtils.setIntersection(sourceMappings,
                                                                                  targetMappings);
            Iterator<Mapping> iter = sourceMappings.iterator();
            while (iter.hasNext())
            {
                if (!existingMappings.contains(iter.next()))
                {
                    iter.remove();
                }
            }
            iter = targetMappings.iterator();
            while (iter.hasNext())
            {
                if (!existingMappings.contains(iter.next()))
                {
                    iter.remove();
                }
            }
            // As with match statements, sizes differ only when a mapping occurs a different number
            // of times in the two lists.
            if (sourceMappings.size() != targetMappings.size())
            {
                throw new RuntimeException("list sizes unexpectedly don't match");
            }

            // loop the target, adding/moving to the source list
            // and generating moves
            for (int targetIndex = 0; targetIndex < targetMappings.size(); ++targetIndex)
            {
                Mapping mapping = targetMappings.get(targetIndex);
                int sourceIndex = sourceMappings.indexOf(mapping);

                // we also need to update our state model (source list) object to keep things consistent
                if (sourceIndex != targetIndex)
                {
                    // The working copy is updated exactly as for match statements, so each later
                    // indexOf sees the order the device has after the previous moves.
                    sourceMappings.remove(sourceIndex);
                    sourceMappings.add(targetIndex, mapping);
                    // The op takes only the index within the policy's shared mappings and the
                    // mapping.
                    changes.add(opFactory.makeMoveMappingOp(targetIndex, mapping));
                }
            }
        }

        // ---------------------------------------------------
        // perform the adds here
        // ---------------------------------------------------

        //
        // add new policies
        //
        for (String policyName : CollectionUtils.setDifference(t.getPolicyNames(), s.getPolicyNames()))
        {
            // New policies are added before classes and mappings, which follow.
            changes.add(opFactory.makeAddPolicyOp(t.getPolicy(policyName)));
        }

        //
        // add new classes (and extended resources: match stmts)
        //
        for (String className : CollectionUtils.setDifference(t.getClassNames(), s.getClassNames()))
        {
            //
            // type queuing classes are not added here
            //
            if (ClassMapTypeQueuings.isTypeQueuingClass(className))
            {
                continue; // skip
            }

            // Reached only for classes that are not type queuing; the class is added before its
            // match statements, which follow in the target's order.
            changes.add(opFactory.makeAddClassOp(t.getClass(className)));

            // add new match stmts
            for (MatchStatement matchStatement : t.getMatchStatements(className))
            {
                changes.add(opFactory.makeAddMatchStatementOp(className, matchStatement));
            }
        }

        //
        // insert new Mappings (class/markings now exist already)
        //
        for (String policyName : t.getPolicyNames())
        {
            // Every target policy is visited, new or existing, so both kinds get their missing
            // mappings.
            Collection<Mapping> newMappings;

            // for an existing policy only the missing mappings are added,
            // for a new policy all of its mappings
            if (s.hasPolicy(policyName))
            {
                // For an existing policy only mappings absent from the source are inserted, since
                // its shared mappings were moved into place above; a new policy gets all its
                // mappings inserted here.
                newMappings = CollectionUtils.orderedSetDifference(t.getMappingsForPolicy(policyName),
                        s.getMappingsForPolicy(policyName));
            }
            else
            {
                newMappings = t.getMappingsForPolicy(policyName);
            }

            for (Mapping mapping : newMappings)
            {
                int index = t.indexOfMapping(mapping);
                // indexOfMapping gives the mapping's position in the target; the mapping is
                // inserted before its markings, queueings and settings are attached to it.
                changes.add(opFactory.makeInsertMappingOp(index, mapping));

                // add markings
                for (Marking marking : t.getMarkings(mapping))
                {
                    changes.add(opFactory.makeAddMarkingOp(mapping, marking));
                }

                // add queueings
                for (Queueing q : t.getQueueings(mapping))
                {
                    changes.add(opFactory.makeAddQueueingOp(mapping, q));
                }

                // set policing statements
                Policing policing = t.getPolicing(mapping);
                // Settings are set only when present; a null here means the new mapping has none,
                // so no op is needed, unlike the null-valued ops used for removal.
                if (policing != null)
                {
                    changes.add(opFactory.makeChangePolicingOp(mapping, policing));
                }

                // set shaping statements
                Shaping shaping = t.getShaping(mapping);
                if (shaping != null)
                {
                    changes.add(opFactory.makeChangeShapingOp(mapping, shaping));
                }

                // set random-detect statements
                RandomDetect randomDetect = t.getRandomDetect(mapping);
                if (randomDetect != null)
                {
                    changes.add(opFactory.makeChangeRandomDetectOp(mapping, randomDetect));
                }

                // set compression header ip settings
                CompressionHeaderIp compressionHeaderIp = t.getCompressionHeaderIp(mapping);
                if (compressionHeaderIp != null)
                {
                    changes.add(opFactory.makeChangeCompressionHeaderIpOp(
                            mapping, compressionHeaderIp));
                }

                // set drop statements
                Drop drop = t.getDrop(mapping);
                if (drop != null)
                {
                    changes.add(opFactory.makeChangeDropOp(mapping, drop));
                }

                // add dbls
                Dbl dbl = t.getDbl(mapping);
                if (dbl != null)
                {
                    // A DBL is added through its own op, which takes no mapping argument.
                    changes.add(opFactory.makeAddDblOp(dbl));
                }

                // add unknown features
                for (UnknownFeature feature : t.getUnknownFeatures(mapping))
                {
                    changes.add(opFactory.makeAddUnknownFeatureOp(mapping, feature));
                }
            }
        }

        //
        // add new nestings
        //
        for (Nesting nesting : CollectionUtils.setDifference(t.getNestings(), s.getNestings()))
        {
            // Nestings and then service policies are added after all mappings, the reverse of
            // their place at the start of the removals.
            changes.add(opFactory.makeAddNestingOp(nesting));
        }

        //
        // add service policies
        //
        for (ServicePolicy sp : CollectionUtils.setDifference(t.getServicePolicies(),
                s.getServicePolicies()))
        {
            // Every service policy here passed the port checks in checkCompatible against the
            // source.
            changes.add(opFactory.makeAddServicePolicyOp(sp));
        }

        //
        // ip flow top-talkers: remove, add, or rebuild when changed
        //
        if (s.hasIpFlowTopTalkers() && !t.hasIpFlowTopTalkers())
        {
            // remove ALL matches
            for (FlowTopTalkersMatch match : s.getFlowTopTalkersMatches())
            {
                // When the target drops top-talkers, every source match is removed by its type
                // before the feature itself is removed.
                changes.add(opFactory.makeRemoveFlowTopTalkersMatchOp(match.getType()));
            }

            // remove ftt entirely
            changes.add(opFactory.makeRemoveFlowTopTalkersOp());
        }
        else if (!s.hasIpFlowTopTalkers() && t.hasIpFlowTopTalkers())
        {
            // When newly added, the feature is created before its matches, which follow in target
            // order. When neither model has top-talkers, none of these branches runs and no op is
            // emitted.
            changes.add(opFactory.makeAddFlowTopTalkersOp(t.getIpFlowTopTalkers()));

            for (FlowTopTalkersMatch match : t.getFlowTopTalkersMatches())
            {
                changes.add(opFactory.makeAddFlowTopTalkersMatchOp(match));
            }
        }
        else if (s.hasIpFlowTopTalkers() && t.hasIpFlowTopTalkers())
        {
            // Both present: any difference triggers a rebuild that removes dropped matches,
            // removes and re-adds the feature with the new settings, then moves and inserts
            // matches with the same scheme as class match statements.
            IpFlowTopTalkers newIpFTT = t.getIpFlowTopTalkers();
            IpFlowTopTalkers oldIpFTT = s.getIpFlowTopTalkers();
            // Matches are rebuilt when the top-talkers settings or the ordered match lists differ.
            if (!oldIpFTT.equals(newIpFTT) ||
                !s.getFlowTopTalkersMatches().equals(t.getFlowTopTalkersMatches()))
            {
                // remove matches that are no longer present
                for (FlowTopTalkersMatch match : CollectionUtils.setDifference(s.getFlowTopTalkersMatches(), t.getFlowTopTalkersMatches()))
                {
                    // Matches are removed by their type alone.
                    changes.add(opFactory.makeRemoveFlowTopTalkersMatchOp(match.getType()));
                }

                // remove ftt entirely
                changes.add(opFactory.makeRemoveFlowTopTalkersOp());

                // re-add configuration
                changes.add(opFactory.makeAddFlowTopTalkersOp(newIpFTT));

                //
                // re-add matches
                //

                // get the list of existing match statements in each model for iteration
                // removing any items that aren't in both lists
                List<FlowTopTalkersMatch> sourceExistingMatches = new ArrayList<>(s.getFlowTopTalkersMatches());
                List<FlowTopTalkersMatch> targetExistingMatches = new ArrayList<>(t.getFlowTopTalkersMatches());
                // Both copies are filtered down to matches present in both models, keeping each
                // list's order, before moves are computed.
                Set<FlowTopTalkersMatch> existingMatches = CollectionUtils.setIntersection(sourceExistingMatches,
                                                                                      targetExistingMatches);
                Iterator<FlowTopTalkersMatch> iter = sourceExistingMatches.iterator();
                while (iter.hasNext())
                {
                    if (!existingMatches.contains(iter.next()))
                    {
                        iter.remove();
                    }
                }
                iter = targetExistingMatches.iterator();
                while (iter.hasNext())
                {
                    if (!existingMatches.contains(iter.next()))
                    {
                        iter.remove();
                    }
                }
                // Sizes differ only when a match occurs a different number of times in the two
                // lists.
                if (sourceExistingMatches.size() != targetExistingMatches.size())
                {
                    throw new RuntimeException("list sizes unexpectedly don't match");
                }

                // loop the target, adding/moving to the source list
                // and generating moves
                for (int targetIndex = 0; targetIndex < targetExistingMatches.size(); ++targetIndex)
                {
                    FlowTopTalkersMatch match = targetExistingMatches.get(targetIndex);
                    int sourceIndex = sourceExistingMatches.indexOf(match);

                    // we also need to update our state model (source list) object to keep things consistent
                    if (sourceIndex != targetIndex)
                    {
                        // Same move step as for match statements: the copy is updated so later
                        // indexOf calls see the order after each move.
                        sourceExistingMatches.remove(sourceIndex);
                        sourceExistingMatches.add(targetIndex, match);
                        changes.add(opFactory.makeMoveFlowTopTalkersMatchOp(targetIndex, match));
                    }
                }

                //
                // add new items
                //
                for (FlowTopTalkersMatch matchStatement : CollectionUtils.orderedSetDifference(t.getFlowTopTalkersMatches(),
                                                                                   s.getFlowTopTalkersMatches()))
                {
                    // Each new match is inserted at its index in the full target list, after the
                    // moves have ordered the shared ones.
                    int index = t.indexOfFlowTopTalkersMatch(matchStatement);
                    changes.add(opFactory.makeInsertFlowTopTalkersMatchOp(index, matchStatement));
                }
            }
        }

        // The list is in emission order; the move and insert indices in it hold only when the ops
        // are applied in this order.
        return changes;
    }
}
