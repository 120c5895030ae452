package com.melritix.lanet.server.core.topology.webui;

import com.melritix.commons.util.ValidationUtils;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A named field of a topology node or edge, with its value and an optional unit (null when the
 * value has none). Key fields identify the element; value fields such as Long or Double counters
 * are summed when edges are merged.
 */
@Immutable
public final class TopologyFieldValue {
    private final String name;
    private final Object value;
    private final String unit;

    public TopologyFieldValue(String name, Object value) {
        this(name, value, null);
    }

    public TopologyFieldValue(String name, Object value, String unit) {
        ValidationUtils.checkNull(name);
        this.name = name;
        this.value = value;
        this.unit = unit;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    public String getUnit() {
        return unit;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TopologyFieldValue that = (TopologyFieldValue) o;
        return name.equals(that.name) && Objects.equals(value, that.value) && Objects.equals(unit, that.unit);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, value, unit);
    }

    @Override
    public String toString() {
        return name + "=" + value + (unit != null ? " " + unit : "");
    }
}
