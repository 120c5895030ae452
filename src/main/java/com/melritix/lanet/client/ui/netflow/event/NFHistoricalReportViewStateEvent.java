/*
 * Records, for one view, whether its report window is open, extending NFViewEvent for source and
 * type.
 */
package com.melritix.lanet.client.ui.netflow.event;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.NFViewId;

public class NFHistoricalReportViewStateEvent extends NFViewEvent {

  private final boolean isReportWindowOpen;
  private final NFViewId viewId;

  public NFHistoricalReportViewStateEvent(Object source, NFViewEvents type, NFViewId viewId, boolean isReportWindowOpen) {
    super(source, type);
    // Java requires the super call to come first, so source and type are checked before viewId.
    ValidationUtils.checkNull(viewId);
    this.viewId = viewId;
    this.isReportWindowOpen = isReportWindowOpen;
  }

  public boolean isReportWindowOpen() {
    return isReportWindowOpen;
  }

  public NFViewId getViewId() {
    return viewId;
  }
}
