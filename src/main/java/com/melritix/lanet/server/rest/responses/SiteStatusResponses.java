/*
 * Carries a list of SiteStatusResponse entries in the metadata-wrapped response shape. The list
 * starts empty, and the list constructor copies the given entries into it.
 */
package com.melritix.lanet.server.rest.responses;

import java.util.ArrayList;
import java.util.List;

public class SiteStatusResponses extends MetadataWrappedResponse {
    private List<SiteStatusResponse> nxSiteStatusAggregations = new ArrayList<>();

    public SiteStatusResponses() {

    }

    public SiteStatusResponses(List<SiteStatusResponse> nxSiteStatusAggregations) {
        this.nxSiteStatusAggregations.addAll(nxSiteStatusAggregations);
    }

    public List<SiteStatusResponse> getnxSiteStatusAggregations() {
        return this.nxSiteStatusAggregations;
    }

    /**
     * Replaces the list reference instead of copying it, so after this call the getter returns the
     * caller's own list.
     */
    public void setnxSiteStatusAggregations(List<SiteStatusResponse> nxSiteStatusAggregations) {
        this.nxSiteStatusAggregations = nxSiteStatusAggregations;
    }
}
