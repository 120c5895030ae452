/*
 * Pairs a Mapping with a Policing setting and applies them through ConfigModel.setPolicing. The
 * mapping is passed to ChangeFeatureOp's constructor and read back as the inherited mapping field
 * in every method here.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Policing;

import java.util.Objects;

public final class ChangePolicingOp extends ChangeFeatureOp {

    private final Policing policing;

    public ChangePolicingOp(Mapping mapping, Policing policing) {
        // The parent class stores the mapping, so this class keeps only the policing value;
        // neither value is checked for null.
        super(mapping);
        this.policing = policing;
    }

    public Policing getPolicing() {
        return policing;
    }

    @Override
    public ConfigModel performChange(ConfigModel configModel) {
        return configModel.setPolicing(mapping, policing);
    }

    @Override
    public String toString() {
        return "ChangePolicingOp[mapping=" + mapping + ",policing=" + policing + ']';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ChangePolicingOp)) {
            return false;
        }
        ChangePolicingOp other = (ChangePolicingOp) o;
        return Objects.equals(mapping, other.mapping)
                && Objects.equals(policing, other.policing);
    }

    @Override
    public int hashCode() {
        // Both parts feed the hash and a null part contributes 0, which keeps the hash consistent
        // with the field-by-field equals.
        return Objects.hashCode(mapping) ^ Objects.hashCode(policing);
    }
}
