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
 * Immutable snapshot of one device configuration. Every field is final, so a change never alters
 * an instance; the replace methods return a new model instead. Because the class is Serializable,
 * each field's runtime value must itself be Serializable or writing the model fails with
 * NotSerializableException.
 */
public class ConfigModel implements Serializable {

    private final DeviceCapabilities deviceCapabilities;

    private final Cef cef;

    private final MlsQos mlsQos;

    private final SnmpServerIfIndex snmpServerIfIndex;

    private final IosVersion iosVersion;

    private final String trapSource;

    /**
     * This is a primitive boolean, so unlike the object fields it can never be null, and a
     * replacement must supply an explicit true or false.
     */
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

    /**
     * nhrpInterfaceGroups and perPortVlanRanges share the type ImmutableMap<String,
     * ImmutableList<String>>. Passing one in the other's argument slot compiles without error.
     */
    private final ImmutableMap<String, ImmutableList<String>> nhrpInterfaceGroups;

    private final ImmutableMap<String, ImmutableList<String>> perPortVlanRanges;

    private final ImmutableMap<String, SwitchportConfig> switchportMap;

    /**
     * Class names and ClassIds are stored in both directions as separate maps, and classMap and
     * matchStatementMap are keyed by ClassId. A class added or renamed has to be reflected in all
     * of these maps.
     */
    private final ImmutableMap<String, ClassId> classNameIdMap;

    private final ImmutableMap<ClassId, String> classIdNameMap;

    private final ImmutableMap<ClassId, com.melritix.lanet.commons.core.deviceconfig.model.entity.Class> classMap;

    /**
     * Policy names and PolicyIds are likewise kept in two separate maps. policyMap,
     * servicePolicyMap values and the keys of policyToClassListMap all refer to PolicyId, so they
     * depend on these maps agreeing.
     */
    private final ImmutableMap<String, PolicyId> policyNameIdMap;

    private final ImmutableMap<PolicyId, String> policyIdNameMap;

    private final ImmutableMap<PolicyId, Policy> policyMap;

    private final ImmutableMap<InterfaceServicePort, String> serviceAclMap;

    private final ImmutableMap<ServicePort, PolicyId> servicePolicyMap;

    /**
     * The key is an ordered (PolicyId, ClassId) pair, so the same ClassId under two policies gives
     * two separate entries.
     */
    private final ImmutableMap<ImmutablePair<PolicyId, ClassId>, MappingDetail> mappingMap;

    private final ImmutableMap<PolicyId, ImmutableList<ClassId>> policyToClassListMap;

    /**
     * The first and third components are both PolicyId, so the compiler cannot catch the two being
     * swapped when a triple is built.
     */
    private final ImmutableSet<ImmutableTriple<PolicyId, ClassId, PolicyId>> nestingSet;

    private final ImmutableMap<ClassId, ImmutableList<MatchStatement>> matchStatementMap;

    private final ImmutableList<ImmutablePair<Ipv4Address, Integer>> netFlowExportDestinations;

    /**
     * nbarInterfaces and the three NetFlow interface lists are all ImmutableList<String>, so the
     * compiler accepts them in any order. A transposed argument in a replace method or constructor
     * call is not caught at compile time.
     */
    private final ImmutableList<String> netFlowIngressInterfaces;

    private final ImmutableList<String> netFlowEgressInterfaces;

    private final ImmutableList<String> netFlowRouteCacheFlowInterfaces;

    /**
     * This is a boxed Integer rather than an int, so it can hold null. Code that unboxes it has to
     * allow for that case.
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

    // Flexible NetFlow flow-record definitions
    private final ImmutableMap<String, FlowRecordConfig> flowRecordConfigsMap;

    // Flexible NetFlow flow-monitor definitions
    private final ImmutableMap<String, FlowMonitor> flowMonitorsMap;

    private final IwanDomainEntity iwanDomainEntity;

    /**
     * routeMapEntryIdNameMap and routeMapEntryNameIdMap hold the two directions of one lookup as
     * separate fields. A change to one needs a matching change to the other.
     */
    private final ImmutableMap<RouteMapEntryId, ImmutablePair<String, Integer>> routeMapEntryIdNameMap;

    private final ImmutableMap<ImmutablePair<String, Integer>, RouteMapEntryId> routeMapEntryNameIdMap;

    private final ImmutableMap<RouteMapEntryId, RouteMapEntry> routeMapEntryMap;

    /**
     * These maps are keyed by the same (String, Integer) pair type as routeMapEntryNameIdMap, not
     * by RouteMapEntryId. Starting from an id, first translate it through routeMapEntryIdNameMap
     * before looking up matches or sets.
     */
    private final ImmutableMap<ImmutablePair<String, Integer>, ImmutableSet<RouteMapMatch>> routeMapMatchMap;

    private final ImmutableMap<ImmutablePair<String, Integer>, ImmutableSet<RouteMapSet>> routeMapSetMap;

    /**
     * routeMapInstanceMap and vrfAssociationMap are both ImmutableMap<String, String>. An
     * argument-order mistake between them compiles without error.
     */
    private final ImmutableMap<String, String> routeMapInstanceMap;

    private final ImmutableMap<String, Vrf> vrfMap;

    private final ImmutableMap<String, String> vrfAssociationMap;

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
}
