/*
 * Carries a token response from constructor to getters unchanged; every field is final and there
 * are no setters, so the values are fixed once built. Boxed Long and Double let the lifetime and
 * ratio be null when absent.
 */
package com.melritix.lanet.server.rest.liveux;

/**
 * The LiveUX access token handed to API callers: token, type, lifetime in seconds, scope, the
 * license's agent-to-device ratio and the organization id.
 */
public class LiveUxTokenResponse {

    private final String accessToken;
    private final String tokenType;
    /**
     * Lifetime in seconds, not milliseconds: 3600 stands for one hour.
     */
    private final Long expiresInSeconds;
    private final String scope;
    private final Double agentDeviceRatio;
    private final String orgId;

    public LiveUxTokenResponse(String accessToken, String tokenType, Long expiresInSeconds, String scope, Double agentDeviceRatio, String orgId) {
        this.accessToken = accessToken;
        this.tokenType = tokenType;
        this.expiresInSeconds = expiresInSeconds;
        this.scope = scope;
        this.agentDeviceRatio = agentDeviceRatio;
        this.orgId = orgId;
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
