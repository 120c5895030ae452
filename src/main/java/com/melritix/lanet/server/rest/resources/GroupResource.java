/*
 * Holds a topology group for REST output: identifier, name, description, member names, site tag,
 * site IP ranges, data-center flag and tags. Instances are made only through the nested Builder,
 * whose build call reads the builder's current field values into final fields. Reassigning builder
 * fields afterwards does not change groups already built, so one builder can produce several
 * groups.
 */
package com.melritix.lanet.server.rest.resources;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.core.topology.groups.GroupIdentifier;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;

import java.util.Set;

public class GroupResource {
  private final GroupIdentifier groupIdentifier;
  private final String name;
  private final String description;
  /**
   * Jackson leaves members out of serialized output when it is null. No other field carries this
   * rule.
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  private final Set<String> members;
  private final EntityTag site;
  private final ImmutableSet<IpAddressRange> siteIp;
  private final boolean isDataCenterSite;
  private final ImmutableSet<EntityTag> tags;

  private GroupResource(Builder builder) {
    groupIdentifier = builder.groupIdentifier;
    name = builder.name;
    description = builder.description;
    // members keeps the builder's set reference as given, while siteIp and tags arrive already
    // converted to ImmutableSet.
    members = builder.members;
    site = builder.site;
    siteIp = builder.siteIp;
    isDataCenterSite = builder.isDataCenterSite;
    tags = builder.tags;
  }

  public GroupIdentifier getGroupIdentifier() {
    return groupIdentifier;
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  public EntityTag getSite() {
    return site;
  }

  public ImmutableSet<IpAddressRange> getSiteIp() {
    return siteIp;
  }

  public boolean getIsDataCenterSite() {
    return isDataCenterSite;
  }

  public ImmutableSet<EntityTag> getTags() {
    return tags;
  }

  public static class Builder {
    private GroupIdentifier groupIdentifier;
    private String name;
    private String description;
    private Set<String> members;
    private EntityTag site;
    private ImmutableSet<IpAddressRange> siteIp;
    private boolean isDataCenterSite;
    private ImmutableSet<EntityTag> tags;

    public Builder setGroupIdentifier(GroupIdentifier groupIdentifier) {
      this.groupIdentifier = groupIdentifier;
      return this;
    }

    public Builder setName(String name) {
      this.name = name;
      return this;
    }

    public Builder setDescription(String description) {
      this.description = description;
      return this;
    }

    public Builder setMembers(Set<String> members) {
      this.members = members;
      return this;
    }

    public Builder setSite(EntityTag site) {
      this.site = site;
      return this;
    }

    /**
     * A null argument is ignored and leaves any earlier value in place. A non-null set is
     * converted by CollectionUtils.toImmutableSet. So a null call after a non-null one keeps the
     * earlier set.
     */
    public Builder setSiteIp(Set<IpAddressRange> siteIp) {
      if (siteIp != null) {
        this.siteIp = CollectionUtils.toImmutableSet(siteIp);
      }
      return this;
    }

    /**
     * The flag stays false if this is never called.
     */
    public Builder setIsDataCenterSite(boolean isDataCenterSite) {
      this.isDataCenterSite = isDataCenterSite;
      return this;
    }

    /**
     * Follows the same null rule as setSiteIp: null keeps the previous tags, and anything else
     * becomes an ImmutableSet.
     */
    public Builder setTags(Set<EntityTag> tags) {
      if (tags != null) {
        this.tags = CollectionUtils.toImmutableSet(tags);
      }
      return this;
    }

    public GroupResource build() {
      return new GroupResource(this);
    }
  }
}
