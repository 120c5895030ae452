/*
 * Immutable, serializable record of one thing that happened to a cached config model: its type, a
 * millisecond timestamp, the device serial and the model. The constructor rejects a null type or
 * serial but accepts a null model. Equality and hashing use all four fields.
 */
package com.melritix.lanet.commons.model.cache;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public class ConfigModelCacheEvent implements Serializable {

    /**
     * isLoadedOrFailed is true for the first three constants and false for the other three, so a
     * listener can filter on the flag without listing constants.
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
    private final ConfigModel configModel;

    public ConfigModelCacheEvent(
            Type type,
            long timeMillis,
            DeviceSerial serial,
            ConfigModel configModel) {
        if (type == null)
            throw new IllegalArgumentException("type is null");
        if (serial == null)
            throw new IllegalArgumentException("serial is null");
        this.type = type;
        this.timeMillis = timeMillis;
        this.serial = serial;
        // Not checked, so this may be null and getConfigModel then returns null.
        this.configModel = configModel;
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

    public ConfigModel getConfigModel() {
        return configModel;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof ConfigModelCacheEvent))
            return false;
        ConfigModelCacheEvent cmce = (ConfigModelCacheEvent) o;
        // All four fields must match, so two otherwise identical events with timestamps 1000 and
        // 1001 are not equal.
        return Objects.equals(this.type, cmce.type)
                && this.timeMillis == cmce.timeMillis
                && Objects.equals(this.serial, cmce.serial)
                && Objects.equals(this.configModel, cmce.configModel);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, timeMillis, serial, configModel);
    }


}
