/*
 * Holds the parameters for one burstable-rate query and never changes them. The burstable-rate
 * processing task passes each getter's value straight into the QoS query engine. The constructor
 * checks nothing, so null or inconsistent values reach the engine exactly as given. The set and
 * maps are stored and returned as the same references, so the task sees any changes the caller
 * makes to them after construction.
 */
package com.melritix.lanet.server.core.reporting.qos;

import com.melritix.commons.collection.tuple.Pair;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.tech.flow.filter.TimeFilter;
import com.melritix.lanet.server.core.reporting.ReportExecutionSpec;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ReportExecutionQosQueryEngineBurstableRateSpec implements ReportExecutionSpec<List<FlexDataEntry>> {
	/**
	 * Used by the task both to run the query and to cancel it, and it is also part of getName.
	 */
	private final String id;

	/**
	 * The start and end of the queried period, handed unchanged to the engine. Nothing here checks
	 * their order or sign.
	 */
	private final long startDate;
	private final long endDate;
	private final String flexSearchString;
	private final Set<DeviceSerial> deviceSerialsToQueryFor;
	private final String directionExpanded;
	private final boolean retainInterfacesWithCapacityOnly;

	/**
	 * Per-device time filters, plus a map from a pair of longs to the devices that pair applies
	 * to. Both are handed unchanged to the engine.
	 */
	private final Map<DeviceSerial, TimeFilter> timeFilters;
	private final Map<Pair<Long, Long>, Collection<DeviceSerial>> timeRanges;

	public ReportExecutionQosQueryEngineBurstableRateSpec(final String id, final long startDate, final long endDate, final String flexSearchString,
			final Set<DeviceSerial> deviceSerialsToQueryFor, final String directionExpanded, final boolean retainInterfacesWithCapacityOnly,
			final Map<DeviceSerial, TimeFilter> timeFilters, final Map<Pair<Long, Long>, Collection<DeviceSerial>> timeRanges) {
		this.id = id;
		this.startDate = startDate;
		this.endDate = endDate;
		this.flexSearchString = flexSearchString;
		this.deviceSerialsToQueryFor = deviceSerialsToQueryFor;
		this.directionExpanded = directionExpanded;
		this.retainInterfacesWithCapacityOnly = retainInterfacesWithCapacityOnly;
		this.timeFilters = timeFilters;
		this.timeRanges = timeRanges;
	}

	@Override
	public String getName() {
		// For example, id "abc" gives "Burstable Rate - abc", and a null id gives "Burstable Rate
		// - null" through string concatenation.
		return "Burstable Rate - " + this.id;
	}

	public String getId() {
		return this.id;
	}

	public long getStartDate() {
		return this.startDate;
	}

	public long getEndDate() {
		return this.endDate;
	}

	public String getFlexSearchString() {
		return this.flexSearchString;
	}

	public Set<DeviceSerial> getDeviceSerialsToQueryFor() {
		return this.deviceSerialsToQueryFor;
	}

	public String getDirectionExpanded() {
		return this.directionExpanded;
	}

	public boolean isRetainInterfacesWithCapacityOnly() {
		return this.retainInterfacesWithCapacityOnly;
	}

	public Map<DeviceSerial, TimeFilter> getTimeFilters() {
		return this.timeFilters;
	}

	public Map<Pair<Long, Long>, Collection<DeviceSerial>> getTimeRanges() {
		return this.timeRanges;
	}
}
