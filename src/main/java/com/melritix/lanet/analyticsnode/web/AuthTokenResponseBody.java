package com.melritix.lanet.analyticsnode.web;

import com.google.gson.annotations.SerializedName;

/**
 * JSON body of the LiveNX server's OAuth client-credentials token response; only the access token
 * is read.
 */
public class AuthTokenResponseBody {

    @SerializedName("access_token")
    private String accessToken;

    public String getAccessToken() {
        return accessToken;
    }
}
