package com.melritix.lanet.server.viptela.apiModel;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One cEdge IP route row (/dataservice/device/ip/ipRoutes). The routing instance takes the place
 * of the vEdge VPN id. Unknown keys are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ViptelaApiIpRouteEntryModel {

    private String networkType;
    private String routingInstanceName;
    /**
     * The destination prefix in CIDR form, for example "10.1.2.0/24".
     */
    private String network;

    @JsonProperty("address-family")
    public String getNetworkType() {
        return networkType;
    }

    public void setNetworkType(String networkType) {
        this.networkType = networkType;
    }

    @JsonProperty("routing-instance-name")
    public String getRoutingInstanceName() {
        return routingInstanceName;
    }

    public void setRoutingInstanceName(String routingInstanceName) {
        this.routingInstanceName = routingInstanceName;
    }

    @JsonProperty("destination-prefix")
    public String getNetwork() {
        return network;
    }

    public void setNetwork(String network) {
        this.network = network;
    }

    @Override
    public String toString() {
        return "networkType: " + networkType + ", routingInstanceName: " + routingInstanceName + ", network: " + network;
    }
}
