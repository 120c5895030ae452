/*
 * Holds the JSON request that starts a seed device discovery job. The constructor runs the null
 * checks on the IP, node id and credential before setting any field. It then turns the IP string
 * into an Ipv4Address and calls validate() last, once every field is assigned.
 */
package com.melritix.lanet.server.rest.requests.deviceDiscovery;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.server.rest.JsonRestApiException;

import javax.ws.rs.core.Response;

public class StartSeedDeviceJobRequest {
    /**
     * Highest hop count accepted; 5 passes, 6 is rejected by validate().
     */
    private final static int MAX_HOPS = 5;
    private final String nodeId;

    /**
     * A primitive int, so a JSON body that omits numberOfHops binds as 0 under Jackson defaults,
     * and 0 passes validation.
     */
    private final int numberOfHops;

    private final Ipv4Address seedDeviceIp;

    private final TypedSnmpCredentialRequest snmpCredential;

    @JsonCreator
    public StartSeedDeviceJobRequest(@JsonProperty("seedDeviceIp") String seedDeviceIp, @JsonProperty("numberOfHops") int numberOfHops, @JsonProperty("nodeId") String nodeId, @JsonProperty("snmpCredential") TypedSnmpCredentialRequest snmpCredential) {
        ValidationUtils.checkNull(seedDeviceIp);
        ValidationUtils.checkNull(nodeId);
        ValidationUtils.checkNull(snmpCredential);
        this.nodeId = nodeId;
        this.numberOfHops = numberOfHops;
        // The string is parsed here, so callers always get an Ipv4Address, never the raw text.
        this.seedDeviceIp = new Ipv4Address(seedDeviceIp);
        this.snmpCredential = snmpCredential;
        validate();
    }

    public String getNodeId() {
        return this.nodeId;
    }

    public int getNumberOfHops() {
        return this.numberOfHops;
    }

    public Ipv4Address getSeedDeviceIp() {
        return this.seedDeviceIp;
    }

    public TypedSnmpCredentialRequest getsnmpCredential() {
        return this.snmpCredential;
    }

    @JsonIgnore
    private void validate() {
        // Only the upper bound is checked, and the error reaches the client as HTTP 400 with the
        // max in its message.
        if (this.numberOfHops > MAX_HOPS) {
            throw new JsonRestApiException(Response.Status.BAD_REQUEST, "Exceeded max number of hops (max is " + MAX_HOPS + ").", "");
        }
    }
}
