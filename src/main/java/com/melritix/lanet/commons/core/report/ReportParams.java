/*
 * Serializable set of inputs for a report: a range, a device serial, a direction string, and start
 * and end dates.
 */
package com.melritix.lanet.commons.core.report;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.ipsla.report.ReportRange;

import java.io.Serializable;
import java.util.Date;

public interface ReportParams extends Serializable {

    ReportRange getReportRange();

    DeviceSerial getDeviceSerial();

    String getDirection();

    Date getStartDate();

    Date getEndDate();
}
