package com.melritix.lanet.commons.core.qos;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.remote.dto.state.DeviceCpuMemDataDto;

/**
 * Contains data for Device CPU/Memory.
 */
public class QosCpuMemoryTimeseriesData implements QosQueryData {

    private DeviceSerial deviceSerial;

    private DeviceCpuMemDataDto data;

    /**
     * Indicates whether this data, if it identifies an error, was canceled.
     */
    private boolean isCanceled = false;

    /**
     * Neither argument is checked, so both getters may return null.
     */
    public QosCpuMemoryTimeseriesData(DeviceSerial deviceSerial, DeviceCpuMemDataDto data) {

        this.deviceSerial = deviceSerial;
        this.data = data;
    }

    @Override
    public DeviceSerial getDeviceSerial() {
        return deviceSerial;
    }

    public DeviceCpuMemDataDto getData() {
        return data;
    }

    /**
     * @return whether this data, if it identifies an error, was canceled.
     */
    public boolean isCanceled() {
        return isCanceled;
    }

    /**
     * Sets whether this data, if it identifies an error, was canceled.
     * <p>
     * @param isCanceled boolean indicating whether this error was
     *          canceled.
     */
    public void setCanceled(boolean isCanceled) {
        // The only state changed after construction, since deviceSerial and data have no setters.
        this.isCanceled = isCanceled;
    }
}
