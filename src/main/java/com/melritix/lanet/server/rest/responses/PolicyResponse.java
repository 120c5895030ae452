/*
 * Turns a PolicyResource into a response body by copying its fields in the constructor, while the
 * no-argument constructor leaves every field null.
 */
package com.melritix.lanet.server.rest.responses;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.melritix.lanet.server.rest.resources.ApplicationResource;
import com.melritix.lanet.server.rest.resources.PolicyResource;

import java.util.List;

public class PolicyResponse extends MetadataWrappedResponse {

  /**
   * The id is left out of the JSON when it is null.
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  private String id;

  private String name;

  private String policyScope;

  private String relevanceLevel;

  private List<ApplicationResource> applications;

  public PolicyResponse() {
  }

  public PolicyResponse(PolicyResource resource) {
    this.id = resource.getId();
    this.name = resource.getName();
    this.policyScope = resource.getPolicyScope();
    this.relevanceLevel = resource.getRelevanceLevel();
    // The list returned by getApplications is stored as is, with no copy made in this constructor,
    // and each resource getter is read exactly once.
    this.applications = resource.getApplications();
  }

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public String getPolicyScope() {
    return policyScope;
  }

  public String getRelevanceLevel() {
    return relevanceLevel;
  }

  public List<ApplicationResource> getApplications() {
    return applications;
  }
}
