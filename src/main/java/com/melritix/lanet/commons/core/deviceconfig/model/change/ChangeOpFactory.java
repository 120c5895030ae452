/*
 * Builds the change-operation objects that describe edits to a device configuration model, one
 * factory method per operation type, behind one shared instance. Each method calls `new` on its
 * operation class with the arguments it was given, so every call returns a fresh operation and the
 * factory keeps no state of its own. Many operations come in pairs of overloads: one takes a
 * finished entity such as a `Mapping`, `Policy`, `Acl` or `Nesting`, and another takes its key
 * strings and builds that entity inline before wrapping it. Related operations can be grouped with
 * `makeCompoundOp`, which takes either varargs or a list. Nothing here applies, orders or checks
 * the operations, apart from one null check on time-range definitions and one name lookup on flow
 * monitors; callers must pass arguments in the exact order each operation constructor expects.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddAclCommandOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddAclOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddClassOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddDblOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddEditFlowExporterOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddEditFlowMonitorOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddEditFlowRecordConfigOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddEditIwanDomainEntityOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddFlowTopTalkersMatchOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddFlowTopTalkersOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddFrameRelayMapClassOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddInterfaceOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddInterfaceRelationOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddIpSlaOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddIpSlaScheduleOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddMappingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddMarkingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddMatchStatementOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddMediatraceInitiatorOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddMediatraceResponderOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddMlsAgingLongOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddMlsAgingNormalOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddMlsFlowIpInterfaceFullOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddMlsNdeInterfaceOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddMlsNdeSenderVersionOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddMlsNetflowOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddNbarInterfaceOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddNbarProtocolOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddNestingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddNetFlowEgressInterfaceOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddNetFlowExportDestinationOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddNetFlowIngressInterfaceOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddNetflowCacheTimeoutActiveOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddNetflowCacheTimeoutInactiveOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddNetflowExportSourceOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddPolicyOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddQueueingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddRmonAlarmOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddRmonEventOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddRouteCacheFlowInterfaceOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddRouteMapEntryOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddRouteMapInstanceOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddRouteMapMatchOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddRouteMapSetOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddServiceAclOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddServicePolicyOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddTimeRangeDefOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddUnknownFeatureOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddVrfAssociationOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddVrfOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ChangeCefOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ChangeCompressionHeaderIpOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ChangeDeviceCapabilitiesOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ChangeDropOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ChangeFrameRelayOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ChangeIosVersionOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ChangeIsResponderOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ChangeMaceEnableOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ChangeNetFlowExportVersionOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ChangePolicingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ChangePolicymapClassFlowMonitorOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ChangePppMultilinkOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ChangeRandomDetectOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ChangeShapingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ChangeSnmpServerIfIndexOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ChangeSwitchportConfigOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ChangeTrapSourceOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.CompoundChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.InsertAclCommandOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.InsertFlowTopTalkersMatchOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.InsertMappingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.InsertMatchStatementOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.MoveFlowTopTalkersMatchOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.MoveMappingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.MoveMatchStatementOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveAclCommandOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveAclOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveClassOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveDblOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveFlowExporterOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveFlowMonitorOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveFlowRecordConfigOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveFlowTopTalkersMatchOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveFlowTopTalkersOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveFrameRelayMapClassOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveInterfaceOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveInterfaceRelationOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveIpFlowMonitorInterfaceOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveIpSlaOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveIpSlaScheduleOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveIwanDomainEntityOp;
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
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveQueueingOp;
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
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ReplaceIpSlaGroupScheduleOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ReplaceIpSlaOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ReplaceIpSlaScheduleEntityOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ReplaceNbarProtocolOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ReplacePolicyOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ReplaceRouteMapEntryOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ReplaceVrfOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.SetIpClasslessOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Acl;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AclCommand;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Cef;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.CompressionHeaderIp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Dbl;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DeviceCapabilities;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Drop;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FlowExporter;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FlowMonitor;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FlowRecordConfig;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FlowTopTalkersMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FrameRelay;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FrameRelayMapClass;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Interface;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.InterfaceRelation;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.InterfaceServicePort;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpFlowTopTalkers;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSlaGroupSchedule;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSlaScheduleEntity;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IwanDomainEntity;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Marking;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MatchStatement;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MediatraceInitiator;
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
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ServicePort;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Shaping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.SnmpServerIfIndex;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.SwitchportConfig;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.TimeRangeDefinition;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.UnknownFeature;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Vrf;
import com.melritix.lanet.commons.core.qos.policymap.PolicyMapType;
import com.melritix.lanet.commons.domain.MatchInfo;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.domain.device.IosVersion;

import java.util.List;

/**
 * Stateless factory reached through `getInstance`; because it holds no fields besides the
 * singleton, calls from any number of callers cannot affect one another through the factory
 * itself.
 */
public class ChangeOpFactory {

    /**
     * Created eagerly while the class is initialised, so `getInstance` needs no locking and every
     * caller sees the same object.
     */
    private static final ChangeOpFactory INSTANCE = new ChangeOpFactory();

    /**
     * Returns the one shared factory; the constructor is private, so this is the only way outside
     * code can get an instance.
     */
    public static ChangeOpFactory getInstance() {
        return INSTANCE;
    }

    /**
     * Private so that no second factory can be created and `INSTANCE` stays the only one.
     */
    private ChangeOpFactory() {
        //empty
    }

