/*
 * Wraps a device serial as a group member identifier; the serial is the key returned by getKey and
 * the only input to equality and hash.
 */
package com.melritix.lanet.commons.core.topology.groups;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Identifies a group member that is a device; the key is its {@link DeviceSerial}.
 */
@Immutable
public class DeviceSerialMemberIdentifier implements GroupMemberIdentifier {

    private final DeviceSerial deviceSerial;

    public DeviceSerialMemberIdentifier(DeviceSerial deviceSerial) {
        ValidationUtils.checkNull(deviceSerial);
        this.deviceSerial = deviceSerial;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <E> E getKey() {
        // The cast to E is erased, so requesting a type other than DeviceSerial fails with a
        // ClassCastException at the caller's assignment.
        return (E) deviceSerial;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(deviceSerial);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Another identifier class holding the same serial is never equal to this one.
        if (getClass() != obj.getClass()) {
            return false;
        }
        return Objects.equals(this.deviceSerial, ((DeviceSerialMemberIdentifier) obj).deviceSerial);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[deviceSerial=" + deviceSerial + "]";
    }
}
