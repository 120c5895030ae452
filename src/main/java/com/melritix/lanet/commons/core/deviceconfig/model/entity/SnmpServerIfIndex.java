package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import java.io.Serializable;
import java.util.Objects;

/**
 * IfIndex configuration.
 */
public final class SnmpServerIfIndex implements Serializable {
    /**
     * Holds a single flag. setPersistence returns this when the value is the same and a new
     * instance otherwise.
     */
    private final boolean persistence;

    /**
     * Gets new instance.
     *
     * @param persistence the persistent state.
     */
    public SnmpServerIfIndex(boolean persistence) {
        this.persistence = persistence;
    }

    /**
     * Sets the persistence state.
     *
     * @param persistence the persistence state.
     *
     * @return this SnmpServerIfIndex if unchanged, otherwise a new one.
     */
    public SnmpServerIfIndex setPersistence(boolean persistence) {
        if (this.persistence == persistence) {
            return this;
        }
        return new SnmpServerIfIndex(persistence);
    }

    /**
     * Gets the persistence state.
     *
     * @return the persistence state.
     */
    public boolean isPersistence() {
        return persistence;
    }

    @Override
    public String toString() {
        return "SnmpServerIfIndex[persistence = " + persistence + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SnmpServerIfIndex)) {
            return false;
        }
        SnmpServerIfIndex i = (SnmpServerIfIndex) o;
        // Objects.equals boxes both booleans, which gives the same result as persistence ==
        // i.persistence.
        return Objects.equals(persistence, i.persistence);
    }

    @Override
    public int hashCode() {
        // Returns 1 for true and 0 for false, which is consistent with equals.
        return persistence ? 1 : 0;
    }
}
