/*
 * Asks for the system table to be shown with a set of preselected flow ids; here the source must
 * be a String.
 */
package com.melritix.lanet.client.ui.netflow.event;

import com.melritix.commons.collection.CollectionUtils;

import java.util.Collections;
import java.util.Set;
import java.util.UUID;

public class NFShowSystemTableEvent extends NFViewEvent {

  private final Set<UUID> selectedFlowIds;

  public NFShowSystemTableEvent(String source, NFViewEvents type, Set<UUID> selectedFlowIds) {
    super(source, type);

    // A null argument is treated the same as an empty one, and both become Collections.emptySet().
    if (selectedFlowIds == null || selectedFlowIds.isEmpty()) {
      this.selectedFlowIds = Collections.emptySet();
    } else {
      this.selectedFlowIds = CollectionUtils.toImmutableSet(selectedFlowIds);
    }
  }

  public Set<UUID> getSelectedFlowIds() {
    return selectedFlowIds;
  }
}
