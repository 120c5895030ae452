/*
 * Holds the ids of sites to delete in one request. Jackson binds it through the default
 * constructor and setter, and the list stays null when the JSON has no siteIds.
 */
package com.melritix.lanet.server.rest.requests;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * The ids of the sites to delete.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SiteBulkDeleteRequest {

    private List<String> siteIds;

    public SiteBulkDeleteRequest() {
    }

    public List<String> getSiteIds() {
        return siteIds;
    }

    public void setSiteIds(List<String> siteIds) {
        this.siteIds = siteIds;
    }
}
