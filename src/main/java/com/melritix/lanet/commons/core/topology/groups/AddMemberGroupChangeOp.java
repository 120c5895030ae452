/*
 * Records an operation that adds one device, identified by its serial, to one group. The type is
 * fixed to ADD_MEMBER through the superclass, and both values pass a null check. Equality and
 * hashing use only the group id and the serial, so two ops adding the same device to the same
 * group are interchangeable as map keys or set members.
 */
package com.melritix.lanet.commons.core.topology.groups;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public class AddMemberGroupChangeOp extends GroupChangeOp {
    private final GroupIdentifier groupId;
    private final DeviceSerial deviceSerial;

    public AddMemberGroupChangeOp(GroupIdentifier groupId, DeviceSerial deviceSerial) {
        super(GroupChangeOp.Type.ADD_MEMBER);

        ValidationUtils.checkNull(groupId);
        ValidationUtils.checkNull(deviceSerial);

        this.groupId = groupId;
        this.deviceSerial = deviceSerial;
    }

    public GroupIdentifier getGroupId() {
        return groupId;
    }

    public DeviceSerial getDeviceSerial() {
        return deviceSerial;
    }

    @Override
    public int hashCode() {
        // Seed 5 and multiplier 89 fold the two fields in order, so the same group and serial
        // always give the same hash.
        int hash = 5;
        hash = 89 * hash + Objects.hashCode(this.groupId);
        hash = 89 * hash + Objects.hashCode(this.deviceSerial);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Requires the exact same class rather than instanceof, so a subclass instance never
        // equals an instance of this class.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final AddMemberGroupChangeOp other = (AddMemberGroupChangeOp) obj;
        if (!Objects.equals(this.groupId, other.groupId)) {
            return false;
        }
        if (!Objects.equals(this.deviceSerial, other.deviceSerial)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[type=" + getType() + ", groupId=" + getGroupId() + ", deviceSerial=" + getDeviceSerial() + "]";
    }
}
