/*
 * Holds one discovery result as four plain strings: its identifier, IP address, vendor name and
 * model name, none of which change after construction.
 */
package com.melritix.lanet.server.rest.responses.deviceDiscovery;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class DeviceDiscoveryResultResponse {

    private final String resultId;
    private final String ipAddress;
    private final String vendorName;
    private final String modelName;

    /**
     * JsonCreator with named JsonProperty parameters lets Jackson build this final-field class
     * from JSON. Each JSON property is matched to the constructor argument of the same name.
     */
    @JsonCreator
    public DeviceDiscoveryResultResponse(@JsonProperty("resultId") String resultId, @JsonProperty("ipAddress") String ipAddress,
                                         @JsonProperty("vendorName") String vendorName, @JsonProperty("modelName") String modelName) {
        this.resultId = resultId;
        this.ipAddress = ipAddress;
        this.vendorName = vendorName;
        this.modelName = modelName;
    }

    public String getResultId() {
        return resultId;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getVendorName() {
        return vendorName;
    }

    public String getModelName() {
        return modelName;
    }

}
