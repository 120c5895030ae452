/*
 * Carries a node's name, IP address and password from a JSON body, built by Jackson through the
 * annotated constructor; it extends MetadataWrappedResponse.
 */
package com.melritix.lanet.server.rest.requests;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.rest.responses.MetadataWrappedResponse;

public class NodeConnRequest extends MetadataWrappedResponse {

    private final String nodeName;
    private final String ipAddress;
    private final String password;

    @JsonCreator
    public NodeConnRequest(@JsonProperty("nodeName") String nodeName,
                                   @JsonProperty("ipAddress") String ipAddress,
                                   @JsonProperty("password") String password) {
        // Only nodeName and ipAddress are checked, and the address is kept as text without being
        // parsed. The password is stored as given, so it may be null or empty.
        ValidationUtils.checkEmptyString(nodeName);
        ValidationUtils.checkEmptyString(ipAddress);
        this.nodeName = nodeName;
        this.ipAddress = ipAddress;
        this.password = password;
    }

    public String getNodeName() {
        return nodeName;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getPassword() {
        return password;
    }

}
