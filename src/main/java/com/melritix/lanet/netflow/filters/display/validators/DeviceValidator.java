package com.melritix.lanet.netflow.filters.display.validators;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.netflow.filters.display.NFValueObject;

/**
 * Validator for device serial values within the NFStore Filter framework.
 */
public class DeviceValidator extends AbstractDeviceExactMatchValidator<NFValueObject> {
    /**
     * This validator has no matchNoData flag, unlike its siblings.
     */
    private final DeviceSerial deviceSerialFilterValue;

    /**
     * Constructs validator from the device serial filter value.
     * @param deviceSerialFilterValue The device serial filter value.
     */
    public DeviceValidator(DeviceSerial deviceSerialFilterValue) {
        // Stored as given with no null check, so a null serial becomes the match value.
        this.deviceSerialFilterValue = deviceSerialFilterValue;
    }

    @Override
    public DeviceSerial getDeviceSerialMatchValue() {
        return this.deviceSerialFilterValue;
    }

    @Override
    public DeviceSerial getDeviceSerialValue(NFValueObject valueObject) {
        return valueObject.getDeviceSerial();
    }
}
