/*
 * Mutable view of a GroupResource for REST output. The converting constructor turns domain objects
 * into strings: the site into its display name, each IP range into its formatted text and each tag
 * into its display name. The no-arg constructor and setters let a framework or a caller fill the
 * fields directly. The converting constructor never sets members, so it stays null unless
 * setMembers is called.
 */
package com.melritix.lanet.server.rest.responses;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.core.topology.groups.GroupIdentifier;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.server.rest.resources.GroupResource;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Response used as an external representation of a {@link GroupResource}
 *
 */
public class GroupResponse {
    private GroupIdentifier groupIdentifier;
    private String name;
    private String description;
    /**
     * When members is null it is left out of the JSON entirely instead of being written as null.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Set<String> members;
    private String site;
    /**
     * Null when the resource has no site IP set, and empty when that set is empty; the constructor
     * keeps this difference.
     */
    private List<String> siteIp;
    /**
     * Boxed, so null is passed through unchanged when the resource does not say either way.
     */
    private Boolean isDataCenterSite;
    private List<String> tags;

    /**
     * Leaves every field null, for frameworks that create the object and then call the setters.
     */
    public GroupResponse() {
    }

    public GroupResponse(GroupResource group) {
        this.groupIdentifier = group.getGroupIdentifier();
        this.name = group.getName();
        this.description = group.getDescription();
        // Guards the getDisplayName call, so a group without a site gets a null site string.
        this.site = group.getSite() != null ? group.getSite().getDisplayName() : null;
        if (group.getSiteIp() != null) {
            this.siteIp = new ArrayList<>();
            Set<IpAddressRange> siteIps = group.getSiteIp();
            // List order follows the iteration order of the set the resource returns, with one
            // formatted string per range.
            for (IpAddressRange ip : siteIps) {
                siteIp.add(ip.format());
            }
        } else {
            this.siteIp = null;
        }
        this.isDataCenterSite = group.getIsDataCenterSite();
        // Tags follow the same null-versus-empty rule as siteIp; if two tags share a display name,
        // the list holds that name twice.
        if (group.getTags() != null) {
            this.tags = new ArrayList<>();
            Set<EntityTag> tagPool = group.getTags();
            for (EntityTag tag : tagPool) {
                this.tags.add(tag.getDisplayName());
            }
        } else {
            this.tags = null;
        }
    }

    public GroupIdentifier getGroupIdentifier() {
        return groupIdentifier;
    }

    public void setGroupIdentifier(GroupIdentifier groupIdentifier) {
        this.groupIdentifier = groupIdentifier;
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

    public Set<String> getMembers() {
        return members;
    }

    public void setMembers(Set<String> members) {
        this.members = members;
    }

    public String getSite() {
        return site;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public List<String> getSiteIp() {
        return siteIp;
    }

    public void setSiteIp(List<String> siteIp) {
        this.siteIp = siteIp;
    }

    public Boolean getIsDataCenterSite() {
        return this.isDataCenterSite;
    }

    public void setIsDataCenterSite(Boolean isDataCenterSite) {
        this.isDataCenterSite = isDataCenterSite;
    }

    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }
}
