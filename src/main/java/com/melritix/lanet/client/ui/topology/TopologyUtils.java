package com.melritix.lanet.client.ui.topology;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.topology.graph.link.AbstractIfToIfSingleLink;
import com.melritix.lanet.client.core.topology.graph.link.InterDeviceTrunkLink;
import com.melritix.lanet.client.core.topology.graph.link.InterGroupTrunkLink;
import com.melritix.lanet.client.core.topology.graph.link.InterfaceIdGroupWrapper;
import com.melritix.lanet.client.core.topology.groups.controller.ClientGroupService;
import com.melritix.lanet.client.core.topology.vertex.CollapsedTopologyGroup;
import com.melritix.lanet.client.core.topology.vertex.InterfaceIdBandwidthWrapper;
import com.melritix.lanet.client.core.topology.vertex.InterfaceIdTypeWrapper;
import com.melritix.lanet.client.ui.topology.style.TopologyStyleUtils;
import com.melritix.lanet.common.core.topology.vertex.AggregateInterfaceId;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.common.domain.ip.Ipv4Subnet;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.configmanager.SubnetOverrideSettings;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoMap;
import com.melritix.lanet.commons.core.lan.LanUtils;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.topology.groups.GroupIdentifier;
import com.melritix.lanet.commons.core.topology.vertex.InterfaceType;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.domain.device.InterfaceInfo;
import com.melritix.lanet.commons.domain.device.InterfaceInfoV3;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceConfiguration;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceInfoConnection;
import com.melritix.lanet.commons.domain.device.layer2.model.Vlan;
import com.melritix.lanet.commons.monitormodel.InterfaceMonitorModel;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;
import com.melritix.lanet.server.core.lan.Layer2Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Static helpers that derive a device's topology vertices (interfaces and VLAN aggregates), trunk
 * links, sort order and subnets from the monitor model and the topology configuration.
 */
public class TopologyUtils {

    private static final Logger LOGGER = LogManager.getLogger();

    public static final List<String> SPECIAL_INTERFACE_NAMES = Arrays.asList("Local", "Other");

    private TopologyUtils() {
    }

    /**
     * Compute all InterfaceId's for a router (indicated by the deviceSerial)
     * which represents vertices in the network topology This list includes
     * selected physical interfaces, selected VLANs and non-selected VLANs.
     * 
     * @param monitorModel
     *            The monitorModel for the LANet server
     * @param configManager
     *            The configManager with the LANet topology configuration
     * @param deviceSerial
     *            The serial number of the switch
     * @return A <code>Set</code> of InterfaceId's for the device or an empty
     *         <code>Set</code> if the input device does not have valid
     *         interfaces
     */
    public static Set<InterfaceId> getSelectedInterfacesAndNonSelectedVlans(
            final HierarchyMonitorModel monitorModel, final SdfConfigManager configManager,
            final DeviceSerial deviceSerial) {
        ValidationUtils.checkNull(monitorModel);
        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(deviceSerial);

        final Set<InterfaceId> selectedInterfaces = new HashSet<InterfaceId>();

        // Local and Other come from getSelectedInterfaces, so the result is never empty.
        // Non-selected VLANs are computed last and land in one "Other VLANs" aggregate.
        selectedInterfaces.addAll(getSelectedInterfaces(monitorModel, configManager, deviceSerial));
        selectedInterfaces.addAll(getSelectedVlanInterfaces(monitorModel, configManager, deviceSerial));
        selectedInterfaces.addAll(
                getNonSelectedVlans(monitorModel, configManager, deviceSerial, selectedInterfaces));

        return selectedInterfaces;
    }

    /**
     * Compute all InterfaceIdBandwidthWrappers for a router (indicated by the
     * deviceSerial) which represents vertices in the network topology This list
     * includes selected physical interfaces, selected VLANs and non-selected
     * VLANs.
     * 
     * @param monitorModel
     *            The monitorModel for the LANet server
     * @param configManager
     *            The configManager with the LANet topology configuration
     * @param deviceSerial
     *            The serial number of the switch
     * @return A <code>Set</code> of InterfaceIdBandwidthWrappers for the device
     *         or an empty <code>Set</code> if the input device does not have
     *         valid interfaces
     * @see #getSelectedInterfacesAndNonSelectedVlans(HierarchyMonitorModel, SdfConfigManager, DeviceSerial)
     */
    public static Set<InterfaceIdBandwidthWrapper> getSelectedInterfacesAndNonSelectedVlansWithBandwidths(
            final HierarchyMonitorModel monitorModel, final SdfConfigManager configManager,
            final DeviceSerial deviceSerial) {
        ValidationUtils.checkNull(monitorModel);
        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(deviceSerial);

        final Set<InterfaceIdBandwidthWrapper> selectedInterfaces = new HashSet<InterfaceIdBandwidthWrapper>();

        selectedInterfaces.addAll(
                getSelectedInterfacesWithBandwidths(monitorModel, configManager, deviceSerial));
        selectedInterfaces.addAll(
                getSelectedVlanInterfacesWithBandwidths(monitorModel, configManager, deviceSerial));

        // getNonSelectedVlansWithBandwidths takes plain InterfaceIds, so the ids are first taken
        // out of their bandwidth wrappers.
        final Set<InterfaceId> selectedInterfacesNoBandwidth = new HashSet<InterfaceId>();

        for (final InterfaceIdBandwidthWrapper interfaceWrapper : selectedInterfaces) {
            selectedInterfacesNoBandwidth.add(interfaceWrapper.getInterfaceId());
        }

        selectedInterfaces.addAll(getNonSelectedVlansWithBandwidths(monitorModel, configManager, deviceSerial,
                selectedInterfacesNoBandwidth));

        return selectedInterfaces;
    }

