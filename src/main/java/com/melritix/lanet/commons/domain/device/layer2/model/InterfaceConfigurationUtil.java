/*
 * Builds a device's interface configuration from SNMP table data. It turns each InterfaceNode into
 * an InterfaceInfoV3, picks out the layer 3 interfaces and builds the VLAN map, then links layer 2
 * ports to layer 3 interfaces and VLANs through trunk, VLAN membership, voice VLAN, sub-interface,
 * PAgP and LACP entries. The private createInterfaceConfig drives the work: it creates a set of
 * mutable maps and sets and passes them to the associate helpers, which fill them in place. Layer
 * 3 trunk data is recorded before any other interface is handled, and LACP is tried only when no
 * earlier rule matched. Raw connection records keyed by ifIndex are built along the way, and the
 * results are returned either as an InterfaceConfigurationImpl or, for the server variant, wrapped
 * with LACP mappings, the selectable nodes and those raw connections.
 */
package com.melritix.lanet.commons.domain.device.layer2.model;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.log.BatchingItemLogger;
import com.melritix.commons.log.KeyedBatchingItemLoggers;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.ip.util.Utils;
import com.melritix.lanet.commons.core.lan.LacpMappings;
import com.melritix.lanet.commons.core.lan.ServerInterfaceConfiguration;
import com.melritix.lanet.commons.device.vendor.Vendor;
import com.melritix.lanet.commons.domain.device.InterfaceInfoV3;
import com.melritix.lanet.commons.domain.device.InterfaceType;
import com.melritix.lanet.commons.domain.device.layer2.snmp.CdpCacheTableEntry;
import com.melritix.lanet.commons.domain.device.layer2.snmp.Dot3AdAggPortTableEntry;
import com.melritix.lanet.commons.domain.device.layer2.snmp.PagpEtherChannelTableEntry;
import com.melritix.lanet.commons.domain.device.layer2.snmp.PagpProtocolConfigTableEntry;
import com.melritix.lanet.commons.domain.device.layer2.snmp.SubInterfaceAssociation;
import com.melritix.lanet.commons.domain.device.layer2.snmp.SubInterfaceMapping;
import com.melritix.lanet.commons.domain.device.layer2.snmp.VlanInterfaceInfo;
import com.melritix.lanet.commons.domain.device.layer2.snmp.VlanMembershipTableEntry;
import com.melritix.lanet.commons.domain.device.layer2.snmp.VlanTrunkPortTableEntry;
import com.melritix.lanet.commons.domain.device.layer2.snmp.VoiceVlanTableEntry;
import com.melritix.lanet.commons.main.SDFLoggerUtil;
import com.melritix.lanet.commons.monitormodel.InterfaceNode;
import com.melritix.lanet.commons.text.CommonRegexPatterns;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Supplier;

/**
 * Static helpers only. Apart from the two shared batching loggers, no state outlives a call: every
 * working map is created in createInterfaceConfig and passed down to the helpers that fill it.
 */
public class InterfaceConfigurationUtil {

    /**
     * Used for debug notes about name collisions and replaced raw connections, and for the error
     * raised when a VLAN number taken from an interface name cannot be parsed.
     */
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Receives the selectable-interface summary at info level and backs both batching loggers
     * below.
     */
    private static final Logger CONFIG_LOGGER = SDFLoggerUtil.getConfigLogger();
    /**
     * associateLacp fetches a logger from this set keyed by the device IP string and adds one item
     * per ifIndex that has more than one CDP entry, so the ifIndexes feed this single WARN message
     * instead of each being logged on its own.
     */
    private static final KeyedBatchingItemLoggers TOO_MANY_CDP_ENTRIES_BATCHING_LOGGERS =
            new KeyedBatchingItemLoggers(
                    new BatchingItemLogger.BatchingItemLoggerConfigBuilder(CONFIG_LOGGER, Level.WARN, "\"Use CDP with LACP\" is enabled but there is more than one CDP entry for the following interface indexes on device %s: {}", 100L)
                            .build());
    /**
     * Same keyed scheme as above, but its items are LACP member ifIndexes that have no CDP entry
     * at all, or only an empty list, while CDP use with LACP is enabled.
     */
    private static final KeyedBatchingItemLoggers MISSING_CDP_ENTRIES_BATCHING_LOGGERS =
            new KeyedBatchingItemLoggers(
                    new BatchingItemLogger.BatchingItemLoggerConfigBuilder(CONFIG_LOGGER, Level.WARN, "\"Use CDP with LACP\" is enabled but there are no CDP entries for the following interface indexes on device %s: {}", 100L)
                            .build());

    /**
     * Last check in isNotLayer3Interface: a type in this set counts as layer 3 unless a
     * sub-interface rule or the no-IP vendor rule decided first. A null type is never in the set,
     * so such an interface is never layer 3 by this rule.
     */
    public static final EnumSet<InterfaceType> SUPPORTED_IF_TYPES = EnumSet.of(InterfaceType.ETHERNET_CSMACD,
            InterfaceType.PROPPOINTTOPOINTSERIAL, InterfaceType.PPP,
            InterfaceType.FRAME_RELAY, InterfaceType.FRAME_RELAY_SERVICE, InterfaceType.AAL5,
            InterfaceType.PROPVIRTUAL, InterfaceType.FRAME_RELAY_MPI,
            InterfaceType.PPP_MULTILINK_BUNDLE,
            InterfaceType.HDLC, InterfaceType.L2_VLAN, InterfaceType.TUNNEL,
            InterfaceType.CISCO_ISL_VLAN, InterfaceType.SOFTWARELOOPBACK, InterfaceType.OTHER,
            InterfaceType.POS, InterfaceType.IEEE80211, InterfaceType.IEEE8023ADLAG,
            InterfaceType.GIGABIT_ETHERNET, InterfaceType.L3_IPVLAN, InterfaceType.RS232);

    /**
     * Fills the three caller-supplied maps from interfaceNodeMap. The info map is keyed by each
     * node's own getIfIndex, not by its key in the input map. For the name maps the first node
     * seen keeps a name. Example: if nodes 3 and 7 are both named "Gi0/1", whichever the values()
     * iteration reaches first stays mapped and the other is only logged at debug. For a HashMap
     * that order is not defined.
     */
    public static void createAllInterfaceInfoMap(
            final Map<Integer, InterfaceNode> interfaceNodeMap,
            final Map<Integer, InterfaceInfoV3> interfaceInfoMap,
            final Map<String, Integer> nameToIfIndexMap,
            final Map<String, Integer> abbrevIfNameToIfIndexMap) {
        for (InterfaceNode interfaceNode : interfaceNodeMap.values()) {
            int ifIndex = interfaceNode.getIfIndex();
            String ifName = interfaceNode.getName();
            String abbrevName = interfaceNode.getAbbreviatedName();
            Ipv4Address ifAddress = interfaceNode.getIpAddress();
            Ipv4Address ifAddressMask = interfaceNode.getSubnetMask();
            // Copies the node's addressing, status, speed and description into an info object.
            // These objects are shared by reference through every map built later.
            InterfaceInfoV3 info = new InterfaceInfoV3(ifIndex, ifName, abbrevName, interfaceNode.getInterfaceType(), ifAddress, ifAddressMask, interfaceNode.isOperational(), interfaceNode.isAdministrative(),
                    interfaceNode.getSpeed(), interfaceNode.getDescription());
            interfaceInfoMap.put(ifIndex, info);

            Integer existingIfIndex;
            // A null name leaves the interface out of the name lookup, but its info entry above is
            // still recorded.
            if (ifName != null) {
                existingIfIndex = nameToIfIndexMap.get(ifName);
                if (existingIfIndex == null) {
                    nameToIfIndexMap.put(ifName, ifIndex);
                } else {
                    LOGGER.debug("Possible interface name collision for interfaceIndex={} and interfaceIndex={} with interfaceName={}", ifIndex, existingIfIndex, ifName);
                }
            }

            if (abbrevName != null) {
                existingIfIndex = abbrevIfNameToIfIndexMap.get(abbrevName);
                if (existingIfIndex == null) {
                    abbrevIfNameToIfIndexMap.put(abbrevName, ifIndex);
                } else {
                    LOGGER.debug("Possible abbreviated interface name collision for interfaceIndex={} and interfaceIndex={} with abbrevInterfaceName={}", ifIndex, existingIfIndex, abbrevName);
                }
            }
        }
    }

