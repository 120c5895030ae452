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
 * Holds one device's configuration in final fields. Every change goes through a private replace
 * method that builds a new instance and leaves this one untouched. Because the class is
 * Serializable, every non-null value stored in these fields must itself be serializable, or
 * writing the object fails with NotSerializableException.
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
     * Classes are reached through ClassId. classNameIdMap and classIdNameMap are meant to be exact
     * inverses of each other. classMap, mappingMap, policyToClassListMap, nestingSet and
     * matchStatementMap all key on the same ids. Nothing in this class checks that these agree.
     */
    private final ImmutableMap<String, ClassId> classNameIdMap;
    private final ImmutableMap<ClassId, String> classIdNameMap;
    private final ImmutableMap<ClassId, com.melritix.lanet.commons.core.deviceconfig.model.entity.Class> classMap;
    /**
     * Policies use the same pairing: policyNameIdMap and policyIdNameMap must stay inverse.
     * policyMap, the servicePolicyMap values, mappingMap, policyToClassListMap and nestingSet all
     * refer to the same PolicyId values.
     */
    private final ImmutableMap<String, PolicyId> policyNameIdMap;
    private final ImmutableMap<PolicyId, String> policyIdNameMap;
    private final ImmutableMap<PolicyId, Policy> policyMap;
    private final ImmutableMap<InterfaceServicePort, String> serviceAclMap;
    private final ImmutableMap<ServicePort, PolicyId> servicePolicyMap;
    /**
     * Keyed by a policy and class pair, so an entry resolves only while both ids are still present
     * in policyMap and classMap.
     */
    private final ImmutableMap<ImmutablePair<PolicyId, ClassId>, MappingDetail> mappingMap;
    private final ImmutableMap<PolicyId, ImmutableList<ClassId>> policyToClassListMap;
    /**
     * The first and third elements of each triple share a type, so the compiler cannot catch them
     * being swapped. Whatever builds the set and whatever reads it must agree on which PolicyId
     * goes in which position.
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
     * Route map entries use the same two-way scheme as classes and policies, with an
     * ImmutablePair<String, Integer> as the external key. The match and set maps below key on that
     * pair rather than on RouteMapEntryId. Both directions therefore have to agree for an entry
     * and its clauses to line up.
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
     * Empty subclass kept as its own type so that a class id cannot be passed where a PolicyId is
     * expected, for example in the ImmutablePair keys of mappingMap. Because it is private, only
     * ConfigModel can create it or name it.
     */
    private static class ClassId extends Id {
    }

    /**
     * Kept separate from ClassId for the same reason. In nestingSet it fills both the first and
     * the third position of each triple.
     */
    private static class PolicyId extends Id {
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

}