    /**
     * Computes wrapped physical InterfaceIds (actual physical Ethernet
     * interfaces, not virtual VLAN indexes). Uses the interfaces known to the
     * monitor model and falls back to the device SelectedInterfaceNames when
     * there are none.
     * 
     * @param monitorModel
     *            The monitorModel for the LANet server
     * @param configManager
     *            The configManager with the LANet topology configuration
     * @param deviceSerial
     *            The serial number of the device to select interfaces from
     * @return The formed <code>Set</code> of InterfaceId's, always including
     *         the special interfaces
     */
    public static Set<InterfaceId> getSelectedInterfaces(final HierarchyMonitorModel monitorModel,
            final SdfConfigManager configManager, final DeviceSerial deviceSerial) {
        ValidationUtils.checkNull(monitorModel);
        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(deviceSerial);

        final Set<InterfaceId> selectedInterfaces = new HashSet<InterfaceId>();

        // Add any special interfaces
        for (final String interfaceName : SPECIAL_INTERFACE_NAMES) {
            // Local and Other are always added, so the result is never empty, even for a device
            // with no known or configured interfaces.
            selectedInterfaces.add(new InterfaceId(deviceSerial, interfaceName));
        }

        final List<InterfaceMonitorModel> interfaces = monitorModel.getInterfacesForRouter(deviceSerial);

        // Configured names are used only when the monitor model knows no interfaces for the
        // device. Those names always become plain InterfaceIds, never trunk aggregates.
        if (!interfaces.isEmpty()) {
            // General case
            for (final InterfaceMonitorModel interfce : interfaces) {
                if (Layer2Utils.isTrunkingInterface(monitorModel, deviceSerial, interfce.getName())) {
                    selectedInterfaces.add(
                            new AggregateInterfaceId(deviceSerial, interfce.getName(), InterfaceType.TRUNK));
                } else {
                    // Treat non trunks as regular interfaces
                    selectedInterfaces.add(new InterfaceId(deviceSerial, interfce.getName()));
                }
            }
        } else {
            // Fall back to the configured interface names
            DeviceSettings deviceSettings = configManager.getDeviceSettings(deviceSerial);

            if (deviceSettings != null) {
                for (final String interfaceName : deviceSettings.getSelectedInterfaceNames()) {
                    selectedInterfaces.add(new InterfaceId(deviceSerial, interfaceName));
                }
            }
        }

        return selectedInterfaces;
    }

    /**
     * Computes wrapped InterfaceId's (actual physical Ethernet interfaces (not
     * virtual VLAN indexes)) along with their respective bandwidths. Uses the
     * interfaces known to the monitor model and falls back to the
     * DeviceSettings SelectedInterfaceNames when there are none.
     * 
     * @param monitorModel
     *            The monitorModel for the LANet server
     * @param configManager
     *            The configManager with the LANet topology configuration
     * @param deviceSerial
     *            The serial number of the device to select interfaces from
     * @return The populated <code>Set</code> of InterfaceIdBandwidthWrappers,
     *         always including the special interfaces
     */
    public static Set<InterfaceIdBandwidthWrapper> getSelectedInterfacesWithBandwidths(
            final HierarchyMonitorModel monitorModel, final SdfConfigManager configManager,
            final DeviceSerial deviceSerial) {
        ValidationUtils.checkNull(monitorModel);
        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(deviceSerial);

        final Set<InterfaceIdBandwidthWrapper> selectedInterfaces = new HashSet<InterfaceIdBandwidthWrapper>();

        // Big bandwidth 'local'
        for (final String interfaceName : SPECIAL_INTERFACE_NAMES) {
            // Local and Other have no measured speed, so they get the largest bandwidth.
            selectedInterfaces.add(new InterfaceIdBandwidthWrapper(
                    new InterfaceId(deviceSerial, interfaceName), 0xffffffffL));
        }

        final List<InterfaceMonitorModel> interfaces = monitorModel.getInterfacesForRouter(deviceSerial);

        if (!interfaces.isEmpty()) {
            // General case
            for (final InterfaceMonitorModel interfce : monitorModel.getInterfacesForRouter(deviceSerial)) {
                if (Layer2Utils.isTrunkingInterface(monitorModel, deviceSerial, interfce.getName())) {
                    selectedInterfaces.add(new InterfaceIdBandwidthWrapper(
                            new AggregateInterfaceId(deviceSerial, interfce.getName(), InterfaceType.TRUNK),
                            interfce.getSpeed()));
                } else {
                    // Treat non trunks as regular interfaces
                    selectedInterfaces.add(new InterfaceIdBandwidthWrapper(
                            new InterfaceId(deviceSerial, interfce.getName()), interfce.getSpeed()));
                }
            }
        } else {
            // Fall back to the configured interface names
            DeviceSettings deviceSettings = configManager.getDeviceSettings(deviceSerial);

            if (deviceSettings != null) {
                for (final String interfaceName : deviceSettings.getSelectedInterfaceNames()) {
                    // Configured names carry no speed, so they also get the largest bandwidth.
                    selectedInterfaces.add(new InterfaceIdBandwidthWrapper(
                            new InterfaceId(deviceSerial, interfaceName), 0xffffffffL));
                }
            }
        }

        return selectedInterfaces;
    }

