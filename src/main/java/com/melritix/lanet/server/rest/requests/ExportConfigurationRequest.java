/*
 * Immutable request holding a password and a configuration string for export, built by Jackson
 * through the annotated constructor.
 */
package com.melritix.lanet.server.rest.requests;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import net.jcip.annotations.Immutable;

@Immutable
public class ExportConfigurationRequest {

    private final String config;
    private final String password;

    /**
     * The parameters come as password first, then config, the reverse of the field declarations;
     * neither value is checked.
     */
    @JsonCreator
    public ExportConfigurationRequest(@JsonProperty("password") String password,
                                      @JsonProperty("config") String config) {
        this.password = password;
        this.config = config;
    }

    public String getPassword() {
        return password;
    }

    public String getConfig() {
        return config;
    }

}
