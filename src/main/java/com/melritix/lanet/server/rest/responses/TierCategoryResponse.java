package com.melritix.lanet.server.rest.responses;

import java.util.List;

/**
 * A site tier category: its id, the name the given categorization shows for it, and its sites.
 */
public class TierCategoryResponse extends MetadataWrappedResponse {

    private final String id;
    private final String name;
    private final List<SiteResponse> sites;

    public TierCategoryResponse(String id, String name, List<SiteResponse> sites) {
        this.id = id;
        this.name = name;
        this.sites = sites;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<SiteResponse> getSites() {
        return sites;
    }
}
