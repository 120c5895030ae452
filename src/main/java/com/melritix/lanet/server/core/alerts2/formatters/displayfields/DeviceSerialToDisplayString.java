/*
 * Shows a device's configured name and falls back to its serial string when
 * AlertDisplayUtils.getDeviceName returns null.
 */
package com.melritix.lanet.server.core.alerts2.formatters.displayfields;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.server.core.alerts2.formatters.AlertDisplayUtils;

/**
 * Used to get a user defined device name or serial string from the device serial
 */
public class DeviceSerialToDisplayString implements ToDisplayString {
    private final SdfConfigManager sdfConfigManager;

    /**
     * It needs a config manager argument, so it must be registered through the mapper's Builder
     * rather than named in CustomDisplayField.
     */
    public DeviceSerialToDisplayString(SdfConfigManager sdfConfigManager) {
        ValidationUtils.checkNull(sdfConfigManager);
        this.sdfConfigManager = sdfConfigManager;
    }

    @Override
    public String toDisplayString(Object value) {
        ValidationUtils.checkNull(value);

        // The class must equal DeviceSerial exactly; a subclass is rejected with
        // IllegalArgumentException.
        if (!value.getClass().equals(DeviceSerial.class)) {
            throw new IllegalArgumentException("Unexpected type " + value.getClass());
        }

        DeviceSerial deviceSerial = (DeviceSerial) value;
        String deviceName = AlertDisplayUtils.getDeviceName(sdfConfigManager, deviceSerial);
        return deviceName != null ? deviceName : deviceSerial.getSerialString();
    }
}
