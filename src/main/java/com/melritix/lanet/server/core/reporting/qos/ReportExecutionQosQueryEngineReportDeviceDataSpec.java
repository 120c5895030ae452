/*
 * Holds the parameters for one QoS device-data report and never changes them. The device-data
 * processing task reads them to choose the engine query by report type and to supply the id,
 * devices and time span. Before storing anything, the constructor passes the report type and id to
 * checkNull and both dates to checkNegative. The device serial set is not checked and is kept as
 * the same reference the caller passed in.
 */
package com.melritix.lanet.server.core.reporting.qos;

import static com.melritix.commons.util.ValidationUtils.checkNegative;
import static com.melritix.commons.util.ValidationUtils.checkNull;

import com.melritix.commons.collection.tuple.Pair;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.qos.report.QosReportType;
import com.melritix.lanet.server.core.reporting.ReportExecutionSpec;

import java.util.List;
import java.util.Set;

public class ReportExecutionQosQueryEngineReportDeviceDataSpec implements ReportExecutionSpec<Pair<List<FlexDataEntry>, FlexFlowOptionsManager>> {
	private final QosReportType qosReportType;
	private final String id;
	private final Set<DeviceSerial> deviceSerialsToQueryFor;
	private final long startDate;
	private final long endDate;

	public ReportExecutionQosQueryEngineReportDeviceDataSpec(final QosReportType qosReportType, final String id, final Set<DeviceSerial> deviceSerialsToQueryFor, final long startDate,
			final long endDate) {
		checkNull(qosReportType);
		checkNull(id);
		// The two dates are checked separately, so nothing here requires endDate to be at or after
		// startDate.
		checkNegative(startDate);
		checkNegative(endDate);
		this.qosReportType = qosReportType;
		this.id = id;
		this.deviceSerialsToQueryFor = deviceSerialsToQueryFor;
		this.startDate = startDate;
		this.endDate = endDate;
	}

	@Override
	public String getName() {
		// For example, report type SITE_ALERT with id "r7" gives "SITE_ALERT - r7" when the enum
		// uses its default toString.
		return this.qosReportType + " - " + this.id;
	}

	public QosReportType getQosReportType() {
		return this.qosReportType;
	}

	public String getId() {
		return this.id;
	}

	public Set<DeviceSerial> getDeviceSerialsToQueryFor() {
		return this.deviceSerialsToQueryFor;
	}

	public long getStartDate() {
		return this.startDate;
	}

	public long getEndDate() {
		return this.endDate;
	}
}
