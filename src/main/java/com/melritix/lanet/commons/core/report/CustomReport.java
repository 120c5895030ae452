/*
 * Defines a serializable report definition that has a name, a range, optional start and end dates,
 * a technology, a canned-report flag and a device serial, and that can be copied and written to or
 * read back from a PropNode tree.
 */
package com.melritix.lanet.commons.core.report;

import com.melritix.commons.propnode.PropNode;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.ipsla.report.ReportRange;
import com.melritix.lanet.commons.device.vendor.TechnologyType;

import java.io.Serializable;
import java.util.Date;

public interface CustomReport extends Serializable {

    void setName(String name);

    String getName();

    void setReportRange(ReportRange reportRange);

    ReportRange getReportRange();

    void setStartDate(Date date);

    Date getStartDate();

    void setEndDate(Date date);

    Date getEndDate();

    TechnologyType getTechnology();

    PropNode export(PropNode node);

    void importNode(PropNode importedNode);

    CustomReport copy();

    boolean isCannedReport();

    void setIsCannedReportFlag(boolean isCannedReport);

    DeviceSerial getDeviceSerial();
}