    /**
     * Public entry for the server variant. It passes true as isServerConfig, which sends the
     * private builder down its last branch, so the result also carries LACP mappings, selectable
     * InterfaceNodes and raw connection records.
     */
    public static ServerInterfaceConfiguration createServerInterfaceConfig(
            final Ipv4Address deviceIp,
            final Vendor deviceVendor,
            final Map<Integer, InterfaceNode> interfaceNodeMap,
            final List<VlanInterfaceInfo> vtpVlanTable,
            final Map<Integer, VlanTrunkPortTableEntry> vlanTrunkPortTable,
            final Map<Integer, VlanMembershipTableEntry> vlanPortMemberships,
            final Map<Integer, PagpEtherChannelTableEntry> pagpEtherChannelTable,
            final Map<Integer, Dot3AdAggPortTableEntry> dot3AdAggPortTable,
            final Map<Integer, PagpProtocolConfigTableEntry> pagpProtocolConfigTable,
            final Map<Integer, List<CdpCacheTableEntry>> cdpCacheTable,
            final Map<Integer, VoiceVlanTableEntry> vmVoiceVlanTable,
            final SubInterfaceMapping subInterfaceMapping,
            final boolean useCdpWithLacp) {
        ValidationUtils.checkNull(deviceIp);
        ValidationUtils.checkNull(deviceVendor);
        ValidationUtils.checkNull(interfaceNodeMap);
        // The cast holds because with isServerConfig true the private builder's only reachable
        // return creates a ServerInterfaceConfiguration.
        return (ServerInterfaceConfiguration) createInterfaceConfig(
                deviceIp,
                deviceVendor,
                interfaceNodeMap,
                vtpVlanTable,
                vlanTrunkPortTable,
                vlanPortMemberships,
                pagpEtherChannelTable,
                dot3AdAggPortTable,
                pagpProtocolConfigTable,
                cdpCacheTable,
                vmVoiceVlanTable,
                subInterfaceMapping,
                true,
                useCdpWithLacp);
    }

    /**
     * Same inputs as the server variant, but it passes false as isServerConfig, so the private
     * builder returns right after logging the selectable set and no raw connection data reaches
     * the caller.
     */
    public static InterfaceConfigurationImpl createInterfaceConfig(
            final Ipv4Address deviceIp,
            final Vendor deviceVendor,
            final Map<Integer, InterfaceNode> interfaceNodeMap,
            final List<VlanInterfaceInfo> vtpVlanTable,
            final Map<Integer, VlanTrunkPortTableEntry> vlanTrunkPortTable,
            final Map<Integer, VlanMembershipTableEntry> vlanPortMemberships,
            final Map<Integer, PagpEtherChannelTableEntry> pagpEtherChannelTable,
            final Map<Integer, Dot3AdAggPortTableEntry> dot3AdAggPortTable,
            final Map<Integer, PagpProtocolConfigTableEntry> pagpProtocolConfigTable,
            final Map<Integer, List<CdpCacheTableEntry>> cdpCacheTable,
            final Map<Integer, VoiceVlanTableEntry> vmVoiceVlanTable,
            final SubInterfaceMapping subInterfaceMapping,
            final boolean useCdpWithLacp) {
        ValidationUtils.checkNull(deviceIp);
        ValidationUtils.checkNull(deviceVendor);
        ValidationUtils.checkNull(interfaceNodeMap);
        // With false, the builder returns at its early branch, where the value is the
        // InterfaceConfigurationImpl it just built, so this cast matches.
        return (InterfaceConfigurationImpl) createInterfaceConfig(
                deviceIp,
                deviceVendor,
                interfaceNodeMap,
                vtpVlanTable,
                vlanTrunkPortTable,
                vlanPortMemberships,
                pagpEtherChannelTable,
                dot3AdAggPortTable,
                pagpProtocolConfigTable,
                cdpCacheTable,
                vmVoiceVlanTable,
                subInterfaceMapping,
                false,
                useCdpWithLacp);
    }


