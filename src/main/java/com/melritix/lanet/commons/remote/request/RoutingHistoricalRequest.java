/*
 * Routing request for a historical routing report of a given type between a start and end date,
 * optionally tied to one device serial.
 */
package com.melritix.lanet.commons.remote.request;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.routing.report.RoutingReportType;

import java.util.Date;

@SuppressWarnings("serial")
public class RoutingHistoricalRequest extends RoutingRequest {

  private final DeviceSerial serial;
  private final RoutingReportType routingReportType;
  private final Date start;
  private final Date end;

  public RoutingHistoricalRequest(String source, DeviceSerial serial, RoutingReportType routingReportType, Date start, Date end) {
    super(source);
    // The device serial is not checked, unlike the report type and both dates, so a null serial is
    // accepted.
    ValidationUtils.checkNull(routingReportType);
    ValidationUtils.checkNull(start);
    ValidationUtils.checkNull(end);
    this.serial = serial;
    this.routingReportType = routingReportType;
    this.start = start;
    this.end = end;
  }

  public DeviceSerial getSerial() {
    return serial;
  }
  
  /**
   * Exposes the routingReportType field under the shorter name getReportType.
   */
  public RoutingReportType getReportType() {
    return routingReportType;
  }

  public Date getStart() {
    return start;
  }

  public Date getEnd() {
    return end;
  }
}
