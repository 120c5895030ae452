/*
 * Keeps the given list by reference, with no copy and no null check, so null is stored and
 * returned.
 */
package com.melritix.lanet.server.rest.responses;

import java.util.List;

/**
 * A list of sites.
 */
public class MultipleSitesResponse extends MetadataWrappedResponse {

    private final List<SiteResponse> sites;

    public MultipleSitesResponse(List<SiteResponse> sites) {
        this.sites = sites;
    }

    public List<SiteResponse> getSites() {
        return sites;
    }
}
