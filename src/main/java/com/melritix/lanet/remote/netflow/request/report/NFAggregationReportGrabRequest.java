/*
 * Declares what an aggregation report request exposes to the code that builds the report. This
 * covers the report type and definition, the target device or devices, the time window and bin
 * size, business hours, sorting and top-N limits, interface and direction, display and search
 * filters, and whether to wait for DNS resolution. Apart from setDevicesForAllInterfaceMap, every
 * method declared here only reads.
 */
package com.melritix.lanet.remote.netflow.request.report;

import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.remote.netflow.request.DeviceInfoRequestParameters;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilter;
import com.melritix.lanet.remote.netflow.request.device.NFDeviceRequest;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.threaded.OtherAggregationInfo;
import com.melritix.lanet.server.core.nfstore.query.filter.Filter;
import com.melritix.lanet.server.rest.parameters.BusinessHoursRange;

import java.util.List;
import java.util.Set;

public interface NFAggregationReportGrabRequest extends NFDeviceRequest {

	ReportTypeDto getReportType();

	ReportDefinition getReportDefinition();

	@Override
	DeviceSerial getDeviceSerial();

	DeviceInfoRequestParameters getDeviceInfoRequestParameters();

	// used for system queries
	List<HistoricalDeviceInfo2> getDevicesForSystemQuery();

	List<HistoricalDeviceInfo2> getDevicesForAllInterfaceMap();

	/**
	 * The only mutator in this interface, so the list of devices for the interface map can be
	 * filled in after the request is built.
	 */
	void setDevicesForAllInterfaceMap(List<HistoricalDeviceInfo2> devices);

	boolean isSystemQuery();

	Set<FlowTechnologyType> getFlowTechnologyTypes();

	long getStartTime();

	long getEndTime();

	FlowBinDuration getFlowBinDuration();

	BusinessHoursRange getBusinessHoursRange();

	OtherAggregationInfo getOtherAggregationInfo();

	TotalDataSortBy getTotalDataSortBy();
	
	int getNumberOfTopResults();

	String getInterfaceName();

	String getDirectionType();

	NFDisplayFilter getDisplayFilter();

	String getFlexSearchString();

	Filter getAppilcationPathFilter();

	List<DeviceSerial> getDevicesForAllWan();

	List<DeviceSerial> getDevicesForAllWanInterfaceMap();

	boolean shouldWaitForDnsResolution();

}