    /**
     * Wraps a whole `DeviceCapabilities` value as a single change, without splitting it into
     * per-field operations.
     */
    public ChangeDeviceCapabilitiesOp makeChangeDeviceCapabilitiesOp(DeviceCapabilities deviceCapabilities) {
        return new ChangeDeviceCapabilitiesOp(deviceCapabilities);
    }

    /**
     * Takes the `Cef` entity as given, with no null check; any validation is left to the operation
     * or to whoever applies it.
     */
    public ChangeCefOp makeChangeCefOp(Cef cef) {
        return new ChangeCefOp(cef);
    }
    public ChangeSnmpServerIfIndexOp makeChangeSnmpServerIfIndexOp(SnmpServerIfIndex snmpServerIfIndex) {
        return new ChangeSnmpServerIfIndexOp(snmpServerIfIndex);
    }

    /**
     * Add, remove and replace for IP SLA schedules all take the same `IpSlaScheduleEntity` type,
     * so the caller picks the intent by choosing the method, not by choosing the argument type.
     */
    public AddIpSlaScheduleOp makeAddIpSlaScheduleOp(IpSlaScheduleEntity scheduleEntity) {
        return new AddIpSlaScheduleOp(scheduleEntity);
    }

    public RemoveIpSlaScheduleOp makeRemoveIpSlaScheduleOp(IpSlaScheduleEntity scheduleEntity) {
        return new RemoveIpSlaScheduleOp(scheduleEntity);
    }
    
    /**
     * The method name drops the word "Entity", but it returns a `ReplaceIpSlaScheduleEntityOp`;
     * search for that class name when tracing where the result is used.
     */
    public ReplaceIpSlaScheduleEntityOp makeReplaceIpSlaScheduleOp(IpSlaScheduleEntity ipslaSchedule) {
        return new ReplaceIpSlaScheduleEntityOp(ipslaSchedule);
    }
    
    /**
     * Group schedules have their own `IpSlaGroupSchedule` type and only a replace method here;
     * there is no add or remove method for them in this factory.
     */
    public ReplaceIpSlaGroupScheduleOp makeReplaceIpSlaGroupScheduleOp(IpSlaGroupSchedule ipslaGroupSchedule) {
        return new ReplaceIpSlaGroupScheduleOp(ipslaGroupSchedule);
    }
    
    /**
     * The boolean is passed through as given, so the same method builds the change for both
     * turning the flag on and turning it off.
     */
    public ChangeIsResponderOp makeChangeIsResponderOp(boolean isResponder) {
        return new ChangeIsResponderOp(isResponder);
    }
    
    public ChangeIosVersionOp makeChangeIosVersionOp(IosVersion iosVersion) {
        return new ChangeIosVersionOp(iosVersion);
    }

    /**
     * The trap source is a plain string and is not parsed or checked here.
     */
    public ChangeTrapSourceOp makeChangeTrapSourceOp(String trapSource) {
        return new ChangeTrapSourceOp(trapSource);
    }

    /**
     * The add and replace methods take a full `NbarProtocol`, but the remove method takes only the
     * protocol name, so removal needs nothing more than the key.
     */
    public AddNbarProtocolOp makeAddNbarProtocolOp(final NbarProtocol protocol) {
        return new AddNbarProtocolOp(protocol);
    }

    public ReplaceNbarProtocolOp makeReplaceNbarProtocolOp(final NbarProtocol protocol) {
        return new ReplaceNbarProtocolOp(protocol);
    }

    public RemoveNbarProtocolOp makeRemoveNbarProtocolOp(final String protocolName) {
        return new RemoveNbarProtocolOp(protocolName);
    }

    /**
     * The IP SLA methods follow the same pattern: add and replace carry the whole `IpSla`, and
     * remove carries only its string id.
     */
    public AddIpSlaOp makeAddIpSlaOp(IpSla ipSla) { return new AddIpSlaOp(ipSla); }

    public ReplaceIpSlaOp makeReplaceIpSlaOp(IpSla ipSla) { return new ReplaceIpSlaOp(ipSla); }

    public RemoveIpSlaOp makeRemoveIpSlaOp(String id) { return new RemoveIpSlaOp(id); }

    /**
     * The only method here that checks its argument before building the operation:
     * `ValidationUtils.checkNull` runs first, so a rejected definition fails at this call site and
     * no `AddTimeRangeDefOp` is created. Despite the "AddOrReplace" name, it returns an
     * `AddTimeRangeDefOp`.
     */
    public AddTimeRangeDefOp makeAddOrReplaceTimeRangeDefOp(final TimeRangeDefinition timeRangeDefinition) {
        ValidationUtils.checkNull(timeRangeDefinition);
        return new AddTimeRangeDefOp(timeRangeDefinition);
    }

    public AddAclOp makeAddAclOp(final Acl acl) {
        return new AddAclOp(acl);
    }

    /**
     * Convenience overload that builds a new `Acl` from the id and type and wraps it. For example,
     * an id and a type produce `new AddAclOp(new Acl(id, type))`; no existing ACL object is looked
     * up.
     */
    public AddAclOp makeAddAclOp(final String id, final Acl.Type type) {
        return new AddAclOp(new Acl(id, type));
    }

    public ReplaceAclOp makeReplaceAclOp(final Acl acl) {
        return new ReplaceAclOp(acl);
    }

    /**
     * Like the add overload above, this creates a new `Acl` from id and type, so the replacement
     * carries only what that two-argument constructor sets up.
     */
    public ReplaceAclOp makeReplaceAclOp(final String id, final Acl.Type type) {
        return new ReplaceAclOp(new Acl(id, type));
    }

    /**
     * Removal is keyed by ACL id alone, matching the id string the convenience overloads pass into
     * `Acl`.
     */
    public RemoveAclOp makeRemoveAclOp(final String aclId) {
        return new RemoveAclOp(aclId);
    }

