package com.melritix.lanet.commons.core.deviceconfig.model;

import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableSet;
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
 * Contains config data
 */
public class ConfigModel implements Serializable {

  /**
   * Every field is final and is assigned once per instance. A change is made by building a new
   * ConfigModel through one of the replace methods below. Because the class is Serializable, every
   * non-null field must also be serializable for default Java serialization. A field of any other
   * type makes writing the object fail with NotSerializableException.
   */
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
   * These are separate lookups in opposite directions between a class name and its ClassId.
   * Nothing here ties them together. Code that builds a model must give both maps matching
   * entries, or else a lookup by name and a lookup by id can reach different classes.
   */
  private final ImmutableMap<String, ClassId> classNameIdMap;
  private final ImmutableMap<ClassId, String> classIdNameMap;
  /**
   * The entity's simple name is Class, so it is fully qualified here. Importing it would clash
   * with java.lang.Class, which every Java file sees implicitly.
   */
  private final ImmutableMap<ClassId, com.melritix.lanet.commons.core.deviceconfig.model.entity.Class> classMap;
  /**
   * These are the policy counterpart of the class name and id lookups. The same rule applies: both
   * directions must hold matching entries, and policyMap is keyed by the same PolicyId values.
   */
  private final ImmutableMap<String, PolicyId> policyNameIdMap;
  private final ImmutableMap<PolicyId, String> policyIdNameMap;
  private final ImmutableMap<PolicyId, Policy> policyMap;
  private final ImmutableMap<InterfaceServicePort, String> serviceAclMap;
  private final ImmutableMap<ServicePort, PolicyId> servicePolicyMap;
  /**
   * The key pairs a policy with one of its classes. The same ClassId used under two policies
   * therefore gives two separate entries, each with its own MappingDetail.
   */
  private final ImmutableMap<ImmutablePair<PolicyId, ClassId>, MappingDetail> mappingMap;
  private final ImmutableMap<PolicyId, ImmutableList<ClassId>> policyToClassListMap;
  /**
   * Each triple is ordered PolicyId, ClassId, PolicyId. Both ends have the same type, so putting
   * them in the wrong order compiles without complaint.
   */
  private final ImmutableSet<ImmutableTriple<PolicyId, ClassId, PolicyId>> nestingSet;
  private final ImmutableMap<ClassId, ImmutableList<MatchStatement>> matchStatementMap;
  private final ImmutableList<ImmutablePair<Ipv4Address, Integer>> netFlowExportDestinations;
  private final ImmutableList<String> netFlowIngressInterfaces;
  private final ImmutableList<String> netFlowEgressInterfaces;
  private final ImmutableList<String> netFlowRouteCacheFlowInterfaces;
  /**
   * This field is boxed, so unlike the boolean fields it can be null. Code that reads it must
   * check for null before unboxing, or it will throw a NullPointerException.
   */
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
   * This map and the next are lookups in opposite directions between a RouteMapEntryId and a
   * (String, Integer) pair. They must hold matching entries to stay in step.
   */
  private final ImmutableMap<RouteMapEntryId, ImmutablePair<String, Integer>> routeMapEntryIdNameMap;
  private final ImmutableMap<ImmutablePair<String, Integer>, RouteMapEntryId> routeMapEntryNameIdMap;
  private final ImmutableMap<RouteMapEntryId, RouteMapEntry> routeMapEntryMap;
  /**
   * The match and set maps are keyed by the (String, Integer) pair, not by RouteMapEntryId. To
   * reach the matches or sets from an entry id, first go through routeMapEntryIdNameMap.
   */
  private final ImmutableMap<ImmutablePair<String, Integer>, ImmutableSet<RouteMapMatch>> routeMapMatchMap;
  private final ImmutableMap<ImmutablePair<String, Integer>, ImmutableSet<RouteMapSet>> routeMapSetMap;

  private final ImmutableMap<String, String> routeMapInstanceMap;
  private final ImmutableMap<String, Vrf> vrfMap;
  private final ImmutableMap<String, String> vrfAssociationMap;

  /**
   * This class is empty and adds nothing beyond its own type. Keeping PolicyId apart from ClassId
   * lets the compiler reject a class key passed where a policy key is expected in the maps above.
   */
  private static class PolicyId extends Id {

  }

  /**
   * ClassId is the counterpart of PolicyId. A map keyed by ClassId will not accept a PolicyId,
   * even though both share the same parent.
   */
  private static class ClassId extends Id {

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

}
