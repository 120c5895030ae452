/*
 * Pairs a Mapping with an UnknownFeature and, when applied, passes both to the ConfigModel's
 * removeUnknownFeature, returning that call's result. Both values are required and both take part
 * in equals and hashCode, so two ops naming the same feature under different mappings are not
 * equal.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.UnknownFeature;

import java.util.Objects;

public final class RemoveUnknownFeatureOp implements ChangeOp {
    private final Mapping mapping;
    private final UnknownFeature unknownFeature;

    /**
     * Mapping is checked first, so when both arguments are null the exception names the mapping.
     */
    public RemoveUnknownFeatureOp(Mapping mapping, UnknownFeature unknownFeature) {
        if (mapping == null) {
            throw new IllegalArgumentException("mapping is null");
        }
        if (unknownFeature == null) {
            throw new IllegalArgumentException("unknownFeature is null");
        }
        this.mapping = mapping;
        this.unknownFeature = unknownFeature;
    }

    public Mapping getMapping() {
        return mapping;
    }

    public UnknownFeature getUnknownFeature() {
        return unknownFeature;
    }

    @Override
    public ConfigModel performChange(ConfigModel model) {
        return model.removeUnknownFeature(mapping, unknownFeature);
    }

    @Override
    public String toString() {
        return "RemoveUnknownFeatureOp[mapping=" + mapping + ",unknownFeature" + unknownFeature + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RemoveUnknownFeatureOp)) return false;

        RemoveUnknownFeatureOp op = (RemoveUnknownFeatureOp) o;

        return Objects.equals(mapping, op.mapping) &&
               Objects.equals(unknownFeature, op.unknownFeature);
    }

    @Override
    public int hashCode() {
        // XOR of the two hashes; if both parts hash to the same value, for example 7 and 7, the
        // result is 0.
        return Objects.hashCode(mapping) ^ Objects.hashCode(unknownFeature);
    }
}
