package com.melritix.lanet.commons.core.deviceconfig.model;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.collection.ImmutableSetBuilder;
import com.melritix.commons.collection.IntRangeSet;
import com.melritix.commons.collection.RangeSet;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.ImmutableTriple;
import com.melritix.commons.lang.AnnotatedBoolean;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.deviceconfig.ex.IncompatibleConfigException;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Acl;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AclCommand;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Cef;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DeviceCapabilities;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FlowCache;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FlowExporter;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FlowRecordConfig;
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
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MlsQosTrust;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.NbarProtocol;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.NetflowMLS;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Policy;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PppMultilink;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RmonAlarm;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RmonEvent;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapEntry;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapSet;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ServicePolicy;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ServicePort;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.SnmpServerIfIndex;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.SwitchportConfig;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.TimeRangeDefinition;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Vrf;
import com.melritix.lanet.commons.domain.device.IosVersion;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 *
 * Representation of device configuration. Changes are done by replacing the fields that have
 * changed by new instances.
 */
public class ConfigModel implements Serializable {

	/** global device */
	private final DeviceCapabilities deviceCapabilities;
	private final Cef cef;
	private final SnmpServerIfIndex snmpServerIfIndex;
	private final IosVersion iosVersion;
	private final String trapSource;

	/** nbar */
	private final ImmutableMap<String, NbarProtocol> nbarProtocolMap;

	/** acls */
	private final ImmutableMap<String, Acl> aclMap;

	/** ip sla */
	private final ImmutableMap<String, IpSla> ipSlaMap;
	private final ImmutableMap<String, IpSlaScheduleEntity> ipSlaScheduleMap;
	private final ImmutableMap<String, IpSlaGroupSchedule> ipSlaGroupMap;
	private final boolean isIpSlaResponder;
	private final ImmutableMap<String, TimeRangeDefinition> timeRangeDefinitionMap;

	/** acl commands */
	private final ImmutableMap<String, ImmutableList<AclCommand>> aclCommandsMap;

	/** rmon */
	private final ImmutableMap<Integer, RmonAlarm> rmonAlarmMap;
	private final ImmutableMap<Integer, RmonEvent> rmonEventMap;
	private final ImmutableMap<String, FrameRelayMapClass> frameRelayMapClassMap;

	/** interfaces */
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
	 * Classes and policies are keyed by id; names are reached only through the two id-to-name
	 * maps, which the by-name views below rely on.
	 */
	private final ImmutableMap<ClassId, String> classIdNameMap;
	private final ImmutableMap<ClassId, com.melritix.lanet.commons.core.deviceconfig.model.entity.Class> classMap;
	private final ImmutableMap<PolicyId, String> policyIdNameMap;
	private final ImmutableMap<PolicyId, Policy> policyMap;
	private final ImmutableMap<ServicePort, PolicyId> servicePolicyMap;
	private final ImmutableMap<ImmutablePair<PolicyId, ClassId>, MappingDetail> mappingMap;
	private final ImmutableMap<PolicyId, ImmutableList<ClassId>> policyToClassListMap;
	private final ImmutableSet<ImmutableTriple<PolicyId, ClassId, PolicyId>> nestingSet;
	private final ImmutableMap<ClassId, ImmutableList<MatchStatement>> matchStatementMap;

	/** netflow */
	private final ImmutableList<ImmutablePair<Ipv4Address, Integer>> netFlowExportDestinations;
	private final ImmutableList<String> netFlowIngressInterfaces;
	private final ImmutableList<String> netFlowEgressInterfaces;
	private final ImmutableList<String> netFlowRouteCacheFlowInterfaces;
	private final Integer netFlowExportVersion;

	private final IpFlowTopTalkers ipFlowTopTalkers;

	/** netflow export settings */
	private final String netflowExportSourceInterface;
	private final FlowCache flowCache;
	private final NetflowMLS netflowMls;
	private final ImmutableMap<String, FlowExporter> flowExportersMap;
	private final ImmutableMap<String, FlowRecordConfig> flowRecordConfigsMap;
	private final IwanDomainEntity iwanDomainEntity;

	/** routing */
	private final ImmutableMap<RouteMapEntryId, RouteMapEntry> routeMapEntryMap;
	private final ImmutableMap<ImmutablePair<String, Integer>, ImmutableSet<RouteMapMatch>> routeMapMatchMap;
	private final ImmutableMap<ImmutablePair<String, Integer>, ImmutableSet<RouteMapSet>> routeMapSetMap;
	private final ImmutableMap<String, String> routeMapInstanceMap;
	private final ImmutableMap<String, Vrf> vrfMap;
	private final ImmutableMap<String, String> vrfAssociationMap;

