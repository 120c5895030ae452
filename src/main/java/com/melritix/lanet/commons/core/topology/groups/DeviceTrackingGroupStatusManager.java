/*
 * Keeps three concurrent maps in step: the last known status of each device, the single group each
 * device belongs to, and one DevicesStatusTracker per group that derives the group status from its
 * members' statuses. Device statuses are stored even for devices outside any group, so a device
 * that later joins a group brings its known status into that group's tracker. Membership changes
 * and status updates are routed to the affected trackers, and the mutating methods return only the
 * groups whose tracker reported a change, mapped to their new status.
 */
package com.melritix.lanet.commons.core.topology.groups;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.netflow.util.NFUtils;
import com.melritix.lanet.commons.domain.QosNodeStatus;

import java.awt.Color;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.jcip.annotations.ThreadSafe;

/**
 * Tracks the status of devices and of the groups they belong to.
 */
@ThreadSafe
public class DeviceTrackingGroupStatusManager implements GroupStatusService {
    /**
     * Latest status per device, kept whether or not the device is in a group; entries are dropped
     * only through deletedDevices in updateGroupMembers.
     */
    private final Map<DeviceSerial, QosNodeStatus> deviceStatusMap;
    /**
     * Each device maps to at most one group; adding a device to a second group overwrites its
     * earlier group here.
     */
    private final Map<DeviceSerial, GroupIdentifier> deviceToGroupIdMap;
    /**
     * One tracker per group, created by addGroup or on demand by updateGroupMembers, and dropped
     * by removeGroup.
     */
    private final Map<GroupIdentifier, DevicesStatusTracker> groupToDevicesStatusTrackerMap;

    public DeviceTrackingGroupStatusManager() {
        deviceStatusMap = new ConcurrentHashMap<>();
        deviceToGroupIdMap = new ConcurrentHashMap<>();
        groupToDevicesStatusTrackerMap = new ConcurrentHashMap<>();
    }

