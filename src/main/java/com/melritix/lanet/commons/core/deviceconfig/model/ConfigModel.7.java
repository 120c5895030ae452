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

/*
 * Immutable device configuration model. The private replace helpers build a
 * copy of the model with one component replaced.
 */
public class ConfigModel implements Serializable {
    /**
     * Every field is final and set only through the constructor, so any change means building a
     * new model. The replace helpers below do that and leave this instance untouched. Because the
     * class is Serializable, writing a model throws NotSerializableException if any field holds a
     * value that is not serializable.
     */
    private final DeviceCapabilities deviceCapabilities;
    private final Cef cef;
    private final MlsQos mlsQos;
    private final SnmpServerIfIndex snmpServerIfIndex;
    private final IosVersion iosVersion;
    private final String trapSource;
    /**
     * Primitive boolean, so a copy always carries a value; false cannot be told apart from "not
     * set".
     */
    private final boolean isIpClassless;
    private final ImmutableMap<String, NbarProtocol> nbarProtocolMap;
    private final ImmutableMap<String, Acl> aclMap;
    private final ImmutableMap<String, IpSla> ipSlaMap;
    private final ImmutableMap<String, IpSlaScheduleEntity> ipSlaScheduleMap;
    private final ImmutableMap<String, IpSlaGroupSchedule> ipSlaGroupMap;
    private final boolean isIpSlaResponder;
    private final ImmutableMap<String, TimeRangeDefinition> timeRangeDefinitionMap;
    /**
     * Each key holds an ordered list of commands rather than a single value.
     */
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
     * Keyed by name, the opposite direction to classIdNameMap. Every replace helper passes both
     * through unchanged, so lookups in either direction come from the same model.
     */
    private final ImmutableMap<String, ClassId> classNameIdMap;
    private final ImmutableMap<ClassId, String> classIdNameMap;
    private final ImmutableMap<ClassId, com.melritix.lanet.commons.core.deviceconfig.model.entity.Class> classMap;
    /**
     * Keyed by name, the opposite direction to policyIdNameMap. Both are passed through unchanged
     * together in every replace helper.
     */
    private final ImmutableMap<String, PolicyId> policyNameIdMap;
    private final ImmutableMap<PolicyId, String> policyIdNameMap;
    private final ImmutableMap<PolicyId, Policy> policyMap;
    private final ImmutableMap<InterfaceServicePort, String> serviceAclMap;
    private final ImmutableMap<ServicePort, PolicyId> servicePolicyMap;
    /**
     * Keyed by a (PolicyId, ClassId) pair, so one class used under two policies has two separate
     * entries.
     */
    private final ImmutableMap<ImmutablePair<PolicyId, ClassId>, MappingDetail> mappingMap;
    private final ImmutableMap<PolicyId, ImmutableList<ClassId>> policyToClassListMap;
    /**
     * Each entry is a (PolicyId, ClassId, PolicyId) triple. This shape lets one class inside a
     * policy point to a second policy.
     */
    private final ImmutableSet<ImmutableTriple<PolicyId, ClassId, PolicyId>> nestingSet;
    private final ImmutableMap<ClassId, ImmutableList<MatchStatement>> matchStatementMap;
    /**
     * Each destination pairs an Ipv4Address with an Integer. The list keeps its order.
     */
    private final ImmutableList<ImmutablePair<Ipv4Address, Integer>> netFlowExportDestinations;
    private final ImmutableList<String> netFlowIngressInterfaces;
    private final ImmutableList<String> netFlowEgressInterfaces;
    private final ImmutableList<String> netFlowRouteCacheFlowInterfaces;
    /**
     * Boxed Integer, unlike the primitive flags, so it can hold null. Unboxing it into an int
     * without a check throws NullPointerException.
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
     * Maps an entry id to a (String, Integer) pair. routeMapEntryNameIdMap on the next line holds
     * the reverse direction.
     */
    private final ImmutableMap<RouteMapEntryId, ImmutablePair<String, Integer>> routeMapEntryIdNameMap;
    private final ImmutableMap<ImmutablePair<String, Integer>, RouteMapEntryId> routeMapEntryNameIdMap;
    private final ImmutableMap<RouteMapEntryId, RouteMapEntry> routeMapEntryMap;
    /**
     * Keyed by the same (String, Integer) pair that routeMapEntryNameIdMap uses as its key, not by
     * RouteMapEntryId, so a lookup here needs the pair rather than the id.
     */
    private final ImmutableMap<ImmutablePair<String, Integer>, ImmutableSet<RouteMapMatch>> routeMapMatchMap;
    private final ImmutableMap<ImmutablePair<String, Integer>, ImmutableSet<RouteMapSet>> routeMapSetMap;
    private final ImmutableMap<String, String> routeMapInstanceMap;
    private final ImmutableMap<String, Vrf> vrfMap;
    private final ImmutableMap<String, String> vrfAssociationMap;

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
}
