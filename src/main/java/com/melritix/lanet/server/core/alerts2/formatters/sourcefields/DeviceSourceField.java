/*
 * Represents a device as an alert source field, with the device name as the display value under
 * the "Device" label. The DeviceSerial object is kept for Java callers, while an inner
 * JsonRawValue holds the serial as a string plus the name for JSON output.
 */
package com.melritix.lanet.server.core.alerts2.formatters.sourcefields;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;

public class DeviceSourceField extends AbstractAlertDisplaySourceField
{
    private final JsonRawValue rawValue;
    private final DeviceSerial deviceSerial;

    public DeviceSourceField(DeviceSerial deviceSerial, String deviceName)
    {
        super(AlertDisplaySourceFieldType.DEVICE, deviceName);
        // This runs after the superclass constructor, so the name has already passed the base
        // class's string check before the raw value's null checks run.
        rawValue = new JsonRawValue(deviceSerial, deviceName);
        this.deviceSerial = deviceSerial;
    }

    @Override
    public Object getRawValue()
    {
        return rawValue;
    }

    public DeviceSerial getDeviceSerial()
    {
        return deviceSerial;
    }

    public class JsonRawValue
    {
        @JsonProperty
        private final String deviceSerial;
        @JsonProperty
        private final String deviceName;

        JsonRawValue(DeviceSerial deviceSerial, String deviceName)
        {
            ValidationUtils.checkNull(deviceSerial);
            ValidationUtils.checkNull(deviceName);

            this.deviceSerial = deviceSerial.getSerialString();
            this.deviceName = deviceName;
        }

        public String getDeviceSerial()
        {
            return deviceSerial;
        }

        public String getDeviceName()
        {
            return deviceName;
        }
    }
}