	// Lazy from fields
	private RangeSet<Integer> predefinedNbarProtocolOriginalUdpPorts;

	// Lazy ImmutableSet
	private ImmutableSet<Policy> policySet;
	private ImmutableSet<com.melritix.lanet.commons.core.deviceconfig.model.entity.Class> classSet;
	private ImmutableSet<RouteMapEntry> routeMapEntrySet;

	// Lazy by name
	private ImmutableMap<ServicePort, String> servicePolicyMapUsingNames;
	private ImmutableMap<ImmutablePair<String, String>, MappingDetail> mappingMapUsingNames;
	private ImmutableMap<String, ImmutableList<String>> policyToClassListMapUsingNames;
	private ImmutableSet<ImmutableTriple<String, String, String>> nestingSetUsingNames;
	private ImmutableMap<String, ImmutableList<MatchStatement>> matchStatementMapUsingNames;

	/**
	 * Built once on first call from the final protocol map and cached; the same mutable set is
	 * returned each time, so changing it changes what later callers see. Only BUILT_IN_PREDEFINED
	 * protocols add ports, so with no such protocol the result is an empty set, not null.
	 */
	public synchronized RangeSet<Integer> getPredefinedNbarProtocolOriginalUdpPorts() {
		if (predefinedNbarProtocolOriginalUdpPorts == null) {
			predefinedNbarProtocolOriginalUdpPorts = new IntRangeSet();
			for (NbarProtocol protocol : nbarProtocolMap.values()) {
				if (protocol.getType().equals(NbarProtocol.Type.BUILT_IN_PREDEFINED)) {
					predefinedNbarProtocolOriginalUdpPorts.addAll(protocol.getOriginalUdpPorts());
				}
			}
		}
		return predefinedNbarProtocolOriginalUdpPorts;
	}

	/**
	 * Separate subtypes give policy and class keys distinct static types, so the maps below cannot
	 * take one where the other is expected.
	 */
	private static class ClassId extends Id {
	}

	private static class PolicyId extends Id {
	}

	/**
	 * The lazy views are built once and cached. The fields they read are final, and a change makes
	 * a new model, so a cached view cannot go out of date. synchronized stops two threads from
	 * building and storing it at the same time.
	 */
	private synchronized ImmutableSet<Policy> getPolicySet() {
		if (policySet == null) {
			policySet = CollectionUtils.toImmutableSet(policyMap.values());
		}
		return policySet;
	}

	private synchronized ImmutableSet<com.melritix.lanet.commons.core.deviceconfig.model.entity.Class> getClassSet() {
		if (classSet == null) {
			classSet = CollectionUtils.toImmutableSet(classMap.values());
		}
		return classSet;
	}

	private synchronized ImmutableSet<RouteMapEntry> getRouteMapEntrySet() {
		if (routeMapEntrySet == null) {
			routeMapEntrySet = CollectionUtils.toImmutableSet(routeMapEntryMap.values());
		}
		return routeMapEntrySet;
	}

	/**
	 * The name views turn ids into names through policyIdNameMap and classIdNameMap. The keys
	 * become names, so two ids sharing a name land on one key.
	 */
	private synchronized ImmutableMap<ServicePort, String> getServicePolicyMapUsingNames() {
		if (servicePolicyMapUsingNames == null) {
			ImmutableMapBuilder<ServicePort, String> map = new ImmutableMapBuilder<>();
			for (Map.Entry<ServicePort, PolicyId> entry : servicePolicyMap.entrySet()) {
				map.put(entry.getKey(), policyIdNameMap.get(entry.getValue()));
			}
			servicePolicyMapUsingNames = map.freeze();
		}
		return servicePolicyMapUsingNames;
	}

	/**
	 * Each (policy id, class id) key becomes a (policy name, class name) pair; the MappingDetail
	 * value is reused as is.
	 */
	private synchronized Map<ImmutablePair<String, String>, MappingDetail> getMappingMapUsingNames() {
		if (mappingMapUsingNames == null) {
			ImmutableMapBuilder<ImmutablePair<String, String>, MappingDetail> map = new ImmutableMapBuilder<>();
			for (Map.Entry<ImmutablePair<PolicyId, ClassId>, MappingDetail> entry : mappingMap.entrySet()) {
				ImmutablePair<PolicyId, ClassId> key = entry.getKey();
				ImmutablePair<String, String> key2 = ImmutablePair.makePair(policyIdNameMap.get(key.getFirst()), classIdNameMap.get(key.getSecond()));
				map.put(key2, entry.getValue());
			}
			mappingMapUsingNames = map.freeze();
		}
		return mappingMapUsingNames;
	}

