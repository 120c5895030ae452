/*
 * A mutable bean for JSON binding whose setters store the given references with no copying or
 * checks, so a caller that keeps a collection it passed in can still change it afterwards. Unknown
 * JSON properties are ignored.
 */
package com.melritix.lanet.server.rest.requests;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.melritix.lanet.server.rest.responses.PortMapJsonWrapper;

import java.util.List;
import java.util.Set;

/**
 * A custom application to add or update: its name, optional rank and description, and what
 * identifies its traffic (URLs, IP ranges as range strings, ports, NBAR ids). Absent fields stay
 * null.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CustomApplicationRequest {

    /**
     * A boxed Integer lets a caller tell a missing rank (null) from rank 0.
     */
    private Integer rank;
    private String name;
    private String description;
    private Set<String> urls;
    /**
     * IP ranges are a List, so their order and any duplicates are kept, while URLs and NBAR ids
     * are Sets.
     */
    private List<String> ipRanges;
    private PortMapJsonWrapper portMap;
    private Set<Long> nbarIds;

    public CustomApplicationRequest() {
    }

    public Integer getRank() {
        return rank;
    }

    public void setRank(Integer rank) {
        this.rank = rank;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Set<String> getUrls() {
        return urls;
    }

    public void setUrls(Set<String> urls) {
        this.urls = urls;
    }

    public List<String> getIpRanges() {
        return ipRanges;
    }

    public void setIpRanges(List<String> ipRanges) {
        this.ipRanges = ipRanges;
    }

    public PortMapJsonWrapper getPortMap() {
        return portMap;
    }

    public void setPortMap(PortMapJsonWrapper portMap) {
        this.portMap = portMap;
    }

    public Set<Long> getNbarIds() {
        return nbarIds;
    }

    public void setNbarIds(Set<Long> nbarIds) {
        this.nbarIds = nbarIds;
    }
}
