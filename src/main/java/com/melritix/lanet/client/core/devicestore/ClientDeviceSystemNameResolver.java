/*
 * Resolves a device's system name from its recorded historical device info, and throws
 * DeviceNotFoundException when the service has no record for that serial.
 */
package com.melritix.lanet.client.core.devicestore;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.ex.DeviceNotFoundException;
import com.melritix.lanet.commons.core.tech.reporting.DeviceSystemNameResolver;

public class ClientDeviceSystemNameResolver implements DeviceSystemNameResolver {
    private final HistoricalDeviceInfoService historicalDeviceInfoService;

    public ClientDeviceSystemNameResolver(HistoricalDeviceInfoService historicalDeviceInfoService) {
        ValidationUtils.checkNull(historicalDeviceInfoService);
        this.historicalDeviceInfoService = historicalDeviceInfoService;
    }

    @Override
    public String getDeviceSystemName(DeviceSerial deviceSerial) throws DeviceNotFoundException {
        // Checks for a record before fetching it, so a missing device gives
        // DeviceNotFoundException with the serial string in its message; a serial ABC123, for
        // example, gives "ABC123 was not found".
        if (this.historicalDeviceInfoService.hasHistoricalDeviceInfo(deviceSerial)) {
            return this.historicalDeviceInfoService.getHistoricalDeviceInfo(deviceSerial).getDeviceSystemName();
        }
        throw new DeviceNotFoundException(deviceSerial.getSerialString() + " was not found");
    }
}
