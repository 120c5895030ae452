/*
 * Checks whether a proposed configuration change fits the current ConfigModel. There is one
 * checkValidChange overload per change-op type. Each overload queries the model through its has
 * and get methods and returns an AnnotatedBoolean. True means the change is accepted; false
 * carries an InvalidChangeException whose message names the rule that failed. Within an overload
 * the checks run in a fixed order and return at the first failure, so the order decides which
 * message the caller sees when several rules fail. Most rules are existence rules: adds need their
 * key absent, removes and replaces need it present, and child items (ACL commands, mappings,
 * nestings, markings, match statements, route-map matches and sets) need their parents. The extra
 * rules cover NBAR port overlap, list-index bounds, rename clashes and NX-OS default policy
 * direction, and two overloads accept their op without reading the model.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.validate;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.IntRangeSet;
import com.melritix.commons.collection.RangeSet;
import com.melritix.commons.lang.AnnotatedBoolean;
import com.melritix.lanet.commons.core.device.CiscoOsType;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddAclCommandOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddAclOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddClassOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddFlowTopTalkersMatchOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddFrameRelayMapClassOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddInterfaceOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddInterfaceRelationOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddIpSlaOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddMappingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddMarkingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddMatchStatementOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddNbarInterfaceOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddNbarProtocolOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddNestingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddNetFlowEgressInterfaceOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddNetFlowExportDestinationOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddNetFlowIngressInterfaceOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddPolicyOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddRmonAlarmOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddRmonEventOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddRouteCacheFlowInterfaceOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddRouteMapEntryOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddRouteMapInstanceOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddRouteMapMatchOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddRouteMapSetOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddServiceAclOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddServicePolicyOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddUnknownFeatureOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ChangeFeatureOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ChangeFrameRelayOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ChangePppMultilinkOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.InsertAclCommandOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.InsertMappingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.InsertMatchStatementOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.MoveMappingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveAclCommandOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveAclOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveClassOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveFlowTopTalkersMatchOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveFrameRelayMapClassOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveInterfaceOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveInterfaceRelationOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveIpSlaOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveMappingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveMarkingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveMatchStatementOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveNbarInterfaceOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveNbarProtocolOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveNestingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveNetFlowEgressInterfaceOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveNetFlowExportDestinationOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveNetFlowIngressInterfaceOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemovePolicyOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveRmonAlarmOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveRmonEventOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveRouteCacheFlowInterfaceOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveRouteMapEntryOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveRouteMapInstanceOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveRouteMapMatchOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveRouteMapOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveRouteMapSetOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveServiceAclOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveServicePolicyOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveUnknownFeatureOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RenameClassOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RenamePolicyOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ReplaceAclOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ReplaceClassOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ReplaceInterfaceOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ReplaceIpSlaOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ReplaceNbarProtocolOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ReplacePolicyOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ReplaceRouteMapEntryOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DmvpnServicePort;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FrameRelay;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.InterfaceRelation;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.InterfaceServicePort;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MatchStatement;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.NbarProtocol;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Nesting;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PerPortVlanRangeServicePort;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapEntry;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ServiceAcl;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ServicePolicy;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ServicePort;
import com.melritix.lanet.commons.core.qos.policymap.PolicyMapType;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Declares no instance fields. Each overload works only from its model and change arguments, plus
 * the static LOGGER for diagnostics.
 */
public class SanityChangeValidator extends AbstractChangeValidator {

    /**
     * Used only for diagnostics: debug lines on the NBAR-interface, NetFlow-interface and
     * export-destination failures, and one error entry for a mapping whose class is missing.
     * Logging never changes a result.
     */
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Passes null and true to AbstractChangeValidator. Their meaning belongs to that class, and no
     * overload here refers to them directly.
     */
    public SanityChangeValidator() {
        super(null, true);
    }

