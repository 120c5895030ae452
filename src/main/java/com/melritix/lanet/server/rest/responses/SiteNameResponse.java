package com.melritix.lanet.server.rest.responses;

/**
 * The name of the site an IP address belongs to ("Internet" or "Unknown" when none).
 */
public class SiteNameResponse extends MetadataWrappedResponse {

    private final String siteName;

    public SiteNameResponse(String siteName) {
        this.siteName = siteName;
    }

    public String getSiteName() {
        return siteName;
    }
}