    /**
     * Append form: it carries the `Acl` object itself plus the command. The insert and remove
     * methods below take only the ACL id string.
     */
    public AddAclCommandOp makeAddAclCommandOp(final Acl acl, final AclCommand aclCommand) {
        return new AddAclCommandOp(acl, aclCommand);
    }

    /**
     * Places a command at a caller-given position in the named ACL; the index is passed through
     * unchecked, so range rules belong to the operation.
     */
    public InsertAclCommandOp makeInsertAclCommandOp(final String aclId, final int index, final AclCommand aclCommand) {
        return new InsertAclCommandOp(aclId, index, aclCommand);
    }

    /**
     * Removes by a sequence number rather than by a list position or a command object, so the
     * caller must know the sequence the command was given.
     */
    public RemoveAclCommandOp makeRemoveAclCommandOp(final String aclId, final int sequence) {
        return new RemoveAclCommandOp(aclId, sequence);
    }

    public AddRmonAlarmOp makeAddRmonAlarmOp(final RmonAlarm rmonAlarm) {
        return new AddRmonAlarmOp(rmonAlarm);
    }

    /**
     * RMON alarms and events are removed by their numeric ids, not by the full entity used when
     * adding them.
     */
    public RemoveRmonAlarmOp makeRemoveRmonAlarmOp(final int alarmId) {
        return new RemoveRmonAlarmOp(alarmId);
    }

    public AddRmonEventOp makeAddRmonEventOp(final RmonEvent rmonEvent) {
        return new AddRmonEventOp(rmonEvent);
    }

    public RemoveRmonEventOp makeRemoveRmonEventOp(final int eventId) {
        return new RemoveRmonEventOp(eventId);
    }

    public AddFrameRelayMapClassOp makeAddFrameRelayMapClassOp(final FrameRelayMapClass mapClass) {
        return new AddFrameRelayMapClassOp(mapClass);
    }

    /**
     * Convenience overload that creates a `FrameRelayMapClass` from the name alone, so the new map
     * class has only what that one-argument constructor sets.
     */
    public AddFrameRelayMapClassOp makeAddFrameRelayMapClassOp(final String mapClassName) {
        return new AddFrameRelayMapClassOp(new FrameRelayMapClass(mapClassName));
    }

    public RemoveFrameRelayMapClassOp makeRemoveFrameRelayMapClassOp(final String mapClassName) {
        return new RemoveFrameRelayMapClassOp(mapClassName);
    }

    /**
     * Add and replace take the full `Interface`; the parameter is spelled `interfac` because
     * `interface` is a reserved word in Java.
     */
    public AddInterfaceOp makeAddInterfaceOp(final Interface interfac) {
        return new AddInterfaceOp(interfac);
    }

    public ReplaceInterfaceOp makeReplaceInterfaceOp(final Interface interfac) {
        return new ReplaceInterfaceOp(interfac);
    }

    /**
     * Interface removal needs only the interface name.
     */
    public RemoveInterfaceOp makeRemoveInterfaceOp(final String interfaceName) {
        return new RemoveInterfaceOp(interfaceName);
    }

    public AddInterfaceRelationOp makeAddInterfaceRelationOp(final InterfaceRelation relation) {
        return new AddInterfaceRelationOp(relation);
    }

    /**
     * Builds an `InterfaceRelation` from two names, passed into the constructor in the same order
     * as the arguments.
     */
    public AddInterfaceRelationOp makeAddInterfaceRelationOp(final String interfaceName1, final String interfaceName2) {
        return new AddInterfaceRelationOp(new InterfaceRelation(interfaceName1, interfaceName2));
    }

    public RemoveInterfaceRelationOp makeRemoveInterfaceRelationOp(final InterfaceRelation relation) {
        return new RemoveInterfaceRelationOp(relation);
    }

    /**
     * Builds a fresh relation object for removal. Whether it finds an existing relation built with
     * the names in the same order, or also in the reverse order, depends on how
     * `InterfaceRelation` compares itself.
     */
    public RemoveInterfaceRelationOp makeRemoveInterfaceRelationOp(final String interfaceName1, final String interfaceName2) {
        return new RemoveInterfaceRelationOp(new InterfaceRelation(interfaceName1, interfaceName2));
    }

    /**
     * NBAR on an interface is toggled by interface name alone; add and remove are separate
     * operations, not a boolean flag.
     */
    public AddNbarInterfaceOp makeAddNbarInterfaceOp(final String interfaceName) {
        return new AddNbarInterfaceOp(interfaceName);
    }

    public RemoveNbarInterfaceOp makeRemoveNbarInterfaceOp(final String interfaceName) {
        return new RemoveNbarInterfaceOp(interfaceName);
    }

    /**
     * Per-interface settings take the interface name plus the new settings object, and there are
     * no matching add or remove methods.
     */
    public ChangePppMultilinkOp makeChangePppMultilinkOp(final String interfaceName, final PppMultilink pppMultilink) {
        return new ChangePppMultilinkOp(interfaceName, pppMultilink);
    }

    public ChangeFrameRelayOp makeChangeFrameRelayOp(final String interfaceName, final FrameRelay frameRelay) {
        return new ChangeFrameRelayOp(interfaceName, frameRelay);
    }

    public ChangeSwitchportConfigOp makeChangeSwitchportConfigOp(final String interfaceName, final SwitchportConfig switchportConfig) {
        return new ChangeSwitchportConfigOp(interfaceName, switchportConfig);
    }

    public AddPolicyOp makeAddPolicyOp(final Policy policy) {
        return new AddPolicyOp(policy);
    }