    /**
     * Computes wrapped VLAN interfaces for the selected VLANs of a non-virtual
     * device. VLANs that have an SVI, or that are unknown to an existing
     * interface configuration, are skipped.
     * 
     * @param monitorModel
     *            The monitorModel for the LANet server
     * @param configManager
     *            The configManager with the LANet topology configuration
     * @param deviceSerial
     *            The serial number of the device to select interfaces from
     * @return The populated <code>Set</code> of VLAN InterfaceId's or an empty
     *         <code>Set</code> if the device has none
     */
    public static Set<AggregateInterfaceId> getSelectedVlanInterfaces(final HierarchyMonitorModel monitorModel,
            final SdfConfigManager configManager, final DeviceSerial deviceSerial) {
        // LinkedHashSet keeps the order of getSelectedVlanIndexes.
        Set<AggregateInterfaceId> selectedVlans = new LinkedHashSet<AggregateInterfaceId>();

        RouterMonitorModel rmm = monitorModel.getRouter(deviceSerial);
        InterfaceConfiguration ifConfig = (rmm != null ? rmm.getInterfaceConfiguration() : null);

        DeviceSettings deviceSettings = configManager.getDeviceSettings(deviceSerial);

        // Virtual devices, and devices without settings, get no selected VLAN vertices.
        if ((deviceSettings != null) && !deviceSettings.isVirtualDevice()) {
            for (int vlanIndex : deviceSettings.getSelectedVlanIndexes()) {
                // When an interface configuration is present, VLANs it does not know and VLANs
                // with an SVI are skipped. When it is absent, every selected index is kept.
                if ((ifConfig != null)
                        && (ifConfig == null || ifConfig.getVlan(vlanIndex) == null || ifConfig.hasSvi(vlanIndex))) {
                    continue;
                }

                selectedVlans.add(new AggregateInterfaceId(deviceSerial,
                        LanUtils.getStandardVlanName(vlanIndex), InterfaceType.NON_INTERFACE_VLAN));
            }
        }

        return selectedVlans;
    }

    /**
     * Computes wrapped VLAN interfaces for the selected VLANs along with their
     * respective bandwidths.
     * 
     * @param monitorModel
     *            The monitorModel for the LANet server
     * @param configManager
     *            The configManager with the LANet topology configuration
     * @param deviceSerial
     *            The serial number of the device to select interfaces from
     * @return The populated <code>Set</code> of InterfaceIdBandwidthWrappers or
     *         an empty <code>Set</code> if the device has none
     */
    public static Set<InterfaceIdBandwidthWrapper> getSelectedVlanInterfacesWithBandwidths(
            final HierarchyMonitorModel monitorModel, final SdfConfigManager configManager,
            final DeviceSerial deviceSerial) {
        Set<InterfaceIdBandwidthWrapper> selectedVlans = new LinkedHashSet<InterfaceIdBandwidthWrapper>();

        RouterMonitorModel rmm = monitorModel.getRouter(deviceSerial);
        InterfaceConfiguration ifConfig = (rmm != null ? rmm.getInterfaceConfiguration() : null);

        DeviceSettings deviceSettings = configManager.getDeviceSettings(deviceSerial);

        if ((deviceSettings != null) && !deviceSettings.isVirtualDevice()) {
            for (int vlanIndex : deviceSettings.getSelectedVlanIndexes()) {
                // Same skip rule as getSelectedVlanInterfaces, so both methods yield the same VLAN
                // names.
                if ((ifConfig != null)
                        && (ifConfig == null || ifConfig.getVlan(vlanIndex) == null || ifConfig.hasSvi(vlanIndex))) {
                    continue;
                }

                // Lookup monitor model data
                Vlan vlan = (ifConfig != null ? ifConfig.getVlan(vlanIndex) : null);
                // 0xffffffffL, the largest unsigned 32-bit value, is used throughout this class
                // wherever no speed can be read.
                long bandwidth = 0xffffffffL;
                InterfaceInfoMap interfaceInfoMap = (rmm != null ? rmm.getInterfaceInfoMap() : null);

                if ((vlan != null) && (interfaceInfoMap != null)) {
                    InterfaceInfo interfaceInfo = interfaceInfoMap.get(vlan.getIfIndex());

                    if (interfaceInfo != null) {
                        InterfaceMonitorModel imm = monitorModel.getInterface(deviceSerial,
                                interfaceInfo.getInterfaceName());

                        if (imm != null) {
                            bandwidth = imm.getSpeed();
                        }
                    }
                }

                selectedVlans.add(new InterfaceIdBandwidthWrapper(
                        new AggregateInterfaceId(deviceSerial, LanUtils.getStandardVlanName(vlanIndex),
                                InterfaceType.NON_INTERFACE_VLAN),
                        bandwidth));
            }
        }

        return selectedVlans;
    }

    /**
     * Computes non-selected VLANs. Any VLAN without an SVI which is not
     * explicitly selected is grouped into a single "Other VLANs" aggregate.
     * 
     * @param monitorModel
     *            The monitorModel for the LANet server
     * @param configManager
     *            The configManager with the LANet topology configuration
     * @param deviceSerial
     *            The serial number of the device to select interfaces from
     * @param existingInterfaces
     *            The interfaces already computed for the device
     * @return The populated <code>Set</code> of InterfaceId's or an empty
     *         <code>Set</code> if the device topology is not valid
     */
    public static Set<AggregateInterfaceId> getNonSelectedVlans(final HierarchyMonitorModel monitorModel,
            final SdfConfigManager configManager, final DeviceSerial deviceSerial,
            final Set<InterfaceId> existingInterfaces) {
        ValidationUtils.checkNull(monitorModel);
        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(existingInterfaces);

        Set<AggregateInterfaceId> newInterfaces = new HashSet<AggregateInterfaceId>();

        RouterMonitorModel rmm = monitorModel.getRouter(deviceSerial);

        // An unknown or virtual router gets no VLAN aggregate.
        if ((rmm == null) || rmm.isVirtualDevice()) {
            return newInterfaces;
        }

        InterfaceConfiguration l2Config = rmm.getInterfaceConfiguration();

        if (l2Config == null) {
            return newInterfaces;
        }

        if (l2Config != null) {
            // See what other VLANs we have on this device
            final Set<AggregateInterfaceId> nonSelectedVlans = new HashSet<AggregateInterfaceId>();
            final List<Vlan> allVlans = l2Config.getVlanAll();

            DeviceSettings deviceSettings = configManager.getDeviceSettings(deviceSerial);
            // Without device settings no VLAN counts as selected, so every VLAN lacking an SVI
            // goes into the aggregate.
            Set<Integer> selectedVlanIndexes = (deviceSettings != null
                    ? new HashSet<Integer>(deviceSettings.getSelectedVlanIndexes())
                    : Collections.<Integer> emptySet());

            for (final Vlan vlan : allVlans) {
                final int vlanIndex = vlan.getVlanIndex();

                // VLANs with an SVI are left out, and so are selected ones, which
                // getSelectedVlanInterfaces already covers.
                if (!l2Config.hasSvi(vlanIndex) && !selectedVlanIndexes.contains(vlanIndex)) {
                    String vlanInterfaceName = LanUtils.getStandardVlanName(vlanIndex);
                    // Members are built with an empty member set, so each is a leaf under the
                    // aggregate.
                    AggregateInterfaceId interfaceId = new AggregateInterfaceId(deviceSerial,
                            vlanInterfaceName, InterfaceType.NON_INTERFACE_VLAN,
                            new HashSet<AggregateInterfaceId>());
                    nonSelectedVlans.add(interfaceId);
                }
            }

            // At most one "Other VLANs" aggregate is produced per device. Its members keep their
            // sorted order through the LinkedHashSet.
            if (!nonSelectedVlans.isEmpty()) {
                final List<AggregateInterfaceId> sortedVlans = new ArrayList<AggregateInterfaceId>(
                        nonSelectedVlans);
                Collections.sort(sortedVlans);

                newInterfaces
                        .add(new AggregateInterfaceId(deviceSerial, "Other VLANs",
                                InterfaceType.NON_INTERFACE_VLAN,
                                new LinkedHashSet<AggregateInterfaceId>(sortedVlans)));
            }
        }

        return newInterfaces;
    }