    /**
     * The name test comes before any port test. A protocol whose name is taken therefore fails
     * with the name message even if its ports clash too.
     */
    @Override
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, AddNbarProtocolOp change) {
        NbarProtocol protocol = change.getProtocol();
        if (model.hasNbarProtocol(protocol.getName())) {
            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add nbar protocol with the same name as another nbar protocol"));
        }

        // Check for duplicate port.
        RangeSet<Integer> udpPorts = protocol.getUsedUdpPorts();
        RangeSet<Integer> tcpPorts = protocol.getUsedTcpPorts();
        // Built-in predefined protocols skip both port tests, so they may share ports with
        // protocols already in the model. For other types UDP is tested before TCP. For example,
        // new UDP 5000-5010 against used UDP {5005} intersects and fails with the UDP message, and
        // TCP is never examined.
        if (!protocol.getType().equals(NbarProtocol.Type.BUILT_IN_PREDEFINED)) {
            if (CollectionUtils.setIntersects(udpPorts, model.getNbarProtocolUsedUdpPorts())) {
                return AnnotatedBoolean.getFalse(new InvalidChangeException(String.format("can't add %s nbar protocol because it uses udp ports used by another nbar protocol",
                        protocol.getName())));
            }
            if (CollectionUtils.setIntersects(tcpPorts, model.getNbarProtocolUsedTcpPorts())) {
                return AnnotatedBoolean.getFalse(new InvalidChangeException(String.format("can't add %s nbar protocol because it uses tcp ports used by another nbar protocol",
                        protocol.getName())));
            }
        }

        return AnnotatedBoolean.getTrue();
    }

    /**
     * Replace is keyed by name, so the protocol must already exist under that name. Its stored
     * version is fetched so that its own ports can be set aside before the overlap tests.
     */
    @Override
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, ReplaceNbarProtocolOp change) {
        NbarProtocol protocol = change.getProtocol();
        if (!model.hasNbarProtocol(protocol.getName())) {
            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't modify nbar protocol which doesn't exist"));
        }
        // Looked up only after hasNbarProtocol passed, so this targets a name the model reports as
        // present.
        NbarProtocol oldProtocol = model.getNbarProtocol(protocol.getName());

        RangeSet<Integer> udpPorts = protocol.getUsedUdpPorts();
        RangeSet<Integer> tcpPorts = protocol.getUsedTcpPorts();
        if (!protocol.getType().equals(NbarProtocol.Type.BUILT_IN_PREDEFINED)) {

            // The replaced protocol may in fact use the same ports as its old version. Exclude possible duplicates if
            // the newly used ports are different from the old ones.
            if (!udpPorts.isEmpty()) {
                RangeSet<Integer> oldUdpPorts = oldProtocol.getUsedUdpPorts();
                // An empty incoming set is passed on as-is, since it cannot intersect anything. An
                // empty old set leaves nothing to subtract, so the incoming set is also tested
                // unchanged.
                if (!oldUdpPorts.isEmpty()) {
                    // A new IntRangeSet is built from the incoming ports, and removeAll runs on
                    // that new object rather than on the set returned by getUsedUdpPorts. Example:
                    // new UDP 100-110 with old UDP 100-105 leaves 106-110 to test against the
                    // model's used UDP ports.
                    udpPorts = new IntRangeSet(udpPorts);
                    udpPorts.removeAll(oldUdpPorts);
                }
            }

            // Check for duplicate port.
            if (CollectionUtils.setIntersects(udpPorts, model.getNbarProtocolUsedUdpPorts())) {
                return AnnotatedBoolean.getFalse(new InvalidChangeException(String.format("can't add %s nbar protocol because it uses udp ports used by another nbar protocol",
                        protocol.getName())));
            }

            // TCP goes through the same subtract-then-intersect steps as UDP and is reached only
            // when the UDP test passed. For example, new TCP 80-81 with old TCP 80 leaves only 81
            // to test.
            if (!tcpPorts.isEmpty()) {
                RangeSet<Integer> oldTcpPorts = oldProtocol.getUsedTcpPorts();
                if (!oldTcpPorts.isEmpty()) {
                    tcpPorts = new IntRangeSet(tcpPorts);
                    tcpPorts.removeAll(oldTcpPorts);
                }
            }

            // Like the UDP test, this compares only ports the old version did not already use. A
            // port that the old version and another protocol both claim is therefore not reported
            // here.
            if (CollectionUtils.setIntersects(tcpPorts, model.getNbarProtocolUsedTcpPorts())) {
                return AnnotatedBoolean.getFalse(new InvalidChangeException(String.format("can't add %s nbar protocol because it uses tcp ports used by another nbar protocol",
                        protocol.getName())));
            }
        }

        return AnnotatedBoolean.getTrue();
    }

    /**
     * Only the protocol name is tested. A missing name fails and any present name passes.
     */
    @Override
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, RemoveNbarProtocolOp change) {
        if (!model.hasNbarProtocol(change.getProtocolName())) {
            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't remove nbar protocol which doesn't exist"));
        }
        return AnnotatedBoolean.getTrue();
    }

    /**
     * IP SLAs are keyed by id. On a clash the message appends the id right after the colon, e.g.
     * "another ipSla:5".
     */
    @Override
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, AddIpSlaOp change) {
        if (model.hasIpSla(change.getIpSla().getId())) {
            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add ipSla with the same id as another ipSla:" + change.getIpSla().getId()));
        }
        return AnnotatedBoolean.getTrue();
    }

    /**
     * Removal needs only an id the model reports as present.
     */
    @Override
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, RemoveIpSlaOp change) {
        if (!model.hasIpSla(change.getId())) {
            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't remove IpSla which doesn't exist"));
        }
        return AnnotatedBoolean.getTrue();
    }

    /**
     * Replace is keyed by the incoming entry's own id, so that id must already exist. An id the
     * model lacks is refused here; AddIpSlaOp is the op that accepts absent ids.
     */
    @Override
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, ReplaceIpSlaOp change) {
        if (!model.hasIpSla(change.getIpSla().getId())) {
            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't replace an ipSla that doesn't exist."));
        }
        return AnnotatedBoolean.getTrue();
    }

    /**
     * Refuses a duplicate ACL id. The id is read from the ACL object the change carries.
     */
    @Override
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, AddAclOp change) {
        if (model.hasAcl(change.getAcl().getId())) {
            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add acl with the same id as another acl"));
        }
        return AnnotatedBoolean.getTrue();
    }

    /**
     * Existence is tested with the replacement ACL's id, so the replacement must keep the id of
     * the ACL it replaces.
     */
    @Override
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, ReplaceAclOp change) {
        if (!model.hasAcl(change.getAcl().getId())) {
            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't modify acl which doesn't exist"));
        }
        return AnnotatedBoolean.getTrue();
    }

    /**
     * Uses the bare id carried by the op rather than an ACL object.
     */
    @Override
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, RemoveAclOp change) {
        if (!model.hasAcl(change.getAclId())) {
            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't remove acl which doesn't exist"));
        }
        return AnnotatedBoolean.getTrue();
    }

    /**
     * Only the parent ACL is required. No position is involved, and the command is not compared
     * with the ACL's existing commands.
     */
    @Override
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, AddAclCommandOp change) {
        if (!model.hasAcl(change.getAcl().getId())) {
            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add acl entry for an acl which doesn't exist"));
        }
        return AnnotatedBoolean.getTrue();
    }

    @Override
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, InsertAclCommandOp change) {
        String aclId = change.getAclId();
        // The parent test comes first, so getAclCommands below is called only for an id the model
        // has.
        if (!model.hasAcl(aclId)) {
            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't insert acl command for an acl which doesn't exist"));
        }
        int count = model.getAclCommands(aclId).size();
        int index = change.getIndex();
        // Insert accepts an index equal to count, which means appending after the last command.
        // With 3 commands, 0 to 3 pass while -1 and 4 fail; an empty ACL accepts only index 0.
        if (index < 0 || index > count) {
            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't insert acl command; index out of bounds"));
        }
        return AnnotatedBoolean.getTrue();
    }

    @Override
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, RemoveAclCommandOp change) {
        String aclId = change.getAclId();
        // As with insert, the parent test guards the command-list read that follows.
        if (!model.hasAcl(aclId)) {
            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't remove acl entry for an acl which doesn't exist"));
        }
        int count = model.getAclCommands(aclId).size();
        int index = change.getIndex();
        // Removal must name an existing slot, so the upper bound is exclusive. With 3 commands, 0
        // to 2 pass and 3 fails; an empty ACL rejects every index.
        if (index < 0 || index >= count) {
            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't remove acl entry; index out of bounds"));
        }
        return AnnotatedBoolean.getTrue();
    }

    /**
     * RMON alarms are keyed by the id of the alarm carried in the change. An id already present
     * fails.
     */
    @Override
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, AddRmonAlarmOp change) {
        if (model.hasRmonAlarm(change.getRmonAlarm().getId())) {
            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add rmon alarm with the same id as another rmon alarm"));
        }
        return AnnotatedBoolean.getTrue();
    }

    /**
     * Only the id's presence is required for removal.
     */
    @Override
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, RemoveRmonAlarmOp change) {
        if (!model.hasRmonAlarm(change.getAlarmId())) {
            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't remove rmon alarm which doesn't exist"));
        }
        return AnnotatedBoolean.getTrue();
    }

    /**
     * RMON events use their own id check, separate from alarms. A present event id fails here.
     */
    @Override
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, AddRmonEventOp change) {
        if (model.hasRmonEvent(change.getRmonEvent().getId())) {
            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add rmon event with the same id as another rmon event"));
        }
        return AnnotatedBoolean.getTrue();
    }

    /**
     * Removal needs only an event id the model reports as present.
     */
    @Override
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, RemoveRmonEventOp change) {
        if (!model.hasRmonEvent(change.getEventId())) {
            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't remove rmon event which doesn't exist"));
        }
        return AnnotatedBoolean.getTrue();
    }

    /**
     * Map classes are keyed by name. ChangeFrameRelayOp uses the same hasFrameRelayMapClass test
     * when an interface names a map class.
     */
    @Override
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, AddFrameRelayMapClassOp change) {
        if (model.hasFrameRelayMapClass(change.getMapClass().getName())) {
            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add frame relay map class with the same name as another frame relay map class"));
        }
        return AnnotatedBoolean.getTrue();
    }

    /**
     * Only the name's presence is tested. Interfaces whose frame relay settings name this class
     * are not examined here.
     */
    @Override
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, RemoveFrameRelayMapClassOp change) {
        if (!model.hasFrameRelayMapClass(change.getMapClassName())) {
            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't remove frame relay map class which doesn't exist"));
        }
        return AnnotatedBoolean.getTrue();
    }

    /**
     * Interface names are the key that most interface-related checks in this class look up. Adding
     * a second interface under a present name is refused.
     */
    @Override
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, AddInterfaceOp change) {
        if (model.hasInterface(change.getInterface().getName())) {
            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add interface with the same name as another interface"));
        }
        return AnnotatedBoolean.getTrue();
    }

    /**
     * The replacement must carry the name of an interface already in the model; a renamed
     * interface fails.
     */
    @Override
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, ReplaceInterfaceOp change) {
        if (!model.hasInterface(change.getInterface().getName())) {
            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't modify interface which doesn't exist"));
        }
        return AnnotatedBoolean.getTrue();
    }

    /**
     * Only the interface name's presence is tested.
     */
    @Override
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, RemoveInterfaceOp change) {
        if (!model.hasInterface(change.getInterfaceName())) {
            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't remove interface which doesn't exist"));
        }
        return AnnotatedBoolean.getTrue();
    }

    @Override
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, AddInterfaceRelationOp change) {
        final InterfaceRelation relation = change.getInterfaceRelation();
        // Both endpoints must exist before the relation itself is compared. Because the two tests
        // are joined with ||, one message covers either endpoint being missing.
        if (!model.hasInterface(relation.getInterfaceName1()) || !model.hasInterface(relation.getInterfaceName2())) {
            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add interface relation for interface which doesn't exist"));
        }

        // Relation identity is whatever hasInterfaceRelation compares; a relation it reports as
        // present fails as a duplicate.
        if (model.hasInterfaceRelation(relation)) {
            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add duplicate interface relation"));
        }

        return AnnotatedBoolean.getTrue();
    }

    @Override
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, RemoveInterfaceRelationOp change) {
        final InterfaceRelation relation = change.getInterfaceRelation();
        // All three conditions share one failure: a missing first interface, a missing second
        // interface, or a relation the model does not hold. The || short-circuits, so the relation
        // lookup runs only when both interfaces exist.
        if (!model.hasInterface(relation.getInterfaceName1()) || !model.hasInterface(relation.getInterfaceName2())
                || !model.hasInterfaceRelation(relation)) {
            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add interface relation which doesn't exist"));
        }
        return AnnotatedBoolean.getTrue();
    }

    @Override
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, AddNbarInterfaceOp change) {
        // The interface must exist before its NBAR state is read. Each failure here is
        // debug-logged with the same text the exception carries.
        if (!model.hasInterface(change.getInterfaceName())) {
            LOGGER.debug("can't enable nbar for interface which doesn't exist");
            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't enable nbar for interface which doesn't exist"));
        }
        // Membership is tested by interface name in the enabled collection, so enabling an
        // interface twice fails rather than being ignored.
        if (model.getNbarEnabledInterfaces().contains(change.getInterfaceName())) {
            LOGGER.debug("can't enable nbar for interface which is already enabled");
            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't enable nbar for interface which is already enabled"));
        }
        return AnnotatedBoolean.getTrue();
    }

    @Override
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, RemoveNbarInterfaceOp change) {
        // Mirrors the enable check, with the interface existence test again first.
        if (!model.hasInterface(change.getInterfaceName())) {
            LOGGER.debug("can't disable nbar for interface which doesn't exist");
            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't disable nbar for interface which doesn't exist"));
        }
        // Disabling needs the name in the enabled collection. An existing interface without NBAR
        // fails at this second test.
        if (!model.getNbarEnabledInterfaces().contains(change.getInterfaceName())) {
            LOGGER.debug("can't disable nbar for interface which is not enabled");
            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't disable nbar for interface which is not enabled"));
        }
        return AnnotatedBoolean.getTrue();
    }

    @Override
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, ChangePppMultilinkOp change) {
        // Only the interface's existence is required; the multilink settings carried by the change
        // are not inspected.
        if (!model.hasInterface(change.getInterfaceName())) {
            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't modify ppp multilink for interface which doesn't exist"));
        }
        return AnnotatedBoolean.getTrue();
    }

    @Override
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, ChangeFrameRelayOp change) {
        // Interface existence comes first. The map class rule sits in the else branch, so it runs
        // only for an existing interface.
        if (!model.hasInterface(change.getInterfaceName())) {
            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't modify frame relay for interface which doesn't exist"));
        } else {
            FrameRelay frameRelay = change.getFrameRelay();
            String mapClassName;
            // Short-circuit evaluation lets a null frame relay or a null map class name pass. Only
            // a non-null class name is looked up: a class name the model lacks fails, while frame
            // relay with no class passes.
            if ((frameRelay != null) && ((mapClassName = frameRelay.getMapClassName()) != null) && (!model.hasFrameRelayMapClass(mapClassName))) {
                return AnnotatedBoolean.getFalse(new InvalidChangeException("can't set frame relay for map class which doesn't exist"));
            }
        }
        return AnnotatedBoolean.getTrue();
    }

    @Override
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, AddPolicyOp change) {
        // Policies are keyed by name. On a clash the message appends the name for the caller.
        if (model.hasPolicy(change.getPolicy().getName())) {
            return AnnotatedBoolean.getFalse(new InvalidChangeException("Can't add policy with the same name as another policy: " + change.getPolicy().getName()));
        }
        return AnnotatedBoolean.getTrue();
    }

    @Override
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(final ConfigModel model, final ReplacePolicyOp change) {
        // The replacement must keep the name of an existing policy.
        if (!model.hasPolicy(change.getPolicy().getName())) {
            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't modify policy which doesn't exist"));
        }
        return AnnotatedBoolean.getTrue();
    }

    @Override
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, RemovePolicyOp change) {
        // Only the policy name's presence is tested.
        if (!model.hasPolicy(change.getPolicyName())) {
            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't remove policy which doesn't exist"));
        }
        return AnnotatedBoolean.getTrue();
    }

    @Override
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, RenamePolicyOp change) {
        // The source name must exist before the target is considered.
        if (!model.hasPolicy(change.getOldName())) {
            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't rename policy which doesn't exist"));
        }
        // The target test skips a rename to the same name. Renaming A to A passes even though
        // hasPolicy(A) is true, while renaming A to B fails when B is already a policy.
        if (model.hasPolicy(change.getNewName()) && !change.getOldName().equals(change.getNewName())) {
            return AnnotatedBoolean.getFalse(new InvalidChangeException("Can't rename policy to the same name as another policy: " + change.getNewName() + "."));
        }
        return AnnotatedBoolean.getTrue();
    }

    @Override
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, AddClassOp change) {
        // Uses hasClass rather than hasPolicy. A class name clash is refused, and the message
        // quotes the name.
        if (model.hasClass(change.getClazz().getName())) {
            return AnnotatedBoolean.getFalse(new InvalidChangeException("Can't add class with the same name as another class: " + change.getClazz().getName() + "."));
        }
        return AnnotatedBoolean.getTrue();
    }

    @Override
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, ReplaceClassOp change) {
        // The replacement class must carry the name of a class already present, which the message
        // quotes when it is missing.
        if (!model.hasClass(change.getClazz().getName())) {
            return AnnotatedBoolean.getFalse(new InvalidChangeException("Can't modify class which doesn't exist: " + change.getClazz().getName() + "."));
        }
        return AnnotatedBoolean.getTrue();
    }

    @Override
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, RemoveClassOp change) {
        // Only the class name's presence is tested.
        if (!model.hasClass(change.getClassName())) {
            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't remove class which doesn't exist"));
        }
        return AnnotatedBoolean.getTrue();
    }

    @Override
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, RenameClassOp change) {
        // The source class must exist before the new name is tested.
        if (!model.hasClass(change.getOldName())) {
            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't rename class which doesn't exist"));
        }
        // As with policies, a same-name rename passes. Renaming a class to a different name that
        // is already taken fails.
        if (model.hasClass(change.getNewName()) && !change.getOldName().equals(change.getNewName())) {
            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't rename class to the same name as another class"));
        }
        return AnnotatedBoolean.getTrue();
    }

    /**
     * Returns true without reading the model or the change, so this validator never refuses this
     * op.
     */
    @Override
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, AddFlowTopTalkersMatchOp change) {
        return AnnotatedBoolean.getTrue();
    }

    /**
     * Like the add counterpart, this accepts unconditionally.
     */
    @Override
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, RemoveFlowTopTalkersMatchOp change) {
        return AnnotatedBoolean.getTrue();
    }

    @Override
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, AddMappingOp change) {
        // A mapping links a policy to a class. The policy is checked first, then the class, then
        // whether an equal mapping is already present.
        final Mapping mapping = change.getMapping();
        if (!model.hasPolicy(mapping.getPolicyName())) {
            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add mapping for policy which doesn't exist"));
        }
        if (!model.hasClass(mapping.getClassName())) {
            // Besides being returned, this failure is logged at error level with its stack trace.
            // The other failures in this method are only returned.
            InvalidChangeException ex = new InvalidChangeException("can't add mapping for class which doesn't exist");
            LOGGER.error("", ex);
            return AnnotatedBoolean.getFalse(ex);
        }
        if (model.hasMapping(mapping)) {
            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add duplicate mapping"));
        }
        return AnnotatedBoolean.getTrue();
    }

    @Override
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, InsertMappingOp change) {
        // Unlike AddMappingOp, this places the mapping at a position in its policy's mapping list.
        Mapping mapping = change.getMapping();
        String policyName = mapping.getPolicyName();
        if (!model.hasPolicy(policyName)) {
            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't insert mapping for policy which doesn't exist"));
        }
        int index = change.getIndex();
        // The list belongs to the mapping's own policy, so the bounds apply to that policy only.
        // It is read after the policy test has passed.
        List<Mapping> mappings = model.getMappingsForPolicy(policyName);
        int count = mappings.size();
        if (!model.hasClass(mapping.getClassName())) {
            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't insert mapping for class which doesn't exist"));
        }
        if (model.hasMapping(mapping)) {
            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't insert duplicate mapping"));
        }
        // The bound test runs last, after the class and duplicate tests. The index may equal count
        // to append: a policy with 2 mappings accepts 0, 1 or 2.
        if (index < 0 || index > count) {
            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't insert mapping; index out of bounds"));
        }
        return AnnotatedBoolean.getTrue();
    }

    @Override
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, MoveMappingOp change) {
        // Unlike insert, the mapping must already be present, since it is being repositioned
        // rather than added.
        Mapping mapping = change.getMapping();
        String policyName = mapping.getPolicyName();
        if (!model.hasPolicy(policyName)) {
            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't move mapping for policy which doesn't exist"));
        }
        int index = change.getIndex();
        // The count is taken from the mapping's own policy, as for insert.
        int count = model.getMappingsForPolicy(policyName).size();
        if (!model.hasClass(mapping.getClassName())) {
            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't move mapping for class which doesn't exist"));
        }
        if (!model.hasMapping(mapping)) {
            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't move mapping which doesn't exist"));
        }
        // A move targets an existing slot, so the bound is exclusive. With 4 mappings, 0 to 3 pass
        // and 4 fails.
        if (index < 0 || index >= count) {
            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't move mapping; index out of bounds"));
        }
        return AnnotatedBoolean.getTrue();
    }

    @Override
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, RemoveMappingOp change) {
        // Policy, then class, then mapping presence. A missing policy is reported even when the
        // mapping is also absent.
        final Mapping mapping = change.getMapping();
        if (!model.hasPolicy(mapping.getPolicyName())) {
            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't remove mapping for policy which doesn't exist"));
        }
        if (!model.hasClass(mapping.getClassName())) {
            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't remove mapping for class which doesn't exist"));
        }
        if (!model.hasMapping(mapping)) {
            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't remove mapping which doesn't exist"));
        }
        return AnnotatedBoolean.getTrue();
    }

    @Override
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, AddServiceAclOp change) {
        ServiceAcl sa = change.getServiceAcl();
        // Only the interface named by the service port is checked. The ACL the entry refers to is
        // not looked up here.
        if (!model.hasInterface(sa.getServicePort().getName())) {
            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add service acl for interface which doesn't exist"));
        }
        return AnnotatedBoolean.getTrue();
    }

    @Override
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, RemoveServiceAclOp change) {
        InterfaceServicePort sp = change.getServicePort();
        // The interface must exist, and the model must hold a service ACL for this service port.
        if (!model.hasInterface(sp.getName())) {
            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't remove service acl for interface which doesn't exist"));
        }
        if (!model.hasServiceAclForServicePort(sp)) {
            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't remove service acl which doesn't exist"));
        }
        return AnnotatedBoolean.getTrue();
    }

    @Override
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, AddServicePolicyOp change) {
        // Rules run in a fixed order: policy existence, interface existence for INTERFACE ports,
        // the NX-OS default-policy direction rule, then the DMVPN and VLAN-range pair lookups. The
        // first failing rule returns.
        ServicePolicy<?> sp = change.getServicePolicy();
        if (!model.hasPolicy(sp.getPolicyName())) {
            return AnnotatedBoolean.getFalse(new InvalidChangeException("Can't add service policy for policy that doesn't exist: " + sp.getPolicyName()));
        }
        // The cast to InterfaceServicePort runs only when the type is INTERFACE, because &&
        // short-circuits. Other port types skip interface existence here.
        if (sp.getType().equals(ServicePort.Type.INTERFACE) && !model.hasInterface(((InterfaceServicePort) sp.getServicePort()).getName())) {
            return AnnotatedBoolean.getFalse(new InvalidChangeException("Can't add service policy for interface that doesn't exist: " + ((InterfaceServicePort) sp.getServicePort()).getName()));
        }

        // Cisco NX-OS doesn't allow attaching "default-out-policy" in input interfaces. Conversely, it doesn't allow attaching "default-in-policy" in output interfaces.
        if (model.getDeviceCapabilities() != null && model.getDeviceCapabilities().getOsType() == CiscoOsType.NX_OS) {
            // This block runs only when device capabilities are non-null and report NX-OS.
            // Reaching here means hasPolicy passed for the policy name, so when that name equals
            // the literal, getPolicy for the same literal targets a policy the model has. The rule
            // fires only for QUEUING policies; a default-out-policy of another type may still go
            // on input.
            if (sp.getInterfaceDirection() == InterfaceDirection.INPUT && "default-out-policy".equals(sp.getPolicyName())
                    && model.getPolicy("default-out-policy").getType() == PolicyMapType.QUEUING) {
                return AnnotatedBoolean.getFalse(new InvalidChangeException("Can't add service policy with default output policy to input interface."));
            }
            // Mirror of the input case: a QUEUING default-in-policy attached in the OUTPUT
            // direction fails.
            if (sp.getInterfaceDirection() == InterfaceDirection.OUTPUT && "default-in-policy".equals(sp.getPolicyName())
                    && model.getPolicy("default-in-policy").getType() == PolicyMapType.QUEUING) {
                return AnnotatedBoolean.getFalse(new InvalidChangeException("Can't add service policy with default input policy to output interface."));
            }
        }

        // A DMVPN port is identified by an interface name and an NHRP group name, and the model
        // must know that pair. The cast runs only after the type test matched DMVPN.
        if (sp.getType() == ServicePort.Type.DMVPN) {
            DmvpnServicePort dsp = (DmvpnServicePort) sp.getServicePort();
            String interfaceName = dsp.getInterfaceName();
            String groupName = dsp.getGroupName();
            if (!model.hasNhrpInterfaceGroup(interfaceName, groupName)) {
                return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add DMVPN service policy: the given interface and NHRP group name does not exist"));
            }
        }

        // Same pattern for per-port VLAN ranges: hasInterfaceVlanRange must know the interface
        // name and the VLAN range string as a pair. The cast follows the VLAN_RANGE type test.
        if (sp.getType() == ServicePort.Type.VLAN_RANGE) {
            PerPortVlanRangeServicePort vlanGroup = (PerPortVlanRangeServicePort) sp.getServicePort();
            String interfaceName = vlanGroup.getInterfaceName();
            String groupName = vlanGroup.getVlanRange();
            if (!model.hasInterfaceVlanRange(interfaceName, groupName)) {
                return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add per-port VLAN service policy: the given interface and VLAN group name does not exist"));
            }
        }

        return AnnotatedBoolean.getTrue();
    }

    @Override
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, RemoveServicePolicyOp change) {
        ServicePort sp = change.getServicePort();
        // Interface existence is tested only for INTERFACE ports, with the cast guarded by the
        // type test. For every port type, the model must then hold a service policy for that port.
        if (sp.getType().equals(ServicePort.Type.INTERFACE) && !model.hasInterface(((InterfaceServicePort) sp).getName())) {
            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't remove service policy for interface which doesn't exist"));
        }
        if (!model.hasServicePolicyForServicePort(sp)) {
            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't remove service policy which doesn't exist"));
        }
        return AnnotatedBoolean.getTrue();
    }

    @Override
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, AddNestingOp change) {
        // A nesting places a child policy under a class of a parent policy. Parent, class and
        // child must all exist, in that order, before the duplicate test.
        Nesting nesting = change.getNesting();
        if (!model.hasPolicy(nesting.getParentPolicyName())) {
            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add nesting for parent policy which doesn't exist"));
        }
        if (!model.hasClass(nesting.getClassName())) {
            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add nesting for class which doesn't exist"));
        }
        if (!model.hasPolicy(nesting.getChildPolicyName())) {
            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add nesting for child policy which doesn't exist"));
        }
        if (model.hasNesting(nesting)) {
            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add duplicate nesting"));
        }
        return AnnotatedBoolean.getTrue();
    }

    @Override
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, RemoveNestingOp change) {
        final Nesting nesting = change.getNesting();
        // Same order as for adding a nesting, ending with a test that the nesting is present.
        if (!model.hasPolicy(nesting.getParentPolicyName())) {
            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't remove nesting for parent policy which doesn't exist"));
        }
        if (!model.hasClass(nesting.getClassName())) {
            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't remove nesting for class which doesn't exist"));
        }
        if (!model.hasPolicy(nesting.getChildPolicyName())) {
            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't remove nesting for child policy which doesn't exist"));
        }
        if (!model.hasNesting(nesting)) {
            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't remove nesting which doesn't exist"));
        }
        return AnnotatedBoolean.getTrue();
    }

    @Override
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, AddMatchStatementOp change) {
        // The class must exist before its statements are read. Duplicates are found with
        // List.contains, so equality follows MatchStatement.equals.
        String className = change.getClassName();
        if (!model.hasClass(className)) {
            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add match statement for class which doesn't exist"));
        }
        if (model.getMatchStatements(className).contains(change.getMatchStatement())) {
            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add duplicate match statement"));
        }
        return AnnotatedBoolean.getTrue();
    }

    @Override
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, InsertMatchStatementOp change) {
        String className = change.getClassName();
        if (!model.hasClass(className)) {
            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't insert match statement for class which doesn't exist"));
        }
        int index = change.getIndex();
        List<MatchStatement> matchStatements = model.getMatchStatements(className);
        int count = matchStatements.size();
        // The duplicate test runs before the bound test, so a duplicate at an out-of-range index
        // reports the duplicate.
        if (matchStatements.contains(change.getMatchStatement())) {
            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't insert duplicate match statement"));
        }
        // Appending is allowed, so a class with 0 statements accepts only index 0 and one with 3
        // accepts 0 to 3.
        if (index < 0 || index > count) {
            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't insert mapping; index out of bounds"));
        }
        return AnnotatedBoolean.getTrue();
    }

    @Override
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, RemoveMatchStatementOp change) {
        String className = change.getClassName();
        // The class must exist, and one of its statements must equal the one to remove.
        if (!model.hasClass(className)) {
            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't remove match statement for class which doesn't exist"));
        }
        if (!model.getMatchStatements(className).contains(change.getMatchStatement())) {
            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't remove match statement which doesn't exist"));
        }
        return AnnotatedBoolean.getTrue();
    }

    @Override
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, ChangeFeatureOp change) {
        // Only the mapping chain is checked: policy, class, then the mapping itself. The feature
        // value carried by the change is not inspected.
        Mapping mapping = change.getMapping();
        if (!model.hasPolicy(mapping.getPolicyName())) {
            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't modify feature action for policy which doesn't exist"));
        }
        if (!model.hasClass(mapping.getClassName())) {
            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't modify feature action for class which doesn't exist"));
        }
        if (!model.hasMapping(mapping)) {
            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't modify feature action for mapping which doesn't exist"));
        }
        return AnnotatedBoolean.getTrue();
    }

    @Override
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, AddMarkingOp change) {
        // After the policy, class and mapping tests, the mapping's existing markings are searched
        // with contains, so an equal marking counts as a duplicate.
        Mapping mapping = change.getMapping();
        if (!model.hasPolicy(mapping.getPolicyName())) {
            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add marking for policy which doesn't exist"));
        }
        if (!model.hasClass(mapping.getClassName())) {
            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add marking for class which doesn't exist"));
        }
        if (!model.hasMapping(mapping)) {
            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add marking for mapping which doesn't exist"));
        }
        if (model.getMarkings(mapping).contains(change.getMarking())) {
            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add duplicate marking"));
        }
        return AnnotatedBoolean.getTrue();
    }

    @Override
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, RemoveMarkingOp change) {
        // Mirrors the add check; the last test requires an equal marking to be present on the
        // mapping.
        Mapping mapping = change.getMapping();
        if (!model.hasPolicy(mapping.getPolicyName())) {
            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't remove marking for policy which doesn't exist"));
        }
        if (!model.hasClass(mapping.getClassName())) {
            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't remove marking for class which doesn't exist"));
        }
        if (!model.hasMapping(mapping)) {
            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't remove marking for mapping which doesn't exist"));
        }
        if (!model.getMarkings(mapping).contains(change.getMarking())) {
            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't remove non-existent marking"));
        }
        return AnnotatedBoolean.getTrue();
    }

    @Override
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, AddUnknownFeatureOp change) {
        // Requires only the policy, class and mapping chain. The feature value is not compared
        // with features already on the mapping.
        Mapping mapping = change.getMapping();
        if (!model.hasPolicy(mapping.getPolicyName())) {
            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add unknown feature action for policy which doesn't exist"));
        }
        if (!model.hasClass(mapping.getClassName())) {
            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add unknown feature action for class which doesn't exist"));
        }
        if (!model.hasMapping(mapping)) {
            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add unknown feature action for mapping which doesn't exist"));
        }
        return AnnotatedBoolean.getTrue();
    }

    @Override
    public AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, RemoveUnknownFeatureOp change) {
        // Same chain as the add check, plus the feature must be among getUnknownFeatures for that
        // mapping.
        Mapping mapping = change.getMapping();
        if (!model.hasPolicy(mapping.getPolicyName())) {
            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't remove unknown feature action for policy which doesn't exist"));
        }
        if (!model.hasClass(mapping.getClassName())) {
            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't remove unknown feature action for class which doesn't exist"));
        }
        if (!model.hasMapping(mapping)) {
            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't remove unknown feature action for mapping which doesn't exist"));
        }
        if (!model.getUnknownFeatures(mapping).contains(change.getUnknownFeature())) {
            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't remove unknown feature action which doesn't exist"));
        }
        return AnnotatedBoolean.getTrue();
    }

    @Override
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, AddNetFlowEgressInterfaceOp change) {
        // The interface must exist and must not already be in the egress-enabled collection. Each
        // failure is logged at debug with the returned text.
        if (!model.hasInterface(change.getInterfaceName())) {
            LOGGER.debug("can't add netflow egress for interface which doesn't exist");
            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add netflow egress for interface which doesn't exist"));
        }
        if (model.getNetFlowEgressEnabledInterfaces().contains(change.getInterfaceName())) {
            LOGGER.debug("can't add netflow egress for interface which is already applied");
            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add netflow egress for interface which is already applied"));
        }
        return AnnotatedBoolean.getTrue();
    }

    @Override
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, AddNetFlowIngressInterfaceOp change) {
        // Reads getNetFlowIngressEnabledInterfaces rather than the egress collection, so the two
        // directions are tested separately here.
        if (!model.hasInterface(change.getInterfaceName())) {
            LOGGER.debug("can't add netflow ingress for interface which doesn't exist");
            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add netflow ingress for interface which doesn't exist"));
        }
        if (model.getNetFlowIngressEnabledInterfaces().contains(change.getInterfaceName())) {
            LOGGER.debug("can't add netflow ingress for interface which is already applied");
            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add netflow ingress for interface which is already applied"));
        }
        return AnnotatedBoolean.getTrue();
    }

    @Override
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, AddRouteCacheFlowInterfaceOp change) {
        // The interface must exist and must not already be among the route-cache-flow interfaces.
        if (!model.hasInterface(change.getInterfaceName())) {
            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add route cache flow for interface which doesn't exist"));
        }
        if (model.getRouteCacheFlowEnabledInterfaces().contains(change.getInterfaceName())) {
            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't set route cache flow for interface which is already set"));
        }
        return AnnotatedBoolean.getTrue();
    }

    @Override
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, AddRouteMapInstanceOp change) {
        // The name "local", in any letter case such as "LOCAL", bypasses the interface existence
        // test. Any other name must be an interface in the model.
        if (!change.getInterfaceName().equalsIgnoreCase("local") && !model.hasInterface(change.getInterfaceName())) {
            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add route map to non-existant interface: " + change.getInterfaceName()));
        }

        // A repeat is refused only when the route map exists and is already attached to this
        // interface. Attaching a route map name the model does not yet hold passes.
        if (model.hasRouteMap(change.getRouteMapName())
                && model.hasRouteMapForInterface(change.getInterfaceName(), change.getRouteMapName())) {
            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add route map instance again: " + change.getRouteMapName() + ", " + change.getInterfaceName()));
        }
        return AnnotatedBoolean.getTrue();
    }

    @Override
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, AddRouteMapMatchOp change) {
        // The entry is addressed by route map name and sequence number, and it must exist before
        // its matches are compared.
        if (!model.hasRouteMapEntry(change.getRouteMapName(), change.getRouteMapSequence())) {
            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add match to route map entry which doesn't exist"));
        }
        if (model.hasRouteMapMatch(change.getRouteMapName(), change.getRouteMapSequence(), change.getRouteMapMatch())) {
            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add duplicate match"));
        }
        return AnnotatedBoolean.getTrue();
    }

    @Override
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, AddRouteMapSetOp change) {
        // Same addressing as for matches. An equal set on that entry is a duplicate.
        if (!model.hasRouteMapEntry(change.getRouteMapName(), change.getRouteMapSequence())) {
            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add set to route map entry which doesn't exist"));
        }
        if (model.hasRouteMapSet(change.getRouteMapName(), change.getRouteMapSequence(), change.getRouteMapSet())) {
            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add duplicate set"));
        }
        return AnnotatedBoolean.getTrue();
    }

    @Override
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, RemoveNetFlowEgressInterfaceOp change) {
        // The interface must exist and must be in the egress-enabled collection; failures are
        // debug-logged.
        if (!model.hasInterface(change.getInterfaceName())) {
            LOGGER.debug("can't remove netflow egress for interface which doesn't exist");
            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't remove netflow egress for interface which doesn't exist"));
        }
        if (!model.getNetFlowEgressEnabledInterfaces().contains(change.getInterfaceName())) {
            LOGGER.debug("can't remove netflow egress which isn't applied");
            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't remove netflow egress which isn't applied"));
        }
        return AnnotatedBoolean.getTrue();
    }

    @Override
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, RemoveNetFlowIngressInterfaceOp change) {
        // Mirrors the egress removal using the ingress collection.
        if (!model.hasInterface(change.getInterfaceName())) {
            LOGGER.debug("can't remove netflow ingress for interface which doesn't exist");
            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't remove netflow ingress for interface which doesn't exist"));
        }
        if (!model.getNetFlowIngressEnabledInterfaces().contains(change.getInterfaceName())) {
            LOGGER.debug("can't remove netflow ingress which isn't applied");
            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't remove netflow ingress which isn't applied"));
        }
        return AnnotatedBoolean.getTrue();
    }

    @Override
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, RemoveRouteCacheFlowInterfaceOp change) {
        // Only interface existence is required here.
        if (!model.hasInterface(change.getInterfaceName())) {
            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't remove route cache flow for interface which doesn't exist"));
        }
        return AnnotatedBoolean.getTrue();
    }

    @Override
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, RemoveRouteMapEntryOp change) {
        RouteMapEntry entry = change.getRouteMapEntry();
        // The entry's route map name and sequence number together form the key.
        if (!model.hasRouteMapEntry(entry.getRouteMapName(), entry.getSequence())) {
            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't remove route map entry which doesn't exist"));
        }
        return AnnotatedBoolean.getTrue();
    }

    @Override
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, RemoveRouteMapOp change) {
        // Checked by route map name alone.
        if (!model.hasRouteMap(change.getRouteName())) {
            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't remove route map which doesn't exist"));
        }
        return AnnotatedBoolean.getTrue();
    }

    @Override
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, RemoveRouteMapInstanceOp change) {
        // Same "local" rule as AddRouteMapInstanceOp. hasRouteMapApplied is then queried with the
        // interface name only, and either failure gives one message.
        if ((!change.getInterfaceName().equalsIgnoreCase("local") && !model.hasInterface(change.getInterfaceName()))
                || !model.hasRouteMapApplied(change.getInterfaceName())) {
            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't remove route map instance which doesn't exist"));
        }
        return AnnotatedBoolean.getTrue();
    }

    @Override
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, RemoveRouteMapMatchOp change) {
        // The only early return is success. A missing entry or a missing match falls through to
        // the single failure below.
        if (model.hasRouteMapEntry(change.getRouteMapName(), change.getRouteMapSequence())) {
            if (model.hasRouteMapMatch(change.getRouteMapName(), change.getRouteMapSequence(), change.getRouteMapMatch())) {
                return AnnotatedBoolean.getTrue();
            }
        }
        return AnnotatedBoolean.getFalse(new InvalidChangeException("can't remove route map match which doesn't exist"));
    }

    @Override
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, RemoveRouteMapSetOp change) {
        // Same shape as the match removal: both lookups must succeed, and any other path reaches
        // the single failure.
        if (model.hasRouteMapEntry(change.getRouteMapName(), change.getRouteMapSequence())) {
            if (model.hasRouteMapSet(change.getRouteMapName(), change.getRouteMapSequence(), change.getRouteMapSet())) {
                return AnnotatedBoolean.getTrue();
            }
        }
        return AnnotatedBoolean.getFalse(new InvalidChangeException("can't remove route map set which doesn't exist"));
    }

    @Override
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, ReplaceRouteMapEntryOp change) {
        RouteMapEntry entry = change.getRouteMapEntry();
        // The stored entry at the same name and sequence must exist.
        if (!model.hasRouteMapEntry(entry.getRouteMapName(), entry.getSequence())) {
            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't replace route map entry which doesn't exist"));
        }
        // The stored entry must also differ from the new one by equals, so replacing an entry with
        // an equal copy fails.
        if (model.getRouteMapEntry(entry.getRouteMapName(), entry.getSequence()).equals(entry)) {
            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't replace route map entry with same entry"));
        }
        return AnnotatedBoolean.getTrue();
    }

    @Override
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, AddRouteMapEntryOp change) {
        RouteMapEntry entry = change.getRouteMapEntry();
        // The key is name plus sequence. If map RM has sequence 10, adding RM sequence 10 fails
        // whatever its contents, while RM sequence 20 passes.
        if (model.hasRouteMapEntry(entry.getRouteMapName(), entry.getSequence())) {
            return AnnotatedBoolean.getFalse(new InvalidChangeException("can't add route map entry which already exists"));
        }
        return AnnotatedBoolean.getTrue();
    }

    @Override
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, AddNetFlowExportDestinationOp change) {
        // Destinations are keyed by address and port together, so the same address on another port
        // passes. The message is built once and used for both the debug log and the exception.
        if (model.hasNetFlowExportDestination(change.getAddress(), change.getPort())) {
            String msg = String.format("can't add a traditional netflow export destination which already exists (%s: %d)",
                    change.getAddress().format(), change.getPort());
            LOGGER.debug(msg);
            return AnnotatedBoolean.getFalse(new InvalidChangeException(msg));
        }
        return AnnotatedBoolean.getTrue();
    }

    @Override
    protected AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, RemoveNetFlowExportDestinationOp change) {
        // Mirrors the add check: the address and port pair must be present, and the same message
        // feeds both the log and the exception.
        if (!model.hasNetFlowExportDestination(change.getAddress(), change.getPort())) {
            String msg = String.format("can't remove a traditional netflow export destination which does not exist (%s: %d)",
                    change.getAddress().format(), change.getPort());
            LOGGER.debug(msg);
            return AnnotatedBoolean.getFalse(new InvalidChangeException(msg));
        }
        return AnnotatedBoolean.getTrue();
    }
}
