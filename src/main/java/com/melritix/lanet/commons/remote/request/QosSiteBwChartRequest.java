/*
 * Immutable job request that describes a site-level QoS bandwidth chart: the selected site, a WAN
 * flag, the chart type, a time window, a direction and a free-text flex search.
 */
package com.melritix.lanet.commons.remote.request;

import com.melritix.lanet.commons.core.qos.report.QosReportType;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.remote.dto.qos.historical.QoSHistoricalChartType;

import java.util.Date;

@SuppressWarnings("serial")
public class QosSiteBwChartRequest extends JobRequest {

  private final String selectedSite;
  private final boolean isWan;
  private final InterfaceDirection direction;
  private final QoSHistoricalChartType chartType;
  private final Date start;
  private final Date end;
  private final QosReportType reportType;
  private final String flexSearch;

  /**
   * The parameter order differs from the field order: direction comes after the dates, and
   * flexSearch comes last.
   */
  public QosSiteBwChartRequest(String source, String selectedSite, boolean isWan, QoSHistoricalChartType chartType, Date start, Date end, InterfaceDirection direction, String flexSearch) {
    // No argument is null-checked here, so every object-valued argument may be stored as null.
    super(source);

    this.selectedSite = selectedSite;
    this.isWan = isWan;
    this.direction = direction;
    this.chartType = chartType;
    this.start = start;
    this.end = end;
    this.flexSearch = flexSearch;
    // The report type is fixed to SITE for every instance and has no constructor parameter.
    this.reportType = QosReportType.SITE;
  }

  public InterfaceDirection getDirection() {
    return direction;
  }

  public Date getStart() {
    return start;
  }

  public Date getEnd() {
    return end;
  }

  public QoSHistoricalChartType getChartType() {
    return chartType;
  }

  public String getSelectedSite() {
    return selectedSite;
  }

  public boolean isWan() {
    return isWan;
  }

  public QosReportType getReportType() {
    return reportType;
  }

  public String getFlexSearch() {
    return flexSearch;
  }
}
