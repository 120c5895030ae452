/*
 * Lets a request report the serial of the device it targets.
 */
package com.melritix.lanet.remote.netflow.request.device;

import com.melritix.lanet.common.domain.device.DeviceSerial;

public interface NFDeviceRequest {
	public DeviceSerial getDeviceSerial();
}
