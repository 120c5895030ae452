package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * An "rmon event <index> ..." line. Only the index is interpreted; the rest of the line is kept as
 * the value text.
 */
@Immutable
public final class RmonEvent implements Serializable {

    private final int id;
    private final String value;

    public RmonEvent(int id, String value) {
        this.id = id;
        this.value = value;
    }

    public int getId() {
        return id;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "RmonEvent[id=" + id + ",value=" + value + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RmonEvent)) {
            return false;
        }
        RmonEvent other = (RmonEvent) o;
        return id == other.id && Objects.equals(value, other.value);
    }

    @Override
    public int hashCode() {
        return id ^ Objects.hashCode(value);
    }
}
