/*
 * Key for the status of one device, wrapping its non-null serial; two keys are equal exactly when
 * their serials are, and they hash alike.
 */
package com.melritix.lanet.common.core.status.entities;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;

import net.jcip.annotations.Immutable;

/**
 * Identifies a device whose status is tracked, by the device's serial.
 */
@Immutable
public final class DeviceStatusEntityId implements StatusEntityId<DeviceSerial> {

    private static final long serialVersionUID = 1L;

    private final DeviceSerial deviceSerial;

    public DeviceStatusEntityId(DeviceSerial deviceSerial) {
        // Rejecting null here means equals, hashCode and toString never meet a null serial.
        ValidationUtils.checkNull(deviceSerial);
        this.deviceSerial = deviceSerial;
    }

    @Override
    public DeviceSerial getIdentifier() {
        return deviceSerial;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DeviceStatusEntityId)) {
            return false;
        }
        // Only the serial counts, so two ids built from equal serials are the same key.
        return deviceSerial.equals(((DeviceStatusEntityId) o).deviceSerial);
    }

    @Override
    public int hashCode() {
        return deviceSerial.hashCode();
    }

    @Override
    public String toString() {
        // A serial printing as X gives "DeviceStatusEntityId{X}".
        return "DeviceStatusEntityId{" + deviceSerial + "}";
    }
}