	/**
	 * Class names keep the order of each policy's id list; the builder is sized to that list.
	 */
	private synchronized Map<String, ImmutableList<String>> getPolicyToClassListMapUsingNames() {
		if (policyToClassListMapUsingNames == null) {
			ImmutableMapBuilder<String, ImmutableList<String>> map = new ImmutableMapBuilder<>();
			for (Map.Entry<PolicyId, ImmutableList<ClassId>> entry : policyToClassListMap.entrySet()) {
				List<ClassId> classIds = entry.getValue();
				ImmutableListBuilder<String> classNames = new ImmutableListBuilder<>(classIds.size());
				for (ClassId classId : classIds) {
					classNames.add(classIdNameMap.get(classId));
				}
				map.put(policyIdNameMap.get(entry.getKey()), classNames.freeze());
			}
			policyToClassListMapUsingNames = map.freeze();
		}
		return policyToClassListMapUsingNames;
	}

	/**
	 * Each triple is converted element by element, first and third through the policy names and
	 * second through the class names.
	 */
	private synchronized Set<ImmutableTriple<String, String, String>> getNestingSetUsingNames() {
		if (nestingSetUsingNames == null) {
			ImmutableSetBuilder<ImmutableTriple<String, String, String>> set = new ImmutableSetBuilder<>();
			for (ImmutableTriple<PolicyId, ClassId, PolicyId> nesting : nestingSet) {
				set.add(ImmutableTriple.makeTriple(policyIdNameMap.get(nesting.getFirst()),
							classIdNameMap.get(nesting.getSecond()),
							policyIdNameMap.get(nesting.getThird())));
			}
			nestingSetUsingNames = set.freeze();
		}
		return nestingSetUsingNames;
	}

	/**
	 * The match statement lists are reused unchanged; only the class key is renamed.
	 */
	private synchronized Map<String, ImmutableList<MatchStatement>> getMatchStatementMapUsingNames() {
		if (matchStatementMapUsingNames == null) {
			ImmutableMapBuilder<String, ImmutableList<MatchStatement>> map = new ImmutableMapBuilder<>();
			for (Map.Entry<ClassId, ImmutableList<MatchStatement>> entry : matchStatementMap.entrySet()) {
				map.put(classIdNameMap.get(entry.getKey()), entry.getValue());
			}
			matchStatementMapUsingNames = map.freeze();
		}
		return matchStatementMapUsingNames;
	}

	/**
	 * Compare this with another ConfigModel model and verifies that the 2
	 * configuration models are compatible in order to apply the other
	 * ConfigModel to this one.
	 */
	public boolean isCompatible(ConfigModel other) {
		// Drops the exception from checkCompatible; call that instead when the reason is needed.
		return checkCompatible(other).getValue();
	}

	/**
	 * Only service policies of the other model on interface ports are checked; other port kinds
	 * always pass. An interface this model lacks is skipped, so only interfaces present in both
	 * models can make them incompatible. The first speed mismatch ends the scan and carries the
	 * reason.
	 */
	public AnnotatedBoolean<IncompatibleConfigException> checkCompatible(ConfigModel other) {
		for (ServicePolicy<?> sp : other.getServicePolicies()) {
			ServicePort port = sp.getServicePort();
			if (port instanceof InterfaceServicePort) {
				String interfaceName = ((InterfaceServicePort) port).getName();
				if (hasInterface(interfaceName) && getInterface(interfaceName).getSpeed() != other.getInterface(interfaceName).getSpeed()) {
					return AnnotatedBoolean.getFalse(new IncompatibleConfigException("Interfaces must have the same speeds for service policies."));
				}
			}
		}

		return AnnotatedBoolean.getTrue();
	}

	public String getNetflowExportSource() {
		return netflowExportSourceInterface;
	}

	/**
	 * Returns this when the value is unchanged, so a caller can compare references to see whether
	 * anything changed. A null current value always leads to a replacement, even when the argument
	 * is also null.
	 */
	public ConfigModel setNetFlowExportSource(String netflowExportSourceInterface) {
		if (this.netflowExportSourceInterface != null && this.netflowExportSourceInterface.equals(netflowExportSourceInterface)) {
			return this;
		} else {
			return replaceNetflowExportSource(netflowExportSourceInterface);
		}
	}

	public FlowCache getFlowCache() {
		return flowCache;
	}

