/*
 * Abstract base for report requests on a device. It holds a display filter, the device parameters,
 * and a start and end time, all set once in the constructor and never changed. Subclasses add
 * report-specific fields and reuse getDeviceSerial, which reads the serial through the parameters
 * object.
 */
package com.melritix.lanet.remote.netflow.request.report;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.netflow.command.NFCommands;
import com.melritix.lanet.commons.remote.netflow.request.DeviceInfoRequestParameters;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilter;
import com.melritix.lanet.remote.netflow.request.NFRequest;
import com.melritix.lanet.remote.netflow.request.device.NFDeviceRequest;

public abstract class NFReportGrabRequest extends NFRequest implements NFDeviceRequest {
	private final NFDisplayFilter displayFilter;
	private final DeviceInfoRequestParameters deviceInfoRequestParameters;
	private final long startTime;
	private final long endTime;

	/**
	 * The filter and parameters pass through ValidationUtils.checkNull, and both times pass
	 * through checkNegative, before any field is set. No check relates startTime to endTime, so an
	 * end before the start is stored as given.
	 */
	public NFReportGrabRequest(final Object source, NFCommands type, final NFDisplayFilter displayFilter,
			final DeviceInfoRequestParameters deviceInfoRequestParameters, final long startTime, final long endTime) {
		super(source, type);

		ValidationUtils.checkNull(displayFilter);
		ValidationUtils.checkNull(deviceInfoRequestParameters);
		ValidationUtils.checkNegative(startTime);
		ValidationUtils.checkNegative(endTime);

		this.displayFilter = displayFilter;
		this.deviceInfoRequestParameters = deviceInfoRequestParameters;
		this.startTime = startTime;
		this.endTime = endTime;
	}

	@Override
	public DeviceSerial getDeviceSerial() {
		return deviceInfoRequestParameters.getDeviceSerial();
	}

	public DeviceInfoRequestParameters getDeviceInfoRequestParameters() {
		return deviceInfoRequestParameters;
	}

	public NFDisplayFilter getDisplayFilter() {
		return displayFilter;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getEndTime() {
		return endTime;
	}
}
