package com.melritix.lanet.server.viptela.apiModel;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One vEdge route table row (/dataservice/device/ip/routetable). vpnId is boxed, so a missing key
 * stays null; a quoted number is read as the number. Unknown keys are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ViptelaApiRouteTableEntryModel {

    private String  networkType;
    private Integer vpnId;
    private String  protocol;
    /**
     * The prefix in CIDR form, for example "10.1.2.0/24".
     */
    private String  network;

    @JsonProperty("address-family")
    public String getNetworkType() {
        return networkType;
    }

    public void setNetworkType(String networkType) {
        this.networkType = networkType;
    }

    @JsonProperty("vpn-id")
    public Integer getVpnId() {
        return vpnId;
    }

    public void setVpnId(Integer vpnId) {
        this.vpnId = vpnId;
    }

    @JsonProperty("protocol")
    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    @JsonProperty("prefix")
    public String getNetwork() {
        return network;
    }

    public void setNetwork(String network) {
        this.network = network;
    }

    @Override
    public String toString() {
        return "networkType: " + networkType + ", vpnId: " + vpnId + ", protocol: " + protocol + ", network: " + network;
    }
}
