/*
 * Declares the factory that builds each kind of device configuration change as an UpdateCommand,
 * covering NBAR protocols, IP SLA, time ranges, ACLs, QoS policies, classes and mappings, NetFlow
 * and flow monitors, route maps and a few global switches. A factory method only builds and
 * returns a command. The change is applied when the caller invokes execute on that command with a
 * CliMessenger and a CliLogger, and execute may throw the configure, authentication or connection
 * exceptions that UpdateCommand declares. Most changes come as add/remove or set/remove pairs, and
 * the two methods of a pair usually take the same arguments.
 */
package com.melritix.lanet.commons.core.deviceconfig.update;

import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.device.CiscoOsType;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Acl;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AclCommand;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Cef;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Class;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.CompressionHeaderIp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Drop;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FlowExporter;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FlowMonitor;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FlowRecordConfig;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FlowTopTalkersMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpFlowTopTalkers;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSlaGroupSchedule;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSlaScheduleEntity;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IwanDomainEntity;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Marking;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MatchStatement;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MediatraceInitiator;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.NbarProtocolEntry;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Nesting;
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
import com.melritix.lanet.commons.core.deviceconfig.model.entity.SnmpServerIfIndex;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.TimeRangeDefinition;
import com.melritix.lanet.commons.core.qos.policymap.PolicyMapType;
import com.melritix.lanet.commons.domain.MatchInfo;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;

import java.util.List;

/**
 * Implementations decide what CLI text a command produces. The interface fixes only which model
 * values each command receives.
 */
public interface UpdateFactory {
	/**
	 * Add and remove take the same name, description and NbarProtocolEntry, so a caller can build
	 * the removal from the values it used for the addition.
	 */
	UpdateCommand makeAddUserDefinedNbarProtocolCommand(final String name, final String description, final NbarProtocolEntry nbarProtocolEntry);

	UpdateCommand makeRemoveUserDefinedNbarProtocolCommand(final String name, final String description, final NbarProtocolEntry nbarProtocolEntry);

	/**
	 * The mapping pair takes destination ports as a list of integers. Nothing here defines what
	 * happens with an empty list or duplicate ports, so that is left to the implementation.
	 */
	UpdateCommand makeSetNbarProtocolMappingCommand(final String name, final String description, final List<Integer> destinationPortList);

	UpdateCommand makeRemoveNbarProtocolMappingCommand(final String name, final String description, final List<Integer> destinationPortList);

	/**
	 * The revert flag on this method and on the IP SLA methods below is passed to the
	 * implementation unchanged. Its effect is not defined at this level.
	 */
	UpdateCommand makeChangeIsResponderCommand(final boolean newValue, final boolean revert);

	UpdateCommand makeAddIpSlaScheduleCommand(final IpSlaScheduleEntity ipSlaScheduleEntity, final boolean revert);

	/**
	 * Schedule removal is keyed by the SLA name alone. Group-schedule removal differs and takes
	 * the whole IpSlaGroupSchedule.
	 */
	UpdateCommand makeRemoveIpSlaScheduleCommand(final String ipSlaName, final boolean revert);

	UpdateCommand makeAddIpSlaCommand(final IpSla ipSla, final boolean revert);

	UpdateCommand makeAddIpSlaGroupScheduleCommand(final IpSlaGroupSchedule ipSlaGroupSchedule, final boolean revert);

	UpdateCommand makeRemoveIpSlaGroupScheduleCommand(final IpSlaGroupSchedule ipSlaGroupSchedule, final boolean revert);

	UpdateCommand makeRemoveIpSlaCommand(final String ipSlaName, final boolean revert);

	UpdateCommand makeAddOrReplaceTimeRangeCommand(TimeRangeDefinition timeRangeDefinition);

	/**
	 * Whole-ACL add and remove receive both the target Acl and the AclCommand list already
	 * present.
	 */
	UpdateCommand makeAddAclCommand(Acl acl, List<AclCommand> existingAclCommandList);

	/**
	 * Each per-entry method takes a single AclCommand. Only the named variants also take a
	 * lastAddedCommand string.
	 */
	UpdateCommand makeAddNumberedAclCommand(Acl acl, AclCommand sortedAclCommand);

	UpdateCommand makeAddNamedExtendedAclCommand(Acl acl, AclCommand sortedAclCommand, String lastAddedCommand);

