/*
 * Holds one server entry: an id, host name, shared secret and optional authentication port, built
 * by Jackson from properties of the same names. The three strings pass through
 * ValidationUtils.checkEmptyString before any field is set, while the port is a nullable Integer
 * with no check.
 */
package com.melritix.lanet.server.rest.responses;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.util.ValidationUtils;

import net.jcip.annotations.Immutable;

@Immutable
public class AAAServerResponse extends MetadataWrappedResponse {

    private final String id;
    private final String hostName;
    private final String sharedSecret;

    private final Integer authenticationPort;

    @JsonCreator
    public AAAServerResponse(
            @JsonProperty("id") String id,
            @JsonProperty("hostName") String hostName,
            @JsonProperty("sharedSecret") String sharedSecret,
            @JsonProperty("authenticationPort") Integer authenticationPort) {
        ValidationUtils.checkEmptyString(id);
        ValidationUtils.checkEmptyString(hostName);
        ValidationUtils.checkEmptyString(sharedSecret);

        this.id = id;
        this.hostName = hostName;
        this.sharedSecret = sharedSecret;
        // A missing authenticationPort stays null, so unboxing it to int would throw
        // NullPointerException.
        this.authenticationPort = authenticationPort;
    }

    public String getId() {
        return id;
    }

    public String getHostName() {
        return hostName;
    }

    public String getSharedSecret() {
        return sharedSecret;
    }

    public Integer getAuthenticationPort() {
        return authenticationPort;
    }
}