	public ConfigModel setFlowCacheActiveTimout(Integer activeTimeout) {
		// With no flow cache yet, an empty one is the base. The setter's result is assigned back,
		// so the updated cache is a new value handed to replaceFlowCache while the current model
		// keeps its own.
		FlowCache currentCache = (flowCache != null) ? flowCache : new FlowCache();
		// A null current timeout always causes a replacement, even when the new timeout is null
		// too.
		if (currentCache.getActiveTimeout() != null && currentCache.getActiveTimeout().equals(activeTimeout)) {
			return this;
		} else {
			currentCache = currentCache.setActiveTimeout(activeTimeout);
			return replaceFlowCache(currentCache);
		}
	}

	public ConfigModel setFlowCacheInactiveTimout(Integer inactiveTimeout) {
		// Same pattern as the active timeout: an empty cache stands in when none exists, and a
		// null current value always replaces.
		FlowCache currentCache = (flowCache != null) ? flowCache : new FlowCache();
		if (currentCache.getInactiveTimeout() != null && currentCache.getInactiveTimeout().equals(inactiveTimeout)) {
			return this;
		} else {
			currentCache = currentCache.setInactiveTimeout(inactiveTimeout);
			return replaceFlowCache(currentCache);
		}
	}

	public NetflowMLS getNetflowMLS() {
		return netflowMls;
	}

	public ConfigModel setNetflowMlsOn(Boolean netflowMlsOn) {
		// With no MLS settings yet, an empty NetflowMLS is the base; only the one attribute
		// changes and the result goes to replaceNetflowMLS.
		NetflowMLS currentMLS = (netflowMls != null) ? netflowMls : new NetflowMLS();
		if (currentMLS.isMlsNetflowOn() != null && currentMLS.isMlsNetflowOn() == netflowMlsOn) {
			return this;
		} else {
			currentMLS = currentMLS.setMlsNetflowOn(netflowMlsOn);
			return replaceNetflowMLS(currentMLS);
		}
	}

	public ConfigModel setNdeVersion(Integer ndeVersion) {
		// A null current NDE version always causes a replacement, even when the argument is null.
		NetflowMLS currentMLS = (netflowMls != null) ? netflowMls : new NetflowMLS();
		if (currentMLS.getNdeVersion() != null && currentMLS.getNdeVersion().equals(ndeVersion)) {
			return this;
		} else {
			currentMLS = currentMLS.setNdeVersion(ndeVersion);
			return replaceNetflowMLS(currentMLS);
		}
	}

	public ConfigModel setMlsAgingLong(Integer mlsAgingLong) {
		// Same rule for the long aging value: null now means always replace, an equal value means
		// return this.
		NetflowMLS currentMLS = (netflowMls != null) ? netflowMls : new NetflowMLS();
		if (currentMLS.getMlsAgingLong() != null && currentMLS.getMlsAgingLong().equals(mlsAgingLong)) {
			return this;
		} else {
			currentMLS = currentMLS.setMlsAgingLong(mlsAgingLong);
			return replaceNetflowMLS(currentMLS);
		}
	}

	public ConfigModel setMlsAgingNormal(Integer mlsAgingNormal) {
		// Same rule for the normal aging value.
		NetflowMLS currentMLS = (netflowMls != null) ? netflowMls : new NetflowMLS();
		if (currentMLS.getMlsAgingNormal() != null && currentMLS.getMlsAgingNormal().equals(mlsAgingNormal)) {
			return this;
		} else {
			currentMLS = currentMLS.setMlsAgingNormal(mlsAgingNormal);
			return replaceNetflowMLS(currentMLS);
		}
	}

	public ConfigModel setMlsFlowIpInterfaceFullOn(Boolean mlsFlowIpInterfaceFullOn) {
		// A null current flag always causes a replacement; otherwise an unchanged flag returns
		// this.
		NetflowMLS currentMLS = (netflowMls != null) ? netflowMls : new NetflowMLS();
		if (currentMLS.isMlsFlowIpInterfaceFullOn() != null && currentMLS.isMlsFlowIpInterfaceFullOn() == mlsFlowIpInterfaceFullOn) {
			return this;
		} else {
			currentMLS = currentMLS.setMlsFlowIpInterfaceFullOn(mlsFlowIpInterfaceFullOn);
			return replaceNetflowMLS(currentMLS);
		}
	}

	public ConfigModel setMlsNdeInterfaceOn(Boolean mlsNdeInterfaceOn) {
		// Same pattern for the NDE interface flag.
		NetflowMLS currentMLS = (netflowMls != null) ? netflowMls : new NetflowMLS();
		if (currentMLS.isMlsNdeInterfaceOn() != null && currentMLS.isMlsNdeInterfaceOn() == mlsNdeInterfaceOn) {
			return this;
		} else {
			currentMLS = currentMLS.setMlsNdeInterfaceOn(mlsNdeInterfaceOn);
			return replaceNetflowMLS(currentMLS);
		}
	}