	UpdateCommand makeAddNamedStandardAclCommand(Acl acl, AclCommand sortedAclCommand, String lastAddedCommand);

	UpdateCommand makeRemoveAclCommand(Acl acl, List<AclCommand> existingAclCommandList);

	UpdateCommand makeSetPreclassifyCommand(String interfaceName, boolean reverse);

	UpdateCommand makeSetPppMultilinkCommand(String interfaceName, PppMultilink pppMultilink);

	UpdateCommand makeRemovePppMultilinkCommand(String interfaceName, PppMultilink pppMultilink);

	UpdateCommand makeAddPolicyCommand(Policy policy);

	/**
	 * Policy, class and mapping removal take a CiscoOsType, while their add counterparts do not.
	 * At this level, only removal of these entities depends on the OS type.
	 */
	UpdateCommand makeRemovePolicyCommand(Policy policy, CiscoOsType ciscoOsType);

	/**
	 * Rename and description changes address policies and classes by name strings rather than by
	 * entities.
	 */
	UpdateCommand makeRenamePolicyCommand(String oldPolicyName, String newPolicyName);

	UpdateCommand makeSetPolicyDescriptionCommand(String policyName, String description);

	UpdateCommand makeAddClassCommand(Class aClass);

	UpdateCommand makeRemoveClassCommand(Class aClass, CiscoOsType ciscoOsType);

	UpdateCommand makeRenameClassCommand(String oldClassName, String newClassName);

	UpdateCommand makeSetClassDescriptionCommand(String className, String description);

	/**
	 * Class-level edits receive the existing Class together with the new match operator, or the
	 * match statement to add or remove.
	 */
	UpdateCommand makeSetClassMatchOperatorCommand(Class oldClass, MatchInfo matchInfo);

	UpdateCommand makeAddMatchStatementCommand(Class oldClass, final MatchStatement matchStatement);

	UpdateCommand makeRemoveMatchStatementCommand(Class oldClass, final MatchStatement expectedMatchStatement);

	UpdateCommand makeSetFlowTopTalkersCommand(final IpFlowTopTalkers ipFlowTopTalkers);

	/**
	 * Disabling top talkers takes no argument, whereas setting them takes the full
	 * IpFlowTopTalkers value.
	 */
	UpdateCommand makeDisableFlowTopTalkersCommand();

	UpdateCommand makeAddFlowTopTalkersMatchCommand(final FlowTopTalkersMatch match);

	UpdateCommand makeRemoveFlowTopTalkersMatchCommand(final FlowTopTalkersMatch match);

	/**
	 * Adding a nesting needs the PolicyMapType, but removing one takes only the Nesting.
	 */
	UpdateCommand makeAddNestingCommand(Nesting nesting, PolicyMapType policyMapType);

	UpdateCommand makeRemoveNestingCommand(Nesting nesting);

	UpdateCommand makeAddServiceAclCommand(final ServiceAcl serviceAcl);

	UpdateCommand makeRemoveServiceAclCommand(final ServiceAcl serviceAcl);

	/**
	 * Service policy add and remove both need the policy map type and the OS type. Remove receives
	 * the old service policy and the old policy map type.
	 */
	UpdateCommand makeAddServicePolicyCommand(ServicePolicy servicePolicy, PolicyMapType policyMapType, CiscoOsType osType);

	UpdateCommand makeRemoveServicePolicyCommand(ServicePolicy oldServicePolicy, PolicyMapType oldPolicyMapType, CiscoOsType osType);

	/**
	 * The boolean gives the target state for the named interface, so one method serves both
	 * directions.
	 */
	UpdateCommand makeChangeMaceEnabled(String interfaceName, boolean enabled);

	UpdateCommand makeAddMappingCommand(Mapping mapping, Policy policy);

	UpdateCommand makeRemoveMappingCommand(final Mapping mapping, final Policy policy, CiscoOsType ciscoOsType);

	/**
	 * The marking, queueing, policing, shaping, drop, header compression and random-detect methods
	 * all work inside an existing Mapping, which is passed as the first argument each time.
	 */
	UpdateCommand makeAddMarkingCommand(final Mapping mapping, final Marking marking);

	UpdateCommand makeRemoveMarkingCommand(final Mapping mapping, final Marking expectedMarking);

	UpdateCommand makeAddQueueingCommand(final Mapping mapping, final Queueing queueing);

