/*
 * Immutable response describing a configuration of hosts, a user name and a status, built by
 * Jackson through the annotated constructor and read back through plain getters.
 */
package com.melritix.lanet.server.rest.responses;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableSet;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;

import java.util.Set;

import net.jcip.annotations.Immutable;

@Immutable
public class PxGridConfigResponse extends MetadataWrappedResponse {

  private final Set<String> hosts;

  private final String userName;

  private final String status;

  /**
   * When reading JSON, the user name is accepted under either the key userName or username, and
   * status is checked with ValidationUtils.checkEmptyString before anything is stored.
   */
  @JsonCreator
  public PxGridConfigResponse(@JsonProperty("hosts") Set<String> hosts, @JsonProperty("userName") @JsonAlias("username") String userName, @JsonProperty("status") String status) {
    ValidationUtils.checkEmptyString(status);
    // A null hosts argument becomes an empty immutable set, and a non-null one is copied into a
    // Guava ImmutableSet, so later changes to the caller's set do not show here.
    this.hosts = hosts != null ? ImmutableSet.copyOf(hosts) : CollectionUtils.<String>emptyImmutableSet();
    this.userName = userName;
    this.status = status;
  }

  public String getUsername() {
    return userName;
  }

  public Set<String> getHosts() {
    return hosts;
  }

  public String getStatus() {
    return status;
  }


}
