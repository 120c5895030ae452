/*
 * Immutable job request that describes one historical QoS chart for a device interface over a
 * start and end date. Four shorter constructors delegate to the full one. They fill in a fresh
 * empty path list and pass null for whatever they omit: bin duration, object pair or report type.
 * The full constructor passes the device serial, interface name and both dates to
 * ValidationUtils.checkNull and stores every argument as given.
 */
package com.melritix.lanet.commons.remote.request;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.qos.report.QosReportType;
import com.melritix.lanet.commons.core.qos.reporting.ManualBinDuration;
import com.melritix.lanet.commons.core.tech.flow.filter.TimeFilter;
import com.melritix.lanet.commons.core.tech.qos.util.QosObjectPair;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.remote.dto.qos.historical.QoSHistoricalChartType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

@SuppressWarnings("serial")
public class QosHistoricalChartRequest extends JobRequest {

  private final DeviceSerial serial;
  private final String interfaceName;
  private final Date start;
  private final Date end;
  private final ManualBinDuration manualBinDuration;
  private final QoSHistoricalChartType chartType;
  private final InterfaceDirection direction;
  /**
   * Stored and returned as the same collection reference, so changes the caller makes to it after
   * construction are visible through getPath.
   */
  private final Collection<String> path;
  private final QosObjectPair objectPair;
  private final TimeFilter timeFilter;
  private final QosReportType reportType;

  /**
   * Variant that takes a manual bin duration and a report type; the object pair stays null.
   */
  public QosHistoricalChartRequest(String source, DeviceSerial serial, String interfaceName, InterfaceDirection direction, Date start, Date end, ManualBinDuration manualBinDuration, QoSHistoricalChartType chartType, TimeFilter timeFilter, QosReportType reportType) {
    this(source, serial, interfaceName, direction, start, end, manualBinDuration, chartType, new ArrayList<String>(), null, timeFilter, reportType);
  }

  /**
   * Minimal variant: bin duration, object pair and report type are all null.
   */
  public QosHistoricalChartRequest(String source, DeviceSerial serial, String interfaceName, InterfaceDirection direction, Date start, Date end, QoSHistoricalChartType chartType, TimeFilter timeFilter) {
    this(source, serial, interfaceName, direction, start, end, null, chartType, new ArrayList<String>(), null, timeFilter, null);
  }

  /**
   * Like the minimal variant, but keeps the report type.
   */
  public QosHistoricalChartRequest(String source, DeviceSerial serial, String interfaceName, InterfaceDirection direction, Date start, Date end, QoSHistoricalChartType chartType, TimeFilter timeFilter, QosReportType reportType) {
    this(source, serial, interfaceName, direction, start, end, null, chartType, new ArrayList<String>(), null, timeFilter, reportType);
  }

  /**
   * Object-pair variant; bin duration and report type stay null.
   */
  public QosHistoricalChartRequest(String source, DeviceSerial serial, String interfaceName, InterfaceDirection direction, Date start, Date end, QoSHistoricalChartType chartType, QosObjectPair objectPair, TimeFilter timeFilter) {
    this(source, serial, interfaceName, direction, start, end, null, chartType, new ArrayList<String>(), objectPair, timeFilter, null);
  }

  /**
   * Direction, bin duration, chart type, path, object pair, time filter and report type are not
   * checked and may be null; nothing checks that start comes before end.
   */
  public QosHistoricalChartRequest(String source, DeviceSerial serial, String interfaceName, InterfaceDirection direction, Date start, Date end, ManualBinDuration manualBinDuration, QoSHistoricalChartType chartType, Collection<String> path, QosObjectPair objectPair, TimeFilter timeFilter, QosReportType reportType) {
    super(source);

    ValidationUtils.checkNull(serial);
    ValidationUtils.checkNull(interfaceName);
    ValidationUtils.checkNull(start);
    ValidationUtils.checkNull(end);

    this.serial = serial;
    this.interfaceName = interfaceName;
    this.direction = direction;
    this.start = start;
    this.end = end;
    this.manualBinDuration = manualBinDuration;
    this.chartType = chartType;
    // A caller passing null here yields a null path, unlike the shorter constructors, which always
    // pass a new empty list.
    this.path = path;
    this.objectPair = objectPair;
    this.timeFilter = timeFilter;
    this.reportType = reportType;
  }

  public DeviceSerial getSerial() {
    return serial;
  }

  public String getInterfaceName() {
    return interfaceName;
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

  public ManualBinDuration getManualBinDuration() {
    return manualBinDuration;
  }

  public QoSHistoricalChartType getChartType() {
    return chartType;
  }

  /**
   * Returns the stored collection itself; an empty list means a shorter constructor was used or no
   * path was given.
   */
  public Collection<String> getPath() {
    return path;
  }

  public QosObjectPair getObjectPair() {
    return objectPair;
  }

  public TimeFilter getTimeFilter() {
    return timeFilter;
  }

  public QosReportType getReportType() {
    return reportType;
  }
}
