/*
 * Holds a report selection built in one of two ways: from a preset range, which leaves the dates
 * null, or from explicit dates, which forces the range to CUSTOM. Type, range and sort order are
 * fixed at construction. Only the threshold settings can be replaced afterwards.
 */
package com.melritix.lanet.client.ui.ipsla.reporting;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.ipsla.IpslaThresholdSettings;
import com.melritix.lanet.commons.core.ipsla.report.IpslaReportType;
import com.melritix.lanet.commons.core.ipsla.report.ReportRange;

import java.util.Date;

public class IpslaReportSelectionImpl implements IpslaReportSelection {

  private final ReportRange reportRange;
  private final IpslaReportType reportType;
  private final IpslaReportSortOrder sortOrder;

  /**
   * Set only by the date constructor, so both are null for a selection built from a range.
   */
  private Date startDate;
  private Date endDate;

  /**
   * Starts as a new default settings object, and the setter rejects null, so getThresholdSettings
   * never returns null.
   */
  private IpslaThresholdSettings ipslaThresholdSettings = new IpslaThresholdSettings();

  /**
   * All three arguments are required. startDate and endDate are left null whatever range is given,
   * CUSTOM included.
   */
  public IpslaReportSelectionImpl(IpslaReportType reportType, ReportRange reportRange,
      IpslaReportSortOrder sortOrder) {

    ValidationUtils.checkNull(reportType);
    ValidationUtils.checkNull(reportRange);
    ValidationUtils.checkNull(sortOrder);

    this.reportType = reportType;
    this.reportRange = reportRange;
    this.sortOrder = sortOrder;
  }

  public IpslaReportSelectionImpl(IpslaReportType reportType, Date startDate, Date endDate,
      IpslaReportSortOrder sortOrder) {

    // Delegates to the range constructor with CUSTOM, so the type and sort order are null-checked
    // before the dates are.
    this(reportType, ReportRange.CUSTOM, sortOrder);

    ValidationUtils.checkNull(startDate);
    ValidationUtils.checkNull(endDate);

    this.startDate = startDate;
    this.endDate = endDate;

  }

  /* (non-Javadoc)
   * @see
   * com.melritix.lanet.client.ui.ipsla.reporting.IpslaReportSelection#getReportRange()
   */
  @Override
  public ReportRange getReportRange() {
    return reportRange;
  }

  /* (non-Javadoc)
   * @see
   * com.melritix.lanet.client.ui.ipsla.reporting.IpslaReportSelection#getReportType()
   */
  @Override
  public IpslaReportType getReportType() {
    return reportType;
  }

  /* (non-Javadoc)
   * @see
   * com.melritix.lanet.client.ui.ipsla.reporting.IpslaReportSelection#getSortOrder()
   */
  @Override
  public IpslaReportSortOrder getSortOrder() {
    return sortOrder;
  }

  /* (non-Javadoc)
   * @see com.melritix.lanet.client.ui.ipsla.reporting.IpslaReportSelection#getStartDate()
   */
  @Override
  public Date getStartDate() {
    return startDate;
  }

  /* (non-Javadoc)
   * @see com.melritix.lanet.client.ui.ipsla.reporting.IpslaReportSelection#getEndDate()
   */
  @Override
  public Date getEndDate() {
    return endDate;
  }

  public void setIpslaThresholdSettings(IpslaThresholdSettings ipslaThresholdSettings) {
    ValidationUtils.checkNull(ipslaThresholdSettings);
    this.ipslaThresholdSettings = ipslaThresholdSettings;
  }

  /* (non-Javadoc)
   * @see
   * com.melritix.lanet.client.ui.ipsla.reporting.IpslaReportSelection#getThresholdSettings()
   */
  @Override
  public IpslaThresholdSettings getThresholdSettings() {
    return ipslaThresholdSettings;
  }

}
