/*
 * Looks up a device's system name by serial through the historical device info service, and turns
 * a missing record into a DeviceNotFoundException instead of returning null.
 */
package com.melritix.lanet.server.core.devicestore;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.ex.DeviceNotFoundException;
import com.melritix.lanet.commons.core.tech.reporting.DeviceSystemNameResolver;

/**
 * A {@link DeviceSystemNameResolver} that fetches device system name using the {@link HistoricalDeviceInfoService}
 */
public class ServerDeviceSystemNameResolver implements DeviceSystemNameResolver {

    private final HistoricalDeviceInfoService historicalDeviceInfoService;

    public ServerDeviceSystemNameResolver(HistoricalDeviceInfoService historicalDeviceInfoService) {
        // Rejects a null service at construction, so later lookups never hit a null reference.
        ValidationUtils.checkNull(historicalDeviceInfoService);

        this.historicalDeviceInfoService = historicalDeviceInfoService;
    }

    @Override
    public String getDeviceSystemName(DeviceSerial deviceSerial) throws DeviceNotFoundException {
        HistoricalDeviceInfo2 deviceInfo = this.historicalDeviceInfoService.getHistoricalDeviceInfo(deviceSerial);

        // A null record means no such device, but a record that is found still returns its system
        // name even when that name is null.
        if (deviceInfo != null) {
            return deviceInfo.getDeviceSystemName();
        } else {
            // The message is built from the serial's string form, so deviceSerial must not be null
            // on this path.
            throw new DeviceNotFoundException(deviceSerial.getSerialString() + " was not found");
        }
    }
}
