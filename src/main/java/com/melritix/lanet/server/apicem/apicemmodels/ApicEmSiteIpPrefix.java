/*
 * Jackson-bound record that links a site to a data-center network, given as an address and a
 * length, plus the record's own id. Values are kept as strings, and unknown keys are skipped.
 */
package com.melritix.lanet.server.apicem.apicemmodels;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ApicEmSiteIpPrefix {
    private String id;
    private String dataCenterNetworkIp;
    /**
     * The length is held as a String, not a number, so prefix arithmetic needs the caller to parse
     * it first; for example, "24" must become 24.
     */
    private String dataCenterNetworkLength;
    private String siteId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDataCenterNetworkIp() {
        return dataCenterNetworkIp;
    }

    public void setDataCenterNetworkIp(String dataCenterNetworkIp) {
        this.dataCenterNetworkIp = dataCenterNetworkIp;
    }

    public String getDataCenterNetworkLength() {
        return dataCenterNetworkLength;
    }

    public void setDataCenterNetworkLength(String dataCenterNetworkLength) {
        this.dataCenterNetworkLength = dataCenterNetworkLength;
    }

    public String getSiteId() {
        return siteId;
    }

    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }
}
