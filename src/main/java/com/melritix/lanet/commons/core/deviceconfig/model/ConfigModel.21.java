package com.melritix.lanet.commons.core.deviceconfig.model;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Acl;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AclCommand;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Cef;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DeviceCapabilities;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FlowCache;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FlowExporter;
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
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MlsQosTrust;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.NbarProtocol;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.NetflowMLS;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ObjectGroup;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PppMultilink;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RmonAlarm;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RmonEvent;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapSet;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.SnmpServerIfIndex;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.SwitchportConfig;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.TimeRangeDefinition;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Vrf;
import com.melritix.lanet.commons.domain.device.IosVersion;

import java.io.Serializable;
import java.util.Objects;

/**
 * Serializable value holding one device's configuration sections, mostly as immutable collections.
 * Two models are equal when every compared section matches, and nulls are treated as equal to
 * nulls.
 */
public class ConfigModel implements Serializable {

    private final DeviceCapabilities deviceCapabilities;
    private final Cef cef;

    private final SnmpServerIfIndex snmpServerIfIndex;
    private final IosVersion iosVersion;

    private final String trapSource;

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
    private final ImmutableMap<InterfaceServicePort, String> serviceAclMap;
    private final ImmutableList<ImmutablePair<Ipv4Address, Integer>> netFlowExportDestinations;
    private final ImmutableList<String> netFlowIngressInterfaces;
    private final ImmutableList<String> netFlowEgressInterfaces;
    private final ImmutableList<String> netFlowRouteCacheFlowInterfaces;
    /**
     * Boxed, so it may be null. Objects.equals and Objects.hashCode below handle that: null equals
     * null and hashes to 0.
     */
    private final Integer netFlowExportVersion;
    private final IpFlowTopTalkers ipFlowTopTalkers;
    private final ImmutableList<FlowTopTalkersMatch> flowTopTalkersMatches;
    private final String netflowExportSourceInterface;
    private final FlowCache flowCache;
    private final NetflowMLS netflowMls;
    private final ImmutableMap<String, FlowExporter> flowExportersMap;
    private final ImmutableMap<String, FlowRecordConfig> flowRecordConfigsMap;

    private final IwanDomainEntity iwanDomainEntity;
    private final ImmutableMap<ImmutablePair<String, Integer>, ImmutableSet<RouteMapMatch>> routeMapMatchMap;
    private final ImmutableMap<ImmutablePair<String, Integer>, ImmutableSet<RouteMapSet>> routeMapSetMap;
    private final ImmutableMap<String, String> routeMapInstanceMap;
    private final ImmutableMap<String, Vrf> vrfMap;
    private final ImmutableMap<String, String> vrfAssociationMap;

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
     * Adds no state; hashing and equality are those of Id. The separate type keeps class ids apart
     * from other id kinds at compile time.
     */
    private static class ClassId extends Id {
    }

    /**
     * Adds no state; hashing and equality are those of Id.
     */
    private static class PolicyId extends Id {

    }

    /**
     * Adds no state; hashing and equality are those of Id.
     */
    private static class RouteMapEntryId extends Id {

    }
}