    /**
     * Creates a `Policy` from name and description only; the three overloads that follow differ
     * only in which `Policy` constructor they call.
     */
    public AddPolicyOp makeAddPolicyOp(final String name, final String description) {
        return new AddPolicyOp(new Policy(name, description));
    }

    /**
     * The policy-map type is passed as a raw string to the `Policy` constructor here, while
     * `makeAddMappingOp` takes the `PolicyMapType` enum; callers must convert between the two
     * forms themselves.
     */
    public AddPolicyOp makeAddPolicyOp(final String name, final String description, String policyMapType) {
        return new AddPolicyOp(new Policy(name, description, policyMapType));
    }

    /**
     * Carries a list of unrecognised configuration elements into the new `Policy`, so lines that
     * could not be modelled go along with it. The list is passed as given.
     */
    public AddPolicyOp makeAddPolicyOp(final String name, final String description, final List<String> unknownElements) {
        return new AddPolicyOp(new Policy(name, description, unknownElements));
    }

    public ReplacePolicyOp makeReplacePolicyOp(final Policy policy) {
        return new ReplacePolicyOp(policy);
    }

    /**
     * The replace overloads mirror the add ones, except that there is no replace overload taking a
     * policy-map type string.
     */
    public ReplacePolicyOp makeReplacePolicyOp(final String name, final String description) {
        return new ReplacePolicyOp(new Policy(name, description));
    }

    public ReplacePolicyOp makeReplacePolicyOp(final String name, final String description, final List<String> unknownElements) {
        return new ReplacePolicyOp(new Policy(name, description, unknownElements));
    }

    public RemovePolicyOp makeRemovePolicyOp(final String policyName) {
        return new RemovePolicyOp(policyName);
    }

    /**
     * Rename takes the old and new names in that order; swapping the two arguments renames the
     * wrong policy.
     */
    public RenamePolicyOp makeRenamePolicyOp(final String oldName, final String newName) {
        return new RenamePolicyOp(oldName, newName);
    }

    /**
     * The entity type is written with its full package name because its simple name `Class` would
     * clash with `java.lang.Class`.
     */
    public AddClassOp makeAddClassOp(final com.melritix.lanet.commons.core.deviceconfig.model.entity.Class clazz) {
        return new AddClassOp(clazz);
    }

    /**
     * Builds a new class-map entity from name, description and match operator; the `MatchInfo`
     * value is passed straight to that constructor.
     */
    public AddClassOp makeAddClassOp(final String name, final String description, final MatchInfo matchOperator) {
        return new AddClassOp(new com.melritix.lanet.commons.core.deviceconfig.model.entity.Class(name, description, matchOperator));
    }

    /**
     * Same as the overload above, plus a list of unrecognised elements kept with the class entity.
     */
    public AddClassOp makeAddClassOp(final String name, final String description, final MatchInfo matchOperator, final List<String> unknownElements) {
        return new AddClassOp(new com.melritix.lanet.commons.core.deviceconfig.model.entity.Class(name, description, matchOperator, unknownElements));
    }

    public ReplaceClassOp makeReplaceClassOp(final com.melritix.lanet.commons.core.deviceconfig.model.entity.Class clazz) {
        return new ReplaceClassOp(clazz);
    }

    public ReplaceClassOp makeReplaceClassOp(final String name, final String description, final MatchInfo matchOperator) {
        return new ReplaceClassOp(new com.melritix.lanet.commons.core.deviceconfig.model.entity.Class(name, description, matchOperator));
    }

    public ReplaceClassOp makeReplaceClassOp(final String name, final String description, final MatchInfo matchOperator, final List<String> unknownElements) {
        return new ReplaceClassOp(new com.melritix.lanet.commons.core.deviceconfig.model.entity.Class(name, description, matchOperator, unknownElements));
    }

    public RemoveClassOp makeRemoveClassOp(final String className) {
        return new RemoveClassOp(className);
    }

    /**
     * Old name first, then new name, as with `makeRenamePolicyOp`.
     */
    public RenameClassOp makeRenameClassOp(final String oldName, final String newName) {
        return new RenameClassOp(oldName, newName);
    }

    /**
     * Adding a mapping is the only mapping operation here that also needs a `PolicyMapType`;
     * insert, move and remove take the mapping alone.
     */
    public AddMappingOp makeAddMappingOp(final Mapping mapping, final PolicyMapType type) {
        return new AddMappingOp(mapping, type);
    }

    /**
     * Builds a `Mapping` from policy and class names; the same pair-to-`Mapping` step is used by
     * the string overloads of all the mapping, marking, policing, shaping, drop and other
     * per-mapping methods below.
     */
    public AddMappingOp makeAddMappingOp(final String policyName, final String className, final PolicyMapType type) {
        return new AddMappingOp(new Mapping(policyName, className), type);
    }

    /**
     * Places the mapping at an index within its policy; the index comes first in the parameter
     * list, ahead of the mapping.
     */
    public InsertMappingOp makeInsertMappingOp(final int index, final Mapping mapping) {
        return new InsertMappingOp(index, mapping);
    }

    public InsertMappingOp makeInsertMappingOp(final int index, final String policyName, final String className) {
        return new InsertMappingOp(index, new Mapping(policyName, className));
    }

    /**
     * `targetIndex` is where the mapping should end up after the move; no bounds check is done
     * here.
     */
    public MoveMappingOp makeMoveMappingOp(final int targetIndex, final Mapping mapping) {
        return new MoveMappingOp(targetIndex, mapping);
    }

    public MoveMappingOp makeMoveMappingOp(final int targetIndex, final String policyName, final String className) {
        return new MoveMappingOp(targetIndex, new Mapping(policyName, className));
    }

