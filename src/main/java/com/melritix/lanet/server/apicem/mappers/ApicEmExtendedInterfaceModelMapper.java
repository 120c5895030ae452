/*
 * Converts one device's interface nodes and selected VLAN indexes into extended discovery models,
 * each returned in a map whose only key is the device serial given to the constructor. Interface
 * nodes come from the settings model. Each node is checked against every pair of site link and WAN
 * link that share an id, and a matching node is given a provider label, WAN type, capacities and a
 * selected flag. The interface method also appends the addresses of loopback interfaces to a list
 * owned by the caller.
 */
package com.melritix.lanet.server.apicem.mappers;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.discovery.model.DeviceSettingsModel;
import com.melritix.lanet.commons.core.discovery.model.extended.ExtendedInterfaceDiscoveryModel;
import com.melritix.lanet.commons.core.discovery.model.extended.ExtendedVlanDiscoveryModel;
import com.melritix.lanet.commons.core.wan.WanType;
import com.melritix.lanet.commons.monitormodel.ImmutableInterfaceNode;
import com.melritix.lanet.server.apicem.apicemmodels.ApicEmSiteLink;
import com.melritix.lanet.server.apicem.apicemmodels.ApicEmWanLink;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Mapper to map ApicEm input to the common ExtendedInterfaceDiscoveryModel
 */
public class ApicEmExtendedInterfaceModelMapper {

    private final DeviceSerial deviceSerial;
    private final DeviceSettingsModel settingsModel;
    private final List<ApicEmSiteLink> siteLinks;
    private final List<ApicEmWanLink> wanLinks;

    /**
     * Only the serial and the settings model are null-checked here. The site and WAN link lists
     * are read in full for every interface node.
     */
    public ApicEmExtendedInterfaceModelMapper(DeviceSerial deviceSerial, DeviceSettingsModel settingsModel, List<ApicEmSiteLink> siteLinks, List<ApicEmWanLink> wanLinks) {
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(settingsModel);
        this.deviceSerial = deviceSerial;
        this.settingsModel = settingsModel;
        this.siteLinks = siteLinks;
        this.wanLinks = wanLinks;

    }

    /**
     * Creates a Map of ExtendedInterfaceDiscoveryModels based on the new deviceSerial and deviceSettingModel
     * @param additionalSiteIpAddressRanges receives the IP addresses of loopback interfaces
     * @return a Map of ExtendedInterfaceDiscoveryModels with a size of 1
     */
    public Map<DeviceSerial, List<ExtendedInterfaceDiscoveryModel>> createExtendedInterfaceDiscoveryModel(List<String> additionalSiteIpAddressRanges) {
        Map<DeviceSerial, List<ExtendedInterfaceDiscoveryModel>> extendedInterfaceDiscoveryModelMap = new HashMap<>();
        List<ImmutableInterfaceNode> interfaceNodes = settingsModel.getInterfaceNodes();
        List<ExtendedInterfaceDiscoveryModel> extendedInterfaceDiscoveryModelList = new ArrayList<>();
        // One model is added per interface node, in the order the settings model returns them,
        // whether or not the node matches a link.
        for (ImmutableInterfaceNode interfaceNode : interfaceNodes) {
            extendedInterfaceDiscoveryModelList.add(createExtendedInterfaceDiscoveryModelInternal(interfaceNode));
            // Loopback addresses are added to the caller's list as raw strings, and only when the
            // string is non-empty. Calling this method twice adds them twice.
            if (interfaceNode.getName().contains("Loopback") && (interfaceNode.getIpAddressString() != null) && !interfaceNode.getIpAddressString().isEmpty()) {
                additionalSiteIpAddressRanges.add(interfaceNode.getIpAddressString());
            }
        }
        extendedInterfaceDiscoveryModelMap.put(deviceSerial, extendedInterfaceDiscoveryModelList);
        return extendedInterfaceDiscoveryModelMap;
    }

    /**
     * A helper method to create an ExtendedInterfaceDiscoveryModel from an ApicEm import
     * @param interfaceNode ImmutableInterfaceNode to be parsed
     * @return a new ExtendedInterfaceDiscoveryModel
     */
    @SuppressWarnings("Duplicates")
    private ExtendedInterfaceDiscoveryModel createExtendedInterfaceDiscoveryModelInternal(ImmutableInterfaceNode interfaceNode) {
        ExtendedInterfaceDiscoveryModel interfaceDiscoveryModel = new ExtendedInterfaceDiscoveryModel(interfaceNode, true);
        for (ApicEmSiteLink link : siteLinks) {
            for (ApicEmWanLink wanLink : wanLinks) {
                // A site link and a WAN link pair up only when their ids are equal. If several
                // pairs match one interface, the last match overwrites the values set by earlier
                // ones.
                if (wanLink.getId().equals(link.getId())) {
                    String interfaceName = interfaceNode.getName();
                    String tunnelName = "Tunnel" + wanLink.getTunnelId();
                    // An interface matches if its name equals "Tunnel" followed by the WAN link's
                    // tunnel id, for example tunnel id 10 giving "Tunnel10", or if it equals the
                    // WAN link's interface name.
                    if (interfaceName.equals(tunnelName) || interfaceName.equals(wanLink.getInterfaceName())) {
                        interfaceDiscoveryModel.setServiceProvider(link.getLabel());
                        interfaceDiscoveryModel.setLabel(link.getLabel());
                        interfaceDiscoveryModel.setWanType(WanType.STANDARD);
                        // Input capacity comes from the download bandwidth and output capacity
                        // from the bandwidth. Each is rounded before it is scaled, so "1.6"
                        // becomes 2 and then 2,000,000. A null value gives 0.
                        long inputCapacity = link.getDownloadBW() != null ? Math.round(Double.parseDouble(link.getDownloadBW())) : 0;
                        inputCapacity *= 1000000;
                        interfaceDiscoveryModel.setInputCapacity(inputCapacity);
                        long outputCapacity = link.getBandwidth() != null ? Math.round(Double.parseDouble(link.getBandwidth())) : 0;
                        outputCapacity *= 1000000;
                        interfaceDiscoveryModel.setOutputCapacity(outputCapacity);
                        interfaceDiscoveryModel.setSelected(true);
                    }
                }
            }
        }
        return interfaceDiscoveryModel;
    }

    /**
     * Creates a new extendedVlanDiscoveryModel Map based on the settingsModel
     * @return a new Map of extendedVlanDiscoveryModel
     */
    public Map<DeviceSerial, List<ExtendedVlanDiscoveryModel>> createExtendedVlanDiscoveryModel() {
        Map<DeviceSerial, List<ExtendedVlanDiscoveryModel>> extendedVlanDiscoveryModelMap = new HashMap<>();
        Set<Integer> selectedVlanIndexes = settingsModel.getSelectedVlanIndexes();
        // Each VLAN index becomes a model with an empty name and a true flag. List order follows
        // the set's iteration order.
        List<ExtendedVlanDiscoveryModel> extendedVlanDiscoveryModelList = selectedVlanIndexes.stream()
                .map(vlan -> new ExtendedVlanDiscoveryModel(vlan, "", true))
                .collect(Collectors.toList());
        extendedVlanDiscoveryModelMap.put(deviceSerial, extendedVlanDiscoveryModelList);
        return extendedVlanDiscoveryModelMap;
    }


}