    /**
     * Computes non-selected VLANs along with their respective bandwidths,
     * grouped into a single "Other VLANs" aggregate.
     * 
     * @param monitorModel
     *            The monitorModel for the LANet server
     * @param configManager
     *            The configManager with the LANet topology configuration
     * @param deviceSerial
     *            The serial number of the device to select interfaces from
     * @param existingInterfaces
     *            The interfaces already computed for the device
     * @return The populated <code>Set</code> of InterfaceIdBandwidthWrappers or
     *         an empty <code>Set</code> if the device topology is not valid
     */
    public static Set<InterfaceIdBandwidthWrapper> getNonSelectedVlansWithBandwidths(
            final HierarchyMonitorModel monitorModel, final SdfConfigManager configManager,
            final DeviceSerial deviceSerial, final Collection<InterfaceId> existingInterfaces) {
        ValidationUtils.checkNull(monitorModel);
        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(existingInterfaces);

        Set<InterfaceIdBandwidthWrapper> newInterfaces = new HashSet<InterfaceIdBandwidthWrapper>();

        // See what other VLANs we have on this device
        RouterMonitorModel rmm = monitorModel.getRouter(deviceSerial);
        InterfaceConfiguration l2Config = (rmm != null ? rmm.getInterfaceConfiguration() : null);
        DeviceSettings deviceSettings = configManager.getDeviceSettings(deviceSerial);

        // Unlike getNonSelectedVlans, missing device settings give an empty result here instead of
        // treating every VLAN as non-selected.
        if ((rmm != null) && !rmm.isVirtualDevice() && (l2Config != null) && (deviceSettings != null)) {
            final Set<InterfaceIdBandwidthWrapper> nonSelectedVlans = new HashSet<InterfaceIdBandwidthWrapper>();
            final List<Vlan> allVlans = l2Config.getVlanAll();
            final Set<Integer> selectedVlanIndexes = new HashSet<Integer>(
                    deviceSettings.getSelectedVlanIndexes());

            for (final Vlan vlan : allVlans) {
                final int vlanIndex = vlan.getVlanIndex();

                if (!l2Config.hasSvi(vlanIndex) && !selectedVlanIndexes.contains(vlanIndex)) {
                    String vlanInterfaceName = LanUtils.getStandardVlanName(vlanIndex);
                    InterfaceMonitorModel imm = monitorModel.getInterface(deviceSerial, vlanInterfaceName);

                    AggregateInterfaceId interfaceId = new AggregateInterfaceId(deviceSerial,
                            vlanInterfaceName, InterfaceType.NON_INTERFACE_VLAN,
                            new HashSet<AggregateInterfaceId>());
                    // A VLAN with no monitored interface of its standard name gets the default
                    // bandwidth.
                    long bandwidth = (imm != null ? imm.getSpeed() : 0xffffffffL);
                    InterfaceIdBandwidthWrapper interfaceIdWrapper = new InterfaceIdBandwidthWrapper(
                            interfaceId, bandwidth);

                    nonSelectedVlans.add(interfaceIdWrapper);
                }
            }

            if (!nonSelectedVlans.isEmpty()) {
                final List<InterfaceIdBandwidthWrapper> sortedVlans = new ArrayList<InterfaceIdBandwidthWrapper>(
                        nonSelectedVlans);
                // Sorting fixes the member order kept by aggregateVlans.
                Collections.sort(sortedVlans);

                Set<AggregateInterfaceId> aggregateVlans = new LinkedHashSet<AggregateInterfaceId>();
                long bandwidth = 0L;

                while (sortedVlans.size() > 0) {
                    InterfaceIdBandwidthWrapper interfaceIdWrapper = sortedVlans.remove(0);

                    bandwidth += interfaceIdWrapper.getBandwidth();
                    aggregateVlans.add((AggregateInterfaceId) interfaceIdWrapper.getInterfaceId());
                }

                newInterfaces.add(new InterfaceIdBandwidthWrapper(new AggregateInterfaceId(deviceSerial,
                        "Other VLANs", InterfaceType.NON_INTERFACE_VLAN, aggregateVlans), bandwidth));
            }
        }

        return newInterfaces;
    }

