/*
 * Builds the per-node discovery payload by turning an extended discovery model into lists of site
 * and device response objects, labelled with the node's UUID string. All work happens in the
 * constructor; the getters then expose the filled lists under the JSON keys "sites", "devices" and
 * "nodeId". Each device response is given that device's interface and VLAN models, looked up by
 * the device serial, plus the license properties service.
 */
package com.melritix.lanet.server.rest.responses.deviceDiscovery;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.lanet.commons.core.discovery.model.extended.ExtendedDeviceDiscoveryModel;
import com.melritix.lanet.commons.core.discovery.model.extended.ExtendedDiscoveryModel;
import com.melritix.lanet.commons.core.discovery.model.extended.ExtendedInterfaceDiscoveryModel;
import com.melritix.lanet.commons.core.discovery.model.extended.ExtendedSiteModel;
import com.melritix.lanet.commons.core.discovery.model.extended.ExtendedVlanDiscoveryModel;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.remote.service.LicensePropertiesService;

import java.util.ArrayList;
import java.util.List;

public class NodeDeviceDiscoveryResponse {
    private List<DiscoveredSiteResponse> discoveredSiteResponseList;
    private List<DiscoveredDeviceResponse> discoveredDeviceResponseList;
    private String nodeId;

    /**
     * Both lists start empty and are filled here, so a model with no sites or devices yields empty
     * lists rather than nulls; a null nodeId fails at getUuid() before anything else is built.
     */
    public NodeDeviceDiscoveryResponse(NodeId nodeId, ExtendedDiscoveryModel discoveryModel, LicensePropertiesService licensePropertiesService) {
        discoveredSiteResponseList = new ArrayList<>();
        discoveredDeviceResponseList = new ArrayList<>();
        this.nodeId = nodeId.getUuid().toString();

        // Sites appear in the order that the site map's values() iterates them, and each model
        // becomes one DiscoveredSiteResponse.
        for (ExtendedSiteModel siteModel : discoveryModel.getExtendedSiteModels().values()) {
            discoveredSiteResponseList.add(new DiscoveredSiteResponse(siteModel));
        }

        // Exactly one device response is built per entry in the device map; interface and VLAN
        // lists are never iterated on their own, so interface or VLAN entries whose serial has no
        // matching device are not emitted.
        for (ExtendedDeviceDiscoveryModel deviceModel : discoveryModel.getExtendedDeviceModelMap().values()) {
            // Interfaces and VLANs are keyed by device serial, so each device's lookup uses the
            // same serial for both maps.
            List<ExtendedInterfaceDiscoveryModel> interfaceDiscoveryModels = discoveryModel.getExtendedInterfaceModelMap().get(deviceModel.getSerial());
            List<ExtendedVlanDiscoveryModel> vlanDiscoveryModels = discoveryModel.getExtendedVlanModelMap().get(deviceModel.getSerial());

            discoveredDeviceResponseList.add(new DiscoveredDeviceResponse(
                    deviceModel,
                    interfaceDiscoveryModels,
                    vlanDiscoveryModels,
                    licensePropertiesService));
        }
    }


    /**
     * Jackson takes the JSON names from these annotations, not from the getter names, so the lists
     * serialize as "devices" and "sites".
     */
    @JsonProperty("devices")
    public List<DiscoveredDeviceResponse> getDiscoveredDeviceResponseList() {
        return discoveredDeviceResponseList;
    }

    @JsonProperty("sites")
    public List<DiscoveredSiteResponse> getDiscoveredSiteResponseList() {
        return discoveredSiteResponseList;
    }

    @JsonProperty("nodeId")
    public String getNodeId() {
        return nodeId;
    }
}
