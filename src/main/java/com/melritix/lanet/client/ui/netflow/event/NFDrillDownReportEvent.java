/*
 * An NFViewEvent subclass that pairs a view id with the ReportDefinition to drill into; the event
 * type comes from the caller rather than being fixed.
 */
package com.melritix.lanet.client.ui.netflow.event;

import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.commons.core.netflow.NFViewId;

public class NFDrillDownReportEvent extends NFViewEvent {

  private final NFViewId viewId;

  private final ReportDefinition reportDefinition;

  /**
   * Only source and type are null-checked, and that happens in the superclass.
   */
  public NFDrillDownReportEvent(Object source, NFViewId viewId, ReportDefinition reportDefinition, NFViewEvents type) {
    super(source, type);
    this.viewId = viewId;
    this.reportDefinition = reportDefinition;
  }

  public NFViewId getViewId() {
    return viewId;
  }

  public ReportDefinition getReportDefinition() {
    return reportDefinition;
  }
}
