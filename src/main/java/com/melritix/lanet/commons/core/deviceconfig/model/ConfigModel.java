package com.melritix.lanet.commons.core.deviceconfig.model;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.collection.RangeSet;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.ImmutableTriple;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Acl;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AclCommand;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Cef;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DeviceCapabilities;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FlowCache;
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
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MatchStatement;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MediatraceInitiator;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MlsQos;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MlsQosTrust;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.NbarProtocol;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.NetflowMLS;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ObjectGroup;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Policy;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PppMultilink;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RmonAlarm;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RmonEvent;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapEntry;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapSet;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ServicePort;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.SnmpServerIfIndex;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.SwitchportConfig;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.TimeRangeDefinition;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Vrf;
import com.melritix.lanet.commons.domain.device.IosVersion;

import java.io.Serializable;

/**
 * Immutable snapshot of a parsed device configuration. Every final field is set exactly once by
 * one of the two constructors, and the collections are immutable types, so the model can be shared
 * once built. It is Serializable, so any field added here must itself be serializable or marked
 * transient.
 */
public class ConfigModel implements Serializable {

  /**
   * Empty subclasses give each kind of id its own type, so a PolicyId cannot be used as a key in a
   * ClassId map without a compile error. Being static, they hold no reference to an enclosing
   * ConfigModel, so serializing a key does not pull the whole model along.
   */
  private static class ClassId extends Id {}

  private static class PolicyId extends Id {}

  private static class RouteMapEntryId extends Id {}

  private static final String LOCAL_INTERFACE = "local";

  private final DeviceCapabilities deviceCapabilities;

  private final Cef cef;

  private final MlsQos mlsQos;

  private final SnmpServerIfIndex snmpServerIfIndex;

  private final IosVersion iosVersion;

  private final String trapSource;

  private final boolean isIpClassless;

  private final ImmutableMap<String, NbarProtocol> nbarProtocolMap;

  private final ImmutableMap<String, Acl> aclMap;

  private final ImmutableMap<String, IpSla> ipSlaMap;

  private final ImmutableMap<String, IpSlaScheduleEntity> ipSlaScheduleMap;

  private final ImmutableMap<String, IpSlaGroupSchedule> ipSlaGroupMap;

  private final boolean isIpSlaResponder;

  private final ImmutableMap<String, TimeRangeDefinition> timeRangeDefinitionMap;

  private final ImmutableMap<String, ImmutableList<AclCommand>> aclCommandsMap;

  private final ImmutableMap<String, ObjectGroup> objectGroupMap;

  private final ImmutableMap<Integer, RmonAlarm> rmonAlarmMap;

  private final ImmutableMap<Integer, RmonEvent> rmonEventMap;

  private final ImmutableMap<String, FrameRelayMapClass> frameRelayMapClassMap;

  private final ImmutableMap<String, Interface> interfaceMap;

  private final ImmutableSet<InterfaceRelation> interfaceRelationSet;

  private final ImmutableList<String> nbarInterfaces;

  private final ImmutableMap<String, PppMultilink> pppMultilinkMap;

  private final ImmutableMap<String, MlsQosTrust> mlsQosTrustMap;

  private final ImmutableMap<String, FrameRelay> frameRelayMap;

  private final ImmutableMap<String, ImmutableList<String>> nhrpInterfaceGroups;

  private final ImmutableMap<String, ImmutableList<String>> perPortVlanRanges;

  private final ImmutableMap<String, SwitchportConfig> switchportMap;

  /**
   * Class lookups go name to ClassId to Class, with classIdNameMap as the reverse direction.
   * Neither constructor checks that the two directions agree, so whoever builds them must keep
   * them consistent.
   */
  private final ImmutableMap<String, ClassId> classNameIdMap;

  private final ImmutableMap<ClassId, String> classIdNameMap;

  private final ImmutableMap<ClassId, com.melritix.lanet.commons.core.deviceconfig.model.entity.Class> classMap;

  /**
   * Policies use the same pattern as classes: name to PolicyId, the reverse map, then PolicyId to
   * Policy.
   */
  private final ImmutableMap<String, PolicyId> policyNameIdMap;

  private final ImmutableMap<PolicyId, String> policyIdNameMap;

  private final ImmutableMap<PolicyId, Policy> policyMap;

  private final ImmutableMap<InterfaceServicePort, String> serviceAclMap;

  private final ImmutableMap<ServicePort, PolicyId> servicePolicyMap;

  /**
   * Keyed by a (PolicyId, ClassId) pair, so each policy and class combination has at most one
   * MappingDetail.
   */
  private final ImmutableMap<ImmutablePair<PolicyId, ClassId>, MappingDetail> mappingMap;

