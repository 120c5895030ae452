/*
 * Builds the sorted set of selected interface names for a device. It reads the live device
 * settings when the SdfConfigManager knows the device serial, and otherwise falls back to the
 * historical selection.
 */
package com.melritix.lanet.reporting.ui;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;

import java.util.Collection;
import java.util.TreeSet;

public class ClientReportUtils {

    public static TreeSet<String> getInterfaceNames(final ClientServices applicationServices,
                                                    final HistoricalDeviceInfo2 deviceInfo) {
        ValidationUtils.checkNull(applicationServices);
        ValidationUtils.checkNull(deviceInfo);

        Collection<String> interfaces;
        // Devices unknown to the SdfConfigManager fall back to the historical interface names
        if (applicationServices.getSdfConfigManager().getDeviceInfo(deviceInfo.getDeviceSerial()) == null) {
            interfaces = applicationServices.getHistoricalDeviceInfoService().getHistoricalSelectedInterfaceNames(deviceInfo.getDeviceSerial());
        } else {
            interfaces = applicationServices.getSdfConfigManager().getDeviceSettings(deviceInfo.getDeviceSerial()).getSelectedInterfaceNames();
        }

        // The TreeSet sorts names in natural order and drops duplicates, so ["eth1", "eth0",
        // "eth1"] becomes [eth0, eth1].
        return new TreeSet<>(interfaces);
    }
}
