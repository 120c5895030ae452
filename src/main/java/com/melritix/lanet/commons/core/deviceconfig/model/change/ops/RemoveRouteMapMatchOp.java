/*
 * Describes removing one match entry from a route map, located by the route map's name and
 * sequence number. Applying it hands name, sequence and match to the ConfigModel's
 * removeRouteMapMatch and returns that call's result unchanged. Equality and hashing use all three
 * values, so two ops that differ only in sequence, for example 10 and 20, are distinct.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapMatch;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class RemoveRouteMapMatchOp implements RouteMapChangeOp {
    private final String name;
    private final int sequence;
    private final RouteMapMatch match;

    /**
     * Name and match must be non-null; sequence has no range check, so zero or negative values
     * pass straight through to the model.
     */
    public RemoveRouteMapMatchOp(String name, int sequence, RouteMapMatch match) {
        if (name == null) {
            throw new IllegalArgumentException("name is null");
        }
        if (match == null) {
            throw new IllegalArgumentException("match is null");
        }
        this.name = name;
        this.sequence = sequence;
        this.match = match;
    }

    public String getRouteMapName() {
        return name;
    }

    public int getRouteMapSequence() {
        return sequence;
    }

    public RouteMapMatch getRouteMapMatch() {
        return match;
    }

    @Override
    public ConfigModel performChange(ConfigModel model) {
        return model.removeRouteMapMatch(name, sequence, match);
    }

    @Override
    public String toString() {
        return "RemoveRouteMapMatchOp[name=" + name + ",sequence=" + sequence + ",match=" + match + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RemoveRouteMapMatchOp)) return false;

        RemoveRouteMapMatchOp op = (RemoveRouteMapMatchOp) o;

        return Objects.equals(name, op.name) &&
                Objects.equals(sequence, op.sequence) &&
                Objects.equals(match, op.match);
    }

    @Override
    public int hashCode() {
        // XOR of three hashes; the int sequence is boxed, so its share is the value itself, e.g.
        // sequence 10 contributes 10.
        return Objects.hashCode(name) ^ Objects.hashCode(sequence) ^ Objects.hashCode(match);
    }
}
