/*
 * Request body for fetching logs: an optional list of node ids and an optional callback location,
 * both documented for Swagger as not required. Jackson builds it through the default no-argument
 * constructor and the setters, and ignores unknown JSON properties.
 */
package com.melritix.lanet.server.rest.requests;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.melritix.lanet.server.rest.requests.reporting.CallbackRequest;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AcquireLogsRequest {

    /**
     * Stays null when the JSON omits nodeIds, and the getter returns that null as is.
     */
    private List<String> nodeIds;
    private CallbackRequest callbackLocation;

    @ApiModelProperty(value = "If present, specifies from which nodes to retrieve the logs", required = false)
    public List<String> getNodeIds() {
        return nodeIds;
    }

    public void setNodeIds(List<String> nodeIds) {
        this.nodeIds = nodeIds;
    }

    @ApiModelProperty(value = "The information required to obtain logs for the Operations Dashboard", required = false)
    public CallbackRequest getCallbackLocation() {
        return callbackLocation;
    }

    public void setCallbackLocation(CallbackRequest callbackLocation) {
        this.callbackLocation = callbackLocation;
    }
}
