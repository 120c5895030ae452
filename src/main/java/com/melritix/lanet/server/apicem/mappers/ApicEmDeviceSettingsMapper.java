package com.melritix.lanet.server.apicem.mappers;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.cli.CliConnectionSettings;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MiscMibPollingItem;
import com.melritix.lanet.commons.core.discovery.model.DeviceSettingsModel;
import com.melritix.lanet.commons.core.settings.PollingInterval;
import com.melritix.lanet.commons.device.vendor.TechnologyType;
import com.melritix.lanet.commons.device.vendor.technology.Technology;
import com.melritix.lanet.commons.device.vendor.technology.flow.NetflowTechnology;
import com.melritix.lanet.commons.device.vendor.technology.polling.QosTechnology;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.domain.device.IfNodeForVirtualDeviceDto;
import com.melritix.lanet.commons.monitormodel.ImmutableInterfaceNode;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Mapper to map ApicEm input to the common DeviceSettingsModel model
 * since most of our classes are immutable we need to pass our values to a clean new object (like builder pattern)
 *
 */
public class ApicEmDeviceSettingsMapper {

    private final List<ImmutableInterfaceNode> interfaces;

    /**
     * Creates a new instance of ApicEmDeviceSettingsMapper.
     *
     * @param interfaces the list of interfaces to be included in this Mapper
     */
    public ApicEmDeviceSettingsMapper(List<ImmutableInterfaceNode> interfaces) {
        ValidationUtils.checkNull(interfaces);
        // The list is stored by reference and is later attached unchanged to the settings model.
        this.interfaces = interfaces;
    }

    /**
     * Both sets must be non-null. cliConnectionSettings may be null and only decides whether QoS
     * technology is added.
     */
    private static DeviceSettingsModel createDeviceSettings(Set<String> selectedInterfaceNames, Set<Integer> selectedVlanIndexes, CliConnectionSettings cliConnectionSettings) {
        if (selectedInterfaceNames == null) {
            throw new IllegalArgumentException("selectedInterfaceNames is null");
        }
        if (selectedVlanIndexes == null) {
            throw new IllegalArgumentException("selectedVlanNames is null");
        }
        // The polling switches are fixed. General, QoS and NetFlow polling are on; IP SLA, LAN,
        // misc, adjacency and routing-protocol polling are off.
        final boolean enablePoll = true;
        final boolean enableQosPoll = true;
        final boolean enableNetflowPoll = true;
        final boolean enableIpslaPoll = false;
        final boolean enableLanPoll = false;
        final boolean enableMiscPoll = false;
        final boolean enableAdjacencyPoll = false;
        final boolean enableEigrpPoll = false;
        final boolean enableOspfPoll = false;
        final boolean enableIsisPoll = false;
        final boolean isVirtualDevice = false;
        final boolean isLiveSensor = false;
        final long pollInterval = PollingInterval.getDefaultIntervalInMillis();
        // The probe address is null here and is the same value given to NetflowTechnology.
        final Ipv4Address probeAddress = null;
        final Set<MiscMibPollingItem> miscPollingItems = new HashSet<>();
        final Map<TechnologyType, Technology> technologies = new HashMap<>();
        final String analyticsNode = null;
        final Map<String, IfNodeForVirtualDeviceDto> manualIfNodeDtoMap = new HashMap<>();

        // FLOW technology is always present. QOS is added only when CLI settings exist, even
        // though QoS polling is enabled either way.
        technologies.put(TechnologyType.FLOW, new NetflowTechnology(probeAddress));
        if (cliConnectionSettings != null) {
            technologies.put(TechnologyType.QOS, new QosTechnology());
        }
        DeviceSettings settings = new DeviceSettings(
                selectedInterfaceNames, selectedVlanIndexes, pollInterval,
                enablePoll, enableQosPoll, enableNetflowPoll,
                enableIpslaPoll, enableLanPoll, enableMiscPoll,
                enableAdjacencyPoll, enableEigrpPoll, enableOspfPoll, enableIsisPoll,
                isVirtualDevice, isLiveSensor,
                probeAddress,
                miscPollingItems, technologies, manualIfNodeDtoMap, analyticsNode);
        return new DeviceSettingsModel(settings);
    }

    /**
     * Creates a new Device Settings model and sets the given parameters.
     * The selected interface names and vlan indexes are collected from the interfaces list of this mapper.
     * @param cliConnectionSettings the given cliConnectionSettings; QoS technology is added only when not null
     * @return a deviceSettingsModel created with the given parameters
     */
    public DeviceSettingsModel createDeviceSettings(CliConnectionSettings cliConnectionSettings) {
        Set<String> selectedInterfaceNames = new HashSet<>();
        Set<Integer> selectedVlanIndexes = new HashSet<>();
        for (ImmutableInterfaceNode inf : interfaces) {
            // Null and empty names are skipped, and the set drops duplicate names.
            if (inf.getName() != null && !inf.getName().equals("")) {
                selectedInterfaceNames.add(inf.getName());
            }
            if (inf.getVlan() != null && !inf.getVlan().equals("")) {
                // The VLAN must be a plain integer string: "10" gives 10, while a value like
                // "Vlan10" throws NumberFormatException. Interfaces on the same VLAN yield one
                // index.
                selectedVlanIndexes.add(Integer.parseInt(inf.getVlan()));
            }
        }
        DeviceSettingsModel settingsModel = createDeviceSettings(selectedInterfaceNames, selectedVlanIndexes, cliConnectionSettings);
        // withInterfaceNodes returns a model, and the result must be reassigned.
        settingsModel = settingsModel.withInterfaceNodes(interfaces);
        return settingsModel;
    }
}
