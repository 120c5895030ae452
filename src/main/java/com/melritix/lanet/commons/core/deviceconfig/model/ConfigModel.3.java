package com.melritix.lanet.commons.core.deviceconfig.model;

import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.ImmutableTriple;
import com.melritix.commons.util.ValidationUtils;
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
 * Immutable snapshot of one device configuration. Every field is final, so a change is made by
 * building a new model through a replace method, and the existing instance stays as it was. No
 * serialVersionUID is declared, so the JVM derives one from the class shape. Adding, removing or
 * retyping a field or method changes that value and stops models serialized before the change from
 * being read back. Every field type must also be serializable, or writing a model fails with
 * NotSerializableException.
 */
@SuppressWarnings("serial")
public class ConfigModel implements Serializable {
    
    /** Devices capabilities entity */
    private final DeviceCapabilities deviceCapabilities;
    /** CEF current value */
    private final Cef cef;
    /** mls qos information */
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
    
    /**
     * Kept as its own map beside aclMap. replaceAclMap and replaceAclCommandsMap each change only
     * one of the two.
     */
    private final ImmutableMap<String, ImmutableList<AclCommand>> aclCommandsMap;
    
    private final ImmutableMap<String, ObjectGroup> objectGroupMap;
    /**
     * Alarms and events are kept in separate integer-keyed maps, so an alarm entry and an event
     * entry can share a key without colliding.
     */
    private final ImmutableMap<Integer, RmonAlarm> rmonAlarmMap;
    
    private final ImmutableMap<Integer, RmonEvent> rmonEventMap;
    
    private final ImmutableMap<String, FrameRelayMapClass> frameRelayMapClassMap;
    
    private final ImmutableMap<String, Interface> interfaceMap;
    
    /**
     * Held as a set, so two equal relations are kept only once.
     */
    private final ImmutableSet<InterfaceRelation> interfaceRelationSet;
    
    private final ImmutableList<String> nbarInterfaces;
    
    private final ImmutableMap<String, PppMultilink> pppMultilinkMap;
    
    private final ImmutableMap<String, MlsQosTrust> mlsQosTrustMap;
    
    private final ImmutableMap<String, FrameRelay> frameRelayMap;
    
    /** List of nhrp group names mapped to interface names <GROUP_NAME, INTERFACE_NAME> */
    private final ImmutableMap<String, ImmutableList<String>> nhrpInterfaceGroups;
    
    private final ImmutableMap<String, ImmutableList<String>> perPortVlanRanges;
    private final ImmutableMap<String, SwitchportConfig> switchportMap;
    
    //qos config
    /** Name to ID map for classes */
    private final ImmutableMap<String, ClassId> classNameIdMap;
    /** ID to name map for classes */
    private final ImmutableMap<ClassId, String> classIdNameMap;
    /** Class map */
    private final ImmutableMap<ClassId, com.melritix.lanet.commons.core.deviceconfig.model.entity.Class> classMap;
    
    /** Name to ID map for policies */
    private final ImmutableMap<String, PolicyId> policyNameIdMap;
    /** ID to name map for policies */
    private final ImmutableMap<PolicyId, String> policyIdNameMap;
    /** Policy map */
    private final ImmutableMap<PolicyId, Policy> policyMap;
    
    /** Access groups associated to service ports */
    @SuppressWarnings("unused")
    private final ImmutableMap<InterfaceServicePort, String> serviceAclMap;
    
    /** Service policy map */
    @SuppressWarnings("unused")
    private final ImmutableMap<ServicePort, PolicyId> servicePolicyMap;
    
    /** Class/policy relations */
    private final ImmutableMap<ImmutablePair<PolicyId, ClassId>, MappingDetail> mappingMap;
    
    /** List of class in policy ordered by detection */
    private final ImmutableMap<PolicyId, ImmutableList<ClassId>> policyToClassListMap;
    
    /** Parent policy/class/children policy relations */
    private final ImmutableSet<ImmutableTriple<PolicyId, ClassId, PolicyId>> nestingSet;
    
    /** Match statements for classes in ordered list */
    private final ImmutableMap<ClassId, ImmutableList<MatchStatement>> matchStatementMap;
    
    //netflow port config
    /** netflow destination for exporting records */
    private final ImmutableList<ImmutablePair<Ipv4Address, Integer>> netFlowExportDestinations;
    /** Ingress interfaces with netflow enable */
    @SuppressWarnings("unused")
    private final ImmutableList<String> netFlowIngressInterfaces;
    /** Egress interfaces with netflow enable */
    @SuppressWarnings("unused")
    private final ImmutableList<String> netFlowEgressInterfaces;
    /** Interface for exporting traffick to route cache flow */
    @SuppressWarnings("unused")
    private final ImmutableList<String> netFlowRouteCacheFlowInterfaces;
    /** netflow version info */
    @SuppressWarnings("unused")
    private final Integer netFlowExportVersion;
    
    /** ip flow top talkers config */
    private final IpFlowTopTalkers ipFlowTopTalkers;
    /** flow top talkers match list */
    private final ImmutableList<FlowTopTalkersMatch> flowTopTalkersMatches;
    /** the name of the interface from which the router picks the IP source address as the netflow src */
    private final String netflowExportSourceInterface;
    
    /** flow cache entry include  match masks , entries and timeout set */
    private final FlowCache flowCache;
    
    /** netflow mls info */
    private final NetflowMLS netflowMls;
    
    private final boolean isMediatraceResponder;
    private final MediatraceInitiator mediatraceInitiator;
    
    //performance monitoring config 2.0
    private final ImmutableMap<String, FlowExporter> flowExportersMap;
    private final ImmutableMap<String, FlowRecordConfig> flowRecordConfigsMap;
    private final ImmutableMap<String, FlowMonitor> flowMonitorsMap;
    
    private final IwanDomainEntity iwanDomainEntity;
    
    //routeMap
    // RouteMap ID to RouteMap Name and Seq map
    private final ImmutableMap<RouteMapEntryId, ImmutablePair<String, Integer>> routeMapEntryIdNameMap;
    // RouteMap Name and Seq to RouteMapID map
    private final ImmutableMap<ImmutablePair<String, Integer>, RouteMapEntryId> routeMapEntryNameIdMap;
    // RouteMapEntry map
    private final ImmutableMap<RouteMapEntryId, RouteMapEntry> routeMapEntryMap;
    // RouteMap Match map
    private final ImmutableMap<ImmutablePair<String, Integer>, ImmutableSet<RouteMapMatch>> routeMapMatchMap;
    // RouteMap Set map
    private final ImmutableMap<ImmutablePair<String, Integer>, ImmutableSet<RouteMapSet>> routeMapSetMap;
    // RouteMap type and instance map <Instance/interface name, route map name>
    private final ImmutableMap<String, String> routeMapInstanceMap;
    
    
    //VRF
    // VRF name to VRF information map
    private final ImmutableMap<String, Vrf> vrfMap;
    // VRF association map <Instance/interface name, VRF name>
    private final ImmutableMap<String, String> vrfAssociationMap;
    
    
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
    
}
