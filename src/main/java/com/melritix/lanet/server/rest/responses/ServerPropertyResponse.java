/*
 * Immutable name-value pair that Jackson builds through its @JsonCreator constructor. Ordering
 * uses the name only, while equality uses both name and value.
 */
package com.melritix.lanet.server.rest.responses;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.util.ValidationUtils;

import java.util.Objects;

/**
 * One configuration property: its name and value (a Boolean, Integer or String, or null when
 * unset). Sorted by name.
 */
public class ServerPropertyResponse implements Comparable<ServerPropertyResponse> {

    private final String name;
    private final Object value;

    @JsonCreator
    public ServerPropertyResponse(@JsonProperty("name") String name, @JsonProperty("value") Object value) {
        // Validates the name through ValidationUtils before storing it; compareTo later calls
        // methods on name directly.
        ValidationUtils.checkEmptyString(name);
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public int compareTo(ServerPropertyResponse other) {
        // Sorts by String order, which is by UTF-16 code units, so "Zeta" comes before "alpha".
        // Two properties with the same name but different values compare as 0, yet they are not
        // equal.
        return name.compareTo(other.name);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ServerPropertyResponse that = (ServerPropertyResponse) o;
        return Objects.equals(name, that.name) && Objects.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, value);
    }
}
