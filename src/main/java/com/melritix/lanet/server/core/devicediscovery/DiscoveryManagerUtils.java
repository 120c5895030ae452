/*
 * Helpers for server-side device discovery: choosing which interfaces and VLANs of a discovered
 * device are selected by default, turning a discovery result into an extended model keyed by
 * device serial, filtering out devices the config manager already knows, formatting a device label
 * and sending error advisories. Interface selection builds one list of (output, node) pairs with
 * unwanted names dropped. That list goes through up to three passes that share one result set and
 * stop adding at four names; each pass re-sorts the shared list in place. The result filter calls
 * the existence check once per device, and the configuration-error check sends its advisory
 * through sendAdvisory.
 */
package com.melritix.lanet.server.core.devicediscovery;

import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.advisory.Severity;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.discovery.DiscoveryManagerResult;
import com.melritix.lanet.commons.core.discovery.model.DeviceModel;
import com.melritix.lanet.commons.core.discovery.model.extended.ExtendedDeviceDiscoveryModel;
import com.melritix.lanet.commons.core.discovery.model.extended.ExtendedDiscoveryModel;
import com.melritix.lanet.commons.core.discovery.model.extended.ExtendedGroupModel;
import com.melritix.lanet.commons.core.discovery.model.extended.ExtendedInterfaceDiscoveryModel;
import com.melritix.lanet.commons.core.discovery.model.extended.ExtendedSiteModel;
import com.melritix.lanet.commons.core.discovery.model.extended.ExtendedVlanDiscoveryModel;
import com.melritix.lanet.commons.core.lan.VlanComparator;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.InterfaceInfoV3;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceConfiguration;
import com.melritix.lanet.commons.domain.device.layer2.model.Vlan;
import com.melritix.lanet.commons.monitormodel.ImmutableInterfaceNode;
import com.melritix.lanet.commons.node.NodeDevice;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.node.NodeInfo;
import com.melritix.lanet.server.core.advisory.AdvisoryForwarder;
import com.melritix.lanet.server.core.advisory.AdvisoryParams;
import com.melritix.lanet.server.core.advisory.DeliveryMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

/**
 * This class contains common algorithms used by server device discovery services.
 */
public class DiscoveryManagerUtils {

    /**
     * Cap on interface names picked by each auto-select method; every pass checks the shared set
     * against it before adding a name.
     */
    private static final int NUM_AUTO_SELECT_INTERFACES = 4;

    /**
     * Lower-cased name prefixes; isUndesirableInterface drops any interface whose lower-cased name
     * starts with one of them, so entries must stay lower case to ever match.
     */
    private static final ImmutableList<String> UNDESIRABLE_INTERFACES;

    static {
        ImmutableListBuilder<String> undesirableInterfaces = new ImmutableListBuilder<String>();
        undesirableInterfaces.add("EOBC".toLowerCase());
        undesirableInterfaces.add("unrouted VLAN".toLowerCase());
        undesirableInterfaces.add("SPAN RP Interface".toLowerCase());
        undesirableInterfaces.add("VoIP-Null0".toLowerCase());
        undesirableInterfaces.add("StackSub".toLowerCase());
        undesirableInterfaces.add("StackPort".toLowerCase());
        undesirableInterfaces.add("Async".toLowerCase());
        undesirableInterfaces.add("Control Plane Interface".toLowerCase());
        // Frozen once in the static block, so the prefix list stays fixed for the life of the
        // class.
        UNDESIRABLE_INTERFACES = undesirableInterfaces.freeze();
    }

    /**
     * Pairs each interface's output value with its node so the passes can sort either by output or
     * by ifIndex. Nodes with a null name or an undesirable prefix are left out here, so no later
     * pass can choose them.
     */
    private static List<Pair<Long, ImmutableInterfaceNode>> getInterfacePairList(
            List<ImmutableInterfaceNode> interfaceNodes) {
        List<Pair<Long, ImmutableInterfaceNode>> pairs = new ArrayList<>();
        for (ImmutableInterfaceNode node : interfaceNodes) {
            if (node.getName() != null && !isUndesirableInterface(node.getName())) {
                long output = node.getOutput();
                Pair<Long, ImmutableInterfaceNode> pair = new ImmutablePair<>(output, node);
                pairs.add(pair);
            }
        }
        return pairs;
    }

