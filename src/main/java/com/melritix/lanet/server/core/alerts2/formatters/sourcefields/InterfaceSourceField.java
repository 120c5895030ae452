/*
 * Represents a network interface as an alert source field, with the interface name as the display
 * value under the "Interface" label. JsonRawValue pairs that name with the owning device's serial
 * string for JSON output. Unlike DeviceSourceField, this class does not keep the DeviceSerial
 * object itself.
 */
package com.melritix.lanet.server.core.alerts2.formatters.sourcefields;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;

public class InterfaceSourceField extends AbstractAlertDisplaySourceField
{
    public class JsonRawValue
    {
        @JsonProperty
        private final String deviceSerial;

        @JsonProperty
        private final String interfaceName;

        JsonRawValue(DeviceSerial deviceSerial, String interfaceName)
        {
            ValidationUtils.checkNull(deviceSerial);
            ValidationUtils.checkNull(interfaceName);

            this.deviceSerial = deviceSerial.getSerialString();
            this.interfaceName = interfaceName;
        }

        public String getDeviceSerial()
        {
            return deviceSerial;
        }

        public String getInterfaceName()
        {
            return interfaceName;
        }
    }

    private final JsonRawValue rawValue;

    public InterfaceSourceField(DeviceSerial deviceSerial, String interfaceName)
    {
        super(AlertDisplaySourceFieldType.INTERFACE, interfaceName);
        // The interface name feeds both values: the display value, which goes through the base
        // class's string check, and the raw value.
        rawValue = new JsonRawValue(deviceSerial, interfaceName);
    }

    @Override
    public Object getRawValue()
    {
        return rawValue;
    }
}
