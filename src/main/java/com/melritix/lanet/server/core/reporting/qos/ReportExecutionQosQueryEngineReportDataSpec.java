/*
 * Holds the parameters for one QoS report-data query and never changes them. The report-data
 * processing task reads them field by field and passes them unchanged to the query engine. The
 * constructor does no null or range checks, so any value, including the query type and id, may be
 * null or negative when it reaches the engine. The set and maps are kept as the same references
 * the caller passed in.
 */
package com.melritix.lanet.server.core.reporting.qos;

import com.melritix.commons.collection.tuple.Pair;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.qos.QosQueryEvent;
import com.melritix.lanet.commons.core.qos.QosQueryType;
import com.melritix.lanet.commons.core.tech.flow.filter.TimeFilter;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.server.core.reporting.ReportExecutionSpec;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ReportExecutionQosQueryEngineReportDataSpec implements ReportExecutionSpec<QosQueryEvent> {
	private final String id;
	/**
	 * The single device serial is kept as a string, separate from the set of DeviceSerial values
	 * to query for. Both go to the engine.
	 */
	private final String deviceSerial;
	@SuppressWarnings("unused")
	private final List<DeviceSerial> deviceSerials;
	private final String flexSearchString;
	private final Set<DeviceSerial> deviceSerialsToQueryFor;
	private final InterfaceDirection direction;
	private final QosQueryType queryType;
	private final long startDate;
	private final long endDate;
	/**
	 * Passed to the engine as the number of results. It is not checked here, so zero or negative
	 * values pass through.
	 */
	private final int numResults;
	private final boolean includeDefaultClass;
	private final Map<DeviceSerial, TimeFilter> timeFilters;
	/**
	 * A map from a pair of longs to the devices that pair applies to, handed to the engine as its
	 * time-range argument.
	 */
	private final Map<Pair<Long, Long>, Collection<DeviceSerial>> timeRangesToDeviceSerials;

	public ReportExecutionQosQueryEngineReportDataSpec(final String id, final String deviceSerial, final String flexSearchString, final Set<DeviceSerial> deviceSerialsToQueryFor,
			final InterfaceDirection direction, final QosQueryType queryType, final long startDate, final long endDate, final int numResults, final boolean includeDefaultClass,
			final Map<DeviceSerial, TimeFilter> timeFilters, Map<Pair<Long, Long>, Collection<DeviceSerial>> timeRangesToDeviceSerials) {
		this.id = id;
		this.deviceSerial = deviceSerial;
		this.flexSearchString = flexSearchString;
		this.deviceSerialsToQueryFor = deviceSerialsToQueryFor;
		this.direction = direction;
		this.queryType = queryType;
		this.startDate = startDate;
		this.endDate = endDate;
		this.numResults = numResults;
		this.includeDefaultClass = includeDefaultClass;
		this.timeFilters = timeFilters;
		this.timeRangesToDeviceSerials = timeRangesToDeviceSerials;
		this.deviceSerials = null;
	}

	@Override
	public String getName() {
		// For example, a null query type with id "r1" gives "null - r1". String concatenation
		// renders a null query type as "null" and otherwise uses the enum's toString.
		return this.queryType + " - " + this.id;
	}

	public String getId() {
		return this.id;
	}

	public String getDeviceSerial() {
		return this.deviceSerial;
	}

	@SuppressWarnings("unused")
	public List<DeviceSerial> getDeviceSerials() {
		return this.deviceSerials;
	}

	public String getFlexSearchString() {
		return this.flexSearchString;
	}

	public Set<DeviceSerial> getDeviceSerialsToQueryFor() {
		return this.deviceSerialsToQueryFor;
	}

	public InterfaceDirection getDirection() {
		return this.direction;
	}

	public QosQueryType getQueryType() {
		return this.queryType;
	}

	public long getStartDate() {
		return this.startDate;
	}

	public long getEndDate() {
		return this.endDate;
	}

	public int getNumResults() {
		return this.numResults;
	}

	public boolean isIncludeDefaultClass() {
		return this.includeDefaultClass;
	}

	public Map<DeviceSerial, TimeFilter> getTimeFilters() {
		return this.timeFilters;
	}

	public Map<Pair<Long, Long>, Collection<DeviceSerial>> getTimeRangesToDeviceSerials() {
		return this.timeRangesToDeviceSerials;
	}
}
