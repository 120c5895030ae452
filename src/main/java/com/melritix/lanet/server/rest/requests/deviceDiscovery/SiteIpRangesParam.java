package com.melritix.lanet.server.rest.requests.deviceDiscovery;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Set;

/**
 * IP ranges to discover devices in for one site, named by name and optionally id (no name: devices
 * in no site), and whether the site is a data center.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SiteIpRangesParam {

    private String siteName;
    private String siteId;
    private Set<String> ipRanges;
    private boolean isDataCenter;

    public SiteIpRangesParam() {
    }

    public String getSiteName() {
        return siteName;
    }

    public void setSiteName(String siteName) {
        this.siteName = siteName;
    }

    public String getSiteId() {
        return siteId;
    }

    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }

    public Set<String> getIpRanges() {
        return ipRanges;
    }

    public void setIpRanges(Set<String> ipRanges) {
        this.ipRanges = ipRanges;
    }

    public boolean getIsDataCenter() {
        return isDataCenter;
    }

    public void setIsDataCenter(boolean isDataCenter) {
        this.isDataCenter = isDataCenter;
    }
}
