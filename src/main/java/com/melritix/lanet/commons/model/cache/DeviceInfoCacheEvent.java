/*
 * Immutable, serializable record of one device info cache event: type, millisecond timestamp,
 * device serial and the device info value. The constructor rejects a null type or serial but
 * accepts a null value. Equality and hashing cover all four fields, and the class is final, so no
 * subclass can change that equality.
 */
package com.melritix.lanet.commons.model.cache;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.domain.device.DeviceInfo;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class DeviceInfoCacheEvent implements Serializable {

    /**
     * isLoadedOrFailed is true for LOAD_FAILED, LOADED_CHANGED and LOADED_UNCHANGED and false for
     * the other three constants.
     */
    public enum Type {
        LOAD_FAILED(true),
        LOADED_CHANGED(true),
        LOADED_UNCHANGED(true),
        INVALIDATED(false),
        VALID_EXISTING_ENTRY(false),
        INVALID_EXISTING_ENTRY(false),
        ;

        Type(boolean loadedOrFailed) {
            this.loadedOrFailed = loadedOrFailed;
        }

        private final boolean loadedOrFailed;

        public boolean isLoadedOrFailed() {
            return loadedOrFailed;
        }

    }

    private final Type type;
    private final long timeMillis;
    private final DeviceSerial serial;
    private final DeviceInfo deviceInfo;

    public DeviceInfoCacheEvent(
            Type type,
            long timeMillis,
            DeviceSerial serial,
            DeviceInfo deviceInfo) {
        if (type == null)
            throw new IllegalArgumentException("type is null");
        if (serial == null)
            throw new IllegalArgumentException("serial is null");
        this.type = type;
        this.timeMillis = timeMillis;
        this.serial = serial;
        // Not checked, so getDeviceInfo may return null.
        this.deviceInfo = deviceInfo;
    }

    public Type getType() {
        return type;
    }

    public long getTimeMillis() {
        return timeMillis;
    }

    public DeviceSerial getDeviceSerial() {
        return serial;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof DeviceInfoCacheEvent))
            return false;
        DeviceInfoCacheEvent dice = (DeviceInfoCacheEvent) o;
        // The timestamp is part of equality, so the same change reported at two different times
        // gives two unequal events.
        return Objects.equals(this.type, dice.type)
                && this.timeMillis == dice.timeMillis
                && Objects.equals(this.serial, dice.serial)
                && Objects.equals(this.deviceInfo, dice.deviceInfo);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, timeMillis, serial, deviceInfo);
    }

    @Override
    public String toString() {
        // serial cannot be null here, because the constructor rejects null and the field is final.
        // It prints through getSerialString, while deviceInfo prints through its own toString, or
        // as "null".
        return getClass().getSimpleName() + "[" +
                "type=" + type + ", " +
                "timeMillis=" + timeMillis + ", " +
                "serial=" + serial.getSerialString() + ", " +
                "deviceInfo=" + deviceInfo +
                "]";
    }

}