    /**
     * @param current
     *            set of InterfaceIDs
     * @param existing
     *            set of InterfaceID
     * @return a collection of interfaces that changed
     */
    private static Set<InterfaceId> getUpdatedInterfaces(Collection<InterfaceId> current,
            Collection<InterfaceId> existing) {
        Set<AggregateInterfaceId> currentInterfaces = new HashSet<AggregateInterfaceId>();
        // Filled only when existing has entries, because it is read only in the loop over
        // existing.
        Map<InterfaceId, InterfaceId> currentIfMap = new HashMap<InterfaceId, InterfaceId>();
        if (current != null && !current.isEmpty()) {
            for (InterfaceId interfaceId : current) {
                if (interfaceId instanceof AggregateInterfaceId
                        && ((AggregateInterfaceId) interfaceId).isAggregateInterface()) {
                    currentInterfaces.add((AggregateInterfaceId) interfaceId);
                }
                if (existing != null && !existing.isEmpty()) {
                    currentIfMap.put(interfaceId, interfaceId);
                }
            }
        }
        Set<InterfaceId> updatedInterfaces = new HashSet<InterfaceId>();
        Map<InterfaceId, AggregateInterfaceId> existingInterfaces = new HashMap<InterfaceId, AggregateInterfaceId>();
        if (existing != null && !existing.isEmpty()) {
            for (InterfaceId interfaceId : existing) {
                if (interfaceId instanceof AggregateInterfaceId
                        && ((AggregateInterfaceId) interfaceId).isAggregateInterface()) {
                    existingInterfaces.put(interfaceId, (AggregateInterfaceId) interfaceId);
                }
                // The lookup is by equals, so a hit with a different class means the same
                // interface changed between plain and aggregate form. The current instance is
                // returned so that the re-add uses it.
                InterfaceId currentInterface = currentIfMap.get(interfaceId);
                if (currentInterface != null) {
                    if (interfaceId instanceof AggregateInterfaceId
                            && !(currentInterface instanceof AggregateInterfaceId)
                            || !(interfaceId instanceof AggregateInterfaceId)
                                    && currentInterface instanceof AggregateInterfaceId) {
                        updatedInterfaces.add(currentInterface);
                    }
                }
            }
        }
        // Only aggregates present on both sides are compared. New or vanished aggregates are left
        // to the caller's added and removed sets.
        for (AggregateInterfaceId aggregateInterface : currentInterfaces) {
            AggregateInterfaceId existingInterface = existingInterfaces.get(aggregateInterface);
            if (existingInterface != null) {
                if (!aggregateInterface.getAggregateInterfaces()
                        .equals(existingInterface.getAggregateInterfaces())) {
                    updatedInterfaces.add(aggregateInterface);
                }
            }
        }
        return updatedInterfaces;
    }

    /**
     * Reconciles any interface differences in the current deviceSerial with
     * those computed from the topology.
     * 
     * @param deviceSerial
     * @param topology
     * @param monitorModel
     * @param configManager
     * @param replaceUpdatedAggregateInterfaces
     *            re-adds existing interfaces whose aggregate type or members
     *            have changed
     */
    public static void reconcileInterfaces(final DeviceSerial deviceSerial, final NetworkTopology topology,
            final HierarchyMonitorModel monitorModel, final SdfConfigManager configManager,
            boolean replaceUpdatedAggregateInterfaces) {
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(topology);
        ValidationUtils.checkNull(monitorModel);
        ValidationUtils.checkNull(configManager);

        // Get current interfaces from UI model
        final List<InterfaceId> existingInterfaces = topology.getInterfaceIds(deviceSerial);

        // Go try to compute the new set corresponding to what we need in the
        // UI. It will be a mix of wrapped interfaces for physical selected
        // items and the
        // non selected VLAN all grouper device
        final Set<InterfaceId> interfaces = getSelectedInterfacesAndNonSelectedVlans(monitorModel,
                configManager, deviceSerial);

        // Both differences go by equals, so an interface with an equal counterpart on the other
        // side is neither added nor removed here, even if its class or members changed.
        final Set<InterfaceId> addedInterfaces = CollectionUtils.setDifference(interfaces, existingInterfaces);
        final Set<InterfaceId> removedInterfaces = CollectionUtils.setDifference(existingInterfaces,
                interfaces);

        // Make adjustments to reconcile the UI
        for (Iterator<InterfaceId> addedIterator = addedInterfaces.iterator(), removedIterator = removedInterfaces
                .iterator(); addedIterator.hasNext() || removedIterator.hasNext();) {
            // Note - do the removes first
            if (removedIterator.hasNext()) {
                topology.removeInterface(removedIterator.next());
            }
            if (addedIterator.hasNext()) {
                topology.addInterface(addedIterator.next());
            }
        }

        if (replaceUpdatedAggregateInterfaces) {
            // Interfaces that are equal to an existing one appear in neither the added nor the
            // removed set. A switch between plain and aggregate form, or a change of aggregate
            // members, is therefore only caught here. Removing and then re-adding the current
            // instance puts the new type and members into the topology.
            Set<InterfaceId> updatedInterfaces = getUpdatedInterfaces(interfaces, existingInterfaces);
            for (InterfaceId interfaceId : updatedInterfaces) {
                topology.removeInterface(interfaceId);
                topology.addInterface(interfaceId);
            }
        }
    }