    /**
     * Case-insensitive prefix test: "StackPort1/0/1" lowers to "stackport1/0/1", which starts with
     * "stackport", so it returns true; a name that only contains a prefix further in, such as
     * "Gi1/Async", does not match.
     */
    private static boolean isUndesirableInterface(String interfaceName) {
        for (String undesirableInterface : UNDESIRABLE_INTERFACES) {
            if (interfaceName.toLowerCase().startsWith(undesirableInterface)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Picks up to four interface names in priority order: highest positive output first, then
     * physical and operational interfaces by ascending ifIndex, then any remaining interface by
     * ascending ifIndex. Example: outputs 900 and 40 on two ports and zero elsewhere give those
     * two names from the first pass, and the second pass adds the lowest-index physical
     * operational ports until four names are held. Because the result is a set, a name already
     * chosen is not counted twice.
     */
    public static Set<String> autoSelectInterfaces(List<ImmutableInterfaceNode> interfaceNodes) {
        Set<String> topInterfaces = new HashSet<>();
        List<Pair<Long, ImmutableInterfaceNode>> pairs = getInterfacePairList(interfaceNodes);
        getTopBandwidthInterfaces(pairs, topInterfaces, NUM_AUTO_SELECT_INTERFACES);
        // Later passes run only while the set is short, so a bandwidth pass that fills all four
        // slots skips both index-based fallbacks.
        if (topInterfaces.size() < NUM_AUTO_SELECT_INTERFACES) {
            getTopPhysicalOperationalInterfaces(pairs, topInterfaces, NUM_AUTO_SELECT_INTERFACES);
        }
        if (topInterfaces.size() < NUM_AUTO_SELECT_INTERFACES) {
            getTopIndexInterfaces(pairs, topInterfaces, NUM_AUTO_SELECT_INTERFACES);
        }
        return topInterfaces;
    }

    /**
     * Works like autoSelectInterfaces without the bandwidth pass: physical operational interfaces
     * by ascending ifIndex come first, then any kept interface by ascending ifIndex fills the set
     * up to four names.
     */
    public static Set<String> autoSelectOperationalInterfaces(List<ImmutableInterfaceNode> interfaceNodes) {
        Set<String> operationalInterfaces = new HashSet<>();
        List<Pair<Long, ImmutableInterfaceNode>> pairs = new ArrayList<>();
        if (operationalInterfaces.size() < NUM_AUTO_SELECT_INTERFACES) {
            pairs = getInterfacePairList(interfaceNodes);
            getTopPhysicalOperationalInterfaces(pairs, operationalInterfaces, NUM_AUTO_SELECT_INTERFACES);
        }
        if (operationalInterfaces.size() < NUM_AUTO_SELECT_INTERFACES) {
            // Here pairs is the list the previous pass already sorted by ifIndex; the fallback
            // sorts it the same way again and tops up the set.
            getTopIndexInterfaces(pairs, operationalInterfaces, NUM_AUTO_SELECT_INTERFACES);
        }
        return operationalInterfaces;
    }

    /**
     * Picks up to five VLAN indexes from a sorted copy of the configuration's VLANs. A VLAN with
     * an SVI is skipped, one with any membership is picked, and any other VLAN is picked only if
     * at least one associated interface is trunking. A null configuration yields
     * Collections.emptySet, which cannot be modified.
     */
    public static Set<Integer> autoSelectVlans(InterfaceConfiguration interfaceConfiguration) {
        if (interfaceConfiguration != null) {
            Set<Integer> selectedVlans = new HashSet<>();
            // Copies the VLAN list so that sorting and iterator.remove act on this local list and
            // leave the configuration's own list in its original order.
            List<Vlan> allVlans = new ArrayList<>();
            allVlans.addAll(interfaceConfiguration.getVlanAll());
            // Which five VLANs win when more qualify depends entirely on VlanComparator's order.
            Collections.sort(allVlans, new VlanComparator());
            int maxVlanSelection = 5;
            ListIterator<Vlan> iterator = allVlans.listIterator();
            // The loop ends as soon as five indexes are held, so VLANs later in sort order are
            // never examined.
            while (iterator.hasNext() && selectedVlans.size() < maxVlanSelection) {
                Vlan vlan = iterator.next();
                if (interfaceConfiguration.hasSvi(vlan.getVlanIndex())) {
                    iterator.remove();
                } else if (!vlan.getMembership().isEmpty()) {
                    iterator.remove();
                    selectedVlans.add(vlan.getVlanIndex());
                } else {
                    Set<InterfaceInfoV3> associations = vlan.getAssociations();
                    // The break stops at the first trunking association, so the VLAN is added once
                    // however many trunk ports carry it.
                    for (InterfaceInfoV3 ifInfo : associations) {
                        if (interfaceConfiguration.isTrunking(ifInfo.getIfIndex())) {
                            iterator.remove();
                            selectedVlans.add(vlan.getVlanIndex());
                            break;
                        }
                    }
                }
            }
            return selectedVlans;
        }
        return Collections.emptySet();
    }

    /**
     * Sorts the shared list by output, highest first, and adds the names of interfaces with
     * positive output until the set reaches the cap. Zero or negative outputs are skipped rather
     * than ending the loop, although after sorting they all sit at the tail.
     */
    private static void getTopBandwidthInterfaces(List<Pair<Long, ImmutableInterfaceNode>> pairs,
            Set<String> topInterfaces, int maxInterfaceSelectionNumber) {
        Collections.sort(pairs, bandwidthComparator);
        for (Pair<Long, ImmutableInterfaceNode> pair : pairs) {
            Long longValue = pair.getFirst();
            ImmutableInterfaceNode node = pair.getSecond();
            if (longValue <= 0) {
                continue;
            }
            // The cap is checked before each add, so the set never grows past it even when it
            // already held names on entry.
            if (topInterfaces.size() >= maxInterfaceSelectionNumber) {
                break;
            }
            topInterfaces.add(node.getName());
        }
    }

    /**
     * Re-sorts by ascending ifIndex and adds names of interfaces that are both physical and
     * operational, stopping once the set reaches the cap. Names already in the set count toward
     * the cap and are not added twice.
     */
    private static void getTopPhysicalOperationalInterfaces(List<Pair<Long, ImmutableInterfaceNode>> pairs,
            Set<String> topInterfaces, int maxInterfaceSelectionNumber) {
        Collections.sort(pairs, indexComparator);
        for (Pair<Long, ImmutableInterfaceNode> pair : pairs) {
            ImmutableInterfaceNode node = pair.getSecond();
            if (!node.isPhysical() || !node.isOperational()) {
                continue;
            }
            if (topInterfaces.size() >= maxInterfaceSelectionNumber) {
                break;
            }
            topInterfaces.add(node.getName());
        }
    }

    /**
     * Last fallback: ascending ifIndex with no filter, so any interface left in the pair list can
     * fill the remaining slots.
     */
    private static void getTopIndexInterfaces(List<Pair<Long, ImmutableInterfaceNode>> pairs,
            Set<String> topInterfaces, int maxInterfaceSelectionNumber) {
        Collections.sort(pairs, indexComparator);
        for (Pair<Long, ImmutableInterfaceNode> pair : pairs) {
            ImmutableInterfaceNode node = pair.getSecond();
            if (topInterfaces.size() >= maxInterfaceSelectionNumber) {
                break;
            }
            topInterfaces.add(node.getName());
        }
    }

    /**
     * Orders pairs by output, descending, by comparing o2 with o1. Pairs built by
     * getInterfacePairList box a primitive long, so getFirst is not null for them.
     */
    private static final Comparator<Pair<Long, ImmutableInterfaceNode>> bandwidthComparator =
            new Comparator<Pair<Long, ImmutableInterfaceNode>>() {

                @Override
                public int compare(Pair<Long, ImmutableInterfaceNode> o1, Pair<Long, ImmutableInterfaceNode> o2) {
                    Long longValue1 = o1.getFirst();
                    Long longValue2 = o2.getFirst();
                    return longValue2.compareTo(longValue1);
                }
            };

    /**
     * Orders pairs by ifIndex, ascending; Integer.compare avoids the overflow that subtracting
     * extreme indexes could cause.
     */
    private static final Comparator<Pair<Long, ImmutableInterfaceNode>> indexComparator =
            new Comparator<Pair<Long, ImmutableInterfaceNode>>() {

                @Override
                public int compare(Pair<Long, ImmutableInterfaceNode> o1, Pair<Long, ImmutableInterfaceNode> o2) {
                    int index1 = o1.getSecond().getIfIndex();
                    int index2 = o2.getSecond().getIfIndex();
                    return Integer.compare(index1, index2);
                }
            };

    /**
     * For each discovered device, keyed by serial, records a selected device entry, one interface
     * entry per interface node, and one VLAN entry per VLAN that has no SVI. The group and site
     * maps are left empty and the default SNMP settings are turned off. Interfaces are all
     * selected when the device's selected-name set is null or empty; otherwise only the named ones
     * are. If two devices share a serial, the later one replaces the device and VLAN entries,
     * while interface entries from both end up in one list.
     */
    public static ExtendedDiscoveryModel generateExtendedDiscoveryModel(DiscoveryManagerResult result, NodeInfo node) {
        ValidationUtils.checkNull(result);
        Map<DeviceSerial, List<ExtendedVlanDiscoveryModel>> deviceVlanModelsMap = new HashMap<DeviceSerial, List<ExtendedVlanDiscoveryModel>>();
        Map<DeviceSerial, List<ExtendedInterfaceDiscoveryModel>> deviceInterfaceModelsMap = new HashMap<DeviceSerial, List<ExtendedInterfaceDiscoveryModel>>();
        Map<DeviceSerial, ExtendedDeviceDiscoveryModel> extDeviceModels = new HashMap<DeviceSerial, ExtendedDeviceDiscoveryModel>();
        // This constant marks every device and VLAN entry as selected, and every interface too
        // when no names were chosen.
        boolean deviceIsSelected = true;

        // Loop through discovered devices.
        List<DeviceModel> discoveredDevices = result.getDiscoveredDevices();
        for (DeviceModel deviceModel : discoveredDevices) {
            ExtendedDeviceDiscoveryModel extendedDeviceDiscoveryModel = new ExtendedDeviceDiscoveryModel(deviceModel,
                    node, deviceIsSelected);
            DeviceSerial deviceSerial = deviceModel.getDeviceInfoModel().getSerial();
            extDeviceModels.put(deviceSerial, extendedDeviceDiscoveryModel);

            // Loop through interface nodes.
            List<ImmutableInterfaceNode> interfaceNodes = deviceModel.getDeviceSettingsModel().getInterfaceNodes();
            for (ImmutableInterfaceNode immutableInterfaceNode : interfaceNodes) {
                Set<String> selectedInterfaceNames = deviceModel.getDeviceSettingsModel().getSelectedInterfaceNames();
                boolean interfaceIsSelected = (selectedInterfaceNames == null || selectedInterfaceNames.isEmpty())
                        ? deviceIsSelected : selectedInterfaceNames.contains(immutableInterfaceNode.getName());
                ExtendedInterfaceDiscoveryModel extendedInterfaceDiscoveryModel = new ExtendedInterfaceDiscoveryModel(
                        immutableInterfaceNode, interfaceIsSelected);
                // The interface list is created lazily per serial, so a device with no interface
                // nodes gets no entry in this map, unlike the VLAN map, which always gets a list
                // that may be empty.
                List<ExtendedInterfaceDiscoveryModel> interfaceList = deviceInterfaceModelsMap.get(deviceSerial);
                if (interfaceList == null) {
                    interfaceList = new ArrayList<>();
                    deviceInterfaceModelsMap.put(deviceSerial, interfaceList);
                }
                interfaceList.add(extendedInterfaceDiscoveryModel);
            }

            // Get interface configuration.
            InterfaceConfiguration interfaceConfiguration = deviceModel.getDeviceSettingsModel()
                    .getInterfaceConfiguration();

            // Loop through VLANs.
            List<ExtendedVlanDiscoveryModel> deviceVlanModels = new ArrayList<>();
            if (interfaceConfiguration != null) {
                List<Vlan> vlans = interfaceConfiguration.getVlanAll();
                for (Vlan vlan : vlans) {
                    int vlanIndex = vlan.getVlanIndex();
                    // VLANs with an SVI are left out, as in autoSelectVlans, which also never
                    // picks them.
                    if (!interfaceConfiguration.hasSvi(vlanIndex)) {
                        ExtendedVlanDiscoveryModel vlanDiscoveryModel = new ExtendedVlanDiscoveryModel(vlanIndex,
                                vlan.getName(), deviceIsSelected);
                        deviceVlanModels.add(vlanDiscoveryModel);
                    }
                }
            }
            deviceVlanModelsMap.put(deviceSerial, deviceVlanModels);
        }
        // Do not use the default SNMP settings.
        boolean isUseDefaultSnmpConnectionSettings = false;
        Map<String, ExtendedGroupModel> extGroupModels = new HashMap<>();
        Map<String, ExtendedSiteModel> extSiteModelMap = new HashMap<>();
        ExtendedDiscoveryModel generatedModel = new ExtendedDiscoveryModel(extGroupModels, extDeviceModels,
                deviceInterfaceModelsMap, deviceVlanModelsMap, extSiteModelMap, isUseDefaultSnmpConnectionSettings);
        return generatedModel;
    }

    /**
     * Returns true if this device is already configured.
     */
    public static boolean isExistingDevice(SdfConfigManager configManager, DeviceModel deviceModel, NodeId nodeId) {
        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(deviceModel);
        // Delegates with the device's serial and address, so both lookups in the overload below
        // apply.
        return isExistingDevice(configManager, deviceModel.getDeviceInfoModel().getSerial(),
                deviceModel.getDeviceInfoModel().getAddress(), nodeId);
    }

    /**
     * Returns true if this device is already configured.
     */
    public static boolean isExistingDevice(SdfConfigManager configManager, DeviceSerial serial,
            Ipv4Address ipAddress, NodeId nodeId) {
        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(serial);
        ValidationUtils.checkNull(ipAddress);
        // A device counts as existing if the config manager knows its serial. Failing that, it
        // also counts if any node device has a config entry whose address equals ipAddress; the
        // search is limited to nodeId's devices unless nodeId is null.
        DeviceInfo deviceInfo = configManager.getDeviceInfo(serial);
        if (deviceInfo != null) {
            return true;
        }
        List<NodeDevice> nodeDevices = configManager.getNodeDevices();
        for (NodeDevice nodeDevice : nodeDevices) {
            // A null nodeId matches the node devices of every node; otherwise only those whose
            // node id equals it are checked.
            if (nodeId == null || nodeDevice.getNodeId().equals(nodeId)) {
                DeviceSerial deviceSerial = nodeDevice.getDeviceSerial();
                DeviceInfo deviceInfo2 = configManager.getDeviceInfo(deviceSerial);
                // Node devices whose serial has no config entry are skipped instead of ending the
                // check.
                if (deviceInfo2 != null && ipAddress.equals(deviceInfo2.getAddress())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the discovery manager result filtered to contain only the undiscovered devices,
     * using the specified SDF config manager.
     */
    public static DiscoveryManagerResult createResultWithoutExistingDevices(SdfConfigManager configManager,
            DiscoveryManagerResult result, NodeId nodeId) {
        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(result);

        // Remove the devices in the result that are already managed.
        ImmutableList<DeviceModel> uniqueDiscoveredDevices = result.getDiscoveredDevices().stream()
                .filter(deviceModel -> !isExistingDevice(configManager, deviceModel, nodeId))
                .collect(ImmutableCollectors.toImmutableList());
        // Only the device list is filtered; the failed addresses and the completed flag are copied
        // from the input result. When its serial is unknown, each device costs one config lookup
        // plus a scan of all node devices.
        return new DiscoveryManagerResult(uniqueDiscoveredDevices, result.getFailedIpAddresses(), result.isCompleted());
    }

    /**
     * Returns the formatted device name and address.
     */
    public static String getSystemNameAndAddress(DeviceModel deviceModel) {
        ValidationUtils.checkNull(deviceModel);
        return getSystemNameAndAddress(deviceModel.getDeviceInfoModel().getSystemName(),
                deviceModel.getDeviceInfoModel().getAddress());
    }

    /**
     * Returns the formatted device name and address.
     */
    public static String getSystemNameAndAddress(DeviceInfo deviceInfo) {
        ValidationUtils.checkNull(deviceInfo);
        return getSystemNameAndAddress(deviceInfo.getSystemName(), deviceInfo.getAddress());
    }

    /**
     * Returns the formatted device name and address.
     */
    public static String getSystemNameAndAddress(String systemName, Ipv4Address address) {
        ValidationUtils.checkNull(systemName);
        ValidationUtils.checkNull(address);
        // Example: the name "core-sw" with an address that formats to A gives "core-sw (A)", and a
        // blank name gives just A. A name that trims to A is returned as given, untrimmed, so the
        // address is not shown twice.
        String addressString = address.format();
        if (systemName.trim().isEmpty()) {
            return addressString;
        }
        if (systemName.trim().equals(addressString)) {
            return systemName;
        }
        return String.format("%s (%s)", systemName, addressString);
    }

    /**
     * Sends an advisory to all users to indicate that a device discovery-related functionality is not going to operate properly -
     * For example, in case of initialization errors during server start up.
     *
     * @param title Advisory title.
     * @param message Advisory message.
     * @param advisoryForwarder Advisory forwarder.
     */
    public static void sendAdvisory(String title, String message, AdvisoryForwarder advisoryForwarder) {
        ValidationUtils.checkEmptyString(title);
        ValidationUtils.checkEmptyString(message);
        ValidationUtils.checkNull(advisoryForwarder);
        // The advisory is durable with error severity and goes to all users; the last two
        // constructor arguments are null.
        AdvisoryParams advisoryParams = new AdvisoryParams(DeliveryMode.DURABLE, Long.MAX_VALUE, Severity.ERROR, title,
                message, null, null);
        advisoryForwarder.forwardAdvisory(advisoryParams, AdvisoryForwarder.Type.ALL_USERS);
    }

    /**
     * Sends an advisory to all users if there were device discovery configuration errors during server start up.
     *
     * @param deviceDiscoveryConfigurationManager Device discovery configuration manager.
     * @param advisoryForwarder Advisory forwarder.
     */
    public static void sendDeviceDiscoveryConfigurationErrorIfNeeded(
            DeviceDiscoveryConfigurationManager deviceDiscoveryConfigurationManager,
            AdvisoryForwarder advisoryForwarder) {
        ValidationUtils.checkNull(deviceDiscoveryConfigurationManager);
        ValidationUtils.checkNull(advisoryForwarder);

        // Send an advisory if there was a device discovery configuration error during server start up.
        if (deviceDiscoveryConfigurationManager.hasConfigurationError()) {
            // Nothing is sent when the manager reports no configuration error, so callers can
            // invoke this without checking first.
            DiscoveryManagerUtils.sendAdvisory("Device Discovery Server Initialization Error",
                    "Device discovery might not work properly since there were device discovery file operation errors "
                            + "during server start up. Please check the server log to identify the specific problems that occurred.",
                    advisoryForwarder);
        }
    }
}
