/*
 * Asks for a report to be generated for one view; the event type is always
 * GENERATE_REPORT_REQUEST, so callers supply only the source and the view id.
 */
package com.melritix.lanet.client.ui.netflow.event;

import com.melritix.lanet.commons.core.netflow.NFViewId;

public class NFGenerateReportViewEvent extends NFViewEvent {

  private final NFViewId viewId;

  public NFGenerateReportViewEvent(Object source, NFViewId viewId) {
    super(source, NFViewEvents.GENERATE_REPORT_REQUEST);
    this.viewId = viewId;
  }

  public NFViewId getViewId() {
    return viewId;
  }

}
