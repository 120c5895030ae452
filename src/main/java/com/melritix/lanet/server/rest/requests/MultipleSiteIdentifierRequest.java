/*
 * Mutable holder for a list of site identifier requests, created empty and filled through the
 * setter, or created directly from a list.
 */
package com.melritix.lanet.server.rest.requests;

import java.util.List;

public class MultipleSiteIdentifierRequest {

    private List<SiteIdentifierRequest> siteIdentifiers;

    /**
     * Leaves siteIdentifiers null until setSiteIdentifiers runs; neither path copies or checks the
     * list.
     */
    public MultipleSiteIdentifierRequest() {

    }

    public MultipleSiteIdentifierRequest(List<SiteIdentifierRequest> siteIdentifiers) {
        this.siteIdentifiers = siteIdentifiers;
    }

    public List<SiteIdentifierRequest> getSiteIdentifiers() {
        return siteIdentifiers;
    }

    public void setSiteIdentifiers(List<SiteIdentifierRequest> siteIdentifiers) {
        this.siteIdentifiers = siteIdentifiers;
    }
}
