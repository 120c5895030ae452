/*
 * Derives one status for a device group from the statuses of its member devices, and maps a status
 * to a display color. Each device's status is kept in deviceStatusMap, and the device's serial is
 * also kept in that status's set in statusTypeMap. Every add, update or remove keeps the two maps
 * in step under STATUS_LOCK and raises the updateStatus flag. Writes do not recompute the group
 * status: getGroupStatus and getStatusColor recompute it lazily, taking the first non-empty status
 * set in GROUP_STATUS_PRECEDENCE order, or DOWN when no device is tracked.
 */
package com.melritix.lanet.commons.core.topology.groups;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.domain.QosNodeStatus;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Helper class for tracking the status of a group from the statuses of its devices
 */
@ThreadSafe
public class GroupStatusHelper {

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * The order in which group status's are considered.
     * If an earlier status is determined for the group, that status will be assigned and processing stops.
     */
    public static final List<QosNodeStatus> GROUP_STATUS_PRECEDENCE = Collections
            .unmodifiableList(Arrays.asList(QosNodeStatus.CRITICAL,
                    QosNodeStatus.CONGESTED,
                    QosNodeStatus.NORMAL,
                    QosNodeStatus.INACTIVE,
                    QosNodeStatus.LOADING,
                    QosNodeStatus.DOWN));
    // ## GROUP STATUS COLORS
    private static final Color GROUP_CRITICAL_COLOR = new Color(0xd2, 0x40, 0x2c);
    private static final Color GROUP_CONGESTED_COLOR = new Color(0xda, 0x96, 0x05);
    private static final Color GROUP_NORMAL_COLOR = new Color(0x48, 0xaa, 0x38);
    private static final Color GROUP_POLLING_OFF_COLOR = new Color(0x28, 0x88, 0xae);
    private static final Color GROUP_DOWN_COLOR = new Color(0xf2, 0xf2, 0xf2);
    /**
     * Guards both maps so a device is never seen in deviceStatusMap under one status while its
     * serial sits in another status's set.
     */
    private final Object STATUS_LOCK = new Object();
    @GuardedBy("STATUS_LOCK")
    private final Map<DeviceSerial, QosNodeStatus> deviceStatusMap = new HashMap<>();
    @GuardedBy("STATUS_LOCK")
    private final Map<QosNodeStatus, Set<DeviceSerial>> statusTypeMap;
    private final GroupIdentifier groupId;
    /**
     * Set by every real change and cleared by updateGroupStatus; volatile so getGroupStatus can
     * test it without taking the lock.
     */
    private volatile boolean updateStatus = false;
    /**
     * Volatile so readers see the last computed status without locking; DOWN is also the result
     * for a group with no devices.
     */
    private volatile QosNodeStatus groupStatus = QosNodeStatus.DOWN;

    public GroupStatusHelper(GroupIdentifier groupId) {
        ValidationUtils.checkNull(groupId);
        this.groupId = groupId;

        // A LinkedHashMap keeps iteration in GROUP_STATUS_PRECEDENCE order, which
        // updateGroupStatus depends on; only statuses in that list get a set here.
        statusTypeMap = new LinkedHashMap<>(QosNodeStatus.values().length);
        for (QosNodeStatus status : GROUP_STATUS_PRECEDENCE) {
            statusTypeMap.put(status, new HashSet<>());
        }
    }

    /**
     * Seeds the helper from a map of device statuses and computes the group status at once, so the
     * first getGroupStatus does no work. The map is copied before it is walked, and the
     * unsynchronized add is used while the object is still being built.
     */
    public GroupStatusHelper(GroupIdentifier groupId, Map<DeviceSerial, QosNodeStatus> deviceStatusMap) {
        this(groupId); //order matters. this needs to be first

        ValidationUtils.checkNull(deviceStatusMap);
        Map<DeviceSerial, QosNodeStatus> deviceStatusMapCopy = new HashMap<>(deviceStatusMap);
        for (Map.Entry<DeviceSerial, QosNodeStatus> entry : deviceStatusMapCopy.entrySet()) {
            DeviceSerial deviceSerial = entry.getKey();
            QosNodeStatus deviceStatus = entry.getValue();

            addOrUpdateDeviceUnsync(deviceSerial, deviceStatus); //order matters. addOrUpdate needs to be second
        }

        updateGroupStatus(); //order matters. update needs to be third
    }

    public static Color getStatusColor(QosNodeStatus groupStatus) {
        ValidationUtils.checkNull(groupStatus);

        // LOADING and DOWN share one color; any constant not listed here throws
        // IllegalArgumentException.
        switch (groupStatus) {
            case CRITICAL:
                return GROUP_CRITICAL_COLOR;
            case CONGESTED:
                return GROUP_CONGESTED_COLOR;
            case NORMAL:
                return GROUP_NORMAL_COLOR;
            case INACTIVE:
                return GROUP_POLLING_OFF_COLOR;
            case LOADING:
            case DOWN:
                return GROUP_DOWN_COLOR;
            default:
                throw new IllegalArgumentException(groupStatus + " is not currently supported");
        }
    }

    public GroupIdentifier getGroupId() {
        return this.groupId;
    }

