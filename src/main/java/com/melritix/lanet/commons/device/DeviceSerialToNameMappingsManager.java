/*
 * Keeps an index between device serials and their system and host names, fed by addOrUpdateDevice
 * and removeDevice. Each serial maps to a DeviceId holding both names, and two reverse maps send
 * each name to the ordered set of serials carrying it, so one name can belong to several devices.
 * One read-write lock guards all three maps: writers hold the write lock across a whole change so
 * readers never see the maps out of step, and the private helpers expect the caller to hold it
 * already. Name lookups go to LanUtils, which is handed the reverse maps while the read lock is
 * held.
 */
package com.melritix.lanet.commons.device;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.lan.LanUtils;
import com.melritix.lanet.commons.domain.device.DeviceId;
import com.melritix.lanet.commons.domain.device.DeviceInfo;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@ThreadSafe
public class DeviceSerialToNameMappingsManager implements DeviceSerialToNameMappings {
    private static final Logger LOGGER = LogManager.getLogger();

    private final ReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * Primary map from serial to the DeviceId with both names; its key set decides whether
     * addOrUpdateDevice adds or updates.
     */
    @GuardedBy("lock")
    private final Map<DeviceSerial, DeviceId> deviceSerialToDeviceIdMap = new HashMap<>();
    /**
     * Reverse index from system name to serials; a name stays a key only while its set is
     * non-empty, because the remove helper drops emptied keys.
     */
    @GuardedBy("lock")
    private final Map<String, Set<DeviceSerial>> systemNameToDeviceSerialsMap = new HashMap<>();
    /**
     * Reverse index from host name to serials, kept by the same rules as the system-name index.
     */
    @GuardedBy("lock")
    private final Map<String, Set<DeviceSerial>> hostNameToDeviceSerialsMap = new HashMap<>();

