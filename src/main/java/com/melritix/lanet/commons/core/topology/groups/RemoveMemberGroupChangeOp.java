package com.melritix.lanet.commons.core.topology.groups;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A {@link GroupChangeOp} signifying that a member device should be removed from this group.
 */
@Immutable
public class RemoveMemberGroupChangeOp extends GroupChangeOp {

    private final GroupIdentifier groupId;
    private final DeviceSerial deviceSerial;

    /**
     * Constructor.
     *
     * @param groupId  The group Id to remove the device from
     * @param deviceSerial The device serial to remove
     */
    public RemoveMemberGroupChangeOp(GroupIdentifier groupId, DeviceSerial deviceSerial) {
        // The type is fixed to REMOVE_MEMBER and is set before the arguments are checked, because
        // Java requires the super call first.
        super(GroupChangeOp.Type.REMOVE_MEMBER);

        ValidationUtils.checkNull(groupId);
        ValidationUtils.checkNull(deviceSerial);

        this.groupId = groupId;
        this.deviceSerial = deviceSerial;
    }

    /**
     * @return The group Id to remove the device from
     */
    public GroupIdentifier getGroupId() {
        return groupId;
    }

    /**
     * @return The device serial to remove in the group.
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
        // Result is 15987 + 73·h(groupId) + h(serial), wrapping on int overflow. It uses the same
        // two fields that equals compares.
        int hash = 3;
        hash = 73 * hash + Objects.hashCode(this.groupId);
        hash = 73 * hash + Objects.hashCode(this.deviceSerial);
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

        // Requires an exact class match, so a subclass with the same group and serial is never
        // equal.
        if (getClass() != obj.getClass()) {
            return false;
        }

        final RemoveMemberGroupChangeOp other = (RemoveMemberGroupChangeOp)obj;
        if (!Objects.equals(this.groupId, other.groupId)) {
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
                ", groupId=" + getGroupId() +
                ", deviceSerial=" + getDeviceSerial() +
                "]";
    }
}