  private final ImmutableMap<PolicyId, ImmutableList<ClassId>> policyToClassListMap;

  /**
   * Each entry holds a PolicyId, a ClassId, and a second PolicyId. Because this is a set, adding
   * the same triple twice leaves a single entry.
   */
  private final ImmutableSet<ImmutableTriple<PolicyId, ClassId, PolicyId>> nestingSet;

  private final ImmutableMap<ClassId, ImmutableList<MatchStatement>> matchStatementMap;

  private final ImmutableList<ImmutablePair<Ipv4Address, Integer>> netFlowExportDestinations;

  private final ImmutableList<String> netFlowIngressInterfaces;

  private final ImmutableList<String> netFlowEgressInterfaces;

  private final ImmutableList<String> netFlowRouteCacheFlowInterfaces;

  private final Integer netFlowExportVersion;

  private final IpFlowTopTalkers ipFlowTopTalkers;

  private final ImmutableList<FlowTopTalkersMatch> flowTopTalkersMatches;

  private final String netflowExportSourceInterface;

  private final FlowCache flowCache;

  private final NetflowMLS netflowMls;

  private final boolean isMediatraceResponder;

  private final MediatraceInitiator mediatraceInitiator;

  private final ImmutableMap<String, FlowExporter> flowExportersMap;

  private final ImmutableMap<String, FlowRecordConfig> flowRecordConfigsMap;

  private final ImmutableMap<String, FlowMonitor> flowMonitorsMap;

  private final IwanDomainEntity iwanDomainEntity;

  /**
   * Route map entries are addressed two ways. One uses a RouteMapEntryId. The other uses a
   * (String, Integer) pair, the same pair type used as the key of routeMapMatchMap and
   * routeMapSetMap. The two maps here translate between them.
   */
  private final ImmutableMap<RouteMapEntryId, ImmutablePair<String, Integer>> routeMapEntryIdNameMap;

  private final ImmutableMap<ImmutablePair<String, Integer>, RouteMapEntryId> routeMapEntryNameIdMap;

  private final ImmutableMap<RouteMapEntryId, RouteMapEntry> routeMapEntryMap;

  private final ImmutableMap<ImmutablePair<String, Integer>, ImmutableSet<RouteMapMatch>> routeMapMatchMap;

  private final ImmutableMap<ImmutablePair<String, Integer>, ImmutableSet<RouteMapSet>> routeMapSetMap;

  private final ImmutableMap<String, String> routeMapInstanceMap;

  private final ImmutableMap<String, Vrf> vrfMap;

  private final ImmutableMap<String, String> vrfAssociationMap;

  /**
   * The fields from here down are not final and neither constructor sets them, so they stay null
   * until assigned elsewhere. Code reading them must not assume they are populated.
   */
  private RangeSet<Integer> nbarProtocolUsedTcpPorts;

  private RangeSet<Integer> nbarProtocolUsedUdpPorts;

  private RangeSet<Integer> predefinedNbarProtocolOriginalTcpPorts;

  private RangeSet<Integer> predefinedNbarProtocolOriginalUdpPorts;

  private ImmutableSet<Policy> policySet;

  private ImmutableSet<com.melritix.lanet.commons.core.deviceconfig.model.entity.Class> classSet;

  private ImmutableSet<RouteMapEntry> routeMapEntrySet;

  private ImmutableMap<ServicePort, String> servicePolicyMapUsingNames;

  private ImmutableMap<ImmutablePair<String, String>, MappingDetail> mappingMapUsingNames;

  private ImmutableMap<String, ImmutableList<String>> policyToClassListMapUsingNames;

  private ImmutableSet<ImmutableTriple<String, String, String>> nestingSetUsingNames;

  private ImmutableMap<String, ImmutableList<MatchStatement>> matchStatementMapUsingNames;

