/*
 * Key for one direction of one interface on a device, made of serial, ifIndex and direction.
 * Serial and direction are checked for null at construction, which lets equals call
 * deviceSerial.equals without its own check; the class is final and its fields fixed.
 */
package com.melritix.lanet.commons.domain.device;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class IfIndexDirectionId implements Serializable {

    private final DeviceSerial deviceSerial;
    private final int ifIndex;
    private final InterfaceDirection ifDirection;

    public IfIndexDirectionId(DeviceSerial deviceSerial, int ifIndex, InterfaceDirection ifDirection) {
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(ifDirection);
        this.deviceSerial = deviceSerial;
        this.ifIndex = ifIndex;
        this.ifDirection = ifDirection;
    }

    public DeviceSerial getDeviceSerial() {
        return deviceSerial;
    }

    public int getIfIndex() {
        return ifIndex;
    }

    public InterfaceDirection getIfDirection() {
        return ifDirection;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        IfIndexDirectionId that = (IfIndexDirectionId) o;
        // The cheap int comparison runs first; the direction is compared by identity.
        return ifIndex == that.ifIndex && deviceSerial.equals(that.deviceSerial) && ifDirection == that.ifDirection;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal keys share a hash.
        return Objects.hash(deviceSerial, ifIndex, ifDirection);
    }
}
