/*
 * Event pairing a device serial with that device's test data. Both constructor arguments go
 * through ValidationUtils.checkNull, and with no setters the event keeps the same two references
 * after construction.
 */
package com.melritix.lanet.commons.remote.dto.ipsla;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.remote.dto.DataEvent;

public class IpslaDeviceDataEvent implements DataEvent {

    private final DeviceSerial serial;
    private IpslaDeviceDto deviceDto;

    public IpslaDeviceDataEvent(DeviceSerial serial, IpslaDeviceDto deviceDto) {
        ValidationUtils.checkNull(serial);
        ValidationUtils.checkNull(deviceDto);
        this.serial = serial;
        this.deviceDto = deviceDto;
    }

    public DeviceSerial getSerial() {
        return serial;
    }

    public IpslaDeviceDto getDeviceDto() {
        return deviceDto;
    }
}