  /**
   * Creates an empty model. Optional scalar entities are null and every collection is empty rather
   * than null, so callers can iterate without null checks. Only flowCache and netflowMls are given
   * real objects.
   */
  public ConfigModel() {
    this.deviceCapabilities = null;
    this.cef = null;
    this.mlsQos = null;
    this.snmpServerIfIndex = null;
    this.iosVersion = null;
    this.trapSource = null;
    // This flag defaults to true, while isIpSlaResponder and isMediatraceResponder default to
    // false.
    this.isIpClassless = true;

    // Using empty collections keeps the rule that collection fields are never null in a
    // default-constructed model.
    this.nbarProtocolMap = CollectionUtils.emptyImmutableMap();
    this.ipSlaMap = CollectionUtils.emptyImmutableMap();
    this.ipSlaGroupMap = CollectionUtils.emptyImmutableMap();
    this.ipSlaScheduleMap = CollectionUtils.emptyImmutableMap();
    this.isIpSlaResponder = false;
    this.objectGroupMap = CollectionUtils.emptyImmutableMap();
    this.timeRangeDefinitionMap = CollectionUtils.emptyImmutableMap();
    this.aclMap = CollectionUtils.emptyImmutableMap();
    this.aclCommandsMap = CollectionUtils.emptyImmutableMap();
    this.rmonAlarmMap = CollectionUtils.emptyImmutableMap();
    this.rmonEventMap = CollectionUtils.emptyImmutableMap();
    this.frameRelayMapClassMap = CollectionUtils.emptyImmutableMap();
    this.interfaceMap = CollectionUtils.emptyImmutableMap();
    this.interfaceRelationSet = CollectionUtils.emptyImmutableSet();
    this.nbarInterfaces = CollectionUtils.emptyImmutableList();
    this.pppMultilinkMap = CollectionUtils.emptyImmutableMap();
    this.mlsQosTrustMap = CollectionUtils.emptyImmutableMap();
    this.frameRelayMap = CollectionUtils.emptyImmutableMap();
    this.nhrpInterfaceGroups = CollectionUtils.emptyImmutableMap();
    this.perPortVlanRanges = CollectionUtils.emptyImmutableMap();
    this.switchportMap = CollectionUtils.emptyImmutableMap();
    this.classIdNameMap = CollectionUtils.emptyImmutableMap();
    this.classNameIdMap = CollectionUtils.emptyImmutableMap();
    this.classMap = CollectionUtils.emptyImmutableMap();
    this.policyIdNameMap = CollectionUtils.emptyImmutableMap();
    this.policyNameIdMap = CollectionUtils.emptyImmutableMap();
    this.policyMap = CollectionUtils.emptyImmutableMap();
    this.serviceAclMap = CollectionUtils.emptyImmutableMap();
    this.servicePolicyMap = CollectionUtils.emptyImmutableMap();
    this.mappingMap = CollectionUtils.emptyImmutableMap();
    this.policyToClassListMap = CollectionUtils.emptyImmutableMap();
    this.nestingSet = CollectionUtils.emptyImmutableSet();
    this.matchStatementMap = CollectionUtils.emptyImmutableMap();
    this.netFlowExportDestinations = CollectionUtils.emptyImmutableList();
    this.netFlowEgressInterfaces = CollectionUtils.emptyImmutableList();
    this.netFlowIngressInterfaces = CollectionUtils.emptyImmutableList();
    this.netFlowRouteCacheFlowInterfaces = CollectionUtils.emptyImmutableList();
    // Unlike the collections, these scalar values are null by default, so readers must handle
    // null.
    this.netFlowExportVersion = null;
    this.ipFlowTopTalkers = null;
    this.flowTopTalkersMatches = CollectionUtils.emptyImmutableList();
    this.netflowExportSourceInterface = null;
    // FlowCache and NetflowMLS get fresh default instances instead of null, so a default model can
    // be dereferenced through them directly.
    this.flowCache = new FlowCache();
    this.netflowMls = new NetflowMLS();
    this.isMediatraceResponder = false;
    this.mediatraceInitiator = null;
    this.flowExportersMap = CollectionUtils.emptyImmutableMap();
    this.flowRecordConfigsMap = CollectionUtils.emptyImmutableMap();
    this.flowMonitorsMap = CollectionUtils.emptyImmutableMap();
    this.iwanDomainEntity = null;
    this.routeMapEntryIdNameMap = CollectionUtils.emptyImmutableMap();
    this.routeMapEntryNameIdMap = CollectionUtils.emptyImmutableMap();
    this.routeMapEntryMap = CollectionUtils.emptyImmutableMap();
    this.routeMapMatchMap = CollectionUtils.emptyImmutableMap();
    this.routeMapSetMap = CollectionUtils.emptyImmutableMap();
    this.routeMapInstanceMap = CollectionUtils.emptyImmutableMap();
    this.vrfMap = CollectionUtils.emptyImmutableMap();
    this.vrfAssociationMap = CollectionUtils.emptyImmutableMap();
  }

