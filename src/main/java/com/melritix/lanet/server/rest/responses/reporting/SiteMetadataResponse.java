package com.melritix.lanet.server.rest.responses.reporting;

/**
 * The site a report's data belongs to: its name and id.
 */
public class SiteMetadataResponse {

    private String siteName;
    private String siteId;

    public SiteMetadataResponse() {
    }

    public SiteMetadataResponse(String siteName, String siteId) {
        this.siteName = siteName;
        this.siteId = siteId;
    }

    public String getSiteName() {
        return siteName;
    }

    public String getSiteId() {
        return siteId;
    }
}
