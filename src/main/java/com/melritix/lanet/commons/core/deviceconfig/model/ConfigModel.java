package com.melritix.lanet.commons.core.deviceconfig.model;

import com.google.common.collect.Sets;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableCollection;
import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.collection.ImmutableSetBuilder;
import com.melritix.commons.collection.IntRangeSet;
import com.melritix.commons.collection.RangeSet;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.ImmutableTriple;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.lang.AnnotatedBoolean;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.deviceconfig.ex.IncompatibleConfigException;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Acl;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AclCommand;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Cef;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ClassBasedQueueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.CompressionHeaderIp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Dbl;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DeviceCapabilities;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DmvpnServicePort;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Drop;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FlowCache;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FlowExporter;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FlowMonitor;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FlowRecordConfig;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FlowTopTalkersMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FrameRelay;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FrameRelayMapClass;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FrameRelayServicePort;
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
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MlsQos;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MlsQosTrust;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.NbarProtocol;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Nesting;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.NetflowMLS;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.NexusQueueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ObjectGroup;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PerPortVlanRangeServicePort;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Policing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Policy;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PppMultilink;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PriorityQueueing;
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
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.domain.device.IosVersion;
import com.melritix.lanet.commons.domain.qos.IpSlaConstants;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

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

    // Each replaceX method returns a copy of this model with only that one field swapped.
    private ConfigModel replaceDeviceCapabilities(DeviceCapabilities deviceCapabilities) {
        // Each replace method's parameter has the same name as the field it replaces, so the bare
        // name in this argument list reads the parameter and every other bare name reads this
        // instance's field. Renaming the parameter would still compile and would quietly pass the
        // old field value instead.
        return new ConfigModel(
                deviceCapabilities, cef, snmpServerIfIndex,
                iosVersion, trapSource, isIpClassless, nbarProtocolMap, ipSlaMap, ipSlaGroupMap,
                ipSlaScheduleMap, isIpSlaResponder, timeRangeDefinitionMap, aclMap, aclCommandsMap,
                rmonAlarmMap, rmonEventMap, frameRelayMapClassMap, interfaceMap, interfaceRelationSet,
                nbarInterfaces, pppMultilinkMap, frameRelayMap, nhrpInterfaceGroups,
                perPortVlanRanges, switchportMap, classNameIdMap, classIdNameMap, classMap,
                policyNameIdMap, policyIdNameMap, policyMap, serviceAclMap, servicePolicyMap, mappingMap,
                policyToClassListMap, nestingSet, matchStatementMap, netFlowExportDestinations, netFlowEgressInterfaces,
                netFlowIngressInterfaces, netFlowRouteCacheFlowInterfaces, netFlowExportVersion, ipFlowTopTalkers,
                flowTopTalkersMatches, flowCache, netflowMls, isMediatraceResponder,
                mediatraceInitiator, iwanDomainEntity, routeMapEntryIdNameMap,
                routeMapEntryNameIdMap, routeMapEntryMap, routeMapMatchMap, routeMapSetMap,
                routeMapInstanceMap, vrfMap, vrfAssociationMap, netflowExportSourceInterface, this.mlsQos, this.mlsQosTrustMap,
                flowExportersMap, flowRecordConfigsMap, flowMonitorsMap, objectGroupMap);
    }

    /**
     * The returned model differs from this one only in cef. This instance stays usable and
     * unchanged.
     */
    private ConfigModel replaceCef(Cef cef) {
        return new ConfigModel(
                deviceCapabilities, cef, snmpServerIfIndex,
                iosVersion, trapSource, isIpClassless, nbarProtocolMap, ipSlaMap, ipSlaGroupMap,
                ipSlaScheduleMap, isIpSlaResponder, timeRangeDefinitionMap, aclMap, aclCommandsMap,
                rmonAlarmMap, rmonEventMap, frameRelayMapClassMap, interfaceMap, interfaceRelationSet,
                nbarInterfaces, pppMultilinkMap, frameRelayMap, nhrpInterfaceGroups,
                perPortVlanRanges, switchportMap, classNameIdMap, classIdNameMap, classMap,
                policyNameIdMap, policyIdNameMap, policyMap, serviceAclMap, servicePolicyMap, mappingMap,
                policyToClassListMap, nestingSet, matchStatementMap, netFlowExportDestinations, netFlowEgressInterfaces,
                netFlowIngressInterfaces, netFlowRouteCacheFlowInterfaces, netFlowExportVersion, ipFlowTopTalkers,
                flowTopTalkersMatches, flowCache, netflowMls, isMediatraceResponder,
                mediatraceInitiator, iwanDomainEntity, routeMapEntryIdNameMap,
                routeMapEntryNameIdMap, routeMapEntryMap, routeMapMatchMap, routeMapSetMap,
                routeMapInstanceMap, vrfMap, vrfAssociationMap, netflowExportSourceInterface, this.mlsQos, this.mlsQosTrustMap,
                flowExportersMap, flowRecordConfigsMap, flowMonitorsMap, objectGroupMap);
    }

    private ConfigModel replaceSnmpServerIfIndex(SnmpServerIfIndex snmpServerIfIndex) {
        return new ConfigModel(
                deviceCapabilities, cef, snmpServerIfIndex,
                iosVersion, trapSource, isIpClassless, nbarProtocolMap, ipSlaMap, ipSlaGroupMap,
                ipSlaScheduleMap, isIpSlaResponder, timeRangeDefinitionMap, aclMap, aclCommandsMap,
                rmonAlarmMap, rmonEventMap, frameRelayMapClassMap, interfaceMap, interfaceRelationSet,
                nbarInterfaces, pppMultilinkMap, frameRelayMap, nhrpInterfaceGroups,
                perPortVlanRanges, switchportMap, classNameIdMap, classIdNameMap, classMap,
                policyNameIdMap, policyIdNameMap, policyMap, serviceAclMap, servicePolicyMap, mappingMap,
                policyToClassListMap, nestingSet, matchStatementMap, netFlowExportDestinations, netFlowEgressInterfaces,
                netFlowIngressInterfaces, netFlowRouteCacheFlowInterfaces, netFlowExportVersion, ipFlowTopTalkers,
                flowTopTalkersMatches, flowCache, netflowMls, isMediatraceResponder,
                mediatraceInitiator, iwanDomainEntity, routeMapEntryIdNameMap,
                routeMapEntryNameIdMap, routeMapEntryMap, routeMapMatchMap, routeMapSetMap,
                routeMapInstanceMap, vrfMap, vrfAssociationMap, netflowExportSourceInterface, this.mlsQos, this.mlsQosTrustMap,
                flowExportersMap, flowRecordConfigsMap, flowMonitorsMap, objectGroupMap);
    }

    private ConfigModel replaceIosVersion(IosVersion iosVersion) {
        return new ConfigModel(
                deviceCapabilities, cef, snmpServerIfIndex,
                iosVersion, trapSource, isIpClassless, nbarProtocolMap, ipSlaMap, ipSlaGroupMap,
                ipSlaScheduleMap, isIpSlaResponder, timeRangeDefinitionMap, aclMap, aclCommandsMap,
                rmonAlarmMap, rmonEventMap, frameRelayMapClassMap, interfaceMap, interfaceRelationSet,
                nbarInterfaces, pppMultilinkMap, frameRelayMap, nhrpInterfaceGroups,
                perPortVlanRanges, switchportMap, classNameIdMap, classIdNameMap, classMap,
                policyNameIdMap, policyIdNameMap, policyMap, serviceAclMap, servicePolicyMap, mappingMap,
                policyToClassListMap, nestingSet, matchStatementMap, netFlowExportDestinations, netFlowEgressInterfaces,
                netFlowIngressInterfaces, netFlowRouteCacheFlowInterfaces, netFlowExportVersion, ipFlowTopTalkers,
                flowTopTalkersMatches, flowCache, netflowMls, isMediatraceResponder,
                mediatraceInitiator, iwanDomainEntity, routeMapEntryIdNameMap,
                routeMapEntryNameIdMap, routeMapEntryMap, routeMapMatchMap, routeMapSetMap,
                routeMapInstanceMap, vrfMap, vrfAssociationMap, netflowExportSourceInterface, this.mlsQos, this.mlsQosTrustMap,
                flowExportersMap, flowRecordConfigsMap, flowMonitorsMap, objectGroupMap);
    }

    /**
     * trapSource is a plain String, as is netflowExportSourceInterface. Only the trapSource slot
     * changes here, and the interface field is carried over as is.
     */
    private ConfigModel replaceTrapSource(String trapSource) {
        return new ConfigModel(
                deviceCapabilities, cef, snmpServerIfIndex,
                iosVersion, trapSource, isIpClassless, nbarProtocolMap, ipSlaMap, ipSlaGroupMap,
                ipSlaScheduleMap, isIpSlaResponder, timeRangeDefinitionMap, aclMap, aclCommandsMap,
                rmonAlarmMap, rmonEventMap, frameRelayMapClassMap, interfaceMap, interfaceRelationSet,
                nbarInterfaces, pppMultilinkMap, frameRelayMap, nhrpInterfaceGroups,
                perPortVlanRanges, switchportMap, classNameIdMap, classIdNameMap, classMap,
                policyNameIdMap, policyIdNameMap, policyMap, serviceAclMap, servicePolicyMap, mappingMap,
                policyToClassListMap, nestingSet, matchStatementMap, netFlowExportDestinations, netFlowEgressInterfaces,
                netFlowIngressInterfaces, netFlowRouteCacheFlowInterfaces, netFlowExportVersion, ipFlowTopTalkers,
                flowTopTalkersMatches, flowCache, netflowMls, isMediatraceResponder,
                mediatraceInitiator, iwanDomainEntity, routeMapEntryIdNameMap,
                routeMapEntryNameIdMap, routeMapEntryMap, routeMapMatchMap, routeMapSetMap,
                routeMapInstanceMap, vrfMap, vrfAssociationMap, netflowExportSourceInterface, this.mlsQos, this.mlsQosTrustMap,
                flowExportersMap, flowRecordConfigsMap, flowMonitorsMap, objectGroupMap);
    }

    /**
     * Only the boolean flag differs in the result. All collections are carried over from this
     * instance.
     */
    private ConfigModel replaceIsIpClassless(boolean isIpClassless) {
        return new ConfigModel(
                deviceCapabilities, cef, snmpServerIfIndex,
                iosVersion, trapSource, isIpClassless, nbarProtocolMap, ipSlaMap, ipSlaGroupMap,
                ipSlaScheduleMap, isIpSlaResponder, timeRangeDefinitionMap, aclMap, aclCommandsMap,
                rmonAlarmMap, rmonEventMap, frameRelayMapClassMap, interfaceMap, interfaceRelationSet,
                nbarInterfaces, pppMultilinkMap, frameRelayMap, nhrpInterfaceGroups,
                perPortVlanRanges, switchportMap, classNameIdMap, classIdNameMap, classMap,
                policyNameIdMap, policyIdNameMap, policyMap, serviceAclMap, servicePolicyMap, mappingMap,
                policyToClassListMap, nestingSet, matchStatementMap, netFlowExportDestinations, netFlowEgressInterfaces,
                netFlowIngressInterfaces, netFlowRouteCacheFlowInterfaces, netFlowExportVersion, ipFlowTopTalkers,
                flowTopTalkersMatches, flowCache, netflowMls, isMediatraceResponder,
                mediatraceInitiator, iwanDomainEntity, routeMapEntryIdNameMap,
                routeMapEntryNameIdMap, routeMapEntryMap, routeMapMatchMap, routeMapSetMap,
                routeMapInstanceMap, vrfMap, vrfAssociationMap, netflowExportSourceInterface, this.mlsQos, this.mlsQosTrustMap,
                flowExportersMap, flowRecordConfigsMap, flowMonitorsMap, objectGroupMap);
    }

    /**
     * The map passed here becomes the new model's nbarProtocolMap. nbarInterfaces is a separate
     * field and is carried over unchanged.
     */
    private ConfigModel replaceNbarProtocolMap(ImmutableMap<String, NbarProtocol> nbarProtocolMap) {
        return new ConfigModel(
                deviceCapabilities, cef, snmpServerIfIndex,
                iosVersion, trapSource, isIpClassless, nbarProtocolMap, ipSlaMap, ipSlaGroupMap,
                ipSlaScheduleMap, isIpSlaResponder, timeRangeDefinitionMap, aclMap, aclCommandsMap,
                rmonAlarmMap, rmonEventMap, frameRelayMapClassMap, interfaceMap, interfaceRelationSet,
                nbarInterfaces, pppMultilinkMap, frameRelayMap, nhrpInterfaceGroups,
                perPortVlanRanges, switchportMap, classNameIdMap, classIdNameMap, classMap,
                policyNameIdMap, policyIdNameMap, policyMap, serviceAclMap, servicePolicyMap, mappingMap,
                policyToClassListMap, nestingSet, matchStatementMap, netFlowExportDestinations, netFlowEgressInterfaces,
                netFlowIngressInterfaces, netFlowRouteCacheFlowInterfaces, netFlowExportVersion, ipFlowTopTalkers,
                flowTopTalkersMatches, flowCache, netflowMls, isMediatraceResponder,
                mediatraceInitiator, iwanDomainEntity, routeMapEntryIdNameMap,
                routeMapEntryNameIdMap, routeMapEntryMap, routeMapMatchMap, routeMapSetMap,
                routeMapInstanceMap, vrfMap, vrfAssociationMap, netflowExportSourceInterface, this.mlsQos, this.mlsQosTrustMap,
                flowExportersMap, flowRecordConfigsMap, flowMonitorsMap, objectGroupMap);
    }

    /**
     * Only ipSlaMap is replaced. ipSlaScheduleMap and ipSlaGroupMap are carried over unchanged, so
     * schedules or groups keyed by names no longer in the new map still remain in the result.
     */
    private ConfigModel replaceIpSlaMap(ImmutableMap<String, IpSla> ipSlaMap) {
        return new ConfigModel(
                deviceCapabilities, cef, snmpServerIfIndex,
                iosVersion, trapSource, isIpClassless, nbarProtocolMap, ipSlaMap, ipSlaGroupMap,
                ipSlaScheduleMap, isIpSlaResponder, timeRangeDefinitionMap, aclMap, aclCommandsMap,
                rmonAlarmMap, rmonEventMap, frameRelayMapClassMap, interfaceMap, interfaceRelationSet,
                nbarInterfaces, pppMultilinkMap, frameRelayMap, nhrpInterfaceGroups,
                perPortVlanRanges, switchportMap, classNameIdMap, classIdNameMap, classMap,
                policyNameIdMap, policyIdNameMap, policyMap, serviceAclMap, servicePolicyMap, mappingMap,
                policyToClassListMap, nestingSet, matchStatementMap, netFlowExportDestinations, netFlowEgressInterfaces,
                netFlowIngressInterfaces, netFlowRouteCacheFlowInterfaces, netFlowExportVersion, ipFlowTopTalkers,
                flowTopTalkersMatches, flowCache, netflowMls, isMediatraceResponder,
                mediatraceInitiator, iwanDomainEntity, routeMapEntryIdNameMap,
                routeMapEntryNameIdMap, routeMapEntryMap, routeMapMatchMap, routeMapSetMap,
                routeMapInstanceMap, vrfMap, vrfAssociationMap, netflowExportSourceInterface, this.mlsQos, this.mlsQosTrustMap,
                flowExportersMap, flowRecordConfigsMap, flowMonitorsMap, objectGroupMap);
    }
    
    
    /**
     * Returns a new model in which only ipSlaGroupMap differs; every other field is passed on as
     * it is. The parameter shadows the field of the same name, which is what makes the bare name
     * in the argument list pick up the new value.
     */
    private ConfigModel replaceIpSlaGroupMap(ImmutableMap<String, IpSlaGroupSchedule> ipSlaGroupMap) {
        
        
        
        // Arguments follow the constructor's parameter order, not the field declaration order. For
        // example, ipSlaGroupMap comes before ipSlaScheduleMap here. Several neighbouring
        // arguments share a type, so a swapped pair still compiles. Every replace method repeats
        // this whole list, so a new field has to be added to each of them in the same position.
        return new ConfigModel(deviceCapabilities, cef, snmpServerIfIndex, iosVersion, trapSource,
                isIpClassless, nbarProtocolMap, ipSlaMap, ipSlaGroupMap, ipSlaScheduleMap, isIpSlaResponder,
                timeRangeDefinitionMap, aclMap, aclCommandsMap, rmonAlarmMap, rmonEventMap, frameRelayMapClassMap, interfaceMap,
                interfaceRelationSet, nbarInterfaces, pppMultilinkMap, frameRelayMap, nhrpInterfaceGroups, perPortVlanRanges, switchportMap, classNameIdMap,
                classIdNameMap, classMap, policyNameIdMap, policyIdNameMap, policyMap, serviceAclMap,
                servicePolicyMap, mappingMap, policyToClassListMap, nestingSet, matchStatementMap,
                netFlowExportDestinations, netFlowEgressInterfaces, netFlowIngressInterfaces, netFlowRouteCacheFlowInterfaces, netFlowExportVersion,
                ipFlowTopTalkers, flowTopTalkersMatches, flowCache, netflowMls, isMediatraceResponder, mediatraceInitiator,
                iwanDomainEntity, routeMapEntryIdNameMap, routeMapEntryNameIdMap, routeMapEntryMap, routeMapMatchMap, routeMapSetMap, routeMapInstanceMap,
                vrfMap, vrfAssociationMap, netflowExportSourceInterface, mlsQos,
                mlsQosTrustMap, flowExportersMap, flowRecordConfigsMap, flowMonitorsMap , objectGroupMap);
    }
    
    /**
     * Same pattern as replaceIpSlaGroupMap, with ipSlaScheduleMap as the only changed field.
     * Schedules and group schedules live in separate maps, so this leaves ipSlaGroupMap untouched.
     */
    private ConfigModel replaceIpSlaScheduleMap(ImmutableMap<String,IpSlaScheduleEntity> ipSlaScheduleMap) {
        
        
        
        return new ConfigModel(deviceCapabilities, cef, snmpServerIfIndex, iosVersion, trapSource,
                isIpClassless, nbarProtocolMap, ipSlaMap, ipSlaGroupMap, ipSlaScheduleMap, isIpSlaResponder,
                timeRangeDefinitionMap, aclMap, aclCommandsMap, rmonAlarmMap, rmonEventMap, frameRelayMapClassMap, interfaceMap,
                interfaceRelationSet, nbarInterfaces, pppMultilinkMap, frameRelayMap, nhrpInterfaceGroups, perPortVlanRanges, switchportMap, classNameIdMap,
                classIdNameMap, classMap, policyNameIdMap, policyIdNameMap, policyMap, serviceAclMap,
                servicePolicyMap, mappingMap, policyToClassListMap, nestingSet, matchStatementMap,
                netFlowExportDestinations, netFlowEgressInterfaces, netFlowIngressInterfaces, netFlowRouteCacheFlowInterfaces, netFlowExportVersion,
                ipFlowTopTalkers, flowTopTalkersMatches, flowCache, netflowMls, isMediatraceResponder, mediatraceInitiator,
                iwanDomainEntity, routeMapEntryIdNameMap, routeMapEntryNameIdMap, routeMapEntryMap, routeMapMatchMap, routeMapSetMap, routeMapInstanceMap,
                vrfMap, vrfAssociationMap, netflowExportSourceInterface, mlsQos,
                mlsQosTrustMap, flowExportersMap, flowRecordConfigsMap, flowMonitorsMap , objectGroupMap);
    }

    private ConfigModel replaceIpSlaScheduleEtcSet (ImmutableSet<String> ipSlaScheduleEtcSet) {
        
        
        
        return new ConfigModel(deviceCapabilities, cef, snmpServerIfIndex, iosVersion, trapSource,
                isIpClassless, nbarProtocolMap, ipSlaMap, ipSlaGroupMap, ipSlaScheduleMap, isIpSlaResponder,
                timeRangeDefinitionMap, aclMap, aclCommandsMap, rmonAlarmMap, rmonEventMap, frameRelayMapClassMap, interfaceMap,
                interfaceRelationSet, nbarInterfaces, pppMultilinkMap, frameRelayMap, nhrpInterfaceGroups, perPortVlanRanges, switchportMap, classNameIdMap,
                classIdNameMap, classMap, policyNameIdMap, policyIdNameMap, policyMap, serviceAclMap,
                servicePolicyMap, mappingMap, policyToClassListMap, nestingSet, matchStatementMap,
                netFlowExportDestinations, netFlowEgressInterfaces, netFlowIngressInterfaces, netFlowRouteCacheFlowInterfaces, netFlowExportVersion,
                ipFlowTopTalkers, flowTopTalkersMatches, flowCache, netflowMls, isMediatraceResponder, mediatraceInitiator,
                iwanDomainEntity, routeMapEntryIdNameMap, routeMapEntryNameIdMap, routeMapEntryMap, routeMapMatchMap, routeMapSetMap, routeMapInstanceMap,
                vrfMap, vrfAssociationMap, netflowExportSourceInterface, mlsQos,
                mlsQosTrustMap, flowExportersMap, flowRecordConfigsMap, flowMonitorsMap , objectGroupMap);
    }
    
    /**
     * Returns a new model in which only the IP SLA responder flag differs. The flag is a
     * primitive, so no null can reach the constructor through this path.
     */
    private ConfigModel replaceIsIpSlaResponder(boolean isIpSlaResponder) {
        
        
        
        return new ConfigModel(deviceCapabilities, cef, snmpServerIfIndex, iosVersion, trapSource,
                isIpClassless, nbarProtocolMap, ipSlaMap, ipSlaGroupMap, ipSlaScheduleMap, isIpSlaResponder,
                timeRangeDefinitionMap, aclMap, aclCommandsMap, rmonAlarmMap, rmonEventMap, frameRelayMapClassMap, interfaceMap,
                interfaceRelationSet, nbarInterfaces, pppMultilinkMap, frameRelayMap, nhrpInterfaceGroups, perPortVlanRanges, switchportMap, classNameIdMap,
                classIdNameMap, classMap, policyNameIdMap, policyIdNameMap, policyMap, serviceAclMap,
                servicePolicyMap, mappingMap, policyToClassListMap, nestingSet, matchStatementMap,
                netFlowExportDestinations, netFlowEgressInterfaces, netFlowIngressInterfaces, netFlowRouteCacheFlowInterfaces, netFlowExportVersion,
                ipFlowTopTalkers, flowTopTalkersMatches, flowCache, netflowMls, isMediatraceResponder, mediatraceInitiator,
                iwanDomainEntity, routeMapEntryIdNameMap, routeMapEntryNameIdMap, routeMapEntryMap, routeMapMatchMap, routeMapSetMap, routeMapInstanceMap,
                vrfMap, vrfAssociationMap, netflowExportSourceInterface, mlsQos,
                mlsQosTrustMap, flowExportersMap, flowRecordConfigsMap, flowMonitorsMap , objectGroupMap);
    }

    /**
     * Only aclMap changes here; aclCommandsMap is carried over as it is. If just one of the two is
     * replaced, they can describe different sets of ACLs.
     */
    private ConfigModel replaceAclMap(ImmutableMap<String, Acl> aclMap) {
        
        
        
        return new ConfigModel(deviceCapabilities, cef, snmpServerIfIndex, iosVersion, trapSource,
                isIpClassless, nbarProtocolMap, ipSlaMap, ipSlaGroupMap, ipSlaScheduleMap, isIpSlaResponder, 
                timeRangeDefinitionMap, aclMap, aclCommandsMap, rmonAlarmMap, rmonEventMap, frameRelayMapClassMap, interfaceMap,
                interfaceRelationSet, nbarInterfaces, pppMultilinkMap, frameRelayMap, nhrpInterfaceGroups, perPortVlanRanges, switchportMap, classNameIdMap,
                classIdNameMap, classMap, policyNameIdMap, policyIdNameMap, policyMap, serviceAclMap,
                servicePolicyMap, mappingMap, policyToClassListMap, nestingSet, matchStatementMap,
                netFlowExportDestinations, netFlowEgressInterfaces, netFlowIngressInterfaces, netFlowRouteCacheFlowInterfaces, netFlowExportVersion,
                ipFlowTopTalkers, flowTopTalkersMatches, flowCache, netflowMls, isMediatraceResponder, mediatraceInitiator,
                iwanDomainEntity, routeMapEntryIdNameMap, routeMapEntryNameIdMap, routeMapEntryMap, routeMapMatchMap, routeMapSetMap, routeMapInstanceMap,
                vrfMap, vrfAssociationMap, netflowExportSourceInterface, mlsQos,
                mlsQosTrustMap, flowExportersMap, flowRecordConfigsMap, flowMonitorsMap , objectGroupMap);
    }
    
    /**
     * Creates a new config model with the replaced {@code timeRangeDefinitionMap} attribute.
     *
     * @param timeRangeDefinitionMap the time range definition map
     * @return a new config model with the replaced attribute
     */
    private ConfigModel replaceTimeRangeDefMap(ImmutableMap<String, TimeRangeDefinition> timeRangeDefinitionMap) {
        // This is the only replace method here that checks its argument before building. The other
        // replace methods hand their argument straight to the constructor.
        ValidationUtils.checkNull(timeRangeDefinitionMap);
        
        return new ConfigModel(deviceCapabilities, cef, snmpServerIfIndex, iosVersion, trapSource,
                isIpClassless, nbarProtocolMap, ipSlaMap, ipSlaGroupMap, ipSlaScheduleMap, isIpSlaResponder, 
                timeRangeDefinitionMap, aclMap, aclCommandsMap, rmonAlarmMap, rmonEventMap, frameRelayMapClassMap, interfaceMap,
                interfaceRelationSet, nbarInterfaces, pppMultilinkMap, frameRelayMap, nhrpInterfaceGroups, perPortVlanRanges, switchportMap, classNameIdMap,
                classIdNameMap, classMap, policyNameIdMap, policyIdNameMap, policyMap, serviceAclMap,
                servicePolicyMap, mappingMap, policyToClassListMap, nestingSet, matchStatementMap,
                netFlowExportDestinations, netFlowEgressInterfaces, netFlowIngressInterfaces, netFlowRouteCacheFlowInterfaces, netFlowExportVersion,
                ipFlowTopTalkers, flowTopTalkersMatches, flowCache, netflowMls, isMediatraceResponder, mediatraceInitiator,
                iwanDomainEntity, routeMapEntryIdNameMap, routeMapEntryNameIdMap, routeMapEntryMap, routeMapMatchMap, routeMapSetMap, routeMapInstanceMap,
                vrfMap, vrfAssociationMap, netflowExportSourceInterface, mlsQos,
                mlsQosTrustMap, flowExportersMap, flowRecordConfigsMap, flowMonitorsMap , objectGroupMap);
    }

    /**
     * Returns a new model in which only aclCommandsMap differs. Each value is the command list
     * held under one key, and aclMap is left as it is.
     */
    private ConfigModel replaceAclCommandsMap(ImmutableMap<String, ImmutableList<AclCommand>> aclCommandsMap) {
        
        
        
        return new ConfigModel(deviceCapabilities, cef, snmpServerIfIndex, iosVersion, trapSource,
                isIpClassless, nbarProtocolMap, ipSlaMap, ipSlaGroupMap, ipSlaScheduleMap, isIpSlaResponder,
                timeRangeDefinitionMap,  aclMap, aclCommandsMap, rmonAlarmMap, rmonEventMap, frameRelayMapClassMap, interfaceMap,
                interfaceRelationSet, nbarInterfaces, pppMultilinkMap, frameRelayMap, nhrpInterfaceGroups, perPortVlanRanges, switchportMap, classNameIdMap,
                classIdNameMap, classMap, policyNameIdMap, policyIdNameMap, policyMap, serviceAclMap,
                servicePolicyMap, mappingMap, policyToClassListMap, nestingSet, matchStatementMap,
                netFlowExportDestinations, netFlowEgressInterfaces, netFlowIngressInterfaces, netFlowRouteCacheFlowInterfaces, netFlowExportVersion,
                ipFlowTopTalkers, flowTopTalkersMatches, flowCache, netflowMls, isMediatraceResponder, mediatraceInitiator,
                iwanDomainEntity, routeMapEntryIdNameMap, routeMapEntryNameIdMap, routeMapEntryMap, routeMapMatchMap, routeMapSetMap, routeMapInstanceMap,
                vrfMap, vrfAssociationMap, netflowExportSourceInterface, mlsQos,
                mlsQosTrustMap, flowExportersMap, flowRecordConfigsMap, flowMonitorsMap , objectGroupMap);
    }
    
    /**
     * Returns a new model in which only rmonAlarmMap differs. The related rmonEventMap is carried
     * over unchanged.
     */
    private ConfigModel replaceRmonAlarmMap(ImmutableMap<Integer, RmonAlarm> rmonAlarmMap) {
        
        
        
        return new ConfigModel(deviceCapabilities, cef, snmpServerIfIndex, iosVersion, trapSource, 
                isIpClassless, nbarProtocolMap, ipSlaMap, ipSlaGroupMap, ipSlaScheduleMap, isIpSlaResponder,
                timeRangeDefinitionMap, aclMap, aclCommandsMap, rmonAlarmMap, rmonEventMap, frameRelayMapClassMap, interfaceMap,
                interfaceRelationSet, nbarInterfaces, pppMultilinkMap, frameRelayMap, nhrpInterfaceGroups, perPortVlanRanges, switchportMap, classNameIdMap,
                classIdNameMap, classMap, policyNameIdMap, policyIdNameMap, policyMap, serviceAclMap,
                servicePolicyMap, mappingMap, policyToClassListMap, nestingSet, matchStatementMap,
                netFlowExportDestinations, netFlowEgressInterfaces, netFlowIngressInterfaces, netFlowRouteCacheFlowInterfaces, netFlowExportVersion,
                ipFlowTopTalkers, flowTopTalkersMatches, flowCache, netflowMls, isMediatraceResponder, mediatraceInitiator,
                iwanDomainEntity, routeMapEntryIdNameMap, routeMapEntryNameIdMap, routeMapEntryMap, routeMapMatchMap, routeMapSetMap, routeMapInstanceMap,
                vrfMap, vrfAssociationMap, netflowExportSourceInterface, mlsQos,
                mlsQosTrustMap, flowExportersMap, flowRecordConfigsMap, flowMonitorsMap , objectGroupMap);
    }

    // Each replaceXxx method returns a copy of this model with only the given collection swapped.
    private ConfigModel replaceRmonEventMap(final ImmutableMap<Integer, RmonEvent> rmonEventMap) {
        // Arguments follow the constructor's parameter order, not the order the fields are
        // declared in. For example, ipSlaGroupMap comes before ipSlaScheduleMap,
        // netFlowEgressInterfaces before netFlowIngressInterfaces, and objectGroupMap comes last.
        // Many neighbours share a type, such as the String-keyed maps and the
        // ImmutableList<String> fields, so a swap still compiles. Check the positions against the
        // constructor by hand.
        return new ConfigModel(deviceCapabilities, cef, snmpServerIfIndex, iosVersion, trapSource, isIpClassless,
                nbarProtocolMap, ipSlaMap, ipSlaGroupMap, ipSlaScheduleMap, isIpSlaResponder, timeRangeDefinitionMap,
                aclMap, aclCommandsMap, rmonAlarmMap, rmonEventMap, frameRelayMapClassMap, interfaceMap,
                interfaceRelationSet, nbarInterfaces, pppMultilinkMap, frameRelayMap, nhrpInterfaceGroups,
                perPortVlanRanges, switchportMap, classNameIdMap, classIdNameMap, classMap, policyNameIdMap,
                policyIdNameMap, policyMap, serviceAclMap, servicePolicyMap, mappingMap, policyToClassListMap,
                nestingSet, matchStatementMap, netFlowExportDestinations, netFlowEgressInterfaces,
                netFlowIngressInterfaces, netFlowRouteCacheFlowInterfaces, netFlowExportVersion, ipFlowTopTalkers,
                flowTopTalkersMatches, flowCache, netflowMls, isMediatraceResponder, mediatraceInitiator,
                iwanDomainEntity, routeMapEntryIdNameMap, routeMapEntryNameIdMap, routeMapEntryMap, routeMapMatchMap,
                routeMapSetMap, routeMapInstanceMap, vrfMap, vrfAssociationMap, netflowExportSourceInterface, mlsQos,
                mlsQosTrustMap, flowExportersMap, flowRecordConfigsMap, flowMonitorsMap, objectGroupMap);
    }

    private ConfigModel replaceFrameRelayMapClassMap(final ImmutableMap<String, FrameRelayMapClass> frameRelayMapClassMap) {
        // The parameter shadows the field of the same name, so only this one argument position
        // takes the new value. Every other argument is this instance's current field. Renaming the
        // parameter without changing the call would quietly pass the old field back.
        return new ConfigModel(deviceCapabilities, cef, snmpServerIfIndex, iosVersion, trapSource, isIpClassless,
                nbarProtocolMap, ipSlaMap, ipSlaGroupMap, ipSlaScheduleMap, isIpSlaResponder, timeRangeDefinitionMap,
                aclMap, aclCommandsMap, rmonAlarmMap, rmonEventMap, frameRelayMapClassMap, interfaceMap,
                interfaceRelationSet, nbarInterfaces, pppMultilinkMap, frameRelayMap, nhrpInterfaceGroups,
                perPortVlanRanges, switchportMap, classNameIdMap, classIdNameMap, classMap, policyNameIdMap,
                policyIdNameMap, policyMap, serviceAclMap, servicePolicyMap, mappingMap, policyToClassListMap,
                nestingSet, matchStatementMap, netFlowExportDestinations, netFlowEgressInterfaces,
                netFlowIngressInterfaces, netFlowRouteCacheFlowInterfaces, netFlowExportVersion, ipFlowTopTalkers,
                flowTopTalkersMatches, flowCache, netflowMls, isMediatraceResponder, mediatraceInitiator,
                iwanDomainEntity, routeMapEntryIdNameMap, routeMapEntryNameIdMap, routeMapEntryMap, routeMapMatchMap,
                routeMapSetMap, routeMapInstanceMap, vrfMap, vrfAssociationMap, netflowExportSourceInterface, mlsQos,
                mlsQosTrustMap, flowExportersMap, flowRecordConfigsMap, flowMonitorsMap, objectGroupMap);
    }

    private ConfigModel replaceInterfaceMap(final ImmutableMap<String, Interface> interfaceMap) {
        // Only interfaceMap changes. Interface-related collections such as interfaceRelationSet,
        // switchportMap, nbarInterfaces, mlsQosTrustMap and the NetFlow interface lists are
        // carried over unchanged. Entries that name interfaces no longer in the new map are not
        // pruned here.
        return new ConfigModel(deviceCapabilities, cef, snmpServerIfIndex, iosVersion, trapSource, isIpClassless,
                nbarProtocolMap, ipSlaMap, ipSlaGroupMap, ipSlaScheduleMap, isIpSlaResponder, timeRangeDefinitionMap,
                aclMap, aclCommandsMap, rmonAlarmMap, rmonEventMap, frameRelayMapClassMap, interfaceMap,
                interfaceRelationSet, nbarInterfaces, pppMultilinkMap, frameRelayMap, nhrpInterfaceGroups,
                perPortVlanRanges, switchportMap, classNameIdMap, classIdNameMap, classMap, policyNameIdMap,
                policyIdNameMap, policyMap, serviceAclMap, servicePolicyMap, mappingMap, policyToClassListMap,
                nestingSet, matchStatementMap, netFlowExportDestinations, netFlowEgressInterfaces,
                netFlowIngressInterfaces, netFlowRouteCacheFlowInterfaces, netFlowExportVersion, ipFlowTopTalkers,
                flowTopTalkersMatches, flowCache, netflowMls, isMediatraceResponder, mediatraceInitiator,
                iwanDomainEntity, routeMapEntryIdNameMap, routeMapEntryNameIdMap, routeMapEntryMap, routeMapMatchMap,
                routeMapSetMap, routeMapInstanceMap, vrfMap, vrfAssociationMap, netflowExportSourceInterface, mlsQos,
                mlsQosTrustMap, flowExportersMap, flowRecordConfigsMap, flowMonitorsMap, objectGroupMap);
    }

    private ConfigModel replaceInterfaceRelationSet(final ImmutableSet<InterfaceRelation> interfaceRelationSet) {
        return new ConfigModel(deviceCapabilities, cef, snmpServerIfIndex, iosVersion, trapSource, isIpClassless,
                nbarProtocolMap, ipSlaMap, ipSlaGroupMap, ipSlaScheduleMap, isIpSlaResponder, timeRangeDefinitionMap,
                aclMap, aclCommandsMap, rmonAlarmMap, rmonEventMap, frameRelayMapClassMap, interfaceMap,
                interfaceRelationSet, nbarInterfaces, pppMultilinkMap, frameRelayMap, nhrpInterfaceGroups,
                perPortVlanRanges, switchportMap, classNameIdMap, classIdNameMap, classMap, policyNameIdMap,
                policyIdNameMap, policyMap, serviceAclMap, servicePolicyMap, mappingMap, policyToClassListMap,
                nestingSet, matchStatementMap, netFlowExportDestinations, netFlowEgressInterfaces,
                netFlowIngressInterfaces, netFlowRouteCacheFlowInterfaces, netFlowExportVersion, ipFlowTopTalkers,
                flowTopTalkersMatches, flowCache, netflowMls, isMediatraceResponder, mediatraceInitiator,
                iwanDomainEntity, routeMapEntryIdNameMap, routeMapEntryNameIdMap, routeMapEntryMap, routeMapMatchMap,
                routeMapSetMap, routeMapInstanceMap, vrfMap, vrfAssociationMap, netflowExportSourceInterface, mlsQos,
                mlsQosTrustMap, flowExportersMap, flowRecordConfigsMap, flowMonitorsMap, objectGroupMap);
    }

    private ConfigModel replaceNbarInterfaces(final ImmutableList<String> nbarInterfaces) {
        // The replacement list is used exactly as passed. No interface named in it is checked
        // against interfaceMap.
        return new ConfigModel(deviceCapabilities, cef, snmpServerIfIndex, iosVersion, trapSource, isIpClassless,
                nbarProtocolMap, ipSlaMap, ipSlaGroupMap, ipSlaScheduleMap, isIpSlaResponder, timeRangeDefinitionMap,
                aclMap, aclCommandsMap, rmonAlarmMap, rmonEventMap, frameRelayMapClassMap, interfaceMap,
                interfaceRelationSet, nbarInterfaces, pppMultilinkMap, frameRelayMap, nhrpInterfaceGroups,
                perPortVlanRanges, switchportMap, classNameIdMap, classIdNameMap, classMap, policyNameIdMap,
                policyIdNameMap, policyMap, serviceAclMap, servicePolicyMap, mappingMap, policyToClassListMap,
                nestingSet, matchStatementMap, netFlowExportDestinations, netFlowEgressInterfaces,
                netFlowIngressInterfaces, netFlowRouteCacheFlowInterfaces, netFlowExportVersion, ipFlowTopTalkers,
                flowTopTalkersMatches, flowCache, netflowMls, isMediatraceResponder, mediatraceInitiator,
                iwanDomainEntity, routeMapEntryIdNameMap, routeMapEntryNameIdMap, routeMapEntryMap, routeMapMatchMap,
                routeMapSetMap, routeMapInstanceMap, vrfMap, vrfAssociationMap, netflowExportSourceInterface, mlsQos,
                mlsQosTrustMap, flowExportersMap, flowRecordConfigsMap, flowMonitorsMap, objectGroupMap);
    }

    private ConfigModel replacePppMultilinkMap(final ImmutableMap<String, PppMultilink> pppMultilinkMap) {
        // The argument lines wrap differently from the other replace methods, but the order is the
        // same. Keep it the same when adding a parameter.
        return new ConfigModel(deviceCapabilities, cef, snmpServerIfIndex, iosVersion, trapSource, isIpClassless,
                nbarProtocolMap, ipSlaMap, ipSlaGroupMap, ipSlaScheduleMap, isIpSlaResponder, timeRangeDefinitionMap,
                aclMap, aclCommandsMap, rmonAlarmMap, rmonEventMap, frameRelayMapClassMap, interfaceMap,
                interfaceRelationSet, nbarInterfaces, pppMultilinkMap, frameRelayMap, nhrpInterfaceGroups,
                perPortVlanRanges, switchportMap, classNameIdMap, classIdNameMap, classMap, policyNameIdMap,
                policyIdNameMap, policyMap, serviceAclMap, servicePolicyMap, mappingMap, policyToClassListMap,
                nestingSet, matchStatementMap, netFlowExportDestinations, netFlowEgressInterfaces,
                netFlowIngressInterfaces, netFlowRouteCacheFlowInterfaces, netFlowExportVersion, ipFlowTopTalkers,
                flowTopTalkersMatches, flowCache, netflowMls, isMediatraceResponder, mediatraceInitiator,
                iwanDomainEntity, routeMapEntryIdNameMap, routeMapEntryNameIdMap, routeMapEntryMap,
                routeMapMatchMap, routeMapSetMap, routeMapInstanceMap, vrfMap, vrfAssociationMap,
                netflowExportSourceInterface, mlsQos, mlsQosTrustMap, flowExportersMap, flowRecordConfigsMap,
                flowMonitorsMap, objectGroupMap);
    }

    private ConfigModel replaceMlsQosTrustMap(final ImmutableMap<String, MlsQosTrust> mlsQosTrustMap) {
        // Swaps only mlsQosTrustMap. The mlsQos field is passed through unchanged.
        return new ConfigModel(deviceCapabilities, cef, snmpServerIfIndex, iosVersion, trapSource, isIpClassless,
                nbarProtocolMap, ipSlaMap, ipSlaGroupMap, ipSlaScheduleMap, isIpSlaResponder, timeRangeDefinitionMap,
                aclMap, aclCommandsMap, rmonAlarmMap, rmonEventMap, frameRelayMapClassMap, interfaceMap,
                interfaceRelationSet, nbarInterfaces, pppMultilinkMap, frameRelayMap, nhrpInterfaceGroups,
                perPortVlanRanges, switchportMap, classNameIdMap, classIdNameMap, classMap, policyNameIdMap,
                policyIdNameMap, policyMap, serviceAclMap, servicePolicyMap, mappingMap, policyToClassListMap,
                nestingSet, matchStatementMap, netFlowExportDestinations, netFlowEgressInterfaces,
                netFlowIngressInterfaces, netFlowRouteCacheFlowInterfaces, netFlowExportVersion, ipFlowTopTalkers,
                flowTopTalkersMatches, flowCache, netflowMls, isMediatraceResponder, mediatraceInitiator,
                iwanDomainEntity, routeMapEntryIdNameMap, routeMapEntryNameIdMap, routeMapEntryMap,
                routeMapMatchMap, routeMapSetMap, routeMapInstanceMap, vrfMap, vrfAssociationMap,
                netflowExportSourceInterface, mlsQos, mlsQosTrustMap, flowExportersMap, flowRecordConfigsMap,
                flowMonitorsMap, objectGroupMap);
    }

    private ConfigModel replaceFrameRelayMap(final ImmutableMap<String, FrameRelay> frameRelayMap) {
        // Swaps only frameRelayMap. frameRelayMapClassMap is passed through unchanged and has its
        // own replace method.
        return new ConfigModel(deviceCapabilities, cef, snmpServerIfIndex, iosVersion, trapSource, isIpClassless,
                nbarProtocolMap, ipSlaMap, ipSlaGroupMap, ipSlaScheduleMap, isIpSlaResponder, timeRangeDefinitionMap,
                aclMap, aclCommandsMap, rmonAlarmMap, rmonEventMap, frameRelayMapClassMap, interfaceMap,
                interfaceRelationSet, nbarInterfaces, pppMultilinkMap, frameRelayMap, nhrpInterfaceGroups,
                perPortVlanRanges, switchportMap, classNameIdMap, classIdNameMap, classMap, policyNameIdMap,
                policyIdNameMap, policyMap, serviceAclMap, servicePolicyMap, mappingMap, policyToClassListMap,
                nestingSet, matchStatementMap, netFlowExportDestinations, netFlowEgressInterfaces,
                netFlowIngressInterfaces, netFlowRouteCacheFlowInterfaces, netFlowExportVersion, ipFlowTopTalkers,
                flowTopTalkersMatches, flowCache, netflowMls, isMediatraceResponder, mediatraceInitiator,
                iwanDomainEntity, routeMapEntryIdNameMap, routeMapEntryNameIdMap, routeMapEntryMap, routeMapMatchMap,
                routeMapSetMap, routeMapInstanceMap, vrfMap, vrfAssociationMap, netflowExportSourceInterface, mlsQos,
                mlsQosTrustMap, flowExportersMap, flowRecordConfigsMap, flowMonitorsMap, objectGroupMap);
    }

    /**
     * Returns a copy of this model in which only the NHRP interface group map differs, and leaves
     * this instance as it was. The parameter has the same name as the field, so in the argument
     * list that bare name resolves to the new value while every other name reads this instance's
     * field. If the parameter is renamed and the argument is not, the old map is passed with no
     * compile error.
     */
    private ConfigModel replaceNhrpInterfaceGroupMap(ImmutableMap<String, ImmutableList<String>> nhrpInterfaceGroups) {
        // Arguments are positional and follow the constructor's parameter order, not the field
        // declaration order above: ipSlaGroupMap comes before ipSlaScheduleMap,
        // netFlowEgressInterfaces before netFlowIngressInterfaces, and mlsQos sits near the end.
        // Many neighbouring parameters share a type, such as the three netFlow interface lists, or
        // routeMapInstanceMap and vrfAssociationMap, so a swap still compiles. A new field has to
        // be added to the constructor and to every replace method in the same slot.
        return new ConfigModel(
                deviceCapabilities,
                cef,
                snmpServerIfIndex,
                iosVersion,
                trapSource,
                isIpClassless,
                nbarProtocolMap,
                ipSlaMap,
                ipSlaGroupMap,
                ipSlaScheduleMap,
                isIpSlaResponder,
                timeRangeDefinitionMap,
                aclMap,
                aclCommandsMap,
                rmonAlarmMap,
                rmonEventMap,
                frameRelayMapClassMap,
                interfaceMap,
                interfaceRelationSet,
                nbarInterfaces,
                pppMultilinkMap,
                frameRelayMap,
                nhrpInterfaceGroups,
                perPortVlanRanges,
                switchportMap,
                classNameIdMap,
                classIdNameMap,
                classMap,
                policyNameIdMap,
                policyIdNameMap,
                policyMap,
                serviceAclMap,
                servicePolicyMap,
                mappingMap,
                policyToClassListMap,
                nestingSet,
                matchStatementMap,
                netFlowExportDestinations,
                netFlowEgressInterfaces,
                netFlowIngressInterfaces,
                netFlowRouteCacheFlowInterfaces,
                netFlowExportVersion,
                ipFlowTopTalkers,
                flowTopTalkersMatches,
                flowCache,
                netflowMls,
                isMediatraceResponder,
                mediatraceInitiator,
                iwanDomainEntity,
                routeMapEntryIdNameMap,
                routeMapEntryNameIdMap,
                routeMapEntryMap,
                routeMapMatchMap,
                routeMapSetMap,
                routeMapInstanceMap,
                vrfMap,
                vrfAssociationMap,
                netflowExportSourceInterface,
                mlsQos,
                mlsQosTrustMap,
                flowExportersMap,
                flowRecordConfigsMap,
                flowMonitorsMap,
                objectGroupMap
        );
    }

    /**
     * Copy with only the per-port VLAN range map changed. This map has the same type as
     * nhrpInterfaceGroups, so only the slot position decides which of the two receives the new
     * value.
     */
    private ConfigModel replacePerPortVlanRangesMap(ImmutableMap<String, ImmutableList<String>> perPortVlanRanges) {
        return new ConfigModel(
                deviceCapabilities,
                cef,
                snmpServerIfIndex,
                iosVersion,
                trapSource,
                isIpClassless,
                nbarProtocolMap,
                ipSlaMap,
                ipSlaGroupMap,
                ipSlaScheduleMap,
                isIpSlaResponder,
                timeRangeDefinitionMap,
                aclMap,
                aclCommandsMap,
                rmonAlarmMap,
                rmonEventMap,
                frameRelayMapClassMap,
                interfaceMap,
                interfaceRelationSet,
                nbarInterfaces,
                pppMultilinkMap,
                frameRelayMap,
                nhrpInterfaceGroups,
                perPortVlanRanges,
                switchportMap,
                classNameIdMap,
                classIdNameMap,
                classMap,
                policyNameIdMap,
                policyIdNameMap,
                policyMap,
                serviceAclMap,
                servicePolicyMap,
                mappingMap,
                policyToClassListMap,
                nestingSet,
                matchStatementMap,
                netFlowExportDestinations,
                netFlowEgressInterfaces,
                netFlowIngressInterfaces,
                netFlowRouteCacheFlowInterfaces,
                netFlowExportVersion,
                ipFlowTopTalkers,
                flowTopTalkersMatches,
                flowCache,
                netflowMls,
                isMediatraceResponder,
                mediatraceInitiator,
                iwanDomainEntity,
                routeMapEntryIdNameMap,
                routeMapEntryNameIdMap,
                routeMapEntryMap,
                routeMapMatchMap,
                routeMapSetMap,
                routeMapInstanceMap,
                vrfMap,
                vrfAssociationMap,
                netflowExportSourceInterface,
                mlsQos,
                mlsQosTrustMap,
                flowExportersMap,
                flowRecordConfigsMap,
                flowMonitorsMap,
                objectGroupMap
        );
    }

    /**
     * Copy with only the switchport map changed. Every other field, interfaceMap included, is
     * passed through from this instance unchanged.
     */
    private ConfigModel replaceSwitchportMap(ImmutableMap<String, SwitchportConfig> switchportMap) {
        return new ConfigModel(
                deviceCapabilities,
                cef,
                snmpServerIfIndex,
                iosVersion,
                trapSource,
                isIpClassless,
                nbarProtocolMap,
                ipSlaMap,
                ipSlaGroupMap,
                ipSlaScheduleMap,
                isIpSlaResponder,
                timeRangeDefinitionMap,
                aclMap,
                aclCommandsMap,
                rmonAlarmMap,
                rmonEventMap,
                frameRelayMapClassMap,
                interfaceMap,
                interfaceRelationSet,
                nbarInterfaces,
                pppMultilinkMap,
                frameRelayMap,
                nhrpInterfaceGroups,
                perPortVlanRanges,
                switchportMap,
                classNameIdMap,
                classIdNameMap,
                classMap,
                policyNameIdMap,
                policyIdNameMap,
                policyMap,
                serviceAclMap,
                servicePolicyMap,
                mappingMap,
                policyToClassListMap,
                nestingSet,
                matchStatementMap,
                netFlowExportDestinations,
                netFlowEgressInterfaces,
                netFlowIngressInterfaces,
                netFlowRouteCacheFlowInterfaces,
                netFlowExportVersion,
                ipFlowTopTalkers,
                flowTopTalkersMatches,
                flowCache,
                netflowMls,
                isMediatraceResponder,
                mediatraceInitiator,
                iwanDomainEntity,
                routeMapEntryIdNameMap,
                routeMapEntryNameIdMap,
                routeMapEntryMap,
                routeMapMatchMap,
                routeMapSetMap,
                routeMapInstanceMap,
                vrfMap,
                vrfAssociationMap,
                netflowExportSourceInterface,
                mlsQos,
                mlsQosTrustMap,
                flowExportersMap,
                flowRecordConfigsMap,
                flowMonitorsMap,
                objectGroupMap
        );
    }

    /**
     * Replaces the three class maps together so that the name-to-id and id-to-name directions
     * change in one step. mappingMap, policyToClassListMap, nestingSet and matchStatementMap are
     * passed through untouched. If the new maps use different ClassId objects, those structures
     * must be replaced as well, and of them only mappingMap has a replace method here.
     */
    private ConfigModel replaceClassMaps(ImmutableMap<String, ClassId> classNameIdMap, ImmutableMap<ClassId, String> classIdNameMap, ImmutableMap<ClassId, com.melritix.lanet.commons.core.deviceconfig.model.entity.Class> classMap) {
        return new ConfigModel(
                deviceCapabilities,
                cef,
                snmpServerIfIndex,
                iosVersion,
                trapSource,
                isIpClassless,
                nbarProtocolMap,
                ipSlaMap,
                ipSlaGroupMap,
                ipSlaScheduleMap,
                isIpSlaResponder,
                timeRangeDefinitionMap,
                aclMap,
                aclCommandsMap,
                rmonAlarmMap,
                rmonEventMap,
                frameRelayMapClassMap,
                interfaceMap,
                interfaceRelationSet,
                nbarInterfaces,
                pppMultilinkMap,
                frameRelayMap,
                nhrpInterfaceGroups,
                perPortVlanRanges,
                switchportMap,
                classNameIdMap,
                classIdNameMap,
                classMap,
                policyNameIdMap,
                policyIdNameMap,
                policyMap,
                serviceAclMap,
                servicePolicyMap,
                mappingMap,
                policyToClassListMap,
                nestingSet,
                matchStatementMap,
                netFlowExportDestinations,
                netFlowEgressInterfaces,
                netFlowIngressInterfaces,
                netFlowRouteCacheFlowInterfaces,
                netFlowExportVersion,
                ipFlowTopTalkers,
                flowTopTalkersMatches,
                flowCache,
                netflowMls,
                isMediatraceResponder,
                mediatraceInitiator,
                iwanDomainEntity,
                routeMapEntryIdNameMap,
                routeMapEntryNameIdMap,
                routeMapEntryMap,
                routeMapMatchMap,
                routeMapSetMap,
                routeMapInstanceMap,
                vrfMap,
                vrfAssociationMap,
                netflowExportSourceInterface,
                mlsQos,
                mlsQosTrustMap,
                flowExportersMap,
                flowRecordConfigsMap,
                flowMonitorsMap,
                objectGroupMap
        );
    }

    /**
     * Policy counterpart of replaceClassMaps. After this call, the servicePolicyMap values, the
     * mappingMap keys, policyToClassListMap and nestingSet still hold the current PolicyId values.
     * replaceServicePolicyMap and replaceMappingMap cover two of these.
     */
    private ConfigModel replacePolicyMaps(ImmutableMap<String, PolicyId> policyNameIdMap, ImmutableMap<PolicyId, String> policyIdNameMap, ImmutableMap<PolicyId, Policy> policyMap) {
        return new ConfigModel(
                deviceCapabilities,
                cef,
                snmpServerIfIndex,
                iosVersion,
                trapSource,
                isIpClassless,
                nbarProtocolMap,
                ipSlaMap,
                ipSlaGroupMap,
                ipSlaScheduleMap,
                isIpSlaResponder,
                timeRangeDefinitionMap,
                aclMap,
                aclCommandsMap,
                rmonAlarmMap,
                rmonEventMap,
                frameRelayMapClassMap,
                interfaceMap,
                interfaceRelationSet,
                nbarInterfaces,
                pppMultilinkMap,
                frameRelayMap,
                nhrpInterfaceGroups,
                perPortVlanRanges,
                switchportMap,
                classNameIdMap,
                classIdNameMap,
                classMap,
                policyNameIdMap,
                policyIdNameMap,
                policyMap,
                serviceAclMap,
                servicePolicyMap,
                mappingMap,
                policyToClassListMap,
                nestingSet,
                matchStatementMap,
                netFlowExportDestinations,
                netFlowEgressInterfaces,
                netFlowIngressInterfaces,
                netFlowRouteCacheFlowInterfaces,
                netFlowExportVersion,
                ipFlowTopTalkers,
                flowTopTalkersMatches,
                flowCache,
                netflowMls,
                isMediatraceResponder,
                mediatraceInitiator,
                iwanDomainEntity,
                routeMapEntryIdNameMap,
                routeMapEntryNameIdMap,
                routeMapEntryMap,
                routeMapMatchMap,
                routeMapSetMap,
                routeMapInstanceMap,
                vrfMap,
                vrfAssociationMap,
                netflowExportSourceInterface,
                mlsQos,
                mlsQosTrustMap,
                flowExportersMap,
                flowRecordConfigsMap,
                flowMonitorsMap,
                objectGroupMap
        );
    }

    /**
     * Copy with only the service ACL map changed. Its values are plain strings, and this method
     * does not check them against the keys of aclMap or aclCommandsMap.
     */
    private ConfigModel replaceServiceAclMap(ImmutableMap<InterfaceServicePort, String> serviceAclMap) {
        return new ConfigModel(
                deviceCapabilities,
                cef,
                snmpServerIfIndex,
                iosVersion,
                trapSource,
                isIpClassless,
                nbarProtocolMap,
                ipSlaMap,
                ipSlaGroupMap,
                ipSlaScheduleMap,
                isIpSlaResponder,
                timeRangeDefinitionMap,
                aclMap,
                aclCommandsMap,
                rmonAlarmMap,
                rmonEventMap,
                frameRelayMapClassMap,
                interfaceMap,
                interfaceRelationSet,
                nbarInterfaces,
                pppMultilinkMap,
                frameRelayMap,
                nhrpInterfaceGroups,
                perPortVlanRanges,
                switchportMap,
                classNameIdMap,
                classIdNameMap,
                classMap,
                policyNameIdMap,
                policyIdNameMap,
                policyMap,
                serviceAclMap,
                servicePolicyMap,
                mappingMap,
                policyToClassListMap,
                nestingSet,
                matchStatementMap,
                netFlowExportDestinations,
                netFlowEgressInterfaces,
                netFlowIngressInterfaces,
                netFlowRouteCacheFlowInterfaces,
                netFlowExportVersion,
                ipFlowTopTalkers,
                flowTopTalkersMatches,
                flowCache,
                netflowMls,
                isMediatraceResponder,
                mediatraceInitiator,
                iwanDomainEntity,
                routeMapEntryIdNameMap,
                routeMapEntryNameIdMap,
                routeMapEntryMap,
                routeMapMatchMap,
                routeMapSetMap,
                routeMapInstanceMap,
                vrfMap,
                vrfAssociationMap,
                netflowExportSourceInterface,
                mlsQos,
                mlsQosTrustMap,
                flowExportersMap,
                flowRecordConfigsMap,
                flowMonitorsMap,
                objectGroupMap
        );

    }

    /**
     * Copy with only the service-policy map changed. Its values are PolicyId objects, which mean
     * something only against the policy maps this instance already holds. If the ids change, call
     * replacePolicyMaps first and this method on its result.
     */
    private ConfigModel replaceServicePolicyMap(ImmutableMap<ServicePort, PolicyId> servicePolicyMap) {
        return new ConfigModel(
                deviceCapabilities,
                cef,
                snmpServerIfIndex,
                iosVersion,
                trapSource,
                isIpClassless,
                nbarProtocolMap,
                ipSlaMap,
                ipSlaGroupMap,
                ipSlaScheduleMap,
                isIpSlaResponder,
                timeRangeDefinitionMap,
                aclMap,
                aclCommandsMap,
                rmonAlarmMap,
                rmonEventMap,
                frameRelayMapClassMap,
                interfaceMap,
                interfaceRelationSet,
                nbarInterfaces,
                pppMultilinkMap,
                frameRelayMap,
                nhrpInterfaceGroups,
                perPortVlanRanges,
                switchportMap,
                classNameIdMap,
                classIdNameMap,
                classMap,
                policyNameIdMap,
                policyIdNameMap,
                policyMap,
                serviceAclMap,
                servicePolicyMap,
                mappingMap,
                policyToClassListMap,
                nestingSet,
                matchStatementMap,
                netFlowExportDestinations,
                netFlowEgressInterfaces,
                netFlowIngressInterfaces,
                netFlowRouteCacheFlowInterfaces,
                netFlowExportVersion,
                ipFlowTopTalkers,
                flowTopTalkersMatches,
                flowCache,
                netflowMls,
                isMediatraceResponder,
                mediatraceInitiator,
                iwanDomainEntity,
                routeMapEntryIdNameMap,
                routeMapEntryNameIdMap,
                routeMapEntryMap,
                routeMapMatchMap,
                routeMapSetMap,
                routeMapInstanceMap,
                vrfMap,
                vrfAssociationMap,
                netflowExportSourceInterface,
                mlsQos,
                mlsQosTrustMap,
                flowExportersMap,
                flowRecordConfigsMap,
                flowMonitorsMap,
                objectGroupMap
        );
    }

    /**
     * Copy with only the policy-and-class mapping map changed. Both halves of each key should be
     * ids present in this model's policyMap and classMap, and nothing here verifies that.
     */
    private ConfigModel replaceMappingMap(ImmutableMap<ImmutablePair<PolicyId, ClassId>, MappingDetail> mappingMap) {
        return new ConfigModel(
                deviceCapabilities,
                cef,
                snmpServerIfIndex,
                iosVersion,
                trapSource,
                isIpClassless,
                nbarProtocolMap,
                ipSlaMap,
                ipSlaGroupMap,
                ipSlaScheduleMap,
                isIpSlaResponder,
                timeRangeDefinitionMap,
                aclMap,
                aclCommandsMap,
                rmonAlarmMap,
                rmonEventMap,
                frameRelayMapClassMap,
                interfaceMap,
                interfaceRelationSet,
                nbarInterfaces,
                pppMultilinkMap,
                frameRelayMap,
                nhrpInterfaceGroups,
                perPortVlanRanges,
                switchportMap,
                classNameIdMap,
                classIdNameMap,
                classMap,
                policyNameIdMap,
                policyIdNameMap,
                policyMap,
                serviceAclMap,
                servicePolicyMap,
                mappingMap,
                policyToClassListMap,
                nestingSet,
                matchStatementMap,
                netFlowExportDestinations,
                netFlowEgressInterfaces,
                netFlowIngressInterfaces,
                netFlowRouteCacheFlowInterfaces,
                netFlowExportVersion,
                ipFlowTopTalkers,
                flowTopTalkersMatches,
                flowCache,
                netflowMls,
                isMediatraceResponder,
                mediatraceInitiator,
                iwanDomainEntity,
                routeMapEntryIdNameMap,
                routeMapEntryNameIdMap,
                routeMapEntryMap,
                routeMapMatchMap,
                routeMapSetMap,
                routeMapInstanceMap,
                vrfMap,
                vrfAssociationMap,
                netflowExportSourceInterface,
                mlsQos,
                mlsQosTrustMap,
                flowExportersMap,
                flowRecordConfigsMap,
                flowMonitorsMap,
                objectGroupMap
        );
    }

  /**
   * Returns a copy in which only the policy-to-class lists are replaced. This model is left
   * unchanged, and every other field of the copy holds the same reference as this one. The new map
   * is passed through as given, so its PolicyId and ClassId keys are only as consistent with
   * policyMap, classMap and mappingMap as the caller makes them.
   */
  private ConfigModel replacePolicyToClassListMap(ImmutableMap<PolicyId, ImmutableList<ClassId>> policyToClassListMap) {
    // The arguments follow one fixed order that differs from the field declarations. aclMap comes
    // after timeRangeDefinitionMap, ipSlaGroupMap comes before ipSlaScheduleMap,
    // netFlowEgressInterfaces comes before netFlowIngressInterfaces, and
    // netflowExportSourceInterface, mlsQos, mlsQosTrustMap and objectGroupMap come near the end.
    // Every replace method repeats this order exactly. Many neighbouring arguments share a type,
    // such as the three String lists of NetFlow interfaces or the run of String-keyed maps, so
    // swapping two of them still compiles and silently stores one value in the other's field.
    return new ConfigModel(
      this.deviceCapabilities,
      this.cef,
      this.snmpServerIfIndex,
      this.iosVersion,
      this.trapSource,
      this.isIpClassless,
      this.nbarProtocolMap,
      this.ipSlaMap,
      this.ipSlaGroupMap,
      this.ipSlaScheduleMap,
      this.isIpSlaResponder,
      this.timeRangeDefinitionMap,
      this.aclMap,
      this.aclCommandsMap,
      this.rmonAlarmMap,
      this.rmonEventMap,
      this.frameRelayMapClassMap,
      this.interfaceMap,
      this.interfaceRelationSet,
      this.nbarInterfaces,
      this.pppMultilinkMap,
      this.frameRelayMap,
      this.nhrpInterfaceGroups,
      this.perPortVlanRanges,
      this.switchportMap,
      this.classNameIdMap,
      this.classIdNameMap,
      this.classMap,
      this.policyNameIdMap,
      this.policyIdNameMap,
      this.policyMap,
      this.serviceAclMap,
      this.servicePolicyMap,
      this.mappingMap,
      policyToClassListMap,
      this.nestingSet,
      this.matchStatementMap,
      this.netFlowExportDestinations,
      this.netFlowEgressInterfaces,
      this.netFlowIngressInterfaces,
      this.netFlowRouteCacheFlowInterfaces,
      this.netFlowExportVersion,
      this.ipFlowTopTalkers,
      this.flowTopTalkersMatches,
      this.flowCache,
      this.netflowMls,
      this.isMediatraceResponder,
      this.mediatraceInitiator,
      this.iwanDomainEntity,
      this.routeMapEntryIdNameMap,
      this.routeMapEntryNameIdMap,
      this.routeMapEntryMap,
      this.routeMapMatchMap,
      this.routeMapSetMap,
      this.routeMapInstanceMap,
      this.vrfMap,
      this.vrfAssociationMap,
      this.netflowExportSourceInterface,
      this.mlsQos,
      this.mlsQosTrustMap,
      this.flowExportersMap,
      this.flowRecordConfigsMap,
      this.flowMonitorsMap,
      this.objectGroupMap
    );
  }


  /**
   * Returns a copy in which only the nesting triples are replaced, and this model stays as it is.
   * policyToClassListMap and mappingMap are copied unchanged. A caller who changes which policies
   * nest under a class must replace those maps separately if they need to agree.
   */
  private ConfigModel replaceNestingSet(ImmutableSet<ImmutableTriple<PolicyId, ClassId, PolicyId>> nestingSet) {
    return new ConfigModel(
      this.deviceCapabilities,
      this.cef,
      this.snmpServerIfIndex,
      this.iosVersion,
      this.trapSource,
      this.isIpClassless,
      this.nbarProtocolMap,
      this.ipSlaMap,
      this.ipSlaGroupMap,
      this.ipSlaScheduleMap,
      this.isIpSlaResponder,
      this.timeRangeDefinitionMap,
      this.aclMap,
      this.aclCommandsMap,
      this.rmonAlarmMap,
      this.rmonEventMap,
      this.frameRelayMapClassMap,
      this.interfaceMap,
      this.interfaceRelationSet,
      this.nbarInterfaces,
      this.pppMultilinkMap,
      this.frameRelayMap,
      this.nhrpInterfaceGroups,
      this.perPortVlanRanges,
      this.switchportMap,
      this.classNameIdMap,
      this.classIdNameMap,
      this.classMap,
      this.policyNameIdMap,
      this.policyIdNameMap,
      this.policyMap,
      this.serviceAclMap,
      this.servicePolicyMap,
      this.mappingMap,
      this.policyToClassListMap,
      nestingSet,
      this.matchStatementMap,
      this.netFlowExportDestinations,
      this.netFlowEgressInterfaces,
      this.netFlowIngressInterfaces,
      this.netFlowRouteCacheFlowInterfaces,
      this.netFlowExportVersion,
      this.ipFlowTopTalkers,
      this.flowTopTalkersMatches,
      this.flowCache,
      this.netflowMls,
      this.isMediatraceResponder,
      this.mediatraceInitiator,
      this.iwanDomainEntity,
      this.routeMapEntryIdNameMap,
      this.routeMapEntryNameIdMap,
      this.routeMapEntryMap,
      this.routeMapMatchMap,
      this.routeMapSetMap,
      this.routeMapInstanceMap,
      this.vrfMap,
      this.vrfAssociationMap,
      this.netflowExportSourceInterface,
      this.mlsQos,
      this.mlsQosTrustMap,
      this.flowExportersMap,
      this.flowRecordConfigsMap,
      this.flowMonitorsMap,
      this.objectGroupMap
    );
  }

  /**
   * Returns a copy in which only the per-class match statements are replaced. The map is keyed by
   * ClassId, so entries only line up with classMap when they use the same ClassId instances or
   * equal ones.
   */
  private ConfigModel replaceMatchStatementMap(ImmutableMap<ClassId, ImmutableList<MatchStatement>> matchStatementMap) {
    return new ConfigModel(
      this.deviceCapabilities,
      this.cef,
      this.snmpServerIfIndex,
      this.iosVersion,
      this.trapSource,
      this.isIpClassless,
      this.nbarProtocolMap,
      this.ipSlaMap,
      this.ipSlaGroupMap,
      this.ipSlaScheduleMap,
      this.isIpSlaResponder,
      this.timeRangeDefinitionMap,
      this.aclMap,
      this.aclCommandsMap,
      this.rmonAlarmMap,
      this.rmonEventMap,
      this.frameRelayMapClassMap,
      this.interfaceMap,
      this.interfaceRelationSet,
      this.nbarInterfaces,
      this.pppMultilinkMap,
      this.frameRelayMap,
      this.nhrpInterfaceGroups,
      this.perPortVlanRanges,
      this.switchportMap,
      this.classNameIdMap,
      this.classIdNameMap,
      this.classMap,
      this.policyNameIdMap,
      this.policyIdNameMap,
      this.policyMap,
      this.serviceAclMap,
      this.servicePolicyMap,
      this.mappingMap,
      this.policyToClassListMap,
      this.nestingSet,
      matchStatementMap,
      this.netFlowExportDestinations,
      this.netFlowEgressInterfaces,
      this.netFlowIngressInterfaces,
      this.netFlowRouteCacheFlowInterfaces,
      this.netFlowExportVersion,
      this.ipFlowTopTalkers,
      this.flowTopTalkersMatches,
      this.flowCache,
      this.netflowMls,
      this.isMediatraceResponder,
      this.mediatraceInitiator,
      this.iwanDomainEntity,
      this.routeMapEntryIdNameMap,
      this.routeMapEntryNameIdMap,
      this.routeMapEntryMap,
      this.routeMapMatchMap,
      this.routeMapSetMap,
      this.routeMapInstanceMap,
      this.vrfMap,
      this.vrfAssociationMap,
      this.netflowExportSourceInterface,
      this.mlsQos,
      this.mlsQosTrustMap,
      this.flowExportersMap,
      this.flowRecordConfigsMap,
      this.flowMonitorsMap,
      this.objectGroupMap
    );
  }

  /**
   * Returns a copy in which only the export destination list is replaced. Every other NetFlow
   * field, including the export version and the source interface, is carried over from this model.
   */
  private ConfigModel replaceNetFlowExportDestinations(ImmutableList<ImmutablePair<Ipv4Address, Integer>> netFlowExportDestinations) {
    return new ConfigModel(
      this.deviceCapabilities,
      this.cef,
      this.snmpServerIfIndex,
      this.iosVersion,
      this.trapSource,
      this.isIpClassless,
      this.nbarProtocolMap,
      this.ipSlaMap,
      this.ipSlaGroupMap,
      this.ipSlaScheduleMap,
      this.isIpSlaResponder,
      this.timeRangeDefinitionMap,
      this.aclMap,
      this.aclCommandsMap,
      this.rmonAlarmMap,
      this.rmonEventMap,
      this.frameRelayMapClassMap,
      this.interfaceMap,
      this.interfaceRelationSet,
      this.nbarInterfaces,
      this.pppMultilinkMap,
      this.frameRelayMap,
      this.nhrpInterfaceGroups,
      this.perPortVlanRanges,
      this.switchportMap,
      this.classNameIdMap,
      this.classIdNameMap,
      this.classMap,
      this.policyNameIdMap,
      this.policyIdNameMap,
      this.policyMap,
      this.serviceAclMap,
      this.servicePolicyMap,
      this.mappingMap,
      this.policyToClassListMap,
      this.nestingSet,
      this.matchStatementMap,
      netFlowExportDestinations,
      this.netFlowEgressInterfaces,
      this.netFlowIngressInterfaces,
      this.netFlowRouteCacheFlowInterfaces,
      this.netFlowExportVersion,
      this.ipFlowTopTalkers,
      this.flowTopTalkersMatches,
      this.flowCache,
      this.netflowMls,
      this.isMediatraceResponder,
      this.mediatraceInitiator,
      this.iwanDomainEntity,
      this.routeMapEntryIdNameMap,
      this.routeMapEntryNameIdMap,
      this.routeMapEntryMap,
      this.routeMapMatchMap,
      this.routeMapSetMap,
      this.routeMapInstanceMap,
      this.vrfMap,
      this.vrfAssociationMap,
      this.netflowExportSourceInterface,
      this.mlsQos,
      this.mlsQosTrustMap,
      this.flowExportersMap,
      this.flowRecordConfigsMap,
      this.flowMonitorsMap,
      this.objectGroupMap
    );
  }

  /**
   * Returns a copy in which only the egress interface list is replaced. The new list goes into the
   * slot just before ingress, which matches the egress-then-ingress order used in every replace
   * method.
   */
  private ConfigModel replaceNetFlowEgressInterfaces(ImmutableList<String> netFlowEgressInterfaces) {
    return new ConfigModel(
      this.deviceCapabilities,
      this.cef,
      this.snmpServerIfIndex,
      this.iosVersion,
      this.trapSource,
      this.isIpClassless,
      this.nbarProtocolMap,
      this.ipSlaMap,
      this.ipSlaGroupMap,
      this.ipSlaScheduleMap,
      this.isIpSlaResponder,
      this.timeRangeDefinitionMap,
      this.aclMap,
      this.aclCommandsMap,
      this.rmonAlarmMap,
      this.rmonEventMap,
      this.frameRelayMapClassMap,
      this.interfaceMap,
      this.interfaceRelationSet,
      this.nbarInterfaces,
      this.pppMultilinkMap,
      this.frameRelayMap,
      this.nhrpInterfaceGroups,
      this.perPortVlanRanges,
      this.switchportMap,
      this.classNameIdMap,
      this.classIdNameMap,
      this.classMap,
      this.policyNameIdMap,
      this.policyIdNameMap,
      this.policyMap,
      this.serviceAclMap,
      this.servicePolicyMap,
      this.mappingMap,
      this.policyToClassListMap,
      this.nestingSet,
      this.matchStatementMap,
      this.netFlowExportDestinations,
      netFlowEgressInterfaces,
      this.netFlowIngressInterfaces,
      this.netFlowRouteCacheFlowInterfaces,
      this.netFlowExportVersion,
      this.ipFlowTopTalkers,
      this.flowTopTalkersMatches,
      this.flowCache,
      this.netflowMls,
      this.isMediatraceResponder,
      this.mediatraceInitiator,
      this.iwanDomainEntity,
      this.routeMapEntryIdNameMap,
      this.routeMapEntryNameIdMap,
      this.routeMapEntryMap,
      this.routeMapMatchMap,
      this.routeMapSetMap,
      this.routeMapInstanceMap,
      this.vrfMap,
      this.vrfAssociationMap,
      this.netflowExportSourceInterface,
      this.mlsQos,
      this.mlsQosTrustMap,
      this.flowExportersMap,
      this.flowRecordConfigsMap,
      this.flowMonitorsMap,
      this.objectGroupMap
    );
  }

  /**
   * Returns a copy in which only the ingress interface list is replaced. The argument sits in the
   * second of the three consecutive NetFlow String-list slots, after egress and before
   * route-cache.
   */
  private ConfigModel replaceNetFlowIngressInterfaces(ImmutableList<String> netFlowIngressInterfaces) {
    return new ConfigModel(
      this.deviceCapabilities,
      this.cef,
      this.snmpServerIfIndex,
      this.iosVersion,
      this.trapSource,
      this.isIpClassless,
      this.nbarProtocolMap,
      this.ipSlaMap,
      this.ipSlaGroupMap,
      this.ipSlaScheduleMap,
      this.isIpSlaResponder,
      this.timeRangeDefinitionMap,
      this.aclMap,
      this.aclCommandsMap,
      this.rmonAlarmMap,
      this.rmonEventMap,
      this.frameRelayMapClassMap,
      this.interfaceMap,
      this.interfaceRelationSet,
      this.nbarInterfaces,
      this.pppMultilinkMap,
      this.frameRelayMap,
      this.nhrpInterfaceGroups,
      this.perPortVlanRanges,
      this.switchportMap,
      this.classNameIdMap,
      this.classIdNameMap,
      this.classMap,
      this.policyNameIdMap,
      this.policyIdNameMap,
      this.policyMap,
      this.serviceAclMap,
      this.servicePolicyMap,
      this.mappingMap,
      this.policyToClassListMap,
      this.nestingSet,
      this.matchStatementMap,
      this.netFlowExportDestinations,
      this.netFlowEgressInterfaces,
      netFlowIngressInterfaces,
      this.netFlowRouteCacheFlowInterfaces,
      this.netFlowExportVersion,
      this.ipFlowTopTalkers,
      this.flowTopTalkersMatches,
      this.flowCache,
      this.netflowMls,
      this.isMediatraceResponder,
      this.mediatraceInitiator,
      this.iwanDomainEntity,
      this.routeMapEntryIdNameMap,
      this.routeMapEntryNameIdMap,
      this.routeMapEntryMap,
      this.routeMapMatchMap,
      this.routeMapSetMap,
      this.routeMapInstanceMap,
      this.vrfMap,
      this.vrfAssociationMap,
      this.netflowExportSourceInterface,
      this.mlsQos,
      this.mlsQosTrustMap,
      this.flowExportersMap,
      this.flowRecordConfigsMap,
      this.flowMonitorsMap,
      this.objectGroupMap
    );
  }

  /**
   * Returns a copy in which only the route-cache interface list is replaced. The argument goes in
   * the third of the three consecutive String-list slots, right before the export version.
   */
  private ConfigModel replaceNetFlowRouteCacheFlowInterfaces(ImmutableList<String> netFlowRouteCacheFlowInterfaces) {
    return new ConfigModel(
      this.deviceCapabilities,
      this.cef,
      this.snmpServerIfIndex,
      this.iosVersion,
      this.trapSource,
      this.isIpClassless,
      this.nbarProtocolMap,
      this.ipSlaMap,
      this.ipSlaGroupMap,
      this.ipSlaScheduleMap,
      this.isIpSlaResponder,
      this.timeRangeDefinitionMap,
      this.aclMap,
      this.aclCommandsMap,
      this.rmonAlarmMap,
      this.rmonEventMap,
      this.frameRelayMapClassMap,
      this.interfaceMap,
      this.interfaceRelationSet,
      this.nbarInterfaces,
      this.pppMultilinkMap,
      this.frameRelayMap,
      this.nhrpInterfaceGroups,
      this.perPortVlanRanges,
      this.switchportMap,
      this.classNameIdMap,
      this.classIdNameMap,
      this.classMap,
      this.policyNameIdMap,
      this.policyIdNameMap,
      this.policyMap,
      this.serviceAclMap,
      this.servicePolicyMap,
      this.mappingMap,
      this.policyToClassListMap,
      this.nestingSet,
      this.matchStatementMap,
      this.netFlowExportDestinations,
      this.netFlowEgressInterfaces,
      this.netFlowIngressInterfaces,
      netFlowRouteCacheFlowInterfaces,
      this.netFlowExportVersion,
      this.ipFlowTopTalkers,
      this.flowTopTalkersMatches,
      this.flowCache,
      this.netflowMls,
      this.isMediatraceResponder,
      this.mediatraceInitiator,
      this.iwanDomainEntity,
      this.routeMapEntryIdNameMap,
      this.routeMapEntryNameIdMap,
      this.routeMapEntryMap,
      this.routeMapMatchMap,
      this.routeMapSetMap,
      this.routeMapInstanceMap,
      this.vrfMap,
      this.vrfAssociationMap,
      this.netflowExportSourceInterface,
      this.mlsQos,
      this.mlsQosTrustMap,
      this.flowExportersMap,
      this.flowRecordConfigsMap,
      this.flowMonitorsMap,
      this.objectGroupMap
    );
  }

  /**
   * The int parameter is boxed into the Integer field. The copy therefore always has a non-null
   * version, even when this model's version is null, and this method cannot set the version back
   * to null.
   */
  private ConfigModel replaceNetFlowExportVersion(int netFlowExportVersion) {
    return new ConfigModel(
      this.deviceCapabilities,
      this.cef,
      this.snmpServerIfIndex,
      this.iosVersion,
      this.trapSource,
      this.isIpClassless,
      this.nbarProtocolMap,
      this.ipSlaMap,
      this.ipSlaGroupMap,
      this.ipSlaScheduleMap,
      this.isIpSlaResponder,
      this.timeRangeDefinitionMap,
      this.aclMap,
      this.aclCommandsMap,
      this.rmonAlarmMap,
      this.rmonEventMap,
      this.frameRelayMapClassMap,
      this.interfaceMap,
      this.interfaceRelationSet,
      this.nbarInterfaces,
      this.pppMultilinkMap,
      this.frameRelayMap,
      this.nhrpInterfaceGroups,
      this.perPortVlanRanges,
      this.switchportMap,
      this.classNameIdMap,
      this.classIdNameMap,
      this.classMap,
      this.policyNameIdMap,
      this.policyIdNameMap,
      this.policyMap,
      this.serviceAclMap,
      this.servicePolicyMap,
      this.mappingMap,
      this.policyToClassListMap,
      this.nestingSet,
      this.matchStatementMap,
      this.netFlowExportDestinations,
      this.netFlowEgressInterfaces,
      this.netFlowIngressInterfaces,
      this.netFlowRouteCacheFlowInterfaces,
      netFlowExportVersion,
      this.ipFlowTopTalkers,
      this.flowTopTalkersMatches,
      this.flowCache,
      this.netflowMls,
      this.isMediatraceResponder,
      this.mediatraceInitiator,
      this.iwanDomainEntity,
      this.routeMapEntryIdNameMap,
      this.routeMapEntryNameIdMap,
      this.routeMapEntryMap,
      this.routeMapMatchMap,
      this.routeMapSetMap,
      this.routeMapInstanceMap,
      this.vrfMap,
      this.vrfAssociationMap,
      this.netflowExportSourceInterface,
      this.mlsQos,
      this.mlsQosTrustMap,
      this.flowExportersMap,
      this.flowRecordConfigsMap,
      this.flowMonitorsMap,
      this.objectGroupMap
    );
  }

    /**
     * Builds a copy with only iwanDomainEntity replaced. The parameter shadows the field of the
     * same name, so the bare name in the argument list takes the new value and every other
     * argument is this model's current field. If the parameter were renamed without changing the
     * argument, the old field would be passed and the method would quietly return an unchanged
     * copy.
     */
    private ConfigModel replaceIwanDomainEntity(IwanDomainEntity iwanDomainEntity) {
        // Arguments follow the constructor's parameter order, not the field declaration order. For
        // example, mlsQos is declared third but passed near the end, and netFlowEgressInterfaces
        // comes before netFlowIngressInterfaces here although the fields are declared the other
        // way round. Those two, and several String-keyed maps that sit next to each other, share a
        // type, so a swap still compiles; check any edit against the constructor signature. All 64
        // fields are passed, so adding a field means adding it to every helper in this class.
        return new ConfigModel(deviceCapabilities, cef, snmpServerIfIndex, iosVersion, trapSource, isIpClassless, nbarProtocolMap, ipSlaMap, ipSlaGroupMap, ipSlaScheduleMap, isIpSlaResponder,
                timeRangeDefinitionMap, aclMap, aclCommandsMap, rmonAlarmMap, rmonEventMap, frameRelayMapClassMap, interfaceMap, interfaceRelationSet, nbarInterfaces,
                pppMultilinkMap, frameRelayMap, nhrpInterfaceGroups, perPortVlanRanges, switchportMap, classNameIdMap,
                classIdNameMap, classMap, policyNameIdMap, policyIdNameMap, policyMap, serviceAclMap, servicePolicyMap,
                mappingMap, policyToClassListMap, nestingSet, matchStatementMap, netFlowExportDestinations, netFlowEgressInterfaces,
                netFlowIngressInterfaces, netFlowRouteCacheFlowInterfaces, netFlowExportVersion, ipFlowTopTalkers,
                flowTopTalkersMatches, flowCache, netflowMls, isMediatraceResponder, mediatraceInitiator,
                iwanDomainEntity, routeMapEntryIdNameMap, routeMapEntryNameIdMap, routeMapEntryMap, routeMapMatchMap, routeMapSetMap,
                routeMapInstanceMap, vrfMap, vrfAssociationMap, netflowExportSourceInterface, mlsQos, mlsQosTrustMap,
                flowExportersMap, flowRecordConfigsMap, flowMonitorsMap, objectGroupMap);
    }

    /**
     * Copy with only ipFlowTopTalkers replaced. It relies on the same parameter shadowing and
     * argument order as replaceIwanDomainEntity.
     */
    private ConfigModel replaceIpFlowTopTalkers(IpFlowTopTalkers ipFlowTopTalkers) {
        return new ConfigModel(deviceCapabilities, cef, snmpServerIfIndex, iosVersion, trapSource, isIpClassless, nbarProtocolMap, ipSlaMap, ipSlaGroupMap, ipSlaScheduleMap, isIpSlaResponder,
                timeRangeDefinitionMap, aclMap, aclCommandsMap, rmonAlarmMap, rmonEventMap, frameRelayMapClassMap, interfaceMap, interfaceRelationSet, nbarInterfaces,
                pppMultilinkMap, frameRelayMap, nhrpInterfaceGroups, perPortVlanRanges, switchportMap, classNameIdMap,
                classIdNameMap, classMap, policyNameIdMap, policyIdNameMap, policyMap, serviceAclMap, servicePolicyMap,
                mappingMap, policyToClassListMap, nestingSet, matchStatementMap, netFlowExportDestinations, netFlowEgressInterfaces,
                netFlowIngressInterfaces, netFlowRouteCacheFlowInterfaces, netFlowExportVersion, ipFlowTopTalkers,
                flowTopTalkersMatches, flowCache, netflowMls, isMediatraceResponder, mediatraceInitiator,
                iwanDomainEntity, routeMapEntryIdNameMap, routeMapEntryNameIdMap, routeMapEntryMap, routeMapMatchMap, routeMapSetMap,
                routeMapInstanceMap, vrfMap, vrfAssociationMap, netflowExportSourceInterface, mlsQos, mlsQosTrustMap,
                flowExportersMap, flowRecordConfigsMap, flowMonitorsMap, objectGroupMap);
    }

    /**
     * Copy with only the top-talkers match list replaced. The whole list is swapped at once; no
     * entries are merged with the current list.
     */
    private ConfigModel replaceFlowTopTalkersMatches(ImmutableList<FlowTopTalkersMatch> flowTopTalkersMatches) {
        return new ConfigModel(deviceCapabilities, cef, snmpServerIfIndex, iosVersion, trapSource, isIpClassless, nbarProtocolMap, ipSlaMap, ipSlaGroupMap, ipSlaScheduleMap, isIpSlaResponder,
                timeRangeDefinitionMap, aclMap, aclCommandsMap, rmonAlarmMap, rmonEventMap, frameRelayMapClassMap, interfaceMap, interfaceRelationSet, nbarInterfaces,
                pppMultilinkMap, frameRelayMap, nhrpInterfaceGroups, perPortVlanRanges, switchportMap, classNameIdMap,
                classIdNameMap, classMap, policyNameIdMap, policyIdNameMap, policyMap, serviceAclMap, servicePolicyMap,
                mappingMap, policyToClassListMap, nestingSet, matchStatementMap, netFlowExportDestinations, netFlowEgressInterfaces,
                netFlowIngressInterfaces, netFlowRouteCacheFlowInterfaces, netFlowExportVersion, ipFlowTopTalkers,
                flowTopTalkersMatches, flowCache, netflowMls, isMediatraceResponder, mediatraceInitiator,
                iwanDomainEntity, routeMapEntryIdNameMap, routeMapEntryNameIdMap, routeMapEntryMap, routeMapMatchMap, routeMapSetMap,
                routeMapInstanceMap, vrfMap, vrfAssociationMap, netflowExportSourceInterface, mlsQos, mlsQosTrustMap,
                flowExportersMap, flowRecordConfigsMap, flowMonitorsMap, objectGroupMap);
    }

    /**
     * Copy with only netflowExportSourceInterface replaced. The method name is shorter than the
     * field, but the parameter keeps the field's exact name, which is what makes it shadow the
     * field in the argument list.
     */
    private ConfigModel replaceNetflowExportSource(String netflowExportSourceInterface) {
        return new ConfigModel(deviceCapabilities, cef, snmpServerIfIndex, iosVersion, trapSource, isIpClassless, nbarProtocolMap, ipSlaMap, ipSlaGroupMap, ipSlaScheduleMap, isIpSlaResponder,
                timeRangeDefinitionMap, aclMap, aclCommandsMap, rmonAlarmMap, rmonEventMap, frameRelayMapClassMap, interfaceMap, interfaceRelationSet, nbarInterfaces,
                pppMultilinkMap, frameRelayMap, nhrpInterfaceGroups, perPortVlanRanges, switchportMap, classNameIdMap,
                classIdNameMap, classMap, policyNameIdMap, policyIdNameMap, policyMap, serviceAclMap, servicePolicyMap,
                mappingMap, policyToClassListMap, nestingSet, matchStatementMap, netFlowExportDestinations, netFlowEgressInterfaces,
                netFlowIngressInterfaces, netFlowRouteCacheFlowInterfaces, netFlowExportVersion, ipFlowTopTalkers,
                flowTopTalkersMatches, flowCache, netflowMls, isMediatraceResponder, mediatraceInitiator,
                iwanDomainEntity, routeMapEntryIdNameMap, routeMapEntryNameIdMap, routeMapEntryMap, routeMapMatchMap, routeMapSetMap,
                routeMapInstanceMap, vrfMap, vrfAssociationMap, netflowExportSourceInterface, mlsQos, mlsQosTrustMap,
                flowExportersMap, flowRecordConfigsMap, flowMonitorsMap, objectGroupMap);
    }

    /**
     * Copy with only flowCache replaced. It relies on the same shadowing and argument order as the
     * other helpers.
     */
    private ConfigModel replaceFlowCache(FlowCache flowCache) {
        return new ConfigModel(deviceCapabilities, cef, snmpServerIfIndex, iosVersion, trapSource, isIpClassless, nbarProtocolMap, ipSlaMap, ipSlaGroupMap, ipSlaScheduleMap, isIpSlaResponder,
                timeRangeDefinitionMap, aclMap, aclCommandsMap, rmonAlarmMap, rmonEventMap, frameRelayMapClassMap, interfaceMap, interfaceRelationSet, nbarInterfaces,
                pppMultilinkMap, frameRelayMap, nhrpInterfaceGroups, perPortVlanRanges, switchportMap, classNameIdMap,
                classIdNameMap, classMap, policyNameIdMap, policyIdNameMap, policyMap, serviceAclMap, servicePolicyMap,
                mappingMap, policyToClassListMap, nestingSet, matchStatementMap, netFlowExportDestinations, netFlowEgressInterfaces,
                netFlowIngressInterfaces, netFlowRouteCacheFlowInterfaces, netFlowExportVersion, ipFlowTopTalkers,
                flowTopTalkersMatches, flowCache, netflowMls, isMediatraceResponder, mediatraceInitiator,
                iwanDomainEntity, routeMapEntryIdNameMap, routeMapEntryNameIdMap, routeMapEntryMap, routeMapMatchMap, routeMapSetMap,
                routeMapInstanceMap, vrfMap, vrfAssociationMap, netflowExportSourceInterface, mlsQos, mlsQosTrustMap,
                flowExportersMap, flowRecordConfigsMap, flowMonitorsMap, objectGroupMap);
    }

    /**
     * Copy with only netflowMls replaced. The parameter's casing matches the field (netflowMls),
     * not the method name, so it still shadows the field.
     */
    private ConfigModel replaceNetflowMLS(NetflowMLS netflowMls) {
        return new ConfigModel(deviceCapabilities, cef, snmpServerIfIndex, iosVersion, trapSource, isIpClassless, nbarProtocolMap, ipSlaMap, ipSlaGroupMap, ipSlaScheduleMap, isIpSlaResponder,
                timeRangeDefinitionMap, aclMap, aclCommandsMap, rmonAlarmMap, rmonEventMap, frameRelayMapClassMap, interfaceMap, interfaceRelationSet, nbarInterfaces,
                pppMultilinkMap, frameRelayMap, nhrpInterfaceGroups, perPortVlanRanges, switchportMap, classNameIdMap,
                classIdNameMap, classMap, policyNameIdMap, policyIdNameMap, policyMap, serviceAclMap, servicePolicyMap,
                mappingMap, policyToClassListMap, nestingSet, matchStatementMap, netFlowExportDestinations, netFlowEgressInterfaces,
                netFlowIngressInterfaces, netFlowRouteCacheFlowInterfaces, netFlowExportVersion, ipFlowTopTalkers,
                flowTopTalkersMatches, flowCache, netflowMls, isMediatraceResponder, mediatraceInitiator,
                iwanDomainEntity, routeMapEntryIdNameMap, routeMapEntryNameIdMap, routeMapEntryMap, routeMapMatchMap, routeMapSetMap,
                routeMapInstanceMap, vrfMap, vrfAssociationMap, netflowExportSourceInterface, mlsQos, mlsQosTrustMap,
                flowExportersMap, flowRecordConfigsMap, flowMonitorsMap, objectGroupMap);
    }

    /**
     * Copy with only mediatraceInitiator replaced. isMediatraceResponder is passed through
     * unchanged, so the initiator and responder settings vary independently.
     */
    private ConfigModel replaceMediatraceInitiator(MediatraceInitiator mediatraceInitiator) {
        return new ConfigModel(deviceCapabilities, cef, snmpServerIfIndex, iosVersion, trapSource, isIpClassless, nbarProtocolMap, ipSlaMap, ipSlaGroupMap, ipSlaScheduleMap, isIpSlaResponder,
                timeRangeDefinitionMap, aclMap, aclCommandsMap, rmonAlarmMap, rmonEventMap, frameRelayMapClassMap, interfaceMap, interfaceRelationSet, nbarInterfaces,
                pppMultilinkMap, frameRelayMap, nhrpInterfaceGroups, perPortVlanRanges, switchportMap, classNameIdMap,
                classIdNameMap, classMap, policyNameIdMap, policyIdNameMap, policyMap, serviceAclMap, servicePolicyMap,
                mappingMap, policyToClassListMap, nestingSet, matchStatementMap, netFlowExportDestinations, netFlowEgressInterfaces,
                netFlowIngressInterfaces, netFlowRouteCacheFlowInterfaces, netFlowExportVersion, ipFlowTopTalkers,
                flowTopTalkersMatches, flowCache, netflowMls, isMediatraceResponder, mediatraceInitiator,
                iwanDomainEntity, routeMapEntryIdNameMap, routeMapEntryNameIdMap, routeMapEntryMap, routeMapMatchMap, routeMapSetMap,
                routeMapInstanceMap, vrfMap, vrfAssociationMap, netflowExportSourceInterface, mlsQos, mlsQosTrustMap,
                flowExportersMap, flowRecordConfigsMap, flowMonitorsMap, objectGroupMap);
    }

    /**
     * Copy with only the responder flag replaced. The flag is a primitive boolean, so the copy
     * always carries true or false and never null.
     */
    private ConfigModel replaceMediatraceResponder(boolean isMediatraceResponder) {
        return new ConfigModel(deviceCapabilities, cef, snmpServerIfIndex, iosVersion, trapSource, isIpClassless, nbarProtocolMap, ipSlaMap, ipSlaGroupMap, ipSlaScheduleMap, isIpSlaResponder,
                timeRangeDefinitionMap, aclMap, aclCommandsMap, rmonAlarmMap, rmonEventMap, frameRelayMapClassMap, interfaceMap, interfaceRelationSet, nbarInterfaces,
                pppMultilinkMap, frameRelayMap, nhrpInterfaceGroups, perPortVlanRanges, switchportMap, classNameIdMap,
                classIdNameMap, classMap, policyNameIdMap, policyIdNameMap, policyMap, serviceAclMap, servicePolicyMap,
                mappingMap, policyToClassListMap, nestingSet, matchStatementMap, netFlowExportDestinations, netFlowEgressInterfaces,
                netFlowIngressInterfaces, netFlowRouteCacheFlowInterfaces, netFlowExportVersion, ipFlowTopTalkers,
                flowTopTalkersMatches, flowCache, netflowMls, isMediatraceResponder, mediatraceInitiator,
                iwanDomainEntity, routeMapEntryIdNameMap, routeMapEntryNameIdMap, routeMapEntryMap, routeMapMatchMap, routeMapSetMap,
                routeMapInstanceMap, vrfMap, vrfAssociationMap, netflowExportSourceInterface, mlsQos, mlsQosTrustMap,
                flowExportersMap, flowRecordConfigsMap, flowMonitorsMap, objectGroupMap);
    }

  /**
   * Replaces the two route map lookups and routeMapEntryMap in one copy, so one of them can't be
   * swapped while the others are left from the old snapshot.
   */
  private ConfigModel replaceRouteMapEntryMap(ImmutableMap<RouteMapEntryId, ImmutablePair<String, Integer>> routeMapEntryIdNameMap,
                                              ImmutableMap<ImmutablePair<String, Integer>, RouteMapEntryId> routeMapEntryNameIdMap,
                                              ImmutableMap<RouteMapEntryId, RouteMapEntry> routeMapEntryMap) {
    // Arguments follow the constructor's parameter order, which is not the field declaration
    // order; mlsQos, for one, sits near the end. Several arguments share a type: the three netflow
    // interface lists, trapSource and netflowExportSourceInterface, routeMapInstanceMap and
    // vrfAssociationMap, and nhrpInterfaceGroups and perPortVlanRanges. Swapping two of these
    // still compiles. A new field must go in at the same position in every replace method.
    return new ConfigModel(deviceCapabilities, cef, snmpServerIfIndex, iosVersion, trapSource, isIpClassless, nbarProtocolMap, ipSlaMap, ipSlaGroupMap,
        ipSlaScheduleMap, isIpSlaResponder, timeRangeDefinitionMap, aclMap, aclCommandsMap, rmonAlarmMap, rmonEventMap, frameRelayMapClassMap, interfaceMap,
        interfaceRelationSet, nbarInterfaces, pppMultilinkMap, frameRelayMap, nhrpInterfaceGroups, perPortVlanRanges, switchportMap, classNameIdMap, classIdNameMap,
        classMap, policyNameIdMap, policyIdNameMap, policyMap, serviceAclMap, servicePolicyMap, mappingMap, policyToClassListMap, nestingSet, matchStatementMap,
        netFlowExportDestinations, netFlowEgressInterfaces, netFlowIngressInterfaces, netFlowRouteCacheFlowInterfaces, netFlowExportVersion, ipFlowTopTalkers,
        flowTopTalkersMatches, flowCache, netflowMls, isMediatraceResponder, mediatraceInitiator, iwanDomainEntity, routeMapEntryIdNameMap, routeMapEntryNameIdMap,
        routeMapEntryMap, routeMapMatchMap, routeMapSetMap, routeMapInstanceMap, vrfMap, vrfAssociationMap, netflowExportSourceInterface, mlsQos, mlsQosTrustMap,
        flowExportersMap, flowRecordConfigsMap, flowMonitorsMap, objectGroupMap);
  }

  /**
   * The parameter shadows the field of the same name, so the argument fills that field's slot and
   * every other slot is copied from this instance. If the parameter were renamed without changing
   * the call, the old field value would be passed instead, with no compile error.
   */
  private ConfigModel replaceRouteMapMatchMap(ImmutableMap<ImmutablePair<String, Integer>, ImmutableSet<RouteMapMatch>> routeMapMatchMap) {
    return new ConfigModel(deviceCapabilities, cef, snmpServerIfIndex, iosVersion, trapSource, isIpClassless, nbarProtocolMap, ipSlaMap, ipSlaGroupMap,
        ipSlaScheduleMap, isIpSlaResponder, timeRangeDefinitionMap, aclMap, aclCommandsMap, rmonAlarmMap, rmonEventMap, frameRelayMapClassMap, interfaceMap,
        interfaceRelationSet, nbarInterfaces, pppMultilinkMap, frameRelayMap, nhrpInterfaceGroups, perPortVlanRanges, switchportMap, classNameIdMap, classIdNameMap,
        classMap, policyNameIdMap, policyIdNameMap, policyMap, serviceAclMap, servicePolicyMap, mappingMap, policyToClassListMap, nestingSet, matchStatementMap,
        netFlowExportDestinations, netFlowEgressInterfaces, netFlowIngressInterfaces, netFlowRouteCacheFlowInterfaces, netFlowExportVersion, ipFlowTopTalkers,
        flowTopTalkersMatches, flowCache, netflowMls, isMediatraceResponder, mediatraceInitiator, iwanDomainEntity, routeMapEntryIdNameMap, routeMapEntryNameIdMap,
        routeMapEntryMap, routeMapMatchMap, routeMapSetMap, routeMapInstanceMap, vrfMap, vrfAssociationMap, netflowExportSourceInterface, mlsQos, mlsQosTrustMap,
        flowExportersMap, flowRecordConfigsMap, flowMonitorsMap, objectGroupMap);
  }

  /**
   * Returns a copy that differs only in routeMapSetMap, leaving routeMapMatchMap and the entry
   * maps as they are. A caller changing both match and set data needs two calls.
   */
  private ConfigModel replaceRouteMapSetMap(ImmutableMap<ImmutablePair<String, Integer>, ImmutableSet<RouteMapSet>> routeMapSetMap) {
    return new ConfigModel(deviceCapabilities, cef, snmpServerIfIndex, iosVersion, trapSource, isIpClassless, nbarProtocolMap, ipSlaMap, ipSlaGroupMap,
        ipSlaScheduleMap, isIpSlaResponder, timeRangeDefinitionMap, aclMap, aclCommandsMap, rmonAlarmMap, rmonEventMap, frameRelayMapClassMap, interfaceMap,
        interfaceRelationSet, nbarInterfaces, pppMultilinkMap, frameRelayMap, nhrpInterfaceGroups, perPortVlanRanges, switchportMap, classNameIdMap, classIdNameMap,
        classMap, policyNameIdMap, policyIdNameMap, policyMap, serviceAclMap, servicePolicyMap, mappingMap, policyToClassListMap, nestingSet, matchStatementMap,
        netFlowExportDestinations, netFlowEgressInterfaces, netFlowIngressInterfaces, netFlowRouteCacheFlowInterfaces, netFlowExportVersion, ipFlowTopTalkers,
        flowTopTalkersMatches, flowCache, netflowMls, isMediatraceResponder, mediatraceInitiator, iwanDomainEntity, routeMapEntryIdNameMap, routeMapEntryNameIdMap,
        routeMapEntryMap, routeMapMatchMap, routeMapSetMap, routeMapInstanceMap, vrfMap, vrfAssociationMap, netflowExportSourceInterface, mlsQos, mlsQosTrustMap,
        flowExportersMap, flowRecordConfigsMap, flowMonitorsMap, objectGroupMap);
  }

  /**
   * Returns a copy that differs only in routeMapInstanceMap. This map shares its
   * ImmutableMap<String, String> type with vrfAssociationMap, so the argument's slot is the only
   * thing separating the two.
   */
  private ConfigModel replaceRouteMapInstanceMap(ImmutableMap<String, String> routeMapInstanceMap) {
    return new ConfigModel(deviceCapabilities, cef, snmpServerIfIndex, iosVersion, trapSource, isIpClassless, nbarProtocolMap, ipSlaMap, ipSlaGroupMap,
        ipSlaScheduleMap, isIpSlaResponder, timeRangeDefinitionMap, aclMap, aclCommandsMap, rmonAlarmMap, rmonEventMap, frameRelayMapClassMap, interfaceMap,
        interfaceRelationSet, nbarInterfaces, pppMultilinkMap, frameRelayMap, nhrpInterfaceGroups, perPortVlanRanges, switchportMap, classNameIdMap, classIdNameMap,
        classMap, policyNameIdMap, policyIdNameMap, policyMap, serviceAclMap, servicePolicyMap, mappingMap, policyToClassListMap, nestingSet, matchStatementMap,
        netFlowExportDestinations, netFlowEgressInterfaces, netFlowIngressInterfaces, netFlowRouteCacheFlowInterfaces, netFlowExportVersion, ipFlowTopTalkers,
        flowTopTalkersMatches, flowCache, netflowMls, isMediatraceResponder, mediatraceInitiator, iwanDomainEntity, routeMapEntryIdNameMap, routeMapEntryNameIdMap,
        routeMapEntryMap, routeMapMatchMap, routeMapSetMap, routeMapInstanceMap, vrfMap, vrfAssociationMap, netflowExportSourceInterface, mlsQos, mlsQosTrustMap,
        flowExportersMap, flowRecordConfigsMap, flowMonitorsMap, objectGroupMap);
  }

  /**
   * Returns a copy that differs only in vrfMap. vrfAssociationMap is kept as it was, even when it
   * still names keys the new map no longer holds.
   */
  private ConfigModel replaceVrfMap(ImmutableMap<String, Vrf> vrfMap) {
    return new ConfigModel(deviceCapabilities, cef, snmpServerIfIndex, iosVersion, trapSource, isIpClassless, nbarProtocolMap, ipSlaMap, ipSlaGroupMap,
        ipSlaScheduleMap, isIpSlaResponder, timeRangeDefinitionMap, aclMap, aclCommandsMap, rmonAlarmMap, rmonEventMap, frameRelayMapClassMap, interfaceMap,
        interfaceRelationSet, nbarInterfaces, pppMultilinkMap, frameRelayMap, nhrpInterfaceGroups, perPortVlanRanges, switchportMap, classNameIdMap, classIdNameMap,
        classMap, policyNameIdMap, policyIdNameMap, policyMap, serviceAclMap, servicePolicyMap, mappingMap, policyToClassListMap, nestingSet, matchStatementMap,
        netFlowExportDestinations, netFlowEgressInterfaces, netFlowIngressInterfaces, netFlowRouteCacheFlowInterfaces, netFlowExportVersion, ipFlowTopTalkers,
        flowTopTalkersMatches, flowCache, netflowMls, isMediatraceResponder, mediatraceInitiator, iwanDomainEntity, routeMapEntryIdNameMap, routeMapEntryNameIdMap,
        routeMapEntryMap, routeMapMatchMap, routeMapSetMap, routeMapInstanceMap, vrfMap, vrfAssociationMap, netflowExportSourceInterface, mlsQos, mlsQosTrustMap,
        flowExportersMap, flowRecordConfigsMap, flowMonitorsMap, objectGroupMap);
  }

  /**
   * Returns a copy that differs only in vrfAssociationMap; vrfMap is kept from this instance.
   */
  private ConfigModel replaceVrfAssociationMap(ImmutableMap<String, String> vrfAssociationMap) {
    return new ConfigModel(deviceCapabilities, cef, snmpServerIfIndex, iosVersion, trapSource, isIpClassless, nbarProtocolMap, ipSlaMap, ipSlaGroupMap,
        ipSlaScheduleMap, isIpSlaResponder, timeRangeDefinitionMap, aclMap, aclCommandsMap, rmonAlarmMap, rmonEventMap, frameRelayMapClassMap, interfaceMap,
        interfaceRelationSet, nbarInterfaces, pppMultilinkMap, frameRelayMap, nhrpInterfaceGroups, perPortVlanRanges, switchportMap, classNameIdMap, classIdNameMap,
        classMap, policyNameIdMap, policyIdNameMap, policyMap, serviceAclMap, servicePolicyMap, mappingMap, policyToClassListMap, nestingSet, matchStatementMap,
        netFlowExportDestinations, netFlowEgressInterfaces, netFlowIngressInterfaces, netFlowRouteCacheFlowInterfaces, netFlowExportVersion, ipFlowTopTalkers,
        flowTopTalkersMatches, flowCache, netflowMls, isMediatraceResponder, mediatraceInitiator, iwanDomainEntity, routeMapEntryIdNameMap, routeMapEntryNameIdMap,
        routeMapEntryMap, routeMapMatchMap, routeMapSetMap, routeMapInstanceMap, vrfMap, vrfAssociationMap, netflowExportSourceInterface, mlsQos, mlsQosTrustMap,
        flowExportersMap, flowRecordConfigsMap, flowMonitorsMap, objectGroupMap);
  }

  /**
   * Returns a copy that differs only in mlsQos; mlsQosTrustMap is kept from this instance.
   */
  private ConfigModel replaceMlsQos(MlsQos mlsQos) {
    return new ConfigModel(deviceCapabilities, cef, snmpServerIfIndex, iosVersion, trapSource, isIpClassless, nbarProtocolMap, ipSlaMap, ipSlaGroupMap,
        ipSlaScheduleMap, isIpSlaResponder, timeRangeDefinitionMap, aclMap, aclCommandsMap, rmonAlarmMap, rmonEventMap, frameRelayMapClassMap, interfaceMap,
        interfaceRelationSet, nbarInterfaces, pppMultilinkMap, frameRelayMap, nhrpInterfaceGroups, perPortVlanRanges, switchportMap, classNameIdMap, classIdNameMap,
        classMap, policyNameIdMap, policyIdNameMap, policyMap, serviceAclMap, servicePolicyMap, mappingMap, policyToClassListMap, nestingSet, matchStatementMap,
        netFlowExportDestinations, netFlowEgressInterfaces, netFlowIngressInterfaces, netFlowRouteCacheFlowInterfaces, netFlowExportVersion, ipFlowTopTalkers,
        flowTopTalkersMatches, flowCache, netflowMls, isMediatraceResponder, mediatraceInitiator, iwanDomainEntity, routeMapEntryIdNameMap, routeMapEntryNameIdMap,
        routeMapEntryMap, routeMapMatchMap, routeMapSetMap, routeMapInstanceMap, vrfMap, vrfAssociationMap, netflowExportSourceInterface, mlsQos, mlsQosTrustMap,
        flowExportersMap, flowRecordConfigsMap, flowMonitorsMap, objectGroupMap);
  }

  /**
   * Returns a copy that differs only in objectGroupMap. aclMap and aclCommandsMap are carried over
   * unchanged.
   */
  private ConfigModel replaceObjectGroupMap(ImmutableMap<String, ObjectGroup> objectGroupMap) {
    return new ConfigModel(deviceCapabilities, cef, snmpServerIfIndex, iosVersion, trapSource, isIpClassless, nbarProtocolMap, ipSlaMap, ipSlaGroupMap,
        ipSlaScheduleMap, isIpSlaResponder, timeRangeDefinitionMap, aclMap, aclCommandsMap, rmonAlarmMap, rmonEventMap, frameRelayMapClassMap, interfaceMap,
        interfaceRelationSet, nbarInterfaces, pppMultilinkMap, frameRelayMap, nhrpInterfaceGroups, perPortVlanRanges, switchportMap, classNameIdMap, classIdNameMap,
        classMap, policyNameIdMap, policyIdNameMap, policyMap, serviceAclMap, servicePolicyMap, mappingMap, policyToClassListMap, nestingSet, matchStatementMap,
        netFlowExportDestinations, netFlowEgressInterfaces, netFlowIngressInterfaces, netFlowRouteCacheFlowInterfaces, netFlowExportVersion, ipFlowTopTalkers,
        flowTopTalkersMatches, flowCache, netflowMls, isMediatraceResponder, mediatraceInitiator, iwanDomainEntity, routeMapEntryIdNameMap, routeMapEntryNameIdMap,
        routeMapEntryMap, routeMapMatchMap, routeMapSetMap, routeMapInstanceMap, vrfMap, vrfAssociationMap, netflowExportSourceInterface, mlsQos, mlsQosTrustMap,
        flowExportersMap, flowRecordConfigsMap, flowMonitorsMap, objectGroupMap);
  }

    /**
     * Rebuilds the whole model with only the flow exporters changed. The parameter shares the
     * field's name, so the new map is what lands in its slot; renaming the parameter would
     * silently pass the old field instead.
     */
    private ConfigModel replaceFlowExportersMap(ImmutableMap<String, FlowExporter> flowExportersMap) {
        // Arguments follow the constructor's parameter order, not the field order above; for
        // example ipSlaGroupMap comes before ipSlaScheduleMap, and egress comes before ingress.
        // Many slots share a type such as ImmutableList<String> or ImmutableMap<String, String>,
        // so swapping two of them still compiles and quietly mixes up fields.
        return new ConfigModel(
                deviceCapabilities,
                cef,
                snmpServerIfIndex,
                iosVersion,
                trapSource,
                isIpClassless,
                nbarProtocolMap,
                ipSlaMap,
                ipSlaGroupMap,
                ipSlaScheduleMap,
                isIpSlaResponder,
                timeRangeDefinitionMap,
                aclMap,
                aclCommandsMap,
                rmonAlarmMap,
                rmonEventMap,
                frameRelayMapClassMap,
                interfaceMap,
                interfaceRelationSet,
                nbarInterfaces,
                pppMultilinkMap,
                frameRelayMap,
                nhrpInterfaceGroups,
                perPortVlanRanges,
                switchportMap,
                classNameIdMap,
                classIdNameMap,
                classMap,
                policyNameIdMap,
                policyIdNameMap,
                policyMap,
                serviceAclMap,
                servicePolicyMap,
                mappingMap,
                policyToClassListMap,
                nestingSet,
                matchStatementMap,
                netFlowExportDestinations,
                netFlowEgressInterfaces,
                netFlowIngressInterfaces,
                netFlowRouteCacheFlowInterfaces,
                netFlowExportVersion,
                ipFlowTopTalkers,
                flowTopTalkersMatches,
                flowCache,
                netflowMls,
                isMediatraceResponder,
                mediatraceInitiator,
                iwanDomainEntity,
                routeMapEntryIdNameMap,
                routeMapEntryNameIdMap,
                routeMapEntryMap,
                routeMapMatchMap,
                routeMapSetMap,
                routeMapInstanceMap,
                vrfMap,
                vrfAssociationMap,
                netflowExportSourceInterface,
                mlsQos,
                mlsQosTrustMap,
                flowExportersMap,
                flowRecordConfigsMap,
                flowMonitorsMap,
                objectGroupMap
        );
    }

    /**
     * Same rebuild as replaceFlowExportersMap, with the flow record configs map as the only new
     * value. The argument list must stay in step with the constructor in the same way.
     */
    private ConfigModel replaceFlowRecordConfigsMap(ImmutableMap<String, FlowRecordConfig> flowRecordConfigsMap) {
        return new ConfigModel(
                deviceCapabilities,
                cef,
                snmpServerIfIndex,
                iosVersion,
                trapSource,
                isIpClassless,
                nbarProtocolMap,
                ipSlaMap,
                ipSlaGroupMap,
                ipSlaScheduleMap,
                isIpSlaResponder,
                timeRangeDefinitionMap,
                aclMap,
                aclCommandsMap,
                rmonAlarmMap,
                rmonEventMap,
                frameRelayMapClassMap,
                interfaceMap,
                interfaceRelationSet,
                nbarInterfaces,
                pppMultilinkMap,
                frameRelayMap,
                nhrpInterfaceGroups,
                perPortVlanRanges,
                switchportMap,
                classNameIdMap,
                classIdNameMap,
                classMap,
                policyNameIdMap,
                policyIdNameMap,
                policyMap,
                serviceAclMap,
                servicePolicyMap,
                mappingMap,
                policyToClassListMap,
                nestingSet,
                matchStatementMap,
                netFlowExportDestinations,
                netFlowEgressInterfaces,
                netFlowIngressInterfaces,
                netFlowRouteCacheFlowInterfaces,
                netFlowExportVersion,
                ipFlowTopTalkers,
                flowTopTalkersMatches,
                flowCache,
                netflowMls,
                isMediatraceResponder,
                mediatraceInitiator,
                iwanDomainEntity,
                routeMapEntryIdNameMap,
                routeMapEntryNameIdMap,
                routeMapEntryMap,
                routeMapMatchMap,
                routeMapSetMap,
                routeMapInstanceMap,
                vrfMap,
                vrfAssociationMap,
                netflowExportSourceInterface,
                mlsQos,
                mlsQosTrustMap,
                flowExportersMap,
                flowRecordConfigsMap,
                flowMonitorsMap,
                objectGroupMap
        );
    }

    /**
     * Same rebuild as replaceFlowExportersMap, with the flow monitors map as the only new value.
     */
    private ConfigModel replaceFlowMonitorsMap(ImmutableMap<String, FlowMonitor> flowMonitorsMap) {
        return new ConfigModel(
                deviceCapabilities,
                cef,
                snmpServerIfIndex,
                iosVersion,
                trapSource,
                isIpClassless,
                nbarProtocolMap,
                ipSlaMap,
                ipSlaGroupMap,
                ipSlaScheduleMap,
                isIpSlaResponder,
                timeRangeDefinitionMap,
                aclMap,
                aclCommandsMap,
                rmonAlarmMap,
                rmonEventMap,
                frameRelayMapClassMap,
                interfaceMap,
                interfaceRelationSet,
                nbarInterfaces,
                pppMultilinkMap,
                frameRelayMap,
                nhrpInterfaceGroups,
                perPortVlanRanges,
                switchportMap,
                classNameIdMap,
                classIdNameMap,
                classMap,
                policyNameIdMap,
                policyIdNameMap,
                policyMap,
                serviceAclMap,
                servicePolicyMap,
                mappingMap,
                policyToClassListMap,
                nestingSet,
                matchStatementMap,
                netFlowExportDestinations,
                netFlowEgressInterfaces,
                netFlowIngressInterfaces,
                netFlowRouteCacheFlowInterfaces,
                netFlowExportVersion,
                ipFlowTopTalkers,
                flowTopTalkersMatches,
                flowCache,
                netflowMls,
                isMediatraceResponder,
                mediatraceInitiator,
                iwanDomainEntity,
                routeMapEntryIdNameMap,
                routeMapEntryNameIdMap,
                routeMapEntryMap,
                routeMapMatchMap,
                routeMapSetMap,
                routeMapInstanceMap,
                vrfMap,
                vrfAssociationMap,
                netflowExportSourceInterface,
                mlsQos,
                mlsQosTrustMap,
                flowExportersMap,
                flowRecordConfigsMap,
                flowMonitorsMap,
                objectGroupMap
        );
    }

    /**
     * Turns a missing name into NoSuchObjectException, so callers never get a null id back.
     */
    private PolicyId getPolicyId(String policyName) throws NoSuchObjectException {
        PolicyId policyId = policyNameIdMap.get(policyName);
        if (policyId == null) {
            throw new NoSuchObjectException("no such policy: " + policyName);
        }
        return policyId;
    }

    private ClassId getClassId(String className) throws NoSuchObjectException {
        ClassId classId = classNameIdMap.get(className);
        if (classId == null) {
            throw new NoSuchObjectException("no such class: " + className);
        }
        return classId;
    }

    /**
     * The key is the whole pair; the same name with a different number is a different entry.
     */
    private RouteMapEntryId getRouteMapEntryId(ImmutablePair<String, Integer> routeMapEntry) throws NoSuchObjectException {
        RouteMapEntryId entryId = routeMapEntryNameIdMap.get(routeMapEntry);
        if (entryId == null) {
            throw new NoSuchObjectException("no such route map entry: " + routeMapEntry);
        }
        return entryId;
    }

    public DeviceCapabilities getDeviceCapabilities() {
        return deviceCapabilities;
    }

    /**
     * Returns this when nothing changes, so callers can compare by identity to see whether an edit
     * had any effect. Objects.equals treats two nulls as equal, so setting null over null is also
     * a no-op.
     */
    public ConfigModel setDeviceCapabilities(DeviceCapabilities deviceCapabilities) {
        if (Objects.equals(this.deviceCapabilities, deviceCapabilities)) {
            return this;
        }
        return replaceDeviceCapabilities(deviceCapabilities);
    }

    public Cef getCef() {
        return cef;
    }

    public MlsQos getMlsQos() {
        return mlsQos;
    }

    public ConfigModel setMlsQos(MlsQos mlsQos) {
        if (Objects.equals(this.mlsQos, mlsQos)) {
            return this;
        }
        return replaceMlsQos(mlsQos);
    }

    /**
     * IllegalModelException is not in this method's throws clause, which only compiles if it is
     * unchecked. Callers are therefore not forced to handle a duplicate name.
     */
    public ConfigModel addObjectGroup(String objectGroupName, ObjectGroup.Type type) {
        if (objectGroupName == null) {
            throw new IllegalArgumentException("objectGroupName is null");
        }
        if (type == null) {
            throw new IllegalArgumentException("type is null");
        }
        // An existing group is rejected, not replaced.
        if (objectGroupMap.containsKey(objectGroupName)) {
            throw new IllegalModelException("objectGroup already exists");
        }
        ImmutableMap<String, ObjectGroup> objectGroupMapping = CollectionUtils.immutablePut(
                objectGroupMap,
                objectGroupName,
                new ObjectGroup(objectGroupName, type)
        );
        return replaceObjectGroupMap(objectGroupMapping);
    }

    public ConfigModel removeObjectGroup(String objectGroupName) {
        if (objectGroupName == null) {
            throw new IllegalArgumentException("objectGroupName is null");
        }
        // A missing group raises IllegalModelException here, whereas removing a missing nbar
        // protocol raises NoSuchObjectException.
        if (!objectGroupMap.containsKey(objectGroupName)) {
            throw new IllegalModelException("objectGroup does not exist on device: " + objectGroupName);
        }
        ImmutableMap<String, ObjectGroup> objectGroupMapping = CollectionUtils.immutableRemove(
                objectGroupMap, objectGroupName);
        return replaceObjectGroupMap(objectGroupMapping);
    }

    public SnmpServerIfIndex getSnmpServerIfIndex() {
        return snmpServerIfIndex;
    }

    public ConfigModel setCef(Cef cef) {
        if (Objects.equals(this.cef, cef)) {
            return this;
        }
        return replaceCef(cef);
    }

    public ConfigModel setSnmpServerIfIndex(SnmpServerIfIndex snmpServerIfIndex) {
        if (Objects.equals(this.snmpServerIfIndex, snmpServerIfIndex)) {
            return this;
        }
        return replaceSnmpServerIfIndex(snmpServerIfIndex);
    }

    public IosVersion getIosVersion() {
        return iosVersion;
    }

    public ConfigModel setIosVersion(IosVersion iosVersion) {
        if (Objects.equals(this.iosVersion, iosVersion)) {
            return this;
        }
        return replaceIosVersion(iosVersion);
    }

    /**
     * Same no-op shortcut as the object setters, compared with == because the flag is a primitive.
     */
    public ConfigModel setIsIpClassless(boolean isIpClassless) {
        if (this.isIpClassless == isIpClassless) {
            return this;
        }
        return replaceIsIpClassless(isIpClassless);
    }

    public boolean isIpClassless() {
        return isIpClassless;
    }

    public ConfigModel setIsIpSlaResponder(boolean isIpSlaResponder) {
        if (this.isIpSlaResponder == isIpSlaResponder) {
            return this;
        }
        return replaceIsIpSlaResponder(isIpSlaResponder);
    }

    public boolean isIpSlaResponder() {
        return isIpSlaResponder;
    }

    public String getTrapSource() {
        return trapSource;
    }

    public ConfigModel setTrapSource(String trapSource) {
        if (Objects.equals(this.trapSource, trapSource)) {
            return this;
        }
        return replaceTrapSource(trapSource);
    }

    /**
     * Returns a new immutable list rather than the live key set, so callers cannot change the
     * model through it.
     */
    public List<String> getNbarProtocolNames() {
        return CollectionUtils.toImmutableList(nbarProtocolMap.keySet());
    }

    public List<NbarProtocol> getNbarProtocols() {
        return CollectionUtils.toImmutableList(nbarProtocolMap.values());
    }

    /**
     * Unlike getNbarProtocol there is no null check here, so a null name goes straight to the map.
     */
    public boolean hasNbarProtocol(String protocolName) {
        return nbarProtocolMap.containsKey(protocolName);
    }

    public NbarProtocol getNbarProtocol(String name) throws NoSuchObjectException {
        if (name == null) {
            throw new IllegalArgumentException("name is null");
        }
        NbarProtocol protocol = nbarProtocolMap.get(name);
        if (protocol == null) {
            throw new NoSuchObjectException("no such nbar protocol: " + name);
        }
        return protocol;
    }

    /**
     * The protocol's own name becomes the key, which is what lets replaceNbarProtocol and
     * setNbarProtocolName find it again.
     */
    public ConfigModel addNbarProtocol(NbarProtocol protocol) throws IllegalModelException {
        if (protocol == null) {
            throw new IllegalArgumentException("protocol is null");
        }
        String name = protocol.getName();
        if (nbarProtocolMap.containsKey(name)) {
            throw new IllegalModelException("duplicate nbar protocol: " + name);
        }
        // The local shadows the field, so this.nbarProtocolMap is needed to read the current map.
        ImmutableMap<String, NbarProtocol> nbarProtocolMap = CollectionUtils.immutablePut(this.nbarProtocolMap, name, protocol);
        return replaceNbarProtocolMap(nbarProtocolMap);
    }

    public ConfigModel setNbarProtocolName(String oldName, String newName) throws NoSuchObjectException, IllegalModelException {
        if (oldName == null) {
            throw new IllegalArgumentException("oldName is null");
        }
        if (newName == null) {
            throw new IllegalArgumentException("newName is null");
        }
        if (!nbarProtocolMap.containsKey(oldName)) {
            throw new NoSuchObjectException("no such nbar protocol: " + oldName);
        }
        // This shortcut comes after the existence check, so renaming a missing protocol to its own
        // name still throws. It also comes before the duplicate check, so a protocol is never
        // reported as a duplicate of itself.
        if (oldName.equals(newName)) {
            return this;
        }
        if (nbarProtocolMap.containsKey(newName)) {
            throw new IllegalModelException("duplicate nbar protocol: " + newName);
        }
        NbarProtocol protocol = nbarProtocolMap.get(oldName);
        // The result of setName is what gets stored, and its name must match newName, the key it
        // goes under.
        protocol = protocol.setName(newName);
        // Removing the old key and then putting the new one keeps the rule that each key equals
        // its protocol's getName(). Skipping the remove would leave two entries for one protocol.
        ImmutableMap<String, NbarProtocol> nbarProtocolMap = CollectionUtils.immutableRemove(this.nbarProtocolMap, oldName);
        nbarProtocolMap = CollectionUtils.immutablePut(nbarProtocolMap, newName, protocol);
        return replaceNbarProtocolMap(nbarProtocolMap);
    }

    /**
     * Looks up by the protocol's own name, so this can only swap the value under an existing key.
     * Renaming goes through setNbarProtocolName.
     */
    public ConfigModel replaceNbarProtocol(NbarProtocol protocol) throws NoSuchObjectException {
        if (protocol == null) {
            throw new IllegalArgumentException("protocol is null");
        }
        String name = protocol.getName();
        if (!nbarProtocolMap.containsKey(name)) {
            throw new NoSuchObjectException("no such nbar protocol: " + name);
        }
        ImmutableMap<String, NbarProtocol> nbarProtocolMap = CollectionUtils.immutablePut(this.nbarProtocolMap, name, protocol);
        return replaceNbarProtocolMap(nbarProtocolMap);
    }

    /**
     * Removing a name that is absent throws instead of returning this.
     */
    public ConfigModel removeNbarProtocol(String name) throws NoSuchObjectException {
        if (name == null) {
            throw new IllegalArgumentException("name is null");
        }
        if (!nbarProtocolMap.containsKey(name)) {
            throw new NoSuchObjectException("no such nbar protocol: " + name);
        }
        ImmutableMap<String, NbarProtocol> nbarProtocolMap = CollectionUtils.immutableRemove(this.nbarProtocolMap, name);
        return replaceNbarProtocolMap(nbarProtocolMap);
    }

    /**
     * Keyed by getId(); an ipSla whose id is already present is rejected, not overwritten.
     */
    public ConfigModel addIpSla(IpSla ipSla) throws IllegalModelException {
        if (ipSla == null) {
            throw new IllegalArgumentException("ipSla is null");
        }
        String id = ipSla.getId();
        if (ipSlaMap.containsKey(id)) {
            throw new IllegalModelException("duplicate ipSla: " + id);
        }
        ImmutableMap<String, IpSla> ipSlaMap = CollectionUtils.immutablePut(this.ipSlaMap, id, ipSla);
        return replaceIpSlaMap(ipSlaMap);
    }

  /**
   * Replaces an IP SLA. Instances of this class are immutable.
   * @param ipSla the new IP SLA (with the same id as IP SLA that should be replaced)
   * @return the modified ConfigModel
   * @throws NoSuchObjectException if there is no IP SLA with the specified id
   */
  public ConfigModel replaceIpSla(IpSla ipSla)
      throws NoSuchObjectException {
    // The null check comes before getId, so a null argument gives IllegalArgumentException rather
    // than a NullPointerException.
    if (ipSla == null) throw new IllegalArgumentException("ipSla is null");
    String id = ipSla.getId();
    // Replace never adds. The id must already be present, and the IpSla is stored under its own
    // id.
    if (!ipSlaMap.containsKey(id)) throw new NoSuchObjectException("no such ipSla: "+ id);

    ImmutableMap<String,IpSla> ipSlaMap = CollectionUtils.immutablePut(this.ipSlaMap, id, ipSla);
    ConfigModel updatedModel = replaceIpSlaMap(ipSlaMap);

    /*We want to ensure that our IPSlaGroupSchedule does not store any old IP SLA data.*/
    IpSlaGroupSchedule updatedGroupSchedule = null;
    // A group schedule holds the IpSla objects themselves, so replacing the IpSla alone would
    // leave the group with the old copy. The group that lists this id is rebuilt with the new
    // IpSla so the two maps agree.
    for (IpSlaGroupSchedule groupSchedule : ipSlaGroupMap.values()) {

      if (groupSchedule.getIpslas().contains(id)) {
        // The old entry is removed by id before the new IpSla is added, so the group never lists
        // the id twice.
        updatedGroupSchedule = groupSchedule.removeIpSla(id);
        updatedGroupSchedule = updatedGroupSchedule.addIpSla(ipSla);
        // Only the first group found that lists the id is refreshed. If the same id were listed in
        // more than one group, the rest would keep the old IpSla.
        break;
      }
    }

    if (updatedGroupSchedule != null) {
      // This must be called on updatedModel, not on this, or the new ipSlaMap from above would be
      // lost and only the group change would be kept.
      updatedModel = updatedModel.replaceIpSlaGroupSchedule(updatedGroupSchedule);
    }

    return updatedModel;
  }

  /**
   * Removes an IP SLA. Instances of this class are immutable.
   * @param id the id of the IP SLA to be removed
   * @return the modified ConfigModel
   * @throws NoSuchObjectException if there is no IP SLA with the specified id
   */
  public ConfigModel removeIpSla(String id)
      throws NoSuchObjectException {
    if (!ipSlaMap.containsKey(id)) {
      throw new NoSuchObjectException("no such ipSla: "+ id);
    }

    // Only the IpSla map changes. Group schedules and schedule entities that refer to this id are
    // left as they are.
    ImmutableMap<String,IpSla> ipSlaMap = CollectionUtils.immutableRemove(this.ipSlaMap, id);
    return replaceIpSlaMap(ipSlaMap);
  }

  /**
   * Adds a new IP SLA group. Instances of this class are immutable.
   * @param ipSlaGroupSchedule the new IP SLA group
   * @return the modified ConfigModel
   * @throws IllegalModelException if there is already an IP SLA group with the specified name
   */

  public ConfigModel addIpSlaGroupSchedule(IpSlaGroupSchedule ipSlaGroupSchedule)
      throws IllegalModelException {
    if (ipSlaGroupSchedule == null) {
      throw new IllegalArgumentException("ipSlaGroup is null");
    }

    String id = ipSlaGroupSchedule.getId();
    // Group ids must be unique. Use replaceIpSlaGroupSchedule to change an existing group.
    if (ipSlaGroupMap.containsKey(id)) {
      throw new IllegalModelException("duplicate ipSla group: "+ id);
    }

    ImmutableMap<String,IpSlaGroupSchedule> ipSlaGroupMap = CollectionUtils.immutablePut(this.ipSlaGroupMap, id, ipSlaGroupSchedule);
    return replaceIpSlaGroupMap(ipSlaGroupMap);
  }

  /**
   * Removes an IP SLA group. Instances of this class are immutable.
   * @param ipslaGroupId the id of the IP SLA group to be removed
   * @return the modified ConfigModel
   * @throws NoSuchObjectException if there is no IP SLA group with the specified name
   */
  public ConfigModel removeIpSlaGroupSchedule(String ipslaGroupId)
      throws NoSuchObjectException {
    // Removing a group does not touch the IP SLAs it listed. They stay in ipSlaMap.
    if (!ipSlaGroupMap.containsKey(ipslaGroupId)) {
      throw new NoSuchObjectException("no such ipSla group: " + ipslaGroupId );
    }

    ImmutableMap<String,IpSlaGroupSchedule> ipSlaGroupMap = CollectionUtils.immutableRemove(this.ipSlaGroupMap, ipslaGroupId);
    return replaceIpSlaGroupMap(ipSlaGroupMap);
  }

  /**
   * Replaces an IP SLA group. Instances of this class are immutable.
   * @param ipSlaGroupSchedule the new IP SLA group (with the same id as IP SLA group that should be replaced)
   * @return the modified ConfigModel
   * @throws NoSuchObjectException if there is no IP SLA group with the specified name
   */
  public ConfigModel replaceIpSlaGroupSchedule(IpSlaGroupSchedule ipSlaGroupSchedule)
      throws NoSuchObjectException {
    if (ipSlaGroupSchedule == null) throw new IllegalArgumentException("ipSlaGroupSchedule is null");
    String id = ipSlaGroupSchedule.getId();
    if (!ipSlaGroupMap.containsKey(id))
      throw new NoSuchObjectException("no such ipSlaGroupSchedule: "+ id);
    ImmutableMap<String,IpSlaGroupSchedule> ipSlaMap = CollectionUtils.immutablePut(this.ipSlaGroupMap, id, ipSlaGroupSchedule);
    return replaceIpSlaGroupMap(ipSlaMap);
  }

  /**
   * Returns whether a ipSla schedule with the id of the given entity exists.
   * @param ipSlaScheduleEntity the schedule entity to look for
   * @return true if such a schedule exists
   */
  public boolean hasIpSlaSchedule(IpSlaScheduleEntity ipSlaScheduleEntity) {
    if (ipSlaScheduleEntity == null)
      throw new IllegalArgumentException("ipSlaScheduleEntity is null");
    // Only the id of the given entity is checked, not whether the stored entity is equal to it.
    return ipSlaScheduleMap.containsKey(ipSlaScheduleEntity.getId());
  }

  /**
   * Tests if a IPSlaGroupSchedule with the specified IP SLA id exists.
   * @param ipslaId the IP SLA Id to search for
   * @return true if a IPSlaGroupSchedule with the specified IP SLA Id exists
   */
  public boolean hasIpSlaGroupScheduleWithIpsla(String ipslaId ) {

    // Same test as isIpSlaScheduledInGroup: true as soon as any group lists the id.
    for (Map.Entry<String,IpSlaGroupSchedule> entry : ipSlaGroupMap.entrySet()) {
      IpSlaGroupSchedule group = entry.getValue();

      if (group.hasIpSla(ipslaId)) {

        return true;
      }
    }

    return false;
  }

  /**
   * Returns whether a ipSla schedule of the given id exists.
   * @param id the schedule id to look for
   * @return true if such a schedule exists
   */
  public boolean hasIpSlaSchedule(String id) {
    if (id == null)
      throw new IllegalArgumentException("id is null");
    return ipSlaScheduleMap.containsKey(id);
  }

  /**
   * Returns the list of all ipSla schedule.
   * @return the immutable list of ipSla schedules
   */
  public List<IpSlaScheduleEntity> getIpSlaSchedule() {
    // The list follows the iteration order of the schedule map.
    return CollectionUtils.toImmutableList(ipSlaScheduleMap.values());
  }

  /**
   * Returns the {@link Set} of all ids for the {@link IpSlaScheduleEntity}s contained in this model
   *
   * @return The set of {@link IpSlaScheduleEntity#getId()}
   */
  public Set<String> getIpSlaScheduleKeys() {
    // Return a new collection, so we don't risk accidental modification
    return new HashSet<>(ipSlaScheduleMap.keySet());
  }

  /**
   * Returns an immutable map of the {@link IpSlaScheduleEntity} contained in this model
   *
   * @return The map of {@link IpSlaScheduleEntity#getId()} to {@link IpSlaScheduleEntity}
   */
  public Map<String, IpSlaScheduleEntity> getIpSlaScheduleMap() {
    return CollectionUtils.toImmutableMap(ipSlaScheduleMap);
  }

  /**
   * @param id the {@link IpSlaScheduleEntity#getId() id}
   * @return the {@link IpSlaScheduleEntity} or null if there is none with that id
   */
  public IpSlaScheduleEntity getIpSlaSchedule(String id) {
    return ipSlaScheduleMap.get(id);
  }

  /**
   * Adds a new ipSlaScheduleEntity
   * @param ipSlaScheduleEntity the new ipSla schedule to add
   * @return the modified ConfigModel
   * @throws IllegalModelException if there is already a schedule with the specified id
   */
  public ConfigModel addIpSlaSchedule(IpSlaScheduleEntity ipSlaScheduleEntity)
      throws IllegalModelException {
    if (ipSlaScheduleEntity == null)
      throw new IllegalArgumentException("ipSlaScheduleEntity is null");
    String id = ipSlaScheduleEntity.getId();
    // Schedule ids must be unique. Use replaceIpSlaScheduleEntity to change an existing one.
    if (ipSlaScheduleMap.containsKey(id))
      throw new IllegalModelException("duplicate scheduled ipSla: " + id);
    ImmutableMap<String,IpSlaScheduleEntity> ipSlaScheduleMap = CollectionUtils.immutablePut(this.ipSlaScheduleMap, id, ipSlaScheduleEntity);
    return replaceIpSlaScheduleMap(ipSlaScheduleMap);
  }

  /**
   * Deletes a ipSlaScheduleEntitiy object.
   * @param ipSlaScheduleEntity the entity to delete from ipSlaScheduleEntityMap
   * @return the resulting ConfigModel object with ipSlaScheduleEntities
   * @throws NoSuchObjectException if there is no ipSlaScheduleEntity with the specified id
   */
  public ConfigModel removeIpSlaSchedule(IpSlaScheduleEntity ipSlaScheduleEntity)
      throws NoSuchObjectException {
    if (ipSlaScheduleEntity == null)
      throw new IllegalArgumentException("ipSlaScheduleEntity is null");
    if (!ipSlaScheduleMap.containsKey(ipSlaScheduleEntity.getId())) {
      throw new NoSuchObjectException("no such ipSlaScheduleEntity found in ipSlaScheduleMap: " + ipSlaScheduleEntity);
    }
    // Lookup and removal go by id alone. The other fields of the given entity are not compared
    // with the stored one.
    ImmutableMap<String,IpSlaScheduleEntity> ipSlaScheduleMap = CollectionUtils.immutableRemove(this.ipSlaScheduleMap, ipSlaScheduleEntity.getId());
    return replaceIpSlaScheduleMap(ipSlaScheduleMap);
  }

  /**
   * Deletes a ipSlaScheduleEntitiy object.
   * @param id the id of the ipSlaScheduleEntity to delete
   * @return the resulting ConfigModel object with ipSlaScheduleEntities
   * @throws NoSuchObjectException if there is no ipSlaScheduleEntity with the specified id
   */
  public ConfigModel removeIpSlaSchedule(String id)
      throws NoSuchObjectException {
    if (id == null) throw new IllegalArgumentException("id is null");
    if (!ipSlaScheduleMap.containsKey(id)) {
      throw new NoSuchObjectException("no such ipSlaScheduleEntity found in ipSlaScheduleMap: "+ id);
    }
    ImmutableMap<String,IpSlaScheduleEntity> ipSlaScheduleMap = CollectionUtils.immutableRemove(this.ipSlaScheduleMap, id);
    return replaceIpSlaScheduleMap(ipSlaScheduleMap);
  }

  /**
   * Replace an {@link IpSlaScheduleEntity}. Instances of this class are immutable.
   * @param ipSlaScheduleEntity the {@link IpSlaScheduleEntity} to replace (with the same id as {@link IpSlaScheduleEntity} that should be replaced)
   * @return the modified ConfigModel
   * @throws NoSuchObjectException if there is no {@link IpSlaScheduleEntity} with that id exists
   */
  public ConfigModel replaceIpSlaScheduleEntity(IpSlaScheduleEntity ipSlaScheduleEntity) throws NoSuchObjectException {
    if (ipSlaScheduleEntity == null) throw new IllegalArgumentException("ipSlaGroupSchedule is null");
    String id = ipSlaScheduleEntity.getId();
    // Replace never adds. The id must already be present.
    if (!ipSlaScheduleMap.containsKey(id))
      throw new NoSuchObjectException("no such ipSlaGroupSchedule: "+ id);
    ImmutableMap<String,IpSlaScheduleEntity> ipSlaMap = CollectionUtils.immutablePut(this.ipSlaScheduleMap, id, ipSlaScheduleEntity);
    return replaceIpSlaScheduleMap(ipSlaMap);
  }

  /**
   * Returns the list of all ipSlas defined in the file.
   * @return the immutable list of IP SLAs
   */
  public List<IpSla> getIpSlas() {
    return CollectionUtils.toImmutableList(ipSlaMap.values());
  }

  /**
   * Returns the list of all ipSla ids defined in the file.
   * @return the immutable list of IP SLA ids
   */
  public List<String> getIpSlaIds() {
    return CollectionUtils.toImmutableList(ipSlaMap.keySet());
  }

  /**
   * Returns the list of all ipSla groups defined in the file.
   * @return the immutable list of IP SLA Groups
   */
  public List<IpSlaGroupSchedule> getIpSlaGroupSchedules() {
    return CollectionUtils.toImmutableList(ipSlaGroupMap.values());
  }

  /**
   * Returns the list of all ipSla group names defined in the file.
   * @return the immutable list of names of IP SLA Groups
   */
  public List<String> getIpSlaGroupScheduleIds() {
    return CollectionUtils.toImmutableList(ipSlaGroupMap.keySet());
  }

    /**
   * Return the list of IpSlas of the given type.
   * @return the list of IP SLAs
   */
  public List<IpSla> getIpSlasForType(IpSla.Type type) {
    List<IpSla> ipSlaList = new ArrayList<IpSla>();
    for (IpSla ipSla : ipSlaMap.values()) {
      // A null type matches nothing and yields an empty list. Unlike the other getters, the list
      // returned here is a new mutable ArrayList.
      if (ipSla.getType().equals(type)) {
        ipSlaList.add(ipSla);
      }
    }
    return ipSlaList;
  }

    /**
   * Get a random IP SLA number that is free for use
   * @return String, a random number
   */
  public String getRandomFreeIpSlaNumber() {

    // The id is the decimal string form of the random number. It only counts as taken if an
    // existing key has exactly that form.
    String id = "" + IpSlaConstants.getRandomNumber();
    // Draws again until an unused id comes up. Each draw may repeat an earlier one, so the number
    // of loops is not bounded. Callers rely on getRandomNumber still having free values.
    while (hasIpSla(id)) {
      id = "" + IpSlaConstants.getRandomNumber();
    }

    return id;
  }

  /**
   * Returns whether a ipSla of the given name exists.
   * @param id the ipSla id to look for
   * @return true if such an IP SLA exists
   */
  public boolean hasIpSla(String id) {
    return ipSlaMap.containsKey(id);
  }

  /**
   * Returns whether a IPSlaGroupSchedule of the given name exists.
   * @param ipslaGroupId the group id to look for
   * @return true if such a Group exists
   */
  public boolean hasIpSlaGroupSchedule(String ipslaGroupId) {
    return ipSlaGroupMap.containsKey(ipslaGroupId);
  }

  /**
   * Returns an ipSla object given a name
   * @param id the ipSla name to look for
   * @return the IP SLA object
   * @throws NoSuchObjectException if there is no IP SLA with the specified name
   */
  public IpSla getIpSla(String id)
      throws NoSuchObjectException {
    // Unlike getIpSlaSchedule(String), a missing id throws instead of returning null.
    IpSla ipSla = ipSlaMap.get(id);
    if (ipSla == null) {
      throw new NoSuchObjectException("no such ipSla: " + id);
    }
    return ipSla;
  }

  /**
   * Returns a IPSlaGroupSchedule object given a group name
   * @param ipslaGroupId the IPSlaGroup name to look for
   * @return the IPSlaGroup object
   * @throws NoSuchObjectException if there is no IP SLA Group with the specified name
   */
  public IpSlaGroupSchedule getIpSlaGroupSchedule(String ipslaGroupId)
      throws NoSuchObjectException {
    IpSlaGroupSchedule ipSlaGroup = ipSlaGroupMap.get(ipslaGroupId);
    if (ipSlaGroup == null) {
      throw new NoSuchObjectException("no such ipSla group: " + ipslaGroupId);
    }
    return ipSlaGroup;
  }

  /**
   * isIpSlaScheduledInGroup test if a IpSla is associated with an IpSlaGroupSchedule
   * @param ipslaId the id of the ipsla to search for
   * @return boolean, a boolean specifying whether or not the ipsla is associated with an IpSlaGroupSchedule
   */
  public boolean isIpSlaScheduledInGroup(String ipslaId) {

    for (IpSlaGroupSchedule groupSchedule : ipSlaGroupMap.values()) {

      if (groupSchedule.hasIpSla(ipslaId)) {

        return true;
      }
    }

    return false;
  }

  /**
   * getIpSlaGroupScheduleWithIpSla, retrieves an IpSlaGroupSchedule associated with the ipslaID
   * @param ipslaId the id of the ipsla to search for
   * @return IpSlaGroupSchedule
   */
  public IpSlaGroupSchedule getIpSlaGroupScheduleWithIpSla(String ipslaId ) {

    for (IpSlaGroupSchedule groupSchedule : ipSlaGroupMap.values()) {

      if (groupSchedule.hasIpSla(ipslaId)) {

        return groupSchedule;
      }
    }

    // Throws instead of returning null when no group lists the id. Callers should test with
    // isIpSlaScheduledInGroup first. If several groups list the id, the first one met in map order
    // is returned.
    throw new IllegalArgumentException("Group Schedule with ipsla does not exist.  Check using isIpslaScheduledInGroup: " + ipslaId);
  }

  /**
   * Returns the types of the IP SLAs whose ids are schedule keys.
   * @return the set of IP SLA types
   */
  public Set<IpSla.Type> getIpSlaTypes() {
    Set<IpSla.Type> typeSet = new HashSet<>();

    // Schedule keys are looked up as IP SLA ids. A schedule id with no matching IpSla makes
    // getIpSla throw NoSuchObjectException, and the whole call fails rather than skipping it.
    // Loops over a copy of the keys, so the model's key set is not exposed.
    for (String id : getIpSlaScheduleKeys()) {

      typeSet.add(getIpSla(id).getType());
    }

    return typeSet;
  }

  /**
   * Returns the list of all acls defined in the file.
   * @return the immutable list of ACLs
   */
  public List<Acl> getAcls() {
    return CollectionUtils.toImmutableList(aclMap.values());
  }

  /**
   * Returns the list of all acl models defined in the file.
   * @return the immutable list of acl models
   */
  public List<AclModel> getAclModels() {
    // The builder is sized to the acl count, since exactly one model is built per acl.
    ImmutableListBuilder<AclModel> models = new ImmutableListBuilder<>(aclMap.size());
    for (Map.Entry<String,Acl> entry : aclMap.entrySet()) {
      String aclId = entry.getKey();
      // Acls without commands have no entry in aclCommandsMap and get an empty list instead of
      // null.
      List<AclCommand> commands = aclCommandsMap.get(aclId);
      if (commands == null) {
        commands = CollectionUtils.emptyImmutableList();
      }
      models.add(new AclModel(entry.getValue(), commands));
    }
    return models.freeze();
  }

  /**
   * Returns whether an acl of the given id exists.
   * @param id the acl id to look for
   * @return true if such an acl exists
   */
  public boolean hasAcl(String id) {
    if (id == null) throw new IllegalArgumentException("id is null");
    return aclMap.containsKey(id);
  }

  /**
   * Returns whether an object group of the given name exists.
   * @param name the object group name to look for
   * @return true if such an object group exists
   */
  public boolean hasObjectGroup(String name) {
    if (name == null) throw new IllegalArgumentException("name is null");
    return objectGroupMap.containsKey(name);
  }

  /**
   * Returns a list of the {@link #objectGroupMap object groups} of the specified type
   *
   * @param type
   *          The type to search for
   * @return {@link #objectGroupMap Object Groups} of the specified type or an empty list for not found
   */
  public List<ObjectGroup> getObjectGroups(ObjectGroup.Type type) {
    if (type==null) throw new IllegalArgumentException("type is null");
    List<ObjectGroup> returnList = new ArrayList<>();
    ImmutableCollection<ObjectGroup> values= objectGroupMap.values();
    for (ObjectGroup value: values) {
      // Types are compared by reference. The null check above means a null type is rejected
      // instead of matching nothing.
      if (value.getType() == type) {
        returnList.add(value);
      }
    }
    // Wrapped so callers cannot change the result. The list is built fresh on each call.
    return Collections.unmodifiableList(returnList);
  }

  /**
   * Returns an object group object given a name
   * @param name the object group name to look for
   * @return the object group object
   * @throws NoSuchObjectException if there is no object group with the specified name
   */
  public ObjectGroup getObjectGroup(String name) {
    if (name == null) throw new IllegalArgumentException("name is null");
    ObjectGroup objectGroup = objectGroupMap.get(name);
    if (objectGroup == null) {
      // NoSuchObjectException must be unchecked, since this method declares no throws clause. The
      // same is true at getIpSlaTypes, which calls getIpSla without declaring it.
      throw new NoSuchObjectException("no such objectGroup: " + name);
    }
    return objectGroup;
  }

  /**
   * Returns the acl given an acl id
   * @param id the acl id to look for
   * @return the acl object
   * @throws NoSuchObjectException if there is no acl with the specified id
   */
  public Acl getAcl(String id)
      throws NoSuchObjectException {
    if (id == null) throw new IllegalArgumentException("id is null");
    Acl acl = aclMap.get(id);
    if (acl == null) {
      throw new NoSuchObjectException("no such acl: " + id);
    }
    return acl;
  }

  /**
   * Returns the acl model given an acl id
   * @param id the acl id to look for
   * @return the acl model object
   * @throws NoSuchObjectException if there is no acl with the specified id
   */
  public AclModel getAclModel(String id)
      throws NoSuchObjectException {
    if (id == null) throw new IllegalArgumentException("id is null");
    // Goes through getAcl first, so a missing acl throws before any command lookup.
    Acl acl = getAcl(id);
    List<AclCommand> aclCommands = getAclCommands(id);
    return new AclModel(acl, aclCommands);
  }

  /**
   * Returns the list of all acl ids defined in the file.
   * @return the immutable list of acl ids
   */
  public List<String> getAclIds() {
    return CollectionUtils.toImmutableList(aclMap.keySet());
  }

  /**
   * Adds a new acl. Instances of this class are immutable.
   * @param acl the new acl
   * @return the modified ConfigModel
   * @throws IllegalModelException if there is already an acl with the specified id
   */
  public ConfigModel addAcl(Acl acl)
      throws IllegalModelException {
    if (acl == null) throw new IllegalArgumentException("acl is null");
    String id = acl.getId();
    // Acl ids must be unique. Use replaceAcl to change an existing acl, or setAclId to rename it.
    if (aclMap.containsKey(id))
      throw new IllegalModelException("duplicate acl: "+ id);
    ImmutableMap<String,Acl> aclMap = CollectionUtils.immutablePut(this.aclMap, id, acl);
    return replaceAclMap(aclMap);
  }

  /**
   * Updates the id of an existing acl. Instances of this class are immutable.
   * @param oldId the existing acl id
   * @param newId the new acl id
   * @return the modified ConfigModel
   * @throws NoSuchObjectException if there is no acl with the specified id
   * @throws IllegalModelException if there is already an acl with the specified new id
   */
  public ConfigModel setAclId(String oldId, String newId)
      throws NoSuchObjectException, IllegalModelException {
    if (oldId == null) throw new IllegalArgumentException("oldId is null");
    if (newId == null) throw new IllegalArgumentException("newId is null");
    if (!aclMap.containsKey(oldId))
      throw new NoSuchObjectException("no such acl: "+ oldId);
    // Existence of oldId is checked first, so renaming a missing acl to itself still throws. The
    // equality test comes before the duplicate check, so renaming an acl to its own id returns
    // this instead of failing as a duplicate.
    if (oldId.equals(newId)) return this;
    if (aclMap.containsKey(newId))
      throw new IllegalModelException("duplicate acl id: "+ newId);
    // The result of setId is what gets stored under newId. The acl held under oldId is dropped
    // from the new map.
    Acl acl = aclMap.get(oldId).setId(newId);
    // Only the acl map is re-keyed. Entries in aclCommandsMap stay under oldId, so commands are
    // not carried over to newId by this method.
    ImmutableMap<String,Acl> aclMap = CollectionUtils.immutableRemove(this.aclMap, oldId);
    aclMap = CollectionUtils.immutablePut(aclMap, newId, acl);
    return replaceAclMap(aclMap);
  }

  /**
   * Replaces an existing acl. Instances of this class are immutable.
   * @param acl the acl with the same id as the acl to be replaced
   * @return the modified ConfigModel
   * @throws NoSuchObjectException if there is no acl with the specified id
   */
  public ConfigModel replaceAcl(Acl acl)
      throws NoSuchObjectException {
    if (acl == null) throw new IllegalArgumentException("acl is null");
    String id = acl.getId();
    if (!aclMap.containsKey(id)) {
      throw new NoSuchObjectException("no such acl: " + id);
    }
    ImmutableMap<String,Acl> aclMap = CollectionUtils.immutablePut(this.aclMap, id, acl);
    return replaceAclMap(aclMap);
  }

  /**
   * Removes an acl. Instances of this class are immutable.
   * @param id the id of the acl to be removed
   * @return the modified ConfigModel
   * @throws NoSuchObjectException if there is no acl with the specified id
   * @throws IllegalModelException if there is an acl entries set for the specified id
   */
  public ConfigModel removeAcl(String id)
      throws NoSuchObjectException, IllegalModelException {
    if (id == null) throw new IllegalArgumentException("id is null");
    if (!aclMap.containsKey(id)) {
      throw new NoSuchObjectException("no such acl: " + id);
    }
    // Any entry under the id blocks removal. Commands are only ever stored by adding one, so an
    // entry means at least one command. The acl can only be removed once its commands are gone.
    if (aclCommandsMap.containsKey(id)) {
      throw new IllegalModelException("can't remove acl which has acl entries");
    }
    ImmutableMap<String,Acl> aclMap = CollectionUtils.immutableRemove(this.aclMap, id);
    return replaceAclMap(aclMap);
  }

  /**
   * Tests if there are any acl commands for the specified acl id
   * @param aclId the acl id to test
   * @return true if there are acl commands for the specified acl id
   * @throws NoSuchObjectException if there is no acl with the specified id
   */
  public boolean hasAclCommands(String aclId)
      throws NoSuchObjectException {
    if (aclId == null) throw new IllegalArgumentException("aclId is null");
    if (!aclMap.containsKey(aclId)) throw new NoSuchObjectException("no such acl: " + aclId);
    List<AclCommand> commands = aclCommandsMap.get(aclId);
    // A missing entry and an empty list both count as having no commands.
    return (commands != null && !commands.isEmpty());
  }

  /**
   * Returns the set of {@link TimeRangeDefinition}s contained within this model
   *
   * @return an immutable {@link Set} of the {@link #timeRangeDefinitionMap}
   */
  public Set<TimeRangeDefinition> getTimeRangeDefinitions() {
    // Definitions that are equal under equals collapse into one element of the set.
    return timeRangeDefinitionMap.values().stream().collect(ImmutableCollectors.toImmutableSet());
  }

  /**
   * Retrieve a {@link TimeRangeDefinition} by name
   *
   * @param timeRangeName
   *          The name of the {@link TimeRangeDefinition} to get
   * @return The associated {@link TimeRangeDefinition} or null for no such element
   */
  public TimeRangeDefinition getTimeRangeDefinitionByName(String timeRangeName) {
    return timeRangeDefinitionMap.get(timeRangeName);
  }

  /**
   * Add a {@link TimeRangeDefinition} to the {@link #timeRangeDefinitionMap}
   *
   * @param timeRangeDefinition
   *          The {@link TimeRangeDefinition} to add
   * @return The modified {@link ConfigModel}
   */
  public ConfigModel addTimeRange(TimeRangeDefinition timeRangeDefinition) {
    ValidationUtils.checkNull(timeRangeDefinition);
    
    // Unlike addAcl, an existing definition with the same name is overwritten rather than
    // rejected.
    ImmutableMap<String, TimeRangeDefinition> updatedTimeRangeMap = CollectionUtils
        .immutablePut(timeRangeDefinitionMap, timeRangeDefinition.getName(), timeRangeDefinition);
    return replaceTimeRangeDefMap(updatedTimeRangeMap);
  }

  /**
   * Add all of the specified {@link TimeRangeDefinition}s to the {@link #timeRangeDefinitionMap}
   *
   * @param timeRangeDefinitions
   *          The non null list of {@link TimeRangeDefinition}s that are non null
   * @return A new {@link ConfigModel} with the {@link TimeRangeDefinition}s replaced
   */
  public ConfigModel addAllTimeRanges(Collection<TimeRangeDefinition> timeRangeDefinitions) {
    ValidationUtils.checkNull(timeRangeDefinitions);

    // Create a builder for the existing map, so we don't have to do several copies
    ImmutableMapBuilder<String, TimeRangeDefinition> updatedMap = new ImmutableMapBuilder<>(timeRangeDefinitionMap);

    // Later elements win when two definitions share a name. A null element fails on getName, so
    // the collection must hold no nulls.
    for (TimeRangeDefinition definition : timeRangeDefinitions) {
      updatedMap.put(definition.getName(), definition);
    }

    return replaceTimeRangeDefMap(updatedMap.freeze());

  }

  /**
   * Returns the acl commands for the specified acl.
   * @param aclId the acl id for which to return acl commands
   * @return the list of acl commands
   * @throws NoSuchObjectException if there is no acl with the specified id
   */
  public List<AclCommand> getAclCommands(String aclId)
      throws NoSuchObjectException {
    if (aclId == null) throw new IllegalArgumentException("aclId is null");
    if (!aclMap.containsKey(aclId)) {
      throw new NoSuchObjectException("no such acl: " + aclId);
    }
    ImmutableList<AclCommand> commands = aclCommandsMap.get(aclId);
    // Never returns null. An acl with no commands gives an empty immutable list.
    return (commands != null) ? commands : CollectionUtils.emptyImmutableList();
  }

  /**
   * Adds an acl command to an acl. Instances of this class are immutable.
   * @param aclId the id of the acl to which to add the acl command
   * @param aclCommand the acl command
   * @return the modified ConfigModel
   * @throws NoSuchObjectException if there is no acl with the specified id
   */
  public ConfigModel addAclCommand(String aclId, AclCommand aclCommand)
      throws NoSuchObjectException {
    if (aclId == null) throw new IllegalArgumentException("aclId is null");
    // Checked here so no null can end up in a command list.
    if (aclCommand == null) throw new IllegalArgumentException("aclCommand is null");

    if (!aclMap.containsKey(aclId))
      throw new NoSuchObjectException("no such acl: "+ aclId);

    ImmutableList<AclCommand> commands = aclCommandsMap.get(aclId);
    if (commands == null) {
      commands = CollectionUtils.emptyImmutableList();
    }
    // New commands always go to the end, so the list keeps the order in which commands were added.
    commands = CollectionUtils.immutableAdd(commands, aclCommand);

    // The put replaces the whole previous list for this acl. The new list already contains the old
    // commands plus the new one.
    ImmutableMap<String,ImmutableList<AclCommand>> aclCommandsMap = CollectionUtils.immutablePut(this.aclCommandsMap, aclId, commands);

    return replaceAclCommandsMap(aclCommandsMap);
  }

  /**
   * Inserts an acl command to an acl at the specified index. Instances of this class are immutable.
   * @param aclId the id of the acl to which to insert the acl command
   * @param index the index of the acl command in the list
   * @param aclCommand the acl command
   * @return the modified ConfigModel
   * @throws NoSuchObjectException if there is no acl with the specified id
   * @throws IndexOutOfBoundsException if the specified index is negative or greater than the size of the list
   */
  public ConfigModel insertAclCommand(String aclId, int index, AclCommand aclCommand)
      throws NoSuchObjectException, IndexOutOfBoundsException {

    if (aclId == null) throw new IllegalArgumentException("aclId is null");

    if (!aclMap.containsKey(aclId))
      throw new NoSuchObjectException("no such acl: "+ aclId);

    // An acl that has never had commands has no entry yet, so an empty list is the starting point.
    ImmutableList<AclCommand> commands = aclCommandsMap.get(aclId);
    if (commands == null) {
      commands = CollectionUtils.emptyImmutableList();
    }
    // Valid indexes run from 0 to the current list size inclusive, per the contract above. With 3
    // commands, index 3 appends and index 4 throws. For an acl with no commands yet, only 0 is
    // valid.
    commands = CollectionUtils.immutableAdd(commands, index, aclCommand);

    ImmutableMap<String,ImmutableList<AclCommand>> aclCommandsMap = CollectionUtils.immutablePut(this.aclCommandsMap, aclId, commands);

    return replaceAclCommandsMap(aclCommandsMap);
  }

  /**
   * The aclId must name an acl in aclMap, but that acl may have no commands yet. ruleIndex is a
   * position in the acl's command list, not a rule number.
   */
  public ConfigModel removeAclCommand(String aclId, int ruleIndex)
      throws NoSuchObjectException, IndexOutOfBoundsException {

    if (aclId == null) {
      throw new IllegalArgumentException("aclId is null");
    }
    if (!aclMap.containsKey(aclId)) {
      throw new NoSuchObjectException("no such acl: " + aclId);
    }

    ImmutableList<AclCommand> commands = aclCommandsMap.get(aclId);
    // An acl with no commands is treated as an empty list, so any ruleIndex is then outside it.
    if (commands == null) {
      commands = CollectionUtils.emptyImmutableList();
    }

    commands = CollectionUtils.immutableRemove(commands, ruleIndex);
    ImmutableMap<String, ImmutableList<AclCommand>> aclCommandsMap;

    // Removing the last command drops the key rather than storing an empty list, so a key here
    // always means at least one command.
    if (commands.isEmpty()) {
      // There are no entries left, remove this map entry.
      aclCommandsMap = CollectionUtils.immutableRemove(this.aclCommandsMap, aclId);
    } else {
      aclCommandsMap = CollectionUtils.immutablePut(this.aclCommandsMap, aclId, commands);
    }

    return replaceAclCommandsMap(aclCommandsMap);
  }

  /**
   * A new list is built on each call. It is empty when no acl has the type.
   */
  public List<Acl> getAclForType(Acl.Type type) {
    List<Acl> aclList = new ArrayList<>();
    for (Acl acl : getAcls()) {
      if (acl.getType().equals(type)) {
        aclList.add(acl);
      }
    }
    return aclList;
  }

  public List<RmonAlarm> getRmonAlarms() {
    return CollectionUtils.toImmutableList(rmonAlarmMap.values());
  }

  public boolean hasRmonAlarm(int alarmId) {
    return rmonAlarmMap.containsKey(alarmId);
  }

  public ConfigModel addRmonAlarm(RmonAlarm rmonAlarm) throws IllegalModelException {
    if (rmonAlarm == null) {
      throw new IllegalArgumentException("rmonAlarm is null");
    }

    int id = rmonAlarm.getId();
    // The id comes from the alarm itself. An existing id is rejected, never replaced.
    if (rmonAlarmMap.containsKey(id)) {
      throw new IllegalModelException("duplicate rmon alarm id: " + id);
    }

    ImmutableMap<Integer, RmonAlarm> rmonAlarmMap = CollectionUtils.immutablePut(
        this.rmonAlarmMap,
        id,
        rmonAlarm
    );

    return replaceRmonAlarmMap(rmonAlarmMap);
  }

  public ConfigModel removeRmonAlarm(int alarmId) throws NoSuchObjectException {
    if (!rmonAlarmMap.containsKey(alarmId)) {
      throw new NoSuchObjectException("no rmon alarm with id: " + alarmId);
    }

    ImmutableMap<Integer, RmonAlarm> rmonAlarmMap = CollectionUtils.immutableRemove(
        this.rmonAlarmMap,
        alarmId
    );

    return replaceRmonAlarmMap(rmonAlarmMap);
  }

  public List<RmonEvent> getRmonEvents() {
    return CollectionUtils.toImmutableList(rmonEventMap.values());
  }

  public boolean hasRmonEvent(int eventId) {
    return rmonEventMap.containsKey(eventId);
  }

  public ConfigModel addRmonEvent(RmonEvent rmonEvent) throws IllegalModelException {
    if (rmonEvent == null) {
      throw new IllegalArgumentException("rmonEvent is null");
    }

    int id = rmonEvent.getId();
    // The id comes from the event itself. An existing id is rejected, never replaced.
    if (rmonEventMap.containsKey(id)) {
      throw new IllegalModelException("duplicate rmon event id: " + id);
    }

    ImmutableMap<Integer, RmonEvent> rmonEventMap =
        CollectionUtils.immutablePut(this.rmonEventMap, id, rmonEvent);

    return replaceRmonEventMap(rmonEventMap);
  }

  public ConfigModel removeRmonEvent(int eventId) throws NoSuchObjectException {
    if (!rmonEventMap.containsKey(eventId)) {
      throw new NoSuchObjectException("no rmon event with id: " + eventId);
    }

    ImmutableMap<Integer, RmonEvent> rmonEventMap =
        CollectionUtils.immutableRemove(this.rmonEventMap, eventId);

    return replaceRmonEventMap(rmonEventMap);
  }

  public List<String> getRouteMapNames() {
    ImmutableListBuilder<String> routeMapNames = new ImmutableListBuilder<>();
    for (ImmutablePair<String, Integer> key : routeMapEntryNameIdMap.keySet()) {
      String name = key.getFirst();
      // Each name appears once, in the order its first entry key is met.
      if (!routeMapNames.contains(name)) {
        routeMapNames.add(name);
      }
    }
    return routeMapNames.freeze();
  }

  public List<RouteMapEntry> getRouteMapEntries() {
    return CollectionUtils.toImmutableList(routeMapEntryMap.values());
  }

  public List<ImmutablePair<String, Integer>> getRouteMapEntryIds() {
    // Returns the name and sequence pairs, never RouteMapEntryId values.
    return CollectionUtils.toImmutableList(routeMapEntryNameIdMap.keySet());
  }

  public RouteMapEntry getRouteMapEntry(ImmutablePair<String, Integer> routeMapEntryId) {

    if (routeMapEntryId == null) {
      throw new IllegalArgumentException("routeMapEntryId is null");
    }

    // NoSuchObjectException is passed on when no entry has the route map name.
    return getRouteMapEntry(
        routeMapEntryId.getFirst(),
        routeMapEntryId.getSecond()
    );
  }

  public RouteMapEntry getRouteMapEntry(String routeMapName, int sequenceNumber)
      throws NoSuchObjectException {

    if (routeMapName == null) {
      throw new IllegalArgumentException("routeMapName is null");
    }

// TODO Maybe we can improve search using routeMapEntryNameIdMap & routeMapEntryMap
    TreeMap<Integer, RouteMapEntry> entries = getRouteMapEntries(routeMapName);
    // Returns null when the route map exists but has no entry with this sequence. It throws
    // NoSuchObjectException only when no entry has the name at all.
    return entries.get(sequenceNumber);

  }

  /**
   * A TreeMap keeps the entries in ascending sequence order. Entries stored with sequences 20 then
   * 10 come back keyed 10, 20. A new map is built and every entry is scanned on each call.
   */
  public TreeMap<Integer, RouteMapEntry> getRouteMapEntries(String routeMapName)
      throws NoSuchObjectException {

    if (routeMapName == null) {
      throw new IllegalArgumentException("routeMapName is null");
    }

    if (!hasRouteMap(routeMapName)) {
      throw new NoSuchObjectException("no such route map");
    }

    TreeMap<Integer, RouteMapEntry> entries = new TreeMap<>();

    for (RouteMapEntry entry : routeMapEntryMap.values()) {
      if (entry.getRouteMapName().equals(routeMapName)) {
        entries.put(entry.getSequence(), entry);
      }
    }

    return entries;

  }

  // FIXME Rename hasRouteMapForName
  public boolean hasRouteMap(String routeMapName) {

    if (routeMapName == null) {
      throw new IllegalArgumentException("routeMapName is null");
    }

    // A route map exists only while at least one entry carries its name. No separate route map
    // object is kept.
    for (RouteMapEntry entry : routeMapEntryMap.values()) {
      if (entry.getRouteMapName().equals(routeMapName)) {
        return true;
      }
    }

    return false;

  }

  public boolean hasRouteMapEntry(String routeMapName, int sequence) {

    if (routeMapName == null) {
      throw new IllegalArgumentException("routeMapName is null");
    }

    // A direct key lookup, unlike hasRouteMap, which scans every entry.
    return routeMapEntryNameIdMap.containsKey(new ImmutablePair<>(routeMapName, sequence));

  }

  public ConfigModel addRouteMapEntry(RouteMapEntry entry) throws IllegalModelException {

    if (entry == null) {
      throw new IllegalArgumentException("entry is null");
    }

    ImmutablePair<String, Integer> id =
        new ImmutablePair<>(entry.getRouteMapName(), entry.getSequence());

    if (routeMapEntryNameIdMap.containsKey(id)) {
      throw new IllegalModelException("duplicate route map entry: " + id);
    }

    // The duplicate check runs before an id is made. A removed and re-added entry gets a different
    // RouteMapEntryId.
    RouteMapEntryId routeMapEntryId = new RouteMapEntryId();
    ImmutableMap<ImmutablePair<String, Integer>, RouteMapEntryId> routeMapEntryNameIdMap =
        CollectionUtils.immutablePut(this.routeMapEntryNameIdMap, id, routeMapEntryId);
    ImmutableMap<RouteMapEntryId, ImmutablePair<String, Integer>> routeMapEntryIdNameMap =
        CollectionUtils.immutablePut(this.routeMapEntryIdNameMap, routeMapEntryId, id);
    ImmutableMap<RouteMapEntryId, RouteMapEntry> routeMapEntryMap =
        CollectionUtils.immutablePut(this.routeMapEntryMap, routeMapEntryId, entry);

    return replaceRouteMapEntryMap(routeMapEntryIdNameMap, routeMapEntryNameIdMap, routeMapEntryMap);

  }

  // FIXME Rename removeRouteMapEntryForName
  public ConfigModel removeRouteMapEntry(String name, int sequence)
      throws NoSuchObjectException, IllegalModelException {

    if (name == null) {
      throw new IllegalArgumentException("name is null");
    }

    ImmutablePair<String, Integer> id = new ImmutablePair<>(name, sequence);

    // Existence is checked first, so the id lookup below has an id to find.
    if (!hasRouteMapEntry(name, sequence)) {
      throw new NoSuchObjectException("route map entry does not exist");
    }

    RouteMapEntryId routeMapEntryId = getRouteMapEntryId(id);

    // Matches and sets must be removed before their entry, so none is ever left under a pair that
    // has no entry.
    if (routeMapMatchMap.containsKey(id)) {
      throw new IllegalModelException("can't remove route map entry with matches still attached");
    }

    if (routeMapSetMap.containsKey(id)) {
      throw new IllegalModelException("can't remove route map entry with sets still attached");
    }

    ImmutableMap<ImmutablePair<String, Integer>, RouteMapEntryId> routeMapEntryNameIdMap =
        CollectionUtils.immutableRemove(this.routeMapEntryNameIdMap, id);
    ImmutableMap<RouteMapEntryId, ImmutablePair<String, Integer>> routeMapEntryIdNameMap =
        CollectionUtils.immutableRemove(this.routeMapEntryIdNameMap, routeMapEntryId);
    ImmutableMap<RouteMapEntryId, RouteMapEntry> routeMapEntryMap =
        CollectionUtils.immutableRemove(this.routeMapEntryMap, routeMapEntryId);

    return replaceRouteMapEntryMap(routeMapEntryIdNameMap, routeMapEntryNameIdMap, routeMapEntryMap);

  }

  public ConfigModel replaceRouteMapEntry(RouteMapEntry routeMapEntry)
      throws NoSuchObjectException {

    if (routeMapEntry == null) {
      throw new IllegalArgumentException("routeMapEntry is null");
    }

    ImmutablePair<String, Integer> id =
        new ImmutablePair<>(routeMapEntry.getRouteMapName(), routeMapEntry.getSequence());

    // The entry's own name and sequence pick which entry is replaced. A changed name or sequence
    // targets another entry and cannot rename this one.
    ConfigModel.RouteMapEntryId routeMapEntryId = getRouteMapEntryId(id);

    ImmutableMap<RouteMapEntryId, RouteMapEntry> routeMapEntryMap =
        CollectionUtils.immutablePut(this.routeMapEntryMap, routeMapEntryId, routeMapEntry);

    // The two id maps pass through unchanged, because the entry keeps its existing
    // RouteMapEntryId.
    return replaceRouteMapEntryMap(routeMapEntryIdNameMap, routeMapEntryNameIdMap, routeMapEntryMap);

  }

  public ConfigModel copyRouteMap(String srcName, String dstName)
      throws IllegalModelException, NoSuchObjectException {

    if (srcName == null) {
      throw new IllegalArgumentException("sourceName is null");
    }
    if (dstName == null) {
      throw new IllegalArgumentException("destinationName is null");
    }

    if (!hasRouteMap(srcName)) {
      throw new NoSuchObjectException("no such route-map: " + srcName);
    }
    // If srcName equals dstName, this check rejects the copy.
    if (hasRouteMap(dstName)) {
      throw new IllegalModelException("destination route map already exists");
    }

    ConfigModel model = this;
    // The entries are read from this model. The copies only add entries under dstName, so the
    // source entries do not change during the loop.
    Map<Integer, RouteMapEntry> entries = getRouteMapEntries(srcName);
    for (Map.Entry<Integer, RouteMapEntry> entry : entries.entrySet()) {
      // Each copy builds on the previous result. Passing this instead of model would keep only the
      // last copy. Sequence numbers are kept as they are.
      model = model.copyRouteMapEntry(srcName, entry.getKey(), dstName, entry.getKey());
    }

    return model;
  }

  public ConfigModel copyRouteMapEntry(
      String srcName,
      Integer srcSequence,
      String dstName,
      Integer dstSequence)
      throws IllegalModelException, NoSuchObjectException {

    if (srcName == null) {
      throw new IllegalArgumentException("sourceName is null");
    }
    if (srcSequence == null) {
      throw new IllegalArgumentException("source sequence is null");
    }
    if (dstName == null) {
      throw new IllegalArgumentException("destinationName is null");
    }
    if (dstSequence == null) {
      throw new IllegalArgumentException("destination sequence is null");
    }

    if (!hasRouteMapEntry(srcName, srcSequence)) {
      throw new NoSuchObjectException("no such route-map entry: " + srcName + "," + srcSequence);
    }
    if (hasRouteMapEntry(dstName, dstSequence)) {
      throw new IllegalModelException("destination route map entry already exists");
    }

    RouteMapEntry oldEntry = getRouteMapEntry(srcName, srcSequence);
    // Both setters are used for their return value, and oldEntry is still read below for its
    // matches and sets.
    RouteMapEntry newEntry = oldEntry.setSequence(dstSequence);
    newEntry = newEntry.setRouteMapName(dstName);
    // The entry is added first, and its matches and sets are then added under the destination name
    // and sequence.
    ConfigModel model = addRouteMapEntry(newEntry);

    for (RouteMapMatch match : getRouteMapMatches(oldEntry)) {
      model = model.addRouteMapMatch(dstName, dstSequence, match);
    }

    for (RouteMapSet set : getRouteMapSets(oldEntry)) {
      model = model.addRouteMapSet(dstName, dstSequence, set);
    }

    return model;
  }

  public ConfigModel addVrf(Vrf vrf) throws IllegalModelException {
    if (vrf == null) {
      throw new IllegalArgumentException("entry is null");
    }
    // The vrf name is the key, so a second vrf with the same name is rejected rather than
    // replacing the first.
    if (vrfMap.containsKey(vrf.getName())) {
      throw new IllegalModelException("duplicate vrf: " + vrf.getName());
    }
    ImmutableMap<String, Vrf> vrfMap =
        CollectionUtils.immutablePut(this.vrfMap, vrf.getName(), vrf);

    return replaceVrfMap(vrfMap);
  }

  public ConfigModel addVrfAssociation(String interfaceName,
                                       String vrfName)
      throws NoSuchObjectException, IllegalModelException {

    if (interfaceName == null) {
      throw new IllegalArgumentException("interfaceName is null");
    }

    if (vrfName == null) {
      throw new IllegalArgumentException("vrfName is null");
    }

    // FIXME We could also have 'Vlan1' case insensitive or given interface
    if (!interfaceName.equalsIgnoreCase("Other")
        && !interfaceName.equalsIgnoreCase("local")
        && !hasInterface(interfaceName)) {
      throw new NoSuchObjectException("interface with that name does not exist");
    }

    // An interface holds at most one vrf. An existing association is rejected, not overwritten.
    if (vrfAssociationMap.containsKey(interfaceName)) {
      throw new IllegalModelException("interface already has vrf applied");
    }

    ImmutableMap<String, String> vrfAssociationMap =
        CollectionUtils.immutablePut(this.vrfAssociationMap, interfaceName, vrfName);

    return replaceVrfAssociationMap(vrfAssociationMap);
  }

  public Vrf getVrf(String vrfName) throws NoSuchObjectException {
    if (vrfName == null) {
      throw new IllegalArgumentException("vrfName is null");
    }

    Vrf vrf = vrfMap.get(vrfName);
    if (vrf == null) {
      throw new NoSuchObjectException("no such vrf: " + vrfName);
    }
    return vrf;
  }

  public List<Vrf> getVrfs() {
    return CollectionUtils.toImmutableList(vrfMap.values());
  }


  public Map<String, String> getVrfAssociations() {
    // Returns the model's own immutable map, keyed by interface name with vrf names as values.
    return vrfAssociationMap;
  }


  public List<String> getVrfAssociations(String vrfName) {
    if (vrfName == null) {
      throw new IllegalArgumentException("vrfName is null");
    }

    // NoSuchObjectException is thrown here without a throws clause. A known vrf with no interfaces
    // gives an empty list.
    if (!hasVrf(vrfName)) {
      throw new NoSuchObjectException("vrf does not exist");
    }

    ImmutableListBuilder<String> interfaces = new ImmutableListBuilder<>();
    for (Map.Entry<String, String> entry : vrfAssociationMap.entrySet()) {
      if (entry.getValue().equals(vrfName)) {
        interfaces.add(entry.getKey());
      }
    }
    return interfaces.freeze();
  }

  public List<String> getVrfInterfaces() {
    return CollectionUtils.toImmutableList(vrfAssociationMap.keySet());
  }

  public boolean hasVrf(String vrfName) {
    if (vrfName == null) {
      throw new IllegalArgumentException("name is null");
    }
    return vrfMap.containsKey(vrfName);
  }


  public boolean hasVrfAssocciated(String interfaceName) {
    if (interfaceName == null) {
      throw new IllegalArgumentException("interfaceName is null");
    }
    //FIXME We could also have 'Vlan1' case insensitive or given interface
    if (!interfaceName.equalsIgnoreCase("Other")
        && !interfaceName.equalsIgnoreCase("local")
        && !hasInterface(interfaceName)) {
      throw new NoSuchObjectException("interface does not exist");
    }

    return vrfAssociationMap.containsKey(interfaceName);
  }

  public boolean hasVrfForInterface(String interfaceName, String vrfName) {

    if (interfaceName == null) {
      throw new IllegalArgumentException("interfaceName is null");
    }
    if (vrfName == null) {
      throw new IllegalArgumentException("vrfName is null");
    }

    //FIXME We could also have 'Vlan1' case insensitive or given interface
    if (!interfaceName.equalsIgnoreCase("Other")
        && !interfaceName.equalsIgnoreCase("local")
        && !hasInterface(interfaceName)) {
      throw new NoSuchObjectException("interface does not exist");
    }

    if (!hasVrf(vrfName)) {
      throw new NoSuchObjectException("vrf does not exist");
    }

    String associatedMap = vrfAssociationMap.get(interfaceName);

    // False when the interface has no vrf at all.
    return associatedMap != null && associatedMap.equals(vrfName);
  }


  public String getVrfForInterface(String interfaceName) {

    if (interfaceName == null) {
      throw new IllegalArgumentException("interfaceName is null");
    }

    // Unlike the checks above, no interface or vrf existence is checked here. Returns null when
    // the interface has no vrf.
    return vrfAssociationMap.get(interfaceName);

  }

  public ConfigModel replaceVrf(Vrf vrf) throws NoSuchObjectException {
    if (vrf == null) {
      throw new IllegalArgumentException("vrf is null");
    }
    // The name is the key, so a replacement cannot rename a vrf, and only an existing vrf can be
    // replaced.
    Vrf oldVrf = vrfMap.get(vrf.getName());
    if (oldVrf == null) {
      throw new NoSuchObjectException("no such vrf: " + vrf.getName());
    }

    ImmutableMap<String, Vrf> vrfMap =
        CollectionUtils.immutablePut(this.vrfMap, vrf.getName(), vrf);

    return replaceVrfMap(vrfMap);
  }

  public boolean hasNetFlowExportDestination(Ipv4Address address, int port) {
    ImmutablePair<Ipv4Address, Integer> pair = new ImmutablePair<>(address, port);
    return netFlowExportDestinations.contains(pair);
  }

  public List<ImmutablePair<Ipv4Address, Integer>> getNetFlowExportDestinations() {
    return netFlowExportDestinations;
  }

  public ConfigModel addNetFlowExportDestination(Ipv4Address address, int port)
      throws IllegalModelException {

    if (address == null) {
      throw new IllegalArgumentException("address is null");
    }

    ImmutablePair<Ipv4Address, Integer> pair = new ImmutablePair<>(address, port);
    // Duplicates are rejected, so the list holds each destination once, in the order added.
    if (netFlowExportDestinations.contains(pair)) {
      throw new IllegalModelException("NetFlow desination already exists");
    }

    ImmutableList<ImmutablePair<Ipv4Address, Integer>> netFlowExportDestinations =
        CollectionUtils.immutableAdd(this.netFlowExportDestinations, pair);

    return replaceNetFlowExportDestinations(netFlowExportDestinations);
  }

  public Map<String, Interface> getInterfaceMap() {
    return interfaceMap;
  }

  public ConfigModel removeNetFlowExportDestination(Ipv4Address address, int port)
      throws NoSuchObjectException {

    if (address == null) {
      throw new IllegalArgumentException("address is null");
    }

    ImmutablePair<Ipv4Address, Integer> pair = new ImmutablePair<>(address, port);
    if (!netFlowExportDestinations.contains(pair)) {
      throw new NoSuchObjectException("export destination does not exist");
    }

    ImmutableList<ImmutablePair<Ipv4Address, Integer>> netFlowExportDestinations =
        CollectionUtils.immutableRemove(this.netFlowExportDestinations, pair);

    return replaceNetFlowExportDestinations(netFlowExportDestinations);
  }

  public MediatraceInitiator getMediatraceInitiator() {
    return mediatraceInitiator;
  }

  public ConfigModel setMediatraceInitiator(MediatraceInitiator mediatraceInitiator) {
    if (mediatraceInitiator == null) {
      throw new IllegalArgumentException("mediatraceInitiator is null");
    }

    // Returns this unchanged when the value is equal, so callers may get back the same instance.
    // Null is rejected, so this method cannot clear an initiator.
    if (Objects.equals(this.mediatraceInitiator, mediatraceInitiator)) {
      return this;
    }

    return replaceMediatraceInitiator(mediatraceInitiator);
  }

  public boolean isMediatraceResponder() {
    return isMediatraceResponder;
  }

  public ConfigModel setIsMediatraceResponder(boolean isMediatraceResponder) {

    // No new model is built when the flag already has this value.
    if (this.isMediatraceResponder == isMediatraceResponder) {
      return this;
    }

    return replaceMediatraceResponder(isMediatraceResponder);
  }

    public boolean isInterfaceNbarEnabled(String interfaceName) {
        return nbarInterfaces.contains(interfaceName);
    }

    /**
     * Returns the stored immutable list itself, not a copy.
     */
    public List<String> getNbarEnabledInterfaces() {
        return nbarInterfaces;
    }

    /**
     * A null name throws IllegalArgumentException and a name already present throws
     * IllegalModelException, so the list never holds duplicates. The other interface lists follow
     * the same rules.
     */
    public ConfigModel addNbarEnabledInterface(String interfaceName) throws IllegalModelException {
        if (interfaceName == null)
            throw new IllegalArgumentException("interfaceName is null");
        if (nbarInterfaces.contains(interfaceName))
            throw new IllegalModelException("interfaceName already in nbarInterfaces");
        final ImmutableList<String> nbarInterfaces = CollectionUtils.immutableAdd(this.nbarInterfaces, interfaceName);
        return replaceNbarInterfaces(nbarInterfaces);
    }

    /**
     * A name that is not present throws NoSuchObjectException instead of returning this unchanged.
     */
    public ConfigModel removeNbarEnabledInterface(String interfaceName) throws NoSuchObjectException {
        if (interfaceName == null)
            throw new IllegalArgumentException("interfaceName is null");
        if (!nbarInterfaces.contains(interfaceName))
            throw new NoSuchObjectException("interfaceName not in nbarInterfaces");
        final ImmutableList<String> nbarInterfaces = CollectionUtils.immutableRemove(this.nbarInterfaces, interfaceName);
        return replaceNbarInterfaces(nbarInterfaces);
    }

    public boolean isInterfaceNetFlowEgressEnabled(String interfaceName) {
        return netFlowEgressInterfaces.contains(interfaceName);
    }

    public List<String> getNetFlowEgressEnabledInterfaces() {
        return netFlowEgressInterfaces;
    }

    public ConfigModel addNetFlowEgressEnabledInterface(String interfaceName) throws IllegalModelException {
        if (interfaceName == null)
            throw new IllegalArgumentException("interfaceName is null");
        if (netFlowEgressInterfaces.contains(interfaceName))
            throw new IllegalModelException("interfaceName already in netFlowEgressInterfaces");
        final ImmutableList<String> netFlowEgressInterfaces = CollectionUtils.immutableAdd(this.netFlowEgressInterfaces, interfaceName);
        return replaceNetFlowEgressInterfaces(netFlowEgressInterfaces);
    }

    public ConfigModel removeNetFlowEgressEnabledInterface(String interfaceName) throws NoSuchObjectException {
        if (interfaceName == null)
            throw new IllegalArgumentException("interfaceName is null");
        if (!netFlowEgressInterfaces.contains(interfaceName))
            throw new NoSuchObjectException("interfaceName not in netFlowEgressInterfaces");
        final ImmutableList<String> netFlowEgressInterfaces = CollectionUtils.immutableRemove(this.netFlowEgressInterfaces, interfaceName);
        return replaceNetFlowEgressInterfaces(netFlowEgressInterfaces);
    }

    public boolean isInterfaceNetFlowIngressEnabled(String interfaceName) {
        return netFlowIngressInterfaces.contains(interfaceName);
    }

    public List<String> getNetFlowIngressEnabledInterfaces() {
        return netFlowIngressInterfaces;
    }

    public ConfigModel addNetFlowIngressEnabledInterface(String interfaceName) throws IllegalModelException {
        if (interfaceName == null)
            throw new IllegalArgumentException("interfaceName is null");
        if (netFlowIngressInterfaces.contains(interfaceName))
            throw new IllegalModelException("interfaceName already in netFlowIngressInterfaces");
        final ImmutableList<String> netFlowIngressInterfaces = CollectionUtils.immutableAdd(this.netFlowIngressInterfaces, interfaceName);
        return replaceNetFlowIngressInterfaces(netFlowIngressInterfaces);
    }

    public ConfigModel removeNetFlowIngressEnabledInterface(String interfaceName) throws NoSuchObjectException {
        if (interfaceName == null)
            throw new IllegalArgumentException("interfaceName is null");
        if (!netFlowIngressInterfaces.contains(interfaceName))
            throw new NoSuchObjectException("interfaceName not in netFlowIngressInterfaces");
        final ImmutableList<String> netFlowIngressInterfaces = CollectionUtils.immutableRemove(this.netFlowIngressInterfaces, interfaceName);
        return replaceNetFlowIngressInterfaces(netFlowIngressInterfaces);
    }

    public boolean isInterfaceRouteCacheFlowEnabled(String interfaceName) {
        return netFlowRouteCacheFlowInterfaces.contains(interfaceName);
    }

    public List<String> getRouteCacheFlowEnabledInterfaces() {
        return netFlowRouteCacheFlowInterfaces;
    }

    public ConfigModel addRouteCacheFlowEnabledInterface(String interfaceName) throws IllegalModelException {
        if (interfaceName == null)
            throw new IllegalArgumentException("interfaceName is null");
        if (netFlowRouteCacheFlowInterfaces.contains(interfaceName))
            throw new IllegalModelException("interfaceName already in netFlowRouteCacheFlowInterfaces");
        final ImmutableList<String> netFlowRouteCacheFlowInterfaces = CollectionUtils.immutableAdd(this.netFlowRouteCacheFlowInterfaces, interfaceName);
        return replaceNetFlowRouteCacheFlowInterfaces(netFlowRouteCacheFlowInterfaces);
    }

    public ConfigModel removeRouteCacheFlowEnabledInterface(String interfaceName) throws NoSuchObjectException {
        if (interfaceName == null)
            throw new IllegalArgumentException("interfaceName is null");
        if (!netFlowRouteCacheFlowInterfaces.contains(interfaceName))
            throw new NoSuchObjectException("interfaceName not in netFlowRouteCacheFlowInterfaces");
        final ImmutableList<String> netFlowRouteCacheFlowInterfaces = CollectionUtils.immutableRemove(this.netFlowRouteCacheFlowInterfaces, interfaceName);
        return replaceNetFlowRouteCacheFlowInterfaces(netFlowRouteCacheFlowInterfaces);
    }

    public boolean isNetFlowExportVersionConfigured() {
        return netFlowExportVersion != null;
    }

    public Integer getNetFlowExportVersion() {
        return netFlowExportVersion;
    }

    public ConfigModel setNetFlowExportVersion(int netFlowExportVersion) {
        // A null field means no export version is set. The int parameter means this setter can
        // change a version but never clear it back to null.
        if (this.netFlowExportVersion != null) {
            // The Integer field is unboxed here, so versions are compared by value, not by
            // reference; an equal version returns this same instance.
            if (this.netFlowExportVersion == netFlowExportVersion) {
                return this;
            }
        }
        return replaceNetFlowExportVersion(netFlowExportVersion);
    }

    public IwanDomainEntity getIwanDomainEntity() {
        return iwanDomainEntity;
    }

    /**
     * No equality shortcut here: every call builds a new model, even for the same entity.
     */
    public ConfigModel setIwanDomainEntity(IwanDomainEntity iwanDomainEntity) {
        return replaceIwanDomainEntity(iwanDomainEntity);
    }

    public boolean hasIwanDomainEntity() {
        return iwanDomainEntity != null;
    }

    public boolean hasIpFlowTopTalkers() {
        return ipFlowTopTalkers != null;
    }

    public ConfigModel setIpFlowTopTalkers(IpFlowTopTalkers ipFlowTopTalkers) {
        // When no top talkers are set, replace is always called, even for a null argument.
        // Otherwise an equal value returns this same instance.
        if (this.ipFlowTopTalkers != null ) {
            if(this.ipFlowTopTalkers.equals(ipFlowTopTalkers)){
                return this;
            }
        }
        return replaceIpFlowTopTalkers(ipFlowTopTalkers);
    }

    public IpFlowTopTalkers getIpFlowTopTalkers() {
        return ipFlowTopTalkers;
    }

    /**
     * Removing when nothing is set returns this unchanged instead of throwing.
     */
    public ConfigModel removeIpFlowTopTalkers() {
        if(ipFlowTopTalkers == null) {
            return this;
        }
        else{
            return replaceIpFlowTopTalkers(null);
        }
    }

    public boolean hasFlowTopTalkersMatch(FlowTopTalkersMatch.Type matchType) {
        if (matchType == null)
            throw new IllegalArgumentException("matchType is null");

        // A null list reads as "no match", while add and remove throw IllegalModelException for
        // the same state.
        if (flowTopTalkersMatches == null) {
            return false;
        }
        for (FlowTopTalkersMatch currentMatch : flowTopTalkersMatches) {
            if (currentMatch.getType().equals(matchType)) {
                return true;
            }
        }
        return false;
    }

    public ConfigModel addFlowTopTalkersMatch(FlowTopTalkersMatch match) {
        if (match == null)
            throw new IllegalArgumentException("match statement is null");

        if (flowTopTalkersMatches == null) {
            // Thrown without being declared, so IllegalModelException must be unchecked; the same
            // holds for NoSuchObjectException in the route map getters.
            throw new IllegalModelException("flowTopTalkers List is null");
        }
        // One match per type: an existing match of the same type is removed and the new one added,
        // so the list keeps one entry for that type and its position may change.
        for (FlowTopTalkersMatch currentMatch : flowTopTalkersMatches) {
            if (currentMatch.getType().equals(match.getType())) {
                List<FlowTopTalkersMatch> tempFlowTopTalkersMatches = CollectionUtils.immutableRemove(flowTopTalkersMatches, currentMatch);
                ImmutableList<FlowTopTalkersMatch> newFlowTopTalkersMatches = CollectionUtils.immutableAdd(tempFlowTopTalkersMatches, match);
                return replaceFlowTopTalkersMatches(newFlowTopTalkersMatches);
            }
        }
        // No match of this type yet, so the new match is added.
        ImmutableList<FlowTopTalkersMatch> newFlowTopTalkersMatches = CollectionUtils.immutableAdd(flowTopTalkersMatches, match);
        return replaceFlowTopTalkersMatches(newFlowTopTalkersMatches);
    }

    public ConfigModel removeFlowTopTalkersMatch(FlowTopTalkersMatch.Type matchType) throws NoSuchObjectException {
        if (matchType == null) {
            throw new IllegalArgumentException("matchType statement is null");
        }
        if (flowTopTalkersMatches == null) {
            throw new IllegalModelException("flowTopTalkers List is null");
        }

        // Only the first match with the given type is removed; any later match of that type stays.
        for (FlowTopTalkersMatch m : flowTopTalkersMatches) {
            if (m.getType() == matchType) {
                final ImmutableList<FlowTopTalkersMatch> fttm = CollectionUtils.immutableRemove(flowTopTalkersMatches, m);
                return replaceFlowTopTalkersMatches(fttm);
            }
        }

        throw new NoSuchObjectException("match not in flowTopTalkersMatches");
    }

    public List<FlowTopTalkersMatch> getFlowTopTalkersMatches() {
        return flowTopTalkersMatches;
    }

    /**
     * The match is found by equals. The target index is only checked for being negative here; the
     * upper bound is left to immutableMove.
     */
    public ConfigModel moveFlowTopTalkersMatch(int index, final FlowTopTalkersMatch match) throws NoSuchObjectException {
        if (index < 0)
            throw new IllegalArgumentException("index is less than zero");
        if (match == null)
            throw new IllegalArgumentException("match is null");
        ImmutableList<FlowTopTalkersMatch> matches = flowTopTalkersMatches;
        int fromIndex;
        // The assignment inside the condition runs only when the list is not null, so fromIndex is
        // set whenever the move branch is taken.
        if ((matches != null) && ((fromIndex = flowTopTalkersMatches.indexOf(match)) != -1)) {
            matches = CollectionUtils.immutableMove(matches, fromIndex, index);
            return replaceFlowTopTalkersMatches(matches);

        } else
            throw new NoSuchObjectException("no such flow-top-talkers match: " + match);
    }

    /**
     * Unlike addFlowTopTalkersMatch, a null list is treated as empty here, and duplicates are
     * checked by equals, not by type, so two matches of the same type can both be inserted.
     */
    public ConfigModel insertFlowTopTalkersMatch(int index, final FlowTopTalkersMatch match) throws IllegalModelException, IndexOutOfBoundsException {
        if (index < 0)
            throw new IllegalArgumentException("index is less than zero");
        if (match == null)
            throw new IllegalArgumentException("match is null");
        ImmutableList<FlowTopTalkersMatch> matches = flowTopTalkersMatches;
        if (matches == null)
            matches = CollectionUtils.emptyImmutableList();

        if (matches.contains(match))
            throw new IllegalModelException("duplicate flow-top-talkers match: " + match);
        matches = CollectionUtils.immutableAdd(matches, index, match);
        return replaceFlowTopTalkersMatches(matches);
    }

    /**
     * The position is found by equals, so a match with equal fields is found even if it is a
     * different instance.
     */
    public int indexOfFlowTopTalkersMatch(final FlowTopTalkersMatch match) throws NoSuchObjectException {
        int index;
        if (match == null)
            throw new IllegalArgumentException("flow-top-talkers match is null");
        if ((match != null) && ((index = flowTopTalkersMatches.indexOf(match)) != -1))
            return index;
        else
            throw new NoSuchObjectException("no such flow-top-talkers match " + match);
    }

    public Map<ImmutablePair<String, Integer>, ImmutableSet<RouteMapMatch>> getRouteMapMatches() {
        return routeMapMatchMap;
    }

    public Set<RouteMapMatch> getRouteMapMatches(RouteMapEntry entry) {
        if (entry == null)
            throw new IllegalArgumentException("entry is null");

        // The entry must exist even when it has no matches. An existing entry with no key in the
        // map yields an empty set, not null.
        if (!hasRouteMapEntry(entry.getRouteMapName(), entry.getSequence()))
            throw new NoSuchObjectException("route map entry does not exist");

        ImmutableSet<RouteMapMatch> routeMapMatches = routeMapMatchMap.get(new ImmutablePair<String, Integer>(entry.getRouteMapName(), entry.getSequence()));
        return routeMapMatches != null ? routeMapMatches : CollectionUtils.<RouteMapMatch>emptyImmutableSet();
    }

    public boolean hasRouteMapMatch(String name, int sequence, RouteMapMatch match) {
        if (name == null)
            throw new IllegalArgumentException("name is null");
        if (match == null)
            throw new IllegalArgumentException("match is null");

        // An unknown entry throws instead of returning false; only a known entry without matches
        // gives false.
        if (!hasRouteMapEntry(name, sequence))
            throw new NoSuchObjectException("route map entry does not exist");

        final Set<RouteMapMatch> routeMapMatches = routeMapMatchMap.get(new ImmutablePair<String, Integer>(name, sequence));
        if (routeMapMatches == null)
            return false;

        return routeMapMatches.contains(match);
    }

    public ConfigModel addRouteMapMatch(String name, int sequence, RouteMapMatch match) throws NoSuchObjectException, IllegalModelException {
        if (name == null)
            throw new IllegalArgumentException("name is null");
        if (match == null)
            throw new IllegalArgumentException("match is null");

        if (!hasRouteMapEntry(name, sequence))
            throw new NoSuchObjectException("route map entry does not exist");

        final ImmutablePair<String, Integer> key = new ImmutablePair<String, Integer>(name, sequence);
        ImmutableSet<RouteMapMatch> routeMapMatches = routeMapMatchMap.get(key);
        if (routeMapMatches == null)
            routeMapMatches = CollectionUtils.emptyImmutableSet();

        if (routeMapMatches.contains(match))
            throw new IllegalModelException("duplicate route map match");
        routeMapMatches = CollectionUtils.immutableAdd(routeMapMatches, match);
        final ImmutableMap<ImmutablePair<String, Integer>, ImmutableSet<RouteMapMatch>> routeMapMatchMap = CollectionUtils.immutablePut(this.routeMapMatchMap, key, routeMapMatches);

        return replaceRouteMapMatchMap(routeMapMatchMap);
    }

    public ConfigModel removeRouteMapMatch(String name, int sequence, RouteMapMatch match) throws NoSuchObjectException {
        if (name == null)
            throw new IllegalArgumentException("name is null");
        if (match == null)
            throw new IllegalArgumentException("match is null");

        final ImmutablePair<String, Integer> id = new ImmutablePair<String, Integer>(name, sequence);
        // hasRouteMapMatch throws NoSuchObjectException itself when the route map entry is
        // unknown, so that message wins over the one below.
        if (!hasRouteMapMatch(name, sequence, match))
            throw new NoSuchObjectException("no route map match with id: " + id);

        ImmutableSet<RouteMapMatch> routeMapMatches = routeMapMatchMap.get(id);
        if (!routeMapMatches.contains(match))
            throw new NoSuchObjectException("match does not exist");
        routeMapMatches = CollectionUtils.immutableRemove(routeMapMatches, match);
        ImmutableMap<ImmutablePair<String, Integer>, ImmutableSet<RouteMapMatch>> routeMapMatchMap;
        // A key whose set becomes empty is dropped, so an absent key is how "no matches" is
        // stored. The getters and hasRouteMapMatch rely on this by treating a missing key as an
        // empty set.
        if (routeMapMatches.size() > 0)
            routeMapMatchMap = CollectionUtils.immutablePut(this.routeMapMatchMap, id, routeMapMatches);
        else
            routeMapMatchMap = CollectionUtils.immutableRemove(this.routeMapMatchMap, id);

        return replaceRouteMapMatchMap(routeMapMatchMap);
    }

    public Map<ImmutablePair<String, Integer>, ImmutableSet<RouteMapSet>> getRouteMapSets() {
        return routeMapSetMap;
    }

    public Set<RouteMapSet> getRouteMapSets(RouteMapEntry entry) {
        if (entry == null)
            throw new IllegalArgumentException("entry is null");

        if (!hasRouteMapEntry(entry.getRouteMapName(), entry.getSequence()))
            throw new NoSuchObjectException("route map entry does not exist");

        ImmutableSet<RouteMapSet> routeMapSets = routeMapSetMap.get(new ImmutablePair<String, Integer>(entry.getRouteMapName(), entry.getSequence()));
        return routeMapSets != null ? routeMapSets : CollectionUtils.<RouteMapSet>emptyImmutableSet();
    }

    /**
     * Same contract as hasRouteMapMatch: an unknown entry throws, and a missing set gives false.
     */
    public boolean hasRouteMapSet(String name, int sequence, RouteMapSet set) {
        if (name == null)
            throw new IllegalArgumentException("name is null");
        if (set == null)
            throw new IllegalArgumentException("set is null");

        if (!hasRouteMapEntry(name, sequence))
            throw new NoSuchObjectException("route map entry does not exist");

        final Set<RouteMapSet> routeMapSets = routeMapSetMap.get(new ImmutablePair<String, Integer>(name, sequence));
        if (routeMapSets == null)
            return false;

        return routeMapSets.contains(set);
    }

    public ConfigModel addRouteMapSet(String name, int sequence, RouteMapSet set) throws NoSuchObjectException, IllegalModelException {
        if (name == null)
            throw new IllegalArgumentException("name is null");
        if (set == null)
            throw new IllegalArgumentException("set is null");

        if (!hasRouteMapEntry(name, sequence))
            throw new NoSuchObjectException("route map entry does not exist");

        final ImmutablePair<String, Integer> key = new ImmutablePair<String, Integer>(name, sequence);
        ImmutableSet<RouteMapSet> routeMapSets = routeMapSetMap.get(key);
        if (routeMapSets == null)
            routeMapSets = CollectionUtils.<RouteMapSet>emptyImmutableSet();

        if (routeMapSets.contains(set))
            throw new IllegalModelException("duplicate route map set");
        routeMapSets = CollectionUtils.immutableAdd(routeMapSets, set);
        final ImmutableMap<ImmutablePair<String, Integer>, ImmutableSet<RouteMapSet>> routeMapSetMap = CollectionUtils.immutablePut(this.routeMapSetMap, key, routeMapSets);

        return replaceRouteMapSetMap(routeMapSetMap);
    }

    public ConfigModel removeRouteMapSet(String name, int sequence, RouteMapSet set) throws NoSuchObjectException {
        if (name == null)
            throw new IllegalArgumentException("name is null");
        if (set == null)
            throw new IllegalArgumentException("set is null");

        final ImmutablePair<String, Integer> id = new ImmutablePair<String, Integer>(name, sequence);
        if (!hasRouteMapSet(name, sequence, set))
            throw new NoSuchObjectException("no route map set with id: " + id);

        ImmutableSet<RouteMapSet> routeMapSets = routeMapSetMap.get(id);
        routeMapSets = CollectionUtils.immutableRemove(routeMapSets, set);
        ImmutableMap<ImmutablePair<String, Integer>, ImmutableSet<RouteMapSet>> routeMapSetMap;
        // Same rule as for matches: an emptied set removes its key instead of leaving an empty set
        // in the map.
        if (routeMapSets.size() > 0)
            routeMapSetMap = CollectionUtils.immutablePut(this.routeMapSetMap, id, routeMapSets);
        else
            routeMapSetMap = CollectionUtils.immutableRemove(this.routeMapSetMap, id);

        return replaceRouteMapSetMap(routeMapSetMap);
    }

    public Map<String, String> getRouteMapInstances() {
        return routeMapInstanceMap;
    }

    /**
     * Scans every interface and returns a new list. The list is empty when the route map exists
     * but is applied nowhere.
     */
    public List<String> getRouteMapInstances(String routeMapName) {
        if (routeMapName == null)
            throw new IllegalArgumentException("routeMapName is null");

        if (!hasRouteMap(routeMapName))
            throw new NoSuchObjectException("route map does not exist");

        final List<String> interfaces = new ArrayList<String>();
        for (Map.Entry<String, String> entry : routeMapInstanceMap.entrySet())
            if (entry.getValue().equals(routeMapName))
                interfaces.add(entry.getKey());

        return interfaces;
    }

    public List<String> getRouteMapInterfaces() {
        // Copies the interface names into a list, so later models do not change it.
        return CollectionUtils.toImmutableList(routeMapInstanceMap.keySet());
    }

    public boolean hasRouteMapApplied(String interfaceName) {
        if (interfaceName == null)
            throw new IllegalArgumentException("interfaceName is null");

        // "local" and "Other" skip the interface existence check in any letter case, but the
        // containsKey lookup below is exact, so "LOCAL" only finds a key stored as "LOCAL".
        if (!interfaceName.equalsIgnoreCase("local") && !interfaceName.equalsIgnoreCase("Other") && !hasInterface(interfaceName))
            throw new NoSuchObjectException("interface does not exist");

        return routeMapInstanceMap.containsKey(interfaceName);
    }

  public boolean hasRouteMapForInterface(String interfaceName, String routeMapName) {
    if (interfaceName == null)
      throw new IllegalArgumentException("interfaceName is null");
    if (routeMapName == null)
      throw new IllegalArgumentException("routeMapName is null");
    // "local" and "Other" pass case-insensitively, but the lookup below uses the name exactly as
    // given, so "LOCAL" and "local" are separate keys. Returns false, not an exception, when the
    // interface has no route map applied.
    if (!interfaceName.equalsIgnoreCase("local") && !interfaceName.equalsIgnoreCase("Other") && !hasInterface(interfaceName))
      throw new NoSuchObjectException("interface does not exist");
    String appliedMap = routeMapInstanceMap.get(interfaceName);
    return appliedMap != null && appliedMap.equals(routeMapName);
  }

  public boolean isRouteMapUsed(String routeMapName) {
    if (routeMapName == null)
      throw new IllegalArgumentException("routeMapName is null");
    // The route map must exist; otherwise NoSuchObjectException is thrown instead of returning
    // false.
    if (!hasRouteMap(routeMapName))
      throw new NoSuchObjectException("route map does not exist");
    // containsValue scans every applied instance, so the cost grows with the number of interfaces
    // that have a route map.
    return routeMapInstanceMap.containsValue(routeMapName);
  }

  public String getRouteMapNameForInterface(String interfaceName) {
    if (interfaceName == null)
      throw new IllegalArgumentException("interfaceName is null");
    if (!interfaceName.equalsIgnoreCase("local") && !interfaceName.equalsIgnoreCase("Other") && !hasInterface(interfaceName))
      throw new NoSuchObjectException("interface does not exist");
    // Returns null, not an exception, when a known interface or pseudo interface has no route map
    // applied.
    return routeMapInstanceMap.get(interfaceName);
  }

  /**
   * Besides the interfaces of this model, the pseudo interfaces "local" and "Other" are accepted.
   */
  public ConfigModel addRouteMapInstance(String interfaceName, String routeMapName)
      throws NoSuchObjectException,
      IllegalModelException {
    if (interfaceName == null)
      throw new IllegalArgumentException("interfaceName is null");
    if (routeMapName == null)
      throw new IllegalArgumentException("routeMapName is null");
    if (!interfaceName.equalsIgnoreCase("local") && !interfaceName.equalsIgnoreCase("Other") && !hasInterface(interfaceName))
      throw new NoSuchObjectException("interface with that name does not exist");
    // Each interface holds at most one route map. To change it, call removeRouteMapInstance first
    // and then add the new one.
    if (routeMapInstanceMap.containsKey(interfaceName))
      throw new IllegalModelException("interface already has route map applied");
    // The local variable shadows the field; this.routeMapInstanceMap stays untouched and only the
    // returned model carries the new entry.
    ImmutableMap<String,String> routeMapInstanceMap =
        CollectionUtils.immutablePut(this.routeMapInstanceMap, interfaceName, routeMapName);
    return replaceRouteMapInstanceMap(routeMapInstanceMap);
  }

  /**
   * Besides the interfaces of this model, the pseudo interfaces "local" and "Other" are accepted.
   */
  public ConfigModel removeRouteMapInstance(String interfaceName)
      throws NoSuchObjectException,
      IllegalModelException {
    if (interfaceName == null)
      throw new IllegalArgumentException("interfaceName is null");
    if (!interfaceName.equalsIgnoreCase("local") && !interfaceName.equalsIgnoreCase("Other") && !hasInterface(interfaceName))
      throw new NoSuchObjectException("interface with that name does not exist");
    // Removing from an interface without a route map is a model error, not a no-op.
    if (!routeMapInstanceMap.containsKey(interfaceName))
      throw new IllegalModelException("interface does not have route map applied");
    ImmutableMap<String,String> routeMapInstanceMap =
        CollectionUtils.immutableRemove(this.routeMapInstanceMap, interfaceName);
    return replaceRouteMapInstanceMap(routeMapInstanceMap);
  }

  /**
   * @return a list of frame-relay-map-class name objects
   */
  public List<String> getFrameRelayMapClassNames() {
    return CollectionUtils.toImmutableList(frameRelayMapClassMap.keySet());
  }

  /**
   * @return a list of frame-relay-map-class objects
   */
  public List<FrameRelayMapClass> getFrameRelayMapClasses() {
    return CollectionUtils.toImmutableList(frameRelayMapClassMap.values());
  }

  public boolean hasFrameRelayMapClass(String name) {
    if (name == null)
      throw new IllegalArgumentException("name is null");
    return frameRelayMapClassMap.containsKey(name);
  }

  /**
   * @return a frame-relay-map-class object
   */
  public FrameRelayMapClass getFrameRelayMapClass(String mapClassName) throws NoSuchObjectException {
    if (mapClassName == null)
      throw new IllegalArgumentException("mapClassName is null");
    // A missing entry surfaces as NoSuchObjectException, never as a null return.
    FrameRelayMapClass mapClass = frameRelayMapClassMap.get(mapClassName);
    if (mapClass == null)
      throw new NoSuchObjectException("no frame relay map class with name: "+mapClassName);
    return mapClass;
  }

  /**
   * adds the frame-relay-map-class object to this model
   * @param mapClass frame-relay-map-class object
   */
  public ConfigModel addFrameRelayMapClass(FrameRelayMapClass mapClass) throws IllegalModelException {
    if (mapClass == null)
      throw new IllegalArgumentException("mapClass is null");
    String name = mapClass.getName();
    // Names are unique; a second add with the same name fails instead of overwriting, which is
    // what replaceFrameRelayMapClass is for.
    if (frameRelayMapClassMap.containsKey(name))
      throw new IllegalModelException("duplicate frame relay map class: "+name);
    ImmutableMap<String,FrameRelayMapClass> frameRelayMapClassMap =
        CollectionUtils.immutablePut(this.frameRelayMapClassMap, name, mapClass);
    return replaceFrameRelayMapClassMap(frameRelayMapClassMap);
  }

  /**
   * replaces the frame-relay-map-class object in this model
   * @param mapClass frame-relay-map-class object
   */
  public ConfigModel replaceFrameRelayMapClass(FrameRelayMapClass mapClass) throws NoSuchObjectException {
    if (mapClass == null)
      throw new IllegalArgumentException("mapClass is null");
    String name = mapClass.getName();
    // Replace only overwrites an existing entry and never adds a new name.
    if (!frameRelayMapClassMap.containsKey(name))
      throw new NoSuchObjectException("no such frame relay map class: "+name);
    ImmutableMap<String,FrameRelayMapClass> frameRelayMapClassMap =
        CollectionUtils.immutablePut(this.frameRelayMapClassMap, name, mapClass);
    return replaceFrameRelayMapClassMap(frameRelayMapClassMap);
  }

  /**
   * removes the frame-relay-map-class object
   *
   * @param mapClassName the name of the frame-relay-map-class
   */
  public ConfigModel removeFrameRelayMapClass(String mapClassName) throws NoSuchObjectException, IllegalModelException {
    if (mapClassName == null)
      throw new IllegalArgumentException("mapClassName is null");
    if (!frameRelayMapClassMap.containsKey(mapClassName))
      throw new NoSuchObjectException("no such interface: " + mapClassName);
    // A map class cannot be removed while any frame relay still names it or a service policy uses
    // it; those must be removed or repointed first. Each removal scans every frame relay once.
    for (FrameRelay frameRelay : frameRelayMap.values())
      if (Objects.equals(frameRelay.getMapClassName(), mapClassName))
        throw new IllegalModelException("can't remove frame relay map class which has frame relays");
    if (hasServicePolicyForFrameRelayMapClass(mapClassName))
      throw new IllegalModelException("can't remove frame relay map class which has service policies");
    ImmutableMap<String,FrameRelayMapClass> frameRelayMapClassMap =
        CollectionUtils.immutableRemove(this.frameRelayMapClassMap, mapClassName);
    return replaceFrameRelayMapClassMap(frameRelayMapClassMap);
  }

  /**
   * @return a list of interface names using the frame relay map class
   */
  public List<String> getInterfaceNamesForFrameRelayMapClass(String mapClassName) {
    if (mapClassName == null)
      throw new IllegalArgumentException("mapClassName is null");
    ImmutableListBuilder<String> interfaceNames = new ImmutableListBuilder<String>();
    // frameRelayMap is keyed by interface name, so the keys collected are interface names. Frame
    // relays with no map class are skipped, and an unknown mapClassName is not an error: it yields
    // an empty list.
    for (Map.Entry<String,FrameRelay> entry : frameRelayMap.entrySet())
      if (entry.getValue().getMapClassName() != null && entry.getValue().getMapClassName().equals(mapClassName))
        interfaceNames.add(entry.getKey());
    return interfaceNames.freeze();
  }

  /**
   * @return a list of interface name objects
   */
  public List<String> getInterfaceNames() {
    return CollectionUtils.toImmutableList(interfaceMap.keySet());
  }

  /**
   * @return a list of flow exporter name objects
   */
  public List<String> getFlowExporterNames() {
    return CollectionUtils.toImmutableList(flowExportersMap.keySet());
  }

  /**
   * @param interfaceNames a collection of interface names
   * @return a list of interface name objects
   */
  public List<String> getInterfaceNames(Collection<String> interfaceNames) {
    // Only names present both in interfaceMap and in the given collection are returned; names not
    // in the model are dropped without an exception.
    return CollectionUtils.toImmutableList(
        CollectionUtils.orderedSetIntersection(
            interfaceMap.keySet(),
            interfaceNames));
  }

  /**
   * @return a list of interface objects
   */
  public List<Interface> getInterfaces() {
    return CollectionUtils.toImmutableList(interfaceMap.values());
  }

  /**
   * @return a list of interface model objects
   */
  public List<InterfaceModel> getInterfaceModels() {
    // Sized to the interface count, since exactly one model is built per interface.
    ImmutableListBuilder<InterfaceModel> models = new ImmutableListBuilder<InterfaceModel>(interfaceMap.size());
    for (Interface interfac : interfaceMap.values()) {
      String interfaceName = interfac.getName();
      // Both lookups return null for an interface without PPP multilink or frame relay, and
      // InterfaceModel receives those nulls as they are.
      PppMultilink pppMultilink = pppMultilinkMap.get(interfaceName);
      FrameRelay frameRelay = frameRelayMap.get(interfaceName);
      models.add(new InterfaceModel(interfac, pppMultilink, frameRelay));
    }
    return models.freeze();
  }

  /**
   * Throws on null rather than returning false, so callers check for null first, as the route map
   * methods do.
   */
  public boolean hasInterface(String name) {
    if (name == null)
      throw new IllegalArgumentException("name is null");
    return interfaceMap.containsKey(name);
  }

  /**
   * @return an interface object
   */
  public Interface getInterface(String interfaceName) throws NoSuchObjectException {
    if (interfaceName == null)
      throw new IllegalArgumentException("name is null");
    Interface interfac = interfaceMap.get(interfaceName);
    if (interfac == null)
      throw new NoSuchObjectException("no interface with name: "+interfaceName);
    return interfac;
  }

  public boolean hasFlowMonitor(String flowMonitorName) {
    ValidationUtils.checkNull(flowMonitorName, "flow monitor name can't be null!");
    return flowMonitorsMap.containsKey(flowMonitorName);
  }

  public FlowMonitor getFlowMonitor(String flowMonitorName) {
    // hasFlowMonitor also rejects a null name, so the lookup below never sees null. The second
    // lookup cannot miss because the map is immutable.
    if (!hasFlowMonitor(flowMonitorName)) {
      throw new NoSuchObjectException("no flow monitor with name: "+flowMonitorName);
    }

    return flowMonitorsMap.get(flowMonitorName);
  }

  public ImmutableList<FlowMonitor> getFlowMonitors() {
    return CollectionUtils.toImmutableList(flowMonitorsMap.values());
  }
  
  public ImmutableList<String> getFlowMonitorNames() {
    return CollectionUtils.toImmutableList(flowMonitorsMap.keySet());
  }

  public ConfigModel addFlowMonitor(FlowMonitor flowMonitor) {
    ValidationUtils.checkNull(flowMonitor, "flow monitor can't be null!");
    // The name is checked before it is used as the map key and in the duplicate message.
    ValidationUtils.checkNull(flowMonitor.getName(), "flow monitor name can't be null!");

    if (flowMonitorsMap.containsKey(flowMonitor.getName()))
      throw new IllegalModelException(String.format("duplicate flow monitor (%s)!", flowMonitor.getName()));

    return replaceFlowMonitorsMap(CollectionUtils.immutablePut(flowMonitorsMap, flowMonitor.getName(), flowMonitor));
  }

  public ConfigModel replaceFlowMonitor(FlowMonitor flowMonitor) {
    ValidationUtils.checkNull(flowMonitor, "flow monitor can't be null!");
    ValidationUtils.checkEmptyString(flowMonitor.getName());

    if (!flowMonitorsMap.containsKey(flowMonitor.getName()))
      throw new NoSuchObjectException(String.format("no flow monitor with name (%s)!", flowMonitor.getName()));

    return replaceFlowMonitorsMap(CollectionUtils.immutablePut(flowMonitorsMap, flowMonitor.getName(), flowMonitor));
  }

  public ConfigModel removeFlowMonitor(String flowMonitorName) {
    ValidationUtils.checkNull(flowMonitorName, "flowMonitorName can't be null!");
  
    if (!flowMonitorsMap.containsKey(flowMonitorName))
      throw new NoSuchObjectException("no flow monitor with name: " + flowMonitorName);
  
    return replaceFlowMonitorsMap(CollectionUtils.immutableRemove(flowMonitorsMap, flowMonitorName));
  }

  public boolean hasFlowRecordConfig(String flowRecordConfigName) {
    ValidationUtils.checkNull(flowRecordConfigName, "flow record config name can't be null!");
    return flowRecordConfigsMap.containsKey(flowRecordConfigName);
  }

  public FlowRecordConfig getFlowRecordConfig(String flowRecordConfigName) {
    if (!hasFlowRecordConfig(flowRecordConfigName))
      throw new NoSuchObjectException("no flow record with name: " + flowRecordConfigName);

    return flowRecordConfigsMap.get(flowRecordConfigName);
  }

  public ImmutableList<FlowRecordConfig> getFlowRecordConfigs() {
    return CollectionUtils.toImmutableList(flowRecordConfigsMap.values());
  }
  
  public ImmutableList<String> getFlowRecordConfigNames() {
    return CollectionUtils.toImmutableList(flowRecordConfigsMap.keySet());
  }

  public ConfigModel addFlowRecordConfig(FlowRecordConfig flowRecordConfig) {
    ValidationUtils.checkNull(flowRecordConfig, "flow record config can't be null!");
    // The name is checked before it is used as the map key and in the duplicate message.
    ValidationUtils.checkNull(flowRecordConfig.getName(), "flow record config name can't be null!");

    if (flowRecordConfigsMap.containsKey(flowRecordConfig.getName()))
      throw new IllegalModelException(String.format("duplicate flow record config (%s)!", flowRecordConfig.getName()));

    return replaceFlowRecordConfigsMap(CollectionUtils.immutablePut(flowRecordConfigsMap, flowRecordConfig.getName(), flowRecordConfig));
  }

  public ConfigModel removeFlowRecordConfig(String flowRecordConfigName) {
    ValidationUtils.checkNull(flowRecordConfigName, "flow record config name can't be null!");

    if (!flowRecordConfigsMap.containsKey(flowRecordConfigName))
      throw new NoSuchObjectException("no flow record config with name: " + flowRecordConfigName);

    return replaceFlowRecordConfigsMap(CollectionUtils.immutableRemove(flowRecordConfigsMap, flowRecordConfigName));
  }

  public ConfigModel replaceFlowRecordConfig(FlowRecordConfig flowRecordConfig) {
    ValidationUtils.checkNull(flowRecordConfig, "flow record config can't be null!");
    ValidationUtils.checkNull(flowRecordConfig.getName(), "flow record config name can't be null!");

      if (!flowRecordConfigsMap.containsKey(flowRecordConfig.getName()))
      throw new NoSuchObjectException("no flow record config with name: " + flowRecordConfig.getName());

    return replaceFlowRecordConfigsMap(CollectionUtils.immutablePut(flowRecordConfigsMap, flowRecordConfig.getName(), flowRecordConfig));
  }

  public boolean hasFlowExporter(String name) {
    ValidationUtils.checkNull(name, "flow exporter name can't be null!");
    return flowExportersMap.containsKey(name);
  }

  public ImmutableList<FlowExporter> getFlowExporters() {
    return CollectionUtils.toImmutableList(flowExportersMap.values());
  }

  public FlowExporter getFlowExporter(String flowExporterName) throws NoSuchObjectException {
    if (flowExporterName == null)
      throw new IllegalArgumentException("name is null");
    FlowExporter flowExporter = flowExportersMap.get(flowExporterName);
    if (flowExporter == null)
      throw new NoSuchObjectException("no flow exporter with name: "+flowExporterName);
    return flowExporter;
  }

  /**
   * adds the flow exporter object to this model
   * @param flowExporter flow exporter object
   */
  public ConfigModel addFlowExporter(FlowExporter flowExporter) throws IllegalModelException {
    if (flowExporter == null)
      throw new IllegalArgumentException("flowExporter is null");
    String name = flowExporter.getName();
    // A duplicate name fails here; overwriting an existing exporter goes through
    // replaceFlowExporter.
    if (flowExportersMap.containsKey(name))
      throw new IllegalModelException("duplicate flowExporter: "+name);
    ImmutableMap<String,FlowExporter> newFlowExportersMap =
      CollectionUtils.immutablePut(this.flowExportersMap, name, flowExporter);
    return replaceFlowExportersMap(newFlowExportersMap);
  }

  /**
   * removes the flow exporter object
   *
   * @param name the name of the flow exporter
   */
  public ConfigModel removeFlowExporter(String name) throws NoSuchObjectException, IllegalModelException {
    if (name == null)
      throw new IllegalArgumentException("name is null");
    if (!flowExportersMap.containsKey(name))
      throw new NoSuchObjectException("no such flow exporter: " + name);
    ImmutableMap<String,FlowExporter> newFlowExportersMap =
      CollectionUtils.immutableRemove(this.flowExportersMap, name);
    return replaceFlowExportersMap(newFlowExportersMap);
  }

  /**
   * replaces the flow exporter object in this model
   * @param flowExporter flow exporter object
   */
  public ConfigModel replaceFlowExporter(FlowExporter flowExporter) throws NoSuchObjectException {
    if (flowExporter == null)
      throw new IllegalArgumentException("flowExporter is null");
    String name = flowExporter.getName();
    if (!flowExportersMap.containsKey(name))
      throw new NoSuchObjectException("no such flowExporter: "+name);
    ImmutableMap<String,FlowExporter> newFlowExportersMap =
      CollectionUtils.immutablePut(this.flowExportersMap, name, flowExporter);
    return replaceFlowExportersMap(newFlowExportersMap);
  }

  /**
   * adds the interface object to this model
   *
   * @param interfac interface object
   */
  public ConfigModel addInterface(Interface interfac) throws IllegalModelException {
    if (interfac == null)
      throw new IllegalArgumentException("interfac is null");
    String name = interfac.getName();
    // A duplicate name fails here; overwriting an existing interface goes through
    // replaceInterface.
    if (this.interfaceMap.containsKey(name))
      throw new IllegalModelException("duplicate interface: "+name);
    ImmutableMap<String,Interface> interfaceMap =
        CollectionUtils.immutablePut(this.interfaceMap, name, interfac);
    return replaceInterfaceMap(interfaceMap);
  }

  /**
   * replaces the interface object in this model
   *
   * @param interfac interface object
   */
  public ConfigModel replaceInterface(Interface interfac) throws NoSuchObjectException {
    if (interfac == null)
      throw new IllegalArgumentException("interfac is null");
    String name = interfac.getName();
    if (!this.interfaceMap.containsKey(name))
      throw new NoSuchObjectException("no such interface: "+name);
    ImmutableMap<String,Interface> interfaceMap =
        CollectionUtils.immutablePut(this.interfaceMap, name, interfac);
    return replaceInterfaceMap(interfaceMap);
  }

  /**
   * removes the interface object
   *
   * @param name the name of the interface
   */
  public ConfigModel removeInterface(String name) throws NoSuchObjectException, IllegalModelException {
    if (name == null)
      throw new IllegalArgumentException("name is null");
    if (!this.interfaceMap.containsKey(name))
      throw new NoSuchObjectException("no such interface: " + name);
    // This runs only after the existence test above, because hasInterfaceRelation throws
    // IllegalArgumentException for an unknown name; moving it first would replace
    // NoSuchObjectException with that. The remaining checks keep references whole: relations, PPP
    // multilink, frame relay, service ACLs and service policies naming this interface must be
    // removed before the interface itself.
    if (hasInterfaceRelation(name))
      throw new IllegalModelException("can't remove interface which is related to another interface");
    if (pppMultilinkMap.get(name) != null)
      throw new IllegalModelException("can't remove interface which has ppp multilink");
    if (frameRelayMap.get(name) != null)
      throw new IllegalModelException("can't remove interface which has frame relay");
    if (hasServiceAclForInterface(name))
      throw new IllegalModelException("can't remove interface which has service acls");
    if (hasServicePolicyForInterface(name))
      throw new IllegalModelException("can't remove interface which has service policies");
    ImmutableMap<String,Interface> interfaceMap =
        CollectionUtils.immutableRemove(this.interfaceMap, name);
    return replaceInterfaceMap(interfaceMap);
  }

  /**
   * @return a list of interface-relation objects
   */
  public List<InterfaceRelation> getInterfaceRelations() {
    return CollectionUtils.toImmutableList(interfaceRelationSet);
  }

  public boolean hasInterfaceRelation(String interfaceName) throws NoSuchObjectException {
    if (interfaceName == null)
      throw new IllegalArgumentException("interfaceName is null");
    // Unknown names throw IllegalArgumentException here, so callers that need
    // NoSuchObjectException must test existence first.
    if (!interfaceMap.containsKey(interfaceName))
      throw new IllegalArgumentException("no such interface: "+interfaceName);
    // Linear scan over all relations; a match at either end returns true.
    for (InterfaceRelation relation : interfaceRelationSet)
      if (Objects.equals(interfaceName, relation.getInterfaceName1()) ||
          Objects.equals(interfaceName, relation.getInterfaceName2()))
        return true;
    return false;
  }

  public boolean hasInterfaceRelation(InterfaceRelation relation) throws NoSuchObjectException {
    if (relation == null)
      throw new IllegalArgumentException("relation is null");
    // Both endpoints must be interfaces of this model before the set is consulted.
    if (!interfaceMap.containsKey(relation.getInterfaceName1()))
      throw new IllegalArgumentException("no such interface: "+relation.getInterfaceName1());
    if (!interfaceMap.containsKey(relation.getInterfaceName2()))
      throw new IllegalArgumentException("no such interface: "+relation.getInterfaceName2());
    return interfaceRelationSet.contains(relation);
  }

  /**
   * given an interface its related interfaces will be returned
   *
   * @param interfaceName the name of the interface
   */
  public List<String> getRelatedInterfaces(String interfaceName) throws NoSuchObjectException {
    if (interfaceName == null)
      throw new IllegalArgumentException("interfaceName is null");
    if (!interfaceMap.containsKey(interfaceName))
      throw new IllegalArgumentException("no such interface: "+interfaceName);
    ImmutableListBuilder<String> interfaceNames = new ImmutableListBuilder<String>();
    // Relations count at either end and the other end is returned. The else-if means a relation
    // joining an interface to itself adds that name once. Example: with relations (Serial0,
    // Serial1) and (Serial2, Serial0), asking for Serial0 gives Serial1 and Serial2, in the set's
    // iteration order.
    for (InterfaceRelation relation : interfaceRelationSet) {
      if (Objects.equals(interfaceName, relation.getInterfaceName1()))
        interfaceNames.add(relation.getInterfaceName2());
      else if (Objects.equals(interfaceName, relation.getInterfaceName2()))
        interfaceNames.add(relation.getInterfaceName1());
    }
    return interfaceNames.freeze();
  }

    // Interface methods

    public ConfigModel addInterfaceRelation(InterfaceRelation relation) throws NoSuchObjectException, IllegalModelException {
        if (relation == null) {
            throw new IllegalArgumentException("relation is null");
        }
        if (!interfaceMap.containsKey(relation.getInterfaceName1())) {
            throw new NoSuchObjectException("no such interface: " + relation.getInterfaceName1());
        }
        if (!interfaceMap.containsKey(relation.getInterfaceName2())) {
            throw new NoSuchObjectException("no such interface: " + relation.getInterfaceName2());
        }
        // An existing relation is rejected explicitly, because adding it to the set again would
        // otherwise pass silently as a no-op.
        if (interfaceRelationSet.contains(relation)) {
            throw new IllegalModelException("duplicate interface relation: " + relation);
        }
        // The local variable shadows the field, so the field is read through this.
        ImmutableSet<InterfaceRelation> interfaceRelationSet = CollectionUtils.immutableAdd(this.interfaceRelationSet, relation);
        return replaceInterfaceRelationSet(interfaceRelationSet);
    }

    public ConfigModel removeInterfaceRelation(InterfaceRelation relation) throws NoSuchObjectException {
        if (relation == null) {
            throw new IllegalArgumentException("relation is null");
        }
        if (!interfaceMap.containsKey(relation.getInterfaceName1())) {
            throw new NoSuchObjectException("no such interface: " + relation.getInterfaceName1());
        }
        if (!interfaceMap.containsKey(relation.getInterfaceName2())) {
            throw new NoSuchObjectException("no such interface: " + relation.getInterfaceName2());
        }
        if (!interfaceRelationSet.contains(relation)) {
            throw new NoSuchObjectException("no such interface relation: " + relation);
        }
        ImmutableSet<InterfaceRelation> interfaceRelationSet = CollectionUtils.immutableRemove(this.interfaceRelationSet, relation);
        return replaceInterfaceRelationSet(interfaceRelationSet);
    }

    // Accessors for policies

    public List<String> getPolicyNames() {
        return CollectionUtils.toImmutableList(policyNameIdMap.keySet());
    }

    public List<Policy> getPolicies() {
        return CollectionUtils.toImmutableList(policyMap.values());
    }

    public boolean hasPolicy(String name) {
        // A null name throws instead of returning false.
        if (name == null) {
            throw new IllegalArgumentException("name is null");
        }
        return policyNameIdMap.containsKey(name);
    }

    public Policy getPolicy(String name) throws NoSuchObjectException {
        if (name == null) {
            throw new IllegalArgumentException("name is null");
        }
        return policyMap.get(getPolicyId(name));
    }

    public PolicyModel getPolicyModel(String name) throws NoSuchObjectException {
        if (name == null) {
            throw new IllegalArgumentException("name is null");
        }
        // Throws NoSuchObjectException if the policy does not exist
        getPolicyId(name);
        return new PolicyModel(name, this);
    }

    // Mutators for policies

    public ConfigModel addPolicy(Policy policy) throws IllegalModelException {
        if (policy == null) {
            throw new IllegalArgumentException("policy is null");
        }
        String name = policy.getName();
        if (policyNameIdMap.containsKey(name)) {
            throw new IllegalModelException("duplicate policy: " + name);
        }
        // Each add creates a new id, so a name that was removed and added again gets a different
        // id than before.
        PolicyId policyId = new PolicyId();
        ImmutableMap<String, PolicyId> policyNameIdMap = CollectionUtils.immutablePut(this.policyNameIdMap, name, policyId);
        ImmutableMap<PolicyId, String> policyIdNameMap = CollectionUtils.immutablePut(this.policyIdNameMap, policyId, name);
        ImmutableMap<PolicyId, Policy> policyMap = CollectionUtils.immutablePut(this.policyMap, policyId, policy);
        return replacePolicyMaps(policyNameIdMap, policyIdNameMap, policyMap);
    }

    public ConfigModel replacePolicy(Policy policy) throws NoSuchObjectException {
        if (policy == null) {
            throw new IllegalArgumentException("policy is null");
        }

        // Note: you cannot rename a policy with this method

        PolicyId policyId = getPolicyId(policy.getName());
        // Only the Policy object is swapped. The id and both name maps stay the same, so mappings
        // keep pointing at it.
        ImmutableMap<PolicyId, Policy> policyMap = CollectionUtils.immutablePut(this.policyMap, policyId, policy);
        return replacePolicyMaps(policyNameIdMap, policyIdNameMap, policyMap);
    }

    public ConfigModel removePolicy(String name) throws NoSuchObjectException, IllegalModelException {
        if (name == null) {
            throw new IllegalArgumentException("name is null");
        }
        // The lookup comes first so that an unknown name throws NoSuchObjectException before any
        // of the dependency checks run.
        PolicyId policyId = getPolicyId(name);

        // Removal is refused while anything still refers to the policy, so no mapping or nesting
        // is left pointing at a missing id. The checks run in this order, so a policy failing
        // several of them reports the service-policy error.
        if (isPolicyServicePolicy(name)) {
            throw new IllegalModelException("can't remove policy which is a service policy");
        }

        if (hasNestingForPolicy(name)) {
            throw new IllegalModelException("can't remove policy which is in a nested relation");
        }

        if (hasMappingForPolicy(name)) {
            throw new IllegalModelException("can't remove policy which contains classes");
        }

        ImmutableMap<String, PolicyId> policyNameIdMap = CollectionUtils.immutableRemove(this.policyNameIdMap, name);
        ImmutableMap<PolicyId, String> policyIdNameMap = CollectionUtils.immutableRemove(this.policyIdNameMap, policyId);
        ImmutableMap<PolicyId, Policy> policyMap = CollectionUtils.immutableRemove(this.policyMap, policyId);
        return replacePolicyMaps(policyNameIdMap, policyIdNameMap, policyMap);
    }

    public ConfigModel setPolicyName(String oldName, String newName) throws NoSuchObjectException, IllegalModelException {
        if (oldName == null) {
            throw new IllegalArgumentException("oldName is null");
        }
        if (newName == null) {
            throw new IllegalArgumentException("newName is null");
        }

        // The lookup runs before the equality check, so renaming a missing policy to its own name
        // still throws.
        PolicyId policyId = getPolicyId(oldName);

        if (oldName.equals(newName)) {
            return this;
        }

        if (policyNameIdMap.containsKey(newName)) {
            throw new IllegalModelException("duplicate policy name: " + newName);
        }

        // Keeps the stored policy's own name equal to its key in policyNameIdMap.
        // getPolicy(newName) would otherwise return a policy reporting the old name.
        Policy policy = policyMap.get(policyId).setName(newName);

        // Moves the entry from oldName to newName and keeps the same PolicyId, so mappings and
        // nestings keyed by that id need no change.
        ImmutableMap<String, PolicyId> policyNameIdMap = CollectionUtils.immutableMove(this.policyNameIdMap, oldName, newName);
        ImmutableMap<PolicyId, String> policyIdNameMap = CollectionUtils.immutablePut(this.policyIdNameMap, policyId, newName);
        ImmutableMap<PolicyId, Policy> policyMap = CollectionUtils.immutablePut(this.policyMap, policyId, policy);
        return replacePolicyMaps(policyNameIdMap, policyIdNameMap, policyMap);
    }

    public ConfigModel copyPolicyShallow(String sourcePolicyName, String destPolicyName) throws IllegalModelException, NoSuchObjectException {
        if (sourcePolicyName == null) {
            throw new IllegalArgumentException("sourcePolicyName is null");
        }
        if (destPolicyName == null) {
            throw new IllegalArgumentException("destPolicyName is null");
        }

        // An unknown source name raises IllegalArgumentException here, not the
        // NoSuchObjectException the lookup methods throw.
        if (!hasPolicy(sourcePolicyName)) {
            throw new IllegalArgumentException("no such policy: " + sourcePolicyName);
        }
        Policy oldPolicy = getPolicy(sourcePolicyName);

        Policy newPolicy = oldPolicy.setName(destPolicyName);
        newPolicy = newPolicy.setPolicyType(oldPolicy.getType());

        ConfigModel model = this;
        // The destination policy is added first because addMapping resolves the mapping's policy
        // name to an id. If destPolicyName is already taken, this throws before anything is
        // copied.
        model = model.addPolicy(newPolicy);

        // Mappings are read from this source model. addMapping appends, so the copy keeps the
        // order returned here.
        List<Mapping> oldMappings = getMappingsForPolicy(sourcePolicyName);
        for (Mapping oldMapping : oldMappings) {
            Mapping newMapping = oldMapping.setPolicyName(destPolicyName);
            model = model.addMapping(newMapping);

            for (Marking marking : model.getMarkings(oldMapping)) {
                model = model.addMarking(newMapping, marking);
            }
            for (Queueing q : getQueueings(oldMapping)) {
                model = model.addQueueing(newMapping, q);
            }

            model = model.setPolicing(newMapping, getPolicing(oldMapping));
            model = model.setShaping(newMapping, getShaping(oldMapping));
            model = model.setRandomDetect(newMapping, getRandomDetect(oldMapping));
            model = model.setCompressionHeaderIp(newMapping, getCompressionHeaderIp(oldMapping));
            model = model.setDrop(newMapping, getDrop(oldMapping));
            // Dbl is constructed from its mapping, so a new one is built for newMapping instead of
            // reusing the old instance.
            if (model.getDbl(oldMapping) != null) {
                model = model.setDbl(newMapping, new Dbl(newMapping));
            }

            for (UnknownFeature feature : getUnknownFeatures(oldMapping)) {
                model = model.addUnknownFeature(newMapping, feature);
            }
        }

        // Only nestings where the source is the parent are copied, with the child names unchanged.
        // Source and copy therefore nest the same child policies, and no child policy is
        // duplicated.
        List<Nesting> oldNestings = getNestingsForParent(sourcePolicyName);
        for (Nesting oldNesting : oldNestings) {
            Nesting newNesting = oldNesting.setParentPolicyName(destPolicyName);
            model = model.addNesting(newNesting);
        }

        return model;
    }

    // Accessors for classes

    public List<String> getClassNames() {
        return CollectionUtils.toImmutableList(classNameIdMap.keySet());
    }

    public List<com.melritix.lanet.commons.core.deviceconfig.model.entity.Class> getClasses() {
        return CollectionUtils.toImmutableList(classMap.values());
    }

    public boolean hasClass(String name) {
        if (name == null) {
            throw new IllegalArgumentException("name is null");
        }
        return classNameIdMap.containsKey(name);
    }

    public com.melritix.lanet.commons.core.deviceconfig.model.entity.Class getClass(String name) throws NoSuchObjectException {
        if (name == null) {
            throw new IllegalArgumentException("name is null");
        }
        return classMap.get(getClassId(name));
    }

    public ClassModel getClassModel(String name) throws NoSuchObjectException {
        if (name == null) {
            throw new IllegalArgumentException("name is null");
        }
        com.melritix.lanet.commons.core.deviceconfig.model.entity.Class clazz = classMap.get(getClassId(name));
        List<MatchStatement> matchStatements = getMatchStatements(name);
        return new ClassModel(clazz, matchStatements);
    }

    // Mutators for classes

    public ConfigModel addClass(com.melritix.lanet.commons.core.deviceconfig.model.entity.Class clazz) throws IllegalModelException {
        if (clazz == null) {
            throw new IllegalArgumentException("clazz is null");
        }
        String name = clazz.getName();
        if (classNameIdMap.containsKey(name)) {
            throw new IllegalModelException("duplicate class: " + name);
        }
        ClassId classId = new ClassId();
        ImmutableMap<String, ClassId> classNameIdMap = CollectionUtils.immutablePut(this.classNameIdMap, name, classId);
        ImmutableMap<ClassId, String> classIdNameMap = CollectionUtils.immutablePut(this.classIdNameMap, classId, name);
        ImmutableMap<ClassId, com.melritix.lanet.commons.core.deviceconfig.model.entity.Class> classMap = CollectionUtils.immutablePut(this.classMap, classId, clazz);
        return replaceClassMaps(classNameIdMap, classIdNameMap, classMap);
    }

    public ConfigModel replaceClass(com.melritix.lanet.commons.core.deviceconfig.model.entity.Class clazz) throws NoSuchObjectException {
        if (clazz == null) {
            throw new IllegalArgumentException("clazz is null");
        }

        // Note: you cannot rename a class with this method

        ClassId classId = getClassId(clazz.getName());
        ImmutableMap<ClassId, com.melritix.lanet.commons.core.deviceconfig.model.entity.Class> classMap = CollectionUtils.immutablePut(this.classMap, classId, clazz);
        return replaceClassMaps(classNameIdMap, classIdNameMap, classMap);
    }

    public ConfigModel removeClass(String name) throws NoSuchObjectException, IllegalModelException {
        if (name == null) {
            throw new IllegalArgumentException("name is null");
        }
        // The lookup comes first so an unknown class throws NoSuchObjectException. After that, the
        // class must have no nesting, mapping or match statements before it is dropped.
        ClassId classId = getClassId(name);

        if (hasNestingForClass(name)) {
            throw new IllegalModelException("can't remove class while it is nested");
        }
        if (hasMappingForClass(name)) {
            throw new IllegalModelException("can't remove class while it is mapped to a policy");
        }
        if (hasMatchStatements(name)) {
            throw new IllegalModelException("can't remove class while it has match statements");
        }

        ImmutableMap<String, ClassId> classNameIdMap = CollectionUtils.immutableRemove(this.classNameIdMap, name);
        ImmutableMap<ClassId, String> classIdNameMap = CollectionUtils.immutableRemove(this.classIdNameMap, classId);
        ImmutableMap<ClassId, com.melritix.lanet.commons.core.deviceconfig.model.entity.Class> classMap = CollectionUtils.immutableRemove(this.classMap, classId);
        return replaceClassMaps(classNameIdMap, classIdNameMap, classMap);
    }

    public ConfigModel setClassName(String oldName, String newName) throws NoSuchObjectException, IllegalModelException {
        if (oldName == null) {
            throw new IllegalArgumentException("oldName is null");
        }
        if (newName == null) {
            throw new IllegalArgumentException("newName is null");
        }
        ClassId classId = getClassId(oldName);

        if (oldName.equals(newName)) {
            return this;
        }

        if (classNameIdMap.containsKey(newName)) {
            throw new IllegalModelException("duplicate class name: " + newName);
        }
        // Same reason as for policies: the stored class's name must match its new key in
        // classNameIdMap.
        com.melritix.lanet.commons.core.deviceconfig.model.entity.Class clazz = classMap.get(classId).setName(newName);

        ImmutableMap<String, ClassId> classNameIdMap = CollectionUtils.immutableMove(this.classNameIdMap, oldName, newName);
        ImmutableMap<ClassId, String> classIdNameMap = CollectionUtils.immutablePut(this.classIdNameMap, classId, newName);
        ImmutableMap<ClassId, com.melritix.lanet.commons.core.deviceconfig.model.entity.Class> classMap = CollectionUtils.immutablePut(this.classMap, classId, clazz);
        return replaceClassMaps(classNameIdMap, classIdNameMap, classMap);
    }

    public ConfigModel copyClass(String sourceClassName, String destClassName) throws IllegalModelException, NoSuchObjectException {
        if (sourceClassName == null) {
            throw new IllegalArgumentException("sourceClassName is null");
        }
        if (destClassName == null) {
            throw new IllegalArgumentException("destClassName is null");
        }

        if (!hasClass(sourceClassName)) {
            throw new IllegalArgumentException("no such class: " + sourceClassName);
        }
        com.melritix.lanet.commons.core.deviceconfig.model.entity.Class oldClass = getClass(sourceClassName);

        com.melritix.lanet.commons.core.deviceconfig.model.entity.Class newClass = oldClass.setName(destClassName);
        newClass = newClass.setClassType(oldClass.getType());

        ConfigModel model = this;
        // Copies the class and its match statements only. Mappings and nestings that use the
        // source class are not copied.
        model = model.addClass(newClass);

        List<MatchStatement> oldMatches = getMatchStatements(sourceClassName);
        for (MatchStatement match : oldMatches) {
            model = model.addMatchStatement(destClassName, match);
        }

        return model;
    }

    // Accessors for class models

    public List<ClassModel> getClassModels() {
        Collection<com.melritix.lanet.commons.core.deviceconfig.model.entity.Class> classes = classMap.values();
        // Returns a shared empty list instead of building one when there are no classes.
        if (classes.isEmpty()) {
            return CollectionUtils.emptyImmutableList();
        }

        // The builder is presized to the class count, since exactly one ClassModel is built for
        // each class.
        ImmutableListBuilder<ClassModel> models = new ImmutableListBuilder<ClassModel>(classes.size());
        for (com.melritix.lanet.commons.core.deviceconfig.model.entity.Class clazz : classes) {
            models.add(new ClassModel(clazz, getMatchStatements(clazz.getName())));
        }
        return models.freeze();
    }

    // Mutators for mappings

    public ConfigModel addMapping(Mapping mapping) throws IllegalModelException, NoSuchObjectException {
        // Appending means inserting at the current list size, which is 0 for a policy that has no
        // mappings yet.
        PolicyId policyId = getPolicyId(mapping.getPolicyName());
        List<ClassId> classIds = policyToClassListMap.get(policyId);
        int index = ((classIds == null) ? 0 : classIds.size());
        return insertMapping(index, mapping);
    }

    public ConfigModel insertMapping(int index, Mapping mapping) throws IndexOutOfBoundsException, IllegalModelException, NoSuchObjectException {
        if (mapping == null) {
            throw new IllegalArgumentException("mapping is null");
        }

        // Both names must already exist, or NoSuchObjectException is thrown before anything is
        // changed.
        PolicyId policyId = getPolicyId(mapping.getPolicyName());
        ClassId classId = getClassId(mapping.getClassName());

        // Create new mapping for policyToClassListMap, MappingDetailMap maps

        ImmutablePair<PolicyId, ClassId> key = ImmutablePair.makePair(policyId, classId);
        // Allows at most one mapping per (policy, class) pair, so a class appears at most once in
        // a policy's list. moveMapping's indexOf relies on that.
        if (mappingMap.containsKey(key)) {
            throw new IllegalModelException("duplicate mapping: " + mapping);
        }

        ImmutableList<ClassId> classList = policyToClassListMap.get(policyId);
        // The first mapping for a policy has no list yet, so an empty one is used. Only index 0 is
        // then valid.
        if (classList == null) {
            classList = CollectionUtils.emptyImmutableList();
        }
        // Throws IndexOutOfBoundsException if index is invalid
        classList = CollectionUtils.immutableAdd(classList, index, classId);

        // Update maps
        ImmutableMap<PolicyId, ImmutableList<ClassId>> policyToClassListMap = CollectionUtils.immutablePut(this.policyToClassListMap, policyId, classList);
        // Each new mapping starts with a new MappingDetail. Markings, queueing and other features
        // are added to it afterwards.
        ImmutableMap<ImmutablePair<PolicyId, ClassId>, MappingDetail> mappingMap = CollectionUtils.immutablePut(this.mappingMap, key, new MappingDetail());
        // Chained so the second replace runs on the model returned by the first. Calling both on
        // this would drop one of the two updates.
        return replacePolicyToClassListMap(policyToClassListMap)
            .replaceMappingMap(mappingMap);
    }

    public ConfigModel moveMapping(int index, Mapping mapping) throws IndexOutOfBoundsException, NoSuchObjectException {
        if (mapping == null) {
            throw new IllegalArgumentException("mapping is null");
        }

        PolicyId policyId = getPolicyId(mapping.getPolicyName());
        ClassId classId = getClassId(mapping.getClassName());

        ImmutablePair<PolicyId, ClassId> key = ImmutablePair.makePair(policyId, classId);
        if (!mappingMap.containsKey(key)) {
            throw new NoSuchObjectException("no such mapping: " + mapping);
        }

        ImmutableList<ClassId> classList = policyToClassListMap.get(policyId);
        // Cannot be -1 here, because the mappingMap check above implies classId is in this
        // policy's list, as long as both maps are updated together.
        int fromIndex = classList.indexOf(classId);
        // Throws IndexOutOfBoundsException if index is invalid
        classList = CollectionUtils.immutableMove(classList, fromIndex, index);

        // Update maps
        ImmutableMap<PolicyId, ImmutableList<ClassId>> policyToClassListMap = CollectionUtils.immutablePut(this.policyToClassListMap, policyId, classList);
        // mappingMap is left as is because moving changes only the order, not which (policy,
        // class) pairs exist.
        return replacePolicyToClassListMap(policyToClassListMap);
    }

    // Accessors for mappings

    public boolean hasMapping(Mapping mapping) throws NoSuchObjectException {
        if (mapping == null) {
            throw new IllegalArgumentException("mapping is null");
        }

        PolicyId policyId = getPolicyId(mapping.getPolicyName());
        ClassId classId = getClassId(mapping.getClassName());
        ImmutablePair<PolicyId, ClassId> key = ImmutablePair.makePair(policyId, classId);
        return mappingMap.containsKey(key);
    }

    public int indexOfMapping(Mapping mapping) throws NoSuchObjectException {
        if (mapping == null) {
            throw new IllegalArgumentException("mapping is null");
        }

        PolicyId policyId = getPolicyId(mapping.getPolicyName());
        ClassId classId = getClassId(mapping.getClassName());
        List<ClassId> classIds = policyToClassListMap.get(policyId);
        if (classIds != null) {
            for (int i = 0; i < classIds.size(); i++) {
                if (classIds.get(i).equals(classId)) {
                    return i;
                }
            }
        }
        // Throws instead of returning -1, so callers never get a negative index. This covers a
        // policy with no list and a class that is not in it.
        throw new NoSuchObjectException("no such mapping: " + mapping);
    }

    public boolean hasMappingForClass(String className) throws NoSuchObjectException {
        if (className == null) {
            throw new IllegalArgumentException("className is null");
        }

        ClassId classId = getClassId(className);
        // Scans every mapping key, so the cost grows with the total number of mappings, not with
        // the mappings of this class.
        for (ImmutablePair<PolicyId, ClassId> key : mappingMap.keySet()) {
            if (key.getSecond().equals(classId)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasMappingForPolicy(String policyName) throws NoSuchObjectException {
        if (policyName == null) {
            throw new IllegalArgumentException("policyName is null");
        }

        PolicyId policyId = getPolicyId(policyName);
        // Scans every mapping key, the same as hasMappingForClass.
        for (ImmutablePair<PolicyId, ClassId> key : mappingMap.keySet()) {
            if (key.getFirst().equals(policyId)) {
                return true;
            }
        }
        return false;
    }

    public List<Mapping> getMappings() {
        // The result is grouped by policy, and each group is in that policy's mapping order.
        List<String> policyNames = getPolicyNamesWithMappings();
        if (policyNames.isEmpty()) {
            return CollectionUtils.emptyImmutableList();
        }

        ImmutableListBuilder<Mapping> mappings = new ImmutableListBuilder<Mapping>();
        for (String policyName : policyNames) {
            mappings.addAll(getMappingsForPolicy(policyName));
        }
        return mappings.freeze();
    }

    public int getMappingCountForPolicy(String policyName) throws NoSuchObjectException {
        if (policyName == null) {
            throw new IllegalArgumentException("policyName is null");
        }
        PolicyId policyId = getPolicyId(policyName);
        List<ClassId> classes = policyToClassListMap.get(policyId);
        // A policy that exists but has no mappings yet has no list, so it counts as 0.
        return (classes == null ? 0 : classes.size());
    }

    /**
     * Gets all mappings for the specified class name, regardless of policy.
     * <p>
     * This answers the question: "In which policies is this class used?".
     *
     * @param className the class name; must not be <code>null</code>
     * @return the corresponding immutable list of mappings
     * @throws NoSuchObjectException if the class does not exist
     * @throws IllegalArgumentException if the class name is <code>null</code>
     */
    public List<Mapping> getMappingsForClass(String className) throws NoSuchObjectException {
        if (className == null) {
            throw new IllegalArgumentException("className is null");
        }

        ClassId classId = getClassId(className);
        // mappingMap.size() is only an upper bound on the result size, because only pairs with
        // this class are added.
        ImmutableListBuilder<Mapping> mappings = new ImmutableListBuilder<Mapping>(mappingMap.size());

        // This is a full scan of every mapping, so the cost grows with the total mapping count,
        // not the number of policies. The order of the result follows mappingMap iteration rather
        // than any policy order.
        for (ImmutablePair<PolicyId, ClassId> key : mappingMap.keySet()) {
            if (key.getSecond().equals(classId)) {
                String policyName = policyIdNameMap.get(key.getFirst());
                mappings.add(new Mapping(policyName, className));
            }
        }

        return mappings.freeze();
    }

    /**
     * Gets all mappings for the specified policy name, regardless of class.
     * <p>
     * This answers the question: "What classes are in this policy?".
     *
     * @param policyName the policy name; must not be <code>null</code>
     * @return the corresponding immutable list of mappings
     * @throws IllegalArgumentException if the policy name is <code>null</code>
     * @throws NoSuchObjectException if the policy does not exist
     */
    public List<Mapping> getMappingsForPolicy(String policyName) throws NoSuchObjectException {
        if (policyName == null) {
            throw new IllegalArgumentException("policyName is null");
        }

        PolicyId policyId = getPolicyId(policyName);
        // getPolicyId has already confirmed that the policy exists. A null list here means the
        // policy is known but has no mappings, so the result is an empty list and no
        // NoSuchObjectException is thrown.
        List<ClassId> classes = policyToClassListMap.get(policyId);

        if (classes == null) {
            return CollectionUtils.emptyImmutableList();
        }

        ImmutableListBuilder<Mapping> mappings = new ImmutableListBuilder<Mapping>(classes.size());

        for (ClassId classId : classes) {
            String className = classIdNameMap.get(classId);
            mappings.add(new Mapping(policyName, className));
        }

        return mappings.freeze();
    }

    /**
     * Gets the {@link MappingModel} for the specified mapping.
     *
     * @param mapping the mapping; must not be <code>null</code>
     * @return the corresponding {@link MappingModel}
     * @throws IllegalArgumentException if the provided mapping is <code>null</code>
     * @throws NoSuchObjectException if no such mapping exists
     */
    public MappingModel getMappingModel(Mapping mapping) throws NoSuchObjectException {
        if (mapping == null) {
            throw new IllegalArgumentException("mapping is null");
        }

        PolicyId policyId = getPolicyId(mapping.getPolicyName());
        ClassId classId = getClassId(mapping.getClassName());
        ImmutablePair<PolicyId, ClassId> key = ImmutablePair.makePair(policyId, classId);
        MappingDetail detail = mappingMap.get(key);

        // Both names resolved, but this policy does not use this class.
        if (detail == null) {
            throw new NoSuchObjectException("no such mapping: " + mapping);
        }

        // The caller's mapping is reused as the key, and the remaining arguments are read from the
        // stored detail.
        return new MappingModel(
            mapping,
            detail.getMarkings(),
            detail.getQueueings(),
            detail.getPolicing(),
            detail.getShaping(),
            detail.getDrop(),
            detail.getCompressionHeaderIp(),
            detail.getRandomDetect(),
            detail.getDynamicBufferLimiting(),
            detail.getUnknownFeatures());
    }

    /**
     * Gets an unspecified list of mappings represented in this model of a network
     * device's configuration.
     *
     * @return The mappings.
     */
    public List<MappingModel> getMappingModels() {
        // Policies come out in no set order, but within each policy the models follow that
        // policy's class order.
        List<String> policyNames = getPolicyNamesWithMappings();

        if (policyNames.isEmpty()) {
            return CollectionUtils.emptyImmutableList();
        }

        ImmutableListBuilder<MappingModel> mappings = new ImmutableListBuilder<MappingModel>();

        for (String policyName : policyNames) {
            // Each name comes from policyToClassListMap, so the NoSuchObjectException declared by
            // this call cannot occur here.
            mappings.addAll(getMappingModelsForPolicy(policyName));
        }

        return mappings.freeze();
    }

    /**
     * Gets the list of {@link MappingModel}s for a specified policy, in the policy's class order.
     *
     * @param policyName The policy name.
     * @return The {@link MappingModel}s.
     * @throws NoSuchObjectException if the policy does not exist.
     */
    public List<MappingModel> getMappingModelsForPolicy(String policyName) throws NoSuchObjectException {
        if (policyName == null) {
            throw new IllegalArgumentException("policyName is null");
        }

        PolicyId policyId = getPolicyId(policyName);
        List<ClassId> classes = policyToClassListMap.get(policyId);

        if (classes == null) {
            return CollectionUtils.emptyImmutableList();
        }

        ImmutableListBuilder<MappingModel> mappings = new ImmutableListBuilder<MappingModel>(classes.size());

        for (ClassId classId : classes) {
            String className = classIdNameMap.get(classId);
            // No null check is needed here because policyToClassListMap and mappingMap are kept in
            // step. Every class listed for a policy has a detail under the (policyId, classId)
            // pair.
            MappingDetail detail = mappingMap.get(ImmutablePair.makePair(policyId, classId));
            mappings.add(new MappingModel(
            		new Mapping(policyName, className),
            		detail.getMarkings(),
            		detail.getQueueings(),
            		detail.getPolicing(),
            		detail.getShaping(),
            		detail.getDrop(),
            		detail.getCompressionHeaderIp(),
            		detail.getRandomDetect(),
            		detail.getDynamicBufferLimiting(),
            		detail.getUnknownFeatures()));
        }

        return mappings.freeze();
    }

    /**
     * Removes the specified mapping from this object.
     * <p>
     * A new object is created any time this method is called.
     * </p>
     *
     * @param mapping the mapping; must not be <code>null</code>
     * @return the modified model; never <code>null</code>
     * @throws IllegalArgumentException if the provided mapping is <code>null</code>
     * @throws NoSuchObjectException if no such mapping exists
     */
    public ConfigModel removeMapping(Mapping mapping) throws NoSuchObjectException, IllegalModelException {
        if (mapping == null) {
            throw new IllegalArgumentException("mapping is null");
        }

        PolicyId policyId = getPolicyId(mapping.getPolicyName());
        ClassId classId = getClassId(mapping.getClassName());
        ImmutablePair<PolicyId, ClassId> key = ImmutablePair.makePair(policyId, classId);
        MappingDetail detail = mappingMap.get(key);

        if (detail == null) {
            throw new NoSuchObjectException("no such mapping: " + mapping);
        }

        // a mapping with feature actions cannot be removed
        if (detail.hasFeatureActions()) {
            throw new IllegalModelException("can't remove mapping which has feature actions: " + detail.toString());
        }

        // a mapping with nested policies cannot be removed
        List<Nesting> nestings = getNestingsForMapping(mapping);
        if (!nestings.isEmpty()) {
            throw new IllegalModelException("can't remove mapping which has a nested policy");
        }

        // The mapping was found in mappingMap, so by the class invariant this policy has a class
        // list that contains classId. Removing it keeps the policy's remaining classes in their
        // original order. For example, the list [a, b, c] with b removed becomes [a, c].
        ImmutableList<ClassId> classList = CollectionUtils.immutableRemove(policyToClassListMap.get(policyId), classId);
        ImmutableMap<PolicyId, ImmutableList<ClassId>> policyToClassListMap;

        // A policy whose last class was removed is dropped rather than kept with an empty list.
        // This is why readers treat a missing entry as "no mappings" and return an empty list.
        if (classList.isEmpty()) {
            // no more classes in this policy; remove the policy from the main data structure
            policyToClassListMap = CollectionUtils.immutableRemove(this.policyToClassListMap, policyId);
        }
        else {
            policyToClassListMap = CollectionUtils.immutablePut(this.policyToClassListMap, policyId, classList);
        }

        ImmutableMap<ImmutablePair<PolicyId, ClassId>, MappingDetail> mappingMap = CollectionUtils.immutableRemove(this.mappingMap, key);

        // Both maps are replaced in the same step so the returned model still pairs every
        // mappingMap key with an entry in the policy's class list. Replacing only one of them
        // would leave getMappingModelsForPolicy reading a null detail.
        return replacePolicyToClassListMap(policyToClassListMap).replaceMappingMap(mappingMap);
    }

    /**
     * Gets an unordered collection of names of all policies that have mappings.
     *
     * @return an unordered collection of names of all policies that have mappings
     */
    public List<String> getPolicyNamesWithMappings() {
        ImmutableListBuilder<String> policyNames = new ImmutableListBuilder<String>();

        for (PolicyId policyId : policyToClassListMap.keySet()) {
            policyNames.add(policyIdNameMap.get(policyId));
        }

        return policyNames.freeze();
    }

    /**
     * Gets an unordered collection of names of all classes that have mappings
     * for the specified policy.
     *
     * @param policyName the policy name; must not be <code>null</code>
     *
     * @return an unordered collection of names of all classes that have mappings
     *      for the specified policy
     *
     * @throws NoSuchObjectException if the policy does not exist
     * @throws IllegalArgumentException if the policy name is <code>null</code>
     */
    public List<String> getClassNamesWithMappingsForPolicy(String policyName) throws NoSuchObjectException {
        if (policyName == null) {
            throw new IllegalArgumentException("policyName is null");
        }

        PolicyId policyId = getPolicyId(policyName);
        List<ClassId> classIds = policyToClassListMap.get(policyId);

        if (classIds == null) {
            return CollectionUtils.emptyImmutableList();
        }

        ImmutableListBuilder<String> classNames = new ImmutableListBuilder<String>();

        for (ClassId classId : classIds) {
            classNames.add(classIdNameMap.get(classId));
        }

        return classNames.freeze();
    }

    /**
     * Checks to determine if the specified service port exists.
     *
     * @param servicePort The service port.
     * @return <code>true</code> if the service port exists;
     *      <code>false</code> otherwise.
     * @throws IllegalArgumentException if <code>servicePort</code> is <code>null</code>.
     */
    public boolean hasServicePort(ServicePort servicePort) {
        if (servicePort == null) {
            throw new IllegalArgumentException("servicePort is null");
        }

        // Each port type is checked against its own map. INTERFACE and FRAME_RELAY ports need only
        // their name as a key. DMVPN and VLAN_RANGE ports need the interface to be present and the
        // group or range to appear in that interface's list.
        switch (servicePort.getType()) {
        case INTERFACE:
            String interfaceName = ((InterfaceServicePort)servicePort).getName();
            return interfaceMap.containsKey(interfaceName);
        case FRAME_RELAY:
            String mapClassName = ((FrameRelayServicePort)servicePort).getMapClassName();
            return frameRelayMapClassMap.containsKey(mapClassName);
        case DMVPN:
            String interfaceName2 = ((DmvpnServicePort)servicePort).getInterfaceName();
            String groupName = ((DmvpnServicePort)servicePort).getGroupName();
            List<String> groups = nhrpInterfaceGroups.get(interfaceName2);
            // An interface with no NHRP groups has no entry, hence the null check.
            return (groups != null && groups.contains(groupName));
        case VLAN_RANGE:
            String interfaceName3 = ((PerPortVlanRangeServicePort)servicePort).getInterfaceName();
            String vlanRange = ((PerPortVlanRangeServicePort)servicePort).getVlanRange();
            List<String> vlanRanges = perPortVlanRanges.get(interfaceName3);
            // An interface with no per-port VLAN ranges has no entry, hence the null check.
            return (vlanRanges != null && vlanRanges.contains(vlanRange));
        default:
            // Any port type not handled above fails loudly instead of being reported as absent.
            throw new RuntimeException("unhandled service port type: " + servicePort.getType());
        }
    }

    /**
     * Checks to determine if the specified service port exists.
     *
     * If the service port does not exist,
     * An exception is thrown.
     *
     * @param servicePort The service port.
     * @throws NoSuchObjectException if the underlying object does not exist.
     */
    private void assertHasServicePort(ServicePort servicePort) throws NoSuchObjectException {
        if (!hasServicePort(servicePort)) {
            throw new NoSuchObjectException("no such service port: " + servicePort);
        }
    }

    /**
     * Checks to determine if a service ACL with the specified name exists for the
     * specified service port.
     *
     * @param serviceAcl The service ACL.
     * @return <code>true</code> if a service ACL with the specified name exists for the
     *      specified service port;
     *      <code>false</code> otherwise.
     * @throws IllegalArgumentException if <code>serviceAcl</code> is <code>null</code>.
     * @throws NoSuchObjectException if <code>serviceAcl</code>'s <code>servicePort</code>
     *      does not exist.
     */
    public boolean hasServiceAcl(ServiceAcl serviceAcl) throws NoSuchObjectException {
        if (serviceAcl == null) {
            throw new IllegalArgumentException("serviceAcl is null");
        }

        String aclId = serviceAcl.getAclId();
        InterfaceServicePort servicePort = serviceAcl.getServicePort();
        assertHasServicePort(servicePort);
        // get returns null for a port without an ACL. The result is therefore false both when the
        // port has no ACL and when it has a different one.
        return aclId.equals(serviceAclMap.get(servicePort));
    }

    /**
     * Checks to determine if there exist any service ACLs with the specified ACL.
     *
     * @param aclId The ACL ID.
     * @return <code>true</code> if there exist any service ACLs with the specified ACL;
     *      <code>false</code> otherwise.
     * @throws IllegalArgumentException if <code>aclId</code> is <code>null</code>.
     */
    public boolean hasServiceAclForAcl(String aclId) {
        if (aclId == null) {
            throw new IllegalArgumentException("aclId is null");
        }

        for (Map.Entry<InterfaceServicePort, String> entry : serviceAclMap.entrySet()) {
            if (entry.getValue().equals(aclId)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks to determine if there exist any service ACLs for the specificed interface.
     *
     * @param interfaceName The interface name.
     * @return <code>true</code> if there exist any service ACLs for the specificed interface;
     *      <code>false</code> otherwise.
     * @throws IllegalArgumentException if <code>interfaceName</code> is <code>null</code>.
     * @throws NoSuchObjectException if an interface with the specified name does not exist.
     */
    public boolean hasServiceAclForInterface(String interfaceName) throws NoSuchObjectException {
        if (interfaceName == null) {
            throw new IllegalArgumentException("interfaceName is null");
        }

        // retrieve the interface to assert that it exists
        getInterface(interfaceName);

        // Ports are matched by interface name alone, so any InterfaceServicePort key on this
        // interface counts as a match.
        for (InterfaceServicePort port : serviceAclMap.keySet()) {
            if (port.getName().equals(interfaceName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks to determine if a service ACL exists for the specified service port.
     *
     * @param servicePort The service port.
     * @return <code>true</code> if a service ACL exists for the specified service port;
     *      <code>false</code> otherwise.
     * @throws IllegalArgumentException if <code>servicePort</code> is <code>null</code>.
     * @throws NoSuchObjectException if <code>servicePort</code> does not exist.
     */
    public boolean hasServiceAclForServicePort(InterfaceServicePort servicePort) throws NoSuchObjectException {
        if (servicePort == null) {
            throw new IllegalArgumentException("servicePort is null");
        }

        assertHasServicePort(servicePort);
        return serviceAclMap.containsKey(servicePort);
    }

    /**
     * Adds a new service ACL.
     *
     * @param serviceAcl The service ACL to add.
     * @return The modified model.
     * @throws IllegalArgumentException if <code>serviceAcl</code> is <code>null</code>.
     * @throws IllegalModelException if a service ACL already exists for the specified service port.
     * @throws NoSuchObjectException if <code>serviceAcl</code>'s <code>servicePort</code>
     *      does not exist.
     */
    public ConfigModel addServiceAcl(ServiceAcl serviceAcl) throws IllegalModelException, NoSuchObjectException {
        if (serviceAcl == null) {
            throw new IllegalArgumentException("serviceAcl is null");
        }

        assertHasServicePort(serviceAcl.getServicePort());
        String aclId = serviceAcl.getAclId();

        // An existing ACL on the port is never replaced here. It must be removed with
        // removeServiceAcl first.
        if (serviceAclMap.containsKey(serviceAcl.getServicePort())) {
            throw new IllegalModelException("service acl already exists for this service port");
        }

        // This model is left as it is, and the added ACL appears only in the returned one.
        return replaceServiceAclMap(CollectionUtils.immutablePut(serviceAclMap, serviceAcl.getServicePort(), aclId));
    }

    /**
     * Removes the specified service ACL.
     *
     * @param servicePort The service port.
     * @return The modified model.
     * @throws IllegalArgumentException if <code>servicePort</code> is <code>null</code>.
     * @throws NoSuchObjectException if a service ACL does not exist for the specified service port;
     *      if <code>servicePort</code> does not exist.
     */
    public ConfigModel removeServiceAcl(InterfaceServicePort servicePort) throws NoSuchObjectException {
        if (servicePort == null) {
            throw new IllegalArgumentException("servicePort is null");
        }

        assertHasServicePort(servicePort);

        // The port exists but carries no ACL, which is reported with the same exception type as an
        // unknown port.
        if (!serviceAclMap.containsKey(servicePort)) {
            throw new NoSuchObjectException("no service acl exists for: " + servicePort);
        }

        return replaceServiceAclMap(CollectionUtils.immutableRemove(serviceAclMap, servicePort));
    }

    /**
     * Gets an unordered list of <code>ServiceAcl</code> objects represented in this model
     * of a network device's configuration.
     *
     * @return The service ACLs.
     */
    public List<ServiceAcl> getServiceAcls() {
        ImmutableListBuilder<ServiceAcl> serviceAcls = new ImmutableListBuilder<ServiceAcl>(serviceAclMap.size());

        for (Map.Entry<InterfaceServicePort, String> entry : serviceAclMap.entrySet()) {
            serviceAcls.add(new ServiceAcl(entry.getKey(), entry.getValue()));
        }

        return serviceAcls.freeze();
    }

    /**
     * Gets the unordered list of ACL IDs used by service ACLs applied to interfaces.
     *
     * @return The ACL IDs.
     */
    public List<String> getServiceAclAclIds() {
        // A set is built first because many ports can share one ACL ID. Each ID then appears once
        // in the list.
        return CollectionUtils.toImmutableList(CollectionUtils.toImmutableSet(serviceAclMap.values()));
    }

    /**
     * Gets the unordered list of interface names for service ACLs on all ACLs.
     *
     * @return The interface names.
     */
    public List<String> getServiceAclInterfaceNames() {
        // Several port keys can share an interface name, and the set keeps each name once.
        ImmutableSetBuilder<String> interfaces = new ImmutableSetBuilder<String>(serviceAclMap.size());

        for (InterfaceServicePort servicePort : serviceAclMap.keySet()) {
            interfaces.add(servicePort.getName());
        }

        return CollectionUtils.toImmutableList(interfaces.freeze());
    }

    /**
     * Gets the unordered list of interface names for service ACLs for the specified ACL.
     *
     * @param aclId The ACL ID.
     * @return The interface names.
     * @throws IllegalArgumentException if <code>aclId</code> is <code>null</code>.
     */
    public List<String> getServiceAclInterfaceNamesForAcl(String aclId) {
        if (aclId == null) {
            throw new IllegalArgumentException("aclId is null");
        }

        // The set keeps each interface name once, even when several of its ports use this ACL.
        ImmutableSetBuilder<String> interfaces = new ImmutableSetBuilder<String>();

        for (Map.Entry<InterfaceServicePort, String> entry : serviceAclMap.entrySet()) {
            if (entry.getValue().equals(aclId)) {
                interfaces.add(entry.getKey().getName());
            }
        }

        return CollectionUtils.toImmutableList(interfaces.freeze());
    }

    /**
     * Gets the service ACL for the specified service port.
     *
     * @param servicePort The service port.
     * @return The service ACL.
     * @throws IllegalArgumentException if <code>servicePort</code> is <code>null</code>.
     * @throws NoSuchObjectException if a service ACL does not exist for the specified service port.
     */
    public ServiceAcl getServiceAclForServicePort(InterfaceServicePort servicePort) throws NoSuchObjectException {
        if (servicePort == null) {
            throw new IllegalArgumentException("servicePort is null");
        }

        // The port's existence is not checked here. An unknown port and a port without an ACL both
        // end in NoSuchObjectException.
        String aclId = serviceAclMap.get(servicePort);

        if (aclId == null) {
            throw new NoSuchObjectException("no service acl exists for: " + servicePort);
        }

        return new ServiceAcl(servicePort, aclId);
    }

    /**
     * Gets an unordered list of service ACLs for all the service ports
     * using the specifiec ACL.
     *
     * @param aclId The ACL ID.
     * @return The service ACLs.
     */
    public List<ServiceAcl> getServiceAclsForAcl(String aclId) {
        // There is no null check. A null aclId matches no entry, because equals(null) is false, so
        // the result is an empty list.
        ImmutableListBuilder<ServiceAcl> serviceAcls = new ImmutableListBuilder<ServiceAcl>();

        for (Map.Entry<InterfaceServicePort, String> entry : serviceAclMap.entrySet()) {
            if (entry.getValue().equals(aclId)) {
                serviceAcls.add(new ServiceAcl(entry.getKey(), aclId));
            }
        }

        return serviceAcls.freeze();
    }

    /**
     * Checks to determine if the specified ACL is used by a service ACL.
     *
     * @param aclId The ACL ID.
     * @return <code>true</code> if the specified ACL is used by a service ACL;
     *      <code>false</code> otherwise.
     */
    public boolean isAclServiceAcl(String aclId) throws NoSuchObjectException {
        // This is a linear scan over all service ACL values.
        return serviceAclMap.containsValue(aclId);
    }

    /**
     * Checks to determine if the specified service policy exists.
     *
     * @param servicePolicy The service policy.
     * @return <code>true</code> if the service policy exists;
     *      <code>false</code> otherwise.
     * @throws IllegalArgumentException if <code>servicePolicy</code> is <code>null</code>.
     * @throws NoSuchObjectException if a policy with the specified name does not exist;
     *      if <code>servicePolicy</code>'s <code>servicePort</code> does not exist.
     */
    public boolean hasServicePolicy(ServicePolicy<?> servicePolicy) throws NoSuchObjectException {
        if (servicePolicy == null) {
            throw new IllegalArgumentException("servicePolicy is null");
        }

        // The port is checked before the policy name, so an unknown port is reported even when the
        // policy name is also unknown.
        assertHasServicePort(servicePolicy.getServicePort());
        PolicyId policyId = getPolicyId(servicePolicy.getPolicyName());
        // This is false when the port has no policy or has a different one.
        return policyId.equals(servicePolicyMap.get(servicePolicy.getServicePort()));
    }

    /**
     * Checks to determine if there exist any service policies for the specificed interface.
     *
     * @param interfaceName The interface name.
     * @return <code>true</code> if there exist any service policies for the specificed interface;
     *      <code>false</code> otherwise.
     * @throws IllegalArgumentException if <code>interfaceName</code> is <code>null</code>.
     * @throws NoSuchObjectException if an interface with the specified name does not exist.
     */
    public boolean hasServicePolicyForInterface(String interfaceName) throws NoSuchObjectException {
        if (interfaceName == null) {
            throw new IllegalArgumentException("interfaceName is null");
        }

        // retrieve the interface to assert that it exists
        getInterface(interfaceName);

        for (ServicePort port : servicePolicyMap.keySet()) {
            // Only interface ports can match. Frame relay, DMVPN and VLAN range ports are skipped.
            if (port instanceof InterfaceServicePort && ((InterfaceServicePort)port).getName().equals(interfaceName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks to determine if there exist any service policies for the specificed frame relay map class.
     *
     * @param mapClassName The frame relay map class name.
     * @return <code>true</code> if there exist any service policies for the specificed frame relay map class;
     *      <code>false</code> otherwise.
     * @throws IllegalArgumentException if <code>mapClassName</code> is <code>null</code>.
     * @throws NoSuchObjectException if an frame relay map class with the specified name does not exist.
     */
    public boolean hasServicePolicyForFrameRelayMapClass(String mapClassName) throws NoSuchObjectException {
        if (mapClassName == null) {
            throw new IllegalArgumentException("mapClassName is null");
        }

        // assert that it exists
        if (!frameRelayMapClassMap.containsKey(mapClassName)) {
            throw new NoSuchObjectException("no such frame relay map class: " + mapClassName);
        }

        for (ServicePort port : servicePolicyMap.keySet()) {
            // Only frame relay ports can match, and they are compared by map class name.
            if (port instanceof FrameRelayServicePort && ((FrameRelayServicePort)port).getMapClassName().equals(mapClassName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks to determine if a service policy exists for the specified service port.
     *
     * @param servicePort The service port.
     * @return <code>true</code> if a service policy exists for the specified service port;
     *      <code>false</code> otherwise.
     * @throws IllegalArgumentException if <code>servicePort</code> is <code>null</code>.
     * @throws NoSuchObjectException if <code>servicePort</code> does not exist.
     */
    public boolean hasServicePolicyForServicePort(ServicePort servicePort) throws NoSuchObjectException {
        if (servicePort == null) {
            throw new IllegalArgumentException("servicePort is null");
        }

        assertHasServicePort(servicePort);
        return servicePolicyMap.containsKey(servicePort);
    }

    /**
     * Adds a new service policy.
     *
     * @param servicePolicy The service policy to add.
     * @return The modified model.
     * @throws IllegalArgumentException if <code>servicePolicy</code> is <code>null</code>.
     * @throws IllegalModelException if a service policy already exists for the specified service port.
     * @throws NoSuchObjectException if a policy with the specified name does not exist;
     *      if <code>servicePolicy</code>'s <code>servicePort</code> does not exist.
     */
    public ConfigModel addServicePolicy(ServicePolicy<?> servicePolicy) throws IllegalModelException, NoSuchObjectException {
        if (servicePolicy == null) {
            throw new IllegalArgumentException("servicePolicy is null");
        }

        assertHasServicePort(servicePolicy.getServicePort());
        // An unknown policy name fails here, before the duplicate check below.
        PolicyId policyId = getPolicyId(servicePolicy.getPolicyName());

        // A port that already has a service policy is rejected, with one exception: an
        // InterfaceServicePort whose policy type is PERFMON may be given a policy again. The map
        // holds one policy ID per service port key, so the put below keeps only the new policy ID
        // for that port. For every other port, the existing policy must be removed with
        // removeServicePolicy before a different one can be added.
        if (servicePolicyMap.containsKey(servicePolicy.getServicePort()) && !(servicePolicy.getServicePort() instanceof InterfaceServicePort
        		 && ((InterfaceServicePort)servicePolicy.getServicePort()).getPolicyType().equals(PolicyMapType.PERFMON))) {
            throw new IllegalModelException("service policy already exists for this service port");
        }

        return replaceServicePolicyMap(CollectionUtils.immutablePut(servicePolicyMap, servicePolicy.getServicePort(), policyId));
    }

    /**
     * Removes the specified service policy.
     *
     * @param servicePort The service port.
     * @return The modified model.
     * @throws IllegalArgumentException if <code>servicePort</code> is <code>null</code>.
     * @throws NoSuchObjectException if a service policy does not exist for the specified service port;
     *      if <code>servicePort</code> does not exist.
     */
    public ConfigModel removeServicePolicy(ServicePort servicePort) throws NoSuchObjectException {
        if (servicePort == null) {
            throw new IllegalArgumentException("servicePort is null");
        }

        assertHasServicePort(servicePort);

        // The port exists but has no policy applied.
        if (!servicePolicyMap.containsKey(servicePort)) {
            throw new NoSuchObjectException("no service policy exists for: " + servicePort);
        }

        return replaceServicePolicyMap(CollectionUtils.immutableRemove(servicePolicyMap, servicePort));
    }

    /**
     * Gets an unordered list of <code>ServicePolicy</code> objects represented in this model
     * of a network device's configuration.
     *
     * @return The service policies.
     */
    public List<ServicePolicy<?>> getServicePolicies() {
        ImmutableListBuilder<ServicePolicy<?>> servicePolicies = new ImmutableListBuilder<ServicePolicy<?>>(servicePolicyMap.size());

        for (Map.Entry<ServicePort, PolicyId> entry : servicePolicyMap.entrySet()) {
            ServicePort servicePort = entry.getKey();
            // Every policy ID stored against a port is expected to have a name in policyIdNameMap.
            String policyName = policyIdNameMap.get(entry.getValue());
            servicePolicies.add(new ServicePolicy<ServicePort>(servicePort, policyName));
        }

        return servicePolicies.freeze();
    }

    /**
     * Gets an unordered list of <code>ServicePolicy</code> objects applied to an interface.
     *
     * @return The service policies.
     */
    public List<ServicePolicy<InterfaceServicePort>> getInterfaceServicePolicies() {
        ImmutableListBuilder<ServicePolicy<InterfaceServicePort>> servicePolicies = new ImmutableListBuilder<ServicePolicy<InterfaceServicePort>>(servicePolicyMap.size());

        for (Map.Entry<ServicePort, PolicyId> entry : servicePolicyMap.entrySet()) {
            ServicePort servicePort = entry.getKey();

            // Ports of other types are left out, so the result can be shorter than the capacity
            // given to the builder.
            if (servicePort instanceof InterfaceServicePort) {
                String policyName = policyIdNameMap.get(entry.getValue());
                servicePolicies.add(new ServicePolicy<InterfaceServicePort>((InterfaceServicePort)servicePort, policyName));
            }
        }

        return servicePolicies.freeze();
    }

    /**
     * Gets an unordered list of <code>ServicePolicy</code> objects applied to an frame relay map class.
     *
     * @return The service policies.
     */
    public List<ServicePolicy<FrameRelayServicePort>> getFrameRelayServicePolicies() {
        ImmutableListBuilder<ServicePolicy<FrameRelayServicePort>> servicePolicies = new ImmutableListBuilder<ServicePolicy<FrameRelayServicePort>>(servicePolicyMap.size());

        for (Map.Entry<ServicePort, PolicyId> entry : servicePolicyMap.entrySet()) {
            ServicePort servicePort = entry.getKey();

            // Ports of other types are left out, so the result can be shorter than the capacity
            // given to the builder.
            if (servicePort instanceof FrameRelayServicePort) {
                String policyName = policyIdNameMap.get(entry.getValue());
                servicePolicies.add(new ServicePolicy<FrameRelayServicePort>((FrameRelayServicePort)servicePort, policyName));
            }
        }

        return servicePolicies.freeze();
    }

    /**
     * Gets an unordered list of all the policy names used by service policies in this model.
     *
     * @return an unordered list of all the policy names used by service policies in this model
     */
    public List<String> getServicePolicyPolicyNames() {
        // Many ports can share one policy, and the HashSet keeps each PolicyId once before names
        // are resolved.
        Set<PolicyId> policies = new HashSet<PolicyId>(servicePolicyMap.size());
        policies.addAll(servicePolicyMap.values());

        ImmutableListBuilder<String> policyNames = new ImmutableListBuilder<String>(policies.size());

        for (PolicyId policyId : policies) {
            policyNames.add(policyIdNameMap.get(policyId));
        }

        return policyNames.freeze();
    }

    /**
     * Gets the unordered list of interface names for service policies on all interface service ports.
     *
     * @return The interface names.
     */
    public List<String> getServicePolicyInterfaceNames() {
        ImmutableSetBuilder<String> interfaces = new ImmutableSetBuilder<String>(servicePolicyMap.size());

        // Several ports on one interface give one name, and only interface ports are counted.
        for (ServicePort servicePort : servicePolicyMap.keySet()) {
            if (servicePort instanceof InterfaceServicePort) {
                interfaces.add(((InterfaceServicePort)servicePort).getName());
            }
        }

        return CollectionUtils.toImmutableList(interfaces.freeze());
    }

    /**
     * Gets the unordered list of interface names for service policies
     * for the specified policy.
     *
     * @param policyName The policy name.
     * @return The interface names.
     * @throws IllegalArgumentException if <code>policyName</code> is <code>null</code>.
     * @throws NoSuchObjectException if the policy does not exist.
     */
    public List<String> getServicePolicyInterfaceNamesForPolicy(String policyName) throws NoSuchObjectException {
        if (policyName == null) {
            throw new IllegalArgumentException("policyName is null");
        }

        PolicyId policyId = getPolicyId(policyName);
        ImmutableSetBuilder<String> interfaces = new ImmutableSetBuilder<String>();

        for (Map.Entry<ServicePort, PolicyId> entry : servicePolicyMap.entrySet()) {
            ServicePort port = entry.getKey();

            // Only interface ports contribute names. Other port types can use the same policy
            // without being listed.
            if (!(port instanceof InterfaceServicePort)) {
                continue;
            }

            if (entry.getValue().equals(policyId)) {
                String interfaceName = ((InterfaceServicePort)port).getName();
                interfaces.add(interfaceName);
            }
        }

        return CollectionUtils.toImmutableList(interfaces.freeze());
    }

    /**
     * Gets the service policy for the specified service port.
     *
     * @param <T> The service port type.
     * @param servicePort The service port.
     * @return The service policy.
     * @throws IllegalArgumentException if <code>servicePort</code> is <code>null</code>.
     * @throws NoSuchObjectException if a service policy does not exist for the specified service port.
     */
    @SuppressWarnings("unchecked")
    public <T extends ServicePort> ServicePolicy<T> getServicePolicyForServicePort(T servicePort) throws NoSuchObjectException {
        if (servicePort == null) {
            throw new IllegalArgumentException("servicePort is null");
        }

        // As with service ACLs, the port's existence is not checked. A port without a policy
        // throws NoSuchObjectException.
        PolicyId policyId = servicePolicyMap.get(servicePort);

        if (policyId == null) {
            throw new NoSuchObjectException("no service policy exists for: " + servicePort);
        }

        // The returned policy wraps the caller's port object, which keeps its type T, rather than
        // the key stored in the map.
        return new ServicePolicy<T>(servicePort, policyIdNameMap.get(policyId));
    }

    public List<ServicePolicy<?>> getServicePoliciesForPolicy(String policyName) throws NoSuchObjectException {
        if (policyName == null) throw new IllegalArgumentException("policyName is null");

        PolicyId policyId = getPolicyId(policyName);

        ImmutableListBuilder<ServicePolicy<?>> servicePolicies = new ImmutableListBuilder<>();
        for (Map.Entry<ServicePort, PolicyId> entry : servicePolicyMap.entrySet()) {
            if (entry.getValue().equals(policyId)) {
                // Each result carries the caller's policyName string, not the name stored in
                // policyIdNameMap.
                servicePolicies.add(new ServicePolicy<>(entry.getKey(), policyName));
            }
        }
        return servicePolicies.freeze();
    }

    public List<ServicePolicy<InterfaceServicePort>> getInterfaceServicePoliciesForPolicy(String policyName) throws NoSuchObjectException {
        if (policyName == null) throw new IllegalArgumentException("policyName is null");

        PolicyId policyId = getPolicyId(policyName);

        ImmutableListBuilder<ServicePolicy<InterfaceServicePort>> servicePolicies = new ImmutableListBuilder<>();
        for (Map.Entry<ServicePort, PolicyId> entry : servicePolicyMap.entrySet()) {
            ServicePort port = entry.getKey();
            // Ports that are not InterfaceServicePort are skipped even when bound to this policy.
            if (port instanceof InterfaceServicePort && entry.getValue().equals(policyId)) {
                servicePolicies.add(new ServicePolicy<>((InterfaceServicePort) port, policyName));
            }
        }
        return servicePolicies.freeze();
    }

    public boolean isPolicyServicePolicy(String policyName) throws NoSuchObjectException {
        if (policyName == null) throw new IllegalArgumentException("policyName is null");

        PolicyId policyId = getPolicyId(policyName);

        // True when at least one service port is bound to this policy.
        return servicePolicyMap.containsValue(policyId);
    }

    public boolean isPolicyInboundServicePolicy(String policyName) throws NoSuchObjectException {
        if (policyName == null) throw new IllegalArgumentException("policyName is null");

        PolicyId policyId = getPolicyId(policyName);

        for (Map.Entry<ServicePort, PolicyId> entry : servicePolicyMap.entrySet()) {
            // Only ports with INPUT direction count. A policy attached solely on output ports
            // gives false.
            if (entry.getValue().equals(policyId) && entry.getKey().getInterfaceDirection().equals(InterfaceDirection.INPUT)) {
                return true;
            }
        }
        return false;
    }

    public boolean isNestedAncestor(String policyA, String policyB) throws NoSuchObjectException {
        if (policyA == null) throw new IllegalArgumentException("policyA is null");
        if (policyB == null) throw new IllegalArgumentException("policyB is null");

        PolicyId policyIdA = getPolicyId(policyA);
        PolicyId policyIdB = getPolicyId(policyB);

        return isNestedAncestor(policyIdA, policyIdB);
    }

    // true when A is B itself or B is reachable from A through nestings
    private boolean isNestedAncestor(PolicyId policyIdA, PolicyId policyIdB) {
        if (policyIdA.equals(policyIdB)) return true;

        for (ImmutableTriple<PolicyId, ClassId, PolicyId> nesting : nestingSet) {
            if (nesting.getFirst().equals(policyIdA) && isNestedAncestor(nesting.getThird(), policyIdB)) {
                return true;
            }
        }
        return false;
    }

    public boolean isNestedAncestor(Mapping mapping, String policy) throws NoSuchObjectException {
        if (mapping == null) throw new IllegalArgumentException("mapping is null");
        if (policy == null) throw new IllegalArgumentException("policy is null");

        PolicyId ancestorPolicyId = getPolicyId(mapping.getPolicyName());
        ClassId ancestorClassId = getClassId(mapping.getClassName());

        ImmutablePair<PolicyId, ClassId> mappingKey = ImmutablePair.makePair(ancestorPolicyId, ancestorClassId);
        // The mapping is checked before the target policy is resolved, so an unknown mapping is
        // reported first.
        if (!mappingMap.containsKey(mappingKey)) {
            throw new NoSuchObjectException("no such mapping: " + mapping);
        }

        PolicyId policyId = getPolicyId(policy);

        // Only nestings made under this exact class are followed. The mapping's own policy
        // therefore counts only if reached through such a nesting, unlike the String overload,
        // which returns true for equal policies.
        for (ImmutableTriple<PolicyId, ClassId, PolicyId> nesting: nestingSet) {
            if (nesting.getFirst().equals(ancestorPolicyId) &&
                    nesting.getSecond().equals(ancestorClassId) &&
                    isNestedAncestor(nesting.getThird(), policyId)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasNestingForPolicy(String policyName) throws NoSuchObjectException {
        if (policyName == null) throw new IllegalArgumentException("policyName is null");

        PolicyId policyId = getPolicyId(policyName);

        for (ImmutableTriple<PolicyId, ClassId, PolicyId> nesting : nestingSet) {
            // A match on either side counts: the policy is a parent or a child in some nesting.
            if (policyId.equals(nesting.getFirst()) || policyId.equals(nesting.getThird())) {
                return true;
            }
        }

        return false;
    }

    public boolean hasNestingForParentPolicy(String policyName) throws NoSuchObjectException {
        if (policyName == null) throw new IllegalArgumentException("policyName is null");

        PolicyId policyId = getPolicyId(policyName);

        for (ImmutableTriple<PolicyId, ClassId, PolicyId> nesting : nestingSet) {
            if (policyId.equals(nesting.getFirst())) {
                return true;
            }
        }

        return false;
    }

    public boolean hasNestingForChildPolicy(String policyName) throws NoSuchObjectException {
        if (policyName == null) throw new IllegalArgumentException("policyName is null");

        PolicyId policyId = getPolicyId(policyName);

        for (ImmutableTriple<PolicyId, ClassId, PolicyId> nesting : nestingSet) {
            if (policyId.equals(nesting.getThird())) return true;
        }
        return false;
    }

    public boolean hasNestingForMapping(Mapping mapping) throws NoSuchObjectException {
        if (mapping == null) throw new IllegalArgumentException("mapping is null");

        PolicyId parentPolicyId = getPolicyId(mapping.getPolicyName());
        ClassId classId = getClassId(mapping.getClassName());

        for (ImmutableTriple<PolicyId, ClassId, PolicyId> nest : nestingSet) {
            // Matches nestings made under this mapping's class only, regardless of the child.
            if (parentPolicyId.equals(nest.getFirst()) && classId.equals(nest.getSecond())) {
                return true;
            }
        }
        return false;
    }

    public boolean hasNestingForClass(String className) throws NoSuchObjectException {
        if (className == null) throw new IllegalArgumentException("className is null");

        ClassId classId = getClassId(className);

        for (ImmutableTriple<PolicyId, ClassId, PolicyId> nesting : nestingSet) {
            if (classId.equals(nesting.getSecond())) {
                return true;
            }
        }
        return false;
    }

    /**
     * All three names must resolve, but unlike addNesting the mapping itself is not checked.
     */
    public boolean hasNesting(Nesting nesting) throws NoSuchObjectException {
        if (nesting == null) throw new IllegalArgumentException("nesting is null");

        PolicyId parentPolicyId = getPolicyId(nesting.getParentPolicyName());
        ClassId classId = getClassId(nesting.getClassName());
        PolicyId childPolicyId = getPolicyId(nesting.getChildPolicyName());

        return nestingSet.contains(ImmutableTriple.makeTriple(parentPolicyId, classId, childPolicyId));
    }

    public ConfigModel addNesting(Nesting nesting) throws IllegalModelException, NoSuchObjectException {
        if (nesting == null) throw new IllegalArgumentException("nesting is null");

        PolicyId parentPolicyId = getPolicyId(nesting.getParentPolicyName());
        ClassId classId = getClassId(nesting.getClassName());
        PolicyId childPolicyId = getPolicyId(nesting.getChildPolicyName());

        // A nesting hangs off a mapping, so the (parent policy, class) pair must already be in
        // mappingMap. The checks run in this order: missing mapping, then duplicate, then cycle.
        if (!mappingMap.containsKey(ImmutablePair.makePair(parentPolicyId, classId))) {
            throw new IllegalModelException("class not mapped in policy, can't add nesting: " + nesting);
        }

        ImmutableTriple<PolicyId, ClassId, PolicyId> nest = ImmutableTriple.makeTriple(parentPolicyId, classId, childPolicyId);
        if (nestingSet.contains(nest)) {
            throw new IllegalModelException("nesting already exists: " + nesting);
        }
        // The child is tested as an ancestor of the parent, so this also rejects a policy nested
        // in itself, because isNestedAncestor returns true when both ids are equal. This check
        // keeps nestingSet acyclic, and the recursive and worklist walks below rely on that to
        // finish.
        if (isNestedAncestor(childPolicyId, parentPolicyId)) {
            throw new IllegalModelException("cyclic nesting while adding: " + nesting);
        }

        // nestingSet is final, so the added nesting reaches callers only through the returned
        // model. Callers must keep using that result.
        return replaceNestingSet(CollectionUtils.immutableAdd(nestingSet, nest));
    }

    /**
     * Removing an edge cannot create a cycle, so no cycle check is needed. Nestings below the
     * child are left in place.
     */
    public ConfigModel removeNesting(Nesting nesting) throws NoSuchObjectException {
        if (nesting == null) throw new IllegalArgumentException("nesting is null");

        PolicyId parentPolicyId = getPolicyId(nesting.getParentPolicyName());
        ClassId classId = getClassId(nesting.getClassName());
        PolicyId childPolicyId = getPolicyId(nesting.getChildPolicyName());

        ImmutableTriple<PolicyId, ClassId, PolicyId> nest = ImmutableTriple.makeTriple(parentPolicyId, classId, childPolicyId);
        if (!nestingSet.contains(nest)) {
            throw new NoSuchObjectException("no such nesting: " + nesting);
        }

        return replaceNestingSet(CollectionUtils.immutableRemove(nestingSet, nest));
    }

    public List<Nesting> getNestings() {
        ImmutableListBuilder<Nesting> nestings = new ImmutableListBuilder<>(nestingSet.size());
        for (ImmutableTriple<PolicyId, ClassId, PolicyId> nest : nestingSet) {
            String parentPolicy = policyIdNameMap.get(nest.getFirst());
            String className = classIdNameMap.get(nest.getSecond());
            String childPolicy = policyIdNameMap.get(nest.getThird());
            nestings.add(new Nesting(parentPolicy, className, childPolicy));
        }
        return nestings.freeze();
    }

    /**
     * Walks upward through parents. Example: with nestings A->B, C->B and B->D, the roots of D are
     * A and C. A policy that is never a child is its own root. Result order follows HashSet
     * iteration and is unspecified.
     */
    public List<String> getNestedRootPoliciesForPolicy(String policyName) throws NoSuchObjectException {
        if (policyName == null) throw new IllegalArgumentException("policyName is null");

        Set<PolicyId> processed = new HashSet<>();
        Set<PolicyId> roots = new HashSet<>();
        List<PolicyId> remaining = new ArrayList<>();
        remaining.add(getPolicyId(policyName));

        while (!remaining.isEmpty()) {
            PolicyId policyId = remaining.remove(remaining.size() - 1);
            // processed stops a policy reachable through several children from being expanded or
            // added twice.
            if (!processed.contains(policyId)) {
                processed.add(policyId);
                boolean root = true;
                for (ImmutableTriple<PolicyId, ClassId, PolicyId> nest : nestingSet) {
                    if (policyId.equals(nest.getThird())) {
                        root = false;
                        remaining.add(nest.getFirst());
                    }
                }
                if (root) {
                    roots.add(policyId);
                }
            }
        }
        ImmutableListBuilder<String> policies = new ImmutableListBuilder<>(roots.size());
        for (PolicyId policyId : roots) {
            policies.add(policyIdNameMap.get(policyId));
        }
        return policies.freeze();
    }

    /**
     * The start policy is always included. Example: with A->B->C, the ancestors of C are C, B and
     * A. Order is unspecified.
     */
    public List<String> getNestedAncestorPoliciesForPolicy(String policyName) throws NoSuchObjectException {
        if (policyName == null) throw new IllegalArgumentException("policyName is null");

        Set<PolicyId> ancestors = new HashSet<>();
        List<PolicyId> remaining = new ArrayList<>();
        remaining.add(getPolicyId(policyName));

        while (!remaining.isEmpty()) {
            PolicyId policyId = remaining.remove(remaining.size() - 1);
            if (!ancestors.contains(policyId)) {
                ancestors.add(policyId);
                for (ImmutableTriple<PolicyId, ClassId, PolicyId> nest : nestingSet) {
                    if (policyId.equals(nest.getThird())) {
                        remaining.add(nest.getFirst());
                    }
                }
            }
        }
        ImmutableListBuilder<String> policies = new ImmutableListBuilder<>(ancestors.size());
        for (PolicyId policyId : ancestors) {
            policies.add(policyIdNameMap.get(policyId));
        }
        return policies.freeze();
    }

    /**
     * Returns the (parent, class) mappings on every upward path. The start policy contributes no
     * mapping of its own, so a policy that is never nested gives an empty list.
     */
    public List<Mapping> getNestedAncestorMappingsForPolicy(String policyName) throws NoSuchObjectException {
        if (policyName == null) throw new IllegalArgumentException("policyName is null");

        ImmutableSetBuilder<Mapping> ancestors = new ImmutableSetBuilder<>();
        List<PolicyId> remaining = new ArrayList<>();
        remaining.add(getPolicyId(policyName));

        // Unlike the other walks, this loop keeps no processed set. Duplicate mappings collapse in
        // the set builder, but a policy reached along two paths is walked twice. It ends only
        // because nestings are acyclic.
        while (!remaining.isEmpty()) {
            PolicyId policyId = remaining.remove(remaining.size() - 1);
            for (ImmutableTriple<PolicyId, ClassId, PolicyId> nest : nestingSet) {
                if (policyId.equals(nest.getThird())) {
                    ancestors.add(new Mapping(policyIdNameMap.get(nest.getFirst()), classIdNameMap.get(nest.getSecond())));
                    remaining.add(nest.getFirst());
                }
            }
        }
        return CollectionUtils.toImmutableList(ancestors.freeze());
    }

    /**
     * Mirror of the root walk, going downward. A policy with no child nestings is returned as its
     * own leaf.
     */
    public List<String> getNestedLeafPoliciesForPolicy(String policyName) throws NoSuchObjectException {
        if (policyName == null) throw new IllegalArgumentException("policyName is null");

        Set<PolicyId> processed = new HashSet<>();
        Set<PolicyId> leaves = new HashSet<>();
        List<PolicyId> remaining = new ArrayList<>();
        remaining.add(getPolicyId(policyName));

        while (!remaining.isEmpty()) {
            PolicyId policyId = remaining.remove(remaining.size() - 1);
            if (!processed.contains(policyId)) {
                processed.add(policyId);
                boolean leaf = true;
                for (ImmutableTriple<PolicyId, ClassId, PolicyId> nest : nestingSet) {
                    if (policyId.equals(nest.getFirst())) {
                        leaf = false;
                        remaining.add(nest.getThird());
                    }
                }
                if (leaf) {
                    leaves.add(policyId);
                }
            }
        }
        ImmutableListBuilder<String> policies = new ImmutableListBuilder<>(leaves.size());
        for (PolicyId policyId : leaves) {
            policies.add(policyIdNameMap.get(policyId));
        }
        return policies.freeze();
    }

    /**
     * The start policy is always included, so the result is never empty for a known policy.
     */
    public List<String> getNestedDescendantPoliciesForPolicy(String policyName) throws NoSuchObjectException {
        if (policyName == null) throw new IllegalArgumentException("policyName is null");

        Set<PolicyId> descendants = new HashSet<>();
        List<PolicyId> remaining = new ArrayList<>();
        remaining.add(getPolicyId(policyName));

        while (!remaining.isEmpty()) {
            PolicyId policyId = remaining.remove(remaining.size() - 1);
            if (!descendants.contains(policyId)) {
                descendants.add(policyId);
                for (ImmutableTriple<PolicyId, ClassId, PolicyId> nest : nestingSet) {
                    if (policyId.equals(nest.getFirst())) {
                        remaining.add(nest.getThird());
                    }
                }
            }
        }
        ImmutableListBuilder<String> policies = new ImmutableListBuilder<>(descendants.size());
        for (PolicyId policyId : descendants) {
            policies.add(policyIdNameMap.get(policyId));
        }
        return policies.freeze();
    }

    /**
     * The seeds are only the children nested under this mapping's class. The mapping's own policy
     * is not added, and a mapping without nestings gives an empty list.
     */
    public List<String> getNestedDescendantPoliciesForMapping(Mapping mapping) throws NoSuchObjectException {
        if (mapping == null) throw new IllegalArgumentException("mapping is null");

        PolicyId policyId = getPolicyId(mapping.getPolicyName());
        ClassId classId = getClassId(mapping.getClassName());

        ImmutablePair<PolicyId, ClassId> key = ImmutablePair.makePair(policyId, classId);
        if (!mappingMap.containsKey(key)) {
            throw new NoSuchObjectException("no such mapping: " + mapping);
        }

        Set<PolicyId> descendants = new HashSet<>();
        List<PolicyId> remaining = new ArrayList<>();

        for (ImmutableTriple<PolicyId, ClassId, PolicyId> nest : nestingSet) {
            if (nest.getFirst().equals(policyId) && nest.getSecond().equals(classId)) {
                remaining.add(nest.getThird());
            }
        }

        while (!remaining.isEmpty()) {
            PolicyId polId = remaining.remove(remaining.size() - 1);
            if (!descendants.contains(polId)) {
                descendants.add(polId);
                for (ImmutableTriple<PolicyId, ClassId, PolicyId> nest : nestingSet) {
                    if (polId.equals(nest.getFirst())) {
                        remaining.add(nest.getThird());
                    }
                }
            }
        }
        ImmutableListBuilder<String> policies = new ImmutableListBuilder<>(descendants.size());
        for (PolicyId polId : descendants) {
            policies.add(policyIdNameMap.get(polId));
        }
        return policies.freeze();
    }

    public List<String> getNestingParentPolicyNames() {
        // The set builder folds a parent with several nestings into one name.
        ImmutableSetBuilder<String> parents = new ImmutableSetBuilder<>(nestingSet.size());
        for (ImmutableTriple<PolicyId, ClassId, PolicyId> nest : nestingSet) {
            parents.add(policyIdNameMap.get(nest.getFirst()));
        }
        return CollectionUtils.toImmutableList(parents.freeze());
    }

    public List<String> getNestingChildPolicyNames() {
        // The set builder folds a child nested in several places into one name.
        ImmutableSetBuilder<String> children = new ImmutableSetBuilder<>(nestingSet.size());
        for (ImmutableTriple<PolicyId, ClassId, PolicyId> nest : nestingSet) {
            children.add(policyIdNameMap.get(nest.getThird()));
        }

        return CollectionUtils.toImmutableList(children.freeze());
    }

    public List<Nesting> getNestingsForPolicy(String policyName) throws NoSuchObjectException {
        if (policyName == null) throw new IllegalArgumentException("policyName is null");

        PolicyId policyId = getPolicyId(policyName);

        ImmutableListBuilder<Nesting> nestings = new ImmutableListBuilder<>(nestingSet.size());
        for (ImmutableTriple<PolicyId, ClassId, PolicyId> nest : nestingSet) {
            // A nesting matches when the policy is its parent or its child. A self-nesting cannot
            // exist, so no nesting is listed twice.
            if (policyId.equals(nest.getFirst()) || policyId.equals(nest.getThird())) {
                String parentPolicy = policyIdNameMap.get(nest.getFirst());
                String className = classIdNameMap.get(nest.getSecond());
                String childPolicy = policyIdNameMap.get(nest.getThird());
                nestings.add(new Nesting(parentPolicy, className, childPolicy));
            }
        }
        return nestings.freeze();
    }

    public List<Nesting> getNestingsForParent(String parentPolicy) throws NoSuchObjectException {
        if (parentPolicy == null) throw new IllegalArgumentException("parentPolicy is null");

        PolicyId parentPolicyId = getPolicyId(parentPolicy);

        ImmutableListBuilder<Nesting> nestings = new ImmutableListBuilder<>(nestingSet.size());
        for (ImmutableTriple<PolicyId, ClassId, PolicyId> nest : nestingSet) {
            // The returned nestings reuse the caller's parentPolicy string rather than the name
            // stored in policyIdNameMap.
            if (parentPolicyId.equals(nest.getFirst())) {
                String className = classIdNameMap.get(nest.getSecond());
                String childPolicy = policyIdNameMap.get(nest.getThird());
                nestings.add(new Nesting(parentPolicy, className, childPolicy));
            }
        }
        return nestings.freeze();
    }

    public List<Nesting> getNestingsForClass(String className) throws NoSuchObjectException {
        if (className == null) throw new IllegalArgumentException("className is null");

        ClassId classId = getClassId(className);

        ImmutableListBuilder<Nesting> nestings = new ImmutableListBuilder<>(nestingSet.size());
        for (ImmutableTriple<PolicyId, ClassId, PolicyId> nest : nestingSet) {
            if (classId.equals(nest.getSecond())) {
                String parentPolicy = policyIdNameMap.get(nest.getFirst());
                String childPolicy = policyIdNameMap.get(nest.getThird());
                // The caller's className string is used in each returned nesting.
                nestings.add(new Nesting(parentPolicy, className, childPolicy));
            }
        }
        return nestings.freeze();
    }

    public List<Nesting> getNestingsForChild(String childPolicy) throws NoSuchObjectException {
        if (childPolicy == null) throw new IllegalArgumentException("childPolicy is null");

        PolicyId childPolicyId = getPolicyId(childPolicy);

        ImmutableListBuilder<Nesting> nestings = new ImmutableListBuilder<>(nestingSet.size());
        for (ImmutableTriple<PolicyId, ClassId, PolicyId> nest : nestingSet) {
            if (childPolicyId.equals(nest.getThird())) {
                String parentPolicy = policyIdNameMap.get(nest.getFirst());
                String className = classIdNameMap.get(nest.getSecond());
                // The caller's childPolicy string is used in each returned nesting.
                nestings.add(new Nesting(parentPolicy, className, childPolicy));
            }
        }
        return nestings.freeze();
    }

    /**
     * Lists the child policies nested under one policy/class mapping, in the iteration order of
     * nestingSet. The mapping must exist in mappingMap, or NoSuchObjectException is thrown even
     * when matching nestings exist. A mapping with no nestings yields an empty list.
     */
    public List<Nesting> getNestingsForMapping(Mapping mapping) throws NoSuchObjectException {
        if (mapping == null) {
            throw new IllegalArgumentException("mapping is null");
        }
        PolicyId parentPolicyId = getPolicyId(mapping.getPolicyName());
        ClassId classId = getClassId(mapping.getClassName());
        ImmutablePair<PolicyId, ClassId> key = ImmutablePair.makePair(parentPolicyId, classId);
        if (!mappingMap.containsKey(key)) {
            throw new NoSuchObjectException("no such mapping: " + mapping);
        }
        // nestingSet.size() is the upper bound on matches, since the whole set is scanned.
        ImmutableListBuilder<Nesting> nestings = new ImmutableListBuilder<>(nestingSet.size());
        for (ImmutableTriple<PolicyId, ClassId, PolicyId> nest : nestingSet) {
            if (parentPolicyId.equals(nest.getFirst()) && classId.equals(nest.getSecond())) {
                // Child names come from policyIdNameMap; an id without a name there gives a null
                // child policy.
                String childPolicy = policyIdNameMap.get(nest.getThird());
                // Parent policy and class names are copied from the caller's mapping, not looked
                // up by id.
                nestings.add(new Nesting(mapping.getPolicyName(), mapping.getClassName(), childPolicy));
            }
        }
        return nestings.freeze();
    }

    /**
     * Uses the same existence check and match rule as getNestingsForMapping. The two must stay in
     * step so the count equals that list's size.
     */
    public int getNestingCountForMapping(Mapping mapping) throws NoSuchObjectException {
        if (mapping == null) {
            throw new IllegalArgumentException("mapping is null");
        }
        PolicyId parentPolicyId = getPolicyId(mapping.getPolicyName());
        ClassId classId = getClassId(mapping.getClassName());
        ImmutablePair<PolicyId, ClassId> key = ImmutablePair.makePair(parentPolicyId, classId);
        if (!mappingMap.containsKey(key)) {
            throw new NoSuchObjectException("no such mapping: " + mapping);
        }
        int count = 0;
        for (ImmutableTriple<PolicyId, ClassId, PolicyId> nest : nestingSet) {
            if (parentPolicyId.equals(nest.getFirst()) && classId.equals(nest.getSecond())) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns the length of the longest chain of parents above the policy. A policy that is never
     * a child returns 0. For example, if A nests B and B nests C, C returns 2 and B returns 1.
     */
    public int getNestingLevelsAbovePolicy(String policyName) throws NoSuchObjectException {
        if (policyName == null) {
            throw new IllegalArgumentException("policyName is null");
        }
        PolicyId policyId = getPolicyId(policyName);
        return getNestingLevelsAbovePolicy(policyId);
    }

    /**
     * Each level rescans the whole nestingSet and there is no visited set. nestingSet must
     * therefore be acyclic, or this recursion never ends. Cost grows with set size times depth.
     */
    private int getNestingLevelsAbovePolicy(PolicyId policyId) {
        int levels = 0;
        for (ImmutableTriple<PolicyId, ClassId, PolicyId> nest : nestingSet) {
            if (policyId.equals(nest.getThird())) {
                levels = Math.max(levels, 1 + getNestingLevelsAbovePolicy(nest.getFirst()));
            }
        }
        return levels;
    }

    /**
     * Mirror of getNestingLevelsAbovePolicy, following child links downward. With A nesting B and
     * B nesting C, A returns 2 and a policy with no children returns 0.
     */
    public int getNestingLevelsBelowPolicy(String policyName) throws NoSuchObjectException {
        if (policyName == null) {
            throw new IllegalArgumentException("policyName is null");
        }
        PolicyId policyId = getPolicyId(policyName);
        return getNestingLevelsBelowPolicy(policyId);
    }

    private int getNestingLevelsBelowPolicy(PolicyId policyId) {
        int levels = 0;
        for (ImmutableTriple<PolicyId, ClassId, PolicyId> nest : nestingSet) {
            if (policyId.equals(nest.getFirst())) {
                levels = Math.max(levels, 1 + getNestingLevelsBelowPolicy(nest.getThird()));
            }
        }
        return levels;
    }

    /**
     * A null pppMultilink removes the interface's entry. A value equal to the current one,
     * including null when nothing is set, returns this unchanged.
     */
    public ConfigModel setPppMultilink(String interfaceName, PppMultilink pppMultilink) throws NoSuchObjectException {
        if (interfaceName == null) {
            throw new IllegalArgumentException("interfaceName is null");
        }
        // Called only for its check on the interface name; the result is discarded.
        getInterface(interfaceName);
        if (Objects.equals(this.pppMultilinkMap.get(interfaceName), pppMultilink)) {
            return this;
        }
        ImmutableMap<String, PppMultilink> pppMultilinkMap = pppMultilink == null
                ? CollectionUtils.immutableRemove(this.pppMultilinkMap, interfaceName)
                : CollectionUtils.immutablePut(this.pppMultilinkMap, interfaceName, pppMultilink);
        return replacePppMultilinkMap(pppMultilinkMap);
    }

    public PppMultilink getPppMultilink(String interfaceName) throws NoSuchObjectException {
        if (interfaceName == null) {
            throw new IllegalArgumentException("interfaceName is null");
        }
        getInterface(interfaceName);
        return pppMultilinkMap.get(interfaceName);
    }

    public ConfigModel setMlsQosTrust(String interfaceName, MlsQosTrust mlsQosTrust) throws NoSuchObjectException {
        if (interfaceName == null) {
            throw new IllegalArgumentException("interfaceName is null");
        }
        getInterface(interfaceName);
        if (Objects.equals(this.mlsQosTrustMap.get(interfaceName), mlsQosTrust)) {
            return this;
        }
        ImmutableMap<String, MlsQosTrust> mlsQosTrustMap = mlsQosTrust == null
                ? CollectionUtils.immutableRemove(this.mlsQosTrustMap, interfaceName)
                : CollectionUtils.immutablePut(this.mlsQosTrustMap, interfaceName, mlsQosTrust);
        return replaceMlsQosTrustMap(mlsQosTrustMap);
    }

    public MlsQosTrust getMlsQosTrust(String interfaceName) throws NoSuchObjectException {
        if (interfaceName == null) {
            throw new IllegalArgumentException("interfaceName is null");
        }
        getInterface(interfaceName);
        return mlsQosTrustMap.get(interfaceName);
    }

    /**
     * The referenced map class is validated before the no-change shortcut. An equal value that
     * names an unknown map class still throws. A null frameRelay removes the entry and skips the
     * check.
     */
    public ConfigModel setFrameRelay(String interfaceName, FrameRelay frameRelay) throws NoSuchObjectException {
        if (interfaceName == null) {
            throw new IllegalArgumentException("interfaceName is null");
        }
        getInterface(interfaceName);
        String mapClassName = null;
        // The assignment inside the condition captures the name for the exception message. A
        // FrameRelay without a map class name passes.
        if (frameRelay != null && (mapClassName = frameRelay.getMapClassName()) != null &&
                !frameRelayMapClassMap.containsKey(frameRelay.getMapClassName())) {
            throw new NoSuchObjectException("no such frame relay map class: " + mapClassName);
        }
        if (Objects.equals(this.frameRelayMap.get(interfaceName), frameRelay)) {
            return this;
        }
        ImmutableMap<String, FrameRelay> frameRelayMap = frameRelay == null
                ? CollectionUtils.immutableRemove(this.frameRelayMap, interfaceName)
                : CollectionUtils.immutablePut(this.frameRelayMap, interfaceName, frameRelay);
        return replaceFrameRelayMap(frameRelayMap);
    }

    public FrameRelay getFrameRelay(String interfaceName) throws NoSuchObjectException {
        if (interfaceName == null) {
            throw new IllegalArgumentException("interfaceName is null");
        }
        getInterface(interfaceName);
        return frameRelayMap.get(interfaceName);
    }

    public List<String> getNhrpInterfaceGroups(String interfaceName) throws NoSuchObjectException {
        if (interfaceName == null) {
            throw new IllegalArgumentException("interfaceName is null");
        }
        getInterface(interfaceName);
        return nhrpInterfaceGroups.get(interfaceName);
    }

    /**
     * Add and remove never store an empty list, because the last removal drops the key. So a
     * non-null list means at least one group.
     */
    public boolean hasNhrpInterfaceGroups(String interfaceName) throws NoSuchObjectException {
        if (interfaceName == null) {
            throw new IllegalArgumentException("interfaceName is null");
        }
        getInterface(interfaceName);
        List<String> groups = nhrpInterfaceGroups.get(interfaceName);
        return groups != null;
    }

    /**
     * groupName is not checked for null, unlike in hasServicePolicyForNhrpGroup.
     */
    public boolean hasNhrpInterfaceGroup(String interfaceName, String groupName) throws NoSuchObjectException {
        if (interfaceName == null) {
            throw new IllegalArgumentException("interfaceName is null");
        }
        getInterface(interfaceName);
        List<String> groups = nhrpInterfaceGroups.get(interfaceName);
        if (groups == null) {
            return false;
        }
        return groups.contains(groupName);
    }

    public boolean hasServicePolicyForNhrpGroup(String interfaceName, String groupName, InterfaceDirection interfaceDirection)
            throws NoSuchObjectException {
        if (interfaceName == null) {
            throw new IllegalArgumentException("interfaceName is null");
        }
        if (groupName == null) {
            throw new IllegalArgumentException("groupName is null");
        }
        if (interfaceDirection == null) {
            throw new IllegalArgumentException("interfaceDirection is null");
        }
        getInterface(interfaceName);
        return hasServicePolicyForServicePort(new DmvpnServicePort(interfaceName, groupName, interfaceDirection));
    }

    /**
     * A duplicate name throws IllegalModelException. A new group is appended after the existing
     * ones, keeping their order.
     */
    public ConfigModel addNhrpInterfaceGroup(String interfaceName, String nhrpGroup) throws NoSuchObjectException {
        if (interfaceName == null) {
            throw new IllegalArgumentException("interfaceName is null");
        }
        getInterface(interfaceName);
        // hasNhrpInterfaceGroup repeats the interface check. This call is kept to reject
        // duplicates before anything is built.
        if (hasNhrpInterfaceGroup(interfaceName, nhrpGroup)) {
            throw new IllegalModelException("interface already has a group with the name \"" + nhrpGroup + "\"");
        }
        ImmutableList<String> interfaceGroups = nhrpInterfaceGroups.get(interfaceName);
        ImmutableListBuilder<String> interfaceGroupsBuilder;
        if (interfaceGroups == null) {
            interfaceGroupsBuilder = new ImmutableListBuilder<>();
        } else {
            interfaceGroupsBuilder = new ImmutableListBuilder<>(interfaceGroups);
        }
        interfaceGroupsBuilder.add(nhrpGroup);
        ImmutableMapBuilder<String, ImmutableList<String>> mapBuilder = new ImmutableMapBuilder<>(nhrpInterfaceGroups);
        mapBuilder.put(interfaceName, interfaceGroupsBuilder.freeze());
        return replaceNhrpInterfaceGroupMap(mapBuilder.freeze());
    }

    /**
     * Throws if the interface has no groups at all or lacks this one, so a missing group is never
     * a silent no-op.
     */
    public ConfigModel removeNhrpInterfaceGroup(String interfaceName, String nhrpGroup) throws NoSuchObjectException {
        if (interfaceName == null) {
            throw new IllegalArgumentException("interfaceName is null");
        }
        getInterface(interfaceName);
        ImmutableList<String> interfaceGroups = nhrpInterfaceGroups.get(interfaceName);
        if (interfaceGroups == null) {
            throw new NoSuchObjectException("no NHRP groups deviced for interface " + interfaceName);
        }
        if (!interfaceGroups.contains(nhrpGroup)) {
            throw new NoSuchObjectException("interface " + interfaceName + " does not contain the group " + nhrpGroup);
        }
        ImmutableListBuilder<String> interfaceGroupsBuilder = new ImmutableListBuilder<>(interfaceGroups);
        interfaceGroupsBuilder.remove(nhrpGroup);
        ImmutableMapBuilder<String, ImmutableList<String>> mapBuilder = new ImmutableMapBuilder<>(nhrpInterfaceGroups);
        // Removing the last group drops the key rather than storing an empty list.
        // hasNhrpInterfaceGroups depends on this.
        if (interfaceGroupsBuilder.isEmpty()) {
            mapBuilder.remove(interfaceName);
        } else {
            mapBuilder.put(interfaceName, interfaceGroupsBuilder.freeze());
        }
        return replaceNhrpInterfaceGroupMap(mapBuilder.freeze());
    }

    public List<String> getInterfaceVlanRanges(String interfaceName) throws NoSuchObjectException {
        if (interfaceName == null) {
            throw new IllegalArgumentException("interfaceName is null");
        }
        getInterface(interfaceName);
        return perPortVlanRanges.get(interfaceName);
    }

    /**
     * As with NHRP groups, remove drops the key with the last range, so a non-null list is never
     * empty.
     */
    public boolean hasInterfaceVlanRanges(String interfaceName) throws NoSuchObjectException {
        if (interfaceName == null) {
            throw new IllegalArgumentException("interfaceName is null");
        }
        getInterface(interfaceName);
        List<String> vlanRanges = perPortVlanRanges.get(interfaceName);
        return vlanRanges != null;
    }

    public boolean hasInterfaceVlanRange(String interfaceName, String vlanRange) throws NoSuchObjectException {
        if (interfaceName == null) {
            throw new IllegalArgumentException("interfaceName is null");
        }
        if (vlanRange == null) {
            throw new IllegalArgumentException("vlanRange is null");
        }
        getInterface(interfaceName);
        List<String> vlanRanges = perPortVlanRanges.get(interfaceName);
        if (vlanRanges == null) {
            return false;
        }
        return vlanRanges.contains(vlanRange);
    }

    public boolean hasServicePolicyForInterfaceVlanRange(String interfaceName,
                                                         String vlanRange,
                                                         InterfaceDirection interfaceDirection)
            throws NoSuchObjectException {
        if (interfaceName == null) {
            throw new IllegalArgumentException("interfaceName is null");
        }
        if (vlanRange == null) {
            throw new IllegalArgumentException("vlanRange is null");
        }
        if (interfaceDirection == null) {
            throw new IllegalArgumentException("interfaceDirection is null");
        }
        getInterface(interfaceName);
        return hasServicePolicyForServicePort(new PerPortVlanRangeServicePort(interfaceName, vlanRange, interfaceDirection));
    }

    /**
     * A duplicate range throws IllegalModelException. New ranges are appended, keeping the
     * existing order.
     */
    public ConfigModel addInterfaceVlanRange(String interfaceName, String vlanRange) throws NoSuchObjectException {
        if (interfaceName == null) {
            throw new IllegalArgumentException("interfaceName is null");
        }
        if (vlanRange == null) {
            throw new IllegalArgumentException("vlanRange is null");
        }
        getInterface(interfaceName);
        if (hasInterfaceVlanRange(interfaceName, vlanRange)) {
            throw new IllegalModelException("interface already has the VLAN range \"" + vlanRange + "\"");
        }
        ImmutableList<String> vlanRanges = perPortVlanRanges.get(interfaceName);
        ImmutableListBuilder<String> vlanRangesBuilder;
        if (vlanRanges == null) {
            vlanRangesBuilder = new ImmutableListBuilder<>();
        } else {
            vlanRangesBuilder = new ImmutableListBuilder<>(vlanRanges);
        }
        vlanRangesBuilder.add(vlanRange);
        ImmutableMapBuilder<String, ImmutableList<String>> mapBuilder = new ImmutableMapBuilder<>(perPortVlanRanges);
        mapBuilder.put(interfaceName, vlanRangesBuilder.freeze());
        return replacePerPortVlanRangesMap(mapBuilder.freeze());
    }

    /**
     * vlanRange is not null-checked here. A null value fails the contains test and throws
     * NoSuchObjectException.
     */
    public ConfigModel removeInterfaceVlanRange(String interfaceName, String vlanRange) throws NoSuchObjectException {
        if (interfaceName == null) {
            throw new IllegalArgumentException("interfaceName is null");
        }
        getInterface(interfaceName);
        ImmutableList<String> vlanRanges = perPortVlanRanges.get(interfaceName);
        if (vlanRanges == null) {
            throw new NoSuchObjectException("no VLAN ranges defined for interface " + interfaceName);
        }
        if (!vlanRanges.contains(vlanRange)) {
            throw new NoSuchObjectException("interface " + interfaceName + " does not contain the VLAN range " + vlanRange);
        }
        ImmutableListBuilder<String> vlanRangesBuilder = new ImmutableListBuilder<>(vlanRanges);
        vlanRangesBuilder.remove(vlanRange);
        ImmutableMapBuilder<String, ImmutableList<String>> mapBuilder = new ImmutableMapBuilder<>(perPortVlanRanges);
        // Dropping the key on the last removal keeps hasInterfaceVlanRanges consistent with an
        // empty state.
        if (vlanRangesBuilder.isEmpty()) {
            mapBuilder.remove(interfaceName);
        } else {
            mapBuilder.put(interfaceName, vlanRangesBuilder.freeze());
        }
        return replacePerPortVlanRangesMap(mapBuilder.freeze());
    }

    /**
     * Same null-removes and equal-returns-this rules as the other per-interface setters.
     */
    public ConfigModel setSwitchportConfig(String interfaceName, SwitchportConfig switchportConfig)
            throws NoSuchObjectException {
        if (interfaceName == null) {
            throw new IllegalArgumentException("interfaceName is null");
        }
        getInterface(interfaceName);
        if (Objects.equals(this.switchportMap.get(interfaceName), switchportConfig)) {
            return this;
        }
        ImmutableMap<String, SwitchportConfig> switchportMap = switchportConfig == null
                ? CollectionUtils.immutableRemove(this.switchportMap, interfaceName)
                : CollectionUtils.immutablePut(this.switchportMap, interfaceName, switchportConfig);
        return replaceSwitchportMap(switchportMap);
    }

    /**
     * Returns the model's own immutable map. Interface names are not checked and entries cover
     * only interfaces with a switchport config.
     */
    public Map<String, SwitchportConfig> getAllSwitchportConfigs() {
        return switchportMap;
    }

    public SwitchportConfig getSwitchportConfig(String interfaceName) throws NoSuchObjectException {
        if (interfaceName == null) {
            throw new IllegalArgumentException("interfaceName is null");
        }
        getInterface(interfaceName);
        return switchportMap.get(interfaceName);
    }

    /**
     * Appends by inserting at index size, or 0 when the class has no statements yet. Null and
     * duplicate checks happen in insertMatchStatement.
     */
    public ConfigModel addMatchStatement(String className, MatchStatement matchStatement) throws IllegalModelException,
            NoSuchObjectException {
        if (className == null) {
            throw new IllegalArgumentException("className is null");
        }
        ClassId classId = getClassId(className);
        List<MatchStatement> matchStatements = matchStatementMap.get(classId);
        int index = matchStatements == null ? 0 : matchStatements.size();
        return insertMatchStatement(className, index, matchStatement);
    }

    /**
     * The class name must resolve to a class id. A statement already in the class throws
     * IllegalModelException, so each class holds each statement at most once. An index outside the
     * list throws IndexOutOfBoundsException.
     */
    public ConfigModel insertMatchStatement(String className, int index, MatchStatement matchStatement)
            throws IllegalModelException, NoSuchObjectException, IndexOutOfBoundsException {
        if (className == null) {
            throw new IllegalArgumentException("className is null");
        }
        if (matchStatement == null) {
            throw new IllegalArgumentException("matchStatement is null");
        }
        ClassId classId = getClassId(className);
        ImmutableList<MatchStatement> matchStatements = this.matchStatementMap.get(classId);
        // An absent list is treated as empty, so index 0 is valid for a class's first statement.
        if (matchStatements == null) {
            matchStatements = CollectionUtils.emptyImmutableList();
        }
        // The duplicate check runs before the insert, so a rejected call leaves the model
        // unchanged.
        if (matchStatements.contains(matchStatement)) {
            throw new IllegalModelException("duplicate match statement: " + matchStatement);
        }
        matchStatements = CollectionUtils.immutableAdd(matchStatements, index, matchStatement);
        ImmutableMap<ClassId, ImmutableList<MatchStatement>> matchStatementMap =
                CollectionUtils.immutablePut(this.matchStatementMap, classId, matchStatements);
        return replaceMatchStatementMap(matchStatementMap);
    }

    /**
     * Reorders an existing statement within its class. No list and no matching statement both
     * report NoSuchObjectException. indexOf relies on statements being unique within a class.
     */
    public ConfigModel moveMatchStatement(String className, int index, MatchStatement matchStatement)
            throws IndexOutOfBoundsException, NoSuchObjectException {
        if (className == null) {
            throw new IllegalArgumentException("className is null");
        }
        if (matchStatement == null) {
            throw new IllegalArgumentException("matchStatement is null");
        }
        ClassId classId = getClassId(className);
        ImmutableList<MatchStatement> matchStatements = this.matchStatementMap.get(classId);
        if (matchStatements == null) {
            throw new NoSuchObjectException("no such match statement: " + matchStatement);
        }
        int fromIndex = matchStatements.indexOf(matchStatement);
        if (fromIndex == -1) {
            throw new NoSuchObjectException("no such match statement: " + matchStatement);
        }
        ImmutableMap<ClassId, ImmutableList<MatchStatement>> matchStatementMap = CollectionUtils.immutablePut(this.matchStatementMap,
                classId, CollectionUtils.immutableMove(matchStatements, fromIndex, index));
        return replaceMatchStatementMap(matchStatementMap);
    }

    /**
     * Unlike the NHRP and VLAN removals, a null list and a missing statement share one message.
     */
    public ConfigModel removeMatchStatement(String className, MatchStatement matchStatement)
            throws NoSuchObjectException {
        if (className == null) {
            throw new IllegalArgumentException("className is null");
        }
        if (matchStatement == null) {
            throw new IllegalArgumentException("matchStatement is null");
        }
        ClassId classId = getClassId(className);
        ImmutableList<MatchStatement> matchStatements = this.matchStatementMap.get(classId);
        if (matchStatements != null && matchStatements.contains(matchStatement)) {
            ImmutableMap<ClassId, ImmutableList<MatchStatement>> matchStatementMap;
            // Removing the only statement drops the class key instead of storing an empty list.
            if (matchStatements.size() == 1) {
                matchStatementMap = CollectionUtils.immutableRemove(this.matchStatementMap, classId);
            } else {
                matchStatementMap = CollectionUtils.immutablePut(this.matchStatementMap, classId,
                        CollectionUtils.immutableRemove(matchStatements, matchStatement));
            }
            return replaceMatchStatementMap(matchStatementMap);
        }
        throw new NoSuchObjectException("no such match statement: " + matchStatement);
    }

    /**
     * Also treats an empty list as no statements, though removeMatchStatement never leaves one
     * behind.
     */
    public boolean hasMatchStatements(String className) throws NoSuchObjectException {
        if (className == null) {
            throw new IllegalArgumentException("className is null");
        }
        ClassId classId = getClassId(className);
        List<MatchStatement> matchStatements = this.matchStatementMap.get(classId);
        return !(matchStatements == null || matchStatements.isEmpty());
    }

   /**
    * False if the class has no match statements. An unknown class name is passed on to getClassId
    * to handle.
    */
   public boolean hasMatchStatement(String className, MatchStatement matchStatement) throws NoSuchObjectException {
      if (className == null) throw new IllegalArgumentException("className is null");
      if (matchStatement == null) throw new IllegalArgumentException("match is null");

      ClassId classId = getClassId(className);
      List<MatchStatement> matchStatements = matchStatementMap.get(classId);
      return matchStatements != null && matchStatements.contains(matchStatement);
   }

   /**
    * Returns the position of the first equal statement in the class's list. A class with no list,
    * or without the statement, throws NoSuchObjectException rather than returning -1.
    */
   public int indexOfMatchStatement(String className, MatchStatement matchStatement) throws NoSuchObjectException {
      if (className == null) throw new IllegalArgumentException("className is null");
      if (matchStatement == null) throw new IllegalArgumentException("match is null");

      ClassId classId = getClassId(className);
      List<MatchStatement> matchStatements = matchStatementMap.get(classId);
      int index;
      // The assignment runs only when the list is non-null, because of short-circuit evaluation.
      if (matchStatements == null || (index = matchStatements.indexOf(matchStatement)) == -1) {
         throw new NoSuchObjectException("no such match statement " + matchStatement + " in class " + className);
      }
      return index;
   }

   /**
    * Never returns null. A known class with no entry gets an empty immutable list.
    */
   public List<MatchStatement> getMatchStatements(String className) throws NoSuchObjectException {
      if (className == null) throw new IllegalArgumentException("className is null");

      ClassId classId = getClassId(className);
      List<MatchStatement> matchStatements = matchStatementMap.get(classId);
      if (matchStatements == null) {
         matchStatements = CollectionUtils.emptyImmutableList();
      }
      return matchStatements;
   }


   /**
    * Both names must resolve. The policy is looked up first, so when both are unknown the failure
    * comes from the policy lookup.
    */
   private ImmutablePair<PolicyId, ClassId> getMappingKey(Mapping mapping) throws NoSuchObjectException {
      PolicyId policyId = getPolicyId(mapping.getPolicyName());
      ClassId classId = getClassId(mapping.getClassName());
      return ImmutablePair.makePair(policyId, classId);
   }

   /**
    * The key holds only ids, so the policy and class names are looked up again to build a readable
    * error message.
    */
   private MappingDetail getMappingDetail(ImmutablePair<PolicyId, ClassId> key) throws NoSuchObjectException {
      MappingDetail detail = mappingMap.get(key);
      if (detail == null) {
         final String policyName = policyIdNameMap.get(key.getFirst());
         final String className = classIdNameMap.get(key.getSecond());
         final Mapping mapping = new Mapping(policyName, className);
         throw new NoSuchObjectException("no such mapping: " + mapping);
      }
      return detail;
   }

   /**
    * Same lookup-then-replace pattern as the other mapping mutators. An unknown policy, class or
    * mapping throws before anything is changed.
    */
   public ConfigModel addMarking(Mapping mapping, Marking marking) throws NoSuchObjectException {
      if (mapping == null) throw new IllegalArgumentException("mapping is null");
      if (marking == null) throw new IllegalArgumentException("marking is null");

      ImmutablePair<PolicyId, ClassId> key = getMappingKey(mapping);
      MappingDetail detail = getMappingDetail(key);
      return this.replaceMappingMap(CollectionUtils.immutablePut(mappingMap, key, detail.addMarking(marking)));
   }

   /**
    * Only the Dbl's own mapping selects the target, and any Dbl already set there is replaced.
    */
   public ConfigModel addDbl(Dbl dbl) throws NoSuchObjectException {
      if (dbl == null) throw new IllegalArgumentException("marking is null");

      ImmutablePair<PolicyId, ClassId> key = getMappingKey(dbl.getMapping());
      MappingDetail detail = getMappingDetail(key);
      return this.replaceMappingMap(CollectionUtils.immutablePut(mappingMap, key, detail.setDynamicBufferLimiting(dbl)));
   }

   /**
    * Clears whatever Dbl the mapping holds. Only the argument's mapping is read, not its other
    * values.
    */
   public ConfigModel removeDbl(Dbl dbl) throws NoSuchObjectException {
      if (dbl == null) throw new IllegalArgumentException("mapping is null");

      ImmutablePair<PolicyId, ClassId> key = getMappingKey(dbl.getMapping());
      MappingDetail detail = getMappingDetail(key);
      return this.replaceMappingMap(CollectionUtils.immutablePut(mappingMap, key, detail.setDynamicBufferLimiting(null)));
   }


   public ConfigModel removeMarking(Mapping mapping, Marking marking) throws NoSuchObjectException {
      if (mapping == null) throw new IllegalArgumentException("mapping is null");
      if (marking == null) throw new IllegalArgumentException("marking is null");

      ImmutablePair<PolicyId, ClassId> key = getMappingKey(mapping);
      MappingDetail detail = getMappingDetail(key);
      return this.replaceMappingMap(CollectionUtils.immutablePut(mappingMap, key, detail.removeMarking(marking)));
   }

   public Set<Marking> getMarkings(Mapping mapping) throws NoSuchObjectException {
      if (mapping == null) throw new IllegalArgumentException("mapping is null");

      ImmutablePair<PolicyId, ClassId> key = getMappingKey(mapping);
      MappingDetail detail = getMappingDetail(key);
      return detail.getMarkings();
   }

   /**
    * Joins each queueing's display text with ", ". For example, Fair followed by a 20% class-based
    * queueing gives "Fair, 20%, ", which is trimmed to "Fair, 20%". Throws NoSuchObjectException
    * like getQueueings for an unknown mapping.
    */
   public String getQueueingsAsString(Mapping mapping) {
      List<Queueing> orig = getQueueings(mapping);
      // Needed because an empty list leaves no comma, and substring(0, -1) would throw.
      if (orig.isEmpty()) return "";

      String displayString = "";
      for (Queueing q : orig) {
         displayString += getDisplayString(q) + ", ";
      }

      // The trailing separator is always the last comma, so commas inside a display string such as
      // "Priority Level 1, 500 Kbps" survive the trim.
      return displayString.substring(0, displayString.lastIndexOf(','));
   }

   /**
    * Dispatches on getType() and casts to the matching subclass. Each type is assumed to be paired
    * with that subclass. A null queueing yields "", and a type not listed here throws.
    */
   private static String getDisplayString(Queueing queueing) {
      if (queueing == null) return "";

      switch (queueing.getType()) {
         case CLASS_BASED:
            return "Class-based: " + getDisplayString((ClassBasedQueueing) queueing);
         case PRIORITY:
            return getDisplayString((PriorityQueueing) queueing);
         case FAIR:
            return "Fair";
         case NEXUS:
            NexusQueueing nxQueueing = (NexusQueueing) queueing;
            String displayString = "";
            // A rate with its unit takes precedence over a priority level. Either one is followed
            // by ";" as a separator before the queue depth.
            if (nxQueueing.getRate() != null && nxQueueing.getRateUnit() != null) {
               String displayName;
               switch (nxQueueing.getRateUnit()) {
                  case PERCENT:
                     displayName = "%";
                     break;
                  case PERCENT_REMAINING:
                     displayName = "% rem";
                     break;
                  default:
                     displayName = " " + nxQueueing.getRateUnit().getDisplayName();
               }
               // For example, rate 20 with PERCENT gives "20%;", and with PERCENT_REMAINING gives
               // "20% rem;".
               displayString = nxQueueing.getRate() + displayName + ";";
            } else if (nxQueueing.getPriorityLevel() != null) {
               displayString = nxQueueing.getPriorityLevel() + ";";
            }
            // Without a queue depth the separator is dropped, so only "20%" remains. If neither a
            // rate nor a level is set, the result is the empty string.
            if (nxQueueing.getQueueDepth() == null) {
               displayString = displayString.replace(";", "");
            } else {
               // For example, "20%;" with a depth of 100 PACKETS becomes "20%;100 Packets".
               displayString += nxQueueing.getQueueDepth().getValue();
               switch (nxQueueing.getQueueDepth().getUnit()) {
                  case PACKETS:
                     displayString += " Packets";
                     break;
                  case BYTES:
                     displayString += " B";
                     break;
                  case KBYTES:
                     displayString += " KB";
                     break;
                  case MBYTES:
                     displayString += " MB";
                     break;
                  case PERCENT:
                     displayString += "%";
                     break;
                  default:
                     // Other depth units fall back to the unit's read command text.
                     displayString += " " + nxQueueing.getQueueDepth().getUnit().getReadCommand();
               }
            }
            return displayString;
         default:
            throw new RuntimeException("Unhandled queueing type: " + queueing.getType());
      }
   }

   /**
    * Without a rate unit, the text is "Priority", or "Priority Level N" when a level is set. With
    * a rate unit, the level, if present, is put before the rate.
    */
   private static String getDisplayString(PriorityQueueing queueing) {
      if (queueing == null) return "";

      // Created per call because NumberFormat instances are not thread-safe. It uses the default
      // locale, so in an English locale a rate of 1500000 shows as "1,500,000 Kbps".
      NumberFormat format = NumberFormat.getNumberInstance();
      format.setGroupingUsed(true);

      PriorityQueueing.RateUnit rateUnit = queueing.getRateUnit();
      Integer priorityLevel = queueing.getPriorityLevel();
      if (rateUnit == null) {
         if (priorityLevel != null) {
            return "Priority Level " + priorityLevel;
         }
         return "Priority";
      }
      switch (rateUnit) {
         case KBPS:
            final String rateDisplayString = format.format(queueing.getRate()) + " Kbps";
            if (priorityLevel != null) {
               return "Priority Level " + priorityLevel + ", " + rateDisplayString;
            } else {
               return rateDisplayString;
            }
         case PERCENT:
            // Percent rates are concatenated as they are, without locale grouping.
            final String rateDisplayString2 = queueing.getRate() + "%";
            if (priorityLevel != null) {
               return "Priority Level " + priorityLevel + ", " + rateDisplayString2;
            } else {
               return rateDisplayString2;
            }
         default:
            throw new RuntimeException("Unhandled priority queueing rate unit: " + queueing.getRateUnit());
      }
   }

   /**
    * Every rate form is followed by the offset when one is set. For example, rate 30 with
    * PERCENT_REMAINING and offset 5 gives "30% rem. offset 5".
    */
   private static String getDisplayString(ClassBasedQueueing queueing) {
      if (queueing == null) return "";

      NumberFormat format = NumberFormat.getNumberInstance();
      format.setGroupingUsed(true);

      String userDefinedOffset = queueing.getUserDefinedOffset() != null ? " offset " + queueing.getUserDefinedOffset()
         : "";
      switch (queueing.getRateUnit()) {
         case PERCENT:
            return queueing.getRate() + "%" + userDefinedOffset;
         case PERCENT_REMAINING:
            return queueing.getRate() + "% rem." + userDefinedOffset;
         case KBPS:
            // Only Kbps rates get locale grouping, for example 64000 shows as "64,000 Kbps".
            return format.format(queueing.getRate()) + " Kbps" + userDefinedOffset;
         case REMAINING_RATIO:
            return "rem. ratio " + queueing.getRate() + userDefinedOffset;
         default:
            throw new RuntimeException("Unhandled class-based queueing rate unit: " + queueing.getRateUnit());
      }
   }

   /**
    * Looks the detail up directly rather than through getMappingDetail, so the error message shows
    * the caller's mapping instead of names rebuilt from the ids.
    */
   public List<Queueing> getQueueings(Mapping mapping) {
      if (mapping == null) throw new IllegalArgumentException("mapping is null");

      ImmutablePair<PolicyId, ClassId> key = getMappingKey(mapping);
      MappingDetail mappingDetail = mappingMap.get(key);
      if (mappingDetail == null) {
         throw new NoSuchObjectException("no such mapping: " + mapping);
      }
      return mappingDetail.getQueueings();
   }

   public ConfigModel addQueueing(Mapping mapping, Queueing queueing) {
      if (mapping == null) throw new IllegalArgumentException("mapping is null");
      if (queueing == null) throw new IllegalArgumentException("queueing is null");

      ImmutablePair<PolicyId, ClassId> key = getMappingKey(mapping);
      MappingDetail detail = getMappingDetail(key);
      return this.replaceMappingMap(CollectionUtils.immutablePut(mappingMap, key, detail.addQueueing(queueing)));
   }

   public ConfigModel removeQueueing(Mapping mapping, Queueing queueing) {
      if (mapping == null) throw new IllegalArgumentException("mapping is null");
      if (queueing == null) throw new IllegalArgumentException("queueing is null");

      ImmutablePair<PolicyId, ClassId> key = getMappingKey(mapping);
      MappingDetail detail = getMappingDetail(key);
      return this.replaceMappingMap(CollectionUtils.immutablePut(mappingMap, key, detail.removeQueueing(queueing)));
   }

   public ConfigModel setPolicyMapClassFlowMonitorName(Mapping mapping, String flowMonitorName) {
      if (mapping == null) throw new IllegalArgumentException("mapping is null");

      ImmutablePair<PolicyId, ClassId> key = getMappingKey(mapping);
      MappingDetail detail = getMappingDetail(key);
      return this.replaceMappingMap(
         CollectionUtils.immutablePut(mappingMap, key, detail.setPolicymapClassFlowMonitorName(flowMonitorName)));
   }

   public String getPolicyMapClassFlowMonitorName(Mapping mapping) {
      if (mapping == null) throw new IllegalArgumentException("mapping is null");

      ImmutablePair<PolicyId, ClassId> key = getMappingKey(mapping);
      MappingDetail mappingDetail = mappingMap.get(key);
      if (mappingDetail == null) {
         throw new NoSuchObjectException("no such mapping: " + mapping);
      }
      return mappingDetail.getPolicymapClassFlowMonitorName();
   }

   /**
    * The policing value is passed on without a null check, as are the values of the other feature
    * setters below.
    */
   public ConfigModel setPolicing(Mapping mapping, Policing policing) throws NoSuchObjectException {
      if (mapping == null) throw new IllegalArgumentException("mapping is null");

      ImmutablePair<PolicyId, ClassId> key = getMappingKey(mapping);
      MappingDetail detail = getMappingDetail(key);
      return this.replaceMappingMap(CollectionUtils.immutablePut(mappingMap, key, detail.setPolicing(policing)));
   }

   public Policing getPolicing(Mapping mapping) throws NoSuchObjectException {
      if (mapping == null) throw new IllegalArgumentException("mapping is null");

      ImmutablePair<PolicyId, ClassId> key = getMappingKey(mapping);
      MappingDetail detail = getMappingDetail(key);
      return detail.getPolicing();
   }

   public ConfigModel setShaping(Mapping mapping, Shaping shaping) throws NoSuchObjectException {
      if (mapping == null) throw new IllegalArgumentException("mapping is null");

      ImmutablePair<PolicyId, ClassId> key = getMappingKey(mapping);
      MappingDetail detail = getMappingDetail(key);
      return this.replaceMappingMap(CollectionUtils.immutablePut(mappingMap, key, detail.setShaping(shaping)));
   }

   public Shaping getShaping(Mapping mapping) throws NoSuchObjectException {
      if (mapping == null) throw new IllegalArgumentException("mapping is null");

      ImmutablePair<PolicyId, ClassId> key = getMappingKey(mapping);
      MappingDetail detail = getMappingDetail(key);
      return detail.getShaping();
   }

   public ConfigModel setDrop(Mapping mapping, Drop drop) throws NoSuchObjectException {
      if (mapping == null) throw new IllegalArgumentException("mapping is null");

      ImmutablePair<PolicyId, ClassId> key = getMappingKey(mapping);
      MappingDetail detail = getMappingDetail(key);
      return this.replaceMappingMap(CollectionUtils.immutablePut(mappingMap, key, detail.setDrop(drop)));
   }

   public Drop getDrop(Mapping mapping) throws NoSuchObjectException {
      if (mapping == null) throw new IllegalArgumentException("mapping is null");

      ImmutablePair<PolicyId, ClassId> key = getMappingKey(mapping);
      MappingDetail detail = getMappingDetail(key);
      return detail.getDrop();
   }

   public Dbl getDbl(Mapping mapping) throws NoSuchObjectException {
      if (mapping == null) throw new IllegalArgumentException("mapping is null");

      ImmutablePair<PolicyId, ClassId> key = getMappingKey(mapping);
      MappingDetail detail = getMappingDetail(key);
      return detail.getDynamicBufferLimiting();
   }

   public ConfigModel setDbl(Mapping mapping, Dbl dbl) throws NoSuchObjectException {
      if (mapping == null) throw new IllegalArgumentException("mapping is null");

      ImmutablePair<PolicyId, ClassId> key = getMappingKey(mapping);
      MappingDetail detail = getMappingDetail(key);
      return this.replaceMappingMap(CollectionUtils.immutablePut(mappingMap, key, detail.setDynamicBufferLimiting(dbl)));
   }

   public ConfigModel setCompressionHeaderIp(Mapping mapping, CompressionHeaderIp compressionHeaderIp)
      throws NoSuchObjectException {
      if (mapping == null) throw new IllegalArgumentException("mapping is null");

      ImmutablePair<PolicyId, ClassId> key = getMappingKey(mapping);
      MappingDetail detail = getMappingDetail(key);
      return this
         .replaceMappingMap(CollectionUtils.immutablePut(mappingMap, key, detail.setCompressionHeaderIp(compressionHeaderIp)));
   }

   public CompressionHeaderIp getCompressionHeaderIp(Mapping mapping) throws NoSuchObjectException {
      if (mapping == null) throw new IllegalArgumentException("mapping is null");

      ImmutablePair<PolicyId, ClassId> key = getMappingKey(mapping);
      MappingDetail detail = getMappingDetail(key);
      return detail.getCompressionHeaderIp();
   }

   public ConfigModel setRandomDetect(Mapping mapping, RandomDetect randomDetect) throws NoSuchObjectException {
      if (mapping == null) throw new IllegalArgumentException("mapping is null");

      ImmutablePair<PolicyId, ClassId> key = getMappingKey(mapping);
      MappingDetail detail = getMappingDetail(key);
      return this.replaceMappingMap(CollectionUtils.immutablePut(mappingMap, key, detail.setRandomDetect(randomDetect)));
   }

   public RandomDetect getRandomDetect(Mapping mapping) throws NoSuchObjectException {
      if (mapping == null) throw new IllegalArgumentException("mapping is null");

      ImmutablePair<PolicyId, ClassId> key = getMappingKey(mapping);
      MappingDetail detail = getMappingDetail(key);
      return detail.getRandomDetect();
   }

   public List<UnknownFeature> getUnknownFeatures(Mapping mapping) throws NoSuchObjectException {
      if (mapping == null) throw new IllegalArgumentException("mapping is null");

      ImmutablePair<PolicyId, ClassId> key = getMappingKey(mapping);
      MappingDetail detail = getMappingDetail(key);
      return detail.getUnknownFeatures();
   }

   public ConfigModel addUnknownFeature(Mapping mapping, UnknownFeature feature) throws NoSuchObjectException {
      if (mapping == null) throw new IllegalArgumentException("mapping is null");

      ImmutablePair<PolicyId, ClassId> key = getMappingKey(mapping);
      MappingDetail detail = getMappingDetail(key);
      return this.replaceMappingMap(CollectionUtils.immutablePut(mappingMap, key, detail.addUnknownFeature(feature)));
   }

   public ConfigModel removeUnknownFeature(Mapping mapping, UnknownFeature feature) throws NoSuchObjectException {
      if (mapping == null) throw new IllegalArgumentException("mapping is null");

      ImmutablePair<PolicyId, ClassId> key = getMappingKey(mapping);
      MappingDetail detail = getMappingDetail(key);
      return this.replaceMappingMap(CollectionUtils.immutablePut(mappingMap, key, detail.removeUnknownFeature(feature)));
   }

   /**
    * Delegates to the mapping's detail. An unknown mapping throws NoSuchObjectException instead of
    * returning false.
    */
   public boolean hasFeatureActionForMapping(Mapping mapping) throws NoSuchObjectException {
      if (mapping == null) throw new IllegalArgumentException("mapping is null");

      ImmutablePair<PolicyId, ClassId> key = getMappingKey(mapping);
      MappingDetail detail = getMappingDetail(key);
      return detail.hasFeatureActions();
   }

   // The port range sets below are built lazily from all NBAR protocols on first access.
   public synchronized RangeSet<Integer> getNbarProtocolUsedTcpPorts() {
      if (this.nbarProtocolUsedTcpPorts == null) {
         this.nbarProtocolUsedTcpPorts = new IntRangeSet();
         for (NbarProtocol protocol : nbarProtocolMap.values()) {
            nbarProtocolUsedTcpPorts.addAll(protocol.getUsedTcpPorts());
         }
      }
      return this.nbarProtocolUsedTcpPorts;
   }

   public synchronized RangeSet<Integer> getNbarProtocolUsedUdpPorts() {
      if (this.nbarProtocolUsedUdpPorts == null) {
         this.nbarProtocolUsedUdpPorts = new IntRangeSet();
         for (NbarProtocol protocol : nbarProtocolMap.values()) {
            nbarProtocolUsedUdpPorts.addAll(protocol.getUsedUdpPorts());
         }
      }
      return this.nbarProtocolUsedUdpPorts;
   }

   public synchronized RangeSet<Integer> getPredefinedNbarProtocolOriginalTcpPorts() {
      if (this.predefinedNbarProtocolOriginalTcpPorts == null) {
         this.predefinedNbarProtocolOriginalTcpPorts = new IntRangeSet();
         for (NbarProtocol protocol : nbarProtocolMap.values()) {
            // Only BUILT_IN_PREDEFINED protocols count here, and their original TCP ports are used
            // rather than the used ports gathered by the two getters above.
            if (protocol.getType().equals(NbarProtocol.Type.BUILT_IN_PREDEFINED)) {
               predefinedNbarProtocolOriginalTcpPorts.addAll(protocol.getOriginalTcpPorts());
            }
         }
      }
      return this.predefinedNbarProtocolOriginalTcpPorts;
   }

	/**
	 * Built once on first call from the final protocol map and cached; the same mutable set is
	 * returned each time, so changing it changes what later callers see. Only BUILT_IN_PREDEFINED
	 * protocols add ports, so with no such protocol the result is an empty set, not null.
	 */
	public synchronized RangeSet<Integer> getPredefinedNbarProtocolOriginalUdpPorts() {
		if (predefinedNbarProtocolOriginalUdpPorts == null) {
			predefinedNbarProtocolOriginalUdpPorts = new IntRangeSet();
			for (NbarProtocol protocol : nbarProtocolMap.values()) {
				if (protocol.getType().equals(NbarProtocol.Type.BUILT_IN_PREDEFINED)) {
					predefinedNbarProtocolOriginalUdpPorts.addAll(protocol.getOriginalUdpPorts());
				}
			}
		}
		return predefinedNbarProtocolOriginalUdpPorts;
	}

	/**
	 * The lazy views are built once and cached. The fields they read are final, and a change makes
	 * a new model, so a cached view cannot go out of date. synchronized stops two threads from
	 * building and storing it at the same time.
	 */
	private synchronized ImmutableSet<Policy> getPolicySet() {
		if (policySet == null) {
			policySet = CollectionUtils.toImmutableSet(policyMap.values());
		}
		return policySet;
	}

	private synchronized ImmutableSet<com.melritix.lanet.commons.core.deviceconfig.model.entity.Class> getClassSet() {
		if (classSet == null) {
			classSet = CollectionUtils.toImmutableSet(classMap.values());
		}
		return classSet;
	}

	private synchronized ImmutableSet<RouteMapEntry> getRouteMapEntrySet() {
		if (routeMapEntrySet == null) {
			routeMapEntrySet = CollectionUtils.toImmutableSet(routeMapEntryMap.values());
		}
		return routeMapEntrySet;
	}

	/**
	 * The name views turn ids into names through policyIdNameMap and classIdNameMap. The keys
	 * become names, so two ids sharing a name land on one key.
	 */
	private synchronized ImmutableMap<ServicePort, String> getServicePolicyMapUsingNames() {
		if (servicePolicyMapUsingNames == null) {
			ImmutableMapBuilder<ServicePort, String> map = new ImmutableMapBuilder<>();
			for (Map.Entry<ServicePort, PolicyId> entry : servicePolicyMap.entrySet()) {
				map.put(entry.getKey(), policyIdNameMap.get(entry.getValue()));
			}
			servicePolicyMapUsingNames = map.freeze();
		}
		return servicePolicyMapUsingNames;
	}

	/**
	 * Each (policy id, class id) key becomes a (policy name, class name) pair; the MappingDetail
	 * value is reused as is.
	 */
	private synchronized Map<ImmutablePair<String, String>, MappingDetail> getMappingMapUsingNames() {
		if (mappingMapUsingNames == null) {
			ImmutableMapBuilder<ImmutablePair<String, String>, MappingDetail> map = new ImmutableMapBuilder<>();
			for (Map.Entry<ImmutablePair<PolicyId, ClassId>, MappingDetail> entry : mappingMap.entrySet()) {
				ImmutablePair<PolicyId, ClassId> key = entry.getKey();
				ImmutablePair<String, String> key2 = ImmutablePair.makePair(policyIdNameMap.get(key.getFirst()), classIdNameMap.get(key.getSecond()));
				map.put(key2, entry.getValue());
			}
			mappingMapUsingNames = map.freeze();
		}
		return mappingMapUsingNames;
	}

	/**
	 * Class names keep the order of each policy's id list; the builder is sized to that list.
	 */
	private synchronized Map<String, ImmutableList<String>> getPolicyToClassListMapUsingNames() {
		if (policyToClassListMapUsingNames == null) {
			ImmutableMapBuilder<String, ImmutableList<String>> map = new ImmutableMapBuilder<>();
			for (Map.Entry<PolicyId, ImmutableList<ClassId>> entry : policyToClassListMap.entrySet()) {
				List<ClassId> classIds = entry.getValue();
				ImmutableListBuilder<String> classNames = new ImmutableListBuilder<>(classIds.size());
				for (ClassId classId : classIds) {
					classNames.add(classIdNameMap.get(classId));
				}
				map.put(policyIdNameMap.get(entry.getKey()), classNames.freeze());
			}
			policyToClassListMapUsingNames = map.freeze();
		}
		return policyToClassListMapUsingNames;
	}

	/**
	 * Each triple is converted element by element, first and third through the policy names and
	 * second through the class names.
	 */
	private synchronized Set<ImmutableTriple<String, String, String>> getNestingSetUsingNames() {
		if (nestingSetUsingNames == null) {
			ImmutableSetBuilder<ImmutableTriple<String, String, String>> set = new ImmutableSetBuilder<>();
			for (ImmutableTriple<PolicyId, ClassId, PolicyId> nesting : nestingSet) {
				set.add(ImmutableTriple.makeTriple(policyIdNameMap.get(nesting.getFirst()),
							classIdNameMap.get(nesting.getSecond()),
							policyIdNameMap.get(nesting.getThird())));
			}
			nestingSetUsingNames = set.freeze();
		}
		return nestingSetUsingNames;
	}

	/**
	 * The match statement lists are reused unchanged; only the class key is renamed.
	 */
	private synchronized Map<String, ImmutableList<MatchStatement>> getMatchStatementMapUsingNames() {
		if (matchStatementMapUsingNames == null) {
			ImmutableMapBuilder<String, ImmutableList<MatchStatement>> map = new ImmutableMapBuilder<>();
			for (Map.Entry<ClassId, ImmutableList<MatchStatement>> entry : matchStatementMap.entrySet()) {
				map.put(classIdNameMap.get(entry.getKey()), entry.getValue());
			}
			matchStatementMapUsingNames = map.freeze();
		}
		return matchStatementMapUsingNames;
	}

	/**
	 * Compare this with another ConfigModel model and verifies that the 2
	 * configuration models are compatible in order to apply the other
	 * ConfigModel to this one.
	 */
	public boolean isCompatible(ConfigModel other) {
		// Drops the exception from checkCompatible; call that instead when the reason is needed.
		return checkCompatible(other).getValue();
	}

	/**
	 * Only service policies of the other model on interface ports are checked; other port kinds
	 * always pass. An interface this model lacks is skipped, so only interfaces present in both
	 * models can make them incompatible. The first speed mismatch ends the scan and carries the
	 * reason.
	 */
	public AnnotatedBoolean<IncompatibleConfigException> checkCompatible(ConfigModel other) {
		for (ServicePolicy<?> sp : other.getServicePolicies()) {
			ServicePort port = sp.getServicePort();
			if (port instanceof InterfaceServicePort) {
				String interfaceName = ((InterfaceServicePort) port).getName();
				if (hasInterface(interfaceName) && getInterface(interfaceName).getSpeed() != other.getInterface(interfaceName).getSpeed()) {
					return AnnotatedBoolean.getFalse(new IncompatibleConfigException("Interfaces must have the same speeds for service policies."));
				}
			}
		}

		return AnnotatedBoolean.getTrue();
	}

	public String getNetflowExportSource() {
		return netflowExportSourceInterface;
	}

	/**
	 * Returns this when the value is unchanged, so a caller can compare references to see whether
	 * anything changed. A null current value always leads to a replacement, even when the argument
	 * is also null.
	 */
	public ConfigModel setNetFlowExportSource(String netflowExportSourceInterface) {
		if (this.netflowExportSourceInterface != null && this.netflowExportSourceInterface.equals(netflowExportSourceInterface)) {
			return this;
		} else {
			return replaceNetflowExportSource(netflowExportSourceInterface);
		}
	}

	public FlowCache getFlowCache() {
		return flowCache;
	}

	public ConfigModel setFlowCacheActiveTimout(Integer activeTimeout) {
		// With no flow cache yet, an empty one is the base. The setter's result is assigned back,
		// so the updated cache is a new value handed to replaceFlowCache while the current model
		// keeps its own.
		FlowCache currentCache = (flowCache != null) ? flowCache : new FlowCache();
		// A null current timeout always causes a replacement, even when the new timeout is null
		// too.
		if (currentCache.getActiveTimeout() != null && currentCache.getActiveTimeout().equals(activeTimeout)) {
			return this;
		} else {
			currentCache = currentCache.setActiveTimeout(activeTimeout);
			return replaceFlowCache(currentCache);
		}
	}

	public ConfigModel setFlowCacheInactiveTimout(Integer inactiveTimeout) {
		// Same pattern as the active timeout: an empty cache stands in when none exists, and a
		// null current value always replaces.
		FlowCache currentCache = (flowCache != null) ? flowCache : new FlowCache();
		if (currentCache.getInactiveTimeout() != null && currentCache.getInactiveTimeout().equals(inactiveTimeout)) {
			return this;
		} else {
			currentCache = currentCache.setInactiveTimeout(inactiveTimeout);
			return replaceFlowCache(currentCache);
		}
	}

	public NetflowMLS getNetflowMLS() {
		return netflowMls;
	}

	public ConfigModel setNetflowMlsOn(Boolean netflowMlsOn) {
		// With no MLS settings yet, an empty NetflowMLS is the base; only the one attribute
		// changes and the result goes to replaceNetflowMLS.
		NetflowMLS currentMLS = (netflowMls != null) ? netflowMls : new NetflowMLS();
		if (currentMLS.isMlsNetflowOn() != null && currentMLS.isMlsNetflowOn() == netflowMlsOn) {
			return this;
		} else {
			currentMLS = currentMLS.setMlsNetflowOn(netflowMlsOn);
			return replaceNetflowMLS(currentMLS);
		}
	}

	public ConfigModel setNdeVersion(Integer ndeVersion) {
		// A null current NDE version always causes a replacement, even when the argument is null.
		NetflowMLS currentMLS = (netflowMls != null) ? netflowMls : new NetflowMLS();
		if (currentMLS.getNdeVersion() != null && currentMLS.getNdeVersion().equals(ndeVersion)) {
			return this;
		} else {
			currentMLS = currentMLS.setNdeVersion(ndeVersion);
			return replaceNetflowMLS(currentMLS);
		}
	}

	public ConfigModel setMlsAgingLong(Integer mlsAgingLong) {
		// Same rule for the long aging value: null now means always replace, an equal value means
		// return this.
		NetflowMLS currentMLS = (netflowMls != null) ? netflowMls : new NetflowMLS();
		if (currentMLS.getMlsAgingLong() != null && currentMLS.getMlsAgingLong().equals(mlsAgingLong)) {
			return this;
		} else {
			currentMLS = currentMLS.setMlsAgingLong(mlsAgingLong);
			return replaceNetflowMLS(currentMLS);
		}
	}

	public ConfigModel setMlsAgingNormal(Integer mlsAgingNormal) {
		// Same rule for the normal aging value.
		NetflowMLS currentMLS = (netflowMls != null) ? netflowMls : new NetflowMLS();
		if (currentMLS.getMlsAgingNormal() != null && currentMLS.getMlsAgingNormal().equals(mlsAgingNormal)) {
			return this;
		} else {
			currentMLS = currentMLS.setMlsAgingNormal(mlsAgingNormal);
			return replaceNetflowMLS(currentMLS);
		}
	}

	public ConfigModel setMlsFlowIpInterfaceFullOn(Boolean mlsFlowIpInterfaceFullOn) {
		// A null current flag always causes a replacement; otherwise an unchanged flag returns
		// this.
		NetflowMLS currentMLS = (netflowMls != null) ? netflowMls : new NetflowMLS();
		if (currentMLS.isMlsFlowIpInterfaceFullOn() != null && currentMLS.isMlsFlowIpInterfaceFullOn() == mlsFlowIpInterfaceFullOn) {
			return this;
		} else {
			currentMLS = currentMLS.setMlsFlowIpInterfaceFullOn(mlsFlowIpInterfaceFullOn);
			return replaceNetflowMLS(currentMLS);
		}
	}

	public ConfigModel setMlsNdeInterfaceOn(Boolean mlsNdeInterfaceOn) {
		// Same pattern for the NDE interface flag.
		NetflowMLS currentMLS = (netflowMls != null) ? netflowMls : new NetflowMLS();
		if (currentMLS.isMlsNdeInterfaceOn() != null && currentMLS.isMlsNdeInterfaceOn() == mlsNdeInterfaceOn) {
			return this;
		} else {
			currentMLS = currentMLS.setMlsNdeInterfaceOn(mlsNdeInterfaceOn);
			return replaceNetflowMLS(currentMLS);
		}
	}

	@Override
	public String toString() {
		// Calls the lazy getters, so the first toString builds and caches every derived set and
		// by-name map.
		StringBuilder buf = new StringBuilder();
		buf.append("ConfigModel[");
		buf.append("deviceCapabilities").append(deviceCapabilities);
		buf.append(",cef=").append(cef);
		buf.append(",snmpServerIfIndex=").append(snmpServerIfIndex);
		buf.append(",iosVersion=").append(iosVersion);
		buf.append(",trapSource=").append(trapSource);

		// Maps keyed only by name or number print just their values; the keys are left out.
		buf.append(",nbarProtocols=").append(nbarProtocolMap.values());
		buf.append(",ipSlas=").append(ipSlaMap.values());
		buf.append(",ipSlaScheduleMap=").append(ipSlaScheduleMap);
		buf.append(",ipSlaGroupMap=").append(ipSlaGroupMap);
		buf.append(",isIpSlaResponder=").append(isIpSlaResponder);
		buf.append(",acls=").append(aclMap.values());
		buf.append(",aclEntries=").append(aclCommandsMap);

		buf.append(",rmonAlarms=").append(rmonAlarmMap.values());
		buf.append(",rmonEvents=").append(rmonEventMap.values());

		buf.append(",frameRelayMapClasses=").append(frameRelayMapClassMap.values());

		buf.append(",switchports=").append(switchportMap.values());

		buf.append(",interfaces=").append(interfaceMap.values());
		buf.append(",interfaceRelations=").append(interfaceRelationSet);

		buf.append(",nbarInterfaces=").append(nbarInterfaces);

		buf.append(",pppMultilinks=").append(pppMultilinkMap);
		buf.append(",frameRelays=").append(frameRelayMap);
		buf.append(",nhrpInterfaceGroups=").append(nhrpInterfaceGroups);
		buf.append(",perPortVlanRanges=").append(perPortVlanRanges);
		buf.append(",mlsQosTrust=").append(mlsQosTrustMap);

		buf.append(",netFlowExportDestinations=").append(netFlowExportDestinations);
		buf.append(",netFlowExportVersion=").append(netFlowExportVersion);
		buf.append(",netFlowEgressInterfaces=").append(netFlowEgressInterfaces);
		buf.append(",netFlowIngressInterfaces=").append(netFlowIngressInterfaces);
		buf.append(",netFlowRouteCacheFlowInterfaces=").append(netFlowRouteCacheFlowInterfaces);
		buf.append(",ipFlowTopTalkersInstance=").append(ipFlowTopTalkers);
		buf.append(",flowTopTalkersMatches=").append(getFlowTopTalkersMatches());

		// Policies and classes print as sets of values without their ids; the name-keyed views
		// further down show how they connect.
		buf.append(",policies=").append(getPolicySet());
		buf.append(",classes=").append(getClassSet());

		buf.append(",routeMapInstances=").append(routeMapInstanceMap);
		buf.append(",routeMapEntries=").append(getRouteMapEntrySet());
		buf.append(",routeMapMatches=").append(routeMapMatchMap);
		buf.append(",routeMapSets=").append(routeMapSetMap);
		// These print with names in place of ids so the output can be read without the id-to-name
		// maps.
		buf.append(",servicePolicies=").append(getServicePolicyMapUsingNames());
		buf.append(",mappingDetailByMapping=").append(getMappingMapUsingNames());
		buf.append(",classesByPolicy=").append(getPolicyToClassListMapUsingNames());
		buf.append(",nestings=").append(getNestingSetUsingNames());
		buf.append(",matchStatementsByClass=").append(getMatchStatementMapUsingNames());

		buf.append(",vrfs=").append(vrfMap.values());
		// Only the associated values print here; the keys of vrfAssociationMap are left out.
		buf.append(",vrfAssociations=").append(vrfAssociationMap.values());

		buf.append(",netflowExportSourceInterface=").append(netflowExportSourceInterface);
		buf.append(",flowCache=").append(flowCache);
		buf.append(",netflowMls=").append(netflowMls);
		buf.append(",flowExportersMap=").append(flowExportersMap);
		buf.append(",flowRecordConfigsMap=").append(flowRecordConfigsMap);
		buf.append(",iwanDomainEntity=").append(iwanDomainEntity);
		buf.append(",timerangeDefinitionMap=").append(timeRangeDefinitionMap);
		buf.append("]");
		return buf.toString();
	}

    /**
     * Builds a readable report of how this model differs from another, in the form "label (this
     * vs. other); " for each differing field. Entries appear in the order the checks run. Neither
     * model is changed.
     */
    public String diff(final ConfigModel model) {
        // A null argument is rejected up front, before any field is read, so a missing model is
        // never reported as a mere difference.
        if (model == null) {
            throw new IllegalArgumentException("model is null");
        }

        // Stays empty when every check passes, and the length test at the end relies on that.
        final StringBuilder buf = new StringBuilder();
        // Objects.equals treats two nulls as equal and a null against a non-null as different.
        // Fields compared this way may therefore be null on either side.
        if (!Objects.equals(this.iosVersion, model.iosVersion)) {
            buf.append("ios versions differ (").append(this.iosVersion).append(" vs. ").append(model.iosVersion).append("); ");
        }
        if (!Objects.equals(this.trapSource, model.trapSource)) {
            buf.append("trap sources differ (").append(this.trapSource).append(" vs. ").append(model.trapSource).append("); ");
        }
        if (!Objects.equals(this.nbarProtocolMap, model.nbarProtocolMap)) {
            buf.append("nbar protocols differ (").append(this.nbarProtocolMap).append(" vs. ").append(model.nbarProtocolMap)
                    .append("); ");
        }
        if (!Objects.equals(this.ipSlaScheduleMap, model.ipSlaScheduleMap)) {
            buf.append("ipSlaScheduleMap differ (").append(this.ipSlaScheduleMap).append(" vs. ").append(model.ipSlaScheduleMap)
                    .append("); ");
        }
        // The primitive booleans are boxed here. The result is the same as a plain == comparison.
        if (!Objects.equals(this.isIpSlaResponder, model.isIpSlaResponder)) {
            buf.append("isIpSlaResponder differ (").append(this.isIpSlaResponder).append(" vs. ").append(model.isIpSlaResponder)
                    .append("); ");
        }
        // Only the map values are printed, not the keys. This map must be non-null on both sides
        // once it differs, because values() is called on each.
        if (!Objects.equals(this.ipSlaMap, model.ipSlaMap)) {
            buf.append("ipSlas differ (").append(this.ipSlaMap.values()).append(" vs. ").append(model.ipSlaMap.values())
                    .append("); ");
        }
        // Like the ipSla check, this prints values only, and both maps must be non-null when they
        // differ.
        if (!Objects.equals(this.ipSlaGroupMap, model.ipSlaGroupMap)) {
            buf.append("ipSlaGroupMap differ (").append(this.ipSlaGroupMap.values()).append(" vs. ").append(model.ipSlaGroupMap.values())
                    .append("); ");
        }
        // Like the ipSla check, this prints values only, and both maps must be non-null when they
        // differ.
        if (!Objects.equals(this.aclMap, model.aclMap)) {
            buf.append("acls differ (").append(this.aclMap.values()).append(" vs. ").append(model.aclMap.values()).append("); ");
        }
        if (!Objects.equals(this.aclCommandsMap, model.aclCommandsMap)) {
            buf.append("acl entries differ (").append(this.aclCommandsMap).append(" vs. ").append(model.aclCommandsMap).append("); ");
        }
        if (!Objects.equals(this.objectGroupMap, model.objectGroupMap)) {
            buf.append("objectGroups differ (").append(this.objectGroupMap).append(" vs. ").append(model.objectGroupMap).append("); ");
        }
        if (!Objects.equals(this.rmonAlarmMap, model.rmonAlarmMap)) {
            buf.append("rmon alarms differ (").append(this.rmonAlarmMap).append(" vs. ").append(model.rmonAlarmMap).append("); ");
        }
        if (!Objects.equals(this.rmonEventMap, model.rmonEventMap)) {
            buf.append("rmon events differ (").append(this.rmonEventMap).append(" vs. ").append(model.rmonEventMap).append("); ");
        }
        if (!Objects.equals(this.frameRelayMapClassMap, model.frameRelayMapClassMap)) {
            buf.append("frame relay map classes differ (").append(this.frameRelayMapClassMap).append(" vs. ").append(model.frameRelayMapClassMap)
                    .append("); ");
        }
        if (!Objects.equals(this.nhrpInterfaceGroups, model.nhrpInterfaceGroups)) {
            buf.append("DMVPN Interface Groups differ (").append(this.nhrpInterfaceGroups).append(" vs. ").append(model.nhrpInterfaceGroups)
                    .append("); ");
        }
        if (!Objects.equals(this.perPortVlanRanges, model.perPortVlanRanges)) {
            buf.append("Interface VLAN ranges differ (").append(this.perPortVlanRanges).append(" vs. ").append(model.perPortVlanRanges)
                    .append("); ");
        }
        if (!Objects.equals(this.switchportMap, model.switchportMap)) {
            buf.append("switchports differ (").append(this.switchportMap).append(" vs. ").append(model.switchportMap).append("); ");
        }
        if (!Objects.equals(this.interfaceMap, model.interfaceMap)) {
            buf.append("interfaces differ (").append(this.interfaceMap).append(" vs. ").append(model.interfaceMap).append("); ");
        }
        if (!Objects.equals(this.routeMapInstanceMap, model.routeMapInstanceMap)) {
            buf.append("route map instances differ (").append(this.routeMapInstanceMap).append(" vs. ").append(model.routeMapInstanceMap)
                    .append("); ");
        }
        // Route map entries are compared through a derived view rather than a stored field. The
        // getter is called again on each side to build the message.
        if (!Objects.equals(this.getRouteMapEntrySet(), model.getRouteMapEntrySet())) {
            buf.append("route map entries differ (").append(this.getRouteMapEntrySet()).append(" vs. ").append(model.getRouteMapEntrySet())
                    .append("); ");
        }
        if (!Objects.equals(this.routeMapMatchMap, model.routeMapMatchMap)) {
            buf.append("route map matches differ (").append(this.routeMapMatchMap).append(" vs. ").append(model.routeMapMatchMap)
                    .append("); ");
        }
        if (!Objects.equals(this.routeMapSetMap, model.routeMapSetMap)) {
            buf.append("route map sets differ (").append(this.routeMapSetMap).append(" vs. ").append(model.routeMapSetMap).append("); ");
        }
        if (!Objects.equals(this.interfaceRelationSet, model.interfaceRelationSet)) {
            buf.append("interface relations differ (").append(this.interfaceRelationSet).append(" vs. ").append(model.interfaceRelationSet)
                    .append("); ");
        }
        if (!Objects.equals(this.nbarInterfaces, model.nbarInterfaces)) {
            buf.append("NBar interfaces differ (").append(this.nbarInterfaces).append(" vs. ").append(model.nbarInterfaces).append("); ");
        }
        if (!Objects.equals(this.pppMultilinkMap, model.pppMultilinkMap)) {
            buf.append("ppp multilinks differ (").append(this.pppMultilinkMap).append(" vs. ").append(model.pppMultilinkMap).append("); ");
        }
        if (!Objects.equals(this.mlsQosTrustMap, model.mlsQosTrustMap)) {
            buf.append("mls qos trust differ (").append(this.mlsQosTrustMap).append(" vs. ").append(model.mlsQosTrustMap).append("); ");
        }
        if (!Objects.equals(this.frameRelayMap, model.frameRelayMap)) {
            buf.append("frame relays differ (").append(this.frameRelayMap).append(" vs. ").append(model.frameRelayMap).append("); ");
        }
        if (!Objects.equals(this.netFlowExportDestinations, model.netFlowExportDestinations)) {
            buf.append("NetFlow export destinations differ (")
                    .append(this.netFlowExportDestinations)
                    .append(" vs. ")
                    .append(model.netFlowExportDestinations)
                    .append("); ");
        }
        if (!Objects.equals(this.netFlowExportVersion, model.netFlowExportVersion)) {
            buf.append("NetFlow export versions differ (").append(this.netFlowExportVersion).append(" vs. ").append(model.netFlowExportVersion)
                    .append("); ");
        }
        if (!Objects.equals(this.netFlowEgressInterfaces, model.netFlowEgressInterfaces)) {
            buf.append("NetFlow egress interfaces differ (").append(this.netFlowEgressInterfaces).append(" vs. ").append(model.netFlowEgressInterfaces)
                    .append("); ");
        }
        if (!Objects.equals(this.netFlowIngressInterfaces, model.netFlowIngressInterfaces)) {
            buf.append("NetFlow ingress interfaces differ (").append(this.netFlowIngressInterfaces).append(" vs. ").append(model.netFlowIngressInterfaces)
                    .append("); ");
        }
        if (!Objects.equals(this.netFlowRouteCacheFlowInterfaces, model.netFlowRouteCacheFlowInterfaces)) {
            buf.append("NetFlow route cache flow interfaces differ (")
                    .append(this.netFlowRouteCacheFlowInterfaces)
                    .append(" vs. ")
                    .append(model.netFlowRouteCacheFlowInterfaces)
                    .append("); ");
        }
        if (!Objects.equals(this.ipFlowTopTalkers, model.ipFlowTopTalkers)) {
            buf.append("ip flow-top-talkers setup differ (").append(this.ipFlowTopTalkers).append(" vs. ").append(model.ipFlowTopTalkers)
                    .append(");");
        }
        if (!Objects.equals(this.flowTopTalkersMatches, model.flowTopTalkersMatches)) {
            buf.append("ip flow-top-talkers match statements differ (")
                    .append(this.flowTopTalkersMatches)
                    .append(" vs. ")
                    .append(model.flowTopTalkersMatches)
                    .append(");");
        }
        // Policies, classes, service policies, mappings, nestings and match statements are all
        // compared through derived views. Each getter runs once for the test and again for the
        // message if they differ.
        if (!Objects.equals(this.getPolicySet(), model.getPolicySet())) {
            buf.append("policies differ (").append(this.getPolicySet()).append(" vs. ").append(model.getPolicySet()).append("); ");
        }
        if (!Objects.equals(this.getClassSet(), model.getClassSet())) {
            buf.append("classes differ (").append(this.getClassSet()).append(" vs. ").append(model.getClassSet()).append("); ");
        }
        if (!Objects.equals(this.serviceAclMap, model.serviceAclMap)) {
            buf.append("Service acls differ (").append(this.serviceAclMap).append(" vs. ").append(model.serviceAclMap).append("); ");
        }
        if (!Objects.equals(this.getServicePolicyMapUsingNames(), model.getServicePolicyMapUsingNames())) {
            buf.append("Service policies differ (").append(this.getServicePolicyMapUsingNames()).append(" vs. ")
                    .append(model.getServicePolicyMapUsingNames()).append("); ");
        }
        if (!Objects.equals(this.getPolicyToClassListMapUsingNames(), model.getPolicyToClassListMapUsingNames())) {
            buf.append("Mappings differ (").append(this.getPolicyToClassListMapUsingNames()).append(" vs. ")
                    .append(model.getPolicyToClassListMapUsingNames()).append("); ");
        }
        if (!Objects.equals(this.getMappingMapUsingNames(), model.getMappingMapUsingNames())) {
            buf.append("Mapping details differ (").append(this.getMappingMapUsingNames()).append(" vs. ").append(model.getMappingMapUsingNames())
                    .append("); ");
        }
        if (!Objects.equals(this.getNestingSetUsingNames(), model.getNestingSetUsingNames())) {
            buf.append("Nestings differ (").append(this.getNestingSetUsingNames()).append(" vs. ").append(model.getNestingSetUsingNames())
                    .append("); ");
        }
        if (!Objects.equals(this.getMatchStatementMapUsingNames(), model.getMatchStatementMapUsingNames())) {
            buf.append("Match statements differ (").append(this.getMatchStatementMapUsingNames()).append(" vs. ")
                    .append(model.getMatchStatementMapUsingNames()).append("); ");
        }
        if (!Objects.equals(this.vrfMap, model.vrfMap)) {
            buf.append("vrfs differ (").append(this.vrfMap).append(" vs. ").append(model.vrfMap).append("); ");
        }
        if (!Objects.equals(this.vrfAssociationMap, model.vrfAssociationMap)) {
            buf.append("vrf associations differ (").append(this.vrfAssociationMap).append(" vs. ").append(model.vrfAssociationMap).append("); ");
        }
        if (!Objects.equals(this.netflowExportSourceInterface, model.netflowExportSourceInterface)) {
            buf.append("netflowExportSourceInterface differ (").append(this.netflowExportSourceInterface).append(" vs. ")
                    .append(model.netflowExportSourceInterface).append("); ");
        }
        if (!Objects.equals(this.flowCache, model.flowCache)) {
            buf.append("flowCache differ (").append(this.flowCache).append(" vs. ").append(model.flowCache).append("); ");
        }
        if (!Objects.equals(this.netflowMls, model.netflowMls)) {
            buf.append("netflowMls differ (").append(this.netflowMls).append(" vs. ").append(model.netflowMls).append("); ");
        }
        if (!Objects.equals(this.flowExportersMap, model.flowExportersMap)) {
            buf.append("flowExportersMap differ (").append(this.flowExportersMap).append(" vs. ").append(model.flowExportersMap).append("); ");
        }
        if (!Objects.equals(this.flowRecordConfigsMap, model.flowRecordConfigsMap)) {
            buf.append("flowRecordConfigsMap differ (").append(this.flowRecordConfigsMap).append(" vs. ").append(model.flowRecordConfigsMap)
                    .append("); ");
        }
        if (!Objects.equals(this.iwanDomainEntity, model.iwanDomainEntity)) {
            buf.append("iwanDomainEntity differ (").append(this.iwanDomainEntity).append(" vs. ").append(model.iwanDomainEntity).append("); ");
        }
        // This check calls equals on this model's map directly, so timeRangeDefinitionMap must
        // never be null here, unlike the fields compared with Objects.equals.
        if (!this.timeRangeDefinitionMap.equals(model.timeRangeDefinitionMap)) {
            // The report lists only the keys present on one side and not the other. If both sides
            // hold the same keys with different definitions, the two key lists come out empty and
            // only the labels show.
            buf.append("timeRangeDefinitions differ (");
            buf.append("this - other: ");

            // Keys present here but absent in the other model. For example, with this = {a, b} and
            // other = {b, c}, this part is "a" and the next is "c". The result is
            // "timeRangeDefinitions differ (this - other: a other - this: c); ".
            buf.append(
                    Sets.difference(this.timeRangeDefinitionMap.keySet(), model.timeRangeDefinitionMap.keySet()).stream()
                            .collect(Collectors.joining(",")));
            buf.append(" other - this: ");
            // Keys present in the other model but absent here. This is the same difference taken
            // the other way round.
            buf.append(
                    Sets.difference(model.timeRangeDefinitionMap.keySet(), this.timeRangeDefinitionMap.keySet()).stream()
                            .collect(Collectors.joining(",")));

            buf.append("); ");
        }

        // An empty buffer means no check fired, so a fixed message is returned instead of an empty
        // string. Callers can therefore never get back "".
        return buf.length() == 0 ? "No differences" : buf.toString();
    }

    @Override
    public boolean equals(Object o) {
        // Same-instance shortcut, which skips the field-by-field comparison.
        if (this == o) return true;
        // A null argument fails instanceof and returns false. Instances of subclasses pass the
        // check and are compared on these fields only.
        if (!(o instanceof ConfigModel)) return false;
        ConfigModel m = (ConfigModel) o;
        // Some sections are compared through their getters rather than their backing fields, so
        // two models are equal when those getter results are equal. Keep any new section in both
        // equals and hashCode, or in equals only.
        return  Objects.equals(deviceCapabilities, m.deviceCapabilities) &&
                Objects.equals(cef, m.cef) &&
                Objects.equals(snmpServerIfIndex, m.snmpServerIfIndex) &&
                Objects.equals(iosVersion, m.iosVersion) &&
                Objects.equals(trapSource, m.trapSource) &&
                Objects.equals(nbarProtocolMap, m.nbarProtocolMap) &&
                Objects.equals(ipSlaScheduleMap, m.ipSlaScheduleMap) &&
                Objects.equals(isIpSlaResponder, m.isIpSlaResponder) &&
                Objects.equals(ipSlaGroupMap, m.ipSlaGroupMap) &&
                Objects.equals(ipSlaMap, m.ipSlaMap) &&
                Objects.equals(aclMap, m.aclMap) &&
                Objects.equals(aclCommandsMap, m.aclCommandsMap) &&
                Objects.equals(objectGroupMap, m.objectGroupMap) &&
                Objects.equals(rmonAlarmMap, m.rmonAlarmMap) &&
                Objects.equals(rmonEventMap, m.rmonEventMap) &&
                Objects.equals(frameRelayMapClassMap, m.frameRelayMapClassMap) &&
                Objects.equals(interfaceMap, m.interfaceMap) &&
                Objects.equals(interfaceRelationSet, m.interfaceRelationSet) &&
                Objects.equals(nbarInterfaces, m.nbarInterfaces) &&
                Objects.equals(pppMultilinkMap, m.pppMultilinkMap) &&
                Objects.equals(mlsQosTrustMap, m.mlsQosTrustMap) &&
                Objects.equals(frameRelayMap, m.frameRelayMap) &&
                Objects.equals(nhrpInterfaceGroups, m.nhrpInterfaceGroups) &&
                Objects.equals(perPortVlanRanges, m.perPortVlanRanges) &&

                Objects.equals(switchportMap, m.switchportMap) &&

                Objects.equals(getPolicySet(), m.getPolicySet()) &&
                Objects.equals(getClassSet(), m.getClassSet()) &&
                Objects.equals(getRouteMapInstances(), m.getRouteMapInstances()) &&
                Objects.equals(getRouteMapEntrySet(), m.getRouteMapEntrySet()) &&
                Objects.equals(getRouteMapMatches(), m.getRouteMapMatches()) &&
                Objects.equals(getRouteMapSets(), m.getRouteMapSets()) &&

                Objects.equals(serviceAclMap, m.serviceAclMap) &&
                Objects.equals(netFlowExportDestinations, m.netFlowExportDestinations) &&
                Objects.equals(netFlowExportVersion, m.netFlowExportVersion) &&
                Objects.equals(netFlowEgressInterfaces, m.netFlowEgressInterfaces) &&
                Objects.equals(netFlowIngressInterfaces, m.netFlowIngressInterfaces) &&
                Objects.equals(netFlowRouteCacheFlowInterfaces, m.netFlowRouteCacheFlowInterfaces) &&
                Objects.equals(ipFlowTopTalkers, m.ipFlowTopTalkers) &&
                Objects.equals(flowTopTalkersMatches, m.flowTopTalkersMatches) &&

                Objects.equals(getServicePolicyMapUsingNames(), m.getServicePolicyMapUsingNames()) &&
                Objects.equals(getMappingMapUsingNames(), m.getMappingMapUsingNames()) &&
                Objects.equals(getPolicyToClassListMapUsingNames(), m.getPolicyToClassListMapUsingNames()) &&
                Objects.equals(getNestingSetUsingNames(), m.getNestingSetUsingNames()) &&
                Objects.equals(getMatchStatementMapUsingNames(), m.getMatchStatementMapUsingNames())  &&

                Objects.equals(vrfMap, m.vrfMap) &&
                Objects.equals(vrfAssociationMap, m.vrfAssociationMap) &&
                Objects.equals(netflowExportSourceInterface, m.netflowExportSourceInterface) &&
                Objects.equals(flowCache, m.flowCache) &&
                Objects.equals(netflowMls, m.netflowMls) &&
                Objects.equals(flowExportersMap, m.flowExportersMap) &&

                Objects.equals(flowRecordConfigsMap, m.flowRecordConfigsMap) &&

                Objects.equals(iwanDomainEntity, m.iwanDomainEntity) &&

                Objects.equals(timeRangeDefinitionMap, m.timeRangeDefinitionMap);
    }

    /**
     * Every term here must be decided by something equals also compares, or two equal models could
     * hash differently. Leaving a compared section out is allowed, as objectGroupMap is, but it
     * weakens the hash. XOR ignores term order. A null term adds 0. Two terms with the same hash
     * cancel each other, since h ^ h == 0. isIpSlaResponder is boxed, so it adds 1231 when true
     * and 1237 when false.
     */
    @Override
    public int hashCode() {
        // combined with XOR over all parts
        return Objects.hashCode(deviceCapabilities) ^
               Objects.hashCode(cef) ^
               Objects.hashCode(snmpServerIfIndex) ^
               Objects.hashCode(iosVersion) ^
               Objects.hashCode(trapSource) ^
               Objects.hashCode(nbarProtocolMap) ^
               Objects.hashCode(ipSlaScheduleMap) ^
               Objects.hashCode(ipSlaGroupMap) ^
               Objects.hashCode(isIpSlaResponder) ^
               Objects.hashCode(ipSlaMap) ^
               Objects.hashCode(aclMap) ^
               Objects.hashCode(aclCommandsMap) ^
               Objects.hashCode(rmonAlarmMap) ^
               Objects.hashCode(rmonEventMap) ^
               Objects.hashCode(frameRelayMapClassMap) ^
               Objects.hashCode(switchportMap) ^
               Objects.hashCode(interfaceMap) ^
               Objects.hashCode(interfaceRelationSet) ^
               Objects.hashCode(nbarInterfaces) ^
               Objects.hashCode(pppMultilinkMap) ^
               Objects.hashCode(mlsQosTrustMap) ^
               Objects.hashCode(frameRelayMap) ^
               Objects.hashCode(routeMapInstanceMap) ^
               Objects.hashCode(nhrpInterfaceGroups) ^
               Objects.hashCode(perPortVlanRanges) ^
               Objects.hashCode(getRouteMapEntrySet()) ^
               Objects.hashCode(routeMapMatchMap) ^
               Objects.hashCode(routeMapSetMap) ^
               Objects.hashCode(getPolicySet()) ^
               Objects.hashCode(getClassSet()) ^
               Objects.hashCode(serviceAclMap) ^
               Objects.hashCode(netFlowExportDestinations) ^
               Objects.hashCode(netFlowExportVersion) ^
               Objects.hashCode(netFlowEgressInterfaces) ^
               Objects.hashCode(netFlowIngressInterfaces) ^
               Objects.hashCode(netFlowRouteCacheFlowInterfaces) ^
               Objects.hashCode(ipFlowTopTalkers) ^
               Objects.hashCode(flowTopTalkersMatches) ^
               Objects.hashCode(getServicePolicyMapUsingNames()) ^
               Objects.hashCode(getMappingMapUsingNames()) ^
               Objects.hashCode(getPolicyToClassListMapUsingNames()) ^
               Objects.hashCode(getNestingSetUsingNames()) ^
               Objects.hashCode(getMatchStatementMapUsingNames())  ^
               Objects.hashCode(vrfMap) ^
               Objects.hashCode(vrfAssociationMap) ^
               Objects.hashCode(netflowExportSourceInterface) ^
               Objects.hashCode(flowCache) ^
               Objects.hashCode(netflowMls) ^
               Objects.hashCode(flowExportersMap) ^
               Objects.hashCode(flowRecordConfigsMap) ^
               Objects.hashCode(iwanDomainEntity) ^
               Objects.hashCode(timeRangeDefinitionMap);
    }

    // identity-based id whose hash code is fixed at creation and kept through serialization
    private static class Id implements Serializable {
        /**
         * Object.hashCode is captured once, while the instance is being built. Because the field
         * is final and not transient, it is written out with the object. A deserialized copy
         * therefore reports the stored value rather than a new identity hash, so hash-based
         * collections keyed by these ids still find their buckets after a reload. equals is not
         * overridden, so equality stays by identity: a deserialized copy has the same hash as its
         * source but equals only itself.
         */
        private final int hashCode = super.hashCode();

        /**
         * Each call creates a distinct id with its own captured hash.
         */
        public Id() {}

        @Override
        public int hashCode() {
            return hashCode;
        }
    }


    /**
     * Immutable per-mapping feature settings; every modifier returns a new instance.
     */
    private static final class MappingDetail implements Serializable {
        private final ImmutableSet<Marking> markings;
        private final List<Queueing> queueings;
        private final Policing policing;
        private final Shaping shaping;
        private final Drop drop;
        private final CompressionHeaderIp compressionHeaderIp;
        private final RandomDetect randomDetect;
        private final ImmutableList<UnknownFeature> unknownFeatures;
        private final Dbl dynamicBufferLimiting;
        private final String policymapClassFlowMonitorName;

        /**
         * Collections start empty and single-value features start null, so a new detail has no
         * feature actions.
         */
        public MappingDetail() {
            markings = CollectionUtils.emptyImmutableSet();
            policing = null;
            shaping = null;
            drop = null;
            compressionHeaderIp = null;
            randomDetect = null;
            unknownFeatures = CollectionUtils.emptyImmutableList();
            queueings = CollectionUtils.emptyImmutableList();
            dynamicBufferLimiting = null;
            policymapClassFlowMonitorName = null;
        }

        private MappingDetail(ImmutableSet<Marking> markings,
                              List<Queueing> queueings,
                              Policing policing,
                              Shaping shaping,
                              Drop drop,
                              String policymapClassFlowMonitorName,
                              CompressionHeaderIp compressionHeaderIp,
                              RandomDetect randomDetect,
                              Dbl dynamicBufferLimiting,
                              ImmutableList<UnknownFeature> unknownFeatures) {
            this.markings = markings;
            this.policing = policing;
            this.shaping = shaping;
            this.drop = drop;
            this.policymapClassFlowMonitorName = policymapClassFlowMonitorName;
            this.compressionHeaderIp = compressionHeaderIp;
            this.randomDetect = randomDetect;
            this.unknownFeatures = unknownFeatures;
            this.dynamicBufferLimiting = dynamicBufferLimiting;
            // Only the first element is checked: an empty list, or one whose first entry is null,
            // becomes the empty list, and anything else is copied into an immutable list. The list
            // itself must not be null, since size() is called on it. The modifiers in this class
            // never pass a null first entry, because addQueueing rejects null.
            if (queueings.size() == 0 || queueings.get(0) == null) {
                this.queueings = CollectionUtils.emptyImmutableList();
            } else {
                this.queueings = CollectionUtils.toImmutableList(queueings);
            }
        }

        /**
         * True if any single feature is set, including only a flow monitor name. A detail built
         * with the no-argument constructor returns false. Setting a feature back to null, or
         * emptying a collection, makes that feature stop counting.
         */
        public boolean hasFeatureActions() {
            return !markings.isEmpty() ||
                    !queueings.isEmpty() ||
                    !queueings.isEmpty() ||
                    policing != null ||
                    shaping != null ||
                    drop != null ||
                    compressionHeaderIp != null ||
                    randomDetect != null ||
                    dynamicBufferLimiting != null ||
                    !unknownFeatures.isEmpty() ||
                    policymapClassFlowMonitorName != null;
        }

        /**
         * The stored set is returned as is, with no copy made.
         */
        public Set<Marking> getMarkings() {
            return markings;
        }

        /**
         * A null marking and a marking already in the set are both rejected. Adding an existing
         * element therefore fails instead of silently leaving the set unchanged.
         */
        public MappingDetail addMarking(Marking marking) {
            if (marking == null) {
                throw new IllegalArgumentException("marking is null");
            }
            if (markings.contains(marking)) {
                throw new IllegalArgumentException("duplicate marking: " + marking);
            }
            // This local shadows the field: the new set goes only into the returned instance, and
            // this one stays unchanged.
            ImmutableSet<Marking> markings = CollectionUtils.immutableAdd(this.markings, marking);
            return new MappingDetail(markings,
                    queueings,
                    policing,
                    shaping,
                    drop,
                    policymapClassFlowMonitorName,
                    compressionHeaderIp,
                    randomDetect,
                    dynamicBufferLimiting,
                    unknownFeatures);
        }

        /**
         * A marking that is not present raises NoSuchObjectException instead of returning this
         * instance.
         */
        public MappingDetail removeMarking(Marking marking) {
            if (marking == null) {
                throw new IllegalArgumentException("marking is null");
            }
            if (!markings.contains(marking)) {
                throw new NoSuchObjectException("no such marking: " + marking);
            }
            ImmutableSet<Marking> markings = CollectionUtils.immutableRemove(this.markings, marking);
            return new MappingDetail(markings,
                    queueings,
                    policing,
                    shaping,
                    drop,
                    policymapClassFlowMonitorName,
                    compressionHeaderIp,
                    randomDetect,
                    dynamicBufferLimiting,
                    unknownFeatures);
        }

        /**
         * The stored list is returned as is; it is never null, because the constructors always
         * assign a list.
         */
        public List<Queueing> getQueueings() {
            return queueings;
        }

        /**
         * Appends to the end, so insertion order is kept. No duplicate check is made, so the same
         * queueing can appear more than once.
         */
        public MappingDetail addQueueing(Queueing queueing) {
            if (queueing == null) {
                throw new IllegalArgumentException("queueing is null");
            }
            // this.queueings is shared with the current instance, so the change is made on a
            // mutable copy. The constructor then copies that into a new immutable list.
            List<Queueing> queueings = new ArrayList<>(this.queueings);
            queueings.add(queueing);
            return new MappingDetail(markings,
                    queueings,
                    policing,
                    shaping,
                    drop,
                    policymapClassFlowMonitorName,
                    compressionHeaderIp,
                    randomDetect,
                    dynamicBufferLimiting,
                    unknownFeatures);
        }

        /**
         * If the queueing is absent, the same instance comes back unchanged rather than an
         * exception being thrown, unlike removeMarking and removeUnknownFeature.
         * ArrayList.remove(Object) drops only the first equal entry, so removing A from [A, B, A]
         * leaves [B, A].
         */
        public MappingDetail removeQueueing(Queueing queueing) {
            if (queueing == null) {
                throw new IllegalArgumentException("queueing is null");
            }
            if (!queueings.contains(queueing)) {
                return this;
            }
            List<Queueing> queueings = new ArrayList<>(this.queueings);
            queueings.remove(queueing);
            return new MappingDetail(markings,
                    queueings,
                    policing,
                    shaping,
                    drop,
                    policymapClassFlowMonitorName,
                    compressionHeaderIp,
                    randomDetect,
                    dynamicBufferLimiting,
                    unknownFeatures);
        }

        public Policing getPolicing() {
            return policing;
        }

        /**
         * Passing null clears policing, and hasFeatureActions then ignores it. The same holds for
         * the other single-value setters below.
         */
        public MappingDetail setPolicing(Policing policing) {
            return new MappingDetail(markings,
                    queueings,
                    policing,
                    shaping,
                    drop,
                    policymapClassFlowMonitorName,
                    compressionHeaderIp,
                    randomDetect,
                    dynamicBufferLimiting,
                    unknownFeatures);
        }

        public Shaping getShaping() {
            return shaping;
        }

        public MappingDetail setShaping(Shaping shaping) {
            return new MappingDetail(markings,
                    queueings,
                    policing,
                    shaping,
                    drop,
                    policymapClassFlowMonitorName,
                    compressionHeaderIp,
                    randomDetect,
                    dynamicBufferLimiting,
                    unknownFeatures);
        }

        public Drop getDrop() {
            return drop;
        }

        public MappingDetail setDrop(Drop drop) {
            return new MappingDetail(markings,
                    queueings,
                    policing,
                    shaping,
                    drop,
                    policymapClassFlowMonitorName,
                    compressionHeaderIp,
                    randomDetect,
                    dynamicBufferLimiting,
                    unknownFeatures);
        }

        public CompressionHeaderIp getCompressionHeaderIp() {
            return compressionHeaderIp;
        }

        public MappingDetail setCompressionHeaderIp(CompressionHeaderIp compressionHeaderIp) {
            return new MappingDetail(markings,
                    queueings,
                    policing,
                    shaping,
                    drop,
                    policymapClassFlowMonitorName,
                    compressionHeaderIp,
                    randomDetect,
                    dynamicBufferLimiting,
                    unknownFeatures);
        }

        public RandomDetect getRandomDetect() {
            return randomDetect;
        }

        public MappingDetail setRandomDetect(RandomDetect randomDetect) {
            return new MappingDetail(markings,
                    queueings,
                    policing,
                    shaping,
                    drop,
                    policymapClassFlowMonitorName,
                    compressionHeaderIp,
                    randomDetect,
                    dynamicBufferLimiting,
                    unknownFeatures);
        }

        public Dbl getDynamicBufferLimiting() {
            return dynamicBufferLimiting;
        }

        public MappingDetail setDynamicBufferLimiting(Dbl dynamicBufferLimiting) {
            return new MappingDetail(markings,
                    queueings,
                    policing,
                    shaping,
                    drop,
                    policymapClassFlowMonitorName,
                    compressionHeaderIp,
                    randomDetect,
                    dynamicBufferLimiting,
                    unknownFeatures);
        }

        public List<UnknownFeature> getUnknownFeatures() {
            return unknownFeatures;
        }

        /**
         * Returns a new instance whose unknown-feature list has the given feature added. The
         * current instance is left unchanged.
         */
        public MappingDetail addUnknownFeature(UnknownFeature feature) {
            return new MappingDetail(markings,
                    queueings,
                    policing,
                    shaping,
                    drop,
                    policymapClassFlowMonitorName,
                    compressionHeaderIp,
                    randomDetect,
                    dynamicBufferLimiting,
                    CollectionUtils.immutableAdd(unknownFeatures, feature));
        }

        /**
         * Checks that the feature is present before building the new instance, so a missing
         * feature fails without creating one.
         */
        public MappingDetail removeUnknownFeature(UnknownFeature feature) throws NoSuchObjectException {
            if (!unknownFeatures.contains(feature)) {
                throw new NoSuchObjectException("unknown feature does not exist: " + feature);
            }

            return new MappingDetail(markings,
                    queueings,
                    policing,
                    shaping,
                    drop,
                    policymapClassFlowMonitorName,
                    compressionHeaderIp,
                    randomDetect,
                    dynamicBufferLimiting,
                    CollectionUtils.immutableRemove(unknownFeatures, feature));
        }

        /**
         * Passing null clears the name, and hasFeatureActions then stops counting it.
         */
        public MappingDetail setPolicymapClassFlowMonitorName(String policymapClassFlowMonitorName) {
            return new MappingDetail(markings,
                    queueings,
                    policing,
                    shaping,
                    drop,
                    policymapClassFlowMonitorName,
                    compressionHeaderIp,
                    randomDetect,
                    dynamicBufferLimiting,
                    unknownFeatures);
        }

        public String getPolicymapClassFlowMonitorName() {
            return policymapClassFlowMonitorName;
        }

        @Override
        public String toString() {
            StringBuilder buf = new StringBuilder();
            buf.append("MappingDetail[")
                    .append("markings=").append(markings)
                    .append(",queueing=").append(queueings)
                    .append(",policing=").append(policing)
                    .append(",shaping=").append(shaping)
                    .append(",drop=").append(drop)
                    .append(",policymapClassFlowMonitorName=").append(policymapClassFlowMonitorName)
                    .append(",compressionHeaderIp=").append(compressionHeaderIp)
                    .append(",randomDetect=").append(randomDetect)
                    .append(",dynamicBufferLimiting=").append(dynamicBufferLimiting)
                    .append(",unknownFeatures=").append(unknownFeatures)
                    .append("]");
            return buf.toString();
        }

        /**
         * Compares all ten fields. Markings compare as a set, so order is ignored there. Queueings
         * and unknown features compare as lists, so the same entries in a different order are not
         * equal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }

            if (!(o instanceof MappingDetail)) {
                return false;
            }

            MappingDetail m = (MappingDetail) o;
            return Objects.equals(this.markings, m.markings) &&
                    Objects.equals(this.queueings, m.queueings) &&
                    Objects.equals(this.policing, m.policing) &&
                    Objects.equals(this.shaping, m.shaping) &&
                    Objects.equals(this.drop, m.drop) &&
                    Objects.equals(this.policymapClassFlowMonitorName, m.policymapClassFlowMonitorName) &&
                    Objects.equals(this.compressionHeaderIp, m.compressionHeaderIp) &&
                    Objects.equals(this.randomDetect, m.randomDetect) &&
                    Objects.equals(this.dynamicBufferLimiting, m.dynamicBufferLimiting) &&
                    Objects.equals(this.unknownFeatures, m.unknownFeatures);
        }

        /**
         * Uses the same fields as equals, so equal details hash equally. Objects.hashCode maps a
         * null feature to 0.
         */
        @Override
        public int hashCode() {
            return  Objects.hashCode(markings) ^
                    Objects.hashCode(queueings) ^
                    Objects.hashCode(policing) ^
                    Objects.hashCode(shaping) ^
                    Objects.hashCode(drop) ^
                    Objects.hashCode(policymapClassFlowMonitorName) ^
                    Objects.hashCode(compressionHeaderIp) ^
                    Objects.hashCode(randomDetect) ^
                    Objects.hashCode(dynamicBufferLimiting) ^
                    Objects.hashCode(unknownFeatures);

        }
    }
}
