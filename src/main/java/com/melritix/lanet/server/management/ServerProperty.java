package com.melritix.lanet.server.management;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * One application property of the server or a node, by name and value, as edited in the
 * management console and sent in node connection files.
 */
@Immutable
public final class ServerProperty implements Serializable, Comparable<ServerProperty> {
    private static final long serialVersionUID = 1L;

    private final String name;
    private final String value;

    public ServerProperty(String name, String value) {
        if (name == null) {
            throw new IllegalArgumentException("name is null");
        }
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    /**
     * By name, ignoring case first so the settings list reads alphabetically; then by exact name
     * and value, so only equal properties compare as 0.
     */
    @Override
    public int compareTo(ServerProperty other) {
        int c = String.CASE_INSENSITIVE_ORDER.compare(name, other.name);
        if (c == 0) {
            c = name.compareTo(other.name);
        }
        if (c == 0) {
            c = Comparator.nullsFirst(Comparator.<String>naturalOrder()).compare(value, other.value);
        }
        return c;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ServerProperty)) return false;
        ServerProperty that = (ServerProperty) o;
        return name.equals(that.name) && Objects.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, value);
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
