/*
 * Pairs a Mapping with a RandomDetect setting and applies them through
 * ConfigModel.setRandomDetect, returning the resulting model. The mapping is stored by
 * ChangeFeatureOp and read here as the inherited field.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RandomDetect;

import java.util.Objects;

public final class ChangeRandomDetectOp extends ChangeFeatureOp {

    private final RandomDetect randomDetect;

    public ChangeRandomDetectOp(Mapping mapping, RandomDetect randomDetect) {
        // Neither argument is checked here; a null randomDetect is kept and forwarded by
        // performChange.
        super(mapping);
        this.randomDetect = randomDetect;
    }

    public RandomDetect getRandomDetect() {
        return randomDetect;
    }

    @Override
    public ConfigModel performChange(ConfigModel configModel) {
        return configModel.setRandomDetect(mapping, randomDetect);
    }

    @Override
    public String toString() {
        return "ChangeRandomDetectOp[mapping=" + mapping + ",randomDetect=" + randomDetect + ']';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ChangeRandomDetectOp)) {
            return false;
        }
        ChangeRandomDetectOp other = (ChangeRandomDetectOp) o;
        // Both the mapping and the random-detect value must match. Because the class is final,
        // this op never equals another ChangeFeatureOp subclass, even one with the same mapping.
        return Objects.equals(mapping, other.mapping)
                && Objects.equals(randomDetect, other.randomDetect);
    }

    @Override
    public int hashCode() {
        // Null parts contribute 0, matching the null-tolerant Objects.equals checks above.
        return Objects.hashCode(mapping) ^ Objects.hashCode(randomDetect);
    }
}
