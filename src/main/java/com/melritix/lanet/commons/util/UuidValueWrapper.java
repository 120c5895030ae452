package com.melritix.lanet.commons.util;

import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;

import net.jcip.annotations.Immutable;

/**
 * A value together with a UUID naming this version of it. Wrapping a value gives a new UUID, so
 * a party that changed a value it read can tell, by comparing UUIDs, whether someone else changed
 * the value in the meantime.
 *
 * @param <T> the type of the value
 */
@Immutable
public final class UuidValueWrapper<T> implements Serializable {

    private final UUID uuid;
    private final T value;

    /**
     * Wraps the value as a new version, with a new random UUID.
     */
    public UuidValueWrapper(T value) {
        this(UUID.randomUUID(), value);
    }

    /**
     * Wraps the value as the given version, e.g. a copy of a wrapper.
     */
    public UuidValueWrapper(UUID uuid, T value) {
        ValidationUtils.checkNull(uuid);
        ValidationUtils.checkNull(value);
        this.uuid = uuid;
        this.value = value;
    }

    public UUID getUuid() {
        return uuid;
    }

    public T getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof UuidValueWrapper)) {
            return false;
        }
        UuidValueWrapper<?> that = (UuidValueWrapper<?>) o;
        return uuid.equals(that.uuid) && value.equals(that.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uuid, value);
    }

    @Override
    public String toString() {
        return "UuidValueWrapper[uuid=" + uuid + ", value=" + value + "]";
    }
}
