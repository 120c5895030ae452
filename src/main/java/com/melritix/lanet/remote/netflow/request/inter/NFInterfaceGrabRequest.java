/*
 * Carries the parameters of a NetFlow request for one interface on one device: the device serial
 * wrapped in DeviceInfoRequestParameters, the interface name, the flow direction filter and an
 * optional bit-rate aggregation type. The top-N count and keys and the aggregation type can be
 * changed after construction through setters. The query time starts as the constructor's time and
 * can be replaced by setQueryTime until setCurrentTimeRequest is called. From then on the request
 * is marked as current-time and setQueryTime throws.
 */
package com.melritix.lanet.remote.netflow.request.inter;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.netflow.AggregatorBitRateAggregationType;
import com.melritix.lanet.commons.core.netflow.NFFlowInterface;
import com.melritix.lanet.commons.core.netflow.command.NFCommands;
import com.melritix.lanet.commons.remote.netflow.request.DeviceInfoRequestParameters;
import com.melritix.lanet.remote.netflow.request.NFRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NFInterfaceGrabRequest extends NFRequest {

	private final String interfaceName;
	private final NFFlowInterface filterDirection;
	private final DeviceInfoRequestParameters deviceInfoRequestParameters;

	private AggregatorBitRateAggregationType aggregateType;

	private int topNCount = 0;
	/**
	 * Starts as an empty unmodifiable list, so getTopNKeys does not return null; setTopNKeys
	 * replaces it only with a read-only copy.
	 */
	private List<String> topNKeys = Collections.unmodifiableList(new ArrayList<String>());

	/**
	 * Starts as the constructor's time and is later overwritten by setQueryTime or
	 * setCurrentTimeRequest, whichever ran last.
	 */
	private long queryTime;

	/**
	 * Indicates if the request is a historical one (a time in the past) or a
	 * current time one (the current time).
	 */
	private boolean isCurrentTimeRequest = false;

	/**
	 * Delegates with a null aggregation type, which stays null until setAggregateType is called.
	 */
	public NFInterfaceGrabRequest(final Object source, final NFCommands type, final DeviceSerial serial, final String interfaceName, final NFFlowInterface filterDirection, final long currentTime) {
		this(source, type, serial, interfaceName, filterDirection, null, currentTime);
	}

	public NFInterfaceGrabRequest(final Object source, final NFCommands type, final DeviceSerial serial, final String interfaceName, final NFFlowInterface filterDirection, final AggregatorBitRateAggregationType aggregateType,
			final long currentTime) {
		super(source, type);

		ValidationUtils.checkNull(serial);
		ValidationUtils.checkNull(interfaceName);
		ValidationUtils.checkNull(filterDirection);
		ValidationUtils.checkNegative(currentTime);

		// The serial is wrapped here, so getDeviceSerial reads it back through these parameters
		// rather than from a field of its own.
		deviceInfoRequestParameters = new DeviceInfoRequestParameters(serial);
		this.interfaceName = interfaceName;
		this.filterDirection = filterDirection;
		this.aggregateType = aggregateType;
		queryTime = currentTime;
	}

	public DeviceSerial getDeviceSerial() {
		return deviceInfoRequestParameters.getDeviceSerial();
	}

	public DeviceInfoRequestParameters getDeviceInfoRequestParameters() {
		return deviceInfoRequestParameters;
	}

	public String getInterfaceName() {
		return interfaceName;
	}

	public NFFlowInterface getFilterDirection() {
		return filterDirection;
	}

	public int getTopNCount() {
		return topNCount;
	}

	public void setAggregateType(AggregatorBitRateAggregationType aggregateType) {
		this.aggregateType = aggregateType;
	}

	public AggregatorBitRateAggregationType getAggregateType() {
		return aggregateType;
	}

	/**
	 * Stored as given, with no range check; the field's default is 0.
	 */
	public void setTopNCount(final int topNCount) {
		this.topNCount = topNCount;
	}

	/**
	 * Copies the caller's list and wraps the copy read-only, so later changes to the caller's list
	 * do not reach this request and callers of getTopNKeys cannot modify it.
	 */
	public void setTopNKeys(final List<String> topNKeys) {
		ValidationUtils.checkNull(topNKeys);

		// defensive copy of the list
		this.topNKeys = Collections.unmodifiableList(new ArrayList<String>(topNKeys));
	}

	public List<String> getTopNKeys() {
		return topNKeys;
	}

	/**
	 * Rejects a negative time first, then refuses any change once the request is marked
	 * current-time, so any call to this method must come before setCurrentTimeRequest.
	 */
	public void setQueryTime(long queryTime) {
		if (queryTime < 0) {
			throw new IllegalArgumentException("start time cannot be negative: " + queryTime);
		}

		if (isCurrentTimeRequest) {
			throw new UnsupportedOperationException("Start time cannot be set after setCurrentTimeRequest() has been called.");
		}

		this.queryTime = queryTime;
	}

	/**
	 * Both branches return the stored time, so the value is decided by whichever setter wrote it
	 * last.
	 */
	public long getQueryTime() {

		if (isCurrentTimeRequest) {
			return queryTime;
		}
		return queryTime;
	}

	/**
	 * Sets the flag, which no shown code clears, and overwrites queryTime with the given value
	 * without the negative check that setQueryTime applies.
	 */
	public void setCurrentTimeRequest(long currentTime) {
		isCurrentTimeRequest = true;
		queryTime = currentTime;
	}

	public boolean isCurrentTimeRequest() {
		return isCurrentTimeRequest;
	}
}
