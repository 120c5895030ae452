/*
 * Immutable, serializable request carrying an upload URI, credentials and an analytics node port,
 * plus two validation flags. Jackson fills every field through the annotated constructor, which
 * stores the values without any checks.
 */
package com.melritix.lanet.server.rest.requests;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

@Immutable
public final class AnalyticsNodeCloudPropertiesRequest implements Serializable {

    /**
     * Stored as a raw string; no URI parsing happens here.
     */
    private final String uploadUri;
    private final String userName;
    private final String password;
    /**
     * Boxed, so a port missing from the JSON stays null rather than becoming 0.
     */
    private final Integer analyticsNodePort;
    /**
     * Both flags are primitives, so under Jackson's default settings a flag missing from the JSON
     * arrives as false.
     */
    private final boolean validateCloudProperties;
    private final boolean validateAnalyticsNodePort;

    @JsonCreator
    public AnalyticsNodeCloudPropertiesRequest(@JsonProperty("uploadUri") String uploadUri,
                                               @JsonProperty("userName") String userName,
                                               @JsonProperty("password") String password,
                                               @JsonProperty("analyticsNodePort") Integer analyticsNodePort,
                                               @JsonProperty("validateCloudProperties") boolean validateCloudProperties,
                                               @JsonProperty("validateAnalyticsNodePort") boolean validateAnalyticsNodePort) {
        this.uploadUri = uploadUri;
        this.userName = userName;
        this.password = password;
        this.analyticsNodePort = analyticsNodePort;
        this.validateCloudProperties = validateCloudProperties;
        this.validateAnalyticsNodePort = validateAnalyticsNodePort;
    }

    public String getUploadUri() {
        return uploadUri;
    }

    public String getUserName() {
        return userName;
    }

    /**
     * Returns the password exactly as it was received.
     */
    public String getPassword() {
        return password;
    }

    public Integer getAnalyticsNodePort() {
        return analyticsNodePort;
    }

    public boolean isValidateCloudProperties() {
        return validateCloudProperties;
    }

    public boolean isValidateAnalyticsNodePort() {
        return validateAnalyticsNodePort;
    }

}
