/*
 * Describes a LAN report query: a query id, the group and report type, the device serials to
 * cover, a direction, and a start and end date. It serves as a NodeLanDistributionRequest, whose
 * getDeviceSerials returns the list stored here, and as a Serializable value. Each accessor
 * returns the value set by the single constructor.
 */
package com.melritix.lanet.commons.core.lan;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.lan.reporting.LanReportType;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.remote.request.NodeLanDistributionRequest;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * Encapsulates information used to build a request for Lan report.
 */
public class LanReportRequest implements NodeLanDistributionRequest, Serializable {

    private final LanReportGroupNames groupName;
    private final LanReportType reportType;
    private final String direction;
    private final Date startDate;
    private final Date endDate;
    private final String queryId;
    private final List<DeviceSerial> deviceSerials;
    private volatile List<ExporterId> exporterIds;

	    /**
	     * The object arguments are null-checked and queryId and direction are checked for empty
	     * strings before any field is set. The serial list is stored after passing through
	     * CollectionUtils.toImmutableList, and the two Date objects are stored as given.
	     */
	    public LanReportRequest(String queryId, LanReportGroupNames groupName, LanReportType reportType, List<DeviceSerial> deviceSerials, String direction, Date startDate, Date endDate) {
        ValidationUtils.checkNull(groupName);
        ValidationUtils.checkNull(reportType);
        ValidationUtils.checkNull(deviceSerials);
        ValidationUtils.checkEmptyString(queryId);
        ValidationUtils.checkEmptyString(direction);
        ValidationUtils.checkNull(startDate);
        ValidationUtils.checkNull(endDate);

        this.queryId = queryId;
        this.groupName = groupName;
        this.reportType = reportType;
        this.deviceSerials = CollectionUtils.toImmutableList(deviceSerials);
        this.direction = direction;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public LanReportGroupNames getGroupName() {
        return groupName;
    }

    public LanReportType getReportType() {
        return reportType;
    }

    public String getDirection() {
        return direction;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public String getQueryId() {
        return queryId;
    }

    @Override
    public List<DeviceSerial> getDeviceSerials() {
        return deviceSerials;
    }
}
