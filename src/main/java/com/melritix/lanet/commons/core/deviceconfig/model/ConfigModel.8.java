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
 * Immutable snapshot of one device's parsed configuration. Every field is final and every
 * collection is an Immutable* type, so a change means building a new instance through one of the
 * replace methods; this instance is never altered. No serialVersionUID is declared, so Java
 * derives the stream id from the class shape. Adding, removing or renaming members therefore makes
 * instances serialized earlier unreadable.
 */
public class ConfigModel implements Serializable {

  /**
   * Every non-transient field is written out with the instance. Any field type added here must be
   * Serializable, or writing fails at runtime with NotSerializableException.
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
   * classNameIdMap and classIdNameMap have inverse key and value types, as do policyNameIdMap and
   * policyIdNameMap. No replace method touches either pair, so they only change through the full
   * constructor.
   */
  private final ImmutableMap<String, ClassId> classNameIdMap;
  private final ImmutableMap<ClassId, String> classIdNameMap;
  private final ImmutableMap<ClassId, com.melritix.lanet.commons.core.deviceconfig.model.entity.Class> classMap;
  private final ImmutableMap<String, PolicyId> policyNameIdMap;
  private final ImmutableMap<PolicyId, String> policyIdNameMap;
  private final ImmutableMap<PolicyId, Policy> policyMap;
  private final ImmutableMap<InterfaceServicePort, String> serviceAclMap;
  private final ImmutableMap<ServicePort, PolicyId> servicePolicyMap;
  private final ImmutableMap<ImmutablePair<PolicyId, ClassId>, MappingDetail> mappingMap;
  private final ImmutableMap<PolicyId, ImmutableList<ClassId>> policyToClassListMap;
  private final ImmutableSet<ImmutableTriple<PolicyId, ClassId, PolicyId>> nestingSet;
  private final ImmutableMap<ClassId, ImmutableList<MatchStatement>> matchStatementMap;
  private final ImmutableList<ImmutablePair<Ipv4Address, Integer>> netFlowExportDestinations;
  private final ImmutableList<String> netFlowIngressInterfaces;
  private final ImmutableList<String> netFlowEgressInterfaces;
  private final ImmutableList<String> netFlowRouteCacheFlowInterfaces;
  /**
   * This is a boxed Integer, so unlike the boolean flags it can hold null.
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
   * routeMapEntryIdNameMap and routeMapEntryNameIdMap have inverse key and value types.
   * replaceRouteMapEntryMap swaps both together with routeMapEntryMap, so all three come from a
   * single call.
   */
  private final ImmutableMap<RouteMapEntryId, ImmutablePair<String, Integer>> routeMapEntryIdNameMap;
  private final ImmutableMap<ImmutablePair<String, Integer>, RouteMapEntryId> routeMapEntryNameIdMap;
  private final ImmutableMap<RouteMapEntryId, RouteMapEntry> routeMapEntryMap;
  /**
   * The match and set maps are keyed by the same (String, Integer) pair as routeMapEntryNameIdMap,
   * not by RouteMapEntryId. Starting from an id, a lookup first has to go through
   * routeMapEntryIdNameMap.
   */
  private final ImmutableMap<ImmutablePair<String, Integer>, ImmutableSet<RouteMapMatch>> routeMapMatchMap;
  private final ImmutableMap<ImmutablePair<String, Integer>, ImmutableSet<RouteMapSet>> routeMapSetMap;
  private final ImmutableMap<String, String> routeMapInstanceMap;
  private final ImmutableMap<String, Vrf> vrfMap;
  private final ImmutableMap<String, String> vrfAssociationMap;

  /**
   * As a private nested class, it can only be instantiated by code inside ConfigModel.
   */
  private static class RouteMapEntryId extends Id {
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
}
