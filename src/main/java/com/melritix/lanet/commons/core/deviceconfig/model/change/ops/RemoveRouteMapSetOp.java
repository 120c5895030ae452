/*
 * Describes removing one set entry from a route map, located by route map name and sequence
 * number. performChange passes name, sequence and set to the ConfigModel's removeRouteMapSet and
 * returns its result unchanged. Two ops are equal only when all three values match.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapSet;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class RemoveRouteMapSetOp implements RouteMapChangeOp {
    private final String name;
    private final int sequence;
    private final RouteMapSet set;

    /**
     * Name and set are required; a null in either throws IllegalArgumentException before any field
     * is assigned, while sequence may be any int.
     */
    public RemoveRouteMapSetOp(String name, int sequence, RouteMapSet set) {
        if (name == null) {
            throw new IllegalArgumentException("name is null");
        }
        if (set == null) {
            throw new IllegalArgumentException("match is null");
        }
        this.name = name;
        this.sequence = sequence;
        this.set = set;
    }

    public String getRouteMapName() {
        return name;
    }

    public int getRouteMapSequence() {
        return sequence;
    }

    public RouteMapSet getRouteMapSet() {
        return set;
    }

    @Override
    public ConfigModel performChange(ConfigModel model) {
        return model.removeRouteMapSet(name, sequence, set);
    }

    @Override
    public String toString() {
        return "RemoveRouteMapSetOp[name=" + name + ",sequence=" + sequence + ",set=" + set + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RemoveRouteMapSetOp)) return false;

        RemoveRouteMapSetOp op = (RemoveRouteMapSetOp) o;

        return Objects.equals(name, op.name) &&
                Objects.equals(sequence, op.sequence) &&
                Objects.equals(set, op.set);
    }

    @Override
    public int hashCode() {
        // Combines the three hashes with XOR; equal ops always get equal hashes because equals
        // compares the same three values.
        return Objects.hashCode(name) ^ Objects.hashCode(sequence) ^ Objects.hashCode(set);
    }
}
