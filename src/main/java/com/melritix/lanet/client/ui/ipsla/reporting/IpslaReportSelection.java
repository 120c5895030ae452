/*
 * Read-only view of what was chosen for an IP SLA report run: type, time range, sort order, custom
 * dates and threshold settings.
 */
package com.melritix.lanet.client.ui.ipsla.reporting;

import com.melritix.lanet.commons.core.ipsla.IpslaThresholdSettings;
import com.melritix.lanet.commons.core.ipsla.report.IpslaReportType;
import com.melritix.lanet.commons.core.ipsla.report.ReportRange;

import java.util.Date;

public interface IpslaReportSelection {

  /**
   * @return the reportRange
   */
  public ReportRange getReportRange();

  /**
   * IpslaReportingFrame uses this to look up the canned report to run.
   */
  public IpslaReportType getReportType();

  public IpslaReportSortOrder getSortOrder();

  /**
   * @return the startDate
   */
  public Date getStartDate();

  /**
   * @return the endDate
   */
  public Date getEndDate();

  public IpslaThresholdSettings getThresholdSettings();

}
