package com.melritix.lanet.server.rest.responses;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A WMIC server polled for user logon events, used both as the response and as the body of create
 * and update requests. The password is only read from requests; responses leave it null, and a
 * null password is left out of the JSON.
 */
public class WmicServerResponse extends MetadataWrappedResponse {
    private String id;
    private final String name;
    private final String domain;
    private final String adminUser;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String password;
    private final String host;

    @JsonCreator
    public WmicServerResponse(@JsonProperty("id") String id,
                              @JsonProperty("name") String name,
                              @JsonProperty("domain") String domain,
                              @JsonProperty("adminUser") String adminUser,
                              @JsonProperty("password") String password,
                              @JsonProperty("host") String host) {
        this.id = id;
        this.name = name;
        this.domain = domain;
        this.adminUser = adminUser;
        this.password = password;
        this.host = host;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getDomain() {
        return domain;
    }

    public String getAdminUser() {
        return adminUser;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getHost() {
        return host;
    }
}
