/*
 * Asks for specific flow entries, named by their UUIDs, within one view. The view id and the id
 * set are passed to the null check helper, and the ids are held in a private read-only copy.
 */
package com.melritix.lanet.remote.netflow.request;

import static com.melritix.commons.util.ValidationUtils.checkNull;

import com.melritix.lanet.commons.core.netflow.NFViewId;
import com.melritix.lanet.commons.core.netflow.command.NFCommands;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

public class NFGrabEntryRequest extends NFRequest {

  private final NFViewId viewId;
  private final Set<UUID> flowIds;

  public NFGrabEntryRequest(Object source, NFCommands type, NFViewId viewId, Set<UUID> flowIds) {
    super(source, type);

    checkNull(viewId);
    checkNull(flowIds);

    this.viewId = viewId;
    // Copying into a LinkedHashSet keeps the caller's iteration order. The unmodifiable wrapper
    // means neither later edits to the caller's set nor callers of getFlowIds can change the ids
    // this request holds.
    this.flowIds = Collections.unmodifiableSet(new LinkedHashSet<>(flowIds));
  }

  public Set<UUID> getFlowIds() {
    return this.flowIds;
  }

  public NFViewId getViewId() {
    return this.viewId;
  }

}