    /**
     * Applies removals, then additions, then deletions of stored device statuses, and finally
     * reads the status of every group whose tracker reported a change. Null arguments are skipped,
     * and when no tracker reports a change the result is an empty map.
     */
    public ImmutableMap<GroupIdentifier, QosNodeStatus> updateGroupMembers(ImmutableMap<GroupIdentifier, ImmutableSet<DeviceSerial>> addedMembersMap,
            ImmutableMap<GroupIdentifier, ImmutableSet<DeviceSerial>> removedMembersMap, ImmutableSet<DeviceSerial> deletedDevices) {
        Set<GroupIdentifier> updatedGroupIds = new LinkedHashSet<>();

        if (removedMembersMap != null) {
            for (Map.Entry<GroupIdentifier, ImmutableSet<DeviceSerial>> entry : removedMembersMap.entrySet()) {
                GroupIdentifier groupId = entry.getKey();
                ImmutableSet<DeviceSerial> removedDevices = entry.getValue();

                for (DeviceSerial removedDevice : removedDevices) {
                    // The two-argument remove deletes the mapping only if it still points to this
                    // group, so a device already reassigned to another group keeps that group.
                    deviceToGroupIdMap.remove(removedDevice, groupId);
                }

                DevicesStatusTracker statusTracker = groupToDevicesStatusTrackerMap.get(groupId);
                // A group counts as updated only when its tracker reports that removing these
                // devices changed something; a group with no tracker is skipped.
                if ((statusTracker != null) && statusTracker.removeDevicesStatus(removedDevices)) {
                    updatedGroupIds.add(groupId);
                }
            }
        }

        if (addedMembersMap != null) {
            for (Map.Entry<GroupIdentifier, ImmutableSet<DeviceSerial>> entry : addedMembersMap.entrySet()) {
                GroupIdentifier groupId = entry.getKey();
                ImmutableSet<DeviceSerial> addedDevices = entry.getValue();
                // This local map shadows the field of the same name. It collects only the known
                // statuses of the added devices, so a device never reported is mapped to the group
                // but not given to the tracker.
                Map<DeviceSerial, QosNodeStatus> deviceStatusMap = new LinkedHashMap<>();

                for (DeviceSerial addedDevice : addedDevices) {
                    deviceToGroupIdMap.put(addedDevice, groupId);

                    QosNodeStatus deviceStatus = this.deviceStatusMap.get(addedDevice);
                    if (deviceStatus != null) {
                        deviceStatusMap.put(addedDevice, deviceStatus);
                    }
                }

                // Creating the tracker on demand lets members be added to a group that was never
                // registered through addGroup.
                DevicesStatusTracker statusTracker = groupToDevicesStatusTrackerMap.computeIfAbsent(groupId, id -> new DevicesStatusTracker());
                if (statusTracker.addOrUpdateDevicesStatus(deviceStatusMap)) {
                    updatedGroupIds.add(groupId);
                }
            }
        }

        // Trackers are not touched here, so a deleted device leaves its group's status only if it
        // is also listed in removedMembersMap.
        if (deletedDevices != null) {
            for (DeviceSerial deletedDevice : deletedDevices) {
                this.deviceStatusMap.remove(deletedDevice);
            }
        }

        if (updatedGroupIds.isEmpty()) {
            return CollectionUtils.emptyImmutableMap();
        }

        ImmutableMapBuilder<GroupIdentifier, QosNodeStatus> groupStatusMapBuilder = new ImmutableMapBuilder<>(true);

        // Statuses are read after all changes, so a group that both lost and gained members
        // appears once, with its final status.
        for (GroupIdentifier updatedGroupId : updatedGroupIds) {
            DevicesStatusTracker statusTracker = groupToDevicesStatusTrackerMap.get(updatedGroupId);
            if (statusTracker != null) {
                groupStatusMapBuilder.put(updatedGroupId, statusTracker.getStatus());
            }
        }

        return groupStatusMapBuilder.freeze();
    }

    /**
     * Registers the group with a fresh tracker, replacing any tracker already held for that id,
     * maps each member to the group, seeds the tracker with the members' known statuses and
     * returns the resulting group status.
     */
    public QosNodeStatus addGroup(Group2 group) {
        ValidationUtils.checkNull(group);

        DevicesStatusTracker devicesStatusTracker = new DevicesStatusTracker();
        groupToDevicesStatusTrackerMap.put(group.getId(), devicesStatusTracker);

        Map<DeviceSerial, QosNodeStatus> deviceStatusMap = new LinkedHashMap<>();

        for (DeviceSerial groupMember : group.getMembers()) {
            deviceToGroupIdMap.put(groupMember, group.getId());

            QosNodeStatus deviceStatus = this.deviceStatusMap.get(groupMember);
            if (deviceStatus != null) {
                deviceStatusMap.put(groupMember, deviceStatus);
            }
        }

        devicesStatusTracker.addOrUpdateDevicesStatus(deviceStatusMap);

        return devicesStatusTracker.getStatus();
    }

    /**
     * Drops the group's tracker and only those member mappings that still point to this group; the
     * members' stored device statuses are kept.
     */
    public void removeGroup(Group2 group) {
        ValidationUtils.checkNull(group);

        for (DeviceSerial removedMember : group.getMembers()) {
            deviceToGroupIdMap.remove(removedMember, group.getId());
        }

        groupToDevicesStatusTrackerMap.remove(group.getId());
    }

    @Override
    public QosNodeStatus getGroupStatus(GroupIdentifier groupId) {
        ValidationUtils.checkNull(groupId);

        DevicesStatusTracker devicesStatusTracker = groupToDevicesStatusTrackerMap.get(groupId);
        if (devicesStatusTracker != null) {
            return devicesStatusTracker.getStatus();
        } else {
            NFUtils.LOGGER.warn("DevicesStatusTracker is missing for group " + groupId + ". Setting status to DOWN.");
            return QosNodeStatus.DOWN;
        }
    }