    public void addOrUpdateDevice(final DeviceInfo deviceInfo) {
        ValidationUtils.checkNull(deviceInfo);
        lock.writeLock().lock();
        try {
            // Checking and changing under one write lock means two writers can't both decide to
            // add the same serial.
            if (!deviceSerialToDeviceIdMap.containsKey(deviceInfo.getSerial())) {
                addDevice(deviceInfo);
            } else {
                updateDevice(deviceInfo);
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    public void removeDevice(DeviceSerial deviceSerial) {
        ValidationUtils.checkNull(deviceSerial);

        LOGGER.debug("Removing device {}", () -> deviceSerial.getSerialString());
        lock.writeLock().lock();
        try {
            // Removing an unknown serial is treated as a caller error, not a no-op.
            if (!deviceSerialToDeviceIdMap.containsKey(deviceSerial)) {
                throw new IllegalStateException(String.format("Device %s cannot be removed because it does not exist.", deviceSerial.getSerialString()));
            }
            DeviceId deviceId = deviceSerialToDeviceIdMap.remove(deviceSerial);
            if (deviceId != null) {
                // Both reverse maps are cleaned so no name keeps pointing at a removed serial.
                removeFromNameToDeviceSerialsMap(deviceId.getSystemName(), deviceSerial, systemNameToDeviceSerialsMap);
                removeFromNameToDeviceSerialsMap(deviceId.getHostName(), deviceSerial, hostNameToDeviceSerialsMap);
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public String getSystemName(DeviceSerial deviceSerial) {
        ValidationUtils.checkNull(deviceSerial);
        DeviceId deviceId;
        lock.readLock().lock();
        try {
            // Only the map read is locked; the name is read after release, which works because
            // this class replaces DeviceId objects rather than changing them.
            deviceId = deviceSerialToDeviceIdMap.get(deviceSerial);
        } finally {
            lock.readLock().unlock();
        }
        // An unknown serial yields null rather than an exception.
        if (deviceId != null) {
            return deviceId.getSystemName();
        }
        return null;
    }

    @Override
    public String getHostName(DeviceSerial deviceSerial) {
        ValidationUtils.checkNull(deviceSerial);
        DeviceId deviceId;
        lock.readLock().lock();
        try {
            deviceId = deviceSerialToDeviceIdMap.get(deviceSerial);
        } finally {
            lock.readLock().unlock();
        }
        if (deviceId != null) {
            return deviceId.getHostName();
        }
        return null;
    }

    @Override
    public DeviceSerial getDeviceSerial(String deviceName) {
        ValidationUtils.checkNull(deviceName);
        lock.readLock().lock();
        try {
            // The read lock spans the whole lookup because LanUtils receives the live reverse
            // maps, not copies.
            return LanUtils.getDeviceSerialFromDeviceName(deviceName, systemNameToDeviceSerialsMap, hostNameToDeviceSerialsMap);
        } finally {
            lock.readLock().unlock();
        }
    }

    // Must be called inside lock
    private void addDevice(final DeviceInfo deviceInfo) {
        ValidationUtils.checkNull(deviceInfo);
        DeviceSerial deviceSerial = deviceInfo.getSerial();

        LOGGER.debug("Adding device {} with system name {}", () -> deviceSerial.getSerialString(), () -> deviceInfo.getSystemName());
        // The DeviceId records both names first, then the serial is indexed under each name; a
        // name already used by another device gains this serial in its existing set.
        DeviceId deviceId = new DeviceId(deviceSerial, deviceInfo.getSystemName(), deviceInfo.getHostName());
        deviceSerialToDeviceIdMap.put(deviceSerial, deviceId);
        addToNameToDeviceSerialsMap(deviceInfo.getSystemName(), deviceSerial, systemNameToDeviceSerialsMap);
        addToNameToDeviceSerialsMap(deviceInfo.getHostName(), deviceSerial, hostNameToDeviceSerialsMap);
    }

    // Must be called inside lock
    private void updateDevice(final DeviceInfo deviceInfo) {
        ValidationUtils.checkNull(deviceInfo);
        DeviceSerial deviceSerial = deviceInfo.getSerial();

        DeviceId deviceId = new DeviceId(deviceSerial, deviceInfo.getSystemName(), deviceInfo.getHostName());
        LOGGER.debug("Updating device {} with system name {}", () -> deviceSerial.getSerialString(), () -> deviceInfo.getSystemName());
        // put returns the old DeviceId, which is non-null here because addOrUpdateDevice calls
        // this only for a serial already present.
        DeviceId previousDeviceId = deviceSerialToDeviceIdMap.put(deviceSerial, deviceId);

        // Update system name if needed
        String previousSystemName = previousDeviceId.getSystemName();
        // Example: the system name changes from core-a to core-b, so the serial leaves the core-a
        // set, which is dropped if now empty, and joins core-b; an unchanged name skips both
        // steps.
        if (previousSystemName != null && !Objects.equals(deviceInfo.getSystemName(), previousSystemName)) {
            removeFromNameToDeviceSerialsMap(previousSystemName, deviceSerial, systemNameToDeviceSerialsMap);
            addToNameToDeviceSerialsMap(deviceInfo.getSystemName(), deviceSerial, systemNameToDeviceSerialsMap);
        }
        // Update host name if needed
        String previousHostName = previousDeviceId.getHostName();
        // Host names follow the same rule independently, so one name can change while the other
        // stays indexed as before.
        if (previousHostName != null && !Objects.equals(deviceInfo.getHostName(), previousHostName)) {
            removeFromNameToDeviceSerialsMap(previousHostName, deviceSerial, hostNameToDeviceSerialsMap);
            addToNameToDeviceSerialsMap(deviceInfo.getHostName(), deviceSerial, hostNameToDeviceSerialsMap);
        }
    }

    // Must be called inside lock
    private void addToNameToDeviceSerialsMap(String name, DeviceSerial deviceSerial, Map<String, Set<DeviceSerial>> nameToDeviceSerialsMap) {
        ValidationUtils.checkNull(name);
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(nameToDeviceSerialsMap);
        // LinkedHashSet keeps serials in the order they were first indexed under this name, and
        // adding a serial already present leaves the set unchanged.
        Set<DeviceSerial> deviceSerials = nameToDeviceSerialsMap.computeIfAbsent(name, k -> new LinkedHashSet<>());
        deviceSerials.add(deviceSerial);
    }

    // Must be called inside lock
    private void removeFromNameToDeviceSerialsMap(String name, DeviceSerial deviceSerial, Map<String, Set<DeviceSerial>> nameToDeviceSerialsMap) {
        ValidationUtils.checkNull(name);
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(nameToDeviceSerialsMap);
        Set<DeviceSerial> deviceSerials = nameToDeviceSerialsMap.get(name);
        if (deviceSerials != null) {
            deviceSerials.remove(deviceSerial);
            // Dropping emptied sets keeps the reverse maps holding only names that still have at
            // least one device.
            if (deviceSerials.isEmpty()) {
                nameToDeviceSerialsMap.remove(name);
            }
        }
    }
}
