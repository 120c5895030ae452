/*
 * Carries a set of hosts with a username and password from a JSON body. The annotated constructor
 * checks and stores them, and the getters expose them read-only.
 */
package com.melritix.lanet.server.rest.requests;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableSet;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.rest.responses.MetadataWrappedResponse;

import java.util.Set;

import net.jcip.annotations.Immutable;

@Immutable
public class PxGridConfigRequest extends MetadataWrappedResponse {

    private final Set<String> hosts;
    private final String username;
    private final String password;

    @JsonCreator
    public PxGridConfigRequest(
            @JsonProperty("hosts") Set<String> hosts,
            @JsonProperty("username") String username,
            @JsonProperty("password") String password
    ) {
        // hosts is only checked for null, so an empty set is accepted, while username and password
        // must both be non-empty.
        ValidationUtils.checkNull(hosts);
        ValidationUtils.checkEmptyString(username);
        ValidationUtils.checkEmptyString(password);
        // ImmutableSet.copyOf takes a snapshot in the caller's iteration order, so later changes
        // to the passed set do not show; it throws NullPointerException on a null host.
        this.hosts = ImmutableSet.copyOf(hosts);
        this.username = username;
        this.password = password;
    }

    public String getPassword() {
        return password;
    }

    public String getUsername() {
        return username;
    }

    public Set<String> getHosts() {
        return hosts;
    }

}
