/*
 * Converts a query string to a DeviceSerial and back through getSerialString, passing null through
 * unchanged in both directions.
 */
package com.melritix.lanet.server.rest.parameters;

import com.melritix.lanet.common.domain.device.DeviceSerial;

public class DeviceSerialParameter extends QueryParameter<String, DeviceSerial> {

	public DeviceSerialParameter(String deviceSerialString, DeviceSerial defaultDeviceSerial) {
        super(deviceSerialString, defaultDeviceSerial);
	}

    @Override
    protected String convertToInputType(DeviceSerial validatedParameter) {
        return validatedParameter == null ? null : validatedParameter.getSerialString();
    }

    @Override
    protected DeviceSerial convertToOutputType(String inputParameter) {
        // Any non-null string, even an empty one, becomes a DeviceSerial; only null gives null,
        // which isValid then rejects.
        return inputParameter == null ? null : new DeviceSerial(inputParameter);
    }

    @Override
    protected boolean isValid(DeviceSerial validatedParameter) {
        return !(validatedParameter == null);
    }

    @Override
    public String getDisplayValue() {
        // Always null, so this parameter never contributes a display label.
        return null;
    }
}