    /**
     * Caller must hold STATUS_LOCK, and deviceStatus must be one of GROUP_STATUS_PRECEDENCE, since
     * statusTypeMap only has sets for those. put returns the previous status, so one lookup both
     * stores the new value and tells whether the serial must move from its old set to the new one.
     * A repeat of the same status returns false and leaves the flag alone.
     */
    private boolean addOrUpdateDeviceUnsync(DeviceSerial deviceSerial, QosNodeStatus deviceStatus) {

        QosNodeStatus existingStatus = deviceStatusMap.put(deviceSerial, deviceStatus);
        if (existingStatus == deviceStatus) {
            return false; //no actual update since the device didn't change status
        } else {
            if (existingStatus != null && existingStatus != deviceStatus) {
                Set<DeviceSerial> devices = statusTypeMap.get(existingStatus);
                devices.remove(deviceSerial);
            }
            Set<DeviceSerial> devices = statusTypeMap.get(deviceStatus);
            devices.add(deviceSerial);

            //a cheap way to flag that we need to eventually update the status (without blocking now)
            updateStatus = true;
            return true;
        }
    }

    public boolean addOrUpdateDeviceStatus(DeviceSerial deviceSerial, QosNodeStatus deviceStatus) {
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(deviceStatus);

        synchronized (STATUS_LOCK) {
            return addOrUpdateDeviceUnsync(deviceSerial, deviceStatus);
        }
    }

    public boolean addOrUpdateDeviceStatus(Map<DeviceSerial, QosNodeStatus> deviceStatusMap) {
        ValidationUtils.checkNull(deviceStatusMap);

        if (deviceStatusMap.isEmpty()) {
            return false;
        }

        // The caller's map is copied before the lock is taken, so the loop walks a private
        // snapshot.
        Map<DeviceSerial, QosNodeStatus> deviceStatusMapCopy = new LinkedHashMap<>(deviceStatusMap);
        synchronized (STATUS_LOCK) {
            boolean updated = false;
            for (Map.Entry<DeviceSerial, QosNodeStatus> entry : deviceStatusMapCopy.entrySet()) {
                DeviceSerial deviceSerial = entry.getKey();
                QosNodeStatus deviceStatus = entry.getValue();

                // The call comes before || so that every entry is applied; written the other way
                // round, the loop would stop updating after the first change.
                updated = addOrUpdateDeviceUnsync(deviceSerial, deviceStatus) || updated;
            }
            return updated;
        }
    }

    public List<DeviceSerial> getDevices() {
        synchronized (STATUS_LOCK) {
            // Returns a copy taken under the lock, so callers can iterate it while other threads
            // change the group.
            return new ArrayList<>(deviceStatusMap.keySet());
        }
    }

    /**
     * Caller must hold STATUS_LOCK. An unknown serial returns false and leaves the flag alone, so
     * removing twice is harmless.
     */
    private boolean removeDeviceUnsync(DeviceSerial deviceSerial) {

        QosNodeStatus deviceStatus = deviceStatusMap.remove(deviceSerial);
        if (deviceStatus != null) {
            Set<DeviceSerial> devices = statusTypeMap.get(deviceStatus);
            devices.remove(deviceSerial);
            updateStatus = true;
            return true;
        }
        return false;
    }

    public boolean removeDevice(DeviceSerial deviceSerial) {
        ValidationUtils.checkNull(deviceSerial);

        synchronized (STATUS_LOCK) {
            return removeDeviceUnsync(deviceSerial);
        }
    }

    public boolean removeDevices(Collection<DeviceSerial> deviceSerials) {
        ValidationUtils.checkNull(deviceSerials);

        List<DeviceSerial> deviceSerialsCopy = new ArrayList<>(deviceSerials);
        synchronized (STATUS_LOCK) {
            boolean updated = false;
            for (DeviceSerial deviceSerial : deviceSerialsCopy) {
                // Same ordering as the bulk add: the removal runs before the || so that every
                // serial is removed.
                updated = removeDeviceUnsync(deviceSerial) || updated;
            }
            return updated;
        }
    }

    /**
     * Runs under STATUS_LOCK, or from the constructor. The first status whose device set is
     * non-empty becomes the group status; the debug message is built lazily, and only when the
     * status actually changes.
     */
    private void updateGroupStatus() {
        QosNodeStatus oldStatus = groupStatus;

        for (Map.Entry<QosNodeStatus, Set<DeviceSerial>> entry : statusTypeMap.entrySet()) {
            Set<DeviceSerial> devices = entry.getValue();
            if (!devices.isEmpty()) {
                QosNodeStatus status = entry.getKey();
                final boolean statusChanged = (oldStatus != status);

                groupStatus = status;
                updateStatus = false;
                if (statusChanged) {
                    LOGGER.debug(() -> "Group status for " + groupId.getIdString()
                            + " changed from " + oldStatus
                            + " to " + groupStatus);
                }
                return;
            }
        }

        // Reached only when every status set is empty, that is, when the group has no devices.
        final boolean statusChanged = (groupStatus != QosNodeStatus.DOWN);
        groupStatus = QosNodeStatus.DOWN;
        updateStatus = false;
        if (statusChanged) {
            LOGGER.debug(() -> "Group status for " + groupId.getIdString()
                    + " changed from " + oldStatus
                    + " to " + groupStatus);
        }
    }

    public QosNodeStatus getGroupStatus() {
        // Double-checked: the unlocked read skips the lock when nothing changed, and the second
        // check stops two waiting threads from both recomputing.
        if (updateStatus) {
            synchronized (STATUS_LOCK) {
                if (updateStatus) {
                    updateGroupStatus();
                }
            }
        }
        return groupStatus;
    }

    public Color getStatusColor() {
        QosNodeStatus status = getGroupStatus();
        return getStatusColor(status);
    }

}