    /**
     * Core builder. Steps run in a fixed order: interface info, then layer 3 detection, then the
     * VLAN map, then a trunk pass over layer 3 interfaces, then the per-interface association
     * loop, and finally the immutable wrapping. Each step reads maps filled by the steps before
     * it.
     */
    private static InterfaceConfiguration createInterfaceConfig(
            final Ipv4Address deviceIp,
            final Vendor deviceVendor,
            final Map<Integer, InterfaceNode> interfaceNodeMap,
            List<VlanInterfaceInfo> vtpVlanTable,
            Map<Integer, VlanTrunkPortTableEntry> vlanTrunkPortTable,
            Map<Integer, VlanMembershipTableEntry> vlanPortMemberships,
            Map<Integer, PagpEtherChannelTableEntry> pagpEtherChannelTable,
            Map<Integer, Dot3AdAggPortTableEntry> dot3AdAggPortTable,
            Map<Integer, PagpProtocolConfigTableEntry> pagpProtocolConfigTable,
            Map<Integer, List<CdpCacheTableEntry>> cdpCacheTable,
            Map<Integer, VoiceVlanTableEntry> vmVoiceVlanTable,
            SubInterfaceMapping subInterfaceMapping,
            final boolean isServerConfig,
            final boolean useCdpWithLacp) {

        ValidationUtils.checkNull(deviceIp);
        ValidationUtils.checkNull(deviceVendor);
        ValidationUtils.checkNull(interfaceNodeMap);

        // A missing table is replaced by an empty one so the helpers can call get() without null
        // checks. A table that is absent simply produces no associations of that kind.
        if (vtpVlanTable == null) {
            vtpVlanTable = Collections.emptyList();
        }
        if (vlanTrunkPortTable == null) {
            vlanTrunkPortTable = Collections.emptyMap();
        }
        if (vlanPortMemberships == null) {
            vlanPortMemberships = Collections.emptyMap();
        }
        if (pagpEtherChannelTable == null) {
            pagpEtherChannelTable = Collections.emptyMap();
        }
        if (dot3AdAggPortTable == null) {
            dot3AdAggPortTable = Collections.emptyMap();
        }
        if (pagpProtocolConfigTable == null) {
            pagpProtocolConfigTable = Collections.emptyMap();
        }
        if (cdpCacheTable == null) {
            cdpCacheTable = Collections.emptyMap();
        }
        if (vmVoiceVlanTable == null) {
            vmVoiceVlanTable = Collections.emptyMap();
        }
        // A default-constructed mapping keeps the containsLayer2 and containsLayer3 calls below
        // free of null checks when no sub-interface data was collected.
        if (subInterfaceMapping == null) {
            subInterfaceMapping = new SubInterfaceMapping();
        }


        // l3tol2MemberMap maps a layer 3 ifIndex to its layer 2 members. l2tol3AssociationMap maps
        // a layer 2 ifIndex to the layer 3 interfaces it belongs to. vlanToL2MemberMap maps a VLAN
        // index to its access and voice ports.
        final Map<Integer, Set<InterfaceInfoV3>> l3tol2MemberMap = new HashMap<>();
        final Map<Integer, Set<InterfaceInfoV3>> l2tol3AssociationMap = new HashMap<>();
        final Map<Integer, Set<InterfaceInfoV3>> vlanToL2MemberMap = new HashMap<>();

        // Gathers every ifIndex treated as a trunk: ports the trunk table marks as trunking,
        // port-channel group interfaces, layer 3 parents of sub-interfaces, and ports inferred
        // from port-channel membership.
        final Set<Integer> trunkInterfaceSet = new HashSet<>();
        // subInterfaceSet holds the layer 2 sides linked by associateSubInterfaces.
        // subInterfaceParentSet is filled by findLayer3Interfaces with layer 3 interfaces that
        // appear on the layer 3 side of the sub-interface mapping.
        final Set<Integer> subInterfaceSet = new HashSet<>();
        final Set<Integer> subInterfaceParentSet = new HashSet<>();

        // The two directions of the interface/VLAN link. They are filled by createVlanInfoMap,
        // associateTrunkPorts, associateVlanMembers and inferL2PortTrunking, and must be kept in
        // step by every writer.
        final Map<Integer, Set<Integer>> ifIndexToVlanIndexAssociationsMap = new HashMap<>();
        final Map<Integer, Set<InterfaceInfoV3>> vlanIndexToifIndexAssociationsMap = new HashMap<>();

        // A LinkedHashMap keeps raw connections in insertion order, which follows the order the
        // main loop visits interfaces.
        final Map<Integer, RawInterfaceInfoConnection> rawInterfaceInfoConnectionMap = new LinkedHashMap<>();


        final Map<Integer, InterfaceInfoV3> indexToIfInfoMap = new HashMap<>();
        final Map<String, Integer> nameToIfIndexMap = new HashMap<>();
        final Map<String, Integer> abbrevNameToIfIndexMap = new HashMap<>();
        // Must run first, because every later step looks interfaces up in indexToIfInfoMap.
        createAllInterfaceInfoMap(interfaceNodeMap, indexToIfInfoMap, nameToIfIndexMap, abbrevNameToIfIndexMap);

        // Layer 3 detection comes before the VLAN map, because createVlanInfoMap matches layer 3
        // interfaces that no VLAN entry points at to VLANs by name.
        final Map<Integer, InterfaceInfoV3> l3IfIndexMap = findLayer3Interfaces(deviceVendor, indexToIfInfoMap, subInterfaceParentSet, subInterfaceMapping);
        final Map<Integer, InterfaceInfoV3> l2IfIndexMap = new HashMap<>();
        final Map<Integer, VlanInterfaceInfo> vlanInfoMap = createVlanInfoMap(vtpVlanTable, l3IfIndexMap, indexToIfInfoMap,
                ifIndexToVlanIndexAssociationsMap, vlanIndexToifIndexAssociationsMap);


        // Layer 3 interfaces get their trunk and VLAN associations in this separate pass, before
        // the main loop. When a port-channel member is handled later, inferL2PortTrunking copies
        // the group interface's VLAN set, so that set has to be complete by then.
        for (InterfaceInfoV3 ifInfo : l3IfIndexMap.values()) {
            associateTrunkPorts(ifInfo, vlanInfoMap, vlanTrunkPortTable, pagpEtherChannelTable, dot3AdAggPortTable, ifIndexToVlanIndexAssociationsMap, vlanIndexToifIndexAssociationsMap, trunkInterfaceSet);
        }

        // Main loop. Every interface gets a CDP raw-connection check, but only non-layer-3
        // interfaces are considered for association.
        for (Integer ifIndex : indexToIfInfoMap.keySet()) {
            final InterfaceInfoV3 ifInfo = indexToIfInfoMap.get(ifIndex);

            //layer 3 interfaces should never be associated as members.
            if (!l3IfIndexMap.containsKey(ifIndex)) {
                // Trunk handling runs even when none of the association rules below match, so a
                // trunk-only port can still land in l2IfIndexMap.
                associateTrunkPorts(ifInfo, vlanInfoMap, vlanTrunkPortTable, pagpEtherChannelTable, dot3AdAggPortTable, ifIndexToVlanIndexAssociationsMap, vlanIndexToifIndexAssociationsMap, trunkInterfaceSet); //always attempt to associate trunk ports.
                // The four checks are separate statements, so all of them run. One port can be a
                // VLAN member, a voice VLAN port and a PAgP member at the same time, and each of
                // these fills its own maps.
                boolean isAssociatedVlanMember = associateVlanMembers(ifInfo, vlanPortMemberships, vlanInfoMap, l3IfIndexMap, l3tol2MemberMap, l2tol3AssociationMap, vlanToL2MemberMap, ifIndexToVlanIndexAssociationsMap);
                boolean isAssociatedVoiceVlan = associateVoiceVlan(ifInfo, vmVoiceVlanTable, vlanInfoMap, l3IfIndexMap, l3tol2MemberMap, l2tol3AssociationMap, vlanToL2MemberMap);
                boolean isAssociatedSubInterfaces = associateSubInterfaces(ifInfo, subInterfaceMapping, l3IfIndexMap, l3tol2MemberMap, l2tol3AssociationMap, trunkInterfaceSet, subInterfaceSet);
                boolean isAssociatedPagp = associatePagp(ifInfo, pagpEtherChannelTable, pagpProtocolConfigTable, cdpCacheTable, l3IfIndexMap, l3tol2MemberMap, l2tol3AssociationMap, trunkInterfaceSet, ifIndexToVlanIndexAssociationsMap, vlanIndexToifIndexAssociationsMap, rawInterfaceInfoConnectionMap);

                boolean isAssociatedLacp = false;
                boolean isAssociated = isAssociatedVlanMember || isAssociatedVoiceVlan || isAssociatedSubInterfaces || isAssociatedPagp;
                // LACP is tried only when no other rule linked the port. A PAgP-linked port
                // therefore never gets an LACP raw connection recorded in this loop.
                if (!isAssociated) {
                    isAssociatedLacp = associateLacp(deviceIp.format(), ifInfo, dot3AdAggPortTable, cdpCacheTable, ifIndexToVlanIndexAssociationsMap, vlanIndexToifIndexAssociationsMap, l3IfIndexMap, l3tol2MemberMap, l2tol3AssociationMap, trunkInterfaceSet, rawInterfaceInfoConnectionMap, useCdpWithLacp);
                    isAssociated = isAssociated || isAssociatedLacp;
                }

                // The layer 2 map holds ports that are associated or marked as trunks. A port
                // marked trunk in this iteration, for example by inferL2PortTrunking, qualifies
                // even if it was otherwise only a trunk.
                if (isAssociated || trunkInterfaceSet.contains(ifInfo.getIfIndex())) {
                    l2IfIndexMap.put(ifIndex, ifInfo);
                }
            }
            // Runs after the PAgP and LACP calls on purpose. It adds a plain CDP connection only
            // when neither of them recorded one for this index, and this includes layer 3
            // interfaces.
            createCdpRawConnection(ifIndex, cdpCacheTable, rawInterfaceInfoConnectionMap);
        }

        // convert all map values to be immutable
        final Pair<Map<Integer, Vlan>, Map<String, Vlan>> vlanPair = createVlanMapPair(vlanInfoMap, vlanToL2MemberMap, vlanIndexToifIndexAssociationsMap);
        final Map<Integer, Set<InterfaceInfoV3>> imL3tol2MemberMap = makeInterfaceInfoSetValuesImmutable(l3tol2MemberMap);
        final Map<Integer, Set<InterfaceInfoV3>> imL2tol3AssociationMap = makeInterfaceInfoSetValuesImmutable(l2tol3AssociationMap);
        final Map<Integer, Set<Integer>> imIfIndexToVlanIndexAssociationsMap = makeIntegerSetValuesImmutable(ifIndexToVlanIndexAssociationsMap);


        // The layer 2 and layer 3 interface maps and the trunk and sub-interface sets are passed
        // in exactly as they were built here. Only the three association maps and the VLAN maps
        // were rewrapped above.
        InterfaceConfigurationImpl interfaceConfig = new InterfaceConfigurationImpl(indexToIfInfoMap, nameToIfIndexMap, abbrevNameToIfIndexMap,
                l3IfIndexMap, l2IfIndexMap, vlanPair.getFirst(), vlanPair.getSecond(), trunkInterfaceSet, subInterfaceSet, subInterfaceParentSet,
                imL3tol2MemberMap, imL2tol3AssociationMap, imIfIndexToVlanIndexAssociationsMap);
        // Suppliers put off counting, sorting and formatting until the logger emits the message.
        // Entries are sorted by interface name with the primary collator and rendered as
        // ifIndex=name inside brackets, for example [5=Gi0/1, 9=Vlan10].
        CONFIG_LOGGER.info("Selectable interface set for {}: [{} items] {}", new Supplier<?>[]{() -> deviceIp.format(), () -> interfaceConfig.getSelectableInterfaceSet().size(), () -> interfaceConfig.getSelectableInterfaceSet()
                .stream()
                .sorted((ifInfo1, ifInfo2) -> Utils.getPrimaryCollator().compare(ifInfo1.getInterfaceName(), ifInfo2.getInterfaceName()))
                .map((ifInfo) -> ifInfo.getIfIndex() + "=" + ifInfo.getInterfaceName())
                .collect(Collectors.joining(", ", "[", "]"))});

        // For the non-server variant the work ends here, and the raw connection map built above is
        // dropped.
        if (!isServerConfig) {
            return interfaceConfig;
        }

        // Keys are the ifIndex in decimal text, so 12 becomes "12". A selectable interface with no
        // node in the input map is left out.
        Map<String, InterfaceNode> selectableInterfaceNodeMap = new HashMap<>();

        for (InterfaceInfoV3 info : interfaceConfig.getSelectableInterfaceSet()) {
            Integer ifIndex = info.getIfIndex();

            InterfaceNode node = interfaceNodeMap.get(ifIndex);
            if (node != null) {
                selectableInterfaceNodeMap.put(ifIndex.toString(), node);
            }
        }


        // LacpMappings receives every LACP entry, including ports whose aggregation is off, while
        // the raw connections only cover ports handled in the loop above.
        return new ServerInterfaceConfiguration(new LacpMappings(dot3AdAggPortTable.values()),
                interfaceConfig, selectableInterfaceNodeMap, rawInterfaceInfoConnectionMap);

    }

