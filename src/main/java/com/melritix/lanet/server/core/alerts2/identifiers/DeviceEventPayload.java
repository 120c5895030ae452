/*
 * Event payload that also exposes the serial of its device.
 */
package com.melritix.lanet.server.core.alerts2.identifiers;

import com.melritix.lanet.common.domain.device.DeviceSerial;

public interface DeviceEventPayload extends EventPayload {

    DeviceSerial getDeviceSerial();

}