    public RemoveMappingOp makeRemoveMappingOp(final Mapping mapping) {
        return new RemoveMappingOp(mapping);
    }

    /**
     * The mapping is rebuilt from its two names, so removal works with a key the caller can form
     * without holding the original mapping object.
     */
    public RemoveMappingOp makeRemoveMappingOp(final String policyName, final String className) {
        return new RemoveMappingOp(new Mapping(policyName, className));
    }

    public AddServiceAclOp makeAddServiceAclOp(final ServiceAcl serviceAcl) {
        return new AddServiceAclOp(serviceAcl);
    }

    /**
     * Wraps an interface service port and an ACL name into a new `ServiceAcl`, so removal by that
     * same port can later find it.
     */
    public AddServiceAclOp makeAddServiceAclOp(final InterfaceServicePort interfaceServicePort, final String aclName) {
        return new AddServiceAclOp(new ServiceAcl(interfaceServicePort, aclName));
    }

    /**
     * Removal is keyed by the service port alone, so it does not need the ACL name that was
     * attached.
     */
    public RemoveServiceAclOp makeRemoveServiceAclOp(final InterfaceServicePort servicePort) {
        return new RemoveServiceAclOp(servicePort);
    }

    public AddServicePolicyOp makeAddServicePolicyOp(ServicePolicy servicePolicy) {
        return new AddServicePolicyOp(servicePolicy);
    }


    /**
     * Builds a `ServicePolicy` from a port and policy name; the port type here is `ServicePort`,
     * not the `InterfaceServicePort` that the service-ACL methods use.
     */
    public AddServicePolicyOp makeAddServicePolicyOp(ServicePort servicePort, String policyName) {
        return new AddServicePolicyOp(new ServicePolicy(servicePort, policyName));
    }

    /**
     * Sets the enable flag for the named interface; the same method builds both the enabling and
     * the disabling change.
     */
    public ChangeMaceEnableOp makeChangeMaceEnableOp(final String interfaceName, final boolean maceEnabled){
        return new ChangeMaceEnableOp(interfaceName, maceEnabled);
    }

    /**
     * Service policies are removed by port only, matching `makeRemoveServiceAclOp`.
     */
    public RemoveServicePolicyOp makeRemoveServicePolicyOp(final ServicePort servicePort) {
        return new RemoveServicePolicyOp(servicePort);
    }

    public AddNestingOp makeAddNestingOp(final Nesting nesting) {
        return new AddNestingOp(nesting);
    }

    /**
     * Parameter order matters: parent policy, then the class inside it, then the child policy
     * nested under that class.
     */
    public AddNestingOp makeAddNestingOp(final String parentPolicyName, final String className, final String childPolicyName) {
        return new AddNestingOp(new Nesting(parentPolicyName, className, childPolicyName));
    }

    public RemoveNestingOp makeRemoveNestingOp(final Nesting nesting) {
        return new RemoveNestingOp(nesting);
    }

    /**
     * Rebuilds the same three-part `Nesting` for removal; all three names must match the nesting
     * to be removed.
     */
    public RemoveNestingOp makeRemoveNestingOp(final String parentPolicyName, final String className, final String childPolicyName) {
        return new RemoveNestingOp(new Nesting(parentPolicyName, className, childPolicyName));
    }

    /**
     * Match statements are addressed by class name plus the statement itself; add places it with
     * no index, while insert and move take a position.
     */
    public AddMatchStatementOp makeAddMatchStatementOp(final String className, final MatchStatement matchStatement) {
        return new AddMatchStatementOp(className, matchStatement);
    }

    public InsertMatchStatementOp makeInsertMatchStatementOp(final String className, final int index, final MatchStatement matchStatement){
        return new InsertMatchStatementOp(className, index, matchStatement);
    }

    /**
     * Moves an existing statement inside the named class to `targetIndex`; the statement object
     * identifies which one to move.
     */
    public MoveMatchStatementOp makeMoveMatchStatementOp(final String className, final int targetIndex, final MatchStatement matchStatement) {
        return new MoveMatchStatementOp(className, targetIndex, matchStatement);
    }

    public RemoveMatchStatementOp makeRemoveMatchStatementOp(final String className, final MatchStatement matchStatement) {
        return new RemoveMatchStatementOp(className, matchStatement);
    }

    /**
     * Marking, queueing and the per-mapping change operations below all attach a feature to one
     * policy/class pair identified by a `Mapping`.
     */
    public AddMarkingOp makeAddMarkingOp(final Mapping mapping, final Marking marking) {
        return new AddMarkingOp(mapping, marking);
    }

    public AddMarkingOp makeAddMarkingOp(final String policyName, final String className, final Marking marking) {
        return new AddMarkingOp(new Mapping(policyName, className), marking);
    }

    public RemoveMarkingOp makeRemoveMarkingOp(final Mapping mapping, final Marking marking) {
        return new RemoveMarkingOp(mapping, marking);
    }

    public RemoveMarkingOp makeRemoveMarkingOp(final String policyName, final String className, final Marking marking) {
        return new RemoveMarkingOp(new Mapping(policyName, className), marking);
    }

    /**
     * Queueing has only the `Mapping` form; there is no policy/class-name overload as there is for
     * marking.
     */
    public AddQueueingOp makeAddQueueingOp(final Mapping mapping, final Queueing queueing) {
        return new AddQueueingOp(mapping, queueing);
    }

    public RemoveQueueingOp makeRemoveQueueingOp(final Mapping mapping, final Queueing queueing) {
        return new RemoveQueueingOp(mapping, queueing);
    }