	UpdateCommand makeRemoveQueueingCommand(final Mapping mapping, final Queueing expectedQueueing);

	/**
	 * Policing is the only per-mapping action here whose add and remove both take a CiscoOsType.
	 */
	UpdateCommand makeAddPolicingCommand(final Mapping mapping, final Policing policing, CiscoOsType ciscoOsType);

	UpdateCommand makeRemovePolicingCommand(final Mapping mapping, final Policing expectedPolicing, CiscoOsType ciscoOsType);

	UpdateCommand makeSetShapingCommand(final Mapping mapping, final Shaping shaping);

	UpdateCommand makeRemoveShapingCommand(final Mapping mapping, final Shaping expectedShaping);

	UpdateCommand makeSetDropCommand(final Mapping mapping, final Drop drop);

	UpdateCommand makeRemoveDropCommand(final Mapping mapping, final Drop expectedDrop);

	UpdateCommand makeSetCompressionHeaderIpCommand(Mapping mapping, CompressionHeaderIp compressionHeaderIp);

	UpdateCommand makeRemoveCompressionHeaderIpCommand(Mapping mapping, CompressionHeaderIp compressionHeaderIp);

	UpdateCommand makeSetRandomDetectCommand(Mapping mapping, RandomDetect randomDetect);

	UpdateCommand makeRemoveRandomDetectCommand(Mapping mapping, RandomDetect expectedRandomDetect);

	/**
	 * Takes a plain int for the named interface. The interface sets no range on it.
	 */
	UpdateCommand makeSetMaxReservedBandwidthCommand(String interfaceName, int maxReservedBandwidth);

	UpdateCommand makeAddNbarInterfaceCommand(String interfaceName);

	UpdateCommand makeRemoveNbarInterfaceCommand(String interfaceName);

	/**
	 * Export destinations are identified by IPv4 address and port together, so removal needs both
	 * of the values used when adding.
	 */
	UpdateCommand makeAddNetFlowExportDestinationCommand(Ipv4Address ipv4Address, int port);

	UpdateCommand makeRemoveNetFlowExportDestinationCommand(Ipv4Address ipv4Address, int port);

	/**
	 * Egress and ingress NetFlow have separate add/remove pairs, each keyed only by interface
	 * name.
	 */
	UpdateCommand makeAddNetFlowEgressInterfaceCommand(String interfaceName);

	UpdateCommand makeRemoveNetFlowEgressInterfaceCommand(String interfaceName);

	UpdateCommand makeAddNetFlowIngressInterfaceCommand(String interfaceName);

	UpdateCommand makeRemoveNetFlowIngressInterfaceCommand(String interfaceName);

	UpdateCommand makeAddRouteCacheFlowInterfaceCommand(String interfaceName);

	UpdateCommand makeRemoveRouteCacheFlowInterfacceCommand(String interfaceName);

	UpdateCommand makeChangeNetFlowExportVersionCommand(int version);

	UpdateCommand makeAddMediatraceInitiatorCommand(MediatraceInitiator mediatraceInitiator);

	/**
	 * The responder needs no arguments, while the initiator takes a MediatraceInitiator.
	 */
	UpdateCommand makeAddMediatraceResponderCommand();

	/**
	 * Entries are added and removed as whole RouteMapEntry objects. Match, set and permit changes
	 * address an entry by route map name plus sequence number.
	 */
	UpdateCommand makeAddRouteMapEntryCommand(RouteMapEntry routeMapEntry);

	UpdateCommand makeRemoveRouteMapEntryCommand(RouteMapEntry routeMapEntry);

	UpdateCommand makeAddRouteMapMatchCommand(String routeMapName, int sequenceNumber, RouteMapMatch match);

	UpdateCommand makeRemoveRouteMapMatchCommand(String routeMapName, int sequenceNumber, RouteMapMatch match);

	UpdateCommand makeAddRouteMapSetCommand(String routeMapName, int sequenceNumber, RouteMapSet set);

	UpdateCommand makeRemoveRouteMapSetCommand(String routeMapName, int sequenceNumber, RouteMapSet set);

	/**
	 * Binding a route map to a router instance uses the two names only, and unbinding takes the
	 * same pair.
	 */
	UpdateCommand makeAddRouteMapInstanceCommand(String routeMapName, String routerInstanceName);

