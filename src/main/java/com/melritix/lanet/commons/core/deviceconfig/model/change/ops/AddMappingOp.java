/*
 * Pairs a QoS Mapping with a PolicyMapType as a ChangeOp, and both values are required.
 * performChange passes the mapping to ConfigModel.addMapping and returns its result. equals and
 * hashCode take both the mapping and the type into account.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.qos.policymap.PolicyMapType;

import java.util.Objects;

public final class AddMappingOp implements ChangeOp {
    private final Mapping mapping;
    private final PolicyMapType type;

    public AddMappingOp(final Mapping mapping, PolicyMapType type) {
        // Both arguments are checked before any field is assigned, so an op is never built with
        // either value null.
        if (mapping == null)
            throw new IllegalArgumentException("mapping is null");

        if (type == null)
            throw new IllegalArgumentException("type is null");

        this.mapping = mapping;
        this.type = type;
    }

    public Mapping getMapping() {
        return mapping;
    }

    @Override
    public ConfigModel performChange(final ConfigModel model) {
        return model.addMapping(mapping);
    }

    @Override
    public String toString() {
        return "AddMappingOp[mapping=" + mapping + "]";
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (!(o instanceof AddMappingOp)){ return false; }
        AddMappingOp op = (AddMappingOp)o;
        // The type is compared with ==, by reference. Two ops are therefore equal only when they
        // hold equal mappings and the very same PolicyMapType instance.
        return Objects.equals(this.mapping, op.mapping) &&
                this.type == op.type;
    }

    @Override public int hashCode() {
        return Objects.hash(mapping, type);
    }
}