    /**
     * Policing, shaping, drop, flow monitor, header compression and random detect use change
     * operations rather than add/remove pairs, so one method covers setting each of them.
     */
    public ChangePolicingOp makeChangePolicingOp(final Mapping mapping, final Policing policing) {
        return new ChangePolicingOp(mapping, policing);
    }

    public ChangePolicingOp makeChangePolicingOp(final String policyName, final String className, final Policing policing) {
        return new ChangePolicingOp(new Mapping(policyName, className), policing);
    }

    public ChangeShapingOp makeChangeShapingOp(final Mapping mapping, final Shaping shaping) {
        return new ChangeShapingOp(mapping, shaping);
    }

    public ChangeShapingOp makeChangeShapingOp(final String policyName, final String className, final Shaping shaping) {
        return new ChangeShapingOp(new Mapping(policyName, className), shaping);
    }

    public ChangeDropOp makeChangeDropOp(final Mapping mapping, final Drop drop) {
        return new ChangeDropOp(mapping, drop);
    }

    public ChangeDropOp makeChangeDropOp(final String policyName, final String className, final Drop drop) {
        return new ChangeDropOp(new Mapping(policyName, className), drop);
    }

    /**
     * The flow monitor is referred to by a string here, not by a `FlowMonitor` entity as in the
     * flow-monitor methods near the end.
     */
    public ChangePolicymapClassFlowMonitorOp makeChangePolicymapClassFlowMonitorOp(final Mapping mapping, final String flowMonitor) {
        return new ChangePolicymapClassFlowMonitorOp(mapping, flowMonitor);
    }

    public ChangePolicymapClassFlowMonitorOp makeChangePolicymapClassFlowMonitorOp(final String policyName, final String className, final String flowMonitor) {
        return new ChangePolicymapClassFlowMonitorOp(new Mapping(policyName, className), flowMonitor);
    }

    public ChangeCompressionHeaderIpOp makeChangeCompressionHeaderIpOp(final Mapping mapping, final CompressionHeaderIp compressionHeaderIp) {
        return new ChangeCompressionHeaderIpOp(mapping, compressionHeaderIp);
    }

    public ChangeCompressionHeaderIpOp makeChangeCompressionHeaderIpOp(final String policyName, final String className, final CompressionHeaderIp compressionHeaderIp) {
        return new ChangeCompressionHeaderIpOp(new Mapping(policyName, className), compressionHeaderIp);
    }

    public ChangeRandomDetectOp makeChangeRandomDetectOp(final Mapping mapping, final RandomDetect randomDetect) {
        return new ChangeRandomDetectOp(mapping, randomDetect);
    }

    public ChangeRandomDetectOp makeChangeRandomDetectOp(final String policyName, final String className, final RandomDetect randomDetect) {
        return new ChangeRandomDetectOp(new Mapping(policyName, className), randomDetect);
    }

    /**
     * Attaches an unmodelled feature to a mapping, so configuration the model cannot parse still
     * belongs to the right policy/class pair.
     */
    public AddUnknownFeatureOp makeAddUnknownFeatureOp(final Mapping mapping, final UnknownFeature unknownFeature) {
        return new AddUnknownFeatureOp(mapping, unknownFeature);
    }
    
    public AddUnknownFeatureOp makeAddUnknownFeatureOp(final String policyName, final String className, final UnknownFeature unknownFeature) {
        return new AddUnknownFeatureOp(new Mapping(policyName, className), unknownFeature);
    }

    public RemoveUnknownFeatureOp makeRemoveUnknownFeatureOp(final Mapping mapping, final UnknownFeature unknownFeature) {
        return new RemoveUnknownFeatureOp(mapping, unknownFeature);
    }

    public RemoveUnknownFeatureOp makeRemoveUnknownFeatureOp(final String policyName, final String className, final UnknownFeature unknownFeature) {
        return new RemoveUnknownFeatureOp(new Mapping(policyName, className), unknownFeature);
    }

    /**
     * A NetFlow export destination is an IPv4 address plus a port; remove takes both values as
     * well, so a destination is matched by the pair, not by the address alone.
     */
    public AddNetFlowExportDestinationOp makeAddNetFlowExportDestinationOp(final Ipv4Address exportDestinationAddress, int port) {
        return new AddNetFlowExportDestinationOp(exportDestinationAddress, port);
    }

    public RemoveNetFlowExportDestinationOp makeRemoveNetFlowExportDestinationOp(final Ipv4Address exportDestinationAddress, int port) {
        return new RemoveNetFlowExportDestinationOp(exportDestinationAddress, port);
    }

    /**
     * Egress, ingress and route-cache flow interfaces are each added and removed by interface name
     * only.
     */
    public AddNetFlowEgressInterfaceOp makeAddNetFlowEgressInterfaceOp(final String interfaceName) {
        return new AddNetFlowEgressInterfaceOp(interfaceName);
    }

    public RemoveNetFlowEgressInterfaceOp makeRemoveNetFlowEgressInterfaceOp(final String interfaceName) {
        return new RemoveNetFlowEgressInterfaceOp(interfaceName);
    }

    public AddNetFlowIngressInterfaceOp makeAddNetFlowIngressInterfaceOp(final String interfaceName) {
        return new AddNetFlowIngressInterfaceOp(interfaceName);
    }

    public RemoveNetFlowIngressInterfaceOp makeRemoveNetFlowIngressInterfaceOp(final String interfaceName) {
        return new RemoveNetFlowIngressInterfaceOp(interfaceName);
    }

    public AddRouteCacheFlowInterfaceOp makeAddRouteCacheFlowInterfaceOp(final String interfaceName) {
        return new AddRouteCacheFlowInterfaceOp(interfaceName);
    }