    /**
     * Builds a new, mutable outer map in which only the value sets are turned into immutable sets.
     * Keys and set contents are unchanged.
     */
    private static Map<Integer, Set<InterfaceInfoV3>> makeInterfaceInfoSetValuesImmutable(
            final Map<Integer, Set<InterfaceInfoV3>> map) {
        final Map<Integer, Set<InterfaceInfoV3>> tempL3toL2MemberMap = new HashMap<>();
        for (final Map.Entry<Integer, Set<InterfaceInfoV3>> entry : map.entrySet()) {
            tempL3toL2MemberMap.put(entry.getKey(), CollectionUtils.toImmutableSet(entry.getValue()));
        }
        return tempL3toL2MemberMap;
    }

    /**
     * The same wrapping as the method above, for sets of VLAN indexes.
     */
    private static Map<Integer, Set<Integer>> makeIntegerSetValuesImmutable(
            final Map<Integer, Set<Integer>> map) {
        final Map<Integer, Set<Integer>> tempL3toL2MemberMap = new HashMap<>();
        for (final Map.Entry<Integer, Set<Integer>> entry : map.entrySet()) {
            tempL3toL2MemberMap.put(entry.getKey(), CollectionUtils.toImmutableSet(entry.getValue()));
        }
        return tempL3toL2MemberMap;
    }


    /**
     * Pairs each VLAN with its member and association sets. A VLAN that has neither gets empty
     * sets instead of null, and both result maps are wrapped immutable.
     */
    private static Pair<Map<Integer, Vlan>, Map<String, Vlan>> createVlanMapPair(
            final Map<Integer, VlanInterfaceInfo> vlanInfoMap,
            final Map<Integer, Set<InterfaceInfoV3>> vlanToL2MemberMap,
            final Map<Integer, Set<InterfaceInfoV3>> vlanIndexToifIndexAssociationsMap) {

        final Map<Integer, Vlan> vlanMap = new HashMap<>();
        final Map<String, Vlan> vlanNameMap = new HashMap<>();

        for (final VlanInterfaceInfo vlanInfo : vlanInfoMap.values()) {
            final Integer vlanIndex = vlanInfo.getVlanIndex();
            Set<InterfaceInfoV3> members = vlanToL2MemberMap.get(vlanIndex);
            if (members == null) {
                members = new HashSet<>();
            }
            Set<InterfaceInfoV3> associations = vlanIndexToifIndexAssociationsMap.get(vlanIndex);
            if (associations == null) {
                associations = new HashSet<>();
            }
            final Vlan vlan = new Vlan(vlanInfo, members, associations);
            vlanMap.put(vlanIndex, vlan);
            // If two VLANs share a name, the one visited later replaces the earlier in the name
            // map. Since vlanInfoMap is a HashMap, which one that is is not defined.
            vlanNameMap.put(vlan.getName(), vlan);
        }
        return new ImmutablePair<>(CollectionUtils.toImmutableMap(vlanMap), CollectionUtils.toImmutableMap(vlanNameMap));
    }

    /**
     * Works in three passes. First it keeps only Ethernet-type VLAN entries. Then it binds layer 3
     * interfaces that no entry points at to a VLAN found by name. Last, it records the two-way
     * interface/VLAN links for every VLAN whose ifIndex names a known interface.
     */
    private static Map<Integer, VlanInterfaceInfo> createVlanInfoMap(
            final List<VlanInterfaceInfo> vtpVlanTable,
            final Map<Integer, InterfaceInfoV3> layer3InterfaceMap,
            final Map<Integer, InterfaceInfoV3> infoMap,
            final Map<Integer, Set<Integer>> ifIndexToVlanIndexAssociationsMap,
            final Map<Integer, Set<InterfaceInfoV3>> vlanIndexToifIndexAssociationsMap) {

        final Map<Integer, VlanInterfaceInfo> vlanMap = new HashMap<>();
        final Map<String, Integer> vlanNameMap = new HashMap<>();
        final Map<Integer, Set<Integer>> ifIndexToVlanIndexMap = new HashMap<>();

        for (final VlanInterfaceInfo vlanTableEntry : vtpVlanTable) {
            // Entries of other types are dropped here, so later membership or voice lookups on
            // such VLANs find nothing and return false.
            if (vlanTableEntry.getType() == VlanType.ETHERNET.getIntValue()) {
                final int vlanIndex = vlanTableEntry.getVlanIndex();
                // A later entry with the same VLAN index replaces the earlier one.
                vlanMap.put(vlanIndex, vlanTableEntry);
                final int ifIndex = vlanTableEntry.getIfIndex();
                // This local map records only which interfaces the table itself points at. The
                // second pass reads it to find layer 3 interfaces still unbound.
                Set<Integer> vlanIndexSet = ifIndexToVlanIndexMap.get(ifIndex);
                if (vlanIndexSet == null) {
                    vlanIndexSet = new HashSet<>();
                }
                vlanIndexSet.add(vlanIndex);
                ifIndexToVlanIndexMap.put(ifIndex, vlanIndexSet);
            }
        }
        // Example: layer 3 interface "Vlan20" at ifIndex 45, with no entry pointing at 45. Its
        // name resolves to VLAN 20, and that VLAN's entry is replaced by a copy carrying ifIndex
        // 45.
        for (final Integer l3ifIndex : layer3InterfaceMap.keySet()) {
            if (ifIndexToVlanIndexMap.get(l3ifIndex) == null) {
                final InterfaceInfoV3 ifInfo = infoMap.get(l3ifIndex);
                final String name = ifInfo.getInterfaceName();
                VlanInterfaceInfo vlanInfo = getFromName(name, vlanMap, vlanNameMap);
                if (vlanInfo != null) {
                    // The value returned by setIfIndex is the one stored, so the map holds the
                    // rebound entry.
                    vlanInfo = vlanInfo.setIfIndex(l3ifIndex);
                    vlanMap.put(vlanInfo.getVlanIndex(), vlanInfo);
                }
            }
        }
        for (final VlanInterfaceInfo vlanInfo : vlanMap.values()) {
            // VLANs whose ifIndex is not a known interface get no association entries.
            if (infoMap.get(vlanInfo.getIfIndex()) != null) {
                associateVlanIndextoIfIndexes(vlanInfo.getVlanIndex(), infoMap.get(vlanInfo.getIfIndex()), vlanIndexToifIndexAssociationsMap);
                associateIfIndextoVlanIndexes(vlanInfo.getIfIndex(), vlanInfo.getVlanIndex(), ifIndexToVlanIndexAssociationsMap);
            }
        }
        return vlanMap;
    }

