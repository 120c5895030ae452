/*
 * Accepts an item whose device serial equals the single match serial. An item with no serial is
 * accepted by default, because matchNoData returns true unless a subclass overrides it.
 */
package com.melritix.lanet.netflow.filters.display.validators;

import com.melritix.commons.validator.Validator;
import com.melritix.lanet.common.domain.device.DeviceSerial;

import net.jcip.annotations.Immutable;

@Immutable
public abstract class AbstractDeviceExactMatchValidator<V> implements Validator<V> {
    public abstract DeviceSerial getDeviceSerialMatchValue();

    public abstract DeviceSerial getDeviceSerialValue(V derivedObj);

    public boolean matchNoData() {
        return true;
    }

    @Override
    public boolean validate(V t) {
        // Unlike the range validators, the input itself is not null-checked here; it goes straight
        // to getDeviceSerialValue.
        DeviceSerial deviceSerial = getDeviceSerialValue(t);

        if (deviceSerial != null) {
            // Under the equals contract, a null match value makes this false.
            boolean validate = deviceSerial.equals(getDeviceSerialMatchValue());

            return validate;
        } else {
            return matchNoData();
        }
    }
}
