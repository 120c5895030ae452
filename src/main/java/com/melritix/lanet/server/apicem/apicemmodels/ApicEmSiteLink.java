package com.melritix.lanet.server.apicem.apicemmodels;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A site link, matched to a WAN link by id. label names the service provider, and the bandwidth
 * figures are kept as the text sent and parsed where they are read. Unknown JSON fields are
 * ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ApicEmSiteLink {
    private String id;
    private String label;
    private String downloadBW;
    private String bandwidth;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getDownloadBW() {
        return downloadBW;
    }

    public void setDownloadBW(String downloadBW) {
        this.downloadBW = downloadBW;
    }

    public String getBandwidth() {
        return bandwidth;
    }

    public void setBandwidth(String bandwidth) {
        this.bandwidth = bandwidth;
    }
}
