/*
 * Summarises the tags on an interface as two flags and two name lists. forInterfaceEntityTags
 * sorts a list of EntityTag by type: a WAN or XCON tag sets the matching flag, STR tags become
 * interfaceTags and SERVICE_PROVIDER tags become serviceProviders, while tags of any other type
 * are dropped. The class-level ALWAYS rule keeps all four properties in the JSON even when a list
 * is empty.
 */
package com.melritix.lanet.server.rest.responses;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.tagging.EntityTag;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@JsonInclude(JsonInclude.Include.ALWAYS)
public class AnalyticsDataSourceResponse extends MetadataWrappedResponse {

  private boolean wan;
  private boolean xcon;
  private List<String> interfaceTags;
  private List<String> serviceProviders;

  /**
   * Leaves both lists null and both flags false.
   */
  public AnalyticsDataSourceResponse() {
  }

  public AnalyticsDataSourceResponse(final boolean wan, final boolean xcon, final List<String> interfaceTags, final List<String> serviceProviders) {
    ValidationUtils.checkNull(interfaceTags);
    ValidationUtils.checkNull(serviceProviders);
    this.wan = wan;
    this.xcon = xcon;
    this.interfaceTags = interfaceTags;
    this.serviceProviders = serviceProviders;
  }

  public static AnalyticsDataSourceResponse forInterfaceEntityTags(final List<EntityTag> interfaceEntityTags) {
    // A null input gives both flags false and two empty lists.
    if (interfaceEntityTags == null) {
      return new AnalyticsDataSourceResponse(false, false, CollectionUtils.emptyImmutableList(),
          CollectionUtils.emptyImmutableList());
    }
    // A null element, or a tag whose getType returns null, throws NullPointerException during
    // grouping.
    final Map<EntityTag.EntityTagType, List<EntityTag>> entityTagsByType = interfaceEntityTags.stream()
        .collect(Collectors.groupingBy(EntityTag::getType));
    final boolean wan = entityTagsByType.containsKey(EntityTag.EntityTagType.WAN);
    final boolean xcon = entityTagsByType.containsKey(EntityTag.EntityTagType.XCON);
    // Names keep input order and duplicates stay; e.g. WAN "w", STR "core", STR "edge",
    // SERVICE_PROVIDER "isp" gives wan true, xcon false, interfaceTags [core, edge],
    // serviceProviders [isp].
    final List<String> interfaceTags = entityTagsByType.getOrDefault(EntityTag.EntityTagType.STR, CollectionUtils.<EntityTag>emptyImmutableList()).stream()
        .map(EntityTag::getName)
        .collect(ImmutableCollectors.toImmutableList());
    final List<String> serviceProviderTags = entityTagsByType.getOrDefault(EntityTag.EntityTagType.SERVICE_PROVIDER, CollectionUtils.<EntityTag>emptyImmutableList()).stream()
        .map(EntityTag::getName)
        .collect(ImmutableCollectors.toImmutableList());
    return new AnalyticsDataSourceResponse(wan, xcon, interfaceTags, serviceProviderTags);
  }

  public boolean isWan() {
    return wan;
  }

  public boolean isXcon() {
    return xcon;
  }

  public List<String> getInterfaceTags() {
    return interfaceTags;
  }

  public List<String> getServiceProviders() {
    return serviceProviders;
  }
}