    /**
     * The method name lacks the "Op" suffix used elsewhere, but it returns an
     * `AddMediatraceInitiatorOp` wrapping the given initiator.
     */
    public AddMediatraceInitiatorOp makeAddMediatraceInitiator(final MediatraceInitiator mediatraceInitiator) {
        return new AddMediatraceInitiatorOp(mediatraceInitiator);
    }

    /**
     * Takes no argument and always passes `true`, so this factory can only build a responder
     * operation with that flag set.
     */
    public AddMediatraceResponderOp makeAddMediatraceResponder() {
        return new AddMediatraceResponderOp(true);
    }

    public RemoveRouteCacheFlowInterfaceOp makeRemoveRouteCacheFlowInterfaceOp(final String interfaceName) {
        return new RemoveRouteCacheFlowInterfaceOp(interfaceName);
    }

    /**
     * The export version is a primitive int, so a value must always be given; it is not checked
     * here.
     */
    public ChangeNetFlowExportVersionOp makeChangeNetFlowExportVersionOp(final int netFlowExportVersion) {
        return new ChangeNetFlowExportVersionOp(netFlowExportVersion);
    }

    public AddFlowTopTalkersOp makeAddFlowTopTalkersOp(final IpFlowTopTalkers ipFlowTopTalkers) {
        return new AddFlowTopTalkersOp(ipFlowTopTalkers);
    }

    public AddFlowTopTalkersMatchOp makeAddFlowTopTalkersMatchOp(final FlowTopTalkersMatch match) {
        return new AddFlowTopTalkersMatchOp(match);
    }

    /**
     * Takes no argument, so the operation it builds is not tied to a particular top-talkers
     * setting.
     */
    public RemoveFlowTopTalkersOp makeRemoveFlowTopTalkersOp() {
        return new RemoveFlowTopTalkersOp();
    }

    /**
     * Removes a top-talkers match by its type alone, whereas the add, move and insert methods take
     * the whole `FlowTopTalkersMatch`.
     */
    public RemoveFlowTopTalkersMatchOp makeRemoveFlowTopTalkersMatchOp(final FlowTopTalkersMatch.Type matchType) {
        return new RemoveFlowTopTalkersMatchOp(matchType);
    }

    /**
     * Move and insert both take an index followed by the match; move relocates an existing match,
     * insert places a new one.
     */
    public MoveFlowTopTalkersMatchOp makeMoveFlowTopTalkersMatchOp(int targetIndex, FlowTopTalkersMatch match) {
        return new MoveFlowTopTalkersMatchOp(targetIndex, match);
    }

    public InsertFlowTopTalkersMatchOp makeInsertFlowTopTalkersMatchOp(int index, FlowTopTalkersMatch match) {
        return new InsertFlowTopTalkersMatchOp(index, match);
    }

    public AddRouteMapEntryOp makeAddRouteMapEntryOp(RouteMapEntry entry) {
        return new AddRouteMapEntryOp(entry);
    }

    /**
     * Route-map matches and sets are addressed by route-map name and sequence number, so a caller
     * can target one entry without the full `RouteMapEntry`.
     */
    public AddRouteMapMatchOp makeAddRouteMapMatchOp(String name, int sequence, RouteMapMatch match) {
        return new AddRouteMapMatchOp(name, sequence, match);
    }

    public AddRouteMapSetOp makeAddRouteMapSetOp(String name, int sequence, RouteMapSet set) {
        return new AddRouteMapSetOp(name, sequence, set);
    }

    /**
     * Attaches a named route map to an interface; removal below needs only the interface name.
     */
    public AddRouteMapInstanceOp makeAddRouteMapInstanceOp(String interfaceName, String routeMapName) {
        return new AddRouteMapInstanceOp(interfaceName, routeMapName);
    }

    /**
     * Takes a boxed `Integer`, so a null value is accepted here and handed to the operation
     * unchanged, unlike the primitive int used by the MLS aging methods.
     */
    public AddNetflowCacheTimeoutActiveOp makeAddNetflowCacheTimeoutActiveOp(final Integer active){
        return new AddNetflowCacheTimeoutActiveOp(active);
    }

    public AddNetflowCacheTimeoutInactiveOp makeAddNetflowCacheTimeoutInactiveOp(final Integer inactive){
        return new AddNetflowCacheTimeoutInactiveOp(inactive);
    }

    /**
     * Builds an `AddNetflowExportSourceOp`; note the lower-case "flow" in the class name compared
     * with the method name.
     */
    public AddNetflowExportSourceOp makeAddNetFlowExportSourceOp(final String interfaceName) {
        return new AddNetflowExportSourceOp(interfaceName);
    }

    /**
     * The method is named `makeAddNetFlowMlsOp`, but it builds an `AddMlsNetflowOp` with no
     * arguments.
     */
    public AddMlsNetflowOp makeAddNetFlowMlsOp() {
        return new AddMlsNetflowOp();
    }

    /**
     * The version is a boxed `Integer`, so null can pass through here just as with the cache
     * timeout methods.
     */
    public AddMlsNdeSenderVersionOp makeAddMlsNdeSenderVersionOp(final Integer version) {
        return new AddMlsNdeSenderVersionOp(version);
    }

    /**
     * The long and normal aging values are primitive ints, so each call must supply a number.
     */
    public AddMlsAgingLongOp makeAddMlsAgingLongOp(final int agingLong) {
        return new AddMlsAgingLongOp(agingLong);
    }

    public AddMlsAgingNormalOp makeAddMlsAgingNormalOp(final int agingNormal) {
        return new AddMlsAgingNormalOp(agingNormal);
    }

    public AddMlsFlowIpInterfaceFullOp makeAddMlsFlowIpInterfaceFullOp() {
        return new AddMlsFlowIpInterfaceFullOp();
    }

