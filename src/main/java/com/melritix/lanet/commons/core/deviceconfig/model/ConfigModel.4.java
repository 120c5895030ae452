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
 * Immutable model of a device configuration. Every field is final and every collection is an
 * immutable type, so a change means building a new instance, which the replace methods do. The
 * class is Serializable and no field is transient, so every field type must be serializable too,
 * or writing an instance fails at run time with NotSerializableException.
 */
public class ConfigModel implements Serializable {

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

    /**
     * Keyed by Integer, unlike most maps here, which use String names.
     */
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
     * Keyed the opposite way to classIdNameMap. Code that builds or replaces one of these maps
     * should keep the other consistent with it, since nothing in this class checks that.
     */
    private final ImmutableMap<String, ClassId> classNameIdMap;

    /**
     * Reverse direction of classNameIdMap. Both must be replaced together through the constructor,
     * because the replace methods here never touch either.
     */
    private final ImmutableMap<ClassId, String> classIdNameMap;

    /**
     * Written fully qualified because the entity type is named Class, which would otherwise clash
     * with java.lang.Class. That class is visible in every file without an import.
     */
    private final ImmutableMap<ClassId, com.melritix.lanet.commons.core.deviceconfig.model.entity.Class> classMap;

    /**
     * Paired with policyIdNameMap in the opposite direction, like the class name and id maps.
     */
    private final ImmutableMap<String, PolicyId> policyNameIdMap;

    private final ImmutableMap<PolicyId, String> policyIdNameMap;

    private final ImmutableMap<PolicyId, Policy> policyMap;

    private final ImmutableMap<InterfaceServicePort, String> serviceAclMap;

    private final ImmutableMap<ServicePort, PolicyId> servicePolicyMap;

    /**
     * Keyed by a policy id and class id together, so the same ClassId can carry a different
     * MappingDetail under each PolicyId.
     */
    private final ImmutableMap<ImmutablePair<PolicyId, ClassId>, ConfigModel.MappingDetail> mappingMap;

    private final ImmutableMap<PolicyId, ImmutableList<ClassId>> policyToClassListMap;

    /**
     * Each triple holds a PolicyId, a ClassId and a second PolicyId. The two PolicyId positions
     * share a type, so the compiler will not catch them being swapped.
     */
    private final ImmutableSet<ImmutableTriple<PolicyId, ClassId, PolicyId>> nestingSet;

    private final ImmutableMap<ClassId, ImmutableList<MatchStatement>> matchStatementMap;

    /**
     * Each pair holds an Ipv4Address and an Integer.
     */
    private final ImmutableList<ImmutablePair<Ipv4Address, Integer>> netFlowExportDestinations;

    private final ImmutableList<String> netFlowIngressInterfaces;

    private final ImmutableList<String> netFlowEgressInterfaces;

    private final ImmutableList<String> netFlowRouteCacheFlowInterfaces;

    /**
     * A boxed Integer, unlike the primitive boolean fields, so it can hold null. Unboxing it into
     * an int then throws NullPointerException.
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
     * Inverse of routeMapEntryNameIdMap. The String/Integer pair on the value side is the same key
     * shape used by routeMapMatchMap and routeMapSetMap.
     */
    private final ImmutableMap<RouteMapEntryId, ImmutablePair<String, Integer>> routeMapEntryIdNameMap;

    private final ImmutableMap<ImmutablePair<String, Integer>, RouteMapEntryId> routeMapEntryNameIdMap;

    private final ImmutableMap<RouteMapEntryId, RouteMapEntry> routeMapEntryMap;

    /**
     * Uses the same String/Integer pair as routeMapEntryNameIdMap rather than a RouteMapEntryId. A
     * lookup here therefore goes through that pair, not through the id.
     */
    private final ImmutableMap<ImmutablePair<String, Integer>, ImmutableSet<RouteMapMatch>> routeMapMatchMap;

    private final ImmutableMap<ImmutablePair<String, Integer>, ImmutableSet<RouteMapSet>> routeMapSetMap;

    private final ImmutableMap<String, String> routeMapInstanceMap;

    private final ImmutableMap<String, Vrf> vrfMap;

    private final ImmutableMap<String, String> vrfAssociationMap;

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
}
