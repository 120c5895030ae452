/*
 * Carries the UUIDs of selected flows plus a source and a type kept in a wrapped NFViewEvent, to
 * which getSource and getType delegate.
 */
package com.melritix.lanet.client.ui.netflow.event;

import com.melritix.commons.util.ValidationUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

public class FlowSelectionEvent implements NFViewEventable {

  private final NFViewEvent event;
  private final Collection<UUID> flowIds;

  public FlowSelectionEvent(Object source, NFViewEvents eventType, Collection<UUID> flowIds) {
    ValidationUtils.checkNull(source);
    ValidationUtils.checkNull(eventType);
    ValidationUtils.checkNull(flowIds);

    this.event = new NFViewEvent(source, eventType);
    this.flowIds = flowIds;
  }

  @Override
  public Object getSource() {
    return event.getSource();
  }

  @Override
  public NFViewEvents getType() {
    return event.getType();
  }

  /**
   * Builds a new ArrayList on each call, so edits to the returned list never reach the stored
   * collection, which is the caller's own reference.
   */
  public List<UUID> getFlowIds() {
    return new ArrayList<>(flowIds);
  }

}
