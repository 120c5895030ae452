package com.melritix.lanet.server.rest.responses;

import com.google.gson.annotations.SerializedName;

/**
 * Access token returned by the license manager, read with Gson: the standard OAuth2 token fields
 * plus the LiveUX agent-to-device ratio and organization id.
 */
public class SlmAccessToken {

    @SerializedName("access_token")
    private String accessToken;
    @SerializedName("token_type")
    private String tokenType;
    @SerializedName("expires_in")
    private Long expiresInSeconds;
    private String scope;
    private Double agentDeviceRatio;
    private String orgId;

    public SlmAccessToken() {
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getTokenType() {
        return tokenType;
    }

    public Long getExpiresInSeconds() {
        return expiresInSeconds;
    }

    public String getScope() {
        return scope;
    }

    public Double getAgentDeviceRatio() {
        return agentDeviceRatio;
    }

    public String getOrgId() {
        return orgId;
    }
}
