/*
 * A mutable bean that Jackson fills from JSON describing an IP pool group tied to a site. It holds
 * the group and site identifiers, the site hierarchy text, a type, an owner and a list of
 * DnaCIpPool entries. Each setter only stores its argument and each getter returns it; nothing is
 * checked or copied.
 */
package com.melritix.lanet.server.dnac.dnacmodels;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.melritix.lanet.server.apicem.DnaCIpPool;

import java.util.List;

/**
 * Unknown JSON properties are skipped instead of failing deserialization, so extra fields in the
 * payload do not break parsing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DnacSiteIpPool {
    private String id;
    private String groupName;
    /**
     * Stays null when nothing sets it; the getter hands back the same list reference the setter
     * stored, so callers share it.
     */
    private List<DnaCIpPool> ipPools;
    private String siteId;
    private String siteHierarchy;
    private String type;
    private String groupOwner;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public List<DnaCIpPool> getIpPools() {
        return ipPools;
    }

    public void setIpPools(List<DnaCIpPool> ipPools) {
        this.ipPools = ipPools;
    }

    public String getSiteId() {
        return siteId;
    }

    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }

    public String getSiteHierarchy() {
        return siteHierarchy;
    }

    public void setSiteHierarchy(String siteHierarchy) {
        this.siteHierarchy = siteHierarchy;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getGroupOwner() {
        return groupOwner;
    }

    public void setGroupOwner(String groupOwner) {
        this.groupOwner = groupOwner;
    }
}
