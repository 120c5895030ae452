package com.melritix.lanet.commons.core.deviceconfig.model;

import com.google.common.collect.Sets;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Acl;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AclCommand;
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
import com.melritix.lanet.commons.core.deviceconfig.model.entity.SwitchportConfig;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.TimeRangeDefinition;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Vrf;
import com.melritix.lanet.commons.domain.device.IosVersion;

import java.io.Serializable;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * The ConfigModel class represents the supported information about a Cisco IOS configuration.
 * <p>
 * The collections it holds ({@code Map}s, {@code List}s, etc.) are immutable.
 */
public class ConfigModel implements Serializable {

    /**
     * Every field type must itself be serializable, or serializing an instance fails at runtime.
     * Each field is also checked in diff, so a new field needs its own check there to show up in
     * the report.
     */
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

}
