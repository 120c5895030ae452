package com.melritix.lanet.server.dnac.dnacmodels;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * One application of DNA Center (/dna/intent/api/v1/applications) with the network applications
 * that define it. Unknown JSON properties are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DnacApplication {
    private String id;
    private String name;
    /**
     * Empty rather than null when the JSON has no networkApplications field.
     */
    private List<DnacNetworkApplication> networkApplications = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<DnacNetworkApplication> getNetworkApplications() {
        return networkApplications;
    }

    public void setNetworkApplications(List<DnacNetworkApplication> networkApplications) {
        this.networkApplications = networkApplications;
    }
}
