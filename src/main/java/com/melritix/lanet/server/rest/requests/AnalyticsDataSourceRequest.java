/*
 * Describes which interfaces an analytics data source covers, as two flags plus a list of string
 * tags and a list of service providers. toInterfaceEntityTags converts that selection into
 * EntityTag values. Jackson uses the empty constructor, while code callers use the checked
 * four-argument one.
 */
package com.melritix.lanet.server.rest.requests;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.tagging.EntityTag;

import java.util.List;

public class AnalyticsDataSourceRequest {

  private boolean wan;
  private boolean xcon;
  private List<String> interfaceTags;
  private List<String> serviceProviders;

  public AnalyticsDataSourceRequest() {
    /* For Jackson */
  }

  public AnalyticsDataSourceRequest(boolean wan, boolean xcon,
                                    List<String> interfaceTags, List<String> serviceProviders) {
    ValidationUtils.checkNull(interfaceTags);
    ValidationUtils.checkNull(serviceProviders);
    this.wan = wan;
    this.xcon = xcon;
    this.interfaceTags = CollectionUtils.toImmutableList(interfaceTags);
    this.serviceProviders = CollectionUtils.toImmutableList(serviceProviders);
  }

  /**
   * Returns null rather than an empty list when no flag is set and both lists are empty, and
   * expects both lists to be non-null. Otherwise the tags come out in a fixed order: WAN, XCon,
   * one string tag per interface tag, then one service-provider tag per provider. For example,
   * wan=true, xcon=false, interfaceTags [a] and serviceProviders [b] give three tags in that
   * order.
   */
  public List<EntityTag> toInterfaceEntityTags() {
    if (!wan && !xcon && interfaceTags.isEmpty() && serviceProviders.isEmpty()) {
      return null;
    }

    ImmutableListBuilder<EntityTag> interfaceEntityTags = new ImmutableListBuilder<>();

    if(wan) {
      interfaceEntityTags.add(EntityTag.getWanInstance());
    }

    if(xcon) {
      interfaceEntityTags.add(EntityTag.getXConInstance());
    }

    for(String interfaceTag : interfaceTags) {
      interfaceEntityTags.add(EntityTag.newStringInstance(interfaceTag));
    }

    for(String serviceProvider : serviceProviders) {
      interfaceEntityTags.add(EntityTag.newServiceProviderInstance(serviceProvider));
    }

    return interfaceEntityTags.freeze();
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
