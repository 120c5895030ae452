/*
 * Returns a user's name, role string and set of Capability values inside the metadata-wrapped
 * response shape. The constructor stores all three as given, with no checks and no copying.
 */
package com.melritix.lanet.server.rest.responses;

import com.melritix.lanet.commons.core.user.Capability;

import java.util.Set;

public class UserProfileResponse extends MetadataWrappedResponse {
    
    private final String username;
    private final String role;
    private final Set<Capability> capabilities;

    public UserProfileResponse(String username, String role, Set<Capability> capabilities) {
        this.username = username;
        this.role = role;
        this.capabilities = capabilities;

    }

    public Set<Capability> getCapabilities() {
        return capabilities;
    }

    public String getUsername() { return username; }

    public String getRole() {
        return role;
    }
}