    /**
     * Records which known VLANs a trunking port carries and marks the port as a trunk if it is
     * trunking or is itself a port-channel group interface. Example: port 10 trunks VLANs 1 and 20
     * while vlanMap holds 1, 20 and 30. Port 10's set becomes {1, 20}, and VLANs 1 and 20 each
     * gain port 10.
     */
    private static void associateTrunkPorts(
            final InterfaceInfoV3 ifInfo,
            final Map<Integer, VlanInterfaceInfo> vlanMap,
            final Map<Integer, VlanTrunkPortTableEntry> vlanTrunkPortTable,
            final Map<Integer, PagpEtherChannelTableEntry> pagpEtherChannelTable,
            final Map<Integer, Dot3AdAggPortTableEntry> dot3AdAggPortTable,
            final Map<Integer, Set<Integer>> ifIndexToVlanIndexAssociationsMap,
            final Map<Integer, Set<InterfaceInfoV3>> vlanIndexToifIndexAssociationsMap,
            final Set<Integer> trunkInterfaceSet) {

        final Integer ifIndex = ifInfo.getIfIndex();

        // Starts from links already recorded, such as those from createVlanInfoMap, so they are
        // kept rather than overwritten.
        Set<Integer> vlanAssociationSet = ifIndexToVlanIndexAssociationsMap.get(ifIndex);
        if (vlanAssociationSet == null) {
            vlanAssociationSet = new HashSet<>();
        }

        final VlanTrunkPortTableEntry vlanTrunkPortTableEntry = vlanTrunkPortTable.get(ifIndex);

        final boolean isTrunking = (vlanTrunkPortTableEntry != null && vlanTrunkPortTableEntry.isTrunking());
        if (isTrunking) {
            // Only VLANs present in vlanMap are tested. VLANs the port carries but that are
            // missing from the table, or were dropped as non-Ethernet, are ignored.
            for (final Integer vlanIndex : vlanMap.keySet()) {
                if (vlanTrunkPortTableEntry.isTrunkingVlan(vlanIndex)) {
                    vlanAssociationSet.add(vlanIndex);
                    associateVlanIndextoIfIndexes(vlanIndex, ifInfo, vlanIndexToifIndexAssociationsMap);
                }
            }
        }
        // Stored even when empty, so every interface that passes through here ends up with an
        // entry in the association map.
        ifIndexToVlanIndexAssociationsMap.put(ifIndex, vlanAssociationSet);

        // Recomputed from the full tables on every call. The result is the set of group ifIndexes,
        // not the member ports.
        final Set<Integer> portChannelIfIndexes = getPortChannelIfIndexes(pagpEtherChannelTable, dot3AdAggPortTable);

        final boolean isPortChannel = portChannelIfIndexes.contains(ifIndex);
        if (isTrunking || isPortChannel) {
            trunkInterfaceSet.add(ifIndex);
        }
    }

    /**
     * Get-or-create, then add and put back. The put is what stores a newly created set.
     */
    private static void associateIfIndextoVlanIndexes(
            final Integer ifIndex,
            final Integer vlanIndex,
            final Map<Integer, Set<Integer>> ifIndexToVlanIndexAssociationsMap) {

        Set<Integer> vlanAssociationSet = ifIndexToVlanIndexAssociationsMap.get(ifIndex);
        if (vlanAssociationSet == null) {
            vlanAssociationSet = new HashSet<>();
        }
        vlanAssociationSet.add(vlanIndex);
        ifIndexToVlanIndexAssociationsMap.put(ifIndex, vlanAssociationSet);
    }

    /**
     * Same get-or-create pattern keyed by VLAN index. Because the values form a HashSet, adding
     * the same interface twice leaves one entry.
     */
    public static void associateVlanIndextoIfIndexes(
            final Integer vlanIndex,
            final InterfaceInfoV3 ifInfo,
            final Map<Integer, Set<InterfaceInfoV3>> vlanIndexToifIndexAssociationsMap) {

        Set<InterfaceInfoV3> ifIndexAssociationSet = vlanIndexToifIndexAssociationsMap.get(vlanIndex);
        if (ifIndexAssociationSet == null) {
            ifIndexAssociationSet = new HashSet<>();
        }
        ifIndexAssociationSet.add(ifInfo);
        vlanIndexToifIndexAssociationsMap.put(vlanIndex, ifIndexAssociationSet);
    }


    /**
     * Handles access VLAN membership. Example: port 7 is in VLAN 10, whose ifIndex 50 is layer 3.
     * Then l3tol2[50] gains port 7, vlanToL2[10] gains port 7, and l2tol3[7] gains interface 50.
     * Returns false when the port has no membership entry or the VLAN is not in vlanMap.
     */
    private static boolean associateVlanMembers(
            final InterfaceInfoV3 ifInfo,
            final Map<Integer, VlanMembershipTableEntry> vlanPortMemberships,
            final Map<Integer, VlanInterfaceInfo> vlanMap,
            final Map<Integer, InterfaceInfoV3> l3IfIndexMap,
            final Map<Integer, Set<InterfaceInfoV3>> l3tol2MemberMap,
            final Map<Integer, Set<InterfaceInfoV3>> l2tol3AssociationMap,
            final Map<Integer, Set<InterfaceInfoV3>> vlanToL2MemberMap,
            final Map<Integer, Set<Integer>> ifIndexToVlanIndexAssociationsMap) {

        final Integer ifIndex = ifInfo.getIfIndex();
        final VlanMembershipTableEntry vlanMembershipTableEntry = vlanPortMemberships.get(ifIndex);
        if (vlanMembershipTableEntry != null) {
            final Integer vlanIndex = vlanMembershipTableEntry.getVlanindex();
            final VlanInterfaceInfo vlan = vlanMap.get(vlanIndex);
            if (vlan != null) {
                final int associateWithIndex = vlan.getIfIndex();
                // If the VLAN's interface is not layer 3, the port is still recorded as a VLAN
                // member but is linked to no layer 3 interface.
                if (l3IfIndexMap.containsKey(associateWithIndex)) {
                    addIndexKeyToSetMap(associateWithIndex, ifInfo, l3tol2MemberMap);
                    addIndexKeyToSetMap(vlanIndex, ifInfo, vlanToL2MemberMap);
                    addIndexKeyToSetMap(ifIndex, l3IfIndexMap.get(associateWithIndex), l2tol3AssociationMap);
                } else {
                    addIndexKeyToSetMap(vlanIndex, ifInfo, vlanToL2MemberMap);
                }
                // Also adds the access VLAN to the port's VLAN association set, alongside any
                // trunk VLANs recorded earlier.
                Set<Integer> vlanAssociationSet = ifIndexToVlanIndexAssociationsMap.get(ifIndex);
                if (vlanAssociationSet == null) {
                    vlanAssociationSet = new HashSet<>();
                    ifIndexToVlanIndexAssociationsMap.put(ifIndex, vlanAssociationSet);
                }
                vlanAssociationSet.add(vlanIndex);
                return true;
            }
        }
        return false;
    }