    public AddMlsNdeInterfaceOp makeAddMlsNdeInterfaceOp() {
        return new AddMlsNdeInterfaceOp();
    }

    /**
     * Removes a route-map entry given the entry object, whereas `makeRemoveRouteMapOp` removes a
     * whole route map by its name.
     */
    public RemoveRouteMapEntryOp makeRemoveRouteMapEntryOp(RouteMapEntry entry) {
        return new RemoveRouteMapEntryOp(entry);
    }

    public RemoveRouteMapMatchOp makeRemoveRouteMapMatchOp(String name, int sequence, RouteMapMatch match) {
        return new RemoveRouteMapMatchOp(name, sequence, match);
    }

    public RemoveRouteMapSetOp makeRemoveRouteMapSetOp(String name, int sequence, RouteMapSet set) {
        return new RemoveRouteMapSetOp(name, sequence, set);
    }

    public RemoveRouteMapInstanceOp makeRemoveRouteMapInstanceOp(String interfaceName) {
        return new RemoveRouteMapInstanceOp(interfaceName);
    }

    public ReplaceRouteMapEntryOp makeReplaceRouteMapEntryOp(RouteMapEntry entry) {
        return new ReplaceRouteMapEntryOp(entry);
    }

    /**
     * The boolean is passed through, so the same method builds both the enabling and the disabling
     * change.
     */
    public SetIpClasslessOp makeSetIpClasslessOp(boolean isIpClassless) {
        return new SetIpClasslessOp(isIpClassless);
    }

    public RemoveRouteMapOp makeRemoveRouteMapOp(String routeMapName) {
        return new RemoveRouteMapOp(routeMapName);
    }

    /**
     * VRFs can be added, replaced and associated with an interface here; there is no VRF removal
     * method in this factory.
     */
    public AddVrfOp makeAddVrfOp(Vrf vrf) {
        return new AddVrfOp(vrf);
    }

    public ReplaceVrfOp makeReplaceVrfOp(Vrf vrf) {
        return new ReplaceVrfOp(vrf);
    }

    /**
     * Interface name comes first, then VRF name; swapping them links the wrong objects.
     */
    public AddVrfAssociationOp makeAddVrfAssociationOp(String interfaceName, String vrfName) {
        return new AddVrfAssociationOp(interfaceName, vrfName);
    }

    /**
     * Varargs form of grouping: any number of already-built operations, including none, are handed
     * to `CompoundChangeOp` in the order given.
     */
    public CompoundChangeOp makeCompoundOp(ChangeOp... changeOps) {
        return new CompoundChangeOp(changeOps);
    }

    /**
     * List form for callers that build the operations up in a collection; it passes the list to
     * the same kind of compound operation as the varargs form.
     */
    public CompoundChangeOp makeCompoundOp(List<ChangeOp> changeOps) {
        return new CompoundChangeOp(changeOps);
    }

    /**
     * DBL entries are both added and removed by passing the `Dbl` object.
     */
    public AddDblOp makeAddDblOp(Dbl dbl) {
        return new AddDblOp(dbl);
    }

    public RemoveDblOp makeRemoveDblOp(Dbl dbl) {
        return new RemoveDblOp(dbl);
    }

    /**
     * A single "AddEdit" operation covers both creating and updating a flow exporter; removal
     * takes the exporter object as well.
     */
    public AddEditFlowExporterOp makeAddEditFlowExporterOp(FlowExporter flowExporter) {
        return new AddEditFlowExporterOp(flowExporter);
    }

    public RemoveFlowExporterOp makeRemoveFlowExporterOp(FlowExporter flowExporter) {
        return new RemoveFlowExporterOp(flowExporter);
    }

    /**
     * Flow record configs follow the same add-or-edit and remove pairing as exporters and
     * monitors.
     */
    public AddEditFlowRecordConfigOp makeAddEditFlowRecordConfigOp(FlowRecordConfig flowRecordConfig) {
        return new AddEditFlowRecordConfigOp(flowRecordConfig);
    }

    public RemoveFlowRecordConfigOp makeRemoveFlowRecordConfigOp(FlowRecordConfig flowRecordConfig) {
        return new RemoveFlowRecordConfigOp(flowRecordConfig);
    }

    public AddEditFlowMonitorOp makeAddEditFlowMonitorOp(FlowMonitor flowMonitor) {
        return new AddEditFlowMonitorOp(flowMonitor);
    }

    public RemoveFlowMonitorOp makeRemoveFlowMonitorOp(FlowMonitor flowMonitor) {
        return new RemoveFlowMonitorOp(flowMonitor);
    }

    /**
     * Add-or-edit takes the IWAN domain entity, while removal below takes no argument.
     */
    public AddEditIwanDomainEntityOp makeAddEditIwanDomainEntityOp(IwanDomainEntity iwanDomainEntity){
        return new AddEditIwanDomainEntityOp(iwanDomainEntity);
    }

    public RemoveIwanDomainEntityOp makeRemoveIwanDomainEntityOp(){
        return new RemoveIwanDomainEntityOp();
    }

    /**
     * Unlike the other methods, this one reads from its argument: it calls `flowMonitor.getName()`
     * and passes only that name onward, so a null `flowMonitor` throws `NullPointerException`
     * here, before the operation is built.
     */
    public RemoveIpFlowMonitorInterfaceOp makeRemoveIpFlowMonitorInterfaceOp(FlowMonitor flowMonitor, String interfaceName, InterfaceDirection direction) {
        return new RemoveIpFlowMonitorInterfaceOp(flowMonitor.getName(), interfaceName, direction);
    }

}
