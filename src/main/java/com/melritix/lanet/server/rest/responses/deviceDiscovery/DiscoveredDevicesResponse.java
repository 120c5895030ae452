/*
 * Groups one job's discovery results by node. The constructor turns each node-to-model map entry
 * into a NodeDeviceDiscoveryResponse, gives each one the shared license properties service, and
 * collects them all in one list. The job id is kept as text, and the list is published under the
 * JSON name results.
 */
package com.melritix.lanet.server.rest.responses.deviceDiscovery;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.lanet.commons.core.discovery.model.extended.ExtendedDiscoveryModel;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.remote.service.LicensePropertiesService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class DiscoveredDevicesResponse {

    private String jobId;
    private List<NodeDeviceDiscoveryResponse> nodeDeviceDiscoveryResponses = new ArrayList<>();

    public DiscoveredDevicesResponse(UUID jobId, Map<NodeId, ExtendedDiscoveryModel> nodeIdDiscoveryModelMap,
                                     LicensePropertiesService licensePropertiesService) {
        this.jobId = jobId.toString();
        // Results are added in the map's iteration order, so the output follows whatever order the
        // given map has. An empty map yields an empty results list.
        nodeIdDiscoveryModelMap
                .entrySet()
                .forEach(entry -> {
                    NodeDeviceDiscoveryResponse nodeDeviceDiscoveryResponse = new NodeDeviceDiscoveryResponse(entry.getKey(), entry.getValue(),
                                                                                                               licensePropertiesService);
                    nodeDeviceDiscoveryResponses.add(nodeDeviceDiscoveryResponse);
                });
    }

    /**
     * JsonProperty renames this getter's output from its bean name to results.
     */
    @JsonProperty("results")
    public List<NodeDeviceDiscoveryResponse> getDiscoveryResultResponseList() {
        return nodeDeviceDiscoveryResponses;
    }

    public String getJobId() {
        return jobId;
    }

}
