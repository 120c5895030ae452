package com.melritix.lanet.server.dnac.dnacmodels;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One node of the DNA Center physical topology (/dna/intent/api/v1/topology/physical-topology).
 * For nodes of type "device", id is the network device id and additionalInfo names its site.
 * Unknown JSON properties are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DnacDeviceNode {
    private String id;
    private String nodeType;
    private DnacNodeSiteInfo additionalInfo;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNodeType() {
        return nodeType;
    }

    public void setNodeType(String nodeType) {
        this.nodeType = nodeType;
    }

    public DnacNodeSiteInfo getAdditionalInfo() {
        return additionalInfo;
    }

    public void setAdditionalInfo(DnacNodeSiteInfo additionalInfo) {
        this.additionalInfo = additionalInfo;
    }
}