    /**
     * Retrieves the interface connected to the given trunking interface.
     * 
     * @param deviceSerial
     *            The serial of this device
     * @param ifIndex
     *            The interface index of this interface on the deviceSerial
     * @param configManager
     *            The configManager for this LANet server
     * @param monitorModel
     *            The monitorModel for the LANet server
     * @return The connected InterfaceId, or null if there is none
     */
    public static InterfaceId getTrunkConnectedInterfaceId(final DeviceSerial deviceSerial,
            final int ifIndex, final SdfConfigManager configManager, final HierarchyMonitorModel monitorModel) {
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(monitorModel);

        RouterMonitorModel rmm = monitorModel.getRouter(deviceSerial);

        if (rmm != null) {
            InterfaceConfiguration l2DeviceConfig = rmm.getInterfaceConfiguration();

            if (l2DeviceConfig != null) {
                InterfaceInfoConnection connection = monitorModel.getInterfaceConnection(deviceSerial,
                        ifIndex);
                InterfaceId connectedInterfaceId = null;

                if (connection != null) {
                    InterfaceInfoV3 l2IfInfo = l2DeviceConfig.getLayer2Interface(ifIndex);

                    // A Layer 2 trunk resolves to the directly connected interface. Otherwise a
                    // trunking Layer 3 interface resolves to the connected group interface. Both
                    // paths require isTrunking on this index.
                    if ((l2IfInfo != null) && l2DeviceConfig.isTrunking(ifIndex)
                            && connection.hasConnectedInterfaceId()) {
                        connectedInterfaceId = connection.getConnectedInterfaceId();
                    } else {
                        InterfaceInfoV3 l3IfInfo = l2DeviceConfig.getLayer3Interface(ifIndex);

                        if ((l3IfInfo != null) && l2DeviceConfig.isTrunking(ifIndex)
                                && connection.hasConnectedGroupInterfaceId()) {
                            connectedInterfaceId = connection.getConnectedGroupInterfaceId();
                        }
                    }
                }

                // Null when no connection is recorded or neither branch matches. A device without
                // an interface configuration also yields null.
                return connectedInterfaceId;
            }
        }

        return null;
    }

    /**
     * Validates that interfaceId has a valid interface name which is contained
     * in the device
     * 
     * @param configManager
     *            The configManager for this LANet server
     * @param monitorModel
     *            The monitorModel for the LANet server
     * @param interfaceId
     *            the interfaceId to validate
     * @return true if the interface is selectable and selected, false
     *         otherwise
     */
    public static boolean isValidSelectedInterface(final SdfConfigManager configManager,
            final HierarchyMonitorModel monitorModel, final InterfaceId interfaceId) {
        final DeviceSerial deviceSerial = interfaceId.getDeviceSerial();

        RouterMonitorModel rmm = monitorModel.getRouter(deviceSerial);

        if ((rmm == null) || rmm.getInterfaceConfiguration() == null) {
            return false;
        }

        InterfaceConfiguration ifConfig = rmm.getInterfaceConfiguration();
        String interfaceName = interfaceId.getInterfaceName();
        Integer ifIndex = ifConfig.getInterfaceIndex(interfaceName);

        if (ifIndex == null) {
            // The interface index is not found
            return false;
        }

        // Also see if this is actually a selected topology interface
        DeviceSettings deviceSettings = configManager.getDeviceSettings(deviceSerial);

        // True only if the name resolves to an index, that index is selectable, and the name is
        // listed among the device's selected interface names. The match is by name alone, so the
        // InterfaceId's class plays no part.
        return (ifConfig.isSelectableInterface(ifIndex) && deviceSettings != null
                && deviceSettings.getSelectedInterfaceNames().contains(interfaceName));
    }

    /**
     * Forms the trunk link from the given interface to its connected
     * interface, or an InterGroupTrunkLink if both ends are in collapsed
     * groups.
     * 
     * @param interfaceIdBandwidthWrapper
     *            The interface and its bandwidth to create the link for
     * @param configManager
     *            The configManager for this LANet server
     * @param monitorModel
     *            The monitorModel for the LANet server
     * @param groupService
     *            The service used to look up collapsed groups
     * @return The formed link, or null if no valid trunk link exists
     */
    public static InterDeviceTrunkLink getInterDeviceTrunkLink(
            final InterfaceIdBandwidthWrapper interfaceIdBandwidthWrapper, final SdfConfigManager configManager,
            final HierarchyMonitorModel monitorModel, final ClientGroupService groupService) {
        ValidationUtils.checkNull(interfaceIdBandwidthWrapper);
        ValidationUtils.checkNull(monitorModel);

        DeviceSerial deviceSerial = interfaceIdBandwidthWrapper.getInterfaceId().getDeviceSerial();
        String interfaceName = interfaceIdBandwidthWrapper.getInterfaceId().getInterfaceName();
        RouterMonitorModel rmm = monitorModel.getRouter(deviceSerial);

        if (rmm != null) {
            InterfaceConfiguration l2DeviceConfig = rmm.getInterfaceConfiguration();

            if (l2DeviceConfig != null) {
                InterfaceMonitorModel imm = monitorModel.getInterface(deviceSerial, interfaceName);

                if (imm != null) {
                    // This interface exists. Try to see if this interface is a
                    // trunk
                    try {
                        // The index is held as a string. A non-numeric value is logged below and
                        // the method returns null.
                        int ifIndex = Integer.parseInt(imm.getIfIndexString());
                        InterfaceId destinationInterface = getTrunkConnectedInterfaceId(deviceSerial, ifIndex,
                                configManager, monitorModel);

                        // A link is formed only to an interface that is itself valid and selected
                        // on the far device.
                        if ((destinationInterface == null)
                                || !isValidSelectedInterface(configManager, monitorModel, destinationInterface)) {
                            return null;
                        }

                        // Thickness follows the source interface's bandwidth only.
                        float thickness = TopologyStyleUtils.getInterfaceLinkWidth(
                                interfaceIdBandwidthWrapper.getBandwidth());

                        // Now see if we have a source and destination- are each
                        // in collapsed groups?
                        GroupIdentifier groupId1 = (groupService.hasCollapsedGroupWithMember(deviceSerial)
                                ? groupService.getGroupIdWithMember(deviceSerial) : null);
                        GroupIdentifier groupId2 = (groupService
                                .hasCollapsedGroupWithMember(destinationInterface.getDeviceSerial())
                                        ? groupService.getGroupIdWithMember(destinationInterface.getDeviceSerial())
                                        : null);

                        // If both groups are the same, we can't form a link
                        if ((groupId1 != null) && (groupId2 != null) && groupId1.equals(groupId2)) {
                            return null;
                        }

                        // Only a device in a collapsed group gets a group. The wrapper for an
                        // uncollapsed end carries null.
                        CollapsedTopologyGroup group1 = (groupId1 != null ? new CollapsedTopologyGroup(groupId1)
                                : null);
                        CollapsedTopologyGroup group2 = (groupId2 != null ? new CollapsedTopologyGroup(groupId2)
                                : null);

                        InterDeviceTrunkLink trunkLink;

                        // Both ends in different collapsed groups give an InterGroupTrunkLink.
                        // Otherwise a plain InterDeviceTrunkLink is built.
                        if ((group1 != null) && (group2 != null)) {
                            trunkLink = new InterGroupTrunkLink(
                                    new InterfaceIdGroupWrapper(
                                            interfaceIdBandwidthWrapper.getInterfaceId(), group1),
                                    new InterfaceIdGroupWrapper(destinationInterface, group2), thickness);
                        } else {
                            trunkLink = new InterDeviceTrunkLink(
                                    new InterfaceIdGroupWrapper(
                                            interfaceIdBandwidthWrapper.getInterfaceId(), group1),
                                    new InterfaceIdGroupWrapper(destinationInterface, group2), thickness);
                        }

                        return trunkLink;
                    } catch (final NumberFormatException nfe) {
                        LOGGER.warn("Unable to parse interface index number, " + imm.getIfIndexString()
                                + ", for " + interfaceIdBandwidthWrapper);
                    }
                }
            }
        }

        return null;
    }