    @Override
    public ImmutableMap<GroupIdentifier, QosNodeStatus> getGroupStatusMap() {
        ImmutableMapBuilder<GroupIdentifier, QosNodeStatus> groupStatusMapBuilder = new ImmutableMapBuilder<>(true);

        for (Map.Entry<GroupIdentifier, DevicesStatusTracker> entry : groupToDevicesStatusTrackerMap.entrySet()) {
            GroupIdentifier groupId = entry.getKey();
            DevicesStatusTracker statusTracker = entry.getValue();
            groupStatusMapBuilder.put(groupId, statusTracker.getStatus());
        }

        return groupStatusMapBuilder.freeze();
    }

    @Override
    public Color getGroupStatusColor(GroupIdentifier groupId) {
        return GroupStatusHelper.getStatusColor(getGroupStatus(groupId));
    }

    /**
     * Stores the status first, so it is kept even for a device in no group, and then forwards it
     * to the tracker of the device's group. The returned map holds that group's new status only if
     * the tracker reports a change, and is empty otherwise.
     */
    public ImmutableMap<GroupIdentifier, QosNodeStatus> setDeviceStatus(DeviceSerial deviceSerial, QosNodeStatus status) {
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(status);

        ImmutableMapBuilder<GroupIdentifier, QosNodeStatus> groupStatusMapBuilder = new ImmutableMapBuilder<>(true);

        deviceStatusMap.put(deviceSerial, status);

        GroupIdentifier groupId = deviceToGroupIdMap.get(deviceSerial);
        if (groupId != null) {
            DevicesStatusTracker devicesStatusTracker = groupToDevicesStatusTrackerMap.get(groupId);
            if (devicesStatusTracker != null && devicesStatusTracker.addOrUpdateDeviceStatus(deviceSerial, status)) {
                groupStatusMapBuilder.put(groupId, devicesStatusTracker.getStatus());
            }
        }

        return groupStatusMapBuilder.freeze();
    }

    /**
     * Batch form of setDeviceStatus: all statuses are stored up front, then each device is routed
     * to its group's tracker. A group that reports changes for several devices is put into the
     * builder once for each such change.
     */
    public ImmutableMap<GroupIdentifier, QosNodeStatus> setDeviceStatuses(Map<DeviceSerial, QosNodeStatus> deviceStatusMap) {
        ValidationUtils.checkNull(deviceStatusMap);

        this.deviceStatusMap.putAll(deviceStatusMap);

        ImmutableMapBuilder<GroupIdentifier, QosNodeStatus> groupStatusMapBuilder = new ImmutableMapBuilder<>(true);

        if (!deviceStatusMap.isEmpty()) {
            for (Map.Entry<DeviceSerial, QosNodeStatus> entry : deviceStatusMap.entrySet()) {
                DeviceSerial deviceSerial = entry.getKey();
                GroupIdentifier groupId = deviceToGroupIdMap.get(deviceSerial);
                if (groupId != null) {
                    DevicesStatusTracker devicesStatusTracker = groupToDevicesStatusTrackerMap.get(groupId);
                    if (devicesStatusTracker != null) {
                        QosNodeStatus deviceStatus = entry.getValue();
                        if (devicesStatusTracker.addOrUpdateDeviceStatus(deviceSerial, deviceStatus)) {
                            groupStatusMapBuilder.put(groupId, devicesStatusTracker.getStatus());
                        }
                    } else {
                        // Unlike getGroupStatus, a missing tracker here only logs a warning and
                        // the device is skipped; its status is still stored by the putAll above.
                        NFUtils.LOGGER.warn("DevicesStatusTracker is missing for group " + groupId + ".");
                    }
                }
            }
        }

        return groupStatusMapBuilder.freeze();
    }
}
