/*
 * Carries the inputs for a historical entry-count query on a NetFlow view: a view id, device
 * request parameters, a date with start and end times, and an optional list of devices for a
 * system query. Both constructors end in the full one, which copies the device list, while the
 * device serial is read through the request parameters.
 */
package com.melritix.lanet.remote.netflow.request.device;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.netflow.NFViewId;
import com.melritix.lanet.commons.core.netflow.command.NFCommands;
import com.melritix.lanet.commons.remote.netflow.request.DeviceInfoRequestParameters;
import com.melritix.lanet.remote.netflow.request.NFRequest;

import java.util.ArrayList;
import java.util.List;

public class NFDeviceHistoricalEntryCountRequest extends NFRequest implements NFDeviceRequest
{
	private final NFViewId viewId;
	private final DeviceInfoRequestParameters deviceInfoRequestParameters;	
	/**
	 * Never null: it starts empty and is filled once by the constructor.
	 */
	private final List<HistoricalDeviceInfo2> devicesForSystemQuery = new ArrayList<HistoricalDeviceInfo2>();
	private final long date;
	private final long startTime;
	private final long endTime;
	
	public NFDeviceHistoricalEntryCountRequest(final Object source, final NFCommands type, 
			final NFViewId viewId, final DeviceInfoRequestParameters deviceInfoRequestParameters,
			final long date, final long startTime, final long endTime) {
		
		// Passes a fresh empty list, so getDevicesForSystemQuery returns an empty list rather than
		// null.
		this(source, type, viewId, deviceInfoRequestParameters, date, startTime, endTime, 
				new ArrayList<HistoricalDeviceInfo2>());
		
		
	}
	
	
	public NFDeviceHistoricalEntryCountRequest(final Object source, final NFCommands type, 
			final NFViewId viewId, final DeviceInfoRequestParameters deviceInfoRequestParameters,
			final long date, final long startTime, final long endTime,
			final List<HistoricalDeviceInfo2> devicesForSystemQuery) {
		super(source, type);
		this.viewId = viewId;
		this.deviceInfoRequestParameters = deviceInfoRequestParameters;
		this.date = date;
		this.startTime = startTime;
		this.endTime = endTime;
		// Copies the caller's elements, so later changes to the caller's list do not reach this
		// request; a null list throws NullPointerException here.
		this.devicesForSystemQuery.addAll(devicesForSystemQuery);
	}

	public NFViewId getViewId() {
		return viewId;
	}


	@Override
	public DeviceSerial getDeviceSerial() {
		// The constructor accepts a null deviceInfoRequestParameters, in which case this call
		// throws NullPointerException.
		return deviceInfoRequestParameters.getDeviceSerial();
	}


	public DeviceInfoRequestParameters getDeviceInfoRequestParameters() {
		return deviceInfoRequestParameters;
	}

	public List<HistoricalDeviceInfo2> getDevicesForSystemQuery() {
		// Returns the request's own list, not a copy.
		return devicesForSystemQuery;
	}

	public long getDate() {
		return date;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	
}
