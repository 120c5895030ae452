/*
 * Carries three string sets, applications, appleClientIps and nonAppleClientIps, either passed
 * together to the constructor, which runs ValidationUtils.checkNull on each, or set one by one
 * after the no-argument constructor, which leaves all three null.
 */
package com.melritix.lanet.server.rest.responses;

import com.melritix.commons.util.ValidationUtils;

import java.util.Set;

public class AppleFastlaneSuggestionResponse extends MetadataWrappedResponse {

  private Set<String> applications;

  private Set<String> appleClientIps;

  private Set<String> nonAppleClientIps;

  public AppleFastlaneSuggestionResponse() {
  }

  public AppleFastlaneSuggestionResponse(final Set<String> applications, final Set<String> appleClientIps, final Set<String> nonAppleClientIps) {
    ValidationUtils.checkNull(applications);
    ValidationUtils.checkNull(appleClientIps);
    ValidationUtils.checkNull(nonAppleClientIps);
    // The sets are stored by reference, and the setters take any value, null included, without the
    // constructor's checks.
    this.applications = applications;
    this.appleClientIps = appleClientIps;
    this.nonAppleClientIps = nonAppleClientIps;
  }

  public Set<String> getApplications() {
    return applications;
  }

  public void setApplications(final Set<String> applications) {
    this.applications = applications;
  }

  public Set<String> getAppleClientIps() {
    return appleClientIps;
  }

  public void setAppleClientIps(Set<String> appleClientIps) {
    this.appleClientIps = appleClientIps;
  }

  public Set<String> getNonAppleClientIps() {
    return nonAppleClientIps;
  }

  public void setNonAppleClientIps(Set<String> nonAppleClientIps) {
    this.nonAppleClientIps = nonAppleClientIps;
  }
}
