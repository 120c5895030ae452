/*
 * Lists the site names removed by a bulk delete; the set is stored by reference without a null
 * check and serialized as deletedSites.
 */
package com.melritix.lanet.server.rest.responses;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

/**
 * The response representation of site operation bulk
 */
public class SiteBulkDeleteResponse extends MetadataWrappedResponse {

    @JsonProperty("deletedSites")
    private final Set<String> deletedSites;


    public SiteBulkDeleteResponse(Set<String> deletedSites){
        this.deletedSites = deletedSites;
    }

    public Set<String> getDeletedSites() { return deletedSites; }

}
