/*
 * Turns an ApplicationResource into a response object: most fields are copied directly, the IP
 * ranges become strings through IpAddressRange.format and the port map is wrapped through
 * ResponseUtils.toPortMapJsonWrapper. Optional fields carry NON_NULL, so a null value drops that
 * property from the JSON.
 */
package com.melritix.lanet.server.rest.responses;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.server.rest.resources.ApplicationResource;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class ApplicationResponse extends MetadataWrappedResponse {
  @JsonInclude(JsonInclude.Include.NON_NULL)
  private Integer rank;

  private String id;

  private String name;

  @JsonInclude(JsonInclude.Include.NON_NULL)
  private String description;

  @JsonInclude(JsonInclude.Include.NON_NULL)
  private Set<String> urls;

  @JsonInclude(JsonInclude.Include.NON_NULL)
  private List<String> ipRanges;

  @JsonInclude(JsonInclude.Include.NON_NULL)
  private PortMapJsonWrapper portMap;

  @JsonInclude(JsonInclude.Include.NON_NULL)
  private Set<Long> nbarIds;

  public ApplicationResponse() {
  }

  /**
   * A null resource throws NullPointerException on the first getter call.
   */
  public ApplicationResponse(final ApplicationResource resource) {
    this.rank = resource.getRank();
    this.id = resource.getId();
    this.name = resource.getName();
    this.description = resource.getDescription();
    // urls and nbarIds share the resource's sets by reference.
    this.urls = resource.getUrls();
    // A null range list stays null and is omitted from the JSON, while an empty list yields an
    // empty list that is written; each range keeps its position.
    this.ipRanges = resource.getIpRanges() == null ? null : resource.getIpRanges().stream().map(IpAddressRange::format).collect(Collectors.toList());
    this.portMap = resource.getPortMap() == null ? null : ResponseUtils.toPortMapJsonWrapper(resource.getPortMap());
    this.nbarIds = resource.getNbarIds();
  }

  public Integer getRank() {
    return rank;
  }

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  public Set<String> getUrls() {
    return urls;
  }

  public List<String> getIpRanges() {
    return this.ipRanges;
  }

  public PortMapJsonWrapper getPortMap() {
    return portMap;
  }

  public Set<Long> getNbarIds() {
    return nbarIds;
  }
}
