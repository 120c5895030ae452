/*
 * Pairs a Mapping with a Shaping value and applies them through ConfigModel.setShaping, returning
 * the model that call yields. The class is final, so the instanceof test in equals accepts only
 * other ChangeShapingOp instances.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Shaping;

import java.util.Objects;

public final class ChangeShapingOp extends ChangeFeatureOp {

    private final Shaping shaping;

    public ChangeShapingOp(Mapping mapping, Shaping shaping) {
        super(mapping);
        // Only the shaping is stored here; the mapping is kept by ChangeFeatureOp through super.
        this.shaping = shaping;
    }

    public Shaping getShaping() {
        return shaping;
    }

    @Override
    public ConfigModel performChange(ConfigModel configModel) {
        return configModel.setShaping(mapping, shaping);
    }

    @Override
    public String toString() {
        return "ChangeShapingOp[mapping=" + mapping + ",shaping=" + shaping + ']';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ChangeShapingOp)) {
            return false;
        }
        ChangeShapingOp other = (ChangeShapingOp) o;
        return Objects.equals(mapping, other.mapping)
                && Objects.equals(shaping, other.shaping);
    }

    @Override
    public int hashCode() {
        // The two hashes are XORed and null parts add 0, so an op with a null shaping hashes like
        // its mapping alone.
        return Objects.hashCode(mapping) ^ Objects.hashCode(shaping);
    }
}
