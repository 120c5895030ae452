package com.melritix.lanet.commons.core.topology.groups;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A {@link GroupChangeOp} signifying that a member device should be moved from one group Id to another.
 */
@Immutable
public class ReassignMemberGroupChangeOp extends GroupChangeOp {

    private final GroupIdentifier fromGroupId;
    private final GroupIdentifier toGroupId;
    private final DeviceSerial deviceSerial;

    /**
     * Constructor.
     *
     * @param fromGroupId  The group Id to remove the device from
     * @param toGroupId  The group Id to add the device to
     * @param deviceSerial The device serial that is being reassigned
     */
    public ReassignMemberGroupChangeOp(GroupIdentifier fromGroupId, GroupIdentifier toGroupId, DeviceSerial deviceSerial) {
        // The type is fixed to REASSIGN_MEMBER. Java requires the super call first, so the type is
        // set before the arguments below are checked.
        super(GroupChangeOp.Type.REASSIGN_MEMBER);

        // All three values go through ValidationUtils.checkNull before any field is assigned.
        ValidationUtils.checkNull(fromGroupId);
        ValidationUtils.checkNull(toGroupId);
        ValidationUtils.checkNull(deviceSerial);

        this.fromGroupId = fromGroupId;
        this.toGroupId = toGroupId;
        this.deviceSerial = deviceSerial;
    }

    /**
     * @return The group Id to remove the device from
     */
    public GroupIdentifier getFromGroupId() {
        return fromGroupId;
    }

    /**
     * @return The group Id to add the device to
     */
    public GroupIdentifier getToGroupId() {
        return toGroupId;
    }

    /**
     * @return The device serial reassigned
     */
    public DeviceSerial getDeviceSerial() {
        return deviceSerial;
    }

    /**
     *
     * @return The hash code
     */
    @Override
    public int hashCode() {
        // Result is 34391 + 289·h(from) + 17·h(to) + h(serial), wrapping on int overflow. From and
        // to carry different weights, so a move A to B and a move B to A usually hash differently.
        int hash = 7;
        hash = 17 * hash + Objects.hashCode(this.fromGroupId);
        hash = 17 * hash + Objects.hashCode(this.toGroupId);
        hash = 17 * hash + Objects.hashCode(this.deviceSerial);
        return hash;
    }

    /**
     *
     * @param obj The object to compare
     * @return true if the two objects are the same, false otherwise
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        // Requires an exact class match, so a subclass instance never equals this one, even with
        // the same three values.
        if (getClass() != obj.getClass()) {
            return false;
        }

        final ReassignMemberGroupChangeOp other = (ReassignMemberGroupChangeOp)obj;
        // Direction matters: the from and to ids are compared position by position, so an op with
        // the ids swapped is not equal.
        if (!Objects.equals(this.fromGroupId, other.fromGroupId)) {
            return false;
        }

        if (!Objects.equals(this.toGroupId, other.toGroupId)) {
            return false;
        }

        if (!Objects.equals(this.deviceSerial, other.deviceSerial)) {
            return false;
        }

        return true;
    }

    /**
     *
     * @return The string representation of the object
     */
    @Override
    public String toString() {
        return getClass().getSimpleName() +
                "[type=" + getType() +
                ", fromGroupId=" + getFromGroupId() +
                ", toGroupId=" + getToGroupId() +
                ", deviceSerial=" + getDeviceSerial() +
                "]";
    }
}
