/*
 * Wraps an NFCommandDisplayFilterResult for a given view and exposes its error flag, error list,
 * display filter UUID and repository set through pass-through getters. Source and type live in an
 * inner NFViewEvent, which checks them when it is built.
 */
package com.melritix.lanet.client.ui.netflow.event;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.command.system.NFCommandDisplayFilterResult;
import com.melritix.lanet.commons.core.netflow.NFViewId;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterRepositorySet;

import java.util.List;
import java.util.UUID;

public class NFNewFilterDialogEvent implements NFViewEventable {

  private final NFViewEvent event;
  private final NFViewId viewId;
  private final NFCommandDisplayFilterResult result;

  public NFNewFilterDialogEvent(Object source, NFViewEvents type, NFViewId viewId, NFCommandDisplayFilterResult result) {
    // viewId and result are checked before the inner event is built, so they are checked ahead of
    // source and type.
    ValidationUtils.checkNull(viewId);
    ValidationUtils.checkNull(result);

    this.event = new NFViewEvent(source, type);
    this.viewId = viewId;
    this.result = result;
  }

  @Override
  public NFViewEvents getType() {
    return event.getType();
  }

  @Override
  public Object getSource() {
    return event.getSource();
  }

  public NFViewId getViewId() {
    return viewId;
  }

  /**
   * This getter and the three after it read from result at call time rather than from values
   * copied in the constructor.
   */
  public boolean isError() {
    return result.isError();
  }

  public List<Throwable> getErrorList() {
    return result.getErrorList();
  }

  public UUID getDisplayFilterUuid() {
    return result.getDisplayFilterUuid();
  }

  public NFDisplayFilterRepositorySet getRepositorySet() {
    return result.getRepositorySet();
  }

}
