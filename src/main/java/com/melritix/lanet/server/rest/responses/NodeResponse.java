/*
 * Read-only value object for one node with id, name, address, local flag and state, matching the
 * first five fields of NodeInfoResponse and created through a Jackson creator.
 */
package com.melritix.lanet.server.rest.responses;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class NodeResponse {

    private final String id;
    private final String name;
    private final String ipAddress;
    private final boolean isLocal;
    private final String state;

    /**
     * No input is validated, so null strings are stored and returned as-is; the "local" key maps
     * to isLocal and back through the isLocal() getter.
     */
    @JsonCreator
    public NodeResponse(
            @JsonProperty("id") String id,
            @JsonProperty("name") String name,
            @JsonProperty("ipAddress") String ipAddress,
            @JsonProperty("local") boolean isLocal,
            @JsonProperty("state") String state) {
        this.id = id;
        this.name = name;
        this.ipAddress = ipAddress;
        this.isLocal = isLocal;
        this.state = state;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public boolean isLocal() {
        return isLocal;
    }

    public String getState() {
        return state;
    }

}
