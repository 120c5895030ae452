/*
 * Wraps a single user count in a JSON-bound response; the value is stored unchecked, so any int,
 * including a negative one, is accepted.
 */
package com.melritix.lanet.server.rest.responses;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class LdapUserCountResponse extends MetadataWrappedResponse  {

    private final int usersCount;

    @JsonCreator
    public LdapUserCountResponse(
        @JsonProperty("usersCount") final int usersCount) {
        this.usersCount = usersCount;
    }

    public int getUsersCount() {
        return usersCount;
    }
}