    /**
     * Retrieves the interface bandwidth
     * 
     * @param interfaceId
     *            The interface ID to retrieve the bandwidth
     * @param monitorModel
     *            The monitorModel for the LANet server
     * @return The interface bandwidth or 0xFFFFFFFFL if no bandwidth could be
     *         read
     */
    public static long getInterfaceBandwidth(final InterfaceId interfaceId,
            final HierarchyMonitorModel monitorModel) {
        ValidationUtils.checkNull(interfaceId);
        ValidationUtils.checkNull(monitorModel);

        DeviceSerial deviceSerial = interfaceId.getDeviceSerial();
        String interfaceName = interfaceId.getInterfaceName();
        InterfaceMonitorModel imm = monitorModel.getInterface(deviceSerial, interfaceName);

        if (imm != null) {
            return imm.getSpeed();
        }

        // No monitored interface of that name, so the largest bandwidth is returned.
        return 0xffffffffL;
    }

    /**
     * Sorts interfaces by a type rank: (0) unmonitored Local and Other, (1)
     * interfaces with a subnet, (2) trunks and (3) subinterfaces. Other
     * monitored interfaces rank by their interface type and unknown ones sort
     * last.
     * 
     * @param monitorModel
     *            The monitorModel for the LANet server
     * @param interfaces
     *            The interfaces to sort
     * @return The sorted interfaces
     */
    public static LinkedList<InterfaceId> getSortedInterfaces2(final HierarchyMonitorModel monitorModel,
            final Collection<InterfaceId> interfaces) {
        final List<InterfaceIdTypeWrapper> sortedInterfaces = new ArrayList<InterfaceIdTypeWrapper>();

        for (final InterfaceId interfaceId : interfaces) {
            // Interfaces unknown to the monitor model, other than Local and Other, keep this key.
            // '}' follows every digit and letter in character order.
            String interfaceType = "}";
            DeviceSerial deviceSerial = interfaceId.getDeviceSerial();
            String interfaceName = interfaceId.getInterfaceName();
            InterfaceMonitorModel imm = monitorModel.getInterface(deviceSerial, interfaceName);

            if (imm != null) {
                // A monitored interface starts with its type string as the key. The numeric ranks
                // below replace it when the configuration tells more.
                interfaceType = imm.getType();

                RouterMonitorModel rmm = monitorModel.getRouter(deviceSerial);

                if (rmm != null) {
                    InterfaceConfiguration ifConfig = rmm.getInterfaceConfiguration();

                    if (ifConfig != null) {
                        Integer ifIndex = ifConfig.getInterfaceIndex(interfaceName);

                        if (ifIndex != null) {
                            InterfaceInfoV3 ifInfo = ifConfig.getInterfaceInfo(ifIndex);

                            if (ifInfo != null) {
                                if (ifInfo.getSubnet() != null) {
                                    interfaceType = "1";
                                }
                            }

                            // The checks run in this order and the last match wins. An interface
                            // with a subnet that is also a subinterface ranks "3", not "1".
                            if (ifConfig.isTrunking(ifIndex)) {
                                interfaceType = "2";
                            }

                            if (ifConfig.isSubinterfaceParent(ifIndex)
                                    || ifConfig.isSubinterface(ifIndex)) {
                                interfaceType = "3";
                            }
                        }
                    }
                }
            } else if (interfaceId.getInterfaceName().equals("Local")
                    || interfaceId.getInterfaceName().equals("Other")) {
                // Only unmonitored Local and Other get rank "0". A monitored interface with either
                // name keeps its type-based key.
                interfaceType = "0";
            }

            sortedInterfaces.add(new InterfaceIdTypeWrapper(interfaceId, interfaceType));
        }

        Collections.sort(sortedInterfaces);

        LinkedList<InterfaceId> result = new LinkedList<InterfaceId>();

        for (final InterfaceIdTypeWrapper interfaceIdWrapper : sortedInterfaces) {
            result.add(interfaceIdWrapper.getInterfaceId());
        }

        return result;
    }

    /**
     * Retrieves the Set of links for a link class, creating and storing an
     * empty one if absent.
     * 
     * @param linkClass
     *            The link class type to retrieve from the map
     * @param linksMap
     *            A Map of AbstractIfToIfSingleLinks and their Set counterpart
     * @return The Set of links for the link class
     */
    public static Set<? extends AbstractIfToIfSingleLink> getLinksTypeSet(
            final Class<? extends AbstractIfToIfSingleLink> linkClass,
            final Map<Class<? extends AbstractIfToIfSingleLink>, Set<? extends AbstractIfToIfSingleLink>> linksMap) {
        Set<? extends AbstractIfToIfSingleLink> linksSet = linksMap.get(linkClass);

        // The set is created and stored on first use, so later calls return the same instance and
        // additions to it show in the map. Insertion order is kept.
        if (linksSet == null) {
            linksSet = new LinkedHashSet<AbstractIfToIfSingleLink>();
            linksMap.put(linkClass, linksSet);
        }

        return linksSet;
    }

