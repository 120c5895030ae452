/*
 * Carries a single server name string on top of the MetadataWrappedResponse base; the value is not
 * checked and may be null.
 */
package com.melritix.lanet.server.rest.responses;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The response representation of a server name.
 */
public class ServerNameResponse extends MetadataWrappedResponse {

    private String serverName;

    public ServerNameResponse(@JsonProperty("serverName") String serverName){
        this.serverName = serverName;
    }

    public String getServerName() {
        return serverName;
    }
}
