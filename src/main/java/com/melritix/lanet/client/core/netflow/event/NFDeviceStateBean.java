/*
 * Immutable snapshot of a device serial plus two optional settings, a paused flag and a query time
 * range. Each optional part has a has-method that reports whether it was supplied. Callers consult
 * that method before the matching getter.
 */
package com.melritix.lanet.client.core.netflow.event;

import com.melritix.commons.lang.LongRange;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;

import net.jcip.annotations.Immutable;

@Immutable
public class NFDeviceStateBean {

	private final DeviceSerial deviceSerial;

	/**
	 * Boxed so that null can mean the flag was not supplied, which hasPaused reports.
	 */
	private final Boolean paused;

	private final LongRange queryTimeRange;

	public NFDeviceStateBean(final DeviceSerial deviceSerial, final Boolean isPaused, final LongRange queryTimeRange) {
		ValidationUtils.checkNull(deviceSerial);
		this.deviceSerial = deviceSerial;
		this.paused = isPaused;
		this.queryTimeRange = queryTimeRange;
	}

	public DeviceSerial getDeviceSerial() {
		return this.deviceSerial;
	}

	public boolean hasPaused() {
		return this.paused != null;
	}

	/**
	 * Unboxes the Boolean, so calling this while hasPaused() is false throws NullPointerException.
	 */
	public boolean isPaused() {
		return this.paused;
	}

	public boolean hasQueryTimeRange() {
		return this.queryTimeRange != null;
	}

	public LongRange getQueryTimeRange() {
		return this.queryTimeRange;
	}
}
