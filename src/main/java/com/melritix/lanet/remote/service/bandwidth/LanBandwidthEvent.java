/*
 * Serializable event that pairs one device's serial with that device's LAN bandwidth records and
 * is delivered to LanBandwidthListener; both parts are fixed at construction and read through the
 * getters.
 */
package com.melritix.lanet.remote.service.bandwidth;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.remote.dto.DeviceLanBandwidthDto;

import java.io.Serializable;
import java.util.List;

public class LanBandwidthEvent implements Serializable {
    private final DeviceSerial deviceSerial;
    private final ImmutableList<DeviceLanBandwidthDto> deviceLanBandwidthDtos;

    /**
     * Both arguments go through ValidationUtils.checkNull before the list is converted with
     * CollectionUtils.toImmutableList, so the getter hands out that ImmutableList rather than the
     * caller's list.
     */
    public LanBandwidthEvent(DeviceSerial deviceSerial, List<DeviceLanBandwidthDto> deviceLanBandwidthDtos) {
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(deviceLanBandwidthDtos);

        this.deviceSerial = deviceSerial;
        this.deviceLanBandwidthDtos = CollectionUtils.toImmutableList(deviceLanBandwidthDtos);
    }

    public DeviceSerial getDeviceSerial() {
        return deviceSerial;
    }

    public List<DeviceLanBandwidthDto> getDeviceLanBandwidthDtos() {
        return deviceLanBandwidthDtos;
    }

    @Override
    public String toString() {
        // Renders the serial through getSerialString and the records through the list's own
        // toString.
        return getClass().getSimpleName() +
                "[deviceSerial=" + getDeviceSerial().getSerialString() +
                "deviceLanBandwidthDtos=" + getDeviceLanBandwidthDtos() +
                "]";
    }
}
