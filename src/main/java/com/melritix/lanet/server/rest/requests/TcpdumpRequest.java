/*
 * Immutable JSON-bound parameters for a packet capture: node, device address and network
 * interface, plus protocol, port and timeout. Jackson builds it through the annotated constructor,
 * which validates the three identifying strings and then stores all six values unchanged.
 */
package com.melritix.lanet.server.rest.requests;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.util.ValidationUtils;

import net.jcip.annotations.Immutable;

@Immutable
public class TcpdumpRequest {

    private final String nodeId;
    private final String deviceIp;
    private final String networkInterface;
    private final String protocol;
    /**
     * Primitive, so a port missing from the JSON arrives as 0 under Jackson's default settings; no
     * range check is made.
     */
    private final int portNumber;
    /**
     * Likewise 0 when absent, and negative values are accepted here.
     */
    private final int timeoutSeconds;

    @JsonCreator
    public TcpdumpRequest(@JsonProperty("nodeId") String nodeId,
                          @JsonProperty("deviceIp") String deviceIp,
                          @JsonProperty("networkInterface") String networkInterface,
                          @JsonProperty("protocol") String protocol,
                          @JsonProperty("portNumber") int portNumber,
                          @JsonProperty("timeoutSeconds") int timeoutSeconds) {

        // Only these three strings go to ValidationUtils.checkAllNull, so protocol is stored even
        // when null; if the check throws, no field is assigned.
        ValidationUtils.checkAllNull(nodeId, deviceIp, networkInterface);

        this.nodeId = nodeId;
        this.deviceIp = deviceIp;
        this.networkInterface = networkInterface;
        this.protocol = protocol;
        this.portNumber = portNumber;
        this.timeoutSeconds = timeoutSeconds;
    }

    public String getNodeId() {
        return nodeId;
    }

    public String getDeviceIp() {
        return deviceIp;
    }

    public String getNetworkInterface() {
        return networkInterface;
    }

    public String getProtocol() {
        return protocol;
    }

    public int getPortNumber() {
        return portNumber;
    }

    public int getTimeoutSeconds() {
        return timeoutSeconds;
    }
}
