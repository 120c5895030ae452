/*
 * Gives a short view of a device found while discovery is running: its serial string as resultId
 * and its wrapped device info, both read from the device model's info model.
 */
package com.melritix.lanet.server.rest.responses.deviceDiscovery;

import com.melritix.lanet.commons.core.discovery.model.DeviceModel;
import com.melritix.lanet.server.rest.resources.DeviceInfoJsonWrapper;

public class InProgressDiscoveredDeviceResponse {

    private final String resultId;
    private final DeviceInfoJsonWrapper deviceInfo;

    public InProgressDiscoveredDeviceResponse(DeviceModel deviceModel) {
        this.resultId = deviceModel.getDeviceInfoModel().getSerial().getSerialString();
        this.deviceInfo = new DeviceInfoJsonWrapper(deviceModel.getDeviceInfoModel().getDeviceInfo());
    }

    public String getResultId() {
        return resultId;
    }

    public DeviceInfoJsonWrapper getDeviceInfo() {
        return deviceInfo;
    }

}
