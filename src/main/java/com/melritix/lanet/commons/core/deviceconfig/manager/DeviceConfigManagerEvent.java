/*
 * Immutable, serializable notice handed to DeviceConfigManagerListener, carrying an event type,
 * the device serial and the RestoreInfo involved.
 */
package com.melritix.lanet.commons.core.deviceconfig.manager;

import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

@Immutable
public final class DeviceConfigManagerEvent implements Serializable {
    public enum Type implements Serializable {
        /**
         * Indicates that restore information about a device has changed.
         */
        DEVICE_RESTORE_INFO_CHANGED;
    }

    private final Type type;
    private final DeviceSerial serial;
    private final RestoreInfo restoreInfo;

    /**
     * Type must be non-null, and for DEVICE_RESTORE_INFO_CHANGED, the only declared type, serial
     * must be non-null too; restoreInfo is not checked and may be null.
     */
    public DeviceConfigManagerEvent(Type type, DeviceSerial serial, RestoreInfo restoreInfo) {
        if (type == null) {
            throw new IllegalArgumentException("type is null");
        } else if (type == Type.DEVICE_RESTORE_INFO_CHANGED && serial == null) {
            throw new IllegalArgumentException("serial is null");
        }
        this.type = type;
        this.serial = serial;
        this.restoreInfo = restoreInfo;
    }

    public Type getType() { return type; }

    public DeviceSerial getDeviceSerial() { return serial; }

    public RestoreInfo getRestoreInfo() { return restoreInfo; }

    /**
     * Calls getSerialString on the serial, which the constructor guarantees is non-null for every
     * declared type; a null restoreInfo prints as "null".
     */
    public String toString() { return getClass().getSimpleName() + "[type=" + getType() + ", deviceSerial=" + getDeviceSerial().getSerialString() + ", restoreInfo=" + getRestoreInfo() + "]"; }
}
