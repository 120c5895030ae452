/*
 * Carries a site query result as bandwidth, drop, CPU and memory lists, or else a
 * DataAccessException. Constructors copy the list contents into the event's own lists. The getters
 * return those lists directly, so changes made through them show in the event. The inherited
 * direction-based accessors are not supported.
 */
package com.melritix.lanet.commons.core.qos;

import com.melritix.commons.ex.DataAccessException;
import com.melritix.commons.util.ValidationUtils;

import java.util.ArrayList;
import java.util.List;

public class QosSiteEvent implements QosQueryEvent {
	private final QosQueryType queryType;

	private final List<QosQueryData> bandwidthData = new ArrayList<>();

	private final List<QosQueryData> dropData = new ArrayList<>();

	private final List<QosQueryData> cpuData = new ArrayList<>();

	private final List<QosQueryData> memoryData = new ArrayList<>();

	private final DataAccessException exception;

	/**
	 * Error form: lists stay empty and queryType is null, so getQueryType returns null for failed
	 * events.
	 */
	public QosSiteEvent(DataAccessException exception) {
		ValidationUtils.checkNull(exception);
		this.exception = exception;
		this.queryType = null;
	}

	/**
	 * Each argument passes checkNull. Elements are copied, not the lists, so later changes to the
	 * caller's lists don't reach the event.
	 */
	public QosSiteEvent(QosQueryType queryType, List<QosQueryData> bandwidthData, List<QosQueryData> dropData,
			List<QosQueryData> cpuUsageData, List<QosQueryData> memoryUsageData) {
		ValidationUtils.checkNull(queryType);
		ValidationUtils.checkNull(bandwidthData);
		ValidationUtils.checkNull(dropData);
		ValidationUtils.checkNull(cpuUsageData);
		ValidationUtils.checkNull(memoryUsageData);
		this.queryType = queryType;
		this.bandwidthData.addAll(bandwidthData);
		this.dropData.addAll(dropData);
		this.cpuData.addAll(cpuUsageData);
		this.memoryData.addAll(memoryUsageData);
		this.exception = null;
	}

	/**
	 * Copies list contents but shares the same QosQueryData objects and exception.
	 */
	public QosSiteEvent(QosSiteEvent event) {
		ValidationUtils.checkNull(event);
		this.queryType = event.queryType;
		this.bandwidthData.addAll(event.bandwidthData);
		this.dropData.addAll(event.dropData);
		this.cpuData.addAll(event.cpuData);
		this.memoryData.addAll(event.memoryData);
		this.exception = event.exception;
	}

	public List<QosQueryData> getBandwidthData() {
		return this.bandwidthData;
	}

	public List<QosQueryData> getDropData() {
		return this.dropData;
	}

	public List<QosQueryData> getCpuData() {
		return this.cpuData;
	}

	public List<QosQueryData> getMemoryData() {
		return this.memoryData;
	}

	/**
	 * The QosQueryEvent accessors from here through getInterfaceErrorData always throw
	 * UnsupportedOperationException; callers use the typed getters above instead.
	 */
	public List<QosQueryData> getInboundData() {
		String msg = "Call getBandwidthData() or getDropData() instead.";
		throw new UnsupportedOperationException(msg);
	}

	public List<QosQueryData> getOutboundData() {
		String msg = "Call getBandwidthData() or getDropData() instead.";
		throw new UnsupportedOperationException(msg);
	}

	public List<QosQueryData> getUsage() {
		String msg = "Call getCpuData() or getMemoryData() instead.";
		throw new UnsupportedOperationException(msg);
	}

	public List<QosQueryData> getDeviceAvailData() {
		String msg = "Call getCpuData() or getMemoryData() instead.";
		throw new UnsupportedOperationException(msg);
	}

	public List<QosInterfaceErrorData> getInterfaceErrorData() {
		String msg = "Call getCpuData() or getMemoryData() instead.";
		throw new UnsupportedOperationException(msg);
	}

	/**
	 * Narrows the interface's Exception return to DataAccessException; it is null for a successful
	 * event.
	 */
	public DataAccessException getException() {
		return this.exception;
	}

	public QosQueryType getQueryType() {
		return this.queryType;
	}
}