    /**
     * Mirrors associateVlanMembers for the voice VLAN, but leaves the interface-to-VLAN
     * association map untouched. A voice VLAN therefore shows up in VLAN membership but not in the
     * port's VLAN associations.
     */
    private static boolean associateVoiceVlan(
            final InterfaceInfoV3 ifInfo,
            final Map<Integer, VoiceVlanTableEntry> vmVoiceVlanTable,
            final Map<Integer, VlanInterfaceInfo> vlanMap,
            final Map<Integer, InterfaceInfoV3> l3IfIndexMap,
            final Map<Integer, Set<InterfaceInfoV3>> l3tol2MemberMap,
            final Map<Integer, Set<InterfaceInfoV3>> l2tol3AssociationMap,
            final Map<Integer, Set<InterfaceInfoV3>> vlanToL2MemberMap) {

        final Integer ifIndex = ifInfo.getIfIndex();
        final VoiceVlanTableEntry voiceVlanTableEntry = vmVoiceVlanTable.get(ifIndex);
        if (voiceVlanTableEntry != null) {
            final Integer vlanIndex = voiceVlanTableEntry.getVoiceVlanIndex();
            final VlanInterfaceInfo vlan = vlanMap.get(vlanIndex);
            if (vlan != null) {
                final int associateWithIndex = vlan.getIfIndex();
                if (l3IfIndexMap.containsKey(associateWithIndex)) {
                    addIndexKeyToSetMap(associateWithIndex, ifInfo, l3tol2MemberMap);
                    addIndexKeyToSetMap(vlanIndex, ifInfo, vlanToL2MemberMap);
                    addIndexKeyToSetMap(ifIndex, l3IfIndexMap.get(associateWithIndex), l2tol3AssociationMap);
                } else {
                    addIndexKeyToSetMap(vlanIndex, ifInfo, vlanToL2MemberMap);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * For a port on the layer 2 side of the sub-interface mapping, links it to each of its layer 3
     * associations that is a known layer 3 interface. Returns true if at least one link was made.
     */
    private static boolean associateSubInterfaces(
            final InterfaceInfoV3 ifInfo,
            final SubInterfaceMapping subInterfaceMapping,
            final Map<Integer, InterfaceInfoV3> l3IfIndexMap,
            final Map<Integer, Set<InterfaceInfoV3>> l3tol2MemberMap,
            final Map<Integer, Set<InterfaceInfoV3>> l2tol3AssociationMap,
            final Set<Integer> trunkInterfaceSet,
            final Set<Integer> subInterfaces) {

        final Integer ifIndex = ifInfo.getIfIndex();
        boolean isAssociated = false;
        Set<Integer> layer3Indexes;
        // Ports that reach here are normally excluded from layer 3 by isNotLayer3Interface, unless
        // they also appear on the layer 3 side of the mapping.
        if (subInterfaceMapping.containsLayer2(ifIndex)) {
            final SubInterfaceAssociation subInterfaceAssociation = subInterfaceMapping.getLayer2(ifIndex);
            layer3Indexes = subInterfaceAssociation.getLayer3Associations();
            for (final Integer associateWithIndex : layer3Indexes) {
                if (l3IfIndexMap.containsKey(associateWithIndex)) {
                    isAssociated = true;
                    // The layer 3 parent is the index marked as a trunk here, not the layer 2 port
                    // being handled.
                    trunkInterfaceSet.add(associateWithIndex);
                    addIndexKeyToSetMap(associateWithIndex, ifInfo, l3tol2MemberMap);
                    addIndexKeyToSetMap(ifIndex, l3IfIndexMap.get(associateWithIndex), l2tol3AssociationMap);
                    subInterfaces.add(ifIndex);
                }
            }
        }
        return isAssociated;
    }

    /**
     * Does two separate jobs. It records a raw connection for PAgP or static port-channel ports,
     * and it links the port to a layer 3 group interface. It returns true only for the link, so a
     * raw connection can be recorded while false is returned, and associateLacp may then replace
     * it.
     */
    private static boolean associatePagp(
            final InterfaceInfoV3 ifInfo,
            final Map<Integer, PagpEtherChannelTableEntry> pagpEtherChannelTable,
            final Map<Integer, PagpProtocolConfigTableEntry> pagpProtocolConfigTable,
            final Map<Integer, List<CdpCacheTableEntry>> cdpCacheTable,
            final Map<Integer, InterfaceInfoV3> l3IfIndexMap,
            final Map<Integer, Set<InterfaceInfoV3>> l3tol2MemberMap,
            final Map<Integer, Set<InterfaceInfoV3>> l2tol3AssociationMap,
            final Set<Integer> trunkInterfaceSet,
            final Map<Integer, Set<Integer>> ifIndexToVlanIndexAssociationsMap,
            final Map<Integer, Set<InterfaceInfoV3>> vlanIndexToifIndexAssociationsMap,
            final Map<Integer, RawInterfaceInfoConnection> rawInterfaceInfoConnectionMap) {

        final Integer ifIndex = ifInfo.getIfIndex();
        RawInterfaceInfoConnection rawConnection = null;
        final List<CdpCacheTableEntry> cdpCacheTableEntries = cdpCacheTable.get(ifIndex);
        final PagpProtocolConfigTableEntry pagpProtocolConfigTableEntry = pagpProtocolConfigTable.get(ifIndex);
        final PagpEtherChannelTableEntry pagpEtherChannelTableEntry = pagpEtherChannelTable.get(ifIndex);

        // A PAgP raw connection requires a config entry with a positive ifIndex, PAgP operation
        // mode, and a positive group ifIndex. The CDP list passed in may be null.
        if (pagpProtocolConfigTableEntry != null && pagpProtocolConfigTableEntry.getIfIndex() > 0 &&
                pagpEtherChannelTableEntry != null &&
                pagpEtherChannelTableEntry.getOperationMode() == PagpEtherChannelTableEntry.PagpOperationMode.PAGP.getIntValue() &&
                pagpEtherChannelTableEntry.getGroupIfIndex() > 0) {
            rawConnection = RawInterfaceInfoConnection.newPagpPortChannelInstance(cdpCacheTableEntries, pagpEtherChannelTableEntry, pagpProtocolConfigTableEntry);
            final RawInterfaceInfoConnection existingRawConnection = rawInterfaceInfoConnectionMap.put(ifIndex, rawConnection);
            if (existingRawConnection != null) {
                LOGGER.debug("Raw connection info object {} getting replaced by {}", existingRawConnection, rawConnection);
            }
        }


        if (pagpEtherChannelTableEntry != null) {
            final int pagpMode = pagpEtherChannelTableEntry.getOperationMode();

            // static port channels only get a connection when there is exactly one CDP entry
            if (pagpMode == PagpEtherChannelTableEntry.PagpOperationMode.MANUAL.getIntValue() && cdpCacheTableEntries != null && cdpCacheTableEntries.size() == 1) {
                CdpCacheTableEntry cdpCacheTableEntry = cdpCacheTableEntries.get(0);
                rawConnection = RawInterfaceInfoConnection.newStaticPortChannelInstance(cdpCacheTableEntry, pagpEtherChannelTableEntry);
                final RawInterfaceInfoConnection existingRawConnection = rawInterfaceInfoConnectionMap.put(ifIndex, rawConnection);
                if (existingRawConnection != null) {
                    LOGGER.debug("Raw connection info object {} getting replaced by {}", existingRawConnection, rawConnection);
                }
            }

            // Any other operation mode leaves the port unlinked even if it has a group index.
            if (pagpMode == PagpEtherChannelTableEntry.PagpOperationMode.MANUAL.getIntValue() ||
                    pagpMode == PagpEtherChannelTableEntry.PagpOperationMode.PAGP.getIntValue()) {
                final int groupIfIndex = pagpEtherChannelTableEntry.getGroupIfIndex();
                // A group interface that is not layer 3 gives no link, and the method falls
                // through to return false.
                if (l3IfIndexMap.containsKey(groupIfIndex)) {
                    addIndexKeyToSetMap(groupIfIndex, ifInfo, l3tol2MemberMap);
                    addIndexKeyToSetMap(ifIndex, l3IfIndexMap.get(groupIfIndex), l2tol3AssociationMap);
                    // This is a trunk port if it's connected to a port-channel interface.
                    inferL2PortTrunking(ifInfo, groupIfIndex, trunkInterfaceSet, ifIndexToVlanIndexAssociationsMap, vlanIndexToifIndexAssociationsMap);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only ports whose LACP aggregation is on are handled. CDP entries are sorted into exactly
     * one, more than one, or none, where a null or empty list counts as none. The single entry, if
     * any, goes into the raw connection. A raw connection is recorded whenever aggregation is on,
     * but true is returned only when the group interface is layer 3.
     */
    private static boolean associateLacp(
            final String deviceIpString,
            final InterfaceInfoV3 ifInfo,
            final Map<Integer, Dot3AdAggPortTableEntry> dot3AdAggPortTable,
            final Map<Integer, List<CdpCacheTableEntry>> cdpCacheTable,
            final Map<Integer, Set<Integer>> ifIndexToVlanIndexAssociationsMap,
            final Map<Integer, Set<InterfaceInfoV3>> vlanIndexToifIndexAssociationsMap,
            final Map<Integer, InterfaceInfoV3> l3IfIndexMap,
            final Map<Integer, Set<InterfaceInfoV3>> l3tol2MemberMap,
            final Map<Integer, Set<InterfaceInfoV3>> l2tol3AssociationMap,
            final Set<Integer> trunkInterfaceSet,
            final Map<Integer, RawInterfaceInfoConnection> rawInterfaceInfoConnectionMap,
            final boolean useCdpInfo) {

        final Integer ifIndex = ifInfo.getIfIndex();
        RawInterfaceInfoConnection rawConnection = null;
        final Dot3AdAggPortTableEntry dot3AdAggPortTableEntry = dot3AdAggPortTable.get(ifIndex);
        if (dot3AdAggPortTableEntry != null && dot3AdAggPortTableEntry.isAggregateOn()) {
            CdpCacheTableEntry cdpEntry = null;
            boolean missingCdpEntry = false;
            boolean multipleCdpEntries = false;
            final List<CdpCacheTableEntry> cdpEntries = cdpCacheTable.get(ifIndex);
            if (cdpEntries != null && !cdpEntries.isEmpty()) {
                if (cdpEntries.size() == 1) {
                    cdpEntry = cdpEntries.get(0);
                } else {
                    multipleCdpEntries = true;
                }
            } else {
                missingCdpEntry = true;
            }
            // With the flag on, exactly one CDP entry selects the LACP-with-CDP connection type,
            // and the other cases only add the port to a warning batch.
            if (useCdpInfo) {
                if (cdpEntry != null) {
                    rawConnection = RawInterfaceInfoConnection.newLacpWithCdpPortChannelInstance(dot3AdAggPortTableEntry, cdpEntry);
                }
                if (multipleCdpEntries) {
                    TOO_MANY_CDP_ENTRIES_BATCHING_LOGGERS.getLogger(deviceIpString).addItem(String.valueOf(ifIndex));
                }
                if (missingCdpEntry) {
                    MISSING_CDP_ENTRIES_BATCHING_LOGGERS.getLogger(deviceIpString).addItem(String.valueOf(ifIndex));
                }
            }

            // Used when the flag is off or there is not exactly one CDP entry. The entry passed is
            // null unless there was exactly one. Example: flag off with one CDP entry still yields
            // a plain LACP connection that carries that entry.
            if (rawConnection == null) {
                rawConnection = RawInterfaceInfoConnection.newLacpPortChannelInstance(dot3AdAggPortTableEntry, cdpEntry);
            }
            // This replaces any raw connection recorded earlier for the index, for example by
            // associatePagp in the same iteration.
            final RawInterfaceInfoConnection existingRawConnection = rawInterfaceInfoConnectionMap.put(ifIndex, rawConnection);
            if (existingRawConnection != null) {
                LOGGER.debug("Raw connection info object {} getting replaced by {}", existingRawConnection, rawConnection);
            }

            final Integer groupIfIndex = dot3AdAggPortTableEntry.getGroupIfIndex();
            if (l3IfIndexMap.containsKey(groupIfIndex)) {
                addIndexKeyToSetMap(groupIfIndex, ifInfo, l3tol2MemberMap);
                addIndexKeyToSetMap(ifIndex, l3IfIndexMap.get(groupIfIndex), l2tol3AssociationMap);

                // This is a trunk port if it's connected to a port-channel interface.
                inferL2PortTrunking(ifInfo, groupIfIndex, trunkInterfaceSet, ifIndexToVlanIndexAssociationsMap, vlanIndexToifIndexAssociationsMap);

                return true;
            }
        }
        return false;
    }


    /**
     * Marks a port-channel member as a trunk and copies the group interface's VLAN links onto it.
     * Example: group 100 links VLANs {10, 20} and port 5 has none. Port 5 gets {10, 20}, and VLANs
     * 10 and 20 each gain port 5.
     */
    private static void inferL2PortTrunking(
            final InterfaceInfoV3 ifInfo,
            final Integer groupIfIndex,
            final Set<Integer> trunkInterfaceSet,
            final Map<Integer, Set<Integer>> ifIndexToVlanIndexAssociationsMap,
            final Map<Integer, Set<InterfaceInfoV3>> vlanIndexToifIndexAssociationsMap) {

        final Integer ifIndex = ifInfo.getIfIndex();
        // A port already marked as a trunk, for example by its own trunk table entry, keeps only
        // the VLANs it had and inherits nothing from the group.
        if (!trunkInterfaceSet.contains(ifIndex)) {
            trunkInterfaceSet.add(ifIndex);

            // The group's set is only read from. A fresh empty set used when the group has no
            // links is never stored.
            Set<Integer> tempL3VlanAssociations = ifIndexToVlanIndexAssociationsMap.get(groupIfIndex);
            if (tempL3VlanAssociations == null) {
                tempL3VlanAssociations = new HashSet<>();
            }

            Set<Integer> tempL2VlanAssociations = ifIndexToVlanIndexAssociationsMap.get(ifIndex);
            if (tempL2VlanAssociations == null) {
                tempL2VlanAssociations = new HashSet<>();
            }

            // Merges rather than replaces, so VLAN links the port already had, such as an access
            // VLAN, are kept.
            tempL2VlanAssociations.addAll(tempL3VlanAssociations);
            ifIndexToVlanIndexAssociationsMap.put(ifIndex, tempL2VlanAssociations);

            for (Integer vlanIndex : tempL3VlanAssociations) {
                Set<InterfaceInfoV3> tempVlanL2Association = vlanIndexToifIndexAssociationsMap.get(vlanIndex);
                if (tempVlanL2Association == null) {
                    tempVlanL2Association = new HashSet<>();
                }
                tempVlanL2Association.add(ifInfo);
                vlanIndexToifIndexAssociationsMap.put(vlanIndex, tempVlanL2Association);
            }
        }
    }

    /**
     * Get-or-create, then add and put back, keyed by ifIndex or VLAN index depending on the map.
     * The put stores a newly created set.
     */
    private static void addIndexKeyToSetMap(
            final Integer indexKey,
            final InterfaceInfoV3 addToSet,
            final Map<Integer, Set<InterfaceInfoV3>> indexToSetMap) {

        Set<InterfaceInfoV3> set = indexToSetMap.get(indexKey);
        if (set == null) {
            set = new HashSet<>();
        }
        set.add(addToSet);
        indexToSetMap.put(indexKey, set);
    }

    /**
     * Resolves a VLAN from an interface name. An exact name lookup comes first. Failing that, the
     * name is lowercased and, if it starts with "vlan", the text after those four characters is
     * taken. Example: "Vlan20" gives "20", then 20, then vlanMap.get(20). A bare "vlan" gives
     * empty text and returns null.
     */
    private static VlanInterfaceInfo getFromName(final String vlanName, final Map<Integer, VlanInterfaceInfo> vlanMap, final Map<String, Integer> vlanNameMap) {
        if (vlanName != null) {
            Integer vlanIndex = vlanNameMap.get(vlanName);
            if (vlanIndex != null) {
                return vlanMap.get(vlanIndex);
            } else {
                final String lowerCaseName = vlanName.toLowerCase();
                if (lowerCaseName.startsWith("vlan")) {
                    // startsWith already holds, so indexOf returns 0 and the cut always begins
                    // right after the prefix.
                    final String vlanIndexString = lowerCaseName.substring(lowerCaseName.indexOf("vlan") + "vlan".length(), lowerCaseName.length());
                    if (vlanIndexString.isEmpty()) {
                        return null;
                    }
                    // Text that does not match the pattern returns null without any parse attempt.
                    final boolean isNumber = CommonRegexPatterns.FIRST_NUMBER_PATTERN.matcher(vlanIndexString).matches();
                    if (isNumber) {
                        try {
                            // Only the text before the first space is parsed, so "20 voice"
                            // becomes 20. If the space is at position 0, the whole text is parsed
                            // instead.
                            final int space = vlanIndexString.indexOf(' ');
                            String parseString = "";
                            if (space > 0) {
                                parseString = vlanIndexString.substring(0, space);
                            } else {
                                parseString = vlanIndexString;
                            }
                            vlanIndex = Integer.parseInt(parseString);
                            return vlanMap.get(vlanIndex);
                        } catch (final Exception e) {
                            LOGGER.error("invalid vlanIndexString: " + vlanIndexString);
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Collects group ifIndexes of PAgP entries in MANUAL or PAgP mode and of LACP entries with
     * aggregation on, keeping only positive values. It accepts null tables, and when both are null
     * or empty it returns an immutable empty set.
     */
    private static Set<Integer> getPortChannelIfIndexes(
            final Map<Integer, PagpEtherChannelTableEntry> pagpEtherChannelTable,
            final Map<Integer, Dot3AdAggPortTableEntry> dot3AdAggPortTable) {

        if ((pagpEtherChannelTable != null && !pagpEtherChannelTable.isEmpty())
                || (dot3AdAggPortTable != null && !dot3AdAggPortTable.isEmpty())) {
            final Set<Integer> aggregateIfIndexes = new HashSet<>();
            if (pagpEtherChannelTable != null) {
                for (final PagpEtherChannelTableEntry pagpEntry : pagpEtherChannelTable.values()) {
                    final int pagpMode = pagpEntry.getOperationMode();
                    if (pagpMode == PagpEtherChannelTableEntry.PagpOperationMode.MANUAL.getIntValue() ||
                            pagpMode == PagpEtherChannelTableEntry.PagpOperationMode.PAGP.getIntValue()) {
                        final int groupIfIndex = pagpEntry.getGroupIfIndex();
                        if (groupIfIndex > 0) {
                            aggregateIfIndexes.add(groupIfIndex);
                        }
                    }
                }
            }
            if (dot3AdAggPortTable != null) {
                for (final Dot3AdAggPortTableEntry dot3AdAggPortTableEntry : dot3AdAggPortTable.values()) {
                    if (dot3AdAggPortTableEntry.isAggregateOn()) {
                        final int groupIfIndex = dot3AdAggPortTableEntry.getGroupIfIndex();
                        if (groupIfIndex > 0) {
                            aggregateIfIndexes.add(groupIfIndex);
                        }
                    }
                }
            }
            return aggregateIfIndexes;
        }
        return Collections.emptySet();
    }

    /**
     * The checks run in priority order. The layer 3 side of the sub-interface mapping wins over
     * the layer 2 side. Next, Ethernet, gigabit or AAL5 interfaces with no IP count as layer 2
     * when the vendor name matches the string checked here, ignoring case. After that the
     * supported-type set decides. Example: an ETHERNET_CSMACD port without an IP is layer 2 for
     * that vendor but layer 3 for any other vendor.
     */
    private static boolean isNotLayer3Interface(
            final Vendor vendor,
            final int ifIndex,
            final InterfaceType ifType,
            final IpAddress ipAddress,
            final SubInterfaceMapping subInterfaceMapping) {

        if (subInterfaceMapping.containsLayer3(ifIndex)) {
            return false;
        } else if (subInterfaceMapping.containsLayer2(ifIndex)) {
            return true;
        } else if ("Cisco".equalsIgnoreCase(vendor.getVendorName())
                && (InterfaceType.AAL5.equals(ifType) || InterfaceType.ETHERNET_CSMACD.equals(ifType) || InterfaceType.GIGABIT_ETHERNET.equals(ifType))
                && ipAddress == null) {
            return true;
        } else if (ifType != null && SUPPORTED_IF_TYPES.contains(ifType)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns the layer 3 interfaces keyed by ifIndex, and as a side effect adds to the caller's
     * set those that are on the layer 3 side of the sub-interface mapping. Interfaces left out
     * here still reach the layer 2 association loop.
     */
    public static Map<Integer, InterfaceInfoV3> findLayer3Interfaces(
            final Vendor deviceVendor,
            final Map<Integer, InterfaceInfoV3> ifIndexToInfoMap,
            final Set<Integer> subInterfaceParentSet,
            final SubInterfaceMapping subInterfaceMapping) {

        final Map<Integer, InterfaceInfoV3> layer3IntefaceMap = new HashMap<>();

        for (final InterfaceInfoV3 ifInfo : ifIndexToInfoMap.values()) {
            final String ifName = ifInfo.getInterfaceName();
            final Integer ifIndex = ifInfo.getIfIndex();
            final InterfaceType ifType = ifInfo.getInterfaceType();
            final IpAddress ipAddress = ifInfo.getIpAddress();
            // This prefix test is case-sensitive. Interfaces skipped here are never layer 3,
            // whatever their type or address.
            if (ifName != null && (ifName.startsWith("EOBC") || ifName.startsWith("unrouted VLAN"))) {
                continue;
            } else if (isNotLayer3Interface(deviceVendor, ifIndex, ifType, ipAddress, subInterfaceMapping) == false) {
                layer3IntefaceMap.put(ifIndex, ifInfo);
                if (subInterfaceMapping.containsLayer3(ifIndex)) {
                    subInterfaceParentSet.add(ifIndex);
                }
            }
        }

        return layer3IntefaceMap;
    }


    /**
     * Adds a CDP-only raw connection for an ifIndex that has at least one CDP entry and no
     * connection yet. Because it runs after the PAgP and LACP steps, their port-channel records
     * take priority over this one.
     */
    private static void createCdpRawConnection(final Integer ifIndex, final Map<Integer, List<CdpCacheTableEntry>> cdpCacheTable, final Map<Integer, RawInterfaceInfoConnection> rawInterfaceInfoConnectionMap) {
        final List<CdpCacheTableEntry> cdpCacheTableEntries = cdpCacheTable.get(ifIndex);
        if (!rawInterfaceInfoConnectionMap.containsKey(ifIndex)) {
            if (cdpCacheTableEntries != null && !cdpCacheTableEntries.isEmpty()) {
                final RawInterfaceInfoConnection rawConnection = RawInterfaceInfoConnection.newCdpConnectionInstance(cdpCacheTableEntries);
                final RawInterfaceInfoConnection existingRawConnection = rawInterfaceInfoConnectionMap.put(ifIndex, rawConnection);
                if (existingRawConnection != null) {
                    LOGGER.debug("Raw connection info object {} getting replaced by {}", existingRawConnection, rawConnection);
                }
            }
        }
    }


}