	@Override
	public String toString() {
		// Calls the lazy getters, so the first toString builds and caches every derived set and
		// by-name map.
		StringBuilder buf = new StringBuilder();
		buf.append("ConfigModel[");
		buf.append("deviceCapabilities").append(deviceCapabilities);
		buf.append(",cef=").append(cef);
		buf.append(",snmpServerIfIndex=").append(snmpServerIfIndex);
		buf.append(",iosVersion=").append(iosVersion);
		buf.append(",trapSource=").append(trapSource);

		// Maps keyed only by name or number print just their values; the keys are left out.
		buf.append(",nbarProtocols=").append(nbarProtocolMap.values());
		buf.append(",ipSlas=").append(ipSlaMap.values());
		buf.append(",ipSlaScheduleMap=").append(ipSlaScheduleMap);
		buf.append(",ipSlaGroupMap=").append(ipSlaGroupMap);
		buf.append(",isIpSlaResponder=").append(isIpSlaResponder);
		buf.append(",acls=").append(aclMap.values());
		buf.append(",aclEntries=").append(aclCommandsMap);

		buf.append(",rmonAlarms=").append(rmonAlarmMap.values());
		buf.append(",rmonEvents=").append(rmonEventMap.values());

		buf.append(",frameRelayMapClasses=").append(frameRelayMapClassMap.values());

		buf.append(",switchports=").append(switchportMap.values());

		buf.append(",interfaces=").append(interfaceMap.values());
		buf.append(",interfaceRelations=").append(interfaceRelationSet);

		buf.append(",nbarInterfaces=").append(nbarInterfaces);

		buf.append(",pppMultilinks=").append(pppMultilinkMap);
		buf.append(",frameRelays=").append(frameRelayMap);
		buf.append(",nhrpInterfaceGroups=").append(nhrpInterfaceGroups);
		buf.append(",perPortVlanRanges=").append(perPortVlanRanges);
		buf.append(",mlsQosTrust=").append(mlsQosTrustMap);

		buf.append(",netFlowExportDestinations=").append(netFlowExportDestinations);
		buf.append(",netFlowExportVersion=").append(netFlowExportVersion);
		buf.append(",netFlowEgressInterfaces=").append(netFlowEgressInterfaces);
		buf.append(",netFlowIngressInterfaces=").append(netFlowIngressInterfaces);
		buf.append(",netFlowRouteCacheFlowInterfaces=").append(netFlowRouteCacheFlowInterfaces);
		buf.append(",ipFlowTopTalkersInstance=").append(ipFlowTopTalkers);
		buf.append(",flowTopTalkersMatches=").append(getFlowTopTalkersMatches());

		// Policies and classes print as sets of values without their ids; the name-keyed views
		// further down show how they connect.
		buf.append(",policies=").append(getPolicySet());
		buf.append(",classes=").append(getClassSet());

		buf.append(",routeMapInstances=").append(routeMapInstanceMap);
		buf.append(",routeMapEntries=").append(getRouteMapEntrySet());
		buf.append(",routeMapMatches=").append(routeMapMatchMap);
		buf.append(",routeMapSets=").append(routeMapSetMap);
		// These print with names in place of ids so the output can be read without the id-to-name
		// maps.
		buf.append(",servicePolicies=").append(getServicePolicyMapUsingNames());
		buf.append(",mappingDetailByMapping=").append(getMappingMapUsingNames());
		buf.append(",classesByPolicy=").append(getPolicyToClassListMapUsingNames());
		buf.append(",nestings=").append(getNestingSetUsingNames());
		buf.append(",matchStatementsByClass=").append(getMatchStatementMapUsingNames());

		buf.append(",vrfs=").append(vrfMap.values());
		// Only the associated values print here; the keys of vrfAssociationMap are left out.
		buf.append(",vrfAssociations=").append(vrfAssociationMap.values());

		buf.append(",netflowExportSourceInterface=").append(netflowExportSourceInterface);
		buf.append(",flowCache=").append(flowCache);
		buf.append(",netflowMls=").append(netflowMls);
		buf.append(",flowExportersMap=").append(flowExportersMap);
		buf.append(",flowRecordConfigsMap=").append(flowRecordConfigsMap);
		buf.append(",iwanDomainEntity=").append(iwanDomainEntity);
		buf.append(",timerangeDefinitionMap=").append(timeRangeDefinitionMap);
		buf.append("]");
		return buf.toString();
	}
}
