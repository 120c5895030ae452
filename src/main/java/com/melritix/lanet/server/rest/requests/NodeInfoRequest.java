/*
 * Holds an IP address string from a JSON body, built by Jackson through the annotated constructor,
 * and is Serializable on top of its MetadataWrappedResponse base.
 */
package com.melritix.lanet.server.rest.requests;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.rest.responses.MetadataWrappedResponse;

import java.io.Serializable;

public class NodeInfoRequest extends MetadataWrappedResponse implements Serializable {

    private String ipAddress;

    @JsonCreator
    public NodeInfoRequest(@JsonProperty("ipAddress") String ipAddress) {
        // The address is only checked for being blank; its format is not parsed here.
        ValidationUtils.checkEmptyString(ipAddress);
        this.ipAddress = ipAddress;
    }

    public String getIpAddress() {
        return ipAddress;
    }

}
