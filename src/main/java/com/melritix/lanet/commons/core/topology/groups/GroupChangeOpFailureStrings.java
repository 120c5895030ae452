/*
 * Builds a human-readable message that explains why one group change operation failed. The single
 * public method first switches on the operation's type and downcasts to the matching operation
 * class. It then switches on the failure cause to pick a message template. Group names are
 * resolved through the group-name helper against the supplied change set, and device names through
 * the device-name helper via the configuration manager. Both helpers fall back to raw ids or
 * serials. Any pairing of type and cause without a template throws UnsupportedOperationException
 * instead of returning a generic message.
 */
package com.melritix.lanet.commons.core.topology.groups;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.domain.device.DeviceInfo;

public class GroupChangeOpFailureStrings {
    /**
     * Private so the class is only used through its static methods.
     */
    private GroupChangeOpFailureStrings() {
    }

    /**
     * Each case casts on the strength of getType(), so an operation whose type does not match its
     * concrete class raises ClassCastException. groupOpChanges is consulted only for causes that
     * need a group lookup. configManager may be null, in which case devices are named by their
     * serial string.
     */
    public static String getGroupChangeOpFailureString(GroupChangeOp groupChangeOp, GroupChangeOpFailureCause cause,
            GroupChangeOpChanges groupOpChanges, SdfConfigManager configManager) {
        switch (groupChangeOp.getType()) {
        case ADD_GROUP: {
            AddGroupChangeOp addGroupChangeOp = (AddGroupChangeOp) groupChangeOp;
            switch (cause) {
            case GROUP_ALREADY_ADDED:
                return "A group with ID \"" + addGroupChangeOp.getGroup().getId().getIdString() + "\" already exists"
                        + " and cannot be added.";
            case GROUP_WITH_SAME_NAME_ALREADY_EXISTS:
                return "A group named \"" + addGroupChangeOp.getGroup().getName() + "\" already exists and cannot be added.";
            default:
                // Any cause not listed for this operation type lands here, so a new cause for an
                // operation needs its own case or callers get this exception.
                throw new UnsupportedOperationException("Handler for " + cause.name() + " not currently implemented.");
            }
        }
        case REMOVE_GROUP: {
            RemoveGroupChangeOp removeGroupChangeOp = (RemoveGroupChangeOp) groupChangeOp;
            switch (cause) {
            case GROUP_DOES_NOT_EXIST:
                return "A group with ID \"" + removeGroupChangeOp.getGroupId().getIdString()
                        + "\" does not exist and cannot be removed";
            default:
                throw new UnsupportedOperationException("Handler for " + cause.name() + " not currently implemented.");
            }
        }
        case RENAME: {
            RenameGroupChangeOp renameGroupChangeOp = (RenameGroupChangeOp) groupChangeOp;
            switch (cause) {
            case GROUP_WITH_SAME_NAME_ALREADY_EXISTS:
                return "The group cannot be renamed to \"" + renameGroupChangeOp.getNewName()
                        + "\" because a group with that name already exists.";
            case GROUP_DOES_NOT_EXIST:
                return "A group with ID \"" + renameGroupChangeOp.getGroupId().getIdString() + "\" does not exist"
                        + " and cannot be renamed.";
            case EXISTING_GROUP_NAME_DOES_NOT_MATCH: {
                // Reports the name from the original groups map directly rather than through
                // getGroupName, so the group must be present in that map for this message to be
                // built.
                Group2 group = groupOpChanges.getOriginalGroupsMap().get(renameGroupChangeOp.getGroupId());
                return "The original group name does not match rename operation: expected \""
                        + renameGroupChangeOp.getOldName() + "\" but found \"" + group.getName() + "\".";
            }
            default:
                throw new UnsupportedOperationException("Handler for " + cause.name() + " not currently implemented.");
            }
        }
        case CHANGE_DESCRIPTION: {
            DescriptionGroupChangeOp descriptionGroupChangeOp = (DescriptionGroupChangeOp) groupChangeOp;
            switch (cause) {
            case GROUP_DOES_NOT_EXIST:
                return "A group with ID \"" + descriptionGroupChangeOp.getGroupId() + "\" does not exist and cannot "
                        + "have its description changed.";
            case EXISTING_GROUP_DESCRIPTION_DOES_NOT_MATCH: {
                // As with the rename mismatch, the original description is read straight from the
                // original groups map, so the group must be present there.
                Group2 group = groupOpChanges.getOriginalGroupsMap().get(descriptionGroupChangeOp.getGroupId());
                return "The original group description does not match change operation: expected \""
                        + descriptionGroupChangeOp.getOldDescription() + "\" but found \"" + group.getDescription() + "\".";
            }
            default:
                throw new UnsupportedOperationException("Handler for " + cause.name() + " not currently implemented.");
            }
        }
        case ADD_MEMBER: {
            AddMemberGroupChangeOp addMemberGroupChangeOp = (AddMemberGroupChangeOp) groupChangeOp;
            switch (cause) {
            case GROUP_DOES_NOT_EXIST: {
                // The group is missing, so only its raw ID is shown, while the device still gets
                // its configured system name when one is available.
                String deviceName = getDeviceName(addMemberGroupChangeOp.getDeviceSerial(), configManager);
                return "A group with ID \"" + addMemberGroupChangeOp.getGroupId().getIdString() + "\" does not exist "
                        + "so the device named \"" + deviceName + "\" cannot be added to it.";
            }
            case GROUP_ALREADY_CONTAINS_MEMBER: {
                String groupName = getGroupName(addMemberGroupChangeOp.getGroupId(), groupOpChanges);
                String deviceName = getDeviceName(addMemberGroupChangeOp.getDeviceSerial(), configManager);
                return "The device named \"" + deviceName + "\" cannot be added"
                        + " to group \"" + groupName + "\""
                        + " because the device is already a member of the group.";
            }
            case GROUP_MEMBER_IS_MEMBER_OF_OTHER_GROUP: {
                String groupName = getGroupName(addMemberGroupChangeOp.getGroupId(), groupOpChanges);
                String deviceName = getDeviceName(addMemberGroupChangeOp.getDeviceSerial(), configManager);
                // Finds the group that currently holds the device; if the map has no entry for the
                // serial, getGroupName receives null and yields "Unknown Group".
                GroupIdentifier existingGroupId = groupOpChanges.getMemberToGroupIdsMap().get(addMemberGroupChangeOp.
                        getDeviceSerial());
                String otherGroupName = getGroupName(existingGroupId, groupOpChanges);
                return "The device named \"" + deviceName + "\" cannot be added to group \"" + groupName + "\""
                        + " because it already belongs to group \"" + otherGroupName + "\".";
            }
            default:
                throw new UnsupportedOperationException("Handler for " + cause.name() + " not currently implemented.");
            }
        }
        case REMOVE_MEMBER: {
            RemoveMemberGroupChangeOp removeMemberGroupChangeOp = (RemoveMemberGroupChangeOp) groupChangeOp;
            switch (cause) {
            case GROUP_DOES_NOT_EXIST:
                return "A group with ID \"" + removeMemberGroupChangeOp.getGroupId().getIdString() + "\" does not "
                        + "exist and cannot have a member removed.";
            case GROUP_DOES_NOT_CONTAIN_MEMBER: {
                String groupName = getGroupName(removeMemberGroupChangeOp.getGroupId(), groupOpChanges);
                String deviceName = getDeviceName(removeMemberGroupChangeOp.getDeviceSerial(), configManager);
                return "The device named \"" + deviceName + "\" cannot be removed from group \"" + groupName + "\""
                        + " because the device is not a member of the group.";
            }
            default:
                throw new UnsupportedOperationException("Handler for " + cause.name() + " not currently implemented.");
            }
        }
        case REASSIGN_MEMBER: {
            ReassignMemberGroupChangeOp reassignMemberGroupChangeOp = (ReassignMemberGroupChangeOp) groupChangeOp;
            // Resolved once before the cause switch because every reassign message names the
            // device.
            String deviceName = getDeviceName(reassignMemberGroupChangeOp.getDeviceSerial(), configManager);
            switch (cause) {
            case FROM_GROUP_DOES_NOT_EXIST:
                // The identifier is concatenated directly rather than through getIdString, so the
                // text carries its toString form, GroupIdentifier[groupId=...].
                return "A group with ID \"" + reassignMemberGroupChangeOp.getFromGroupId() + "\" does not "
                        + "exist and cannot have the device named \"" + deviceName + "\" moved from it.";
            case TO_GROUP_DOES_NOT_EXIST:
                return "A group with ID \"" + reassignMemberGroupChangeOp.getToGroupId() + "\" does not "
                        + "exist and cannot have the device named \"" + deviceName + "\" moved to it.";
            case FROM_GROUP_MEMBER_DOES_NOT_EXIST: {
                String fromGroupName = getGroupName(reassignMemberGroupChangeOp.getFromGroupId(), groupOpChanges);
                return "The group named \"" + fromGroupName + "\" does not contain the device named"
                        + " \"" + deviceName + "\".";
            }
            case TO_GROUP_MEMBER_ALREADY_EXISTS: {
                String toGroupName = getGroupName(reassignMemberGroupChangeOp.getToGroupId(), groupOpChanges);
                return "The group named \"" + toGroupName + "\" already contains the device named"
                        + " \"" + deviceName + "\".";
            }
            default:
                throw new UnsupportedOperationException("Handler for " + cause.name() + " not currently implemented.");
            }
        }
        case DELETE_DEVICE: {
            DeleteDeviceGroupChangeOp deleteDeviceGroupChangeOp = (DeleteDeviceGroupChangeOp) groupChangeOp;
            switch (cause) {
            case GROUP_DOES_NOT_EXIST: {
                // A delete-device operation carries only the serial, so the group is found through
                // the member-to-group map; a missing entry is concatenated as the text null.
                GroupIdentifier groupId = groupOpChanges.getMemberToGroupIdsMap().get(
                        deleteDeviceGroupChangeOp.getDeviceSerial());
                return "A group with ID \"" + groupId + "\" does not exist and cannot have a member removed.";
            }
            case GROUP_DOES_NOT_CONTAIN_MEMBER: {
                GroupIdentifier groupId = groupOpChanges.getMemberToGroupIdsMap().get(
                        deleteDeviceGroupChangeOp.getDeviceSerial());
                String groupName = getGroupName(groupId, groupOpChanges);
                String deviceName = getDeviceName(deleteDeviceGroupChangeOp.getDeviceSerial(), configManager);
                return "The group named \"" + groupName + "\" does not contain the device named"
                        + " \"" + deviceName + "\".";
            }
            default:
                throw new UnsupportedOperationException("Handler for " + cause.name() + " not currently implemented.");
            }
        }
        // Operation types with no case here, such as a newly added type, end in this exception.
        default:
            throw new UnsupportedOperationException("Handler for " + groupChangeOp.getType().name()
                    + " not currently implemented.");
        }
    }

    /**
     * Returns "Unknown Group" for a null id. Otherwise it takes the name of the updated group,
     * then the name of the original group, and finally the raw UUID string. For example, an id
     * with no updated group but with an original one shows the original name.
     */
    private static String getGroupName(GroupIdentifier groupId, GroupChangeOpChanges groupOpChanges) {
        String toString = "Unknown Group";
        if (groupId != null) {
            Group2 group = groupOpChanges.getUpdatedGroup(groupId);
            if (group == null) {
                group = groupOpChanges.getOriginalGroup(groupId);
            }
            if (group != null) {
                toString = group.getName();
            } else {
                toString = groupId.getIdString();
            }
        }
        return toString;
    }

    /**
     * Prefers the device's system name from configuration. With a null manager, or no DeviceInfo
     * for the serial, it falls back to the serial string, so the serial itself must be non-null.
     */
    private static String getDeviceName(DeviceSerial deviceSerial, SdfConfigManager configManager) {
        if (configManager != null) {
            DeviceInfo deviceInfo = configManager.getDeviceInfo(deviceSerial);
            if (deviceInfo != null) {
                return deviceInfo.getSystemName();
            }
        }
        return deviceSerial.getSerialString();
    }

}
