/*
 * Orders the devices a flow passes through, and picks which flow technology a flow record matches.
 * Each device's ingress and egress interfaces are resolved to IPv4 subnets.
 * createSubnetToDeviceInOutMap then groups the devices by subnet, into three sets per subnet.
 * getDeviceOrderForPaths walks that map with the backwards and forwards chain builders, which
 * share the map's triples and empty sets in them as they go, so each link is followed once. The
 * statistics entry point first turns per-device interface names into the same interface map. The
 * technology lookup only reads a fixed table built once at class load.
 */
package com.melritix.lanet.client.core.netflow;

import com.melritix.commons.collection.tuple.MutableTriple;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.command.system.FlowStatistics;
import com.melritix.lanet.client.ui.topology.TopologyUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.common.domain.ip.Ipv4Subnet;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.configmanager.SubnetOverrideSettings;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.core.topology.netflow.FlowDescriptor;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceConfiguration;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class FlowPathAnalysisUtils {
    /**
     * Each value lists alternative element sets, one IPv4 form and one IPv6 form. A flow matches a
     * type when its attributes contain every element of any one of those sets.
     */
    private static final Map<FlowTechnologyType, List<Set<InfoElementId>>> SUPPORTED_FLOW_TECH_TYPES_TO_REQUIRED_ELEMENTS_MAP;

    static{
        // A LinkedHashMap is needed because a HashMap would iterate in no defined order. The
        // first-match lookup could then return NETFLOW for a flow that also meets the MEDIANET or
        // AVC sets.
        Map<FlowTechnologyType, List<Set<InfoElementId>>> supportedFlowTechTypeNamesToRequiredElementsMap = new LinkedHashMap<>();
        //Order of this loading is for specificity of the tech types when using the first match of tech type
        //After adding each set of required flow elements to a list, use the list to put all current current possible permutations of the required sets
        List<Set<InfoElementId>> requiredElementsList = new ArrayList<>();
        Set<InfoElementId> requiredElements = new HashSet<>();
        requiredElements.add(SnmpInfoElements.IPV4_SRC_ADDR.getId());
        requiredElements.add(SnmpInfoElements.IPV4_DST_ADDR.getId());
        requiredElements.add(SnmpInfoElements.PROTOCOL.getId());
        // RTP_SSRC is the only element that sets MEDIANET apart; the rest of this set equals the
        // NETFLOW IPv4 set.
        requiredElements.add(SnmpInfoElements.RTP_SSRC.getId());
        requiredElementsList.add(requiredElements);
        requiredElements = new HashSet<>();
        requiredElements.add(SnmpInfoElements.IPV6_SRC_ADDR.getId());
        requiredElements.add(SnmpInfoElements.IPV6_DST_ADDR.getId());
        requiredElements.add(SnmpInfoElements.PROTOCOL.getId());
        requiredElements.add(SnmpInfoElements.RTP_SSRC.getId());
        requiredElementsList.add(requiredElements);
        supportedFlowTechTypeNamesToRequiredElementsMap.put(FlowTechnologyType.MEDIANET, requiredElementsList);

        requiredElementsList = new ArrayList<>();
        requiredElements = new HashSet<>();
        requiredElements.add(SnmpInfoElements.IPV4_SRC_ADDR.getId());
        requiredElements.add(SnmpInfoElements.IPV4_DST_ADDR.getId());
        requiredElements.add(SnmpInfoElements.PROTOCOL.getId());
        // ART_COUNT_RETRANSMISSIONS sets AVC apart. A flow carrying it but not RTP_SSRC fails both
        // MEDIANET sets and matches here.
        requiredElements.add(SnmpInfoElements.ART_COUNT_RETRANSMISSIONS.getId());
        requiredElementsList.add(requiredElements);
        requiredElements = new HashSet<>();
        requiredElements.add(SnmpInfoElements.IPV6_SRC_ADDR.getId());
        requiredElements.add(SnmpInfoElements.IPV6_DST_ADDR.getId());
        requiredElements.add(SnmpInfoElements.PROTOCOL.getId());
        requiredElements.add(SnmpInfoElements.ART_COUNT_RETRANSMISSIONS.getId());
        requiredElementsList.add(requiredElements);
        supportedFlowTechTypeNamesToRequiredElementsMap.put(FlowTechnologyType.AVC, requiredElementsList);

        requiredElementsList = new ArrayList<>();
        requiredElements = new HashSet<>();
        requiredElements.add(SnmpInfoElements.IPV4_SRC_ADDR.getId());
        requiredElements.add(SnmpInfoElements.IPV4_DST_ADDR.getId());
        requiredElements.add(SnmpInfoElements.PROTOCOL.getId());
        requiredElementsList.add(requiredElements);
        requiredElements = new HashSet<>();
        requiredElements.add(SnmpInfoElements.IPV6_SRC_ADDR.getId());
        requiredElements.add(SnmpInfoElements.IPV6_DST_ADDR.getId());
        requiredElements.add(SnmpInfoElements.PROTOCOL.getId());
        requiredElementsList.add(requiredElements);
        supportedFlowTechTypeNamesToRequiredElementsMap.put(FlowTechnologyType.NETFLOW, requiredElementsList);

        SUPPORTED_FLOW_TECH_TYPES_TO_REQUIRED_ELEMENTS_MAP = Collections.unmodifiableMap(supportedFlowTechTypeNamesToRequiredElementsMap);
    }

    private FlowPathAnalysisUtils() { }

    /**
     * Returns the first technology, in table order, for which the flow's attribute keys contain
     * every id of at least one required set. Example: the keys {IPV4_SRC_ADDR, IPV4_DST_ADDR,
     * PROTOCOL, ART_COUNT_RETRANSMISSIONS} fail both MEDIANET sets, since RTP_SSRC is absent. They
     * match the AVC IPv4 set and return AVC, even though the NETFLOW set is also met.
     */
    public static FlowTechnologyType getMostSpecificFlowTechnologyType(final FlowDescriptor flowDescriptor){
        ValidationUtils.checkNull(flowDescriptor);

        final Set<InfoElementId> flowElementIds = flowDescriptor.getAttributesMap().keySet();

        for(final Map.Entry<FlowTechnologyType, List<Set<InfoElementId>>> entry : SUPPORTED_FLOW_TECH_TYPES_TO_REQUIRED_ELEMENTS_MAP.entrySet()){
            final List<Set<InfoElementId>> requiredElementsList = entry.getValue();

            for(Set<InfoElementId> requiredElements : requiredElementsList){
                if(flowElementIds.containsAll(requiredElements)){
                    return entry.getKey();
                }
            }

        }
        // Reached when no set matches, which includes a flow with an empty attribute map; callers
        // must handle a null result.
        return null;
    }


    /**
     * Builds one triple per subnet. The first set holds devices whose ingress interface is on the
     * subnet, the second devices with both interfaces on it, and the third devices whose egress is
     * on it. A device with ingress on S1 and egress on S2 goes into S1's first set and S2's third
     * set. A device with both on S1 goes only into S1's second set. The outer HashMap has no
     * defined order, while each LinkedHashSet keeps devices in flowInterfacesMap's order.
     */
    private static Map<Ipv4Subnet, MutableTriple<Set<DeviceSerial>, Set<DeviceSerial>, Set<DeviceSerial>>> createSubnetToDeviceInOutMap(final HierarchyMonitorModel monitorModel, final SdfConfigManager configManager, final Map<DeviceSerial, FlowDeviceInterfaceIds> flowInterfacesMap){

        final Map<Ipv4Subnet, MutableTriple<Set<DeviceSerial>, Set<DeviceSerial>, Set<DeviceSerial>>> subnetToDeviceInOutMap = new HashMap<>();
        final SubnetOverrideSettings subnetOverrideSettings = configManager.getSubnetOverrideSettings();

        for(final Map.Entry<DeviceSerial, FlowDeviceInterfaceIds> entry : flowInterfacesMap.entrySet()){
            final DeviceSerial deviceSerial = entry.getKey();
            final FlowDeviceInterfaceIds flowDeviceInterfaceIds = entry.getValue();
            final RouterMonitorModel rmm = monitorModel.getRouter(deviceSerial);
            // A device missing from the monitor model still has its subnets looked up, with a null
            // interface configuration passed to TopologyUtils.getSubnet.
            final InterfaceConfiguration ifConfig = (rmm != null) ? rmm.getInterfaceConfiguration() : null;

            final InterfaceId inInterfaceId = flowDeviceInterfaceIds.getInInterfaceId();
            final InterfaceId outInterfaceId = flowDeviceInterfaceIds.getOutInterfaceId();

            final Ipv4Subnet inSubnet = TopologyUtils.getSubnet(inInterfaceId, ifConfig, subnetOverrideSettings);
            final Ipv4Subnet outSubnet = TopologyUtils.getSubnet(outInterfaceId, ifConfig, subnetOverrideSettings);

            // The inSubnet null check keeps a device whose two subnets are both null out of this
            // branch, since Objects.equals treats null as equal to null. Such a device is placed
            // in no set at all.
            if((inSubnet != null) && Objects.equals(inSubnet, outSubnet)){
                MutableTriple<Set<DeviceSerial>, Set<DeviceSerial>, Set<DeviceSerial>> subnetDeviceInOutTriple =  subnetToDeviceInOutMap.get(inSubnet);
                // Triples are created lazily, all three sets empty, the first time a subnet is
                // seen. So every subnet key in the map has a non-null triple.
                if(subnetDeviceInOutTriple == null){
                    final Set<DeviceSerial> inDevices = new LinkedHashSet<>();
                    final Set<DeviceSerial> inOutDevices = new LinkedHashSet<>();
                    final Set<DeviceSerial> outDevices = new LinkedHashSet<>();
                    subnetDeviceInOutTriple = MutableTriple.makeTriple(inDevices, inOutDevices, outDevices);
                    subnetToDeviceInOutMap.put(inSubnet, subnetDeviceInOutTriple);
                }
                Set<DeviceSerial> inOutDevices = subnetDeviceInOutTriple.getSecond();
                inOutDevices.add(deviceSerial);
            }
            else{
                // When only one side resolves to a subnet, only that side is recorded.
                if(inSubnet != null){
                    MutableTriple<Set<DeviceSerial>, Set<DeviceSerial>, Set<DeviceSerial>> subnetDeviceInOutTriple =  subnetToDeviceInOutMap.get(inSubnet);
                    if(subnetDeviceInOutTriple == null){
                        final Set<DeviceSerial> inDevices = new LinkedHashSet<>();
                        final Set<DeviceSerial> inOutDevices = new LinkedHashSet<>();
                        final Set<DeviceSerial> outDevices = new LinkedHashSet<>();
                        subnetDeviceInOutTriple = MutableTriple.makeTriple(inDevices, inOutDevices, outDevices);
                        subnetToDeviceInOutMap.put(inSubnet, subnetDeviceInOutTriple);
                    }
                    Set<DeviceSerial> inDevices = subnetDeviceInOutTriple.getFirst();
                    inDevices.add(deviceSerial);
                }

                if(outSubnet != null){
                    MutableTriple<Set<DeviceSerial>, Set<DeviceSerial>, Set<DeviceSerial>> subnetDeviceInOutTriple =  subnetToDeviceInOutMap.get(outSubnet);
                    if(subnetDeviceInOutTriple == null){
                        final Set<DeviceSerial> inDevices = new LinkedHashSet<>();
                        final Set<DeviceSerial> inOutDevices = new LinkedHashSet<>();
                        final Set<DeviceSerial> outDevices = new LinkedHashSet<>();
                        subnetDeviceInOutTriple = MutableTriple.makeTriple(inDevices, inOutDevices, outDevices);
                        subnetToDeviceInOutMap.put(outSubnet, subnetDeviceInOutTriple);
                    }
                    Set<DeviceSerial> outDevices = subnetDeviceInOutTriple.getThird();
                    outDevices.add(deviceSerial);
                }
            }
        }

        return subnetToDeviceInOutMap;
    }

    /**
     * Builds the part of the path up to and through this subnet. For each device sending onto it
     * (the third set), the walk recurses into that device's ingress subnet, so upstream devices
     * come first. It then appends this subnet's both-sides devices and receiving devices. It
     * returns an empty list when the subnet has no triple, as happens once getDeviceOrderForPaths
     * has removed it.
     */
    private static List<DeviceSerial> getBackwardsDeviceChain(final Ipv4Subnet subnet, final Map<Ipv4Subnet, MutableTriple<Set<DeviceSerial>, Set<DeviceSerial>, Set<DeviceSerial>>> subnetsToDeviceInOutMap, final Map<DeviceSerial, Ipv4Subnet> deviceToInSubnetMap){
        final List<DeviceSerial> deviceOrderChain = new ArrayList<>();
        final MutableTriple<Set<DeviceSerial>, Set<DeviceSerial>, Set<DeviceSerial>> inOutDevicesTriple = subnetsToDeviceInOutMap.get(subnet);
        if(inOutDevicesTriple != null){
            final Set<DeviceSerial> outDevices = inOutDevicesTriple.getThird();
            // Emptying the third set before the loop marks this subnet's upstream links as
            // followed. This stops a cycle of subnets from recursing forever. The emptied triple
            // stays in the shared map and is seen by every later call.
            inOutDevicesTriple.setThird(Collections.EMPTY_SET);
            for(DeviceSerial outDevice : outDevices){
                final Ipv4Subnet outSubnet = deviceToInSubnetMap.get(outDevice);
                if(outSubnet != null){
                    // The recursive result ends with the upstream subnet's first set, which
                    // contains outDevice itself, because outDevice's ingress is on that subnet.
                    // That is why outDevice is not added separately here.
                    final List<DeviceSerial> backwardsDeviceChain = getBackwardsDeviceChain(outSubnet, subnetsToDeviceInOutMap, deviceToInSubnetMap);
                    deviceOrderChain.addAll(backwardsDeviceChain);
                }
                else{
                    // A device with no known ingress subnet starts a chain, so it is added
                    // directly.
                    deviceOrderChain.add(outDevice);
                }
            }

            final Set<DeviceSerial> inOutDevices = inOutDevicesTriple.getSecond();
            deviceOrderChain.addAll(inOutDevices);

            final Set<DeviceSerial> inDevices = inOutDevicesTriple.getFirst();
            deviceOrderChain.addAll(inDevices);
        }
        return deviceOrderChain;
    }


    /**
     * Mirror of getBackwardsDeviceChain for the part of the path after this subnet. It adds the
     * sending and both-sides devices first. Then, for each receiving device (the first set), it
     * appends the chain from that device's egress subnet, found through deviceToOutSubnetMap.
     */
    private static List<DeviceSerial> getForwardsDeviceChain(final Ipv4Subnet subnet, final Map<Ipv4Subnet, MutableTriple<Set<DeviceSerial>, Set<DeviceSerial>, Set<DeviceSerial>>> subnetsToDeviceInOutMap, final Map<DeviceSerial, Ipv4Subnet> deviceToOutSubnetMap){
        final List<DeviceSerial> deviceOrderChain = new ArrayList<>();
        final MutableTriple<Set<DeviceSerial>, Set<DeviceSerial>, Set<DeviceSerial>> inOutDevicesTriple = subnetsToDeviceInOutMap.get(subnet);
        if(inOutDevicesTriple != null){
            final Set<DeviceSerial> outDevices = inOutDevicesTriple.getThird();
            deviceOrderChain.addAll(outDevices);

            final Set<DeviceSerial> inOutDevices = inOutDevicesTriple.getSecond();
            deviceOrderChain.addAll(inOutDevices);

            final Set<DeviceSerial> inDevices = inOutDevicesTriple.getFirst();
            // Clearing the first set marks the downstream links as followed. The third set is left
            // alone, so each direction has its own visited mark.
            inOutDevicesTriple.setFirst(Collections.EMPTY_SET);
            for(DeviceSerial inDevice : inDevices){
                final Ipv4Subnet inSubnet = deviceToOutSubnetMap.get(inDevice);
                if(inSubnet != null){
                    // The recursive chain begins with the next subnet's third set, which contains
                    // inDevice, so inDevice stays ahead of everything further downstream.
                    final List<DeviceSerial> forwardsDeviceChain = getForwardsDeviceChain(inSubnet, subnetsToDeviceInOutMap, deviceToOutSubnetMap);
                    deviceOrderChain.addAll(forwardsDeviceChain);
                }
                else{
                    deviceOrderChain.add(inDevice);
                }
            }

        }
        return deviceOrderChain;
    }

    /**
     * Returns devices in flow direction, upstream first, as far as subnet links allow, followed by
     * any device not yet placed; a null or empty map gives an empty list. Example: A receives on
     * S1 and sends on S2, and B receives on S2 and sends on S3. Starting at S2, the backwards walk
     * yields [A, B] and the forwards walk adds B again. The final set drops the repeat, so the
     * result is [A, B].
     */
    public static List<DeviceSerial> getDeviceOrderForPaths(final HierarchyMonitorModel monitorModel, final SdfConfigManager configManager, final Map<DeviceSerial, FlowDeviceInterfaceIds> flowInterfacesMap){
        if((flowInterfacesMap != null) && !flowInterfacesMap.isEmpty()){
            final List<List<DeviceSerial>> deviceOrderChains = new ArrayList<>();
            final Map<Ipv4Subnet, MutableTriple<Set<DeviceSerial>, Set<DeviceSerial>, Set<DeviceSerial>>> subnetsToDeviceInOutMap = createSubnetToDeviceInOutMap(monitorModel, configManager, flowInterfacesMap);
            // Reverse indexes from each device to the subnet of its ingress or egress interface;
            // the chain walks use them to hop to the neighbouring subnet. Devices with equal in
            // and out subnets appear in neither index.
            final Map<DeviceSerial, Ipv4Subnet> deviceToInSubnetMap = new HashMap<>();
            final Map<DeviceSerial, Ipv4Subnet> deviceToOutSubnetMap = new HashMap<>();

            for(Map.Entry<Ipv4Subnet, MutableTriple<Set<DeviceSerial>, Set<DeviceSerial>, Set<DeviceSerial>>> entry : subnetsToDeviceInOutMap.entrySet()){
                final Ipv4Subnet subnet = entry.getKey();
                final MutableTriple<Set<DeviceSerial>, Set<DeviceSerial>, Set<DeviceSerial>> inOutDevices = entry.getValue();

                final Set<DeviceSerial> inDevices = inOutDevices.getFirst();
                for(DeviceSerial inDevice : inDevices){
                    deviceToInSubnetMap.put(inDevice, subnet);
                }

                final Set<DeviceSerial> outDevices = inOutDevices.getThird();
                for(DeviceSerial outDevice : outDevices){
                    deviceToOutSubnetMap.put(outDevice, subnet);
                }
            }


            // Each pass takes whichever entry the HashMap yields first. When devices form several
            // unconnected chains, their relative order therefore follows hash order, not input
            // order.
            while(!subnetsToDeviceInOutMap.isEmpty()){
                // A fresh iterator each pass stays valid because the chain walks only replace sets
                // inside triples; they never add or remove map entries.
                final Iterator<Map.Entry<Ipv4Subnet, MutableTriple<Set<DeviceSerial>, Set<DeviceSerial>, Set<DeviceSerial>>>> iterator = subnetsToDeviceInOutMap.entrySet().iterator();
                Map.Entry<Ipv4Subnet, MutableTriple<Set<DeviceSerial>, Set<DeviceSerial>, Set<DeviceSerial>>> entry = iterator.next();

                final Ipv4Subnet subnet = entry.getKey();
                final MutableTriple<Set<DeviceSerial>, Set<DeviceSerial>, Set<DeviceSerial>> inOutDevicesTriple = entry.getValue();
                final List<DeviceSerial> deviceOrderChain = new ArrayList<>();

                // The backwards walk also empties this subnet's third set, so the forwards walk
                // below does not repeat the upstream senders.
                final List<DeviceSerial> backwardsDeviceChain = getBackwardsDeviceChain(subnet, subnetsToDeviceInOutMap, deviceToInSubnetMap);
                deviceOrderChain.addAll(backwardsDeviceChain);

                final Set<DeviceSerial> inOutDevices = inOutDevicesTriple.getSecond();
                deviceOrderChain.addAll(inOutDevices);

                final List<DeviceSerial> forwardDeviceChain = getForwardsDeviceChain(subnet, subnetsToDeviceInOutMap, deviceToOutSubnetMap);
                deviceOrderChain.addAll(forwardDeviceChain);
                // The entry must be removed only after both walks, since a walk finds no triple
                // for a removed subnet and returns nothing. Removing one entry per pass also makes
                // the loop end.
                iterator.remove();

                // Later passes can give empty chains for subnets already drained by earlier
                // recursion; those chains are skipped.
                if(!deviceOrderChain.isEmpty()){
                    deviceOrderChains.add(deviceOrderChain);
                }
            }
            // The LinkedHashSet keeps each device at its first position across all chains and
            // drops repeats, such as devices added by both walks.
            final Set<DeviceSerial> deviceOrder = new LinkedHashSet<>();
            for(List<DeviceSerial> deviceOrderChain : deviceOrderChains){
                deviceOrder.addAll(deviceOrderChain);
            }
            // Devices no chain reached, such as those whose subnets both resolved to null, are
            // appended in the input map's order.
            deviceOrder.addAll(flowInterfacesMap.keySet());
            return new ArrayList<>(deviceOrder);

        }
        // Collections.EMPTY_LIST is immutable, unlike the ArrayList returned on the other path.
        return Collections.EMPTY_LIST;
    }

    /**
     * A null or empty statistics map converts to an empty map and so yields an empty list.
     */
    public static List<DeviceSerial> getDeviceOrderForPathsFromStatistics(final HierarchyMonitorModel monitorModel, final SdfConfigManager configManager, final Map<DeviceSerial, FlowStatistics> flowStatisticsMap){
        final Map<DeviceSerial, FlowDeviceInterfaceIds> flowInterfacesMap = convertFlowStatisticsToFlowInterfacesMap(flowStatisticsMap);
        return getDeviceOrderForPaths(monitorModel, configManager, flowInterfacesMap);

    }

    /**
     * Builds one interface pair per device from the ingress and egress interface-name statistics.
     * A LinkedHashMap keeps input order, so devices appended at the end of the ordering follow
     * that order.
     */
    private static Map<DeviceSerial, FlowDeviceInterfaceIds> convertFlowStatisticsToFlowInterfacesMap(final Map<DeviceSerial, FlowStatistics> flowStatisticsMap){
        if((flowStatisticsMap != null) && !flowStatisticsMap.isEmpty()){
            final Map<DeviceSerial, FlowDeviceInterfaceIds> flowInterfacesMap = new LinkedHashMap<>();
            for(Map.Entry<DeviceSerial, FlowStatistics> entry : flowStatisticsMap.entrySet()){
                final DeviceSerial deviceSerial = entry.getKey();
                final FlowStatistics flowStatistics = entry.getValue();
                // Each value must be a String or null, as the cast throws ClassCastException
                // otherwise.
                final String inInterfaceName = (String)flowStatistics.getStatisticsValue(SnmpInfoElements.APN_INTERFACE_NAME_INGRESS);
                final InterfaceId inInterfaceId = new InterfaceId(deviceSerial, inInterfaceName);
                final String outInterfaceName = (String)flowStatistics.getStatisticsValue(SnmpInfoElements.APN_INTERFACE_NAME_EGRESS);
                final InterfaceId outInterfaceId = new InterfaceId(deviceSerial, outInterfaceName);
                final FlowDeviceInterfaceIds flowDeviceInterfaceIds = new FlowDeviceInterfaceIds(inInterfaceId, outInterfaceId);
                flowInterfacesMap.put(deviceSerial, flowDeviceInterfaceIds);
            }
            return flowInterfacesMap;
        }
        return Collections.emptyMap();
    }

}
