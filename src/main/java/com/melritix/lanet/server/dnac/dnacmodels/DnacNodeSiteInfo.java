package com.melritix.lanet.server.dnac.dnacmodels;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The additionalInfo of a topology node. The API spells the site id key in lower case, "siteid".
 * Unknown JSON properties are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DnacNodeSiteInfo {
    private String siteid;

    public String getSiteid() {
        return siteid;
    }

    public void setSiteid(String siteid) {
        this.siteid = siteid;
    }
}
