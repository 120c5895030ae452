package com.melritix.lanet.commons.core.deviceconfig.model;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.ImmutableTriple;
import com.melritix.commons.ex.NoSuchObjectException;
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
import java.util.List;
import java.util.Objects;

/**
 * Immutable model of a device configuration. Every setter, add and remove returns a new
 * ConfigModel, or this when nothing changes, and never alters the receiver.
 */
public class ConfigModel implements Serializable {

    /**
     * Empty subclasses of Id give policies, classes and route map entries separate key types. The
     * compiler then rejects a ClassId where a PolicyId is expected in the maps below.
     */
    private static class PolicyId extends Id {
    }

    private static class ClassId extends Id {
    }

    private static class RouteMapEntryId extends Id {
    }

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

    private final ImmutableMap<String,ImmutableList<AclCommand>> aclCommandsMap;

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
     * Each name-to-id map has a reverse map keyed by id. An entry added or removed on one side
     * needs the matching change on the other, or a name resolves to an id that has no name back.
     */
    private final ImmutableMap<String, ClassId> classNameIdMap;

    private final ImmutableMap<ClassId, String> classIdNameMap;

    private final ImmutableMap<ClassId, com.melritix.lanet.commons.core.deviceconfig.model.entity.Class> classMap;

    private final ImmutableMap<String, PolicyId> policyNameIdMap;

    private final ImmutableMap<PolicyId, String> policyIdNameMap;

    private final ImmutableMap<PolicyId, Policy> policyMap;

    private final ImmutableMap<InterfaceServicePort, String> serviceAclMap;

    private final ImmutableMap<ServicePort, PolicyId> servicePolicyMap;

    /**
     * Keyed by the (policy, class) pair, so there is one MappingDetail per class within a given
     * policy.
     */
    private final ImmutableMap<ImmutablePair<PolicyId, ClassId>, MappingDetail> mappingMap;

    private final ImmutableMap<PolicyId, ImmutableList<ClassId>> policyToClassListMap;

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

    private final ImmutableMap<RouteMapEntryId, ImmutablePair<String, Integer>> routeMapEntryIdNameMap;

    private final ImmutableMap<ImmutablePair<String, Integer>, RouteMapEntryId> routeMapEntryNameIdMap;

    private final ImmutableMap<RouteMapEntryId, RouteMapEntry> routeMapEntryMap;

    /**
     * Route map matches and sets are keyed by the raw name/number pair, not by RouteMapEntryId, so
     * reading them needs no id lookup.
     */
    private final ImmutableMap<ImmutablePair<String, Integer>, ImmutableSet<RouteMapMatch>> routeMapMatchMap;

    private final ImmutableMap<ImmutablePair<String, Integer>, ImmutableSet<RouteMapSet>> routeMapSetMap;

    private final ImmutableMap<String, String> routeMapInstanceMap;

    private final ImmutableMap<String, Vrf> vrfMap;

    private final ImmutableMap<String, String> vrfAssociationMap;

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
}