    /**
     * Indicates whether the specified interface is a candidate (has subnet, but
     * not associated with SVI, to subnet designation (Subnet Override)) or not.
     *
     * @param interfaceId
     * @param ifConfig
     * @return true if the specified interface is candidate, false otherwise
     */
    public static boolean isSubnetOverrideCandidate(InterfaceId interfaceId, InterfaceConfiguration ifConfig) {
        ValidationUtils.checkNull(interfaceId);

        if (ifConfig != null) {
            String interfaceName = interfaceId.getInterfaceName();
            Integer ifIndex = ifConfig.getInterfaceIndex(interfaceName);

            if (ifIndex != null) {
                InterfaceInfoV3 ifInfo = ifConfig.getInterfaceInfo(ifIndex);
                // A candidate has a subnet in its interface info while the configuration reports
                // no subnet for the index.
                return ifInfo.getSubnet() != null && !ifConfig.hasSubnet(ifIndex);
            }
        }

        return false;
    }

    /**
     * Indicates whether the specified interface ifIndex is a candidate (has
     * subnet, but not associated with SVI, to subnet designation (Subnet
     * Override)) or not.
     * 
     * @param ifIndex
     * @param ifConfig
     * @return true if the specified interface is candidate, false otherwise
     */
    public static boolean isSubnetOverrideCandidate(int ifIndex, InterfaceConfiguration ifConfig) {
        if (ifConfig != null) {
            InterfaceInfoV3 ifInfo = ifConfig.getInterfaceInfo(ifIndex);
            return ifInfo.getSubnet() != null && !ifConfig.hasSubnet(ifIndex);
        }
        return false;
    }

    /**
     * Check whether the given interface index has a subnet or not.
     * 
     * @param deviceSerial
     * @param ifIndex
     * @param ifConfig
     * @param subnetOverrideSettings
     * @return true if the interface has a subnet, false otherwise.
     */
    public static boolean hasSubnet(final DeviceSerial deviceSerial, final int ifIndex,
            final InterfaceConfiguration ifConfig, SubnetOverrideSettings subnetOverrideSettings) {
        // True only when getSubnet returns non-null, so a subnet flag or override without subnet
        // info in the interface info counts as false.
        Ipv4Subnet subnet = getSubnet(deviceSerial, ifIndex, ifConfig, subnetOverrideSettings);
        return subnet != null;
    }

    /**
     * Indicates whether the specified interface has a subnet or not.
     * 
     * @param interfaceId
     * @param ifConfig
     * @param subnetOverrideSettings
     * @return true if the interface has a subnet, false otherwise.
     */
    public static boolean hasSubnet(InterfaceId interfaceId, InterfaceConfiguration ifConfig,
            SubnetOverrideSettings subnetOverrideSettings) {
        ValidationUtils.checkNull(interfaceId);

        if (ifConfig != null) {
            String interfaceName = interfaceId.getInterfaceName();
            Integer ifIndex = ifConfig.getInterfaceIndex(interfaceName);

            if (ifIndex != null) {
                DeviceSerial deviceSerial = interfaceId.getDeviceSerial();
                Ipv4Subnet subnet = getSubnet(deviceSerial, ifIndex, ifConfig, subnetOverrideSettings);
                return subnet != null;
            }
        }

        return false;
    }

    /**
     * Return the subnet of the interface ifIndex, if the interface
     * configuration has a subnet for it or a subnet override is set.
     * 
     * @param deviceSerial
     * @param ifIndex
     * @param ifConfig
     * @param subnetOverrideSettings
     * @return the subnet
     */
    public static Ipv4Subnet getSubnet(final DeviceSerial deviceSerial, int ifIndex, InterfaceConfiguration ifConfig,
            SubnetOverrideSettings subnetOverrideSettings) {
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(subnetOverrideSettings);

        if (ifConfig != null) {
            InterfaceInfoV3 ifInfo = ifConfig.getInterfaceInfo(ifIndex);

            if (ifInfo != null) {
                String interfaceName = ifInfo.getInterfaceName();
                InterfaceId interfaceId = new InterfaceId(deviceSerial, interfaceName);
                // The override lookup uses an id rebuilt from the device serial and the name in
                // the interface info, so it is always a plain InterfaceId.
                if (ifConfig.hasSubnet(ifIndex) || subnetOverrideSettings.hasSubnetOverride(interfaceId)) {
                    // Even with an override, the subnet returned is the one from the interface
                    // info, which may be null.
                    return ifInfo.getSubnet();
                }
            }
        }

        return null;
    }

    /**
     * 
     * @param interfaceId
     * @param ifConfig
     * @param subnetOverrideSettings
     * @return subnet of the given interface (has a subnet or with override)
     */
    public static Ipv4Subnet getSubnet(InterfaceId interfaceId, InterfaceConfiguration ifConfig,
            SubnetOverrideSettings subnetOverrideSettings) {
        ValidationUtils.checkNull(interfaceId);
        ValidationUtils.checkNull(subnetOverrideSettings);

        if (ifConfig != null) {
            String interfaceName = interfaceId.getInterfaceName();
            Integer ifIndex = ifConfig.getInterfaceIndex(interfaceName);

            if (ifIndex != null) {
                InterfaceInfoV3 ifInfo = ifConfig.getInterfaceInfo(ifIndex);
                // Here the override lookup uses the caller's interfaceId as given, whatever its
                // class.
                if (ifInfo != null && (ifConfig.hasSubnet(ifIndex) || subnetOverrideSettings.hasSubnetOverride(interfaceId))) {
                    return ifInfo.getSubnet();
                }
            }
        }

        return null;
    }
}