	UpdateCommand makeRemoveRouteMapInstanceCommand(String routeMapName, String routerInstanceName);

	UpdateCommand makeSetRouteMapEntryPermitCommand(String routeMapName, int sequenceNumber, boolean permit);

	/**
	 * Cef and SnmpServerIfIndex changes each take a single entity and have no separate remove
	 * method.
	 */
	UpdateCommand makeChangeCefCommand(Cef cef);

	UpdateCommand makeChangeSnmpServerIfIndexCommand(SnmpServerIfIndex snmpServerIfIndex);

	/**
	 * The NetFlow and Mls methods from here through the export source have no remove counterpart
	 * in this interface. Each takes no argument, one int or one interface name.
	 */
	UpdateCommand makeAddNetFlowMlsCommand();

	UpdateCommand makeAddMlsNdeSenderVersionCommands(int ndeSenderVersion);

	UpdateCommand makeAddMlsAgingLongCommands(int longAgingValue);

	UpdateCommand makeAddMlsAgingNormalCommands(int normalAgingValue);

	UpdateCommand makeAddMlsFlowIpInterfaceFullCommands();

	UpdateCommand makeAddMlsNdeInterfaceCommands();

	UpdateCommand makeAddFlowCacheTimeoutActive(int timeoutActiveValue);

	UpdateCommand makeAddFlowCacheTimeoutInactive(int timeoutInactiveValue);

	UpdateCommand makeAddNetFlowExportSource(String interfaceName);

	/**
	 * Dbl is switched per Mapping, with no further parameter.
	 */
	UpdateCommand makeAddDblCommand(Mapping mapping);

	UpdateCommand makeRemoveDblCommand(Mapping mapping);

	UpdateCommand makeAddEditFlowExporterCommand(FlowExporter flowExporter);

	UpdateCommand makeRemoveFlowExporterCommand(FlowExporter flowExporter);

	/**
	 * Adding an IWAN domain takes the full entity, but removal identifies it by name only.
	 */
	UpdateCommand makeAddIwanDomainCommand(IwanDomainEntity iwanDomainEntity);

	UpdateCommand makeRemoveIwanDomainCommand(String iwanDomainName);

	UpdateCommand makeAddEditFlowRecordConfigCommand(FlowRecordConfig flowRecordConfig);

	UpdateCommand makeRemoveFlowRecordConfigCommand(FlowRecordConfig flowRecordConfig);

	/**
	 * Removing a record config from all monitors takes the FlowMonitor list to work through.
	 * Removing a monitor from all interfaces takes only the monitor.
	 */
	UpdateCommand makeRemoveFlowRecordConfigFromAllMonitorsCommand(FlowRecordConfig flowRecordConfig, List<FlowMonitor> flowMonitorList);

	UpdateCommand makeAddEditFlowMonitorCommand(FlowMonitor flowMonitor);

	/**
	 * A flow record or flow exporter is attached by name to a FlowMonitor object.
	 */
	UpdateCommand makeAddFlowRecordToFlowMonitorCommand(String flowRecordName, FlowMonitor flowMonitor);

	UpdateCommand makeAddFlowExporterToFlowMonitorCommand(String flowExporterName, FlowMonitor flowMonitor);

	UpdateCommand makeRemoveFlowMonitorCommand(FlowMonitor flowMonitor);

	UpdateCommand makeRemoveFlowMonitorFromAllInterfacesCommand(FlowMonitor flowMonitor);

	/**
	 * Interface attachment takes the monitor, the interface name and an InterfaceDirection, and
	 * removal takes the same three values.
	 */
	UpdateCommand makeAddIpFlowMonitorToInterfaceCommand(FlowMonitor flowMonitor, String interfaceName, InterfaceDirection interfaceDirection);

	UpdateCommand makeRemoveIpFlowMonitorFromInterfaceCommand(FlowMonitor flowMonitor, String interfaceName, InterfaceDirection interfaceDirection);

	/**
	 * Adding a flow monitor to a policy-map class uses Policy and Class entities, but removal
	 * identifies the policy and class by name strings.
	 */
	UpdateCommand makeAddPolicyMapClassFlowMonitor(Policy policy, Class aClass, String flowMonitorName);

	UpdateCommand makeRemovePolicyMapClassFlowMonitor(String policyName, String className, String flowMonitorName);
}
