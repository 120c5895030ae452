/*
 * Describes, as an immutable change op of type DELETE_DEVICE, that a device was deleted; only its
 * serial is carried, and it alone decides equality and hash.
 */
package com.melritix.lanet.commons.core.topology.groups;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A device was deleted, so it leaves whatever group holds it; the type is always DELETE_DEVICE.
 */
@Immutable
public class DeleteDeviceGroupChangeOp extends GroupChangeOp {
    private final DeviceSerial deviceSerial;

    public DeleteDeviceGroupChangeOp(DeviceSerial deviceSerial) {
        super(GroupChangeOp.Type.DELETE_DEVICE);

        // Runs after super(...), since Java requires that call first, so the type is already set
        // when the serial is checked.
        ValidationUtils.checkNull(deviceSerial);

        this.deviceSerial = deviceSerial;
    }

    public DeviceSerial getDeviceSerial() {
        return deviceSerial;
    }

    @Override
    public int hashCode() {
        int hash = 5;
        // Seed 5 times 59 gives 295 plus the serial's hash, e.g. 295 when it hashes to 0.
        hash = 59 * hash + Objects.hashCode(this.deviceSerial);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final DeleteDeviceGroupChangeOp other = (DeleteDeviceGroupChangeOp) obj;
        return Objects.equals(this.deviceSerial, other.deviceSerial);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[type=" + getType() + ", deviceSerial=" + getDeviceSerial() + "]";
    }
}
