/*
 * Holds the settings of a flow cache as an immutable value: active, inactive and update timeouts,
 * a maximum entry count and a cache type. Each setX method builds a new instance from the current
 * fields with one value swapped, so callers keep the returned object and the receiver never
 * changes. Timeouts and entry count may be null when no value has been given. The no-argument
 * constructor starts with type NORMAL.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import com.melritix.commons.util.Labeled;

import java.io.Serializable;
import java.util.Objects;

public class FlowCache implements Serializable {

    /**
     * Each constant carries a display label, the keyword used in device CLI text and a longer
     * description; the label is exposed through the Labeled interface.
     */
    public enum Type implements Labeled {
        // Normal cache uses flow timers to expire and export flows to a collector
        NORMAL("Normal Flow Cache", "normal",
                "Normal cache uses flow timers to expire and export flows to a collector."),

        // Immediate caches export incoming flows immediately
        IMMEDIATE("Immediate Flow Cache", "immediate",
                "Immediate caches export incoming flows immediately."),

        // Permanent flow caches have a user-specified fixed size
        // After the cache is full, all new flows will be dropped
        PERMANENT("Permanent Flow Cache", "permanent",
                "Permanent flow caches have a user-specified fixed size. " +
                        "After the cache is full, all new flows will be dropped.");

        private final String displayName;
        private final String cli;
        private final String description;

        Type(String displayName, String cli, String description) {
            this.displayName = displayName;
            this.cli = cli;
            this.description = description;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }

        public String getCli() {
            return cli;
        }

        public String getDescription() {
            return description;
        }
    }

    /**
     * All fields are final and assigned once in a constructor; the no-argument constructor leaves
     * the four numeric fields null.
     */
    private final Integer active;
    private final Integer inactive;
    private final Integer update;
    private final Integer entries;
    private final Type type;

    public FlowCache() {
        this.active = null;
        this.inactive = null;
        this.update = null;
        this.entries = null;
        this.type = Type.NORMAL;
    }

    /**
     * Stores the arguments as given, without range checks; unlike the no-argument constructor it
     * keeps a null type instead of falling back to NORMAL.
     */
    public FlowCache(Integer activeTimeout, Integer inactiveTimeout, Integer updateTimeout, Integer entries, Type type) {
        this.active = activeTimeout;
        this.inactive = inactiveTimeout;
        this.update = updateTimeout;
        this.entries = entries;
        this.type = type;
    }

    public Integer getActiveTimeout() {
        return active;
    }

    /**
     * Returns a copy with only the active timeout replaced; for example new
     * FlowCache().setActiveTimeout(60) gives active=60 and type NORMAL, while the original still
     * has active=null.
     */
    public FlowCache setActiveTimeout(Integer activeTimeout) {
        return new FlowCache(activeTimeout, inactive, update, entries, type);
    }

    public Integer getInactiveTimeout() {
        return inactive;
    }

    public FlowCache setInactiveTimeout(Integer inactiveTimeout) {
        return new FlowCache(active, inactiveTimeout, update, entries, type);
    }

    public Integer getUpdateTimeout() {
        return update;
    }

    public FlowCache setUpdateTimeout(Integer updateTimeout) {
        return new FlowCache(active, inactive, updateTimeout, entries, type);
    }

    public Integer getMaxEntries() {
        return entries;
    }

    public FlowCache setMaxEntries(Integer maxEntries) {
        return new FlowCache(active, inactive, update, maxEntries, type);
    }

    public Type getType() {
        return type;
    }

    /**
     * Passing null yields a cache whose type is null, since the full constructor does not default
     * it.
     */
    public FlowCache setType(Type type) {
        return new FlowCache(active, inactive, update, entries, type);
    }

    @Override
    public String toString() {
        return "FlowCache[" +
                "active=" + active +
                ", inactive=" + inactive +
                ", update=" + update +
                ", entries=" + entries +
                ", type=" + type +
                ']';
    }

    /**
     * Compares every field with Objects.equals, so two unset (null) values count as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FlowCache)) return false;
        FlowCache fc = (FlowCache) o;
        return Objects.equals(active, fc.active) &&
                Objects.equals(inactive, fc.inactive) &&
                Objects.equals(update, fc.update) &&
                Objects.equals(entries, fc.entries) &&
                Objects.equals(type, fc.type);
    }

    /**
     * Combines the same five fields that equals compares, so equal caches always produce equal
     * hashes.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(active) ^
                Objects.hashCode(inactive) ^
                Objects.hashCode(update) ^
                Objects.hashCode(entries) ^
                Objects.hashCode(type);
    }
}
