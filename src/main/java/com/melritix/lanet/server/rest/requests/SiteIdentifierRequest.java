/*
 * Names a site by id, by name or by both, and is bound from JSON by Jackson. equals and hashCode
 * cover both fields, so two requests that give the same id and name count as one in sets and as
 * map keys.
 */
package com.melritix.lanet.server.rest.requests;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Objects;

/**
 * Names a site by id, by name, or by both (then both must match).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SiteIdentifierRequest {

    private String siteId;
    private String siteName;

    public SiteIdentifierRequest() {
    }

    public SiteIdentifierRequest(String siteId, String siteName) {
        this.siteId = siteId;
        this.siteName = siteName;
    }

    public String getSiteId() {
        return siteId;
    }

    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }

    public String getSiteName() {
        return siteName;
    }

    public void setSiteName(String siteName) {
        this.siteName = siteName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SiteIdentifierRequest that = (SiteIdentifierRequest) o;
        // Objects.equals treats two nulls as equal, so an id-only request matches another id-only
        // request with the same id, but not one that also gives a name.
        return Objects.equals(siteId, that.siteId) && Objects.equals(siteName, that.siteName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(siteId, siteName);
    }
}
