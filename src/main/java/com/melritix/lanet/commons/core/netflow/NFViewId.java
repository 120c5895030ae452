/*
 * Identifies a flow view by its type plus a UUID. Types with a fixed default UUID are single views
 * and share one cached NFViewId made in the static initializer. Every other type gets a new random
 * UUID on each getInstance call. Equality and hashing use both the type and the UUID.
 */
package com.melritix.lanet.commons.core.netflow;

import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public class NFViewId implements Serializable {

    public enum Type {

        DEVICE(UUID.fromString("d688e826-bec6-48be-a0f9-1c55d6dde011")),
        DEVICE_REPORT(UUID.fromString("bc16a2e0-b2d5-465f-aaf7-0dd05e0b8a17")),
        INTERFACE(UUID.fromString("18299196-ad75-45af-aa03-d212cb14ee49")),
        HISTORICAL_PLAYBACK(UUID.fromString("0ad2afa3-b98f-4d20-be36-66bca8547ea3")),
        /**
         * With no default ID, isSingleView is false for this type, making it the only
         * multi-instance one; each request gets a distinct ID.
         */
        HISTORICAL_REPORT(null),
        SYSTEM(UUID.fromString("c18ef0f8-33dd-4f41-83b3-562d7c9587dc")),;

        private final UUID defaultId;

        Type(UUID defaultId) {
            this.defaultId = defaultId;
        }

        public boolean isSingleView() {
            return defaultId != null;
        }

        public UUID getDefaultId() {
            return defaultId;
        }
    }

    private static final Map<Type, NFViewId> singleInstanceIdMap;

    static {
        singleInstanceIdMap = new HashMap<>();

        for (Type type : Type.values()) {
            if (type.isSingleView()) {
                // This map is filled when the class loads, before any getInstance call can run, so
                // repeated requests for a single-view type return the same object.
                singleInstanceIdMap.put(type, new NFViewId(type));
            }
        }
    }

    private final Type viewType;
    private final UUID instanceId;

    private NFViewId(Type type) {
        ValidationUtils.checkNull(type);

        this.viewType = type;

        // Single views reuse their type's fixed UUID, so their IDs are stable. Others draw
        // UUID.randomUUID, which makes two such instances with equal IDs very unlikely.
        this.instanceId = type.isSingleView() ? type.getDefaultId() : UUID.randomUUID();
    }

    public static NFViewId getInstance(Type type) {
        ValidationUtils.checkNull(type);

        if (type.isSingleView()) {
            return singleInstanceIdMap.get(type);
        }
        else {
            return new NFViewId(type);
        }
    }

    public Type getType() {
        return viewType;
    }

    public UUID getInstanceId() {
        return instanceId;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !this.getClass().equals(obj.getClass())) {
            return false;
        }

        final NFViewId other = (NFViewId) obj;

        return this.viewType == other.getType() &&
                Objects.equals(this.instanceId, other.getInstanceId());
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 31 * hash + (this.viewType != null ? this.viewType.hashCode() : 0);
        hash = 31 * hash + (this.instanceId != null ? this.instanceId.hashCode() : 0);
        return hash;
    }
}
