package com.melritix.lanet.server.rest.responses.cli;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.melritix.lanet.server.rest.responses.MetadataWrappedResponse;

/**
 * CLI connection settings as shown to clients: the connection type's display name, the port and
 * the user name; passwords are never returned. The no-argument form (no settings) writes an empty
 * object.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CliConnectionSettingsResponse extends MetadataWrappedResponse {

    private String type;
    private Integer port;
    private String username;

    public CliConnectionSettingsResponse() {
    }

    public CliConnectionSettingsResponse(String type, Integer port, String username) {
        this.type = type;
        this.port = port;
        this.username = username;
    }

    public String getType() {
        return type;
    }

    public Integer getPort() {
        return port;
    }

    public String getUsername() {
        return username;
    }
}