  /**
   * Assigns each argument straight to its field, with no null checks and no consistency checks
   * between the paired id and name maps. Parameter order does not follow field order, and many
   * parameters share a type: ImmutableList<String>, ImmutableMap<String, ...>, and the id maps.
   * Swapping two arguments of the same type still compiles but silently puts data in the wrong
   * field, so match names carefully when calling this.
   */
  private ConfigModel(final DeviceCapabilities deviceCapabilities, final Cef cef,
                      final SnmpServerIfIndex snmpServerIfIndex, final IosVersion iosVersion,
                      final String trapSource, final Boolean isClassless,
                      final ImmutableMap<String, NbarProtocol> nbarProtocolMap,
                      final ImmutableMap<String, IpSla> ipSlaMap,
                      final ImmutableMap<String, IpSlaGroupSchedule> ipSlaGroupMap,
                      final ImmutableMap<String, IpSlaScheduleEntity> ipSlaScheduleMap,
                      final Boolean isIpSlaResponder,
                      final ImmutableMap<String, TimeRangeDefinition> timeRangeDefinitionMap,
                      final ImmutableMap<String, Acl> aclMap,
                      final ImmutableMap<String, ImmutableList<AclCommand>> aclCommandsMap,
                      final ImmutableMap<Integer, RmonAlarm> rmonAlarmMap,
                      final ImmutableMap<Integer, RmonEvent> rmonEventMap,
                      final ImmutableMap<String, FrameRelayMapClass> frameRelayMapClassMap,
                      final ImmutableMap<String, Interface> interfaceMap,
                      final ImmutableSet<InterfaceRelation> interfaceRelationSet,
                      final ImmutableList<String> nbarInterfaces,
                      final ImmutableMap<String, PppMultilink> pppMultilinkMap,
                      final ImmutableMap<String, FrameRelay> frameRelayMap,
                      final ImmutableMap<String, ImmutableList<String>> nhrpInterfaceGroups,
                      final ImmutableMap<String, ImmutableList<String>> perPortVlanRanges,
                      final ImmutableMap<String, SwitchportConfig> switchportMap,
                      final ImmutableMap<String, ClassId> classNameIdMap,
                      final ImmutableMap<ClassId, String> classIdNameMap,
                      final ImmutableMap<ClassId, com.melritix.lanet.commons.core.deviceconfig.model.entity.Class> classMap,
                      final ImmutableMap<String, PolicyId> policyNameIdMap,
                      final ImmutableMap<PolicyId, String> policyIdNameMap,
                      final ImmutableMap<PolicyId, Policy> policyMap,
                      final ImmutableMap<InterfaceServicePort, String> serviceAclMap,
                      final ImmutableMap<ServicePort, PolicyId> servicePolicyMap,
                      final ImmutableMap<ImmutablePair<PolicyId, ClassId>, MappingDetail> mappingMap,
                      final ImmutableMap<PolicyId, ImmutableList<ClassId>> policyToClassListMap,
                      final ImmutableSet<ImmutableTriple<PolicyId, ClassId, PolicyId>> nestingSet,
                      final ImmutableMap<ClassId, ImmutableList<MatchStatement>> matchStatementMap,
                      final ImmutableList<ImmutablePair<Ipv4Address, Integer>> netFlowExportDestinations,
                      final ImmutableList<String> netFlowEgressInterfaces,
                      final ImmutableList<String> netFlowIngressInterfaces,
                      final ImmutableList<String> netFlowRouteCacheFlowInterfaces,
                      final Integer netFlowExportVersion,
                      final IpFlowTopTalkers ipFlowTopTalkers,
                      final ImmutableList<FlowTopTalkersMatch> flowTopTalkersMatches,
                      final FlowCache flowCache, final NetflowMLS netflowMls, final boolean isMediatraceResponder,
                      final MediatraceInitiator mediatraceInitiator,
                      final IwanDomainEntity iwanDomainBREntity,
                      final ImmutableMap<RouteMapEntryId, ImmutablePair<String, Integer>> routeMapEntryIdNameMap,
                      final ImmutableMap<ImmutablePair<String, Integer>, RouteMapEntryId> routeMapEntryNameIdMap,
                      final ImmutableMap<RouteMapEntryId, RouteMapEntry> routeMapEntryMap,
                      final ImmutableMap<ImmutablePair<String, Integer>, ImmutableSet<RouteMapMatch>> routeMapMatchMap,
                      final ImmutableMap<ImmutablePair<String, Integer>, ImmutableSet<RouteMapSet>> routeMapSetMap,
                      final ImmutableMap<String, String> routeMapInstanceMap,
                      final ImmutableMap<String, Vrf> vrfMap,
                      final ImmutableMap<String, String> vrfAssociationMap,
                      final String netflowExportSourceInterface,
                      final MlsQos mlsQos,
                      final ImmutableMap<String, MlsQosTrust> mlsQosTrustMap,
                      final ImmutableMap<String, FlowExporter> flowExportersMap,
                      final ImmutableMap<String, FlowRecordConfig> flowRecordConfigsMap,
                      final ImmutableMap<String, FlowMonitor> flowMonitorsMap,
                      final ImmutableMap<String, ObjectGroup> objectGroupMap) {
    this.deviceCapabilities = deviceCapabilities;
    this.cef = cef;
    this.snmpServerIfIndex = snmpServerIfIndex;
    this.iosVersion = iosVersion;
    this.trapSource = trapSource;
    // isClassless is a Boolean that is unboxed into a primitive field. Passing null throws
    // NullPointerException here.
    this.isIpClassless = isClassless;
    this.nbarProtocolMap = nbarProtocolMap;
    this.ipSlaMap = ipSlaMap;
    this.ipSlaGroupMap = ipSlaGroupMap;
    this.ipSlaScheduleMap = ipSlaScheduleMap;
    // Like isClassless, this Boolean is unboxed, so a null argument throws NullPointerException.
    // isMediatraceResponder is already a primitive and cannot be null.
    this.isIpSlaResponder = isIpSlaResponder;
    this.timeRangeDefinitionMap = timeRangeDefinitionMap;
    this.aclMap = aclMap;
    this.aclCommandsMap = aclCommandsMap;
    this.rmonAlarmMap = rmonAlarmMap;
    this.rmonEventMap = rmonEventMap;
    this.frameRelayMapClassMap = frameRelayMapClassMap;
    this.interfaceMap = interfaceMap;
    this.interfaceRelationSet = interfaceRelationSet;
    this.nbarInterfaces = nbarInterfaces;
    this.pppMultilinkMap = pppMultilinkMap;
    this.mlsQosTrustMap = mlsQosTrustMap;
    this.frameRelayMap = frameRelayMap;
    this.nhrpInterfaceGroups = nhrpInterfaceGroups;
    this.perPortVlanRanges = perPortVlanRanges;
    this.switchportMap = switchportMap;
    this.classNameIdMap = classNameIdMap;
    this.classIdNameMap = classIdNameMap;
    this.classMap = classMap;
    this.policyNameIdMap = policyNameIdMap;
    this.policyIdNameMap = policyIdNameMap;
    this.policyMap = policyMap;
    this.serviceAclMap = serviceAclMap;
    this.servicePolicyMap = servicePolicyMap;
    this.mappingMap = mappingMap;
    this.policyToClassListMap = policyToClassListMap;
    this.nestingSet = nestingSet;
    this.matchStatementMap = matchStatementMap;
    this.netFlowExportDestinations = netFlowExportDestinations;
    // The parameters list egress before ingress, the opposite of the field declarations. Both are
    // ImmutableList<String>, so a mix-up would not be caught at compile time.
    this.netFlowEgressInterfaces = netFlowEgressInterfaces;
    this.netFlowIngressInterfaces = netFlowIngressInterfaces;
    this.netFlowRouteCacheFlowInterfaces = netFlowRouteCacheFlowInterfaces;
    this.netFlowExportVersion = netFlowExportVersion;
    this.ipFlowTopTalkers = ipFlowTopTalkers;
    this.flowTopTalkersMatches = flowTopTalkersMatches;
    this.flowCache = flowCache;
    this.netflowMls = netflowMls;
    this.isMediatraceResponder = isMediatraceResponder;
    this.mediatraceInitiator = mediatraceInitiator;
    this.flowExportersMap = flowExportersMap;
    this.flowRecordConfigsMap = flowRecordConfigsMap;
    this.flowMonitorsMap = flowMonitorsMap;
    // The parameter named iwanDomainBREntity fills the field iwanDomainEntity.
    this.iwanDomainEntity = iwanDomainBREntity;
    this.routeMapEntryIdNameMap = routeMapEntryIdNameMap;
    this.routeMapEntryNameIdMap = routeMapEntryNameIdMap;
    this.routeMapEntryMap = routeMapEntryMap;
    this.routeMapMatchMap = routeMapMatchMap;
    this.routeMapSetMap = routeMapSetMap;
    this.routeMapInstanceMap = routeMapInstanceMap;
    this.vrfMap = vrfMap;
    this.vrfAssociationMap = vrfAssociationMap;
    // netflowExportSourceInterface, mlsQos, and the flow and object group maps come last in the
    // parameter list even though their fields are declared earlier. Every final field must still
    // be assigned exactly once in this constructor, or it will not compile.
    this.netflowExportSourceInterface = netflowExportSourceInterface;
    this.mlsQos = mlsQos;
    this.objectGroupMap = objectGroupMap;
  }
}
