/*
 * Wraps a list of DisplayFilterResponse. The list constructor copies the entries into its own
 * list, while the getter and setter share the list by reference.
 */
package com.melritix.lanet.server.rest.responses;

import java.util.ArrayList;
import java.util.List;

public class DisplayFiltersResponse extends MetadataWrappedResponse {

  /**
   * The field starts as an empty list, so the no-argument constructor never leaves it null. The
   * setter can still store null.
   */
  private List<DisplayFilterResponse> displayFilters = new ArrayList<>();

  public DisplayFiltersResponse() {
  }

  public DisplayFiltersResponse(List<DisplayFilterResponse> displayFilters) {
    this.displayFilters.addAll(displayFilters);
  }

  public List<DisplayFilterResponse> getDisplayFilters() {
    return displayFilters;
  }

  public void setDisplayFilters(List<DisplayFilterResponse> displayFilters) {
    this.displayFilters = displayFilters;
  }
}
