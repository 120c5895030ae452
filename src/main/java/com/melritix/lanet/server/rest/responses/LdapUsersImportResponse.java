/*
 * Immutable JSON-bound response holding the number of users imported, stored as given with no
 * range check.
 */
package com.melritix.lanet.server.rest.responses;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import net.jcip.annotations.Immutable;

@Immutable
public class LdapUsersImportResponse extends MetadataWrappedResponse  {

    private final int totalImported;

    @JsonCreator
    public LdapUsersImportResponse(@JsonProperty("totalImported") final int totalImported) {
        this.totalImported = totalImported;
    }

    public int getTotalImported() {
        return totalImported;
    }
}
