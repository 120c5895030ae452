package com.melritix.commons.util;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Representation of an asynchronous cache event.
 *
 * @param <K> the type of the cache key associated with the event
 * @param <V> the type of the cache value associated with the event
 */
@Immutable
public final class AsyncCacheEvent<K, V> implements Serializable {
    /**
     * type and key are never null, since the constructor rejects them; value may be null.
     */
    private final AsyncCacheEvent.Type type;
    private final long timeMillis;
    private final K key;
    private final V value;

    /**
     * Throws IllegalArgumentException for a null type or key. timeMillis is stored unchecked, and
     * value may be null, as for INVALID_EXISTING_ENTRY when the key had no entry.
     */
    public AsyncCacheEvent(Type type, long timeMillis, K key, V value) {
        if (type == null) {
            throw new IllegalArgumentException("type is null");
        }
        if (key == null) {
            throw new IllegalArgumentException("key is null");
        }

        this.type = type;
        this.timeMillis = timeMillis;
        this.key = key;
        this.value = value;
    }

    public AsyncCacheEvent.Type getType() {
        return type;
    }

    public long getTimeMillis() {
        return timeMillis;
    }

    public K getKey() {
        return key;
    }

    public V getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof AsyncCacheEvent)) {
            return false;
        }

        AsyncCacheEvent<?, ?> ace = (AsyncCacheEvent<?, ?>) o;
        // All four fields take part, so two events of the same type and key at different times are
        // not equal. The generic types are not compared.
        return Objects.equals(this.type, ace.type) &&
                this.timeMillis == ace.timeMillis &&
                Objects.equals(this.key, ace.key) &&
                Objects.equals(this.value, ace.value);
    }

    /**
     * Uses the same four fields as equals, keeping the two consistent; Objects.hash accepts the
     * null value.
     */
    @Override
    public int hashCode() {
        // value does not have to be provided
        return Objects.hash(type, timeMillis, key, value);
    }

    @Override
    public String toString() {
        return "AsyncCacheEvent[type=" + type + ", timeMillis=" + timeMillis + ", key=" + key + ", value=" + value + "]";
    }

    public enum Type {
        /**
         * Indicates that the asynchronous loading mechanism was invoked but an error
         * occurred during the load so no value has been asynchronously loaded into the
         * cache.
         */
        LOAD_FAILED,
        /**
         * Indicates that a value has been asynchronously loaded into the cache.
         */
        LOADED_CHANGED,
        /**
         * Indicates that a value has been asynchronously loaded into the cache but
         * that the loaded value was {@link Object#equals(Object) equal} to the previous
         * value already in the cache (ie no update took place).
         */
        LOADED_UNCHANGED,
        /**
         * Indicates that the value associated with the cache key has been invalidated.
         */
        INVALIDATED,
        /**
         * Indicates that the asynchronous loading mechanism was invoked but the existing
         * value in the cache is currently valid so no asynchronous load is required.
         * No value has been asynchronously loaded into the cache. In this case the
         * {@link AsyncCacheEvent#getValue() value} will be equal to the existing value.
         */
        VALID_EXISTING_ENTRY,
        /**
         * Indicates that the existing value in the cache is not valid. In this case the
         * {@link AsyncCacheEvent#getValue() value} will be equal to the existing (invalid)
         * value and will be <code>null</code> if there was no existing entry for the key.
         */
        INVALID_EXISTING_ENTRY
    }
}
