/*
 * Holds a list of analytics application group ids. The private no-argument constructor gives an
 * empty list for reflective construction, and the public one checks the caller's ids before
 * storing them.
 */
package com.melritix.lanet.server.rest.requests;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;

import java.util.Collections;
import java.util.List;

public class AnalyticsAppGroupsRequest {

  private final List<String> groupIds;

  @SuppressWarnings("unused")
  private AnalyticsAppGroupsRequest() {
    this.groupIds = Collections.emptyList();
  }

  public AnalyticsAppGroupsRequest(List<String> ids) {
    ValidationUtils.checkNull(ids);
    groupIds = CollectionUtils.toImmutableList(ids);
  }

  public List<String> getGroupIds() {
    return groupIds;
  }
}
